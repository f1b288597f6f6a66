/*
 * Runs the stamp-roulette flow for a customer. It reads roulette settings and customer rows
 * through CommonDao named statements, drops entries whose validity window has passed, and hands
 * coupon lookup, issuing and use to CommonService. issueCoupon is the main path. It gates on the
 * roulette row, an optional auth record, customer expiry and participation limits. It then builds
 * a weighted candidate list, draws one random index, issues the prize and benefit coupons, writes
 * history, updates the customer row and adds statistics. Request values come from a TAData under
 * keys such as service, id, funckey and key, and several methods write results back into that
 * object.
 */
package com.sytadex.biz.roulette;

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
import java.util.Random;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean named rouletteService. Its fields are only injected collaborators, so each call
 * works from its TAData argument and the database.
 */
@Service("rouletteService")
public class RouletteService {

    private static final Logger logger = LoggerFactory.getLogger(RouletteService.class);

    /**
     * Coupon lookups, issuing, issue-number creation and coupon use are handed to this service
     * rather than done here.
     */
    @Resource(name="commonService")
    private CommonService commonService;
    
    /**
     * Runs the named statements in the roulette namespace; the request keys are mapped to
     * column-style keys before each call.
     */
    @Resource(name="commonDao")
    private CommonDao dao;
    
    @Resource(name="config")
    Properties prop;

    /**
     * 고객 스탬프 룰렛 목록 조회
     * @param params
     * @return List<TAData>
     */
    public List<TAData> getCustStampRouletteList(TAData params) {
    	List<TAData> custStampRouletteList = new ArrayList<TAData>();
    	try { 
			// The listing always sends EXPS_YN as Y, while ROUL_USE_YN is passed through from the
			// caller's roulUseYn value.
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));
			queryParams.set("EXPS_YN", "Y");
			queryParams.set("ROUL_USE_YN", params.getString("roulUseYn"));
        	custStampRouletteList = dao.selectList("roulette.selectCustStampRoulList", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			// Every DB failure in this class is logged and turned into the same C999 business
			// error, so the caller cannot tell one statement from another.
			throw new ComBizException("C999");
		}
    	
    	// Expired rows are removed through the iterator, because removing through the list inside
    	// this loop would break the iteration.
    	if(custStampRouletteList.size() > 0) {
    		Iterator<TAData> iterator = custStampRouletteList.iterator();
    		while (iterator.hasNext()) {
    			TAData info = iterator.next();

				// EXP_DIV_CD 0 means no expiry check. Codes 1 to 5 build a deadline string that is
				// compared in yyyyMMddHHmm form.
				if(!StringUtils.equals(info.getString("EXP_DIV_CD"), "0")) {
					// 고객스탬프룰렛 유효기간 정보 조합
					String compareDateTime = "";
					// Code 1 uses the fixed date and time stored on the row. Codes 2 and 3 add
					// EXP_DIV_VAL months or days to CREAT_DT. Codes 4 and 5 do the same from
					// LST_ACCU_DT, but only when that date is present. The computed codes append
					// 2359, so the entry stays valid through the last minute of the deadline day.
					if(StringUtils.equals(info.getString("EXP_DIV_CD"), "1")) {
						compareDateTime = info.getString("DSN_EXP_DT") + info.getString("DSN_EXP_TM");
					}
					// 유효기간 : 적립일(발행일)로부터
					else if(StringUtils.equals(info.getString("EXP_DIV_CD"), "2")) {
						compareDateTime = DateUtil.addMonth(info.getString("CREAT_DT"), info.getInt("EXP_DIV_VAL")) + "2359";
					}
					// 유효기간 : 적립일(발행일)부터
					else if(StringUtils.equals(info.getString("EXP_DIV_CD"), "3")) {
						compareDateTime = DateUtil.addDay(info.getString("CREAT_DT"), info.getInt("EXP_DIV_VAL")) + "2359";
					}
					// 유효기간 : 최종 적립일로부터
					else if(StringUtils.isNotBlank(info.getString("LST_ACCU_DT")) && StringUtils.equals(info.getString("EXP_DIV_CD"), "4")) {
						compareDateTime = DateUtil.addMonth(info.getString("LST_ACCU_DT"), info.getInt("EXP_DIV_VAL")) + "2359";
					}
					// 유효기간 : 최종 적립일부터
					else if(StringUtils.isNotBlank(info.getString("LST_ACCU_DT")) && StringUtils.equals(info.getString("EXP_DIV_CD"), "5")) {
						compareDateTime = DateUtil.addDay(info.getString("LST_ACCU_DT"), info.getInt("EXP_DIV_VAL")) + "2359";
					}
					
					// A row whose deadline has already passed is dropped from the result instead
					// of failing the whole listing.
					if(DateUtil.isElapsedDateTime(compareDateTime, "yyyyMMddHHmm")) {
						logger.error("invalid Period. expireCal : [" + compareDateTime + "]");
						iterator.remove();
                    	continue;
					}
				}
				
				// This overwrites funckey in the caller's params for each row, so once the loop
				// ends params holds the last surviving row's key.
				params.set("funckey", info.getString("FUNC_KEY"));
    			List<TAData> custCpnList = getCustRouletteCouponList(params);
    			
    			// isuCpnYn becomes Y when getCustRouletteCouponList returns at least one coupon
    			// for that roulette.
    			info.set("isuCpnYn", "N");
    			 if(custCpnList.size() > 0) {
    				 info.set("isuCpnYn", "Y");
    			 }
    		 }
    	}	
    	return custStampRouletteList;
    }
    
    /**
     * 고객 스탬프 룰렛 발행 쿠폰 목록 조회
     * @param params
     * @return List<TAData>
     */
    public List<TAData> getCustRouletteCouponList(TAData params) {
    	// Reads the customer's history rows with PRIZE_YN N for one funckey. Their issue numbers
    	// are sent to CommonService, and the DB rows are replaced by the returned coupons list.
    	List<TAData> custCpnList = new ArrayList<TAData>();
    	try { 
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
			queryParams.set("PRIZE_YN", "N");
			custCpnList = dao.selectList("roulette.selectCustStampRoulRsltHist", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
    	
    	// If the query yields null or no rows, that value is returned as is and CommonService is
    	// not called.
    	if(custCpnList != null && custCpnList.size() > 0) {
    		List<Map<String, String>> issueNos = new ArrayList<Map<String, String>>();
    		for(TAData cpnInfo : custCpnList) {
    			Map<String, String> issueNo = new HashMap<String, String>();
				issueNo.put("no", cpnInfo.getString("CPN_ISU_NO"));
				issueNos.add(issueNo);
    		}
    		// type falls back to 2 and order to 1 when the caller leaves them absent or blank.
    		String type = "2";
			if(params.containsKey("type") && StringUtils.isNotBlank(params.getString("type"))) {
				type = params.getString("type");
			}
			String order = "1";
			if(params.containsKey("order") && StringUtils.isNotBlank((params.getString("order")))) {
				order = params.getString("order");
			}
    		TAData result = commonService.getIssueCoupon(params.getString("key"), params.getString("funckey"), params.getString("id"), type, order, issueNos);
    		custCpnList = (ArrayList<TAData>) result.get("coupons");
    	}	
    	return custCpnList;
    }
    
    /**
     * 고객 전체 스탬프 룰렛 발행 쿠폰 목록 조회
     * @param params
     * @return List<TAData>
     */
    public List<TAData> getCustCouponList(TAData params) {
    	// Same history query as getCustRouletteCouponList but across every roulette of the
    	// customer. Rows are grouped by FUNC_KEY so that one CommonService call covers all groups.
    	List<TAData> custCpnList = null;
    	try { 
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));
			queryParams.set("PRIZE_YN", "N");
			custCpnList = dao.selectList("roulette.selectCustStampRoulRsltHist", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
    	
    	List<TAData> resIssueNos = new ArrayList<TAData>();
    	if(custCpnList != null && custCpnList.size() > 0) {
    		List<Map<String, Object>> funckeys = new ArrayList<Map<String, Object>>();
    		Map<String, Object> funckey = null;
    		List<Map<String, String>> nos = null;
    		
    		// Grouping only compares each row with the previous one, so rows must arrive ordered
    		// by FUNC_KEY. For example, keys A, A, B produce a group A with two issue numbers and
    		// a group B with one. A at index 2 instead of B would start a third group.
    		String funcKey = "";
    		for(int i = 0; i < custCpnList.size(); i++) {
    			TAData info = custCpnList.get(i);
    			if(StringUtils.equals(funcKey, info.getString("FUNC_KEY"))) {
    				Map<String, String> no = new HashMap<String, String>();
    				no.put("no", info.getString("CPN_ISU_NO"));
    				nos.add(no);
    			} else {
    				// The i != 0 guard stops the first row from closing a group that has not been
    				// opened yet.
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
    			
    			// The last row has no successor to trigger the close, so the open group is flushed
    			// here.
    			if(i == custCpnList.size()-1 ) {
    				funckey.put("nos", nos);
    				funckeys.add(funckey);
    			}
    			
    			funcKey = info.getString("FUNC_KEY");
    		}

    		// Uses a different getIssueCoupon overload, with type 2 and order 1 fixed and the FRT
    		// marker, for the grouped keys.
    		TAData result = commonService.getIssueCoupon(params.getString("key"), params.getString("id"), "2", "1", funckeys, "FRT");
    		resIssueNos = (ArrayList<TAData>) result.get("coupons");
    	}	
    	return resIssueNos;
    }
    
    /**
     * 고객 스탬프 룰렛 정보 조회
     * @param params
     * @return TAData
     */
    public TAData getCustStampRouletteInfo(TAData params) {
    	// Fetches one customer row for service, customer and funckey. Because of the check below,
    	// a caller never receives null.
    	TAData custStampRoulInfo = null;
    	try { 
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
        	custStampRoulInfo = dao.select("roulette.selectCustStampRoulInfo", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
    	
    	// A missing customer row is reported as RT04, unlike RT03 for a missing roulette
    	// definition.
    	if(custStampRoulInfo == null) {
			logger.error("Unregistered stamp roulette. funckey : ["+ params.getString("funckey") +"]");
			throw new ComBizException("RT04");
		}
    	
    	return custStampRoulInfo;
    }
    
    /**
     * 고객 스탬프 룰렛 결과 히스토리 조회
     * @param params
     * @return List<TAData>
     */
    public List<TAData> getCustStampRouletteResultHist(TAData params) {
		// Returns the raw history rows for one roulette with no PRIZE_YN filter, so prize, benefit
		// and losing entries are all included.
		List<TAData> custStampRoulRsltHist = null;
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
			custStampRoulRsltHist = dao.selectList("roulette.selectCustStampRoulRsltHist", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		return custStampRoulRsltHist;
	}
    
    /**
     * 스탬프룰렛 정보 조회
     * @param params
     * @return TAData
     */
    public TAData getStampRouletteInfo(TAData params) {
    	// Serves as the gate for useCoupon, issueCoupon, registCustStampRouletteInfo and
    	// addStampRouletteInfo. It throws RT03 when the roulette row is missing and RT05 when
    	// ROUL_USE_YN is N.
    	TAData stampRoulInfo = null;
    	// 스탬프룰렛 정보 DB 조회
    	try { 
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
        	stampRoulInfo = dao.select("roulette.selectStampRoulInfo", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
    	if(stampRoulInfo == null) {
			logger.error("Unregistered stamp roulette. funckey : ["+ params.getString("funckey") +"]");
			throw new ComBizException("RT03");
		}
    	
    	// Only an explicit N blocks use; any other value, blank included, passes.
    	if(StringUtils.equals(stampRoulInfo.getString("ROUL_USE_YN"), "N")) {
			logger.error("Not used stamp roulette. funckey : ["+ params.getString("funckey") +"]");
			throw new ComBizException("RT05");
		}
    	
    	return stampRoulInfo;
    }
    
    /**
     * 스탬프룰렛 쿠폰 리스트 조회
     * @param params
     * @return List<TAData>
     */
    public List<TAData> getStampRouletteCouponList(TAData params) {
    	// Loads the roulette's coupon settings and keeps those that pass isValidCoupon. Each
    	// matching setting row is then merged into the coupon data that CommonService returns for
    	// the funckey.
    	List<TAData> roulCpnList = null;
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
			roulCpnList = dao.selectList("roulette.selectStampRoulCpnIsuList", queryParams);
			
			// The filter runs inside the try, so an exception while checking dates also ends up as
			// C999.
			if(roulCpnList != null && roulCpnList.size() > 0) {
				Iterator<TAData> iter = roulCpnList.iterator();
				while(iter.hasNext()) {
					TAData roulCpnInfo = iter.next();

					if(!isValidCoupon(roulCpnInfo)) {
						iter.remove();
					}
				}
			}
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// Stays null when no valid coupon rows remain, so callers get null here rather than an
		// empty list.
		List<TAData> resRoulCpnList = null;
		if(roulCpnList.size() > 0) {
			TAData result = commonService.getCoupon(params.getString("key"), params.getString("funckey"));
			resRoulCpnList = (List<TAData>) result.get("coupons");
			
			for(TAData resRoulCpnInfo : resRoulCpnList) {
				for(TAData roulCpnInfo : roulCpnList) {
					if(StringUtils.equals(resRoulCpnInfo.getString("code"), roulCpnInfo.getString("CPN_CD"))) {
						// The first setting row whose CPN_CD equals the coupon's code is copied
						// over it, so DB values replace same-named keys from CommonService.
						resRoulCpnInfo.putAll(roulCpnInfo.toMap());
						break;
					}
				}
			}
		}
		return resRoulCpnList;
    }
    
	/**
	 * 스탬프룰렛의 브랜드/가맹점 정보로 쿠폰 사용 처리
	 * @param params
	 * @return TAData
	 */
	@Transactional(rollbackFor={Exception.class})
	public TAData useCoupon(TAData params) {
		// The roulette's BRND_ID always replaces the caller's brand. merchant is only replaced
		// when the roulette has a MCNT_ID, otherwise the caller's value stays.
		TAData rouletteInfo = getStampRouletteInfo(params);
		params.set("brand", rouletteInfo.getString("BRND_ID"));
		if(StringUtils.isNotBlank(rouletteInfo.getString("MCNT_ID"))) {
			params.set("merchant", rouletteInfo.getString("MCNT_ID"));
		}
		return commonService.useCoupon(params, "FRT");
	}

    /**
     * 쿠폰 발행
     * @param params
     */
	@Transactional(rollbackFor={Exception.class})
    public void issueCoupon(TAData params) {
    	// 스탬프 룰렛 발행구분 체크
    	TAData stampRoulInfo = getStampRouletteInfo(params);
    	// ROUL_ISU_DIV_CD S requires a stored auth record for this customer and roulette. Its
    	// AUTH_DIV, MCNT_ID and STAMP_NO are copied into each history row written later.
    	String itype = stampRoulInfo.getString("ROUL_ISU_DIV_CD");
		TAData custAuthTempHis = null;
		// 인증토큰값 DB 조회
		if(StringUtils.equals(itype, "S")) {
			custAuthTempHis = getAuthenticateTemporaryHis(params);
			
			// 인증토큰 값이 없는 경우 에러 반환
			if(custAuthTempHis == null || custAuthTempHis.isEmpty()) {
				throw new ComBizException("RT08");
			}
		}
    	
    	// 고객스탬프룰렛 정보 DB조회
    	TAData custStampRoulInfo = new TAData();
    	// Creates the customer row on first participation, the same way as
    	// registCustStampRouletteInfo, so that checkExpireDate can read it back in the same call.
    	try { 
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
        	custStampRoulInfo = dao.select("roulette.selectCustStampRoulInfo", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
    	// 고객 스탬핑이 처음인 경우 인서트
		if(custStampRoulInfo == null) {
			logger.info("First Stamping. custId : ["+params.getString("id")+"] funcKey : ["+params.getString("funckey")+"]");
			try { 
				TAData queryParams = new TAData(false);
				queryParams.set("SVC_CD", params.getString("service"));
				queryParams.set("CUST_ID", params.getString("id"));
				queryParams.set("FUNC_KEY", params.getString("funckey"));
				queryParams.set("CREAT_DT", DateUtil.getCurrentDate());
				queryParams.set("CREAT_TM", DateUtil.getCurrentTime());
	        	dao.insert("roulette.insertCustStampRoulInfo", queryParams);
	        } catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		}
		
		// 스탬프 고객스태핑으로부터 유효기간 체크 
		custStampRoulInfo = checkExpireDate(params);
				
		// 고객 중복 참가구분 체크
		if(!StringUtils.equals("9", custStampRoulInfo.getString("DUPL_DIV_CD"))) {
			// Any DUPL_DIV_CD other than 9 enters this block, but only 1 (daily) and 2 (total)
			// apply a limit. The two debug lines log the stored counters next to DUPL_DIV_CNT.
			logger.debug("Customer roulette count. dayCnt : ["+ custStampRoulInfo.getInt("DAY_ROUL_CNT") +"] >= limitCnt : ["+ custStampRoulInfo.getInt("DUPL_DIV_CNT") +"]");
			logger.debug("Customer roulette count. allCnt : ["+ custStampRoulInfo.getInt("ALL_ROUL_CNT") +"] >= limitCnt : ["+ custStampRoulInfo.getInt("DUPL_DIV_CNT") +"]");
			// 일 참여 횟수 제한
			if(StringUtils.equals("1", custStampRoulInfo.getString("DUPL_DIV_CD"))) {
				// The stored DAY_ROUL_CNT is only a first filter. When it reaches the limit, the
				// day's count is taken again from history, and only that recount raises RT06. For
				// example, with a limit of 3, a stored value of 3 and a recount of 1, the spin
				// goes ahead. A recount of 3 stops it.
				if(custStampRoulInfo.getInt("DAY_ROUL_CNT") >= custStampRoulInfo.getInt("DUPL_DIV_CNT")) {
					int dayCnt = 0;
					try { 
						TAData queryParams = new TAData(false);
						queryParams.set("SVC_CD", params.getString("service"));
						queryParams.set("CUST_ID", params.getString("id"));
						queryParams.set("FUNC_KEY", params.getString("funckey"));
			        	dayCnt = dao.selectInt("roulette.selectCustStampRoulRsltHisForDuplDay", queryParams);
			        } catch (Exception e) {
						logger.error("An error occurred during DB processing.", e);
						throw new ComBizException("C999");
					}
					
					if(dayCnt >= custStampRoulInfo.getInt("DUPL_DIV_CNT")) {
						logger.error("The number of roulette participations exceeded.");
						throw new ComBizException("RT06");
					}
				}
			}
			
			// 전체 참여 횟수 제한
			if(StringUtils.equals("2", custStampRoulInfo.getString("DUPL_DIV_CD"))) {
				// The total limit trusts the stored ALL_ROUL_CNT alone. A stored 5 against a limit
				// of 5 raises RT07 with no recount.
				if(custStampRoulInfo.getInt("ALL_ROUL_CNT") >= custStampRoulInfo.getInt("DUPL_DIV_CNT")) {
					logger.error("The number of roulette participations exceeded.");
					throw new ComBizException("RT07");
				}
			}
		}
    	
    	// Same filtering as getStampRouletteCouponList, done again here so the draw only sees
    	// coupons that are still valid.
    	List<TAData> roulCpnList = null;
    	try {
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
			roulCpnList = dao.selectList("roulette.selectStampRoulCpnIsuList", queryParams);
			
			if(roulCpnList != null && roulCpnList.size() > 0) {
				Iterator<TAData> iter = roulCpnList.iterator();
				while(iter.hasNext()) {
					TAData roulCpnInfo = iter.next();

					if(!isValidCoupon(roulCpnInfo)) {
						iter.remove();
					}
				}
			}
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
    	// The candidate list holds prize coupons repeated by their weight. The benefit list holds
    	// coupons given beside the draw.
    	List<TAData> candidateCpnList = new ArrayList<TAData>(); 	// 당첨대상목록
    	List<TAData> benefitCpnList = new ArrayList<TAData>(); 		// 혜택 쿠폰 목록
    	// A coupon is skipped once its total or daily issued count reaches its configured limit.
    	// The daily count reuses the same statement with DIV_CD set to DAY.
    	for(TAData roulCpnInfo : roulCpnList) {
			// 스탬프 정보 전체 제한 수량 체크
    		if(StringUtils.equals(roulCpnInfo.getString("ALL_ISU_LMT_YN"), "Y")) {
    			int isuCnt = 0;
    			try { 
					TAData queryParams = new TAData(false);
					queryParams.set("SVC_CD", params.getString("service"));
					queryParams.set("FUNC_KEY", params.getString("funckey"));
					queryParams.set("CPN_CD", roulCpnInfo.getString("CPN_CD"));
		        	isuCnt = dao.selectInt("roulette.selectCustStampRoulRsltCntForCouponLimit", queryParams);
		        } catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
    			
    			// 발행 제한 수량보다 작은 경우에만 발행한다.
    			if(isuCnt >= roulCpnInfo.getInt("ALL_ISU_LMT_CNT")) {
    				continue;
    			}
    		}
    		
    		// 스탬프 정보 일 제한 수량 체크
    		if(StringUtils.equals(roulCpnInfo.getString("DAY_ISU_LMT_YN"), "Y")) {
    			int isuCnt = 0;
    			try { 
					TAData queryParams = new TAData(false);
					queryParams.set("SVC_CD", params.getString("service"));
					queryParams.set("FUNC_KEY", params.getString("funckey"));
					queryParams.set("CPN_CD", roulCpnInfo.getString("CPN_CD"));
					queryParams.set("DIV_CD", "DAY");
		        	isuCnt = dao.selectInt("roulette.selectCustStampRoulRsltCntForCouponLimit", queryParams);
		        } catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
    			
    			// 발행 제한 수량보다 작은 경우에만 발행한다.
    			if(isuCnt >= roulCpnInfo.getInt("DAY_ISU_LMT_CNT")) {
    				continue;
    			}
    		}
    		
    		// 당첨쿠폰에 대한 추출작업 (비율로 설정한 경우 100개의 쿠폰중 각 M개)
    		if(StringUtils.equals("0", roulCpnInfo.getString("DIV_CD"))) {
    			int lmtCnt = 0;
    			// 쿠폰 발급 가능 수를 비율로 환산하여 발행가능한 수를 계산
    			if(StringUtils.equals("R", custStampRoulInfo.getString("PRIZE_DIV_CD"))) {
    				// In rate mode (PRIZE_DIV_CD R) a coupon is repeated PRIZE_RATE times. In any
    				// other mode it is repeated ALL_ISU_LMT_CNT times.
    				lmtCnt = roulCpnInfo.getInt("PRIZE_RATE");
    			} 
    			// 수량으로 설정한 경우 고객에게 설정된 당첨 쿠폰 수량을 발급
    			else {
    				lmtCnt = roulCpnInfo.getInt("ALL_ISU_LMT_CNT");
    			}
    			
    			for(int i = 0; i < lmtCnt; i++) {
        			candidateCpnList.add(roulCpnInfo);
        		}
    		} else {
    			benefitCpnList.add(roulCpnInfo);
    		}
    	}

    	int idxPrize = 0;
    	if(StringUtils.equals("R", custStampRoulInfo.getString("PRIZE_DIV_CD"))) {
    		// In rate mode the index runs from 0 to 99 whatever the list size, so entries below
    		// 100 leave a losing share. For example, coupon A at rate 10 and B at rate 5 give 15
    		// entries. Indexes 0 to 9 win A, 10 to 14 win B, and 15 to 99 lose, which is a 15
    		// percent win chance.
    		idxPrize = new Random().nextInt(100);
    	} else if(candidateCpnList.size() > 0){
    		// In quantity mode the index always falls inside a non-empty list, so a draw wins
    		// whenever any prize coupon remains. An empty list keeps index 0, which then takes the
    		// losing path.
    		idxPrize = new Random().nextInt(candidateCpnList.size());
    	}
    	
    	// 생성된 인덱스로 당첨대상목록에서 당첨 쿠폰을 추출한다. 인덱스가 목록 크기를 넘으면 꽝이다.
    	List<TAData> couponList = new ArrayList<TAData>();
    	boolean isPrize = false;
    	boolean isBnft = false;
    	try {
    		// A losing draw is detected by the IndexOutOfBoundsException from get, not by a size
    		// comparison.
    		TAData prizeCpnInfo = candidateCpnList.get(idxPrize);
    		couponList.add(prizeCpnInfo);
    		isPrize = true;
    		
    		logger.info("스탬프 룰렛 결과  당첨 되었습니다. ["+prizeCpnInfo.getString("CPN_CD")+"]");
    	}catch(IndexOutOfBoundsException ioobe) {
    		logger.error("스탬프 룰렛 결과  꽝 입니다. ["+ params.getString("id") +"][target size="+candidateCpnList.size()+" / prize index="+idxPrize+"]");
    	}
		
		if(benefitCpnList.size() > 0) {
			for(TAData benefitCpnInfo : benefitCpnList) {
				boolean exsitBnft = true;
				// A DIV_CD 2 benefit is only given when no prize coupon was left to draw,
				// regardless of the draw result. Other benefit codes are always given.
				if(StringUtils.equals("2", benefitCpnInfo.getString("DIV_CD"))) {
					if(candidateCpnList.size() > 0) {
						exsitBnft = false;
					}			
				}
				
				if(exsitBnft) {
					couponList.add(benefitCpnInfo);
					isBnft = true;
				}
			}
		}
		
		List<TAData> issueList = new ArrayList<TAData>();
		boolean isuPrize = false;
		boolean isuBnft = false;
		// 당첨 쿠폰이 존재하는 경우 고객에게 해당 쿠폰을 발행한다.
		if(couponList.size() > 0) {
			for(TAData couponInfo : couponList) {
				// Each coupon gets a fresh issue number before the issue call. That number is
				// stored in history whether or not the issue succeeded.
				String cpnIsuNo = commonService.createCouponIssueNo();
				TAData issueResult = commonService.issueCoupon(params.getString("key"), params.getString("funckey"), couponInfo.getString("CPN_CD"), params.getString("id"), cpnIsuNo);
				
				TAData issueParam = new TAData(false);
				issueParam.set("CPN_CD", couponInfo.getString("CPN_CD"));
				issueParam.set("CPN_ISU_NO", cpnIsuNo);
				issueParam.set("CPN_ISU_YN", issueResult.getString("issueYn"));
				// A failed issue is recorded as PRIZE_YN N. A successful one is recorded as Y for
				// a prize coupon or B for a benefit coupon.
				if(StringUtils.equals("N", issueResult.getString("issueYn"))) {
					issueParam.set("PRIZE_YN", "N");
				} else {
					if(StringUtils.equals("0", couponInfo.getString("DIV_CD"))) {
						issueParam.set("PRIZE_YN", "Y");
						isuPrize = true; 
					} else {
						issueParam.set("PRIZE_YN", "B");
						isuBnft = true;
					}
				}
				issueList.add(issueParam);
			}
		}
		
		// 쿠폰 발행 결과 세팅
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
			queryParams.set("CUST_ID", params.getString("id"));
			// Only S-type roulettes carry auth details. Other types record AUTH_DIV_CD 0 with
			// empty merchant and stamp values.
			if(StringUtils.equals(itype, "S")) {
				queryParams.set("AUTH_DIV_CD", custAuthTempHis.getString("AUTH_DIV"));
				queryParams.set("MCNT_ID", custAuthTempHis.getString("MCNT_ID"));
				queryParams.set("STAMP_NO", custAuthTempHis.getString("STAMP_NO"));
			} else {
				queryParams.set("AUTH_DIV_CD", "0");
				queryParams.set("MCNT_ID", "");
				queryParams.set("STAMP_NO", "");
			}
			// One parameter map is reused, and each pass overwrites PRIZE_YN, CPN_CD and
			// CPN_ISU_NO before its insert.
			if(issueList.size() > 0 ) {
				for(TAData issueInfo : issueList) {
					queryParams.set("PRIZE_YN", issueInfo.getString("PRIZE_YN"));
					queryParams.set("CPN_CD", issueInfo.getString("CPN_CD"));
					queryParams.set("CPN_ISU_NO", issueInfo.getString("CPN_ISU_NO"));
					dao.insert("roulette.insertCustStampRoulRsltHis", queryParams);
				}
			} else {
				// When nothing was issued, a single N row is still written, so the spin appears in
				// history.
				queryParams.set("PRIZE_YN", "N");
				dao.insert("roulette.insertCustStampRoulRsltHis", queryParams);
			}
        } catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
        // 룰렛 결과 및 고객 발행횟수를 증가한다.
        // 룰렛에 당첨된 쿠폰 발행성공이 존재하면 'Y'로 설정
        try {
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
			queryParams.set("CUST_ID", params.getString("id"));
			// PRIZE_YN is only added when the drawn prize was also issued; otherwise the key is
			// left out of the update parameters.
			if(isPrize && isuPrize) {
				queryParams.set("PRIZE_YN", "Y");
			}
        	dao.update("roulette.updateCustStampRoulInfo", queryParams);
        } catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
        
        // 스탬프 정보 적립 통계
        modifyStatistics(params.getString("service"), stampRoulInfo.getString("MCNT_ID"), params.getString("id"));
        // The outcome goes back to the caller through params: existCpn means a prize was drawn and
        // issued, and existBnft means a benefit was added and at least one benefit issue
        // succeeded.
        params.set("existCpn", isPrize && isuPrize ? "Y" : "N");
        params.set("existBnft", isBnft && isuBnft ? "Y" : "N");
    }
    
    
    /**
     * 고객스탬핑 - 스탬프룰렛 정보 DB 존재유무 확인 후 없으면 등록
     * @param params
     */
    @Transactional(rollbackFor={Exception.class})
    public void registCustStampRouletteInfo(TAData params) {
    	// 스탬프 룰렛 true 시 통과
		TAData stampRoulInfo = getStampRouletteInfo(params);
		
		// 이벤트 유효기간 체크 - 이벤트시작이 현재 이후인 경우
        boolean notElapsedDateTime = false;
        try {
        	// The start time is joined from ST_DT and ST_TM and read as yyyyMMddHHmm. A parse
        	// failure becomes ER99, and a start still in the future becomes RT01.
        	notElapsedDateTime = DateUtil.isNotElapsedDateTime(stampRoulInfo.getString("ST_DT") + stampRoulInfo.getString("ST_TM"), "yyyyMMddHHmm");
        } catch(Exception e) {
			logger.error("StampRoulette Start Date format error. ["+stampRoulInfo.getString("ST_DT")+stampRoulInfo.getString("ST_TM")+"]", e);
			throw new ComBizException("ER99");
		}
			
		if(notElapsedDateTime) {
			logger.info("invalid StampRoulette Period. startDate : ["+stampRoulInfo.getString("ST_DT")+stampRoulInfo.getString("ST_TM")+"]");
			throw new ComBizException("RT01");
		}
			
		// 이벤트 유효기간 체크 - 이벤트종료가 현재 이전인 경우
		boolean elapsedDateTime = false;
		try {
			// Same check on EN_DT plus EN_TM. An end time already passed becomes RT02.
			elapsedDateTime = DateUtil.isElapsedDateTime(stampRoulInfo.getString("EN_DT") + stampRoulInfo.getString("EN_TM"), "yyyyMMddHHmm");
        } catch(Exception e) {
			logger.error("StampRoulette End Date format error. ["+stampRoulInfo.getString("EN_DT")+stampRoulInfo.getString("EN_TM")+"]", e);
			throw new ComBizException("ER99");
		}
			
		if(elapsedDateTime) {
			logger.info("invalid StampRoulette Period. endDate : ["+stampRoulInfo.getString("EN_DT")+stampRoulInfo.getString("EN_TM")+"]");
			throw new ComBizException("RT02");
		}
    	
    	// 고객스탬프룰렛 정보 DB조회
		TAData custStampRoulInfo = new TAData();
    	// Creates the customer row when missing. Unlike addStampRouletteInfo, this path does not
    	// run checkExpireDate afterwards.
    	try { 
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
        	custStampRoulInfo = dao.select("roulette.selectCustStampRoulInfo", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
    	// 고객 스탬핑이 처음인 경우 인서트
		if(custStampRoulInfo == null) {
			logger.info("First Stamping. custId : ["+params.getString("id")+"] funcKey : ["+params.getString("funckey")+"]");
			try { 
				TAData queryParams = new TAData(false);
				queryParams.set("SVC_CD", params.getString("service"));
				queryParams.set("CUST_ID", params.getString("id"));
				queryParams.set("FUNC_KEY", params.getString("funckey"));
				queryParams.set("CREAT_DT", DateUtil.getCurrentDate());
				queryParams.set("CREAT_TM", DateUtil.getCurrentTime());
	        	dao.insert("roulette.insertCustStampRoulInfo", queryParams);
	        } catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		}
    }
    
    /**
     * 스탬프 이벤트 (고객스탬프룰렛) 정보 등록 및 유효기간 체크
     * @param params
     */
	@Transactional(rollbackFor={Exception.class})
    public void addStampRouletteInfo(TAData params) {
		// 스탬프 룰렛 true 시 통과
		getStampRouletteInfo(params);
    	
    	// 고객스탬프룰렛 정보 DB조회
		TAData custStampRoulInfo = new TAData();
    	// The roulette lookup above is only called for its RT03 and RT05 checks, and its result is
    	// not kept. This step ensures the customer row exists before the expiry check reads it.
    	try { 
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
        	custStampRoulInfo = dao.select("roulette.selectCustStampRoulInfo", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
    	// 고객 스탬핑이 처음인 경우 인서트
		if(custStampRoulInfo == null) {
			logger.info("First Stamping. custId : ["+params.getString("id")+"] funcKey : ["+params.getString("funckey")+"]");
			try { 
				TAData queryParams = new TAData(false);
				queryParams.set("SVC_CD", params.getString("service"));
				queryParams.set("CUST_ID", params.getString("id"));
				queryParams.set("FUNC_KEY", params.getString("funckey"));
				queryParams.set("CREAT_DT", DateUtil.getCurrentDate());
				queryParams.set("CREAT_TM", DateUtil.getCurrentTime());
	        	dao.insert("roulette.insertCustStampRoulInfo", queryParams);
	        } catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		}
		
		// 스탬프 고객스태핑으로부터 유효기간 체크 
		checkExpireDate(params);
    }
	
	/**
	 * 고객스탬프 유효기간 체크
	 * @param params
	 * @return 고객 스탬프 룰렛 정보
	 */
	private TAData checkExpireDate(TAData params) {
		// Reads the customer row through getCustStampRouletteInfo, so a missing row gives RT04.
		// The deadline uses the same code 0 to 5 rules as the listing, but an expired entry throws
		// RT02 instead of being dropped.
		TAData custStampRoulInfo = getCustStampRouletteInfo(params);
		
		// 스탬프 유효기간 체크
		if(!StringUtils.equals(custStampRoulInfo.getString("EXP_DIV_CD"), "0")) {
			// 스탬프 유효기간 정보 조합
			String compareDateTime = "";
			if(StringUtils.equals(custStampRoulInfo.getString("EXP_DIV_CD"), "1")) {
				compareDateTime = custStampRoulInfo.getString("DSN_EXP_DT") + custStampRoulInfo.getString("DSN_EXP_TM");
			}
			// 유효기간 : 적립일(발행일)로부터
			else if(StringUtils.equals(custStampRoulInfo.getString("EXP_DIV_CD"), "2")) {
				compareDateTime = DateUtil.addMonth(custStampRoulInfo.getString("CREAT_DT"), custStampRoulInfo.getInt("EXP_DIV_VAL")) + "2359";
			}
			// 유효기간 : 적립일(발행일)부터
			else if(StringUtils.equals(custStampRoulInfo.getString("EXP_DIV_CD"), "3")) {
				compareDateTime = DateUtil.addDay(custStampRoulInfo.getString("CREAT_DT"), custStampRoulInfo.getInt("EXP_DIV_VAL")) + "2359";
			}
			// 유효기간 : 최종 적립일로부터
			else if(StringUtils.isNotBlank(custStampRoulInfo.getString("LST_ACCU_DT")) && StringUtils.equals(custStampRoulInfo.getString("EXP_DIV_CD"), "4")) {
				compareDateTime = DateUtil.addMonth(custStampRoulInfo.getString("LST_ACCU_DT"), custStampRoulInfo.getInt("EXP_DIV_VAL")) + "2359";
			}
			// 유효기간 : 최종 적립일부터
			else if(StringUtils.isNotBlank(custStampRoulInfo.getString("LST_ACCU_DT")) && StringUtils.equals(custStampRoulInfo.getString("EXP_DIV_CD"), "5")) {
				compareDateTime = DateUtil.addDay(custStampRoulInfo.getString("LST_ACCU_DT"), custStampRoulInfo.getInt("EXP_DIV_VAL")) + "2359";
			}
			
			if(DateUtil.isElapsedDateTime(compareDateTime, "yyyyMMddHHmm")) {
				logger.error("invalid Period. expireCal : [" + compareDateTime + "]");
                throw new ComBizException("RT02");
			}
		}
		
		return custStampRoulInfo;
	}
	
	/**
	 * 쿠폰의 유효기간이 정상인지 체크한다.
	 * @param couponInfo 스탬프에 등록된 쿠폰정보
	 * @return 쿠폰의 유효기간이 지나지 않은 경우 true
	 */
	private boolean isValidCoupon(TAData couponInfo) {
		// Only coupons with EXP_DAY_CALC_DIV_CD 1 are checked, against DSN_EXP_DT plus DSN_EXP_TM
		// in yyyyMMddHHmmss form. Every other code counts as valid.
		String couponCode = couponInfo.getString("CPN_CD");
		// 쿠폰 유효기간 체크
		// 1.  발행처리가 되지 않았을 때의 쿠폰의 만료기간
		// 1-1 만료기간이 지난 경우에만 발행제한이 된다.
		if(StringUtils.equals(couponInfo.getString("EXP_DAY_CALC_DIV_CD"), "1")) {
			if(DateUtil.isElapsedDateTime(couponInfo.getString("DSN_EXP_DT") + couponInfo.getString("DSN_EXP_TM"), "yyyyMMddHHmmss")) {
				logger.warn("Coupon expire date is issued when no processing has elapsed. coupon code=" + couponCode +", issue end date and time="+couponInfo.getString("DSN_EXP_DT") + couponInfo.getString("DSN_EXP_TM"));
				return false;
			}
		}
		
		return true;
	}
	
    /**
     * 스탬프 적립 일별/월별 통계 추가
     * @param svcCd 서비스코드
     * @param mcntId 가맹점 아이디
     * @param custId 고객 아이디
     */
    private void modifyStatistics(String svcCd, String mcntId, String custId) {
    	// Adds one count to a daily and a monthly statistics row for the service, merchant and
    	// customer, using the current date and time.
    	String curDt = DateUtil.getCurrentDate();
    	String curTm = DateUtil.getCurrentTime();
		String timezone = "";
		
		/** 일별 적립 이력 **/
		try { 
			TAData queryParams = new TAData(false);
        	queryParams.set("SVC_CD", svcCd);
        	queryParams.set("MCNT_ID", mcntId);
        	queryParams.set("CUST_ID", custId);
        	queryParams.set("ACCU_DT", curDt);                                          			//적립일자
        	// ACCU_TM keeps the first two characters of the current time, and the same two
        	// characters give the hour used for the bucket below.
        	queryParams.set("ACCU_TM", StringUtils.substring(curTm, 0, 2));    					//적립시
        	queryParams.set("DOW_DIV_CD",  DateUtil.getDay(curDt));        						//요일구분코드
        	
        	// Hours 6 to 11 map to 1, 12 to 17 to 2, 18 to 23 to 3, and 0 to 5 to 4. For example,
        	// a time starting with 14 gives hour 14 and bucket 2.
        	int hour = Integer.parseInt(StringUtils.substring(curTm, 0, 2));
        	if(hour >= 6 && hour < 12) {
        		timezone = "1";
        	} else if (hour >= 12 && hour < 18) {
        		timezone = "2";
        	} else if (hour >= 18) {
        		timezone = "3";
        	} else {	// 00~05시
        		timezone = "4";
        	}
        	queryParams.set("TMZONE_DIV_CD", timezone);        									//시간대 구분 코드
        	queryParams.set("ACCU_CNT", 1);                		 								//적립건수
        	
			dao.insert("roulette.updateDayAccuSttsHis", queryParams);
        } catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		/** 월별 적립 이력 **/
        try {
        	TAData queryParams = new TAData(false);
        	queryParams.set("SVC_CD", svcCd);
        	queryParams.set("MCNT_ID", mcntId);
        	queryParams.set("CUST_ID", custId);
        	// The month key is the first six characters of the current date string.
        	queryParams.set("ACCU_MONTH", StringUtils.substring(curDt, 0, 6));  					//적립 년월
        	queryParams.set("ACCU_CNT", 1);                		 									//적립건수
        	
			dao.insert("roulette.updateMonthAccuSttsHis", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
    }
    
    /**
     * 가맹점별 등록된 스탬프 조회
     * @param serviceCode 서비스 코드
     * @param merchantId 가맹점 ID
     * @return List<TAData>
     */
    public List<TAData> getStampRouletteListByMerchant(String serviceCode, String merchantId) {
    	// Returns the roulette rows registered for one service and merchant, as the select returns
    	// them.
    	List<TAData> stampRouletteList = null;
    	try {
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", serviceCode);
			queryParams.set("MCNT_ID", merchantId);
			stampRouletteList = dao.selectList("roulette.selectStampRouletteListByMerchant", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		return stampRouletteList;
    }
    
	
	/**
	 * 고객스탬핑 - 인증정보 등록
	 * @param params
	 * @param result 인증 결과
	 */
	@Transactional(rollbackFor={Exception.class})
	public void registAuthenticateTemporaryHis(TAData params, TAData result) {
		// Stores the auth result fields with the service, funckey and customer. issueCoupon reads
		// them back through getAuthenticateTemporaryHis for S-type roulettes.
		try { 
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
			queryParams.set("CUST_ID", params.getString("id"));
			queryParams.set("AUTH_DIV", result.getString("authDiv"));
			queryParams.set("BRND_ID", result.getString("brand"));
			queryParams.set("MCNT_ID", result.getString("merchant"));
			queryParams.set("STAMP_NO", result.getString("stamp"));
			queryParams.set("TOKEN", result.getString("token"));
        	dao.insert("roulette.insertCustAuthTempHis", queryParams);
        } catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}
	
	/**
	 * 고객스탬핑 - 고객 인증정보 조회
	 * @param params
	 * @return 고객 인증정보
	 */
	public TAData getAuthenticateTemporaryHis(TAData params) {
		// Returns whatever the select yields. issueCoupon treats both null and an empty record as
		// missing.
		TAData custAuthTempHis = null;
		try { 
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
			queryParams.set("CUST_ID", params.getString("id"));
			custAuthTempHis = dao.select("roulette.selectCustAuthTempHis", queryParams);
        } catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return custAuthTempHis;
	}
	
	/**
	 * 고객스탬핑 - 고객 인증정보 제거
	 * @param custAuthTempHis
	 */
	@Transactional(rollbackFor={Exception.class})
	public void removeAuthenticateTemporaryHis(TAData custAuthTempHis) {
		try { 
			// The given map is passed directly as the delete statement's parameters, so a record
			// read by getAuthenticateTemporaryHis can be passed back unchanged.
			dao.delete("roulette.deleteCustAuthTempHis", custAuthTempHis);
        } catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}
}
