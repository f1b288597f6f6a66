/*
 * Handles channel POST requests under /voucher for voucher order cancellation, coupon
 * cancellation, cancellation of directly issued tickets, and ticket detail lookup. Every handler
 * first passes the request's "channel" value to commonService.checkChannel. It then picks the
 * real-purchase path (code "1") or the reservation path and hands the work to EtcService,
 * GoodsService or BooksService. Handlers return nothing; outputs are placed on the Model, and
 * lookup failures raise ComBizException with codes G101 or G201.
 */
package com.sytadex.biz.etc;

import com.sytadex.biz.books.BooksService;
import com.sytadex.biz.common.CommonService;
import com.sytadex.biz.deal.DealService;
import com.sytadex.biz.goods.GoodsService;
import com.sytadex.biz.manager.ManagerService;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.resolver.RequestParams;
import com.sytadex.common.util.TAData;

import java.util.List;
import java.util.Properties;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * @Package Name : com.sytadex.biz.etc
 * @Class Name : EtcController
 */
@Controller
@RequestMapping("/voucher")
public class EtcController {

	/**
	 * Used only to log the requested ticket_no before a G201 failure in the two detail handlers.
	 */
	private static final Logger logger = LoggerFactory.getLogger(EtcController.class);

	@Resource(name = "commonService")
	private CommonService commonService;

	@Resource(name = "goodsService")
	private GoodsService goodsService;

	/**
	 * EtcService bean, injected under the field name myService; most cancel and lookup handlers
	 * call into it.
	 */
	@Resource(name = "etcService")
	private EtcService myService;

	@Resource(name = "booksService")
	private BooksService booksService;

	@Resource(name = "dealService")
	private DealService dealService;

	@Resource(name = "managerService")
	private ManagerService managerService;
	
	@Resource(name = "messageSource")
	MessageSource message;

	/**
	 * Static, so the value set through the injection setter below is shared by every instance of
	 * this controller.
	 */
	private static Properties properties;

	/**
	 * Spring passes the "config" bean to this setter, which copies it into the static field rather
	 * than an instance field.
	 */
	@Resource(name = "config")
	public void setPrivateProperties(Properties privateProperties) {
		properties = privateProperties;
	}

	/**
	 * 상품권 취소
	 * @param params
	 * @param model
	 */
	@RequestMapping(value = "/goods/tp/order/cancel", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void orderCancel(@RequestParams TAData params, Model model) {

		// The channel check runs before the original transaction is read, so nothing is looked up
		// or changed for a request that fails it.
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		//원거래 가져오기
		TAData trxHis = goodsService.getTrxHis(params);
		// The original transaction is validated with mode "2" before USE_DIV_CD is set and before
		// any cancel is dispatched.
		goodsService.checkTrxHis(trxHis, "2");
	
		// The use type travels inside params, so the cancel services called below read it from the
		// same request map.
		params.set("USE_DIV_CD", "3"); //환불 유형(1:구매,2:선물,3:취소,4:수령,5:만료,6:보관,7:입고)
		
		// StringUtils.equals is null-safe, so TRX_DIV_CD "1" takes the real-purchase branch, while
		// any other value, including a missing one (null), goes to the reservation cancel.
		if(StringUtils.equals(trxHis.getString("TRX_DIV_CD"), "1")) { //실물구매
			myService.orderCancel(params, trxHis);	
		} else { //예약
			myService.bookOrderCancel(params, trxHis);
		}
	}

	/**
	 * 상품권 사용 취소 (사업자직접발급건 용)
	 * @param params
	 * @param model
	 */
	@RequestMapping(value = "/goods/tp/issue/cancel", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void issueCancel(@RequestParams TAData params, Model model) {

		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);

		// Unlike orderCancel, the use type "3" is passed to the service as an argument rather than
		// stored in params; issueCancelCoupon passes "5" to the same method.
		myService.issueCancel("3", params);
	}

	/**
	 * 쿠폰 취소
	 * @param params
	 * @param model
	 */
	@RequestMapping(value = "/goods/tp/cancelCoupon", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void cancelCoupon(@RequestParams TAData params, Model model) {

		// The channel code read here is also written back later as both "channel" and "useInfo".
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);

		//수요처 원거래 정보 조회
		TAData trxHis = goodsService.getExtTrxInfo(params);
		// A missing original transaction stops the request with G101 before any ticket state is
		// checked or changed.
		if(trxHis==null) throw new ComBizException("G101"); //원거래 없음

		//원거래 티켓 정보 조회
		List<TAData> ticketInfo = null;
		// Only one of the two lists is filled, depending on TRX_DIV_CD; checkTicketStat gets the
		// other as null, and its mode argument ("1" or "2") says which list applies.
		List<TAData> bookTicketList = null;
		if(StringUtils.equals(trxHis.getString("TRX_DIV_CD"), "1")) { //실물구매
			ticketInfo = goodsService.getExtTicketInfo(params);
			myService.checkTicketStat(ticketInfo, bookTicketList, "1");
		}else { //예약
			bookTicketList = booksService.getExtBookTicketInfo(params);
			myService.checkTicketStat(ticketInfo, bookTicketList, "2");
		}

		// Stores the request's trx_no on the original transaction as ISSUE_CNCL_APRV_NO, so the
		// cancel call below receives it together with the transaction.
		trxHis.set("ISSUE_CNCL_APRV_NO", params.getString("trx_no"));
		params.set("channel",channelCode);
		params.set("useInfo", channelCode);
		// With "5" instead of the "3" set in orderCancel, the same myService.orderCancel records a
		// different use type for a coupon cancel.
		params.set("USE_DIV_CD", "5"); //환불 유형(1:구매,2:선물,3:취소,4:수령,5:만료,6:보관,7:입고)

		//원거래 주문 취소(쿠폰취소)
		if(StringUtils.equals(trxHis.getString("TRX_DIV_CD"), "1")) { //실물구매
			// Reservations go to booksService.orderCancel here, whereas the /goods/tp/order/cancel
			// handler routes them to myService.bookOrderCancel.
			myService.orderCancel(params, trxHis);
		} else { //예약
			booksService.orderCancel(params, trxHis);
		}

		// Returns the caller's own trx_no, the same value stored above as ISSUE_CNCL_APRV_NO.
		model.addAttribute("trx_no", params.getString("trx_no"));
	}

	/**
	 * 쿠폰 발급 취소 (사업자직접발급건 용)
	 * @param params
	 * @param model
	 */
	@RequestMapping(value = "/goods/tp/issue/cancelCoupon", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void issueCancelCoupon(@RequestParams TAData params, Model model) {
	
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);

		// Set before branching, so both the real-purchase and the reservation cancel see the
		// channel code under "useInfo".
		params.set("useInfo", channelCode);
	
		// Only the exact string "1" selects the real-purchase cancel; any other value, or a
		// missing ticket_type, takes the reservation branch.
		String ticketType = params.getString("ticket_type");

		if(StringUtils.equals(ticketType, "1")) { //실물구매이면
			myService.issueCancel("5", params);
		} else { //예약이면
			// The reservation path expects the ticket under book_issue_no and the use type under
			// "useDivCd" rather than USE_DIV_CD, matching the /books/tp/issue/cancel caller.
			params.set("book_issue_no", params.getString("ticket_no"));
			params.set("useDivCd", "5");
			myService.bookIssueCancel(params);
		}
	}

	/**
	 * 예약 상품권 사용 취소 (사업자직접발급건 용)
	 * @param params
	 * @param model
	 */
	@RequestMapping(value = "/books/tp/issue/cancel", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void bookIssueCancel(@RequestParams TAData params, Model model) {

		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);

		// This handler and the reservation branch of issueCancelCoupon call the same
		// bookIssueCancel; only this useDivCd value differs ("3" here, "5" there).
		params.set("useDivCd", "3"); //환불 유형(1:구매,2:선물,3:취소,4:수령,5:만료,6:보관,7:입고)
		myService.bookIssueCancel(params);
	}

	/**
	 * 상품권 상세 조회(사업자발급전용)
	 * @param params
	 * @param model
	 */
	@RequestMapping(value = "/goods/tp/issue/detail", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void goodsIssueDetailByUseNo(@RequestParams TAData params, Model model) {
		
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		// type records which lookup found the ticket: "1" when the ticket history lookup succeeds,
		// "2" when only the reservation lookup does. If both return null, the handler warns and
		// throws G201, so type is always "1" or "2" below.
		String type = "";
		TAData issueHis = myService.getTicketHisByUseNo(params);
		if(issueHis!=null) {
			type = "1";
		}else {
			// Fallback lookup, tried only when no ticket history was found for the request.
			issueHis = myService.getBookGoodsIssueInfoByUseNo(params);
			if(issueHis == null ){
				logger.warn("Not found ticket. ["+params.getString("ticket_no")+"]");
				throw new ComBizException("G201");
			}
			type = "2";
		}
		
		// Both branches write many of the same keys but from different columns. For example, price
		// comes from GOODS_PRICE here and from SALE_PRICE for reservations, and brand_image from
		// BRND_IMG_URL here but IMG_URL there.
		if(StringUtils.equals(type, "1")) {//실물구매
			model.addAttribute("ticket_no", issueHis.getString("TICKET_NO")); //발급번호(권번호) 
			model.addAttribute("auth_no", issueHis.getString("AUTH_NO")); //승인번호 	
			
			model.addAttribute("goods_code", issueHis.getString("CH_GOODS_CD")); //상품코드	
			model.addAttribute("goods_name", issueHis.getString("GOODS_NM")); //상품명	
			model.addAttribute("price", issueHis.getString("GOODS_PRICE")); //금액								
			model.addAttribute("description", issueHis.getString("GOODS_DESC")); //상품설명(상품권설명)
			model.addAttribute("description_2", issueHis.getString("CH_GOODS_DESC")); //상품설명2(채널별 설명)	
			model.addAttribute("image", issueHis.getString("IMG_URL")); //상품이미지URL
			model.addAttribute("image_detail", issueHis.getString("IMG_DTL_URL")); //상품이미지URL(상세)
			model.addAttribute("sale_price", issueHis.getString("SALE_PRICE")); //할인가
			model.addAttribute("dc_rate", issueHis.getString("DC_RATE")); //할인율				
			model.addAttribute("usage", issueHis.getString("USE_NOTI")); //이용안내
			model.addAttribute("unservice", issueHis.getString("UNSVC_NOTI")); //이용불가 안내	
			model.addAttribute("brand_id", issueHis.getString("BRND_ID")); //브랜드_ID
			// A channel-specific display name wins whenever DISP_BRND_NM is non-empty; if it is
			// null or "", BRND_NM is returned under the same brand_name key.
			if(StringUtils.isNotEmpty(issueHis.getString("DISP_BRND_NM")) && issueHis.getString("DISP_BRND_NM") != null) {
				model.addAttribute("brand_name", issueHis.getString("DISP_BRND_NM")); //채널별 브랜드명
			}else {
				model.addAttribute("brand_name", issueHis.getString("BRND_NM"));	//브랜드 명
			}
			model.addAttribute("brand_image", issueHis.getString("BRND_IMG_URL")); //브랜드 이미지
			model.addAttribute("category", issueHis.getString("CATEGORY")); //카테고리코드
			model.addAttribute("category_name", issueHis.getString("CATEGORY_NM")); //카테고리_명
			model.addAttribute("brand_category", issueHis.getString("BRND_CATEGORY")); //브랜드 카테고리코드
			model.addAttribute("brand_category_name", issueHis.getString("BRND_CATEGORY_NM")); //브랜드 카테고리_명
			model.addAttribute("issue_date", issueHis.getString("ISSUE_DT")); //발급일자
			model.addAttribute("issue_time", issueHis.getString("ISSUE_TM")); //발급일시
			model.addAttribute("expire_date", issueHis.getString("EXP_DT")); //유효기간
			model.addAttribute("address", issueHis.getString("ADDR")); //주소
			model.addAttribute("tel", issueHis.getString("TEL_NO")); //전화번호
			model.addAttribute("latitude", issueHis.getString("LATI")); //위도=y
			model.addAttribute("longitude", issueHis.getString("LONGI")); //경도=x
			model.addAttribute("etc_info", issueHis.getString("ETC_INFO")); //기타정보(JSONString)
			model.addAttribute("stat_cd", issueHis.getString("STAT_CD")); //상태
			// The stored external issue number goes through commonService.getDecStr before it is
			// put in the response, rather than being returned as stored.
			model.addAttribute("ext_issue_no", commonService.getDecStr(issueHis.getString("EXT_ISSUE_NO"))); //외부발급번호(채널에서 발급한 번호)						
			model.addAttribute("orgn_goods_cd", issueHis.getString("ORGAN_CPN_CD"));	//기관쿠폰상품코드
			model.addAttribute("goods_kind_cd", issueHis.getString("GOODS_KIND_CD")); //상품종류코드
			model.addAttribute("use_date", issueHis.getString("USE_DT")); //사용일자
			model.addAttribute("use_time", issueHis.getString("USE_TM")); //사용시간
			model.addAttribute("goods_use_cd", issueHis.getString("GOODS_USE_CD")); //쿠폰사용코드
			model.addAttribute("short_url", issueHis.getString("SHORT_URL")); //단축URL
			model.addAttribute("isu_nm", issueHis.getString("ISU_NM")); //발급처명			
			// Tells the caller which lookup produced these fields, so it can read the two
			// differently shaped responses correctly.
			model.addAttribute("goods_div_cd", type); //상품구분(1:실물구매,2:예약)
		}else {
			// The reservation response adds books_code, books_name, books_image and distance, and
			// omits sale_price and the real-purchase auth_no key.
			model.addAttribute("ticket_no", issueHis.getString("TICKET_NO")); //발급번호(권번호) 
			model.addAttribute("books_code", issueHis.getString("CH_BOOK_GOODS_CD")); //예약상품코드	
			model.addAttribute("books_name", issueHis.getString("BOOK_GOODS_NM")); //예약상품 명
			model.addAttribute("goods_code", issueHis.getString("GOODS_CD")); //상품코드	
			model.addAttribute("goods_name", issueHis.getString("GOODS_NM")); //상품명
			model.addAttribute("price", issueHis.getString("SALE_PRICE")); //금액								
			model.addAttribute("description", issueHis.getString("GOODS_DESC")); //상품설명(상품권설명)
			model.addAttribute("description_2", issueHis.getString("BOOK_GOODS_DESC")); //상품설명2(예약상품 설명)	
			model.addAttribute("books_image", issueHis.getString("BOOK_GOODS_IMG_URL")); //예약상품사진URL
			model.addAttribute("image", issueHis.getString("GOODS_IMG_URL")); //상품이미지URL
			model.addAttribute("image_detail", issueHis.getString("GOODS_IMG_DTL_URL")); //상품이미지URL(상세)
			model.addAttribute("dc_rate", issueHis.getString("DC_RATE")); //할인율				
			model.addAttribute("usage", issueHis.getString("USE_NOTI")); //이용안내
			model.addAttribute("unservice", issueHis.getString("UNSVC_NOTI")); //이용불가 안내	
			model.addAttribute("brand_id", issueHis.getString("BRND_ID")); //브랜드_ID
			if(StringUtils.isNotEmpty(issueHis.getString("DISP_BRND_NM")) && issueHis.getString("DISP_BRND_NM") != null) {
				model.addAttribute("brand_name", issueHis.getString("DISP_BRND_NM")); //채널별 브랜드명
			}else {
				model.addAttribute("brand_name", issueHis.getString("BRND_NM"));	//브랜드 명
			}
			model.addAttribute("address", issueHis.getString("ADDR")); //주소
			model.addAttribute("tel", issueHis.getString("TEL_NO")); //전화번호
			model.addAttribute("brand_image", issueHis.getString("IMG_URL")); //브랜드 이미지
			model.addAttribute("category", issueHis.getString("CATEGORY")); //카테고리코드
			model.addAttribute("category_name", issueHis.getString("CATEGORY_NM")); //카테고리_명
			model.addAttribute("brand_category", issueHis.getString("BRND_CATEGORY")); //브랜드 카테고리코드
			model.addAttribute("brand_category_name", issueHis.getString("BRND_CATEGORY_NM")); //브랜드 카테고리_명
			model.addAttribute("issue_date", issueHis.getString("ISSUE_DT")); //발급일자
			model.addAttribute("issue_time", issueHis.getString("ISSUE_TM")); //발급일시
			model.addAttribute("expire_date", issueHis.getString("EXP_DT")); //유효기간
			model.addAttribute("latitude", issueHis.getString("LATI")); //위도=y
			model.addAttribute("longitude", issueHis.getString("LONGI")); //경도=x
			model.addAttribute("distance", issueHis.getString("DISTANCE")); //거리
			model.addAttribute("stat_cd", issueHis.getString("STAT_CD")); //상태
			model.addAttribute("use_date", issueHis.getString("USE_DT")); 	//사용일자
			model.addAttribute("use_time", issueHis.getString("USE_TM")); 	//사용일시
			// ext_issue_no comes from BOOK_ISSUE_EXT_ISSUE_NO here, while the pin_no override
			// below reads a different column, EXT_ISSUE_NO.
			model.addAttribute("ext_issue_no", commonService.getDecStr(issueHis.getString("BOOK_ISSUE_EXT_ISSUE_NO"))); //외부발급번호(채널에서 발급한 번호)						
			model.addAttribute("orgn_goods_cd", issueHis.getString("ORGAN_CPN_CD"));	//기관쿠폰상품코드
			model.addAttribute("goods_use_cd", issueHis.getString("GOODS_USE_CD")); //쿠폰사용코드
			model.addAttribute("goods_kind_cd", issueHis.getString("GOODS_KIND_CD")); //상품종류코드
			// pin_no starts as AUTH_NO and is replaced when EXT_ISSUE_NO is non-empty, because
			// adding an attribute under an existing key overwrites it. For example, AUTH_NO "A"
			// with an empty EXT_ISSUE_NO returns "A", while a non-empty EXT_ISSUE_NO returns its
			// getDecStr result instead.
			model.addAttribute("pin_no", issueHis.getString("AUTH_NO")); //핀번호(승인번호)
			if(StringUtils.isNotEmpty(issueHis.getString("EXT_ISSUE_NO")) && issueHis.getString("EXT_ISSUE_NO") != null) {
				model.addAttribute("pin_no", commonService.getDecStr(issueHis.getString("EXT_ISSUE_NO"))); //외부발급번호가 있으면 핀번호로 사용
			}
			model.addAttribute("isu_nm", issueHis.getString("ISU_NM")); //발급처명			
			model.addAttribute("goods_div_cd", type); //상품구분(1:실물구매,2:예약)
		}
	}

	/**
	 * 예약 상품권 상세 조회(사업자발급전용)
	 * @param params 
	 * @param model
	 */
	@RequestMapping(value = "/books/tp/issue/detail", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void booksIssueDetailByUseNo(@RequestParams TAData params, Model model){
		// Same channel gate as the other handlers; it runs before the reservation lookup.
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		// Unlike goodsIssueDetailByUseNo, there is no ticket-history lookup first and no fallback;
		// only the reservation lookup is tried.
		TAData bookGoodsIssueHis = myService.getBookGoodsIssueInfoByUseNo(params);
		
		// A missing ticket is logged with the requested ticket_no and reported as G201, the same
		// code the combined detail handler uses.
		if(bookGoodsIssueHis == null ){
			logger.warn("Not found ticket. ["+params.getString("ticket_no")+"]");
			throw new ComBizException("G201");
		}			
	
		model.addAttribute("ticket_no", bookGoodsIssueHis.getString("TICKET_NO")); //발급번호(권번호) 
		model.addAttribute("books_code", bookGoodsIssueHis.getString("CH_BOOK_GOODS_CD")); //예약상품코드	
		model.addAttribute("books_name", bookGoodsIssueHis.getString("BOOK_GOODS_NM")); //예약상품 명
		model.addAttribute("goods_code", bookGoodsIssueHis.getString("GOODS_CD")); //상품코드	
		model.addAttribute("goods_name", bookGoodsIssueHis.getString("GOODS_NM")); //상품명
		model.addAttribute("price", bookGoodsIssueHis.getString("SALE_PRICE")); //금액								
		model.addAttribute("description", bookGoodsIssueHis.getString("GOODS_DESC")); //상품설명(상품권설명)
		model.addAttribute("description_2", bookGoodsIssueHis.getString("BOOK_GOODS_DESC")); //상품설명2(예약상품 설명)	
		model.addAttribute("books_image", bookGoodsIssueHis.getString("BOOK_GOODS_IMG_URL")); //예약상품사진URL
		model.addAttribute("image", bookGoodsIssueHis.getString("GOODS_IMG_URL")); //상품이미지URL
		model.addAttribute("image_detail", bookGoodsIssueHis.getString("GOODS_IMG_DTL_URL")); //상품이미지URL(상세)
		model.addAttribute("dc_rate", bookGoodsIssueHis.getString("DC_RATE")); //할인율				
		model.addAttribute("usage", bookGoodsIssueHis.getString("USE_NOTI")); //이용안내
		model.addAttribute("unservice", bookGoodsIssueHis.getString("UNSVC_NOTI")); //이용불가 안내	
		model.addAttribute("brand_id", bookGoodsIssueHis.getString("BRND_ID")); //브랜드_ID
		// DISP_BRND_NM is used when non-empty; otherwise BRND_NM fills brand_name, as in the
		// combined detail handler.
		if(StringUtils.isNotEmpty(bookGoodsIssueHis.getString("DISP_BRND_NM")) && bookGoodsIssueHis.getString("DISP_BRND_NM") != null) {
			model.addAttribute("brand_name", bookGoodsIssueHis.getString("DISP_BRND_NM")); //채널별 브랜드명
		}else {
			model.addAttribute("brand_name", bookGoodsIssueHis.getString("BRND_NM"));	//브랜드 명
		}
		model.addAttribute("address", bookGoodsIssueHis.getString("ADDR")); //주소
		model.addAttribute("tel", bookGoodsIssueHis.getString("TEL_NO")); //전화번호
		model.addAttribute("brand_image", bookGoodsIssueHis.getString("IMG_URL")); //브랜드 이미지
		model.addAttribute("category", bookGoodsIssueHis.getString("CATEGORY")); //카테고리코드
		model.addAttribute("category_name", bookGoodsIssueHis.getString("CATEGORY_NM")); //카테고리_명
		model.addAttribute("brand_category", bookGoodsIssueHis.getString("BRND_CATEGORY")); //브랜드 카테고리코드
		model.addAttribute("brand_category_name", bookGoodsIssueHis.getString("BRND_CATEGORY_NM")); //브랜드 카테고리_명
		model.addAttribute("issue_date", bookGoodsIssueHis.getString("ISSUE_DT")); //발급일자
		model.addAttribute("issue_time", bookGoodsIssueHis.getString("ISSUE_TM")); //발급일시
		model.addAttribute("expire_date", bookGoodsIssueHis.getString("EXP_DT")); //유효기간
		model.addAttribute("latitude", bookGoodsIssueHis.getString("LATI")); //위도=y
		model.addAttribute("longitude", bookGoodsIssueHis.getString("LONGI")); //경도=x
		model.addAttribute("distance", bookGoodsIssueHis.getString("DISTANCE")); //거리
		model.addAttribute("stat_cd", bookGoodsIssueHis.getString("STAT_CD")); //상태
		model.addAttribute("use_date", bookGoodsIssueHis.getString("USE_DT")); 	//사용일자
		model.addAttribute("use_time", bookGoodsIssueHis.getString("USE_TM")); 	//사용일시
		// Decoded with getDecStr like the other external numbers, so the caller never receives the
		// stored column value directly.
		model.addAttribute("ext_issue_no", commonService.getDecStr(bookGoodsIssueHis.getString("BOOK_ISSUE_EXT_ISSUE_NO"))); //외부발급번호(채널에서 발급한 번호)						
		model.addAttribute("orgn_goods_cd", bookGoodsIssueHis.getString("ORGAN_CPN_CD"));	//기관쿠폰상품코드
		model.addAttribute("goods_use_cd", bookGoodsIssueHis.getString("GOODS_USE_CD")); //쿠폰사용코드
		model.addAttribute("goods_kind_cd", bookGoodsIssueHis.getString("GOODS_KIND_CD")); //상품종류코드
		// Here AUTH_NO is returned as auth_no, and pin_no below is always the getDecStr result of
		// EXT_ISSUE_NO, with no fallback to AUTH_NO when that column is empty.
		model.addAttribute("auth_no", bookGoodsIssueHis.getString("AUTH_NO")); //승인번호
		model.addAttribute("pin_no", commonService.getDecStr(bookGoodsIssueHis.getString("EXT_ISSUE_NO"))); //핀번호						
		// No goods_div_cd is added, because this endpoint only serves reservation tickets.
		model.addAttribute("isu_nm", bookGoodsIssueHis.getString("ISU_NM")); //발급처명			
	}
}
