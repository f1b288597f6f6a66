/*
 * Serves the stamp-rally promotion page management endpoints under /fsr/manage. Each handler first
 * passes the request's key to CommonService.checkService with the code "FSR". It then validates
 * input, hands lookups and writes to RallyManageService, and copies the returned database columns
 * into Model attributes under camel-case names. Most branching follows a request row's STAT_CD:
 * "2" marks an approved request with a live rally read from the rally tables, while other statuses
 * read the request tables by REQ_NO. Handlers acting for the calling member read a TAData stored
 * earlier under the request attribute "clientInfo".
 */
package com.sytadex.biz.rally;

import com.sytadex.biz.common.CommonService;
import com.sytadex.common.exception.BadRequestException;
import com.sytadex.common.resolver.RequestParams;
import com.sytadex.common.util.TAData;

import java.util.ArrayList;
import java.util.Iterator;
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

/**
 * 적립식 프로모션 페이지 서비스 등록처리
 *
 */
@Controller
@RequestMapping("/fsr/manage")
public class RallyManageController {
	private static final Logger logger = LoggerFactory.getLogger(RallyManageController.class); 
	
	/**
	 * Does every validation, lookup and write for stamp rally requests and pages; this controller
	 * only chooses which call to make and reshapes the returned rows.
	 */
	@Autowired
	RallyManageService rallyManageService;
	
	/**
	 * Resolves the caller's service from the key; its "service" value is used as the SVC_CD in
	 * later lookups.
	 */
	@Autowired
	CommonService commonService;
	
	@Autowired
	RallyService rallyService;
		
	/**
	 * 적립식 프로모션 페이지 생성요청 접수
	 *
	 * @param params
	 * @param model
	 */	
	@RequestMapping(value="/stamprally/requests", method = RequestMethod.POST )
    public void registStampRallyRequest(@RequestParams TAData params, Model model) {
		
		String key = params.getString("key");
		// The service row is resolved before validation because checkStampRallyRequest takes it as
		// an argument; mode 1 marks the registration check, and the PUT handler below passes mode
		// 2.
		TAData serviceInfo = commonService.checkService(key, "FSR");
		
		// 적립 프로모션 페이지 요청등록 입력값 체크
		rallyManageService.checkStampRallyRequest(1, params, serviceInfo);
		
		// 적립 프로모션 페이지 요청 등록  
		String reqNo = rallyManageService.registStampRallyRequest(params, serviceInfo);
		
		// The only output is the new request number, which the PUT and detail handlers below take
		// back as reqNo.
		model.addAttribute("reqNo", reqNo);
		
	}

	/**
	 * 적립식 프로모션 페이지 생성요청 수정
	 *
	 * @param params
	 * @param model
	 */	
	@RequestMapping(value="/stamprally/requests", method = RequestMethod.PUT)
    public void modifyStampRallyRequest(@RequestParams TAData params, Model model) {
		
		String key = params.getString("key");
		TAData serviceInfo = commonService.checkService(key, "FSR");
		
		// 적립 프로모션 페이지 요청수정 입력값 체크
		rallyManageService.checkStampRallyRequest(2, params, serviceInfo);	
		
		// 적립식 프로모션 페이지 요청정보 조회  
		TAData reqInfo = rallyManageService.getStampRallyRequestInfo(params);	
		
		// An unknown reqNo, seen as a null or empty row, stops the update before any write.
		if (reqInfo == null || reqInfo.isEmpty()) {
			logger.error("invalid reqNo. [" + params.getString("reqNo") + "]");
			throw new BadRequestException("[reqNo]");
		}
		
		// Status "1" updates only the request through modifyStampRallyRequest; every other status,
		// including approved "2", goes to modifyStampRally with the stored request row as extra
		// input.
		if (StringUtils.equals(reqInfo.getString("STAT_CD"), "1")) {
			// 적립식 프로모션 페이지 생성요청 수정
			rallyManageService.modifyStampRallyRequest(params, serviceInfo);
		} else {
			// 적립식 프로모션 페이지 수정 
			rallyManageService.modifyStampRally(params, reqInfo, serviceInfo);
		}
	}	
	
	/**
	 * 적립식 프로모션 페이지 생성요청 리스트 조회
	 *
	 * @param params
	 * @param model
	 */	
	@RequestMapping(value="/stamprally/requests/list", method = RequestMethod.POST )
    public void getStampRallyRequestList(@RequestParams TAData params, Model model) {
		
		String key = params.getString("key");
		TAData serviceInfo = commonService.checkService(key, "FSR");
		
		// 입력 값 체크
		if ( StringUtils.isBlank(params.getString("brandId")) ) {
			// brandId must be non-blank; it is checked here rather than in the service call.
			logger.error("brandId is empty.");
			throw new BadRequestException("[brandId]");			
		}
		
		// 적립식 프로모션 페이지 생성요청 리스트 조회
		List<TAData> reqList = rallyManageService.getStampRallyRequestList(params, serviceInfo);
		
		// Each request row becomes one map; a null or empty result still yields an empty "list"
		// attribute rather than a missing one.
		List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();
		
		if (reqList != null && reqList.size() > 0) {
			for (TAData info : reqList) {
				TAData row = new TAData(false);
				row.set("reqNo", info.getString("REQ_NO"));
				row.set("reqDate", info.getString("REG_DT"));
				row.set("reqTime", info.getString("REG_TM"));
				row.set("statCd", info.getString("STAT_CD"));
				row.set("funcKey", info.getString("FUNC_KEY"));
				
				// Approved requests take name, stamp count, background and validity from the
				// columns ending in _A; other statuses use the unsuffixed columns and an empty
				// rallyUrl.
				if (StringUtils.equals(info.getString("STAT_CD"), "2")) {
					String rallyUrl = info.getString("PAGE_LINK_URL");
					
					// Joins base URL and unique key with exactly one slash: "p/" + "k1" and "p" +
					// "k1" both give "p/k1". Both branches overwrite the value assigned just
					// above.
					if (StringUtils.endsWith(info.getString("PAGE_LINK_URL"), "/"))
						rallyUrl = info.getString("PAGE_LINK_URL") + info.getString("RALLY_UNQ_KEY");
					else
						rallyUrl = info.getString("PAGE_LINK_URL") + "/" + info.getString("RALLY_UNQ_KEY");
					
					row.set("rallyUrl", rallyUrl);
					row.set("rallyName", info.getString("RALLY_NM_A"));
					// Only the stamp count is read as a number; the validity day, date and time
					// stay strings.
					row.set("count", info.getInt("STAMP_ALL_CNT_A"));
					row.set("bgImageUrl", info.getString("STAMP_BG_IMG_URL_A"));	
					row.set("rallyValidType", info.getString("EXP_DIV_CD_A"));
					row.set("rallyValidDay", info.getString("EXP_DIV_VAL_A"));
					row.set("rallyValidDate", info.getString("DSN_EXP_DT_A"));
					row.set("rallyValidTime", info.getString("DSN_EXP_TM_A"));					
				} else { 
					row.set("rallyUrl", "");					
					row.set("rallyName", info.getString("RALLY_NM"));
					row.set("count", info.getInt("STAMP_ALL_CNT"));
					row.set("bgImageUrl", info.getString("STAMP_BG_IMG_URL"));	
					row.set("rallyValidType", info.getString("EXP_DIV_CD"));
					row.set("rallyValidDay", info.getString("EXP_DIV_VAL"));
					row.set("rallyValidDate", info.getString("DSN_EXP_DT"));
					row.set("rallyValidTime", info.getString("DSN_EXP_TM"));					
				}
								
				// toMap flattens each row, so the model holds plain maps rather than TAData
				// objects.
				outputList.add(row.toMap());
			}
		}
		
		model.addAttribute("list", outputList);
		
	}

	/**
	 * 적립식 프로모션 페이지 생성요청 정보 조회
	 * 
	 * @param params
	 * @param model
	 */
	@RequestMapping(value="/stamprally/requests/detail", method = RequestMethod.POST )
	public void getStampRallyRequestDetail(@RequestParams TAData params, Model model) {
		
		String key = params.getString("key");
		// serviceInfo is used only on the rallyUniqueKey path, where its service code scopes both
		// lookups.
		TAData serviceInfo = commonService.checkService(key, "FSR");

		// 입력 값 체크
		if ( StringUtils.isBlank(params.getString("reqNo")) && StringUtils.isBlank(params.getString("rallyUniqueKey"))) {
			// At least one of reqNo and rallyUniqueKey must be given; when both are, reqNo is used
			// and the unique key is ignored.
			logger.error("reqNo and rallyUniqueKey is empty.");
			throw new BadRequestException("[reqNo or rallyUniqueKey]");			
		}
		
		// 적립식 프로모션 페이지 요청정보 조회 
		TAData reqInfo = null;
		
		if ( StringUtils.isNotBlank(params.getString("reqNo")) ) {

			reqInfo = rallyManageService.getStampRallyRequestInfo(params);
			
			if (reqInfo == null || reqInfo.isEmpty()) {
				logger.error("invalid reqNo. [" + params.getString("reqNo") + "]");
				throw new BadRequestException("[reqNo]");
			}	
			
			// For an approved request the live rally row is merged into reqInfo, so the model
			// attributes read below also see the rally's columns.
			if (StringUtils.equals(reqInfo.getString("STAT_CD"), "2")) {
				TAData rallyInfo = rallyManageService.getStampRallyInfo(reqInfo);
				
				// An approved request without a rally row is rejected the same way as an unknown
				// reqNo.
				if (rallyInfo == null || rallyInfo.isEmpty()) {
					logger.error("invalid reqNo. [" + params.getString("reqNo") + "]");
					throw new BadRequestException("[reqNo]");
				} 
				reqInfo.putAll(rallyInfo.toMap());
			}
		} else {
			// 적립식 프로모션 페이지 요청정보 조회 
			TAData rallyInfo = rallyManageService.getStampRallyInfoByUniqueKey(serviceInfo.getString("service"), params.getString("rallyUniqueKey"));
			
			if (rallyInfo == null || rallyInfo.isEmpty()) {
				logger.error("invalid rallyUniqueKey. [" + params.getString("rallyUniqueKey") + "]");
				throw new BadRequestException("[rallyUniqueKey]");
			} 
			
			// The unique-key path finds the rally first, then its request through FUNC_KEY, both
			// under the same service code.
			reqInfo = rallyManageService.getStampRallyRequestInfoByFuncKey(serviceInfo.getString("service"), rallyInfo.getString("FUNC_KEY"));
			
			if (reqInfo == null || reqInfo.isEmpty()) {
				logger.error("invalid rallyUniqueKey. [" + params.getString("rallyUniqueKey") + "]");
				throw new BadRequestException("[rallyUniqueKey]");
			}					
			
			// Only approved requests get the rally columns merged; for other statuses the rally
			// row found above is not used further.
			if (StringUtils.equals(reqInfo.getString("STAT_CD"), "2")) {
				reqInfo.putAll(rallyInfo.toMap());
			}						
		} 
	
		// Approved requests read orders and coupons from the rally tables by SVC_CD and FUNC_KEY.
		// Other statuses read the request tables by the found request's REQ_NO.
		List<TAData> orderList = null;
		if (StringUtils.equals(reqInfo.getString("STAT_CD"), "2")) {
			orderList = rallyManageService.getStampRallyOrderList(reqInfo.getString("SVC_CD"), reqInfo.getString("FUNC_KEY"));
		} else {
			orderList = rallyManageService.getStampRallyOrderRequestList(reqInfo.getString("REQ_NO"));
		}
		
		List<TAData> couponList = null;
		if (StringUtils.equals(reqInfo.getString("STAT_CD"), "2")) {
			couponList = rallyManageService.getStampRallyCouponList(reqInfo.getString("FUNC_KEY"));
		} else {
			couponList = rallyManageService.getStampRallyCouponRequestList(reqInfo.getString("REQ_NO"));
		}
		
		// Every attribute reads the merged reqInfo, so for approved requests the values include
		// whatever the rally row added.
		model.addAttribute("reqNo", reqInfo.getString("REQ_NO"));	
		model.addAttribute("brandId", reqInfo.getString("BRND_ID"));	
		model.addAttribute("brandName", reqInfo.getString("BRND_NM"));
		model.addAttribute("reqDate", reqInfo.getString("REG_DT"));
		model.addAttribute("reqTime", reqInfo.getString("REG_TM"));
		model.addAttribute("statCd", reqInfo.getString("STAT_CD"));
		model.addAttribute("rejectReason", reqInfo.getString("REJ_RSN"));
		model.addAttribute("rallyName", reqInfo.getString("RALLY_NM"));
		model.addAttribute("rallyValidType", reqInfo.getString("EXP_DIV_CD"));
		model.addAttribute("rallyValidDay", reqInfo.getString("EXP_DIV_VAL"));
		model.addAttribute("rallyValidDate", reqInfo.getString("DSN_EXP_DT"));
		model.addAttribute("rallyValidTime", reqInfo.getString("DSN_EXP_TM"));
		model.addAttribute("count", reqInfo.getInt("STAMP_ALL_CNT"));
		model.addAttribute("rallyDesc", reqInfo.getString("RALLY_DESC"));
		model.addAttribute("benefit", reqInfo.getString("BENEFIT_INFO"));
		model.addAttribute("imageUrl", reqInfo.getString("RALLY_IMG_URL"));
		model.addAttribute("bgImageUrl", reqInfo.getString("STAMP_BG_IMG_URL"));
		model.addAttribute("bgImageFilter", reqInfo.getString("STAMP_BG_IMG_FILTER"));
		model.addAttribute("bgDimYn", reqInfo.getString("STAMP_BG_DIM_YN"));
		model.addAttribute("bgHeadYn", reqInfo.getString("STAMP_BG_HEAD_YN"));		
		model.addAttribute("onImageUrl", reqInfo.getString("STAMP_ACCU_ON_IMG_URL"));
		model.addAttribute("offImageUrl", reqInfo.getString("STAMP_ACCU_OFF_IMG_URL"));
		model.addAttribute("allJoinYn", reqInfo.getString("ALL_JOIN_LMT_YN"));
		// Limit counts are read with getInt, while their Yn flags stay strings.
		model.addAttribute("allJoinCnt", reqInfo.getInt("ALL_JOIN_PSB_CNT"));
		model.addAttribute("dayJoinYn", reqInfo.getString("DAY_JOIN_LMT_YN"));
		model.addAttribute("dayJoinCnt", reqInfo.getInt("DAY_JOIN_PSB_CNT"));
		model.addAttribute("dayAccuYn", reqInfo.getString("DAY_ACCU_LMT_YN"));
		model.addAttribute("dayAccuCnt", reqInfo.getInt("DAY_ACCU_PSB_CNT"));
		model.addAttribute("cmpsYn", reqInfo.getString("ACCU_ODR_CMPS_YN"));
		model.addAttribute("storeDayAccuYn", reqInfo.getString("MCNT_DAY_ACCU_LMT_YN"));
		model.addAttribute("storeDayAccuCnt", reqInfo.getInt("MCNT_DAY_ACCU_PSB_CNT"));
		model.addAttribute("cpnDispTypCd", reqInfo.getString("CPN_DISP_TYP_CD"));
		model.addAttribute("reqEmail", reqInfo.getString("REQ_EMAIL"));
		model.addAttribute("reqTel", reqInfo.getString("REQ_TEL"));		
		model.addAttribute("reqId", reqInfo.getString("REQ_ID"));
		model.addAttribute("tmplNo", reqInfo.getString("TMPL_NO"));
		
		
		// Builds one entry per order step, with stores and coupons nested under it; RALLY_ODR_NO
		// keys both nested lookups.
		List<Map<String, Object>> outputOrderList = new ArrayList<Map<String, Object>>();
		
		if (orderList != null && orderList.size() > 0) {
			for (TAData orderInfo : orderList) {
				TAData order = new TAData(false);
				order.set("no", orderInfo.getInt("RALLY_ODR_NO")) ;
				order.set("desc", orderInfo.getString("RALLY_ORR_NO_DESC"));
				
				List<Map<String, Object>> outputOrderStoreList = new ArrayList<Map<String, Object>>();
				
				List<TAData> orderStoreList = null;
				// Per-order stores are fetched only for approved rallies; for other statuses
				// "stores" stays an empty list.
				if (StringUtils.equals(reqInfo.getString("STAT_CD"), "2")) {
					orderStoreList = rallyManageService.getStampRallyOrderMerchantList(reqInfo.getString("SVC_CD"), reqInfo.getString("FUNC_KEY"), orderInfo.getInt("RALLY_ODR_NO"));
				}
				
				if (orderStoreList != null && orderStoreList.size() > 0) {
					for (TAData orderStoreInfo : orderStoreList) {
						TAData orderStore = new TAData(false);
						orderStore.set("id", orderStoreInfo.getString("MCNT_ID"));
						orderStore.set("onImgUrl", orderStoreInfo.getString("STAMP_ACCU_ON_IMG_URL"));
						
						outputOrderStoreList.add(orderStore.toMap());
					}
				}
				order.set("stores", outputOrderStoreList);
				
				List<Map<String, Object>> outputOrderCouponList = new ArrayList<Map<String, Object>>();
				
				List<TAData> orderCouponList = null;
				// When approved, order coupons come from the rally tables by service, FUNC_KEY and
				// order number; otherwise they come from the request tables by REQ_NO and order
				// number.
				if (StringUtils.equals(reqInfo.getString("STAT_CD"), "2")) {
					orderCouponList = rallyManageService.getStampRallyOrderCouponList(reqInfo.getString("SVC_CD"), reqInfo.getString("FUNC_KEY"), orderInfo.getInt("RALLY_ODR_NO"));
				} else {
					orderCouponList = rallyManageService.getStampRallyOrderCouponRequestList(reqInfo.getString("REQ_NO"), orderInfo.getInt("RALLY_ODR_NO"));
				}
				if (orderCouponList != null && orderCouponList.size() > 0) {
					for (TAData orderCouponInfo : orderCouponList) {
						TAData orderCoupon = new TAData(false);
						orderCoupon.set("code", orderCouponInfo.getString("CPN_CD"));
						orderCoupon.set("name", orderCouponInfo.getString("CPN_NM"));
						orderCoupon.set("cpnDesc", orderCouponInfo.getString("CPN_DESC"));
						orderCoupon.set("imageUrl", orderCouponInfo.getString("CPN_IMG_URL"));
						orderCoupon.set("detailImageUrl", orderCouponInfo.getString("CPN_IMG_DTL_URL"));
						orderCoupon.set("onImageUrl", orderCouponInfo.getString("CPN_ON_IMG_URL"));
						orderCoupon.set("offImageUrl", orderCouponInfo.getString("CPN_OFF_IMG_URL"));
						orderCoupon.set("issueStartDate", orderCouponInfo.getString("ISU_ST_DT"));
						orderCoupon.set("issueStartTime", orderCouponInfo.getString("ISU_ST_TM"));
						orderCoupon.set("issueEndDate", orderCouponInfo.getString("ISU_EN_DT"));
						orderCoupon.set("issueEndTime", orderCouponInfo.getString("ISU_EN_TM"));
						orderCoupon.set("validType", orderCouponInfo.getString("EXP_DAY_CALC_DIV_CD"));
						orderCoupon.set("validDate", orderCouponInfo.getString("DSN_EXP_DT"));
						orderCoupon.set("validTime", orderCouponInfo.getString("DSN_EXP_TM"));
						orderCoupon.set("validDay", orderCouponInfo.getString("EXP_DAY_CALC_VAL"));
						
						outputOrderCouponList.add(orderCoupon.toMap());
						
						// For approved rallies, each coupon shown under an order is removed from
						// couponList, so the top-level coupons keep only those tied to no order.
						// Example: couponList A, B, C with order 1 holding B leaves A, C. The loop
						// stops at the first matching code, so each order coupon removes one entry
						// at most.
						if (StringUtils.equals(reqInfo.getString("STAT_CD"), "2") && couponList.size() > 0 ) {
							Iterator<TAData> iterator = couponList.iterator();
							while (iterator.hasNext()) {
								TAData info = iterator.next();
								if (StringUtils.equals(info.getString("CPN_CD"), orderCouponInfo.getString("CPN_CD"))) {
									iterator.remove();
									break;
								}
							}							
						}						
						
					}
				}
				order.set("coupons", outputOrderCouponList);
				
				outputOrderList.add(order.toMap());
			}
		}
		model.addAttribute("orders", outputOrderList);
		
		// This runs after the orders loop because, for approved rallies, couponList has by then
		// lost every coupon attached to an order; for other statuses it still holds all coupons.
		List<Map<String, Object>> outputCouponList = new ArrayList<Map<String, Object>>();
		
		if (couponList != null && couponList.size() > 0) {
			for (TAData cpnInfo : couponList) {
				TAData row = new TAData(false);
				row.set("code", cpnInfo.getString("CPN_CD"));
				row.set("name", cpnInfo.getString("CPN_NM"));
				// isuCount, from ISU_SEQ, is set only on top-level coupons; order-nested coupons
				// carry no such field.
				row.set("isuCount", cpnInfo.getInt("ISU_SEQ"));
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
		
		// funcKey and rallyUrl are added only for approved requests, and the URL uses the same
		// single-slash join as the list handler.
		if (StringUtils.equals(reqInfo.getString("STAT_CD"), "2")) {
			model.addAttribute("funcKey", reqInfo.getString("FUNC_KEY"));
			
			String rallyUrl = reqInfo.getString("PAGE_LINK_URL");

			if (StringUtils.endsWith(reqInfo.getString("PAGE_LINK_URL"), "/"))
				rallyUrl = reqInfo.getString("PAGE_LINK_URL") + reqInfo.getString("RALLY_UNQ_KEY");
			else
				rallyUrl = reqInfo.getString("PAGE_LINK_URL") + "/" + reqInfo.getString("RALLY_UNQ_KEY");
			
			model.addAttribute("rallyUrl", rallyUrl);
		}
		
		// Delivery fields are read from the merged reqInfo; REQ_STAMP_CNT stays a string, unlike
		// count.
		model.addAttribute("delivPostNo", reqInfo.getString("DELIV_POST_NO"));
		model.addAttribute("delivAddress", reqInfo.getString("DELIV_ADDRESS"));
		model.addAttribute("reqStampCnt", reqInfo.getString("REQ_STAMP_CNT"));
		
	}

	/**
	 * 적립식 프로모션 페이지 가맹점 설정
	 * 
	 * @param params
	 * @param model
	 */	
	@RequestMapping(value="/stamprally/merchants", method = RequestMethod.POST )
	public void manageStampRallyMerchant(@RequestParams TAData params, Model model) {
		
		String key = params.getString("key");
		// The service row is not kept; later lookups use only params and the stored request row.
		commonService.checkService(key, "FSR");		
		
		// 적립식 프로모션 페이지 요청정보 조회 
		TAData reqInfo = rallyManageService.getStampRallyRequestInfo(params);

		if (reqInfo == null || reqInfo.isEmpty()) {
			logger.error("invalid reqNo. [" + params.getString("reqNo") + "]");
			throw new BadRequestException("[reqNo]");
		}
		
		// Merchants can be set only on an approved request; any other status is logged with reqNo
		// and STAT_CD and fails with an empty-message BadRequestException.
		if (!StringUtils.equals(reqInfo.getString("STAT_CD"), "2")) {
			logger.error("invalid status. [" + params.getString("reqNo") + "][" + reqInfo.getString("STAT_CD")+"]");
			throw new BadRequestException(""); // 승인완료 상태 아님
		}
		
		// Both the request row and the rally row are passed to manageOrderMerchants, so the rally
		// must exist as well.
		TAData rallyInfo = rallyManageService.getStampRallyInfo(reqInfo);
		
		if (rallyInfo == null || rallyInfo.isEmpty()) {
			logger.error("invalid reqNo. [" + params.getString("reqNo") + "]");
			throw new BadRequestException("[reqNo]");
		}		
		
		// 적립식 프로모션 페이지 가맹점 설정
		rallyManageService.manageOrderMerchants(reqInfo, rallyInfo, params);
		
	}	
	
	
	/**
	 * 적립식 프로모션 페이지 요청 회원이 등록한 가맹점 조회
	 * 
	 * @param params
	 * @param request
	 * @param model
	 */
	@RequestMapping(value="/stamprally/merchants/list", method = RequestMethod.POST )
    public void getStampRallyMerchantList(@RequestParams TAData params, HttpServletRequest request, Model model) {

		// Lists merchants registered by the calling member, looked up by service code, funcKey
		// from params and CLIENT_ID from clientInfo.
		TAData serviceInfo = commonService.checkService(params.getString("key"), "FSR"); 
		// clientInfo is a request attribute set before this handler runs; only its CLIENT_ID is
		// used here.
		TAData clientInfo = (TAData) request.getAttribute("clientInfo");
		
		// 적립식 프로모션 페이지 요청 회원이 등록한 가맹점 조회
		List<TAData> merchantList = rallyManageService.getStampRallyMerchantList(serviceInfo.getString("service"), params.getString("funcKey"), clientInfo.getString("CLIENT_ID"));
		
		List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();
		
		if (merchantList != null && merchantList.size() > 0) {
			for (TAData info : merchantList) {
				TAData row = new TAData(false);
				// Coordinates and contact data stay strings, and the merchant's USER_ID is exposed
				// as accountId.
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
	 * 적립식 프로모션 페이지 가맹점에서 참여중인 프로모션 페이지 리스트 조회
	 * 
	 * @param params
	 * @param request
	 * @param model
	 */	
	@RequestMapping(value="/merchant/stamprally/list", method = RequestMethod.POST )
    public void getMerchantStampRallyList(@RequestParams TAData params, HttpServletRequest request, Model model) {

		// The merchant id comes straight from params, scoped by the service code; clientInfo is
		// not read here.
		TAData serviceInfo = commonService.checkService(params.getString("key"), "FSR"); 
		
		// 적립식 프로모션 페이지 가맹점에서 참여중인 프로모션 페이지 리스트 조회
		List<TAData> merchantList = rallyManageService.getMerchantStampRallyList(serviceInfo.getString("service"), params.getString("merchant"));
		
		List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();
		
		if (merchantList != null && merchantList.size() > 0) {
			for (TAData info : merchantList) {
				TAData row = new TAData(false);
				// Only FUNC_KEY is returned for each rally the merchant takes part in.
				row.set("funcKey", info.getString("FUNC_KEY"));
				
				outputList.add(row.toMap());
			}
		}
		
		model.addAttribute("list", outputList);
		
	}	
	
	/**
	 * 적립식 프로모션 페이지 정보 등록
	 * 
	 * @param params
	 * @param request
	 * @param model
	 */
	@RequestMapping(value="/stamprally/info", method = RequestMethod.POST )
	public void registStampRallyInfo(@RequestParams TAData params, HttpServletRequest request, Model model) {
		
		String key = params.getString("key");
		TAData serviceInfo = commonService.checkService(key, "FSR");
		// Unlike request registration, registering the page itself also passes the calling
		// member's clientInfo; checkStampRallyRegist mode 1 marks a new page, and the PUT handler
		// passes 2.
		TAData clientInfo = (TAData) request.getAttribute("clientInfo");
		
		// 적립식 프로모션 페이지 등록정보 입력값 체크
		rallyManageService.checkStampRallyRegist(1, params);
		
		// 적립 프로모션 페이지 정보를 등록  
		String funcKey = rallyManageService.registStampRallyInfo(params, serviceInfo, clientInfo);
		
		// The generated funcKey is what the PUT, order-store and merchant-list handlers take back
		// as funcKey.
		model.addAttribute("funcKey", funcKey);
	}
		
	/**
	 * 적립식 프로모션 페이지 정보 수정
	 * 
	 * @param params
	 * @param request
	 * @param model
	 */
	@RequestMapping(value="/stamprally/info", method = RequestMethod.PUT)
	public void modifyStampRallyInfo(@RequestParams TAData params, HttpServletRequest request, Model model) {
		
		String key = params.getString("key");
		TAData serviceInfo = commonService.checkService(key, "FSR");
		TAData clientInfo = (TAData) request.getAttribute("clientInfo");
		
		// 적립식 프로모션 페이지 수정정보 입력값 체크
		rallyManageService.checkStampRallyRegist(2, params);
		
		// 적립식 프로모션 페이지 정보 조회  
		TAData info = new TAData(false);
		// Builds a lookup row holding only SVC_CD and FUNC_KEY, used in place of a stored request
		// row when calling getStampRallyInfo.
		info.set("SVC_CD", serviceInfo.getString("service"));
		info.set("FUNC_KEY", params.getString("funcKey"));
		TAData rallyInfo = rallyManageService.getStampRallyInfo(info);
		
		// The existing rally row is passed to modifyStampRallyInfo, so an unknown funcKey stops
		// the update before it starts.
		if (rallyInfo == null || rallyInfo.isEmpty()) {
			logger.error("invalid funcKey. [" + params.getString("funcKey") + "]");
			throw new BadRequestException("[funcKey]");
		}
		
		// 적립식 프로모션 페이지 수정  
		rallyManageService.modifyStampRallyInfo(params, rallyInfo, serviceInfo, clientInfo); 
		
	}

	/**
	 * 적립식 프로모션 페이지 주문별 매장 설정
	 * 
	 * @param params
	 * @param request
	 * @param model
	 */	
	@RequestMapping(value="/stamprally/order_stores", method = RequestMethod.POST )
	public void manageStampRallyOrderStores(@RequestParams TAData params, HttpServletRequest request, Model model) {
		
		String key = params.getString("key");
		TAData serviceInfo = commonService.checkService(key, "FSR");
		TAData clientInfo = (TAData) request.getAttribute("clientInfo");
		
		// 적립식 프로모션 페이지 가맹점 입력값 체크
		rallyManageService.checkStampRallyOrderStores(params);
		
		// 적립식 프로모션 페이지 정보 조회  
		TAData info = new TAData(false);
		// This is the same lookup row as in the PUT handler, but here the rally row only proves
		// that the funcKey exists and is not passed on.
		info.set("SVC_CD", serviceInfo.getString("service"));
		info.set("FUNC_KEY", params.getString("funcKey"));
		TAData rallyInfo = rallyManageService.getStampRallyInfo(info);
		
		if (rallyInfo == null || rallyInfo.isEmpty()) {
			logger.error("invalid funcKey. [" + params.getString("funcKey") + "]");
			throw new BadRequestException("[funcKey]");
		}
				
		// 적립식 프로모션 페이지 가맹점 설정
		rallyManageService.manageStampRallyOrderStores(params, serviceInfo, clientInfo); 
		
	}		
}
