/*
 * Tests the card statistics screens by reading each screen's JSON figures, posting stamps for a
 * brand-new customer at the demo store, and reading the figures again. Stamps from other tests may
 * already be counted, so each test asserts only the difference between the two readings. figures()
 * fetches a screen's body, figure() pulls one number out of it, and stamp() adds the stamps. Each
 * counting test follows the same order: read, stamp, read.
 */
package com.sytadex.biz.card;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import com.jayway.jsonpath.JsonPath;
import com.sytadex.WebTestSupport;

/** The figures are read before and after stamps of a new customer at the demo store (stamps of other tests may exist). */
class CardStatisticsControllerTest extends WebTestSupport {

	/**
	 * Limits every statistics call to the demo service and store, the same merchant that stamp()
	 * credits, so the new stamps land inside the counted scope.
	 */
	static final String SCOPE = "{\"service\":\"S0001\",\"merchant\":\"V0000010001000001\"}";

	String figures(String job) throws Exception {
		// Fails unless the call answers 200, and returns the raw body so several figures can be
		// read from one call without asking again.
		return mvc.perform(post("/fsc/statistics/" + job, SCOPE)).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
	}

	int figure(String json, String name) {
		// The cast to Object makes String.valueOf take the Object overload, so a figure parses
		// whether JsonPath returns it as a number or as a string. The name may carry array indexes
		// or length(), as the customer test uses.
		return Integer.parseInt(String.valueOf((Object) JsonPath.read(json, "$.result." + name)));
	}

	/** A new customer's stamps on the demo brand card at the demo store (10 issue its coupon). */
	void stamp(int count) throws Exception {
		// The random UUID in the id makes every call a new customer, which is why the customer
		// counts below rise by exactly one per call.
		mvc.perform(api(MockMvcRequestBuilders.put("/fsc/addstamp/merchant"), "{\"key\":\"DEMOKEY0001\",\"id\":\"st-" + UUID.randomUUID()
				+ "\",\"funckey\":\"S0001FSC0001\",\"merchant\":\"V0000010001000001\",\"accuCnt\":" + count + "}")).andExpect(status().isOk());
	}

	@Test
	void opensThePages() throws Exception {
		// Each page's view name mirrors its URL segment, so one loop covers all four.
		for (String page : new String[] {"main", "stamp", "customer", "coupon"}) {
			mvc.perform(get("/fsc/statistics/" + page + "/view").param("service", "S0001")).andExpect(status().isOk())
					.andExpect(view().name("fsc/statistics/" + page));
		}
	}

	@Test
	void mainCountsTodaysStampsAndCustomers() throws Exception {
		String before = figures("main");
		stamp(2);
		String after = figures("main");
		// For example, 4 stamps before plus the 2 just posted must read 6 after; the single new
		// customer adds 1 to the user count.
		assertEquals(figure(before, "stpAccuCnt") + 2, figure(after, "stpAccuCnt"));
		assertEquals(figure(before, "useCustCnt") + 1, figure(after, "useCustCnt"));
		// The daily list covers seven days regardless of how many days have stamps.
		mvc.perform(post("/fsc/statistics/main", SCOPE)).andExpect(jsonPath("$.result.dayStpAccuList.length()").value(7));
	}

	@Test
	void stampCountsTodaysStampsByTimeOfDay() throws Exception {
		String before = figures("stamp");
		stamp(3);
		String after = figures("stamp");
		assertEquals(figure(before, "stpAccuCnt") + 3, figure(after, "stpAccuCnt"));
		// All of today's stamps fall into exactly one of the four time-of-day zones, so the zones
		// must add up to the total.
		int zones = figure(after, "mningStpAccuCnt") + figure(after, "noonStpAccuCnt") + figure(after, "eningStpAccuCnt") + figure(after, "nightStpAccuCnt");
		assertEquals(figure(after, "stpAccuCnt"), zones);
		// Only checked after stamping, when today has just gained stamps.
		assertEquals("1", JsonPath.read(after, "$.result.upAndDownCd"));
		// The stamp screen carries six monthly entries and seven day-of-week averages.
		mvc.perform(post("/fsc/statistics/stamp", SCOPE)).andExpect(jsonPath("$.result.monthStpAccuList.length()").value(6))
				.andExpect(jsonPath("$.result.dayAvgStpAccuList.length()").value(7));
	}

	@Test
	void customerCountsNewCustomers() throws Exception {
		String before = figures("customer");
		stamp(1);
		String after = figures("customer");
		// The one new customer must show up in every customer figure: the totals, the new-customer
		// count, the c2 count and the last monthly entry.
		assertEquals(figure(before, "m3TotUseCustCnt") + 1, figure(after, "m3TotUseCustCnt"));
		assertEquals(figure(before, "m3NewUseCustCnt") + 1, figure(after, "m3NewUseCustCnt"));
		assertEquals(figure(before, "c2UseCustCnt") + 1, figure(after, "c2UseCustCnt"));
		assertEquals(6, figure(after, "monthUseCustList.length()"));
		// Index 5 is the last of the six monthly entries, the one that grows with the new
		// customer.
		assertEquals(figure(before, "monthUseCustList[5].cnt2") + 1, figure(after, "monthUseCustList[5].cnt2"));
	}

	@Test
	void couponCountsIssuedCoupons() throws Exception {
		String before = figures("coupon");
		// Ten stamps on the demo card issue its coupon, so both coupon counts must rise by one.
		stamp(10);
		String after = figures("coupon");
		assertEquals(figure(before, "cpnIsuCnt") + 1, figure(after, "cpnIsuCnt"));
		assertEquals(figure(before, "totCpnIsuCnt") + 1, figure(after, "totCpnIsuCnt"));
		assertEquals(6, figure(after, "monthCpnList.length()"));
	}
}
