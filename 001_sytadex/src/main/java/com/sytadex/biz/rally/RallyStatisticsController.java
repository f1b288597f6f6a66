/*
 * Serves the merchant statistics screens under /fsr. There are four areas: main dashboard, stamp,
 * customer and coupon. Each area has a view endpoint that only returns a fixed template path, and
 * a POST endpoint that does the work. The POST endpoint reads service and merchant from the
 * request and makes one call to RallyStatisticsService, which returns a TAData bundle. It copies
 * the scalar counts from that bundle into the model. It also rebuilds each list's rows as maps
 * with the generic keys typCd and cnt1 to cnt3, so every list in the model has the same shape
 * whatever its source columns were.
 */
package com.sytadex.biz.rally;

import com.sytadex.biz.common.CommonService;
import com.sytadex.common.resolver.RequestParams;
import com.sytadex.common.util.TAData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/fsr")
public class RallyStatisticsController {
	
	/**
	 * Provides every statistics bundle. Each POST handler makes exactly one call on it.
	 */
	@Autowired
	RallyStatisticsService statisticsService;
	@Autowired
	CommonService commonService;
	
	/**
	 * 메인 대시보드
	 */
	@RequestMapping(value="/statistics/main/view")
	public String viewStatisticsMain(@RequestParams TAData params, Model model) {
		// Renders only the page shell; params and model are not read, and the counts are filled
		// only by the POST handler on /statistics/main.
		return "/fsr/statistics/main";
	}
	
	/**
	 * With a void return, Spring MVC's default view-name translation picks the view from the
	 * request path, and the attributes below go to that view.
	 */
	@RequestMapping(value="/statistics/main", method = RequestMethod.POST)
	public void statisticsMain(@RequestParams TAData params, Model model) {
		// Passed on without checks; the service binds them as the SVC_CD and MCNT_ID query
		// parameters.
		String service = params.getString("service");
		String merchant = params.getString("merchant");
		
		TAData statistics = statisticsService.getMainStatistics(service, merchant);
		
		model.addAttribute("stpAccuCnt", statistics.getInt("stpAccuCnt"));
		// The d1-prefixed keys are the previous-day counterparts of the same counts, built by the
		// service from the same queries with yesterday's date.
		model.addAttribute("d1StpAccuCnt", statistics.getInt("d1StpAccuCnt"));
		model.addAttribute("useCustCnt", statistics.getInt("useCustCnt"));
		model.addAttribute("d1UseCustCnt", statistics.getInt("d1UseCustCnt"));
		model.addAttribute("cpnIsuCnt", statistics.getInt("cpnIsuCnt"));
		model.addAttribute("cpnUseCnt", statistics.getInt("cpnUseCnt"));
		model.addAttribute("d1CpnIsuCnt", statistics.getInt("d1CpnIsuCnt"));
		model.addAttribute("d1CpnUseCnt", statistics.getInt("d1CpnUseCnt"));
		
		// Rows are copied into new maps rather than passed through, so the view sees typCd/cnt1
		// instead of the query's DOW/ACCU_CNT column names.
		List<Map<String, Object>> resDayStpAccuList = new ArrayList<Map<String, Object>>();
		// Unchecked cast: the bundle entry must be a non-null List of TAData, or the loop throws
		// before any row is built.
		for (TAData info : (List<TAData>)statistics.get("dayStpAccuList")) {
			TAData row = new TAData();
			row.set("typCd", info.getString("DOW"));
			row.set("cnt1", info.getString("ACCU_CNT"));
			resDayStpAccuList.add(row.toMap());
		}
		model.addAttribute("dayStpAccuList", resDayStpAccuList);
	}
	
	/**
	 * 적립통계
	 */
	@RequestMapping(value="/statistics/stamp/view")
	public String viewStatisticsStamp(@RequestParams TAData params, Model model) {
		return "/fsr/statistics/stamp";
	}
	
	/**
	 * Same pattern as the main endpoint, but the bundle also carries a trend code and two list
	 * series.
	 */
	@RequestMapping(value="/statistics/stamp", method = RequestMethod.POST)
	public void statisticsStamp(@RequestParams TAData params, Model model) {
		String service = params.getString("service");
		String merchant = params.getString("merchant");
		
		TAData statistics = statisticsService.getStampStatistics(service, merchant);
		
		model.addAttribute("mningStpAccuCnt", statistics.getInt("mningStpAccuCnt"));
		model.addAttribute("noonStpAccuCnt", statistics.getInt("noonStpAccuCnt"));
		model.addAttribute("eningStpAccuCnt", statistics.getInt("eningStpAccuCnt"));
		model.addAttribute("nightStpAccuCnt", statistics.getInt("nightStpAccuCnt"));
		model.addAttribute("stpAccuCnt", statistics.getInt("stpAccuCnt"));
		// upAndDownCd is a string code, and upAndDownCnt is the non-negative gap between today and
		// yesterday; both are computed in the service.
		model.addAttribute("upAndDownCd", statistics.getString("upAndDownCd"));
		model.addAttribute("upAndDownCnt", statistics.getInt("upAndDownCnt"));
		model.addAttribute("d1StpAccuCnt", statistics.getInt("d1StpAccuCnt"));
		model.addAttribute("avgStpAccuCnt", statistics.getInt("avgStpAccuCnt"));
		
		List<Map<String, Object>> resMonthStpAccuList = new ArrayList<Map<String, Object>>();
		// Each monthly row carries three series: cnt1 is the maximum, cnt2 the minimum and cnt3
		// the average stamp count for the month in typCd.
		for (TAData info : (List<TAData>)statistics.get("monthStpAccuList")) {
			TAData row = new TAData();
			row.set("typCd", info.getString("MON"));
			row.set("cnt1", info.getInt("MAX_ACCU_CNT"));
			row.set("cnt2", info.getInt("MIN_ACCU_CNT"));
			row.set("cnt3", info.getInt("AVG_ACCU_CNT"));
			resMonthStpAccuList.add(row.toMap());
		}
		model.addAttribute("monthStpAccuList", resMonthStpAccuList);
		
		List<Map<String, Object>> resDayAvgStpAccuList = new ArrayList<Map<String, Object>>();
		for (TAData info : (List<TAData>)statistics.get("dayAvgStpAccuList")) {
			TAData row = new TAData();
			row.set("typCd", info.getString("DOW"));
			row.set("cnt1", info.getInt("ACCU_CNT"));
			resDayAvgStpAccuList.add(row.toMap());
		}
		model.addAttribute("dayAvgStpAccuList", resDayAvgStpAccuList);
		
		// The four time-of-day buckets again, this time as six-month averages rather than today's
		// counts.
		model.addAttribute("m6MningStpAccuCnt", statistics.getInt("m6MningStpAccuCnt"));
		model.addAttribute("m6NoonStpAccuCnt", statistics.getInt("m6NoonStpAccuCnt"));
		model.addAttribute("m6EningStpAccuCnt", statistics.getInt("m6EningStpAccuCnt"));
		model.addAttribute("m6NightStpAccuCnt", statistics.getInt("m6NightStpAccuCnt"));
	}
	
	/**
	 * 고객통계
	 */
	@RequestMapping(value="/statistics/customer/view")
	public String viewStatisticsCustomer(@RequestParams TAData params, Model model) {
		return "/fsr/statistics/customer";
	}
	
	@RequestMapping(value="/statistics/customer", method = RequestMethod.POST)
	public void statisticsCustomer(@RequestParams TAData params, Model model) {
		String service = params.getString("service");
		String merchant = params.getString("merchant");
		
		TAData statistics = statisticsService.getCustomerStatistics(service, merchant);
		
		model.addAttribute("m3TotUseCustCnt", statistics.getInt("m3TotUseCustCnt"));
		model.addAttribute("m3NewUseCustCnt", statistics.getInt("m3NewUseCustCnt"));
		model.addAttribute("m3BrkCustCnt", statistics.getInt("m3BrkCustCnt"));
		
		List<Map<String, Object>> resMonthUseCustList = new ArrayList<Map<String, Object>>();
		// NEW_CUST_CNT and OLD_CUST_CNT are not query columns; the service adds them to each row
		// before returning.
		for (TAData info : (List<TAData>)statistics.get("monthUseCustList")) {
			TAData row = new TAData();
			row.set("typCd", info.getString("MON"));
			row.set("cnt1", info.getString("CUST_CNT"));
			row.set("cnt2", info.getString("NEW_CUST_CNT"));
			row.set("cnt3", info.getString("OLD_CUST_CNT"));
			resMonthUseCustList.add(row.toMap());
		}
		model.addAttribute("monthUseCustList", resMonthUseCustList);
		
		// The c1 to c4 values are the service's CUST_CNT1 to CUST_CNT4 bucket counts.
		model.addAttribute("c1UseCustCnt", statistics.getInt("c1UseCustCnt"));
		model.addAttribute("c2UseCustCnt", statistics.getInt("c2UseCustCnt"));
		model.addAttribute("c3UseCustCnt", statistics.getInt("c3UseCustCnt"));
		model.addAttribute("c4UseCustCnt", statistics.getInt("c4UseCustCnt"));
	}
	
	/**
	 * 쿠폰통계
	 */
	@RequestMapping(value="/statistics/coupon/view")
	public String viewStatisticsCoupon(@RequestParams TAData params, Model model) {
		return "/fsr/statistics/coupon";
	}
	
	@RequestMapping(value="/statistics/coupon", method = RequestMethod.POST)
	public void statisticsCoupon(@RequestParams TAData params, Model model) {
		String service = params.getString("service");
		String merchant = params.getString("merchant");
		
		// Unlike the other screens, this bundle is assembled entirely from CommonService's coupon
		// figures, with no query of this package's own.
		TAData statistics = statisticsService.getCouponStatistics(service, merchant);
		
		model.addAttribute("cpnUseCnt", statistics.getInt("cpnUseCnt"));
		model.addAttribute("cpnIsuCnt", statistics.getInt("cpnIsuCnt"));
		model.addAttribute("totCpnUseCnt", statistics.getInt("totCpnUseCnt"));
		model.addAttribute("totCpnIsuCnt", statistics.getInt("totCpnIsuCnt"));
		
		List<Map<String, Object>> resMonthCpnList = new ArrayList<Map<String, Object>>();
		for (TAData info : (List<TAData>)statistics.get("monthCpnList")) {
			TAData row = new TAData();
			// The source rows use the lowercase keys month/use/issue from CommonService's "lately"
			// list; use goes to cnt1 and issue to cnt2.
			row.set("typCd", info.getString("month"));
			row.set("cnt1", info.getString("use"));
			row.set("cnt2", info.getString("issue"));
			resMonthCpnList.add(row.toMap());
		}
		model.addAttribute("monthCpnList", resMonthCpnList);
	}
}
