package com.sytadex.biz.books;

import com.sytadex.biz.common.CommonService;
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
 * Issuance and use-cancel handling for book tickets. DB failures are logged and rethrown as C999.
 */
@Service("booksService")
public class BooksService {
	private static final Logger logger = LoggerFactory.getLogger(BooksService.class);

	@Resource(name = "commonService")
	private CommonService commonService;

	@Resource(name = "commonDao")
	private CommonDao dao;
	
	/*
	 * 가맹점 주문번호로 발권내역 조회
	 */
	public List<TAData> getExtBookTicketInfo(TAData param) {
		
		List<TAData> bookTicketList = null;
		
		try {
			TAData inData = new TAData(false);
			// 가맹점 주문번호
			inData.set("EXT_ORDER_NO", param.getString("trx_no"));
			bookTicketList = dao.selectList("books.selectBookTicketHisByExtNo", inData);
		} catch(Exception ex) {
			logger.error("An error occurred during DB processing.", ex);
			throw new ComBizException("C999");
		}
		return bookTicketList;
	}
	
	
	/**
	 * <p>
	 * [main process of cashIssue gift cancel] 금액권 발권 취소 처리
	 * </p>
	 * @param TAData trxHis - 거래내역 정보
	 */
	
	@Transactional(rollbackFor = Exception.class)
	public void giftCancel(TAData trxHis) {
	
		logger.debug("금액권 취소 처리 시작");
		TAData bookTkt = dao.select("books.selectUsePsblDetailForTrxNo", trxHis);
		TAData inTAData = new TAData(false);
		logger.debug(new StringBuilder().append("티켓의 상태 : [").append(bookTkt.getString("USE_STAT_CD")).append("]").toString());
		String brndId = bookTkt.getString("BRND_ID");
		// Status "4" means already cancelled, "2" partly exchanged and "3" fully exchanged. Only
		// other statuses may be cancelled.
		if (StringUtils.equals(bookTkt.getString("USE_STAT_CD"), "4")) {
			logger.error("이미 취소 되었습니다.");
			throw new ComBizException("G308");
		}
		
		if (StringUtils.equals(bookTkt.getString("USE_STAT_CD"), "2")) {
			logger.error("일부 금액이 교환된 상품으로 취소가 불가합니다.");
			throw new ComBizException("G210");
		}
		
		if (StringUtils.equals(bookTkt.getString("USE_STAT_CD"), "3")) {
			logger.error("교환된 상품으로 취소가 불가합니다.");
			throw new ComBizException("G211");
		}
		
		long bamt = 0;
		TAData params = new TAData();
		params.set("CUST_ID", trxHis.getString("CUST_ID"));
		params.set("BRND_ID", bookTkt.getString("BRND_ID"));
		params.set("TICKET_NO", bookTkt.getString("TICKET_NO"));
		TAData lastBamtDtl = dao.select("goods.selectLastBamt", params);
		// With no earlier balance row the balance is taken as 0.
		if(lastBamtDtl != null){
			bamt = lastBamtDtl.getLong("TRX_AFT_BAMT");
		}
		trxHis.set("BAMT", Long.valueOf(bamt));
		
		try {
			inTAData.set("CUST_ID", trxHis.getString("CUST_ID"));
			inTAData.set("BRND_ID", bookTkt.getString("BRND_ID"));
			inTAData.set("TRX_NO", trxHis.getString("TRX_NO"));
			inTAData.set("TICKET_NO", bookTkt.getString("TICKET_NO"));
			inTAData.set("USE_STAT_CD", "4");
			dao.update("goods.updateUseAmtDtlCnclInfo", inTAData);
		}catch(Exception ex){
			logger.error("An error occurred during DB processing.", ex);
			throw new ComBizException("C999");
		}
		
		try{
			inTAData.set("TRX_AMT", Long.valueOf(bookTkt.getLong("GIFT_AMT")));
			inTAData.set("USE_AMT", Long.valueOf(bookTkt.getLong("GIFT_AMT")));
			inTAData.set("APRV_NO", this.commonService.getAprvNo());
			inTAData.set("TRX_DIV_CD", "3");
			// The balance after cancel is the previous balance minus the gift amount, e.g. 30000 -
			// 10000 = 20000. It can go negative when the stored balance was lower.
			inTAData.set("TRX_AFT_BAMT", Long.valueOf(trxHis.getLong("BAMT") -  bookTkt.getLong("GIFT_AMT")));
			inTAData.set("TRX_CTNT", "발급취소");
			inTAData.set("TRX_DT", DateUtil.getCurrentDate());
			inTAData.set("TRX_TM", DateUtil.getCurrentTime());
			inTAData.set("ISSUE_CNCL_APRV_NO", trxHis.getString("ISSUE_CNCL_APRV_NO"));
			dao.update("goods.insertUseDetail", inTAData);
			dao.update("goods.updateUseHis", inTAData);
		}catch(Exception ex){
			logger.error("An error occurred during DB processing.", ex);
			throw new ComBizException("C999");
		}
		
		// inTAData still carries TRX_NO, TICKET_NO and the amounts set above. Only the totals and
		// keys are added here.
		try{
			inTAData.set("CUST_ID", trxHis.getString("CUST_ID"));
			inTAData.set("TOT_GIFT_AMT", Long.valueOf(bookTkt.getLong("GIFT_AMT")));
			inTAData.set("TOT_USE_PSBL_AMT", Long.valueOf(bookTkt.getLong("GIFT_AMT")));
			inTAData.set("TOT_ISSUE_CNCL_AMT", Long.valueOf(bookTkt.getLong("GIFT_AMT")));
			inTAData.set("BRND_ID", brndId);
			dao.update("goods.updateUsePsblCnclInfo", inTAData);
		}catch(Exception ex){
			logger.error("An error occurred during DB processing.", ex);
			throw new ComBizException("C999");
		}
	}
	
	/**
	 * Cancels one use approval (aprv_no) of a ticket: it checks state, expiry, amount and prior
	 * cancels, then restores every ticket row under the approval. Any exception rolls back all
	 * updates made here.
	 */
	@Transactional(rollbackFor = Exception.class)
	public TAData giftUseCancelTicket(String useType, TAData params) {
		TAData result = new TAData();
		String ticketNo = params.getString("ticket_no");
		

		TAData ticket = getBookTicketHis(params);
		if (ticket == null) {
			logger.warn((new StringBuilder()).append("Not found ticket. [").append(ticketNo).append("]").toString());
			throw new ComBizException("G201"); 
		}
		
		// Only tickets in STAT_CD "3" can have a use cancelled.
		if (!StringUtils.equals(ticket.getString("STAT_CD"), "3")) {
			logger.warn((new StringBuilder()).append("Invalid ticket status. [")
					.append(ticketNo).append("][").append(ticket.getString("STAT_CD")).append("]").toString());
			throw new ComBizException("G202");
		}
		

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date expireDateTime = null;
		try {
			// "NONE" after trimming means no expiry. It is mapped to 99991231 so the expiry check
			// below never fails for it.
			if(StringUtils.equals(ticket.getString("EXP_DT").trim(), "NONE")){
				expireDateTime = sdf.parse("99991231");
			}else{
				expireDateTime = sdf.parse(ticket.getString("EXP_DT"));
			}
		} catch (ParseException e) {
			logger.info((new StringBuilder()).append("The format of the expire date is not correct. ticket=").append(ticketNo)
					.append(", expire date=").append(ticket.getString("EXP_DT")).toString());
			throw new ComBizException("G204");
		}

		Calendar currentTimeCalendar = Calendar.getInstance();
		currentTimeCalendar.setTimeInMillis(System.currentTimeMillis());

		Calendar expireCalendar = Calendar.getInstance();
		expireCalendar.setTime(expireDateTime);

		// EXP_DT parses to midnight, so a ticket expiring today is already "before" now. The
		// yyyyMMdd string comparison lets that day through, and only tickets that expired on an
		// earlier day raise G205.
		if (expireCalendar.before(currentTimeCalendar)) {
			if (!StringUtils.equals(DateUtil.getDateString(expireCalendar.getTime(), "yyyyMMdd"),
									DateUtil.getDateString(currentTimeCalendar.getTime(), "yyyyMMdd"))) {
				if (logger.isInfoEnabled())
					logger.info((new StringBuilder()).append("Coupon expire date is issued when no processing has elapsed. ticket=")
							.append(ticketNo).append(", expire date=").append(ticket.getString("EXP_DT")).toString());
				throw new ComBizException("G205");
			}
		}
		
		List<TAData> useAmtList = null; 
		long trxAftBamt = 0;
		TAData  params1 = new TAData(false);
		TAData aprvData = null;
		
		try{
			params1.set("APRV_NO", params.getString("aprv_no"));
			aprvData = dao.select("goods.selectUseDetailForAprvNoInfo", params1);
		}catch(Exception ex){
			logger.error("An error occurred during DB processing.", ex);
			throw new ComBizException("C999");
		}
		
		if(aprvData == null){
			logger.error("거래내역이 존재하지 않습니다.");
			throw new ComBizException("G307");
		}
		
		List<TAData> useList = null;
		try {
			TAData useHisParams = new TAData();
			useHisParams.set("APRV_NO", params.getString("aprv_no"));
			useList = dao.selectList("goods.selectUseForAprvNoList", useHisParams);
		}catch(Exception ex){
			logger.error("An error occurred during DB processing.", ex);
			throw new ComBizException("C999");
		}
		
		// Any row already marked "4" (use cancel) for this approval number means the approval was
		// cancelled before.
		boolean cnclYn = false;
		for(TAData useHis : useList){
			if(StringUtils.equals(useHis.getString("TRX_DIV_CD"), "4")){
				cnclYn = true;
				break;
			}
		}
		
		if(cnclYn){
			logger.error("이미 취소 되었습니다.");
			throw new ComBizException("G308");
		}
		
		// The requested amount must equal the approved TRX_AMT exactly.
		if(aprvData.getLong("TRX_AMT") != params.getLong("amount")){
			logger.error("취소 금액이 일치하지 않습니다.");
			throw new ComBizException("G309");
		}
		
		/*
		 * 발권 사용 건수 차감
		*/
		try{
			TAData inData = new TAData(false);
			inData.set("BOOK_ISSUE_NO", ticket.getString("BOOK_ISSUE_NO"));
			// Cancelling one use lowers the use count by one before the per-ticket rows
			// are restored.
			inData.set("USE_CNT", -1);
			dao.update("books.updateBookIssueHisUseCount", inData);
		}catch(Exception ex){
			logger.error("An error occurred during DB processing.", ex);
			throw new ComBizException("C999");
		}
		
		/*
		 * 승인번호의 사용 상세 내역 조회
		*/
		try{
			useAmtList = dao.selectList("goods.selectUseDetailForAprvNoList", params1);
		}catch(Exception ex){
			logger.error("An error occurred during DB processing.", ex);
			throw new ComBizException("C999");
		}
		
		long usePsblAmt = 0;
		long cnclAmt = aprvData.getLong("TRX_AMT");
		long trxAmt = aprvData.getLong("TRX_AMT");
		for(TAData data : useAmtList){	
			
			TAData useAmtDetail = null;
			TAData usePsblParams = new TAData(false);
			usePsblParams.set("CUST_ID", aprvData.getString("CUST_ID"));
			usePsblParams.set("BRND_ID", params.getString("brndId"));
			usePsblParams.set("TICKET_NO", data.getString("TICKET_NO"));
			TAData inData = new TAData(false);
			
			long giftAmt = data.getLong("GIFT_AMT");
			long trxAftAmt = data.getLong("TRX_AFT_BAMT");
			long useAmt = data.getLong("USE_AMT");
			int useCnt = data.getInt("USE_CNT");
			String useStatCd = "";
			
			try{
					logger.debug(new StringBuilder().append("상품권 금액  : [").append(giftAmt).append("]").toString());
					logger.debug(new StringBuilder().append("거래 후 금액  : [").append(trxAftAmt).append("]").toString());
					logger.debug(new StringBuilder().append("사용 금액  : [").append(useAmt).append("]").toString());
				
				// usePsblAmt is the unused part of the gift amount, or the full gift amount when
				// nothing is left over. It is only logged.
				if((giftAmt - trxAftAmt) > 0){
						logger.debug("0보다 큼");
						usePsblAmt = (giftAmt - trxAftAmt);	
						
				}else if((giftAmt - trxAftAmt) == 0){
						logger.debug("0임");
						usePsblAmt = giftAmt;
						
				}else { 
						logger.debug("0보다 작음");
						usePsblAmt = giftAmt;
				}
					logger.debug(new StringBuilder().append("현재 사용 건수 : [").append(useCnt).append("]").toString());
					// A use count of 1 means this cancel undoes the only use, so the ticket
					// returns to standby "1". Otherwise it stays partly used "2".
					if((useCnt - 1) == 0){
						logger.debug("대기 상태로 변경");
						useStatCd = "1";
					}else{
						logger.debug("일부사용 상태로 변경");
						useStatCd = "2";
					}
					
					logger.debug(new StringBuilder().append("사용한 이력 건수 : [").append(useAmtList.size()).append("]").toString());
					// If the approval covers more than one use row, each row cancels its own
					// USE_AMT. With a single row, the whole approved TRX_AMT is cancelled.
					// Example: an approval of 15000 split 10000/5000 over two tickets cancels
					// 10000, then 5000.
					if ((useAmtList.size()) > 1) {
						/* 거래취소금액 설정 */
						cnclAmt = useAmt;
					}
					
					logger.debug(new StringBuilder().append("사용가능금액 : [").append(usePsblAmt).append("]").toString());
					
				/*
				 * 상품권 상태 변경
				 */
				TAData updateTicket = new TAData();
				updateTicket.set("TICKET_NO", data.getString("TICKET_NO"));
				updateTicket.set("STAT_CD", "1");
				dao.update("goods.updateTicketStatStandbyInfo", updateTicket);
				
				/*
				 * 마지막 거래 후 금액 가져오기
				 */
				params1.set("CUST_ID", data.getString("CUST_ID"));
				params1.set("BRND_ID", data.getString("BRND_ID"));
				useAmtDetail =  dao.select("goods.selectLastBamt", params1);
				trxAftBamt = useAmtDetail.getLong("TRX_AFT_BAMT");
				logger.debug(new StringBuilder().append("마지막 거래 후 금액 : [").append(trxAftBamt).append("]").toString());

				inData.set("CUST_ID",  aprvData.getString("CUST_ID"));
				inData.set("TRX_AMT", cnclAmt);
				inData.set("USE_AMT", useAmt);
				inData.set("TICKET_NO", data.getString("TICKET_NO"));
				inData.set("TRX_DIV_CD", "4");
				// The new balance is the last recorded balance plus the amount cancelled for this
				// row, e.g. 20000 + 5000 = 25000.
				inData.set("TRX_AFT_BAMT",  (trxAftBamt + cnclAmt));
				inData.set("TRX_CTNT", "사용 취소");
				inData.set("APRV_NO", params.getString("aprv_no"));
				inData.set("TRX_DT", DateUtil.getCurrentDate());
				inData.set("TRX_TM", DateUtil.getCurrentTime());
				inData.set("BRND_ID", params.getString("brndId"));
				
				dao.insert("goods.insertUseDetail", inData);
				
				TAData inData2 = new TAData();
				inData2.set("CUST_ID", aprvData.getString("CUST_ID"));
				inData2.set("TRX_NO", data.getString("TRX_NO"));
				inData2.set("BRND_ID", params.getString("brndId"));
				inData2.set("TICKET_NO", data.getString("TICKET_NO"));
				inData2.set("USE_STAT_CD", useStatCd);
				inData2.set("USE_PSBL_AMT", cnclAmt);
				dao.update("goods.updateUseAmtCnclInfo", inData2);
				
				/*
				 * 발권내역 update
				 */
				TAData updateData = new TAData();
				updateData.set("TICKET_NO", data.getString("TICKET_NO"));
				updateData.set("USE_AMT", cnclAmt);
				updateData.set("USE_AMT", cnclAmt + data.getLong("USE_PSBL_AMT"));
				dao.update("goods.updateUseHis", inData);
				
			}catch(Exception ex){
				logger.error("An error occurred during DB processing.", ex);
				throw new ComBizException("C999");
			}
			
			
			logger.debug(new StringBuilder().append("사용 건수 ").append(data.getInt("USE_CNT")).toString());
			TAData stampCancel = null;
			// The stamp platform is contacted only when this cancel clears the last use and the
			// use type is stamp "1".
			if((data.getInt("USE_CNT") - 1) == 0){
				/*
				 * Platform 연동
				*/
				logger.debug("플랫폼 연동을 한다.");
				if(StringUtils.equals("1", useType)){
					stampCancel = commonService.stampAuth(params);
					if(stampCancel == null){
						logger.error("Platform과 연동 중 에러가 발생하였습니다.");
						throw new ComBizException("G103");
					}
					
					if(!StringUtils.equals(stampCancel.getString("resultCd"), "1")){
						logger.error("스탬프 인증을 다시 시도하시기 바랍니다.");
						throw new ComBizException("G218");
					}
					
					if(!StringUtils.equals(stampCancel.getString("brand"), params.getString("BRND_ID"))){
						logger.error("해당 쿠폰의 브랜드와 스탬프에 등록 된 브랜드가 일치하지 않습니다.");
						throw new ComBizException("G219");
					}
				}
			}
			
			try{
				String useDivInfo = "";
				if(StringUtils.equals("1", useType)){
					/*
					 * 스탬프 거래 처리
					*/
					useDivInfo = stampCancel.getString("stamp");
				}else{
					/*
					 * 바코드 거래로 처리
					 */
					useDivInfo = params.getString("useInfo");
				}
				
				ticket.set("USE_DIV_CD", useType);
				ticket.set("TRX_DIV_CD", "4" );
				ticket.set("USE_DIV_INFO", useDivInfo);
				dao.update("goods.insertUseHis", ticket);
			}catch(Exception ex){
				logger.error("An error occurred during DB processing.", ex);
				throw new ComBizException("C999");
			}
		}
		
		/*
		 * 사용 가능금액 처리
		 */
		try{
			TAData inData = new TAData();
			inData.set("CUST_ID", aprvData.getString("CUST_ID"));
			// trxAmt stays the full approved amount even when cnclAmt was narrowed to a per-row
			// amount.
			inData.set("CNCL_AMT", trxAmt);
			inData.set("BRND_ID", params.getString("brndId"));
			dao.update("goods.updateUsePsblAmtCnclProcInfo", inData);
		}catch(Exception ex){
			logger.error("An error occurred during DB processing.", ex);
			throw new ComBizException("C999");
		}
		
		// trxAftBamt and cnclAmt hold the values of the last row processed. With several rows,
		// this reflects only that final row.
		result.set("remain_amount", trxAftBamt  + cnclAmt);
		result.set("aprv_no", params.getString("aprv_no"));
		
		return result;
	}
	
	/*
	 * 원장거래번호로 사용한 핀리스트 조회
	 */
	public List<TAData>  getPinNoForTrxNo(TAData inData){
		List<TAData> pinList = null;
		try{
			pinList = dao.selectList("books.selectPinNoForExtNo", inData);
		}catch(Exception ex){
			logger.error("An error occurred during DB processing.", ex);
			throw new ComBizException("C999");
		}
		
		return pinList;
	}
	
	/*
	 * 해당 발행번호 사용건수 조회
	 */
	public int getTicketUseCnt(TAData trxHis){
		int ticketUseCnt = 0;
		try{
			ticketUseCnt = dao.selectInt("books.selectTicketUseCount", trxHis);
		}catch(Exception ex){
			logger.error("An error occurred during DB processing.", ex);
			throw new ComBizException("C999");
		}
		
		return ticketUseCnt;
	}
	
	/*
	 * 상품옵션 리스트
	 */
	public List<TAData> getGoodsOptList(TAData inData){
		List<TAData> optionist = null;
		try{
			optionist = dao.selectList("books.selectGoodsOptInfo", inData);
		}catch(Exception ex){
			logger.error("An error occurred during DB processing.", ex);
			throw new ComBizException("C999");
		}
		
		return optionist;
	}
	
	/*
	 * 상품옵션 상세 리스트
	 */
	public List<TAData> getGoodsOptDtlList(TAData inData){
		List<TAData> optionDtlList = null; 
		try{
			optionDtlList = dao.selectList("books.selectGoodsOptDtlInfo", inData);
		}catch(Exception ex){
			logger.error("An error occurred during DB processing.", ex);
			throw new ComBizException("C999");
		}
		
		return optionDtlList;
	}
}
