/*
 * Exercises the customer endpoints under /fcm/cust through the web layer, seeding each case with
 * fresh customers built straight through the card and common services. customer() registers a
 * random customer, gives it the demo card and optionally stamps it. call() adds the demo key to
 * every body and requires HTTP 200, so each test asserts only on the JSON result. The tests cover
 * function listing, coupon listing across two functions, and the condition filter over a
 * colon-separated ID list.
 */
package com.sytadex.biz.fcm;

import static org.hamcrest.Matchers.contains;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.ResultActions;

import com.sytadex.WebTestSupport;
import com.sytadex.biz.card.CardService;
import com.sytadex.biz.common.CommonService;
import com.sytadex.common.util.TAData;

class CustomerControllerTest extends WebTestSupport {

	@Autowired
	CardService cardService;

	@Autowired
	CommonService commonService;

	/** A new customer with the demo card S0001FSC0001 (coupon CP0001 at 10 stamps), stamped accuCnt times at the demo store. */
	String customer(int accuCnt) {
		// A random ID keeps each call's customer apart from every other customer in the shared
		// data, so counts asserted on it start from nothing.
		String id = "cust-" + UUID.randomUUID();
		commonService.registCustomer("DEMOKEY0001", id, "FSC");
		// The FSC service info returned here is the first argument both card calls below take.
		TAData service = commonService.checkService("DEMOKEY0001", "FSC");
		TAData params = new TAData();
		params.set("key", "DEMOKEY0001");
		params.set("service", "S0001");
		params.set("id", id);
		params.set("funckey", "S0001FSC0001");
		cardService.addStampCardInfo(service, params);
		// With zero (or a negative count) no accumulation call is made, so the card exists with no
		// stamps; the "none" customer in conditionKeepsTheCustomersThatMeetIt relies on this.
		if (accuCnt > 0) {
			params.set("merchant", "V0000010001000001");
			params.set("stamp", "ST0001");
			params.set("accuDivCd", "1");
			// The same params object is reused, so the key, service, id and funckey set for the
			// card carry over into the accumulation.
			params.set("accuCnt", accuCnt);
			cardService.accumulateStampCard(service, params);
		}
		return id;
	}

	ResultActions call(String path, String json) throws Exception {
		// The key is spliced in as the first JSON field, so json must be one or more
		// comma-separated fields with no braces, e.g. "id":"x" becomes
		// {"key":"DEMOKEY0001","id":"x"}.
		return mvc.perform(post("/fcm/cust" + path, "{\"key\":\"DEMOKEY0001\"," + json + "}")).andExpect(status().isOk());
	}

	@Test
	void listsTheCustomersFunctions() throws Exception {
		String id = customer(2);
		call("/function/list", "\"id\":\"" + id + "\",\"functions\":[{\"function\":\"FSC\"}]")
				.andExpect(jsonPath("$.result.count").value(1))
				.andExpect(jsonPath("$.result.custFunctionList[0].key").value("S0001FSC0001"))
				.andExpect(jsonPath("$.result.custFunctionList[0].function").value("FSC"))
				.andExpect(jsonPath("$.result.custFunctionList[0].accuCount").value("2"))
				.andExpect(jsonPath("$.result.custFunctionList[0].mcntName").value("Demo Brand"));
	}

	@Test
	void listsTheCustomersCoupons() throws Exception {
		// Ten stamps bring the demo card to its coupon threshold, which is why CP0001 is the first
		// coupon expected below.
		String id = customer(10);
		// and the demo rally's coupon at its first stamp (its name as the management examples may have changed it)
		String rally = "{\"key\":\"DEMOKEY0001\",\"id\":\"" + id + "\",\"funckey\":\"S0001FSR0002\",\"merchant\":\"V0000010001000001\"}";
		mvc.perform(post("/fsr/stamprally/simple", rally)).andExpect(status().isOk());
		mvc.perform(api(put("/fsr/addstamp/merchant"), rally)).andExpect(status().isOk());
		// Both functions are asked for, so count 2 means one FSC coupon and one FSR coupon, with
		// the FSC one listed first.
		call("/coupon/list", "\"id\":\"" + id + "\",\"functions\":[{\"function\":\"FSC\"},{\"function\":\"FSR\"}]").andExpect(jsonPath("$.result.count").value(2))
				.andExpect(jsonPath("$.result.custCouponList[0].code").value("CP0001"))
				.andExpect(jsonPath("$.result.custCouponList[0].function").value("FSC"))
				.andExpect(jsonPath("$.result.custCouponList[1].code").value("S0001FSR0002001"))
				.andExpect(jsonPath("$.result.custCouponList[1].name").value(jdbc.queryForObject("SELECT CPN_NM FROM CPN_INFO WHERE CPN_CD = 'S0001FSR0002001'", String.class)));
	}

	@Test
	void conditionKeepsTheCustomersThatMeetIt() throws Exception {
		String none = customer(0), two = customer(2), three = customer(3);
		// The double colon leaves an empty entry between two and three; the first call still
		// expects count 3, so an empty entry adds no customer.
		String ids = "\"custIds\":\"" + none + ":" + two + "::" + three + "\"";
		call("/condition", ids).andExpect(jsonPath("$.result.count").value(3));
		// Minimum and maximum both 2 keep only the two-stamp customer; contains requires the ID
		// list to be exactly that one entry.
		call("/condition", ids + ",\"minAccuCnt\":\"2\",\"maxAccuCnt\":\"2\"").andExpect(jsonPath("$.result.custList[*].id").value(contains(two)));
		// With the demo store given and a minimum of 3, the two-stamp customer drops out and only
		// the three-stamp one is left.
		call("/condition", ids + ",\"merchant\":\"V0000010001000001\",\"minAccuCnt\":\"3\"").andExpect(jsonPath("$.result.custList[*].id").value(contains(three)));
		// The test expects this type and detailType pair to select only the customer who was never
		// stamped.
		call("/condition", ids + ",\"type\":\"1\",\"detailType\":\"2\"").andExpect(jsonPath("$.result.custList[*].id").value(contains(none)));
	}
}
