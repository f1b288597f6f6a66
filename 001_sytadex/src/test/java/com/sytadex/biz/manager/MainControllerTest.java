package com.sytadex.biz.manager;

import static org.hamcrest.Matchers.matchesPattern;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.sytadex.WebTestSupport;

/**
 * Functions starting with "X" are marked used without a call; others call their own /…/otp endpoint at FUNC_CD_INFO's
 * URL (001 itself on port 8080), which is not listening under MockMvc, so those calls end in ER98.
 */
class MainControllerTest extends WebTestSupport {

	static final String DEMO_MERCHANT = "V0000010001000001";
	static final String RNT = "{\"key\":\"DEMOKEY0001\",\"id\":\"demo-user\",\"funcCd\":\"FSC\",\"funcKey\":\"S0001FSC0001\",\"aprvData\":\"T1,1\","
			+ "\"cntYn\":\"N\",\"isuDivCd\":\"1\",\"randomNo\":\"1234\",\"coordinate\":\"1\",\"rntNo\":\"0001\"";

	/** Issues an OTP for funcCd as the customer's app does: result.otp and result.isuSeqNo. */
	static DocumentContext issue(MockMvc mvc, String funcCd, String cntYn) throws Exception {
		return JsonPath.parse(mvc.perform(post("/mng/main/otp_issue", "{\"key\":\"DEMOKEY0001\",\"funcCd\":\"" + funcCd
				+ "\",\"aprvData\":\"DEMOKEY0001,1,demo-user,S0001FSC0001\",\"isuDivCd\":\"1\",\"cntYn\":\"" + cntYn + "\"}"))
				.andReturn().getResponse().getContentAsString());
	}

	ResultActions call(String job, String json) throws Exception {
		return mvc.perform(post("/mng/main/" + job, json));
	}

	@Test
	void mainShowsAccountAndItsStampCardServices() throws Exception {
		String token = LoginControllerTest.login(mvc);
		call("main", "{\"token\":\"" + token + "\",\"path\":\"p\"}").andExpect(jsonPath("$.result.id").value("manager@demo.test"))
				.andExpect(jsonPath("$.result.merchant").value(DEMO_MERCHANT)).andExpect(jsonPath("$.result.services[0].code").value("S0001"))
				.andExpect(jsonPath("$.result.services[0].functions[0].code").value("FSC")).andExpect(jsonPath("$.result.services[0].count").value(1))
				.andExpect(jsonPath("$.result.externalService").value("no")).andExpect(jsonPath("$.result.path").value("p"));
		mvc.perform(get("/mng/main/main").param("token", token)).andExpect(view().name("mng/main/main")).andExpect(model().attribute("count", 1));
		mvc.perform(get("/mng/main/main").param("token", "expired")).andExpect(view().name("mng/login/login"));
	}

	@Test
	void colorTellsCurrentColorAndItsRemainingSeconds() throws Exception {
		call("color", "{}").andExpect(jsonPath("$.result.color").value(matchesPattern("#[0-9a-f]{6}")))
				.andExpect(jsonPath("$.result.remSec").value(matchesPattern("\\d+")));
	}

	@Test
	void issuedOtpIsCheckedProcessedAndConfirmed() throws Exception {
		DocumentContext otp = issue(mvc, "XDEMO", "Y");
		String isuSeqNo = otp.read("$.result.isuSeqNo");
		String token = LoginControllerTest.login(mvc);
		call("otp_check", "{\"token\":\"" + token + "\",\"otp\":\"" + otp.read("$.result.otp") + "\",\"service\":\"S0001\"}")
				.andExpect(jsonPath("$.result.isuSeqNo").value(isuSeqNo)).andExpect(jsonPath("$.result.cntYn").value("Y"));
		call("otp_confirm", "{\"isuSeqNo\":\"" + isuSeqNo + "\"}").andExpect(jsonPath("$.result.statCd").value("0"));
		call("otp_process", "{\"token\":\"" + token + "\",\"isuSeqNo\":\"" + isuSeqNo + "\",\"accuCnt\":\"3\"}").andExpect(jsonPath("$.resCd").value("0000"));
		call("otp_confirm", "{\"isuSeqNo\":\"" + isuSeqNo + "\"}").andExpect(jsonPath("$.result.statCd").value("1"))
				.andExpect(jsonPath("$.result.mcntId").value(DEMO_MERCHANT));
		call("otp_process", "{\"token\":\"" + token + "\",\"isuSeqNo\":\"" + isuSeqNo + "\"}").andExpect(jsonPath("$.resCd").value("MO02"));
	}

	@Test
	void siconCheckTakesMerchantWithoutSession() throws Exception {
		DocumentContext otp = issue(mvc, "XDEMO", "N");
		call("otp_check/sicon", "{\"otp\":\"" + otp.read("$.result.otp") + "\",\"merchant\":\"" + DEMO_MERCHANT + "\"}")
				.andExpect(jsonPath("$.result.isuSeqNo").value((String) otp.read("$.result.isuSeqNo"))).andExpect(jsonPath("$.result.isuDivCd").value("1"));
		call("otp_check/sicon", "{\"otp\":\"" + otp.read("$.result.otp") + "\",\"token\":\"expired\"}").andExpect(jsonPath("$.resCd").value("MG01"));
	}

	@Test
	void otpCheckNeedsSessionIssuedOtpAndRegisteredStamp() throws Exception {
		String token = LoginControllerTest.login(mvc);
		call("otp_check", "{\"token\":\"expired\",\"otp\":\"1\"}").andExpect(jsonPath("$.resCd").value("MG01"));
		call("otp_check", "{\"token\":\"" + token + "\",\"otp\":\"x\"}").andExpect(jsonPath("$.resCd").value("MO01"));
		String roulette = issue(mvc, "FRT", "N").read("$.result.otp");
		call("otp_check", "{\"token\":\"" + token + "\",\"otp\":\"" + roulette + "\",\"service\":\"S0001\"}").andExpect(jsonPath("$.resCd").value("MG02"));
		String card = issue(mvc, "FSC", "N").read("$.result.otp");
		call("otp_check", "{\"token\":\"" + token + "\",\"otp\":\"" + card + "\",\"service\":\"S0001\"}").andExpect(jsonPath("$.resCd").value("0000"));
	}

	@Test
	void failedProcessingStillClosesTheOtp() throws Exception {
		String token = LoginControllerTest.login(mvc);
		for (String[] c : new String[][] {{"FSC", "ER98"}, {"ZEXT", "FC01"}}) {
			String isuSeqNo = issue(mvc, c[0], "N").read("$.result.isuSeqNo");
			call("otp_process", "{\"token\":\"" + token + "\",\"isuSeqNo\":\"" + isuSeqNo + "\"}").andExpect(jsonPath("$.resCd").value(c[1]));
			call("otp_confirm", "{\"isuSeqNo\":\"" + isuSeqNo + "\"}").andExpect(jsonPath("$.result.statCd").value("9"));
		}
		String isuSeqNo = issue(mvc, "XDEMO", "Y").read("$.result.isuSeqNo");
		call("otp_process", "{\"token\":\"" + token + "\",\"isuSeqNo\":\"" + isuSeqNo + "\",\"accuCnt\":\"21\"}").andExpect(jsonPath("$.resCd").value("MO03"));
		call("otp_confirm", "{\"isuSeqNo\":\"" + isuSeqNo + "\"}").andExpect(jsonPath("$.result.statCd").value("0"));
	}

	@Test
	void stampProcessReachesTheFunctionOnlyForEnabledIconAndKnownStamp() throws Exception {
		String body = "{\"key\":\"DEMOKEY0001\",\"funcCd\":\"FSC\",\"aprvData\":\"DEMOKEY0001,1,demo-user,S0001FSC0001\",\"cntYn\":\"N\",";
		call("stamp_process", body + "\"isuDivCd\":\"1\",\"stampNo\":\"ST0001\"}").andExpect(jsonPath("$.resCd").value("ER98"));
		call("stamp_process", body + "\"isuDivCd\":\"2\",\"stampNo\":\"ST0001\"}").andExpect(jsonPath("$.resCd").value("MO05"));
		call("stamp_process", body + "\"isuDivCd\":\"1\",\"stampNo\":\"NO-STAMP\"}").andExpect(jsonPath("$.resCd").value("MO04"));
		call("stamp_process", body.replace("DEMOKEY0001\",\"funcCd", "\",\"funcCd") + "\"isuDivCd\":\"1\"}").andExpect(jsonPath("$.resCd").value("RN01"));
	}

	@Test
	void randomNumberJobsNeedTheirSubstituteAuthentication() throws Exception {
		// the demo service's substitute authentication code is 1: neither the table (4) nor the daily number (3)
		call("rnt_coordinate", RNT + "}").andExpect(jsonPath("$.resCd").value("MG05"));
		call("rnt_coordinate", RNT.replace("S0001FSC0001", "") + "}").andExpect(jsonPath("$.resCd").value("RN01"));
		call("rnt_process", RNT + "}").andExpect(jsonPath("$.resCd").value("MG05"));
		call("rnt_process", RNT.replace("\"N\"", "\"A\"") + "}").andExpect(jsonPath("$.resCd").value("RN01"));
		call("drn_process", RNT + "}").andExpect(jsonPath("$.resCd").value("MG04"));
		call("drn_process", RNT.replace("1234", "") + "}").andExpect(jsonPath("$.resCd").value("RN01"));
	}
}
