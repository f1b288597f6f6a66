/*
 * Spring MVC controller under /voucher that drives a TreePay card payment: hash creation, the
 * gateway's result callback, issuance after payment, cancellation and a status lookup. Every
 * handler first passes the request's channel code to commonService.checkChannel. The result
 * callback records payment state through GoodsService and redirects the browser to the brand's
 * success or fail page. The issue callback issues goods tickets or e-books according to the
 * transaction's TRX_DIV_CD, links them to an external id when asked, and on any exception cancels
 * the payment through PayService. Both callbacks answer with a "redirect:" view. Configuration
 * reaches the controller through a static Properties set by setter injection.
 */
package com.sytadex.biz.pay;

import com.sytadex.biz.books.BooksService;
import com.sytadex.biz.common.CommonLinkService;
import com.sytadex.biz.common.CommonService;
import com.sytadex.biz.goods.GoodsService;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.resolver.RequestParams;
import com.sytadex.common.util.MessageUtil;
import com.sytadex.common.util.TAData;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * 결제 요청 및 처리
 */
@Controller
@RequestMapping(value = "/voucher")
public class PayController {
	
	private static final Logger logger = LoggerFactory.getLogger(PayController.class);
	
	@Resource(name="commonService") private CommonService commonService;
	@Resource(name="commonLinkService") private CommonLinkService commonLinkService;
	@Resource(name="payService") private PayService myService;
	@Resource(name="goodsService") private GoodsService goodsService;
	@Resource(name="booksService") private BooksService booksService;
	
	/**
	 * Static, so the value injected into any instance is the one every request reads, here only
	 * for the data-feed redirect in issue.
	 */
	private static Properties properties;
	
	@Resource(name = "config")
	public void setPrivateProperties(Properties privateProperties) {
		properties = privateProperties;
	}	
	
	/**
	 * 트리페이 해쉬값 생성
	 * @param paramData request data
	 * @param model result data set
	 */	
	@RequestMapping(value = "/treepay/hash", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void hashCreate(@RequestParams TAData paramData, Model model){
		String channelCode = paramData.getString("channel");
		commonService.checkChannel(channelCode);
		
    	// The hash is built entirely by PayService from the request fields and returned as
    	// "hash_data" in the JSON model.
    	String hashCd = this.myService.getTreepayHashCreate(paramData);
    	model.addAttribute("hash_data", hashCd);
	}
	
	
	

	/**
	 * 결제 사용 취소
	 * @param paramData request data
	 * @param model result data set
	 */	
	@RequestMapping(value = "/pay/cancel", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void payCancel(@RequestParams TAData paramData, Model model){
		String channelCode = paramData.getString("channel");
		TAData chInfo = commonService.checkChannel(channelCode);	
		
		//1. 결제내역 기준 값 불러옴
		TAData payTrxInfo = myService.getPayTrxHis(paramData);
		// Copied into the request before getPayCancelCheck, so the cancel check can take the
		// transaction's type from the stored record rather than from the caller.
		paramData.set("trx_div_cd", payTrxInfo.getString("TRX_DIV_CD"));
		//2. 취소가능 여부 판단
		this.myService.getPayCancelCheck(paramData);		
		
		//3. 사용처 정보가 없으면 채널 기준으로 취소
		if(StringUtils.isNotEmpty(paramData.getString("useInfo")) && paramData.getString("useInfo") != null) {
			paramData.set("USE_DIV_CD", "3");
			paramData.set("useInfo", paramData.getString("useInfo"));
		}else {
			paramData.set("USE_DIV_CD", "5");
			paramData.set("useInfo", chInfo.getString("CH_CD"));
		}
		
		paramData.set("pay_cd", chInfo.getString("PAY_CD"));
		paramData.set("pay_no", payTrxInfo.getString("PAY_NO"));
		paramData.set("pay_id", payTrxInfo.getString("PAY_ID"));
		// Payment number, id and amount all come from the stored transaction, not the request, so
		// the full recorded amount is what is cancelled.
		paramData.set("pay_amt", payTrxInfo.getLong("PAY_AMT"));
		
		myService.treePayCancel(paramData, payTrxInfo);
	}	
	
	

	/**
	 * 트리페이 결제 결과 처리
	 * @param paramData request data
	 * @param model result data set
	 */	
	@RequestMapping(value = "/treepay/result", produces = "application/json;charset=UTF-8")
	public String result(@RequestParams TAData paramData, Model model) throws Exception{
		String channelCode = paramData.getString("channel");
		
		commonService.checkChannel(channelCode);
		
		String result = paramData.getString("res_cd");
		
		// trxNo and cid stay empty unless the success branch fills them, so failure redirects
		// still carry "trxNo=" and "cid=" with no value.
		String trxNo = "";
		String tOrderNo = paramData.getString("order_no");
		
		String cid = "";
		
		String resCd = "";
		String resMsg = "";
		String redirectUrl = "";
		String redirect = "";		
		String domain = "";			
		String successNm = "/success.html";
		String failNm = "/fail.html";
		
		TAData brndInfo = null;
		TAData trxHis = null;
		
		logger.debug("결과 및 외부주문번호 : [" +result+ "],[" +tOrderNo+ "]" );

		try {
			brndInfo = commonService.getBrndInfo(paramData.getString("brnd_id"));
			
			// With no RTN_URL, domain stays empty and the redirect becomes the bare path
			// "/fail.html" or "/success.html".
			if(StringUtils.isNotEmpty(brndInfo.getString("RTN_URL"))&&brndInfo.getString("RTN_URL")!=null) {
				
				domain = brndInfo.getString("RTN_URL");
			}
			
			// The gateway's order_no is the external transaction number, and getExtTrxInfo is
			// given it under the key trx_no.
			paramData.set("trx_no", tOrderNo);
			trxHis = goodsService.getExtTrxInfo(paramData);
				
			if(trxHis == null) {
				redirectUrl = domain+failNm;	
				logger.error("거래내역이 존재하지 않습니다.[" +paramData.getString("order_no")+ "]");
				throw new ComBizException("G101");
			}		
						
			// Only the exact gateway code "0000" counts as success; any other code, including an
			// empty one, takes the failure branch.
			if(StringUtils.equals("0000", result)) {
				if(StringUtils.isBlank(tOrderNo)) {
					redirectUrl = domain+failNm;	
					logger.error("외부거래번호 파라미터가 없습니다.[" +tOrderNo+ "]");
					throw new ComBizException("G101");
				}
			
				resCd = "0000";
				resMsg = "정상";
				redirectUrl = domain+ successNm;				
				cid = trxHis.getString("CUST_ID");
				trxNo = trxHis.getString("TRX_NO");
				
				logger.debug("redirectUrl : " + redirectUrl);							
				
				// Whatever "0000"/"정상" was set just above, the code and message sent back are the
				// gateway's own res_cd and res_msg.
				resCd = paramData.getString("res_cd");
				resMsg = paramData.getString("res_msg");
				
				paramData.set("PAY_STAT", "2");
				paramData.set("PAY_CMP_DT", paramData.getString("trade_ymd"));
				paramData.set("PAY_CMP_TM", paramData.getString("trade_hms"));
				// The gateway's tno becomes PAY_NO and its trade_ymd/trade_hms become the
				// completion date and time, stored with PAY_STAT "2".
				paramData.set("PAY_NO", paramData.getString("tno"));
				paramData.set("TRX_NO", trxNo);
				this.goodsService.updatePayResult(paramData);
			}else {
				redirectUrl = domain+ failNm;
				
				resCd = paramData.getString("res_cd");
				resMsg = paramData.getString("res_msg");
				paramData.set("ERR_CD", resCd);
				paramData.set("ERR_MSG", resMsg);
				
				// A declined payment is stored as PAY_STAT "9" with the gateway's error code and
				// message.
				paramData.set("PAY_STAT", "9");
				paramData.set("TRX_NO", trxHis.getString("TRX_NO"));
				this.goodsService.updatePayResult(paramData);
			}		

		} catch (ComBizException e) {
			logger.error("비즈 시스템 오류가 발생 !", e);
			redirectUrl = domain + failNm;
			resCd = "ER99";
			resMsg = "쿠폰 발급 중 오류가 발생하였습니다. 결제는 자동으로 취소 되었습니다.";
		}catch(Exception e) {
			logger.error("시스템 오류 발생 !", e);
			redirectUrl = domain + failNm;
			resCd = "ER99";
			resMsg = MessageUtil.prop("ER99");
		}
		
		String delimeter = "?";
		// Example: "/fail.html" holds no "?", so the query string is joined with "?"; a RTN_URL
		// that already carries a query gets "&" instead.
		if(StringUtils.indexOf(redirectUrl, "?") > -1){
			delimeter = "&";
		}
		String lt = "2";
		// lt is "1" only when ext_type is "FB", otherwise "2".
		if(StringUtils.equals(paramData.getString("ext_type"), "FB")){
			lt = "1";
		}
		// Only resMsg is URL-encoded, as UTF-8; the channel, trxNo and cid values are appended as
		// received.
		redirect = "redirect:"+redirectUrl+delimeter+"resCd="+resCd+"&resMsg="+URLEncoder.encode(resMsg, "UTF-8")+"&ch="+paramData.getString("channel")+"&trxNo="+trxNo+"&lt="+lt+"&cid="+cid;
		logger.debug("redirect ["+redirect+"]");		
		
		return redirect;
	}
	
	/**
	 * 트리페이 결제 완료 후 발급 처리
	 * @param paramData request data
	 * @param model result data set
	 */	
	@RequestMapping(value = "/treepay/issue", produces = "application/json;charset=UTF-8")
	public String issue(@RequestParams TAData paramData, Model model) throws Exception{

		String channelCode = paramData.getString("channel");
		
		TAData chInfo = commonService.checkChannel(channelCode);
		TAData issuedTrxHis = null;		// set once goods tickets are issued, so that a later error also cancels them
		
		try {
			
			String extTrxNo = paramData.getString("order_no");
		
			logger.debug("주문번호 및 tno : [" +extTrxNo+ "], [" +paramData.getString("tno")+ "]");
			paramData.set("trx_no", extTrxNo);
			
			TAData trxHis = goodsService.getExtTrxInfo(paramData);
			
			if(trxHis == null) {
				logger.error("거래내역이 존재하지 않습니다.[" +paramData.getString("order_no")+ "]");
				throw new ComBizException("G101");
			}
				
			//거래상태가 1일 때만 발급 진행, 그 외에는 SKIP
			logger.info("거래상태["+trxHis.getString("STAT_CD")+ "], ==> 2이면 발급 SKIP");
			// Any status other than "1" skips issuance, linking and the cancel path, and goes
			// straight to the data-feed redirect.
			if(StringUtils.equals(trxHis.getString("STAT_CD"), "1")) {
				//결제 완료상태 SETTING 처리!
				trxHis.set("PAY_STAT", "2");
				
				// order_no is overwritten with the internal TRX_NO so that getPayTrxHis looks up
				// payment rows by the internal number.
				paramData.set("order_no", trxHis.getString("TRX_NO"));
				List<TAData> trxPayHis = goodsService.getPayTrxHis(paramData);
				List<TAData> paymentsList = new ArrayList<TAData>();
				TAData payParams = null;
				TAData issueParams = null;

				// issueParams is rebuilt on each row, so its channel, customer, order and total
				// come from the last row, while paymentsList gathers one entry per row; two rows
				// give two payments, both carrying the gateway's tno as payment_no.
				for(TAData issueInfo : trxPayHis) {
					issueParams = new TAData();
					issueParams.set("channel", issueInfo.getString("CH_CD"));					
					issueParams.set("cid", issueInfo.getString("CUST_ID"));
					issueParams.set("order_no", issueInfo.getString("TRX_NO"));
					issueParams.set("payment_amt", issueInfo.getString("TOT_PAY_AMT"));
					
					payParams = new TAData();
					payParams.set("payment_id", issueInfo.getString("PAY_ID"));
					payParams.set("amount", issueInfo.getString("INDVL_PAY_AMT"));
					payParams.set("payment_no", paramData.getString("tno"));
					
					paymentsList.add(payParams);
				}
				issueParams.set("payments", paymentsList);
											
				
				List<TAData> tickets = null;
				// TRX_DIV_CD "1" issues goods tickets and any other value issues e-books;
				// issuedTrxHis is filled only on the goods path, so a later cancel after e-book
				// issuance gets null.
				if(StringUtils.equals(trxHis.getString("TRX_DIV_CD"), "1")) {
					tickets = goodsService.issueTickets(issueParams, trxHis);
					issuedTrxHis = trxHis;
				}else {
					tickets = booksService.issueTickets(issueParams, trxHis);
				}	
			
				//상품권인지 전자책인지에 따라 발급내역 조회
				if(StringUtils.equals(trxHis.getString("TRX_DIV_CD"), "1")) {
					trxPayHis = goodsService.getPayAftTicketHis(trxHis);
				}else {
					trxPayHis = booksService.getPayAftBookIuusetHis(trxHis);
				}
				
				logger.info("발급내역 건수 : [" + trxPayHis.size() + "]");
				
				// Only ext_type "FB" links the issued coupons to an external account, using the
				// transaction's CUST_ID as ext_id.
				if((StringUtils.isNotEmpty(paramData.getString("ext_type")) && paramData.getString("ext_type")!= null)&&
						StringUtils.equals(paramData.getString("ext_type"), "FB")){
					logger.debug("페이스북 또는 외부채널과 상품을 연결 시킨다.");
					paramData.set("trx_div_cd", trxHis.getString("TRX_DIV_CD"));
					paramData.set("ext_id", trxHis.getString("CUST_ID"));
					this.myService.procCpnLink(paramData);
				} 
			}
		}catch(ComBizException e) {
			logger.error("비즈 시스템 오류가 발생 !", e);			
			//결제 정보를 통하여 시스템 오류 발생으로 결제를 자동 취소 한다.						
			paramData.set("useInfo", "System Auto");
			paramData.set("pay_cd", chInfo.getString("PAY_CD"));
			paramData.set("pay_no", paramData.getString("tno"));
			paramData.set("pay_id", "PACA");
			// trade_mony is parsed as a double and truncated, so "15000.0" becomes 15000; a
			// missing trade_mony makes parseDouble throw, and that exception leaves the handler.
			paramData.set("pay_amt", (long)Double.parseDouble(paramData.getString("trade_mony")));
			
			// The cancel uses the gateway's tno and the fixed pay_id "PACA" instead of a stored
			// payment record.
			myService.treePayCancel(paramData, issuedTrxHis);
		}catch(Exception e) {
			logger.error("시스템 오류 발생 !", e);
			
			//결제 정보를 통하여 시스템 오류 발생으로 결제를 자동 취소 한다.						
			paramData.set("useInfo", "System Auto");
			paramData.set("pay_cd", chInfo.getString("PAY_CD"));
			paramData.set("pay_no", paramData.getString("tno"));
			paramData.set("pay_id", "PACA");
			// Same cancel as the business-error branch; the two catches differ only in the log
			// message.
			paramData.set("pay_amt", (long)Double.parseDouble(paramData.getString("trade_mony")));
			
			myService.treePayCancel(paramData, issuedTrxHis);
		}
		String redirect = "";
		// Whether issuance succeeded, was skipped or was cancelled, the browser is sent to the
		// configured treepay.datafeed.url.
		String redirectUrl = properties.getProperty("treepay.datafeed.url");
		redirect = "redirect:"+redirectUrl;
		logger.debug("redirect ["+redirect+"]");
		
		return redirect;
	}	
	
	
	/**
	 * 별도의 결제창을 가져야 할 경우 해당 결과를  조회할 수 있도록 한다.
	 * @param paramData request data
	 * @param model result data set
	 */	
	@RequestMapping(value = "/goods/trx/status", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void trxStatus(@RequestParams TAData paramData, Model model){
		String channelCode = paramData.getString("channel");
		commonService.checkChannel(channelCode);
		
		TAData statHis = this.myService.getPayStatInfo(paramData);
		
		String statCd = "";
		String payStatCd = "";
		// When no record is found, both codes are reported as "9", the same value used for a
		// failed payment.
		if(statHis == null) {
			logger.error("거래내역을 확인할 수 없습니다.");
			statCd = "9";
			payStatCd = "9";		
		}else {
			statCd = statHis.getString("STAT_CD");
			payStatCd = statHis.getString("PAY_STAT");			
		}
    	model.addAttribute("stat_cd", statCd);
    	model.addAttribute("pay_stat_cd", payStatCd);
	}	
	
}
