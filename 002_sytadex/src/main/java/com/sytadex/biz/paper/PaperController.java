/*
 * Spring MVC controller under /voucher that serves paper serial-number vouchers: it authenticates
 * stamps, issues tickets against a serial number, reports a serial's status, opens a serial after
 * QC, and lists issuance statistics page by page. Each handler reads request fields from a TAData,
 * calls the paper, common, goods and books services, and writes its response into the Model.
 * Business failures are raised as ComBizException with a code such as Q101 or G001. sendCoupon
 * does not issue twice for the same trx_no: if a transaction for that external order number
 * already exists, it returns the stored pins instead of registering a new order.
 */
package com.sytadex.biz.paper;

import com.sytadex.biz.books.BooksService;
import com.sytadex.biz.common.CommonService;
import com.sytadex.biz.goods.GoodsService;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.resolver.RequestParams;
import com.sytadex.common.util.TAData;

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
public class PaperController {
	
	private static final Logger logger = LoggerFactory.getLogger(PaperController.class);
	
	@Resource(name="commonService")
	private CommonService commonService;
	
	/**
	 * Paper service used for the serial (pin) lookups, QC opening, book issue lookups and the
	 * issuance statistics queries.
	 */
	@Resource(name="paperService")
	private PaperService myService;
	
	@Resource(name="goodsService")
	private GoodsService goodsService;
	
	@Resource(name="booksService")
	private BooksService booksService;
	
	
	/**
	 * Static, so a single config Properties instance is shared by every controller instance once
	 * the setter below has been injected; stampAuth reads service.paper.key from it.
	 */
	private static Properties properties;
	
	// Properties 등록 메쏘드
	
	@Resource(name="config")
	public void setPrivateProperties(Properties privateProperties){
		properties = privateProperties;
	}

	/**
	 * 상품  인증
	 * @param params
	 * @param model
	 * @api {post} /voucher/goods/paper/stampAuth/
     * @apiGroup Paper
	 */
	@RequestMapping(value="/goods/paper/stampAuth", method=RequestMethod.POST, produces="application/json;charset=UTF-8")
	public void stampAuth(@RequestParams TAData params, Model model){
		
		// The presence of brand_id chooses the path: brand-based authentication when it is
		// non-empty, otherwise authentication with the configured paper key.
		String brndId = params.getString("brand_id");
		if(StringUtils.isNotEmpty(brndId) && brndId != null){
			// The brand id is copied under the upper-case key BRND_ID before the request is handed
			// to the common service.
			params.set("BRND_ID", brndId);
			commonService.stampAuth(params);
		}else{
			// With no brand, the value of service.paper.key from the injected config is placed in
			// params under "key".
			params.set("key", properties.getProperty("service.paper.key")); // paper_key
			commonService.stampAuthNoBrnd(params);
		}
	}
	
	/**
	 * 일련번호로 발권처리.
	 * @param params
	 * @param model
	 * @api {post} /voucher/goods/paper/sendCoupon/
     * @apiGroup Paper
	 */
	@RequestMapping(value="/goods/paper/sendCoupon", method=RequestMethod.POST, produces="application/json;charset=UTF-8")
	public void sendCoupon(@RequestParams TAData params, Model model){
		
		String channelCode = params.getString("channel");
		
		// The channel is checked before anything else, and its row is kept because SEND_YN and
		// SEND_DIV_CD decide the send type later.
		TAData chInfo = commonService.checkChannel(channelCode);		
		TAData pinResult = myService.getPinNo(params); // 1. PIN NO 조회	
		// The checks run in this order, and the null check must come first: unknown serial gives
		// Q101, PIN_STAT "2" (QC not done) gives Q105, and ISSUE_YN "Y" (already issued) gives
		// Q102.
		if(pinResult == null) {
			logger.error("paper 일련번호가 존재하지 않습니다.");
			throw new ComBizException("Q101");
		}
		
		if(StringUtils.equals(pinResult.getString("PIN_STAT"), "2")) {
			logger.error("QC를 진행하지 않은 일련번호 입니다.");
			throw new ComBizException("Q105");
		}
		
		if(StringUtils.equals(pinResult.getString("ISSUE_YN"), "Y")) {
			logger.error("해당 일련번호는 이미 발급이 되었습니다.");
			throw new ComBizException("Q102");
		}
		
		// Countinue. 발권처리	
		params.set("cid", params.getString("cid"));
		// The goods code to issue comes from the serial's own row, not from the request.
		params.set("goods_code", pinResult.getString("GOODS_CD"));
		
		// 북상품 핀번호인 경우.
		if(StringUtils.indexOfIgnoreCase(pinResult.getString("GOODS_CD"), "V") > -1){
			logger.debug("북상품의 핀번호 입니다.");
			params.set("goods_code", pinResult.getString("BOOK_GOODS_CD")); // 북상품코드 설정.
		}
		
		// The paper serial number itself is passed on as the pin number to issue.
		params.set("pinNo", params.getString("paper_seq_no")); // 일련번호를 발급번호로 설정
		params.set("buyer_name", params.getString("buyer_name"));
		
		// 동일한 ext_trx_no가 존재 하는지 확인(단일상품)
		TAData trxHis = goodsService.getTrxInfoForExtOrderNo(params);
		if(trxHis == null) {
			logger.debug("단일상품 내역이 존재하지 않아, 북상품으로도 한번 더 조회한다.");
			trxHis = booksService.getTrxInfoForExtOrderNo(params);
		}
		
		List<TAData> trxInfo = null;
		String trxNo = "";
		// Stays empty for single-goods orders and is filled only when a book transaction is
		// registered or found.
		String bookIssueNo = "";
		String order_type = "";
		
		if(trxHis == null) {
			logger.debug("동일한 trx_no가 존재하지 않기 때문에 신규로 발급 처리 한다.");
			
			TAData goodsInfo = null;
			
			// GOODS_STAT_CD "1" is set on params before the goods lookup.
			params.set("GOODS_STAT_CD", "1");
			// Fallback chain: direct goods info, then a mapped goods code, then book goods info,
			// which is looked up only when both goods lookups return null. At most one of
			// goodsInfo and bookGoodsInfo is therefore non-null, and G001 is thrown when both are
			// null.
			goodsInfo = goodsService.getGoodsInfo(params);
			
			if(goodsInfo == null) {
				goodsInfo = goodsService.getMappingGoodsCd(params);
			}
			
			TAData bookGoodsInfo = null;
			if(goodsInfo == null) {
				bookGoodsInfo = booksService.getBooksInfo(params);
			}			
			
			if( goodsInfo == null && bookGoodsInfo == null){
				throw new ComBizException("G001");
			}			
						
			long salePrice = 0;
			// Gift amounts come only from single goods; for a book order this stays 0.
			long giftUsePsblAmt = 0;
			
			String code = "";
			String goodsSendYn = "";
			String goodsSendDivCd = "";
			
			// Exactly one of these two blocks runs, so order_type ends as "1" (goods) or "2"
			// (book).
			if(goodsInfo != null) {				
				order_type = "1"; // 상품주문
				salePrice = goodsInfo.getLong("SALES_PRICE");
				giftUsePsblAmt = goodsInfo.getLong("GIFT_AMT");			
				code = goodsInfo.getString("CH_GOODS_CD");
				
				goodsSendYn = goodsInfo.getString("SEND_YN");
				goodsSendDivCd = goodsInfo.getString("SEND_DIV_CD");
				
				goodsService.getGoodsPrmsInfo(goodsInfo);
			}
			if(bookGoodsInfo != null) {
				order_type = "2"; // 북상품주문 
				salePrice = bookGoodsInfo.getLong("SALES_PRICE");
				code = bookGoodsInfo.getString("CH_BOOK_GOODS_CD");
				
				goodsSendYn = bookGoodsInfo.getString("SEND_YN");
				goodsSendDivCd = bookGoodsInfo.getString("SEND_DIV_CD");
				
				String bookGoodsCode = params.getString("goods_code"); // 기존 상품코드 보관.
				params.set("goods_code", bookGoodsCode); // 북상품은 조회 상품코드로 해야 한다.
				booksService.getBooksPrmsInfo(params);
				
			}
			
			TAData orderParam = new TAData();
			orderParam.set("channel", channelCode);
			orderParam.set("cid", params.getString("cid"));	
			orderParam.set("trx_no", params.getString("trx_no"));
			orderParam.set("order_type", order_type);
			orderParam.set("pay_type", "0"); 			// 기프트 전송.
			
			orderParam.set("sale_price", salePrice); 	
			
			
			
			// Send type resolution: the channel setting wins when its SEND_YN is "Y"; otherwise
			// the goods setting is used when its SEND_YN is "Y"; otherwise "0" (no send). Example:
			// channel "N", goods "Y" with SEND_DIV_CD "3" gives "3" (Email).
			String sendYn = chInfo.getString("SEND_YN");
			String sendType = "";
			if(StringUtils.equals(sendYn, "Y")) {
				sendType = chInfo.getString("SEND_DIV_CD"); // 채널 자동 전송이면 채널 정보로 발급. 1: SMS, 2 : LMS/MMS, 3 : Email
			}else{
				if(StringUtils.equals(goodsSendYn, "Y")) {
					sendType = goodsSendDivCd;
				}else {
					sendType = "0"; // 발송 안하는 경우
				}
			}
			
			orderParam.set("send_type", sendType); 		// 0 : 미설정 1: SMS, 2 : LMS/MMS, 3 : Email			
			orderParam.set("buy_type", "1");
			// The payment amount is the full sale price.
			orderParam.set("payment_amt", salePrice);
			
			orderParam.set("buyer_name", params.getString("buyer_name")); 	// 구매자명
			orderParam.set("recv_info", params.getString("recv_info")); 	// 받는 번호 또는 이메일.
			orderParam.set("CUST_ID", params.getString("cid")); 	// 고객번호

			
			// All four gift fields receive the same giftUsePsblAmt value.
			orderParam.set("TOT_GIFT_AMT", giftUsePsblAmt);  // 티켓에 넣을 기프트 사용 정보.
			orderParam.set("TOT_USE_PSBL_AMT", giftUsePsblAmt);  // 티켓에 넣을 기프트 사용 정보.			
			orderParam.set("GOODS_CD", code);  	// 채널 상품코드.
			orderParam.set("GIFT_AMT", giftUsePsblAmt);  // 티켓에 넣을 기프트 사용 정보.
			orderParam.set("USE_PSBL_AMT", giftUsePsblAmt);  // 티켓에 넣을 기프트 사용 정보.
			orderParam.set("USE_STAT_CD", "1"); // 사용상태.		
			orderParam.set("CH_CD", channelCode); // 채널코드.
			// Default pin number is the serial; for goods with PIN_NO_CRTE_DIV_CD "2" it is
			// overwritten below with a pin from the common service.
			orderParam.set("pinNo", params.getString("paper_seq_no")); // 일련번호를 발급번호로 설정
			
			try {
				if(StringUtils.equals(order_type, "1")) {		
					// goodsInfo is non-null here because order_type "1" is set only when goods
					// info was found.
					if(StringUtils.equals(goodsInfo.getString("PIN_NO_CRTE_DIV_CD"), "2")) {
						// 따로 업체 핀번호를 채번해야 하는 경우.
						// 일련번호 대신에 업체 핀번호를 채번해서 정보를 넘겨줘야 한다.	
						String pinNo = commonService.getOrganPinNo1(goodsInfo);
					    orderParam.set("pinNo", pinNo);
					}
					
					orderParam.set("paper", "paper"); // 	일련번호사용시
					trxInfo = goodsService.extRegistTrxHis(orderParam, goodsInfo);			
				}else {			
					orderParam.set("paper", "paper"); // 	일련번호사용시
					trxInfo = booksService.extRegistTrxHis(orderParam,bookGoodsInfo); // 북상품 핀번호 채번.
					// Book registration returns rows whose first entry carries the book issue
					// number.
					bookIssueNo = trxInfo.get(0).getString("BOOK_ISSUE_NO");
				}
			}catch(Exception e) {
				// If registration fails after an ext_pin_no_sqs entry is present in orderParam,
				// that pin sequence is encrypted and passed to pinNoRollback before the exception
				// is rethrown, so the caller still sees the original failure.
				if(orderParam.containsKey("ext_pin_no_sqs")) {
					logger.error("발급 처리 중 에러가 발생하여 핀번호를 다시 원복 시킨다.["+orderParam.getString("ext_pin_no_sqs")+"]");
					commonService.pinNoRollback(commonService.getEncStr(orderParam.getString("ext_pin_no_sqs")));
				}
				
				throw e; // 에러가 발생했기 때문에.. 다시 throw 처리를 해야 한다.
			}						
			
			// The system order number is read from the first returned row.
			trxNo = trxInfo.get(0).getString("TRX_NO");
			
		}else {
			// trxNO을 가지고 발급이력이 존재하는 단일 or 북상품 핀번호를 trxInfo 에 담는다.
			// key 는 동일하게 처리 하기 위해서.. PIN_NO , EXP_DT
			
			logger.debug("동일한 trx_no로 발급 된 내역이 존재하기 때문에 발급처리는 하지 않고, 기존 데이타를 셋팅한다. : ["+params.getString("trx_no")+"], ["+trxHis.getString("EXT_ISSUE_NO")+"], ["+trxHis.getString("TRX_NO")+"]");
			
			// Reuse path: the existing transaction's number and division code (1 single, 2 book)
			// are returned, and its pins are reloaded by transaction number, so the response has
			// the same shape as a fresh issue.
			trxNo = trxHis.getString("TRX_NO");
			order_type = trxHis.getString("TRX_DIV_CD");
			
			if(StringUtils.equals(trxHis.getString("TRX_DIV_CD"), "1")) { // 단품
				trxInfo = goodsService.getPinNoForTrxNo(trxHis);
				
			}else if(StringUtils.equals(trxHis.getString("TRX_DIV_CD"), "2")) { // 북상품 
				trxInfo = booksService.getPinNoForTrxNo(trxHis);	
				bookIssueNo = trxInfo.get(0).getString("BOOK_ISSUE_NO");
			}
		}
		
		// Each issued row is mapped to pin_no, ticket_no and expire_date in the response list.
		List<Map<String, Object>> outputList = new ArrayList<>();
		for(TAData issueHis : trxInfo) {
			TAData issueRow = new TAData(false);
			issueRow.set("pin_no", issueHis.getString("PIN_NO"));
			issueRow.set("ticket_no", issueHis.getString("TICKET_NO"));
			issueRow.set("expire_date", issueHis.getString("EXP_DT"));
			
			outputList.add(issueRow.toMap());
		}
		
		model.addAttribute("paper_seq_no", params.getString("paper_seq_no"));
		model.addAttribute("trx_no", params.getString("trx_no")); // 고객정의 주문번호.
		model.addAttribute("order_no", trxNo); // 시스템 주문번호
		model.addAttribute("book_issue_no", bookIssueNo); // 북상품 발급번호
		model.addAttribute("pins", outputList); // 핀번호 정보
		// The short URL is taken from the first issued row.
		model.addAttribute("short_url", trxInfo.get(0).getString("SHORT_URL")); // 단축 URL
		model.addAttribute("ticket_type", order_type); // 단건 or 북  1:단품, 2:북 상품
	}
	
	/**
	 * 일련번호 상태조회
	 * @param params
	 * @param model
	 * @api {post} /voucher/goods/paper/couponStatus/
     * @apiGroup Paper
	 */
	@RequestMapping(value="/goods/paper/couponStatus", method=RequestMethod.POST, produces="application/json;charset=UTF-8")
	public void couponStatus(@RequestParams TAData params, Model model){
		
		String channelCode = params.getString("channel");
		
		// The channel check and the serial checks mirror sendCoupon, but an already-issued serial
		// is not an error here.
		commonService.checkChannel(channelCode);		
		TAData pinResult = myService.getPinNo(params); 	
		if(pinResult == null) {
			logger.error("paper 일련번호가 존재하지 않습니다.");
			throw new ComBizException("Q101");
		}
		
		if(StringUtils.equals(pinResult.getString("PIN_STAT"), "2")) {
			logger.error("QC를 진행하지 않은 일련번호 입니다.");
			throw new ComBizException("Q105");
		}
		
		logger.debug("핀상태 : ["+pinResult.getString("ISSUE_YN")+"]");
		// ISSUE_YN maps to stat_cd: "Y" gives 2, "C" gives 3, and any other value, including null
		// or "N", gives 1.
		String statCd = "1"; // 1 : 재고 , 2 : 발급 완료 , 3 : 취소
		if(StringUtils.equals(pinResult.getString("ISSUE_YN"), "Y")) {  // Y : 발급, N: 재고, C:취소
			// book_issue_no is added to the response only when a book issue row exists for the
			// request.
			TAData bookIssueInfo = myService.getBookIssueInfo(params);
			if(bookIssueInfo != null) {
				model.addAttribute("book_issue_no", bookIssueInfo.getString("BOOK_ISSUE_NO"));
			}
			
			// The customer check runs only when a book issue row exists and a cid was sent; a
			// different CUST_ID raises Q102.
			if(bookIssueInfo != null && StringUtils.isNotEmpty(params.getString("cid"))) { // 고객번호가 일치하는지 확인한다.
				if(!StringUtils.equals(bookIssueInfo.getString("CUST_ID"), params.getString("cid"))) {
					logger.error("고객번호가 일치하지 않습니다.");
					throw new ComBizException("Q102");
				}
			}
			
			statCd = "2";
		}else if(StringUtils.equals(pinResult.getString("ISSUE_YN"), "C")) {
			statCd = "3";
		}else {
			statCd = "1";
		}

		// response 
		model.addAttribute("stat_cd", statCd); // 1 : 재고 , 2 : 발급 완료 , 3 : 취소
	}
	
	/**
	 * 일련번호 QC 처리
	 * @param params
	 * @param model
	 * @api {post} /voucher/goods/paper/qc/
     * @apiGroup Paper
	 */
	@RequestMapping(value="/goods/paper/qc", method=RequestMethod.POST, produces="application/json;charset=UTF-8")
	public void stampQc(@RequestParams TAData params, Model model){
		// Opens the serial given in paper_seq_no through the paper service; nothing is added to
		// the model.
		myService.pinOpen(params.getString("paper_seq_no"));
	}
	
	
	/**
	 * 오프라인 발권현황 조회
	 * @param params
	 * @param model
	 * @api {post} /voucher/goods/paper/issueStats/
     * @apiGroup Paper
	 */
	@RequestMapping(value="/goods/paper/issueStats", method=RequestMethod.POST, produces="application/json;charset=UTF-8")
	public void issueStats(@RequestParams TAData params, Model model){
		
		// Totals come from one statistics row; issueCnt is the full row count used for paging.
		TAData statsInfo = myService.getIssueStsts(params);
		long issueCnt = myService.getIssueCnt(params);
		
		long issueTotCnt = issueCnt;
		// page_no is 1-based: page 3 with page_disp_cnt 20 gives firstIndex (3-1)*20 = 40 and
		// recordCountPerPage 20.
		long pageNo = params.getLong("page_no");
		long pageDispCnt = params.getLong("page_disp_cnt");
		
		// 페이징
		long totalPageCnt = (long) (issueTotCnt / pageDispCnt);
		if ((issueTotCnt % pageDispCnt) > 0) {
			totalPageCnt = totalPageCnt + 1;
		}
		
		long pageMax = pageDispCnt;
		long pageMin = (pageNo - 1) * pageDispCnt;
		
		logger.debug("총건수 : " + issueTotCnt);
		logger.debug("totalPageCnt" + totalPageCnt);
		logger.debug("pageMax" + pageMax);
		logger.debug("pageMin" + pageMin);
		
		params.set("firstIndex", pageMin);
		params.set("recordCountPerPage", pageMax);
		
		List<TAData> issueList = myService.getIssueList(params);
		
		List<Map<String, Object>> outputList = new ArrayList<>();
		for(TAData issueInfo : issueList) {
			TAData goodsRow = new TAData(false);
			
			goodsRow.set("goods_name", issueInfo.getString("GOODS_NM"));
			goodsRow.set("serial_no", issueInfo.getString("PIN_NO"));
			goodsRow.set("cid", issueInfo.getString("CUST_ID"));
			goodsRow.set("buyer_nm", issueInfo.getString("BUYER_NM"));
			goodsRow.set("issue_dt", issueInfo.getString("ISSUE_DT"));
			goodsRow.set("issue_tm", issueInfo.getString("ISSUE_TM"));
			goodsRow.set("exp_dt", issueInfo.getString("EXP_DT"));
			goodsRow.set("stat_cd", issueInfo.getString("STAT_CD"));
			goodsRow.set("use_dt", issueInfo.getString("USE_DT"));
			goodsRow.set("use_tm", issueInfo.getString("USE_TM"));
			
			// 사용 되었으나 주문번호가 없는 경우에는 STAMP_NO를 담아 줘야 한다.			
			String mcntId = issueInfo.getString("MCNT_ID");
			String stampNo = issueInfo.getString("STAMP_NO");
			
			// For a row with STAT_CD "3" whose MCNT_ID has fewer than 17 characters (a null counts
			// as length 0), STAMP_NO is reported as mcnt_id instead; for example "M123" is
			// replaced.
			if(StringUtils.equals(issueInfo.getString("STAT_CD"), "3") && (StringUtils.length(mcntId) < 17)) {
				mcntId = stampNo;
			}
			
			goodsRow.set("mcnt_id", mcntId); // 주문번호
			goodsRow.set("mcnt_nm", issueInfo.getString("MCNT_NM"));
			
			outputList.add(goodsRow.toMap());
		}
		
		// Cumulative and same-day counters are copied as strings from the statistics row.
		model.addAttribute("tot_issue_cnt", statsInfo.getString("TOT_ISSUE_CNT")); // 현재 누적 발행 수량
		model.addAttribute("tot_use_cnt", statsInfo.getString("TOT_USE_CNT")); // 현재 누적 사용 수량
		model.addAttribute("tot_non_use_cnt", statsInfo.getString("TOT_NON_USE_CNT")); // 현재 누적 미사용 수량.
		model.addAttribute("today_tot_issue_cnt", statsInfo.getString("TODAY_TOT_ISSUE_CNT")); // 당일 발행 수량
		model.addAttribute("today_tot_use_cnt", statsInfo.getString("TODAY_TOT_USE_CNT")); // 당일 사용 수량
		
		// issue_cnt is the total across all pages, while current_cnt is the number of rows on this
		// page.
		model.addAttribute("issue_cnt", issueCnt); // 총 발급건수
		model.addAttribute("page_no", pageNo); // 현재 페이지 number
		model.addAttribute("current_cnt", issueList.size());
		
		model.addAttribute("issues", outputList);
		
	}
	
	

	/**
	 * 채널 코드별 발권 현황 조회
	 * @param params
	 * @param model
	 * @api {post} /voucher/goods/paper/issueChStats/
     * @apiGroup Paper
	 */
	@RequestMapping(value="/goods/paper/issueChStats", method=RequestMethod.POST, produces="application/json;charset=UTF-8")
	public void issueChStats(@RequestParams TAData params, Model model){
		
		// Same paging scheme as issueStats, but the queries are scoped by channel and each row
		// carries fewer fields.
		TAData statsInfo = myService.getChIssueStsts(params);
		long issueCnt = myService.getChIssueCnt(params);
		
		long issueTotCnt = issueCnt;
		long pageNo = params.getLong("page_no");
		long pageDispCnt = params.getLong("page_disp_cnt");
		
		// 페이징
		long totalPageCnt = (long) (issueTotCnt / pageDispCnt);
		if ((issueTotCnt % pageDispCnt) > 0) {
			totalPageCnt = totalPageCnt + 1;
		}
		
		long pageMax = pageDispCnt;
		long pageMin = (pageNo - 1) * pageDispCnt;
		
		logger.debug("총건수 : " + issueTotCnt);
		logger.debug("totalPageCnt" + totalPageCnt);
		logger.debug("pageMax" + pageMax);
		logger.debug("pageMin" + pageMin);
		
		params.set("firstIndex", pageMin);
		params.set("recordCountPerPage", pageMax);
		
		List<TAData> issueList = myService.getChIssueList(params);
		
		List<Map<String, Object>> outputList = new ArrayList<>();
		for(TAData issueInfo : issueList) {
			TAData goodsRow = new TAData(false);
			
			goodsRow.set("goods_name", issueInfo.getString("GOODS_NM"));
			goodsRow.set("serial_no", issueInfo.getString("PIN_NO"));
			goodsRow.set("cid", issueInfo.getString("CUST_ID"));
			goodsRow.set("buyer_nm", issueInfo.getString("BUYER_NM"));
			goodsRow.set("issue_dt", issueInfo.getString("ISSUE_DT"));
			goodsRow.set("issue_tm", issueInfo.getString("ISSUE_TM"));
			
			outputList.add(goodsRow.toMap());
		}
		
		model.addAttribute("tot_issue_cnt", statsInfo.getString("TOT_ISSUE_CNT"));
		// The channel statistics row uses the key TODAY_ISSUE_CNT, not the TODAY_TOT_ISSUE_CNT
		// read by issueStats.
		model.addAttribute("today_tot_issue_cnt", statsInfo.getString("TODAY_ISSUE_CNT")); // 당일 발행 수량
		
		model.addAttribute("issue_cnt", issueCnt); // 총 발급건수
		model.addAttribute("page_no", pageNo); // 현재 페이지 number
		model.addAttribute("current_cnt", issueList.size());
		
		model.addAttribute("issues", outputList);
		
	}
	
	
	
	
}
