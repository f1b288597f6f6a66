/*
 * Serves the voucher distribution endpoints under /voucher/dist: channels, goods, PIN uploads and
 * extraction, supplier links, issue history and bulk issuing. Each handler gets the request values
 * as a TAData through @RequestParams and, except the two channel handlers, passes the channel
 * value to commonService.checkChannel before any other work. It then delegates to
 * DistributeService and copies the results into the Spring Model. List handlers rebuild each
 * service row under lowercase response keys in a new TAData, converted with toMap. Handlers keep
 * no per-request state in fields; only the injected services and the static properties are shared.
 */
package com.sytadex.biz.distribute;

import com.sytadex.biz.books.BooksService;
import com.sytadex.biz.common.CommonService;
import com.sytadex.biz.deal.DealService;
import com.sytadex.biz.goods.GoodsService;
import com.sytadex.biz.manager.ManagerService;
import com.sytadex.common.resolver.RequestParams;
import com.sytadex.common.util.TAData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Every route below is relative to /voucher, and every handler returns void and declares a JSON
 * UTF-8 response type, so its output is whatever it puts in the Model.
 */
@Controller
@RequestMapping("/voucher")
public class DistributeController {

	private static final Logger logger = LoggerFactory.getLogger(DistributeController.class);

	@Resource(name = "commonService")
	private CommonService commonService;

	/**
	 * The distribution service that every handler here delegates to; the other injected services
	 * are not called in this class.
	 */
	@Resource(name = "distributeService")
	private DistributeService myService;

	@Resource(name = "goodsService")
	private GoodsService goodsService;

	@Resource(name = "booksService")
	private BooksService booksService;
	
	@Resource(name = "dealService")
	private DealService dealService;

	@Resource(name = "managerService")
	private ManagerService managerService;
	
	@Resource(name = "messageSource")
	MessageSource message;

	/**
	 * Static, so all instances of this controller share the one Properties object that was
	 * injected most recently.
	 */
	private static Properties properties;

	/**
	 * Spring calls this setter with the bean named config, and it writes the static field, so the
	 * value is set at injection time rather than per request.
	 */
	@Resource(name = "config")
	public void setPrivateProperties(Properties privateProperties) {
		properties = privateProperties;
	}
	
	/**
	 * Unlike the other handlers, neither channel handler calls checkChannel before calling the
	 * service.
	 */
	@RequestMapping(value = "/dist/channel", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void channelRegist(@RequestParams TAData params, Model model) {
		String channel = params.getString("channel");
		
		// The value read from the request is replaced by what channelInsert returns, so the
		// response's channel is the service's value, not the one the client sent.
		channel = myService.channelInsert(params);
		
		model.addAttribute("channel", channel);
	}
	
	/**
	 * Puts nothing in the model, so the client gets no data back beyond the response status.
	 */
	@RequestMapping(value = "/dist/channel", method = RequestMethod.PUT, produces = "application/json;charset=UTF-8")
	public void channelUpdate(@RequestParams TAData params, Model model) {
		String channel = params.getString("channel");
		
		myService.channelUpdate(params);
	}
	
	@RequestMapping(value = "/dist/goods", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void goodsRegist(@RequestParams TAData params, Model model) {
		String channel = params.getString("channel");
		// The channel check runs before goodsInsert, so the service is only reached after
		// checkChannel has returned.
		commonService.checkChannel(channel);
		
		TAData result = myService.goodsInsert(params);
		
		// The service result uses camelCase keys (goodsCd, chGoodsCd), which are renamed here to
		// the snake_case goods_code and ch_goods_code in the response.
		model.addAttribute("goods_code", result.getString("goodsCd"));
		model.addAttribute("ch_goods_code", result.getString("chGoodsCd"));
		
	}
	
	@RequestMapping(value = "/dist/goods", method = RequestMethod.PUT, produces = "application/json;charset=UTF-8")
	public void goodsUpdate(@RequestParams TAData params, Model model) {
		String channel = params.getString("channel");
		commonService.checkChannel(channel);

		myService.goodsUpdate(params);
	}
	
	@RequestMapping(value = "/dist/pin", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void goodsPinRegist(@RequestParams TAData params, Model model) {
		String channel = params.getString("channel");
		commonService.checkChannel(channel);

		// Like goodsUpdate, this handler adds nothing to the model.
		myService.goodsPinInsert(params);
	}
	
	@RequestMapping(value = "/dist/pin/app", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void goodsPinAppRegist(@RequestParams TAData params, Model model) {
		String channel = params.getString("channel");
		commonService.checkChannel(channel);
		
		TAData result = myService.goodsPinAppInsert(params);
		
		model.addAttribute("pin_mng_no", result.getString("pin_mng_no"));
		model.addAttribute("reg_round", result.getString("reg_round"));
		// req_cnt is read with getLong, so it reaches the response as a number, while pin_mng_no
		// and reg_round go out as strings.
		model.addAttribute("req_cnt", result.getLong("req_cnt"));
	}
		
	@RequestMapping(value = "/dist/pin/extract", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void goodsPinExtract(@RequestParams TAData params, Model model) {
		String channel = params.getString("channel");
		commonService.checkChannel(channel);
		
		myService.goodsPinExtract(params);
		
		// extat_no is read from params after goodsPinExtract returns, so the response carries
		// whatever the same params object holds at that point, including any value the service
		// set.
		model.addAttribute("extat_no", params.getString("extat_no"));
	}
	
	@RequestMapping(value = "/dist/pin/list", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void goodsPinUploadList(@RequestParams TAData params, Model model) {
		String channel = params.getString("channel");
		commonService.checkChannel(channel);

		
		long pinCnt = 0;
		long pageNo = 0;
		// The total count is queried with the unpaged params, before firstIndex and
		// recordCountPerPage are added below.
		pinCnt = myService.goodsPinUploadListCount(params);
		pageNo = params.getLong("page_no");
		long pageDispCnt = params.getLong("page_disp_cnt");
			
		logger.debug("페이지번호 : "+pageNo); 
		logger.debug("페이지당건수"+pageDispCnt);
			
		long pinTotCnt = pinCnt; //전체 건수
		// Ceiling division: with 25 rows and page_disp_cnt 10, 25/10 gives 2 and the remainder of
		// 5 adds one, so there are 3 pages. A page_disp_cnt of 0 makes this long division throw
		// ArithmeticException.
		long totalPageCnt = pinTotCnt/pageDispCnt;//전체 페이지 수
		if((pinTotCnt%pageDispCnt)>0){
			totalPageCnt = totalPageCnt + 1;
		}
		long pageMax = pageDispCnt;
		// page_no is 1-based: page 1 gives offset 0, and page 3 with 10 per page gives (3-1)*10 =
		// 20, so rows 21 to 30 are asked for.
		long pageMin = (pageNo-1)*pageDispCnt;
		
		logger.debug("총건수 : "+ pinTotCnt);
		logger.debug("totalPageCnt"+totalPageCnt);
		logger.debug("pageMax"+pageMax);
		logger.debug("pageMin"+pageMin);
		
		// The offset and page size go into the same params that are then passed to
		// goodsPinUploadList, which is how the list query gets only the requested page.
		params.set("firstIndex", pageMin);
		params.set("recordCountPerPage", pageMax);
		
		List<TAData> pinList = myService.goodsPinUploadList(params);
		
		List<Map<String,Object>> outputList = new ArrayList<Map<String,Object>>();
		TAData pinInfo = null;
		TAData pinRow = null;
		// Each service row has uppercase column keys, and each is copied field by field into a
		// fresh TAData under lowercase keys, so a column not listed here never reaches the
		// response.
		for(Iterator<TAData> iter = pinList.iterator(); iter.hasNext();) {
			pinInfo = iter.next();
			pinRow = new TAData(false);
			
			pinRow.set("pin_mng_no", pinInfo.getString("PIN_MNG_NO"));		
			pinRow.set("supy_cd", pinInfo.getString("SUPY_CD"));	
			pinRow.set("supy_nm", pinInfo.getString("SUPY_NM"));	
			// BRND_ID and BRND_NM are renamed to brand_id and brand_nm, and every count and price
			// is copied with getString, so it goes out as a string.
			pinRow.set("brand_id", pinInfo.getString("BRND_ID"));
			pinRow.set("brand_nm", pinInfo.getString("BRND_NM"));
			pinRow.set("goods_cd", pinInfo.getString("GOODS_CD"));
			pinRow.set("goods_nm", pinInfo.getString("GOODS_NM"));
			pinRow.set("purc_price", pinInfo.getString("PURC_PRICE"));
			pinRow.set("expire_div_cd", pinInfo.getString("EXPIRE_DIV_CD"));
			pinRow.set("expire_dt", pinInfo.getString("EXPIRE_DT"));
			
			pinRow.set("remain_cnt", pinInfo.getString("REMAIN_CNT"));
			pinRow.set("tot_cnt", pinInfo.getString("TOT_CNT"));
			pinRow.set("b2b_cnt", pinInfo.getString("B2B_CNT"));
			pinRow.set("ch_goods_cnt", pinInfo.getString("CH_GOODS_CNT"));
			
			pinRow.set("proc_cnt", pinInfo.getString("PROC_CNT"));
			pinRow.set("fail_cnt", pinInfo.getString("FAIL_CNT"));
			
			pinRow.set("reg_dt", pinInfo.getString("REG_DT"));
			pinRow.set("reg_tm", pinInfo.getString("REG_TM"));
			pinRow.set("reg_id", pinInfo.getString("REG_ID"));
			pinRow.set("proc_stat_cd", pinInfo.getString("PROC_STAT_CD"));
			pinRow.set("reg_round", pinInfo.getString("REG_ROUND"));
			pinRow.set("err_msg", pinInfo.getString("ERR_MSG"));
			
			outputList.add(pinRow.toMap());
		}
		
		
		model.addAttribute("pin_cnt", pinCnt);
		model.addAttribute("page_no", pageNo);
		// current_cnt is the number of rows on this page, while pin_cnt is the total across all
		// pages; on the last page of 25 rows at 10 per page these are 5 and 25.
		model.addAttribute("current_cnt", pinList.size());
		model.addAttribute("pin_mng_list", outputList);
	}

	@RequestMapping(value = "/dist/pin/detail", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void goodsPinUploadDetailInfo(@RequestParams TAData params, Model model) {
		String channel = params.getString("channel");
		commonService.checkChannel(channel);

		//기본정보
		TAData pinGoodsInfo = myService.goodsPinUploadGoodsDetailInfo(params);
		
		// The header fields come from a single goodsPinUploadGoodsDetailInfo row, and their
		// uppercase column names are turned into lowercase response keys.
		model.addAttribute("pin_mng_no", pinGoodsInfo.getString("PIN_MNG_NO"));					//PIN 관리번호
		model.addAttribute("reg_round", pinGoodsInfo.getString("REG_ROUND"));					//등록회차
		model.addAttribute("ch_nm", pinGoodsInfo.getString("CH_NM"));							//유통채널사명
		model.addAttribute("brand_nm", pinGoodsInfo.getString("BRND_NM"));						//브랜드사명
		model.addAttribute("supy_nm", pinGoodsInfo.getString("SUPY_NM"));						//공급사명
		model.addAttribute("goods_cd", pinGoodsInfo.getString("GOODS_CD"));						//상품코드
		model.addAttribute("goods_nm", pinGoodsInfo.getString("GOODS_NM"));						//상품명
		model.addAttribute("purc_price", pinGoodsInfo.getString("PURC_PRICE"));					//매입가
		model.addAttribute("expire_div_cd", pinGoodsInfo.getString("EXPIRE_DIV_CD"));			//유효기간 구분
		model.addAttribute("expire_dt", pinGoodsInfo.getString("EXPIRE_DT"));					//유효기간 (일자)
		model.addAttribute("reg_dt", pinGoodsInfo.getString("REG_DT"));							//등록일자
		model.addAttribute("reg_tm", pinGoodsInfo.getString("REG_TM"));							//등록시간
		model.addAttribute("reg_id", pinGoodsInfo.getString("REG_ID"));							//등록자ID
		
		//상품권 일자/회차 별 남은 수량 정보
		params.set("ch_goods_cd", pinGoodsInfo.getString("CH_GOODS_CD"));
		
		// This query runs only after ch_goods_cd from the detail row has been written into params,
		// so it depends on that lookup having been done first.
		List<TAData> pinRemainList = myService.goodsPinUploadRemainInfo(params);
		
		List<Map<String,Object>> remainOutputList = new ArrayList<Map<String,Object>>();
		TAData remainInfo = null;
		TAData remainRow = null;
		for(Iterator<TAData> iter = pinRemainList.iterator(); iter.hasNext();) {
			remainInfo = iter.next();
			remainRow = new TAData(false);
			
			remainRow.set("remain_cnt", remainInfo.getString("REMAIN_CNT"));	//남은수량
			remainRow.set("tot_cnt", remainInfo.getString("TOT_CNT"));	//전체수량
			remainRow.set("issue_cnt", remainInfo.getString("ISSUE_CNT"));	//발행수량
			remainRow.set("b2b_cnt", remainInfo.getString("B2B_CNT"));	//전송수량
			remainRow.set("cancel_cnt", remainInfo.getString("CANCEL_CNT"));		//취소수량
			
			remainOutputList.add(remainRow.toMap());
		}
		
		// It gets the same params, still holding the ch_goods_cd set above, and each registration
		// round becomes a row keyed row, reg_dt, reg_tm, tot_cnt and reg_id.
		List<TAData> pinRegList = myService.goodsPinUploadRegList(params);
		
		List<Map<String,Object>> outputList = new ArrayList<Map<String,Object>>();
		TAData regInfo = null;
		TAData regRow = null;
		for(Iterator<TAData> iter = pinRegList.iterator(); iter.hasNext();) {
			regInfo = iter.next();
			regRow = new TAData(false);
			
			regRow.set("row", regInfo.getString("ROW"));	//차수 (row_number)
			regRow.set("reg_dt", regInfo.getString("REG_DT"));	//일자
			regRow.set("reg_tm", regInfo.getString("REG_TM"));	//시간
			regRow.set("tot_cnt", regInfo.getString("TOT_CNT"));	//건수
			regRow.set("reg_id", regInfo.getString("REG_ID"));		//담당자
			
			outputList.add(regRow.toMap());
		}
		
		// The third query reuses the same params, and its rows are built in the same way as the
		// registration rows but with transfer date, time and channel name.
		List<TAData> pinB2bList = myService.goodsPinUploadB2bList(params);
		
		List<Map<String,Object>> outputList1 = new ArrayList<Map<String,Object>>();
		TAData b2bInfo = null;
		TAData b2bRow = null;
		for(Iterator<TAData> iter1 = pinB2bList.iterator(); iter1.hasNext();) {
			b2bInfo = iter1.next();
			b2bRow = new TAData(false);
			
			b2bRow.set("row", b2bInfo.getString("ROW"));	//차수 (row_number)
			b2bRow.set("proc_dt", b2bInfo.getString("PROC_DT"));	//전송일자
			b2bRow.set("proc_tm", b2bInfo.getString("PROC_TM"));	//전송시간
			b2bRow.set("ch_nm", b2bInfo.getString("CH_NM"));	//유통채널사
			b2bRow.set("tot_cnt", b2bInfo.getString("TOT_CNT"));	//건수
			b2bRow.set("reg_id", b2bInfo.getString("REG_ID"));		//전송자ID
			
			outputList1.add(b2bRow.toMap());
		}

		// All three lists are added together at the end, and each may be empty if its query
		// returns no rows.
		model.addAttribute("pin_remain_list", remainOutputList);
		model.addAttribute("pin_reg_list", outputList);
		model.addAttribute("pin_b2b_list", outputList1);
	}

	@RequestMapping(value = "/dist/pin/cancel/list", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void goodsPinUploadCancelList(@RequestParams TAData params, Model model) {
		String channel = params.getString("channel");
		commonService.checkChannel(channel);

		//기본정보
		TAData pinGoodsInfo = myService.goodsPinUploadGoodsDetailInfo(params);
	
		//상품권 일자/회차 별 취소정보 조회
		params.set("ch_goods_cd", pinGoodsInfo.getString("CH_GOODS_CD"));
		// As in the detail handler, ch_goods_cd is taken from the detail row and put into params
		// before the cancel query runs.
		List<TAData> pinCancelList = myService.goodsPinUploadCancelList(params);
		
		List<Map<String,Object>> cancelOutputList = new ArrayList<Map<String,Object>>();
		TAData cancelInfo = null;
		TAData cancelRow = null;
		for(Iterator<TAData> iter = pinCancelList.iterator(); iter.hasNext();) {
			cancelInfo = iter.next();
			cancelRow = new TAData(false);
			
			cancelRow.set("reg_dt", cancelInfo.getString("REG_DT"));	//일자
			// The TOT_CNT column is sent out as cancel_cnt, so for this list the total count means
			// the number of cancellations on that date.
			cancelRow.set("cancel_cnt", cancelInfo.getString("TOT_CNT"));	//취소건수
			
			cancelOutputList.add(cancelRow.toMap());
		}
		
		// pin_mng_no and reg_round are echoed from the request params, not from the detail row
		// read above.
		model.addAttribute("pin_mng_no", params.getString("pin_mng_no"));
		model.addAttribute("reg_round", params.getString("reg_round"));
		model.addAttribute("pin_cancel_list", cancelOutputList);
	}
	
	@RequestMapping(value = "/dist/pin/extract/list", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void goodsPinExtractList(@RequestParams TAData params, Model model) {
		String channel = params.getString("channel");
		commonService.checkChannel(channel);

		
		long pinCnt = 0;
		long pageNo = 0;
		// Same count-then-page sequence as the upload list: with page_no 2 and page_disp_cnt 50,
		// firstIndex becomes 50 and recordCountPerPage 50.
		pinCnt = myService.goodsPinExtractListCount(params);
		pageNo = params.getLong("page_no");
		long pageDispCnt = params.getLong("page_disp_cnt");
			
		logger.debug("페이지번호 : "+pageNo); 
		logger.debug("페이지당건수"+pageDispCnt);
			
		long pinTotCnt = pinCnt; //전체 건수
		long totalPageCnt = pinTotCnt/pageDispCnt;//전체 페이지 수
		if((pinTotCnt%pageDispCnt)>0){
			totalPageCnt = totalPageCnt + 1;
		}
		long pageMax = pageDispCnt;
		long pageMin = (pageNo-1)*pageDispCnt;
		
		logger.debug("총건수 : "+ pinTotCnt);
		logger.debug("totalPageCnt"+totalPageCnt);
		logger.debug("pageMax"+pageMax);
		logger.debug("pageMin"+pageMin);
		
		params.set("firstIndex", pageMin);
		params.set("recordCountPerPage", pageMax);
		
		List<TAData> pinList = myService.goodsPinExtractList(params);
		
		List<Map<String,Object>> outputList = new ArrayList<Map<String,Object>>();
		TAData pinInfo = null;
		TAData pinRow = null;
		for(Iterator<TAData> iter = pinList.iterator(); iter.hasNext();) {
			pinInfo = iter.next();
			pinRow = new TAData(false);
			
			// Only the PIN number goes into each row, and it is first passed through
			// commonService.getDecStr, so the response holds that call's result rather than the
			// stored column value.
			pinRow.set("pin_no", commonService.getDecStr(pinInfo.getString("PIN_NO")));
			
			outputList.add(pinRow.toMap());
		}
		
		// The response keys are pins, pin_cnt, page_no and current_cnt; the page count worked out
		// above is only logged.
		model.addAttribute("pins", outputList);
		model.addAttribute("pin_cnt", pinCnt);
		model.addAttribute("page_no", pageNo);
		model.addAttribute("current_cnt", pinList.size());
	}
	
	@RequestMapping(value = "/dist/link/list", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void supyLinkList(@RequestParams TAData params, Model model) {
		String channel = params.getString("channel");
		commonService.checkChannel(channel);

		// Not paged: every row supyLinkList returns is sent back in one list.
		List<TAData> linkList = myService.supyLinkList(params);
		
		List<Map<String,Object>> outputList = new ArrayList<Map<String,Object>>();
		TAData linkInfo = null;
		TAData linkRow = null;
		for(Iterator<TAData> iter = linkList.iterator(); iter.hasNext();) {
			linkInfo = iter.next();
			linkRow = new TAData(false);
			
			// Each link row carries a process code and name, an address and a class name, all
			// copied as strings from the matching uppercase columns.
			linkRow.set("proc_div_cd", linkInfo.getString("PROC_DIV_CD"));	//프로세스 구분코드
			linkRow.set("proc_div_nm", linkInfo.getString("PROC_DIV_NM"));	//프로세스 구분명
			linkRow.set("link_url", linkInfo.getString("LINK_URL"));	//주소
			linkRow.set("cls_nm", linkInfo.getString("CLS_NM"));		//클래스명
			
			outputList.add(linkRow.toMap());
		}
		
		model.addAttribute("link_list", outputList);
	}
	
	@RequestMapping(value = "/dist/link", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void supyLinkRegist(@RequestParams TAData params, Model model) {
		String channel = params.getString("channel");
		commonService.checkChannel(channel);

		// Both link write handlers pass params straight to the service and add nothing to the
		// model.
		myService.supyLinkInsert(params);
	}
	
	@RequestMapping(value = "/dist/link", method = RequestMethod.PUT, produces = "application/json;charset=UTF-8")
	public void supyLinkUpdate(@RequestParams TAData params, Model model) {
		String channel = params.getString("channel");
		commonService.checkChannel(channel);

		myService.supyLinkUpdate(params);
	}
	
	@RequestMapping(value = "/dist/issue/list", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void issueList(@RequestParams TAData params, Model model) {
		String channel = params.getString("channel");
		commonService.checkChannel(channel);

		
		long pinCnt = 0;
		long pageNo = 0;
		// Paging uses the same arithmetic as the PIN lists, with issueListCount giving the total
		// before the offset is set.
		pinCnt = myService.issueListCount(params);
		pageNo = params.getLong("page_no");
		long pageDispCnt = params.getLong("page_disp_cnt");
			
		logger.debug("페이지번호 : "+pageNo); 
		logger.debug("페이지당건수"+pageDispCnt);
			
		long pinTotCnt = pinCnt; //전체 건수
		long totalPageCnt = pinTotCnt/pageDispCnt;//전체 페이지 수
		if((pinTotCnt%pageDispCnt)>0){
			totalPageCnt = totalPageCnt + 1;
		}
		long pageMax = pageDispCnt;
		long pageMin = (pageNo-1)*pageDispCnt;
		
		logger.debug("총건수 : "+ pinTotCnt);
		logger.debug("totalPageCnt"+totalPageCnt);
		logger.debug("pageMax"+pageMax);
		logger.debug("pageMin"+pageMin);
		
		params.set("firstIndex", pageMin);
		params.set("recordCountPerPage", pageMax);
		
		List<TAData> issueList = myService.issueList(params);
		
		List<Map<String,Object>> outputList = new ArrayList<Map<String,Object>>();
		TAData issueInfo = null;
		TAData issueRow = null;
		for(Iterator<TAData> iter = issueList.iterator(); iter.hasNext();) {
			issueInfo = iter.next();
			issueRow = new TAData(false);
			
			// Every issue row is rebuilt from its uppercase columns, with BRND_ID, BRND_NM and
			// DISP_BRND_NM renamed to brand_id, brand_nm and disp_brand_nm.
			issueRow.set("ticket_no", issueInfo.getString("TICKET_NO"));
			issueRow.set("trx_no", issueInfo.getString("TRX_NO"));
			issueRow.set("ch_cd", issueInfo.getString("CH_CD"));
			issueRow.set("ch_nm", issueInfo.getString("CH_NM"));
			
			issueRow.set("brand_id", issueInfo.getString("BRND_ID"));
			issueRow.set("brand_nm", issueInfo.getString("BRND_NM"));
			issueRow.set("disp_brand_nm", issueInfo.getString("DISP_BRND_NM"));
			issueRow.set("ch_goods_cd", issueInfo.getString("CH_GOODS_CD"));
			
			issueRow.set("goods_nm", issueInfo.getString("GOODS_NM"));
			issueRow.set("supy_cd", issueInfo.getString("SUPY_CD"));
			issueRow.set("supy_nm", issueInfo.getString("SUPY_NM"));
			issueRow.set("sales_price", issueInfo.getString("SALES_PRICE"));
			
			issueRow.set("cust_id", issueInfo.getString("CUST_ID"));		
			issueRow.set("buyer_nm", issueInfo.getString("BUYER_NM"));
			
			issueRow.set("stat_cd", issueInfo.getString("STAT_CD"));
			issueRow.set("issue_dt", issueInfo.getString("ISSUE_DT"));
			issueRow.set("issue_tm", issueInfo.getString("ISSUE_TM"));
			issueRow.set("issue_cncl_dt", issueInfo.getString("ISSUE_CNCL_DT"));
			issueRow.set("issue_cncl_tm", issueInfo.getString("ISSUE_CNCL_TM"));
				
			issueRow.set("use_dt", issueInfo.getString("USE_DT"));
			issueRow.set("use_tm", issueInfo.getString("USE_TM"));
			issueRow.set("ext_issue_no", issueInfo.getString("EXT_ISSUE_NO"));
			issueRow.set("recv_info", issueInfo.getString("RECV_INFO"));
			issueRow.set("etc_info", issueInfo.getString("ETC_INFO"));
			
			outputList.add(issueRow.toMap());
		}
		
		// The response uses the keys pin_cnt and pin_mng_list, the same as the upload list, so
		// clients read issue data under those names.
		model.addAttribute("pin_cnt", pinCnt);
		model.addAttribute("page_no", pageNo);
		model.addAttribute("current_cnt", issueList.size());
		model.addAttribute("pin_mng_list", outputList);
	}

	@RequestMapping(value = "/dist/large/app", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void largeIssueApp(@RequestParams TAData params, Model model) {
		String channel = params.getString("channel");
		commonService.checkChannel(channel);

		myService.largeIssueApp(params);
		// issue_req_no is read from params after largeIssueApp returns, so the response reflects
		// whatever that shared params object then holds.
		model.addAttribute("issue_req_no", params.getString("issue_req_no"));
	}

	@RequestMapping(value = "/dist/large/count", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void largeIssueCount(@RequestParams TAData params, Model model) {
		String channel = params.getString("channel");
		commonService.checkChannel(channel);

		// The count returned by largeIssuePsblCount is sent as issue_psbl_cnt without any paging
		// or change.
		long psblCnt = myService.largeIssuePsblCount(params);
		model.addAttribute("issue_psbl_cnt", psblCnt);
	}
	
	@RequestMapping(value = "/dist/large/issue", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void largeIssue(@RequestParams TAData params, Model model) {
		// The whole params object is logged at debug level before the channel check.
		logger.debug("멀티 발송 파라미터 : [" + params + "]");
		String channel = params.getString("channel");
		commonService.checkChannel(channel);

		// trx_no and pin_mng_no are read from params after largeIssueProc returns, while the
		// ticket list comes from the returned TAData.
		TAData trxInfo = myService.largeIssueProc(params);
		model.addAttribute("trx_no", params.getString("trx_no"));
		model.addAttribute("pin_mng_no", params.getString("pin_mng_no"));
		// The cast is checked at runtime only against List, so the tickets value is passed to the
		// model as the service stored it.
		model.addAttribute("ticket_list", (List<TAData>) trxInfo.get("tickets"));
	}

	@RequestMapping(value = "/dist/goods/pin/sales", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void goodsPinSale(@RequestParams TAData params, Model model) {
		String channel = params.getString("channel");
		commonService.checkChannel(channel);
		
		// Adds nothing to the model; the client only sees whether the request succeeded.
		myService.salesGoodsPinRegist(params);
	}
	
}
