package com.sytadex.biz.coupon;

import static com.sytadex.biz.coupon.MarketingCouponControllerTest.USER;
import static com.sytadex.biz.coupon.MarketingCouponControllerTest.issue;
import static com.sytadex.biz.coupon.MarketingCouponControllerTest.issued;
import static com.sytadex.biz.coupon.MarketingCouponManageControllerTest.BRAND;
import static com.sytadex.biz.coupon.MarketingCouponManageControllerTest.COUPON;
import static com.sytadex.biz.coupon.MarketingCouponManageControllerTest.FIELDS;
import static com.sytadex.biz.coupon.MarketingCouponManageControllerTest.KEY;
import static com.sytadex.biz.coupon.MarketingCouponManageControllerTest.registerCoupon;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.ResultActions;

import com.sytadex.WebTestSupport;

/**
 * Tests the partner API for marketing coupons: transferring coupons to another customer, reading
 * the transfer history, listing a brand's coupons, listing a customer's coupon history by status,
 * and the refusals for missing or equal ids. The fixtures come from the sibling test classes.
 * registerCoupon creates a fresh campaign for the demo brand and store, and issue and issued hand
 * its coupon to the demo user, who is always the sender of a transfer. Receivers get a
 * nanoTime-based id so each transfer goes to a customer with no coupons yet.
 */
class MarketingCouponAPIControllerTest extends WebTestSupport {

	/**
	 * Joins the numbers into a coupons array; for example ("A","B") gives
	 * [{"couponNo":"A"},{"couponNo":"B"}]. With no numbers the join is empty, which still yields
	 * one entry with an empty number.
	 */
	private ResultActions transfer(String toId, String... couponNos) throws Exception {
		return mvc.perform(post("/fcs/api/transfer/coupons", "{" + KEY + ",\"fromId\":\"" + USER + "\",\"toId\":\"" + toId + "\",\"coupons\":[{\"couponNo\":\""
				+ String.join("\"},{\"couponNo\":\"", couponNos) + "\"}]}"));
	}

	@Test
	void transfersACouponToANewCustomer() throws Exception {
		String[] coupon = issued(mvc);
		String toId = "to-" + System.nanoTime();
		// The receiver holds the coupon under the original number with "_TF" appended, owned by
		// the receiver and in status 1.
		transfer(toId, coupon[1]).andExpect(jsonPath("$.resCd").value("0000"));
		mvc.perform(post("/fcs/coupons/list", "{" + KEY + ",\"userId\":\"" + toId + "\"}"))
				.andExpect(jsonPath("$.result.list[0].couponNo").value(coupon[1] + "_TF"));
		mvc.perform(post("/fcs/coupons/detail", "{" + KEY + ",\"userId\":\"" + toId + "\",\"couponId\":\"" + coupon[0] + "\",\"couponNo\":\"" + coupon[1] + "_TF\"}"))
				.andExpect(jsonPath("$.result.custId").value(toId)).andExpect(jsonPath("$.result.status").value("1"));
		// The sender no longer holds that number, so a second transfer of it is refused with CS21.
		transfer("to-" + System.nanoTime(), coupon[1]).andExpect(jsonPath("$.resCd").value("CS21"));
	}

	@Test
	void readsTheTransferHistoryOfEachCoupon() throws Exception {
		// Adds a Cookie coupon beside the Coffee one, so one issue call yields two coupon numbers
		// in list order.
		String couponId = registerCoupon(mvc, FIELDS.replace(COUPON, COUPON + "," + COUPON.replace("Coffee", "Cookie")));
		ResultActions issued = issue(mvc, couponId, USER);
		String first = MarketingCouponManageControllerTest.read(issued, "$.result.list[0].couponNo");
		String second = MarketingCouponManageControllerTest.read(issued, "$.result.list[1].couponNo");
		String toId = "to-" + System.nanoTime();
		transfer(toId, first, second).andExpect(jsonPath("$.resCd").value("0000"));
		// Both coupons sent in one call form a single history entry from the demo user, listed in
		// the order sent and both in status 3.
		mvc.perform(post("/fcs/api/transfer/history", "{" + KEY + ",\"toId\":\"" + toId + "\"}"))
				.andExpect(jsonPath("$.result.historyList", hasSize(1)))
				.andExpect(jsonPath("$.result.historyList[0].fromId").value(USER))
				.andExpect(jsonPath("$.result.historyList[0].trsfCpnList[*].couponNo", contains(first, second)))
				.andExpect(jsonPath("$.result.historyList[0].trsfCpnList[*].status", contains("3", "3")));
	}

	@Test
	void listsTheBrandsCoupons() throws Exception {
		String couponId = registerCoupon(mvc, FIELDS);
		// The brand also lists other tests' coupons, so the filter picks this campaign; a filter
		// returns a list, hence hasItem.
		mvc.perform(post("/fcs/api/brand/coupons", "{" + KEY + ",\"brandId\":\"" + BRAND + "\"}"))
				.andExpect(jsonPath("$.result.list[?(@.couponId=='" + couponId + "')].amount", hasItem("1000")))
				.andExpect(jsonPath("$.result.list[?(@.couponId=='" + couponId + "')].imgUrl", hasItem("http://img/c.png")));
	}

	@Test
	void listsTheCouponHistoryByStatus() throws Exception {
		String[] coupon = issued(mvc);
		// Ends right after "type":, so each call appends the quoted type and the closing brace.
		String history = "{" + KEY + ",\"userId\":\"" + USER + "\",\"brandId\":\"" + BRAND + "\",\"couponId\":\"" + coupon[0] + "\",\"type\":";
		mvc.perform(post("/fcs/api/coupons/history", history + "\"1\"}"))
				.andExpect(jsonPath("$.result.list[0].couponNo").value(coupon[1]))
				.andExpect(jsonPath("$.result.list[0].brandId").value(BRAND))
				.andExpect(jsonPath("$.result.list[0].status").value("1"));
		// Once the coupon is used, it leaves the type 1 history and shows up under type 0 with use
		// division 2.
		mvc.perform(post("/fcs/coupons/use", "{" + KEY + ",\"userId\":\"" + USER + "\",\"list\":[{\"couponNo\":\"" + coupon[1] + "\"}]}"));
		mvc.perform(post("/fcs/api/coupons/history", history + "\"1\"}")).andExpect(jsonPath("$.result.list", hasSize(0)));
		mvc.perform(post("/fcs/api/coupons/history", history + "\"0\"}")).andExpect(jsonPath("$.result.list[0].useDivCd").value("2"));
	}

	@Test
	void refusesMissingOrEqualIds() throws Exception {
		// A body without the key fails with a 500 status and P001, as does a history query with no
		// toId.
		mvc.perform(post("/fcs/api/brand/coupons", "{\"brandId\":\"" + BRAND + "\"}"))
				.andExpect(status().isInternalServerError()).andExpect(jsonPath("$.resCd").value("P001"));
		mvc.perform(post("/fcs/api/transfer/history", "{" + KEY + "}")).andExpect(jsonPath("$.resCd").value("P001"));
		// Sending a coupon to its own holder is refused with P000.
		transfer(USER, issued(mvc)[1]).andExpect(jsonPath("$.resCd").value("P000"));
	}
}
