package com.sytadex.biz.goods;
import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.DateUtil;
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
import java.util.Properties;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ta.sms.library.TassManager;

/**
 * 교환권 서비스 구현클래스
 */
@Service("goodsService")
public class GoodsService {
	private static final Logger logger = LoggerFactory.getLogger(GoodsService.class);

	@Resource(name="commonDao")
    private CommonDao             dao;

	private static Properties     properties;

	/**
	 * 인증번호 전송
	 *
	 * @param params
	 */
    public void authSend(TAData params) {
    	String authNo = "";
    	try {
    		// Draws 0 to 999999 and pads to six digits, so 4821 becomes "004821". It is declared
    		// outside the try so the history insert after it can store it.
    		authNo = StringUtils.leftPad(String.valueOf(new SecureRandom().nextInt(1000000)), 6, '0');
        	// 인증구분 체크
        	if (!StringUtils.equals("1", params.getString("auth_div_cd"))) {
        		logger.error("### 인증 구분 오류 ");
            	// Because this throw sits inside the try, the catch below also catches it, so
            	// callers receive C999 rather than A001.
            	throw new ComBizException("A001");
        	}

        	String sendIp = properties.getProperty("send.sms.ip");
        	logger.debug(new StringBuilder("sendIp : ").append(sendIp).toString());
        	// A missing or non-numeric port throws here and ends as C999 through the catch below.
        	int sendPort = Integer.parseInt(properties.getProperty("send.sms.port"));
        	logger.debug(new StringBuilder("sendPort : ").append(sendPort).toString());
        	String sendSvc = properties.getProperty("send.sms.svccd");
        	logger.debug(new StringBuilder("sendSvc : ").append(sendSvc).toString());

            // SMS 전송을 위한 매니저 객체 생성
    		TassManager tm = new TassManager(sendSvc, "SMS", sendIp, sendPort);
    		logger.debug("발송 시작");

    		String content = MessageUtil.propFormat("sms.telno.auth.ctnt", authNo);
    		String reqTelNo = MessageUtil.prop("sms.telno.auth.telno");
    		logger.debug(new StringBuilder("reqTelNo : ").append(reqTelNo).toString());
            // Hyphens are stripped from the sender number, so "02-123-4567" is sent as
            // "021234567".
            tm.send(new StringBuilder().append(System.currentTimeMillis()).toString(), "", params.getString("mobl_no"), StringUtils.replace(reqTelNo, "-", ""), content);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
	        throw new ComBizException("C999");
		}

        // The history row is written only after the send returned without error. A failure in this
        // insert is not wrapped into C999.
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
    	params.set("MOBL_NO", params.getString("mobl_no"));
    	params.set("AUTH_DIV_CD", params.getString("auth_div_cd"));
    	TAData authHis = null;
    	String authStatCd = "2";		// 2: 인증 완료
    	// 최종인증내역을 조회
    	try {
    		// A null result means no authentication row was found and leads to A002.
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
    	// StringUtils.equals is null-safe, so a null stored AUTH_NO matches only a null auth_no.
    	if (!StringUtils.equals(authHis.getString("AUTH_NO"), params.getString("auth_no"))) {
            logger.error(new StringBuilder("인증번호가 일치하지 않습니다. : [").append(authHis.getString("AUTH_NO")).append("][").append(params.getString("auth_no")).append("]").toString());
            authStatCd = "9";		// 9: 인증 실패
            // 최종 인증 실패
            authHis.set("AUTH_STAT_CD", authStatCd);
    		// The failed status is written before the throw, so the mismatch is recorded on the
    		// row.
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
		// An empty result means no cancellable tickets for this TRX_NO, and that is reported as
		// G307.
		List<TAData>  ticketHis = dao.selectList("goods.selectUsePsblDetailForTrxNo", trxHis);
		if (ticketHis.size() == 0) {
			logger.error("거래내역이 존재하지 않습니다.");
			throw new ComBizException("G307");
		}
		logger.debug(new StringBuilder("티켓 갯수: [").append(ticketHis.size()).append("]").toString());
		TAData dtlInfo = null;
		// One map is reused for every ticket and for the final total update. Keys set for the last
		// ticket, such as TRX_NO, TICKET_NO and the amounts, are still present when
		// updateUsePsblCnclInfo runs.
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

			// With no earlier balance row, the balance starts at 0.
			TAData lastBamtInfo = dao.select("goods.selectLastBamt", bamtQuery);
			if (lastBamtInfo != null) {
				bamt = lastBamtInfo.getLong("TRX_AFT_BAMT");
			}
			// BAMT is stored on trxHis because the after-balance below reads it from there rather
			// than from the local variable.
			trxHis.set("BAMT", bamt);
			// 9. 해당 티켓의 이용내역 취소
				try {
					insertQuery.set("CUST_ID", trxHis.getString("CUST_ID"));
					insertQuery.set("BRND_ID", ticketInfo.getString("BRND_ID"));
					insertQuery.set("TRX_NO", trxHis.getString("TRX_NO"));
					insertQuery.set("TICKET_NO",ticketInfo.getString("TICKET_NO"));
					insertQuery.set("USE_STAT_CD", "4");
					dao.update("goods.updateUseAmtDtlCnclInfo", insertQuery);
				} catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
			        throw new ComBizException("C999");
				}

			// 9. 해당 티켓의 이용내역 추가
				try {
					insertQuery.set("TRX_AMT", trxHis.getLong("PAY_AMT"));
					insertQuery.set("USE_AMT", trxHis.getLong("PAY_AMT"));
					insertQuery.set("TRX_DIV_CD", "3");
					// PAY_AMT of the whole transaction is subtracted for every ticket. For
					// example, a previous balance of 50000 with PAY_AMT 30000 gives TRX_AFT_BAMT
					// 20000.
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
            // SimpleDateFormat is lenient by default, so an out-of-range day rolls over. For
            // example, "20250230" parses as 2025-03-02.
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
        // The parsed date is midnight of exp_dt, so today's date is always earlier than now. The
        // string comparison below lets today through. For example, exp_dt of today at 00:00 is
        // before 14:30 today but formats to the same yyyyMMdd.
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
    	params.set("BRND_ID", brndInfo.getString("BRND_ID"));

		// 3. 티켓 사이즈 만큼 저장한다.
		logger.debug(new StringBuilder("티켓 사이즈 만큼 저장한다. : 티켓 갯수 [").append(tickets.size()).append("]").toString());
		// params is shared across iterations. Each ticket overwrites the same keys, so every value
		// read by a query must be set again before that query runs.
		for (TAData ticketInfo : tickets) {
			// 4. 고객의 이전 잔액을 조회한다.
			long bamt = 0;
			params.set("TICKET_NO", ticketInfo.getString("TICKET_NO"));
			TAData lastBamtInfo = dao.select("goods.selectLastBamt", params);

			// With no earlier balance row, the new after-balance is just the ticket amount.
			if (lastBamtInfo != null) {
				bamt = lastBamtInfo.getLong("TRX_AFT_BAMT");
			}
			// 5. 상품권 금액 조회
			long giftUsePsblAmt = params.getLong("USE_PSBL_AMT");
			logger.debug(new StringBuilder("상품권 금액 : [").append(giftUsePsblAmt).append("],잔액[").append(bamt).append("]").toString());

			// 6 상품권 사용금액 추가한다.
			params.set("TRX_AMT", giftUsePsblAmt);
			params.set("USE_AMT", giftUsePsblAmt);
			params.set("TRX_DIV_CD", "1");			// 사용,적립구분코드 신규포인트발생
			params.set("TRX_AFT_BAMT", giftUsePsblAmt+bamt);
			params.set("TRX_CTNT", "신규포인트발생");
			params.set("TRX_DT", DateUtil.getCurrentDate());
			params.set("TRX_TM", DateUtil.getCurrentTime());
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
				// The first issue for this key inserts a balance row. Later issues add to the
				// existing one.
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
				dao.insert("goods.insertUseDetail", params);

				// 10. 이용내역 갱신
				params.set("USE_AMT", giftUsePsblAmt);
				// For the usage-history update the after-balance is the ticket amount alone. The
				// insert above used amount plus previous balance, for example 10000 + 5000 =
				// 15000.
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
        List<TAData> ticketInfoList = new ArrayList<TAData>();
        String goodsCode = params.getString("GOODS_CD");
        // 1. 판매금액 조회
        float salePrice = params.getFloat("sale_price");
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
		// A null send_type also differs from "0", so it writes a send record. With "0", trxSendHis
		// stays null and is passed to issueTicketsNoTran as null.
		if (!StringUtils.equals(sendType, "0")) {
			trxSendHis = new TAData(false);
			trxSendHis.set("TRX_NO", trxNo);
			trxSendHis.set("CH_GOODS_CD", goodsCode);
			trxSendHis.set("SEQ_NO", 1);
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
		List<TAData> tickets = issueTicketsNoTran(params, trxHis, trxGoodsHis, trxSendHis);
		logger.debug(new StringBuilder("티켓 갯수 : [").append(tickets.size()).append("]").toString());

		params.set("TRX_NO", trxNo);
		params.set("CH_CD", params.getString("channel"));
		logger.debug(new StringBuilder("상품 종류 : [").append(goodsInfo.getString("GOODS_DIV_CD")).append("]").toString());

		StringUtils.equals(goodsInfo.getString("GOODS_DIV_CD"), "2");

		// 첫 번째 티켓 정보를 거래내역에 담아 반환한다.
		trxHis.set("PIN_NO", tickets.get(0).getString("PIN_NO"));
		trxHis.set("TICKET_NO", tickets.get(0).getString("TICKET_NO"));
		trxHis.set("EXP_DT", tickets.get(0).getString("EXP_DT"));
		trxHis.set("SHORT_URL", tickets.get(0).getString("SHORT_URL"));
		ticketInfoList.add(trxHis);

		return ticketInfoList;
	}

    public TAData getTrxInfoForExtOrderNo(TAData params) {
        TAData ticketInfo = null;
        try {
            TAData queryParams = new TAData(false);
            // The incoming trx_no is the external order number, the same value stored as
            // EXT_ORDER_NO when the transaction was registered.
            queryParams.set("EXT_ORDER_NO", params.getString("trx_no"));		// 외부 거래번호
            ticketInfo = dao.select("goods.selectTrxForExtOrderNo", queryParams);
        } catch (Exception e) {
        	logger.error("An error occurred during DB processing.", e);
	        throw new ComBizException("C999");
        }
        // Returns null when no transaction has that external order number.
        return ticketInfo;
    }

    public String getPinNo(String couponType) {
    	String pinNo = "";
    	String randomNo = "";
    	int pinCnt = 0;
    	// 중복되지 않는 핀번호가 나올 때까지 반복
    	while(true) {
    		pinCnt = 0;
    		// 1. 핀번호 생성
    		randomNo = UUIDUtils.createRandomNumber(9);
    		// The PIN is the couponType text followed by the random part.
    		pinNo = new StringBuilder(String.valueOf(couponType)).append(randomNo).toString();
            try {
                pinCnt = dao.selectInt("goods.selectPinNoInfo", pinNo);
            } catch (Exception e) {
                logger.error("An error occurred during DB processing.", e);
                throw new ComBizException("C999");
            }
            if (pinCnt == 0) break;
    	}

        try {
        	// The chosen PIN is recorded as issued after the uniqueness check passes.
        	dao.update("goods.insertPinIssueHis", pinNo);
        } catch (Exception e) {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
    	return pinNo;
    }
}
