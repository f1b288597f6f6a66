/*
 * Exercises the download endpoints of the voucher API against a live test database. Each test
 * first stocks a new goods with PINs through the distribution endpoints, then drives an
 * extraction, bulk issue or cancellation, and then asks for a download. It reads back the SQL text
 * saved in DOWNLOAD_HIS and runs it to see which rows the file would hold. The steps must run in
 * that order, because each one reads numbers that the one before created.
 */
package com.sytadex.biz.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.jayway.jsonpath.JsonPath;
import com.sytadex.WebTestSupport;
import com.sytadex.common.util.DateUtil;

/** DownloadController on DEMOCH: the requests store the file's SQL with its values written in, which is run here. */
class DownloadControllerTest extends WebTestSupport {

	String ok(String path, String json) throws Exception {
		// Wraps the fields in a DEMOCH body so callers pass only the inner fields. A status other
		// than 200, or any resCd other than 0000, fails the test here, so callers only ever get
		// the JSON of a success.
		return mvc.perform(post("/voucher" + path, "{\"channel\":\"DEMOCH\"," + json + "}")).andExpect(status().isOk())
				.andExpect(jsonPath("$.resCd").value("0000")).andReturn().getResponse().getContentAsString();
	}

	static String read(String response, String field) {
		// The cast picks the Object overload of String.valueOf, so any JSON value, number or text,
		// comes back as text for assertEquals.
		return String.valueOf((Object) JsonPath.read(response, "$.result." + field));
	}

	/** A goods of DEMOCH with one PIN moved to its channel goods (round 1) and three in stock (round 2): {goods, PIN_MNG_NO}. */
	String[] stocked() throws Exception {
		String goods = read(ok("/dist/goods", "\"goods_nm\":\"Download " + unique() + "\",\"goods_price\":3000,\"pin_crte_div_cd\":\"3\","
				+ "\"expire_div_cd\":\"3\",\"expire_dt\":\"29991231\""), "goods_code");
		// The two registrations leave four PINs on the goods, and no test below takes more than
		// two.
		for (int n : new int[] { 1, 3 }) {
			StringBuilder pins = new StringBuilder();
			// Builds a comma-separated JSON array of n objects, each PIN made distinct by
			// unique().
			for (int i = 0; i < n; i++) pins.append(i == 0 ? "" : ",").append("{\"pin_no\":\"PIN").append(unique()).append("\"}");
			ok("/dist/pin", "\"goods_cd\":\"" + goods + "\",\"pin_list\":[" + pins + "]");
		}
		// LIMIT 1 with no ORDER BY takes whichever PIN row comes first, since callers only need
		// one PIN_MNG_NO of the goods.
		return new String[] { goods, jdbc.queryForObject("SELECT PIN_MNG_NO FROM GOODS_PIN_INFO WHERE GOODS_CD = ? LIMIT 1", String.class, goods) };
	}

	/** The rows of the stored query of a download. */
	List<java.util.Map<String, Object>> rows(String downloadNo) {
		// Runs the saved SQL with no bind arguments. If no DOWNLOAD_HIS row matches,
		// queryForObject throws and the test fails.
		return jdbc.queryForList(jdbc.queryForObject("SELECT QUERY_DATA FROM DOWNLOAD_HIS WHERE DOWNLOAD_NO = ?", String.class, downloadNo));
	}

	@Test
	void b2bDownloadQueriesTheExtractedPins() throws Exception {
		String[] s = stocked();
		// The apostrophe in the extraction number checks that the stored SQL still runs and
		// matches when a value holds a quote.
		String extat = "EX'" + unique();
		ok("/dist/pin/extract", "\"goods_cd\":\"" + s[0] + "\",\"extat_cnt\":2,\"extat_no\":\"" + extat + "\"");
		String r = ok("/dist/download/b2b", "\"extat_no\":\"" + extat + "\",\"file_div_cd\":\"1\",\"req_id\":\"tester\"");
		assertEquals(extat, read(r, "extat_no"));
		List<java.util.Map<String, Object>> rows = rows(read(r, "download_no"));
		// Two rows, because extat_cnt asked for two PINs.
		assertEquals(2, rows.size());
		assertEquals(extat, rows.get(0).get("EXTAT_NO"));
	}

	@Test
	void largeIssueDownloadQueriesTheRequestsPins() throws Exception {
		String[] s = stocked();
		String reqNo = read(ok("/dist/large/app", "\"goods_cd\":\"" + s[0] + "\",\"pin_mng_no\":\"" + s[1] + "\",\"b2b_channel\":\"DEMOCH\",\"large_issue_cnt\":2"),
				"issue_req_no");
		String r = ok("/dist/download/large/issue", "\"issue_req_no\":\"" + reqNo + "\",\"file_div_cd\":\"1\"");
		assertEquals(reqNo, read(r, "issue_req_no"));
		assertEquals(2, rows(read(r, "download_no")).size());
	}

	@Test
	void cancelDownloadQueriesTheCancelledTicketsPerMonthOrForAPeriod() throws Exception {
		String[] s = stocked();
		String ticket = read(ok("/dist/large/issue", "\"goods_cd\":\"" + s[0] + "\",\"pin_mng_no\":\"" + s[1] + "\",\"b2b_channel\":\"DEMOCH\","
				+ "\"large_issue_cnt\":1"), "ticket_list[0].ticket_no");
		ok("/goods/issue/cancel", "\"ticket_no\":\"" + ticket + "\"");
		String today = DateUtil.getCurrentDate(), round = "\"pin_mng_no\":\"" + s[1] + "\",\"reg_round\":\"2\",\"file_div_cd\":\"1\"";
		// With select_type 1 the year_month list names two months, 202401 and the current one, and
		// the answer holds one download per month in that order. The first is empty and the second
		// holds the ticket cancelled today.
		String r = ok("/dist/download/cancel", round + ",\"select_type\":\"1\",\"year_month\":\"202401," + today.substring(0, 6) + "\"");
		assertEquals(0, rows(read(r, "download_list[0].download_no")).size());
		assertEquals(ticket, rows(read(r, "download_list[1].download_no")).get(0).get("TICKET_NO"));
		r = ok("/dist/download/cancel", round + ",\"select_type\":\"2\",\"st_dt\":\"20240101\",\"en_dt\":\"" + today + "\"");
		assertEquals("20240101", read(r, "st_dt"));
		assertEquals(ticket, rows(read(r, "download_no")).get(0).get("TICKET_NO"));
	}

	@Test
	void downloadResultReturnsTheStoredRequests() throws Exception {
		String no = read(ok("/dist/download/b2b", "\"extat_no\":\"EX" + unique() + "\",\"file_div_cd\":\"2\",\"req_id\":\"tester\""), "download_no");
		String r = ok("/dist/download/result", "\"download_list\":[{\"download_no\":\"" + no + "\"}]");
		// Joins five fields with bars so one assertion shows them all. 31 and 1 are the division
		// and process codes a b2b request is stored with.
		assertEquals(no + "|31|1|2|tester", read(r, "download_list[0].download_no") + "|" + read(r, "download_list[0].download_div_cd") + "|"
				+ read(r, "download_list[0].proc_stat_cd") + "|" + read(r, "download_list[0].file_div_cd") + "|" + read(r, "download_list[0].reg_id"));
	}
}
