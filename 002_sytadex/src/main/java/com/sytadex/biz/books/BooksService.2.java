package com.sytadex.biz.books;

import com.sytadex.biz.common.CommonService;
import com.sytadex.biz.shorturl.ShortUrlService;
import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.HttpUtil;
import com.sytadex.common.util.TAData;
import com.sytadex.common.util.UUIDUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Issues book tickets and issue records, manages sale counts, and queries book issue,
 * ticket and goods information.
 */
@Service("booksService")
public class BooksService {

	/** logger */
	private static final Logger logger = LoggerFactory.getLogger(BooksService.class);

	/** Java Bean 참조 선언 */			
	@Resource(name = "commonService")
	private CommonService		commonService;			//공통 서비스
		
	@Resource(name = "shortUrlService")
	private ShortUrlService		shortUrlService;

	@Resource(name = "commonDao")
	private CommonDao 			dao;

	private static Properties	properties;
	
	/**
	 * Ticket 발행
	 * 
	 * @param params TA Data Object
	 * @param trxHis TA Data Object
	 * @param booksInfo TA Data Object
	 * @param goodsInfo TA Data Object
	 * @param trxSendHis TA Data Object
	 * @return List<TAData>
	 */
	public List<TAData> generateTickets(TAData params, TAData trxHis, TAData booksInfo, TAData goodsInfo, TAData trxSendHis) {
		int nCount = 0;
		
		List<TAData> list_c = null;
		//북상품 구성 목록 조회
		try {			
			// Any DB failure here and below is logged and rethrown as ComBizException "C999", so
			// callers see a single code.
			list_c = dao.selectList ("books.selectTrxBooksGoodsList", goodsInfo.getString("CH_BOOK_GOODS_CD"));
							
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
				
		// A bundle (GOODS_DIV_CD "1") issues one ticket per component row. Any other value issues
		// GOODS_CNT tickets of the first component. TICKET_CNT and ISSUE_CNT both start at this
		// count.
		if(StringUtils.equals(booksInfo.getString("GOODS_DIV_CD"), "1")){
			nCount = list_c.size(); //묶음상품
		} else {
			nCount = booksInfo.getInt("GOODS_CNT"); 	  //단일상품
		}
		int ticketCount = nCount;
		int issueCnt = nCount;
		
		//거래번호
		String trxNo = trxHis.getString("TRX_NO"); //거래번호
		
		String bookIssueNo = StringUtils.replace(UUIDUtils.generateUUID(), "-", "");
		if (logger.isInfoEnabled()) {
			logger.info("새로운 북 발행 번호가 생성되었습니다. [" + bookIssueNo + "]");
        }
		
		TAData bookIssueHis = null;
		try {
			// 북카드 발행이력 등록
			bookIssueHis = new TAData(false);
			bookIssueHis.set("BOOK_ISSUE_NO"	,  bookIssueNo); 						//북카드발행번호
			bookIssueHis.set("TRX_NO"			,  trxNo);	 							//거래번호
			bookIssueHis.set("CH_BOOK_GOODS_CD" ,  goodsInfo.getString("CH_BOOK_GOODS_CD"));//채널북상품코드
			bookIssueHis.set("CUST_ID"			,  trxHis.getString("CUST_ID"));		//고객ID
			bookIssueHis.set("STAT_CD"			,  "1");								//상태코드    
			bookIssueHis.set("TICKET_CNT"		,  ticketCount);						//티켓수      
			bookIssueHis.set("ISSUE_CNT"		,  issueCnt); 							//발행수      
			bookIssueHis.set("USE_CNT"			,  0);									//사용수      
			bookIssueHis.set("RETRY_CNT"		,  0);									//재전송 횟수
			bookIssueHis.set("SEND_DIV_CD"		,  trxHis.getString("SEND_DIV_CD"));	//전송구분코드
			// With send code "0" nothing is sent, so send status is "0". With any other code,
			// status is "1" only when send history was supplied.
			if (StringUtils.equals(trxHis.getString("SEND_DIV_CD"), "0")) { 	//전송구분코드
				bookIssueHis.set("SEND_INFO"		,  "");		  					//전송정보 
				bookIssueHis.set("SEND_STAT_CD"		,  "0"); 	 					//전송상태코드   
				bookIssueHis.set("ETC_INFO"			,  ""); 	 					//기타정보
			} else {
	
				if(trxSendHis != null) {      		
					bookIssueHis.set("SEND_INFO"	,  trxSendHis.getString("SEND_INFO"));	
					bookIssueHis.set("SEND_STAT_CD"	,  "1"); 								
					bookIssueHis.set("ETC_INFO"		,  trxSendHis.getString("ETC_INFO"));
				} else {
					bookIssueHis.set("SEND_INFO"	,  "");		  					
					bookIssueHis.set("SEND_STAT_CD"	,  "0"); 	 					
					bookIssueHis.set("ETC_INFO"		,  ""); 	 					
				}
			}
			
			// For paper issue, the entered pin becomes the book's external number and is recorded
			// in pin issue history: the existing row is updated first, then a new one is inserted.
			if(StringUtils.isNotEmpty(params.getString("paper")) && params.getString("paper") != null){
				bookIssueHis.set("EXT_ISSUE_NO"		,  params.getString("pinNo")); 				
				dao.update   ("common.updatePinIssueHis"    , params.getString("pinNo"));
				params.set("PIN_NO", params.getString("pinNo"));
				dao.insert   ("common.insertPinIssueHis",params);
			}			
			
			//연동 URL 정보
			TAData sendInfoParams = new TAData(false);
			sendInfoParams.set("CH_CD"			, trxHis.getString("CH_CD"));
			sendInfoParams.set("MSG_DIV_CD"		, trxHis.getString("TRX_DIV_CD"));
			sendInfoParams.set("CH_BOOK_GOODS_CD"		, goodsInfo.getString("CH_BOOK_GOODS_CD"));
			TAData connInfo = dao.select("books.selectBooksConnUrlInfo", sendInfoParams);			
			
			//단축URL 발급 여부
			String shortUrl = "";
			// A short URL is made only when the link row exists and SHORT_URL_YN is "Y". Otherwise
			// an empty SHORT_URL is stored and copied to every ticket.
			if(connInfo != null && StringUtils.equals(connInfo.getString("SHORT_URL_YN"), "Y")) {
				
				String conn_url = connInfo.getString("GOODS_CONN_URL");
				// The goods-specific URL wins; the channel URL is the fallback.
				if (StringUtils.isEmpty(conn_url)) {
					conn_url = connInfo.getString("CONN_URL");
				}
				logger.debug("conn_url : " + conn_url);
										
				if (StringUtils.isNotEmpty(conn_url)) {
					
					//연동 URL
					String connUrl = StringUtils.trimToEmpty(conn_url);
					String	longUrl = connUrl + "?"
										+ "tid=" + bookIssueNo
										+ "&gt=u" 						//북카드
	                                    + "&cid=" + trxHis.getString("CUST_ID")
	                                    + "&trx=" + trxHis.getString("TRX_NO")
	                                    + "&ch=" + trxHis.getString("CH_CD")
	                                    + "&type=" + trxHis.getString("TRX_DIV_CD")
	                                    + "&gc=" + goodsInfo.getString("CH_BOOK_GOODS_CD");
					
					// "2" uses the platform, "3" uses shortUrlService, and any other value,
					// including none, uses HttpUtil.
					String shortCretMeth = properties.getProperty("short.create.method");//단축URL 생성 방식
					if(StringUtils.equals(shortCretMeth,"2")) shortUrl = commonService.platformShortUrl(longUrl); //PF-URL생성                  
					else if(StringUtils.equals(shortCretMeth,"3")){
						// The long URL is passed in params, so the caller's params gain a "url"
						// entry.
						params.set("url", longUrl);
						shortUrl = shortUrlService.getShortUrl(params);
					}
					else shortUrl = HttpUtil.getShortUrl(longUrl);                	
				}
			}                

			bookIssueHis.set("SHORT_URL"			,  shortUrl); 	 					
			
			//북카드 발행 이력 저장
			dao.insert("books.insertBookIssueHis", bookIssueHis);		
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	
		//Ticket 발행
		TAData bookTicketHis = null;
		List<TAData> tickets = new ArrayList<TAData>();
		
		List<TAData> list = new ArrayList<TAData>();
		int checkCnt = 0;
		String bookPinNo = "";
		if(StringUtils.equals(booksInfo.getString("GOODS_DIV_CD"), "1")){ //묶음상품
	
			for(TAData bookGoodsInfo : list_c){
				String pinNo = "";
				TAData goodsParams = new TAData();
				// Only the first component's creation code is checked for "0". When it is "0",
				// every component takes this branch and the others' codes are never looked at.
				if(StringUtils.equals(list_c.get(0).getString("PIN_NO_CRTE_DIV_CD"), "0")){
					bookPinNo = params.getString("pinNo");
					checkCnt++;
				} else if(StringUtils.equals(bookGoodsInfo.getString("PIN_NO_CRTE_DIV_CD"), "1")){//상품별 다를때 
					//핀번호 발급
					//핀번호 생성구분에 따른 등록 구분이 "1: 동일" 일경우
					if(StringUtils.equals(bookGoodsInfo.getString("PIN_NO_REG_DIV_CD"), "1")){
						// The pin prefix is the first character of the component code plus
						// everything from index 7 onward. For example, "B0000001234" gives
						// "B1234".
						pinNo = commonService.getPinNo(StringUtils.substring(bookGoodsInfo.getString("CH_BOOK_GOODS_CD"), 0, 1) + StringUtils.substring(bookGoodsInfo.getString("CH_BOOK_GOODS_CD"), 7));
					} else { //핀번호 생성구분에 따른 등록 구분이 "2:개별" 일경우
						// With separate registration, the book-level pin is drawn only on the
						// first pass. Later passes just count, and their tickets keep an empty
						// pinNo.
						if(checkCnt == 0){
							bookPinNo = commonService.getPinNo(StringUtils.substring(booksInfo.getString("CH_BOOK_GOODS_CD"), 0, 1) + StringUtils.substring(booksInfo.getString("CH_BOOK_GOODS_CD"), 7));
						}
						checkCnt++;
					}
				} else if(StringUtils.equals(bookGoodsInfo.getString("PIN_NO_CRTE_DIV_CD"), "2")){
					logger.debug("상품 코드 : [" + bookGoodsInfo.getString("GOODS_CD") + "]");
					goodsParams.set("CH_GOODS_CD", bookGoodsInfo.getString("GOODS_CD")); 
					goodsParams.set("CH_CD", params.getString("channel"));
					pinNo = commonService.getOrganPinNo1(goodsParams);
				} else if(StringUtils.equals(bookGoodsInfo.getString("PIN_NO_CRTE_DIV_CD"), "3")){//화면입력
					pinNo = params.getString("pinNo");
				}
	
				// issueTicket reads PIN_NO from trxHis for EXT_ISSUE_NO, so it is reset on every
				// pass. After the loop, the caller's trxHis holds the last encrypted pin.
				trxHis.set("PIN_NO", commonService.getEncStr(pinNo)); //핀번호 암호화
				bookTicketHis = issueTicket(trxHis, bookGoodsInfo, bookIssueNo);
				bookTicketHis.set("GOODS_CD", bookGoodsInfo.getString("GOODS_CD")); 
				bookTicketHis.set("GOODS_DIV_CD", bookGoodsInfo.getString("GOODS_DIV_CD"));
				// The returned map carries the plain pin under PIN_NO. EXT_ISSUE_NO in the stored
				// row holds the encrypted one.
				bookTicketHis.set("PIN_NO", pinNo);
				bookTicketHis.set("BOOK_ISSUE_NO", bookIssueNo);
				bookTicketHis.set("SHORT_URL", bookIssueHis.getString("SHORT_URL")); 
				tickets.add(bookTicketHis);
			}
		} else {//단일상품

			for(int i=0; i<booksInfo.getInt("GOODS_CNT"); i++){
				String pinNo = "";
				// In the single-product loop every ticket uses the first component row, so list_c
				// must hold at least one row when GOODS_CNT is above zero. This loop has no "3"
				// case; any other code leaves pinNo empty.
				if(StringUtils.equals(list_c.get(0).getString("PIN_NO_CRTE_DIV_CD"), "0")){
					bookPinNo = params.getString("pinNo");
					if(StringUtils.isNotEmpty(bookPinNo)){
						// Here the book-level pin is encrypted before it is stored. The bundle "0"
						// branch stores it as entered.
						bookPinNo = commonService.getEncStr(bookPinNo);
					}
					checkCnt++;
				} else if(StringUtils.equals(list_c.get(0).getString("PIN_NO_CRTE_DIV_CD"), "1")){//하나의 상품(동일)
					//핀번호 발급
					//핀번호 생성구분에 따른 등록 구분이 "1: 동일" 일경우
					if(StringUtils.equals(list_c.get(0).getString("PIN_NO_REG_DIV_CD"), "1")){
						pinNo = commonService.getPinNo(StringUtils.substring(booksInfo.getString("CH_BOOK_GOODS_CD"), 0, 1) + StringUtils.substring(booksInfo.getString("CH_BOOK_GOODS_CD"), 7));
					} else { //핀번호 생성구분에 따른 등록 구분이 "2:개별" 일경우
						if(checkCnt == 0){
							bookPinNo = commonService.getPinNo(StringUtils.substring(booksInfo.getString("CH_BOOK_GOODS_CD"), 0, 1) + StringUtils.substring(booksInfo.getString("CH_BOOK_GOODS_CD"), 7));
						}
						checkCnt++;
					}
				} else if(StringUtils.equals(list_c.get(0).getString("PIN_NO_CRTE_DIV_CD"), "2")){
					booksInfo.set("CH_GOODS_CD", list_c.get(0).getString("GOODS_CD")); 
					booksInfo.set("CH_CD", params.getString("channel"));
					// booksInfo itself is passed with CH_GOODS_CD and CH_CD added, so the caller's
					// map is changed.
					pinNo = commonService.getOrganPinNo1(booksInfo);
				}
				
				trxHis.set("PIN_NO", commonService.getEncStr(pinNo)); //핀번호 암호화 
				bookTicketHis = issueTicket(trxHis, list_c.get(0), bookIssueNo);
				bookTicketHis.set("GOODS_CD", list_c.get(0).getString("GOODS_CD"));
				bookTicketHis.set("GOODS_DIV_CD", list_c.get(0).getString("GOODS_DIV_CD"));
				bookTicketHis.set("PIN_NO", pinNo);
				bookTicketHis.set("BOOK_ISSUE_NO", bookIssueNo);
				bookTicketHis.set("SHORT_URL", bookIssueHis.getString("SHORT_URL"));
				tickets.add(bookTicketHis);
			}
		}
		
		logger.debug("checkCnt :" + checkCnt);
		// checkCnt is non-zero only in the "0" and separate-registration "1" cases. Then one pin
		// is stored for the whole book, after every ticket is issued.
		if (checkCnt > 0) {
			logger.debug("북단위로 핀번호를 업데이트한다.");
			// 북카드 발행이력 정보 업데이트
			TAData pinParams = new TAData();
			pinParams.set("EXT_ISSUE_NO", bookPinNo);
			pinParams.set("BOOK_ISSUE_NO", bookIssueNo);
			
			dao.update("books.updateBookIssueHisForPinNo", pinParams);
		}
		
		return tickets;
	}
	
	/**
	 * 티켓발행
	 * 
	 * @param trxHis TA Data Object
	 * @param bookGoodsInfo TA Data Object
	 * @param bookIssueNo bookIssueNo
	 * @return TAData
	 */
	public TAData issueTicket(TAData trxHis, TAData bookGoodsInfo, String bookIssueNo) {
		
		//거래번호
		String trxNo = trxHis.getString("TRX_NO"); //거래번호
		
		String ticketNo = StringUtils.replace(UUIDUtils.generateUUID(), "-", "");
		if (logger.isInfoEnabled()) {
			logger.info("새로운 Ticket번호가 생성되었습니다. [" + ticketNo + "]");
        }
		
		//유효일자
		String expireDate = commonService.getExpireDate(bookGoodsInfo);
		String cnclExpireDate = commonService.getCnclExpireDate(bookGoodsInfo);
		
		//인증번호
		String ticketSerial = getNextTicketSerial();
		
		//Ticket 번호 생성 및 등록
		TAData bookTicketHis = null;
		try {
			bookTicketHis = new TAData(false);
			bookTicketHis.set("TICKET_NO"			,ticketNo);                 //티켓번호 
			bookTicketHis.set("BOOK_ISSUE_NO"		, bookIssueNo);               //북카드발행번호 
			bookTicketHis.set("TRX_NO"				, trxNo);                   //거래번호       
			bookTicketHis.set("CH_BOOK_GOODS_CD"	, bookGoodsInfo.getString("CH_BOOK_GOODS_CD"));        //채널북상품코드 
			bookTicketHis.set("ISSUE_ORDER"			, bookGoodsInfo.getString("ISSUE_ORDER"));            //발행순서       
			bookTicketHis.set("EXP_DT"				, expireDate);              //만료일자       
			// No platform issue number exists at issue time, so it starts empty.
			bookTicketHis.set("PLF_ISSUE_NO"		, "");              //플랫폼발행번호 
			bookTicketHis.set("AUTH_NO"				, ticketSerial);                //인증번호       
			bookTicketHis.set("EXT_ISSUE_NO"		, trxHis.getString("PIN_NO"));              //외부발행번호   
			bookTicketHis.set("STAT_CD"				, "1");       				//상태코드       
			bookTicketHis.set("GOODS_DIV_CD"		, bookGoodsInfo.getString("GOODS_DIV_CD")); //상품구분       
			bookTicketHis.set("CNCL_EXP_DT"			, cnclExpireDate); //취소이용기간		
			
			dao.insert("books.insertBookTicketHis", bookTicketHis);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		try {
			//이용내역에 등록				
			bookTicketHis.set("TRX_DIV_CD"			,  "1");               		//거래구분코드
			bookTicketHis.set("USE_DIV_CD"			,  "0"); 					//사용구분코드
			bookTicketHis.set("USE_DIV_INFO"		,  trxHis.getString("CUST_ID")); 		//사용구분정보
			bookTicketHis.set("USE_AMT"				,  0); 					//사용금액
			bookTicketHis.set("TRX_AFT_BAMT"		,  0);			 			//거래후잔액
			
			// The same map is reused for the use history, so the returned ticket also carries
			// these use fields. The first use entry has amount and balance zero.
			dao.update("goods.insertUseHis", bookTicketHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return bookTicketHis;
	}

	/**
	 * next ticket serial 생성
	 * 
	 * @return String
	 */
	private String getNextTicketSerial() {
		
		String lastAuthNo = dao.selectString ("books.selectBookTicketAuthNo");                               
			    
		//인증번호를 받지 못했을 때의 조치
		if ( StringUtils.isEmpty(StringUtils.trimToEmpty(lastAuthNo)) ) {
			// When no serial is stored yet, this seed stands in as the last one, so the first
			// serial issued is built from index 10010001.
			lastAuthNo = "0100100010000";
		} 		
		
		// Characters 1 to 8 of the last serial are read as the running index, skipping the leading
		// digit. For example, "0100100010000" gives 10010001. NumberUtils.toLong returns 0 when
		// these characters are not numeric, so the next index is then 1.
		long lastIdx = NumberUtils.toLong(StringUtils.substring(lastAuthNo, 1, 9));
		
		// The serial is "7", then the index plus one, then four random digits. For example, index
		// 10010001 gives "710010002" followed by four digits, 13 characters in all.
		return "7" + (lastIdx + 1) + UUIDUtils.createRandomNumber(4);
	}
	
	/**
	 * 북판매수 증가
	 * 
	 * @param cnt int
	 */
	public void sumIssueCount(String bookGoodsCode, int cnt) {
		// Each call inserts a new sale row holding only the delta; issue counts go in ISSUE_CNT.
		sumSaleHis(bookGoodsCode, cnt, 0);
	}
	
	/**
	 * 북판매수 감소(폐기시)
	 * 
	 * @param cnt int
	 */
	public void sumIssueCancelCount(String bookGoodsCode, int cnt) {
		// Cancellations are recorded as a separate row in ISSUE_CNCL_CNT, not subtracted from an
		// issue row.
		sumSaleHis(bookGoodsCode, 0, cnt);
	}
	
	/**
	 * 북판매수 감소 (배치 ROLLBACK 시)
	 * 
	 * @param cnt int
	 */
	public void sumIssueCancelCountRollback(String bookGoodsCode, String trxDt, int cnt) {
		sumSaleHisRollback(bookGoodsCode, trxDt, 0, cnt);
	}
	
	/**
	 * 북상품 판매내역에 등록
	 * 
	 * @param issueCnt 발행수
	 * @param issueCancelCnt 폐기수
	 */
	private void sumSaleHis(String bookGoodsCode, int issueCnt, int issueCancelCnt) {
		try {
			TAData saleHis = new TAData(false);
			saleHis.set("CH_BOOK_GOODS_CD"	, bookGoodsCode);	         	//채널북상품코드	    
			saleHis.set("ISSUE_CNT"			, issueCnt);				//발행수			
			saleHis.set("ISSUE_CNCL_CNT"	, issueCancelCnt);			//폐기수
			dao.insert("books.insertChBookGoodsSaleHis", saleHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}
	
	/**
	 * 북판매수 감소 (배치 ROLLBACK 시)
	 * 
	 * @param issueCnt 발행수
	 * @param issueCancelCnt 폐기수
	 */
	private void sumSaleHisRollback(String bookGoodsCode, String trxDt, int issueCnt, int issueCancelCnt) {
		try {
			TAData saleHis = new TAData(false);
			saleHis.set("CH_BOOK_GOODS_CD"	, bookGoodsCode);	         	//채널북상품코드	
			// Unlike sumSaleHis, the row is tied to the given transaction date.
			saleHis.set("TRX_DT", trxDt);
			saleHis.set("ISSUE_CNT"			, issueCnt);				//발행수			
			saleHis.set("ISSUE_CNCL_CNT"	, issueCancelCnt);			//폐기수
			dao.insert("books.insertChBookGoodsSaleHisRollback", saleHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}

	/**
	 * 북 발행 목록조회
	 * 
	 * @param params TA Data Object
	 * @return List<TAData>
	 */
	public List<TAData> getBookIssueList(TAData params) {
		List<TAData> issueList = null;
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("CH_CD"			, params.getString("channel"));
			queryParams.set("CUST_ID"		, params.getString("cid"));
			// Only issues in status "1" are listed.
			queryParams.set("STAT_CD"		, "1");	// 가용중(1)
						
			// A missing or blank sort type falls back to "2".
			String sortType = StringUtils.trimToEmpty(params.getString("sort_type")); // 정렬구분, 기본값 2
			if ( StringUtils.isEmpty(sortType) ) {
				sortType = "2";
			}
			queryParams.set("SORT"		, sortType);
			
			issueList = dao.selectList("books.selectBookIssueList", queryParams);

		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		return issueList;
	}

	/**
	 * 북티켓 목록조회
	 * 
	 * @param params TA Data Object
	 * @return List<TAData>
	 */
	public List<TAData> getBookTicketList(TAData params) {
		List<TAData> bookTicketList = null;
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("BOOK_ISSUE_NO", params.getString("book_issue_no"));
			// Coordinates are trimmed, and blank ones are left out of the query.
			if(StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("latitude")))){
				queryParams.set("LATI", StringUtils.trimToEmpty(params.getString("latitude")));
			}
			if(StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("longitude")))){
				queryParams.set("LONGI", StringUtils.trimToEmpty(params.getString("longitude")));
			}
			bookTicketList = dao.selectList("books.selectBookTicketList", queryParams);

		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		return bookTicketList;
	}


	/**
	 * 북카드 정보조회
	 * 
	 * @param params TA Data Object
	 * @return TAData
	 */
	public TAData getBookTicketInfo(TAData params) {
		TAData booksInfo = null;
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("BOOK_ISSUE_NO", params.getString("book_issue_no"));

			booksInfo = dao.select("books.selectBookGoodsInfo", queryParams);

		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		return booksInfo;
	}

	/**
	 * 상품 기본정보 조회
	 * 
	 * @param params TA Data Object
	 * @return TAData
	 */
	public TAData getBookGoodsIssueInfo(TAData params) {
		TAData booksGoodsIssueInfo = null;
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("TICKET_NO", params.getString("ticket_no"));

			booksGoodsIssueInfo = dao.select("books.selectBookGoodsIssueInfo", queryParams);

		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		return booksGoodsIssueInfo;
	}

	
	/**
	 * 북티켓 정보 조회
	 * 
	 * @param params TA Data Object
	 * @return TAData
	 */
	public TAData getBookTicketHis(TAData params) {
		TAData ticketHis = null;
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("TICKET_NO", params.getString("ticket_no"));
			// Coordinates are trimmed, and blank ones are left out of the query.
			if(StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("latitude")))){
				queryParams.set("LATI", StringUtils.trimToEmpty(params.getString("latitude")));
			}
			if(StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("longitude")))){
				queryParams.set("LONGI", StringUtils.trimToEmpty(params.getString("longitude")));
			}
			ticketHis = dao.select("books.selectBookTicketHis", queryParams);

		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		return ticketHis;
	}
}
