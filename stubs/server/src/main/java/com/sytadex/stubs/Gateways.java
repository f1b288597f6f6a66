package com.sytadex.stubs;

import static com.sytadex.stubs.Platform.d;
import static com.sytadex.stubs.Platform.map;
import static com.sytadex.stubs.StubServer.route;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sytadex.stubs.StubServer.Raw;
import com.sytadex.stubs.StubServer.Req;

/**
 * 002's other outside servers (and 001's marketing site): short URLs, the partner mall, the external coupon server, the POS
 * gateway, TreePay (cancel only; a transaction is unpaid unless a test marked it paid with
 * StubServer.setTreePayPaid), and the message gateways: SMS (TassManager), the Thai message
 * server and Amazon SES (query protocol, SendEmail). Each records what it got, for the GET paths.
 */
final class Gateways {

	private Gateways() {
	}

	private static String md5(String text) throws Exception {
		return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	private static String b64(String text) {
		return URLEncoder.encode(Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
	}

	static void register() {
		// short URLs: 002's platformShortUrl (envelope, result.url) and HttpUtil.getShortUrl
		route("POST", "/short/s/shortUrl", r -> {
			if (!r.s("url").startsWith("http")) {
				throw new StubServer.Fail("C005", "url must be an http(s) URL.");
			}
			String code = Integer.toString(1000 + d().next(), 36);
			d().shortUrls.put(code, r.s("url"));
			return map("url", "http://" + r.host + "/short/s/" + code);
		});
		route("GET", "/short/s/*", r -> {
			String target = d().shortUrls.get(r.path.substring("/short/s/".length()));
			Raw raw = new Raw(target == null ? 404 : 302, "text/plain", target == null ? "unknown short URL" : "");
			raw.location = target;
			return raw;
		});

		// marketing site: a manager's marketing link (001's marketing.url)
		route("POST", "/marketing/link", r -> map("url", "http://" + r.host + "/marketing/" + r.s("acntId")));

		// Wali sign-in (001's wali.web.sign.url): checks the signed request (P1 card, P2 page token, Rand,
		// Checksum = MD5 hex of P1+P2+Rand+secret), signs the demo user in and sends the browser back signed.
		StubServer.Route waliSignin = r -> {
			String secret = (String) d().wali.get("secret");
			if (!md5(r.s("P1") + r.s("P2") + r.s("Rand") + secret).equals(r.s("Checksum"))) {
				return new Raw(403, "text/plain", "invalid checksum");
			}
			String user = r.s("id").isEmpty() ? (String) d().wali.get("user") : r.s("id");
			String rand = Integer.toString(d().next());
			Raw raw = new Raw(302, "text/plain", "");
			raw.location = d().wali.get("returnUrl") + "?R1=" + b64(r.s("P1")) + "&R2=" + b64(user) + "&R3=" + b64(r.s("P2"))
					+ "&Rand=" + rand + "&Checksum=" + md5(r.s("P1") + user + r.s("P2") + rand + secret);
			return raw;
		};
		route("GET", "/wali/signin", waliSignin);
		route("POST", "/wali/signin", waliSignin);

		// partner mall: ticket use notices (LINK_URL of a channel link with CLS_NM mallService)
		route("POST", "/mall/use", r -> {
			Map<String, Object> row = d().record("mall", new LinkedHashMap<>(r.p));
			return map("seq", row.get("seq"), "tickets", r.list("tickets").size());
		});
		// external coupon server: use cancels, authenticated by the channel's client key
		route("PUT", "/ext/cancel", r -> {
			if (!("Basic " + d().extClientKey).equals(r.auth)) {
				return new Raw(200, "application/json;charset=UTF-8", "{\"resCd\":\"C001\",\"resMsg\":\"Invalid client key.\"}");
			}
			d().record("ext", new LinkedHashMap<>(r.p));
			// no result object: 002 returns null for such an answer
			return new Raw(200, "application/json;charset=UTF-8", "{\"resCd\":\"0000\",\"resMsg\":\"OK\"}");
		});
		// POS gateway: pos.gw.url + "/" + trxCd + ".json"
		route("POST", "/pos/*", r -> {
			Map<String, Object> row = new LinkedHashMap<>(r.p);
			row.put("trxCd", r.path.substring("/pos/".length()).replace(".json", ""));
			d().record("pos", row);
			return map("trxCd", row.get("trxCd"), "seq", row.get("seq"));
		});
		// TreePay cancel
		route("POST", "/treepay/cancel", r -> {
			String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest((r.s("pay_type") + r.s("trade_mony")
					+ r.s("site_cd") + d().treepay.get("secureKey") + r.s("tno")).getBytes(StandardCharsets.UTF_8)));
			String cd;
			if (!r.s("site_cd").equals(d().treepay.get("siteCd")) || !hash.equals(r.s("hash_data"))) {
				cd = "T001";
			} else if (!d().paidTno.contains(r.s("tno")) || !d().cancelledTno.add(r.s("tno"))) {
				cd = "T002";
			} else {
				cd = "0000";
			}
			Map<String, Object> row = d().record("treepay", new LinkedHashMap<>(r.p));
			row.put("res_cd", cd);
			String msg = cd.equals("0000") ? "Cancelled" : cd.equals("T001") ? "Invalid site or hash" : "No paid transaction to cancel";
			return new Raw(200, "application/json;charset=UTF-8", StubServer.JSON.writeValueAsString(map("res_cd", cd, "res_msg", msg, "tno", r.s("tno"))));
		});

		// messages
		route("POST", "/sms/send", r -> map("seq", d().record("sms", new LinkedHashMap<>(r.p)).get("seq")));
		route("POST", "/thai/sendSMS.do", r -> {
			d().record("sms", map("type", "TH", "body", r.body));
			return new Raw(200, "text/xml;charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><status>0</status><detail>OK</detail></result>");
		});
		route("POST", "/ses", Gateways::ses);
		route("POST", "/ses/", Gateways::ses);

		// read-back
		for (String[] get : new String[][] {{"/sms/messages", "sms"}, {"/ses/messages", "ses"}, {"/mall/uses", "mall"},
				{"/ext/cancels", "ext"}, {"/pos/requests", "pos"}, {"/treepay/cancels", "treepay"}}) {
			route("GET", get[0], r -> map("messages", new ArrayList<>(d().records(get[1]))));
		}
	}

	/** Amazon SES, query protocol as AWS SDK v1 speaks it: only SendEmail. */
	private static Object ses(Req r) {
		if (!"SendEmail".equals(r.s("Action"))) {
			return new Raw(400, "text/xml", "<ErrorResponse><Error><Type>Sender</Type><Code>InvalidAction</Code><Message>Only SendEmail"
					+ "</Message></Error></ErrorResponse>");
		}
		List<String> to = new ArrayList<>();
		for (int i = 1; r.p.containsKey("Destination.ToAddresses.member." + i); i++) {
			to.add(r.s("Destination.ToAddresses.member." + i));
		}
		String id = Data.uuid();
		d().record("ses", map("messageId", id, "from", r.s("Source"), "to", to, "subject", r.s("Message.Subject.Data"),
				"html", r.s("Message.Body.Html.Data"), "text", r.s("Message.Body.Text.Data")));
		return new Raw(200, "text/xml", "<SendEmailResponse xmlns=\"http://ses.amazonaws.com/doc/2010-12-01/\"><SendEmailResult><MessageId>"
				+ id + "</MessageId></SendEmailResult><ResponseMetadata><RequestId>" + Data.uuid()
				+ "</RequestId></ResponseMetadata></SendEmailResponse>");
	}
}
