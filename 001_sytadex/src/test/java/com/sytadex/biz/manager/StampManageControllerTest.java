/*
 * Tests the manager stamp jobs through MockMvc: listing, registering, inserting, selecting,
 * removing and deleting the account's stamps. Every JSON call goes through call, which always
 * sends the session token. The lifecycle test runs its jobs in one order with a random stamp
 * number, so repeated runs use different stamps.
 */
package com.sytadex.biz.manager;

import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import com.sytadex.WebTestSupport;

class StampManageControllerTest extends WebTestSupport {

	/**
	 * more must be empty or start with a comma, because it is pasted after the token field and
	 * before the closing brace. For example, call("stamp", "t", ",\"stampno\":\"N01\"") sends
	 * {"token":"t","stampno":"N01"}.
	 */
	ResultActions call(String job, String token, String more) throws Exception {
		return mvc.perform(post("/mng/stamp/" + job, "{\"token\":\"" + token + "\"" + more + "}"));
	}

	@Test
	void listsTheAccountsStamps() throws Exception {
		call("stamp", LoginControllerTest.login(mvc), "").andExpect(jsonPath("$.result.stamps[*].stampno").value(hasItem("ST0001")));
	}

	@Test
	void stampPagesOpenWithTheSessionToken() throws Exception {
		String token = LoginControllerTest.login(mvc);
		mvc.perform(MockMvcRequestBuilders.post("/mng/stamp/stamp_check").param("token", token)).andExpect(view().name("mng/stamp/stamp_check"));
		// The answer's apikey contains the account id and the requested stamp number, and stampno
		// echoes that number.
		call("stamp_regist", token, ",\"stampno\":\"N01\"").andExpect(jsonPath("$.result.apikey").value("mid:d:manager@demo.test:N01"))
				.andExpect(jsonPath("$.result.stampno").value("N01"));
	}

	@Test
	void registeredStampIsSelectedAndRemoved() throws Exception {
		String token = LoginControllerTest.login(mvc);
		String no = "T" + UUID.randomUUID().toString().substring(0, 8);
		call("stamp_insert", token, ",\"stampno\":\"" + no + "\",\"eq\":\"EQ09\",\"version\":\"1\",\"s\":\"1&2\",\"p\":\"3&4\",\"c\":\"5&6\"")
				.andExpect(jsonPath("$.resCd").value("0000"));
		// status is 1 while the stamp is registered, and 9 after it is deleted.
		call("stamp_select", token, ",\"stampno\":\"" + no + "\"").andExpect(jsonPath("$.result.status").value("1"));
		// stamp_remove answers a list that includes the new stamp.
		call("stamp_remove", token, "").andExpect(jsonPath("$.result.stamps[*].stampno").value(hasItem(no)));
		call("stamp_delete", token, ",\"stampno\":\"" + no + "\"").andExpect(jsonPath("$.resCd").value("0000"));
		call("stamp", token, "").andExpect(jsonPath("$.result.stamps[*].stampno").value(not(hasItem(no))));
		call("stamp_select", token, ",\"stampno\":\"" + no + "\"").andExpect(jsonPath("$.result.status").value("9"));
	}

	@Test
	void everyJobNeedsALiveSession() throws Exception {
		// No stampno is sent, so MG01 from the session check is what each job answers, whatever
		// fields it would need.
		for (String job : new String[] {"stamp", "stamp_select", "stamp_regist", "stamp_insert", "stamp_remove", "stamp_delete"}) {
			call(job, "expired", "").andExpect(jsonPath("$.resCd").value("MG01"));
		}
	}
}
