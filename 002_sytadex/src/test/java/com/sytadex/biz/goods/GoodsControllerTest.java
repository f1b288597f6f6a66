/*
 * Runs GoodsController and the platform brand and store endpoints end to end on the DEMOCH
 * channel, checking each answer's JSON and the rows it leaves behind. The helpers build on one
 * another. call wraps the fields in the channel unless it is given full JSON, and ok and fails
 * assert the resCd. oneGoods, permittedGoods, order, issue and ticket create fresh goods, orders
 * and tickets, so each test starts from its own data. Effects are read back through jdbc queries
 * that join the stored fields with bars, through the SMS and cancel message lists of a local
 * service, and through CommonService.getEncStr, which gives the stored form of a PIN or name.
 */
package com.sytadex.biz.goods;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.web.client.RestTemplate;

import com.jayway.jsonpath.JsonPath;
import com.sytadex.WebTestSupport;
import com.sytadex.biz.common.CommonService;

/** GoodsController on the demo channel DEMOCH; brands and stores go through the CMM stand-in. */
class GoodsControllerTest extends WebTestSupport {

	/**
	 * Used only for getEncStr, to compute the form in which a PIN or buyer name appears in tables
	 * and answers.
	 */
	@Autowired
	CommonService commonService;

	ResultActions call(String path, String json) throws Exception {
		// A body that already starts with a brace is sent as it is, which lets a test name another
		// channel or post the field names of the payment gateway. Anything else is wrapped in a
		// DEMOCH object.
		return mvc.perform(post("/voucher" + path, json.startsWith("{") ? json : "{\"channel\":\"DEMOCH\"," + json + "}"));
	}

	String ok(String path, String json, String field) throws Exception {
		MvcResult r = call(path, json).andExpect(status().isOk()).andExpect(jsonPath("$.resCd").value("0000")).andReturn();
		// A null field skips the read and returns null for calls whose answer isn't needed.
		// toString turns numbers into text, and a missing path throws from JsonPath.
		return field == null ? null : JsonPath.read(r.getResponse().getContentAsString(), "$.result." + field).toString();
	}

	void fails(String path, String json, String code) throws Exception {
		// Refusals come back as HTTP 500 with the code in resCd, and both must match.
		call(path, json).andExpect(status().isInternalServerError()).andExpect(jsonPath("$.resCd").value(code));
	}

	/** A channel goods of DEMOCH (fixed expiry 29991231), registered through oneregist; its CH_GOODS_CD. */
	String oneGoods(String brand, String price) throws Exception {
		// Expiry type 3 with a fixed date, so the detail answers 29991231. The goods is not
		// permitted to the channel, which orderRefusesGoodsTheChannelMayNotSell relies on.
		return ok("/goods/oneregist", "\"goods_nm\":\"Coffee " + unique() + "\",\"goods_price\":" + price + ",\"brand_id\":\"" + brand
				+ "\",\"expire_div_cd\":\"3\",\"expire_dt\":\"29991231\",\"organ_goods_cd\":\"OG" + unique() + "\"", "goods_code");
	}

	// ---- registration ----

	@Test
	void brandRegistStoresThePlatformBrand() throws Exception {
		String brand = ok("/goods/brand/regist", "\"brand_name\":\"Brand A\",\"img_url\":\"http://img/a.png\"", "brand_id");
		assertEquals("Brand A", jdbc.queryForObject("SELECT BRND_NM FROM BRND_INFO WHERE BRND_ID = ?", String.class, brand));
		// The generated brand id is checked only for its length of 11.
		assertEquals(11, brand.length());
	}

	@Test
	void platformBrandIsRegisteredAndModified() throws Exception {
		String brand = ok("/platform/brand/regist", "\"agt_id\":\"V000002\",\"brand_name\":\"Brand B\"", "brand_id");
		// A platform brand id begins with the agent id it was registered under.
		assertThat(brand, startsWith("V000002"));
		ok("/platform/brand/modify", "\"brand_id\":\"" + brand + "\",\"brand_name\":\"Brand B2\",\"disp_yn\":\"Y\",\"tel_no\":\"0211\"", null);
		assertEquals("Brand B2|0211", jdbc.queryForObject("SELECT CONCAT(BRND_NM, '|', TEL_NO) FROM BRND_INFO WHERE BRND_ID = ?",
				String.class, brand));
	}

	@Test
	void platformStoreIsRegisteredAndModifiedWithItsStamps() throws Exception {
		String brand = ok("/platform/brand/regist", "\"agt_id\":\"V000003\",\"brand_name\":\"Brand C\"", "brand_id");
		String stamp = "ST" + unique();
		String store = ok("/platform/store/regist", "\"brand_id\":\"" + brand + "\",\"store_name\":\"Shop\",\"address\":\"1 Road\","
				+ "\"lati\":\"37.5\",\"logi\":\"127.1\",\"stamps\":[{\"stampNo\":\"" + stamp + "\"}]", "store_id");
		assertEquals(brand, jdbc.queryForObject("SELECT BRND_ID FROM MCNT_INFO WHERE MCNT_ID = ?", String.class, store));
		assertEquals(stamp, jdbc.queryForObject("SELECT STAMP_NO FROM MCNT_STAMP_INFO WHERE MCNT_ID = ?", String.class, store));

		String stamp2 = "ST" + unique();
		// The modify sends an empty lati and a new stamp list. queryForObject below would throw on
		// two rows, so reading a single STAMP_NO equal to stamp2 shows the old stamp was replaced.
		ok("/platform/store/modify", "\"store_id\":\"" + store + "\",\"store_name\":\"Shop 2\",\"stat_code\":\"1\",\"lati\":\"\","
				+ "\"stamps\":[{\"stampNo\":\"" + stamp2 + "\"}]", null);
		assertEquals("Shop 2", jdbc.queryForObject("SELECT MCNT_NM FROM MCNT_INFO WHERE MCNT_ID = ?", String.class, store));
		assertEquals(stamp2, jdbc.queryForObject("SELECT STAMP_NO FROM MCNT_STAMP_INFO WHERE MCNT_ID = ?", String.class, store));
	}

	@Test
	void goodsRegistGivesTheGoodsCodeAndRefusesTheSameProviderCode() throws Exception {
		String organ = "OG" + unique();
		String goods = ok("/goods/regist", "\"goods_nm\":\"Tea\",\"goods_price\":3000,\"brand_id\":\"V0000010001\",\"organ_goods_cd\":\""
				+ organ + "\",\"expire_div_cd\":\"1\",\"expire_days\":\"30\"", "goods_code");
		// CONCAT_WS joins name, price, expiry days and PIN creation division. The last comes back
		// as 1 though the request gave none.
		assertEquals("Tea|3000|30|1", jdbc.queryForObject("SELECT CONCAT_WS('|', GOODS_NM, GOODS_PRICE, EXPIRE_DAYS, PIN_NO_CRTE_DIV_CD)"
				+ " FROM GOODS_INFO WHERE GOODS_CD = ?", String.class, goods));
		// The same provider code is refused with G223 even when brand and expiry are left out.
		fails("/goods/regist", "\"goods_nm\":\"Tea\",\"goods_price\":3000,\"organ_goods_cd\":\"" + organ + "\"", "G223");
	}

	@Test
	void oneRegistMakesAChannelGoodsThatDetailShows() throws Exception {
		String code = oneGoods("V0000010001", "4500");
		// Channel goods codes from oneregist start with G.
		assertThat(code, startsWith("G"));
		// pin_div_code comes back as 1 though oneregist was given no PIN division.
		call("/goods/detail", "\"goods_code\":\"" + code + "\"").andExpect(jsonPath("$.result.sale_price").value("4500"))
				.andExpect(jsonPath("$.result.expire_date").value("29991231")).andExpect(jsonPath("$.result.pin_div_code").value("1"));
	}

	@Test
	void oneModifyChangesGoodsAndChannelGoods() throws Exception {
		String code = oneGoods("V0000010001", "4500");
		ok("/goods/onemodify", "\"goods_code\":\"" + code + "\",\"goods_nm\":\"Latte\",\"goods_price\":5200,\"stat_code\":\"1\","
				+ "\"expire_div_cd\":\"3\",\"expire_dt\":\"29991231\",\"sales_en_dt\":\"29990101\"", null);
		call("/goods/detail", "\"goods_code\":\"" + code + "\"").andExpect(jsonPath("$.result.goods_name").value("Latte"))
				.andExpect(jsonPath("$.result.sale_price").value("5200")).andExpect(jsonPath("$.result.sale_en_dt").value("29990101"));
	}

	/** Registers a PIN for the goods of a DEMOCH channel goods through dist/pin, which puts it up for issue. */
	void pin(String chGoodsCode, String pin) throws Exception {
		// dist/pin takes the goods code, not the channel goods code, so the goods code is looked
		// up first.
		String goods = jdbc.queryForObject("SELECT GOODS_CD FROM CH_GOODS_INFO WHERE CH_GOODS_CD = ?", String.class, chGoodsCode);
		ok("/dist/pin", "\"goods_cd\":\"" + goods + "\",\"pin_list\":[{\"pin_no\":\"" + pin + "\"}]", null);
	}

	@Test
	void goodsTestTakesThePinOfTheGoodsOrAnswersNoneLeft() throws Exception {
		String code = oneGoods("V0000010001", "1000");
		// Before any PIN exists the test call answers G217. After one is registered it succeeds
		// and ORGAN_PIN_INFO shows ISSUE_YN Y.
		fails("/goods/test", "\"goods_code\":\"" + code + "\"", "G217");
		pin(code, "9" + unique());
		ok("/goods/test", "\"goods_code\":\"" + code + "\"", null);
		assertEquals("Y", jdbc.queryForObject("SELECT ISSUE_YN FROM ORGAN_PIN_INFO WHERE GOODS_CD = ?", String.class, code));
	}

	@Test
	void smsTestAnswers() throws Exception {
		// Posts directly with the CLIENT header and an empty JSON object instead of going through
		// call, and checks only for status 200.
		mvc.perform(MockMvcRequestBuilders.post("/voucher/goods/sms/test").header("Authorization", CLIENT)
				.contentType(MediaType.APPLICATION_JSON).content("{}")).andExpect(status().isOk());
	}

	@Test
	void registrationRefusesAnUnknownChannel() throws Exception {
		// A body starting with a brace names channel NOSUCH, which is refused with C101. An agent
		// id of three characters is refused with ER98.
		fails("/goods/regist", "{\"channel\":\"NOSUCH\",\"goods_nm\":\"X\"}", "C101");
		fails("/platform/brand/regist", "\"agt_id\":\"V01\",\"brand_name\":\"Short agent\"", "ER98");
	}

	// ---- helpers for issued coupons ----

	static final String STAMP = "\"sc_key\":\"DEMOSCKEY\",\"eq\":\"EQ01\",\"s\":\"101\",\"p\":\"202\",\"c\":\"303\"";

	/** A channel goods of the demo brand (PINs made here) that DEMOCH may sell: registered through dist/goods, which permits it. */
	String permittedGoods() throws Exception {
		// Unlike oneGoods, dist/goods permits the goods to DEMOCH, and it answers ch_goods_code,
		// the code that orders take.
		return ok("/dist/goods", "\"goods_nm\":\"Cake " + unique() + "\",\"goods_price\":1000,\"brand_id\":\"V0000010001\","
				+ "\"goods_stat_cd\":\"1\",\"expire_div_cd\":\"3\",\"expire_dt\":\"29991231\",\"pin_crte_div_cd\":\"1\","
				+ "\"organ_goods_cd\":\"DG" + unique() + "\"", "ch_goods_code");
	}

	/** An order of count tickets of the goods for customer cid, paid with PACA; its order number. */
	String order(String code, String cid, int count) throws Exception {
		// The payment line stays at 1000 whatever the count.
		return ok("/goods/order", "\"order_type\":\"1\",\"cid\":\"" + cid + "\",\"buyer_name\":\"Kim\",\"orders\":[{\"goods_code\":\""
				+ code + "\",\"sale_price\":1000,\"count\":" + count + "}],\"payments\":[{\"payment_id\":\"PACA\",\"amount\":1000}]",
				"order_no");
	}

	/** Issues an order; the first ticket number. */
	String issue(String orderNo, String cid) throws Exception {
		// Each issue gets a unique PACA payment number, and only the first ticket of the answer is
		// returned.
		return ok("/goods/issue", "\"order_no\":\"" + orderNo + "\",\"cid\":\"" + cid
				+ "\",\"payments\":[{\"payment_id\":\"PACA\",\"payment_no\":\"TNO" + unique() + "\"}]", "tickets[0].ticket_no");
	}

	/** One issued ticket of a new order of permitted goods. */
	String ticket(String cid) throws Exception {
		return issue(order(permittedGoods(), cid, 1), cid);
	}

	String ticketStat(String ticketNo) {
		return jdbc.queryForObject("SELECT STAT_CD FROM TICKET_HIS WHERE TICKET_NO = ?", String.class, ticketNo);
	}

	// ---- listing, ordering, payment and the issue lifecycle ----

	@Test
	void goodsListAndAllListShowRegisteredGoods() throws Exception {
		String code = oneGoods("V0000010001", "1500");
		call("/goods/list", "\"sort_type\":\"2\"").andExpect(jsonPath("$.result.goods[*].goods_code").value(hasItem(code)));
		call("/goods/all/list", "\"brand_id\":\"V0000010001\"").andExpect(jsonPath("$.result.goods[*].goods_code").value(hasItem(code)));
		fails("/goods/detail", "\"goods_code\":\"NOSUCH\"", "G001");
	}

	@Test
	void orderAndIssueMakeTicketsThatListAndDetailShow() throws Exception {
		String cid = "cust-" + unique();
		String code = permittedGoods();
		String orderNo = order(code, cid, 2);
		String ticketNo = issue(orderNo, cid);
		// Both tickets of the count-2 order list under the customer, though issue returned only
		// the first.
		call("/goods/issue/list", "\"cid\":\"" + cid + "\"").andExpect(jsonPath("$.result.tickets.length()").value(2))
				.andExpect(jsonPath("$.result.tickets[*].ticket_no").value(hasItem(ticketNo)));
		call("/goods/issue/detail", "\"ticket_no\":\"" + ticketNo + "\"").andExpect(jsonPath("$.result.goods_code").value(code))
				.andExpect(jsonPath("$.result.stat_cd").value("1")).andExpect(jsonPath("$.result.expire_date").value("29991231"));
		assertEquals("PACA|2", jdbc.queryForObject("SELECT CONCAT(PAY_ID, '|', PAY_STAT) FROM TRX_PAY_HIS WHERE TRX_NO = ?", String.class,
				orderNo));
		// Issuing the same order again is refused with G102.
		fails("/goods/issue", "\"order_no\":\"" + orderNo + "\"", "G102");
		// Turning on sending for the goods lets the next order carry receivers. The issue then
		// answers three tickets for count 3 across two receivers.
		jdbc.update("UPDATE CH_GOODS_INFO SET SEND_YN = 'Y', SEND_DIV_CD = '1' WHERE CH_GOODS_CD = ?", code);
		String sent = ok("/goods/order", "\"order_type\":\"1\",\"cid\":\"" + cid + "\",\"orders\":[{\"goods_code\":\"" + code
				+ "\",\"sale_price\":1000,\"count\":3,\"receivers\":[{\"recv_info\":\"01011112222\"},{\"recv_info\":\"01033334444\"}]}],"
				+ "\"payments\":[{\"payment_id\":\"PACA\",\"amount\":3000}]", "order_no");
		call("/goods/issue", "\"order_no\":\"" + sent + "\",\"cid\":\"" + cid + "\"").andExpect(jsonPath("$.result.tickets.length()").value(3));
	}

	@Test
	void orderRefusesGoodsTheChannelMayNotSell() throws Exception {
		// oneGoods is not permitted to the channel, so ordering it answers G003.
		fails("/goods/order", "\"order_type\":\"1\",\"orders\":[{\"goods_code\":\"" + oneGoods("V0000010001", "1000")
				+ "\",\"sale_price\":1000,\"count\":1}]", "G003");
	}

	@Test
	void paymentPreprocAnswersThePgDataAndAnUnpaidResultIssuesNothing() throws Exception {
		String cid = "cust-" + unique();
		String orderNo = order(permittedGoods(), cid, 1);
		// The gateway fields come back in upper case: service code DEMOSITE, the amount as text,
		// and the buyer id as getEncStr of the buyer name given by order.
		call("/goods/payment/preproc", "\"order_no\":\"" + orderNo + "\",\"rtn_url\":\"http://shop.test/done\"")
				.andExpect(jsonPath("$.result.SVC_CD").value("DEMOSITE")).andExpect(jsonPath("$.result.PAY_AMT").value("1000"))
				.andExpect(jsonPath("$.result.BUYER_ID").value(commonService.getEncStr("Kim")));
		// A Fail result for the order answers a redirect to the rtn_url given to preproc, carrying
		// resCd and resMsg. The order then holds STAT_CD 1 and PAY_STAT 9.
		call("/goods/payment/result", "{\"result\":\"Fail\",\"trxNo\":\"" + orderNo + "\",\"resCd\":\"T002\",\"resMsg\":\"unpaid\"}")
				.andExpect(jsonPath("$.result.redirect").value(startsWith("redirect:http://shop.test/done?resCd=T002&resMsg=unpaid")));
		assertEquals("1|9", jdbc.queryForObject("SELECT CONCAT(H.STAT_CD, '|', P.PAY_STAT) FROM TRX_HIS H JOIN TRX_PAY_HIS P"
				+ " ON P.TRX_NO = H.TRX_NO WHERE H.TRX_NO = ?", String.class, orderNo));
	}

	@Test
	void paymentResultOkayIssuesTheOrder() throws Exception {
		String orderNo = order(permittedGoods(), "cust-" + unique(), 1);
		// An Okay result with a payNo moves the order to STAT_CD 2 and stores the payment number.
		// The redirect still names payFailure.jsp, with resCd 0000.
		call("/goods/payment/result", "{\"result\":\"Okay\",\"trxNo\":\"" + orderNo + "\",\"payNo\":\"TNO1\"}")
				.andExpect(jsonPath("$.result.redirect").value(startsWith("redirect:/jsp/payFailure.jsp?resCd=0000")));
		assertEquals("2|TNO1", jdbc.queryForObject("SELECT CONCAT(H.STAT_CD, '|', P.PAY_NO) FROM TRX_HIS H JOIN TRX_PAY_HIS P"
				+ " ON P.TRX_NO = H.TRX_NO WHERE H.TRX_NO = ?", String.class, orderNo));
		// A form post with no trxNo is forwarded to result.jsp, and its redirect model attribute
		// carries G101.
		mvc.perform(MockMvcRequestBuilders.post("/voucher/goods/payment/result").param("result", "Okay"))
				.andExpect(forwardedUrl("/WEB-INF/jsp/voucher/goods/payment/result.jsp"))
				.andExpect(model().attribute("redirect", startsWith("redirect:/jsp/payFailure.jsp?resCd=G101")));
	}

	@Test
	void useWithAStampThenUseCancel() throws Exception {
		String ticketNo = ticket("cust-" + unique());
		// STAMP carries the sc_key, equipment and s, p, c values that the demo data accepts. The
		// answer names stamp ST0001 and merchant V0000010001000001.
		call("/goods/issue/use", "\"ticket_type\":\"1\",\"ticket_no\":\"" + ticketNo + "\"," + STAMP)
				.andExpect(jsonPath("$.result.stamp").value("ST0001")).andExpect(jsonPath("$.result.merchant").value("V0000010001000001"));
		assertEquals("3", ticketStat(ticketNo));
		// Each step is repeated to check its refusal: a second use answers G203, and a second use
		// cancel answers G202.
		fails("/goods/issue/use", "\"ticket_type\":\"1\",\"ticket_no\":\"" + ticketNo + "\"," + STAMP, "G203");
		ok("/goods/issue/use/cancel", "\"ticket_type\":\"1\",\"ticket_no\":\"" + ticketNo + "\"", null);
		assertEquals("1", ticketStat(ticketNo));
		fails("/goods/issue/use/cancel", "\"ticket_type\":\"1\",\"ticket_no\":\"" + ticketNo + "\"", "G202");
	}

	@Test
	void useRefusesAStampThatDoesNotMatch() throws Exception {
		// The same key and equipment with other s, p, c values are refused with G218.
		fails("/goods/issue/use", "\"ticket_type\":\"1\",\"ticket_no\":\"" + ticket("cust-" + unique())
				+ "\",\"sc_key\":\"DEMOSCKEY\",\"eq\":\"EQ01\",\"s\":\"1\",\"p\":\"2\",\"c\":\"3\"", "G218");
	}

	@Test
	void adminUseNeedsNoStamp() throws Exception {
		String ticketNo = ticket("cust-" + unique());
		ok("/goods/admin/use", "\"ticket_type\":\"1\",\"ticket_no\":\"" + ticketNo + "\",\"useInfo\":\"CS\"", null);
		// Without a stamp, the admin use stores the brand id V0000010001 as MCNT_ID.
		assertEquals("3|V0000010001", jdbc.queryForObject("SELECT CONCAT(STAT_CD, '|', MCNT_ID) FROM TICKET_HIS WHERE TICKET_NO = ?",
				String.class, ticketNo));
	}

	@Test
	void pauseCancelAppAndIssueCancelChangeTheTicket() throws Exception {
		String cid = "cust-" + unique();
		String code = permittedGoods();
		String orderNo = order(code, cid, 3);
		issue(orderNo, cid);
		// ORDER BY fixes which ticket gets which action, so the three status checks line up.
		List<String> tickets = jdbc.queryForList("SELECT TICKET_NO FROM TICKET_HIS WHERE TRX_NO = ? ORDER BY TICKET_NO",
				String.class, orderNo);
		ok("/goods/issue/pause", "\"ticket_no\":\"" + tickets.get(0) + "\"", null);
		ok("/goods/issue/cancelApp", "\"ticket_type\":\"1\",\"ticket_no\":\"" + tickets.get(1) + "\"", null);
		ok("/goods/issue/cancel", "\"ticket_no\":\"" + tickets.get(2) + "\"", null);
		// Pause, cancelApp and cancel leave STAT_CD 9, 6 and 2 respectively.
		assertEquals("9", ticketStat(tickets.get(0)));
		assertEquals("6", ticketStat(tickets.get(1)));
		assertEquals("2", ticketStat(tickets.get(2)));
		fails("/goods/issue/cancel", "\"ticket_no\":\"" + tickets.get(2) + "\"", "G208");
		fails("/goods/issue/pause", "\"ticket_no\":\"NOSUCH\"", "G201");
	}

	@Test
	void orderCancelCancelsEveryTicketUnlessOneIsUsed() throws Exception {
		String cid = "cust-" + unique();
		String code = permittedGoods();
		String orderNo = order(code, cid, 2);
		issue(orderNo, cid);
		ok("/goods/order/cancel", "\"order_no\":\"" + orderNo + "\"", null);
		// GROUP BY on the order status folds both ticket rows into one line, so the text reads the
		// order status 3, then the two ticket statuses.
		assertEquals("3|2,2", jdbc.queryForObject("SELECT CONCAT(H.STAT_CD, '|', GROUP_CONCAT(T.STAT_CD)) FROM TRX_HIS H"
				+ " JOIN TICKET_HIS T ON T.TRX_NO = H.TRX_NO WHERE H.TRX_NO = ? GROUP BY H.STAT_CD", String.class, orderNo));

		String used = order(code, cid, 1);
		String ticketNo = issue(used, cid);
		ok("/goods/admin/use", "\"ticket_type\":\"1\",\"ticket_no\":\"" + ticketNo + "\"", null);
		// One used ticket blocks the order cancel with G206.
		fails("/goods/order/cancel", "\"order_no\":\"" + used + "\"", "G206");
		String other = order(code, cid, 1);
		issue(other, cid);
		// Moving the order to OTHERCH hides it from DEMOCH, so its cancel answers G101.
		jdbc.update("UPDATE TRX_HIS SET CH_CD = 'OTHERCH' WHERE TRX_NO = ?", other);
		fails("/goods/order/cancel", "\"order_no\":\"" + other + "\"", "G101");
	}

	/** Gift (amount) goods: sending one keeps its amount as the customer's balance of the brand, uses spend it. */
	@Test
	void giftGoodsKeepABalanceThatUsesSpendAndUseCancelGivesBack() throws Exception {
		String code = permittedGoods();
		// Turns the permitted goods into a gift goods of 5000 directly in GOODS_INFO. The
		// sub-select maps the channel goods code to its goods code.
		jdbc.update("UPDATE GOODS_INFO SET GOODS_DIV_CD = '2', GIFT_AMT = 5000 WHERE GOODS_CD = (SELECT GOODS_CD FROM CH_GOODS_INFO"
				+ " WHERE CH_GOODS_CD = ?)", code);
		String cid = "gift-" + unique();
		String balance = "SELECT TOT_USE_PSBL_AMT FROM USE_PSBL_INFO WHERE CUST_ID = ? AND BRND_ID = 'V0000010001'";
		// Sends the gift to a new customer, which sets that customer's balance at the brand to
		// 5000.
		sendCoupon(code, "EXT" + unique(), cid);
		assertEquals(5000, jdbc.queryForObject(balance, Integer.class, cid));
		String use = "\"ticket_type\":\"1\",\"goods_div_cd\":\"2\",\"cid\":\"" + cid + "\",\"brand_id\":\"V0000010001\",\"use_price\":";
		// Worked numbers: a use of 9000 exceeds the 5000 balance and is refused with G304. A use
		// of 3000 leaves 2000, and cancelling that use restores 5000.
		fails("/goods/admin/use", use + "9000", "G304");
		ok("/goods/admin/use", use + "3000", null);
		assertEquals(2000, jdbc.queryForObject(balance, Integer.class, cid));
		// The use cancel needs the APRV_NO of the customer's USE_DTL row with TRX_DIV_CD 2.
		String aprvNo = jdbc.queryForObject("SELECT APRV_NO FROM USE_DTL WHERE CUST_ID = ? AND TRX_DIV_CD = '2'", String.class, cid);
		ok("/goods/issue/use/cancel", use + "3000,\"aprv_no\":\"" + aprvNo + "\"", null);
		assertEquals(5000, jdbc.queryForObject(balance, Integer.class, cid));
		// A second cancel of the same approval is refused with G308.
		fails("/goods/issue/use/cancel", use + "3000,\"aprv_no\":\"" + aprvNo + "\"", "G308");
		String ticketNo = jdbc.queryForObject("SELECT TICKET_NO FROM TICKET_HIS WHERE CUST_ID = ?", String.class, cid);
		// Cancelling the gift ticket itself marks its balance detail USE_STAT_CD 4 and takes the
		// balance below 5000. Only the direction of the change is asserted.
		ok("/goods/issue/cancel", "\"ticket_no\":\"" + ticketNo + "\"", null);
		assertEquals("4", jdbc.queryForObject("SELECT USE_STAT_CD FROM USE_PSBL_DTL WHERE TICKET_NO = ?", String.class, ticketNo));
		assertTrue(jdbc.queryForObject(balance, Integer.class, cid) < 5000);
	}

	@Test
	void resendMarksTheTicketForSending() throws Exception {
		String ticketNo = ticket("cust-" + unique());
		ok("/goods/resend", "\"ticket_no\":\"" + ticketNo + "\"", null);
		// A resend leaves SEND_STAT_CD 1 and RETRY_CNT 1 on the ticket.
		assertEquals("1|1", jdbc.queryForObject("SELECT CONCAT(SEND_STAT_CD, '|', RETRY_CNT) FROM TICKET_HIS WHERE TICKET_NO = ?",
				String.class, ticketNo));
	}

	@Test
	void authSendTextsANumberThatAuthConfirmAccepts() throws Exception {
		// nextInt(89999999) plus 10000000 ranges from 10000000 to 99999998, so the number after
		// 010 always has eight digits.
		String mobile = "010" + (10000000 + new Random().nextInt(89999999));
		ok("/goods/auth/send", "\"auth_div_cd\":\"1\",\"mobl_no\":\"" + mobile + "\"", null);
		String sms = new RestTemplate().getForObject("http://127.0.0.1:8090/sms/messages", String.class);
		// Finds the six-digit number in the first SMS to this mobile. The pattern needs the to
		// field to come before the text within the same JSON object.
		Matcher m = Pattern.compile("\"to\":\"" + mobile + "\"[^}]*number is (\\d{6})").matcher(sms);
		assertTrue(m.find(), sms);
		// A wrong number answers A003, and the texted number answers A002. The test then sends
		// again and confirms with the AUTH_NO of the row still in status 1, which succeeds.
		fails("/goods/auth/confirm", "\"auth_div_cd\":\"1\",\"mobl_no\":\"" + mobile + "\",\"auth_no\":\"x\"", "A003");
		fails("/goods/auth/confirm", "\"auth_div_cd\":\"1\",\"mobl_no\":\"" + mobile + "\",\"auth_no\":\"" + m.group(1) + "\"", "A002");
		ok("/goods/auth/send", "\"auth_div_cd\":\"1\",\"mobl_no\":\"" + mobile + "\"", null);
		String authNo = jdbc.queryForObject("SELECT AUTH_NO FROM AUTH_HIS WHERE MOBL_NO = ? AND AUTH_STAT_CD = '1'", String.class, mobile);
		ok("/goods/auth/confirm", "\"auth_div_cd\":\"1\",\"mobl_no\":\"" + mobile + "\",\"auth_no\":\"" + authNo + "\"", null);
		// auth_div_cd 2 for the same mobile answers C999.
		fails("/goods/auth/send", "\"auth_div_cd\":\"2\",\"mobl_no\":\"" + mobile + "\"", "C999");
	}

	@Test
	void expiryExtensionMovesTheDateButNotIntoThePast() throws Exception {
		String ticketNo = ticket("cust-" + unique());
		// 30000101 lies after the fixed expiry and is stored. 20000101 lies in the past and is
		// refused with G215.
		ok("/goods/expdate/extension", "\"ticket_type\":\"1\",\"ticket_no\":\"" + ticketNo + "\",\"exp_dt\":\"30000101\"", null);
		assertEquals("30000101", jdbc.queryForObject("SELECT EXP_DT FROM TICKET_HIS WHERE TICKET_NO = ?", String.class, ticketNo));
		fails("/goods/expdate/extension", "\"ticket_type\":\"1\",\"ticket_no\":\"" + ticketNo + "\",\"exp_dt\":\"20000101\"", "G215");
	}

	@Test
	void trxListShowsDisplayedTicketsAndChangeDispHidesAndShowsThem() throws Exception {
		String cid = "cust-" + unique();
		String code = permittedGoods();
		String orderNo = order(code, cid, 1);
		String ticketNo = issue(orderNo, cid);
		call("/goods/issue/trxList", "\"order_no\":\"" + orderNo + "\"").andExpect(jsonPath("$.result.issues[0].goods_code").value(code))
				.andExpect(jsonPath("$.result.issues[0].ticket_cnt").value(1))
				.andExpect(jsonPath("$.result.issues[0].tickets[0].ticket_no").value(ticketNo));
		// changeDisp toggles: the first call hides the ticket so trxList counts 0, and the second
		// shows it again with 1.
		ok("/goods/changeDisp", "\"ticket_type\":\"1\",\"ticket_info\":\"" + ticketNo + "\"", null);
		call("/goods/issue/trxList", "\"order_no\":\"" + orderNo + "\"").andExpect(jsonPath("$.result.issues[0].ticket_cnt").value(0));
		ok("/goods/changeDisp", "\"ticket_type\":\"1\",\"ticket_info\":\"" + ticketNo + "\"", null);
		call("/goods/issue/trxList", "\"order_no\":\"" + orderNo + "\"").andExpect(jsonPath("$.result.issues[0].ticket_cnt").value(1));
		fails("/goods/changeDisp", "\"ticket_type\":\"1\",\"ticket_info\":\"NOSUCH\"", "G201");
	}

	@Test
	void getPinnoPutsTheNextPinOfTheGoodsOnTheTicket() throws Exception {
		String ticketNo = ticket("cust-" + unique());
		// pin takes the channel goods code and maps it back to the goods for dist/pin.
		String code = jdbc.queryForObject("SELECT CH_GOODS_CD FROM TICKET_HIS WHERE TICKET_NO = ?", String.class, ticketNo);
		String pin = "7" + unique();
		pin(code, pin);
		// getPinno puts the registered PIN on the ticket, where issue detail shows it as
		// ext_issue_no. A second call finds no PIN left and answers G217.
		call("/goods/getPinno", "\"ticket_no\":\"" + ticketNo + "\"").andExpect(jsonPath("$.result.pin_no").value(pin));
		call("/goods/issue/detail", "\"ticket_no\":\"" + ticketNo + "\"").andExpect(jsonPath("$.result.ext_issue_no").value(pin));
		fails("/goods/getPinno", "\"ticket_no\":\"" + ticketNo + "\"", "G217");
	}

	/** A bulk-issued PIN (LARGE_ISSUE_DTL_INFO, as the bulk issue of dist stores it) whose coupon still has the bulk customer. */
	@Test
	void putCustGivesABulkIssuedCouponItsCustomerOnce() throws Exception {
		// pin_crte_div_cd 2 is the stock-PIN division that
		// sendCouponTakesAStockPinThatCancelCouponGivesBack describes.
		String code = ok("/dist/goods", "\"goods_nm\":\"Bulk\",\"goods_price\":1000,\"brand_id\":\"V0000010001\",\"goods_stat_cd\":\"1\","
				+ "\"expire_div_cd\":\"3\",\"expire_dt\":\"29991231\",\"pin_crte_div_cd\":\"2\",\"organ_goods_cd\":\"DG" + unique() + "\"",
				"ch_goods_code");
		String pin = "4" + unique();
		pin(code, pin);
		// The bulk row stores the PIN in its getEncStr form with SEQ_NO 0. ISSUE_NO is not given
		// here and is read back next to serve as the bulk customer.
		jdbc.update("INSERT INTO LARGE_ISSUE_DTL_INFO (SEQ_NO, CH_CD, GOODS_CD, PIN_NO) VALUES (0, 'DEMOCH', ?, ?)", code,
				commonService.getEncStr(pin));
		String bulkCid = jdbc.queryForObject("SELECT ISSUE_NO FROM LARGE_ISSUE_DTL_INFO WHERE GOODS_CD = ?", String.class, code);
		// sendCoupon under that customer takes the stock PIN, so the ticket carries the bulk
		// customer until putCust runs.
		String ticketNo = read(sendCoupon(code, "EXT" + unique(), bulkCid), "pins[0].ticket_no");
		String cid = "cust-" + unique();
		ok("/goods/issue/putCust", "\"pin_no\":\"" + pin + "\",\"cid\":\"" + cid + "\"", null);
		// putCust sets the new customer on both the ticket and its order. A second putCust for the
		// PIN answers G227, and an unknown PIN answers G101.
		assertEquals(cid + "|" + cid, jdbc.queryForObject("SELECT CONCAT(T.CUST_ID, '|', H.CUST_ID) FROM TICKET_HIS T JOIN TRX_HIS H"
				+ " ON H.TRX_NO = T.TRX_NO WHERE T.TICKET_NO = ?", String.class, ticketNo));
		fails("/goods/issue/putCust", "\"pin_no\":\"" + pin + "\",\"cid\":\"other\"", "G227");
		fails("/goods/issue/putCust", "\"pin_no\":\"NOSUCH\",\"cid\":\"c1\"", "G101");
	}

	@Test
	void issueDetailPagesTheChannelsTickets() throws Exception {
		String ticketNo = ticket("cust-" + unique());
		// A page of size 1 reports current_cnt 1 and page 1. The second call lists from 20000101
		// with no other filter and includes the new ticket.
		call("/goods/issue/issueDetail", "\"page_no\":\"1\",\"page_disp_cnt\":\"1\",\"trx_div_cd\":\"1\"")
				.andExpect(jsonPath("$.result.current_cnt").value(1)).andExpect(jsonPath("$.result.page_no").value(1));
		call("/goods/issue/issueDetail", "\"issue_st_dt\":\"20000101\"").andExpect(jsonPath("$.result.issues[*].ticket_no").value(hasItem(ticketNo)));
	}

	@Test
	void brwsCheckAnswersForAnOrder() throws Exception {
		String orderNo = order(permittedGoods(), "cust-" + unique(), 1);
		// brws_id is empty for a new order, and an unknown order answers G101.
		call("/brws/check", "\"order_no\":\"" + orderNo + "\"").andExpect(jsonPath("$.result.brws_id").value(""));
		fails("/brws/check", "\"order_no\":\"NOSUCH\"", "G101");
	}
	// ---- the channel coupon API ----

	/** sendCoupon of one permitted goods under the external order number trxNo; the answer's JSON. */
	String sendCoupon(String code, String trxNo, String cid) throws Exception {
		// Checks only the 200 status, not resCd, and returns the body so that callers can compare
		// a first send with its replay.
		return call("/goods/sendCoupon", "\"goods_code\":\"" + code + "\",\"trx_no\":\"" + trxNo + "\",\"cid\":\"" + cid + "\"")
				.andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
	}

	static String read(String json, String path) {
		// Reads from a body already fetched. toString turns numbers into text, and a missing path
		// throws.
		return JsonPath.read(json, "$.result." + path).toString();
	}

	@Test
	void sendCouponIssuesOnceForAnExternalOrderNumber() throws Exception {
		String trxNo = "EXT" + unique();
		String first = sendCoupon(permittedGoods(), trxNo, "cust-" + unique());
		String pin = read(first, "pins[0].pin_no");
		// The answer carries the PIN as plain text, while TICKET_HIS keeps its getEncStr form in
		// EXT_ISSUE_NO.
		assertEquals(commonService.getEncStr(pin), jdbc.queryForObject("SELECT EXT_ISSUE_NO FROM TICKET_HIS WHERE TICKET_NO = ?",
				String.class, read(first, "pins[0].ticket_no")));
		// A repeat with the same trx_no but another goods and customer answers the first order,
		// ticket and PIN.
		String again = sendCoupon("whatever", trxNo, "x");
		assertEquals(read(first, "order_no"), read(again, "order_no"));
		assertEquals(read(first, "pins[0].ticket_no"), read(again, "pins[0].ticket_no"));
		assertEquals(pin, read(again, "pins[0].pin_no"));
		// An unknown goods under a new trx_no answers G001.
		fails("/goods/sendCoupon", "\"goods_code\":\"NOSUCH\",\"trx_no\":\"EXT" + unique() + "\"", "G001");
	}

	/** Goods whose PINs come from the stock (PIN_NO_CRTE_DIV_CD 2): a coupon takes one, its cancel puts it back. */
	@Test
	void sendCouponTakesAStockPinThatCancelCouponGivesBack() throws Exception {
		String code = ok("/dist/goods", "\"goods_nm\":\"Stock\",\"goods_price\":1000,\"brand_id\":\"V0000010001\",\"goods_stat_cd\":\"1\","
				+ "\"expire_div_cd\":\"3\",\"expire_dt\":\"29991231\",\"pin_crte_div_cd\":\"2\",\"organ_goods_cd\":\"DG" + unique() + "\"",
				"ch_goods_code");
		String pin = "5" + unique();
		pin(code, pin);
		String trxNo = "EXT" + unique();
		// The single stock PIN goes to the first coupon, and the next order finds none and answers
		// G217. Cancelling the first order returns the PIN, so a third coupon gets it again.
		assertEquals(pin, read(sendCoupon(code, trxNo, "c1"), "pins[0].pin_no"));
		fails("/goods/sendCoupon", "\"goods_code\":\"" + code + "\",\"trx_no\":\"EXT" + unique() + "\"", "G217");
		ok("/goods/cancelCoupon", "\"trx_no\":\"" + trxNo + "\"", null);
		assertEquals(pin, read(sendCoupon(code, "EXT" + unique(), "c2"), "pins[0].pin_no"));
	}

	@Test
	void multiSendCouponAnswersTheTicketsOfAnExistingOrder() throws Exception {
		String trxNo = "EXT" + unique();
		String sent = sendCoupon(permittedGoods(), trxNo, "cust-" + unique());
		// With order_type 3, multiSendCoupon answers the earlier send's order, ticket and PIN plus
		// the brand. order_type 1 with an unknown trx_no answers ER01.
		call("/goods/multiSendCoupon", "\"trx_no\":\"" + trxNo + "\",\"order_type\":\"3\"")
				.andExpect(jsonPath("$.result.order_no").value(read(sent, "order_no")))
				.andExpect(jsonPath("$.result.pins[0].ticket_no").value(read(sent, "pins[0].ticket_no")))
				.andExpect(jsonPath("$.result.pins[0].pin_no").value(read(sent, "pins[0].pin_no")))
				.andExpect(jsonPath("$.result.pins[0].brand_id").value("V0000010001"));
		fails("/goods/multiSendCoupon", "\"trx_no\":\"EXT" + unique() + "\",\"order_type\":\"1\"", "ER01");
	}

	/** Each ticket of a send's answer with its PIN and, where answered, its brand and goods. */
	static String tickets(String json) {
		// The four lists are read in step by index. brand_name and goods_code are empty for
		// answers without them, and then each entry is just ticket=pin.
		List<String> tickets = JsonPath.read(json, "$.result.pins[*].ticket_no");
		List<String> pins = JsonPath.read(json, "$.result.pins[*].pin_no");
		List<String> brands = JsonPath.read(json, "$.result.pins[*].brand_name");
		List<String> goods = JsonPath.read(json, "$.result.pins[*].goods_code");
		// A sorted set makes the text independent of the order in the answer. For example, tickets
		// T2 and T1 with PINs p2 and p1 give [T1=p1, T2=p2].
		java.util.SortedSet<String> set = new java.util.TreeSet<String>();
		for (int i = 0; i < tickets.size(); i++) {
			set.add(tickets.get(i) + "=" + pins.get(i) + (brands.isEmpty() ? "" : "/" + brands.get(i) + "/" + goods.get(i)));
		}
		return set.toString();
	}

	@Test
	void aBookSentAgainAnswersTheTicketsAndPinsOfTheFirstSend() throws Exception {
		String trxNo = "EXT" + unique();
		String first = tickets(sendCoupon("B0000000001", trxNo, "cust-" + unique()));
		assertEquals(first, tickets(sendCoupon("B0000000001", trxNo, "x")));
		// Turns each ticket=pin entry into ticket=pin/Demo Brand/B0000000001, the form the
		// multiSendCoupon answers take. \w+ matches the PIN up to the comma or bracket after it.
		String withBrand = first.replaceAll("=(\\w+)", "=$1/Demo Brand/B0000000001");
		// The goods path and the deal path must both answer the same tickets, PINs, brand and
		// goods.
		for (String path : new String[] {"/goods/multiSendCoupon", "/deal/multiSendCoupon"}) {
			assertEquals(withBrand, tickets(call(path, "\"trx_no\":\"" + trxNo + "\",\"order_type\":\"3\"").andExpect(status().isOk())
					.andReturn().getResponse().getContentAsString()));
		}
	}

	@Test
	void multiIssueIssuesEveryOrderLineOnce() throws Exception {
		String trxNo = "EXT" + unique();
		String code = permittedGoods();
		String json = "\"trx_no\":\"" + trxNo + "\",\"order_type\":\"1\",\"cid\":\"cust-" + unique() + "\",\"orders\":[{\"goods_code\":\""
				+ code + "\",\"sale_price\":1000,\"count\":2}]";
		// The same body sent twice answers two tickets both times, and the second answer contains
		// the first answer's first ticket.
		String issued = call("/goods/multi/issue", json).andExpect(jsonPath("$.result.tickets.length()").value(2)).andReturn()
				.getResponse().getContentAsString();
		call("/goods/multi/issue", json).andExpect(jsonPath("$.result.tickets.length()").value(2))
				.andExpect(jsonPath("$.result.tickets[*].ticket_no").value(hasItem(read(issued, "tickets[0].ticket_no"))));
		// order_type 3 on this endpoint answers ER01.
		fails("/goods/multi/issue", "\"trx_no\":\"EXT" + unique() + "\",\"order_type\":\"3\"", "ER01");
	}

	@Test
	void multiMallSendCouponIssuesGoodsOrders() throws Exception {
		String trxNo = "EXT" + unique();
		String json = "\"trx_no\":\"" + trxNo + "\",\"buy_type\":\"1\",\"pay_type\":\"0\",\"cid\":\"cust-" + unique()
				+ "\",\"orders\":[{\"goods_code\":\"" + permittedGoods() + "\",\"sale_price\":1000,\"count\":1}]";
		String sent = call("/goods/multi/sendCoupon", json).andExpect(jsonPath("$.result.tickets.length()").value(1)).andReturn()
				.getResponse().getContentAsString();
		// A mall send stores TRX_DIV_CD 4 on its order, and a second send with the same body
		// answers the same order and ticket.
		assertEquals("4", jdbc.queryForObject("SELECT TRX_DIV_CD FROM TRX_HIS WHERE TRX_NO = ?", String.class, read(sent, "order_no")));
		call("/goods/multi/sendCoupon", json).andExpect(jsonPath("$.result.order_no").value(read(sent, "order_no")))
				.andExpect(jsonPath("$.result.tickets[0].ticket_no").value(read(sent, "tickets[0].ticket_no")));
	}

	@Test
	void statusCouponReportsTheTicketsOfAnExternalOrder() throws Exception {
		String trxNo = "EXT" + unique();
		String sent = sendCoupon(permittedGoods(), trxNo, "cust-" + unique());
		// While the ticket is unused, the status answers cncl_psbl_yn Y, the ticket's PIN and
		// STAT_CD 1.
		call("/goods/statusCoupon", "\"trx_no\":\"" + trxNo + "\"").andExpect(jsonPath("$.result.cncl_psbl_yn").value("Y"))
				.andExpect(jsonPath("$.result.status[0].pin_no").value(read(sent, "pins[0].pin_no")))
				.andExpect(jsonPath("$.result.status[0].stat_cd").value("1"));
		fails("/goods/statusCoupon", "\"trx_no\":\"NOSUCH\"", "G101");
	}

	@Test
	void extStatusCouponAndExtStatusFindTheTicketByPin() throws Exception {
		String sent = sendCoupon(permittedGoods(), "EXT" + unique(), "cust-" + unique());
		String ticketNo = read(sent, "pins[0].ticket_no");
		// extStatusCoupon is given the ticket number in its pin_no field, and ext/status the PIN
		// itself; both find the same ticket. An unknown PIN answers G101.
		call("/goods/extStatusCoupon", "\"pin_no\":\"" + ticketNo + "\"").andExpect(jsonPath("$.result.ticket_no").value(ticketNo))
				.andExpect(jsonPath("$.result.stat_cd").value("1"));
		call("/goods/ext/status", "\"pin_no\":\"" + read(sent, "pins[0].pin_no") + "\"").andExpect(jsonPath("$.result.ticket_no").value(ticketNo))
				.andExpect(jsonPath("$.result.pin_no").value(read(sent, "pins[0].pin_no")));
		fails("/goods/ext/status", "\"pin_no\":\"000\"", "G101");
	}

	@Test
	void useCouponUsesByPinAndRefusesASecondUse() throws Exception {
		String sent = sendCoupon(permittedGoods(), "EXT" + unique(), "cust-" + unique());
		String pin = read(sent, "pins[0].pin_no");
		// useCoupon takes the PIN in its ticket_no field. The use leaves STAT_CD 3, a second use
		// answers G203, and an unknown PIN answers G201.
		ok("/goods/useCoupon", "\"ticket_no\":\"" + pin + "\"", null);
		assertEquals("3", ticketStat(read(sent, "pins[0].ticket_no")));
		fails("/goods/useCoupon", "\"ticket_no\":\"" + pin + "\"", "G203");
		fails("/goods/useCoupon", "\"ticket_no\":\"000\"", "G201");
	}

	@Test
	void extUseChecksTheBrand() throws Exception {
		String sent = sendCoupon(permittedGoods(), "EXT" + unique(), "cust-" + unique());
		String pin = read(sent, "pins[0].pin_no");
		// A brand other than the goods' brand answers G219. With the right brand, the given stamp
		// and merchant are stored on the ticket.
		fails("/goods/ext/use", "\"ticket_no\":\"" + pin + "\",\"brand_id\":\"V0000019999\"", "G219");
		ok("/goods/ext/use", "\"ticket_no\":\"" + pin + "\",\"brand_id\":\"V0000010001\",\"stamp_no\":\"ST0001\",\"mcnt_id\":\"M1\"", null);
		assertEquals("3|M1|ST0001", jdbc.queryForObject("SELECT CONCAT_WS('|', STAT_CD, MCNT_ID, STAMP_NO) FROM TICKET_HIS"
				+ " WHERE TICKET_NO = ?", String.class, read(sent, "pins[0].ticket_no")));
	}

	@Test
	void cancelCouponCancelsAnExternalOrderOnce() throws Exception {
		String trxNo = "EXT" + unique();
		String sent = sendCoupon(permittedGoods(), trxNo, "cust-" + unique());
		// The cancel echoes trx_no and leaves STAT_CD 2. A repeat answers G207, and an unknown
		// number answers G101.
		call("/goods/cancelCoupon", "\"trx_no\":\"" + trxNo + "\"").andExpect(jsonPath("$.result.trx_no").value(trxNo));
		assertEquals("2", ticketStat(read(sent, "pins[0].ticket_no")));
		fails("/goods/cancelCoupon", "\"trx_no\":\"" + trxNo + "\"", "G207");
		fails("/goods/cancelCoupon", "\"trx_no\":\"NOSUCH\"", "G101");
	}

	@Test
	void deliveryIsStored() throws Exception {
		String cid = "cust-" + unique();
		// The first delivery stores its receiver, address and one option. The second customer's
		// request, with no name or address, is stored too.
		ok("/goods/delivery", "\"cid\":\"" + cid + "\",\"goods_code\":\"G1\",\"recver_name\":\"Lee\",\"address\":\"2 Road\","
				+ "\"options\":[{\"option_code\":\"SIZE\",\"option_val\":\"L\"}]", null);
		assertEquals("Lee|2 Road", jdbc.queryForObject("SELECT CONCAT(RECVER_NM, '|', ADDR) FROM DLVY_ORDER_INFO WHERE CUST_ID = ?",
				String.class, cid));
		assertEquals("L", jdbc.queryForObject("SELECT OPTN_VAL FROM DLVY_OPT_INFO WHERE CUST_ID = ?", String.class, cid));
		String other = "cust-" + unique();
		ok("/goods/delivery", "\"cid\":\"" + other + "\",\"goods_code\":\"G1\",\"options\":[{\"option_code\":\"SIZE\",\"option_val\":\"S\"}]", null);
		// COUNT(DISTINCT SEQ_NO) over both customers is 2 only if each delivery has its own SEQ_NO
		// with an option row joined on it.
		assertEquals(2, jdbc.queryForObject("SELECT COUNT(DISTINCT D.SEQ_NO) FROM DLVY_ORDER_INFO D JOIN DLVY_OPT_INFO O ON O.SEQ_NO = D.SEQ_NO"
				+ " AND O.CUST_ID = D.CUST_ID WHERE D.CUST_ID IN (?, ?)", Integer.class, cid, other));
	}

	@Test
	void authSendCouponIssuesAfterTheStampCheck() throws Exception {
		String trxNo = "EXT" + unique();
		String stamp = "\"auth_div_cd\":\"2\",\"stamp_no\":\"ST0001\",\"brand_id\":\"V0000010001\",\"sc_key\":\"DEMOSCKEY\"";
		// With auth_div_cd 2 and stamp ST0001 the coupon is issued, and the order's USE_HIS row
		// stores 2 and the stamp number. auth_div_cd 1 with equipment NO answers G218.
		call("/goods/auth/sendCoupon", stamp + ",\"goods_code\":\"" + permittedGoods() + "\",\"trx_no\":\"" + trxNo + "\",\"cid\":\"c\"")
				.andExpect(jsonPath("$.result.pins[0].ticket_no").isNotEmpty());
		assertEquals("2|ST0001", jdbc.queryForObject("SELECT CONCAT(U.USE_DIV_CD, '|', U.USE_DIV_INFO) FROM TRX_HIS H JOIN USE_HIS U"
				+ " ON U.TRX_NO = H.TRX_NO WHERE H.EXT_ORDER_NO = ?", String.class, trxNo));
		fails("/goods/auth/sendCoupon", "\"auth_div_cd\":\"1\",\"brand_id\":\"V0000010001\",\"sc_key\":\"DEMOSCKEY\",\"eq\":\"NO\","
				+ "\"s\":\"1\",\"p\":\"1\",\"c\":\"1\",\"trx_no\":\"EXT" + unique() + "\"", "G218");
	}

	@Test
	void authUseMultiUseAndAuthUseCancel() throws Exception {
		String cid = "cust-" + unique();
		String orderNo = order(permittedGoods(), cid, 2);
		issue(orderNo, cid);
		// ORDER BY fixes which ticket each use endpoint gets.
		List<String> tickets = jdbc.queryForList("SELECT TICKET_NO FROM TICKET_HIS WHERE TRX_NO = ? ORDER BY TICKET_NO",
				String.class, orderNo);
		String stamp = "\"ticket_type\":\"1\",\"auth_div_cd\":\"2\",\"stamp_no\":\"ST0001\",\"brand_id\":\"V0000010001\",\"sc_key\":\"DEMOSCKEY\"";
		// auth/use uses the first ticket by stamp, and multi/use uses the second by merchant M2;
		// both end at STAT_CD 3.
		ok("/goods/auth/use", stamp + ",\"tickets\":[{\"ticket_no\":\"" + tickets.get(0) + "\"}]", null);
		call("/goods/multi/use", "\"ticket_type\":\"1\",\"auth_div_cd\":\"2\",\"brand_id\":\"V0000010001\",\"mcnt_id\":\"M2\","
				+ "\"tickets\":[{\"ticket_no\":\"" + tickets.get(1) + "\"}]").andExpect(jsonPath("$.result.uses[0].use_no").isNotEmpty());
		assertEquals("3,3", jdbc.queryForObject("SELECT GROUP_CONCAT(STAT_CD ORDER BY TICKET_NO) FROM TICKET_HIS WHERE TRX_NO = ?",
				String.class, orderNo));
		// auth/useCancel returns the first ticket to STAT_CD 1. A multi use under another brand
		// then answers G219, and one with no tickets answers P001.
		ok("/goods/auth/useCancel", stamp + ",\"ticket_no\":\"" + tickets.get(0) + "\"", null);
		assertEquals("1", ticketStat(tickets.get(0)));
		fails("/goods/multi/use", "\"ticket_type\":\"1\",\"auth_div_cd\":\"2\",\"brand_id\":\"V0000019999\","
				+ "\"tickets\":[{\"ticket_no\":\"" + tickets.get(0) + "\"}]", "G219");
		fails("/goods/multi/use", "\"ticket_type\":\"1\",\"auth_div_cd\":\"2\"", "P001");
	}

	@Test
	void changeCidMovesTheTicketToAnotherCustomer() throws Exception {
		String cid = "cust-" + unique();
		String ticketNo = ticket(cid);
		// The ticket moves to recv_cid, and the order keeps the former customer in CHG_CUST_ID.
		ok("/goods/changeCid", "\"ticket_info\":\"" + ticketNo + "\",\"cid\":\"" + cid + "\",\"recv_cid\":\"new-" + cid + "\"", null);
		assertEquals("new-" + cid + "|" + cid, jdbc.queryForObject("SELECT CONCAT(T.CUST_ID, '|', H.CHG_CUST_ID) FROM TICKET_HIS T"
				+ " JOIN TRX_HIS H ON H.TRX_NO = T.TRX_NO WHERE T.TICKET_NO = ?", String.class, ticketNo));
		fails("/goods/changeCid", "\"ticket_info\":\"NOSUCH\",\"cid\":\"x\"", "G201");
	}

	@Test
	void cpnLinkKeepsTheGoodsOnceInThePartnersBox() throws Exception {
		String cid = "cust-" + unique();
		String code = permittedGoods();
		String orderNo = order(code, cid, 1);
		issue(orderNo, cid);
		String json = "\"ticket_type\":\"1\",\"order_no\":\"" + orderNo + "\",\"ext_id\":\"FB1\",\"goods\":[{\"goods_code\":\"" + code + "\"}]";
		// cpnLink stores the order's goods in the partner box ext_id, which trxList shows as
		// ext_stg_yn Y. Linking the same goods again answers G224.
		ok("/goods/ext/cpnLink", json, null);
		call("/goods/issue/trxList", "\"ext_id\":\"FB1\",\"order_no\":\"" + orderNo + "\"")
				.andExpect(jsonPath("$.result.issues[0].ext_stg_yn").value("Y"));
		fails("/goods/ext/cpnLink", json, "G224");
	}

	@Test
	void issueCancelCouponCancelsOneTicket() throws Exception {
		String ticketNo = ticket("cust-" + unique());
		// Cancelling the order's only ticket leaves the ticket at 2 and its order at 3.
		ok("/goods/issue/cancelCoupon", "\"ticket_type\":\"1\",\"ticket_no\":\"" + ticketNo + "\"", null);
		assertEquals("2|3", jdbc.queryForObject("SELECT CONCAT(T.STAT_CD, '|', H.STAT_CD) FROM TICKET_HIS T JOIN TRX_HIS H"
				+ " ON H.TRX_NO = T.TRX_NO WHERE T.TICKET_NO = ?", String.class, ticketNo));
	}

	@Test
	void multiCancelCouponCancelsAMallOrder() throws Exception {
		String trxNo = "EXT" + unique();
		String sent = call("/goods/multi/sendCoupon", "\"trx_no\":\"" + trxNo + "\",\"buy_type\":\"1\",\"pay_type\":\"0\",\"cid\":\"c\","
				+ "\"orders\":[{\"goods_code\":\"" + permittedGoods() + "\",\"sale_price\":1000,\"count\":1}]").andReturn()
				.getResponse().getContentAsString();
		// multi/cancelCoupon finds the mall order by trx_no and moves its ticket to 2. An unknown
		// number answers G101.
		ok("/goods/multi/cancelCoupon", "\"trx_no\":\"" + trxNo + "\"", null);
		assertEquals("2", ticketStat(read(sent, "tickets[0].ticket_no")));
		fails("/goods/multi/cancelCoupon", "\"trx_no\":\"NOSUCH\"", "G101");
	}

	@Test
	void multiIssueCancelAndRollbackByPin() throws Exception {
		String sent = sendCoupon(permittedGoods(), "EXT" + unique(), "cust-" + unique());
		// These endpoints take the PIN, not the ticket number. Rollback before any cancel answers
		// G228; after multi/issue/cancel it restores the ticket to 1 while the order stays at 2.
		String tickets = "\"tickets\":[{\"ticket_no\":\"" + read(sent, "pins[0].pin_no") + "\"}]";
		fails("/goods/issue/cancel/rollback", tickets, "G228");
		ok("/goods/multi/issue/cancel", tickets, null);
		assertEquals("2", ticketStat(read(sent, "pins[0].ticket_no")));
		ok("/goods/issue/cancel/rollback", tickets, null);
		assertEquals("1|2", jdbc.queryForObject("SELECT CONCAT(T.STAT_CD, '|', H.STAT_CD) FROM TICKET_HIS T JOIN TRX_HIS H"
				+ " ON H.TRX_NO = T.TRX_NO WHERE T.TICKET_NO = ?", String.class, read(sent, "pins[0].ticket_no")));
		fails("/goods/multi/issue/cancel", "\"tickets\":[{\"ticket_no\":\"000\"}]", "G201");
	}

	@Test
	void useCancelByPinUndoesAUse() throws Exception {
		String sent = sendCoupon(permittedGoods(), "EXT" + unique(), "cust-" + unique());
		String pin = read(sent, "pins[0].pin_no");
		// A use cancel before any use answers G202. After useCoupon, the cancel returns the ticket
		// to 1.
		fails("/goods/use/cancel", "\"ticket_type\":\"1\",\"ticket_no\":\"" + pin + "\"", "G202");
		ok("/goods/useCoupon", "\"ticket_no\":\"" + pin + "\"", null);
		ok("/goods/use/cancel", "\"ticket_type\":\"1\",\"ticket_no\":\"" + pin + "\",\"etc_info\":\"POS\"", null);
		assertEquals("1", ticketStat(read(sent, "pins[0].ticket_no")));
	}

	/** With the channel's LINE gateway link (key in METH_NM), a use cancel notifies the gateway with the link's key. */
	@Test
	void issueUseCancelNotifiesTheLineGatewayWithTheLinksKey() throws Exception {
		// The row with PROC_DIV_CD 5 and linegwService links DEMOCH to the gateway, with the key
		// in METH_NM. The finally block deletes it so that other DEMOCH tests run without the
		// link.
		jdbc.update("INSERT INTO CH_LINK_INFO (CH_CD, PROC_DIV_CD, CLS_NM, METH_NM, LINK_URL) VALUES ('DEMOCH', '5', 'linegwService',"
				+ " 'demo-ext-key', 'http://127.0.0.1:8090/ext/cancel')");
		try {
			String sent = sendCoupon(permittedGoods(), "EXT" + unique(), "cust-" + unique());
			String ticketNo = read(sent, "pins[0].ticket_no");
			ok("/goods/admin/use", "\"ticket_type\":\"1\",\"ticket_no\":\"" + ticketNo + "\"", null);
			ok("/goods/issue/use/cancel", "\"ticket_type\":\"1\",\"ticket_no\":\"" + ticketNo + "\"", null);
			assertEquals("1", ticketStat(ticketNo));
			// The local service records the cancel notice, which carries the coupon's PIN in its
			// ticket_no field.
			assertThat(new RestTemplate().getForObject("http://127.0.0.1:8090/ext/cancels", String.class),
					containsString("\"ticket_no\":\"" + read(sent, "pins[0].pin_no") + "\""));
		} finally {
			jdbc.update("DELETE FROM CH_LINK_INFO WHERE CH_CD = 'DEMOCH' AND PROC_DIV_CD = '5'");
		}
	}
}
