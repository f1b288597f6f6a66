package com.sytadex.biz;

/**
 * Code values are stored and compared as strings, so "1" never equals the number 1. Several groups
 * reuse the same digits, so a code means something only together with its group.
 */
public class BizConst {
	public static final String CH_STAT_CD_NORMAL 			= "1";		// 정상
	public static final String CH_STAT_CD_STOP 				= "9";		// 중단
	
	public static final String COMM_YES 					= "Y";		// 예
	public static final String COMM_NO 						= "N";		// 아니오
	
	// B2C:BUSINAESS TO CUSTOMER, B2B:BUSINAESS TO BUSINAESS
	public static final String CH_DIV_CD_B2C 				= "1";		// (채널구분)B2C
	public static final String CH_DIV_CD_B2B 				= "2";		// (채널구분)B2B
	
	// 유효기간 구분코드
	public static final String EXPIRE_DIV_CD_NONE 			= "0";		// (유효기간구분)영구
	public static final String EXPIRE_DIV_CD_DAY 			= "1";		// (유효기간구분)일
	public static final String EXPIRE_DIV_CD_MONTH 			= "2";		// (유효기간구분)월
	public static final String EXPIRE_DIV_CD_DSP 			= "3";		// (유효기간구분)매입일
	
	/**
	 * These TRX_DIV_CD values share their prefix and digits with the B2B transaction codes below,
	 * where "1" means issue instead of a single item.
	 */
	public static final String TRX_DIV_CD_UNIT				= "1";		// 단품
	public static final String TRX_DIV_CD_BOOK  			= "2";		// 수량형 도서권
	public static final String TRX_DIV_CD_DEAL  			= "3";		// 거래
	public static final String TRX_DIV_CD_MALL  			= "4";		// Mall 정보
	
	public static final String TRX_STAT_CD_ORDER  			= "1";		// 주문
	public static final String TRX_STAT_CD_PAYMENT  		= "2";		// 결제
	public static final String TRX_STAT_CD_CANCEL  			= "3";		// 취소
	
	// 발송구분코드
	public static final String SEND_DIV_CD_NONE 			= "0";		// (발송구분)발송안함
	public static final String SEND_DIV_CD_EMAIL 			= "1";		// (발송구분)Email
	public static final String SEND_DIV_CD_SMS 				= "2";		// (발송구분)SMS
	public static final String SEND_DIV_CD_LMS 				= "3";		// (발송구분)LMS
	public static final String SEND_DIV_CD_MMS 				= "4";		// (발송구분)MMS
	
	// 단품구분
	public static final String TICKET_TYPE_CD_UNIT			= "U";		// 단품
	public static final String TICKET_TYPE_CD_BOOK			= "B";		// 도서권
	
	// 단품상태코드
	public static final String TICKET_STAT_CD_ISSUE			= "1";		// 발급
	public static final String TICKET_STAT_CD_ISSUE_CANCEL	= "2";		// 발급 취소
	public static final String TICKET_STAT_CD_USE			= "3";		// 사용
	public static final String TICKET_STAT_CD_CANCEL_APPLICATION = "4";		// 사용 취소
	public static final String TICKET_STAT_CD_PAUSE			= "9";		// 일시정지
	
	// 도서권 상태코드
	public static final String BOOK_STAT_CD_ISSUE			= "1";		// 발급
	public static final String BOOK_STAT_CD_ISSUE_CANCEL	= "2";		// 발급 취소
	public static final String BOOK_STAT_CD_USE				= "3";		// 사용
	public static final String BOOK_STAT_CD_CANCEL_APPLICATION = "4";		// 사용 취소
	public static final String BOOK_STAT_CD_PAUSE			= "9";		// 일시정지
	
	// 발송상태코드
	public static final String SEND_STAT_CD_NA 				= "0";		// N/A
	public static final String SEND_STAT_CD_WAIT 			= "1";		// 발송대기
	public static final String SEND_STAT_CD_END 			= "2";		// 발송완료
	public static final String SEND_STAT_CD_FAIL 			= "9";		// 발송실패
	
	// CH_CMNI URL
	public static final String CCP_COUPONS = "coupons";
	public static final String CCP_COUPONS_ISSUE = "coupons/issue";
	public static final String CCP_COUPONS_USE = "coupons/use";
	public static final String CCP_COUPONS_EXTENSION = "coupons/extension";
	
	// 인증번호 앞자리
	public static final String AUTH_NO_PREFIX_UNIT			= "8";		// 단품
	public static final String AUTH_NO_PREFIX_BOOK			= "7";		// 도서권
	
	
	// 도서권구분코드
	public static final String BOOK_GOODS_DIV_CD_COMPLEX		= "1";		// 혼합
	public static final String BOOK_GOODS_DIV_CD_SAME			= "2";		// 동일상품
	
	// 수량권구분코드
	public static final String BOOK_ISSUE_DIV_CD_ALL		= "1";		// 일괄발행
	public static final String BOOK_ISSUE_DIV_CD_EACH		= "2";		// 개별발행
	
	// 사용구분코드
	public static final String USE_STAMP		= "1";		// 스탬프적용
	public static final String USE_MANAGER		= "2";		// 관리자
	public static final String USE_ADMIN		= "3";		// 관리자
	public static final String USE_MANUAL		= "4";		// Manual
	public static final String USE_ETC			= "5";		// 기타
	
	// 결제상태코드
	public static final String PAY_STAT_CD_WAIT		= "1";		// 결제대기
	public static final String PAY_STAT_CD_END		= "2";		// 결제완료
	public static final String PAY_STAT_CD_CNCL		= "3";		// 결제취소
	public static final String PAY_STAT_CD_FAIL		= "9";		// 결제실패
	
	// 상품종류구분코드
	public static final String GOODS_KIND_CD_EXCH	= "1";		// 교환권
	public static final String GOODS_KIND_CD_GIFT	= "2";		// 선물권
	public static final String GOODS_KIND_CD_CNTN	= "3";		// 컨텐츠
	public static final String GOODS_KIND_CD_COMM	= "4";		// 공용쿠폰
	
	// 거래구분코드(B2B)
	public static final String TRX_DIV_CD_ISSUE	= "1";		// 발행
	public static final String TRX_DIV_CD_ISSUE_CANCEL	= "2";		// 발행취소
	public static final String TRX_DIV_CD_USE	= "3";		// 사용
	public static final String TRX_DIV_CD_USE_CANCEL	= "4";		// 사용취소
	public static final String TRX_DIV_CD_EXP_DT_EXTENSION	= "5";		// 유효기한 연기
	public static final String TRX_DIV_CD_CANCEL_APPLICATION	= "6";		// 사용신청취소
	
}
