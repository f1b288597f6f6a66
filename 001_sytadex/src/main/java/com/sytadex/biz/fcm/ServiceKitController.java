/*
 * Serves the mobile stamp-card pages under /fcm/skit and the requests that add stamps to a
 * customer's card. Each request names a link id, which is uid or, for OTP, the first field of
 * aprvData, and GatewayService resolves it to a link-history record. Card pages look up the
 * customer's card by service code, user id and function key, register the card first when none
 * exists, and write the chosen function back to the link history. When a merchant has several
 * matching cards, stamping takes two requests: mainAuthentication or mainOtpResult stores an
 * 'authKey-merchant-stamp-funcKeys' value as the link's function key with a blank function code,
 * and mainAction checks the posted choice against it before accumulating. With a single card the
 * stamp is added at once and the customer's coupons are returned.
 */
package com.sytadex.biz.fcm;

import com.sytadex.biz.card.CardService;
import com.sytadex.biz.common.CommonService;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.resolver.RequestParams;
import com.sytadex.common.util.TAData;
import com.sytadex.common.util.UUIDUtils;

import java.util.ArrayList;
import java.util.Calendar;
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
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Handlers that return void render the view named after the request path through Spring's default
 * view-name translation; handlers that return a String choose the template themselves.
 */
@Controller
@RequestMapping("/fcm/skit")
public class ServiceKitController {

	private static final Logger logger = LoggerFactory.getLogger(ServiceKitController.class);

	@Autowired
	ServiceKitService serviceKitService;

	@Autowired
	GatewayService gatewayService;

	@Autowired
	CommonService commonService;

	@Autowired
	CardService cardService;

	@Resource(name = "config")
    Properties prop;

	/**
	 * 스탬프 카드 인증 연동 (범용)
	 *
	 * @param params
	 * @param model
	 * @return
	 */
	@RequestMapping(value = "/base/card", method = RequestMethod.GET)
	public String viewBaseStampCard(@RequestParams TAData params, Model model) {

		// The whole page depends on this link id; every later lookup reads service code, service
		// key, user id or merchant id from the link-history row, not from the request.
		String uid = params.getString("uid");

		// LINK_HIS 조회
		TAData linkHis = gatewayService.getLinkHis(uid);

		String merchantId = linkHis.getString("MCNT_ID");
		TAData custStampCardInfo = null;
		// StringUtils.indexOf returns -1 for a null merchant id, so a link without MCNT_ID takes
		// the merchant branch; an id that contains "FSC" anywhere, not only at the start, is used
		// directly as the function key.
		if (StringUtils.indexOf(merchantId, "FSC") > -1) { // FSC ID인 경우
			// 기능별 고객 정보 조회
			TAData stampCardParams = new TAData(false);
			stampCardParams.set("service", linkHis.getString("SVC_CD"));
			stampCardParams.set("id", linkHis.getString("USER_ID"));
			stampCardParams.set("funckey", merchantId);
			custStampCardInfo = cardService.getCustStampCardInfo(stampCardParams, false);

			// 정보가 없는 경우 - 신규 등록
			if(custStampCardInfo == null){
				// The service row is checked under "FSC" and passed to addStampCardInfo, which
				// also needs the service key, so "key" is added to the same parameter object
				// before the insert.
				TAData service = commonService.checkService(linkHis.getString("SVC_KEY"), "FSC");
				stampCardParams.set("key", linkHis.getString("SVC_KEY"));
				cardService.addStampCardInfo(service, stampCardParams);

				// 기능별 고객 정보 조회
				custStampCardInfo = cardService.getCustStampCardInfo(stampCardParams, false);
			}

			// LINK_HIS 업데이트
			serviceKitService.updateFunctionInfo(linkHis, "FSC", merchantId, 0);
		} else {
			// 제휴 가맹점 조회
			List<TAData> merchantStampCardList = serviceKitService.getMerchantStampCardList(linkHis.getString("SVC_CD"), merchantId, linkHis.getString("USER_ID"));

			// Exactly one partner card must match. An empty list and a list of two or more both
			// raise SC05, because only the first row would be shown.
			if(merchantStampCardList == null || merchantStampCardList.size() == 0 || merchantStampCardList.size() > 1){
				logger.error("Unregistered stamp card. merchant id : [" + merchantId + "]");
				throw new ComBizException("SC05");
			}

			// In this branch the page shows the merchant card row itself, not a per-customer row
			// from CardService.
			custStampCardInfo = merchantStampCardList.get(0);

			String functionCode = custStampCardInfo.getString("FUNC_CD");
			String funcKey = custStampCardInfo.getString("FUNC_KEY");
			// A card row carries either its own function (FUNC_CD/FUNC_KEY) or, when FUNC_CD is
			// blank, the brand's function (BRND_FUNC_CD/BRND_FUNC_KEY); code and key are always
			// taken from the same pair.
			if (StringUtils.isBlank(custStampCardInfo.getString("FUNC_CD"))) {
				functionCode = custStampCardInfo.getString("BRND_FUNC_CD");
				funcKey = custStampCardInfo.getString("BRND_FUNC_KEY");
			}

			// LINK_HIS 업데이트
			serviceKitService.updateFunctionInfo(linkHis, functionCode, funcKey, 0);
		}

		// Both rows go to the view as plain maps; the template fcm/skit/base/card reads them under
		// these two names.
		model.addAttribute("linkHis", linkHis.toMap());
		model.addAttribute("custStampCardInfo", custStampCardInfo.toMap());

		return "fcm/skit/base/card";
	}

	/**
	 * 대만 Taiwan Mobile용 메인
	 *
	 * @param params
	 * @param model
	 */
	@RequestMapping(value = "/taiwan/twm/main", method = RequestMethod.GET)
	public void viewTaiwanMobileMain(@RequestParams TAData params, Model model) {

		// Unlike the sub and card pages, the main page loads the link through
		// getLinkInfoAndUpdateSession instead of the plain getLinkHis.
		String uid = params.getString("uid");

		// LINK_HIS 조회 및 업데이트
		TAData linkHis = gatewayService.getLinkInfoAndUpdateSession(uid, uid, 0);
		model.addAttribute("linkHis", linkHis.toMap());

		// 고객 등록 여부 체크
		if(StringUtils.isNotBlank(linkHis.getString("USER_ID"))){
			String dup = commonService.duplicateCheckCustomer(linkHis.getString("SVC_KEY"), linkHis.getString("USER_ID"), "FCM");
			if (StringUtils.equals(dup, "N")) {
				// 고객 신규 등록
				commonService.registCustomer(linkHis.getString("SVC_KEY"), linkHis.getString("USER_ID"), "FCM");
			}
		}

		// 보유 쿠폰 관련 처리
		params.set("service", linkHis.getString("SVC_CD"));
		// The request's own parameter object is reused as the coupon query, so any service, key or
		// id sent by the client is overwritten with the link's values before the lookup.
		params.set("key", linkHis.getString("SVC_KEY"));
		params.set("id", linkHis.getString("USER_ID"));
		List<TAData> couponList = serviceKitService.getCustCouponList(params);

		List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();
		// A null or empty coupon result still yields an empty list, so the view always receives a
		// list under couponList.
		if (couponList != null && couponList.size() > 0) {
			for (TAData info : couponList) {
				outputList.add(info.toMap());
			}
		}
		model.addAttribute("couponList", outputList);

		String tab = params.getString("tab");
		// A missing or whitespace-only tab falls back to "main", so the view always has a tab to
		// select.
		if(tab == null || tab.trim().equals("")){
			tab = "main" ;
		}
		model.addAttribute("tab", tab);

		// The merchant value is passed to the view only when it is non-blank; otherwise the
		// attribute is absent, not empty.
		if(StringUtils.isNotBlank(params.getString("merchant"))){
			model.addAttribute("merchant", params.getString("merchant"));
		}
	}

	/**
	 * 대만 Taiwan Mobile용 서브
	 *
	 * @param params
	 * @param model
	 */
	@RequestMapping(value = "/taiwan/twm/sub", method = RequestMethod.GET)
	public String viewTaiwanMobileSub(@RequestParams TAData params, Model model) {

		String uid = params.getString("uid");

		// LINK_HIS 조회 - main과는 다르게 링크아이디 수명 유지!!
		TAData linkHis = gatewayService.getLinkHis(uid);

		// 고객 등록 여부 체크
		if(StringUtils.isNotBlank(linkHis.getString("USER_ID"))){
			// This is the same customer registration as on the main page, done here as well
			// because the sub page can be opened with its own link id.
			String dup = commonService.duplicateCheckCustomer(linkHis.getString("SVC_KEY"), linkHis.getString("USER_ID"), "FCM");
			if (StringUtils.equals(dup, "N")) {
				// 고객 신규 등록
				commonService.registCustomer(linkHis.getString("SVC_KEY"), linkHis.getString("USER_ID"), "FCM");
			}
		}

		model.addAttribute("linkHis", linkHis.toMap());
		// accuSubType is copied from the request unchanged; the card page sets it to "0" instead.
		model.addAttribute("accuSubType", params.getString("accuSubType"));

		// 스탬프 카드 고객 정보 조회
		TAData stampCardParams = new TAData(false);
		stampCardParams.set("service", linkHis.getString("SVC_CD"));
		stampCardParams.set("id", linkHis.getString("USER_ID"));
		// The card is looked up by the function key already recorded on the link, not by a
		// merchant id, so this page relies on an earlier call to updateFunctionInfo.
		stampCardParams.set("funckey", linkHis.getString("LINK_FUNC_KEY"));
		TAData custStampCardInfo = cardService.getCustStampCardInfo(stampCardParams, false);

		// 정보가 없는 경우
		if(custStampCardInfo == null){
			// 기능 최초 등록
			TAData service = commonService.checkService(linkHis.getString("SVC_KEY"), "FSC");
			stampCardParams.set("key", linkHis.getString("SVC_KEY"));
			cardService.addStampCardInfo(service, stampCardParams);

			// 기능별 고객 정보 조회
			custStampCardInfo = cardService.getCustStampCardInfo(stampCardParams, false);
		}
		// The row is either the one found at first or the one re-read after registration.
		model.addAttribute("custStampCardInfo", custStampCardInfo.toMap());

		String pageName = "fcm/skit/taiwan/twm/card";
		// 확인된 기능 중 전체 스탬프 개수가 1개이고, 새로 적립된 스탬프의 개수가 1개인 경우!!
		if(custStampCardInfo.getInt("STAMP_ALL_CNT") == 1 && custStampCardInfo.getInt("NEW_ADD_ACCU_CNT") == 1){
			pageName = "fcm/skit/taiwan/twm/card_prom";
		}

		return pageName;
	}

	/**
	 * 대만 Taiwan Mobile용 스탬프 카드
	 *
	 * @param params
	 * @param model
	 */
	@RequestMapping(value = "/taiwan/twm/card", method = RequestMethod.GET)
	public String viewTaiwanMobileCard(@RequestParams TAData params, Model model) {

		String uid = params.getString("uid");

		// LINK_HIS 조회
		TAData linkHis = gatewayService.getLinkHis(uid);

		// Unlike the base card page, this handler checks for a missing or empty link row and
		// answers ER92 before reading any column.
		if(linkHis == null || linkHis.isEmpty()){
			logger.error("Invalid link id : " + uid);
			throw new ComBizException("ER92");
		}

		model.addAttribute("linkHis", linkHis.toMap());
		// The card page always reports accuSubType "0", whatever the request holds.
		model.addAttribute("accuSubType", "0");

		String merchantId = linkHis.getString("MCNT_ID");
		TAData custStampCardInfo = null;
		// For an "FSC" merchant id, the id itself is the function key, and the card is looked up
		// and created exactly as on the base card page.
		if (StringUtils.indexOf(merchantId, "FSC") > -1) { // FSC ID인 경우
			String funcKey = merchantId;

			// 기능별 고객 정보 조회
			TAData stampCardParams = new TAData(false);
			stampCardParams.set("service", linkHis.getString("SVC_CD"));
			stampCardParams.set("id", linkHis.getString("USER_ID"));
			stampCardParams.set("funckey", funcKey);
			custStampCardInfo = cardService.getCustStampCardInfo(stampCardParams, false);

			// 정보가 없는 경우 - 신규 등록
			if(custStampCardInfo == null){
				TAData service = commonService.checkService(linkHis.getString("SVC_KEY"), "FSC");
				stampCardParams.set("key", linkHis.getString("SVC_KEY"));
				cardService.addStampCardInfo(service, stampCardParams);

				// 기능별 고객 정보 조회
				custStampCardInfo = cardService.getCustStampCardInfo(stampCardParams, false);
			}

			// LINK_HIS 업데이트
			serviceKitService.updateFunctionInfo(linkHis, "FSC", funcKey, 0);
		} else {
			// 제휴 가맹점 조회
			List<TAData> merchantStampCardList = serviceKitService.getMerchantStampCardList(linkHis.getString("SVC_CD"), merchantId, linkHis.getString("USER_ID"));

			// As on the base card page, anything other than exactly one partner card raises SC05.
			if(merchantStampCardList == null || merchantStampCardList.size() == 0 || merchantStampCardList.size() > 1){
				logger.error("Unregistered stamp card. merchant id : [" + merchantId + "]");
				throw new ComBizException("SC05");
			}

			TAData merchantStampCardInfo = merchantStampCardList.get(0);
			// Only the key falls back to BRND_FUNC_KEY here. The link update below always records
			// the fixed code "FSC", whatever FUNC_CD or BRND_FUNC_CD hold.
			String funcKey = merchantStampCardInfo.getString("FUNC_KEY");
			if (StringUtils.isBlank(merchantStampCardInfo.getString("FUNC_CD"))) {
				funcKey = merchantStampCardInfo.getString("BRND_FUNC_KEY");
			}

			// 기능별 고객 정보 조회
			TAData stampCardParams = new TAData(false);
			stampCardParams.set("service", linkHis.getString("SVC_CD"));
			stampCardParams.set("id", linkHis.getString("USER_ID"));
			stampCardParams.set("funckey", funcKey);
			// From here the merchant branch repeats the FSC branch with the resolved key: look up
			// the customer card, register and re-read it if missing, then update the link.
			custStampCardInfo = cardService.getCustStampCardInfo(stampCardParams, false);

			// 정보가 없는 경우 - 신규 등록
			if(custStampCardInfo == null){
				TAData service = commonService.checkService(linkHis.getString("SVC_KEY"), "FSC");
				stampCardParams.set("key", linkHis.getString("SVC_KEY"));
				cardService.addStampCardInfo(service, stampCardParams);

				// 기능별 고객 정보 조회
				custStampCardInfo = cardService.getCustStampCardInfo(stampCardParams, false);
			}

			// LINK_HIS 업데이트
			serviceKitService.updateFunctionInfo(linkHis, "FSC", funcKey, 0);
		}

		model.addAttribute("custStampCardInfo", custStampCardInfo.toMap());

		String pageName = "fcm/skit/taiwan/twm/card";
		// 확인된 기능 중 전체 스탬프 개수가 1개이고, 새로 적립된 스탬프의 개수가 1개인 경우!!
		if(custStampCardInfo.getInt("STAMP_ALL_CNT") == 1 && custStampCardInfo.getInt("NEW_ADD_ACCU_CNT") == 1){
			pageName = "fcm/skit/taiwan/twm/card_prom";
		}

		return pageName;
	}

	/**
	 * 대만 Taiwan Mobile용 사용불가 쿠폰 리스트
	 *
	 * @param params
	 * @param model
	 */
	@RequestMapping(value = "/taiwan/twm/uc", method = RequestMethod.GET)
	public void viewTaiwanMobileUnusableCoupons(@RequestParams TAData params, Model model) {

		// This handler loads the link and registers the customer the same way as the main page;
		// only the coupon query and its filter differ.
		String uid = params.getString("uid");

		// LINK_HIS 조회 및 업데이트
		TAData linkHis = gatewayService.getLinkInfoAndUpdateSession(uid, uid, 0);
		model.addAttribute("linkHis", linkHis.toMap());

		// 고객 등록 여부 체크
		if(StringUtils.isNotBlank(linkHis.getString("USER_ID"))){
			String dup = commonService.duplicateCheckCustomer(linkHis.getString("SVC_KEY"), linkHis.getString("USER_ID"), "FCM");
			if (StringUtils.equals(dup, "N")) {
				// 고객 신규 등록
				commonService.registCustomer(linkHis.getString("SVC_KEY"), linkHis.getString("USER_ID"), "FCM");
			}
		}

		// 보유 쿠폰 관련 처리
		params.set("service", linkHis.getString("SVC_CD"));
		params.set("key", linkHis.getString("SVC_KEY"));
		params.set("id", linkHis.getString("USER_ID"));
		// The coupon list is further filtered below by issue date against a cutoff three calendar
		// months before now.
		List<TAData> couponList = serviceKitService.getCustUnusableCouponList(params, -3);

		List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();
		// The iterator is used so that old coupons can be dropped from the list while it is being
		// walked; removing through the for-each loop would throw ConcurrentModificationException.
		if (couponList != null && couponList.size() > 0) {
			// 3개월 보다 오래되었는지 확인!!
			Iterator<TAData> iter = couponList.iterator();
			while(iter.hasNext()){
				TAData info = iter.next();
				// The cutoff is rebuilt for each coupon from the current time; Calendar.add clamps
				// the day to the end of a shorter target month.
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(System.currentTimeMillis());
				cal.add(Calendar.MONTH, -3);
				String beforeDt = DateFormatUtils.format(cal, "yyyyMMdd");

				// Both sides are 8-digit yyyyMMdd strings parsed as longs, and that form orders
				// numerically the same way as by date. A coupon issued on the cutoff day itself is
				// kept, since only strictly smaller values are removed. A missing or non-numeric
				// issueDate makes parseLong throw.
				if(Long.parseLong(info.getString("issueDate")) < Long.parseLong(beforeDt)){
					iter.remove();
				}
			}

			for (TAData info : couponList) {
				outputList.add(info.toMap());
			}
		}
		model.addAttribute("couponList", outputList);
	}

	/**
	 * 스탬프 추가를 위한 가맹점 인증 및 적응형 쿠폰을 위한 매장 ID 조회
	 *
	 * @param params
	 * @param model
	 */
	@RequestMapping(value = "/main/auth", method = RequestMethod.POST)
	public void mainAuthentication(@RequestParams TAData params, Model model) {

		// The stamp request must name a link id that resolves to a row; otherwise ER92 is raised
		// before the stamp is checked.
		TAData linkHis = gatewayService.getLinkHis(params.getString("uid"));
		if(linkHis == null){
			logger.error("Invalid link id : " + params.getString("uid"));
			throw new ComBizException("ER92");
		}

		// The service row is checked under "FCM" and reused later for card registration and stamp
		// accumulation.
		TAData service = commonService.checkService(linkHis.getString("SVC_KEY"), "FCM");

		// 매칭 가맹점 체크
		TAData authentication = commonService.authenticationStamp(params.getString("key"), "FCM", "main", params);
		// Only resultCd "1" counts as a matched stamp. Any other code is raised with its own code
		// and message, so the caller sees the authentication service's error.
		if(!StringUtils.equals(authentication.getString("resultCd"), "1")){
			logger.error("일치하는 도장이 없습니다. service : [" + linkHis.getString("SVC_CD") + "] resultCd : [" + authentication.getString("resultCd") + "]");
			throw new ComBizException(authentication.getString("resultCd"), authentication.getString("resultMsg"));
		}

		// The authenticated merchant and stamp number drive the card filter below and are stored
		// in the multi-card composite value.
		String merchantId = authentication.getString("merchant");
		String stampNo = authentication.getString("stamp");

		// The functions entry is cast without a check and must hold a list of TAData rows; an
		// empty or missing list stops the request.
		List<TAData> functions = (ArrayList<TAData>) authentication.get("functions");
		if (functions == null || functions.size() == 0) {
			logger.error("연결된 기능이 없습니다. service : [" + linkHis.getString("SVC_CD") + "]");
			throw new ComBizException(authentication.getString("resultCd"), authentication.getString("resultMsg"));
		}

		// 지원하는 기능에 대한 체크
		List<String> functionList = new ArrayList<String>();
		// Only functions coded "FSC" count, and the list is used only to reject merchants that
		// offer no stamp-card function.
		for (TAData info : functions) {
			String functionCode = info.getString("function");

			if (StringUtils.equals(functionCode, "FSC")) {
				functionList.add("FSC");
			}
		}

		// 지원하는 기능이 없는 경우
		if (functionList.size() == 0) {
			logger.error("Unregistered stamp card. merchant id : [" + merchantId + "]");
			throw new ComBizException("SC05");
		}

		// 제휴 가맹점 조회
		List<TAData> merchantStampCardList = serviceKitService.getMerchantStampCardList(linkHis.getString("SVC_CD"), merchantId, linkHis.getString("USER_ID"));

		// 인증된 도장이 등록되지 않은 카드 제외
		Iterator<TAData> iterator = merchantStampCardList.iterator();
		// Each partner card is kept only if the authenticated stamp number has a positive stamp
		// count for it at this merchant; for example, of cards A and B where only A has the stamp
		// registered, B is removed.
		while (iterator.hasNext()) {
			TAData info = iterator.next();
			String funcKey = info.getString("FUNC_KEY");
			if (StringUtils.isBlank(info.getString("FUNC_CD"))) {
				funcKey = info.getString("BRND_FUNC_KEY");
			}

			// 스탬프 개수 조회
			int stampCount = serviceKitService.getMerchantStampCount(linkHis.getString("SVC_CD"), merchantId, funcKey, stampNo);

			if (stampCount <= 0) {
				iterator.remove();
			}
		}

		// If the stamp fits none of the merchant's cards, the request fails with SC05 before any
		// stamp is added.
		if (merchantStampCardList.size() == 0) {
			logger.error("Unregistered stamp card. merchant id : [" + merchantId + "]");
			throw new ComBizException("SC05");
		}

		// 적립 개수
		int accuCnt = 1;
		// The number of stamps to add defaults to 1 and is replaced only by a non-blank accuCnt
		// from the request.
		if(StringUtils.isNotBlank(params.getString("accuCnt"))){
			accuCnt = params.getInt("accuCnt");
		}

		String authType = "";
		String authFuncKey = "";
		String mainAuthKey = "";
		List<Map<String, Object>> outputCouponList = null;
		// One remaining card is stamped at once (authType "S"); two or more are handed back to the
		// client to choose (authType "M"), and the choice is finished by mainAction.
		if (merchantStampCardList.size() == 1) { // 1개의 카드로 가능
			TAData info = merchantStampCardList.get(0);

			String functionCode = info.getString("FUNC_CD");
			String funcKey = info.getString("FUNC_KEY");
			if (StringUtils.isBlank(info.getString("FUNC_CD"))) {
				functionCode = info.getString("BRND_FUNC_CD");
				funcKey = info.getString("BRND_FUNC_KEY");
			}

			// 기능별 고객 정보 조회
			TAData stampCardParams = new TAData(false);
			stampCardParams.set("service", linkHis.getString("SVC_CD"));
			stampCardParams.set("id", linkHis.getString("USER_ID"));
			stampCardParams.set("funckey", funcKey);
			TAData custStampCardInfo = cardService.getCustStampCardInfo(stampCardParams, false);

			// 정보가 없는 경우
			if(custStampCardInfo == null || custStampCardInfo.isEmpty()){
				// 고객 등록 여부 체크
				String id = linkHis.getString("USER_ID");
				// When the customer has no card row for this function, the customer is first
				// registered under "FSC" if the duplicate check answers "N", and then the card is
				// created; the row is not re-read before accumulating.
				String dup = commonService.duplicateCheckCustomer(linkHis.getString("SVC_KEY"), id, "FSC");
				if (StringUtils.equals(dup, "N")) {
					// 고객 신규 등록
					commonService.registCustomer(linkHis.getString("SVC_KEY"), id, "FSC");
				}

				// 기능 최초 등록
				stampCardParams.set("key", linkHis.getString("SVC_KEY"));
				cardService.addStampCardInfo(service, stampCardParams);
			}

			// 스탬프 추가 처리
			TAData addParams = new TAData(false);
			// Here the accumulation key comes from the request's key parameter, while the OTP path
			// uses the link's SVC_KEY.
			addParams.set("key", params.getString("key"));
			addParams.set("service", linkHis.getString("SVC_CD"));
			addParams.set("id", linkHis.getString("USER_ID"));
			addParams.set("funckey", funcKey);
			addParams.set("merchant", merchantId);
			// Division code "1" marks a stamp-based accumulation carrying the stamp number; the
			// OTP paths use "4" and no stamp number.
			addParams.set("accuDivCd", "1");
			addParams.set("stamp", stampNo);
			addParams.set("accuCnt", accuCnt);
			cardService.accumulateStampCard(service, addParams);

			// LINK_HIS 업데이트
			serviceKitService.updateFunctionInfo(linkHis, functionCode, funcKey, accuCnt);

			// For a single card the client gets the stamped function key and the customer's
			// coupons instead of a card list.
			authType = "S";
			authFuncKey = funcKey;

			// 보유 쿠폰 관련 처리
			params.set("service", linkHis.getString("SVC_CD"));
			params.set("key", linkHis.getString("SVC_KEY"));
			params.set("id", linkHis.getString("USER_ID"));
			List<TAData> couponList = serviceKitService.getCustCouponList(params);

			outputCouponList = new ArrayList<Map<String, Object>>();
			if (couponList != null && couponList.size() > 0) {
				for (TAData coupon : couponList) {
					outputCouponList.add(coupon.toMap());
				}
			}
		} else {
			// The secret is generated for this request only and must be echoed back as authKey to
			// mainAction.
			mainAuthKey = UUIDUtils.generateSecret();

			StringBuffer sb = new StringBuffer();
			for (TAData info : merchantStampCardList) {
				String funcKey = info.getString("FUNC_KEY");
				if (StringUtils.isBlank(info.getString("FUNC_CD"))) {
					funcKey = info.getString("BRND_FUNC_KEY");
				}

				// Function keys are joined with "|" in list order; for example, keys A and B
				// become "A|B".
				if (sb.length() > 0) {
					sb.append("|");
				}
				sb.append(funcKey);
			}

			// Example: secret K, merchant M1, stamp S9 and keys A, B give "K-M1-S9-A|B".
			// mainAction splits this on '-' and reads the parts by position, so no part may
			// contain '-' or be blank, because the split drops empty parts.
			String val = mainAuthKey + "-" + merchantId + "-" + stampNo + "-" + sb.toString();
			// LINK_HIS 업데이트
			serviceKitService.updateFunctionInfo(linkHis, "", val, accuCnt);

			authType = "M";
		}

		model.addAttribute("authType", authType);
		// The response shape follows the card count: one card sends authFuncKey and couponList,
		// several send authKey and the per-card functions list.
		if (merchantStampCardList.size() == 1) {
			model.addAttribute("authFuncKey", authFuncKey);
			model.addAttribute("couponList", outputCouponList);
		} else {
			List<Map<String, Object>> resFunctionList = new ArrayList<Map<String, Object>>();
			for (TAData info : merchantStampCardList) {
				// 기본
				String funcCd = info.getString("FUNC_CD");
				String funcKey = info.getString("FUNC_KEY");
				if (StringUtils.isBlank(funcCd)) {
					funcCd = info.getString("BRND_FUNC_CD");
					funcKey = info.getString("BRND_FUNC_KEY");
				}

				// 각 인증받은 기능별 Map
				TAData row = new TAData(false);
				row.set("brandName", info.getString("BRND_NM"));
				row.set("storeName", info.getString("MCNT_NM"));
				row.set("imgUrl", info.getString("MCNT_IMG_URL"));
				row.set("funcCd", funcCd);
				row.set("funcKey", funcKey);
				row.set("funcName", info.getString("CARD_NM"));
				row.set("funcImgUrl", info.getString("CARD_IMG_URL"));
				// Each row joins brand, store and card display fields with the resolved function
				// code and key, so the client can post the chosen funcCd and funcKey back to
				// mainAction.
				row.set("integYn", info.getString("INTEG_OP_YN"));

				// 적응형 쿠폰
				TAData queryParams = new TAData(false);
				queryParams.set("key", params.getString("key"));
				queryParams.set("service", linkHis.getString("SVC_CD"));
				queryParams.set("funckey", funcKey);
				// The coupons attached to each card are looked up with the request's key and the
				// card's resolved function key; each entry carries only the converted name and its
				// limit flag.
				List<TAData> cardCpnList = cardService.getStampCardCouponList(queryParams);

				List<Map<String, Object>> resCardCpnList = new ArrayList<Map<String, Object>>();
				if (cardCpnList != null && cardCpnList.size() > 0) {
					for (TAData cardCpnInfo : cardCpnList) {
						cardCpnInfo.setNullToInitialize(true);

						TAData cpnInfo = new TAData();
						cpnInfo.set("name", commonService.convertSpecialCharacters(cardCpnInfo.getString("name")));
						cpnInfo.set("limitYn", cardCpnInfo.getString("LIMIT_USE_YN"));

						resCardCpnList.add(cpnInfo.toMap());
					}
				}
				row.set("couponList", resCardCpnList);
				// expDate is copied from the merchant card row as is.
				row.set("expDate", info.getString("expDate"));

				resFunctionList.add(row.toMap());
			}

			model.addAttribute("authKey", mainAuthKey);
			model.addAttribute("functions", resFunctionList);
		}
	}

	/**
	 * OTP를 이용한 스탬프 적립
	 *
	 * @param params
	 * @param model
	 */
	@RequestMapping(value = "/main/otp", method = RequestMethod.PUT)
	public void mainOtp(@RequestParams TAData params, Model model) {
		String aprvData = params.getString("aprvData");
		// aprvData is a comma-separated string whose first field is the link id; StringUtils.split
		// skips empty fields, so a leading comma shifts the fields.
		String[] tmpArray = StringUtils.split(aprvData, ",");
		String uid = tmpArray[0];

		int accuCnt = 0;
		// Without accuCnt the count is 0. Because this checks containsKey, a key present with a
		// blank value still goes to getInt.
		if(params.containsKey("accuCnt")){
			accuCnt = params.getInt("accuCnt");
		}

		TAData linkHis = gatewayService.getLinkHis(uid);
		if(linkHis == null){
			logger.error("Invalid link id : " + uid);
			throw new ComBizException("ER92");
		}

		TAData service = commonService.checkService(linkHis.getString("SVC_KEY"), "FCM");

		// The merchant comes from the request, not from a stamp authentication as in
		// mainAuthentication.
		String merchantId = params.getString("merchant");

		// 제휴 가맹점 조회
		List<TAData> merchantStampCardList = serviceKitService.getMerchantStampCardList(linkHis.getString("SVC_CD"), merchantId, linkHis.getString("USER_ID"));

		// Only exactly one partner card is stamped here. Zero cards and several cards both fall
		// through to the else branch, which records the merchant id as the link's function key
		// with a blank code for mainOtpResult to read.
		if (merchantStampCardList.size() == 1) { // 1개의 카드로 가능
			TAData info = merchantStampCardList.get(0);

			String functionCode = info.getString("FUNC_CD");
			String funcKey = info.getString("FUNC_KEY");
			if (StringUtils.isBlank(info.getString("FUNC_CD"))) {
				functionCode = info.getString("BRND_FUNC_CD");
				funcKey = info.getString("BRND_FUNC_KEY");
			}

			// 기능별 고객 정보 조회
			TAData stampCardParams = new TAData(false);
			stampCardParams.set("service", linkHis.getString("SVC_CD"));
			stampCardParams.set("id", linkHis.getString("USER_ID"));
			stampCardParams.set("funckey", funcKey);
			TAData custStampCardInfo = cardService.getCustStampCardInfo(stampCardParams, false);

			// 정보가 없는 경우
			if(custStampCardInfo == null || custStampCardInfo.isEmpty()){
				// 고객 등록 여부 체크
				String id = linkHis.getString("USER_ID");
				String dup = commonService.duplicateCheckCustomer(linkHis.getString("SVC_KEY"), id, "FSC");
				if (StringUtils.equals(dup, "N")) {
					// 고객 신규 등록
					commonService.registCustomer(linkHis.getString("SVC_KEY"), id, "FSC");
				}

				// 기능 최초 등록
				stampCardParams.set("key", linkHis.getString("SVC_KEY"));
				cardService.addStampCardInfo(service, stampCardParams);
			}

			// 스탬프 추가 처리
			TAData addParams = new TAData(false);
			// The OTP path accumulates under the link's own service key, while the stamp path uses
			// the key sent in the request.
			addParams.set("key", linkHis.getString("SVC_KEY"));
			addParams.set("service", linkHis.getString("SVC_CD"));
			addParams.set("id", linkHis.getString("USER_ID"));
			addParams.set("funckey", funcKey);
			addParams.set("merchant", merchantId);
			// Division code "4" marks an OTP accumulation, and no stamp number is set.
			addParams.set("accuDivCd", "4");
			addParams.set("accuCnt", accuCnt);
			cardService.accumulateStampCard(service, addParams);

			// LINK_HIS 업데이트
			serviceKitService.updateFunctionInfo(linkHis, functionCode, funcKey, accuCnt);
		} else {
			// LINK_HIS 업데이트
			serviceKitService.updateFunctionInfo(linkHis, "", merchantId, accuCnt);
		}
	}

	/**
	 * OTP 결과를 위한 처리
	 *
	 * @param params
	 * @param model
	 */
	@RequestMapping(value = "/main/otp/result", method = RequestMethod.POST)
	public void mainOtpResult(@RequestParams TAData params, Model model) {
		String uid = params.getString("uid");

		TAData linkHis = gatewayService.getLinkHis(uid);
		if(linkHis == null){
			logger.error("Invalid link id : " + uid);
			throw new ComBizException("ER92");
		}

		// These fields hold what mainOtp recorded: a function code and key after a single-card
		// accumulation, or a blank code and the merchant id otherwise.
		String linkFuncCd = linkHis.getString("LINK_FUNC_CD");
		String linkFuncKey = linkHis.getString("LINK_FUNC_KEY");
		// The accumulation count is read back from the link's OTP_CNT column, not from the
		// request.
		int accuCnt = linkHis.getInt("OTP_CNT");
		String authType = "";
		String authFuncKey = "";
		String mainAuthKey = "";
		List<Map<String, Object>> outputCouponList = null;
		List<Map<String, Object>> resFunctionList = new ArrayList<Map<String, Object>>();
		// Only a recorded code of "FSC" is treated as a finished single-card accumulation; any
		// other code, blank included, takes the multi-card branch.
		if(StringUtils.isNotBlank(linkFuncCd) && StringUtils.equals(linkFuncCd, "FSC")){	// FSC
			// 기능별 고객 정보 조회
			TAData stampCardParams = new TAData(false);
			stampCardParams.set("service", linkHis.getString("SVC_CD"));
			stampCardParams.set("id", linkHis.getString("USER_ID"));
			stampCardParams.set("funckey", linkFuncKey);
			TAData custStampCardInfo = cardService.getCustStampCardInfo(stampCardParams, true);

			// 1개 일 경우의 결과 데이터
			TAData row = new TAData(false);
			row.set("funcKey", linkFuncKey);
			row.set("funcName", custStampCardInfo.getString("CARD_NM"));
			row.set("funcImgUrl", custStampCardInfo.getString("CARD_IMG_URL"));
			row.set("integYn", custStampCardInfo.getString("INTEG_OP_YN"));
			resFunctionList.add(row.toMap());

			authType = "S";
			authFuncKey = linkFuncKey;

			// 보유 쿠폰 관련 처리
			params.set("service", linkHis.getString("SVC_CD"));
			params.set("key", linkHis.getString("SVC_KEY"));
			params.set("id", linkHis.getString("USER_ID"));
			List<TAData> couponList = serviceKitService.getCustCouponList(params);

			outputCouponList = new ArrayList<Map<String, Object>>();
			if (couponList != null && couponList.size() > 0) {
				for (TAData coupon : couponList) {
					outputCouponList.add(coupon.toMap());
				}
			}
		} else {
			// 제휴 가맹점 조회
			List<TAData> merchantStampCardList = serviceKitService.getMerchantStampCardList(linkHis.getString("SVC_CD"), linkFuncKey, linkHis.getString("USER_ID"));

			// A new secret is issued, and it replaces the merchant id on the link through the
			// composite value below.
			mainAuthKey = UUIDUtils.generateSecret();

			StringBuffer sb = new StringBuffer();
			for (TAData info : merchantStampCardList) {
				String funcKey = info.getString("FUNC_KEY");
				if (StringUtils.isBlank(info.getString("FUNC_CD"))) {
					funcKey = info.getString("BRND_FUNC_KEY");
				}

				if (sb.length() > 0) {
					sb.append("|");
				}
				sb.append(funcKey);
			}

			// "OTP" takes the stamp-number position. Example: secret K, merchant M1 and keys A, B
			// give "K-M1-OTP-A|B", which mainAction turns into division code "4" with an empty
			// stamp.
			String val = mainAuthKey + "-" + linkFuncKey + "-OTP-" + sb.toString();
			// LINK_HIS 업데이트
			serviceKitService.updateFunctionInfo(linkHis, "", val, accuCnt);

			for (TAData info : merchantStampCardList) {
				// 기본
				String funcCd = info.getString("FUNC_CD");
				String funcKey = info.getString("FUNC_KEY");
				if (StringUtils.isBlank(funcCd)) {
					funcCd = info.getString("BRND_FUNC_CD");
					funcKey = info.getString("BRND_FUNC_KEY");
				}

				// 각 인증받은 기능별 Map
				TAData row = new TAData(false);
				row.set("brandName", info.getString("BRND_NM"));
				row.set("storeName", info.getString("MCNT_NM"));
				row.set("imgUrl", info.getString("MCNT_IMG_URL"));
				row.set("funcCd", funcCd);
				row.set("funcKey", funcKey);
				row.set("funcName", info.getString("CARD_NM"));
				row.set("funcImgUrl", info.getString("CARD_IMG_URL"));
				row.set("integYn", info.getString("INTEG_OP_YN"));

				// 적응형 쿠폰
				TAData queryParams = new TAData(false);
				// Unlike mainAuthentication, the card coupons here are queried with the link's
				// SVC_KEY, because this request carries no key parameter.
				queryParams.set("key", linkHis.getString("SVC_KEY"));
				queryParams.set("service", linkHis.getString("SVC_CD"));
				queryParams.set("funckey", funcKey);
				List<TAData> cardCpnList = cardService.getStampCardCouponList(queryParams);

				List<Map<String, Object>> resCardCpnList = new ArrayList<Map<String, Object>>();
				if (cardCpnList != null && cardCpnList.size() > 0) {
					for (TAData cardCpnInfo : cardCpnList) {
						cardCpnInfo.setNullToInitialize(true);

						TAData cpnInfo = new TAData();
						cpnInfo.set("name", commonService.convertSpecialCharacters(cardCpnInfo.getString("name")));
						cpnInfo.set("limitYn", cardCpnInfo.getString("LIMIT_USE_YN"));

						resCardCpnList.add(cpnInfo.toMap());
					}
				}
				row.set("couponList", resCardCpnList);
				row.set("expDate", info.getString("expDate"));

				resFunctionList.add(row.toMap());
			}

			authType = "M";
		}

		model.addAttribute("authType", authType);
		// The output keys depend on authType alone: "S" sends authFuncKey and couponList, "M"
		// sends authKey and functions.
		if (StringUtils.equals(authType, "S")) {
			model.addAttribute("authFuncKey", authFuncKey);
			model.addAttribute("couponList", outputCouponList);
		} else {
			model.addAttribute("authKey", mainAuthKey);
			model.addAttribute("functions", resFunctionList);
		}
	}

	/**
	 * 복수 카드 중 선택한 스탬프 카드에 적립
	 *
	 * @param params
	 * @param model
	 */
	@RequestMapping(value = "/main/action", method = RequestMethod.POST)
	public void mainAction(@RequestParams TAData params, Model model) {
		String uid = params.getString("uid");

		TAData linkHis = gatewayService.getLinkHis(uid);
		if(linkHis == null){
			logger.error("Invalid link id : " + uid);
			throw new ComBizException("ER92");
		}

		// The service is checked with the key sent in the request, and that key is also used for
		// the accumulation below.
		TAData service = commonService.checkService(params.getString("key"), "FCM");

		// 인증 키 체크
		String authKey = params.getString("authKey");
		String funcCd = params.getString("funcCd");
		String funcKey = params.getString("funcKey");

		String linkFuncCd = linkHis.getString("LINK_FUNC_CD");
		// A non-blank function code means the link is not waiting for a card choice, because only
		// the multi-card paths store a blank code, so the request is rejected.
		if (StringUtils.isNotBlank(linkFuncCd)) {
			logger.error("Invalid link id : " + uid);
			throw new ComBizException("ER92");
		}

		// The stored value must split on '-' into at least four parts: secret, merchant, stamp
		// number or "OTP", and the "|"-joined function keys.
		String[] linkFuncKey = StringUtils.split(linkHis.getString("LINK_FUNC_KEY"), "-");
		if (linkFuncKey == null || linkFuncKey.length < 4) {
			logger.error("Invalid input data : [" + uid + "]");
			throw new ComBizException("ER92");
		}

		// The posted authKey must equal the secret issued with this link's card list; any
		// mismatch, null included, raises ER92.
		if (!StringUtils.equals(authKey, linkFuncKey[0])) {
			logger.error("Invalid authenticate key : [" + uid + "]");
			throw new ComBizException("ER92");
		}

		String merchantId = linkFuncKey[1];
		String stampNo = linkFuncKey[2];
		String funcKeys = linkFuncKey[3];
		// The count comes from the link's OTP_CNT column, whichever path, stamp or OTP, issued the
		// choice.
		int accuCnt = linkHis.getInt("OTP_CNT");

		boolean exist = false;
		// The posted funcKey must exactly match one of the stored keys; for example, "B" passes
		// against "A|B" but "C" raises SC05.
		String[] funcKeyList = StringUtils.split(funcKeys, "|");
		for (String fk : funcKeyList) {
			if (StringUtils.equals(funcKey, fk)) {
				exist = true;
				break;
			}
		}

		if (!exist) {
			logger.error("Unregistered stamp card. merchant id : [" + merchantId + "][" + funcKey + "]");
			throw new ComBizException("SC05");
		}

		// 스탬프 추가 처리
		TAData stampCardParams = new TAData(false);
		stampCardParams.set("key", params.getString("key"));
		stampCardParams.set("service", linkHis.getString("SVC_CD"));
		stampCardParams.set("id", linkHis.getString("USER_ID"));
		stampCardParams.set("funckey", funcKey);
		stampCardParams.set("merchant", merchantId);
		// The "OTP" marker switches to division code "4" and clears the stamp number; any other
		// value is a real stamp number with code "1".
		if (StringUtils.equals(stampNo, "OTP")) {
			stampCardParams.set("accuDivCd", "4");
			stampNo = "";
		} else {
			stampCardParams.set("accuDivCd", "1");
		}
		stampCardParams.set("stamp", stampNo);
		stampCardParams.set("accuCnt", accuCnt);
		// The stamp is added only after the secret and the chosen key are both validated, and the
		// link is then updated with the posted funcCd and funcKey.
		cardService.accumulateStampCard(service, stampCardParams);

		// LINK_HIS 업데이트
		serviceKitService.updateFunctionInfo(linkHis, funcCd, funcKey, accuCnt);

		// 보유 쿠폰 관련 처리
		params.set("service", linkHis.getString("SVC_CD"));
		// As in the other handlers, the request parameters are overwritten with the link's
		// service, key and user id before the customer's coupons are listed.
		params.set("key", linkHis.getString("SVC_KEY"));
		params.set("id", linkHis.getString("USER_ID"));
		List<TAData> couponList = serviceKitService.getCustCouponList(params);

		List<Map<String, Object>> outputCouponList = new ArrayList<Map<String, Object>>();
		if (couponList != null && couponList.size() > 0) {
			for (TAData info : couponList) {
				outputCouponList.add(info.toMap());
			}
		}
		model.addAttribute("couponList", outputCouponList);
	}
}
