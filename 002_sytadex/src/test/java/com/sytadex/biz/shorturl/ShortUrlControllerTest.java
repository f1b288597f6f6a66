/*
 * Exercises the short-URL service: making a short URL for a ticket link, resolving it back, and
 * redirecting through it. longUrl makes each link new with a random tid and a space in the name to
 * test encoding. make posts a link and requires success, and id takes the short code after the
 * last slash. Tests also edit SHORT_URL_INFO directly to see how a changed or expired row is
 * handled.
 */
package com.sytadex.biz.shorturl;

import static org.hamcrest.Matchers.endsWith;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import com.jayway.jsonpath.JsonPath;
import com.sytadex.WebTestSupport;

/** ShortUrlController: short URLs of ticket links that end with the demo channel goods gc=G00010100001 (DEMOCH, sub directory voucher). */
class ShortUrlControllerTest extends WebTestSupport {

	static String longUrl() {
		// The gc value at the end selects the demo channel, whose sub directory the short URL
		// uses.
		return "http://shop.demo.test/ticket?tid=" + UUID.randomUUID() + "&name=Kim Lee&type=1&gc=G00010100001";
	}

	ResultActions make(String json) throws Exception {
		// Posts to /shortUrl without a channel field and requires resCd 0000 even where no URL is
		// made.
		return mvc.perform(post("/shortUrl", json)).andExpect(status().isOk()).andExpect(jsonPath("$.resCd").value("0000"));
	}

	/** The short URL made for url. */
	String shortUrl(String url) throws Exception {
		return JsonPath.read(make("{\"url\":\"" + url + "\"}").andReturn().getResponse().getContentAsString(), "$.result.url");
	}

	static String id(String shortUrl) {
		// Everything after the last slash, so a short URL ending in a slash would give an empty
		// id.
		return shortUrl.substring(shortUrl.lastIndexOf('/') + 1);
	}

	@Test
	void shortUrlGivesTheSameShortUrlUnderTheChannelsSubDirectory() throws Exception {
		String url = longUrl();
		String shortUrl = shortUrl(url);
		org.hamcrest.MatcherAssert.assertThat(shortUrl, endsWith("/voucher/" + id(shortUrl)));
		// The same long URL gives back the same short URL.
		make("{\"url\":\"" + url + "\"}").andExpect(jsonPath("$.result.url").value(shortUrl));
		// An ftp link still answers 0000 but with no url in the result.
		make("{\"url\":\"ftp://demo.test/file\"}").andExpect(jsonPath("$.result.url").doesNotExist());
		// Pointing the stored row at another long URL makes the next request for url create a new
		// short URL.
		jdbc.update("UPDATE SHORT_URL_INFO SET LONG_URL = 'http://other.demo.test/' WHERE SHORT_URL = ?", id(shortUrl));
		String next = shortUrl(url);
		assertNotEquals(shortUrl, next);
		mvc.perform(post("/longUrl", "{\"url\":\"" + next + "\"}")).andExpect(jsonPath("$.result.url").value(url));
	}

	@Test
	void longUrlResolvesTheShortUrl() throws Exception {
		String url = longUrl();
		mvc.perform(post("/longUrl", "{\"url\":\"" + shortUrl(url) + "\"}")).andExpect(jsonPath("$.result.url").value(url));
	}

	@Test
	void redirectSendsToTheLongUrlWithEncodedParameters() throws Exception {
		String url = longUrl();
		// The redirect encodes the space in the name as a plus sign and leaves the rest unchanged.
		mvc.perform(MockMvcRequestBuilders.get("/voucher/" + id(shortUrl(url)))).andExpect(status().isFound())
				.andExpect(redirectedUrl(url.replace("Kim Lee", "Kim+Lee")));
	}

	@Test
	void redirectRefusesAnUnknownOrExpiredShortUrl() throws Exception {
		// With a JSON Accept header an unknown id answers HTTP 500 with the ER99 envelope.
		mvc.perform(MockMvcRequestBuilders.get("/voucher/NOSUCH00").accept("application/json")).andExpect(status().isInternalServerError())
				.andExpect(jsonPath("$.resCd").value("ER99"));
		String url = longUrl();
		// An expiry in the past yields a short URL that is refused.
		String expired = id(JsonPath.read(make("{\"url\":\"" + url + "\",\"expires\":\"20000101000000\"}").andReturn().getResponse()
				.getContentAsString(), "$.result.url"));
		mvc.perform(MockMvcRequestBuilders.get("/voucher/" + expired).accept("application/json")).andExpect(jsonPath("$.resCd").value("ER99"));
		// Making the same link with a future expiry returns the same id, which then redirects.
		make("{\"url\":\"" + url + "\",\"expires\":\"29991231235959\"}").andExpect(jsonPath("$.result.url", endsWith(expired)));
		mvc.perform(MockMvcRequestBuilders.get("/voucher/" + expired)).andExpect(status().isFound());
		String later = id(JsonPath.read(make("{\"url\":\"" + longUrl() + "\",\"expires\":\"29991231235959\"}").andReturn().getResponse()
				.getContentAsString(), "$.result.url"));
		mvc.perform(MockMvcRequestBuilders.get("/voucher/" + later)).andExpect(status().isFound());
	}
}
