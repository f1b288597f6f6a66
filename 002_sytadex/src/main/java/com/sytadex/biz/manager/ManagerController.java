/*
 * Handles stamp authentication and ticket use or cancellation for merchants under /voucher. The
 * stamp endpoints copy the request's brand id into BRND_ID, call CommonService or ManagerService,
 * and put selected result fields on the Model. The PUT /api handler parses a pipe-delimited
 * approval string and checks its channel. For each caret-separated ticket it then uses or cancels
 * the ticket through GoodsService or BooksService, chosen by ticket type.
 */
package com.sytadex.biz.manager;

import com.sytadex.biz.books.BooksService;
import com.sytadex.biz.common.CommonService;
import com.sytadex.biz.deal.DealService;
import com.sytadex.biz.goods.GoodsService;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.resolver.RequestParams;
import com.sytadex.common.util.TAData;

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
@RequestMapping(value = "/voucher")
public class ManagerController {
	private static final Logger logger = LoggerFactory.getLogger(ManagerController.class);
	
	@Resource(name="commonService")
	private CommonService commonService;
	
	@Resource(name="goodsService")
	private GoodsService goodsService;

	@Resource(name="managerService")
	private ManagerService myService;
	
	@Resource(name="booksService")
	private BooksService booksService;
	
	@Resource(name="dealService")
	private DealService dealService;
	
	/**
	 * Static, so the config Properties injected through the setter below are shared by every
	 * instance of this controller.
	 */
	private static Properties properties;

	@Resource(name = "config")
	public void setPrivateProperties(Properties privateProperties){
	    properties = privateProperties;
	}
	
	@RequestMapping(value = "/manager/stampAuth", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void stampAuth(@RequestParams TAData params, Model model) {
		// The service receives the brand under BRND_ID. This endpoint reads it from brand_id,
		// while otpAuthLite and stampno read brnd_id.
		params.set("BRND_ID", params.getString("brand_id"));
		
		//스탬프 인증.
		TAData platformResult = commonService.stampAuth(params);
		
		model.addAttribute("stamp_no", platformResult.getString("stamp"));
		model.addAttribute("brand_id", platformResult.getString("brand"));
		model.addAttribute("brand_name", platformResult.getString("brandName"));
		model.addAttribute("mcnt_id", platformResult.getString("merchant"));
		model.addAttribute("mcnt_name", platformResult.getString("merchantName"));
	}
	
	@RequestMapping(value = "/otpAuthLite", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void otpAuthLite(@RequestParams TAData params, Model model) {
		params.set("BRND_ID", params.getString("brnd_id"));
		
		//스탬프 인증.
		TAData pfResult = commonService.stampNoAuth(params);
		
		//스탬프 사용 가능 여부가 "Y"가 아닐경우 예외 발생
		if (!StringUtils.equals(pfResult.getString("useYn"), "Y")) {
			logger.error("해당 스탬프는 사용이 정지 되었습니다.");
			throw new ComBizException("G220");
		}
		
		model.addAttribute("stamp", pfResult.getString("stampNo"));
		model.addAttribute("brand", pfResult.getString("brandId"));
		model.addAttribute("merchant", pfResult.getString("merchantId"));
	}
	
	/*
	 * 사용 및 사용취소 처리 API
	 */
	@RequestMapping(value = "/api", method = RequestMethod.PUT, produces = "application/json;charset=UTF-8")
	public void goodsList(@RequestParams TAData params, Model model) {
		// Expected layout is channel|process code|ticket type|ticket numbers|cid, optionally
		// followed by a deal flag and a goods code. StringUtils.split drops empty tokens, so a
		// blank field shifts the later ones left instead of leaving a gap.
		String[] svcAprvArray = StringUtils.split(params.getString("aprvData"), "|");
		
		if (svcAprvArray == null || svcAprvArray.length < 5) {
			logger.error(new StringBuilder("Invalid parameter. [aprvData][").append(params.getString("aprvData")).append("]").toString());
			throw new ComBizException("P003");
		}
		
		String dealYn = "";
		String goodsCd = "";
		
		// The sixth and seventh fields are optional and default to empty strings when absent.
		if (svcAprvArray.length > 5) {
			dealYn = svcAprvArray[5];
		}
		if (svcAprvArray.length > 6) {
			goodsCd = svcAprvArray[6];
		}
		
		String channelCode = svcAprvArray[0];
		String procGbnCd = svcAprvArray[1];
		String ticketType = svcAprvArray[2];
		String ticketNo = svcAprvArray[3];
		String cid = svcAprvArray[4];

		// Several tickets can be sent at once: "T1^T2" yields two iterations below. A field made
		// only of carets splits to an empty array and is rejected with P003.
		String[] ticketArray = StringUtils.split(ticketNo, "^");
		if (ticketArray == null || ticketArray.length < 1) {
			logger.error("Invalid parameter. [ticketNo]");
			throw new ComBizException("P003");
		}
		
		//채널ID유효성 체크
		commonService.checkChannel(channelCode);

		//사용 처리
		if (StringUtils.equals("1", procGbnCd)) {
			// Tickets are handled by one service call each, in order. An exception from one ends
			// the loop, so later tickets are not attempted.
			for (int i=0;i<ticketArray.length;i++) {
				TAData useParams = new TAData();
				useParams.set("channel", channelCode);
				useParams.set("cid", cid);
				useParams.set("ticket_no", ticketArray[i]);
				useParams.set("useInfo", params.getString("merchant"));
				useParams.set("merchant", params.getString("merchant"));
				// Type U maps to ticket_type 1 and goods tickets, and any other type maps to 2 and
				// book tickets. The request's merchant value is sent as both useInfo and merchant.
				useParams.set("ticket_type", (StringUtils.equals(ticketType, "U") ? "1" : "2"));
				useParams.set("goods_code", goodsCd);
				
				if (StringUtils.equals(ticketType, "U")) {
					goodsService.useTicket("2", useParams);
				} else {
					booksService.useTicket("2", useParams);
				}
			}
		} else if (StringUtils.equals("2", procGbnCd)) { //사용취소 처리
			for (int i=0;i<ticketArray.length;i++) {
				TAData useParams = new TAData();
				useParams.set("channel", channelCode);
				useParams.set("cid", cid);
				useParams.set("ticket_no", ticketArray[i]);
				useParams.set("useInfo", params.getString("merchant"));
				useParams.set("merchant", params.getString("merchant"));
				useParams.set("ticket_type", (StringUtils.equals(ticketType, "U") ? "1" : "2"));
				useParams.set("goods_code", goodsCd);
				
				//일반 쿠폰이면...
				if (StringUtils.equals(ticketType, "U")) {
					logger.debug(new StringBuilder("상품 구분 코드 : [").append(params.getString("GOODS_DIV_CD")).append("]").toString());
					
					// GOODS_DIV_CD is read from the request parameters, not from aprvData, and
					// only "2" selects the gift cancellation path.
					if (StringUtils.equals(params.getString("GOODS_DIV_CD"), "2")) {
						goodsService.giftUseCancelTicket("2", useParams);
					} else {
						goodsService.useCancelTicket("2", useParams);
					}
				} else {
					logger.debug(new StringBuilder("상품 구분 코드 : [").append(params.getString("GOODS_DIV_CD")).append("]").toString());
					
					if (StringUtils.equals(params.getString("GOODS_DIV_CD"), "2")) {
						booksService.giftUseCancelTicket("2", useParams);
					} else {
						booksService.useCancelTicket("2", useParams);
					}
				}
			}
		} else {
			// Process codes other than 1 and 2 are rejected here, after the channel check has
			// already run.
			logger.error(new StringBuilder("Invalid parameter. [procGbnCd][").append(procGbnCd).append("]").toString());
			throw new ComBizException("P003");
		}
	}
	
	@RequestMapping(value = "/stampno", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void stampno(@RequestParams TAData params, Model model) {
		// Unlike otpAuthLite, this endpoint also uses the ticket, inside ManagerService after the
		// stamp, ticket and brand checks; only stamp fields are returned.
		params.set("BRND_ID", params.getString("brnd_id"));
		
		TAData result = myService.getStampNoUse(params);
		
		model.addAttribute("stamp", result.getString("stampNo"));
		model.addAttribute("brand", result.getString("brandId"));
		model.addAttribute("merchant", result.getString("merchantId"));
	}
}
