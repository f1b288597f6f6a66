/*
 * Spring MVC controller under /mng/main that serves the manager main screen and the POST endpoints
 * for OTP issue and confirmation, stamp saving, random-number-table coordinates and use, and daily
 * random numbers. Handlers that act for a logged-in manager first resolve the request's "token"
 * through managerService.getToken; the others validate a service "key" through
 * commonService.checkService. The OTP endpoints form one flow: otp_issue creates a sequence number
 * and OTP, otp_check or otp_check/sicon binds a merchant and manager to the issued record,
 * otp_process processes it, and otp_confirm reports its status. The class holds no mutable state
 * beyond its injected services, and void handlers answer only through model attributes.
 */
package com.sytadex.biz.manager;

import com.sytadex.biz.common.CommonService;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.resolver.RequestParams;
import com.sytadex.common.util.TAData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/mng/main")
public class MainController {
	private static final Logger logger = LoggerFactory.getLogger(MainController.class);

	/**
	 * Token and account lookups for the logged-in manager come from this service.
	 */
	@Autowired
	ManagerService managerService;
	
	/**
	 * Carries the screen, OTP, stamp and random-number operations that the handlers delegate to.
	 */
	@Autowired
	MainService mainService;
	
	/**
	 * Validates service keys against a function code and checks customers for "F" codes.
	 */
	@Autowired
	CommonService commonService;
	
	/**
	 * mng/main/main 화면에 대한 컨트롤러
	 * @param params 유입 파라미터
	 * @param model 화면에 전달 데이터
	 * @return 페이지 주소 (String)
	 */
	@RequestMapping(value = "/main", method = {RequestMethod.POST, RequestMethod.GET})
	public String main(@RequestParams TAData params, Model model) {
		//Session Check
		TAData tokenInfo = managerService.getToken(params.getString("token"));
		// A null or empty token record sends the user back to the login view instead of throwing,
		// unlike the POST handlers below, which raise MG01.
		if(tokenInfo != null && !tokenInfo.isEmpty()) {
			// The guard skips building the concatenated token string when info logging is off.
			if(logger.isInfoEnabled()) {
				logger.info("tokenInfo : [" + tokenInfo + "]");
			}
		} else {
			logger.info("Session has either failed or expired.");
			return "mng/login/login";
		}

		//getAccount
		TAData account = managerService.getAccount(tokenInfo.getString("ID"));
		
		// The id comes from the token record, while every other screen field comes from the
		// account looked up by that id.
		model.addAttribute("id", tokenInfo.getString("ID"));
		model.addAttribute("type", account.getString("type"));
		model.addAttribute("regDate", account.getString("regDate"));
		model.addAttribute("brand", account.getString("brand"));
		model.addAttribute("merchant", account.getString("merchant"));
		model.addAttribute("name", account.getString("name"));
		model.addAttribute("marketing", account.getString("marketing"));
		
		//service, function filtering (FSC only)
		List<TAData> services = (ArrayList<TAData>) account.get("services");
		List<Map<String, Object>> resServices = new ArrayList<Map<String, Object>>();

		// Each service is copied into a plain map holding only its code, name, filtered functions
		// and their count, so nothing else from the account reaches the view.
		if(services != null && services.size() > 0) {
			for(TAData info : services) {
				TAData row = new TAData();
				row.set("code", info.getString("code"));
				row.set("name", info.getString("name"));
				
				List<TAData> functions = (ArrayList<TAData>) info.get("functions");
				List<Map<String, Object>> resFunctions = new ArrayList<Map<String, Object>>();
				if(functions != null && functions.size() > 0) {
					for(TAData info1 : functions) {
						// Only functions whose code equals "FSC" are kept, and StringUtils.equals
						// is null-safe, so a function without a code is dropped. Example: a
						// service with functions FSC and FCM ends up with count 1.
						if(StringUtils.equals(info1.getString("code"), "FSC")) {
							TAData row1 = new TAData();
							row1.set( "code", info1.getString("code"));
							row1.set( "name", info1.getString("name"));
							
							resFunctions.add(row1.toMap());
						}
					}
				}
				row.set("functions", resFunctions);
				// This count is what the external-service decision below reads back for the
				// single-service case.
				row.set("count", resFunctions.size());
				
				resServices.add(row.toMap());
			}
		}
		
		model.addAttribute("services", resServices);
		model.addAttribute("count", resServices.size());
		
		//외부 매장 연계 여부
		String externalService = "no";
		String externalSvcCd = "";
		String externalFuncCd = "";
		
		// The flag is true when there are no services, or exactly one service with zero filtered
		// functions. With two or more services it stays false even if every count is 0, so the
		// brand lookup is skipped.
		boolean noServiceOrNoFunctions = false;
		
		if(resServices.size() == 0) {
			noServiceOrNoFunctions = true;
		} else if(resServices.size() == 1) {
			Map<String, Object> serviceInfo = resServices.get(0);
			// The cast relies on "count" coming back from the map as an Integer.
			int functionCount = (Integer) serviceInfo.get("count");
			if(functionCount == 0) {
				noServiceOrNoFunctions = true;
			}
		}
		
		// When the brand has an external service record, PF_SVC_CD is exposed as externalSvcCd and
		// SVC_CD as externalFuncCd. Otherwise the view gets "no" and two empty strings.
		if(noServiceOrNoFunctions) {
			//브랜드에 대한 외부 서비스, 기능 정보 조회
			TAData extSvcInfo = mainService.getExternalServiceInfoByBrand(account.getString("brand"));
			if(extSvcInfo != null && !extSvcInfo.isEmpty()) {
				externalService = "yes";
				externalSvcCd = extSvcInfo.getString("PF_SVC_CD");
				externalFuncCd = extSvcInfo.getString("SVC_CD");
			}
		}
		
		model.addAttribute("externalService", externalService);
		model.addAttribute("externalSvcCd", externalSvcCd);
		model.addAttribute("externalFuncCd", externalFuncCd);
		// The incoming "path" parameter is passed through to the view unchanged.
		model.addAttribute("path", params.getString("path"));
		
		return "mng/main/main";
	}
	
	/**
	 * getPreventColorInfo 예방 신호별 설정 조회
	 * @param params 유입 파라미터
	 * @param model 화면에 전달 데이터
	 */
	@RequestMapping(value = "/color", method = RequestMethod.POST)
	public void color(@RequestParams TAData params, Model model, HttpSession session) {
		//1. getPreventColorInfo 예방 신호별 설정 조회
		TAData color = mainService.getPreventColorInfo();
		
		// Copies the three fields of the prevention-signal settings into the model; no session or
		// key check is done here.
		model.addAttribute("color", color.getString("color"));
		model.addAttribute("colorName", color.getString("colorName"));
		model.addAttribute("remSec", color.getString("remSec"));
	}
	
	/**
	 * [POST] OTP 번호발급 요청
	 * @param params 유입 파라미터
	 * @param model 화면에 전달 데이터
	 */
	@RequestMapping(value = "/otp_issue", method = RequestMethod.POST)
	public void otp_issue(@RequestParams TAData params, Model model, HttpSession session) {
		//Service Check
		TAData service = commonService.checkService(params.getString("key"), "FCM");
		// The resolved service value is stored into params so that registOTPIsuInfo receives it
		// along with the request fields.
		params.set("service", service.getString("service"));
		
		//발급 일련번호 생성
		String isuSeqNo = mainService.createIsuSeqNo();
		
		// The sequence number goes into params before the insert so the stored OTP record and the
		// response carry the same number, which the client later sends to otp_confirm.
		params.set("isuSeqNo", isuSeqNo);
		
		//OTP_ISU_INFO insert
		String otp = mainService.registOTPIsuInfo(params);
		
		model.addAttribute("otp", otp);
		model.addAttribute("isuSeqNo", isuSeqNo);
	}

	/**
	 * [POST] OTP Confirm 번호 조회요청
	 * @param params 유입 파라미터
	 * @param model 화면에 전달 데이터
	 */
	@RequestMapping(value = "/otp_check", method = RequestMethod.POST)
	public void otp_check(@RequestParams TAData params, Model model) {
		//Session Check
		TAData tokenInfo = managerService.getToken(params.getString("token"));
		// Here a missing or empty token throws MG01 rather than returning the login view as main
		// does.
		if(tokenInfo != null && !tokenInfo.isEmpty()) {
			if(logger.isInfoEnabled()) {
				logger.info("tokenInfo : [" + tokenInfo + "]");
			}
		} else {
			logger.info("Session has either failed or expired.");
			throw new ComBizException("MG01");
		}

		//OTP Check
		TAData otpIsuInfo = mainService.checkOTPIsuInfo(params.getString("otp"));
		
		// The stamp check applies only when the OTP's FUNC_CD starts with "F". A count below 1
		// throws MG02 before updateOTPIsuMerchant runs, so the OTP record is not bound to this
		// merchant.
		if(StringUtils.startsWith(otpIsuInfo.getString("FUNC_CD"), "F")) {
			//등록된 스탬프가 있는지 확인
			int stampCount = mainService.getStampCount(tokenInfo.getString("MCNT_ID"), params.getString("service"), otpIsuInfo.getString("FUNC_CD"));
			if(stampCount < 1) {
				logger.info("No registered stamp. [" + tokenInfo.getString("ID") + "][" + tokenInfo.getString("MCNT_ID") + "][" + params.getString("service") + "][" + otpIsuInfo.getString("FUNC_CD") + "]");
				throw new ComBizException("MG02");
			}
		}
		
		//가맹점ID, 관리자ID 업데이트
		mainService.updateOTPIsuMerchant(otpIsuInfo.getString("ISU_SEQ_NO"), tokenInfo.getString("MCNT_ID"), tokenInfo.getString("ID"));
		
		// The response fields come from the record read by checkOTPIsuInfo, before the merchant
		// update.
		model.addAttribute("isuSeqNo", otpIsuInfo.getString("ISU_SEQ_NO"));
		model.addAttribute("cntYn", otpIsuInfo.getString("CNT_YN"));
		model.addAttribute("isuDivCd", otpIsuInfo.getString("ISU_DIV_CD"));
	}
	
	/**
	 * [POST] OTP Confirm 번호 조회요청 SICON
	 * @param params 유입 파라미터
	 * @param model 화면에 전달 데이터
	 */
	@RequestMapping(value = "/otp_check/sicon", method = RequestMethod.POST)
	public void otp_check_sicon(@RequestParams TAData params, Model model, HttpSession session) {
		//OTP Check
		TAData otpIsuInfo = mainService.checkOTPIsuInfo(params.getString("otp"));
		
		// The OTP is looked up before any token check. A non-blank token binds the manager's
		// MCNT_ID and ID from the token record, and an invalid one throws MG01. Without a token,
		// the merchant comes from the "merchant" request parameter and the manager id is an empty
		// string.
		if(params.containsKey("token") && StringUtils.isNotBlank(params.getString("token"))) {
			TAData tokenInfo = managerService.getToken(params.getString("token"));
			if(tokenInfo != null && !tokenInfo.isEmpty()) {
				if(logger.isInfoEnabled()) {
					logger.info("tokenInfo : [" + tokenInfo + "]");
				}
			} else {
				logger.info("Session has either failed or expired.");
				throw new ComBizException("MG01");
			}
			mainService.updateOTPIsuMerchant(otpIsuInfo.getString("ISU_SEQ_NO"), tokenInfo.getString("MCNT_ID"), tokenInfo.getString("ID"));
		} else {
			mainService.updateOTPIsuMerchant(otpIsuInfo.getString("ISU_SEQ_NO"), params.getString("merchant"), "");
		}
		
		model.addAttribute("isuSeqNo", otpIsuInfo.getString("ISU_SEQ_NO"));
		model.addAttribute("cntYn", otpIsuInfo.getString("CNT_YN"));
		model.addAttribute("isuDivCd", otpIsuInfo.getString("ISU_DIV_CD"));
	}
	
	/**
	 * [POST] OTP Confirm 처리요청
	 * @param params 유입 파라미터
	 * @param model 화면에 전달 데이터
	 */
	@RequestMapping(value = "/otp_process", method = RequestMethod.POST)
	public void otp_process(@RequestParams TAData params, Model model) {
		//Session Check
		TAData tokenInfo = managerService.getToken(params.getString("token"));
		if(tokenInfo != null && !tokenInfo.isEmpty()) {
			if(logger.isInfoEnabled()) {
				logger.info("tokenInfo : [" + tokenInfo + "]");
			}
		} else {
			logger.info("Session has either failed or expired.");
			throw new ComBizException("MG01");
		}
		
		// The manager id is taken from the token record, not from client input, before params
		// reach processOTPIsuInfo.
		params.set("mngId", tokenInfo.getString("ID"));
		
		TAData results = mainService.processOTPIsuInfo(params);
		
		// Any resCd other than "0000" becomes a ComBizException carrying the service's code and
		// message. On success nothing is added to the model.
		if(!StringUtils.equals(results.getString("resCd"), "0000")) {
			throw new ComBizException(results.getString("resCd"), results.getString("resMsg"));
		}
		
	}
	
	/**
	 * [POST] OTP 번호 처리상태 조회 요청
	 * @param params 유입 파라미터
	 * @param model 화면에 전달 데이터
	 */
	@RequestMapping(value = "/otp_confirm", method = RequestMethod.POST)
	public void otp_confirm(@RequestParams TAData params, Model model, HttpSession session) {
		//OTP_ISU_INFO 조회
		TAData otpIsuInfo = mainService.getOTPIsuInfo(params.getString("isuSeqNo"));
		
		// statCd is always returned, while mcntId is added only when STAT_CD equals "1".
		model.addAttribute("statCd", otpIsuInfo.getString("STAT_CD"));
		
		if(StringUtils.equals(otpIsuInfo.getString("STAT_CD"), "1")) {
			model.addAttribute("mcntId", otpIsuInfo.getString("MCNT_ID"));
		}
	}
	
	/**
	 * [POST] 스탬프 적립 요청
	 * @param params 유입 파라미터
	 * @param model 화면에 전달 데이터
	 */
	@RequestMapping(value = "/stamp_process", method = RequestMethod.POST)
	public void stamp_process(@RequestParams TAData params, Model model, HttpSession session) {
		String key = params.getString("key");
		String funcCd = params.getString("funcCd");
		
		// A blank or missing key is rejected with RN01 before any service lookup.
		if(StringUtils.isBlank(key)) {
			logger.error("key is required.");
			throw new ComBizException("RN01");
		}
		
		TAData service = null;
		
		// A function code starting with "F" is checked against itself, and anything else,
		// including a null funcCd since StringUtils.startsWith(null, "F") is false, is checked
		// against "FCM".
		if(StringUtils.startsWith(funcCd, "F")) {
			service = commonService.checkService(key, funcCd);
		} else {
			service = commonService.checkService(key, "FCM");
		}
		
		params.set("service", service.getString("service"));
		
		// processStamp receives both the params, now carrying "service", and the full service
		// record.
		String mcntId = mainService.processStamp(params, service);
		
		// brndId is the first eleven characters of the merchant id. StringUtils.substring returns
		// a shorter id whole and null for null. Example: a 15-character id gives its first 11
		// characters.
		model.addAttribute("brndId", StringUtils.substring(mcntId, 0, 11));
		model.addAttribute("mcntId", mcntId);
	}
	
	/**
	 * [POST] 난수표 좌표 조회 요청
	 * @param params 유입 파라미터
	 * @param model 화면에 전달 데이터
	 */
	@RequestMapping(value = "/rnt_coordinate", method = RequestMethod.POST)
	public void getRntCoordinate(@RequestParams TAData params, Model model, HttpSession session) {
		String key = params.getString("key");
		String id = params.getString("id");
		String funcCd = params.getString("funcCd");
		String funcKey = params.getString("funcKey");
		
		// Checks run in the order key, id, funcCd, then funcKey only for "F" codes. Every failure
		// uses RN01, so only the log line tells which field was missing.
		if(StringUtils.isBlank(key)) {
			logger.error("key is required.");
			throw new ComBizException("RN01");
		}
		if(StringUtils.isBlank(id)) {
			logger.error("id is required.");
			throw new ComBizException("RN01");
		}
		if(StringUtils.isBlank(funcCd)) {
			logger.error("funcCd is required.");
			throw new ComBizException("RN01");
		}
		if(StringUtils.startsWith(funcCd, "F") && StringUtils.isBlank(funcKey)) {
			logger.error("funcKey is required.");
			throw new ComBizException("RN01");
		}
		
		//Service Check
		TAData service = null;
		if(StringUtils.startsWith(funcCd, "F")) {
			service = commonService.checkService(key, funcCd);
		} else {
			service = commonService.checkService(key, "FCM");
		}
		
		params.set("service", service.getString("service"));
		
		//사용 가능한 서비스 여부 확인 (대체인증 코드)
		if(StringUtils.isNotBlank(service.getString("substAuthCd")) && !StringUtils.equals(service.getString("substAuthCd"), "4")) {
			logger.error("난수표를 이용할 수 없는 서비스. [" + service.getString("service") + "]");
			throw new ComBizException("MG05");
		}
		
		// This flag starts as "Y" and becomes "N" only for FSC when a store function record exists
		// and its store has a non-blank RNT_NO.
		String rntNoInputYn = "Y";
		
		// checkCustomer runs only for "F" codes and is done before any store lookup.
		if(StringUtils.startsWith(funcCd, "F")) {
			//고객 확인
			commonService.checkCustomer(key, id, funcCd);
		}
		
		if(StringUtils.equals(funcCd, "FSC")) {
			TAData storeFuncInfo = mainService.getStoreFunctionInfo(service.getString("service"), funcCd, funcKey);
			if(storeFuncInfo != null) {
				TAData storeInfo = mainService.getStoreInfo(storeFuncInfo.getString("MCNT_ID"));
				
				// When a store function record is found but its store is missing or has no RNT_NO,
				// both cases throw RN08.
				if(storeInfo== null || storeInfo.isEmpty()) {
					logger.error("난수표를 이용하지 않는 매장. [" + funcKey + "][" + storeFuncInfo.getString("MCNT_ID") + "]");
					throw new ComBizException("RN08");
				}
				
				if(StringUtils.isBlank(storeInfo.getString("RNT_NO"))) {
					logger.error("난수표가 발급되지 않은 매장. [" + funcKey + "][" + storeFuncInfo.getString("MCNT_ID") + "]");
					throw new ComBizException("RN08");
				}
				rntNoInputYn = "N";
			}
		}
		
		// The stamp-card check runs only for FSC when no store function record was found, that is,
		// while the flag is still "Y".
		if(StringUtils.equals(rntNoInputYn, "Y") && StringUtils.equals(funcCd, "FSC")) {
			mainService.checkStampCardStamp(params);
		}

		// The coordinate is computed from params, which by now carry the resolved "service".
		String coordinate = mainService.getCoordinate(params);
		
		model.addAttribute("coordinate", coordinate);
		model.addAttribute("rntNoInputYn", rntNoInputYn);
	}
	
	/**
	 * [POST] 난수표 사용 요청
	 * @param params 유입 파라미터
	 * @param model 화면에 전달 데이터
	 */
	@RequestMapping(value = "/rnt_process", method = RequestMethod.POST)
	public void rntAction(@RequestParams TAData params, Model model, HttpSession session) {
		String key = params.getString("key");
		String id = params.getString("id");
		String funcCd = params.getString("funcCd");
		
		// Checks run in order: key, funcCd, aprvData, cntYn presence, then its value, isuDivCd,
		// funcKey for "F" codes, id and randomNo. Each failure throws RN01.
		if(StringUtils.isBlank(key)) {
			logger.error("key is required.");
			throw new ComBizException("RN01");
		}
		if(StringUtils.isBlank(funcCd)) {
			logger.error("funcCd is required.");
			throw new ComBizException("RN01");
		}
		if(StringUtils.isBlank(params.getString("aprvData"))) {
			logger.error("aprvData is required.");
			throw new ComBizException("RN01");
		}
		if(StringUtils.isBlank(params.getString("cntYn"))) {
			logger.error("cntYn is required.");
			throw new ComBizException("RN01");
		}
		
		// cntYn must be exactly "Y" or "N", and the comparison is case-sensitive, so "y" is
		// rejected.
		if(!StringUtils.equals(params.getString("cntYn"), "Y") && !StringUtils.equals(params.getString("cntYn"), "N")) {
			logger.error("cntYn is incorrect. [" + params.getString("cntYn") + "]");
			throw new ComBizException("RN01");
		}
		
		if(StringUtils.isBlank(params.getString("isuDivCd"))) {
			logger.error("isuDivCd is required.");
			throw new ComBizException("RN01");
		}
		if(StringUtils.startsWith(funcCd, "F") && StringUtils.isBlank(params.getString("funcKey"))) {
			logger.error("funcKey is required.");
			throw new ComBizException("RN01");
		}
		if(StringUtils.isBlank(id)) {
			logger.error("id is required.");
			throw new ComBizException("RN01");
		}
		if(StringUtils.isBlank(params.getString("randomNo"))) {
			logger.error("randomNo is required.");
			throw new ComBizException("RN01");
		}
		
		//Service Check
		TAData service = null;
		// Both branches store the resolved service into params for processRandomNumberTable.
		if(StringUtils.startsWith(funcCd, "F")) {
			service = commonService.checkService(key, funcCd);
			params.set("service", service.getString("service"));
		} else {
			service = commonService.checkService(key, "FCM");
			params.set("service", service.getString("service"));
		}
		
		//사용 가능한 서비스 여부 확인 (대체인증 코드)
		if(StringUtils.isNotBlank(service.getString("substAuthCd")) && !StringUtils.equals(service.getString("substAuthCd"), "4")) {
			logger.error("난수표를 이용할 수 없는 서비스. [" + service.getString("service") + "]");
			throw new ComBizException("MG05");
		}
		
		if(StringUtils.startsWith(funcCd, "F")) {
			//고객 체크
			commonService.checkCustomer(key, id, funcCd);
		}

		// processRandomNumberTable returns the merchant id, from which brndId is cut below.
		String mcntId = mainService.processRandomNumberTable(params);
		
		model.addAttribute("brndId", StringUtils.substring(mcntId, 0, 11));
		model.addAttribute("mcntId", mcntId);
	}
	
	/**
	 * [POST] Daily 난수 사용 요청
	 * @param params 유입 파라미터
	 * @param model 화면에 전달 데이터
	 */
	@RequestMapping(value = "/drn_process", method = RequestMethod.POST)
	public void drnAction(@RequestParams TAData params, Model model, HttpSession session) {
		String key = params.getString("key");
		String id = params.getString("id");
		String funcCd = params.getString("funcCd");
		
		// Validation matches rnt_process field for field, in the same order and with the same RN01
		// code.
		if(StringUtils.isBlank(key)) {
			logger.error("key is required.");
			throw new ComBizException("RN01");
		}
		if(StringUtils.isBlank(funcCd)) {
			logger.error("funcCd is required.");
			throw new ComBizException("RN01");
		}
		if(StringUtils.isBlank(params.getString("aprvData"))) {
			logger.error("aprvData is required.");
			throw new ComBizException("RN01");
		}
		if(StringUtils.isBlank(params.getString("cntYn"))) {
			logger.error("cntYn is required.");
			throw new ComBizException("RN01");
		}
		
		if(!StringUtils.equals(params.getString("cntYn"), "Y") && !StringUtils.equals(params.getString("cntYn"), "N")) {
			logger.error("cntYn is incorrect. [" + params.getString("cntYn") + "]");
			throw new ComBizException("RN01");
		}
		
		if(StringUtils.isBlank(params.getString("isuDivCd"))) {
			logger.error("isuDivCd is required.");
			throw new ComBizException("RN01");
		}
		if(StringUtils.startsWith(funcCd, "F") && StringUtils.isBlank(params.getString("funcKey"))) {
			logger.error("funcKey is required.");
			throw new ComBizException("RN01");
		}
		if(StringUtils.isBlank(id)) {
			logger.error("id is required.");
			throw new ComBizException("RN01");
		}
		if(StringUtils.isBlank(params.getString("randomNo"))) {
			logger.error("randomNo is required.");
			throw new ComBizException("RN01");
		}
		
		//Service Check
		TAData service = null;
		if(StringUtils.startsWith(funcCd, "F")) {
			service = commonService.checkService(key, funcCd);
			params.set("service", service.getString("service"));
		} else {
			service = commonService.checkService(key, "FCM");
			params.set("service", service.getString("service"));
		}

		//사용 가능한 서비스 여부 확인 (대체인증 코드)
		if(StringUtils.isNotBlank(service.getString("substAuthCd")) && !StringUtils.equals(service.getString("substAuthCd"), "3")) {
			logger.error("Daily 난수번호를 이용할 수 없는 서비스. [" + service.getString("service") + "]");
			throw new ComBizException("MG04");
		}
		
		if(StringUtils.startsWith(funcCd, "F")) {
			//고객 체크
			commonService.checkCustomer(key, id, funcCd);
		}

		// The daily random number is processed only after the service and customer checks pass,
		// and the returned merchant id yields brndId as in stamp_process.
		String mcntId = mainService.processDailyRandomNumber(params);
		
		model.addAttribute("brndId", StringUtils.substring(mcntId, 0, 11));
		model.addAttribute("mcntId", mcntId);
	}
	
}
