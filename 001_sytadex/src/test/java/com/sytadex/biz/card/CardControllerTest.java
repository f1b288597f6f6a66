/*
 * Exercises the customer endpoints under /fsc for a new customer id in each test, sending every
 * request through api with the HTTP method chosen per call. fpost and put go through call, so
 * every body holds the demo key, this customer's id and then the given fragments. stamps adds
 * stamps at the demo store, coupon reads the first usable issue number, and token gets a stamping
 * token through Communicater with the FSC client that CommonService looks up. Some tests write
 * extra cards straight into the database through jdbc and set their CARD_USE_YN to N at the end.
 * Refused calls are checked through their resCd values.
 */
package com.sytadex.biz.card;

import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasItems;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import com.jayway.jsonpath.JsonPath;
import com.sytadex.WebTestSupport;
import com.sytadex.biz.common.CommonService;
import com.sytadex.common.communicate.Communicater;

/**
 * A new customer per test on the demo cards of data.sql: S0001FSC0001 (brand card, coupon CP0001 at 10 stamps) and S0001FSC0002
 * (the demo store's card, 3 stamps a day, CP0002 issued by hand for 2 stamps); the stubs' stamp ST0001 stamps at the demo store.
 */
class CardControllerTest extends WebTestSupport {

	/**
	 * Comma-led fragments that are appended after the key and id fields.
	 */
	static final String CARD1 = ",\"funckey\":\"S0001FSC0001\"", CARD2 = ",\"funckey\":\"S0001FSC0002\"";
	/**
	 * STAMP holds the same eq, s, p and c values that token sends, so stamping by device and by
	 * token describe the same stamp.
	 */
	static final String STAMP = ",\"eq\":\"EQ01\",\"s\":\"101\",\"p\":\"202\",\"c\":\"303\"", STORE = ",\"merchant\":\"V0000010001000001\"";

	@Autowired
	CommonService commonService;

	/**
	 * New for each test instance, so every test starts with a customer that has no cards.
	 */
	final String id = "cc-" + UUID.randomUUID();

	ResultActions call(HttpMethod method, String path, String more) throws Exception {
		// The body is built as key, then id, then more, so more must be empty or start with a
		// comma.
		return mvc.perform(api(MockMvcRequestBuilders.request(method, "/fsc" + path), "{\"key\":\"DEMOKEY0001\",\"id\":\"" + id + "\"" + more + "}"));
	}

	ResultActions fpost(String path, String more) throws Exception {
		return call(HttpMethod.POST, path, more);
	}

	ResultActions put(String path, String more) throws Exception {
		return call(HttpMethod.PUT, path, more);
	}

	/**
	 * On a new customer this call also adds the card, as detailAddsTheCard shows (existYn Y,
	 * accuCount 0).
	 */
	ResultActions detail(String card) throws Exception {
		return fpost("/stampcard/detail", card);
	}

	void stamps(String card, int count) throws Exception {
		// Always stamps at the demo store and checks only the HTTP status.
		put("/addstamp/merchant", card + STORE + ",\"accuCnt\":" + count).andExpect(status().isOk());
	}

	/** The issue number of the customer's first usable coupon. */
	String coupon() throws Exception {
		// Reads index 0, so at least one usable coupon must exist or JsonPath throws.
		return JsonPath.read(fpost("/coupon", "").andReturn().getResponse().getContentAsString(), "$.result.custCpnList[0].issueNo");
	}

	String token() {
		// Asks the CMS server for a token with the STAMP values and the FSC client's info, and
		// returns its token field.
		return Communicater.communicateCMSServer("stamps/auth/token", HttpMethod.POST, Map.of("key", "DEMOKEY0001", "eq", "EQ01", "s", "101", "p", "202",
				"c", "303"), commonService.getClientInfoByFunction("FSC")).getString("token");
	}

	@Test
	void info() throws Exception {
		// A customer who has not stamped sees tempAccuCnt 0; allCount is the string "10".
		fpost("/stampcard/info", CARD1).andExpect(status().isOk()).andExpect(jsonPath("$.result.cardName").value("Demo stamp card"))
				.andExpect(jsonPath("$.result.allCount").value("10")).andExpect(jsonPath("$.result.name").value("Demo Brand"))
				.andExpect(jsonPath("$.result.cardCpnList[0].code").value("CP0001")).andExpect(jsonPath("$.result.tempAccuCnt").value(0));
	}

	@Test
	void dummy() throws Exception {
		// For CARD2 the response names the demo store as the card's owner.
		fpost("/stampcard/dummy", CARD2).andExpect(jsonPath("$.result.key").value("S0001FSC0002")).andExpect(jsonPath("$.result.name").value("Demo Store"));
	}

	@Test
	void detailAddsTheCard() throws Exception {
		// The first detail call turns notifications on (notice Y) and gives the new card a card
		// number.
		detail(CARD1).andExpect(jsonPath("$.result.existYn").value("Y")).andExpect(jsonPath("$.result.notice").value("Y"))
				.andExpect(jsonPath("$.result.accuCount").value(0)).andExpect(jsonPath("$.result.cardNo").isNotEmpty());
	}

	@Test
	void list() throws Exception {
		// After 2 stamps the list shows accuCount as the string "2" and the brand as mcntName.
		stamps(CARD1, 2);
		fpost("/stampcard/list", "").andExpect(jsonPath("$.result.custStampCardList[0].key").value("S0001FSC0001"))
				.andExpect(jsonPath("$.result.custStampCardList[0].accuCount").value("2")).andExpect(jsonPath("$.result.custStampCardList[0].mcntName").value("Demo Brand"));
	}

	@Test
	void addAndRemove() throws Exception {
		// The customer is registered without a card, so adding CARD2 and deleting it can be
		// checked against the list, which ends up empty.
		commonService.registCustomer("DEMOKEY0001", id, "FSC");
		fpost("/stampcard", CARD2).andExpect(status().isOk());
		fpost("/stampcard/list", "").andExpect(jsonPath("$.result.custStampCardList[*].key").value(hasItem("S0001FSC0002")));
		call(HttpMethod.DELETE, "/stampcard", CARD2).andExpect(status().isOk());
		fpost("/stampcard/list", "").andExpect(jsonPath("$.result.custStampCardList.length()").value(0));
	}

	@Test
	void notice() throws Exception {
		// The first detail call creates the card, so the notice change has a card to update.
		detail(CARD1);
		put("/stampcard/notice", CARD1 + ",\"notice\":\"N\"").andExpect(status().isOk());
		detail(CARD1).andExpect(jsonPath("$.result.notice").value("N"));
	}

	@Test
	void couponListUseAndUnusableList() throws Exception {
		// 10 stamps issue CP0001 with isuSeq 10, the stamp count that issued it.
		stamps(CARD1, 10);
		fpost("/coupon", "").andExpect(jsonPath("$.result.custCpnList[0].code").value("CP0001")).andExpect(jsonPath("$.result.custCpnList[0].isuSeq").value(10));
		String issueNo = coupon();
		// Using the coupon echoes the card and the store; after that it leaves the usable list and
		// shows in the unusable list with status "2".
		put("/coupon", ",\"issueNo\":\"" + issueNo + "\"" + STORE).andExpect(jsonPath("$.result.funckey").value("S0001FSC0001"))
				.andExpect(jsonPath("$.result.merchant").value("V0000010001000001"));
		fpost("/coupon", "").andExpect(jsonPath("$.result.custCpnList.length()").value(0));
		fpost("/coupon/unusable", "").andExpect(jsonPath("$.result.custCpnList[?(@.issueNo == '" + issueNo + "')].status").value(hasItem("2")));
	}

	@Test
	void addstampByStamping() throws Exception {
		// One device stamp gives accuCount 1; the first accuList entry names the demo store, and
		// firstAddAccuCnt is 0.
		put("/addstamp/stamping", CARD1 + STAMP).andExpect(jsonPath("$.result.accuCount").value(1))
				.andExpect(jsonPath("$.result.accuList[0].accuMcntNm").value("Demo Store")).andExpect(jsonPath("$.result.firstAddAccuCnt").value(0));
	}

	@Test
	void addstampByStampNo() throws Exception {
		// Stamp number ST0001 belongs to the demo store, so the accumulation is recorded under its
		// merchant id.
		put("/addstamp/stampno", CARD1 + ",\"stampNo\":\"ST0001\"").andExpect(jsonPath("$.result.accuList[0].accuMcntId").value("V0000010001000001"));
	}

	@Test
	void addstampAtMerchant() throws Exception {
		// Two stamps stay within CARD2's daily limit of 3.
		put("/addstamp/merchant", CARD2 + STORE + ",\"accuCnt\":2").andExpect(jsonPath("$.result.accuCount").value(2));
	}

	@Test
	void lossstampByStamping() throws Exception {
		stamps(CARD1, 2);
		// Removing a stamp by device takes 1 of the 2 stamps.
		put("/lossstamp/stamping", CARD1 + STAMP).andExpect(jsonPath("$.result.accuCount").value(1));
	}

	@Test
	void lossstampByStampNo() throws Exception {
		stamps(CARD1, 1);
		// Removing by stamp number takes the only stamp, down to 0.
		put("/lossstamp/stampno", CARD1 + ",\"stampNo\":\"ST0001\"").andExpect(jsonPath("$.result.accuCount").value(0));
	}

	@Test
	void lossstampAtMerchant() throws Exception {
		stamps(CARD2, 2);
		// Without accuCnt one stamp is removed, from 2 down to 1.
		put("/lossstamp/merchant", CARD2 + STORE).andExpect(jsonPath("$.result.accuCount").value(1));
	}

	@Test
	void issueCouponByHand() throws Exception {
		stamps(CARD2, 2);
		// CARD2's hand-issued coupon needs 2 stamps; issuing it a second time gets CP03.
		put("/coupon/issue", CARD2 + ",\"coupon\":\"CP0002\"").andExpect(status().isOk());
		fpost("/coupon", "").andExpect(jsonPath("$.result.custCpnList[0].code").value("CP0002"));
		put("/coupon/issue", CARD2 + ",\"coupon\":\"CP0002\"").andExpect(jsonPath("$.resCd").value("CP03"));
	}

	@Test
	void aNewCardEarnsAndUsesItsOwnCoupon() throws Exception {
		// The shared coupon is copied with position 5 changed to 2, so 2 stamps are enough to earn
		// it.
		String coupon = CardManageControllerTest.COUPON.replace("\"position\":\"5\"", "\"position\":\"2\"");
		// Registers a card request of type 2 for the demo store with that coupon, and keeps its
		// reqNo.
		String reqNo = read(mvc.perform(post("/fsc/manage/brandcard/requests", CardManageControllerTest.request("Tea card",
				",\"cardType\":\"2\",\"merchantId\":\"V0000010001000001\",\"cpiYn\":\"N\",\"coupons\":[" + coupon + "]"))), "reqNo");
		// the platform's approval makes the card of the request, its coupon at its position and its store's link
		String card = "S0001FSC" + unique();
		// Marks the request with status 2 and gives it the new card key.
		jdbc.update("UPDATE STAMP_CARD_REQ_INFO SET STAT_CD = '2', FUNC_KEY = ? WHERE REQ_NO = ?", card, reqNo);
		// Copies the request's card fields into a real card row under that key.
		jdbc.update("INSERT INTO STAMP_CARD_INFO (FUNC_KEY, SVC_CD, CARD_NM, BRND_ID, MCNT_ID, INTEG_OP_YN, EXP_DIV_CD, STAMP_ALL_CNT, BENEFIT_INFO, DAY_ACCU_LMT_YN,"
				+ " DAY_ACCU_PSB_CNT, CPI_YN, REQ_ID, TMPL_NO) SELECT FUNC_KEY, SVC_CD, CARD_NM, BRND_ID, MCNT_ID, INTEG_OP_YN, EXP_DIV_CD, STAMP_ALL_CNT, BENEFIT_INFO,"
				+ " DAY_ACCU_LMT_YN, DAY_ACCU_PSB_CNT, CPI_YN, REQ_ID, TMPL_NO FROM STAMP_CARD_REQ_INFO WHERE REQ_NO = ?", reqNo);
		// The coupon code is the card key plus "001", and its ISU_SEQ is the position from the
		// request (2).
		jdbc.update("INSERT INTO CPN_INFO (CPN_CD, FUNC_KEY, FUNC_CD, ISU_SEQ, CPN_NM, CPN_TYP_CD, CPN_DIV_CD, CPN_DESC, CPN_IMG_URL, CPN_IMG_DTL_URL, ISU_ST_DT, ISU_ST_TM,"
				+ " ISU_EN_DT, ISU_EN_TM, EXP_DAY_CALC_DIV_CD, EXP_DAY_CALC_VAL) SELECT CONCAT(?, '001'), ?, 'FSC', ISU_SEQ, CPN_NM, CPN_TYP_CD, CPN_DIV_CD, CPN_DESC,"
				+ " CPN_IMG_URL, CPN_IMG_DTL_URL, ISU_ST_DT, ISU_ST_TM, ISU_EN_DT, ISU_EN_TM, EXP_DAY_CALC_DIV_CD, EXP_DAY_CALC_VAL FROM STAMP_CARD_CPN_REQ_INFO WHERE REQ_NO = ?",
				card, card, reqNo);
		// Links the coupon to its card at the stamp count given by ISU_SEQ, so the second stamp
		// issues it.
		jdbc.update("INSERT INTO STAMP_CARD_CPN_ISU_INFO (FUNC_KEY, STAMP_PUB_CNT, CPN_CD) SELECT FUNC_KEY, ISU_SEQ, CPN_CD FROM CPN_INFO WHERE FUNC_KEY = ?", card);
		// Links the demo store to the new card so that stamping at the store is accepted.
		jdbc.update("INSERT INTO MCNT_FUNC_INFO (SVC_CD, MCNT_ID, FUNC_CD, FUNC_KEY, BRND_ID) VALUES ('S0001', 'V0000010001000001', 'FSC', ?, 'V0000010001')", card);
		stamps(",\"funckey\":\"" + card + "\"", 2);
		// Two stamps issued the card's own coupon, named Free tea as in the request.
		fpost("/coupon", "").andExpect(jsonPath("$.result.custCpnList[0].code").value(card + "001")).andExpect(jsonPath("$.result.custCpnList[0].name").value("Free tea"));
		// Using the coupon succeeds with resCd 0000 and names the new card.
		put("/coupon", ",\"issueNo\":\"" + coupon() + "\"" + STORE).andExpect(jsonPath("$.resCd").value("0000")).andExpect(jsonPath("$.result.funckey").value(card));
		// the demo store and service keep only their demo cards in use for the other tests
		jdbc.update("UPDATE STAMP_CARD_INFO SET CARD_USE_YN = 'N' WHERE FUNC_KEY = ?", card);
	}

	@Test
	void aSectionOfALaterCardIssueTakesNoStampOnceFull() throws Exception {
		// A new card key for a card of type 2 with 10 stamps and no daily limit.
		String card = "S0001FSC" + unique(), funckey = ",\"funckey\":\"" + card + "\"";
		jdbc.update("INSERT INTO STAMP_CARD_INFO (FUNC_KEY, SVC_CD, CARD_NM, BRND_ID, MCNT_ID, CARD_DIV_CD, STAMP_ALL_CNT, DAY_ACCU_LMT_YN)"
				+ " VALUES (?, 'S0001', 'Section card', 'V0000010001', 'V0000010001000001', '2', 10, 'N')", card);
		// Section 1 covers positions 1 to 2 and section 2 covers positions 3 to 4.
		jdbc.update("INSERT INTO STAMP_CARD_SEC_INFO (FUNC_KEY, SEC_SEQ_NO, SEC_ST_POS, SEC_EN_POS) VALUES (?, 1, 1, 2), (?, 2, 3, 4)", card, card);
		jdbc.update("INSERT INTO MCNT_FUNC_INFO (SVC_CD, MCNT_ID, FUNC_CD, FUNC_KEY, BRND_ID) VALUES ('S0001', 'V0000010001000001', 'FSC', ?, 'V0000010001')", card);
		try {
			// The detail call creates the customer's card row, which the next update relies on.
			detail(funckey).andExpect(status().isOk());
			// Sets ALL_CARD_ISU_CNT to 2 on the customer's card before stamping.
			jdbc.update("UPDATE CUST_STAMP_CARD_INFO SET ALL_CARD_ISU_CNT = 2 WHERE CUST_ID = ? AND FUNC_KEY = ?", id, card);
			// Two stamps fill section 2 and then two fill section 1, which spans positions 1 to 2,
			// so one more stamp in section 1 is refused with SC10.
			put("/addstamp/merchant", funckey + STORE + ",\"sno\":2,\"accuCnt\":2").andExpect(jsonPath("$.resCd").value("0000"));
			put("/addstamp/merchant", funckey + STORE + ",\"sno\":1,\"accuCnt\":2").andExpect(jsonPath("$.resCd").value("0000"));
			put("/addstamp/merchant", funckey + STORE + ",\"sno\":1,\"accuCnt\":1").andExpect(jsonPath("$.resCd").value("SC10"));
		} finally {
			// The finally block turns the card off even when an assertion fails.
			jdbc.update("UPDATE STAMP_CARD_INFO SET CARD_USE_YN = 'N' WHERE FUNC_KEY = ?", card);
		}
	}

	@Test
	void cancelCoupon() throws Exception {
		stamps(CARD1, 10);
		// Cancelling the only coupon empties the usable list.
		put("/coupon/cancel", CARD1 + ",\"issueNo\":\"" + coupon() + "\"").andExpect(status().isOk());
		fpost("/coupon", "").andExpect(jsonPath("$.result.custCpnList.length()").value(0));
	}

	@Test
	void dailylimit() throws Exception {
		commonService.registCustomer("DEMOKEY0001", id, "FSC");
		// With no stamps yet today, asking for 3 stamps on CARD2 fits its daily limit of 3.
		fpost("/stampcard/dailylimit", CARD2 + ",\"cnt\":3").andExpect(status().isOk());
	}

	@Test
	void addstampByToken() throws Exception {
		commonService.registCustomer("DEMOKEY0001", id, "FSC");
		// The token stands for one stamp, so the new card holds 1.
		put("/addstamp/token", CARD1 + ",\"token\":\"" + token() + "\"").andExpect(jsonPath("$.result.accuCount").value(1));
	}

	@Test
	void lossstampByToken() throws Exception {
		stamps(CARD1, 1);
		// A token removes the single stamp, down to 0.
		put("/lossstamp/token", CARD1 + ",\"token\":\"" + token() + "\"").andExpect(jsonPath("$.result.accuCount").value(0));
	}

	@Test
	void couponByToken() throws Exception {
		stamps(CARD1, 10);
		// Using the coupon by token reports stamp ST0001, and the coupon leaves the usable list.
		put("/coupon/token", ",\"issueNo\":\"" + coupon() + "\",\"token\":\"" + token() + "\"").andExpect(jsonPath("$.result.stamp").value("ST0001"));
		fpost("/coupon", "").andExpect(jsonPath("$.result.custCpnList.length()").value(0));
	}

	@Test
	void otpAccumulates() throws Exception {
		// aprvData joins the key, a value of 1, the customer id and the card with commas; the 2
		// stamps then show on the card through detail.
		put("/otp", STORE + ",\"manager\":\"manager@demo.test\",\"accuCnt\":2,\"aprvData\":\"DEMOKEY0001,1," + id + ",S0001FSC0001\"").andExpect(status().isOk());
		detail(CARD1).andExpect(jsonPath("$.result.accuCount").value(2));
	}

	@Test
	void simple() throws Exception {
		// For CARD2 the customer's card is reported as existing.
		fpost("/stampcard/simple", CARD2).andExpect(jsonPath("$.result.existYn").value("Y")).andExpect(jsonPath("$.result.key").value("S0001FSC0002"));
	}

	@Test
	void simplearray() throws Exception {
		String expired = "S0001FSC" + unique();
		// An ended card with an expiry date in the past; the lookup must still list both demo
		// cards.
		jdbc.update("INSERT INTO STAMP_CARD_INFO (FUNC_KEY, SVC_CD, CARD_NM, EXP_DIV_CD, DSN_EXP_DT, DSN_EXP_TM, STAMP_ALL_CNT) VALUES (?, 'S0001', 'Ended card', '1', '20000101', '0000', 10)", expired);
		try {
			fpost("/stampcard/simplearray", "").andExpect(jsonPath("$.result.functions[*].key").value(hasItems("S0001FSC0001", "S0001FSC0002")));
		} finally {
			// Turned off in finally so the extra card does not reach other tests.
			jdbc.update("UPDATE STAMP_CARD_INFO SET CARD_USE_YN = 'N' WHERE FUNC_KEY = ?", expired);
		}
		// The customer ends up holding exactly two cards.
		fpost("/stampcard/list", "").andExpect(jsonPath("$.result.custStampCardList.length()").value(2));
	}

	@Test
	void url() throws Exception {
		// The url key democard resolves to CARD1.
		fpost("/stampcard/url", ",\"urlkey\":\"democard\"").andExpect(jsonPath("$.result.funckey").value("S0001FSC0001"));
	}

	@Test
	void cpi() throws Exception {
		detail(CARD1);
		// After the detail call creates the card, sending the data NAME|Kim makes cpiCorrectYn Y.
		fpost("/stampcard/cpi", CARD1 + ",\"data\":\"NAME|Kim\"").andExpect(status().isOk());
		detail(CARD1).andExpect(jsonPath("$.result.cpiCorrectYn").value("Y"));
	}

	@Test
	void cpiIssue() throws Exception {
		// Turns the coupon on for CARD2's request DEMOFSCREQ0002 and sends an empty coupons list.
		String cpiOn = ",\"reqNo\":\"DEMOFSCREQ0002\",\"cpiYn\":\"Y\",\"cpiCd\":\"1\",\"cpiBenefitCd\":\"1\",\"cpiCpnNm\":\"Thanks\",\"cpiCpnImgUrl\":\"i\","
				+ "\"cpiCpnImgDtlUrl\":\"d\",\"cpiCpnValidType\":\"0\",\"coupons\":[]";
		mvc.perform(api(MockMvcRequestBuilders.put("/fsc/manage/brandcard/requests"), CardManageControllerTest.request("Demo store card", cpiOn)))
				.andExpect(status().isOk());
		// No coupon before the issue, one after it, and a second issue gets CP04.
		detail(CARD2).andExpect(jsonPath("$.result.custCpnCount").value(0));
		fpost("/stampcard/cpi/issue", CARD2).andExpect(status().isOk());
		detail(CARD2).andExpect(jsonPath("$.result.custCpnCount").value(1));
		fpost("/stampcard/cpi/issue", CARD2).andExpect(jsonPath("$.resCd").value("CP04"));
	}

	@Test
	void listByMerchant() throws Exception {
		// Both demo cards are listed for the demo store.
		fpost("/stampcard/list/mid", STORE).andExpect(jsonPath("$.result.functions[*].funcKey").value(hasItems("S0001FSC0001", "S0001FSC0002")));
	}

	@Test
	void aFullCardStartsItsNextIssueAndACancelGoesBack() throws Exception {
		// The 10th stamp fills the card and issues one coupon.
		stamps(CARD1, 10);
		detail(CARD1).andExpect(jsonPath("$.result.accuCount").value(10)).andExpect(jsonPath("$.result.custCpnCount").value(1));
		stamps(CARD1, 1);
		// The 11th stamp starts the next issue at accuCount 1, while allStampAccuCnt counts all
		// 11.
		detail(CARD1).andExpect(jsonPath("$.result.accuCount").value(1)).andExpect(jsonPath("$.result.allStampAccuCnt").value("11"));
		// Removing that stamp goes back to the full previous issue (10) and keeps its coupon.
		put("/lossstamp/merchant", CARD1 + STORE).andExpect(jsonPath("$.result.accuCount").value(10)).andExpect(jsonPath("$.result.custCpnCount").value(1));
		// the 10th stamp's coupon goes with it, unless it is used
		put("/coupon", ",\"issueNo\":\"" + coupon() + "\"" + STORE);
		// Once the 10th stamp's coupon has been used, removing the stamp gets SC07.
		put("/lossstamp/merchant", CARD1 + STORE).andExpect(jsonPath("$.resCd").value("SC07"));
	}

	@Test
	void stampsAreCancelledOnlyWhileThere() throws Exception {
		commonService.registCustomer("DEMOKEY0001", id, "FSC");
		// Registered but without CARD1, the removal gets SC05; after detail adds the card with 0
		// stamps it gets SC06.
		put("/lossstamp/merchant", CARD1 + STORE).andExpect(jsonPath("$.resCd").value("SC05"));
		detail(CARD1);
		put("/lossstamp/merchant", CARD1 + STORE).andExpect(jsonPath("$.resCd").value("SC06"));
	}

	@Test
	void theDailyLimitRefusesExtraStamps() throws Exception {
		stamps(CARD2, 3);
		// With CARD2's 3 daily stamps used, a cnt of 21 gets MO03 and a cnt of 1 gets SC04;
		// stamping once more answers HTTP 500 with SC04.
		fpost("/stampcard/dailylimit", CARD2 + ",\"cnt\":21").andExpect(jsonPath("$.resCd").value("MO03"));
		fpost("/stampcard/dailylimit", CARD2 + ",\"cnt\":1").andExpect(jsonPath("$.resCd").value("SC04"));
		put("/addstamp/merchant", CARD2 + STORE).andExpect(status().isInternalServerError()).andExpect(jsonPath("$.resCd").value("SC04"));
	}

	@Test
	void couponsAreIssuedByHandOnlyAsTheCardAllows() throws Exception {
		stamps(CARD2, 2);
		// CP0001 cannot be issued by hand on CARD2 (CP02) or on CARD1 (CP01).
		put("/coupon/issue", CARD2 + ",\"coupon\":\"CP0001\"").andExpect(jsonPath("$.resCd").value("CP02"));
		put("/coupon/issue", CARD1 + ",\"coupon\":\"CP0001\"").andExpect(jsonPath("$.resCd").value("CP01"));
		put("/coupon/issue", CARD2 + ",\"coupon\":\"CP0002\"");
		String issueNo = coupon();
		put("/coupon", ",\"issueNo\":\"" + issueNo + "\"" + STORE);
		// A coupon that has been used cannot be cancelled and gets SC07.
		put("/coupon/cancel", CARD2 + ",\"issueNo\":\"" + issueNo + "\"").andExpect(jsonPath("$.resCd").value("SC07"));
	}

	@Test
	void stampingNeedsAKnownCardAndMerchant() throws Exception {
		// A missing or unknown card gets SC03, a missing merchant gets P001, and a body without
		// the key gets C002.
		put("/addstamp/merchant", STORE).andExpect(jsonPath("$.resCd").value("SC03"));
		put("/addstamp/merchant", ",\"funckey\":\"S0001FSC9999\"" + STORE).andExpect(jsonPath("$.resCd").value("SC03"));
		put("/addstamp/merchant", CARD1).andExpect(jsonPath("$.resCd").value("P001"));
		mvc.perform(api(MockMvcRequestBuilders.put("/fsc/addstamp/merchant"), "{\"id\":\"" + id + "\"" + CARD1 + STORE + "}"))
				.andExpect(jsonPath("$.resCd").value("C002"));
	}
}
