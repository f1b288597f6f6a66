/*
 * Tests the jobs of the manager main screen through MockMvc: the account's services, the colour
 * timer, OTP issue, check, process and confirm, icon stamps, and the random-number stamps of the
 * demo stamp card. issue plays the customer app. customer and rnt create a customer holding the
 * demo stamp card and build its random-number requests. stamps reads the outcome straight from the
 * database through the base class's jdbc. Calls that must reach the FSC function run inside
 * withFsc. It points the FSC row of FUNC_CD_INFO at a local HTTP server for the length of the job,
 * and that server forwards to this MockMvc.
 */
package com.sytadex.biz.manager;

import static org.hamcrest.Matchers.matchesPattern;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.sun.net.httpserver.HttpServer;
import com.sytadex.WebTestSupport;
import com.sytadex.biz.common.CommonService;
import com.sytadex.common.util.TAData;

/**
 * Functions starting with "X" are marked used without a call; others call their own /…/otp endpoint at FUNC_CD_INFO's
 * URL (001 itself on port 8080), which is not listening under MockMvc, so those calls end in ER98 unless run withFsc.
 */
class MainControllerTest extends WebTestSupport {

	/**
	 * Demo store id. main reports it for the demo manager, and successful stamps name it as
	 * mcntId.
	 */
	static final String DEMO_MERCHANT = "V0000010001000001";
	/**
	 * RNT_NO keys card() for the demo store's printed card. DAY_RN is the daily number that
	 * drn_process accepts for that store in the test data.
	 */
	static final String RNT_NO = "A0000000001", DAY_RN = "4321";

	@Autowired
	CommonService commonService;

	/** Issues an OTP for funcCd as the customer's app does: result.otp and result.isuSeqNo. */
	static DocumentContext issue(MockMvc mvc, String funcCd, String cntYn) throws Exception {
		// aprvData carries the service key, a 1, a customer id and the stamp card's function key,
		// separated by commas, in the same layout rnt builds.
		return JsonPath.parse(mvc.perform(post("/mng/main/otp_issue", "{\"key\":\"DEMOKEY0001\",\"funcCd\":\"" + funcCd
				+ "\",\"aprvData\":\"DEMOKEY0001,1,demo-user,S0001FSC0001\",\"isuDivCd\":\"1\",\"cntYn\":\"" + cntYn + "\"}"))
				.andReturn().getResponse().getContentAsString());
	}

	/** Runs the job while FUNC_CD_INFO's FSC URL leads to this test's /fsc/otp, as it leads to 001 itself when started. */
	static void withFsc(MockMvc mvc, JdbcTemplate jdbc, Executable job) throws Throwable {
		// Port 0 lets the system choose a free port, which is read back below to build the URL.
		HttpServer fsc = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		fsc.createContext("/fsc/otp", ex -> {
			try {
				// Replays each forwarded body as a PUT to /fsc/otp through the base class's api
				// helper. The FSC handler runs inside the same application, and its status and
				// body go back to the caller.
				MockHttpServletResponse r = mvc.perform(api(MockMvcRequestBuilders.put("/fsc/otp"), new String(ex.getRequestBody().readAllBytes(),
						StandardCharsets.UTF_8))).andReturn().getResponse();
				ex.sendResponseHeaders(r.getStatus(), r.getContentAsByteArray().length);
				ex.getResponseBody().write(r.getContentAsByteArray());
			} catch (Exception e) {
				// If forwarding fails, the server answers 500 with no body; -1 tells HttpServer
				// that no body follows.
				ex.sendResponseHeaders(500, -1);
			}
			ex.close();
		});
		fsc.start();
		// Only the FSC row is changed; other functions keep their URLs.
		jdbc.update("UPDATE FUNC_CD_INFO SET FUNC_OTP_URL = ? WHERE FUNC_CD = 'FSC'", "http://127.0.0.1:" + fsc.getAddress().getPort() + "/fsc/otp");
		try {
			job.execute();
		} finally {
			// Runs in finally, so the row and the server are reset even when the job fails. The
			// URL written back is always the fixed port-8080 one.
			jdbc.update("UPDATE FUNC_CD_INFO SET FUNC_OTP_URL = 'http://127.0.0.1:8080/fsc/otp' WHERE FUNC_CD = 'FSC'");
			fsc.stop(0);
		}
	}

	/** The number at the coordinate of the store's printed random-number card: four HMAC-SHA256 rounds keyed with its RNT_NO. */
	static String card(String rntNo, int coordinate) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(rntNo.getBytes(), "HmacSHA256"));
		StringBuilder all = new StringBuilder();
		for (int i = 1; i <= 4; i++) {
			for (byte b : mac.doFinal((rntNo.charAt(0) + "0" + i).getBytes())) {
				// Each byte becomes three digits. 0 to 9 become "0d0", so 7 gives "070". 10 to 255
				// are zero-padded, so 12 gives "012" and 200 gives "200". Four 32-byte MACs
				// therefore make 384 digits.
				all.append(String.format((b & 0xff) < 10 ? "0%d0" : "%03d", b & 0xff));
			}
		}
		// A coordinate reads two neighbouring three-digit groups and keeps the last two digits of
		// each. At coordinate 1, at is 0; with groups "200" and "012" the number is "00" + "12" =
		// "0012". Coordinates 1 to 64 fit, and 65 would run past the string and throw.
		int at = (coordinate - 1) * 6;
		return all.substring(at + 1, at + 3) + all.substring(at + 4, at + 6);
	}

	ResultActions call(String job, String json) throws Exception {
		return mvc.perform(post("/mng/main/" + job, json));
	}

	/** A new customer who has added the demo stamp card in the app. */
	String customer() throws Exception {
		// A new id on each call means each test's stamp counts start on a new card.
		String id = "mc-" + unique();
		// Adds the demo stamp card for the new id through the FSC API, which must answer 0000
		// before any stamp is tried.
		mvc.perform(post("/fsc/stampcard/detail", "{\"key\":\"DEMOKEY0001\",\"id\":\"" + id + "\",\"funckey\":\"S0001FSC0001\"}"))
				.andExpect(jsonPath("$.resCd").value("0000"));
		return id;
	}

	/** A random-number stamp of the demo stamp card for the customer, as the store enters it. */
	static String rnt(String id, String coordinate, String randomNo) {
		// The id goes into both the id field and aprvData. Callers pass a blank coordinate or
		// randomNo to build the first, incomplete requests.
		return "{\"key\":\"DEMOKEY0001\",\"id\":\"" + id + "\",\"funcCd\":\"FSC\",\"funcKey\":\"S0001FSC0001\",\"aprvData\":\"DEMOKEY0001,1," + id
				+ ",S0001FSC0001\",\"cntYn\":\"N\",\"isuDivCd\":\"1\",\"randomNo\":\"" + randomNo + "\",\"coordinate\":\"" + coordinate + "\"}";
	}

	/** The customer's stamps on the demo stamp card and their history rows at the demo store: "count|history". */
	String stamps(String id) {
		// queryForObject throws if the customer has no card row. The history count covers only the
		// demo store, so "1|1" means one stamp, given there.
		return jdbc.queryForObject("SELECT STAMP_ACCU_CNT FROM CUST_STAMP_CARD_INFO WHERE CUST_ID = ? AND FUNC_KEY = 'S0001FSC0001'", String.class, id) + "|"
				+ jdbc.queryForObject("SELECT COUNT(*) FROM CUST_STAMP_CARD_ACCU_HIS WHERE CUST_ID = ? AND FUNC_KEY = 'S0001FSC0001' AND ACCU_MCNT_ID = ?",
						String.class, id, DEMO_MERCHANT);
	}

	@Test
	void mainShowsAccountAndItsStampCardServices() throws Exception {
		// path is echoed back in the answer. The demo account has one service, S0001, and its
		// first function is FSC.
		String token = LoginControllerTest.login(mvc);
		call("main", "{\"token\":\"" + token + "\",\"path\":\"p\"}").andExpect(jsonPath("$.result.id").value("manager@demo.test"))
				.andExpect(jsonPath("$.result.merchant").value(DEMO_MERCHANT)).andExpect(jsonPath("$.result.services[0].code").value("S0001"))
				.andExpect(jsonPath("$.result.services[0].functions[0].code").value("FSC")).andExpect(jsonPath("$.result.services[0].count").value(1))
				.andExpect(jsonPath("$.result.externalService").value("no")).andExpect(jsonPath("$.result.path").value("p"));
		// The GET form renders the main view with the same service count, and an unknown token
		// leads to the login page instead of an error code.
		mvc.perform(get("/mng/main/main").param("token", token)).andExpect(view().name("mng/main/main")).andExpect(model().attribute("count", 1));
		mvc.perform(get("/mng/main/main").param("token", "expired")).andExpect(view().name("mng/login/login"));
	}

	@Test
	void colorTellsCurrentColorAndItsRemainingSeconds() throws Exception {
		// Only the formats are checked, a lowercase hex colour and a whole number of seconds,
		// because both values change with time.
		call("color", "{}").andExpect(jsonPath("$.result.color").value(matchesPattern("#[0-9a-f]{6}")))
				.andExpect(jsonPath("$.result.remSec").value(matchesPattern("\\d+")));
	}

	@Test
	void issuedOtpIsCheckedProcessedAndConfirmed() throws Exception {
		// XDEMO starts with X, so processing it makes no outside call. cntYn Y makes the check
		// report that a count is expected.
		DocumentContext otp = issue(mvc, "XDEMO", "Y");
		String isuSeqNo = otp.read("$.result.isuSeqNo");
		String token = LoginControllerTest.login(mvc);
		call("otp_check", "{\"token\":\"" + token + "\",\"otp\":\"" + otp.read("$.result.otp") + "\",\"service\":\"S0001\"}")
				.andExpect(jsonPath("$.result.isuSeqNo").value(isuSeqNo)).andExpect(jsonPath("$.result.cntYn").value("Y"));
		// Before processing, the OTP has statCd 0.
		call("otp_confirm", "{\"isuSeqNo\":\"" + isuSeqNo + "\"}").andExpect(jsonPath("$.result.statCd").value("0"));
		// Processing with a count of 3 succeeds. Afterwards, confirm shows statCd 1 and the store
		// that processed it.
		call("otp_process", "{\"token\":\"" + token + "\",\"isuSeqNo\":\"" + isuSeqNo + "\",\"accuCnt\":\"3\"}").andExpect(jsonPath("$.resCd").value("0000"));
		call("otp_confirm", "{\"isuSeqNo\":\"" + isuSeqNo + "\"}").andExpect(jsonPath("$.result.statCd").value("1"))
				.andExpect(jsonPath("$.result.mcntId").value(DEMO_MERCHANT));
		// Processing the same OTP a second time is refused with MO02.
		call("otp_process", "{\"token\":\"" + token + "\",\"isuSeqNo\":\"" + isuSeqNo + "\"}").andExpect(jsonPath("$.resCd").value("MO02"));
	}

	@Test
	void siconCheckTakesMerchantWithoutSession() throws Exception {
		DocumentContext otp = issue(mvc, "XDEMO", "N");
		// With no session token, the merchant id in the body chooses the store.
		call("otp_check/sicon", "{\"otp\":\"" + otp.read("$.result.otp") + "\",\"merchant\":\"" + DEMO_MERCHANT + "\"}")
				.andExpect(jsonPath("$.result.isuSeqNo").value((String) otp.read("$.result.isuSeqNo"))).andExpect(jsonPath("$.result.isuDivCd").value("1"));
		// With no merchant, an expired token answers MG01, as the session checks do.
		call("otp_check/sicon", "{\"otp\":\"" + otp.read("$.result.otp") + "\",\"token\":\"expired\"}").andExpect(jsonPath("$.resCd").value("MG01"));
	}

	@Test
	void otpCheckNeedsSessionIssuedOtpAndRegisteredStamp() throws Exception {
		String token = LoginControllerTest.login(mvc);
		// A dead session answers MG01, and an OTP that was never issued answers MO01.
		call("otp_check", "{\"token\":\"expired\",\"otp\":\"1\"}").andExpect(jsonPath("$.resCd").value("MG01"));
		call("otp_check", "{\"token\":\"" + token + "\",\"otp\":\"x\"}").andExpect(jsonPath("$.resCd").value("MO01"));
		String roulette = issue(mvc, "FRT", "N").read("$.result.otp");
		// An OTP issued for FRT is refused with MG02 under service S0001, while the FSC OTP below
		// passes with 0000.
		call("otp_check", "{\"token\":\"" + token + "\",\"otp\":\"" + roulette + "\",\"service\":\"S0001\"}").andExpect(jsonPath("$.resCd").value("MG02"));
		String card = issue(mvc, "FSC", "N").read("$.result.otp");
		call("otp_check", "{\"token\":\"" + token + "\",\"otp\":\"" + card + "\",\"service\":\"S0001\"}").andExpect(jsonPath("$.resCd").value("0000"));
	}

	/** The manager of a store that the platform registered with its stamp checks an OTP there. */
	@Test
	void otpCheckWorksAtAStoreRegisteredOnThePlatform() throws Exception {
		// The store id is the demo brand id plus six characters of unique(), so each run registers
		// a new store under the same brand.
		String store = "V0000010001" + unique().substring(0, 6), id = "mc-" + unique() + "@demo.test";
		// Both registrations go through CommonService with the FCM function's client details, not
		// through HTTP.
		TAData client = commonService.getClientInfoByFunction("FCM");
		commonService.registMerchant(Map.of("key", "DEMOKEY0001", "brand", "V0000010001", "merchant", store, "name", "Platform Store", "divide", "1"), client);
		commonService.registMerchantStamps(Map.of("key", "DEMOKEY0001", "id", store, "stamps", List.of(Map.of("stampNo", "MS" + unique()))), client);
		// Creating the account sends a mail, and its sendSeq sets the new account's password in
		// the next request.
		mvc.perform(post("/mng/account/account_insert", "{\"token\":\"" + LoginControllerTest.login(mvc) + "\",\"brand\":\"V0000010001\",\"merchant\":\"" + store
				+ "\",\"id\":\"" + id + "\"}"));
		mvc.perform(post("/mng/login/reset_passwordSetup", "{\"pwd\":\"store-pass\",\"sendSeq\":\"" + LoginControllerTest.lastMail(id) + "\"}"));
		String token = LoginControllerTest.token(mvc.perform(post("/mng/login/loginProcess", "{\"id\":\"" + id + "\",\"pwd\":\"store-pass\"}")));
		// An FPT OTP is accepted at the new store, which the platform knows only through the
		// registrations above.
		call("otp_check", "{\"token\":\"" + token + "\",\"otp\":\"" + issue(mvc, "FPT", "N").read("$.result.otp") + "\",\"service\":\"S0001\"}")
				.andExpect(jsonPath("$.resCd").value("0000"));
	}

	@Test
	void failedProcessingStillClosesTheOtp() throws Exception {
		String token = LoginControllerTest.login(mvc);
		// FSC fails with ER98 because nothing listens at its URL here, and ZEXT fails with FC01.
		// Each failed OTP is still closed with statCd 9.
		for (String[] c : new String[][] {{"FSC", "ER98"}, {"ZEXT", "FC01"}}) {
			String isuSeqNo = issue(mvc, c[0], "N").read("$.result.isuSeqNo");
			call("otp_process", "{\"token\":\"" + token + "\",\"isuSeqNo\":\"" + isuSeqNo + "\"}").andExpect(jsonPath("$.resCd").value(c[1]));
			call("otp_confirm", "{\"isuSeqNo\":\"" + isuSeqNo + "\"}").andExpect(jsonPath("$.result.statCd").value("9"));
		}
		String isuSeqNo = issue(mvc, "XDEMO", "Y").read("$.result.isuSeqNo");
		// accuCnt 21 is refused with MO03 before processing, so the OTP stays open with statCd 0.
		// A count of 3 was accepted in the test above.
		call("otp_process", "{\"token\":\"" + token + "\",\"isuSeqNo\":\"" + isuSeqNo + "\",\"accuCnt\":\"21\"}").andExpect(jsonPath("$.resCd").value("MO03"));
		call("otp_confirm", "{\"isuSeqNo\":\"" + isuSeqNo + "\"}").andExpect(jsonPath("$.result.statCd").value("0"));
	}

	@Test
	void stampProcessReachesTheFunctionOnlyForEnabledIconAndKnownStamp() throws Exception {
		// Shared request start. Each call adds isuDivCd and possibly a stamp number, then closes
		// the JSON.
		String body = "{\"key\":\"DEMOKEY0001\",\"funcCd\":\"FSC\",\"aprvData\":\"DEMOKEY0001,1,demo-user,S0001FSC0001\",\"cntYn\":\"N\",";
		// With isuDivCd 1 and a known stamp, the request reaches FSC, so it ends in ER98 when
		// withFsc is not used.
		call("stamp_process", body + "\"isuDivCd\":\"1\",\"stampNo\":\"ST0001\"}").andExpect(jsonPath("$.resCd").value("ER98"));
		// isuDivCd 2 with the same stamp answers MO05, and an unknown stamp answers MO04.
		call("stamp_process", body + "\"isuDivCd\":\"2\",\"stampNo\":\"ST0001\"}").andExpect(jsonPath("$.resCd").value("MO05"));
		call("stamp_process", body + "\"isuDivCd\":\"1\",\"stampNo\":\"NO-STAMP\"}").andExpect(jsonPath("$.resCd").value("MO04"));
		// The replacement blanks only the key field, and no stampNo is sent; the answer is RN01.
		call("stamp_process", body.replace("DEMOKEY0001\",\"funcCd", "\",\"funcCd") + "\"isuDivCd\":\"1\"}").andExpect(jsonPath("$.resCd").value("RN01"));
	}

	@Test
	void randomNumberCardStampsTheCustomersCard() throws Throwable {
		String id = customer();
		// Blanking the function key in both funcKey and aprvData makes the coordinate request fail
		// with RN01.
		call("rnt_coordinate", rnt(id, "", "").replace("S0001FSC0001", "")).andExpect(jsonPath("$.resCd").value("RN01"));
		// The answer gives the coordinate to enter and rntNoInputYn N.
		String coordinate = read(call("rnt_coordinate", rnt(id, "", "")).andExpect(jsonPath("$.result.rntNoInputYn").value("N")), "coordinate");
		// Only cntYn holds "N", so this sends cntYn A and gets RN01.
		call("rnt_process", rnt(id, coordinate, "0000").replace("\"N\"", "\"A\"")).andExpect(jsonPath("$.resCd").value("RN01"));
		// The number 0000 at the given coordinate is refused with RN06.
		call("rnt_process", rnt(id, coordinate, "0000")).andExpect(jsonPath("$.resCd").value("RN06"));
		// The number card() computes for that coordinate stamps the card once the FSC call can be
		// forwarded.
		withFsc(mvc, jdbc, () -> call("rnt_process", rnt(id, coordinate, card(RNT_NO, Integer.parseInt(coordinate))))
				.andExpect(jsonPath("$.result.mcntId").value(DEMO_MERCHANT)));
		assertEquals("1|1", stamps(id));
	}

	@Test
	void dailyRandomNumberStampsTheCustomersCard() throws Throwable {
		String id = customer();
		// An empty daily number answers RN01, with no outside call needed.
		call("drn_process", rnt(id, "", "")).andExpect(jsonPath("$.resCd").value("RN01"));
		withFsc(mvc, jdbc, () -> call("drn_process", rnt(id, "", DAY_RN)).andExpect(jsonPath("$.result.mcntId").value(DEMO_MERCHANT)));
		assertEquals("1|1", stamps(id));
	}
}
