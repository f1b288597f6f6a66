package com.sytadex.stubs;

import static com.sytadex.stubs.StubServer.route;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.sytadex.stubs.StubServer.Fail;
import com.sytadex.stubs.StubServer.Req;

/**
 * The platform's CSC (services, customers), CMS (stamps, brands, merchants, manager accounts) and
 * CMM (brand, merchant and stamp registration) servers. Brands, stores and their stamps that are registered
 * or removed are also written in 001's database (Db), where 001 reads them. Stamp devices and sign-in are not rebuilt:
 * a stamp authenticates when the posted eq and s/p/c match a stamp registered through /cms/stamps
 * (or in the data file), and /cms/accounts/login takes an account's password.
 */
final class Platform {

	private Platform() {
	}

	static void register() {
		// CSC
		route("POST", "/csc/services/check", r -> {
			Map<String, Object> s = service(r);
			return map("service", s.get("service"), "name", s.get("name"), "substAuthCd", s.get("substAuthCd"), "hisNoti", s.get("hisNoti"));
		});
		route("POST", "/csc/services/app", r -> {
			for (Map<String, Object> s : d().services.values()) {
				if (r.s("appId").equals(s.get("appId")) && (r.s("svcCd").isEmpty() || r.s("svcCd").equals(s.get("service")))) {
					return map("service", s.get("service"), "server_key", s.get("key"), "name", s.get("name"));
				}
			}
			throw new Fail("C002", "Unknown application.");
		});
		route("POST", "/csc/customers/check", r -> {
			if (!d().customers.contains(service(r).get("service") + "/" + r.s("id"))) {
				throw new Fail("C003", "Unregistered customer.");
			}
			return map("id", r.s("id"));
		});
		route("POST", "/csc/customers/dupcheck", r -> map("dup", d().customers.contains(service(r).get("service") + "/" + r.s("id")) ? "Y" : "N"));
		route("POST", "/csc/customers", r -> {
			if (r.s("id").isBlank() || !d().customers.add(service(r).get("service") + "/" + r.s("id"))) {
				throw new Fail("C004", "Customer already registered or no id.");
			}
			return map("id", r.s("id"));
		});

		// CMS: stamps
		route("POST", "/cms/stamps/auth", r -> {
			service(r);
			Map<String, Object> st = match(r, r.s("inputBrand"), r.s("inputMerchant"));
			if (st == null) {
				return map("resultCd", "C010", "resultMsg", "No registered stamp matches the data.");
			}
			Map<String, Object> res = stampView(st);
			res.put("resultCd", "1");
			res.put("resultMsg", "OK");
			res.put("functions", st.getOrDefault("functions", new ArrayList<>()));
			res.put("tempno", r.s("tempno"));
			res.put("tempAccuCnt", 0);
			return res;
		});
		route("POST", "/cms/stamps/auth/dummy", r -> {
			service(r);
			Map<String, Object> st = match(r, r.s("brndCd"), "");
			if (st == null) {
				return map("resultCd", "C010", "resultMsg", "No registered stamp matches the data.");
			}
			Map<String, Object> res = stampView(st);
			res.put("resultCd", "1");
			res.put("resultMsg", "OK");
			return res;
		});
		route("POST", "/cms/stamps/auth/lite", r -> {
			service(r);
			return stampView(matchOrFail(r, r.s("brand"), r.s("merchant")));
		});
		route("POST", "/cms/stamps/auth/token", r -> {
			service(r);
			Map<String, Object> st = matchOrFail(r, r.s("brand"), r.s("merchant"));
			String token = Data.uuid();
			d().stampTokens.put(token, (String) st.get("stampNo"));
			return map("token", token);
		});
		route("GET", "/cms/stamps/auth/*", r -> {
			// a token is good for one verification
			String stampNo = d().stampTokens.remove(r.path.substring("/cms/stamps/auth/".length()));
			if (stampNo == null || !d().stamps.containsKey(stampNo)) {
				throw new Fail("C011", "Invalid or used stamp token.");
			}
			return stampView(d().stamps.get(stampNo));
		});
		route("POST", "/cms/stamps", r -> {
			Map<String, Object> acct = account(r.s("id"));
			if (r.s("stampno").isBlank() || r.list("authdata").isEmpty()) {
				throw new Fail("C005", "stampno and authdata are required.");
			}
			Map<String, Object> st = d().stamps.computeIfAbsent(r.s("stampno"), k -> map("stampNo", k));
			if (!"9".equals(st.get("status")) && !list(st, "authdata").isEmpty()) {
				throw new Fail("C004", "Stamp already registered.");
			}
			st.putAll(map("owner", acct.get("id"), "eq", r.s("eq"), "version", r.s("version"), "authdata", r.list("authdata"),
					"status", "1", "regDate", Data.now("yyyyMMdd")));
			st.putIfAbsent("merchant", acct.get("merchant"));
			if (!String.valueOf(st.get("merchant")).isEmpty()) {
				stampRow(String.valueOf(st.get("merchant")), st.get("stampNo"), "");
			}
			return map("stampno", st.get("stampNo"));
		});
		route("DELETE", "/cms/stamps", r -> {
			Map<String, Object> st = ownStamp(r);
			st.put("status", "9");
			Db.update("DELETE FROM MCNT_STAMP_INFO WHERE STAMP_NO = ?", st.get("stampNo"));
			return map("stampno", st.get("stampNo"));
		});
		route("POST", "/cms/stamps/list", r -> {
			List<Map<String, Object>> rows = new ArrayList<>();
			for (Map<String, Object> st : d().stamps.values()) {
				if (r.s("id").equals(st.get("owner"))) {
					rows.add(map("stampno", st.get("stampNo"), "regDate", st.get("regDate"), "status", st.get("status")));
				}
			}
			return map("stamps", rows);
		});
		route("POST", "/cms/stamps/detail", r -> {
			Map<String, Object> st = ownStamp(r);
			return map("stampno", st.get("stampNo"), "regDate", st.get("regDate"), "status", st.get("status"), "merchant", st.get("merchant"));
		});
		route("POST", "/cms/temporaryCancel", r -> {
			if (!d().customers.contains(service(r).get("service") + "/" + r.s("id"))) {
				throw new Fail("C003", "Unregistered customer.");
			}
			return map("id", r.s("id"), "funckey", r.s("funckey"), "sequence", r.p.get("sequence"));
		});

		// CMS: brands and merchants
		route("POST", "/cms/brands/detail", r -> {
			service(r);
			return new LinkedHashMap<>(find(d().brands, r.s("id"), "brand"));
		});
		route("POST", "/cms/merchants/detail", r -> {
			service(r);
			return new LinkedHashMap<>(find(d().merchants, r.s("id"), "merchant"));
		});
		route("POST", "/cms/merchants/detail/unique", r -> {
			service(r);
			for (Map<String, Object> m : d().merchants.values()) {
				if (!r.s("unique").isEmpty() && r.s("unique").equals(m.get("unique"))) {
					return new LinkedHashMap<>(m);
				}
			}
			throw new Fail("C003", "No merchant with that unique code.");
		});
		route("POST", "/cms/merchants/detail/stamp", r -> {
			service(r);
			Map<String, Object> st = find(d().stamps, r.s("stampNo"), "stamp");
			if (String.valueOf(st.getOrDefault("merchant", "")).isEmpty()) {
				throw new Fail("C003", "The stamp has no merchant.");
			}
			return stampView(st);
		});

		// CMS: manager accounts
		route("POST", "/cms/accounts", r -> {
			if (r.s("id").isBlank() || d().accounts.containsKey(r.s("id"))) {
				throw new Fail("C004", "Account already registered or no id.");
			}
			d().accounts.put(r.s("id"), map("id", r.s("id"), "pwd", r.s("pwd"), "type", "S", "name", r.s("id"), "brand", r.s("brand"),
					"merchant", r.s("merchant"), "regDate", Data.now("yyyyMMdd")));
			if (r.s("pwd").isEmpty()) {
				mail(r.s("id"), "LNK");
			}
			return map("id", r.s("id"));
		});
		route("DELETE", "/cms/accounts", r -> {
			for (Map<String, Object> row : r.list("ids")) {
				account(String.valueOf(row.get("id")));
				d().accounts.remove(String.valueOf(row.get("id")));
			}
			return map("count", r.list("ids").size());
		});
		route("POST", "/cms/accounts/detail", r -> accountView(account(r.s("id"))));
		route("POST", "/cms/accounts/login", r -> {
			Map<String, Object> acct = d().accounts.get(r.s("id"));
			if (acct == null || r.s("pwd").isEmpty() || !r.s("pwd").equals(acct.get("pwd"))) {
				throw new Fail("C009", "Invalid id or password.");
			}
			Map<String, Object> res = accountView(acct);
			if ("yes".equals(r.s("auto"))) {
				String token = Data.uuid();
				d().loginTokens.put(token, r.s("id"));
				res.put("token", token);
			}
			return res;
		});
		route("POST", "/cms/accounts/login/auto", r -> {
			String id = d().loginTokens.get(r.s("token"));
			if (id == null || !d().accounts.containsKey(id)) {
				throw new Fail("C009", "Invalid auto sign-in token.");
			}
			return accountView(d().accounts.get(id));
		});
		route("POST", "/cms/accounts/mail", r -> {
			account(r.s("id"));
			mail(r.s("id"), r.s("type").isEmpty() ? "LNK" : r.s("type"));
			return map("id", r.s("id"));
		});
		route("PUT", "/cms/accounts/pwd", r -> {
			Map<String, Object> mail = d().mails.get(r.s("sendSeq"));
			if (mail == null) {
				throw new Fail("C006", "Unknown authentication number.");
			}
			if ("Y".equals(mail.get("used"))) {
				throw new Fail("C007", "The authentication number was already used.");
			}
			if (r.s("pwd").length() < 4) {
				throw new Fail("C008", "The password must have at least 4 characters.");
			}
			account(String.valueOf(mail.get("id"))).put("pwd", r.s("pwd"));
			mail.put("used", "Y");
			return map("id", mail.get("id"));
		});
		// read-back of the mails that CMS would send (no credentials needed)
		route("GET", "/cms/mails", r -> map("mails", new ArrayList<>(d().mails.values())));

		// CMM
		route("POST", "/cmm/brands", r -> {
			service(r);
			Map<String, Object> b = d().brands.computeIfAbsent(r.s("brand"), k -> map("brand", k));
			b.putAll(map("name", r.s("name"), "type", r.s("type")));
			brandRow(b);
			return map("brand", b.get("brand"));
		});
		route("POST", "/cmm/merchants", r -> {
			service(r);
			find(d().brands, r.s("brand"), "brand");
			Map<String, Object> m = d().merchants.computeIfAbsent(r.s("merchant"), k -> map("merchant", k));
			m.putAll(map("brand", r.s("brand"), "name", r.s("name"), "divide", r.s("divide"), "service", service(r).get("service")));
			storeRow(m);
			return map("merchant", m.get("merchant"));
		});
		route("POST", "/cmm/merchants/stamps", r -> {
			service(r);
			attach(r.s("id"), r.list("stamps"), true);
			return map("merchant", r.s("id"));
		});
		route("POST", "/cmm/merchants/stamps/remove", r -> {
			service(r);
			attach(r.s("id"), r.list("stamps"), false);
			return map("merchant", r.s("id"));
		});
		route("POST", "/cmm/merchants/stamps/modify/admin", r -> {
			attach(r.s("merchantId"), r.list("registStamps"), true);
			attach(r.s("merchantId"), r.list("removeStamps"), false);
			return map("merchant", r.s("merchantId"));
		});
		route("POST", "/cmm/merchants/functions/stamps/modify/admin", r -> {
			for (Map<String, Object> row : r.list("registStamps")) {
				List<Map<String, Object>> fns = list(stamp(row), "functions");
				fns.removeIf(f -> r.s("funcKey").equals(f.get("key")));
				fns.add(map("function", r.s("funcCd"), "key", r.s("funcKey"), "name", r.s("funcCd")));
				Db.update("INSERT INTO MCNT_FUNC_STAMP_INFO (SVC_CD, MCNT_ID, FUNC_KEY, STAMP_NO, FUNC_CD, STAMP_DIV_CD, UPD_DT) VALUES (?, ?, ?, ?, ?, NULLIF(?, ''),"
						+ " DATE_FORMAT(NOW(), '%Y%m%d')) ON DUPLICATE KEY UPDATE FUNC_CD = VALUES(FUNC_CD), STAMP_DIV_CD = VALUES(STAMP_DIV_CD), UPD_DT = VALUES(UPD_DT)",
						r.s("service"), r.s("merchantId"), r.s("funcKey"), row.get("stampNo"), r.s("funcCd"), Objects.toString(row.get("stampDivCd"), ""));
			}
			for (Map<String, Object> row : r.list("removeStamps")) {
				list(stamp(row), "functions").removeIf(f -> r.s("funcKey").equals(f.get("key")));
				Db.update("DELETE FROM MCNT_FUNC_STAMP_INFO WHERE SVC_CD = ? AND MCNT_ID = ? AND FUNC_KEY = ? AND STAMP_NO = ?", r.s("service"), r.s("merchantId"),
						r.s("funcKey"), row.get("stampNo"));
			}
			return map("merchant", r.s("merchantId"));
		});
		route("POST", "/cmm/platform/brands/regist", r -> {
			if (r.s("agentId").length() != 7) {
				throw new Fail("C005", "agentId must have 7 characters.");
			}
			String id;
			do {
				id = r.s("agentId") + String.format("%04d", d().next() % 10000);
			} while (d().brands.containsKey(id));
			d().brands.put(id, map("brand", id, "agentId", r.s("agentId"), "name", r.s("brandName"), "dispYn", r.s("dispYn"),
					"imgUrl", r.s("imgUrl").isEmpty() ? r.s("imageUrl") : r.s("imgUrl")));
			brandRow(d().brands.get(id));
			for (Map<String, Object> svc : r.list("services")) {
				for (Map<String, Object> s : d().services.values()) {
					if (String.valueOf(svc.get("code")).equals(s.get("service"))) {
						ids(s, "brands").add(id);
					}
				}
			}
			return map("brandId", id);
		});
		route("POST", "/cmm/platform/brands/modify", r -> {
			find(d().brands, r.s("brandId"), "brand").putAll(map("name", r.s("brandName"), "dispYn", r.s("dispYn"), "imgUrl", r.s("imgUrl")));
			brandRow(d().brands.get(r.s("brandId")));
			return map("brandId", r.s("brandId"));
		});
		route("POST", "/cmm/platform/stores/regist", r -> {
			find(d().brands, r.s("brandId"), "brand");
			String id = r.s("brandId") + String.format("%06d", d().next());
			d().merchants.put(id, map("merchant", id, "brand", r.s("brandId")));
			return map("storeId", store(r, id));
		});
		route("POST", "/cmm/platform/stores/modify", r -> map("storeId", store(r, (String) find(d().merchants, r.s("storeId"), "merchant").get("merchant"))));
		route("POST", "/cmm/stamps/detail", r -> {
			service(r);
			Map<String, Object> st = find(d().stamps, r.s("stampNo"), "stamp");
			String merchant = String.valueOf(st.getOrDefault("merchant", ""));
			String brand = brandOf(merchant);
			return map("stampNo", st.get("stampNo"), "useYn", "9".equals(st.get("status")) || merchant.isEmpty() ? "N" : "Y",
					"merchantId", merchant, "brandId", brand, "brand", brand);
		});
	}

	static Data d() {
		return StubServer.data();
	}

	/** The service named by the request's "key". */
	static Map<String, Object> service(Req r) {
		Map<String, Object> s = d().services.get(r.s("key"));
		if (s == null) {
			throw new Fail("C002", "Invalid service key.");
		}
		return s;
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
		}
		return m;
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> list(Map<String, Object> m, String key) {
		Object v = m.get(key);
		if (!(v instanceof List)) {
			v = new ArrayList<>();
			m.put(key, v);
		}
		return (List<Map<String, Object>>) v;
	}

	@SuppressWarnings("unchecked")
	private static List<Object> ids(Map<String, Object> m, String key) {
		return (List<Object>) m.computeIfAbsent(key, k -> new ArrayList<>());
	}

	static Map<String, Object> find(Map<String, Map<String, Object>> in, String id, String what) {
		Map<String, Object> row = in.get(id);
		if (row == null) {
			throw new Fail("C003", "Unknown " + what + ": " + id);
		}
		return row;
	}

	static String brandOf(String merchant) {
		Map<String, Object> m = d().merchants.get(merchant);
		return m == null ? "" : String.valueOf(m.get("brand"));
	}

	/** brand, merchant and stamp of a stamp, with their names under both spellings that 002 reads. */
	static Map<String, Object> stampView(Map<String, Object> st) {
		String merchant = String.valueOf(st.getOrDefault("merchant", ""));
		Map<String, Object> m = d().merchants.getOrDefault(merchant, map());
		Map<String, Object> b = d().brands.getOrDefault(brandOf(merchant), map());
		return map("brand", brandOf(merchant), "brandName", b.get("name"), "brandNm", b.get("name"), "merchant", merchant,
				"merchantName", m.get("name"), "stamp", st.get("stampNo"));
	}

	/**
	 * The registered, active stamp whose eq equals the posted one and whose authdata hold every
	 * posted s/p/c triple (s, p and c may carry several values joined by '&'); null if none.
	 */
	static Map<String, Object> match(Req r, String brand, String merchant) {
		List<String> s = split(r.s("s"));
		List<String> p = split(r.s("p"));
		List<String> c = split(r.s("c"));
		if (s.isEmpty() || p.size() < s.size() || c.size() < s.size()) {
			return null;
		}
		for (Map<String, Object> st : d().stamps.values()) {
			if ("9".equals(st.get("status")) || !r.s("eq").equals(st.getOrDefault("eq", ""))
					|| (!merchant.isEmpty() && !merchant.equals(st.get("merchant")))
					|| (!brand.isEmpty() && !brand.equals(brandOf(String.valueOf(st.get("merchant")))))) {
				continue;
			}
			boolean all = true;
			for (int i = 0; i < s.size() && all; i++) {
				Map<String, Object> triple = map("s", s.get(i), "p", p.get(i), "c", c.get(i));
				all = list(st, "authdata").stream().anyMatch(a -> triple.get("s").equals(String.valueOf(a.get("s")))
						&& triple.get("p").equals(String.valueOf(a.get("p"))) && triple.get("c").equals(String.valueOf(a.get("c"))));
			}
			if (all) {
				return st;
			}
		}
		return null;
	}

	static Map<String, Object> matchOrFail(Req r, String brand, String merchant) {
		Map<String, Object> st = match(r, brand, merchant);
		if (st == null) {
			throw new Fail("C010", "No registered stamp matches the data.");
		}
		return st;
	}

	private static List<String> split(String v) {
		List<String> out = new ArrayList<>(Arrays.asList(v.split("&")));
		out.removeIf(String::isBlank);
		return out;
	}

	/** A stamp named by a row's stampNo; one not yet known is added, without device data. */
	private static Map<String, Object> stamp(Map<String, Object> row) {
		String no = String.valueOf(row.get("stampNo"));
		return d().stamps.computeIfAbsent(no, k -> map("stampNo", k, "status", "1", "regDate", Data.now("yyyyMMdd")));
	}

	private static void attach(String merchant, List<Map<String, Object>> rows, boolean on) {
		find(d().merchants, merchant, "merchant");
		for (Map<String, Object> row : rows) {
			Map<String, Object> st = stamp(row);
			if (on) {
				st.put("merchant", merchant);
				stampRow(merchant, st.get("stampNo"), Objects.toString(row.get("stampDivCd"), ""));
			} else if (merchant.equals(st.get("merchant"))) {
				st.put("merchant", "");
				Db.update("DELETE FROM MCNT_STAMP_INFO WHERE STAMP_NO = ? AND MCNT_ID = ?", st.get("stampNo"), merchant);
			}
		}
	}

	private static Map<String, Object> ownStamp(Req r) {
		Map<String, Object> st = d().stamps.get(r.s("stampno"));
		if (st == null || !r.s("id").equals(st.get("owner"))) {
			throw new Fail("C003", "No such stamp for this account.");
		}
		return st;
	}

	private static String store(Req r, String id) {
		Map<String, Object> m = d().merchants.get(id);
		m.putAll(map("name", r.s("storeName"), "tel", r.s("telNo"), "homepage", r.s("homepage"), "address", r.s("address"),
				"latitude", r.s("latitude"), "longitude", r.s("longitude"), "email", r.s("email"), "city", r.s("area"),
				"district", r.s("district"), "imgUrl", r.s("imageUrl"), "description", r.s("descCtnt")));
		storeRow(m);
		attach(id, r.list("stamps"), true);
		return id;
	}

	/** A store in 001's database (MCNT_INFO), which the platform shares: the columns 001 reads. */
	private static void storeRow(Map<String, Object> m) {
		Db.update("INSERT INTO MCNT_INFO (MCNT_ID, BRND_ID, SVC_CD, MCNT_NM, MCNT_UNQ_KEY, ADDR, LATI, LONGI, TEL_NO, EML_ADR, MCNT_IMG_URL)"
				+ " VALUES (?, ?, NULLIF(?, ''), ?, NULLIF(?, ''), ?, NULLIF(?, ''), NULLIF(?, ''), ?, ?, ?) ON DUPLICATE KEY UPDATE BRND_ID = VALUES(BRND_ID),"
				+ " SVC_CD = IFNULL(VALUES(SVC_CD), SVC_CD), MCNT_NM = VALUES(MCNT_NM), MCNT_UNQ_KEY = VALUES(MCNT_UNQ_KEY), ADDR = VALUES(ADDR),"
				+ " LATI = VALUES(LATI), LONGI = VALUES(LONGI), TEL_NO = VALUES(TEL_NO), EML_ADR = VALUES(EML_ADR), MCNT_IMG_URL = VALUES(MCNT_IMG_URL)",
				m.get("merchant"), m.get("brand"), m.get("service"), m.get("name"), m.get("unique"), m.get("address"), m.get("latitude"), m.get("longitude"),
				m.get("tel"), m.get("email"), m.get("imgUrl"));
	}

	/** A stamp of a store in 001's database (MCNT_STAMP_INFO). */
	private static void stampRow(String merchant, Object stampNo, String divCd) {
		Db.update("INSERT INTO MCNT_STAMP_INFO (STAMP_NO, MCNT_ID, STAMP_DIV_CD) VALUES (?, ?, NULLIF(?, '')) ON DUPLICATE KEY UPDATE MCNT_ID = VALUES(MCNT_ID),"
				+ " STAMP_DIV_CD = VALUES(STAMP_DIV_CD)", stampNo, merchant, divCd);
	}

	/** A brand in 001's database (BRND_INFO). */
	private static void brandRow(Map<String, Object> b) {
		Db.update("INSERT INTO BRND_INFO (BRND_ID, BRND_NM, BRND_IMG_URL) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE BRND_NM = VALUES(BRND_NM),"
				+ " BRND_IMG_URL = VALUES(BRND_IMG_URL)", b.get("brand"), b.get("name"), b.get("imgUrl"));
	}

	private static Map<String, Object> account(String id) {
		return find(d().accounts, id, "account");
	}

	private static void mail(String id, String type) {
		String sendSeq = String.valueOf(100000 + d().next());
		d().mails.put(sendSeq, map("id", id, "type", type, "sendSeq", sendSeq, "used", "N", "time", Data.now("yyyyMMddHHmmss")));
	}

	/** An account as accounts/detail and the logins answer it: no password. */
	private static Map<String, Object> accountView(Map<String, Object> a) {
		Map<String, Object> res = new LinkedHashMap<>(a);
		res.remove("pwd");
		res.putIfAbsent("marketing", "N");
		res.putIfAbsent("integration", "N");
		List<Map<String, Object>> subs = new ArrayList<>();
		for (Map<String, Object> o : d().accounts.values()) {
			if ("S".equals(o.get("type")) && o != a && Objects.equals(a.get("brand"), o.get("brand"))
					&& Objects.equals(a.get("merchant"), o.get("merchant"))) {
				subs.add(map("id", o.get("id"), "regDate", o.get("regDate")));
			}
		}
		res.put("subAccounts", subs);
		List<Map<String, Object>> svcs = new ArrayList<>();
		for (Map<String, Object> s : d().services.values()) {
			if (ids(s, "brands").contains(a.get("brand"))) {
				svcs.add(map("code", s.get("service"), "name", s.get("name"), "functions", s.get("functions")));
			}
		}
		res.put("services", svcs);
		return res;
	}
}
