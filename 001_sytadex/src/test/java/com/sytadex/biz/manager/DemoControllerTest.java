package com.sytadex.biz.manager;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.junit.jupiter.api.Test;

import com.sytadex.WebTestSupport;

class DemoControllerTest extends WebTestSupport {

	/** The demo stamp hands its store on to FSC's /fsc/otp (served withFsc, as 001 itself serves it when started). */
	@Test
	void demoStampReachesTheFunctionUrl() throws Throwable {
		MainControllerTest.withFsc(mvc, jdbc, () -> mvc.perform(post("/mng/main/demo/stamp_process",
				"{\"funcCd\":\"FSC\",\"aprvData\":\"DEMOKEY0001,1,demo-user,S0001FSC0001\",\"stampNo\":\"ST0001\"}")).andExpect(jsonPath("$.resCd").value("0000")));
		mvc.perform(post("/mng/main/demo/stamp_process", "{\"funcCd\":\"NONE\",\"aprvData\":\"x\",\"stampNo\":\"ST0001\"}")).andExpect(jsonPath("$.resCd").value("FC01"));
	}
}
