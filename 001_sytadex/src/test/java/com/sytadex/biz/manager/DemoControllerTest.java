package com.sytadex.biz.manager;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.junit.jupiter.api.Test;

import com.sytadex.WebTestSupport;

class DemoControllerTest extends WebTestSupport {

	/** FSC's /fsc/otp endpoint (001 itself on port 8080) is not listening under MockMvc: the call is made and fails with ER98. */
	@Test
	void demoStampReachesTheFunctionUrl() throws Exception {
		mvc.perform(post("/mng/main/demo/stamp_process", "{\"funcCd\":\"FSC\",\"aprvData\":\"DEMOKEY0001,1,demo-user,S0001FSC0001\",\"stampNo\":\"ST0001\"}"))
				.andExpect(jsonPath("$.resCd").value("ER98"));
		mvc.perform(post("/mng/main/demo/stamp_process", "{\"funcCd\":\"NONE\",\"aprvData\":\"x\",\"stampNo\":\"ST0001\"}")).andExpect(jsonPath("$.resCd").value("FC01"));
	}
}
