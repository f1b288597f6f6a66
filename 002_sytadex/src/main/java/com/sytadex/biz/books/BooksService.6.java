package com.sytadex.biz.books;

import com.sytadex.biz.common.CommonService;
import com.sytadex.biz.deal.DealService;
import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.DateUtil;
import com.sytadex.common.util.TAData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("booksService")
public class BooksService {

	private final static Logger logger = LoggerFactory.getLogger(BooksService.class);

	@Resource(name = "commonService")
	private CommonService commonService;
	@Resource(name = "dealService")
	private DealService	dealService;

	/**
	 * Common data access object
	 */
	@Resource(name="commonDao")
	private CommonDao dao;

	/**
	 * Booklet order cancellation processing
	 * @param params
	 */
	@Transactional(rollbackFor= Exception.class)
	public void orderCancelApplication(TAData params) {

		TAData bookIssueHis = null;

		// get booklet issuance details
		try {
			// Database failures throughout are logged and rethrown as C999. Business rule failures
			// use G-codes.
			bookIssueHis = dao.select("books.selectBookIssueHis", params.getString("ticket_no"));
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.",e);
			throw new ComBizException("C999");
		}

		// update the booklet issuance details record for order cancellation
		bookIssueHis.set("STAT_CD", "4");
		List<TAData> bookTicketList;

		try {
			dao.update("books.updateBookIssueHisForStatus", bookIssueHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		// get booklet ticket list
		try {
			bookTicketList = dao.selectList("books.selectBookTicketListByBookIssueNo", bookIssueHis.getString("BOOK_ISSUE_NO"));
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.",e);
			throw new ComBizException("C999");
		}

		// With no tickets, only the booklet and order statuses change. The order status is still
		// updated.
		if (bookTicketList != null && bookTicketList.size() > 0) {

			// Each ticket is set to status 4 and gets its own order-cancel history row (TRX_DIV_CD
			// 6).
			for (TAData bookTicketHis : bookTicketList) {
				//update booklet ticket (issued) table for order cancellation
				bookTicketHis.set("STAT_CD", "4");

				try {
					dao.update("books.updateTicketHisForStatus", bookTicketHis);
				} catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}

				//insert ticket 사용 이력 정보
				try{
					//거래 구분 코드(디폴트:0-구매)
					//1:구매
					//2:구매취소
					//3:사용
					//4:사용취소
					//5:관리자발행
					//6:발주취소
					bookTicketHis.set("TRX_DIV_CD", "6");

					// The order-cancel history row takes its use division code and info from the
					// request. Amount and balance are recorded as 0.
					bookTicketHis.set("USE_DIV_CD", params.getString("USE_DIV_CD"));
					bookTicketHis.set("USE_DIV_INFO", params.getString("useInfo"));

					//금액 권종 금액 미존재
					bookTicketHis.set("USE_AMT", 0);

					//잔액 잔액 미존재
					bookTicketHis.set("TRX_AFT_BAMT", 0);

					dao.update("goods.insertUseHis", bookTicketHis);
				} catch (Exception e) {
					logger.error("An error occurred during DB processing.",e);
					throw new ComBizException("C999");
				}
			}
		}

		// update order status
		try {
			TAData dlvyParams = new TAData();
			dlvyParams.set("ORDER_NO", bookIssueHis.getString("TRX_NO"));
			dlvyParams.set("ORDER_STAT", "3");
			dao.insert("goods.updateDlvyOrderStat",dlvyParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.",e);
			throw new ComBizException("C999");
		}
	}

	/**
	 * Get brand information from ticket number
	 * @param params
	 * @return
	 */
	public TAData getBrndInfoByTicketNo(TAData params) {
		TAData goodsInfo = null;

		try {
			TAData queryParams = new TAData(false);
			queryParams.set("TICKET_NO", params.getString("ticket_no"));

			//get ticket brand information
			goodsInfo = dao.select("books.selectBookGoodsInfoByTicketNo", params);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.",e);
			throw new ComBizException("C999");
		}

		return goodsInfo;
	}
	/**
	 * Get additional description image list from goods code
	 * @param goodsCd
	 * @return
	 */
	public List<TAData> getGoodsAddDescImageList(String goodsCd) {

		List<TAData> descImgList = null;

		try {
			descImgList = dao.selectList("books.selectGoodsAddDescImage", goodsCd);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.",e);
			throw new ComBizException("C999");
		}

		return descImgList;
	}

	/**
	 * Get transaction information from external linked transaction number
	 * @param params
	 * @return
	 */
	public TAData getTrxInfoForExtOrderNo(TAData params) {

		TAData ticketInfo = null;

		try {
			// The request's trx_no is looked up as the external order number, not the internal
			// one.
			TAData queryParams = new TAData(false);
			queryParams.set("EXT_ORDER_NO", params.getString("trx_no"));

			//get transaction information
			ticketInfo = dao.select("books.selectTrxForExtOrderNo", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.",e);
			throw new ComBizException("C999");
		}

		return ticketInfo;
	}


	/**
	 * Ticket use processing
	 * @param params
	 * @param ticketHis
	 */
	public void authUse(String useType, TAData params, TAData ticketHis) {

		String ticketNo = params.getString("ticket_no");

		// The booklet's order-canceled status is checked before the ticket's own status. Both
		// cases report G202.
		if (StringUtils.equals(ticketHis.getString("ISSUE_STAT_CD"),"9")) {		//order canceled status
			//If the order was canceled, the ticket is also canceled
			logger.warn(new StringBuilder("Invalid ticket status. [").append(ticketNo).append("][")
				.append(ticketHis.getString("BOOK_ISSUE_NO")).append("]")
				.append(ticketHis.getString("ISSUE_STAT_CD")).append("]").toString());
			throw new ComBizException("G202");
		}
		// Canceled tickets fail with G202 and already-used tickets with G203, so callers can tell
		// the two apart.
		if (StringUtils.equals(ticketHis.getString("STAT_CD"),"2")				//canceled
			|| StringUtils.equals(ticketHis.getString("STAT_CD"),"9")) {		//order canceled

			logger.warn(new StringBuilder("Invalid ticket status. [").append(ticketNo).append("][")
				.append(ticketHis.getString("STAT_CD")).append("]").toString());
			throw new ComBizException("G202");
		} else if (StringUtils.equals(ticketHis.getString("STAT_CD"),"3")) {	//used status
			logger.warn(new StringBuilder("Invalid ticket status. [").append(ticketNo).append("][")
					.append(ticketHis.getString("STAT_CD")).append("]").toString());
			throw new ComBizException("G203");
		}

		// SimpleDateFormat is not thread-safe, so a local instance is made per call instead of a
		// shared field.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date expireDateTime = null;

		try {
			// "NONE", after trimming, means no expiration date. It is mapped to 99991231 so the
			// Calendar steps below always have a date.
			if (StringUtils.equals(ticketHis.getString("EXP_DT").trim(),"NONE")) {  //no expiration date
				expireDateTime = sdf.parse("99991231");
			} else {
				expireDateTime = sdf.parse(ticketHis.getString("EXP_DT"));
			}
		} catch (ParseException e) {
			logger.info(new StringBuilder("The format of the expire date is not correct. ticket=")
					.append(ticketNo).append(", expire date=").append(ticketHis.getString("EXP_DT")).toString());
			throw new ComBizException("G204");
		}

		//current time
		Calendar currentTimeCalendar = Calendar.getInstance();
		currentTimeCalendar.setTimeInMillis(System.currentTimeMillis());

		//expire date
		Calendar expireCalendar = Calendar.getInstance();
		expireCalendar.setTime(expireDateTime);

		// A ticket with no expiration date skips the expiry check entirely.
		if (!StringUtils.equals(ticketHis.getString("EXP_DT").trim(),"NONE")) {
			//expired when the expire date is before now and not on the current day
			if (expireCalendar.before(currentTimeCalendar) && !StringUtils.equals(DateUtil.getDateString(expireCalendar.getTime(), "yyyyMMdd"), DateUtil.getDateString(currentTimeCalendar.getTime(), "yyyyMMdd"))) {
				if (logger.isInfoEnabled()) {
					logger.info(new StringBuilder("Coupon expire date is issued when no processing has elapsed. ticket=")
							.append(ticketNo).append(", expire date=").append(ticketHis.getString("EXP_DT")).toString());
				}

				throw new ComBizException("G205");
			}
		}

		// check booklet issuance number status
		TAData bookIssueInfo = dao.select("books.selectTrxHisForBookIssueNo", ticketHis);

		boolean issueCntUpdYn = false;
		int totTicketCnt = bookIssueInfo.getInt("TICKET_CNT");
		int curtUseCnt = bookIssueInfo.getInt("USE_CNT");

		// The last use is decided from counts read before the increment below. For example, with
		// TICKET_CNT 10 and USE_CNT 9, this use takes the count to 10, so the booklet status is
		// also set to 3.
		if (totTicketCnt - curtUseCnt == 1) {		//last use
			issueCntUpdYn = true;
		}

		//update ticket for use
		ticketHis.set("STAT_CD", "3");

		//Outside Channel
		if (StringUtils.equals("1", useType)) {
			ticketHis.set("MCNT_ID", params.getString("merchant"));
			ticketHis.set("STAMP_NO", params.getString("stamp"));
		} else {
			// general mall usage
			if (StringUtils.isNotEmpty(params.getString("merchant")) && params.getString("merchant") != null) {
				ticketHis.set("MCNT_ID", params.getString("merchant"));
			} else {
				ticketHis.set("MCNT_ID", ticketHis.getString("BRND_ID"));
			}
			ticketHis.set("STAMP_NO", params.getString("useInfo"));
		}

		//update ticket use for booklet
		try {
			dao.update("books.updateTicketHisForUse", ticketHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.",e);
			throw new ComBizException("C999");
		}

		// update booklet issuance number
		try {
			TAData bookIssueHis = new TAData(false);
			bookIssueHis.set("BOOK_ISSUE_NO", ticketHis.getString("BOOK_ISSUE_NO"));
			// 1 is passed here and -1 on cancel, so a use and its cancel balance out.
			bookIssueHis.set("USE_CNT", 1);
			dao.update("books.updateBookIssueHisUseCount", bookIssueHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.",e);
			throw new ComBizException("C999");
		}

		// if last booklet update use status
		if (issueCntUpdYn) {
			try {
				TAData bookIssueParma = new TAData(false);
				bookIssueParma.set("BOOK_ISSUE_NO", ticketHis.getString("BOOK_ISSUE_NO"));
				bookIssueParma.set("STAT_CD", "3");
				dao.update("books.updateBookIssueStatUse", bookIssueParma);
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.",e);
				throw new ComBizException("C999");
			}
		}

		// insert new ticket usage history
		try {
			String useDivInfo = "";
			// 외부채널 바코드 사용
			if (StringUtils.equals("1", useType)) {
				useDivInfo = params.getString("stamp");
			} else if(StringUtils.equals("5", useType)) {
				if (StringUtils.isNotEmpty(params.getString("stamp"))) {
					// A type 5 use that carries a stamp is recorded in the history as type 1.
					// MCNT_ID and STAMP_NO above were already set through the non-1 branch, so
					// only USE_DIV_CD changes.
					useType = "1";
				}
				useDivInfo = params.getString("useInfo");
			} else {
				useDivInfo = params.getString("useInfo");
			}

			// use transaction category code (default: 0-purchase)
			// 1:purchase,2:purchase cancel,3:use,4:use cancel,5:admin administered,6:order cancel

			ticketHis.set("TRX_DIV_CD", "3");
			ticketHis.set("USE_DIV_CD", useType);
			ticketHis.set("USE_DIV_INFO", useDivInfo);
			dao.update("goods.insertUseHis", ticketHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.",e);
			throw new ComBizException("C999");
		}
	}

	/**
	 * Ticket use cancellation processing
	 * @param params
	 * @param ticketHis
	 */
	public void authUseCancel(String useType, TAData params, TAData ticketHis) {

		String ticketNo = params.getString("ticket_no");

		if (!StringUtils.equals(ticketHis.getString("STAT_CD"),"3")) {	//not in used status

			logger.warn(new StringBuilder("Invalid ticket status. [").append(ticketNo).append("][")
				.append(ticketHis.getString("STAT_CD")).append("]").toString());

			throw new ComBizException("G203");
		}

		//expire date
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date expireDateTime = null;
		try {
			if (StringUtils.equals(ticketHis.getString("EXP_DT").trim(),"NONE")) {		//unlimited use
				expireDateTime = sdf.parse("99991231");
			} else {
				expireDateTime = sdf.parse(ticketHis.getString("EXP_DT"));
			}
		} catch (ParseException e) {
			logger.info(new StringBuilder("The format of the expire date is not correct. ticket=").append(ticketNo)
				.append(", expire date=").append(ticketHis.getString("EXP_DT")).toString());
			throw new ComBizException("G204");
		}

		//current date
		Calendar currentTimeCalendar = Calendar.getInstance();
		currentTimeCalendar.setTimeInMillis(System.currentTimeMillis());

		//expire date
		Calendar expireCalendar = Calendar.getInstance();
		expireCalendar.setTime(expireDateTime);

		// Unlike authUse, the check also runs for "NONE", because that case is parsed to 99991231.
		if (expireCalendar.before(currentTimeCalendar) && !StringUtils.equals(DateUtil.getDateString(expireCalendar.getTime(), "yyyyMMdd"), DateUtil.getDateString(currentTimeCalendar.getTime(), "yyyyMMdd"))) {

			if (logger.isInfoEnabled()) {
				logger.info(new StringBuilder("Coupon expire date is issued when no processing has elapsed. ticket=").append(ticketNo)
					.append(", expire date=").append(ticketHis.getString("EXP_DT")).toString());
			}

			throw new ComBizException("G205");
		}

		// check booklet issuance number status
		TAData bookIssueInfo = dao.select("books.selectTrxHisForBookIssueNo", ticketHis);

		boolean issueCntUpdYn = false;
		int totTicketCnt = bookIssueInfo.getInt("TICKET_CNT");
		int curtUseCnt = bookIssueInfo.getInt("USE_CNT");
		// Here the counts are read before the decrement. With TICKET_CNT 10 and USE_CNT 10 the
		// booklet was fully used, so after the count drops to 9 its status goes back to 1.
		if (totTicketCnt == curtUseCnt) {
			issueCntUpdYn = true;
		}


		ticketHis.set("STAT_CD", "1");
		// The cancel date and time come from commonService rather than from the JVM clock used for
		// the expiry check.
		TAData currentDt = commonService.getCerrentDt();
		ticketHis.set("USE_CNCL_DT", currentDt.getString("CURRENT_DT"));
		ticketHis.set("USE_CNCL_TM", currentDt.getString("CURRENT_TM"));
		// The use date and time read with the ticket are copied into PRE_USE_DT/PRE_USE_TM, so
		// they are kept alongside the cancel date and time.
		ticketHis.set("PRE_USE_DT", ticketHis.getString("USE_DT"));
		ticketHis.set("PRE_USE_TM", ticketHis.getString("USE_TM"));

		try {
			dao.update("books.updateTicketHisForUseCancel", ticketHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		// update booklet use count
		try {
			TAData bookIssueHis = new TAData(false);
			bookIssueHis.set("BOOK_ISSUE_NO", ticketHis.getString("BOOK_ISSUE_NO"));
			bookIssueHis.set("USE_CNT", -1);
			dao.update("books.updateBookIssueHisUseCount", bookIssueHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		if (issueCntUpdYn) {
			try {
				TAData bookIssueParma = new TAData(false);
				bookIssueParma.set("BOOK_ISSUE_NO", ticketHis.getString("BOOK_ISSUE_NO"));
				bookIssueParma.set("STAT_CD", "1");
				dao.update("books.updateBookIssueStatUse", bookIssueParma);
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		}

		//insert ticket use history
		try {

			String useDivInfo = "";

			// 외부채널 바코드 사용
			if (StringUtils.equals("1", useType)) {
				useDivInfo = params.getString("stamp");
			} else {
				useDivInfo = params.getString("useInfo");
			}

			ticketHis.set("TRX_DIV_CD", "4");
			ticketHis.set("USE_DIV_CD", useType);
			ticketHis.set("USE_DIV_INFO", useDivInfo);

			dao.update("goods.insertUseHis", ticketHis);

		} catch (Exception e) {
			logger.error("An error occurred during DB processing.",e);
			throw new ComBizException("C999");
		}

		// The linked deal use is canceled only when deal_yn is exactly "Y". It runs after the
		// cancel history row is inserted.
		if (StringUtils.isNotEmpty(params.getString("deal_yn"))) {
			if (StringUtils.equals(params.getString("deal_yn"), "Y")) {
				//cancel the linked deal use
				TAData dealParams = new TAData();
				dealParams.set("TICKET_NO", params.getString("ticket_no"));
				dealParams.set("TICKET_TYPE", params.getString("ticket_type"));
				dealParams.set("CH_GOODS_CD", params.getString("CH_GOODS_CD"));
				dealService.dealGoodsUseCancelProc(dealParams);
			}
		}
	}

	/**
	 * 외부연동거래번호와 내부주문번호간 연동
	 * @param params
	 */
	@Transactional(rollbackFor= Exception.class)
	public void cpnLink(TAData params) {
		List<TAData> goodsList = (List<TAData>) params.get("goods");
		List<TAData> extLinkList = null;

		if (goodsList.size() > 0) {

			for (TAData goodsRow : goodsList) {

				TAData rowParams = new TAData();
				rowParams.set("TRX_NO",params.getString("order_no"));
				rowParams.set("CH_BOOK_GOODS_CD",goodsRow.getString("goods_code"));
				rowParams.set("ISSUE_ORDER",goodsRow.getString("goods_seq_no"));

				extLinkList = dao.selectList("books.selectExtLinkByTrxNoList", rowParams);

				// An existing link for any row fails the whole call with G224. Because of
				// @Transactional, links already made in this loop are rolled back.
				if(extLinkList.size()>0){
					logger.error("이미 보관함에 저장 되어 있습니다.");
					throw new ComBizException("G224");
				}
				//update external connection information
				try{
					TAData trxParams = new TAData();
					trxParams.set("TRX_NO",params.getString("order_no"));
					trxParams.set("CH_BOOK_GOODS_CD",goodsRow.getString("goods_code"));
					trxParams.set("EXT_ID",params.getString("ext_id"));	//external connection Id
					trxParams.set("EXT_STG_YN","Y");
					trxParams.set("ISSUE_ORDER",goodsRow.getString("goods_seq_no"));
					dao.update("books.updateExtChConnInfo",trxParams);
				}catch(Exception e){
					logger.error("An error occurred during DB processing.",e);
					throw new ComBizException("C999");
				}
			}
		} else {

			//update external connection information
			try{
				TAData trxParams = new TAData();
				trxParams.set("TRX_NO",params.getString("order_no"));
				trxParams.set("EXT_ID",params.getString("ext_id"));	//external connection Id
				trxParams.set("EXT_STG_YN","Y");
				dao.update("books.updateExtChConnInfo",trxParams);
			}catch(Exception e){
				logger.error("An error occurred during DB processing.",e);
				throw new ComBizException("C999");
			}

		}
	}

	/**
	 * Change display flag of external connection information without processing external coupons from front
	 * @param params
	 */
	@Transactional(rollbackFor= Exception.class)
	public void changeDispYn(TAData params) {
		TAData ticketInfo = null;

		//get ticket information by external connection issuance number
		try {
			// The lookup keys are written into params itself, so the caller's object carries
			// EXT_ISSUE_NO and CH_CD afterwards.
			params.set("EXT_ISSUE_NO", params.getString("ticket_info"));
			params.set("CH_CD", params.getString("channel"));

			ticketInfo = dao.select("books.selectBookTicketForExtNo", params);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.",e);
			throw new ComBizException("C999");
		}

		// No ticket for this external issue number and channel gives G201 instead of a null error
		// further on.
		if (ticketInfo == null) {
			logger.error("티켓정보를 확인할 수 없습니다. 관리자에게 문의하시기 바랍니다.");
			throw new ComBizException("G201");
		}

		try {
			TAData trxParams = new TAData();
			// ticket number of the found ticket
			trxParams.set("TICKET_NO", ticketInfo.getString("TICKET_NO"));
			dao.update("books.updateDispYnInfo",trxParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.",e);
			throw new ComBizException("C999");
		}
	}

	/**
	 * 발급상품별 내역 정보 조회
	 * @param params
	 * @return
	 */
	public List<TAData> getIssueBookList(TAData params) {
		List<TAData> issueGoodsList = null;

		try {
			TAData queryParams = new TAData(false);
			queryParams.set("CH_CD",params.getString("channel"));

			// Values that are blank after trimming are left out of the query rather than sent as
			// empty strings.
			if(StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("order_no")))){
				queryParams.set("TRX_NO", StringUtils.trimToEmpty(params.getString("order_no")));
			}
			if(StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("goods_code")))){
				queryParams.set("CH_BOOK_GOODS_CD",StringUtils.trimToEmpty(params.getString("goods_code")));
			}
			// GROUP_TYPE is 2 when an external id is given, otherwise 1.
			if(StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("ext_id")))){
				queryParams.set("EXT_ID", StringUtils.trimToEmpty(params.getString("ext_id")));
				queryParams.set("GROUP_TYPE", "2");
			}else{
				queryParams.set("GROUP_TYPE", "1");
			}
			//get ticket information
			issueGoodsList = dao.selectList("books.selectIssueBookByTrxNoList", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.",e);
			throw new ComBizException("C999");
		}

		return issueGoodsList;
	}

	/**
	 * Get information by booklet product 발급상품별 내역 정보 조회
	 * @param params
	 * @return
	 */
	public List<TAData> getIssueBookGoodsList(TAData params) {
		List<TAData> issueGoodsList = null;

		try {
			TAData queryParams = new TAData(false);
			queryParams.set("TRX_NO",params.getString("TRX_NO"));
			queryParams.set("CH_CD",params.getString("CH_CD"));
			queryParams.set("CH_BOOK_GOODS_CD",params.getString("CH_BOOK_GOODS_CD"));
			// ISSUE_ORDER and EXT_ID are optional filters. TRX_NO, CH_CD and CH_BOOK_GOODS_CD are
			// always set, even when null.
			if(StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("ISSUE_ORDER")))){
				queryParams.set("ISSUE_ORDER", StringUtils.trimToEmpty(params.getString("ISSUE_ORDER")));
			}
			if(StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("EXT_ID")))){
				queryParams.set("EXT_ID", StringUtils.trimToEmpty(params.getString("EXT_ID")));
			}

			// get booklet and ticket information
			issueGoodsList = dao.selectList("books.selectIssueBookGoodsByTrxNoList", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.",e);
			throw new ComBizException("C999");
		}

		return issueGoodsList;
	}
}
