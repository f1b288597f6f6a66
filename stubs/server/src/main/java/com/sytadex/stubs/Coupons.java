package com.sytadex.stubs;

import static com.sytadex.stubs.Platform.d;
import static com.sytadex.stubs.Platform.map;
import static com.sytadex.stubs.StubServer.route;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sytadex.stubs.StubServer.Fail;
import com.sytadex.stubs.StubServer.Req;

/**
 * The CCP coupon server: coupons are issued to a customer of a service (from a coupon definition
 * in 001's database), then listed, used, cancelled and transferred. Status: 1 unused, 2 used, 3 cancelled.
 */
final class Coupons {

	private static final List<String> FUNCTIONS = List.of("FSC", "FSR", "FRT", "FCC", "FPT", "FCS");

	/** Coupon definitions (CPN_INFO) with the function that links each and, for card and rally coupons, its stamp count (SEQ). */
	private static final String DEFS = "SELECT C.*, IFNULL(L.FUNC_KEY, C.FUNC_KEY) AS LINK_FUNC_KEY, L.SEQ FROM CPN_INFO C LEFT JOIN ("
			+ "SELECT FUNC_KEY, STAMP_PUB_CNT AS SEQ, CPN_CD FROM STAMP_CARD_CPN_ISU_INFO UNION ALL SELECT FUNC_KEY, STAMP_PUB_CNT, CPN_CD FROM STAMP_RALLY_CPN_ISU_INFO"
			+ " UNION ALL SELECT FUNC_KEY, NULL, CPN_CD FROM STAMP_RALLY_ODR_CPN_INFO UNION ALL SELECT FUNC_KEY, NULL, CPN_CD FROM STAMP_ROUL_CPN_INFO"
			+ " UNION ALL SELECT FUNC_KEY, NULL, CPN_CD FROM FUNC_CPN_INFO) L ON L.CPN_CD = C.CPN_CD";

	/** The functions of a store: those it takes part in and those it owns (a card's or roulette's store, a rally order's stores). */
	private static final String STORE_FUNCTIONS = "SELECT FUNC_KEY FROM MCNT_FUNC_INFO WHERE MCNT_ID = ? UNION SELECT FUNC_KEY FROM STAMP_CARD_INFO WHERE MCNT_ID = ?"
			+ " UNION SELECT FUNC_KEY FROM STAMP_ROUL_INFO WHERE MCNT_ID = ? UNION SELECT FUNC_KEY FROM STAMP_RALLY_ODR_MCNT_INFO WHERE MCNT_ID = ?";

	private Coupons() {
	}

	static void register() {
		route("POST", "/ccp/coupons/issue", r -> view(issue(svc(r.s("key")), r.s("funckey"), r.s("funcCd"), r.s("coupon"), r.s("id"), r.s("no"), 1, r)));
		route("POST", "/ccp/coupons", r -> {
			// a hand-issued coupon takes the stamp count of its definition, which cancels send back as seq
			Map<String, Object> def = def(r.s("coupon"));
			int isuSeq = r.s("funckey").equals(def.get("funckey")) && !"".equals(def.get("seq")) ? Integer.parseInt(String.valueOf(def.get("seq"))) : 1;
			Map<String, Object> c = issue(svc(r.s("key")), r.s("funckey"), "", r.s("coupon"), r.s("id"), r.s("no"), isuSeq, r);
			return map("issueYn", "Y", "issueNo", c.get("issueNo"), "no", c.get("no"));
		});
		route("POST", "/ccp/coupons/seq", r -> {
			String svc = svc(r.s("key"));
			List<String> out = new ArrayList<>();
			for (String seq : r.s("seq").split(",")) {
				List<Map<String, Object>> defs = Db.rows(DEFS + " WHERE IFNULL(L.FUNC_KEY, C.FUNC_KEY) = ? AND L.SEQ = ?", r.s("funckey"), seq.trim());
				for (Map<String, Object> def : defs) {
					issue(svc, r.s("funckey"), "", (String) def.get("CPN_CD"), r.s("id"), r.s("no"), Integer.parseInt(seq.trim()), r);
				}
				out.add(seq.trim() + (defs.isEmpty() ? "-N" : "-Y"));
			}
			return map("issueResult", String.join(",", out));
		});
		route("POST", "/ccp/coupons/multiple", r -> {
			List<Map<String, Object>> out = new ArrayList<>();
			for (Map<String, Object> row : r.list("list")) {
				Req one = new Req();
				one.p = row;
				Map<String, Object> c = issue(svc(one.s("service")), "", "FCS", one.s("coupon"), one.s("id"), one.s("no"), 1, one);
				out.add(map("no", c.get("no"), "issueNo", c.get("issueNo")));
			}
			return map("list", out);
		});
		route("DELETE", "/ccp/coupons", r -> {
			String svc = svc(r.s("key"));
			List<Map<String, Object>> found = new ArrayList<>();
			for (Map<String, Object> c : d().coupons.values()) {
				if (svc.equals(c.get("service")) && r.s("no").equals(c.get("no")) && r.s("seq").equals(String.valueOf(c.get("isuSeq")))) {
					found.add(c);
				}
			}
			if (found.isEmpty()) {
				throw new Fail("C003", "No coupon with that no and seq.");
			}
			found.forEach(Coupons::cancel);
			return map("count", found.size());
		});
		route("DELETE", "/ccp/coupons/multiple", r -> {
			List<Map<String, Object>> rows = r.list("issueNos").isEmpty() ? r.list("list") : r.list("issueNos");
			for (Map<String, Object> row : rows) {
				cancel(coupon(svc(row.containsKey("service") ? String.valueOf(row.get("service")) : r.s("key")), String.valueOf(row.get("issueNo"))));
			}
			return map("count", rows.size());
		});
		route("POST", "/ccp/coupons/list", r -> {
			svc(r.s("key"));
			List<Map<String, Object>> out = new ArrayList<>();
			if (r.list("coupons").isEmpty()) {
				for (Map<String, Object> row : Db.rows(DEFS + " WHERE IFNULL(L.FUNC_KEY, C.FUNC_KEY) = ?", r.s("funckey"))) {
					out.add(def(row));
				}
			}
			for (Map<String, Object> row : r.list("coupons")) {
				out.add(def(String.valueOf(row.get("code"))));
			}
			return map("coupons", out);
		});
		route("POST", "/ccp/coupons/issuelist", r -> map("coupons", select(r, r.s("funckey"), nos(r.list("nos"), "no"))));
		route("POST", "/ccp/coupons/issuelistarray", r -> {
			List<Map<String, Object>> out = new ArrayList<>();
			for (Map<String, Object> fk : r.list("funckeys")) {
				Req one = new Req();
				one.p.put("nos", fk.get("nos"));
				out.addAll(select(r, String.valueOf(fk.get("funckey")), nos(one.list("nos"), "no")));
			}
			return map("coupons", out);
		});
		route("POST", "/ccp/coupons/issuelistarray/nos", r -> map("coupons", select(r, "", nos(r.list("issueNos"), "issueNo"))));
		route("POST", "/ccp/coupons/issuedetail", r -> {
			String svc = svc(r.s("key"));
			List<Map<String, Object>> out = new ArrayList<>();
			if (!r.s("issueNo").isEmpty()) {
				out.add(view(coupon(svc, r.s("issueNo"))));
			} else {
				for (Map<String, Object> c : d().coupons.values()) {
					if (svc.equals(c.get("service")) && r.s("no").equals(c.get("no")) && r.s("seq").equals(String.valueOf(c.get("isuSeq")))) {
						out.add(view(c));
					}
				}
			}
			return map("coupons", out);
		});
		route("POST", "/ccp/coupons/detail", r -> view(coupon(svc(r.s("key")), r.s("issueNo"))));
		route("POST", "/ccp/coupons/use", r -> {
			Map<String, Object> c = coupon(svc(r.s("key")), r.s("issueNo"));
			usable(c);
			if (!r.s("id").isEmpty() && !r.s("id").equals(c.get("custId"))) {
				throw new Fail("C014", "The coupon belongs to another customer.");
			}
			String merchant = r.s("merchant");
			String stampNo = r.s("stampNo");
			if (!r.s("s").isEmpty()) {
				Map<String, Object> st = Platform.matchOrFail(r, r.s("brand"), merchant);
				merchant = String.valueOf(st.get("merchant"));
				stampNo = String.valueOf(st.get("stampNo"));
			}
			c.putAll(map("status", "2", "useDate", Data.now("yyyyMMdd"), "useTime", Data.now("HHmmss"), "useMerchant", merchant, "stampNo", stampNo));
			return map("issueNo", c.get("issueNo"), "status", "2", "init", "N", "funcKey", c.get("funcKey"), "merchant", merchant, "stamp", stampNo);
		});
		route("DELETE", "/ccp/coupons/use", r -> {
			Map<String, Object> c = coupon(svc(r.s("key")), r.s("issueNo"));
			if (!"2".equals(c.get("status"))) {
				throw new Fail("C012", "The coupon is not used.");
			}
			c.putAll(map("status", "1", "useDate", "", "useTime", "", "useMerchant", "", "stampNo", ""));
			return map("issueNo", c.get("issueNo"), "status", "1");
		});
		route("POST", "/ccp/coupons/status", r -> {
			String today = Data.now("yyyyMMdd");
			String yesterday = LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
			int[] n = new int[6];
			Map<String, int[]> months = new LinkedHashMap<>();
			for (int i = 5; i >= 0; i--) {
				months.put(LocalDate.now().minusMonths(i).format(DateTimeFormatter.ofPattern("yyyyMM")), new int[2]);
			}
			// with a merchant, only the issues of the store's functions' coupons count
			Set<Object> storeFunctions = new HashSet<>();
			String store = r.s("merchant");
			if (!store.isEmpty()) {
				Db.rows(STORE_FUNCTIONS, store, store, store, store).forEach(row -> storeFunctions.add(row.get("FUNC_KEY")));
			}
			for (Map<String, Object> c : d().coupons.values()) {
				if (!r.s("service").equals(c.get("service")) || (!r.s("function").isEmpty() && !r.s("function").equals(c.get("funcCd")))) {
					continue;
				}
				String issued = String.valueOf(c.get("issueDate"));
				if (store.isEmpty() || storeFunctions.contains(c.get("funcKey"))) {
					n[0] += issued.equals(today) ? 1 : 0;
					n[1] += issued.equals(yesterday) ? 1 : 0;
					n[2]++;
					months.getOrDefault(issued.substring(0, 6), new int[2])[1]++;
				}
				String used = String.valueOf(c.get("useDate"));
				if (!used.isEmpty() && (r.s("merchant").isEmpty() || r.s("merchant").equals(c.get("useMerchant")))) {
					n[3] += used.equals(today) ? 1 : 0;
					n[4] += used.equals(yesterday) ? 1 : 0;
					n[5]++;
					months.getOrDefault(used.substring(0, 6), new int[2])[0]++;
				}
			}
			List<Map<String, Object>> lately = new ArrayList<>();
			months.forEach((m, v) -> lately.add(map("month", m, "use", v[0], "issue", v[1])));
			return map("today_issue", n[0], "yesterday_issue", n[1], "total_issue", n[2], "today_use", n[3], "yesterday_use", n[4],
					"total_use", n[5], "lately", lately);
		});
		route("POST", "/ccp/coupons/transfer", r -> {
			String svc = svc(r.s("key"));
			List<Map<String, Object>> old = new ArrayList<>();
			for (Map<String, Object> row : r.list("issueNos")) {
				Map<String, Object> c = coupon(svc, String.valueOf(row.get("issueNo")));
				usable(c);
				if (!r.s("fromId").equals(c.get("custId"))) {
					throw new Fail("C014", "The coupon belongs to another customer.");
				}
				old.add(c);
			}
			List<Map<String, Object>> out = new ArrayList<>();
			for (Map<String, Object> c : old) {
				cancel(c);
				Map<String, Object> moved = new LinkedHashMap<>(c);
				moved.putAll(map("issueNo", Data.uuid(), "no", c.get("no") + "_TF", "custId", r.s("toId"), "status", "1", "cancelDate", "",
						"cancelTime", "", "issueDate", Data.now("yyyyMMdd"), "issueTime", Data.now("HHmmss")));
				moved.put("cpnNo", moved.get("issueNo"));
				d().coupons.put((String) moved.get("issueNo"), moved);
				out.add(map("no", moved.get("no"), "issueNo", moved.get("issueNo"), "oldIssueNo", c.get("issueNo")));
			}
			return map("list", out);
		});
	}

	/** The service code for a service key. */
	private static String svc(String key) {
		Map<String, Object> s = d().services.get(key);
		if (s == null) {
			throw new Fail("C002", "Invalid service key.");
		}
		return (String) s.get("service");
	}

	/** The coupon definition of a code in 001's database. */
	private static Map<String, Object> def(String code) {
		List<Map<String, Object>> rows = Db.rows(DEFS + " WHERE C.CPN_CD = ?", code);
		if (rows.isEmpty()) {
			throw new Fail("C003", "Unknown coupon code: " + code);
		}
		return def(rows.get(0));
	}

	private static Map<String, Object> def(Map<String, Object> row) {
		return map("code", row.get("CPN_CD"), "name", row.get("CPN_NM"), "description", row.get("CPN_DESC"), "divide", row.get("CPN_DIV_CD"),
				"imgUrl", row.get("CPN_IMG_URL"), "imgDetailUrl", row.get("CPN_IMG_DTL_URL"), "onImgUrl", row.get("CPN_ON_IMG_URL"),
				"offImgUrl", row.get("CPN_OFF_IMG_URL"), "startDate", row.get("ISU_ST_DT"), "startTime", row.get("ISU_ST_TM"), "endDate", row.get("ISU_EN_DT"),
				"endTime", row.get("ISU_EN_TM"), "calcDivCd", row.get("EXP_DAY_CALC_DIV_CD"), "calcValue", row.get("EXP_DAY_CALC_VAL"),
				"expDate", row.get("DSN_EXP_DT"), "expTime", row.get("DSN_EXP_TM"), "funckey", row.get("LINK_FUNC_KEY"), "seq", row.get("SEQ"));
	}

	/**
	 * The expiry (yyyyMMdd, HHmm) of a coupon issued today by its definition's rule (validType): 1 the designated date and time,
	 * 2 and 3 a number of days (validDay) from today, anything else none.
	 */
	private static String[] expiry(Map<String, Object> def) {
		String calc = String.valueOf(def.get("calcDivCd"));
		if ("1".equals(calc)) {
			String time = String.valueOf(def.get("expTime"));
			return new String[] { String.valueOf(def.get("expDate")), time.length() > 4 ? time.substring(0, 4) : time };
		}
		LocalDate exp = "2".equals(calc) || "3".equals(calc) ? LocalDate.now().plusDays(Long.parseLong(String.valueOf(def.get("calcValue"))))
				: LocalDate.of(2999, 12, 31);
		return new String[] { exp.format(DateTimeFormatter.BASIC_ISO_DATE), "2359" };
	}

	private static Map<String, Object> issue(String svc, String funckey, String funcCd, String code, String id, String no, int seq, Req r) {
		if (code.isEmpty() || id.isEmpty()) {
			throw new Fail("C005", "coupon and id are required.");
		}
		Map<String, Object> c = def(code);
		if (funckey.isEmpty()) {
			funckey = (String) c.get("funckey");
		}
		if (funcCd.isEmpty()) {
			String key = funckey;
			funcCd = FUNCTIONS.stream().filter(key::contains).findFirst().orElse(r.s("funcCd"));
		}
		String[] exp = expiry(c);
		c.remove("seq");
		String issueNo = Data.uuid();
		c.putAll(map("issueNo", issueNo, "cpnNo", issueNo, "cpnShortNo", issueNo.substring(24), "no", no.isEmpty() ? issueNo : no,
				"isuSeq", seq, "service", svc, "custId", id, "funcCd", funcCd, "funcKey", funckey, "funckey", funckey, "status", "1",
				"issueDate", Data.now("yyyyMMdd"), "issueTime", Data.now("HHmmss"),
				"expDate", r.s("expireDate").isEmpty() ? exp[0] : r.s("expireDate"), "expTime", r.s("expireTime").isEmpty() ? exp[1] : r.s("expireTime"), "useDate", "", "useTime", "", "useMerchant", "", "stampNo", "",
				"cancelDate", "", "cancelTime", "", "openDate", "", "openTime", "", "issueMerchantName", "", "issueBrandName", ""));
		d().coupons.put(issueNo, c);
		return c;
	}

	/** A coupon of the service by its issueNo, or by the caller's own number ("no"). */
	private static Map<String, Object> coupon(String svc, String issueNo) {
		Map<String, Object> c = d().coupons.get(issueNo);
		if (c == null) {
			c = d().coupons.values().stream().filter(x -> issueNo.equals(x.get("no"))).findFirst().orElse(null);
		}
		if (c == null || !svc.equals(c.get("service"))) {
			throw new Fail("C003", "Unknown coupon: " + issueNo);
		}
		return c;
	}

	private static void usable(Map<String, Object> c) {
		if (!"1".equals(c.get("status"))) {
			throw new Fail("C012", "The coupon is not usable (status " + c.get("status") + ").");
		}
		if ((c.get("expDate") + "" + c.get("expTime")).compareTo(Data.now("yyyyMMddHHmm")) < 0) {
			throw new Fail("C013", "The coupon has expired.");
		}
	}

	private static void cancel(Map<String, Object> c) {
		if (!"1".equals(c.get("status"))) {
			throw new Fail("C012", "Only an unused coupon can be cancelled (status " + c.get("status") + ").");
		}
		c.putAll(map("status", "3", "cancelDate", Data.now("yyyyMMdd"), "cancelTime", Data.now("HHmmss")));
	}

	private static List<String> nos(List<Map<String, Object>> rows, String key) {
		List<String> out = new ArrayList<>();
		for (Map<String, Object> row : rows) {
			out.add(String.valueOf(row.get(key)));
		}
		return out;
	}

	/**
	 * The service's coupons for the request's customer "id" (if any), funckey (if any) and numbers
	 * (if any, matched on issueNo or on the caller's "no"); type "2" keeps the usable ones only; order "2" is oldest
	 * first, anything else newest first.
	 */
	private static List<Map<String, Object>> select(Req r, String funckey, List<String> nos) {
		String svc = svc(r.s("key"));
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> c : d().coupons.values()) {
			boolean usable = "1".equals(c.get("status")) && (c.get("expDate") + "" + c.get("expTime")).compareTo(Data.now("yyyyMMddHHmm")) >= 0;
			if (svc.equals(c.get("service")) && (r.s("id").isEmpty() || r.s("id").equals(c.get("custId")))
					&& (funckey.isEmpty() || funckey.equals(c.get("funcKey"))) && (nos.isEmpty() || nos.contains(c.get("issueNo")) || nos.contains(c.get("no")))
					&& (!"2".equals(r.s("type")) || usable) && (!"3".equals(r.s("type")) || !usable)) {
				out.add(view(c));
			}
		}
		if (!"2".equals(r.s("order"))) {
			Collections.reverse(out);
		}
		return out;
	}

	private static Map<String, Object> view(Map<String, Object> c) {
		return new LinkedHashMap<>(c);
	}
}
