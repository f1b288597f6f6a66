package com.sytadex.biz.goods;

import com.sytadex.biz.books.BooksService;
import com.sytadex.biz.common.CommonLinkService;
import com.sytadex.biz.common.CommonService;
import com.sytadex.biz.deal.DealService;
import com.sytadex.biz.shorturl.ShortUrlService;
import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.ComBizException;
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

@Service("goodsService")
public class GoodsService {

	private static final Logger logger = LoggerFactory.getLogger(GoodsService.class);

	@Resource(name="commonService")
	private CommonService commonService;

	@Resource(name="booksService")
	private BooksService booksService;

	@Resource(name="dealService")
	private DealService dealService;

	@Resource(name="commonLinkService")
	private CommonLinkService commonLinkService;

	@Resource(name="shortUrlService")
	private ShortUrlService shortUrlService;

	@Resource(name="commonDao")
	private CommonDao	dao;

	// API 설정값
	@Resource(name="config")
	Properties prop;

	private static Properties properties;

	@Resource(name="config")
	public void setPrivateProperties(Properties privateProperties) {
		properties = privateProperties;
	}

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

			if (StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("brand_id")))) {
				queryParams.set("BRND_ID", StringUtils.trimToEmpty(params.getString("brand_id")));
			}

			String sortType = StringUtils.trimToEmpty(params.getString("sort_type"));
			if (StringUtils.isEmpty(sortType)) {
				sortType="1";
			}

			queryParams.set("SORT", sortType);

			goodsList = dao.selectList("goods.selectGoodsList", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		return goodsList;
	}

	public TAData getGoodsInfo(TAData params) {
		TAData goodsInfo = null;

		try {
			TAData queryParams = new TAData(false);
			queryParams.set("CH_GOODS_CD",	params.getString("goods_code"));

			if (StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("channel")))) {
				queryParams.set("CH_CD",	params.getString("channel"));
			}

			if (StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("GOODS_STAT_CD")))) {
				queryParams.set("GOODS_STAT_CD",	params.getString("GOODS_STAT_CD"));
			}

			goodsInfo = dao.select("goods.selectGoodsInfo", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		if (goodsInfo != null) {
			String expireDate = commonService.getExpireDate(goodsInfo);
			goodsInfo.set("EXPIRE_DATE", expireDate);
		}

		return goodsInfo;
	}

	public void getGoodsPrmsInfo(TAData params) {
		TAData goodsPrmsInfo = null;

		try {
			TAData queryParams = new TAData(false);
			queryParams.set("CH_CD",		params.getString("CH_CD"));
			queryParams.set("GOODS_CD",	params.getString("GOODS_CD"));

			goodsPrmsInfo = dao.select("books.selectBooksPrmsInfo", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		if (goodsPrmsInfo == null) {
			logger.error(new StringBuilder("허가 되지 않은 상품입니다. 채널코드[").append(params.getString("CH_CD")).append("], 상품코드[").append(params.getString("GOODS_CD")).append("]").toString());
			throw new ComBizException("G003");
		}
	}

	@Transactional(rollbackFor={Exception.class})
	public TAData registTrxHis(TAData params) {
		properties.getProperty("server.encrypt.yn");

		String trxNo = StringUtils.replace(UUIDUtils.generateUUID(), "-", "");
		if(logger.isInfoEnabled()){
			logger.info(new StringBuilder("새로운 거래번호가 생성되었습니다. [").append(trxNo).append("]").toString());
		}

		int			goodsCount				= 0;
		int			ticketCount				= 0;
		float		paymentAmount			= 0;
		String	sendType				= params.getString("send_type");

		TAData	goodsInfo;
		String	goodsCode;
		float		salePrice;
		int			count;

		List<TAData> orders = (List<TAData>) params.get("orders");
		if (orders != null && orders.size() > 0) {
			for (TAData order : orders) {
				goodsCode	= order.getString("goods_code");
				salePrice	= order.getFloat("sale_price");
				count		= order.getInt("count");

				// 상품 정보 조회
				goodsInfo = getGoodsInfo(order);
				if (goodsInfo == null) {
					logger.warn(new StringBuilder("invalid goods code. [").append(goodsCode).append("]").toString());
					throw new ComBizException("G001");
				}

				getGoodsPrmsInfo(goodsInfo);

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
					List<TAData> receivers = (List<TAData>) order.get("receivers");
					if (receivers != null && receivers.size() > 0) {
						int idx = 0;
						for (TAData receiver : receivers) {
							// 수신자가 1명이고 티켓이 2개 이상일 경우, 티켓 수만큼 같은 수신자로 이력 정보 생성
							if ((receivers.size() == 1) && (count > 1)) {
								for(int i=0; i<count; i++){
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
							}else{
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

		int payMethodCount = 0;

		// 결제 이력 등록
		List<TAData> payments = (List<TAData>) params.get("payments");
		if (payments != null && payments.size() > 0) {
			for (TAData payment : payments) {
				TAData trxPayHis = new TAData(false);
				trxPayHis.set("TRX_NO",		trxNo);
				trxPayHis.set("PAY_ID",		payment.getString("payment_id"));
				trxPayHis.set("PAY_AMT",	payment.getString("amount"));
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
		trxHis.set("TRX_NO",					trxNo);
		trxHis.set("CH_CD",					params.getString("channel"));
		trxHis.set("TRX_DIV_CD",				"1");
		trxHis.set("BUY_DIV_CD",					params.getString("buy_type"));
		trxHis.set("CUST_ID",				params.getString("cid"));
		trxHis.set("EXT_ORDER_NO",				params.getString("trx_no"));

		trxHis.set("PAY_DIV_CD",				params.getString("pay_type"));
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

	public TAData getTrxHis(TAData params) {
		TAData trxHis = null;

		try {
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

	public void checkTrxHis(TAData trxHis, String stat_cd) {
		if (!StringUtils.equals(trxHis.getString("STAT_CD"), stat_cd)) {
			logger.error(new StringBuilder("Invalid trx status. [").append(trxHis.getString("TRX_NO")).append("][").append(trxHis.getString("STAT_CD")).append("]").toString());
			throw new ComBizException("G102");
		}
	}

	@Transactional(rollbackFor={Exception.class})
	public List<TAData> issueTickets(TAData params, TAData trxHis) {
		return issueTicketsNoTran(params, trxHis, null, null);
	}

	private List<TAData> issueTicketsNoTran(TAData params, TAData trxHis, TAData trxGoodsHisInput, TAData trxSendHisInput) {
		String trxNo = trxHis.getString("TRX_NO");

		// 거래 상태 업데이트
		trxHis.set("STAT_CD", "2");

		try {
			dao.update("goods.updateTrxHis", trxHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		List<TAData>	trxGoodsHisList = null;

		//한 건의 거래내역에 여러종류의 상품이 담겨있을 수 있다.
		try {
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

				for (int i=0; i<trxGoodsHis.getInt("GOODS_CNT"); i++) {
					// 수신자 정보가 있으면 get해오고 없으면 null처리.
					TAData trxSendHis = null;
					if ((trxSendHisList != null) && (trxSendHisList.size() > 0)) {
						trxSendHis = trxSendHisList.get(i);
					}

					// 상품 정보와 발신자 정보를 이용해서 티켓 이력 오브젝트 생성
					TAData issueHis = generateTicketHis(params, trxHis, trxGoodsHis, trxSendHis);
					tickets.add(issueHis);

					// 티켓 발행 사용 이력 등록
					try{
						String	useDivInfo	= "";
						String	useDivCd	= "";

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

						issueHis.set("TRX_DIV_CD",				"1");
						issueHis.set("USE_DIV_CD",				useDivCd);
	                    issueHis.set("USE_DIV_INFO",			useDivInfo);
	                    issueHis.set("USE_AMT",					0);
	                    issueHis.set("TRX_AFT_BAMT",			0);

						dao.update("goods.insertUseHis", issueHis);
					} catch (Exception e) {
						logger.error("An error occurred during DB processing.", e);
						throw new ComBizException("C999");
					}
				}

				// 발행 수량 업데이트
				sumIssueCount(trxGoodsHis.getString("CH_GOODS_CD"), tickets.size());
			}
	      }

		//채널 결제정보 상태 변경 처리
		List<TAData> payments = (List<TAData>) params.get("payments");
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

		if(feeInfo.size() > 0) {
			logger.debug("정산 처리 대상 브랜드");
			trxHis.set("STLT_YN", "N");
		}else {
			trxHis.set("STLT_YN", "E");
		}

		trxHis.set("CH_FEE", "0");
		trxHis.set("BRND_FEE", "0");


		dao.update("goods.updateTrxStltYn", trxHis);

		return tickets;
	}

}
