/*
 * Runs the stamp and ticket-use endpoints end to end against the database. bookTickets first buys
 * and issues one demo book through the order and issue endpoints. It then reads the book's ticket
 * numbers from BOOK_TICKET_HIS. The tests spend or cancel those tickets through /voucher/api or
 * /voucher/stampno and check each ticket's status and stamp column with stat. A test must call
 * bookTickets before using any ticket, and each such test makes a random cid so runs never touch
 * each other's tickets.
 */
package com.sytadex.biz.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import com.sytadex.WebTestSupport;

/**
 * ManagerController with the stubs' demo stamp ST0001 (merchant V0000010001000001 of brand V0000010001) and tickets of the demo
 * coupon book B0000000001 of DEMOCH, bought through /voucher/goods/order and /voucher/goods/issue.
 */
class ManagerControllerTest extends WebTestSupport {

	/**
	 * Brand credentials as a JSON fragment without braces, spliced into request bodies.
	 */
	static final String BRAND = "\"sc_key\":\"DEMOSCKEY\",\"brnd_id\":\"V0000010001\"";

	/**
	 * A success is HTTP 200 with resCd 0000; the actions are returned so a test can chain checks
	 * on result.
	 */
	ResultActions ok(ResultActions r) throws Exception {
		return r.andExpect(status().isOk()).andExpect(jsonPath("$.resCd").value("0000"));
	}

	/**
	 * Refusals come back as HTTP 500, with the reason only in resCd.
	 */
	void fails(ResultActions r, String code) throws Exception {
		r.andExpect(status().isInternalServerError()).andExpect(jsonPath("$.resCd").value(code));
	}

	/** Buys and issues one demo book for the customer; its two ticket numbers. */
	List<String> bookTickets(String cid) throws Exception {
		// Order type 2 for one book at 9000; order_no is taken from the order answer and then used
		// as the trade number in the issue call and in the ticket query.
		String order = read(ok(mvc.perform(post("/voucher/goods/order", "{\"channel\":\"DEMOCH\",\"order_type\":\"2\",\"cid\":\"" + cid
				+ "\",\"orders\":[{\"goods_code\":\"B0000000001\",\"sale_price\":9000,\"count\":1}]}"))), "order_no");
		ok(mvc.perform(post("/voucher/goods/issue", "{\"channel\":\"DEMOCH\",\"order_no\":\"" + order + "\"}")));
		// Sorting by ISSUE_ORDER keeps index 0 and 1 stable between calls.
		return jdbc.queryForList("SELECT TICKET_NO FROM BOOK_TICKET_HIS WHERE TRX_NO = ? ORDER BY ISSUE_ORDER", String.class, order);
	}

	/**
	 * Gives "STAT_CD|STAMP_NO" with an empty stamp part when the column is null; after use the
	 * tests expect "3|V0000010001000001".
	 */
	String stat(String ticketNo) {
		return jdbc.queryForObject("SELECT CONCAT(STAT_CD, '|', IFNULL(STAMP_NO, '')) FROM BOOK_TICKET_HIS WHERE TICKET_NO = ?", String.class,
				ticketNo);
	}

	/**
	 * A PUT whose aprvData is a pipe-joined string, sent for the stub merchant.
	 */
	ResultActions api(String aprvData) throws Exception {
		return mvc.perform(api(MockMvcRequestBuilders.put("/voucher/api"), "{\"aprvData\":\"" + aprvData + "\",\"merchant\":\"V0000010001000001\"}"));
	}

	@Test
	void stampAuthAnswersTheStampsBrandAndMerchant() throws Exception {
		ok(mvc.perform(post("/voucher/manager/stampAuth", "{\"brand_id\":\"V0000010001\",\"sc_key\":\"DEMOSCKEY\",\"eq\":\"EQ01\","
				+ "\"s\":\"101\",\"p\":\"202\",\"c\":\"303\"}"))).andExpect(jsonPath("$.result.stamp_no").value("ST0001"))
				.andExpect(jsonPath("$.result.mcnt_id").value("V0000010001000001")).andExpect(jsonPath("$.result.brand_name").value("Demo Brand"));
		fails(mvc.perform(post("/voucher/manager/stampAuth", "{\"brand_id\":\"V0000010001\",\"sc_key\":\"WRONG\"}")), "ER93");
	}

	@Test
	void otpAuthLiteAnswersTheStampByItsNumber() throws Exception {
		ok(mvc.perform(post("/voucher/otpAuthLite", "{" + BRAND + ",\"stampNo\":\"ST0001\"}"))).andExpect(jsonPath("$.result.stamp").value("ST0001"))
				.andExpect(jsonPath("$.result.brand").value("V0000010001")).andExpect(jsonPath("$.result.merchant").value("V0000010001000001"));
	}

	@Test
	void apiUsesAndCancelsTheTickets() throws Exception {
		String cid = "cid" + UUID.randomUUID().toString().substring(0, 8);
		List<String> t = bookTickets(cid);
		// The fields are channel|type|B|tickets|cid, with tickets joined by ^; type 1 uses both
		// tickets at once.
		ok(api("DEMOCH|1|B|" + t.get(0) + "^" + t.get(1) + "|" + cid));
		assertEquals("3|V0000010001000001", stat(t.get(0)));
		assertEquals("3|V0000010001000001", stat(t.get(1)));
		// Type 2 cancels only the second ticket, which puts its status back to 1.
		ok(api("DEMOCH|2|B|" + t.get(1) + "|" + cid));
		assertEquals("1", stat(t.get(1)).substring(0, 1));
	}

	@Test
	void apiRefusesMalformedApprovalData() throws Exception {
		// Four fields or the unknown type 9 give P003; a well-formed string for an unknown channel
		// gives C101.
		fails(api("DEMOCH|1|B|T1"), "P003");
		fails(api("DEMOCH|9|B|T1|cid"), "P003");
		fails(api("NOSUCH|1|B|T1|cid"), "C101");
	}

	@Test
	void stampnoUsesTheTicketWithTheStamp() throws Exception {
		String cid = "cid" + UUID.randomUUID().toString().substring(0, 8);
		String ticket = bookTickets(cid).get(0);
		String json = "{" + BRAND + ",\"stampNo\":\"ST0001\",\"ticket_type\":\"2\",\"ticket_no\":\"" + ticket + "\"}";
		ok(mvc.perform(post("/voucher/stampno", json))).andExpect(jsonPath("$.result.stamp").value("ST0001"))
				.andExpect(jsonPath("$.result.merchant").value("V0000010001000001"));
		// Using a ticket through a stamp sets its status to 3, so a second try gives G203 and an
		// unknown ticket gives G201.
		assertEquals("3", stat(ticket).substring(0, 1));
		fails(mvc.perform(post("/voucher/stampno", json)), "G203");
		fails(mvc.perform(post("/voucher/stampno", json.replace(ticket, "NOSUCH"))), "G201");
	}
}
