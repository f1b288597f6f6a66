/*
 * Serves the coupon endpoints under /fcs: issuing, cancelling, listing, using, cancelling a use
 * and viewing coupons. Most handlers first pass the request's "key", with "FCS", to
 * commonService.checkService; the record it returns supplies the service code where one is needed.
 * They then delegate to MarketingCouponService and copy chosen fields of its results into the
 * Spring Model, so results leave only through model attributes. The list-based endpoints reject a
 * missing or empty "list" and cap it at 30 entries. The detail endpoints look up the issue record
 * by coupon number and add data from CommonService and, for brands, from
 * MarketingCouponManageService.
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

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/fcs")
public class MarketingCouponController {
	private static final Logger logger = LoggerFactory.getLogger(MarketingCouponController.class);
	
	/**
	 * The main delegate: every handler except getCouponDetail's brand lookup hands its work or
	 * lookups to this service.
	 */
	@Autowired MarketingCouponService myService;
	@Autowired MarketingCouponManageService manageService;
	@Autowired CommonService commonService;
	
	@RequestMapping(value="/coupons", method = RequestMethod.POST)
	public void issueCoupons(@RequestParams TAData params, Model model) {
		String key = params.getString("key");
		// The returned record carries the service code under "service", which the issuing service
		// receives whole.
		TAData service = commonService.checkService(key, "FCS");

		// Unchecked cast: each element of the posted "list" is taken to be a TAData.
		List<TAData> requestList = (List<TAData>)params.getObject("list");
		
		if (requestList == null || requestList.size() == 0)
			throw new BadRequestException("Invalid request data");
		
		// Thirty entries pass and thirty-one fail with CS01; the same limit guards cancelling and
		// API use.
		if (requestList.size() > 30) 
			throw new ComBizException("CS01");		
				
		// The service returns one result record per issued coupon, and the loop below trims each
		// to five fields.
		List<TAData> resultList = myService.issueCoupons(service,requestList);
		
		List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();
		
		for(TAData resultInfo: resultList) {
			TAData row = new TAData();

			row.set("couponId", resultInfo.getString("couponId"));
			row.set("userId", resultInfo.getString("userId"));
			row.set("couponNo", resultInfo.getString("couponNo"));
			row.set("couponUrl", resultInfo.getString("couponUrl"));
			row.set("issueNo", resultInfo.getString("issueNo"));
			
			// Each row is turned into a plain map before it goes into the model.
			outputList.add(row.toMap());
		}
		
		model.addAttribute("list", outputList);
		
	}
	
	@RequestMapping(value="/coupons", method = RequestMethod.DELETE)
	public void cancelCoupons(@RequestParams TAData params, Model model) {
		String key = params.getString("key");
		TAData service = commonService.checkService(key, "FCS");
		
		List<TAData> requestList = (List<TAData>)params.getObject("list");
		
		if (requestList == null || requestList.size() == 0)
			throw new BadRequestException("Invalid request data");

		if (requestList.size() > 30)
			throw new ComBizException("CS01");
		
		// Nothing is added to the model, so a normal return is the only sign of success.
		myService.cancelCoupons(service,requestList);
	}

	@RequestMapping(value="/coupons/list", method = RequestMethod.POST)
	public void getCoupons(@RequestParams TAData params, Model model) {
		String key = params.getString("key");
		TAData service = commonService.checkService(key, "FCS");
		
		// The service code comes from the checked key's record, not from the request body.
		String svcCd = service.getString("service");
		String userId = params.getString("userId");
		// The request's "couponId" is passed on as the function key that the stored rows call
		// FUNC_KEY.
		String funcKey = params.getString("couponId");
		
		List<TAData> userCouponList = myService.getCoupons(svcCd, userId, funcKey);
		
		List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();
		
		for(TAData userCouponInfo: userCouponList) {
			
			Map<String, Object> row = new HashMap<String, Object>();

			row.put("couponId", userCouponInfo.getString("FUNC_KEY"));
			row.put("couponNo", userCouponInfo.getString("CPN_UNQ_NO"));
			row.put("date", userCouponInfo.getString("ISU_DT"));
			row.put("time", userCouponInfo.getString("ISU_TM"));
			row.put("type", userCouponInfo.getString("CPN_DIV_CD"));
			// CPN_VAL_INFO goes under a key chosen by CPN_DIV_CD. For example, code "2" with value
			// "5000" gives amount "5000". Any code other than 1, 2 or 3 leaves only "type" with no
			// value key.
			if (StringUtils.equals(userCouponInfo.getString("CPN_DIV_CD"), "1"))
				row.put("dcRate", userCouponInfo.getString("CPN_VAL_INFO"));
			else if (StringUtils.equals(userCouponInfo.getString("CPN_DIV_CD"), "2"))
				row.put("amount", userCouponInfo.getString("CPN_VAL_INFO"));
			else if (StringUtils.equals(userCouponInfo.getString("CPN_DIV_CD"), "3"))
				row.put("productName", userCouponInfo.getString("CPN_VAL_INFO"));

			outputList.add(row);
		}
		
		model.addAttribute("list", outputList);
	}

	@RequestMapping(value="/coupons/use", method = RequestMethod.POST)
	public void useCouponByAPI (@RequestParams TAData params, Model model) {
		String key = params.getString("key");
		TAData service = commonService.checkService(key, "FCS");

		List<TAData> requestList = (List<TAData>)params.getObject("list");
		
		if (requestList == null || requestList.size() == 0)
			throw new BadRequestException("Invalid request data");
		
		if (requestList.size() > 30) 
			throw new ComBizException("CS01");		
				
		// The user id comes from the top level of the request and is applied to every entry in the
		// list.
		myService.useCoupons(service.getString("service"), params.getString("userId"), requestList);
	}
	
	@RequestMapping(value="/coupons/usestamp", method = RequestMethod.POST)
	public void useCouponByStamp (@RequestParams TAData params, Model model) {
		
		String key = params.getString("key");
		
		commonService.checkService(key, "FCS");
		// The whole parameter set goes to the service unchanged, so the key is checked but the
		// service code is not added.
		myService.useCouponByStamp(params);
	}
	
	@RequestMapping(value="/coupons/useadmin", method = RequestMethod.PUT)
	public void useCouponByAdmin (@RequestParams TAData params, Model model) {
		
		// The type is fixed to "3" before delegation; other use paths set "2" or "4".
		params.set("type", "3");
		myService.useCouponByAdmin(params);
		
	}
	
	@RequestMapping(value="/otp", method = RequestMethod.PUT)
	public void useCouponByOTP(@RequestParams TAData params, Model model) {
		
		// aprvData is comma-separated: [0] service key, [2] user id, [3] coupon number
		String[] aprvData = StringUtils.split(params.getString("aprvData"), ",");
		// The split parts are written into params under the names the usemerchant endpoint takes.
		// Both paths then reach useCouponByMerchant, this one with type "2" and that one with "4".
		params.set("key", aprvData[0]);
		params.set("userId", aprvData[2]);
		params.set("couponNo", aprvData[3]);
		params.set("type", "2");
		
		// The key that is checked is the first split value, the same one stored as "key" above.
		commonService.checkService(aprvData[0], "FCS");

		myService.useCouponByMerchant(params);
	}	
	
	@RequestMapping(value="/coupons/usemerchant", method = RequestMethod.POST)
	public void useCouponByMerchant (@RequestParams TAData params, Model model) {
		
		String key = params.getString("key");
		
		commonService.checkService(key, "FCS");		

		params.set("type", "4");
		myService.useCouponByMerchant(params);
	}
	
	@RequestMapping(value="/coupons/use/cancel", method = RequestMethod.POST)
	public void couponUseCancel(@RequestParams TAData params, Model model) {
		
		String key = params.getString("key");
		
		TAData service = commonService.checkService(key, "FCS");
		
		// useCouponCancel receives only params, so the checked service code is added to it here
		// along with type "4".
		params.set("service", service.getString("service"));
		params.set("type", "4");
		
		myService.useCouponCancel(params);
	}

	@RequestMapping(value="/coupons/detail", method = RequestMethod.POST)
	public void getCouponDetail(@RequestParams TAData params, Model model) {
		String key = params.getString("key");
		commonService.checkService(key, "FCS");

		String userId = params.getString("userId");
		String funcKey = params.getString("couponId");
		String cpnUnqNo = params.getString("couponNo");
		
		// The issue record is found by coupon number alone. The two checks below then require its
		// FUNC_KEY to match the request's couponId and its CUST_ID to match userId.
		TAData funcIsuHis = myService.getCouponInfo(cpnUnqNo);
		
		// StringUtils.equals treats two nulls as equal and a single null as a mismatch; any
		// mismatch is logged and raised as CS08.
		if (StringUtils.equals(funcIsuHis.getString("FUNC_KEY"), funcKey) == false) {
			logger.error("Function Key not match. ["+funcIsuHis.getString("FUNC_KEY")+"]["+funcKey+"]");
			throw new ComBizException("CS08");
		}
		if (StringUtils.equals(funcIsuHis.getString("CUST_ID"), userId) == false) {
			logger.error("Cust ID not match. ["+funcIsuHis.getString("CUST_ID")+"]["+userId+"]");
			throw new ComBizException("CS08");
		}
		
		// The issue number stored on the history record selects the coupon, and only the first
		// entry of the returned "coupons" list is used.
		TAData isuCpnInfo = commonService.getIssueCoupon(key, funcIsuHis.getString("CPN_ISU_NO"), "FCS");
		@SuppressWarnings("unchecked")
		List<TAData> resIsuCpnList = (List<TAData>)isuCpnInfo.get("coupons");
		TAData cpnInfo = resIsuCpnList.get(0);
		
		model.addAttribute("issueNo", cpnInfo.getString("issueNo"));
		model.addAttribute("custId", cpnInfo.getString("custId"));
		model.addAttribute("code", cpnInfo.getString("code"));
		model.addAttribute("name", cpnInfo.getString("name"));
		model.addAttribute("divide", cpnInfo.getString("divide"));
		model.addAttribute("description", cpnInfo.getString("description"));
		model.addAttribute("imgUrl", cpnInfo.getString("imgUrl"));
		model.addAttribute("imgDetailUrl", cpnInfo.getString("imgDetailUrl"));
		model.addAttribute("no", cpnInfo.getString("no"));
		model.addAttribute("issueDate", cpnInfo.getString("issueDate"));
		model.addAttribute("issueTime", cpnInfo.getString("issueTime"));
		model.addAttribute("expDate", cpnInfo.getString("expDate"));
		model.addAttribute("expTime", cpnInfo.getString("expTime"));
		model.addAttribute("status", cpnInfo.getString("status"));
		model.addAttribute("cancelDate", cpnInfo.getString("cancelDate"));
		model.addAttribute("cancelTime", cpnInfo.getString("cancelTime"));
		model.addAttribute("useDate", cpnInfo.getString("useDate"));
		model.addAttribute("useTime", cpnInfo.getString("useTime"));
		model.addAttribute("stampNo", cpnInfo.getString("stampNo"));
		model.addAttribute("openDate", cpnInfo.getString("openDate"));
		model.addAttribute("openTime", cpnInfo.getString("openTime"));
		model.addAttribute("funcCd", cpnInfo.getString("funcCd"));
		model.addAttribute("funcKey", cpnInfo.getString("funcKey"));
		// isuSeq is read as an int, while every other attribute here is copied as a string.
		model.addAttribute("isuSeq", cpnInfo.getInt("isuSeq"));
		model.addAttribute("cpnNo", cpnInfo.getString("cpnNo"));
		model.addAttribute("cpnShortNo", cpnInfo.getString("cpnShortNo"));
		model.addAttribute("issueMerchantName", cpnInfo.getString("issueMerchantName"));
		model.addAttribute("issueBrandName", cpnInfo.getString("issueBrandName"));
		model.addAttribute("calcDivCd", cpnInfo.getString("calcDivCd"));
		model.addAttribute("calcValue", cpnInfo.getString("calcValue"));
		
		// Brands are fetched by the request's couponId, which the check above has already made
		// equal to the record's FUNC_KEY.
		List<TAData> brandList = manageService.getBrands(funcKey);
		List<Map<String, Object>> outputBrandList = new ArrayList<Map<String, Object>>();
		
		// A null or empty brand list still yields an empty "brands" attribute.
		if (brandList != null && brandList.size() > 0) {
			for(TAData brandInfo: brandList) {
				TAData row = new TAData(false);

				row.set("id", brandInfo.getString("BRND_ID"));
				row.set("name", brandInfo.getString("BRND_NM"));
				row.set("mcntDivCd", brandInfo.getString("MCNT_DIV_CD"));
				
				// Each brand record carries its own nested "stores" list. A missing or empty one
				// becomes an empty "stores" list, so the key is never left out.
				List<TAData> storeList = brandInfo.getList("stores");
				List<Map<String, Object>> outputStoreList = new ArrayList<Map<String, Object>>();
				
				if (storeList != null && storeList.size() > 0) {
					for (TAData storeInfo: storeList) {
						TAData srow = new TAData(false);
						srow.set("id", storeInfo.getString("MCNT_ID"));
						srow.set("name", storeInfo.getString("MCNT_NM"));
						
						outputStoreList.add(srow.toMap());
					}
				}
				
				row.set("stores", outputStoreList);
				outputBrandList.add(row.toMap());
			}
		}
		
		model.addAttribute("brands", outputBrandList);
		
	}
	
	/**
	 * The coupon number comes from the path, and no key is checked. Unlike the other handlers,
	 * this one returns the view name "fcs/mct-001".
	 */
	@RequestMapping(value="/{id}", method=RequestMethod.GET) 
	public String viewCoupon(@PathVariable("id") String cpnUnqNo, Model model) {
		
		TAData funcIsuHis = myService.getCouponInfo(cpnUnqNo);
		
		// An issue status of "3" is logged and rejected with CS09 before any data reaches the
		// model.
		if (StringUtils.equals(funcIsuHis.getString("CPN_ISU_STAT_CD"), "3") ) {
			logger.error("Invalid coupon status. ["+cpnUnqNo+"]["+funcIsuHis.getString("CPN_ISU_STAT_CD")+"]");
			throw new ComBizException("CS09");
		}		
		
		model.addAttribute("issueInfo", funcIsuHis.toMap());
		
		// The function record is fetched by the FUNC_KEY and SVC_CD from the issue record. Its
		// SVC_KEY is then used as the key for the coupon detail lookup below.
		TAData funcInfo = myService.getFuncInfo(funcIsuHis.getString("FUNC_KEY"), funcIsuHis.getString("SVC_CD"));
		model.addAttribute("funcInfo", funcInfo.toMap());
		
		TAData couponInfo = commonService.getCouponDetail(funcInfo.getString("SVC_KEY"), funcIsuHis.getString("CPN_ISU_NO"), funcIsuHis.getString("FUNC_KEY"));
		model.addAttribute("couponInfo", couponInfo.toMap());		
		
		return "fcs/mct-001";
	}

}
