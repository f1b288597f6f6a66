/*
 * Spring MVC endpoints under /fcs/manage for marketing coupon release requests and the coupon
 * functions they produce: create, modify, list and detail of requests, merchant management, and
 * registration, modification and lookup of functions. Each handler first passes the "key"
 * parameter to commonService.checkService with function code "FCS", then hands validation and
 * persistence to MarketingCouponManageService. The service returns upper-case column maps, which
 * the handlers copy into camel-case Model attributes; the handlers return void, so the Model
 * carries the response. A request's STAT_CD decides the data source: "2" reads the linked function
 * (FUNC_KEY, *_A columns, issued coupons), while other codes read the request's own fields.
 */
package com.sytadex.biz.coupon;

import com.sytadex.biz.common.CommonService;
import com.sytadex.common.exception.BadRequestException;
import com.sytadex.common.resolver.RequestParams;
import com.sytadex.common.util.TAData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
@RequestMapping(value = "/fcs/manage")
public class MarketingCouponManageController {

	/**
	 * Used only to log why a request is rejected, just before a BadRequestException is thrown.
	 */
	private static final Logger logger = LoggerFactory.getLogger(MarketingCouponManageController.class);

	/**
	 * Does the work behind every handler: input checks, request and function storage, and the
	 * lookups that fill the Model.
	 */
	@Autowired
	MarketingCouponManageService marketingCouponManageService;

	/**
	 * checkService is called first in every handler; where the handler needs it, its result
	 * becomes serviceInfo for the later service calls.
	 */
	@Autowired
	CommonService commonService;

	@Autowired
	MarketingCouponService marketingCouponService;

	public MarketingCouponManageController() {
	}

	/**
	 * Marketing Coupon 출시 요청
	 */
	@RequestMapping(value = "/marketingcoupon/requests", method = RequestMethod.POST)
	public void registMarketingCouponRequest(@RequestParams TAData params, Model model) {

		// The key identifies the calling service, and checkService checks it together with the
		// "FCS" code.
		String key  = params.getString("key");
		TAData serviceInfo = commonService.checkService(key, "FCS");

		// "function" is set before checkInputParameters(1, ...) so that both the validation and
		// registRequest see the FCS code in params.
		params.set("function", "FCS");

		/* Validation check parameter */
		marketingCouponManageService.checkInputParameters(1, params, serviceInfo);

		// registRequest returns the new request number, and the client gets it back as the "reqNo"
		// attribute.
		String reqNo = marketingCouponManageService.registRequest(params, serviceInfo);

		model.addAttribute("reqNo", reqNo);
	}

	/**
	 * Marketing Coupon 출시 수정
	 */
	@RequestMapping(value = "/marketingcoupon/requests", method = RequestMethod.PUT)
	public void modifyMarketingCouponRequest(@RequestParams TAData params, Model model) {

		String key  = params.getString("key");
		// The returned serviceInfo goes to both checkInputParameters(2, ...) and the modify call
		// chosen below.
		TAData serviceInfo = commonService.checkService(key, "FCS");

		params.set("function", "FCS");

		/* Validation check parameter */
		marketingCouponManageService.checkInputParameters(2, params, serviceInfo);

		// The request is loaded from params, which carry the reqNo being edited; validation runs
		// first so a malformed reqNo is rejected before this lookup.
		TAData reqInfo = marketingCouponManageService.getRequestInfo(params);
		// A null or empty result means no such request, and the client gets a BadRequestException
		// naming the reqNo field.
		if(reqInfo==null || reqInfo.isEmpty()) {
			logger.error("invalid reqNo. [" + params.getString("reqNo") + "]");
			throw new BadRequestException("[reqNo]");
		}

		// STAT_CD "1" routes to modifyRequest, which gets only params and serviceInfo; every other
		// status, including null, goes to modifyFunc, which also gets the stored record.
		if(StringUtils.equals(reqInfo.getString("STAT_CD"), "1")) {
			marketingCouponManageService.modifyRequest(params, serviceInfo);
		}else {
			marketingCouponManageService.modifyFunc(params, reqInfo, serviceInfo);
		}
	}

	/**
	 * Marketing Coupon 출시 요청 리스트 정보 조회
	 */
	@RequestMapping(value = "/marketingcoupon/requests/list", method = RequestMethod.POST)
	public void getMarketingCouponRequestList(@RequestParams TAData params, Model model) {
		String key  = params.getString("key");
		// The serviceInfo is passed to getRequestList along with params.
		TAData serviceInfo = commonService.checkService(key, "FCS");

		// brandId is the only required filter here, and a blank value (null, empty or whitespace)
		// is rejected before any query runs.
		if(StringUtils.isBlank(params.getString("brandId"))) {
			logger.error("brandId is empty.");
			throw new BadRequestException("[brandId]");
		}

		List<TAData> reqList = marketingCouponManageService.getRequestList(params, serviceInfo);

		List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();

		// When the query returns null or no rows, the "list" attribute is still set, as an empty
		// list, so clients always get the key.
		if(reqList != null && reqList.size() > 0) {

			for (TAData info: reqList) {
				TAData row = new TAData(false);
				row.set("reqNo", info.getString("REQ_NO"));
				row.set("reqDate", info.getString("REG_DT"));
				row.set("reqTime", info.getString("REG_TM"));
				row.set("statCd", info.getString("STAT_CD"));

				// Status "2" rows read the *_A columns and FUNC_KEY; for example, a row with
				// STAT_CD "2" reports FUNC_NM_A as funcName.
				if(StringUtils.equals(info.getString("STAT_CD"), "2")) {
					row.set("funcName", info.getString("FUNC_NM_A"));
					row.set("funcKey", info.getString("FUNC_KEY"));
					row.set("startDate", info.getString("ST_DT_A"));
					row.set("endDate", info.getString("EN_DT_A"));

					row.set("issuLimitYn", info.getString("ISU_LIMIT_YN_A"));
					row.set("issuLimitCnt", info.getString("ISU_LIMIT_CNT_A"));
					row.set("dayIssuLimitYn", info.getString("DAY_ISU_LIMIT_YN_A"));
					row.set("dayIssuLimitCnt", info.getString("DAY_ISU_LIMIT_CNT_A"));
				}else {
					// Rows of any other status use the unsuffixed columns, and funcKey is set to
					// an empty string so every row has the same keys.
					row.set("funcName", info.getString("FUNC_NM"));
					row.set("funcKey", "");
					row.set("startDate", info.getString("ST_DT"));
					row.set("endDate", info.getString("EN_DT"));

					row.set("issuLimitYn", info.getString("ISU_LIMIT_YN"));
					row.set("issuLimitCnt", info.getString("ISU_LIMIT_CNT"));
					row.set("dayIssuLimitYn", info.getString("DAY_ISU_LIMIT_YN"));
					row.set("dayIssuLimitCnt", info.getString("DAY_ISU_LIMIT_CNT"));
				}

				// The link URL and template number come from the same columns whatever the status.
				row.set("pageLinkUrl", info.getString("PAGE_LINK_URL"));
				row.set("tmplNo", info.getString("TMPL_NO"));

				outputList.add(row.toMap());
			}
		}

		model.addAttribute("list", outputList);
	}

	/**
	 * Marketing Coupon 출시 요청 상세 정보 조회
	 */
	@RequestMapping(value = "/marketingcoupon/requests/detail", method = RequestMethod.POST)
	public void getMarketingCouponRequestDetail(@RequestParams TAData params, Model model) {
		String key  = params.getString("key");
		// The result is not kept because this handler only needs the check to pass; the later
		// lookups work from reqNo alone.
		commonService.checkService(key, "FCS");

		// Unlike the modify path, no checkInputParameters runs here, so the blank check is the
		// only guard on reqNo.
		if(StringUtils.isBlank(params.getString("reqNo"))) {
			logger.error("reqNo and is empty.");
			throw new BadRequestException("[reqNo]");
		}

		TAData reqInfo = marketingCouponManageService.getRequestInfo(params);
		if(reqInfo==null || reqInfo.isEmpty()) {
			logger.error("invalid reqNo. [" + params.getString("reqNo") + "]");
			throw new BadRequestException("[reqNo]");
		}

		// For status "2" the function record is merged into reqInfo, so the attribute reads below
		// take values from one map. A status "2" request with no function record is rejected like
		// an unknown reqNo.
		if(StringUtils.equals(reqInfo.getString("STAT_CD"), "2")) {
			TAData cardInfo = marketingCouponManageService.getFuncInfo(reqInfo);
			if(cardInfo == null || cardInfo.isEmpty()) {
				logger.error("invalid reqNo. [" + params.getString("reqNo") + "]");
				throw new BadRequestException("[reqNo]");
			}

			reqInfo.putAll(cardInfo.toMap());
		}

		List<TAData> couponList = null;
		// Coupons come from the issued function by FUNC_KEY for status "2", and from the request's
		// own coupon rows by reqNo otherwise.
		if(StringUtils.equals(reqInfo.getString("STAT_CD"), "2")) {
			couponList = marketingCouponManageService.getCouponList(reqInfo.getString("FUNC_KEY"));
		}else {
			couponList = marketingCouponManageService.getCouponRequestList(params.getString("reqNo"));
		}

		model.addAttribute("reqNo", reqInfo.getString("REQ_NO"));
		model.addAttribute("brandId", reqInfo.getString("BRND_ID"));
		model.addAttribute("brandName", reqInfo.getString("BRND_NM"));
		model.addAttribute("reqDate", reqInfo.getString("REG_DT"));
		model.addAttribute("reqTime", reqInfo.getString("REG_TM"));
		model.addAttribute("statCd", reqInfo.getString("STAT_CD"));
		model.addAttribute("rejectReason", reqInfo.getString("REJ_RSN"));

		model.addAttribute("funcName", reqInfo.getString("FUNC_NM"));
		model.addAttribute("startDate", reqInfo.getString("ST_DT"));
		model.addAttribute("endDate", reqInfo.getString("EN_DT"));

		model.addAttribute("issuLimitYn", reqInfo.getString("ISU_LIMIT_YN"));
		// Both limit counts use getInt here, while the list endpoint passes the same limits on as
		// strings.
		model.addAttribute("issuLimitCnt", reqInfo.getInt("ISU_LIMIT_CNT"));
		model.addAttribute("dayIssuLimitYn", reqInfo.getString("DAY_ISU_LIMIT_YN"));
		model.addAttribute("dayIssuLimitCnt", reqInfo.getInt("DAY_ISU_LIMIT_CNT"));

		model.addAttribute("sendDivCd", reqInfo.getString("SEND_DIV_CD"));
		model.addAttribute("pinAuthYn", reqInfo.getString("PIN_AUTH_YN"));
		model.addAttribute("stampAuthYn", reqInfo.getString("STAMP_AUTH_YN"));

		model.addAttribute("cpnDivCd", reqInfo.getString("CPN_DIV_CD"));
		model.addAttribute("cpnValueInfo", reqInfo.getString("CPN_VAL_INFO"));

		model.addAttribute("reqEmail", reqInfo.getString("REQ_EMAIL"));
		model.addAttribute("reqTel", reqInfo.getString("REQ_TEL"));
		model.addAttribute("reqStampCnt", reqInfo.getString("REQ_STAMP_CNT"));
		model.addAttribute("reqId", reqInfo.getString("REQ_ID"));

		model.addAttribute("tmplNo", reqInfo.getString("TMPL_NO"));

		List<Map<String, Object>> outputCouponList = new ArrayList<Map<String, Object>>();

		// A null or empty coupon list gives an empty "coupons" attribute.
		if(couponList != null && couponList.size() > 0) {
			for (TAData cpnInfo: couponList) {
				TAData row = new TAData(false);

				// Only status "2" coupons report a "code", taken from CPN_CD; other rows have no
				// "code" key at all.
				if(StringUtils.equals(reqInfo.getString("STAT_CD"), "2")) {
					row.set("code", cpnInfo.getString("CPN_CD"));
				}

				row.set("name", cpnInfo.getString("CPN_NM"));
				// ISU_SEQ is read as an int and returned as "position".
				row.set("position", cpnInfo.getInt("ISU_SEQ"));
				row.set("typCd", cpnInfo.getString("CPN_TYP_CD"));

				row.set("cpnDesc", cpnInfo.getString("CPN_DESC"));
				row.set("imageUrl", cpnInfo.getString("CPN_IMG_URL"));
				row.set("detailImageUrl", cpnInfo.getString("CPN_IMG_DTL_URL"));
				row.set("onImageUrl", cpnInfo.getString("CPN_ON_IMG_URL"));
				row.set("offImageUrl", cpnInfo.getString("CPN_OFF_IMG_URL"));

				row.set("issueStartDate", cpnInfo.getString("ISU_ST_DT"));
				row.set("issueStartTime", cpnInfo.getString("ISU_ST_TM"));
				row.set("issueEndDate", cpnInfo.getString("ISU_EN_DT"));
				row.set("issueEndTime", cpnInfo.getString("ISU_EN_TM"));

				row.set("validType", cpnInfo.getString("EXP_DAY_CALC_DIV_CD"));
				row.set("validDate", cpnInfo.getString("DSN_EXP_DT"));
				row.set("validTime", cpnInfo.getString("DSN_EXP_TM"));
				row.set("validDay", cpnInfo.getString("EXP_DAY_CALC_VAL"));

				outputCouponList.add(row.toMap());
			}
		}

		model.addAttribute("coupons", outputCouponList);

		// funcKey is added only when a function exists, which matches the funcKey handling in the
		// request list.
		if(StringUtils.equals(reqInfo.getString("STAT_CD"), "2")) {
			model.addAttribute("funcKey", reqInfo.getString("FUNC_KEY"));
		}

		// Delivery postal code and address are added for every status.
		model.addAttribute("delivPostNo", reqInfo.getString("DELIV_POST_NO"));
		model.addAttribute("delivAddress", reqInfo.getString("DELIV_ADDRESS"));
	}

	/**
	 * Marketing Coupon 매장 관리
	 */
	@RequestMapping(value = "/marketingcoupon/merchants", method = RequestMethod.POST)
	public void manageMarketingCouponMerchant(@RequestParams TAData params, Model model) {
		String key  = params.getString("key");
		commonService.checkService(key, "FCS");

		// The request is looked up from params without a blank check on reqNo, so a missing reqNo
		// ends in the same "invalid reqNo" error.
		TAData reqInfo = marketingCouponManageService.getRequestInfo(params);
		if(reqInfo==null || reqInfo.isEmpty()) {
			logger.error("invalid reqNo. [" + params.getString("reqNo") + "]");
			throw new BadRequestException("[reqNo]");
		}

		// Merchants can only be managed once the request has STAT_CD "2"; any other status throws
		// with an empty message after logging both the reqNo and the status.
		if(!StringUtils.equals(reqInfo.getString("STAT_CD"), "2")) {
			logger.error("invalid status. [" + params.getString("reqNo") + "][" + reqInfo.getString("STAT_CD") + "]");
			throw new BadRequestException("");
		}

		// The linked function record must also exist, and it is passed together with the request
		// and the raw params to manageMerchants.
		TAData marketingCouponInfo = marketingCouponManageService.getFuncInfo(reqInfo);
		if(marketingCouponInfo == null || marketingCouponInfo.isEmpty()) {
			logger.error("invalid reqNo. [" + params.getString("reqNo") + "]");
			throw new BadRequestException("[reqNo]");
		}

		marketingCouponManageService.manageMerchants(reqInfo, marketingCouponInfo, params);
	}

	/**
	 * Marketing Coupon 매장 조회
	 */
	@RequestMapping(value = "/marketingcoupon/merchants/list", method = RequestMethod.POST)
	public void getMarketingCouponMerchantList(@RequestParams TAData params, HttpServletRequest request, Model model) {
		String key  = params.getString("key");
		commonService.checkService(key, "FCS");

		// The client record is read from a request attribute, not from params, and its CLIENT_ID
		// limits the merchant query.
		TAData clientInfo = (TAData) request.getAttribute("clientInfo");

		// funcKey goes straight from params to the query without a check in this handler.
		List<TAData> merchantList = marketingCouponManageService.getMerchantList(params.getString("funcKey"), clientInfo.getString("CLIENT_ID"));

		List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();

		// Each merchant row is renamed to short keys, and no rows gives an empty "list".
		if(merchantList != null && merchantList.size() > 0) {
			for (TAData info: merchantList) {
				TAData row = new TAData(false);
				row.set("id", info.getString("MCNT_ID"));
				row.set("name", info.getString("MCNT_NM"));
				row.set("address", info.getString("ADDR"));
				row.set("latitude", info.getString("LATI"));
				row.set("longitude", info.getString("LONGI"));
				row.set("tel", info.getString("TEL_NO"));

				row.set("email", info.getString("EML_ADR"));
				row.set("accountId", info.getString("USER_ID"));

				outputList.add(row.toMap());
			}
		}

		model.addAttribute("list", outputList);
	}

	/**
	 * Marketing Coupon 등록
	 */
	@RequestMapping(value = "/marketingcoupon/registration", method = RequestMethod.POST)
	public void registration(@RequestParams TAData params, HttpServletRequest request, Model model) {
		String key  = params.getString("key");
		TAData serviceInfo = commonService.checkService(key, "FCS");

		// "function" is set before checkInputParameters(3, ...) for the same reason as in the
		// request endpoints.
		params.set("function", "FCS");

		/* Validation check parameter */
		marketingCouponManageService.checkInputParameters(3, params, serviceInfo);

		// clientInfo comes from the request attribute here as well, and registration receives it
		// with serviceInfo.
		TAData clientInfo = (TAData) request.getAttribute("clientInfo");

		// The key of the new function is returned to the client under the name "couponId".
		String funcKey = marketingCouponManageService.registration(params, serviceInfo, clientInfo);

		model.addAttribute("couponId", funcKey);
	}

	/**
	 * Marketing Coupon 수정
	 */
	@RequestMapping(value = "/marketingcoupon/modification", method = RequestMethod.PUT)
	public void modification(@RequestParams TAData params, HttpServletRequest request, Model model) {
		String key  = params.getString("key");
		TAData serviceInfo = commonService.checkService(key, "FCS");

		params.set("function", "FCS");

		/* Validation check parameter */
		marketingCouponManageService.checkInputParameters(4, params, serviceInfo);

		// Clients send "couponId", but the service reads "funcKey", so the value is copied across
		// before modification is called.
		params.set("funcKey", params.getString("couponId"));

		TAData clientInfo = (TAData) request.getAttribute("clientInfo");

		marketingCouponManageService.modification(params, serviceInfo, clientInfo);
	}

	/**
	 * Marketing Coupon 조회
	 */
	@RequestMapping(value = "/marketingcoupon/information", method = RequestMethod.POST)
	public void information(@RequestParams TAData params, Model model) {
		String key  = params.getString("key");
		commonService.checkService(key, "FCS");

		// couponId is copied into funcKey, and the three lookups below all use that key.
		params.set("funcKey", params.getString("couponId"));

		TAData info = marketingCouponManageService.getInformation(params.getString("funcKey"));

		List<TAData> couponList = marketingCouponManageService.getCoupons(params.getString("funcKey"));
		// Each brand row carries a nested "stores" list, read with getList below.
		List<TAData> brandList = marketingCouponManageService.getBrands(params.getString("funcKey"));

		model.addAttribute("funcName", info.getString("FUNC_NM"));
		model.addAttribute("startDate", info.getString("ST_DT"));
		model.addAttribute("endDate", info.getString("EN_DT"));

		model.addAttribute("issuLimitYn", info.getString("ISU_LIMIT_YN"));
		model.addAttribute("issuLimitCnt", info.getString("ISU_LIMIT_CNT"));
		model.addAttribute("dayIssuLimitYn", info.getString("DAY_ISU_LIMIT_YN"));
		model.addAttribute("dayIssuLimitCnt", info.getString("DAY_ISU_LIMIT_CNT"));
		// Only this endpoint adds the duplicate-issue flag and count.
		model.addAttribute("dupIsuYn", info.getString("DUP_ISU_YN"));
		model.addAttribute("dupIsuCnt", info.getString("DUP_ISU_CNT"));

		model.addAttribute("sendDivCd", info.getString("SEND_DIV_CD"));
		model.addAttribute("pinAuthYn", info.getString("PIN_AUTH_YN"));
		model.addAttribute("stampAuthYn", info.getString("STAMP_AUTH_YN"));

		model.addAttribute("cpnDivCd", info.getString("CPN_DIV_CD"));
		model.addAttribute("cpnValueInfo", info.getString("CPN_VAL_INFO"));

		List<Map<String, Object>> outputCouponList = new ArrayList<Map<String, Object>>();

		if(couponList != null && couponList.size() > 0) {
			for (TAData couponInfo: couponList) {
				TAData row = new TAData(false);
				// Coupons here report "cpnCd" rather than the "code" key the request detail
				// endpoint uses.
				row.set("cpnCd", couponInfo.getString("CPN_CD"));
				row.set("name", couponInfo.getString("CPN_NM"));
				row.set("cpnDesc", couponInfo.getString("CPN_DESC"));
				row.set("imageUrl", couponInfo.getString("CPN_IMG_URL"));
				row.set("detailImageUrl", couponInfo.getString("CPN_IMG_DTL_URL"));

				row.set("validType", couponInfo.getString("EXP_DAY_CALC_DIV_CD"));
				row.set("validDate", couponInfo.getString("DSN_EXP_DT"));
				row.set("validTime", couponInfo.getString("DSN_EXP_TM"));
				row.set("validDay", couponInfo.getString("EXP_DAY_CALC_VAL"));

				outputCouponList.add(row.toMap());
			}
		}

		model.addAttribute("coupons", outputCouponList);

		List<Map<String, Object>> outputBrandList = new ArrayList<Map<String, Object>>();

		if(brandList != null && brandList.size() > 0) {
			for (TAData brandInfo: brandList) {
				TAData row = new TAData(false);
				row.set("id", brandInfo.getString("BRND_ID"));
				row.set("name", brandInfo.getString("BRND_NM"));
				row.set("mcntDivCd", brandInfo.getString("MCNT_DIV_CD"));

				// A null or empty store list gives an empty "stores" entry, so every brand has the
				// key.
				List<TAData> storeList = brandInfo.getList("stores");
				List<Map<String, Object>> outputStoreList = new ArrayList<Map<String, Object>>();

				if(storeList != null && storeList.size() > 0) {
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
	 * Marketing Coupon 브랜드/매장 수정
	 */
	@RequestMapping(value = "/marketingcoupon/brandandstore", method = RequestMethod.PUT)
	public void brandandstore(@RequestParams TAData params, Model model) {
		String key  = params.getString("key");
		commonService.checkService(key, "FCS");

		// Brand and store parameters are checked before couponId is copied into funcKey.
		marketingCouponManageService.checkBrandsAndStoresParameters(params);

		params.set("funcKey", params.getString("couponId"));

		// The return value of this lookup is not used; the call runs before brandAndStore receives
		// the params, funcKey included.
		marketingCouponManageService.getInformation(params.getString("funcKey"));

		marketingCouponManageService.brandAndStore(params);
	}
}
