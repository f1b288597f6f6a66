package com.sytadex.biz.deal;

import com.sytadex.biz.books.BooksService;
import com.sytadex.biz.common.CommonService;
import com.sytadex.biz.goods.GoodsService;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.resolver.RequestParams;
import com.sytadex.common.util.MessageUtil;
import com.sytadex.common.util.TAData;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/voucher")
public class DealController {
	
	private static final Logger logger = LoggerFactory.getLogger(DealController.class);

	@Resource(name = "commonService")
	private CommonService commonService;
	
	@Resource(name = "dealService")
	private DealService myService;
	
	@Resource(name = "goodsService")
	private GoodsService goodsService;

	@Resource(name = "booksService")
	private BooksService booksService;

	private static Properties properties;

	@Resource(name = "config")
	public void setPrivateProperties(Properties privateProperties) {
        properties = privateProperties;
    }
	
	/**
	 * 딜 상품 리스트
	 * @param params
	 * @param model
	 */
	@RequestMapping(value = "/deal/goods/list", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void dealGoodsList(@RequestParams TAData params, Model model) {
		
		String channelCode		= params.getString("channel");		//	채널코드
		
		// 채널 유효 체크
		commonService.checkChannel(channelCode);
		
		List<TAData> goodsList = myService.getDealGoodsList(params);
		
		List<Map<String,Object>> outputList		= new ArrayList<Map<String,Object>>();
		for(TAData goodsInfo : goodsList) {
			TAData goodsRow = new TAData(false);
			
			goodsRow.set("deal_code",		goodsInfo.getString("CH_DEAL_GOODS_CD"));		//	딜상품코드
			goodsRow.set("deal_kind",		goodsInfo.getString("DEAL_KIND_CD"));			//	딜분류코드
			goodsRow.set("deal_name",		goodsInfo.getString("DEAL_GOODS_NM"));			//	딜상품명
			goodsRow.set("deal_etc_name",	goodsInfo.getString("DEAL_GOODS_ETC_NM"));		//	부제
			goodsRow.set("deal_image",		goodsInfo.getString("IMG_URL"));				//	대표이미지 URL
			goodsRow.set("price",			goodsInfo.getString("LOW_PRICE_WON"));			//	정가
			goodsRow.set("dc_rate",			goodsInfo.getString("DC_RATE"));				//	할인율
			goodsRow.set("dc_price",		goodsInfo.getString("SALES_PRICE_WON"));		//	할인금액
			goodsRow.set("main_yn",			goodsInfo.getString("MAIN_YN"));				//	메인노출여부
			goodsRow.set("main_image",		goodsInfo.getString("MAIN_IMG_URL"));			//	메인전용이미지 URL
			goodsRow.set("disp_order",		goodsInfo.getString("DISP_ORDER"));				//	메인노출 순위
			
			goodsRow.set("sales_st_dt",		goodsInfo.getString("SALES_ST_DT"));			//	판매시작일시
			goodsRow.set("sales_en_dt",		goodsInfo.getString("SALES_EN_DT"));			//	판매종료일시
			
			
			
			outputList.add(goodsRow.toMap());
		}
		
		model.addAttribute("deal_goods",	outputList);
		
	}
	
	/**
	 * 딜 상품 상세
	 * @param params
	 * @param model
	 */
	@RequestMapping(value = "/deal/goods/detail", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void dealGoodsInfo(@RequestParams TAData params, Model model) {
		
		String channelCode		= params.getString("channel");		//	채널코드
		
		// 채널 유효 체크
		commonService.checkChannel(channelCode);
		
		TAData dealGoodsInfo	= myService.getDealGoodsInfo(params);
		if(dealGoodsInfo == null) {
			logger.warn("invalid goods code. ["+params.getString("deal_code")+"]");
			throw new ComBizException("G001");
		}
		
		params.set("img_div_cd", "2");	//	상품 이미지 구분 코드 (1:대표, 2:딜추가이미지)
		params.set("goods_div_cd", "3");	//	상품 상세 구분 코드 (1:상품정보, 2:유의사항, 3:더보기제품정보)
		
		List<TAData> goodsImgList	= myService.getDealGoodsImgList(params);
		
		List<Map<String,Object>> imgOutputList		= new ArrayList<Map<String,Object>>();
		for(TAData goodsImgInfo : goodsImgList) {
			TAData goodsImgRow = new TAData(false);
			
			goodsImgRow.set("image_url",	goodsImgInfo.getString("IMG_URL"));				//	상품이미지 URL
			imgOutputList.add(goodsImgRow.toMap());
		}
		
		List<TAData> goodsSalesList	= myService.getDealSalesGoodsList(params);
		List<TAData> goodsBrndList	= myService.getDealGoodsBrndInfo(params);
		
		List<Map<String,Object>> brndOutputList		= new ArrayList<Map<String,Object>>();
		for(TAData goodsBrndInfo : goodsBrndList) {
			TAData goodsBrndRow = new TAData(false);
			
			goodsBrndRow.set("addr",		goodsBrndInfo.getString("ADDR"));			//	가맹점주소
			goodsBrndRow.set("latitude",	goodsBrndInfo.getString("LATI"));			//	가맹점 위치정보(위도)
			goodsBrndRow.set("longitude",	goodsBrndInfo.getString("LONGI"));			//	가맹점 위치정보(경도)
			brndOutputList.add(goodsBrndRow.toMap());
		}
		
		List<Map<String,Object>> outputList		= new ArrayList<Map<String,Object>>();
		for(TAData goodsSalesInfo : goodsSalesList) {
			TAData goodsSalesRow = new TAData(false);
			
			goodsSalesRow.set("goods_code",		goodsSalesInfo.getString("GOODS_CD"));			//	상품코드
			goodsSalesRow.set("goods_name",		goodsSalesInfo.getString("GOODS_NM"));			//	상품명
			goodsSalesRow.set("price",			goodsSalesInfo.getString("GOODS_SALES_PRICE"));	//	판매금액
			goodsSalesRow.set("goods_type",		goodsSalesInfo.getString("GBN"));				//	상품 유형 코드 (1:상품권, 2:도서권)
			outputList.add(goodsSalesRow.toMap());
		}
		
		model.addAttribute("deal_code",			dealGoodsInfo.getString("CH_DEAL_GOODS_CD"));		//	딜상품코드
		model.addAttribute("deal_kind",			dealGoodsInfo.getString("DEAL_KIND_CD"));			//	딜분류코드
		model.addAttribute("deal_name",			dealGoodsInfo.getString("DEAL_GOODS_NM"));			//	딜상품명
		model.addAttribute("deal_etc_name",		dealGoodsInfo.getString("DEAL_GOODS_ETC_NM"));		//	부제
		model.addAttribute("main_image",		dealGoodsInfo.getString("MAIN_IMG_URL"));			//	대표이미지 URL
		model.addAttribute("price",				dealGoodsInfo.getString("LOW_PRICE_WON"));			//	정가
		model.addAttribute("dc_rate",			dealGoodsInfo.getString("DC_RATE"));				//	할인율
		model.addAttribute("dc_price",			dealGoodsInfo.getString("SALES_PRICE_WON"));		//	할인금액
		model.addAttribute("description",		dealGoodsInfo.getString("GOODS_DESC"));				//	상품정보
		model.addAttribute("note",				dealGoodsInfo.getString("NOTE"));					//	상품 유의사항
		model.addAttribute("deal_count",		dealGoodsInfo.getString("DEAL_GOODS_CNT"));			//	추천도서 권수
		model.addAttribute("description_image",	dealGoodsInfo.getString("GOODS_DESC_IMG_URL"));		//	더보기제품정보 이미지 URL
		
		model.addAttribute("sales_st_dt",		dealGoodsInfo.getString("SALES_ST_DT"));			//	판매시작일시
		model.addAttribute("sales_en_dt",		dealGoodsInfo.getString("SALES_EN_DT"));			//	판매종료일시
		model.addAttribute("goods_list",		outputList);
		model.addAttribute("deal_image_list",	imgOutputList);
		model.addAttribute("brand_list",		brndOutputList);
	}
	
	
	/**
	 * 딜 쿠폰 발행 (PIN NO 반환)
	 * @param params
	 * @param model
	 */
	@RequestMapping(value = "/deal/coupon/issue", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void couponIssue(@RequestParams TAData params, Model model) {
		
		String channelCode		= params.getString("channel");		//	채널코드
		
		// 채널 유효 체크
		commonService.checkChannel(channelCode);
		
		List<TAData> dealOrderList	= new ArrayList<TAData>();		// 딜거래주문정보
		List<TAData> orderList		= new ArrayList<TAData>();		// 상품거래주문정보
		
		
		// 요청파라미터 설정
		params.set("pay_type",	"0");							// 결제 수단 (0:없음, 1:MOBILE, 2:ARS, 3:CREDIT)
		params.set("send_type",	"0");							// 발송 구분 (0:발송안함, 1:MMS, 2:LMS, 3:KATLK)
		params.set("buy_type",	"1");							// 상품구매종류1
		params.set("buy_name",	"");							// 상품구매종류2
		
		// 주문정보테이블 설정(상품)
		TAData dealOrderParams	= new TAData();
		TAData orderParams		= new TAData();
		orderParams.set("goods_code", params.getString("goods_code")); 				// 고객사 상품코드 INCM_GOODS_CD
		orderParams.set("sale_price", 0);  											// 판매금액 SALES_PRICE 
		orderParams.set("goods_type", "1");  										// 상품구분코드 GOODS_DIV_CD (1:모바일, 2:교환권)
		orderParams.set("count",      "1"); 	 											// 상품수량 GOODS_CNT
		orderList.add(orderParams);
			
		dealOrderParams.set("deal_code",	params.getString("deal_code")); 		// 고객사 딜상품코드 INCM_DEAL_GOODS_CD
		dealOrderParams.set("deal_trx_no",	"");	 									// 거래번호 DEAL_TRX_NO
		dealOrderParams.set("deal_trx_no", 	""); 										// 거래번호 DEAL_TRX_NO
		dealOrderParams.set("orders",		orderList);	 							// 주문정보
		
		dealOrderList.add(dealOrderParams);
		params.set("deal_orders", dealOrderList);
		logger.debug("params : [" + params + "]");
		
		
		// 주문 등록
		TAData trxHis = myService.dealRegistTrxHis(params);
		
		// 발행
		// 발행 내역 조회
		List<TAData> issueHis = myService.getDealIssueHis(trxHis);
		params.set("PIN_NO", "");
		List<TAData> tickets = myService.dealIssueTickets(params, trxHis, issueHis);
		
		logger.debug("티켓 갯수 : ["+tickets.size()+"]");
		
		List<Map<String,Object>> outputList		= new ArrayList<Map<String,Object>>();
		
		for(TAData ticketInfo : tickets) {
			TAData ticketRow = new TAData(false);
			
			ticketRow.set("ticket_no",	ticketInfo.getString("TICKET_NO"));		// 중계센터 티켓번호
			ticketRow.set("brand_id",	ticketInfo.getString("BRND_ID"));		// 중계센터 브랜드ID
			ticketRow.set("brand_name",	ticketInfo.getString("BRND_NM"));		// 중계센터 브랜드명
			ticketRow.set("pin_no",	ticketInfo.getString("PIN_NO"));		// 중계센터 핀번호
			outputList.add(ticketRow.toMap());
		}
		model.addAttribute("tickets", 			outputList);
	}

	/**
	 * 주문등록 (거래번호 반환)
	 * @param params
	 * @param model
	 */
	@RequestMapping(value = "/deal/order", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void order(@RequestParams TAData params, Model model) {
		
		String channelCode		= params.getString("channel");		//	채널코드
		
		// 채널 유효 체크
		commonService.checkChannel(channelCode);
		
		// 주문등록
		TAData trxHis = myService.dealRegistTrxHis(params);
		
		model.addAttribute("order_no",	trxHis.getString("TRX_NO"));		//	거래번호
	}
	
	/**
	 * 딜 쿠폰 발행
	 * @param params
	 * @param model
	 */
	@RequestMapping(value = "/deal/issue", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void issue(@RequestParams TAData params, Model model) {
		
		String channelCode		= params.getString("channel");		//	채널코드
		
		// 채널 유효 체크
		commonService.checkChannel(channelCode);
		
		// 거래 조회
		TAData trxHis = goodsService.getTrxHis(params);
		
		// 거래 상태 정상 확인
		goodsService.checkTrxHis(trxHis, "1");
		
		// 발행
		// 발행 내역 조회
		List<TAData> issueHis = myService.getDealIssueHis(trxHis);
		params.set("PIN_NO", "");
		List<TAData> tickets = myService.dealIssueTickets(params, trxHis, issueHis);
		
		logger.debug("티켓 갯수 : ["+tickets.size()+"]");
		
		List<Map<String,Object>> outputList		= new ArrayList<Map<String,Object>>();
		
		for(TAData ticketInfo : tickets) {
			TAData ticketRow = new TAData(false);
			
			ticketRow.set("ticket_no",	ticketInfo.getString("TICKET_NO"));		// 중계센터 티켓번호
			ticketRow.set("brand_id",	ticketInfo.getString("BRND_ID"));		// 중계센터 브랜드ID
			ticketRow.set("brand_name",	ticketInfo.getString("BRND_NM"));		// 중계센터 브랜드명
			outputList.add(ticketRow.toMap());
		}
		model.addAttribute("tickets", 			outputList);
	}
	
	
	
	/**
	 * 딜 상품 예약구매취소
	 * @param params
	 * @param model
	 */
	@RequestMapping(value = "/deal/order/cancel", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void orderCancel(@RequestParams TAData params, Model model) {
		
		String channelCode		= params.getString("channel");		//	채널코드
		
		// 채널 유효 체크
		commonService.checkChannel(channelCode);
		
		// 거래내역 조회
		TAData trxHis = goodsService.getTrxHis(params);
		
		// 거래 정상 상태 체크
		goodsService.checkTrxHis(trxHis, "2");
		
		// 주문 거래 취소
		myService.orderDealCancel(params, trxHis);
	}
	
	
	
	
	/**
	 * 딜 상품 구매 리스트
	 * @param params
	 * @param model
	 */
	@RequestMapping(value = "/deal/buy/list", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void dealGoodsIssueList(@RequestParams TAData params, Model model) {
		
		String channelCode		= params.getString("channel");		//	채널코드
		
		// 채널 유효 체크
		commonService.checkChannel(channelCode);
		
		// 딜 상품 구매 내역 리스트 조회
		List<TAData> goodsBuyList	= myService.getDealGoodsBuyHis(params);
		
		List<Map<String,Object>> outputList	= new ArrayList<Map<String,Object>>();
		for(TAData goodsBuyInfo : goodsBuyList) {
			TAData goodsBuyRow = new TAData(false);
			
			goodsBuyRow.set("trx_no",			goodsBuyInfo.getString("TRX_NO"));						// 거래번호
			goodsBuyRow.set("deal_code",		goodsBuyInfo.getString("CH_DEAL_GOODS_CD"));			// 딜상품 코드
			goodsBuyRow.set("deal_kind",		goodsBuyInfo.getString("DEAL_KIND_CD"));				// 딜분류 코드
			goodsBuyRow.set("deal_name",		goodsBuyInfo.getString("DEAL_GOODS_NM"));				// 딜상품명
			goodsBuyRow.set("deal_etc_name",	goodsBuyInfo.getString("DEAL_GOODS_ETC_NM"));			// 딜상품 부제
			goodsBuyRow.set("goods_code",		goodsBuyInfo.getString("CH_GOODS_CD"));					// 상품코드
			goodsBuyRow.set("goods_name",		goodsBuyInfo.getString("GOODS_NM"));					// 상품명
			goodsBuyRow.set("mcnt_name",		goodsBuyInfo.getString("BRND_NM"));						// 브랜드명
			goodsBuyRow.set("area",				goodsBuyInfo.getString("AREA_CD"));						// 사용가능지역 코드 (AREA_CD)
			goodsBuyRow.set("deal_image",		goodsBuyInfo.getString("GOODS_IMG_URL"));				// 대표이미지 URL
			goodsBuyRow.set("issue_date",		goodsBuyInfo.getString("ISSUE_DT"));					// 발행일시
			goodsBuyRow.set("expire_date",		goodsBuyInfo.getString("EXP_DT"));						// 만료일시
			goodsBuyRow.set("count",			goodsBuyInfo.getString("GOODS_CNT"));					// 구매상품 수량
			goodsBuyRow.set("remain_count",		goodsBuyInfo.getString("REMAIN_CNT"));					// 사용 가능 상품 수량 
			goodsBuyRow.set("ticket_type",		goodsBuyInfo.getString("GOODS_DIV_CD"));				// 상품 유형
			goodsBuyRow.set("price",			goodsBuyInfo.getString("SALES_PRICE_WON"));				// 판매금액
			goodsBuyRow.set("stat_code",		goodsBuyInfo.getString("STAT_CD"));						// 상태 (A:모바일사용가능, B:사용완료, C:만료, D:사용가능(교환권))
			
			
			outputList.add(goodsBuyRow.toMap());
		}
		
		model.addAttribute("deal_goods",	outputList);
		
	}
	
	/**
	 * 딜 상품 구매 내역 상세
	 * @param params
	 * @param model
	 */
	@RequestMapping(value = "/deal/buy/detail", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void dealGoodsIssueInfo(@RequestParams TAData params, Model model) {
		
		String channelCode		= params.getString("channel");		//	채널코드
		
		// 채널 유효 체크
		commonService.checkChannel(channelCode);
		
		String trxDivCd					= params.getString("ticket_type");
		TAData goodsBuyDetail			= null;
		List<TAData> dealGoodsTicketList	= null;
		
		if(StringUtils.equals(trxDivCd, "1")) {
			goodsBuyDetail			= myService.getDealGoodsBuyDetail(params);			// 딜 상품 구매 내역 정보 조회
			dealGoodsTicketList		= myService.getDealGoodsBuyTicketHis(params);		// 딜 상품 구매 티켓 정보 조회
		} else {
			goodsBuyDetail			= myService.getDealBookGoodsBuyDetail(params);			// 딜 도서 구매 내역 정보 조회
			dealGoodsTicketList		= myService.getDealBookGoodsBuyTicketHis(params);		// 딜 도서 구매 티켓 정보 조회
		}
		
		if(goodsBuyDetail == null) {
			logger.warn("invalid goods code. ["+params.getString("deal_code")+"]");
			throw new ComBizException("G001");
		}
		
		List<Map<String,Object>> outputList		= new ArrayList<Map<String,Object>>();
		for(TAData goodsTicketInfo : dealGoodsTicketList) {
			TAData goodsTicketRow = new TAData(false);
			
			goodsTicketRow.set("ticket_type",	goodsTicketInfo.getString("TICKET_TYPE"));		//	티켓 구분 (1:모바일교환권, 2:바코드교환권)
			goodsTicketRow.set("ticket_no",		goodsTicketInfo.getString("TICKET_NO"));		//	티켓번호
			goodsTicketRow.set("pin_no",		goodsTicketInfo.getString("AUTH_NO"));			//	핀번호
			outputList.add(goodsTicketRow.toMap());
		}
		
		model.addAttribute("deal_code",			goodsBuyDetail.getString("CH_DEAL_GOODS_CD"));	// 딜상품 코드
		model.addAttribute("deal_kind",			goodsBuyDetail.getString("DEAL_KIND_CD"));		// 딜분류 코드
		model.addAttribute("goods_type",		goodsBuyDetail.getString("TRX_DIV_CD"));		// 상품 거래 유형 (상품권 : 10, 도서권 : 20) (tb_sh_goods_buy.trx_div_cd)
		model.addAttribute("deal_name",			goodsBuyDetail.getString("DEAL_GOODS_NM"));		// 딜상품명
		model.addAttribute("deal_etc_name",		goodsBuyDetail.getString("DEAL_GOODS_ETC_NM"));	// 부제
		model.addAttribute("price",				goodsBuyDetail.getString("LOW_PRICE_WON"));		// 정가
		model.addAttribute("dc_rate",			goodsBuyDetail.getString("DC_RATE"));			// 할인율
		model.addAttribute("dc_price",			goodsBuyDetail.getString("SALES_PRICE_WON"));	// 할인금액
		model.addAttribute("area",				goodsBuyDetail.getString("AREA_NM"));			// 사용가능지역명 (L : 전국 가능)
		model.addAttribute("description",		goodsBuyDetail.getString("GOODS_DESC"));		// 상품정보
		model.addAttribute("note", 				goodsBuyDetail.getString("NOTE")); 				// 상품 유의사항
		model.addAttribute("tel", 				goodsBuyDetail.getString("TEL_NO")); 			// 상품 전화번호
		model.addAttribute("mcnt_name",			goodsBuyDetail.getString("BRND_NM"));			// 브랜드명
		model.addAttribute("issue_date",		goodsBuyDetail.getString("ISSUE_DT"));			// 발행일시
		model.addAttribute("expire_date",		goodsBuyDetail.getString("EXP_DT"));			// 만료일시
		
		model.addAttribute("goods_image",		goodsBuyDetail.getString("GOODS_IMG_URL"));		// 상품 대표 이미지 URL
		model.addAttribute("goods_code", 		goodsBuyDetail.getString("CH_GOODS_CD")); 		// 상품코드
		model.addAttribute("goods_name", 		goodsBuyDetail.getString("GOODS_NM")); 			// 상품명
		model.addAttribute("count", 			goodsBuyDetail.getString("GOODS_CNT")); 		// 구매상품 수량
		model.addAttribute("remain_count",		goodsBuyDetail.getString("REMAIN_CNT")); 		// 사용 가능 상품 수량
		
		model.addAttribute("deal_ticket_list",	outputList);
	}
	
	/**
	 * 구매 내역 티켓 사용 처리 (상품교환권/도서교환권)
	 * 
	 * @param params
	 * @param model
	 */
	@RequestMapping(value = "/deal/issue/use", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void use(@RequestParams TAData params, Model model) {
		
		String channelCode		= params.getString("channel");		//	채널코드
		
		// 채널 유효 체크
		commonService.checkChannel(channelCode);
		
		List<TAData> tickets = (List<TAData>) params.get("tickets");
	        
		logger.debug("사용 티켓 건수 : ["+(tickets == null ? 0 : tickets.size())+"]");
		if(tickets == null || tickets.size() == 0) {
			logger.error("티켓 정보를 확인할 수 없습니다.");
			throw new ComBizException("G201");
		}
		
		
		if(tickets != null && tickets.size() > 0) {
			
			for(TAData ticketRow : tickets) {
				
				// 파라미터 구성
				TAData ticketParams		= new TAData();
				
				ticketParams.set("ticket_no",		ticketRow.getString("ticket_no"));		//	티켓번호
				ticketParams.set("CH_GOODS_CD",		params.getString("goods_cd"));			//	상품코드
				ticketParams.set("cid",				params.getString("cid"));			//	사용자 CI
				ticketParams.set("s",				params.getString("s"));			//	위도
				ticketParams.set("p",				params.getString("p"));			//	경도
				ticketParams.set("c",				params.getString("c"));			//	가맹점코드 
				ticketParams.set("eq",				params.getString("eq"));		//	장비코드 
				ticketParams.set("version",			params.getString("version"));		//	App버전 
				ticketParams.set("sc_key",			params.getString("sc_key"));		//	스크립트키 
				
				String ticketType = ticketRow.getString("ticket_type");
				
				if(StringUtils.equals(ticketType, "1")) {
					// 상품교환권 사용
					goodsService.useTicket("1", ticketParams);
				} else {
					// 도서교환권 사용
					booksService.useTicket("1", ticketParams);
				}
				
				// 딜상품 사용처리
				TAData dealParams		= new TAData();
				
				dealParams.set("TICKET_NO",			ticketRow.getString("ticket_no"));		//	티켓번호
				dealParams.set("TICKET_TYPE",		ticketType);		//	티켓구분
				dealParams.set("CH_GOODS_CD",		params.getString("goods_cd"));			//	상품코드
				
				// 딜 상품 사용처리
				myService.dealGoodsUseProc(dealParams);
				
			}
		}
	}
	
	
	
	/**
	 * PG 결제 전처리(SVC_CD 등 PG 요청값 반환)
	 * @param params
	 * @param model
	 */
	@RequestMapping(value = "/deal/payment/preproc", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void orderList(@RequestParams TAData params, Model model) {

		String channelCode		= params.getString("channel");		//	채널코드

		// 채널 유효 체크
		TAData chInfo		= commonService.checkChannel(channelCode);
		
		// 거래 조회
		goodsService.getTrxHis(params);
		
		// 결제할 거래 내역 조회
		List<TAData> trxPayHis = myService.getBefPayDealTrxHis(params);
		
		// 결제 요청 시간 설정
		goodsService.updatePayReqDt(params);
		
		// 결제 결과 리턴 URL 설정
		goodsService.updatePayResultRtnUrl(params);
		
		String goodsNm = trxPayHis.get(0).getString("GOODS_NM");
		
		if(trxPayHis.size() > 1) {
			goodsNm += "외" + (trxPayHis.size() - 1) + "개";
		}
		
		// 결제 PG 서비스코드 확인
		String payPgSvcCd	= chInfo.getString("PAY_CD");
		if(StringUtils.isBlank(payPgSvcCd)) {
			logger.error("PG 결제코드가 정의되지 않았습니다.["+chInfo.getString("CH_CD")+"]");
			throw new ComBizException("C999");
		}
		
		String custInfo = "";
		if(StringUtils.isEmpty(trxPayHis.get(0).getString("BUYER_NM"))) {
			custInfo		= trxPayHis.get(0).getString("CUST_ID");
		} else {
			custInfo		= trxPayHis.get(0).getString("BUYER_NM");
		}
		   
		// SUB_DATA
		String subData = StringUtils.substring(chInfo.getString("EN_DT"),0,4)+"-"+StringUtils.substring(chInfo.getString("EN_DT"),4,6)+"-"+StringUtils.substring(chInfo.getString("EN_DT"),6);
		
		
		
		// 결제 정보 설정
		model.addAttribute("SVC_CD",				payPgSvcCd);								// 결제 서비스 코드
		model.addAttribute("TRX_NO",				trxPayHis.get(0).getString("TRX_NO"));		// 주문번호
		model.addAttribute("PRDT_NM",				goodsNm);									// 상품명
		model.addAttribute("PAY_AMT",				trxPayHis.get(0).getString("TOT_PAY_AMT"));	// 결제금액
		model.addAttribute("BUYER_ID",				custInfo);									// 구매자 ID
		model.addAttribute("RETURN_URL",			properties.getProperty("pay.pg.voucher.deal.rtnurl"));
		model.addAttribute("SUB_DATA",				subData);									// 유효기간 (yyyy-mm-dd)
		
	}
	
	/**
	 * PG 결제 결과 처리
	 * @param params
	 * @param model
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(value = "/deal/payment/result")
	public String result(@RequestParams TAData params, Model model) throws Exception {
		
		String result		= params.getString("result");	//	결과 코드
		logger.debug("결과 : ["+result+"]");
		
		String redirectUrl	= "";
		String resCd		= "";						//	응답 코드
		String resMsg		= "";						//	응답 메시지
		String comma		= ",";
		String shortData	= "";
		String issueNo		= "";
		
		try {
			
			if(StringUtils.isBlank(result)) {
				redirectUrl	= "/jsp/payFailure.jsp";
				logger.error("거래내역이 존재하지 않습니다.["+params.getString("order_no")+"]");
				throw new ComBizException("G101");					// 거래내역이 존재하지 않습니다.
			}
			
			// 결제 거래 내역 조회(tb_sh_pay_deal_trx_his)
			params.set("order_no",	params.getString("trxNo"));
			TAData trxHis			= goodsService.getAftTrxHis(params);
			if(trxHis == null) {
				redirectUrl	= "/jsp/payFailure.jsp";
				logger.error("거래내역이 존재하지 않습니다.["+params.getString("order_no")+"]");
				throw new ComBizException("G101");					// 거래내역이 존재하지 않습니다.
			}
			
			// 결제 결과 반환 Callback URL 설정(tb_sh_pay_inf)
			redirectUrl	= trxHis.getString("RTN_URL");
			
			
			if (StringUtils.equals("Okay",result)) {
				// 결제 성공
				resCd	= "0000";
				resMsg	= "정상";
				trxHis.set("PAY_STAT", "2");
				trxHis.set("PAY_NO", params.getString("payNo"));
				goodsService.updatePayResult(trxHis);		// the payment stands even when the issue below fails
				
				// 결제 내역 조회
				List<TAData> trxPayHis			= goodsService.getPayTrxHis(params);								// 결제 성공한 결제 내역 조회
				
				List<TAData> paymentsList	= new ArrayList<TAData>();
				TAData payParams			= null;
				TAData issueParams			= null;
				
				for(TAData issueInfo : trxPayHis) {
					issueParams	= new TAData();
					issueParams.set("channel",		issueInfo.getString("CH_CD"));			// 채널코드
					issueParams.set("cid",			issueInfo.getString("CUST_ID"));			// 사용자 CI
					issueParams.set("order_no",		issueInfo.getString("TRX_NO"));							// 주문번호
					issueParams.set("payment_amt",	issueInfo.getString("TOT_PAY_AMT"));		// 총 결제금액
					
					payParams		= new TAData();
					payParams.set("payment_id",		issueInfo.getString("PAY_ID"));
					payParams.set("amount",			issueInfo.getString("INDVL_PAY_AMT"));		// 결제요청금액
					payParams.set("payment_no",		"");		// 결제번호
					
					paymentsList.add(payParams);
				}
			
				redirectUrl	= StringUtils.isNotBlank(redirectUrl)?redirectUrl:"/jsp/payFailure.jsp";
				issueParams.set("payments",	paymentsList);								// 결제내용
				
				// 결제 완료 후 티켓 발행 처리
				issue(issueParams, model);
				
				// 티켓 번호 조회
				trxPayHis	= myService.getPayAftDealIssuetHis(trxHis);
				
				logger.debug("발급내역 건수 : ["+trxPayHis.size()+"]");
				for(int i = 0 ; i < trxPayHis.size() ; i++) {
					
					if(i == trxPayHis.size()-1) {
						comma = "";
					}
					
					shortData	+= trxPayHis.get(i).getString("SHORT_URL") + comma;		// 티켓 SHORT_URL
					issueNo		+= trxPayHis.get(i).getString("ISSUE_NO") + comma;		// 티켓 발행번호
				}
				
				logger.debug("shortData : ["+shortData+"]");
				
			} else {
				// 결제 실패
				redirectUrl	= StringUtils.isNotBlank(redirectUrl)?redirectUrl:"/jsp/payFailure.jsp";
				resCd				= params.getString("resCd");	//	결과 코드
				resMsg				= params.getString("resMsg");	//	결과 메시지
				
				trxHis.set("ERR_CD", resCd);
				trxHis.set("ERR_MSG", resMsg);
				trxHis.set("PAY_STAT", "9");
				
			}
			trxHis.set("PAY_NO", params.getString("payNo"));
			
			// 거래내역결제결과 업데이트
			goodsService.updatePayResult(trxHis);
			
		} catch (ComBizException e){
			resCd				= e.getErrorCode();
			resMsg				= MessageUtil.prop(e.getErrorCode());
		} catch (Exception e) {
			logger.error("시스템 오류 발생 !", e);
			resCd	= "E999";
			resMsg	= MessageUtil.prop("E999");
		}
		
		// 결제 완료 후 리턴 처리
		String delimiter	= "?";
		if(StringUtils.indexOf(redirectUrl, "?") > -1) delimiter	= "&";
		
		String redirect		= "redirect:"+ redirectUrl + delimiter
							+ "resCd=" + resCd
							+ "&resMsg=" + URLEncoder.encode(resMsg, "UTF-8")
							+ "&trxNo=" + params.getString("trxNo")
							+ "&issueNo=" + issueNo
							+ "&shortUrl=" + shortData;

		logger.debug("redirect ["+redirect+"]");
		
		return redirect;

	}
	
	/**
	 * PG 결제 결과 처리
	 * @param params
	 * @param model
	 * @return
	 * @throws Exception
	 */
	@RequestMapping(value = "/deal/payment/jsonresult", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void jsonResult(@RequestParams TAData params, Model model) throws Exception {
		
		String result		= params.getString("result");	//	결과 코드
		logger.debug("결과 : ["+result+"]");
		
		String redirectUrl	= "";
		String resCd		= "";						//	응답 코드
		String resMsg		= "";						//	응답 메시지
		String comma		= ",";
		String shortData	= "";
		String issueNo		= "";
		String dealGoodsCd	= "";
		String dealGoodsNm	= "";
		String goodsCd		= "";
		String goodsNm		= "";
		TAData trxHis 		= null;
		List<TAData> tickets		= null; 
		
		try {
			
			if(StringUtils.isBlank(result)) {
				redirectUrl	= "/jsp/payFailure.jsp";
				logger.error("거래내역이 존재하지 않습니다.["+params.getString("trxNo")+"]");
				throw new ComBizException("G101");					// 거래내역이 존재하지 않습니다.
			}
			
			// 결제 거래 내역 조회(tb_sh_pay_deal_trx_his)
			params.set("order_no",	params.getString("trxNo"));
			trxHis			= goodsService.getAftTrxHis(params);
			if(trxHis == null) {
				redirectUrl	= "/jsp/payFailure.jsp";
				logger.error("거래내역이 존재하지 않습니다.["+params.getString("trxNo")+"]");
				throw new ComBizException("G101");					// 거래내역이 존재하지 않습니다.
			}
			
			// 결제 결과 반환 Callback URL 설정(tb_sh_pay_inf)
			redirectUrl	= trxHis.getString("RTN_URL");
			
			if (StringUtils.equals("Okay",result)) {
				// 결제 성공
				resCd	= "0000";
				resMsg	= "정상";
				trxHis.set("PAY_STAT", "2");
				trxHis.set("PAY_NO", params.getString("payNo"));
				goodsService.updatePayResult(trxHis);		// the payment stands even when the issue below fails
				
				// 결제 내역 조회
				List<TAData> trxPayHis		= goodsService.getPayTrxHis(params);								// 결제 성공한 결제 내역 조회
				
				List<TAData> paymentsList	= new ArrayList<TAData>();
				TAData payParams			= null;
				TAData issueParams			= null;
				
				for(TAData issueInfo : trxPayHis) {
					issueParams	= new TAData();
					issueParams.set("channel",		issueInfo.getString("CH_CD"));			// 채널코드
					issueParams.set("cid",			issueInfo.getString("CUST_ID"));			// 사용자 CI
					issueParams.set("order_no",		issueInfo.getString("TRX_NO"));							// 주문번호
					issueParams.set("payment_amt",	issueInfo.getString("TOT_PAY_AMT"));		// 총 결제금액
					
					payParams		= new TAData();
					payParams.set("payment_id",		issueInfo.getString("PAY_ID"));
					payParams.set("amount",			issueInfo.getString("INDVL_PAY_AMT"));		// 결제요청금액
					payParams.set("payment_no",		"");		// 결제번호
					
					paymentsList.add(payParams);
				}
			
				redirectUrl	= StringUtils.isNotBlank(redirectUrl)?redirectUrl:"/jsp/payFailure.jsp";
				issueParams.set("payments",	paymentsList);								// 결제내용
				
				// 결제 완료 후 티켓 발행 처리
				tickets = myService.issue(issueParams);
				
				logger.debug("티켓 건수 : ["+tickets.size()+"]");
				
				// 티켓 번호 조회
				trxPayHis	= myService.getPayAftDealIssuetHis(trxHis);
				
				logger.debug("발급내역 건수 : ["+trxPayHis.size()+"]");
				for(int i = 0 ; i < trxPayHis.size() ; i++) {
					
					if(i == trxPayHis.size()-1) {
						comma = "";
					}
					
					shortData	+= trxPayHis.get(i).getString("SHORT_URL") + comma;		// 티켓 SHORT_URL
					issueNo		+= trxPayHis.get(i).getString("ISSUE_NO") + comma;		// 티켓 발행번호
					dealGoodsCd	+= trxPayHis.get(i).getString("CH_DEAL_GOODS_CD") + comma;// 딜 상품코드
					dealGoodsNm	+= trxPayHis.get(i).getString("DEAL_GOODS_NM") + comma;	// 딜 상품명
					goodsNm		+= trxPayHis.get(i).getString("GOODS_NM") + comma;		// 상품명
					goodsCd		+= trxPayHis.get(i).getString("CH_GOODS_CD") + comma;	// 상품코드 
				}
				
				logger.debug("shortData : ["+shortData+"]");
				
			} else {
				// 결제 실패
				redirectUrl	= StringUtils.isNotBlank(redirectUrl)?redirectUrl:"/jsp/payFailure.jsp";
				resCd				= params.getString("resCd");	//	결과 코드
				resMsg				= params.getString("resMsg");	
				
				trxHis.set("ERR_CD", resCd);
				trxHis.set("ERR_MSG", resMsg);
				trxHis.set("PAY_STAT", "9");
				
			}
			trxHis.set("PAY_NO", params.getString("payNo"));
			
			// 거래내역결제결과 업데이트
			goodsService.updatePayResult(trxHis);
			
		} catch (ComBizException e){
			resCd				= e.getErrorCode();
			resMsg				= MessageUtil.prop(e.getErrorCode());
		} catch (Exception e) {
			logger.error("시스템 오류 발생 !", e);
			resCd	= "E999";
			resMsg	= MessageUtil.prop("E999");
		}
		
		// 결제 완료 후 리턴 처리
		String delimiter	= "?";
		if(StringUtils.indexOf(redirectUrl, "?") > -1) delimiter	= "&";
		
		
		List<Map<String,Object>> outputList		= new ArrayList<Map<String,Object>>();
		
		model.addAttribute("redirectUrl",	redirectUrl);							// 리턴 URL
		model.addAttribute("resCd",			resCd);									// 응답코드
		model.addAttribute("resMsg",		URLEncoder.encode(resMsg, "UTF-8"));	// 응답메시지
		model.addAttribute("trxNo",			params.getString("trxNo"));				// 거래번호
		model.addAttribute("issueNo",		issueNo);								// 발행번호(, 구분자 적용)
		model.addAttribute("shortUrl",		shortData);								// shortUrl(, 구분자 적용)
		model.addAttribute("dealGoodsCd",	dealGoodsCd);							// 딜상품코드(, 구분자 적용)
		model.addAttribute("dealGoodsNm",	dealGoodsNm);							// 딜상품명(, 구분자 적용)
		model.addAttribute("goodsCd",		goodsCd);								// 상품코드(, 구분자 적용)
		model.addAttribute("goodsNm",		goodsNm);								// 상품명(, 구분자 적용)
		model.addAttribute("cid",			trxHis != null ? trxHis.getString("CUST_ID") : "");		// 사용자 CI
		model.addAttribute("buyerNm",		trxHis != null ? trxHis.getString("BUYER_NM") : "");	// 구매자명
		
		// 발행되지 않은 경우(오류, 결제 실패) 티켓 목록은 비어 있음
		if(tickets != null) {
			for(TAData ticketInfo : tickets) {
				TAData ticketRow = new TAData(false);
				
				ticketRow.set("ticket_no",	ticketInfo.getString("TICKET_NO"));		// 중계센터 티켓번호
				ticketRow.set("brand_id",	ticketInfo.getString("BRND_ID"));		// 중계센터 브랜드ID
				ticketRow.set("brand_name",	ticketInfo.getString("BRND_NM"));		// 중계센터 브랜드명
				outputList.add(ticketRow.toMap());
			}
		}
		model.addAttribute("tickets", 			outputList);

	}
	
	
	
	/**
	 * 멀티 발송 쿠폰 발행 (PIN NO 반환)
	 * @param params
	 * @param model
	 */
	@RequestMapping(value = "/deal/multiSendCoupon", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void multiSendCoupon(@RequestParams TAData params, Model model) {
		
		logger.debug("멀티 발송 파라미터 : ["+params+"]");
		
		String channelCode				= params.getString("channel");		//	채널코드
		
		TAData chInfo		= commonService.checkChannel(channelCode);
		
		// 거래내역 조회
		TAData trxHis = goodsService.getTrxInfoForExtOrderNo(params);
		List<TAData> trxInfo	= null;
		String trxNo = "";
		
		if(trxHis == null) {
			logger.debug("동일한 trx_no가 존재하지 않기 때문에 신규로 발급 처리 한다.");
			// 딜 구매내역 등록
			String sendYn		= chInfo.getString("SEND_YN");
			String sendType		= "";
			if(StringUtils.equals(sendYn, "Y")) {
				sendType	= chInfo.getString("SEND_DIV_CD");
			} else {
				sendType	= "0";
			}
			
			params.set("send_type",	sendType);								// 발송 구분 (0:발송안함, 1:MMS, 2:LMS, 3:KATLK)
			params.set("buy_type",	"1");									// 상품구매종류1
			params.set("pay_type",	"0");									// 결제 수단 (0:없음, 1:MOBILE, 2:ARS, 3:CREDIT)
			trxInfo	= myService.extRegistTrxHisMulti(params);
			
			trxNo	= trxInfo.get(0).getString("TRX_NO");
		} else {
			logger.debug("동일한 trx_no로 발급 된 내역이 존재하기 때문에 발급처리는 하지 않고, 기존 데이타를 셋팅한다. : ["+params.getString("trx_no")+"], ["+trxHis.getString("EXT_ISSUE_NO")+"], ["+trxHis.getString("TRX_NO")+"]");
			
			trxNo	= trxHis.getString("TRX_NO");
			
			trxInfo	= myService.getPinNoForTrxNo(trxHis);
		}
		
		List<Map<String,Object>> outputList		= new ArrayList<Map<String,Object>>();
		
		for(TAData issueHis : trxInfo) {
			TAData issueRow = new TAData(false);
				
			issueRow.set("pin_no",			issueHis.getString("PIN_NO"));			// 중계센터 핀번호
			issueRow.set("ticket_no",		issueHis.getString("TICKET_NO"));		// 중계센터 티켓번호
			issueRow.set("brand_id",		issueHis.getString("BRND_ID"));			// 중계센터 브랜드ID
			issueRow.set("brand_name",		issueHis.getString("BRND_NM"));			// 중계센터 브랜드명
			issueRow.set("expire_dt",		issueHis.getString("EXP_DT"));			// 중계센터 만료일시
			issueRow.set("goods_code",		issueHis.getString("GOODS_CD"));		// 중계센터 상품코드
			outputList.add(issueRow.toMap());
		}
	
		model.addAttribute("trx_no",	params.getString("trx_no"));	//	외부 주문번호
		model.addAttribute("order_no",	trxNo);		//	주문번호
		
		model.addAttribute("pins",	outputList);
	}
}
