package com.sytadex.biz.books;

import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.matchesPattern;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.sytadex.biz.ChannelTestSupport;

/** BooksController on DEMOCH's demo coupon book B0000000001 (db/data.sql), bought through /goods/order and /goods/issue. */
class BooksControllerTest extends ChannelTestSupport {

	static final String BOOK = "B0000000001";

	/** Orders and issues one demo book for a new customer; {customer, order number, book issue number}. */
	String[] issueBook() throws Exception {
		String cid = "cid" + UUID.randomUUID().toString().substring(0, 8);
		String order = read(ok("/goods/order", "\"order_type\":\"2\",\"cid\":\"" + cid + "\",\"orders\":[{\"goods_code\":\"" + BOOK
				+ "\",\"sale_price\":9000,\"count\":1}]"), "order_no");
		ok("/goods/issue", "\"order_no\":\"" + order + "\"");
		return new String[] { cid, order, read(ok("/books/issue/list", "\"cid\":\"" + cid + "\""), "issues[0].books_issue_no") };
	}

	@Test
	void listShowsTheBookWithItsOptions() throws Exception {
		ok("/books/list", "\"sort_type\":\"1\"").andExpect(jsonPath("$.result.books[?(@.books_code=='" + BOOK + "')].options[0].dtl_options[0].option_val")
				.value(hasItem("Regular")));
	}

	@Test
	void allListShowsTheBook() throws Exception {
		ok("/books/all/list", "\"sort_type\":\"2\"").andExpect(jsonPath("$.result.books[*].books_code").value(hasItem(BOOK)));
	}

	@Test
	void detailShowsTheBookAndItsGoods() throws Exception {
		ok("/books/detail", "\"goods_code\":\"" + BOOK + "\"").andExpect(jsonPath("$.result.books_name").value("Demo coupon book"))
				.andExpect(jsonPath("$.result.goods[1].goods_name").value("Demo book cake"))
				.andExpect(jsonPath("$.result.goods[0].expire_date").value("29991231"))
				.andExpect(jsonPath("$.result.goods[0].brand_name").value("Demo brand"));
		fails("/books/detail", "\"goods_code\":\"B9999999999\"", "G001");
	}

	@Test
	void issueListShowsTheCustomersBook() throws Exception {
		String[] b = issueBook();
		ok("/books/issue/list", "\"cid\":\"" + b[0] + "\"").andExpect(jsonPath("$.result.issues[0].books_code").value(BOOK))
				.andExpect(jsonPath("$.result.issues[0].goods_cnt").value("2")).andExpect(jsonPath("$.result.issues[0].sale_price").value("9000"))
				.andExpect(jsonPath("$.result.issues[0].stat_cd").value("1"));
	}

	@Test
	void issueTicketsShowsOneTicketPerGoods() throws Exception {
		String[] b = issueBook();
		ok("/books/issue/tickets", "\"book_issue_no\":\"" + b[2] + "\"").andExpect(jsonPath("$.result.books_code").value(BOOK))
				.andExpect(jsonPath("$.result.tickets.length()").value(2))
				.andExpect(jsonPath("$.result.tickets[1].goods_name").value("Demo book cake"))
				.andExpect(jsonPath("$.result.tickets[0].use_yn").value("N"));
		fails("/books/issue/tickets", "\"book_issue_no\":\"nosuch\"", "G201");
	}

	@Test
	void issueDetailShowsTheTicketWithItsPlainPin() throws Exception {
		String[] b = issueBook();
		String ticket = read(ok("/books/issue/tickets", "\"book_issue_no\":\"" + b[2] + "\""), "tickets[0].ticket_no");
		ok("/books/issue/detail", "\"ticket_no\":\"" + ticket + "\"").andExpect(jsonPath("$.result.goods_name").value("Demo book coffee"))
				.andExpect(jsonPath("$.result.price").value("9000")).andExpect(jsonPath("$.result.stat_cd").value("1"))
				.andExpect(jsonPath("$.result.pin_no", matchesPattern("\\d0001\\d{7}")))
				.andExpect(jsonPath("$.result.auth_no", matchesPattern("7\\d{12}")));
		fails("/books/issue/detail", "\"ticket_no\":\"nosuch\"", "G201");
	}

	@Test
	void issueCancelCancelsTheIssueAndItsTicketsOnce() throws Exception {
		String[] b = issueBook();
		ok("/books/issue/cancel", "\"book_issue_no\":\"" + b[2] + "\"");
		ok("/books/issue/tickets", "\"book_issue_no\":\"" + b[2] + "\"").andExpect(jsonPath("$.result.stat_cd").value("2"));
		ok("/books/issue/list", "\"cid\":\"" + b[0] + "\"").andExpect(jsonPath("$.result.issues.length()").value(0));
		fails("/books/issue/cancel", "\"book_issue_no\":\"" + b[2] + "\"", "G208");
		fails("/books/issue/cancel", "\"book_issue_no\":\"nosuch\"", "G201");
	}

	@Test
	void pauseStopsTheIssue() throws Exception {
		String[] b = issueBook();
		ok("/books/issue/pause", "\"book_issue_no\":\"" + b[2] + "\"");
		ok("/books/issue/tickets", "\"book_issue_no\":\"" + b[2] + "\"").andExpect(jsonPath("$.result.stat_cd").value("9"));
	}

	@Test
	void resendAnswers() throws Exception {
		String[] b = issueBook();
		ok("/books/resend", "\"book_issue_no\":\"" + b[2] + "\"");
	}

	@Test
	void trxListShowsEachGoodsOfTheOrderWithItsTicket() throws Exception {
		String[] b = issueBook();
		ok("/books/issue/trxList", "\"order_no\":\"" + b[1] + "\"").andExpect(jsonPath("$.result.issues.length()").value(2))
				.andExpect(jsonPath("$.result.issues[0].goods_code").value(BOOK))
				.andExpect(jsonPath("$.result.issues[1].goods_name").value("Demo book cake"))
				.andExpect(jsonPath("$.result.issues[1].cid").value(b[0]))
				.andExpect(jsonPath("$.result.issues[1].ticket_cnt").value(1))
				.andExpect(jsonPath("$.result.issues[1].tickets[0].stat_cd").value("1"));
	}
}
