package com.sytadex.common.interceptor;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import static org.hamcrest.Matchers.not;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import com.sytadex.WebTestSupport;

class ClientInterceptorTest extends WebTestSupport {

	@Test
	void refusesApiCallWithoutOrWithWrongCredentials() throws Exception {
		mvc.perform(MockMvcRequestBuilders.post("/fsc/stampcard/merchants/list").contentType(MediaType.APPLICATION_JSON).content("{}"))
				.andExpect(status().isInternalServerError())
				.andExpect(jsonPath("$.resCd").value("ER02"))
				.andExpect(jsonPath("$.result.reason").value("Invalid client id."));
		mvc.perform(MockMvcRequestBuilders.post("/fsc/stampcard/merchants/list").header("Authorization", "Basic ZGVtby1jbGllbnQ6d3Jvbmc=")
				.contentType(MediaType.APPLICATION_JSON).content("{}"))
				.andExpect(status().isInternalServerError())
				.andExpect(jsonPath("$.resCd").value("ER02"));
	}

	@Test
	void acceptsDemoClientUpToTheServiceCheck() throws Exception {
		mvc.perform(post("/fsc/stampcard/merchants/list", "{\"key\":\"no-such-key\"}"))
				.andExpect(status().isInternalServerError())
				.andExpect(jsonPath("$.resCd").value(not("ER02")));
	}

	@Test
	void letsPagesThroughWithoutCredentials() throws Exception {
		mvc.perform(get("/mng/login")).andExpect(status().isOk()).andExpect(view().name("mng/login/login"));
	}
}
