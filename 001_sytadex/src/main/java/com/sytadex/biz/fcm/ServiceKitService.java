package com.sytadex.biz.fcm;

import com.sytadex.biz.card.CardService;
import com.sytadex.biz.common.CommonService;
import com.sytadex.biz.coupon.MarketingCouponService;
import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.DateUtil;
import com.sytadex.common.util.TAData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Coupon and stamp card lookups for the gateway. Stamp card coupons come from CardService, and
 * marketing coupons from MarketingCouponService. When both sources return rows, they are merged
 * into one newest-first list.
 */
@Service("serviceKitService")
public class ServiceKitService {

	private static final Logger logger = LoggerFactory.getLogger(ServiceKitService.class);
	
    /* 공통  */
    @Autowired
    CommonService commonService;
    
    /* 카드 */
    @Autowired
    CardService cardService;
    
   	/* 마케팅 */
    @Autowired
    MarketingCouponService couponService;
    
    @Resource(name="commonDao")
    private CommonDao dao;
    
    /**
     * Writes the function code, function key and OTP count onto the caller's linkHis and saves it.
     * The caller's object keeps these keys afterwards. Any DB failure becomes C999, and because it
     * is rethrown, the transaction rolls back.
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateFunctionInfo(TAData linkHis, String funcCd, String funcKey, int otpCnt) {
    	try {
    		
    		linkHis.set("LINK_FUNC_CD", funcCd);
    		linkHis.set("LINK_FUNC_KEY", funcKey);
    		linkHis.set("OTP_CNT", otpCnt);

			dao.update("gateway.updateLinkHisForFunction", linkHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
    }
    
    /**
     * 고객의 사용가능한 쿠폰 조회 (카드, 마케팅 합집합)
     * @param params
     * @return
     */
    public List<TAData> getCustCouponList(TAData params) {
    	// 스탬프 카드 쿠폰 조회 
    	List<TAData> stampCardCoupons = cardService.getCustCouponList(params);
			
    	// 통합센터가 지정된 경우에만 마케팅 쿠폰 조회
    	if(params.containsKey("qv") && StringUtils.equals(params.getString("qv"), "2")){
    		// 마케팅 쿠폰 조회
        	List<TAData> marketingCoupons = couponService.getCoupons(params.getString("service"), params.getString("id"), null, "1", null);
        	
        	// 이중 조회된 경우 	
        	if(stampCardCoupons != null && stampCardCoupons.size() > 0 && marketingCoupons != null && marketingCoupons.size() > 0) { 
        		// Merging happens only when both sources returned rows. Both kinds are turned into
        		// plain maps with a shared "datetime" key so they can be sorted together.
        		List<Map<String, Object>> sortList = new ArrayList<Map<String, Object> >(); 
        		
	        	for (TAData coupon : stampCardCoupons) { // 스탬프 카드 쿠폰 처리 
          			Map<String, Object> row = new HashMap<String, Object>();
          			
          			// Stamp card coupons already use the output key names, so every key is copied
          			// unchanged.
          			Iterator<String> iter = coupon.keySet().iterator();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        Object value = coupon.get(key);
                        row.put(key, value);
                     }
                     // The sort key is issue date followed by issue time, compared as text. The
                     // order is chronological only if both parts are fixed-width.
                     row.put("datetime", coupon.getString("issueDate")+coupon.getString("issueTime"));
                     sortList.add(row);
          	    }
	        	
        		for (TAData coupon : marketingCoupons) { // 마케팅 쿠폰 처리 
        			Map<String, Object> row = new HashMap<String, Object>();
        			
                	// Marketing rows are renamed from DB column names to the stamp card key names.
                	// funcCd "FCS" marks them as marketing coupons.
                	row.put("funcCd", "FCS"); // 기능 Code(FCS : 마케팅쿠폰 기능코드)  
                	row.put("issueNo", coupon.getString("CPN_UNQ_NO")); // 쿠폰 고유번호
                	row.put("code", coupon.getString("CPN_CD")); // 쿠폰 코드
                	row.put("name", coupon.getString("CPN_NM")); // 쿠폰 명  
                	row.put("divide", coupon.getString("CPN_DIV_CD")); // 쿠폰 구분 코드
                	row.put("description", commonService.convertSpecialCharacters(coupon.getString("CPN_DESC"))); // 쿠폰 설명  
                	row.put("imgUrl", coupon.getString("CPN_IMG_URL")); // 쿠폰 이미지 URL  
                	row.put("imgDetailUrl", coupon.getString("CPN_IMG_DTL_URL")); // 쿠폰 상세 이미지  URL  
                	row.put("no", coupon.getString("CPN_ISU_NO")); // 쿠폰 발급 번호 
                	row.put("issueDate", coupon.getString("ISU_DT")); // 쿠폰 발급 일자  
                	row.put("issueTime",  coupon.getString("ISU_TM")); // 쿠폰 발급 시간  
                	row.put("status", coupon.getString("CPN_ISU_STAT_CD")); // 쿠폰 발급 상태 코드
                	row.put("expDate", coupon.getString("EXP_DT")); // 쿠폰 만료 일자  
                	row.put("expTime", coupon.getString("EXP_TM")); // 쿠폰 만료 시간  
                	// Only merged rows carry "datetime". The single-source branches below return
                	// rows without it.
                	row.put("datetime", coupon.getString("ISU_DT")+coupon.getString("ISU_TM"));
                	
                    sortList.add(row);
        		}
        		
        		// Newest first. Collections.sort is stable, so rows with equal datetime keep
        		// stamp-card-before-marketing order.
        		Collections.sort(sortList, new CompareDesc()); 
        		
        		List<TAData> sortedList = new ArrayList<TAData>();
        		
        		for (Map<String, Object> row : sortList) { // Map -> TAData
        			TAData r = new TAData(row);
        			sortedList.add(r);
        		}
        		
        		return sortedList;	
        		
        		
        	} else if(stampCardCoupons != null && stampCardCoupons.size() > 0) { // 스탬프 카드 쿠폰만 조회
        		// Returned exactly as CardService gave it, with no renaming and no "datetime".
        		return stampCardCoupons;
        	} else { // 마케팅 쿠폰만 조회 또는 조회 결과 없음
        		// This branch never returns null: with no rows from either source the list is
        		// empty. When qv is not "2", the stamp card result is returned as is and may be
        		// null.
        		List<TAData> returnList = new ArrayList<TAData>();
        		
        		if(marketingCoupons != null && marketingCoupons.size() > 0) 
        			for (TAData coupon : marketingCoupons) {
        			
        				// Same key mapping as the merged branch, minus "datetime". Keep the two
        				// mappings in step.
        				TAData row = new TAData();
        	        	row.set("funcCd", "FCS"); // 기능 Code(FCS : 마케팅쿠폰 기능코드)  
        	        	row.set("issueNo", coupon.getString("CPN_UNQ_NO")); // 쿠폰 고유번호
        	        	row.set("code", coupon.getString("CPN_CD")); // 쿠폰 코드
        	        	row.set("name", coupon.getString("CPN_NM")); // 쿠폰 명  
        	        	row.set("divide", coupon.getString("CPN_DIV_CD")); // 쿠폰 구분 코드
        	        	row.set("description", commonService.convertSpecialCharacters(coupon.getString("CPN_DESC"))); // 쿠폰 설명  
        	        	row.set("imgUrl", coupon.getString("CPN_IMG_URL")); // 쿠폰 이미지 URL  
        	        	row.set("imgDetailUrl", coupon.getString("CPN_IMG_DTL_URL")); // 쿠폰 상세 이미지  URL  
        	        	row.set("no", coupon.getString("CPN_ISU_NO")); // 쿠폰 발급 번호 
        	        	row.set("issueDate", coupon.getString("ISU_DT")); // 쿠폰 발급 일자  
        	        	row.set("issueTime",  coupon.getString("ISU_TM")); // 쿠폰 발급 시간  
        	        	row.set("status", coupon.getString("CPN_ISU_STAT_CD")); // 쿠폰 발급 상태 코드
        	        	row.set("expDate", coupon.getString("EXP_DT")); // 쿠폰 만료 일자  
        	        	row.set("expTime", coupon.getString("EXP_TM")); // 쿠폰 만료 시간  
        	        	
        	        	returnList.add(row);
        			}
            	
                return returnList;
        	}    		
    	}
    	
		// 통합센터가 지정되지 않은 경우에는 스탬프 쿠폰(카드)만 조회
    	return stampCardCoupons; 
    }
    
    /**
     * Sorts by "datetime" descending. A missing value counts as an empty string, so such rows sort
     * last. The cast assumes the value is a String, which holds for rows built in this class.
     */
    static class CompareDesc implements Comparator<Map<String, Object>> {
        // 내림차순

        @Override
        public int compare(Map<String, Object> o1, Map<String, Object> o2) {
        	String s1 = ""; String s2 = "";
        	
        	if(o1.get("datetime") != null) s1 = (String)o1.get("datetime"); 
        	if(o2.get("datetime") != null) s2 = (String)o2.get("datetime");
        	
            // Swapping the arguments turns ascending string order into descending.
            return s2.compareTo(s1);
        }
    }
    
    /**
     * 고객의 사용불가능한 쿠폰 조회(카드, 마케팅)
     * @param params
     * @param month
     * @return
     */
    public List<TAData> getCustUnusableCouponList(TAData params, int month) {
    	// 스탬프 카드 쿠폰 조회 
    	List<TAData> stampCardCoupons = cardService.getCustUnusableCouponList(params, month);
    	
    	// qv 가 2인 경우에만(통합센터가 지정된 경우에만) 마케팅 쿠폰 조회 
    	if(params.containsKey("qv") && StringUtils.equals(params.getString("qv"), "2")){
    		// 마케팅 쿠폰 조회
        	List<TAData> marketingCoupons = couponService.getUnusableCoupons(params.getString("service"), params.getString("id"), month);
        	
        	// 이중 조회된 경우 	
        	if(stampCardCoupons != null && stampCardCoupons.size() > 0 && marketingCoupons != null && marketingCoupons.size() > 0) { 
        		// Same merge, sort and mapping as getCustCouponList. Only the source calls and the
        		// month window differ, so changes belong in both methods.
        		List<Map<String, Object>> sortList = new ArrayList<Map<String, Object> >(); 
        		
	        	for (TAData coupon : stampCardCoupons) { // 스탬프 카드 쿠폰 처리 
          			Map<String, Object> row = new HashMap<String, Object>();
          			
          			Iterator<String> iter = coupon.keySet().iterator();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        Object value = coupon.get(key);
                        row.put(key, value);
                     }
                     row.put("datetime", coupon.getString("issueDate")+coupon.getString("issueTime"));
                     sortList.add(row);
          	    }
	        	
        		for (TAData coupon : marketingCoupons) { // 마케팅 쿠폰 처리 
        			Map<String, Object> row = new HashMap<String, Object>();
        			
                	row.put("funcCd", "FCS"); // 기능 Code(FCS : 마케팅쿠폰 기능코드)  
                	row.put("issueNo", coupon.getString("CPN_UNQ_NO")); // 쿠폰 고유번호
                	row.put("code", coupon.getString("CPN_CD")); // 쿠폰 코드
                	row.put("name", coupon.getString("CPN_NM")); // 쿠폰 명  
                	row.put("divide", coupon.getString("CPN_DIV_CD")); // 쿠폰 구분 코드
                	row.put("description", commonService.convertSpecialCharacters(coupon.getString("CPN_DESC"))); // 쿠폰 설명  
                	row.put("imgUrl", coupon.getString("CPN_IMG_URL")); // 쿠폰 이미지 URL  
                	row.put("imgDetailUrl", coupon.getString("CPN_IMG_DTL_URL")); // 쿠폰 상세 이미지  URL  
                	row.put("no", coupon.getString("CPN_ISU_NO")); // 쿠폰 발급 번호 
                	row.put("issueDate", coupon.getString("ISU_DT")); // 쿠폰 발급 일자  
                	row.put("issueTime",  coupon.getString("ISU_TM")); // 쿠폰 발급 시간  
                	row.put("status", coupon.getString("CPN_ISU_STAT_CD")); // 쿠폰 발급 상태 코드
                	row.put("expDate", coupon.getString("EXP_DT")); // 쿠폰 만료 일자  
                	row.put("expTime", coupon.getString("EXP_TM")); // 쿠폰 만료 시간  
                	row.put("datetime", coupon.getString("ISU_DT")+coupon.getString("ISU_TM"));
                	
                    sortList.add(row);
        		}
        		
        		Collections.sort(sortList, new CompareDesc()); 
        		
        		List<TAData> sortedList = new ArrayList<TAData>();
        		
        		for (Map<String, Object> row : sortList) { // Map -> TAData
        			TAData r = new TAData(row);
        			sortedList.add(r);
        		}
        		
        		return sortedList;	
        		
        		
        	} else if(stampCardCoupons != null && stampCardCoupons.size() > 0) { // 스탬프 카드 쿠폰만 조회
        		return stampCardCoupons;
        	} else { // 마케팅 쿠폰만 조회 또는 조회 결과 없음
        		List<TAData> returnList = new ArrayList<TAData>();
        		
        		if(marketingCoupons != null && marketingCoupons.size() > 0) 
        			for (TAData coupon : marketingCoupons) {
        			
        				TAData row = new TAData();
        	        	row.set("funcCd", "FCS"); // 기능 Code(FCS : 마케팅쿠폰 기능코드)  
        	        	row.set("issueNo", coupon.getString("CPN_UNQ_NO")); // 쿠폰 고유번호
        	        	row.set("code", coupon.getString("CPN_CD")); // 쿠폰 코드
        	        	row.set("name", coupon.getString("CPN_NM")); // 쿠폰 명  
        	        	row.set("divide", coupon.getString("CPN_DIV_CD")); // 쿠폰 구분 코드
        	        	row.set("description", commonService.convertSpecialCharacters(coupon.getString("CPN_DESC"))); // 쿠폰 설명  
        	        	row.set("imgUrl", coupon.getString("CPN_IMG_URL")); // 쿠폰 이미지 URL  
        	        	row.set("imgDetailUrl", coupon.getString("CPN_IMG_DTL_URL")); // 쿠폰 상세 이미지  URL  
        	        	row.set("no", coupon.getString("CPN_ISU_NO")); // 쿠폰 발급 번호 
        	        	row.set("issueDate", coupon.getString("ISU_DT")); // 쿠폰 발급 일자  
        	        	row.set("issueTime",  coupon.getString("ISU_TM")); // 쿠폰 발급 시간  
        	        	row.set("status", coupon.getString("CPN_ISU_STAT_CD")); // 쿠폰 발급 상태 코드
        	        	row.set("expDate", coupon.getString("EXP_DT")); // 쿠폰 만료 일자  
        	        	row.set("expTime", coupon.getString("EXP_TM")); // 쿠폰 만료 시간  
        	        	
        	        	returnList.add(row);
        			}
            	
                return returnList;
        	}    		
    	}
    	
		// qv 가 2가 아닌 경우에는 (통합센터가 지정되지 않은 경우) 스탬프 쿠폰(카드)만 null일 경우와 아닌 경우 구분 처리 없이 return
    	return stampCardCoupons; 
    }
    
    /**
	 * 가맹점 스탬프 카드 정보 조회 
	 * @param serviceCode
	 * @param merchantId
	 * @param userId
	 * @return
	 */
	public List<TAData> getMerchantStampCardList(String serviceCode, String merchantId, String userId) {
		// Looks up the merchant's stamp cards for the customer and adds an "expDate" to each card.
		List<TAData> stampCardList = null;
		
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", serviceCode);
			queryParams.set("MCNT_ID", merchantId);
			queryParams.set("CUST_ID", userId);

			stampCardList = dao.selectList("gateway.selectMerchantStampCardInfo", queryParams);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// An empty result is an error (SC05), so callers never receive an empty or null list.
		if(stampCardList == null || stampCardList.size() == 0) {
			logger.error("Unregistered stamp card. merchant id : ["+merchantId+"]");
			throw new ComBizException("SC05");
		} else { // expDate 설정
			for (TAData cardInfo : stampCardList) { 
				// Far-future default. It stays in place for EXP_DIV_CD "0", for any unlisted code,
				// and whenever the base date for a computed expiry is blank.
				String expDt = "29991231";				
				if(! StringUtils.equals(cardInfo.getString("EXP_DIV_CD"), "0")) { // 무제한 아닌 경우만 만료일자 설정 처리
					// Code "1" copies DSN_EXP_DT unchanged, even when it is blank.
					if(StringUtils.equals(cardInfo.getString("EXP_DIV_CD"), "1")) { // DSN에서 할당하는 경우
						expDt = cardInfo.getString("DSN_EXP_DT"); 
					} else {
						// Codes 2 to 5 all require CREAT_DT, even 4 and 5, which count from
						// LST_ACCU_DT instead. EXP_DIV_VAL is the number of months (2, 4) or days
						// (3, 5) to add.
						if(StringUtils.isNotBlank(cardInfo.getString("CREAT_DT")) && StringUtils.equals(cardInfo.getString("EXP_DIV_CD"), "2")) { // 개월수로 만료일자 설정
							// 카드 생성 일자로부터 개월수를 더한 일자 
							expDt = DateUtil.addMonth(cardInfo.getString("CREAT_DT"), cardInfo.getInt("EXP_DIV_VAL")); 
						} else if(StringUtils.isNotBlank(cardInfo.getString("CREAT_DT")) && StringUtils.equals(cardInfo.getString("EXP_DIV_CD"), "3")) { // 일수(day)로 만료일자 설정
							// 카드 생성 일자로부터  일수를 더한 일자 
							expDt = DateUtil.addDay(cardInfo.getString("CREAT_DT"), cardInfo.getInt("EXP_DIV_VAL")); 
						} else if(StringUtils.isNotBlank(cardInfo.getString("CREAT_DT")) && StringUtils.equals(cardInfo.getString("EXP_DIV_CD"), "4")) { // 최종 적립 일자로부터 개월 수로 만료 일자 처리
							// With no accumulation date yet, the card keeps the far-future
							// default.
							if(StringUtils.isNotBlank(cardInfo.getString("LST_ACCU_DT"))) {
								// 최종 적립 일자로부터 개월수를 더한 일자 
								expDt = DateUtil.addMonth(cardInfo.getString("LST_ACCU_DT"), cardInfo.getInt("EXP_DIV_VAL"));
							}
						} else if(StringUtils.isNotBlank(cardInfo.getString("CREAT_DT")) && StringUtils.equals(cardInfo.getString("EXP_DIV_CD"), "5")) { // 최종 적립 일자로부터 일수로 만료 일자 처리
							if(StringUtils.isNotBlank(cardInfo.getString("LST_ACCU_DT"))) {
								// 최종 적립 일자로부터 일수를 더한 일자 
								expDt = DateUtil.addDay(cardInfo.getString("LST_ACCU_DT"), cardInfo.getInt("EXP_DIV_VAL")); 
							}
						}
					}
				}
				
				// Written onto the row objects the DAO returned, which are the ones handed back.
				cardInfo.set("expDate", expDt);
			}	
		}
		
		return stampCardList;
	}
	
    /**
	 * 기능키로 스탬프 카드 적립 개수 정보 조회.
	 * @param serviceCode
	 * @param merchantId
	 * @param funcKey
	 * @param stampNo
	 * @return
	 */
	public int getMerchantStampCount(String serviceCode, String merchantId, String funcKey, String stampNo) {
		// Counts stamps for a function key and stamp number. DB errors become C999.
		int stampCount = 0;
		
		try {
			TAData queryParams = new TAData(false);
			
			queryParams.set("MCNT_ID", merchantId);
			queryParams.set("SVC_CD", serviceCode);
			queryParams.set("FUNC_KEY", funcKey);
			queryParams.set("STAMP_NO", stampNo);
			
			stampCount = dao.selectInt("gateway.selectMerchantStampCount", queryParams);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return stampCount;
	}
    
}
