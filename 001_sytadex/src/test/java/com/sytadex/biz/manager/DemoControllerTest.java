/*
 * Checks the demo stamp process. Once the customer's card is opened through /fsc/stampcard/detail,
 * a stamp_process call run inside MainControllerTest.withFsc leaves STAMP_ACCU_CNT at 1, and an
 * unknown funcCd answers FC01.
 */
package com.sytadex.biz.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.junit.jupiter.api.Test;

import com.sytadex.WebTestSupport;

class DemoControllerTest extends WebTestSupport {

	/** The demo stamp hands its store on to FSC's /fsc/otp (served withFsc, as 001 itself serves it when started), which adds a stamp. */
	@Test
	void demoStampAddsAStamp() throws Throwable {
		String id = "dm-" + unique();
		// The detail call first gives the new customer the card row that the count assertion below
		// reads.
		mvc.perform(post("/fsc/stampcard/detail", "{\"key\":\"DEMOKEY0001\",\"id\":\"" + id + "\",\"funckey\":\"S0001FSC0001\"}"))
				.andExpect(jsonPath("$.resCd").value("0000"));
		MainControllerTest.withFsc(mvc, jdbc, () -> mvc.perform(post("/mng/main/demo/stamp_process",
				"{\"funcCd\":\"FSC\",\"aprvData\":\"DEMOKEY0001,1," + id + ",S0001FSC0001\",\"stampNo\":\"ST0001\"}")).andExpect(jsonPath("$.resCd").value("0000")));
		assertEquals(1, jdbc.queryForObject("SELECT STAMP_ACCU_CNT FROM CUST_STAMP_CARD_INFO WHERE CUST_ID = ? AND FUNC_KEY = 'S0001FSC0001'", Integer.class, id));
		// The function code is checked before aprvData, since "x" here never gets past the unknown
		// funcCd.
		mvc.perform(post("/mng/main/demo/stamp_process", "{\"funcCd\":\"NONE\",\"aprvData\":\"x\",\"stampNo\":\"ST0001\"}")).andExpect(jsonPath("$.resCd").value("FC01"));
	}
}
