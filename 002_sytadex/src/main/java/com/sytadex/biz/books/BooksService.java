/*
 * Drives the lifecycle of channel book goods: listing and looking up books and their component
 * goods, recording a purchase with its goods, send, receiver, delivery, option and payment rows,
 * and issuing book issue records with tickets, PINs, auth numbers and short URLs. Afterwards it
 * uses, cancels, extends, pauses, resends and rolls back those tickets. Each step is a CommonDao
 * call by mapped statement id; most are wrapped so a failure is logged and rethrown as
 * ComBizException "C999", while rule checks throw their own codes such as "G001" or "G202". A
 * purchase runs registTrxHis (transaction state "1"), then issueTickets (state "2"), which calls
 * generateTickets once per purchased unit and issueTicket once per ticket; extRegistTrxHis and
 * extRegistTrxHisMulti chain these inside one call. Use and cancel methods keep the book issue
 * USE_CNT and status in step with each ticket change, and sale counts are written as separate
 * sale-history records.
 */
package com.sytadex.biz.books;

import com.sytadex.biz.common.CommonService;
import com.sytadex.biz.deal.DealService;
import com.sytadex.biz.goods.GoodsService;
import com.sytadex.biz.shorturl.ShortUrlService;
import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.DateUtil;
import com.sytadex.common.util.HttpUtil;
import com.sytadex.common.util.TAData;
import com.sytadex.common.util.UUIDUtils;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("booksService")
public class BooksService {

	private static final Logger logger = LoggerFactory.getLogger(BooksService.class);
	
	/**
	 * Shared helper for PIN generation, PIN encryption, expiry and cancel-expiry dates, stamp
	 * authentication, platform short URLs, approval numbers and the current date and time.
	 */
	@Resource(name="commonService")
	private CommonService commonService;

	
	/**
	 * Used only by the use-cancel paths (useCancelTicket and authUseCancel) when the request
	 * carries deal_yn "Y".
	 */
	@Resource(name="dealService")
	private DealService dealService;
	
	@Resource(name="goodsService")
	private GoodsService goodsService;
	
	/**
	 * Creates short URLs in generateTickets when the short.create.method property is "3".
	 */
	@Resource(name="shortUrlService")
	private ShortUrlService shortUrlService;
	

	/**
	 * Single data access point; statements are addressed as namespace.id ("books.", "goods." or
	 * "common."). Across the class a null from select is treated as "no row".
	 */
	@Resource(name="commonDao")
    private CommonDao dao;



	@Resource(name="config")
	Properties prop;
	
	/**
	 * Static copy of the "config" properties, filled by the setter below and read by
	 * generateTickets and multiGenerateTickets for short.create.method.
	 */
	private static Properties properties;

	/**
	 * Spring calls this setter with the "config" bean and it writes the static field, so every
	 * instance of this class reads the same properties.
	 */
	@Resource(name="config")
    public void setPrivateProperties(Properties privateProperties) {
        properties = privateProperties;
    }
	

	/**
	 * 종합몰 도서 상품 리스트 조회
	 * @throws ComBizException
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<TAData> getBooksList( TAData params ) {

		// Stays null only if the query itself returns null; any failure inside the try is thrown
		// as "C999" instead of being returned.
		List<TAData> booksList = null;

		// Everything, including reading from a null params, sits in one try, so callers see "C999"
		// and the cause is only in the log.
		try {

			TAData queryParams = new TAData(false);

			// The channel goes in untrimmed, and is sent even when absent.
			queryParams.set("CH_CD", params.getString("channel"));

			//정렬유형, 조회유형 미지정 시 기본값 "1"
			String sortType = StringUtils.trimToEmpty(params.getString("sort_type"));
			if( StringUtils.isEmpty(sortType) ) sortType = "1";
			queryParams.set("SORT", sortType);

			// query_type follows the same rule as sort_type: null, "" or blank all become "1", so
			// the statement always receives both SORT and QUERY.
			String queryType = StringUtils.trimToEmpty(params.getString("query_type"));
			if( StringUtils.isEmpty(queryType) ) queryType = "1";
			queryParams.set("QUERY", queryType);

			// Rows are returned as the DAO gives them; no filtering, paging or defaulting is done
			// here.
			booksList = dao.selectList("books.selectBooksList", queryParams );

		} catch (Exception e) {
			logger.error( "An error occurred during DB processing.", e );
			throw new ComBizException("C999");
		}

		return booksList;
	}

	/**
	 * 종합몰 도서 상품 정보 조회
	 * @throws ComBizException
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public TAData getBooksInfo( TAData params ) {

		// A null return means no book matched; registTrxHis, issueTickets, multiIssueTickets and
		// extRegistTrxHisMulti turn that into "G001".
		TAData booksInfo = null;

		try {
			
			TAData queryParams = new TAData(false);
			
			// goods_code is sent as CH_BOOK_GOODS_CD even when it is missing.
			queryParams.set("CH_BOOK_GOODS_CD", params.getString("goods_code"));
			// channel and GOODS_STAT_CD are added only when non-blank, and the untrimmed value is
			// stored. issueTickets passes only goods_code, so its lookup has neither key, while
			// extRegistTrxHisMulti sets channel and status "1" on each order row first.
			if( StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("channel"))) ) queryParams.set("CH_CD", params.getString("channel"));
			if( StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("GOODS_STAT_CD"))) ) queryParams.set("STAT_CD", params.getString("GOODS_STAT_CD"));


			booksInfo = dao.select("books.selectBooksInfo", queryParams );

		} catch (Exception e) {
			logger.error( "An error occurred during DB processing.", e );
			throw new ComBizException("C999");
		}	

		return booksInfo;
	}

	/**
	 * 종합몰 도서 상품 사용 파트너 정보 등록 여부 조회
	 * @throws ComBizException
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void getBooksPrmsInfo( TAData params ) {

		// Counts component goods without a permission row; the loop checks every component before
		// failing, so each missing one is logged and not only the first.
		int prmsCnt = 0;

		try {

			//도서 하부 상품정보
			TAData queryParams = new TAData(false);
			// Same book code key as getBooksInfo, read from the order row passed in.
			queryParams.set("CH_BOOK_GOODS_CD", params.getString("goods_code"));


			// Component goods of the book, each carrying its own CH_CD and GOODS_CD for the
			// permission check.
			List<TAData> bookGoodsList = dao.selectList("books.selectBookGoodsList", queryParams );

			for (int j = 0; j < bookGoodsList.size(); j++) {

				TAData bookGoodsInfo = (TAData)bookGoodsList.get(j);

				//제휴사 상품 정보
				TAData prmsParams = new TAData(false);
				prmsParams.set("CH_CD", bookGoodsInfo.getString("CH_CD"));
				prmsParams.set("GOODS_CD", bookGoodsInfo.getString("GOODS_CD"));

				// A null result means this channel and goods pair has no permission row.
				TAData prmsGoodsInfo = dao.select("books.selectBooksPrmsInfo", prmsParams );
				
				if(prmsGoodsInfo == null){

					logger.error("쿠폰북에 허가 되지 않은 상품이 포함되어 있습니다. 채널코드[" + bookGoodsInfo.getString("CH_CD") +"], 상품코드["+ bookGoodsInfo.getString("GOODS_CD")+ "]");

					prmsCnt++;
				}

			}

		} catch (Exception e) {
			logger.error( "An error occurred during DB processing.", e );
			throw new ComBizException("C999");
		}

		// Kept outside the try so "G002" is not turned into "C999". Example: a book with three
		// components, one without a permission row, logs one error and throws "G002"; an empty
		// component list leaves prmsCnt at 0 and returns normally.
		if(prmsCnt > 0) throw new ComBizException("G002");
		
	}
	
	/**
	 * 종합몰 도서 상품 하부 상품 정보 조회
	 * @throws ComBizException
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<TAData> getBookGoodsList( TAData params ) {

		// registTrxHis and extRegistTrxHis use only the size of this list, as the number of
		// tickets per purchased unit.
		List<TAData> goodsList = null;
		
		try {
			
			TAData queryParams = new TAData(false);
			
			queryParams.set("CH_BOOK_GOODS_CD", params.getString("goods_code"));
			// latitude and longitude are trimmed and sent independently, so one may reach the
			// statement without the other.
			if( StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("latitude"))) ) queryParams.set("LATI", StringUtils.trimToEmpty( params.getString("latitude")));
			if( StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("longitude"))) ) queryParams.set("LONGI", StringUtils.trimToEmpty( params.getString("longitude")));

			//도서 하부 상품정보
			goodsList = dao.selectList("books.selectBooksDtlInfo", queryParams );

		} catch (Exception e) {
			logger.error( "An error occurred during DB processing.", e );
			throw new ComBizException("C999");
		}		

		return goodsList;
	}
	
	/**
	 * 종합몰 도서 상품 거래정보 등록
	 * @throws ComBizException
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Transactional(rollbackFor=java.lang.Exception.class)
	public TAData registTrxHis( TAData params ) {

		TAData trxHis = null;

		// A UUID with its dashes removed becomes the transaction number shared by every row this
		// call writes: goods, send, receiver, delivery, option, payment and the transaction
		// header.
		String trxNo = StringUtils.replace(UUIDUtils.generateUUID(), "-", "");
		
		if(logger.isInfoEnabled())
		{
			logger.info("새로운 거래번호가 생성되었습니다. ["+ trxNo +"]");
		}

		// Running totals over the order rows. Example: rows {count 2, sale_price 5000, 3
		// components} and {count 1, sale_price 3000, 1 component} give goodsCount 2, ticketCount
		// 2×3 + 1×1 = 7 and paymentAmount 8000, since sale_price is added once per row and not
		// multiplied by count.
		int goodsCount = 0;
		int ticketCount = 0;
		float paymentAmount = 0L;

		//배송유형
		String sendType = params.getString("send_type");

		// A missing or empty orders list skips straight to payments, and a header with zero totals
		// is still inserted.
		List<TAData> orders = (List<TAData>)params.get("orders");

		if(orders != null && orders.size() > 0) {

			List<TAData> receivers = null;
			TAData trxBookGoodsHis =  null;
			TAData trxSendHis =  null;
			TAData trxRecvHis =  null;

			for (TAData orderRow : orders) {

				String bookGoodsCode = orderRow.getString("goods_code");
				float salePrice = orderRow.getFloat("sale_price");
				int count = orderRow.getInt("count");


				// The order row itself is the lookup input, so its goods_code, and channel or
				// GOODS_STAT_CD if present, decide which book matches.
				TAData booksInfo = this.getBooksInfo( orderRow );

				if( booksInfo == null  ){
					logger.warn( "invalid books code. [" + bookGoodsCode + "]" );
					throw new ComBizException("G001");
				}
				
				// Throws "G002" when any component of this book lacks a permission row, which
				// aborts the whole purchase.
				this.getBooksPrmsInfo( orderRow );

				//도서의 발송여부가 "Y" 인 경우 도서의 배송유형을 사용
				if(StringUtils.equals( booksInfo.getString("SEND_YN"), "Y" )) sendType = booksInfo.getString("SEND_DIV_CD");


				// The component list is used only for its size in ticketCount. Once a book with
				// SEND_YN "Y" has replaced sendType, the new value stays for later order rows and
				// for the header's SEND_DIV_CD.
				List<TAData> bookGoodsList = this.getBookGoodsList( orderRow );
				
				goodsCount++;
				ticketCount += (count * bookGoodsList.size());
				paymentAmount += salePrice;


				// One goods-history row per order row; GOODS_CNT keeps count, which issueTickets
				// later reads as the number of book units to issue.
				trxBookGoodsHis = new TAData(false);
				trxBookGoodsHis.set("TRX_NO", trxNo);
				trxBookGoodsHis.set("CH_BOOK_GOODS_CD", bookGoodsCode);
				trxBookGoodsHis.set("GOODS_CNT", count);
				trxBookGoodsHis.set("BOOK_GOODS_NM", booksInfo.getString("BOOK_GOODS_NM"));
				trxBookGoodsHis.set("SALE_PRICE", salePrice);

				// A failure here becomes "C999", and the transaction discards the rows already
				// written for earlier orders.
				try {

					//도서거래 상품이력 생성
					dao.insert("books.insertTrxBookGoodsHis", trxBookGoodsHis );

				} catch (Exception e) {
					logger.error( "An error occurred during DB processing.", e );
					throw new ComBizException("C999");
				}

				// sendType may already be the book's SEND_DIV_CD; "0" skips send rows for this
				// order, while receiver rows below are written either way.
				if(!StringUtils.equals( sendType, "0" )){

					//주문 수신처 목록
					receivers = (List<TAData>)orderRow.get("receivers");

					// Send rows are written only when the order row carries a non-empty receivers
					// list.
					if(receivers != null && receivers.size() > 0) {

						// SEQ_NO counts from 1 within one order row and restarts for the next one.
						int idx = 0;

						int pGoodsCount = 0;

						for (TAData dRow : receivers) {


							//수신 정보가 한건이고, 수량이 1건 초과인 경우에 수량만큼 배송 수신처를 입력
							if(receivers.size() == 1 && count > 1 ){

								// One receiver with count above 1 is expanded into count send rows
								// with the same recv_info. Example: one receiver and count 3 give
								// SEQ_NO 1, 2, 3; two receivers and count 3 give only SEQ_NO 1 and
								// 2. issueTickets hands the i-th send row to the i-th unit by list
								// position.
								pGoodsCount = 0;

								while (pGoodsCount < count) {

									trxSendHis = new TAData(false);
									trxSendHis.set("TRX_NO", trxNo);
									trxSendHis.set("CH_BOOK_GOODS_CD", bookGoodsCode );
									// Pre-increment makes the first SEQ_NO 1 and keeps numbers
									// unique across the expanded rows.
									trxSendHis.set("SEQ_NO", ++idx);
									trxSendHis.set("SEND_INFO", dRow.getString("recv_info"));
									trxSendHis.set("ETC_INFO", dRow.getString("etc_info"));

									try {

										//도서 거래 상품 배송 정보 생성
										dao.insert("books.insertTrxBookSendHis", trxSendHis );

									} catch (Exception e) {
										logger.error( "An error occurred during DB processing.", e );
										throw new ComBizException("C999");
									}

									pGoodsCount++;


								}

							} else {

								// With several receivers, or a count of 1, each receiver gets
								// exactly one send row whatever the count.
								trxSendHis = new TAData(false);
								trxSendHis.set("TRX_NO", trxNo);
								trxSendHis.set("CH_BOOK_GOODS_CD", bookGoodsCode );
								trxSendHis.set("SEQ_NO", ++idx);
								trxSendHis.set("SEND_INFO", dRow.getString("recv_info"));
								trxSendHis.set("ETC_INFO", dRow.getString("etc_info"));

								try {

									//도서 거래 상품 배송 정보 생성
									dao.insert("books.insertTrxBookSendHis", trxSendHis );

								} catch (Exception e) {
									logger.error( "An error occurred during DB processing.", e );
									throw new ComBizException("C999");
								}

							}
						} //end of for

					} // end of if

				}

				//주문 수신처 목록
				receivers = (List<TAData>)orderRow.get("receivers");

				// Receiver history follows the same expansion rule as the send rows but ignores
				// sendType, so these rows exist even when sendType is "0".
				if(receivers != null && receivers.size() > 0) {

					// A separate counter, so receiver SEQ_NO also starts at 1 for each order row.
					int idx = 0;

					for (TAData dRow : receivers) {

						//수신 정보가 한건이고, 수량이 1건 초과인 경우에 수량만큼 수신처를 입력
						if(receivers.size() == 1 && count > 1 ){

							int pGoodsCount = 0;

							while (pGoodsCount < count) {

								trxRecvHis = new TAData(false);
								trxRecvHis.set("TRX_NO", trxNo);
								trxRecvHis.set("CH_BOOK_GOODS_CD", bookGoodsCode );
								trxRecvHis.set("SEQ_NO", ++idx);
								trxRecvHis.set("RECV_INFO", dRow.getString("recv_info"));
								trxRecvHis.set("ETC_INFO", dRow.getString("etc_info"));

								try {

									//도서 거래 상품 수신처 정보 생성
									dao.insert("books.insertTrxBookRecvHis", trxRecvHis );

								} catch (Exception e) {
									logger.error( "An error occurred during DB processing.", e );
									throw new ComBizException("C999");
								}

								pGoodsCount++;

							}

						} else {

							trxRecvHis = new TAData(false);
							trxRecvHis.set("TRX_NO", trxNo);
							trxRecvHis.set("CH_BOOK_GOODS_CD", bookGoodsCode );
							trxRecvHis.set("SEQ_NO", ++idx);
							trxRecvHis.set("RECV_INFO", dRow.getString("recv_info"));
							trxRecvHis.set("ETC_INFO", dRow.getString("etc_info"));

							try {

								//도서 거래 상품 수신처 정보 생성
								dao.insert("books.insertTrxBookRecvHis", trxRecvHis );

							} catch (Exception e) {
								logger.error( "An error occurred during DB processing.", e );
								throw new ComBizException("C999");
							}

						}

					} // end of for

				} // end of if
				
				//상품코드 - 상품 배송 정보
				if( StringUtils.equals( params.getString("delivery_yn"), "Y" ) ){
					
					// The delivery flag is read from the top-level params, so when it is "Y" every
					// order row gets a delivery goods row keyed by ORDER_NO = trxNo and the book
					// code.
					try {
	
						//배송 상품 정보 생성
						TAData deliveryGoodsHis = new TAData();
						deliveryGoodsHis.set("ORDER_NO", trxNo);
						deliveryGoodsHis.set("GOODS_CD", bookGoodsCode);
												
						
						dao.update("goods.insertDeliveryGoodsInfo", deliveryGoodsHis );
	
					} catch (Exception e) {
						
						logger.error( "An error occurred during DB processing.", e );
						throw new ComBizException("C999");
					}
					
					//상품코드 - 옵션 
					List<TAData> options = (List<TAData>)orderRow.get("options");	
					
					// A missing options list logs as size 0 and writes no option rows.
					logger.debug( "옵션 사이즈 : [" + (options == null ? 0 : options.size())  +"]" );		
					
					//옵션 정보 저장
					if(options != null && options.size() > 0) {
						
						// Each option row supplies its own goods_code, so it may name a goods
						// other than the book code of the order row.
						for (TAData dlvyOptionRow : options) {
							
							TAData deliveryOptHis = new TAData(false);
							
							deliveryOptHis.set("ORDER_NO", trxNo);
							deliveryOptHis.set("GOODS_CD", dlvyOptionRow.getString("goods_code"));
							deliveryOptHis.set("OPTN_CD", dlvyOptionRow.getString("option_code"));
							deliveryOptHis.set("OPTN_VAL", dlvyOptionRow.getString("option_val"));
							
							try {
						
								dao.insert("goods.insertDeliveryOptInfo", deliveryOptHis );
							
							} catch (Exception e) {
								
								logger.error( "An error occurred during DB processing.", e );
								throw new ComBizException("C999");
						
							}
						} //end of for
						
					} // end of if
					
				}

			} // end of for.

		} // end of if


		//거래결제이력
		int payMethodCount = 0; 

		// Each payment is recorded with PAY_STAT "1"; issueTickets later resends the same payments
		// with "2".
		List<TAData> payments = (List<TAData>)params.get("payments");

		if(payments != null && payments.size() > 0) {

			TAData trxPayHis = null;

			for (TAData pRow : payments) {

				trxPayHis = new TAData(false);
				trxPayHis.set("TRX_NO", trxNo);
				trxPayHis.set("PAY_ID", pRow.getString("payment_id"));
				trxPayHis.set("PAY_AMT", pRow.getString("amount"));
				trxPayHis.set("PAY_STAT", "1");

				try {

					//거래 결제 이력 생성
					dao.insert("goods.insertTrxPayHis", trxPayHis );
					// Counted only after a successful insert; because a failed insert throws, the
					// count equals payments.size() whenever the method returns.
					payMethodCount++;

				} catch (Exception e) {
					logger.error( "An error occurred during DB processing.", e );
					throw new ComBizException("C999");
				}

			} // end of for

		} // end of if


		// Written after all detail rows so the totals are final; STAT_CD "1" is the state that
		// issueTickets moves to "2".
		trxHis = new TAData(false);
		trxHis.set("TRX_NO", trxNo);
		trxHis.set("CH_CD", params.getString("channel"));
		trxHis.set("TRX_DIV_CD", "2");
		trxHis.set("BUY_DIV_CD", params.getString("buy_type"));
		trxHis.set("CUST_ID", params.getString("cid"));
		trxHis.set("EXT_ORDER_NO", params.getString("trx_no")); //제휴사 거래번호
		trxHis.set("PAY_DIV_CD", params.getString("pay_type"));
		// SEND_DIV_CD holds the possibly replaced sendType; generateTickets reads it to decide the
		// send info of each issue.
		trxHis.set("SEND_DIV_CD", sendType);
		// PAY_AMT is the float sum of sale_price per order row.
		trxHis.set("PAY_AMT", paymentAmount);
		trxHis.set("GOODS_CNT", goodsCount);
		trxHis.set("PAY_METHOD_CNT", payMethodCount);
		trxHis.set("TICKET_CNT", ticketCount);
		trxHis.set("STAT_CD", "1");
		trxHis.set("BUYER_NM", params.getString("buyer_name"));


		try {

			//도서 거래 정보 생성
			dao.insert("goods.insertTrxHis", trxHis );

		} catch (Exception e) {
			logger.error( "An error occurred during DB processing.", e );
			throw new ComBizException("C999");
		}
		
		//배송유형이 배송인 경우의 처리
		if( StringUtils.equals( params.getString("delivery_yn"), "Y" ) ){
		
			// The delivery header uses buyer and recipient fields from the top-level params and is
			// written once per transaction.
			try {
		
				//배송 정보 생성
				TAData deliveryHis = new TAData();
				deliveryHis.set("ORDER_NO", trxNo);
				deliveryHis.set("AORDER_NM", params.getString("buyer_name"));
				deliveryHis.set("AORDER_TEL_NO", params.getString("aorder_tel_no"));
				deliveryHis.set("RECVER_NM", params.getString("recver_name"));
				deliveryHis.set("RECVER_TEL_NO", params.getString("recver_tel_no"));
				deliveryHis.set("POST_NO", params.getString("post_no"));
				deliveryHis.set("ADDR", params.getString("address"));
				
				
				dao.update("goods.insertDeliveryInfo", deliveryHis );
		
			} catch (Exception e) {
				
				logger.error( "An error occurred during DB processing.", e );
				throw new ComBizException("C999");
			}
			
		}

		// The same map that was inserted; callers pass it on to issueTickets, which reads TRX_NO,
		// CUST_ID, CH_CD, TRX_DIV_CD and SEND_DIV_CD from it.
		return trxHis;
	}

	/**
	 * 도서 상품 쿠폰 발행
	 * @throws ComBizException
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Transactional(rollbackFor=java.lang.Exception.class)
	public List<TAData> issueTickets( TAData params, TAData trxHis ) {

		// Collects every ticket issued for the transaction across all goods rows and units.
		List<TAData> bookTickets = null;

		String trxNo = trxHis.getString("TRX_NO"); //거래번호

		// Set on the caller's map, so the caller sees state "2" as well as the database.
		trxHis.set("STAT_CD", "2"); //거래완료

		try {

			//거래 상태 변경
			dao.update("goods.updateTrxHis", trxHis );

		} catch (Exception e) {
			logger.error( "An error occurred during DB processing.", e );
			throw new ComBizException("C999");
		}


		List<TAData> trxBookGoodsHisList = null; //거래상품 이력 정보
		// Reads back the goods rows written by registTrxHis or extRegistTrxHis, so one of them
		// must have run first for this trxNo.
		try {

			//도서 거래상품 이력 조회
			trxBookGoodsHisList = dao.selectList("books.selectTrxBookGoodsHis", trxNo );

		} catch (Exception e) {
			logger.error( "An error occurred during DB processing.", e );
			throw new ComBizException("C999");
		}

		List<TAData> tickets = null; //쿠폰 정보
		bookTickets = new ArrayList<TAData>();

		// With no goods rows no tickets are issued, but payments, delivery state and settlement
		// flags are still updated.
		if(trxBookGoodsHisList != null && trxBookGoodsHisList.size() > 0) {

			// For each goods row all its units are issued first, then GOODS_CNT is added to the
			// sale history through sumIssueCount.
			for (TAData trxBookGoodsHis : trxBookGoodsHisList) {

				String bookGoodsCode = trxBookGoodsHis.getString("CH_BOOK_GOODS_CD");

				//도서 유효성 검증 및 정보 조회
				TAData queryParams = new TAData(false);
				// Only goods_code is set, so getBooksInfo looks the book up without a channel or
				// status key.
				queryParams.set("goods_code", bookGoodsCode);

				TAData booksInfo = this.getBooksInfo( queryParams );

				if( booksInfo == null  ){
					logger.warn( "invalid books code. [" + bookGoodsCode + "]" );
					throw new ComBizException("G001");
				}
				

				List<TAData> trxSendHisList = null; //배송처리 관련한 이력 정보

				// Send rows written for this transaction and book code, used by position below.
				try {

					//도서 거래 배송 정보 조회
					trxSendHisList = dao.selectList("books.selectTrxBookSendHis", trxBookGoodsHis );

				} catch (Exception e) {
					logger.error( "An error occurred during DB processing.", e );
					throw new ComBizException("C999");
				}

				TAData trxSendHis = null; //배송처리 관련한 이력 정보 한건
				
				logger.debug("상품 갯수 : [ " + trxBookGoodsHis.getInt("GOODS_CNT") + "]");

				//거래 상품 갯수만큼 쿠폰발행
				for (int i = 0; i < trxBookGoodsHis.getInt("GOODS_CNT"); i++) {


					// One book issue per purchased unit. Unit i takes send row i when it exists
					// and null otherwise, which generateTickets records as no send info. Example:
					// GOODS_CNT 3 with two send rows gives units 0 and 1 a row and unit 2 none.
					trxSendHis = null;

					if(trxSendHisList != null && trxSendHisList.size() > i){

						trxSendHis = (TAData)trxSendHisList.get(i);

					}

					//발행된 쿠폰 정보 리스트 업
					tickets = this.generateTickets( params, trxHis, booksInfo, trxBookGoodsHis, trxSendHis );

					// Flattens each unit's tickets into the one list returned to the caller.
					for (TAData ticketInfo : tickets) {

						bookTickets.add(ticketInfo);
					}

				}
				
				//발행수량합산
				this.sumIssueCount(bookGoodsCode, trxBookGoodsHis.getInt("GOODS_CNT"));

			}

		}

		//거래결제이력 정보 상태값 변경

		List<TAData> payments = (List<TAData>)params.get("payments");

		// Each payment from the request is recorded again with PAY_STAT "2" and its payment_no,
		// keyed by TRX_NO and PAY_ID.
		if(payments != null && payments.size() > 0) {

			TAData trxPayHis = null;

			for (TAData pRow : payments) {

				trxPayHis = new TAData(false);
				trxPayHis.set("TRX_NO", trxNo);
				trxPayHis.set("PAY_ID", pRow.getString("payment_id"));
				trxPayHis.set("PAY_NO", pRow.getString("payment_no"));
				trxPayHis.set("PAY_STAT", "2");

				try {

					dao.insert("goods.updateTrxPayStatHis", trxPayHis );

				} catch (Exception e) {
					logger.error( "An error occurred during DB processing.", e );
					throw new ComBizException("C999");
				}


			} // end of for

		} // end of if


		TAData orderDlvyInfo;
		
		try {

			// The delivery order moves to ORDER_STAT "2" only when a delivery order exists for
			// this trxNo.
			orderDlvyInfo = dao.select("goods.selectOrderDvlyInfo", trxNo);
			
			if(orderDlvyInfo != null){
				
				TAData dlvyParams = new TAData();
				dlvyParams.set("ORDER_NO", trxNo);
				dlvyParams.set("ORDER_STAT", "2");
				
				dao.update("goods.updateDlvyOrderStat", dlvyParams);
			}

		} catch (Exception e) {
			logger.error( "An error occurred during DB processing.", e );
			throw new ComBizException("C999");
		}

		//정산처리 대상 정보 조회
		List<TAData> feeInfo = dao.selectList("books.selectFeeInfo", trxHis );
		// Any fee row marks the transaction for settlement with STLT_YN "N"; none gives "E". The
		// fee query and the update below sit outside a try, so their errors propagate as they are
		// instead of as "C999".
		if(feeInfo.size() > 0){
			logger.debug("정산 처리 대상 브랜드가 포함");
			trxHis.set("STLT_YN", "N");
		} else {
			trxHis.set("STLT_YN", "E");
		}
		// Both fee values are written as "0" at issue time.
		trxHis.set("CH_FEE", "0");	
		trxHis.set("BRND_FEE", "0");
		dao.update("goods.updateTrxStltYn",trxHis);

		return bookTickets;

	}
	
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
		// Tickets per unit: a bundle (GOODS_DIV_CD "1") gets one per component goods, otherwise
		// the book's GOODS_CNT. Example: a bundle of 4 components gives 4; a single book with
		// GOODS_CNT 5 gives 5.
		int nCount = 0;
		
		List<TAData> list_c = null;
		//북상품 구성 목록 조회
		try {			
			// Components of the book; later branches use either every row or only the first.
			list_c = dao.selectList ("books.selectTrxBooksGoodsList", goodsInfo.getString("CH_BOOK_GOODS_CD"));
							
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
				
		if(StringUtils.equals(booksInfo.getString("GOODS_DIV_CD"), "1")){
			nCount = list_c.size(); //묶음상품
		} else {
			nCount = booksInfo.getInt("GOODS_CNT"); 	  //단일상품
		}
		// Ticket and issue counts start equal on the issue record.
		int ticketCount = nCount;
		int issueCnt = nCount;
		
		//거래번호
		String trxNo = trxHis.getString("TRX_NO"); //거래번호
		
		// A new issue number per call, that is per purchased unit, shared by every ticket created
		// below.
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
			// SEND_DIV_CD "0" gives empty send info and SEND_STAT_CD "0"; otherwise send state "1"
			// is set only when a send row was matched to this unit.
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
			
			// For a paper issue the request pinNo becomes EXT_ISSUE_NO, its PIN issue history is
			// updated and a new one inserted; params is changed by gaining PIN_NO.
			if(StringUtils.isNotEmpty(params.getString("paper")) && params.getString("paper") != null){
				bookIssueHis.set("EXT_ISSUE_NO"		,  params.getString("pinNo")); 				
				dao.update   ("common.updatePinIssueHis"    , params.getString("pinNo"));
				params.set("PIN_NO", params.getString("pinNo"));
				dao.insert   ("common.insertPinIssueHis",params);
			}			
			
			//연동 URL 정보
			TAData sendInfoParams = new TAData(false);
			// Connection settings are looked up by channel, TRX_DIV_CD as the message type, and
			// book code.
			sendInfoParams.set("CH_CD"			, trxHis.getString("CH_CD"));
			sendInfoParams.set("MSG_DIV_CD"		, trxHis.getString("TRX_DIV_CD"));
			sendInfoParams.set("CH_BOOK_GOODS_CD"		, goodsInfo.getString("CH_BOOK_GOODS_CD"));
			TAData connInfo = dao.select("books.selectBooksConnUrlInfo", sendInfoParams);			
			
			//단축URL 발급 여부
			String shortUrl = "";
			// A short URL is made only when SHORT_URL_YN is "Y". GOODS_CONN_URL wins over
			// CONN_URL; if both are empty shortUrl stays "".
			if(connInfo != null && StringUtils.equals(connInfo.getString("SHORT_URL_YN"), "Y")) {
				
				String conn_url = connInfo.getString("GOODS_CONN_URL");
				if (StringUtils.isEmpty(conn_url)) {
					conn_url = connInfo.getString("CONN_URL");
				}
				logger.debug("conn_url : " + conn_url);
										
				if (StringUtils.isNotEmpty(conn_url)) {
					
					//연동 URL
					String connUrl = StringUtils.trimToEmpty(conn_url);
					// The long URL carries the issue number, customer, transaction, channel,
					// transaction type and book code as query parameters after the trimmed base
					// URL.
					String	longUrl = connUrl + "?"
										+ "tid=" + bookIssueNo
										+ "&gt=u" 						//북카드
	                                    + "&cid=" + trxHis.getString("CUST_ID")
	                                    + "&trx=" + trxHis.getString("TRX_NO")
	                                    + "&ch=" + trxHis.getString("CH_CD")
	                                    + "&type=" + trxHis.getString("TRX_DIV_CD")
	                                    + "&gc=" + goodsInfo.getString("CH_BOOK_GOODS_CD");
					
					// short.create.method "2" uses the platform service, "3" puts the long URL
					// into params as "url" for shortUrlService, and any other value, including a
					// missing property, uses HttpUtil.
					String shortCretMeth = properties.getProperty("short.create.method");//단축URL 생성 방식
					if(StringUtils.equals(shortCretMeth,"2")) shortUrl = commonService.platformShortUrl(longUrl); //PF-URL생성                  
					else if(StringUtils.equals(shortCretMeth,"3")){
						params.set("url", longUrl);
						shortUrl = shortUrlService.getShortUrl(params);
					}
					else shortUrl = HttpUtil.getShortUrl(longUrl);                	
				}
			}                

			// Stored even when empty; every ticket below copies this value into its SHORT_URL.
			bookIssueHis.set("SHORT_URL"			,  shortUrl); 	 					
			
			//북카드 발행 이력 저장
			dao.insert("books.insertBookIssueHis", bookIssueHis);		
			
		} catch (Exception e) {
			// Failures anywhere in the issue step, including short URL creation and the paper PIN
			// statements, surface as "C999".
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	
		//Ticket 발행
		TAData bookTicketHis = null;
		// Returned to issueTickets; each entry is the map that issueTicket inserted, with goods
		// and PIN fields added.
		List<TAData> tickets = new ArrayList<TAData>();
		
		List<TAData> list = new ArrayList<TAData>();
		// Counts units whose PIN belongs to the book rather than the ticket (codes "0" and "1"
		// with registration "2"); above 0, bookPinNo is written to the issue's EXT_ISSUE_NO after
		// the loop.
		int checkCnt = 0;
		String bookPinNo = "";
		if(StringUtils.equals(booksInfo.getString("GOODS_DIV_CD"), "1")){ //묶음상품
	
			for(TAData bookGoodsInfo : list_c){
				String pinNo = "";
				TAData goodsParams = new TAData();
				// The "0" test reads the first component, not the current one, so a first
				// component with "0" sends every component through this branch with an empty
				// ticket PIN and the request pinNo as the book PIN.
				if(StringUtils.equals(list_c.get(0).getString("PIN_NO_CRTE_DIV_CD"), "0")){
					bookPinNo = params.getString("pinNo");
					checkCnt++;
				} else if(StringUtils.equals(bookGoodsInfo.getString("PIN_NO_CRTE_DIV_CD"), "1")){//상품별 다를때 
					//핀번호 발급
					//핀번호 생성구분에 따른 등록 구분이 "1: 동일" 일경우
					if(StringUtils.equals(bookGoodsInfo.getString("PIN_NO_REG_DIV_CD"), "1")){
						// Code "1" with registration "1" gives each ticket its own PIN, built from
						// the first character of the component code plus everything from index 7.
						// Example: "B0000001234" gives "B" + "1234" = "B1234".
						pinNo = commonService.getPinNo(StringUtils.substring(bookGoodsInfo.getString("CH_BOOK_GOODS_CD"), 0, 1) + StringUtils.substring(bookGoodsInfo.getString("CH_BOOK_GOODS_CD"), 7));
					} else { //핀번호 생성구분에 따른 등록 구분이 "2:개별" 일경우
						// Registration "2" generates one book-level PIN on the first such
						// component and reuses it; the ticket's own pinNo stays "".
						if(checkCnt == 0){
							bookPinNo = commonService.getPinNo(StringUtils.substring(booksInfo.getString("CH_BOOK_GOODS_CD"), 0, 1) + StringUtils.substring(booksInfo.getString("CH_BOOK_GOODS_CD"), 7));
						}
						checkCnt++;
					}
				} else if(StringUtils.equals(bookGoodsInfo.getString("PIN_NO_CRTE_DIV_CD"), "2")){
					logger.debug("상품 코드 : [" + bookGoodsInfo.getString("GOODS_CD") + "]");
					goodsParams.set("CH_GOODS_CD", bookGoodsInfo.getString("GOODS_CD")); 
					goodsParams.set("CH_CD", params.getString("channel"));
					// Code "2" takes a PIN from getOrganPinNo1 for this component goods and the
					// request channel.
					pinNo = commonService.getOrganPinNo1(goodsParams);
				} else if(StringUtils.equals(bookGoodsInfo.getString("PIN_NO_CRTE_DIV_CD"), "3")){//화면입력
					// Code "3" uses the PIN entered in the request.
					pinNo = params.getString("pinNo");
				}
	
				// trxHis carries the PIN into issueTicket: PIN_NO holds the encrypted form that
				// becomes EXT_ISSUE_NO and TICKET_PIN_NO the plain one. Both are overwritten for
				// each ticket, so they must be set before every call.
				trxHis.set("PIN_NO", commonService.getEncStr(pinNo)); //핀번호 암호화
				trxHis.set("TICKET_PIN_NO", pinNo);
				bookTicketHis = issueTicket(trxHis, bookGoodsInfo, bookIssueNo);
				// These keys are added to the returned map after the insert; they shape the result
				// and are not written by this step.
				bookTicketHis.set("GOODS_CD", bookGoodsInfo.getString("GOODS_CD")); 
				bookTicketHis.set("GOODS_DIV_CD", bookGoodsInfo.getString("GOODS_DIV_CD"));
				bookTicketHis.set("PIN_NO", pinNo);
				bookTicketHis.set("BOOK_ISSUE_NO", bookIssueNo);
				bookTicketHis.set("SHORT_URL", bookIssueHis.getString("SHORT_URL")); 
				tickets.add(bookTicketHis);
			}
		} else {//단일상품

			// Single-book branch: GOODS_CNT tickets, all built from the first component. An empty
			// component list with GOODS_CNT above 0 fails on get(0) outside any try, so the error
			// is not turned into "C999".
			for(int i=0; i<booksInfo.getInt("GOODS_CNT"); i++){
				String pinNo = "";
				if(StringUtils.equals(list_c.get(0).getString("PIN_NO_CRTE_DIV_CD"), "0")){
					bookPinNo = params.getString("pinNo");
					// Here the request PIN is encrypted before it becomes the book PIN, unlike the
					// bundle "0" branch, which stores it as given.
					if(StringUtils.isNotEmpty(bookPinNo)){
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
					// booksInfo itself is changed and passed as the lookup input, so the caller's
					// map gains CH_GOODS_CD and CH_CD.
					booksInfo.set("CH_GOODS_CD", list_c.get(0).getString("GOODS_CD")); 
					booksInfo.set("CH_CD", params.getString("channel"));
					pinNo = commonService.getOrganPinNo1(booksInfo);
				}
				
				trxHis.set("PIN_NO", commonService.getEncStr(pinNo)); //핀번호 암호화 
				trxHis.set("TICKET_PIN_NO", pinNo);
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
		// The book-level PIN is written once after all tickets exist; this update sits outside a
		// try.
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
		
		// A separate UUID for each ticket, independent of the issue and transaction numbers.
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
			// The ticket row joins the issue, transaction and component; ISSUE_ORDER comes from
			// the component row.
			bookTicketHis = new TAData(false);
			bookTicketHis.set("TICKET_NO"			,ticketNo);                 //티켓번호 
			bookTicketHis.set("BOOK_ISSUE_NO"		, bookIssueNo);               //북카드발행번호 
			bookTicketHis.set("TRX_NO"				, trxNo);                   //거래번호       
			bookTicketHis.set("CH_BOOK_GOODS_CD"	, bookGoodsInfo.getString("CH_BOOK_GOODS_CD"));        //채널북상품코드 
			bookTicketHis.set("ISSUE_ORDER"			, bookGoodsInfo.getString("ISSUE_ORDER"));            //발행순서       
			bookTicketHis.set("EXP_DT"				, expireDate);              //만료일자       
			bookTicketHis.set("PLF_ISSUE_NO"		, "");              //플랫폼발행번호 
			bookTicketHis.set("AUTH_NO"				, ticketSerial);                //인증번호       
			// Takes what the caller placed in trxHis: generateTickets passes the encrypted PIN,
			// multiGenerateTickets the plain one.
			bookTicketHis.set("EXT_ISSUE_NO"		, trxHis.getString("PIN_NO"));              //외부발행번호   
			bookTicketHis.set("PIN_NO"				, trxHis.getString("TICKET_PIN_NO")); // the PIN as issued
			bookTicketHis.set("STAT_CD"				, "1");       				//상태코드       
			bookTicketHis.set("GOODS_DIV_CD"		, bookGoodsInfo.getString("GOODS_DIV_CD")); //상품구분       
			bookTicketHis.set("CNCL_EXP_DT"			, cnclExpireDate); //취소이용기간		
			
			dao.insert("books.insertBookTicketHis", bookTicketHis);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// The same map is reused as the use-history record with TRX_DIV_CD "1" and zero amounts,
		// so the returned map carries those keys too.
		try {
			//이용내역에 등록				
			bookTicketHis.set("TRX_DIV_CD"			,  "1");               		//거래구분코드
			bookTicketHis.set("USE_DIV_CD"			,  "0"); 					//사용구분코드
			bookTicketHis.set("USE_DIV_INFO"		,  trxHis.getString("CUST_ID")); 		//사용구분정보
			bookTicketHis.set("USE_AMT"				,  0); 					//사용금액
			bookTicketHis.set("TRX_AFT_BAMT"		,  0);			 			//거래후잔액
			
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
		
		// The last auth number stored for tickets; the next one is derived from it.
		String lastAuthNo = dao.selectString ("books.selectBookTicketAuthNo");                               
			    
		//인증번호를 받지 못했을 때의 조치
		if ( StringUtils.isEmpty(StringUtils.trimToEmpty(lastAuthNo)) ) {
			// When nothing usable comes back, a fixed seed is used so the parsing below still has
			// digits to read.
			lastAuthNo = "0100100010000";
		} 		
		
		// Characters 1 to 8 (substring 1, 9) are parsed; NumberUtils.toLong returns 0 for null or
		// non-numeric text instead of throwing.
		long lastIdx = NumberUtils.toLong(StringUtils.substring(lastAuthNo, 1, 9));
		
		// Example: last "7000012345678" gives "00001234" = 1234, so the next serial is "7" +
		// "1235" + four random digits, "71235" followed by those digits. Leading zeros are dropped
		// by the long value, so serials can be shorter than the one they follow.
		return "7" + (lastIdx + 1) + UUIDUtils.createRandomNumber(4);
	}
	
	/**
	 * 북판매수 증가
	 * 
	 * @param cnt int
	 */
	public void sumIssueCount(String bookGoodsCode, int cnt) {
		// Records an issue of cnt units with zero cancels.
		sumSaleHis(bookGoodsCode, cnt, 0);
	}
	
	/**
	 * 북판매수 감소(폐기시)
	 * 
	 * @param cnt int
	 */
	public void sumIssueCancelCount(String bookGoodsCode, int cnt) {
		// Records cnt cancels with zero issues; orderCancel and issueCancel pass 1 per book issue.
		sumSaleHis(bookGoodsCode, 0, cnt);
	}
	
	/**
	 * 북판매수 감소 (배치 ROLLBACK 시)
	 * 
	 * @param cnt int
	 */
	public void sumIssueCancelCountRollback(String bookGoodsCode, String trxDt, int cnt) {
		// Same as the cancel count but dated by trxDt; issueCancelRollback passes -1 with the
		// original issue date.
		sumSaleHisRollback(bookGoodsCode, trxDt, 0, cnt);
	}
	
	/**
	 * 북상품 판매내역에 등록
	 * 
	 * @param issueCnt 발행수
	 * @param issueCancelCnt 폐기수
	 */
	private void sumSaleHis(String bookGoodsCode, int issueCnt, int issueCancelCnt) {
		// Each call goes through the insert statement with counts as deltas, so totals are built
		// from many records rather than one updated row.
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
			// TRX_DT lets the rollback record count against the original date instead of today.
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
			// Only issues in state "1" are listed, so cancelled ("2"), used ("3") or paused ("9")
			// issues are left out.
			queryParams.set("STAT_CD"		, "1");	// 가용중(1)
						
			String sortType = StringUtils.trimToEmpty(params.getString("sort_type")); // 정렬구분, 기본값 2
			if ( StringUtils.isEmpty(sortType) ) {
				sortType = "2";
			}
			queryParams.set("SORT"		, sortType);
			
			// Keyed by channel and customer id from the request.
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
			// Tickets of one book issue; coordinates are added only when given.
			queryParams.set("BOOK_ISSUE_NO", params.getString("book_issue_no"));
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
			// Reads goods information for a book issue number, not for a ticket.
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
			// One record keyed by ticket number.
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
			// The ticket row that useTicket, useCancelTicket, extension and giftUseCancelTicket
			// check before changing anything.
			queryParams.set("TICKET_NO", params.getString("ticket_no"));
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

	/**
	 * Marks one ticket as used after checking its status, expiry and, for stamp use, the stamp;
	 * returns the stamp result, or null for other use types.
	 */
	@Transactional(rollbackFor = Exception.class)
	public TAData useTicket(String useType, TAData params) {

		String ticketNo = params.getString("ticket_no");

		// No ticket gives "G201" before any change.
		TAData ticketHis = this.getBookTicketHis(params);
		if (ticketHis == null) {
			logger.warn(new StringBuilder("Not found ticket. [").append(ticketNo).append("]").toString());
			throw new ComBizException("G201");
		}

		// An issue state of "9" rejects every ticket of that issue.
		if (StringUtils.equals(ticketHis.getString("ISSUE_STAT_CD"), "9")) { // 발급상태
			logger.warn(new StringBuilder("Invalid ticket status. [").append(ticketNo).append("][")
					.append(ticketHis.getString("BOOK_ISSUE_NO")).append("]").append(ticketHis.getString("ISSUE_STAT_CD"))
					.append("]").toString());
			throw new ComBizException("G202");
		}

		// Ticket state "2" or "9" gives "G202" and "3" (already used) gives "G203"; any other
		// state goes on to the expiry check.
		if (StringUtils.equals(ticketHis.getString("STAT_CD"), "2")
				|| StringUtils.equals(ticketHis.getString("STAT_CD"), "9")) {
			logger.warn(new StringBuilder("Invalid ticket status. [").append(ticketNo).append("][")
					.append(ticketHis.getString("STAT_CD")).append("]").toString());
			throw new ComBizException("G202");

		} else if (StringUtils.equals(ticketHis.getString("STAT_CD"), "3")) { // 상태값이 3이면 이미 사용된 티켓
			logger.warn(new StringBuilder("Invalid ticket status. [").append(ticketNo).append("][")
					.append(ticketHis.getString("STAT_CD")).append("]").toString());
			throw new ComBizException("G203");// 유효하지 않은 티켓입니다
		}

		// 유효기간 체크
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		// "NONE" is parsed as the far date 99991231 so parsing succeeds; any other value must be
		// yyyyMMdd or the call fails with "G204".
		Date expireDateTime = null;

		try {

			// 무기한 쿠폰의 경우 99991231 기준으로 체크
			if (StringUtils.equals(ticketHis.getString("EXP_DT").trim(), "NONE")) {
				expireDateTime = sdf.parse("99991231");
			} else {
				expireDateTime = sdf.parse(ticketHis.getString("EXP_DT"));
			}
		} catch (ParseException e) {
			logger.info(new StringBuilder("The format of the expire date is not correct. ticket=").append(ticketNo)
					.append(", expire date=").append(ticketHis.getString("EXP_DT")).toString());
			throw new ComBizException("G204");
		}

		Calendar currentTimeCalendar = Calendar.getInstance();
		currentTimeCalendar.setTimeInMillis(System.currentTimeMillis());

		Calendar expireCalendar = Calendar.getInstance();
		expireCalendar.setTime(expireDateTime);

		// Expired only when the expiry is before now and on a different calendar day; parsing
		// yields midnight, so a ticket expiring today stays usable all day. "NONE" never counts as
		// expired.
		if (!StringUtils.equals(ticketHis.getString("EXP_DT").trim(), "NONE")
				&& expireCalendar.before(currentTimeCalendar) && !StringUtils.equals(
						DateUtil.getDateString(expireCalendar.getTime(), "yyyyMMdd"),
						DateUtil.getDateString(currentTimeCalendar.getTime(), "yyyyMMdd"))) {
			
			if (logger.isInfoEnabled())
				logger.info(
						new StringBuilder("Coupon expire date is issued when no processing has elapsed. ticket=")
								.append(ticketNo).append(", expire date=").append(ticketHis.getString("EXP_DT"))
								.toString());
			throw new ComBizException("G205");
		}

		TAData bookIssueInfo	= dao.select("books.selectTrxHisForBookIssueNo", ticketHis);
		boolean issueCntUpdYn = false;

		// Totals of the book issue this ticket belongs to, read before the use count changes.
		int totTicketCnt		= bookIssueInfo.getInt("TICKET_CNT");
		int curtUseCnt			= bookIssueInfo.getInt("USE_CNT");

		// True when this is the last unused ticket. Example: TICKET_CNT 4 and USE_CNT 3 give 1, so
		// after this use the issue is marked "3".
		if (totTicketCnt-curtUseCnt == 1)		issueCntUpdYn = true;

		TAData results = null;
		// Stamp use ("1") copies the ticket's brand into params for stampAuth. resultCd must be
		// "1" or "G218" is thrown; the stamp's brand must match the ticket's brand unless it is
		// the fixed brand code the check accepts, or "G219" is thrown.
		if (StringUtils.equals("1", useType)) {
			params.set("BRND_ID", ticketHis.getString("BRND_ID"));
			results = commonService.stampAuth(params);
			if (!StringUtils.equals(results.getString("resultCd"), "1")) {
				logger.error("스탬프 인증을 다시 시도하시기 바랍니다.");
				throw new ComBizException("G218");
			}

			 if (!StringUtils.equals(results.getString("brand"), "SVC005")
			 		 && !StringUtils.equals(results.getString("brand"),
					 ticketHis.getString("BRND_ID"))) { // 스탬프에 등록 된 브랜드로 체크
			 	logger.error("해당 쿠폰의 브랜드와 스탬프에 등록 된 브랜드가 일치하지 않습니다.");
			 	throw new ComBizException("G219");
			 }
		}

		// 사용 처리
		ticketHis.set("STAT_CD", "3");
		// Stamp use takes merchant and stamp number from the stamp result; other types use the
		// ticket's brand as merchant and the request useInfo as stamp number.
		if (StringUtils.equals("1", useType)) {
			ticketHis.set("MCNT_ID", results.getString("merchant"));
			ticketHis.set("STAMP_NO", results.getString("stamp"));
		} else {
			ticketHis.set("MCNT_ID", ticketHis.getString("BRND_ID"));
			ticketHis.set("STAMP_NO", params.getString("useInfo"));
		}

		// 티켓 이력 정보 업데이트
		try {
			dao.update("books.updateTicketHisForUse", ticketHis);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		// 발행 이력 사용 카운트 업데이트
		try {
			TAData bookIssueHis = new TAData(false);
			bookIssueHis.set("BOOK_ISSUE_NO", ticketHis.getString("BOOK_ISSUE_NO"));
			// USE_CNT is passed as a delta of 1; the cancel paths pass -1 to the same statement.
			bookIssueHis.set("USE_CNT", 1);
			dao.update("books.updateBookIssueHisUseCount", bookIssueHis);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		// 발급 이력 정보 업데이트
		if (issueCntUpdYn) {
			// Runs only for the last ticket, marking the whole issue "3".
			try {
				TAData bookIssueParma = new TAData(false);
				bookIssueParma.set("BOOK_ISSUE_NO", ticketHis.getString("BOOK_ISSUE_NO"));
				bookIssueParma.set("STAT_CD", "3");
				dao.update("books.updateBookIssueStatUse", bookIssueParma);
			} catch(Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		}

		// 사용이력 상세 업데이트
		try {
			String useDivInfo = "";
			// Type "5" is recorded as "1" in the history when the request carries a stamp value,
			// though the merchant fields above were set by the non-stamp branch.
			if (StringUtils.equals("1", useType)) {
				useDivInfo = results.getString("stamp");
			} else if (StringUtils.equals("5", useType)) {
				if(StringUtils.isNotEmpty(params.getString("stamp")))
					useType = "1";
				useDivInfo = params.getString("useInfo");
			} else {
				useDivInfo = params.getString("useInfo");
			}

			ticketHis.set("TRX_DIV_CD", "3");
			ticketHis.set("USE_DIV_CD", useType);
			ticketHis.set("USE_DIV_INFO", useDivInfo);
			dao.update("goods.insertUseHis", ticketHis);
			// results is null unless useType is "1".
			return results;
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}

	@Transactional(rollbackFor=Exception.class)
	public void orderCancel(TAData params, TAData trxHis) {

		String trxNo = trxHis.getString("TRX_NO");

		// 티켓 사용 여부 체크
		params.set("CH_CD", params.getString("channel"));
		params.set("TRX_NO", trxNo);
		// Any used ticket in the transaction stops the cancel with "G206"; the count runs before
		// anything is changed.
		int ticketUseCnt = dao.selectInt("books.selectTicketUseCount", params);
		logger.debug(new StringBuilder("티켓 사용 건수 : [").append(ticketUseCnt).append("]").toString());
		if (ticketUseCnt>0) {
			logger.error("이미 사용된 티켓이 존재 하여 취소가 불가능 합니다.");
			throw new ComBizException("G206");
		}
				
		// 상태 변경
		trxHis.set("STAT_CD", "3");
		// The transaction moves to state "3" on the caller's map and in the database.
		try {
			dao.update("goods.updateTrxHisCncl", trxHis);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// 발행 이력 조회
		List<TAData> bookIssueList = null;
		try {
			bookIssueList = dao.selectList("books.selectBookIssueListByTrxNo", trxNo);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		// Each book issue becomes "2", each of its tickets "2", and one cancel is added to the
		// sale history per issue after its tickets are done.
		if (bookIssueList!=null && bookIssueList.size()>0) {
			// 이력 수정
			for (TAData bookIssueHis : bookIssueList) {
				// 발행 이력 수정
				bookIssueHis.set("STAT_CD", "2");
				
				try {
					dao.update("books.updateBookIssueHisForStatus", bookIssueHis);
				} catch(Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
				
				// 티켓 조회
				List<TAData> bookTicketList = null;
				try {
					// Tickets of this issue; each gets a status change, a use-history row, PIN
					// release and stock restoration as needed.
					bookTicketList = dao.selectList("books.selectBookTicketListByBookIssueNo", bookIssueHis.getString("BOOK_ISSUE_NO"));
				} catch(Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}

				TAData goodsInfo = null;
				
				if (bookTicketList != null && bookTicketList.size() > 0) {
					for (TAData bookTicketHis : bookTicketList) {

						// 티켓 정보 업데이트
						bookTicketHis.set("STAT_CD", "2");
						try {
							dao.update("books.updateTicketHisForStatus", bookTicketHis);
						} catch(Exception e) {
							logger.error("An error occurred during DB processing.", e);
							throw new ComBizException("C999");
						}
						
						// 선물 취소
						logger.debug(new StringBuilder("상품 종류 : [").append(bookTicketHis.getString("GOODS_DIV_CD")).append("]").toString());
						// A gift ticket (GOODS_DIV_CD "2") also runs giftCancel with TICKET_NO
						// placed on trxHis; its "G308", "G210" or "G211" aborts the whole order
						// cancel.
						if (StringUtils.equals(bookTicketHis.getString("GOODS_DIV_CD"), "2")) {
							trxHis.set("TICKET_NO", bookTicketHis.getString("TICKET_NO"));
							giftCancel(trxHis);
						}
						
						// 사용 이력 수정
						try {
						// Use history records the cancel as TRX_DIV_CD "2", USE_DIV_CD "3" with
						// zero amounts.
						bookTicketHis.set("TRX_DIV_CD", "2");
						bookTicketHis.set("USE_DIV_CD", "3");
						bookTicketHis.set("USE_DIV_INFO", params.getString("useInfo"));
						bookTicketHis.set("USE_AMT", 0);
						bookTicketHis.set("TRX_AFT_BAMT", 0);
						dao.update("goods.insertUseHis", bookTicketHis);
						} catch(Exception e) {
							logger.error("An error occurred during DB processing.", e);
							throw new ComBizException("C999");
						}
						
						// 제휴처 쿠폰일 경우 상태 변경하고 상품의 총수량을 플러스(+) 한다.
						goodsInfo = dao.select("books.selectBookTicketHis", bookTicketHis.getString("TICKET_NO"));

						// The ticket is read again to get the PIN creation code and goods code of
						// its goods.
						String pinCreteDivCd = goodsInfo.getString("PIN_NO_CRTE_DIV_CD");

						// 제휴 쿠폰의 PIN번호 상태를 변경
						if ((StringUtils.isNotEmpty(pinCreteDivCd) || pinCreteDivCd != null)
								&& (StringUtils.equals(pinCreteDivCd, "2") 
										|| StringUtils.equals(pinCreteDivCd, "5"))) {
							
							// PIN codes "2" and "5" release the partner PIN. The request PIN_NO is
							// used unless it is absent (null), in which case the ticket's
							// EXT_ISSUE_NO is used.
							logger.debug("제휴처에서 발급 받은 PIN번호이기 때문에 발급 취소 처리");

							try {
								String pinNo = params.getString("PIN_NO");

								if (StringUtils.isEmpty(pinNo) && pinNo == null)
									pinNo = bookTicketHis.getString("EXT_ISSUE_NO");

								TAData updParams = new TAData();
								updParams.set("CH_CD",	trxHis.getString("CH_CD"));
								updParams.set("GOODS_CD", goodsInfo.getString("GOODS_CD"));
								updParams.set("PIN_NO", pinNo);

								// PIN정보 업데이트 (발급 취소)
								dao.update("goods.updateOrganPinNoIssueCancel", updParams);
							} catch(Exception e) {
								logger.error("An error occurred during DB processing.", e);
								throw new ComBizException("C999");
							}

						}
						
						// 총 수량이 있는 상품의 경우 재고 플러스
						String goodsTotCnt = goodsInfo.getString("GOODS_TOT_CNT");
						// Any non-null GOODS_TOT_CNT, even an empty string, adds one back to the
						// goods' remaining count per cancelled ticket.
						if (StringUtils.isNotEmpty(goodsTotCnt) || goodsTotCnt != null) {
							logger.debug("상품의 총수량이 존재하기 때문에 잔여 수량을 플러스 시킨다.");
							try {
								dao.update("goods.updateBookGoodsRemainCntPlus", goodsInfo.getString("GOODS_CD"));
							} catch(Exception e) {
								logger.error("An error occurred during DB processing.", e);
								throw new ComBizException("C999");
							}
						}
					} // end for
				}
				// 발급 취소 카운트 합산
				sumIssueCancelCount(bookIssueHis.getString("CH_BOOK_GOODS_CD"), 1);
			} // end for
			
			// 정산 대상 상품일 경우 정산 여부 값을 update
			TAData goodsInfo = dao.select("books.selectBookGoodsInfoByTrxNo", trxHis);
			// Settlement fields change only when the book goods is a settlement target. A
			// transaction already settled ("Y") gets STLT_PROC_CNCL_YN "Y"; a same-day cancel gets
			// STLT_YN "E", otherwise "N".
			if (StringUtils.equals(goodsInfo.getString("STLT_TARGET_YN"), "Y")) {
				// 당일 취소일 경우 정산하면 안되므로 정산 여부를 E(취소)로 넣어준다.

				if(StringUtils.equals(trxHis.getString("STLT_YN"),"Y")){ // 당일취소 전 이미 정산이 된 경우 정산 처리취소 값을 변경한다.
					trxHis.set("STLT_PROC_CNCL_YN", "Y");
				}
				if (StringUtils.equals(trxHis.getString("TRX_DT"), DateUtil.getCurrentDate())) {  // 거래 일자와 현재 일자가 동일 - 당일 취소건
					trxHis.set("STLT_YN", "E");
				} else {
					trxHis.set("STLT_YN", "N");
				}
				dao.update("goods.updateTrxStlt", trxHis);
				// Monthly settlement is reset to "N" for the book issues of this transaction.
				trxHis.set("MONTH_STLT_YN", "N");
				dao.update("books.updateTrxBookIssueStltYn", trxHis);
			}
		}

		// The delivery order moves to ORDER_STAT "4" when one exists, even if no book issue was
		// found above.
		try {
			//============ 배송 상품 주문 상태 변경 ===========//
			TAData orderDlvyInfo = dao.select("goods.selectOrderDvlyInfo", trxNo);
			if (orderDlvyInfo != null) {
				TAData dlvyParams = new TAData();
				dlvyParams.set("ORDER_NO", 	trxNo);
				dlvyParams.set("ORDER_STAT",  "4");
				
				dao.update("goods.updateDlvyOrderStat", dlvyParams);
			}
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
	}

	@Transactional(rollbackFor = Exception.class)
	public void issueCancel(TAData params) {
		
		// 발행 이력 상태 변경
		TAData bookIssueHis = null;
		try {
			// Keyed by the request's book_issue_no; a missing row gives "G201" and an issue
			// already in state "2" gives "G208".
			bookIssueHis  = dao.select("books.selectBookIssueHis", params.getString("book_issue_no"));
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		if (bookIssueHis == null) {
			logger.warn(new StringBuilder("Not found ticket. [").append(params.getString("book_issue_no")).append("]").toString());
			throw new ComBizException("G201");
		}
		
		if(StringUtils.equals(bookIssueHis.getString("STAT_CD"), "2")){
			logger.warn("이미 발급 취소 되었습니다.");
			throw new ComBizException("G208");
		}
		
		// Cancels one book issue and all its tickets; unlike orderCancel it does not check whether
		// tickets were used.
		bookIssueHis.set("STAT_CD", "2");
		try {
			dao.update("books.updateBookIssueHisForStatus", bookIssueHis);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// 티켓 조회
		List<TAData> bookTicketList = null;
		try {
			bookTicketList = dao.selectList("books.selectBookTicketListByBookIssueNo", bookIssueHis.getString("BOOK_ISSUE_NO"));
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		TAData goodsInfo = null;
		// Starts at 1. A ticket with code "5" and registration "2" (a shared book PIN) lowers it,
		// any other fallback raises it, and the release runs only while it is at least 0. Example:
		// two tickets sharing a book PIN give 1→0 (released) then 0→-1 (skipped), so the shared
		// PIN is released once.
		int checkCnt = 1; // PIN 취소 처리 여부 판단용 카운트
		
		if (bookTicketList != null && bookTicketList.size() > 0) {
			for (TAData bookTicketHis : bookTicketList) {

				// 티켓 정보 업데이트
				bookTicketHis.set("STAT_CD", "2");
				try {
					dao.update("books.updateTicketHisForStatus", bookTicketHis);
				} catch(Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
								
				// 사용 이력 수정
				try {
				bookTicketHis.set("TRX_DIV_CD", "2");
				// The use division comes from the request's useDivCd, unlike orderCancel, which
				// fixes it to "3".
				bookTicketHis.set("USE_DIV_CD", params.getString("useDivCd"));
				bookTicketHis.set("USE_DIV_INFO", params.getString("useInfo"));
				dao.update("goods.insertUseHis", bookTicketHis);
				} catch(Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
				
				// 제휴처 쿠폰일 경우 PIN번호 상태를 변경한다.
				goodsInfo = dao.select("books.selectBookTicketHis", bookTicketHis.getString("TICKET_NO"));

				String pinCreteDivCd = goodsInfo.getString("PIN_NO_CRTE_DIV_CD");

				// 제휴 쿠폰의 PIN번호 상태를 변경
				if ((StringUtils.isNotEmpty(pinCreteDivCd) || pinCreteDivCd != null)
						&& (StringUtils.equals(pinCreteDivCd, "2") 
								|| StringUtils.equals(pinCreteDivCd, "5"))) {
					
					logger.debug("제휴처 또는 자사 업로드 해서 발급 받은 PIN번호이기 때문에 발급 취소 처리");

					String pinNo = params.getString("PIN_NO");
					String goodsCd = "";

					// Fallback applies only when the request has no PIN_NO (null); with a request
					// PIN, goodsCd stays "" and checkCnt is unchanged.
					if (StringUtils.isEmpty(pinNo) && pinNo == null) {
						
						if (StringUtils.equals(pinCreteDivCd, "5")
								&& StringUtils.equals(goodsInfo.getString("PIN_NO_REG_DIV_CD"), "2")) {
							pinNo = goodsInfo.getString("BOOK_PIN_NO");
							goodsCd = goodsInfo.getString("CH_BOOK_GOODS_CD");
							checkCnt--;
						} else {
							pinNo = bookTicketHis.getString("EXT_ISSUE_NO");
							goodsCd = goodsInfo.getString("GOODS_CD");
							checkCnt++;
						}
					}

					try {
						logger.debug("checkCnt ["+checkCnt+"]");
						logger.debug("PINNO ["+pinNo+"]");
						if (checkCnt >= 0) {
							TAData updParams = new TAData();
							updParams.set("CH_CD", params.getString("channel"));
							updParams.set("GOODS_CD", goodsCd);
							updParams.set("BOOK_GOODS_CD", goodsCd);
							updParams.set("PIN_NO", pinNo);

							// PIN정보 업데이트 (발급 취소)
							dao.update("goods.updateOrganPinNoIssueCancel", updParams);
						}

					} catch(Exception e) {
						logger.error("An error occurred during DB processing.", e);
						throw new ComBizException("C999");
					}
				}
			} // end for
			
			// 정산 여부 값을 update
			// 당일 취소일 경우 정산하면 안되므로 정산 여부를 E(취소)로 넣어준다.
			if(StringUtils.equals(bookIssueHis.getString("STLT_YN"),"Y")){ // 당일취소 전 이미 정산이 된 경우 정산 처리취소 값을 변경한다.
				// Settlement flags are updated only when the issue had tickets: "Y" becomes
				// STLT_PROC_CNCL_YN "Y", and a same-day cancel gives "E", otherwise "N".
				bookIssueHis.set("STLT_PROC_CNCL_YN", "Y");
			}

			if (StringUtils.equals(bookIssueHis.getString("TRX_DT"), DateUtil.getCurrentDate())) {  // 거래 일자와 현재 일자가 동일 - 당일 취소건
				bookIssueHis.set("STLT_YN", "E");
			} else {
				bookIssueHis.set("STLT_YN", "N");
			}
			
			dao.update("goods.updateTrxStlt", bookIssueHis);
			bookIssueHis.set("MONTH_STLT_YN", "N");
			dao.update("books.updateBookIssueStltYn", bookIssueHis);
		}

		// The delivery order moves to "4" when one exists; afterwards one cancel is added to the
		// sale history for this book goods.
		try {
			//============ 배송 상품 주문 상태 변경 ===========//
			TAData orderDlvyInfo = dao.select("goods.selectOrderDvlyInfo", bookIssueHis.getString("TRX_NO"));
			if (orderDlvyInfo != null) {
				TAData dlvyParams = new TAData();
				
				dlvyParams.set("ORDER_NO", 	bookIssueHis.getString("TRX_NO"));
				dlvyParams.set("ORDER_STAT",  "4");
				
				dao.update("goods.updateDlvyOrderStat", dlvyParams);
			}
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// 발급 취소 카운트 합산
		sumIssueCancelCount(bookIssueHis.getString("CH_BOOK_GOODS_CD"), 1);
	}

	/**
	 * <pre>
	 * 설 명	   : 이용권 발행 이력 상태를 중지(9)로 변경
	 * </pre>
	 *
	 * @param params
	 */
	@Transactional(rollbackFor = Exception.class)
	public void pause(TAData params) {
		// A missing book issue is not checked here; the status update relies on the row being
		// found.
		TAData bookIssueHis = null;
		try {
			bookIssueHis = dao.select("books.selectBookIssueHis", params.getString("book_issue_no"));
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		// State "9"; useTicket and authUse reject tickets whose ISSUE_STAT_CD reads "9".
		bookIssueHis.set("STAT_CD", "9");

		try {
			dao.update("books.updateBookIssueHisForStatus", bookIssueHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}

	/**
	 * <pre>
	 * 설 명	   : 이용권 발행 이력 재발송 상태로 변경
	 * </pre>
	 *
	 * @param params
	 */
	@Transactional(rollbackFor = Exception.class)
	public void resend(TAData params) {
		TAData bookIssueHis = null;
		try {
			bookIssueHis = dao.select("books.selectBookIssueHis", params.getString("book_issue_no"));
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		// SEND_STAT_CD "1" is the same state generateTickets gives an issue that has send info.
		bookIssueHis.set("SEND_STAT_CD", "1");

		try {
			dao.update("books.updateBookIssueHisForResend", bookIssueHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}

	/**
	 * <pre>
	 * address : com.sytadex.biz.books.BooksService.java
	 * 설 명	   : Ticket 사용취소 처리
	 * </pre>
	 *
	 * @param useType
	 *            1: 스탬프 인증, 그 외: useInfo 사용
	 * @param params
	 *            받는 파라메터 정보
	 */
	public void useCancelTicket(String useType, TAData params) {

		// Reverses a used ticket. This method has no @Transactional of its own, so whether earlier
		// updates survive a later stamp failure depends on the caller's transaction.
		String ticketNo = params.getString("ticket_no");

		// 1. 문제가 없으면 티켓 이력 획득
		TAData ticketHis = this.getBookTicketHis(params);

		// 2. 티켓이 없으면
		if (ticketHis == null) {
			logger.warn(new StringBuilder().append("Not found ticket. [").append(ticketNo)
					.append("]").toString());
			throw new ComBizException("G201");
		}

		// 3. 상태가 사용완료가 아닌 경우
		if (!StringUtils.equals(ticketHis.getString("STAT_CD"), "3")) {
			// Only a used ticket ("3") can be cancelled; anything else gives "G203".
			logger.warn(new StringBuilder().append("Invalid ticket status. [").append(ticketNo)
					.append("][").append(ticketHis.getString("STAT_CD")).append("]").toString());
			throw new ComBizException("G203");
		}

		// 4. 만료일자 포맷이 맞지 않으면
		Calendar currentTimeCalendar = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date expireDateTime = null;
		
		try {
			// 무기한인 경우 99991231로 처리
			if(StringUtils.equals(ticketHis.getString("EXP_DT").trim(), "NONE")) {
				expireDateTime = sdf.parse("99991231");
			}else {
				expireDateTime = sdf.parse(ticketHis.getString("EXP_DT"));
			}
			
		} catch (ParseException e) {
			logger.info(new StringBuilder().append(
					"The format of the expire date is not correct. ticket=").append(ticketNo)
					.append(", expire date=").append(ticketHis.getString("EXP_DT")).toString());
			throw new ComBizException("G204");
		}

		currentTimeCalendar = Calendar.getInstance();
		currentTimeCalendar.setTimeInMillis(System.currentTimeMillis());

		// 5. 이용권 사용기한이 지났으면
		Calendar expireCalendar = Calendar.getInstance();
		expireCalendar.setTime(expireDateTime);
		// There is no separate "NONE" test, but "NONE" parses to 99991231, which is never before
		// now, so the outcome matches useTicket.
		if (expireCalendar.before(currentTimeCalendar)
				&& !StringUtils.equals(
						DateUtil.getDateString(expireCalendar.getTime(), "yyyyMMdd"),
						DateUtil.getDateString(currentTimeCalendar.getTime(), "yyyyMMdd"))) {
			if (logger.isInfoEnabled()) {
				logger.info(new StringBuilder()
						.append("Coupon expire date is issued when no processing has elapsed. ticket=")
						.append(ticketNo).append(", expire date=")
						.append(ticketHis.getString("EXP_DT")).toString());
			}
			throw new ComBizException("G205");
		}

		TAData bookIssueInfo = dao.select("books.selectTrxHisForBookIssueNo", ticketHis);
        boolean issueCntUpdYn = false; //이용권 발행 정보 상태코드 업데이트 실행 하는 플래그
        int totTicketCnt = bookIssueInfo.getInt("TICKET_CNT"); //총 결제 받은 매수
        int curtUseCnt = bookIssueInfo.getInt("USE_CNT"); //총 사용 매수
        // True when every ticket was used, meaning the issue was in state "3"; after the decrement
        // it goes back to "1". Example: TICKET_CNT 4 and USE_CNT 4.
        if(totTicketCnt == curtUseCnt){ //총 사용 매수와 결제 받은 매수와 동일 하면
            issueCntUpdYn = true;
        }
		
		// The ticket returns to the usable state "1".
		ticketHis.set("STAT_CD", "1");
		
		// The cancel date and time come from commonService, and the old use date and time are kept
		// as PRE_USE_* before the update overwrites them.
		TAData currentDt = this.commonService.getCerrentDt();
		
		// 사용 취소 일시
		ticketHis.set("USE_CNCL_DT", currentDt.getString("CURRENT_DT"));
		ticketHis.set("USE_CNCL_TM", currentDt.getString("CURRENT_TM"));
		
		//사용취소 처리를 위해서 기사용정보를 백업.
		ticketHis.set("PRE_USE_DT", ticketHis.getString("USE_DT"));
		ticketHis.set("PRE_USE_TM", ticketHis.getString("USE_TM"));
		
		// A cancel on the same day as the use is left out of settlement ("E" for both daily and
		// monthly); a later cancel is marked "N".
		if(StringUtils.equals(currentDt.getString("CURRENT_DT"), ticketHis.getString("USE_DT"))){ // 사용일과 취소일이 동일한 일자 일경우만 정산 제외 처리.
			ticketHis.set("USE_STLT_YN", "E");
			ticketHis.set("MONTH_USE_STLT_YN", "E");
		}else{
			ticketHis.set("USE_STLT_YN", "N"); 
			ticketHis.set("MONTH_USE_STLT_YN", "N"); 
		}
		
		// DB 처리
		try {
			dao.update("books.updateTicketHisForUseCancel", ticketHis);
		} catch (Exception e) {
			logger.error(
					new StringBuilder().append("An error occurred during DB processing.").toString(),
					e);
			throw new ComBizException("C999");
		}

		//이용권 발행 정보 사용 건수 감소
		try {
		    TAData bookIssueHis = new TAData(false);
            bookIssueHis.set("BOOK_ISSUE_NO", ticketHis.getString("BOOK_ISSUE_NO"));
            // Delta -1 undoes the +1 written when the ticket was used.
            bookIssueHis.set("USE_CNT", -1);
		    dao.update("books.updateBookIssueHisUseCount", bookIssueHis);
		} catch (Exception e) {
		    logger.error(
		            new StringBuilder().append("An error occurred during DB processing.").toString(),
		            e);
		    throw new ComBizException("C999");
		}
		
        if(issueCntUpdYn){  //totTicketCnt == curtUseCnt 이면 state 코드 "1" 업데이트
            try {
                TAData bookIssueParma = new TAData(false);
                bookIssueParma.set("BOOK_ISSUE_NO", ticketHis.getString("BOOK_ISSUE_NO"));
                bookIssueParma.set("STAT_CD", "1");
                dao.update("books.updateBookIssueStatUse", bookIssueParma);
            } catch (Exception e) {
                logger.error(
                        new StringBuilder().append("An error occurred during DB processing.").toString(),
                        e);
                throw new ComBizException("C999");
            }
        }
        

		// 스탬프 사용
		TAData results = null;
		// Here the stamp brand must exactly equal the ticket's brand; there is no fixed brand
		// exception as in useTicket. The check runs after the database updates above.
		if (StringUtils.equals("1", useType)) {
			results = commonService.stampAuth(params);

			// 오류 발생하면.
			if (!StringUtils.equals(results.getString("resultCd"), "1")) {
				logger.error("스탬프 인증을 다시 시도하시기 바랍니다.");
				throw new ComBizException("G218");
			}
			// 스탬프 업체와 브랜드가 일치 하는지 확인
			if (!StringUtils.equals(results.getString("brand"), ticketHis.getString("BRND_ID"))) {
				logger.error("해당 쿠폰의 브랜드와 스탬프에 등록 된 브랜드가 일치하지 않습니다.");
				throw new ComBizException("G219");
			}
		}

		// 유즈 히스토리 저장
		try {
			String useDivInfo = "";
			if (StringUtils.equals("1", useType)) {
				useDivInfo = results.getString("stamp");
			} else {
				useDivInfo = params.getString("useInfo");
			}
			// The use history records a use cancel as TRX_DIV_CD "4".
			ticketHis.set("TRX_DIV_CD", "4");
			ticketHis.set("USE_DIV_CD", useType);
			ticketHis.set("USE_DIV_INFO", useDivInfo);
			dao.update("goods.insertUseHis", ticketHis);
		} catch (Exception e) {
			logger.error(
					new StringBuilder().append("An error occurred during DB processing.").toString(),
					e);
			throw new ComBizException("C999");
		}

		// 딜페이팩일때는 금액 처리 해야 함
		if (StringUtils.isNotEmpty(params.getString("deal_yn"))
				&& StringUtils.equals(params.getString("deal_yn"), "Y")) {
			// Deal goods also reverse their amounts through dealService, keyed by ticket number,
			// ticket type and CH_GOODS_CD from the request.
			TAData dealParams = new TAData();
			dealParams.set("TICKET_NO", params.getString("ticket_no")); // 티켓번호
			dealParams.set("TICKET_TYPE", params.getString("ticket_type")); // 티켓유형
			dealParams.set("CH_GOODS_CD", params.getString("CH_GOODS_CD")); // 딜페이팩코드
			// 금액 계산
			dealService.dealGoodsUseCancelProc(dealParams);
		}
	}

	/**
	 * <pre>
	 * address : com.sytadex.biz.books.BooksService.java
	 * 설 명	   : 사용 후 지급 취소 처리시 트랜젝션 히스토리 조회
	 * </pre>
	 *
	 * @param params
	 * @return
	 */
	public List<TAData> getPayBookTrxHis(TAData params) {
		
		List<TAData> payBookTrxHis = null;
		try {
			// Keyed by the request's order_no; an empty result gives "G101".
			payBookTrxHis = dao.selectList("books.selectPayBookTrxHis", params.getString("order_no"));
		} catch (Exception e) {
			logger.error(
					new StringBuilder().append("An error occurred during DB processing.").toString(),
					e);
			throw new ComBizException("C999");
		}

		if (payBookTrxHis.size() == 0) {
			logger.error(new StringBuilder().append("No such order(trx). [")
					.append(params.getString("order_no")).append("]").toString());
			throw new ComBizException("G101");
		}

		return payBookTrxHis;
	}
	/**
	 * <pre>
	 * address : com.sytadex.biz.books.BooksService.java
	 * 설 명	   : 거래번호로 발행 정보 조회
	 * </pre>
	 *
	 * @param params
	 * @return
	 */
    public List<TAData> getPayAftBookIuusetHis(TAData params) {
        
        List<TAData> payBookIssueHis = null;
        try {
            // Issues of a transaction keyed by TRX_NO; an empty result gives "G101".
            payBookIssueHis = dao.selectList("books.selectBookIssueListByTrxNo", params.getString("TRX_NO"));
        } catch (Exception e) {
            logger.error(
                    new StringBuilder().append("An error occurred during DB processing.").toString(),
                    e);
            throw new ComBizException("C999");
        }

        if (payBookIssueHis.size() == 0) {
            logger.error(new StringBuilder().append("No such order(trx). [")
                    .append(params.getString("order_no")).append("]").toString());
            throw new ComBizException("G101");
        }

        return payBookIssueHis;
    }

	/**
	 * <pre>
	 * address : com.sytadex.biz.books.BooksService.java
	 * 설 명	   : Ticket 유효기간 변경
	 * </pre>
	 *
	 * @param useType
	 *            사용구분코드
	 * @param params
	 *            받는 파라메터 정보
	 */
	public void extension(String useType, TAData params) {
		// Moves a usable ticket's expiry to the request's exp_dt and records it in the use
		// history.
		String ticketNo = params.getString("ticket_no");

		// 1. 문제가 없으면 티켓 이력 획득
		TAData ticketHis = this.getBookTicketHis(params);

		// 2. 티켓이 없으면
		if (ticketHis == null) {
			logger.warn(new StringBuilder().append("Not found ticket. [").append(ticketNo)
					.append("]").toString());
			throw new ComBizException("G201");
		}

		// 3. 상태가 사용가능이 아닌 경우
		if (!StringUtils.equals(ticketHis.getString("STAT_CD"), "1")) {
			// Only state "1" can be extended; otherwise "G214".
			logger.warn(new StringBuilder().append("Invalid ticket status. [").append(ticketNo)
					.append("][").append(ticketHis.getString("STAT_CD")).append("]").toString());
			throw new ComBizException("G214");
		}

		// 4. 만료일자 포맷이 맞지 않으면
		Calendar currentTimeCalendar = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date expireDateTime = null;
		try {
			// Parses the new date from the request, not the stored one; a bad format gives "G204".
			expireDateTime = sdf.parse(params.getString("exp_dt"));

		} catch (ParseException e) {

			logger.info(new StringBuilder().append(
					"The format of the expire date is not correct. ticket=").append(ticketNo)
					.append(", expire date=").append(ticketHis.getString("EXP_DT")).toString());
			throw new ComBizException("G204");
		}

		currentTimeCalendar = Calendar.getInstance();
		currentTimeCalendar.setTimeInMillis(System.currentTimeMillis());

		// 5. 변경할 유효기간이 이미 지났으면
		Calendar expireCalendar = Calendar.getInstance();
		expireCalendar.setTime(expireDateTime);
		// A new date already past by at least a day gives "G215"; today is accepted.
		if (expireCalendar.before(currentTimeCalendar)
				&& !StringUtils.equals(
						DateUtil.getDateString(expireCalendar.getTime(), "yyyyMMdd"),
						DateUtil.getDateString(currentTimeCalendar.getTime(), "yyyyMMdd"))) {
			if (logger.isInfoEnabled()) {
				logger.info(new StringBuilder()
						.append("Coupon expire date is issued when no processing has elapsed. ticket=")
						.append(ticketNo).append(", expire date=")
						.append(ticketHis.getString("EXP_DT")).toString());
			}
			throw new ComBizException("G215");
		}

		// DB 처리
		ticketHis.set("EXP_DT", params.getString("exp_dt"));

		try {
			dao.update("books.updateTicketHisForExpDtExtension", ticketHis);
		} catch (Exception e) {
			logger.error(
					new StringBuilder().append("An error occurred during DB processing.").toString(),
					e);
			throw new ComBizException("C999");
		}

		// 유즈 히스토리 저장
		try {
			String useDivInfo = params.getString("useInfo");
			ticketHis.set("USE_DIV_CD", useType);
			// Written with the use type from the caller and the request's useInfo.
			ticketHis.set("TRX_DIV_CD", "5"); // 거래구분코드(5:유효기간연장)
			ticketHis.set("USE_DIV_INFO", useDivInfo);
			dao.update("goods.insertUseHis", ticketHis);
		} catch (Exception e) {
			logger.error(
					new StringBuilder().append("An error occurred during DB processing.").toString(),
					e);
			throw new ComBizException("C999");
		}
	}

	/**
	 * <pre>
	 * 설 명	: ext 이용권 등록 트랜젝션 정보 입력.
	 * param params 요청 파라미터
	 * param booksInfo 이용권 정보(상품명, 매수 등)
	 * </pre>
	 *
	 */
	@Transactional(rollbackFor = Exception.class)
	public List<TAData> extRegistTrxHis(TAData params, TAData booksInfo) {
		
		
		/** 매수.**/
		int count = 1;
		// Kept for logging only; the header's TICKET_CNT below comes from booksInfo.
		int ticketCount = 0;
        
		// One transaction for a single external order of one unit.
		String trxNo = StringUtils.replace(UUIDUtils.generateUUID(), "-", "");

		if (logger.isInfoEnabled()) {
			logger.info(new StringBuilder().append("새로운 거래번호가 생성되었습니다. [")
					.append(trxNo).append("]").toString());
		}
		
		String sendType = params.getString("send_type");

		/** 이용권 처리. */
		String bookGoodsCode = params.getString("GOODS_CD");
		// The book code arrives as GOODS_CD and is copied into goods_code so getBookGoodsList can
		// read it; params is changed by this.
		float salePrice = params.getFloat("sale_price");

		
		params.set("goods_code", bookGoodsCode);
		List<TAData> bookGoodsList = this.getBookGoodsList(params);

		// 받은 주문개수와 Book_GOODS 카운트를 곱해서 구함.
		ticketCount = count * bookGoodsList.size();

		// 4. Books 거래 상품 저장
		TAData trxBookGoodsHis = new TAData(false);
		// One goods row with GOODS_CNT 1, so issueTickets issues exactly one book unit.
		trxBookGoodsHis.set("TRX_NO", trxNo); // 거래번호
		trxBookGoodsHis.set("CH_BOOK_GOODS_CD", bookGoodsCode); // ch의 이용권 상품코드
		trxBookGoodsHis.set("GOODS_CNT", count); // 매수
		trxBookGoodsHis.set("BOOK_GOODS_NM", booksInfo.getString("BOOK_GOODS_NM")); // 이용권 상품명
		trxBookGoodsHis.set("SALE_PRICE", salePrice); // 판매가

		try {
			dao.insert("books.insertTrxBookGoodsHis", trxBookGoodsHis);
		} catch (Exception e) {
			logger.error(
					new StringBuilder().append("An error occurred during DB processing.").toString(),
					e);
			throw new ComBizException("C999");
		}

		// 5. 발송 정보 저장
		if (!StringUtils.equals(sendType, "0") && StringUtils.isNotEmpty(params.getString("recv_info"))
				&& params.getString("recv_info") != null) {
			// A single send row with SEQ_NO 1, written only when sendType is not "0" and recv_info
			// is present; the buyer name fills ETC_INFO.
			TAData trxSendHis = new TAData(false);
			trxSendHis.set("TRX_NO", trxNo); // 거래번호
			trxSendHis.set("CH_BOOK_GOODS_CD", bookGoodsCode); // ch의 이용권 상품코드
			trxSendHis.set("SEQ_NO", 1);
			trxSendHis.set("SEND_INFO", params.getString("recv_info"));
			trxSendHis.set("ETC_INFO", params.getString("buyer_name"));

			try {
				dao.insert("books.insertTrxBookSendHis", trxSendHis);
			} catch (Exception e) {
				logger.error(new StringBuilder().append("An error occurred during DB processing.")
						.toString(), e);
				throw new ComBizException("C999");
			}
		}

		// 수신 정보가 있을 경우 저장
		if (StringUtils.isNotEmpty(params.getString("recv_info"))
				&& params.getString("recv_info") != null) {
			// The receiver row does not depend on sendType, only on recv_info being present.
			TAData trxRecvHis = new TAData(false);
			trxRecvHis.set("TRX_NO", trxNo); // 거래번호
			trxRecvHis.set("CH_BOOK_GOODS_CD", bookGoodsCode); // ch의 이용권 상품코드
			trxRecvHis.set("SEQ_NO", 1); // 1개
			trxRecvHis.set("RECV_INFO", params.getString("recv_info"));
			trxRecvHis.set("ETC_INFO", params.getString("buyer_name"));

			try {
				dao.insert("books.insertTrxBookRecvHis", trxRecvHis);
			} catch (Exception e) {
				logger.error(new StringBuilder().append("An error occurred during DB processing.")
						.toString(), e);
				throw new ComBizException("C999");
			}
		}

		// 6. Trx 거래 요청내용 저장
		logger.debug(new StringBuilder().append("티켓 카운트 : [").append(ticketCount).append("]").toString());
		
		// Fixed purchase and payment codes and PAY_METHOD_CNT 0; TICKET_CNT comes from the book's
		// GOODS_CNT as text.
		TAData trxHis = new TAData(false);
		trxHis.set("TRX_NO", trxNo); // 거래번호
		trxHis.set("CH_CD", params.getString("channel")); // 채널코드
		trxHis.set("TRX_DIV_CD", "2"); // 거래구분코드
		trxHis.set("BUY_DIV_CD", 1); // 구매구분코드
		trxHis.set("CUST_ID", params.getString("cid")); // 고객ID
		trxHis.set("EXT_ORDER_NO", params.getString("trx_no")); // 외부 거래번호
		trxHis.set("PAY_DIV_CD", 0); // 결제구분코드
		trxHis.set("SEND_DIV_CD", sendType); // 발송구분코드
		trxHis.set("PAY_AMT", salePrice); // 총결제금액
		trxHis.set("GOODS_CNT", count); // 총상품구매개수
		trxHis.set("PAY_METHOD_CNT", 0); // 결제수단구매개수
		trxHis.set("TICKET_CNT", booksInfo.getString("GOODS_CNT")); // 티켓 발행 수량
		trxHis.set("STAT_CD", "1"); // 상태코드
		trxHis.set("BUYER_NM", params.getString("buyer_name"));

		try {
			dao.insert("goods.insertTrxHis", trxHis);
		} catch (Exception e) {
			logger.error(
					new StringBuilder().append("An error occurred during DB processing.").toString(),
					e);
			throw new ComBizException("C999");
		}

		//티켓발행번호(=거래번호가 필요함.) 
		params.set("order_no", trxNo);
		/** 티켓 발행 */
		List<TAData> tickets = this.issueTickets(params, trxHis);
        // issueTickets ran inside this transaction and read the goods row inserted above; payments
        // are processed only if params carries "payments".
        logger.debug(new StringBuilder().append("티켓 갯수 : [")
                .append(tickets.size()).append("]").toString());

        //호출측에서 사용할 수 있도록 파라미터에 설정
        params.set("TRX_NO", trxNo);
		// TRX_NO and CH_CD are written back so the caller can pass params on, for example to
		// giftIssue.
		params.set("CH_CD", params.getString("channel")); // 채널코드

		return tickets;

	}

    /**
     * <pre>
     * 설 명	: 이용권 티켓별 사은권 사용가능 정보 및 이력 저장
     * </pre>
     *
     */
    @Transactional(rollbackFor = Exception.class)
    public void giftIssue(List<TAData> tickets , TAData params) {

        // 브랜드 ID 조회
        TAData brndInfo = dao.select("goods.selectAmtBrndInfo", params);
        // The brand is looked up once from the request and used for every ticket.
        params.set("BRND_ID", brndInfo.getString("BRND_ID"));

        logger.debug(new StringBuilder().append("티켓 사이즈 만큼 저장한다. : ")
                .append("티켓 갯수 [").append(tickets.size()).append("]").toString());
        // Only gift tickets (GOODS_DIV_CD "2") get usable-amount records; others are skipped.
        for (TAData ticketInfo : tickets) {
            logger.debug(new StringBuilder().append("상품 구분 : [")
                    .append(ticketInfo.getString("GOODS_DIV_CD")).append("]").toString());
            /** 사은권 사용 가능 정보 저장 start */
            if (StringUtils.equals(ticketInfo.getString("GOODS_DIV_CD"), "2")) {
                TAData goodsInfo = dao.select("books.selectTicketGoodsInfo", ticketInfo);
                logger.debug(new StringBuilder().append("티켓별 상품 정보 : [")
                        .append(goodsInfo).append("]").toString());
                long giftUsePsblAmt = goodsInfo.getLong("GIFT_AMT");
                
                // params is reused for every ticket, and each iteration overwrites every key it
                // uses, so values from the previous ticket do not carry over.
                params.set("TOT_GIFT_AMT", giftUsePsblAmt);
                params.set("TOT_USE_PSBL_AMT", giftUsePsblAmt);
                params.set("GIFT_AMT", giftUsePsblAmt);
                params.set("USE_PSBL_AMT", giftUsePsblAmt);
                
                long bamt = 0;
                params.set("TICKET_NO", ticketInfo.getString("TICKET_NO"));
                
                TAData lastBamtInfo = dao.select("goods.selectLastBamt",
                        params); //잔액정보 조회
                
                // Without a previous balance, bamt stays 0.
                if (lastBamtInfo != null) { //기존에 사용정보에 내역이 없으면 잔액은 0임.
                    bamt = lastBamtInfo.getLong("TRX_AFT_BAMT");
                }
                logger.debug(new StringBuilder().append("상품권 금액 : [")
                        .append(giftUsePsblAmt).append("],잔액[").append(bamt).append("]").toString());
                
                params.set("TRX_AMT", giftUsePsblAmt);
                params.set("USE_AMT", giftUsePsblAmt);
                params.set("TRX_DIV_CD", "1"); //거래 구분 코드(1=적립)
                // Example: gift amount 10000 and last balance 3000 give a new balance of 13000.
                params.set("TRX_AFT_BAMT", giftUsePsblAmt+bamt); //신규사용정보 잔액 = 사은권금액 + 사용정보 잔액
                params.set("TRX_CTNT", "신규포인트발생"); 
                params.set("TRX_DT", DateUtil.getCurrentDate());
                params.set("TRX_TM", DateUtil.getCurrentTime());
                params.set("CH_CD", params.getString("channel"));
                params.set("TICKET_NO", ticketInfo.getString("TICKET_NO"));
                params.set("GOODS_CD", ticketInfo.getString("GOODS_CD"));
                
                // 사용정보 유무 판단을 위해 기존 사용정보 조회
                TAData usePsblInfo = null;
                try {
                    usePsblInfo = dao.select(
                            "goods.selectUsePsblInfo", params);
                } catch (Exception e) {
                    logger.error(new StringBuilder()
                            .append("An error occurred during DB processing.").toString(), e);
                    throw new ComBizException("C999");
                }
                
                try {
                    // Inserts the customer's usable record the first time, otherwise adds to the
                    // existing one.
                    if (usePsblInfo == null) {
                        dao.insert("goods.insertUsePsblInfo", params);
                    } else {
                        dao.update("goods.updateUsePsblInfoSum", params);
                    }
                    
                    params.set("CH_CD", params.getString("channel"));
                    logger.debug(new StringBuilder().append("parameter set : [").append(params).append("]").toString());
                    //사용정보 상세 추가 저장
                	dao.insert("goods.insertUsePsblDetail", params);
                    
                    //사용이력 상세 저장
                    params.set("APRV_NO", params.getString("trx_no"));
                	// The approval number is the request's trx_no.
                	dao.insert("goods.insertUseDetail", params);
                	
                	//사용이력 업데이트.
                	params.set("USE_AMT", giftUsePsblAmt);
                	// The ticket's use history is then updated with the gift amount alone, not the
                	// running balance.
                	params.set("TRX_AFT_BAMT", giftUsePsblAmt);
                	dao.update("goods.updateUseHis", params);
            	
                } catch (Exception e) {
                    logger.error("An error occurred during DB processing.",
                            e);
                    throw new ComBizException("C999");
                }
            }
        }
    }	
	
	/*
	 * 가맹점 주문번호로 발권내역 조회
	 */
	public List<TAData> getExtBookTicketInfo(TAData param) {
		
		List<TAData> bookTicketList = null;
		
		try {
			TAData inData = new TAData(false);
			// 가맹점 주문번호
			inData.set("EXT_ORDER_NO", param.getString("trx_no"));
			// Lists issued tickets by the merchant order number sent as trx_no.
			bookTicketList = dao.selectList("books.selectBookTicketHisByExtNo", inData);
		} catch(Exception ex) {
			logger.error("An error occurred during DB processing.", ex);
			throw new ComBizException("C999");
		}
		return bookTicketList;
	}
	
	
	/**
	 * <p>
	 * [main process of cashIssue gift cancel] 금액권 발권 취소 처리
	 * </p>
	 * @param TAData trxHis - 거래내역 정보
	 */
	
	@Transactional(rollbackFor = Exception.class)
	public void giftCancel(TAData trxHis) {
	
		logger.debug("금액권 취소 처리 시작");
		// Finds the usable-amount detail for the transaction and the TICKET_NO that orderCancel
		// placed on trxHis.
		TAData bookTkt = dao.select("books.selectUsePsblDetailForTrxNo", trxHis);
		TAData inTAData = new TAData(false);
		logger.debug(new StringBuilder().append("티켓의 상태 : [").append(bookTkt.getString("USE_STAT_CD")).append("]").toString());
		String brndId = bookTkt.getString("BRND_ID");
		// State "4" (already cancelled) gives "G308", "2" (partly exchanged) "G210" and "3"
		// (exchanged) "G211"; any other state proceeds.
		if (StringUtils.equals(bookTkt.getString("USE_STAT_CD"), "4")) {
			logger.error("이미 취소 되었습니다.");
			throw new ComBizException("G308");
		}
		
		if (StringUtils.equals(bookTkt.getString("USE_STAT_CD"), "2")) {
			logger.error("일부 금액이 교환된 상품으로 취소가 불가합니다.");
			throw new ComBizException("G210");
		}
		
		if (StringUtils.equals(bookTkt.getString("USE_STAT_CD"), "3")) {
			logger.error("교환된 상품으로 취소가 불가합니다.");
			throw new ComBizException("G211");
		}
		
		long bamt = 0;
		TAData params = new TAData();
		params.set("CUST_ID", trxHis.getString("CUST_ID"));
		params.set("BRND_ID", bookTkt.getString("BRND_ID"));
		params.set("TICKET_NO", bookTkt.getString("TICKET_NO"));
		// Last balance of this customer, brand and ticket; none means 0.
		TAData lastBamtDtl = dao.select("goods.selectLastBamt", params);
		if(lastBamtDtl != null){
			bamt = lastBamtDtl.getLong("TRX_AFT_BAMT");
		}
		// Kept on trxHis as BAMT, which is read back below.
		trxHis.set("BAMT", Long.valueOf(bamt));
		
		try {
			inTAData.set("CUST_ID", trxHis.getString("CUST_ID"));
			inTAData.set("BRND_ID", bookTkt.getString("BRND_ID"));
			inTAData.set("TRX_NO", trxHis.getString("TRX_NO"));
			inTAData.set("TICKET_NO", bookTkt.getString("TICKET_NO"));
			// The detail moves to "4" so a second cancel stops with "G308".
			inTAData.set("USE_STAT_CD", "4");
			dao.update("goods.updateUseAmtDtlCnclInfo", inTAData);
		}catch(Exception ex){
			logger.error("An error occurred during DB processing.", ex);
			throw new ComBizException("C999");
		}
		
		try{
			inTAData.set("TRX_AMT", Long.valueOf(bookTkt.getLong("GIFT_AMT")));
			inTAData.set("USE_AMT", Long.valueOf(bookTkt.getLong("GIFT_AMT")));
			inTAData.set("APRV_NO", this.commonService.getAprvNo());
			inTAData.set("TRX_DIV_CD", "3");
			// New balance = last balance − gift amount. Example: 13000 − 10000 = 3000. inTAData
			// still holds the keys set above, so the same customer, brand, transaction, ticket and
			// status go with these statements too.
			inTAData.set("TRX_AFT_BAMT", Long.valueOf(trxHis.getLong("BAMT") -  bookTkt.getLong("GIFT_AMT")));
			inTAData.set("TRX_CTNT", "발급취소");
			inTAData.set("TRX_DT", DateUtil.getCurrentDate());
			inTAData.set("TRX_TM", DateUtil.getCurrentTime());
			// Taken from trxHis; null when the caller did not set it.
			inTAData.set("ISSUE_CNCL_APRV_NO", trxHis.getString("ISSUE_CNCL_APRV_NO"));
			dao.update("goods.insertUseDetail", inTAData);
			dao.update("goods.updateUseHis", inTAData);
		}catch(Exception ex){
			logger.error("An error occurred during DB processing.", ex);
			throw new ComBizException("C999");
		}
		
		try{
			inTAData.set("CUST_ID", trxHis.getString("CUST_ID"));
			// The gift amount is passed as the value for each total this statement adjusts.
			inTAData.set("TOT_GIFT_AMT", Long.valueOf(bookTkt.getLong("GIFT_AMT")));
			inTAData.set("TOT_USE_PSBL_AMT", Long.valueOf(bookTkt.getLong("GIFT_AMT")));
			inTAData.set("TOT_ISSUE_CNCL_AMT", Long.valueOf(bookTkt.getLong("GIFT_AMT")));
			inTAData.set("BRND_ID", brndId);
			dao.update("goods.updateUsePsblCnclInfo", inTAData);
		}catch(Exception ex){
			logger.error("An error occurred during DB processing.", ex);
			throw new ComBizException("C999");
		}
	}
	
	@Transactional(rollbackFor = Exception.class)
	public TAData giftUseCancelTicket(String useType, TAData params) {
		// Reverses one approved gift use: checks the ticket, approval, earlier cancels and amount,
		// then restores each ticket's balance and records the cancel.
		TAData result = new TAData();
		String ticketNo = params.getString("ticket_no");
		

		TAData ticket = getBookTicketHis(params);
		if (ticket == null) {
			logger.warn((new StringBuilder()).append("Not found ticket. [").append(ticketNo).append("]").toString());
			throw new ComBizException("G201"); 
		}
		
		// Only a used ticket ("3") qualifies; here the code is "G202", not "G203" as in
		// useCancelTicket.
		if (!StringUtils.equals(ticket.getString("STAT_CD"), "3")) {
			logger.warn((new StringBuilder()).append("Invalid ticket status. [")
					.append(ticketNo).append("][").append(ticket.getString("STAT_CD")).append("]").toString());
			throw new ComBizException("G202");
		}
		

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date expireDateTime = null;
		try {
			if(StringUtils.equals(ticket.getString("EXP_DT").trim(), "NONE")){
				expireDateTime = sdf.parse("99991231");
			}else{
				expireDateTime = sdf.parse(ticket.getString("EXP_DT"));
			}
		} catch (ParseException e) {
			logger.info((new StringBuilder()).append("The format of the expire date is not correct. ticket=").append(ticketNo)
					.append(", expire date=").append(ticket.getString("EXP_DT")).toString());
			throw new ComBizException("G204");
		}

		Calendar currentTimeCalendar = Calendar.getInstance();
		currentTimeCalendar.setTimeInMillis(System.currentTimeMillis());

		Calendar expireCalendar = Calendar.getInstance();
		expireCalendar.setTime(expireDateTime);

		// Same expiry rule as the other paths: expired only if before now and not on today's date.
		if (expireCalendar.before(currentTimeCalendar)) {
			if (!StringUtils.equals(DateUtil.getDateString(expireCalendar.getTime(), "yyyyMMdd"),
									DateUtil.getDateString(currentTimeCalendar.getTime(), "yyyyMMdd"))) {
				if (logger.isInfoEnabled())
					logger.info((new StringBuilder()).append("Coupon expire date is issued when no processing has elapsed. ticket=")
							.append(ticketNo).append(", expire date=").append(ticket.getString("EXP_DT")).toString());
				throw new ComBizException("G205");
			}
		}
		
		List<TAData> useAmtList = null; 
		long trxAftBamt = 0;
		TAData  params1 = new TAData(false);
		TAData aprvData = null;
		
		try{
			params1.set("APRV_NO", params.getString("aprv_no"));
			// Detail of the approval number; missing gives "G307".
			aprvData = dao.select("goods.selectUseDetailForAprvNoInfo", params1);
		}catch(Exception ex){
			logger.error("An error occurred during DB processing.", ex);
			throw new ComBizException("C999");
		}
		
		if(aprvData == null){
			logger.error("거래내역이 존재하지 않습니다.");
			throw new ComBizException("G307");
		}
		
		List<TAData> useList = null;
		try {
			TAData useHisParams = new TAData();
			useHisParams.set("APRV_NO", params.getString("aprv_no"));
			// Any use row of this approval with TRX_DIV_CD "4" means it was already cancelled,
			// giving "G308".
			useList = dao.selectList("goods.selectUseForAprvNoList", useHisParams);
		}catch(Exception ex){
			logger.error("An error occurred during DB processing.", ex);
			throw new ComBizException("C999");
		}
		
		boolean cnclYn = false;
		for(TAData useHis : useList){
			if(StringUtils.equals(useHis.getString("TRX_DIV_CD"), "4")){
				cnclYn = true;
				break;
			}
		}
		
		if(cnclYn){
			logger.error("이미 취소 되었습니다.");
			throw new ComBizException("G308");
		}
		
		// The request amount must equal the approved TRX_AMT exactly, or "G309" is thrown.
		if(aprvData.getLong("TRX_AMT") != params.getLong("amount")){
			logger.error("취소 금액이 일치하지 않습니다.");
			throw new ComBizException("G309");
		}
		
		/*
		 * 발권 사용 건수 차감
		*/
		try{
			TAData inData = new TAData(false);
			inData.set("BOOK_ISSUE_NO", ticket.getString("BOOK_ISSUE_NO"));
			inData.set("USE_CNT", -1);
			// The issue's use count drops by one once per call, however many detail rows follow.
			dao.update("books.updateBookIssueHisUseCount", inData);
		}catch(Exception ex){
			logger.error("An error occurred during DB processing.", ex);
			throw new ComBizException("C999");
		}
		
		/*
		 * 승인번호의 사용 상세 내역 조회
		*/
		try{
			// Every detail row of this approval; one approval can span several tickets.
			useAmtList = dao.selectList("goods.selectUseDetailForAprvNoList", params1);
		}catch(Exception ex){
			logger.error("An error occurred during DB processing.", ex);
			throw new ComBizException("C999");
		}
		
		long usePsblAmt = 0;
		// cnclAmt starts as the whole approved amount and, when several detail rows exist, is
		// replaced by each row's own USE_AMT.
		long cnclAmt = aprvData.getLong("TRX_AMT");
		long trxAmt = aprvData.getLong("TRX_AMT");
		for(TAData data : useAmtList){	
			
			TAData useAmtDetail = null;
			TAData usePsblParams = new TAData(false);
			usePsblParams.set("CUST_ID", aprvData.getString("CUST_ID"));
			usePsblParams.set("BRND_ID", params.getString("brndId"));
			usePsblParams.set("TICKET_NO", data.getString("TICKET_NO"));
			TAData inData = new TAData(false);
			
			long giftAmt = data.getLong("GIFT_AMT");
			long trxAftAmt = data.getLong("TRX_AFT_BAMT");
			long useAmt = data.getLong("USE_AMT");
			int useCnt = data.getInt("USE_CNT");
			String useStatCd = "";
			
			try{
					logger.debug(new StringBuilder().append("상품권 금액  : [").append(giftAmt).append("]").toString());
					logger.debug(new StringBuilder().append("거래 후 금액  : [").append(trxAftAmt).append("]").toString());
					logger.debug(new StringBuilder().append("사용 금액  : [").append(useAmt).append("]").toString());
				
				// Example: gift 10000 and balance after 4000 give 6000; a balance equal to or
				// above the gift gives the gift amount itself.
				if((giftAmt - trxAftAmt) > 0){
						logger.debug("0보다 큼");
						usePsblAmt = (giftAmt - trxAftAmt);	
						
				}else if((giftAmt - trxAftAmt) == 0){
						logger.debug("0임");
						usePsblAmt = giftAmt;
						
				}else { 
						logger.debug("0보다 작음");
						usePsblAmt = giftAmt;
				}
					logger.debug(new StringBuilder().append("현재 사용 건수 : [").append(useCnt).append("]").toString());
					// A ticket used once returns to "1" (standby); one used more often is marked
					// "2" (partly used).
					if((useCnt - 1) == 0){
						logger.debug("대기 상태로 변경");
						useStatCd = "1";
					}else{
						logger.debug("일부사용 상태로 변경");
						useStatCd = "2";
					}
					
					logger.debug(new StringBuilder().append("사용한 이력 건수 : [").append(useAmtList.size()).append("]").toString());
					// Example: an approval over two tickets with USE_AMT 7000 and 3000 cancels
					// 7000 and 3000 on their rows; a single row cancels the full TRX_AMT.
					if ((useAmtList.size()) > 1) {
						/* 거래취소금액 설정 */
						cnclAmt = useAmt;
					}
					
					logger.debug(new StringBuilder().append("사용가능금액 : [").append(usePsblAmt).append("]").toString());
					
				/*
				 * 상품권 상태 변경
				 */
				TAData updateTicket = new TAData();
				updateTicket.set("TICKET_NO", data.getString("TICKET_NO"));
				// Each ticket of the approval returns to state "1".
				updateTicket.set("STAT_CD", "1");
				dao.update("goods.updateTicketStatStandbyInfo", updateTicket);
				
				/*
				 * 마지막 거래 후 금액 가져오기
				 */
				params1.set("CUST_ID", data.getString("CUST_ID"));
				// params1 keeps APRV_NO and gains this row's customer and brand for the balance
				// lookup; a missing balance fails inside the try and surfaces as "C999".
				params1.set("BRND_ID", data.getString("BRND_ID"));
				useAmtDetail =  dao.select("goods.selectLastBamt", params1);
				trxAftBamt = useAmtDetail.getLong("TRX_AFT_BAMT");
				logger.debug(new StringBuilder().append("마지막 거래 후 금액 : [").append(trxAftBamt).append("]").toString());

				inData.set("CUST_ID",  aprvData.getString("CUST_ID"));
				inData.set("TRX_AMT", cnclAmt);
				inData.set("USE_AMT", useAmt);
				inData.set("TICKET_NO", data.getString("TICKET_NO"));
				inData.set("TRX_DIV_CD", "4");
				// New balance = last balance + cancelled amount. Example: 2000 + 7000 = 9000.
				inData.set("TRX_AFT_BAMT",  (trxAftBamt + cnclAmt));
				inData.set("TRX_CTNT", "사용 취소");
				inData.set("APRV_NO", params.getString("aprv_no"));
				inData.set("TRX_DT", DateUtil.getCurrentDate());
				inData.set("TRX_TM", DateUtil.getCurrentTime());
				inData.set("BRND_ID", params.getString("brndId"));
				
				dao.insert("goods.insertUseDetail", inData);
				
				TAData inData2 = new TAData();
				inData2.set("CUST_ID", aprvData.getString("CUST_ID"));
				inData2.set("TRX_NO", data.getString("TRX_NO"));
				inData2.set("BRND_ID", params.getString("brndId"));
				inData2.set("TICKET_NO", data.getString("TICKET_NO"));
				inData2.set("USE_STAT_CD", useStatCd);
				// The usable amount restored on the ticket equals the cancelled amount.
				inData2.set("USE_PSBL_AMT", cnclAmt);
				dao.update("goods.updateUseAmtCnclInfo", inData2);
				
				/*
				 * 발권내역 update
				 */
				TAData updateData = new TAData();
				updateData.set("TICKET_NO", data.getString("TICKET_NO"));
				updateData.set("USE_AMT", cnclAmt);
				// The later set wins, so the use history receives the cancelled amount plus the
				// row's USE_PSBL_AMT.
				updateData.set("USE_AMT", cnclAmt + data.getLong("USE_PSBL_AMT"));
				dao.update("goods.updateUseHis", updateData);
				
			}catch(Exception ex){
				logger.error("An error occurred during DB processing.", ex);
				throw new ComBizException("C999");
			}
			
			
			logger.debug(new StringBuilder().append("사용 건수 ").append(data.getInt("USE_CNT")).toString());
			TAData stampCancel = null;
			// The platform stamp is checked only when this was the ticket's only use and useType
			// is "1": a null reply gives "G103", a bad result "G218" and a brand other than params
			// BRND_ID "G219". These run after the updates above, so the transaction rollback
			// undoes them.
			if((data.getInt("USE_CNT") - 1) == 0){
				/*
				 * Platform 연동
				*/
				logger.debug("플랫폼 연동을 한다.");
				if(StringUtils.equals("1", useType)){
					stampCancel = commonService.stampAuth(params);
					if(stampCancel == null){
						logger.error("Platform과 연동 중 에러가 발생하였습니다.");
						throw new ComBizException("G103");
					}
					
					if(!StringUtils.equals(stampCancel.getString("resultCd"), "1")){
						logger.error("스탬프 인증을 다시 시도하시기 바랍니다.");
						throw new ComBizException("G218");
					}
					
					if(!StringUtils.equals(stampCancel.getString("brand"), params.getString("BRND_ID"))){
						logger.error("해당 쿠폰의 브랜드와 스탬프에 등록 된 브랜드가 일치하지 않습니다.");
						throw new ComBizException("G219");
					}
				}
			}
			
			try{
				String useDivInfo = "";
				// Stamp number when a stamp check ran, otherwise the request's useInfo.
				if(StringUtils.equals("1", useType) && stampCancel != null){
					/*
					 * 스탬프 거래 처리
					*/
					useDivInfo = stampCancel.getString("stamp");
				}else{
					/*
					 * 바코드 거래로 처리
					 */
					useDivInfo = params.getString("useInfo");
				}
				
				// One use-cancel history row per detail row, written from the same ticket map each
				// time.
				ticket.set("USE_DIV_CD", useType);
				ticket.set("TRX_DIV_CD", "4" );
				ticket.set("USE_DIV_INFO", useDivInfo);
				dao.update("goods.insertUseHis", ticket);
			}catch(Exception ex){
				logger.error("An error occurred during DB processing.", ex);
				throw new ComBizException("C999");
			}
		}
		
		/*
		 * 사용 가능금액 처리
		 */
		try{
			// The customer's usable amount is adjusted by the full approved amount, not the
			// per-row amounts.
			TAData inData = new TAData();
			inData.set("CUST_ID", aprvData.getString("CUST_ID"));
			inData.set("CNCL_AMT", trxAmt);
			inData.set("BRND_ID", params.getString("brndId"));
			dao.update("goods.updateUsePsblAmtCnclProcInfo", inData);
		}catch(Exception ex){
			logger.error("An error occurred during DB processing.", ex);
			throw new ComBizException("C999");
		}
		
		// Uses the last loop iteration's balance and amount. With no detail rows this is 0 plus
		// the whole approved amount.
		result.set("remain_amount", trxAftBamt  + cnclAmt);
		result.set("aprv_no", params.getString("aprv_no"));
		
		return result;
	}
	
	/*
	 * 원장거래번호로 사용한 핀리스트 조회
	 */
	public List<TAData>  getPinNoForTrxNo(TAData inData){
		List<TAData> pinList = null;
		try{
			// PINs used under an original transaction, with the input passed to the statement as
			// given.
			pinList = dao.selectList("books.selectPinNoForExtNo", inData);
		}catch(Exception ex){
			logger.error("An error occurred during DB processing.", ex);
			throw new ComBizException("C999");
		}
		
		return pinList;
	}
	
	/*
	 * 해당 발행번호 사용건수 조회
	 */
	public int getTicketUseCnt(TAData trxHis){
		int ticketUseCnt = 0;
		try{
			// Same count statement that orderCancel uses to block cancels of used tickets.
			ticketUseCnt = dao.selectInt("books.selectTicketUseCount", trxHis);
		}catch(Exception ex){
			logger.error("An error occurred during DB processing.", ex);
			throw new ComBizException("C999");
		}
		
		return ticketUseCnt;
	}
	
	/*
	 * 상품옵션 리스트
	 */
	public List<TAData> getGoodsOptList(TAData inData){
		List<TAData> optionist = null;
		try{
			// Option list for the goods described by inData.
			optionist = dao.selectList("books.selectGoodsOptInfo", inData);
		}catch(Exception ex){
			logger.error("An error occurred during DB processing.", ex);
			throw new ComBizException("C999");
		}
		
		return optionist;
	}
	
	/*
	 * 상품옵션 상세 리스트
	 */
	public List<TAData> getGoodsOptDtlList(TAData inData){
		List<TAData> optionDtlList = null; 
		try{
			// Option details for the goods described by inData.
			optionDtlList = dao.selectList("books.selectGoodsOptDtlInfo", inData);
		}catch(Exception ex){
			logger.error("An error occurred during DB processing.", ex);
			throw new ComBizException("C999");
		}
		
		return optionDtlList;
	}

	/**
	 * Booklet order cancellation processing
	 * @param params
	 */
	@Transactional(rollbackFor= Exception.class)
	public void orderCancelApplication(TAData params) {

		TAData bookIssueHis = null;

		// get booklet issuance details
		try {
			// The request's ticket_no value is the key into the issue lookup.
			bookIssueHis = dao.select("books.selectBookIssueHis", params.getString("ticket_no"));
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.",e);
			throw new ComBizException("C999");
		}

		// update the booklet issuance details record for order cancellation
		bookIssueHis.set("STAT_CD", "4");
		// Filled below with the tickets of the issue once its status is set.
		List<TAData> bookTicketList;

		try {
			// The issue moves to state "4" before its tickets are touched.
			dao.update("books.updateBookIssueHisForStatus", bookIssueHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		// get booklet ticket list
		try {
			bookTicketList = dao.selectList("books.selectBookTicketListByBookIssueNo", bookIssueHis.getString("BOOK_ISSUE_NO"));
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.",e);
			throw new ComBizException("C999");
		}

		if (bookTicketList != null && bookTicketList.size() > 0) {

			for (TAData bookTicketHis : bookTicketList) {
				//update booklet ticket (issued) table for order cancellation
				bookTicketHis.set("STAT_CD", "4");

				try {
					dao.update("books.updateTicketHisForStatus", bookTicketHis);
				} catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}

				//insert ticket 사용 이력 정보
				try{
					//거래 구분 코드(디폴트:0-구매)
					//1:구매
					//2:구매취소
					//3:사용
					//4:사용취소
					//5:관리자발행
					//6:발주취소
					bookTicketHis.set("TRX_DIV_CD", "6");

					// The use division comes from the upper-case USE_DIV_CD request key.
					bookTicketHis.set("USE_DIV_CD", params.getString("USE_DIV_CD"));
					bookTicketHis.set("USE_DIV_INFO", params.getString("useInfo"));

					//금액 권종 금액 미존재
					bookTicketHis.set("USE_AMT", 0);

					//잔액 잔액 미존재
					bookTicketHis.set("TRX_AFT_BAMT", 0);

					dao.update("goods.insertUseHis", bookTicketHis);
				} catch (Exception e) {
					logger.error("An error occurred during DB processing.",e);
					throw new ComBizException("C999");
				}
			}
		}

		// update order status
		try {
			TAData dlvyParams = new TAData();
			dlvyParams.set("ORDER_NO", bookIssueHis.getString("TRX_NO"));
			// The order moves to ORDER_STAT "3" without first checking that a delivery order
			// exists, unlike orderCancel and issueCancel.
			dlvyParams.set("ORDER_STAT", "3");
			dao.insert("goods.updateDlvyOrderStat",dlvyParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.",e);
			throw new ComBizException("C999");
		}
	}

	/**
	 * Get brand information from ticket number
	 * @param params
	 * @return
	 */
	public TAData getBrndInfoByTicketNo(TAData params) {
		TAData goodsInfo = null;

		try {
			TAData queryParams = new TAData(false);
			// Brand and goods information for one ticket number.
			queryParams.set("TICKET_NO", params.getString("ticket_no"));

			//get ticket brand information
			goodsInfo = dao.select("books.selectBookGoodsInfoByTicketNo", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.",e);
			throw new ComBizException("C999");
		}

		return goodsInfo;
	}
	/**
	 * Get additional description image list from goods code
	 * @param goodsCd
	 * @return
	 */
	public List<TAData> getGoodsAddDescImageList(String goodsCd) {

		List<TAData> descImgList = null;

		try {
			// The goods code is passed to the statement as a plain string.
			descImgList = dao.selectList("books.selectGoodsAddDescImage", goodsCd);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.",e);
			throw new ComBizException("C999");
		}

		return descImgList;
	}

	/**
	 * Get transaction information from external linked transaction number
	 * @param params
	 * @return
	 */
	public TAData getTrxInfoForExtOrderNo(TAData params) {

		TAData ticketInfo = null;

		try {
			TAData queryParams = new TAData(false);
			// The external order number arrives as trx_no.
			queryParams.set("EXT_ORDER_NO", params.getString("trx_no"));

			//get transaction information
			ticketInfo = dao.select("books.selectTrxForExtOrderNo", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.",e);
			throw new ComBizException("C999");
		}

		return ticketInfo;
	}


	/**
	 * Ticket use processing
	 * @param params
	 * @param ticketHis
	 */
	public void authUse(String useType, TAData params, TAData ticketHis) {

		// The ticket is supplied by the caller and is not null-checked here; unlike useTicket
		// there is no stamp call and no @Transactional on this method.
		String ticketNo = params.getString("ticket_no");

		if (StringUtils.equals(ticketHis.getString("ISSUE_STAT_CD"),"9")) {		//order canceled status
			//If the order was canceled, the ticket is also canceled
			logger.warn(new StringBuilder("Invalid ticket status. [").append(ticketNo).append("][")
				.append(ticketHis.getString("BOOK_ISSUE_NO")).append("]")
				.append(ticketHis.getString("ISSUE_STAT_CD")).append("]").toString());
			throw new ComBizException("G202");
		}
		if (StringUtils.equals(ticketHis.getString("STAT_CD"),"2")				//canceled
			|| StringUtils.equals(ticketHis.getString("STAT_CD"),"9")) {		//order canceled

			logger.warn(new StringBuilder("Invalid ticket status. [").append(ticketNo).append("][")
				.append(ticketHis.getString("STAT_CD")).append("]").toString());
			throw new ComBizException("G202");
		} else if (StringUtils.equals(ticketHis.getString("STAT_CD"),"3")) {	//used status
			logger.warn(new StringBuilder("Invalid ticket status. [").append(ticketNo).append("][")
					.append(ticketHis.getString("STAT_CD")).append("]").toString());
			throw new ComBizException("G203");
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date expireDateTime = null;

		try {
			if (StringUtils.equals(ticketHis.getString("EXP_DT").trim(),"NONE")) {  //no expiration date
				expireDateTime = sdf.parse("99991231");
			} else {
				expireDateTime = sdf.parse(ticketHis.getString("EXP_DT"));
			}
		} catch (ParseException e) {
			logger.info(new StringBuilder("The format of the expire date is not correct. ticket=")
					.append(ticketNo).append(", expire date=").append(ticketHis.getString("EXP_DT")).toString());
			throw new ComBizException("G204");
		}

		//current time
		Calendar currentTimeCalendar = Calendar.getInstance();
		currentTimeCalendar.setTimeInMillis(System.currentTimeMillis());

		//expire date
		Calendar expireCalendar = Calendar.getInstance();
		expireCalendar.setTime(expireDateTime);

		if (!StringUtils.equals(ticketHis.getString("EXP_DT").trim(),"NONE")) {
			//expired when the expire date is before now and not on the current day
			if (expireCalendar.before(currentTimeCalendar) && !StringUtils.equals(DateUtil.getDateString(expireCalendar.getTime(), "yyyyMMdd"), DateUtil.getDateString(currentTimeCalendar.getTime(), "yyyyMMdd"))) {
				if (logger.isInfoEnabled()) {
					logger.info(new StringBuilder("Coupon expire date is issued when no processing has elapsed. ticket=")
							.append(ticketNo).append(", expire date=").append(ticketHis.getString("EXP_DT")).toString());
				}

				throw new ComBizException("G205");
			}
		}

		// check booklet issuance number status
		TAData bookIssueInfo = dao.select("books.selectTrxHisForBookIssueNo", ticketHis);

		boolean issueCntUpdYn = false;
		int totTicketCnt = bookIssueInfo.getInt("TICKET_CNT");
		int curtUseCnt = bookIssueInfo.getInt("USE_CNT");

		// Example: TICKET_CNT 2 and USE_CNT 1 give 1, so this use closes the issue.
		if (totTicketCnt - curtUseCnt == 1) {		//last use
			issueCntUpdYn = true;
		}

		//update ticket for use
		ticketHis.set("STAT_CD", "3");

		//Outside Channel
		if (StringUtils.equals("1", useType)) {
			// For use type "1" the merchant and stamp are taken straight from the request.
			ticketHis.set("MCNT_ID", params.getString("merchant"));
			ticketHis.set("STAMP_NO", params.getString("stamp"));
		} else {
			// general mall usage
			if (StringUtils.isNotEmpty(params.getString("merchant")) && params.getString("merchant") != null) {
				ticketHis.set("MCNT_ID", params.getString("merchant"));
			} else {
				ticketHis.set("MCNT_ID", ticketHis.getString("BRND_ID"));
			}
			ticketHis.set("STAMP_NO", params.getString("useInfo"));
		}

		//update ticket use for booklet
		try {
			dao.update("books.updateTicketHisForUse", ticketHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.",e);
			throw new ComBizException("C999");
		}

		// update booklet issuance number
		try {
			TAData bookIssueHis = new TAData(false);
			bookIssueHis.set("BOOK_ISSUE_NO", ticketHis.getString("BOOK_ISSUE_NO"));
			// Delta of 1 on the issue's use count, mirrored by -1 in authUseCancel.
			bookIssueHis.set("USE_CNT", 1);
			dao.update("books.updateBookIssueHisUseCount", bookIssueHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.",e);
			throw new ComBizException("C999");
		}

		// if last booklet update use status
		if (issueCntUpdYn) {
			try {
				TAData bookIssueParma = new TAData(false);
				bookIssueParma.set("BOOK_ISSUE_NO", ticketHis.getString("BOOK_ISSUE_NO"));
				bookIssueParma.set("STAT_CD", "3");
				dao.update("books.updateBookIssueStatUse", bookIssueParma);
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.",e);
				throw new ComBizException("C999");
			}
		}

		// insert new ticket usage history
		try {
			String useDivInfo = "";
			// 외부채널 바코드 사용
			if (StringUtils.equals("1", useType)) {
				// Type "5" with a stamp value is recorded as "1", matching useTicket.
				useDivInfo = params.getString("stamp");
			} else if(StringUtils.equals("5", useType)) {
				if (StringUtils.isNotEmpty(params.getString("stamp"))) {
					useType = "1";
				}
				useDivInfo = params.getString("useInfo");
			} else {
				useDivInfo = params.getString("useInfo");
			}

			// use transaction category code (default: 0-purchase)
			// 1:purchase,2:purchase cancel,3:use,4:use cancel,5:admin administered,6:order cancel

			ticketHis.set("TRX_DIV_CD", "3");
			ticketHis.set("USE_DIV_CD", useType);
			ticketHis.set("USE_DIV_INFO", useDivInfo);
			dao.update("goods.insertUseHis", ticketHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.",e);
			throw new ComBizException("C999");
		}
	}

	/**
	 * Ticket use cancellation processing
	 * @param params
	 * @param ticketHis
	 */
	public void authUseCancel(String useType, TAData params, TAData ticketHis) {

		// Caller-supplied ticket; only state "3" can be cancelled, otherwise "G203".
		String ticketNo = params.getString("ticket_no");

		if (!StringUtils.equals(ticketHis.getString("STAT_CD"),"3")) {	//not in used status

			logger.warn(new StringBuilder("Invalid ticket status. [").append(ticketNo).append("][")
				.append(ticketHis.getString("STAT_CD")).append("]").toString());

			throw new ComBizException("G203");
		}

		//expire date
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date expireDateTime = null;
		try {
			if (StringUtils.equals(ticketHis.getString("EXP_DT").trim(),"NONE")) {		//unlimited use
				expireDateTime = sdf.parse("99991231");
			} else {
				expireDateTime = sdf.parse(ticketHis.getString("EXP_DT"));
			}
		} catch (ParseException e) {
			logger.info(new StringBuilder("The format of the expire date is not correct. ticket=").append(ticketNo)
				.append(", expire date=").append(ticketHis.getString("EXP_DT")).toString());
			throw new ComBizException("G204");
		}

		//current date
		Calendar currentTimeCalendar = Calendar.getInstance();
		currentTimeCalendar.setTimeInMillis(System.currentTimeMillis());

		//expire date
		Calendar expireCalendar = Calendar.getInstance();
		expireCalendar.setTime(expireDateTime);

		// No "NONE" test is needed because "NONE" parses to 99991231, which is never before now.
		if (expireCalendar.before(currentTimeCalendar) && !StringUtils.equals(DateUtil.getDateString(expireCalendar.getTime(), "yyyyMMdd"), DateUtil.getDateString(currentTimeCalendar.getTime(), "yyyyMMdd"))) {

			if (logger.isInfoEnabled()) {
				logger.info(new StringBuilder("Coupon expire date is issued when no processing has elapsed. ticket=").append(ticketNo)
					.append(", expire date=").append(ticketHis.getString("EXP_DT")).toString());
			}

			throw new ComBizException("G205");
		}

		// check booklet issuance number status
		TAData bookIssueInfo = dao.select("books.selectTrxHisForBookIssueNo", ticketHis);

		boolean issueCntUpdYn = false;
		int totTicketCnt = bookIssueInfo.getInt("TICKET_CNT");
		int curtUseCnt = bookIssueInfo.getInt("USE_CNT");
		// All tickets used means the issue was "3"; after the decrement it returns to "1".
		if (totTicketCnt == curtUseCnt) {
			issueCntUpdYn = true;
		}


		// Unlike useCancelTicket, no settlement flags are set and no stamp check runs; the stamp
		// number comes from the request.
		ticketHis.set("STAT_CD", "1");
		TAData currentDt = commonService.getCerrentDt();
		ticketHis.set("USE_CNCL_DT", currentDt.getString("CURRENT_DT"));
		ticketHis.set("USE_CNCL_TM", currentDt.getString("CURRENT_TM"));
		ticketHis.set("PRE_USE_DT", ticketHis.getString("USE_DT"));
		ticketHis.set("PRE_USE_TM", ticketHis.getString("USE_TM"));

		try {
			dao.update("books.updateTicketHisForUseCancel", ticketHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		// update booklet use count
		try {
			TAData bookIssueHis = new TAData(false);
			bookIssueHis.set("BOOK_ISSUE_NO", ticketHis.getString("BOOK_ISSUE_NO"));
			bookIssueHis.set("USE_CNT", -1);
			dao.update("books.updateBookIssueHisUseCount", bookIssueHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		if (issueCntUpdYn) {
			try {
				TAData bookIssueParma = new TAData(false);
				bookIssueParma.set("BOOK_ISSUE_NO", ticketHis.getString("BOOK_ISSUE_NO"));
				bookIssueParma.set("STAT_CD", "1");
				dao.update("books.updateBookIssueStatUse", bookIssueParma);
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		}

		//insert ticket use history
		try {

			String useDivInfo = "";

			// 외부채널 바코드 사용
			if (StringUtils.equals("1", useType)) {
				useDivInfo = params.getString("stamp");
			} else {
				useDivInfo = params.getString("useInfo");
			}

			ticketHis.set("TRX_DIV_CD", "4");
			ticketHis.set("USE_DIV_CD", useType);
			ticketHis.set("USE_DIV_INFO", useDivInfo);

			dao.update("goods.insertUseHis", ticketHis);

		} catch (Exception e) {
			logger.error("An error occurred during DB processing.",e);
			throw new ComBizException("C999");
		}

		// Deal goods also reverse their amounts through dealService when deal_yn is "Y".
		if (StringUtils.isNotEmpty(params.getString("deal_yn"))) {
			if (StringUtils.equals(params.getString("deal_yn"), "Y")) {
				//cancel the linked deal use
				TAData dealParams = new TAData();
				dealParams.set("TICKET_NO", params.getString("ticket_no"));
				dealParams.set("TICKET_TYPE", params.getString("ticket_type"));
				dealParams.set("CH_GOODS_CD", params.getString("CH_GOODS_CD"));
				dealService.dealGoodsUseCancelProc(dealParams);
			}
		}
	}

	/**
	 * 외부연동거래번호와 내부주문번호간 연동
	 * @param params
	 */
	@Transactional(rollbackFor= Exception.class)
	public void cpnLink(TAData params) {
		// Optional list of goods to link; without it the whole order is linked.
		List<TAData> goodsList = (List<TAData>) params.get("goods");
		List<TAData> extLinkList = null;

		if (goodsList != null && goodsList.size() > 0) {

			// Each goods row is checked for an existing link by order, book code and sequence, and
			// "G224" is thrown if one exists; an earlier row's update is then rolled back with the
			// transaction.
			for (TAData goodsRow : goodsList) {

				TAData rowParams = new TAData();
				rowParams.set("TRX_NO",params.getString("order_no"));
				rowParams.set("CH_BOOK_GOODS_CD",goodsRow.getString("goods_code"));
				rowParams.set("ISSUE_ORDER",goodsRow.getString("goods_seq_no"));

				extLinkList = dao.selectList("books.selectExtLinkByTrxNoList", rowParams);

				if(extLinkList.size()>0){
					logger.error("이미 보관함에 저장 되어 있습니다.");
					throw new ComBizException("G224");
				}
				//update external connection information
				try{
					TAData trxParams = new TAData();
					trxParams.set("TRX_NO",params.getString("order_no"));
					trxParams.set("CH_BOOK_GOODS_CD",goodsRow.getString("goods_code"));
					trxParams.set("EXT_ID",params.getString("ext_id"));	//external connection Id
					trxParams.set("EXT_STG_YN","Y");
					trxParams.set("ISSUE_ORDER",goodsRow.getString("goods_seq_no"));
					dao.update("books.updateExtChConnInfo",trxParams);
				}catch(Exception e){
					logger.error("An error occurred during DB processing.",e);
					throw new ComBizException("C999");
				}
			}
		} else {

			//update external connection information
			try{
				// Without goods rows the external id is set for the whole transaction, with no
				// duplicate check.
				TAData trxParams = new TAData();
				trxParams.set("TRX_NO",params.getString("order_no"));
				trxParams.set("EXT_ID",params.getString("ext_id"));	//external connection Id
				trxParams.set("EXT_STG_YN","Y");
				dao.update("books.updateExtChConnInfo",trxParams);
			}catch(Exception e){
				logger.error("An error occurred during DB processing.",e);
				throw new ComBizException("C999");
			}

		}
	}

	/**
	 * Change display flag of external connection information without processing external coupons from front
	 * @param params
	 */
	@Transactional(rollbackFor= Exception.class)
	public void changeDispYn(TAData params) {
		TAData ticketInfo = null;

		//get ticket information by external connection issuance number
		try {
			// params is changed: ticket_info becomes EXT_ISSUE_NO and channel becomes CH_CD for
			// the ticket lookup.
			params.set("EXT_ISSUE_NO", params.getString("ticket_info"));
			params.set("CH_CD", params.getString("channel"));

			ticketInfo = dao.select("books.selectBookTicketForExtNo", params);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.",e);
			throw new ComBizException("C999");
		}

		// No ticket for that external number gives "G201" before any update.
		if (ticketInfo == null) {
			logger.error("티켓정보를 확인할 수 없습니다. 관리자에게 문의하시기 바랍니다.");
			throw new ComBizException("G201");
		}

		try {
			TAData trxParams = new TAData();
			// ticket number of the found ticket
			trxParams.set("TICKET_NO", ticketInfo.getString("TICKET_NO"));
			// Only the found ticket's number is passed, so exactly that ticket's display flag is
			// changed.
			dao.update("books.updateDispYnInfo",trxParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.",e);
			throw new ComBizException("C999");
		}
	}

	/**
	 * 발급상품별 내역 정보 조회
	 * @param params
	 * @return
	 */
	public List<TAData> getIssueBookList(TAData params) {
		List<TAData> issueGoodsList = null;

		try {
			TAData queryParams = new TAData(false);
			queryParams.set("CH_CD",params.getString("channel"));

			if(StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("order_no")))){
				queryParams.set("TRX_NO", StringUtils.trimToEmpty(params.getString("order_no")));
			}
			if(StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("goods_code")))){
				queryParams.set("CH_BOOK_GOODS_CD",StringUtils.trimToEmpty(params.getString("goods_code")));
			}
			// An ext_id switches GROUP_TYPE to "2" and adds it as a filter; otherwise GROUP_TYPE
			// is "1".
			if(StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("ext_id")))){
				queryParams.set("EXT_ID", StringUtils.trimToEmpty(params.getString("ext_id")));
				queryParams.set("GROUP_TYPE", "2");
			}else{
				queryParams.set("GROUP_TYPE", "1");
			}
			//get ticket information
			issueGoodsList = dao.selectList("books.selectIssueBookByTrxNoList", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.",e);
			throw new ComBizException("C999");
		}

		return issueGoodsList;
	}

	/**
	 * Get information by booklet product 발급상품별 내역 정보 조회
	 * @param params
	 * @return
	 */
	public List<TAData> getIssueBookGoodsList(TAData params) {
		List<TAData> issueGoodsList = null;

		try {
			TAData queryParams = new TAData(false);
			// Expects upper-case keys; ISSUE_ORDER and EXT_ID are added only when non-blank.
			queryParams.set("TRX_NO",params.getString("TRX_NO"));
			queryParams.set("CH_CD",params.getString("CH_CD"));
			queryParams.set("CH_BOOK_GOODS_CD",params.getString("CH_BOOK_GOODS_CD"));
			if(StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("ISSUE_ORDER")))){
				queryParams.set("ISSUE_ORDER", StringUtils.trimToEmpty(params.getString("ISSUE_ORDER")));
			}
			if(StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("EXT_ID")))){
				queryParams.set("EXT_ID", StringUtils.trimToEmpty(params.getString("EXT_ID")));
			}

			// get booklet and ticket information
			issueGoodsList = dao.selectList("books.selectIssueBookGoodsByTrxNoList", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.",e);
			throw new ComBizException("C999");
		}

		return issueGoodsList;
	}

    /**
     * Lists one transaction's tickets for a book and goods code, limited to DISP_YN "Y", the flag
     * that changeDispYn updates.
     */
    public List<TAData> getIssueBookGoodsTicketList(TAData params) {
        List<TAData> issueGoodsList = null;
        try {
            TAData queryParams = new TAData(false);
            queryParams.set("TRX_NO", params.getString("TRX_NO"));
            queryParams.set("CH_BOOK_GOODS_CD", params.getString("CH_BOOK_GOODS_CD"));
            queryParams.set("GOODS_CD", params.getString("GOODS_CD"));
            queryParams.set("DISP_YN", "Y");

            // 외부 ID가 있을 경우에만 조회 조건에 추가한다.
            if (StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("EXT_ID")))) {
                queryParams.set("EXT_ID", StringUtils.trimToEmpty(params.getString("EXT_ID")));
            }
            issueGoodsList = dao.selectList("books.selectBookGoodsTicketByTrxNoList", queryParams);
        } catch (Exception e) {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
        return issueGoodsList;
    }


    /**
     * 도서 티켓 발행
     */
    @Transactional(rollbackFor = Exception.class)
    public TAData extRegistTrxHisMulti(TAData params) {

        // One transaction for several orders, all issued in this call.
        String trxNo = StringUtils.replace(UUIDUtils.generateUUID(), "-", "");

        if (logger.isInfoEnabled()) {
            logger.info(new StringBuilder("새로운 거래번호가 생성되었습니다. [").append(trxNo).append("]").toString());
        }

        // Unlike registTrxHis, tickets are counted as count × the book's GOODS_CNT. Example: count
        // 2 and GOODS_CNT 3 add 6.
        int goodsCount = 0;
        int ticketCount = 0;

        float goodsPaymentAmount = 0;
        // Sum of sale_price per order row; the header's PAY_AMT and params payment_amt add both
        // amount fields.
        float boodsPaymentAmount = 0;

        String sendType = params.getString("send_type");

        List<TAData> bookOrders = new ArrayList<TAData>();
        List<TAData> bookTicketHis = new ArrayList<TAData>();
        TAData ticketInfo = new TAData();

        bookOrders = (List<TAData>) params.get("orders");

        if (bookOrders != null && bookOrders.size() > 0) {
            for (TAData orderRow : bookOrders) {

                String bookGoodsCode = orderRow.getString("goods_code");
                float salePrice = orderRow.getFloat("sale_price");
                int count = orderRow.getInt("count");
                // Each order row is given the request channel and status "1" before the lookup, so
                // getBooksInfo sends both keys.
                orderRow.set("channel", params.getString("channel"));
                orderRow.set("GOODS_STAT_CD", "1");

                TAData booksInfo = getBooksInfo(orderRow);

				if (booksInfo == null) {
					logger.warn(new StringBuilder("invalid books code. [").append(bookGoodsCode).append("]").toString());
					throw new ComBizException("G001");
				}

				// Throws "G002" when any component of the book lacks a permission row.
				getBooksPrmsInfo(orderRow);

                // 상품에 배송여부가 포함되었을 경우 재설정한다.
                if (StringUtils.equals(booksInfo.getString("SEND_YN"), "Y")) {
                    // 도서에 저장된 배송 방법을 따라간다.
                    sendType = booksInfo.getString("SEND_DIV_CD");
                }

                goodsCount++;
                // A book with SEND_YN "Y" has replaced sendType above, and that value stays for
                // later rows.
                ticketCount += count * booksInfo.getInt("GOODS_CNT");
                boodsPaymentAmount += salePrice;

                TAData trxBookGoodsHis = new TAData(false);

                trxBookGoodsHis.set("TRX_NO", trxNo);
                trxBookGoodsHis.set("CH_BOOK_GOODS_CD", bookGoodsCode);
                trxBookGoodsHis.set("GOODS_CNT", count);
                trxBookGoodsHis.set("BOOK_GOODS_NM", booksInfo.getString("BOOK_GOODS_NM"));
                trxBookGoodsHis.set("SALE_PRICE", salePrice);

                try {
                    dao.insert("books.insertTrxBookGoodsHis", trxBookGoodsHis);
                } catch (Exception e) {
                    logger.error("An error occurred during DB processing.", e);
                    throw new ComBizException("C999");
                }

				// Send rows use the same single-receiver expansion as registTrxHis, skipped when
				// sendType is "0".
				if (!StringUtils.equals(sendType, "0")) {
					List<TAData> receivers = (List<TAData>) orderRow.get("receivers");

					if (receivers != null && receivers.size() > 0) {
						int idx = 0;

						for (TAData receiverRow : receivers) {
							if (receivers.size() == 1 && count > 1) {

								for (int i = 0; i < count; i++) {
									TAData trxSendHis = new TAData(false);

									trxSendHis.set("TRX_NO", trxNo);
									trxSendHis.set("CH_BOOK_GOODS_CD", bookGoodsCode);
									trxSendHis.set("SEQ_NO", ++idx);
									trxSendHis.set("SEND_INFO", receiverRow.getString("recv_info"));
									trxSendHis.set("ETC_INFO", receiverRow.getString("etc_info"));

									try {
										dao.insert("books.insertTrxBookSendHis", trxSendHis);
									} catch (Exception e) {
										logger.error("An error occurred during DB processing.", e);
										throw new ComBizException("C999");
									}

								}
							} else {
								TAData trxSendHis = new TAData(false);

								trxSendHis.set("TRX_NO", trxNo);
								trxSendHis.set("CH_BOOK_GOODS_CD", bookGoodsCode);
								trxSendHis.set("SEQ_NO", ++idx);
								trxSendHis.set("SEND_INFO", receiverRow.getString("recv_info"));
								trxSendHis.set("ETC_INFO", receiverRow.getString("etc_info"));

								try {
									dao.insert("books.insertTrxBookSendHis", trxSendHis);
								} catch (Exception e) {
									logger.error("An error occurred during DB processing.", e);
									throw new ComBizException("C999");
								}

							}
						}

					}

				
				
				}
				
				// Receiver rows are written whatever sendType is, with their own SEQ_NO counter.
				List<TAData> receivers = (List<TAData>) orderRow.get("receivers");
				logger.debug(new StringBuilder("북리스트 사이즈 : [").append(receivers).append("]").toString());
	            if (receivers != null && receivers.size() > 0) {
	                int idx = 0;
	                
	                for (TAData receiverRow : receivers) {
	                    if (receivers.size() == 1 && count > 1) {
	                    
				    	    for (int i = 0; i < count; i++) {
	                    		TAData trxRecvHis = new TAData(false);

	                            trxRecvHis.set("TRX_NO", trxNo);
	                            trxRecvHis.set("CH_BOOK_GOODS_CD", bookGoodsCode);
	                            trxRecvHis.set("SEQ_NO", ++idx);
	                            trxRecvHis.set("RECV_INFO", receiverRow.getString("recv_info"));
	                            trxRecvHis.set("ETC_INFO", receiverRow.getString("etc_info"));

	                            try {
	                                dao.insert("books.insertTrxBookRecvHis", trxRecvHis);
	                            } catch (Exception e) {
	                                logger.error("An error occurred during DB processing.", e);
	                                throw new ComBizException("C999");
	                            }
	                            
	                    	}
				    } else {
	                    		TAData trxRecvHis = new TAData(false);

	                            trxRecvHis.set("TRX_NO", trxNo);
	                            trxRecvHis.set("CH_BOOK_GOODS_CD", bookGoodsCode);
	                            trxRecvHis.set("SEQ_NO", ++idx);
	                            trxRecvHis.set("RECV_INFO", receiverRow.getString("recv_info"));
	                            trxRecvHis.set("ETC_INFO", receiverRow.getString("etc_info"));

	                            try {
	                                dao.insert("books.insertTrxBookRecvHis", trxRecvHis);
	                            } catch (Exception e) {
	                                logger.error("An error occurred during DB processing.", e);
	                                throw new ComBizException("C999");
	                            }
	            	}
				}
	        }
				
			} // for

        } // if


        // Header with PAY_METHOD_CNT 0; payments are not inserted in this method.
        TAData trxHis = new TAData(false);

        trxHis.set("TRX_NO", trxNo);
        trxHis.set("CH_CD", params.getString("channel"));
        trxHis.set("TRX_DIV_CD", "2");
        trxHis.set("BUY_DIV_CD", params.getString("buy_type"));
        trxHis.set("CUST_ID", params.getString("cid"));
        trxHis.set("EXT_ORDER_NO", params.getString("trx_no"));
        trxHis.set("PAY_DIV_CD", params.getString("pay_type"));
        trxHis.set("SEND_DIV_CD", sendType);
        trxHis.set("PAY_AMT", goodsPaymentAmount + boodsPaymentAmount);
        trxHis.set("GOODS_CNT", goodsCount);
        trxHis.set("PAY_METHOD_CNT", 0);
        trxHis.set("TICKET_CNT", ticketCount);
        trxHis.set("STAT_CD", "1");
        trxHis.set("BUYER_NM", params.getString("buyer_name"));

        try {
            dao.insert("goods.insertTrxHis", trxHis);
        } catch (Exception e) {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }

        // 입력값에 매핑
        params.set("order_no", trxNo);
        // Written back so the caller can see the transaction number and total.
        params.set("payment_amt", goodsPaymentAmount + boodsPaymentAmount);

        // Set again so the connection lookup in multiGenerateTickets uses message type "2".
        trxHis.set("TRX_DIV_CD", "2");
        // One entry per issued unit, each holding goods_code, book_issue_no, short_url and a
        // tickets list.
        bookTicketHis = multiIssueTickets(params, trxHis);
        logger.debug(new StringBuilder("bookTickets : [").append(bookTicketHis).append("]").toString());

		// Reshapes the result into plain maps with lower-case keys: goods_code, book_issue_no,
		// short_url, and tickets with ticket_no, pin_no and expire_date from EXP_DT.
		List<Map<String, Object>> bookOutputList = new ArrayList<Map<String, Object>>();
		if (bookTicketHis.size() > 0) {
			for (TAData issueHis : bookTicketHis) {
				TAData issueRow = new TAData(false);

				issueRow.set("goods_code", issueHis.getString("goods_code"));
				issueRow.set("book_issue_no", issueHis.getString("book_issue_no"));
				issueRow.set("short_url", issueHis.getString("short_url"));

				List<Map<String, Object>> bookOutputTicketList = new ArrayList<Map<String, Object>>();

				List<TAData> bookIssueList = (List<TAData>) issueHis.get("tickets");

				for (TAData booksTicketHis : bookIssueList) {
					TAData bookTicketRow = new TAData(false);

					bookTicketRow.set("ticket_no", booksTicketHis.getString("TICKET_NO"));
					bookTicketRow.set("pin_no", booksTicketHis.getString("PIN_NO"));
					bookTicketRow.set("expire_date", booksTicketHis.getString("EXP_DT"));

					bookOutputTicketList.add(bookTicketRow.toMap());

				}
				issueRow.set("tickets", bookOutputTicketList);

				bookOutputList.add(issueRow.toMap());

			}

		}

		// Returns the new transaction number with the issues and their tickets.
		ticketInfo.set("trx_no", trxNo);
		ticketInfo.set("tickets", bookOutputList);

		return ticketInfo;
	}

	/**
	 * Same flow as issueTickets (state "2", goods rows, units, sale counts, payments, delivery,
	 * settlement flags) but issues through multiGenerateTickets.
	 */
	@Transactional(rollbackFor = Exception.class)
	public List<TAData> multiIssueTickets(TAData params, TAData trxHis) {

		String trxNo = trxHis.getString("TRX_NO");
		TAData booksInfo = null;
		List<TAData> trxBookGoodsHisList = null;
		List<TAData> trxSendHisList = null;
		TAData trxPayHis = null;
		TAData trxSendHis = null;
		List<TAData> payments = null;
		List<TAData> tickets = null;

		List<TAData> bookTickets = new ArrayList<TAData>();

		// Set on the caller's map as well as written to the database.
		trxHis.set("STAT_CD", "2");

		try {
			dao.update("goods.updateTrxHis", trxHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		try {
			trxBookGoodsHisList = dao.selectList("books.selectTrxBookGoodsHis", trxNo);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		if (trxBookGoodsHisList != null && trxBookGoodsHisList.size() > 0) {
			for (TAData trxBookGoodsHis : trxBookGoodsHisList) {
				String bookGoodsCode = trxBookGoodsHis.getString("CH_BOOK_GOODS_CD");

				TAData queryParams = new TAData(false);
				queryParams.set("goods_code", bookGoodsCode);
				// Only goods_code is set, so the lookup has no channel or status key.
				booksInfo = getBooksInfo(queryParams);

				if (booksInfo == null) {
					logger.warn(new StringBuilder("invalid books code. [").append(bookGoodsCode).append("]").toString());
					throw new ComBizException("G001");
				}

				try {
					trxSendHisList = dao.selectList("books.selectTrxBookSendHis", trxBookGoodsHis);
				} catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}

				logger.debug(new StringBuilder("상품 갯수 : [ ").append(trxBookGoodsHis.getInt("GOODS_CNT")).append("]").toString());

				// One issue per purchased unit; unit i takes send row i when present, otherwise
				// null.
				for (int i = 0; i < trxBookGoodsHis.getInt("GOODS_CNT"); i++) {

					trxSendHis = null;

					if (trxSendHisList != null && trxSendHisList.size() > i) {
						trxSendHis = trxSendHisList.get(i);
					}

					tickets = multiGenerateTickets(params, trxHis, booksInfo, trxBookGoodsHis, trxSendHis);
					// Each call returns a one-element list describing that unit's issue.
					for (TAData ticketInfo : tickets) {
						bookTickets.add(ticketInfo);
					}

				}
				// 발행 카운트 증가
				sumIssueCount(bookGoodsCode, trxBookGoodsHis.getInt("GOODS_CNT"));
			}
		}

		// Payments from the request are recorded with state "2" and their payment_no.
		payments = (List<TAData>) params.get("payments");
		if (payments != null && payments.size() > 0) {
			for (TAData paymentRow : payments) {
				trxPayHis = new TAData(false);

				trxPayHis.set("TRX_NO", trxNo);
				trxPayHis.set("PAY_ID", paymentRow.getString("payment_id"));
				trxPayHis.set("PAY_NO", paymentRow.getString("payment_no"));
				trxPayHis.set("PAY_STAT", "2");

				try {
					dao.insert("goods.updateTrxPayStatHis", trxPayHis);
				} catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
			}
		}

		try {
			TAData orderDlvyInfo = dao.select("goods.selectOrderDvlyInfo", trxNo);
			if (orderDlvyInfo != null) {
				TAData dlvyParams = new TAData();
				dlvyParams.set("ORDER_NO", trxNo);
				dlvyParams.set("ORDER_STAT", "2");
				dao.update("goods.updateDlvyOrderStat", dlvyParams);
			}
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		// Any fee row gives STLT_YN "N", none gives "E"; fees are set to "0". These calls sit
		// outside a try.
		List<TAData> feeInfo = dao.selectList("books.selectFeeInfo", trxHis);

		if (feeInfo.size() > 0) {
			// 정산로직 수행 필요함 (브랜드 판매 트렌젝션이 하나라도 있을 경우)
			logger.debug("정산 처리 대상 브랜드가 포함");
			trxHis.set("STLT_YN", "N");
		} else {
			trxHis.set("STLT_YN", "E");
		}
		trxHis.set("CH_FEE", "0");
		trxHis.set("BRND_FEE", "0");
		dao.update("goods.updateTrxStltYn", trxHis);

		return bookTickets;

	}
	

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
		// Components of the book; the bundle branch uses all of them, the single branch only the
		// first.
		List<TAData> bookGoodsList = null;
		
		try {
			bookGoodsList = dao.selectList("books.selectTrxBooksGoodsList", goodsInfo.getString("CH_BOOK_GOODS_CD"));
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		int ticketCount = 0;
		
		// 복합 쿠폰의 경우 하위 속성 기으로 표기
		// 개별 쿠폰 상품이 여러개 일 수 있다.  (복합 쿠폰인 경우)
		if(StringUtils.equals(booksInfo.getString("GOODS_DIV_CD"), "1")) {
			// A bundle gets one ticket per component; otherwise the book's GOODS_CNT.
			ticketCount = bookGoodsList.size();
		} else {
			// 일반 쿠폰일 경우 해당 상품의 발행수량에 따라서 동일한 정보의 쿠폰을 생성한다.
			ticketCount = booksInfo.getInt("GOODS_CNT");
		}
		
		int issueCnt = ticketCount;
		
		String trxNo = trxHis.getString("TRX_NO");
		
		String bookIssueNo = StringUtils.replace(UUIDUtils.generateUUID(), "-", "");
		
		if(logger.isInfoEnabled())
			logger.info(new StringBuilder().append("새로운 북 발행 번호가 생성되었습니다. [").append(bookIssueNo).append("]").toString());
		
		TAData bookIssueHis = new TAData(false);
		TAData sendInfoParams = null;
		TAData connInfo = null;

		// shortUrl starts empty and is set only when a connection URL and SHORT_URL_YN "Y" allow
		// it.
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
			
			// Same send-info rule as generateTickets: "0" or no matched send row leaves the info
			// empty.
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
			
			// A paper issue stores the request PIN and records it in the PIN issue history; params
			// gains PIN_NO.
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
			
			connInfo = dao.select("books.selectBooksConnUrlInfo", sendInfoParams);
			
			if(connInfo != null && StringUtils.equals(connInfo.getString("SHORT_URL_YN"), "Y") ) {
				// 단축 url 도 생성한다.
				String conn_url = connInfo.getString("GOODS_CONN_URL");
				
				if(StringUtils.isEmpty(conn_url)) {
					conn_url = connInfo.getString("CONN_URL");
				}
				logger.debug(new StringBuilder().append("conn_url : ").append(conn_url).toString());
				if(StringUtils.isNotEmpty(conn_url)) {
					connUrl = StringUtils.trimToEmpty(conn_url);
					// Built like generateTickets' URL but without the goods code parameter.
					longUrl = new StringBuilder(String.valueOf(connUrl)).append("?tid=").append(bookIssueNo)
							.append("&gt=u").append("&cid=").append(trxHis.getString("CUST_ID"))
							.append("&trx=").append(trxHis.getString("TRX_NO"))
							.append("&ch=").append(trxHis.getString("CH_CD"))
							.append("&type=").append(trxHis.getString("TRX_DIV_CD"))
							.toString();
					
					// Only "2" uses the platform service; every other value, including "3", uses
					// HttpUtil.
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
				
				// Code "1" with registration "1" gives a per-ticket PIN from the component code;
				// other registrations leave it "". There is no "0" branch and no book-level PIN
				// step here.
				if(StringUtils.equals(bookGoodsInfo.getString("PIN_NO_CRTE_DIV_CD"), "1")) { // 자체 채번
					
					if(StringUtils.equals(bookGoodsInfo.getString("PIN_NO_REG_DIV_CD"), "1")) { // PIN. No 재사용 여부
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
				
				// The PIN is passed unencrypted, so issueTicket stores it as-is in both
				// EXT_ISSUE_NO and PIN_NO.
				trxHis.set("PIN_NO", pinNo);
				trxHis.set("TICKET_PIN_NO", pinNo);
				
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
				
				// Single-book branch: GOODS_CNT tickets built from the first component, with PINs
				// only for codes "1" (registration "1") and "2".
				if(StringUtils.equals(bookGoodsList.get(0).getString("PIN_NO_CRTE_DIV_CD"), "1")) {
					if(StringUtils.equals(bookGoodsList.get(0).getString("PIN_NO_REG_DIV_CD"), "1")) {
						pinNo = commonService.getPinNo(new StringBuilder().append(StringUtils.substring(booksInfo.getString("CH_BOOK_GOODS_CD"), 0, 1))
								.append(StringUtils.substring(booksInfo.getString("CH_BOOK_GOODS_CD"), 7)).toString());
					}
				} else if(StringUtils.equals(bookGoodsList.get(0).getString("PIN_NO_CRTE_DIV_CD"), "2")) {
					// booksInfo is changed and used as the lookup input for the partner PIN.
					booksInfo.set("CH_GOODS_CD", bookGoodsList.get(0).getString("GOODS_CD"));
					booksInfo.set("CH_CD", params.getString("channel"));
					pinNo = commonService.getOrganPinNo1(booksInfo);
				}
				
				trxHis.set("PIN_NO", pinNo);
				trxHis.set("TICKET_PIN_NO", pinNo);
				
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
		
		// The short URL is taken from the local value, which matches the SHORT_URL stored on the
		// issue.
		booksIssueInfo.set("goods_code", goodsInfo.getString("CH_BOOK_GOODS_CD"));
		booksIssueInfo.set("book_issue_no", bookIssueNo);
		booksIssueInfo.set("short_url", shortUrl);
		
		booksIssueInfo.set("tickets", tickets);
		
		bookIssues.add(booksIssueInfo);
		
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
		
		// Uses the same component query as getBookGoodsList, with optional coordinates.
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

			goodsList = dao.selectList("books.selectBooksDtlInfo", queryParams);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		boolean checkBrnd = false;
		
		// Passes when any component's BRND_ID equals the request brandId; an empty list gives
		// "G219".
		if(goodsList.size() > 0) {
			for(TAData goodsInfo : goodsList) {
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
		// Without etc_info the history records "Network Cancel".
		String useInfo = params.getString("etc_info");
		
		if(StringUtils.isEmpty(useInfo)) {
			useInfo = "Network Cancel";
		}
		
		// 통합쿠폰 이력의 상태 초기화
		bookIssueHis.set("STAT_CD", "1"); // 초기 상태로 설정
		
		// Filled with the tickets of the issue after the issue itself is reset.
		List<TAData> bookTicketList = null;
		
		try {
			
			// The issue returns to state "1" through the rollback statement.
			dao.update("books.updateBookIssueStatRollback", bookIssueHis);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		try {
			bookTicketList = dao.selectList("books.selectBookTicketListByBookIssueNo", bookIssueHis.getString("BOOK_ISSUE_NO"));
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		int checkCnt;
		TAData goodsInfo = null;
		
		// Same counter rule as issueCancel, so a shared book PIN is re-marked once.
		checkCnt = 1;
		
		// Each ticket returns to "1", gets a history row with TRX_DIV_CD "1", and partner or
		// uploaded PINs (codes "2" and "5") are marked issued again. Afterwards -1 is added to the
		// cancel count under the original ISSUE_DT, offsetting the 1 recorded by issueCancel.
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
					bookTicketHis.set("TRX_DIV_CD", "1");
					bookTicketHis.set("USE_DIV_CD", params.getString("useDivCd"));
					bookTicketHis.set("USE_DIV_INFO", useInfo);
					
					dao.update("goods.insertUseHis", bookTicketHis);
				} catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
				
				goodsInfo = dao.select("books.selectBookTicketHis", bookTicketHis.getString("TICKET_NO"));
				
				String pinCreteDivCd = goodsInfo.getString("PIN_NO_CRTE_DIV_CD");
				
				// 제휴처 또는 자사 업로드 해서 발급 받은 PIN번호이기 때문에 발급 취소 처리
				if( (StringUtils.isNotEmpty(pinCreteDivCd) || pinCreteDivCd != null) 
						&& (StringUtils.equals(pinCreteDivCd, "2") || StringUtils.equals(pinCreteDivCd, "5"))) {
					
					logger.debug("제휴처 또는 자사 업로드 해서 발급 받은 PIN번호이기 때문에 발급 취소 처리");
					
					String pinNo = params.getString("PIN_NO");
					
					String goodsCd = "";
					
					// The fallback applies only when the request has no PIN_NO (null); otherwise
					// goodsCd stays "".
					if(StringUtils.isEmpty(pinNo) && pinNo == null) {
						
						if(StringUtils.equals(pinCreteDivCd, "5")
								&& StringUtils.equals(goodsInfo.getString("PIN_NO_REG_DIV_CD"), "2")) {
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
						
						if(checkCnt >= 0) {
						
							TAData updParams = new TAData();
							
							updParams.set("CH_CD", params.getString("channel"));
							updParams.set("GOODS_CD", goodsCd);
							updParams.set("BOOK_GOODS_CD", goodsCd);
							updParams.set("PIN_NO", pinNo);
							// The PIN is marked issued again with the issue's original date and
							// time, not today's.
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
