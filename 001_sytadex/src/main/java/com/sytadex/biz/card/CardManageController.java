/*
 * Spring MVC handlers for managing brand stamp cards: registering and modifying card production
 * requests, listing and detailing them, and listing merchants, member users and user-info download
 * jobs. Each handler first resolves a service record from the request's "key" through
 * CommonService.checkService with "FSC". It then delegates to CardManageService, CardService or
 * CommonService. The uppercase column-keyed TAData rows that come back are copied into camelCase
 * Model attributes or lists of plain maps. Request status STAT_CD drives most branching: "2"
 * selects finished-card data and coupon codes, and "1" selects request-only modification.
 */
package com.sytadex.biz.card;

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

/**
 * Every handler returns void, so whatever is sent back comes only from the attributes added to the
 * Model.
 */
@Controller
@RequestMapping("/fsc/manage")
public class CardManageController {
	/**
	 * Used to log rejected input just before each BadRequestException, and page counts at debug
	 * level.
	 */
	private static final Logger logger = LoggerFactory.getLogger(CardManageController.class);
	
	/**
	 * Handles most request, card, coupon, merchant and user lookups and writes for these
	 * endpoints.
	 */
	@Autowired
	CardManageService cardManageService;
	
	/**
	 * Resolves the service record from the caller's key and handles download-request bookkeeping.
	 */
	@Autowired
	CommonService commonService;
	
	/**
	 * Only getFunctionKey uses this service.
	 */
	@Autowired
	CardService cardService;
	
	/**
	 * Registers a new brand stamp card request and returns the request number produced by the
	 * service as "reqNo".
	 */
	@RequestMapping(value="/brandcard/requests", method=RequestMethod.POST)
	public void registBrandStampCardRequest(@RequestParams TAData params, Model model) {
		String key = params.getString("key");
		// The service record is resolved first because both the validation and the registration
		// calls take it.
		TAData serviceInfo = commonService.checkService(key, "FSC");
		
		// 브랜드 스탬프 카드 유형 값을 고정한다.
		params.set("function", "FSC");
		// These card-type values are overwritten after the request is parsed, so any
		// client-supplied function, cardType or stampManageType is ignored and validation sees
		// only the fixed values.
		params.set("cardType", "1");
		params.set("stampManageType", "0");
		
		// 세부 Validation Check.
		cardManageService.checkStampCardRequest(1, params, serviceInfo, null);
		
		// Registration runs only after checkStampCardRequest has returned, so it never sees input
		// that failed validation.
		String reqNo = cardManageService.registStampCardRequest(params, serviceInfo);
		
		model.addAttribute("reqNo", reqNo);
	}
	
	/**
	 * Updates an existing request that is identified by the parameters passed to
	 * getStampCardRequestInfo, and rejects it when no stored request is found.
	 */
	@RequestMapping(value="/brandcard/requests", method=RequestMethod.PUT)
	public void modifyBrandStampCardRequest(@RequestParams TAData params, Model model) {
		String key = params.getString("key");
		TAData serviceInfo = commonService.checkService(key, "FSC");
		
		// Validation 체크.
		TAData reqInfo = cardManageService.getStampCardRequestInfo(params);
		// A null result and an empty record are both treated as an unknown reqNo.
		if(reqInfo == null || reqInfo.isEmpty()) {
			logger.error("invalid reqNo. ["+params.getString("reqNo")+"]");
			throw new BadRequestException("[reqNo]");
		}
		
		// The same fixed values used at registration are set here, after the stored request has
		// already been read with the unmodified params.
		params.set("function", "FSC");
		params.set("cardType", "1");
		params.set("stampManageType", "0");
		
		// Validation mode 2 receives the stored request, whereas registration passes mode 1 with
		// no stored request.
		cardManageService.checkStampCardRequest(2, params, serviceInfo, reqInfo);
		
		// Status "1" updates only the pending request from params. Any other status, for example
		// "2", goes through modifyStampCard, which also receives the stored request.
		if(StringUtils.equals(reqInfo.getString("STAT_CD"), "1")) {// 요청 처리 중인 경우,
			cardManageService.modifyStampCardRequest(params, serviceInfo);
		} else {// 특정 정보 수정.
			cardManageService.modifyStampCard(params, reqInfo, serviceInfo);
		}
	}
	
	/**
	 * Lists the stamp card requests of one brand, and fails fast when brandId is blank before any
	 * lookup.
	 */
	@RequestMapping(value="/brandcard/requests/list", method=RequestMethod.POST)
	public void getBrandStampCardRequestList(@RequestParams TAData params, Model model) {
		String key = params.getString("key");
		TAData serviceInfo = commonService.checkService(key, "FSC");
		
		// Validation Check.
		if(StringUtils.isBlank(params.getString("brandId"))) {
			logger.error("brandId is empty.");
			throw new BadRequestException("[brandId]");
		}
		
		// A null or empty result still yields an empty "list" attribute.
		List<TAData> reqList = cardManageService.getStampCardRequestList(params, serviceInfo);
		List<Map<String,Object>> outputList = new ArrayList<Map<String,Object>>();
		if(reqList != null && reqList.size() > 0) {
			for(TAData info : reqList) {
				// Each row is rebuilt with only the whitelisted fields and then converted to a
				// map, so the Model holds plain maps rather than raw rows.
				TAData row = new TAData(false);
				row.set("reqNo", info.getString("REQ_NO"));
				row.set("reqDate", info.getString("REG_DT"));
				row.set("reqTime", info.getString("REG_TM"));
				row.set("statCd", info.getString("STAT_CD"));
				row.set("funcKey", info.getString("FUNC_KEY"));
				row.set("cardUrl", info.getString("SHORT_URL"));
				// For finished requests (STAT_CD "2"), the card fields come from the columns
				// suffixed _A. For example, a row with STAT_CD "2" reports CARD_NM_A as cardName
				// and STAMP_ALL_CNT_A as count, while any other status uses CARD_NM and
				// STAMP_ALL_CNT.
				if(StringUtils.equals(info.getString("STAT_CD"), "2")) {
					row.set("cardName", info.getString("CARD_NM_A"));
					row.set("count", info.getInt("STAMP_ALL_CNT_A"));
					row.set("bgImageUrl", info.getString("STAMP_BG_IMG_URL_A"));
					row.set("cardValidType", info.getString("EXP_DIV_CD_A"));
					row.set("cardValidDay", info.getString("EXP_DIV_VAL_A"));
					row.set("cardValidDate", info.getString("DSN_EXP_DT_A"));
					row.set("cardValidTime", info.getString("DSN_EXP_TM_A"));
				} else {
					row.set("cardName", info.getString("CARD_NM"));
					row.set("count", info.getInt("STAMP_ALL_CNT"));
					row.set("bgImageUrl", info.getString("STAMP_BG_IMG_URL"));
					row.set("cardValidType", info.getString("EXP_DIV_CD"));
					row.set("cardValidDay", info.getString("EXP_DIV_VAL"));
					row.set("cardValidDate", info.getString("DSN_EXP_DT"));
					row.set("cardValidTime", info.getString("DSN_EXP_TM"));
				}
				row.set("mediaDivCd", info.getString("MD_DIV_CD"));
				outputList.add(row.toMap());
			}
		}
		// Always set, even when the list is empty.
		model.addAttribute("list", outputList);
	}
	
	/**
	 * Returns one request in full, found either by reqNo or by cardUniqueKey. At least one of the
	 * two must be non-blank.
	 */
	@RequestMapping(value="/brandcard/requests/detail", method=RequestMethod.POST)
	public void getBrandStampCardRequestDetail(@RequestParams TAData params, Model model) {
		String key = params.getString("key");
		TAData serviceInfo = commonService.checkService(key, "FSC");
		// 스탬프 카드의 제작 요청결과를 조회한다.
		
		// Validation Check.
		if(StringUtils.isBlank(params.getString("reqNo")) 
				&& StringUtils.isBlank(params.getString("cardUniqueKey"))) {
			logger.error("reqNo and cardUniqueKey is empty.");
			throw new BadRequestException("[reqNo or cardUniqueKey]");
		}
		
		TAData reqInfo = null;
		// When both are supplied, reqNo wins and cardUniqueKey is ignored.
		if(StringUtils.isNotBlank(params.getString("reqNo"))) {
			reqInfo = cardManageService.getStampCardRequestInfo(params);
			if(reqInfo == null || reqInfo.isEmpty()) {
				logger.error("invalid reqNo. ["+params.getString("reqNo")+"]");
				throw new BadRequestException("[reqNo]");
			}
			// 요청 상태가 제작 완료인 경우 카드 정보를 추가 조회한다.
			if(StringUtils.equals(reqInfo.getString("STAT_CD"), "2")) {
				// Only finished requests have card data to add. The lookup takes the whole request
				// record, and a missing card is reported as an invalid reqNo.
				TAData cardInfo = cardManageService.getStampCardInfo(reqInfo);
				if(cardInfo == null || cardInfo.isEmpty()) {
					logger.error("invalid reqNo. ["+params.getString("reqNo")+"]");
					throw new BadRequestException("[reqNo]");
				}
				// Merges the card columns into the request record, so the model attributes below
				// can be read from one object.
				reqInfo.putAll(cardInfo.toMap());
			}
		} else {
			// This is the reverse path: the card is found first by service and unique key, and its
			// request is then found through the card's FUNC_KEY.
			TAData cardInfo = cardManageService.getStampCardInfoByUniqueKey(serviceInfo.getString("service"), params.getString("cardUniqueKey"));
			if(cardInfo == null || cardInfo.isEmpty()) {
				logger.error("invalid reqNo. ["+params.getString("cardUniqueKey")+"]");
				throw new BadRequestException("[reqNo]");
			}
			reqInfo = cardManageService.getStampCardRequestInfoByFuncKey(serviceInfo.getString("service"), cardInfo.getString("FUNC_KEY"));
			if(reqInfo == null || reqInfo.isEmpty()) {
				logger.error("invalid reqNo. ["+params.getString("reqNo")+"]");
				throw new BadRequestException("[reqNo]");
			}
			// For any status other than "2" the card columns are discarded, and only the request's
			// own values are reported.
			if(StringUtils.equals(reqInfo.getString("STAT_CD"), "2")) {
				reqInfo.putAll(cardInfo.toMap());
			}
		}
		
		List<TAData> couponList = null;
		// Finished cards report their issued coupons by FUNC_KEY. Unfinished requests report the
		// requested coupons by REQ_NO.
		if(StringUtils.equals(reqInfo.getString("STAT_CD"), "2")) {// 제작 완료 상태인 경우 쿠폰 정보 조회.
			couponList = cardManageService.getStampCardCouponList(reqInfo.getString("FUNC_KEY"));
		} else {
			couponList = cardManageService.getStampCardCouponRequestList(reqInfo.getString("REQ_NO"));
		}
		
		// For finished requests these values reflect the merged card data. Otherwise they come
		// from the request row alone.
		model.addAttribute("reqNo", reqInfo.getString("REQ_NO"));
		model.addAttribute("brandId", reqInfo.getString("BRND_ID"));
		model.addAttribute("brandName", reqInfo.getString("BRND_NM"));
		model.addAttribute("reqDate", reqInfo.getString("REG_DT"));
		model.addAttribute("reqTime", reqInfo.getString("REG_TM"));
		model.addAttribute("statCd", reqInfo.getString("STAT_CD")); 
		model.addAttribute("rejectReason", reqInfo.getString("REJ_RSN"));
		model.addAttribute("cardName", reqInfo.getString("CARD_NM"));
		model.addAttribute("cardValidType", reqInfo.getString("EXP_DIV_CD"));
		model.addAttribute("cardValidDay", reqInfo.getString("EXP_DIV_VAL"));
		model.addAttribute("cardValidDate", reqInfo.getString("DSN_EXP_DT"));
		model.addAttribute("cardValidTime", reqInfo.getString("DSN_EXP_TM"));
		// Count fields are read as ints, and the rest are passed through as strings.
		model.addAttribute("count", reqInfo.getInt("STAMP_ALL_CNT"));
		model.addAttribute("benefit", reqInfo.getString("BENEFIT_INFO"));
		model.addAttribute("imageUrl", reqInfo.getString("CARD_IMG_URL"));
		model.addAttribute("bgImageUrl", reqInfo.getString("STAMP_BG_IMG_URL"));
		model.addAttribute("bgImageFilter", reqInfo.getString("STAMP_BG_IMG_FILTER"));
		model.addAttribute("onImageUrl", reqInfo.getString("STAMP_ACCU_ON_IMG_URL"));
		model.addAttribute("offImageUrl", reqInfo.getString("STAMP_ACCU_OFF_IMG_URL"));
		model.addAttribute("dayAccuLimitYn", reqInfo.getString("DAY_ACCU_LMT_YN"));
		model.addAttribute("dayAccuCount", reqInfo.getInt("DAY_ACCU_PSB_CNT"));
		model.addAttribute("cpiYn", reqInfo.getString("CPI_YN"));
		model.addAttribute("cpiCd", reqInfo.getString("CPI_CD"));
		model.addAttribute("cpiBenefitCd", reqInfo.getString("CPI_BENEFIT_CD"));
		model.addAttribute("cpiAccuCnt", reqInfo.getInt("CPI_ACCU_CNT"));
		model.addAttribute("reqEmail", reqInfo.getString("REQ_EMAIL"));
		model.addAttribute("reqTel", reqInfo.getString("REQ_TEL"));
		model.addAttribute("reqStoreCnt", reqInfo.getString("REQ_STORE_CNT"));
		model.addAttribute("reqId", reqInfo.getString("REQ_ID"));
		model.addAttribute("tmplNo", reqInfo.getString("TMPL_NO"));
		model.addAttribute("cpiData", reqInfo.getString("CPI_DATA"));
		model.addAttribute("accuValidType", reqInfo.getString("ACCU_EXP_DIV_CD"));
		model.addAttribute("accuValidDay", reqInfo.getString("ACCU_EXP_DIV_VAL"));
		model.addAttribute("accuValidDate", reqInfo.getString("ACCU_DSN_EXP_DT"));
		// Coupon 및 CPI 쿠폰 정보 응답.
		if(couponList != null && couponList.size() > 0) {
			// Only the first coupon with CPN_DIV_CD "CPI" fills the cpi* attributes, because of
			// the break. Later CPI rows are ignored here. If there is no CPI coupon, none of these
			// attributes are set.
			for(TAData cpnInfo : couponList) {
				if(StringUtils.equals(cpnInfo.getString("CPN_DIV_CD"), "CPI")) {
					// CPI 쿠폰 정보 응답.
					model.addAttribute("cpiCpnNm", cpnInfo.getString("CPN_NM"));
					model.addAttribute("cpiCpnDesc", cpnInfo.getString("CPN_DESC"));
					model.addAttribute("cpiCpnImgUrl", cpnInfo.getString("CPN_IMG_URL"));
					model.addAttribute("cpiCpnImgDtlUrl", cpnInfo.getString("CPN_IMG_DTL_URL"));
					model.addAttribute("cpiCpnIssueStartDate", cpnInfo.getString("ISU_ST_DT"));
					model.addAttribute("cpiCpnIssueStartTime", cpnInfo.getString("ISU_ST_TM"));
					model.addAttribute("cpiCpnIssueEndDate", cpnInfo.getString("ISU_EN_DT"));
					model.addAttribute("cpiCpnIssueEndTime", cpnInfo.getString("ISU_EN_TM"));
					model.addAttribute("cpiCpnValidType", cpnInfo.getString("EXP_DAY_CALC_DIV_CD"));
					model.addAttribute("cpiCpnLimitDays", cpnInfo.getString("EXP_DAY_CALC_VAL"));
					model.addAttribute("cpiCpnLimitDate", cpnInfo.getString("DSN_EXP_DT"));
					model.addAttribute("cpiCpnLimitTime", cpnInfo.getString("DSN_EXP_TM"));
					break;
				}
			}
		}
		
		List<Map<String,Object>> outputCouponList = new ArrayList<Map<String,Object>>();
		if(couponList != null && couponList.size() > 0) {
			for(TAData cpnInfo : couponList) {
				// CPI coupons are left out of the "coupons" list, so they appear only through the
				// cpi* attributes above.
				if(StringUtils.equals(cpnInfo.getString("CPN_DIV_CD"), "CPI")) continue;
				
				TAData row = new TAData(false);
				// A coupon code is included only for finished requests. Rows for other statuses
				// have no "code" key.
				if(StringUtils.equals(reqInfo.getString("STAT_CD"), "2")) {// 생성 완료된 쿠폰 정보.
					row.set("code", cpnInfo.getString("CPN_CD"));
				}
				row.set("name", cpnInfo.getString("CPN_NM"));
				// The issue sequence is reported as the coupon's position on the card.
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
		// Always set, so callers get an empty list rather than a missing attribute when there are
		// no regular coupons.
		model.addAttribute("coupons", outputCouponList);
		
		// funcKey and cardUrl are exposed only once the card is finished.
		if(StringUtils.equals(reqInfo.getString("STAT_CD"), "2")) {
			model.addAttribute("funcKey", reqInfo.getString("FUNC_KEY"));
			model.addAttribute("cardUrl", reqInfo.getString("SHORT_URL"));
		}
		model.addAttribute("delivPostNo", reqInfo.getString("DELIV_POST_NO"));
		model.addAttribute("delivAddress", reqInfo.getString("DELIV_ADDRESS"));
		model.addAttribute("mediaDivCd", reqInfo.getString("MD_DIV_CD"));
		model.addAttribute("mediaInfo", reqInfo.getString("MD_INFO"));
	}
	
	/**
	 * Lists the merchants linked to a card's funcKey for the calling client.
	 */
	@RequestMapping(value="/brandcard/merchants/list", method=RequestMethod.POST)
	public void getBrandStampCardMerchantList(@RequestParams TAData params, HttpServletRequest request, Model model) {
		TAData serviceInfo = commonService.checkService(params.getString("key"), "FSC");
		
		// The client record must already be stored on the request under "clientInfo" before this
		// handler runs, because its CLIENT_ID is read directly.
		TAData clientInfo = (TAData)request.getAttribute("clientInfo");
		List<TAData> merchantList = cardManageService.getStampCardMerchantList(serviceInfo.getString("service"), params.getString("funcKey"), clientInfo.getString("CLIENT_ID"));
		List<Map<String,Object>> outputList = new ArrayList<Map<String,Object>>();
		if(merchantList != null && merchantList.size() > 0) {
			for(TAData info : merchantList) {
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
	 * Resolves a card's function key and name from its unique key.
	 */
	@RequestMapping(value="/infos/key", method=RequestMethod.POST)
	public void getFunctionKey(@RequestParams TAData params, Model model) {
		TAData serviceInfo = commonService.checkService(params.getString("key"), "FSC");
		// The service id is copied into params because CardService receives the whole parameter
		// set rather than separate arguments.
		params.set("service", serviceInfo.getString("service"));
		
		TAData cardInfo = cardService.getStampCardInfoByUniqueKey(params);
		model.addAttribute("funcKey", cardInfo.getString("FUNC_KEY"));
		model.addAttribute("cardName", cardInfo.getString("CARD_NM"));
	}
	
	/**
	 * Lists the stamp cards of one merchant within the resolved service, reporting only each
	 * card's funcKey.
	 */
	@RequestMapping(value="/merchant/stampcard/list", method=RequestMethod.POST)
	public void getMerchantStampCardList(@RequestParams TAData params, HttpServletRequest request, Model model) {
		TAData serviceInfo = commonService.checkService(params.getString("key"), "FSC");
		
		List<TAData> merchantList = cardManageService.getMerchantStampCardList(serviceInfo.getString("service"), params.getString("merchant"));
		List<Map<String,Object>> outputList = new ArrayList<Map<String,Object>>();
		if(merchantList != null && merchantList.size() > 0) {
			for(TAData info : merchantList) {
				TAData row = new TAData(false);
				row.set("funcKey", info.getString("FUNC_KEY"));
				outputList.add(row.toMap());
			}
		}
		model.addAttribute("list", outputList);
	}
	
	
	/**
	 * Paged list of card users. The count query runs first, and the page query runs only when the
	 * count is positive.
	 */
	@RequestMapping(value="/userinfo/list", method=RequestMethod.POST)
	public void getUserInfoList(@RequestParams TAData params, HttpServletRequest request, Model model) {
		TAData service = commonService.checkService(params.getString("key"), "FSC");
		params.set("service", service.getString("service"));
		
		// When the count is zero, pageCount is never validated and no list query is made. The
		// response then carries totalCount 0, totalPage 0, the echoed pageNo and an empty list.
		int totalCount = cardManageService.getUserInfoCount(params);
		int pageNo = params.getInt("pageNo");
		
		int countPerPage = 0;
		int totalPage = 0;
		List<TAData> userInfoList = null;
		if(totalCount > 0) {
			countPerPage = params.getInt("pageCount");
			// A zero or negative page size is rejected here, which also guards the division below.
			if(countPerPage <= 0) {
				logger.error("invalid pageCount. ["+params.getString("pageCount")+"]");
				throw new BadRequestException("[pageCount]");
			}
			// Ceiling division: for 25 users and pageCount 10, 25 / 10 gives 2, and the remainder
			// 5 adds one page, for 3.
			totalPage = totalCount / countPerPage;
			if(totalCount % countPerPage > 0) totalPage = totalPage + 1;
			if(logger.isDebugEnabled()) logger.debug("Total Pages : ["+totalPage+"]");
			
			// The service receives the page number, the page size and the total count, and
			// computes the row window itself.
			userInfoList = cardManageService.getUserInfoList(params, pageNo, countPerPage, totalCount);
		}
		
		model.addAttribute("totalCount", totalCount);
		model.addAttribute("totalPage", totalPage);
		model.addAttribute("pageNo", pageNo);
		
		List<Map<String,Object>> outputList = new ArrayList<Map<String,Object>>();
		if(userInfoList != null && userInfoList.size() > 0) {
			for(TAData linkInfo : userInfoList) {
				TAData outputRow = new TAData(false);
				outputRow.set("id", linkInfo.getString("CUST_ID"));
				outputRow.set("funcNm", linkInfo.getString("CARD_NM"));
				outputRow.set("createDate", linkInfo.getString("CREAT_DT"));
				outputRow.set("createTime", linkInfo.getString("CREAT_TM"));
				outputRow.set("stampAccuCnt", linkInfo.getInt("STAMP_ACCU_CNT"));
				outputRow.set("allStampAccuCnt", linkInfo.getInt("ALL_STAMP_ACCU_CNT"));
				outputRow.set("allstampCnclCnt", linkInfo.getInt("ALL_STAMP_CNCL_CNT"));
				outputRow.set("allCardIsuCnt", linkInfo.getInt("ALL_CARD_ISU_CNT"));
				outputRow.set("cpiData", linkInfo.getString("CPI_DATA"));
				outputRow.set("frstAccuDt", linkInfo.getString("FRST_ACCU_DT"));
				outputRow.set("frstAccuTm", linkInfo.getString("FRST_ACCU_TM"));
				outputRow.set("lstAccuDt", linkInfo.getString("LST_ACCU_DT"));
				outputRow.set("lstAccuTm", linkInfo.getString("LST_ACCU_TM"));
				
				// Personal details of the user, passed through as stored.
				outputRow.set("name", linkInfo.getString("CUST_NM"));
				outputRow.set("emlAdr", linkInfo.getString("EML_ADR"));
				outputRow.set("ctn", linkInfo.getString("CTN"));
				outputRow.set("gender", linkInfo.getString("GENDER"));
				outputRow.set("birthDay", linkInfo.getString("BIRTH_MONTH"));
				outputList.add(outputRow.toMap());
			}
		}
		model.addAttribute("list", outputList);
	}
	
	/**
	 * Registers a download job for the user list instead of returning data, and adds nothing to
	 * the Model.
	 */
	@RequestMapping(value="/userinfo/download", method=RequestMethod.POST)
    public void downloadUserInfo(@RequestParams TAData params, HttpServletRequest request, Model model) {
		TAData service = commonService.checkService(params.getString("key"), "FSC");
		params.set("service", service.getString("service"));
		
 		// The same params feed the export query, so turning paging off makes it cover all matching
 		// users rather than one page.
 		params.set("paggingYn", "N"); // Download 할때는 Pagging 처리하지 않는다.
 		
 		// The language code comes from the request attribute "input_lang", which must have been
 		// placed on the request beforehand.
 		String langCd =  (String)request.getAttribute("input_lang");
 		
 		// Passes the user list query id and the export code, together with the parameters, to the
 		// download registration.
 		commonService.registDownloadRequest("card.selectUserInfoList", "FSC-100", langCd, params);
	}
	
	/**
	 * Paged history of download jobs, using the same count-then-page scheme as getUserInfoList.
	 */
	@RequestMapping(value="/userinfo/download/list", method=RequestMethod.POST)
	public void getDownloadUserInfoList(@RequestParams TAData params, HttpServletRequest request, Model model) {
		TAData service = commonService.checkService(params.getString("key"), "FSC");
		params.set("service", service.getString("service"));
		// funcCd is fixed to "FSC" in the params that are passed to both the count and the list
		// queries.
		params.set("funcCd", "FSC");
		
		int totalCount = commonService.getDownloadCount(params);
		int pageNo = params.getInt("pageNo");
		
		int countPerPage = 0;
		int totalPage = 0;
		List<TAData> downloadHisList = null;
		if(totalCount > 0) {
			countPerPage = params.getInt("pageCount");
			if(countPerPage <= 0) {
				logger.error("invalid pageCount. ["+params.getString("pageCount")+"]");
				throw new BadRequestException("[pageCount]");
			}
			// Same ceiling division as the user list. For example, 10 jobs at pageCount 10 give
			// exactly 1 page, because the remainder is 0.
			totalPage = totalCount / countPerPage;
			if(totalCount % countPerPage > 0) totalPage = totalPage + 1;
			if(logger.isDebugEnabled()) logger.debug("Total Pages : ["+totalPage+"]");
			
			downloadHisList = commonService.getDownloadList(params, pageNo, countPerPage, totalCount);
		}
		
		model.addAttribute("totalCount", totalCount);
		model.addAttribute("totalPage", totalPage);
		model.addAttribute("pageNo", pageNo);
		
		List<Map<String,Object>> outputList = new ArrayList<Map<String,Object>>();
		if(downloadHisList != null && downloadHisList.size() > 0) {
			for(TAData downloadHis : downloadHisList) {
				TAData outputRow = new TAData(false);
				outputRow.set("no", downloadHis.getString("DOWNLOAD_NO"));
				outputRow.set("id", downloadHis.getString("DOWNLOAD_ID"));
				outputRow.set("name", downloadHis.getString("DOWNLOAD_NM"));
				outputRow.set("funckey", downloadHis.getString("FUNC_KEY"));
				outputRow.set("funcNm", downloadHis.getString("FUNC_NM"));
				outputRow.set("fileType", downloadHis.getString("FILE_DIV_CD"));
				outputRow.set("reqDate", downloadHis.getString("REG_DT"));
				outputRow.set("reqTime", downloadHis.getString("REG_TM"));
				// The job's processing status is passed through as stored. The "url" below is
				// whatever DOWNLOAD_URL the history row holds.
				outputRow.set("status", downloadHis.getString("PROC_STAT_CD"));
				outputRow.set("count", downloadHis.getInt("DOWNLOAD_CNT"));
				outputRow.set("url", downloadHis.getString("DOWNLOAD_URL"));
				outputList.add(outputRow.toMap());
			}
		}
		model.addAttribute("list", outputList);
	}
}
