/*
 * Exercises the stamp rally customer API end to end: each test creates a fresh rally through the
 * manage endpoint, joins fresh customers, stamps at stores, then reads back details, lists and
 * coupons. Random store and customer ids keep tests apart from one another, while DEMO_STORE is
 * used where a test needs a store name, stamp device or stamp number known to the demo data.
 * Helpers build JSON bodies by string concatenation and pull values such as the new funcKey or a
 * coupon's issueNo out of one response to feed the next request, so the calls within a test must
 * run in the order written. Response codes pin which rule refuses each request.
 */
package com.sytadex.biz.rally;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.everyItem;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.is;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import com.jayway.jsonpath.JsonPath;
import com.sytadex.WebTestSupport;

class RallyControllerTest extends WebTestSupport {

	/**
	 * A store in the demo data; Demo Store is the name that detail and list responses are expected
	 * to show for it.
	 */
	static final String DEMO_STORE = "V0000010001000001";

	/**
	 * Every participation and accumulation limit switched off, as a JSON fragment meant to be
	 * spliced between other fields of a rally body.
	 */
	static final String NO_LIMITS = "\"allJoinYn\":\"N\",\"dayJoinYn\":\"N\",\"dayAccuYn\":\"N\",\"cmpsYn\":\"N\",\"storeDayAccuYn\":\"N\"";

	/** NO_LIMITS with one flag set to Y, and its count when given. */
	static String with(String flag, String count) {
		// Replaces the flag's "N" with "Y" followed by count, so a non-empty count must begin with
		// a comma; for example, with("dayAccuYn", ",\"dayAccuCnt\":\"1\"") yields
		// "dayAccuYn":"Y","dayAccuCnt":"1", and with("cmpsYn", "") only flips the flag.
		return NO_LIMITS.replace("\"" + flag + "\":\"N\"", "\"" + flag + "\":\"Y\"" + count);
	}

	/** A new rally of two orders, the first at store1 with an order coupon, the second at store2, and a coupon at 2 stamps (coupons valid 9 days). */
	String rally(String store1, String store2, String rules) throws Exception {
		// Coupon settings shared by both coupons: validType 3 with validDay 9, which the
		// merchant-stamp test checks as an expiry date nine days from today.
		String coupon = "\"imageUrl\":\"i\",\"detailImageUrl\":\"d\",\"validType\":\"3\",\"validDay\":\"9\"";
		// count 2 sets the stamps a round needs; the First stop coupon belongs to order 1, and the
		// Full walk coupon is issued at isuCount 2.
		String body = "{\"key\":\"DEMOKEY0001\",\"rallyName\":\"Walk\",\"rallyValidType\":\"0\",\"count\":\"2\",\"benefit\":\"a gift\","
				+ rules + ",\"orders\":[{\"no\":\"1\",\"stores\":[{\"id\":\"" + store1 + "\"}],\"coupons\":[{\"name\":\"First stop\"," + coupon + "}]},"
				+ "{\"no\":\"2\",\"stores\":[{\"id\":\"" + store2 + "\"}]}],"
				+ "\"coupons\":[{\"name\":\"Full walk\",\"isuCount\":\"2\"," + coupon + "}]}";
		// The funcKey returned here is the key that every later call in the test uses for this
		// rally.
		return read(mvc.perform(post("/fsr/manage/stamprally/info", body)), "$.result.funcKey");
	}

	/**
	 * A two-store rally with none of the limit flags set.
	 */
	String rally(String store1, String store2) throws Exception {
		return rally(store1, store2, NO_LIMITS);
	}

	/**
	 * Reads one value from the raw response body with JsonPath and turns it into a string, so a
	 * number comes back as its text.
	 */
	protected static String read(ResultActions result, String path) throws Exception {
		return JsonPath.read(result.andReturn().getResponse().getContentAsString(), path).toString();
	}

	/**
	 * Builds the usual customer body; extra is inserted raw before the closing brace, so it must
	 * start with a comma, and an empty id or funckey is sent as an empty string rather than left
	 * out.
	 */
	static String body(String id, String funckey, String extra) {
		return "{\"key\":\"DEMOKEY0001\",\"id\":\"" + id + "\",\"funckey\":\"" + funckey + "\"" + extra + "}";
	}

	static String store() {
		// T plus the first 16 characters of a random UUID gives a 17-character id, the same length
		// as DEMO_STORE, that no other test is likely to reuse.
		return "T" + UUID.randomUUID().toString().substring(0, 16);
	}

	/** A new customer, registered and joined to the rally by the simple join. */
	String customer(String funckey) throws Exception {
		// A random id, so each test starts from a customer with no stamps or coupons.
		String id = "ry-" + UUID.randomUUID();
		// The join must answer 0000 here, so a failing join shows up in this helper rather than in
		// a later check.
		mvc.perform(post("/fsr/stamprally/simple", body(id, funckey, ""))).andExpect(jsonPath("$.resCd").value("0000"));
		return id;
	}

	ResultActions put(String path, String json) throws Exception {
		// Stamping, coupon use and OTP calls all go through this PUT helper with a JSON body.
		return mvc.perform(api(MockMvcRequestBuilders.put(path), json));
	}

	ResultActions stamp(String id, String funckey, String merchant) throws Exception {
		// Stamps by merchant id; only a store listed in one of the rally's orders gets the stamp,
		// as the refusal tests show.
		return put("/fsr/addstamp/merchant", body(id, funckey, ",\"merchant\":\"" + merchant + "\""));
	}

	ResultActions detail(String id, String funckey) throws Exception {
		// Returns the unchecked ResultActions so callers can add their own expectations or read
		// values from it.
		return mvc.perform(post("/fsr/stamprally/detail", body(id, funckey, "")));
	}

	@Test
	void simpleJoinRegistersCustomerAndAnswersDetail() throws Exception {
		String funckey = rally(store(), store());
		// Both stores are random and never stamped, so the freshly joined customer must show
		// accuCount 0.
		mvc.perform(post("/fsr/stamprally/simple", body("ry-" + UUID.randomUUID(), funckey, ""))).andExpect(jsonPath("$.result.key").value(funckey))
				.andExpect(jsonPath("$.result.name").value("Walk")).andExpect(jsonPath("$.result.existYn").value("Y"))
				.andExpect(jsonPath("$.result.accuCount").value(0));
	}

	@Test
	void joinsFurtherRally() throws Exception {
		// The customer joins the first rally by the simple join and then, already registered,
		// joins a second one through /fsr/stamprally.
		String id = customer(rally(store(), store()));
		String other = rally(store(), store());
		mvc.perform(post("/fsr/stamprally", body(id, other, ""))).andExpect(jsonPath("$.resCd").value("0000"));
		detail(id, other).andExpect(jsonPath("$.result.existYn").value("Y"));
	}

	@Test
	void removesUnstampedRallyButNotAStampedOne() throws Exception {
		String store = store();
		String funckey = rally(store, store());
		String id = customer(funckey);
		// Leaving before any stamp succeeds, and detail then reports existYn N.
		mvc.perform(api(MockMvcRequestBuilders.delete("/fsr/stamprally"), body(id, funckey, ""))).andExpect(jsonPath("$.resCd").value("0000"));
		detail(id, funckey).andExpect(jsonPath("$.result.existYn").value("N"));
		// Stamping after leaving still answers 0000; once a stamp is recorded, the second removal
		// is refused with SR14.
		stamp(id, funckey, store).andExpect(jsonPath("$.resCd").value("0000"));
		mvc.perform(api(MockMvcRequestBuilders.delete("/fsr/stamprally"), body(id, funckey, ""))).andExpect(jsonPath("$.resCd").value("SR14"));
	}

	@Test
	void readsDetailWithStampsAndCoupons() throws Exception {
		// DEMO_STORE as order 1's store lets the stamp resolve to the name Demo Store; the order
		// coupon's code is funckey followed by 001.
		String funckey = rally(DEMO_STORE, store());
		String id = customer(funckey);
		stamp(id, funckey, DEMO_STORE);
		detail(id, funckey).andExpect(jsonPath("$.result.benefit").value("a gift")).andExpect(jsonPath("$.result.accuCount").value(1))
				.andExpect(jsonPath("$.result.accuList[0].accuMcntNm").value("Demo Store")).andExpect(jsonPath("$.result.accuList[0].order").value(1))
				.andExpect(jsonPath("$.result.custCpnList[0].code").value(funckey + "001"));
	}

	@Test
	void readsRallyWithoutCustomer() throws Exception {
		String funckey = rally(store(), store());
		// An empty id reads the rally alone: both coupon lists are present, existYn is absent, and
		// order comes back as the string "1" here but as a number in accuList.
		mvc.perform(post("/fsr/stamprally/dummy", body("", funckey, ""))).andExpect(jsonPath("$.result.name").value("Walk"))
				.andExpect(jsonPath("$.result.rallyOdrCpnList[0].name").value("First stop")).andExpect(jsonPath("$.result.rallyOdrCpnList[0].order").value("1"))
				.andExpect(jsonPath("$.result.rallyCpnList[0].name").value("Full walk")).andExpect(jsonPath("$.result.existYn").doesNotExist());
	}

	@Test
	void listsCustomerRallies() throws Exception {
		String funckey = rally(DEMO_STORE, store());
		String id = customer(funckey);
		stamp(id, funckey, DEMO_STORE);
		// Lists by customer only, with an empty funckey; accuCount is a string here, unlike in
		// detail, and couponYn is Y because the single stamp issued the order-1 coupon.
		mvc.perform(post("/fsr/stamprally/list", body(id, "", ""))).andExpect(jsonPath("$.result.custStampRallyList[0].key").value(funckey))
				.andExpect(jsonPath("$.result.custStampRallyList[0].mcntName").value("Demo Store"))
				.andExpect(jsonPath("$.result.custStampRallyList[0].accuCount").value("1"))
				.andExpect(jsonPath("$.result.custStampRallyList[0].couponYn").value("Y"));
	}

	@Test
	void stampsWithStampDevice() throws Exception {
		String funckey = rally(DEMO_STORE, store());
		String id = customer(funckey);
		// The device values eq, s, p and c lead to a stamp recorded against DEMO_STORE, which is
		// order 1's store.
		put("/fsr/addstamp/stamping", body(id, funckey, ",\"eq\":\"EQ01\",\"s\":\"101\",\"p\":\"202\",\"c\":\"303\""))
				.andExpect(jsonPath("$.result.accuCount").value(1)).andExpect(jsonPath("$.result.accuList[0].accuMcntId").value(DEMO_STORE));
	}

	@Test
	void stampsWithStampNumber() throws Exception {
		String funckey = rally(DEMO_STORE, store());
		// ST0001 is a stamp number the demo data ties to a store of this rally; the customer is
		// created inline, so its id is not kept.
		put("/fsr/addstamp/stampno", body(customer(funckey), funckey, ",\"stampNo\":\"ST0001\"")).andExpect(jsonPath("$.result.accuCount").value(1));
	}

	@Test
	void stampsForMerchantAndIssuesCouponsOfOrderAndCount() throws Exception {
		String store1 = store();
		String store2 = store();
		String funckey = rally(store1, store2);
		String id = customer(funckey);
		// The first stamp at store1, order 1, issues only the order coupon.
		stamp(id, funckey, store1).andExpect(jsonPath("$.result.accuCount").value(1)).andExpect(jsonPath("$.result.custCpnList.length()").value(1));
		// The second stamp reaches count 2, so the rally coupon (code ending 002) is issued and
		// listed before the order coupon (001), and both expire nine days from today in yyyyMMdd
		// form.
		stamp(id, funckey, store2).andExpect(jsonPath("$.result.accuCount").value(2)).andExpect(jsonPath("$.result.custCpnList.length()").value(2))
				.andExpect(jsonPath("$.result.custCpnList[*].code").value(contains(funckey + "002", funckey + "001")))
				.andExpect(jsonPath("$.result.custCpnList[*].name").value(contains("Full walk", "First stop")))
				.andExpect(jsonPath("$.result.custCpnList[*].expDate").value(everyItem(is(LocalDate.now().plusDays(9).format(DateTimeFormatter.BASIC_ISO_DATE)))));
		// the full rally starts its next round
		stamp(id, funckey, store2).andExpect(jsonPath("$.result.accuCount").value(1)).andExpect(jsonPath("$.result.accuList[0].order").value(2));
	}

	@Test
	void refusesStampsAgainstTheRallysRules() throws Exception {
		String store1 = store();
		String store2 = store();
		// cmpsYn is Y with no count: with two orders, store2 cannot be stamped before store1.
		String funckey = rally(store1, store2, with("cmpsYn", ""));
		String id = customer(funckey);
		// A store outside the rally gets SR05, store2 before store1 gets SR08, store1 then
		// succeeds, a repeat at store1 gets SR06, and an unknown funckey gets SR03.
		stamp(id, funckey, store()).andExpect(jsonPath("$.resCd").value("SR05"));
		stamp(id, funckey, store2).andExpect(jsonPath("$.resCd").value("SR08"));
		stamp(id, funckey, store1).andExpect(jsonPath("$.resCd").value("0000"));
		stamp(id, funckey, store1).andExpect(jsonPath("$.resCd").value("SR06"));
		stamp(id, "S0001FSR9999", store1).andExpect(jsonPath("$.resCd").value("SR03"));
	}

	@Test
	void refusesStampsOverDailyLimits() throws Exception {
		String store1 = store();
		// A daily limit of 1 across the rally, so the second stamp on the same day is refused with
		// SR04.
		String funckey = rally(store1, store(), with("dayAccuYn", ",\"dayAccuCnt\":\"1\""));
		String id = customer(funckey);
		stamp(id, funckey, store1).andExpect(jsonPath("$.resCd").value("0000"));
		stamp(id, funckey, store1).andExpect(jsonPath("$.resCd").value("SR04"));
		String shared = store();
		// Both orders share one store under a per-store daily limit of 1, so the second stamp
		// there gets SR04 even though order 2 is still open.
		String perStore = rally(shared, shared, with("storeDayAccuYn", ",\"storeDayAccuCnt\":\"1\""));
		String other = customer(perStore);
		stamp(other, perStore, shared).andExpect(jsonPath("$.resCd").value("0000"));
		stamp(other, perStore, shared).andExpect(jsonPath("$.resCd").value("SR04"));
	}

	@Test
	void listsAndUsesCustomersCoupon() throws Exception {
		String store1 = store();
		String funckey = rally(store1, store());
		String id = customer(funckey);
		stamp(id, funckey, store1);
		// The coupon list is per customer (empty funckey) and names each coupon's rally; its
		// issueNo identifies the coupon to use.
		ResultActions list = mvc.perform(post("/fsr/coupon", body(id, "", ""))).andExpect(jsonPath("$.result.custCpnList[0].code").value(funckey + "001"))
				.andExpect(jsonPath("$.result.custCpnList[0].funckey").value(funckey));
		String issueNo = read(list, "$.result.custCpnList[0].issueNo");
		// The first use, with the merchant, succeeds; using the same issueNo again is refused with
		// SC07.
		put("/fsr/coupon", body(id, funckey, ",\"issueNo\":\"" + issueNo + "\",\"merchant\":\"" + store1 + "\"")).andExpect(jsonPath("$.resCd").value("0000"));
		put("/fsr/coupon", body(id, funckey, ",\"issueNo\":\"" + issueNo + "\"")).andExpect(jsonPath("$.resCd").value("SC07"));
	}

	@Test
	void stampsAndUsesCouponByOtp() throws Exception {
		String funckey = rally(DEMO_STORE, store());
		String id = customer(funckey);
		String merchant = ",\"merchant\":\"" + DEMO_STORE + "\"";
		// The OTP request packs key, 1, customer id and funckey into one comma-separated aprvData;
		// with a merchant it records one stamp, as the detail below confirms.
		put("/fsr/otp", "{\"aprvData\":\"DEMOKEY0001,1," + id + "," + funckey + "\"" + merchant + "}").andExpect(jsonPath("$.resCd").value("0000"));
		String issueNo = read(detail(id, funckey).andExpect(jsonPath("$.result.accuCount").value(1)), "$.result.custCpnList[0].issueNo");
		// With 3 and the issueNo appended, and a stamp number instead of a merchant, the same
		// endpoint uses the coupon, so the customer then has none.
		put("/fsr/otp", "{\"aprvData\":\"DEMOKEY0001,3," + id + "," + funckey + "," + issueNo + "\",\"stampNo\":\"ST0001\"}")
				.andExpect(jsonPath("$.resCd").value("0000"));
		detail(id, funckey).andExpect(jsonPath("$.result.custCpnList.length()").value(0));
		// A store outside the rally is refused with SR15 on the OTP path, rather than the SR05 of
		// the merchant stamp path.
		put("/fsr/otp", "{\"aprvData\":\"DEMOKEY0001,1," + id + "," + funckey + "\",\"merchant\":\"" + store() + "\"}")
				.andExpect(jsonPath("$.resCd").value("SR15"));
	}

	@Test
	void findsRallyBySampleUrlKey() throws Exception {
		// Relies on the demo rally whose url key DEMORALLY01 leads to funckey S0001FSR0001.
		mvc.perform(post("/fsr/stamprally/url", "{\"key\":\"DEMOKEY0001\",\"urlkey\":\"DEMORALLY01\"}"))
				.andExpect(jsonPath("$.result.funckey").value("S0001FSR0001"));
	}

	@Test
	void listsUsersByStamps() throws Exception {
		String store1 = store();
		String funckey = rally(store1, store());
		// Two customers join but only the second is stamped, so the query with cnt 1 lists exactly
		// one user.
		customer(funckey);
		stamp(customer(funckey), funckey, store1);
		mvc.perform(post("/fsr/stamprally/users", body("", funckey, ",\"cnt\":\"1\""))).andExpect(jsonPath("$.result.userList.length()").value(1))
				.andExpect(jsonPath("$.result.userList[0].accuCnt").value(1));
	}

	@Test
	void listsRalliesOfMerchant() throws Exception {
		String store1 = store();
		String funckey = rally(store1, store());
		// The random store belongs to this rally alone, so functions[0] is this rally and must
		// carry the name Walk.
		mvc.perform(post("/fsr/stamprally/list/mid", "{\"key\":\"DEMOKEY0001\",\"merchant\":\"" + store1 + "\"}"))
				.andExpect(jsonPath("$.result.functions[*].funcKey", hasItem(funckey))).andExpect(jsonPath("$.result.functions[0].rallyName").value("Walk"));
	}
}
