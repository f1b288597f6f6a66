package com.sytadex.biz.card;

import com.sytadex.biz.common.CommonService;
import com.sytadex.common.communicate.Communicater;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.resolver.RequestParams;
import com.sytadex.common.util.DateUtil;
import com.sytadex.common.util.TAData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * 
 * 전자스탬프 카드 요청을 처리하기 위한 클래스
 *
 */

@Controller
@RequestMapping("/fsc")
public class CardController {
	//로거
	private static final Logger logger = LoggerFactory.getLogger(CardController.class);
	
	@Autowired
	CardService cardService;
	
	@Autowired
	CommonService commonService;
	
	/**
	 * 전자스탬프 카드 정보를 조회한다.
	 * 
	 * <pre>
	 * [요청 파라미터]
	 * - key : 서비스 키
	 * - id : 고객 아이디
	 * - funckey : FunctionID(펑션 키)
	 * 
	 * [응답변수]
	 * - key : FunctionID(펑션 키)
	 * - cardName : 전자스탬프 카드명
	 * - cardImgUrl : 전자스탬프 카드 이미지 정보
	 * - allCount : 전체 적립 횟수
	 * - benefit : 혜택 정보
	 * - bgImgUrl : 배경 이미지 정보
	 * - accuOnImgUrl : 적립 On 이미지 정보
	 * - accuOffImgUrl : 적립 Off 이미지 정보
	 * - integYn : 통합 운영 여부 (브랜드 : Y, 매장 : N)
	 * - brand : 브랜드 ID
	 * - merchant : 매장 ID
	 * - name : 브랜드명 or 매장명
	 * - imgUrl : 매장 이미지 정보
	 * - description : 매장 소개
	 * - address : 매장 주소
	 * - tel : 매장 전화번호
	 * - city : 매장 도시 정보
	 * - latitude : 매장 위치 정보 - 위도
	 * - longitude : 매장 위치 정보 - 경도
	 * - category : 매장 업종 정보
	 * - homepage : 매장 홈페이지 정보
	 * - cpnIsuYn : 1일 발급 쿠폰 개수 제한 여부
	 * - excptMerchant : 제외 매장 정보
	 * - expDate : 전자스탬프 카드 유효 기간 - 일자(YYYYMMdd)
	 * - expTime : 전자스탬프 카드 유효 기간 - 시간(HHmm)
	 * - tempAccuCnt : 임시스탬프 적립 횟수
	 * - cardCpnCount : 카드 쿠폰 개수
	 * - cardCpnList : 카드 쿠폰 목록
	 * </pre>
	 * 
	 * @param params 요청 파라미터
	 * @param model 응답변수
	 */
	@RequestMapping(value = "/stampcard/info", method = RequestMethod.POST)
	public void stampcardInfo(@RequestParams TAData params, Model model) {
		String key = params.getString("key");
		
		//서비스 서버로 부터 CLIENT ID, KEY 정보를 확인한다.
		TAData service = commonService.checkService(key, "FSC");
		params.set("service", service.getString("service"));
		setDetail(params, model, false);
		
		//임시 스탬프 적립 개수 정보 획득.
		int tempAccuCnt = cardService.getTempAccuCount(params);
		model.addAttribute("tempAccuCnt", tempAccuCnt);
	}
	
	/**
	 * 전자스탬프 카드 정보를 조회한다.
	 * 
	 * <pre>
	 * [요청 파라미터]
	 * - key : 서비스 키
	 * - funckey : FunctionID(펑션 키)
	 * 
	 * [응답변수]
	 * - key : FunctionID(펑션 키)
	 * - cardName : 전자스탬프 카드명
	 * - cardImgUrl : 전자스탬프 카드 이미지 정보
	 * - allCount : 전체 적립 횟수
	 * - benefit : 혜택 정보
	 * - bgImgUrl : 배경 이미지 정보
	 * - accuOnImgUrl : 적립 On 이미지 정보
	 * - accuOffImgUrl : 적립 Off 이미지 정보
	 * - cpiYn : CPI 사용 여부
	 * - cpiCd : CPI 코드
	 * - cpiBenefitCd : CPI 혜택 코드
	 * - cpiAccuCount : CPI 적립 횟수
	 * - integYn : 통합 운영 여부 (브랜드 : Y, 매장 : N)
	 * - brand : 브랜드 ID
	 * - merchant : 매장 ID
	 * - name : 브랜드명 or 매장명
	 * - imgUrl : 매장 이미지 정보
	 * - description : 매장 소개
	 * - address : 매장 주소
	 * - tel : 매장 전화번호
	 * - city : 매장 도시 정보
	 * - latitude : 매장 위치 정보 - 위도
	 * - longitude : 매장 위치 정보 - 경도
	 * - category : 매장 업종 정보
	 * - homepage : 매장 홈페이지 정보
	 * - cpnIsuYn : 1일 발급 쿠폰 개수 제한 여부
	 * - excptMerchant : 제외 매장 정보
	 * - tempAccuCnt : 임시스탬프 적립 횟수
	 * - cardCpnCount : 카드 쿠폰 개수
	 * - cardCpnList : 카드 쿠폰 목록
	 * </pre>
	 * 
	 * @param params 요청 파라미터
	 * @param model 응답변수
	 */
	@RequestMapping(value = "/stampcard/dummy", method = RequestMethod.POST)
	public void stampcardDummy(@RequestParams TAData params, Model model) {

		String key = params.getString("key");
		
		//서비스 서버로 부터 CLIENT ID, KEY 정보를 확인한다.
		TAData service = commonService.checkService(key, "FSC");
		params.set("service", service.getString("service"));
		//임시 스탬프 적립 개수 정보 획득.
		int tempAccuCnt = cardService.getTempAccuCount(params);
		model.addAttribute("tempAccuCnt", tempAccuCnt);
		
		setDetail(params, model, false);
	}
	
	/**
	 * 전자스탬프 카드 목록을 조회한다.
	 * 
	 * <pre>
	 * [요청 파라미터]
	 * - key : 서비스 키
	 * - id : 고객 아이디
	 * 
	 * [응답변수]
	 * - custStampCardList : 고객이 등록한 전자스탬프 카드 목록 {key, mcntName, name, imgUrl, integYn, allCount, accuCount, couponYn, couponCount, lastAccuDate, lastAccuTime, expDate, expTime}
	 * </pre>
	 * 
	 * @param params 요청 파라미터
	 * @param model 응답변수
	 */
	@RequestMapping(value = "/stampcard/list", method = RequestMethod.POST)
	public void stampcardList(@RequestParams TAData params, Model model) {
		String key = params.getString("key");
		
		//서비스 서버로 부터 CLIENT ID, KEY 정보를 확인한다.
		TAData service = commonService.checkService(key, "FSC");
		params.set("service", service.getString("service"));

		String custId = params.getString("id");
		List<TAData> custStampCardList = null;
		
		//고객 중복체크
		String dup = commonService.duplicateCheckCustomer(key, custId, "FSC");
		
		if(StringUtils.equals(dup, "Y")) {
			//등록된 스탬프 카드 목록 조회
			custStampCardList = cardService.getCustStampCardList(params);
		}
		
		List<Map<String, Object>> resCustStampCardList = new ArrayList<Map<String, Object>>();
		
		if(custStampCardList != null && custStampCardList.size() > 0) {
			for(TAData info:custStampCardList) {
				TAData row = new TAData();
				row.set("key", info.getString("FUNC_KEY"));
				row.set("mcntName", info.getString("mcntName"));
				row.set("name", info.getString("CARD_NM"));
				row.set("imgUrl", info.getString("CARD_IMG_URL"));
				row.set("integYn", info.getString("INTEG_OP_YN"));
				row.set("allCount", info.getString("STAMP_ALL_CNT"));
				row.set("accuCount", info.getString("STAMP_ACCU_CNT"));
				row.set("couponYn", info.getString("isuCpnYn"));
				row.set("couponCount", info.getString("isuCpnCnt"));
				row.set("lastAccuDate", info.getString("LST_ACCU_DT"));
				row.set("lastAccuTime", info.getString("LST_ACCU_TM"));
				
				String expDt = "";
				String expTm = "";

				//전자스탬프 만료 정책
				if(StringUtils.equals(info.getString("EXP_DIV_CD"), "0")) {

				}
				else if(StringUtils.equals(info.getString("EXP_DIV_CD"), "1")) {
					//지정된 전자스탬프 만료일시
					expDt = info.getString("DSN_EXP_DT");
					expTm = info.getString("DSN_EXP_TM");
				}
				else if(info != null && StringUtils.equals(info.getString("EXP_DIV_CD"), "2")) {
					//n 개월
					expDt = DateUtil.addMonth(info.getString("CREAT_DT"), info.getInt("EXP_DIV_VAL"));
					expTm = "2359";
				}
				else if(info != null && StringUtils.equals(info.getString("EXP_DIV_CD"), "3")) {
					//n 일
					expDt = DateUtil.addDay(info.getString("CREAT_DT"), info.getInt("EXP_DIV_VAL"));
					expTm = "2359";
				}
				else if(info != null && StringUtils.isNotBlank(info.getString("LST_ACCU_DT")) && StringUtils.equals(info.getString("EXP_DIV_CD"), "4")) {
					//최종 n 개월 동안 미적립시, 만료처리
					if(StringUtils.isNotBlank(info.getString("LST_ACCU_DT"))) {
						expDt = DateUtil.addMonth(info.getString("LST_ACCU_DT"), info.getInt("EXP_DIV_VAL"));
						expTm = "2359";
					}
					else {
						expDt = "29991231";
						expTm = "2359";
					}
				}
				else if(info != null && StringUtils.isNotBlank(info.getString("LST_ACCU_DT")) && StringUtils.equals(info.getString("EXP_DIV_CD"), "5")) {
					//최종 n 일 동안 미적립시, 만료처리
					if(StringUtils.isNotBlank(info.getString("LST_ACCU_DT"))) {
						expDt = DateUtil.addDay(info.getString("LST_ACCU_DT"), info.getInt("EXP_DIV_VAL"));
						expTm = "2359";
					}
					else {
						expDt = "29991231";
						expTm = "2359";
					}
				}
				
				row.set("expDate", expDt);
				row.set("expTime", expTm);
				resCustStampCardList.add(row.toMap());
			}
		}
		
		model.addAttribute("custStampCardList", resCustStampCardList);
	}
	
	/**
	 * 전자스탬프 카드 정보를 조회한다.
	 * 
	 * <pre>
	 * [요청 파라미터]
	 * - key : 서비스 키
	 * - id : 고객 아이디
	 * - funckey : FunctionID(펑션 키)
	 * - data : 클라이언트 추가정보(KEY|VALUE:KEY|VALUE...형태)
	 * 
	 * [응답변수]
	 * - key : FunctionID(펑션 키)
	 * - cardName : 전자스탬프 카드명
	 * - cardImgUrl : 전자스탬프 카드 이미지 정보
	 * - allCount : 전체 적립 횟수
	 * - benefit : 혜택 정보
	 * - notice : 사용자 스탬프 발급 노티 수신 여부
	 * - bgImgUrl : 배경 이미지 정보
	 * - accuOnImgUrl : 적립 On 이미지 정보
	 * - accuOffImgUrl : 적립 Off 이미지 정보
	 * - integYn : 통합 운영 여부 (브랜드 : Y, 매장 : N)
	 * - brand : 브랜드 ID
	 * - merchant : 매장 ID
	 * - name : 브랜드명 or 매장명
	 * - imgUrl : 매장 이미지 정보
	 * - description : 매장 소개
	 * - address : 매장 주소
	 * - tel : 매장 전화번호
	 * - city : 매장 도시 정보
	 * - latitude : 매장 위치 정보 - 위도
	 * - longitude : 매장 위치 정보 - 경도
	 * - category : 매장 업종 정보
	 * - homepage : 매장 홈페이지 정보
	 * - cpnIsuYn : 1일 발급 쿠폰 개수 제한 여부
	 * - excptMerchant : 제외 매장 정보
	 * - cpiYn : CPI 코드 사용여부
	 * - cpiCd : CPI 코드
	 * - cpiBenefitCd : CPI 혜택 코드
	 * - cpiAccuCount : CPI 적립 횟수
	 * - existYn : 전자스탬프 카드 존재 여부
	 * - expDate : 전자스탬프 카드 유효 기간 - 일자(YYYYMMdd)
	 * - expTime : 전자스탬프 카드 유효 기간 - 시간(HHmm)
	 * - cardNo : 등록 카드 번호
	 * - accuCount : 적립/사용 이력 건수
	 * - accuList : 적립/사용 이력 목록
	 * - cardCpnCount : 카드 쿠폰 개수
	 * - cardCpnList : 카드 쿠폰 목록
	 * 
	 * </pre>
	 * 
	 * @param params 요청 파라미터
	 * @param model 응답변수
	 */
	@RequestMapping(value = "/stampcard/detail", method = RequestMethod.POST)
	public void stampcardDetail(@RequestParams TAData params, Model model) {

		String key = params.getString("key");
		
		//서비스 서버로 부터 CLIENT ID, KEY 정보를 확인한다.
		TAData service = commonService.checkService(key, "FSC");
		params.set("service", service.getString("service"));

		String id = params.getString("id");
		
		//고객 조회
		String dup = commonService.duplicateCheckCustomer(key, id, "FSC");
		
		//고객 미존재시만 실행
		if(StringUtils.equals(dup, "N")) {
			//고객 기본 정보를 등록한다.
			commonService.registCustomer(key, id, "FSC");
		}
		
		try {
			//전자스탬프 카드 추가
			cardService.addStampCardInfo(service, params);
			
			//CPI 코드 등록의 경우...
			if(StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("data")))) {
				cardService.modifyCpiCorrectData(service, params);
			}
			
		}
		catch(ComBizException e) {
			logger.error("Error adding stamp card. errorCode=[" + e.getErrorCode() + "]");

			//SC02 예외는 무시처리.
			if(StringUtils.equals(e.getErrorCode(), "SC02")) {
				//pass
			}
			else {
				//나머지 에러의 경우엔 Exception 발생
				throw e;
			}
		}
		
		setDetail(params, model, true);
		
	}
	
	/**
	 * 전자스탬프 카드를 추가한다.
	 * 
	 * <pre>
	 * [요청 파라미터]
	 * - key : 서비스 키
	 * - id : 고객 아이디
	 * - funckey : FunctionID(펑션 키)
	 * 
	 * [응답변수]
	 * </pre>
	 * 
	 * @param params 요청 파라미터
	 * @param model 응답변수
	 */
	@RequestMapping(value = "/stampcard", method = RequestMethod.POST)
	public void stampcardAdd(@RequestParams TAData params, Model model) {
		
		String key = params.getString("key");
		
		//서비스 서버로 부터 CLIENT ID, KEY 정보를 확인한다.
		TAData service = commonService.checkService(key, "FSC");
		params.set("service", service.getString("service"));
		
		String custId = params.getString("id");
		
		//고객 기본 정보를 조회한다.
		commonService.checkCustomer(key, custId, "FSC");
		
		//전자스탬프 카드 추가
		cardService.addStampCardInfo(service, params);
	}
	
	/**
	 * 전자스탬프 카드를 삭제한다.
	 * 
	 * <pre>
	 * [요청 파라미터]
	 * - key : 서비스 키
	 * - id : 고객 아이디
	 * - funckey : FunctionID(펑션 키)
	 * 
	 * [응답변수]
	 * </pre>
	 * 
	 * @param params 요청 파라미터
	 * @param model 응답변수
	 */
	@RequestMapping(value = "/stampcard", method = RequestMethod.DELETE)
	public void stampcardRemove(@RequestParams TAData params, Model model) {
		
		String key = params.getString("key");
		
		//서비스 서버로 부터 CLIENT ID, KEY 정보를 확인한다.
		TAData service = commonService.checkService(key, "FSC");
		params.set("service", service.getString("service"));
		
		String custId = params.getString("id");
		
		//고객 기본 정보를 조회한다.
		commonService.checkCustomer(key, custId, "FSC");
		
		//스탬프 카드 삭제처리
		cardService.removeStampCardInfo(params);
	}
	
	/**
	 * 전자스탬프 카드의 노티 수신 정보를 수정한다.
	 * 
	 * <pre>
	 * [요청 파라미터]
	 * - key : 서비스 키
	 * - id : 고객 아이디
	 * - funckey : FunctionID(펑션 키)
	 * - notice? : 사용자 스탬프 발급 노티 수신 여부(Y/N) (기본 : Y)
	 * - cpnNotice? : 쿠폰발행 노티 수신 여부(Y/N) (기본 : Y)
	 * 
	 * [응답변수]
	 * </pre>
	 * 
	 * @param params 요청 파라미터
	 * @param model 응답변수
	 */
	@RequestMapping(value = "/stampcard/notice", method = RequestMethod.PUT)
	public void stampcardNotice(@RequestParams TAData params, Model model) {

		String key = params.getString("key");
		
		//서비스 서버로 부터 CLIENT ID, KEY 정보를 확인한다.
		TAData service = commonService.checkService(key, "FSC");
		params.set("service", service.getString("service"));
		
		String custId = params.getString("id");

		//고객 기본 정보를 조회한다.
		commonService.checkCustomer(key, custId, "FSC");

		//사용자 스탬프 카드 노티 수신 정보를 수정한다.
		cardService.modifyCustomerNotice(params);
	}
	
	
	/**
	 * 전자스탬프 쿠폰 목록을 조회한다.
	 * 
	 * <pre>
	 * [요청 파라미터]
	 * - key : 서비스 키
	 * - id : 고객 아이디
	 * 
	 * [응답변수]
	 * - custCpnList : 쿠폰 목록
	 * </pre>
	 * 
	 * @param params 요청 파라미터
	 * @param model 응답변수
	 */
	@RequestMapping(value = "/coupon", method = RequestMethod.POST)
	public void couponList(@RequestParams TAData params, Model model) {
		String key = params.getString("key");
		
		//서비스 서버로 부터 CLIENT ID, KEY 정보를 확인한다.
		TAData service = commonService.checkService(key, "FSC");
		params.set("service", service.getString("service"));
		
		String custId = params.getString("id");
		
		//고객 기본 정보를 조회한다.
		commonService.checkCustomer(key, custId, "FSC");
		
		//등록된 쿠폰 정보 조회
		List<TAData> custCouponList = cardService.getCustCouponList(params);
		
		List<Map<String, Object>> resCustCouponList = new ArrayList<Map<String, Object>>();
		
		//쿠폰 목록이 있는 경우... 목록에 추가
		if(custCouponList != null) {
			for(TAData info:custCouponList) {
				info.setNullToInitialize(true);
				
				TAData row = new TAData();
				row.set("issueNo", info.getString("issueNo"));
				row.set("code", info.getString("code"));
				row.set("name", info.getString("name"));
				row.set("divide", info.getString("divide"));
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
				row.set("funckey", info.getString("funcKey"));
				row.set("isuSeq", info.getInt("isuSeq"));
				row.set("limitYn", info.getString("limitYn"));
				row.set("limitCnt", info.getInt("limitCnt"));
				row.set("isuCnt", info.getInt("isuCnt"));
				row.set("remCnt", info.getInt("remCnt"));
				row.set("isuPsbYn", info.getString("isuPsbYn"));
				row.set("soldoutImgUrl", info.getString("soldoutImgUrl"));
				
				resCustCouponList.add(row.toMap());
			}
		}
		
		model.addAttribute("custCpnList", resCustCouponList);
	}
	
	/**
	 * 전자스탬프 쿠폰을 사용한다.
	 * 
	 * <pre>
	 * [요청 파라미터]
	 * - key : 서비스 키
	 * - id : 고객 아이디
	 * - issueNo : 쿠폰 발행 번호
	 * 
	 * [응답변수]
	 * - funckey : FunctionID(펑션 키)
	 * - merchant : 매장 ID
	 * - stamp : 스탬프 정보
	 * </pre>
	 * 
	 * @param params 요청 파라미터
	 * @param model 응답변수
	 */
	@RequestMapping(value = "/coupon", method = RequestMethod.PUT)
	public void couponUse(@RequestParams TAData params, Model model) {
		
		String key = params.getString("key");
		
		//서비스 서버로 부터 CLIENT ID, KEY 정보를 확인한다.
		TAData service = commonService.checkService(key, "FSC");
		params.set("service", service.getString("service"));
		
		String custId = params.getString("id");
		
		//고객 기본 정보를 조회한다.
		commonService.checkCustomer(key, custId, "FSC");
		
		//쿠폰 사용 처리
		TAData useCouponInfo = cardService.useCoupon(params);
		model.addAttribute("funckey", useCouponInfo.getString("funcKey"));
		model.addAttribute("merchant", useCouponInfo.getString("merchant"));
		model.addAttribute("stamp", useCouponInfo.getString("stamp"));
	}
	
	/**
	 * 사용불가능한 쿠폰 정보 목록을 조회한다.
	 * 
	 * <pre>
	 * [요청 파라미터]
	 * - key : 서비스 키
	 * - id : 조회할 고객 아이디
	 * - month? : 조회 개월 수 (기본 : 0)
	 * 
	 * [응답변수]
	 * - custCpnList : 사용불가능 쿠폰 정보 {issueNo, code, name, divide, description, imgUrl, imgDetailUrl, no, issueDate, issueTime, expDate, expTime, status, cancelDate, cancelTime, useDate, useTime, funckey, isuSeq}
	 * </pre>
	 * 
	 * @param params 요청 파라미터
	 * @param model 응답변수
	 */
	@RequestMapping(value = "/coupon/unusable", method = RequestMethod.POST)
	public void unusableCouponList(@RequestParams TAData params, Model model) {
		
		String key = params.getString("key");
		
		//서비스 서버로 부터 CLIENT ID, KEY 정보를 확인한다.
		TAData service = commonService.checkService(key, "FSC");
		params.set("service", service.getString("service"));
		
		String custId = params.getString("id");
		
		//고객 기본 정보를 조회한다.
		commonService.checkCustomer(key, custId, "FSC");
		
		int month = 0;
		if(params.containsKey("month")) {
			month = params.getInt("month");
		}
		
		List<TAData> custCouponList = cardService.getCustUnusableCouponList(params, month);
		
		List<Map<String, Object>> resCustCouponList = new ArrayList<Map<String, Object>>();
		if(custCouponList != null) {
			for(TAData info:custCouponList) {
				info.setNullToInitialize(true);
				
				TAData row = new TAData();
				row.set("issueNo", info.getString("issueNo"));
				row.set("code", info.getString("code"));
				row.set("name", info.getString("name"));
				row.set("divide", info.getString("divide"));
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
				row.set("funckey", info.getString("funcKey"));
				row.set("isuSeq", info.getInt("isuSeq"));
				
				resCustCouponList.add(row.toMap());
			}
		}
		
		model.addAttribute("custCpnList", resCustCouponList);
	}
	
	/**
	 * 단말의 스탬핑을 통하여 전자 스탬프를 추가한다.
	 * 
	 * <pre>
	 * [요청 파라미터]
	 * - key : 서비스 키
	 * - id : 고객 아이디
	 * - funckey : FunctionID(펑션 키)
	 * - merchant : 매장 ID
	 * - mtime : 단말 시간정보(YYYYMMDDHHmmss)
	 * - accuCnt : 전자스탬프 적립 개수
	 * - signature : 단말 전자서명 정보
	 * - data? : 클라이언트 추가정보(KEY|VALUE:KEY|VALUE...형태)
	 * 
	 * [응답변수]
	 * - key : FunctionID(펑션 키)
	 * - cardName : 전자스탬프 카드명
	 * - cardImgUrl : 전자스탬프 카드 이미지 정보
	 * - allCount : 전체 적립 횟수
	 * - benefit : 혜택
	 * - bgImgUrl : 배경 이미지 정보
	 * - accuOnImgUrl : OnImg 적립 url
	 * - accuOffImgUrl : OffImg 적립 url
	 * - integYn : 통합 운영 여부 (브랜드 : Y, 매장 : N)
	 * - brand : 브랜드 ID
	 * - merchant : 매장 ID
	 * - imgUrl : 매장 이미지 정보
	 * - description : 매장 소개
	 * - address : 매장 주소
	 * - tel : 매장 전화번호
	 * - city : 매장 도시 정보
	 * - latitude : 매장 위치 정보 - 위도
	 * - longitude : 매장 위치 정보 - 경도
	 * - category : 매장 업종 정보
	 * - homepage : 매장 홈페이지 정보
	 * - cpnIsuYn : 1일 발급 쿠폰 개수 제한 여부
	 * - excptMerchant : 제외 매장 정보
	 * - existYn : 전자스탬프 카드 존재 여부
	 * - expDate : 전자스탬프 카드 유효 기간 - 일자(YYYYMMdd)
	 * - expTime : 전자스탬프 카드 유효 기간 - 시간(HHmm)
	 * - firstAddAccuCnt : 초기 적립 개수
	 * - cardNo : 등록 카드 번호
	 * - accuCount : 적립/사용 이력 건수
	 * - accuList : 적립/사용 이력 목록
	 * - cardCpnCount : 카드 쿠폰 개수
	 * - cardCpnList : 카드 쿠폰 목록
	 * </pre>
	 * 
	 * @param params 요청 파라미터
	 * @param model 응답변수
	 */
	@RequestMapping(value = "/addstamp/stamping", method = RequestMethod.PUT)
	public void addstampStamping(@RequestParams TAData params, Model model) {
		String key = params.getString("key");
		
		//서비스 서버로 부터 CLIENT ID, KEY 정보를 확인한다.
		TAData service = commonService.checkService(key, "FSC");
		params.set("service", service.getString("service"));
		
		String custId = params.getString("id");
		
		//고객 조회
		String dup = commonService.duplicateCheckCustomer(key, custId, "FSC");
		
		//고객 미존재시만 실행
		if(StringUtils.equals(dup, "N")) {
			//고객 기본 정보를 등록한다.
			commonService.registCustomer(key, custId, "FSC");
		}
		
		TAData certInfo = commonService.certificateStamp(key, "FSC", params.getString("funckey"), params);
		params.set("merchant", certInfo.getString("merchant"));
		params.set("accuDivCd", "1");
		params.set("stamp", certInfo.getString("stamp"));
		
		//전자스탬프 카드 적립
		int firstAddAccuCnt = cardService.accumulateStampCard(service, params);
		
		setDetail(params, model, true);
		model.addAttribute("firstAddAccuCnt", firstAddAccuCnt);
	}
	
	/**
	 * 전자스탬프 번호를 통하여 전자 스탬프를 추가한다.
	 * 
	 * <pre>
	 * [요청 파라미터]
	 * - key : 서비스 키
	 * - id : 고객 아이디
	 * - funckey : FunctionID(펑션 키)
	 * - stampNo : 전자스탬프 번호
	 * 
	 * [응답변수]
	 * - key : FunctionID(펑션 키)
	 * - cardName : 전자스탬프 카드명
	 * - cardImgUrl : 전자스탬프 카드 이미지 정보
	 * - allCount : 전체 적립 횟수
	 * - benefit : 혜택
	 * - bgImgUrl : 배경 이미지 정보
	 * - accuOnImgUrl : OnImg 적립 url
	 * - accuOffImgUrl : OffImg 적립 url
	 * - integYn : 통합 운영 여부 (브랜드 : Y, 매장 : N)
	 * - brand : 브랜드 ID
	 * - merchant : 매장 ID
	 * - imgUrl : 매장 이미지 정보
	 * - description : 매장 소개
	 * - address : 매장 주소
	 * - tel : 매장 전화번호
	 * - city : 매장 도시 정보
	 * - latitude : 매장 위치 정보 - 위도
	 * - longitude : 매장 위치 정보 - 경도
	 * - category : 매장 업종 정보
	 * - homepage : 매장 홈페이지 정보
	 * - cpnIsuYn : 1일 발급 쿠폰 개수 제한 여부
	 * - excptMerchant : 제외 매장 정보
	 * - existYn : 전자스탬프 카드 존재 여부
	 * - expDate : 전자스탬프 카드 유효 기간 - 일자(YYYYMMdd)
	 * - expTime : 전자스탬프 카드 유효 기간 - 시간(HHmm)
	 * - firstAddAccuCnt : 초기 적립 개수
	 * - cardNo : 등록 카드 번호
	 * - accuCount : 적립/사용 이력 건수
	 * - accuList : 적립/사용 이력 목록
	 * - cardCpnCount : 카드 쿠폰 개수
	 * - cardCpnList : 카드 쿠폰 목록
	 * </pre>
	 * 
	 * @param params 요청 파라미터
	 * @param model 응답변수
	 */
	@RequestMapping(value = "/addstamp/stampno", method = RequestMethod.PUT)
	public void addstampStampno(@RequestParams TAData params, Model model) {
		String key = params.getString("key");
		
		//서비스 서버로 부터 CLIENT ID, KEY 정보를 확인한다.
		TAData service = commonService.checkService(key, "FSC");
		params.set("service", service.getString("service"));
		
		String custId = params.getString("id");
		
		//고객 조회
		String dup = commonService.duplicateCheckCustomer(key, custId, "FSC");
		
		//고객 미존재시만 실행
		if(StringUtils.equals(dup, "N")) {
			//고객 기본 정보를 등록한다.
			commonService.registCustomer(key, custId, "FSC");
		}
		
		TAData certInfo = commonService.getMerchantByStamp(key, params.getString("stampNo"), "FSC");
		params.set("merchant", certInfo.getString("merchant"));
		params.set("accuDivCd", "2");
		params.set("stamp", params.getString("stampNo"));
		
		//전자스탬프 카드 적립
		int firstAddAccuCnt = cardService.accumulateStampCard(service, params);
		
		setDetail(params, model, true);
		model.addAttribute("firstAddAccuCnt", firstAddAccuCnt);
		
	}
	
	/**
	 * 매장 검색하여 전자스탬프를 적립한다.
	 * 
	 * <pre>
	 * [요청 파라미터]
	 * - key : 서비스 키
	 * - id : 고객 아이디
	 * - funckey : FunctionID(펑션 키)
	 * - merchant : 적립할 매장 ID
	 * 
	 * [응답변수]
	 * - key : FunctionID(펑션 키)
	 * - cardName : 전자스탬프 카드명
	 * - cardImgUrl : 전자스탬프 카드 이미지 정보
	 * - allCount : 전체 적립 횟수
	 * - benefit : 혜택
	 * - bgImgUrl : 배경 이미지 정보
	 * - accuOnImgUrl : OnImg 적립 url
	 * - accuOffImgUrl : OffImg 적립 url
	 * - integYn : 통합 운영 여부 (브랜드 : Y, 매장 : N)
	 * - brand : 브랜드 ID
	 * - merchant : 매장 ID
	 * - imgUrl : 매장 이미지 정보
	 * - description : 매장 소개
	 * - address : 매장 주소
	 * - tel : 매장 전화번호
	 * - city : 매장 도시 정보
	 * - latitude : 매장 위치 정보 - 위도
	 * - longitude : 매장 위치 정보 - 경도
	 * - category : 매장 업종 정보
	 * - homepage : 매장 홈페이지 정보
	 * - cpnIsuYn : 1일 발급 쿠폰 개수 제한 여부
	 * - excptMerchant : 제외 매장 정보
	 * - existYn : 전자스탬프 카드 존재 여부
	 * - expDate : 전자스탬프 카드 유효 기간 - 일자(YYYYMMdd)
	 * - expTime : 전자스탬프 카드 유효 기간 - 시간(HHmm)
	 * - firstAddAccuCnt : 초기 적립 개수
	 * - cardNo : 등록 카드 번호
	 * - accuCount : 적립/사용 이력 건수
	 * - accuList : 적립/사용 이력 목록
	 * - cardCpnCount : 카드 쿠폰 개수
	 * - cardCpnList : 카드 쿠폰 목록
	 * </pre>
	 * 
	 * @param params 요청 파라미터
	 * @param model 응답변수
	 */
	@RequestMapping(value = "/addstamp/merchant", method = RequestMethod.PUT)
	public void addstampMerchant(@RequestParams TAData params, Model model) {
		String key = params.getString("key");
		
		//서비스 서버로 부터 CLIENT ID, KEY 정보를 확인한다.
		TAData service = commonService.checkService(key, "FSC");
		params.set("service", service.getString("service"));
		
		String custId = params.getString("id");
		
		//고객 조회
		String dup = commonService.duplicateCheckCustomer(key, custId, "FSC");
		
		//고객 미존재시만 실행
		if(StringUtils.equals(dup, "N")) {
			//고객 기본 정보를 등록한다.
			commonService.registCustomer(key, custId, "FSC");
		}
		
		//펑션 키 검사
		if(!params.containsKey("funckey")) {
			logger.error("funckey is required.");
			throw new ComBizException("SC03");
		}
		
		//펑션 키 본격적인 체크(스탬프 카드 정보 조회)
		cardService.getStampCardInfo(params);		

		if(!params.containsKey("merchant")) {
			logger.error("merchant is required.");
			throw new ComBizException("P001");
		}
		
		//매장 정보 조회
		commonService.getMerchant(params.getString("key"), params.getString("merchant"), "FSC");
		
		params.set("accuDivCd", "3");
		
		//전자스탬프 카드 적립
		int firstAddAccuCnt = cardService.accumulateStampCard(service, params);
		
		setDetail(params, model, true);
		model.addAttribute("firstAddAccuCnt", firstAddAccuCnt);
	}
	
	/**
	 * 단말의 스탬핑을 통하여 전자 스탬프를 차감한다.
	 * 
	 * <pre>
	 * [요청 파라미터]
	 * - key : 서비스 키
	 * - id : 고객 아이디
	 * - funckey : FunctionID(펑션 키)
	 * - merchant : 매장 ID
	 * - mtime : 단말 시간정보(YYYYMMDDHHmmss)
	 * - accuCnt : 전자스탬프 적립 개수
	 * - signature : 단말 전자서명 정보
	 * - data? : 클라이언트 추가정보(KEY|VALUE:KEY|VALUE...형태)
	 * 
	 * [응답변수]
	 * - key : FunctionID(펑션 키)
	 * - cardName : 전자스탬프 카드명
	 * - cardImgUrl : 전자스탬프 카드 이미지 정보
	 * - allCount : 전체 적립 횟수
	 * - benefit : 혜택
	 * - bgImgUrl : 배경 이미지 정보
	 * - accuOnImgUrl : OnImg 적립 url
	 * - accuOffImgUrl : OffImg 적립 url
	 * - integYn : 통합 운영 여부 (브랜드 : Y, 매장 : N)
	 * - brand : 브랜드 ID
	 * - merchant : 매장 ID
	 * - imgUrl : 매장 이미지 정보
	 * - description : 매장 소개
	 * - address : 매장 주소
	 * - tel : 매장 전화번호
	 * - city : 매장 도시 정보
	 * - latitude : 매장 위치 정보 - 위도
	 * - longitude : 매장 위치 정보 - 경도
	 * - category : 매장 업종 정보
	 * - homepage : 매장 홈페이지 정보
	 * - cpnIsuYn : 1일 발급 쿠폰 개수 제한 여부
	 * - excptMerchant : 제외 매장 정보
	 * - existYn : 전자스탬프 카드 존재 여부
	 * - expDate : 전자스탬프 카드 유효 기간 - 일자(YYYYMMdd)
	 * - expTime : 전자스탬프 카드 유효 기간 - 시간(HHmm)
	 * - cardNo : 등록 카드 번호
	 * - accuCount : 적립/사용 이력 건수
	 * - accuList : 적립/사용 이력 목록
	 * - cardCpnCount : 카드 쿠폰 개수
	 * - cardCpnList : 카드 쿠폰 목록
	 * </pre>
	 * 
	 * @param params 요청 파라미터
	 * @param model 응답변수
	 */
	@RequestMapping(value = "/lossstamp/stamping", method = RequestMethod.PUT)
	public void lossstampStamping(@RequestParams TAData params, Model model) {
		
		String key = params.getString("key");
		
		//서비스 서버로 부터 CLIENT ID, KEY 정보를 확인한다.
		TAData service = commonService.checkService(key, "FSC");
		params.set("service", service.getString("service"));
		
		String custId = params.getString("id");
		
		//고객 기본 정보를 조회한다.
		commonService.checkCustomer(key, custId, "FSC");

		TAData certInfo = commonService.certificateStamp(key, "FSC", params.getString("funckey"), params);
		params.set("merchant", certInfo.getString("merchant"));
		params.set("cnclDivCd", "1");
		params.set("stamp", certInfo.getString("stamp"));
		
		//전자스탬프 카드 차감
		cardService.cancelStampCard(service, params);
		
		setDetail(params, model, true);
	}
	
	/**
	 * 전자스탬프 번호를 통하여 전자 스탬프를 차감한다.
	 * 
	 * <pre>
	 * [요청 파라미터]
	 * - key : 서비스 키
	 * - id : 고객 아이디
	 * - funckey : FunctionID(펑션 키)
	 * - stampNo : 전자스탬프 번호
	 * 
	 * [응답변수]
	 * - key : FunctionID(펑션 키)
	 * - cardName : 전자스탬프 카드명
	 * - cardImgUrl : 전자스탬프 카드 이미지 정보
	 * - allCount : 전체 적립 횟수
	 * - benefit : 혜택
	 * - bgImgUrl : 배경 이미지 정보
	 * - accuOnImgUrl : OnImg 적립 url
	 * - accuOffImgUrl : OffImg 적립 url
	 * - integYn : 통합 운영 여부 (브랜드 : Y, 매장 : N)
	 * - brand : 브랜드 ID
	 * - merchant : 매장 ID
	 * - imgUrl : 매장 이미지 정보
	 * - description : 매장 소개
	 * - address : 매장 주소
	 * - tel : 매장 전화번호
	 * - city : 매장 도시 정보
	 * - latitude : 매장 위치 정보 - 위도
	 * - longitude : 매장 위치 정보 - 경도
	 * - category : 매장 업종 정보
	 * - homepage : 매장 홈페이지 정보
	 * - cpnIsuYn : 1일 발급 쿠폰 개수 제한 여부
	 * - excptMerchant : 제외 매장 정보
	 * - existYn : 전자스탬프 카드 존재 여부
	 * - expDate : 전자스탬프 카드 유효 기간 - 일자(YYYYMMdd)
	 * - expTime : 전자스탬프 카드 유효 기간 - 시간(HHmm)
	 * - cardNo : 등록 카드 번호
	 * - accuCount : 적립/사용 이력 건수
	 * - accuList : 적립/사용 이력 목록
	 * - cardCpnCount : 카드 쿠폰 개수
	 * - cardCpnList : 카드 쿠폰 목록
	 * </pre>
	 * 
	 * @param params 요청 파라미터
	 * @param model 응답변수
	 */
	@RequestMapping(value = "/lossstamp/stampno", method = RequestMethod.PUT)
	public void lossstampStampno(@RequestParams TAData params, Model model) {
		String key = params.getString("key");
		
		//서비스 서버로 부터 CLIENT ID, KEY 정보를 확인한다.
		TAData service = commonService.checkService(key, "FSC");
		params.set("service", service.getString("service"));
		
		String custId = params.getString("id");
		
		//고객 기본 정보를 조회한다.
		commonService.checkCustomer(key, custId, "FSC");

		TAData certInfo = commonService.getMerchantByStamp(key, params.getString("stampNo"), "FSC");
		params.set("merchant", certInfo.getString("merchant"));
		params.set("cnclDivCd", "2");
		params.set("stamp", params.getString("stampNo"));
		
		//전자스탬프 카드 차감
		cardService.cancelStampCard(service, params);

		setDetail(params, model, true);
	}
	
	/**
	 * 매장 검색하여 전자스탬프를 차감한다.
	 * 
	 * <pre>
	 * [요청 파라미터]
	 * - key : 서비스 키
	 * - id : 고객 아이디
	 * - funckey : FunctionID(펑션 키)
	 * - merchant : 차감할 매장 ID
	 * 
	 * [응답변수]
	 * - key : FunctionID(펑션 키)
	 * - cardName : 전자스탬프 카드명
	 * - cardImgUrl : 전자스탬프 카드 이미지 정보
	 * - allCount : 전체 적립 횟수
	 * - benefit : 혜택
	 * - bgImgUrl : 배경 이미지 정보
	 * - accuOnImgUrl : OnImg 적립 url
	 * - accuOffImgUrl : OffImg 적립 url
	 * - integYn : 통합 운영 여부 (브랜드 : Y, 매장 : N)
	 * - brand : 브랜드 ID
	 * - merchant : 매장 ID
	 * - imgUrl : 매장 이미지 정보
	 * - description : 매장 소개
	 * - address : 매장 주소
	 * - tel : 매장 전화번호
	 * - city : 매장 도시 정보
	 * - latitude : 매장 위치 정보 - 위도
	 * - longitude : 매장 위치 정보 - 경도
	 * - category : 매장 업종 정보
	 * - homepage : 매장 홈페이지 정보
	 * - cpnIsuYn : 1일 발급 쿠폰 개수 제한 여부
	 * - excptMerchant : 제외 매장 정보
	 * - existYn : 전자스탬프 카드 존재 여부
	 * - expDate : 전자스탬프 카드 유효 기간 - 일자(YYYYMMdd)
	 * - expTime : 전자스탬프 카드 유효 기간 - 시간(HHmm)
	 * - cardNo : 등록 카드 번호
	 * - accuCount : 적립/사용 이력 건수
	 * - accuList : 적립/사용 이력 목록
	 * - cardCpnCount : 카드 쿠폰 개수
	 * - cardCpnList : 카드 쿠폰 목록
	 * </pre>
	 * 
	 * @param params 요청 파라미터
	 * @param model 응답변수
	 */
	@RequestMapping(value = "/lossstamp/merchant", method = RequestMethod.PUT)
	public void lossstampMerchant(@RequestParams TAData params, Model model) {
		String key = params.getString("key");
		
		//서비스 서버로 부터 CLIENT ID, KEY 정보를 확인한다.
		TAData service = commonService.checkService(key, "FSC");
		params.set("service", service.getString("service"));
		
		String custId = params.getString("id");
		
		//고객 기본 정보를 조회한다.
		commonService.checkCustomer(key, custId, "FSC");
		
		//펑션 키 검사
		if(!params.containsKey("funckey")) {
			logger.error("funckey is required.");
			throw new ComBizException("SC03");
		}

		//펑션 키 본격적인 체크(스탬프 카드 정보 조회)
		cardService.getStampCardInfo(params);		

		if(!params.containsKey("merchant")) {
			logger.error("merchant is required.");
			throw new ComBizException("P001");
		}
		
		//매장 정보 조회
		commonService.getMerchant(params.getString("key"), params.getString("merchant"), "FSC");		
		
		params.set("cnclDivCd", "3");
		
		//전자스탬프 카드 차감
		cardService.cancelStampCard(service, params);
		
		setDetail(params, model, true);
	}
	
	/**
	 * 쿠폰을 발급한다.
	 * 
	 * <pre>
	 * [요청 파라미터]
	 * - key : 서비스 키
	 * - id : 고객 아이디
	 * 
	 * [응답변수]
	 * </pre>
	 * 
	 * @param params 요청 파라미터
	 * @param model 응답변수
	 */
	@RequestMapping(value = "/coupon/issue", method = RequestMethod.PUT)
	public void issueCoupon(@RequestParams TAData params, Model model) {
		String key = params.getString("key");
		
		//서비스 서버로 부터 CLIENT ID, KEY 정보를 확인한다.
		TAData service = commonService.checkService(key, "FSC");
		params.set("service", service.getString("service"));
		
		String custId = params.getString("id");
		
		//고객 기본 정보를 조회한다.
		commonService.checkCustomer(key, custId, "FSC");
		
		cardService.issueCoupon(service, params);
	}
	
	/**
	 * Coupon 취소
	 * 
	 * <pre>
	 * [요청 파라미터]
	 * - key : 서비스 키
	 * - id : 고객 고유 아이디
	 * - issueNo : 쿠폰 발급정보
	 * 
	 * [응답변수]
	 * </pre>
	 * 
	 * @param params 요청 파라미터
	 * @param model 응답변수
	 */
	@RequestMapping(value = "/coupon/cancel", method = RequestMethod.PUT)
	public void cancelCoupon(@RequestParams TAData params, Model model) {
		String key = params.getString("key");
		
		//서비스 서버로 부터 CLIENT ID, KEY 정보를 확인한다.
		TAData service = commonService.checkService(key, "FSC");
		params.set("service", service.getString("service"));
		
		String custId = params.getString("id");
		
		//고객 기본 정보를 조회한다.
		commonService.checkCustomer(key, custId, "FSC");
		
		cardService.cancelCoupon(service, params);
	}
	
	/**
	 * 일일 스탬프 적립/사용 한도 초과 여부를 체크한다.
	 * 
	 * <pre>
	 * [요청 파라미터]
	 * - key : 서비스 키
	 * - id : 고객 고유 아이디
	 * - funckey : 스탬프 카드 펑션키
	 * - cnt : 요청 스탬프 개수
	 * 
	 * [응답변수]
	 * </pre>
	 * 
	 * @param params 요청 파라미터
	 * @param model 응답변수
	 */
	@RequestMapping(value = "/stampcard/dailylimit", method = RequestMethod.POST)
	public void checkDailyLimit(@RequestParams TAData params, Model model) {
		String key = params.getString("key");
		
		//서비스 서버로 부터 CLIENT ID, KEY 정보를 확인한다.
		TAData service = commonService.checkService(key, "FSC");
		params.set("service", service.getString("service"));
		
		String custId = params.getString("id");
		
		//고객 기본 정보를 조회한다.
		commonService.checkCustomer(key, custId, "FSC");
		
		int accuCnt = params.getInt("cnt");
		
		//요청된 적립 개수가 20개를 초과하는지 우선 체크하고...
		if(accuCnt > 20) {
			logger.error("적립개수 20개 초과. service : [" + params.getString("service") + "] funckey : [" + params.getString("funckey") + "] id : [" + params.getString("id") + "] . 개수 : [" + accuCnt + "]");
			throw new ComBizException("MO03");
		}
		
		//일일스탬프 적립/사용 한도를 초과하는지 체크함.
		cardService.checkDailyLimit(params, accuCnt);
	}

	
	
	/**
	 * 스탬프 적립을 위한 Token을 검증 하고 검증이 완료된 매장정보로 스탬프 적립을 수행한다.
	 * 
	 * <pre>
	 * [요청 파라미터]
	 * - key : 서비스 키
	 * - id : 고객 아이디
	 * - funckey : FunctionID(펑션 키)
	 * - token : Token 정보
	 * - mtime : 단말 시간정보(YYYYMMDDHHmmss)
	 * - accuCnt : 전자스탬프 적립 개수
	 * - signature : 단말 전자서명 정보
	 * - data? : 클라이언트 추가정보(KEY|VALUE:KEY|VALUE...형태)
	 * 
	 * [응답변수]
	 * - key : FunctionID(펑션 키)
	 * - cardName : 전자스탬프 카드명
	 * - cardImgUrl : 전자스탬프 카드 이미지 정보
	 * - allCount : 전체 적립 횟수
	 * - benefit : 혜택
	 * - bgImgUrl : 배경 이미지 정보
	 * - accuOnImgUrl : OnImg 적립 url
	 * - accuOffImgUrl : OffImg 적립 url
	 * - integYn : 통합 운영 여부 (브랜드 : Y, 매장 : N)
	 * - brand : 브랜드 ID
	 * - merchant : 매장 ID
	 * - imgUrl : 매장 이미지 정보
	 * - description : 매장 소개
	 * - address : 매장 주소
	 * - tel : 매장 전화번호
	 * - city : 매장 도시 정보
	 * - latitude : 매장 위치 정보 - 위도
	 * - longitude : 매장 위치 정보 - 경도
	 * - category : 매장 업종 정보
	 * - homepage : 매장 홈페이지 정보
	 * - cpnIsuYn : 1일 발급 쿠폰 개수 제한 여부
	 * - excptMerchant : 제외 매장 정보
	 * - existYn : 전자스탬프 카드 존재 여부
	 * - expDate : 전자스탬프 카드 유효 기간 - 일자(YYYYMMdd)
	 * - expTime : 전자스탬프 카드 유효 기간 - 시간(HHmm)
	 * - firstAddAccuCnt : 초기 적립 개수
	 * - cardNo : 등록 카드 번호
	 * - accuCount : 적립/사용 이력 건수
	 * - accuList : 적립/사용 이력 목록
	 * - cardCpnCount : 카드 쿠폰 개수
	 * - cardCpnList : 카드 쿠폰 목록
	 * </pre>
	 * 
	 * @param params 요청 파라미터
	 * @param model 응답변수
	 */
	@RequestMapping(value = "/addstamp/token", method = RequestMethod.PUT)
	public void addstampToken(@RequestParams TAData params, Model model) {

		String key = params.getString("key");
		
		//서비스 서버로 부터 CLIENT ID, KEY 정보를 확인한다.
		TAData service = commonService.checkService(key, "FSC");
		params.set("service", service.getString("service"));
		
		String custId = params.getString("id");
		
		//고객 기본 정보를 조회한다.
		commonService.checkCustomer(key, custId, "FSC");
		
		//토큰 검증 요청 수행.
		Map<String, Object> httpParams = new HashMap<String, Object>();
		TAData verifyResult = Communicater.communicateCMSServer(tokenAuthPath(params.getString("token")), HttpMethod.GET, httpParams, commonService.getClientInfoByFunction("FSC"));
		
		//조회된 매장 정보를 파라미터에 추가
		params.set("merchant", verifyResult.getString("merchant"));		
		params.set("accuDivCd", "1");
		params.set("stamp", verifyResult.getString("stamp"));
		
		//전자스탬프 카드 적립
		int firstAddAccuCnt = cardService.accumulateStampCard(service, params);
		
		setDetail(params, model, true);
		model.addAttribute("firstAddAccuCnt", firstAddAccuCnt);
	}
	
	/**
	 * 스탬프 차감을 위한 Token 정보를 검증 하고 검증이 완료된 매장정보로 스탬프 차감을 수행한다.
	 * 
	 * <pre>
	 * [요청 파라미터]
	 * - key : 서비스 키
	 * - id : 고객 아이디
	 * - funckey : FunctionID(펑션 키)
	 * - token : Token 값
	 * - mtime : 단말 시간정보(YYYYMMDDHHmmss)
	 * - accuCnt : 전자스탬프 적립 개수
	 * - signature : 단말 전자서명 정보
	 * - data? : 클라이언트 추가정보(KEY|VALUE:KEY|VALUE...형태)
	 * 
	 * [응답변수]
	 * - key : FunctionID(펑션 키)
	 * - cardName : 전자스탬프 카드명
	 * - cardImgUrl : 전자스탬프 카드 이미지 정보
	 * - allCount : 전체 적립 횟수
	 * - benefit : 혜택
	 * - bgImgUrl : 배경 이미지 정보
	 * - accuOnImgUrl : OnImg 적립 url
	 * - accuOffImgUrl : OffImg 적립 url
	 * - integYn : 통합 운영 여부 (브랜드 : Y, 매장 : N)
	 * - brand : 브랜드 ID
	 * - merchant : 매장 ID
	 * - imgUrl : 매장 이미지 정보
	 * - description : 매장 소개
	 * - address : 매장 주소
	 * - tel : 매장 전화번호
	 * - city : 매장 도시 정보
	 * - latitude : 매장 위치 정보 - 위도
	 * - longitude : 매장 위치 정보 - 경도
	 * - category : 매장 업종 정보
	 * - homepage : 매장 홈페이지 정보
	 * - cpnIsuYn : 1일 발급 쿠폰 개수 제한 여부
	 * - excptMerchant : 제외 매장 정보
	 * - existYn : 전자스탬프 카드 존재 여부
	 * - expDate : 전자스탬프 카드 유효 기간 - 일자(YYYYMMdd)
	 * - expTime : 전자스탬프 카드 유효 기간 - 시간(HHmm)
	 * - cardNo : 등록 카드 번호
	 * - accuCount : 적립/사용 이력 건수
	 * - accuList : 적립/사용 이력 목록
	 * - cardCpnCount : 카드 쿠폰 개수
	 * - cardCpnList : 카드 쿠폰 목록
	 * </pre>
	 * 
	 * @param params 요청 파라미터
	 * @param model 응답변수
	 */
	@RequestMapping(value = "/lossstamp/token", method = RequestMethod.PUT)
	public void lossstampToken(@RequestParams TAData params, Model model) {
		String key = params.getString("key");
		
		//서비스 서버로 부터 CLIENT ID, KEY 정보를 확인한다.
		TAData service = commonService.checkService(key, "FSC");
		params.set("service", service.getString("service"));
		
		String custId = params.getString("id");
		
		//고객 기본 정보를 조회한다.
		commonService.checkCustomer(key, custId, "FSC");
		
		//토큰 검증 요청 수행.
		Map<String, Object> httpParams = new HashMap<String, Object>();
		TAData verifyResult = Communicater.communicateCMSServer(tokenAuthPath(params.getString("token")), HttpMethod.GET, httpParams, commonService.getClientInfoByFunction("FSC"));
		
		//조회된 매장 정보를 파라미터에 추가
		params.set("merchant", verifyResult.getString("merchant"));		
		
		params.set("cnclDivCd", "1");
		params.set("stamp", verifyResult.getString("stamp"));
		
		//전자스탬프 카드 차감
		cardService.cancelStampCard(service, params);

		setDetail(params, model, true);
	}
	
	/**
	 * Token을 검증 하고 검증이 완료된 매장정보로 쿠폰 사용을 수행한다.
	 * 
	 * @param params 요청 파라미터
	 * @param model 응답변수
	 */
	@RequestMapping(value = "/coupon/token", method = RequestMethod.PUT)
	public void couponUseToken(@RequestParams TAData params, Model model) {
		String key = params.getString("key");
		
		//서비스 서버로 부터 CLIENT ID, KEY 정보를 확인한다.
		TAData service = commonService.checkService(key, "FSC");
		params.set("service", service.getString("service"));
		
		String custId = params.getString("id");
		
		//고객 기본 정보를 조회한다.
		commonService.checkCustomer(key, custId, "FSC");
		
		//토큰 검증 요청 수행.
		Map<String, Object> httpParams = new HashMap<String, Object>();
		TAData verifyResult = Communicater.communicateCMSServer(tokenAuthPath(params.getString("token")), HttpMethod.GET, httpParams, commonService.getClientInfoByFunction("FSC"));
		
		params.set("type", "6");		
		
		//조회된 매장 정보를 파라미터에 추가
		params.set("merchant", verifyResult.getString("merchant"));
		
		params.set("stamp", verifyResult.getString("stamp"));
		
		//쿠폰 사용 처리
		TAData useCouponInfo = cardService.useCoupon(params);
		model.addAttribute("funckey", useCouponInfo.getString("funcKey"));
		model.addAttribute("merchant", useCouponInfo.getString("merchant"));
		model.addAttribute("stamp", useCouponInfo.getString("stamp"));
	}
	
	
	/**
	 * OTP 승인 데이터에 따라 적립/차감/쿠폰사용을 처리한다.
	 * 
	 * <pre>
	 * [요청 파라미터]
	 * - manager : 처리자/매니저
	 * - merchant : 로그인 매장 ID
	 * - aprvData : 승인 데이터(key,isuDivCd,id,funckey[,issueNo[,sno]])
	 * - accuCnt? : 적립 개수
	 * 
	 * [응답변수]
	 * </pre>
	 * 
	 * @param params 요청 파라미터
	 * @param model 응답변수
	 */
	@RequestMapping(value = "/otp", method = RequestMethod.PUT)
	public void otp(@RequestParams TAData params, Model model) {
		String[] aprvData = StringUtils.split(params.getString("aprvData"), ",");
		String isuDivCd = StringUtils.substring(aprvData[1], 0, 1);
		
		params.set("key", aprvData[0]);
		params.set("id", aprvData[2]);
		params.set("funckey", aprvData[3]);

		//쿠폰사용인 경우는 issueNo 가 추가
		if(StringUtils.equals(isuDivCd, "3")) {
			params.set("issueNo", aprvData[4]);

			//쿠폰 사용 구분 설정
			params.set("type", "2");
		}

		if(aprvData.length > 5) {
			params.set("sno", aprvData[5]);
		}
		
		String managerId = params.getString("manager");
		
		//서비스 서버로 부터 CLIENT ID, KEY 정보를 확인한다.
		TAData service = commonService.checkService(aprvData[0], "FSC");
		params.set("service", service.getString("service"));
		
		/*****************************************
		 * 고객 검사 및 보완 작업
		 *****************************************/
		//고객 조회
		String dup = commonService.duplicateCheckCustomer(aprvData[0], aprvData[2], "FSC");
		
		//고객 미존재시만 실행
		if(StringUtils.equals(dup, "N")) {
			//고객 기본 정보를 등록한다.
			commonService.registCustomer(aprvData[0], aprvData[2], "FSC");
		}

		/*****************************************
		 * 스탬프 카드 정보 조회
		 *****************************************/
		TAData cardInfo = cardService.getStampCardInfo(params);
		
		//통합 운영 스탬프의 경우...
		if(StringUtils.equals(cardInfo.getString("INTEG_OP_YN"), "Y")) {
			//계정의 브랜드가 펑션키 브랜드와 일치하는지 체크한다.
			if(!StringUtils.equals(cardInfo.getString("BRND_ID"), params.getString("merchant").substring(0,11))) {
				logger.error("Does not match brand id. info:[" + cardInfo.getString("BRND_ID") + "], login:[" + params.getString("merchant") + "]" );
				throw new ComBizException("SC09");
			}
		}
		//통합 운영 스탬프가 아닌 경우...
		else {
			//계정의 매장이 발급된 매장과 일치하는지 체크한다.
			if(!StringUtils.equals(cardInfo.getString("MCNT_ID"), params.getString("merchant"))) {
				logger.error("Does not match merchant id. info:[" + cardInfo.getString("MCNT_ID") + "], login:[" + params.getString("merchant") + "]" );
				throw new ComBizException("SC09");
			}
		}
		
		/*****************************************
		 * OTP 요청 구분 (isuDivCd)에 따른 동작
		 *****************************************/
		if(StringUtils.equals(isuDivCd, "1")) {
			params.set("isuDivCd", aprvData[1]);	//전자 스탬프 적립
			params.set("accuCnt", params.getString("accuCnt"));
			params.set("accuDivCd", "4");
			cardService.accumulateStampCard(service, params);
			
			//OTP 처리 이메일 알림 등록
			commonService.registOTPEmailNoti(service, params.getString("merchant"), "FSC", params.getString("id"), params.getString("funckey") , "1", managerId, params.getInt("accuCnt"));
		}
		else if(StringUtils.equals(isuDivCd, "2")) {
			params.set("cnclDivCd", "4");	//전자스탬프 차감
			cardService.cancelStampCard(service, params);
		}
		else if(StringUtils.equals(isuDivCd, "3")) {
			//쿠폰 사용 요청 파라미터는 빈값으로 설정
			params.set("s", "");
			params.set("p", "");
			params.set("c", "");
			params.set("eq", "");
			params.set("version", "");
			
			cardService.useCoupon(params);	//쿠폰 사용처리
			
			//OTP 처리 이메일 알림 등록
			commonService.registOTPEmailNoti(service, params.getString("merchant"), "FSC", params.getString("id"), params.getString("funckey") , "2", managerId, 1);
		}
	}

	/**
	 * 고객 기본 정보 등록 및 전자스탬프 카드 추가 후 카드 상세 정보를 조회한다.
	 * 
	 * <pre>
	 * [요청 파라미터]
	 * - key : 서비스 키
	 * - id : 고객 아이디
	 * - funckey : FunctionID(펑션 키)
	 * - data? : 클라이언트 추가정보(KEY|VALUE:KEY|VALUE...형태)
	 * 
	 * [응답변수]
	 * - 전자스탬프 카드 상세 정보 (/stampcard/detail 과 동일)
	 * </pre>
	 * 
	 * @param params 요청 파라미터
	 * @param model 응답변수
	 */
	@RequestMapping(value = "/stampcard/simple", method = RequestMethod.POST)
	public void stampcardSimple(@RequestParams TAData params, Model model) {
		String key = params.getString("key");
		
		//서비스 서버로 부터 CLIENT ID, KEY 정보를 확인한다.
		TAData service = commonService.checkService(key, "FSC");
		params.set("service", service.getString("service"));
		
		String id = params.getString("id");
		
		//고객 조회
		String dup = commonService.duplicateCheckCustomer(key, id, "FSC");
		
		//고객 미존재시만 실행
		if(StringUtils.equals(dup, "N")) {
			//고객 기본 정보를 등록한다.
			commonService.registCustomer(key, id, "FSC");
		}
		
		try {
			//전자스탬프 카드 추가
			cardService.addStampCardInfo(service, params);
			
			//CPI 코드 등록의 경우...
			if(StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("data")))) {
				cardService.modifyCpiCorrectData(service, params);
			}
			
		}
		catch(ComBizException e) {
			logger.error("Error adding stamp card. errorCode=[" + e.getErrorCode() + "]");

			//SC02 예외는 무시처리.
			if(StringUtils.equals(e.getErrorCode(), "SC02")) {
				//pass
			}
			else {
				//나머지 에러의 경우엔 그대로 예외처리.
				throw e;
			}
		}
		
		setDetail(params, model, true);
	}
	
	/**
	 * 서비스의 전체 전자스탬프 카드를 고객에게 추가하고 카드별 상세 정보 목록을 조회한다.
	 * 
	 * <pre>
	 * [요청 파라미터]
	 * - key : 서비스 키
	 * - id : 고객 아이디
	 * - data? : 클라이언트 추가정보(KEY|VALUE:KEY|VALUE...형태)
	 * 
	 * [응답변수]
	 * - functions : 전자스탬프 카드 상세 정보 목록
	 * </pre>
	 * @param params 요청 파라미터
	 * @param model 응답변수
	 */
	@RequestMapping(value = "/stampcard/simplearray", method = RequestMethod.POST)
	public void stampcardSimpleArray(@RequestParams TAData params, Model model) {
		String key = params.getString("key");
		
		//서비스 서버로 부터 CLIENT ID, KEY 정보를 확인한다.
		TAData service = commonService.checkService(key, "FSC");
		params.set("service", service.getString("service"));
		
		String id = params.getString("id");
		
		//고객 조회
		String dup = commonService.duplicateCheckCustomer(key, id, "FSC");
		
		//고객 미존재시만 실행
		if(StringUtils.equals(dup, "N")) {
			//고객 기본 정보를 등록한다.
			commonService.registCustomer(key, id, "FSC");
		}

		
		//서비스에서 제공되는 전체 스탬프카드 목록
		List<TAData> stampCardList = cardService.getStampCardAllList(service.getString("service"));
		
		List<Map<String, Object>> resStampCardList = new ArrayList<Map<String, Object>>();
		
		//등록된 스탬프 카드가 있는 경우...
		if(stampCardList != null && stampCardList.size() > 0) {

			//제공 스탬프 카드 목록 반복
			for(TAData stampCardInfo: stampCardList) {
				//제공된 스탬프 카드 정보 중 funckey 정보 셋팅
				params.set("funckey", stampCardInfo.getString("FUNC_KEY"));
				
				//고객 스탬프 카드 정보 조회해서..
				TAData cardResultInfo = null;
				TAData custCardInfo = cardService.getCustStampCardInfo(params, false);
				
				if(custCardInfo == null) {
					//전자스탬프 만료 정책
					if(StringUtils.equals(stampCardInfo.getString("EXP_DIV_CD"), "1")) {
						String compareDateTime = stampCardInfo.getString("DSN_EXP_DT") + stampCardInfo.getString("DSN_EXP_TM");
						if(DateUtil.isElapsedDateTime(compareDateTime, "yyyyMMddHHmm")) {
							logger.info("invalid Period. expireCal : [" + compareDateTime + "]");
							continue;
						}
					}
					
					try {
						//전자스탬프 카드 추가
						cardService.addStampCardInfo(service, params);
						
						//CPI 코드 등록의 경우...
						if(StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("data")))) {
							cardService.modifyCpiCorrectData(service, params);
						}
						
					}
					catch(ComBizException e) {
						logger.error("Error adding stamp card. errorCode=[" + e.getErrorCode() + "]");

						//SC02 예외는 무시처리.
						if(StringUtils.equals(e.getErrorCode(), "SC02")) {
							//pass
						}
						else {
							//나머지 에러의 경우엔 그대로 예외처리.
							throw e;
						}
					}
					cardResultInfo = setDetailData(params, true, false);
				}
				else {
					cardResultInfo = setDetailData(params, true, true);
				}
				
				resStampCardList.add(cardResultInfo.toMap());
			}
		}
		
		model.addAttribute("functions", resStampCardList);
	}
	
	
	/**
	 * 샘플 전자스탬프 카드의 펑션키를 조회한다.
	 * 
	 * <pre>
	 * [요청 파라미터]
	 * - key : 서비스 키
	 * 
	 * [응답변수]
	 * - funckey : FunctionID(펑션 키)
	 * </pre>
	 * @param params 요청 파라미터
	 * @param model 응답변수
	 */
	@RequestMapping(value = "/stampcard/url", method = RequestMethod.POST)
	public void stampcardUrl(@RequestParams TAData params, Model model) {
		String key = params.getString("key");
		
		//서비스 서버로 부터 CLIENT ID, KEY 정보를 확인한다.
		TAData service = commonService.checkService(key, "FSC");
		params.set("service", service.getString("service"));		
		
		String funckey = cardService.getStampCardSampleUrl(params);
		model.addAttribute("funckey", funckey);
	}
	
	/**
	 * 스탬프 카드의 CPI 정정 정보를 등록한다.
	 * 
	 * <pre>
	 * [요청 파라미터]
	 * - key : 서비스 키
	 * - id : 고객 아이디
	 * - funckey : 스탬프 카드 펑션키
	 * - data : 클라이언트 추가정보(KEY|VALUE:KEY|VALUE...형태)
	 * 
	 * [응답변수]
	 * </pre>
	 * @param params 요청 파라미터
	 * @param model 응답변수
	 */
	@RequestMapping(value = "/stampcard/cpi", method = RequestMethod.POST)
	public void registCpi(@RequestParams TAData params, Model model) {
		String key = params.getString("key");
		
		//서비스 서버로 부터 CLIENT ID, KEY 정보를 확인한다.
		TAData service = commonService.checkService(key, "FSC");
		params.set("service", service.getString("service"));
		
		String custId = params.getString("id");
		
		//고객 기본 정보를 조회한다.
		commonService.checkCustomer(key, custId, "FSC");
		
		cardService.modifyCpiCorrectData(service, params);
	}
	
	/**
	 * CPI 코드 발행요청
	 * 
	 * <pre>
	 * [요청 파라미터]
	 * - key : 서비스 키
	 * - id : 고객 아이디
	 * - funckey : FunctionId
	 * 
	 * [응답변수]
	 * </pre>
	 * @param params 요청 파라미터
	 * @param model 응답변수
	 */
	@RequestMapping(value = "/stampcard/cpi/issue", method = RequestMethod.POST)
	public void issueCpiCoupon(@RequestParams TAData params, Model model) {
		String key = params.getString("key");
		
		//서비스 서버로 부터 CLIENT ID, KEY 정보를 확인한다.
		TAData service = commonService.checkService(key, "FSC");
		params.set("service", service.getString("service"));
		
		String custId = params.getString("id");
		
		//고객 기본 정보를 조회한다.
		commonService.checkCustomer(key, custId, "FSC");
		
		cardService.issueCpiCoupon(params);
	}
	
	/**
	 * Merchant 에 등록된 스탬프카드 정보
	 * 
	 * <pre>
	 * [요청 파라미터]
	 * - key : 서비스 키
	 * - merchant : 매장 ID
	 * 
	 * [응답변수]
	 * - functions : 만료되지 않은 스탬프카드 목록 {funcKey, cardName, integYn, allCount, cardImgUrl}
	 * </pre>
	 * @param params 요청 파라미터
	 * @param model 응답변수
	 */
	@RequestMapping(value = "/stampcard/list/mid", method = RequestMethod.POST)
	public void getStampcardListByMerchantId(@RequestParams TAData params, Model model) {
		String key = params.getString("key");
		
		//서비스 서버로 부터 CLIENT ID, KEY 정보를 확인한다.
		TAData service = commonService.checkService(key, "FSC");
		params.set("service", service.getString("service"));
		
		//해당 매장으로 등록된 스탬프카드 목록 조회
		List<TAData> stampCardList = cardService.getStampCardListByMerchant(service.getString("service"), params.getString("merchant"));
		
		List<Map<String, Object>> resStampCardList = new ArrayList<Map<String, Object>>();
		if(stampCardList != null && stampCardList.size() > 0) {
			for (TAData stampCardInfo : stampCardList) {
				
				//전자스탬프 만료 정책
				if(StringUtils.equals(stampCardInfo.getString("EXP_DIV_CD"), "1")) {
					String compareDateTime = stampCardInfo.getString("DSN_EXP_DT") + stampCardInfo.getString("DSN_EXP_TM");
					if(DateUtil.isElapsedDateTime(compareDateTime, "yyyyMMddHHmm")) {
						continue;
					}
				}
				
				TAData row = new TAData(false);
				row.set("funcKey", stampCardInfo.getString("FUNC_KEY"));
				row.set("cardName", stampCardInfo.getString("CARD_NM"));
				row.set("integYn", stampCardInfo.getString("INTEG_OP_YN"));
				row.set("allCount", stampCardInfo.getString("STAMP_ALL_CNT"));
				row.set("cardImgUrl", stampCardInfo.getString("CARD_IMG_URL"));
				resStampCardList.add(row.toMap());
			}
		}
		model.addAttribute("functions", resStampCardList);
	}
	
	
	
	/*****************************************************************************************
	 * 
	 * 
	 * Private Method
	 * 
	 * 
	 *****************************************************************************************/
	
	/**
	 * 스탬프 카드 정보를 조회한다.
	 * 
	 * @param params 요청 파라미터
	 * @param model 응답변수
	 * @param customer 사용자 정보 포함 여부
	 */
	private String tokenAuthPath(String token) {
		String segment;
		try {
			segment = URLEncoder.encode(String.valueOf(token), "UTF-8").replace("+", "%20");
		}
		catch(UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		if(StringUtils.equals(segment, ".") || StringUtils.equals(segment, "..")) {
			segment = segment.replace(".", "%2E");
		}
		return "stamps/auth/" + segment;
	}
	
	private void setDetail(TAData params, Model model, boolean customer) {
		//상세 정보 설정
		TAData detailData = setDetailData(params, customer, true);
		
		Iterator<String> iter = detailData.keySet().iterator();

		while(iter.hasNext()) {
			String key = iter.next();
			Object obj = detailData.get(key);
			model.addAttribute(key, obj);
		}
	}
	
	/**
	 * 요청받은 파라미터 정보에 따라 스탬프 카드 상세 정보를 조회한다.
	 * 
	 * @param params 요청 파라미터
	 * @param customer 사용자 정보 포함 여부
	 * @param branch 이력/쿠폰 목록 포함 여부
	 * @return 스탬프 카드 상세 정보
	 */
	private TAData setDetailData(TAData params, boolean customer, boolean branch) {
		//등록된 스탬프 카드정보 가져와서
		TAData cardInfo = cardService.getStampCardInfo(params);
		TAData detailData = new TAData(false);
		
		detailData.set("key", cardInfo.getString("FUNC_KEY"));
		detailData.set("cardName", commonService.convertSpecialCharacters(cardInfo.getString("CARD_NM")));
		detailData.set("cardImgUrl", cardInfo.getString("CARD_IMG_URL"));
		detailData.set("allCount", cardInfo.getString("STAMP_ALL_CNT"));
		detailData.set("benefit", commonService.convertSpecialCharacters(cardInfo.getString("BENEFIT_INFO")));
		detailData.set("bgImgUrl", cardInfo.getString("STAMP_BG_IMG_URL"));
		detailData.set("accuOnImgUrl", cardInfo.getString("STAMP_ACCU_ON_IMG_URL"));
		detailData.set("accuOffImgUrl", cardInfo.getString("STAMP_ACCU_OFF_IMG_URL"));
		detailData.set("excptMerchant", commonService.convertSpecialCharacters(cardInfo.getString("EXCPT_MCNT_CTNT")));
		detailData.set("expDate", "");
		detailData.set("expTime", "");
		
		detailData.set("cpiYn", cardInfo.getString("CPI_YN"));
		detailData.set("cpiCd", cardInfo.getString("CPI_CD"));
		detailData.set("cpiBenefitCd", cardInfo.getString("CPI_BENEFIT_CD"));
		detailData.set("cpiAccuCount", cardInfo.getString("CPI_ACCU_CNT"));
		
		TAData merchantInfo = null;
		
		if(StringUtils.equals(cardInfo.getString("INTEG_OP_YN"), "Y")) {
			//브랜드 정보 조회			
			merchantInfo = commonService.getBrand(params.getString("key"), cardInfo.getString("BRND_ID"), "FSC");
		}
		else {
			//매장 정보 조회
			merchantInfo = commonService.getMerchant(params.getString("key"), cardInfo.getString("MCNT_ID"), "FSC");
		}
		
		detailData.set("integYn", cardInfo.getString("INTEG_OP_YN"));
		detailData.set("brand", cardInfo.getString("BRND_ID"));
		detailData.set("merchant", cardInfo.getString("MCNT_ID"));
		detailData.set("name", merchantInfo.getString("name"));
		detailData.set("imgUrl", merchantInfo.getString("imgUrl"));
		detailData.set("description", merchantInfo.getString("description"));
		detailData.set("address", merchantInfo.getString("address"));
		detailData.set("tel", merchantInfo.getString("tel"));
		detailData.set("city", merchantInfo.getString("city"));
		detailData.set("latitude", merchantInfo.getString("latitude"));
		detailData.set("longitude", merchantInfo.getString("longitude"));
		detailData.set("category", merchantInfo.getString("category"));
		detailData.set("homepage", merchantInfo.getString("homepage"));
		detailData.set("cpnIsuYn", params.getString("existCpn"));
		
		//카드 쿠폰 목록 설정
		List<TAData> cardCpnList = cardService.getStampCardCouponList(params);
		List<Map<String, Object>> resCardCpnList = new ArrayList<Map<String, Object>>();
		if(cardCpnList != null && cardCpnList.size() > 0) {
			for(TAData cardCpnInfo: cardCpnList) {
				cardCpnInfo.setNullToInitialize(true);
				
				TAData row = new TAData();
				row.set("no", cardCpnInfo.getString("STAMP_PUB_CNT"));
				row.set("code", cardCpnInfo.getString("code"));
				row.set("name", commonService.convertSpecialCharacters(cardCpnInfo.getString("name")));
				row.set("description", commonService.convertSpecialCharacters(cardCpnInfo.getString("description")));
				row.set("divide", cardCpnInfo.getString("divide"));
				row.set("imgUrl", cardCpnInfo.getString("imgUrl"));
				row.set("imgDetailUrl", cardCpnInfo.getString("imgDetailUrl"));
				row.set("onImgUrl", cardCpnInfo.getString("onImgUrl"));
				row.set("offImgUrl", cardCpnInfo.getString("offImgUrl"));
				row.set("calcDivCd", cardCpnInfo.getString("calcDivCd"));
				row.set("calcValue", cardCpnInfo.getString("calcValue"));
				row.set("expDate", cardCpnInfo.getString("expDate"));
				row.set("expTime", cardCpnInfo.getString("expTime"));
				row.set("limitYn", cardCpnInfo.getString("LIMIT_USE_YN"));
				row.set("limitCnt", cardCpnInfo.getInt("LIMIT_CNT"));
				
				//쿠폰 제한 여부.
				if(StringUtils.equals(cardCpnInfo.getString("LIMIT_USE_YN"), "Y")) {
					int isuCnt = cardCpnInfo.getInt("ISU_CNT");
					if(isuCnt > cardCpnInfo.getInt("LIMIT_CNT")) {
						isuCnt = cardCpnInfo.getInt("LIMIT_CNT");
					}
					row.set("isuCnt", isuCnt);
					
					int remCnt = cardCpnInfo.getInt("LIMIT_CNT") - cardCpnInfo.getInt("ISU_CNT");
					if(remCnt < 0) {
						remCnt = 0;
					}
					
					row.set("remCnt", remCnt);
					if(remCnt > 0) {
						row.set("isuPsbYn", "Y");
					}
					else {
						row.set("isuPsbYn", "N");
					}
				}
				else {
					row.set("isuCnt", 0);
					row.set("remCnt", 0);
					row.set("isuPsbYn", "Y");
				}
				row.set("soldoutImgUrl", cardCpnInfo.getString("SOLDOUT_IMG_URL"));
				
				
				//사용제한 여부
				row.set("redeemLimitYn", cardCpnInfo.getString("REDEEM_LIMIT_USE_YN"));	//사용제한 여부
				row.set("redeemLimitCnt", cardCpnInfo.getInt("REDEEM_LIMIT_CNT"));		//제한 개수
				
				if(StringUtils.equals(cardCpnInfo.getString("REDEEM_LIMIT_USE_YN"), "Y")) {
					int redeemCnt = cardCpnInfo.getInt("REDEEM_CNT");
					if(redeemCnt > cardCpnInfo.getInt("REDEEM_LIMIT_CNT")) {
						redeemCnt = cardCpnInfo.getInt("REDEEM_LIMIT_CNT");
					}
					
					row.set("redeemCnt", redeemCnt);	//사용개수
					
					int redeemRemCnt = cardCpnInfo.getInt("REDEEM_LIMIT_CNT") - cardCpnInfo.getInt("REDEEM_CNT");
					if(redeemRemCnt < 0) {
						redeemRemCnt = 0;
					}
					
					row.set("redeemRemCnt", redeemRemCnt);	//남은개수 
					if(redeemRemCnt > 0) {
						row.set("redeemPsbYn", "Y");
					}
					else {
						row.set("redeemPsbYn", "N");
					}
				}
				else {
					row.set("redeemCnt", 0);
					row.set("redeemRemCnt", 0);
					row.set("redeemPsbYn", "Y");
				}
				row.set("redeemoutImgUrl", cardCpnInfo.getString("REDEEMOUT_IMG_URL"));	//쿠폰사용 완료 이미지
				
				resCardCpnList.add(row.toMap());
			}
		}
		detailData.set("cardCpnCount", resCardCpnList.size());
		detailData.set("cardCpnList", resCardCpnList);
		
		//사용자 정보 설정 관련 - customer가 true인 경우(전자스탬프 적립/상세 등에서 조회하는 경우) 조회한다.
		if(customer) {
			detailData.set("existYn", "Y");
			detailData.set("notice", "Y");
			
			TAData custCardInfo = cardService.getCustStampCardInfo(params, false);
			if(custCardInfo == null) {
				detailData.set("existYn", "N");
			}
			else {
				detailData.set("notice", custCardInfo.getString("NOTI_YN"));	//전자스탬프 발급 수신여부
			}
			

			String expDt = "";
			String expTm = "";

			//전자스탬프 만료 정책
			if(StringUtils.equals(cardInfo.getString("EXP_DIV_CD"), "0")) {

			}
			else if(StringUtils.equals(cardInfo.getString("EXP_DIV_CD"), "1")) {
				//지정된 전자스탬프 만료일시
				expDt = cardInfo.getString("DSN_EXP_DT");
				expTm = cardInfo.getString("DSN_EXP_TM");
			}
			else if(custCardInfo != null && StringUtils.equals(cardInfo.getString("EXP_DIV_CD"), "2")) {
				//n 개월
				expDt = DateUtil.addMonth(custCardInfo.getString("CREAT_DT"), cardInfo.getInt("EXP_DIV_VAL"));
				expTm = "2359";
			}
			else if(custCardInfo != null && StringUtils.equals(cardInfo.getString("EXP_DIV_CD"), "3")) {
				//n 일
				expDt = DateUtil.addDay(custCardInfo.getString("CREAT_DT"), cardInfo.getInt("EXP_DIV_VAL"));
				expTm = "2359";
			}
			else if(custCardInfo != null && StringUtils.isNotBlank(custCardInfo.getString("LST_ACCU_DT")) && StringUtils.equals(cardInfo.getString("EXP_DIV_CD"), "4")) {
				//최종 n 개월 동안 미적립시, 만료처리
				if(StringUtils.isNotBlank(custCardInfo.getString("LST_ACCU_DT"))) {
					expDt = DateUtil.addMonth(custCardInfo.getString("LST_ACCU_DT"), cardInfo.getInt("EXP_DIV_VAL"));
					expTm = "2359";
				}
				else {
					expDt = "29991231";
					expTm = "2359";
				}
			}
			else if(custCardInfo != null && StringUtils.isNotBlank(custCardInfo.getString("LST_ACCU_DT")) && StringUtils.equals(cardInfo.getString("EXP_DIV_CD"), "5")) {
				//최종 n 일 동안 미적립시, 만료 처리
				if(StringUtils.isNotBlank(custCardInfo.getString("LST_ACCU_DT"))) {
					expDt = DateUtil.addDay(custCardInfo.getString("LST_ACCU_DT"), cardInfo.getInt("EXP_DIV_VAL"));
					expTm = "2359";
				}
				else {
					expDt = "29991231";
					expTm = "2359";
				}
			}
			
			detailData.set("expDate", expDt);	//전자스탬프 유효일자
			detailData.set("expTime", expTm);	//전자스탬프 유효시간

			//branch 플래그가 false로 전달된 경우는 적립이력 조회 제외.
			List<Map<String, Object>> resCardAccuList = new ArrayList<Map<String, Object>>();
			if(branch && custCardInfo != null) {
				//적립 이력 설정
				List<TAData> cardAccuHist = cardService.getCustStampCardAccuHist(params, cardInfo.getString("CARD_DIV_CD"));
				if(cardAccuHist != null && cardAccuHist.size() > 0) {
					//최대 스탬프 초기화를 사용하고 이력 건수가 최대 적립 횟수와 같으면 이력을 내려주지 않는다.
					if(!StringUtils.equals(cardInfo.getString("MAX_STAMP_INIT_YN"), "N") && cardAccuHist.size() == cardInfo.getInt("STAMP_ALL_CNT")) {
						//pass
					}
					else {
						for(TAData info: cardAccuHist) {
							TAData resCardAccuInfo = new TAData();
							resCardAccuInfo.set("accuNo", info.getString("ACCU_SEQ_NO"));
							resCardAccuInfo.set("accuDate", info.getString("ACCU_DT"));
							resCardAccuInfo.set("accuTime", info.getString("ACCU_TM"));
							resCardAccuInfo.set("accuMcntId", info.getString("ACCU_MCNT_ID"));
							resCardAccuInfo.set("accuMcntNm", info.getString("ACCU_MCNT_NM"));
							resCardAccuList.add(resCardAccuInfo.toMap());
						}
					}
				}
			}
			detailData.set("accuCount", resCardAccuList.size());
			detailData.set("accuList", resCardAccuList);
			


			
			//branch 플래그가 false로 전달된 경우는 고객 쿠폰 목록 조회 제외.
			List<Map<String, Object>> resCustCpnList = new ArrayList<Map<String, Object>>();
			if(branch && custCardInfo != null) {
				//고객 쿠폰 목록 설정
				List<TAData> custCpnList = cardService.getCustCardCouponList(params);
				if(custCpnList != null && custCpnList.size() > 0) {
					for(TAData custCpnInfo: custCpnList) {
						TAData row = new TAData(false);
						Iterator<String> iter = custCpnInfo.keySet().iterator();
						
						while(iter.hasNext()) {
							String key = iter.next();
							String value = StringUtils.trimToEmpty(custCpnInfo.getString(key));
							if(StringUtils.equals(key, "name") || StringUtils.equals(key, "description")) {
								row.set(key, commonService.convertSpecialCharacters(value));
							}
							else {
								row.set(key, value);
							}
						}

						//쿠폰 코드가 같은 카드 쿠폰의 사용제한 개수 및 사용된 개수 정보를 추가
						if(cardCpnList != null && cardCpnList.size() > 0) {
							for(TAData cardCpnInfo : cardCpnList) {
								if(StringUtils.equals(cardCpnInfo.getString("code"), row.getString("code"))) {
									//사용제한 여부
									row.set("redeemLimitYn", cardCpnInfo.getString("REDEEM_LIMIT_USE_YN")); //사용제한 여부
									row.set("redeemLimitCnt", cardCpnInfo.getInt("REDEEM_LIMIT_CNT"));		 //제한 개수
									
									if(StringUtils.equals(cardCpnInfo.getString("REDEEM_LIMIT_USE_YN"), "Y")) {
										int redeemCnt = cardCpnInfo.getInt("REDEEM_CNT");
										if(redeemCnt > cardCpnInfo.getInt("REDEEM_LIMIT_CNT")) {
											redeemCnt = cardCpnInfo.getInt("REDEEM_LIMIT_CNT");
										}
										
										row.set("redeemCnt", redeemCnt);		//사용개수
										
										int redeemRemCnt = cardCpnInfo.getInt("REDEEM_LIMIT_CNT") - cardCpnInfo.getInt("REDEEM_CNT");
										if(redeemRemCnt < 0) {
											redeemRemCnt = 0;
										}
										
										row.set("redeemRemCnt", redeemRemCnt);	//남은개수 
										if(redeemRemCnt > 0) {
											row.set("redeemPsbYn", "Y");
										}
										else {
											row.set("redeemPsbYn", "N");
										}
									}
									else {
										row.set("redeemCnt", 0);
										row.set("redeemRemCnt", 0);
										row.set("redeemPsbYn", "Y");
									}
									row.set("redeemoutImgUrl", cardCpnInfo.getString("REDEEMOUT_IMG_URL"));	//쿠폰사용 완료 이미지
									break;
								}
							}
						}
						
						resCustCpnList.add(row.toMap());
					}
				}
			}
			detailData.set("custCpnCount", resCustCpnList.size());
			detailData.set("custCpnList", resCustCpnList);

			
			//CPI 코드 등록여부
			if(custCardInfo == null) {
				detailData.set("cpiCorrectYn", "N");	//CPI 코드 정정여부
			}
			else {
				detailData.set("cpiCorrectYn", custCardInfo.getString("CPI_YN"));	//CPI 코드 정정여부
			}
			
			//총 적립개수
			if(custCardInfo != null ) {
				detailData.set("allStampAccuCnt", custCardInfo.getString("ALL_STAMP_ACCU_CNT"));
				detailData.set("cpnIsuSumCnt", custCardInfo.getInt("CPN_ISU_SUM_CNT"));
			}
			else {
				detailData.set("allStampAccuCnt", 0);
				detailData.set("cpnIsuSumCnt", 0);
			}
			
			//카드번호
			if(custCardInfo != null) {
				detailData.set("cardNo", custCardInfo.getString("CARD_NO"));
			}
		}
		return detailData;
	}
}
