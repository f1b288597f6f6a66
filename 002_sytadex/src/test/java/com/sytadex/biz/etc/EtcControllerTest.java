/*
 * Drives the third-party cancel, detail and use endpoints of EtcController through the shared
 * channel helpers, checking the effects in TICKET_HIS, BOOK_ISSUE_HIS and BOOK_TICKET_HIS. Each
 * test builds its own issued order with order, so no two tests share rows. For type 1, order
 * registers and permits a new goods; for any other type it orders the demo book. Most cancels are
 * sent twice, once to see the status change and again to see the repeat refused with its code.
 */
package com.sytadex.biz.etc;

import static org.hamcrest.Matchers.matchesPattern;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.junit.jupiter.api.Test;

import com.sytadex.biz.ChannelTestSupport;

/**
 * EtcController on DEMOCH: books orders of the demo coupon book B0000000001 (db/data.sql), goods orders of a goods
 * registered through /goods/oneregist and permitted to the channel, both bought through /goods/order and /goods/issue and used through
 * /goods/multi/use.
 */
class EtcControllerTest extends ChannelTestSupport {

	/** An issued order (type 1 a new goods, 2 the demo book) with partner order number ext; {order_no, first ticket_no}. */
	String[] order(String type, String ext) throws Exception {
		// Any type other than 1 orders the demo book code as it is.
		String code = "B0000000001";
		if (type.equals("1")) {
			// oneregist alone does not permit the goods to DEMOCH. The insert that follows grants
			// it, and without it /goods/order would refuse the goods.
			code = read(ok("/goods/oneregist", "\"goods_nm\":\"Tea " + unique() + "\",\"goods_price\":3000,\"brand_id\":\"V0000010001\","
					+ "\"expire_div_cd\":\"3\",\"expire_dt\":\"29991231\",\"organ_goods_cd\":\"OG" + unique() + "\""), "goods_code");
			// the permission the distribution jobs grant
			jdbc.update("INSERT INTO CH_PRMS_GOODS_INFO (CH_CD, GOODS_CD) SELECT CH_CD, GOODS_CD FROM CH_GOODS_INFO WHERE CH_GOODS_CD = ?", code);
		}
		// The cancelCoupon tests pass a unique ext as trx_no so that they can find the order by
		// that partner number later.
		String order = read(ok("/goods/order", "\"order_type\":\"" + type + "\",\"cid\":\"c" + unique() + "\",\"trx_no\":\"" + ext
				+ "\",\"orders\":[{\"goods_code\":\"" + code + "\",\"sale_price\":3000,\"count\":1}]"), "order_no");
		// Each order has count 1, so its first ticket is its only ticket.
		return new String[] { order, read(ok("/goods/issue", "\"order_no\":\"" + order + "\""), "tickets[0].ticket_no") };
	}

	String bookIssueNo(String ticket) {
		// The book cancel endpoints take the BOOK_ISSUE_NO that a book ticket belongs to, not the
		// ticket number.
		return jdbc.queryForObject("SELECT BOOK_ISSUE_NO FROM BOOK_TICKET_HIS WHERE TICKET_NO = ?", String.class, ticket);
	}

	String bookIssueStat(String ticket) {
		// Reads the status of the book issue that a ticket belongs to, since the book tests check
		// their cancels on BOOK_ISSUE_HIS.
		return jdbc.queryForObject("SELECT I.STAT_CD FROM BOOK_ISSUE_HIS I JOIN BOOK_TICKET_HIS T ON T.BOOK_ISSUE_NO = I.BOOK_ISSUE_NO"
				+ " WHERE T.TICKET_NO = ?", String.class, ticket);
	}

	String ticketStat(String ticket) {
		return jdbc.queryForObject("SELECT STAT_CD FROM TICKET_HIS WHERE TICKET_NO = ?", String.class, ticket);
	}

	/** Uses a ticket (type 1 goods, 2 book) through /goods/multi/use; its use number. */
	String use(String type, String ticket) throws Exception {
		// Uses auth_div_cd 2 with merchant M1 and no stamp. The use number it returns is what the
		// detail endpoints accept in place of a ticket number.
		return read(ok("/goods/multi/use", "\"ticket_type\":\"" + type + "\",\"auth_div_cd\":\"2\",\"mcnt_id\":\"M1\",\"tickets\":[{\"ticket_no\":\""
				+ ticket + "\"}]"), "uses[0].use_no");
	}

	@Test
	void orderCancelCancelsABooksOrderOnce() throws Exception {
		String[] o = order("2", "");
		ok("/goods/tp/order/cancel", "\"order_no\":\"" + o[0] + "\"");
		assertEquals("2", bookIssueStat(o[1]));
		// A second cancel of the same order is refused with G102.
		fails("/goods/tp/order/cancel", "\"order_no\":\"" + o[0] + "\"", "G102");
	}

	@Test
	void orderCancelCancelsAGoodsOrder() throws Exception {
		String[] o = order("1", "");
		ok("/goods/tp/order/cancel", "\"order_no\":\"" + o[0] + "\"");
		assertEquals("2", ticketStat(o[1]));
		String[] other = order("1", "");
		// Moving the order to another channel hides it from DEMOCH: its cancel answers G101 and
		// the ticket keeps STAT_CD 1.
		jdbc.update("UPDATE TRX_HIS SET CH_CD = 'OTHERCH' WHERE TRX_NO = ?", other[0]);
		fails("/goods/tp/order/cancel", "\"order_no\":\"" + other[0] + "\"", "G101");
		assertEquals("1", ticketStat(other[1]));
	}

	@Test
	void orderCancelRefusesAnOrderWithAUsedTicket() throws Exception {
		String[] o = order("2", "");
		use("2", o[1]);
		// One used ticket blocks the cancel of the whole order with G206.
		fails("/goods/tp/order/cancel", "\"order_no\":\"" + o[0] + "\"", "G206");
	}

	@Test
	void issueCancelCancelsAGoodsTicketOnce() throws Exception {
		String[] o = order("1", "");
		ok("/goods/tp/issue/cancel", "\"ticket_no\":\"" + o[1] + "\"");
		assertEquals("2", ticketStat(o[1]));
		// A repeat cancel answers G208, and an unknown ticket answers G201.
		fails("/goods/tp/issue/cancel", "\"ticket_no\":\"" + o[1] + "\"", "G208");
		fails("/goods/tp/issue/cancel", "\"ticket_no\":\"nosuch\"", "G201");
	}

	@Test
	void cancelCouponCancelsTheBooksOrderOfThePartnerNumberOnce() throws Exception {
		String ext = "X" + unique();
		String[] o = order("2", ext);
		// cancelCoupon finds the order by the partner number given at order time, not by order_no,
		// and echoes that number back.
		ok("/goods/tp/cancelCoupon", "\"trx_no\":\"" + ext + "\"").andExpect(jsonPath("$.result.trx_no").value(ext));
		assertEquals("2", bookIssueStat(o[1]));
		fails("/goods/tp/cancelCoupon", "\"trx_no\":\"" + ext + "\"", "G207");
		fails("/goods/tp/cancelCoupon", "\"trx_no\":\"nosuch\"", "G101");
	}

	@Test
	void cancelCouponCancelsAGoodsOrder() throws Exception {
		String ext = "X" + unique();
		String[] o = order("1", ext);
		ok("/goods/tp/cancelCoupon", "\"trx_no\":\"" + ext + "\"");
		assertEquals("2", ticketStat(o[1]));
	}

	@Test
	void issueCancelCouponCancelsABookIssueOrAGoodsTicket() throws Exception {
		String[] b = order("2", "");
		// For ticket_type 2 the ticket_no field carries the book issue number; for type 1 it
		// carries the ticket number itself.
		ok("/goods/tp/issue/cancelCoupon", "\"ticket_type\":\"2\",\"ticket_no\":\"" + bookIssueNo(b[1]) + "\"");
		assertEquals("2", bookIssueStat(b[1]));
		String[] g = order("1", "");
		ok("/goods/tp/issue/cancelCoupon", "\"ticket_type\":\"1\",\"ticket_no\":\"" + g[1] + "\"");
		assertEquals("2", ticketStat(g[1]));
	}

	@Test
	void bookIssueCancelCancelsOnceAndRefusesAUsedTicket() throws Exception {
		String[] o = order("2", "");
		ok("/books/tp/issue/cancel", "\"book_issue_no\":\"" + bookIssueNo(o[1]) + "\"");
		ok("/books/issue/tickets", "\"book_issue_no\":\"" + bookIssueNo(o[1]) + "\"").andExpect(jsonPath("$.result.stat_cd").value("2"));
		fails("/books/tp/issue/cancel", "\"book_issue_no\":\"" + bookIssueNo(o[1]) + "\"", "G208");
		String[] used = order("2", "");
		use("2", used[1]);
		// A book issue with a used ticket is refused with G203, unlike the G206 of the order
		// cancel.
		fails("/books/tp/issue/cancel", "\"book_issue_no\":\"" + bookIssueNo(used[1]) + "\"", "G203");
	}

	@Test
	void goodsIssueDetailShowsAGoodsOrABookTicketByItsUseNumber() throws Exception {
		String[] g = order("1", "");
		// Looks the detail up by use number. goods_div_cd comes back as 1 for goods and 2 for
		// books, and the used goods ticket shows STAT_CD 3.
		ok("/goods/tp/issue/detail", "\"ticket_no\":\"" + use("1", g[1]) + "\"").andExpect(jsonPath("$.result.goods_div_cd").value("1"))
				.andExpect(jsonPath("$.result.ticket_no").value(g[1])).andExpect(jsonPath("$.result.stat_cd").value("3"));
		String[] b = order("2", "");
		ok("/goods/tp/issue/detail", "\"ticket_no\":\"" + use("2", b[1]) + "\"").andExpect(jsonPath("$.result.goods_div_cd").value("2"))
				.andExpect(jsonPath("$.result.books_code").value("B0000000001"));
		fails("/goods/tp/issue/detail", "\"ticket_no\":\"nosuch\"", "G201");
	}

	@Test
	void booksIssueDetailShowsABookTicketByItsUseNumber() throws Exception {
		String[] b = order("2", "");
		ok("/books/tp/issue/detail", "\"ticket_no\":\"" + use("2", b[1]) + "\"").andExpect(jsonPath("$.result.ticket_no").value(b[1]))
				.andExpect(jsonPath("$.result.goods_name").value("Demo book coffee"))
				.andExpect(jsonPath("$.result.pin_no", matchesPattern("\\d0001\\d{7}")));
		String[] g = order("1", "");
		// The book detail refuses the use number of a goods ticket with G201.
		fails("/books/tp/issue/detail", "\"ticket_no\":\"" + use("1", g[1]) + "\"", "G201");
	}
}
