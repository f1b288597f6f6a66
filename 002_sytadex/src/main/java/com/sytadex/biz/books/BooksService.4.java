package com.sytadex.biz.books;

import com.sytadex.biz.common.CommonService;
import com.sytadex.biz.deal.DealService;
import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.DateUtil;
import com.sytadex.common.util.TAData;
import com.sytadex.common.util.UUIDUtils;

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

	private static final Logger logger = LoggerFactory.getLogger(BooksService.class);

	@Resource(name = "commonService")
	private CommonService commonService;

	@Resource(name = "dealService")
	private DealService dealService;

	@Resource(name = "commonDao")
	private CommonDao dao;

	/**
	 * <pre>
	 * 설 명	   : 이용권 발행 이력 상태를 중지(9)로 변경
	 * </pre>
	 *
	 * @param params
	 */
	@Transactional(rollbackFor = Exception.class)
	public void pause(TAData params) {
		TAData bookIssueHis = null;
		try {
			// book_issue_no must match a row, because a null result fails at the set call below
			// and not with C999.
			bookIssueHis = dao.select("books.selectBookIssueHis", params.getString("book_issue_no"));
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		// Status 9 means stopped. Only this status field is changed, and the rest of the row is
		// written back as read.
		bookIssueHis.set("STAT_CD", "9");

		try {
			dao.update("books.updateBookIssueHisForStatus", bookIssueHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}

	/**
	 * <pre>
	 * 설 명	   : 이용권 발행 이력 재발송 상태로 변경
	 * </pre>
	 *
	 * @param params
	 */
	@Transactional(rollbackFor = Exception.class)
	public void resend(TAData params) {
		TAData bookIssueHis = null;
		try {
			// book_issue_no must match a row, because a null result fails at the set call below.
			bookIssueHis = dao.select("books.selectBookIssueHis", params.getString("book_issue_no"));
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		// Send status 1 queues the issue to be sent again, and its stop/use status is left
		// untouched.
		bookIssueHis.set("SEND_STAT_CD", "1");

		try {
			dao.update("books.updateBookIssueHisForResend", bookIssueHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}

	/**
	 * <pre>
	 * address : com.sytadex.biz.books.BooksService.java
	 * 설 명	   : Ticket 사용취소 처리
	 * </pre>
	 *
	 * @param useType
	 *            1: 스탬프 인증, 그 외: useInfo 사용
	 * @param params
	 *            받는 파라메터 정보
	 */
	public void useCancelTicket(String useType, TAData params) {

		String ticketNo = params.getString("ticket_no");

		// 1. 문제가 없으면 티켓 이력 획득
		TAData ticketHis = this.getBookTicketHis(params);

		// 2. 티켓이 없으면
		if (ticketHis == null) {
			logger.warn(new StringBuilder().append("Not found ticket. [").append(ticketNo)
					.append("]").toString());
			throw new ComBizException("G201");
		}

		// 3. 상태가 사용완료가 아닌 경우
		if (!StringUtils.equals(ticketHis.getString("STAT_CD"), "3")) {
			logger.warn(new StringBuilder().append("Invalid ticket status. [").append(ticketNo)
					.append("][").append(ticketHis.getString("STAT_CD")).append("]").toString());
			throw new ComBizException("G203");
		}

		// 4. 만료일자 포맷이 맞지 않으면
		Calendar currentTimeCalendar = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date expireDateTime = null;
		
		try {
			// 무기한인 경우 99991231로 처리
			if(StringUtils.equals(ticketHis.getString("EXP_DT").trim(), "NONE")) {
				// An open-ended ticket is treated as expiring on the last day of year 9999, so the
				// expiry check below never rejects it.
				expireDateTime = sdf.parse("99991231");
			}else {
				expireDateTime = sdf.parse(ticketHis.getString("EXP_DT"));
			}
			
		} catch (ParseException e) {
			logger.info(new StringBuilder().append(
					"The format of the expire date is not correct. ticket=").append(ticketNo)
					.append(", expire date=").append(ticketHis.getString("EXP_DT")).toString());
			throw new ComBizException("G204");
		}

		currentTimeCalendar = Calendar.getInstance();
		currentTimeCalendar.setTimeInMillis(System.currentTimeMillis());

		// 5. 이용권 사용기한이 지났으면
		Calendar expireCalendar = Calendar.getInstance();
		expireCalendar.setTime(expireDateTime);
		// The parsed expiry is midnight of that day, so a ticket expiring today is already before
		// now. The extra yyyyMMdd comparison keeps it usable for the whole of its expiry day, and
		// it is rejected only from the next day.
		if (expireCalendar.before(currentTimeCalendar)
				&& !StringUtils.equals(
						DateUtil.getDateString(expireCalendar.getTime(), "yyyyMMdd"),
						DateUtil.getDateString(currentTimeCalendar.getTime(), "yyyyMMdd"))) {
			if (logger.isInfoEnabled()) {
				logger.info(new StringBuilder()
						.append("Coupon expire date is issued when no processing has elapsed. ticket=")
						.append(ticketNo).append(", expire date=")
						.append(ticketHis.getString("EXP_DT")).toString());
			}
			throw new ComBizException("G205");
		}

		// The counts are read before the use count is decremented below. Reading them after the
		// decrement would leave them unequal, and the issue status would never be reset.
		TAData bookIssueInfo = dao.select("books.selectTrxHisForBookIssueNo", ticketHis);
        boolean issueCntUpdYn = false; //이용권 발행 정보 상태코드 업데이트 실행 하는 플래그
        int totTicketCnt = bookIssueInfo.getInt("TICKET_CNT"); //총 결제 받은 매수
        int curtUseCnt = bookIssueInfo.getInt("USE_CNT"); //총 사용 매수
        // Every paid ticket was used, so this cancel frees one again and the issue must return to
        // status 1. For example, with TICKET_CNT 3 and USE_CNT 3, the flag is set and USE_CNT
        // drops to 2.
        if(totTicketCnt == curtUseCnt){ //총 사용 매수와 결제 받은 매수와 동일 하면
            issueCntUpdYn = true;
        }
		
		ticketHis.set("STAT_CD", "1");
		
		TAData currentDt = this.commonService.getCerrentDt();
		
		// 사용 취소 일시
		ticketHis.set("USE_CNCL_DT", currentDt.getString("CURRENT_DT"));
		ticketHis.set("USE_CNCL_TM", currentDt.getString("CURRENT_TM"));
		
		//사용취소 처리를 위해서 기사용정보를 백업.
		ticketHis.set("PRE_USE_DT", ticketHis.getString("USE_DT"));
		ticketHis.set("PRE_USE_TM", ticketHis.getString("USE_TM"));
		
		// A cancel on the same day as the use marks the ticket "E" and keeps it out of settlement.
		// A cancel on a later day resets it to "N" for settlement.
		if(StringUtils.equals(currentDt.getString("CURRENT_DT"), ticketHis.getString("USE_DT"))){ // 사용일과 취소일이 동일한 일자 일경우만 정산 제외 처리.
			ticketHis.set("USE_STLT_YN", "E");
			ticketHis.set("MONTH_USE_STLT_YN", "E");
		}else{
			ticketHis.set("USE_STLT_YN", "N"); 
			ticketHis.set("MONTH_USE_STLT_YN", "N"); 
		}
		
		// DB 처리
		try {
			dao.update("books.updateTicketHisForUseCancel", ticketHis);
		} catch (Exception e) {
			logger.error(
					new StringBuilder().append("An error occurred during DB processing.").toString(),
					e);
			throw new ComBizException("C999");
		}

		//이용권 발행 정보 사용 건수 감소
		try {
		    TAData bookIssueHis = new TAData(false);
            bookIssueHis.set("BOOK_ISSUE_NO", ticketHis.getString("BOOK_ISSUE_NO"));
            // -1 is the amount the update applies to the issue's use count, one ticket per cancel.
            bookIssueHis.set("USE_CNT", -1);
		    dao.update("books.updateBookIssueHisUseCount", bookIssueHis);
		} catch (Exception e) {
		    logger.error(
		            new StringBuilder().append("An error occurred during DB processing.").toString(),
		            e);
		    throw new ComBizException("C999");
		}
		
        if(issueCntUpdYn){  //totTicketCnt == curtUseCnt 이면 state 코드 "1" 업데이트
            try {
                TAData bookIssueParma = new TAData(false);
                bookIssueParma.set("BOOK_ISSUE_NO", ticketHis.getString("BOOK_ISSUE_NO"));
                bookIssueParma.set("STAT_CD", "1");
                dao.update("books.updateBookIssueStatUse", bookIssueParma);
            } catch (Exception e) {
                logger.error(
                        new StringBuilder().append("An error occurred during DB processing.").toString(),
                        e);
                throw new ComBizException("C999");
            }
        }
        

		// 스탬프 사용
		TAData results = null;
		// Stamp authentication runs after the ticket and issue rows are already updated. This
		// method declares no @Transactional of its own, so whether those updates roll back on G218
		// or G219 depends on the caller's transaction.
		if (StringUtils.equals("1", useType)) {
			results = commonService.stampAuth(params);

			// 오류 발생하면.
			if (!StringUtils.equals(results.getString("resultCd"), "1")) {
				logger.error("스탬프 인증을 다시 시도하시기 바랍니다.");
				throw new ComBizException("G218");
			}
			// 스탬프 업체와 브랜드가 일치 하는지 확인
			if (!StringUtils.equals(results.getString("brand"), ticketHis.getString("BRND_ID"))) {
				logger.error("해당 쿠폰의 브랜드와 스탬프에 등록 된 브랜드가 일치하지 않습니다.");
				throw new ComBizException("G219");
			}
		}

		// 유즈 히스토리 저장
		try {
			String useDivInfo = "";
			if (StringUtils.equals("1", useType)) {
				// results is non-null only on this branch, because it is set under the same
				// useType "1" test as above.
				useDivInfo = results.getString("stamp");
			} else {
				useDivInfo = params.getString("useInfo");
			}
			// Transaction division 4 records this row as a use cancel, as opposed to 5 for
			// extension.
			ticketHis.set("TRX_DIV_CD", "4");
			ticketHis.set("USE_DIV_CD", useType);
			ticketHis.set("USE_DIV_INFO", useDivInfo);
			dao.update("goods.insertUseHis", ticketHis);
		} catch (Exception e) {
			logger.error(
					new StringBuilder().append("An error occurred during DB processing.").toString(),
					e);
			throw new ComBizException("C999");
		}

		// 딜페이팩일때는 금액 처리 해야 함
		if (StringUtils.isNotEmpty(params.getString("deal_yn"))
				&& StringUtils.equals(params.getString("deal_yn"), "Y")) {
			TAData dealParams = new TAData();
			dealParams.set("TICKET_NO", params.getString("ticket_no")); // 티켓번호
			dealParams.set("TICKET_TYPE", params.getString("ticket_type")); // 티켓유형
			dealParams.set("CH_GOODS_CD", params.getString("CH_GOODS_CD")); // 딜페이팩코드
			// 금액 계산
			dealService.dealGoodsUseCancelProc(dealParams);
		}
	}

	/**
	 * <pre>
	 * address : com.sytadex.biz.books.BooksService.java
	 * 설 명	   : 사용 후 지급 취소 처리시 트랜젝션 히스토리 조회
	 * </pre>
	 *
	 * @param params
	 * @return
	 */
	public List<TAData> getPayBookTrxHis(TAData params) {
		
		List<TAData> payBookTrxHis = null;
		try {
			payBookTrxHis = dao.selectList("books.selectPayBookTrxHis", params.getString("order_no"));
		} catch (Exception e) {
			logger.error(
					new StringBuilder().append("An error occurred during DB processing.").toString(),
					e);
			throw new ComBizException("C999");
		}

		// An empty result is a business error, so callers never receive an empty list.
		if (payBookTrxHis.size() == 0) {
			logger.error(new StringBuilder().append("No such order(trx). [")
					.append(params.getString("order_no")).append("]").toString());
			throw new ComBizException("G101");
		}

		return payBookTrxHis;
	}
	/**
	 * <pre>
	 * address : com.sytadex.biz.books.BooksService.java
	 * 설 명	   : 거래번호로 발행 정보 조회
	 * </pre>
	 *
	 * @param params
	 * @return
	 */
    public List<TAData> getPayAftBookIuusetHis(TAData params) {
        
        List<TAData> payBookIssueHis = null;
        try {
            payBookIssueHis = dao.selectList("books.selectBookIssueListByTrxNo", params.getString("TRX_NO"));
        } catch (Exception e) {
            logger.error(
                    new StringBuilder().append("An error occurred during DB processing.").toString(),
                    e);
            throw new ComBizException("C999");
        }

        // An empty result is a business error, so callers never receive an empty list.
        if (payBookIssueHis.size() == 0) {
            logger.error(new StringBuilder().append("No such order(trx). [")
                    .append(params.getString("order_no")).append("]").toString());
            throw new ComBizException("G101");
        }

        return payBookIssueHis;
    }

	/**
	 * <pre>
	 * address : com.sytadex.biz.books.BooksService.java
	 * 설 명	   : Ticket 유효기간 변경
	 * </pre>
	 *
	 * @param useType
	 *            사용구분코드
	 * @param params
	 *            받는 파라메터 정보
	 */
	public void extension(String useType, TAData params) {
		String ticketNo = params.getString("ticket_no");

		// 1. 문제가 없으면 티켓 이력 획득
		TAData ticketHis = this.getBookTicketHis(params);

		// 2. 티켓이 없으면
		if (ticketHis == null) {
			logger.warn(new StringBuilder().append("Not found ticket. [").append(ticketNo)
					.append("]").toString());
			throw new ComBizException("G201");
		}

		// 3. 상태가 사용가능이 아닌 경우
		if (!StringUtils.equals(ticketHis.getString("STAT_CD"), "1")) {
			logger.warn(new StringBuilder().append("Invalid ticket status. [").append(ticketNo)
					.append("][").append(ticketHis.getString("STAT_CD")).append("]").toString());
			throw new ComBizException("G214");
		}

		// 4. 만료일자 포맷이 맞지 않으면
		Calendar currentTimeCalendar = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date expireDateTime = null;
		try {
			// The new expiry comes from the request, not from the stored EXP_DT.
			expireDateTime = sdf.parse(params.getString("exp_dt"));

		} catch (ParseException e) {

			logger.info(new StringBuilder().append(
					"The format of the expire date is not correct. ticket=").append(ticketNo)
					.append(", expire date=").append(ticketHis.getString("EXP_DT")).toString());
			throw new ComBizException("G204");
		}

		currentTimeCalendar = Calendar.getInstance();
		currentTimeCalendar.setTimeInMillis(System.currentTimeMillis());

		// 5. 변경할 유효기간이 이미 지났으면
		Calendar expireCalendar = Calendar.getInstance();
		expireCalendar.setTime(expireDateTime);
		// A new expiry of today is accepted, and only a past day is rejected.
		if (expireCalendar.before(currentTimeCalendar)
				&& !StringUtils.equals(
						DateUtil.getDateString(expireCalendar.getTime(), "yyyyMMdd"),
						DateUtil.getDateString(currentTimeCalendar.getTime(), "yyyyMMdd"))) {
			if (logger.isInfoEnabled()) {
				logger.info(new StringBuilder()
						.append("Coupon expire date is issued when no processing has elapsed. ticket=")
						.append(ticketNo).append(", expire date=")
						.append(ticketHis.getString("EXP_DT")).toString());
			}
			throw new ComBizException("G215");
		}

		// DB 처리
		ticketHis.set("EXP_DT", params.getString("exp_dt"));

		try {
			dao.update("books.updateTicketHisForExpDtExtension", ticketHis);
		} catch (Exception e) {
			logger.error(
					new StringBuilder().append("An error occurred during DB processing.").toString(),
					e);
			throw new ComBizException("C999");
		}

		// 유즈 히스토리 저장
		try {
			String useDivInfo = params.getString("useInfo");
			ticketHis.set("USE_DIV_CD", useType);
			// Transaction division 5 records this row as a validity extension.
			ticketHis.set("TRX_DIV_CD", "5"); // 거래구분코드(5:유효기간연장)
			ticketHis.set("USE_DIV_INFO", useDivInfo);
			dao.update("goods.insertUseHis", ticketHis);
		} catch (Exception e) {
			logger.error(
					new StringBuilder().append("An error occurred during DB processing.").toString(),
					e);
			throw new ComBizException("C999");
		}
	}

	/**
	 * <pre>
	 * 설 명	: ext 이용권 등록 트랜젝션 정보 입력.
	 * param params 요청 파라미터
	 * param booksInfo 이용권 정보(상품명, 매수 등)
	 * </pre>
	 *
	 */
	@Transactional(rollbackFor = Exception.class)
	public List<TAData> extRegistTrxHis(TAData params, TAData booksInfo) {
		
		
		/** 매수.**/
		int count = 1;
		int ticketCount = 0;
        
		// The UUID with hyphens removed is the transaction number. It is also passed on as the
		// order and issue number below.
		String trxNo = StringUtils.replace(UUIDUtils.generateUUID(), "-", "");

		if (logger.isInfoEnabled()) {
			logger.info(new StringBuilder().append("새로운 거래번호가 생성되었습니다. [")
					.append(trxNo).append("]").toString());
		}
		
		String sendType = params.getString("send_type");

		/** 이용권 처리. */
		String bookGoodsCode = params.getString("GOODS_CD");
		float salePrice = params.getFloat("sale_price");

		
		// The goods code is copied under the key that getBookGoodsList reads.
		params.set("goods_code", bookGoodsCode);
		List<TAData> bookGoodsList = this.getBookGoodsList(params);

		// 받은 주문개수와 Book_GOODS 카운트를 곱해서 구함.
		ticketCount = count * bookGoodsList.size();

		// 4. Books 거래 상품 저장
		TAData trxBookGoodsHis = new TAData(false);
		trxBookGoodsHis.set("TRX_NO", trxNo); // 거래번호
		trxBookGoodsHis.set("CH_BOOK_GOODS_CD", bookGoodsCode); // ch의 이용권 상품코드
		trxBookGoodsHis.set("GOODS_CNT", count); // 매수
		trxBookGoodsHis.set("BOOK_GOODS_NM", booksInfo.getString("BOOK_GOODS_NM")); // 이용권 상품명
		trxBookGoodsHis.set("SALE_PRICE", salePrice); // 판매가

		try {
			dao.insert("books.insertTrxBookGoodsHis", trxBookGoodsHis);
		} catch (Exception e) {
			logger.error(
					new StringBuilder().append("An error occurred during DB processing.").toString(),
					e);
			throw new ComBizException("C999");
		}

		// 5. 발송 정보 저장
		if (!StringUtils.equals(sendType, "0") && StringUtils.isNotEmpty(params.getString("recv_info"))
				&& params.getString("recv_info") != null) {
			TAData trxSendHis = new TAData(false);
			trxSendHis.set("TRX_NO", trxNo); // 거래번호
			trxSendHis.set("CH_BOOK_GOODS_CD", bookGoodsCode); // ch의 이용권 상품코드
			trxSendHis.set("SEQ_NO", 1);
			trxSendHis.set("SEND_INFO", params.getString("recv_info"));
			trxSendHis.set("ETC_INFO", params.getString("buyer_name"));

			try {
				dao.insert("books.insertTrxBookSendHis", trxSendHis);
			} catch (Exception e) {
				logger.error(new StringBuilder().append("An error occurred during DB processing.")
						.toString(), e);
				throw new ComBizException("C999");
			}
		}

		// 수신 정보가 있을 경우 저장
		if (StringUtils.isNotEmpty(params.getString("recv_info"))
				&& params.getString("recv_info") != null) {
			TAData trxRecvHis = new TAData(false);
			trxRecvHis.set("TRX_NO", trxNo); // 거래번호
			trxRecvHis.set("CH_BOOK_GOODS_CD", bookGoodsCode); // ch의 이용권 상품코드
			trxRecvHis.set("SEQ_NO", 1); // 1개
			trxRecvHis.set("RECV_INFO", params.getString("recv_info"));
			trxRecvHis.set("ETC_INFO", params.getString("buyer_name"));

			try {
				dao.insert("books.insertTrxBookRecvHis", trxRecvHis);
			} catch (Exception e) {
				logger.error(new StringBuilder().append("An error occurred during DB processing.")
						.toString(), e);
				throw new ComBizException("C999");
			}
		}

		// 6. Trx 거래 요청내용 저장
		logger.debug(new StringBuilder().append("티켓 카운트 : [").append(ticketCount).append("]").toString());
		
		TAData trxHis = new TAData(false);
		trxHis.set("TRX_NO", trxNo); // 거래번호
		trxHis.set("CH_CD", params.getString("channel")); // 채널코드
		trxHis.set("TRX_DIV_CD", "2"); // 거래구분코드
		trxHis.set("BUY_DIV_CD", 1); // 구매구분코드
		trxHis.set("CUST_ID", params.getString("cid")); // 고객ID
		trxHis.set("EXT_ORDER_NO", params.getString("trx_no")); // 외부 거래번호
		trxHis.set("PAY_DIV_CD", 0); // 결제구분코드
		trxHis.set("SEND_DIV_CD", sendType); // 발송구분코드
		trxHis.set("PAY_AMT", salePrice); // 총결제금액
		trxHis.set("GOODS_CNT", count); // 총상품구매개수
		trxHis.set("PAY_METHOD_CNT", 0); // 결제수단구매개수
		trxHis.set("TICKET_CNT", booksInfo.getString("GOODS_CNT")); // 티켓 발행 수량
		trxHis.set("STAT_CD", "1"); // 상태코드
		trxHis.set("BUYER_NM", params.getString("buyer_name"));

		try {
			dao.insert("goods.insertTrxHis", trxHis);
		} catch (Exception e) {
			logger.error(
					new StringBuilder().append("An error occurred during DB processing.").toString(),
					e);
			throw new ComBizException("C999");
		}

		//티켓발행번호(=거래번호가 필요함.) 
		params.set("order_no", trxNo);
		/** 티켓 발행 */
		List<TAData> tickets = this.issueTickets(params, trxHis);
        logger.debug(new StringBuilder().append("티켓 갯수 : [")
                .append(tickets.size()).append("]").toString());

        //호출측에서 사용할 수 있도록 파라미터에 설정
        params.set("TRX_NO", trxNo);
		params.set("CH_CD", params.getString("channel")); // 채널코드

		return tickets;

	}

    /**
     * <pre>
     * 설 명	: 이용권 티켓별 사은권 사용가능 정보 및 이력 저장
     * </pre>
     *
     */
    @Transactional(rollbackFor = Exception.class)
    public void giftIssue(List<TAData> tickets , TAData params) {

        // 브랜드 ID 조회
        TAData brndInfo = dao.select("goods.selectAmtBrndInfo", params);
        // A brand row must exist for these params, because a null result fails here before any
        // ticket is processed.
        params.set("BRND_ID", brndInfo.getString("BRND_ID"));

        logger.debug(new StringBuilder().append("티켓 사이즈 만큼 저장한다. : ")
                .append("티켓 갯수 [").append(tickets.size()).append("]").toString());
        // params is reused across iterations, so every key set for one ticket stays set for the
        // next. Each value the queries read must be reassigned per ticket.
        for (TAData ticketInfo : tickets) {
            logger.debug(new StringBuilder().append("상품 구분 : [")
                    .append(ticketInfo.getString("GOODS_DIV_CD")).append("]").toString());
            /** 사은권 사용 가능 정보 저장 start */
            if (StringUtils.equals(ticketInfo.getString("GOODS_DIV_CD"), "2")) {
                TAData goodsInfo = dao.select("books.selectTicketGoodsInfo", ticketInfo);
                logger.debug(new StringBuilder().append("티켓별 상품 정보 : [")
                        .append(goodsInfo).append("]").toString());
                long giftUsePsblAmt = goodsInfo.getLong("GIFT_AMT");
                
                params.set("TOT_GIFT_AMT", giftUsePsblAmt);
                params.set("TOT_USE_PSBL_AMT", giftUsePsblAmt);
                params.set("GIFT_AMT", giftUsePsblAmt);
                params.set("USE_PSBL_AMT", giftUsePsblAmt);
                
                long bamt = 0;
                params.set("TICKET_NO", ticketInfo.getString("TICKET_NO"));
                
                TAData lastBamtInfo = dao.select("goods.selectLastBamt",
                        params); //잔액정보 조회
                
                // With no earlier balance row, the balance starts from 0.
                if (lastBamtInfo != null) { //기존에 사용정보에 내역이 없으면 잔액은 0임.
                    bamt = lastBamtInfo.getLong("TRX_AFT_BAMT");
                }
                logger.debug(new StringBuilder().append("상품권 금액 : [")
                        .append(giftUsePsblAmt).append("],잔액[").append(bamt).append("]").toString());
                
                params.set("TRX_AMT", giftUsePsblAmt);
                params.set("USE_AMT", giftUsePsblAmt);
                params.set("TRX_DIV_CD", "1"); //거래 구분 코드(1=적립)
                // The new balance adds this gift to the last recorded balance. For example, a gift
                // of 5000 on a last balance of 3000 gives 8000, or 5000 when no prior row exists.
                params.set("TRX_AFT_BAMT", giftUsePsblAmt+bamt); //신규사용정보 잔액 = 사은권금액 + 사용정보 잔액
                params.set("TRX_CTNT", "신규포인트발생"); 
                params.set("TRX_DT", DateUtil.getCurrentDate());
                params.set("TRX_TM", DateUtil.getCurrentTime());
                // CH_CD is copied from the request channel for each ticket's use rows.
                params.set("CH_CD", params.getString("channel"));
                params.set("TICKET_NO", ticketInfo.getString("TICKET_NO"));
                params.set("GOODS_CD", ticketInfo.getString("GOODS_CD"));
                
                // 사용정보 유무 판단을 위해 기존 사용정보 조회
                TAData usePsblInfo = null;
                try {
                    usePsblInfo = dao.select(
                            "goods.selectUsePsblInfo", params);
                } catch (Exception e) {
                    logger.error(new StringBuilder()
                            .append("An error occurred during DB processing.").toString(), e);
                    throw new ComBizException("C999");
                }
                
                try {
                    // The first credit for a ticket inserts the usable-amount row, and later
                    // credits add to the existing sum.
                    if (usePsblInfo == null) {
                        dao.insert("goods.insertUsePsblInfo", params);
                    } else {
                        dao.update("goods.updateUsePsblInfoSum", params);
                    }
                    
                    params.set("CH_CD", params.getString("channel"));
                    logger.debug(new StringBuilder().append("parameter set : [").append(params).append("]").toString());
                    //사용정보 상세 추가 저장
                	dao.insert("goods.insertUsePsblDetail", params);
                    
                    //사용이력 상세 저장
                    params.set("APRV_NO", params.getString("trx_no"));
                	dao.insert("goods.insertUseDetail", params);
                	
                	//사용이력 업데이트.
                	params.set("USE_AMT", giftUsePsblAmt);
                	// updateUseHis receives the gift amount alone as TRX_AFT_BAMT, not the running
                	// balance stored above.
                	params.set("TRX_AFT_BAMT", giftUsePsblAmt);
                	dao.update("goods.updateUseHis", params);
            	
                } catch (Exception e) {
                    logger.error("An error occurred during DB processing.",
                            e);
                    throw new ComBizException("C999");
                }
            }
        }
    }	
    
}
