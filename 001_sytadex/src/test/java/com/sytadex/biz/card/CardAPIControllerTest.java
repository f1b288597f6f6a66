/*
 * Drives the stamp-card API end to end for two customer ids that no other test uses, and builds
 * every JSON body by appending comma-led fragments after the demo key. The helpers stack on each
 * other: call wraps the key and extra fields for a /fsc/stampcard path, earn and history use call
 * for CARD1 at the demo store, and coupons and coupon read the customer's coupon list at
 * /fsc/coupon. Each test makes a change and then reads it back, for example 3 stamps earned and 2
 * cancelled leave 1 history row. Refused calls are checked through resCd, not the HTTP status. The
 * customers are separate for each test, but the demo cards and the store are shared rows.
 */
package com.sytadex.biz.card;

import static org.hamcrest.Matchers.endsWith;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import com.jayway.jsonpath.JsonPath;
import com.sytadex.WebTestSupport;

/** New customers a and b per test on the demo cards of data.sql (S0001FSC0001: coupon CP0001 at 10 stamps) at the demo store. */
class CardAPIControllerTest extends WebTestSupport {

	/**
	 * Each fragment starts with a comma so it can follow the key field directly; the card is sent
	 * under the lower-case field name funckey.
	 */
	static final String CARD1 = ",\"funckey\":\"S0001FSC0001\"", STORE = ",\"merchant\":\"V0000010001000001\"";

	/**
	 * JUnit Jupiter makes a new instance for each test method by default, so both ids are new in
	 * every test; b is used only as the receiving side of transfers.
	 */
	final String a = "api-" + UUID.randomUUID(), b = "api-" + UUID.randomUUID();

	/**
	 * The body is always the demo key followed by more, so more must be empty or start with a
	 * comma. For example, call("/add", id(a) + CARD1) sends
	 * {"key":"DEMOKEY0001","id":"api-…","funckey":"S0001FSC0001"} to /fsc/stampcard/add.
	 */
	ResultActions call(String path, String more) throws Exception {
		return mvc.perform(post("/fsc/stampcard" + path, "{\"key\":\"DEMOKEY0001\"" + more + "}"));
	}

	/**
	 * Returns a comma-led id field that can be appended to a body.
	 */
	static String id(String id) {
		return ",\"id\":\"" + id + "\"";
	}

	/**
	 * Only the HTTP status is asserted here; the resCd in the body is not examined.
	 */
	void earn(String id, int count) throws Exception {
		call("/earnstamps", id(id) + CARD1 + STORE + ",\"accuCnt\":" + count).andExpect(status().isOk());
	}

	/**
	 * Always reads the history of CARD1.
	 */
	ResultActions history(String id) throws Exception {
		return call("/history", id(id) + CARD1);
	}

	/** The issue numbers of a customer's usable coupons. */
	String coupons(String id) throws Exception {
		// /fsc/coupon lies outside the stampcard path, so this builds its own body instead of
		// using call, and returns the raw JSON so callers can read more than one issue number.
		return mvc.perform(post("/fsc/coupon", "{\"key\":\"DEMOKEY0001\"" + id(id) + "}")).andReturn().getResponse().getContentAsString();
	}

	/**
	 * Reads index 0, and JsonPath throws when the list is empty, so the caller must first earn
	 * enough stamps for a coupon (10 on CARD1).
	 */
	String coupon(String id) throws Exception {
		return JsonPath.read(coupons(id), "$.result.custCpnList[0].issueNo");
	}

	@Test
	void dummy() throws Exception {
		// Sends an empty body with no key and expects resCd 0000.
		mvc.perform(post("/fsc/dummy", "{}")).andExpect(jsonPath("$.resCd").value("0000"));
	}

	@Test
	void merchantsList() throws Exception {
		// The filter returns an array, hence hasItem; with display N the second call expects an
		// empty list.
		call("/merchants/list", "").andExpect(jsonPath("$.result.stampCardList[?(@.funcKey == 'S0001FSC0001')].brandNm").value(hasItem("Demo Brand")));
		call("/merchants/list", ",\"display\":\"N\"").andExpect(jsonPath("$.result.stampCardList.length()").value(0));
	}

	@Test
	void merchantsDetail() throws Exception {
		// allCount and the coupon position no come back as the strings "10", not numbers.
		call("/merchants/detail", CARD1).andExpect(jsonPath("$.result.cardName").value("Demo stamp card")).andExpect(jsonPath("$.result.allCount").value("10"))
				.andExpect(jsonPath("$.result.couponList[0].code").value("CP0001")).andExpect(jsonPath("$.result.couponList[0].no").value("10"));
	}

	@Test
	void add() throws Exception {
		// Index 0 of the list holds this card because customer a has no other card.
		call("/add", id(a) + CARD1).andExpect(status().isOk());
		call("/list", id(a)).andExpect(jsonPath("$.result.custStampCardList[0].key").value("S0001FSC0001"));
	}

	@Test
	void earnAndCancelStampsAndTheirHistories() throws Exception {
		// Three stamps give three history rows, one row per stamp.
		earn(a, 3);
		history(a).andExpect(jsonPath("$.result.historyList.length()").value(3)).andExpect(jsonPath("$.result.historyList[0].name").value("Demo Store"));
		// Cancelling 2 of the 3 leaves 1 row in the stamp history and puts 2 rows in the cancel
		// history, whose first entry is the store.
		call("/cancelstamps", id(a) + CARD1 + ",\"cancelCnt\":2").andExpect(status().isOk());
		history(a).andExpect(jsonPath("$.result.historyList.length()").value(1));
		call("/cancel/history", id(a) + CARD1).andExpect(jsonPath("$.result.historyList.length()").value(2))
				.andExpect(jsonPath("$.result.historyList[0].id").value("V0000010001000001"));
	}

	@Test
	void useCouponAndCancelTheUse() throws Exception {
		// 10 stamps reach the CP0001 threshold, so exactly one coupon exists for coupon() to read.
		earn(a, 10);
		String issueNo = coupon(a);
		call("/usecoupon", id(a) + CARD1 + STORE + ",\"issueNo\":\"" + issueNo + "\"").andExpect(status().isOk());
		mvc.perform(post("/fsc/coupon", "{\"key\":\"DEMOKEY0001\"" + id(a) + "}")).andExpect(jsonPath("$.result.custCpnList.length()").value(0));
		// Cancelling the use brings back the coupon under the same issue number.
		call("/usecoupon/cancel", id(a) + CARD1 + STORE + ",\"issueNo\":\"" + issueNo + "\"").andExpect(status().isOk());
		mvc.perform(post("/fsc/coupon", "{\"key\":\"DEMOKEY0001\"" + id(a) + "}")).andExpect(jsonPath("$.result.custCpnList[0].issueNo").value(issueNo));
	}

	@Test
	void infoListAndDetail() throws Exception {
		// Lists cards near the given coordinates with sort 2 and picks the demo store's entry by
		// its merchantId.
		call("/info/list", ",\"sort\":\"2\",\"lati\":\"37.5665\",\"longi\":\"126.9780\"")
				.andExpect(jsonPath("$.result.stampCardList[?(@.merchantId == 'V0000010001000001')].merchantNm").value(hasItem("Demo Store")));
		// The response must include a numeric distance computed from the given coordinates.
		call("/info/detail", STORE + ",\"lati\":\"37.5\",\"longi\":\"127.0\"").andExpect(jsonPath("$.result.name").value("Demo Store"))
				.andExpect(jsonPath("$.result.distance").isNumber());
	}

	@Test
	void transferStampsAndTheirHistories() throws Exception {
		earn(a, 3);
		// Moving 2 of a's 3 stamps leaves a with 1 history row and gives b 2 rows.
		call("/transfer/stamps", CARD1 + ",\"fromId\":\"" + a + "\",\"toId\":\"" + b + "\",\"transferCnt\":2").andExpect(status().isOk());
		history(a).andExpect(jsonPath("$.result.historyList.length()").value(1));
		history(b).andExpect(jsonPath("$.result.historyList.length()").value(2));
		// The transfer history is looked up by giver with divCd 1; the coupon transfer test reads
		// its entries with divCd 2.
		call("/transfer/history", ",\"fromId\":\"" + a + "\",\"divCd\":\"1\"").andExpect(jsonPath("$.result.historyList[0].toId").value(b))
				.andExpect(jsonPath("$.result.historyList[0].trsfCnt").value(2)).andExpect(jsonPath("$.result.historyList[0].funcNm").value("Demo stamp card"));
		// The seqNo is converted with toString because JsonPath.read is generic and the field
		// could come back as a string or a number.
		String seqNo = JsonPath.read(call("/history/transfer", id(b) + CARD1).andExpect(jsonPath("$.result.historyList[0].count").value(2))
				.andExpect(jsonPath("$.result.historyList[0].openYn").value("N")).andReturn().getResponse().getContentAsString(),
				"$.result.historyList[0].seqNo").toString();
		// Opening the entry through PUT changes its openYn from N to Y, and the next call checks
		// that change.
		mvc.perform(api(MockMvcRequestBuilders.put("/fsc/stampcard/transfer/history/open"), "{\"key\":\"DEMOKEY0001\"" + id(b) + ",\"seqNo\":\"" + seqNo + "\"}"))
				.andExpect(status().isOk());
		call("/history/transfer", id(b) + CARD1).andExpect(jsonPath("$.result.historyList[0].openYn").value("Y"));
	}

	@Test
	void transferCouponsListsEachCoupon() throws Exception {
		// Two rounds of 10 stamps give a two coupons, so list indexes 0 and 1 both exist.
		earn(a, 10);
		earn(a, 10);
		String json = coupons(a), first = JsonPath.read(json, "$.result.custCpnList[0].issueNo"), second = JsonPath.read(json, "$.result.custCpnList[1].issueNo");
		// transferCnt is 2, the same as the number of coupons listed by issue number.
		call("/transfer/coupons", ",\"fromId\":\"" + a + "\",\"toId\":\"" + b + "\",\"transferCnt\":2,\"coupons\":[{\"issueNo\":\"" + first + "\"},{\"issueNo\":\""
				+ second + "\"}]").andExpect(status().isOk());
		// b receives both coupons, and each received coupon's no ends in _TF.
		mvc.perform(post("/fsc/coupon", "{\"key\":\"DEMOKEY0001\"" + id(b) + "}")).andExpect(jsonPath("$.result.custCpnList.length()").value(2))
				.andExpect(jsonPath("$.result.custCpnList[0].no").value(endsWith("_TF")));
		// With divCd 2 the entry lists the moved coupons, and the second issue number must be
		// among their isuSeqNo values.
		call("/transfer/history", ",\"fromId\":\"" + a + "\",\"divCd\":\"2\"").andExpect(jsonPath("$.result.historyList[0].trsfCnt").value(2))
				.andExpect(jsonPath("$.result.historyList[0].trsfCpnList[*].isuSeqNo").value(hasItem(second)));
		call("/history/transfer", id(b) + CARD1).andExpect(jsonPath("$.result.historyList[0].divCd").value("2"))
				.andExpect(jsonPath("$.result.historyList[0].count").value(2));
	}

	@Test
	void transferCustid() throws Exception {
		// The detail call adds CARD1 to a and returns its cardNo; transfer/custid then maps that
		// number back to a.
		String cardNo = JsonPath.read(mvc.perform(post("/fsc/stampcard/detail", "{\"key\":\"DEMOKEY0001\"" + id(a) + CARD1 + "}")).andReturn().getResponse()
				.getContentAsString(), "$.result.cardNo");
		call("/transfer/custid", CARD1 + ",\"cardNo\":\"" + cardNo + "\"").andExpect(jsonPath("$.result.id").value(a));
	}

	@Test
	void expireStampsAndTheirHistory() throws Exception {
		earn(a, 3);
		// Expiring 2 of 3 stamps works like a cancel: 1 stamp history row stays, and the expire
		// history gets 2 rows.
		call("/expiresstamps", id(a) + CARD1 + ",\"expiresCnt\":2").andExpect(status().isOk());
		history(a).andExpect(jsonPath("$.result.historyList.length()").value(1));
		call("/expires/history", id(a) + CARD1).andExpect(jsonPath("$.result.historyList.length()").value(2))
				.andExpect(jsonPath("$.result.historyList[0].name").value("Demo Store"));
		// the card goes on: its remaining stamp and new ones are counted and cancelled as before
		earn(a, 1);
		// After 1 more stamp the card holds 2, so cancelling 2 succeeds, and a further cancel of 1
		// finds no stamps and gets SC06.
		call("/cancelstamps", id(a) + CARD1 + ",\"cancelCnt\":2").andExpect(status().isOk());
		call("/cancelstamps", id(a) + CARD1 + ",\"cancelCnt\":1").andExpect(jsonPath("$.resCd").value("SC06"));
	}

	@Test
	void earnstoresHistory() throws Exception {
		earn(a, 3);
		// The entry names the card and the store, and gives the count as the string "3".
		call("/earnstores/history", id(a)).andExpect(jsonPath("$.result.historyList[0].funcKey").value("S0001FSC0001"))
				.andExpect(jsonPath("$.result.historyList[0].id").value("V0000010001000001")).andExpect(jsonPath("$.result.historyList[0].count").value("3"));
	}

	@Test
	void samplePage() throws Exception {
		// A GET with query parameters returns the standard/stampcard view, and the model echoes
		// the card key and the customer id as uuid.
		mvc.perform(get("/fsc/sample").param("apikey", "DEMOKEY0001").param("funckey", "S0001FSC0001").param("id", a)).andExpect(status().isOk())
				.andExpect(view().name("standard/stampcard")).andExpect(model().attribute("funcKey", "S0001FSC0001")).andExpect(model().attribute("uuid", a));
	}

	@Test
	void earningChecksCountAndStamp() throws Exception {
		// A count of 11, one more than the card's 10, is refused with P001.
		call("/earnstamps", id(a) + CARD1 + STORE + ",\"accuCnt\":11").andExpect(jsonPath("$.resCd").value("P001"));
		// With accuDivCd 1 the stamp must be known: NOSTAMP gets MO04, and ST0001 is accepted.
		call("/earnstamps", id(a) + CARD1 + STORE + ",\"accuCnt\":1,\"accuDivCd\":\"1\",\"stamp\":\"NOSTAMP\"").andExpect(jsonPath("$.resCd").value("MO04"));
		call("/earnstamps", id(a) + CARD1 + STORE + ",\"accuCnt\":1,\"accuDivCd\":\"1\",\"stamp\":\"ST0001\"").andExpect(status().isOk());
		// An unknown card key gets SC03.
		call("/earnstamps", id(a) + ",\"funckey\":\"S0001FSC9999\"" + STORE + ",\"accuCnt\":1").andExpect(jsonPath("$.resCd").value("SC03"));
	}

	@Test
	void transfersAndHistoriesCheckTheirInput() throws Exception {
		earn(a, 1);
		// Giver and receiver are the same id, so the call gets P000; transferCnt 11 then gets
		// ER01.
		call("/transfer/stamps", CARD1 + ",\"fromId\":\"" + a + "\",\"toId\":\"" + a + "\",\"transferCnt\":1").andExpect(jsonPath("$.resCd").value("P000"));
		call("/transfer/stamps", CARD1 + ",\"fromId\":\"" + a + "\",\"toId\":\"" + b + "\",\"transferCnt\":11").andExpect(jsonPath("$.resCd").value("ER01"));
		// more than the giver has: nothing moves
		call("/transfer/stamps", CARD1 + ",\"fromId\":\"" + a + "\",\"toId\":\"" + b + "\",\"transferCnt\":2").andExpect(jsonPath("$.resCd").value("SC06"));
		// After the refused transfer, a still has its one history row.
		history(a).andExpect(jsonPath("$.result.historyList.length()").value(1));
		// An unsupported sort value and a coupon history that also carries a funckey are both
		// answered with P000.
		call("/history", id(a) + CARD1 + ",\"sort\":\"3\"").andExpect(jsonPath("$.resCd").value("P000"));
		call("/transfer/history", ",\"fromId\":\"" + a + "\",\"divCd\":\"2\"" + CARD1).andExpect(jsonPath("$.resCd").value("P000"));
	}
}
