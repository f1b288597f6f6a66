package com.sytadex.biz.distribute;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import com.jayway.jsonpath.JsonPath;
import com.sun.net.httpserver.HttpServer;
import com.sytadex.WebTestSupport;
import com.sytadex.common.util.DateUtil;

/** DistributeController on the demo channel DEMOCH: goods and their PINs are made through the jobs themselves. */
class DistributeControllerTest extends WebTestSupport {

	ResultActions call(boolean put, String path, String json) throws Exception {
		String body = json.startsWith("{") ? json : "{\"channel\":\"DEMOCH\"," + json + "}";
		return mvc.perform(put ? api(MockMvcRequestBuilders.put("/voucher" + path), body) : post("/voucher" + path, body));
	}

	String ok(String path, String json) throws Exception {
		return call(false, path, json).andExpect(status().isOk()).andExpect(jsonPath("$.resCd").value("0000"))
				.andReturn().getResponse().getContentAsString();
	}

	static String read(String response, String field) {
		Object value = JsonPath.read(response, "$.result." + field);
		return value == null ? null : value.toString();
	}

	void fails(String path, String json, String code) throws Exception {
		call(false, path, json).andExpect(status().isInternalServerError()).andExpect(jsonPath("$.resCd").value(code));
	}

	/** A goods of DEMOCH whose tickets take the PIN given (pin_crte_div_cd 3): {goods code, channel goods code, name}. */
	String[] goods() throws Exception {
		String name = "Dist " + unique();
		String r = ok("/dist/goods", "\"goods_nm\":\"" + name + "\",\"goods_price\":3000,\"brand_id\":\"V0000010001\",\"supy_cd\":\"SUP1\","
				+ "\"expire_div_cd\":\"3\",\"expire_dt\":\"29991231\",\"pin_crte_div_cd\":\"3\",\"purc_price\":2500");
		return new String[] { read(r, "goods_code"), read(r, "ch_goods_code"), name };
	}

	/** Registers n new PINs of the goods (one round); their numbers. */
	List<String> pins(String goodsCd, int n) throws Exception {
		List<String> pins = new ArrayList<>();
		for (int i = 0; i < n; i++) pins.add("PIN" + unique());
		ok("/dist/pin", "\"goods_cd\":\"" + goodsCd + "\",\"supy_cd\":\"SUP1\",\"purc_price\":\"2500\",\"expire_div_cd\":\"3\","
				+ "\"expire_dt\":\"29991231\",\"mng_id\":\"tester\",\"pin_list\":[{\"pin_no\":\"" + String.join("\"},{\"pin_no\":\"", pins) + "\"}]");
		return pins;
	}

	/** A goods with one PIN moved to its channel goods (the first round) and n in stock (the second); {goods, PIN_MNG_NO}. */
	String[] stocked(int n) throws Exception {
		String[] g = goods();
		pins(g[0], 1);
		pins(g[0], n);
		return new String[] { g[0], jdbc.queryForObject("SELECT MAX(PIN_MNG_NO) FROM GOODS_PIN_INFO WHERE GOODS_CD = ?", String.class, g[0]), g[1], g[2] };
	}

	int count(String sql, Object... args) {
		return jdbc.queryForObject(sql, Integer.class, args);
	}

	// ---- one test per job ----

	@Test
	void channelIsRegisteredAndModified() throws Exception {
		String r = ok("/dist/channel", "{\"ch_nm\":\"Partner\",\"ch_div_cd\":\"1\",\"ch_stat_cd\":\"1\",\"st_dt\":\"20240101\","
				+ "\"ip_list\":[{\"ip_addr\":\"10.0.0.1\",\"ip_div_cd\":\"2\",\"ip_desc\":\"office\"}]}");
		String channel = read(r, "channel");
		call(true, "/dist/channel", "{\"channel\":\"" + channel + "\",\"ch_nm\":\"Partner 2\"}").andExpect(jsonPath("$.resCd").value("0000"));
		assertEquals("Partner 2|1|29991231", jdbc.queryForObject("SELECT CONCAT(CH_NM, '|', CH_STAT_CD, '|', EN_DT) FROM CH_INFO WHERE CH_CD = ?",
				String.class, channel));
		assertEquals(List.of("10.0.0.1", "ANY"), jdbc.queryForList("SELECT IP_ADDR FROM CH_IP_INFO WHERE CH_CD = ? ORDER BY IP_ADDR", String.class, channel));
		ok("/dist/link/list", "{\"channel\":\"" + channel + "\"}");
	}

	@Test
	void goodsAreRegisteredAndModified() throws Exception {
		String[] g = goods();
		assertThat(g[1], startsWith("G" + DateUtil.getCurrentDate6()));
		assertEquals(1, count("SELECT COUNT(*) FROM CH_PRMS_GOODS_INFO WHERE CH_CD = 'DEMOCH' AND GOODS_CD = ?", g[0]));
		call(true, "/dist/goods", "{\"channel\":\"DEMOCH\",\"goods_cd\":\"" + g[0] + "\",\"goods_nm\":\"Renamed\",\"goods_price\":3500,"
				+ "\"expire_div_cd\":\"3\",\"expire_dt\":\"29991231\",\"desc_img_list\":[{\"desc_img_url\":\"http://img/d.png\"}]}")
				.andExpect(jsonPath("$.resCd").value("0000"));
		assertEquals("Renamed|3500|http://img/d.png", jdbc.queryForObject("SELECT CONCAT(G.GOODS_NM, '|', G.GOODS_PRICE, '|', I.IMG_URL) FROM GOODS_INFO G "
				+ "JOIN GOODS_IMG_INFO I ON I.GOODS_CD = G.GOODS_CD WHERE G.GOODS_CD = ?", String.class, g[0]));
	}

	@Test
	void firstPinsGoToTheChannelGoodsAndLaterOnesStayInStock() throws Exception {
		String[] g = goods();
		pins(g[0], 2);
		pins(g[0], 3);
		assertEquals(2, count("SELECT COUNT(*) FROM ORGAN_PIN_INFO WHERE GOODS_CD = ?", g[1]));
		assertEquals("1:2:2,2:1:3", jdbc.queryForObject("SELECT GROUP_CONCAT(CONCAT(REG_ROUND, ':', PIN_STAT_CD, ':', N) ORDER BY REG_ROUND) FROM "
				+ "(SELECT REG_ROUND, PIN_STAT_CD, COUNT(*) N FROM GOODS_PIN_INFO WHERE GOODS_CD = ? GROUP BY REG_ROUND, PIN_STAT_CD) X", String.class, g[0]));
	}

	@Test
	void pinFileIsApplied() throws Exception {
		HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		files.createContext("/pins.csv", ex -> {
			byte[] csv = "pin_no\nPINA1\nPINA2\nPINA3\n".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, csv.length);
			ex.getResponseBody().write(csv);
			ex.close();
		});
		files.start();
		try {
			String[] g = goods();
			String r = ok("/dist/pin/app", "\"goods_cd\":\"" + g[0] + "\",\"purc_price\":2500,\"expire_div_cd\":\"3\",\"expire_dt\":\"29991231\","
					+ "\"file_path\":\"http://127.0.0.1:" + files.getAddress().getPort() + "/pins.csv\",\"mng_id\":\"tester\"");
			assertEquals("3|1", read(r, "req_cnt") + "|" + read(r, "reg_round"));
			assertEquals(g[1], jdbc.queryForObject("SELECT CH_GOODS_CD FROM GOODS_PIN_APP_INFO WHERE PIN_MNG_NO = ?", String.class, read(r, "pin_mng_no")));
		} finally {
			files.stop(0);
		}
	}

	@Test
	void pinsAreExtractedAndListed() throws Exception {
		String[] s = stocked(3);
		String extat = "EX" + unique();
		assertEquals(extat, read(ok("/dist/pin/extract", "\"goods_cd\":\"" + s[0] + "\",\"extat_cnt\":2,\"extat_no\":\"" + extat + "\",\"supy_price\":2800"),
				"extat_no"));
		String r = ok("/dist/pin/extract/list", "\"select_type\":\"3\",\"goods_cd\":\"" + s[0] + "\",\"page_no\":1,\"page_disp_cnt\":10");
		assertEquals("2|2", read(r, "pin_cnt") + "|" + read(r, "current_cnt"));
		assertThat(JsonPath.read(r, "$.result.pins[0].pin_no"), startsWith("PIN"));
	}

	@Test
	void uploadRoundsAreListedAndDetailed() throws Exception {
		String[] s = stocked(3);
		ok("/dist/pin/extract", "\"goods_cd\":\"" + s[0] + "\",\"extat_cnt\":1,\"extat_no\":\"EX" + unique() + "\"");
		String r = ok("/dist/pin/list", "\"keyword\":\"" + s[3] + "\",\"page_no\":1,\"page_disp_cnt\":1");
		assertEquals("2|1|2", read(r, "pin_cnt") + "|" + read(r, "current_cnt") + "|" + read(r, "pin_mng_list[0].reg_round"));
		assertEquals("3|2|1", read(r, "pin_mng_list[0].tot_cnt") + "|" + read(r, "pin_mng_list[0].remain_cnt") + "|" + read(r, "pin_mng_list[0].b2b_cnt"));
		r = ok("/dist/pin/detail", "\"pin_mng_no\":\"" + s[1] + "\",\"reg_round\":\"2\"");
		assertEquals(s[3] + "|Demo channel|3|1|1", read(r, "goods_nm") + "|" + read(r, "ch_nm") + "|" + read(r, "pin_remain_list[0].tot_cnt")
				+ "|" + read(r, "pin_reg_list[0].row") + "|" + read(r, "pin_b2b_list[0].tot_cnt"));
	}

	@Test
	void largeIssueIsAppliedForAndCounted() throws Exception {
		String[] s = stocked(3);
		String count = "\"pin_mng_no\":\"" + s[1] + "\"";
		assertEquals("3", read(ok("/dist/large/count", count), "issue_psbl_cnt"));
		String r = ok("/dist/large/app", count + ",\"goods_cd\":\"" + s[0] + "\",\"b2b_channel\":\"DEMOCH\",\"large_issue_cnt\":2,\"req_id\":\"tester\"");
		String reqNo = read(r, "issue_req_no");
		assertNotNull(reqNo, "the request number is handed back");
		assertEquals(2, count("SELECT COUNT(*) FROM LARGE_ISSUE_DTL_INFO WHERE SEQ_NO = ?", reqNo));
		assertEquals("1", read(ok("/dist/large/count", count), "issue_psbl_cnt"));
	}

	@Test
	void largeIssueIssuesTicketsThatTheIssueAndCancelListsShow() throws Exception {
		String[] s = stocked(3);
		String r = ok("/dist/large/issue", "\"pin_mng_no\":\"" + s[1] + "\",\"goods_cd\":\"" + s[0] + "\",\"b2b_channel\":\"DEMOCH\","
				+ "\"large_issue_cnt\":2,\"trx_no\":\"EXT" + unique() + "\"");
		List<String> tickets = JsonPath.read(r, "$.result.ticket_list[*].ticket_no");
		assertEquals(2, tickets.size());
		assertEquals(2, count("SELECT COUNT(*) FROM GOODS_PIN_INFO WHERE GOODS_CD = ? AND PIN_STAT_CD = '2' AND REG_ROUND = 2", s[0]));
		String list = ok("/dist/issue/list", "\"keyword\":\"" + s[3] + "\",\"page_no\":1,\"page_disp_cnt\":10");
		assertThat(JsonPath.read(list, "$.result.pin_mng_list[*].ticket_no"), containsInAnyOrder(tickets.toArray()));
		ok("/goods/issue/cancel", "\"ticket_no\":\"" + tickets.get(0) + "\"");
		String today = DateUtil.getCurrentDate();
		r = ok("/dist/pin/cancel/list", "\"pin_mng_no\":\"" + s[1] + "\",\"reg_round\":\"2\",\"select_type\":\"2\",\"st_dt\":\"" + today + "\",\"en_dt\":\"" + today + "\"");
		assertEquals(today + "|1", read(r, "pin_cancel_list[0].reg_dt") + "|" + read(r, "pin_cancel_list[0].cancel_cnt"));
	}

	@Test
	void pinsAreSoldToTheChannelGoods() throws Exception {
		String[] s = stocked(3);
		ok("/dist/goods/pin/sales", "\"goods_cd\":\"" + s[0] + "\",\"ch_goods_cd\":\"" + s[2] + "\",\"pin_reg_cnt\":2,\"req_id\":\"tester\"");
		assertEquals(3, count("SELECT COUNT(*) FROM ORGAN_PIN_INFO WHERE GOODS_CD = ?", s[2]));
		assertEquals(1, count("SELECT COUNT(*) FROM GOODS_PIN_INFO WHERE GOODS_CD = ? AND PIN_STAT_CD = '1'", s[0]));
	}

	@Test
	void partnerLinksAreRegisteredWithTheirClassAndReplaced() throws Exception {
		String supy = "SUP" + unique();
		ok("/dist/link", "\"supy_cd\":\"" + supy + "\",\"link_list\":[{\"proc_div_cd\":\"4\",\"link_url\":\"http://a/use\",\"cls_nm\":\"mallService\"}]");
		String list = "\"supy_cd\":\"" + supy + "\"";
		String r = ok("/dist/link/list", list);
		assertEquals("4|Use|mallService", read(r, "link_list[0].proc_div_cd") + "|" + read(r, "link_list[0].proc_div_nm") + "|" + read(r, "link_list[0].cls_nm"));
		call(true, "/dist/link", "{\"channel\":\"DEMOCH\"," + list + ",\"link_list\":[{\"proc_div_cd\":\"5\",\"link_url\":\"http://a/cancel\",\"cls_nm\":\"linegwService\"}]}")
				.andExpect(jsonPath("$.resCd").value("0000"));
		call(false, "/dist/link/list", list).andExpect(jsonPath("$.result.link_list[*].link_url", contains("http://a/cancel")));
	}

	// ---- rules and error paths ----

	@Test
	void unknownChannelIsRefused() throws Exception {
		fails("/dist/pin/list", "{\"channel\":\"NOCH" + unique() + "\",\"page_no\":1,\"page_disp_cnt\":10}", "C101");
	}

	@Test
	void pinAndGoodsRulesAnswerTheirCodes() throws Exception {
		String[] g = goods();
		pins(g[0], 1);
		List<String> stock = pins(g[0], 2);
		String pinMngNo = jdbc.queryForObject("SELECT MAX(PIN_MNG_NO) FROM GOODS_PIN_INFO WHERE GOODS_CD = ?", String.class, g[0]);
		String goods = "\"goods_cd\":\"" + g[0] + "\"";
		fails("/dist/pin/extract", goods + ",\"extat_cnt\":3", "G107");
		fails("/dist/large/issue", goods + ",\"pin_mng_no\":\"" + pinMngNo + "\",\"large_issue_cnt\":3,\"b2b_channel\":\"DEMOCH\"", "G107");
		fails("/dist/large/issue", goods + ",\"large_issue_cnt\":2001", "G108");
		fails("/dist/goods/pin/sales", goods + ",\"pin_reg_cnt\":3", "G107");
		fails("/dist/pin", "\"goods_cd\":\"NOGOODS\",\"pin_list\":[{\"pin_no\":\"X\"}]", "G001");
		fails("/dist/pin", goods, "G105");
		fails("/dist/pin", goods + ",\"pin_list\":[{\"pin_no\":\"" + stock.get(1) + "\"}]", "G106");
		String organ = "\"goods_nm\":\"Twice\",\"goods_price\":1000,\"organ_goods_cd\":\"OG" + unique() + "\"";
		ok("/dist/goods", organ);
		fails("/dist/goods", organ, "G223");
	}
}
