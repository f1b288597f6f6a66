/*
 * Tests the management endpoints for marketing coupon campaigns: campaign requests (register,
 * modify, list, detail), direct registration and modification, brand and store replacement, and
 * the merchants of an approved request. It also holds the fixtures the two sibling coupon test
 * classes use: the key, brand, store, coupon and field strings, registerCoupon and read. A
 * registered request starts in status 1. approvedRequest moves it to status 2 by SQL and links it
 * to a separately registered campaign; a request must be in that state before its coupon or
 * merchants can be managed.
 */
package com.sytadex.biz.coupon;

import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import com.jayway.jsonpath.JsonPath;
import com.sytadex.WebTestSupport;

class MarketingCouponManageControllerTest extends WebTestSupport {

	/**
	 * A bare JSON member with no braces, so bodies are built as "{" + KEY + ... + "}".
	 */
	static final String KEY = "\"key\":\"DEMOKEY0001\"";
	static final String BRAND = "V0000010001";
	static final String STORE = "V0000010001000001";
	/**
	 * A single coupon object containing exactly one "{". Tests derive variants by replacing the
	 * name or by replacing that brace to prepend a cpnCd.
	 */
	static final String COUPON = "{\"name\":\"Coffee\",\"imageUrl\":\"http://img/c.png\",\"detailImageUrl\":\"http://img/cd.png\",\"validDay\":\"30\"}";
	/** A campaign's fields; tests replace single fields with String.replace. */
	static final String FIELDS = KEY + ",\"funcName\":\"Campaign\",\"startDate\":\"20200101\",\"endDate\":\"20991231\",\"issuLimitYn\":\"N\","
			+ "\"dayIssuLimitYn\":\"N\",\"dupIsuYn\":\"N\",\"pinAuthYn\":\"Y\",\"stampAuthYn\":\"Y\",\"cpnDivCd\":\"2\",\"cpnValueInfo\":\"1000\","
			+ "\"sendDivCd\":\"100\",\"coupons\":[" + COUPON + "]";
	/**
	 * One brand with mcntDivCd 1 and the one demo store; this is the default for the two-argument
	 * registerCoupon.
	 */
	static final String BRANDS = "\"brands\":[{\"id\":\"" + BRAND + "\",\"mcntDivCd\":\"1\",\"stores\":[{\"id\":\"" + STORE + "\"}]}]";

	/**
	 * Used only to run the approval SQL in approvedRequest.
	 */
	@Autowired
	DataSource dataSource;

	protected static String read(ResultActions result, String path) throws Exception {
		// The cast to Object selects String.valueOf(Object), so numbers and strings both come back
		// as text.
		return String.valueOf((Object) JsonPath.read(result.andReturn().getResponse().getContentAsString(), path));
	}

	/** Registers a marketing coupon (campaign) with the given fields and brands (the demo brand and store); answers its couponId. */
	static String registerCoupon(MockMvc mvc, String fields, String brands) throws Exception {
		// fields and brands are joined with a comma inside one pair of braces, so neither argument
		// may carry its own braces. Success is asserted before couponId is read.
		return read(mvc.perform(post("/fcs/manage/marketingcoupon/registration", "{" + fields + "," + brands + "}"))
				.andExpect(jsonPath("$.resCd").value("0000")), "$.result.couponId");
	}

	static String registerCoupon(MockMvc mvc, String fields) throws Exception {
		return registerCoupon(mvc, fields, BRANDS);
	}

	private String registerRequest(String fields) throws Exception {
		// A request needs brandId and tmplNo on top of the campaign fields, and answers its reqNo.
		return read(mvc.perform(post("/fcs/manage/marketingcoupon/requests", "{" + fields + ",\"brandId\":\"" + BRAND + "\",\"tmplNo\":\"T1\"}"))
				.andExpect(jsonPath("$.resCd").value("0000")), "$.result.reqNo");
	}

	/** The platform's approval (no job of these programs does it): the request now stands for the coupon. */
	private String approvedRequest() throws Exception {
		String reqNo = registerRequest(FIELDS);
		// The campaign is registered while the arguments are evaluated, before the update runs;
		// its id binds to FUNC_KEY and reqNo to the WHERE clause.
		new JdbcTemplate(dataSource).update("UPDATE FUNC_REQ_INFO SET STAT_CD = '2', FUNC_KEY = ? WHERE REQ_NO = ?", registerCoupon(mvc, FIELDS), reqNo);
		return reqNo;
	}

	@Test
	void registersARequest() throws Exception {
		// A new request is in status 1 and shows the brand's name. FIELDS gives only validDay, yet
		// the coupon is read back with validType 2.
		mvc.perform(post("/fcs/manage/marketingcoupon/requests/detail", "{" + KEY + ",\"reqNo\":\"" + registerRequest(FIELDS) + "\"}"))
				.andExpect(jsonPath("$.result.statCd").value("1"))
				.andExpect(jsonPath("$.result.brandName").value("Demo Brand"))
				.andExpect(jsonPath("$.result.coupons[0].name").value("Coffee"))
				.andExpect(jsonPath("$.result.coupons[0].validType").value("2"));
	}

	@Test
	void modifiesARequest() throws Exception {
		String reqNo = registerRequest(FIELDS);
		// Modifying with the same reqNo replaces the coupon list rather than adding to it, so one
		// coupon named Tea remains.
		mvc.perform(api(put("/fcs/manage/marketingcoupon/requests"), "{" + FIELDS.replace("Campaign", "Renamed").replace("Coffee", "Tea")
				+ ",\"brandId\":\"" + BRAND + "\",\"tmplNo\":\"T2\",\"reqNo\":\"" + reqNo + "\"}")).andExpect(status().isOk());
		mvc.perform(post("/fcs/manage/marketingcoupon/requests/detail", "{" + KEY + ",\"reqNo\":\"" + reqNo + "\"}"))
				.andExpect(jsonPath("$.result.funcName").value("Renamed"))
				.andExpect(jsonPath("$.result.tmplNo").value("T2"))
				.andExpect(jsonPath("$.result.coupons", hasSize(1)))
				.andExpect(jsonPath("$.result.coupons[0].name").value("Tea"));
	}

	@Test
	void listsTheBrandsRequests() throws Exception {
		String reqNo = registerRequest(FIELDS);
		mvc.perform(post("/fcs/manage/marketingcoupon/requests/list", "{" + KEY + ",\"brandId\":\"" + BRAND + "\"}"))
				.andExpect(jsonPath("$.result.list[*].reqNo", hasItem(reqNo)));
	}

	@Test
	void readsAnApprovedRequestWithItsCoupon() throws Exception {
		// Once approved, the detail reports status 2, the linked campaign key and a code for each
		// coupon.
		mvc.perform(post("/fcs/manage/marketingcoupon/requests/detail", "{" + KEY + ",\"reqNo\":\"" + approvedRequest() + "\"}"))
				.andExpect(jsonPath("$.result.statCd").value("2"))
				.andExpect(jsonPath("$.result.funcKey").isNotEmpty())
				.andExpect(jsonPath("$.result.coupons[0].code").isNotEmpty());
	}

	@Test
	void modifiesTheCouponOfAnApprovedRequest() throws Exception {
		String reqNo = approvedRequest();
		String detail = "{" + KEY + ",\"reqNo\":\"" + reqNo + "\"}";
		// Sending this code with the coupon makes the modification change the linked campaign's
		// existing coupon.
		String code = read(mvc.perform(post("/fcs/manage/marketingcoupon/requests/detail", detail)), "$.result.coupons[0].code");
		mvc.perform(api(put("/fcs/manage/marketingcoupon/requests"), "{" + FIELDS.replace("Campaign", "Renamed")
				.replace("\"name\":\"Coffee\"", "\"code\":\"" + code + "\",\"name\":\"Tea\"") + ",\"brandId\":\"" + BRAND + "\",\"tmplNo\":\"T1\",\"reqNo\":\"" + reqNo + "\"}"))
				.andExpect(status().isOk());
		mvc.perform(post("/fcs/manage/marketingcoupon/requests/detail", detail))
				.andExpect(jsonPath("$.result.funcName").value("Renamed"))
				.andExpect(jsonPath("$.result.coupons[0].name").value("Tea"));
	}

	@Test
	void managesAndListsTheMerchantsOfAnApprovedRequest() throws Exception {
		String reqNo = approvedRequest();
		String funcKey = read(mvc.perform(post("/fcs/manage/marketingcoupon/requests/detail", "{" + KEY + ",\"reqNo\":\"" + reqNo + "\"}")), "$.result.funcKey");
		// Ends after "action":, so each call appends D or A. The campaign was registered with the
		// demo store, so removing it (D) must come first, which leaves the list empty; adding it
		// back (A) lists it with its name.
		String merchants = "{" + KEY + ",\"reqNo\":\"" + reqNo + "\",\"stores\":[{\"id\":\"" + STORE + "\"}],\"action\":";
		mvc.perform(post("/fcs/manage/marketingcoupon/merchants", merchants + "\"D\"}")).andExpect(status().isOk());
		mvc.perform(post("/fcs/manage/marketingcoupon/merchants/list", "{" + KEY + ",\"funcKey\":\"" + funcKey + "\"}"))
				.andExpect(jsonPath("$.result.list", hasSize(0)));
		mvc.perform(post("/fcs/manage/marketingcoupon/merchants", merchants + "\"A\"}")).andExpect(status().isOk());
		mvc.perform(post("/fcs/manage/marketingcoupon/merchants/list", "{" + KEY + ",\"funcKey\":\"" + funcKey + "\"}"))
				.andExpect(jsonPath("$.result.list[0].id").value(STORE))
				.andExpect(jsonPath("$.result.list[0].name").value("Demo Store"));
	}

	@Test
	void registersACouponAndReadsItsInformation() throws Exception {
		mvc.perform(post("/fcs/manage/marketingcoupon/information", "{" + KEY + ",\"couponId\":\"" + registerCoupon(mvc, FIELDS) + "\"}"))
				.andExpect(jsonPath("$.result.funcName").value("Campaign"))
				.andExpect(jsonPath("$.result.dupIsuYn").value("N"))
				.andExpect(jsonPath("$.result.coupons[0].name").value("Coffee"))
				.andExpect(jsonPath("$.result.brands[0].id").value(BRAND))
				.andExpect(jsonPath("$.result.brands[0].stores[0].id").value(STORE));
	}

	@Test
	void modifiesACouponKeepingListedAndAddingNewCoupons() throws Exception {
		String couponId = registerCoupon(mvc, FIELDS);
		String info = "{" + KEY + ",\"couponId\":\"" + couponId + "\"}";
		// Keeping the existing cpnCd renames that coupon to Latte, while cpnCd NEW adds Cake,
		// giving two coupons in that order.
		String cpnCd = read(mvc.perform(post("/fcs/manage/marketingcoupon/information", info)), "$.result.coupons[0].cpnCd");
		String coupons = "\"coupons\":[" + COUPON.replace("Coffee", "Latte").replace("{", "{\"cpnCd\":\"" + cpnCd + "\",") + ","
				+ COUPON.replace("Coffee", "Cake").replace("{", "{\"cpnCd\":\"NEW\",") + "]";
		mvc.perform(api(put("/fcs/manage/marketingcoupon/modification"), "{" + FIELDS.replace("Campaign", "Changed")
				.replace("\"coupons\":[" + COUPON + "]", coupons) + ",\"couponId\":\"" + couponId + "\"}")).andExpect(status().isOk());
		mvc.perform(post("/fcs/manage/marketingcoupon/information", info))
				.andExpect(jsonPath("$.result.funcName").value("Changed"))
				.andExpect(jsonPath("$.result.coupons", hasSize(2)))
				.andExpect(jsonPath("$.result.coupons[0].name").value("Latte"))
				.andExpect(jsonPath("$.result.coupons[1].name").value("Cake"));
	}

	@Test
	void replacesBrandsAndStores() throws Exception {
		String couponId = registerCoupon(mvc, FIELDS);
		// The new brand has division 2 and no stores and replaces the old brand entirely, so one
		// brand with an empty store list remains.
		mvc.perform(api(put("/fcs/manage/marketingcoupon/brandandstore"), "{" + KEY + ",\"couponId\":\"" + couponId
				+ "\",\"brands\":[{\"id\":\"V0000010002\",\"mcntDivCd\":\"2\"}]}")).andExpect(status().isOk());
		mvc.perform(post("/fcs/manage/marketingcoupon/information", "{" + KEY + ",\"couponId\":\"" + couponId + "\"}"))
				.andExpect(jsonPath("$.result.brands", hasSize(1)))
				.andExpect(jsonPath("$.result.brands[0].id").value("V0000010002"))
				.andExpect(jsonPath("$.result.brands[0].stores", hasSize(0)));
	}

	@Test
	void refusesMissingOrInvalidFields() throws Exception {
		// A missing brandId fails with a 500 status and WS00, and an unknown brand answers
		// "[brandId]" as its code. A dupIsuYn of X is refused with WC31. validType 1 with a
		// validDate and validTime in place of validDay is refused with WC28.
		mvc.perform(post("/fcs/manage/marketingcoupon/requests", "{" + FIELDS + ",\"tmplNo\":\"T1\"}"))
				.andExpect(status().isInternalServerError()).andExpect(jsonPath("$.resCd").value("WS00"));
		mvc.perform(post("/fcs/manage/marketingcoupon/requests", "{" + FIELDS + ",\"brandId\":\"NOBRAND0000\",\"tmplNo\":\"T1\"}"))
				.andExpect(jsonPath("$.resCd").value("[brandId]"));
		mvc.perform(post("/fcs/manage/marketingcoupon/registration", "{" + FIELDS.replace("\"dupIsuYn\":\"N\"", "\"dupIsuYn\":\"X\"") + "}"))
				.andExpect(jsonPath("$.resCd").value("WC31"));
		mvc.perform(post("/fcs/manage/marketingcoupon/registration", "{" + FIELDS.replace("\"validDay\":\"30\"",
				"\"validType\":\"1\",\"validDate\":\"20200101\",\"validTime\":\"000000\"") + "}"))
				.andExpect(jsonPath("$.resCd").value("WC28"));
	}

	@Test
	void managesMerchantsOnlyOfAnApprovedRequest() throws Exception {
		// A request still in status 1 cannot have its merchants managed: 500 status with ER01.
		mvc.perform(post("/fcs/manage/marketingcoupon/merchants", "{" + KEY + ",\"reqNo\":\"" + registerRequest(FIELDS)
				+ "\",\"action\":\"A\",\"stores\":[{\"id\":\"" + STORE + "\"}]}"))
				.andExpect(status().isInternalServerError()).andExpect(jsonPath("$.resCd").value("ER01"));
	}
}
