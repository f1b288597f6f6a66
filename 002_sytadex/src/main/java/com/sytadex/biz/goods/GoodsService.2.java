package com.sytadex.biz.goods;

import com.sytadex.biz.common.CommonService;
import com.sytadex.biz.deal.DealService;
import com.sytadex.biz.shorturl.ShortUrlService;
import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.DateUtil;
import com.sytadex.common.util.HttpUtil;
import com.sytadex.common.util.TAData;
import com.sytadex.common.util.UUIDUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("goodsService")
public class GoodsService {

	private static final Logger logger = LoggerFactory.getLogger(GoodsService.class);

	@Resource(name="commonService")
	private CommonService commonService;
	
	@Resource(name="dealService")
	private DealService dealService;

	@Resource(name="shortUrlService")
	private ShortUrlService shortUrlService;
	
	@Resource(name="commonDao")
	private CommonDao dao;
	
	private static Properties properties;
	
	public TAData generateTicketHis(TAData params, TAData trxHis, TAData goodsInfo, TAData trxSendHis) {
		String trxNo = trxHis.getString("TRX_NO");
		String nowPinNo = "";
		
		// Each PIN_NO_CRTE_DIV_CD chooses where the PIN comes from. A code not listed here, or
		// code "5" without "paper", leaves the PIN empty, and the empty value is still encrypted
		// and stored.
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
			// For code "2" a missing request PIN is replaced by one from commonService. The chosen
			// PIN is copied back into params as ext_pin_no_sqs.
			if(StringUtils.isEmpty(nowPinNo)) {
				nowPinNo = commonService.getOrganPinNo1(goodsInfo);
			}			
			
			params.set("ext_pin_no_sqs", nowPinNo);
		}else if(StringUtils.equals(goodsInfo.getString("PIN_NO_CRTE_DIV_CD"), "3")) {
			//PINNO 생성 안함
			nowPinNo = params.getString("pinNo");			
		}else if(StringUtils.equals(goodsInfo.getString("PIN_NO_CRTE_DIV_CD"), "5")) {
			// These pin-issue writes happen before the try block below, so a failure here is not
			// turned into C999.
			if(StringUtils.isNotEmpty(params.getString("paper")) && params.getString("paper") != null) {
				//외부업체에서 PINNO 생성
				nowPinNo = params.getString("pinNo");
				
				//2.핀 발행 내역을 업데이트해준다.
				dao.update("common.updatePinIssueHis", nowPinNo);
				
				//3.핀 발행 내역을 인서트해준다.
				params.set("PIN_NO", commonService.getEncStr(nowPinNo));
				dao.insert("common.insertPinIssueHis", params);
			}
		}
		
		//1.ticket_no를 생성하여 ticket_his 테이블에 인서트
		String ticketNo = StringUtils.replace(UUIDUtils.generateUUID(),"-", "");
		
		if (logger.isInfoEnabled()) {
			logger.info("새로운 Ticket번호가 생성되었습니다. [" + ticketNo + "]");
		}
		
		String nowExpDt = commonService.getExpireDate(goodsInfo);
		
		String cnclExpDt = commonService.getCnclExpireDate(goodsInfo);
		
		// AUTH_NO is read from the last stored value and not reserved, so two calls running at
		// once can compute the same sequence part.
		String authNo = getNextTicketSerial();
		
		//ticket_his 테이블에 인서트
		TAData ticketHis = new TAData(false);
		
		try {
			ticketHis.set("TICKET_NO", ticketNo);
			ticketHis.set("TRX_NO", trxNo);
			ticketHis.set("CH_GOODS_CD", goodsInfo.getString("CH_GOODS_CD"));
			ticketHis.set("EXP_DT", nowExpDt);
			ticketHis.set("PLF_ISSUE_NO", params.getString("tr_id"));
			ticketHis.set("AUTH_NO", authNo);
			
			//암호화한 핀번호
			ticketHis.set("EXT_ISSUE_NO", commonService.getEncStr(nowPinNo));
			
			ticketHis.set("CUST_ID", trxHis.getString("CUST_ID"));
			ticketHis.set("STAT_CD", "1");
			ticketHis.set("RETRY_CNT", 0);
			ticketHis.set("SEND_DIV_CD", trxHis.getString("SEND_DIV_CD"));
			ticketHis.set("CNCL_EXP_DT", cnclExpDt);
			
			ticketHis.set("GOODS_DIV_CD", goodsInfo.getString("GOODS_DIV_CD"));
			// SEND_DIV_CD "0" means nothing is sent, so the send fields are blanked and
			// SEND_STAT_CD is "0".
			if(StringUtils.equals(trxHis.getString("SEND_DIV_CD"), "0")) {
				//무발송 서비스
				ticketHis.set("SEND_INFO", "");
				ticketHis.set("SEND_STAT_CD", "0");
				ticketHis.set("ETC_INFO", "");
			} else {
				//발송서비스
				ticketHis.set("SEND_INFO", trxSendHis.getString("SEND_INFO"));
				
				// Setting MSG_SKIP stores the ticket as not to be sent, even on a sending service.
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
			tmpMap.set("CH_CD", trxHis.getString("CH_CD"));
			tmpMap.set("MSG_DIV_CD", trxHis.getString("TRX_DIV_CD"));
			tmpMap.set("CH_GOODS_CD", goodsInfo.getString("CH_GOODS_CD"));
			TAData gConnUrl = dao.select("goods.selectGoodsConnUrlInfo", tmpMap);
			String shortUrl = "";
			
			//단축URL사용시
			if(gConnUrl != null && StringUtils.equals(gConnUrl.getString("SHORT_URL_YN"), "Y")){
				String conn_url = gConnUrl.getString("GOODS_CONN_URL");
				// GOODS_CONN_URL wins, and CONN_URL is the fallback when it is empty. With both
				// empty, SHORT_URL is stored as "".
				if(StringUtils.isEmpty(conn_url)) { conn_url = gConnUrl.getString("CONN_URL"); }	
				logger.debug("conn_url : " + conn_url);
				if(StringUtils.isNotEmpty(conn_url)) {
					String connUrl = StringUtils.trimToEmpty(conn_url);
					// The ticket number, customer, transaction, channel, type and goods code all
					// go into the long URL, so each ticket gets its own short URL.
					String longUrlRuleTr = connUrl + "?tid="+ ticketNo +"&gt=u&cid="+ trxHis.getString("CUST_ID") +"&trx=" + trxHis.getString("TRX_NO") +
							"&ch=" + trxHis.getString("CH_CD") + "&type=" + trxHis.getString("TRX_DIV_CD") + "&gc=" + goodsInfo.getString("CH_GOODS_CD");
					
					// "2" uses the platform service and "3" the internal service. Any other value,
					// including a missing property, uses HttpUtil.
					String shortCretMeth = properties.getProperty("short.create.method");

					if (StringUtils.equals(shortCretMeth, "2")) {
						//플랫폼사 단축URL 솔루션 사용
						shortUrl = commonService.platformShortUrl(longUrlRuleTr);
					} else if (StringUtils.equals(shortCretMeth, "3")) {
						//내부 단축URL 솔루션 사용
						params.set("url", longUrlRuleTr);
						shortUrl = shortUrlService.getShortUrl(params);
					} else {
						//자체 외부 단축URL 솔루션 사용
						shortUrl = HttpUtil.getShortUrl(longUrlRuleTr);
					}												
				}
			}
			ticketHis.set("SHORT_URL", shortUrl);
			
			// Only whether a PIN exists is logged, never its value.
			logger.debug("핀번호 : [" + (StringUtils.isEmpty(nowPinNo) ? "" : "****") + "]");
			ticketHis.set("PIN_NO", nowPinNo);
			dao.insert("goods.insertTicketHis", ticketHis);
		} catch(Exception e) {
			// Every failure while building or inserting the ticket, including short-URL calls,
			// surfaces as C999.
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
		// An empty or blank table result falls back to this minimum, so the sequence always has a
		// starting point.
		if(StringUtils.isEmpty(StringUtils.trimToEmpty(lastAuthNo))) {
			lastAuthNo = "0100100010000";	//최소 AUTH_NO를 성정한다.
		}

		// Digits 1 to 8 of the last AUTH_NO are the running sequence. With the floor value
		// "0100100010000" this reads "10010001", so the new number is "8" + "10010002" + four
		// random digits. A value that does not parse becomes 0 in NumberUtils.toLong, giving "81"
		// plus the random digits.
		long lastIdx = NumberUtils.toLong(StringUtils.substring(lastAuthNo, 1, 9));

		/**
		 * - 8 + 시퀀스 + 4자리 난수로 구성
		 */
		String authNo = "8"+(lastIdx + 1) + UUIDUtils.createRandomNumber(4);
		logger.debug("AUTH번호 : [" + authNo + "]");
		return authNo;
	}
	
	
	public void sumIssueCount(String goodsCode, int cnt){
		 sumSaleHis(goodsCode, cnt, 0, 0, 0);
	}

	private void sumUseCancelCount(String goodsCode, int cnt){
		 sumSaleHis(goodsCode, 0, 0, 0, cnt);
	}
	
	/**
	 * Each call inserts one row of deltas. The wrappers fill only one counter and leave the rest
	 * at 0.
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
	 * This writes the counts against an explicit TRX_DT instead of the row insertChGoodsSaleHis
	 * targets.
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
	

	public List<TAData> getTicketList(TAData params) {
		List<TAData> issueList = null;
		try {
			
			TAData param = new TAData(false);
			param.set("CH_CD", params.getString("channel"));
			param.set("CUST_ID", params.getString("cid"));
			// Only issued tickets are listed, so used or cancelled ones never appear.
			param.set("STAT_CD", "1");	//1(발행본만 조회해야 한다)
			
			// Blank coordinates are left out of the query parameters rather than sent as empty
			// strings.
			if(StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("latitude")))) {
				param.set("LATI", StringUtils.trimToEmpty(params.getString("latitude")));
			}
			
			if(StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("longitude")))) {
				param.set("LONGI", StringUtils.trimToEmpty(params.getString("longitude")));
			}
			
			String sortType = StringUtils.trimToEmpty(params.getString("sort_type"));
			// A missing sort_type falls back to sort "2".
			if(StringUtils.isEmpty(sortType)) { sortType = "2"; }
			param.set("SORT", sortType);			
			issueList = dao.selectList("goods.selectTicketList", param);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.",e);
			throw new ComBizException("C999");
		}
		
		return issueList;
	}
	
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
			
			// encPinNo adds an extra match condition only when it is given.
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
	 * Any exception rolls back both the ticket update and the use-history insert. The status
	 * checks run first, so a used ("3") or "2" ticket writes nothing.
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
		// "NONE" marks a ticket with no end date. Mapping it to the largest date means the expiry
		// check below never rejects it.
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
		
		// The stamp check runs only for use type "1". For every other type, results stays null and
		// useTicket returns null.
		if (StringUtils.equals("1",useType)) {
			params.set("BRND_ID", ticketHis.getString("BRND_ID"));
			results = commonService.stampAuth(params);
			
			if(!StringUtils.equals(results.getString("resultCd"),"1")) {
				logger.error("스탬프 인증을 다시 시도하시기 바랍니다.");
				throw new ComBizException("G218"); // invalid validation
			}
			
			// A stamp of brand "SVC005" is accepted for a ticket of any brand. Any other stamp
			// brand must equal the ticket's BRND_ID.
			if (!StringUtils.equals(results.getString("brand"),"SVC005") && !StringUtils.equals(results.getString("brand"),ticketHis.getString("BRND_ID"))) {
				logger.error("해당 쿠폰의 브랜드와 스탬프에 등록 된 브랜드가 일치하지 않습니다.");
				throw new ComBizException("G219"); // invalid validation
			}
		}
		
		// update
		ticketHis.set("STAT_CD", "3");
		if (StringUtils.equals("1",useType)) {
			ticketHis.set("MCNT_ID", results.getString("merchant"));		//merchant
			ticketHis.set("STAMP_NO", results.getString("stamp"));
		} else {
			// Without a merchant, the ticket's brand id is stored as the merchant.
			if (StringUtils.isNotEmpty(params.getString("merchant")) && params.getString("merchant") != null) {
				ticketHis.set("MCNT_ID", params.getString("merchant"));
			} else {
				ticketHis.set("MCNT_ID", ticketHis.getString("BRND_ID"));
			}

			ticketHis.set("STAMP_NO", params.getString("useInfo"));
		}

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
				// A type "5" use that carries a stamp is recorded as type "1" in the use history
				// only. MCNT_ID and STAMP_NO were already taken from params above, not from a
				// stamp result.
				if (StringUtils.isNotEmpty(params.getString("stamp"))) {
					useType = "1";
				}
				
				useDivInfo = params.getString("useInfo");
			} else {
				useDivInfo = params.getString("useInfo");
			}
			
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
			// The deal step uses the request's goods_code and ticket_type, not the values stored
			// on the ticket.
			TAData dparams = new TAData();
    		dparams.set("TICKET_NO",params.getString("ticket_no"));
    		dparams.set("TICKET_TYPE",params.getString("ticket_type"));
    		dparams.set("CH_GOODS_CD",params.getString("goods_code"));
    		dealService.dealGoodsUseProc(dparams);
		}
		
		
		// The sale count is added last, so it is rolled back together with the ticket when an
		// earlier step fails.
		sumUseCount(ticketHis.getString("CH_GOODS_CD"), 1);

		return results;
 	}


	private void sumUseCount(String goodsCode, int cnt){
		 sumSaleHis(goodsCode, 0, 0, cnt, 0);
	}
	
}
