/*
 * Spring MVC handlers under /frt that let a customer list and open stamp roulettes, add a
 * roulette, and list, issue and use roulette coupons. Most handlers follow one path: resolve the
 * service record from the request key via checkService with "FRT", write its "service" value back
 * into params, call checkCustomer for the key and id, then pass the enriched params to
 * RouletteService. Because params is mutated in place, values set early (service, brand, merchant)
 * reach every later call in the same request. Handlers that answer with a roulette detail view
 * delegate to setDetail, which assembles the Model from several lookups.
 */
package com.sytadex.biz.roulette;

import com.sytadex.biz.common.CommonService;
import com.sytadex.common.resolver.RequestParams;
import com.sytadex.common.util.DateUtil;
import com.sytadex.common.util.TAData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/frt")
public class RouletteController {

	@Autowired
	RouletteService rouletteService;
	@Autowired
	CommonService commonService;

	/**
	 * 
	 * <pre>
	 * 고객 등록 스탬프 룰렛 정보 목록 조회
	 * @param params - 조회 파라미터 정보 (key - 서비스 키, id - CI)
	 * @param model
	 * </pre>
	 */
	@RequestMapping(value = "/stamproulette/list", method = RequestMethod.POST)
	public void stamprouletteList(@RequestParams TAData params, Model model) {
		
		String key = params.getString("key");
		String custId = params.getString("id");
		
		// The resolved "service" value is stored in params so that every RouletteService call
		// below receives it without a separate argument.
		TAData service = commonService.checkService(key, "FRT");
		params.set("service", service.getString("service"));
		
		// Customer validation runs after the service lookup and before any roulette data is read
		// or written.
		commonService.checkCustomer(key, custId, "FRT");
		
		// Each row is copied one to one into a new map, renaming database column keys to the
		// response keys the client reads, so the response list keeps the query's order and size.
		List<TAData> custStampRouletteList = rouletteService.getCustStampRouletteList(params);
		List<Map<String, Object>> resCustStampRouletteList = new ArrayList<Map<String, Object>>();

		for(TAData info : custStampRouletteList) {
			TAData row = new TAData();
		
			row.set("key", info.getString("FUNC_KEY"));
			row.set("name", info.getString("ROUL_NM"));
			row.set("imgUrl", info.getString("ROUL_IMG_URL"));
			row.set("allCount", info.getString("ALL_ROUL_CNT"));
			row.set("prizeCount", info.getString("ALL_PRIZE_CNT"));
			row.set("couponYn", info.getString("isuCpnYn"));
			row.set("lastRoulDate", info.getString("LST_ROUL_DT"));
			row.set("lastRoulTime", info.getString("LST_ROUL_TM"));
			resCustStampRouletteList.add(row.toMap());
		}
		
		// The response carries the list under custStampRoulList; if the service returns an empty
		// list, the client receives an empty array.
		model.addAttribute("custStampRoulList", resCustStampRouletteList);
		
	}
	@RequestMapping(value = "/stamproulette/detail", method = RequestMethod.POST)
	public void stamprouletteDetail(@RequestParams TAData params, Model model) {
		
		String key = params.getString("key");
		String custId = params.getString("id");
		
		TAData service = commonService.checkService(key, "FRT");
		params.set("service", service.getString("service"));
		
		commonService.checkCustomer(key, custId, "FRT");
		
		// Only type "2" performs stamp certification before the detail is built; any other type,
		// including a missing one, goes straight to setDetail.
		if(StringUtils.equals(params.getString("type"), "2")) {
			
			TAData rouletteInfo = rouletteService.getStampRouletteInfo(params);
			
			// Brand and, when present, merchant are copied from the roulette into params because
			// certificateStamp and the history registration both take params.
			params.set("brand", rouletteInfo.getString("BRND_ID"));
			
			// When MCNT_ID is blank, params.merchant is left as the request sent it rather than
			// cleared.
			if(StringUtils.isNotBlank(rouletteInfo.getString("MCNT_ID"))) {
				params.set("merchant", rouletteInfo.getString("MCNT_ID"));	
			}
			
			TAData result = commonService.certificateStamp(key, "FRT", params.getString("funckey"), params);
			// The "STAMP" auth division marks this history entry as stamp-based; the otp handler
			// writes "OTP" through the same registAuthenticateTemporaryHis call.
			result.set("authDiv", "STAMP");
			rouletteService.registAuthenticateTemporaryHis(params, result);
				
		}
		
		setDetail(params, model);
	}
	@RequestMapping(value = "/stamproulette", method = RequestMethod.POST)
	public void stamprouletteAdd(@RequestParams TAData params, Model model) {
		
		String key = params.getString("key");
		String custId = params.getString("id");
		
		TAData service = commonService.checkService(key, "FRT");
		params.set("service", service.getString("service"));
		
		commonService.checkCustomer(key, custId, "FRT");
		
		// No model attributes are set; stamprouletteSimple performs the same add but also
		// registers a new customer and returns the detail.
		rouletteService.addStampRouletteInfo(params);
		
	}
	/**
	 * 
	 * <pre>
	 * 고객 등록 쿠폰 정보 목록 조회
	 * @param params - 조회 파라미터 정보 (key - 서비스 키, id - CI)
	 * @param model
	 * </pre>
	 */
	@RequestMapping(value = "/coupon", method = RequestMethod.POST)
	public void coupon(@RequestParams TAData params, Model model) {
		
		String key = params.getString("key");
		String custId = params.getString("id");
		
		TAData service = commonService.checkService(key, "FRT");
		params.set("service", service.getString("service"));
		
		commonService.checkCustomer(key, custId, "FRT");
		
		List<TAData> custCouponList = rouletteService.getCustCouponList(params);
		List<Map<String, Object>> resCustCouponList = new ArrayList<Map<String, Object>>();
		
		// A null coupon list produces an empty custCpnList rather than an error.
		if(custCouponList!=null){
			for(TAData info : custCouponList) {
				TAData row = new TAData();
				row.set("issueNo", info.getString("issueNo"));
				row.set("code", info.getString("code"));
				row.set("name", info.getString("name"));
				row.set("description", info.getString("description"));
				row.set("imgUrl", info.getString("imgUrl"));
				row.set("imgDetailUrl", info.getString("imgDetailUrl"));
				row.set("no", info.getString("no"));
				row.set("issueDate", info.getString("issueDate"));
				row.set("issueTime", info.getString("issueTime"));
				row.set("expDate", info.getString("expDate"));
				row.set("expTime", info.getString("expTime"));
				row.set("status", info.getString("status"));
				row.set("cancelDate", info.getString("cancelDate"));
				row.set("cancelTime", info.getString("cancelTime"));
				row.set("useDate", info.getString("useDate"));
				row.set("useTime", info.getString("useTime"));
				// The source key is read as "funcKey" but exposed to the client as "funckey".
				row.set("funckey", info.getString("funcKey"));
				resCustCouponList.add(row.toMap());
			}
		}
		
		model.addAttribute("custCpnList", resCustCouponList);
	}
	@RequestMapping(value = "/coupon", method = RequestMethod.PUT)
	public void couponUse(@RequestParams TAData params, Model model) {
		
		String key = params.getString("key");
		String custId = params.getString("id");
		
		TAData service = commonService.checkService(key, "FRT");
		params.set("service", service.getString("service"));
		
		commonService.checkCustomer(key, custId, "FRT");
		
		TAData useCouponInfo = rouletteService.useCoupon(params);
		
		// The funcKey, merchant and stamp values returned by useCoupon are passed back so the
		// client can show which function and place the coupon was used for.
		model.addAttribute("funckey", useCouponInfo.getString("funcKey"));
		model.addAttribute("merchant", useCouponInfo.getString("merchant"));
		model.addAttribute("stamp", useCouponInfo.getString("stamp"));
		
	}
	@RequestMapping(value = "/coupon/issue", method = RequestMethod.POST)
	public void couponIssue(@RequestParams TAData params, Model model) {
		
		String key = params.getString("key");
		String custId = params.getString("id");
		
		TAData service = commonService.checkService(key, "FRT");
		params.set("service", service.getString("service"));
		
		commonService.checkCustomer(key, custId, "FRT");
		
		rouletteService.issueCoupon(params);
		
		// setDetail runs after issueCoupon, so the coupon lists it reads are fetched after the
		// issue call has finished.
		setDetail(params, model);
	}
	@RequestMapping(value = "/otp", method = RequestMethod.PUT)
	public void otp(@RequestParams TAData params, Model model) {
		
		String[] aprvData = StringUtils.split(params.getString("aprvData"), ",");
		String isuDivCd = aprvData[1];
		
		params.set("key", aprvData[0]);
		params.set("id", aprvData[2]);
		params.set("funckey",aprvData[3]);
		if(StringUtils.equals(isuDivCd, "3")) {
			params.set("issueNo",aprvData[4]);
			params.set("type", "2");
		}
		
		// Key and customer id come from aprvData, not from the request's own key and id fields.
		TAData service = commonService.checkService(aprvData[0], "FRT");
		params.set("service", service.getString("service"));
		
		commonService.checkCustomer(aprvData[0], aprvData[2], "FRT");
		
		// The division "3" path reuses useCoupon, the same service call as the PUT /coupon
		// handler; s, p, c, eq and version are set to empty strings first so that call receives
		// defined values for them.
		if(StringUtils.equals(isuDivCd, "3")) { 
			params.set("s", "");
			params.set("p", "");
			params.set("c", "");
			params.set("eq", "");
			params.set("version", "");
			rouletteService.useCoupon(params);
		} else {
			// Any other division code records an OTP authentication history entry instead of using
			// a coupon.
			TAData result = new TAData(false);
			result.set("authDiv", "OTP");
			// Brand is the first 11 characters of merchant, e.g. "ABCDEFGHIJK001" gives
			// "ABCDEFGHIJK"; a merchant shorter than 11 characters throws
			// StringIndexOutOfBoundsException, and a missing one throws NullPointerException.
			result.set("brand", params.getString("merchant").substring(0, 11));
			result.set("merchant", params.getString("merchant"));
			// No stamp exists on the OTP path, so an empty string is stored.
			result.set("stamp", "");
			// The token field of the history entry is taken from the request's "manager"
			// parameter.
			result.set("token", params.getString("manager"));
			rouletteService.registAuthenticateTemporaryHis(params, result);
		}
		
	}
	@RequestMapping(value = "/stamproulette/simple",method = RequestMethod.POST)
	public void stamprouletteSimple(@RequestParams TAData params, Model model) {
		
		String key = params.getString("key");
		String id = params.getString("id");
		
		TAData service = commonService.checkService(key, "FRT");
		params.set("service", service.getString("service"));
		
		// A result of "N" triggers registCustomer; any other value skips registration and
		// continues with an existing customer.
		String dup = commonService.duplicateCheckCustomer(key, id , "FRT");
		
		if(StringUtils.equals(dup, "N")) {
			
			// 고객 등록
			commonService.registCustomer(key, id, "FRT");	
			
		}
		
		//고객 등록 스탬프 룰렛 등록
		rouletteService.addStampRouletteInfo(params);
		
		setDetail(params, model);
		
	}
	/**
	 * Builds the roulette detail view from params, which must already hold key and service. It
	 * adds roulette fields, place information, result history, the roulette's coupon list and the
	 * customer's coupon list to the model, in that order of queries.
	 */
	private void setDetail(TAData params, Model model) {
		
		TAData rouletteInfo = rouletteService.getCustStampRouletteInfo(params);
		
		model.addAttribute("key", rouletteInfo.getString("FUNC_KEY"));
		model.addAttribute("roulName", rouletteInfo.getString("ROUL_NM"));
		model.addAttribute("roulImgUrl", rouletteInfo.getString("ROUL_IMG_URL"));
		model.addAttribute("allCount", rouletteInfo.getString("ALL_ROUL_CNT"));
		model.addAttribute("prizeCount", rouletteInfo.getString("ALL_PRIZE_CNT"));
		// BENEFIT_INFO passes through convertSpecialCharacters before it is placed in the model;
		// the other roulette fields are copied unchanged.
		model.addAttribute("benefit", commonService.convertSpecialCharacters(rouletteInfo.getString("BENEFIT_INFO")));
		model.addAttribute("bgImgUrl", rouletteInfo.getString("ROUL_BG_IMG_URL"));
		// These two flags come from params, not from the roulette query, so they reflect whatever
		// the request or earlier service calls placed there.
		model.addAttribute("cpnIsuYn", params.getString("existCpn"));
		model.addAttribute("bnftIsuYn", params.getString("existBnft"));
		
		// A merchant-bound roulette shows merchant details; otherwise brand details are shown,
		// with the merchant-only fields set to empty strings so the view always receives the same
		// set of keys.
		if(StringUtils.isNotBlank(rouletteInfo.getString("MCNT_ID"))) {
			
			TAData branchInfo = commonService.getMerchant(params.getString("key"), rouletteInfo.getString("MCNT_ID"), "FRT");
			
			model.addAttribute("name", branchInfo.getString("name"));
			model.addAttribute("imgUrl", branchInfo.getString("imgUrl"));
			model.addAttribute("description", branchInfo.getString("description"));
			model.addAttribute("address", branchInfo.getString("address"));
			model.addAttribute("tel", branchInfo.getString("tel"));
			model.addAttribute("city", branchInfo.getString("city"));
			model.addAttribute("latitude", branchInfo.getString("latitude"));
			model.addAttribute("longitude", branchInfo.getString("longitude"));
			model.addAttribute("category", branchInfo.getString("category"));
			
		} else {
			
			TAData brndInfo = commonService.getBrand(params.getString("key"), rouletteInfo.getString("BRND_ID"), "FRT");
			
			model.addAttribute("name",brndInfo.getString("name"));
			model.addAttribute("imgUrl", brndInfo.getString("imgUrl"));
			model.addAttribute("description", "");
			model.addAttribute("address", "");
			model.addAttribute("tel", "");
			model.addAttribute("city", "");
			model.addAttribute("latitude", "");
			model.addAttribute("longitude", "");
			model.addAttribute("category", "");
		}
		
		// Each history row becomes one roulNo/roulDate/roulTime entry with its prize flag, coupon
		// code, auth division, merchant and stamp number; a null result gives an empty list.
		List<TAData> roulRsltHist = rouletteService.getCustStampRouletteResultHist(params);
		List<Map<String, Object>> resRoulRsltList = new ArrayList<Map<String,Object>>();
		
		if(roulRsltHist!=null){
			for(TAData info : roulRsltHist) {
				TAData resRoulRsltInfo = new TAData();
				resRoulRsltInfo.set("roulNo", info.getString("RSLT_SEQ_NO"));
				resRoulRsltInfo.set("roulDate", info.getString("REG_DT"));
				resRoulRsltInfo.set("roulTime", info.getString("REG_TM"));
				resRoulRsltInfo.set("prizeYn", info.getString("PRIZE_YN"));
				resRoulRsltInfo.set("code", info.getString("CPN_CD"));
				resRoulRsltInfo.set("authDivCd", info.getString("AUTH_DIV_CD"));
				resRoulRsltInfo.set("merchantId", info.getString("MCNT_ID"));
				resRoulRsltInfo.set("merchantName", info.getString("MCNT_NM"));
				resRoulRsltInfo.set("stampNo", info.getString("STAMP_NO"));
				resRoulRsltList.add(resRoulRsltInfo.toMap());
			}// for
		}
		
		model.addAttribute("roulRsltList", resRoulRsltList);
		
		// Coupons configurable for this roulette; prize rate and division code are read from
		// uppercase column keys while the other fields use lowercase keys.
		List<TAData> roulCpnList = rouletteService.getStampRouletteCouponList(params);
		List<Map<String, Object>> resRoulCpnList = new ArrayList<Map<String,Object>>();
		
		if(roulCpnList!=null){
			for(TAData roulCpnInfo : roulCpnList) {
				TAData row = new TAData();
				row.set("code", roulCpnInfo.getString("code"));
				row.set("name", roulCpnInfo.getString("name"));
				row.set("description", roulCpnInfo.getString("description"));
				row.set("imgUrl", roulCpnInfo.getString("imgUrl"));
				row.set("imgDetailUrl", roulCpnInfo.getString("imgDetailUrl"));
				row.set("prizeRate", roulCpnInfo.getString("PRIZE_RATE"));
				row.set("divCd", roulCpnInfo.getString("DIV_CD"));
				resRoulCpnList.add(row.toMap());
			}
		}
		
		model.addAttribute("roulCpnList", resRoulCpnList);
		
		// The customer's coupons from this roulette share the /coupon field layout except for no
		// and funckey.
		List<TAData> custCpnList = rouletteService.getCustRouletteCouponList(params);
		List<Map<String, Object>> resCustCpnList = new ArrayList<Map<String, Object>>();
		if(custCpnList!=null){
			for(TAData custCpnInfo : custCpnList) {
				TAData row = new TAData();
				row.set("issueNo", custCpnInfo.getString("issueNo"));
				row.set("code", custCpnInfo.getString("code"));
				row.set("name", custCpnInfo.getString("name"));
				row.set("description", custCpnInfo.getString("description"));
				row.set("imgUrl", custCpnInfo.getString("imgUrl"));
				row.set("imgDetailUrl", custCpnInfo.getString("imgDetailUrl"));
				row.set("issueDate", custCpnInfo.getString("issueDate"));
				row.set("issueTime", custCpnInfo.getString("issueTime"));
				row.set("expDate", custCpnInfo.getString("expDate"));
				row.set("expTime", custCpnInfo.getString("expTime"));
				row.set("status", custCpnInfo.getString("status"));
				row.set("cancelDate", custCpnInfo.getString("cancelDate"));
				row.set("cancelTime", custCpnInfo.getString("cancelTime"));
				row.set("useDate", custCpnInfo.getString("useDate"));
				row.set("useTime", custCpnInfo.getString("useTime"));
				resCustCpnList.add(row.toMap());
			}
		}
		model.addAttribute("custCpnList", resCustCpnList);
	}
	
	/**
	 * <pre>
	 * 가맹점 아이디로 등록된 스탬프 룰렛 중 기간이 만료되지 않은 목록을 조회합니다.
	 * </pre>
	 *  
	 * @param params - 조회 파라미터 정보 (key - 서비스 키, merchant - 가맹점 아이디)
	 * @param model
	 */
	@RequestMapping(value = "/stamproulette/list/mid", method = RequestMethod.POST)
	public void getStamprouletteListByMerchantId(@RequestParams TAData params, Model model) {
		
		// Only the service key is checked here; no customer id is required or validated.
		String key = params.getString("key");
		TAData service = commonService.checkService(key, "FRT");
		params.set("service", service.getString("service"));
		
		List<TAData> rouletteList = rouletteService.getStampRouletteListByMerchant(service.getString("service"), params.getString("merchant"));
		List<Map<String, Object>> resStampRouletteList = new ArrayList<Map<String,Object>>();
		
		// A null or empty result yields an empty functions list.
		if(rouletteList!=null && rouletteList.size()>0){
			for(TAData rouletteInfo : rouletteList){
				
				// Only roulettes with EXP_DIV_CD "1" are checked for expiry; all others are always
				// listed.
				if(StringUtils.equals(rouletteInfo.getString("EXP_DIV_CD"), "1")){
					
					// An 8-digit DSN_EXP_DT plus a 4-digit DSN_EXP_TM forms the 12-character value
					// that the yyyyMMddHHmm pattern expects; roulettes whose end time has elapsed
					// are skipped.
					String compareDateTime = rouletteInfo.getString("DSN_EXP_DT")+ rouletteInfo.getString("DSN_EXP_TM");
					//기간만료 여부 체크
					if(DateUtil.isElapsedDateTime(compareDateTime, "yyyyMMddHHmm")){
						continue;
					}
				}
				
				TAData row = new TAData(false);
				// Only the function key, name and image URL are exposed per listed roulette.
				row.set("funcKey", rouletteInfo.getString("FUNC_KEY"));
				row.set("rouletteName", rouletteInfo.getString("ROUL_NM"));
				row.set("rouletteImgUrl", rouletteInfo.getString("ROUL_IMG_URL"));
				resStampRouletteList.add(row.toMap());
				
			}// for End
		}
		model.addAttribute("functions", resStampRouletteList);
	}
	
}
