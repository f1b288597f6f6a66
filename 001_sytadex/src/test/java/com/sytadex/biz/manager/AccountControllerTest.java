/*
 * Tests sub-account management under /mng/account for a manager signed in with the token from
 * LoginControllerTest.login. insert() adds a sub-account with a random address-like ID to a store
 * of the demo brand and requires result 0000. The tests cover listing, deletion through the
 * checked-flag form, adding a deleted ID again, and the MG01 answer each job gives for an expired
 * token.
 */
package com.sytadex.biz.manager;

import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import com.sytadex.WebTestSupport;

class AccountControllerTest extends WebTestSupport {

	String insert(String token) throws Exception {
		// Defaults to the demo store of brand V0000010001.
		return insert(token, "V0000010001000001");
	}

	String insert(String token, String merchant) throws Exception {
		String id = "sub-" + UUID.randomUUID() + "@demo.test";
		mvc.perform(post("/mng/account/account_insert", "{\"token\":\"" + token + "\",\"brand\":\"V0000010001\",\"merchant\":\"" + merchant + "\",\"id\":\"" + id + "\"}"))
				.andExpect(jsonPath("$.resCd").value("0000"));
		return id;
	}

	@Test
	void accountPageListsAddedSubAccounts() throws Exception {
		String token = LoginControllerTest.login(mvc);
		String id = insert(token);
		mvc.perform(post("/mng/account/account", "{\"token\":\"" + token + "\"}")).andExpect(jsonPath("$.result.id").value("manager@demo.test"))
				.andExpect(jsonPath("$.result.brand").value("V0000010001")).andExpect(jsonPath("$.result.subAccounts[*].id").value(hasItem(id)));
		// A GET with an expired token renders the login view instead of JSON.
		mvc.perform(MockMvcRequestBuilders.get("/mng/account/account").param("token", "expired")).andExpect(view().name("mng/login/login"));
	}

	@Test
	void checkedSubAccountsAreRemoved() throws Exception {
		String token = LoginControllerTest.login(mvc);
		String keep = insert(token), drop = insert(token);
		mvc.perform(post("/mng/account/account_remove", "{\"token\":\"" + token + "\"}")).andExpect(jsonPath("$.result.subAccounts[*].id").value(hasItem(drop)));
		// subId and checkYn are paired by position: keep goes with N and drop with Y, so only drop
		// is deleted.
		mvc.perform(MockMvcRequestBuilders.post("/mng/account/account_delete").contentType(MediaType.APPLICATION_FORM_URLENCODED).accept(MediaType.APPLICATION_JSON)
				.param("token", token).param("subId", keep, drop).param("checkYn", "N", "Y")).andExpect(jsonPath("$.resCd").value("0000"));
		// A sub-account on another store of the same brand is deleted, and adding that same ID
		// again is then answered with C004.
		String otherStores = insert(token, "V0000010001000099");
		mvc.perform(MockMvcRequestBuilders.post("/mng/account/account_delete").contentType(MediaType.APPLICATION_FORM_URLENCODED).accept(MediaType.APPLICATION_JSON)
				.param("token", token).param("subId", otherStores).param("checkYn", "Y")).andExpect(jsonPath("$.resCd").value("0000"));
		mvc.perform(post("/mng/account/account_insert", "{\"token\":\"" + token + "\",\"brand\":\"V0000010001\",\"merchant\":\"V0000010001000099\",\"id\":\""
				+ otherStores + "\"}")).andExpect(jsonPath("$.resCd").value("C004"));
		mvc.perform(post("/mng/account/account", "{\"token\":\"" + token + "\"}")).andExpect(jsonPath("$.result.subAccounts[*].id").value(hasItem(keep)))
				.andExpect(jsonPath("$.result.subAccounts[*].id").value(not(hasItem(drop))));
	}

	@Test
	void jobsNeedALiveSession() throws Exception {
		// Each of the three jobs answers MG01 for a token with no live session.
		for (String job : new String[] {"account_insert", "account_remove", "account_delete"}) {
			mvc.perform(post("/mng/account/" + job, "{\"token\":\"expired\"}")).andExpect(jsonPath("$.resCd").value("MG01"));
		}
	}
}
