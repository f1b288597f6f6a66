/*
 * Tests the roulette-request management API: registering a request, listing, reading and modifying
 * requests, and adding stores, plus the result codes that validation returns. request() builds a
 * complete body around a name, optional extra fields and any number of coupons made from COUPON.
 * register() posts one and returns its reqNo for later calls. Requests made here have not become
 * roulettes. Demo request DEMOFRTREQ0003 has, and it maps to funcKey S0001FRT0003 and unique key
 * DEMOROUL03; only a request like it accepts store changes.
 */
package com.sytadex.biz.roulette;

import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import com.jayway.jsonpath.JsonPath;
import com.sytadex.WebTestSupport;

class RouletteManageControllerTest extends WebTestSupport {

	/**
	 * The first %s is the coupon name. The second is the prize rate, left unquoted so the rate
	 * goes out as a JSON number.
	 */
	static final String COUPON = "{\"name\":\"%s\",\"imageUrl\":\"i\",\"detailImageUrl\":\"d\",\"prizeRate\":%s,\"allIssueLimitYn\":\"N\","
			+ "\"dayIssueLimitYn\":\"N\",\"issueDivCd\":\"0\",\"validDay\":\"30\",\"isuCount\":1}";

	static String request(String extra, String name, String... coupons) {
		// extra goes after reqId and must begin with a comma; the coupons are joined with commas
		// into the array.
		return "{\"key\":\"DEMOKEY0001\",\"brandId\":\"V0000010001\",\"roulName\":\"" + name + "\",\"roulValidType\":\"0\","
				+ "\"pageLinkUrl\":\"http://x/r/\",\"tmplNo\":\"1\",\"prizeDivCd\":\"R\",\"duplDivCd\":\"9\",\"reqId\":\"demo-client\""
				+ extra + ",\"coupons\":[" + String.join(",", coupons) + "]}";
	}

	String register(String name) throws Exception {
		String body = mvc.perform(post("/frt/manage/stamproulette/requests", request("", name, COUPON.formatted("c1", 10))))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		// The reqNo comes only from the response, so later steps must use this returned value.
		return JsonPath.read(body, "$.result.reqNo");
	}

	ResultActions put(String json) throws Exception {
		return mvc.perform(api(MockMvcRequestBuilders.put("/frt/manage/stamproulette/requests"), json));
	}

	ResultActions detail(String field, String value) throws Exception {
		// One field name serves both lookups, either by reqNo or by roulUniqueKey.
		return mvc.perform(post("/frt/manage/stamproulette/requests/detail", "{\"key\":\"DEMOKEY0001\",\"" + field + "\":\"" + value + "\"}"));
	}

	@Test
	void registersRequest() throws Exception {
		mvc.perform(post("/frt/manage/stamproulette/requests", request("", "Spring", COUPON.formatted("c1", 10))))
				.andExpect(jsonPath("$.resCd").value("0000")).andExpect(jsonPath("$.result.reqNo").isNotEmpty());
	}

	@Test
	void listsRequestsOfBrand() throws Exception {
		String reqNo = register("Listed");
		// The list holds the request just made, and the demo roulette's entry carries its roulette
		// URL.
		mvc.perform(post("/frt/manage/stamproulette/requests/list", "{\"key\":\"DEMOKEY0001\",\"brandId\":\"V0000010001\"}"))
				.andExpect(jsonPath("$.result.list[*].reqNo", hasItem(reqNo)))
				.andExpect(jsonPath("$.result.list[?(@.funcKey == 'S0001FRT0001')].roulUrl", hasItem("http://127.0.0.1:8080/roulette/DEMOROUL01")));
	}

	@Test
	void readsRequestDetail() throws Exception {
		String reqNo = register("Detailed");
		// The prize rate goes in as the number 10 and comes back as the string "10".
		detail("reqNo", reqNo).andExpect(jsonPath("$.result.roulName").value("Detailed"))
				.andExpect(jsonPath("$.result.brandName").value("Demo Brand")).andExpect(jsonPath("$.result.coupons[0].prizeRate").value("10"));
		detail("roulUniqueKey", "DEMOROUL01").andExpect(jsonPath("$.result.funcKey").value("S0001FRT0001"))
				.andExpect(jsonPath("$.result.coupons[0].code").value("FRTDEMO01"));
	}

	@Test
	void modifiesRequestReplacingItsCoupons() throws Exception {
		String reqNo = register("Before");
		// A modify sends the full coupon list, which replaces the request's coupons: one before,
		// two after.
		put(request(",\"reqNo\":\"" + reqNo + "\"", "After", COUPON.formatted("n1", 5), COUPON.formatted("n2", 7)))
				.andExpect(jsonPath("$.resCd").value("0000"));
		detail("reqNo", reqNo).andExpect(jsonPath("$.result.roulName").value("After"))
				.andExpect(jsonPath("$.result.coupons[1].name").value("n2")).andExpect(jsonPath("$.result.coupons.length()").value(2));
	}

	@Test
	void addsMerchantToMadeRoulette() throws Exception {
		mvc.perform(post("/frt/manage/stamproulette/merchants",
				"{\"key\":\"DEMOKEY0001\",\"reqNo\":\"DEMOFRTREQ0003\",\"action\":\"A\",\"stores\":[{\"id\":\"V0000010001000001\"}]}"))
				.andExpect(jsonPath("$.resCd").value("0000"));
	}

	@Test
	void listsMerchantsOfRoulette() throws Exception {
		// Runs the add step first, so the store is attached whatever order the tests run in.
		addsMerchantToMadeRoulette();
		mvc.perform(post("/frt/manage/stamproulette/merchants/list", "{\"key\":\"DEMOKEY0001\",\"funcKey\":\"S0001FRT0003\"}"))
				.andExpect(jsonPath("$.result.list[0].id").value("V0000010001000001"))
				.andExpect(jsonPath("$.result.list[0].name").value("Demo Store"));
	}

	@Test
	void modifiesMadeRouletteAndItsCouponsBySequence() throws Exception {
		// The replace turns duplDivCd "9" into "1", the only "9" value in the body, and duplDivCnt
		// 3 goes with it.
		put(request(",\"reqNo\":\"DEMOFRTREQ0003\",\"duplDivCnt\":\"3\"", "Managed", COUPON.formatted("Cookie+", 50)).replace("\"9\"", "\"1\""))
				.andExpect(jsonPath("$.resCd").value("0000"));
		detail("roulUniqueKey", "DEMOROUL03").andExpect(jsonPath("$.result.roulName").value("Managed"))
				.andExpect(jsonPath("$.result.coupons[0].name").value("Cookie+")).andExpect(jsonPath("$.result.duplDivCd").value("1"));
	}

	@Test
	void rejectsInvalidRequestsWithTheirCodes() throws Exception {
		String ok = request("", "Bad", COUPON.formatted("c", 1));
		// Each case changes one field of a valid body. Removing "prizeRate":1 needs the rate of 1
		// that this coupon uses, and an unknown brand's resCd is "[brandId]" rather than a code.
		String[][] cases = { { ok.replace("DEMOKEY0001", "NOKEY"), "C002" }, { ok.replace("\"brandId\":\"V0000010001\",", ""), "WS00" },
				{ ok.replace("\"roulValidType\":\"0\"", "\"roulValidType\":\"7\""), "WT02" },
				{ ok.replace("\"roulValidType\":\"0\"", "\"roulValidType\":\"1\",\"roulValidDate\":\"20200101\",\"roulValidTime\":\"1200\""), "WT07" },
				{ ok.replace("\"pageLinkUrl\":\"http://x/r/\",", ""), "ER01" }, { ok.replace("\"prizeRate\":1,", ""), "WT29" },
				{ ok.replace("V0000010001", "V9999999999"), "[brandId]" } };
		for (String[] c : cases) {
			mvc.perform(post("/frt/manage/stamproulette/requests", c[0])).andExpect(status().isInternalServerError())
					.andExpect(jsonPath("$.resCd").value(c[1]));
		}
	}

	@Test
	void managesMerchantsOnlyOfMadeRoulettesWithKnownAction() throws Exception {
		String reqNo = register("Not made");
		// A registered request that is not yet a roulette and an action other than A both fail
		// with ER01.
		for (String json : new String[] { "\"reqNo\":\"" + reqNo + "\",\"action\":\"A\"", "\"reqNo\":\"DEMOFRTREQ0003\",\"action\":\"X\"" }) {
			mvc.perform(post("/frt/manage/stamproulette/merchants", "{\"key\":\"DEMOKEY0001\"," + json + ",\"stores\":[{\"id\":\"V0000010001000001\"}]}"))
					.andExpect(status().isInternalServerError()).andExpect(jsonPath("$.resCd").value("ER01"));
		}
	}
}
