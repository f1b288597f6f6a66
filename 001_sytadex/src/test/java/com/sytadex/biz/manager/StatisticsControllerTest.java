/*
 * Tests the manager statistics link. The GET form renders a page with the statistics URL for the
 * requested function and service. The JSON form, with no function named, answers an empty URL and
 * the account's merchant. An expired token returns to the login page.
 */
package com.sytadex.biz.manager;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import org.junit.jupiter.api.Test;

import com.sytadex.WebTestSupport;

class StatisticsControllerTest extends WebTestSupport {

	@Test
	void linksTheFunctionsStatistics() throws Exception {
		String token = LoginControllerTest.login(mvc);
		// The expected URL is FSR's statistics view on port 8080, and integration is N for this
		// account.
		mvc.perform(get("/mng/statistics/statistics").param("token", token).param("funcCd", "FSR").param("service", "S0001"))
				.andExpect(view().name("mng/statistics/statistics")).andExpect(model().attribute("url", "http://127.0.0.1:8080/fsr/statistics/main/view"))
				.andExpect(model().attribute("service", "S0001")).andExpect(model().attribute("integration", "N"));
		mvc.perform(post("/mng/statistics/statistics", "{\"token\":\"" + token + "\"}")).andExpect(jsonPath("$.result.url").value(""))
				.andExpect(jsonPath("$.result.merchant").value("V0000010001000001"));
		mvc.perform(get("/mng/statistics/statistics").param("token", "expired")).andExpect(view().name("mng/login/login"));
	}
}
