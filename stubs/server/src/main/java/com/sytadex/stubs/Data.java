package com.sytadex.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** The stubs' whole state, first filled from stubs-data.json. Guarded by the StubServer lock. */
final class Data {

	final Map<String, String> clients = new HashMap<>();
	/** Services by their key; each: key, service (code), name, appId, substAuthCd, hisNoti, brands, functions. */
	final Map<String, Map<String, Object>> services = new LinkedHashMap<>();
	/** service code + "/" + customer id */
	final Set<String> customers = new HashSet<>();
	final Map<String, Map<String, Object>> brands = new LinkedHashMap<>();
	final Map<String, Map<String, Object>> merchants = new LinkedHashMap<>();
	final Map<String, Map<String, Object>> stamps = new LinkedHashMap<>();
	final Map<String, Map<String, Object>> accounts = new LinkedHashMap<>();
	/** Issued coupons by issueNo, in issue order. */
	final Map<String, Map<String, Object>> coupons = new LinkedHashMap<>();
	/** stamp tokens and auto-login tokens */
	final Map<String, String> stampTokens = new HashMap<>();
	final Map<String, String> loginTokens = new HashMap<>();
	/** manager mails by sendSeq */
	final Map<String, Map<String, Object>> mails = new LinkedHashMap<>();
	final Map<String, String> shortUrls = new HashMap<>();
	final Set<String> paidTno = new HashSet<>();
	final Set<String> cancelledTno = new HashSet<>();
	final Map<String, List<Map<String, Object>>> records = new HashMap<>();
	Map<String, Object> treepay = new HashMap<>();
	String extClientKey = "";
	Map<String, Object> wali = new HashMap<>();
	int sqsPort = 9324;
	List<String> sqsQueues = new ArrayList<>();
	private int seq;

	@SuppressWarnings("unchecked")
	static Data load() {
		Data d = new Data();
		Map<String, Object> json;
		try (InputStream in = Data.class.getResourceAsStream("/stubs-data.json")) {
			json = StubServer.JSON.readValue(in, Map.class);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		for (Map<String, Object> c : (List<Map<String, Object>>) json.get("clients")) {
			d.clients.put((String) c.get("CLIENT_ID"), (String) c.get("SECRET"));
		}
		fill(d.services, json, "services", "key");
		fill(d.brands, json, "brands", "brand");
		fill(d.merchants, json, "merchants", "merchant");
		fill(d.stamps, json, "stamps", "stampNo");
		fill(d.accounts, json, "accounts", "id");
		for (Map<String, Object> c : (List<Map<String, Object>>) json.get("customers")) {
			d.customers.add(c.get("service") + "/" + c.get("id"));
		}
		d.treepay = (Map<String, Object>) json.get("treepay");
		d.extClientKey = (String) ((Map<String, Object>) json.get("ext")).get("clientKey");
		d.wali = (Map<String, Object>) json.get("wali");
		Map<String, Object> sqs = (Map<String, Object>) json.get("sqs");
		d.sqsPort = (Integer) sqs.get("port");
		d.sqsQueues = (List<String>) sqs.get("queues");
		return d;
	}

	@SuppressWarnings("unchecked")
	private static void fill(Map<String, Map<String, Object>> into, Map<String, Object> json, String name, String id) {
		for (Map<String, Object> row : (List<Map<String, Object>>) json.get(name)) {
			into.put((String) row.get(id), new LinkedHashMap<>(row));
		}
	}

	/** Appends to a readable record (sms, ses, mall, ext, pos, treepay) and returns the row. */
	Map<String, Object> record(String name, Map<String, Object> row) {
		row.put("seq", ++seq);
		row.put("time", now("yyyyMMddHHmmss"));
		records.computeIfAbsent(name, k -> new ArrayList<>()).add(row);
		return row;
	}

	List<Map<String, Object>> records(String name) {
		return records.getOrDefault(name, new ArrayList<>());
	}

	int next() {
		return ++seq;
	}

	static String now(String pattern) {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
	}

	static String uuid() {
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}
}
