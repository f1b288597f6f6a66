/*
 * Manages marketing coupons: issuing, cancelling, listing, redeeming and transferring them. It
 * keeps an issue-history row per coupon in the database and mirrors each change on the remote FCS
 * coupon server through Communicater or CommonService. Issuance writes history rows first, sends
 * one batch request, then writes back the issue numbers the server returns, matched by the unique
 * number generated here. The redemption paths read the history row with getCouponInfo, check its
 * state and, for stamp and merchant use, the function's brand and store rules, then mark the row
 * used; most of them also tell the server. Failures are reported as ComBizException codes, and the
 * methods that write rows are transactional, so such an exception rolls back rows written earlier
 * in the same call.
 */
package com.sytadex.biz.coupon;

import com.sytadex.biz.common.CommonService;
import com.sytadex.common.communicate.Communicater;
import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.DateUtil;
import com.sytadex.common.util.TAData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 *   마케팅 쿠폰 서비스
 *   
 */
@Service("marketingCouponService")
public class MarketingCouponService {

	private static final Logger logger = LoggerFactory.getLogger(MarketingCouponService.class);
	
	/**
	 * Supplies the FCS client settings and the issue lookup, use, cancel-use and transfer calls to
	 * the coupon server.
	 */
	@Autowired
	CommonService commonService;
	
	/**
	 * Runs the named statements of the marketing-coupon namespace; every call here is wrapped so
	 * that a database error becomes code C999.
	 */
	@Resource(name = "commonDao")
	private CommonDao dao;
	
	/**
	 * Supplies server.fcs.url, the prefix to which a coupon's unique number is appended to form
	 * the URL returned to callers and stored as the send URL.
	 */
	@Resource(name = "config")
	Properties prop;
	
	/**
	 * Function 정보 조회
	 * 
	 * @param funcKey
	 * @param svcCd
	 * @return
	 */
	public TAData getFuncInfo(String funcKey, String svcCd) {
		// Looks up the function by both key and service code, so a key registered under another
		// service is treated as unknown. A database error becomes C999 and a missing row becomes
		// CS02, so callers can rely on a non-null result.
		TAData funcInfo = null;
		try {
			TAData params = new TAData(false);
			params.set("FUNC_KEY", funcKey);
			params.set("SVC_CD", svcCd);
			funcInfo = dao.select("marketing-coupon.selectFuncInfo", params);
		}
		catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		if (funcInfo == null) {
			logger.error("Invalid coupon id(func key). funcKey : [" + funcKey + "]");
			throw new ComBizException("CS02");
		}
		return funcInfo;
	}
	
	
	/**
	 * 쿠폰 발급
	 * 
	 * @param service
	 * @param requestList
	 * @return
	 */
	@Transactional(rollbackFor = {Exception.class})
	public List<TAData> issueCoupons(TAData service, List<TAData> requestList) {
		// issueCouponList gets one server payload per linked coupon and resultList one response
		// entry per linked coupon, so a request whose function links two coupons yields two
		// entries in each. Both lists are filled for all requests before the server is called
		// once.
		List<TAData> issueCouponList = new ArrayList<TAData>();
		List<TAData> resultList = new ArrayList<TAData>();
		for (TAData requestInfo : requestList) {
			String funcKey = requestInfo.getString("couponId");
			String userId = requestInfo.getString("userId");
			String sendType = requestInfo.getString("sendType");
			String sendInfo = requestInfo.getString("sendInfo");
			String expireDate = requestInfo.getString("expireDate");
			String expireTime = requestInfo.getString("expireTime");
			
			// 만료DateTime이 들어오면 정상여부와 과거시간 체크
			if (StringUtils.isNotBlank(expireDate) && StringUtils.isNotBlank(expireTime)) {
				SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
				try {
					sdf1.parse(expireDate);
				} catch (ParseException e) {
					logger.warn("Expire date and time is invalid format) [" + expireDate + "][" + expireTime + "]");
					throw new ComBizException("CS18");
				}

				if (DateUtil.isElapsedDateTime(expireDate + expireTime, "yyyyMMddHHmmss")) {
					logger.warn("Expire date and time is past. [" + expireDate + "][" + expireTime + "]");
					throw new ComBizException("CS19");
				}
			}
			
			// Function 정보 조회
			TAData funcInfo = getFuncInfo(funcKey, service.getString("service"));
			
			// Function에 연결된 쿠폰정보 조회
			List<TAData> funcIsuInfoList = null;
			try {
				// Keyed by the function key alone. An empty list means the function has no real
				// coupon behind it, and the request is rejected with CS02.
				funcIsuInfoList = dao.selectList("marketing-coupon.selectFuncIsuInfo", funcKey);
			}
			catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
			if (funcIsuInfoList == null || funcIsuInfoList.size() == 0) {
				logger.error("Invalid coupon id(func key). funcKey : [" + funcKey + "]");
				throw new ComBizException("CS02");
			}
			
			// 기본 발급 체크
			checkIssueStatus(requestInfo, funcInfo);
			
			for (TAData funcIsuInfo : funcIsuInfoList) {
				// Each linked coupon gets its own unique number, which ties the history row, the
				// server payload and the response entry together.
				String uniqueNo = generateUniqueNo();
				
				// 쿠폰 발급 이력 저장
				try {
					TAData funcIsuHis = new TAData();	
					funcIsuHis.set("CPN_UNQ_NO", uniqueNo);
					funcIsuHis.set("FUNC_KEY", funcKey);
					funcIsuHis.set("CPN_CD", funcIsuInfo.getString("CPN_CD"));
					funcIsuHis.set("SVC_CD", service.getString("service"));
					funcIsuHis.set("CUST_ID", userId);
					// Status 1 marks the row as issued; the server's issue number is filled in
					// later by updateFuncIsuHisForIsuNo.
					funcIsuHis.set("CPN_ISU_STAT_CD", "1");
					funcIsuHis.set("SEND_DIV_CD", sendType);
					dao.insert("marketing-coupon.insertFuncIsuHis", funcIsuHis);
				}
				catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
				
				// FCS 쿠폰 발급
				TAData issueCoupon = new TAData(false);
				issueCoupon.set("service", funcInfo.getString("SVC_KEY"));
				issueCoupon.set("no", uniqueNo);
				issueCoupon.set("id", userId);
				issueCoupon.set("coupon", funcIsuInfo.getString("CPN_CD"));
				
				// 유효기간 등록
				if (StringUtils.isNotBlank(expireDate) && StringUtils.isNotBlank(expireTime)) {
					issueCoupon.set("expireDate", expireDate);
					issueCoupon.set("expireTime", expireTime);
				}
				issueCouponList.add(issueCoupon);

				// Built for every coupon, as the configured base followed by the 22-character
				// unique number, and returned even when nothing is sent.
				String couponUrl = prop.getProperty("server.fcs.url") + uniqueNo;
				// Send type 0 means no delivery, so only other types record a send-history row
				// with status 1 (requested).
				if (!StringUtils.equals(sendType, "0")) {
					// 전송정보 저장
					try {
						TAData funcSendHis = new TAData();
						funcSendHis.set("CPN_UNQ_NO", uniqueNo);
						funcSendHis.set("SEND_STAT_CD", "1");	// 요청
						funcSendHis.set("SEND_DIV_CD", sendType);
						funcSendHis.set("SEND_INFO", sendInfo);
						funcSendHis.set("SEND_URL", couponUrl);

						dao.insert("marketing-coupon.insertFuncSendHis", funcSendHis);
					}
					catch (Exception e) {
						logger.error("An error occurred during DB processing.", e);
						throw new ComBizException("C999");
					}
				}
				// 응답정보 등록
				TAData resultInfo = new TAData();
				resultInfo.set("couponId", funcKey);
				resultInfo.set("userId", userId);
				resultInfo.set("couponNo", uniqueNo);
				resultInfo.set("couponUrl", couponUrl);
				resultList.add(resultInfo);
			}
		}
		
		// If requestList was empty the loop never runs and this raises CS02; a request with no
		// linked coupons has already thrown CS02 inside the loop.
		if (issueCouponList == null || issueCouponList.size() == 0) {
			logger.error("Invalid coupon id(no real coupon).");
			throw new ComBizException("CS02");
		}
		// One batch call for all coupons. The answer's list entries carry the unique number sent
		// as no and the issue number assigned to it.
		TAData issueResult = issueCoupon(issueCouponList);
		List<TAData> issueResultList = (List<TAData>)issueResult.getObject("list");
		for (TAData issueResultInfo : issueResultList) {
			String cpnUnqNo = issueResultInfo.getString("no");
			String cpnIsuNo = issueResultInfo.getString("issueNo");
			// A blank issue number for any coupon aborts the whole call with CS02, so the
			// transaction rolls back every history and send row written above.
			if (StringUtils.isBlank(cpnIsuNo)) {
				logger.error("Invalid coupon id(ccp fail). cpnUnqNo : [" + cpnUnqNo + "]");
				throw new ComBizException("CS02");
			}
			// 발급이력 업데이트
			try {
				TAData funcIsuHis = new TAData();
				funcIsuHis.set("CPN_UNQ_NO", cpnUnqNo);
				funcIsuHis.set("CPN_ISU_NO", cpnIsuNo);
				dao.update("marketing-coupon.updateFuncIsuHisForIsuNo", funcIsuHis);
			}
			catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
			// Matches the server entry back to the response entry by unique number, so the caller
			// receives the issue number alongside the URL.
			for (TAData resultInfo : resultList) {
				if (StringUtils.equals(cpnUnqNo, resultInfo.getString("couponNo"))) {
					resultInfo.set("issueNo", cpnIsuNo);
					break;
				}
			}	
		}
		return resultList;
	}
	
	
	/**
	 * Shared by every instance and guarded by syncObj. It starts at 0 and supplies the five-digit
	 * suffix of generated unique numbers.
	 */
	private static int seqNo = 0;
	private static Object syncObj = new Object();
	/**
	 * 쿠폰 고유번호 생성
	 * 
	 * @return
	 */
	private String generateUniqueNo() {
		// Builds a 22-character number from a 17-digit millisecond timestamp plus the counter
		// left-padded to five digits; counter 42, for example, gives suffix 00042. The counter is
		// post-incremented, and once it has reached 99999 it restarts at 1. Suffixes therefore run
		// 00000 on the first call, then 00001 to 99998, then back to 00001. Both parts are taken
		// inside the lock.
		String uniqueNo;
		
		synchronized (syncObj) {
			if (seqNo >= 99999) {
				seqNo = 1;
			}
			uniqueNo = DateUtil.formatDateTime("yyyyMMddHHmmssSSS")
					+ StringUtils.leftPad(String.valueOf(seqNo++), 5, "0");
		}
		return uniqueNo;
	}
	
	/**
	 * 기본 발급 체크
	 * 
	 * @param requestInfo
	 * @param funcInfo
	 */
	private void checkIssueStatus(TAData requestInfo, TAData funcInfo) {
		// Applies the function's rules in a fixed order, each failure with its own code. Status
		// must be 1 (SC02), and the current date must lie within ST_DT and EN_DT (SC03). The total
		// and daily limits apply when their flags are Y (CS03, CS04). The user's count must stay
		// below the allowance (CS11), and the send type must fit the function's channels (CS12,
		// CS13).
		String funcKey = requestInfo.getString("couponId");
		String userId = requestInfo.getString("userId");
		String sendType = requestInfo.getString("sendType");
		
		// 프로그램 상태 체크
		if (!StringUtils.equals(funcInfo.getString("STAT_CD"), "1")) {
			logger.warn("Invalid function status. STAT_CD=[" + funcInfo.getString("STAT_CD") + "]");
			throw new ComBizException("SC02");
		}
		// 프로그램 유효기간 체크
		if (DateUtil.isNotElapsedDate(funcInfo.getString("ST_DT"))) {
			if (logger.isInfoEnabled()) {
				logger.info("Not operation time. funcKey=" + funcKey + ", start date=" + funcInfo.getString("ST_DT"));
			}
			throw new ComBizException("SC03");
		}
		if (DateUtil.isElapsedDate(funcInfo.getString("EN_DT"))) {
			if (logger.isInfoEnabled()) {
				logger.info("Not operation time. funcKey=" + funcKey + ", end date=" + funcInfo.getString("EN_DT"));
			}
			throw new ComBizException("SC03");
		}
		// 전체수량 확인
		if (StringUtils.equals(funcInfo.getString("ISU_LIMIT_YN"), "Y")) {
			// Counts all history rows for the function; issuing is refused once the count reaches
			// ISU_LIMIT_CNT, so a limit of 100 rejects when 100 rows exist.
			int issueCount = 0;
			try {
				TAData params = new TAData(false);
				params.set("FUNC_KEY", funcKey);
				issueCount = dao.selectInt("marketing-coupon.selectFuncIsuHisCount", params);	
			}
			catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
			if (issueCount >= funcInfo.getInt("ISU_LIMIT_CNT")) {
				logger.error("The number of total issue has been exceeded. [" + issueCount + "]" +
						"[" + funcInfo.getInt("ISU_LIMIT_CNT") + "]");
				throw new ComBizException("CS03");
			}
		}
		// 일일발급수량 확인
		if (StringUtils.equals(funcInfo.getString("DAY_ISU_LIMIT_YN"), "Y")) {
			int issueCount = 0;
			try {
				TAData params = new TAData(false);
				params.set("FUNC_KEY", funcKey);
				// The extra ISU_DT parameter sets this count apart from the total count above; the
				// result is compared with DAY_ISU_LIMIT_CNT.
				params.set("ISU_DT", "YES");
				issueCount = dao.selectInt("marketing-coupon.selectFuncIsuHisCount", params);	
			}
			catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
			
			if (issueCount >= funcInfo.getInt("DAY_ISU_LIMIT_CNT")) {
				logger.error("The number of daily issue has been exceeded. [" + issueCount + "]" +
						"[" + funcInfo.getInt("DAY_ISU_LIMIT_CNT") + "]");
				throw new ComBizException("CS04");
			}
		}
		
		// 발급 이력이 얼마나 있어야 중복발급 불가이다.
		int issuePosbCount = 1;
		if (StringUtils.equals(funcInfo.getString("DUP_ISU_YN"), "Y")) {
			issuePosbCount = funcInfo.getInt("DUP_ISU_CNT");
			if (issuePosbCount == 0) {
				issuePosbCount = Integer.MAX_VALUE;	
			}
		}
		
		// 유저의 쿠폰발행 이력수 조회
		int issueCount = 0;
		try {
			TAData params = new TAData(false);
			params.set("FUNC_KEY", funcKey);
			params.set("CUST_ID", userId);
			issueCount = dao.selectInt("marketing-coupon.selectFuncIsuHisCountByUser", params);	
		}
		catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		if (issueCount >= issuePosbCount) {
			logger.error("Already issue. [" + funcKey + "][" + userId + "][" + issuePosbCount + "][" + issueCount + "]");
			throw new ComBizException("CS11");
		}
		
		
		// 발급 가능 채널 확인
		if (!StringUtils.equals(sendType, "0")) {
			String sendDivCd = funcInfo.getString("SEND_DIV_CD");
			
			if (StringUtils.equals(sendType, "1")) {
				if (!sendDivCd.startsWith("1")) {
					logger.error("Can't send coupon. [" + funcKey + "][" + sendType + "][" + sendDivCd + "]");
					throw new ComBizException("CS12");
				}
			} 
			else if (StringUtils.equals(sendType, "2")) {
				if (!sendDivCd.startsWith("01") && !sendDivCd.startsWith("11")) {
					logger.error("Can't send coupon. [" + funcKey + "][" + sendType + "][" + sendDivCd + "]");
					throw new ComBizException("CS12");
				}
			}
			else {
				logger.error("Invalid send type. [" + funcKey + "][" + sendType + "]");
				throw new ComBizException("CS13");
			}	
		}
	}
	
	/**
	 *   FCS에 쿠폰 발급 요청
	 * 
	 * @param requestParams
	 * @return
	 */
	private TAData issueCoupon(List<TAData> requestParams) {
		// Converts each payload to a plain map and wraps them under list; cancelCoupon sends the
		// same shape to the same path with DELETE instead of POST.
		Map<String, Object> httpParams  = new HashMap<String, Object>();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		
		for (TAData params : requestParams) {
			list.add(params.toMap());
		}
		httpParams.put("list", list);
		return Communicater.communicateCCPServer("coupons/multiple", 
				HttpMethod.POST, httpParams, commonService.getClientInfoByFunction("FCS"));
	}
	
	/**
	 * 발급받은 쿠폰을 취소한다.(FCS 쿠폰 폐지)
	 * 
	 * @param service
	 * @param requestList
	 */
	@Transactional(rollbackFor = {Exception.class})
	public void cancelCoupons(TAData service, List<TAData> requestList) {
		// Validates each coupon and marks it cancelled in the database, then withdraws all of them
		// in one server call after the loop. A failing coupon therefore stops the call before
		// anything is sent.
		List<TAData> cancelCouponList = new ArrayList<TAData>();
		
		for (TAData requestInfo : requestList) {
			String funcKey = requestInfo.getString("couponId");
			String cpnUnqNo = requestInfo.getString("couponNo");
			
			// 쿠폰 서비스 체크
			TAData funcIsuHis = getCouponInfo(cpnUnqNo);
			// The coupon must belong to the calling service, otherwise CS14.
			if (!StringUtils.equals(funcIsuHis.getString("SVC_CD"), service.getString("service"))) {
				logger.error("Invalid coupon status. [" + cpnUnqNo + "][" + funcIsuHis.getString("STAT_CD") + "]");
				throw new ComBizException("CS14");
			}
			
			// 쿠폰상태 체크
			if (StringUtils.equals(funcIsuHis.getString("CPN_ISU_STAT_CD"), "3")) {
				logger.error("Invalid coupon status. [" + cpnUnqNo + "][" + funcIsuHis.getString("CPN_ISU_STAT_CD") + "]");
				throw new ComBizException("CS09");
			}
			if (StringUtils.equals(funcIsuHis.getString("CPN_ISU_STAT_CD"), "2")) {
				logger.error("Invalid coupon status. [" + cpnUnqNo + "][" + funcIsuHis.getString("CPN_ISU_STAT_CD") + "]");
				throw new ComBizException("CS10");
			}
			
			// 이력 수정
			try {
				// The history row is set to status 3 before the server call, so an exception from
				// that call rolls this update back with the transaction.
				funcIsuHis.set("CPN_ISU_STAT_CD", "3");
				dao.update("marketing-coupon.updateFuncIsuHisForIssueCancel", funcIsuHis);
			}
			catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
			
			// Function 정보 조회
			TAData funcInfo = getFuncInfo(funcKey, service.getString("service"));
			
			// FCS 쿠폰 폐지
			TAData cancelCoupon = new TAData(false);
			// The server identifies coupons by service key and issue number, not by the unique
			// number.
			cancelCoupon.set("service", funcInfo.getString("SVC_KEY"));
			cancelCoupon.set("issueNo", funcIsuHis.getString("CPN_ISU_NO"));
			cancelCouponList.add(cancelCoupon);
		}
		cancelCoupon(cancelCouponList);
	}

	/**
	 *   FCS에 쿠폰 폐지 요청
	 * 
	 * @param requestParams
	 * @return
	 */
	private TAData cancelCoupon(List<TAData> requestParams) {
		// Sends the cancel batch with DELETE to the same path used for issuing, in the same list
		// shape.
		Map<String, Object> httpParams  = new HashMap<String, Object>();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		
		for (TAData params : requestParams) {
			list.add(params.toMap());
		}
		httpParams.put("list", list);
		return Communicater.communicateCCPServer("coupons/multiple", 
				HttpMethod.DELETE, httpParams, commonService.getClientInfoByFunction("FCS"));
	}
	
	
	/**
	 * 사용자 쿠폰 조회
	 * 
	 * @param svcCd
	 * @param userId
	 * @param funcKey
	 * @return
	 */
	public List<TAData> getCoupons(String svcCd, String userId, String funcKey) {
		// Lists all of the user's coupons with no status filter, so expired status-1 coupons come
		// back marked 9 rather than dropped.
		return getCoupons(svcCd, userId, funcKey, null, null);
	}
	
	
	/**
	 * 사용자 쿠폰 조회
	 * 
	 * @param svcCd
	 * @param userId
	 * @param funcKey
	 * @param cpnUnqNo
	 * @return
	 */
	public List<TAData> getCoupons(String svcCd, String userId, String funcKey, String cpnUnqNo) {
		// Same listing narrowed to one unique number, still without a status filter.
		return getCoupons(svcCd, userId, funcKey, null, cpnUnqNo);
	}
	
	/**
	 * 사용자 쿠폰 조회
	 * 
	 * @param svcCd
	 * @param userId
	 * @param funcKey
	 * @param statCd
	 * @param cpnUnqNo
	 * @return
	 */
	public List<TAData> getCoupons(String svcCd, String userId, String funcKey, String statCd, String cpnUnqNo) {
		
		// Blank optional filters are left out of the parameters so the query does not restrict on
		// them; service and user are always passed.
		List<TAData> resultList = null;
		try {
			TAData params = new TAData(false);
			params.set("SVC_CD", svcCd);
			params.set("CUST_ID", userId);
			
			if (StringUtils.isNotBlank(funcKey)) {
				params.set("FUNC_KEY", funcKey);
			}
			if (StringUtils.isNotBlank(statCd)) {
				params.set("CPN_ISU_STAT_CD", statCd);
			}
			
			if (StringUtils.isNotBlank(cpnUnqNo)) {
				params.set("CPN_UNQ_NO", cpnUnqNo);
			}
			
			resultList = dao.selectList("marketing-coupon.selectFuncIsuHisListByUser", params);
		}
		catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		if (resultList != null) {
			// 유효기간이 만료된 쿠폰 처리
			
			for (int i = resultList.size() - 1; i >= 0; i--) {
				TAData his = resultList.get(i);
				// Only issued coupons (status 1) are checked for expiry; used or cancelled ones
				// are returned unchanged.
				if (!StringUtils.equals(his.getString("CPN_ISU_STAT_CD"), "1")) {
					continue;
				}
				
				boolean isElapsedDateTime = false;
				try {
					// An expiry date and time that fails to parse drops the coupon from the result
					// instead of failing the call.
					isElapsedDateTime = DateUtil.isElapsedDateTime(his.getString("EXP_DT") + his.getString("EXP_TM"), "yyyyMMddHHmmss");
				} catch (Exception e) {
					if (logger.isDebugEnabled()) {
						logger.debug(i + "번째 쿠폰은 유효기간 정보가 정확하지 않아 삭제합니다. 쿠폰번호 = " + his.getString("CPN_ISU_NO"));
					}
					resultList.remove(i);
					continue;
				}
				
				if (isElapsedDateTime) {
					if (logger.isDebugEnabled()) {
						logger.debug(i + "번째 쿠폰은 유효기간이 경과되었습니다. 쿠폰발급번호 = " + his.getString("CPN_ISU_NO"));
					}
					
					// When the caller asked for status 1 only, expired coupons are dropped;
					// otherwise they stay with status 9. The change is made only to the returned
					// data, not to the database.
					if (StringUtils.equals(statCd, "1")) { 
						if (logger.isDebugEnabled()) {
							logger.debug(i + "번째 쿠폰은 삭제합니다. 쿠폰발급번호 = " + his.getString("CPN_ISU_NO"));
						}
						
						resultList.remove(i);
					}
					else {
						his.set("CPN_ISU_STAT_CD", "9");
					}
				}
			}
		}
		return resultList;
	}
	
	/**
	 * 쿠폰을 사용한다.
	 * 
	 * @param svcCd
	 * @param userId
	 * @param requestList
	 */
	@Transactional(rollbackFor = {Exception.class})
	public void useCoupons(String svcCd, String userId, List<TAData> requestList) {
		// Loads the user's coupons once, unfiltered, so each requested number can be checked for
		// ownership and for the expired marker 9 set by getCoupons. A number not in the list gives
		// CS08.
		List<TAData> userCouponList = getCoupons(svcCd, userId, null);
		for (TAData requestInfo : requestList) {
			String cpnUnqNo = requestInfo.getString("couponNo");
			
			// 고객의 쿠폰 유효성 체크(잘못된 쿠폰 상태 및 상세 사용자 체크)
			boolean exist = false;
			for (TAData userCouponInfo : userCouponList) {
				if (StringUtils.equals(cpnUnqNo, userCouponInfo.getString("CPN_UNQ_NO"))) {
					if (StringUtils.equals(userCouponInfo.getString("CPN_ISU_STAT_CD"), "9")) {
						logger.error("Expired coupon. [" + cpnUnqNo + "]");
						throw new ComBizException("CS19");
					}
					exist = true;
					break;
				}
			}
			if (!exist) {
				logger.error("Invalid coupon unique no. [" + cpnUnqNo + "]");
				throw new ComBizException("CS08");
			}
			
			// 쿠폰 정보 조회
			TAData funcIsuHis = getCouponInfo(cpnUnqNo);
			
			// 핀 사용 쿠폰인지 확인
			if (!StringUtils.equals(funcIsuHis.getString("PIN_AUTH_YN"), "Y")) {
				// Coupons not flagged PIN_AUTH_YN Y are refused with CS13 on this path.
				throw new ComBizException("CS13");
			}
			
			// 쿠폰 상태 확인
			if (StringUtils.equals(funcIsuHis.getString("CPN_ISU_STAT_CD"), "3")) {
				logger.error("Invalid coupon status. [" + cpnUnqNo + "][" + funcIsuHis.getString("CPN_ISU_STAT_CD") + "]");
				throw new ComBizException("CS09");
			}
			if (StringUtils.equals(funcIsuHis.getString("CPN_ISU_STAT_CD"), "2")) {
				logger.error("Invalid coupon status. [" + cpnUnqNo + "][" + funcIsuHis.getString("CPN_ISU_STAT_CD") + "]");
				throw new ComBizException("CS10");
			}
			
			// 쿠폰 사용 처리
			try {
				// Marks the row used with use division 2 and blank store and stamp fields; this
				// path records the use only in the database.
				funcIsuHis.set("CPN_ISU_STAT_CD", "2");
				funcIsuHis.set("USE_DIV_CD", "2");
				funcIsuHis.set("USE_MCNT_ID", "");
				funcIsuHis.set("USE_STAMP_NO", "");
				dao.update("marketing-coupon.updateFuncIsuHisForUse", funcIsuHis);
			}
			catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		}
	}
	
	
	/**
	 * 인증을 통한 쿠폰 사용
	 * 
	 * @param params
	 */
	@Transactional(rollbackFor = {Exception.class})
	public void useCouponByStamp(TAData params) {
		// Redeems a stamp-authenticated coupon. It checks the coupon and its owner, has the CMS
		// server authenticate the stamp, and checks the returned merchant against the function's
		// brands and stores. It then asks the coupon server to record the use, and only after that
		// marks the row used.
		String userId = params.getString("userId");
		String cpnUnqNo = params.getString("couponNo");
		
		// 쿠폰 정보 조회
		TAData funcIsuHis = getCouponInfo(cpnUnqNo);
		
		// 스템프 인증 쿠폰인지 확인
		if (!StringUtils.equals(funcIsuHis.getString("STAMP_AUTH_YN"), "Y")) {
			// Coupons not flagged STAMP_AUTH_YN Y are refused with CS14.
			throw new ComBizException("CS14");
		}
		
		// 고객 쿠폰 조회
		List<TAData> userCouponList = getCoupons(funcIsuHis.getString("SVC_CD"), userId, funcIsuHis.getString("FUNC_KEY"), null, cpnUnqNo);
		// 고객의 쿠폰 유효성 체크(잘못된 쿠폰 상태 및 상세 사용자 체크)
		boolean exist = false;
		// The listing, filtered to this user and number, contains the coupon only when the user
		// owns it. Entries with an unparseable expiry are removed there and so also end in CS08;
		// an expired coupon still appears, marked 9.
		for (TAData userCouponInfo : userCouponList) {
			if (StringUtils.equals(cpnUnqNo, userCouponInfo.getString("CPN_UNQ_NO"))) {
				exist = true;
				break;
			}
		}
		if (!exist) {
			logger.error("Invalid coupon unique no. [" + cpnUnqNo + "]");
			throw new ComBizException("CS08");
		}
		
		// Function 정보 조회
		TAData funcInfo = getFuncInfo(funcIsuHis.getString("FUNC_KEY"), funcIsuHis.getString("SVC_CD"));
		
		// Function에 연결된 브랜드정보 조회
		List<TAData> funcBrndList = null;
		try {
			// A function without brands cannot be redeemed by stamp (CS15).
			funcBrndList = dao.selectList("marketing-coupon.selectFuncBrndList", funcIsuHis.getString("FUNC_KEY"));
		}
		catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		if (funcBrndList == null || funcBrndList.size() == 0) {
			logger.warn("No brand. funcKey=[" + funcIsuHis.getString("FUNC_KEY") +"]");
			throw new ComBizException("CS15");
		}
		
		// When the caller gave no brand and the function has exactly one, that brand is filled in
		// for both the authentication request and the later use request.
		if (StringUtils.isBlank(params.getString("brand")) && funcBrndList.size() == 1) {
			params.set("brand", funcBrndList.get(0).getString("BRND_ID"));
		}
		
		// CMS 쿠폰 인증
		Map<String, Object> httpParams  = new HashMap<String, Object>();
		httpParams.put("key", params.getString("key"));
		httpParams.put("s", params.getString("s"));
		httpParams.put("p", params.getString("p"));
		httpParams.put("c", params.getString("c"));
		httpParams.put("eq", params.getString("eq"));
		httpParams.put("version", params.getString("version"));
		httpParams.put("lang", params.getString("lang"));
		
		if (StringUtils.isNotBlank(params.getString("brand"))) {
			httpParams.put("brand", params.getString("brand"));
		}
		else {
			// With no brand, a 17-character merchant id supplies one: its first 11 characters are
			// sent as the brand.
			if (StringUtils.isNotBlank(params.getString("merchant")) && StringUtils.length(params.getString("merchant")) == 17) {
				httpParams.put("brand", params.getString("merchant").substring(0, 11));
			}
		}
		
		if (StringUtils.isNotBlank(params.getString("merchant"))) {
			httpParams.put("merchant", params.getString("merchant"));
		}
		
		// The authentication result supplies the merchant id and stamp number that all later
		// checks and the use request rely on.
		TAData certResult = Communicater.communicateCMSServer("stamps/auth/lite", 
				HttpMethod.POST, httpParams, commonService.getClientInfoByFunction("FCS"));
		
		String merchantId = certResult.getString("merchant");
		TAData merchantInfo = null;
		try {
			merchantInfo = dao.select("marketing-coupon.selectMcntInfo", merchantId);
		}
		catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		// The merchant returned by authentication must be known locally (CS16); its brand must
		// then be linked to the function (CS15).
		if (merchantInfo == null) {
			logger.warn("Invalid merchant. merchantId=[" + merchantId +"]");
			throw new ComBizException("CS16");
		}
		String brandId = merchantInfo.getString("BRND_ID");
		
		// Function에 연결된 브랜드 정보 조회
		TAData funcBrndInfo = null;
		try {
			TAData queryParams = new TAData();
			queryParams.set("funcKey", funcIsuHis.getString("FUNC_KEY"));
			queryParams.set("brndId", brandId);
			funcBrndInfo = dao.select("marketing-coupon.selectFuncBrndInfo", queryParams);
		}
		catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		if (funcBrndInfo == null) {
			logger.warn("Invalid brand id. brndId=[" + brandId +"]");
			throw new ComBizException("CS15");
		}
		
		// Function에 연결된 브랜드 매장 정보 조회
		String stampNo = certResult.getString("stamp");
		TAData funcBrndMcntInfo = null;
		try {
			TAData queryParams = new TAData();
			queryParams.set("stampNo", stampNo);
			queryParams.set("funcKey", funcIsuHis.getString("FUNC_KEY"));
			queryParams.set("brndId", brandId);
			funcBrndMcntInfo = dao.select("marketing-coupon.selectFuncBrndMcntInfoByStamp", queryParams);
		}
		catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		// MCNT_DIV_CD 1 means only stores listed for the function and brand may redeem, so an
		// unlisted stamp gives CS16. Any other value treats the list as exclusions, so a listed
		// stamp gives CS17.
		if (StringUtils.equals(funcBrndInfo.getString("MCNT_DIV_CD"), "1")) {
			if (funcBrndMcntInfo == null) {
				logger.warn("Invalid merchant. stampNo=[" + stampNo +"]");
				throw new ComBizException("CS16");
			}
		}
		else {
			if (funcBrndMcntInfo != null) {
				logger.warn("Invalid merchant. stampNo=[" + stampNo +"]");
				throw new ComBizException("CS17");
			}
		}
		
		// FCS 쿠폰 사용 요청
		params.set("merchant", merchantId);
		params.set("stampNo", stampNo);
		useCoupon(params, funcInfo.getString("SVC_KEY"), funcIsuHis.getString("CPN_ISU_NO"), userId, "6");
		
		// 쿠폰 사용 처리
		try {
			funcIsuHis.set("CPN_ISU_STAT_CD", "2");
			funcIsuHis.set("USE_DIV_CD", "1");
			funcIsuHis.set("USE_MCNT_ID", merchantId);
			funcIsuHis.set("USE_STAMP_NO", stampNo);

			dao.update("marketing-coupon.updateFuncIsuHisForUse", funcIsuHis);
		}
		catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			// The server has already recorded the use, so a failed database update first asks it
			// to cancel that use. cancelUseCoupon swallows its own errors, so C999 is still thrown
			// and the transaction rolls back.
			cancelUseCoupon(funcInfo.getString("SVC_KEY"), funcIsuHis.getString("CPN_ISU_NO"));
			throw new ComBizException("C999");
		}
	}
	
	
	/**
	 * 관리자 쿠폰 사용
	 * 
	 * @param params
	 */
	@Transactional(rollbackFor = {Exception.class})
	public void useCouponByAdmin(TAData params) {
		// Marks the coupon used with division 3 after confirming only that the coupon and its
		// function exist. It then asks the server through CommonService, passing the function's
		// service key as key along with the issue number.
		String cpnUnqNo = params.getString("couponNo");

		// 쿠폰 정보 조회
		TAData funcIsuHis = getCouponInfo(cpnUnqNo);
		
		// Function 정보 조회
		TAData funcInfo = getFuncInfo(funcIsuHis.getString("FUNC_KEY"), funcIsuHis.getString("SVC_CD"));
		
		// 쿠폰 사용 처리
		try {
			funcIsuHis.set("CPN_ISU_STAT_CD", "2");
			funcIsuHis.set("USE_DIV_CD", "3");

			dao.update("marketing-coupon.updateFuncIsuHisForUse", funcIsuHis);
		}
		catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// FCS 쿠폰 사용 요청
		params.set("key", funcInfo.getString("SVC_KEY"));
		params.set("issueNo", funcIsuHis.getString("CPN_ISU_NO"));
		
		// The database update comes first, so an exception from this call rolls it back with the
		// transaction.
		commonService.useCoupon(params, "FCS");
	}
	
	
	/**
	 * 가맹점 승인 쿠폰 사용
	 * 
	 * @param params
	 */
	@Transactional(rollbackFor = {Exception.class})
	public void useCouponByMerchant(TAData params) {
		// Follows the stamp path's checks but takes the merchant from the caller instead of from
		// stamp authentication. It also rejects used (CS10) or cancelled (CS09) coupons up front
		// and looks the store up by merchant id rather than stamp number.
		String userId = params.getString("userId");
		String cpnUnqNo = params.getString("couponNo");
		
		// 쿠폰 정보 조회
		TAData funcIsuHis = getCouponInfo(cpnUnqNo);
		
		// 스템프 인증 쿠폰인지 확인
		if (!StringUtils.equals(funcIsuHis.getString("STAMP_AUTH_YN"), "Y")) {
			throw new ComBizException("CS14");
		}

		// 고객 쿠폰 조회
		List<TAData> userCouponList = getCoupons(funcIsuHis.getString("SVC_CD"), userId, funcIsuHis.getString("FUNC_KEY"), null, cpnUnqNo);
		// 고객의 쿠폰 유효성 체크(잘못된 쿠폰 상태 및 상세 사용자 체크)
		boolean exist = false;
		for (TAData userCouponInfo : userCouponList) {
			if (StringUtils.equals(cpnUnqNo, userCouponInfo.getString("CPN_UNQ_NO"))) {
				exist = true;
				break;
			}
		}
		if (!exist) {
			logger.error("Invalid coupon unique no. [" + cpnUnqNo + "]");
			throw new ComBizException("CS08");
		}
		
		// 쿠폰 상태 확인
		if (StringUtils.equals(funcIsuHis.getString("CPN_ISU_STAT_CD"), "3")) {
			logger.error("Invalid coupon status. [" + cpnUnqNo + "][" + funcIsuHis.getString("CPN_ISU_STAT_CD") + "]");
			throw new ComBizException("CS09");
		}
		if (StringUtils.equals(funcIsuHis.getString("CPN_ISU_STAT_CD"), "2")) {
			logger.error("Invalid coupon status. [" + cpnUnqNo + "][" + funcIsuHis.getString("CPN_ISU_STAT_CD") + "]");
			throw new ComBizException("CS10");
		}
		
		// 가맹점 정보 조회
		String merchantId = params.getString("merchant");
		TAData merchantInfo = null;
		try {
			merchantInfo = dao.select("marketing-coupon.selectMcntInfo", merchantId);
		}
		catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		if (merchantInfo == null) {
			logger.warn("Invalid merchant. merchantId=[" + merchantId +"]");
			throw new ComBizException("CS16");
		}
		String brandId = merchantInfo.getString("BRND_ID");
		
		// Function에 연결된 브랜드 정보 조회
		TAData funcBrndInfo = null;
		try {
			TAData queryParams = new TAData();
			queryParams.set("funcKey", funcIsuHis.getString("FUNC_KEY"));
			queryParams.set("brndId", brandId);
			funcBrndInfo = dao.select("marketing-coupon.selectFuncBrndInfo", queryParams);
		}
		catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		if (funcBrndInfo == null) {
			logger.warn("Invalid brand id. brndId=[" + brandId +"]");
			throw new ComBizException("CS15");
		}
		
		// Function에 연결된 브랜드 매장 정보 조회
		TAData funcBrndMcntInfo = null;
		try {
			TAData queryParams = new TAData();
			queryParams.set("funcKey", funcIsuHis.getString("FUNC_KEY"));
			queryParams.set("brndId", brandId);
			queryParams.set("mcntId", merchantId);
			funcBrndMcntInfo = dao.select("marketing-coupon.selectFuncBrndMcntInfo", queryParams);
		}
		catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		// Same rule as the stamp path: with MCNT_DIV_CD 1 the merchant must be listed (CS16),
		// otherwise it must not be (CS17).
		if (StringUtils.equals(funcBrndInfo.getString("MCNT_DIV_CD"), "1")) {
			if (funcBrndMcntInfo == null) {
				logger.warn("Invalid merchant. stampNo=[" + merchantId +"]");
				throw new ComBizException("CS16");
			}
		}
		else {
			if (funcBrndMcntInfo != null) {
				logger.warn("Invalid merchant. stampNo=[" + merchantId +"]");
				throw new ComBizException("CS17");
			}
		}

		// 쿠폰 사용 처리
		try {
			// Use division 4 records a merchant-approved use together with the merchant id; an
			// exception from the server call after it rolls this update back.
			funcIsuHis.set("CPN_ISU_STAT_CD", "2");
			funcIsuHis.set("USE_DIV_CD", "4");
			funcIsuHis.set("USE_MCNT_ID", merchantId);

			dao.update("marketing-coupon.updateFuncIsuHisForUse", funcIsuHis);
		}
		catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		// FCS 쿠폰 사용 요청
		params.set("issueNo", funcIsuHis.getString("CPN_ISU_NO"));
			
		// params keeps the caller's merchant and other fields, with only the issue number added
		// here.
		commonService.useCoupon(params, "FCS");
	}
	
	
	
	/**
	 *   FCS에 쿠폰 사용을 요청한다.
	 * 
	 * @param params
	 * @param serviceKey
	 * @param cpnIsuNo
	 * @param cid
	 * @param type
	 * @return
	 */
	private TAData useCoupon(TAData params, String serviceKey, String cpnIsuNo, String cid, String type) {
		// Builds the use request. Key, user id, issue number and type are always sent, and brand
		// comes from the caller or from the first 11 characters of a 17-character merchant id.
		// Merchant and stamp number are sent only when present, eq, s, p, c and version always,
		// and ht and h2 only when non-blank.
		Map<String, Object> httpParams  = new HashMap<String, Object>();
		httpParams.put("key", serviceKey);
		httpParams.put("id", cid);
		httpParams.put("issueNo", cpnIsuNo);
		httpParams.put("type", type);
		
		if (StringUtils.isNotBlank(params.getString("brand"))) {
			httpParams.put("brand", params.getString("brand"));
		}
		else {
			if (StringUtils.isNotBlank(params.getString("merchant")) && StringUtils.length(params.getString("merchant")) == 17) {
				httpParams.put("brand", params.getString("merchant").substring(0, 11));
			}
		}
		
		if (StringUtils.isNotBlank(params.getString("merchant"))) {
			httpParams.put("merchant", params.getString("merchant"));
		}
		
		if (StringUtils.isNotBlank(params.getString("stampNo"))) {
			httpParams.put("stampNo", params.getString("stampNo"));
		}

		httpParams.put("eq", params.getString("eq"));
		httpParams.put("s", params.getString("s"));
		httpParams.put("p", params.getString("p"));
		httpParams.put("c", params.getString("c"));
		
		httpParams.put("version", params.getString("version"));
		if (StringUtils.isNotBlank(params.getString("ht"))) {
			httpParams.put("ht", params.getString("ht"));
		}
		if (StringUtils.isNotBlank(params.getString("h2"))) {
			httpParams.put("h2", params.getString("h2"));
		}
		
		return Communicater.communicateCCPServer("coupons/use", 
				HttpMethod.POST, httpParams, commonService.getClientInfoByFunction("FCS"));
	}
	
	/**
	 * 사용된 쿠폰의 사용을 취소한다.
	 * 
	 * @param params (couponNo, key)
	 */
	public void useCouponCancel(TAData params) {
		// 취소대상 쿠폰이 어떤 상태인지 확인하여 조회 후 처리
		TAData funcIsuHis = getCouponInfo(params.getString("couponNo"));
		
		// Asks the server for the coupon's current state and allows the cancel only if every
		// returned entry has funcCd FCS and status 2, otherwise SC07. No database row changes
		// here; the cancel goes to CommonService with the issue number added to params.
		TAData isuCpnInfo = commonService.getIssueCoupon(params.getString("key"), funcIsuHis.getString("CPN_ISU_NO"), "FCS");    
    	List<TAData> resIsuCpnList = (List<TAData>) isuCpnInfo.get("coupons"); 
    	for (TAData cpnInfo : resIsuCpnList) {
    		if (!StringUtils.equals(cpnInfo.getString("funcCd"), "FCS") ) {
    			logger.error("Not stamp card coupon : [" + cpnInfo.getString("issueNo") + "] status : [" + cpnInfo.getString("funcCd") + "]");
    			throw new ComBizException("SC07");
    		} 
    		if (!StringUtils.equals(cpnInfo.getString("status"), "2") ) {
    			logger.error("Cancel using coupons is not possible. issueNo : [" + cpnInfo.getString("issueNo") + "] status : [" + cpnInfo.getString("status") + "]");
    			throw new ComBizException("SC07");
    		} 
    	}
		params.set("issueNo", funcIsuHis.getString("CPN_ISU_NO"));
		commonService.useCouponCancel(params, "FCS");
	}
	
	
	/**
	 * 쿠폰 사용 처리가 된후에 다른 문제가 발생했을때 쿠폰 사용을 취소한다.
	 * 
	 * @param key
	 * @param issueNo
	 * @return
	 */
	private TAData cancelUseCoupon(String key, String issueNo) {
		// Compensating DELETE on the use path. Any exception is swallowed and null returned, so
		// the caller's own error stays the one reported.
		TAData result = null;
		try {
			Map<String, Object> httpParams  = new HashMap<String, Object>();
			httpParams.put("key", key);
			httpParams.put("issueNo", issueNo);

			result = Communicater.communicateCCPServer("coupons/use", 
					HttpMethod.DELETE, httpParams, commonService.getClientInfoByFunction("FCS"));
		}
		catch (Exception e) {
			// 취소 실패는 무시하고 null을 반환한다.
		}
		return result;
	}
	
	
	/**
	 * 쿠폰 정보를 조회한다.
	 * 
	 * @param cpnUnqNo
	 * @return
	 */
	public TAData getCouponInfo(String cpnUnqNo) {
		// Shared lookup of the history row by unique number. A database error becomes C999 and a
		// missing row CS08, so callers never receive null.
		TAData funcIsuHis = null;
		try {
			funcIsuHis = dao.select("marketing-coupon.selectFuncIsuHisByKey", cpnUnqNo);
		}
		catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		if (funcIsuHis == null) {
			logger.error("Invalid coupon unique no. [" + cpnUnqNo + "]");
			throw new ComBizException("CS08");
		}
		return funcIsuHis;
	}
	
	/**
	 * 고객 사용불가 쿠폰을 조회한다.
	 * 
	 * @param svcCd
	 * @param userId
	 * @param month
	 * @return
	 */
	public List<TAData> getUnusableCoupons(String svcCd, String userId, int month) {
		// Returns the user's coupons that cannot be used. Rows issued before the cutoff are
		// dropped, and used or cancelled rows are kept as they are. Issued rows are kept only when
		// already expired, marked 9; unexpired rows and rows with unparseable expiry are removed.
		List<TAData> resultList = null;
		try {
			TAData params = new TAData(false);
			params.set("SVC_CD", svcCd);
			params.set("CUST_ID", userId);
			resultList = dao.selectList("marketing-coupon.selectFuncIsuHisListByUser", params);
		}
		catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// 마지막 발행일자 기준
		String beforeDt = "";
		// month 0 disables the cutoff. Otherwise the cutoff is today shifted by month months, so
		// month -3 keeps only coupons whose ISU_DT falls on or after the date three months back.
		// Both dates are compared as yyyyMMdd numbers.
		if (month == 0) {
		}
		else {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			cal.add(Calendar.MONTH, month);
			beforeDt = DateFormatUtils.format(cal, "yyyyMMdd");
		}
		
		// The iterator is used so rows can be removed while walking the list.
		Iterator<TAData> iter = resultList.iterator();
		while (iter.hasNext()) {
			TAData his = iter.next();
			
			if (month == 0 || Long.parseLong(his.getString("ISU_DT")) >= Long.parseLong(beforeDt)) {
				// Nothing
			}
			else {
				iter.remove();
				continue;
			}
			
			// Used and cancelled rows that pass the cutoff are kept unchanged as unusable.
			if (!StringUtils.equals(his.getString("CPN_ISU_STAT_CD"), "1")) {
				continue;
			}
			
			boolean isElapsedDateTime = false;
			try {
				isElapsedDateTime = DateUtil.isElapsedDateTime(his.getString("EXP_DT") + his.getString("EXP_TM"), "yyyyMMddHHmmss");
			} catch (Exception e) {
				if (logger.isDebugEnabled()) {
					logger.debug("유효기간 정보가 정확하지 않아 삭제합니다. 쿠폰발급번호 = " + his.getString("CPN_ISU_NO"));
				}
				iter.remove();
				continue;
			}
			if (!isElapsedDateTime) {
				if (logger.isDebugEnabled()) {
					logger.debug("사용 가능한 유효한 쿠폰이므로 삭제합니다. 쿠폰발급번호 = " + his.getString("CPN_ISU_NO"));
				}
				iter.remove();
				continue;
			}
			his.set("CPN_ISU_STAT_CD", "9");
		}
		
		return resultList;
	}
	
	/**
	 * 쿠폰 소유자를 변경한다.
	 * 
	 * @param service
	 * @param params
	 */
	@Transactional(rollbackFor = {Exception.class})
	public void transferCoupons(TAData service, TAData params) {
		// Moves coupons from fromId to toId. It first verifies every coupon with the server and
		// records one transfer-history row. It then cancels each old row and inserts a copy for
		// the new owner, and finally asks the server to transfer and writes back the new issue
		// numbers.
		List<TAData> coupons = (List<TAData>)params.get("coupons");
		
		// 1. 고객쿠폰 이관가능한지 체크(없는 쿠폰, 폐지, 사용완료, 양도자 확인)
		List<Map<String, String>> issueNos = new ArrayList<Map<String, String>>();
		
		// getCouponInfo throws CS08 for any unknown number before the server is asked; the
		// collected issue numbers are reused for the final transfer call.
		for (int i = 0; i < coupons.size(); i++) {
			TAData coupon = coupons.get(i);
			TAData funcIsuHis = getCouponInfo(coupon.getString("couponNo"));

			Map<String, String> issueNo = new HashMap<String, String>();
			issueNo.put("issueNo", funcIsuHis.getString("CPN_ISU_NO"));
			issueNos.add(issueNo);
		}

		// The server lookup must return a non-empty coupons list, otherwise CS08.
		TAData isuCpnInfo = commonService.getIssueCoupon(params.getString("key"), issueNos, "1", "", "FCS");
		
		if (isuCpnInfo.containsKey("coupons") && isuCpnInfo.get("coupons") != null) {
			// Nothing
		}
		else {
			logger.error("Not found coupon info.");
			throw new ComBizException("CS08");
		}

    	List<TAData> resIsuCpnList = (List<TAData>) isuCpnInfo.get("coupons"); 
    	if (resIsuCpnList == null || resIsuCpnList.size() == 0) {
			logger.error("Not found coupon info.");
			throw new ComBizException("CS08");
    	}
    	
    	// Each coupon must be an FCS coupon (CS20), still issued with status 1, and owned by
    	// fromId (CS24). Statuses 3, 2 and 9 map to CS21, CS22 and CS23.
    	for (TAData cpnInfo : resIsuCpnList) {
    		if (!StringUtils.equals(cpnInfo.getString("funcCd"), "FCS") ) {
    			logger.error("Not marketing coupon : [" + cpnInfo.getString("issueNo") + "] status : [" + cpnInfo.getString("funcCd") + "]");
    			throw new ComBizException("CS20");
    		} 
    		if (!StringUtils.equals(cpnInfo.getString("status"), "1") ) {
    			logger.error("Cancel using coupons is not possible. issueNo : [" + cpnInfo.getString("issueNo") + "] status : [" + cpnInfo.getString("status") + "]");
    			if (StringUtils.equals(cpnInfo.getString("status"), "3")) {
    				throw new ComBizException("CS21");
    			}
    			else if (StringUtils.equals(cpnInfo.getString("status"), "2")) {
    				throw new ComBizException("CS22");
    			}
    			else if (StringUtils.equals(cpnInfo.getString("status"), "9")) {
    				throw new ComBizException("CS23");
    			}
    		} 
    		
    		if (!StringUtils.equals(cpnInfo.getString("custId"), params.getString("fromId")) ) {
    			logger.error("User unmatch : [" + cpnInfo.getString("custId") + "] : [" + params.getString("fromId") + "]");
    			throw new ComBizException("CS24");
    		} 
    	}
    	
		// 2. 양도이력저장
    	StringBuffer sb = new StringBuffer();
    	// Joins the unique numbers with ^, so coupons A and B are stored as A^B, with the count
    	// kept in TRSF_CNT.
    	for (int i = 0; i < coupons.size(); i++) {
    		TAData coupon = coupons.get(i);
    		if (sb.length() > 0) {
    			sb.append("^");
    		}
    		sb.append(coupon.getString("couponNo"));
    	}
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("FROM_CUST_ID", params.getString("fromId"));
			queryParams.set("TO_CUST_ID", params.getString("toId"));
			queryParams.set("TRSF_CNT", coupons.size());
			queryParams.set("CPN_ISU_NO", sb.toString());
			dao.insert("marketing-coupon.insertFuncTransferHis", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
				
		// 3. 고객쿠폰 이관 - 폐지, 재발행
		for (int i = 0; i < coupons.size(); i++) {
			TAData coupon = coupons.get(i);
			
			// 기존 쿠폰 조회
			TAData funcIsuHis = getCouponInfo(coupon.getString("couponNo"));
			
			// 쿠폰 폐지(양도)
			try {
				funcIsuHis.set("CPN_ISU_STAT_CD", "3");
				dao.update("marketing-coupon.updateFuncIsuHisForIssueCancel", funcIsuHis);
			}
			catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}

			// 쿠폰 재발급
			String uniqueNo = funcIsuHis.getString("CPN_UNQ_NO") + "_TF";
			
			// 쿠폰 발급 이력 저장
			try {
				// The new row reuses the old row's fields under the old unique number plus _TF, so
				// X becomes X_TF, now owned by toId with status 1.
				funcIsuHis.set("CPN_UNQ_NO", uniqueNo);
				funcIsuHis.set("CUST_ID", params.getString("toId"));
				funcIsuHis.set("CPN_ISU_STAT_CD", "1");
				dao.insert("marketing-coupon.insertFuncIsuHis", funcIsuHis);
			}
			catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		}

		// FCS 쿠폰 이관
		TAData isuResults = commonService.transferCoupon(params.getString("key"), "FCS", params.getString("fromId"), params.getString("toId"), issueNos);
		if (isuResults.containsKey("list") && isuResults.get("list") != null) {
			// Nothing
		}
		else {
			logger.error("Transfer Fail.(No results)");
			throw new ComBizException("CS08");
		}
    	List<TAData> resIsuResults = (List<TAData>) isuResults.get("list"); 
    	if (resIsuResults == null || resIsuResults.size() == 0) {
			logger.error("Transfer Fail.(No results)");
			throw new ComBizException("CS08");
    	}
		
		for (TAData issueResultInfo : resIsuResults) {
			String cpnUnqNo = issueResultInfo.getString("no");
			String cpnIsuNo = issueResultInfo.getString("issueNo");
			if (StringUtils.isBlank(cpnIsuNo)) {
				logger.error("Invalid coupon id(ccp fail). cpnUnqNo : [" + cpnUnqNo + "]");
				throw new ComBizException("CS02");
			}
			// 발급이력 업데이트
			try {
				TAData funcIsuHis = new TAData();
				funcIsuHis.set("CPN_UNQ_NO", cpnUnqNo);
				funcIsuHis.set("CPN_ISU_NO", cpnIsuNo);
				dao.update("marketing-coupon.updateFuncIsuHisForIsuNo", funcIsuHis);
			}
			catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		}
	}
	
	
	/**
	 * 고객스탬프카드 양도내역 조회
	 * 
	 * @param params
	 * @return
	 */
	public List<TAData> getCustStampCardTransferHist(TAData params) {
		// Search filters are passed through as given, and sort defaults to 1 when the caller sends
		// none.
		List<TAData> transferHist = null;
		try {
			TAData queryParams = new TAData(false);
			
			queryParams.set("SVC_CD", params.getString("service"));
			
			queryParams.set("FROM_CUST_ID", params.getString("fromId"));
			queryParams.set("TO_CUST_ID", params.getString("toId"));
			queryParams.set("START_DT", params.getString("searchStartDt"));
			queryParams.set("END_DT", params.getString("searchEndDt"));
			if (StringUtils.isNotBlank(params.getString("sort"))) {
				queryParams.set("SORT", params.getString("sort"));
			}
			else {
				queryParams.set("SORT", "1");
			}
			
			transferHist = dao.selectList("marketing-coupon.selectFuncTransferHis", queryParams);
		}
		catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		return transferHist;
	}
	
	
	/**
	 * Brand별 쿠폰 목록 조회
	 * 
	 * @param svcCd
	 * @param brandId
	 * @return
	 */
	public List<TAData> getBrandCoupons(String svcCd, String brandId) {
		// Lists the service's coupons linked to a brand; the query result is returned as is,
		// without further filtering.
		List<TAData> resultList = null;
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", svcCd);
			queryParams.set("BRND_ID", brandId);
			
			resultList = dao.selectList("marketing-coupon.selectFuncBrndCpnList", queryParams);
		}
		catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		return resultList;
	}
	
	
	/**
	 * Brand별 사용자 쿠폰 발행 내역 조회
	 * 
	 * @param svcCd
	 * @param brandId
	 * @param custId
	 * @param cpnIsuStatCd
	 * @param couponId 
	 * @return
	 */
	public List<TAData> getCouponsHistory(String svcCd, String brandId, String custId, String cpnIsuStatCd, String couponId) {
		List<TAData> resultList = null;
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", svcCd);
			queryParams.set("BRND_ID", brandId);
			queryParams.set("CUST_ID", custId);
			// Status 0 means no status filter; a blank coupon id also leaves the function key
			// unfiltered.
			if (!StringUtils.equals(cpnIsuStatCd, "0")) {
				queryParams.set("CPN_ISU_STAT_CD", cpnIsuStatCd);
			}		
			if (StringUtils.isNotBlank(couponId)) {
				queryParams.set("FUNC_KEY", couponId);
			}
			resultList = dao.selectList("marketing-coupon.selectFuncIsuListForCustAndBrnd", queryParams);
		}
		catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		return resultList;
	}
}
