/*
 * Exercises the payment endpoints for channel DEMOCH. order registers one goods of the demo brand
 * and orders it for 1000 paid with PACA; issuedOrder then issues that order with a payment number.
 * Tests check outcomes through states, which joins the order's TRX_HIS status and its TRX_PAY_HIS
 * pay status as "stat|pay". The treepay tests drive the gateway callbacks with form parameters
 * rather than JSON, and one test routes cancels to the stub server through a CH_LINK_INFO row that
 * it removes again.
 */
package com.sytadex.biz.pay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrlPattern;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import com.jayway.jsonpath.JsonPath;
import com.sytadex.WebTestSupport;
import com.sytadex.stubs.StubServer;

/** PayController on the demo channel DEMOCH (PG site DEMOSITE); TreePay is the stubs' stand-in. */
class PayControllerTest extends WebTestSupport {

	/**
	 * Prefixes only /voucher, so callers give paths such as /pay/cancel or /goods/order.
	 */
	ResultActions call(String path, String json) throws Exception {
		return mvc.perform(post("/voucher" + path, "{\"channel\":\"DEMOCH\"," + json + "}"));
	}

	/**
	 * Requires HTTP 200 and resCd 0000. With a null field it only checks, otherwise it returns
	 * result.field as a string.
	 */
	String ok(String path, String json, String field) throws Exception {
		String body = call(path, json).andExpect(status().isOk()).andExpect(jsonPath("$.resCd").value("0000")).andReturn()
				.getResponse().getContentAsString();
		return field == null ? null : JsonPath.read(body, "$.result." + field).toString();
	}

	/** An order (external number extNo) of one goods of the demo brand that dist/goods registered (and permitted), paid with PACA 1000. */
	String order(String extNo) throws Exception {
		// Registers the goods via dist/goods and keeps the channel goods code to order it.
		String code = ok("/dist/goods", "\"goods_nm\":\"Pay goods\",\"goods_price\":1000,\"brand_id\":\"V0000010001\","
				+ "\"goods_stat_cd\":\"1\",\"expire_div_cd\":\"3\",\"expire_dt\":\"29991231\",\"pin_crte_div_cd\":\"1\","
				+ "\"organ_goods_cd\":\"PG" + unique() + "\"", "ch_goods_code");
		// The external number goes in as trx_no. The answer's order_no is the order number that
		// TRX_HIS is keyed by.
		return ok("/goods/order", "\"order_type\":\"1\",\"cid\":\"pay-" + unique() + "\",\"trx_no\":\"" + extNo + "\",\"orders\":[{"
				+ "\"goods_code\":\"" + code + "\",\"sale_price\":1000,\"count\":1}],\"payments\":[{\"payment_id\":\"PACA\",\"amount\":1000}]",
				"order_no");
	}

	/** An issued order whose payment has the TreePay number tno. */
	String issuedOrder(String tno) throws Exception {
		String orderNo = order("EXT" + unique());
		// The issue call records tno as the payment number, which later cancels send to the
		// gateway.
		ok("/goods/issue", "\"order_no\":\"" + orderNo + "\",\"payments\":[{\"payment_id\":\"PACA\",\"payment_no\":\"" + tno + "\"}]", null);
		return orderNo;
	}

	/**
	 * queryForObject throws when the order has no row, so this only suits orders that exist.
	 */
	String states(String orderNo) {
		return jdbc.queryForObject("SELECT CONCAT(H.STAT_CD, '|', P.PAY_STAT) FROM TRX_HIS H JOIN TRX_PAY_HIS P ON P.TRX_NO = H.TRX_NO"
				+ " WHERE H.TRX_NO = ?", String.class, orderNo);
	}

	@Test
	void hashIsTheSha256OfThePaymentFields() throws Exception {
		// Builds the expected digest by concatenating pay_type, order_no, trade_mony, site_cd, the
		// site's key and user_id in that order, then hex-encoding the SHA-256.
		String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
				.digest("PACAO11000DEMOSITEdemo-secure-keyu1".getBytes(StandardCharsets.UTF_8)));
		call("/treepay/hash", "\"pay_type\":\"PACA\",\"order_no\":\"O1\",\"trade_mony\":\"1000\",\"site_cd\":\"DEMOSITE\",\"user_id\":\"u1\"")
				.andExpect(jsonPath("$.result.hash_data").value(hash));
	}

	@Test
	void payCancelCancelsTheOrderAndThePayment() throws Exception {
		String orderNo = issuedOrder("TNO" + unique());
		// A cancel moves both the order and its payment to 3; an unknown order answers G226.
		ok("/pay/cancel", "\"order_no\":\"" + orderNo + "\"", null);
		assertEquals("3|3", states(orderNo));
		call("/pay/cancel", "\"order_no\":\"NOSUCH\"").andExpect(jsonPath("$.resCd").value("G226"));
	}

	@Test
	void payCancelRefusesAnOrderWithAUsedTicket() throws Exception {
		String orderNo = issuedOrder("TNO" + unique());
		// Uses the order's ticket through the admin endpoint so the cancel meets a used ticket and
		// answers G206.
		String ticketNo = jdbc.queryForObject("SELECT TICKET_NO FROM TICKET_HIS WHERE TRX_NO = ?", String.class, orderNo);
		ok("/goods/admin/use", "\"ticket_type\":\"1\",\"ticket_no\":\"" + ticketNo + "\"", null);
		call("/pay/cancel", "\"order_no\":\"" + orderNo + "\"").andExpect(jsonPath("$.resCd").value("G206"));
	}

	/** With the channel's TreePay link, a cancel reaches TreePay: refused while unpaid, done once paid. */
	@Test
	void payCancelGoesToTreePayThroughTheChannelLink() throws Exception {
		// A link row with PROC_DIV_CD 2 and class treepayService sends cancels to the stub
		// server's cancel address.
		jdbc.update("INSERT INTO CH_LINK_INFO (CH_CD, PROC_DIV_CD, CLS_NM, LINK_URL) VALUES ('DEMOCH', '2', 'treepayService', ?)",
				"http://127.0.0.1:8090/treepay/cancel");
		try {
			String tno = "TNO" + unique();
			String orderNo = issuedOrder(tno);
			// While the stub holds tno unpaid, the cancel answers T002 and both states stay 2.
			call("/pay/cancel", "\"order_no\":\"" + orderNo + "\"").andExpect(jsonPath("$.resCd").value("T002"));
			assertEquals("2|2", states(orderNo));
			// Marks tno as paid in the stub so the next cancel goes through.
			StubServer.setTreePayPaid(tno);
			ok("/pay/cancel", "\"order_no\":\"" + orderNo + "\"", null);
			assertEquals("3|3", states(orderNo));
		} finally {
			// Removes the link in finally so later tests cancel without the gateway even if an
			// assertion failed.
			jdbc.update("DELETE FROM CH_LINK_INFO WHERE CH_CD = 'DEMOCH' AND PROC_DIV_CD = '2'");
		}
	}

	@Test
	void treePayResultRecordsThePaymentAndRedirects() throws Exception {
		String brand = "V0000010001";
		String extNo = "EXT" + unique();
		String orderNo = order(extNo);
		// The callback names the order by its external number in order_no, not by the stored order
		// number.
		mvc.perform(MockMvcRequestBuilders.post("/voucher/treepay/result").param("channel", "DEMOCH").param("res_cd", "0000")
				.param("res_msg", "OK").param("order_no", extNo).param("brnd_id", brand).param("tno", "T1").param("trade_ymd", "20250101"))
				.andExpect(status().is3xxRedirection()).andExpect(redirectedUrlPattern("/success.html?resCd=0000*"));
		// A successful result stores tno as PAY_NO and trade_ymd as PAY_CMP_DT on the payment row.
		assertEquals("T1|20250101", jdbc.queryForObject("SELECT CONCAT(PAY_NO, '|', PAY_CMP_DT) FROM TRX_PAY_HIS WHERE TRX_NO = ?",
				String.class, orderNo));
		// A declined result redirects to the fail page with the gateway's code and leaves the
		// order at 1 with pay status 9.
		mvc.perform(MockMvcRequestBuilders.post("/voucher/treepay/result").param("channel", "DEMOCH").param("res_cd", "9999")
				.param("res_msg", "Declined").param("order_no", extNo).param("brnd_id", brand)).andExpect(redirectedUrlPattern("/fail.html?resCd=9999*"));
		assertEquals("1|9", states(orderNo));
		// An external number with no order redirects with ER99.
		mvc.perform(MockMvcRequestBuilders.post("/voucher/treepay/result").param("channel", "DEMOCH").param("res_cd", "0000")
				.param("order_no", "NOSUCH").param("brnd_id", brand)).andExpect(redirectedUrlPattern("/fail.html?resCd=ER99*"));
	}

	@Test
	void treePayIssueIssuesAPaidOrderOnce() throws Exception {
		String extNo = "EXT" + unique();
		String orderNo = order(extNo);
		mvc.perform(MockMvcRequestBuilders.post("/voucher/treepay/issue").param("channel", "DEMOCH").param("order_no", extNo)
				.param("tno", "T2").param("trade_mony", "1000")).andExpect(redirectedUrl("http://127.0.0.1:8090/treepay/datafeed"));
		assertEquals("2|2", states(orderNo));
		assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM TICKET_HIS WHERE TRX_NO = ?", Integer.class, orderNo));
		// A repeated issue for the same order still redirects to the datafeed address but adds no
		// second ticket.
		mvc.perform(MockMvcRequestBuilders.post("/voucher/treepay/issue").param("channel", "DEMOCH").param("order_no", extNo)
				.param("tno", "T2").param("trade_mony", "1000")).andExpect(redirectedUrl("http://127.0.0.1:8090/treepay/datafeed"));
		assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM TICKET_HIS WHERE TRX_NO = ?", Integer.class, orderNo));
	}

	@Test
	void trxStatusAnswersTheStoredStates() throws Exception {
		String orderNo = order("EXT" + unique());
		call("/goods/trx/status", "\"order_no\":\"" + orderNo + "\"").andExpect(jsonPath("$.result.stat_cd").value("1"))
				.andExpect(jsonPath("$.result.pay_stat_cd").value("1"));
		// An unknown order answers 9 for both states rather than an error code.
		call("/goods/trx/status", "\"order_no\":\"NOSUCH\"").andExpect(jsonPath("$.result.stat_cd").value("9"))
				.andExpect(jsonPath("$.result.pay_stat_cd").value("9"));
	}
}
