package com.sytadex.biz.goods;

import com.sytadex.biz.common.CommonService;
import com.sytadex.biz.deal.DealService;
import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.DateUtil;
import com.sytadex.common.util.TAData;
import com.sytadex.common.util.UUIDUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("goodsService")
public class GoodsService {
	private static final Logger logger = LoggerFactory.getLogger(GoodsService.class);

	@Resource(name = "commonService")	private CommonService commonService;
	@Resource(name = "dealService")		private DealService dealService;

	@Resource(name = "commonDao")			private CommonDao dao;

	/**
	 * 티켓 사용취소 처리.
	 *
	 * @param useType 사용 구분
	 * @param params 요청 파라미터
	 * @param ticketHis ticket 정보 해쉬
	 */
	public void authUseCancel(String useType, TAData params, TAData ticketHis) {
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
		TAData ticketInfo = null;
		String ticketType = "1";//1:goods 티켓, 2:books 티켓
		try {
			//티켓번호로 업무거래내역 조회
			params.set("TICKET_NO",params.getString("ticket_info"));
			params.set("CUST_ID",params.getString("cid"));
			ticketInfo = dao.select("goods.selectTrxHisForIssueNo", params);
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

		if (goodsList.size() > 0) {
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
				orderRow.set("channel", params.getString("channel"));//채널코드
				orderRow.set("GOODS_STAT_CD", "1");//상품상태코드
				TAData goodsInfo = getGoodsInfo(orderRow);
				// 존재하지 않는 상품의 경우 MAPPING 코드 조회
				if (goodsInfo == null) {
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

		params.set("order_no", trxNo);//발급할 거래번호
		params.set("payment_amt", goodsPaymentAmount + boodsPaymentAmount);

		//[2] 티켓발급
		trxHis.set("TRX_DIV_CD", "1");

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

}
