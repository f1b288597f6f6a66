/*
 * Tests the OTP API under /mng/api with OTPs issued by MainControllerTest.issue. The flows are
 * check then process for one store, the failure codes of process, and a lite check that answers
 * the approval data and uses the OTP up.
 */
package com.sytadex.biz.manager;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.junit.jupiter.api.Test;

import com.jayway.jsonpath.DocumentContext;
import com.sytadex.WebTestSupport;

class ApiControllerTest extends WebTestSupport {

	@Test
	void checkedOtpIsProcessedForTheGivenMerchant() throws Exception {
		// The XDEMO OTP is checked at the demo store, processed, then confirmed with status 1 for
		// that store.
		DocumentContext otp = MainControllerTest.issue(mvc, "XDEMO", "N");
		String isuSeqNo = otp.read("$.result.isuSeqNo");
		mvc.perform(post("/mng/api/otp/check", "{\"otp\":\"" + otp.read("$.result.otp") + "\",\"merchant\":\"V0000010001000001\"}"))
				.andExpect(jsonPath("$.result.isuSeqNo").value(isuSeqNo)).andExpect(jsonPath("$.result.cntYn").value("N"));
		mvc.perform(post("/mng/api/otp/process", "{\"isuSeqNo\":\"" + isuSeqNo + "\"}")).andExpect(jsonPath("$.resCd").value("0000"));
		mvc.perform(post("/mng/main/otp_confirm", "{\"isuSeqNo\":\"" + isuSeqNo + "\"}")).andExpect(jsonPath("$.result.statCd").value("1"))
				.andExpect(jsonPath("$.result.mcntId").value("V0000010001000001"));
	}

	@Test
	void processAnswersTheFunctionsFailure() throws Exception {
		String isuSeqNo = MainControllerTest.issue(mvc, "FSC", "N").read("$.result.isuSeqNo");
		// Processing an FSC OTP is expected to fail in the function and pass ER98 back, while an
		// unknown sequence number gets MO01.
		mvc.perform(post("/mng/api/otp/process", "{\"isuSeqNo\":\"" + isuSeqNo + "\"}")).andExpect(jsonPath("$.resCd").value("ER98"));
		mvc.perform(post("/mng/api/otp/process", "{\"isuSeqNo\":\"unknown\"}")).andExpect(jsonPath("$.resCd").value("MO01"));
	}

	@Test
	void liteCheckUsesUpTheOtp() throws Exception {
		String otp = MainControllerTest.issue(mvc, "FSC", "N").read("$.result.otp");
		mvc.perform(post("/mng/api/otp/check_lite", "{\"otp\":\"" + otp + "\",\"merchant\":\"V0000010001000001\"}"))
				.andExpect(jsonPath("$.result.aprvData").value("DEMOKEY0001,1,demo-user,S0001FSC0001"));
		// A normal check of the same OTP after the lite check gets MO01, showing the OTP was used
		// up.
		mvc.perform(post("/mng/api/otp/check", "{\"otp\":\"" + otp + "\",\"merchant\":\"V0000010001000001\"}")).andExpect(jsonPath("$.resCd").value("MO01"));
	}
}
