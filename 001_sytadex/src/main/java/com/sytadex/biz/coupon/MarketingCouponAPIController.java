/*
 * Exposes coupon endpoints that move coupons between customers, list transfer history, list a
 * brand's coupons and list coupon issue and use history. Each handler checks its required fields
 * first and raises ComBizException "P001" when one is missing. It then checks the service key with
 * the fixed function code "FCS" and copies the resolved service name into params. Finally it calls
 * MarketingCouponService and turns the returned rows into maps under camelCase keys, which go into
 * the Model.
 */
package com.sytadex.biz.coupon;

import com.sytadex.biz.common.CommonService;
import com.sytadex.common.exception.BadRequestException;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.resolver.RequestParams;
import com.sytadex.common.util.TAData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/fcs/api")
public class MarketingCouponAPIController {
	private static final Logger logger = LoggerFactory.getLogger(MarketingCouponAPIController.class);
	
	@Autowired
	CommonService commonService;
	
	@Autowired
	MarketingCouponService marketingCouponService;
	
	@RequestMapping(value = "/transfer/coupons", method = RequestMethod.POST)
	public void transferCoupons(@RequestParams TAData params, Model model) {
		// 서비스 체크
		String key = params.getString("key");
		// The key is read before it is checked, but it is only used after this blank check passes.
		if (!params.containsKey("key") || StringUtils.isBlank(key)) {
			logger.error("key is required.");
			throw new ComBizException("P001");
		}
		
		TAData service = commonService.checkService(key, "FCS");
		params.set("service", service.getString("service"));
		
		// 양도자 체크
		if (!params.containsKey("fromId") || StringUtils.isBlank(params.getString("fromId"))) {
			logger.error("fromId is required.");
			throw new ComBizException("P001");
		}
		commonService.checkCustomer(key, params.getString("fromId"), "FCS");
		
		// 양수자 체크
		if (!params.containsKey("toId") || StringUtils.isBlank(params.getString("toId"))) {
			logger.error("toId is required.");
			throw new ComBizException("P001");
		}
		// If the recipient is not yet registered, signalled by "N", it is registered on the spot.
		// This happens before the same-id check below, so a request later rejected for other
		// reasons may still have registered toId.
		String dup = commonService.duplicateCheckCustomer(key, params.getString("toId"), "FCS");
		if(StringUtils.equals(dup, "N")) {
			commonService.registCustomer(key, params.getString("toId"), "FCS");
		}

		// A customer cannot transfer coupons to themselves; this is reported as P000, not P001.
		if (StringUtils.equals(params.getString("fromId"), params.getString("toId"))) {
			logger.error("user id is equals.");
			throw new ComBizException("P000");
		}
		
		List<TAData> coupons = (List<TAData>) params.get("coupons");
		// A transfer holds between one and ten coupons. For example, an absent list, an empty list
		// or eleven entries all give P001.
		if (coupons == null || coupons.size() == 0 || coupons.size() > 10) {
			logger.error("coupons is required or too many coupons.");
			throw new ComBizException("P001");
		}
		
		// Every entry is checked before anything is transferred, so one blank couponNo rejects the
		// whole request with BadRequestException. Nothing is transferred in that case.
		for (int i = 0; i < coupons.size(); i++) {
			TAData coupon = coupons.get(i);
			
			if (StringUtils.isBlank(coupon.getString("couponNo"))) {
				logger.error("coupons-couponNo is empty.");
				throw new BadRequestException("coupons-couponNo is empty.");
			}
		}

		marketingCouponService.transferCoupons(service, params);
	}
	
	@RequestMapping(value = "/transfer/history", method = RequestMethod.POST)
	public void getTransferHistory(@RequestParams TAData params, HttpServletRequest request, Model model) {		
		// 서비스 체크
		if (!params.containsKey("key") || StringUtils.isBlank(params.getString("key"))) {
			logger.error("key is required.");
			throw new ComBizException("P001");
		}
		
		// At least one of fromId and toId is required; either one alone is enough.
		if ((!params.containsKey("fromId") || StringUtils.isBlank(params.getString("fromId")))
				&& (!params.containsKey("toId") || StringUtils.isBlank(params.getString("toId")))) {
			logger.error("fromId or toId is required.");
			throw new ComBizException("P001");
		}
		
		// sort may be omitted, but if given it must be exactly "1" or "2". Any other value, such
		// as "3", gives P000.
		if(StringUtils.isNotBlank(params.getString("sort"))) {
			if(!StringUtils.equals(params.getString("sort"), "1") && !StringUtils.equals(params.getString("sort"), "2")) {
				logger.error("invalid sort type");
				throw new ComBizException("P000");
			}
		}
		
		// All field checks above run before the service lookup, so malformed requests fail without
		// a service call.
		String serviceKey = params.getString("key");
		TAData service = commonService.checkService(serviceKey, "FCS");
		params.set("service", service.getString("service"));
		
		// 양도자ID 체크
		String fromCustId = "";
		// Each id is checked as a customer only when it was supplied. The variables just hold the
		// id for that check.
		if (params.containsKey("fromId") && StringUtils.isNotBlank(params.getString("fromId"))) {
			fromCustId = params.getString("fromId");
			commonService.checkCustomer(serviceKey, fromCustId, "FCS");
		}
		
		// 양수자ID 체크
		String toCustId = "";
		if (params.containsKey("toId") && StringUtils.isNotBlank(params.getString("toId"))) {
			toCustId = params.getString("toId");
			commonService.checkCustomer(serviceKey, toCustId, "FCS");
		}

		// 쿠폰양도내역 조회
		List<TAData> transferList = marketingCouponService.getCustStampCardTransferHist(params);
		
		List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();
		
		if (transferList != null && transferList.size() > 0) {
			for (TAData his : transferList) {
				TAData row = new TAData(false);
				row.set("date", his.getString("PROC_DT"));
				row.set("time", his.getString("PROC_TM"));
				row.set("fromId", his.getString("FROM_CUST_ID"));
				row.set("toId", his.getString("TO_CUST_ID"));
				
				List<Map<String, Object>> trsfCpnList = new ArrayList<Map<String, Object>>();
				
				if (StringUtils.isNotBlank(his.getString("CPN_ISU_NO"))) {
					// CPN_ISU_NO holds the transferred coupon numbers joined with "^". For example,
					// "A1^B2" yields tokens "A1" and "B2", and each is looked up on its own.
					StringTokenizer st = new StringTokenizer(his.getString("CPN_ISU_NO"), "^");
					// One getIssueCoupon call is made per token, so a row listing three coupons
					// costs three calls.
					if (st != null) {
						while(st.hasMoreTokens()){
							String token = st.nextToken();
							
							TAData isuCpnInfo = commonService.getIssueCoupon(serviceKey, token, "FCS");
							List<TAData> resIsuCpnList = (List<TAData>) isuCpnInfo.get("coupons");
	
							// 조회된 쿠폰 정보만 출력
							for (TAData cpnInfo : resIsuCpnList) {
								TAData cpn = new TAData(false);
								cpn.set("couponNo", token);
								cpn.set("name", cpnInfo.getString("name"));
								cpn.set("status", cpnInfo.getString("status"));
								cpn.set("expDate", cpnInfo.getString("expDate"));
								cpn.set("expTime", cpnInfo.getString("expTime"));
	
								trsfCpnList.add(cpn.toMap());
							}
						}
					}
				}

				// The coupon list is always set, even when CPN_ISU_NO is blank, in which case it
				// is empty.
				row.set("trsfCpnList", trsfCpnList);
				outputList.add(row.toMap());
			}
		}
		
		model.addAttribute("historyList", outputList);
	}

	@RequestMapping(value = "/brand/coupons", method = RequestMethod.POST)
	public void getBrandCoupons(@RequestParams TAData params, Model model) {
		// 서비스 체크
		if (!params.containsKey("key") || StringUtils.isBlank(params.getString("key"))) {
			logger.error("key is required.");
			throw new ComBizException("P001");
		}
		
		// 브랜드 아이디
		if (!params.containsKey("brandId") || StringUtils.isBlank(params.getString("brandId"))) {
			logger.error("brandId is required.");
			throw new ComBizException("P001");
		}
		
		String serviceKey = params.getString("key");
		TAData service = commonService.checkService(serviceKey, "FCS");
		params.set("service", service.getString("service"));
		
		// The service name is read back from params, where it was just stored.
		List<TAData> brandCouponList = marketingCouponService.getBrandCoupons(params.getString("service"), params.getString("brandId"));
		List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();
		
		for (TAData info : brandCouponList){
			Map<String, Object> row = new HashMap<String, Object>();
			
			row.put("couponId", info.getString("FUNC_KEY"));
			row.put("couponName", info.getString("FUNC_NM"));
			row.put("startDate", info.getString("ST_DT"));
			row.put("endDate", info.getString("EN_DT"));
			row.put("imgUrl", info.getString("CPN_IMG_URL"));
			row.put("imgDtlUrl", info.getString("CPN_IMG_DTL_URL"));
			row.put("type", info.getString("CPN_DIV_CD"));
			
			// CPN_VAL_INFO is put under a key chosen by CPN_DIV_CD: "1" gives dcRate, "2" gives
			// amount and "3" gives productName. For example, type "2" with value "1000" gives
			// amount "1000". Any other code adds only type.
			if(StringUtils.equals(info.getString("CPN_DIV_CD"), "1")) {
				row.put("dcRate", info.getString("CPN_VAL_INFO"));
			}else if(StringUtils.equals(info.getString("CPN_DIV_CD"), "2")) {
				row.put("amount", info.getString("CPN_VAL_INFO"));
			}else if(StringUtils.equals(info.getString("CPN_DIV_CD"), "3")) {
				row.put("productName", info.getString("CPN_VAL_INFO"));
			}
			
			outputList.add(row);
		}
		
		model.addAttribute("list", outputList);
	}
	
	@RequestMapping(value = "/coupons/history", method = RequestMethod.POST)
	public void getCouponsHistory(@RequestParams TAData params, Model model) {		
		// 서비스 체크
		if (!params.containsKey("key") || StringUtils.isBlank(params.getString("key"))) {
			logger.error("key is required.");
			throw new ComBizException("P001");
		}
		
		// 유저 아이디 또는 브랜드 아이디
		if ((!params.containsKey("userId") || StringUtils.isBlank(params.getString("userId")))
				&& (!params.containsKey("brandId") || StringUtils.isBlank(params.getString("brandId")))) {
			logger.error("userId or brandId is required.");
			throw new ComBizException("P001");
		}
		
		// 조회 타입 기본값
		if (!params.containsKey("type") || StringUtils.isBlank(params.getString("type"))) {
			params.set("type", "1");
		}
		
		String serviceKey = params.getString("key");
		TAData service = commonService.checkService(serviceKey, "FCS");
		params.set("service", service.getString("service"));
		
		// couponId is optional and is passed on as read, without a check.
		List<TAData> couponsHistoryList = marketingCouponService.getCouponsHistory(params.getString("service"), params.getString("brandId"), params.getString("userId"), params.getString("type"), params.getString("couponId"));
		List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();
		
		for (TAData info : couponsHistoryList) {
			Map<String, Object> row = new HashMap<String, Object>();
			
			row.put("brandId", info.getString("BRND_ID"));
			row.put("userId", info.getString("CUST_ID"));
			row.put("couponNo", info.getString("CPN_UNQ_NO"));
			row.put("couponId", info.getString("FUNC_KEY"));
			row.put("couponName", info.getString("FUNC_NM"));
			row.put("imgUrl", info.getString("CPN_IMG_URL"));
			row.put("imgDtlUrl", info.getString("CPN_IMG_DTL_URL"));
			row.put("status", info.getString("CPN_ISU_STAT_CD"));
			row.put("issueDate", info.getString("ISU_DT"));
			row.put("issueTime", info.getString("ISU_TM"));
			row.put("expiryDate", info.getString("EXP_DT"));
			row.put("expiryTime", info.getString("EXP_TM"));
			row.put("useDate", info.getString("USE_DT"));
			row.put("useTime", info.getString("USE_TM"));
			row.put("useDivCd", info.getString("USE_DIV_CD"));
			row.put("useMerchant", info.getString("MCNT_ID"));
			row.put("useMerchantName", info.getString("USE_MCNT_NM"));
			row.put("stampNo", info.getString("STAMP_NO"));
			row.put("cancelDate", info.getString("CNCL_DT"));
			row.put("cancelTime", info.getString("CNCL_TM"));
			row.put("dupleIssueYn", info.getString("DUP_ISU_YN"));
			row.put("dupleIssueCnt", info.getString("DUP_ISU_CNT"));
			row.put("type", info.getString("CPN_DIV_CD"));
			
			// Uses the same CPN_DIV_CD mapping as the brand coupon list.
			if(StringUtils.equals(info.getString("CPN_DIV_CD"), "1")) {
				row.put("dcRate", info.getString("CPN_VAL_INFO"));
			}else if(StringUtils.equals(info.getString("CPN_DIV_CD"), "2")) {
				row.put("amount", info.getString("CPN_VAL_INFO"));
			}else if(StringUtils.equals(info.getString("CPN_DIV_CD"), "3")) {
				row.put("productName", info.getString("CPN_VAL_INFO"));
			}
					
			outputList.add(row);
		}
		
		model.addAttribute("list", outputList);
	}
}
