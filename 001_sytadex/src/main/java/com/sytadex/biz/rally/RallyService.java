/*
 * Reads stamp-rally definitions and a customer's rally progress through named "rally.*" statements
 * on the shared dao, and records stamp accumulation and cancellation together with their coupon
 * side effects. Each method copies the caller's lowercase keys (service, id, funckey, merchant)
 * into a fresh map of uppercase column keys, and most turn any data-access exception into
 * ComBizException C999. Several readers swap their rows for coupon data fetched from
 * commonService. accumulateStampRally runs a fixed chain of checks before it writes, notifies,
 * updates statistics and issues coupons; cancelStampRally reverses the newest stamp at the
 * merchant's slots. The write methods are @Transactional with rollback on any Exception, so when
 * called through the Spring proxy a thrown ComBizException undoes their earlier database writes.
 */
package com.sytadex.biz.rally;

import com.sytadex.biz.common.CommonService;
import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.DateUtil;
import com.sytadex.common.util.TAData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Class Name : RallyService.java
 * @Description : 스탬프 랠리 관련 Service class
 */
@Service("rallyService")
public class RallyService {
	
	private static final Logger logger = LoggerFactory.getLogger(RallyService.class);
	
	/**
	 * Coupon lookups, issuing, cancelling and use, coupon issue-number generation and notification
	 * history all go through this service.
	 */
	@Resource(name="commonService")
	private CommonService commonService;
	
	/**
	 * Runs the named "rally.*" statements; select returns null when no row matches, which several
	 * methods treat as "not registered" or "first stamp".
	 */
	@Resource(name="commonDao")
	private CommonDao dao;
	
	@Resource(name = "config")
	Properties prop;
	
	/**
	 * 수집한 스탬프 랠리 리스트 조회
	 * @param params{
	 * 				service (Service Code),
	 * 				id (회원 ID)
	 * 		}
	 * @return List<TAData> 
	 */
	public List<TAData> getCustStampRallyList(TAData params) {
		
		// Replaced by the query result; on any query exception the method throws C999, so this
		// empty list is never returned for a failure.
		List<TAData> custStampRallyList = new ArrayList<TAData> ();
			
		try {

			// A fresh parameter map keeps the caller's other keys away from the statement; only
			// the keys set below reach it.
			TAData p = new TAData(false);
			
			p.set("SVC_CD", params.getString("service"));
			p.set("CUST_ID", params.getString("id"));
			p.set("EXPS_YN", "Y");
			
			custStampRallyList = dao.selectList("rally.selectCustStampRallyList", p);
			
		} catch (Exception e) {
			// The cause is kept only in the log; callers see just the code C999.
			logger.error("An error occurred during DB processing.", e); 
			throw new ComBizException("C999");
		}
		
		if(custStampRallyList.size() > 0) {
			// An explicit iterator lets expired rows be dropped mid-loop through
			// iterator.remove(), which avoids the ConcurrentModificationException that removing
			// through the list would raise.
			Iterator<TAData> iterator = custStampRallyList.iterator();
			while(iterator.hasNext()) {
				TAData info = iterator.next();
				// Rows whose EXP_DIV_CD is exactly "0" skip the expiry check and go straight to
				// coupon enrichment.
				if(!StringUtils.equals(info.getString("EXP_DIV_CD"), "0")) {
					// Stays empty when no branch matches (codes 4 or 5 with a blank LST_ACCU_DT,
					// or any other code) and is then passed as it is to the elapsed check.
					String compareDateTime = "";
					if(StringUtils.equals(info.getString("EXP_DIV_CD"), "1")) {						// 최대 만기일
						// Code 1 joins the stored date and time; to fit the yyyyMMddHHmm pattern
						// used below, DSN_EXP_DT must be 8 digits and DSN_EXP_TM 4 digits, 12
						// characters in all.
						compareDateTime = info.getString("DSN_EXP_DT") + info.getString("DSN_EXP_TM");
					} else if(StringUtils.equals(info.getString("EXP_DIV_CD"), "2")) {	// 최초 발급일로 부터 지정한 개월수 후
						// Code 2 adds EXP_DIV_VAL months to CREAT_DT and appends "2359", so the
						// limit is 23:59 of that day; this relies on addMonth returning an
						// 8-character yyyyMMdd date.
						compareDateTime = DateUtil.addMonth(info.getString("CREAT_DT"), info.getInt("EXP_DIV_VAL")) + "2359";
					} else if(StringUtils.equals(info.getString("EXP_DIV_CD"), "3")) { 	// 최초 발급일로 부터 지정한 일수 후
						// Code 3 does the same with EXP_DIV_VAL days; for example, a value of 30
						// puts the limit at 23:59 on the thirtieth day after creation.
						compareDateTime = DateUtil.addDay(info.getString("CREAT_DT"), info.getInt("EXP_DIV_VAL")) + "2359";
					} else if(StringUtils.isNotBlank(info.getString("LST_ACCU_DT")) && StringUtils.equals(info.getString("EXP_DIV_CD"), "4")) {	// 최종 적립일로 부터 지정한 개월수 후
						// Codes 4 and 5 count from the last accumulation date and apply only once
						// the customer has accumulated at least one stamp.
						compareDateTime = DateUtil.addMonth(info.getString("LST_ACCU_DT"), info.getInt("EXP_DIV_VAL")) + "2359";
					} else if(StringUtils.isNotBlank(info.getString("LST_ACCU_DT")) && StringUtils.equals(info.getString("EXP_DIV_CD"), "5")) { 	// 최종 적립일로 부터 지정한 일수 후
						compareDateTime = DateUtil.addDay(info.getString("LST_ACCU_DT"), info.getInt("EXP_DIV_VAL")) + "2359";
					}
					
					// Unlike checkExpireDate, which throws SR02, an elapsed rally here is only
					// logged and left out of the returned list.
					if(DateUtil.isElapsedDateTime(compareDateTime, "yyyyMMddHHmm")) {
						logger.error("invalid Period. expireCal : [" + compareDateTime + "]");
						
						iterator.remove();
						continue;
					}
				}
				
				// This writes into the caller's own params, so after the loop it holds the
				// FUNC_KEY of the last row that was kept; getCustRallyCouponList reads it from
				// there.
				params.set("funckey", info.getString("FUNC_KEY"));
				
				// One history query per kept row, plus a commonService call whenever that row has
				// issued coupons.
				List<TAData> custCpnList = getCustRallyCouponList(params);
				
				// The count is the size of the list from getCustRallyCouponList, which is
				// commonService's coupon list whenever issue history exists; isuCpnYn is switched
				// to Y just below when it is non-empty.
				info.set("isuCpnCnt", custCpnList.size());
				info.set("isuCpnYn", "N");
				
				if(custCpnList.size() > 0) {
					info.set("isuCpnYn", "Y");
				}
			}
		}
		
		return custStampRallyList;
	}
	
	/**
	 * 수집한 스탬프 랠리 쿠폰 리스트 조회
	 * @param params{
	 * 				service (Service Code),
	 * 				id (회원 ID),
	 * 				funckey (랠리 코드)
	 * 		}
	 * @return List<TAData> 
	 */
	public List<TAData> getCustRallyCouponList(TAData params) {
		
		List<TAData> custCpnList = new ArrayList<TAData> ();
			
		try {

			TAData p = new TAData(false);
			
			p.set("SVC_CD", params.getString("service"));
			p.set("CUST_ID", params.getString("id"));
			p.set("FUNC_KEY", params.getString("funckey"));
			
			// Coupon issue history for one customer and rally; the same statement is queried by
			// ACCU_SEQ_NO in cancelStampRally and without FUNC_KEY in getCustCouponList.
			custCpnList = dao.selectList("rally.selectCustStampRallyCpnIsuHist", p);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e); 
			throw new ComBizException("C999");
		}
		
		// With no history, the empty query result is returned and commonService is not called.
		if(custCpnList.size() > 0) {
			// Each issue number is wrapped as a map under the key "no", the shape this
			// getIssueCoupon overload receives.
			List<Map<String, String>> issueNos = new ArrayList<Map<String, String>>();
			for(TAData cpnInfo : custCpnList) {
				Map<String, String> issueNo = new HashMap<String, String>();
				issueNo.put("no", cpnInfo.getString("CPN_ISU_NO"));
				
				issueNos.add(issueNo);
			}
			
			// type falls back to "2" and order to "1" when the key is absent or blank; both are
			// passed on as strings.
			String type = "2";
			if(params.containsKey("type") && StringUtils.isNotBlank(params.getString("type"))) {
				type = params.getString("type");
			}

			String order = "1";
			if(params.containsKey("order") && StringUtils.isNotBlank(params.getString("order"))) {
				order = params.getString("order");
			}
			
			// The six-argument overload takes the caller's key, funckey, id, type, order and the
			// issue numbers.
			TAData result = commonService.getIssueCoupon(params.getString("key"), params.getString("funckey"), params.getString("id"), type, order, issueNos);
			// The history rows are replaced by the service's "coupons" list, so callers get that
			// list's fields, not the history columns.
			custCpnList = (ArrayList<TAData>) result.get("coupons");
		}
		
		return custCpnList;
	}
	
	/**
	 * 수집한 쿠폰 리스트 조회
	 * @param params{
	 * 				service (Service Code),
	 * 				id (회원 ID)
	 * 		}
	 * @return List<TAData> 
	 */
	public List<TAData> getCustCouponList(TAData params) {
		
		List<TAData> custCpnList = new ArrayList<TAData> ();
			
		try {

			TAData p = new TAData(false);
			
			p.set("SVC_CD", params.getString("service"));
			p.set("CUST_ID", params.getString("id"));
			
			// Unlike getCustRallyCouponList, no FUNC_KEY is set, so history for all of the
			// customer's rallies comes back in one list.
			custCpnList = dao.selectList("rally.selectCustStampRallyCpnIsuHist", p);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e); 
			throw new ComBizException("C999");
		}
		
		List<TAData> resIssueNos = new ArrayList<TAData>();
		// Adjacent rows that share a FUNC_KEY are grouped, so correct grouping relies on the query
		// returning rows ordered by FUNC_KEY. Keys A,A,B give A:[n1,n2] and B:[n3], while A,B,A
		// give three separate groups.
		if(custCpnList != null && custCpnList.size() > 0) {
			// FUNC_KEY 별로 쿠폰 발행번호를 묶음
			List<Map<String, Object>> funckeys = new ArrayList<Map<String, Object>>();
			Map<String, Object> funckey = null;
			List<Map<String, String>> nos = null;
			String funcKey = "";
			for(int i = 0; i < custCpnList.size(); i++) {
				TAData info = custCpnList.get(i);
				if(StringUtils.equals(funcKey, info.getString("FUNC_KEY"))) {
					Map<String, String> no = new HashMap<String, String>();
					no.put("no", info.getString("CPN_ISU_NO"));
					nos.add(no);
				} else {
					// A new key closes the previous group; on the first row there is no group to
					// close yet.
					if(i != 0) {
						funckey.put("nos", nos);
						funckeys.add(funckey);
					}
					funckey = new HashMap<String, Object>();
					funckey.put("funckey", info.getString("FUNC_KEY"));
					
					nos = new ArrayList<Map<String, String>>();
					
					Map<String, String> no = new HashMap<String, String>();
					no.put("no", info.getString("CPN_ISU_NO"));
					nos.add(no);
				}
				
				// The last row always closes the group that is open, whichever branch ran; a
				// single row opens and closes its group in the same pass.
				if(i == custCpnList.size() - 1) {
					funckey.put("nos", nos);
					funckeys.add(funckey);
				}
				
				// Saved for comparison with the next row's key.
				funcKey = info.getString("FUNC_KEY");
			}
			
			String type = "2";
			// Unlike getCustRallyCouponList there is no containsKey check; a blank or absent type
			// still falls back to "2".
			if(StringUtils.isNotBlank(params.getString("type"))) {
				type = params.getString("type");
			}
			
			// A different overload that takes grouped funckeys; order is fixed to "1" and the
			// function code to "FSR".
			TAData result = commonService.getIssueCoupon(params.getString("key"), params.getString("id"), type, "1", funckeys, "FSR");
			resIssueNos = (ArrayList<TAData>) result.get("coupons");
		}
		
		// An empty list when the customer has no coupon history.
		return resIssueNos;
	}

	/**
	 * 수집한 스탬프 랠리 정보 조회
	 * @param params{
	 * 				service (Service Code),
	 * 				id (회원 ID),
	 * 				funckey (랠리 코드)
	 * 		}
	 * @return TAData 
	 */
	public TAData getCustStampRallyInfo(TAData params) {
		
		// Always the strict form: a missing customer row throws SR09.
		return getCustStampRallyInfo(params, true);
	}
	/**
	 * 수집한 스탬프 랠리 정보 조회
	 * @param params{
	 * 				service (Service Code),
	 * 				id (회원 ID),
	 * 				funckey (랠리 코드)
	 * 		}
	 * @param hasException true:예외처리, false:예외처리 안함
	 * @return TAData 
	 */
	public TAData getCustStampRallyInfo(TAData params, boolean hasException) {
		
		TAData custStampRallyInfo = new TAData();
			
		try {

			TAData p = new TAData(false);
			
			p.set("SVC_CD", params.getString("service"));
			p.set("CUST_ID", params.getString("id"));
			p.set("FUNC_KEY", params.getString("funckey"));
			
			// dao.select returns null when the customer has no row for this rally.
			custStampRallyInfo = dao.select("rally.selectCustStampRallyInfo", p);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e); 
			throw new ComBizException("C999");
		}
		
		// With hasException false a missing row is returned as null, and the caller must handle
		// that null.
		if(hasException) {
			if(custStampRallyInfo == null) {
				logger.error("Unregistered stamp rally. funckey : [" + params.getString("funckey") + "]");
				throw new ComBizException("SR09");
			}
		}
		
		return custStampRallyInfo;
	}
	
	/**
	 * 수집한 스탬프 랠리 이력 조회
	 * @param params{
	 * 				service (Service Code),
	 * 				id (회원 ID),
	 * 				funckey (랠리 코드)
	 * 		}
	 * @return List<TAData> 
	 */
	public List<TAData> getCustStampRallyAccuHist(TAData params) {
		
		List<TAData> custStampRallyAccuHist = new ArrayList<TAData> ();
			
		try {

			TAData p = new TAData(false);
			
			p.set("SVC_CD", params.getString("service"));
			p.set("CUST_ID", params.getString("id"));
			p.set("FUNC_KEY", params.getString("funckey"));
			
			// The return sits inside the try, so any exception from the select is reported as
			// C999.
			custStampRallyAccuHist = dao.selectList("rally.selectCustStampRallyAccuHis", p);
			
			return custStampRallyAccuHist;
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e); 
			throw new ComBizException("C999");
		}
	}
	
	/**
	 * 스탬프 랠리 정보 조회
	 * @param params{
	 * 				service (Service Code),
	 * 				funckey (랠리 코드)
	 * 		}
	 * @return TAData 
	 */
	public TAData getStampRallyInfo(TAData params) {
		
		TAData stampRallyInfo = new TAData();
			
		try {

			TAData p = new TAData(false);
			
			p.set("SVC_CD", params.getString("service"));
			p.set("FUNC_KEY", params.getString("funckey"));
			
			// A null result means the rally is not defined for this service; it throws SR03, which
			// is also the existence guard used by accumulate, add and remove.
			stampRallyInfo = dao.select("rally.selectStampRallyInfo", p);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e); 
			throw new ComBizException("C999");
		}
		
		if(stampRallyInfo == null) {
			logger.error("Unregistered stamp rally. funckey : [" + params.getString("funckey") + "]");
			throw new ComBizException("SR03");
		}
		
		return stampRallyInfo;
	}
	
	/**
	 * 샘플 URL 키로 스탬프 랠리 FUNC KEY 조회
	 * @param params{
	 * 				service (Service Code),
	 * 				urlkey (URL KEY)
	 * 		}
	 * @return String 
	 */
	public String getStampRallySampleUrl(TAData params) {
		
		TAData stampRallyInfo = new TAData();
			
		try {

			TAData p = new TAData(false);
			
			p.set("SVC_CD", params.getString("service"));
			// Same statement as getStampRallyInfo but filtered by SAMPLE_URL instead of FUNC_KEY.
			p.set("SAMPLE_URL", params.getString("urlkey"));
			
			stampRallyInfo = dao.select("rally.selectStampRallyInfo", p);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e); 
			throw new ComBizException("C999");
		}
		
		if(stampRallyInfo == null) {
			logger.error("Unregistered stamp rally. urlkey : [" + params.getString("urlkey") + "]");
			throw new ComBizException("SR03");
		}
		
		// Only the rally's FUNC_KEY is returned; an unknown urlkey throws SR03.
		return stampRallyInfo.getString("FUNC_KEY");
	}
	

	/**
	 * 스탬프 랠리 쿠폰 차수별 정보 조회
	 * @param params{
	 * 				service (Service Code),
	 * 				funckey (랠리 코드)
	 * 		}
	 * @return List<TAData> 
	 */
	public List<TAData> getStampRallyOrderCouponList(TAData params) {
		
		List<TAData> rallyCpnList = new ArrayList<TAData> ();
			
		try {

			TAData p = new TAData(false);
			
			p.set("SVC_CD", params.getString("service"));
			p.set("FUNC_KEY", params.getString("funckey"));
			
			// One row per rally order that has a coupon defined, each carrying CPN_CD.
			rallyCpnList = dao.selectList("rally.selectStampRallyAccuOdrCpnList", p);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e); 
			throw new ComBizException("C999");
		}
			
        // 쿠폰 정보 조회
        List<TAData> resCardCpnList = new ArrayList<TAData>();
        // With no rows the empty list is returned and commonService is not called.
        if(rallyCpnList != null && rallyCpnList.size() > 0) {
        	List<Map<String, String>> coupons = new ArrayList<Map<String, String>>();
        	for(TAData info : rallyCpnList) {
        	    Map<String, String> code = new HashMap<String, String>();
        	    // Coupon codes are wrapped under the key "code" for commonService.getCoupon.
        	    code.put("code", info.getString("CPN_CD"));
        	    
        	    coupons.add(code);
        	}
        	
        	TAData result = commonService.getCoupon(params.getString("key"), params.getString("funckey"), coupons);
        	// The result is commonService's coupon list; database rows whose code it does not
        	// return are dropped.
        	resCardCpnList = (List<TAData>) result.get("coupons");
        	
        	// For each returned coupon, the first database row with a matching CPN_CD has all its
        	// columns copied into the coupon entry; a coupon with no match keeps only the service
        	// fields.
        	for(TAData resCardCpnInfo : resCardCpnList) {
        		for(TAData rallyCpnInfo : rallyCpnList) {
        			if(StringUtils.equals(resCardCpnInfo.getString("code"), rallyCpnInfo.getString("CPN_CD"))) {
        				resCardCpnInfo.putAll(rallyCpnInfo.toMap());
        				break;
        			}
        		}
        	}
        }
		
		return resCardCpnList;
	}
	
	/**
	 * 스탬프 랠리 쿠폰 정보 조회
	 * @param params{
	 * 				service (Service Code),
	 * 				funckey (랠리 코드)
	 * 		}
	 * 
	 * @return List<TAData>
	 */
	public List<TAData> getStampRallyCouponList(TAData params) {
		
		List<TAData> rallyCpnList = new ArrayList<TAData> ();
			
		try {

			TAData p = new TAData(false);
			p.set("SVC_CD", params.getString("service"));
			p.set("FUNC_KEY", params.getString("funckey"));
			
			// Same statement that accumulateStampRally queries with STAMP_PUB_CNT; here no count
			// is set.
			rallyCpnList = dao.selectList("rally.selectStampRallyCpnIsuList", p);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e); 
			throw new ComBizException("C999");
		}
			
        // 쿠폰 정보 조회
        List<TAData> resCardCpnList = new ArrayList<TAData>();
        if(rallyCpnList != null && rallyCpnList.size() > 0) {
        	List<Map<String, String>> coupons = new ArrayList<Map<String, String>>();
        	for(TAData info : rallyCpnList) {
        	    Map<String, String> code = new HashMap<String, String>();
        	    code.put("code", info.getString("CPN_CD"));
        	    
        	    coupons.add(code);
        	}

        	TAData result = commonService.getCoupon(params.getString("key"), params.getString("funckey"), coupons);
        	resCardCpnList = (List<TAData>) result.get("coupons");
        	
        	// Same code-matching merge as in getStampRallyOrderCouponList.
        	for(TAData resCardCpnInfo : resCardCpnList) {
        		for(TAData rallyCpnInfo : rallyCpnList) {
        			if(StringUtils.equals(resCardCpnInfo.getString("code"), rallyCpnInfo.getString("CPN_CD"))) {
        				resCardCpnInfo.putAll(rallyCpnInfo.toMap());
        				break;
        			}
        		}
        	}
        }
		
		return resCardCpnList;
	}

	/**
	 * 스탬프를 적립 받는다.
	 * @param service (Sytadex Token 정보)
	 * @param params{
	 * 				service (Service Code),
	 * 				merchant (가맹점ID),
	 * 				id (회원 ID),
	 * 				funckey (랠리 코드),
	 *  			rallyDivCd (적립구분코드),
	 *  			stamp (스탬프 번호)
	 * 		}
	 */
	@Transactional(rollbackFor=Exception.class)
	public void accumulateStampRally(TAData service, TAData params) {
		
		/* 정적으로 초기화되는 정보 */
		TAData stampRallyInfo = getStampRallyInfo(params);
		
		// 사용 여부 체크
		if(StringUtils.equals(stampRallyInfo.getString("RALLY_USE_YN"), "N")) {
			// Only an exact "N" in RALLY_USE_YN blocks; any other value lets accumulation go on. A
			// missing rally already threw SR03 in getStampRallyInfo.
			logger.error("Not Used stamp rally. service : [" + params.getString("service") + "] funckey : [" + params.getString("funckey") + "]");
			throw new ComBizException("SR03");
		}
		
		// 일 적립 한도 관리
		if(StringUtils.equals(stampRallyInfo.getString("DAY_ACCU_LMT_YN"), "Y")) {
			// Counts today's accumulation rows for this customer and rally against
			// DAY_ACCU_PSB_CNT.
			List<TAData> dayAccuHist = null;
			
			try {

				TAData p = new TAData(false);
				
				p.set("SVC_CD", params.getString("service"));
				p.set("CUST_ID", params.getString("id"));
				p.set("FUNC_KEY", params.getString("funckey"));
				p.set("ACCU_DT", DateUtil.getCurrentDate());
				
				dayAccuHist = dao.selectList("rally.selectTodayCustStampRallyAccuHis", p);
				
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e); 
				throw new ComBizException("C999");
			}
			
			// The check rejects once today's count has reached the limit; with a limit of 3, three
			// stamps pass and the fourth throws SR04. A null result skips the check.
			if(dayAccuHist != null && dayAccuHist.size() >= stampRallyInfo.getInt("DAY_ACCU_PSB_CNT")) {
				logger.error("Exceed a day accumulate limit count. dayAccuPsbCnt : [" + stampRallyInfo.getInt("DAY_ACCU_PSB_CNT") + "]. todayAccuCnt : [" + dayAccuHist.size() + "]");
				throw new ComBizException("SR04");
			}
		}
			
		// 가맹점 일 적립 한도 관리
		if(StringUtils.equals(stampRallyInfo.getString("MCNT_DAY_ACCU_LMT_YN"), "Y")) {
			// Same statement with MCNT_ID added, so only today's stamps at this merchant count,
			// against MCNT_DAY_ACCU_PSB_CNT; exceeding it also throws SR04.
			List<TAData> dayAccuHist = null;
			
			try {

				TAData p = new TAData(false);
				
				p.set("SVC_CD", params.getString("service"));
				p.set("CUST_ID", params.getString("id"));
				p.set("FUNC_KEY", params.getString("funckey"));
				p.set("ACCU_DT", DateUtil.getCurrentDate());
				p.set("MCNT_ID", params.getString("merchant"));
				
				dayAccuHist = dao.selectList("rally.selectTodayCustStampRallyAccuHis", p);
				
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e); 
				throw new ComBizException("C999");
			}
			
			if(dayAccuHist != null && dayAccuHist.size() >= stampRallyInfo.getInt("MCNT_DAY_ACCU_PSB_CNT")) {
				logger.error("Exceed a merchant day accumulate limit count. Mcnt ID : [" + params.getString("merchant") 
						+ "]. McntdayAccuPsbCnt : [" + stampRallyInfo.getInt("MCNT_DAY_ACCU_PSB_CNT") + "]. todayMcntAccuCnt : [" + dayAccuHist.size() + "]");
				throw new ComBizException("SR04");
			}
		}
		
		/* 동적으로 초기화되는 정보 */
		TAData custStampRallyInfo = new TAData();
		try {

			TAData p = new TAData(false);
			
			p.set("SVC_CD", params.getString("service"));
			p.set("CUST_ID", params.getString("id"));
			p.set("FUNC_KEY", params.getString("funckey"));
			
			// A null result means this is the customer's first stamp on the rally.
			custStampRallyInfo = dao.select("rally.selectCustStampRallyInfo", p);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e); 
			throw new ComBizException("C999");
		}

		// Number of stamps that fill one card; reaching it resets the card on the next stamp.
		int stampAllCnt = stampRallyInfo.getInt("STAMP_ALL_CNT");
		int stampAccuCnt = 0;
		// Round number that keys history rows; it stays 1 for a customer who has no row yet.
		int rallyIsuNo = 1;
		
		// 신규페이지 생성
		if(custStampRallyInfo == null) {
			logger.info("First Stamping. custId : [" + params.getString("id") + "] funcKey : [" + params.getString("funckey") + "]");
			
			try {

				TAData p = new TAData(false);
				
				p.set("SVC_CD", params.getString("service"));
				p.set("CUST_ID", params.getString("id"));
				p.set("FUNC_KEY", params.getString("funckey"));
				p.set("CREAT_DT", DateUtil.getCurrentDate());
				p.set("CREAT_TM", DateUtil.getCurrentTime());
				
				// The insert runs before any of the later checks; if one of them throws, the
				// transaction rollback removes this row again. The local counters stay 0 and 1
				// without re-reading the row.
				dao.insert("rally.insertCustStampRallyInfo", p);
				
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e); 
				throw new ComBizException("C999");
			}
		}
		// 적립이력이 있는 경우
		else {
            // The current round is ALL_RALLY_ISU_CNT, and cancelStampRally uses the same value as
            // its round.
            stampAccuCnt = custStampRallyInfo.getInt("STAMP_ACCU_CNT");
            rallyIsuNo = custStampRallyInfo.getInt("ALL_RALLY_ISU_CNT");
		}
		
		// Runs after the insert, so it finds the row just created in this transaction instead of
		// failing with SR09; an expired rally throws SR02.
		checkExpireDate(params);
		
		// 적립 현황이 최대인 경우 초기화
		if(stampAccuCnt >= stampAllCnt) {
			// A full card is reset before the new stamp: with STAMP_ALL_CNT 10 and STAMP_ACCU_CNT
			// 10, the update runs, the local count becomes 0 and the round goes from 1 to 2. The
			// local round is incremented here whatever the update statement writes.
			logger.info("Stamp rally initialize. custId : [" + params.getString("id") + "] funcKey : [" + params.getString("funckey") + "]");
			
			try {

				TAData p = new TAData(false);
				
				p.set("SVC_CD", params.getString("service"));
				p.set("CUST_ID", params.getString("id"));
				p.set("FUNC_KEY", params.getString("funckey"));
				
				dao.update("rally.updateCustStampRallyInfoForInit", p);
				
				stampAccuCnt = 0;
				rallyIsuNo++;
				
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e); 
				throw new ComBizException("C999");
			}
		}
		
		// 전체 참여 회수 체크
		if(StringUtils.equals(stampRallyInfo.getString("ALL_JOIN_LMT_YN"), "Y") && rallyIsuNo > stampRallyInfo.getInt("ALL_JOIN_PSB_CNT")) {
			// Applies only when ALL_JOIN_LMT_YN is Y, and compares the round after any reset; with
			// ALL_JOIN_PSB_CNT 2, rounds 1 and 2 pass and a reset into round 3 throws SR07.
			logger.info("no longer participate in the stamp rally. custId : [" + params.getString("id") + "] funcKey : [" + params.getString("funckey") + "] allJoinPsbCnt : [" + stampRallyInfo.getInt("ALL_JOIN_PSB_CNT") + "]");
			throw new ComBizException("SR07");
		}
		
		List<TAData> stampRallyAccuMcntList = new ArrayList<TAData> ();
		try {

			TAData p = new TAData(false);
			
			p.set("SVC_CD", params.getString("service"));
			p.set("FUNC_KEY", params.getString("funckey"));
			p.set("MCNT_ID", params.getString("merchant"));
			
			// The slots this merchant fills in the rally, each with a RALLY_ODR_NO; none at all
			// throws SR05.
			stampRallyAccuMcntList = dao.selectList("rally.selectStampRallyAccuMcntList", p);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e); 
			throw new ComBizException("C999");
		}
		
		if(stampRallyAccuMcntList.size() < 1) {
			logger.info("Not a stamp that can be used in the stamp rally. funckey : [" + params.getString("funckey") + "] mcntId : [" + params.getString("merchant") + "]");
			throw new ComBizException("SR05");
		}
		
		// 해당 가맹점에서 현재 스탬프 번호를 찾음
		TAData accuMcntInfo = null;
		// Slots are tried in the order the query returns them, with one history lookup each, and
		// the first slot not yet stamped in this round is chosen. With slots 2 and 5 and order 2
		// already stamped, order 5 is chosen; with both stamped, the call throws SR06.
		for(int i = 0; i < stampRallyAccuMcntList.size(); i++) {
			TAData custStampRallyAccuHis = new TAData();
			try {
			
				TAData p = new TAData(false);
				
				p.set("SVC_CD", params.getString("service"));
				p.set("CUST_ID", params.getString("id"));
				p.set("FUNC_KEY", params.getString("funckey"));
				p.set("RALLY_ODR_NO", stampRallyAccuMcntList.get(i).getInt("RALLY_ODR_NO"));
				p.set("RALLY_ISU_NO", rallyIsuNo);
				
				custStampRallyAccuHis = dao.select("rally.selectCustStampRallyAccuHisByOrder", p);
				
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e); 
				throw new ComBizException("C999");
			}
			
			
			if(custStampRallyAccuHis == null) {
				accuMcntInfo = stampRallyAccuMcntList.get(i);
				break;
			}
		}
		
		if(accuMcntInfo == null) {
			logger.info("You can no longer use this stamp in the stamp rally. funckey : [" + params.getString("funckey") + "] mcntId : [" + params.getString("merchant") + "]");
			throw new ComBizException("SR06");
		}

		// The chosen slot's order number, used for the sequence check, the coupon lookup and the
		// history row.
		int rallyOrderNo = accuMcntInfo.getInt("RALLY_ODR_NO");
		
		// 순서 적립 여부 체크
		if(rallyOrderNo > 1 && StringUtils.equals(stampRallyInfo.getString("ACCU_ODR_CMPS_YN"), "Y")) {
			
			// When ACCU_ODR_CMPS_YN is Y, only the immediately preceding order (n-1) must already
			// be stamped in this round, not every earlier one; order 3 without order 2 throws
			// SR08. Order 1 is never checked.
			TAData custStampRallyAccuInfo = new TAData();
			try {

				TAData p = new TAData(false);
				
				p.set("SVC_CD", params.getString("service"));
				p.set("CUST_ID", params.getString("id"));
				p.set("FUNC_KEY", params.getString("funckey"));
				p.set("RALLY_ODR_NO", rallyOrderNo-1);
				p.set("RALLY_ISU_NO", rallyIsuNo);
				
				custStampRallyAccuInfo = dao.select("rally.selectCustStampRallyAccuHisByOrder", p);
				
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e); 
				throw new ComBizException("C999");
			}
			
			if(custStampRallyAccuInfo == null) {
				logger.info("Make the order stamps. funckey : [" + params.getString("funckey") + "] mcntId : [" + params.getString("merchant") + "] rallyOrderNo : [" + rallyOrderNo + "]");
				throw new ComBizException("SR08");
			}
		}
		
		// 일 참여 회수 체크
		if(StringUtils.equals(stampRallyInfo.getString("DAY_JOIN_LMT_YN"), "Y")) {
			// Today's participation count from the statement is compared with a strict "greater
			// than", unlike the ">=" of the daily accumulation limit; with DAY_JOIN_PSB_CNT 1, a
			// count of 1 passes and 2 throws SR07.
			int isuCnt = 0;
			try {

				TAData p = new TAData(false);
				
				p.set("SVC_CD", params.getString("service"));
				p.set("CUST_ID", params.getString("id"));
				p.set("FUNC_KEY", params.getString("funckey"));
				p.set("ACCU_DT", DateUtil.getCurrentDate());
				
				isuCnt = dao.selectInt("rally.selectCustStampRallyIsuCntByDay", p);
				
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e); 
				throw new ComBizException("C999");
			}
			
			if(isuCnt > stampRallyInfo.getInt("DAY_JOIN_PSB_CNT")) {
				logger.info("no longer participate in the stamp rally. custId : [" + params.getString("id") + "] funcKey : [" + params.getString("funckey") + "] dayJoinPsbCnt : [" + stampRallyInfo.getInt("DAY_JOIN_PSB_CNT") + "]");
				throw new ComBizException("SR07");
			}
		}
		
		// 쿠폰 확인
		TAData stampRallyAccuOdrCpnInfo = new TAData();
		try {

			TAData p = new TAData(false);
			
			p.set("SVC_CD", params.getString("service"));
			p.set("FUNC_KEY", params.getString("funckey"));
			p.set("RALLY_ODR_NO", rallyOrderNo);
			
			// A coupon defined for the chosen order number; a null result means this stamp issues
			// no order coupon.
			stampRallyAccuOdrCpnInfo = dao.select("rally.selectStampRallyAccuOdrCpnInfo", p);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e); 
			throw new ComBizException("C999");
		}
		
		// 쿠폰 발행
		boolean existCpn = false;
		String cpnIsuNo = "";
		// The issue number is generated before the writes so the same number goes to issueCoupon
		// and to the issue-history row.
		if(stampRallyAccuOdrCpnInfo != null) {
			// 쿠폰 발행번호 생성
			cpnIsuNo = commonService.createCouponIssueNo();
			
			existCpn = true;
		}
		
		// 스탬프 적립 정보 갱신 및 적립 이력 추가
		String accuSeqNo = "";
		try {

			TAData p = new TAData(false);
			
			p.set("SVC_CD", params.getString("service"));
			p.set("CUST_ID", params.getString("id"));
			p.set("FUNC_KEY", params.getString("funckey"));
			p.set("LST_ACCU_DT", DateUtil.getCurrentDate());
			p.set("LST_ACCU_TM", DateUtil.getCurrentTime());
			
			// Stamps the last accumulation date and time; any counter changes happen inside the
			// statement.
			dao.update("rally.updateCustStampRallyInfoForAccu", p);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e); 
			throw new ComBizException("C999");
		}
		
		try {

			TAData p = new TAData(false);
			
			p.set("SVC_CD", params.getString("service"));
			p.set("CUST_ID", params.getString("id"));
			p.set("FUNC_KEY", params.getString("funckey"));
			p.set("ACCU_DT", DateUtil.getCurrentDate());
			p.set("ACCU_TM", DateUtil.getCurrentTime());
			p.set("ACCU_MCNT_ID", params.getString("merchant"));
			p.set("RALLY_ODR_NO", rallyOrderNo);
			p.set("CPN_ISU_YN", existCpn ? "Y":"N");
			p.set("RALLY_ISU_NO", rallyIsuNo);
			p.set("RALLY_DIV_CD", params.getString("rallyDivCd"));
			p.set("STAMP_NO", params.getString("stamp"));
			
			// The history row carries the current round and, in CPN_ISU_YN, whether an order
			// coupon applies.
			dao.insert("rally.insertCustStampRallyAccuHis", p);
			
			// ACCU_SEQ_NO is read back from the same parameter map after the insert, so the insert
			// statement must put the generated key there; it links the notification and
			// coupon-issue rows to this stamp.
			accuSeqNo = p.getString("ACCU_SEQ_NO");
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e); 
			throw new ComBizException("C999");
		}
		
		// Notification text joins service, customer, rally and sequence number with "|", and is
		// sent with codes "20" and "A".
		String text = params.getString("service") + "|" + params.getString("id") + "|" + params.getString("funckey") + "|" + accuSeqNo;
		commonService.registNotiHis(service, "20", "A", text);
		
		// 통계 수집
		modifyStatistics(params.getString("service"), params.getString("merchant"), params.getString("id"), "1");
		
		// 쿠폰 적립
		if(existCpn) {
			// The history row below is written only when issueYn is exactly "Y"; otherwise the
			// stamp still commits without a coupon record.
			TAData issueResult = commonService.issueCoupon(params.getString("key"), params.getString("funckey"), stampRallyAccuOdrCpnInfo.getString("CPN_CD"), params.getString("id"), cpnIsuNo);
			// 쿠폰 발생 이력 저장
			if(StringUtils.equals(issueResult.getString("issueYn"), "Y")) {
				try {

					TAData p = new TAData(false);
			
					p.set("SVC_CD", params.getString("service"));
					p.set("CUST_ID", params.getString("id"));
					p.set("FUNC_KEY", params.getString("funckey"));
					p.set("ACCU_SEQ_NO", accuSeqNo);
					p.set("CPN_ISU_NO", cpnIsuNo);
					p.set("REG_DT", DateUtil.getCurrentDate());
					p.set("REG_TM", DateUtil.getCurrentTime());
					
					dao.insert("rally.insertCustStampRallyCpnIsuHis", p);
					
				} catch (Exception e) {
					logger.error("An error occurred during DB processing.", e); 
					throw new ComBizException("C999");
				}
			}
		}
		
        // Second coupon path, keyed by the card's stamp count rather than by order number.
        List<TAData> stampRallyCpnIsuList = new ArrayList<TAData> ();
		try {

			TAData p = new TAData(false);
			
			p.set("SVC_CD", params.getString("service"));
			p.set("FUNC_KEY", params.getString("funckey"));
			// The count after this stamp: the local count before it plus one. After a reset that
			// is 1, and a card holding 4 gives 5.
			p.set("STAMP_PUB_CNT", stampAccuCnt + 1);
			
			stampRallyCpnIsuList = dao.selectList("rally.selectStampRallyCpnIsuList", p);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e); 
			throw new ComBizException("C999");
		}

		// 쿠폰 발행
		existCpn = false;
		cpnIsuNo = "";
		if(stampRallyCpnIsuList != null && stampRallyCpnIsuList.size() > 0) {
			// 쿠폰 발행번호 생성
			cpnIsuNo = commonService.createCouponIssueNo();
			
			existCpn = true;
		}
		
		// 쿠폰 적립
		if(existCpn) {
			TAData issueResult = commonService.issueCouponSeq(params.getString("key"), params.getString("funckey"), stampAccuCnt + 1, params.getString("id"), cpnIsuNo);
			
			// 쿠폰 발생 이력 저장
			if(StringUtils.endsWith(issueResult.getString("issueResult"), "Y")) {
				try {

					TAData p = new TAData(false);
			
					p.set("SVC_CD", params.getString("service"));
					p.set("CUST_ID", params.getString("id"));
					p.set("FUNC_KEY", params.getString("funckey"));
					p.set("ACCU_SEQ_NO", accuSeqNo);
					p.set("CPN_ISU_NO", cpnIsuNo);
					p.set("REG_DT", DateUtil.getCurrentDate());
					p.set("REG_TM", DateUtil.getCurrentTime());
					
					dao.insert("rally.insertCustStampRallyCpnIsuHis", p);
					
				} catch (Exception e) {
					logger.error("An error occurred during DB processing.", e); 
					throw new ComBizException("C999");
				}
			}
		}
	}

	/**
	 * 스탬프를 적립 취소를 한다.
	 * @param params{
	 * 				service (Service Code),
	 * 				merchant (가맹점ID),
	 * 				id (회원 ID),
	 * 				funckey (랠리 코드),
	 * 				cnclDivCd (취소구분코드),
	 *  			stamp (스탬프 번호)
	 * 		}
	 */
	@Transactional(rollbackFor=Exception.class)
	public void cancelStampRally(TAData params) {
		// Loads the customer row and applies the expiry rule: a missing row throws SR09 and an
		// expired rally throws SR02, so stamps on an expired rally cannot be cancelled.
		TAData custStampRallyInfo = checkExpireDate(params);
		
        // Only stamps in the current round are considered.
        int rallyIsuNo = custStampRallyInfo.getInt("ALL_RALLY_ISU_CNT");

		int allStampAccuCnt = custStampRallyInfo.getInt("ALL_STAMP_ACCU_CNT");
			
		// Zero stamps ever accumulated throws SR10 before any other query runs.
		if(allStampAccuCnt < 1) {
			logger.error("No stamp card accumulate history. id : [" + params.getString("id") + "] funckey : [" + params.getString("funckey") + "]");
			throw new ComBizException("SR10");
		}
		
		List<TAData> custStampRallyAccuHist = new ArrayList<TAData> ();
		try {

			TAData p = new TAData(false);
			
			p.set("SVC_CD", params.getString("service"));
			p.set("CUST_ID", params.getString("id"));
			p.set("FUNC_KEY", params.getString("funckey"));
			p.set("RALLY_ISU_NO", rallyIsuNo);

			// This list only gates the call: an empty current round throws SR10.
			custStampRallyAccuHist = dao.selectList("rally.selectCustStampRallyAccuHist", p);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e); 
			throw new ComBizException("C999");
		}
		
		if(custStampRallyAccuHist.size() < 1) {
			logger.error("No stamp card accumulate history. id : [" + params.getString("id") + "] funckey : [" + params.getString("funckey") + "]");
			throw new ComBizException("SR10");
		}
		
		List<TAData> stampRallyAccuMcntList = new ArrayList<TAData> ();
		try {

			TAData p = new TAData(false);
			
			p.set("SVC_CD", params.getString("service"));
			p.set("FUNC_KEY", params.getString("funckey"));
			p.set("MCNT_ID", params.getString("merchant"));
			
			stampRallyAccuMcntList = dao.selectList("rally.selectStampRallyAccuMcntList", p);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e); 
			throw new ComBizException("C999");
		}
		
		if(stampRallyAccuMcntList.size() < 1) {
			logger.info("Not a stamp that can be used in the stamp rally. funckey : [" + params.getString("funckey") + "] mcntId : [" + params.getString("merchant") + "]");
			throw new ComBizException("SR05");
		}

		int accuSeqNo = 0;
		
		// 해당 가맹점에서 최근 스탬프 번호를 찾음
		TAData accuMcntInfo = null;
		// Scans the merchant's slots from the end of the list backwards and takes the first with a
		// stamp in this round, the reverse of accumulateStampRally's forward scan. With slots 2
		// and 5 both stamped, order 5 is cancelled first.
		for(int i = stampRallyAccuMcntList.size()-1; i >= 0; i--) {
			
			TAData custStampRallyAccuHis = new TAData();
			try {
			
				TAData p = new TAData(false);
				
				p.set("SVC_CD", params.getString("service"));
				p.set("CUST_ID", params.getString("id"));
				p.set("FUNC_KEY", params.getString("funckey"));
				p.set("RALLY_ODR_NO", stampRallyAccuMcntList.get(i).getInt("RALLY_ODR_NO"));
				p.set("RALLY_ISU_NO", rallyIsuNo);
				
				custStampRallyAccuHis = dao.select("rally.selectCustStampRallyAccuHisByOrder", p);
				
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e); 
				throw new ComBizException("C999");
			}
			
			if(custStampRallyAccuHis != null) {
				accuMcntInfo = stampRallyAccuMcntList.get(i);
				// The sequence number selects the history row to delete and its coupon-issue rows.
				accuSeqNo = custStampRallyAccuHis.getInt("ACCU_SEQ_NO");
				break;
			}
		}
		
		// No slot at this merchant has a stamp in this round, so there is nothing to cancel and
		// SR11 is thrown.
		if(accuMcntInfo == null) {
			logger.info("No history to cancel. funckey : [" + params.getString("funckey") + "] mcntId : [" + params.getString("merchant") + "]");
			throw new ComBizException("SR11");
		}
		
		// 스탬프 취소 및 취소 이력 추가
        int stampAccuCnt = custStampRallyInfo.getInt("STAMP_ACCU_CNT");
        // The same column as the round read earlier; it keys the cancellation history row.
        int allRallyIsuCnt = custStampRallyInfo.getInt("ALL_RALLY_ISU_CNT");
		try {

			TAData p = new TAData(false);
			
			p.set("SVC_CD", params.getString("service"));
			p.set("CUST_ID", params.getString("id"));
			p.set("FUNC_KEY", params.getString("funckey"));
			// The new count is the stored count minus one; a card holding 4 is written back as 3.
			stampAccuCnt--;
			// 이전 발행 상태로 감, 스텝수를 현재 스텝수(stampAccuCnt)로 사용
			p.set("STAMP_ACCU_CNT", stampAccuCnt);
			p.set("LST_CNCL_DT", DateUtil.getCurrentDate());
			p.set("LST_CNCL_TM", DateUtil.getCurrentTime());
			
			dao.update("rally.updateCustStampRallyInfoForCncl", p);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e); 
			throw new ComBizException("C999");
		}

		try {

			TAData p = new TAData(false);
			
			p.set("SVC_CD", params.getString("service"));
			p.set("CUST_ID", params.getString("id"));
			p.set("FUNC_KEY", params.getString("funckey"));
			p.set("ACCU_SEQ_NO", accuSeqNo);
			
			
			// The history row is deleted before the coupon status check; if that check throws, the
			// transaction rollback restores it.
			dao.delete("rally.deleteCustStampRallyAccuHis", p);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e); 
			throw new ComBizException("C999");
		}
		
		try {

			TAData p = new TAData(false);
			
			p.set("SVC_CD", params.getString("service"));
			p.set("CUST_ID", params.getString("id"));
			p.set("FUNC_KEY", params.getString("funckey"));
			p.set("CNCL_DT", DateUtil.getCurrentDate());
			p.set("CNCL_TM", DateUtil.getCurrentTime());
			p.set("RALLY_ODR_NO", accuMcntInfo.getInt("RALLY_ODR_NO"));
			p.set("CNCL_MCNT_ID", params.getString("merchant"));
			p.set("RALLY_ISU_NO", allRallyIsuCnt);
			p.set("CNCL_DIV_CD", params.getString("cnclDivCd"));
			p.set("STAMP_NO", params.getString("stamp"));
			
			// The cancellation record keeps the cancelled order number, merchant, round and cancel
			// type.
			dao.insert("rally.insertCustStampRallyCnclHis", p);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e); 
			throw new ComBizException("C999");
		}
		
		// 통계 수집
		modifyStatistics(params.getString("service"), params.getString("merchant"), params.getString("id"), "2");
		
        List<TAData> custStampRallyCpnIsuHist = new ArrayList<TAData> ();
		try {

			TAData p = new TAData(false);
			
			p.set("SVC_CD", params.getString("service"));
			p.set("CUST_ID", params.getString("id"));
			p.set("FUNC_KEY", params.getString("funckey"));
			p.set("ACCU_SEQ_NO", accuSeqNo);
			
			// Coupons issued with the cancelled stamp, found by its ACCU_SEQ_NO.
			custStampRallyCpnIsuHist = dao.selectList("rally.selectCustStampRallyCpnIsuHist", p);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e); 
			throw new ComBizException("C999");
		}
		
		if(custStampRallyCpnIsuHist.size() > 0) {
			
			try {

				TAData p = new TAData(false);
				
				p.set("SVC_CD", params.getString("service"));
				p.set("CUST_ID", params.getString("id"));
				p.set("FUNC_KEY", params.getString("funckey"));
				p.set("ACCU_SEQ_NO", accuSeqNo);
				
				
				// The issue history is removed before the coupons are checked; an SR12 below rolls
				// this delete back along with the earlier writes.
				dao.delete("rally.deleteCustStampRallyCpnIsuHis", p);
				
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e); 
				throw new ComBizException("C999");
			}

			
			List<Map<String, String>> issueNos = new ArrayList<Map<String, String>>();
			for(TAData cpnInfo : custStampRallyCpnIsuHist) {
				Map<String, String> issueNo = new HashMap<String, String>();
				// Issue numbers go under the key "issueNo" here, not "no" as in the list methods,
				// to match this getIssueCoupon overload.
				issueNo.put("issueNo", cpnInfo.getString("CPN_ISU_NO"));
				
				issueNos.add(issueNo);
			}

			TAData isuCpnInfo = commonService.getIssueCoupon(params.getString("key"), issueNos, "1", "", "FSR");
			List<TAData> resIsuCpnList = (List<TAData>) isuCpnInfo.get("coupons");
			
			// Every coupon must still have status "1"; any other status aborts the whole
			// cancellation with SR12.
			for(TAData cpnInfo : resIsuCpnList) {
				if(!StringUtils.equals(cpnInfo.getString("status"), "1")) {
					logger.error("Cancel using coupons is not possible. issueNo : [" + cpnInfo.getString("issueNo") + "] status : [" + cpnInfo.getString("status") + "]");
					throw new ComBizException("SR12");
				}
			}
			
			commonService.cancelCoupon(params.getString("key"), params.getString("funckey"), issueNos);
		}
		
	}
	
	/**
	 * 쿠폰을 사용한다.
	 * @param params{
	 * 				key,
	 * 				issueNo (쿠폰발행번호)
	 * 		}
	 */
	@Transactional(rollbackFor=Exception.class)
	public void useCoupon(TAData params) {
        // Looks up a single issued coupon by its number, restricted to function code "FSR".
        TAData isuCpnInfo = commonService.getIssueCoupon(params.getString("key"), params.getString("issueNo"), "FSR");
        List<TAData> resIsuCpnList = (List<TAData>) isuCpnInfo.get("coupons");
        
		// Each returned coupon must have funcCd "FSR" and status "1", and either failure throws
		// SC07; an empty list passes both checks.
		for(TAData cpnInfo : resIsuCpnList) {
			if(!StringUtils.equals(cpnInfo.getString("funcCd"), "FSR")) {
				logger.error("Not stamp card coupon : [" + cpnInfo.getString("issueNo") + "] status : [" + cpnInfo.getString("funcCd") + "]");
				throw new ComBizException("SC07");
			}
			if(!StringUtils.equals(cpnInfo.getString("status"), "1")) {
				logger.error("Cancel using coupons is not possible. issueNo : [" + cpnInfo.getString("issueNo") + "] status : [" + cpnInfo.getString("status") + "]");
				throw new ComBizException("SC07");
			}
		}

		// The caller's whole params map is passed on with the function code.
		commonService.useCoupon(params, "FSR");
	}

	/**
	 * 수집한 스탬프 랠리 쿠폰 정보 조회
	 * @param params{
	 * 				service (Service Code),
	 * 				id (회원 ID)
	 * 				issueNo (쿠폰발행번호)
	 * 		}
	 * @return TAData 
	 */ 
	public TAData getCustStampRallyCpnIsuHis(TAData params) {
		
		TAData custStampRallyCpnIsuHis = new TAData();

		try {
		
			TAData p = new TAData(false);
			
			p.set("SVC_CD", params.getString("service"));
			p.set("CUST_ID", params.getString("id"));
			p.set("CPN_ISU_NO", params.getString("issueNo"));
			
			// A null result means the issue number is not recorded for this customer and service,
			// and the call throws SR13.
			custStampRallyCpnIsuHis = dao.select("rally.selectStampRallyCpnIsuHis", p);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e); 
			throw new ComBizException("C999");
		}

		if(custStampRallyCpnIsuHis == null) {
			logger.error("Unregistered coupon no. issueNo : [" + params.getString("issueNo") + "]");
			throw new ComBizException("SR13");
		}

		return custStampRallyCpnIsuHis;
		
	}
	
	/**
	 * 스탬프 랠리 등록
	 * @param params{
	 * 				service (Service Code),
	 * 				id (회원 ID),
	 * 				funckey (랠리 코드)
	 * 			}
	 */
	@Transactional(rollbackFor=Exception.class)
	public void addStampRallyInfo(TAData params) {
		// Used only as an existence guard: an undefined rally throws SR03 and the returned data is
		// ignored.
		getStampRallyInfo(params);
		
		/* 동적으로 초기화되는 정보 */
		TAData custStampRallyInfo = new TAData();
		try {

			TAData p = new TAData(false);
			
			p.set("SVC_CD", params.getString("service"));
			p.set("CUST_ID", params.getString("id"));
			p.set("FUNC_KEY", params.getString("funckey"));
			
			custStampRallyInfo = dao.select("rally.selectCustStampRallyInfo", p);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e); 
			throw new ComBizException("C999");
		}
		
		// 신규페이지 생성
		if(custStampRallyInfo == null) {
			logger.info("First create. custId : [" + params.getString("id") + "] funcKey : [" + params.getString("funckey") + "]");
			
			try {

				TAData p = new TAData(false);
				
				p.set("SVC_CD", params.getString("service"));
				p.set("CUST_ID", params.getString("id"));
				p.set("FUNC_KEY", params.getString("funckey"));
				p.set("CREAT_DT", DateUtil.getCurrentDate());
				p.set("CREAT_TM", DateUtil.getCurrentTime());
				
				// Created only when missing, so repeated calls do not insert duplicates.
				dao.insert("rally.insertCustStampRallyInfo", p);
				
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e); 
				throw new ComBizException("C999");
			}
		}
		
		// An existing or newly created row that has already expired throws SR02, and the rollback
		// undoes the insert.
		checkExpireDate(params);
	}
	
	/**
	 * 스탬프 랠리 삭제
	 * @param params{
	 * 				service (Service Code),
	 * 				id (회원 ID),
	 * 				funckey (랠리 코드)
	 * 			}
	 */
	@Transactional(rollbackFor=Exception.class)
	public void removeStampRallyInfo(TAData params) {
		getStampRallyInfo(params);
		
		/* 동적으로 초기화되는 정보 */
		TAData custStampRallyInfo = new TAData();
		try {

			TAData p = new TAData(false);
			
			p.set("SVC_CD", params.getString("service"));
			p.set("CUST_ID", params.getString("id"));
			p.set("FUNC_KEY", params.getString("funckey"));
			
			// Used to decide whether there is anything to delete.
			custStampRallyInfo = dao.select("rally.selectCustStampRallyInfo", p);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e); 
			throw new ComBizException("C999");
		}
		
		// 이력이 있는 경우 삭제 불가
		if(custStampRallyInfo != null && custStampRallyInfo.getInt("ALL_STAMP_ACCU_CNT") > 0) {
			logger.error("Using the rally can not be deleted. id : [" + params.getString("id") + "] funckey : [" + params.getString("funckey") + "] allStampAccuCnt : [" + custStampRallyInfo.getInt("ALL_STAMP_ACCU_CNT") + "]");
			throw new ComBizException("SR14");
		}
		
		// 스탬프 랠리 삭제
		if(custStampRallyInfo != null) {
			try {

				TAData p = new TAData(false);
				
				p.set("SVC_CD", params.getString("service"));
				p.set("CUST_ID", params.getString("id"));
				p.set("FUNC_KEY", params.getString("funckey"));
				
				dao.delete("rally.deleteCustStampRallyInfo", p);
				
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e); 
				throw new ComBizException("C999");
			}
		}
	}
	
	/**
	 * 유효기간을 체크한다.
	 * @param params{
	 * 				service (Service Code),
	 * 				id (회원 ID),
	 * 				funckey (랠리 코드)
	 * 		}
	 */
	private TAData checkExpireDate(TAData params) {
		// 유효여부 체크
		TAData custStampRallyInfo = getCustStampRallyInfo(params);

		// Same expiry rule as in getCustStampRallyList, but an elapsed limit throws SR02 instead
		// of dropping the row, and the loaded row is returned for cancelStampRally.
		if(!StringUtils.equals(custStampRallyInfo.getString("EXP_DIV_CD"), "0")) {
			String compareDateTime = "";
			if(StringUtils.equals(custStampRallyInfo.getString("EXP_DIV_CD"), "1")) {						// 최대 만기일
				compareDateTime = custStampRallyInfo.getString("DSN_EXP_DT") + custStampRallyInfo.getString("DSN_EXP_TM");
			} else if(StringUtils.equals(custStampRallyInfo.getString("EXP_DIV_CD"), "2")) {	// 최초 발급일로 부터 지정한 개월수 후
				compareDateTime = DateUtil.addMonth(custStampRallyInfo.getString("CREAT_DT"), custStampRallyInfo.getInt("EXP_DIV_VAL")) + "2359";
			} else if(StringUtils.equals(custStampRallyInfo.getString("EXP_DIV_CD"), "3")) { 	// 최초 발급일로 부터 지정한 일수 후
				compareDateTime = DateUtil.addDay(custStampRallyInfo.getString("CREAT_DT"), custStampRallyInfo.getInt("EXP_DIV_VAL")) + "2359";
			} else if(StringUtils.isNotBlank(custStampRallyInfo.getString("LST_ACCU_DT")) && StringUtils.equals(custStampRallyInfo.getString("EXP_DIV_CD"), "4")) {	// 최종 적립일로 부터 지정한 개월수 후
				compareDateTime = DateUtil.addMonth(custStampRallyInfo.getString("LST_ACCU_DT"), custStampRallyInfo.getInt("EXP_DIV_VAL")) + "2359";
			} else if(StringUtils.isNotBlank(custStampRallyInfo.getString("LST_ACCU_DT")) && StringUtils.equals(custStampRallyInfo.getString("EXP_DIV_CD"), "5")) { 	// 최종 적립일로 부터 지정한 일수 후
				compareDateTime = DateUtil.addDay(custStampRallyInfo.getString("LST_ACCU_DT"), custStampRallyInfo.getInt("EXP_DIV_VAL")) + "2359";
			}
			
			// When no branch matched, the empty string is what the elapsed check receives.
			if(DateUtil.isElapsedDateTime(compareDateTime, "yyyyMMddHHmm")) {
				logger.error("invalid Period. expireCal : [" + compareDateTime + "]");
				throw new ComBizException("SR02");
			}
		}
		return custStampRallyInfo;
	}
	
	/**
	 * 통계 수집
	 * @param svcCd (Service Code)
	 * @param mcntId (가맹점 ID)
	 * @param custId (회원 ID)
	 * @param type (1: 적립, 2: 취소)
	 */
	private void modifyStatistics(String svcCd, String mcntId, String custId, String type) {
		// Date and time are read once so the daily row, the hour bucket and the month all describe
		// the same moment.
		String curDt = DateUtil.getCurrentDate();
		String curTm = DateUtil.getCurrentTime();
		
		String timezone = "";
		try {
			
			TAData p = new TAData(false);
			
			p.set("SVC_CD", svcCd);
			p.set("MCNT_ID", mcntId);
			p.set("CUST_ID", custId);
			p.set("ACCU_DT", curDt);
			// The first two characters of the current time are the hour, the daily statistics key.
			p.set("ACCU_TM", StringUtils.substring(curTm, 0, 2));
			p.set("DOW_DIV_CD", DateUtil.getDay(curDt));
			
			// A parse failure here falls inside the try and becomes C999.
			int hour = Integer.parseInt(StringUtils.substring(curTm, 0, 2));
			// Hours 6 to 11 map to "1", 12 to 17 to "2", 18 to 23 to "3", and 0 to 5 to "4"; for
			// example, 14 gives "2" and 3 gives "4".
			if(hour >= 6 && hour < 12) {
				timezone = "1";
			} else if(hour >= 12 && hour < 18) {
				timezone = "2";
			} else if(hour >= 18) {
				timezone = "3";
			} else {
				timezone = "4";
			}
			p.set("TMZONE_DIV_CD", timezone);
			// Type "1" adds one; any other type, including the "2" used by cancellation, subtracts
			// one.
			p.set("ACCU_CNT", StringUtils.equals(type, "1") ? 1:-1);
			
			dao.insert("rally.updateDayAccuSttsHis", p);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e); 
			throw new ComBizException("C999");
		}
		
		try {
			
			TAData p = new TAData(false);
			
			p.set("SVC_CD", svcCd);
			p.set("MCNT_ID", mcntId);
			p.set("CUST_ID", custId);
			// The first six characters of the yyyyMMdd date give the yyyyMM month key.
			p.set("ACCU_MONTH", StringUtils.substring(curDt, 0, 6));
			p.set("ACCU_CNT", StringUtils.equals(type, "1") ? 1:-1);
			
			dao.insert("rally.updateMonthAccuSttsHis", p);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e); 
			throw new ComBizException("C999");
		}
	}

	/**
	 * 스탬프 적립 이력 유무 조회
	 * 
	 * @param params{
	 * 				merchant (가맹점 ID),
	 * 				service (Service Code)
	 * 		}
	 * @return 유무 (true / false)
	 */
	public boolean existAccumulateStamp(TAData params) {

		// No try here, so a data-access exception reaches the caller as it is instead of being
		// turned into C999.
		TAData queryParams = new TAData(false);
		queryParams.set("MCNT_ID", params.getString("merchant"));
		queryParams.set("SVC_CD", params.getString("service"));
		// The function code is fixed to "FSR".
		queryParams.set("FUNC_CD", "FSR");
		
		int cnt = dao.selectInt("rally.selectAccumulateStampCount", queryParams);
		
		// A count of zero or less gives false, any positive count gives true.
		if(cnt <= 0)
			return false;
		else 
			return true;
	}
	
	/**
	 * 해당 스탬프 정보 제공
	 * 
	 * @param params{
	 * 				stampNo (스탬프 번호),
	 * 				service (Service Code)
	 * 		}
	 */
	public TAData getUseStampInfo(TAData params) {

		TAData queryParams = new TAData(false);
		queryParams.set("STAMP_NO", params.getString("stampNo"));
		queryParams.set("SVC_CD", params.getString("service"));
		queryParams.set("FUNC_CD", "FSR");
		
		// Returns null when no stamp matches; as above, exceptions are not turned into C999.
		return dao.select("rally.selectUseStampInfo", queryParams);
	}
	
	/**
	 * 사용된 스탬프 유무 조회
	 * 
	 * @param params{
	 * 				merchant (가맹점 ID),
	 * 				service (Service Code)
	 * 		}
	 * @return 유무 (true / false)
	 */
	public boolean existUseStamp(TAData params) {

		TAData queryParams = new TAData(false);
		queryParams.set("MCNT_ID", params.getString("merchant"));
		queryParams.set("SVC_CD", params.getString("service"));
		queryParams.set("FUNC_CD", "FSR");
		
		// Same count-to-boolean rule as existAccumulateStamp, using a different statement.
		int cnt = dao.selectInt("rally.selectUseStampCount", queryParams);
		
		if(cnt <= 0)
			return false;
		else 
			return true;
	}
	
	/**
	 * 사용자 리스트 조회
	 * @param cnt (표시할 이용자 수), funckey(스탬프 랠리 코드)
	 * @return List<TAData>
	 */
	public List<TAData> getUserList(TAData params){
		
		List<TAData> userList;
		
		try {
			
			TAData p = new TAData(false);
			p.set("FUNC_KEY", params.getString("funckey"));
			// The row limit is passed as a string, and no service code is set for this query.
			p.set("CNT", params.getString("cnt"));
			
			userList = dao.selectList("rally.selectUserList",p);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e); 
			throw new ComBizException("C999");
		}
		
		return userList;
	}
	
	/**
	 * 가맹점의 스탬프 랠리 목록 조회
	 * @param serviceCode 서비스 코드
	 * @param merchantId 가맹점 아이디
	 * @return List<TAData> 스탬프 랠리 정보 목록
	 */
	public List<TAData> getStampRallyListByMerchant(String serviceCode, String merchantId) {
		
		List<TAData> stampRallyList = null;
		
		try {
			TAData p = new TAData(false);
			p.set("SVC_CD", serviceCode);
			p.set("MCNT_ID", merchantId);
			
			// On success the query result is returned, and on failure the call throws C999, so the
			// initial null is never returned from this path.
			stampRallyList = dao.selectList("rally.selectStampRallyListByMerchant", p);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e); 
			throw new ComBizException("C999");
		}
		
		return stampRallyList;
	}
}
