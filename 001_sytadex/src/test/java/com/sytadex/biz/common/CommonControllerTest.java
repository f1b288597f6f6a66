/*
 * Tests the terms-agreement endpoints for a customer who has just been registered. call() sends
 * the demo key, the card's function key, the customer id and optional extra fields to list, agree
 * or retract. Agreeing removes terms from the pending list and retracting returns them, so each
 * test reads the list after changing it. Refused input answers a result code and must leave the
 * list unchanged.
 */
package com.sytadex.biz.common;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.empty;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.ResultActions;

import com.sytadex.WebTestSupport;

/** Terms of the demo stamp card (data.sql): no 1 FSC-USE mandatory, no 2 FSC-MKT optional. */
class CommonControllerTest extends WebTestSupport {

	/**
	 * Used to register the customer directly, bypassing HTTP, so every test starts with a known
	 * customer.
	 */
	@Autowired
	CommonService commonService;

	String id;

	@BeforeEach
	void registerCustomer() {
		// A fresh id per test means no earlier agreement can hide terms from the list.
		id = "terms-" + UUID.randomUUID();
		commonService.registCustomer("DEMOKEY0001", id, "FCO");
	}

	/**
	 * The more argument must be empty or begin with a comma, because it is appended right after
	 * the id field.
	 */
	ResultActions call(String job, String more) throws Exception {
		return mvc.perform(post("/fco/terms/" + job, "{\"key\":\"DEMOKEY0001\",\"funcKey\":\"S0001FSC0001\",\"id\":\"" + id + "\"" + more + "}"));
	}

	/**
	 * Term 1 is always agreed; mkt 1 answers Y for term 2 and any other value answers N. For
	 * example, agreement(0) agrees to FSC-USE and refuses FSC-MKT.
	 */
	String agreement(int mkt) {
		return ",\"list\":[{\"termsNo\":1,\"agreeYn\":\"Y\"},{\"termsNo\":2,\"agreeYn\":\"" + (mkt == 1 ? "Y" : "N") + "\"}]";
	}

	@Test
	void listsPendingTerms() throws Exception {
		// Both terms are pending for the new customer, mandatory FSC-USE first.
		call("list", "").andExpect(status().isOk()).andExpect(jsonPath("$.result.list[*].code").value(contains("FSC-USE", "FSC-MKT")))
				.andExpect(jsonPath("$.result.list[0].type").value("10"));
	}

	@Test
	void agreedTermsLeaveTheList() throws Exception {
		call("agree", agreement(1)).andExpect(status().isOk());
		call("list", "").andExpect(jsonPath("$.result.list").value(empty()));
	}

	@Test
	void retractedTermsComeBack() throws Exception {
		call("agree", agreement(1));
		call("retract", ",\"termsCd\":\"FSC-MKT\"").andExpect(status().isOk());
		call("list", "").andExpect(jsonPath("$.result.list[*].code").value(contains("FSC-MKT")));
	}

	@Test
	void agreeingRefusesBadInput() throws Exception {
		// A body without a list is refused with ER01, and an unknown terms number with T001.
		call("agree", "").andExpect(jsonPath("$.resCd").value("ER01"));
		call("agree", ",\"list\":[{\"termsNo\":999999,\"agreeYn\":\"Y\"}]").andExpect(jsonPath("$.resCd").value("T001"));
		// the optional answer before the refused mandatory one is rolled back with it
		call("agree", ",\"list\":[{\"termsNo\":2,\"agreeYn\":\"Y\"},{\"termsNo\":1,\"agreeYn\":\"N\"}]").andExpect(jsonPath("$.resCd").value("T002"));
		// Both terms are still pending, which shows that none of the three refused calls saved
		// anything.
		call("list", "").andExpect(jsonPath("$.result.list[*].code").value(contains("FSC-USE", "FSC-MKT")));
	}

	@Test
	void retractingRefusesWhatCannotBeRetracted() throws Exception {
		// Retracting a term that was never agreed fails with a 500 status and T003.
		call("retract", ",\"termsCd\":\"FSC-MKT\"").andExpect(status().isInternalServerError()).andExpect(jsonPath("$.resCd").value("T003"));
		call("agree", agreement(0));
		// The mandatory term can never be retracted (T004), and the optional one that was answered
		// N cannot be retracted either (T005).
		call("retract", ",\"termsCd\":\"FSC-USE\"").andExpect(jsonPath("$.resCd").value("T004"));
		call("retract", ",\"termsCd\":\"FSC-MKT\"").andExpect(jsonPath("$.resCd").value("T005"));
	}
}
