/*
 * Sends mail through the email endpoints and checks what the local SES message list received,
 * filtering its JSON by recipient. Each test mails a random address so that mails from other tests
 * and runs don't mix in. Shared recipients, the blocked and the inquiry addresses, are checked by
 * a count before and after or by a random subject instead.
 */
package com.sytadex.biz.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.ResultActions;

import com.jayway.jsonpath.JsonPath;
import com.sytadex.WebTestSupport;

/** EmailController with the templates DEMO-MAIL and ADM-INQUIRY-SEND of db/data.sql; mails are read back from the SES stand-in. */
class EmailControllerTest extends WebTestSupport {

	ResultActions call(String path, String json) throws Exception {
		return mvc.perform(post("/voucher/send/email" + path, json));
	}

	static String address() {
		// Eight characters of a random UUID keep each recipient distinct across tests and runs.
		return UUID.randomUUID().toString().substring(0, 8) + "@demo.test";
	}

	/** The mails the SES stand-in got for the address. */
	static List<Map<String, Object>> mailsTo(String address) throws Exception {
		String body = new String(new URL("http://127.0.0.1:8090/ses/messages").openStream().readAllBytes(), "UTF-8");
		// The filter keeps the messages whose to array contains the address. An address that got
		// no mail gives an empty list.
		return JsonPath.read(body, "$.result.messages[?(@.to anyof ['" + address + "'])]");
	}

	@Test
	void sendEmailFillsTheTemplate() throws Exception {
		String to = address();
		call("", "{\"toAddress\":\"" + to + "\",\"sendId\":\"DEMO-MAIL\",\"name\":\"Kim\",\"code\":\"1234\"}").andExpect(status().isOk())
				.andExpect(jsonPath("$.resCd").value("0000"));
		List<Map<String, Object>> mails = mailsTo(to);
		assertEquals(1, mails.size());
		assertEquals("Hello Kim", mails.get(0).get("subject"));
		assertEquals("<p>Your code is 1234.</p>", mails.get(0).get("html"));
		assertEquals("noreply@demo.test", mails.get(0).get("from"));
		String other = address();
		// The second mail checks escaping: the ampersands in the subject stay as sent, while the
		// one placed into the HTML body comes out as &amp;.
		call("", "{\"toAddress\":\"" + other + "\",\"sendId\":\"DEMO-MAIL\",\"name\":\"Kim & Lee\",\"code\":\"A&B\"}");
		assertEquals("Hello Kim & Lee|<p>Your code is A&amp;B.</p>", mailsTo(other).get(0).get("subject") + "|" + mailsTo(other).get(0).get("html"));
	}

	@Test
	void sendEmailContentsSendsTheGivenText() throws Exception {
		String to = address();
		call("/contents", "{\"toAddress\":\"" + to + "\",\"sendId\":\"DEMO-MAIL\",\"subject\":\"Notice\",\"contents\":\"<b>Hi</b>\"}")
				.andExpect(jsonPath("$.resCd").value("0000"));
		assertEquals("Notice|<b>Hi</b>", mailsTo(to).get(0).get("subject") + "|" + mailsTo(to).get(0).get("html"));
	}

	@Test
	void blockedAddressIsNotMailed() throws Exception {
		// The blocked address is reused by every run, so the test compares counts before and after
		// instead of expecting zero. The call itself still answers 0000.
		int before = mailsTo("blocked@demo.test").size();
		call("", "{\"toAddress\":\"blocked@demo.test\",\"sendId\":\"DEMO-MAIL\"}").andExpect(jsonPath("$.resCd").value("0000"));
		assertEquals(before, mailsTo("blocked@demo.test").size());
	}

	@Test
	void unknownTemplateAndAddressedInquiryAreRefused() throws Exception {
		// Both endpoints refuse an unknown sendId with CA03. The inquiry template answers ER93
		// when the caller gives a toAddress.
		call("", "{\"toAddress\":\"" + address() + "\",\"sendId\":\"NOSUCH\"}").andExpect(status().isInternalServerError())
				.andExpect(jsonPath("$.resCd").value("CA03"));
		call("/contents", "{\"toAddress\":\"" + address() + "\",\"sendId\":\"NOSUCH\"}").andExpect(jsonPath("$.resCd").value("CA03"));
		call("", "{\"toAddress\":\"" + address() + "\",\"sendId\":\"ADM-INQUIRY-SEND\"}").andExpect(jsonPath("$.resCd").value("ER93"));
	}

	@Test
	void inquiryGoesToTheTemplatesRecipient() throws Exception {
		String name = UUID.randomUUID().toString();
		call("", "{\"sendId\":\"ADM-INQUIRY-SEND\",\"name\":\"" + name + "\",\"contents\":\"Where is my coupon?\"}")
				.andExpect(jsonPath("$.resCd").value("0000"));
		// The inquiry goes to the template's own recipient, which all runs share. Matching the
		// random name in the subject picks out this run's mail.
		assertEquals(1, mailsTo("admin@demo.test").stream().filter(m -> ("Inquiry from " + name).equals(m.get("subject"))
				&& "Where is my coupon?".equals(m.get("text"))).count());
	}
}
