/*
 * Covers the card management endpoints under /fsc/manage: registering and modifying brand card
 * requests, looking up made cards by their unique keys, and listing merchants, cards, customers
 * and download requests. request builds a complete request body from a card name plus comma-led
 * extra fields, and register posts it with one coupon and returns the new reqNo. Some tests work
 * on their own new requests, while the others read or change the demo requests DEMOFSCREQ0001 and
 * DEMOFSCREQ0002. The modification test turns CARD2's coupon setting on and then off again,
 * leaving cpiYn N. Refused requests are checked through resCd.
 */
package com.sytadex.biz.card;

import static org.hamcrest.Matchers.greaterThanOrEqualTo;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import com.jayway.jsonpath.JsonPath;
import com.sytadex.WebTestSupport;
import com.sytadex.biz.common.CommonService;

/** Brand card requests and the demo cards of data.sql: S0001FSC0001 (request DEMOFSCREQ0001) and S0001FSC0002 (DEMOFSCREQ0002). */
class CardManageControllerTest extends WebTestSupport {

	/**
	 * Has no braces or comma, so it can be placed first in a body.
	 */
	static final String KEY = "\"key\":\"DEMOKEY0001\"";
	/**
	 * One coupon at stamp position 5 with validType 2 and 30 days; CardControllerTest reuses it
	 * with a different position.
	 */
	static final String COUPON = "{\"name\":\"Free tea\",\"position\":\"5\",\"typCd\":\"1\",\"imageUrl\":\"i\",\"detailImageUrl\":\"d\",\"validType\":\"2\",\"validDay\":\"30\"}";

	@Autowired
	CommonService commonService;

	/** A request's fields as the demo store card S0001FSC0002 has them, then {@code more}. */
	static String request(String cardName, String more) {
		// more must be empty or start with a comma; count 5 and a daily limit of 3 match the demo
		// store card.
		return "{" + KEY + ",\"brandId\":\"V0000010001\",\"cardName\":\"" + cardName + "\",\"cardValidType\":\"0\",\"count\":\"5\","
				+ "\"dayAccuLimitYn\":\"Y\",\"dayAccuCount\":\"3\",\"reqId\":\"demo-client\",\"tmplNo\":\"1\",\"pageLinkUrl\":\"http://x\","
				+ "\"benefit\":\"A cookie for 2 stamps\"" + more + "}";
	}

	ResultActions call(String path, String json) throws Exception {
		// Every call here goes to a path under /fsc/manage, and json must be the whole body, key
		// included.
		return mvc.perform(post("/fsc/manage" + path, json));
	}

	String register(String cardName) throws Exception {
		// Fails unless the registration answers 200, then returns the reqNo from the result.
		String body = call("/brandcard/requests", request(cardName, ",\"cpiYn\":\"N\",\"coupons\":[" + COUPON + "]"))
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
		return JsonPath.read(body, "$.result.reqNo");
	}

	@Test
	void registersARequest() throws Exception {
		String reqNo = register("My card");
		// A new request has statCd 1, and the coupon position sent as "5" comes back as the number
		// 5.
		call("/brandcard/requests/detail", "{" + KEY + ",\"reqNo\":\"" + reqNo + "\"}").andExpect(jsonPath("$.result.statCd").value("1"))
				.andExpect(jsonPath("$.result.cardName").value("My card")).andExpect(jsonPath("$.result.brandName").value("Demo Brand"))
				.andExpect(jsonPath("$.result.coupons[0].name").value("Free tea")).andExpect(jsonPath("$.result.coupons[0].position").value(5));
		// A request without a coupons field is accepted as well.
		call("/brandcard/requests", request("No coupons", ",\"cpiYn\":\"N\"")).andExpect(status().isOk());
	}

	@Test
	void modifiesARequestInProgress() throws Exception {
		String reqNo = register("Old name");
		// The PUT replaces the name, turns the cpi coupon on and sends an empty coupons list, so
		// the detail shows no coupons.
		mvc.perform(api(MockMvcRequestBuilders.put("/fsc/manage/brandcard/requests"), request("New name", ",\"reqNo\":\"" + reqNo
				+ "\",\"cpiYn\":\"Y\",\"cpiCd\":\"1\",\"cpiBenefitCd\":\"1\",\"cpiCpnNm\":\"Thanks\",\"cpiCpnImgUrl\":\"i\",\"cpiCpnImgDtlUrl\":\"d\","
				+ "\"cpiCpnValidType\":\"0\",\"coupons\":[]"))).andExpect(status().isOk());
		call("/brandcard/requests/detail", "{" + KEY + ",\"reqNo\":\"" + reqNo + "\"}").andExpect(jsonPath("$.result.cardName").value("New name"))
				.andExpect(jsonPath("$.result.cpiCpnNm").value("Thanks")).andExpect(jsonPath("$.result.coupons.length()").value(0));
	}

	@Test
	void listsTheBrandsRequests() throws Exception {
		String reqNo = register("Listed card");
		// The brand's list holds the new request and the made card S0001FSC0001.
		call("/brandcard/requests/list", "{" + KEY + ",\"brandId\":\"V0000010001\"}").andExpect(jsonPath("$.result.list[*].reqNo").value(hasItem(reqNo)))
				.andExpect(jsonPath("$.result.list[?(@.funcKey == 'S0001FSC0001')].cardName").value(hasItem("Demo stamp card")));
	}

	@Test
	void showsAMadeCardByItsUniqueKey() throws Exception {
		// A made card can be found by cardUniqueKey; the detail returns its request, its card key,
		// its 10-stamp count and its coupon.
		call("/brandcard/requests/detail", "{" + KEY + ",\"cardUniqueKey\":\"DEMOCARD01\"}").andExpect(jsonPath("$.result.reqNo").value("DEMOFSCREQ0001"))
				.andExpect(jsonPath("$.result.funcKey").value("S0001FSC0001")).andExpect(jsonPath("$.result.count").value(10))
				.andExpect(jsonPath("$.result.coupons[0].code").value("CP0001"));
	}

	@Test
	void listsTheMerchantsOfACard() throws Exception {
		// The card's first merchant is the demo store, with its manager account.
		call("/brandcard/merchants/list", "{" + KEY + ",\"funcKey\":\"S0001FSC0001\"}").andExpect(jsonPath("$.result.list[0].id").value("V0000010001000001"))
				.andExpect(jsonPath("$.result.list[0].accountId").value("manager@demo.test"));
	}

	@Test
	void findsTheFunctionKeyOfAUniqueKey() throws Exception {
		// The unique key DEMOCARD02 resolves to the demo store card.
		call("/infos/key", "{" + KEY + ",\"unique\":\"DEMOCARD02\"}").andExpect(jsonPath("$.result.funcKey").value("S0001FSC0002"))
				.andExpect(jsonPath("$.result.cardName").value("Demo store card"));
	}

	@Test
	void listsTheCardsOfAMerchant() throws Exception {
		// The merchant's card list includes the demo store card.
		call("/merchant/stampcard/list", "{" + KEY + ",\"merchant\":\"V0000010001000001\"}")
				.andExpect(jsonPath("$.result.list[*].funcKey").value(hasItem("S0001FSC0002")));
	}

	@Test
	void listsTheCardsCustomers() throws Exception {
		String id = "mng-" + UUID.randomUUID();
		// The detail call adds the card to a new customer, so the card's customer list must
		// contain that id; with 1000 rows per page the test expects one page.
		mvc.perform(post("/fsc/stampcard/detail", "{" + KEY + ",\"id\":\"" + id + "\",\"funckey\":\"S0001FSC0002\"}")).andExpect(status().isOk());
		call("/userinfo/list", "{" + KEY + ",\"funckey\":\"S0001FSC0002\",\"pageNo\":1,\"pageCount\":1000}")
				.andExpect(jsonPath("$.result.totalCount").value(greaterThanOrEqualTo(1))).andExpect(jsonPath("$.result.totalPage").value(1))
				.andExpect(jsonPath("$.result.list[?(@.id == '" + id + "')].funcNm").value(hasItem("Demo store card")));
	}

	@Test
	void recordsAndListsDownloadRequests() throws Exception {
		String regId = "mng-" + UUID.randomUUID();
		// The regId is new, so exactly one download record is listed for it, with id FSC-100 and
		// status "1".
		call("/userinfo/download", "{" + KEY + ",\"funckey\":\"S0001FSC0002\",\"regId\":\"" + regId + "\"}").andExpect(status().isOk());
		call("/userinfo/download/list", "{" + KEY + ",\"regId\":\"" + regId + "\",\"pageNo\":1,\"pageCount\":10}")
				.andExpect(jsonPath("$.result.totalCount").value(1)).andExpect(jsonPath("$.result.list[0].id").value("FSC-100"))
				.andExpect(jsonPath("$.result.list[0].funcNm").value("Demo store card")).andExpect(jsonPath("$.result.list[0].status").value("1"));
	}

	@Test
	void modifyingAMadeCardTurnsItsCpiCouponOnAndOff() throws Exception {
		// Turns the cpi coupon on with validType 2 and a 30-day limit.
		String cpiOn = ",\"reqNo\":\"DEMOFSCREQ0002\",\"cpiYn\":\"Y\",\"cpiCd\":\"1\",\"cpiBenefitCd\":\"1\",\"cpiCpnNm\":\"Thanks\",\"cpiCpnImgUrl\":\"i\","
				+ "\"cpiCpnImgDtlUrl\":\"d\",\"cpiCpnValidType\":\"2\",\"cpiCpnLimitDays\":\"30\",\"coupons\":[]";
		mvc.perform(api(MockMvcRequestBuilders.put("/fsc/manage/brandcard/requests"), request("Demo store card", cpiOn))).andExpect(status().isOk());
		call("/brandcard/requests/detail", "{" + KEY + ",\"reqNo\":\"DEMOFSCREQ0002\"}").andExpect(jsonPath("$.result.cpiYn").value("Y"))
				.andExpect(jsonPath("$.result.cpiCpnNm").value("Thanks")).andExpect(jsonPath("$.result.cpiCpnLimitDays").value("30"));
		// Turning it off clears cpiCpnNm, and an empty coupons list still leaves CARD2's coupon
		// CP0002 in place.
		mvc.perform(api(MockMvcRequestBuilders.put("/fsc/manage/brandcard/requests"),
				request("Demo store card", ",\"reqNo\":\"DEMOFSCREQ0002\",\"cpiYn\":\"N\",\"coupons\":[]"))).andExpect(status().isOk());
		call("/brandcard/requests/detail", "{" + KEY + ",\"reqNo\":\"DEMOFSCREQ0002\"}").andExpect(jsonPath("$.result.cpiYn").value("N"))
				.andExpect(jsonPath("$.result.cpiCpnNm").doesNotExist()).andExpect(jsonPath("$.result.coupons[0].code").value("CP0002"));
		// Leaving the coupons field out also keeps CP0002.
		mvc.perform(api(MockMvcRequestBuilders.put("/fsc/manage/brandcard/requests"),
				request("Demo store card", ",\"reqNo\":\"DEMOFSCREQ0002\",\"cpiYn\":\"N\""))).andExpect(status().isOk());
		call("/brandcard/requests/detail", "{" + KEY + ",\"reqNo\":\"DEMOFSCREQ0002\"}").andExpect(jsonPath("$.result.coupons[0].code").value("CP0002"));
	}

	@Test
	void refusesBadRequests() throws Exception {
		// An empty card name answers HTTP 500 with WS01, and an unknown brand gets the resCd
		// "[brandId]".
		call("/brandcard/requests", request("", ",\"cpiYn\":\"N\",\"coupons\":[]")).andExpect(status().isInternalServerError())
				.andExpect(jsonPath("$.resCd").value("WS01"));
		call("/brandcard/requests", request("X", ",\"cpiYn\":\"N\",\"coupons\":[]").replace("V0000010001", "V9999999999"))
				.andExpect(jsonPath("$.resCd").value("[brandId]"));
		// An unknown key gets C002, an unknown reqNo or a list without brandId gets ER01, and an
		// unknown unique key gets SC03.
		call("/brandcard/requests", request("X", ",\"cpiYn\":\"N\",\"coupons\":[]").replace("DEMOKEY0001", "NOKEY")).andExpect(jsonPath("$.resCd").value("C002"));
		call("/brandcard/requests/detail", "{" + KEY + ",\"reqNo\":\"none\"}").andExpect(jsonPath("$.resCd").value("ER01"));
		call("/brandcard/requests/list", "{" + KEY + "}").andExpect(jsonPath("$.resCd").value("ER01"));
		call("/infos/key", "{" + KEY + ",\"unique\":\"none\"}").andExpect(jsonPath("$.resCd").value("SC03"));
	}
}
