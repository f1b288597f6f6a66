package com.sytadex.biz.fcm;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;

import com.sytadex.WebTestSupport;

class StampControllerTest extends WebTestSupport {

	@Test
	void authenticatesTheDemoStamp() throws Exception {
		mvc.perform(post("/fcm/stamp/auth", "{\"key\":\"DEMOKEY0001\",\"eq\":\"EQ01\",\"s\":\"101\",\"p\":\"202\",\"c\":\"303\"}"))
				.andExpect(status().isOk())
				.andExpect(jsonPath("$.result.brand").value("V0000010001"))
				.andExpect(jsonPath("$.result.merchant").value("V0000010001000001"))
				.andExpect(jsonPath("$.result.stamp").value("ST0001"))
				.andExpect(jsonPath("$.result.functions[0].function").value("FSC"))
				.andExpect(jsonPath("$.result.functions[0].key").value("S0001FSC0001"));
	}

	@Test
	void refusesStampDataThatMatchNoStamp() throws Exception {
		mvc.perform(post("/fcm/stamp/auth", "{\"key\":\"DEMOKEY0001\",\"eq\":\"EQ01\",\"s\":\"101\",\"p\":\"202\",\"c\":\"999\"}"))
				.andExpect(status().isInternalServerError())
				.andExpect(jsonPath("$.resCd").value("C010"));
	}
}
