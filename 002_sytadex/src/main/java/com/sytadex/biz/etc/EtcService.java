/*
 * Cancels partner-channel orders and issued tickets, for both general goods and book goods, and
 * offers two read-only lookups by use number. Each cancel path first validates the records, using
 * either a used-ticket count or the status and date checks in checkTicketStat and
 * checkTicketStatOne. It then marks the transaction, ticket or book-issue rows as cancelled,
 * writes a use-history row and raises an issue-cancel counter through GoodsService or
 * BooksService. Where the PIN creation code allows it, the path calls
 * goods.updateOrganPinNoIssueCancel for the PIN and resets settlement flags. All SQL runs as named
 * statements on the shared CommonDao, and the four cancel methods run in one transaction that
 * rolls back on any exception. Most DAO calls sit in a try that logs the cause and rethrows as
 * ComBizException code C999.
 */
package com.sytadex.biz.etc;

import com.sytadex.biz.books.BooksService;
import com.sytadex.biz.common.CommonService;
import com.sytadex.biz.goods.GoodsService;
import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.DateUtil;
import com.sytadex.common.util.TAData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <pre>
 * <b>업무</b> : 제휴처 관련 서비스
 * <b>기능명</b> : 제휴처 서비스
 * <b>설명</b> :
 *            제휴처에 관련된 서비스를 수행한다.
 * </pre>
 */

@Service("etcService")
public class EtcService {

    private static final Logger logger = LoggerFactory.getLogger(EtcService.class);

    @Resource(name="commonService")
    private CommonService commonService;

    /**
     * Used by bookOrderCancel to add one issue-cancel count per book goods code after each book
     * issue is cancelled.
     */
    @Resource(name="booksService")
    private BooksService booksService;

    /**
     * Supplies getTicketHis for issueCancel, and sumIssueCancelCount for orderCancel and
     * issueCancel.
     */
    @Resource(name="goodsService")
    private GoodsService goodsService;

    /**
     * Every query and update in this class goes through this DAO by statement id, under the
     * "etc.", "goods." and "books." namespaces.
     */
    @Resource(name="commonDao")
    private CommonDao dao;

    @Resource(name="config")
    Properties prop;

    /**
     * Static holder for the config bean. It is filled by the setter below when Spring injects the
     * bean, so every instance of the class shares the same reference.
     */
    private static Properties properties;

    /**
     * Spring calls this with the "config" bean and writes it into the static field rather than an
     * instance field.
     */
    @Resource(name="config")
    public void setPrivateProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     *<pre>
     * <b>설명</b> :
     *      사용번호(ticket_no)로 발권 정보를 조회한다.
     *</pre>
     * @param params ticket_no가 담겨있는 파라미터
     * @return TAData 발권정보
     */
    public TAData getTicketHisByUseNo(TAData params)
    {
        TAData issueHis = null;

        try {
            // A fresh parameter map, so only the keys set below reach the statement and the
            // caller's params are not handed to the DAO.
            TAData queryParams = new TAData(false);
            // USE_NO is always set, even when ticket_no is absent, so the statement receives
            // whatever getString returns for a missing key.
            queryParams.set("USE_NO", params.getString("ticket_no"));
            // Latitude and longitude are trimmed and added only when something remains after
            // trimming. For example, " 37.5 " is sent as "37.5", while an all-blank value leaves
            // LATI (or LONGI) out of the map entirely instead of sending an empty string.
            if(StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("latitude")))) queryParams.set("LATI", StringUtils.trimToEmpty(params.getString("latitude")));
            if(StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("longitude")))) queryParams.set("LONGI", StringUtils.trimToEmpty(params.getString("longitude")));

            // The encrypted PIN follows the same trim-then-add rule, so a blank encPinNo adds no
            // ENC_PIN_NO filter.
            if(StringUtils.isNotEmpty(StringUtils.trimToEmpty(params.getString("encPinNo")))) queryParams.set("ENC_PIN_NO", StringUtils.trimToEmpty(params.getString("encPinNo")));

            issueHis = dao.select("etc.selectTicketHisByUseNo", queryParams);

        } catch(Exception e) {
            // Any failure while building or running the query is logged with its cause, but
            // callers receive only code C999, because the original exception is not passed into
            // ComBizException.
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }

        // Returns whatever the DAO produced for the statement, with no check or transformation
        // here.
        return issueHis;
    }

    /**
     *<pre>
     * <b>설명</b> :
     *      사용번호(ticket_no)로 도서상품 발급 정보를 조회한다.
     *</pre>
     * @param params ticket_no가 담겨있는 파라미터
     * @return TAData 발급정보
     */
    public TAData getBookGoodsIssueInfoByUseNo(TAData params)
    {
        TAData booksGoodsIssueInfo = null;

        try {
            // Only USE_NO is passed; unlike getTicketHisByUseNo, no location or PIN filters are
            // added for this lookup.
            TAData queryParams = new TAData(false);
            queryParams.set("USE_NO", params.getString("ticket_no"));

            booksGoodsIssueInfo = dao.select("etc.selectBookGoodsIssueInfoByUseNo", queryParams);

        } catch(Exception e) {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }

        return booksGoodsIssueInfo;
    }
    /**
     * <pre>
     * <b>설명</b> :
     *       거래 내역을 취소하고 거래에 속한 티켓을 모두 발급 취소 처리한다.
     * </pre>
     * @param params 파라미터
     * @param trxHis 거래 내역
     */
    @Transactional(rollbackFor=Exception.class)
    public void orderCancel(TAData params, TAData trxHis)
    {
        //사용이력 체크
        String trxNo = trxHis.getString("TRX_NO");
        // Channel and transaction number are written into the caller's own params map, which is
        // then passed whole to the use-count query. After this method the caller's map carries
        // CH_CD and TRX_NO.
        params.set("CH_CD", params.getString("channel"));
        params.set("TRX_NO", trxNo);

        // Any used ticket in the transaction blocks the whole cancel with G206, and this check
        // happens before anything is written.
        int ticketUseCnt = dao.selectInt("goods.selectTicketUseCount", params);

        logger.debug("티켓 사용 건수 : [" + ticketUseCnt + "]");
        if(ticketUseCnt > 0)
        {
            logger.error("이미 사용된 티켓이 존재 하여 취소가 불가능 합니다.");
            throw new ComBizException("G206");
        }

        //거래 내역을 취소처리함
        trxHis.set("STAT_CD", "3");
        // The transaction row is marked STAT_CD 3 first. Because the method rolls back on any
        // Exception, a later throw (such as G101 below, or a failure inside the ticket loop)
        // undoes this update too.
        try
        {
            dao.update("goods.updateTrxHisCncl", trxHis);
        }
        catch(Exception e)
        {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }

        //거래내역과 관련한 모든 티켓의 내역을 불러옴
        List<TAData> ticketList = null;
        try
        {
            // A separate map is built for the ticket lookup, so the list query sees only channel
            // and transaction number.
            TAData queryParams = new TAData(false);
            queryParams.set("CH_CD", params.getString("channel"));
            queryParams.set("TRX_NO", trxNo);

            ticketList = dao.selectList("goods.selectTicketListByTrxNo", queryParams);
        }
        catch(Exception e)
        {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
        // A transaction with no tickets is rejected with G101, and that exception rolls back the
        // transaction-row update made above.
        if(ticketList == null || ticketList.size() == 0) throw new ComBizException("G101");

        // After the loop this holds the goods row fetched for the last ticket processed. The
        // settlement check below reads STLT_TARGET_YN from that single row for the whole
        // transaction.
        TAData goodsInfo = null;
        if(ticketList != null &&  ticketList.size() > 0)
        {
            // Per ticket, the order is: read goods info, handle the partner PIN if its creation
            // code qualifies, mark the ticket cancelled, add one to the cancel count, and insert a
            // use-history row. Any failure aborts the remaining tickets and rolls back the ones
            // already done.
            for(TAData ticketHis : ticketList)
            {
                //상품 기본 정보를 수집함
                goodsInfo = dao.select("goods.selectGoodsInfoByTrxNo", ticketHis);

                //주문 취소인 경우 취소한 상품의 PIN_NO 재고가 제휴처 재고인 경우 원복 시켜줌

                String pinCreteDivCd  = goodsInfo.getString("PIN_NO_CRTE_DIV_CD");

                // Since StringUtils.equals is false for null, the whole condition reduces to
                // PIN_NO_CRTE_DIV_CD being "2"; only those tickets take the partner-PIN cancel
                // branch.
                if((StringUtils.isNotEmpty(pinCreteDivCd) || pinCreteDivCd != null)  && StringUtils.equals(pinCreteDivCd, "2"))
                {
                    logger.debug("제휴처에서 발급 받은 PIN번호이기 때문에 발급 취소 처리");
                    try
                    {
                        // The PIN from the request is used when present. The ticket's EXT_ISSUE_NO
                        // replaces it only when PIN_NO is null, because the two-part test is true
                        // only for null; an empty string is kept as is.
                        String pinNo = params.getString("PIN_NO");
                        if(StringUtils.isEmpty(pinNo) && pinNo == null)
                            pinNo = ticketHis.getString("EXT_ISSUE_NO");

                        //제휴처 판매 상품 코드 재셋팅
                        goodsInfo.set("GOODS_CD", goodsInfo.getString("CH_GOODS_CD"));
                        // GOODS_CD was overwritten with CH_GOODS_CD on the line above, so the
                        // update is keyed by the channel product code. This mutates goodsInfo,
                        // which the settlement step later reads only for STLT_TARGET_YN.
                        goodsInfo.set("PIN_NO", pinNo);

                        dao.update("goods.updateOrganPinNoIssueCancel", goodsInfo);
                    }
                    catch(Exception e)
                    {
                        logger.error("An error occurred during DB processing.", e);
                        throw new ComBizException("C999");
                    }
                }

                //티켓의 내역을 취소함
                ticketHis.set("STAT_CD", "2");
                // The ticket row is marked STAT_CD 2 before its history row is written, so the
                // history insert sees the same row map with the new status.
                try
                {
                    dao.update("goods.updateTicketHisForStatus", ticketHis);
                }
                catch(Exception e)
                {
                    logger.error("An error occurred during DB processing.", e);
                    throw new ComBizException("C999");
                }

                //발급 취소 카운트를 증가 시킨다.
                goodsService.sumIssueCancelCount(ticketHis.getString("CH_GOODS_CD"), 1);

                //사용 및 환불에 대한 이력을 넣어줌
                try
                {
                    // The same ticket row map, now carrying TRX_DIV_CD 2 plus USE_DIV_CD and
                    // useInfo from params, becomes the use-history insert. USE_DIV_CD is read from
                    // params under that exact key.
                    ticketHis.set("TRX_DIV_CD", "2");
                    ticketHis.set("USE_DIV_CD", params.getString("USE_DIV_CD"));
                    ticketHis.set("USE_DIV_INFO", params.getString("useInfo"));

                    dao.insert("goods.insertUseHis", ticketHis);
                }
                catch(Exception e)
                {
                    logger.error("An error occurred during DB processing.", e);
                    throw new ComBizException("C999");
                }
            }
        }

        //정산 여부가 Y인 경우 정산 여부를 취소 또는 미정산으로 변경함
        if(StringUtils.equals(goodsInfo.getString("STLT_TARGET_YN"), "Y"))
        {
            //제휴처의 경우 예외적으로 정산 완료된 대상을 취소 하는게 가능함.. 따라서 정산 처리 관련하여 처리 해줌
            if(StringUtils.equals(trxHis.getString("STLT_YN"), "Y"))
                trxHis.set("STLT_PROC_CNCL_YN", "Y");

            // STLT_PROC_CNCL_YN was set from the old STLT_YN just before this, so that step must
            // run before STLT_YN is overwritten. The new STLT_YN is E when TRX_DT equals
            // DateUtil.getCurrentDate() and N otherwise; for example, a transaction dated today
            // gets E and one dated yesterday gets N.
            if(StringUtils.equals(trxHis.getString("TRX_DT"), DateUtil.getCurrentDate()))
                trxHis.set("STLT_YN", "E");
            else
                trxHis.set("STLT_YN", "N");

            // The monthly settlement flag is cleared in every settlement-target case.
            trxHis.set("MONTH_STLT_YN", "N");
            // Partner settlement and ticket settlement rows are updated from the same trxHis map.
            // These two calls sit outside a try, so a DAO failure propagates unchanged, though it
            // still rolls the transaction back.
            dao.update("etc.updateTrxStltEtc", trxHis);
            dao.update("goods.updateTrxTicketStltYn", trxHis);
        }
    }

    /**
     * <pre>
     * <b>설명</b> :
     *     엄격하게 발권취소를 처리한다.
     *     따라서 발권취소에 대한 모든 정책으로 처리하며 티켓의 정보를 기반으로 전체적인 사항을 처리한다.
     * </pre>
     * @param useType 사용 타입
     * @param params 파라미터
     */
    @Transactional(rollbackFor=Exception.class)
    public void issueCancel(String useType, TAData params)
    {
        // Used only to label the not-found warning below.
        String ticketNo = params.getString("ticket_no");

        //티켓 정보 유효성 체크를 실시한다.
        TAData ticketHis = goodsService.getTicketHis(params);
        // An unknown ticket stops the cancel with G201 before any write.
        if(ticketHis == null)
        {
            logger.warn("Not found ticket. [" + ticketNo + "]");
            throw new ComBizException("G201");
        }

        //이미 취소된 티켓인지 확인한다.
        if(StringUtils.equals(ticketHis.getString("STAT_CD"), "2"))
        {
            logger.warn("이미 발급 취소 되었습니다.");
            throw new ComBizException("G208");
        }


        //발권 취소한 것이기 때문에 티켓 상태 중 취소 및 이미 사용된 티켓에 대한 체크를 실시
        TAData ticketInfo = dao.select("goods.selectTicketHisByTicketNo", ticketHis);
        // Re-reads the ticket by number and runs the single-ticket checks with gbn "1". It throws
        // G207, G208 or G203 for cancelled, issue-cancelled or used states, then G216, G205 or
        // G204 from the cancel-expiry and expiry date rules, all before the status update below.
        checkTicketStatOne(ticketInfo, null, "1");

        //이렇게 정보를 가져온 티켓그룹의 정보를 취소하여 UPDATE한다.
        ticketHis.set("STAT_CD", "2");
        // The ticket is marked STAT_CD 2; this status is what makes a second call fail with G208
        // at the check above.
        try
        {
            dao.update("goods.updateTicketHisForStatus", ticketHis);
        }
        catch(Exception e)
        {
            logger.error("An error occurred during DB processing.",e);
            throw new ComBizException("C999");
        }

        //발급 취소 카운트를 증가 시킨다.
        goodsService.sumIssueCancelCount(ticketHis.getString("CH_GOODS_CD"), 1);

        //사용 및 환불에 대한 이력을 넣어줌
        try
        {
            // History fields mirror orderCancel, except that the use division comes from the
            // useType argument rather than from params.
            ticketHis.set("TRX_DIV_CD", "2");
            ticketHis.set("USE_DIV_CD", useType);
            ticketHis.set("USE_DIV_INFO", params.getString("useInfo"));

            dao.update("goods.insertUseHis", ticketHis);
        }
        catch(Exception e)
        {
            logger.error("An error occurred during DB processing.",e);
            throw new ComBizException("C999");
        }

        //티켓의 상품 카테고리와 관련된 정보를 가져온다. (정산관련 이기 때문)

        TAData goodsInfo = dao.select("goods.selectGoodsInfoByTicketNo", ticketHis);
        // Goods and transaction rows are read after the ticket update. goodsInfo drives the PIN
        // and settlement branches, and trxHis supplies TICKET_CNT for the completion check further
        // down.
        TAData trxHis = dao.select("goods.selectTrxHis", ticketHis.getString("TRX_NO"));

        //주문 취소인 경우 취소한 상품의 PIN_NO 재고가 제휴처 재고인 경우 원복 시켜줌

        String pinCreteDivCd  = goodsInfo.getString("PIN_NO_CRTE_DIV_CD");

        // As in orderCancel, only PIN_NO_CRTE_DIV_CD "2" passes, since equals on null is false.
        if((StringUtils.isNotEmpty(pinCreteDivCd) || pinCreteDivCd != null) && StringUtils.equals(pinCreteDivCd, "2"))
        {
            logger.debug("제휴처에서 발급 받은 PIN번호이기 때문에 발급 취소 처리");
            try
            {
                // The request's PIN_NO is used unless it is null, in which case the ticket's
                // EXT_ISSUE_NO is sent.
                String pinNo = params.getString("PIN_NO");
                if(StringUtils.isEmpty(pinNo) && pinNo == null)
                    pinNo = ticketHis.getString("EXT_ISSUE_NO");

                logger.debug("발급 취소 핀번호 : [" + pinNo + "]");

                //제휴처 판매 상품 코드 재셋팅
                TAData updParams = new TAData();
                // Unlike orderCancel, which sends the goods row, this sends a new map with just
                // the ticket's channel, its channel goods code as GOODS_CD, and the PIN.
                updParams.set("CH_CD", ticketHis.getString("CH_CD"));
                updParams.set("GOODS_CD", ticketHis.getString("CH_GOODS_CD"));
                updParams.set("PIN_NO", pinNo);

                dao.update("goods.updateOrganPinNoIssueCancel", updParams);
            }
            catch(Exception e)
            {
                logger.error("An error occurred during DB processing.",e);
                throw new ComBizException("C999");
            }
        }

        //정산 여부가 Y인 경우 정산 여부를 취소 또는 미정산으로 변경함
        if(StringUtils.equals(goodsInfo.getString("STLT_TARGET_YN"), "Y"))
        {
            //제휴처의 경우 예외적으로 정산 완료된 대상을 취소 하는게 가능함.. 따라서 정산 처리 관련하여 처리 해줌
            if(StringUtils.equals(trxHis.getString("STLT_YN"), "Y"))
                trxHis.set("STLT_PROC_CNCL_YN", "Y");

            // Same rule as orderCancel: STLT_PROC_CNCL_YN records a prior Y, then STLT_YN becomes
            // E for a same-day transaction and N for an older one.
            if(StringUtils.equals(trxHis.getString("TRX_DT"), DateUtil.getCurrentDate()))
                trxHis.set("STLT_YN", "E");
            else
                trxHis.set("STLT_YN", "N");

            trxHis.set("MONTH_STLT_YN", "N");

            //제휴처 정산 테이블 업데이트 후 발권 테이블 업데이트
            dao.update("etc.updateTrxStltEtc", trxHis);

            // The ticket-level statement here is goods.updateTicketStltYn, while orderCancel uses
            // goods.updateTrxTicketStltYn.
            dao.update("goods.updateTicketStltYn", trxHis);
        }

        //주문 번호에 대한 티켓의 취소 건수 확인해서 상품건수 대비 일치 할 경우 거래이력의 상태를 변경 시킨다.
        int ticketCancelCnt = dao.selectInt("goods.selectTicketCancelCnt", ticketHis.getString("TRX_NO"));

        // The cancel count is read after this ticket's status update, so it already includes the
        // ticket just cancelled.
        logger.debug("취소 건수 : [" + ticketCancelCnt + "], 상품건수 : [" + trxHis.getInt("TICKET_CNT") + "]");
        // The transaction is closed with STAT_CD 3 only when every ticket is cancelled. For
        // example, with TICKET_CNT 3, the first two cancels give counts of 1 and 2 and leave it
        // open; the third makes 3 equal 3 and closes it.
        if(trxHis.getInt("TICKET_CNT") == ticketCancelCnt)
        {
            // A minimal map is used so the update touches only the status of this transaction
            // number.
            TAData trxParams = new TAData();
            trxParams.set("TRX_NO", trxHis.getString("TRX_NO"));
            trxParams.set("STAT_CD", "3");

            dao.update("goods.updateTrxHisCncl", trxParams);
        }

        // 제휴처의 경우 주문 취소시
        // 제휴처 배송 관리 업데이트 제휴처에 발권 취소 상태를 알려줌
        try {
            // Delivery orders are looked up with the transaction number used as ORDER_NO. When a
            // row exists its ORDER_STAT is set to 4; when none exists nothing is written and no
            // error is raised.
            TAData orderDlvyInfo = dao.select("goods.selectOrderDvlyInfo", ticketHis.getString("TRX_NO"));
            if(orderDlvyInfo != null)
            {
                TAData dlvyParams = new TAData();

                dlvyParams.set("ORDER_NO", ticketHis.getString("TRX_NO"));
                dlvyParams.set("ORDER_STAT", "4");

                dao.update("goods.updateDlvyOrderStat", dlvyParams);

            }
        } catch (Exception e) {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }
    }

    /**
     * Cancels a whole book-goods transaction. It rejects the cancel if any ticket was used, marks
     * the transaction cancelled, then walks each book issue and its tickets to mark them
     * cancelled, write use history, handle eligible PINs and restore remaining goods counts. It
     * then resets settlement flags from one goods row and updates the delivery order status.
     * Everything runs in one transaction that rolls back on any exception.
     */
    @Transactional(rollbackFor=Exception.class)
    public void bookOrderCancel(TAData params, TAData trxHis)
    {
        //사용이력 체크
        String trxNo = trxHis.getString("TRX_NO");
        // As in orderCancel, the caller's params map gains CH_CD and TRX_NO and is passed whole to
        // the books use-count query.
        params.set("CH_CD", params.getString("channel"));
        params.set("TRX_NO", trxNo);

        // Any used book ticket rejects the whole transaction with G206 before the first write.
        int ticketUseCnt = dao.selectInt("books.selectTicketUseCount", params);

        logger.debug("티켓 사용 건수 : [" + ticketUseCnt + "]");
        if(ticketUseCnt > 0)
        {
            logger.error("이미 사용된 티켓이 존재 하여 취소가 불가능 합니다.");
            throw new ComBizException("G206");
        }

        //거래 내역을 취소처리함
        trxHis.set("STAT_CD", "3");
        try
        {
            // The transaction row is cancelled through the same goods statement that the
            // general-goods paths use.
            dao.update("goods.updateTrxHisCncl", trxHis);
        }
        catch(Exception e)
        {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }

        /*
         * 1. 주문번호로 발급번호 조회
         * 2. 발급번호로 발권번호 조회
         * 3. 발권번호로 티켓 조회
         *
         */
        List<TAData> bookIssueList = null;
        try
        {
            // The transaction number is passed as a bare string rather than inside a parameter
            // map.
            bookIssueList = dao.selectList("books.selectBookIssueListByTrxNo", trxNo);
        }
        catch(Exception e)
        {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }

        // A null or empty issue list skips the per-issue work and the settlement step. Unlike
        // orderCancel no error is raised, so the transaction stays cancelled and the delivery
        // update below still runs.
        if(bookIssueList != null &&  bookIssueList.size() > 0)
        {
            for(TAData bookIssueHis : bookIssueList)
            {
                //발급 취소 처리 필요
                bookIssueHis.set("STAT_CD", "2");
                try
                {
                    // The issue is marked STAT_CD 2 before its tickets are read, so ticket
                    // handling follows the issue update within the same transaction.
                    dao.update("books.updateBookIssueHisForStatus", bookIssueHis);
                }
                catch(Exception e)
                {
                    logger.error("An error occurred during DB processing.", e);
                    throw new ComBizException("C999");
                }

                List<TAData> bookTicketList = null;
                try
                {
                    // Tickets are read per issue by BOOK_ISSUE_NO, giving the nested walk from
                    // transaction to issues to tickets.
                    bookTicketList = dao.selectList("books.selectBookTicketListByBookIssueNo",bookIssueHis.getString("BOOK_ISSUE_NO"));
                }
                catch(Exception e)
                {
                    logger.error("An error occurred during DB processing.", e);
                    throw new ComBizException("C999");
                }

                //티켓 취소 처리 필요
                TAData goodsInfo = null;

                // An issue with no tickets is still marked cancelled and still adds one to the
                // issue-cancel count below.
                if(bookTicketList != null &&  bookTicketList.size() > 0)
                {
                    for(TAData bookTicketHis : bookTicketList)
                    {
                        //티켓 취소 처리
                        bookTicketHis.set("STAT_CD", "2");
                        try
                        {
                            dao.update("books.updateTicketHisForStatus", bookTicketHis);
                        }
                        catch(Exception e)
                        {
                            logger.error("An error occurred during DB processing.", e);
                            throw new ComBizException("C999");
                        }

                        //이용이력 취소
                        try
                        {
                            // Book ticket history always uses USE_DIV_CD 3 and zero USE_AMT and
                            // TRX_AFT_BAMT; the division is not taken from the request.
                            bookTicketHis.set("TRX_DIV_CD", "2");
                            bookTicketHis.set("USE_DIV_CD", "3");
                            bookTicketHis.set("USE_DIV_INFO", params.getString("useInfo"));
                            bookTicketHis.set("USE_AMT", 0);
                            bookTicketHis.set("TRX_AFT_BAMT", 0);

                            // The history insert runs through dao.update with the
                            // goods.insertUseHis statement.
                            dao.update("goods.insertUseHis", bookTicketHis);
                        }
                        catch(Exception e)
                        {
                            logger.error("An error occurred during DB processing.", e);
                            throw new ComBizException("C999");
                        }

                        // 정산을 위한 대상 조회
                        goodsInfo = dao.select("books.selectBookTicketHis", bookTicketHis.getString("TICKET_NO"));

                        //주문 취소인 경우 취소한 상품의 PIN_NO 재고가 제휴처 재고인 경우 원복 시켜줌

                        String pinCreteDivCd  = goodsInfo.getString("PIN_NO_CRTE_DIV_CD");

                        // Creation codes "2" and "5" both qualify here, whereas the general-goods
                        // paths accept "2" only.
                        if((StringUtils.isNotEmpty(pinCreteDivCd) || pinCreteDivCd != null) && (StringUtils.equals(pinCreteDivCd, "2") || StringUtils.equals(pinCreteDivCd, "5")))
                        {
                            logger.debug("제휴처에서 발급 받은 PIN번호이기 때문에 발급 취소 처리");
                            try
                            {
                                // The request's PIN_NO is used unless it is null, in which case
                                // the ticket's EXT_ISSUE_NO is sent.
                                String pinNo = params.getString("PIN_NO");
                                if(StringUtils.isEmpty(pinNo) && pinNo == null)
                                    pinNo = bookTicketHis.getString("EXT_ISSUE_NO");

                                //제휴처 판매 상품 코드 재셋팅
                                TAData updParams = new TAData();
                                // Channel comes from the transaction row and the goods code from
                                // the ticket's goods row, not from the request.
                                updParams.set("CH_CD", trxHis.getString("CH_CD"));
                                updParams.set("GOODS_CD", goodsInfo.getString("GOODS_CD"));
                                updParams.set("PIN_NO", pinNo);

                                dao.update("goods.updateOrganPinNoIssueCancel", updParams);
                            }
                            catch(Exception e)
                            {
                                logger.error("An error occurred during DB processing.",e);
                                throw new ComBizException("C999");
                            }
                        }

                        // The remaining-count update runs whenever GOODS_TOT_CNT is not null,
                        // which includes an empty string. Each cancelled ticket runs
                        // updateBookGoodsRemainCntPlus once, keyed by its GOODS_CD.
                        String goodsTotCnt = goodsInfo.getString("GOODS_TOT_CNT");
                        if((StringUtils.isNotEmpty(goodsTotCnt) || goodsTotCnt != null)) {
                            logger.debug("상품의 총수량이 존재하기 때문에 잔여 수량을 플러스 시킨다.");
                            try
                            {
                                dao.update("goods.updateBookGoodsRemainCntPlus", goodsInfo.getString("GOODS_CD"));
                            }
                            catch(Exception e)
                            {
                                logger.error("An error occurred during DB processing.",e);
                                throw new ComBizException("C999");
                            }
                        }
                    }
                }

                // The count is raised once per book issue rather than per ticket; for example, an
                // issue holding three tickets adds 1.
                booksService.sumIssueCancelCount(bookIssueHis.getString("CH_BOOK_GOODS_CD"), 1);
            }

            // 정산을 위한 대상 조회
            TAData goodsInfo = dao.select("books.selectBookGoodsInfoByTrxNo", trxHis);

            // Settlement uses a goods row read once by the transaction, not the per-ticket rows
            // from the loop. Only a Y here resets the flags.
            if(StringUtils.equals(goodsInfo.getString("STLT_TARGET_YN"), "Y"))
            {
                if(StringUtils.equals(trxHis.getString("STLT_YN"), "Y"))
                    trxHis.set("STLT_PROC_CNCL_YN", "Y");

                // STLT_YN becomes E for a transaction dated DateUtil.getCurrentDate() and N
                // otherwise, after any prior Y has been recorded in STLT_PROC_CNCL_YN.
                if(StringUtils.equals(trxHis.getString("TRX_DT"), DateUtil.getCurrentDate()))
                    trxHis.set("STLT_YN", "E");
                else
                    trxHis.set("STLT_YN", "N");

                trxHis.set("MONTH_STLT_YN", "N");
                dao.update("etc.updateTrxStltEtc", trxHis);
                // The book-side flag is written through books.updateTrxBookIssueStltYn, after the
                // partner settlement row has been updated.
                dao.update("books.updateTrxBookIssueStltYn", trxHis);
            }
        }

        // 제휴처의 경우 주문 취소시
        // 제휴처 배송 관리 업데이트 제휴처에 발권 취소 상태를 알려줌
        try {
            // Runs whether or not any issues were found. An existing delivery order for this
            // transaction number gets ORDER_STAT 4.
            TAData orderDlvyInfo = dao.select("goods.selectOrderDvlyInfo", trxNo);
            if(orderDlvyInfo != null)
            {
                TAData dlvyParams = new TAData();

                dlvyParams.set("ORDER_NO", trxNo);
                dlvyParams.set("ORDER_STAT", "4");

                dao.update("goods.updateDlvyOrderStat", dlvyParams);
            }
        } catch (Exception e) {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }

    }

    /**
     * Cancels one book issue found by book_issue_no. It rejects missing (G201) or already
     * cancelled (G208) issues, validates every ticket under it with checkTicketStat, then marks
     * the issue and each ticket cancelled, writes history, and handles qualifying PINs. When the
     * issue has at least one ticket it also resets the settlement flags on the issue row. All of
     * this runs in one transaction that rolls back on any exception.
     */
    @Transactional(rollbackFor=Exception.class)
    public void bookIssueCancel(TAData params)
    {
        /*
         * 1. 발급번호로 발급 조회.
         * 2. 발권번호로 티켓 조회
         *
         */
        TAData bookIssueHis = null;
        try
        {
            // The issue number from the request is passed as a bare string.
            bookIssueHis = dao.select("books.selectBookIssueHis", params.getString("book_issue_no"));
        }
        catch(Exception e)
        {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }

        // A missing issue is reported with the same G201 code used for a missing ticket.
        if(bookIssueHis == null)
        {
            logger.warn("Not found ticket. [" + params.getString("book_issue_no") + "]");
            throw new ComBizException("G201");
        }

        //이미 취소된 티켓인지 확인한다.
        if(StringUtils.equals(bookIssueHis.getString("STAT_CD"), "2"))
        {
            logger.warn("이미 발급 취소 되었습니다.");
            throw new ComBizException("G208");
        }

        //발급에 대한 취소 처리만 가능 부분 취소와 같은 경우는 불가능

        // 발권에 대한 정보 조회
        List<TAData> bookTicketList = null;
        try
        {
            // The full ticket list is loaded before any write so that the checks below can reject
            // the issue as a whole.
            bookTicketList = dao.selectList("books.selectBookTicketHisByIssueNo", bookIssueHis.getString("BOOK_ISSUE_NO"));
        }
        catch(Exception e)
        {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }

        // Passing gbn "2" selects the book branch, which reads ISSUE_STAT_CD and the date fields.
        // The first ticket that fails throws, and nothing has been updated yet at this point.
        checkTicketStat(null, bookTicketList, "2");

        // The issue is marked cancelled only after every ticket has passed the checks.
        bookIssueHis.set("STAT_CD", "2");
        try
        {
            dao.update("books.updateBookIssueHisForStatus", bookIssueHis);
        }
        catch(Exception e)
        {
            logger.error("An error occurred during DB processing.", e);
            throw new ComBizException("C999");
        }

        //발급에 대한 취소 처리가 완료 되었다면 그 하위의 티켓에 대해서 취소처리

        TAData goodsInfo = null;
        // checkCnt starts at 1. It drops by one for each ticket whose PIN comes from BOOK_PIN_NO
        // (code 5 with PIN_NO_REG_DIV_CD 2) and rises by one for each EXT_ISSUE_NO fallback; the
        // PIN update runs only while it is at least 0. For example, two tickets on the BOOK_PIN_NO
        // path give 0 (update runs) and then -1 (skipped).
        int checkCnt = 1;

        // With no tickets, both the ticket loop and the settlement reset are skipped, leaving only
        // the issue-status update.
        if(bookTicketList != null &&  bookTicketList.size() > 0)
        {

            for(TAData bookTicketHis : bookTicketList)
            {
                //티켓 취소 처리
                bookTicketHis.set("STAT_CD", "2");
                try
                {
                    dao.update("books.updateTicketHisForStatus", bookTicketHis);
                }
                catch(Exception e)
                {
                    logger.error("An error occurred during DB processing.", e);
                    throw new ComBizException("C999");
                }

                //이용이력 취소
                try
                {
                    // Use division and info come from the request keys useDivCd and useInfo.
                    bookTicketHis.set("TRX_DIV_CD", "2");
                    bookTicketHis.set("USE_DIV_CD", params.getString("useDivCd"));
                    bookTicketHis.set("USE_DIV_INFO", params.getString("useInfo"));

                    dao.update("goods.insertUseHis", bookTicketHis);
                }
                catch(Exception e)
                {
                    logger.error("An error occurred during DB processing.", e);
                    throw new ComBizException("C999");
                }

                // 정산을 위한 대상 조회
                goodsInfo = dao.select("books.selectBookTicketHis", bookTicketHis.getString("TICKET_NO"));

                //핀번호의 취소처리
                String pinCreteDivCd  = goodsInfo.getString("PIN_NO_CRTE_DIV_CD");

                // Both "2" and "5" qualify, matching bookOrderCancel.
                if((StringUtils.isNotEmpty(pinCreteDivCd) || pinCreteDivCd != null) && (StringUtils.equals(pinCreteDivCd, "2") || StringUtils.equals(pinCreteDivCd, "5")))
                {
                    logger.debug("제휴처 또는 자사 업로드 해서 발급 받은 PIN번호이기 때문에 발급 취소 처리");

                    // When the request carries PIN_NO, neither branch below runs, so goodsCd stays
                    // an empty string and checkCnt is unchanged.
                    String pinNo = params.getString("PIN_NO");
                    String goodsCd = "";

                    if(StringUtils.isEmpty(pinNo) && pinNo == null)
                    {
                        // For creation code 5 with registration code 2, the book's own PIN and
                        // channel book goods code are used; otherwise the ticket's EXT_ISSUE_NO
                        // and the goods code are used.
                        if(StringUtils.equals(pinCreteDivCd, "5") && StringUtils.equals(goodsInfo.getString("PIN_NO_REG_DIV_CD"), "2"))
                        {
                            pinNo = goodsInfo.getString("BOOK_PIN_NO");
                            goodsCd = goodsInfo.getString("CH_BOOK_GOODS_CD");

                            checkCnt--;
                        }
                        else
                        {
                            pinNo = bookTicketHis.getString("EXT_ISSUE_NO");
                            goodsCd = goodsInfo.getString("GOODS_CD");

                            checkCnt++;
                        }
                    }

                    try
                    {
                        logger.debug("checkCnt [" + checkCnt + "]");
                        logger.debug("PINNO [" + pinNo + "]");

                        // The counter gate decides whether the PIN update is sent at all; a
                        // skipped ticket is still cancelled and keeps its history row.
                        if(checkCnt >= 0)
                        {
                            //제휴처 판매 상품 코드 재셋팅
                            TAData updParams = new TAData();
                            // Channel comes from the request, and the same goodsCd is sent under
                            // both GOODS_CD and BOOK_GOODS_CD.
                            updParams.set("CH_CD", params.getString("channel"));
                            updParams.set("GOODS_CD", goodsCd);
                            updParams.set("BOOK_GOODS_CD", goodsCd);
                            updParams.set("PIN_NO", pinNo);

                            dao.update("goods.updateOrganPinNoIssueCancel", updParams);
                        }

                    }
                    catch(Exception e)
                    {
                        logger.error("An error occurred during DB processing.",e);
                        throw new ComBizException("C999");
                    }
                }
            }

            //정산여부 업데이트
            if(StringUtils.equals(bookIssueHis.getString("STLT_YN"), "Y"))
                bookIssueHis.set("STLT_PROC_CNCL_YN", "Y");

            // Settlement is reset on the issue row itself, with no STLT_TARGET_YN check. STLT_YN
            // becomes E when TRX_DT equals DateUtil.getCurrentDate() and N otherwise, after a
            // prior Y has been copied into STLT_PROC_CNCL_YN.
            if(StringUtils.equals(bookIssueHis.getString("TRX_DT"), DateUtil.getCurrentDate()))
                bookIssueHis.set("STLT_YN", "E");
            else
                bookIssueHis.set("STLT_YN", "N");

            bookIssueHis.set("MONTH_STLT_YN", "N");
            // The issue row is handed to the partner settlement statement, then to the book-issue
            // settlement statement.
            dao.update("etc.updateTrxStltEtc", bookIssueHis);
            dao.update("books.updateBookIssueStltYn", bookIssueHis);

        }

    }

    /**
     * Validates a list of tickets before cancellation. With gbn "1" it reads ticketList and
     * TICKET_STAT_CD; with any other value it reads bookTicketList and ISSUE_STAT_CD, so only the
     * chosen list is used. Each ticket throws G207 for STAT_CD 3, G208 for state 2 and G203 for
     * state 3. With a cancel-expiry date, the earlier of it and EXP_DT must not be past, else
     * G216; without one, EXP_DT alone is checked, else G205, and "NONE" skips it. Unparseable
     * dates give G204.
     */
    public void checkTicketStat(List<TAData> ticketList, List<TAData> bookTicketList, String gbn)
    {
        if(StringUtils.equals(gbn, "1"))
        {
            for(TAData ticketInfo : ticketList)
            {
                //취소
                if(StringUtils.equals(ticketInfo.getString("STAT_CD"), "3"))
                {
                    logger.error("이미 취소 되었습니다.");
                    throw new ComBizException("G207");
                }

                //발급 취소된 티켓
                if(StringUtils.equals(ticketInfo.getString("TICKET_STAT_CD"), "2"))
                {
                    logger.error("이미 발급 취소 되었습니다.");
                    throw new ComBizException("G208");
                }

                //이미 사용된 티켓
                if(StringUtils.equals(ticketInfo.getString("TICKET_STAT_CD"), "3"))
                {
                    logger.error("이미 사용 하였습니다.");
                    throw new ComBizException("G203");
                }

                //취소 가능 일시가 있는 경우는 날짜를 비교 해줌
                String cnclExpDt = ticketInfo.getString("CNCL_EXP_DT");
                String expDt = ticketInfo.getString("EXP_DT");

                logger.debug("취소 가능 일자 :: [" + cnclExpDt + "]");

                // A non-empty CNCL_EXP_DT selects the cancel-deadline rule; otherwise the ticket's
                // plain expiry date is used below.
                if((StringUtils.isNotEmpty(cnclExpDt) && cnclExpDt != null))
                {
                    logger.debug("취소 만료 일자를 체크해야 합니다. [" + expDt + "]");
                    // "NONE" in EXP_DT means no expiry, so the cancel date stands. Otherwise both
                    // eight-digit values are compared as integers and the smaller is kept; in
                    // yyyyMMdd form a larger number is a later day, so the earlier deadline wins.
                    if(!StringUtils.equals("NONE", expDt))
                    {
                        if(Integer.parseInt(cnclExpDt) > Integer.parseInt(expDt))
                            cnclExpDt = expDt;
                    }

                    //만료 일자를 날짜로 변환한다.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                    Date expireDateTime = null;

                    try {
                        // SimpleDateFormat is lenient by default, so out-of-range month or day
                        // parts roll over into a real date; only text it cannot read at all
                        // reaches G204.
                        expireDateTime = sdf.parse(cnclExpDt);
                    } catch (ParseException e) {
                        logger.info("The format of the expire date is not correct. ticket=" + ticketInfo.getString("TICKET_NO") + ", cncl expire date=" + cnclExpDt);
                        throw new ComBizException("G204");
                    }

                    // "Now" is taken from the system clock in the default time zone.
                    Calendar currentTimeCalendar = Calendar.getInstance();
                    currentTimeCalendar.setTimeInMillis(System.currentTimeMillis());

                    Calendar expireCalendar = Calendar.getInstance();
                    // The parsed deadline is midnight at the start of that day.
                    expireCalendar.setTime(expireDateTime);

                    //유효기간 만료 여부를 확정하기 위한 로직이다.
                    if(expireCalendar.before(currentTimeCalendar))
                    {
                        // Midnight of the deadline day is "before" any later moment of that same
                        // day, so the extra yyyyMMdd comparison lets the deadline day itself pass.
                        // Cancelling is allowed through the last valid day and fails with G216
                        // from the next day on.
                        if (!StringUtils.equals(DateUtil.getDateString(expireCalendar.getTime(), "yyyyMMdd"), DateUtil.getDateString(currentTimeCalendar.getTime(), "yyyyMMdd"))) {
                            if (logger.isInfoEnabled()) {
                                logger.info("Coupon expire date is issued when no processing has elapsed. ticket=" + ticketInfo.getString("TICKET_NO") + ", cncl expire date=" + ticketInfo.getString("CNCL_EXP_DT"));
                            }

                            throw new ComBizException("G216");
                        }
                    }
                }
                else
                {
                    // With no cancel deadline, the ticket's own expiry date decides.
                    logger.debug("취소 만료 일자가 없기 때문에 유효일자로 체크해야 합니다. [" + expDt + "]");
                    // "NONE" means the ticket never expires, so no date check is made.
                    if(!StringUtils.equals("NONE", expDt))
                    {
                        //만료 일자를 날짜로 변환한다.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                        Date expireDateTime = null;

                        try {
                            // Parsed with the same lenient yyyyMMdd format, giving midnight of the
                            // expiry day.
                            expireDateTime = sdf.parse(expDt);
                        } catch (ParseException e) {
                            logger.info("The format of the expire date is not correct. ticket=" + ticketInfo.getString("TICKET_NO") + ", cncl expire date=" + cnclExpDt);
                            throw new ComBizException("G204");
                        }

                        Calendar currentTimeCalendar = Calendar.getInstance();
                        currentTimeCalendar.setTimeInMillis(System.currentTimeMillis());

                        Calendar expireCalendar = Calendar.getInstance();
                        expireCalendar.setTime(expireDateTime);

                        //유효기간 만료 여부를 확정하기 위한 로직이다.
                        if(expireCalendar.before(currentTimeCalendar))
                        {
                            // Same-day rule as above: a ticket whose expiry day is today still
                            // passes, and from the following day it fails with G205.
                            if (!StringUtils.equals(DateUtil.getDateString(expireCalendar.getTime(), "yyyyMMdd"), DateUtil.getDateString(currentTimeCalendar.getTime(), "yyyyMMdd"))) {
                                if (logger.isInfoEnabled()) {
                                    logger.info("Coupon expire date is issued when no processing has elapsed. ticket=" + ticketInfo.getString("TICKET_NO") + ", cncl expire date=" + ticketInfo.getString("EXP_DT"));
                                }

                                throw new ComBizException("G205");
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // The book branch repeats the same checks, but reads ISSUE_STAT_CD for the
            // issue-cancelled and used states.
            for(TAData bookTicketInfo : bookTicketList)
            {
                //취소
                if(StringUtils.equals(bookTicketInfo.getString("STAT_CD"), "3"))
                {
                    logger.error("이미 취소 되었습니다.");
                    throw new ComBizException("G207");
                }

                //발급 취소된 티켓
                if(StringUtils.equals(bookTicketInfo.getString("ISSUE_STAT_CD"), "2"))
                {
                    logger.error("이미 발급 취소 되었습니다.");
                    throw new ComBizException("G208");
                }

                //이미 사용된 티켓
                if(StringUtils.equals(bookTicketInfo.getString("ISSUE_STAT_CD"), "3"))
                {
                    logger.error("이미 사용 하였습니다.");
                    throw new ComBizException("G203");
                }

                //취소 가능 일시가 있는 경우는 날짜를 비교 해줌
                String cnclExpDt = bookTicketInfo.getString("CNCL_EXP_DT");
                String expDt = bookTicketInfo.getString("EXP_DT");

                logger.debug("취소 가능 일자 :: [" + cnclExpDt + "]");

                if((StringUtils.isNotEmpty(cnclExpDt) && cnclExpDt != null))
                {
                    logger.debug("취소 만료 일자를 체크해야 합니다. [" + expDt + "]");
                    if(!StringUtils.equals("NONE", expDt))
                    {
                        // As in the first branch, the smaller of the cancel deadline and the
                        // expiry wins unless EXP_DT is "NONE".
                        if(Integer.parseInt(cnclExpDt) > Integer.parseInt(expDt))
                            cnclExpDt = expDt;
                    }

                    //만료 일자를 날짜로 변환한다.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                    Date expireDateTime = null;

                    try {
                        // Lenient yyyyMMdd parsing; only unreadable text reaches G204.
                        expireDateTime = sdf.parse(cnclExpDt);
                    } catch (ParseException e) {
                        logger.info("The format of the expire date is not correct. ticket=" + bookTicketInfo.getString("TICKET_NO") + ", cncl expire date=" + cnclExpDt);
                        throw new ComBizException("G204");
                    }

                    Calendar currentTimeCalendar = Calendar.getInstance();
                    currentTimeCalendar.setTimeInMillis(System.currentTimeMillis());

                    Calendar expireCalendar = Calendar.getInstance();
                    expireCalendar.setTime(expireDateTime);

                    //유효기간 만료 여부를 확정하기 위한 로직이다.
                    if(expireCalendar.before(currentTimeCalendar))
                    {
                        // A deadline day equal to today passes, and any earlier day fails with
                        // G216.
                        if (!StringUtils.equals(DateUtil.getDateString(expireCalendar.getTime(), "yyyyMMdd"), DateUtil.getDateString(currentTimeCalendar.getTime(), "yyyyMMdd"))) {
                            if (logger.isInfoEnabled()) {
                                logger.info("Coupon expire date is issued when no processing has elapsed. ticket=" + bookTicketInfo.getString("TICKET_NO") + ", cncl expire date=" + bookTicketInfo.getString("CNCL_EXP_DT"));
                            }

                            throw new ComBizException("G216");
                        }
                    }
                }
                else
                {
                    logger.debug("취소 만료 일자가 없기 때문에 유효일자로 체크해야 합니다. [" + expDt + "]");
                    if(!StringUtils.equals("NONE", expDt))
                    {
                        //만료 일자를 날짜로 변환한다.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                        Date expireDateTime = null;

                        try {
                            // With no cancel deadline the expiry date is parsed, and "NONE" has
                            // already skipped this block.
                            expireDateTime = sdf.parse(expDt);
                        } catch (ParseException e) {
                            logger.info("The format of the expire date is not correct. ticket=" + bookTicketInfo.getString("TICKET_NO") + ", expire date=" + expDt);
                            throw new ComBizException("G204");
                        }

                        Calendar currentTimeCalendar = Calendar.getInstance();
                        currentTimeCalendar.setTimeInMillis(System.currentTimeMillis());

                        Calendar expireCalendar = Calendar.getInstance();
                        expireCalendar.setTime(expireDateTime);

                        //유효기간 만료 여부를 확정하기 위한 로직이다.
                        if(expireCalendar.before(currentTimeCalendar))
                        {
                            // A book ticket expiring today passes, and one that expired on an
                            // earlier day fails with G205.
                            if (!StringUtils.equals(DateUtil.getDateString(expireCalendar.getTime(), "yyyyMMdd"), DateUtil.getDateString(currentTimeCalendar.getTime(), "yyyyMMdd"))) {
                                if (logger.isInfoEnabled()) {
                                    logger.info("Coupon expire date is issued when no processing has elapsed. ticket=" + bookTicketInfo.getString("TICKET_NO") + ", expire date=" + bookTicketInfo.getString("EXP_DT"));
                                }

                                throw new ComBizException("G205");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the same per-ticket checks as checkTicketStat, but with the branch test inverted: gbn
     * "1" validates the single ticketInfo row, and any other value loops over bookTicketList.
     * issueCancel calls it with gbn "1" and a row reread by ticket number. The error codes, the
     * smaller-date rule for the cancel deadline, the "NONE" expiry exemption and the same-day
     * allowance all match checkTicketStat.
     */
    public void checkTicketStatOne(TAData ticketInfo, List<TAData> bookTicketList, String gbn)
    {
        if(!StringUtils.equals(gbn, "1"))
        {
            // The list branch checks book tickets through ISSUE_STAT_CD, exactly as
            // checkTicketStat does for gbn other than "1".
            for(TAData bookTicketInfo : bookTicketList)
            {
                //취소
                if(StringUtils.equals(bookTicketInfo.getString("STAT_CD"), "3"))
                {
                    logger.error("이미 취소 되었습니다.");
                    throw new ComBizException("G207");
                }

                //발급 취소된 티켓
                if(StringUtils.equals(bookTicketInfo.getString("ISSUE_STAT_CD"), "2"))
                {
                    logger.error("이미 발급 취소 되었습니다.");
                    throw new ComBizException("G208");
                }

                //이미 사용된 티켓
                if(StringUtils.equals(bookTicketInfo.getString("ISSUE_STAT_CD"), "3"))
                {
                    logger.error("이미 사용 하였습니다.");
                    throw new ComBizException("G203");
                }

                //취소 가능 일시가 있는 경우는 날짜를 비교 해줌
                String cnclExpDt = bookTicketInfo.getString("CNCL_EXP_DT");
                String expDt = bookTicketInfo.getString("EXP_DT");

                logger.debug("취소 가능 일자 :: [" + cnclExpDt + "]");

                if((StringUtils.isNotEmpty(cnclExpDt) && cnclExpDt != null))
                {
                    logger.debug("취소 만료 일자를 체크해야 합니다. [" + expDt + "]");
                    if(!StringUtils.equals("NONE", expDt))
                    {
                        // The earlier of the cancel deadline and the expiry is kept unless EXP_DT
                        // is "NONE".
                        if(Integer.parseInt(cnclExpDt) > Integer.parseInt(expDt))
                            cnclExpDt = expDt;
                    }

                    //만료 일자를 날짜로 변환한다.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                    Date expireDateTime = null;

                    try {
                        expireDateTime = sdf.parse(cnclExpDt);
                    } catch (ParseException e) {
                        logger.info("The format of the expire date is not correct. ticket=" + bookTicketInfo.getString("TICKET_NO") + ", cncl expire date=" + cnclExpDt);
                        throw new ComBizException("G204");
                    }

                    Calendar currentTimeCalendar = Calendar.getInstance();
                    currentTimeCalendar.setTimeInMillis(System.currentTimeMillis());

                    Calendar expireCalendar = Calendar.getInstance();
                    expireCalendar.setTime(expireDateTime);

                    //유효기간 만료 여부를 확정하기 위한 로직이다.
                    if(expireCalendar.before(currentTimeCalendar))
                    {
                        // A deadline falling on today still passes, and a deadline on an earlier
                        // day fails with G216.
                        if (!StringUtils.equals(DateUtil.getDateString(expireCalendar.getTime(), "yyyyMMdd"), DateUtil.getDateString(currentTimeCalendar.getTime(), "yyyyMMdd"))) {
                            if (logger.isInfoEnabled()) {
                                logger.info("Coupon expire date is issued when no processing has elapsed. ticket=" + bookTicketInfo.getString("TICKET_NO") + ", cncl expire date=" + bookTicketInfo.getString("CNCL_EXP_DT"));
                            }

                            throw new ComBizException("G216");
                        }
                    }
                }
                else
                {
                    logger.debug("취소 만료 일자가 없기 때문에 유효일자로 체크해야 합니다. [" + expDt + "]");
                    if(!StringUtils.equals("NONE", expDt))
                    {
                        //만료 일자를 날짜로 변환한다.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                        Date expireDateTime = null;

                        try {
                            expireDateTime = sdf.parse(expDt);
                        } catch (ParseException e) {
                            logger.info("The format of the expire date is not correct. ticket=" + bookTicketInfo.getString("TICKET_NO") + ", expire date=" + expDt);
                            throw new ComBizException("G204");
                        }

                        Calendar currentTimeCalendar = Calendar.getInstance();
                        currentTimeCalendar.setTimeInMillis(System.currentTimeMillis());

                        Calendar expireCalendar = Calendar.getInstance();
                        expireCalendar.setTime(expireDateTime);

                        //유효기간 만료 여부를 확정하기 위한 로직이다.
                        if(expireCalendar.before(currentTimeCalendar))
                        {
                            // A book ticket that expires today passes, and one with an earlier
                            // expiry day fails with G205.
                            if (!StringUtils.equals(DateUtil.getDateString(expireCalendar.getTime(), "yyyyMMdd"), DateUtil.getDateString(currentTimeCalendar.getTime(), "yyyyMMdd"))) {
                                if (logger.isInfoEnabled()) {
                                    logger.info("Coupon expire date is issued when no processing has elapsed. ticket=" + bookTicketInfo.getString("TICKET_NO") + ", expire date=" + bookTicketInfo.getString("EXP_DT"));
                                }

                                throw new ComBizException("G205");
                            }
                        }
                    }
                }
            }
        }
        else
        {
            //취소
            if(StringUtils.equals(ticketInfo.getString("STAT_CD"), "3"))
            {
                logger.error("이미 취소 되었습니다.");
                throw new ComBizException("G207");
            }

            //발급 취소된 티켓
            if(StringUtils.equals(ticketInfo.getString("TICKET_STAT_CD"), "2"))
            {
                logger.error("이미 발급 취소 되었습니다.");
                throw new ComBizException("G208");
            }

            //이미 사용된 티켓
            if(StringUtils.equals(ticketInfo.getString("TICKET_STAT_CD"), "3"))
            {
                logger.error("이미 사용 하였습니다.");
                throw new ComBizException("G203");
            }

            //취소 가능 일시가 있는 경우는 날짜를 비교 해줌
            String cnclExpDt = ticketInfo.getString("CNCL_EXP_DT");
            // For the single ticket, a non-empty CNCL_EXP_DT selects the cancel-deadline rule and
            // an empty one falls back to EXP_DT.
            String expDt = ticketInfo.getString("EXP_DT");

            logger.debug("취소 가능 일자 :: [" + cnclExpDt + "]");

            if((StringUtils.isNotEmpty(cnclExpDt) && cnclExpDt != null))
            {
                logger.debug("취소 만료 일자를 체크해야 합니다. [" + expDt + "]");
                if(!StringUtils.equals("NONE", expDt))
                {
                    // When both dates are present, the smaller eight-digit value is kept, so a
                    // cancel deadline later than the expiry is cut back to the expiry.
                    if(Integer.parseInt(cnclExpDt) > Integer.parseInt(expDt))
                        cnclExpDt = expDt;
                }

                //만료 일자를 날짜로 변환한다.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                Date expireDateTime = null;

                try {
                    // Lenient parsing to midnight of the deadline day; only unreadable text
                    // becomes G204.
                    expireDateTime = sdf.parse(cnclExpDt);
                } catch (ParseException e) {
                    logger.info("The format of the expire date is not correct. ticket=" + ticketInfo.getString("TICKET_NO") + ", cncl expire date=" + cnclExpDt);
                    throw new ComBizException("G204");
                }

                Calendar currentTimeCalendar = Calendar.getInstance();
                currentTimeCalendar.setTimeInMillis(System.currentTimeMillis());

                Calendar expireCalendar = Calendar.getInstance();
                expireCalendar.setTime(expireDateTime);

                //유효기간 만료 여부를 확정하기 위한 로직이다.
                if(expireCalendar.before(currentTimeCalendar))
                {
                    // A deadline of today passes through the day-string comparison, and an earlier
                    // day fails with G216.
                    if (!StringUtils.equals(DateUtil.getDateString(expireCalendar.getTime(), "yyyyMMdd"), DateUtil.getDateString(currentTimeCalendar.getTime(), "yyyyMMdd"))) {
                        if (logger.isInfoEnabled()) {
                            logger.info("Coupon expire date is issued when no processing has elapsed. ticket=" + ticketInfo.getString("TICKET_NO") + ", cncl expire date=" + ticketInfo.getString("CNCL_EXP_DT"));
                        }

                        throw new ComBizException("G216");
                    }
                }
            }
            else
            {
                logger.debug("취소 만료 일자가 없기 때문에 유효일자로 체크해야 합니다. [" + expDt + "]");
                if(!StringUtils.equals("NONE", expDt))
                {
                    //만료 일자를 날짜로 변환한다.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                    Date expireDateTime = null;

                    try {
                        // Only reached when EXP_DT is not "NONE", so a ticket with no expiry is
                        // never rejected on dates.
                        expireDateTime = sdf.parse(expDt);
                    } catch (ParseException e) {
                        logger.info("The format of the expire date is not correct. ticket=" + ticketInfo.getString("TICKET_NO") + ", cncl expire date=" + cnclExpDt);
                        throw new ComBizException("G204");
                    }

                    Calendar currentTimeCalendar = Calendar.getInstance();
                    currentTimeCalendar.setTimeInMillis(System.currentTimeMillis());

                    Calendar expireCalendar = Calendar.getInstance();
                    expireCalendar.setTime(expireDateTime);

                    //유효기간 만료 여부를 확정하기 위한 로직이다.
                    if(expireCalendar.before(currentTimeCalendar))
                    {
                        // Expiry today passes, and expiry on any earlier day fails with G205.
                        if (!StringUtils.equals(DateUtil.getDateString(expireCalendar.getTime(), "yyyyMMdd"), DateUtil.getDateString(currentTimeCalendar.getTime(), "yyyyMMdd"))) {
                            if (logger.isInfoEnabled()) {
                                logger.info("Coupon expire date is issued when no processing has elapsed. ticket=" + ticketInfo.getString("TICKET_NO") + ", cncl expire date=" + ticketInfo.getString("EXP_DT"));
                            }

                            throw new ComBizException("G205");
                        }
                    }
                }
            }
        }
    }
}
