package com.sytadex.biz.deal;

import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import com.jayway.jsonpath.JsonPath;
import com.sytadex.WebTestSupport;

/** DealController on the demo deals of DEMOCH (db/data.sql): DL0000000001, and DL0000000002 limited to 5. */
class DealControllerTest extends WebTestSupport {

	static final String GOODS = "G00010100001";

	ResultActions call(String path, String json) throws Exception {
		return mvc.perform(post("/voucher/deal" + path, "{\"channel\":\"DEMOCH\"," + json + "}"));
	}

	String ok(String path, String json, String field) throws Exception {
		MvcResult r = call(path, json).andExpect(status().isOk()).andExpect(jsonPath("$.resCd").value("0000")).andReturn();
		return field == null ? null : JsonPath.read(r.getResponse().getContentAsString(), "$.result." + field).toString();
	}

	void fails(String path, String json, String code) throws Exception {
		call(path, json).andExpect(status().isInternalServerError()).andExpect(jsonPath("$.resCd").value(code));
	}

	static String cid() {
		return "cust-" + UUID.randomUUID();
	}

	/** An order of count units of a goods (type 1) or book (type 2) on a deal, paid with one payment; its order_no. */
	String order(String cid, String deal, String goods, String type, int count) throws Exception {
		return ok("/order", "\"cid\":\"" + cid + "\",\"buy_type\":\"1\",\"pay_type\":\"3\",\"send_type\":\"0\",\"deal_orders\":[{\"deal_code\":\""
				+ deal + "\",\"orders\":[{\"goods_code\":\"" + goods + "\",\"goods_type\":\"" + type + "\",\"sale_price\":4000,\"count\":"
				+ count + "}]}],\"payments\":[{\"payment_id\":\"CARD\",\"amount\":" + 4000 * count + "}]", "order_no");
	}

	String order(String cid, String deal, int count) throws Exception {
		return order(cid, deal, GOODS, "1", count);
	}

	/** Orders and issues one unit; the ticket number. */
	String issued(String cid) throws Exception {
		String orderNo = order(cid, "DL0000000001", 1);
		return ok("/issue", "\"order_no\":\"" + orderNo + "\",\"cid\":\"" + cid + "\"", "tickets[0].ticket_no");
	}

	String use(String cid, String ticket) {
		return "\"cid\":\"" + cid + "\",\"goods_cd\":\"" + GOODS + "\",\"sc_key\":\"DEMOSCKEY\",\"eq\":\"EQ01\",\"s\":\"101\",\"p\":\"202\","
				+ "\"c\":\"303\",\"tickets\":[{\"ticket_no\":\"" + ticket + "\",\"ticket_type\":\"1\"}]";
	}

	@Test
	void dealGoodsAreListed() throws Exception {
		call("/goods/list", "\"query_type\":\"2\"").andExpect(jsonPath("$.result.deal_goods[*].deal_code", hasItem("DL0000000001")))
				.andExpect(jsonPath("$.result.deal_goods[*].deal_code", not(hasItem("DL0000000002"))));
	}

	@Test
	void dealGoodsDetailShowsItsGoodsAndImages() throws Exception {
		call("/goods/detail", "\"deal_code\":\"DL0000000001\"").andExpect(jsonPath("$.result.deal_name").value("Demo deal"))
				.andExpect(jsonPath("$.result.goods_list[0].goods_code").value(GOODS))
				.andExpect(jsonPath("$.result.goods_list[1].goods_type").value("2"))
				.andExpect(jsonPath("$.result.deal_image_list[0].image_url").value("http://img/deal1-more.png"));
		fails("/goods/detail", "\"deal_code\":\"NOSUCHDEAL\"", "G001");
	}

	@Test
	void couponIssueIssuesOneTicketListedAsPurchase() throws Exception {
		String cid = cid();
		call("/coupon/issue", "\"cid\":\"" + cid + "\",\"deal_code\":\"DL0000000001\",\"goods_code\":\"" + GOODS + "\"")
				.andExpect(jsonPath("$.result.tickets", hasSize(1))).andExpect(jsonPath("$.result.tickets[0].pin_no").isNotEmpty());
		call("/buy/list", "\"cid\":\"" + cid + "\"").andExpect(jsonPath("$.result.deal_goods", hasSize(1)))
				.andExpect(jsonPath("$.result.deal_goods[0].goods_code").value(GOODS))
				.andExpect(jsonPath("$.result.deal_goods[0].remain_count").value("1"))
				.andExpect(jsonPath("$.result.deal_goods[0].stat_code").value("A"));
	}

	@Test
	void orderIsIssuedAndShownInBuyDetail() throws Exception {
		String cid = cid();
		String orderNo = order(cid, "DL0000000001", 2);
		call("/issue", "\"order_no\":\"" + orderNo + "\",\"cid\":\"" + cid + "\"").andExpect(jsonPath("$.result.tickets", hasSize(2)))
				.andExpect(jsonPath("$.result.tickets[0].brand_id").value("V0000010001"));
		call("/buy/detail", "\"cid\":\"" + cid + "\",\"trx_no\":\"" + orderNo + "\",\"deal_code\":\"DL0000000001\",\"goods_code\":\"" + GOODS
				+ "\",\"ticket_type\":\"1\"").andExpect(jsonPath("$.result.count").value("2"))
				.andExpect(jsonPath("$.result.deal_ticket_list", hasSize(2)))
				.andExpect(jsonPath("$.result.deal_ticket_list[0].pin_no", startsWith("8")));
		// issued once only
		fails("/issue", "\"order_no\":\"" + orderNo + "\",\"cid\":\"" + cid + "\"", "G102");
	}

	@Test
	void bookOfADealIsIssuedWithATicketForEachOfItsGoods() throws Exception {
		String cid = cid();
		String orderNo = order(cid, "DL0000000001", "B0000000001", "2", 1);
		call("/issue", "\"order_no\":\"" + orderNo + "\"").andExpect(jsonPath("$.result.tickets", hasSize(2)));
		call("/buy/list", "\"cid\":\"" + cid + "\"").andExpect(jsonPath("$.result.deal_goods[0].remain_count").value("2"))
				.andExpect(jsonPath("$.result.deal_goods[0].stat_code").value("D"));
		call("/buy/detail", "\"cid\":\"" + cid + "\",\"trx_no\":\"" + orderNo + "\",\"goods_code\":\"B0000000001\",\"ticket_type\":\"2\"")
				.andExpect(jsonPath("$.result.deal_ticket_list", hasSize(2)))
				.andExpect(jsonPath("$.result.deal_ticket_list[0].ticket_type").value("2"));
	}

	@Test
	void orderIsCancelledOnlyOnceIssued() throws Exception {
		String cid = cid();
		String orderNo = order(cid, "DL0000000001", 1);
		fails("/order/cancel", "\"order_no\":\"" + orderNo + "\"", "G102");
		ok("/issue", "\"order_no\":\"" + orderNo + "\",\"cid\":\"" + cid + "\"", null);
		ok("/order/cancel", "\"order_no\":\"" + orderNo + "\"", null);
		call("/buy/list", "\"cid\":\"" + cid + "\"").andExpect(jsonPath("$.result.deal_goods", hasSize(0)));
	}

	@Test
	void issueIsUsedWithAStampAndThenNeitherUsedAgainNorCancelled() throws Exception {
		String cid = cid();
		String ticket = issued(cid);
		ok("/issue/use", use(cid, ticket), null);
		call("/buy/list", "\"cid\":\"" + cid + "\"").andExpect(jsonPath("$.result.deal_goods[0].remain_count").value("0"))
				.andExpect(jsonPath("$.result.deal_goods[0].stat_code").value("B"));
		fails("/issue/use", use(cid, ticket), "G203");
		String orderNo = JsonPath.read(call("/buy/list", "\"cid\":\"" + cid + "\"").andReturn().getResponse().getContentAsString(),
				"$.result.deal_goods[0].trx_no");
		fails("/order/cancel", "\"order_no\":\"" + orderNo + "\"", "G206");
		fails("/issue/use", "\"cid\":\"" + cid + "\",\"tickets\":[]", "G201");
	}

	@Test
	void paymentIsPreparedAndAnUnpaidResultRefused() throws Exception {
		String orderNo = order(cid(), "DL0000000001", 1);
		call("/payment/preproc", "\"order_no\":\"" + orderNo + "\",\"rtn_url\":\"http://shop/back\"")
				.andExpect(jsonPath("$.result.SVC_CD").value("DEMOSITE")).andExpect(jsonPath("$.result.PAY_AMT").value("4000"))
				.andExpect(jsonPath("$.result.PRDT_NM").value("Demo deal"));
		mvc.perform(MockMvcRequestBuilders.post("/voucher/deal/payment/result").param("result", "Fail").param("trxNo", orderNo)
				.param("resCd", "P001").param("resMsg", "unpaid").param("payNo", "T1"))
				.andExpect(redirectedUrl("http://shop/back?resCd=P001&resMsg=unpaid&trxNo=" + orderNo + "&issueNo=&shortUrl="));
	}

	@Test
	void paymentJsonResultIssuesAPaidOrder() throws Exception {
		String orderNo = order(cid(), "DL0000000001", 1);
		call("/payment/jsonresult", "\"result\":\"Okay\",\"trxNo\":\"" + orderNo + "\",\"payNo\":\"T2\"")
				.andExpect(jsonPath("$.result.resCd").value("0000")).andExpect(jsonPath("$.result.tickets", hasSize(1)))
				.andExpect(jsonPath("$.result.dealGoodsCd").value("DL0000000001"));
	}

	@Test
	void aPaidResultIsRecordedWhenTheIssueFails() throws Exception {
		String orderNo = order(cid(), "DL0000000002", 1);
		jdbc.update("UPDATE DEAL_GOODS_INFO SET DEAL_SALES_CNT = DEAL_SALES_CNT + 5 WHERE CH_DEAL_GOODS_CD = 'DL0000000002'");
		try {
			mvc.perform(MockMvcRequestBuilders.post("/voucher/deal/payment/result").param("result", "Okay").param("trxNo", orderNo)
					.param("payNo", "T3")).andExpect(header().string("Location", startsWith("/jsp/payFailure.jsp?resCd=G213")));
		} finally {
			jdbc.update("UPDATE DEAL_GOODS_INFO SET DEAL_SALES_CNT = DEAL_SALES_CNT - 5 WHERE CH_DEAL_GOODS_CD = 'DL0000000002'");
		}
		assertEquals("2|T3", jdbc.queryForObject("SELECT CONCAT(PAY_STAT, '|', PAY_NO) FROM TRX_PAY_HIS WHERE TRX_NO = ?", String.class, orderNo));
	}

	/** Each deal's receivers get that deal's tickets, a book's too, whether /issue or the payment result issues them. */
	@Test
	void aDealsBookGoesToThatDealsReceiver() throws Exception {
		for (String path : new String[] {"/issue", "/payment/jsonresult"}) {
			String cid = cid();
			String orderNo = ok("/order", "\"cid\":\"" + cid + "\",\"buy_type\":\"1\",\"pay_type\":\"3\",\"send_type\":\"1\",\"deal_orders\":["
					+ "{\"deal_code\":\"DL0000000002\",\"orders\":[{\"goods_code\":\"" + GOODS + "\",\"goods_type\":\"1\",\"sale_price\":4000,"
					+ "\"count\":1}],\"receivers\":[{\"recv_info\":\"01011110000\"}]},{\"deal_code\":\"DL0000000001\",\"orders\":[{\"goods_code\":"
					+ "\"B0000000001\",\"goods_type\":\"2\",\"sale_price\":4000,\"count\":1}],\"receivers\":[{\"recv_info\":\"01022220000\"}]}],"
					+ "\"payments\":[{\"payment_id\":\"CARD\",\"amount\":8000}]", "order_no");
			call(path, "\"order_no\":\"" + orderNo + "\",\"cid\":\"" + cid + "\",\"trxNo\":\"" + orderNo + "\",\"result\":\"Okay\"")
					.andExpect(status().isOk());
			assertEquals("01022220000", jdbc.queryForObject("SELECT SEND_INFO FROM BOOK_ISSUE_HIS WHERE TRX_NO = ?", String.class, orderNo));
		}
	}

	@Test
	void multiSendCouponIssuesOnceForAnExternalOrder() throws Exception {
		String trxNo = "EXT-" + UUID.randomUUID();
		String json = "\"cid\":\"" + cid() + "\",\"trx_no\":\"" + trxNo + "\",\"deal_orders\":[{\"deal_code\":\"DL0000000001\",\"orders\":[{"
				+ "\"goods_code\":\"" + GOODS + "\",\"sale_price\":4000,\"count\":2}],\"receivers\":[{\"recv_info\":\"01011112222\"},"
				+ "{\"recv_info\":\"01033334444\"}]}]";
		String first = call("/multiSendCoupon", json).andExpect(jsonPath("$.resCd").value("0000")).andReturn().getResponse().getContentAsString();
		List<String> pins = JsonPath.read(first, "$.result.pins[*].pin_no");
		call("/multiSendCoupon", json).andExpect(jsonPath("$.result.order_no").value(JsonPath.read(first, "$.result.order_no").toString()))
				.andExpect(jsonPath("$.result.pins", hasSize(2))).andExpect(jsonPath("$.result.pins[*].pin_no", containsInAnyOrder(pins.toArray())));
		mvc.perform(post("/voucher/goods/statusCoupon", "{\"channel\":\"DEMOCH\",\"trx_no\":\"" + trxNo + "\"}"))
				.andExpect(jsonPath("$.result.status[*].pin_no", containsInAnyOrder(pins.toArray())));
	}

	@Test
	void orderOverTheDealLimitOrOfAnUnknownDealIsRefused() throws Exception {
		fails("/order", "\"cid\":\"x\",\"deal_orders\":[{\"deal_code\":\"DL0000000002\",\"orders\":[{\"goods_code\":\"" + GOODS
				+ "\",\"goods_type\":\"1\",\"count\":6}]}]", "G213");
		String orderNo = ok("/order", "\"cid\":\"" + cid() + "\",\"buy_type\":\"1\",\"pay_type\":\"3\",\"send_type\":\"0\",\"deal_orders\":["
				+ "{\"deal_code\":\"DL0000000001\",\"orders\":[{\"goods_code\":\"" + GOODS + "\",\"goods_type\":\"1\",\"sale_price\":4000,\"count\":3}]},"
				+ "{\"deal_code\":\"DL0000000002\",\"orders\":[{\"goods_code\":\"" + GOODS + "\",\"goods_type\":\"1\",\"sale_price\":4000,\"count\":3}]}],"
				+ "\"payments\":[{\"payment_id\":\"CARD\",\"amount\":24000}]", "order_no");
		assertEquals(3, jdbc.queryForObject("SELECT ISSUE_CNT FROM DEAL_ISSUE_HIS WHERE TRX_NO = ? AND CH_DEAL_GOODS_CD = 'DL0000000002'", Integer.class, orderNo));
		fails("/order", "\"cid\":\"x\",\"deal_orders\":[{\"deal_code\":\"NOSUCHDEAL\",\"orders\":[]}]", "G001");
	}
}
