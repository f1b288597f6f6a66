/*
 * Checks the stamp-rally statistics endpoints against a store that exists for one test only, so
 * every count can be asserted exactly. Before each test, a new rally is created for a random store
 * id, the funcKey is read back from the create response, one new customer joins with that funcKey
 * and store, and that customer gets one stamp. The steps must run in that order, because the join
 * needs the funcKey and the stamp needs the joined customer. statistics() posts the service and
 * store to one page and requires resCd 0000 before the caller adds its own checks.
 */
package com.sytadex.biz.rally;

import static org.hamcrest.Matchers.greaterThan;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import com.jayway.jsonpath.JsonPath;
import com.sytadex.WebTestSupport;

class RallyStatisticsControllerTest extends WebTestSupport {

	/** A store of its own, so that its figures are this test's alone. */
	String store;

	/** A new rally with one order at the store and its coupon; a new customer's stamp there. */
	@BeforeEach
	void stampAtNewStore() throws Exception {
		// "T" plus the first 16 characters of a UUID gives a 17-character id that earlier runs
		// never used, so the store's figures start from zero.
		store = "T" + UUID.randomUUID().toString().substring(0, 16);
		// One order, numbered 1, at this store, with one coupon valid for 30 days; every Y/N
		// option is set to N.
		String body = "{\"key\":\"DEMOKEY0001\",\"rallyName\":\"Counted\",\"rallyValidType\":\"0\",\"count\":\"1\",\"allJoinYn\":\"N\","
				+ "\"dayJoinYn\":\"N\",\"dayAccuYn\":\"N\",\"cmpsYn\":\"N\",\"storeDayAccuYn\":\"N\",\"orders\":[{\"no\":\"1\",\"stores\":[{\"id\":\""
				+ store + "\"}],\"coupons\":[{\"name\":\"c\",\"imageUrl\":\"i\",\"detailImageUrl\":\"d\",\"validDay\":\"30\"}]}]}";
		// The funcKey exists only in the create response, and the join below needs it to find the
		// rally.
		String funckey = JsonPath.read(mvc.perform(post("/fsr/manage/stamprally/info", body)).andReturn().getResponse().getContentAsString(),
				"$.result.funcKey");
		String customer = "{\"key\":\"DEMOKEY0001\",\"id\":\"rs-" + UUID.randomUUID() + "\",\"funckey\":\"" + funckey + "\",\"merchant\":\"" + store + "\"}";
		mvc.perform(post("/fsr/stamprally/simple", customer)).andExpect(jsonPath("$.resCd").value("0000"));
		// This PUT gives the single stamp that the pages below count as 1.
		mvc.perform(api(MockMvcRequestBuilders.put("/fsr/addstamp/merchant"), customer)).andExpect(jsonPath("$.resCd").value("0000"));
	}

	ResultActions statistics(String page) throws Exception {
		return mvc.perform(post("/fsr/statistics/" + page, "{\"service\":\"S0001\",\"merchant\":\"" + store + "\"}"))
				.andExpect(jsonPath("$.resCd").value("0000"));
	}

	@Test
	void opensStatisticsPages() throws Exception {
		// Each page's view name matches its URL segment, so one loop covers all four pages.
		for (String page : new String[] { "main", "stamp", "customer", "coupon" }) {
			mvc.perform(get("/fsr/statistics/" + page + "/view").param("service", "S0001")).andExpect(view().name("fsr/statistics/" + page));
		}
	}

	@Test
	void mainCountsTodaysStampsAndCustomers() throws Exception {
		// Both counts are 1 because the setup made one customer and one stamp. The daily list has
		// seven entries even though the store has stamps on only one day.
		statistics("main").andExpect(jsonPath("$.result.stpAccuCnt").value(1)).andExpect(jsonPath("$.result.useCustCnt").value(1))
				.andExpect(jsonPath("$.result.d1StpAccuCnt").value(0)).andExpect(jsonPath("$.result.dayStpAccuList.length()").value(7));
	}

	@Test
	void stampComparesWithYesterday() throws Exception {
		// upAndDownCnt is 1 because the store had no stamps before the one added today. The
		// six-month list puts the current month last, at index 5, so its cnt1 holds the one stamp.
		statistics("stamp").andExpect(jsonPath("$.result.stpAccuCnt").value(1)).andExpect(jsonPath("$.result.upAndDownCd").value("1"))
				.andExpect(jsonPath("$.result.upAndDownCnt").value(1)).andExpect(jsonPath("$.result.avgStpAccuCnt").value(1))
				.andExpect(jsonPath("$.result.monthStpAccuList.length()").value(6)).andExpect(jsonPath("$.result.monthStpAccuList[5].cnt1").value(1));
	}

	@Test
	void customerCountsNewCustomersOfTheMonth() throws Exception {
		// This page returns its monthly counts as strings, such as "1", while the three-month
		// totals are numbers. cnt2 is the new customer, and cnt3 is 0 because the store had no
		// earlier customers.
		statistics("customer").andExpect(jsonPath("$.result.m3TotUseCustCnt").value(1)).andExpect(jsonPath("$.result.m3NewUseCustCnt").value(1))
				.andExpect(jsonPath("$.result.monthUseCustList[5].cnt1").value("1")).andExpect(jsonPath("$.result.monthUseCustList[5].cnt2").value("1"))
				.andExpect(jsonPath("$.result.monthUseCustList[5].cnt3").value("0")).andExpect(jsonPath("$.result.c2UseCustCnt").value(1));
	}

	@Test
	void couponPassesCouponServerFigures() throws Exception {
		// The setup issues no coupon, so this checks only for a positive issued count and six
		// months, not an exact number tied to this store.
		statistics("coupon").andExpect(jsonPath("$.result.cpnIsuCnt", greaterThan(0))).andExpect(jsonPath("$.result.monthCpnList.length()").value(6));
	}
}
