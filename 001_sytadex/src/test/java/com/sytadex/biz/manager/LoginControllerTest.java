/*
 * Tests the manager login web layer through MockMvc: the language chosen on the login pages,
 * password and auto-login, logout, password reset by mail, and stamp login for a brand. The static
 * helpers login, token and lastMail are also used by the other manager and point tests, so those
 * tests rely on their request bodies and JSON paths too. Tests that need an account either log in
 * as the demo manager or create a new one with a random id. The reset test reads mails over HTTP
 * from port 8090, so that service must be running.
 */
package com.sytadex.biz.manager;

import static org.hamcrest.Matchers.matchesPattern;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;

import com.jayway.jsonpath.JsonPath;
import com.sytadex.WebTestSupport;

class LoginControllerTest extends WebTestSupport {

	/**
	 * Session key under which Spring's SessionLocaleResolver keeps the chosen locale, so the tests
	 * can check which language the session holds.
	 */
	static final String LOCALE = SessionLocaleResolver.LOCALE_SESSION_ATTRIBUTE_NAME;
	/**
	 * Stamp fields sent with every stamp login. They form a JSON fragment without braces, so a
	 * brand id can be put in front, and the refusal test changes single values by string
	 * replacement.
	 */
	static final String STAMP = "\"key\":\"DEMOKEY0001\",\"eq\":\"EQ01\",\"s\":\"101\",\"p\":\"202\",\"c\":\"303\",\"version\":\"1\"";

	/** A session token of the demo manager (a new login ends the account's earlier sessions). */
	static String login(MockMvc mvc) throws Exception {
		return token(mvc.perform(post("/mng/login/loginProcess", "{\"id\":\"manager@demo.test\",\"pwd\":\"demo1234\"}")));
	}

	static String token(ResultActions result) throws Exception {
		// Throws if the answer has no result.sessionToken, for example after a refused login, so
		// the caller fails at once instead of going on without a token.
		return JsonPath.read(result.andReturn().getResponse().getContentAsString(), "$.result.sessionToken");
	}

	@Test
	void loginPagesKeepTheChosenLanguage() throws Exception {
		// The first four requests share one session, so the second one can show that an unknown
		// language code leaves the earlier locale in place.
		MockHttpSession session = new MockHttpSession();
		mvc.perform(get("/mng/login/ja").session(session)).andExpect(view().name("mng/login/login")).andExpect(model().attribute("lang", "ja"))
				.andExpect(request().sessionAttribute(LOCALE, Locale.JAPAN));
		// "xx" still reaches the model as lang, but the session locale stays Japanese from the
		// request before.
		mvc.perform(get("/mng/login/xx").session(session)).andExpect(model().attribute("lang", "xx"))
				.andExpect(request().sessionAttribute(LOCALE, Locale.JAPAN));
		mvc.perform(get("/mng/login").param("lang", "cn").session(session)).andExpect(request().sessionAttribute(LOCALE, Locale.SIMPLIFIED_CHINESE));
		mvc.perform(get("/mng/login/login").param("lang", "in").session(session)).andExpect(view().name("mng/login/login"))
				.andExpect(request().sessionAttribute(LOCALE, new Locale("in", "IN")));
		// No session is given here, so the locale is checked on the new session this request
		// creates.
		mvc.perform(get("/mng/login/login_demo").param("lang", "zh_TW")).andExpect(view().name("mng/login/login_demo"))
				.andExpect(request().sessionAttribute(LOCALE, Locale.TRADITIONAL_CHINESE));
	}

	@Test
	void loginGivesSessionTokenAndAutoLoginTokenOnlyWhenAsked() throws Exception {
		// Without "auto", only a session token comes back: 32 uppercase hex characters and no
		// autoLoginToken.
		mvc.perform(post("/mng/login/loginProcess", "{\"id\":\"manager@demo.test\",\"pwd\":\"demo1234\"}"))
				.andExpect(jsonPath("$.result.sessionToken").value(matchesPattern("[0-9A-F]{32}"))).andExpect(jsonPath("$.result.autoLoginToken").doesNotExist());
		// With auto set to yes, the answer also holds an autoLoginToken.
		String auto = JsonPath.read(mvc.perform(post("/mng/login/loginProcess", "{\"id\":\"manager@demo.test\",\"pwd\":\"demo1234\",\"auto\":\"yes\"}"))
				.andReturn().getResponse().getContentAsString(), "$.result.autoLoginToken");
		// The auto-login token alone opens a new session, and main accepts that session's token
		// for the same account.
		String token = token(mvc.perform(post("/mng/login/autoLogin", "{\"autoToken\":\"" + auto + "\"}")));
		mvc.perform(post("/mng/main/main", "{\"token\":\"" + token + "\"}")).andExpect(jsonPath("$.result.id").value("manager@demo.test"));
	}

	@Test
	void wrongPasswordOrAutoTokenIsRefused() throws Exception {
		// A wrong password and an unknown auto-login token both answer C009.
		mvc.perform(post("/mng/login/loginProcess", "{\"id\":\"manager@demo.test\",\"pwd\":\"wrong\"}")).andExpect(jsonPath("$.resCd").value("C009"));
		mvc.perform(post("/mng/login/autoLogin", "{\"autoToken\":\"nothing\"}")).andExpect(jsonPath("$.resCd").value("C009"));
	}

	@Test
	void logoutDropsTheSession() throws Exception {
		MockHttpSession session = new MockHttpSession();
		// Besides showing the login page, logout must invalidate the exact session it was given.
		mvc.perform(get("/mng/login/logout").session(session)).andExpect(view().name("mng/login/login"));
		assertTrue(session.isInvalid());
	}

	@Test
	void passwordResetMailSetsNewPassword() throws Exception {
		String id = "mng-" + UUID.randomUUID() + "@demo.test";
		// Creates the account at the demo store using the demo manager's session. Its answer is
		// not checked here; the steps below fail if it was refused.
		mvc.perform(post("/mng/account/account_insert", "{\"token\":\"" + login(mvc) + "\",\"brand\":\"V0000010001\",\"merchant\":\"V0000010001000001\",\"id\":\"" + id + "\"}"));
		// The reset page opens on a plain POST with no body.
		mvc.perform(MockMvcRequestBuilders.post("/mng/login/reset")).andExpect(view().name("mng/login/reset"));
		mvc.perform(post("/mng/login/reset_sendMail", "{\"id\":\"" + id + "\"}")).andExpect(jsonPath("$.resCd").value("0000"));
		// The sendSeq of the reset mail opens the reset page and is also the proof the setup call
		// needs.
		String sendSeq = lastMail(id);
		mvc.perform(get("/mng/login/reset_password").param("sendSeq", sendSeq)).andExpect(view().name("mng/login/reset_password"));
		mvc.perform(post("/mng/login/reset_passwordSetup", "{\"pwd\":\"new-pass\",\"sendSeq\":\"" + sendSeq + "\"}")).andExpect(jsonPath("$.resCd").value("0000"));
		mvc.perform(post("/mng/login/loginProcess", "{\"id\":\"" + id + "\",\"pwd\":\"new-pass\"}")).andExpect(jsonPath("$.result.sessionToken").exists());
		// Once the sendSeq has set a password, it is refused with C007, so a reset mail works only
		// once.
		mvc.perform(post("/mng/login/reset_passwordSetup", "{\"pwd\":\"other-pass\",\"sendSeq\":\"" + sendSeq + "\"}")).andExpect(jsonPath("$.resCd").value("C007"));
	}

	/** The sendSeq of the last mail the CMS stand-in sent to id. */
	static String lastMail(String id) throws Exception {
		// Fetches every mail held by the mail service on port 8090 and keeps the sendSeq values of
		// those sent to id.
		String body = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8090/cms/mails")).build(),
				HttpResponse.BodyHandlers.ofString()).body();
		List<String> seqs = JsonPath.read(body, "$.result.mails[?(@.id == '" + id + "')].sendSeq");
		// Takes the last entry in the order the answer gives. If no mail went to id, the list is
		// empty and get throws IndexOutOfBoundsException.
		return seqs.get(seqs.size() - 1);
	}

	@Test
	void stampLinkOpensTheBrandsStampLoginPage() throws Exception {
		// A known stamp link key opens the stamp view, with the service key, brand id and brand
		// name of that brand.
		mvc.perform(get("/mng/slogin/DEMOMNG0001")).andExpect(view().name("mng/slogin/stamp")).andExpect(model().attribute("service", "DEMOKEY0001"))
				.andExpect(model().attribute("brand", "V0000010001")).andExpect(model().attribute("brandName", "Demo Brand"));
		// An unknown key gets the stamp page under mng/login instead of mng/slogin.
		mvc.perform(get("/mng/slogin/NO-SUCH-KEY")).andExpect(view().name("mng/login/stamp"));
	}

	@Test
	void stampLoginOpensTheLinkedManagersSession() throws Exception {
		// A brand id plus matching stamp fields log in without an id or password, as the manager
		// linked to that brand's stamp.
		String token = token(mvc.perform(post("/mng/slogin/stampProcess", "{\"brndId\":\"V0000010001\"," + STAMP + "}")));
		mvc.perform(post("/mng/main/main", "{\"token\":\"" + token + "\"}")).andExpect(jsonPath("$.result.id").value("manager@demo.test"));
	}

	@Test
	void stampLoginNeedsBrandAndMatchingStamp() throws Exception {
		// A blank brand id is refused with ER92.
		mvc.perform(post("/mng/slogin/stampProcess", "{\"brndId\":\" \"," + STAMP + "}")).andExpect(jsonPath("$.resCd").value("ER92"));
		// Only the version field holds exactly "1", so this replacement blanks the version alone,
		// which is also refused with ER92.
		mvc.perform(post("/mng/slogin/stampProcess", "{\"brndId\":\"V0000010001\"," + STAMP.replace("\"1\"", "\" \"") + "}")).andExpect(jsonPath("$.resCd").value("ER92"));
		// Changing c from 303 to 999 keeps every field filled but no longer matches the registered
		// stamp, so the answer is C010.
		mvc.perform(post("/mng/slogin/stampProcess", "{\"brndId\":\"V0000010001\"," + STAMP.replace("303", "999") + "}")).andExpect(jsonPath("$.resCd").value("C010"));
	}
}
