/*
 * Drives the service-kit pages and JSON calls under /fcm/skit against links made directly by
 * GatewayService.generateUnique, then checks the rendered view and model and the link history row
 * the calls update. link() makes one link per test for a fresh user, either to a store or straight
 * to a card. page() opens a GET with the link ID as uid and requires 200, while call() posts to
 * /fcm/skit/main with no status check. The OTP flow needs an order: the OTP PUT, then /otp/result,
 * which answers an authKey and the offered cards, then /action with that key and one of those
 * cards.
 */
package com.sytadex.biz.fcm;

import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasEntry;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.ResultActions;

import com.jayway.jsonpath.JsonPath;
import com.sytadex.WebTestSupport;
import com.sytadex.common.util.TAData;

/**
 * The service-kit pages and calls on a link made by the gateway statements. The demo store V0000010001000001 takes part in
 * the brand card S0001FSC0001 (where its stamp ST0001 is registered) and its own card S0001FSC0002 (data.sql).
 */
class ServiceKitControllerTest extends WebTestSupport {

	/**
	 * Tests use this store where two cards must be offered: otpResult(uid) expects two functions,
	 * and its card page is expected to answer SC05.
	 */
	static final String STORE = "V0000010001000001";
	/**
	 * Brace-less stamp fields spliced into /auth bodies after the uid; StampControllerTest
	 * authenticates these same values to stamp ST0001 at the demo store.
	 */
	static final String STAMP = "\"key\":\"DEMOKEY0001\",\"eq\":\"EQ01\",\"s\":\"101\",\"p\":\"202\",\"c\":\"303\"";

	@Autowired
	GatewayService gatewayService;

	/** A new link for a new customer, to a store or (an ID holding FSC) straight to a card. */
	String link(String merchant) {
		TAData params = new TAData();
		params.set("page", "skit-test");
		params.set("merchant", merchant);
		// A random user per link means each test starts from a customer with no cards, coupons or
		// history.
		params.set("user", "skit-" + UUID.randomUUID());
		TAData linkInfo = new TAData();
		// These link settings go to generateUnique; the linkId it answers is what every page and
		// call passes as uid.
		linkInfo.set("PAGE_DIV_CD", "K");
		linkInfo.set("LINK_URL", "http://127.0.0.1:8080/fcm/skit/taiwan/twm/main");
		return gatewayService.generateUnique(params, "S0001", linkInfo).getString("linkId");
	}

	ResultActions page(String path, String uid) throws Exception {
		return mvc.perform(get("/fcm/skit" + path).param("uid", uid)).andExpect(status().isOk());
	}

	ResultActions call(String path, String json) throws Exception {
		// Unlike page(), no status is required, so tests can assert error codes in the body, such
		// as ER92 for a wrong authKey.
		return mvc.perform(post("/fcm/skit/main" + path, json));
	}

	/**
	 * Tests read LINK_FUNC_KEY, LINK_FUNC_CD, LINK_YN, OTP_CNT and USER_ID from this row to see
	 * what the pages and calls recorded.
	 */
	TAData linkHis(String uid) {
		return gatewayService.getLinkHis(uid);
	}

	@Test
	void baseCardOpensTheLinkedCard() throws Exception {
		String uid = link("S0001FSC0001");
		page("/base/card", uid).andExpect(view().name("fcm/skit/base/card")).andExpect(model().attributeExists("custStampCardInfo"));
		// Opening the card page on a card link records that card as the link's function key.
		assertEquals("S0001FSC0001", linkHis(uid).getString("LINK_FUNC_KEY"));
	}

	@Test
	void mainOpensAgainOnTheSameLink() throws Exception {
		String uid = link(STORE);
		page("/taiwan/twm/main", uid).andExpect(view().name("fcm/skit/taiwan/twm/main")).andExpect(model().attribute("tab", "main"));
		// A second visit on the same link still renders, with an empty coupon list for the new
		// customer.
		page("/taiwan/twm/main", uid).andExpect(model().attribute("couponList", hasSize(0)));
		assertEquals("Y", linkHis(uid).getString("LINK_YN"));
	}

	@Test
	void mainAddsMarketingCouponsOnlyForTheIntegratedCenter() throws Exception {
		String uid = link(STORE);
		page("/taiwan/twm/main", uid);
		// A marketing coupon is registered for the demo brand and its ID read from the JSON
		// answer, then sent to this link's user, whose ID comes from the link history.
		String couponId = JsonPath.read(mvc.perform(post("/fcs/manage/marketingcoupon/registration", "{\"key\":\"DEMOKEY0001\",\"funcName\":\"Skit\","
				+ "\"startDate\":\"20200101\",\"endDate\":\"20991231\",\"issuLimitYn\":\"N\",\"dayIssuLimitYn\":\"N\",\"dupIsuYn\":\"N\","
				+ "\"pinAuthYn\":\"Y\",\"stampAuthYn\":\"Y\",\"cpnDivCd\":\"2\",\"cpnValueInfo\":\"1000\",\"sendDivCd\":\"100\","
				+ "\"coupons\":[{\"name\":\"Coffee\",\"cpnDesc\":\"One cup\",\"imageUrl\":\"http://img/c.png\",\"detailImageUrl\":\"http://img/cd.png\",\"validDay\":\"30\"}],\"brands\":[{\"id\":\"V0000010001\",\"mcntDivCd\":\"1\"}]}"))
				.andReturn().getResponse().getContentAsString(), "$.result.couponId");
		mvc.perform(post("/fcs/coupons", "{\"key\":\"DEMOKEY0001\",\"list\":[{\"couponId\":\"" + couponId + "\",\"userId\":\""
				+ linkHis(uid).getString("USER_ID") + "\",\"sendType\":\"0\"}]}")).andExpect(jsonPath("$.resCd").value("0000"));
		// Without qv the coupon just sent is not listed; only the request with qv set to 2 is
		// expected to show it, as the one FCS coupon with its name and description.
		page("/taiwan/twm/main", uid).andExpect(model().attribute("couponList", hasSize(0)));
		mvc.perform(get("/fcm/skit/taiwan/twm/main").param("uid", uid).param("qv", "2"))
				.andExpect(model().attribute("couponList", contains(allOf(hasEntry("funcCd", "FCS"), hasEntry("name", "Coffee"), hasEntry("description", "One cup")))));
	}

	@Test
	void subShowsTheCardStampedLast() throws Exception {
		String uid = link(STORE);
		// The auth stamps S0001FSC0001, making it the card stamped last, which the sub page with
		// accuSubType 1 then opens on the card view.
		call("/auth", "{\"uid\":\"" + uid + "\"," + STAMP + "}");
		mvc.perform(get("/fcm/skit/taiwan/twm/sub").param("uid", uid).param("accuSubType", "1")).andExpect(view().name("fcm/skit/taiwan/twm/card"))
				.andExpect(model().attribute("accuSubType", "1")).andExpect(model().attributeExists("custStampCardInfo"));
	}

	@Test
	void cardOpensTheLinkedCard() throws Exception {
		page("/taiwan/twm/card", link("S0001FSC0001")).andExpect(view().name("fcm/skit/taiwan/twm/card"))
				.andExpect(model().attribute("accuSubType", "0"));
	}

	@Test
	void cardPromOpensForACardFilledByItsNewCustomerStamp() throws Exception {
		// unique() gives a fresh card key and brand ID so the inserted card cannot clash with the
		// demo data. STAMP_ALL_CNT 1 and NEW_ADD_ACCU_CNT 1 mean the stamp a new customer gets
		// fills the card at once (1 of 1), so the card page turns into card_prom.
		String card = "S0001FSC" + unique();
		jdbc.update("INSERT INTO STAMP_CARD_INFO (FUNC_KEY, SVC_CD, CARD_NM, BRND_ID, INTEG_OP_YN, STAMP_ALL_CNT, BENEFIT_INFO, NEW_ADD_ACCU_CNT)"
				+ " VALUES (?, 'S0001', 'Welcome card', ?, 'Y', 1, 'A gift', 1)", card, "V" + unique());
		page("/taiwan/twm/card", link(card)).andExpect(view().name("fcm/skit/taiwan/twm/card_prom"))
				.andExpect(model().attribute("custStampCardInfo", allOf(hasEntry("CARD_NM", "Welcome card"), hasEntry("BENEFIT_INFO", "A gift"))));
	}

	@Test
	void ucListsUnusableCoupons() throws Exception {
		page("/taiwan/twm/uc", link(STORE)).andExpect(view().name("fcm/skit/taiwan/twm/uc")).andExpect(model().attribute("couponList", hasSize(0)));
	}

	@Test
	void authStampsTheOneCardWhereTheStampIsRegistered() throws Exception {
		String uid = link(STORE);
		// The stamp data resolve to ST0001, registered on S0001FSC0001 only, so the store's two
		// cards narrow to one and the auth type is S, not the M of the OTP flow.
		call("/auth", "{\"uid\":\"" + uid + "\"," + STAMP + "}").andExpect(status().isOk())
				.andExpect(jsonPath("$.result.authType").value("S")).andExpect(jsonPath("$.result.authFuncKey").value("S0001FSC0001"));
		TAData his = linkHis(uid);
		assertEquals("FSC", his.getString("LINK_FUNC_CD"));
		// OTP_CNT holds the count of this auth: 1 here, against the accuCnt of 2 in the OTP test.
		assertEquals(1, his.getInt("OTP_CNT"));
	}

	@Test
	void otpOnAStoreWithTwoCardsLeavesTheChoiceOpen() throws Exception {
		String uid = link(STORE);
		// aprvData is the link ID plus a second comma-separated field. With two cards at the store
		// nothing is chosen yet, so the link keeps the store ID as its function key and accuCnt 2
		// as OTP_CNT.
		mvc.perform(put("/fcm/skit/main/otp").contentType("application/json").content("{\"aprvData\":\"" + uid + ",X\",\"merchant\":\"" + STORE
				+ "\",\"accuCnt\":2}")).andExpect(status().isOk());
		TAData his = linkHis(uid);
		assertEquals(STORE, his.getString("LINK_FUNC_KEY"));
		assertEquals(2, his.getInt("OTP_CNT"));
	}

	/** OTP on the store, its result (both cards), then the customer's choice. */
	String otpResult(String uid) throws Exception {
		return otpResult(uid, STORE, 2);
	}

	/**
	 * cards is how many functions /otp/result must offer, and M marks a choice still to be made;
	 * only the result call is checked, not the OTP PUT before it.
	 */
	String otpResult(String uid, String store, int cards) throws Exception {
		mvc.perform(put("/fcm/skit/main/otp").contentType("application/json").content("{\"aprvData\":\"" + uid + "\",\"merchant\":\"" + store + "\",\"accuCnt\":1}"));
		String body = call("/otp/result", "{\"uid\":\"" + uid + "\"}").andExpect(status().isOk())
				.andExpect(jsonPath("$.result.authType").value("M")).andExpect(jsonPath("$.result.functions", hasSize(cards)))
				.andReturn().getResponse().getContentAsString();
		// The authKey is what /action must be given back for the choice to be accepted.
		return JsonPath.read(body, "$.result.authKey");
	}

	@Test
	void otpResultOffersBothCards() throws Exception {
		String uid = link(STORE);
		String authKey = otpResult(uid);
		// After the result call the function key reads authKey-store-OTP followed by the offered
		// card keys joined with |, e.g. K-V0000010001000001-OTP-S0001FSC0001|S0001FSC0002 for an
		// authKey of K.
		assertEquals(authKey + "-" + STORE + "-OTP-S0001FSC0001|S0001FSC0002", linkHis(uid).getString("LINK_FUNC_KEY"));
	}

	@Test
	void otpResultOffersTheTwentyCardsOfAStore() throws Exception {
		String store = "T" + unique();
		// The loop runs i from 10 to 29, making twenty cards and their store links; all twenty
		// must be offered, and the stored key must end with the last one, FSC29.
		for (int i = 10; i < 30; i++) {
			jdbc.update("INSERT INTO STAMP_CARD_INFO (FUNC_KEY, SVC_CD, CARD_NM, STAMP_ALL_CNT) VALUES (?, 'S0001', 'Store card', 10)", store + "FSC" + i);
			jdbc.update("INSERT INTO MCNT_FUNC_INFO (SVC_CD, MCNT_ID, FUNC_CD, FUNC_KEY) VALUES ('S0001', ?, 'FSC', ?)", store, store + "FSC" + i);
		}
		String uid = link(store);
		otpResult(uid, store, 20);
		assertTrue(linkHis(uid).getString("LINK_FUNC_KEY").endsWith("|" + store + "FSC29"));
	}

	@Test
	void actionStampsTheChosenCard() throws Exception {
		String uid = link(STORE);
		String authKey = otpResult(uid);
		// Choosing S0001FSC0002 replaces the stored offer with that one card key.
		call("/action", "{\"uid\":\"" + uid + "\",\"key\":\"DEMOKEY0001\",\"authKey\":\"" + authKey + "\",\"funcCd\":\"FSC\",\"funcKey\":\"S0001FSC0002\"}")
				.andExpect(status().isOk()).andExpect(jsonPath("$.result.couponList").isArray());
		assertEquals("S0001FSC0002", linkHis(uid).getString("LINK_FUNC_KEY"));
	}

	@Test
	void actionRefusesAWrongKeyAnUnofferedCardAndADoneChoice() throws Exception {
		String uid = link(STORE);
		String authKey = otpResult(uid);
		String action = "{\"uid\":\"" + uid + "\",\"key\":\"DEMOKEY0001\",\"funcCd\":\"FSC\",\"authKey\":\"";
		// The order matters: a wrong key gives ER92, an unoffered card gives SC05 even with the
		// right key, a valid choice passes, and repeating that same choice gives ER92 once the
		// choice is done.
		call("/action", action + "wrong\",\"funcKey\":\"S0001FSC0002\"}").andExpect(jsonPath("$.resCd").value("ER92"));
		call("/action", action + authKey + "\",\"funcKey\":\"S0001FSC9999\"}").andExpect(jsonPath("$.resCd").value("SC05"));
		call("/action", action + authKey + "\",\"funcKey\":\"S0001FSC0001\"}").andExpect(status().isOk());
		call("/action", action + authKey + "\",\"funcKey\":\"S0001FSC0001\"}").andExpect(jsonPath("$.resCd").value("ER92"));
	}

	@Test
	void refusesUnknownLinksAndStoresWithoutOneCard() throws Exception {
		// An unknown link ID is refused with ER92 both on a page and on a call.
		mvc.perform(get("/fcm/skit/taiwan/twm/card").param("uid", "no-such-link")).andExpect(jsonPath("$.resCd").value("ER92"));
		call("/auth", "{\"uid\":\"no-such-link\"," + STAMP + "}").andExpect(jsonPath("$.resCd").value("ER92"));
		// the card page of a store needs exactly one card there
		mvc.perform(get("/fcm/skit/taiwan/twm/card").param("uid", link(STORE))).andExpect(jsonPath("$.resCd").value("SC05"));
		// A store with no card gets the same SC05 as the demo store with two.
		mvc.perform(get("/fcm/skit/taiwan/twm/card").param("uid", link("V0000029999000001"))).andExpect(jsonPath("$.resCd").value("SC05"));
	}
}
