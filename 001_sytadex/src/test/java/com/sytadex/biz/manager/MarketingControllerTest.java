package com.sytadex.biz.manager;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.junit.jupiter.api.Test;

import com.sytadex.WebTestSupport;

class MarketingControllerTest extends WebTestSupport {

	/** marketing.url is not served here (nor by the stubs): the failed call is only logged and the page opens without a link. */
	@Test
	void opensWithoutLinkWhenTheMarketingServerFails() throws Exception {
		mvc.perform(post("/mng/marketing/marketing", "{\"token\":\"" + LoginControllerTest.login(mvc) + "\"}")).andExpect(jsonPath("$.resCd").value("0000"))
				.andExpect(jsonPath("$.result.url").doesNotExist());
		mvc.perform(post("/mng/marketing/marketing", "{\"token\":\"expired\"}")).andExpect(jsonPath("$.resCd").value("MG01"));
	}
}
