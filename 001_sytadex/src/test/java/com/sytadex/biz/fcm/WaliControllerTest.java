/*
 * Tests the Wali pages: shared-card links, share expiry, and the sign-in round trip in which an
 * unsigned visitor is sent to Wali with a page token and returns with Base64 fields and an MD5
 * checksum. share() builds a shared card through the card service and gateway. signedIn() rebuilds
 * the signed answer, so a test can sign with the right or a wrong secret. Once signed in, the
 * session lets the card page sign the next visit itself.
 */
package com.sytadex.biz.fcm;

import static org.hamcrest.Matchers.hasEntry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.DigestUtils;

import com.sytadex.WebTestSupport;
import com.sytadex.biz.card.CardService;
import com.sytadex.biz.common.CommonService;
import com.sytadex.common.util.TAData;

/** Wali pages, opened on wali.url (http://127.0.0.1:8080). */
class WaliControllerTest extends WebTestSupport {

	static final String CARD = "S0001FSC0001";

	@Autowired
	GatewayService gatewayService;

	@Autowired
	CardService cardService;

	@Autowired
	CommonService commonService;

	@Autowired
	DataSource dataSource;

	static MockHttpServletRequestBuilder page(String path) {
		// The full base stays in the request URL so the host and port match the base the Wali
		// pages are opened on.
		return get("http://127.0.0.1:8080" + path);
	}

	static String b64(String text) {
		// UTF-8 bytes in standard Base64, the form the R1 to R3 sign-in fields take.
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/** What the Wali sign-in service sends back: the card, the signed-in user, the page token, signed with the shared secret. */
	static MockHttpServletRequestBuilder signedIn(String card, String user, String token, String secret) {
		// A fixed Rand keeps the checksum reproducible. The digest covers the plain card, user and
		// token (not their Base64 forms), then Rand and the secret, in that order, so changing any
		// value or the order changes the hex result.
		String rand = "R4ND";
		String checksum = DigestUtils.md5DigestAsHex((card + user + token + rand + secret).getBytes(StandardCharsets.UTF_8));
		return page("/stampcard/signin").param("R1", b64(card)).param("R2", b64(user)).param("R3", b64(token)).param("Rand", rand)
				.param("Checksum", checksum);
	}

	/** A new customer's demo card, shared; answers the share ID. */
	String share(String user) {
		TAData params = new TAData();
		params.set("key", "DEMOKEY0001");
		params.set("service", "S0001");
		params.set("id", user);
		params.set("funckey", CARD);
		// The card is added first so the customer has a card to share; generateShareInfo then
		// takes the same params and answers the share ID used as the page path.
		cardService.addStampCardInfo(commonService.checkService("DEMOKEY0001", "FSC"), params);
		return gatewayService.generateShareInfo(params);
	}

	@Test
	void opensASharedCard() throws Exception {
		String user = "share-" + UUID.randomUUID();
		// A share ID alone as the path opens the share view; the model echoes the key, user and
		// card, with STAMP_ALL_CNT as the integer 10.
		mvc.perform(page("/" + share(user))).andExpect(view().name("fcm/skit/taiwan/twm/share"))
				.andExpect(model().attribute("status", "OKAY")).andExpect(model().attribute("apikey", "DEMOKEY0001"))
				.andExpect(model().attribute("userid", user)).andExpect(model().attribute("funckey", CARD))
				.andExpect(model().attribute("custStampCardInfo", hasEntry("CARD_NM", "Demo stamp card")))
				.andExpect(model().attribute("custStampCardInfo", hasEntry("STAMP_ALL_CNT", 10)));
	}

	@Test
	void expiresAShareAfterADay() throws Exception {
		String shareId = share("share-" + UUID.randomUUID());
		// Back-dating REG_DT makes the share older than a day; opening it then answers E02 and the
		// share row's STAT_CD becomes 2.
		new JdbcTemplate(dataSource).update("UPDATE CUST_STAMP_CARD_SHARE_INFO SET REG_DT = '20200101' WHERE SHARE_ID = ?", shareId);
		mvc.perform(page("/" + shareId)).andExpect(model().attribute("status", "E02"));
		assertEquals("2", gatewayService.getShareInfo(shareId).getString("STAT_CD"));
	}

	@Test
	void answersTheErrorPageForAnUnknownShare() throws Exception {
		// An ID with no share row gives E01 on the share_error view.
		mvc.perform(page("/NOSUCH01")).andExpect(view().name("fcm/skit/taiwan/twm/share_error")).andExpect(model().attribute("status", "E01"));
	}

	@Test
	void sendsAnUnsignedVisitorToWali() throws Exception {
		// With no session the card page renders a redirect view that carries the card as P1 and
		// the sign-in endpoint as RDURL.
		mvc.perform(page("/stampcard/" + CARD)).andExpect(view().name("fcm/skit/taiwan/twm/redirectwali"))
				.andExpect(model().attribute("P1", CARD)).andExpect(model().attribute("RDURL", "http://127.0.0.1:8090/wali/signin"));
	}

	@Test
	void signsInAndThenGoesStraightToTheCard() throws Exception {
		// P2 in the redirect model is the page token the sign-in answer has to carry back.
		String token = (String) mvc.perform(page("/stampcard/" + CARD)).andReturn().getModelAndView().getModel().get("P2");
		String user = "wali-" + UUID.randomUUID();
		// The session from this request holds the sign-in, so passing it on the next visit skips
		// the trip to Wali.
		MockHttpSession session = (MockHttpSession) mvc.perform(signedIn(CARD, user, token, "demo-sign-secret"))
				.andExpect(view().name("fcm/skit/taiwan/twm/webcard")).andExpect(model().attribute("USER_ID", user))
				.andExpect(model().attribute("SVC_KEY", "DEMOKEY0001")).andReturn().getRequest().getSession();

		// signed in: the card page signs the next visit itself, and that signature passes
		Map<String, Object> m = mvc.perform(page("/stampcard/" + CARD).session(session))
				.andExpect(view().name("fcm/skit/taiwan/twm/redirectsignin")).andReturn().getModelAndView().getModel();
		// The R1, R2, R3, Rand and Checksum the server made itself are posted back unchanged, so
		// its own signature must pass its own check.
		mvc.perform(page("/stampcard/signin").param("R1", (String) m.get("R1")).param("R2", (String) m.get("R2"))
				.param("R3", (String) m.get("R3")).param("Rand", (String) m.get("Rand")).param("Checksum", (String) m.get("Checksum")))
				.andExpect(view().name("fcm/skit/taiwan/twm/webcard"));
	}

	@Test
	void refusesASignInWithABadChecksumOrToken() throws Exception {
		String token = (String) mvc.perform(page("/stampcard/" + CARD)).andReturn().getModelAndView().getModel().get("P2");
		// A wrong secret and an unknown token must each leave no waliSession in the session.
		mvc.perform(signedIn(CARD, "wali-x", token, "wrong-secret")).andExpect(request().sessionAttributeDoesNotExist("waliSession"));
		mvc.perform(signedIn(CARD, "wali-x", "no-such-token", "demo-sign-secret")).andExpect(request().sessionAttributeDoesNotExist("waliSession"));
	}
}
