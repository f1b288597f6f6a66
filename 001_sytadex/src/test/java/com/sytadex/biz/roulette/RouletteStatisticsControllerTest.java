/*
 * Tests the roulette statistics endpoints against the shared demo store, which other tests' spins
 * also reach. For that reason the checks use before/after differences, lower bounds and totals
 * that must agree with each other, not fixed counts. spin() has a new customer join S0001FRT0001
 * and spin once, which adds one spin and one coupon to today's figures. statistics() requires
 * resCd 0000, and read() pulls one integer from a page.
 */
package com.sytadex.biz.roulette;

import static org.hamcrest.Matchers.greaterThan;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.ResultActions;

import com.jayway.jsonpath.JsonPath;
import com.sytadex.WebTestSupport;

class RouletteStatisticsControllerTest extends WebTestSupport {

	/** A new customer's spin of the demo roulette of the demo store. */
	void spin() throws Exception {
		// The same body serves both the join and the spin, since both need the key, id and
		// funckey.
		String json = "{\"key\":\"DEMOKEY0001\",\"id\":\"st-" + UUID.randomUUID() + "\",\"funckey\":\"S0001FRT0001\"}";
		mvc.perform(post("/frt/stamproulette/simple", json)).andExpect(status().isOk());
		mvc.perform(post("/frt/coupon/issue", json)).andExpect(jsonPath("$.resCd").value("0000"));
	}

	ResultActions statistics(String page) throws Exception {
		return mvc.perform(post("/frt/statistics/" + page, "{\"service\":\"S0001\",\"merchant\":\"V0000010001000001\"}"))
				.andExpect(jsonPath("$.resCd").value("0000"));
	}

	int read(String page, String path) throws Exception {
		// The value at path is unboxed to int, so it must be a JSON number.
		return JsonPath.read(statistics(page).andReturn().getResponse().getContentAsString(), path);
	}

	@Test
	void opensStatisticsPages() throws Exception {
		for (String page : new String[] { "main", "stamp", "customer", "coupon" }) {
			mvc.perform(get("/frt/statistics/" + page + "/view").param("service", "S0001")).andExpect(view().name("frt/statistics/" + page));
		}
	}

	@Test
	void mainCountsTodaysSpinsCustomersAndCoupons() throws Exception {
		// Other spins at this store may already be counted, so the count is read before the spin
		// and compared by difference.
		int before = read("main", "$.result.stpAccuCnt");
		spin();
		// Expects exactly one more spin, which holds only if no other spin reaches this store in
		// between.
		statistics("main").andExpect(jsonPath("$.result.stpAccuCnt").value(before + 1)).andExpect(jsonPath("$.result.useCustCnt", greaterThan(0)))
				.andExpect(jsonPath("$.result.cpnIsuCnt", greaterThan(0))).andExpect(jsonPath("$.result.dayStpAccuList.length()").value(7));
	}

	@Test
	void stampComparesWithYesterday() throws Exception {
		spin();
		statistics("stamp").andExpect(jsonPath("$.result.upAndDownCd").value("1")).andExpect(jsonPath("$.result.avgStpAccuCnt", greaterThan(0)))
				.andExpect(jsonPath("$.result.monthStpAccuList.length()").value(6));
	}

	@Test
	void customerSplitsMonthsIntoNewAndOldCustomers() throws Exception {
		spin();
		String res = statistics("customer").andExpect(jsonPath("$.result.m3NewUseCustCnt", greaterThan(0)))
				.andExpect(jsonPath("$.result.monthUseCustList.length()").value(6)).andReturn().getResponse().getContentAsString();
		// The monthly counts are strings, so they are parsed. The current month at index 5 must
		// equal its new customers plus its returning ones.
		int all = Integer.parseInt(JsonPath.read(res, "$.result.monthUseCustList[5].cnt1"));
		int added = Integer.parseInt(JsonPath.read(res, "$.result.monthUseCustList[5].cnt2"));
		int old = Integer.parseInt(JsonPath.read(res, "$.result.monthUseCustList[5].cnt3"));
		assertTrue(added > 0 && all == added + old);
	}

	@Test
	void couponPassesCouponServerFigures() throws Exception {
		spin();
		statistics("coupon").andExpect(jsonPath("$.result.cpnIsuCnt", greaterThan(0))).andExpect(jsonPath("$.result.monthCpnList.length()").value(6));
		// a store of no roulette issued none of them
		mvc.perform(post("/frt/statistics/coupon", "{\"service\":\"S0001\",\"merchant\":\"T" + unique() + "\"}")).andExpect(jsonPath("$.result.totCpnIsuCnt").value(0));
	}
}
