package com.sytadex.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-ins for the outside servers that 001 and 002 call, on one port (8090), one path
 * prefix per server: /csc/, /cms/, /cmm/, /ccp/ (Platform, Coupons), /short/, /mall/, /ext/, /pos/,
 * /treepay/, /thai/, /sms/, /ses/ (Gateways), and ElasticMQ for SQS on its own port. Platform
 * servers answer in the envelope that the Communicaters parse and check the HTTP Basic client
 * credentials. Demo data come from stubs-data.json; what the platform shares with 001 is read and
 * written in 001's database (Db).
 */
public final class StubServer {

	private static final Logger logger = LoggerFactory.getLogger(StubServer.class);
	static final ObjectMapper JSON = new ObjectMapper();

	private static HttpServer server;
	private static ExecutorService pool;
	private static Sqs sqs;
	private static Data data;
	private static final Map<String, Route> routes = new LinkedHashMap<>();

	private StubServer() {
	}

	public static void main(String[] args) throws Exception {
		ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
		root.setLevel(ch.qos.logback.classic.Level.INFO);
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		Runtime.getRuntime().addShutdownHook(new Thread(StubServer::stop));
		Thread.currentThread().join();
	}

	/** Starts the server on 127.0.0.1:port; a second call in the same JVM does nothing. */
	public static synchronized void start(int port) throws IOException {
		if (server != null) {
			return;
		}
		data = Data.load();
		routes.clear();
		Platform.register();
		Coupons.register();
		Gateways.register();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", StubServer::dispatch);
		pool = Executors.newFixedThreadPool(8);
		server.setExecutor(pool);
		server.start();
		sqs = Sqs.start(data);
		logger.info("Stubs server listening on http://127.0.0.1:{}/ (SQS on port {})", port, data.sqsPort);
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			pool.shutdown();
			server = null;
		}
		if (sqs != null) {
			sqs.stop();
			sqs = null;
		}
	}

	/** Test use: puts back the demo data and forgets everything recorded since. */
	public static synchronized void reset() {
		data = Data.load();
	}

	/** Test use only: marks a TreePay transaction number as paid, so that it can be cancelled. */
	public static void setTreePayPaid(String tno) {
		synchronized (StubServer.class) {
			data.paidTno.add(tno);
		}
	}

	static Data data() {
		return data;
	}

	static void route(String method, String path, Route route) {
		routes.put(method + " " + path, route);
	}

	@FunctionalInterface
	interface Route {
		Object handle(Req req) throws Exception;
	}

	/** One request: method, path, the query and body parameters in one map, the raw body. */
	static final class Req {
		String method;
		String path;
		String body;
		String host;
		String auth;
		Map<String, Object> p = new LinkedHashMap<>();

		String s(String key) {
			Object v = p.get(key);
			return v == null ? "" : String.valueOf(v);
		}

		@SuppressWarnings("unchecked")
		List<Map<String, Object>> list(String key) {
			Object v = p.get(key);
			return v instanceof List ? (List<Map<String, Object>>) v : new ArrayList<>();
		}
	}

	/** A failure answered as HTTP 500 in the envelope, with the code, message and result.reason. */
	static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final String code;

		Fail(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** A reply that is not the JSON envelope. */
	static final class Raw {
		int status = 200;
		String type = "application/json;charset=UTF-8";
		String body = "";
		String location;

		Raw(int status, String type, String body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private static void dispatch(HttpExchange ex) throws IOException {
		Req req = new Req();
		int status = 200;
		String type = "application/json;charset=UTF-8";
		String body;
		String location = null;
		try {
			URI uri = ex.getRequestURI();
			req.method = ex.getRequestMethod();
			req.path = uri.getRawPath();
			req.host = ex.getRequestHeaders().getFirst("Host");
			req.auth = ex.getRequestHeaders().getFirst("Authorization");
			try (InputStream in = ex.getRequestBody()) {
				req.body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			parseForm(uri.getRawQuery(), req.p);
			String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			if (ct.contains("json") && !req.body.isBlank() && req.body.trim().startsWith("{")) {
				req.p.putAll(JSON.readValue(req.body, Map.class));
			} else if (ct.contains("x-www-form-urlencoded")) {
				parseForm(req.body, req.p);
			}
			Object out;
			synchronized (StubServer.class) {
				out = find(req).handle(req);
			}
			if (out instanceof Raw) {
				Raw raw = (Raw) out;
				status = raw.status;
				type = raw.type;
				body = raw.body;
				location = raw.location;
			} else {
				Map<String, Object> env = new LinkedHashMap<>();
				env.put("resCd", "0000");
				env.put("resMsg", "OK");
				env.put("result", out == null ? new LinkedHashMap<>() : out);
				body = JSON.writeValueAsString(env);
			}
		} catch (Fail f) {
			status = 500;
			body = envelopeError(f.code, f.getMessage());
		} catch (Exception e) {
			logger.error("Stub failure on " + req.method + " " + req.path, e);
			status = 500;
			body = envelopeError("C999", "Stub server error: " + e);
		}
		logger.info("{} {} -> {}", req.method, req.path, status);
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		if (location != null) {
			ex.getResponseHeaders().set("Location", location);
		}
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Route find(Req req) {
		Route route = routes.get(req.method + " " + req.path);
		if (route == null) {
			for (Map.Entry<String, Route> e : routes.entrySet()) {
				if (e.getKey().endsWith("/*") && (req.method + " " + req.path).startsWith(e.getKey().substring(0, e.getKey().length() - 1))) {
					route = e.getValue();
				}
			}
		}
		if (route == null) {
			throw new Fail("C404", "No such path on the stubs server: " + req.method + " " + req.path);
		}
		String prefix = req.path.length() > 5 ? req.path.substring(0, 5) : "";
		if (List.of("/csc/", "/cms/", "/cmm/", "/ccp/").contains(prefix) && !req.path.equals("/cms/mails")) {
			checkClient(req.auth);
		}
		return route;
	}

	/** HTTP Basic CLIENT_ID:SECRET, as the Communicaters send it. */
	private static void checkClient(String auth) {
		String pair = "";
		try {
			pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			// no or malformed credentials
		}
		int colon = pair.indexOf(':');
		if (colon < 0 || !pair.substring(colon + 1).equals(data.clients.get(pair.substring(0, colon)))) {
			throw new Fail("C001", "Client authentication failed.");
		}
	}

	private static String envelopeError(String code, String message) {
		Map<String, Object> env = new LinkedHashMap<>();
		env.put("resCd", code);
		env.put("resMsg", message);
		env.put("result", Map.of("reason", message));
		try {
			return JSON.writeValueAsString(env);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void parseForm(String text, Map<String, Object> into) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}
}
