/*
 * Tests the manager marketing job: a live session gets the marketing link ending in the account
 * id, and an expired token gets MG01.
 */
package com.sytadex.biz.manager;

import static org.hamcrest.Matchers.endsWith;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.junit.jupiter.api.Test;

import com.sytadex.WebTestSupport;

class MarketingControllerTest extends WebTestSupport {

	@Test
	void opensWithTheMarketingLinkOfTheAccount() throws Exception {
		// Only the end of the URL is checked: the account id after /marketing/.
		mvc.perform(post("/mng/marketing/marketing", "{\"token\":\"" + LoginControllerTest.login(mvc) + "\"}")).andExpect(jsonPath("$.resCd").value("0000"))
				.andExpect(jsonPath("$.result.url").value(endsWith("/marketing/manager@demo.test")));
		mvc.perform(post("/mng/marketing/marketing", "{\"token\":\"expired\"}")).andExpect(jsonPath("$.resCd").value("MG01"));
	}
}
