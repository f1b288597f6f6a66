/*
 * Serves four card statistics screens: main, stamp, customer and coupon. Each screen has a view
 * mapping that only returns a JSP path and a POST mapping that does the work. The POST mapping
 * reads the "service" and "merchant" request parameters, calls the matching CardStatisticsService
 * method and copies its counts into the Model. Per-row lists are reshaped into plain maps keyed
 * typCd and cnt1 to cnt3. The POST handlers return void, so Spring derives their view name from
 * the request path.
 */
package com.sytadex.biz.card;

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
@RequestMapping("/fsc")
public class CardStatisticsController {
	/**
	 * Supplies the TAData consumed by every POST handler; the keys read here must match the keys
	 * each service method sets.
	 */
	@Autowired
	CardStatisticsService statisticsService;

	@Autowired
	CommonService commonService;
	
	/**
	 * 카드 통계 화면을 호출한다.
	 * @param params					요청 파라미터
	 * @param model						데이터 Model 
	 * @return String 					JSP 이름
	 */
	@RequestMapping(value = "/statistics/main/view")
	public String viewStatisticsMain(@RequestParams TAData params, Model model) {
		// Ignores params and model and returns only the JSP path; the figures are loaded by the
		// separate POST to /statistics/main.
		return "/fsc/statistics/main";
	}
	
	/**
	 * The coupon counts arrive from the service as strings, set with getString, and are read back
	 * here with getInt like the other counts.
	 */
	@RequestMapping(value = "/statistics/main", method=RequestMethod.POST)
	public void statisticsMain(@RequestParams TAData params, Model model) {
		String svcCd = params.getString("service");
		String mcntId = params.getString("merchant");
		TAData data = statisticsService.getMainStatistics(svcCd, mcntId);

		model.addAttribute("stpAccuCnt", data.getInt("stpAccuCnt"));
		model.addAttribute("d1StpAccuCnt", data.getInt("d1StpAccuCnt"));
		model.addAttribute("useCustCnt", data.getInt("useCustCnt"));
		model.addAttribute("d1UseCustCnt", data.getInt("d1UseCustCnt"));
		model.addAttribute("cpnIsuCnt", data.getInt("cpnIsuCnt"));
		model.addAttribute("cpnUseCnt", data.getInt("cpnUseCnt"));
		model.addAttribute("d1CpnIsuCnt", data.getInt("d1CpnIsuCnt"));
		model.addAttribute("d1CpnUseCnt", data.getInt("d1CpnUseCnt"));
		
		//요일별 적립현황
		List<Map<String, Object>> resDayStpAccuList = new ArrayList<Map<String, Object>>();
		// Unchecked cast: the service stores a List<TAData> under this key. Each row's DOW becomes
		// typCd and ACCU_CNT becomes cnt1, kept as a string. An empty list yields an empty model
		// list.
		for(TAData info: (List<TAData>)data.get("dayStpAccuList")) {
			TAData res = new TAData();
			res.set("typCd", info.getString("DOW"));
			res.set("cnt1", info.getString("ACCU_CNT"));
			// toMap turns each reshaped row into a plain Map before it goes into the model list.
			resDayStpAccuList.add(res.toMap());
		}
		model.addAttribute("dayStpAccuList", resDayStpAccuList);
	}
	
	/**
	 * 적립 통계 화면을 호출한다.
	 * @param params					요청 파라미터
	 * @param model						데이터 Model 
	 * @return String 					JSP 이름
	 */
	@RequestMapping(value = "/statistics/stamp/view")
	public String viewStatisticsStamp(@RequestParams TAData params, Model model) {
		return "/fsc/statistics/stamp";
	}
	
	@RequestMapping(value = "/statistics/stamp", method=RequestMethod.POST)
	public void statisticsStamp(@RequestParams TAData params, Model model) {
		String svcCd = params.getString("service");
		String mcntId = params.getString("merchant");
		TAData data = statisticsService.getStampStatistics(svcCd, mcntId);
		
		model.addAttribute("mningStpAccuCnt", data.getInt("mningStpAccuCnt"));
		model.addAttribute("noonStpAccuCnt", data.getInt("noonStpAccuCnt"));
		model.addAttribute("eningStpAccuCnt", data.getInt("eningStpAccuCnt"));
		model.addAttribute("nightStpAccuCnt", data.getInt("nightStpAccuCnt"));
		model.addAttribute("stpAccuCnt", data.getInt("stpAccuCnt"));
		// Read as a string because the service sets the code "1", "2" or "3" for up, down or equal
		// against the previous day; upAndDownCnt is the size of that difference.
		model.addAttribute("upAndDownCd", data.getString("upAndDownCd"));
		model.addAttribute("upAndDownCnt", data.getInt("upAndDownCnt"));
		model.addAttribute("d1StpAccuCnt", data.getInt("d1StpAccuCnt"));
		model.addAttribute("avgStpAccuCnt", data.getInt("avgStpAccuCnt"));
		
		//월별 적립현황
		List<Map<String, Object>> resMonthStpAccuList = new ArrayList<Map<String, Object>>();
		// MON becomes typCd, and the maximum, minimum and average counts become cnt1 to cnt3.
		// These are read with getInt, unlike the day list above, which keeps cnt1 as a string.
		for(TAData info: (List<TAData>)data.get("monthStpAccuList")) {
			TAData res = new TAData();
			res.set("typCd", info.getString("MON"));
			res.set("cnt1", info.getInt("MAX_ACCU_CNT"));
			res.set("cnt2", info.getInt("MIN_ACCU_CNT"));
			res.set("cnt3", info.getInt("AVG_ACCU_CNT"));
			resMonthStpAccuList.add(res.toMap());
		}
		model.addAttribute("monthStpAccuList", resMonthStpAccuList);
		
		//요일별 적립현황
		List<Map<String, Object>> resDayAvgStpAccuList = new ArrayList<Map<String, Object>>();
		// Same reshaping as the main screen's day list, but cnt1 is taken with getInt.
		for(TAData info: (List<TAData>)data.get("dayAvgStpAccuList")) {
			TAData res = new TAData();
			res.set("typCd", info.getString("DOW"));
			res.set("cnt1", info.getInt("ACCU_CNT"));
			resDayAvgStpAccuList.add(res.toMap());
		}
		model.addAttribute("dayAvgStpAccuList", resDayAvgStpAccuList);
		
		// Per-time-band figures from the six-month average query, under the same band names as the
		// current counts above.
		model.addAttribute("m6MningStpAccuCnt", data.getInt("m6MningStpAccuCnt"));
		model.addAttribute("m6NoonStpAccuCnt", data.getInt("m6NoonStpAccuCnt"));
		model.addAttribute("m6EningStpAccuCnt", data.getInt("m6EningStpAccuCnt"));
		model.addAttribute("m6NightStpAccuCnt", data.getInt("m6NightStpAccuCnt"));
	}
	
	/**
	 * 이용고객 통계 화면을 호출한다.
	 * @param params					요청 파라미터
	 * @param model						데이터 Model 
	 * @return String 					JSP 이름
	 */
	@RequestMapping(value = "/statistics/customer/view")
	public String viewStatisticsCustomer(@RequestParams TAData params, Model model) {
		return "/fsc/statistics/customer";
	}
	
	@RequestMapping(value = "/statistics/customer", method=RequestMethod.POST)
	public void statisticsCustomer(@RequestParams TAData params, Model model) {
		String svcCd = params.getString("service");
		String mcntId = params.getString("merchant");
		TAData data = statisticsService.getCustomerStatistics(svcCd, mcntId);
		
		model.addAttribute("m3TotUseCustCnt", data.getInt("m3TotUseCustCnt"));
		model.addAttribute("m3NewUseCustCnt", data.getInt("m3NewUseCustCnt"));
		model.addAttribute("m3BrkCustCnt", data.getInt("m3BrkCustCnt"));
		
		//월별 이용고객현황
		List<Map<String, Object>> resMonthUseCustList = new ArrayList<Map<String, Object>>();
		// NEW_CUST_CNT and OLD_CUST_CNT are not query columns. The service adds them to each row
		// before returning, so changes to that loop must keep these key names.
		for(TAData info: (List<TAData>)data.get("monthUseCustList")) {
			TAData res = new TAData();
			res.set("typCd", info.getString("MON"));
			res.set("cnt1", info.getString("CUST_CNT"));
			res.set("cnt2", info.getString("NEW_CUST_CNT"));
			res.set("cnt3", info.getString("OLD_CUST_CNT"));
			resMonthUseCustList.add(res.toMap());
		}
		model.addAttribute("monthUseCustList", resMonthUseCustList);
		// The four customer-count buckets come from the service as strings taken from CUST_CNT1 to
		// CUST_CNT4.
		model.addAttribute("c1UseCustCnt", data.getInt("c1UseCustCnt"));
		model.addAttribute("c2UseCustCnt", data.getInt("c2UseCustCnt"));
		model.addAttribute("c3UseCustCnt", data.getInt("c3UseCustCnt"));
		model.addAttribute("c4UseCustCnt", data.getInt("c4UseCustCnt"));
	}
	
	/**
	 * 쿠폰 통계 화면을 호출한다.
	 * @param params					요청 파라미터
	 * @param model						데이터 Model 
	 * @return String 					JSP 이름
	 */
	@RequestMapping(value = "/statistics/coupon/view")
	public String viewStatisticsCoupon(@RequestParams TAData params, Model model) {
		return "/fsc/statistics/coupon";
	}
	
	@RequestMapping(value = "/statistics/coupon", method=RequestMethod.POST)
	public void statisticsCoupon(@RequestParams TAData params, Model model) {
		String svcCd = params.getString("service");
		String mcntId = params.getString("merchant");
		TAData data = statisticsService.getCouponStatistics(svcCd, mcntId);
		
		model.addAttribute("cpnUseCnt", data.getInt("cpnUseCnt"));
		model.addAttribute("cpnIsuCnt", data.getInt("cpnIsuCnt"));
		model.addAttribute("totCpnUseCnt", data.getInt("totCpnUseCnt"));
		model.addAttribute("totCpnIsuCnt", data.getInt("totCpnIsuCnt"));
		
		//월별 쿠폰사용/발급현황
		List<Map<String, Object>> resMonthCpnList = new ArrayList<Map<String, Object>>();
		// These rows come from CommonService's coupon "lately" list, which uses the lowercase keys
		// month, use and issue, not the uppercase column names used elsewhere.
		for(TAData info: (List<TAData>)data.get("monthCpnList")) {
			TAData res = new TAData();
			res.set("typCd", info.getString("month"));
			res.set("cnt1", info.getString("use"));
			res.set("cnt2", info.getString("issue"));
			resMonthCpnList.add(res.toMap());
		}
		model.addAttribute("monthCpnList", resMonthCpnList);
		// Echoed straight from the request parameters; the service is not involved.
		model.addAttribute("integration", params.getString("integration"));
	}
}
