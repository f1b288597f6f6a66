/*
 * Exercises the customer roulette endpoints under /frt: joining, the roulette list and detail,
 * spins that issue coupons, coupon use, OTP approval, and the result codes for spin limits and
 * unknown roulettes. Each test makes a new customer id from a UUID through customer(), so
 * per-customer counts and limits start fresh. The roulettes S0001FRT0001 to S0001FRT0003 and the
 * demo store must already exist in the data. spin() posts to the coupon issue endpoint, and
 * wonIssueNo() reads the issue number from a winning spin so the coupon can be used or approved
 * later.
 */
package com.sytadex.biz.roulette;

import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import com.jayway.jsonpath.JsonPath;
import com.sytadex.WebTestSupport;

class RouletteControllerTest extends WebTestSupport {

	/**
	 * A fragment for body()'s extra argument. Sending it with a detail request records the stamp
	 * that roulette S0001FRT0002 needs before it allows a spin.
	 */
	static final String STAMP = ",\"type\":\"2\",\"eq\":\"EQ01\",\"s\":\"101\",\"p\":\"202\",\"c\":\"303\"";

	/**
	 * extra goes straight after the funckey field and before the closing brace, so it must be
	 * empty or begin with a comma.
	 */
	static String body(String id, String funckey, String extra) {
		return "{\"key\":\"DEMOKEY0001\",\"id\":\"" + id + "\",\"funckey\":\"" + funckey + "\"" + extra + "}";
	}

	/** A new customer, registered and joined to the roulette by the simple join. */
	String customer(String funckey) throws Exception {
		String id = "rt-" + UUID.randomUUID();
		// Only HTTP 200 is checked, so a failed join shows up later, in the assertions of the test
		// that called this.
		mvc.perform(post("/frt/stamproulette/simple", body(id, funckey, ""))).andExpect(status().isOk());
		return id;
	}

	ResultActions spin(String id, String funckey) throws Exception {
		// No assertions are added here, so callers can check either a winning result or an error
		// status with its resCd.
		return mvc.perform(post("/frt/coupon/issue", body(id, funckey, "")));
	}

	ResultActions put(String path, String json) throws Exception {
		return mvc.perform(api(MockMvcRequestBuilders.put(path), json));
	}

	@Test
	void simpleJoinRegistersCustomerAndAnswersDetail() throws Exception {
		// allCount is "0" because the customer has only just joined and has not spun yet.
		mvc.perform(post("/frt/stamproulette/simple", body("rt-" + UUID.randomUUID(), "S0001FRT0001", "")))
				.andExpect(jsonPath("$.result.key").value("S0001FRT0001")).andExpect(jsonPath("$.result.roulName").value("Demo roulette"))
				.andExpect(jsonPath("$.result.name").value("Demo Store")).andExpect(jsonPath("$.result.allCount").value("0"));
	}

	@Test
	void joinsFurtherRoulette() throws Exception {
		String id = customer("S0001FRT0001");
		// The plain join needs a customer who is already registered, which the simple join inside
		// customer() provides.
		mvc.perform(post("/frt/stamproulette", body(id, "S0001FRT0003", ""))).andExpect(jsonPath("$.resCd").value("0000"));
		mvc.perform(post("/frt/stamproulette/detail", body(id, "S0001FRT0003", ""))).andExpect(jsonPath("$.result.key").value("S0001FRT0003"));
	}

	@Test
	void listsCustomerRoulettes() throws Exception {
		String id = customer("S0001FRT0001");
		spin(id, "S0001FRT0001");
		// Listing looks up by customer id only, so funckey is blank; the one spin shows as
		// allCount "1" and couponYn "Y".
		mvc.perform(post("/frt/stamproulette/list", body(id, "", ""))).andExpect(jsonPath("$.result.custStampRoulList[0].key").value("S0001FRT0001"))
				.andExpect(jsonPath("$.result.custStampRoulList[0].allCount").value("1"))
				.andExpect(jsonPath("$.result.custStampRoulList[0].couponYn").value("Y"));
	}

	@Test
	void readsDetail() throws Exception {
		String id = customer("S0001FRT0001");
		mvc.perform(post("/frt/stamproulette/detail", body(id, "S0001FRT0001", ""))).andExpect(jsonPath("$.result.roulName").value("Demo roulette"))
				.andExpect(jsonPath("$.result.benefit").value("A free drink"));
	}

	@Test
	void spinWinsCouponByRate() throws Exception {
		String id = customer("S0001FRT0001");
		// These checks expect the customer's first spin to win FRTDEMO01. The code appears both in
		// the spin results and in the customer's coupons.
		spin(id, "S0001FRT0001").andExpect(jsonPath("$.result.cpnIsuYn").value("Y")).andExpect(jsonPath("$.result.prizeCount").value("1"))
				.andExpect(jsonPath("$.result.roulRsltList[0].code").value("FRTDEMO01"))
				.andExpect(jsonPath("$.result.custCpnList[0].code").value("FRTDEMO01"));
	}

	@Test
	void aNewRouletteListsAndIssuesItsOwnCoupons() throws Exception {
		// made as the platform's approval makes a roulette: the demo roulette's rules, one coupon always won
		String funckey = "S0001FRT" + unique(), code = funckey + "001";
		// Copies every rule column from the demo roulette's row; only the key and the name change.
		jdbc.update("INSERT INTO STAMP_ROUL_INFO (FUNC_KEY, SVC_CD, BRND_ID, MCNT_ID, ROUL_NM, ROUL_USE_YN, ROUL_ISU_DIV_CD, EXPS_YN, ST_DT, ST_TM, EN_DT, EN_TM, EXP_DIV_CD,"
				+ " PRIZE_DIV_CD, DUPL_DIV_CD) SELECT ?, SVC_CD, BRND_ID, MCNT_ID, 'New roulette', ROUL_USE_YN, ROUL_ISU_DIV_CD, EXPS_YN, ST_DT, ST_TM, EN_DT, EN_TM, EXP_DIV_CD,"
				+ " PRIZE_DIV_CD, DUPL_DIV_CD FROM STAMP_ROUL_INFO WHERE FUNC_KEY = 'S0001FRT0001'", funckey);
		jdbc.update("INSERT INTO CPN_INFO (CPN_CD, FUNC_KEY, FUNC_CD, ISU_SEQ, CPN_NM, CPN_TYP_CD, ISU_ST_DT, ISU_ST_TM, ISU_EN_DT, ISU_EN_TM, EXP_DAY_CALC_DIV_CD,"
				+ " EXP_DAY_CALC_VAL) VALUES (?, ?, 'FRT', 1, 'Roulette tea', '1', '20250101', '000000', '99991231', '235959', '3', '7')", code, funckey);
		// The 100 rate is stored with both issue limits set to "N".
		jdbc.update("INSERT INTO STAMP_ROUL_CPN_INFO (FUNC_KEY, CPN_CD, DIV_CD, PRIZE_RATE, ALL_ISU_LMT_YN, DAY_ISU_LMT_YN) VALUES (?, ?, '0', 100, 'N', 'N')", funckey, code);
		// The new coupon appears in both lists, so a spin reads this roulette's own coupon rows
		// rather than the demo roulette's.
		spin(customer(funckey), funckey).andExpect(jsonPath("$.result.roulCpnList[0].code").value(code))
				.andExpect(jsonPath("$.result.roulCpnList[0].name").value("Roulette tea")).andExpect(jsonPath("$.result.custCpnList[0].code").value(code))
				.andExpect(jsonPath("$.result.custCpnList[0].name").value("Roulette tea"));
	}

	@Test
	void listsCustomerCoupons() throws Exception {
		String id = customer("S0001FRT0001");
		spin(id, "S0001FRT0001");
		// A coupon just won is listed with its roulette's funckey and status "1".
		mvc.perform(post("/frt/coupon", body(id, "", ""))).andExpect(jsonPath("$.result.custCpnList[0].funckey").value("S0001FRT0001"))
				.andExpect(jsonPath("$.result.custCpnList[0].status").value("1"));
	}

	String wonIssueNo(String id) throws Exception {
		// If the spin does not win, custCpnList is empty and JsonPath throws, failing the test
		// that called this.
		String res = spin(id, "S0001FRT0001").andReturn().getResponse().getContentAsString();
		return JsonPath.read(res, "$.result.custCpnList[0].issueNo");
	}

	@Test
	void usesCoupon() throws Exception {
		String id = customer("S0001FRT0001");
		put("/frt/coupon", body(id, "S0001FRT0001", ",\"issueNo\":\"" + wonIssueNo(id) + "\""))
				.andExpect(jsonPath("$.result.funckey").value("S0001FRT0001")).andExpect(jsonPath("$.result.merchant").value("V0000010001000001"));
		// Afterwards the customer's coupon list is empty, so a used coupon is no longer listed.
		mvc.perform(post("/frt/coupon", body(id, "", ""))).andExpect(jsonPath("$.result.custCpnList.length()").value(0));
	}

	@Test
	void otpAuthenticatesSpinOrUsesCoupon() throws Exception {
		String id = customer("S0001FRT0002");
		// aprvData is comma-separated: key, a type digit, customer id and funckey. The "1"
		// approval here comes before a spin, and the "3" approval below adds an issue number.
		put("/frt/otp", "{\"aprvData\":\"DEMOKEY0001,1," + id + ",S0001FRT0002\",\"merchant\":\"V0000010001000001\",\"manager\":\"m\"}")
				.andExpect(jsonPath("$.resCd").value("0000"));
		// After the approval, the spin records OTP as its auth code.
		spin(id, "S0001FRT0002").andExpect(jsonPath("$.result.roulRsltList[0].authDivCd").value("OTP"));
		String other = customer("S0001FRT0001");
		put("/frt/otp", "{\"aprvData\":\"DEMOKEY0001,3," + other + ",S0001FRT0001," + wonIssueNo(other) + "\"}")
				.andExpect(jsonPath("$.resCd").value("0000"));
	}

	@Test
	void listsRoulettesOfMerchant() throws Exception {
		mvc.perform(post("/frt/stamproulette/list/mid", "{\"key\":\"DEMOKEY0001\",\"merchant\":\"V0000010001000001\"}"))
				.andExpect(jsonPath("$.result.functions[*].funcKey", hasItem("S0001FRT0001")));
	}

	@Test
	void stampRouletteSpinsOnlyAfterStampAndOncePerCustomer() throws Exception {
		String id = customer("S0001FRT0002");
		// Before any stamp, a spin fails with HTTP 500 and RT08.
		spin(id, "S0001FRT0002").andExpect(status().isInternalServerError()).andExpect(jsonPath("$.resCd").value("RT08"));
		// The detail request that carries STAMP records the stamp that allows a spin.
		mvc.perform(post("/frt/stamproulette/detail", body(id, "S0001FRT0002", STAMP))).andExpect(jsonPath("$.resCd").value("0000"));
		spin(id, "S0001FRT0002").andExpect(jsonPath("$.result.cpnIsuYn").value("Y"))
				.andExpect(jsonPath("$.result.roulRsltList[0].stampNo").value("ST0001"));
		// A second spin by the same customer fails with RT07, so each customer gets one spin.
		spin(id, "S0001FRT0002").andExpect(status().isInternalServerError()).andExpect(jsonPath("$.resCd").value("RT07"));
	}

	@Test
	void limitsSpinsPerDay() throws Exception {
		String id = customer("S0001FRT0003");
		// Three spins succeed, and the fourth, below, gets RT06.
		for (int i = 0; i < 3; i++) {
			spin(id, "S0001FRT0003").andExpect(jsonPath("$.resCd").value("0000"));
		}
		spin(id, "S0001FRT0003").andExpect(status().isInternalServerError()).andExpect(jsonPath("$.resCd").value("RT06"));
	}

	@Test
	void rejectsUnknownRouletteAndRouletteNotJoined() throws Exception {
		String id = customer("S0001FRT0001");
		// RT03 is returned for a roulette that does not exist, and RT04 for detail of a roulette
		// the customer has not joined. C003 is returned for a customer id that was never
		// registered.
		mvc.perform(post("/frt/stamproulette", body(id, "S0001FRT9999", ""))).andExpect(jsonPath("$.resCd").value("RT03"));
		mvc.perform(post("/frt/stamproulette/detail", body(id, "S0001FRT0003", ""))).andExpect(jsonPath("$.resCd").value("RT04"));
		mvc.perform(post("/frt/stamproulette/list", body("rt-nobody", "", ""))).andExpect(jsonPath("$.resCd").value("C003"));
	}
}
