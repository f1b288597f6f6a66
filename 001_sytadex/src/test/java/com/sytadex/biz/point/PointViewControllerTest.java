/*
 * Drives the point program's shop and customer page endpoints through MockMvc and checks which JSP
 * each request forwards to and what lands in the model. The shop main page and the shop info JSON
 * call look up demo data by client key, program key and store id, and the step pages echo request
 * parameters into the model. One test reuses a single MockHttpSession across three requests, so
 * each later request sees the locale stored by the earlier ones. The tests rely on demo rows such
 * as key DEMOKEY0001, program S0001FPT0001 and a store named Demo Store.
 */
package com.sytadex.biz.point;

import static org.hamcrest.Matchers.hasEntry;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;

import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;

import com.sytadex.WebTestSupport;

/** The shop's and the customer's point pages: opened by a browser, without client credentials. */
class PointViewControllerTest extends WebTestSupport {

	/**
	 * The session attribute key under which SessionLocaleResolver keeps the chosen Locale; the
	 * locale test reads the session through it rather than through a literal name.
	 */
	static final String LOCALE = SessionLocaleResolver.LOCALE_SESSION_ATTRIBUTE_NAME;

	@Test
	void shopMainShowsProgramAndShop() throws Exception {
		// funcKey picks the program whose row appears as the pointInfo map (checked by its
		// POINT_UNQ_KEY entry), shop resolves to the store name, and token is passed through
		// unchanged.
		mvc.perform(get("/fpt/shop/main").param("key", "DEMOKEY0001").param("funcKey", "S0001FPT0001").param("shop", "V0000010001000001")
				.param("token", "T1")).andExpect(forwardedUrl("/WEB-INF/jsp/fpt/shop/main.jsp"))
				.andExpect(model().attribute("shopName", "Demo Store")).andExpect(model().attribute("token", "T1"))
				.andExpect(model().attribute("pointInfo", hasEntry("POINT_UNQ_KEY", "DEMOPOINT01")));
	}

	/** A known code sets the session locale, an unknown one Korean, and a blank one leaves it. */
	@Test
	void pagesKeepLanguageInSession() throws Exception {
		// One session shared by all three requests, so their order matters: the blank lang in the
		// second request is checked against the Japanese locale that the first one stored.
		MockHttpSession session = new MockHttpSession();
		// ja must map to Locale.JAPAN, which is ja_JP with its country, since the check is exact
		// equality with that constant.
		mvc.perform(get("/fpt/shop/main").param("funcKey", "S0001FPT0001").param("lang", "ja").session(session))
				.andExpect(request().sessionAttribute(LOCALE, Locale.JAPAN));
		mvc.perform(get("/fpt/user/main").param("funcKey", "S0001FPT0001").param("lang", " ").session(session))
				.andExpect(request().sessionAttribute(LOCALE, Locale.JAPAN));
		mvc.perform(get("/fpt/user/main").param("funcKey", "S0001FPT0001").param("lang", "xx").session(session))
				.andExpect(request().sessionAttribute(LOCALE, Locale.KOREAN));
	}

	@Test
	void shopInfoAnswersShop() throws Exception {
		// A JSON body instead of query parameters; the answer wraps the store under result, with
		// shopId echoing the requested id and shopNm taken from the store's record.
		mvc.perform(MockMvcRequestBuilders.post("/fpt/shop/info").accept(MediaType.APPLICATION_JSON).contentType(MediaType.APPLICATION_JSON)
				.content("{\"key\":\"DEMOKEY0001\",\"shop\":\"V0000010001000001\"}")).andExpect(jsonPath("$.result.shopId").value("V0000010001000001"))
				.andExpect(jsonPath("$.result.shopNm").value("Demo Store"));
	}

	/** save_input, save_wait, use_input and use_wait carry the request's parameters to their pages. */
	@Test
	void shopStepsCarryParameters() throws Exception {
		// The same two parameters are posted to each step, and each step must forward to its own
		// JSP; for example, save_wait goes to /WEB-INF/jsp/fpt/shop/save_wait.jsp with authNo A1
		// and point 1000 in the model.
		for (String step : new String[] {"save_input", "save_wait", "use_input", "use_wait"}) {
			mvc.perform(MockMvcRequestBuilders.post("/fpt/shop/" + step).param("authNo", "A1").param("point", "1000"))
					.andExpect(forwardedUrl("/WEB-INF/jsp/fpt/shop/" + step + ".jsp")).andExpect(model().attribute("authNo", "A1"))
					.andExpect(model().attribute("point", "1000"));
		}
	}

	@Test
	void userMainShowsProgram() throws Exception {
		// No key parameter is sent, yet the program is still resolved from funcKey, and cardKey is
		// copied to the model.
		mvc.perform(get("/fpt/user/main").param("funcKey", "S0001FPT0001").param("cardKey", "K1"))
				.andExpect(forwardedUrl("/WEB-INF/jsp/fpt/user/main.jsp")).andExpect(model().attribute("cardKey", "K1"))
				.andExpect(model().attribute("pointInfo", hasEntry("FUNC_KEY", "S0001FPT0001")));
		// An unknown program requested as JSON answers with resCd PT16 instead of a page forward.
		mvc.perform(get("/fpt/user/main").param("funcKey", "NOPROGRAM").accept(MediaType.APPLICATION_JSON))
				.andExpect(jsonPath("$.resCd").value("PT16"));
	}

	/** stamp_auth, save_complete, use_complete and point_list carry the request's parameters to their pages. */
	@Test
	void userStepsCarryParameters() throws Exception {
		for (String step : new String[] {"stamp_auth", "save_complete", "use_complete", "point_list"}) {
			// Uses GET, unlike the shop steps' POST, and even a one-letter parameter name such as
			// p is copied to the model.
			mvc.perform(get("/fpt/user/" + step).param("cardKey", "K1").param("p", "100"))
					.andExpect(forwardedUrl("/WEB-INF/jsp/fpt/user/" + step + ".jsp")).andExpect(model().attribute("cardKey", "K1"))
					.andExpect(model().attribute("p", "100"));
		}
	}
}
