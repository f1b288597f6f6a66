/*
 * Tests issuing marketing coupons, each way of using or cancelling one, and the issue limits.
 * issued registers a fresh campaign and returns {couponId, couponNo}. body builds request bodies
 * from those values, and detail reads a coupon back, which is how tests see the effect of an
 * action. The status seen through detail is 1 after issue or after a cancelled use, 2 after any
 * use, and 3 after cancellation. issue, issued and USER are reused by the API test class.
 */
package com.sytadex.biz.coupon;

import static com.sytadex.biz.coupon.MarketingCouponManageControllerTest.FIELDS;
import static com.sytadex.biz.coupon.MarketingCouponManageControllerTest.KEY;
import static com.sytadex.biz.coupon.MarketingCouponManageControllerTest.STORE;
import static com.sytadex.biz.coupon.MarketingCouponManageControllerTest.registerCoupon;
import static org.hamcrest.Matchers.endsWith;
import static org.hamcrest.Matchers.hasEntry;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import com.sytadex.WebTestSupport;

class MarketingCouponControllerTest extends WebTestSupport {

	/**
	 * Shared by every test. Each test registers its own campaign, so the once-per-user issue
	 * limits never clash between tests.
	 */
	static final String USER = "demo-user";

	/**
	 * Issues one coupon with sendType 0 and returns the unchecked result, so callers can assert
	 * success or a refusal code.
	 */
	static ResultActions issue(MockMvc mvc, String couponId, String user) throws Exception {
		return mvc.perform(post("/fcs/coupons", "{" + KEY + ",\"list\":[{\"couponId\":\"" + couponId + "\",\"userId\":\"" + user + "\",\"sendType\":\"0\"}]}"));
	}

	/** Issues a new campaign's coupon to the demo user; answers couponId and couponNo. */
	static String[] issued(MockMvc mvc) throws Exception {
		String couponId = registerCoupon(mvc, FIELDS);
		// Asserts success before reading the number, so a failed issue fails here rather than as a
		// missing JSON path.
		return new String[] {couponId, MarketingCouponManageControllerTest.read(issue(mvc, couponId, USER).andExpect(jsonPath("$.resCd").value("0000")), "$.result.list[0].couponNo")};
	}

	/**
	 * The more argument must be empty or start with a comma, because it is appended after the
	 * couponNo field.
	 */
	private String body(String couponNo, String more) {
		return "{" + KEY + ",\"userId\":\"" + USER + "\",\"couponNo\":\"" + couponNo + "\"" + more + "}";
	}

	private ResultActions detail(String[] coupon) throws Exception {
		// Reading a coupon's detail needs both the campaign id and the coupon number.
		return mvc.perform(post("/fcs/coupons/detail", body(coupon[1], ",\"couponId\":\"" + coupon[0] + "\"")));
	}

	@Test
	void issuesACoupon() throws Exception {
		String couponId = registerCoupon(mvc, FIELDS);
		ResultActions result = issue(mvc, couponId, USER)
				.andExpect(jsonPath("$.result.list[0].couponId").value(couponId))
				.andExpect(jsonPath("$.result.list[0].issueNo").isNotEmpty());
		// The returned URL ends with the same /fcs/ path plus number that showsTheCouponPage
		// opens.
		result.andExpect(jsonPath("$.result.list[0].couponUrl", endsWith("/fcs/" + MarketingCouponManageControllerTest.read(result, "$.result.list[0].couponNo"))));
	}

	@Test
	void listsTheUsersCoupons() throws Exception {
		String couponNo = issued(mvc)[1];
		// The demo user holds coupons from many tests, so the list is filtered by this coupon's
		// number.
		mvc.perform(post("/fcs/coupons/list", "{" + KEY + ",\"userId\":\"" + USER + "\"}"))
				.andExpect(jsonPath("$.result.list[?(@.couponNo=='" + couponNo + "')].amount", hasItem("1000")));
	}

	@Test
	void readsACouponsDetail() throws Exception {
		String[] coupon = issued(mvc);
		detail(coupon).andExpect(jsonPath("$.result.custId").value(USER))
				.andExpect(jsonPath("$.result.status").value("1"))
				.andExpect(jsonPath("$.result.funcCd").value("FCS"))
				.andExpect(jsonPath("$.result.funcKey").value(coupon[0]))
				.andExpect(jsonPath("$.result.brands[0].stores[0].id").value(STORE));
	}

	@Test
	void showsTheCouponPage() throws Exception {
		// Swaps validDay 30 for validType 3 with validDay 9 and a description. The expected expiry
		// is today plus nine days in yyyyMMdd form, computed from the test's own clock.
		String couponId = registerCoupon(mvc, FIELDS.replace("\"validDay\":\"30\"", "\"cpnDesc\":\"Any size\",\"validType\":\"3\",\"validDay\":\"9\""));
		String couponNo = MarketingCouponManageControllerTest.read(issue(mvc, couponId, USER), "$.result.list[0].couponNo");
		// Opening the coupon by number renders fcs/mct-001. issueInfo is keyed by the column name
		// CPN_UNQ_NO, while couponInfo uses plain names.
		mvc.perform(get("/fcs/" + couponNo)).andExpect(status().isOk())
				.andExpect(view().name("fcs/mct-001"))
				.andExpect(model().attribute("issueInfo", hasEntry("CPN_UNQ_NO", couponNo)))
				.andExpect(model().attribute("couponInfo", hasEntry("status", "1")))
				.andExpect(model().attribute("couponInfo", hasEntry("name", "Coffee"))).andExpect(model().attribute("couponInfo", hasEntry("description", "Any size")))
				.andExpect(model().attribute("couponInfo", hasEntry("expDate", LocalDate.now().plusDays(9).format(DateTimeFormatter.BASIC_ISO_DATE))));
	}

	@Test
	void cancelsACouponOnce() throws Exception {
		String[] coupon = issued(mvc);
		// The delete call takes a list of campaign id and number pairs.
		String cancel = "{" + KEY + ",\"list\":[{\"couponId\":\"" + coupon[0] + "\",\"couponNo\":\"" + coupon[1] + "\"}]}";
		mvc.perform(api(delete("/fcs/coupons"), cancel)).andExpect(jsonPath("$.resCd").value("0000"));
		detail(coupon).andExpect(jsonPath("$.result.status").value("3"));
		// Cancelling an already cancelled coupon is refused with CS09.
		mvc.perform(api(delete("/fcs/coupons"), cancel)).andExpect(jsonPath("$.resCd").value("CS09"));
	}

	@Test
	void usesACouponByApiOnce() throws Exception {
		String use = "{" + KEY + ",\"userId\":\"" + USER + "\",\"list\":[{\"couponNo\":\"" + issued(mvc)[1] + "\"}]}";
		mvc.perform(post("/fcs/coupons/use", use)).andExpect(jsonPath("$.resCd").value("0000"));
		// A coupon already used is refused with a 500 status and CS10.
		mvc.perform(post("/fcs/coupons/use", use)).andExpect(status().isInternalServerError()).andExpect(jsonPath("$.resCd").value("CS10"));
		String[] expired = issued(mvc);
		// Backdates the second coupon's expiry directly in the issue table so that using it is
		// refused with CS19; its status staying 1 shows the refused use changed nothing.
		jdbc.update("UPDATE FUNC_ISU_HIS SET EXP_DT = '20000101' WHERE CPN_UNQ_NO = ?", expired[1]);
		mvc.perform(post("/fcs/coupons/use", "{" + KEY + ",\"userId\":\"" + USER + "\",\"list\":[{\"couponNo\":\"" + expired[1] + "\"}]}"))
				.andExpect(jsonPath("$.resCd").value("CS19"));
		detail(expired).andExpect(jsonPath("$.result.status").value("1"));
	}

	@Test
	void usesACouponByStamp() throws Exception {
		String[] coupon = issued(mvc);
		// The stamp use carries the equipment and s, p and c values, and the detail then reports
		// stamp number ST0001.
		mvc.perform(post("/fcs/coupons/usestamp", body(coupon[1], ",\"eq\":\"EQ01\",\"s\":\"101\",\"p\":\"202\",\"c\":\"303\"")))
				.andExpect(jsonPath("$.resCd").value("0000"));
		detail(coupon).andExpect(jsonPath("$.result.status").value("2")).andExpect(jsonPath("$.result.stampNo").value("ST0001"));
	}

	@Test
	void usesACouponByAdmin() throws Exception {
		String[] coupon = issued(mvc);
		// The admin use identifies the coupon by its number alone, with no key or user.
		mvc.perform(api(put("/fcs/coupons/useadmin"), "{\"couponNo\":\"" + coupon[1] + "\"}")).andExpect(jsonPath("$.resCd").value("0000"));
		detail(coupon).andExpect(jsonPath("$.result.status").value("2"));
	}

	@Test
	void usesACouponByOtp() throws Exception {
		String[] coupon = issued(mvc);
		// aprvData is one comma-separated string of the demo key, 3, the user and the coupon
		// number, paired with the store as merchant.
		mvc.perform(api(put("/fcs/otp"), "{\"aprvData\":\"DEMOKEY0001,3," + USER + "," + coupon[1] + "\",\"merchant\":\"" + STORE + "\"}"))
				.andExpect(jsonPath("$.resCd").value("0000"));
		detail(coupon).andExpect(jsonPath("$.result.status").value("2"));
	}

	@Test
	void usesACouponAtAMerchantAndCancelsTheUse() throws Exception {
		String[] coupon = issued(mvc);
		// Use, a refused repeat (CS10), then a cancelled use; the status runs 2 and back to 1.
		mvc.perform(post("/fcs/coupons/usemerchant", body(coupon[1], ",\"merchant\":\"" + STORE + "\""))).andExpect(jsonPath("$.resCd").value("0000"));
		detail(coupon).andExpect(jsonPath("$.result.status").value("2"));
		mvc.perform(post("/fcs/coupons/usemerchant", body(coupon[1], ",\"merchant\":\"" + STORE + "\""))).andExpect(jsonPath("$.resCd").value("CS10"));
		mvc.perform(post("/fcs/coupons/use/cancel", body(coupon[1], ""))).andExpect(jsonPath("$.resCd").value("0000"));
		detail(coupon).andExpect(jsonPath("$.result.status").value("1"));
	}

	@Test
	void issuesOncePerUserUnlessDuplicatesAreAllowed() throws Exception {
		// dupIsuYn N allows one issue per user, so the second is CS11. With Y and a count of 2,
		// two issues pass and the third is CS11. An issue limit of 1 is used up by the demo user,
		// so another user gets CS03.
		String once = registerCoupon(mvc, FIELDS);
		issue(mvc, once, USER).andExpect(jsonPath("$.resCd").value("0000"));
		issue(mvc, once, USER).andExpect(status().isInternalServerError()).andExpect(jsonPath("$.resCd").value("CS11"));
		String twice = registerCoupon(mvc, FIELDS.replace("\"dupIsuYn\":\"N\"", "\"dupIsuYn\":\"Y\",\"dupIsuCnt\":\"2\""));
		issue(mvc, twice, USER).andExpect(jsonPath("$.resCd").value("0000"));
		issue(mvc, twice, USER).andExpect(jsonPath("$.resCd").value("0000"));
		issue(mvc, twice, USER).andExpect(jsonPath("$.resCd").value("CS11"));
		String limited = registerCoupon(mvc, FIELDS.replace("\"issuLimitYn\":\"N\"", "\"issuLimitYn\":\"Y\",\"issuLimitCnt\":\"1\""));
		issue(mvc, limited, USER).andExpect(jsonPath("$.resCd").value("0000"));
		issue(mvc, limited, "other-user").andExpect(jsonPath("$.resCd").value("CS03"));
	}

	@Test
	void usesOnlyWhereTheCouponAllowsIt() throws Exception {
		// With stamp authentication turned off, using the coupon at a merchant is refused with
		// CS14.
		String pinOnly = registerCoupon(mvc, FIELDS.replace("\"stampAuthYn\":\"Y\"", "\"stampAuthYn\":\"N\""));
		String couponNo = MarketingCouponManageControllerTest.read(issue(mvc, pinOnly, USER), "$.result.list[0].couponNo");
		mvc.perform(post("/fcs/coupons/usemerchant", body(couponNo, ",\"merchant\":\"" + STORE + "\""))).andExpect(jsonPath("$.resCd").value("CS14"));
		// The brand is registered with no stores, so use at the demo store is refused with CS16.
		String noStores = MarketingCouponManageControllerTest.read(issue(mvc, registerCoupon(mvc, FIELDS, "\"brands\":[{\"id\":\"V0000010001\",\"mcntDivCd\":\"1\"}]"), USER),
				"$.result.list[0].couponNo");
		mvc.perform(post("/fcs/coupons/usemerchant", body(noStores, ",\"merchant\":\"" + STORE + "\""))).andExpect(jsonPath("$.resCd").value("CS16"));
	}
}
