/*
 * Builds the four merchant statistics bundles that RallyStatisticsController puts into its models.
 * Each get method reads the current date once, then runs a fixed sequence of rally.statistics
 * queries through CommonDao, all keyed by SVC_CD, MCNT_ID and CUR_DT. It then copies the results
 * into a new TAData under the key names the controller expects. The coupon figures come from
 * CommonService.getCouponStatistics instead of the DAO. Any query failure is logged and rethrown
 * as ComBizException("C999"), so a caller never receives a partly filled bundle.
 */
package com.sytadex.biz.rally;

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

/**
 * 가맹점 통계 기능에 대한 Service
 */
@Service("rallyStatisticsService")
public class RallyStatisticsService {
	
	/**
	 * Records the underlying cause, because the ComBizException thrown afterwards is built from
	 * the code "C999" alone.
	 */
	private static final Logger logger = LoggerFactory.getLogger(RallyStatisticsService.class);
	
	@Resource(name="commonService")
	private CommonService commonService;
	
	/**
	 * Runs the rally.statistics mapper statements: selectList for series, selectInt for single
	 * counts and select for one multi-column row.
	 */
	@Resource(name="commonDao")
	private CommonDao dao;
	
	@Resource(name="config")
	Properties properties;
	
	/**
	 * 메인 대시보드
	 */
	public TAData getMainStatistics(String svcCd, String mcntId) {
		// Date and time are read once and reused by every query below, so all the counts in one
		// call refer to the same moment even if the clock moves during the call.
		String curDt = DateUtil.getCurrentDate(); // 오늘 날짜
		String curTm = DateUtil.getCurrentTime(); // 현재 시간
		
		List<TAData> dayStpAccuList = new ArrayList<TAData>();
		// Each query has its own try block and query-parameter object; an exception in any one of
		// them ends the whole method at that step.
		try{
			TAData queryParams = new TAData();
			queryParams.set("SVC_CD", svcCd);
			queryParams.set("MCNT_ID", mcntId);
			queryParams.set("CUR_DT", curDt);
			
			dayStpAccuList = dao.selectList("rally.statistics.selectDayStpAccuList", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		/*
		 * 일 적립수
		 */
		int stpAccuCnt = 0;
		try{
			TAData queryParams = new TAData();
			queryParams.set("SVC_CD", svcCd);
			queryParams.set("MCNT_ID", mcntId);
			queryParams.set("CUR_DT", curDt);
			queryParams.set("CUR_TM", curTm);
			
			// Today's count, limited by the same CUR_TM that the yesterday query below uses.
			stpAccuCnt = dao.selectInt("rally.statistics.selectStpAccuCnt", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		/*
		 * 전일동시간대 적립수
		 */
		int d1StpAccuCnt = 0;
		try{
			TAData queryParams = new TAData();
			queryParams.set("SVC_CD", svcCd);
			queryParams.set("MCNT_ID", mcntId);
			// Same statement and same CUR_TM, with only the date shifted back one day, so the two
			// counts differ by date alone.
			queryParams.set("CUR_DT", DateUtil.getBeforeDay(curDt));
			queryParams.set("CUR_TM", curTm);
			
			d1StpAccuCnt = dao.selectInt("rally.statistics.selectStpAccuCnt", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		/*
		 * 금일 사용자수
		 */
		int useCustCnt = 0;
		try{
			TAData queryParams = new TAData();
			queryParams.set("SVC_CD", svcCd);
			queryParams.set("MCNT_ID", mcntId);
			queryParams.set("CUR_DT", curDt);
			queryParams.set("CUR_TM", curTm);
			
			// Customer counts follow the same today/yesterday pairing as the stamp counts above.
			useCustCnt = dao.selectInt("rally.statistics.selectUseCustCnt", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		/*
		 * 전일동시간대 사용자수
		 */
		int d1UseCustCnt = 0;
		try{
			TAData queryParams = new TAData();
			queryParams.set("SVC_CD", svcCd);
			queryParams.set("MCNT_ID", mcntId);
			queryParams.set("CUR_DT", DateUtil.getBeforeDay(curDt));
			queryParams.set("CUR_TM", curTm);
			
			d1UseCustCnt = dao.selectInt("rally.statistics.selectUseCustCnt", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// Reads the coupon figures with the arguments "1" and "FSR"; from the returned data this
		// method uses only the today_ and yesterday_ keys.
		TAData coupon = commonService.getCouponStatistics(svcCd, mcntId, "1", "FSR");
		
		TAData result = new TAData();
		result.set("dayStpAccuList", dayStpAccuList);
		result.set("stpAccuCnt", stpAccuCnt);
		result.set("d1StpAccuCnt", d1StpAccuCnt);
		result.set("useCustCnt", useCustCnt);
		result.set("d1UseCustCnt", d1UseCustCnt);
		result.set("cpnIsuCnt", coupon.getString("today_issue"));
		result.set("cpnUseCnt", coupon.getString("today_use"));
		result.set("d1CpnIsuCnt", coupon.getString("yesterday_issue"));
		result.set("d1CpnUseCnt", coupon.getString("yesterday_use"));
		
		return result;
	}
	
	/**
	 * 적립통계
	 */
	public TAData getStampStatistics(String svcCd, String mcntId) {
		String curDt = DateUtil.getCurrentDate(); // 오늘 날짜
		
		/*
		 * 시간대별 적립건수 (오전, 낮, 저녁, 밤)
		 */
		TAData timeStpInfo = new TAData();
		try{
			TAData queryParams = new TAData();
			queryParams.set("SVC_CD", svcCd);
			queryParams.set("MCNT_ID", mcntId);
			queryParams.set("CUR_DT", curDt);
			
			timeStpInfo = dao.select("rally.statistics.selectTimeStpInfo", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		/*
		 * 당일 적립건수
		 */
		int stpAccuCnt = 0;
		try{
			TAData queryParams = new TAData();
			queryParams.set("SVC_CD", svcCd);
			queryParams.set("MCNT_ID", mcntId);
			queryParams.set("CUR_DT", curDt);
			
			// This reuses selectStpAccuCnt, but no CUR_TM is set, unlike the calls in
			// getMainStatistics.
			stpAccuCnt = dao.selectInt("rally.statistics.selectStpAccuCnt", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		/*
		 * 전일 적립건수
		 */
		int d1StpAccuCnt = 0;
		try{
			TAData queryParams = new TAData();
			queryParams.set("SVC_CD", svcCd);
			queryParams.set("MCNT_ID", mcntId);
			queryParams.set("CUR_DT", DateUtil.getBeforeDay(curDt));
			
			d1StpAccuCnt = dao.selectInt("rally.statistics.selectStpAccuCnt", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		/*
		 * 평균 적립건수
		 */
		int avgStpAccuCnt = 0;
		try{
			TAData queryParams = new TAData();
			queryParams.set("SVC_CD", svcCd);
			queryParams.set("MCNT_ID", mcntId);
			queryParams.set("CUR_DT", curDt);
			
			// Only a single integer comes back; the averaging is done by the query itself.
			avgStpAccuCnt = dao.selectInt("rally.statistics.selectAvgStpAccuCnt", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		/*
		 * 월 적립건수 List
		 */
		List<TAData> monthStpAccuList = new ArrayList<TAData>();;
		try{
			TAData queryParams = new TAData();
			queryParams.set("SVC_CD", svcCd);
			queryParams.set("MCNT_ID", mcntId);
			queryParams.set("CUR_DT", curDt);
			
			monthStpAccuList = dao.selectList("rally.statistics.selectMonthStpAccuList", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		/*
		 * 요일별 평균 적립건수
		 */
		List<TAData> dayAvgStpAccuList = new ArrayList<TAData>();
		try{
			TAData queryParams = new TAData();
			queryParams.set("SVC_CD", svcCd);
			queryParams.set("MCNT_ID", mcntId);
			queryParams.set("CUR_DT", curDt);
			
			dayAvgStpAccuList = dao.selectList("rally.statistics.selectDayAvgStpAccuList", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		/*
		 * 최근 6개월 시간대별 평균 적립건수
		 */
		TAData timeAvgStpAccuInfo = new TAData();
		try{
			TAData queryParams = new TAData();
			queryParams.set("SVC_CD", svcCd);
			queryParams.set("MCNT_ID", mcntId);
			queryParams.set("CUR_DT", curDt);
			
			// Returns one row with the same four column names as selectTimeStpInfo, so both rows
			// are unpacked the same way below.
			timeAvgStpAccuInfo = dao.select("rally.statistics.selectTimeAvgStpAccuInfo", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		TAData result = new TAData();
		// The time-bucket counts are copied with getString from the single-row result.
		result.set("mningStpAccuCnt", timeStpInfo.getString("MORNING_CNT"));
		result.set("noonStpAccuCnt", timeStpInfo.getString("NOON_CNT"));
		result.set("eningStpAccuCnt", timeStpInfo.getString("EVENING_CNT"));
		result.set("nightStpAccuCnt", timeStpInfo.getString("NIGHT_CNT"));
		result.set("stpAccuCnt", stpAccuCnt);
		
		/*
		 * 전일대비 상승/하강/유지
		 * 
		 * 1 : 상승, 2 : 하강, 3 : 유지
		 */
		String upAndDownCd = "";
		int upAndDownCnt = 0;
		// Example: today 12, yesterday 9 gives "1" and 3; today 9, yesterday 12 gives "2" and 3;
		// equal counts give "3" and 0, so upAndDownCnt is never negative.
		if(stpAccuCnt > d1StpAccuCnt){
			upAndDownCd = "1";
			upAndDownCnt = stpAccuCnt - d1StpAccuCnt;
		}else if(stpAccuCnt < d1StpAccuCnt){
			upAndDownCd = "2";
			upAndDownCnt = d1StpAccuCnt - stpAccuCnt;
		}else{
			upAndDownCd = "3";
			upAndDownCnt = 0;
		}
		
		result.set("upAndDownCd", upAndDownCd);
		result.set("upAndDownCnt", upAndDownCnt);
		result.set("d1StpAccuCnt", d1StpAccuCnt);
		result.set("avgStpAccuCnt", avgStpAccuCnt);
		result.set("monthStpAccuList", monthStpAccuList);
		result.set("dayAvgStpAccuList", dayAvgStpAccuList);
		
		result.set("m6MningStpAccuCnt", timeAvgStpAccuInfo.getString("MORNING_CNT"));
		result.set("m6NoonStpAccuCnt", timeAvgStpAccuInfo.getString("NOON_CNT"));
		result.set("m6EningStpAccuCnt", timeAvgStpAccuInfo.getString("EVENING_CNT"));
		result.set("m6NightStpAccuCnt", timeAvgStpAccuInfo.getString("NIGHT_CNT"));
		
		return result;
	}
	
	/**
	 * 고객통계
	 */
	public TAData getCustomerStatistics(String svcCd, String mcntId) {
		String curDt = DateUtil.getCurrentDate(); // 오늘 날짜
		
		/*
		 * 최근 3개월간 전체 이용고객수
		 */
		int m3TotUseCustCnt = 0;
		try{
			TAData queryParams = new TAData();
			queryParams.set("SVC_CD", svcCd);
			queryParams.set("MCNT_ID", mcntId);
			queryParams.set("CUR_DT", curDt);
			
			m3TotUseCustCnt = dao.selectInt("rally.statistics.selectM3TotUseCustCnt", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		/*
		 * 최근 3개월간 신규사용자수
		 */
		int m3NewUseCustCnt = 0;
		try{
			TAData queryParams = new TAData();
			queryParams.set("SVC_CD", svcCd);
			queryParams.set("MCNT_ID", mcntId);
			queryParams.set("CUR_DT", curDt);
			
			m3NewUseCustCnt = dao.selectInt("rally.statistics.selectM3NewUseCustCnt", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		/*
		 * 최근 3개월 이탈고객수
		 */
		int m3BrkCustCnt = 0;
		try{
			TAData queryParams = new TAData();
			queryParams.set("SVC_CD", svcCd);
			queryParams.set("MCNT_ID", mcntId);
			queryParams.set("CUR_DT", curDt);
			
			m3BrkCustCnt = dao.selectInt("rally.statistics.selectM3BrkCustCnt", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		/*
		 * 월별 이용고객수 List
		 */
		List<TAData> monthUseCustList = new ArrayList<TAData>();;
		try{
			TAData queryParams = new TAData();
			queryParams.set("SVC_CD", svcCd);
			queryParams.set("MCNT_ID", mcntId);
			queryParams.set("CUR_DT", curDt);
			
			monthUseCustList = dao.selectList("rally.statistics.selectMonthUseCustList", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		/*
		 * 월별 신규고객수 (현재월 기준 M0, M1, ...)
		 */
		TAData monthUseCustInfo = new TAData();
		try{
			TAData queryParams = new TAData();
			queryParams.set("SVC_CD", svcCd);
			queryParams.set("MCNT_ID", mcntId);
			queryParams.set("CUR_DT", curDt);
			
			// One row whose columns M0_CUST_CNT, M1_CUST_CNT and so on are read below by month
			// offset.
			monthUseCustInfo = dao.select("rally.statistics.selectMonthUseCustInfo", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		/*
		 * 구간별(CUST_CNT1 ~ CUST_CNT4) 이용고객수
		 */
		TAData cntUseCustInfo = new TAData();
		try{
			TAData queryParams = new TAData();
			queryParams.set("SVC_CD", svcCd);
			queryParams.set("MCNT_ID", mcntId);
			queryParams.set("CUR_DT", curDt);
			
			cntUseCustInfo = dao.select("rally.statistics.selectCntUseCustInfo", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		TAData result = new TAData();
		result.set("m3TotUseCustCnt", m3TotUseCustCnt);
		result.set("m3NewUseCustCnt", m3NewUseCustCnt);
		result.set("m3BrkCustCnt", m3BrkCustCnt);	
		
		// 목록의 마지막 행이 현재월(M0)에 대응, 기존고객수 = 이용고객수 - 신규고객수
		for(int i=0; i<monthUseCustList.size(); i++){
			TAData info = monthUseCustList.get(i);
			// The month offset counts back from the end of the list: with 4 rows, i=0 reads
			// M3_CUST_CNT and i=3 reads M0_CUST_CNT. If that last row has CUST_CNT 50 and
			// M0_CUST_CNT 20, OLD_CUST_CNT becomes 30. The rows are changed in place, and the same
			// list is then returned.
			info.set("NEW_CUST_CNT", monthUseCustInfo.getInt("M"+((monthUseCustList.size()-1)-i)+"_CUST_CNT"));
			info.set("OLD_CUST_CNT", info.getInt("CUST_CNT") - monthUseCustInfo.getInt("M"+((monthUseCustList.size()-1)-i)+"_CUST_CNT"));
		}
		result.set("monthUseCustList", monthUseCustList);
		
		result.set("c1UseCustCnt", cntUseCustInfo.getString("CUST_CNT1"));
		result.set("c2UseCustCnt", cntUseCustInfo.getString("CUST_CNT2"));
		result.set("c3UseCustCnt", cntUseCustInfo.getString("CUST_CNT3"));
		result.set("c4UseCustCnt", cntUseCustInfo.getString("CUST_CNT4"));
		
		return result;
	}
	
	/**
	 * 쿠폰통계
	 */
	public TAData getCouponStatistics(String svcCd, String mcntId) {
		// Reads the coupon figures with the arguments "2" and "FSR"; this method uses the today_
		// and total_ keys and the "lately" list.
		TAData coupon = commonService.getCouponStatistics(svcCd, mcntId, "2", "FSR");
		TAData result = new TAData();
		result.set("cpnUseCnt", coupon.getString("today_use"));
		result.set("cpnIsuCnt", coupon.getString("today_issue"));
		result.set("totCpnUseCnt", coupon.getString("total_use"));
		result.set("totCpnIsuCnt", coupon.getString("total_issue"));
		// Unchecked cast: the controller later iterates this value as a List of TAData.
		result.set("monthCpnList", (List<TAData>)coupon.get("lately"));
		
		return result;
	}
}
