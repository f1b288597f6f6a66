package com.sytadex.biz.goods;
import com.sytadex.biz.common.CommonLinkService;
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

/**
 * Goods related services class
 */
@Service("goodsService")
public class GoodsService {

	/**
	 * Logger
	 */
	private static final Logger logger = LoggerFactory.getLogger(GoodsService.class);

	/**
	 * Common business class
	 */
	@Resource(name="commonService")
	private CommonService commonService;

	/**
	 * Deal business class
	 */
	@Resource(name="dealService")
	private DealService dealService;
	
	/**
	 * Channel server linkage class
	 */
	@Resource(name="commonLinkService")
	private CommonLinkService commonLinkService;
	
	/**
	 * Common DAO
	 */
	@Resource(name="commonDao")
	private CommonDao dao;

	/**
	 * Handling order cancellations
	 * @param params Param map
	 * @param trxHis Transaction history
	 */
	@Transactional(rollbackFor = Exception.class)
	public void orderCancel(TAData params, TAData trxHis) {
		String trxNo = trxHis.getString("TRX_NO");
		
		//Product coupon check
		params.set( "CH_CD", params.getString("channel") );
		params.set( "TRX_NO", trxNo );
		// Any already used ticket blocks cancelling the whole order. The check runs before any
		// write.
		int ticketUseCnt = dao.selectInt( "goods.selectTicketUseCount", params );
		logger.debug("티켓 사용 건수 : ["+ticketUseCnt+"]");
		if( ticketUseCnt > 0 ) {
			logger.error("이미 사용된 티켓이 존재 하여 취소가 불가능 합니다.");
			throw new ComBizException( "G206" );
		}
		
		// Order status change
		trxHis.set( "STAT_CD", "3" );
		try {
			dao.update( "goods.updateTrxHisCncl", trxHis );
		}catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		List<TAData> ticketList = null;
		try {
			TAData queryParams = new TAData( false );
			queryParams.set( "CH_CD", params.getString("channel") );
			queryParams.set( "TRX_NO", trxNo );
			ticketList = dao.selectList( "goods.selectTicketListByTrxNo", queryParams );
		}catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		TAData goodsInfo = null;
		// ticket status change
		if(ticketList != null && ticketList.size() > 0 ) {
			for( TAData ticketHis : ticketList ) {
				goodsInfo = dao.select("goods.selectGoodsInfoByTrxNo", ticketHis);
				
				// PIN No. 생성구분 == 2  PIN No. 취소처리
				String pinCreteDivCd = goodsInfo.getString("PIN_NO_CRTE_DIV_CD");
				// Only PIN_NO_CRTE_DIV_CD equal to "2" enters this branch. That PIN is cancelled
				// on the partner side before the ticket itself.
				if( (StringUtils.isNotEmpty(pinCreteDivCd) || pinCreteDivCd != null ) && StringUtils.equals(pinCreteDivCd, "2") ) {
					logger.debug("제휴처에서 발급 받은 PIN번호이기 때문에 발급 취소 처리");
					try {
						String pinNo = params.getString("PIN_NO");
						
						// Falls back to the ticket's EXT_ISSUE_NO only when the request carries no
						// PIN_NO value at all.
						if( StringUtils.isEmpty( pinNo ) && pinNo == null ) {
							pinNo = ticketHis.getString("EXT_ISSUE_NO");
						}
						// The PIN cancel statement is given GOODS_CD. Here it takes the channel
						// goods code of the goods row.
						goodsInfo.set("GOODS_CD", goodsInfo.getString("CH_GOODS_CD"));
						goodsInfo.set("PIN_NO", pinNo);
						dao.update("goods.updateOrganPinNoIssueCancel", goodsInfo);
					}catch( Exception e ) {
						logger.error("An error occurred during DB processing.", e);
						throw new ComBizException("C999");
					}
				}
				
				// Ticket status change [cancellation of issuance]
				ticketHis.set( "STAT_CD", "2" );
				try {
					dao.update( "goods.updateTicketHisForStatus", ticketHis );
				}catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}

				// Each cancelled ticket adds one to the issue-cancel count of its channel goods
				// code.
				sumIssueCancelCount(ticketHis.getString("CH_GOODS_CD"), 1);
				
				// Store use history
				try {
					ticketHis.set( "TRX_DIV_CD", "2" );
					ticketHis.set( "USE_DIV_CD", params.getString("USE_DIV_CD") );
					ticketHis.set( "USE_DIV_INFO", params.getString("useInfo") );
					dao.insert("goods.insertUseHis", ticketHis);
				}catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
			}
		}
		
		// goodsInfo holds the goods row of the last ticket read in the loop above. The gift and
		// settlement steps below use only that row.
		if( StringUtils.equals(goodsInfo.getString("GOODS_DIV_CD"), "2") ) {
			trxHis.set("BRND_ID", goodsInfo.getString("BRND_ID"));
			giftCancel(trxHis);
		}
		
		// General gift card settlement information cancellation processing
		if( StringUtils.equals(goodsInfo.getString("STLT_TARGET_YN"), "Y") ) {
			// STLT_PROC_CNCL_YN is set only when settlement was already done (STLT_YN "Y"). It
			// must be read before STLT_YN is overwritten below.
			if( StringUtils.equals(trxHis.getString("STLT_YN"), "Y") ) {
				trxHis.set( "STLT_PROC_CNCL_YN", "Y" );
			}
			
			// A settlement cancel on the transaction's own day is flagged "E". Any later day is
			// flagged "N".
			if( StringUtils.equals(trxHis.getString("TRX_DT"), DateUtil.getCurrentDate()) ) {
				trxHis.set( "STLT_YN", "E");
			}else {
				trxHis.set( "STLT_YN", "N");
			}
			dao.update( "goods.updateTrxStlt", trxHis);
			
			trxHis.set("MONTH_STLT_YN", "N");
			dao.update( "goods.updateTrxTicketStltYn", trxHis);
		}
		
		// Cancel the delivery order if one exists
		try {
			// The delivery order is keyed by the transaction number as ORDER_NO. ORDER_STAT 4 is
			// written only when such an order exists.
			TAData orderDlvyInfo = dao.select( "goods.selectOrderDvlyInfo", trxNo );
			if( orderDlvyInfo != null ) {
				TAData dlvyParams = new TAData();
				dlvyParams.set("ORDER_NO", trxNo);
				dlvyParams.set("ORDER_STAT", "4");

				dao.update( "goods.updateDlvyOrderStat", dlvyParams );
			}
		}catch( Exception e ) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}

	/**
	 * Handling cancellation of issuance
	 * @param useType Cancellation type
	 * @param params Request parameters
	 */
	@Transactional(rollbackFor = Exception.class)
	public void issueCancel(String useType, TAData params) {
		// ticket_no is used only for logging. The lookup itself goes through getTicketHis with the
		// full params.
		String ticketNo = params.getString("ticket_no");

		// check for existence
		TAData ticketHis = getTicketHis(params);
		if(ticketHis == null){
			logger.warn("Not found ticket. ["+ticketNo+"]");
			throw new ComBizException( "G201" );
		}

		// Check status For cancelled tickets
		if (StringUtils.equals(ticketHis.getString("STAT_CD"), "2")) {
			// No cancellation is possible because the ticket is already cancelled.
			logger.warn("이미 발급 취소 되었습니다.");
			throw new ComBizException("G208");
		}

		// status change
		ticketHis.set( "STAT_CD", "2" );
		try {
			dao.update( "goods.updateTicketHisForStatus", ticketHis );
		}catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		sumIssueCancelCount(ticketHis.getString("CH_GOODS_CD"), 1);

		// Store use history
		try {
			ticketHis.set( "TRX_DIV_CD", "2" );
			ticketHis.set( "USE_DIV_CD", useType );
			ticketHis.set( "USE_DIV_INFO", params.getString("useInfo") );
			dao.update("goods.insertUseHis", ticketHis);
		}catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// goodsInfo and trxHis are read after the ticket status change. A missing row here would
		// fail on the PIN and settlement checks below.
		TAData goodsInfo = dao.select("goods.selectGoodsInfoByTicketNo", ticketHis);
		
		TAData trxHis = dao.select("goods.selectTrxHis", ticketHis.getString("TRX_NO") );
		
		if( StringUtils.equals(params.getString("GOODS_DIV_CD"), "2") ) {
			giftCancel(trxHis);
		}
		
		
		// PIN No. 생성구분 == 2  PIN No. 취소처리
		String pinCreteDivCd = goodsInfo.getString("PIN_NO_CRTE_DIV_CD");
		if( (StringUtils.isNotEmpty(pinCreteDivCd) || pinCreteDivCd != null ) && StringUtils.equals(pinCreteDivCd, "2") ) {
			logger.debug("제휴처에서 발급 받은 PIN번호이기 때문에 발급 취소 처리");
			try {
				String pinNo = params.getString("PIN_NO");
				
				if( StringUtils.isEmpty( pinNo ) && pinNo == null ) {
					pinNo = ticketHis.getString("EXT_ISSUE_NO");
				}

				logger.debug("발급 취소 핀번호 : ["+pinNo+"]");

				TAData updParams = new TAData();
				updParams.set("CH_CD", ticketHis.getString("CH_CD"));
				updParams.set("GOODS_CD", ticketHis.getString("CH_GOODS_CD"));
				updParams.set("PIN_NO", pinNo);
				dao.update("goods.updateOrganPinNoIssueCancel", updParams);
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}			
		}
		
		// General gift card settlement information cancellation processing
		if( StringUtils.equals(goodsInfo.getString("STLT_TARGET_YN"), "Y") ) {
			if( StringUtils.equals(trxHis.getString("STLT_YN"), "Y") ) {
				trxHis.set( "STLT_PROC_CNCL_YN", "Y" );
			}
			
			if( StringUtils.equals(trxHis.getString("TRX_DT"), DateUtil.getCurrentDate()) ) {
				trxHis.set( "STLT_YN", "E");
			}else {
				trxHis.set( "STLT_YN", "N");
			}
			dao.update( "goods.updateTrxStlt", trxHis);
			
			trxHis.set("MONTH_STLT_YN", "N");
			dao.update( "goods.updateTicketStltYn", trxHis);
		}

		// Order process
		int ticketCancelCnt = dao.selectInt( "goods.selectTicketCancelCnt", ticketHis.getString("TRX_NO") );
		logger.debug("취소 건수 : ["+ticketCancelCnt+"], 상품건수 : ["+trxHis.getInt("TICKET_CNT")+"]");

		// The whole transaction becomes STAT_CD 3 only when every ticket of it has been cancelled.
		// The count query runs after this ticket's status update in the same transaction, so it
		// already includes this ticket.
		if( trxHis.getInt("TICKET_CNT") == ticketCancelCnt ) {
			TAData trxParams = new TAData();
			trxParams.set("TRX_NO", trxHis.getString("TRX_NO"));
			trxParams.set("STAT_CD", "3");
			dao.update("goods.updateTrxHisCncl", trxParams);
		}
		
		// Cancel the delivery order if one exists
		try {
			TAData orderDlvyInfo = dao.select( "goods.selectOrderDvlyInfo", ticketHis.getString("TRX_NO") );
			if( orderDlvyInfo != null ) {
				TAData dlvyParams = new TAData();
				dlvyParams.set("ORDER_NO", ticketHis.getString("TRX_NO"));
				dlvyParams.set("ORDER_STAT", "4");

				dao.update( "goods.updateDlvyOrderStat", dlvyParams );
			}
		}catch( Exception e ) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}

	/**
	 * Pause sets STAT_CD 9 with no check of the current status. Any existing ticket can be paused.
	 */
	@Transactional(rollbackFor = Exception.class)
	public void pause(TAData params) {
		String ticketNo = params.getString("ticket_no");

		// check for existence
		TAData ticketHis = getTicketHis(params);
		if(ticketHis == null){
			logger.warn("Not found ticket. ["+ticketNo+"]");
			throw new ComBizException( "G201" );
		}

		// status change
		ticketHis.set( "STAT_CD", "9" );
		try {
			dao.update( "goods.updateTicketHisForStatus", ticketHis );
		}catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}

	/**
	 * Passes the count in the second count slot of sumSaleHis and zero in the other three.
	 */
	public void sumIssueCancelCount(String goodsCode, int cnt) {
		sumSaleHis(goodsCode, 0, cnt, 0, 0);
	}

	/**
	 * Same slot layout as sumIssueCancelCount. This variant also takes the transaction date.
	 */
	public void sumIssueCancelCountRollback(String goodsCode, String trxDt, int cnt) {
		sumSaleHisRollback(goodsCode, trxDt, 0, cnt, 0, 0);
	}

	/**
	 * Handling user cancellations
	 * @param useType Cancellation type
	 * @param params Request parameters
	 */
	@Transactional(rollbackFor = Exception.class)
	public void useCancelTicket(String useType, TAData params) {
		String ticketNo = params.getString("ticket_no");

		// check for existence
		TAData ticketHis = getTicketHis(params);
		if(ticketHis == null){
			logger.warn("Not found ticket. ["+ticketNo+"]");
			throw new ComBizException( "G201" );
		}

		// Status check
		if(! StringUtils.equals(ticketHis.getString("STAT_CD"), "3")){
			logger.warn("Invalid ticket status. ["+ticketNo+"]["+ticketHis.getString("STAT_CD")+"]");
			throw new ComBizException( "G202" );
		}

		// Validity period check
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyyMMdd" );
		Date expireDateTime = null;
		try {
			// An EXP_DT of "NONE" means no expiry. It is mapped to 99991231 so that the comparison
			// below never rejects it.
			if( StringUtils.equals(ticketHis.getString("EXP_DT").trim(), "NONE")) {
				expireDateTime = sdf.parse( "99991231" );
			}else {
				expireDateTime = sdf.parse( ticketHis.getString("EXP_DT") );
			}
		}catch( ParseException e ) {
			logger.info("The format of the expire date is not correct. ticket="+ticketNo+", expire date="+ticketHis.getString("EXP_DT") );
			throw new ComBizException("G204");
		}

		Calendar currentTimeCalendar = Calendar.getInstance();
		currentTimeCalendar.setTimeInMillis( System.currentTimeMillis() );

		Calendar expireCalendar = Calendar.getInstance();
		expireCalendar.setTime( expireDateTime );

		// A ticket whose expiry day is today is still cancellable. The parsed EXP_DT is midnight
		// of that day, so before() is already true, but the yyyyMMdd strings match. Only a
		// strictly earlier day raises G205.
		if( expireCalendar.before(currentTimeCalendar) && !StringUtils.equals( DateUtil.getDateString(expireCalendar.getTime(), "yyyyMMdd"), DateUtil.getDateString( currentTimeCalendar.getTime(), "yyyyMMdd" ) ) ) {
			if( logger.isInfoEnabled() ) {
				logger.info("Coupon expire date is issued when no processing has elapsed. ticket="+ticketNo+", expire date="+ticketHis.getString("EXP_DT") );
			}
			throw new ComBizException(("G205"));
		}

		// Get current time system information
		TAData currentDt = commonService.getCerrentDt();
		// A use cancel on the same day as the use marks both settlement flags "E". Otherwise both
		// are "N".
		if( StringUtils.equals(currentDt.getString("CURRENT_DT"), ticketHis.getString("USE_DT")) ) {
			ticketHis.set("USE_STLT_YN", "E");
			ticketHis.set("MONTH_USE_STLT_YN", "E");
		}else {
			ticketHis.set("USE_STLT_YN", "N");
			ticketHis.set("MONTH_USE_STLT_YN", "N");
		}
		
		// status change
		ticketHis.set( "STAT_CD", "1" );
		ticketHis.set( "USE_CNCL_DT", currentDt.getString("CURRENT_DT") );
		ticketHis.set( "USE_CNCL_TM", currentDt.getString("CURRENT_TM") );
		// The current use date and time are copied to PRE_USE_* before the row is written back
		// with status 1.
		ticketHis.set( "PRE_USE_DT", ticketHis.getString("USE_DT") );
		ticketHis.set( "PRE_USE_TM", ticketHis.getString("USE_TM") );
		try {
			dao.update( "goods.updateTicketHisForUseCancel", ticketHis );
		}catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		sumUseCancelCount(ticketHis.getString("CH_GOODS_CD"), 1);

		// If it is a stamp cooperation, conduct authentication
		TAData results = null;
		// Stamp authentication runs after the status update and count. A G218 or G219 failure
		// still undoes those writes, because the method rolls back on any exception.
		if( StringUtils.equals("1", useType) ) {
			results = commonService.stampAuth(params);
			if(! StringUtils.equals(results.getString("resultCd"), "1")) {
				logger.error("스탬프 인증을 다시 시도하시기 바랍니다.");
				throw new ComBizException( "G218" );
			}
			
			if(!StringUtils.equals(results.getString("brand"), ticketHis.getString("BRND_ID") )) {
				logger.error("해당 쿠폰의 브랜드와 스탬프에 등록 된 브랜드가 일치하지 않습니다.");
				throw new ComBizException( "G219" );
			}
		}

		// Store the use history
		try {
			String useDivInfo ="";
			// The stamp value returned by authentication becomes the use info for type 1. Other
			// types take useInfo from the request.
			if( StringUtils.equals("1", useType) ) {
				// results is set only when useType is "1", the same condition as the
				// authentication block above.
				useDivInfo = results.getString("stamp");
			}else {
				useDivInfo = params.getString("useInfo");
			}

			ticketHis.set( "USE_DIV_CD", useType );
			// TRX_DIV_CD 4 marks this history row as a use cancel. Issue cancels write 2.
			ticketHis.set( "TRX_DIV_CD", "4" );
			ticketHis.set( "USE_DIV_INFO", useDivInfo );
			dao.update("goods.insertUseHis", ticketHis);
		}catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// Deal daily record processing on successful use cancellation processing
		if( StringUtils.isNotEmpty(params.getString("deal_yn")) && StringUtils.equals(params.getString("deal_yn"), "Y") ) {
			
			TAData dealParams = new TAData();
			dealParams.set("TICKET_NO", params.getString("ticket_no"));
			dealParams.set("TICKET_TYPE", params.getString("ticket_type"));
			dealParams.set("CH_GOODS_CD", params.getString("CH_GOODS_CD"));
			
			dealService.dealGoodsUseCancelProc(dealParams);
		}
		
		// For use type 3, notify the channel server
		if( StringUtils.equals(useType, "3") ) {
			// The channel server is notified last. An ER98 failure here rolls back every table
			// change made by this method.
			try {
				params.set("EXT_ISSUE_NO", ticketHis.getString("EXT_ISSUE_NO"));
				commonLinkService.getChLinkInfo( params, "5" );
			}catch( Exception e ) {
				logger.error("서버와 연동 중 오류가 발생하였습니다.", e);
				throw new ComBizException("ER98");
			}
		}
	}

	/**
	 * Handling ticket resend requests
	 * @param params Request parameters
	 */
	@Transactional(rollbackFor = Exception.class)
	public void resend(TAData params) {
		String ticketNo = params.getString("ticket_no");

		// check for existence
		TAData ticketHis = getTicketHis(params);
		if(ticketHis == null){
			logger.warn("Not found ticket. ["+ticketNo+"]");
			throw new ComBizException( "G201" );
		}

		// Send status change
		ticketHis.set( "SEND_STAT_CD", "1" );
		try {
			dao.update( "goods.updateTicketHisForResend", ticketHis );
		}catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}

	/**
	 * Update the payment result.
	 * @param params
	 */
	@Transactional(rollbackFor = Exception.class)
	public void updatePayResult(TAData params) {
		try {
			dao.update("goods.updateTrxPayStatHis", params);
		}catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}

	/**
	 * After payment approval attempt, request time update
	 * @param params
	 */
	@Transactional(rollbackFor = Exception.class)
	public void updatePayReqDt(TAData params) {
		try {
			// order_no is copied as TRX_NO with get(), so its original type is kept.
			params.set("TRX_NO", params.get("order_no"));
			dao.update("goods.updateTrxPayReqDtHis", params);
		}catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}

	/**
	 * Update only the return URL of the transaction
	 * @param params
	 */
	@Transactional(rollbackFor = Exception.class)
	public void updatePayResultRtnUrl(TAData params) {
		// The update statement reads TRX_NO and RTN_URL, so the request keys are renamed to those
		// before the call.
		params.set("TRX_NO", params.getString("order_no"));
		params.set("RTN_URL", params.getString("rtn_url"));
		try {
			dao.update("goods.updateTrxRtnUrl", params);
		}catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}

	/**
	 * Get the payment transaction list of an order
	 * @param params
	 * @return
	 */
	public List<TAData> getPayTrxHis(TAData params) {
		List<TAData> payTrxHis = null;
		try {
			payTrxHis = dao.selectList("goods.selectPayTrxHis", params.getString("order_no"));
		}catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		// A query failure raises C999 first. An order with no payment rows raises G101.
		if( payTrxHis.size() == 0 ) {
			logger.error("No such order(trx). [" + params.getString("order_no") + "]");
			throw new ComBizException("G101");
		}
		return payTrxHis;
	}

	/**
	 * Get transaction information after payment
	 * @param params
	 * @return
	 */
	public TAData getAftTrxHis(TAData params) {
		TAData trxHis = null;
		try {
			// Unlike the list lookups, no G101 is raised here when the order is not found.
			trxHis = dao.select("goods.selectTrxHis", params.getString("order_no"));
		}catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		return trxHis;
	}

	/**
	 * Check for paid order list
	 * @param params
	 * @return
	 */
	public List<TAData> getPayAftTicketHis(TAData params) {
		List<TAData> ticketHis = null;
		try {
			// This is the same query orderCancel keys by CH_CD and TRX_NO, so params must carry
			// those keys.
			ticketHis = dao.selectList("goods.selectTicketListByTrxNo",  params);
		}catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		// An empty ticket list raises G101, the same code as a missing payment transaction.
		if(ticketHis.size() == 0) {
			logger.error("No such order(trx). [" + params.getString("order_no") + "]");
			throw new ComBizException("G101");
		}
		return ticketHis;
	}
}
