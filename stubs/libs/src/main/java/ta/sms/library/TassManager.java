/*
 * Stand-in for the SMS gateway client library "ta.sms.library", which no package registry serves.
 * It keeps the constructor and send() that the code calls and hands each message on, as a form
 * POST, to the stubs server at http://ip:port/sms/send, which records it for GET /sms/messages.
 */
package ta.sms.library;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class TassManager {

	private final String svcCd;
	private final String type;
	private final String ip;
	private final int port;

	public TassManager(String svcCd, String type, String ip, int port) {
		this.svcCd = svcCd;
		this.type = type;
		this.ip = ip;
		this.port = port;
	}

	/**
	 * Sends one message; returns the gateway's HTTP status (200 when it was taken).
	 * @throws IOException when the gateway can't be reached or refuses the message
	 */
	public int send(String msgKey, String x, String toTelNo, String fromTelNo, String content) throws IOException {
		String form = "svcCd=" + enc(svcCd) + "&type=" + enc(type) + "&msgKey=" + enc(msgKey) + "&x=" + enc(x)
				+ "&to=" + enc(toTelNo) + "&from=" + enc(fromTelNo) + "&content=" + enc(content);
		HttpURLConnection con = (HttpURLConnection) new URL("http://" + ip + ":" + port + "/sms/send").openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setConnectTimeout(5000);
		con.setReadTimeout(10000);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = con.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		int status = con.getResponseCode();
		con.disconnect();
		if (status != 200) {
			throw new IOException("SMS gateway answered HTTP " + status);
		}
		return status;
	}

	private static String enc(String s) {
		return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
	}
}
