/*
 * Exercises the paper coupon endpoints for channel DEMOCH through MockMvc. Each request body is
 * the channel field followed by the test's own fields. Each test inserts fresh serials straight
 * into ORGAN_PIN_INFO with a random suffix, so tests share no rows and can run in any order. A
 * serial in state 2 must pass qc (which moves it to 3) before sendCoupon or couponStatus accept
 * it. The inherited ok and fails helpers check each answer against success or against the error
 * code the test passes to fails.
 */
package com.sytadex.biz.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.ResultActions;

import com.jayway.jsonpath.JsonPath;
import com.sytadex.biz.ChannelTestSupport;

/**
 * PaperController on DEMOCH. Paper serials are printed, not made by any job: each test adds its own to ORGAN_PIN_INFO,
 * issuing the demo coupon book B0000000001 (whose goods are of the demo brand V0000010001).
 */
class PaperControllerTest extends ChannelTestSupport {

	/**
	 * Stamp fields shared by the stampAuth cases. The failing case leaves out sc_key and changes s
	 * to 999.
	 */
	static final String STAMP = "\"sc_key\":\"DEMOSCKEY\",\"eq\":\"EQ01\",\"s\":\"101\",\"p\":\"202\",\"c\":\"303\"";

	/**
	 * Puts the channel first and lets fields follow a comma, so fields must be a non-empty JSON
	 * fragment without braces; an empty one would leave a trailing comma in the body.
	 */
	@Override
	protected ResultActions call(String path, String fields) throws Exception {
		return mvc.perform(post("/voucher/goods/paper" + path, "{\"channel\":\"DEMOCH\"," + fields + "}"));
	}

	/**
	 * Returns 12 uppercase hex characters: the UUID's dashes are removed before cutting. For
	 * example, 1b4e28ba-2fa1-11d2-... becomes 1B4E28BA2FA1.
	 */
	protected static String unique() {
		return UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
	}

	/** A new paper serial of the demo book in state pinStat (2 before QC, 3 after). */
	String serial(String pinStat) {
		// Uses the demo book's goods VB0000000001 as the serial's goods and B0000000001 as its
		// book.
		return serial("VB0000000001", "B0000000001", pinStat);
	}

	/**
	 * A null bookGoodsCd gives a serial of plain paper goods rather than of a book; the
	 * paper-goods test uses that case.
	 */
	String serial(String goodsCd, String bookGoodsCd, String pinStat) {
		String pin = "P" + unique();
		jdbc.update("INSERT INTO ORGAN_PIN_INFO (CH_CD, GOODS_CD, BOOK_GOODS_CD, PIN_NO, PIN_STAT) VALUES ('DEMOCH', ?, ?, ?, ?)",
				goodsCd, bookGoodsCd, pin, pinStat);
		return pin;
	}

	/**
	 * A fresh trx_no per call means two sends of one serial differ only in cid. The buyer name
	 * comes back later as buyer_nm in issueChStats.
	 */
	ResultActions send(String pin, String cid) throws Exception {
		return ok("/sendCoupon", "\"paper_seq_no\":\"" + pin + "\",\"cid\":\"" + cid + "\",\"trx_no\":\"T" + unique() + "\",\"buyer_name\":\"Kim\"");
	}

	@Test
	void stampAuthAuthenticatesTheStampWithOrWithoutBrand() throws Exception {
		ok("/stampAuth", "\"brand_id\":\"V0000010001\"," + STAMP);
		ok("/stampAuth", STAMP);
		fails("/stampAuth", "\"eq\":\"EQ01\",\"s\":\"999\",\"p\":\"202\",\"c\":\"303\"", "ER98");
	}

	@Test
	void sendCouponIssuesTheBookOfTheSerial() throws Exception {
		String pin = serial("3");
		// The demo book issues as ticket type 2 with two pins.
		ResultActions r = send(pin, "cid" + pin).andExpect(jsonPath("$.result.paper_seq_no").value(pin))
				.andExpect(jsonPath("$.result.ticket_type").value("2")).andExpect(jsonPath("$.result.pins.length()").value(2));
		String bookIssueNo = read(r, "book_issue_no");
		// Issuing sets ISSUE_YN to Y on the serial and stores the serial as the book issue's
		// EXT_ISSUE_NO, hence "Y|" + pin.
		assertEquals("Y|" + pin, jdbc.queryForObject("SELECT CONCAT(O.ISSUE_YN, '|', B.EXT_ISSUE_NO) FROM ORGAN_PIN_INFO O"
				+ " JOIN BOOK_ISSUE_HIS B ON B.BOOK_ISSUE_NO = ? WHERE O.PIN_NO = ?", String.class, bookIssueNo, pin));
		// A serial already issued to one cid is refused for a different cid.
		fails("/sendCoupon", "\"paper_seq_no\":\"" + pin + "\",\"cid\":\"other\",\"trx_no\":\"T" + unique() + "\"", "Q102");
	}

	@Test
	void sendCouponRefusesAMissingUnknownOrUncheckedSerial() throws Exception {
		// Order of checks: no serial answers Q104, an unknown one Q101, and one still in state 2
		// Q105.
		fails("/sendCoupon", "\"cid\":\"c1\"", "Q104");
		fails("/sendCoupon", "\"paper_seq_no\":\"NOSUCH\",\"cid\":\"c1\"", "Q101");
		fails("/sendCoupon", "\"paper_seq_no\":\"" + serial("2") + "\",\"cid\":\"c1\"", "Q105");
	}

	@Test
	void sendCouponIssuesPaperGoodsWithTheSerialAsPin() throws Exception {
		// Registers new goods and keeps the channel goods code that the answer returns.
		String code = JsonPath.read(mvc.perform(post("/voucher/goods/oneregist", "{\"channel\":\"DEMOCH\",\"goods_nm\":\"Paper\","
				+ "\"goods_price\":1000,\"brand_id\":\"V0000010001\",\"expire_div_cd\":\"3\",\"expire_dt\":\"29991231\","
				+ "\"organ_goods_cd\":\"OG" + unique() + "\"}")).andReturn().getResponse().getContentAsString(), "$.result.goods_code");
		// The goods row is reached through CH_GOODS_INFO, because the answer holds the channel
		// goods code rather than GOODS_CD.
		jdbc.update("UPDATE GOODS_INFO SET PIN_NO_CRTE_DIV_CD = '5' WHERE GOODS_CD = (SELECT GOODS_CD FROM CH_GOODS_INFO WHERE CH_GOODS_CD = ?)", code);
		// Permits the new goods on the channel so sendCoupon may issue them.
		jdbc.update("INSERT INTO CH_PRMS_GOODS_INFO (CH_CD, GOODS_CD) SELECT CH_CD, GOODS_CD FROM CH_GOODS_INFO WHERE CH_GOODS_CD = ?", code);
		String pin = serial(code, null, "3");
		// Plain paper goods issue as ticket type 1 with the one pin.
		send(pin, "cid" + pin).andExpect(jsonPath("$.result.ticket_type").value("1")).andExpect(jsonPath("$.result.pins.length()").value(1));
		ok("/couponStatus", "\"paper_seq_no\":\"" + pin + "\"").andExpect(jsonPath("$.result.stat_cd").value("2"));
		ok("/issueChStats", "\"page_no\":1,\"page_disp_cnt\":1,\"keyword\":\"" + pin + "\"").andExpect(jsonPath("$.result.issues[0].serial_no").value(pin));
	}

	@Test
	void couponStatusTellsStockIssuedAndTheCustomer() throws Exception {
		String pin = serial("3");
		// A stocked serial answers stat_cd 1; after issuing it answers 2 and names the book issue.
		ok("/couponStatus", "\"paper_seq_no\":\"" + pin + "\"").andExpect(jsonPath("$.result.stat_cd").value("1"));
		String bookIssueNo = read(send(pin, "cid" + pin), "book_issue_no");
		ok("/couponStatus", "\"paper_seq_no\":\"" + pin + "\",\"cid\":\"cid" + pin + "\"").andExpect(jsonPath("$.result.stat_cd").value("2"))
				.andExpect(jsonPath("$.result.book_issue_no").value(bookIssueNo));
		// A cid other than the buyer's is refused with Q102, as in sendCoupon.
		fails("/couponStatus", "\"paper_seq_no\":\"" + pin + "\",\"cid\":\"someone\"", "Q102");
		fails("/couponStatus", "\"paper_seq_no\":\"" + serial("2") + "\"", "Q105");
	}

	@Test
	void qcPassesASerialOnce() throws Exception {
		String pin = serial("2");
		ok("/qc", "\"paper_seq_no\":\"" + pin + "\"");
		assertEquals("3", jdbc.queryForObject("SELECT PIN_STAT FROM ORGAN_PIN_INFO WHERE PIN_NO = ?", String.class, pin));
		// A second qc of the same serial fails, so a serial passes QC at most once.
		fails("/qc", "\"paper_seq_no\":\"" + pin + "\"", "Q103");
		fails("/qc", "\"paper_seq_no\":\"NOSUCH\"", "Q101");
		fails("/qc", "\"cid\":\"c1\"", "Q104");
	}

	@Test
	void issueStatsCountTheBrandsPaperTickets() throws Exception {
		String stats = "\"brand_id\":\"V0000010001\",\"page_no\":1,\"page_disp_cnt\":10";
		// Reads the brand's total before sending, because other tests' tickets of the same brand
		// are already counted.
		int before = Integer.parseInt(read(ok("/issueStats", stats), "tot_issue_cnt"));
		String pin = serial("3");
		send(pin, "cid" + pin);
		// One send of the demo book adds two tickets, so the total rises by 2, e.g. 14 before
		// gives "16". The keyword narrows the list to this serial.
		ok("/issueStats", stats + ",\"keyword\":\"" + pin + "\"").andExpect(jsonPath("$.result.tot_issue_cnt").value(String.valueOf(before + 2)))
				.andExpect(jsonPath("$.result.issue_cnt").value(2)).andExpect(jsonPath("$.result.issues[0].serial_no").value(pin))
				.andExpect(jsonPath("$.result.issues[0].cid").value("cid" + pin)).andExpect(jsonPath("$.result.issues[0].stat_cd").value("1"));
	}

	@Test
	void issueChStatsCountTheChannelsPaperTickets() throws Exception {
		String pin = serial("3");
		send(pin, "cid" + pin);
		// With page_disp_cnt 1 the page holds one row (current_cnt) of the serial's two tickets
		// (issue_cnt).
		ok("/issueChStats", "\"page_no\":1,\"page_disp_cnt\":1,\"keyword\":\"" + pin + "\"").andExpect(jsonPath("$.result.issue_cnt").value(2))
				.andExpect(jsonPath("$.result.current_cnt").value(1)).andExpect(jsonPath("$.result.issues[0].buyer_nm").value("Kim"));
	}
}
