/*
 * Records deal purchases, then issues, cancels and tracks tickets for them, all through named
 * statements on the shared CommonDao. The registration methods create one transaction number and
 * write the goods or book-goods lines, one deal goods row per unit, the send rows, one deal issue
 * row per deal, the payment rows and a transaction header, each keyed by that number. The issuing
 * methods read those rows back by the same number, generate tickets through GoodsService and
 * BooksService, and write the ticket numbers onto the per-unit rows by position. The cancel and
 * use methods work against the same records, and sales counters grow by inserting count rows. DAO
 * calls inside try blocks log the error and rethrow ComBizException C999.
 */
package com.sytadex.biz.deal;

import com.sytadex.biz.books.BooksService;
import com.sytadex.biz.common.CommonService;
import com.sytadex.biz.goods.GoodsService;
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

/**
 * Registered under the bean name dealService. The class injects that same name into its own
 * dealService field, so calls made through the field go through the container-managed bean rather
 * than straight to this instance.
 */
@Service("dealService")
public class DealService {
	private static final Logger logger = LoggerFactory.getLogger(DealService.class);
	
	@Resource(name="commonService")
	private CommonService commonService;
    
	@Resource(name="dealService")
	private DealService dealService;
	
	@Resource(name="goodsService")
	private GoodsService goodsService;
    
	@Resource(name="booksService")
	private BooksService booksService;
	
	@Resource(name="commonDao")
	private CommonDao dao;

	@SuppressWarnings("unused")
	@Resource(name="config")
	Properties prop;
	
	private static Properties properties;
	
	/**
	 * Setter injection of the config bean into the static properties field. Once Spring has built
	 * the bean, the value is shared by every instance of the class.
	 */
	@Resource(name="config")
    public void setPrivateProperties(Properties privateProperties) {
        properties = privateProperties;
    }
	
	/**
	 * 딜 가맹점 목록을 조회한다.
	 * 
	 * @param params
	 * @return List<TAData>
	 */	
	@SuppressWarnings("unchecked")
	public List<TAData> getDealMcntList(TAData params) {
		// Builds a separate parameter map rather than passing the request through. Only channel,
		// area, query type and sort type reach deal.selectMcntList, and a DAO failure is logged
		// and surfaces as C999.
		List<TAData> mcntList = null;
		
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("CH_CD", params.getString("channel"));
			queryParams.set("AREA_CD", params.getString("area"));
			// query_type, and sort_type below, default to "1" when missing or blank. A value of "
			// " trims to empty and becomes "1", while " 2 " is sent as "2".
			String queryType = StringUtils.trimToEmpty(params.getString("query_type"));
			if (StringUtils.isEmpty(queryType)) queryType = "1";
			queryParams.set("QUERY", queryType);

			String sortType = StringUtils.trimToEmpty(params.getString("sort_type"));
			if (StringUtils.isEmpty(sortType)) sortType = "1";
			queryParams.set("SORT", sortType);
			
			mcntList = dao.selectList("deal.selectMcntList", queryParams);

		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return mcntList;
	}

	/**
	 * 딜 가맹점 정보를 조회한다.
	 * 
	 * @param params
	 * @return TAData
	 */	
	public TAData getMcntInfo(TAData params) {
		TAData mcntInfo = null;
		
		try {
			// Looks up one merchant by mcnt_id within the request's channel and returns whatever
			// deal.selectMcntInfo yields for that pair.
			TAData queryParams = new TAData(false);
			queryParams.set("MCNT_ID", params.getString("mcnt_id"));
			queryParams.set("CH_CD", params.getString("channel"));
			mcntInfo = dao.select("deal.selectMcntInfo", queryParams);

		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return mcntInfo;
	}
	
	/**
	 * 딜 가맹점의 구매가능 쿠폰 리스트를 조회한다.
	 * 
	 * @param params
	 * @return List<TAData>
	 */	
	@SuppressWarnings("unchecked")
	public List<TAData> getMcntDealCpnList(TAData params) {
		List<TAData> mcntDealGoodsList = null;
		
		try {
			// Uses the same channel and merchant keys as getMcntInfo, but
			// deal.selectMcntDealCpnInfo returns a list with one entry per coupon row the
			// statement produces.
			TAData queryParams = new TAData(false);
			queryParams.set("CH_CD", params.getString("channel"));
			queryParams.set("MCNT_ID", params.getString("mcnt_id"));
			mcntDealGoodsList = dao.selectList("deal.selectMcntDealCpnInfo", queryParams);

		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return mcntDealGoodsList;
	}
	
	/**
	 * 딜 상품 리스트를 조회한다.
	 * 
	 * @param params
	 * @return List<TAData>
	 */	
	@SuppressWarnings("unchecked")
	public List<TAData> getDealGoodsList(TAData params) {
		List<TAData> mcntList = null;
		
		try {
			// Unlike getDealMcntList, no area filter is sent. QUERY and SORT get the same
			// blank-to-"1" defaulting.
			TAData queryParams = new TAData(false);
			queryParams.set("CH_CD", params.getString("channel"));
			String queryType = StringUtils.trimToEmpty(params.getString("query_type"));
			if (StringUtils.isEmpty(queryType)) queryType = "1";
			queryParams.set("QUERY", queryType);
			String sortType = StringUtils.trimToEmpty(params.getString("sort_type"));
			if (StringUtils.isEmpty(sortType)) sortType = "1";
			queryParams.set("SORT", sortType);
			
			mcntList = dao.selectList("deal.selectDealGoodsList", queryParams);

		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return mcntList;
	}

	/**
	 * 딜 상품 정보를 조회한다.
	 * 
	 * @param params
	 * @return TAData
	 */	
	public TAData getDealGoodsInfo(TAData params) {
		TAData mcntInfo = null;
		
		try {
			// deal_code is sent as CH_DEAL_GOODS_CD. The registration methods set GOODS_STAT_CD to
			// "1" on their input before calling here, and they treat a null result as an invalid
			// deal code (G001).
			TAData queryParams = new TAData(false);
			queryParams.set("CH_DEAL_GOODS_CD", params.getString("deal_code"));
			// STAT_CD is added only when GOODS_STAT_CD is non-blank after trimming, and the
			// untrimmed value is what gets sent. When the key is left out, the lookup is not
			// narrowed by status.
			if (StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("GOODS_STAT_CD")))) queryParams.set("STAT_CD", params.getString("GOODS_STAT_CD"));
			mcntInfo = dao.select("deal.selectDealGoodsInfo", queryParams);

		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return mcntInfo;
	}
	
	/**
	 * 딜 상품의 판매 상품 리스트를 조회한다.
	 * 
	 * @param params
	 * @return List<TAData>
	 */	
	@SuppressWarnings("unchecked")
	public List<TAData> getDealSalesGoodsList(TAData params) {
		List<TAData> dealSalesGoodsList = null;
		
		try {
			TAData queryParams = new TAData(false);
			// Only the deal code is passed. Channel and every other request key are ignored by
			// this lookup.
			queryParams.set("CH_DEAL_GOODS_CD", params.getString("deal_code"));

			dealSalesGoodsList = dao.selectList("deal.selectDealSalesGoodsList", queryParams);

		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return dealSalesGoodsList;
	}
	
	/**
	 * 딜 발권내역을 조회한다.
	 * 
	 * @param params
	 * @return List<TAData>
	 */	
	@SuppressWarnings("unchecked")
	public List<TAData> getDealIssueHis(TAData params) {
		
		List<TAData> dealIssueList = null;

		try {

			// The caller's map goes to the statement unchanged. extRegistTrxHis passes in the
			// transaction header it has just built, so the TRX_NO key in that header selects the
			// rows.
			dealIssueList = dao.selectList("deal.selectDealIssueListForTrxNo", params);
			
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		logger.debug("dealIssueList.size() => " + dealIssueList.size());
		
		// An empty result raises D001, so callers such as extRegistTrxHis hand dealIssueTickets at
		// least one deal issue row.
		if (dealIssueList.size() == 0) {
			logger.error("딜발급 내역을 확인할 수 없습니다.");
			throw new ComBizException("D001");
		}
		
		return dealIssueList;	
	}
	
	/**
	 * 요청된 쿠폰에 대한 딜 거래정보를 저장한다.
	 * 
	 * @param params
	 * @return TAData
	 */	
	@Transactional(rollbackFor=Exception.class)
	public TAData dealRegistTrxHis(TAData params) {

		// One transaction number per call: a UUID with its hyphens removed. It is stamped on every
		// goods line, per-unit deal row, send row, deal issue row, payment row and the header, and
		// dealIssueTickets later finds all of them by it.
		String trxNo = StringUtils.replace(UUIDUtils.generateUUID(), "-", "");
		if(logger.isInfoEnabled()) logger.info("새로운 거래번호가 생성되었습니다. [" + trxNo + "]");

		// Running totals across all deals in the request. ticketCount and totGoodsCount accumulate
		// tickets and units, paymentAmount sums salePrice × count as a float, and tmpCount holds
		// the tickets per unit of the order line being written.
		int ticketCount = 0;
		float paymentAmount = 0;
		int tmpCount = 0;
		int totGoodsCount = 0;
		
		String sendType = params.getString("send_type");
		String recvInfo = "";
		String etcInfo = "";
		
		// When deal_orders is null or empty, the deal loop is skipped. Only payments and a header
		// with zero goods, tickets and amount are then written.
		List<TAData> dealOrders = (List<TAData>)params.get("deal_orders");
		
		if (dealOrders != null && dealOrders.size() > 0) {
			for (TAData dealOrderRow : dealOrders) {
				//딜 상품 정보 조회
				String dealCode = dealOrderRow.getString("deal_code");
				// Marking the request row with GOODS_STAT_CD "1" makes getDealGoodsInfo filter on
				// STAT_CD 1. A deal code that exists but has another status therefore also ends in
				// G001.
				dealOrderRow.set("GOODS_STAT_CD", "1");
				TAData dealInfo = this.getDealGoodsInfo(dealOrderRow);
				if (dealInfo == null) {
					// 상품정보가 일치하지 않으면 오류처리.
					logger.warn("invalid deal code. [" + dealCode + "]");
					throw new ComBizException("G001");
				}
				
				// One deal issue number per deal order. It is shared by every per-unit deal goods
				// row below and by the deal issue row written after the orders, which links them
				// together.
				String dealIssueNo = StringUtils.replace(UUIDUtils.generateUUID(), "-", "");
				// Snapshots of the running totals, so the per-deal figures can be taken as
				// differences. Example: a first deal with 3 units leaves totGoodsCount at 3, and a
				// second deal of 2 units ends at 5, so its ISSUE_CNT is 5 − 3 = 2.
				int dealGoodsStart = totGoodsCount;
				int dealTicketStart = ticketCount;
				
				List<TAData> orders = (List<TAData>)dealOrderRow.get("orders");
				if (orders != null && orders.size() > 0) {
					for (TAData orderRow : orders) {
						String goodsNm = "";
						String goodsType = orderRow.getString("goods_type");
						String goodsCode = orderRow.getString("goods_code");
						float salePrice = orderRow.getFloat("sale_price");
						int count = orderRow.getInt("count");
						
						orderRow.set("GOODS_STAT_CD", "1");
						// Any goods_type other than "1", including a missing value, is handled as
						// a book product. StringUtils.equals is null-safe, so a missing type
						// raises no exception here.
						if (!StringUtils.equals(goodsType, "1")) {
							// 상품정보 확인
							TAData booksInfo = booksService.getBooksInfo(orderRow);
							if (booksInfo == null) {
								// 상품정보가 일치하지 않으면 오류처리.
								logger.warn("invalid books code. [" + goodsCode + "]");
								throw new ComBizException("G001");
							}
							goodsNm = booksInfo.getString("BOOK_GOODS_NM");
							
							booksService.getBooksPrmsInfo(orderRow);
							
							// Tickets per book unit are the sum of GOODS_CNT over the book's
							// component rows. Example: components with GOODS_CNT 2 and 3 give
							// tmpTicketCnt 5, and an order with count 2 adds 10 to ticketCount.
							List<TAData> bookGoodsList = dealService.getBookGoodsList(orderRow);
							logger.debug("북상품리스트 건수 : [" + bookGoodsList.size() + "]");
							int tmpTicketCnt = 0;
							for (TAData bookGoodsInfo : bookGoodsList) { 
								tmpTicketCnt += bookGoodsInfo.getInt("GOODS_CNT");
							}
							logger.debug("티켓 건수 : [" + tmpTicketCnt + "]");
							
							totGoodsCount += count;
							ticketCount += (count * tmpTicketCnt);
							tmpCount = tmpTicketCnt;
							// Each line adds its own subtotal. With salePrice 4500.0 and count 2,
							// paymentAmount grows by 9000.0.
							paymentAmount += (salePrice * count);
							
							// 거래상품내역 데이터 저장
							TAData trxBookGoodsHis = new TAData(false);
							trxBookGoodsHis.set("TRX_NO", trxNo);
							trxBookGoodsHis.set("CH_BOOK_GOODS_CD", goodsCode);
							trxBookGoodsHis.set("GOODS_CNT", count);
							trxBookGoodsHis.set("BOOK_GOODS_NM", goodsNm);
							trxBookGoodsHis.set("SALE_PRICE", salePrice);
							
							try {
								// One history row per order line, carrying the whole count, unlike
								// the per-unit deal rows written further down.
								dao.insert("books.insertTrxBookGoodsHis", trxBookGoodsHis);
							
							} catch(Exception e) {
								logger.error("An error occurred during DB processing.", e);
								throw new ComBizException("C999");
							}
							
						} else {
							// 상품정보 확인
							TAData goodsInfo = goodsService.getGoodsInfo(orderRow);
							if (goodsInfo == null) {
								// 상품정보가 일치하지 않으면 오류처리.
								logger.warn("invalid goods code. [" + goodsCode + "]");
								throw new ComBizException("G001");
							}
							goodsNm = goodsInfo.getString("GOODS_NM");
							
							goodsService.getGoodsPrmsInfo(goodsInfo);

							// Ordinary goods give one ticket per unit, so ticketCount rises by
							// count and tmpCount is 1.
							totGoodsCount += count;
							ticketCount += count;
							tmpCount = 1;
							paymentAmount += (salePrice * count);
							
							
							// 거래상품내역 데이터 저장
							TAData trxGoodsHis = new TAData(false);
							trxGoodsHis.set("TRX_NO", trxNo);
							trxGoodsHis.set("CH_GOODS_CD", goodsCode);
							trxGoodsHis.set("GOODS_CNT", count);
							trxGoodsHis.set("GOODS_NM", goodsNm);
							trxGoodsHis.set("SALE_PRICE", salePrice);

							try {
								dao.insert("goods.insertTrxGoodsHis", trxGoodsHis);
							
							} catch(Exception e) {
								logger.error("An error occurred during DB processing.", e);
								throw new ComBizException("C999");
							}
						}
						
						//상품수량제한이 있는 쿠폰일경우 수량체크
						if (StringUtils.isNotEmpty(dealInfo.getString("DEAL_GOODS_CNT")) && dealInfo.getString("DEAL_GOODS_CNT") != null) {
							logger.debug("딜상품수량 : [" + dealInfo.getLong("DEAL_GOODS_CNT") + "], 총상품구매수량 : [" + totGoodsCount + "], 총판매수량 : [" + dealInfo.getLong("DEAL_SALES_CNT") + "]");
							if (dealInfo.getLong("DEAL_GOODS_CNT") < ((totGoodsCount - dealGoodsStart) + dealInfo.getLong("DEAL_SALES_CNT"))) {
								logger.error("판매 수량을 초과 하였습니다.");
								throw new ComBizException("G213");			
							}				
						}
						
						// One deal goods row per unit, each with GOODS_CNT 1 and TICKET_CNT equal
						// to the tickets per unit, so count 3 yields three rows. dealIssueTickets
						// later pairs these rows, in query order, with the tickets it generates. A
						// count of 0 or less writes none.
						for (int k = 0; k < count; k++) {
							logger.debug("딜 거래상품 내역 저장 시작");
							// 딜 거래상품 내역 저장
							TAData trxDealParams = new TAData(false);
							trxDealParams.set("TRX_NO", trxNo);
							trxDealParams.set("CH_DEAL_GOODS_CD", dealCode);
							trxDealParams.set("CH_GOODS_CD", goodsCode);
							trxDealParams.set("TRX_DIV_CD", goodsType);
							trxDealParams.set("GOODS_CNT", 1);
							trxDealParams.set("TICKET_CNT", tmpCount);
							trxDealParams.set("USE_CNT", 0);
							trxDealParams.set("DEAL_GOODS_NM", dealInfo.getString("DEAL_GOODS_NM"));
							trxDealParams.set("GOODS_NM", goodsNm);
							trxDealParams.set("SALES_PRICE", salePrice);	
							trxDealParams.set("DISP_YN", "Y");			//출력여부
							trxDealParams.set("DEAL_ISSUE_NO", dealIssueNo);

							
							try {
								dao.insert("deal.insertDealTrxGoodsHis", trxDealParams);
							} catch(Exception e) {
								logger.error("An error occurred during DB processing.", e);
								throw new ComBizException("C999");
							}
						}
						
					}
				}
				
				// 딜 발송 내역 저장
				logger.debug("딜 발송 내역 저장 시작");
				// Send rows are written unless send_type is exactly "0", so a missing send_type
				// counts as a send.
				if(!StringUtils.equals(sendType, "0")) {
					List<TAData> receivers = (List<TAData>)dealOrderRow.get("receivers");
					if (receivers != null && receivers.size() > 0) {
						int idx = 0;
						for (TAData receiverRow : receivers) {
							TAData trxSendHis = new TAData(false);
							trxSendHis.set("TRX_NO", trxNo);
							trxSendHis.set("CH_DEAL_GOODS_CD", dealCode);
							// SEQ_NO restarts at 1 for each deal and follows the order of the
							// receivers list.
							trxSendHis.set("SEQ_NO", ++idx);
							trxSendHis.set("SEND_INFO", receiverRow.getString("recv_info"));
							trxSendHis.set("ETC_INFO", receiverRow.getString("etc_info"));
							
							// recvInfo and etcInfo keep the last receiver's values. They are
							// declared outside the deal loop, so a later deal with no receivers
							// carries the previous deal's values into its deal issue row.
							recvInfo = receiverRow.getString("recv_info");
							etcInfo = receiverRow.getString("etc_info");
							
							try {
								dao.insert("deal.insertDealTrxSendHis", trxSendHis);
							} catch(Exception e) {
								logger.error("An error occurred during DB processing.", e);
								throw new ComBizException("C999");
							}
						}
					}
				}			
			
				// 딜발급내역 저장
				logger.debug("딜발급내역 저장 시작");
				
				TAData dealIssueParams = new TAData(false);
				
				if(logger.isInfoEnabled()) logger.info("새로운 딜발급번호가 생성되었습니다. [" + trxNo + "]");
				dealIssueParams.set("DEAL_ISSUE_NO", dealIssueNo);	// 딜 발급 번호
				dealIssueParams.set("TRX_NO", trxNo);	// 거래번호.
				dealIssueParams.set("CH_DEAL_GOODS_CD", dealCode);	// 딜 상품 코드
				dealIssueParams.set("CUST_ID", params.getString("cid"));	// CID
				dealIssueParams.set("STAT_CD", "1");		// 상태코드(1:전송대기, 2:전송중, 3:전송완료, 4:재전송, 99:실패)
				// Per-deal figures come from the snapshots taken before the orders loop.
				// TICKET_CNT is the sum over lines of count × tickets per unit.
				dealIssueParams.set("ISSUE_CNT", totGoodsCount - dealGoodsStart);			// 발급수량
				dealIssueParams.set("TICKET_CNT", ticketCount - dealTicketStart);	// 총 티켓수량
	
				dealIssueParams.set("USE_CNT", 0);
				dealIssueParams.set("SEND_DIV_CD", sendType);
				// Keep-only orders ("0") store blank send fields and SEND_STAT_CD 0. Other send
				// types record the last receiver and SEND_STAT_CD 1.
				if(StringUtils.equals(sendType, "0")) {
					dealIssueParams.set("SEND_INFO", "");
					dealIssueParams.set("SEND_STAT_CD", "0");
					dealIssueParams.set("ETC_INFO", "");
				} else {
					dealIssueParams.set("SEND_INFO", recvInfo);
					dealIssueParams.set("SEND_STAT_CD", "1");	//1.발송대기,2.발송중(미사용),3.발송완료
					dealIssueParams.set("ETC_INFO", etcInfo);
					
				}					
				
				// deal_trx_no from the partner's deal order is kept as the external issue number.
				dealIssueParams.set("EXT_DEAL_ISSUE_NO", dealOrderRow.getString("deal_trx_no"));			// 파트너 발행번호.				
				dealIssueParams.set("SHORT_URL", "");			// SHORT_URL 

				// This insert is not wrapped, so its exception propagates as the DAO raised it.
				// rollbackFor=Exception.class still rolls the whole registration back.
				dao.insert("deal.insertDealIssueHis", dealIssueParams);
			}
		}
		
		// 결제내역 저장
		int payMethodCount = 0;
		List<TAData> payments = (List<TAData>)params.get("payments");
		if (payments != null && payments.size() > 0) {
			for (TAData paymentRow : payments) {
				TAData trxPayHis = new TAData(false);
				trxPayHis.set("TRX_NO", trxNo);
				trxPayHis.set("PAY_ID", paymentRow.getString("payment_id"));
				// The amount is stored per payment as given. The header's PAY_AMT uses the
				// paymentAmount computed from the order lines instead.
				trxPayHis.set("PAY_AMT", paymentRow.getString("amount"));
				trxPayHis.set("PAY_STAT", "1");	// 1(결제), 2(취소), 3(환불)
				
				try {
					dao.insert("goods.insertTrxPayHis", trxPayHis);
					payMethodCount++;
				
				} catch(Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
			}
		}

		
		// 거래내역테이블 저장.
		TAData trxHis = new TAData(false);
		trxHis.set("TRX_NO", trxNo);
		trxHis.set("CH_CD", params.getString("channel"));	// 채널코드
		trxHis.set("TRX_DIV_CD", "3");					// 거래구분코드 : 1(메시지), 2(웹), 3(딜조회), 4(딜발행)
		trxHis.set("BUY_DIV_CD", params.getString("buy_type"));					// 구매구분코드 : 1(ONCE-개별구매), 2(MULTI-선물하기:미사용), 3(ALL-같이쓰기/딜전용)
		trxHis.set("CUST_ID", params.getString("cid"));					// 고객ID
		trxHis.set("EXT_ORDER_NO", params.getString("trx_no"));				// 외부 주문번호
		trxHis.set("PAY_DIV_CD", params.getString("pay_type"));					// 결제구분코드 : 1(CID인빌지 사용), 2(신용카드결제), 3(마일리지결제) ==> 다중사용 거살시.
		trxHis.set("SEND_DIV_CD", sendType);					// 발송구분코드 : 0(개인보관), 1(문자), 2(카카오톡)
		trxHis.set("PAY_AMT", paymentAmount);						// 결제금액
		trxHis.set("GOODS_CNT", totGoodsCount);						// 구매한 상품 수
		trxHis.set("PAY_METHOD_CNT", payMethodCount);						// 결재 방법 수
		trxHis.set("TICKET_CNT", ticketCount);						// 상품 티켓 전체 수량
		trxHis.set("STAT_CD", "1");	// 상태코드 : 1(선물수신_전송대기), 2(선물발송후_전송중:미사용), 3(선물발송 and 전송완료_선물수신완료), 4(문자수신_전송대기), 5(문자전송완료), 6(ONCE,ALL결제)
		trxHis.set("BUYER_NM", params.getString("buyer_name"));	// 구매자명
		try {
			dao.insert("goods.insertTrxHis", trxHis);
		
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return trxHis;
	}

	
	/**
	 * 거래번호에 대한 딜 일괄 발행처리
	 * 
	 * @param params
	 * @param trxHis
	 * @param dealIssueHis
	 * @return List<TAData>
	 */	
	@SuppressWarnings("unchecked")
	@Transactional(rollbackFor=Exception.class)
	public List<TAData> dealIssueTickets(TAData params, TAData trxHis, List<TAData> dealIssueHis) {

		// Everything below is located by this transaction number. trxHis must therefore be the
		// header of an already registered transaction, such as the map returned by
		// dealRegistTrxHis.
		String trxNo = trxHis.getString("TRX_NO");
		
		//=======================================================================
		// 거래 상태 변경 처리 (1:결제완료 --> 2:발급완료)
		//=======================================================================
		trxHis.set("STAT_CD", "2");
		// STAT_CD on the caller's map was changed to "2" just before this update. The caller sees
		// the new status afterwards, and every later statement that receives trxHis sees it too.
		try {
			dao.update("goods.updateTrxHis", trxHis);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		List<TAData> trxGoodsHisList = null;
		
		//=======================================================================
		// 딜 발급상태 변경 처리
		//=======================================================================
		try {
			// The deal issue rows of this transaction are updated with the same header map. This
			// runs before the sales checks, so a later G213 rolls it back as well.
			dao.update("deal.updateDealIssueStatEnd", trxHis);
		
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		//=======================================================================
		// 단일상품 발급 정보 조회
		//=======================================================================
		try {
			// The ordinary goods lines of the transaction are loaded here but issued only after
			// the deal sales checks below.
			trxGoodsHisList = dao.selectList("deal.selectDealTrxGoodsHis", trxNo);
		
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// Each deal issue row adds 1 to the deal's sales history. The deal is then reloaded by its
		// code to check the quantity limit against this row's ISSUE_CNT. No GOODS_STAT_CD is set
		// here, so the reload is filtered by status only if the row already carries that key.
		if (dealIssueHis != null && dealIssueHis.size() > 0) {
			logger.debug("딜상품 판내내역 저장 : [" + dealIssueHis.size() + "]");
			
			for (TAData dealIssueInfo : dealIssueHis) {
				sumIssueCount(dealIssueInfo.getString("CH_DEAL_GOODS_CD"), 1);

				dealIssueInfo.set("deal_code", dealIssueInfo.getString("CH_DEAL_GOODS_CD"));
				TAData dealInfo = getDealGoodsInfo(dealIssueInfo);
				
				if (StringUtils.isNotEmpty(dealInfo.getString("DEAL_GOODS_CNT")) && dealInfo.getString("DEAL_GOODS_CNT") != null) {
					logger.debug("딜상품수량 : [" + dealInfo.getLong("DEAL_GOODS_CNT") + "], 총상품구매수량 : [" + dealIssueInfo.getLong("ISSUE_CNT") + "], 총판매수량 : [" + dealInfo.getLong("DEAL_SALES_CNT") + "]");

					// Example: limit 10, DEAL_SALES_CNT 8 and ISSUE_CNT 3 give 10 < 11, so G213 is
					// thrown and every earlier update in this call rolls back. When the check
					// passes, the row's ISSUE_CNT is passed as DEAL_SALES_CNT to
					// deal.updateDealGoodsSalesCnt.
					if (dealInfo.getLong("DEAL_GOODS_CNT") < (dealIssueInfo.getLong("ISSUE_CNT") + dealInfo.getLong("DEAL_SALES_CNT"))) {
						logger.error("판매 수량을 초과 하였습니다.");
						throw new ComBizException("G213");			
					}
					dealIssueInfo.set("DEAL_SALES_CNT", dealIssueInfo.getLong("ISSUE_CNT"));
					dao.update("deal.updateDealGoodsSalesCnt", dealIssueInfo);
				}
			}
		}
		
		//=======================================================================
		// 단일상품 티켓 발행처리
		//=======================================================================
		List<TAData> tickets = new ArrayList<TAData>();
		// ticketList collects every generated ticket for the return value: ordinary goods tickets
		// first, then book tickets in book-line order.
		List<TAData> ticketList = new ArrayList<TAData>();
		
		logger.debug("단일 상품 리스트 건수 : [" + trxGoodsHisList.size() + "]");
		if (trxGoodsHisList != null && trxGoodsHisList.size() > 0) {
			
			List<TAData> trxSendHisList = null;
			
			logger.debug("단일 상품 발급 시작");
			for (TAData trxGoodsHis : trxGoodsHisList) {
				List<TAData> addTickets = new ArrayList<TAData>();
				
				try {
					trxGoodsHis.set("CH_DEAL_GOODS_CD", trxGoodsHis.getString("CH_DEAL_GOODS_CD"));
					trxSendHisList = dao.selectList("deal.selectDealTrxSendsHis", trxGoodsHis);
				} catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
				
				for (int i = 0; i < trxGoodsHis.getInt("GOODS_CNT"); i++) {
					
					TAData trxSendHis = null;
					
					// Send row i is used for unit i, falling back to the last send row when there
					// are fewer rows than units. Example: 3 units and 2 send rows use rows 0, 1
					// and 1. With no send rows, trxSendHis stays null.
					if (trxSendHisList != null && trxSendHisList.size() > 0) trxSendHis = trxSendHisList.get(Math.min(i, trxSendHisList.size() - 1));
					
					TAData issueHis =  goodsService.generateTicketHis(params, trxHis, trxGoodsHis, trxSendHis);
					// Brand id and name are copied from the goods line onto the ticket, so the
					// returned list carries them.
					issueHis.set("BRND_ID", trxGoodsHis.getString("BRND_ID"));
					issueHis.set("BRND_NM", trxGoodsHis.getString("BRND_NM"));
					ticketList.add(issueHis);
					addTickets.add(issueHis);
					
					try {
						//===============================================================
						// 전문 타입에 따른 빌링 이력 데이터 생성
						//===============================================================
						String useDivInfo = "";
						// USE_DIV_INFO prefers reqId from the request and falls back to cid when
						// reqId is empty or missing.
						if(StringUtils.isNotEmpty(params.getString("reqId"))) {
							logger.debug("reqId가 있음");
							useDivInfo = params.getString("reqId");
						} else {
							logger.debug("reqId가 없음");
							useDivInfo = params.getString("cid");
						}
						logger.debug("useDivInfo : ["+ useDivInfo +"]");
						
						issueHis.set("TRX_DIV_CD", "1");
						issueHis.set("USE_DIV_CD", "0");
						issueHis.set("USE_DIV_INFO", useDivInfo);
						dao.update("goods.insertUseHis", issueHis);
					
					} catch(Exception e) {
						logger.error("An error occurred during DB processing.", e);
						throw new ComBizException("C999");
					}
				}
				
				//===============================================================
				// 딜 거래내역에 티켓번호 업데이트
				//===============================================================
				List<TAData> trxDealGoodsHisList = null;
				
				try {
					// The per-unit deal rows of this goods line are paired by index with
					// addTickets, so row i receives ticket i's TICKET_NO. The query must return no
					// more rows than tickets were generated for the line, in the order the units
					// were written. The goods' issue count then grows by the number of tickets
					// generated.
					trxDealGoodsHisList = dao.selectList("deal.selectTrxDealGoodsInfo", trxGoodsHis);
				
				} catch(Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
				
				if (trxDealGoodsHisList != null && trxDealGoodsHisList.size() > 0) {
					
					for(int i = 0; i < trxDealGoodsHisList.size(); i++) {
						TAData rowInfo = trxDealGoodsHisList.get(i);
						TAData trxDealGoodsInfo= new TAData();
						trxDealGoodsInfo.set("TRX_NO", rowInfo.getString("TRX_NO"));
						trxDealGoodsInfo.set("CH_GOODS_CD", rowInfo.getString("CH_GOODS_CD"));
						trxDealGoodsInfo.set("CH_DEAL_GOODS_CD",rowInfo.getString("CH_DEAL_GOODS_CD"));
						trxDealGoodsInfo.set("SEQ_NO", rowInfo.getString("SEQ_NO"));
						trxDealGoodsInfo.set("TICKET_NO", addTickets.get(i).getString("TICKET_NO"));
						
						dao.update("deal.updateDealTrxGoodsHis",trxDealGoodsInfo);
					}
				}
				
				// 상품판매내역에 발급수 합산
				goodsService.sumIssueCount(trxGoodsHis.getString("CH_GOODS_CD"), addTickets.size());
			}
		}
		
		//=======================================================================
		// 북상품 발급처리
		//=======================================================================
		List<TAData> trxBookGoodsHisList = null;
		
		try {
			// Book lines are handled after the goods lines. Each book code is read again through
			// BooksService, and a missing book aborts with G001.
			trxBookGoodsHisList = dao.selectList("books.selectTrxBookGoodsHis", trxNo);
		
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		logger.debug("북 상품 리스트 건수 : [" + trxBookGoodsHisList.size() + "]");
		
		if (trxBookGoodsHisList != null && trxBookGoodsHisList.size() > 0) {
			List<TAData> trxSendHisList = null;
			logger.debug("북 상품 발급 시작");
			for (TAData trxBookGoodsHis : trxBookGoodsHisList) {
				String bookGoodsCode = trxBookGoodsHis.getString("CH_BOOK_GOODS_CD");
				
				TAData queryParams = new TAData(false);
				queryParams.set("goods_code", bookGoodsCode);
				TAData booksInfo = booksService.getBooksInfo(queryParams);
				if (booksInfo == null) {
					logger.warn("invalid books code. [" + bookGoodsCode + "]");
					throw new ComBizException("G001");
				}
				
				try {
					trxBookGoodsHis.set("CH_DEAL_GOODS_CD", trxBookGoodsHis.getString("CH_DEAL_GOODS_CD"));
					trxSendHisList = dao.selectList("deal.selectDealTrxSendsHis", trxBookGoodsHis);
				} catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
				
                logger.debug("상품 갯수 : [ " + trxBookGoodsHis.getInt("GOODS_CNT") + "]");
				
                List<TAData> issueNos = new ArrayList<TAData>();
                
				// Each purchased book unit gets its own book issue number and its own set of
				// tickets from generateTickets. The issue numbers are kept in issueNos in unit
				// order.
				for (int i = 0; i < trxBookGoodsHis.getInt("GOODS_CNT"); i++) {
					
					TAData trxSendHis = null;
					
					if (trxSendHisList != null && trxSendHisList.size() > 0) trxSendHis = trxSendHisList.get(Math.min(i, trxSendHisList.size() - 1));
					
					String bookIssueNo = StringUtils.replace(UUIDUtils.generateUUID(), "-", "");
					tickets = this.generateTickets(params, trxHis, booksInfo, trxBookGoodsHis, trxSendHis, bookIssueNo);
					
					for(TAData ticketInfo : tickets){
						ticketList.add(ticketInfo);
					}
					
					TAData issueInfo = new TAData();
					issueInfo.set("BOOK_ISSUE_NO", bookIssueNo);
					issueNos.add(issueInfo);
					
				}
				
				List<TAData> trxDealBookGoodsHisList = null;
				
				try {
					// CH_GOODS_CD is overwritten with the book code, so the same
					// selectTrxDealGoodsInfo statement finds the book's per-unit deal rows. Row i
					// then receives issueNos[i], so there must be no more rows than units.
					trxBookGoodsHis.set("CH_GOODS_CD", trxBookGoodsHis.getString("CH_BOOK_GOODS_CD"));
					trxDealBookGoodsHisList = dao.selectList("deal.selectTrxDealGoodsInfo", trxBookGoodsHis);
				
				} catch(Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
				
				if(trxDealBookGoodsHisList != null && trxDealBookGoodsHisList.size() > 0) {
					for(int i = 0; i < trxDealBookGoodsHisList.size(); i++) {
						TAData rowInfo = trxDealBookGoodsHisList.get(i);
						TAData trxDealBookGoodsInfo = new TAData();
						
						trxDealBookGoodsInfo.set("TRX_NO", rowInfo.getString("TRX_NO"));
						trxDealBookGoodsInfo.set("CH_GOODS_CD", rowInfo.getString("CH_GOODS_CD"));
						trxDealBookGoodsInfo.set("CH_DEAL_GOODS_CD", rowInfo.getString("CH_DEAL_GOODS_CD"));
						trxDealBookGoodsInfo.set("SEQ_NO", rowInfo.getString("SEQ_NO"));
						trxDealBookGoodsInfo.set("BOOK_ISSUE_NO", issueNos.get(i).getString("BOOK_ISSUE_NO"));
						
						dao.update("deal.updateDealTrxBookGoodsHis",trxDealBookGoodsInfo);
					}
					
				}
				// The book's issue count grows by the line's GOODS_CNT, one for each book issue
				// number generated above.
				booksService.sumIssueCount(bookGoodsCode, trxBookGoodsHis.getInt("GOODS_CNT"));
			}
		}
		
		//=======================================================================
		// 결제내역 상태 업데이트
		//=======================================================================
		List<TAData> payments = (List<TAData>)params.get("payments");
		// Payment rows are matched through the request's payments list, not through the stored
		// rows, so the caller must resend payment_id and payment_no. A request without payments
		// leaves the payment rows untouched.
		if (payments != null && payments.size() > 0) {
			for (TAData paymentRow : payments) {
				TAData trxPayHis = new TAData(false);
				trxPayHis.set("TRX_NO", trxNo);
				trxPayHis.set("PAY_ID", paymentRow.getString("payment_id"));
				trxPayHis.set("PAY_NO", paymentRow.getString("payment_no"));
				trxPayHis.set("PAY_STAT", "2");	// 1(결제), 2(취소 - updateTrxPayStatHis에서 변경 처리 됨.), 3(환불)
				
				try {
					dao.insert("goods.updateTrxPayStatHis", trxPayHis);
				} catch(Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
			}
		}
		
		// 수수료 정산 여부 처리
		TAData feeInfo = dao.select("goods.selectFeeInfo", trxHis);
		// Fees are looked up by the header. A brand marked STLT_TARGET_YN Y has its channel and
		// brand fees copied and STLT_YN set to N; any other value zeroes both fees and sets E.
		// When no fee row exists, no settlement update is made, and this lookup sits outside any
		// try block.
		if (feeInfo != null) {
			logger.debug("정산 처리 대상 브랜드 여부 : [" + feeInfo.getString("STLT_TARGET_YN") + "]");
			if (StringUtils.equals(feeInfo.getString("STLT_TARGET_YN"), "Y")) {
				trxHis.set("CH_FEE", feeInfo.getString("CH_FEE"));
				trxHis.set("BRND_FEE", feeInfo.getString("BRND_FEE"));
				trxHis.set("STLT_YN", "N");
			} else {
				trxHis.set("CH_FEE", "0");
				trxHis.set("BRND_FEE", "0");
				trxHis.set("STLT_YN", "E");
			}
			
			dao.update("goods.updateTrxStltYn", trxHis);
		}
		
		return ticketList;
	}
	/**
	 * 거래번호에 대한 딜 일괄 발행처리(거래없이)
	 * 
	 * @param params
	 * @param trxHis
	 * @return List<TAData>
	 */	
	@SuppressWarnings("unchecked")
	public List<TAData> dealIssueTicketsNoTran(TAData params, TAData trxHis) {
		// Follows dealIssueTickets but has no transaction annotation of its own, skips the deal
		// quantity check, and handles partner pins and message skipping per unit. issue and
		// extRegistTrxHisMulti call it from inside their own transactions.
		String trxNo = trxHis.getString("TRX_NO");
		
		//=======================================================================
		// 거래 상태 변경 처리 (1:결제완료 --> 2:발급완료)
		//=======================================================================
		trxHis.set("STAT_CD", "2");
		
		try {
			dao.update("goods.updateTrxHis", trxHis);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		List<TAData> trxGoodsHisList = null;
		
		//=======================================================================
		// 딜 발급상태 변경 처리
		//=======================================================================
		try {
			dao.update("deal.updateDealIssueStatEnd", trxHis);
		
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		//=======================================================================
		// 단일상품 발급 정보 조회
		//=======================================================================
		try {
			trxGoodsHisList = dao.selectList("deal.selectDealTrxGoodsHis", trxNo);

		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		//=======================================================================
		// 단일상품 티켓 발행처리
		//=======================================================================
		List<TAData> tickets = new ArrayList<TAData>();
		List<TAData> ticketList = new ArrayList<TAData>();
		
		logger.debug("단일 상품 리스트 건수 : [" + trxGoodsHisList.size() + "]");
		if (trxGoodsHisList != null && trxGoodsHisList.size() > 0) {
			
			List<TAData> trxSendHisList = null;
			
			logger.debug("단일 상품 발급 시작");
			for (TAData trxGoodsHis : trxGoodsHisList) {
				
				List<TAData> addTickets = new ArrayList<TAData>();
				
				try {
					trxGoodsHis.set("CH_DEAL_GOODS_CD", trxGoodsHis.getString("CH_DEAL_GOODS_CD"));
					trxSendHisList = dao.selectList("deal.selectDealTrxSendsHis", trxGoodsHis);
				} catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
				for (int i = 0; i < trxGoodsHis.getInt("GOODS_CNT"); i++) {
					
					TAData trxSendHis = null;
					if (trxSendHisList != null && trxSendHisList.size() > 0) {
						// Every unit uses the first send row. MSG_SKIP on params becomes Y for the
						// units after the first and empty for the first, but only when send rows
						// exist; otherwise the value left by an earlier goods line stays on
						// params.
						trxSendHis = trxSendHisList.get(0);
						params.set("MSG_SKIP", (i > 0) ? "Y" : "");
					}
					
					// pinNo is cleared for each unit, then taken by unit index from ETC_INFO split
					// on "|". Example: ETC_INFO "A1|B2" with GOODS_CNT 3 gives A1, B2 and then an
					// empty pin. StringUtils.split drops empty tokens, so "A1||B2" also yields
					// only two pins.
					params.set("pinNo", "");
					if (StringUtils.isNotEmpty(trxGoodsHis.getString("ETC_INFO")) && trxGoodsHis.getString("ETC_INFO") != null) {
						String[] extIssueNoArray = StringUtils.split(trxGoodsHis.getString("ETC_INFO"),"|");
						if (i < extIssueNoArray.length) {
							logger.debug("제휴처에서 핀번호가 셋팅되어 들어 오는 경우 입니다. [" + extIssueNoArray[i] + "]");
							params.set("pinNo", extIssueNoArray[i]);
						}
					}
						
					TAData issueHis =  goodsService.generateTicketHis(params, trxHis, trxGoodsHis, trxSendHis);
					issueHis.set("BRND_ID", trxGoodsHis.getString("BRND_ID"));
					issueHis.set("BRND_NM", trxGoodsHis.getString("BRND_NM"));
					// GOODS_CD is set here as well, matching the book tickets built in
					// generateTickets.
					issueHis.set("GOODS_CD", trxGoodsHis.getString("CH_GOODS_CD"));
					
					ticketList.add(issueHis);
					addTickets.add(issueHis);
					
					try {
						//===============================================================
						// 전문 타입에 따른 빌링 이력 데이터 생성
						//===============================================================
						String useDivInfo = "";
						if(StringUtils.isNotEmpty(params.getString("reqId"))) {
							logger.debug("reqId가 있음");
							useDivInfo = params.getString("reqId");
						} else {
							logger.debug("reqId가 없음");
							useDivInfo = params.getString("cid");
						}
						logger.debug("useDivInfo : ["+ useDivInfo +"]");
						
						issueHis.set("TRX_DIV_CD", "1");
						issueHis.set("USE_DIV_CD", "0");
						issueHis.set("USE_DIV_INFO", useDivInfo);
						dao.update("goods.insertUseHis", issueHis);
					
					} catch(Exception e) {
						logger.error("An error occurred during DB processing.", e);
						throw new ComBizException("C999");
					}
					
					// 상품판매내역에 발급수 합산
					goodsService.sumIssueCount(trxGoodsHis.getString("CH_GOODS_CD"), 1);
				}
				
				List<TAData> trxDealGoodsHisList = null;
				
				try {
					trxDealGoodsHisList = dao.selectList("deal.selectTrxDealGoodsInfo", trxGoodsHis);
				
				} catch(Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
				
				// Index pairing works as in dealIssueTickets: deal row i takes ticket i, so more
				// rows than tickets would fail on addTickets.get(i). After the pairing, the deal's
				// sales history gets 1 per goods line. The goods issue count was already raised by
				// one for each ticket inside the unit loop.
				if(trxDealGoodsHisList != null && trxDealGoodsHisList.size() > 0) {
					
					for(int i = 0; i < trxDealGoodsHisList.size(); i++) {
						TAData rowInfo = trxDealGoodsHisList.get(i);
						TAData trxDealGoodsInfo = new TAData();
						
						trxDealGoodsInfo.set("TRX_NO", rowInfo.getString("TRX_NO"));
						trxDealGoodsInfo.set("CH_GOODS_CD", rowInfo.getString("CH_GOODS_CD"));
						trxDealGoodsInfo.set("CH_DEAL_GOODS_CD",rowInfo.getString("CH_DEAL_GOODS_CD"));
						trxDealGoodsInfo.set("SEQ_NO", rowInfo.getString("SEQ_NO"));
						trxDealGoodsInfo.set("TICKET_NO", addTickets.get(i).getString("TICKET_NO"));
						
						dao.update("deal.updateDealTrxGoodsHis", trxDealGoodsInfo);
					}
				}
				
				// 딜상품판매내역에 발급수 +1
				sumIssueCount(trxGoodsHis.getString("CH_DEAL_GOODS_CD"), 1);
			}
		}
		
		//=======================================================================
		// 북상품 발급처리
		//=======================================================================
		List<TAData> trxBookGoodsHisList = null;
		
		try {
			trxBookGoodsHisList = dao.selectList("books.selectTrxBookGoodsHis", trxNo);
		
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		logger.debug("북 상품 리스트 건수 : [" + trxBookGoodsHisList.size() + "]");
		
		if (trxBookGoodsHisList != null && trxBookGoodsHisList.size() > 0) {
			List<TAData> trxSendHisList = null;
			logger.debug("북 상품 발급 시작");
			for (TAData trxBookGoodsHis : trxBookGoodsHisList) {
				String bookGoodsCode = trxBookGoodsHis.getString("CH_BOOK_GOODS_CD");
				
				TAData queryParams = new TAData(false);
				queryParams.set("goods_code", bookGoodsCode);
				TAData booksInfo = booksService.getBooksInfo(queryParams);
				
				if (booksInfo == null) {
					logger.warn("invalid books code. [" + bookGoodsCode + "]");
					throw new ComBizException("G001");
				}
				
				try {
					trxBookGoodsHis.set("CH_DEAL_GOODS_CD", trxBookGoodsHis.getString("CH_DEAL_GOODS_CD"));
					trxSendHisList = dao.selectList("deal.selectDealTrxSendsHis", trxBookGoodsHis);
				} catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
				
                logger.debug("상품 갯수 : [ " + trxBookGoodsHis.getInt("GOODS_CNT") + "]");
				
                List<TAData> issueNos = new ArrayList<TAData>();
                
				for (int i = 0; i < trxBookGoodsHis.getInt("GOODS_CNT"); i++) {
					
					TAData trxSendHis = null;					
					// Book units pick their send row by index, with the last-row fallback, unlike
					// the goods units above, which always use the first row.
					if (trxSendHisList != null && trxSendHisList.size() > 0) trxSendHis = trxSendHisList.get(Math.min(i, trxSendHisList.size() - 1));					
					
					String bookIssueNo = StringUtils.replace(UUIDUtils.generateUUID(), "-", "");
					tickets = this.generateTickets(params, trxHis, booksInfo, trxBookGoodsHis, trxSendHis, bookIssueNo);
					
					for(TAData ticketInfo : tickets){
						ticketList.add(ticketInfo);
					}
					
					TAData issueInfo = new TAData();
					issueInfo.set("BOOK_ISSUE_NO", bookIssueNo);
					
					issueNos.add(issueInfo);					
				}
				
				List<TAData> trxDealBookGoodsHisList = null;
				
				try {
					trxBookGoodsHis.set("CH_GOODS_CD", trxBookGoodsHis.getString("CH_BOOK_GOODS_CD"));
					trxDealBookGoodsHisList = dao.selectList("deal.selectTrxDealGoodsInfo", trxBookGoodsHis);
				
				} catch(Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
				
				if(trxDealBookGoodsHisList != null && trxDealBookGoodsHisList.size() > 0) {
					for(int i = 0; i < trxDealBookGoodsHisList.size(); i++) {
						TAData rowInfo = trxDealBookGoodsHisList.get(i);
						TAData trxDealBookGoodsInfo = new TAData();
						
						trxDealBookGoodsInfo.set("TRX_NO", rowInfo.getString("TRX_NO"));
						trxDealBookGoodsInfo.set("CH_GOODS_CD", rowInfo.getString("CH_GOODS_CD"));
						trxDealBookGoodsInfo.set("CH_DEAL_GOODS_CD", rowInfo.getString("CH_DEAL_GOODS_CD"));
						trxDealBookGoodsInfo.set("SEQ_NO", rowInfo.getString("SEQ_NO"));
						trxDealBookGoodsInfo.set("BOOK_ISSUE_NO", issueNos.get(i).getString("BOOK_ISSUE_NO"));
						
						dao.update("deal.updateDealTrxBookGoodsHis",trxDealBookGoodsInfo);
					}				
				}
				booksService.sumIssueCount(bookGoodsCode, trxBookGoodsHis.getInt("GOODS_CNT"));
			}
		}
		
		//=======================================================================
		// 결제내역 상태 업데이트
		//=======================================================================
		List<TAData> payments = (List<TAData>)params.get("payments");
		if (payments != null && payments.size() > 0) {
			for (TAData paymentRow : payments) {
				TAData trxPayHis = new TAData(false);
				trxPayHis.set("TRX_NO", trxNo);
				trxPayHis.set("PAY_ID", paymentRow.getString("payment_id"));
				trxPayHis.set("PAY_NO", paymentRow.getString("payment_no"));
				trxPayHis.set("PAY_STAT", "2");	// 1(결제), 2(취소 - updateTrxPayStatHis에서 변경 처리 됨.), 3(환불)
				
				try {
					dao.insert("goods.updateTrxPayStatHis", trxPayHis);
				} catch(Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
			}
		}
		
		// 수수료 정산 여부 처리
		TAData feeInfo = dao.select("goods.selectFeeInfo", trxHis);
		if (feeInfo != null) {
			logger.debug("정산 처리 대상 브랜드 여부 : [" + feeInfo.getString("STLT_TARGET_YN") + "]");
			if (StringUtils.equals(feeInfo.getString("STLT_TARGET_YN"), "Y")) {
				trxHis.set("CH_FEE", feeInfo.getString("CH_FEE"));
				trxHis.set("BRND_FEE", feeInfo.getString("BRND_FEE"));
				trxHis.set("STLT_YN", "N");
			} else {
				trxHis.set("CH_FEE", "0");
				trxHis.set("BRND_FEE", "0");
				trxHis.set("STLT_YN", "E");
			}
			
			dao.update("goods.updateTrxStltYn", trxHis);
		}
		// Returns the goods tickets followed by the book tickets.
		return ticketList;
	}
	
	/**
	 * 북상품 티켓 발행처리
	 * 
	 * @param params
	 * @param trxHis
	 * @param booksInfo
	 * @param goodsInfo
	 * @param trxSendHis
	 * @param bookIssueNo
	 * @return List<TAData>
	 */	
	@SuppressWarnings("unchecked")
	public List<TAData> generateTickets(TAData params, TAData trxHis, TAData booksInfo, TAData goodsInfo, TAData trxSendHis, String bookIssueNo) {
		
		List<TAData> bookGoodsList = null;
		
		try {
			// Reads the component rows of the book product by the line's CH_BOOK_GOODS_CD. The
			// goodsInfo argument here is a transaction book goods row, not catalog goods.
			bookGoodsList = dao.selectList("books.selectTrxBooksGoodsList", goodsInfo.getString("CH_BOOK_GOODS_CD"));
		
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		int ticketCount = 0;

		// The ticket count depends on GOODS_DIV_CD. "1" means one ticket per component row, so 4
		// rows give 4 tickets; any other value uses the catalog GOODS_CNT, for instance 5.
		if (StringUtils.equals(booksInfo.getString("GOODS_DIV_CD"), "1")) {
			ticketCount = bookGoodsList.size();
		} else {
			ticketCount = booksInfo.getInt("GOODS_CNT");
		}
		
		
		int issueCnt = 0;
		// ISSUE_CNT equals the ticket count only when ISSUE_DIV_CD is "1", and is 0 otherwise.
		if (StringUtils.equals(booksInfo.getString("ISSUE_DIV_CD"), "1")) {
			issueCnt = ticketCount;		//최대 발행 건수
		}
		
		String trxNo = trxHis.getString("TRX_NO");
		
		if(logger.isInfoEnabled()) logger.info("새로운 북 발행 번호가 생성되었습니다. [" + bookIssueNo + "]");
		
		//=========================================================
		// 거래 북 상품 발행내역 데이터 저장
		//=========================================================
		TAData bookIssueHis = new TAData(false);
		
		try {
			bookIssueHis.set("BOOK_ISSUE_NO", bookIssueNo);				// BOOK_ISSUE_NO
			bookIssueHis.set("TRX_NO", trxNo);							// 거래번호
			bookIssueHis.set("CH_BOOK_GOODS_CD", goodsInfo.getString("CH_BOOK_GOODS_CD"));		// 채널북상품코드
			bookIssueHis.set("CUST_ID", trxHis.getString("CUST_ID"));	// CID
			bookIssueHis.set("STAT_CD", "1"); 							// 상태코드: 1(발급완료), 2(취소완료), 3(취소실패)
			bookIssueHis.set("TICKET_CNT", ticketCount);				// 티켓 수량
			bookIssueHis.set("ISSUE_CNT", issueCnt);					// 발행가능한 수량(북상품 수량만 해당)
			bookIssueHis.set("USE_CNT", 0);								// 사용 건수
			bookIssueHis.set("RETRY_CNT", 0);							// 재전송 건수
			bookIssueHis.set("SEND_DIV_CD", trxHis.getString("SEND_DIV_CD")); // 발송구분(0-개인보관Only, 1-문자전송, 2-카카오)
			// Send fields follow the header's SEND_DIV_CD. "0" stores blanks with status 0. Other
			// types copy the chosen send row with status 1, or store blanks with status 0 when
			// there is no send row.
			if(StringUtils.equals(trxHis.getString("SEND_DIV_CD"),"0")) {
				bookIssueHis.set("SEND_INFO", "");
				bookIssueHis.set("SEND_STAT_CD", "0");     //발송상태(0-전송대기Only,1-전송완료,2-전송실패)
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

			// URL 생성 여부 체크
			TAData sendInfoParams = new TAData(false);
			sendInfoParams.set("CH_CD", trxHis.getString("CH_CD"));
			sendInfoParams.set("MSG_DIV_CD", trxHis.getString("TRX_DIV_CD"));
			sendInfoParams.set("CH_BOOK_GOODS_CD", goodsInfo.getString("CH_BOOK_GOODS_CD"));
			// Message settings for this channel, transaction type and book code decide whether a
			// short URL is made. A missing settings row is only logged, and the issue record is
			// then saved without SHORT_URL.
			TAData sendInfo = dao.select("books.selectBooksMsgSendInfo", sendInfoParams);
			
			if(sendInfo == null) {
				logger.warn("메세지 발송 정보가 없습니다. [" + trxHis.getString("CH_CD") + "][" + trxHis.getString("TRX_DIV_CD") + "]");
			} else {
				if (StringUtils.equals(sendInfo.getString("SHORT_URL_YN"), "Y")) {
					// GOODS_CONN_URL is preferred, with CONN_URL used when it is empty. The
					// trimmed base gets tid (the book issue number), gt=u, cid and type appended
					// as query parameters before HttpUtil.getShortUrl shortens it.
					String conn_url = sendInfo.getString("GOODS_CONN_URL");
					if(StringUtils.isEmpty(conn_url)) {
						conn_url = sendInfo.getString("CONN_URL");
					}
					logger.debug("conn_url : " + conn_url);
					
					String connUrl = StringUtils.trimToEmpty(conn_url);
							
					String longUrl = connUrl + "?tid=" + bookIssueNo + "&gt=u" +
													"&cid=" + trxHis.getString("CUST_ID") + 
													"&type=" + trxHis.getString("TRX_DIV_CD");
					// SHORT URL 생성
					String shortUrl = HttpUtil.getShortUrl(longUrl);
					bookIssueHis.set("SHORT_URL", shortUrl);
				}
			}
			
			// The issue row is inserted inside the same try as the URL call. A failure in either
			// becomes C999, and no tickets are issued for this unit.
			dao.insert("books.insertBookIssueHis", bookIssueHis);
			
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		List<TAData> tickets = new ArrayList<TAData>();
	
		
		// With GOODS_DIV_CD "1", one ticket is issued per component row, carrying that row's
		// brand. Otherwise GOODS_CNT tickets are all issued from the first component row, which
		// needs bookGoodsList to hold at least one row. Every ticket carries the same bookIssueNo.
		if (StringUtils.equals(booksInfo.getString("GOODS_DIV_CD"), "1")) {
			
			for (TAData bookGoodsInfo : bookGoodsList) {

				TAData bookTicketHis = booksService.issueTicket(trxHis, bookGoodsInfo, bookIssueNo);
				bookTicketHis.set("BRND_ID", bookGoodsInfo.getString("BRND_ID"));
				bookTicketHis.set("BRND_NM", bookGoodsInfo.getString("BRND_NM"));
				bookTicketHis.set("GOODS_CD", bookGoodsInfo.getString("CH_BOOK_GOODS_CD"));
				
				tickets.add(bookTicketHis);
				
			}
			return tickets;
		} else {
			for (int i = 0; i < booksInfo.getInt("GOODS_CNT"); i++) {
				TAData bookTicketHis = booksService.issueTicket(trxHis, bookGoodsList.get(0), bookIssueNo);
				bookTicketHis.set("BRND_ID", bookGoodsList.get(0).getString("BRND_ID"));
				bookTicketHis.set("BRND_NM", bookGoodsList.get(0).getString("BRND_NM"));
				bookTicketHis.set("GOODS_CD", bookGoodsList.get(0).getString("CH_BOOK_GOODS_CD"));
				
				tickets.add(bookTicketHis);
			}
			return tickets;
		}
	}
	
	/**
	 * 딜 직접 및 선물 구매내역를 조회
	 * 
	 * @param params
	 * @return List<TAData>
	 */	
	@SuppressWarnings("unchecked")
	public List<TAData> getDealGoodsBuyHis(TAData params) {
		
		List<TAData> dealGoodsBuyList = null;

		try {
			
			// CUST_ID and CH_CD are written into the caller's map, which is then passed whole to
			// the query. The caller's map is therefore changed, and any other keys it holds reach
			// the statement too.
			params.set("CUST_ID", params.getString("cid"));
			params.set("CH_CD", params.getString("channel"));
			dealGoodsBuyList = dao.selectList("deal.selectDealGoodsBuyList", params);

		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return dealGoodsBuyList;
	}
	
	/**
	 * 딜 상품 이미지 리스트 조회
	 * 
	 * @param params
	 * @return List<TAData>
	 */	
	@SuppressWarnings("unchecked")
	public List<TAData> getDealGoodsImgList(TAData params) {
		List<TAData> goodsImgList = null;
		
		try {
			TAData queryParams = new TAData(false);
			// The deal code is sent as GOODS_CD, alongside the image and goods division codes
			// taken as given.
			queryParams.set("GOODS_CD", params.getString("deal_code"));
			queryParams.set("IMG_DIV_CD", params.getString("img_div_cd"));
			queryParams.set("GOODS_DIV_CD", params.getString("goods_div_cd"));
			
			goodsImgList = dao.selectList("deal.selectDealGoodsImgList", queryParams);

		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return goodsImgList;
	}

	/**
	 * 딜 상품 브랜드 리스트 조회
	 * 
	 * @param params
	 * @return List<TAData>
	 */	
	@SuppressWarnings("unchecked")
	public List<TAData> getDealGoodsBrndInfo(TAData params) {
		List<TAData> dealGoodsBrndList = null;
		
		try {
			// Writes CH_DEAL_GOODS_CD into the caller's map before passing the whole map on.
			params.set("CH_DEAL_GOODS_CD", params.getString("deal_code"));
			
			dealGoodsBrndList = dao.selectList("deal.selectDealGoodsBrndInfo", params);

		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return dealGoodsBrndList;
	}

	/**
	 * 딜 직접 및 선물구매시 해당 구매내역 상세 내역 조회
	 * 
	 * @param params
	 * @return TAData
	 */	
	public TAData getDealGoodsBuyDetail(TAData params) {
		TAData mcntInfo = null;
		
		try {
			TAData queryParams = new TAData(false);
			// channel, cid, trx_no, deal_code and goods_code map to a single-row lookup. The book
			// variant below builds the same map for a different statement.
			queryParams.set("CH_CD", params.getString("channel"));
			queryParams.set("CUST_ID", params.getString("cid"));
			queryParams.set("TRX_NO", params.getString("trx_no"));		// 구매(거래)번호
			queryParams.set("CH_DEAL_GOODS_CD", params.getString("deal_code"));		// 딜상품코드
			queryParams.set("CH_GOODS_CD", params.getString("goods_code"));
			
			mcntInfo = dao.select("deal.selectDealGoodsBuyDetail", queryParams);

		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return mcntInfo;
	}
	
	/**
	 * 딜 직접 및 선물구매시 해당 북 구매내역 상세 내역 조회
	 * 
	 * @param params
	 * @return TAData
	 */	
	public TAData getDealBookGoodsBuyDetail(TAData params) {
		TAData mcntInfo = null;
		
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("CH_CD", params.getString("channel"));
			queryParams.set("CUST_ID", params.getString("cid"));
			queryParams.set("TRX_NO", params.getString("trx_no"));		// 구매(거래)번호
			queryParams.set("CH_DEAL_GOODS_CD", params.getString("deal_code"));		// 딜상품코드
			queryParams.set("CH_GOODS_CD", params.getString("goods_code"));
			
			mcntInfo = dao.select("deal.selectDealBookGoodsBuyDetail", queryParams);

		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return mcntInfo;
	}
	
	/**
	 * 딜 직접 및 선물구매시 해당 구매내역 티켓 번호 조회
	 * 
	 * @param params
	 * @return List<TAData>
	 */	
	@SuppressWarnings("unchecked")
	public List<TAData> getDealGoodsBuyTicketHis(TAData params) {
		
		List<TAData> dealGoodsBuyTicketList = null;

		try {
			
			// The caller's map is modified in place. goods_code is sent as CH_GOODS_CD here, while
			// the book variant sends it as CH_BOOK_GOODS_CD.
			params.set("TRX_NO", params.getString("trx_no"));		// 구매(거래)번호
			params.set("CUST_ID", params.getString("cid"));					// CID
			params.set("CH_GOODS_CD", params.getString("goods_code"));					// 상품코드

			dealGoodsBuyTicketList = dao.selectList("deal.selectDealGoodsBuyTicketList", params);

		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return dealGoodsBuyTicketList;
		
	}
	
	/**
	 * 딜 직접 및 선물구매시 해당 북 구매내역 티켓 번호 조회
	 * 
	 * @param params
	 * @return List<TAData>
	 */	
	@SuppressWarnings("unchecked")
	public List<TAData> getDealBookGoodsBuyTicketHis(TAData params) {
		
		List<TAData> dealBookGoodsBuyTicketList = null;

		try {
			
			params.set("TRX_NO", params.getString("trx_no"));		// 구매(거래)번호
			params.set("CUST_ID", params.getString("cid"));					// CID
			params.set("CH_BOOK_GOODS_CD", params.getString("goods_code"));					// 상품코드

			dealBookGoodsBuyTicketList = dao.selectList("deal.selectDealBookGoodsBuyTicketList", params);

		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return dealBookGoodsBuyTicketList;
		
	}
	
	/**
	 * 딜 쿠폰 사용 정보 조회
	 * 
	 * @param params
	 * @return List<TAData>
	 */	
	@SuppressWarnings("unchecked")
	public List<TAData> getDealCpnUseInfo(TAData params) {
		
		List<TAData> dealCpnInfo = null;
		
		try {
			TAData queryParams = new TAData(false);
			// Coupon usage for one customer and one deal within the channel.
			queryParams.set("CH_CD", params.getString("channel"));
			queryParams.set("CUST_ID", params.getString("cid"));					// CID
			queryParams.set("CH_DEAL_GOODS_CD", params.getString("deal_code"));		// 딜상품코드
			
			dealCpnInfo = dao.selectList("deal.selectDealCpnUseInfo", queryParams);

		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		return dealCpnInfo;
	}
	
	/**
	 * 거래번호 대한 딜 주문취소 처리
	 * 
	 * @param params
	 * @param trxHis
	 */	
	@Transactional(rollbackFor=Exception.class)
	public void orderDealCancel(TAData params, TAData trxHis) {
		
		String trxNo = trxHis.getString("TRX_NO");
		// TRX_NO is put on params so the goods cancel path's use-count query can find the
		// transaction.
		params.set("TRX_NO", trxNo);
		
		// Goods and book cancellation each run only when the transaction has issued rows of that
		// kind, and both can run. They are called through this, so they share this method's
		// transaction, and a G206, G210 or G211 from either undoes everything.
		int dealGoodsCnt = dao.selectInt("deal.selectDealIssueGoodsCnt", trxNo);
		logger.debug("단일 상품 건수 : [" + dealGoodsCnt + "]");
		
		if (dealGoodsCnt >0) {
			orderDealGoodsCancel(params, trxHis);
		}
		
		int dealBooksCnt = dao.selectInt("deal.selectDealIssueBooksCnt", trxNo);
		logger.debug("북 상품 건수 : [" + dealBooksCnt + "]");
		
		// When both paths run, the goods path has already set trxHis STAT_CD to "3". The book
		// path's status-4 and status-5 checks then pass on the changed map.
		if (dealBooksCnt > 0) {
			orderDealBooksCancel(params, trxHis);
		}
		
		try {
			TAData issueParams = new TAData();
			issueParams.set("TRX_NO", trxNo);
			issueParams.set("STAT_CD", "3");
			dao.update("deal.updateDealIssueCancel", trxHis);
			
			
			// 딜상품판매내역 업데이트
			TAData dealInfo = dao.select("deal.selectDealGoodsCd", trxNo);
			sumIssueCancelCount(dealInfo.getString("CH_DEAL_GOODS_CD"), 1);
		
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}

	/**
	 * 거래번호 대한 주문취소 처리
	 * 
	 * @param params
	 * @param trxHis
	 */	
	@Transactional(rollbackFor=Exception.class)
	public void orderDealGoodsCancel(TAData params, TAData trxHis) {
		
		String trxNo = trxHis.getString("TRX_NO");
		
		//=======================================================================
		// 주문취소 가능 여부 체크
		//=======================================================================
		
		// 티켓 사용여부 체크
		params.set("CH_CD", params.getString("channel"));
		params.set("TRX_NO", trxNo);
		
		// Cancellation is refused with G206 if any ticket of the transaction in this channel has
		// been used. The count query reads the CH_CD and TRX_NO just set on params.
		int ticketUseCnt = dao.selectInt("goods.selectTicketUseCount", params);
		logger.debug("티켓 사용 건수 : [" + ticketUseCnt + "]");
		
		if (ticketUseCnt > 0) {
			// 오류처리. 이미 사용된 티켓이 존재하여 취소가 불가능합니다.
			logger.error("이미 사용된 티켓이 존재 하여 취소가 불가능 합니다.");
			throw new ComBizException("G206");
		}
		
		// 취소가능한 거래 상태인지 체크
		if (StringUtils.equals(trxHis.getString("STAT_CD"), "4")) {
			logger.error("일부 금액이 교환된 상품으로 취소가 불가합니다.");
			throw new ComBizException("G210");
		}
		// This and the status-4 check above read the caller's header before anything is written,
		// so a refused cancel changes nothing.
		if (StringUtils.equals(trxHis.getString("STAT_CD"), "5")) {
			logger.error("교환된 상품으로 취소가 불가합니다.");
			throw new ComBizException("G211");
		}
		
		//=======================================================================
		// 거래 상태 업데이트 ==> 3(취소)으로.
		//=======================================================================
		trxHis.set("STAT_CD", "3");

		try {
			// The transaction is stored with STAT_CD 3 through goods.updateTrxHisCncl.
			dao.update("goods.updateTrxHisCncl", trxHis);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		//=======================================================================
		// 딜상품 취소처리
		//=======================================================================
		List<TAData> ticketList = null;
		try {
			
			TAData queryParams = new TAData(false);
			queryParams.set("CH_CD", params.getString("channel"));
			queryParams.set("TRX_NO", trxNo);
			
			ticketList = dao.selectList("goods.selectTicketListByTrxNo", queryParams);
		
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		if (ticketList != null && ticketList.size() > 0) {
			// Each ticket is set to STAT_CD 2, its goods' cancel count grows by 1, and a
			// use-history row is inserted with TRX_DIV_CD 2, USE_DIV_CD 3 and the request's
			// useInfo. Example: a line of 3 tickets adds 3 to that goods' cancel count.
			for (TAData ticketHis : ticketList) {
				// 상품별 티켓상태 업데이트
				ticketHis.set("STAT_CD", "2");	// 상태코드 업데이트
				try {
					dao.update("goods.updateTicketHisForStatus", ticketHis);
				} catch(Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
				
				// 상품판매내역 업데이트
				goodsService.sumIssueCancelCount(ticketHis.getString("CH_GOODS_CD"), 1);
				
				// 이력 저장
				try {
					ticketHis.set("TRX_DIV_CD", "2");
					ticketHis.set("USE_DIV_CD", "3");
					ticketHis.set("USE_DIV_INFO", params.getString("useInfo"));
					dao.insert("goods.insertUseHis", ticketHis);
				
				} catch(Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
			}
		}
	}

	/**
	 * 거래번호 대한 북상품 주문취소 처리
	 * 
	 * @param params
	 * @param trxHis
	 */	
	@Transactional(rollbackFor=Exception.class)
	public void orderDealBooksCancel(TAData params, TAData trxHis) {
		
		String trxNo = trxHis.getString("TRX_NO");
		
		//=======================================================================
		// 주문취소 가능 여부 체크
		//=======================================================================
		// 티켓 사용여부 체크
		int ticketBooksUseCnt = dao.selectInt("books.selectBookIssueUseCount", trxNo);
		logger.debug("티켓 사용 건수 : [" + ticketBooksUseCnt + "]");
		
		// Book cancellation counts usage across the book issues of the transaction, then applies
		// the same status-4 and status-5 guards as the goods path.
		if (ticketBooksUseCnt > 0) {
			// 오류처리. 이미 사용된 티켓이 존재하여 취소가 불가능합니다.
			logger.error("이미 사용된 티켓이 존재 하여 취소가 불가능 합니다.");
			throw new ComBizException("G206");
		}
		
		// 취소가능한 거래 상태인지 체크
		if (StringUtils.equals(trxHis.getString("STAT_CD"), "4")) {
			logger.error("일부 금액이 교환된 상품으로 취소가 불가합니다.");
			throw new ComBizException("G210");
		}
		if (StringUtils.equals(trxHis.getString("STAT_CD"), "5")) {
			logger.error("교환된 상품으로 취소가 불가합니다.");
			throw new ComBizException("G211");
		}
		
		//=======================================================================
		// 거래 상태 업데이트 ==> 3(취소)으로.
		//=======================================================================
		trxHis.set("STAT_CD", "3");

		try {
			dao.update("goods.updateTrxHisCncl", trxHis);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		
		//=======================================================================
		// 북상품 취소처리
		//=======================================================================
		List<TAData> bookIssueList = null;
		try {
			bookIssueList = dao.selectList("books.selectBookIssueListByTrxNo", trxNo);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		if (bookIssueList != null && bookIssueList.size() > 0) {
			// Each book issue and each of its tickets is set to STAT_CD 2, with one history row
			// per ticket. The book's cancel count, however, grows by 1 per book issue, not per
			// ticket. Example: one book issue with 5 tickets writes 5 history rows and adds 1.
			for (TAData bookIssueHis : bookIssueList) {
				
				// 북상품 티켓상태 업데이트
				bookIssueHis.set("STAT_CD", "2");
				try {
					dao.update("books.updateBookIssueHisForStatus", bookIssueHis);
				} catch(Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
				
				List<TAData> bookTicketList = null;
				try {
					bookTicketList = dao.selectList("books.selectBookTicketListByBookIssueNo", bookIssueHis.getString("BOOK_ISSUE_NO"));
				} catch(Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
				
				if (bookTicketList != null && bookTicketList.size() > 0) {
					for (TAData bookTicketHis : bookTicketList) {
						// 상품별 티켓상태 업데이트
						bookTicketHis.set("STAT_CD", "2");	// 상태코드 업데이트
						
						try {
							dao.update("books.updateTicketHisForStatus", bookTicketHis);
						} catch(Exception e) {
							logger.error("An error occurred during DB processing.", e);
							throw new ComBizException("C999");
						}
						
						// 이력 저장
						try {
							bookTicketHis.set("TRX_DIV_CD", "2");
							bookTicketHis.set("USE_DIV_CD", "3");
							bookTicketHis.set("USE_DIV_INFO", params.getString("useInfo"));
							dao.update("goods.insertUseHis", bookTicketHis);
						
						} catch(Exception e) {
							logger.error("An error occurred during DB processing.", e);
							throw new ComBizException("C999");
						}
					}
				}
				// 상품판매내역 업데이트
				booksService.sumIssueCancelCount(bookIssueHis.getString("CH_BOOK_GOODS_CD"), 1);
				
			}
		}
	}

	/**
	 * 딜 상품 판매수량 증가 처리
	 * 
	 * @param dealGoodsCode
	 * @param cnt
	 */
	public void sumIssueCount(String dealGoodsCode, int cnt) {
		// Passes cnt as the issued count and 0 as the cancelled count to sumSaleHis, which records
		// them by inserting a row rather than updating one.
		sumSaleHis(dealGoodsCode, cnt, 0);
	}

	/**
	 * 딜 상품 판매수량 감소 처리
	 * 
	 * @param dealGoodsCode
	 * @param cnt
	 */
	public void sumIssueCancelCount(String dealGoodsCode, int cnt) {
		// The opposite case: 0 issued and cnt cancelled. sumIssueCancelCount("D1", 1) inserts a
		// row with ISSUE_CNT 0 and ISSUE_CNCL_CNT 1.
		sumSaleHis(dealGoodsCode, 0, cnt);
	}
	
	/**
	 * Every call inserts one row into the deal goods sales history holding both counts. Any
	 * failure becomes C999 and, inside a transactional caller, rolls back with it.
	 */
	private void sumSaleHis(String dealGoodsCode, int issueCnt, int issueCancelCnt) {
		
		try {
			TAData saleHis = new TAData(false);
			saleHis.set("CH_DEAL_GOODS_CD", dealGoodsCode);
			saleHis.set("ISSUE_CNT", issueCnt);
			saleHis.set("ISSUE_CNCL_CNT", issueCancelCnt);
			
			dao.insert("deal.insertChDealGoodsSalesHis", saleHis);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}	

	/**
	 * 딜상품 사용처리
	 * 
	 * @param params
	 * @return void
	 */	
	public void dealGoodsUseProc(TAData params) {
		try {
			String dealIssueNo = "";
			TAData trxDealGoodsHis = new TAData(false);
			trxDealGoodsHis.set("TICKET_NO", params.getString("TICKET_NO"));
			trxDealGoodsHis.set("CH_GOODS_CD", params.getString("CH_GOODS_CD"));
			// TICKET_TYPE "1" looks the ticket up among the ordinary goods deal rows; any other
			// value, including a missing one, uses the book deal rows. A row that is found has its
			// use count raised and supplies the deal issue number.
			if (StringUtils.equals(params.getString("TICKET_TYPE"), "1")) {
				TAData trxDealInfo = dao.select("deal.selectTrxGoodsTicketList", trxDealGoodsHis);
				
				if (trxDealInfo != null) {
					// 사용 건수 증가.
					dao.update("deal.updateDealGoodsUseCnt", trxDealInfo);	
					
					dealIssueNo = trxDealInfo.getString("DEAL_ISSUE_NO");
				}
			} else {
				TAData trxBookDealInfo = dao.select("deal.selectTrxBookGoodsTicketList", trxDealGoodsHis);
				
				if (trxBookDealInfo != null) {
					// 사용 건수 증가.
					dao.update("deal.updateDealBookGoodsUseCnt", trxBookDealInfo);	
					
					dealIssueNo = trxBookDealInfo.getString("DEAL_ISSUE_NO");
				}
			}
			// The deal issue update then runs with STAT_CD 4, whether or not a row was found
			// above.
			TAData issueParams = new TAData();
			issueParams.set("DEAL_ISSUE_NO", dealIssueNo);
			issueParams.set("STAT_CD", "4");
			
			// 사용 상태 변경 처리
			dao.update("deal.updateDealIssueUseTicketCnt", issueParams);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}
	
	/**
	 * 딜상품 사용취소처리
	 * 
	 * @param params
	 * @return void
	 */	
	public void dealGoodsUseCancelProc(TAData params) {
		try {
			String dealIssueNo = "";
			TAData trxDealGoodsHis = new TAData(false);
			trxDealGoodsHis.set("TICKET_NO", params.getString("TICKET_NO"));
			trxDealGoodsHis.set("CH_GOODS_CD", params.getString("CH_GOODS_CD"));
			int useCnt = 0;
			// useCnt is the stored DEAL_USE_CNT minus one, computed before the decrement update,
			// so it is the count that will remain.
			if (StringUtils.equals(params.getString("TICKET_TYPE"), "1")) {
				
				TAData trxDealInfo = dao.select("deal.selectTrxGoodsTicketList", trxDealGoodsHis);
				
				if (trxDealInfo != null) {
					// 사용 건수 감소.
					useCnt = trxDealInfo.getInt("DEAL_USE_CNT") - 1;
					
					dao.update("deal.updateDealGoodsUseCancelCnt", trxDealInfo);
					dealIssueNo = trxDealInfo.getString("DEAL_ISSUE_NO");
				}
			} else {
				TAData trxBookDealInfo = dao.select("deal.selectTrxBookGoodsTicketList", trxDealGoodsHis);
				
				if (trxBookDealInfo != null) {
					// 사용 건수 감소.
					useCnt = trxBookDealInfo.getInt("DEAL_USE_CNT") - 1;
					
					dao.update("deal.updateDealBookGoodsUseCancelCnt", trxBookDealInfo);
					dealIssueNo = trxBookDealInfo.getString("DEAL_ISSUE_NO");
				}
			}
			logger.debug("사용건수 : [" + useCnt + "]");
			
			TAData issueParams = new TAData();
			issueParams.set("DEAL_ISSUE_NO", dealIssueNo);
			
			// The status returns to 2 only when no uses remain: DEAL_USE_CNT 1 gives 0 and STAT_CD
			// 2, while 3 gives 2 and no STAT_CD key. If no row was found, useCnt stays 0, so
			// STAT_CD 2 is sent then too.
			if (useCnt == 0) {
				// 정상상태 변경 처리
				issueParams.set("STAT_CD", "2");
			}
			
			dao.update("deal.updateDealIssueUseCancelTicketCnt", issueParams);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}
	

	/**
	 * Returns the component rows for a book product by goods_code. Latitude and longitude are
	 * trimmed and sent only when non-blank, so the statement sees them only when a location was
	 * given. The registration methods call this through the self-injected bean.
	 */
	public List<TAData> getBookGoodsList(TAData params) {
		
		List<TAData> goodsList = null;
		
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("CH_BOOK_GOODS_CD", params.getString("goods_code"));

			if(StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("latitude")))) queryParams.set("LATI", StringUtils.trimToEmpty(params.getString("latitude")));
			if(StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("longitude")))) queryParams.set("LONGI", StringUtils.trimToEmpty(params.getString("longitude")));
			
			goodsList = dao.selectList("deal.selectBooksDtlInfo", queryParams);

		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return goodsList;
	}

	/**
	 * Loads the transaction rows for order_no. An empty result raises G101, so a successful call
	 * returns at least one row.
	 */
	@SuppressWarnings("unchecked")
	public List<TAData> getBefPayDealTrxHis(TAData params) {
		
		List<TAData> payTrxHis = null;
		
		try {
			payTrxHis = dao.selectList("deal.selectBefPayDealTrxHis", params.getString("order_no"));

		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		if (payTrxHis.size() == 0) {
			logger.error("No such order(trx). [" + params.getString("order_no") + "]");
			throw new ComBizException("G101");
		}
		
		return payTrxHis;
	}

	/**
	 * Loads the deal issue rows by the upper-case TRX_NO key. An empty result raises G101.
	 */
	@SuppressWarnings("unchecked")
	public List<TAData> getPayAftDealIssuetHis(TAData params) {
		List<TAData> payDealIssueHis = null;

		try {
			payDealIssueHis = dao.selectList("deal.selectDealIssueListByTrxNo",params.getString("TRX_NO"));
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		if (payDealIssueHis.size() == 0) {
			logger.error("No such order(trx). [" + params.getString("order_no") + "]");
			throw new ComBizException("G101");
		}
		
		return payDealIssueHis;
	}

	@SuppressWarnings("unchecked")
	@Transactional(rollbackFor=Exception.class)
	public List<TAData> extRegistTrxHis(TAData params) {

		// pin_yn 이 Y 일 때만 핀번호 생성, 아니면 외부 발행번호 사용
		String pinNo = "";		//핀번호
		
		// With pin_yn Y, CommonService is asked for a new pin using the argument "930". Otherwise
		// a non-empty ext_issue_no is used as the pin, and with neither the pin stays empty. The
		// result is stored as PIN_NO on params and on the deal issue row.
		if(StringUtils.equals(params.getString("pin_yn"), "Y")) {
			pinNo = commonService.getPinNo("930");
		} else {
			if(StringUtils.isNotEmpty(params.getString("ext_issue_no")) ) pinNo = params.getString("ext_issue_no");
		}
		params.set("PIN_NO", pinNo);
		
		String trxNo = StringUtils.replace(UUIDUtils.generateUUID(), "-", "");
		
		if(logger.isInfoEnabled()) logger.info("새로운 거래번호가 생성되었습니다. [" + trxNo + "]");
		
		// Single-item flow: count is fixed at 1 below, so totGoodsCount ends at 1 and the other
		// totals cover one unit.
		int ticketCount = 0;
		float paymentAmount = 0;
		int tmpCount = 0;
		int totGoodsCount = 0;
		
		String sendType = params.getString("send_type");
		String dealCode = params.getString("deal_code");
				
		//딜 상품 정보 조회
		params.set("GOODS_STAT_CD", "1");
		TAData dealInfo = this.getDealGoodsInfo(params);
		if (dealInfo == null) {
			// 상품정보가 일치하지 않으면 오류처리.
			logger.warn("invalid deal code. [" + dealCode + "]");
			throw new ComBizException("G001");
		}
		
		String goodsNm = "";
		String goodsCode = params.getString("goods_code");
		float salePrice = 0;
		int count = 1;
		
		/**
		 * 딜 상품 상세 조회 (상품구분 확인)
		 */
		params.set("CH_DEAL_GOODS_CD", dealCode);
		params.set("CH_GOODS_CD", goodsCode);
		// The goods division comes from the deal's own detail row for this deal and goods code
		// pair. "1" means ordinary goods and anything else means book goods. The pair must exist
		// as a deal detail row.
		TAData dealGoodsInfo = dao.select("deal.selectDealGoodsDetail", params);
		String goodsType = dealGoodsInfo.getString("GOODS_DIV_CD");
		String dealIssueNo = StringUtils.replace(UUIDUtils.generateUUID(), "-", "");
		if(logger.isInfoEnabled()) logger.info("새로운 딜발급번호가 생성되었습니다. [" + trxNo + "]");
		
		params.set("code", goodsCode);
		if (!StringUtils.equals(goodsType, "1")) {
			TAData booksInfo = booksService.getBooksInfo(params);
			if (booksInfo == null) {
				logger.warn("invalid books code. [" + goodsCode + "]");
				throw new ComBizException("G001");
			}
			
			// An empty sale_price falls back to the catalog SALES_PRICE, and a supplied one
			// overrides it. Example: no sale_price and a SALES_PRICE of 3000 give a paymentAmount
			// of 3000.
			if(StringUtils.isEmpty(params.getString("sale_price"))) {
				salePrice = booksInfo.getFloat("SALES_PRICE");
			} else { 
				salePrice = params.getFloat("sale_price");
			}
			
			goodsNm = booksInfo.getString("BOOK_GOODS_NM");
			booksService.getBooksPrmsInfo(params);
			
			List<TAData> bookGoodsList = dealService.getBookGoodsList(params);
			logger.debug("북상품리스트 건수 : [" + bookGoodsList.size() + "]");
			int tmpTicketCnt = 0;
			for (TAData bookGoodsInfo : bookGoodsList) {
				tmpTicketCnt += bookGoodsInfo.getInt("GOODS_CNT");
			}
			logger.debug("티켓 건수 : [" + tmpTicketCnt + "]");
			
			totGoodsCount += count;
			// The tickets for the one book unit are the sum of the component GOODS_CNT values,
			// assigned rather than added.
			ticketCount = count * tmpTicketCnt;
			tmpCount = tmpTicketCnt;
			paymentAmount = salePrice * count;
			
			// 거래상품내역 데이터 저장
			TAData trxBookGoodsHis = new TAData(false);
			trxBookGoodsHis.set("TRX_NO", trxNo);
			trxBookGoodsHis.set("CH_BOOK_GOODS_CD", goodsCode);
			trxBookGoodsHis.set("GOODS_CNT", count);
			trxBookGoodsHis.set("BOOK_GOODS_NM", goodsNm);
			trxBookGoodsHis.set("SALE_PRICE", salePrice);
			
			try {
				dao.insert("books.insertTrxBookGoodsHis", trxBookGoodsHis);
			
			} catch(Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
			
		} else {
			// 상품정보 확인
			TAData goodsInfo = goodsService.getGoodsInfo(params);
			if (goodsInfo == null) {
				// 상품정보가 일치하지 않으면 오류처리.
				logger.warn("invalid goods code. [" + goodsCode + "]");
				throw new ComBizException("G001");
			}

			if(StringUtils.isEmpty(params.getString("sale_price"))) {
				salePrice = goodsInfo.getFloat("SALES_PRICE");
			} else {
				salePrice = params.getFloat("sale_price");
			}

			goodsNm = goodsInfo.getString("GOODS_NM");
			
			goodsService.getGoodsPrmsInfo(goodsInfo);

			totGoodsCount += count;
			ticketCount = count;
			tmpCount = 1;
			paymentAmount = salePrice * count;
			
			
			// 거래상품내역 데이터 저장
			TAData trxGoodsHis = new TAData(false);
			trxGoodsHis.set("TRX_NO", trxNo);
			trxGoodsHis.set("CH_GOODS_CD", goodsCode);
			trxGoodsHis.set("GOODS_CNT", count);
			trxGoodsHis.set("GOODS_NM", goodsNm);
			trxGoodsHis.set("SALE_PRICE", salePrice);

			try {
				dao.insert("goods.insertTrxGoodsHis", trxGoodsHis);
			
			} catch(Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		}
		
		//상품수량제한이 있는 쿠폰일경우 수량체크
		if (StringUtils.isNotEmpty(dealInfo.getString("DEAL_GOODS_CNT")) && dealInfo.getString("DEAL_GOODS_CNT") != null) {
			logger.debug("딜상품수량 : [" + dealInfo.getLong("DEAL_GOODS_CNT") + "], 총상품구매수량 : [" + totGoodsCount + "], 총판매수량 : [" + dealInfo.getLong("DEAL_SALES_CNT") + "]");
			// With one unit, the check fails as soon as DEAL_SALES_CNT has reached the limit: a
			// limit of 50 with 50 sold gives 50 < 51 and G213.
			if (dealInfo.getLong("DEAL_GOODS_CNT") < (totGoodsCount + dealInfo.getLong("DEAL_SALES_CNT"))) {
				logger.error("판매 수량을 초과 하였습니다.");
				throw new ComBizException("G213");			
			}				
		}
		
		logger.debug("딜 거래상품 내역 저장 시작");
		// 딜 거래상품 내역 저장
		TAData trxDealParams = new TAData(false);
		trxDealParams.set("TRX_NO", trxNo);
		trxDealParams.set("CH_DEAL_GOODS_CD", dealCode);
		trxDealParams.set("CH_GOODS_CD", goodsCode);
		trxDealParams.set("TRX_DIV_CD", goodsType);
		trxDealParams.set("GOODS_CNT", 1);
		trxDealParams.set("TICKET_CNT", tmpCount);
		trxDealParams.set("USE_CNT", 0);
		trxDealParams.set("DEAL_GOODS_NM", dealInfo.getString("DEAL_GOODS_NM"));
		trxDealParams.set("GOODS_NM", goodsNm);
		trxDealParams.set("SALES_PRICE", salePrice);	
		trxDealParams.set("DISP_YN", "Y");			//출력여부
		trxDealParams.set("DEAL_ISSUE_NO", dealIssueNo);

		try {
			dao.insert("deal.insertDealTrxGoodsHis", trxDealParams);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// 딜 발송
		TAData trxSendHis = new TAData(false);
		// A send row with SEQ_NO 1 is written even when send_type is "0". buyer_name goes into
		// ETC_INFO here and on the deal issue row.
		trxSendHis.set("TRX_NO", trxNo);
		trxSendHis.set("CH_DEAL_GOODS_CD", dealCode);
		trxSendHis.set("SEQ_NO", 1);
		trxSendHis.set("SEND_INFO", params.getString("recv_info"));
		trxSendHis.set("ETC_INFO", params.getString("buyer_name"));
		
		try {
			dao.insert("deal.insertDealTrxSendHis", trxSendHis);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// 딜발급내역 저장
		logger.debug("딜발급내역 저장 시작");
		TAData dealIssueParams = new TAData(false);

		dealIssueParams.set("DEAL_ISSUE_NO", dealIssueNo);	// 딜 발급 번호
		dealIssueParams.set("TRX_NO", trxNo);	// 거래번호.
		dealIssueParams.set("CH_DEAL_GOODS_CD", dealCode);	// 딜 상품 코드
		dealIssueParams.set("CUST_ID", params.getString("cid"));	// CID
		dealIssueParams.set("STAT_CD", "1");		// 상태코드(1:전송대기, 2:전송중, 3:전송완료, 4:재전송, 99:실패)
		dealIssueParams.set("ISSUE_CNT", totGoodsCount);			// 발급수량
		dealIssueParams.set("TICKET_CNT", ticketCount);	// 총 티켓수량
		dealIssueParams.set("USE_CNT", 0);
		dealIssueParams.set("SEND_DIV_CD", sendType);
		
		if(StringUtils.equals(sendType, "0")) {
			dealIssueParams.set("SEND_INFO", "");
			dealIssueParams.set("SEND_STAT_CD", "0");
			dealIssueParams.set("ETC_INFO", "");
		} else {
			dealIssueParams.set("SEND_INFO", params.getString("recv_info"));
			dealIssueParams.set("SEND_STAT_CD", "1");	//1.발송대기,2.발송중(미사용),3.발송완료
			dealIssueParams.set("ETC_INFO", params.getString("buyer_name"));
		}					
		
		dealIssueParams.set("EXT_DEAL_ISSUE_NO", "");			// 파트너 발행번호.				
		dealIssueParams.set("SHORT_URL", "");			// SHORT_URL 
		dealIssueParams.set("PIN_NO", pinNo);			// 핀번호 

		dao.insert("deal.insertDealIssueHis", dealIssueParams);

		
		// 거래내역테이블 저장.
		TAData trxHis = new TAData(false);
		trxHis.set("TRX_NO", trxNo);
		trxHis.set("CH_CD", params.getString("channel"));	// 채널코드
		// BUY_DIV_CD 1, PAY_DIV_CD 0 and PAY_METHOD_CNT 0 are fixed values, matching the fact that
		// this path inserts no payment rows.
		trxHis.set("TRX_DIV_CD", "3");					// 거래구분코드 : 1(메시지), 2(웹), 3(딜조회), 4(딜발행)
		trxHis.set("BUY_DIV_CD", "1");					// 구매구분코드 : 1(ONCE-개별구매), 2(MULTI-선물하기:미사용), 3(ALL-같이쓰기/딜전용)
		trxHis.set("CUST_ID", params.getString("cid"));					// 고객ID
		trxHis.set("EXT_ORDER_NO", params.getString("trx_no"));				// 외부 주문번호
		trxHis.set("PAY_DIV_CD", "0");					// 결제구분코드 : 1(CID인빌지 사용), 2(신용카드결제), 3(마일리지결제) ==> 다중사용 거살시.
		trxHis.set("SEND_DIV_CD", sendType);					// 발송구분코드 : 0(개인보관), 1(문자), 2(카카오톡)
		trxHis.set("PAY_AMT", paymentAmount);						// 결제금액
		trxHis.set("GOODS_CNT", totGoodsCount);						// 구매한 상품 수
		trxHis.set("PAY_METHOD_CNT", 0);						// 결재 방법 수
		trxHis.set("TICKET_CNT", ticketCount);						// 상품 티켓 전체 수량
		trxHis.set("STAT_CD", "1");	// 상태코드 : 1(선물수신_전송대기), 2(선물발송후_전송중:미사용), 3(선물발송 and 전송완료_선물수신완료), 4(문자수신_전송대기), 5(문자전송완료), 6(ONCE,ALL결제)
		trxHis.set("BUYER_NM", params.getString("buyer_name"));	// 구매자명
		try {
			dao.insert("goods.insertTrxHis", trxHis);
		
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// order_no, payment_amt and CH_DEAL_GOODS_CD are put on params for the issuing steps. The
		// issue lookup and ticket issuing are called through this, so they share this method's
		// transaction, and a failure while issuing also removes the rows written above.
		params.set("order_no", trxNo);
		params.set("payment_amt", salePrice);
		params.set("CH_DEAL_GOODS_CD", dealCode);
		List<TAData> issueHis = this.getDealIssueHis(trxHis);
		List<TAData> tickets = this.dealIssueTickets(params, trxHis, issueHis);
		trxHis.set("PIN_NO", pinNo);		//핀번호 
		
		return tickets;
		
	}

	@SuppressWarnings("unchecked")
	@Transactional(rollbackFor=Exception.class)
	public List<TAData> extRegistTrxHisMulti(TAData params) {

		// Multi-deal registration that decides the send type per deal, derives the goods type from
		// the code, stores partner pins, records receivers separately, and then issues tickets at
		// once.
		String trxNo = StringUtils.replace(UUIDUtils.generateUUID(), "-", "");
		if(logger.isInfoEnabled()) logger.info("새로운 거래번호가 생성되었습니다. [" + trxNo + "]");

		int ticketCount = 0;
		float paymentAmount = 0;
		int tmpCount = 0;
		int totGoodsCount = 0;
		
		String sendType = params.getString("send_type");
		String recvInfo = "";
		String etcInfo = "";
		
		List<TAData> dealOrders = (List<TAData>)params.get("deal_orders");
		
		if (dealOrders != null && dealOrders.size() > 0) {
			for (TAData dealOrderRow : dealOrders) {
				//딜 상품 정보 조회
				String dealCode = dealOrderRow.getString("deal_code");
				dealOrderRow.set("GOODS_STAT_CD", "1");
				TAData dealInfo = this.getDealGoodsInfo(dealOrderRow);
				if (dealInfo == null) {
					// 상품정보가 일치하지 않으면 오류처리.
					logger.warn("invalid deal code. [" + dealCode + "]");
					throw new ComBizException("G001");
				}
				// Each deal resets sendType: the deal's own SEND_DIV_CD when SEND_YN is Y,
				// otherwise "0". The request's send_type survives only when deal_orders is empty,
				// and the header gets the value left by the last deal.
				if(StringUtils.equals(dealInfo.getString("SEND_YN"), "Y")) {
					// 딜에 설정된 발송구분 사용
					sendType = dealInfo.getString("SEND_DIV_CD");
				} else {
					sendType = "0";
				}
				
				String dealIssueNo = StringUtils.replace(UUIDUtils.generateUUID(), "-", "");				
				int dealGoodsStart = totGoodsCount;
				int dealTicketStart = ticketCount;
				List<TAData> orders = (List<TAData>)dealOrderRow.get("orders");
				TAData goodsInfo = null;
				if (orders != null && orders.size() > 0) {
					for (TAData orderRow : orders) {
						String goodsNm = "";
						String goodsCode = orderRow.getString("goods_code");
						
						// The goods type is read from the code's first character. "G123" is
						// ordinary goods ("1"); anything else, including a missing code, is book
						// goods ("2").
						String goodsType = StringUtils.equals(StringUtils.substring(goodsCode, 0, 1), "G") ? "1" : "2";
						
						float salePrice = orderRow.getFloat("sale_price");
						int count = orderRow.getInt("count");
						
						orderRow.set("GOODS_STAT_CD", "1");
						if (!StringUtils.equals(goodsType, "1")) {
							// 상품정보 확인
							goodsInfo = booksService.getBooksInfo(orderRow);
							if (goodsInfo == null) {
								// 상품정보가 일치하지 않으면 오류처리.
								logger.warn("invalid books code. [" + goodsCode + "]");
								throw new ComBizException("G001");
							}
							// While the deal's send type is still "0", the first goods line whose
							// SEND_YN is Y supplies it. Once it is set to anything other than "0",
							// later lines leave it as it is.
							if(StringUtils.equals(sendType, "0")) {
								if (StringUtils.equals(goodsInfo.getString("SEND_YN"), "Y")) sendType = goodsInfo.getString("SEND_DIV_CD");
							}
							goodsNm = goodsInfo.getString("BOOK_GOODS_NM");
							
							booksService.getBooksPrmsInfo(orderRow);
							
							List<TAData> bookGoodsList = dealService.getBookGoodsList(orderRow);
							logger.debug("북상품리스트 건수 : [" + bookGoodsList.size() + "]");
							int tmpTicketCnt = 0;
							for (TAData bookGoodsInfo : bookGoodsList) { 
								tmpTicketCnt += bookGoodsInfo.getInt("GOODS_CNT");
							}
							logger.debug("티켓 건수 : [" + tmpTicketCnt + "]");
							
							// Here totGoodsCount rises by one per order line, not per unit, so
							// ISSUE_CNT counts lines while ticketCount still multiplies by count.
							// Example: two ordinary goods lines of 3 units each give ISSUE_CNT 2
							// and TICKET_CNT 6.
							totGoodsCount += 1;
							ticketCount += (count * tmpTicketCnt);
							tmpCount = tmpTicketCnt;
							paymentAmount += (salePrice * count);
							
							// 거래상품내역 데이터 저장
							TAData trxBookGoodsHis = new TAData(false);
							trxBookGoodsHis.set("TRX_NO", trxNo);
							trxBookGoodsHis.set("CH_BOOK_GOODS_CD", goodsCode);
							trxBookGoodsHis.set("GOODS_CNT", count);
							trxBookGoodsHis.set("BOOK_GOODS_NM", goodsNm);
							trxBookGoodsHis.set("SALE_PRICE", salePrice);
							
							try {
								dao.insert("books.insertTrxBookGoodsHis", trxBookGoodsHis);
							
							} catch(Exception e) {
								logger.error("An error occurred during DB processing.", e);
								throw new ComBizException("C999");
							}
							
						} else {
							// 상품정보 확인
							goodsInfo = goodsService.getGoodsInfo(orderRow);
							if (goodsInfo == null) {
								// 상품정보가 일치하지 않으면 오류처리.
								logger.warn("invalid goods code. [" + goodsCode + "]");
								throw new ComBizException("G001");
							}
							if(StringUtils.equals(sendType, "0")) {
								if (StringUtils.equals(goodsInfo.getString("SEND_YN"), "Y")) sendType = goodsInfo.getString("SEND_DIV_CD");
							}
							goodsNm = goodsInfo.getString("GOODS_NM");
							
							goodsService.getGoodsPrmsInfo(goodsInfo);

							totGoodsCount += 1;
							ticketCount += count;
							tmpCount = 1;
							paymentAmount += (salePrice * count);
							
							
							// 거래상품내역 데이터 저장
							TAData trxGoodsHis = new TAData(false);
							trxGoodsHis.set("TRX_NO", trxNo);
							trxGoodsHis.set("CH_GOODS_CD", goodsCode);
							trxGoodsHis.set("GOODS_CNT", count);
							trxGoodsHis.set("GOODS_NM", goodsNm);
							trxGoodsHis.set("SALE_PRICE", salePrice);

							//핀번호 연동
							List<TAData> pins = (List<TAData>)orderRow.get("pins");
							String extIssueNo = "";
							String comma = "|";
							if (orders != null && orders.size() > 0) {
								if (pins != null && pins.size() > 0) {
									for (int i = 0; i < pins.size(); i++) {
										if (i == (pins.size() - 1)) comma = "";
										extIssueNo += pins.get(i).getString("ext_issue_no") + comma;
									}
								}
							}
							trxGoodsHis.set("ETC_INFO", extIssueNo);
							
							try {
								dao.insert("goods.insertTrxGoodsHis", trxGoodsHis);
							
							} catch(Exception e) {
								logger.error("An error occurred during DB processing.", e);
								throw new ComBizException("C999");
							}
						}
						
						
						// Unlike dealRegistTrxHis, no DEAL_GOODS_CNT check comes before these
						// per-unit rows. One deal row is still written for each unit.
						for (int k = 0; k < count; k++) {
							logger.debug("딜 거래상품 내역 저장 시작");
							// 딜 거래상품 내역 저장
							TAData trxDealParams = new TAData(false);
							trxDealParams.set("TRX_NO", trxNo);
							trxDealParams.set("CH_DEAL_GOODS_CD", dealCode);
							trxDealParams.set("CH_GOODS_CD", goodsCode);
							trxDealParams.set("TRX_DIV_CD", goodsType);
							trxDealParams.set("GOODS_CNT", 1);
							trxDealParams.set("TICKET_CNT", tmpCount);
							trxDealParams.set("USE_CNT", 0);
							trxDealParams.set("DEAL_GOODS_NM", dealInfo.getString("DEAL_GOODS_NM"));
							trxDealParams.set("GOODS_NM", goodsNm);
							trxDealParams.set("SALES_PRICE", salePrice);	
							trxDealParams.set("DISP_YN", "Y");			//출력여부
							trxDealParams.set("DEAL_ISSUE_NO", dealIssueNo);

							
							try {
								dao.insert("deal.insertDealTrxGoodsHis", trxDealParams);
							} catch(Exception e) {
								logger.error("An error occurred during DB processing.", e);
								throw new ComBizException("C999");
							}
						}
					}
				}
				
				// 딜 발송 내역 저장
				logger.debug("딜 발송 내역 저장 시작");
				if(!StringUtils.equals(sendType, "0")) {
					List<TAData> receivers = (List<TAData>)dealOrderRow.get("receivers");
					if (receivers != null && receivers.size() > 0) {
						int idx = 0;
						for (TAData receiverRow : receivers) {
							TAData trxSendHis = new TAData(false);
							trxSendHis.set("TRX_NO", trxNo);
							trxSendHis.set("CH_DEAL_GOODS_CD", dealCode);
							trxSendHis.set("SEQ_NO", ++idx);
							trxSendHis.set("SEND_INFO", receiverRow.getString("recv_info"));
							trxSendHis.set("ETC_INFO", receiverRow.getString("etc_info"));
							
							recvInfo = receiverRow.getString("recv_info");
							etcInfo = receiverRow.getString("etc_info");
							
							try {
								dao.insert("deal.insertDealTrxSendHis", trxSendHis);
							} catch(Exception e) {
								logger.error("An error occurred during DB processing.", e);
								throw new ComBizException("C999");
							}
						}
					}
				}
			
				// 딜 수신내역 저장
				List<TAData> receivers = (List<TAData>)dealOrderRow.get("receivers");
				// Receivers are also written as receive rows, with their own SEQ_NO starting at 1,
				// whatever the send type.
				if (receivers != null && receivers.size() > 0) {
					int idx = 0;
					for (TAData receiverRow : receivers) {
						TAData trxSendHis = new TAData(false);
						trxSendHis.set("TRX_NO", trxNo);
						trxSendHis.set("CH_DEAL_GOODS_CD", dealCode);
						trxSendHis.set("SEQ_NO", ++idx);
						trxSendHis.set("RECV_INFO", receiverRow.getString("recv_info"));
						trxSendHis.set("ETC_INFO", receiverRow.getString("etc_info"));
						
						try {
							dao.insert("deal.insertDealTrxRecvHis", trxSendHis);
						} catch(Exception e) {
							logger.error("An error occurred during DB processing.", e);
							throw new ComBizException("C999");
						}
					}
				}

				// 딜발급내역 저장
				logger.debug("딜발급내역 저장 시작");
				
				TAData dealIssueParams = new TAData(false);
				
				if(logger.isInfoEnabled()) logger.info("새로운 딜발급번호가 생성되었습니다. [" + trxNo + "]");
				dealIssueParams.set("DEAL_ISSUE_NO", dealIssueNo);	// 딜 발급 번호
				dealIssueParams.set("TRX_NO", trxNo);	// 거래번호.
				dealIssueParams.set("CH_DEAL_GOODS_CD", dealCode);	// 딜 상품 코드
				dealIssueParams.set("CUST_ID", params.getString("cid"));	// CID
				dealIssueParams.set("STAT_CD", "1");		// 상태코드(1:전송대기, 2:전송중, 3:전송완료, 4:재전송, 99:실패)
				dealIssueParams.set("ISSUE_CNT", totGoodsCount - dealGoodsStart);			// 발급수량
				dealIssueParams.set("TICKET_CNT", ticketCount - dealTicketStart);	// 총 티켓수량
	
				dealIssueParams.set("USE_CNT", 0);
				dealIssueParams.set("SEND_DIV_CD", sendType);
				if(StringUtils.equals(sendType, "0")) {
					dealIssueParams.set("SEND_INFO", "");
					dealIssueParams.set("SEND_STAT_CD", "0");
					dealIssueParams.set("ETC_INFO", "");
				} else {
					dealIssueParams.set("SEND_INFO", recvInfo);
					dealIssueParams.set("SEND_STAT_CD", "1");	//1.발송대기,2.발송중(미사용),3.발송완료
					dealIssueParams.set("ETC_INFO", etcInfo);
					
				}					
				
				dealIssueParams.set("EXT_DEAL_ISSUE_NO", dealOrderRow.getString("deal_trx_no"));			// 파트너 발행번호.				
				dealIssueParams.set("SHORT_URL", "");			// SHORT_URL 

				dao.insert("deal.insertDealIssueHis", dealIssueParams);
			}
		}
		
		// 결제내역 저장
		int payMethodCount = 0;
		List<TAData> payments = (List<TAData>)params.get("payments");
		if (payments != null && payments.size() > 0) {
			for (TAData paymentRow : payments) {
				TAData trxPayHis = new TAData(false);
				trxPayHis.set("TRX_NO", trxNo);
				trxPayHis.set("PAY_ID", paymentRow.getString("payment_id"));
				trxPayHis.set("PAY_AMT", paymentRow.getString("amount"));
				trxPayHis.set("PAY_STAT", "1");	// 1(결제), 2(취소), 3(환불)
				
				try {
					dao.insert("goods.insertTrxPayHis", trxPayHis);
					payMethodCount++;
				
				} catch(Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
			}
		}

		// 거래내역테이블 저장.
		TAData trxHis = new TAData(false);
		trxHis.set("TRX_NO", trxNo);
		trxHis.set("CH_CD", params.getString("channel"));	// 채널코드
		trxHis.set("TRX_DIV_CD", "3");					// 거래구분코드 : 1(메시지), 2(웹), 3(웹딜발송), 4(딜발행)
		trxHis.set("BUY_DIV_CD", params.getString("buy_type"));					// 구매구분코드 : 1(ONCE-개별구매 :미사용), 2(MULTI-선물하기), 3(ALL-같이쓰기/딜전용)
		trxHis.set("CUST_ID", params.getString("cid"));					// 고객ID
		trxHis.set("EXT_ORDER_NO", params.getString("trx_no"));				// 외부 주문번호
		trxHis.set("PAY_DIV_CD", params.getString("pay_type"));					// 결제구분코드 : 1(CID인빌지 사용), 2(신용카드결제), 3(마일리지결제) ==> 다중사용 거살시.
		trxHis.set("SEND_DIV_CD", sendType);					// 발송구분코드 : 0(개인보관), 1(문자), 2(카카오톡)
		trxHis.set("PAY_AMT", paymentAmount);						// 결제금액
		trxHis.set("GOODS_CNT", totGoodsCount);						// 구매한 상품 수
		trxHis.set("PAY_METHOD_CNT", payMethodCount);						// 결재 방법 수
		trxHis.set("TICKET_CNT", ticketCount);						// 상품 티켓 전체 수량
		trxHis.set("STAT_CD", "1");	// 상태코드 : 1(선물수신_전송대기), 2(선물발송후_전송중:미사용), 3(선물발송 and 전송완료_선물수신완료), 4(문자수신_전송대기), 5(문자전송완료), 6(ONCE,ALL결제)
		trxHis.set("BUYER_NM", params.getString("buyer_name"));	// 구매자명
		try {
			dao.insert("goods.insertTrxHis", trxHis);
		
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// Issuing runs straight away through this, inside this method's transaction. order_no is
		// set to the new transaction number first.
		params.set("order_no", trxNo);
		
		// 쿠폰 발송 시작.
		List<TAData> tickets = this.dealIssueTicketsNoTran(params, trxHis);
		
		return tickets;
	}
	
	/**
	 * Issues tickets for an already registered transaction. The header is fetched from
	 * GoodsService using the request, checkTrxHis is called with "1" before anything is issued,
	 * and PIN_NO on params is cleared before dealIssueTicketsNoTran runs.
	 */
	@Transactional(rollbackFor=Exception.class)
	public List<TAData> issue(TAData params) {

		TAData trxHis = goodsService.getTrxHis(params);	
		// 거래 정보 조회/확인 ==> 공통처리
		goodsService.checkTrxHis(trxHis, "1");
		
		params.set("PIN_NO", "");
	
		List<TAData> tickets = this.dealIssueTicketsNoTran(params, trxHis);
		
		logger.debug("티켓 갯수 : [" + tickets.size() + "]");
		
		return tickets;
	}

	/**
	 * Passes the request map unchanged to deal.selectPinNoForExtNo and returns its rows.
	 */
	public List<TAData> getPinNoForTrxNo(TAData params) {
		
		List<TAData> pinList = null;

		try {
			pinList = dao.selectList("deal.selectPinNoForExtNo", params);

		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return pinList;
	}

}
