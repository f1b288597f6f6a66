/*
 * Gathers the figures for the card statistics screens by running named card.statistics DAO queries
 * for one service code and merchant ID. Every query runs in its own try block that logs the error
 * and throws ComBizException("C999"). A single failing query therefore aborts the whole screen,
 * and the empty initial values are never returned. Each method reads the current date once and
 * passes it to every query as CUR_DT; previous-day figures use DateUtil.getBeforeDay on that same
 * date. Coupon figures come from CommonService.getCouponStatistics, called with mode "1" or "2"
 * and "FSC". Each method returns one TAData whose keys the controller reads by name.
 */
package com.sytadex.biz.card;

import com.sytadex.biz.common.CommonService;
import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.DateUtil;
import com.sytadex.common.util.TAData;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("cardStatisticsService")
public class CardStatisticsService {
	
	/**
	 * Records the cause of each DB failure before it is replaced by the generic C999 business
	 * exception.
	 */
	private static final Logger logger = LoggerFactory.getLogger(CardStatisticsService.class);
	
	/**
	 * Source of all coupon figures in the main and coupon methods.
	 */
	@Resource(name="commonService")
	private CommonService commonService;
	
	/**
	 * Runs the card.statistics queries by statement ID, using TAData parameter maps with the keys
	 * SVC_CD, MCNT_ID, CUR_DT and sometimes CUR_TM.
	 */
	@Resource(name="commonDao")
	private CommonDao dao;

	@Resource(name="config")
	Properties properties;
	
	/**
	 * 카드 통계을 조회한다.
	 * @param svcCd 					서비스코드
	 * @param mcntId 					가맹점ID
	 * @return TAData 					조회 데이터
	 */
	public TAData getMainStatistics(String svcCd, String mcntId) {
		// Date and time are captured once, so every query in this call shares one reference moment
		// even if the clock moves on between queries.
		String curDt = DateUtil.getCurrentDate();
		String curTm = DateUtil.getCurrentTime();
		
		//요일별 적립현황 조회
		List<TAData> dayStpAccuList = new ArrayList<TAData>();
		// The empty list is only a placeholder. selectList replaces it, and on failure the
		// exception propagates instead.
		try {
			TAData param = new TAData();
			param.set("SVC_CD", svcCd);
			param.set("MCNT_ID", mcntId);
			param.set("CUR_DT", curDt);
			dayStpAccuList = dao.selectList("card.statistics.selectDayStpAccuList", param);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		//당일 적립건수 조회
		int stpAccuCnt = 0;
		try {
			TAData param = new TAData();
			param.set("SVC_CD", svcCd);
			param.set("MCNT_ID", mcntId);
			param.set("CUR_DT", curDt);
			param.set("CUR_TM", curTm);
			// The same statement serves today and the previous day; only CUR_DT changes between
			// the two calls.
			stpAccuCnt =dao.selectInt("card.statistics.selectStpAccuCnt", param);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		//전일 적립건수 조회
		int d1StpAccuCnt = 0;
		try {
			TAData param = new TAData();
			param.set("SVC_CD", svcCd);
			param.set("MCNT_ID", mcntId);
			// The previous-day query passes the same CUR_TM as today's query, so both counts are
			// taken against the same clock time on different dates.
			param.set("CUR_DT", DateUtil.getBeforeDay(curDt));
			param.set("CUR_TM", curTm);
			d1StpAccuCnt = dao.selectInt("card.statistics.selectStpAccuCnt", param);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		//일 이용고객수 조회
		int useCustCnt = 0;
		try {
			TAData param = new TAData();
			param.set("SVC_CD", svcCd);
			param.set("MCNT_ID", mcntId);
			param.set("CUR_DT", curDt);
			param.set("CUR_TM", curTm);
			// Today's and the previous day's customer counts share one statement, as the stamp
			// counts do.
			useCustCnt =dao.selectInt("card.statistics.selectUseCustCnt", param);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		//전일 이용고객수 조회
		int d1UseCustCnt = 0;
		try {
			TAData param = new TAData();
			param.set("SVC_CD", svcCd);
			param.set("MCNT_ID", mcntId);
			param.set("CUR_DT", DateUtil.getBeforeDay(curDt));
			param.set("CUR_TM", curTm);
			d1UseCustCnt =dao.selectInt("card.statistics.selectUseCustCnt", param);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		//쿠폰 금일현황 조회
		TAData coupon = commonService.getCouponStatistics(svcCd, mcntId, "1", "FSC");
		
		// The coupon call above, made with mode "1", is not wrapped in try, so its failures reach
		// the caller unchanged. Its today_ and yesterday_ values are stored as strings.
		TAData data = new TAData();
		data.set("dayStpAccuList", dayStpAccuList);
		data.set("stpAccuCnt", stpAccuCnt);
		data.set("d1StpAccuCnt", d1StpAccuCnt);
		data.set("useCustCnt", useCustCnt);
		data.set("d1UseCustCnt", d1UseCustCnt);
		data.set("cpnIsuCnt", coupon.getString("today_issue"));
		data.set("cpnUseCnt", coupon.getString("today_use"));
		data.set("d1CpnIsuCnt", coupon.getString("yesterday_issue"));
		data.set("d1CpnUseCnt", coupon.getString("yesterday_use"));
		
		return data;
	}
	
	/**
	 * 적립 통계을 조회한다.
	 * @param svcCd 					서비스코드
	 * @param mcntId 					가맹점ID
	 * @return TAData 					조회 데이터
	 */
	public TAData getStampStatistics(String svcCd, String mcntId) {
		// Unlike the main method, no CUR_TM is set here, so the stamp count queries receive only a
		// date.
		String curDt = DateUtil.getCurrentDate();
		
		//시간대별 적립현황 조회
		TAData timeStpInfo = new TAData();
		try {
			TAData param = new TAData();
			param.set("SVC_CD", svcCd);
			param.set("MCNT_ID", mcntId);
			param.set("CUR_DT", curDt);
			// A single row whose MORNING_CNT, NOON_CNT, EVENING_CNT and NIGHT_CNT columns are
			// copied into the result below.
			timeStpInfo =dao.select("card.statistics.selectTimeStpInfo", param);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		//당일 적립건수 조회
		int stpAccuCnt = 0;
		try {
			TAData param = new TAData();
			param.set("SVC_CD", svcCd);
			param.set("MCNT_ID", mcntId);
			param.set("CUR_DT", curDt);
			stpAccuCnt =dao.selectInt("card.statistics.selectStpAccuCnt", param);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		//전일 적립건수 조회
		int d1StpAccuCnt = 0;
		try {
			TAData param = new TAData();
			param.set("SVC_CD", svcCd);
			param.set("MCNT_ID", mcntId);
			param.set("CUR_DT", DateUtil.getBeforeDay(curDt));
			// The previous-day count is used both for display and for the up/down comparison.
			d1StpAccuCnt = dao.selectInt("card.statistics.selectStpAccuCnt", param);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		//평균 적립건수 조회
		int avgStpAccuCnt = 0;
		try {
			TAData param = new TAData();
			param.set("SVC_CD", svcCd);
			param.set("MCNT_ID", mcntId);
			param.set("CUR_DT", curDt);
			avgStpAccuCnt = dao.selectInt("card.statistics.selectAvgStpAccuCnt", param);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		//월별 적립현황 조회
		List<TAData> monthStpAccuList = new ArrayList<TAData>();
		try {
			TAData param = new TAData();
			param.set("SVC_CD", svcCd);
			param.set("MCNT_ID", mcntId);
			param.set("CUR_DT", curDt);
			monthStpAccuList = dao.selectList("card.statistics.selectMonthStpAccuList", param);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		//요일 평균 적립현황 조회
		List<TAData> dayAvgStpAccuList = new ArrayList<TAData>();
		try {
			TAData param = new TAData();
			param.set("SVC_CD", svcCd);
			param.set("MCNT_ID", mcntId);
			param.set("CUR_DT", curDt);
			dayAvgStpAccuList = dao.selectList("card.statistics.selectDayAvgStpAccuList", param);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		//시간별 6개월 평균 적립현황 조회
		TAData timeAvgStpAccuInfo = new TAData();
		try {
			TAData param = new TAData();
			param.set("SVC_CD", svcCd);
			param.set("MCNT_ID", mcntId);
			param.set("CUR_DT", curDt);
			timeAvgStpAccuInfo = dao.select("card.statistics.selectTimeAvgStpAccuInfo", param);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		
		TAData data = new TAData();
		// The time-band counts are stored as strings straight from the row; the controller reads
		// them with getInt.
		data.set("mningStpAccuCnt", timeStpInfo.getString("MORNING_CNT"));
		data.set("noonStpAccuCnt", timeStpInfo.getString("NOON_CNT"));
		data.set("eningStpAccuCnt", timeStpInfo.getString("EVENING_CNT"));
		data.set("nightStpAccuCnt", timeStpInfo.getString("NIGHT_CNT"));
		data.set("stpAccuCnt", stpAccuCnt);
		
		String upAndDownCd = "";
		int upAndDownCnt = 0;
		
		// Compares today with the previous day and keeps the gap non-negative. Today 12 and
		// yesterday 9 give "1" and 3; today 5 and yesterday 8 give "2" and 3; equal counts give
		// "3" and 0.
		if(stpAccuCnt > d1StpAccuCnt) {
			upAndDownCd = "1";
			upAndDownCnt = stpAccuCnt - d1StpAccuCnt;
		} else if(stpAccuCnt < d1StpAccuCnt) {
			upAndDownCd = "2";
			upAndDownCnt = d1StpAccuCnt - stpAccuCnt;
		} else {
			upAndDownCd = "3";
			upAndDownCnt = 0;
		}
		
		data.set("upAndDownCd", upAndDownCd);
		data.set("upAndDownCnt", upAndDownCnt);
		data.set("d1StpAccuCnt", d1StpAccuCnt);
		data.set("avgStpAccuCnt", avgStpAccuCnt);
		data.set("monthStpAccuList", monthStpAccuList);
		data.set("dayAvgStpAccuList", dayAvgStpAccuList);
		// The six-month average row uses the same column names as the current time-band row, so
		// only the result keys tell them apart.
		data.set("m6MningStpAccuCnt", timeAvgStpAccuInfo.getString("MORNING_CNT"));
		data.set("m6NoonStpAccuCnt", timeAvgStpAccuInfo.getString("NOON_CNT"));
		data.set("m6EningStpAccuCnt", timeAvgStpAccuInfo.getString("EVENING_CNT"));
		data.set("m6NightStpAccuCnt", timeAvgStpAccuInfo.getString("NIGHT_CNT"));
		
		return data;
	}
	
	
	/**
	 * 이용고객 통계을 조회한다.
	 * @param svcCd 					서비스코드
	 * @param mcntId 					가맹점ID
	 * @return TAData 					조회 데이터
	 */
	public TAData getCustomerStatistics(String svcCd, String mcntId) {
		// All seven customer queries share this one date.
		String curDt = DateUtil.getCurrentDate();
		
		//최근 3개월 총고객수 조회
		int m3TotUseCustCnt = 0;
		try {
			TAData param = new TAData();
			param.set("SVC_CD", svcCd);
			param.set("MCNT_ID", mcntId);
			param.set("CUR_DT", curDt);
			m3TotUseCustCnt = dao.selectInt("card.statistics.selectM3TotUseCustCnt", param);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		//최근 3개월 신규고객수 조회
		int m3NewUseCustCnt = 0;
		try {
			TAData param = new TAData();
			param.set("SVC_CD", svcCd);
			param.set("MCNT_ID", mcntId);
			param.set("CUR_DT", curDt);
			m3NewUseCustCnt = dao.selectInt("card.statistics.selectM3NewUseCustCnt", param);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		//최근 3개월 이탈고객수 조회
		int m3BrkCustCnt = 0;
		try {
			TAData param = new TAData();
			param.set("SVC_CD", svcCd);
			param.set("MCNT_ID", mcntId);
			param.set("CUR_DT", curDt);
			m3BrkCustCnt = dao.selectInt("card.statistics.selectM3BrkCustCnt", param);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		//월별 이용고객현황 조회
		List<TAData> monthUseCustList = new ArrayList<TAData>();
		try {
			TAData param = new TAData();
			param.set("SVC_CD", svcCd);
			param.set("MCNT_ID", mcntId);
			param.set("CUR_DT", curDt);
			monthUseCustList = dao.selectList("card.statistics.selectMonthUseCustList", param);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		//월별 이용고객 정보 조회
		TAData monthUseCustInfo = new TAData();
		try {
			TAData param = new TAData();
			param.set("SVC_CD", svcCd);
			param.set("MCNT_ID", mcntId);
			param.set("CUR_DT", curDt);
			monthUseCustInfo = dao.select("card.statistics.selectMonthUseCustInfo", param);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		//이용고객수 정보 조회
		TAData cntUseCustInfo = new TAData();
		try {
			TAData param = new TAData();
			param.set("SVC_CD", svcCd);
			param.set("MCNT_ID", mcntId);
			param.set("CUR_DT", curDt);
			cntUseCustInfo = dao.select("card.statistics.selectCntUseCustInfo", param);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		TAData data = new TAData();
		data.set("m3TotUseCustCnt", m3TotUseCustCnt);
		data.set("m3NewUseCustCnt", m3NewUseCustCnt);
		data.set("m3BrkCustCnt", m3BrkCustCnt);
		
		// Mutates the fetched rows in place, pairing row i with column M(size-1-i)_CUST_CNT. With
		// 6 rows, row 0 reads M5_CUST_CNT and row 5 reads M0_CUST_CNT. An empty list skips the
		// loop.
		for(int i=0; i<monthUseCustList.size(); i++) {
			TAData info = monthUseCustList.get(i);
			info.set("NEW_CUST_CNT", monthUseCustInfo.getInt("M" + (monthUseCustList.size()-1-i) + "_CUST_CNT"));
			// The old-customer figure is the row's CUST_CNT minus the new-customer figure; for
			// example, CUST_CNT 40 and M2_CUST_CNT 15 give 25.
			info.set("OLD_CUST_CNT", info.getInt("CUST_CNT") - monthUseCustInfo.getInt("M" + (monthUseCustList.size()-1-i) + "_CUST_CNT"));
		}
		
		data.set("monthUseCustList", monthUseCustList);
		// The four bucket counts are stored as strings from the single cntUseCustInfo row.
		data.set("c1UseCustCnt", cntUseCustInfo.getString("CUST_CNT1"));
		data.set("c2UseCustCnt", cntUseCustInfo.getString("CUST_CNT2"));
		data.set("c3UseCustCnt", cntUseCustInfo.getString("CUST_CNT3"));
		data.set("c4UseCustCnt", cntUseCustInfo.getString("CUST_CNT4"));
		
		return data;
	}
	
	/**
	 * 쿠폰 통계을 조회한다.
	 * @param svcCd 					서비스코드
	 * @param mcntId 					가맹점ID
	 * @return TAData 					조회 데이터
	 */
	public TAData getCouponStatistics(String svcCd, String mcntId) {
		// Mode "2" returns today_ and total_ counts plus a "lately" list. That list is passed on
		// through a raw List cast, and the controller reads the month, use and issue keys from its
		// elements.
		TAData coupon = commonService.getCouponStatistics(svcCd, mcntId, "2", "FSC");
		
		TAData data = new TAData();
		data.set("cpnUseCnt", coupon.getString("today_use"));
		data.set("cpnIsuCnt", coupon.getString("today_issue"));
		data.set("totCpnUseCnt", coupon.getString("total_use"));
		data.set("totCpnIsuCnt", coupon.getString("total_issue"));
		data.set("monthCpnList", (List) coupon.get("lately"));

		return data;
	}
}
