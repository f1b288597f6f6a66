/*
 * Records channel orders, issues tickets for them and runs each ticket and stored-value balance
 * through use, use cancel, issue cancel, pause, resend, expiry extension and rollback. It also
 * registers goods, channel goods, brands and stores, sends and checks SMS auth codes, and answers
 * many read-only lookups. A typical order calls registTrxHis first and then issueTickets with the
 * header map it returns. issueTicketsNoTran sets that header to status 2 and builds one ticket per
 * purchased unit through generateTicketHis. State changes such as use, cancel and extension write
 * a use-history row and adjust the daily sale counters through sumSaleHis. DB calls inside try
 * blocks log the failure and rethrow it as ComBizException C999, while business rule failures
 * throw their own codes.
 */
package com.sytadex.biz.goods;

import com.sytadex.biz.books.BooksService;
import com.sytadex.biz.common.CommonLinkService;
import com.sytadex.biz.common.CommonService;
import com.sytadex.biz.deal.DealService;
import com.sytadex.biz.shorturl.ShortUrlService;
import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.DateUtil;
import com.sytadex.common.util.HttpUtil;
import com.sytadex.common.util.MessageUtil;
import com.sytadex.common.util.TAData;
import com.sytadex.common.util.UUIDUtils;
import java.security.SecureRandom;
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
import ta.sms.library.TassManager;

@Service("goodsService")
public class GoodsService {

	private static final Logger logger = LoggerFactory.getLogger(GoodsService.class);

	/**
	 * Shared helper used here for encrypting receiver data and PINs (getEncStr), computing expiry
	 * and cancel-expiry dates, generating PINs and approval numbers, stamp authentication, the
	 * DB's current date and time, platform short URLs, and remote brand and store registration.
	 */
	@Resource(name="commonService")
	private CommonService commonService;

	/**
	 * Book-ticket counterpart, called wherever a ticket type of 2, a book order or a book issue
	 * number is handled: lookup, use, use cancel, issue cancel, rollback and multi issue.
	 */
	@Resource(name="booksService")
	private BooksService booksService;

	/**
	 * Called after a ticket use or use cancel when the request carries deal_yn Y, with a map of
	 * TICKET_NO, TICKET_TYPE and CH_GOODS_CD.
	 */
	@Resource(name="dealService")
	private DealService dealService;

	/**
	 * Notifies the channel side: with link code 4 after useTicketMulti has used all its tickets,
	 * and with code 5 after a use-type-3 use cancellation.
	 */
	@Resource(name="commonLinkService")
	private CommonLinkService commonLinkService;

	/**
	 * Produces the short URL only when the short.create.method property equals 3; it receives the
	 * long URL in the params key url.
	 */
	@Resource(name="shortUrlService")
	private ShortUrlService shortUrlService;

	/**
	 * Every query and write in this class goes through this DAO by namespace.statement ID, and
	 * rows come back as TAData maps read by the column-style keys the code uses, such as STAT_CD
	 * or TRX_NO.
	 */
	@Resource(name="commonDao")
	private CommonDao	dao;

	// API 설정값
	@Resource(name="config")
	Properties prop;

	/**
	 * Static, so every instance reads the same copy. The setter below fills it from the same
	 * config bean that feeds prop. It is read for short.create.method and the send.sms.* settings.
	 */
	private static Properties properties;

	/**
	 * Setter injection of the config bean into the static field. It runs when Spring builds this
	 * bean, and until then the static copy is unset.
	 */
	@Resource(name="config")
	public void setPrivateProperties(Properties privateProperties) {
		properties = privateProperties;
	}

	/**
	 * Lists goods for one channel. query_type and sort_type are trimmed and default to 1 when
	 * blank. brand_id is added only when non-blank, so the statement can leave that filter out.
	 * Any DB error becomes C999.
	 */
	public List<TAData> getGoodsList(TAData params) {
		List<TAData> goodsList = null;

		try {
			TAData queryParams = new TAData(false);
			queryParams.set("CH_CD", params.getString("channel"));

			String queryType = StringUtils.trimToEmpty(params.getString("query_type"));
			if (StringUtils.isEmpty(queryType)) {
				queryType="1";
			}

			queryParams.set("QUERY", queryType);

			// Trimmed before the emptiness test, so whitespace-only input counts as absent and the
			// stored filter carries no padding.
			if (StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("brand_id")))) {
				queryParams.set("BRND_ID", StringUtils.trimToEmpty(params.getString("brand_id")));
			}

			String sortType = StringUtils.trimToEmpty(params.getString("sort_type"));
			if (StringUtils.isEmpty(sortType)) {
				sortType="1";
			}

			queryParams.set("SORT", sortType);

			// The list is returned as the DAO gives it; this method does no empty check.
			goodsList = dao.selectList("goods.selectGoodsList", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		return goodsList;
	}

	/**
	 * Looks up one channel goods row by goods_code, narrowing by channel and GOODS_STAT_CD only
	 * when each is non-blank. It then stores the expiry date that commonService computes from that
	 * row under EXPIRE_DATE. Returns null when no row matches, which the order registration
	 * methods turn into G001.
	 */
	public TAData getGoodsInfo(TAData params) {
		TAData goodsInfo = null;

		try {
			TAData queryParams = new TAData(false);
			queryParams.set("CH_GOODS_CD",	params.getString("goods_code"));

			if (StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("channel")))) {
				queryParams.set("CH_CD",	params.getString("channel"));
			}

			// The order registration variants put GOODS_STAT_CD 1 on the order line before
			// calling, so only goods in that status are found there; registTrxHis sends no status.
			if (StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("GOODS_STAT_CD")))) {
				queryParams.set("GOODS_STAT_CD",	params.getString("GOODS_STAT_CD"));
			}

			goodsInfo = dao.select("goods.selectGoodsInfo", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		// The expiry calculation needs the goods row, so it runs only after a successful lookup;
		// on a miss the method returns null untouched.
		if (goodsInfo != null) {
			String expireDate = commonService.getExpireDate(goodsInfo);
			goodsInfo.set("EXPIRE_DATE", expireDate);
		}

		return goodsInfo;
	}

	/**
	 * Validation only: throws G003 unless a permission row exists for the CH_CD and GOODS_CD keys
	 * of the passed row. Callers pass the goods row from getGoodsInfo rather than the raw request,
	 * so both keys come from the database. Returns nothing and leaves params unchanged.
	 */
	public void getGoodsPrmsInfo(TAData params) {
		TAData goodsPrmsInfo = null;

		try {
			TAData queryParams = new TAData(false);
			queryParams.set("CH_CD",		params.getString("CH_CD"));
			queryParams.set("GOODS_CD",	params.getString("GOODS_CD"));

			// The permission check uses a statement from the books namespace even for goods.
			goodsPrmsInfo = dao.select("books.selectBooksPrmsInfo", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		// No permission row means the goods may not be sold on this channel; the log names both
		// codes before G003 is thrown.
		if (goodsPrmsInfo == null) {
			logger.error(new StringBuilder("허가 되지 않은 상품입니다. 채널코드[").append(params.getString("CH_CD")).append("], 상품코드[").append(params.getString("GOODS_CD")).append("]").toString());
			throw new ComBizException("G003");
		}
	}

	/**
	 * Records an order in one transaction, in this order: per order line a goods row, sender rows,
	 * receiver rows, then optional delivery and option rows; then a payment row per payment; then
	 * the header. Returns the header map, which issueTickets later reads for TRX_NO, CH_CD,
	 * CUST_ID, SEND_DIV_CD and TRX_DIV_CD. Any failure, including an unknown goods code (G001) or
	 * a missing permission (G003), rolls back every row written so far.
	 */
	@Transactional(rollbackFor={Exception.class})
	public TAData registTrxHis(TAData params) {
		properties.getProperty("server.encrypt.yn");

		// A random UUID with its hyphens removed gives a 32-character order number. It is TRX_NO
		// in every row of this order and ORDER_NO in the delivery rows.
		String trxNo = StringUtils.replace(UUIDUtils.generateUUID(), "-", "");
		if(logger.isInfoEnabled()){
			logger.info(new StringBuilder("새로운 거래번호가 생성되었습니다. [").append(trxNo).append("]").toString());
		}

		// Header totals. goodsCount counts order lines, ticketCount sums each line's count, and
		// paymentAmount sums sale_price per line without multiplying by count. Example: lines
		// (count 2, price 5000) and (count 1, price 3000) give goodsCount 2, ticketCount 3 and
		// paymentAmount 8000.
		int			goodsCount				= 0;
		int			ticketCount				= 0;
		float		paymentAmount			= 0;
		// Starts as the request's send_type. Any goods whose SEND_YN is Y replaces it with its own
		// SEND_DIV_CD, and the replacement carries over to later order lines and to the header's
		// SEND_DIV_CD.
		String	sendType				= params.getString("send_type");

		TAData	goodsInfo;
		String	goodsCode;
		float		salePrice;
		int			count;

		// A null or empty orders list skips straight to payments and the header, giving a header
		// with zero goods, zero tickets and amount 0.
		List<TAData> orders = (List<TAData>) params.get("orders");
		if (orders != null && orders.size() > 0) {
			for (TAData order : orders) {
				goodsCode	= order.getString("goods_code");
				salePrice	= order.getFloat("sale_price");
				count		= order.getInt("count");

				// 상품 정보 조회
				goodsInfo = getGoodsInfo(order);
				// The order line itself is passed to getGoodsInfo, so it must carry goods_code and
				// may carry channel and GOODS_STAT_CD.
				if (goodsInfo == null) {
					logger.warn(new StringBuilder("invalid goods code. [").append(goodsCode).append("]").toString());
					throw new ComBizException("G001");
				}

				// Checked against the goods row found above, so the permission keys come from the
				// database rather than the request.
				getGoodsPrmsInfo(goodsInfo);

				// The per-goods send setting overrides the request; see sendType above.
				if (StringUtils.equals(goodsInfo.getString("SEND_YN"), "Y")) {
					sendType = goodsInfo.getString("SEND_DIV_CD");
				}

				goodsCount++;
				ticketCount		+=	count;
				paymentAmount	+=	salePrice;

				// 거래 상품 이력 등록
				TAData trxGoodsHis = new TAData(false);
				trxGoodsHis.set("TRX_NO",					trxNo);
				trxGoodsHis.set("CH_GOODS_CD",		goodsCode);
				trxGoodsHis.set("GOODS_CNT",			count);
				trxGoodsHis.set("GOODS_NM",				goodsInfo.getString("GOODS_NM"));
				trxGoodsHis.set("SALE_PRICE",			salePrice);

				try {
					dao.insert("goods.insertTrxGoodsHis", trxGoodsHis);
				} catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}

				// 발송 구분이 0이 아닌 경우 발신정보 등록
				if (!StringUtils.equals(sendType, "0")) {
					// Sender rows are written only while the effective send type is not 0. Both
					// the sender and receiver blocks read receivers from the same order line.
					List<TAData> receivers = (List<TAData>) order.get("receivers");
					if (receivers != null && receivers.size() > 0) {
						int idx = 0;
						for (TAData receiver : receivers) {
							// 수신자가 1명이고 티켓이 2개 이상일 경우, 티켓 수만큼 같은 수신자로 이력 정보 생성
							if ((receivers.size() == 1) && (count > 1)) {
								// With a single receiver and several units, that receiver is
								// written once per unit, so each ticket issued later finds its own
								// sender row. Example: one receiver and count 3 give SEQ_NO 1, 2
								// and 3 with identical contents.
								for(int i=0; i<count; i++){
									TAData trxSendHis = new TAData(false);
									trxSendHis.set("TRX_NO",			trxNo);
									trxSendHis.set("CH_GOODS_CD",	goodsCode);

									// idx is reset for each order line, so SEQ_NO restarts at 1
									// for each goods code of the order, and TRX_NO, CH_GOODS_CD
									// and SEQ_NO together tell the rows apart.
									idx++;
									trxSendHis.set("SEQ_NO",		idx);

									// recv_info and etc_info are stored only in the form returned
									// by commonService.getEncStr.
									trxSendHis.set("SEND_INFO",		commonService.getEncStr(receiver.getString("recv_info")));
									trxSendHis.set("ETC_INFO",		commonService.getEncStr(receiver.getString("etc_info")));

									try {
										dao.insert("goods.insertTrxSendHis", trxSendHis);
									} catch (Exception e) {
										logger.error("An error occurred during DB processing.", e);
										throw new ComBizException("C999");
									}
								}
							}else{
								// With several receivers, or a count of 1, one row is written per
								// receiver regardless of count. Example: two receivers and count 3
								// give only SEQ_NO 1 and 2, and issuing then reuses the last row
								// for the third ticket.
								TAData trxSendHis = new TAData(false);
								trxSendHis.set("TRX_NO",			trxNo);
								trxSendHis.set("CH_GOODS_CD",	goodsCode);

								idx++;
								trxSendHis.set("SEQ_NO",		idx);

								trxSendHis.set("SEND_INFO",		commonService.getEncStr(receiver.getString("recv_info")));
								trxSendHis.set("ETC_INFO",		commonService.getEncStr(receiver.getString("etc_info")));

								try {
									dao.insert("goods.insertTrxSendHis", trxSendHis);
								} catch (Exception e) {
									logger.error("An error occurred during DB processing.", e);
									throw new ComBizException("C999");
								}
							}
						}
					}
				}// 발신자 정보 등록 끝

				/*** 수신 정보저장 S ***/
				List<TAData> receivers = (List<TAData>) order.get("receivers");
				// Receiver rows follow the same per-unit and per-receiver rules as sender rows,
				// with their own SEQ_NO counter starting at 1. Unlike sender rows, they are
				// written even when the send type is 0.
				if (receivers != null && receivers.size() > 0) {
					int idx = 0;
					for (TAData receiver : receivers) {
						// 수신자가 1명이고 티켓이 2개 이상일 경우, 티켓 수만큼 같은 수신자로 이력 정보 생성
						if ((receivers.size() == 1) && (count > 1)) {
							for(int i=0; i<count; i++){
								TAData trxRecvHis = new TAData(false);
								trxRecvHis.set("TRX_NO",			trxNo);
								trxRecvHis.set("CH_GOODS_CD",	goodsCode);

								idx++;
								trxRecvHis.set("SEQ_NO",		idx);

								trxRecvHis.set("RECV_INFO",		commonService.getEncStr(receiver.getString("recv_info")));
								trxRecvHis.set("ETC_INFO",		commonService.getEncStr(receiver.getString("etc_info")));

								try {
									dao.insert("goods.insertTrxRecvHis", trxRecvHis);
								} catch (Exception e) {
									logger.error("An error occurred during DB processing.", e);
									throw new ComBizException("C999");
								}
							}
						}else{
							TAData trxRecvHis = new TAData(false);
							trxRecvHis.set("TRX_NO",			trxNo);
							trxRecvHis.set("CH_GOODS_CD",	goodsCode);

							idx++;
							trxRecvHis.set("SEQ_NO",		idx);

							trxRecvHis.set("RECV_INFO",		commonService.getEncStr(receiver.getString("recv_info")));
							trxRecvHis.set("ETC_INFO",		commonService.getEncStr(receiver.getString("etc_info")));

							try {
								dao.insert("goods.insertTrxRecvHis", trxRecvHis);
							} catch (Exception e) {
								logger.error("An error occurred during DB processing.", e);
								throw new ComBizException("C999");
							}
						}
					}
				}
				/*** 수신 정보저장 E ***/

				/*** 배송 처리(단품 기준) S***/
				if(StringUtils.equals(params.getString("delivery_yn"), "Y")){
					// Only when the request sets delivery_yn to Y: one delivery-goods row per
					// order line keyed by the new order number, then one option row per entry in
					// that line's options list.
					try {
						TAData deliveryGoodsHis = new TAData();
						deliveryGoodsHis.set("ORDER_NO", trxNo);
						deliveryGoodsHis.set("GOODS_CD", goodsCode);

						dao.update("goods.insertDeliveryGoodsInfo", deliveryGoodsHis);
					} catch (Exception e) {
						logger.error("An error occurred during DB processing.", e);
						throw new ComBizException("C999");
					}

					/*** 옵션/하위 상품 정보저장 S ***/
					List<TAData> options = (List<TAData>) order.get("options");
					// Logs the option count, printing 0 when the list is missing.
					logger.debug(new StringBuilder("옵션 사이즈 : [").append(options != null ? options.size() : 0).append("]").toString());
					if (options != null && options.size() > 0) {
						for (TAData option : options) {
							TAData optionHis = new TAData(false);
							optionHis.set("ORDER_NO", trxNo);
							optionHis.set("GOODS_CD", goodsCode);

							optionHis.set("OPTN_CD", option.getString("option_code"));
							optionHis.set("OPTN_VAL", option.getString("option_val"));

							try {
								dao.insert("goods.insertDeliveryOptInfo", optionHis);
							} catch (Exception e) {
								logger.error("An error occurred during DB processing.", e);
								throw new ComBizException("C999");
							}
						}
					}
					/*** 옵션/하위 상품 정보저장 E ***/
				}
				/*** 배송 처리(단품 기준) E***/
			}
		}// 상품 리스트 처리 끝

		// Counts only payment rows whose insert succeeded. A failed insert throws, so on return
		// the count equals the size of the payments list.
		int payMethodCount = 0;

		// 결제 이력 등록
		List<TAData> payments = (List<TAData>) params.get("payments");
		if (payments != null && payments.size() > 0) {
			for (TAData payment : payments) {
				TAData trxPayHis = new TAData(false);
				trxPayHis.set("TRX_NO",		trxNo);
				trxPayHis.set("PAY_ID",		payment.getString("payment_id"));
				trxPayHis.set("PAY_AMT",	payment.getString("amount"));
				// Payments start at PAY_STAT 1. issueTicketsNoTran later moves the rows with
				// matching PAY_ID to 2 and adds PAY_NO.
				trxPayHis.set("PAY_STAT",	"1");

				try {
					dao.insert("goods.insertTrxPayHis", trxPayHis);
					payMethodCount++;
				} catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
			}
		}// 결제 이력 등록

		// 거래 이력 등록
		TAData trxHis = new TAData(false);
		// The header is written after all lines so that its totals cover every order line. STAT_CD
		// 1 is the state that issueTicketsNoTran moves to 2.
		trxHis.set("TRX_NO",					trxNo);
		trxHis.set("CH_CD",					params.getString("channel"));
		trxHis.set("TRX_DIV_CD",				"1");
		trxHis.set("BUY_DIV_CD",					params.getString("buy_type"));
		trxHis.set("CUST_ID",				params.getString("cid"));
		// The caller's own order number trx_no is kept as EXT_ORDER_NO, the key used by the
		// external-order lookups further down.
		trxHis.set("EXT_ORDER_NO",				params.getString("trx_no"));

		trxHis.set("PAY_DIV_CD",				params.getString("pay_type"));
		// The effective send type, possibly replaced by a goods' SEND_DIV_CD, is what
		// generateTicketHis later reads from the header to decide whether tickets carry send data.
		trxHis.set("SEND_DIV_CD",				sendType);

		trxHis.set("PAY_AMT",					paymentAmount);
		trxHis.set("GOODS_CNT",					goodsCount);
		trxHis.set("PAY_METHOD_CNT",		payMethodCount);
		trxHis.set("TICKET_CNT",				ticketCount);
		trxHis.set("STAT_CD",					"1");
		trxHis.set("BUYER_NM",				params.getString("buyer_name"));

		try {
			dao.insert("goods.insertTrxHis", trxHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		/*** 배송 처리(주문 기준) S***/
		if (StringUtils.equals(params.getString("delivery_yn"), "Y")) {
			// Order-level delivery row with buyer and recipient contacts and the address, written
			// once after the header when delivery_yn is Y. Issuing later changes its ORDER_STAT to
			// 2, and the cancel methods change it to 4 or 3.
			try {
				TAData deliveryHis = new TAData();
				deliveryHis.set("ORDER_NO", trxNo);
				deliveryHis.set("AORDER_NM", params.getString("buyer_name"));
				deliveryHis.set("AORDER_TEL_NO", params.getString("aorder_tel_no"));
				deliveryHis.set("RECVER_NM", params.getString("recver_name"));
				deliveryHis.set("RECVER_TEL_NO", params.getString("recver_tel_no"));
				deliveryHis.set("POST_NO", params.getString("post_no"));
				deliveryHis.set("ADDR", params.getString("address"));

				dao.update("goods.insertDeliveryInfo", deliveryHis);
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		}
		/*** 배송 처리(주문 기준) E***/
		return trxHis;
	}

	/**
	 * Loads the order header by order_no. A missing header throws G101, so callers always receive
	 * a non-null map.
	 */
	public TAData getTrxHis(TAData params) {
		TAData trxHis = null;

		try {
			// The statement is called with the plain order number string, not a map.
			trxHis = dao.select("goods.selectTrxHis", params.getString("order_no"));
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		if (trxHis == null) {
			logger.error(new StringBuilder("No such order(trx). [").append(params.getString("order_no")).append("]").toString());
			throw new ComBizException("G101");
		}

		return trxHis;
	}

	/**
	 * Returns the payment rows of an order by order_no and throws G101 when the list is empty.
	 */
	public List<TAData> getBefPayTrxHis(TAData params) {
		List<TAData> payTrxHis = null;

		try {
			payTrxHis = dao.selectList("goods.selectBefPayTrxHis", params.getString("order_no"));
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		if (payTrxHis.size() == 0) {
			logger.error(new StringBuilder("No such order(trx). [").append(params.getString("order_no")).append("]").toString());
			throw new ComBizException("G101");
		}
		return payTrxHis;
	}

	/**
	 * Throws G102 unless the header's STAT_CD equals stat_cd exactly. StringUtils.equals treats
	 * two nulls as equal, so a null status matches only a null argument.
	 */
	public void checkTrxHis(TAData trxHis, String stat_cd) {
		if (!StringUtils.equals(trxHis.getString("STAT_CD"), stat_cd)) {
			logger.error(new StringBuilder("Invalid trx status. [").append(trxHis.getString("TRX_NO")).append("][").append(trxHis.getString("STAT_CD")).append("]").toString());
			throw new ComBizException("G102");
		}
	}

	/**
	 * Transactional entry for issuing an already registered order. It passes no preset goods or
	 * sender rows, so issuing reads both from the database.
	 */
	@Transactional(rollbackFor={Exception.class})
	public List<TAData> issueTickets(TAData params, TAData trxHis) {
		return issueTicketsNoTran(params, trxHis, null, null);
	}

	/**
	 * Issues tickets for a registered order. It sets the header to STAT_CD 2 and creates one
	 * ticket per unit of each goods row, with a use-history row and a sale count. It also moves
	 * payments to PAY_STAT 2, moves any delivery order to status 2 and sets the settlement flag.
	 * It opens no transaction of its own and relies on its caller's. A non-null trxSendHisInput
	 * replaces the sender query and serves every ticket. Returns the ticket maps built by
	 * generateTicketHis.
	 */
	private List<TAData> issueTicketsNoTran(TAData params, TAData trxHis, TAData trxGoodsHisInput, TAData trxSendHisInput) {
		String trxNo = trxHis.getString("TRX_NO");

		// 거래 상태 업데이트
		trxHis.set("STAT_CD", "2");

		try {
			// The caller's header map is set to STAT_CD 2 before the update, so the caller sees
			// the new status as well.
			dao.update("goods.updateTrxHis", trxHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		List<TAData>	trxGoodsHisList = null;

		//한 건의 거래내역에 여러종류의 상품이 담겨있을 수 있다.
		try {
			// Goods rows are read back from the database by TRX_NO, so the rows written at
			// registration decide how many tickets are issued.
			trxGoodsHisList = dao.selectList("goods.selectTrxGoodsHis", trxNo);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		List<TAData>	tickets			= new ArrayList<TAData>();

		List<TAData>	trxSendHisList	= null;

		// 발행 처리
		// 발행수량 만큼 티켓 이력을 생성하고 사용이력을 등록한다.
		if ((trxGoodsHisList != null) && (trxGoodsHisList.size() > 0)) {
			for (TAData trxGoodsHis : trxGoodsHisList) {

				// 발신 정보 조회
				trxSendHisList = null;
				// A preset sender row, as passed by extRegistTrxHis, serves every ticket.
				// Otherwise sender rows are queried per goods row, and an empty result leaves each
				// ticket without sender data.
				if (trxSendHisInput != null) {
					trxSendHisList = new ArrayList<TAData>();
					trxSendHisList.add(trxSendHisInput);
				} else {
					try {
						trxSendHisList = dao.selectList("goods.selectTrxSendsHis", trxGoodsHis);
					} catch (Exception e) {
						logger.error("An error occurred during DB processing.", e);
						throw new ComBizException("C999");
					}
				}

				// Issues GOODS_CNT tickets for each goods row. After the loop, one sumIssueCount
				// call adds GOODS_CNT to that goods' issue counter.
				for (int i=0; i<trxGoodsHis.getInt("GOODS_CNT"); i++) {
					// 수신자 정보가 있으면 get해오고 없으면 null처리.
					TAData trxSendHis = null;
					if ((trxSendHisList != null) && (trxSendHisList.size() > 0)) {
						// Ticket i takes sender row i, and once the rows run out each further
						// ticket reuses the last one. Example: GOODS_CNT 3 with 2 sender rows uses
						// rows 0, 1 and 1.
						trxSendHis = trxSendHisList.get(Math.min(i, trxSendHisList.size() - 1));
					}

					// 상품 정보와 발신자 정보를 이용해서 티켓 이력 오브젝트 생성
					TAData issueHis = generateTicketHis(params, trxHis, trxGoodsHis, trxSendHis);
					// The ticket is added to the result before its history row is written; a
					// failure below still aborts the whole issue through the exception.
					tickets.add(issueHis);

					// 티켓 발행 사용 이력 등록
					try{
						String	useDivInfo	= "";
						String	useDivCd	= "";

						// USE_DIV_CD defaults to 0 when useType is empty. USE_DIV_INFO takes reqId
						// when present, otherwise cid.
						if(StringUtils.isNotEmpty(params.getString("useType"))){
							useDivCd	= params.getString("useType");
						}else{
							useDivCd	= "0";
						}

						if(StringUtils.isNotEmpty(params.getString("reqId"))){
							useDivInfo	= params.getString("reqId");
						}else{
							useDivInfo	= params.getString("cid");
						}

						// TRX_DIV_CD 1 records an issue, and both amounts are zero because issuing
						// moves no stored value.
						issueHis.set("TRX_DIV_CD",				"1");
						issueHis.set("USE_DIV_CD",				useDivCd);
	                    issueHis.set("USE_DIV_INFO",			useDivInfo);
	                    issueHis.set("USE_AMT",					0);
	                    issueHis.set("TRX_AFT_BAMT",			0);

						// The ticket map itself is the parameter, so the history fields set above
						// stay in the maps returned to the caller.
						dao.update("goods.insertUseHis", issueHis);
					} catch (Exception e) {
						logger.error("An error occurred during DB processing.", e);
						throw new ComBizException("C999");
					}
				}

				// 발행 수량 업데이트
				sumIssueCount(trxGoodsHis.getString("CH_GOODS_CD"), trxGoodsHis.getInt("GOODS_CNT"));
			}
	      }

		//채널 결제정보 상태 변경 처리
		List<TAData> payments = (List<TAData>) params.get("payments");
		// Payment status moves to 2 only for the payments passed in this call, matched by TRX_NO
		// and PAY_ID, and each row gets its payment_no.
		if (payments != null && payments.size() > 0) {
			for (TAData payment : payments) {
				TAData trxPayHis = new TAData(false);
				trxPayHis.set("TRX_NO",		trxNo);
				trxPayHis.set("PAY_ID",		payment.getString("payment_id"));
				trxPayHis.set("PAY_NO",		payment.getString("payment_no"));
				trxPayHis.set("PAY_STAT",	"2");

				try {
					dao.insert("goods.updateTrxPayStatHis", trxPayHis);
				} catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
			}
		}

		/*** 배송처리 주문 상태 변경 S***/
		try {
			// The delivery order status changes to 2 only if a delivery order exists for this
			// order number; orders without delivery skip the update.
			TAData orderDlvyInfo = dao.select("goods.selectOrderDvlyInfo", trxNo);
			if (orderDlvyInfo != null) {
				TAData dlvyParams = new TAData();
				dlvyParams.set("ORDER_NO", trxNo);
				dlvyParams.set("ORDER_STAT", "2");

				dao.update("goods.updateDlvyOrderStat", dlvyParams);
			}
		}catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		/*** 배송처리 주문 상태 변경 E***/

		//정산 처리 대상 결정
		List<TAData> feeInfo = dao.selectList("goods.selectGoodsFeeInfo", trxHis);

		// If any fee rows exist for this header, the order is marked STLT_YN N; if none exist, it
		// is marked E. Both fee fields are reset to 0 before the update.
		if(feeInfo.size() > 0) {
			logger.debug("정산 처리 대상 브랜드");
			trxHis.set("STLT_YN", "N");
		}else {
			trxHis.set("STLT_YN", "E");
		}

		trxHis.set("CH_FEE", "0");
		trxHis.set("BRND_FEE", "0");


		// This update and the fee query above are outside any try block, so their failures
		// propagate as thrown rather than as C999.
		dao.update("goods.updateTrxStltYn", trxHis);

		return tickets;
	}
	
	/**
	 * Builds and inserts one ticket row. It picks the PIN by the goods' PIN_NO_CRTE_DIV_CD,
	 * creates a UUID ticket number and a new auth number, computes expiry and cancel-expiry dates,
	 * copies send data and, where the goods link allows it, attaches a short URL. goodsInfo here
	 * is a goods history row, read for CH_GOODS_CD, PIN_NO_CRTE_DIV_CD and GOODS_DIV_CD. Returns
	 * the inserted map, which still holds the plain PIN under PIN_NO.
	 */
	public TAData generateTicketHis(TAData params, TAData trxHis, TAData goodsInfo, TAData trxSendHis) {
		String trxNo = trxHis.getString("TRX_NO");
		String nowPinNo = "";
		
		// PIN source by code. Codes 0 and 3 take the request's pinNo. Code 1 asks
		// commonService.getPinNo. Code 2 takes pinNo or else commonService.getOrganPinNo1. Code 5
		// takes pinNo only for paper requests. Any other code leaves the PIN empty. For code 1 the
		// prefix is the first character of CH_GOODS_CD plus everything from index 7; for a
		// 12-character code ending in 00042, that gives G00042 when the code starts with G.
		if(StringUtils.equals(goodsInfo.getString("PIN_NO_CRTE_DIV_CD"), "0")) {
			//VAN사가 핀번호 생성
			nowPinNo = params.getString("pinNo");
		} else if(StringUtils.equals(goodsInfo.getString("PIN_NO_CRTE_DIV_CD"), "1")) {
			//채널이 핀번호 생성
			nowPinNo = commonService.getPinNo(StringUtils.substring(goodsInfo.getString("CH_GOODS_CD"), 0, 1) 
					+ StringUtils.substring(goodsInfo.getString("CH_GOODS_CD"), 7));
		} else if(StringUtils.equals(goodsInfo.getString("PIN_NO_CRTE_DIV_CD"), "2")) {
			//외부업체에서 PINNO 생성
			nowPinNo = params.getString("pinNo");
			// For code 2 a pinNo supplied by the caller takes precedence, and only an empty one
			// triggers commonService.getOrganPinNo1.
			if(StringUtils.isEmpty(nowPinNo)) {
				nowPinNo = commonService.getOrganPinNo1(goodsInfo);
			}			
			
			// The PIN used is stored back on params as ext_pin_no_sqs, so the caller can read
			// which PIN this ticket got.
			params.set("ext_pin_no_sqs", nowPinNo);
		}else if(StringUtils.equals(goodsInfo.getString("PIN_NO_CRTE_DIV_CD"), "3")) {
			//PINNO 생성 안함
			nowPinNo = params.getString("pinNo");			
		}else if(StringUtils.equals(goodsInfo.getString("PIN_NO_CRTE_DIV_CD"), "5")) {
			// Code 5 writes PIN issue history only for paper requests. It first updates the
			// existing history keyed by the plain PIN, then inserts a new row after replacing
			// PIN_NO in params with its encrypted form.
			if(StringUtils.isNotEmpty(params.getString("paper")) && params.getString("paper") != null) {
				//외부업체에서 PINNO 생성
				nowPinNo = params.getString("pinNo");
				
				//2.핀 발행 내역을 업데이트해준다.
				dao.update("common.updatePinIssueHis", nowPinNo);
				
				//3.핀 발행 내역을 인서트해준다.
				params.set("PIN_NO", commonService.getEncStr(nowPinNo));
				// The insert takes the whole params map, so any request keys the statement
				// references come from the caller's request.
				dao.insert("common.insertPinIssueHis", params);
			}
		}
		
		//1.ticket_no를 생성하여 ticket_his 테이블에 인서트
		String ticketNo = StringUtils.replace(UUIDUtils.generateUUID(),"-", "");
		
		// Like the order number, the ticket number is a 32-character UUID without hyphens.
		if (logger.isInfoEnabled()) {
			logger.info("새로운 Ticket번호가 생성되었습니다. [" + ticketNo + "]");
		}
		
		// Expiry and cancel-expiry are computed per ticket at issue time by commonService from the
		// goods row.
		String nowExpDt = commonService.getExpireDate(goodsInfo);
		
		String cnclExpDt = commonService.getCnclExpireDate(goodsInfo);
		
		// Each ticket draws the next auth number from the last stored one; see
		// getNextTicketSerial.
		String authNo = getNextTicketSerial();
		
		//ticket_his 테이블에 인서트
		TAData ticketHis = new TAData(false);
		
		try {
			ticketHis.set("TICKET_NO", ticketNo);
			ticketHis.set("TRX_NO", trxNo);
			ticketHis.set("CH_GOODS_CD", goodsInfo.getString("CH_GOODS_CD"));
			ticketHis.set("EXP_DT", nowExpDt);
			// The request's tr_id is stored as PLF_ISSUE_NO, and the PIN encrypted by getEncStr as
			// EXT_ISSUE_NO.
			ticketHis.set("PLF_ISSUE_NO", params.getString("tr_id"));
			ticketHis.set("AUTH_NO", authNo);
			
			//암호화한 핀번호
			ticketHis.set("EXT_ISSUE_NO", commonService.getEncStr(nowPinNo));
			
			ticketHis.set("CUST_ID", trxHis.getString("CUST_ID"));
			// New tickets start at STAT_CD 1 with RETRY_CNT 0 and take the header's customer and
			// send type.
			ticketHis.set("STAT_CD", "1");
			ticketHis.set("RETRY_CNT", 0);
			ticketHis.set("SEND_DIV_CD", trxHis.getString("SEND_DIV_CD"));
			ticketHis.set("CNCL_EXP_DT", cnclExpDt);
			
			ticketHis.set("GOODS_DIV_CD", goodsInfo.getString("GOODS_DIV_CD"));
			// Send type 0 issues the ticket with empty send data and SEND_STAT_CD 0. Any other
			// send type reads SEND_INFO and ETC_INFO from trxSendHis, which must then be non-null.
			if(StringUtils.equals(trxHis.getString("SEND_DIV_CD"), "0")) {
				//무발송 서비스
				ticketHis.set("SEND_INFO", "");
				ticketHis.set("SEND_STAT_CD", "0");
				ticketHis.set("ETC_INFO", "");
			} else {
				//발송서비스
				ticketHis.set("SEND_INFO", trxSendHis.getString("SEND_INFO"));
				
				// A non-empty MSG_SKIP sets SEND_STAT_CD 0 instead of 1 while still storing the
				// send data.
				if(StringUtils.isNotEmpty(params.getString("MSG_SKIP")) && params.getString("MSG_SKIP") != null) {
					//문구 자체가 안보이는 경우
					ticketHis.set("SEND_STAT_CD", "0");
				} else {
					ticketHis.set("SEND_STAT_CD", "1");
				}
				ticketHis.set("ETC_INFO", trxSendHis.getString("ETC_INFO"));
			}
			
			//발송-[단축주소 솔루션적용]
			TAData tmpMap = new TAData(false);
			// The connection URL row is looked up by channel, by the header's TRX_DIV_CD as
			// MSG_DIV_CD, and by goods code.
			tmpMap.set("CH_CD", trxHis.getString("CH_CD"));
			tmpMap.set("MSG_DIV_CD", trxHis.getString("TRX_DIV_CD"));
			tmpMap.set("CH_GOODS_CD", goodsInfo.getString("CH_GOODS_CD"));
			TAData gConnUrl = dao.select("goods.selectGoodsConnUrlInfo", tmpMap);
			String shortUrl = "";
			
			//단축URL사용시
			if(gConnUrl != null && StringUtils.equals(gConnUrl.getString("SHORT_URL_YN"), "Y")){
				// A goods-specific URL takes precedence and CONN_URL is the fallback. With
				// neither, the short URL stays empty.
				String conn_url = gConnUrl.getString("GOODS_CONN_URL");
				if(StringUtils.isEmpty(conn_url)) { conn_url = gConnUrl.getString("CONN_URL"); }	
				logger.debug("conn_url : " + conn_url);
				if(StringUtils.isNotEmpty(conn_url)) {
					String connUrl = StringUtils.trimToEmpty(conn_url);
					// The long URL appends ticket number, customer, order, channel, trade type and
					// goods code as query parameters, concatenated as they are without URL
					// encoding.
					String longUrlRuleTr = connUrl + "?tid="+ ticketNo +"&gt=u&cid="+ trxHis.getString("CUST_ID") +"&trx=" + trxHis.getString("TRX_NO") +
							"&ch=" + trxHis.getString("CH_CD") + "&type=" + trxHis.getString("TRX_DIV_CD") + "&gc=" + goodsInfo.getString("CH_GOODS_CD");
					
					// Read from the static properties on every ticket. Value 2 uses
					// commonService.platformShortUrl, 3 uses shortUrlService, and anything else,
					// including a missing property, uses HttpUtil.getShortUrl.
					String shortCretMeth = properties.getProperty("short.create.method");

					if (StringUtils.equals(shortCretMeth, "2")) {
						//플랫폼사 단축URL 솔루션 사용
						shortUrl = commonService.platformShortUrl(longUrlRuleTr);
					} else if (StringUtils.equals(shortCretMeth, "3")) {
						//내부 단축URL 솔루션 사용
						params.set("url", longUrlRuleTr);
						// The long URL is passed in params under url, so that key stays on the
						// caller's params after the call.
						shortUrl = shortUrlService.getShortUrl(params);
					} else {
						//자체 외부 단축URL 솔루션 사용
						shortUrl = HttpUtil.getShortUrl(longUrlRuleTr);
					}												
				}
			}
			// Stored even when empty, so SHORT_URL is always present in the returned map.
			ticketHis.set("SHORT_URL", shortUrl);
			
			// The log shows **** in place of a non-empty PIN.
			logger.debug("핀번호 : [" + (StringUtils.isEmpty(nowPinNo) ? "" : "****") + "]");
			ticketHis.set("PIN_NO", nowPinNo);
			// Any failure in this block, from the URL lookup, the short-URL calls or the insert,
			// becomes C999.
			dao.insert("goods.insertTicketHis", ticketHis);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.",e);
			throw new ComBizException("C999");
		}
		return ticketHis;
		
		
	}

	/**
	 * 인증번호를 생성한다.
	 */
	private String getNextTicketSerial() {
		//마지막 인증번호를 DB에서 가져온다.
		String lastAuthNo = dao.selectString("goods.selectTicketAuthNo");
		// A missing or blank stored auth number falls back to the seed value, so the first serial
		// is well defined.
		if(StringUtils.isEmpty(StringUtils.trimToEmpty(lastAuthNo))) {
			lastAuthNo = "0100100010000";	//최소 AUTH_NO를 성정한다.
		}

		// Characters 1 to 8 of the last auth number are read as the sequence, and a non-numeric
		// slice becomes 0 through NumberUtils.toLong. Example: the seed 0100100010000 gives
		// 10010001.
		long lastIdx = NumberUtils.toLong(StringUtils.substring(lastAuthNo, 1, 9));

		/**
		 * - 8 + 시퀀스 + 4자리 난수로 구성
		 */
		String authNo = "8"+(lastIdx + 1) + UUIDUtils.createRandomNumber(4);
		// The new number is 8, then the sequence plus one, then four random digits. From the seed
		// that is 8, 10010002, and four digits, 13 characters in all. Characters 1 to 8 of that
		// result are again the sequence, so the next call continues from 10010002 while the
		// sequence stays eight digits long.
		logger.debug("AUTH번호 : [" + authNo + "]");
		return authNo;
	}
	
	
	/**
	 * Adds cnt to the issue counter of a goods code.
	 */
	public void sumIssueCount(String goodsCode, int cnt){
		 sumSaleHis(goodsCode, cnt, 0, 0, 0);
	}

	/**
	 * Adds cnt to the use-cancel counter of a goods code.
	 */
	private void sumUseCancelCount(String goodsCode, int cnt){
		 sumSaleHis(goodsCode, 0, 0, 0, cnt);
	}
	
	/**
	 * Single write path for the four sale counters of a channel goods code. Callers pass the delta
	 * for one counter and zero for the other three. Errors become C999.
	 */
	private void sumSaleHis(String goodsCode, int issueCnt, int issueCancelCnt, int useCnt, int useCancelCnt){
		 try {
				TAData param = new TAData(false);
				param.set("CH_GOODS_CD",goodsCode);
				param.set("ISSUE_CNT", issueCnt);
				param.set("ISSUE_CNCL_CNT", issueCancelCnt);
				param.set("USE_CNT", useCnt);
				param.set("USE_CNCL_CNT", useCancelCnt);
				
				dao.insert("goods.insertChGoodsSaleHis", param);
			} catch(Exception e) {
				logger.error("An error occurred during DB processing.",e);
				throw new ComBizException("C999");
		}
	}
	
	/**
	 * Same as sumSaleHis but for a given TRX_DT, so a rollback can adjust the counters of the
	 * original issue date. issueCancelRollback passes a negative issue-cancel delta through
	 * sumIssueCancelCountRollback.
	 */
	private void sumSaleHisRollback(String goodsCode, String trxDt, int issueCnt, int issueCancelCnt, int useCnt, int useCancelCnt){
		 try {
				TAData param = new TAData(false);
				param.set("CH_GOODS_CD",goodsCode);
				param.set("TRX_DT", trxDt);
				param.set("ISSUE_CNT", issueCnt);
				param.set("ISSUE_CNCL_CNT", issueCancelCnt);
				param.set("USE_CNT", useCnt);
				param.set("USE_CNCL_CNT", useCancelCnt);
				
				dao.insert("goods.insertChGoodsSaleHisRollback", param);
			} catch(Exception e) {
				logger.error("An error occurred during DB processing.",e);
				throw new ComBizException("C999");
		}
	}
	

	/**
	 * Lists a customer's tickets on one channel. STAT_CD is always 1. Latitude and longitude are
	 * trimmed and added only when present, and sort_type defaults to 2.
	 */
	public List<TAData> getTicketList(TAData params) {
		List<TAData> issueList = null;
		try {
			
			TAData param = new TAData(false);
			param.set("CH_CD", params.getString("channel"));
			param.set("CUST_ID", params.getString("cid"));
			param.set("STAT_CD", "1");	//1(발행본만 조회해야 한다)
			
			if(StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("latitude")))) {
				param.set("LATI", StringUtils.trimToEmpty(params.getString("latitude")));
			}
			
			if(StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("longitude")))) {
				param.set("LONGI", StringUtils.trimToEmpty(params.getString("longitude")));
			}
			
			String sortType = StringUtils.trimToEmpty(params.getString("sort_type"));
			if(StringUtils.isEmpty(sortType)) { sortType = "2"; }
			param.set("SORT", sortType);			
			issueList = dao.selectList("goods.selectTicketList", param);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.",e);
			throw new ComBizException("C999");
		}
		
		return issueList;
	}
	
	/**
	 * Fetches one ticket by ticket_no, adding latitude, longitude and encPinNo only when each is
	 * non-blank. Returns null when no ticket is found, and each caller decides what that means.
	 */
	public TAData getTicketHis(TAData params) {
		TAData issueHis = null;
		try {
			TAData param = new TAData(false);
			param.set("TICKET_NO", params.getString("ticket_no"));
			
			if(StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("latitude")))) {
				param.set("LATI", StringUtils.trimToEmpty(params.getString("latitude")));
			}
			
			if(StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("longitude")))) {
				param.set("LONGI", StringUtils.trimToEmpty(params.getString("longitude")));
			}
			
			// issueMultiCancel and multiCancelRollback put the encrypted ticket_no here, so the
			// lookup can also go by encrypted PIN.
			if(StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("encPinNo")))) {
				param.set("ENC_PIN_NO", StringUtils.trimToEmpty(params.getString("encPinNo")));
			}
			
			issueHis = dao.select("goods.selectTicketHis", param);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.",e);
			throw new ComBizException("C999");
		}
		
		return issueHis;
	}
	
	/**
	 * Uses one ticket in one transaction. It rejects cancelled (G202), used (G203) and expired
	 * (G205) tickets and optionally authenticates a stamp. It then sets STAT_CD 3 with merchant
	 * and stamp, writes a use-history row, runs deal processing and adds one to the use counter.
	 * Returns the stamp result for use type 1 and null otherwise.
	 */
	@Transactional(rollbackFor={Exception.class})
	public TAData useTicket(String useType, TAData params) {
		String ticketNo = params.getString("ticket_no");
		TAData ticketHis = getTicketHis(params);
		
		if (ticketHis == null) {
			logger.warn("Not found ticket. [" + ticketNo + "]");
			throw new ComBizException("G201");
		}
		
		if (StringUtils.equals(ticketHis.getString("STAT_CD") ,"2")) {
			logger.warn("Invalid ticket status. [" + ticketNo + "][" + ticketHis.getString("STAT_CD") + "]");
			throw new ComBizException("G202");
		}
		
		if (StringUtils.equals(ticketHis.getString("STAT_CD") ,"3")) {
			logger.warn("Invalid ticket status. [" + ticketNo + "][" + ticketHis.getString("STAT_CD") + "]");
			throw new ComBizException("G203");
		}
		
		// check expired date.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date expireDateTime = null;
		// An EXP_DT of NONE is treated as a far-future date, so such tickets do not expire. Any
		// other value must parse as yyyyMMdd, or G204 is thrown. EXP_DT must be present because it
		// is trimmed first.
		try {
			//후불(없음)상품경우 사용만료일을 최대값으로 설정
			if(StringUtils.equals(ticketHis.getString("EXP_DT").trim(), "NONE")) {
				expireDateTime = sdf.parse("99991231");
			}else{
				expireDateTime = sdf.parse(ticketHis.getString("EXP_DT"));	
			}
		} catch (ParseException e) {
			logger.info("The format of the expire date is not correct. ticket=" + ticketNo + ", expire date=" + ticketHis.getString("EXP_DT"));
			throw new ComBizException("G204");
		}
		
		// Expiry is judged by calendar day. The expiry date parses to the start of that day, so
		// during the day itself before() is already true, but the yyyyMMdd strings match and use
		// is allowed. Only from the next day on is G205 thrown.
		Calendar currentTimeCalendar = Calendar.getInstance();
		currentTimeCalendar.setTimeInMillis(System.currentTimeMillis());
		
		Calendar expireCalendar = Calendar.getInstance();
		expireCalendar.setTime(expireDateTime);
		
		
		// The coupon is still usable on its expire date itself;
		// it counts as expired only once that date has passed.
		if (expireCalendar.before(currentTimeCalendar) && 
			!StringUtils.equals(DateUtil.getDateString(expireCalendar.getTime(), "yyyyMMdd"), DateUtil.getDateString(currentTimeCalendar.getTime(), "yyyyMMdd"))) {
			if (logger.isInfoEnabled()) {
				logger.info("Coupon expire date is issued when no processing has elapsed. ticket=" + ticketNo + ", expire date=" + ticketHis.getString("EXP_DT"));
			}
			throw new ComBizException("G205"); // expired issued coupon.
		}
		
		TAData results = null;
		
		// Stamp use: commonService.stampAuth gets params with the ticket's brand added. resultCd
		// must be 1, or G218 is thrown, and the returned brand must be SVC005 or the ticket's own
		// brand, or G219 is thrown.
		if (StringUtils.equals("1",useType)) {
			params.set("BRND_ID", ticketHis.getString("BRND_ID"));
			results = commonService.stampAuth(params);
			
			if(!StringUtils.equals(results.getString("resultCd"),"1")) {
				logger.error("스탬프 인증을 다시 시도하시기 바랍니다.");
				throw new ComBizException("G218"); // invalid validation
			}
			
			if (!StringUtils.equals(results.getString("brand"),"SVC005") && !StringUtils.equals(results.getString("brand"),ticketHis.getString("BRND_ID"))) {
				logger.error("해당 쿠폰의 브랜드와 스탬프에 등록 된 브랜드가 일치하지 않습니다.");
				throw new ComBizException("G219"); // invalid validation
			}
		}
		
		// update
		ticketHis.set("STAT_CD", "3");
		// Stamp use records the merchant and stamp that authentication returned. Other uses take
		// merchant from the request, falling back to the ticket's brand, and store useInfo as the
		// stamp number.
		if (StringUtils.equals("1",useType)) {
			ticketHis.set("MCNT_ID", results.getString("merchant"));		//merchant
			ticketHis.set("STAMP_NO", results.getString("stamp"));
		} else {
			if (StringUtils.isNotEmpty(params.getString("merchant")) && params.getString("merchant") != null) {
				ticketHis.set("MCNT_ID", params.getString("merchant"));
			} else {
				ticketHis.set("MCNT_ID", ticketHis.getString("BRND_ID"));
			}

			ticketHis.set("STAMP_NO", params.getString("useInfo"));
		}

		// Use date and time come from the request, not from the server clock.
		ticketHis.set("USE_DT", params.getString("use_dt"));
		ticketHis.set("USE_TM", params.getString("use_tm"));
		try {
			dao.update("goods.updateTicketHisForUse",ticketHis);
		} catch (Exception e)	{
			logger.error("An error occurred during DB processing.",e);
			throw new ComBizException("C999");
		}
		
		try {
			String useDivInfo = "";
			if (StringUtils.equals("1",useType)) {
				useDivInfo = results.getString("stamp");
			} else if (StringUtils.equals("5",useType)) {
				// A type-5 use with a stamp in the request is recorded in history as type 1. The
				// ticket row above was already written before this switch.
				if (StringUtils.isNotEmpty(params.getString("stamp"))) {
					useType = "1";
				}
				
				useDivInfo = params.getString("useInfo");
			} else {
				useDivInfo = params.getString("useInfo");
			}
			
			// TRX_DIV_CD 3 marks a use in the history.
			ticketHis.set("TRX_DIV_CD", "3");
			ticketHis.set("USE_DIV_CD", useType);
			ticketHis.set("USE_DIV_INFO", useDivInfo);
			
			dao.update("goods.insertUseHis",ticketHis);
		} catch (Exception e)	{
			logger.error("An error occurred during DB processing.",e);
			throw new ComBizException("C999");
		}
		
		// deal proc
		if (StringUtils.equals(params.getString("deal_yn"),"Y")) {
			// Deal processing reads ticket_no, ticket_type and goods_code from the request, so a
			// caller that asks for a deal must send all three.
			TAData dparams = new TAData();
    		dparams.set("TICKET_NO",params.getString("ticket_no"));
    		dparams.set("TICKET_TYPE",params.getString("ticket_type"));
    		dparams.set("CH_GOODS_CD",params.getString("goods_code"));
    		dealService.dealGoodsUseProc(dparams);
		}
		
		
		// Adds one to the use counter of the ticket's goods code.
		sumUseCount(ticketHis.getString("CH_GOODS_CD"), 1);

		return results;
 	}


	/**
	 * Adds cnt to the use counter of a goods code.
	 */
	private void sumUseCount(String goodsCode, int cnt){
		 sumSaleHis(goodsCode, 0, 0, cnt, 0);
	}

	/**
	 * Handling order cancellations
	 * @param params Param map
	 * @param trxHis Transaction history
	 */
	@Transactional(rollbackFor = Exception.class)
	public void orderCancel(TAData params, TAData trxHis) {
		// Cancels a whole order in one transaction. It refuses if any ticket of the order is used
		// (G206) and sets the header to STAT_CD 3. For every ticket it then releases partner PINs,
		// sets STAT_CD 2, adds an issue cancel and writes history. Gift and settlement handling
		// afterwards use the goods row of the last ticket in the list, and any delivery order
		// moves to status 4.
		String trxNo = trxHis.getString("TRX_NO");
		
		//Product coupon check
		params.set( "CH_CD", params.getString("channel") );
		params.set( "TRX_NO", trxNo );
		// params is changed in place to carry CH_CD and TRX_NO for the count query, and the
		// caller's map keeps them.
		int ticketUseCnt = dao.selectInt( "goods.selectTicketUseCount", params );
		logger.debug("티켓 사용 건수 : ["+ticketUseCnt+"]");
		if( ticketUseCnt > 0 ) {
			logger.error("이미 사용된 티켓이 존재 하여 취소가 불가능 합니다.");
			throw new ComBizException( "G206" );
		}
		
		// Order status change
		trxHis.set( "STAT_CD", "3" );
		// The header status changes before the tickets are loaded; a later G101 rolls it back
		// together with everything else.
		try {
			dao.update( "goods.updateTrxHisCncl", trxHis );
		}catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		List<TAData> ticketList = null;
		try {
			TAData queryParams = new TAData( false );
			queryParams.set( "CH_CD", params.getString("channel") );
			queryParams.set( "TRX_NO", trxNo );
			ticketList = dao.selectList( "goods.selectTicketListByTrxNo", queryParams );
		}catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		// An order without tickets cannot be cancelled and reports G101.
		if(ticketList == null || ticketList.size() == 0) throw new ComBizException("G101");
		
		TAData goodsInfo = null;
		// ticket status change
		if(ticketList != null && ticketList.size() > 0 ) {
			for( TAData ticketHis : ticketList ) {
				// Goods data is looked up per ticket, and the variable keeps the last row after
				// the loop.
				goodsInfo = dao.select("goods.selectGoodsInfoByTrxNo", ticketHis);
				
				// PIN No. 생성구분 == 2  PIN No. 취소처리
				String pinCreteDivCd = goodsInfo.getString("PIN_NO_CRTE_DIV_CD");
				// Only PIN code 2, where generateTicketHis obtains PINs from
				// commonService.getOrganPinNo1 unless the caller sends one, needs the partner PIN
				// released.
				if( (StringUtils.isNotEmpty(pinCreteDivCd) || pinCreteDivCd != null ) && StringUtils.equals(pinCreteDivCd, "2") ) {
					logger.debug("제휴처에서 발급 받은 PIN번호이기 때문에 발급 취소 처리");
					try {
						// A PIN_NO in the request is used as given; otherwise the ticket's stored
						// EXT_ISSUE_NO is sent.
						String pinNo = params.getString("PIN_NO");
						
						if( StringUtils.isEmpty( pinNo ) && pinNo == null ) {
							pinNo = ticketHis.getString("EXT_ISSUE_NO");
						}
						goodsInfo.set("GOODS_CD", goodsInfo.getString("CH_GOODS_CD"));
						goodsInfo.set("PIN_NO", pinNo);
						// The goods row itself serves as the parameter, with GOODS_CD set to the
						// channel goods code and PIN_NO added.
						dao.update("goods.updateOrganPinNoIssueCancel", goodsInfo);
					}catch( Exception e ) {
						logger.error("An error occurred during DB processing.", e);
						throw new ComBizException("C999");
					}
				}
				
				// Ticket status change [cancellation of issuance]
				ticketHis.set( "STAT_CD", "2" );
				try {
					dao.update( "goods.updateTicketHisForStatus", ticketHis );
				}catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}

				// Each cancelled ticket adds one issue cancel to its own goods code.
				sumIssueCancelCount(ticketHis.getString("CH_GOODS_CD"), 1);
				
				// Store use history
				try {
					// TRX_DIV_CD 2 marks an issue cancel. USE_DIV_CD comes from the params key
					// USE_DIV_CD, not from an argument.
					ticketHis.set( "TRX_DIV_CD", "2" );
					ticketHis.set( "USE_DIV_CD", params.getString("USE_DIV_CD") );
					ticketHis.set( "USE_DIV_INFO", params.getString("useInfo") );
					dao.insert("goods.insertUseHis", ticketHis);
				}catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
			}
		}
		
		// Goods division 2 is the stored-value case. giftCancel reverses the balance lines for
		// this order using the brand of the last goods row.
		if( StringUtils.equals(goodsInfo.getString("GOODS_DIV_CD"), "2") ) {
			trxHis.set("BRND_ID", goodsInfo.getString("BRND_ID"));
			giftCancel(trxHis);
		}
		
		// General gift card settlement information cancellation processing
		if( StringUtils.equals(goodsInfo.getString("STLT_TARGET_YN"), "Y") ) {
			// For settlement-target goods, an already settled order (STLT_YN Y) is flagged
			// STLT_PROC_CNCL_YN Y. STLT_YN then becomes E for an order dated today and N for an
			// older one, and both the header and its tickets are updated.
			if( StringUtils.equals(trxHis.getString("STLT_YN"), "Y") ) {
				trxHis.set( "STLT_PROC_CNCL_YN", "Y" );
			}
			
			if( StringUtils.equals(trxHis.getString("TRX_DT"), DateUtil.getCurrentDate()) ) {
				trxHis.set( "STLT_YN", "E");
			}else {
				trxHis.set( "STLT_YN", "N");
			}
			dao.update( "goods.updateTrxStlt", trxHis);
			
			// MONTH_STLT_YN N is set only for the ticket-level update that follows.
			trxHis.set("MONTH_STLT_YN", "N");
			dao.update( "goods.updateTrxTicketStltYn", trxHis);
		}
		
		// Cancel the delivery order if one exists
		try {
			// A delivery order, if one exists, moves to status 4.
			TAData orderDlvyInfo = dao.select( "goods.selectOrderDvlyInfo", trxNo );
			if( orderDlvyInfo != null ) {
				TAData dlvyParams = new TAData();
				dlvyParams.set("ORDER_NO", trxNo);
				dlvyParams.set("ORDER_STAT", "4");

				dao.update( "goods.updateDlvyOrderStat", dlvyParams );
			}
		}catch( Exception e ) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}

	/**
	 * Handling cancellation of issuance
	 * @param useType Cancellation type
	 * @param params Request parameters
	 */
	@Transactional(rollbackFor = Exception.class)
	public void issueCancel(String useType, TAData params) {
		// Cancels the issue of one ticket in one transaction. It refuses an already cancelled
		// ticket (G208), then sets STAT_CD 2, counts the cancel and writes history. It reverses
		// the gift balance and the partner PIN where the goods require it and updates settlement
		// flags. It closes the order once every ticket is cancelled and moves any delivery order
		// to status 4.
		String ticketNo = params.getString("ticket_no");

		// check for existence
		TAData ticketHis = getTicketHis(params);
		if(ticketHis == null){
			logger.warn("Not found ticket. ["+ticketNo+"]");
			throw new ComBizException( "G201" );
		}

		// Check status For cancelled tickets
		if (StringUtils.equals(ticketHis.getString("STAT_CD"), "2")) {
			// No cancellation is possible because the ticket is already cancelled.
			logger.warn("이미 발급 취소 되었습니다.");
			throw new ComBizException("G208");
		}

		// status change
		ticketHis.set( "STAT_CD", "2" );
		// The ticket row is updated before the cancel count below is read, so in this transaction
		// the count already includes this ticket.
		try {
			dao.update( "goods.updateTicketHisForStatus", ticketHis );
		}catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		// One issue cancel is added for the ticket's goods code, which is the delta
		// issueCancelRollback later takes back from the ticket's issue date.
		sumIssueCancelCount(ticketHis.getString("CH_GOODS_CD"), 1);

		// Store use history
		try {
			ticketHis.set( "TRX_DIV_CD", "2" );
			ticketHis.set( "USE_DIV_CD", useType );
			ticketHis.set( "USE_DIV_INFO", params.getString("useInfo") );
			dao.update("goods.insertUseHis", ticketHis);
		}catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// The goods and header rows are read after the status change without null checks, so both
		// must exist.
		TAData goodsInfo = dao.select("goods.selectGoodsInfoByTicketNo", ticketHis);
		
		TAData trxHis = dao.select("goods.selectTrxHis", ticketHis.getString("TRX_NO") );
		
		if( StringUtils.equals(goodsInfo.getString("GOODS_DIV_CD"), "2") ) {
			// A new TAData built from the header carries this ticket's TICKET_NO and the goods'
			// BRND_ID to giftCancel.
			TAData giftTrxHis = new TAData(trxHis);
			giftTrxHis.set("TICKET_NO", ticketHis.getString("TICKET_NO"));
			giftTrxHis.set("BRND_ID", goodsInfo.getString("BRND_ID"));
			giftCancel(giftTrxHis);
		}
		
		
		// PIN No. 생성구분 == 2  PIN No. 취소처리
		String pinCreteDivCd = goodsInfo.getString("PIN_NO_CRTE_DIV_CD");
		// Partner-issued PIN (code 2): the request's PIN_NO, or else the ticket's EXT_ISSUE_NO, is
		// released with the ticket's channel and goods code.
		if( (StringUtils.isNotEmpty(pinCreteDivCd) || pinCreteDivCd != null ) && StringUtils.equals(pinCreteDivCd, "2") ) {
			logger.debug("제휴처에서 발급 받은 PIN번호이기 때문에 발급 취소 처리");
			try {
				String pinNo = params.getString("PIN_NO");
				
				if( StringUtils.isEmpty( pinNo ) && pinNo == null ) {
					pinNo = ticketHis.getString("EXT_ISSUE_NO");
				}

				logger.debug("발급 취소 핀번호 : ["+pinNo+"]");

				TAData updParams = new TAData();
				updParams.set("CH_CD", ticketHis.getString("CH_CD"));
				updParams.set("GOODS_CD", ticketHis.getString("CH_GOODS_CD"));
				updParams.set("PIN_NO", pinNo);
				dao.update("goods.updateOrganPinNoIssueCancel", updParams);
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}			
		}
		
		// General gift card settlement information cancellation processing
		if( StringUtils.equals(goodsInfo.getString("STLT_TARGET_YN"), "Y") ) {
			// Same settlement rules as orderCancel, but the ticket-level update runs
			// updateTicketStltYn.
			if( StringUtils.equals(trxHis.getString("STLT_YN"), "Y") ) {
				trxHis.set( "STLT_PROC_CNCL_YN", "Y" );
			}
			
			if( StringUtils.equals(trxHis.getString("TRX_DT"), DateUtil.getCurrentDate()) ) {
				trxHis.set( "STLT_YN", "E");
			}else {
				trxHis.set( "STLT_YN", "N");
			}
			dao.update( "goods.updateTrxStlt", trxHis);
			
			trxHis.set("MONTH_STLT_YN", "N");
			dao.update( "goods.updateTicketStltYn", trxHis);
		}

		// Order process
		int ticketCancelCnt = dao.selectInt( "goods.selectTicketCancelCnt", ticketHis.getString("TRX_NO") );
		logger.debug("취소 건수 : ["+ticketCancelCnt+"], 상품건수 : ["+trxHis.getInt("TICKET_CNT")+"]");

		// When the order's TICKET_CNT equals the number of cancelled tickets, this one included,
		// the header becomes STAT_CD 3. Example: with TICKET_CNT 3, cancelling the third ticket
		// closes the order, while the first and second cancels leave it open.
		if( trxHis.getInt("TICKET_CNT") == ticketCancelCnt ) {
			TAData trxParams = new TAData();
			trxParams.set("TRX_NO", trxHis.getString("TRX_NO"));
			trxParams.set("STAT_CD", "3");
			dao.update("goods.updateTrxHisCncl", trxParams);
		}
		
		// Cancel the delivery order if one exists
		try {
			// A delivery order, if one exists for the ticket's order, moves to status 4.
			TAData orderDlvyInfo = dao.select( "goods.selectOrderDvlyInfo", ticketHis.getString("TRX_NO") );
			if( orderDlvyInfo != null ) {
				TAData dlvyParams = new TAData();
				dlvyParams.set("ORDER_NO", ticketHis.getString("TRX_NO"));
				dlvyParams.set("ORDER_STAT", "4");

				dao.update( "goods.updateDlvyOrderStat", dlvyParams );
			}
		}catch( Exception e ) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}

	/**
	 * Sets a ticket to STAT_CD 9 with no status check and no history row. A missing ticket gives
	 * G201.
	 */
	@Transactional(rollbackFor = Exception.class)
	public void pause(TAData params) {
		String ticketNo = params.getString("ticket_no");

		// check for existence
		TAData ticketHis = getTicketHis(params);
		if(ticketHis == null){
			logger.warn("Not found ticket. ["+ticketNo+"]");
			throw new ComBizException( "G201" );
		}

		// status change
		ticketHis.set( "STAT_CD", "9" );
		try {
			dao.update( "goods.updateTicketHisForStatus", ticketHis );
		}catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}

	/**
	 * Adds cnt to the issue-cancel counter of a goods code.
	 */
	public void sumIssueCancelCount(String goodsCode, int cnt) {
		sumSaleHis(goodsCode, 0, cnt, 0, 0);
	}

	/**
	 * Adjusts the issue-cancel counter for a given date. Pass a negative cnt to take cancels back.
	 */
	public void sumIssueCancelCountRollback(String goodsCode, String trxDt, int cnt) {
		sumSaleHisRollback(goodsCode, trxDt, 0, cnt, 0, 0);
	}

	/**
	 * Handling user cancellations
	 * @param useType Cancellation type
	 * @param params Request parameters
	 */
	@Transactional(rollbackFor = Exception.class)
	public void useCancelTicket(String useType, TAData params) {
		// Reverts a used ticket to issued. It requires STAT_CD 3 (G202) and applies the same
		// calendar-day expiry check as use. It then restores STAT_CD 1 with cancel and
		// previous-use times, counts a use cancel, optionally authenticates a stamp, writes
		// history TRX_DIV_CD 4, runs the deal cancel, and for use type 3 notifies the channel. A
		// failure in authentication or notification throws after the DB writes, and the
		// transaction rolls them back.
		String ticketNo = params.getString("ticket_no");

		// check for existence
		TAData ticketHis = getTicketHis(params);
		if(ticketHis == null){
			logger.warn("Not found ticket. ["+ticketNo+"]");
			throw new ComBizException( "G201" );
		}

		// Status check
		if(! StringUtils.equals(ticketHis.getString("STAT_CD"), "3")){
			logger.warn("Invalid ticket status. ["+ticketNo+"]["+ticketHis.getString("STAT_CD")+"]");
			throw new ComBizException( "G202" );
		}

		// Validity period check
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyyMMdd" );
		Date expireDateTime = null;
		// Same NONE handling and yyyyMMdd parsing as useTicket, with G204 for a bad format.
		try {
			if( StringUtils.equals(ticketHis.getString("EXP_DT").trim(), "NONE")) {
				expireDateTime = sdf.parse( "99991231" );
			}else {
				expireDateTime = sdf.parse( ticketHis.getString("EXP_DT") );
			}
		}catch( ParseException e ) {
			logger.info("The format of the expire date is not correct. ticket="+ticketNo+", expire date="+ticketHis.getString("EXP_DT") );
			throw new ComBizException("G204");
		}

		Calendar currentTimeCalendar = Calendar.getInstance();
		currentTimeCalendar.setTimeInMillis( System.currentTimeMillis() );

		Calendar expireCalendar = Calendar.getInstance();
		expireCalendar.setTime( expireDateTime );

		// Same day rule as use: a cancel on the expiry day itself still passes, and only a later
		// day gives G205.
		if( expireCalendar.before(currentTimeCalendar) && !StringUtils.equals( DateUtil.getDateString(expireCalendar.getTime(), "yyyyMMdd"), DateUtil.getDateString( currentTimeCalendar.getTime(), "yyyyMMdd" ) ) ) {
			if( logger.isInfoEnabled() ) {
				logger.info("Coupon expire date is issued when no processing has elapsed. ticket="+ticketNo+", expire date="+ticketHis.getString("EXP_DT") );
			}
			throw new ComBizException(("G205"));
		}

		// Get current time system information
		TAData currentDt = commonService.getCerrentDt();
		// Cancelling on the same DB day as the use sets both settlement flags to E; a cancel on a
		// later day sets them to N.
		if( StringUtils.equals(currentDt.getString("CURRENT_DT"), ticketHis.getString("USE_DT")) ) {
			ticketHis.set("USE_STLT_YN", "E");
			ticketHis.set("MONTH_USE_STLT_YN", "E");
		}else {
			ticketHis.set("USE_STLT_YN", "N");
			ticketHis.set("MONTH_USE_STLT_YN", "N");
		}
		
		// status change
		ticketHis.set( "STAT_CD", "1" );
		// The cancel date and time come from the DB clock through commonService.getCerrentDt. The
		// old use date and time are copied to PRE_USE_DT and PRE_USE_TM.
		ticketHis.set( "USE_CNCL_DT", currentDt.getString("CURRENT_DT") );
		ticketHis.set( "USE_CNCL_TM", currentDt.getString("CURRENT_TM") );
		ticketHis.set( "PRE_USE_DT", ticketHis.getString("USE_DT") );
		ticketHis.set( "PRE_USE_TM", ticketHis.getString("USE_TM") );
		try {
			dao.update( "goods.updateTicketHisForUseCancel", ticketHis );
		}catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		sumUseCancelCount(ticketHis.getString("CH_GOODS_CD"), 1);

		// If it is a stamp cooperation, conduct authentication
		TAData results = null;
		// Unlike useTicket, the returned brand must equal the ticket's brand exactly, with no
		// SVC005 exception, and params goes to stampAuth as given.
		if( StringUtils.equals("1", useType) ) {
			results = commonService.stampAuth(params);
			if(! StringUtils.equals(results.getString("resultCd"), "1")) {
				logger.error("스탬프 인증을 다시 시도하시기 바랍니다.");
				throw new ComBizException( "G218" );
			}
			
			if(!StringUtils.equals(results.getString("brand"), ticketHis.getString("BRND_ID") )) {
				logger.error("해당 쿠폰의 브랜드와 스탬프에 등록 된 브랜드가 일치하지 않습니다.");
				throw new ComBizException( "G219" );
			}
		}

		// Store the use history
		try {
			String useDivInfo ="";
			// History records the authenticated stamp for use type 1 and the request's useInfo
			// otherwise.
			if( StringUtils.equals("1", useType) ) {
				useDivInfo = results.getString("stamp");
			}else {
				useDivInfo = params.getString("useInfo");
			}

			ticketHis.set( "USE_DIV_CD", useType );
			ticketHis.set( "TRX_DIV_CD", "4" );
			ticketHis.set( "USE_DIV_INFO", useDivInfo );
			dao.update("goods.insertUseHis", ticketHis);
		}catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// Deal daily record processing on successful use cancellation processing
		if( StringUtils.isNotEmpty(params.getString("deal_yn")) && StringUtils.equals(params.getString("deal_yn"), "Y") ) {
			
			// The deal cancel reads the request's CH_GOODS_CD key, whereas useTicket sends
			// goods_code.
			TAData dealParams = new TAData();
			dealParams.set("TICKET_NO", params.getString("ticket_no"));
			dealParams.set("TICKET_TYPE", params.getString("ticket_type"));
			dealParams.set("CH_GOODS_CD", params.getString("CH_GOODS_CD"));
			
			dealService.dealGoodsUseCancelProc(dealParams);
		}
		
		// For use type 3, notify the channel server
		if( StringUtils.equals(useType, "3") ) {
			// Only use type 3 notifies the channel, with link code 5 and the ticket's EXT_ISSUE_NO
			// added to params. Any failure here becomes ER98 and rolls back the cancel.
			try {
				params.set("EXT_ISSUE_NO", ticketHis.getString("EXT_ISSUE_NO"));
				commonLinkService.getChLinkInfo( params, "5" );
			}catch( Exception e ) {
				logger.error("서버와 연동 중 오류가 발생하였습니다.", e);
				throw new ComBizException("ER98");
			}
		}
	}

	/**
	 * Handling ticket resend requests
	 * @param params Request parameters
	 */
	@Transactional(rollbackFor = Exception.class)
	public void resend(TAData params) {
		// Sets SEND_STAT_CD 1 on an existing ticket regardless of its status. A missing ticket
		// gives G201.
		String ticketNo = params.getString("ticket_no");

		// check for existence
		TAData ticketHis = getTicketHis(params);
		if(ticketHis == null){
			logger.warn("Not found ticket. ["+ticketNo+"]");
			throw new ComBizException( "G201" );
		}

		// Send status change
		ticketHis.set( "SEND_STAT_CD", "1" );
		try {
			dao.update( "goods.updateTicketHisForResend", ticketHis );
		}catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}

	/**
	 * Update the payment result.
	 * @param params
	 */
	@Transactional(rollbackFor = Exception.class)
	public void updatePayResult(TAData params) {
		// Passes params straight to the payment status statement, so the caller supplies all its
		// keys.
		try {
			dao.update("goods.updateTrxPayStatHis", params);
		}catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}

	/**
	 * After payment approval attempt, request time update
	 * @param params
	 */
	@Transactional(rollbackFor = Exception.class)
	public void updatePayReqDt(TAData params) {
		try {
			// Copies order_no to TRX_NO as the raw object, not converted to a string.
			params.set("TRX_NO", params.get("order_no"));
			dao.update("goods.updateTrxPayReqDtHis", params);
		}catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}

	/**
	 * Update only the return URL of the transaction
	 * @param params
	 */
	@Transactional(rollbackFor = Exception.class)
	public void updatePayResultRtnUrl(TAData params) {
		// Maps order_no and rtn_url onto the statement's TRX_NO and RTN_URL keys in the caller's
		// params.
		params.set("TRX_NO", params.getString("order_no"));
		params.set("RTN_URL", params.getString("rtn_url"));
		try {
			dao.update("goods.updateTrxRtnUrl", params);
		}catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}

	/**
	 * Get the payment transaction list of an order
	 * @param params
	 * @return
	 */
	public List<TAData> getPayTrxHis(TAData params) {
		List<TAData> payTrxHis = null;
		try {
			// Payment rows of an order by order_no; an empty list throws G101.
			payTrxHis = dao.selectList("goods.selectPayTrxHis", params.getString("order_no"));
		}catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		if( payTrxHis.size() == 0 ) {
			logger.error("No such order(trx). [" + params.getString("order_no") + "]");
			throw new ComBizException("G101");
		}
		return payTrxHis;
	}

	/**
	 * Get transaction information after payment
	 * @param params
	 * @return
	 */
	public TAData getAftTrxHis(TAData params) {
		TAData trxHis = null;
		try {
			// Unlike getTrxHis, a missing header returns null instead of throwing.
			trxHis = dao.select("goods.selectTrxHis", params.getString("order_no"));
		}catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		return trxHis;
	}

	/**
	 * Check for paid order list
	 * @param params
	 * @return
	 */
	public List<TAData> getPayAftTicketHis(TAData params) {
		List<TAData> ticketHis = null;
		try {
			// Tickets of an order, queried with params as given; an empty list throws G101.
			ticketHis = dao.selectList("goods.selectTicketListByTrxNo",  params);
		}catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		if(ticketHis.size() == 0) {
			logger.error("No such order(trx). [" + params.getString("order_no") + "]");
			throw new ComBizException("G101");
		}
		return ticketHis;
	}

	/**
	 * 인증번호 전송
	 *
	 * @param params
	 */
    public void authSend(TAData params) {
    	// Sends a six-digit SMS auth code and stores it. Only auth_div_cd 1 is handled. The SMS
    	// connection settings come from the static properties, and the code is written to auth
    	// history with mobile number and channel after the send.
    	String authNo = "";
    	try {
    		// A SecureRandom value below 1000000 is left-padded with zeros to six digits. Example:
    		// 4821 becomes 004821.
    		authNo = StringUtils.leftPad(String.valueOf(new SecureRandom().nextInt(1000000)), 6, '0');
        	// 인증구분 체크
        	if (!StringUtils.equals("1", params.getString("auth_div_cd"))) {
        		logger.error("### 인증 구분 오류 ");
            	throw new ComBizException("A001");
        	}

        	String sendIp = properties.getProperty("send.sms.ip");
        	logger.debug(new StringBuilder("sendIp : ").append(sendIp).toString());
        	// The port must be numeric; a missing or non-numeric value fails here and is reported
        	// as C999.
        	int sendPort = Integer.parseInt(properties.getProperty("send.sms.port"));
        	logger.debug(new StringBuilder("sendPort : ").append(sendPort).toString());
        	String sendSvc = properties.getProperty("send.sms.svccd");
        	logger.debug(new StringBuilder("sendSvc : ").append(sendSvc).toString());

            // SMS 전송을 위한 매니저 객체 생성
    		TassManager tm = new TassManager(sendSvc, "SMS", sendIp, sendPort);
    		logger.debug("발송 시작");

    		// Message text and sender number come from MessageUtil keys. The auth code is
    		// formatted into the text, and hyphens are stripped from the sender number.
    		String content = MessageUtil.propFormat("sms.telno.auth.ctnt", authNo);
    		String reqTelNo = MessageUtil.prop("sms.telno.auth.telno");
    		logger.debug(new StringBuilder("reqTelNo : ").append(reqTelNo).toString());
            // The current time in milliseconds is the first send argument; the destination is
            // mobl_no.
            tm.send(new StringBuilder().append(System.currentTimeMillis()).toString(), "", params.getString("mobl_no"), StringUtils.replace(reqTelNo, "-", ""), content);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
	        throw new ComBizException("C999");
		}

        // params gains upper-case keys for the insert. The insert sits outside the try block, so
        // its failure is not converted to C999.
        params.set("AUTH_DIV_CD", params.getString("auth_div_cd"));
        params.set("MOBL_NO", params.getString("mobl_no"));
        params.set("AUTH_NO", authNo);
        params.set("CH_CD", params.getString("channel"));
        dao.insert("goods.insertAuthHis", params);
    }

	/**
	 * 인증번호 확인
	 *
	 * @param params
	 */
    public void authConfirm(TAData params) {
    	// Checks a code against the latest auth history for the mobile number and auth type. A
    	// match sets AUTH_STAT_CD 2; a mismatch sets 9 and throws A003. No history throws A002.
    	params.set("MOBL_NO", params.getString("mobl_no"));
    	params.set("AUTH_DIV_CD", params.getString("auth_div_cd"));
    	TAData authHis = null;
    	String authStatCd = "2";		// 2: 인증 완료
    	// 최종인증내역을 조회
    	try {
    		// The history row is selected with params, which now carries MOBL_NO and AUTH_DIV_CD.
    		authHis = dao.select("goods.countAuthHis", params);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
	        throw new ComBizException("C999");
		}
    	if (authHis == null) {
            logger.error("인증내역이 존재하지 않습니다.");
        	throw new ComBizException("A002");
    	}

    	logger.debug(new StringBuilder("인증번호 : ").append(params.getString("auth_no")).toString());
    	if (!StringUtils.equals(authHis.getString("AUTH_NO"), params.getString("auth_no"))) {
            logger.error(new StringBuilder("인증번호가 일치하지 않습니다. : [").append(authHis.getString("AUTH_NO")).append("][").append(params.getString("auth_no")).append("]").toString());
            authStatCd = "9";		// 9: 인증 실패
            // 최종 인증 실패
            authHis.set("AUTH_STAT_CD", authStatCd);
    		// The failure status is written before A003 is thrown. This method has no
    		// @Transactional, so whether that write survives depends on the caller's transaction.
    		dao.update("goods.updateAuthHisForFinish", authHis);

        	throw new ComBizException("A003");
    	}

    	// 최종 인증 완료
        authHis.set("AUTH_STAT_CD", authStatCd);
		dao.update("goods.updateAuthHisForFinish", authHis);
    }

	/**
	 * 금액권 취소
	 *
	 * @param trxHis
	 */
    public void giftCancel(TAData trxHis) {

		// 1. 거래번호에 해당하는 티켓별 사용가능 상세내역을 조회한다.
    	logger.debug("금액권 취소 처리 시작");
		// Reverses the stored-value lines the statement finds for trxHis. Every line must be
		// unused, otherwise G308, G210 or G211 is thrown. Each line is then marked 4, a cancel
		// detail row is written and history updated. Finally the customer's brand totals are
		// reduced by PAY_AMT. An empty result throws G307.
		List<TAData>  ticketHis = dao.selectList("goods.selectUsePsblDetailForTrxNo", trxHis);
		if (ticketHis.size() == 0) {
			logger.error("거래내역이 존재하지 않습니다.");
			throw new ComBizException("G307");
		}
		logger.debug(new StringBuilder("티켓 갯수: [").append(ticketHis.size()).append("]").toString());
		TAData dtlInfo = null;
		// One parameter map serves every line and the final total update, so keys set for one line
		// stay set for the next.
		TAData insertQuery = new TAData(false);
		// 티켓마다 이용내역 취소와 취소내역 추가를 처리한다.
		for(TAData ticketInfo : ticketHis){
			// 2. 이미 취소된 거래인지 체크
			if (StringUtils.equals(ticketInfo.getString("USE_STAT_CD"), "4")) {
				logger.error("이미 취소 되었습니다.");
				throw new ComBizException("G308");
			}

			// 3. 일부 또는 전부 교환된 티켓은 취소할 수 없다.
				if (StringUtils.equals(ticketInfo.getString("USE_STAT_CD"), "2")) {
					logger.error("일부 금액이 교환된 상품으로 취소가 불가합니다.");
					throw new ComBizException("G210");
				}
				if (StringUtils.equals(ticketInfo.getString("USE_STAT_CD"), "3")) {
					logger.error("교환된 상품으로 취소가 불가합니다.");
					throw new ComBizException("G211");
				}

			// 8. 잔액처리
			long bamt = 0;
			TAData bamtQuery = new TAData();
			bamtQuery.set("CUST_ID", trxHis.getString("CUST_ID"));
			bamtQuery.set("BRND_ID", ticketInfo.getString("BRND_ID"));
			bamtQuery.set("TICKET_NO",ticketInfo.getString("TICKET_NO"));

			// The latest TRX_AFT_BAMT for this customer, brand and ticket is the starting balance;
			// without a prior row it is 0.
			TAData lastBamtInfo = dao.select("goods.selectLastBamt", bamtQuery);
			if (lastBamtInfo != null) {
				bamt = lastBamtInfo.getLong("TRX_AFT_BAMT");
			}
			// The balance is stored on the caller's trxHis map as BAMT.
			trxHis.set("BAMT", bamt);
			// 9. 해당 티켓의 이용내역 취소
				try {
					insertQuery.set("CUST_ID", trxHis.getString("CUST_ID"));
					insertQuery.set("BRND_ID", ticketInfo.getString("BRND_ID"));
					insertQuery.set("TRX_NO", trxHis.getString("TRX_NO"));
					insertQuery.set("TICKET_NO",ticketInfo.getString("TICKET_NO"));
					insertQuery.set("USE_STAT_CD", "4");
					// Marking the line with USE_STAT_CD 4 is what makes a second call on the same
					// lines fail with G308 above.
					dao.update("goods.updateUseAmtDtlCnclInfo", insertQuery);
				} catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
			        throw new ComBizException("C999");
				}

			// 9. 해당 티켓의 이용내역 추가
				try {
					// The whole order's PAY_AMT is used as the amount for every line.
					insertQuery.set("TRX_AMT", trxHis.getLong("PAY_AMT"));
					insertQuery.set("USE_AMT", trxHis.getLong("PAY_AMT"));
					insertQuery.set("TRX_DIV_CD", "3");
					// The balance after cancel is the starting balance minus PAY_AMT. Example: a
					// balance of 10000 and PAY_AMT 3000 record 7000.
					insertQuery.set("TRX_AFT_BAMT", trxHis.getLong("BAMT") - trxHis.getLong("PAY_AMT"));
					insertQuery.set("TRX_CTNT", "발급취소");
					insertQuery.set("TRX_DT", DateUtil.getCurrentDate());
					insertQuery.set("TRX_TM", DateUtil.getCurrentTime());
					insertQuery.set("ISSUE_CNCL_APRV_NO", trxHis.getString("ISSUE_CNCL_APRV_NO"));
					dao.update("goods.insertUseDetail", insertQuery);
					dao.update("goods.updateUseHis", insertQuery);
				} catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
			        throw new ComBizException("C999");
				}
		}
		// 10. 총사용가능금액, 총유효금액 업데이트
		try {
			insertQuery.set("CUST_ID", trxHis.getString("CUST_ID"));

			// The gift, usable and issue-cancel totals all get PAY_AMT once, after the loop, using
			// the brand from trxHis.
			insertQuery.set("TOT_GIFT_AMT", trxHis.getLong("PAY_AMT"));
			insertQuery.set("TOT_USE_PSBL_AMT", trxHis.getLong("PAY_AMT"));
			insertQuery.set("TOT_ISSUE_CNCL_AMT", trxHis.getLong("PAY_AMT"));
			insertQuery.set("BRND_ID", trxHis.getString("BRND_ID"));
			dao.update("goods.updateUsePsblCnclInfo", insertQuery);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
	        throw new ComBizException("C999");
		}
    }

	/**
	 * 사용기한 연장
	 *
	 * @param useType
	 * @param params
	 */
    public void extension(String useType, TAData params) {
        // Replaces a ticket's expiry date with exp_dt. Only STAT_CD 1 tickets qualify (G214), and
        // exp_dt must parse as yyyyMMdd (G204). A date before today fails with G215, while today
        // itself is accepted. A use-history row with TRX_DIV_CD 5 records the change.
        String ticketNo = params.getString("ticket_no");
        TAData ticketHis = getTicketHis(params);

        if (ticketHis == null) {
        	logger.warn(new StringBuilder("Not found ticket. [").append(ticketNo).append("]").toString());
            throw new ComBizException("G201");

        } else if (!StringUtils.equals(ticketHis.getString("STAT_CD"), "1")) {
            // 미사용 쿠폰이 아닐때 사용기한 연장 취소
        	logger.warn(new StringBuilder("Invalid ticket status. [").append(ticketNo).append("][").append(ticketHis.getString("STAT_CD")).append("]").toString());
            throw new ComBizException("G214");
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");                      	// 변환할 format
        Date expireDateTime = null;
        try {
            expireDateTime = sdf.parse(params.getString("exp_dt"));
        } catch (ParseException e) {
            logger.info(new StringBuilder("The format of the expire date is not correct. ticket=").append(ticketNo).append(", expire date=").append(ticketHis.getString("EXP_DT")).toString());
            throw new ComBizException("G204");
        }

        // 만기연장일자가 금일 이전 날짜인지 체크
        Calendar currentTimeCalendar = Calendar.getInstance();
        currentTimeCalendar.setTimeInMillis(System.currentTimeMillis());
        Calendar expireCalendar = Calendar.getInstance();
        expireCalendar.setTime(expireDateTime);
        // Same day comparison as use: the new date parses to the start of its day, so a date equal
        // to today passes even though before() is true.
        if (expireCalendar.before(currentTimeCalendar)) {
        	// 만기연장 일자가 오늘일자와 동일한경우 정상 처리 되어야 함.
    		if (!StringUtils.equals(DateUtil.getDateString(expireCalendar.getTime(), "yyyyMMdd"), DateUtil.getDateString(currentTimeCalendar.getTime(), "yyyyMMdd"))) {
                if (logger.isInfoEnabled()) {
                	logger.info(new StringBuilder("Coupon expire date is issued when no processing has elapsed. ticket=").append(ticketNo).append(", expire date=").append(ticketHis.getString("EXP_DT")).toString());
                }
                throw new ComBizException("G215");
    		}
        }

        // 티켓만기일 업데이트
        ticketHis.set("EXP_DT",params.getString("exp_dt"));
		// The ticket is updated first and history second; both are in try blocks, so either
		// failure becomes C999.
		try {
			dao.update("goods.updateTicketHisForExpDt", ticketHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
	        throw new ComBizException("C999");
		}
		// 사용이력 등록
		try {
			String useDivInfo = params.getString("useInfo");
			ticketHis.set("USE_DIV_CD", useType);
			ticketHis.set("TRX_DIV_CD", "5");			// 만기 연장
			ticketHis.set("USE_DIV_INFO", useDivInfo);
			dao.update("goods.insertUseHis", ticketHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
	        throw new ComBizException("C999");
		}
    }

	/**
	 * 티켓발권
	 *
	 * @param tickets
	 * @param params
	 */
    public void giftIssue(List<TAData> tickets, TAData params) {
		// 1. 브랜드정보 조회
    	TAData brndInfo = dao.select("goods.selectAmtBrndInfo", params);
    	// The brand found by selectAmtBrndInfo is written into params, which serves as the
    	// parameter map for every statement below.
    	params.set("BRND_ID", brndInfo.getString("BRND_ID"));

		// 3. 티켓 사이즈 만큼 저장한다.
		logger.debug(new StringBuilder("티켓 사이즈 만큼 저장한다. : 티켓 갯수 [").append(tickets.size()).append("]").toString());
		// Credits each issued ticket with params' USE_PSBL_AMT. The new balance is that amount
		// plus the last balance. Example: 10000 over a last balance of 2000 gives TRX_AFT_BAMT
		// 12000 for the summary and detail rows.
		for (TAData ticketInfo : tickets) {
			// 4. 고객의 이전 잔액을 조회한다.
			long bamt = 0;
			params.set("TICKET_NO", ticketInfo.getString("TICKET_NO"));
			TAData lastBamtInfo = dao.select("goods.selectLastBamt", params);

			if (lastBamtInfo != null) {
				bamt = lastBamtInfo.getLong("TRX_AFT_BAMT");
			}
			// 5. 상품권 금액 조회
			long giftUsePsblAmt = params.getLong("USE_PSBL_AMT");
			// TICKET_NO is already set for this ticket, so the balance read above is per customer,
			// brand and ticket.
			logger.debug(new StringBuilder("상품권 금액 : [").append(giftUsePsblAmt).append("],잔액[").append(bamt).append("]").toString());

			// 6 상품권 사용금액 추가한다.
			params.set("TRX_AMT", giftUsePsblAmt);
			params.set("USE_AMT", giftUsePsblAmt);
			params.set("TRX_DIV_CD", "1");			// 사용,적립구분코드 신규포인트발생
			params.set("TRX_AFT_BAMT", giftUsePsblAmt+bamt);
			params.set("TRX_CTNT", "신규포인트발생");
			params.set("TRX_DT", DateUtil.getCurrentDate());
			params.set("TRX_TM", DateUtil.getCurrentTime());
			// CH_CD is corp_code for the summary lookup and its insert or update, then switched to
			// channel before the detail insert.
			params.set("CH_CD", params.getString("corp_code"));
			params.set("TICKET_NO", ticketInfo.getString("TICKET_NO"));

			TAData usePsblInfo = null;
			try {
				usePsblInfo = dao.select("goods.selectUsePsblInfo", params);
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
		        throw new ComBizException("C999");
			}

			// 7. 사용가능 잔액정보가 없으면 등록하고 있으면 합산한다.
			try {
				// No summary row means insert; an existing row is added to.
				if (usePsblInfo == null) {
					dao.insert("goods.insertUsePsblInfo", params);
				} else {
					dao.update("goods.updateUsePsblInfoSum", params);
				}

				// 8 사용가능 잔액 상세내역을 추가한다.
				params.set("CH_CD", params.getString("channel"));
				dao.insert("goods.insertUsePsblDetail", params);
				// 9 거래이력에 대한 승인번호 등록
				params.set("APRV_NO", params.getString("trx_no"));
				// The external trx_no becomes APRV_NO for the use detail row.
				dao.insert("goods.insertUseDetail", params);

				// 10. 이용내역 갱신
				params.set("USE_AMT", giftUsePsblAmt);
				// The use history is then updated with the ticket's own amount as both use amount
				// and balance, not the running balance above.
				params.set("TRX_AFT_BAMT", giftUsePsblAmt);
				params.set("TRX_DIV_CD", "1");			// 사용,적립구분코드 신규포인트발생
				params.set("USE_DIV_CD", "0");
				dao.update("goods.updateUseHis", params);


			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
		        throw new ComBizException("C999");
			}
		}
    }

	/**
	 * 외부채널 거래내역 등록
	 *
	 * @param params
	 * @param goodsInfo
	 * @return
	 */
	@Transactional(rollbackFor = Exception.class)
    public List<TAData> extRegistTrxHis(TAData params, TAData goodsInfo) {
        // Single-item variant for external channels. It writes one goods row with count 1,
        // optional sender and receiver rows and a header, then issues tickets in the same
        // transaction and credits gift goods. Returns a one-element list holding the header plus
        // the first ticket's PIN, ticket number, expiry and short URL.
        List<TAData> ticketInfoList = new ArrayList<TAData>();
        // The goods code comes from params' GOODS_CD, while goodsInfo supplies only GOODS_NM and
        // GOODS_DIV_CD.
        String goodsCode = params.getString("GOODS_CD");
        // 1. 판매금액 조회
        float salePrice = params.getFloat("sale_price");
        // The sale price is taken once; with count 1 it is also the header's PAY_AMT.
        logger.debug(new StringBuilder("판매금액 : [").append(salePrice).append("]").toString());

        // 2. 거래번호 생성
		String trxNo = StringUtils.replace(UUIDUtils.generateUUID(), "-", "");
		if (logger.isInfoEnabled()) {
			logger.info(new StringBuilder("새로운 거래번호가 생성되었습니다. [").append(trxNo).append("]").toString());
		}

		// 3. 거래상품내역에 등록
		TAData trxGoodsHis = new TAData(false);
		trxGoodsHis.set("TRX_NO", trxNo);
		trxGoodsHis.set("CH_GOODS_CD", goodsCode);
		// Count 1 is what makes issuing create exactly one ticket for this order.
		trxGoodsHis.set("GOODS_CNT", 1);			// 상품은 하나
		trxGoodsHis.set("GOODS_NM", goodsInfo.getString("GOODS_NM"));
		trxGoodsHis.set("SALE_PRICE", salePrice); 	// 상품가격
		try {
			dao.insert("goods.insertTrxGoodsHis", trxGoodsHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
	        throw new ComBizException("C999");
		}

		// 4. 거래 발송내역 등록
		TAData trxSendHis = null;
		String sendType = params.getString("send_type");
		// The sender row built here is also handed to issueTicketsNoTran, so the ticket uses it
		// directly. With send type 0 it stays null, and issuing queries sender rows instead.
		if (!StringUtils.equals(sendType, "0")) {
			trxSendHis = new TAData(false);
			trxSendHis.set("TRX_NO", trxNo);
			trxSendHis.set("CH_GOODS_CD", goodsCode);
			trxSendHis.set("SEQ_NO", 1);
			// Unlike registTrxHis, recv_info and buyer_name are stored as given, without
			// getEncStr.
			trxSendHis.set("SEND_INFO", params.getString("recv_info"));
			trxSendHis.set("ETC_INFO", params.getString("buyer_name"));
			try {
				dao.insert("goods.insertTrxSendHis", trxSendHis);
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
		        throw new ComBizException("C999");
			}
		}

		// 5. 거래수신처내역
		if ((StringUtils.isNotEmpty(params.getString("recv_info")) && params.getString("recv_info") != null)) {
			// A receiver row is written only when recv_info is non-empty.
			TAData trxRecvHis = null;
			trxRecvHis = new TAData(false);
			trxRecvHis.set("TRX_NO", trxNo);
			trxRecvHis.set("CH_GOODS_CD", goodsCode);
			trxRecvHis.set("SEQ_NO", 1);
			trxRecvHis.set("RECV_INFO", params.getString("recv_info"));
			trxRecvHis.set("ETC_INFO", params.getString("buyer_name"));
			try {
				dao.insert("goods.insertTrxRecvHis", trxRecvHis);
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
		        throw new ComBizException("C999");
			}
		}

		// 6. 거래내역에 등록
		TAData trxHis = new TAData(false);
		// CUST_ID comes from the upper-case params key CUST_ID, whereas registTrxHis reads cid.
		trxHis.set("TRX_NO", trxNo);
		trxHis.set("CH_CD", params.getString("channel"));
		trxHis.set("TRX_DIV_CD", "1");
		trxHis.set("BUY_DIV_CD", params.getString("buy_type"));
		trxHis.set("CUST_ID", params.getString("CUST_ID"));
		trxHis.set("EXT_ORDER_NO", params.getString("trx_no"));
		trxHis.set("PAY_DIV_CD", params.getString("pay_type"));
		trxHis.set("SEND_DIV_CD", sendType);
		trxHis.set("PAY_AMT", salePrice);
		trxHis.set("GOODS_CNT", 1);

		// No payment rows are recorded here, so PAY_METHOD_CNT is 0 and TICKET_CNT is 1.
		trxHis.set("PAY_METHOD_CNT", 0);
		trxHis.set("TICKET_CNT", 1);
		trxHis.set("STAT_CD", "1");
		trxHis.set("BUYER_NM", params.getString("buyer_name"));
		try {
			dao.insert("goods.insertTrxHis", trxHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
	        throw new ComBizException("C999");
		}

		// 7. 티켓발행 정보 등록
		params.set("order_no", trxNo);
		// Issues inside this method's transaction with the prebuilt goods and sender rows; params
		// already carries the new order number as order_no.
		List<TAData> tickets = issueTicketsNoTran(params, trxHis, trxGoodsHis, trxSendHis);
		logger.debug(new StringBuilder("티켓 갯수 : [").append(tickets.size()).append("]").toString());

		// TRX_NO and CH_CD on params serve giftIssue, which runs only for goods division 2.
		params.set("TRX_NO", trxNo);
		params.set("CH_CD", params.getString("channel"));
		logger.debug(new StringBuilder("상품 종류 : [").append(goodsInfo.getString("GOODS_DIV_CD")).append("]").toString());

		if (StringUtils.equals(goodsInfo.getString("GOODS_DIV_CD"), "2")) giftIssue(tickets, params);

		// 첫 번째 티켓 정보를 거래내역에 담아 반환한다.
		trxHis.set("PIN_NO", tickets.get(0).getString("PIN_NO"));
		// tickets.get(0) needs at least one issued ticket, which the GOODS_CNT 1 goods row read
		// back by issuing provides.
		trxHis.set("TICKET_NO", tickets.get(0).getString("TICKET_NO"));
		trxHis.set("EXP_DT", tickets.get(0).getString("EXP_DT"));
		trxHis.set("SHORT_URL", tickets.get(0).getString("SHORT_URL"));
		ticketInfoList.add(trxHis);

		return ticketInfoList;
	}

    /**
     * Finds an order by the caller's external order number trx_no; null when none.
     */
    public TAData getTrxInfoForExtOrderNo(TAData params) {
        TAData ticketInfo = null;
        try {
            TAData queryParams = new TAData(false);
            queryParams.set("EXT_ORDER_NO", params.getString("trx_no"));		// 외부 거래번호
            ticketInfo = dao.select("goods.selectTrxForExtOrderNo", queryParams);
        } catch (Exception e) {
        	logger.error("An error occurred during DB processing.", e);
	        throw new ComBizException("C999");
        }
        return ticketInfo;
    }

    /**
     * Makes a PIN of couponType followed by nine random digits, retrying until selectPinNoInfo
     * finds no match, then records it in PIN issue history and returns it. Example: couponType G
     * gives a ten-character PIN, G plus nine digits.
     */
    public String getPinNo(String couponType) {
    	String pinNo = "";
    	String randomNo = "";
    	int pinCnt = 0;
    	// 중복되지 않는 핀번호가 나올 때까지 반복
    	while(true) {
    		pinCnt = 0;
    		// 1. 핀번호 생성
    		randomNo = UUIDUtils.createRandomNumber(9);
    		pinNo = new StringBuilder(String.valueOf(couponType)).append(randomNo).toString();
            try {
                pinCnt = dao.selectInt("goods.selectPinNoInfo", pinNo);
            } catch (Exception e) {
                logger.error("An error occurred during DB processing.", e);
                throw new ComBizException("C999");
            }
            // Retries until the count is 0; a DB error ends the loop with C999.
            if (pinCnt == 0) break;
    	}

        try {
        	dao.update("goods.insertPinIssueHis", pinNo);
        } catch (Exception e) {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
    	return pinNo;
    }
	
    public void giftUse(String useType, TAData data){
        
        //사용가능한 잔액 확인

        data.set("CUST_ID", data.getString("cid"));
        // CUST_ID and BRND_ID are copied from cid and brand_id onto data for the summary lookup.
        data.set("BRND_ID", data.getString("brand_id"));
        
        //사용 가능 금액 정보 수령
        TAData usePsblAmtInfo = dao.select("goods.selectUsePsblInfo", data);
        if(null==usePsblAmtInfo){
            logger.error("거래가능 금액이 존재하지 않습니다.");
            throw new ComBizException("G302");
        }
        
        long exchangeAmt = data.getLong("use_price");
        logger.debug("exchangeAmt : "+exchangeAmt);
        // A usable total below use_price means insufficient balance.
        if(usePsblAmtInfo.getLong("TOT_USE_PSBL_AMT")<exchangeAmt){
                //잔액부족
            logger.error("잔액이 부족합니다. : 가능금액 ["+usePsblAmtInfo.getLong("TOT_USE_PSBL_AMT")+"], 거래금액 ["+exchangeAmt+"]");
            throw new ComBizException("G304");
        }

        List<TAData> useAmtList = null;
        long trxAftBamt = 0;
        long usePsblAmtTemp = 0;
        
        //사용가능채번금액내역 조회
        TAData tmpData = new TAData(false);
        tmpData.set("CUST_ID", data.getString("cid"));
        tmpData.set("BRND_ID", data.getString("brand_id"));
        tmpData.set("USE_STAT_CD", "1");                //금액 사용여부 (1: 미사용)
        // Only lines with USE_STAT_CD 1 are candidates.
        useAmtList = dao.selectList("goods.selectUsePsblDetailList", tmpData);

        //사용 가능한 회차 검색
        long idx = 0;
        // Sums line amounts until they reach use_price, counting lines in idx. Example: lines of
        // 3000 and 5000 with use_price 4000 stop after two lines.
        if(useAmtList.size()>0){
           long procAmt = 0;
           for(TAData promData : useAmtList){
               procAmt += promData.getLong("USE_PSBL_AMT");
               logger.debug("사용가능금액 총 합 : "+procAmt);
               idx++;
               //사용가능한 건이 사용금액보다 크거나 작을 시 사용할 회차까지 처리.
               if(procAmt >= data.getLong("use_price")) break;
           }
        }
           
        boolean procCmp = false;
        TAData promData;
        TAData tmpDt;

        //사용승인번호 채번
        String aprvNo = "";
        // A caller-supplied aprv_no is reused; otherwise commonService issues one. Every detail
        // row of this use shares it.
        if(StringUtils.isNotEmpty(data.getString("aprv_no")) && (data.getString("aprv_no") != null)){//rule단에서 사용승인번호 넘어오면 사용...
        	aprvNo = data.getString("aprv_no"); 
        }else{
        	aprvNo = commonService.getAprvNo();
        }
        
        String ctnt;
        if(useAmtList.size()>0){
            // Each pass subtracts the line's usable amount from exchangeAmt, the amount still to
            // spend.
            for(TAData idxData : useAmtList){
                promData = new TAData(false);
                promData.set("CUST_ID", idxData.getString("CUST_ID"));
                promData.set("TRX_NO", idxData.getString("TRX_NO"));
                promData.set("BRND_ID", data.getString("brand_id"));
                promData.set("TICKET_NO", idxData.getString("TICKET_NO"));
                
                //사용가능금액
                long usePsblAmt = idxData.getLong("USE_PSBL_AMT");
                long useAmt = 0;
                //거래금액 - 사용가능금액
                exchangeAmt -= usePsblAmt;
                logger.debug("사용가능 금액 : ["+exchangeAmt+"]");
                String sendStatCd = "";
                
                TAData useInfoParam = new TAData();
                try{
                    // exchangeAmt still at or above 0 means this line is fully consumed: usable
                    // amount 0, status 3, history balance 0. Exactly 0 also ends the spend.
                    // Example: lines of 3000 and 5000 with use_price 4000: the first line leaves
                    // 1000 to spend and is fully used.
                    if(exchangeAmt>=0){
                        //거래금액이 기존내역 사용가능 금액 이상
                        //차액이 있다면 전체 차감된 것으로 처리하고, 다음 내역으로 진행한다.
                        logger.debug("이번 내역에서는 완전 소진을 시켰으나, 교환금액 중 남은 금액이 존재할 수도 있음. 남은 금액 : ["+exchangeAmt+"]");
                        if(exchangeAmt==0) procCmp = true;
                        usePsblAmtTemp = usePsblAmt;
                        
                        useAmt = usePsblAmt;
                        logger.debug("실소진금액 : [ "+(useAmt)+"]");
                        promData.set("USE_PSBL_AMT", 0);
                        promData.set("USE_STAT_CD", "3");     // (1:미사용, 2:일부사용 3:사용완료)
                        ctnt = "교환완료";
                        
                        logger.debug("소진 금액  => : ["+usePsblAmtTemp+"]");
                        sendStatCd = "3";//거래 정보 갱신시 해당 되는 티켓 상태 코드 넣어줌.
                        
                        useInfoParam.set("USE_AMT", useAmt);//사용금액(채번된 금액의 금액이 넘어가는건 배제함)
                        useInfoParam.set("TRX_AFT_BAMT", 0);//거래 후 잔액(거래가 진행되고 남은 잔액)
                    }else{
                        logger.debug("이전 내역에서 금액이 완전히 소진 되지 않았고, 교환금액이 완전히 소진되어 처리 완료");
                        //거래금액이 사용가능금액보다 작은 경우 : 일부 금액만 소진. 완전 소진 플래그 변경
                        logger.debug("남은 금액 : ["+exchangeAmt*-1+"]");
                        // A negative exchangeAmt means this line covers the rest. The amount taken
                        // is the line minus the overshoot, and the overshoot stays usable with
                        // status 2. Example continued: 1000 - 5000 = -4000, so 1000 is taken, 4000
                        // remains, and the history balance is 4000.
                        usePsblAmtTemp = usePsblAmt - exchangeAmt*-1;
                        useAmt = usePsblAmt - exchangeAmt*-1;
                        logger.debug("소진 금액  => : ["+usePsblAmtTemp+"]");
                        promData.set("USE_PSBL_AMT", usePsblAmt - usePsblAmtTemp);//사용가능금액에서 소진 금액을 뺀 남은 금액
                        promData.set("USE_STAT_CD", "2");
                        ctnt = "일부교환완료";
                        sendStatCd = "3";//거래 정보 갱신시 해당 되는 티켓 상태 코드 넣어줌.
                        procCmp = true;
                        
                        useInfoParam.set("USE_AMT", useAmt);//사용금액(채번된 금액의 금액이 넘어가는건 배제함)
                        useInfoParam.set("TRX_AFT_BAMT", exchangeAmt*-1);//거래 후 잔액(거래가 진행되고 남은 잔액)

                    }
                    
                    // Writes the line's new usable amount and status.
                    dao.update("goods.updateUseProcInfo", promData);
                    
                //사용 내역 테이블 인서트
                    TAData useDtlInfo = null;
                    //직전 내역 정보 가져오기 위해 조회
                    tmpData.set("TICKET_NO", idxData.getString("TICKET_NO"));
                    // The last balance for this ticket is read with tmpData, which still carries
                    // customer, brand and USE_STAT_CD 1 from above. The row must exist because its
                    // value is read directly.
                    useDtlInfo = dao.select("goods.selectLastBamt", tmpData);
                    
                    trxAftBamt = useDtlInfo.getLong("TRX_AFT_BAMT");
                    
                    // A stored balance of 0 is replaced by the line's usable amount before the
                    // amount taken is subtracted.
                    if(trxAftBamt==0) trxAftBamt = usePsblAmt;
                    
                    
                    TAData dtInfo = commonService.getCerrentDt();
                    
                    tmpDt = new TAData(false);
                    tmpDt.set("CUST_ID", data.getString("cid"));
                    tmpDt.set("TICKET_NO", idxData.getString("TICKET_NO"));
                    tmpDt.set("APRV_NO", aprvNo);
                    tmpDt.set("TRX_AMT", data.getLong("use_price"));
                    tmpDt.set("USE_AMT", useAmt);
                    tmpDt.set("TRX_DIV_CD", "2");       //거래 구분 코드 (1:쿠폰 선물 2:쿠폰 사용 3:쿠폰 발행 취소 4:쿠폰 선물 취소 5:쿠폰 사용 취소)
                    // The detail's balance is the prior balance minus the amount taken from this
                    // line, while TRX_AMT records the full use_price.
                    tmpDt.set("TRX_AFT_BAMT", trxAftBamt-usePsblAmtTemp);
                    tmpDt.set("TRX_CTNT", ctnt);
                    tmpDt.set("TRX_DT", dtInfo.getString("CURRENT_DT"));
                    tmpDt.set("TRX_TM", dtInfo.getString("CURRENT_TM"));
                    tmpDt.set("BRND_ID", data.getString("brand_id"));

                    dao.insert("goods.insertUseDetail", tmpDt); 
                
                    logger.debug("사용 건수 : ["+idxData.getInt("USE_CNT")+"]");
    
                }catch (Exception e) {
                    logger.error("An error occurred during DB processing.", e);
                    throw new ComBizException("C999");
                }
                
                try{
                    useInfoParam.set("TICKET_NO", idxData.getString("TICKET_NO"));
                    // History gets TRX_DIV_CD 3 and brand_id as USE_DIV_INFO for every line
                    // consumed.
                    useInfoParam.set("TRX_DIV_CD", "3");        // 1: 선물, 2: 선물취소, 3: 사용
                    useInfoParam.set("USE_DIV_CD", useType);    //1: (가맹점) 스탬프 증정 2: (브랜드) 스탬프 증정
                    useInfoParam.set("USE_DIV_INFO", data.getString("brand_id"));
                    
                    logger.debug("거래 후 잔액 : ["+useInfoParam.getDouble("TRX_AFT_BAMT")+"]");
                    dao.update("goods.insertUseHis", useInfoParam);
                    
                }catch (Exception e) {
                    logger.error("An error occurred during DB processing.", e);
                    throw new ComBizException("C999");
                }
                // For lines whose USE_CNT is 0, the ticket is also marked used with sendStatCd and
                // one use is counted. For stamp use the stamp is authenticated first: a null
                // result gives G103, a resultCd other than 1 gives G218, and a brand other than
                // data's BRND_ID gives G219.
                TAData stampResult = null;    	
            	//모두 다 소진했을 만큼의 채번된 금액 정보 조회 후 업데이트(횟수가 제로인 정보라면...)
            	if(idxData.getInt("USE_CNT") == 0){
	            	//스탬프 증정일 경우, 거래전에 인증을 하도록 한다.
		            if(StringUtils.equals("1", useType)){
		            	//스탬프 관련 플랫폼 호출
		            	stampResult = commonService.stampAuth(data);
		            	
		    			if(stampResult == null){
		    				logger.error("Platform과 연동 중 에러가 발생하였습니다.");
		    				throw new ComBizException("G103");
		    			}else{
		    				//stampResult의 resultCd가 1일 경우에만 성공으로 판단함.
		    				if(!StringUtils.equals(stampResult.getString("resultCd"), "1")){
		    					logger.error("스탬프 인증을 다시 시도하시기 바랍니다.");
		    					throw new ComBizException("G218");
		    				}
		    				
		    				//쿠폰의 브랜드와 스탬프에 등록된 브랜드가 일치하는지 확인.
		    				if(!StringUtils.equals(stampResult.getString("brand"), data.getString("BRND_ID"))){
		    					logger.error("해당 쿠폰의 브랜드와 스탬프에 등록 된 브랜드가 일치하지 않습니다.");
		    					throw new ComBizException("G219");
		    				}
		    			}
		        	}
    				try{
    					// tmpDt from the detail insert is reused, so the ticket update sees the
    					// same TICKET_NO and customer.
    					tmpDt.set("STAT_CD", sendStatCd);
    					//스탬프 증정일 경우 가맹점id와 스탬프 번호를 설정함.
    					if(StringUtils.equals("1", useType)){
    						tmpDt.set("MCNT_ID", stampResult.getString("merchant"));		
    						tmpDt.set("STAMP_NO", stampResult.getString("stamp"));
    					}else{
    						// Without a stamp, the brand stands in as merchant and useInfo as the
    						// stamp number.
    						tmpDt.set("MCNT_ID", data.getString("brand_id"));//가맹점이 없을 경우에는 브랜드 아이디를 가맹점ID로 지정.
    						tmpDt.set("STAMP_NO", data.getString("useInfo"));		
    					}
    					
		    			dao.update("goods.updateTicketHisForUse", tmpDt);
		    			
		            }catch (Exception e) {
		                logger.error("An error occurred during DB processing.", e);
		                throw new ComBizException("C999");
		            }
                sumUseCount(idxData.getString("GOODS_CD"), 1);
            }            
            
            // Stops once use_price is fully covered; otherwise the next line is consumed.
            if(procCmp) break;
            }
            
            //사용가능금액 업데이트
            try{
                tmpData = new TAData(false);
                tmpData.set("CUST_ID", data.getString("cid"));
                // The totals are reduced by the full use_price once, keyed by data's BRND_ID,
                // which was copied from brand_id earlier.
                tmpData.set("TOT_USE_PSBL_AMT", data.getLong("use_price"));
                tmpData.set("TOT_USE_AMT", data.getLong("use_price"));
                tmpData.set("BRND_ID", data.getString("BRND_ID"));
                dao.update("goods.updateUsePsblAmtProcInfo", tmpData);
            }catch (Exception e) {
                logger.error("An error occurred during DB processing.", e);
                throw new ComBizException("C999");
            }
        }
    }

    /**
     * Finds an order by external order number through selectTrxHisByExtNo; null when none.
     */
    public TAData getExtTrxInfo(TAData param){
    	TAData result = null;
    	
    	try {
    		TAData tmpData = new TAData(false);
    		tmpData.set("EXT_ORDER_NO", param.getString("trx_no"));
			
    		result = dao.select("goods.selectTrxHisByExtNo", tmpData);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
		}
    	
    	return result;
    }
    
    /**
     * Tickets of the order with the given external number; errors become C999.
     */
    public List<TAData> getExtTicketInfo(TAData param){
    	List<TAData> result = null;
    	
    	try {
    		TAData tmpData = new TAData(false);
    		tmpData.set("EXT_ORDER_NO", param.getString("trx_no"));
			
    		result = dao.selectList("goods.selectTicketHisByExtNo", tmpData);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
		}
    	
    	return result;
    }
    
    /**
     * Validates tickets before a cancel. gubn 1 checks goods tickets, and any other value checks
     * book tickets. For each row, STAT_CD 3 gives G207, and ticket status 2 or 3 gives G208 or
     * G203. Goods tickets also fail with G216 once a non-empty CNCL_EXP_DT has passed, judged by
     * calendar day.
     */
    public void checkTicketStat(List<TAData> ticketList, List<TAData> ticketBookList, String gubn){
    	if(StringUtils.equals(gubn, "1")){
	        for(TAData tmpData:ticketList){
	            if(StringUtils.equals(tmpData.getString("STAT_CD"), "3")){
	                logger.error("이미 취소 되었습니다.");
	                throw new ComBizException("G207");
	            }else{
	                if(StringUtils.equals(tmpData.getString("TICKET_STAT_CD"), "2")){
	                    //예) 티켓상태(2: 취소) 티켓 매입되었다가 발행취소된 티켓
	                    logger.error("이미 발급 취소 되었습니다.");
	                    throw new ComBizException("G208");
	                }else if(StringUtils.equals(tmpData.getString("TICKET_STAT_CD"), "3")){
	                    logger.error("이미 사용 하였습니다.");
	                    throw new ComBizException("G203");
	                }
	            }
	
	            // A missing cancel-expiry date means no deadline applies.
	            String cnclExpDt = tmpData.getString("CNCL_EXP_DT");
	            
	            logger.debug("취소 가능 일자 :: ["+cnclExpDt+"]");
	            //취소 가능 일자(null)일 경우에는만료 처리를 하지 않음.
	            if(StringUtils.isNotEmpty(cnclExpDt) && cnclExpDt!=null){
	            	//취소 가능 일자가 만료되었는지 체크 함. 
	            	logger.debug("취소 만료 일자를 체크해야 합니다.");
	            	
	            	//입력받은 유효기간 날짜 정보는 yyyyMMdd 형태이기 때문에 해당 형태로 정보를 변경하여 파싱.
	        		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	        		Date expireDateTime = null;
	        		
	        		try {
	        			expireDateTime = sdf.parse(cnclExpDt);
	        		} catch (ParseException e) {
	        			logger.info("The format of the expire date is not correct. ticket=" + tmpData.getString("TICKET_NO") + ", cncl expire date=" + cnclExpDt);
	        			throw new ComBizException("G204"); //날짜형식이 올바르지 않음.
	        		}
	        		
    				//현재 날짜를 구함.
    				Calendar currentTimeCalendar = Calendar.getInstance();
    				
    				// Same day rule as use: the deadline day itself still passes, and only later
    				// days give G216.
    				currentTimeCalendar.setTimeInMillis(System.currentTimeMillis());
    				
    				Calendar expireCalendar = Calendar.getInstance();
    				
    				expireCalendar.setTime(expireDateTime);	
	        		
    				//만료일자와 현재 날짜 비교.
    				if (expireCalendar.before(currentTimeCalendar)) {
    					//정확하게 date만 비교하기 때문에 date경우에는 유효기간의 마지막날을 포함하기 위해서 아래와 같이 처리함.
    					//만료 날짜와 오늘날짜 비교
    					if (!StringUtils.equals(DateUtil.getDateString(expireCalendar.getTime(), "yyyyMMdd"), DateUtil.getDateString(currentTimeCalendar.getTime(), "yyyyMMdd"))) {
    						if (logger.isInfoEnabled()) {
    							logger.info("Coupon expire date is issued when no processing has elapsed. ticket=" + tmpData.getString("TICKET_NO") + ", cncl expire date=" + tmpData.getString("CNCL_EXP_DT"));
    						}
    						
    						throw new ComBizException("G216"); //만료되었습니다.
    					}		
    				}
	        		
	            }

	        }
    	}else{
    		// Book rows use ISSUE_STAT_CD instead of TICKET_STAT_CD and have no deadline check.
    		for(TAData tmpData:ticketBookList){
                if(StringUtils.equals(tmpData.getString("STAT_CD"), "3")){
                    logger.error("이미 취소 되었습니다.");
                    throw new ComBizException("G207");
                }else{
                    if(StringUtils.equals(tmpData.getString("ISSUE_STAT_CD"), "2")){
                        //예) 티켓상태(2: 취소) 티켓 매입되었다가 발행취소된 티켓
                        logger.error("이미 발급 취소 되었습니다.");
                        throw new ComBizException("G208");
                    }else if(StringUtils.equals(tmpData.getString("ISSUE_STAT_CD"), "3")){
                        logger.error("이미 사용 하였습니다.");
                        throw new ComBizException("G203");
                    }
                }
    		}
    	}
    }
    
 

	/**
	 * Reverses a stored-value use identified by aprv_no. The approval must exist (G307), must not
	 * already have a cancel row with TRX_DIV_CD 4 (G308), and use_price must equal its TRX_AMT
	 * (G309). Each used line is then reset, the ticket returned to standby and a cancel detail and
	 * history written. Stamps are re-checked for lines whose USE_CNT is 1, and the customer's
	 * total is restored by TRX_AMT. Returns remain_price and aprv_no.
	 */
	@Transactional(rollbackFor = Exception.class)
	public TAData giftUseCancelTicket(String useType, TAData params) {
		TAData result = new TAData();
		
		String ticketNo = params.getString("ticket_no");
		
		List<TAData> useAmtList = null;
		
		long useAmt = 0L;
		long usePsblAmt = 0L;
		long giftAmt = 0L;
		long cnclAmt = 0L;
		long trxAftAmt = 0L;
		long trxAftBamt = 0L;
		long trxAmt = 0L;
		
		int useCnt = 0;
		
		TAData aprvInfo = null;
		
		TAData param = new TAData(false);
		
		//거래정보 조회
		try{
			param.set("APRV_NO", params.getString("aprv_no"));
			aprvInfo = dao.select("goods.selectUseDetailForAprvNoInfo", param);
		}catch(Exception e){
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		
		if(aprvInfo == null) {
			logger.error("거래내역이 존재하지 않습니다."); 
			throw new ComBizException("G307");
		}
		
		
		//사용 시 이미 취소가 되었을 경우
		List<TAData> useList = null;
		try{
			TAData listParams = new TAData();
			listParams.set("APRV_NO", params.getString("aprv_no"));
			useList = dao.selectList("goods.selectUseForAprvNoList", listParams);
		
		}catch(Exception e){
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		boolean cnclYn = false;
		
		for(TAData info : useList){
			// Any row of this approval with TRX_DIV_CD 4 means it was already cancelled.
			if(StringUtils.equals(info.getString("TRX_DIV_CD"), "4")){
				cnclYn = true;
				break;
			}
		}
				
		if(cnclYn){
			logger.error("이미 취소 되었습니다.");
			throw new ComBizException("G308");
		}

		//취소 금액과 거래금액이 다를 경우
		if(aprvInfo.getLong("TRX_AMT") != params.getLong("use_price")){
			// The cancel amount must match the original TRX_AMT exactly, so partial cancels are
			// refused.
			logger.error("취소 금액이 일치하지 않습니다.");
			throw new ComBizException("G309");
		}
		
		//사용 내역 조회
		try{
			// param holds only APRV_NO at this point; CUST_ID and BRND_ID are added to it inside
			// the loop.
			useAmtList = dao.selectList("goods.selectUseDetailForAprvNoList",  param);
		}catch(Exception e){
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		usePsblAmt	= 0;
		// cnclAmt starts as the whole TRX_AMT. With more than one used line, each line instead
		// cancels its own USE_AMT.
		cnclAmt		= aprvInfo.getLong("TRX_AMT");
		trxAmt		= aprvInfo.getLong("TRX_AMT");
		
		for(TAData data : useAmtList) {
			
			TAData insertQuery = new TAData(false);
			
			giftAmt = data.getLong("GIFT_AMT");
			trxAftAmt = data.getLong("TRX_AFT_BAMT");
			useAmt = data.getLong("USE_AMT");
			useCnt = data.getInt("USE_CNT");
			
			String useStatCd = "";						//사용 상태 코드
			
			try{
				logger.debug("상품권 금액  : [" + giftAmt + "]");
				logger.debug("거래 후 금액  : [" + trxAftAmt + "]");
				logger.debug("사용 금액  : [" + useAmt + "]");
				
				//사용가능 금액을 구해온다.
				if(giftAmt-trxAftAmt > 0){
					logger.debug("0보다 큼");
					usePsblAmt = giftAmt-trxAftAmt;
				}else if(giftAmt-trxAftAmt == 0){
					logger.debug("0임");
					usePsblAmt = giftAmt;
				}else{
					logger.debug("0보다 작음");
					usePsblAmt = giftAmt;
				}
				
				logger.debug("현재 사용 건수 : [" + useCnt + "]");
				
				//1이면 대기 상태로 변경 아니면 일부사용상태
				if(useCnt-1 == 0){
					// USE_CNT 1 returns the line to status 1; any other count returns it to 2.
					logger.debug("대기 상태로 변경");
					useStatCd = "1";
				}else{
					logger.debug("일부사용 상태로 변경");
					useStatCd = "2";
				}
				
				logger.debug("사용한 이력 건수 : ["+ useAmtList.size() + "]");
				if(useAmtList.size() > 1){
					// Example: a single line with TRX_AMT 4000 cancels 4000, while two lines with
					// USE_AMT 3000 and 1000 cancel 3000 and 1000 separately.
					cnclAmt = useAmt;
				}
				logger.debug("사용가능금액 : [" + usePsblAmt + "]");
				
				TAData voucherParam = new TAData();
				
				//상태 대기로 상태값 변경
				voucherParam.set("TICKET_NO", data.getString("TICKET_NO"));
				voucherParam.set("STAT_CD", "1");
				
				// The ticket behind each line goes back to STAT_CD 1.
				dao.update("goods.updateTicketStatStandbyInfo", voucherParam);
				
				TAData useDtlInfo = null;
				
				//마지막 거래 정보를 조회 해온다.
				
				param.set("CUST_ID", data.getString("CUST_ID"));
				param.set("BRND_ID", data.getString("BRND_ID"));
				// Last balance for this customer and brand. The row must exist, since its value is
				// read directly.
				useDtlInfo = dao.select("goods.selectLastBamt", param);
				trxAftBamt = useDtlInfo.getLong("TRX_AFT_BAMT");
				
				logger.debug("마지막 거래 후 금액 : [" + trxAftBamt + "]");
				
				//사용내역에 insert
				insertQuery.set("CUST_ID",		aprvInfo.getString("CUST_ID"));			//고객 아이디
				insertQuery.set("TRX_AMT",		cnclAmt);								//취소 금액
				insertQuery.set("USE_AMT",		useAmt);								//사용 금액
				insertQuery.set("TICKET_NO",	data.getString("TICKET_NO"));			//티켓번호
				insertQuery.set("TRX_DIV_CD",	"4");									//거래 구분 코드 (4:사용취소)
				// Balance after cancel is the last balance plus the amount cancelled. Example:
				// 6000 plus 4000 gives 10000.
				insertQuery.set("TRX_AFT_BAMT",	trxAftBamt+cnclAmt);					//거래 후 금액
				insertQuery.set("TRX_CTNT",		"사용 취소");							//거래내용
				insertQuery.set("APRV_NO",		params.getString("aprv_no"));			//승인번호
				insertQuery.set("TRX_DT",		DateUtil.getCurrentDate());				//거래일자
				insertQuery.set("TRX_TM",		DateUtil.getCurrentTime());				//거래시간
				insertQuery.set("BRND_ID",		data.getString("BRND_ID"));				//브랜드
				
				dao.insert("goods.insertUseDetail", insertQuery);
				
				//해당 사용번호에서 사용가능 잔액, 사용상태코드 업데이트
				TAData useAmtDtlParams 	= new TAData();
				useAmtDtlParams.set("CUST_ID", 		aprvInfo.getString("CUST_ID"));		//고객 아이디
				useAmtDtlParams.set("TRX_NO", 		data.getString("TRX_NO"));			//거래 번호
				useAmtDtlParams.set("BRND_ID", 		data.getString("BRND_ID"));			//브랜드
				useAmtDtlParams.set("TICKET_NO", 	data.getString("TICKET_NO"));		//티켓번호
				useAmtDtlParams.set("USE_STAT_CD", 	useStatCd);							//사용 상태 코드
				// The line's usable amount is set to the amount cancelled.
				useAmtDtlParams.set("USE_PSBL_AMT", cnclAmt);							//사용가능 잔액
				
				dao.update("goods.updateUseAmtCnclInfo", useAmtDtlParams);
			}catch(Exception e){
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
			
			
			//사용건수가 1일 때만 플랫폼 연동 및 사용횟수 차감
			logger.debug("사용 건수 " + data.getInt("USE_CNT"));
			TAData platformCancelResult = null;
			// For USE_CNT 1 the use-cancel counter gets one, after stamp re-authentication for use
			// type 1: a null result gives G103, a bad resultCd gives G218, and a brand other than
			// params' BRND_ID gives G219.
			if(data.getInt("USE_CNT")-1 == 0){
				//사용구분 1일때 플랫폼 연동
				if(StringUtils.equals("1", useType)){
					platformCancelResult = commonService.stampAuth(params);
					
					if(platformCancelResult == null) {
						logger.error("Platform과 연동 중 에러가 발생하였습니다.");
						throw new ComBizException("G103");
					}
					
					if(!StringUtils.equals(platformCancelResult.getString("resultCd"), "1")){
						logger.error("스탬프 인증을 다시 시도하시기 바랍니다.");
						throw new ComBizException("G218");
					}
					
					if(!StringUtils.equals(platformCancelResult.getString("brand"), params.getString("BRND_ID"))){
						logger.error("해당 쿠폰의 브랜드와 스탬프에 등록 된 브랜드가 일치하지 않습니다.");
						throw new ComBizException("G219");
					}
				}
				
				//사용횟수 차감
				sumUseCancelCount(data.getString("GOODS_CD"), 1);
			}
				
			//티켓사용 이력 테이블에 인서트 한다.
			try{			
				String useDivInfo = "";
				
				//구분코드가 1일 경우 플랫폼에서 넘어오는 값을 사용
				if(StringUtils.equals("1", useType) && platformCancelResult != null){
					// For use type "1" with a platform result, the returned stamp value is recorded
					// as USE_DIV_INFO. Otherwise the caller's useInfo is recorded.
					useDivInfo = platformCancelResult.getString("stamp");
				}else{
					useDivInfo = params.getString("useInfo");
				}
				
				TAData ticketHis		= new TAData();
				ticketHis.set("TICKET_NO", 		data.getString("TICKET_NO"));
				ticketHis.set("USE_DIV_CD", 	useType); 					//사용구분코드
				ticketHis.set("TRX_DIV_CD", 	"4"); 						//거래 구분 코드
				ticketHis.set("USE_DIV_INFO", 	useDivInfo);				//사용구분정보
				ticketHis.set("USE_AMT", 		useAmt);					//사용 금액
				// History records the same balance as the detail row.
				ticketHis.set("TRX_AFT_BAMT", 	trxAftBamt+cnclAmt);		//거래 후 금액
				
				dao.update("goods.insertUseHis", ticketHis);
			}catch(Exception e){
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		}
		
		try{
			
			//구매자 상품권 사용 가능금액 업데이트
			TAData usePsblAmtParams = new TAData();
			usePsblAmtParams.set("CUST_ID", 	aprvInfo.getString("CUST_ID"));				//고객 아이디
			// The customer's total gets the whole TRX_AMT back, keyed by the request's brand_id.
			usePsblAmtParams.set("CNCL_AMT", 	trxAmt);										//취소 금액
			usePsblAmtParams.set("BRND_ID",		params.getString("brand_id"));
			
			dao.update("goods.updateUsePsblAmtCnclProcInfo", usePsblAmtParams);
			
		}catch(Exception e){
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		// remain_price is computed from the values left by the last line processed: its last
		// balance plus its cancelled amount.
		result.set("remain_price", trxAftBamt + cnclAmt);
		result.set("aprv_no", params.getString("aprv_no"));
		
		return result;
	}

 
	/**
	 * 상품 전체리스트
	 * 
	 * @param params
	 * @return
	 */
	public List<TAData> getAllGoodsList(TAData params) {
		
		// Same filter building as getGoodsList, run against selectAllGoodsList.
		List<TAData> goodsList = null;
		
		try{		
			//플랫폼에서 받은 데이터를 쿼리 조건을 위해 셋팅한다.
			TAData queryparams = new TAData(false);
			queryparams.set("CH_CD", 		params.getString("channel"));             									//채널구분코드
			
			String queryType = StringUtils.trimToEmpty(params.getString("query_type"));
			if(StringUtils.isEmpty(queryType)){
				queryType = "1";
			}
			queryparams.set("QUERY", 		queryType);                                   								//조회 구분
			
			if(StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("brand_id")))){
				queryparams.set("BRND_ID", 	StringUtils.trimToEmpty(params.getString("brand_id")));                     //브랜드 아이디
			}
	
			String sortType = StringUtils.trimToEmpty(params.getString("sort_type"));
			if(StringUtils.isEmpty(sortType)){
				sortType = "1";
			}
			
			queryparams.set("SORT", 	sortType);                                    //정렬 구분
			
			
			goodsList = dao.selectList("goods.selectAllGoodsList", queryparams);
			
		}
		catch(Exception e){
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return goodsList;
	}


	/**
	 * 매핑된 상품 코드 정보를 가져온다.
	 *
	 * @param params
	 * @return
	 */
	public TAData getMappingGoodsCd(TAData params) {

		// Maps a partner coupon code on a channel, with goods_code sent as ORGAN_CPN_CD, to a
		// goods row. extRegistTrxHisMulti uses it when the code is not a channel goods code.
		TAData goodsInfo = null;

		try{
			//플랫폼에서 받은 데이터를 쿼리 조건을 위해 셋팅한다.
			TAData queryparams = new TAData(false);
			queryparams.set("CH_CD", 		params.getString("channel"));                                               //채널구분코드
			queryparams.set("ORGAN_CPN_CD", params.getString("goods_code"));                                            //기관 상품코드

			if(StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("GOODS_STAT_CD")))){
				queryparams.set("GOODS_STAT_CD", params.getString("GOODS_STAT_CD"));    //상품 상태코드
			}

			goodsInfo = dao.select("goods.selectMappGoodsCdInfo", queryparams);
		}
		catch(Exception e){
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		return goodsInfo;
	}

	/**
	 * 핀번호로 상품 정보를 가져온다. 암호화된 외부발권번호로 없으면 티켓번호로 다시 조회한다.
	 *
	 * @param params
	 * @return
	 */
	public TAData getGoodsInfoByPinNo(TAData params) {

		// First tries the encrypted ticket_no as an external issue number. When that finds
		// nothing, it clears EXT_ISSUE_NO to an empty string and retries by plain TICKET_NO with
		// the same channel and customer.
		TAData goodsInfo = null;

		try{

			//플랫폼에서 받은 데이터를 쿼리 조건을 위해 셋팅한다.
			TAData queryparams = new TAData(false);
			queryparams.set("CH_CD", 		params.getString("channel"));                                               //채널구분코드
			queryparams.set("EXT_ISSUE_NO", commonService.getEncStr(params.getString("ticket_no")));     //외부발권번호
			queryparams.set("CUST_ID", 		params.getString("cid"));                                               //고객ID

			goodsInfo = dao.select("goods.selectGoodsInfoForPinNo", queryparams);

			if(goodsInfo == null) {
				queryparams.set("EXT_ISSUE_NO", "");
				queryparams.set("TICKET_NO", 		params.getString("ticket_no"));
				goodsInfo = dao.select("goods.selectGoodsInfoForPinNo", queryparams);
			}


		}
		catch(Exception e){
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		return goodsInfo;
	}


	/**
	 * 상품권에서 핀번호 가져오기
	 *
	 * @param params
	 * @return
	 */
	public List<TAData> getPinNoForTrxNo(TAData params)
	{
		List<TAData> pinList = null;
		
		try{
			// Passes params straight through to selectPinNoForExtNo.
			pinList = dao.selectList("goods.selectPinNoForExtNo", params);
		}
		catch(Exception e){
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return pinList;
	}

	/**
	 * 티켓 히스토리로 전체 사용카운트 값 가져옴
	 * @param trxHis
	 * @return
	 */
	public int getTicketUseCnt(TAData trxHis)
	{
		int ticketUseCnt = 0;
		
		try{
			
			// Counts used tickets with the given map as parameters, the same statement orderCancel
			// uses.
			ticketUseCnt = dao.selectInt("goods.selectTicketUseCount", trxHis);
						
		}
		catch(Exception e){
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return ticketUseCnt;
	}


	/**
	 * 배송 정보 등록
	 * @param params
	 */
	public void deliveryReg(TAData params) {
		// Registers a delivery entry outside any order. The next sequence number is fetched with
		// the same keys and then used for the delivery row and every option row, so options link
		// to it by channel, customer, goods, brand and SEQ_NO.
		String seqNo = "";

		//배송정보 등록에 쓸 순번을 가져온다.
		try{

			TAData deliveryHis		= new TAData();
			deliveryHis.set("CH_CD", params.getString("channel"));
			deliveryHis.set("CUST_ID", 		params.getString("cid"));
			deliveryHis.set("GOODS_CD",		params.getString("goods_code"));
			deliveryHis.set("BRND_ID",		params.getString("brand_id"));
			deliveryHis.set("AORDER_NM",	params.getString("aorder_name"));
			deliveryHis.set("AORDER_TEL_NO", 	params.getString("aorder_tel_no"));
			deliveryHis.set("RECVER_NM", 		params.getString("recver_name"));
			deliveryHis.set("RECVER_TEL_NO", 	params.getString("recver_tel_no"));
			deliveryHis.set("POST_NO", 		params.getString("post_no"));
			deliveryHis.set("ADDR", 		params.getString("address"));

			seqNo = dao.selectString("goods.selectDeliverySeqNo", deliveryHis);

			//가져온 순번을 넣고 배송정보를 insert한다.
			deliveryHis.set("SEQ_NO",				seqNo);

			dao.update("goods.insertDeliveryInfo", deliveryHis);

		}
		catch(Exception e){
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		//Option 등록
		List<TAData> options = (List<TAData>) params.get("options");
		
		// Without options, only the delivery row is written.
		if(options != null && options.size() > 0){
			
			for (TAData option : options) {
				TAData optionHis = new TAData(false);
				
				optionHis.set("CH_CD", 		params.getString("channel"));
				optionHis.set("CUST_ID", 	params.getString("cid"));
				optionHis.set("GOODS_CD",	params.getString("goods_code"));
				optionHis.set("BRND_ID",	params.getString("brand_id"));
				optionHis.set("SEQ_NO",		seqNo);
				optionHis.set("OPTN_CD", 	option.getString("option_code"));
				optionHis.set("OPTN_VAL", 	option.getString("option_val"));

				try{
					dao.insert("goods.insertDeliveryOptInfo", optionHis);
				}
				catch(Exception e){
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
			}
		}
	}

	/**
	 * 해당 상품의 옵션을 알기위해 가져온다.
	 *
	 * @param params
	 * @return
	 */
	public List<TAData> getGoodsOptList(TAData params) {

		List<TAData> optionist = null;

		try{

			// Option lists come from the books namespace, with params passed through.
			optionist = dao.selectList("books.selectGoodsOptInfo", params);

		}
		catch(Exception e){
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		return optionist;
	}

	/**
	 * 옵션의 상세 리스트를 가져옴
	 *
	 * @param params
	 * @return
	 */
	public List<TAData> getGoodsOptDtlList(TAData params){

		List<TAData> optionDtlList = null;

		try{

			optionDtlList = dao.selectList("books.selectGoodsOptDtlInfo", params);

		}
		catch(Exception e){
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		return optionDtlList;
	}

	/**
	 * Records a cancel request for a ticket: STAT_CD 6, a history row with TRX_DIV_CD 6, and
	 * delivery order status 3 for the ticket's order, sent without first checking that a delivery
	 * order exists.
	 */
	@Transactional(rollbackFor = Exception.class)
	public void orderCancelApplication(TAData params) {
		String ticketNo = params.getString("ticket_no");
		
		TAData ticketHis = getTicketHis(params);
		if (ticketHis == null) {
			logger.warn("Not found ticket. [" + ticketNo + "]");
			throw new ComBizException("G201");
		}

		ticketHis.set("STAT_CD", "6");

		try {
			dao.update("goods.updateTicketHisForStatus", ticketHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		try {
			ticketHis.set("TRX_DIV_CD", "6");
			ticketHis.set("USE_DIV_CD", params.getString("USE_DIV_CD"));	//사용구분코드
			ticketHis.set("USE_DIV_INFO", params.getString("useInfo"));
			dao.update("goods.insertUseHis", ticketHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		//배송관련 상태 (주문취소)
		try {
			TAData dlvyParams = new TAData();
			dlvyParams.set("ORDER_NO", ticketHis.getString("TRX_NO"));
			dlvyParams.set("ORDER_STAT", "3");
			
			dao.insert("goods.updateDlvyOrderStat", dlvyParams);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}	
	}


	/**
	 * 티켓번호로 상품 정보를 가져옴
	 * @param params
	 * @return
	 */
	public TAData getBrndInfoByTicketNo(TAData params) {

		// Goods data, including brand and CH_GOODS_CD, for a ticket number; useCancel reads
		// CH_GOODS_CD from it.
		TAData goodsInfo = null;

		try{

			//플랫폼에서 받은 데이터를 쿼리 조건을 위해 셋팅한다.
			TAData queryparams = new TAData(false);
			queryparams.set("TICKET_NO", params.getString("ticket_no"));     //티켓번호

			goodsInfo = dao.select("goods.selectGoodsInfoByTicketNo", queryparams);
		}
		catch(Exception e){
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		return goodsInfo;
	}

	/**
	 * 추가 정보 안내를 하기위해 GoodsCd를 기준으로 DB에서 정보를 가져온다.
	 * @param goodsCd
	 * @return
	 */
	public List<TAData> getGoodsAddDescList(String goodsCd) {

		List<TAData> descList = null;

		try{

			// Additional description rows for one goods code, selected by the plain string.
			descList = dao.selectList("goods.selectGoodsAddDesc", goodsCd);

		}
		catch(Exception e){
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		return descList;
	}


	/**
	 * 티켓정보 조회
	 * @param params
	 * @return
	 */
	public TAData getTicketInfoByPinNo(TAData params) {

		// Finds a ticket by pin_no as EXT_ISSUE_NO, passed as given, on a channel, with an
		// optional encrypted PIN. When no goods ticket matches, it falls back to the books table.
		TAData goodsInfo = null;

		try{

			//플랫폼에서 받은 데이터를 쿼리 조건을 위해 셋팅한다.
			TAData queryparams = new TAData(false);
			queryparams.set("CH_CD", 		params.getString("channel"));                                               //채널구분코드
			queryparams.set("EXT_ISSUE_NO", params.getString("pin_no"));     										//외부발권번호

			if(StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("encPinNo")))){
				queryparams.set("ENC_PIN_NO", StringUtils.trimToEmpty(params.getString("encPinNo")));	//암호화 pin번호
			}

			goodsInfo = dao.select("goods.selectTicketForExtNo", queryparams);

			if(goodsInfo == null) {
				goodsInfo = dao.select("books.selectBookTicketForExtNo", queryparams);
			}

		}
		catch(Exception e){
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		return goodsInfo;
	}

	
	/* ------------------------------------------ 기프티콘 서비스 함수들 ---------------------------------------------------*/

	
	
	/**
	 * 상품정보 등록
	 * @param goodsInfo (organ_goods_cd, goods_nm, goods_price, goods_desc, img_url, img_dtl_url, use_noti, unsvc_noti, expire_div_cd, expire_days)
	 * @return goods_code
	 */
	@Transactional(rollbackFor = Exception.class)
	public String goodsInsert(TAData goodsInfo ) {
		
		//normal process (transaction)
		String goods_code = "";
        //이미 등록된 상품코드인지 확인
        if(StringUtils.isNotEmpty(goodsInfo.getString("organ_goods_cd")) && goodsInfo.getString("organ_goods_cd") != null)
        {
	        // A partner code that is already registered is refused with G223 before anything is
	        // written; an empty organ_goods_cd skips the check.
	        TAData tdata = dao.select("goods.selectGoodsByOrganGoodsCd", goodsInfo.getString("organ_goods_cd"));
	        if (tdata != null) {
	        	logger.error("이미 등록 되어 있습니다.");
				throw new ComBizException("G223");
		    }
        }
     
		try {
			String imgUrl = goodsInfo.getString("img_url");	//이미지 URL
			if (StringUtils.isEmpty(imgUrl)) {
				imgUrl = "http://";
			}
			String imgDtlUrl = goodsInfo.getString("img_dtl_url");	//상세 이미지 URL
			if (StringUtils.isEmpty(imgDtlUrl)) {
				imgDtlUrl = "http://";
			}

			String expireDays = goodsInfo.getString("expire_days");	//유효기간(만료일자구분코드=2)
			String cnclExpireDays = goodsInfo.getString("cncl_expire_days"); //최소사용기한
			String brndFee = goodsInfo.getString("brand_fee");	//브랜드수수료

			//TODO: GOODS_PRICE_TAX 계산 필요
			TAData param = new TAData(false);
			// GOODS_CD starts empty and is read back from param after the insert, so the code
			// returned is whatever the insert statement leaves in that key.
			param.set("GOODS_CD", goods_code);
			param.set("GOODS_NM", goodsInfo.getString("goods_nm"));						//상품명
			param.set("GOODS_PRICE", goodsInfo.getLong("goods_price"));					//상품가격
			param.set("GOODS_PRICE_TAX", 0);											//상품부가세
			//상품상태코드 (1:정상, 2:삭제, 9:보류)
			param.set("GOODS_STAT_CD", "1");
			
			param.set("GOODS_DESC", goodsInfo.getString("goods_desc"));					//상품설명
			param.set("IMG_URL", imgUrl);												//이미지URL
			param.set("IMG_DTL_URL", imgDtlUrl);										//상세이미지URL
			param.set("USE_NOTI", goodsInfo.getString("use_noti"));						//사용안내  
			param.set("UNSVC_NOTI", goodsInfo.getString("unsvc_noti"));					//사용불가지점안내
			param.set("GOODS_DIV_CD", "1");												//상품구분코드 (1:기프티콘, 2:도서권)
			param.set("GOODS_USE_CD", "1");												//사용처코드 (1:사용처명 2:조합형 3:전국)
			param.set("EXPIRE_DIV_CD", goodsInfo.getString("expire_div_cd"));			//만료일자구분코드 (1:발행일+유효기일, 2:고정일자)
			
			if (StringUtils.isEmpty(expireDays)) {
				expireDays = "0";
			}
			param.set("EXPIRE_DAYS", expireDays);		//유효기일(발행일+유효기일, 미체크시 유효기간0으로 테이블 등록)
			
			param.set("EXPIRE_DT", goodsInfo.getString("expire_dt"));					//만료일자(고정일자)
			param.set("BRND_ID", goodsInfo.getString("brand_id"));						//브랜드아이디
			
			//브랜드수수료
			if (StringUtils.isEmpty(brndFee)) {
				brndFee = "0";
			}
			
			param.set("BRND_FEE", brndFee);												//브랜드수수료
			param.set("ORGAN_CPN_CD", goodsInfo.getString("organ_goods_cd"));			//기관쿠폰코드

			param.set("CNCL_EXPIRE_DAYS", cnclExpireDays);								//최소사용기한
			// PIN code 1 makes generateTicketHis build this goods' PINs through
			// commonService.getPinNo.
			param.set("PIN_NO_CRTE_DIV_CD", "1");										//PIN NO생성 구분코드(1:사용, 2:사용안함)
			param.set("DISP_BRND_NM", goodsInfo.getString("disp_brand_nm"));			//화면브랜드명
			
			//등록자ID가 넘어오지 않는 경우 채널코드로 등록
			if(StringUtils.isNotEmpty(goodsInfo.getString("reg_id")) && goodsInfo.getString("reg_id") != null)
			{
				param.set("REG_ID", goodsInfo.getString("reg_id"));
			}
			else 
			{
				// Without reg_id, the registrant is recorded as the channel code followed by a
				// fixed suffix.
				param.set("REG_ID", goodsInfo.getString("channel")+" | API연동");	//등록사용자ID(최소단위자원코드)
			}
			
			dao.insert("goods.insertGoodsInfo", param);
	
			//입력 테이블에 입력된 상품코드 값을 리턴하기 위해서 값을 읽어줌
			goods_code = param.getString("GOODS_CD");
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return goods_code;
	}
	
	/**
	 * 채널별 상품정보 등록
	 * @param chGoodsInfo (goods_code, channel, goods_price, goods_desc, dc_rate, ch_fee, sales_st_dt, sales_en_dt)
	 * @return 채널상품코드
	 */
	@Transactional(rollbackFor = Exception.class)
	public String registChannelGoods(TAData chGoodsInfo ) {
		
		//채널상품 채번
		String chGoodsCd = "";
		
		// The sequence statement must put SEQ_NO back into chGoodsInfo, since the code is built
		// from it right after.
		try {
			chGoodsInfo.set("SEQ_DIV_CD", "1");	//채널상품코드 채번
			dao.insert("goods.getSeqNoInfo", chGoodsInfo);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// Channel goods code = G + DateUtil.getCurrentDate6() + SEQ_NO left-padded to five digits.
		// Example: SEQ_NO 42 ends the code with 00042.
		chGoodsCd = new StringBuilder().append("G")
				.append(DateUtil.getCurrentDate6())
				.append(StringUtils.leftPad(String.valueOf(chGoodsInfo.getLong("SEQ_NO")), 5, '0'))
				.toString(); 
		// The new code is also stored on the input as chGoodsCd.
		chGoodsInfo.set("chGoodsCd", chGoodsCd);
		
		logger.info(new StringBuilder().append("생성된 판매 상품 코드 [ ")
				.append(chGoodsCd)
				.append(" ]").toString());
		
		try {
			String sales_st_dt = chGoodsInfo.getString("sales_st_dt");	//영업시작일자
			// A blank sales start defaults to today and a blank end to a far date; a blank channel
			// fee becomes 0.
			if (StringUtils.isEmpty(sales_st_dt)) {
				sales_st_dt = DateUtil.getCurrentDate();
			}
			String ch_fee = chGoodsInfo.getString("ch_fee");	//채널수수료
			String sales_en_dt = chGoodsInfo.getString("sales_en_dt");	//영업종료일자
			if (StringUtils.isEmpty(sales_en_dt)) {
				sales_en_dt = "29991231";
			}
			
			TAData param = new TAData(false);
			param.set("CH_GOODS_CD", chGoodsCd);				//채널상품코드
			param.set("CH_CD", chGoodsInfo.getString("channel"));				//채널코드			
			param.set("GOODS_CD", chGoodsInfo.getString("goods_code"));		//상품코드
			param.set("SALES_PRICE", chGoodsInfo.getLong("goods_price"));		//판매가격
			param.set("SALES_PRICE_TAX", 0);									//판매부가세(수정필요)
			param.set("SALES_ST_DT", sales_st_dt);								//영업시작일자
			param.set("SALES_EN_DT", sales_en_dt);						//영업종료일자
			// Every new channel goods starts with SEND_YN N, so registTrxHis keeps the request's
			// send_type for it.
			param.set("SEND_YN", "N");											//송신여부
			param.set("DC_RATE", chGoodsInfo.getString("dc_rate"));								//할인율
					
			if (StringUtils.isEmpty(ch_fee)) {
				ch_fee = "0";
			}
			param.set("CH_FEE", ch_fee);										//채널수수료
			param.set("CH_GOODS_DESC", chGoodsInfo.getString("goods_desc"));	//상품설명
			
			//등록자ID가 넘어오지 않는 경우 채널코드로 등록
			if(StringUtils.isNotEmpty(chGoodsInfo.getString("reg_id")) && chGoodsInfo.getString("reg_id") != null)
			{
				param.set("REG_ID", chGoodsInfo.getString("reg_id"));
			}
			else 
			{
				param.set("REG_ID", chGoodsInfo.getString("channel")+" | API연동");	//등록사용자ID(최소단위자원코드)
			}
			// The connection URL stays empty here.
			param.set("CONN_URL", "");//연동URL 채널 mapping 테이블에 등록할 것
			
			dao.insert("goods.insertChGoodsInfo", param);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		return chGoodsCd;
	}
	
	/**
	 * 상품정보 수정
	 * @param goodsInfo (goods_code, organ_goods_cd, stat_code, goods_nm, goods_price, goods_desc, img_url, img_dtl_url, use_noti, unsvc_noti, expire_div_cd, expire_days)
	 */
	@Transactional(rollbackFor = Exception.class)
	public void goodsUpdate(TAData goodsInfo) {
		
		// Resolves the goods code from the channel goods code in goods_code, then rewrites the
		// goods row with the same defaults as goodsInsert, taking the status from stat_code.
		try {
			
			//채널상품코드로 상품코드 조회
			String goodsCode = dao.selectString("goods.selectGoodsCodeByChGoodsCode", goodsInfo.getString("goods_code"));
			
			String imgUrl = goodsInfo.getString("img_url");	//이미지 URL
			if (StringUtils.isEmpty(imgUrl)) {
				imgUrl = "http://";
			}
			String imgDtlUrl = goodsInfo.getString("img_dtl_url");	//상세 이미지 URL
			if (StringUtils.isEmpty(imgDtlUrl)) {
				imgDtlUrl = "http://";
			}
			String brndFee = goodsInfo.getString("brand_fee");	//브랜드수수료
			
			//TODO: GOODS_PRICE_TAX 계산 필요
			TAData param = new TAData(false);
			
			param.set("GOODS_CD", goodsCode);									//상품코드
			param.set("GOODS_NM", goodsInfo.getString("goods_nm"));				//상품명
			param.set("GOODS_PRICE", goodsInfo.getLong("goods_price"));			//상품가격
			param.set("GOODS_PRICE_TAX", 0);									//상품부가세
			param.set("GOODS_STAT_CD", goodsInfo.getString("stat_code"));		//상품상태코드 (1:정상, 2:삭제, 9:보류)
			param.set("GOODS_DESC", goodsInfo.getString("goods_desc"));			//상품설명
			
			param.set("IMG_URL", imgUrl);		//이미지URL
			
			param.set("IMG_DTL_URL", imgDtlUrl);									//상세이미지URL			
			param.set("USE_NOTI", goodsInfo.getString("use_noti"));				//사용안내
			param.set("UNSVC_NOTI", goodsInfo.getString("unsvc_noti"));			//사용불가지점안내
			param.set("GOODS_DIV_CD", "1");										//상품구분코드 (1:기프티콘, 2:도서권)
			param.set("GOODS_USE_CD", "1");										//사용처코드 (1:사용처명 2:조합형 3:전국)
			param.set("EXPIRE_DIV_CD", goodsInfo.getString("expire_div_cd"));	//만료일자구분코드 (1:발행일+유효기일, 2:고정일자)
			
			String expireDays = goodsInfo.getString("expire_days");	//유효기일(발행일+유효기일, 미체크시 유효기간0으로 테이블 등록)
			if (StringUtils.isEmpty(expireDays)) {
				expireDays = "0";
			}
			param.set("EXPIRE_DAYS", expireDays);				//유효기일(발행일+유효기일, 미체크시 유효기간0으로 테이블 등록)
			logger.error("EXPIRE_DAYS : " + expireDays );
			
			
			param.set("EXPIRE_DT", goodsInfo.getString("expire_dt"));			//만료일자(고정일자)
			
			//브랜드아이디(수정불가)
			
			if (StringUtils.isEmpty(brndFee)) {
				brndFee = "0";
			}
			param.set("BRND_FEE", brndFee);										//브랜드수수료
			param.set("ORGAN_CPN_CD", goodsInfo.getString("organ_goods_cd"));	//기관쿠폰코드			
				
			String cnclExpireDays = goodsInfo.getString("cncl_expire_days"); //최소사용기한
			param.set("CNCL_EXPIRE_DAYS", cnclExpireDays);			
			
			// Updated goods get PIN code 0, which makes generateTicketHis take the PIN from the
			// issue request's pinNo.
			param.set("PIN_NO_CRTE_DIV_CD", "0");								//PIN NO생성 구분코드(1:사용, else 사용안함)
			param.set("DISP_BRND_NM", goodsInfo.getString("disp_brand_nm"));	//화면브랜드명
	
			dao.update("goods.updateGoodsInfo", param);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}
	
	
	
	/**
	 * 채널별 상품정보 수정
	 * @param chGoodsInfo (goods_code(필수), goods_price, dc_rate, ch_fee(선택), goods_desc(선택), sales_st_dt(선택), sales_en_dt(선택))
	 */
	@Transactional(rollbackFor = Exception.class)
	public void updateChannelGoods(TAData chGoodsInfo) {
		// Updates the channel goods row identified by goods_code, applying the same defaults as
		// registChannelGoods and resetting SEND_YN to N.
		String chGoodsCd = chGoodsInfo.getString("goods_code");
		chGoodsInfo.set("chGoodsCd", chGoodsCd);
		
		try {
			//영업시작일자
			String sales_st_dt = chGoodsInfo.getString("sales_st_dt");	
			if (StringUtils.isEmpty(sales_st_dt)) {
				sales_st_dt = DateUtil.getCurrentDate();
			}
			
			//채널수수료
			String ch_fee = chGoodsInfo.getString("ch_fee");	
			
			//영업종료일자
			String sales_en_dt = chGoodsInfo.getString("sales_en_dt");	
			if (StringUtils.isEmpty(sales_en_dt)) {
				sales_en_dt = "29991231";
			}
			
			TAData param = new TAData(false);
			param.set("CH_GOODS_CD", chGoodsCd);				//채널상품코드
			
			//판매가격
			param.set("SALES_PRICE", chGoodsInfo.getLong("goods_price"));		//판매가격
			
			param.set("SALES_PRICE_TAX", 0);									//판매부가세(수정필요)
			param.set("SALES_ST_DT", sales_st_dt);								//영업시작일자
			
			//영업종료일자
			param.set("SALES_EN_DT", sales_en_dt);
			param.set("SEND_YN", "N");											//송신여부
			param.set("DC_RATE", chGoodsInfo.getString("dc_rate"));				//할인율
			
			//채널수수료
			if (StringUtils.isEmpty(ch_fee)) {
				ch_fee = "0";
			}
			param.set("CH_FEE", ch_fee);										
			
			param.set("CH_GOODS_DESC", chGoodsInfo.getString("goods_desc"));	//상품설명
			
			param.set("CONN_URL", "");//연동URL 채널 mapping 테이블에 등록할 것
			
			dao.insert("goods.updateChGoodsInfo", param);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		return;
	}
	
	
	/**
	 * 쿠폰 발행
	 * @param issueParams 발행 요청 정보
	 * @param trxHis 거래 이력
	 * @return 발행된 쿠폰 목록
	 */
	@Transactional(rollbackFor = Exception.class)
	public List<TAData> authIssueTicket(TAData issueParams, TAData trxHis) {
		// Transactional wrapper with the same effect as issueTickets.
		return issueTicketsNoTran(issueParams, trxHis, null, null);
	}

	
	
	/**
	 * 복수쿠폰 사용처리
	 * @param useParams (tickets, useType, merchant, stamp, ticket_type)
	 * @return uses (use_no 목록)
	 */
	@Transactional(rollbackFor = Exception.class)
	public com.sytadex.common.util.TAData useTicketMulti(TAData useParams) {
		// Uses several tickets in one transaction. Each ticket_no is looked up as a goods ticket
		// (ticket_type 1) or book ticket (2), brand-checked, given a fresh USE_NO and used. The
		// channel is notified once, with code 4, after all succeed. Returns uses with one use_no
		// per ticket. A missing ticket list throws P001, and any other ticket_type leaves the
		// ticket unfound (G201).
		TAData response = new TAData();
		String ticketType = useParams.getString("ticket_type");
		String useNo = "";
		List<Map<String, Object>> listUses = new ArrayList<Map<String, Object>>();
		
		List<TAData> ticketList = (List<TAData>) useParams.get("tickets");
		
		if(ticketList != null && ticketList.size() > 0)
		{
			for (TAData tdata : ticketList) {
				TAData outParam = new TAData();
				
				// useParams is shared by all tickets, and ticket_no is overwritten each pass so
				// the lookup and authUse see the current ticket.
				useParams.set("ticket_no", tdata.getString("ticket_no"));
				
				TAData ticketHis = null;
				
				if (StringUtils.equals(ticketType, "1")) {
					ticketHis = getTicketHis(useParams);
				} else if (StringUtils.equals(ticketType, "2")) {
					ticketHis = booksService.getBookTicketHis(useParams);
				}
				
				if (ticketHis == null) {
					//ticket not exist
					logger.warn(new StringBuilder().append("Not found ticket. [")
							.append(tdata.getString("ticket_no"))
							.append("]").toString());
					throw new ComBizException("G201");
				}
				
				logger.debug(new StringBuilder().append("인증구분 [").append(useParams.getString("auth_div_cd")).append("]").toString());
				
				//brandId가 SVC005 상품일 경우 브랜드 체크 skip
				if (StringUtils.equals(useParams.getString("auth_div_cd"), "1")	//인증구분코드(1:바코드, 2:이미지)
							|| 
					StringUtils.equals(useParams.getString("brandCheck"), "Y"))		//대표채널의 경우 브랜드 체크
				{	 
					// Barcode auth (auth_div_cd 1) or brandCheck Y requires brandId to equal the
					// ticket's brand unless brandId is SVC005. Image auth (2) checks only when
					// brandId is given, with no SVC005 exception.
					logger.debug(new StringBuilder().append("브랜드 [").append(ticketHis.getString("BRND_ID")).append("], [").append(useParams.getString("brandId")).append("]").toString());
					
					if (!StringUtils.equals(useParams.getString("brandId"), "SVC005") 
							&& !StringUtils.equals(useParams.getString("brandId"), ticketHis.getString("BRND_ID"))) {
						logger.error("해당 쿠폰의 브랜드와 스탬프에 등록 된 브랜드가 일치하지 않습니다.");
						throw new ComBizException("G219");
					}			
				}	
				else if (StringUtils.equals(useParams.getString("auth_div_cd"), "2") 	//인증구분 2:이미지, 브랜드아이디가 있으면 브랜드 체크
						&& StringUtils.isNotEmpty(useParams.getString("brandId"))
						&& !StringUtils.equals(useParams.getString("brandId"), ticketHis.getString("BRND_ID")))
				{
					logger.error("해당 쿠폰의 브랜드와 스탬프에 등록 된 브랜드가 일치하지 않습니다.");
					throw new ComBizException("G219");
				}
	
				//deal_yn이 없으면 거래구분코드로 결정
				//TRX_DIV_CD
				//		1:발행, 2:전송, 3:사용, 4:취소
				//		 5:거래(입금)종결, 6:거래(출금)종결, 7:거래임시(입금)종결, 8:거래임시(출금)종결
				//		 9:거래거절, 10:거래거절취소, 11:미입금종결
				if (StringUtils.isEmpty(useParams.getString("deal_yn")) || useParams.getString("deal_yn") == null) {
					// A missing deal_yn is derived from the first ticket's TRX_DIV_CD, where 3
					// gives Y. Once set it stays on useParams, so later tickets inherit the first
					// ticket's value.
					String dealYn = "N";
					if (StringUtils.equals(ticketHis.getString("TRX_DIV_CD"), "3")) {
						dealYn = "Y";
					}				
					useParams.set("deal_yn", dealYn);					
				}
				
		
				if (StringUtils.equals(ticketType, "1")) {				
					// A new hyphen-free UUID per ticket, stored on the ticket map before use.
					useNo = StringUtils.replace(UUIDUtils.generateUUID(), "-", "");
					ticketHis.set("USE_NO", useNo);
					authUse(useParams.getString("useType"), useParams, ticketHis);
				} else if (StringUtils.equals(ticketType, "2")) {
					useNo = StringUtils.replace(UUIDUtils.generateUUID(), "-", "");
					ticketHis.set("USE_NO", useNo);
					booksService.authUse(useParams.getString("useType"), useParams, ticketHis);			
				}
				
				// Read back from ticketHis, so both ticket types report the number they were
				// given.
				outParam.set("use_no", ticketHis.getString("USE_NO"));
				listUses.add(outParam.toMap());
			}
			
			//채널 연동 정보 처리
			commonLinkService.getChLinkInfo(useParams, "4");
			
			//사용번호 목록 응답
			response.set("uses", listUses);
		}
		else
		{
			logger.warn("사용처리할 티켓 정보가 존재하지 않습니다.");
			throw new ComBizException("P001");
		}		
		
		return response;
	}
	
	/** 쿠폰 사용처리
	 * @param ticketHis
	 */
	public void authUse(String useType, TAData useParams, TAData ticketHis) {
		// Uses one goods ticket that is already loaded. It rejects status 2 (G202), status 3
		// (G203) and tickets past their expiry day (G205). It then sets status 3 with merchant and
		// stamp from useParams, writes history TRX_DIV_CD 3, runs deal processing when deal_yn is
		// Y and counts one use. No stamp authentication happens here.
		String ticketNo = useParams.getString("ticket_no");
				
		if (StringUtils.equals(ticketHis.getString("STAT_CD"), "2")) {
			//ticket is cancelled.
			logger.warn(new StringBuilder()
					.append("Invalid ticket status. [")
					.append(ticketNo)
					.append("][")
					.append(ticketHis.getString("STAT_CD"))
					.append("]").toString());
			throw new ComBizException("G202");
		}
		if (StringUtils.equals(ticketHis.getString("STAT_CD"), "3")) {
			//ticket is used.
			logger.warn(new StringBuilder()
					.append("Invalid ticket status. [")
					.append(ticketNo)
					.append("][")
					.append(ticketHis.getString("STAT_CD"))
					.append("]").toString());
			throw new ComBizException("G203");
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date expireDateTime = null;
		try {
			// Same NONE and calendar-day rules as useTicket.
			if (StringUtils.equals(ticketHis.getString("EXP_DT").trim(), "NONE")) {
				//만료일자가 없는 경우는 항상 유효하다.
				expireDateTime = sdf.parse("99991231");
			} else {
				expireDateTime = sdf.parse(ticketHis.getString("EXP_DT"));
			}
		} catch (ParseException e) {
			logger.info(new StringBuilder().append("The format of the expire date is not correct. ticket=")
					.append(ticketNo)
					.append(", expire date=")
					.append(ticketHis.getString("EXP_DT")).toString());
			throw new ComBizException("G204");
		}
		
		Calendar calCurrent = Calendar.getInstance();
		calCurrent.setTimeInMillis(System.currentTimeMillis());
		Calendar calExpire = Calendar.getInstance();
		calExpire.setTime(expireDateTime);
		
		//만료일 당일까지는 사용 가능
		if (calExpire.before(calCurrent) && StringUtils.equals(DateUtil.getDateString(calExpire.getTime(), "yyyyMMdd")
				, DateUtil.getDateString(calCurrent.getTime(), "yyyyMMdd")) == false) {
			if (logger.isInfoEnabled()) {
				logger.info(new StringBuilder().append("Coupon expire date is issued when no processing has elapsed. ticket=")
						.append(ticketNo)
						.append(", expire date=")
						.append(ticketHis.getString("EXP_DT")).toString());			
			}
			
			throw new ComBizException("G205");
		}
		
		ticketHis.set("STAT_CD", "3");		//쿠폰상태코드 (1:신규, 2:취소, 3:사용완료, 4:환불)
		// Use type 1 takes merchant and stamp straight from the request.
		if (StringUtils.equals("1", useType)) {
			ticketHis.set("MCNT_ID", useParams.getString("merchant"));
			ticketHis.set("STAMP_NO", useParams.getString("stamp"));
		} else {
			if(StringUtils.isNotEmpty(useParams.getString("merchant")) && useParams.getString("merchant") != null)
			{
				ticketHis.set("MCNT_ID", useParams.getString("merchant"));
			}
			else
			{
				ticketHis.set("MCNT_ID", ticketHis.getString("BRND_ID"));
			}
			ticketHis.set("STAMP_NO", useParams.getString("useInfo"));
		}
		ticketHis.set("USE_DT",  useParams.getString("use_dt"));
		ticketHis.set("USE_TM",  useParams.getString("use_tm"));
		
		try {
			dao.update("goods.updateTicketHisForUse", ticketHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		//trx_his(TRX_GOODS_HIS)
		try {
			String useDivInfo = "";
			if (StringUtils.equals("1", useType)) {
				useDivInfo = useParams.getString("stamp");
			} else if (StringUtils.equals("5", useType)) {
				// As in useTicket, a stamp on a type-5 use records the history as type 1.
				if (StringUtils.isNotEmpty(useParams.getString("stamp"))) {
					//스탬프코드가 있을경우는 스탬프사용으로 변경함
					useType = "1";
				}
				useDivInfo = useParams.getString("useInfo"); 
			} else {
				useDivInfo = useParams.getString("useInfo");
			}
			
			ticketHis.set("TRX_DIV_CD",  "3");		//거래구분코드 (1:발행, 2:전송, 3:사용, 4:취소, 5:거래(입금)종결, 6:거래(출금)종결, 7:거래임시(입금)종결, 8:거래임시(출금)종결, 9:거래거절, 10:거래거절취소, 11:미입금종결)
			ticketHis.set("USE_DIV_CD",  useType);			
			ticketHis.set("USE_DIV_INFO",  useDivInfo);
			dao.update("goods.insertUseHis", ticketHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		//거래 처리
		if (StringUtils.equals(useParams.getString("deal_yn"), "Y")) {
			TAData dealParam = new TAData();
			dealParam.set("TICKET_NO", useParams.getString("ticket_no"));
			dealParam.set("TICKET_TYPE", useParams.getString("ticket_type"));
			dealParam.set("CH_GOODS_CD", useParams.getString("goods_code"));
			dealService.dealGoodsUseProc(dealParam);
		}
		
		//사용 건수 집계
		sumUseCount(ticketHis.getString("CH_GOODS_CD"), 1);
	}
	
	
	/**
	 * 사용 취소
	 * 
	 * @param useCancelParams (ticket_no, ticket_type, deal_yn, brandId, useType)
	 */
	@Transactional(rollbackFor = Exception.class)
	public void useCancel(TAData useCancelParams) {
		// Entry point for a use cancel: goods tickets when ticket_type is 1, book tickets
		// otherwise. The ticket must exist (G201), and its brand must equal brandId exactly
		// (G219). For deal_yn Y, the ticket's CH_GOODS_CD is put on the params before the cancel.
		TAData ticketHis = null;
		TAData brndInfo = null;
		
		if(StringUtils.equals(useCancelParams.getString("ticket_type"), "1")) { 
			ticketHis = getTicketHis(useCancelParams);
			if (ticketHis == null) {
				//ticket not exist
				logger.warn(new StringBuilder().append("Not found ticket. [")
						.append(useCancelParams.getString("ticket_no"))
						.append("]").toString());
				throw new ComBizException("G201");
			}
			
			//거래건인 경우 채널상품코드를 취득
			if(StringUtils.isNotEmpty(useCancelParams.getString("deal_yn")) && StringUtils.equals(useCancelParams.getString("deal_yn"), "Y"))
			{
				brndInfo = getBrndInfoByTicketNo(useCancelParams);
				// CH_GOODS_CD is what the deal cancel in authUseCancel reads.
				useCancelParams.set("CH_GOODS_CD", brndInfo.getString("CH_GOODS_CD"));
			}
			
			if (!StringUtils.equals(useCancelParams.getString("brandId"), ticketHis.getString("BRND_ID"))) {
				logger.error("해당 쿠폰의 브랜드와 스탬프에 등록 된 브랜드가 일치하지 않습니다.");
				throw new ComBizException("G219");
			}
	
			authUseCancel(useCancelParams.getString("useType"), useCancelParams, ticketHis);
		} else {
			ticketHis = booksService.getBookTicketHis(useCancelParams);
			if (ticketHis == null) {
				//ticket not exist
				logger.warn(new StringBuilder().append("Not found ticket. [")
						.append(useCancelParams.getString("ticket_no"))
						.append("]").toString());
				throw new ComBizException("G201");
			}
			
			//거래건인 경우 채널상품코드를 취득
			if(StringUtils.isNotEmpty(useCancelParams.getString("deal_yn")) && StringUtils.equals(useCancelParams.getString("deal_yn"), "Y"))
			{
				brndInfo = booksService.getBrndInfoByTicketNo(useCancelParams);
				useCancelParams.set("CH_GOODS_CD", brndInfo.getString("CH_GOODS_CD"));
			}
						
			if (!StringUtils.equals(useCancelParams.getString("brandId"), ticketHis.getString("BRND_ID"))) {
				logger.error("해당 쿠폰의 브랜드와 스탬프에 등록 된 브랜드가 일치하지 않습니다.");
				throw new ComBizException("G219");
			}
	
			booksService.authUseCancel(useCancelParams.getString("useType"), useCancelParams, ticketHis); 
		}

	}

	/**
	 * 티켓 사용취소 처리.
	 *
	 * @param useType 사용 구분
	 * @param params 요청 파라미터
	 * @param ticketHis ticket 정보 해쉬
	 */
	public void authUseCancel(String useType, TAData params, TAData ticketHis) {
		// Reverts one used goods ticket. It requires STAT_CD 3 (G202) and applies the expiry
		// checks of use. USE_STLT_YN becomes E for a same-day cancel and N otherwise. It restores
		// status 1 with cancel and previous-use times, counts a use cancel, writes history
		// TRX_DIV_CD 4 and runs the deal cancel when asked. Unlike useCancelTicket it does no
		// stamp authentication, sets no monthly flag and sends no channel notification.
		String ticketNo = params.getString("ticket_no");

		if (StringUtils.equals(ticketHis.getString("STAT_CD"), "3") == false) {
			logger.warn(new StringBuilder("Invalid ticket status. [").append(ticketNo).append("][").append(ticketHis.getString("STAT_CD")).append("]").toString());
			throw new ComBizException("G202");
		}

		// [1] 유효기간 확인
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date expireDateTime = null;
		try {
			// 유효기간 NONE 처리
			if(StringUtils.equals(ticketHis.getString("EXP_DT").trim(), "NONE")) {
				expireDateTime = sdf.parse("99991231");
			} else {
				expireDateTime = sdf.parse(ticketHis.getString("EXP_DT"));
			}
		} catch (ParseException e) {
			logger.info(new StringBuilder("The format of the expire date is not correct. ticket=").append(ticketNo).append(", expire date=").append(ticketHis.getString("EXP_DT")).toString());
			throw new ComBizException("G204");
		}
		Calendar currentTimeCalendar = Calendar.getInstance();
		currentTimeCalendar.setTimeInMillis(System.currentTimeMillis());

		Calendar expireCalendar = Calendar.getInstance();
		expireCalendar.setTime(expireDateTime);
		if (expireCalendar.before(currentTimeCalendar)) {
			if(!StringUtils.equals(DateUtil.getDateString(expireCalendar.getTime(), "yyyyMMdd"), DateUtil.getDateString(currentTimeCalendar.getTime(), "yyyyMMdd"))) {
				if (logger.isInfoEnabled()) logger.info(new StringBuilder("Coupon expire date is issued when no processing has elapsed. ticket=").append(ticketNo).append(", expire date=").append(ticketHis.getString("EXP_DT")).toString());
				throw new ComBizException("G205");
			}
		}

		TAData currentDt = commonService.getCerrentDt();
		// [2] 당일 사용 잔액정산 여부 결정
		if (StringUtils.equals(currentDt.getString("CURRENT_DT"), ticketHis.getString("USE_DT"))) {
			// Same-day test against the DB date, as in useCancelTicket.
			ticketHis.set("USE_STLT_YN", "E");
		} else {
			ticketHis.set("USE_STLT_YN", "N");
		}


		// [3] TICKET_HIS UPDATE : 사용취소
		ticketHis.set("STAT_CD", "1");	// 1:발급 3:사용
		ticketHis.set("USE_CNCL_DT", currentDt.getString("CURRENT_DT"));
		ticketHis.set("USE_CNCL_TM", currentDt.getString("CURRENT_TM"));
		ticketHis.set("PRE_USE_DT", ticketHis.getString("USE_DT"));
		ticketHis.set("PRE_USE_TM", ticketHis.getString("USE_TM"));
		try {
			dao.update("goods.updateTicketHisForUseCancel", ticketHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		// [4] CHANNEL GOODS TOTAL COUNT SUM
		sumUseCancelCount(ticketHis.getString("CH_GOODS_CD"), 1);

		// [5] USE_HIS INSERT
		try {
			String useDivInfo = "";
			// For type 1 the history takes the stamp from the request.
			if (StringUtils.equals("1", useType)) {
				useDivInfo = params.getString("stamp");
			} else {
				useDivInfo = params.getString("useInfo");
			}
			ticketHis.set("USE_DIV_CD", useType);//사용 구분
			ticketHis.set("TRX_DIV_CD", "4");//거래 구분
			ticketHis.set("USE_DIV_INFO", useDivInfo);//사용 구분 정보
			dao.update("goods.insertUseHis", ticketHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		// [6] 정산 상품 취소 처리
		if (StringUtils.isNotEmpty(params.getString("deal_yn")) && StringUtils.equals(params.getString("deal_yn"), "Y")) {
			TAData dealParams = new TAData();
			dealParams.set("TICKET_NO",params.getString("ticket_no"));
			dealParams.set("TICKET_TYPE",params.getString("ticket_type"));
			dealParams.set("CH_GOODS_CD",params.getString("CH_GOODS_CD"));
			dealService.dealGoodsUseCancelProc(dealParams);
		}
	}

	/*
	 * 고객정보 변경
	 */
	@Transactional(rollbackFor = Exception.class)
	public void changeCid(TAData params) {
		// Moves an order and its ticket to a new customer. ticket_info is tried first as a goods
		// ticket number and then as a book issue number, both with the current cid. The header
		// gets recv_cid, with the old cid as CHG_CUST_ID, and the matching ticket table gets
		// recv_cid.
		TAData ticketInfo = null;
		String ticketType = "1";//1:goods 티켓, 2:books 티켓
		try {
			//티켓번호로 업무거래내역 조회
			params.set("TICKET_NO",params.getString("ticket_info"));
			params.set("CUST_ID",params.getString("cid"));
			ticketInfo = dao.select("goods.selectTrxHisForIssueNo", params);
			// ticketType becomes 2 whenever the goods lookup misses, and if the book lookup also
			// misses, the null check below throws G201.
			if (ticketInfo == null) {
				//북 발급번호로 업무거래내역 조회
				params.set("BOOK_ISSUE_NO",params.getString("ticket_info"));
				ticketInfo = dao.select("books.selectTrxHisForIssueNo", params);
				ticketType = "2";
			}
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		if (ticketInfo == null) {
			logger.error("티켓정보를 확인할 수 없습니다. 관리자에게 문의하시기 바랍니다.");
			throw new ComBizException("G201");
		}
		//----------------------------------------------------------
		// 업무거래내역 테이블 고객정보 변경
		//----------------------------------------------------------
		try {
			TAData trxParams = new TAData();
			trxParams.set("TRX_NO",ticketInfo.getString("TRX_NO"));
			trxParams.set("CUST_ID",params.getString("recv_cid"));
			trxParams.set("CHG_CUST_ID",params.getString("cid"));
			dao.update("goods.updateTrxHisCid", trxParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		//----------------------------------------------------------
		// 티켓이력내역 테이블 고객정보 변경
		//----------------------------------------------------------
		try {
			TAData ticketParams = new TAData();
			ticketParams.set("TICKET_NO",ticketInfo.getString("TICKET_NO"));
			ticketParams.set("CUST_ID",params.getString("recv_cid"));

			if (StringUtils.equals(ticketType, "1")) {
				dao.update("goods.updateTicketHisCid", ticketParams);
			} else if (StringUtils.equals(ticketType, "2")) {
				ticketParams.set("BOOK_ISSUE_NO",ticketInfo.getString("BOOK_ISSUE_NO"));
				dao.update("books.updateTicketHisCid", ticketParams);
			}
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}

	//주문번호에 발급된 상품 조회
	public List<TAData> getIssueGoodsList(TAData params){
		// Issued goods for a channel, filtered by order number, goods code and external ID, each
		// only when non-blank.
		List<TAData> issueGoodsList = null;
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("CH_CD",params.getString("channel"));
			if (StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("order_no")))) {
				queryParams.set("TRX_NO",params.getString("order_no"));//주문번호
			}
			if (StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("goods_code")))) {
				queryParams.set("CH_GOODS_CD",StringUtils.trimToEmpty(params.getString("goods_code")));
			}
			if (StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("ext_id")))) {
				queryParams.set("EXT_ID",StringUtils.trimToEmpty(params.getString("ext_id")));
			}
			issueGoodsList = dao.selectList("goods.selectIssueGoodsByTrxNoList", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		return issueGoodsList;
	}


	//거래번호 티켓 상세 조회
	public List<TAData> getIssueTicketList(TAData params){
		List<TAData> issueGoodsList = null;
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("TRX_NO",params.getString("TRX_NO"));
			queryParams.set("CH_CD",params.getString("CH_CD"));
			queryParams.set("CH_GOODS_CD",params.getString("CH_GOODS_CD"));
			// Passes DISP_YN Y as a fixed filter along with order, channel and goods code.
			queryParams.set("DISP_YN","Y");
			issueGoodsList = dao.selectList("goods.selectIssueTicketByTrxNoList", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		return issueGoodsList;
	}

	/**
	 * 외부상품 링크
	 */
	@SuppressWarnings("unchecked")
	@Transactional(rollbackFor = Exception.class)
	public void cpnLink(TAData params) {
		//연계 대상 상품 목록
		List<TAData> goodsList = (List<TAData>) params.get("goods");

		//외부 상품 채널 연계 정보
		List<TAData> extLinkList = null;

		// With a goods list, each goods of the order is linked to ext_id unless a link already
		// exists (G224). Without one, the whole order is linked. Each link sets EXT_STG_YN Y.
		if (goodsList != null && goodsList.size() > 0) {
			for (TAData goodsRow : goodsList) {
				TAData rowParams = new TAData();
				rowParams.set("TRX_NO",params.getString("order_no"));//주문번호
				rowParams.set("CH_GOODS_CD",goodsRow.getString("goods_code"));//상품코드
				extLinkList = dao.selectList("goods.selectExtLinkByTrxNoList", rowParams);
				if (extLinkList.size() > 0) {
					logger.error("이미 보관함에 저장 되어 있습니다.");
					throw new ComBizException("G224");
				}
				//ext 채널 연계정보
				try {
					TAData trxParams = new TAData();
					trxParams.set("TRX_NO",params.getString("order_no"));//주문번호
					trxParams.set("CH_GOODS_CD",goodsRow.getString("goods_code"));//상품코드
					trxParams.set("EXT_ID",params.getString("ext_id"));//외부 ID
					trxParams.set("EXT_STG_YN","Y");//보관함등록여부
					dao.update("goods.updateExtChConnInfo", trxParams);
				} catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
			}
		}else {
			try {
				TAData trxParams = new TAData();
				trxParams.set("TRX_NO",params.getString("order_no"));//주문번호
				trxParams.set("EXT_ID",params.getString("ext_id"));//외부 ID
				trxParams.set("EXT_STG_YN","Y");//보관함등록여부
				dao.update("goods.updateExtChConnInfo", trxParams);
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		}

	}


	/**
	 * 티켓정보 변경 (노출여부변경)
	 */
	@Transactional(rollbackFor = Exception.class)
	public void changeDispYn(TAData params) {
		// Finds the ticket by external issue number ticket_info on the channel, written into
		// params, and runs updateDispYnInfo for it; G201 when missing.
		TAData ticketInfo = null;
		try {
			//외부발급번호로 티켓 조회
			params.set("EXT_ISSUE_NO",params.getString("ticket_info"));//외부발급번호
			params.set("CH_CD",params.getString("channel"));//채널코드
			ticketInfo = dao.select("goods.selectTicketForExtNo", params);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		if (ticketInfo == null) {
			logger.error("티켓정보를 확인할 수 없습니다. 관리자에게 문의하시기 바랍니다.");
			throw new ComBizException("G201");
		}
		//----------------------------------------------------------
		// 티켓이력내역 테이블 노출여부 변경
		//----------------------------------------------------------
		try {
			TAData trxParams = new TAData();
			trxParams.set("TICKET_NO",ticketInfo.getString("TICKET_NO"));
			dao.update("goods.updateDispYnInfo", trxParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}
	/**
	 * Multi-goods external order. It works like registTrxHis, except goods codes may be partner
	 * codes resolved through getMappingGoodsCd and no delivery or payment rows are written.
	 * Tickets are issued in the same transaction. Returns trx_no and a tickets list of goods_code,
	 * ticket_no, pin_no, expire_date and short_url.
	 */
	@Transactional(rollbackFor = Exception.class)
	public TAData extRegistTrxHisMulti(TAData params) {
		String trxNo = StringUtils.replace(UUIDUtils.generateUUID(), "-", "");
		if (logger.isInfoEnabled()) logger.info(new StringBuilder("새로운 거래번호가 생성되었습니다. [").append(trxNo).append("]").toString());
		//결제 정보
		int goodsCount = 0;
		int ticketCount = 0;
		float goodsPaymentAmount = 0.0f;
		float boodsPaymentAmount = 0.0f;
		String sendType = params.getString("send_type");
		List<TAData> ticketHis = new ArrayList<TAData>();

		//외부 상품 채널 연계 정보
		List<TAData> extLinkList = new ArrayList<TAData>();
		TAData ticketInfo = new TAData();

		// [1] 발급상품정보 TRX_GOODS_HIS INSERT
		@SuppressWarnings("unchecked")

		//주문정보 목록
		List<TAData> orders = (List<TAData>) params.get("orders");

		if ((orders != null) && (orders.size() > 0)) {
			for(TAData orderRow : orders)
			{
				String goodsCode = orderRow.getString("goods_code");//상품코드
				float salePrice = orderRow.getFloat("sale_price");//상품가격
				int count = orderRow.getInt("count");//상품구매 수량
				// channel and GOODS_STAT_CD 1 are put on the order line, so getGoodsInfo filters
				// by both.
				orderRow.set("channel", params.getString("channel"));//채널코드
				orderRow.set("GOODS_STAT_CD", "1");//상품상태코드
				TAData goodsInfo = getGoodsInfo(orderRow);
				// 존재하지 않는 상품의 경우 MAPPING 코드 조회
				if (goodsInfo == null) {
					// When the code is not a channel goods code, it is tried as a partner coupon
					// code, and the mapped CH_GOODS_CD then replaces goodsCode in every row
					// written for this line.
					goodsInfo = getMappingGoodsCd(orderRow);
					if (goodsInfo == null) {
						logger.warn(new StringBuilder("invalid goods code. [").append(goodsCode).append("]").toString());
						throw new ComBizException("G001");
					} else {
						goodsCode = goodsInfo.getString("CH_GOODS_CD");
					}
				}

				// INPUT PARAM 설정
				getGoodsPrmsInfo(goodsInfo);

				// 상품발송여부가 'Y' 인 경우는 상품테이블의 SEND_DIV_CD로 대체
				if (StringUtils.equals(goodsInfo.getString("SEND_YN"), "Y")) {
					// The sticky send type works as in registTrxHis.
					sendType = goodsInfo.getString("SEND_DIV_CD");
				}

				// 상품별 총수량 증가
				goodsCount = goodsCount + 1;
				// 티켓별 총수량 증가
				ticketCount = ticketCount + count;
				// 총 결제금액 증가
				goodsPaymentAmount = goodsPaymentAmount + salePrice;

				TAData trxGoodsHis = new TAData(false);
				trxGoodsHis.set("TRX_NO", trxNo);
				trxGoodsHis.set("CH_GOODS_CD", goodsCode);
				trxGoodsHis.set("GOODS_CNT", count);
				trxGoodsHis.set("GOODS_NM", goodsInfo.getString("GOODS_NM"));
				trxGoodsHis.set("SALE_PRICE", salePrice);
				try {
					dao.insert("goods.insertTrxGoodsHis", trxGoodsHis);
				} catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}

				// 2. 상품발송정보 TRX_SEND_HIS INSERT : 발송설정값(send_type)이 0(발송없음)인 경우 발송정보 기록하지 않음
				int sequence = 0;
				if (StringUtils.equals(sendType, "0") == false) {

					List<TAData> recv_infos = (List<TAData>)orderRow.get("receivers");
					if (recv_infos != null &&recv_infos.size() > 0) {
						for (TAData recv_info_row : recv_infos) {
							// 수신자가 1명이고 수량이 여러 개이면 수량만큼 기록
							if(recv_infos.size() == 1 && count > 1) {
								// The counter advances at the end of the loop body; same per-unit
								// rule as registTrxHis.
								for(int i = 0; i < count;) {
									TAData trxSendHis = new TAData(false);
									trxSendHis.set("TRX_NO", trxNo);
									trxSendHis.set("CH_GOODS_CD", goodsCode);
									sequence++;
									trxSendHis.set("SEQ_NO", sequence);
									trxSendHis.set("SEND_INFO", commonService.getEncStr(recv_info_row.getString("recv_info")));
									trxSendHis.set("ETC_INFO", commonService.getEncStr(recv_info_row.getString("etc_info")));
									try {
										dao.insert("goods.insertTrxSendHis", trxSendHis);
									} catch (Exception e) {
										logger.error("An error occurred during DB processing.", e);
										throw new ComBizException("C999");
									}
									i++;
								}
							}else {
								TAData trxSendHis = new TAData(false);
								trxSendHis.set("TRX_NO", trxNo);
								trxSendHis.set("CH_GOODS_CD", goodsCode);
								sequence++;
								trxSendHis.set("SEQ_NO", sequence);
								trxSendHis.set("SEND_INFO", commonService.getEncStr(recv_info_row.getString("recv_info")));
								trxSendHis.set("ETC_INFO", commonService.getEncStr(recv_info_row.getString("etc_info")));
								try {
									dao.insert("goods.insertTrxSendHis", trxSendHis);
								} catch (Exception e) {
									logger.error("An error occurred during DB processing.", e);
									throw new ComBizException("C999");
								}
							}
						}
					}
				}

				//3. 고객정보 이력 TRX_RECV_HIS INSERT
				int seqNo = 0;
				List<TAData> recv_infos = (List<TAData>)orderRow.get("receivers");
				if (recv_infos != null &&recv_infos.size() > 0) {
					for (TAData recv_info_row : recv_infos) {
						if(recv_infos.size() == 1 && count > 1) {
							for(int i = 0; i < count;) {
								TAData trxRecvHis = new TAData(false);
								trxRecvHis.set("TRX_NO", trxNo);
								trxRecvHis.set("CH_GOODS_CD", goodsCode);
								seqNo++;
								trxRecvHis.set("SEQ_NO", seqNo);
								trxRecvHis.set("RECV_INFO", commonService.getEncStr(recv_info_row.getString("recv_info")));
								trxRecvHis.set("ETC_INFO", commonService.getEncStr(recv_info_row.getString("etc_info")));
								try {
									dao.insert("goods.insertTrxRecvHis", trxRecvHis);
								} catch (Exception e) {
									logger.error("An error occurred during DB processing.", e);
									throw new ComBizException("C999");
								}
								i++;
							}
						}else {
							TAData trxRecvHis = new TAData(false);
							trxRecvHis.set("TRX_NO", trxNo);
							trxRecvHis.set("CH_GOODS_CD", goodsCode);
							seqNo++;
							trxRecvHis.set("SEQ_NO", seqNo);
							trxRecvHis.set("RECV_INFO", commonService.getEncStr(recv_info_row.getString("recv_info")));
							trxRecvHis.set("ETC_INFO", commonService.getEncStr(recv_info_row.getString("etc_info")));
							try {
								dao.insert("goods.insertTrxRecvHis", trxRecvHis);
							} catch (Exception e) {
								logger.error("An error occurred during DB processing.", e);
								throw new ComBizException("C999");
							}
						}
					}
				}
			}
		}

		// [1] 업무거래내역 TRX_HIS INSERT
		TAData trxHis = new TAData(false);
		trxHis.set("TRX_NO", trxNo);//거래번호
		trxHis.set("CH_CD", params.getString("channel"));//채널코드
		trxHis.set("TRX_DIV_CD", "1");//거래 구분
		trxHis.set("BUY_DIV_CD", params.getString("buy_type"));//구매구분
		trxHis.set("CUST_ID", params.getString("cid"));//고객정보
		trxHis.set("EXT_ORDER_NO", params.getString("trx_no"));
		trxHis.set("PAY_DIV_CD", params.getString("pay_type"));
		trxHis.set("SEND_DIV_CD", sendType);//발송 구분 설정 (대표)
		trxHis.set("PAY_AMT", goodsPaymentAmount + boodsPaymentAmount);//총 결제금액 설정
		trxHis.set("GOODS_CNT", goodsCount);//총 상품수 설정
		trxHis.set("PAY_METHOD_CNT", 0);//총 결제방법 수
		trxHis.set("TICKET_CNT", ticketCount);//총 티켓수 설정
		trxHis.set("STAT_CD", "1");
		trxHis.set("BUYER_NM", params.getString("buyer_name"));//(구매자명)

		try {
			dao.insert("goods.insertTrxHis", trxHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		// order_no and payment_amt are placed on params for issuing.
		params.set("order_no", trxNo);//발급할 거래번호
		params.set("payment_amt", goodsPaymentAmount + boodsPaymentAmount);

		//[2] 티켓발급
		trxHis.set("TRX_DIV_CD", "1");

		// Issuing reads back the goods rows just written and their sender rows from the database.
		ticketHis = issueTicketsNoTran(params, trxHis, null, null);
		logger.debug("ticketHis : ["+ticketHis+"]");
		//발급정보 설정
		List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();
		if(ticketHis.size() > 0) {
			for(TAData issue_his : ticketHis) {
				TAData issueRow = new TAData(false);
				issueRow.set("goods_code", issue_his.getString("CH_GOODS_CD"));
				issueRow.set("ticket_no", issue_his.getString("TICKET_NO"));
				issueRow.set("pin_no", issue_his.getString("PIN_NO"));
				issueRow.set("expire_date", issue_his.getString("EXP_DT"));
				issueRow.set("short_url", issue_his.getString("SHORT_URL"));

				outputList.add(issueRow.toMap());

			}
		}
		ticketInfo.set("trx_no", trxNo);//거래번호
		ticketInfo.set("tickets", outputList);
		return ticketInfo;
	}

	/**
	 * 외부 쇼핑몰 연동을 위한 거래처리 멀티 상품
	 */
	@SuppressWarnings("unchecked")
	@Transactional(rollbackFor={Exception.class})
	public TAData extMallRegistTrxHisMulti(TAData inputData) {
		// Mall variant that takes goods orders and book_orders in one transaction. Each line must
		// exist (G001) and be inside its sales period (G102). Book lines add count × GOODS_CNT
		// tickets. The header is written with TRX_DIV_CD 4, then goods tickets are issued with 1
		// and book tickets through booksService.multiIssueTickets with 2. Returns trx_no, tickets
		// and bookTickets.
		String trxNo = StringUtils.replace(UUIDUtils.generateUUID(), "-", "");
		if (logger.isInfoEnabled()) {
			logger.info(new StringBuilder("새로운 거래번호가 생성되었습니다. [")
					.append(trxNo).append("]").toString());
		}
		int goodsCount 				= 0;
		int ticketCount 			= 0;
		float goodsPaymentAmount 	= 0;
		float boodsPaymentAmount 	= 0;
		
		String sendType		= inputData.getString("send_type");
		
		List<TAData> ticketHis = new ArrayList<TAData>();
		
		List<TAData> bookTicketHis = new ArrayList<TAData>();
		
		TAData ticketInfo	= new TAData();
		
		// Today's date string, compared numerically with the goods sales dates.
		String today 				= DateUtil.getCurrentDate();

		List<TAData> orders = (List<TAData>)inputData.get("orders");
		if(orders != null && orders.size() > 0) {
			for(TAData order : orders) {
				String goodsCode 	= order.getString("goods_code");
				float salePrice 	= order.getFloat("sale_price");
				int count			= order.getInt("count");
				
				order.set("channel", inputData.getString("channel"));
				order.set("GOODS_STAT_CD", "1");
				
				/** 판매기간 확인 **/
				//1. 상품 정보 확인
				TAData goodsInfo = getGoodsInfo(order);
				
				//	상품 정보가 없다면
				if(goodsInfo == null) {	
					//유효하지 않은 상품코드
					logger.warn(new StringBuilder("invalid goods code. [")
						.append(goodsCode).append("]").toString());
					//예외처리
					throw new ComBizException("G001");
				}
				
				//2. 판매기간 확인 
				if(!((Integer.parseInt(goodsInfo.getString("SALES_ST_DT")) <= Integer.parseInt(today))
						&& (Integer.parseInt(goodsInfo.getString("SALES_EN_DT")) >= Integer.parseInt(today)))) {
					// Sales dates are compared as integers, and yyyyMMdd values of equal length
					// order like the dates. Both bounds are inclusive, so a line sold on its start
					// or end day passes.
					System.out.println("판매기간이 지났습니다.");
					throw new ComBizException("G102");
				}
				
				//3. 상품 가격정보 확인
				this.getGoodsPrmsInfo(goodsInfo);
				
				// The send type override carries over to later lines and to book lines.
				if(StringUtils.equals(goodsInfo.getString("SEND_YN"), "Y")) {
					sendType = goodsInfo.getString("SEND_DIV_CD");
				}
				
				goodsCount++; 	//	상품 개수
				ticketCount += count;	//	티켓 개수
				goodsPaymentAmount += salePrice; //	결제 금액
				
				TAData trxGoodsHis = new TAData(false);
				trxGoodsHis.set("TRX_NO", 			trxNo);
				trxGoodsHis.set("CH_GOODS_CD", 		goodsCode);
				trxGoodsHis.set("GOODS_CNT", 			count);
				trxGoodsHis.set("GOODS_NM", 		goodsInfo.getString("GOODS_NM"));
				trxGoodsHis.set("SALE_PRICE", 		salePrice);
				
				try{
					dao.insert("goods.insertTrxGoodsHis", trxGoodsHis);
				} catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
				
				//4.6 발송 정보 매핑
				//sendType 정보가 "0"이 아닐 경우
				if(!StringUtils.equals(sendType, "0")) {
				
					List<TAData> receivers = (List<TAData>) order.get("receivers");
					if(receivers != null && receivers.size() > 0) {
						int idx = 0;
						for(TAData receiver : receivers) {
							//수신자가 한 명이고 상품 개수가 여러 개인 경우 상품 개수만큼 반복한다.
							if(receivers.size() == 1 && count > 1) {
								for(int i = 0; i < count; i++) {
									TAData trxSendHis = new TAData(false);
									
									trxSendHis.set("TRX_NO", 			trxNo);
									trxSendHis.set("CH_GOODS_CD", 		goodsCode);
									// SEQ_NO is pre-incremented, giving 1, 2, 3 within each order
									// line.
									trxSendHis.set("SEQ_NO", 			(++idx));
									trxSendHis.set("SEND_INFO", 		commonService.getEncStr(receiver.getString("recv_info")));
									trxSendHis.set("ETC_INFO", 			commonService.getEncStr(receiver.getString("etc_info")));
									
									try{
										dao.insert("goods.insertTrxSendHis", trxSendHis);
									} catch (Exception e) {
										logger.error("An error occurred during DB processing.", e);
										throw new ComBizException("C999");
									}

								}
							}
							else {
								TAData trxSendHis = new TAData(false);
								
								trxSendHis.set("TRX_NO", 			trxNo);
								trxSendHis.set("CH_GOODS_CD", 		goodsCode);
								trxSendHis.set("SEQ_NO", 			(++idx));
								trxSendHis.set("SEND_INFO", 		commonService.getEncStr(receiver.getString("recv_info")));
								trxSendHis.set("ETC_INFO", 			commonService.getEncStr(receiver.getString("etc_info")));
								
								try{
									dao.insert("goods.insertTrxSendHis", trxSendHis);
								} catch (Exception e) {
									logger.error("An error occurred during DB processing.", e);
									throw new ComBizException("C999");
								}
								 
							}
						}
					}
				}
				//5.7 수신정보 매핑
				
				List<TAData> receivers = (List<TAData>) order.get("receivers");
				if(receivers != null && receivers.size() > 0) {
					int idx = 0;
					for(TAData receiver : receivers) {
						//수신자가 한 명이고 상품 개수가 여러 개인 경우 상품 개수만큼 반복한다.
						if(receivers.size() == 1 && count > 1) {
							for(int i = 0; i < count; i++) {
								TAData trxRecvHis = new TAData(false);
								
								trxRecvHis.set("TRX_NO", 			trxNo);
								trxRecvHis.set("CH_GOODS_CD", 		goodsCode);
								trxRecvHis.set("SEQ_NO", 			(++idx));
								trxRecvHis.set("RECV_INFO", 		commonService.getEncStr(receiver.getString("recv_info")));
								trxRecvHis.set("ETC_INFO", 			commonService.getEncStr(receiver.getString("etc_info")));
								
								try{
									dao.insert("goods.insertTrxRecvHis", trxRecvHis);
								} catch (Exception e) {
									logger.error("An error occurred during DB processing.", e);
									throw new ComBizException("C999");
								}

							}
						}
						else {
							TAData trxRecvHis = new TAData(false);
							
							trxRecvHis.set("TRX_NO", 			trxNo);
							trxRecvHis.set("CH_GOODS_CD", 		goodsCode);
							trxRecvHis.set("SEQ_NO", 			(++idx));
							trxRecvHis.set("RECV_INFO", 		commonService.getEncStr(receiver.getString("recv_info")));
							trxRecvHis.set("ETC_INFO", 			commonService.getEncStr(receiver.getString("etc_info")));
							
							try{
								dao.insert("goods.insertTrxRecvHis", trxRecvHis);
							} catch (Exception e) {
								logger.error("An error occurred during DB processing.", e);
								throw new ComBizException("C999");
							}
							 
						}
					}
				}
			}
		}
		
		List<TAData> bookOrders = (List<TAData>)inputData.get("book_orders");
		
		// Book lines are processed after all goods lines, so a goods line may already have changed
		// sendType.
		if(bookOrders != null && bookOrders.size() > 0) {
			for(TAData order : bookOrders) {
				String goodsCode 	= order.getString("goods_code");
				float salePrice 	= order.getFloat("sale_price");
				int count			= order.getInt("count");
				
				order.set("channel", inputData.getString("channel"));
				order.set("GOODS_STAT_CD", "1");
				
				/** 판매기간 확인 **/
				//1. 상품 정보 확인
				TAData goodsInfo = booksService.getBooksInfo(order);
				
				//	상품 정보가 없다면
				if(goodsInfo == null) {	
					//유효하지 않은 상품코드
					logger.warn(new StringBuilder("invalid books code. [")
						.append(goodsCode).append("]").toString());
					//예외처리
					throw new ComBizException("G001");
				}
				
				//2. 판매기간 확인 
				if(!((Integer.parseInt(goodsInfo.getString("SALES_ST_DT")) <= Integer.parseInt(today))
						&& (Integer.parseInt(goodsInfo.getString("SALES_EN_DT")) >= Integer.parseInt(today)))) {
					System.out.println("판매기간이 지났습니다.");
					throw new ComBizException("G102");
				}
				
				//3. 상품 가격정보 확인
				this.booksService.getBooksPrmsInfo(order);
				
				if(StringUtils.equals(goodsInfo.getString("SEND_YN"), "Y")) {
					sendType = goodsInfo.getString("SEND_DIV_CD");
				}
				
				goodsCount++; 	//	상품 개수
				// A book goods bundles several tickets. Example: count 2 of a book with GOODS_CNT
				// 5 adds 10 to ticketCount.
				ticketCount += (count * goodsInfo.getInt("GOODS_CNT"));	//	티켓 개수
				// Book amounts are totalled separately and added to the goods amounts in the
				// header.
				boodsPaymentAmount += salePrice; //	결제 금액
				
				TAData trxBookGoodsHis = new TAData(false);
				trxBookGoodsHis.set("TRX_NO", 			trxNo);
				trxBookGoodsHis.set("CH_BOOK_GOODS_CD", 		goodsCode);
				trxBookGoodsHis.set("GOODS_CNT", 			count);
				trxBookGoodsHis.set("BOOK_GOODS_NM", 		goodsInfo.getString("BOOK_GOODS_NM"));
				trxBookGoodsHis.set("SALE_PRICE", 		salePrice);
				
				try{
					// Book rows go to the books namespace under CH_BOOK_GOODS_CD.
					dao.insert("books.insertTrxBookGoodsHis", trxBookGoodsHis);
				} catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
				
				//4.6 발송 정보 매핑
				//sendType 정보가 "0"이 아닐 경우
				if(!StringUtils.equals(sendType, "0")) {
				
					List<TAData> receivers = (List<TAData>) order.get("receivers");
					if(receivers != null && receivers.size() > 0) {
						int idx = 0;
						for(TAData receiver : receivers) {
							//수신자가 한 명이고 상품 개수가 여러 개인 경우 상품 개수만큼 반복한다.
							if(receivers.size() == 1 && count > 1) {
								for(int i = 0; i < count; i++) {
									TAData trxSendHis = new TAData(false);
									
									trxSendHis.set("TRX_NO", 			trxNo);
									trxSendHis.set("CH_BOOK_GOODS_CD", 		goodsCode);
									trxSendHis.set("SEQ_NO", 			(++idx));
									trxSendHis.set("SEND_INFO", 		commonService.getEncStr(receiver.getString("recv_info")));
									trxSendHis.set("ETC_INFO", 			commonService.getEncStr(receiver.getString("etc_info")));
									
									try{
										dao.insert("books.insertTrxBookSendHis", trxSendHis);
									} catch (Exception e) {
										logger.error("An error occurred during DB processing.", e);
										throw new ComBizException("C999");
									}

								}
							}
							else {
								TAData trxSendHis = new TAData(false);
								
								trxSendHis.set("TRX_NO", 			trxNo);
								trxSendHis.set("CH_BOOK_GOODS_CD", 		goodsCode);
								trxSendHis.set("SEQ_NO", 			(++idx));
								trxSendHis.set("SEND_INFO", 		commonService.getEncStr(receiver.getString("recv_info")));
								trxSendHis.set("ETC_INFO", 			commonService.getEncStr(receiver.getString("etc_info")));
								
								try{
									dao.insert("books.insertTrxBookSendHis", trxSendHis);
								} catch (Exception e) {
									logger.error("An error occurred during DB processing.", e);
									throw new ComBizException("C999");
								}
								 
							}
						}
					}
				}

				//5.7 수신정보 매핑
				
				List<TAData> receivers = (List<TAData>) order.get("receivers");
				logger.debug(new StringBuilder("북리스트 사이즈 : [")
					.append(receivers).append("]").toString());
				if(receivers != null && receivers.size() > 0) {
					int idx = 0;
					for(TAData receiver : receivers) {
						//수신자가 한 명이고 상품 개수가 여러 개인 경우 상품 개수만큼 반복한다.
						if(receivers.size() == 1 && count > 1) {
							for(int i = 0; i < count; i++) {
								TAData trxRecvHis = new TAData(false);
								
								trxRecvHis.set("TRX_NO", 			trxNo);
								trxRecvHis.set("CH_BOOK_GOODS_CD", 		goodsCode);
								trxRecvHis.set("SEQ_NO", 			(++idx));
								trxRecvHis.set("RECV_INFO", 		commonService.getEncStr(receiver.getString("recv_info")));
								trxRecvHis.set("ETC_INFO", 			commonService.getEncStr(receiver.getString("etc_info")));
								
								try{
									dao.insert("books.insertTrxBookRecvHis", trxRecvHis);
								} catch (Exception e) {
									logger.error("An error occurred during DB processing.", e);
									throw new ComBizException("C999");
								}

							}
						}
						else {
							TAData trxRecvHis = new TAData(false);
							
							trxRecvHis.set("TRX_NO", 			trxNo);
							trxRecvHis.set("CH_BOOK_GOODS_CD", 		goodsCode);
							trxRecvHis.set("SEQ_NO", 			(++idx));
							trxRecvHis.set("RECV_INFO", 		commonService.getEncStr(receiver.getString("recv_info")));
							trxRecvHis.set("ETC_INFO", 			commonService.getEncStr(receiver.getString("etc_info")));
							
							try{
								dao.insert("books.insertTrxBookRecvHis", trxRecvHis);
							} catch (Exception e) {
								logger.error("An error occurred during DB processing.", e);
								throw new ComBizException("C999");
							}
							 
						}
					}
				}
			}
		}
		
		//거래이력 INSERT
		TAData trxHis = new TAData(false);
		
		trxHis.set("TRX_NO", 			trxNo);
		trxHis.set("CH_CD", 			inputData.getString("channel"));
		// The header is written with TRX_DIV_CD 4. The same map is then switched to 1 for goods
		// issuing and to 2 for book issuing, and each call receives it in that state.
		trxHis.set("TRX_DIV_CD", 		"4");
		trxHis.set("BUY_DIV_CD", 		inputData.getString("buy_type"));
		
		trxHis.set("CUST_ID", 		inputData.getString("cid"));
		trxHis.set("EXT_ORDER_NO", 		inputData.getString("trx_no"));
		
		trxHis.set("PAY_DIV_CD", 		inputData.getString("pay_type"));
		trxHis.set("SEND_DIV_CD", 		sendType);
		trxHis.set("PAY_AMT", 			goodsPaymentAmount + boodsPaymentAmount);
		
		trxHis.set("GOODS_CNT", 		goodsCount);
		trxHis.set("PAY_METHOD_CNT", 	0);
		
		trxHis.set("TICKET_CNT", 		ticketCount);
		trxHis.set("STAT_CD", 			"1");
		trxHis.set("BUYER_NM", 			inputData.getString("buyer_name"));
		
		try{
			dao.insert("goods.insertTrxHis", trxHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		inputData.set("order_no", trxNo);
		inputData.set("payment_amt", goodsPaymentAmount + boodsPaymentAmount);
		
		if(orders != null && orders.size() > 0) {
			trxHis.set("TRX_DIV_CD", "1");
			//7. 티켓 발행
			ticketHis = this.issueTicketsNoTran(inputData, trxHis, null, null);
		}
		
		if(bookOrders != null && bookOrders.size() > 0) {
			trxHis.set("TRX_DIV_CD", "2");
			// Book issuing receives the same inputData, including order_no and payment_amt.
			bookTicketHis = this.booksService.multiIssueTickets(inputData, trxHis);
				
			logger.debug(new StringBuilder("bookTickets : [")
				.append(bookTicketHis).append("]").toString());

		}
		//output data build
		List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();		//	결과 리턴값
		
		if(ticketHis.size() > 0) {
			for(TAData issueHis : ticketHis) {
				TAData issueRow = new TAData(false);
				issueRow.set("goods_code", issueHis.getString("CH_GOODS_CD"));
				issueRow.set("ticket_no", issueHis.getString("TICKET_NO"));
				issueRow.set("pin_no", issueHis.getString("PIN_NO"));
				issueRow.set("expire_date", issueHis.getString("EXP_DT"));
				issueRow.set("short_url", issueHis.getString("SHORT_URL"));
				
				outputList.add(issueRow.toMap());
			}
		}
		
		List<Map<String, Object>> bookOutputList = new ArrayList<Map<String, Object>>();		//	결과 리턴값
		
		// Each book issue contributes its issue number, its short URL and a nested list of its
		// tickets.
		if(bookTicketHis.size() > 0) {
			for(TAData bookIssueHis : bookTicketHis) {
				TAData issueRow = new TAData(false);
				issueRow.set("goods_code", bookIssueHis.getString("goods_code"));
				issueRow.set("book_issue_no", bookIssueHis.getString("book_issue_no"));
				issueRow.set("short_url", bookIssueHis.getString("short_url"));
				
				List<Map<String, Object>> bookOutputTicketList = new ArrayList<Map<String, Object>>();		//	결과 리턴값
				List<TAData> bookIssueList = (List<TAData>)bookIssueHis.get("tickets");
				for(TAData booksTicketHis : bookIssueList) {
					TAData bookTickettRow = new TAData(false);
					bookTickettRow.set("ticket_no", booksTicketHis.getString("TICKET_NO"));
					bookTickettRow.set("pin_no", booksTicketHis.getString("PIN_NO"));
					bookTickettRow.set("expire_date", booksTicketHis.getString("EXP_DT"));
					
					bookOutputTicketList.add(bookTickettRow.toMap());
				}

				issueRow.set("tickets", bookOutputTicketList);
				
				bookOutputList.add(issueRow.toMap());
			}
		}
		
		ticketInfo.set("trx_no", trxNo);
		ticketInfo.set("tickets", outputList);
		ticketInfo.set("bookTickets", bookOutputList);
		
		return ticketInfo;
	}
    

    /**
     * 멀티 상품 주문 내역을 취소한다.
     * @param params
     * @param trxHis
     */
    @Transactional(rollbackFor={Exception.class})
    public void multiOrderCancel(TAData params, TAData trxHis)
    {
    	// Cancels a mixed order. It refuses if any goods or book ticket is used (G206) and sets
    	// the header to STAT_CD 3. Every goods ticket is cancelled as in orderCancel, without gift
    	// or settlement handling. For each book issue, the issue and its tickets go to status 2,
    	// gift balances are reversed for book tickets of division 2, history is written, partner
    	// PINs are released, and one issue cancel is counted per book issue.
    	String trxNo = trxHis.getString("TRX_NO");

        
		List<TAData> ticketList = null;
		List<TAData> bookTicketList = null;
		TAData goodsInfo = null;
		TAData bookGoodsInfo = null;
		
        // ---------------------------------------------
		// 사용된 내역이 있는지 확인 (상품권 )
		// ---------------------------------------------
		params.set("CH_CD", params.getString("channel"));
		params.set("TRX_NO", trxNo);
		// params gets CH_CD and TRX_NO for both count queries.
		int ticketUseCnt =  dao.selectInt("goods.selectTicketUseCount", params);
		logger.debug("티켓 사용 건수 : [" + ticketUseCnt + "]");
    	if (ticketUseCnt > 0)
    	{
    		// 사용된 티켓이 존재 하여 취소가 불가능 합니다.
    		logger.error("이미 사용된 티켓이 존재 하여 취소가 불가능 합니다.");
            throw new ComBizException("G206");
    	}
    	
    	
    	
		// ---------------------------------------------
		// 사용된 내역이 있는지 확인 (북상품권)
		// ---------------------------------------------
    	int bookTicketUseCnt =  dao.selectInt("books.selectTicketUseCount", params);
		logger.debug("북티켓 사용 건수 : [" + bookTicketUseCnt + "]");
    	if (bookTicketUseCnt > 0)
    	{
    		// 사용된 티켓이 존재 하여 취소가 불가능 합니다.
    		logger.error("이미 사용된 티켓이 존재 하여 취소가 불가능 합니다.");
            throw new ComBizException("G206");
    	}
    	
    	
        // ---------------------------------------------
        // 거래내역 상태 변경(3:취소)
        // ---------------------------------------------
    	trxHis.set("STAT_CD", "3"); // 3:취소

        try 
        {
            dao.update("goods.updateTrxHisCncl", trxHis);
        } 
        catch (Exception e) 
        {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
        
    	
    	try
		{
			TAData queryParams = new TAData(false);
			queryParams.set("CH_CD", params.getString("channel"));
			queryParams.set("TRX_NO", trxNo);
			ticketList = dao.selectList("goods.selectTicketListByTrxNo", queryParams);
		}
		catch(Exception e)
		{
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
    	
    	
        
        if(ticketList != null && ticketList.size() > 0)
    	{
			for(TAData ticketHis : ticketList)
			{
	            // --------------------------------------------------------------------------------
	            // 제휴 시스템으로 발급된 거래 인경우 PIN번호 발급 취소 연동
	            // 제휴처에서 발급 받은 PIN번호(EXT_ISSUE_NO)를 취소 전달
	            // --------------------------------------------------------------------------------
            	goodsInfo = dao.select("goods.selectGoodsInfoByTicketNo", ticketHis);
            	
        		// 기준정보 PIN번호 생성  구분 체크 
        		String pinCreteDivCd = goodsInfo.getString("PIN_NO_CRTE_DIV_CD");
            	// The goods row comes from the ticket number, and only PIN code 2 releases a
            	// partner PIN.
            	if((StringUtils.isNotEmpty(pinCreteDivCd) || pinCreteDivCd != null))
            	{
            		if(StringUtils.equals(pinCreteDivCd, "2"))
                    {
                        // pin번호 생성구분 (2:제휴처발급)
                        logger.debug("제휴처에서 발급 받은 PIN번호이기 때문에 발급 취소 처리");
                        try
                    	{
                            String pinNo = params.getString("PIN_NO");
                            if(StringUtils.isEmpty(pinNo) && pinNo == null)
                            {
                            	pinNo = ticketHis.getString("EXT_ISSUE_NO");
                            }
                            
                            goodsInfo.set("GOODS_CD", goodsInfo.getString("CH_GOODS_CD"));
                            goodsInfo.set("PIN_NO", pinNo);
                    		dao.update("goods.updateOrganPinNoIssueCancel", goodsInfo);
                        }
            			catch (Exception e) 
            			{
            	            logger.error("An error occurred during DB processing.", e);
            	            throw new ComBizException("C999");
            	        }
                    }
            	}
				
	            // ---------------------------------------------
	            // 티켓 이력 상태 업데이트(2:취소)
	            // ---------------------------------------------
				ticketHis.set("STAT_CD", "2");
	
	        	try
	    		{
	        		dao.update("goods.updateTicketHisForStatus", ticketHis);
	            } 
	    		catch (Exception e) 
	    		{
	                logger.error("An error occurred during DB processing.", e);
	                throw new ComBizException("C999");
	            }
	
	            // ---------------------------------------------
	            // 상품 판매현황 업데이트(-:판매수량)
	            // ---------------------------------------------
	            sumIssueCancelCount(ticketHis.getString("CH_GOODS_CD"), 1);
		            
	            // ---------------------------------------------
	            // 거래 이력 생성("2":사용취소)
	            // ---------------------------------------------
	            try 
	            {
				    ticketHis.set("TRX_DIV_CD", "2");
				    ticketHis.set("USE_DIV_CD", params.getString("USE_DIV_CD"));
				    ticketHis.set("USE_DIV_INFO", params.getString("useInfo"));
				    dao.insert("goods.insertUseHis", ticketHis);
				} 
				catch (Exception e) 
	            {
		        		logger.error("An error occurred during DB processing.", e);
		        	    throw new ComBizException("C999");
				}
		            
			}
			
    	}

    	// ---------------------------------------------
        // 북상품권 티켓 내역 리스트 조회
        // ---------------------------------------------
    	List<TAData> bookIssueList = null;
		try
		{
			bookIssueList = dao.selectList("books.selectBookIssueListByTrxNo", trxNo);
        } 
		catch (Exception e) 
		{
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
		
		if(bookIssueList != null && bookIssueList.size() > 0)
		{
			for(TAData bookIssueHis : bookIssueList)
			{
	            // ---------------------------------------------
	            // 북상품권 발행 이력 업데이트(2:취소)
	            // ---------------------------------------------
				bookIssueHis.set("STAT_CD", "2");
				
            	try
        		{
            		dao.update("books.updateBookIssueHisForStatus", bookIssueHis);
                } 
        		catch (Exception e) 
        		{
                    logger.error("An error occurred during DB processing.", e);
                    throw new ComBizException("C999");
                }
				
				// ---------------------------------------------
    	        // 북상품권 티켓 내역 조회
    	        // ---------------------------------------------
				try
				{
					// Book tickets are loaded per book issue number.
					bookTicketList = dao.selectList("books.selectBookTicketListByBookIssueNo", bookIssueHis.getString("BOOK_ISSUE_NO"));
				} 
				catch (Exception e) 
				{
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
				
				if(bookTicketList != null && bookTicketList.size() > 0)
				{
					for(TAData bookTicketHis : bookTicketList)
					{
			             // --------------------------------------------------------------------------------
			             // 북상품권 이력 상태 업데이트(2:취소)
			             // --------------------------------------------------------------------------------
			        	bookTicketHis.set("STAT_CD", "2");
			        	try
			    		{
			        		dao.update("books.updateTicketHisForStatus", bookTicketHis);
			            } 
			    		catch (Exception e) 
			    		{
			                logger.error("An error occurred during DB processing.", e);
			                throw new ComBizException("C999");
			            }


			            logger.debug("상품 종류 : [" + bookTicketHis.getString("GOODS_DIV_CD") + "]");
			            
	            		// 상품권(gift)
	            		if(StringUtils.equals(bookTicketHis.getString("GOODS_DIV_CD"), "2"))
	        			{
		            		// 상품권 발행취소
	            			trxHis.set("TICKET_NO", bookTicketHis.getString("TICKET_NO"));
	        				// trxHis gets this book ticket's TICKET_NO before giftCancel and keeps
	        				// the last one set after the loop.
	        				giftCancel(trxHis);
	        			}
	            		
			            
			            // ---------------------------------------------
			            // 거래 이력 상태 업데이트(2:취소)
			            // ---------------------------------------------
			            try 
			            {
		        		    bookTicketHis.set("TRX_DIV_CD", "2");
		        		    // Book ticket history uses USE_DIV_CD 3 with zero amounts.
		        		    bookTicketHis.set("USE_DIV_CD", "3");
		        		    bookTicketHis.set("USE_DIV_INFO", params.getString("useInfo"));
		        		    bookTicketHis.set("USE_AMT", 0);
		        		    bookTicketHis.set("TRX_AFT_BAMT", 0);
		        		    dao.update("goods.insertUseHis", bookTicketHis);
		        		} 
		        		catch (Exception e) 
			            {
	        		        logger.error("An error occurred during DB processing.", e);
	        		        throw new ComBizException("C999");
		        		}

		            
                		// The book ticket's details are read after its history row, and the row
                		// must exist for the PIN check.
                		bookGoodsInfo = dao.select("books.selectBookTicketHis", bookTicketHis.getString("TICKET_NO"));
		            	
		        		// 기준정보 PIN번호 생성  구분 체크 
		        		String pinCreteDivCd = bookGoodsInfo.getString("PIN_NO_CRTE_DIV_CD");
		            	if((StringUtils.isNotEmpty(pinCreteDivCd) || pinCreteDivCd != null))
		            	{
		            		if(StringUtils.equals(pinCreteDivCd, "2"))
		                    {
		                        // pin번호 생성구분 (2:제휴처발급)
		                        logger.debug("제휴처에서 발급 받은 PIN번호이기 때문에 발급 취소 처리");
		                        try
		                    	{
		                            String pinNo = params.getString("PIN_NO");
		                            if(StringUtils.isEmpty(pinNo) && pinNo == null)
		                            {
		                            	pinNo = bookTicketHis.getString("EXT_ISSUE_NO");
		                            }
		                            
		                            // Book PINs are released with the header's channel and the
		                            // book row's GOODS_CD.
		                            TAData updParams = new TAData();
		                            updParams.set("CH_CD", trxHis.getString("CH_CD"));
		                            updParams.set("GOODS_CD", bookGoodsInfo.getString("GOODS_CD"));
		                            updParams.set("PIN_NO", pinNo);
		                    		dao.update("goods.updateOrganPinNoIssueCancel", updParams);
		                        }
		            			catch (Exception e) 
		            			{
		            	            logger.error("An error occurred during DB processing.", e);
		            	            throw new ComBizException("C999");
		            	        }
		                    }
		            	}
						
					}
					

				}

	            // ---------------------------------------------
	            // 북상품권 판매현황 업데이트(-:판매수량)
	            // ---------------------------------------------
	            sumIssueCancelCount(bookIssueHis.getString("CH_BOOK_GOODS_CD"), 1);
		            
			}
		}
    	
    }


    
    /**
     * 멀티 주문번호로 발급 거래 정보를 응답한다.
     * @param params
     * @return
     */
    public TAData getMultiPinNoForTrxNo(TAData params)
    {
    	// Builds the response for a mixed order: goods tickets with PIN, expiry and short URL,
    	// then each book issue with its nested ticket list. trx_no is echoed from params' TRX_NO.
    	List<TAData> ticketHis= null;
    	try
		{
    		ticketHis = dao.selectList("goods.selectPinNoForExtNo", params);
        } 
		catch (Exception e) 
		{
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
    	
        List<Map<String, Object>> outputList = 
    			new ArrayList<Map<String, Object>>();
        
        if(ticketHis.size() > 0)
        {
        	for(TAData issueHis : ticketHis)
        	{
        		TAData issueRow = new TAData(false);
        		issueRow.set("ticket_no", issueHis.getString("TICKET_NO"));
        		issueRow.set("pin_no", issueHis.getString("PIN_NO"));
        		issueRow.set("expire_date", issueHis.getString("EXP_DT"));
        		issueRow.set("short_url", issueHis.getString("SHORT_URL"));
        		outputList.add(issueRow.toMap());
        	}
        }
        
        
        
        // ------------------------------------------------------------
        // 북상품권 조회
        // ------------------------------------------------------------
    	List<TAData> bookTicketHis = null;
    	try
		{
    		bookTicketHis = dao.selectList("books.selectBookIssueForExtNo", params);
        } 
		catch (Exception e) 
		{
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
    	
    	List<Map<String, Object>> bookOutputList = 
    			new ArrayList<Map<String, Object>>();

    	if(bookTicketHis.size() > 0)
    	{
    		for(TAData bookIssueHis : bookTicketHis)
    		{
        		TAData issueRow = new TAData(false);
        		issueRow.set("book_issue_no", bookIssueHis.getString("BOOK_ISSUE_NO"));
        		issueRow.set("short_url", bookIssueHis.getString("SHORT_URL"));
        		

        		// 북상품권에 상품권 Pin번호 조회
        		List<Map<String, Object>> bookOutputTicketList = new ArrayList<Map<String, Object>>();
        		// params is changed in place each pass, so the nested query sees the current
        		// BOOK_ISSUE_NO.
        		params.set("BOOK_ISSUE_NO", bookIssueHis.getString("BOOK_ISSUE_NO"));
    			List<TAData> bookTicketList = dao.selectList("books.selectMultiPinNoForExtNo", params);
    			
    			for(TAData booksTicketHis : bookTicketList)
    			{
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

    	
    	TAData trxInfo = new TAData();
    	trxInfo.set("trx_no", params.getString("TRX_NO"));
        trxInfo.set("tickets", outputList);
        trxInfo.set("bookTickets", bookOutputList);

        return trxInfo;
    }

    /**
     * 제휴사 주문번호로 발급 거래 정보를 응답한다.
     * @param params
     * @return
     */
    public TAData getMultiTrxInfoForExtOrderNo(TAData params)
    {
    	TAData ticketInfo = null;
		try
		{
			TAData queryParams = new TAData(false);
			queryParams.set("EXT_ORDER_NO", params.getString("trx_no"));
			// Finds an order by external order number through selectTrxHisByExtOrderNo; null when
			// none.
			ticketInfo = dao.select("goods.selectTrxHisByExtOrderNo", queryParams);
        } 
		catch (Exception e) 
		{
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
    	    
        return ticketInfo;
    }

    
    ///////////////////////////////////////////////////////////////////
    // 브랜드 신규 등록
    //
    // @param params
    // @return
    ///////////////////////////////////////////////////////////////////
    @Transactional(rollbackFor={Exception.class})
    public String brandInsert(TAData params)
    {
        logger.info("test :: brandInsert");
        // Registers the brand through commonService first, then stores it locally under the
        // returned brandId. The remote call has already happened when the local insert runs.
        TAData result = commonService.brndRegist(params);
        
        logger.debug("result" + result);
        String brandId = result.getString("brandId");
        params.set("brand_id", brandId);
    	
        insertBrandInfo(params);
        
        return brandId;
    }
    
    @Transactional(rollbackFor={Exception.class})
    public String platformBrandRegist(TAData input)
    {
        
        // Same two steps as brandInsert, using the platform registration call.
        TAData result = commonService.platformBrandRegist(input);
        
        logger.debug("result" + result);
        
        String brandId = result.getString("brandId");
        
        input.set("brand_id", brandId);
        insertBrandInfo(input);
        
        return brandId;
    }
    
    @Transactional(rollbackFor={Exception.class})
    public void platformBrandModify(TAData params)
    {
    	
        // Remote modification first, then the local brand row.
        commonService.platformBrandModify(params);
        
        updateBrandInfo(params);
    }
    
    
    // 브랜드 정보 등록
    private void insertBrandInfo(TAData params)
    {
        logger.info("test :: insertBrandInfo");
        
        try
        {
        	TAData brndParams = new TAData(false);
        	brndParams.set("BRND_ID", params.getString("brand_id")); // 브랜드ID
        	brndParams.set("BRND_NM", params.getString("brand_name")); // 브랜드명
        	brndParams.set("DIV_CD", "1"); // 회사/브랜드구분(1:브랜드)
        	brndParams.set("IMG_URL", params.getString("img_url")); // 대표이미지
        	brndParams.set("ADDR", params.getString("addr")); // 주소
			brndParams.set("TEL_NO", params.getString("tel_no")); // 전화번호
        	// New brands are stored with STLT_TARGET_YN N and DIV_CD 1.
        	brndParams.set("STLT_TARGET_YN", "N");
        	brndParams.set("REG_ID", params.getString("reg_id")); // 등록자
    		dao.insert("goods.insertBrndInfo", brndParams);
        } 
        catch (Exception e) 
        {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
    }
    

    // 브랜드 정보 수정
    private void updateBrandInfo(TAData params)
    {
        
        try
        {
            TAData brndParams = new TAData(false);
            brndParams.set("BRND_ID", params.getString("brand_id")); // 브랜드ID
            brndParams.set("BRND_NM", params.getString("brand_name")); // 브랜드명
            brndParams.set("DIV_CD", "1"); // 회사/브랜드구분(1:브랜드)
            brndParams.set("IMG_URL", params.getString("img_url")); // 대표이미지
            brndParams.set("ADDR", params.getString("addr")); // 주소
            brndParams.set("TEL_NO", params.getString("tel_no")); // 전화번호
            // Updates brand fields only; STLT_TARGET_YN and REG_ID are not sent.
            dao.insert("goods.updateBrndInfo", brndParams);
        } 
        catch (Exception e) 
        {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
    }
    
    ///////////////////////////////////////////////////////////////////
    // 가맹점 등록
    //
    // @param input
    // @return
    ///////////////////////////////////////////////////////////////////
    @Transactional(rollbackFor={Exception.class})
    public String platformStoreRegist(TAData input)
    {
        TAData result = commonService.platformStoreRegist(input);
        
        logger.debug("result" + result);
        
        // The storeId from the platform result becomes the local merchant ID.
        String storeId = result.getString("storeId");
        
        input.set("storeId", storeId);
        
        insertStoreInfo(input);
    
        return storeId;
    }
    

    
    // 매장 정보 등록
    private void insertStoreInfo(TAData input)
    {
        try
        {
            TAData storeParams = new TAData(false);
            // The brand ID is the first 11 characters of the store ID, so the store ID must start
            // with its brand's ID.
            storeParams.set("BRND_ID", StringUtils.substring(input.getString("storeId"), 0, 11));
            storeParams.set("MCNT_ID", input.getString("storeId"));
            storeParams.set("MCNT_NM", input.getString("store_name")); // 매장 이름
            storeParams.set("STAT_CD", "1"); // 정상
            storeParams.set("TEL_NO", input.getString("tel_no"));
            storeParams.set("ADDR", input.getString("address"));
            storeParams.set("LATI", input.getString("lati")); //위도
            storeParams.set("LONGI", input.getString("logi")); //경도
            storeParams.set("ACCOUNT_ID", input.getString("email"));
            storeParams.set("IMG_URL", input.getString("img_url"));
            storeParams.set("REG_ID", input.getString("reg_id"));
            storeParams.set("DESC_CTNT", input.getString("desc_ctnt"));
            dao.insert("goods.insertMcntInfo", storeParams);
            
            // The store parameter map is reused to pass storeId and the stamp list into
            // insertStampInfo.
            storeParams.set("storeId", input.getString("storeId"));
            storeParams.set("stamps", input.get("stamps"));
            
            insertStampInfo(storeParams);
            
        } 
        catch (Exception e) 
        {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
    }
    
    
    
    @Transactional(rollbackFor={Exception.class})
    public void platformStoreModify(TAData input)
    {
        // Remote modification first, then the local store and stamp rows.
        TAData result = commonService.platformStoreModify(input);
        
        logger.debug("result" + result);
        
        updateStoreInfo(input);
    }
    
    private void updateStoreInfo(TAData input)
    {
    	
        try
        {
            TAData storeParams = new TAData(false);
            storeParams.set("MCNT_ID", input.getString("store_id")); 
            storeParams.set("MCNT_NM", input.getString("store_name")); // 매장 이름
            storeParams.set("STAT_CD", input.getString("stat_code")); // 매장 상태
            storeParams.set("TEL_NO", input.getString("tel_no"));
            storeParams.set("ADDR", input.getString("address"));
            storeParams.set("LATI", input.getString("lati"));
            storeParams.set("LONGI", input.getString("logi"));
            storeParams.set("ACCOUNT_ID", input.getString("email"));
            storeParams.set("IMG_URL", input.getString("img_url"));
            storeParams.set("DESC_CTNT", input.getString("desc_ctnt"));
            dao.insert("goods.updateMcntInfo", storeParams);
            
            
            // Existing stamps of the store are deleted and the full list reinserted, so the
            // request must carry every stamp the store should keep.
            dao.delete("goods.deleteMcntStampInfo", input.getString("store_id"));
            
            storeParams.set("storeId", input.getString("store_id"));
            storeParams.set("stamps", input.get("stamps"));
            
            insertStampInfo(storeParams);
        } 
        catch (Exception e) 
        {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
    }

    /**
     * Builds a multi-row VALUES text from the stamp list and passes it as stampList to a single
     * insert. Each tuple holds store ID, stamp number, and the DB's current date and time
     * formatted by DATE_FORMAT(NOW()). A missing or empty list writes nothing.
     */
    private void insertStampInfo(TAData storeParams)
    {
        List<TAData> stamplist = (List<TAData>)storeParams.get("stamps");
        
        if(stamplist != null && stamplist.size() > 0)
        {

            StringBuffer stringBuffer = new StringBuffer();
            
            // SQL 문자열에 직접 들어가므로 역슬래시와 따옴표를 이스케이프한다.
            String storeId = StringUtils.replace(StringUtils.replace(storeParams.getString("storeId"), "\\", "\\\\"), "'", "''");
            
            for(int i=0; i<stamplist.size();i++)
            {
                // Backslashes are doubled first, then single quotes are doubled, so O'K becomes
                // O''K inside the quoted literal.
                String stampNo = StringUtils.replace(StringUtils.replace(stamplist.get(i).getString("stampNo"), "\\", "\\\\"), "'", "''");
                // The first tuple is written without a leading comma. Example: stamps A and B for
                // store S1 give ('S1', 'A', ...),('S1', 'B', ...).
                if(stringBuffer.length()==0)
                {
                    stringBuffer.append("('"+storeId+"', '"+stampNo+"', DATE_FORMAT(NOW(), '%Y%m%d'), DATE_FORMAT(NOW(), '%H%i%s'))");
                }
                else
                {
                    stringBuffer.append(",('"+storeId+"', '"+stampNo+"', DATE_FORMAT(NOW(), '%Y%m%d'), DATE_FORMAT(NOW(), '%H%i%s'))");
                }
            }
            storeParams.set("stampList", stringBuffer.toString());
            dao.insert("goods.insertMcntStampInfo", storeParams);
        }
    }
    

    /**
     * Ties an order to the first browser that opens it. When BRWS_CONN_YN is set and not N, the
     * stored BRWS_CONN_ID must equal brws_id, or G225 is thrown. Otherwise a new ID is built from
     * DateUtil.getCurrentDateTime16() plus four random digits and saved on the order with
     * BRWS_CONN_YN Y and the agent info. Returns the browser ID in effect.
     */
    @Transactional(rollbackFor={Exception.class})
    public String brwsCheck(TAData params)
    {
    	String brwsConnId = "";

    	// 브라우저 접속 여부(Y : 기존접속 / N 또는 없음 : 신규)
    	if(!StringUtils.equals(params.getString("BRWS_CONN_YN"), "N") && !StringUtils.isEmpty(params.getString("BRWS_CONN_YN")))
    	{
    		// 브라우저 접속ID 비교
        	// 최초 접속한 브라우저가 아닙니다.
    		if(!StringUtils.equals(params.getString("BRWS_CONN_ID"), params.getString("brws_id")))
    		{
    			logger.error("최초 접속했던 브라우저가 아닙니다.");
    			throw new ComBizException("G225");
    		}

    		brwsConnId = params.getString("brws_id");
    	}
    	else
    	{
    		// 신규 접속
    		// 최초 1회 접속하는 경우 접속정보를 저장해 둔다.
            // 브라우저 접속 일시 + 난수
            brwsConnId = DateUtil.getCurrentDateTime16() + UUIDUtils.createRandomNumber(4);

            // 거래내역 업데이트
            try
    		{
                TAData brndParams = new TAData(false);
                brndParams.set("BRWS_CONN_ID", brwsConnId);	// 브라우저접속ID
                brndParams.set("BRWS_CONN_YN", "Y"); // 브라우져접속여부
                brndParams.set("CONN_AGENT_INFO", params.getString("agent_info"));	// 접속브라우져AGENT정보
                brndParams.set("TRX_NO", params.getString("order_no"));	// 거래번호
                dao.update("goods.updateTrxBrwsInfo", brndParams);
            } 
    		catch (Exception e) 
    		{
                logger.error("An error occurred during DB processing.", e);
                throw new ComBizException("C999");
            }
    		
    	}
    	
        return brwsConnId;
    }


    @Transactional(rollbackFor={Exception.class})
    public void pinUpdate(TAData params)
    {
        try
        {
            TAData pinParams = new TAData(false);
            pinParams.set("TICKET_NO", params.getString("TICKET_NO"));
            // The partner PIN is stored only in the form returned by getEncStr.
            pinParams.set("EXT_ISSUE_NO", commonService.getEncStr(params.getString("EXT_ISSUE_NO"))); // 파트너 발급 PIN번호
            dao.update("goods.updateTicketPinNo", pinParams);
        } 
        catch (Exception e) 
        {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
    }

    
    public TAData getLargeIssueInfo(TAData params)
    {
    	TAData ticketInfo = null;
		try
		{
			TAData queryParams = new TAData(false);
			// Looks up a large issue by the encrypted pin_no and the channel.
			queryParams.set("PIN_NO", commonService.getEncStr(params.getString("pin_no")));
			queryParams.set("CH_CD", params.getString("channel"));
			ticketInfo = dao.select("goods.selectLargeIssueHis", queryParams);
        } 
		catch (Exception e) 
		{
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
    	    
        return ticketInfo;
    }

    public TAData getLargeIssueTicketInfo(TAData params)
    {
    	TAData ticketInfo = null;
		try
		{
			TAData queryParams = new TAData(false);
			queryParams.set("PIN_NO", commonService.getEncStr(params.getString("pin_no")));
			queryParams.set("CUST_ID", params.getString("cid"));
			queryParams.set("CH_CD", params.getString("channel"));
			ticketInfo = dao.select("goods.selectLargeTicketIssueHis", queryParams);
			
			// Falls back to book tickets when no goods ticket matches.
			if(ticketInfo == null)
			{
				// 북상품권 조회
				ticketInfo = dao.select("books.selectLargeBooksIssueHis", queryParams);
			}
			
        } 
		catch (Exception e) 
		{
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
    	    
        return ticketInfo;
        
    }    
	
	@Transactional(rollbackFor= Exception.class)
	public void changeCustId(TAData params) {

		// params' TRX_DIV_CD picks the ticket table: 1 for goods, 2 for books; any other value
		// changes only the header.
		String ticketType = params.getString("TRX_DIV_CD");
		
		try {
			//상품 거래 이력 고객 ID 변경 처리
			TAData cParams = new TAData();
			cParams.set("TRX_NO"	, params.getString("TRX_NO"));
			cParams.set("CH_CD"		, params.getString("channel"));
			cParams.set("CUST_ID"	, params.getString("cid"));
			
			dao.update("goods.updateTrxHisCustId", cParams);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		try {
			TAData tic = new TAData();
			tic.set("CUST_ID", params.getString("cid"));
			tic.set("TICKET_NO", params.getString("TICKET_NO"));
			tic.set("TRX_NO", params.getString("TRX_NO"));
			
			logger.debug("ticketType ["+ticketType+"]");
			
			if (StringUtils.equals(ticketType, "1")) {
				dao.update("goods.updateTicketCustId", tic);		
			} else if (StringUtils.equals(ticketType, "2")) {
				dao.update("books.updateBookIssueHisCid", tic);
			}
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}

	/**
	 * 기능 : 모바일 티켓 또는 서적 티켓 다건 일괄 발급 취소 처리
	 * @param params
	 */
	@Transactional(rollbackFor= Exception.class)
	public void issueMultiCancel(TAData params) {

		// Cancels the issue of several tickets in one transaction. Each ticket is looked up first
		// as a goods ticket, by ticket_no or its encrypted form, and then as a book issue. Goods
		// tickets go through issueCancel with use type 5, and book issues through
		// booksService.issueCancel. Without etc_info, the channel code is recorded as use info. A
		// missing ticket throws G201 and rolls back the earlier cancels of the call.
		String useInfo = params.getString("etc_info");

		// 사용정보가 없으면 channel 값을 사용정보로 사용
		if (StringUtils.isEmpty(useInfo)) useInfo = params.getString("channel");
		
		List<TAData> tickets = (List)params.get("tickets");
		if (tickets != null && tickets.size() > 0) {
			for (TAData ticket : tickets) {
				
				String ticket_type = "";
				
				// The encrypted ticket number lets getTicketHis match a ticket by its PIN as well.
				ticket.set("encPinNo", commonService.getEncStr(ticket.getString("ticket_no")));
				
				TAData ticketHis = getTicketHis(ticket);
				//티켓이 없을 경우 서적 티켓 조회
				ticket_type = "1";
				if (ticketHis == null) {
					params.set("book_issue_no", ticket.getString("ticket_no"));
					// The book lookup uses the shared params, with book_issue_no overwritten per
					// ticket.
					ticketHis = booksService.getBookTicketInfo(params);
					
					if(ticketHis == null) {
						logger.error("Not found ticket. ["+ticket.getString("ticket_no")+"]");
						throw new ComBizException("G201");
					}
					
					ticket_type = "2";
				}
				
				// 티켓 종류별 발급 취소 처리
				if (StringUtils.equals(ticket_type, "1")) {
					// params is reused and overwritten for each ticket before the call.
					params.set("ticket_no", ticketHis.getString("TICKET_NO"));
					params.set("useInfo", useInfo);
					
					issueCancel("5", params);
				} else {
					params.set("books_issue_no", ticketHis.getString("BOOK_ISSUE_NO"));
					params.set("useDivCd", "5");
					params.set("useInfo", useInfo);
					
					booksService.issueCancel(params);
				}
			}
		}
	}

	/**
	 * 기능 : 멀티 사용취소 롤백 처리
	 * @param params
	 */
	@Transactional(rollbackFor= Exception.class)
	public void multiCancelRollback(TAData params) {

		// Undoes issue cancels for several tickets. Lookup works as in issueMultiCancel, and each
		// ticket must be in STAT_CD 2 (G228). Goods tickets then go through issueCancelRollback
		// with use type 5, and book issues through booksService.issueCancelRollback. Missing
		// etc_info records a fixed network-cancel text.
		String useInfo = params.getString("etc_info");
		
		if (StringUtils.isEmpty(useInfo)) useInfo = "Network Cancel";
		
		List<TAData> tickets = (List)params.get("tickets");
		TAData ticketHis = null;
		if (tickets != null && tickets.size() > 0) {
			for (TAData ticket : tickets) {
				
				String ticket_type = "";
				
				ticket.set("encPinNo", commonService.getEncStr(ticket.getString("ticket_no")));
				ticketHis = getTicketHis(ticket);
				// 티켓이 없을 경우 서적 티켓 조회
				ticket_type = "1";
				if (ticketHis == null) {
					params.set("book_issue_no", ticket.getString("ticket_no"));
					ticketHis = booksService.getBookTicketInfo(params);
					
					if (ticketHis == null) {
						logger.error("Not found ticket. ["+ticket.getString("ticket_no")+"]");
						throw new ComBizException("G201");
					}
					
					ticket_type = "2";
				}
				//발급 취소 상태가 아닌 경우 원복 불가
				if (!StringUtils.equals(ticketHis.getString("STAT_CD"), "2")) {
					logger.error("발급 취소 상태가 아니기 때문에 발급 상태로 원복할 수 없습니다."+ticketHis.getString("TICKET_NO")+"["+ticketHis.getString("STAT_CD"));
					throw new ComBizException("G228");
				}
					
				// 사용취소 롤백 처리
				if (StringUtils.equals(ticket_type, "1")) {
					params.set("ticket_no", ticketHis.getString("TICKET_NO"));
					params.set("useInfo", useInfo);
					
					issueCancelRollback("5", params, ticketHis);
				} else {
					params.set("books_issue_no", ticketHis.getString("BOOK_ISSUE_NO"));
					params.set("useDivCd", "5");
					params.set("useInfo", useInfo);
					
					booksService.issueCancelRollback(params, ticketHis);
				}
			}
		} 
	}

	

	/**
	 * 기능 : 사용취소 롤백 처리
	 * @param params
	 * @param useType
	 */
	@Transactional(rollbackFor= Exception.class)
	public void issueCancelRollback(String useType, TAData params, TAData ticketHis) {

		params.getString("ticket_no");

		// 모바일 티켓 상태 원복
		ticketHis.set("STAT_CD", "1");
		
		// Puts one cancelled goods ticket back to STAT_CD 1 and reverses what issueCancel did. One
		// issue cancel is taken off the counter of the ticket's ISSUE_DT, and a history row with
		// TRX_DIV_CD 1 is written. A partner PIN is marked issued again with the original issue
		// date and time, the settlement flags are reset, and a closed order returns to STAT_CD 2.
		try {
			dao.update("goods.updateTicketStatRollback", ticketHis);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		// 일별 발급 취소 집계 롤백
		sumIssueCancelCountRollback(ticketHis.getString("CH_GOODS_CD"), ticketHis.getString("ISSUE_DT"), -1);
		
		// 사용이력 등록
		try {
			ticketHis.set("TRX_DIV_CD", "1");
			ticketHis.set("USE_DIV_CD", useType);
			ticketHis.set("USE_DIV_INFO", params.getString("useInfo"));
			dao.update("goods.insertUseHis", ticketHis);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		
		// The goods and header rows must both exist, as they are read without null checks.
		TAData goodsInfo = dao.select("goods.selectGoodsInfoByTicketNo", ticketHis);
		
		TAData trxHis = dao.select("goods.selectTrxHis", ticketHis.getString("TRX_NO"));
		
		// 제휴처에서 발급 받은 PIN번호인 경우 제휴처 PIN 발급 정보 원복
		String pinCreteDivCd = goodsInfo.getString("PIN_NO_CRTE_DIV_CD");
		if ((StringUtils.isNotEmpty(pinCreteDivCd) || pinCreteDivCd != null) && 
				StringUtils.equals(pinCreteDivCd, "2")) {
			
			logger.debug("제휴처에서 발급 받은 PIN번호이기 때문에 발급 취소 처리");
			try {			
				String pinNo = params.getString("PIN_NO");
				if (StringUtils.isEmpty(pinNo) && pinNo == null) {
					pinNo = ticketHis.getString("EXT_ISSUE_NO");
				}
				
				logger.debug("발급 취소 롤백 핀번호 : ["+pinNo+"]");
				
				TAData organPinNoIssuePrams = new TAData();
				
				organPinNoIssuePrams.set("CH_CD"			, ticketHis.getString("CH_CD"));
				organPinNoIssuePrams.set("GOODS_CD"			, ticketHis.getString("CH_GOODS_CD"));
				organPinNoIssuePrams.set("PIN_NO"			, pinNo);
				// The ticket's original ISSUE_DT and ISSUE_TM are sent as the PIN's issue
				// processing date and time.
				organPinNoIssuePrams.set("ISSUE_PROC_DT"	, ticketHis.getString("ISSUE_DT"));
				organPinNoIssuePrams.set("ISSUE_PROC_TM"	, ticketHis.getString("ISSUE_TM"));
				
				dao.update("goods.updateOrganPinNoIssue", organPinNoIssuePrams);
			} catch(Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		}
			
		//정산 대상 상품일 경우 정산 처리 롤백
		if (StringUtils.equals(goodsInfo.getString("STLT_TARGET_YN"), "Y")) {

			if (StringUtils.equals(trxHis.getString("STLT_YN"), "Y")) {
				trxHis.set("STLT_PROC_CNCL_YN", "Y");
			}
			
			//금일 거래인 경우 정산 예정 처리
			if (StringUtils.equals(trxHis.getString("TRX_DT"), DateUtil.getCurrentDate())) {
				// Settlement reset: a header dated today goes back to N and an older one to Y, and
				// an already settled header is flagged STLT_PROC_CNCL_YN Y.
				trxHis.set("STLT_YN", "N");
			} else {
				trxHis.set("STLT_YN", "Y");
			}
			
			dao.update("goods.updateTrxStltRollback", trxHis);
		}
			
		//상품 건수와 (이 티켓을 포함한 원복 전) 취소 건수가 같으면 거래 이력 상태 변경
		int ticketCancelCnt = dao.selectInt("goods.selectTicketCancelCnt", ticketHis.getString("TRX_NO"));
		logger.debug("취소 건수 : ["+ticketCancelCnt+"], 상품건수 : ["+trxHis.getInt("TICKET_CNT")+"]");
		// The cancel count is read after this ticket was restored, so adding one gives the count
		// before the rollback. Example: TICKET_CNT 3 with all three cancelled leaves two cancelled
		// now, and 2 + 1 = 3 returns the header to STAT_CD 2.
		if (trxHis.getInt("TICKET_CNT") == ticketCancelCnt + 1) {
			TAData trxParmas = new TAData();
			trxParmas.set("TRX_NO", trxHis.getString("TRX_NO"));
			trxParmas.set("STAT_CD", "2");
			dao.update("goods.updateTrxHisCnclRollback", trxParmas);
		}
	}

	/**
	 * 기능 : 발급 상세목록 건수 조회
	 * @param params
	 * @return
	 */
	public long issueDetailListCount(TAData params) {
		// Counts issue details for reporting. Each date range, brand, merchant and channel filter
		// is added only when non-empty, while STAT_CD is always set from trx_div_cd. The int count
		// is widened to long.
		long issueCount = 0;

		try {
			TAData search = new TAData(false);
			
			//발급 조회 기간
			if (StringUtils.isNotEmpty(params.getString("issue_st_dt"))) {
				search.set("ISSUE_ST_DT", params.getString("issue_st_dt"));
			}
			
			if (StringUtils.isNotEmpty(params.getString("issue_en_dt"))) {
				search.set("ISSUE_EN_DT", params.getString("issue_en_dt"));
			}
			
			//취소 조회 기간
			if (StringUtils.isNotEmpty(params.getString("cncl_st_dt"))) {
				search.set("CNCL_ST_DT", params.getString("cncl_st_dt"));
			}
			
			if (StringUtils.isNotEmpty(params.getString("cncl_en_dt"))) {
				search.set("CNCL_EN_DT", params.getString("cncl_en_dt"));
			}
			//사용 조회 기간
			if (StringUtils.isNotEmpty(params.getString("use_st_dt"))) {
				search.set("USE_ST_DT", params.getString("use_st_dt"));
			}
			
			if (StringUtils.isNotEmpty(params.getString("use_en_dt"))) {
				search.set("USE_EN_DT", params.getString("use_en_dt"));
			}
			
			//브랜드 ID
			if (StringUtils.isNotEmpty(params.getString("brand_id"))) {
				search.set("BRND_ID", params.getString("brand_id"));
			}
			
			//브랜드명
			if (StringUtils.isNotEmpty(params.getString("brand_name"))) {
				search.set("BRND_NM", params.getString("brand_name"));
			}
			
			//가맹점 ID
			if (StringUtils.isNotEmpty(params.getString("mcnt_id"))) {
				search.set("MCNT_ID", params.getString("mcnt_id"));
			}
			
			//가맹점명
			if (StringUtils.isNotEmpty(params.getString("mcnt_name"))) {
				search.set("MCNT_NM", params.getString("mcnt_name"));
			}
			
			//채널 코드
			if (StringUtils.isNotEmpty(params.getString("channel"))) {
				search.set("CH_CD", params.getString("channel"));
			}
			
			//발급 상태
			search.set("STAT_CD", params.getString("trx_div_cd"));
			
			issueCount =  dao.selectInt("goods.selectAllIssueDetailListCount", search);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return issueCount;
	}

	/**
	 * Same filters as issueDetailListCount, plus firstIndex and recordCountPerPage passed through
	 * as strings for paging.
	 */
	public List<TAData> issueDetailList(TAData params){
		List<TAData> issueList = null;
		try {
			TAData search = new TAData(false);
			
			//발급 조회 기간
			if (StringUtils.isNotEmpty(params.getString("issue_st_dt"))) {
				search.set("ISSUE_ST_DT", params.getString("issue_st_dt"));
			}
			
			if (StringUtils.isNotEmpty(params.getString("issue_en_dt"))) {
				search.set("ISSUE_EN_DT", params.getString("issue_en_dt"));
			}
			
			//취소 조회 기간
			if (StringUtils.isNotEmpty(params.getString("cncl_st_dt"))) {
				search.set("CNCL_ST_DT", params.getString("cncl_st_dt"));
			}
			
			if (StringUtils.isNotEmpty(params.getString("cncl_en_dt"))) {
				search.set("CNCL_EN_DT", params.getString("cncl_en_dt"));
			}
			//사용 조회 기간
			if (StringUtils.isNotEmpty(params.getString("use_st_dt"))) {
				search.set("USE_ST_DT", params.getString("use_st_dt"));
			}
			
			if (StringUtils.isNotEmpty(params.getString("use_en_dt"))) {
				search.set("USE_EN_DT", params.getString("use_en_dt"));
			}
			
			//브랜드 ID
			if (StringUtils.isNotEmpty(params.getString("brand_id"))) {
				search.set("BRND_ID", params.getString("brand_id"));
			}
			
			//브랜드명
			if (StringUtils.isNotEmpty(params.getString("brand_name"))) {
				search.set("BRND_NM", params.getString("brand_name"));
			}
			
			//가맹점 ID
			if (StringUtils.isNotEmpty(params.getString("mcnt_id"))) {
				search.set("MCNT_ID", params.getString("mcnt_id"));
			}
			
			//가맹점명
			if (StringUtils.isNotEmpty(params.getString("mcnt_name"))) {
				search.set("MCNT_NM", params.getString("mcnt_name"));
			}
			
			//채널 코드
			if (StringUtils.isNotEmpty(params.getString("channel"))) {
				search.set("CH_CD", params.getString("channel"));
			}
			
			//발급 상태
			search.set("STAT_CD", params.getString("trx_div_cd"));
			
			search.set("firstIndex", params.getString("firstIndex"));
			search.set("recordCountPerPage", params.getString("recordCountPerPage"));
			
			issueList = dao.selectList("goods.selectAllIssueDetailList", search);
			
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return issueList;
	}

}
