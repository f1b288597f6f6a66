/*
 * Builds the roulette statistics screens for one service code and merchant id. Each public method
 * runs a fixed sequence of named DAO statements and copies what they return into a fresh TAData
 * under the response keys. Every DAO step is wrapped the same way: any exception is logged with
 * its cause and rethrown as ComBizException "C999". Dates come from DateUtil at call time, and
 * each yesterday figure reuses the same statement with CUR_DT moved back one day. Coupon figures
 * are delegated to CommonService, whose result is copied without further checks.
 */
package com.sytadex.biz.roulette;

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

@Service("rouletteStatisticsService")
public class RouletteStatisticsService
{
    private static final Logger logger = LoggerFactory.getLogger(RouletteStatisticsService.class);
    
	@Resource(name = "commonService")
    private CommonService commonService;
    
	@Resource(name = "commonDao")
    private CommonDao dao;
	
	@Resource(name = "config")
    Properties properties;
	
	/**
	 * Collects today's and yesterday's stamp counts and user counts, plus a daily stamp list and
	 * coupon issue and use figures, for the main dashboard.
	 */
	public TAData getMainStatistics(String svcCd, String mcntId)
	{
		// Date and time are read once, so every query in this call shares one instant; reading
		// them per query could cross midnight and mix two days.
		String curDt = DateUtil.getCurrentDate();		
		String curTm = DateUtil.getCurrentTime();
		
		int stpAccuCnt = 0;
		int d1StpAccuCnt = 0;
		int useCustCnt=0;
		int d1UseCustCnt =0;
		
		List<TAData> dayStpAccuList = new ArrayList<TAData>();
		
		try
		{
			TAData param3 = new TAData();
			param3.set("SVC_CD", svcCd);
			param3.set("MCNT_ID", mcntId);
			param3.set("CUR_DT", curDt);
			// The rows returned by the DAO are kept as a raw list and passed to the result
			// unchanged.
			dayStpAccuList = (List)this.dao.selectList("roulette.statistics.selectDayStpAccuList", param3);
		}
		catch (Exception e)
		{
			logger.error("An error occurred during DB processing.", e);
			// The caller receives only the code C999; the underlying cause is visible only in the
			// log.
			throw new ComBizException("C999");
		}
		
		
		try
		{
			TAData param3 = new TAData();
			param3.set("SVC_CD", svcCd);
			param3.set("MCNT_ID", mcntId);
			param3.set("CUR_DT", curDt);
			param3.set("CUR_TM", curTm);
			stpAccuCnt = dao.selectInt("roulette.statistics.selectStpAccuCnt", param3);
		}
		catch (Exception e)
		{
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		try
		{
			TAData param3 = new TAData();
			param3.set("SVC_CD", svcCd);
			param3.set("MCNT_ID", mcntId);
			// Yesterday's count uses the same statement as above with CUR_DT moved back one day
			// but the same CUR_TM, so both counts are given the same clock time.
			param3.set("CUR_DT", DateUtil.getBeforeDay(curDt));
			param3.set("CUR_TM", curTm);
			d1StpAccuCnt = dao.selectInt("roulette.statistics.selectStpAccuCnt", param3);
		}
		catch (Exception e)
		{
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		
		try
		{
			TAData param4 = new TAData();
			param4.set("SVC_CD", svcCd);
			param4.set("MCNT_ID", mcntId);
			param4.set("CUR_DT", curDt);
			param4.set("CUR_TM", curTm);
			// User counts follow the same today and yesterday pattern as the stamp counts.
			useCustCnt =dao.selectInt("roulette.statistics.selectUseCustCnt", param4);
		}
		catch (Exception e)
		{
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		try
		{
			TAData param5 = new TAData();
			param5.set("SVC_CD", svcCd);
			param5.set("MCNT_ID", mcntId);
			param5.set("CUR_DT", DateUtil.getBeforeDay(curDt));
			param5.set("CUR_TM", curTm);
			d1UseCustCnt =dao.selectInt("roulette.statistics.selectUseCustCnt", param5);
		}
		catch (Exception e)
		{
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// This call is not wrapped like the DAO steps, so anything it throws reaches the caller
		// unchanged. Arguments "1" and "FRT" are passed as given.
		TAData curCpn = this.commonService.getCouponStatistics(svcCd, mcntId, "1", "FRT");
		
		TAData result = new TAData();
		result.set("dayStpAccuList", dayStpAccuList);
		result.set("stpAccuCnt", stpAccuCnt);
		result.set("d1StpAccuCnt", d1StpAccuCnt);
		
		result.set("useCustCnt", useCustCnt);
		result.set("d1UseCustCnt", d1UseCustCnt);
		
		// Coupon values are copied as strings: today_issue and today_use map to today's keys, and
		// yesterday_issue and yesterday_use map to the d1 keys.
		result.set("cpnIsuCnt", curCpn.getString("today_issue"));
		result.set("cpnUseCnt", curCpn.getString("today_use"));
		result.set("d1CpnIsuCnt", curCpn.getString("yesterday_issue"));
		result.set("d1CpnUseCnt", curCpn.getString("yesterday_use"));
		
		return result;
	}
	
	/**
	 * Gathers stamp figures for the stamp screen: today's counts by time of day, today's and
	 * yesterday's totals with the difference between them, an average, a monthly list, a daily
	 * average list and a second set of time-of-day counts.
	 */
	public TAData getStampStatistics(String svcCd, String mcntId)
	{
		String curDt = DateUtil.getCurrentDate();		
		
		int stpAccuCnt = 0;
		int d1StpAccuCnt = 0;
		
		TAData timeStpInfo = new TAData();
		
		try
		{
			TAData param = new TAData();
			param.set("SVC_CD", svcCd);
			param.set("MCNT_ID", mcntId);
			param.set("CUR_DT", curDt);
			// A single row whose MORNING_CNT, NOON_CNT, EVENING_CNT and NIGHT_CNT columns are read
			// further down.
			timeStpInfo = dao.select("roulette.statistics.selectTimeStpInfo", param);
		}
		catch (Exception e)
		{
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		try
		{
			TAData param = new TAData();
			param.set("SVC_CD", svcCd);
			param.set("MCNT_ID", mcntId);
			param.set("CUR_DT", curDt);
			// Same statement as in getMainStatistics, but CUR_TM is not set here.
			stpAccuCnt = dao.selectInt("roulette.statistics.selectStpAccuCnt", param);
		}
		catch (Exception e)
		{
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		try
		{
			TAData param = new TAData();
			param.set("SVC_CD", svcCd);
			param.set("MCNT_ID", mcntId);
			param.set("CUR_DT", DateUtil.getBeforeDay(curDt));
			d1StpAccuCnt = dao.selectInt("roulette.statistics.selectStpAccuCnt", param);
		}
		catch (Exception e)
		{
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		int avgStpAccuCnt = 0;
		try
		{
			TAData param = new TAData();
			param.set("SVC_CD", svcCd);
			param.set("MCNT_ID", mcntId);
			param.set("CUR_DT", curDt);
			avgStpAccuCnt = dao.selectInt("roulette.statistics.selectAvgStpAccuCnt", param);
		}
		catch (Exception e)
		{
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		List<TAData> monthStpAccuList = new ArrayList<TAData>();
		try
		{
			TAData param = new TAData();
			param.set("SVC_CD", svcCd);
			param.set("MCNT_ID", mcntId);
			param.set("CUR_DT", curDt);
			monthStpAccuList = dao.selectList("roulette.statistics.selectMonthStpAccuList", param);
		}
		catch (Exception e)
		{
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		List<TAData> dayAvgStpAccuList = new ArrayList<TAData>();
		try
		{
			TAData param = new TAData();
			param.set("SVC_CD", svcCd);
			param.set("MCNT_ID", mcntId);
			param.set("CUR_DT", curDt);
			dayAvgStpAccuList = dao.selectList("roulette.statistics.selectDayAvgStpAccuList", param);
		}
		catch (Exception e)
		{
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		TAData timeAvgStpAccuInfo = new TAData();
		
		try
		{
			TAData param = new TAData();
			param.set("SVC_CD", svcCd);
			param.set("MCNT_ID", mcntId);
			param.set("CUR_DT", curDt);
			timeAvgStpAccuInfo = dao.select("roulette.statistics.selectTimeAvgStpAccuInfo", param);
		}
		catch (Exception e)
		{
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		TAData result = new TAData();
		// Time-of-day counts are copied as strings under abbreviated keys.
		result.set("mningStpAccuCnt", timeStpInfo.getString("MORNING_CNT"));
		result.set("noonStpAccuCnt", timeStpInfo.getString("NOON_CNT"));
		result.set("eningStpAccuCnt", timeStpInfo.getString("EVENING_CNT"));
		result.set("nightStpAccuCnt", timeStpInfo.getString("NIGHT_CNT"));
		
		result.set("stpAccuCnt", stpAccuCnt);
		
		// Encodes the direction of change from yesterday to today. For example, today 12 and
		// yesterday 9 give "1" and 3; today 5 and yesterday 8 give "2" and 3; equal counts give
		// "3" and 0. Because the larger value is always the minuend, the count is never negative.
		String upAndDownCd = "";
		int upAndDownCnt = 0;
		if (stpAccuCnt > d1StpAccuCnt)
		{
			upAndDownCd = "1";
			upAndDownCnt = stpAccuCnt - d1StpAccuCnt;
		}
		else if (stpAccuCnt < d1StpAccuCnt)
		{
			upAndDownCd = "2";
			upAndDownCnt = d1StpAccuCnt - stpAccuCnt;
		}
		else
		{
			upAndDownCd = "3";
			upAndDownCnt = 0;
		}
		result.set("upAndDownCd", upAndDownCd);
		result.set("upAndDownCnt", upAndDownCnt);
		result.set("d1StpAccuCnt", d1StpAccuCnt);
		result.set("avgStpAccuCnt", avgStpAccuCnt);
		result.set("monthStpAccuList", monthStpAccuList);
		result.set("dayAvgStpAccuList", dayAvgStpAccuList);
		// The m6-prefixed keys come from selectTimeAvgStpAccuInfo, which returns the same column
		// names as the first time-of-day query.
		result.set("m6MningStpAccuCnt", timeAvgStpAccuInfo.getString("MORNING_CNT"));
		result.set("m6NoonStpAccuCnt", timeAvgStpAccuInfo.getString("NOON_CNT"));
		result.set("m6EningStpAccuCnt", timeAvgStpAccuInfo.getString("EVENING_CNT"));
		result.set("m6NightStpAccuCnt", timeAvgStpAccuInfo.getString("NIGHT_CNT"));
		
		return result;
	}
	
	/**
	 * Collects customer figures: three recent-period counts, a per-month list split into new and
	 * old customers, and four count buckets.
	 */
	public TAData getCustomerStatistics(String svcCd, String mcntId)
	{
		String curDt = DateUtil.getCurrentDate();		
		
		int m3TotUseCustCnt = 0; /** *최근 3개월 이용고객 수 */
		try
		{
			TAData param = new TAData();
			param.set("SVC_CD", svcCd);
			param.set("MCNT_ID", mcntId);
			param.set("CUR_DT", curDt);
			m3TotUseCustCnt = dao.selectInt("roulette.statistics.selectM3TotUseCustCnt", param);
		}
		catch (Exception e)
		{
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		int m3NewUseCustCnt = 0; /** *최근 3개월 신규이용고객 수 */
		try 
		{
			TAData param = new TAData();
			param.set("SVC_CD", svcCd);
			param.set("MCNT_ID", mcntId);
			param.set("CUR_DT", curDt);
			m3NewUseCustCnt = dao.selectInt("roulette.statistics.selectM3NewUseCustCnt", param);
		}
		catch (Exception e)
		{
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		int m3BrkCustCnt = 0; /** *최근 3개월 휴면고객 수 */
		
		try
		{
			TAData param = new TAData();
			param.set("SVC_CD", svcCd);
			param.set("MCNT_ID", mcntId);
			param.set("CUR_DT", curDt);
			m3BrkCustCnt = dao.selectInt("roulette.statistics.selectM3BrkCustCnt", param);
		}
		catch (Exception e)
		{
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
				
		
		List<TAData> monthUseCustList = new ArrayList<TAData>();
		try
		{
			TAData param = new TAData();
			param.set("SVC_CD", svcCd);
			param.set("MCNT_ID", mcntId);
			param.set("CUR_DT", curDt);
			monthUseCustList = dao.selectList("roulette.statistics.selectMonthUseCustList", param);
		}
		catch (Exception e)
		{
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		TAData monthUseCustInfo = new TAData();
		try
		{
			TAData param = new TAData();
			param.set("SVC_CD", svcCd);
			param.set("MCNT_ID", mcntId);
			param.set("CUR_DT", curDt);
			monthUseCustInfo = dao.select("roulette.statistics.selectMonthUseCustInfo", param);
		}
		catch (Exception e)
		{
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		TAData cntUseCustInfo = new TAData();
		try
		{
			TAData param = new TAData();
			param.set("SVC_CD", svcCd);
			param.set("MCNT_ID", mcntId);
			param.set("CUR_DT", curDt);
			cntUseCustInfo = dao.select("roulette.statistics.selectCntUseCustInfo", param);
		}
		catch (Exception e)
		{
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		TAData result = new TAData();
		
		result.set("m3TotUseCustCnt", m3TotUseCustCnt);
		result.set("m3NewUseCustCnt", m3NewUseCustCnt);
		result.set("m3BrkCustCnt", m3BrkCustCnt);
		
		// The monthly rows are modified in place. Each row is paired with column M{k}_CUST_CNT,
		// where k = size-1-i, so the first row takes the highest index and the last row takes M0.
		// With 3 rows, i=0 reads M2, i=1 reads M1 and i=2 reads M0. The row order from
		// selectMonthUseCustList must match this reverse numbering.
		for (int i=0; i < monthUseCustList.size(); i++) 
		{
			TAData data = monthUseCustList.get(i);
			
			data.set("NEW_CUST_CNT", monthUseCustInfo.getInt("M"+ (monthUseCustList.size()-1-i) +"_CUST_CNT"));
			// OLD_CUST_CNT is the row's CUST_CNT minus the matched new count. For example,
			// CUST_CNT 50 with M2 equal to 12 gives NEW_CUST_CNT 12 and OLD_CUST_CNT 38.
			data.set("OLD_CUST_CNT", data.getInt("CUST_CNT") -  monthUseCustInfo.getInt("M"+ (monthUseCustList.size()-1-i) +"_CUST_CNT"));	
		}
		result.set("monthUseCustList", monthUseCustList);
		
		// CUST_CNT1 to CUST_CNT4 from the single selectCntUseCustInfo row are copied as strings
		// into c1 to c4.
		result.set("c1UseCustCnt", cntUseCustInfo.getString("CUST_CNT1"));
		result.set("c2UseCustCnt", cntUseCustInfo.getString("CUST_CNT2"));
		result.set("c3UseCustCnt", cntUseCustInfo.getString("CUST_CNT3"));
		result.set("c4UseCustCnt", cntUseCustInfo.getString("CUST_CNT4"));
		
		return result;
	}
	
	/**
	 * Passes "2" instead of the "1" used in getMainStatistics. Besides today's issue and use
	 * counts, it exposes total_use, total_issue and the "lately" entry.
	 */
	public TAData getCouponStatistics(String svcCd, String mcntId)
	{
		TAData curCpn = this.commonService.getCouponStatistics(svcCd, mcntId, "2", "FRT");
		TAData result = new TAData();
		result.set("cpnUseCnt", curCpn.getString("today_use"));
		result.set("cpnIsuCnt", curCpn.getString("today_issue"));
		result.set("totCpnUseCnt", curCpn.getString("total_use"));
		result.set("totCpnIsuCnt", curCpn.getString("total_issue"));
		// The "lately" value is cast to a raw List without a type check and stored under
		// monthCpnList.
		result.set("monthCpnList", (List)curCpn.get("lately"));
		
		return result;
	}
}
