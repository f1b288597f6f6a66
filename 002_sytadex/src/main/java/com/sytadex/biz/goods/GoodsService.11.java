package com.sytadex.biz.goods;

import com.sytadex.biz.books.BooksService;
import com.sytadex.biz.common.CommonService;
import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.DateUtil;
import com.sytadex.common.util.TAData;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Ticket service for mobile and book tickets. It moves a transaction to another customer, cancels
 * tickets in bulk, rolls back cancels and searches issue details. Every DB failure is logged and
 * rethrown as C999, so the whole transaction rolls back.
 */
@Service("goodsService")
public class GoodsService {
	
	/**
	 * Logger
	 */
	private static final Logger logger = LoggerFactory.getLogger(GoodsService.class);
	
	@Resource(name="commonService")
	private CommonService commonService;
	
	@Resource(name="booksService")
	private BooksService booksService;

	@Resource(name= "commonDao")
	private CommonDao dao;
	
	@Transactional(rollbackFor= Exception.class)
	public void changeCustId(TAData params) {

		String ticketType = params.getString("TRX_DIV_CD");
		
		try {
			//상품 거래 이력 고객 ID 변경 처리
			TAData cParams = new TAData();
			cParams.set("TRX_NO"	, params.getString("TRX_NO"));
			cParams.set("CH_CD"		, params.getString("channel"));
			cParams.set("CUST_ID"	, params.getString("cid"));
			
			dao.update("goods.updateTrxHisCustId", cParams);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		try {
			TAData tic = new TAData();
			tic.set("CUST_ID", params.getString("cid"));
			tic.set("TICKET_NO", params.getString("TICKET_NO"));
			tic.set("TRX_NO", params.getString("TRX_NO"));
			
			logger.debug("ticketType ["+ticketType+"]");
			
			// Only "1" (mobile ticket) and "2" (book ticket) touch a ticket table. Any other value
			// changes just the transaction history.
			if (StringUtils.equals(ticketType, "1")) {
				dao.update("goods.updateTicketCustId", tic);		
			} else if (StringUtils.equals(ticketType, "2")) {
				dao.update("books.updateBookIssueHisCid", tic);
			}
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}

	/**
	 * 기능 : 모바일 티켓 또는 서적 티켓 다건 일괄 발급 취소 처리
	 * @param params
	 */
	@Transactional(rollbackFor= Exception.class)
	public void issueMultiCancel(TAData params) {

		String useInfo = params.getString("etc_info");

		// 사용정보가 없으면 channel 값을 사용정보로 사용
		if (StringUtils.isEmpty(useInfo)) useInfo = params.getString("channel");
		
		// params is reused for every ticket, so each pass overwrites the keys it sets. A mobile
		// pass sets ticket_no and a book pass sets books_issue_no, so a key set by an earlier
		// ticket stays in params.
		List<TAData> tickets = (List)params.get("tickets");
		if (tickets != null && tickets.size() > 0) {
			for (TAData ticket : tickets) {
				
				String ticket_type = "";
				
				// getTicketHis is given the ticket with encPinNo set, so the encrypted value must
				// be in place before the lookup.
				ticket.set("encPinNo", commonService.getEncStr(ticket.getString("ticket_no")));
				
				TAData ticketHis = getTicketHis(ticket);
				//티켓이 없을 경우 서적 티켓 조회
				ticket_type = "1";
				// A number that is not a mobile ticket is tried as a book issue number. If neither
				// exists, G201 stops the batch and every cancel already done in this call rolls
				// back with the transaction.
				if (ticketHis == null) {
					params.set("book_issue_no", ticket.getString("ticket_no"));
					ticketHis = booksService.getBookTicketInfo(params);
					
					if(ticketHis == null) {
						logger.error("Not found ticket. ["+ticket.getString("ticket_no")+"]");
						throw new ComBizException("G201");
					}
					
					ticket_type = "2";
				}
				
				// 티켓 종류별 발급 취소 처리
				if (StringUtils.equals(ticket_type, "1")) {
					params.set("ticket_no", ticketHis.getString("TICKET_NO"));
					params.set("useInfo", useInfo);
					
					// "5" is passed as the use type for batch cancels. The book branch passes the
					// same value as useDivCd.
					issueCancel("5", params);
				} else {
					params.set("books_issue_no", ticketHis.getString("BOOK_ISSUE_NO"));
					params.set("useDivCd", "5");
					params.set("useInfo", useInfo);
					
					booksService.issueCancel(params);
				}
			}
		}
	}

	/**
	 * 기능 : 멀티 사용취소 롤백 처리
	 * @param params
	 */
	@Transactional(rollbackFor= Exception.class)
	public void multiCancelRollback(TAData params) {

		String useInfo = params.getString("etc_info");
		
		// A rollback with no etc_info is recorded with the use info "Network Cancel".
		if (StringUtils.isEmpty(useInfo)) useInfo = "Network Cancel";
		
		List<TAData> tickets = (List)params.get("tickets");
		TAData ticketHis = null;
		if (tickets != null && tickets.size() > 0) {
			for (TAData ticket : tickets) {
				
				String ticket_type = "";
				
				ticket.set("encPinNo", commonService.getEncStr(ticket.getString("ticket_no")));
				ticketHis = getTicketHis(ticket);
				// 티켓이 없을 경우 서적 티켓 조회
				ticket_type = "1";
				if (ticketHis == null) {
					params.set("book_issue_no", ticket.getString("ticket_no"));
					ticketHis = booksService.getBookTicketInfo(params);
					
					if (ticketHis == null) {
						logger.error("Not found ticket. ["+ticket.getString("ticket_no")+"]");
						throw new ComBizException("G201");
					}
					
					ticket_type = "2";
				}
				//발급 취소 상태가 아닌 경우 원복 불가
				if (!StringUtils.equals(ticketHis.getString("STAT_CD"), "2")) {
					logger.error("발급 취소 상태가 아니기 때문에 발급 상태로 원복할 수 없습니다."+ticketHis.getString("TICKET_NO")+"["+ticketHis.getString("STAT_CD"));
					throw new ComBizException("G228");
				}
					
				// 사용취소 롤백 처리
				if (StringUtils.equals(ticket_type, "1")) {
					params.set("ticket_no", ticketHis.getString("TICKET_NO"));
					params.set("useInfo", useInfo);
					
					issueCancelRollback("5", params, ticketHis);
				} else {
					params.set("books_issue_no", ticketHis.getString("BOOK_ISSUE_NO"));
					params.set("useDivCd", "5");
					params.set("useInfo", useInfo);
					
					booksService.issueCancelRollback(params, ticketHis);
				}
			}
		} 
	}

	

	/**
	 * 기능 : 사용취소 롤백 처리
	 * @param params
	 * @param useType
	 */
	@Transactional(rollbackFor= Exception.class)
	public void issueCancelRollback(String useType, TAData params, TAData ticketHis) {

		params.getString("ticket_no");

		// 모바일 티켓 상태 원복
		ticketHis.set("STAT_CD", "1");
		
		try {
			dao.update("goods.updateTicketStatRollback", ticketHis);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		// 일별 발급 취소 집계 롤백
		sumIssueCancelCountRollback(ticketHis.getString("CH_GOODS_CD"), ticketHis.getString("ISSUE_DT"), -1);
		
		// 사용이력 등록
		try {
			// "1" marks this history row as an issue, not a cancel.
			ticketHis.set("TRX_DIV_CD", "1");
			ticketHis.set("USE_DIV_CD", useType);
			ticketHis.set("USE_DIV_INFO", params.getString("useInfo"));
			dao.update("goods.insertUseHis", ticketHis);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		
		TAData goodsInfo = dao.select("goods.selectGoodsInfoByTicketNo", ticketHis);
		
		TAData trxHis = dao.select("goods.selectTrxHis", ticketHis.getString("TRX_NO"));
		
		// 제휴처에서 발급 받은 PIN번호인 경우 제휴처 PIN 발급 정보 원복
		String pinCreteDivCd = goodsInfo.getString("PIN_NO_CRTE_DIV_CD");
		// This condition is true only when the code is "2". The null and empty checks add nothing.
		if ((StringUtils.isNotEmpty(pinCreteDivCd) || pinCreteDivCd != null) && 
				StringUtils.equals(pinCreteDivCd, "2")) {
			
			logger.debug("제휴처에서 발급 받은 PIN번호이기 때문에 발급 취소 처리");
			try {			
				String pinNo = params.getString("PIN_NO");
				// Falls back to EXT_ISSUE_NO only when PIN_NO is null. An empty string is kept as
				// the PIN.
				if (StringUtils.isEmpty(pinNo) && pinNo == null) {
					pinNo = ticketHis.getString("EXT_ISSUE_NO");
				}
				
				logger.debug("발급 취소 롤백 핀번호 : ["+pinNo+"]");
				
				TAData organPinNoIssuePrams = new TAData();
				
				organPinNoIssuePrams.set("CH_CD"			, ticketHis.getString("CH_CD"));
				organPinNoIssuePrams.set("GOODS_CD"			, ticketHis.getString("CH_GOODS_CD"));
				organPinNoIssuePrams.set("PIN_NO"			, pinNo);
				organPinNoIssuePrams.set("ISSUE_PROC_DT"	, ticketHis.getString("ISSUE_DT"));
				organPinNoIssuePrams.set("ISSUE_PROC_TM"	, ticketHis.getString("ISSUE_TM"));
				
				dao.update("goods.updateOrganPinNoIssue", organPinNoIssuePrams);
			} catch(Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		}
			
		//정산 대상 상품일 경우 정산 처리 롤백
		if (StringUtils.equals(goodsInfo.getString("STLT_TARGET_YN"), "Y")) {

			// A transaction already settled is flagged so that settlement can take back the
			// earlier cancel.
			if (StringUtils.equals(trxHis.getString("STLT_YN"), "Y")) {
				trxHis.set("STLT_PROC_CNCL_YN", "Y");
			}
			
			//금일 거래인 경우 정산 예정 처리
			if (StringUtils.equals(trxHis.getString("TRX_DT"), DateUtil.getCurrentDate())) {
				trxHis.set("STLT_YN", "N");
			} else {
				trxHis.set("STLT_YN", "Y");
			}
			
			dao.update("goods.updateTrxStltRollback", trxHis);
		}
			
		//상품 건수와 사용취소 건수가 같으면 거래 이력 상태 변경
		int ticketCancelCnt = dao.selectInt("goods.selectTicketCancelCnt", ticketHis.getString("TRX_NO"));
		logger.debug("취소 건수 : ["+ticketCancelCnt+"], 상품건수 : ["+trxHis.getInt("TICKET_CNT")+"]");
		if (trxHis.getInt("TICKET_CNT") == ticketCancelCnt) {
			TAData trxParmas = new TAData();
			trxParmas.set("TRX_NO", trxHis.getString("TRX_NO"));
			trxParmas.set("STAT_CD", "2");
			dao.update("goods.updateTrxHisCnclRollback", trxParmas);
		}
	}

	/**
	 * 기능 : 발급 상세목록 건수 조회
	 * @param params
	 * @return
	 */
	public long issueDetailListCount(TAData params) {
		long issueCount = 0;

		try {
			// Search filters are added only when non-empty. issueDetailList applies the same
			// filters, so the total and the pages stay consistent. Change both together.
			TAData search = new TAData(false);
			
			//발급 조회 기간
			if (StringUtils.isNotEmpty(params.getString("issue_st_dt"))) {
				search.set("ISSUE_ST_DT", params.getString("issue_st_dt"));
			}
			
			if (StringUtils.isNotEmpty(params.getString("issue_en_dt"))) {
				search.set("ISSUE_EN_DT", params.getString("issue_en_dt"));
			}
			
			//취소 조회 기간
			if (StringUtils.isNotEmpty(params.getString("cncl_st_dt"))) {
				search.set("CNCL_ST_DT", params.getString("cncl_st_dt"));
			}
			
			if (StringUtils.isNotEmpty(params.getString("cncl_en_dt"))) {
				search.set("CNCL_EN_DT", params.getString("cncl_en_dt"));
			}
			//사용 조회 기간
			if (StringUtils.isNotEmpty(params.getString("use_st_dt"))) {
				search.set("USE_ST_DT", params.getString("use_st_dt"));
			}
			
			if (StringUtils.isNotEmpty(params.getString("use_en_dt"))) {
				search.set("USE_EN_DT", params.getString("use_en_dt"));
			}
			
			//브랜드 ID
			if (StringUtils.isNotEmpty(params.getString("brand_id"))) {
				search.set("BRND_ID", params.getString("brand_id"));
			}
			
			//브랜드명
			if (StringUtils.isNotEmpty(params.getString("brand_name"))) {
				search.set("BRND_NM", params.getString("brand_name"));
			}
			
			//가맹점 ID
			if (StringUtils.isNotEmpty(params.getString("mcnt_id"))) {
				search.set("MCNT_ID", params.getString("mcnt_id"));
			}
			
			//가맹점명
			if (StringUtils.isNotEmpty(params.getString("mcnt_name"))) {
				search.set("MCNT_NM", params.getString("mcnt_name"));
			}
			
			//채널 코드
			if (StringUtils.isNotEmpty(params.getString("channel"))) {
				search.set("CH_CD", params.getString("channel"));
			}
			
			//발급 상태
			search.set("STAT_CD", params.getString("trx_div_cd"));
			
			// Comes back as an int and is widened to the long return type.
			issueCount =  dao.selectInt("goods.selectAllIssueDetailListCount", search);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return issueCount;
	}

	/**
	 * Same filters as issueDetailListCount, plus the paging window firstIndex /
	 * recordCountPerPage, which is passed through as strings.
	 */
	public List<TAData> issueDetailList(TAData params){
		List<TAData> issueList = null;
		try {
			TAData search = new TAData(false);
			
			//발급 조회 기간
			if (StringUtils.isNotEmpty(params.getString("issue_st_dt"))) {
				search.set("ISSUE_ST_DT", params.getString("issue_st_dt"));
			}
			
			if (StringUtils.isNotEmpty(params.getString("issue_en_dt"))) {
				search.set("ISSUE_EN_DT", params.getString("issue_en_dt"));
			}
			
			//취소 조회 기간
			if (StringUtils.isNotEmpty(params.getString("cncl_st_dt"))) {
				search.set("CNCL_ST_DT", params.getString("cncl_st_dt"));
			}
			
			if (StringUtils.isNotEmpty(params.getString("cncl_en_dt"))) {
				search.set("CNCL_EN_DT", params.getString("cncl_en_dt"));
			}
			//사용 조회 기간
			if (StringUtils.isNotEmpty(params.getString("use_st_dt"))) {
				search.set("USE_ST_DT", params.getString("use_st_dt"));
			}
			
			if (StringUtils.isNotEmpty(params.getString("use_en_dt"))) {
				search.set("USE_EN_DT", params.getString("use_en_dt"));
			}
			
			//브랜드 ID
			if (StringUtils.isNotEmpty(params.getString("brand_id"))) {
				search.set("BRND_ID", params.getString("brand_id"));
			}
			
			//브랜드명
			if (StringUtils.isNotEmpty(params.getString("brand_name"))) {
				search.set("BRND_NM", params.getString("brand_name"));
			}
			
			//가맹점 ID
			if (StringUtils.isNotEmpty(params.getString("mcnt_id"))) {
				search.set("MCNT_ID", params.getString("mcnt_id"));
			}
			
			//가맹점명
			if (StringUtils.isNotEmpty(params.getString("mcnt_name"))) {
				search.set("MCNT_NM", params.getString("mcnt_name"));
			}
			
			//채널 코드
			if (StringUtils.isNotEmpty(params.getString("channel"))) {
				search.set("CH_CD", params.getString("channel"));
			}
			
			//발급 상태
			search.set("STAT_CD", params.getString("trx_div_cd"));
			
			search.set("firstIndex", params.getString("firstIndex"));
			search.set("recordCountPerPage", params.getString("recordCountPerPage"));
			
			issueList = dao.selectList("goods.selectAllIssueDetailList", search);
			
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return issueList;
	}
	
}
