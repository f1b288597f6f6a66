/*
 * Calls the voucher main and brand-list endpoints through MockMvc, posting JSON bodies with the
 * inherited post helper and checking the HTTP status and the resCd and result fields of the
 * answer.
 */
package com.sytadex.biz.main;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;

import com.sytadex.WebTestSupport;

class MainControllerTest extends WebTestSupport {

	@Test
	void mainListsGoodsOfAnActiveChannel() throws Exception {
		// DEMOCH must be an active channel in the test data, so its goods list comes back as an
		// array with resCd 0000.
		mvc.perform(post("/voucher/main", "{\"channel\":\"DEMOCH\"}"))
				.andExpect(status().isOk())
				.andExpect(jsonPath("$.resCd").value("0000"))
				.andExpect(jsonPath("$.result.goods").isArray());
	}

	@Test
	void mainRefusesAnUnknownChannel() throws Exception {
		// An unknown channel ends in HTTP 500 with the error code C101 in resCd, not in an empty
		// list.
		mvc.perform(post("/voucher/main", "{\"channel\":\"NOSUCH\"}"))
				.andExpect(status().isInternalServerError())
				.andExpect(jsonPath("$.resCd").value("C101"));
	}

	@Test
	void brandListAnswersForAnActiveChannel() throws Exception {
		mvc.perform(post("/voucher/brands/list", "{\"channel\":\"DEMOCH\",\"query_type\":\"2\",\"category\":\"01\",\"sort_type\":\"2\"}"))
				.andExpect(status().isOk())
				.andExpect(jsonPath("$.result.brands").isArray());
	}
}
