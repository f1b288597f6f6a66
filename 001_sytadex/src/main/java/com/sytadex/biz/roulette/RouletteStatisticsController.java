/*
 * Serves the statistics screens under /frt: dashboard, stamps, customers and coupons. Each screen
 * has a view handler that only returns a template path and a POST handler that fills the model.
 * Each POST handler reads service and merchant, gets one TAData bundle from
 * RouletteStatisticsService, copies its counters into the model, and reshapes its list rows into
 * maps keyed typCd and cnt1 to cnt3. None of the handlers here call checkService.
 */
package com.sytadex.biz.roulette;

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
@RequestMapping(value = "/frt")
public class RouletteStatisticsController {

    /**
     * Computes every figure; this controller only renames and copies values.
     */
    @Autowired
    RouletteStatisticsService statisticsService;

    @Autowired
    CommonService commonService;

    /*************************************************************************
     * Start 대시보드
     *************************************************************************/
    @RequestMapping(value = "/statistics/main/view")
    public String viewStatisticsMain(@RequestParams TAData params, Model model) {
        // Returns the template name for the view resolver without reading params or the model.
        return "/frt/statistics/main";
    }

    @RequestMapping(value = "/statistics/main", method = RequestMethod.POST)
    public void statisticsMain(@RequestParams TAData params, Model model) {
        // service and merchant are passed on as received, with no blank check, so the service
        // decides how null or empty values scope the figures.
        String service = params.getString("service");
        String merchant = params.getString("merchant");

        TAData statistics = statisticsService.getMainStatistics(service, merchant);

        // Counters are read with getInt, so the model gets numbers. Per the stamp screen's
        // comments, the d1 counterparts hold the previous day's values.
        model.addAttribute("stpAccuCnt", statistics.getInt("stpAccuCnt"));
        model.addAttribute("d1StpAccuCnt", statistics.getInt("d1StpAccuCnt"));

        model.addAttribute("useCustCnt", statistics.getInt("useCustCnt"));
        model.addAttribute("d1UseCustCnt", statistics.getInt("d1UseCustCnt"));

        model.addAttribute("cpnIsuCnt", statistics.getInt("cpnIsuCnt"));
        model.addAttribute("cpnUseCnt", statistics.getInt("cpnUseCnt"));
        model.addAttribute("d1CpnIsuCnt", statistics.getInt("d1CpnIsuCnt"));
        model.addAttribute("d1CpnUseCnt", statistics.getInt("d1CpnUseCnt"));

        List<Map<String, Object>> resDayStpAccuList = new ArrayList<Map<String, Object>>();
        // The bundle must hold a List of TAData under this key; the unchecked cast trusts the
        // service, and a missing list would make the loop throw.
        for (TAData info : (List<TAData>) statistics.get("dayStpAccuList")) {
            TAData row = new TAData();
            row.set("typCd", info.getString("DOW")); // 요일
            // Weekday (DOW) rows become typCd and cnt1. The count is copied as a string here,
            // while the stamp screen reads its counts as ints.
            row.set("cnt1", info.getString("ACCU_CNT")); // 이용수

            resDayStpAccuList.add(row.toMap());
        }

        model.addAttribute("dayStpAccuList", resDayStpAccuList); // 요일별 스탬프 이용현황

    }

    /*************************************************************************
     * End 대시보드
     *************************************************************************/

    /*************************************************************************
     * Start 스탬프현황
     *************************************************************************/
    @RequestMapping(value = "/statistics/stamp/view")
    public String viewStatisticsStamp(@RequestParams TAData params, Model model) {
        return "/frt/statistics/stamp";
    }

    @RequestMapping(value = "/statistics/stamp", method = RequestMethod.POST)
    public void statisticsStamp(@RequestParams TAData params, Model model) {
        String service = params.getString("service");
        String merchant = params.getString("merchant");

        TAData statistics = statisticsService.getStampStatistics(service, merchant);

        // Four time-of-day buckets (morning, noon, evening, night) of stamp accruals.
        model.addAttribute("mningStpAccuCnt", statistics.getInt("mningStpAccuCnt")); // 아침
        model.addAttribute("noonStpAccuCnt", statistics.getInt("noonStpAccuCnt")); // 점심
        model.addAttribute("eningStpAccuCnt", statistics.getInt("eningStpAccuCnt")); // 저녁
        model.addAttribute("nightStpAccuCnt", statistics.getInt("nightStpAccuCnt")); // 밤

        model.addAttribute("stpAccuCnt", statistics.getInt("stpAccuCnt")); // 총 스탬프 적립 수
        // upAndDownCd is a string code for the direction of change against the previous period,
        // and upAndDownCnt is the size of that change.
        model.addAttribute("upAndDownCd", statistics.getString("upAndDownCd")); // 이전 기간 대비 증감구분
        model.addAttribute("upAndDownCnt", statistics.getInt("upAndDownCnt")); // 증감수

        model.addAttribute("d1StpAccuCnt", statistics.getInt("d1StpAccuCnt")); // 전일 적립한 스탬프수
        model.addAttribute("avgStpAccuCnt", statistics.getInt("avgStpAccuCnt")); // 1일 평균 적립 스탬프 수

        List<Map<String, Object>> resMonthStpAccuList = new ArrayList<Map<String, Object>>();
        // Monthly rows put the maximum, minimum and average accrual counts into cnt1, cnt2 and
        // cnt3, all as ints.
        for (TAData info : (List<TAData>) statistics.get("monthStpAccuList")) {
            TAData row = new TAData();
            row.set("typCd", info.getString("MON")); // 월
            row.set("cnt1", info.getInt("MAX_ACCU_CNT")); // 최대
            row.set("cnt2", info.getInt("MIN_ACCU_CNT")); // 최소
            row.set("cnt3", info.getInt("AVG_ACCU_CNT")); // 평균

            resMonthStpAccuList.add(row.toMap());
        }

        model.addAttribute("monthStpAccuList", resMonthStpAccuList); // 월별 스탬프 적립현황

        List<Map<String, Object>> resDayAvgStpAccuList = new ArrayList<Map<String, Object>>();
        // Average accrual by weekday reuses the typCd/cnt1 shape of the dashboard's weekday list.
        for (TAData info : (List<TAData>) statistics.get("dayAvgStpAccuList")) {
            TAData row = new TAData();
            row.set("typCd", info.getString("DOW")); // 요일
            row.set("cnt1", info.getInt("ACCU_CNT")); // 스탬프적립

            resDayAvgStpAccuList.add(row.toMap());
        }

        model.addAttribute("dayAvgStpAccuList", resDayAvgStpAccuList); // 요일별 스탬프 평균적립현황

        // A second set of the same four buckets, read from the m6-prefixed keys.
        model.addAttribute("m6MningStpAccuCnt", statistics.getInt("m6MningStpAccuCnt")); // 아침
        model.addAttribute("m6NoonStpAccuCnt", statistics.getInt("m6NoonStpAccuCnt")); // 점심
        model.addAttribute("m6EningStpAccuCnt", statistics.getInt("m6EningStpAccuCnt")); // 저녁
        model.addAttribute("m6NightStpAccuCnt", statistics.getInt("m6NightStpAccuCnt")); // 밤

    }

    /*************************************************************************
     * End 스탬프현황
     *************************************************************************/

    /*************************************************************************
     * Start 고객현황
     *************************************************************************/
    @RequestMapping(value = "/statistics/customer/view")
    public String viewStatisticsCustomer(@RequestParams TAData params, Model model) {
        return "/frt/statistics/customer";
    }

    @RequestMapping(value = "/statistics/customer", method = RequestMethod.POST)
    public void statisticsCustomer(@RequestParams TAData params, Model model) {
        String service = params.getString("service");
        String merchant = params.getString("merchant");

        TAData statistics = statisticsService.getCustomerStatistics(service, merchant);

        // Per the inline comments, these cover the last three months: total, new and lost
        // customers.
        model.addAttribute("m3TotUseCustCnt", statistics.getInt("m3TotUseCustCnt")); // 최근 3개월 총 사용고객수
        model.addAttribute("m3NewUseCustCnt", statistics.getInt("m3NewUseCustCnt"));// 최근 3개월 신규고객수
        model.addAttribute("m3BrkCustCnt", statistics.getInt("m3BrkCustCnt"));// 최근 3개월 이탈고객수

        List<Map<String, Object>> resMonthUseCustList = new ArrayList<Map<String, Object>>();
        // Monthly customer rows: cnt1 is all customers, cnt2 new ones and cnt3 existing ones,
        // copied as strings.
        for (TAData info : (List<TAData>) statistics.get("monthUseCustList")) {
            TAData row = new TAData();
            row.set("typCd", info.getString("MON")); // 월
            row.set("cnt1", info.getString("CUST_CNT")); // 전체이용
            row.set("cnt2", info.getString("NEW_CUST_CNT")); // 신규이용
            row.set("cnt3", info.getString("OLD_CUST_CNT")); // 기존이용

            resMonthUseCustList.add(row.toMap());
        }

        model.addAttribute("monthUseCustList", resMonthUseCustList); // 월별 이용고객현황

        // Four customer categories from the inline comments: returning, new, lost and non-using.
        model.addAttribute("c1UseCustCnt", statistics.getInt("c1UseCustCnt")); // 재방문고객
        model.addAttribute("c2UseCustCnt", statistics.getInt("c2UseCustCnt")); // 신규고객
        model.addAttribute("c3UseCustCnt", statistics.getInt("c3UseCustCnt")); // 이탈고객
        model.addAttribute("c4UseCustCnt", statistics.getInt("c4UseCustCnt")); // 미사용고객
    }

    /*************************************************************************
     * End 고객현황
     *************************************************************************/

    /*************************************************************************
     * Start 쿠폰현황
     *************************************************************************/
    @RequestMapping(value = "/statistics/coupon/view")
    public String viewStatisticsCoupon(@RequestParams TAData params, Model model) {
        return "/frt/statistics/coupon";
    }

    @RequestMapping(value = "/statistics/coupon", method = RequestMethod.POST)
    public void statisticsCoupon(@RequestParams TAData params, Model model) {

        String service = params.getString("service");
        String merchant = params.getString("merchant");

        TAData statistics = statisticsService.getCouponStatistics(service, merchant);

        // Usage and issue counts, plus their tot-prefixed counterparts from the same bundle.
        model.addAttribute("cpnUseCnt", statistics.getInt("cpnUseCnt"));
        model.addAttribute("cpnIsuCnt", statistics.getInt("cpnIsuCnt"));

        model.addAttribute("totCpnUseCnt", statistics.getInt("totCpnUseCnt"));
        model.addAttribute("totCpnIsuCnt", statistics.getInt("totCpnIsuCnt"));

        List<Map<String, Object>> resMonthCpnList = new ArrayList<Map<String, Object>>();
        // Unlike the other lists, these rows use lower-case keys month, use and issue, so the
        // service must build them with exactly those names.
        for (TAData info : (List<TAData>) statistics.get("monthCpnList")) {
            TAData row = new TAData();
            row.set("typCd", info.getString("month"));
            row.set("cnt1", info.getString("use"));
            row.set("cnt2", info.getString("issue"));

            resMonthCpnList.add(row.toMap());
        }

        model.addAttribute("monthCpnList", resMonthCpnList); // 월별 쿠폰 사용/발행현황

        // The integration parameter is echoed back unchanged, for the page to use.
        model.addAttribute("integration", params.getString("integration"));

    }
    /*************************************************************************
     * End 쿠폰현황
     *************************************************************************/

}
