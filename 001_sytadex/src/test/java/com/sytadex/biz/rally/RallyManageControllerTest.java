/*
 * Exercises the rally management API: rally requests submitted for a brand and read back while
 * pending or after approval, direct rally creation and change, and the stores and stamps attached
 * to a rally's orders. Pending requests and rallies are created fresh in each test, while approved
 * requests come from demo rows (DEMOFSRREQ0001 with funcKey S0001FSR0001, and DEMOFSRREQ0002), so
 * the tests that change DEMOFSRREQ0002 act on the same rows. Results are checked through the
 * request read endpoints, the customer dummy view, the customer OTP path and one direct JDBC
 * query. ER01 and WR36 answers pin the refused inputs.
 */
package com.sytadex.biz.rally;

import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import com.jayway.jsonpath.JsonPath;
import com.sytadex.WebTestSupport;
import com.sytadex.biz.common.CommonService;
import com.sytadex.common.util.DateUtil;

class RallyManageControllerTest extends WebTestSupport {

	/**
	 * A store in the demo data, listed with the name Demo Store and used as the demo rally's first
	 * order store.
	 */
	static final String DEMO_STORE = "V0000010001000001";

	/**
	 * Rule fields shared by both kinds of body, client key included; count 2 is what reads back as
	 * the rally's stamp count.
	 */
	static final String RULES = "\"key\":\"DEMOKEY0001\",\"rallyValidType\":\"0\",\"count\":\"2\",\"allJoinYn\":\"N\",\"dayJoinYn\":\"N\","
			+ "\"dayAccuYn\":\"N\",\"cmpsYn\":\"N\",\"storeDayAccuYn\":\"N\"";

	/**
	 * A coupon valid 30 days with no validType of its own (a pending request reads it back as 2);
	 * extra is spliced before the closing brace and must start with a comma.
	 */
	static String coupon(String name, String extra) {
		return "{\"name\":\"" + name + "\",\"imageUrl\":\"i\",\"detailImageUrl\":\"d\",\"validDay\":\"30\"" + extra + "}";
	}

	/** A request body: brand, page link and template, one order with a coupon, and a coupon at 2 stamps. */
	static String request(String name, String extra) {
		// Besides the rules, a request carries a brand id, a page link and a template number, and
		// names its coupons oc-<name> and c-<name> so that a read can tell which request they came
		// from.
		return "{" + RULES + ",\"brandId\":\"V0000010001\",\"rallyName\":\"" + name + "\",\"pageLinkUrl\":\"http://x/r\",\"tmplNo\":\"1\""
				+ ",\"orders\":[{\"no\":\"1\",\"desc\":\"first\",\"coupons\":[" + coupon("oc-" + name, "") + "]}]"
				+ ",\"coupons\":[" + coupon("c-" + name, ",\"isuCount\":\"2\"") + "]" + extra + "}";
	}

	/** A rally body (stamprally/info) with the given orders and coupons. */
	static String rally(String name, String orders, String coupons, String extra) {
		// Unlike request, this body has no brand or template; orders and coupons are raw JSON
		// lists, and an empty string gives an empty list.
		return "{" + RULES + ",\"rallyName\":\"" + name + "\",\"orders\":[" + orders + "],\"coupons\":[" + coupons + "]" + extra + "}";
	}

	protected static String read(ResultActions result, String path) throws Exception {
		return JsonPath.read(result.andReturn().getResponse().getContentAsString(), path).toString();
	}

	String register(String name) throws Exception {
		// Returns the reqNo of a new pending request.
		return read(mvc.perform(post("/fsr/manage/stamprally/requests", request(name, ""))), "$.result.reqNo");
	}

	String registerRally(String store) throws Exception {
		// One order at the given store with an order coupon, plus a rally coupon at 2 stamps; the
		// rally's funcKey is returned.
		String orders = "{\"no\":\"1\",\"stores\":[{\"id\":\"" + store + "\"}],\"coupons\":[" + coupon("oc", "") + "]}";
		return read(mvc.perform(post("/fsr/manage/stamprally/info", rally("Managed", orders, coupon("full", ",\"isuCount\":\"2\""), ""))),
				"$.result.funcKey");
	}

	ResultActions put(String path, String json) throws Exception {
		return mvc.perform(api(MockMvcRequestBuilders.put(path), json));
	}

	ResultActions detail(String field, String value) throws Exception {
		// field selects the lookup, reqNo or rallyUniqueKey, and both reach the same request
		// detail.
		return mvc.perform(post("/fsr/manage/stamprally/requests/detail", "{\"key\":\"DEMOKEY0001\",\"" + field + "\":\"" + value + "\"}"));
	}

	ResultActions dummy(String funcKey) throws Exception {
		// The customer-side read without a customer, used to see a rally's name and coupons as
		// saved.
		return mvc.perform(post("/fsr/stamprally/dummy", "{\"key\":\"DEMOKEY0001\",\"funckey\":\"" + funcKey + "\"}"));
	}

	ResultActions rallies(String store) throws Exception {
		// The rallies a merchant takes part in; a store dropped from every order lists none.
		return mvc.perform(post("/fsr/manage/merchant/stamprally/list", "{\"key\":\"DEMOKEY0001\",\"merchant\":\"" + store + "\"}"));
	}

	static String store() {
		// A random 17-character store id.
		return "T" + UUID.randomUUID().toString().substring(0, 16);
	}

	@Test
	void registersRequest() throws Exception {
		mvc.perform(post("/fsr/manage/stamprally/requests", request("Spring", ""))).andExpect(jsonPath("$.resCd").value("0000"))
				.andExpect(jsonPath("$.result.reqNo").isNotEmpty());
	}

	@Test
	void readsPendingRequestWithItsOrdersAndStampCountCoupons() throws Exception {
		String reqNo = register("Pending");
		// A pending request reads back statCd 1, the demo brand's name, and count as the number 2
		// although it was sent as a string.
		detail("reqNo", reqNo).andExpect(jsonPath("$.result.rallyName").value("Pending")).andExpect(jsonPath("$.result.statCd").value("1"))
				.andExpect(jsonPath("$.result.brandName").value("Demo Brand")).andExpect(jsonPath("$.result.count").value(2))
				.andExpect(jsonPath("$.result.orders[0].coupons[0].name").value("oc-Pending"))
				.andExpect(jsonPath("$.result.orders[0].coupons[0].validType").value("2"))
				.andExpect(jsonPath("$.result.coupons[0].isuCount").value(2));
	}

	@Test
	void readsApprovedRequestByNumberAndByUniqueKey() throws Exception {
		// The approved demo request carries a funcKey, a rally URL ending in its unique key, its
		// order's store, and coupon codes made of funcKey plus 001.
		detail("reqNo", "DEMOFSRREQ0001").andExpect(jsonPath("$.result.funcKey").value("S0001FSR0001"))
				.andExpect(jsonPath("$.result.rallyUrl").value("http://127.0.0.1:8080/stamprally/DEMORALLY01"))
				.andExpect(jsonPath("$.result.orders[0].stores[0].id").value(DEMO_STORE))
				.andExpect(jsonPath("$.result.orders[0].coupons[0].code").value("S0001FSR0001001"));
		detail("rallyUniqueKey", "DEMORALLY01").andExpect(jsonPath("$.result.reqNo").value("DEMOFSRREQ0001"));
	}

	@Test
	void modifiesPendingRequestReplacingItsOrders() throws Exception {
		String reqNo = register("Before");
		// A PUT carrying the reqNo replaces the pending request's fields and orders; one order
		// comes back, holding only the new coupon.
		put("/fsr/manage/stamprally/requests", request("After", ",\"reqNo\":\"" + reqNo + "\"")).andExpect(jsonPath("$.resCd").value("0000"));
		detail("reqNo", reqNo).andExpect(jsonPath("$.result.rallyName").value("After"))
				.andExpect(jsonPath("$.result.orders.length()").value(1)).andExpect(jsonPath("$.result.orders[0].coupons[0].name").value("oc-After"));
	}

	@Test
	void modifiesApprovedRequestsRallyAndItsCouponByStampCount() throws Exception {
		// For an approved request, the same PUT changes the rally's name and its rally coupon;
		// orders is empty and count is sent as 2.
		String body = "{" + RULES + ",\"brandId\":\"V0000010001\",\"reqNo\":\"DEMOFSRREQ0002\",\"rallyName\":\"Managed cookie\",\"tmplNo\":\"1\""
				+ ",\"orders\":[],\"coupons\":[" + coupon("Big cookie", ",\"isuCount\":\"1\"") + "]}";
		put("/fsr/manage/stamprally/requests", body).andExpect(jsonPath("$.resCd").value("0000"));
		detail("reqNo", "DEMOFSRREQ0002").andExpect(jsonPath("$.result.rallyName").value("Managed cookie"))
				.andExpect(jsonPath("$.result.count").value(2)).andExpect(jsonPath("$.result.coupons[0].name").value("Big cookie"));
	}

	@Test
	void listsRequestsOfBrand() throws Exception {
		String reqNo = register("Listed");
		// The brand's list holds the new pending request and the approved demo request, whose
		// rally URL is found with a JsonPath filter on funcKey.
		mvc.perform(post("/fsr/manage/stamprally/requests/list", "{\"key\":\"DEMOKEY0001\",\"brandId\":\"V0000010001\"}"))
				.andExpect(jsonPath("$.result.list[*].reqNo", hasItem(reqNo)))
				.andExpect(jsonPath("$.result.list[?(@.funcKey == 'S0001FSR0001')].rallyUrl", hasItem("http://127.0.0.1:8080/stamprally/DEMORALLY01")));
	}

	@Test
	void addsAndRemovesStoreOfApprovedRequestsOrder() throws Exception {
		String store = store();
		// %s is the action that formatted fills in: A adds the random store to order 1 of the
		// approved request, and D removes it again.
		String body = "{\"key\":\"DEMOKEY0001\",\"reqNo\":\"DEMOFSRREQ0002\",\"orders\":[{\"no\":\"1\",\"action\":\"%s\",\"stores\":[{\"id\":\"" + store + "\"}]}]}";
		mvc.perform(post("/fsr/manage/stamprally/merchants", body.formatted("A"))).andExpect(jsonPath("$.resCd").value("0000"));
		detail("reqNo", "DEMOFSRREQ0002").andExpect(jsonPath("$.result.orders[0].stores[*].id", hasItem(store)));
		mvc.perform(post("/fsr/manage/stamprally/merchants", body.formatted("D"))).andExpect(jsonPath("$.resCd").value("0000"));
		detail("reqNo", "DEMOFSRREQ0002").andExpect(jsonPath("$.result.orders[0].stores[*].id", not(hasItem(store))));
	}

	@Test
	void refusesStoresOfPendingRequestAndUnknownAction() throws Exception {
		String reqNo = register("NoStores");
		// Stores cannot be changed on a pending request (ER01), and the unknown action X is
		// refused with ER01 as well.
		mvc.perform(post("/fsr/manage/stamprally/merchants", "{\"key\":\"DEMOKEY0001\",\"reqNo\":\"" + reqNo + "\",\"orders\":[]}"))
				.andExpect(jsonPath("$.resCd").value("ER01"));
		mvc.perform(post("/fsr/manage/stamprally/merchants",
				"{\"key\":\"DEMOKEY0001\",\"reqNo\":\"DEMOFSRREQ0002\",\"orders\":[{\"no\":\"1\",\"action\":\"X\",\"stores\":[]}]}"))
				.andExpect(jsonPath("$.resCd").value("ER01"));
	}

	@Test
	void listsStoresOfClientsRally() throws Exception {
		// The demo rally's stores, each listed with its name.
		mvc.perform(post("/fsr/manage/stamprally/merchants/list", "{\"key\":\"DEMOKEY0001\",\"funcKey\":\"S0001FSR0001\"}"))
				.andExpect(jsonPath("$.result.list[0].id").value(DEMO_STORE)).andExpect(jsonPath("$.result.list[0].name").value("Demo Store"));
	}

	@Test
	void listsRalliesOfStore() throws Exception {
		rallies(DEMO_STORE).andExpect(jsonPath("$.result.list[*].funcKey", hasItem("S0001FSR0001")));
	}

	@Test
	void registersRallyWithOrdersStoresAndCoupons() throws Exception {
		String store = store();
		// The random store belongs to this rally alone, so list[0] is the new rally, and the rally
		// coupon's order reads back as its isuCount of 2.
		String funcKey = registerRally(store);
		rallies(store).andExpect(jsonPath("$.result.list[0].funcKey").value(funcKey));
		dummy(funcKey).andExpect(jsonPath("$.result.name").value("Managed")).andExpect(jsonPath("$.result.rallyOdrCpnList[0].name").value("oc"))
				.andExpect(jsonPath("$.result.rallyCpnList[0].order").value("2"));
	}

	@Test
	void modifiesRallyUpdatingAddingAndDroppingCoupons() throws Exception {
		String funcKey = registerRally(store());
		// The change keeps one order, alters its coupon, and replaces the rally coupon with one at
		// 3 stamps, leaving exactly one rally coupon whose order is 3.
		String orders = "{\"no\":\"1\",\"coupons\":[" + coupon("oc2", ",\"cpnDesc\":\"changed\"") + "]}";
		String coupons = coupon("at three", ",\"isuCount\":\"3\"");
		put("/fsr/manage/stamprally/info", rally("Renamed", orders, coupons, ",\"funcKey\":\"" + funcKey + "\""))
				.andExpect(jsonPath("$.resCd").value("0000"));
		dummy(funcKey).andExpect(jsonPath("$.result.name").value("Renamed")).andExpect(jsonPath("$.result.rallyOdrCpnList[0].name").value("oc2"))
				.andExpect(jsonPath("$.result.rallyCpnCount").value(1)).andExpect(jsonPath("$.result.rallyCpnList[0].order").value("3"));
	}

	@Test
	void refusesRallyChangeWithOtherOrderCount() throws Exception {
		String funcKey = registerRally(store());
		// Zero orders sent for a rally that has one is refused with ER01, and the name stays
		// Managed, so nothing was saved.
		put("/fsr/manage/stamprally/info", rally("Renamed", "", "", ",\"funcKey\":\"" + funcKey + "\"")).andExpect(jsonPath("$.resCd").value("ER01"));
		dummy(funcKey).andExpect(jsonPath("$.result.name").value("Managed"));
	}

	@Test
	void checksSingleOrderCouponOfNewRally() throws Exception {
		// validType 9 on the only order coupon of a new rally is refused with WR36.
		String orders = "{\"no\":\"1\",\"coupons\":[" + coupon("oc", ",\"validType\":\"9\"") + "]}";
		mvc.perform(post("/fsr/manage/stamprally/info", rally("Bad", orders, "", ""))).andExpect(jsonPath("$.resCd").value("WR36"));
	}

	/** A store registered on the platform, added to an order with a new stamp, takes OTP stamps and coupon uses until it is removed. */
	@Test
	void addsAndRemovesOrderStoreWithItsStamp() throws Exception {
		// The rally's own store is random; the store under test is a second one, registered on the
		// platform first.
		String funcKey = registerRally(store());
		String store = store();
		// Registers the store under the demo brand, using the client info looked up for FSR.
		commonService.registMerchant(Map.of("key", "DEMOKEY0001", "brand", "V0000010001", "merchant", store, "name", "Rally Store", "divide", "1"),
				commonService.getClientInfoByFunction("FSR"));
		String stamp = "RS" + unique();
		// The two %s are the order number and the store action; the stamp entry is added with the
		// store, so its stamp number can later back an OTP coupon use.
		String body = "{\"key\":\"DEMOKEY0001\",\"funcKey\":\"" + funcKey + "\",\"no\":\"%s\",\"storeTrxDiv\":\"%s\",\"storeId\":\"" + store
				+ "\",\"stamps\":[{\"trxDiv\":\"A\",\"stampNo\":\"" + stamp + "\",\"divCd\":\"3\"}]}";
		// Adding the store to order 1 makes the rally appear in that store's list.
		mvc.perform(post("/fsr/manage/stamprally/order_stores", body.formatted("1", "A"))).andExpect(jsonPath("$.resCd").value("0000"));
		rallies(store).andExpect(jsonPath("$.result.list[0].funcKey").value(funcKey));
		String id = "rm-" + unique();
		mvc.perform(post("/fsr/stamprally/simple", "{\"key\":\"DEMOKEY0001\",\"id\":\"" + id + "\",\"funckey\":\"" + funcKey + "\"}"));
		String otp = "{\"aprvData\":\"DEMOKEY0001,1," + id + "," + funcKey + "\",\"merchant\":\"" + store + "\"}";
		// The OTP stamp at the added store succeeds and issues the coupon read on the next line.
		put("/fsr/otp", otp).andExpect(jsonPath("$.resCd").value("0000"));
		String issueNo = read(mvc.perform(post("/fsr/coupon", "{\"key\":\"DEMOKEY0001\",\"id\":\"" + id + "\"}")), "$.result.custCpnList[0].issueNo");
		// The new stamp number is accepted for using the coupon by OTP.
		put("/fsr/otp", "{\"aprvData\":\"DEMOKEY0001,3," + id + "," + funcKey + "," + issueNo + "\",\"stampNo\":\"" + stamp + "\"}")
				.andExpect(jsonPath("$.resCd").value("0000"));
		// Removing the store (D) drops the rally from its list, and the same OTP stamp is then
		// refused with SR15.
		mvc.perform(post("/fsr/manage/stamprally/order_stores", body.formatted("1", "D"))).andExpect(jsonPath("$.resCd").value("0000"));
		rallies(store).andExpect(jsonPath("$.result.list.length()").value(0));
		put("/fsr/otp", otp).andExpect(jsonPath("$.resCd").value("SR15"));
		// Order 7 does not exist in this one-order rally, so the add is refused with ER01.
		mvc.perform(post("/fsr/manage/stamprally/order_stores", body.formatted("7", "A"))).andExpect(jsonPath("$.resCd").value("ER01"));
	}

	/**
	 * Used only for the direct table check at the end of the last test.
	 */
	@Autowired
	DataSource dataSource;

	/**
	 * Lets a test register a store on the platform without going through the HTTP API.
	 */
	@Autowired
	CommonService commonService;

	@Test
	void registersStoreStampsAndTouchesChangedOnes() throws Exception {
		String funcKey = registerRally(DEMO_STORE);
		// RS plus 12 random characters, a stamp number that no other test shares.
		String stamp = "RS" + UUID.randomUUID().toString().substring(0, 12);
		mvc.perform(post("/fsr/manage/stamprally/order_stores", "{\"key\":\"DEMOKEY0001\",\"funcKey\":\"" + funcKey + "\",\"no\":\"1\","
				+ "\"storeTrxDiv\":\"A\",\"storeId\":\"" + DEMO_STORE + "\",\"stamps\":[{\"trxDiv\":\"A\",\"stampNo\":\"" + stamp + "\",\"divCd\":\"1\"}]}"))
				.andExpect(jsonPath("$.resCd").value("0000"));
		// Action U on the same store and stamp changes divCd from 1 to 2.
		mvc.perform(post("/fsr/manage/stamprally/order_stores", "{\"key\":\"DEMOKEY0001\",\"funcKey\":\"" + funcKey + "\",\"no\":\"1\","
				+ "\"storeTrxDiv\":\"U\",\"storeId\":\"" + DEMO_STORE + "\",\"stamps\":[{\"trxDiv\":\"U\",\"stampNo\":\"" + stamp + "\",\"divCd\":\"2\"}]}"))
				.andExpect(jsonPath("$.resCd").value("0000"));
		// The stamp row must hold the new code 2 and today's date as its update date, joined by
		// the query as 2|<date>, so DateUtil.getCurrentDate and UPD_DT have to share one format.
		Assertions.assertEquals("2|" + DateUtil.getCurrentDate(), new JdbcTemplate(dataSource).queryForObject(
				"SELECT CONCAT(STAMP_DIV_CD, '|', UPD_DT) FROM MCNT_FUNC_STAMP_INFO WHERE FUNC_KEY = ? AND STAMP_NO = ?", String.class, funcKey, stamp));
	}
}
