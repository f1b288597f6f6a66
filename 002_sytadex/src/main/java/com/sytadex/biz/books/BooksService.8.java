package com.sytadex.biz.books;

import com.sytadex.biz.common.CommonService;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("booksService")
public class BooksService {
	
	private static final Logger logger = LoggerFactory.getLogger(BooksService.class);
	
	
	@Resource(name="commonService")
	private CommonService commonService;
	

	@Resource(name="commonDao")
	private CommonDao dao;

	private static Properties properties;
	

	/**
	 * 다중 쿠폰 처리
	 * 
	 * @param params
	 * @param trxHis
	 * @param booksInfo
	 * @param goodsInfo
	 * @param trxSendHis
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<TAData> multiGenerateTickets(TAData params, TAData trxHis, TAData booksInfo, TAData goodsInfo, TAData trxSendHis) {
		List<TAData> bookGoodsList = null;
		
		try {
			bookGoodsList = (List<TAData>) dao.selectList("books.selectTrxBooksGoodsList", goodsInfo.getString("CH_BOOK_GOODS_CD"));
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		int ticketCount = 0;
		
		// 복합 쿠폰의 경우 하위 속성 기으로 표기
		// 개별 쿠폰 상품이 여러개 일 수 있다.  (복합 쿠폰인 경우)
		if(StringUtils.equals(booksInfo.getString("GOODS_DIV_CD"), "1")) {
			// A composite coupon issues one ticket per child goods row. A general coupon issues
			// GOODS_CNT copies of the same goods.
			ticketCount = bookGoodsList.size();
		} else {
			// 일반 쿠폰일 경우 해당 상품의 발행수량에 따라서 동일한 정보의 쿠폰을 생성한다.
			ticketCount = booksInfo.getInt("GOODS_CNT");
		}
		
		int issueCnt = ticketCount;
		
		String trxNo = trxHis.getString("TRX_NO");
		
		// Hyphens are stripped. The same value is the BOOK_ISSUE_NO of the history row and of
		// every ticket.
		String bookIssueNo = StringUtils.replace(UUIDUtils.generateUUID(), "-", "");
		
		if(logger.isInfoEnabled())
			logger.info(new StringBuilder().append("새로운 북 발행 번호가 생성되었습니다. [").append(bookIssueNo).append("]").toString());
		
		TAData bookIssueHis = new TAData(false);
		TAData sendInfoParams = null;
		TAData connInfo = null;

		// shortUrl stays "" unless connection info exists with SHORT_URL_YN "Y" and a non-empty
		// URL.
		String connUrl, longUrl, shortUrl = "";
		
		try {
			bookIssueHis.set("BOOK_ISSUE_NO", bookIssueNo);
			bookIssueHis.set("TRX_NO", trxNo);
			bookIssueHis.set("CH_BOOK_GOODS_CD", goodsInfo.getString("CH_BOOK_GOODS_CD"));
			bookIssueHis.set("CUST_ID", trxHis.getString("CUST_ID"));
			bookIssueHis.set("STAT_CD", "1");
			bookIssueHis.set("TICKET_CNT", ticketCount);
			bookIssueHis.set("ISSUE_CNT", issueCnt);
			bookIssueHis.set("USE_CNT", 0);
			bookIssueHis.set("RETRY_CNT", 0);
			bookIssueHis.set("SEND_DIV_CD", trxHis.getString("SEND_DIV_CD"));
			
			// SEND_DIV_CD "0" means no sending. A non-zero code without a send record falls back
			// to the same empty values.
			if(StringUtils.equals(trxHis.getString("SEND_DIV_CD"), "0")) {
				bookIssueHis.set("SEND_INFO", "");
				bookIssueHis.set("SEND_STAT_CD", "0");
				bookIssueHis.set("ETC_INFO", "");
			} else {
				if(trxSendHis != null) {
					bookIssueHis.set("SEND_INFO", trxSendHis.getString("SEND_INFO"));
					bookIssueHis.set("SEND_STAT_CD", "1");
					bookIssueHis.set("ETC_INFO", trxSendHis.getString("ETC_INFO"));
				} else {
					bookIssueHis.set("SEND_INFO", "");
					bookIssueHis.set("SEND_STAT_CD", "0");
					bookIssueHis.set("ETC_INFO", "");
				}
			}
			
			if(StringUtils.isNotEmpty(params.getString("paper")) && params.getString("paper") != null) {
				bookIssueHis.set("EXT_ISSUE_NO", params.getString("pinNo"));
				// pin 번호 스테이터스 업데이트
				dao.update("common.updatePinIssueHis", params.getString("pinNo"));
				
				// PIN issue이력으로 추가
				params.set("PIN_NO", params.getString("pinNo"));
				dao.insert("common.insertPinIssueHis", params);
			}
			
			sendInfoParams = new TAData(false);
			sendInfoParams.set("CH_CD", trxHis.getString("CH_CD"));
			sendInfoParams.set("MSG_DIV_CD", trxHis.getString("TRX_DIV_CD"));
			sendInfoParams.set("CH_BOOK_GOODS_CD", goodsInfo.getString("CH_BOOK_GOODS_CD"));
			
			connInfo = (TAData) dao.select("books.selectBooksConnUrlInfo", sendInfoParams);
			
			if(connInfo != null && StringUtils.equals(connInfo.getString("SHORT_URL_YN"), "Y") ) {
				// 단축 url 도 생성한다.
				String conn_url = connInfo.getString("GOODS_CONN_URL");
				
				// The goods-specific URL takes precedence, and the channel-level CONN_URL is the
				// fallback.
				if(StringUtils.isEmpty(conn_url)) {
					conn_url = connInfo.getString("CONN_URL");
				}
				logger.debug(new StringBuilder().append("conn_url : ").append(conn_url).toString());
				if(StringUtils.isNotEmpty(conn_url)) {
					connUrl = StringUtils.trimToEmpty(conn_url);
					// bookIssueNo goes into the tid parameter, tying the short URL to this issue
					// row.
					longUrl = new StringBuilder(String.valueOf(connUrl)).append("?tid=").append(bookIssueNo)
							.append("&gt=u").append("&cid=").append(trxHis.getString("CUST_ID"))
							.append("&trx=").append(trxHis.getString("TRX_NO"))
							.append("&ch=").append(trxHis.getString("CH_CD"))
							.append("&type=").append(trxHis.getString("TRX_DIV_CD"))
							.toString();
					
					String shortCretMeth = properties.getProperty("short.create.method");
					
					// 설정된 생성 방식에 따라 짧은 URL 생성
					if(StringUtils.equals(shortCretMeth, "2")) {
						shortUrl = commonService.platformShortUrl(longUrl);
					} else {
						shortUrl = HttpUtil.getShortUrl(longUrl);
					}
				}
			}
			
			
			bookIssueHis.set("SHORT_URL", shortUrl);
			
			// The issue row is inserted before any ticket is issued. A failure up to this point
			// throws C999 before tickets exist.
			dao.insert("books.insertBookIssueHis", bookIssueHis);
			
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		List<TAData> tickets = new ArrayList<TAData>();
		List<TAData> bookIssues = new ArrayList<TAData>();
		TAData bookTicketHis;
		
		if(StringUtils.equals(booksInfo.getString("GOODS_DIV_CD"), "1")) {
			
			// booking ticket history 등록
			
			for(TAData bookGoodsInfo : bookGoodsList) {
				
				String pinNo = "";
				TAData goodsParams = new TAData();
				
				if(StringUtils.equals(bookGoodsInfo.getString("PIN_NO_CRTE_DIV_CD"), "1")) { // 자체 채번
					
					if(StringUtils.equals(bookGoodsInfo.getString("PIN_NO_REG_DIV_CD"), "1")) { // PIN. No 재사용 여부
						// The PIN key is the first character of CH_BOOK_GOODS_CD plus everything
						// from index 7. For example, "ABCDEFGHIJ" gives "A" + "HIJ" = "AHIJ". A
						// code of 7 characters or fewer contributes only its first character. The
						// PIN stays empty when the registration code is not "1".
						pinNo = commonService.getPinNo(new StringBuilder().append(StringUtils.substring(bookGoodsInfo.getString("CH_BOOK_GOODS_CD"), 0, 1))
								.append(StringUtils.substring(bookGoodsInfo.getString("CH_BOOK_GOODS_CD"), 7)).toString());
					}
				} else if(StringUtils.equals(bookGoodsInfo.getString("PIN_NO_CRTE_DIV_CD"), "2")) {
					// 제휴처 PIN번호 미리 채번
					logger.debug(new StringBuilder().append("상품 코드 : [").append(bookGoodsInfo.getString("GOODS_CD")).append("]").toString());
					goodsParams.set("CH_GOODS_CD", bookGoodsInfo.getString("GOODS_CD"));
					goodsParams.set("CH_CD", params.getString("channel"));
					pinNo = commonService.getOrganPinNo1(goodsParams);
				} else if(StringUtils.equals(bookGoodsInfo.getString("PIN_NO_CRTE_DIV_CD"), "3")) {
					pinNo = params.getString("pinNo"); // 제휴처 핀번호
				}
				
				// This overwrites PIN_NO on the caller's trxHis on every iteration. After the loop
				// it holds the last ticket's PIN.
				trxHis.set("PIN_NO", pinNo);
				
				bookTicketHis = issueTicket(trxHis, bookGoodsInfo, bookIssueNo);
				
				bookTicketHis.set("GOODS_CD", bookGoodsInfo.getString("GOODS_CD"));
				bookTicketHis.set("GOODS_DIV_CD", bookGoodsInfo.getString("GOODS_DIV_CD"));
				bookTicketHis.set("PIN_NO", pinNo);
				bookTicketHis.set("BOOK_ISSUE_NO", bookIssueNo);
				bookTicketHis.set("SHORT_URL", bookIssueHis.getString("SHORT_URL"));
				
				tickets.add(bookTicketHis);
				
			}
		} else {
			
			// booking ticket history 등록 (일반 쿠폰)
			for(int i = 0; i < booksInfo.getInt("GOODS_CNT"); i++) {
				
				String pinNo = "";
				
				if(StringUtils.equals(bookGoodsList.get(0).getString("PIN_NO_CRTE_DIV_CD"), "1")) {
					if(StringUtils.equals(bookGoodsList.get(0).getString("PIN_NO_REG_DIV_CD"), "1")) {
						pinNo = commonService.getPinNo(new StringBuilder().append(StringUtils.substring(booksInfo.getString("CH_BOOK_GOODS_CD"), 0, 1))
								.append(StringUtils.substring(booksInfo.getString("CH_BOOK_GOODS_CD"), 7)).toString());
					}
				} else if(StringUtils.equals(bookGoodsList.get(0).getString("PIN_NO_CRTE_DIV_CD"), "2")) {
					// This writes CH_GOODS_CD and CH_CD into the caller's booksInfo, which is then
					// passed as the lookup parameters.
					booksInfo.set("CH_GOODS_CD", bookGoodsList.get(0).getString("GOODS_CD"));
					booksInfo.set("CH_CD", params.getString("channel"));
					pinNo = commonService.getOrganPinNo1(booksInfo);
				}
				
				trxHis.set("PIN_NO", pinNo);
				
				bookTicketHis = issueTicket(trxHis, bookGoodsList.get(0), bookIssueNo);
				
				bookTicketHis.set("GOODS_CD", bookGoodsList.get(0).getString("GOODS_CD"));
				bookTicketHis.set("GOODS_DIV_CD", bookGoodsList.get(0).getString("GOODS_DIV_CD"));
				bookTicketHis.set("PIN_NO", pinNo);
				bookTicketHis.set("BOOK_ISSUE_NO", bookIssueNo);
				bookTicketHis.set("SHORT_URL", bookIssueHis.getString("SHORT_URL"));
				
				tickets.add(bookTicketHis);
			}
		}
		
		// 반환할 값 설정
		TAData booksIssueInfo = new TAData();
		
		booksIssueInfo.set("goods_code", goodsInfo.getString("CH_BOOK_GOODS_CD"));
		booksIssueInfo.set("book_issue_no", bookIssueNo);
		booksIssueInfo.set("short_url", shortUrl);
		
		booksIssueInfo.set("tickets", tickets);
		
		bookIssues.add(booksIssueInfo);
		
		// The result is always a single-element list holding this issue and its tickets.
		return bookIssues;
	}

	/**
	 * 브랜드 체크
	 * 
	 * @param params
	 */
	@SuppressWarnings("unchecked")
	@Transactional(rollbackFor = Exception.class)
	public void checkGoodsBrnd(TAData params) {
		
		List<TAData> goodsList = null;
		
		try {
			TAData queryParams = new TAData(false);
			
			queryParams.set("CH_BOOK_GOODS_CD", params.getString("goods_code"));
			
			// 좌표가 있으면 조회 조건에 추가
			if(StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("latitude")))) {
				queryParams.set("LATI", StringUtils.trimToEmpty(params.getString("latitude")));
			}

			if(StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("longitude")))) {
				queryParams.set("LONGI", StringUtils.trimToEmpty(params.getString("longitude")));
			}

			goodsList = (List<TAData>) dao.selectList("books.selectBooksDtlInfo", queryParams);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		boolean checkBrnd = false;
		
		// An empty result leaves checkBrnd false and throws G219.
		if(goodsList.size() > 0) {
			for(TAData goodsInfo : goodsList) {
				// StringUtils.equals is null-safe. A row with no BRND_ID matches when brandId is
				// also absent.
				if(StringUtils.equals(goodsInfo.getString("BRND_ID"), params.getString("brandId"))) {
					checkBrnd = true;
					break;
				}
			}
		}
		
		if(!checkBrnd) {
			logger.error("해당 쿠폰의 브랜드와 스탬프에 등록 된 브랜드가 일치하지 않습니다.");
			throw new ComBizException("G219");
		}
	}
	
	
	/**
	 * 발행 취소를 Rollback 처리함.
	 * 
	 * @param params
	 * @param bookIssueHis
	 */
	@SuppressWarnings("unchecked")
	@Transactional(rollbackFor = Exception.class)
	public void issueCancelRollback(TAData params, TAData bookIssueHis) {
		String useInfo = params.getString("etc_info");
		
		if(StringUtils.isEmpty(useInfo)) {
			// This is the default usage info when the caller supplies none.
			useInfo = "Network Cancel";
		}
		
		// 통합쿠폰 이력의 상태 초기화
		bookIssueHis.set("STAT_CD", "1"); // 초기 상태로 설정
		
		List<TAData> bookTicketList = null;
		
		try {
			
			dao.update("books.updateBookIssueStatRollback", bookIssueHis);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		try {
			bookTicketList = (List<TAData>) dao.selectList("books.selectBookTicketListByBookIssueNo", bookIssueHis.getString("BOOK_ISSUE_NO"));
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		int checkCnt;
		TAData goodsInfo = null;
		
		checkCnt = 1;
		
		if(bookTicketList != null && bookTicketList.size() > 0) {
			for(TAData bookTicketHis : bookTicketList) {
			
				bookTicketHis.set("STAT_CD", "1"); // 발행 상태로 복원
				
				try {
					dao.update("books.updateTicketHisForStatus", bookTicketHis);
				} catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
				try {
					// The use history is written as transaction type "1" with the restored status.
					bookTicketHis.set("TRX_DIV_CD", "1");
					bookTicketHis.set("USE_DIV_CD", params.getString("useDivCd"));
					bookTicketHis.set("USE_DIV_INFO", useInfo);
					
					dao.update("goods.insertUseHis", bookTicketHis);
				} catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
				
				// This lookup is outside the try blocks, so its exceptions are not wrapped as
				// C999. The rollbackFor on the method still rolls the transaction back.
				goodsInfo = dao.select("books.selectBookTicketHis", bookTicketHis.getString("TICKET_NO"));
				
				String pinCreteDivCd = goodsInfo.getString("PIN_NO_CRTE_DIV_CD");
				
				// 제휴처 또는 자사 업로드 해서 발급 받은 PIN번호이기 때문에 발급 취소 처리
				if( (StringUtils.isNotEmpty(pinCreteDivCd) || pinCreteDivCd != null) 
						&& (StringUtils.equals(pinCreteDivCd, "2") || StringUtils.equals(pinCreteDivCd, "5"))) {
					
					logger.debug("제휴처 또는 자사 업로드 해서 발급 받은 PIN번호이기 때문에 발급 취소 처리");
					
					String pinNo = params.getString("PIN_NO");
					
					String goodsCd = "";
					
					if(StringUtils.isEmpty(pinNo) && pinNo == null) {
						
						if(StringUtils.equals(pinCreteDivCd, "5")
								&& StringUtils.equals(goodsInfo.getString("PIN_NO_REG_DIV_CD"), "2")) {
							// Code 5 with registration code 2 releases the book-level PIN under
							// the book goods code. Other cases release the ticket's EXT_ISSUE_NO
							// under the individual goods code.
							pinNo = goodsInfo.getString("BOOK_PIN_NO");
							goodsCd = goodsInfo.getString("CH_BOOK_GOODS_CD");
							checkCnt--;
						}else {
							pinNo = bookTicketHis.getString("EXT_ISSUE_NO");
							goodsCd = goodsInfo.getString("GOODS_CD");
							checkCnt++;
						}
					}
					
					try {
						logger.debug(new StringBuilder().append("checkCnt [").append(checkCnt).append("]").toString());
						logger.debug(new StringBuilder().append("PINNO [").append(pinNo).append("]").toString());
						
						// checkCnt starts at 1, goes down by one for each code-5 ticket with
						// PIN_NO_REG_DIV_CD "2" and up by one for every other ticket. The release
						// runs while it stays at or above 0. For example, two code-5/reg-2 tickets
						// give 0 and then -1, so only the first shared book PIN is released.
						if(checkCnt >= 0) {
						
							TAData updParams = new TAData();
							
							updParams.set("CH_CD", params.getString("channel"));
							updParams.set("GOODS_CD", goodsCd);
							updParams.set("BOOK_GOODS_CD", goodsCd);
							updParams.set("PIN_NO", pinNo);
							updParams.set("ISSUE_PROC_DT", bookIssueHis.getString("ISSUE_DT"));
							updParams.set("ISSUE_PROC_TM", bookIssueHis.getString("ISSUE_TM"));
							
							dao.update("goods.updateOrganPinNoIssue", updParams);
						}
					} catch (Exception e) {
						logger.error("An error occurred during DB processing.", e);
						throw new ComBizException("C999");
					}
					
				}
			}
		}
		// 값을 - 1을 해야 한다.
		sumIssueCancelCountRollback(bookIssueHis.getString("CH_BOOK_GOODS_CD")
				, bookIssueHis.getString("ISSUE_DT"), -1);
	}

}
