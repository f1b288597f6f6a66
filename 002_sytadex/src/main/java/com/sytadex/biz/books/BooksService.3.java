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
 * Issues and cancels ticket books. Each public method runs in one transaction, and every failure
 * ends in a ComBizException so the earlier updates roll back together.
 */
@Service("booksService")
public class BooksService {
	private static final Logger logger = LoggerFactory.getLogger(BooksService.class);

	@Resource(name = "commonService")
	private CommonService commonService;
	
	@Resource(name = "commonDao")
	private CommonDao dao;

	@Transactional(rollbackFor = Exception.class)
	public TAData useTicket(String useType, TAData params) {

		String ticketNo = params.getString("ticket_no");

		TAData ticketHis = this.getBookTicketHis(params);
		if (ticketHis == null) {
			logger.warn(new StringBuilder("Not found ticket. [").append(ticketNo).append("]").toString());
			throw new ComBizException("G201");
		}

		// An issue status of 9 rejects the ticket before its own status is checked.
		if (StringUtils.equals(ticketHis.getString("ISSUE_STAT_CD"), "9")) { // 발급상태
			logger.warn(new StringBuilder("Invalid ticket status. [").append(ticketNo).append("][")
					.append(ticketHis.getString("BOOK_ISSUE_NO")).append("]").append(ticketHis.getString("ISSUE_STAT_CD"))
					.append("]").toString());
			throw new ComBizException("G202");
		}

		// STAT_CD 2 or 9 gives G202. STAT_CD 3 (already used) gives the separate code G203.
		if (StringUtils.equals(ticketHis.getString("STAT_CD"), "2")
				|| StringUtils.equals(ticketHis.getString("STAT_CD"), "9")) {
			logger.warn(new StringBuilder("Invalid ticket status. [").append(ticketNo).append("][")
					.append(ticketHis.getString("STAT_CD")).append("]").toString());
			throw new ComBizException("G202");

		} else if (StringUtils.equals(ticketHis.getString("STAT_CD"), "3")) { // 상태값이 3이면 이미 사용된 티켓
			logger.warn(new StringBuilder("Invalid ticket status. [").append(ticketNo).append("][")
					.append(ticketHis.getString("STAT_CD")).append("]").toString());
			throw new ComBizException("G203");// 유효하지 않은 티켓입니다
		}

		// 유효기간 체크
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date expireDateTime = null;

		try {

			// 무기한 쿠폰의 경우 99991231 기준으로 체크
			if (StringUtils.equals(ticketHis.getString("EXP_DT").trim(), "NONE")) {
				expireDateTime = sdf.parse("99991231");
			} else {
				expireDateTime = sdf.parse(ticketHis.getString("EXP_DT"));
			}
		} catch (ParseException e) {
			logger.info(new StringBuilder("The format of the expire date is not correct. ticket=").append(ticketNo)
					.append(", expire date=").append(ticketHis.getString("EXP_DT")).toString());
			throw new ComBizException("G204");
		}

		Calendar currentTimeCalendar = Calendar.getInstance();
		currentTimeCalendar.setTimeInMillis(System.currentTimeMillis());

		Calendar expireCalendar = Calendar.getInstance();
		expireCalendar.setTime(expireDateTime);

		// A ticket stays usable through its whole expiry day. EXP_DT parses to 00:00 of that day,
		// so at 15:00 the same day before() is already true, but the equal yyyyMMdd strings let it
		// pass. G205 applies only from the next day on. NONE tickets never expire.
		if (!StringUtils.equals(ticketHis.getString("EXP_DT").trim(), "NONE")
				&& expireCalendar.before(currentTimeCalendar) && !StringUtils.equals(
						DateUtil.getDateString(expireCalendar.getTime(), "yyyyMMdd"),
						DateUtil.getDateString(currentTimeCalendar.getTime(), "yyyyMMdd"))) {
			
			if (logger.isInfoEnabled())
				logger.info(
						new StringBuilder("Coupon expire date is issued when no processing has elapsed. ticket=")
								.append(ticketNo).append(", expire date=").append(ticketHis.getString("EXP_DT"))
								.toString());
			throw new ComBizException("G205");
		}

		TAData bookIssueInfo	= dao.select("books.selectTrxHisForBookIssueNo", ticketHis);
		boolean issueCntUpdYn = false;

		int totTicketCnt		= bookIssueInfo.getInt("TICKET_CNT");
		int curtUseCnt			= bookIssueInfo.getInt("USE_CNT");

		// This is read before the use count goes up. When exactly one ticket is left (for example
		// TICKET_CNT 5 and USE_CNT 4), this use takes the last one, so the issue itself is marked
		// used further down.
		if (totTicketCnt-curtUseCnt == 1)		issueCntUpdYn = true;

		TAData results = null;
		if (StringUtils.equals("1", useType)) {
			params.set("BRND_ID", ticketHis.getString("BRND_ID"));
			results = commonService.stampAuth(params);
			if (!StringUtils.equals(results.getString("resultCd"), "1")) {
				logger.error("스탬프 인증을 다시 시도하시기 바랍니다.");
				throw new ComBizException("G218");
			}

			 // Stamp brand SVC005 is accepted for any ticket. Any other brand must equal the
			 // ticket's BRND_ID.
			 if (!StringUtils.equals(results.getString("brand"), "SVC005")
			 		 && !StringUtils.equals(results.getString("brand"),
					 ticketHis.getString("BRND_ID"))) { // 스탬프에 등록 된 브랜드로 체크
			 	logger.error("해당 쿠폰의 브랜드와 스탬프에 등록 된 브랜드가 일치하지 않습니다.");
			 	throw new ComBizException("G219");
			 }
		}

		// 사용 처리
		ticketHis.set("STAT_CD", "3");
		if (StringUtils.equals("1", useType)) {
			ticketHis.set("MCNT_ID", results.getString("merchant"));
			ticketHis.set("STAMP_NO", results.getString("stamp"));
		} else {
			ticketHis.set("MCNT_ID", ticketHis.getString("BRND_ID"));
			ticketHis.set("STAMP_NO", params.getString("useInfo"));
		}

		// 티켓 이력 정보 업데이트
		try {
			dao.update("books.updateTicketHisForUse", ticketHis);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		// 발행 이력 사용 카운트 업데이트
		try {
			TAData bookIssueHis = new TAData(false);
			bookIssueHis.set("BOOK_ISSUE_NO", ticketHis.getString("BOOK_ISSUE_NO"));
			bookIssueHis.set("USE_CNT", 1);
			dao.update("books.updateBookIssueHisUseCount", bookIssueHis);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		// 발급 이력 정보 업데이트
		if (issueCntUpdYn) {
			try {
				TAData bookIssueParma = new TAData(false);
				bookIssueParma.set("BOOK_ISSUE_NO", ticketHis.getString("BOOK_ISSUE_NO"));
				bookIssueParma.set("STAT_CD", "3");
				dao.update("books.updateBookIssueStatUse", bookIssueParma);
			} catch(Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		}

		// 사용이력 상세 업데이트
		try {
			String useDivInfo = "";
			if (StringUtils.equals("1", useType)) {
				useDivInfo = results.getString("stamp");
			} else if (StringUtils.equals("5", useType)) {
				// For use type 5 with a stamp value, only the history row is recorded as use type
				// 1. MCNT_ID and STAMP_NO were already taken from the non-stamp branch.
				if(StringUtils.isNotEmpty(params.getString("stamp")))
					useType = "1";
				useDivInfo = params.getString("useInfo");
			} else {
				useDivInfo = params.getString("useInfo");
			}

			ticketHis.set("TRX_DIV_CD", "3");
			ticketHis.set("USE_DIV_CD", useType);
			ticketHis.set("USE_DIV_INFO", useDivInfo);
			dao.update("goods.insertUseHis", ticketHis);
			// results is null for every use type except 1.
			return results;
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}

	@Transactional(rollbackFor=Exception.class)
	public void orderCancel(TAData params, TAData trxHis) {

		String trxNo = trxHis.getString("TRX_NO");

		// 티켓 사용 여부 체크
		params.set("CH_CD", params.getString("channel"));
		params.set("TRX_NO", trxNo);
		int ticketUseCnt = dao.selectInt("books.selectTicketUseCount", params);
		logger.debug(new StringBuilder("티켓 사용 건수 : [").append(ticketUseCnt).append("]").toString());
		// One used ticket anywhere in the transaction blocks the whole order cancel.
		if (ticketUseCnt>0) {
			logger.error("이미 사용된 티켓이 존재 하여 취소가 불가능 합니다.");
			throw new ComBizException("G206");
		}
				
		// 상태 변경
		trxHis.set("STAT_CD", "3");
		try {
			dao.update("goods.updateTrxHisCncl", trxHis);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// 발행 이력 조회
		List<TAData> bookIssueList = null;
		try {
			bookIssueList = dao.selectList("books.selectBookIssueListByTrxNo", trxNo);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		if (bookIssueList!=null && bookIssueList.size()>0) {
			// 이력 수정
			for (TAData bookIssueHis : bookIssueList) {
				// 발행 이력 수정
				bookIssueHis.set("STAT_CD", "2");
				
				try {
					dao.update("books.updateBookIssueHisForStatus", bookIssueHis);
				} catch(Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
				
				// 티켓 조회
				List<TAData> bookTicketList = null;
				try {
					bookTicketList = dao.selectList("books.selectBookTicketListByBookIssueNo", bookIssueHis.getString("BOOK_ISSUE_NO"));
				} catch(Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}

				TAData goodsInfo = null;
				
				if (bookTicketList != null && bookTicketList.size() > 0) {
					for (TAData bookTicketHis : bookTicketList) {

						// 티켓 정보 업데이트
						bookTicketHis.set("STAT_CD", "2");
						try {
							dao.update("books.updateTicketHisForStatus", bookTicketHis);
						} catch(Exception e) {
							logger.error("An error occurred during DB processing.", e);
							throw new ComBizException("C999");
						}
						
						// 선물 취소
						logger.debug(new StringBuilder("상품 종류 : [").append(bookTicketHis.getString("GOODS_DIV_CD")).append("]").toString());
						if (StringUtils.equals(bookTicketHis.getString("GOODS_DIV_CD"), "2")) {
							trxHis.set("TICKET_NO", bookTicketHis.getString("TICKET_NO"));
							giftCancel(trxHis);
						}
						
						// 사용 이력 수정
						try {
						bookTicketHis.set("TRX_DIV_CD", "2");
						bookTicketHis.set("USE_DIV_CD", "3");
						bookTicketHis.set("USE_DIV_INFO", params.getString("useInfo"));
						bookTicketHis.set("USE_AMT", 0);
						bookTicketHis.set("TRX_AFT_BAMT", 0);
						dao.update("goods.insertUseHis", bookTicketHis);
						} catch(Exception e) {
							logger.error("An error occurred during DB processing.", e);
							throw new ComBizException("C999");
						}
						
						// 제휴처 쿠폰일 경우 상태 변경하고 상품의 총수량을 플러스(+) 한다.
						goodsInfo = dao.select("books.selectBookTicketHis", bookTicketHis.getString("TICKET_NO"));

						String pinCreteDivCd = goodsInfo.getString("PIN_NO_CRTE_DIV_CD");

						// 제휴 쿠폰의 PIN번호 상태를 변경
						if ((StringUtils.isNotEmpty(pinCreteDivCd) || pinCreteDivCd != null)
								&& (StringUtils.equals(pinCreteDivCd, "2") 
										|| StringUtils.equals(pinCreteDivCd, "5"))) {
							
							logger.debug("제휴처에서 발급 받은 PIN번호이기 때문에 발급 취소 처리");

							try {
								String pinNo = params.getString("PIN_NO");

								// The ticket's EXT_ISSUE_NO is used only when PIN_NO is null. An
								// empty PIN_NO is passed on as it is.
								if (StringUtils.isEmpty(pinNo) && pinNo == null)
									pinNo = bookTicketHis.getString("EXT_ISSUE_NO");

								TAData updParams = new TAData();
								updParams.set("CH_CD",	trxHis.getString("CH_CD"));
								updParams.set("GOODS_CD", goodsInfo.getString("GOODS_CD"));
								updParams.set("PIN_NO", pinNo);

								// PIN정보 업데이트 (발급 취소)
								dao.update("goods.updateOrganPinNoIssueCancel", updParams);
							} catch(Exception e) {
								logger.error("An error occurred during DB processing.", e);
								throw new ComBizException("C999");
							}

						}
						
						// 총 수량이 있는 상품의 경우 재고 플러스
						String goodsTotCnt = goodsInfo.getString("GOODS_TOT_CNT");
						// Stock is restored whenever GOODS_TOT_CNT is not null, even if it is
						// empty. It is restored once per cancelled ticket.
						if (StringUtils.isNotEmpty(goodsTotCnt) || goodsTotCnt != null) {
							logger.debug("상품의 총수량이 존재하기 때문에 잔여 수량을 플러스 시킨다.");
							try {
								dao.update("goods.updateBookGoodsRemainCntPlus", goodsInfo.getString("GOODS_CD"));
							} catch(Exception e) {
								logger.error("An error occurred during DB processing.", e);
								throw new ComBizException("C999");
							}
						}
					} // end for
				}
				// 발급 취소 카운트 합산
				sumIssueCancelCount(bookIssueHis.getString("CH_BOOK_GOODS_CD"), 1);
			} // end for
			
			// 정산 대상 상품일 경우 정산 여부 값을 update
			TAData goodsInfo = dao.select("books.selectBookGoodsInfoByTrxNo", trxHis);
			// Settlement fields are updated only when the goods are a settlement target and at
			// least one issue was found.
			if (StringUtils.equals(goodsInfo.getString("STLT_TARGET_YN"), "Y")) {
				// 당일 취소일 경우 정산하면 안되므로 정산 여부를 E(취소)로 넣어준다.

				if(StringUtils.equals(trxHis.getString("STLT_YN"),"Y")){ // 당일취소 전 이미 정산이 된 경우 정산 처리취소 값을 변경한다.
					trxHis.set("STLT_PROC_CNCL_YN", "Y");
				}
				// A same-day cancel gets E so it is kept out of settlement. A later cancel goes
				// back to N.
				if (StringUtils.equals(trxHis.getString("TRX_DT"), DateUtil.getCurrentDate())) {  // 거래 일자와 현재 일자가 동일 - 당일 취소건
					trxHis.set("STLT_YN", "E");
				} else {
					trxHis.set("STLT_YN", "N");
				}
				dao.update("goods.updateTrxStlt", trxHis);
				trxHis.set("MONTH_STLT_YN", "N");
				dao.update("books.updateTrxBookIssueStltYn", trxHis);
			}
		}

		try {
			//============ 배송 상품 주문 상태 변경 ===========//
			TAData orderDlvyInfo = dao.select("goods.selectOrderDvlyInfo", trxNo);
			if (orderDlvyInfo != null) {
				TAData dlvyParams = new TAData();
				dlvyParams.set("ORDER_NO", 	trxNo);
				// An order with delivery info moves to order status 4 whether or not any issues
				// were found.
				dlvyParams.set("ORDER_STAT",  "4");
				
				dao.update("goods.updateDlvyOrderStat", dlvyParams);
			}
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
	}

	@Transactional(rollbackFor = Exception.class)
	public void issueCancel(TAData params) {
		
		// 발행 이력 상태 변경
		TAData bookIssueHis = null;
		try {
			bookIssueHis  = dao.select("books.selectBookIssueHis", params.getString("book_issue_no"));
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		if (bookIssueHis == null) {
			logger.warn(new StringBuilder("Not found ticket. [").append(params.getString("book_issue_no")).append("]").toString());
			throw new ComBizException("G201");
		}
		
		// This blocks a second cancel of the same issue.
		if(StringUtils.equals(bookIssueHis.getString("STAT_CD"), "2")){
			logger.warn("이미 발급 취소 되었습니다.");
			throw new ComBizException("G208");
		}
		
		bookIssueHis.set("STAT_CD", "2");
		try {
			dao.update("books.updateBookIssueHisForStatus", bookIssueHis);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// 티켓 조회
		List<TAData> bookTicketList = null;
		try {
			bookTicketList = dao.selectList("books.selectBookTicketListByBookIssueNo", bookIssueHis.getString("BOOK_ISSUE_NO"));
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		TAData goodsInfo = null;
		// checkCnt decides whether each PIN cancel is sent; it is sent only while the count is 0
		// or more. Starting from 1, the first type 5, reg-div 2 ticket brings it to 0 and its book
		// PIN is cancelled. A second such ticket brings it to -1 and is skipped. Every other
		// fallback ticket adds 1.
		int checkCnt = 1; // PIN 취소 처리 여부 판단용 카운트
		
		if (bookTicketList != null && bookTicketList.size() > 0) {
			for (TAData bookTicketHis : bookTicketList) {

				// 티켓 정보 업데이트
				bookTicketHis.set("STAT_CD", "2");
				try {
					dao.update("books.updateTicketHisForStatus", bookTicketHis);
				} catch(Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
								
				// 사용 이력 수정
				try {
				bookTicketHis.set("TRX_DIV_CD", "2");
				// Unlike orderCancel, the use division code comes from the caller, and the amount
				// fields are not zeroed.
				bookTicketHis.set("USE_DIV_CD", params.getString("useDivCd"));
				bookTicketHis.set("USE_DIV_INFO", params.getString("useInfo"));
				dao.update("goods.insertUseHis", bookTicketHis);
				} catch(Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
				
				// 제휴처 쿠폰일 경우 PIN번호 상태를 변경한다.
				goodsInfo = dao.select("books.selectBookTicketHis", bookTicketHis.getString("TICKET_NO"));

				String pinCreteDivCd = goodsInfo.getString("PIN_NO_CRTE_DIV_CD");

				// 제휴 쿠폰의 PIN번호 상태를 변경
				if ((StringUtils.isNotEmpty(pinCreteDivCd) || pinCreteDivCd != null)
						&& (StringUtils.equals(pinCreteDivCd, "2") 
								|| StringUtils.equals(pinCreteDivCd, "5"))) {
					
					logger.debug("제휴처 또는 자사 업로드 해서 발급 받은 PIN번호이기 때문에 발급 취소 처리");

					String pinNo = params.getString("PIN_NO");
					String goodsCd = "";

					// When PIN_NO is given, checkCnt is unchanged and goodsCd stays empty, so
					// GOODS_CD and BOOK_GOODS_CD are sent empty.
					if (StringUtils.isEmpty(pinNo) && pinNo == null) {
						
						if (StringUtils.equals(pinCreteDivCd, "5")
								&& StringUtils.equals(goodsInfo.getString("PIN_NO_REG_DIV_CD"), "2")) {
							// This case uses the issue's book PIN and book goods code instead of
							// the ticket's external number.
							pinNo = goodsInfo.getString("BOOK_PIN_NO");
							goodsCd = goodsInfo.getString("CH_BOOK_GOODS_CD");
							checkCnt--;
						} else {
							pinNo = bookTicketHis.getString("EXT_ISSUE_NO");
							goodsCd = goodsInfo.getString("GOODS_CD");
							checkCnt++;
						}
					}

					try {
						logger.debug("checkCnt ["+checkCnt+"]");
						logger.debug("PINNO ["+pinNo+"]");
						if (checkCnt >= 0) {
							TAData updParams = new TAData();
							updParams.set("CH_CD", params.getString("channel"));
							updParams.set("GOODS_CD", goodsCd);
							updParams.set("BOOK_GOODS_CD", goodsCd);
							updParams.set("PIN_NO", pinNo);

							// PIN정보 업데이트 (발급 취소)
							dao.update("goods.updateOrganPinNoIssueCancel", updParams);
						}

					} catch(Exception e) {
						logger.error("An error occurred during DB processing.", e);
						throw new ComBizException("C999");
					}
				}
			} // end for
			
			// 정산 여부 값을 update
			// 당일 취소일 경우 정산하면 안되므로 정산 여부를 E(취소)로 넣어준다.
			if(StringUtils.equals(bookIssueHis.getString("STLT_YN"),"Y")){ // 당일취소 전 이미 정산이 된 경우 정산 처리취소 값을 변경한다.
				bookIssueHis.set("STLT_PROC_CNCL_YN", "Y");
			}

			// Same-day cancels get E and later ones get N. This whole settlement block is skipped
			// when the issue has no tickets.
			if (StringUtils.equals(bookIssueHis.getString("TRX_DT"), DateUtil.getCurrentDate())) {  // 거래 일자와 현재 일자가 동일 - 당일 취소건
				bookIssueHis.set("STLT_YN", "E");
			} else {
				bookIssueHis.set("STLT_YN", "N");
			}
			
			dao.update("goods.updateTrxStlt", bookIssueHis);
			bookIssueHis.set("MONTH_STLT_YN", "N");
			dao.update("books.updateBookIssueStltYn", bookIssueHis);
		}

		// The delivery status change and the cancel count below run even when no tickets were
		// found.
		try {
			//============ 배송 상품 주문 상태 변경 ===========//
			TAData orderDlvyInfo = dao.select("goods.selectOrderDvlyInfo", bookIssueHis.getString("TRX_NO"));
			if (orderDlvyInfo != null) {
				TAData dlvyParams = new TAData();
				
				dlvyParams.set("ORDER_NO", 	bookIssueHis.getString("TRX_NO"));
				dlvyParams.set("ORDER_STAT",  "4");
				
				dao.update("goods.updateDlvyOrderStat", dlvyParams);
			}
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// 발급 취소 카운트 합산
		sumIssueCancelCount(bookIssueHis.getString("CH_BOOK_GOODS_CD"), 1);
	}
}
