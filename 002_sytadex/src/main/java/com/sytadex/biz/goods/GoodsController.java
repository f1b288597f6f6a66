package com.sytadex.biz.goods;

import com.sytadex.biz.books.BooksService;
import com.sytadex.biz.common.CommonService;
import com.sytadex.biz.deal.DealService;
import com.sytadex.biz.manager.ManagerService;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.resolver.RequestParams;
import com.sytadex.common.util.DateUtil;
import com.sytadex.common.util.MessageUtil;
import com.sytadex.common.util.TAData;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
 * GoodsService Controller 클래스 정의
 */
@Controller
@RequestMapping("/voucher")
public class GoodsController {
	
	private static final Logger logger = LoggerFactory.getLogger(GoodsController.class);
    
	/**
	 * Channel validation, encryption and decryption of stored fields, stamp authentication and PIN
	 * generation all go through this service; the row checkChannel returns supplies a channel's
	 * send, payment and browser settings.
	 */
	@Resource(name = "commonService")
    private CommonService commonService;
	
	/**
	 * Main service: it handles the "1" side of most type branches, gift-card use for both ticket
	 * types, and shared lookups such as getTrxHis and getMultiTrxInfoForExtOrderNo whatever the
	 * trade kind.
	 */
	@Resource(name = "goodsService")
	private GoodsService myService;
	
	/**
	 * Counterpart chosen when the type flag is not "1"; its method names mirror GoodsService
	 * (registTrxHis, issueTickets, useTicket, orderCancel and so on).
	 */
	@Resource(name = "booksService")
	private BooksService booksService;

	/**
	 * Used only for reading back PINs of trades whose TRX_DIV_CD is neither "1" nor "2", and for
	 * new multi orders whose order_type is neither "1" nor "2".
	 */
	@Resource(name = "dealService")
	private DealService dealService;
	
	@Resource(name = "managerService")
	private ManagerService managerService;
	
	/**
	 * Resolves the localized suffix appended to expiry day and month counts in the goods list and
	 * detail responses.
	 */
	@Resource(name = "messageSource")
	MessageSource message;
	
	/**
	 * Static, so the value injected through any instance is shared by all of them; it is read only
	 * for the gateway return URL in orderList.
	 */
	private static Properties properties;
	
	@Resource(name = "config")
	public void setPrivateProperties(Properties privateProperties){
		
		properties = privateProperties;
	}
	
	/**
	 *  구매용 상품 목록 조회	: Main Goods List, Category Goods List 
	 * 
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/list", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void goodsList(@RequestParams TAData params, Model model) { 

		// 채널 확인
		String channelCode = params.getString("channel");
		// Validates the caller's channel before any goods are read; the returned channel row is
		// not needed in this handler.
		commonService.checkChannel(channelCode);
		
		// The whole request map is passed to the service, so main-list and category-list filtering
		// is decided there from the same parameters.
		List<TAData> goodsList = myService.getGoodsList(params);
		
		// One output map per row, in the order the service returned them; an empty result yields
		// an empty goods array.
		List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();
		for(TAData goodsInfo : goodsList) {
			TAData goodsRow = new TAData(false);
			
			// Response keys differ from column names, for example CH_GOODS_CD becomes goods_code
			// and SALES_ST_DT becomes sale_st_dt; clients depend on these key names.
			goodsRow.set("goods_code", goodsInfo.getString("CH_GOODS_CD"));
			goodsRow.set("goods_name", goodsInfo.getString("GOODS_NM"));
			goodsRow.set("price", goodsInfo.getString("GOODS_PRICE"));
			goodsRow.set("description", goodsInfo.getString("CH_GOODS_DESC"));
			goodsRow.set("description_2", goodsInfo.getString("GOODS_DESC"));
			goodsRow.set("sale_st_dt", goodsInfo.getString("SALES_ST_DT"));
			goodsRow.set("sale_en_dt", goodsInfo.getString("SALES_EN_DT"));
			goodsRow.set("image", goodsInfo.getString("IMG_URL"));
			goodsRow.set("usage", goodsInfo.getString("USE_NOTI"));
			goodsRow.set("unservice", goodsInfo.getString("UNSVC_NOTI"));
			goodsRow.set("sale_price", goodsInfo.getString("SALES_PRICE"));
			goodsRow.set("supy_price", goodsInfo.getString("SUPY_PRICE"));
			goodsRow.set("dc_rate", goodsInfo.getString("DC_RATE"));
			goodsRow.set("brand_id", goodsInfo.getString("BRND_ID"));
			
			// The display brand name wins when it is non-empty; when DISP_BRND_NM is missing or
			// empty the brand's own BRND_NM is returned instead.
			if(StringUtils.isNotEmpty(goodsInfo.getString("DISP_BRND_NM"))&&(goodsInfo.getString("DISP_BRND_NM")!=null)){
				
				goodsRow.set("brand_name", goodsInfo.getString("DISP_BRND_NM"));
			}else {
				
				goodsRow.set("brand_name", goodsInfo.getString("BRND_NM"));
			}
			
			goodsRow.set("address", goodsInfo.getString("ADDR"));
			goodsRow.set("tel", goodsInfo.getString("TEL_NO"));
			goodsRow.set("category", goodsInfo.getString("CATEGORY"));
			goodsRow.set("category_name", goodsInfo.getString("CATEGORY_NM"));
			goodsRow.set("goods_kind_cd", goodsInfo.getString("GOODS_DIV_CD"));
			// The locale depends only on the request's lang value, not on the row, so every row in
			// one response gets the same locale.
			Locale locales = null;
			
			// Mapping: ko gives Korean, ja gives Locale.JAPAN, cn or zh_CN simplified Chinese, zh
			// or zh_TW traditional Chinese, en English, th a bare Thai locale; any other or
			// missing value falls back to Korean. For example lang=zh_TW selects
			// Locale.TRADITIONAL_CHINESE and lang=fr gives Korean.
			if(StringUtils.isNotEmpty(params.getString("lang"))&&(params.getString("lang")!=null)){
				
				if(StringUtils.equals(params.getString("lang"), "ko")){
					
					locales = Locale.KOREAN;
					
				}else if(StringUtils.equals(params.getString("lang"), "ja")){
					
					// Locale.JAPAN carries a country (ja_JP), unlike the language-only locales
					// used for the other codes, so message lookup tries a ja_JP bundle before
					// falling back to ja.
					locales = Locale.JAPAN;
					
				}else if(StringUtils.equals(params.getString("lang"), "cn")||StringUtils.equals(params.getString("lang"), "zh_CN")){
					
					locales = Locale.SIMPLIFIED_CHINESE;
					
				}else if(StringUtils.equals(params.getString("lang"), "zh")||StringUtils.equals(params.getString("lang"), "zh_TW")){
					
					locales = Locale.TRADITIONAL_CHINESE;
					
				}else if(StringUtils.equals(params.getString("lang"), "en")){
					
					locales = Locale.ENGLISH;
					
				}else if(StringUtils.equals(params.getString("lang"), "th")){
					
					// java.util.Locale has no Thai constant, so the language-only locale is built
					// directly.
					locales = new Locale("th");
					
				}else{
					
					locales = Locale.KOREAN;
				}
				
			}else{
				
				locales = Locale.KOREAN;
			}
			
			// Expiry is rendered from EXPIRE_DIV_CD: "1" gives EXPIRE_DAYS followed by the
			// localized text of message key D, "2" the same count with key M, "3" the fixed
			// EXPIRE_DT. For example code "1" with EXPIRE_DAYS "30" yields expire_date "30" plus
			// the D text and exp_dt "30". Any other code leaves both values as empty strings.
			String expireDivCd = goodsInfo.getString("EXPIRE_DIV_CD");
			String expireDays = "";
			String expDt = "";
			
			if(StringUtils.equals(expireDivCd, "1")) {
				// The three-argument getMessage has no default text, so a missing D entry for the
				// resolved locale raises NoSuchMessageException unless the message source is set
				// to use codes as default messages.
				expireDays = goodsInfo.getString("EXPIRE_DAYS")+message.getMessage("D", null, locales); 
				expDt = goodsInfo.getString("EXPIRE_DAYS");
			} else if(StringUtils.equals(expireDivCd, "2")) {
				expireDays = goodsInfo.getString("EXPIRE_DAYS")+message.getMessage("M", null, locales);
				expDt = goodsInfo.getString("EXPIRE_DAYS");
			} else if(StringUtils.equals(expireDivCd, "3")) {
				expireDays = goodsInfo.getString("EXPIRE_DT");
				expDt = goodsInfo.getString("EXPIRE_DT");
			} 
			// expire_date is the display string, while exp_dt keeps the raw count or date without
			// the suffix.
			goodsRow.set("expire_div_code", expireDivCd);
			goodsRow.set("expire_date", expireDays);
			goodsRow.set("exp_dt", expDt);
			goodsRow.set("orgn_goods_code", goodsInfo.getString("ORGAN_CPN_CD"));
			goodsRow.set("goods_use_code", goodsInfo.getString("GOODS_USE_CD"));
			
			outputList.add(goodsRow.toMap());
		}
		
		// The handler returns nothing; the result reaches the client only through the goods model
		// attribute.
		model.addAttribute("goods", outputList);
	}
	
	/**
	 *  구매용 상품 전체 목록 조회
	 * 
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/all/list", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void goodsAllList(@RequestParams TAData params, Model model) { 

		// 채널 확인
		String channelCode = params.getString("channel");
		// Same channel gate as the other read endpoints.
		commonService.checkChannel(channelCode);
		
		// query_type "0" is written into the caller's parameters before the shared getGoodsList
		// call; it is the only difference in the query from /goods/list, and the service decides
		// what it selects.
		params.set("query_type", "0");
		
		List<TAData> goodsList = myService.getGoodsList(params);
		
		List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();
		// Row mapping matches goodsList except for the two stock counts added below, so a change
		// to one mapping usually needs the same change in the other.
		for(TAData goodsInfo : goodsList) {
			TAData goodsRow = new TAData(false);
			goodsRow.set("goods_code", goodsInfo.getString("CH_GOODS_CD"));
			goodsRow.set("goods_name", goodsInfo.getString("GOODS_NM"));
			goodsRow.set("price", goodsInfo.getString("GOODS_PRICE"));
			goodsRow.set("description", goodsInfo.getString("CH_GOODS_DESC"));
			goodsRow.set("description_2", goodsInfo.getString("GOODS_DESC"));
			goodsRow.set("sale_st_dt", goodsInfo.getString("SALES_ST_DT"));
			goodsRow.set("sale_en_dt", goodsInfo.getString("SALES_EN_DT"));
			goodsRow.set("image", goodsInfo.getString("IMG_URL"));
			goodsRow.set("usage", goodsInfo.getString("USE_NOTI"));
			goodsRow.set("unservice", goodsInfo.getString("UNSVC_NOTI"));
			goodsRow.set("sale_price", goodsInfo.getString("SALES_PRICE"));
			goodsRow.set("supy_price", goodsInfo.getString("SUPY_PRICE"));
			goodsRow.set("dc_rate", goodsInfo.getString("DC_RATE"));
			goodsRow.set("brand_id", goodsInfo.getString("BRND_ID"));
			
			// 전시용 브랜드명이 있으면 전시용 브랜드명을 사용한다.
			if(StringUtils.isNotEmpty(goodsInfo.getString("DISP_BRND_NM"))&&(goodsInfo.getString("DISP_BRND_NM")!=null)){
				
				goodsRow.set("brand_name", goodsInfo.getString("DISP_BRND_NM"));
			}else {
				
				goodsRow.set("brand_name", goodsInfo.getString("BRND_NM"));
			}

			goodsRow.set("address", goodsInfo.getString("ADDR"));
			goodsRow.set("tel", goodsInfo.getString("TEL_NO"));
			goodsRow.set("category", goodsInfo.getString("CATEGORY"));
			goodsRow.set("category_name", goodsInfo.getString("CATEGORY_NM"));
			// Total and remaining counts appear only in this endpoint, copied as strings from
			// GOODS_TOT_CNT and GOODS_REMAIN_CNT.
			goodsRow.set("goods_tot_cnt", goodsInfo.getString("GOODS_TOT_CNT"));
			goodsRow.set("goods_remain_cnt", goodsInfo.getString("GOODS_REMAIN_CNT"));
			goodsRow.set("goods_kind_cd", goodsInfo.getString("GOODS_DIV_CD"));
	
			Locale locales = null;
			
			// Same lang-to-locale mapping as in goodsList, repeated for each row; unknown or
			// missing codes fall back to Korean.
			if(StringUtils.isNotEmpty(params.getString("lang"))&&(params.getString("lang")!=null)){
				
				if(StringUtils.equals(params.getString("lang"), "ko")){
					
					locales = Locale.KOREAN;
					
				}else if(StringUtils.equals(params.getString("lang"), "ja")){
					
					locales = Locale.JAPAN;
					
				}else if(StringUtils.equals(params.getString("lang"), "cn")||StringUtils.equals(params.getString("lang"), "zh_CN")){
					
					locales = Locale.SIMPLIFIED_CHINESE;
					
				}else if(StringUtils.equals(params.getString("lang"), "zh")||StringUtils.equals(params.getString("lang"), "zh_TW")){
					
					locales = Locale.TRADITIONAL_CHINESE;
					
				}else if(StringUtils.equals(params.getString("lang"), "en")){
					
					locales = Locale.ENGLISH;
					
				}else if(StringUtils.equals(params.getString("lang"), "th")){
					
					locales = new Locale("th");
					
				}else{
					
					locales = Locale.KOREAN;
				}
				
			}else{
				
				locales = Locale.KOREAN;
			}
			
			// Same expiry rules: codes "1" and "2" append the D or M message text to EXPIRE_DAYS,
			// "3" copies EXPIRE_DT, and any other code leaves both values empty.
			String expireDivCd = goodsInfo.getString("EXPIRE_DIV_CD");
			String expireDays = "";
			String expDt = "";
			
			if(StringUtils.equals(expireDivCd, "1")) {
				expireDays = goodsInfo.getString("EXPIRE_DAYS")+message.getMessage("D", null, locales); 
				expDt = goodsInfo.getString("EXPIRE_DAYS");
			} else if(StringUtils.equals(expireDivCd, "2")) {
				expireDays = goodsInfo.getString("EXPIRE_DAYS")+message.getMessage("M", null, locales);
				expDt = goodsInfo.getString("EXPIRE_DAYS");
			} else if(StringUtils.equals(expireDivCd, "3")) {
				expireDays = goodsInfo.getString("EXPIRE_DT");
				expDt = goodsInfo.getString("EXPIRE_DT");
			} 
			goodsRow.set("expire_div_code", expireDivCd);
			goodsRow.set("expire_date", expireDays);
			goodsRow.set("exp_dt", expDt);
			goodsRow.set("orgn_goods_code", goodsInfo.getString("ORGAN_CPN_CD"));
			goodsRow.set("goods_use_code", goodsInfo.getString("GOODS_USE_CD"));
			
			outputList.add(goodsRow.toMap());
		}
		
		model.addAttribute("goods", outputList);
	}
		
	/**
	 *  구매용 상품 상세 조회 	: 구매 가능한 상품에 대한 상세 정보를 조회한다. 
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/detail", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void goodsDetail(@RequestParams TAData params, Model model) { 

		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		// Looks up one goods row from the request; a null result logs the requested goods_code and
		// ends the request with business error G001 before any model attribute is set.
		TAData goodsInfo = myService.getGoodsInfo(params);
		
		if(goodsInfo == null) {
			logger.warn("invalid goods code. [" + params.getString("goods_code") + "]");
			throw new ComBizException("G001");
		}
		
		// Unlike the list endpoints, each field is a top-level model attribute rather than an
		// entry in a list.
		model.addAttribute("goods_code", goodsInfo.getString("CH_GOODS_CD"));
		model.addAttribute("goods_name", goodsInfo.getString("GOODS_NM"));
		model.addAttribute("price", goodsInfo.getString("GOODS_PRICE"));
		model.addAttribute("description", goodsInfo.getString("CH_GOODS_DESC"));
		model.addAttribute("description_2", goodsInfo.getString("GOODS_DESC"));
		model.addAttribute("image", goodsInfo.getString("IMG_URL"));
		// dtl_image, brand_image and pin_div_code appear only in this detail response, not in the
		// goods lists.
		model.addAttribute("dtl_image", goodsInfo.getString("IMG_DTL_URL"));
		model.addAttribute("sale_st_dt", goodsInfo.getString("SALES_ST_DT"));
		model.addAttribute("sale_en_dt", goodsInfo.getString("SALES_EN_DT"));
		model.addAttribute("usage", goodsInfo.getString("USE_NOTI"));
		model.addAttribute("unservice", goodsInfo.getString("UNSVC_NOTI"));
		model.addAttribute("sale_price", goodsInfo.getString("SALES_PRICE"));
		model.addAttribute("supy_price", goodsInfo.getString("SUPY_PRICE"));
		model.addAttribute("dc_rate", goodsInfo.getString("DC_RATE"));
		model.addAttribute("brand_id", goodsInfo.getString("BRND_ID"));
		
		// Display brand name preferred when non-empty, as in the lists.
		if(StringUtils.isNotEmpty(goodsInfo.getString("DISP_BRND_NM"))&&(goodsInfo.getString("DISP_BRND_NM")!=null)){
			
			model.addAttribute("brand_name", goodsInfo.getString("DISP_BRND_NM"));
		}else {
			
			model.addAttribute("brand_name", goodsInfo.getString("BRND_NM"));
		}
	
		model.addAttribute("address", goodsInfo.getString("ADDR"));
		model.addAttribute("tel", goodsInfo.getString("TEL_NO"));
		model.addAttribute("category", goodsInfo.getString("CATEGORY"));
		model.addAttribute("category_name", goodsInfo.getString("CATEGORY_NM"));
		model.addAttribute("goods_kind_cd", goodsInfo.getString("GOODS_DIV_CD"));
		
		Locale locales = null;
		
		// Locale choice identical to the list handlers; a missing lang yields Korean.
		if(StringUtils.isNotEmpty(params.getString("lang"))&&(params.getString("lang")!=null)){
			
			if(StringUtils.equals(params.getString("lang"), "ko")){
				
				locales = Locale.KOREAN;
				
			}else if(StringUtils.equals(params.getString("lang"), "ja")){
				
				locales = Locale.JAPAN;
				
			}else if(StringUtils.equals(params.getString("lang"), "cn")||StringUtils.equals(params.getString("lang"), "zh_CN")){
				
				locales = Locale.SIMPLIFIED_CHINESE;
				
			}else if(StringUtils.equals(params.getString("lang"), "zh")||StringUtils.equals(params.getString("lang"), "zh_TW")){
				
				locales = Locale.TRADITIONAL_CHINESE;
				
			}else if(StringUtils.equals(params.getString("lang"), "en")){
				
				locales = Locale.ENGLISH;
				
			}else if(StringUtils.equals(params.getString("lang"), "th")){
				
				locales = new Locale("th");
				
			}else{
				
				locales = Locale.KOREAN;
			}
			
		}else{
			
			locales = Locale.KOREAN;
		}
		
		// Expiry follows the same three codes as the lists; for EXPIRE_DIV_CD "2" with EXPIRE_DAYS
		// "6" the result is "6" plus the M message text, with exp_dt "6".
		String expireDivCd = goodsInfo.getString("EXPIRE_DIV_CD");
		String expDt = "";
		String expireDays = "";
		if(StringUtils.equals(expireDivCd, "1")) {
			expireDays = goodsInfo.getString("EXPIRE_DAYS") + message.getMessage("D", null, locales);
			expDt = goodsInfo.getString("EXPIRE_DAYS");
		} else if(StringUtils.equals(expireDivCd, "2")) {
			expireDays = goodsInfo.getString("EXPIRE_DAYS") + message.getMessage("M", null, locales);
			expDt = goodsInfo.getString("EXPIRE_DAYS");
		} else if(StringUtils.equals(expireDivCd, "3")) {
			expireDays = goodsInfo.getString("EXPIRE_DT");
			expDt = goodsInfo.getString("EXPIRE_DT");
		}

		model.addAttribute("expire_div_code", expireDivCd);
		model.addAttribute("expire_date", expireDays);
		model.addAttribute("exp_dt", expDt);
		
		model.addAttribute("orgn_goods_code", goodsInfo.getString("ORGAN_CPN_CD"));
		model.addAttribute("brand_image", goodsInfo.getString("BRND_IMG_URL"));
		model.addAttribute("goods_use_code", goodsInfo.getString("GOODS_USE_CD"));
		// PIN_NO_CRTE_DIV_CD is the same column the coupon-sending handlers check before deciding
		// whether to generate a PIN.
		model.addAttribute("pin_div_code", goodsInfo.getString("PIN_NO_CRTE_DIV_CD"));
	}

	/**
	 * 구매(주문접수)  : 구매정보를 등록하고 주문번호를 반환한다. 
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/order", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void order(@RequestParams TAData params, Model model) { 

		// 채널 확인
		String channelCode = params.getString("channel");
		// The channel row is kept here because its SEND_YN and SEND_DIV_CD decide how the coupon
		// is delivered.
		TAData chInfo = commonService.checkChannel(channelCode);
		
		TAData trxHis = null;
		String orderType = params.getString("order_type");
		
		// Delivery type comes only from the channel: SEND_YN "Y" copies SEND_DIV_CD, anything
		// else, null included, gives "0". Goods-level send settings are not consulted here, unlike
		// sendCoupon.
		String sendYn = chInfo.getString("SEND_YN");
		
		String sendType = "";
		if(StringUtils.equals(sendYn, "Y")) {
			sendType = chInfo.getString("SEND_DIV_CD");
		} else {
			sendType = "0";
		}
		
		// buyer_name is replaced in place by its encrypted form, so the services receive only the
		// encrypted value.
		params.set("buyer_name", commonService.getEncStr(params.getString("buyer_name")));
		
		params.set("send_type", sendType);	//발송(문자/이메일) 관련
		
		/**
		 * 일단상품과 볶상품을 구분한다.
		 * **/
		if(StringUtils.equals(orderType, "1")){
			
			trxHis = myService.registTrxHis(params);
		}else {
			
			trxHis = booksService.registTrxHis(params);
		}
		
		// TRX_NO of the new trade is the order number later calls use; result, for instance,
		// passes it back into issue under order_no.
		model.addAttribute("order_no", trxHis.getString("TRX_NO"));
	}
	
	/**
	 * 발급 : 구매 완료된 상품에 대한 쿠폰을 발급한다. 
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/issue", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void issue(@RequestParams TAData params, Model model) { 
		
		// 채널 확인
		String channelCode = params.getString("channel");
		// When result invokes this method, params is the map built there, so the channel checked
		// is the trade's stored CH_CD rather than a request value.
		commonService.checkChannel(channelCode);
		
		// The trade is read from the request and checked with mode "1" before anything is issued;
		// orderCancel uses the same check with mode "2".
		TAData trxHis = myService.getTrxHis(params);
		// 요청가능한 상태인지 여부를 체크한다.
		myService.checkTrxHis(trxHis, "1");
		
		List<TAData> tickets = null;
		// Branching uses the stored TRX_DIV_CD, not a request flag, so the caller cannot choose
		// the issuing service: "1" goes to GoodsService, any other value to BooksService.
		if(StringUtils.equals(trxHis.getString("TRX_DIV_CD"), "1")){	
		
			/**
			 * 일반상품 발급
			 * **/
			tickets = myService.issueTickets(params, trxHis);	//쿠폰발급
		}else {
			
			/**
			 * 볶상품 발급
			 * **/
			tickets = booksService.issueTickets(params, trxHis);
		}
		
		logger.debug("티켓 갯수 : [" + tickets.size() + "]");
		
		// Only ticket_no is exposed per issued ticket; PINs and short URLs are not part of this
		// response.
		List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();
		for(TAData ticketInfo : tickets) {
			TAData ticketRow = new TAData(false);
			ticketRow.set("ticket_no", ticketInfo.getString("TICKET_NO"));
			outputList.add(ticketRow.toMap());
		}
		
		// When called from result, this tickets attribute lands in the same model as the redirect
		// built there.
		model.addAttribute("tickets", outputList);
	}
	
	/**
	 *  결제 요청 
	 */
	@RequestMapping(value="/goods/payment/preproc", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void orderList(@RequestParams TAData params, Model model) { 
		
		// 채널 확인
		String channelCode = params.getString("channel");
		// The channel row supplies PAY_CD, CH_CD and EN_DT for the gateway fields below.
		TAData chInfo = commonService.checkChannel(channelCode);
		
		// The trade is loaded here only to read TRX_DIV_CD, which picks the service that lists the
		// rows to pay.
		TAData trxHis = myService.getTrxHis(params);
		
		List<TAData> trxPayHis = null;
		
		// TRX_DIV_CD "1" reads pending rows from GoodsService, any other value from BooksService;
		// the first row then supplies the trade number, total amount and buyer for the gateway.
		if(StringUtils.equals(trxHis.getString("TRX_DIV_CD"), "1")){	
		
			/**
			 * 결제 대상 내역들을 모두 가져온다.
			 * **/
			trxPayHis = myService.getBefPayTrxHis(params);
		}else {
			
			/**
			 * 결제 대상 내역들을 모두 가져온다.
			 * **/
			trxPayHis = booksService.getPayBookTrxHis(params);
		}
		
		// Both updates run before the PG code check below, so a request rejected there with C999
		// has already passed through them.
		myService.updatePayReqDt(params);
		
		myService.updatePayResultRtnUrl(params);
		
		// get(0) needs at least one payable row; an empty list throws IndexOutOfBoundsException
		// here.
		String goodsNm = trxPayHis.get(0).getString("GOODS_NM");
		
		// Several rows shorten the product name to the first name plus a count of the rest: with
		// three rows whose first GOODS_NM is "Latte", PRDT_NM becomes "Latte외2개".
		if(trxPayHis.size() > 1) {
			goodsNm = goodsNm + "외" + (trxPayHis.size() - 1) + "개";
		}
		
		// A blank PAY_CD means the channel has no gateway service code; the request stops with
		// C999 and the channel code is logged.
		String payPgSvcCd = chInfo.getString("PAY_CD");
		
		if(StringUtils.isBlank(payPgSvcCd)) {
			logger.error("PG 결제코드가 정의되지 않았습니다.[" + chInfo.getString("CH_CD") + "]");
			
			throw new ComBizException("C999");
		}
		
		// The buyer identifier sent to the gateway is the first row's BUYER_NM when non-empty,
		// otherwise its CUST_ID.
		String custInfo = "";
		
		if(StringUtils.isEmpty(trxPayHis.get(0).getString("BUYER_NM"))){
			
			custInfo = trxPayHis.get(0).getString("CUST_ID");
		}else {
			
			custInfo = trxPayHis.get(0).getString("BUYER_NM");
		}
		
		// SUB_DATA joins the first four characters, the next two and the rest of EN_DT with
		// hyphens: an EN_DT of "12345678" gives "1234-56-78". A null EN_DT gives the text
		// null-null-null, since StringUtils.substring returns null for null and concatenation
		// prints it.
		String subData = StringUtils.substring(chInfo.getString("EN_DT"), 0, 4) + "-" + 
						 StringUtils.substring(chInfo.getString("EN_DT"), 4, 6) + "-" + 
						 StringUtils.substring(chInfo.getString("EN_DT"), 6);
		model.addAttribute("SVC_CD", payPgSvcCd);
		model.addAttribute("TRX_NO", trxPayHis.get(0).getString("TRX_NO")); //결제대상주문번호(주문번호)
		model.addAttribute("PRDT_NM", goodsNm); //상품명
		model.addAttribute("PAY_AMT", trxPayHis.get(0).getString("TOT_PAY_AMT")); //총결제금액
		model.addAttribute("BUYER_ID", custInfo); // 구매자명 또는 CUST_ID
		// The return URL is the config property pay.pg.voucher.rtnurl read from the static
		// properties field; a missing key gives null.
		model.addAttribute("RETURN_URL", properties.getProperty("pay.pg.voucher.rtnurl")); // 결제결과 전달 URL(BACK URL)
		model.addAttribute("SUB_DATA", subData); // 채널 종료일 yyyy-mm-dd
	}

	/**
	 *  결제 결과
	 */
	@RequestMapping(value="/goods/payment/result")
	public void result(@RequestParams TAData params, Model model) throws Exception { 
		
		// 결과입수
		String result = params.getString("result");
		
		// Reads result, trxNo, payNo and, when result is not Okay, resCd and resMsg; unlike the
		// other handlers this one has no channel check and no produces restriction.
		logger.debug("결과 : [" + result + "]");
		 
		// These values are set along the way so that the redirect at the end can still be built
		// after an exception.
		String redirectUrl = "";
		String resCd = "";
		String resMsg = "";
		// comma is cleared on the last iteration of the join loop so the joined lists carry no
		// trailing separator.
		String comma = ",";
		String shortData = "";
		String issueNo = "";
		
		// Every failure inside the try becomes a result code rather than an error response: a
		// ComBizException supplies its own code, anything else maps to E999.
		try {
			// 결과가 없는 경우 오류
			if(StringUtils.isBlank(result)) {
				// A blank result switches the target to the failure page before throwing G101, so
				// the catch block still redirects there.
				redirectUrl = "/jsp/payFailure.jsp";	//추후 변경하기
				
				logger.error("거래내역이 존재하지 않습니다.[" + params.getString("order_no") + "]");
				throw new ComBizException("G101");	//추후 에러 변경하기
			}
			
			// The gateway's trxNo is copied to order_no so the trade lookups below receive it
			// under that key.
			params.set("order_no", params.getString("trxNo"));
			
			// A missing trade also ends at the failure page with G101.
			TAData trxHis = myService.getAftTrxHis(params);
			
			if(trxHis == null) {
				redirectUrl = "/jsp/payFailure.jsp";
				
				logger.error("거래내역이 존재하지 않습니다.[" + params.getString("order_no") + "]");
				throw new ComBizException("G101");
			}
			
			// From here the trade's own RTN_URL is the target; if it is blank, each branch below
			// swaps in the failure page.
			redirectUrl = trxHis.getString("RTN_URL");
			
			List<TAData> trxPayHis = null;
			List<TAData> paymentsList = new ArrayList<TAData>();
			TAData payParams = null;
			TAData issueParams = null;
			
			// Only the exact text Okay counts as success; any other value, different
			// capitalization included, takes the failure branch with the gateway's resCd and
			// resMsg.
			if(StringUtils.equals("Okay", result)) {
				resCd = "0000";
				resMsg = "정상";
				
				// PAY_STAT "2" is stored on success and "9" on failure, both through
				// updatePayResult at the end of the try.
				trxHis.set("PAY_STAT", "2");
				
				// One row per paid item. The loop adds a payments entry for every row but rebuilds
				// issueParams each time, so the channel, cid, order_no and payment_amt passed to
				// issue come from the last row.
				trxPayHis = myService.getPayTrxHis(params);
				
				// 쿠폰발급
				
				for(TAData issueInfo : trxPayHis) {
					
					issueParams = new TAData();
					
					issueParams.set("channel", issueInfo.getString("CH_CD"));
					issueParams.set("cid", issueInfo.getString("CUST_ID"));
					issueParams.set("order_no", issueInfo.getString("TRX_NO"));
					issueParams.set("payment_amt", issueInfo.getString("TOT_PAY_AMT"));
					
					// payments 정보 매핑
					payParams = new TAData(); 
					
					// payment_no is left empty in every entry; the gateway's payNo is stored on
					// the trade as PAY_NO instead.
					payParams.set("payment_id", issueInfo.getString("PAY_ID"));
					payParams.set("amount", issueInfo.getString("INDVL_PAY_AMT"));
					payParams.set("payment_no", "");
					
					paymentsList.add(payParams);
				}
		
				redirectUrl =  StringUtils.isNotBlank(redirectUrl) ? redirectUrl : "/jsp/payFailure.jsp";	//추후 변경하기
				
				// The payments list is attached after the loop, so it holds an entry for every
				// paid row.
				issueParams.set("payments", paymentsList);
				
				// Calls the issue handler method directly with the built parameters, so its
				// channel check, trade state check and ticket issuing run inside this try; a
				// failure there becomes a result code in the catch blocks and updatePayResult is
				// skipped.
				issue(issueParams, model);	// 쿠폰발급 호출
				
				// Issued rows are read back from the service matching TRX_DIV_CD to collect
				// SHORT_URL and ISSUE_NO.
				if(StringUtils.equals(trxHis.getString("TRX_DIV_CD"), "1")){	
					
					/**
					 * 발급내역 가져오기
					 * 
					 * **/
					trxPayHis = myService.getPayAftTicketHis(trxHis);
				}else {
					
					trxPayHis = booksService.getPayAftBookIuusetHis(trxHis);
				}
				
				logger.debug("발급내역 건수 : [" + trxPayHis.size() + "]");
				
				// Joins the values with commas: for three rows with short URLs a, b and c,
				// shortData becomes "a,b,c".
				for(int i = 0; i < trxPayHis.size(); i++) {
					if(i == trxPayHis.size() - 1) {
						comma = "";
					}
					
					shortData += trxPayHis.get(i).getString("SHORT_URL") + comma;
					issueNo += trxPayHis.get(i).getString("ISSUE_NO") + comma;
				}
						
				logger.debug("shortData : ["+ shortData + "]" );
			} else {
				redirectUrl =  StringUtils.isNotBlank(redirectUrl) ? redirectUrl : "/jsp/payFailure.jsp";	//추후 변경하기
				// The gateway's resCd and resMsg are passed through to the redirect and also
				// stored on the trade as ERR_CD and ERR_MSG.
				resCd = params.getString("resCd");
				resMsg = params.getString("resMsg");

				trxHis.set("ERR_CD", resCd);
				trxHis.set("ERR_MSG", resMsg);
				trxHis.set("PAY_STAT", "9");
			}
			
			// paymentsNo 셋팅
			trxHis.set("PAY_NO", params.getString("payNo"));
			
			
			// Persists PAY_STAT, PAY_NO and, on failure, the error fields; it runs only when
			// nothing earlier in the try threw.
			myService.updatePayResult(trxHis);
		} catch(ComBizException e) {
			// Business errors keep their own code; MessageUtil.prop supplies the text for that
			// code.
			resCd = e.getErrorCode();
			resMsg = MessageUtil.prop(e.getErrorCode());
			
		} catch(Exception e) {
			// Unexpected errors are logged with the stack trace and reported as E999.
			logger.error("시스템 오류 발생 !", e);
			resCd = "E999";
			resMsg = MessageUtil.prop("E999");
		}
		
		// Parameters start with ? unless the target URL already contains one, in which case & is
		// used; a target ending in ?x=1 gets &resCd=... appended.
		String delimiter = "?";
		if(StringUtils.indexOf(redirectUrl, "?") > -1) {
			delimiter = "&";
		}
		
		// Only resMsg is URL-encoded as UTF-8; trxNo, issueNo and shortUrl are appended as they
		// are, and issueNo and shortUrl stay empty strings unless the success branch finished its
		// join loop.
		String redirect = "redirect:" + redirectUrl 
				+ delimiter + "resCd="  + resCd
				+ "&resMsg="  + URLEncoder.encode(resMsg,"UTF-8") 
				+ "&trxNo=" + params.getString("trxNo")
				+ "&issueNo=" + issueNo
				+ "&shortUrl=" + shortData;
		
		logger.debug("redirect [" + redirect + "]");
		// The redirect: string is handed back as a model attribute named redirect rather than as a
		// view name, since the method returns void.
		model.addAttribute("redirect", redirect);
	}
	
	/**
	 * 쿠폰 목록 조회	: 사용자가 보유한 쿠폰 대한 정보를 조회한다. 
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/issue/list", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void issueList(@RequestParams TAData params, Model model) { 

		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		// The service selects the caller's tickets from the request; each becomes one entry under
		// tickets.
		List<TAData> issueList = myService.getTicketList(params);
		
		List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();
		for(TAData issueHis : issueList) {
			TAData issueRow = new TAData(false);
			
			issueRow.set("ticket_no", issueHis.getString("TICKET_NO"));
			issueRow.set("auth_no", issueHis.getString("AUTH_NO"));
			// ext_issue_no is copied as stored here, whereas issueDetail decrypts the same column
			// before returning it.
			issueRow.set("ext_issue_no", issueHis.getString("EXT_ISSUE_NO"));
			
			issueRow.set("goods_code", issueHis.getString("CH_GOODS_CD"));
			issueRow.set("goods_name", issueHis.getString("GOODS_NM"));
			issueRow.set("price", issueHis.getString("GOODS_PRICE"));
			issueRow.set("image", issueHis.getString("IMG_URL"));
			
			issueRow.set("brand_id", issueHis.getString("BRND_ID"));
			// brand_name here always comes from BRND_NM; the display-name preference of the goods
			// endpoints is not applied to this list.
			issueRow.set("brand_name", issueHis.getString("BRND_NM"));
			issueRow.set("brand_image", issueHis.getString("BRND_IMG_URL"));
			issueRow.set("category", issueHis.getString("CATEGORY"));
			issueRow.set("category_name", issueHis.getString("CATEGORY_NM"));
			//brand_category			-> Category에 표시 하는 것이 아닌 브랜드에서 내려오는 카테고리	
			issueRow.set("brand_category", issueHis.getString("BRND_CATEGORY"));
			//brand_category_name		-> 세부 카테고리
			issueRow.set("brand_category_name", issueHis.getString("BRND_CATEGORY_NM"));
			
			issueRow.set("issue_date", issueHis.getString("ISSUE_DT"));
			issueRow.set("issue_time", issueHis.getString("ISSUE_TM"));
			issueRow.set("expire_date", issueHis.getString("EXP_DT"));
			
			issueRow.set("address", issueHis.getString("ADDR"));
			issueRow.set("tel", issueHis.getString("TEL_NO"));
			issueRow.set("latitude", issueHis.getString("LATI"));
			issueRow.set("longitude", issueHis.getString("LONGI"));
			issueRow.set("goods_kind_cd", issueHis.getString("GOODS_KIND_CD"));	//상품구분코드
			issueRow.set("goods_use_cd", issueHis.getString("GOODS_USE_CD"));	//상품사용코드
			
			outputList.add(issueRow.toMap());
		}
		
		model.addAttribute("tickets", outputList);
	}
	
	/**
	 *  쿠폰 상세 조회	: 1종의 쿠폰에 대한 상세 정보를 조회한다. 
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/issue/detail", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void issueDetail(@RequestParams TAData params, Model model) { 

		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		// 쿠폰정보조회
		TAData issueHis = myService.getTicketHis(params);
		
		// A missing ticket stops the request with G201, logging the requested ticket_no.
		if(issueHis == null) {
			logger.warn("Not found ticket. [" + params.getString("ticket_no") + "]");
			throw new ComBizException("G201");
		}
		
		model.addAttribute("ticket_no", issueHis.getString("TICKET_NO"));
		model.addAttribute("auth_no", issueHis.getString("AUTH_NO"));
		model.addAttribute("goods_code", issueHis.getString("CH_GOODS_CD"));
		model.addAttribute("goods_name", issueHis.getString("GOODS_NM"));
		model.addAttribute("price", issueHis.getString("GOODS_PRICE"));
		// In this response description comes from GOODS_DESC and description_2 from CH_GOODS_DESC,
		// the opposite pairing from the goods list and detail endpoints.
		model.addAttribute("description", issueHis.getString("GOODS_DESC"));
		model.addAttribute("description_2", issueHis.getString("CH_GOODS_DESC"));
		model.addAttribute("image", issueHis.getString("IMG_URL"));
		model.addAttribute("image_detail", issueHis.getString("IMG_DTL_URL"));
		// The price here reads SALE_PRICE, a different column name from the SALES_PRICE used by
		// the goods endpoints.
		model.addAttribute("sale_price", issueHis.getString("SALE_PRICE"));
		model.addAttribute("dc_rate", issueHis.getString("DC_RATE"));
		model.addAttribute("usage", issueHis.getString("USE_NOTI"));
		model.addAttribute("unservice", issueHis.getString("UNSVC_NOTI"));
		
		model.addAttribute("brand_id", issueHis.getString("BRND_ID"));
		
		// Display brand name preferred when non-empty, as in goodsDetail.
		if(StringUtils.isNotEmpty(issueHis.getString("DISP_BRND_NM"))&&(issueHis.getString("DISP_BRND_NM")!=null)){
				
			model.addAttribute("brand_name", issueHis.getString("DISP_BRND_NM"));
		}else {
				
			model.addAttribute("brand_name", issueHis.getString("BRND_NM"));
		}
		
		model.addAttribute("brand_image", issueHis.getString("BRND_IMG_URL"));
		model.addAttribute("category", issueHis.getString("CATEGORY"));
		model.addAttribute("category_name", issueHis.getString("CATEGORY_NM"));
		//brand_category			-> Category에 표시 하는 것이 아닌 브랜드에서 내려오는 카테고리
		model.addAttribute("brand_category", issueHis.getString("BRND_CATEGORY"));
		//brand_category_name		-> 세부 카테고리
		model.addAttribute("brand_category_name", issueHis.getString("BRND_CATEGORY_NM"));
		model.addAttribute("issue_date", issueHis.getString("ISSUE_DT"));
		model.addAttribute("issue_time", issueHis.getString("ISSUE_TM"));
		model.addAttribute("expire_date", issueHis.getString("EXP_DT"));
		
		model.addAttribute("address", issueHis.getString("ADDR"));
		model.addAttribute("tel", issueHis.getString("TEL_NO"));
		model.addAttribute("latitude", issueHis.getString("LATI"));
		model.addAttribute("longitude", issueHis.getString("LONGI"));
		model.addAttribute("etc_info", issueHis.getString("ETC_INFO"));
		
		model.addAttribute("stat_cd", issueHis.getString("STAT_CD"));	//상태코드
		// The stored external issue number is decrypted through CommonService before it is
		// returned.
		model.addAttribute("ext_issue_no", commonService.getDecStr(issueHis.getString("EXT_ISSUE_NO")));	//발행번호 (핀번호)
		model.addAttribute("orgn_goods_cd", issueHis.getString("ORGAN_CPN_CD"));	// 원상품코드
		model.addAttribute("goods_kind_cd", issueHis.getString("GOODS_KIND_CD"));	// 상품구분코드
		model.addAttribute("use_date", issueHis.getString("USE_DT"));	// 사용일자		기프트카드용 정보
		model.addAttribute("use_time", issueHis.getString("USE_TM"));	// 사용시간	기프트카드용 정보
		model.addAttribute("goods_use_cd", issueHis.getString("GOODS_USE_CD"));	// 상품사용코드	
		model.addAttribute("short_url", issueHis.getString("SHORT_URL")); // 단축URL
		
		model.addAttribute("isu_nm", issueHis.getString("ISU_NM")); // 구분자
	}
	
	/**
	 * 쿠폰 사용   : 매장에서 상태를 확인하고 사용처리를 진행한다.(포스기에서 사용처리) 
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/issue/use", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void use(@RequestParams TAData params, Model model) { 

		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		// ticket_type "1" selects GoodsService for ordinary use, any other value BooksService.
		String ticketType = params.getString("ticket_type");
		
		// deal_yn is forced to N for this endpoint, whatever the client sent.
		params.set("deal_yn", "N");
		
		TAData result = null;
		
		if(StringUtils.equals(ticketType, "1")) {
			
			logger.debug("상품 구분 코드 : [" + params.getString("goods_div_cd") + "]");
			
			// goods_div_cd "2" routes to giftUse on GoodsService in both ticket_type branches, and
			// such requests return no stamp or merchant fields.
			if(StringUtils.equals(params.getString("goods_div_cd"), "2")) {

				// Mode "1" is what this endpoint passes to the use calls; the admin endpoint
				// passes "3" and the external use endpoints "5".
				myService.giftUse("1", params);
			} else {
				
				/**
				 * 상품
				 * **/
				result = myService.useTicket("1", params);
				
				// The service result supplies stamp, brand and merchant values, renamed to
				// snake_case keys such as brandName to brand_name.
				model.addAttribute("stamp", result.getString("stamp"));	
				model.addAttribute("brand", result.getString("brand"));
				model.addAttribute("brand_name", result.getString("brandName"));
				model.addAttribute("merchant", result.getString("merchant"));
				model.addAttribute("merchant_name", result.getString("merchantName"));
			}
		} else {
			
			logger.debug("상품 구분 코드 : [" + params.getString("goods_div_cd") + "]");
			
			if(StringUtils.equals(params.getString("goods_div_cd"), "2")) {

				myService.giftUse("1", params);
			} else {
				
				/**
				 * 볶상품
				 * **/
				result = booksService.useTicket("1", params);
				
				model.addAttribute("stamp", result.getString("stamp"));	
				model.addAttribute("brand", result.getString("brand"));
				model.addAttribute("brand_name", result.getString("brandName"));
				model.addAttribute("merchant", result.getString("merchant"));
				model.addAttribute("merchant_name", result.getString("merchantName"));
			}
		}
	}
	
	/**
	 * 사용취소 신청  : 쿠폰 사용취소시 본사에 신청한다. 
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/issue/cancelApp", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void applicationCancel(@RequestParams TAData params, Model model) { 
		
		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		// USE_DIV_CD "3" is the value this controller sets for client-requested cancels; the
		// forced cancel endpoints set "5".
		params.set("USE_DIV_CD", "3");
		
		// Routing uses the request's ticket_type, not a stored trade kind.
		if(StringUtils.equals(params.getString("ticket_type"), "1")) {
			
			/**
			 * 일반상품
			 * **/
			myService.orderCancelApplication(params);
		} else {
			
			/**
			 * 볶상품
			 * **/
			booksService.orderCancelApplication(params);
		}
	}
	
	/**
	 * 주문취소 (= 구매취소)   : 상태 체크 및 쿠폰 취소 후  결제 금액을 취소한다.
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/order/cancel", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void orderCancel(@RequestParams TAData params, Model model) { 
		
		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		// Loads the trade that the state check, USE_DIV_CD "3" and the dispatch on the stored
		// TRX_DIV_CD below all work on.
		TAData trxHis = myService.getTrxHis(params);
		// 요청가능한 상태인지 여부를 체크한다.
		myService.checkTrxHis(trxHis, "2");
	
		params.set("USE_DIV_CD", "3");

		if(StringUtils.equals(trxHis.getString("TRX_DIV_CD"), "1")){
			
			/**
			 * 일반상품
			 * **/
			myService.orderCancel(params, trxHis);
		}else {
			
			booksService.orderCancel(params, trxHis);
		}
	}
	
	/**
	 * 발급취소   : 쿠폰 발급을 취소한다.
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/issue/cancel", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void issueCancel(@RequestParams TAData params, Model model) {
		
		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		// Always handled by GoodsService with mode "3", with no ticket_type branch;
		// issueCancelCoupon is the variant that routes book tickets separately with mode "5".
		myService.issueCancel("3", params);
	}
	
	/**
	 * 일시중지   : 쿠폰을 일시중지한다.
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/issue/pause", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void pause(@RequestParams TAData params, Model model) {
		
		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		// Suspension is delegated entirely to the service after the channel check.
		myService.pause(params);
	}
	
	/**
	 * 발급내역 사용 취소  : 발급완료된 내역(유효기간 내)에서 사용완료 쿠폰을 사용 취소한다.
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/issue/use/cancel", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void issueUseCancel(@RequestParams TAData params, Model model) { 

		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		// ticket_type picks the service; within each, goods_div_cd "2" takes the gift-card cancel
		// path and any other value the ordinary use cancel, both with mode "3".
		String ticketType = params.getString("ticket_type");
		
		TAData result = null;
		
		logger.debug("상품 구분 코드 : [" + params.getString("goods_div_cd") + "]");
		
		TAData brndInfo = null;
		
		if(StringUtils.equals(ticketType, "1")) {
			
			// With deal_yn "Y" the channel goods code is looked up from the ticket and stored as
			// CH_GOODS_CD; unlike useProc there is no fallback to the other service.
			if(StringUtils.equals(params.getString("deal_yn"), "Y")){

				brndInfo = myService.getBrndInfoByTicketNo(params);
				
				params.set("CH_GOODS_CD", brndInfo.getString("CH_GOODS_CD"));
			}
			
			if(StringUtils.equals(params.getString("goods_div_cd"), "2")) {
				
				/**
				 * 기프트카드
				 * **/
				result = myService.giftUseCancelTicket("3", params);
			} else {
				
				/**
				 * 상품 사용취소
				 * **/
				myService.useCancelTicket("3", params);
			}
		} else {
			
			// Same deal lookup, through BooksService.
			if(StringUtils.equals(params.getString("deal_yn"), "Y")){
				
				brndInfo = booksService.getBrndInfoByTicketNo(params);
				
				params.set("CH_GOODS_CD", brndInfo.getString("CH_GOODS_CD"));
			}
			
			if(StringUtils.equals(params.getString("goods_div_cd"), "2")) {
				
				/**
				 * 기프트카드
				 * **/
				result = booksService.giftUseCancelTicket("3", params);
			} else {
				
				/**
				 * 볶상품 사용취소
				 * **/
				booksService.useCancelTicket("3", params);
			}
		}
	}
	
	/**
	 * 쿠폰 재전송   : 쿠폰정보 문자, 이메일로 재전송한다. 
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/resend", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void resend(@RequestParams TAData params, Model model) {
		
		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		// Resending by SMS or email is delegated wholly to the service.
		myService.resend(params);
	}
	
	/**
	 * 인증번호 문자 발송    : 인증번호를 문자로 발송한다. 
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/auth/send", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void authSend(@RequestParams TAData params, Model model) { 

		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		// Sending the authentication number is delegated to the service after the channel check.
		myService.authSend(params);
	}

	/**
	 * 인증번호 확인    : 인증번호를 확인한다. 
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/auth/confirm", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void authCifm(@RequestParams TAData params, Model model) { 

		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		// The service alone decides whether the submitted authentication number matches.
		myService.authConfirm(params);
	}
	
	/**
	 * 쿠폰사용   : 사용가능 확인, 인증 여부 확인은 하지 않고 사용 처리만 한다.
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/admin/use", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void useProc(@RequestParams TAData params, Model model) { 
		
		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		TAData brndInfo = null;
		
		// For deal_yn "Y" the ticket's brand row is looked up in GoodsService first and in
		// BooksService when that returns null; its CH_GOODS_CD then replaces goods_code in the
		// request.
		if(StringUtils.equals(params.getString("deal_yn"), "Y")){

			brndInfo = myService.getBrndInfoByTicketNo(params);
			
			if(brndInfo == null) {
				
				brndInfo = booksService.getBrndInfoByTicketNo(params);
			}
			
			params.set("goods_code", brndInfo.getString("CH_GOODS_CD"));
		}
		
		// Mode "3" is used for every call in this handler, versus "1" in use and "5" in the
		// external use endpoints.
		String ticketType = params.getString("ticket_type");
		
		/*****
		 * 상품 구분별 사용 처리 분기 (기프트카드 = goods_div_cd 2)
		 * ******/
		if(StringUtils.equals(ticketType, "1")) {
			
			logger.debug("상품 구분 코드 : [" + params.getString("goods_div_cd") + "]");
			
			if(StringUtils.equals(params.getString("goods_div_cd"), "2")) {
				
				myService.giftUse("3", params);	//기프트카드 사용 프로세스
			}else {
				
				myService.useTicket("3", params);
			}	
			
		}else {
			
			logger.debug("상품 구분 코드 : [" + params.getString("goods_div_cd") + "]");
			
			if(StringUtils.equals(params.getString("goods_div_cd"), "2")) {
				
				myService.giftUse("3", params);	//기프트카드 사용 프로세스
			}else {
				
				booksService.useTicket("3", params);
			}
		}		
	}
	
	/**
	 * 유효기간 연장 신청 :  유효기간 연장을 신청한다.
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/expdate/extension", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void extension(@RequestParams TAData params, Model model) {

		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		// The same mode "3" goes to whichever service ticket_type selects.
		String useType = "3";
		
		String ticketType = params.getString("ticket_type");
		
		if(StringUtils.equals(ticketType, "1")) {
			/**
			 * 일반상품 유효기간 연장
			 * **/
			myService.extension(useType, params);
		} else {
			/**
			 * 볶상품 유효기간 연장
			 * **/
			booksService.extension(useType, params);
		}
	}
	
	/**
	 * 쿠폰 발송 (Prepaid거래 생성, 쿠폰발송)   : 쿠폰 구매 후 외부채널에 쿠폰 정보를 발행한다. 
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/sendCoupon", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void sendCoupon(@RequestParams TAData params, Model model) { 
		
		// 채널 확인
		String channelCode = params.getString("channel");
		// The channel row is kept for its send settings, which take priority over the goods' own
		// settings below.
		TAData chInfo = commonService.checkChannel(channelCode);
		
		// 채널거래번호로 거래 내역을 조회한다.
		TAData trxHis = myService.getTrxInfoForExtOrderNo(params);
		
		// The external trx_no is looked up in GoodsService first, then in BooksService; a trade
		// found in either makes the call idempotent and skips issuing.
		if(trxHis == null) {
			
			logger.debug("단일상품 내역이 존재하지 않아, 볶상품으로도 한번 더 조회한다.");
			
			trxHis = booksService.getTrxInfoForExtOrderNo(params);
		}
		
		List<TAData> trxInfo = null ;
		
		String trxNo = "";
		
		String bookIssueNo = "";
		
		// 채널거래번호의 기존 거래가 없으면 새로운 거래를 발생시킨다.
		if(trxHis == null) {
			
			// New-issue path: find the goods, check the sale window and sales policy, assemble
			// orderParam, then register and issue in one service call.
			logger.debug("동일한 trx_no가 존재하지 않기 때문에 신규로 발급 처리 한다.");
			
			String order_type			=  "";
			
			TAData goodsInfo = null;
			
			// 구매제한 체크를 위해 상품정보를 조회한다. (판매가능한 상품만 조회함)
			params.set("GOODS_STAT_CD", "1");
			// GOODS_STAT_CD "1" is written into the request before the lookup so only goods in
			// that status match; the fallbacks are the goods-code mapping lookup and then book
			// goods.
			goodsInfo = myService.getGoodsInfo(params);
			
			// 등록하지 않은 상품이 발급요청된다면 매핑테이블을 뒤져보자.
			if(goodsInfo == null) {
				goodsInfo = myService.getMappingGoodsCd(params);
			}
			
			TAData bookGoodsInfo = null;
			
			if(goodsInfo == null) {
				bookGoodsInfo = booksService.getBooksInfo(params);	
			}
				
			// Neither source knowing the code ends the request with G001.
			if(goodsInfo == null && bookGoodsInfo == null) {
				throw new ComBizException("G001");
			}
			
			// These defaults stay zero or empty where a path does not set them; giftUsePsblAmt is
			// set only for ordinary goods, so book orders carry zero gift amounts.
			long	salePrice 			=  0;
			long 	giftUsePsblAmt = 0;
			String code = "";
			String goodsSendYn = "";
			String goodsSendDivCd = "";
			
			// today comes from DateUtil and is compared as an integer with the sale dates.
			String today = DateUtil.getCurrentDate();
			
			if(goodsInfo != null) {
				
				// The sale window is inclusive at both ends: a start later than today or an end
				// earlier than today throws G102, so a window that starts and ends today still
				// sells. Non-numeric date text makes parseInt throw NumberFormatException.
				if(Integer.parseInt(goodsInfo.getString("SALES_ST_DT")) > Integer.parseInt(today)
						||Integer.parseInt(goodsInfo.getString("SALES_EN_DT")) < Integer.parseInt(today)){
					
					System.out.println("판매기간이 지났습니다.");
					throw new ComBizException("G102");
				}
				
				// order_type "1" sends the order through GoodsService and enables the PIN
				// generation step below.
				order_type = "1";
				
				salePrice = goodsInfo.getLong("SALES_PRICE");
				giftUsePsblAmt = goodsInfo.getLong("GIFT_AMT");
				
				code = goodsInfo.getString("CH_GOODS_CD");
				
				goodsSendYn = goodsInfo.getString("SEND_YN");
				goodsSendDivCd = goodsInfo.getString("SEND_DIV_CD");
				
				// 상품구매 가능한지 채널별 판매 정책에 따라 체크한다.
				myService.getGoodsPrmsInfo(goodsInfo);
			}
			
			// At most one of goodsInfo and bookGoodsInfo is non-null here, because the book lookup
			// runs only when both goods lookups found nothing.
			if(bookGoodsInfo != null) {
				
				if(Integer.parseInt(bookGoodsInfo.getString("SALES_ST_DT")) > Integer.parseInt(today)
						||Integer.parseInt(bookGoodsInfo.getString("SALES_EN_DT")) < Integer.parseInt(today)){
					
					System.out.println("판매기간이 지났습니다.");
					throw new ComBizException("G102");
				}
				
				order_type = "2";
				
				salePrice = bookGoodsInfo.getLong("SALES_PRICE");
				code = bookGoodsInfo.getString("CH_BOOK_GOODS_CD");
				
				goodsSendYn = bookGoodsInfo.getString("SEND_YN");
				goodsSendDivCd = bookGoodsInfo.getString("SEND_DIV_CD");
				
				// 볶상품 구매 가능한지 채널별 판매 정책에 따라 체크한다.
				String bookGoodsCode = params.getString("goods_code");
				params.set("goods_code", bookGoodsCode);
				
				// Book goods are checked against the channel sales policy using the request
				// parameters rather than the book row.
				booksService.getBooksPrmsInfo(params);
			}
			
			// orderParam is a fresh map, so only the keys set below reach the service; the request
			// params are not forwarded as a whole.
			TAData orderParam = new TAData();
			
			orderParam.set("channel", channelCode);
			orderParam.set("cid", params.getString("cid"));
			orderParam.set("trx_no", params.getString("trx_no"));
			orderParam.set("order_type", order_type);
			orderParam.set("pay_type", "0");// 결제방식 : Prepaid
			orderParam.set("sale_price", salePrice);

			// 채널 발송 설정이 없으면 상품 발송 설정을 따른다.
			String sendYn = chInfo.getString("SEND_YN");
			
			// Send type priority: channel SEND_YN "Y" uses the channel's SEND_DIV_CD, else goods
			// SEND_YN "Y" uses the goods' SEND_DIV_CD, else "0". A channel without sending and
			// goods with SEND_YN "Y" and SEND_DIV_CD "2" therefore yield send_type "2".
			String sendType = "";
			if(StringUtils.equals(sendYn, "Y")) {
				sendType = chInfo.getString("SEND_DIV_CD");
			} else if(StringUtils.equals(goodsSendYn, "Y")){
				sendType = goodsSendDivCd;
			} else {
				sendType = "0";									// 미발송
			}
			orderParam.set("send_type", sendType); 				// 1) SMS, 2) EMAIL
			orderParam.set("buy_type", "1");
			// For these prepaid orders the payment amount is simply the sale price.
			orderParam.set("payment_amt", salePrice);
			// buyer_name and recv_info are encrypted before storage; CUST_ID repeats cid under the
			// upper-case key.
			orderParam.set("buyer_name", commonService.getEncStr(params.getString("buyer_name")));
			orderParam.set("recv_info", commonService.getEncStr(params.getString("recv_info")));
			orderParam.set("CUST_ID", params.getString("cid"));
			// The goods' gift amount fills all four gift and usable-amount keys, so a new ticket
			// starts with its whole amount usable.
			orderParam.set("TOT_GIFT_AMT", giftUsePsblAmt);
			orderParam.set("TOT_USE_PSBL_AMT", giftUsePsblAmt);
			orderParam.set("GOODS_CD", code);
			orderParam.set("GIFT_AMT", giftUsePsblAmt);
			orderParam.set("USE_PSBL_AMT", giftUsePsblAmt);
			orderParam.set("USE_STAT_CD", "1");
			orderParam.set("CH_CD", channelCode);
			// org_pin_no, when present, replaces pinNo; a generated PIN below can replace both.
			orderParam.set("pinNo", params.getString("pinNo"));
			if(StringUtils.isNotEmpty(params.getString("org_pin_no"))){
				
				orderParam.set("pinNo", params.getString("org_pin_no"));	// 원 핀번호
			}
			
			orderParam.set("tr_id", params.getString("tr_id")); // 중복방지키 -> 채널에서 들어오면 그대로 셋팅
			
			// Any exception in the try releases a reserved PIN when orderParam has gained an
			// ext_pin_no_sqs key, then is rethrown unchanged.
			try {
				if(StringUtils.equals(order_type, "1")) {
					
					/**
					 * 핀번호 생성 구분에 따라 원 핀번호를 채번한다.
					 * **/
					if(StringUtils.equals(goodsInfo.getString("PIN_NO_CRTE_DIV_CD"), "2")||(StringUtils.equals(goodsInfo.getString("PIN_NO_CRTE_DIV_CD"), "5"))){
						
						// PIN_NO_CRTE_DIV_CD "2" or "5" makes CommonService generate the PIN from
						// the goods row before registration; other values keep the caller's pinNo.
						String pinNo = commonService.getOrganPinNo1(goodsInfo);
						
						orderParam.set("pinNo", pinNo);
					}
					
					// Registers the trade and issues tickets, returning the issued rows; the first
					// row's TRX_NO becomes order_no.
					trxInfo = myService.extRegistTrxHis(orderParam, goodsInfo);
				
				} else {
				
					// Todo  볶상품 recv_info 암복호화 처리 필요!! 	
					trxInfo = booksService.extRegistTrxHis(orderParam, bookGoodsInfo);
					// BOOK_ISSUE_NO is read only on the book path and only from the first row.
					bookIssueNo = trxInfo.get(0).getString("BOOK_ISSUE_NO");
				}
			} catch(Exception e) {
				
				// ext_pin_no_sqs is never set in this method, so its presence means a called
				// service wrote it into orderParam; the value is encrypted before pinNoRollback
				// receives it.
				if(orderParam.containsKey("ext_pin_no_sqs")) {
					logger.error("발급 처리 중 에러가 발생하여 핀번호를 다시 원복 시킨다.[" + orderParam.getString("ext_pin_no_sqs") + "]");
					commonService.pinNoRollback(commonService.getEncStr(orderParam.getString("ext_pin_no_sqs")));
				}
				
				// Java's precise rethrow allows rethrowing the caught Exception without a throws
				// clause, because the try block throws only unchecked exceptions.
				throw e;
			}
			
			trxNo = trxInfo.get(0).getString("TRX_NO");
			
		} else {
			
			// Existing trade: nothing is issued, and its stored PINs are returned so a retried
			// request gets the same answer.
			logger.debug("동일한 trx_no로 발급 된 내역이 존재하기 때문에 발급처리는 하지 않고, 기존 데이타를 셋팅한다. : [" + params.getString("trx_no")  + "], ["
										+ trxHis.getString("EXT_ISSUE_NO")  + "], [" + trxHis.getString("TRX_NO")  + "]" );
			
			trxNo = trxHis.getString("TRX_NO");
			
			// TRX_DIV_CD "1" reads PINs from GoodsService, "2" from BooksService, which also
			// supplies BOOK_ISSUE_NO, and any other value from DealService.
			if(StringUtils.equals(trxHis.getString("TRX_DIV_CD"), "1")) {
				trxInfo = myService.getPinNoForTrxNo(trxHis);
			} else if(StringUtils.equals(trxHis.getString("TRX_DIV_CD"), "2")){
				trxInfo = booksService.getPinNoForTrxNo(trxHis);
				bookIssueNo = trxInfo.get(0).getString("BOOK_ISSUE_NO");
			} else {
				trxInfo = dealService.getPinNoForTrxNo(trxHis);
			}
		}
		
		// Each issued row exposes pin_no, ticket_no and expire_dt.
		List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();
		for(TAData issueHis : trxInfo) {
			TAData issueRow = new TAData(false);
			
			issueRow.set("pin_no", issueHis.getString("PIN_NO"));
			issueRow.set("ticket_no", issueHis.getString("TICKET_NO"));
			issueRow.set("expire_dt", issueHis.getString("EXP_DT"));
			
			outputList.add(issueRow.toMap());
		}
		
		// trx_no echoes the caller's external number, while order_no is the internal trade number.
		model.addAttribute("trx_no", params.getString("trx_no"));
		
		model.addAttribute("order_no", trxNo);
		model.addAttribute("book_issue_no", bookIssueNo);
		model.addAttribute("pins", outputList);
		
		// short_url comes from the first row only; an empty trxInfo list throws
		// IndexOutOfBoundsException here.
		model.addAttribute("short_url", trxInfo.get(0).getString("SHORT_URL")); // 생성된 단축 URL 리턴
	}
	
	/**
	 * 복합 쿠폰 발송    : 쿠폰 구매 후 외부채널에 쿠폰 정보를 발행한다. (일단-볶)
	 * 	
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/multiSendCoupon", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void multiSendCoupon(@RequestParams TAData params, Model model) {
		
		logger.debug("멀티 발송 파라미터 : [" + params + "]");
		
		// 채널 확인
		String channelCode = params.getString("channel");
		// Only the channel's send settings apply; this handler does no goods lookup.
		TAData chInfo = commonService.checkChannel(channelCode);
		
		// 채널거래번호로 거래 내역을 조회한다.
		TAData trxHis = myService.getMultiTrxInfoForExtOrderNo(params);
		
		// order_type is read before the existence check but matters only on the new-issue path.
		String order_type = params.getString("order_type");
		
		List<TAData> trxInfo = null;
		
		String trxNo = "";
		
		if(trxHis == null) {
			
			logger.debug("동일한 trx_no가 존재하지 않기 때문에 신규로 발급 처리 한다.");
			
			
			// Send type is the channel's SEND_DIV_CD when SEND_YN is "Y", otherwise "0".
			String sendYn = chInfo.getString("SEND_YN");
			
			String sendType = "";
			if(StringUtils.equals(sendYn, "Y")) {
				sendType = chInfo.getString("SEND_DIV_CD");
			} else {
				sendType = "0";
			}
			// send_type, buy_type and pay_type are written into the request map itself, which is
			// passed whole to DealService.
			params.set("send_type", sendType); 				// 1) SMS, 2) EMAIL
			params.set("buy_type", "1");
			params.set("pay_type", "0");// 결제방식 : Prepaid

			/*****
			 * 일반상품, 볶상품 이외의 주문만 딜 쪽으로 발급한다.
			 * **/
			if(!StringUtils.equals(order_type, "1") && !StringUtils.equals(order_type, "2")){
				
				// Only order types other than "1" and "2" are issued here, through DealService;
				// types "1" and "2" raise ER01.
				trxInfo = dealService.extRegistTrxHisMulti(params);
			} else {
				throw new ComBizException("ER01");		// goods and book orders are issued by /goods/multi/issue
			}
			
			trxNo = trxInfo.get(0).getString("TRX_NO");
		} else {
			
			logger.debug("동일한 trx_no로 발급 된 내역이 존재하기 때문에 발급처리는 하지 않고, 기존 데이타를 셋팅한다. : [" + params.getString("trx_no")  + "], ["
										+ trxHis.getString("EXT_ISSUE_NO")  + "], [" + trxHis.getString("TRX_NO")  + "]" );
			
			// Existing trade: PINs are read back by TRX_DIV_CD as in sendCoupon, with DealService
			// for kinds other than "1" and "2".
			trxNo = trxHis.getString("TRX_NO");
			
			if(StringUtils.equals(trxHis.getString("TRX_DIV_CD"), "1")) {
				trxInfo = myService.getPinNoForTrxNo(trxHis);
			} else if(StringUtils.equals(trxHis.getString("TRX_DIV_CD"), "2")){
				trxInfo = booksService.getPinNoForTrxNo(trxHis);
			} else {
				trxInfo = dealService.getPinNoForTrxNo(trxHis);
			}
		}
		
		List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();
		for(TAData issueHis : trxInfo) {
			TAData issueRow = new TAData(false);
			
			// Rows here also carry brand id, brand name and goods code, beyond what sendCoupon
			// returns.
			issueRow.set("pin_no", issueHis.getString("PIN_NO"));
			issueRow.set("ticket_no", issueHis.getString("TICKET_NO"));
			issueRow.set("brand_id", issueHis.getString("BRND_ID"));//브랜드
			issueRow.set("brand_name", issueHis.getString("BRND_NM"));//브랜드명
			issueRow.set("expire_dt", issueHis.getString("EXP_DT"));
			issueRow.set("goods_code", issueHis.getString("GOODS_CD"));
			
			outputList.add(issueRow.toMap());
		}
		
		model.addAttribute("trx_no", params.getString("trx_no"));
		
		model.addAttribute("order_no", trxNo);
		model.addAttribute("pins", outputList);
	}
	
	/**
	 * 대량 발급  (일단-볶)   : 대량 발급을 진행한다.
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/multi/issue", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void goodsMultiIssue(@RequestParams TAData params, Model model) {
		
		logger.debug("멀티 발송 파라미터 : [" + params + "]");
		
		// 채널 확인
		String channelCode = params.getString("channel");
		TAData chInfo = commonService.checkChannel(channelCode);
		
		// Idempotency again rests on the external trx_no: an existing trade returns its tickets
		// without issuing.
		TAData trxHis = myService.getMultiTrxInfoForExtOrderNo(params);
		
		String order_type = params.getString("order_type");
		
		TAData trxInfo = null;
		
		List<TAData> orgTrxInfo = null;
		
		String trxNo = "";
		
		List<TAData> booksList = null;
		
		if(trxHis == null) {
			
			logger.debug("동일한 trx_no가 존재하지 않기 때문에 신규로 발급 처리 한다.");
			
			String sendYn = chInfo.getString("SEND_YN");
			
			String sendType = "";
			if(StringUtils.equals(sendYn, "Y")) {
				sendType = chInfo.getString("SEND_DIV_CD");
			} else {
				sendType = "0";
			}
			params.set("send_type", sendType); 				// 1) SMS, 2) EMAIL
			params.set("buy_type", "1");
			params.set("pay_type", "0");// 결제방식 : Prepaid
			
			//고객명
			params.set("buyer_name", commonService.getEncStr(params.getString("buyer_name")));
			
			// order_type "1" and "2" are the only kinds accepted, each issued by its own service
			// returning one TAData with trx_no and ticket lists; anything else raises ER01.
			if(StringUtils.equals(order_type, "1")){
				trxInfo = myService.extRegistTrxHisMulti(params);
			}else if(StringUtils.equals(order_type, "2")) {
				trxInfo = booksService.extRegistTrxHisMulti(params);
			}else {
				throw new ComBizException("ER01");		// deal orders are issued by /goods/multiSendCoupon
			}
			
			trxNo = trxInfo.getString("TRX_NO");
		} else {
			
			logger.debug("동일한 trx_no로 발급 된 내역이 존재하기 때문에 발급처리는 하지 않고, 기존 데이타를 셋팅한다. : [" + params.getString("trx_no")  + "], ["
										+ trxHis.getString("EXT_ISSUE_NO")  + "], [" + trxHis.getString("TRX_NO")  + "]" );
			
			// getMultiPinNoForTrxNo returns both a tickets list and a bookTickets list.
			trxInfo = myService.getMultiPinNoForTrxNo(trxHis);
			
			// When bookTickets has entries it replaces tickets, so the response lists the book
			// tickets; otherwise the ordinary tickets remain.
			booksList = (List<TAData>) trxInfo.get("bookTickets");
			
			// 볶상품 티켓이 있으면 티켓 목록으로 내려준다.
			if(booksList.size()>0){
				trxInfo.set("tickets", (List<TAData>) trxInfo.get("bookTickets"));
			}
		}
		
		model.addAttribute("trx_no", params.getString("trx_no"));
		
		// order_no reads the lower-case trx_no key of the service result, and tickets its tickets
		// list.
		model.addAttribute("order_no", trxInfo.getString("trx_no"));
		model.addAttribute("tickets", (List<TAData>) trxInfo.get("tickets"));
	}
	
	/**
	 * 쿠폰 강제 취소   : 채널에서 박탈, 추심, 환불 위해 요청이 올 시 쿠폰을 강제 취소한다. (일단-볶)
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/cancelCoupon", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void cancelCoupon(@RequestParams TAData params, Model model) { 
		
		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		// The trade is found from the external identifiers; no trade gives G101, STAT_CD "4" gives
		// G210 and "5" gives G211 before any ticket is examined.
		TAData trxHis = myService.getExtTrxInfo(params);
		
		if(trxHis == null) {
			throw new ComBizException("G101");
		}
		
		if(StringUtils.equals(trxHis.getString("STAT_CD"), "4")) {
			logger.error("일부 금액이 교환된 상품으로 취소가 불가합니다.");
			throw new ComBizException("G210");
		}
		
		if(StringUtils.equals(trxHis.getString("STAT_CD"), "5")) {
			logger.error("교환된 상품으로 취소가 불가합니다.");
			throw new ComBizException("G211");
		}
		
		List<TAData> ticketInfo = null ;
		
		List<TAData> bookTicketList = null;
		
		// checkTicketStat receives the ticket list for the trade's kind and null for the other,
		// with "1" or "2" telling it which list to read.
		if(StringUtils.equals(trxHis.getString("TRX_DIV_CD"), "1")) {
			
			ticketInfo = myService.getExtTicketInfo(params);
			
			myService.checkTicketStat(ticketInfo, bookTicketList, "1");
		} else {
			
			bookTicketList = booksService.getExtBookTicketInfo(params);
			
			myService.checkTicketStat(ticketInfo, bookTicketList, "2");
		}
		
		//발권 취소 승인번호에 채번 받은 거래번호를 넣어준다.
		trxHis.set("ISSUE_CNCL_APRV_NO", params.getString("trx_no"));
		
		// 강제 취소도 일반 취소 로직과 동일하게 처리된다.
		params.set("channel", channelCode);
		// USE_DIV_CD "5" is what separates this path from orderCancel, which sets "3" for the same
		// service methods; useInfo records the channel code.
		params.set("useInfo", channelCode);
		params.set("USE_DIV_CD", "5");
		
		if(StringUtils.equals(trxHis.getString("TRX_DIV_CD"), "1")) {
			myService.orderCancel(params, trxHis);
		}else {
			
			booksService.orderCancel(params, trxHis);
		}
		
		// The external trx_no is echoed; it was also stored on the trade as ISSUE_CNCL_APRV_NO.
		model.addAttribute("trx_no", params.getString("trx_no"));
	}
	
	/**
	 * 쿠폰사용   : 사용가능 확인, 인증 여부 확인 후 사용 처리한다. 
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/useCoupon", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void couponUse(@RequestParams TAData params, Model model) { 
		
		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		// 핀번호로 쿠폰 정보 조회		
		TAData goodsInfo = myService.getGoodsInfoByPinNo(params);
		
		// Status checks before use: no ticket gives G201, STAT_CD "2" G202, STAT_CD "3" G203;
		// other statuses proceed.
		if(goodsInfo == null) {
			logger.error("티켓정보를 확인할 수 없습니다.");
			throw new ComBizException("G201");
		}
		
		if(StringUtils.equals(goodsInfo.getString("STAT_CD"), "2")) {
			logger.error("사용할 수 없는 티켓입니다.");
			throw new ComBizException("G202");
		}
		
		if(StringUtils.equals(goodsInfo.getString("STAT_CD"), "3")) {
			logger.error("이미 사용된 티켓입니다.");
			throw new ComBizException("G203");
		}
		
		/*****
		 *  거래구분코드로 일단-볶 을 구분한다.
		 * ******/
		String ticketType = goodsInfo.getString("TRX_DIV_CD");
		
		/**
		 * useInfo 가 없을 경우 디폴트로 브랜드 아이디,
		 * **/
		if(StringUtils.isEmpty(params.getString("useInfo"))&&(params.getString("useInfo")==null)){
			
			// useInfo defaults to the ticket's BRND_ID only when the parameter is missing;
			// merchant below follows the same rule.
			params.set("useInfo",  goodsInfo.getString("BRND_ID"));
		}
			
		/**
		 * merchant 가 없을 경우 디폴트로 브랜드 아이디,
		 * **/
		if(StringUtils.isEmpty(params.getString("merchant"))&&(params.getString("merchant")==null)){
		
			params.set("merchant", goodsInfo.getString("BRND_ID"));
		}

		/**
		 * cid 가 없을 경우 디폴트로 쿠폰의 고객 아이디
		 * **/
		String cid = "";
		// cid falls back to the ticket owner's CUST_ID when empty, and the chosen value is written
		// back into the request.
		if(StringUtils.isEmpty(params.getString("cid"))){
			cid = goodsInfo.getString("CUST_ID");
		}else {
			cid = params.getString("cid");
		}
		params.set("cid", cid);

		// ticket_no is overwritten with the number found from the PIN, so the service works on the
		// ticket that matched.
		params.set("ticket_no", goodsInfo.getString("TICKET_NO"));
		// TRX_DIV_CD "1" and "2" pick the service; any other kind falls through with no use call
		// and no error.
		if(StringUtils.equals(ticketType, "1")) {
			
			// 상품정보 조회후 사용(일단-일반) 로직 호출.
			myService.useTicket("5", params);
		}
		else if(StringUtils.equals(ticketType, "2")) {
			
			booksService.useTicket("5", params);
		}
	}
	
	/**
	 * 쿠폰 상태 조회   : 쿠폰 상태 코드를 조회한다. 
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/statusCoupon", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void statusCoupon(@RequestParams TAData params, Model model) { 
		
		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		// 채널거래번호로 거래 내역을 조회한다.
		TAData trxHis = myService.getExtTrxInfo(params);

		// No trade for the external identifiers gives G101.
		if(trxHis == null) {
			
			logger.error("거래내역을 확인할 수 없습니다.");
			throw new ComBizException("G101");
		}
		
		// TRX_DIV_CD picks the sources: "1" GoodsService only, "2" BooksService only, any other
		// value both, with use counts added and book PINs appended to the list GoodsService
		// returned.
		String ticketType = trxHis.getString("TRX_DIV_CD");
		
		List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();
				
		int ticketUseCnt = 0;
		
		List<TAData> goodsList = null;
		
		if(StringUtils.equals(ticketType, "1")) {
			ticketUseCnt = myService.getTicketUseCnt(trxHis);
			goodsList = myService.getPinNoForTrxNo(trxHis);
		} else if(StringUtils.equals(ticketType, "2")) {
			ticketUseCnt = booksService.getTicketUseCnt(trxHis);
			goodsList = booksService.getPinNoForTrxNo(trxHis);
		} else {
			ticketUseCnt = myService.getTicketUseCnt(trxHis) + booksService.getTicketUseCnt(trxHis);
			goodsList = myService.getPinNoForTrxNo(trxHis);
			goodsList.addAll(booksService.getPinNoForTrxNo(trxHis));
		}
		
		// Cancellation is allowed only while no ticket of the trade has been used: a trade of
		// three tickets with one used reports cncl_psbl_yn N.
		String cnclPsblYn = "Y";
		
		// 한개라도 사용을 했다면 주문 전체를 취소 할 수 없기 때문에 취소가능여부를 조회해서 리턴해준다.
		if(ticketUseCnt > 0) {
			cnclPsblYn = "N";
		}
		
		for(TAData goodsInfo : goodsList) {
			
			TAData goodsRow = new TAData(false);
			
			// The stored EXT_ISSUE_NO is decrypted into pin_no.
			goodsRow.set("pin_no", commonService.getDecStr(goodsInfo.getString("EXT_ISSUE_NO")));
			goodsRow.set("ticket_no", goodsInfo.getString("TICKET_NO"));
			goodsRow.set("stat_cd", goodsInfo.getString("STAT_CD"));
			goodsRow.set("short_url", goodsInfo.getString("SHORT_URL"));
			
			
			outputList.add(goodsRow.toMap());
		}
		
		model.addAttribute("cncl_psbl_yn", cnclPsblYn);
		model.addAttribute("status", outputList);
	}
	
	// 배송 정보 등록
	@RequestMapping(value="/goods/delivery", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void delivery(@RequestParams TAData params, Model model) { 
		
		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		// Delivery information is stored by the service after the channel check.
		myService.deliveryReg(params);
	}
	
	/**
	 * 쿠폰 상태 조회   : 쿠폰 상태 코드를 조회한다. 
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/extStatusCoupon", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void extStatusCoupon(@RequestParams TAData params, Model model) { 
		
		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		// Looks the ticket up with the PIN parameters as given; extStatus instead encrypts pin_no
		// into encPinNo first.
		TAData ticketHis = myService.getTicketInfoByPinNo(params);
		
		if(ticketHis == null) {
			
			logger.error("거래내역을 확인할 수 없습니다.");
			throw new ComBizException("G101");
		}
		
		// SimpleDateFormat is not thread-safe, so a formatter local to the request keeps
		// concurrent calls apart.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date expireDateTime = null;
		try {

			// An EXP_DT of NONE, after trimming, means no expiry and is parsed as a fixed
			// far-future date; any value that fails yyyyMMdd parsing gives G204.
			if(StringUtils.equals(ticketHis.getString("EXP_DT").trim(), "NONE")) {
				expireDateTime = sdf.parse("99991231");
			} else {
				expireDateTime = sdf.parse(ticketHis.getString("EXP_DT"));
			}
		} catch(ParseException e) {
			logger.info("The format of the expire date is not correct. ticket=" + ticketHis.getString("TICKET_NO") +
					", expire date=" + ticketHis.getString("EXP_DT"));
			throw new ComBizException("G204");
		}
		
		// The stored STAT_CD is reported unless the expiry check below overrides it.
		String statCd = ticketHis.getString("STAT_CD");
		Calendar currentTimeCalendar = Calendar.getInstance();
		currentTimeCalendar.setTimeInMillis(System.currentTimeMillis());
		Calendar expireCalendar = Calendar.getInstance();
		expireCalendar.setTime(expireDateTime);
	
		// The parsed expiry is midnight at the start of its day, so before() is already true
		// during that day; comparing the yyyyMMdd strings as well keeps a ticket valid until the
		// day ends, and STAT_CD "4" is reported only from the following day.
		if(expireCalendar.before(currentTimeCalendar) &&
				!StringUtils.equals(DateUtil.getDateString(expireCalendar.getTime(), "yyyyMMdd"),
						DateUtil.getDateString(currentTimeCalendar.getTime(), "yyyyMMdd"))) {

			if(logger.isInfoEnabled()) {
				logger.info("Coupon expire date is issued when no processing has elapsed. ticket=" + ticketHis.getString("TICKET_NO") +
						", expire date=" + ticketHis.getString("EXP_DT"));
			}
			statCd = "4";
		}
		
		model.addAttribute("ticket_no", ticketHis.getString("TICKET_NO"));
		// pin_no is returned as stored, without decryption, and goods_code is included only in
		// this variant.
		model.addAttribute("pin_no", ticketHis.getString("EXT_ISSUE_NO"));
		model.addAttribute("stat_cd", statCd);
		model.addAttribute("goods_code", ticketHis.getString("CH_GOODS_CD"));
	}
		
	/**
	 * 쿠폰 상태 조회   : 쿠폰 상태 코드를 조회한다. 
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/ext/status", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void extStatus(@RequestParams TAData params, Model model) {
	
		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		// pin_no is encrypted into encPinNo for the lookup; the stored value is decrypted again
		// for the response.
		params.set("encPinNo", commonService.getEncStr(params.getString("pin_no")));
		TAData ticketHis = myService.getTicketInfoByPinNo(params);
		
		if(ticketHis == null) {
			
			logger.error("거래내역을 확인할 수 없습니다.");
			throw new ComBizException("G101");
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date expireDateTime = null;
		try {

			// Same expiry parsing as extStatusCoupon: NONE means no expiry and unparsable dates
			// give G204.
			if(StringUtils.equals(ticketHis.getString("EXP_DT").trim(), "NONE")) {
				expireDateTime = sdf.parse("99991231");
			} else {
				expireDateTime = sdf.parse(ticketHis.getString("EXP_DT"));
			}
		} catch(ParseException e) {
			logger.info("The format of the expire date is not correct. ticket=" + ticketHis.getString("TICKET_NO") +
					", expire date=" + ticketHis.getString("EXP_DT"));
			throw new ComBizException("G204");
		}
		
		String statCd = ticketHis.getString("STAT_CD");
		Calendar currentTimeCalendar = Calendar.getInstance();
		currentTimeCalendar.setTimeInMillis(System.currentTimeMillis());
		Calendar expireCalendar = Calendar.getInstance();
		expireCalendar.setTime(expireDateTime);
	
		// From the day after EXP_DT onward, stat_cd becomes "4" regardless of the stored status.
		if(expireCalendar.before(currentTimeCalendar) &&
				!StringUtils.equals(DateUtil.getDateString(expireCalendar.getTime(), "yyyyMMdd"),
						DateUtil.getDateString(currentTimeCalendar.getTime(), "yyyyMMdd"))) {

			if(logger.isInfoEnabled()) {
				logger.info("Coupon expire date is issued when no processing has elapsed. ticket=" + ticketHis.getString("TICKET_NO") +
						", expire date=" + ticketHis.getString("EXP_DT"));
			}
			statCd = "4";
		}
		
		model.addAttribute("ticket_no", ticketHis.getString("TICKET_NO"));
		model.addAttribute("pin_no", commonService.getDecStr(ticketHis.getString("EXT_ISSUE_NO")));
		model.addAttribute("stat_cd", statCd);
	}
	
	/**
	 * 쿠폰 사용  
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/ext/use", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void extUse(@RequestParams TAData params, Model model) { 

		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		// 핀번호로 쿠폰 정보 조회		
		TAData goodsInfo = myService.getGoodsInfoByPinNo(params);
		
		// Same existence and status checks as couponUse: G201, then G202 for "2" and G203 for "3".
		if(goodsInfo == null) {
			logger.error("티켓정보를 확인할 수 없습니다.");
			throw new ComBizException("G201");
		}
		
		if(StringUtils.equals(goodsInfo.getString("STAT_CD"), "2")) {
			logger.error("사용할 수 없는 티켓입니다.");
			throw new ComBizException("G202");
		}
		
		if(StringUtils.equals(goodsInfo.getString("STAT_CD"), "3")) {
			logger.error("이미 사용된 티켓입니다.");
			throw new ComBizException("G203");
		}
		
		/**
		 * 사용하려는 브랜드ID가 상품쪽에 등록이 되어 있는 브랜드ID와 일치하는지 확인
		 * **/
		if(StringUtils.isNotEmpty(params.getString("brand_id"))&&(params.getString("brand_id")!=null)){
			
			// When the caller names a brand it must equal the ticket's BRND_ID, else G219; a
			// missing brand_id skips the check.
			if(!StringUtils.equals(params.getString("brand_id"), goodsInfo.getString("BRND_ID"))){
				
				logger.error("해당 쿠폰의 브랜드와 스탬프에 등록 된 브랜드가 일치하지 않습니다.");
				throw new ComBizException("G219");
			}
		}
		
		/*****
		 *  거래구분코드로 일단-볶 을 구분한다.
		 * ******/
		String ticketType = goodsInfo.getString("TRX_DIV_CD");
		
		/**
		 * 스탬프번호가 없으면 브랜드 아이디를 사용처 정보로 한다.
		 * **/
		if(StringUtils.isEmpty(params.getString("stamp_no"))&&(params.getString("stamp_no")==null)){
			
			// Without stamp_no, useInfo becomes the ticket's brand; with it, stamp_no fills both
			// useInfo and stamp.
			params.set("useInfo",  goodsInfo.getString("BRND_ID"));
		}else {
			
			params.set("useInfo",  params.getString("stamp_no"));
			params.set("stamp",  params.getString("stamp_no"));// 스탬프정보
		}
		
		/**
		 * 가맹점 정보가 왔을 경우 가맹점, 가맹점 정보가 없을시 브랜드아이디값을 가맹점에 넣는걸로 한다.
		 * **/
		if(StringUtils.isNotEmpty(params.getString("mcnt_id"))&&(params.getString("mcnt_id")!=null)){
			
			// merchant is mcnt_id when given, otherwise the ticket's BRND_ID.
			params.set("merchant", params.getString("mcnt_id"));
		}else {
			
			params.set("merchant", goodsInfo.getString("BRND_ID"));
		}

		/**
		 * cid 가 없을 경우 디폴트로 쿠폰의 고객 아이디로 한다.
		 * **/
		String cid = "";
		// cid falls back to the ticket's CUST_ID when the request has none.
		if(StringUtils.isEmpty(params.getString("cid"))&&(params.getString("cid")==null)){
			cid = goodsInfo.getString("CUST_ID");
		}else {
			cid = params.getString("cid");
		}
		params.set("cid", cid);

		params.set("ticket_no", goodsInfo.getString("TICKET_NO"));
		// Kinds "1" and "2" use their own service; kind "4" decides by GOODS_TYPE, "1" to
		// GoodsService and anything else to BooksService. Other kinds make no use call.
		if(StringUtils.equals(ticketType, "1")) {
			
			// 상품정보 조회후 사용(일단-일반) 로직 호출.
			myService.useTicket("5", params);
		}else if(StringUtils.equals(ticketType, "2")) {
			
			booksService.useTicket("5", params);
		}else if(StringUtils.equals(ticketType, "4")) {
			
			/**
			 * GoodsType : 1->일단, 그 외->볶
			 * **/
			if(StringUtils.equals(goodsInfo.getString("GOODS_TYPE"), "1")) {
				myService.useTicket("5", params);
			}else {
				
				booksService.useTicket("5", params);
			}
		}
	}
	
	/**
	 * 브랜드 등록
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/brand/regist", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void brandRegist(@RequestParams TAData params, Model model) { 

		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		// 브랜드 정보를 등록한다.
		String brandId = myService.brandInsert(params);
		
		// The brand id created by the service is the only response field.
		model.addAttribute("brand_id", brandId);
	}

	/**
	 * 플랫폼 브랜드 등록   : 브랜드를 등록한다.
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/platform/brand/regist", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void platformBrandRegist(@RequestParams TAData params, Model model) { 

		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		// 플랫폼 브랜드 등록
		String brandId = myService.platformBrandRegist(params);
		
		model.addAttribute("brand_id", brandId);
	}
	
	/**
	 * 플랫폼 브랜드 변경   : 브랜드 정보를 변경한다.
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/platform/brand/modify", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void platformBrandModify(@RequestParams TAData params, Model model) { 

		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		// 플랫폼 브랜드 수정
		 myService.platformBrandModify(params);
	}

	/**
	 * 플랫폼 매장 등록
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/platform/store/regist", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void platformStoreRegist(@RequestParams TAData params, Model model) { 

		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		// 매장 정보를 등록한다.
		String storeId = myService.platformStoreRegist(params);
		
		model.addAttribute("store_id", storeId);
	}

	/**
	 * 플랫폼 매장 변경   : 매장 정보를 변경한다.
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/platform/store/modify", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void platformStoreModify(@RequestParams TAData params, Model model) { 

		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		// 매장 정보를 변경한다.
		 myService.platformStoreModify(params);
	}
	
	/**
	 * 일단상품 등록
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/regist", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void regist(@RequestParams TAData params, Model model) { 

		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		// goodsInsert returns the new goods code, sent back as goods_code.
		String goodsCd = myService.goodsInsert(params);
		
		model.addAttribute("goods_code", goodsCd);
	}
	
	/**
	 * 일단상품 등록 (채널등록 같이 진행)
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/oneregist", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void oneRegist(@RequestParams TAData params, Model model) { 

		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		// The goods are created first so their code can be written into the request as goods_code
		// before the channel goods registration receives it.
		String goodsCd = myService.goodsInsert(params);
		
		params.set("goods_code", goodsCd);
		
		String chGoodsCd = myService.registChannelGoods(params);
		
		// Both attributes use the key goods_code, so the model ends up holding the channel goods
		// code from the later call.
		model.addAttribute("goods_code", goodsCd);
		model.addAttribute("goods_code", chGoodsCd);
	}
	
	/**
	 * 일단상품 수정 (채널수정 같이 진행)
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/onemodify", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void oneModify(@RequestParams TAData params, Model model) { 

		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		// Goods are updated before their channel mapping, with the same request map passed to both
		// calls.
		myService.goodsUpdate(params);
		myService.updateChannelGoods(params);
		
	}
	
	/**
	 * 쿠폰 발송 (스탬프 인증 후 거래 생성, 쿠폰발송)   : 쿠폰 구매 후 외부채널에 쿠폰 정보를 발행한다.
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/auth/sendCoupon", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void authSendCoupon(@RequestParams TAData params, Model model) { 
		
		// 채널 확인
		String channelCode = params.getString("channel");
		// Unlike sendCoupon, delivery here follows only the channel's SEND_YN and SEND_DIV_CD;
		// goods send settings are not consulted.
		TAData chInfo = commonService.checkChannel(channelCode);
		
		/**
		 * stamp 유효성 확인
		 * **/
		String authDivCd = params.getString("auth_div_cd");
		
		// brand_id is copied to BRND_ID before the stamp authentication calls receive the request.
		params.set("BRND_ID", params.getString("brand_id")); //필수
		
		TAData result = null;
		
		String brand = "";
		
		String merchant = "";
		
		String stamp = "";
		
		// auth_div_cd "1" authenticates through stampAuth, which must return resultCd "1" or the
		// call fails with G218; any other value checks stamp_no through stampNoAuth, which must
		// report useYn "Y" or the call fails with G220. The two results name their fields
		// differently, brand versus brandId and merchant versus merchantId.
		if(StringUtils.equals(authDivCd, "1")){
			
			result = commonService.stampAuth(params);
			
			if(!StringUtils.equals(result.getString("resultCd"), "1")) {
				
				logger.error("스탬프 인증을 다시 시도하시기 바랍니다.");
				throw new ComBizException("G218");
			}
			
			brand = result.getString("brand");					//브랜드
			
			merchant = result.getString("merchant");			//가맹점ID
			
			stamp = result.getString("stamp");					//스탬프번호
			
		}else {
			
			params.set("stampNo", params.getString("stamp_no")); //필수 - 넘어온 값으로 셋팅
			
			result = commonService.stampNoAuth(params);
			
			if(!StringUtils.equals(result.getString("useYn"), "Y")) {
				logger.error("해당 스탬프는 사용이 정지 되었습니다.");
				throw new ComBizException("G220");
			}
			
			brand = result.getString("brandId");				//브랜드
			
			merchant = result.getString("merchantId");			//가맹점ID
			
			stamp = params.getString("stamp_no");				//스탬프번호
		}
		
		// 채널거래번호로 거래 내역을 조회한다.
		TAData trxHis = myService.getTrxInfoForExtOrderNo(params);
		
		// Idempotent on the external trx_no, as in sendCoupon; the stamp authentication above runs
		// even for a repeated request.
		if(trxHis == null) {
			
			logger.debug("단일상품 내역이 존재하지 않아, 볶상품으로도 한번 더 조회한다.");
			
			trxHis = booksService.getTrxInfoForExtOrderNo(params);
		}
		
		// today feeds the sale-window check on ordinary goods.
		String today = DateUtil.getCurrentDate();
		
		List<TAData> trxInfo = null ;
		
		String trxNo = "";
		
		String bookIssueNo = "";
		
		// 채널거래번호의 기존 거래가 없으면 새로운 거래를 발생시킨다.
		if(trxHis == null) {
			
			logger.debug("동일한 trx_no가 존재하지 않기 때문에 신규로 발급 처리 한다.");
			
			String order_type			=  "";
			
			// 구매제한 체크를 위해 상품정보를 조회한다. (판매가능한 상품만 조회함)
			params.set("GOODS_STAT_CD", "1");
			TAData goodsInfo = null;
			// Lookup order matches sendCoupon: sellable goods, then the mapping table, then book
			// goods; none found gives G001.
			goodsInfo = myService.getGoodsInfo(params);
			
			// 등록하지 않은 상품이 발급요청된다면 매핑테이블을 뒤져보자.
			if(goodsInfo == null) {
				goodsInfo = myService.getMappingGoodsCd(params);
			}
			
			TAData bookGoodsInfo = null;
			
			if(goodsInfo == null) {
				bookGoodsInfo = booksService.getBooksInfo(params);	
			}
				
			if(goodsInfo == null && bookGoodsInfo == null) {
				throw new ComBizException("G001");
			}
			
			long	salePrice 			=  0;
			long 	giftUsePsblAmt = 0;
			String code = "";
			
			if(goodsInfo != null) {
				if(Integer.parseInt(goodsInfo.getString("SALES_ST_DT")) > Integer.parseInt(today)
						||Integer.parseInt(goodsInfo.getString("SALES_EN_DT")) < Integer.parseInt(today)){
					
					System.out.println("판매기간이 지났습니다.");
					
					throw new ComBizException("G102");
				}
				
				order_type = "1";
				
				salePrice = goodsInfo.getLong("SALES_PRICE");
				giftUsePsblAmt = goodsInfo.getLong("GIFT_AMT");
				code = goodsInfo.getString("CH_GOODS_CD");
				
				//상품쪽 브랜드 정보와 스탬프에 넘어온 브랜드 아이디 비교.
				if(!StringUtils.equals(brand, goodsInfo.getString("BRND_ID"))){
					// The goods' BRND_ID must equal the brand returned by stamp authentication,
					// else G219.
					logger.error("해당 쿠폰의 브랜드와 스탬프에 등록 된 브랜드가 일치하지 않습니다.");
					throw new ComBizException("G219");
				}
				
				// 상품구매 가능한지 채널별 판매 정책에 따라 체크한다.
				myService.getGoodsPrmsInfo(goodsInfo);
			}
			
			if(bookGoodsInfo != null) {
				
				order_type = "2";
				
				salePrice = bookGoodsInfo.getLong("SALES_PRICE");
				code = bookGoodsInfo.getString("CH_BOOK_GOODS_CD");
				
				// 볶상품 브랜드 확인 후 채널별 판매 정책에 따라 체크한다.
				String bookGoodsCode = params.getString("goods_code");
				params.set("goods_code", bookGoodsCode);
				// For book goods the authenticated brand goes in as brandId for checkGoodsBrnd
				// before the book sales-policy check.
				params.set("brandId", brand);
				booksService.checkGoodsBrnd(params);
				booksService.getBooksPrmsInfo(params);
			}
			
			TAData orderParam = new TAData();
			
			orderParam.set("channel", channelCode);
			orderParam.set("cid", params.getString("cid"));
			orderParam.set("trx_no", params.getString("trx_no"));
			orderParam.set("order_type", order_type);
			orderParam.set("pay_type", "0");// 결제방식 : Prepaid
			orderParam.set("sale_price", salePrice);
			
			String sendYn = chInfo.getString("SEND_YN");
			
			String sendType = "";
			if(StringUtils.equals(sendYn, "Y")) {
				sendType = chInfo.getString("SEND_DIV_CD");
			} else {
				sendType = "0";
			}
			orderParam.set("send_type", sendType); 				// 1) SMS, 2) EMAIL
			orderParam.set("buy_type", "1");
			orderParam.set("payment_amt", salePrice);
			orderParam.set("buyer_name", commonService.getEncStr(params.getString("buyer_name")));
			orderParam.set("recv_info", commonService.getEncStr(params.getString("recv_info")));
			orderParam.set("CUST_ID", params.getString("cid"));
			orderParam.set("TOT_GIFT_AMT", giftUsePsblAmt);
			orderParam.set("TOT_USE_PSBL_AMT", giftUsePsblAmt);
			orderParam.set("GOODS_CD", code);
			orderParam.set("GIFT_AMT", giftUsePsblAmt);
			orderParam.set("USE_PSBL_AMT", giftUsePsblAmt);
			orderParam.set("USE_STAT_CD", "1");
			orderParam.set("CH_CD", channelCode);
			orderParam.set("pinNo", params.getString("pinNo"));
			orderParam.set("tr_id", params.getString("tr_id")); // 중복방지키 -> 채널에서 들어오면 그대로 셋팅
			
			/******* 스탬프 인증 정보 **********/
			orderParam.set("useType", authDivCd); //사용구분코드 
			// The stamp authentication outcome travels with the order: useType is the auth_div_cd
			// and reqId the stamp number.
			orderParam.set("brandId", brand);
			orderParam.set("merchant", merchant);
			orderParam.set("reqId", stamp);// 스탬프번호
			/******************************/
			
			try {
				if(StringUtils.equals(order_type, "1")) {
					
					/**
					 * 핀번호 생성 구분에 따라 원 핀번호를 채번한다.
					 * **/
					if(StringUtils.equals(goodsInfo.getString("PIN_NO_CRTE_DIV_CD"), "2")){
						
						// Here only PIN_NO_CRTE_DIV_CD "2" triggers PIN generation, whereas
						// sendCoupon also accepts "5".
						String pinNo = commonService.getOrganPinNo1(goodsInfo);
						
						orderParam.set("pinNo", pinNo);
					}
					
					
					trxInfo = myService.extRegistTrxHis(orderParam, goodsInfo);
				} else {
					
					trxInfo = booksService.extRegistTrxHis(orderParam, bookGoodsInfo);
					bookIssueNo = trxInfo.get(0).getString("BOOK_ISSUE_NO");
				}
			} catch(Exception e) {
				
				// Same release as sendCoupon: a service-written ext_pin_no_sqs is encrypted and
				// handed to pinNoRollback before the exception is rethrown.
				if(orderParam.containsKey("ext_pin_no_sqs")) {
					logger.error("발급 처리 중 에러가 발생하여 핀번호를 다시 원복 시킨다.[" + orderParam.getString("ext_pin_no_sqs") + "]");
					commonService.pinNoRollback(commonService.getEncStr(orderParam.getString("ext_pin_no_sqs")));
				}
				
				throw e;
			}
			
			trxNo = trxInfo.get(0).getString("TRX_NO");
			
		} else {
			
			logger.debug("동일한 trx_no로 발급 된 내역이 존재하기 때문에 발급처리는 하지 않고, 기존 데이타를 셋팅한다. : [" + params.getString("trx_no")  + "], ["
										+ trxHis.getString("EXT_ISSUE_NO")  + "], [" + trxHis.getString("TRX_NO")  + "]" );
			
			trxNo = trxHis.getString("TRX_NO");
			
			// Existing trade: PINs are read from the service matching TRX_DIV_CD, with DealService
			// for kinds other than "1" and "2".
			if(StringUtils.equals(trxHis.getString("TRX_DIV_CD"), "1")) {
				trxInfo = myService.getPinNoForTrxNo(trxHis);
			} else if(StringUtils.equals(trxHis.getString("TRX_DIV_CD"), "2")){
				trxInfo = booksService.getPinNoForTrxNo(trxHis);
				bookIssueNo = trxInfo.get(0).getString("BOOK_ISSUE_NO");
			} else {
				trxInfo = dealService.getPinNoForTrxNo(trxHis);
			}
		}
		
		List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();
		logger.info("trxInfo :: "+trxInfo);
		for(TAData issueHis : trxInfo) {
			TAData issueRow = new TAData(false);
			
			issueRow.set("pin_no", issueHis.getString("PIN_NO"));
			issueRow.set("ticket_no", issueHis.getString("TICKET_NO"));
			issueRow.set("expire_dt", issueHis.getString("EXP_DT"));
			
			outputList.add(issueRow.toMap());
		}
		
		model.addAttribute("trx_no", params.getString("trx_no"));
		
		model.addAttribute("order_no", trxNo);
		model.addAttribute("book_issue_no", bookIssueNo);
		model.addAttribute("pins", outputList);
		
		// short_url is taken from the first returned row.
		model.addAttribute("short_url", trxInfo.get(0).getString("SHORT_URL")); // 생성된 단축 URL 리턴
	}

	
	/**
	 *쿠폰 사용   : 쿠폰을 사용한다. (일단-볶, 주문단위)
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/auth/use", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void authUse(@RequestParams TAData params, Model model) { 
		
		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		/**
		 * stamp 유효성 확인
		 * **/
		String authDivCd = params.getString("auth_div_cd");
		
		params.set("BRND_ID", params.getString("brand_id")); //필수
		
		TAData result = null;
		
		String brand = "";
		
		String brandNm = "";
		
		String merchant = "";
		
		String merchantNm = "";

		String stamp = "";
		
		// Stamp authentication as in authSendCoupon; the stampAuth branch also yields brand and
		// merchant names.
		if(StringUtils.equals(authDivCd, "1")){
			
			result = commonService.stampAuth(params);
			
			if(!StringUtils.equals(result.getString("resultCd"), "1")) {
				
				logger.error("스탬프 인증을 다시 시도하시기 바랍니다.");
				throw new ComBizException("G218");
			}
			
			brand = result.getString("brand");					//브랜드
			brandNm = result.getString("brandNm");					//브랜드명
			merchant = result.getString("merchant");			//가맹점ID
			merchantNm = result.getString("merchantName");	//가맹점명
			stamp = result.getString("stamp");					//스탬프번호
			
		}else {
			
			params.set("stampNo", params.getString("stamp_no")); //필수 - 넘어온 값으로 셋팅
			result = commonService.stampNoAuth(params);
			if(!StringUtils.equals(result.getString("useYn"), "Y")) {
				logger.error("해당 스탬프는 사용이 정지 되었습니다.");
				throw new ComBizException("G220");
			}
			brand = result.getString("brandId");				//브랜드
			merchant = result.getString("merchantId");			//가맹점ID
			stamp = params.getString("stamp_no");				//스탬프번호
			
			// On this branch brandNm and merchantNm stay empty strings, and useInfo carries the
			// stamp's merchant id.
			params.set("brandCheck", "Y");		//이용처사용의 경우 브랜드와 가맹점 체크를 해줘야한다.
			
			params.set("useInfo", result.getString("merchantId"));	//가맹점ID
		}

		/**
		 * 인증 결과 셋팅
		 * **/
		params.set("useType", authDivCd);		//사용구분코드
		// The authenticated values overwrite any client-sent brandId, merchant or stamp keys
		// before useTicketMulti receives the request.
		params.set("brandId", brand);
		params.set("brandNm", brandNm);
		params.set("merchant", merchant);
		params.set("merchantNm", merchantNm);
		params.set("stamp", stamp);
		
		// The service result is not returned to the client; multiUse is the variant that exposes
		// the uses list.
		myService.useTicketMulti(params);
	}
	
	/**
	 *쿠폰 사용취소   : 쿠폰을 사용취소한다.(일단, 볶)
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/auth/useCancel", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void authUseCancel(@RequestParams TAData params, Model model) { 
		
		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		String ticketType = params.getString("ticket_type");
		
		/**
		 * stamp 유효성 확인
		 * **/
		String authDivCd = params.getString("auth_div_cd");
		
		TAData result = null;
		
		// brand starts as the request's brand_id and is replaced by the authentication result in
		// both branches.
		String brand = params.getString("brand_id");
		
		String merchant = "";
		
		String stamp = "";
		
		String useType = "";
		
		params.set("BRND_ID", brand); //필수
		
		// useType is fixed per branch, "1" for stampAuth and "2" for stampNoAuth, rather than
		// copied from auth_div_cd as in authUse; any auth_div_cd other than "1" gives "2".
		if(StringUtils.equals(authDivCd, "1")){
			
			result = commonService.stampAuth(params);
			
			if(!StringUtils.equals(result.getString("resultCd"), "1")) {
				
				logger.error("스탬프 인증을 다시 시도하시기 바랍니다.");
				throw new ComBizException("G218");
			}
			
			brand = result.getString("brand");					//브랜드
			merchant = result.getString("merchant");			//가맹점ID
			stamp = result.getString("stamp");					//스탬프번호
			useType = "1";	//스탬프 인증 사용취소
			
		}else {
			
			params.set("stampNo", params.getString("stamp_no")); //필수 - 넘어온 값으로 셋팅
			
			result = commonService.stampNoAuth(params);
			
			if(!StringUtils.equals(result.getString("useYn"), "Y")) {
				logger.error("해당 스탬프는 사용이 정지 되었습니다.");
				throw new ComBizException("G220");
			}
			
			brand = result.getString("brandId");				//브랜드
			merchant = result.getString("merchantId");			//가맹점ID
			stamp = params.getString("stamp_no");				//스탬프번호
			useType = "2";	//스탬프번호 사용취소
			
			params.set("useInfo",result.getString("merchantId"));//가맹점ID
		}
		
		// ticketType travels inside the request, so the single GoodsService.useCancel call
		// receives it for both kinds.
		params.set("useType", useType);
		params.set("ticketType", ticketType);
		params.set("brandId", brand);
		params.set("merchant", merchant);
		params.set("stamp", stamp);
		
		myService.useCancel(params);
		
	}

	/**
	 * 멀티 사용 (복합상품사용)   : 복합상품을 사용한다.
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/multi/use", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void multiUse(@RequestParams TAData params, Model model) { 
		
		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		// No stamp authentication happens here: brand, merchant and stamp values are taken from
		// the request as sent and renamed to the keys authUse sets.
		String authDivCd = params.getString("auth_div_cd");
		
		String brand = params.getString("brand_id");
		
		String brandNm = params.getString("brand_name");
		
		String merchant = params.getString("mcnt_id");
		
		String merchantNm = params.getString("mcnt_name");
		
		String stamp = params.getString("stamp_no");
		
		params.set("useType", authDivCd);
		params.set("brandId", brand);
		params.set("brandNm", brandNm);
		params.set("merchant", merchant);
		params.set("merchantNm", merchantNm);
		params.set("stamp", stamp);
		
		// useInfo is the merchant id for any auth_div_cd other than "1", matching authUse's
		// stamp-number branch.
		if(!StringUtils.equals(authDivCd, "1")){
			
			params.set("useInfo", merchant);
		}
		
		
		// The uses list from the service result is returned as it is.
		TAData result = myService.useTicketMulti(params);
		
		model.addAttribute("uses", (List<TAData>) result.get("uses"));
	}
	
	/**
	 * 핀변경처리  (cid 수정)  : 간편기재형 상품의 경우 CS등을 통해 발급된 쿠폰 사업자에게 쿠폰 수신자 변경을 요청할 때 호출한다.
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/changeCid", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void changeCid(@RequestParams TAData params, Model model) { 
		
		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		// Changing the recipient's cid is delegated to the service after the channel check.
		myService.changeCid(params);
	}
	
	/**
	 * 발급내역 조회  채널 별 발급내역 조회 -> 주문번호단위
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/issue/trxList", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void trxIssueList(@RequestParams TAData params, Model model) { 

		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		// One row per order; each row triggers a further ticket query below, so a response of N
		// orders costs N+1 service calls.
		List<TAData> issueGoodsList = myService.getIssueGoodsList(params);
		
		List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();
		for(TAData issueGoodsInfo : issueGoodsList) {
			TAData goodsRow = new TAData(false);
			
			goodsRow.set("goods_code", issueGoodsInfo.getString("CH_GOODS_CD"));
			goodsRow.set("goods_name", issueGoodsInfo.getString("GOODS_NM"));
			goodsRow.set("cid", issueGoodsInfo.getString("CUST_ID"));
			goodsRow.set("order_no", issueGoodsInfo.getString("TRX_NO"));
			goodsRow.set("image", issueGoodsInfo.getString("IMG_URL"));
			// price is read with getLong, so it is serialized as a number, unlike the string
			// prices of the other list endpoints.
			goodsRow.set("price", issueGoodsInfo.getLong("GOODS_PRICE"));
			
			goodsRow.set("brand_id", issueGoodsInfo.getString("BRND_ID"));
			
			if(StringUtils.isNotEmpty(issueGoodsInfo.getString("DISP_BRND_NM"))&&(issueGoodsInfo.getString("DISP_BRND_NM")!=null)){
				
				goodsRow.set("brand_name", issueGoodsInfo.getString("DISP_BRND_NM"));
			}else {
				
				goodsRow.set("brand_name", issueGoodsInfo.getString("BRND_NM"));
			}
			
			goodsRow.set("issue_date", issueGoodsInfo.getString("ISSUE_DT"));
			goodsRow.set("issue_time", issueGoodsInfo.getString("ISSUE_TM"));
			goodsRow.set("expire_date", issueGoodsInfo.getString("EXP_DT"));
			
			
			/**
			 * 발급 스토리지 전송 유무
			 * **/
			String extStgYn = issueGoodsInfo.getString("EXT_STG_YN");
			
			// A missing or empty EXT_STG_YN is reported as N.
			if(StringUtils.isEmpty(extStgYn)||(extStgYn==null)) {
				
				extStgYn = "N";
			}
			
			goodsRow.set("ext_stg_yn", extStgYn);
			
			// The ticket query is keyed by the order's TRX_NO, CH_CD and CH_GOODS_CD.
			TAData issueParams = new TAData();
		
			issueParams.set("TRX_NO", issueGoodsInfo.getString("TRX_NO"));
			issueParams.set("CH_CD", issueGoodsInfo.getString("CH_CD"));
			issueParams.set("CH_GOODS_CD", issueGoodsInfo.getString("CH_GOODS_CD"));
			
			List<TAData> issueTicketList = myService.getIssueTicketList(issueParams);
			
			// ticket_cnt is the number of ticket rows returned for the order; an order with none
			// reports 0 and an empty tickets list.
			goodsRow.set("ticket_cnt", issueTicketList.size());	//주문번호단위로 발급된 핀번호 개수
			
			List<Map<String, Object>> goodsTicketOutputList = new ArrayList<Map<String, Object>>();
			
			if(issueTicketList.size()>0){
				
				for(TAData goodsTicketInfo : issueTicketList) {
					
					TAData goodsTicketRow = new TAData(false);
					
					goodsTicketRow.set("ticket_no", goodsTicketInfo.getString("TICKET_NO"));
					// pin_no is the stored EXT_ISSUE_NO without decryption.
					goodsTicketRow.set("pin_no", goodsTicketInfo.getString("EXT_ISSUE_NO"));
					goodsTicketRow.set("stat_cd", goodsTicketInfo.getString("STAT_CD"));
					goodsTicketRow.set("issue_date", goodsTicketInfo.getString("ISSUE_DT"));
					goodsTicketRow.set("issue_time", goodsTicketInfo.getString("ISSUE_TM"));
					goodsTicketRow.set("expire_date", goodsTicketInfo.getString("EXP_DT"));
					goodsTicketRow.set("use_date", goodsTicketInfo.getString("USE_DT"));
					goodsTicketRow.set("use_time", goodsTicketInfo.getString("USE_TM"));

					goodsTicketOutputList.add(goodsTicketRow.toMap());
				}
				
			}
			
			goodsRow.set("tickets", goodsTicketOutputList);
			
			outputList.add(goodsRow.toMap());
		}
		
		model.addAttribute("issues", outputList);
	}
	
	
	/*****
	 * 외부 사업자 쿠폰번호(CPN_NO)와 발권번호를 연결한다.
	 * *****/
	@RequestMapping(value="/goods/ext/cpnLink", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void cpnLink(@RequestParams TAData params, Model model) { 
		
		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		// ticket_type "1" updates through GoodsService, any other value through BooksService.
		if(StringUtils.equals(params.getString("ticket_type"), "1")) {
			
			// CPN_NO 갱신로직 호출.
			myService.cpnLink(params);
		} else {
			
			// CPN_NO 갱신로직 호출.
			booksService.cpnLink(params);
		}
	}
	
	/********
	 * 발권 내역 전시여부를 변경한다.
	 * ******/
	@RequestMapping(value="/goods/changeDisp", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void changeDisp(@RequestParams TAData params, Model model) { 
		
		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		// Same ticket_type routing as cpnLink.
		if(StringUtils.equals(params.getString("ticket_type"), "1")) {
			
			myService.changeDispYn(params);
		} else {
			
			booksService.changeDispYn(params);
		}
	}
	
	/***
	 * 멀티 쿠폰 발송 (외부 몰)
	 * **/
	@RequestMapping(value="/goods/multi/sendCoupon", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void goodsMultiSendCoupon(@RequestParams TAData params, Model model) { 
		
		logger.debug("멀티 발송 파라미터 : [" + params + "]");
		
		// 채널 확인
		String channelCode = params.getString("channel");
		TAData chInfo = commonService.checkChannel(channelCode);
		
		// 채널거래번호로 거래 내역을 조회한다.
		TAData trxHis = myService.getMultiTrxInfoForExtOrderNo(params);
		
		TAData trxInfo = null;
		
		if(trxHis == null) {
			
			logger.debug("동일한 trx_no가 존재하지 않기 때문에 신규로 발급 처리 한다.");
	
			String sendYn = chInfo.getString("SEND_YN");
			
			String sendType = "";
			if(StringUtils.equals(sendYn, "Y")) {
				sendType = chInfo.getString("SEND_DIV_CD");
			} else {
				sendType = "0";
			}
			// Unlike goodsMultiIssue, buy_type and pay_type keep the caller's values instead of
			// being fixed to "1" and "0", and there is no order_type branch.
			params.set("send_type", sendType); 				// 1) SMS, 2) EMAIL
			params.set("buy_type",	params.getString("buy_type"));
			params.set("pay_type", params.getString("pay_type"));
			// buyer_name is encrypted in place before extMallRegistTrxHisMulti receives the
			// request.
			params.set("buyer_name", commonService.getEncStr(params.getString("buyer_name")));
			trxInfo = myService.extMallRegistTrxHisMulti(params);
			
		} else {
			
			logger.debug("동일한 trx_no로 발급 된 내역이 존재하기 때문에 발급처리는 하지 않고, 기존 데이타를 셋팅한다. : 외부채널거래번호["  + params.getString("trx_no")  + "], "
										+ "주문번호[" + trxHis.getString("TRX_NO")  + "]" );
			
			//최초 주문번호로 대량발급 정보 조회
			trxInfo = myService.getMultiPinNoForTrxNo(trxHis);
		}
		
		// tickets and bookTickets are returned separately, without the substitution
		// goodsMultiIssue applies.
		model.addAttribute("trx_no", params.getString("trx_no"));
		model.addAttribute("order_no", trxInfo.getString("trx_no"));
		model.addAttribute("tickets", (List<TAData>) trxInfo.get("tickets"));
		model.addAttribute("bookTickets", (List<TAData>) trxInfo.get("bookTickets"));
	}
	
	/**
	 * 외부 채널 발행 취소 (단건)   : 외부채널에 발행했던 쿠폰을 취소한다.
	 * 
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/issue/cancelCoupon", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void issueCancelCoupon(@RequestParams TAData params, Model model) { 
		
		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		// useInfo records the channel code for the cancel.
		params.set("useInfo", channelCode);
		
		String ticketType = params.getString("ticket_type");
		
		if(StringUtils.equals(ticketType, "1")) {
			
			/**
			 * 일반상품
			 * **/
			myService.issueCancel("5", params);
			
		} else {
			
			/**
			 * 볶상품
			 * **/
			params.set("books_issue_no", params.getString("ticket_no") );
			// Book tickets are cancelled by books_issue_no, filled from ticket_no, with useDivCd
			// "5" set in the request instead of the mode argument the goods path uses.
			params.set("useDivCd", "5");
			
			booksService.issueCancel(params);
		}
	}
	
	/**
	 * 멀티 발급 취소 (복합상품 발행 취소)   : 외부에서 발급했던 쿠폰을 발급취소한다.
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/multi/cancelCoupon", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void multiCancelCoupon(@RequestParams TAData params, Model model) { 
		
		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		// 원주문의 거래조회
		TAData trxHis = myService.getExtTrxInfo(params);
		
		// Without an original trade the request fails with G101.
		if(trxHis == null) {
			logger.error("거래내역을 확인할 수 없습니다. 다시 시도해 주시기 바랍니다.");
			throw new ComBizException("G101");
		}
		
		// The cancel approval number stored on the trade is the caller's trx_no; channel, useInfo
		// and USE_DIV_CD "5" match cancelCoupon.
		trxHis.set("ISSUE_CNCL_APRV_NO", params.getString("trx_no"));
		
		params.set("channel", channelCode);
		params.set("useInfo", channelCode);
		params.set("USE_DIV_CD", "5");
		
		// Unlike cancelCoupon, this handler makes no STAT_CD or ticket state check before
		// multiOrderCancel.
		myService.multiOrderCancel(params, trxHis);
	}
	
	/**
	 * Non PIN 발행 쿠폰 세션 존재여부 조회 (WEB 채널)   : 사용자가 주문한 쿠폰에 대한 세션 브라우져 중복모바일 여부 존재 확인
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/brws/check", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void brwsCheck(@RequestParams TAData params, Model model) { 
		
		// 채널 확인
		String channelCode = params.getString("channel");
		// The channel row decides whether the browser session check runs at all.
		TAData chInfo = commonService.checkChannel(channelCode);
		
		TAData trxHis = myService.getTrxHis(params);
		
		String brwsConnId = "";
		
		// Only when BRWS_DUP_PERM_YN is "Y" are the trade's BRWS_CONN_YN and BRWS_CONN_ID passed
		// to the service; otherwise brws_id is returned as an empty string.
		if(StringUtils.equals(chInfo.getString("BRWS_DUP_PERM_YN"), "Y")){
			
			params.set("BRWS_CONN_YN", trxHis.getString("BRWS_CONN_YN"));
			params.set("BRWS_CONN_ID", trxHis.getString("BRWS_CONN_ID"));
			
			brwsConnId = myService.brwsCheck(params);
			
		}
		
		model.addAttribute("brws_id", brwsConnId);
	}
	
	
	
	/**
	 * 핀번호 채번   : 티켓의 원 핀번호를 채번하여 갱신한다.
	 *  
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/getPinno", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void getPinNo(@RequestParams TAData params, Model model) { 
		
		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		// 원주문의 티켓조회
		TAData trxHis = myService.getTicketHis(params);
		
		// A ticket must exist for the request, else G101.
		if(trxHis == null) {
			logger.error("거래내역을 확인할 수 없습니다. 다시 시도해 주시기 바랍니다.");
			throw new ComBizException("G101");
		}
		
		 // CH_GOODS_CD from the ticket and CH_CD from the channel parameter are written into the
		 // request map, which getOrganPinNo1 receives here instead of a goods row as in
		 // sendCoupon.
		 params.set("CH_GOODS_CD", trxHis.getString("CH_GOODS_CD"));
		 
		params.set("CH_CD", params.getString("channel"));
			
		String pinNo = commonService.getOrganPinNo1(params);	//원핀번호
		
		// The new PIN is stored on the ticket named by ticket_no and also returned as pin_no.
		params.set("EXT_ISSUE_NO", pinNo);
		
		/**
		 * 핀번호 업데이트
		 * **/
		params.set("TICKET_NO", params.getString("ticket_no"));
		myService.pinUpdate(params);
		
		
		model.addAttribute("pin_no", pinNo);
	}
	
	
	/**
	 * 대량발급일 경우 cid 수정 요청   : 대량발급했던 상품에 cid를 다시 부여한다.
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/issue/putCust", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void putCust(@RequestParams TAData params, Model model) { 
		
		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		// 대량발급 정보 확인.
		TAData largeHis = myService.getLargeIssueInfo(params);
		
		// A missing bulk issue record gives G101.
		if(largeHis == null) {
			logger.error("대량발급 된 내역이 존재 하지 않습니다.");
			throw new ComBizException("G101");
		}
		
		// The ticket lookup decides the outcome: a ticket whose CUST_ID differs from the bulk
		// record's ISSUE_NO is already claimed and gives G227, no ticket gives G201, and only a
		// ticket still holding ISSUE_NO as its CUST_ID reaches the update.
		TAData ticketHis = myService.getLargeIssueTicketInfo(params);
		
		// 이미 발급을 받은적이 있는 핀번호인지 CID와 대량발급 정보를 비교한다.
		if(ticketHis != null) {
			
			if(!StringUtils.equals(ticketHis.getString("CUST_ID"), largeHis.getString("ISSUE_NO"))){
				logger.error("이미 발급을 받으셨습니다.");
				throw new ComBizException("G227");
			}
			
			logger.info("고객ID 업데이트 진행.");
		}
		
		if(ticketHis == null) {
			logger.error("티켓정보를 확인할 수 없습니다.");
			throw new ComBizException("G201");
		}
		
		// TRX_NO, TICKET_NO and TRX_DIV_CD of that ticket go into the request for changeCustId.
		params.set("TRX_NO", ticketHis.getString("TRX_NO"));
		params.set("TICKET_NO", ticketHis.getString("TICKET_NO"));
		params.set("TRX_DIV_CD", ticketHis.getString("TRX_DIV_CD"));
		
		// 고객 ID 업데이트.
		myService.changeCustId(params);
	}
	
	/**
	 * 멀티 발급 취소
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/multi/issue/cancel", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void issueMultiCancel(@RequestParams TAData params, Model model) { 
		
		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		// Cancelling a multi issue is delegated wholly to GoodsService.
		myService.issueMultiCancel(params);
	
	}
	
	
	/*****
	 * 취소롤백 핀번호 강제 복원
	 * *****/
	@RequestMapping(value="/goods/issue/cancel/rollback", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void goodsCancelRollback(@RequestParams TAData params, Model model) { 
		
		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		// Restoring the PINs of a cancelled multi issue is delegated wholly to GoodsService.
		myService.multiCancelRollback(params);
	
	}
	
	
	/**
	 * 쿠폰 사용 취소 (핀번호 기준)
	 * 
	 * @param	params	: 요청 파라메터 목록
	 * @return	없음
	 */
	@RequestMapping(value="/goods/use/cancel", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void useCancel(@RequestParams TAData params, Model model) {
		
		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);	
		
		String ticketType = params.getString("ticket_type");

		// useInfo comes from etc_info, and the PIN arrives in ticket_no, which is encrypted into
		// encPinNo for the lookup.
		params.set("useInfo", params.getString("etc_info"));
		params.set("encPinNo", commonService.getEncStr(params.getString("ticket_no")));	//ticket_no 로 수신

		// Both services receive mode "5" here, versus "3" in issueUseCancel.
		if(StringUtils.equals(ticketType, "1")){
			
			/**
			 * 일반상품
			 * **/
			myService.useCancelTicket("5", params);
			
		} else {
			
			/**
			 * 볶상품
			 * **/
			booksService.useCancelTicket("5", params);
		}
	}
	
	
	/***
	 * 핀번호 조회 페이지
	 * **/
	@RequestMapping(value="/goods/issue/issueDetail", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void issueDetailAll(@RequestParams TAData params, Model model) { 
		
		// 채널 확인
		String channelCode = params.getString("channel");
		commonService.checkChannel(channelCode);
		
		// Paging applies only when both page_no and page_disp_cnt are non-empty; otherwise this
		// method sets no offset or page size.
		long issueCnt = 0;
		long pageNo = 0;
		
		// 페이징 조건이 있으면 전체 건수를 조회한다.
		if(StringUtils.isNotEmpty(params.getString("page_no"))&&StringUtils.isNotEmpty(params.getString("page_disp_cnt"))){
			
			issueCnt = myService.issueDetailListCount(params);
			
			pageNo = params.getLong("page_no");
			long pageDispCnt = params.getLong("page_disp_cnt");
			
			logger.debug("페이지번호 : "+pageNo);
			logger.debug("페이지당건수"+pageDispCnt);
			
			// Total pages round up: 45 issues at 10 per page give 4 full pages and a remainder of
			// 5, so 5 pages. A page_disp_cnt of 0 makes this division throw ArithmeticException.
			// The page count is only logged.
			long totalPageCnt = issueCnt/pageDispCnt;
			if(issueCnt%pageDispCnt> 0) totalPageCnt += 1;
			
			long pageMax = pageDispCnt;
			// firstIndex is the zero-based offset and recordCountPerPage the page size: page 3 at
			// 10 per page gives firstIndex 20 and recordCountPerPage 10.
			long pageMin = (pageNo-1)*pageDispCnt;
			
			logger.debug("총건수 : "+issueCnt);
			logger.debug("totalPageCnt"+totalPageCnt);
			logger.debug("pageMax"+pageMax);
			logger.debug("pageMin"+pageMin);
			
			params.set("firstIndex", pageMin);
			params.set("recordCountPerPage", pageMax);
		}
		
		

		List<TAData> issueList = myService.issueDetailList(params);
		
		List<Map<String, Object>> outputList = new ArrayList<Map<String, Object>>();
		
		for(TAData issueInfo : issueList) {
			TAData issueRow = new TAData(false);
			
			issueRow.set("channel", issueInfo.getString("CH_CD"));//채널코드
			issueRow.set("channel_name", issueInfo.getString("CH_NM"));//채널명
			issueRow.set("ch_goods_code", issueInfo.getString("SAL_GOODS_CD"));//채널상품코드
			issueRow.set("ch_goods_name", issueInfo.getString("SAL_GOODS_NM"));//채널상품명
			issueRow.set("goods_code", issueInfo.getString("GOODS_CD")); //상품코드
			issueRow.set("goods_name", issueInfo.getString("GOODS_NM"));//상품명
			issueRow.set("goods_div_cd", issueInfo.getString("DIV_CD"));//일단분류
			issueRow.set("sales_price", issueInfo.getString("SALES_PRICE"));//판매가격
			issueRow.set("cust_id", issueInfo.getString("CUST_ID"));//고객ID

			issueRow.set("brand_id", issueInfo.getString("BRND_ID"));//브랜드
			issueRow.set("brand_name", issueInfo.getString("BRND_NM"));//브랜드명
			issueRow.set("trx_no", issueInfo.getString("TRX_NO"));//주문번호(거래번호)
			issueRow.set("ticket_no", issueInfo.getString("TICKET_NO"));//티켓번호
			issueRow.set("ext_order_no", issueInfo.getString("EXT_ORDER_NO"));//채널거래번호
			issueRow.set("pin_no", issueInfo.getString("EXT_ISSUE_NO"));//외부핀번호
			issueRow.set("stat_cd", issueInfo.getString("STAT_CD"));//상태코드
			
			issueRow.set("issue_dt", issueInfo.getString("ISSUE_DT"));//발행일자
			issueRow.set("issue_tm", issueInfo.getString("ISSUE_TM"));//발행시간
			issueRow.set("expire_date", issueInfo.getString("EXP_DT"));//유효일자
			
			issueRow.set("issue_cncl_dt", issueInfo.getString("ISSUE_CNCL_DT"));//발급취소일자
			issueRow.set("issue_cncl_tm", issueInfo.getString("ISSUE_CNCL_TM"));//발급취소시간
			
			issueRow.set("use_dt", issueInfo.getString("USE_DT"));//사용일자
			issueRow.set("use_tm", issueInfo.getString("USE_TM"));//사용시간
			issueRow.set("mcnt_id", issueInfo.getString("MCNT_ID"));//가맹점ID
			issueRow.set("mcnt_name", issueInfo.getString("MCNT_NM"));//가맹점명
			
			issueRow.set("stamp_no", issueInfo.getString("STAMP_NO"));//스탬프번호
			
			outputList.add(issueRow.toMap());
		}
		
		// Paging totals are added under the same condition that set them: pay_cnt is the full
		// count and current_cnt the rows on this page.
		if(StringUtils.isNotEmpty(params.getString("page_no"))&&StringUtils.isNotEmpty(params.getString("page_disp_cnt"))){
			
			model.addAttribute("pay_cnt", issueCnt);//전체건수
			model.addAttribute("page_no", pageNo);
			model.addAttribute("current_cnt", issueList.size());//현재건수 
		}
		
		model.addAttribute("issues", outputList);
	}
	
	
	
	// 원 핀번호 채번 테스트
		@RequestMapping(value="/goods/test", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
		public void test(@RequestParams TAData params, Model model) { 
			
		// Reads the goods before the channel check runs and discards the generated PIN; nothing is
		// put into the model.
		TAData goodsInfo = myService.getGoodsInfo(params);
		
		commonService.checkChannel(params.getString("channel"));
		commonService.getOrganPinNo1(goodsInfo);
		 
		}
		
		
	/***	
	* SMS 발송 테스트
	*/
		@RequestMapping(value="/goods/sms/test", method = RequestMethod.POST, produces = "application/xml;charset=UTF-8")
		public void smsTest(@RequestParams TAData params, Model model) { 
			
			// Hands the request straight to CommonService.smstest with no channel check; this
			// mapping declares an XML content type, unlike the others.
			commonService.smstest(params);

		}


}
