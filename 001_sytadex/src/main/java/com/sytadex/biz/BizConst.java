package com.sytadex.biz;

/*
-업무부분 사용 상수
[기능약어]+[API 구분명.]+[API 메서드명]
cf. 기능 : API Host 구분
	쿠폰관리
		FRT : 스탬프 룰렛 API
		FSR : 스탬프 랠리 API
		FSC : 스탬프 카드 API
		FCM : 공통 API
	쿠폰관리
		FCS : 쿠폰 관리 API
	점주
		FPT : 점주 포인트 API
		MNG : 점주 관리 API
	공통
		CSC : 공통 API
		CCP : 쿠폰 관리 API
*/

public class BizConst {
	//스탬프 연계 기능 구분 코드
	public final static String FUNCTION_STAMP_CARD = "FSC";
	public final static String FUNCTION_STAMP_RALLY = "FSR";
	public final static String FUNCTION_STAMP_ROULETTE = "FRT";
	public final static String FUNCTION_COUPON_CLEARING = "FCC";
	public final static String FUNCTION_COMMON = "FCM";
	
	public final static String FUNCTION_MANAGER = "MNG";
	
	//Common 구분
	public final static String FUNCTION_POINT = "FPT";
	public final static String FUNCTION_COUPON = "FCS";
	
	//common
	public final static String CSC_SERVICES_CHECK	= "services/check";
	public final static String CSC_CUSTOMERS_CHECK	= "customers/check";
	public final static String CSC_CUSTOMERS_DUPCHECK	= "customers/dupcheck";
	public final static String CSC_CUSTOMERS	= "customers";
	public final static String CSC_SERVICES_APP	= "services/app";
	
	public final static String CCP_COUPONS	= "coupons";
	public final static String CCP_COUPONS_SEQ	= "coupons/seq";
	public final static String CCP_COUPONS_MULTIPLE	= "coupons/multiple";
	public final static String CCP_COUPONS_ISSUE	= "coupons/issue";
	public final static String CCP_COUPONS_LIST	= "coupons/list";
	public final static String CCP_COUPONS_ISSUELIST	= "coupons/issuelist";	
	public final static String CCP_COUPONS_ISSUELISTARRAY	= "coupons/issuelistarray";
	public final static String CCP_COUPONS_ISSUELISTARRAY_NOS	= "coupons/issuelistarray/nos";	
	public final static String CCP_COUPONS_ISSUEDETAIL	= "coupons/issuedetail";
	public final static String CCP_COUPONS_DETAIL	= "coupons/detail";
	public final static String CCP_COUPONS_USE	= "coupons/use";	
	public final static String CCP_COUPONS_STATUS	= "coupons/status";
	public final static String CCP_COUPONS_TRANSFER	= "coupons/transfer";
	
	//coupon
	public final static String CMS_STAMPS_AUTH		= "stamps/auth";
	public final static String CMS_STAMPS_AUTH_DUMMY		= "stamps/auth/dummy";
	public final static String CMS_BRANDS_DETAIL 	= "brands/detail";
	public final static String CMS_MERCHANTS_DETAIL 	= "merchants/detail";
	public final static String CMS_MERCHANTS_DETAIL_UNIQUE 	= "merchants/detail/unique";
	public final static String CMS_MERCHANTS_DETAIL_STAMP 	= "merchants/detail/stamp";
	public final static String CMS_TEMPORARY_CANCEL 	= "temporaryCancel";
	
	public final static String CMS_AUTH_LITE 		= "stamps/auth/lite";
	
	/**
	 * Resolves to the same path as CMS_STAMPS_AUTH, so changing either one changes which endpoint
	 * the other callers reach.
	 */
	public final static String CMS_VERIFY_TOKEN		= "stamps/auth";
	public final static String CMS_GENERATE_TOKEN	= "stamps/auth/token";
	
	public final static String CMS_ACCOUNTS_LOGIN 	= "accounts/login";
	public final static String CMS_ACCOUNTS_LOGIN_AUTO 	= "accounts/login/auto";
	public final static String CMS_ACCOUNTS_DETAIL 	= "accounts/detail";
	public final static String CMS_ACCOUNTS 		= "accounts";
	public final static String CMS_ACCOUNTS_MAIL 	= "accounts/mail";
	public final static String CMS_ACCOUNTS_PWD 	= "accounts/pwd";
	
	public final static String CMS_STAMPS_LIST 		= "stamps/list";
	public final static String CMS_STAMPS_DETAIL 	= "stamps/detail";
	public final static String CMS_STAMPS 			= "stamps";	// stamps에서 get
	
	// CMS 기준정보 조회
	public final static String CMM_BRANDS	= "brands";
	public final static String CMM_MERCHANTS	= "merchants"; 
	
	public final static String CMM_MERCHANT_STAMPS 			= "merchants/stamps";
	public final static String CMM_MERCHANT_STAMPS_REMOVE  	= "merchants/stamps/remove";
	
	public final static String CMM_MERCHANT_FUNCTION_STAMPS_ADMIN  	= "merchants/functions/stamps/admin";
	
	//수정기능
	public final static String CMM_MERCHANT_STAMPS_MODIFY = "merchants/stamps/modify/admin";
	
	public final static String CMM_MERCHANT_FUNCTION_STAMPS_MODIFY  	= "merchants/functions/stamps/modify/admin";
	
	
	//스탬프 개별 기능 호출 URL
	//스탬프 카드
	public final static String FSC_STAMPCARD_LIST 		= "stampcard/list";
	public final static String FSC_COUPON 				= "coupon";
	public final static String FSC_ADDSTAMP_STAMPNO 	= "addstamp/stampno";

	//스탬프 랠리
	public final static String FSR_STAMPRALLY_LIST 		= "stamprally/list";
	/**
	 * Same path as FSC_COUPON and FRT_COUPON; the path alone does not tell the APIs apart, only
	 * the function code that picks the host does.
	 */
	public final static String FSR_COUPON 				= "coupon";
	/**
	 * Same path as FSC_ADDSTAMP_STAMPNO, so it is told apart only by the FSR function code.
	 */
	public final static String FSR_ADDSTAMP_STAMPNO 	= "addstamp/stampno";

	//스탬프 룰렛
	public final static String FRT_STAMPROULETTE_LIST 	= "stamproulette/list";
	public final static String FRT_COUPON 				= "coupon";

	//상세 바로가기
	public final static String FCM_GATEWAY_LINK	= "gateway/link";
	
	//스탬프 적립 구분
	public final static String CARD_ACCU_TYPE_STAMPING = "1";	//스탬프 인증
	public final static String CARD_ACCU_TYPE_STAMPNO = "2";	//스탬프 번호
	public final static String CARD_ACCU_TYPE_MERCHANT = "3";	//가맹점
	public final static String CARD_ACCU_TYPE_OTP = "4";		//OTP
	public final static String CARD_ACCU_TYPE_BENEFIT = "5";	//수혜자 
	public final static String CARD_ACCU_TYPE_TRANSFER = "6";	//스탬프 TRANSFER
	
	//스탬프 적립 취소 구분
	public final static String CARD_ACCU_CANCEL_TYPE_STAMPING = "1";	//스탬프 인증
	public final static String CARD_ACCU_CANCEL_TYPE_STAMPNO = "2";	//스탬프 번호
	public final static String CARD_ACCU_CANCEL_TYPE_MERCHANT = "3";	//가맹점
	public final static String CARD_ACCU_CANCEL_TYPE_OTP = "4";		//OTP
	
	
	//스탬프 이전 구분
	public final static String CARD_TRANSFER_TYPE_ACCU = "1";	//스탬프 이전
	/**
	 * Shares the values 1 and 2 with other groups such as the OTP and statistics codes, so the
	 * field a code came from decides its meaning.
	 */
	public final static String CARD_TRANSFER_TYPE_COUPON = "2";	//쿠폰 이전
	
	//쿠폰 발급조회 구분
	public final static String COUPON_ISSUE_TYPE_ALL = "1";	//전체
	/**
	 * All codes in this class are strings, so "2" matches only "2" under equals and never "02" or
	 * the integer 2.
	 */
	public final static String COUPON_ISSUE_TYPE_USABLE = "2";	//사용가능
	public final static String COUPON_ISSUE_TYPE_UNUSABLE = "3";	//사용불가
	
	//쿠폰 발급조회 정렬 구분
	public final static String COUPON_ISSUE_ORDER_ISSUE_DESC = "1";	//발급일
	public final static String COUPON_ISSUE_ORDER_EXPIRE_ASC = "2";	//유효기간(오름)
	public final static String COUPON_ISSUE_ORDER_EXPIRE_DESC = "3";	//유효기간(내림)
	
	//쿠폰 발급 상태 구분 (대분류), 소분류
	public final static String COUPON_ISSUE_STATUS_ISSUE = "1";	//발급-사용가능
	public final static String COUPON_ISSUE_STATUS_USE = "2";	//사용-사용불가
	public final static String COUPON_ISSUE_STATUS_ISSUE_CANCEL = "3";	//발급취소-사용불가
	/**
	 * Skips 4 to 8, so code that checks for this value must not assume the issue status codes are
	 * consecutive.
	 */
	public final static String COUPON_ISSUE_STATUS_EXPIRE = "9";	//쿠폰상태-만료(쿠폰 조회시, 발급상태는 사용가능인데 쿠폰상태가 만료인 경우에 사용)
	
	//쿠폰 사용 구분
	public final static String COUPON_USE_TYPE_STAMP = "1";	//스탬프카드
	public final static String COUPON_USE_TYPE_MANAGER = "2";	//매니저
	public final static String COUPON_USE_TYPE_ADMIN = "3";	//관리자
	public final static String COUPON_USE_TYPE_MANUAL = "4";	//현장수기
	public final static String COUPON_USE_TYPE_ETC = "5";	//기타
	public final static String COUPON_USE_TYPE_STAMP_INFO = "6";	//스탬프상세 바로쿠폰
	
	//쿠폰 OTP 구분
	public final static String OTP_ISU_DIV_CD_STPACCU = "1";	
	public final static String OTP_ISU_DIV_CD_STPCNCL = "2";	
	public final static String OTP_ISU_DIV_CD_CPNUSE = "3";
	
	//쿠폰 만기 구분(발행일, 적립일로부터 일수, 즉 월로 환산한 것이 아니다.)
	public final static String EXP_DIV_CD_NONE = "0";	//만기없음
	public final static String EXP_DIV_CD_DESIGNATE = "1";	//지정일
	/**
	 * Counted in days, not by calendar month, so a coupon issued on the 10th of a 31-day month
	 * does not expire on the 31st.
	 */
	public final static String EXP_DIV_CD_ISSUEMONTH = "2";	//발행월 말일(발행일로부터 30일)
	public final static String EXP_DIV_CD_ISSUEDAY = "3";	//발행일 당일(발행일로부터 1일)
	/**
	 * Counts from the accumulation date instead of the issue date, with the same 30-day rule as
	 * EXP_DIV_CD_ISSUEMONTH.
	 */
	public final static String EXP_DIV_CD_ACCUMONTH = "4";	//적립월 말일(적립일로부터 30일)
	public final static String EXP_DIV_CD_ACCUDAY = "5";	//적립일 당일(적립일로부터 1일)
	
	//통계 구분
	public final static String STATISTICS_DIV_CD_ACCU = "1";	
	public final static String STATISTICS_DIV_CD_CNCL = "2";	
	public final static String STATISTICS_DIV_CD_EXP = "3";	
	
	//쿠폰 상태 구분
	public final static String COUPON_STATUS_DIV_CD_MAIN = "1";
	public final static String COUPON_STATUS_DIV_CD_DETAIL = "2";
	
	//OTP 발급 구분
	public final static String OTP_ISSUE_DIV_CD_ACCU = "1";	//정식적립
	/**
	 * Two characters long, unlike the other single-character codes, so it must be compared as a
	 * whole string.
	 */
	public final static String OTP_ISSUE_DIV_CD_TEMPACCU = "11";	//임시적립
	
	//OTP 상태 코드
	public final static String OTP_STAT_CD_STANDBY = "0";	//대기중
	public final static String OTP_STAT_CD_SUCCESS= "1";	//성공
	public final static String OTP_STAT_CD_ERROR = "9";	//실패
	
	//Point 카드 상태 코드
	public final static String POINT_CARD_STAT_OKAY = "1";	//정상
	public final static String POINT_CARD_STAT_CLOSE = "9";	//폐기
	
	//Point 거래구분 코드
	public final static String POINT_CARD_TRX_DIV_ADD = "DA";	//포인트적립
	/**
	 * The first letter marks a normal (D) or cancel (C) entry and the second marks add (A) or use
	 * (U), so CA reverses DA and CU reverses DU.
	 */
	public final static String POINT_CARD_TRX_DIV_ADD_CANCEL = "CA";	//포인트적립취소
	public final static String POINT_CARD_TRX_DIV_USE = "DU";	//포인트사용
	public final static String POINT_CARD_TRX_DIV_USE_CANCEL = "CU";	//포인트사용취소
	
	//Point 거래타입 코드
	public final static String POINT_CARD_TRX_USE_API = "1";//API
	public final static String POINT_CARD_TRX_USE_PAGE = "2";//페이지
	public final static String POINT_CARD_TRX_USE_ADMIN = "3";//ADMIN
	public final static String POINT_CARD_TRX_USE_OTP = "4"; //OTP
	public final static String POINT_CARD_TRX_USE_POS = "5"; //POS
	public final static String POINT_CARD_TRX_USE_API_POINT = "6"; //POINT API로 사용취소
	
	
	//Point 만료 코드
	public final static String POINT_EXPIRE_NONE = "0";//만료없음
	public final static String POINT_EXPIRE_MONTH = "1";//만료월
	public final static String POINT_EXPIRE_DAY = "2";//만료일, 적립일 기준 계산 됨.
	
	//공통Y/N
	public final static String YES = "Y";
	public final static String NO = "N";
	
	//쿠폰 최대발급 갯수
	public final static int MAX_ISSUE_COUNT = 30;
	//쿠폰 최대사용 갯수
	public final static int MAX_USE_COUNT = 30;
	
	//점주관리 인증 구분
	public final static String MNG_DIV_CD_LOGIN = "L";
	public final static String MNG_DIV_CD_STAMP = "S";
	public final static String MNG_DIV_CD_POINT = "P";
}
