package com.sytadex.biz.books;

import com.sytadex.biz.common.CommonService;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.resolver.RequestParams;
import com.sytadex.common.util.TAData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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
 * This controller handles the /voucher book and ticket endpoints. Every handler is a POST declared
 * to produce JSON. Each returns void and writes its output into the Model, so the attribute names
 * set here are the output field names.
 */
@Controller

@RequestMapping("/voucher")
public class BooksController {

	private static final Logger logger = LoggerFactory.getLogger(BooksController.class);
	
	/** CommonService */
	@Resource(name="commonService")
	private CommonService commonService;
	
	/** BooksService */
	@Resource(name="booksService")
	private BooksService myService;
	
	@Resource(name="messageSource")
	MessageSource message;		
	
	/**
	 * 도서상품목록조회
	 * 조회 구분(1:현재 상품/2:모든 상품)
	 * @param params 파라미터 집합
	 * @param model MODEL VIEW 객체
	 */
	@RequestMapping(value="/books/list", method=RequestMethod.POST,produces = "application/json;charset=UTF-8")
	public void booksList(@RequestParams TAData params, Model model) {
		
		String channelCode = params.getString("channel");
		
		// Every endpoint runs the channel check first, before any service lookup. Keep it ahead of
		// new lookups.
		commonService.checkChannel(channelCode);
		
		// This value is the only difference from booksAllList, which sets "2". Any change to the
		// row mapping below has to be made in both methods.
		params.set("query_type", "1");
		
		// 도서상품 목록 조회
		List<TAData> booksList = myService.getBooksList(params);

		//조회 결과
		List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();

		for (TAData booksInfo : booksList) {
			
			List<Map<String, Object>> optList = new ArrayList<Map<String, Object>>();
			TAData booksRow = new TAData(false);
			booksRow.set("books_code", booksInfo.getString("CH_BOOK_GOODS_CD"));		// 도서상품 코드
			booksRow.set("books_name", booksInfo.getString("BOOK_GOODS_NM"));		// 도서상품 명
			booksRow.set("description", booksInfo.getString("BOOK_GOODS_DESC"));		// 도서상품 설명
			booksRow.set("image", booksInfo.getString("IMG_URL"));					// 도서상품 이미지 URL
			booksRow.set("sale_price", booksInfo.getString("SALES_PRICE"));			// 도서상품 판매가격
			booksRow.set("sale_st_dt", booksInfo.getString("SALES_ST_DT"));			// 도서상품 판매시작일 (yyyyMMdd)
			booksRow.set("sale_en_dt", booksInfo.getString("SALES_EN_DT"));			// 도서상품 판매종료일 (yyyyMMdd)
			booksRow.set("dc_rate", booksInfo.getString("DC_RATE"));				// 할인율
			booksRow.set("goods_cnt", booksInfo.getString("GOODS_CNT")); 			// 도서 상품 수
			booksRow.set("category", booksInfo.getString("CATEGORY"));				// 카테고리 코드
			booksRow.set("category_name", booksInfo.getString("CATEGORY_NM"));		// 카테고리 명
			
			// This makes one service call per book and, inside it, one per option. The total is 1
			// + books + options. For example, 10 books with 3 options each make 1 + 10 + 30 = 41
			// calls.
			List<TAData> goodsOptList = myService.getGoodsOptList(booksInfo);

			for (TAData optInfo : goodsOptList) {
				List<Map<String, Object>> optDtlList = new ArrayList<Map<String, Object>>();
				TAData optRow = new TAData(false);
				optRow.set("option_code", optInfo.getString("OPTN_CD"));		//옵션코드 (공통코드)
				optRow.set("option_name", optInfo.getString("OPTN_NM"));		//옵션명
				
				List<TAData> goodsOptDtlList = myService.getGoodsOptDtlList(optInfo);
				
				for(TAData optDtlInfo : goodsOptDtlList) {
					TAData optDtlRow = new TAData();
					optDtlRow.set("option_val", optDtlInfo.getString("OPTN_VAL"));	//옵션값
					optDtlList.add(optDtlRow.toMap());
				}
				optRow.set("dtl_options", optDtlList);
				optList.add(optRow.toMap());
			}
			booksRow.set("options", optList);
			outputList.add(booksRow.toMap());
		}
		
		//결과 내용을 메시지형식으로 반환한다.
		model.addAttribute("books",   outputList);		

	}
	
	/**
	 * 도서상품목록조회
	 * 조회 구분(1:현재 상품/2:모든 상품)
	 * @param params 파라미터 집합
	 * @param model MODEL VIEW 객체
	 */
	@RequestMapping(value="/books/all/list", method=RequestMethod.POST,produces = "application/json;charset=UTF-8")
	public void booksAllList(@RequestParams TAData params, Model model) {
		
		String channelCode = params.getString("channel");
		
		commonService.checkChannel(channelCode);
		
		// This is identical to booksList apart from query_type "2". Keep the two mappings in step.
		params.set("query_type", "2");		
		
		// 도서상품 목록 조회
		List<TAData> booksList = myService.getBooksList(params);

		//조회 결과
		List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();

		for (TAData booksInfo : booksList) {
			
			List<Map<String, Object>> optList = new ArrayList<Map<String, Object>>();
			TAData booksRow = new TAData(false);
			booksRow.set("books_code", booksInfo.getString("CH_BOOK_GOODS_CD"));		// 도서상품 코드
			booksRow.set("books_name", booksInfo.getString("BOOK_GOODS_NM"));		// 도서상품 명
			booksRow.set("description", booksInfo.getString("BOOK_GOODS_DESC"));		// 도서상품 설명
			booksRow.set("image", booksInfo.getString("IMG_URL"));					// 도서상품 이미지 URL
			booksRow.set("sale_price", booksInfo.getString("SALES_PRICE"));			// 도서상품 판매가격
			booksRow.set("sale_st_dt", booksInfo.getString("SALES_ST_DT"));			// 도서상품 판매시작일 (yyyyMMdd)
			booksRow.set("sale_en_dt", booksInfo.getString("SALES_EN_DT"));			// 도서상품 판매종료일 (yyyyMMdd)
			booksRow.set("dc_rate", booksInfo.getString("DC_RATE"));				// 할인율
			booksRow.set("goods_cnt", booksInfo.getString("GOODS_CNT")); 			// 도서 상품 수
			booksRow.set("category", booksInfo.getString("CATEGORY"));				// 카테고리 코드
			booksRow.set("category_name", booksInfo.getString("CATEGORY_NM"));		// 카테고리 명
			
			List<TAData> goodsOptList = myService.getGoodsOptList(booksInfo);

			for (TAData optInfo : goodsOptList) {
				List<Map<String, Object>> optDtlList = new ArrayList<Map<String, Object>>();
				TAData optRow = new TAData(false);
				optRow.set("option_code", optInfo.getString("OPTN_CD"));		//옵션코드 (공통코드)
				optRow.set("option_name", optInfo.getString("OPTN_NM"));		//옵션명
				
				List<TAData> goodsOptDtlList = myService.getGoodsOptDtlList(optInfo);
				
				for(TAData optDtlInfo : goodsOptDtlList) {
					TAData optDtlRow = new TAData();
					optDtlRow.set("option_val", optDtlInfo.getString("OPTN_VAL"));	//옵션값
					optDtlList.add(optDtlRow.toMap());
				}
				optRow.set("dtl_options", optDtlList);
				optList.add(optRow.toMap());
			}
			booksRow.set("options", optList);
			outputList.add(booksRow.toMap());
		}
		
		//결과 내용을 메시지형식으로 반환한다.
		model.addAttribute("books",   outputList);		

	}
	
	
	/**
	 * 도서상품정보조회
	 * @param params 파라미터 집합
	 * @param model MODEL VIEW 객체
	 */
	@RequestMapping(value="/books/detail", method=RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void booksDetail(@RequestParams TAData params, Model model) {
	
		String channelCode = params.getString("channel");

		commonService.checkChannel(channelCode);
		
		//도서상품정보조회
		TAData booksInfo = myService.getBooksInfo(params);

		// This check must stay ahead of the lookups below, so an unknown book code fails with G001
		// before any goods or image query runs.
		if(booksInfo == null) {
			//상품정보가 존재하지 않습니다.
			logger.warn("invalid books code. [" + params.getString("goods_code") + "]");
			throw new ComBizException("G001");
		}
		
		//도서코드상품리스트 조회
		List<TAData> booksGoodsList = myService.getBookGoodsList(params);
		
		//도서상품 상세 이미지 리스트 조회
		List<TAData> booksImgDtlList = myService.getGoodsAddDescImageList(params.getString("goods_code"));
		
		model.addAttribute("books_code", booksInfo.getString("CH_BOOK_GOODS_CD"));		// 도서상품 코드
		model.addAttribute("books_name", booksInfo.getString("BOOK_GOODS_NM"));			// 도서상품 명
		model.addAttribute("description", booksInfo.getString("BOOK_GOODS_DESC"));		// 도서상품 설명
		model.addAttribute("image", booksInfo.getString("IMG_URL"));					// 도서상품 이미지 URL
		model.addAttribute("sale_price", booksInfo.getString("SALES_PRICE"));			// 도서상품 판매가격
		model.addAttribute("sale_st_dt", booksInfo.getString("SALES_ST_DT"));			// 도서상품 판매시작일 (yyyyMMdd)
		model.addAttribute("sale_en_dt", booksInfo.getString("SALES_EN_DT"));			// 도서상품 판매종료일 (yyyyMMdd)
		model.addAttribute("dc_rate", booksInfo.getString("DC_RATE"));					// 할인율
		model.addAttribute("goods_cnt", booksInfo.getString("GOODS_CNT")); 				// 도서 상품 수
		model.addAttribute("category", booksInfo.getString("CATEGORY"));				// 카테고리 코드
		model.addAttribute("category_name", booksInfo.getString("CATEGORY_NM"));		// 카테고리 명

		//조회 결과
		List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();

		// The image list is filled only after the goods loop, and an empty image query yields an
		// empty "desc_images" list.
		List<Map<String, Object>> imgDtlList = new ArrayList<Map<String, Object>>();
		
		for (TAData bookGoodsInfo : booksGoodsList) {
			List<Map<String, Object>> optList = new ArrayList<Map<String, Object>>();
			TAData goodsRow = new TAData(false);
			goodsRow.set("goods_code", bookGoodsInfo.getString("GOODS_CD"));
			goodsRow.set("goods_name", bookGoodsInfo.getString("GOODS_NM"));
			goodsRow.set("price", bookGoodsInfo.getString("GOODS_PRICE"));
			goodsRow.set("supy_price", bookGoodsInfo.getString("SUPY_PRICE"));
			goodsRow.set("description", bookGoodsInfo.getString("GOODS_DESC"));
			goodsRow.set("image", bookGoodsInfo.getString("IMG_URL"));
			goodsRow.set("dtl_image", bookGoodsInfo.getString("IMG_DTL_URL"));
			goodsRow.set("usage", bookGoodsInfo.getString("USE_NOTI"));
			goodsRow.set("unservice", bookGoodsInfo.getString("UNSVC_NOTI"));
			goodsRow.set("brand_id", bookGoodsInfo.getString("BRND_ID"));
			// The display brand name wins whenever it is non-empty. Otherwise BRND_NM is used even
			// if it is empty too. The same rule is repeated in the ticket endpoints.
			if(StringUtils.isNotEmpty(bookGoodsInfo.getString("DISP_BRND_NM")) && bookGoodsInfo.getString("DISP_BRND_NM") != null) {
				goodsRow.set("brand_name", bookGoodsInfo.getString("DISP_BRND_NM"));
			} else {
				goodsRow.set("brand_name", bookGoodsInfo.getString("BRND_NM"));
			}

			goodsRow.set("address", bookGoodsInfo.getString("ADDR"));
			goodsRow.set("tel", bookGoodsInfo.getString("TEL_NO"));
			goodsRow.set("category", bookGoodsInfo.getString("CATEGORY"));
			goodsRow.set("category_name", bookGoodsInfo.getString("CATEGORY_NM"));
			
			//------설정된 언어 유무 체크 시작
			Locale locales = null;
			// A missing, empty or unrecognised "lang" falls back to Korean. "cn" and "zh_CN" both
			// map to simplified Chinese, and "zh" and "zh_TW" both map to traditional Chinese.
			// "ja" maps to Locale.JAPAN, which carries a country as well as a language. The result
			// depends only on the request, yet it is recomputed for every goods row.
			if ( StringUtils.isNotEmpty(params.getString("lang")) && params.getString("lang") != null ) {
				if(StringUtils.equals(params.getString("lang"), "ko")) {
					locales  = Locale.KOREAN;
				} else if(StringUtils.equals(params.getString("lang"), "ja")) {
					locales  = Locale.JAPAN;
				} else if(StringUtils.equals(params.getString("lang"), "cn") || StringUtils.equals(params.getString("lang"), "zh_CN")) {
					locales  = Locale.SIMPLIFIED_CHINESE;
				} else if(StringUtils.equals(params.getString("lang"), "zh") || StringUtils.equals(params.getString("lang"), "zh_TW")) {
					locales  = Locale.TRADITIONAL_CHINESE;
				} else if(StringUtils.equals(params.getString("lang"), "en")) {
					locales  = Locale.ENGLISH;
				} else if(StringUtils.equals(params.getString("lang"), "th")) {
					locales  = new Locale("th");
				} else {
					locales  = Locale.KOREAN;
				}
				
			} else {
				locales  = Locale.KOREAN;
			}
			
			// Only division codes "1", "2" and "3" are handled. For any other code, expire_date
			// and exp_dt stay as empty strings. For code "3", both fields carry EXPIRE_DT
			// unchanged, with no localised suffix.
			String expireDivCd = bookGoodsInfo.getString("EXPIRE_DIV_CD");
			String expireDays = "";
			String expDt = "";
			
			//유효기간 구분코드 에 따른 표기법 생성 (1:발급일기준,2:발급월기준,3:특정일)
			if(StringUtils.equals(expireDivCd, "1")) {
				
				// The expiry text is the raw EXPIRE_DAYS value followed by the localised message
				// for key "D" (key "M" in the month branch). For example, "30" plus the "D" text.
				// Spring's MessageSource.getMessage without a default throws
				// NoSuchMessageException if the key is missing for that locale, and that fails the
				// whole request.
				expireDays = bookGoodsInfo.getString("EXPIRE_DAYS") + message.getMessage("D", null, locales);			//유효기간
				expDt = bookGoodsInfo.getString("EXPIRE_DAYS");
			} else if(StringUtils.equals(expireDivCd, "2")) {
				
				expireDays = bookGoodsInfo.getString("EXPIRE_DAYS") + message.getMessage("M", null, locales);			//유효기간
				expDt = bookGoodsInfo.getString("EXPIRE_DAYS");
				
			} else if(StringUtils.equals(expireDivCd, "3")) {
				expireDays = bookGoodsInfo.getString("EXPIRE_DT");
				expDt = bookGoodsInfo.getString("EXPIRE_DT");
			}
			
			goodsRow.set("expire_div_code", expireDivCd);
			goodsRow.set("expire_date", expireDays);
			goodsRow.set("exp_dt", expDt);
			goodsRow.set("goods_tot_cnt", bookGoodsInfo.getString("GOODS_TOT_CNT"));		//상품권 총수량
			
			// goods_kind_cd is filled from GOODS_DIV_CD here. The ticket endpoints fill the same
			// output key from GOODS_KIND_CD.
			goodsRow.set("goods_kind_cd", bookGoodsInfo.getString("GOODS_DIV_CD"));			//상품권 구분코드(1:E-Ticket,2:Barcode,3:Open형)
			goodsRow.set("orgn_goods_code", bookGoodsInfo.getString("ORGAN_CPN_CD"));	//채널사 상품코드
			goodsRow.set("goods_use_code", bookGoodsInfo.getString("GOODS_USE_CD"));		//바코드(1:일회용,2:재사용가능,3:금액권(잔액))
			

			// The option list is looked up from the book row (booksInfo), not from the current
			// goods row, so every goods row gets the same options. It is fetched once per goods
			// row but only used when that row's GOODS_DIV_CD is "3". Other goods rows get an empty
			// "options" list.
			List<TAData> goodsOptList = myService.getGoodsOptList(booksInfo);

			//구분 타입이 오픈형인경우 옵션 조회 필요함
			if( StringUtils.equals(bookGoodsInfo.getString("GOODS_DIV_CD"), "3")) {
				for (TAData optInfo : goodsOptList) {
					List<Map<String, Object>> optDtlList = new ArrayList<Map<String, Object>>();
					TAData optRow = new TAData(false);
					optRow.set("option_code", optInfo.getString("OPTN_CD"));		//옵션코드 (공통코드)
					optRow.set("option_name", optInfo.getString("OPTN_NM"));		//옵션명
					
					List<TAData> goodsOptDtlList = myService.getGoodsOptDtlList(optInfo);
					
					for(TAData optDtlInfo : goodsOptDtlList) {
						TAData optDtlRow = new TAData();
						optDtlRow.set("option_val", optDtlInfo.getString("OPTN_VAL"));	//옵션값
						optDtlList.add(optDtlRow.toMap());
					}
					optRow.set("dtl_options", optDtlList);
					optList.add(optRow.toMap());
				}
			}
			goodsRow.set("options", optList);
			outputList.add(goodsRow.toMap());
			
		}
		
		for(TAData imgDtlInfo : booksImgDtlList) {
			TAData imgDtlRow = new TAData(false);
			imgDtlRow.set("image", imgDtlInfo.getString("IMG_URL"));
			imgDtlList.add(imgDtlRow.toMap());
		}
		
		model.addAttribute("goods", outputList);
		model.addAttribute("desc_images", imgDtlList);
	}

	
	/**
	 * 나의상품권조회(발권 내역 조회)
	 * @param params 파라미터 집합
	 * @param model MODEL VIEW 객체
	 */
	@RequestMapping(value="/books/issue/list", method=RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void booksIssueList(@RequestParams TAData params, Model model) {

		String channelCode = params.getString("channel");
		
		commonService.checkChannel(channelCode);
		
		List<TAData> booksIssueList = myService.getBookIssueList(params);
		
		List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();
		
		// With no issue rows, "issues" is still set, as an empty list.
		if(booksIssueList.size() > 0) {
			for (TAData bookIssueInfo : booksIssueList) {
				
				TAData goodsRow = new TAData(false);
				goodsRow.set("books_issue_no", bookIssueInfo.getString("BOOK_ISSUE_NO"));		// 도서 발행 내역 번호
				goodsRow.set("books_code", bookIssueInfo.getString("CH_BOOK_GOODS_CD"));		// 도서 상품 번호
				goodsRow.set("books_name", bookIssueInfo.getString("BOOK_GOODS_NM"));			// 도서 상품 명
				goodsRow.set("image", bookIssueInfo.getString("IMG_URL"));						// 도서 이미지 URL
				// This query's price column is SALE_PRICE and its category name is CATEGORY_NAME,
				// whereas the book list reads SALES_PRICE and CATEGORY_NM.
				goodsRow.set("sale_price", bookIssueInfo.getString("SALE_PRICE")); 				// 도서 판매가격
				goodsRow.set("dc_rate", bookIssueInfo.getString("DC_RATE"));					// 도서 할인율
				goodsRow.set("goods_cnt", bookIssueInfo.getString("BOOK_TICKET_CNT"));			// 도서 발행 건수
				goodsRow.set("category", bookIssueInfo.getString("CATEGORY"));					// 카테고리 코드
				goodsRow.set("category_name", bookIssueInfo.getString("CATEGORY_NAME"));		// 카테고리 명
				goodsRow.set("issue_date", bookIssueInfo.getString("ISSUE_DT"));				// 발행 일시
				goodsRow.set("issue_time", bookIssueInfo.getString("ISSUE_TM"));
				goodsRow.set("stat_cd", bookIssueInfo.getString("BOOK_ISSUE_STAT"));			// 도서 발행 상태 코드
				goodsRow.set("use_cnt", bookIssueInfo.getString("USE_CNT"));					// 도서 사용 건수
				
				outputList.add(goodsRow.toMap());
				
			}
		}
		
		model.addAttribute("issues", outputList);
	}
	

	/**
	 * 나의상품권정보(발권 상세 조회)
	 * @param params 파라미터 집합
	 * @param model MODEL VIEW 객체
	 */
	@RequestMapping(value="/books/issue/tickets", method=RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void booksIssueTickets(@RequestParams TAData params, Model model) {

		String channelCode = params.getString("channel");
		
		commonService.checkChannel(channelCode);
		
		//도서 발행 정보 조회
		TAData bookInfo = myService.getBookTicketInfo(params);

		// A missing issue row fails with G201, and no ticket rows are fetched.
		if(bookInfo == null) {
			//발급 내역이 존재하지 않습니다.
			logger.error("발급 내역이 존재하지 않습니다.[" + params.getString("book_issue_no") + "]");
			throw new ComBizException("G201");
		}
		

		//나의 도서 발행 내역 조회
		List<TAData> booksIssueTicketList = myService.getBookTicketList(params);
		
		// book_issue_no is echoed back from the request, not read from the returned row.
		model.addAttribute("book_issue_no", params.getString("book_issue_no"));			
		model.addAttribute("books_code", bookInfo.getString("CH_BOOK_GOODS_CD"));								// 도서 상품 번호
		model.addAttribute("books_name", bookInfo.getString("BOOK_GOODS_NM"));									// 도서 상품 명
		model.addAttribute("books_goods_desc", bookInfo.getString("BOOK_GOODS_DESC"));							// 도서 상품 설명
		model.addAttribute("books_use_noti", bookInfo.getString("BOOK_USE_NOTI"));								// 도서 상품 사용정보 (HTML)
		model.addAttribute("books_image", bookInfo.getString("IMG_URL"));										// 도서 이미지 URL					
		model.addAttribute("etc_info", bookInfo.getString("ETC_INFO"));											// 도서 부가정보 (HTML)
		model.addAttribute("stat_cd", bookInfo.getString("STAT_CD"));											// 도서 발행 상태 코드
		model.addAttribute("ext_issue_no", bookInfo.getString("EXT_ISSUE_NO"));									// 발급 고유 번호
		model.addAttribute("short_url", bookInfo.getString("SHORT_URL"));										// 도서상품 상세화면 URL
		model.addAttribute("goods_div_cd", bookInfo.getString("GOODS_DIV_CD"));									// 상품권 발행 구분코드 (1:E-Ticket, 2:BARCODE)
	
		List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();
		
		// With no tickets, "tickets" is set to an empty list, while the header fields above are
		// still returned.
		if(booksIssueTicketList.size() > 0) {
			for (TAData bookIssueTicketInfo : booksIssueTicketList) {
				
				TAData goodsRow = new TAData(false);
				goodsRow.set("ticket_no", bookIssueTicketInfo.getString("TICKET_NO"));				// 도서 티켓번호
				goodsRow.set("goods_code", bookIssueTicketInfo.getString("GOODS_CD"));				// 도서 상품번호
				goodsRow.set("goods_name", bookIssueTicketInfo.getString("GOODS_NM"));				// 도서 상품명
				goodsRow.set("price", bookIssueTicketInfo.getString("GOODS_PRICE"));				// 도서 상품가격
				goodsRow.set("image", bookIssueTicketInfo.getString("IMG_URL"));					// 도서 상품 이미지 URL
				goodsRow.set("brand_id", bookIssueTicketInfo.getString("BRND_ID"));					// 브랜드 아이디
				if(StringUtils.isNotEmpty(bookIssueTicketInfo.getString("DISP_BRND_NM")) && bookIssueTicketInfo.getString("DISP_BRND_NM") != null) {
					goodsRow.set("brand_name", bookIssueTicketInfo.getString("DISP_BRND_NM"));
				} else {
					goodsRow.set("brand_name", bookIssueTicketInfo.getString("BRND_NM"));			// 브랜드 명
				}
				
				goodsRow.set("category", bookIssueTicketInfo.getString("BOOKS_CATEGORY"));			// 도서 카테고리 코드
				goodsRow.set("category_name", bookIssueTicketInfo.getString("BOOKS_CATEGORY_NM"));	// 도서 카테고리 명
				goodsRow.set("issue_date", bookIssueTicketInfo.getString("ISSUE_DT"));				// 발행 일시(날짜)
				goodsRow.set("issue_time", bookIssueTicketInfo.getString("ISSUE_TM"));				// 발행 일시(시간)
				goodsRow.set("expire_date", bookIssueTicketInfo.getString("EXP_DT"));				// 만료 일시(날짜)
				goodsRow.set("address", bookIssueTicketInfo.getString("ADDR"));						// 주소
				goodsRow.set("tel", bookIssueTicketInfo.getString("TEL_NO"));						// 전화번호
				goodsRow.set("latitude", bookIssueTicketInfo.getString("LATI"));					// 위도(좌표)
				goodsRow.set("longitude", bookIssueTicketInfo.getString("LONGI"));					// 경도(좌표)
				goodsRow.set("distance", bookIssueTicketInfo.getString("DISTANCE"));				// 거리
				goodsRow.set("use_yn", bookIssueTicketInfo.getString("USE_YN"));					// 사용 여부
				goodsRow.set("use_date", bookIssueTicketInfo.getString("USE_DT"));					// 사용 일시(날짜)
				goodsRow.set("use_time", bookIssueTicketInfo.getString("USE_TM"));					// 사용 일시(시간)
				goodsRow.set("goods_kind_cd", bookIssueTicketInfo.getString("GOODS_KIND_CD"));				// 상품 분류 코드
				goodsRow.set("ext_issue_no", bookIssueTicketInfo.getString("EXT_ISSUE_NO"));				// 발급 고유번호
				goodsRow.set("goods_use_cd", bookIssueTicketInfo.getString("GOODS_USE_CD"));				// 상품 사용 코드
				outputList.add(goodsRow.toMap());
			}
		}
		
		model.addAttribute("tickets", outputList);
		
	}
	
	/**
	 * 나의상품권상세정보(발권 티켓 내역 상세 조회)
	 * @param params 파라미터 집합
	 * @param model MODEL VIEW 객체
	 */
	@RequestMapping(value="/books/issue/detail", method=RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void issueDetail(@RequestParams TAData params, Model model) {

		String channelCode = params.getString("channel");
		
		commonService.checkChannel(channelCode);
		
		TAData bookGoodsIssueHis = myService.getBookGoodsIssueInfo(params);
		
		// The same error code G201 is used here for an unknown ticket as for an unknown issue in
		// booksIssueTickets.
		if(bookGoodsIssueHis == null) {
			//요청하신 상품권 정보를 조회할 수 없습니다. 요청값을 확인하시기 바랍니다.
			logger.warn("Not found ticket. [" + params.getString("ticket_no") + "]");
			throw new ComBizException("G201");
		}

		model.addAttribute("ticket_no", bookGoodsIssueHis.getString("TICKET_NO"));						//티켓 번호
		model.addAttribute("books_code", bookGoodsIssueHis.getString("CH_BOOK_GOODS_CD"));				//도서 상품 번호
		model.addAttribute("books_name", bookGoodsIssueHis.getString("BOOK_GOODS_NM"));					//도서 상품 명
		
		model.addAttribute("goods_code", bookGoodsIssueHis.getString("GOODS_CD"));						//도서 상품번호
		model.addAttribute("goods_name", bookGoodsIssueHis.getString("GOODS_NM"));						//도서 상품명
		// Here "price" is SALE_PRICE. The list endpoints fill "price" from GOODS_PRICE.
		model.addAttribute("price", bookGoodsIssueHis.getString("SALE_PRICE"));							//상품가격
		
		model.addAttribute("description", bookGoodsIssueHis.getString("GOODS_DESC"));					//상품 설명
		model.addAttribute("description_2", bookGoodsIssueHis.getString("BOOK_GOODS_DESC"));			//도서 상품 설명
		
		model.addAttribute("books_image", bookGoodsIssueHis.getString("BOOK_GOODS_IMG_URL"));			//도서 이미지 URL
		model.addAttribute("image", bookGoodsIssueHis.getString("GOODS_IMG_URL"));						//상품 이미지 URL
		model.addAttribute("image_detail", bookGoodsIssueHis.getString("GOODS_IMG_DTL_URL"));			//상세 이미지 URL
		model.addAttribute("dc_rate", bookGoodsIssueHis.getString("DC_RATE"));							//도서 할인율
		
		model.addAttribute("usage", bookGoodsIssueHis.getString("USE_NOTI"));							//이용정보 (HTML)
		model.addAttribute("unservice", bookGoodsIssueHis.getString("UNSVC_NOTI"));						//비제공서비스 (HTML)
		
		
		model.addAttribute("brand_id", bookGoodsIssueHis.getString("BRND_ID"));							//브랜드 아이디
		
		if(StringUtils.isNotEmpty(bookGoodsIssueHis.getString("DISP_BRND_NM")) && bookGoodsIssueHis.getString("DISP_BRND_NM") != null) {
			model.addAttribute("brand_name", bookGoodsIssueHis.getString("DISP_BRND_NM"));				//브랜드 명
		} else {
			model.addAttribute("brand_name", bookGoodsIssueHis.getString("BRND_NM"));					//브랜드 명
		}
		
		model.addAttribute("address", bookGoodsIssueHis.getString("ADDR"));								//주소
		model.addAttribute("tel", bookGoodsIssueHis.getString("TEL_NO"));								//전화번호
		
		model.addAttribute("brand_image", bookGoodsIssueHis.getString("IMG_URL"));						//브랜드 이미지 URL
		model.addAttribute("category", bookGoodsIssueHis.getString("CATEGORY"));						//상품 카테고리 코드
		model.addAttribute("category_name", bookGoodsIssueHis.getString("CATEGORY_NM"));				//상품 카테고리 명
		model.addAttribute("brand_category", bookGoodsIssueHis.getString("BRND_CATEGORY"));				//브랜드 카테고리 코드
		model.addAttribute("brand_category_name", bookGoodsIssueHis.getString("BRND_CATEGORY_NM"));		//브랜드 카테고리 명
		
		
		model.addAttribute("issue_date", bookGoodsIssueHis.getString("ISSUE_DT"));						//발행일시 (yyyyMMdd)
		model.addAttribute("issue_time", bookGoodsIssueHis.getString("ISSUE_TM"));						//발행일시 (HHmmss)
		model.addAttribute("expire_date", bookGoodsIssueHis.getString("EXP_DT"));						//만료일시 (yyyyMMdd)
		
		model.addAttribute("latitude", bookGoodsIssueHis.getString("LATI"));							//위도(좌표)
		model.addAttribute("longitude", bookGoodsIssueHis.getString("LONGI"));							//경도(좌표)
		model.addAttribute("distance", bookGoodsIssueHis.getString("DISTANCE"));							//거리
		
		model.addAttribute("stat_cd", bookGoodsIssueHis.getString("STAT_CD"));							//상태코드 (1:발행완료,2:발행부분취소,3:교환완료,4:교환부분취소,5:취소완료)
		model.addAttribute("use_date", bookGoodsIssueHis.getString("USE_DT"));							//사용일시 (yyyyMMdd)
		model.addAttribute("use_time", bookGoodsIssueHis.getString("USE_TM"));							//사용일시 (HHmmss)

		// Both ext_issue_no and pin_no below pass through commonService.getDecStr. The other
		// endpoints return EXT_ISSUE_NO exactly as read.
		model.addAttribute("ext_issue_no", commonService.getDecStr(bookGoodsIssueHis.getString("BOOK_ISSUE_EXT_ISSUE_NO")));	
		model.addAttribute("orgn_goods_cd",   bookGoodsIssueHis.getString("ORGAN_CPN_CD"));						//원상품코드
		
		model.addAttribute("goods_use_cd",   bookGoodsIssueHis.getString("GOODS_USE_CD"));						//사용제한조건(1:일회용,2:재사용가능,3:금액권)
		
		
		model.addAttribute("goods_kind_cd",   bookGoodsIssueHis.getString("GOODS_KIND_CD"));					//상품권발행구분코드(1:E-Ticket,2:BARCODE)
		
		model.addAttribute("auth_no",   bookGoodsIssueHis.getString("AUTH_NO"));					//인증번호
		// pin_no reads EXT_ISSUE_NO, while ext_issue_no above reads BOOK_ISSUE_EXT_ISSUE_NO. The
		// two keys are not interchangeable.
		model.addAttribute("pin_no",   commonService.getDecStr(bookGoodsIssueHis.getString("EXT_ISSUE_NO")));					//시리얼번호
		model.addAttribute("isu_nm",   bookGoodsIssueHis.getString("ISU_NM"));					//발행사 명
	}
	
	/**
	 * 나의상품권발행취소(발권 티켓 발행 취소)
	 * @param params 파라미터 집합
	 * @param model MODEL VIEW 객체
	 * 1:본인 또는 관리자가 직접 취소 함,2:제휴처 등 타 채널사에서 취소 함,3:고객이 문의를 통해 취소를 의뢰함,4:카드사의 전자상거래 취소 이벤트를 통해 자동 취소
	 */
	@RequestMapping(value="/books/issue/cancel", method=RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void issueCancel(@RequestParams TAData params, Model model) {

		String channelCode = params.getString("channel");
		
		commonService.checkChannel(channelCode);
		
		//취소 구분 (3:고객이 문의를 통해 취소를 의뢰함)
		params.set("useDivCd",   "3");
		
		myService.issueCancel(params);
	}

	/**
	 * 나의상품권발행일시중지(발권 티켓 일시중지)
	 * @param params 파라미터 집합
	 * @param model MODEL VIEW 객체
	 */
	@RequestMapping(value="/books/issue/pause", method=RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void pause(@RequestParams TAData params, Model model) {
		
		String channelCode = params.getString("channel");
		
		commonService.checkChannel(channelCode);
		
		// Only the channel check happens here. All pause rules are in the service.
		myService.pause(params);
		
	}
	
	
	/**
	 * 발권 티켓 재전송 요청
	 * @param params 파라미터 집합
	 * @param model MODEL VIEW 객체
	 */
	@RequestMapping(value="/books/resend", method=RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void resend(@RequestParams TAData params, Model model) {

		String channelCode = params.getString("channel");
		
		commonService.checkChannel(channelCode);
		
		// Only the channel check happens here. All resend rules are in the service.
		myService.resend(params);
		
	}
	
	
	/**
	 * 주문의 도서 발행 내역 목록(발급 내역 조회)
	 * @param params 파라미터 집합
	 * @param model MODEL VIEW 객체
	 */
	@RequestMapping(value="/books/issue/trxList", method=RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void trxIssueList(@RequestParams TAData params, Model model) {

		String channelCode = params.getString("channel");
		
		commonService.checkChannel(channelCode);
		
		
		//주문의 도서 발행 내역 목록
		List<TAData> issueGoodsList = myService.getIssueBookList(params);

		
		//조회 결과
		List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();
	
		//도서 발행 상품별 내역 	
		for (TAData issueGoodsInfo : issueGoodsList) {
			
			// A fresh parameter set is built for each issued-book row, so column-style keys do not
			// leak into the request parameters.
			TAData issueParams = new TAData();
			
			issueParams.set("TRX_NO", issueGoodsInfo.getString("TRX_NO"));		
			issueParams.set("CH_CD", issueGoodsInfo.getString("CH_CD"));		
			issueParams.set("CH_BOOK_GOODS_CD", issueGoodsInfo.getString("CH_BOOK_GOODS_CD"));
			// ISSUE_ORDER and EXT_ID come from the request, not from the row, so every issued-book
			// row is filtered by the same goods_seq_no and ext_id.
			issueParams.set("ISSUE_ORDER", params.getString("goods_seq_no"));
			issueParams.set("EXT_ID", params.getString("ext_id"));
			
			List<TAData> issueBookGoodsList = myService.getIssueBookGoodsList(issueParams);		//도서 발행 상품별 조회
			
			
			if(issueBookGoodsList.size() > 0) {
				
				//도서 발행 상품별 내역 	
				for (TAData goodsBookGoodsInfo : issueBookGoodsList) {
					
					TAData bookGoodsRow = new TAData(false);
					
					// goods_code carries the book code CH_BOOK_GOODS_CD. GOODS_CD is used only to
					// narrow the ticket query below.
					bookGoodsRow.set("goods_code", goodsBookGoodsInfo.getString("CH_BOOK_GOODS_CD"));	
					bookGoodsRow.set("goods_name", goodsBookGoodsInfo.getString("GOODS_NM"));
					// books_name and books_img_url come from the outer issued-book row. "image"
					// below comes from the per-goods row.
					bookGoodsRow.set("books_name", issueGoodsInfo.getString("BOOK_GOODS_NM"));
					bookGoodsRow.set("books_img_url", issueGoodsInfo.getString("IMG_URL"));
					
					
					bookGoodsRow.set("goods_seq_no", goodsBookGoodsInfo.getString("ISSUE_ORDER"));		//상품발행순번
					bookGoodsRow.set("cid", goodsBookGoodsInfo.getString("CUST_ID"));					//고객아이디
					bookGoodsRow.set("order_no", goodsBookGoodsInfo.getString("TRX_NO"));				//거래번호
					
					bookGoodsRow.set("image", goodsBookGoodsInfo.getString("IMG_URL"));					// 도서 이미지 URL
					// Both prices are read with getLong, unlike the string prices elsewhere in
					// this controller.
					bookGoodsRow.set("price", goodsBookGoodsInfo.getLong("GOODS_PRICE"));				//도서 상품가격
					bookGoodsRow.set("sale_price", goodsBookGoodsInfo.getLong("SALES_PRICE"));			//도서 판매가격
					
					bookGoodsRow.set("brand_id", goodsBookGoodsInfo.getString("BRND_ID"));
					if(StringUtils.isNotEmpty(goodsBookGoodsInfo.getString("DISP_BRND_NM")) && goodsBookGoodsInfo.getString("DISP_BRND_NM") != null) {
						bookGoodsRow.set("brand_name", goodsBookGoodsInfo.getString("DISP_BRND_NM"));
					} else {
						bookGoodsRow.set("brand_name", goodsBookGoodsInfo.getString("BRND_NM"));
					}					
					
					bookGoodsRow.set("issue_date", goodsBookGoodsInfo.getString("ISSUE_DT"));			//발행일시 (yyyyMMdd)
					bookGoodsRow.set("issue_time", goodsBookGoodsInfo.getString("ISSUE_TM"));			//발행일시 (HHmmss)
					bookGoodsRow.set("expire_date", goodsBookGoodsInfo.getString("EXP_DT"));			//만료일시 (yyyyMMdd) 		
					
					String extStgYn = goodsBookGoodsInfo.getString("EXT_STG_YN");
					
					// A missing or empty EXT_STG_YN is reported as "N".
					if (StringUtils.isEmpty(extStgYn) || extStgYn == null) {
						extStgYn = "N";
					}
					
					bookGoodsRow.set("ext_stg_yn", extStgYn);							//바코드,핀번호타입 외부연동 여부(N:사용중,Y:사용중지)
					
					// A fresh parameter set is built for each goods row. Only EXT_ID is carried
					// over from the request.
					TAData ticketParams = new TAData();
					
					ticketParams.set("TRX_NO", goodsBookGoodsInfo.getString("TRX_NO"));		
					ticketParams.set("CH_BOOK_GOODS_CD", goodsBookGoodsInfo.getString("CH_BOOK_GOODS_CD"));
					ticketParams.set("GOODS_CD", goodsBookGoodsInfo.getString("GOODS_CD"));
					ticketParams.set("EXT_ID", params.getString("ext_id"));
					
					List<TAData> issueBookGoodsTicketList = myService.getIssueBookGoodsTicketList(ticketParams);		//도서 발행 상품별 티켓 조회
					
					//조회 결과
					List<Map<String, Object>> goodsTicketOutputList = new ArrayList<Map<String, Object>>();
					
					
					// ticket_cnt is the size of the ticket list, so it is 0 when no tickets match.
					// "tickets" is then an empty list rather than absent.
					bookGoodsRow.set("ticket_cnt", issueBookGoodsTicketList.size());		//발행 티켓개수
					
					if(issueBookGoodsTicketList.size() > 0) {
						
						//도서 발행 상품별 티켓 내역 	
						for (TAData goodsTicketInfo : issueBookGoodsTicketList) {
							
							TAData goodsTicketRow = new TAData(false);
							
							goodsTicketRow.set("ticket_no", goodsTicketInfo.getString("TICKET_NO"));			//티켓번호
							// pin_no is EXT_ISSUE_NO as returned by the query, with no getDecStr
							// call as in issueDetail.
							goodsTicketRow.set("pin_no", goodsTicketInfo.getString("EXT_ISSUE_NO"));			//핀번호
							goodsTicketRow.set("goods_nm", goodsTicketInfo.getString("GOODS_NM"));				//상품명
							goodsTicketRow.set("stat_cd", goodsTicketInfo.getString("STAT_CD"));				//상태코드(1:발행완료, 3:교환완료)
							goodsTicketRow.set("issue_date", goodsTicketInfo.getString("ISSUE_DT"));			//발행일시 (yyyyMMdd)
							goodsTicketRow.set("issue_time", goodsTicketInfo.getString("ISSUE_TM"));			//발행일시 (HHmmss)
							goodsTicketRow.set("expire_date", goodsTicketInfo.getString("EXP_DT"));			//만료일시 (yyyyMMdd)
							goodsTicketRow.set("use_date", goodsTicketInfo.getString("USE_DT"));				//사용일시 (yyyyMMdd)
							goodsTicketRow.set("use_time", goodsTicketInfo.getString("USE_TM"));				//사용일시 (HHmmss)
							goodsTicketOutputList.add(goodsTicketRow.toMap());
						}
					}
					bookGoodsRow.set("tickets", goodsTicketOutputList);
					outputList.add(bookGoodsRow.toMap());
				}
			}
		}
		model.addAttribute("issues", outputList);
	}	
}
