/*
 * Tests the point function end to end through MockMvc. It covers cards; adding, using and
 * cancelling points by API, POS, administrator, stamp and OTP; the lists; and the shop accounts.
 * The builders j and with turn key-value lists into JSON bodies. card, add, use, pos, auth and
 * token each create one piece of state, and the tests chain them by passing transaction numbers
 * from one answer into the next request. In PK, an amount of 1000 adds 100 points. DEMOPOINT02
 * works in decimals and stops a POS waiting after 2 s. withStamp runs POS requests that wait for a
 * customer's stamp on another thread while this thread stamps the card.
 */
package com.sytadex.biz.point;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.sql.DataSource;

import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang.time.DateUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import com.jayway.jsonpath.JsonPath;
import com.sytadex.WebTestSupport;
import com.sytadex.biz.common.CommonService;

class PointControllerTest extends WebTestSupport {

	/**
	 * Demo service key, point program, shop, brand and store. SHOP is the trxShopId that the lists
	 * show as Demo Store, and MCNT is the store that admin jobs name.
	 */
	static final String KEY = "DEMOKEY0001", PK = "DEMOPOINT01", SHOP = "DEMO01", BRAND = "V0000010001", MCNT = "V0000010001000001";
	/**
	 * Stamp fields as alternating keys and values, ready to be joined with more pairs by with().
	 */
	static final String[] STAMP = {"eq", "EQ01", "s", "101", "p", "202", "c", "303"};

	@Autowired
	DataSource dataSource;

	@Autowired
	CommonService commonService;

	/** {"k":"v",...} of alternating keys and values. */
	static String j(String... kv) {
		// j("a","1","b","2") gives {"a":"1","b":"2"}, and no pairs give {}. Every value is written
		// as a string with no escaping, so keys and values must not contain quotes or backslashes.
		// An odd count throws at kv[i + 1].
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < kv.length; i += 2) {
			sb.append(i == 0 ? "" : ",").append('"').append(kv[i]).append("\":\"").append(kv[i + 1]).append('"');
		}
		return sb.append('}').toString();
	}

	static String[] with(String[] a, String... b) {
		// with({"a","1"}, "b","2") gives {"a","1","b","2"}. The array a is not changed, so STAMP
		// and the arrays from pos() can be reused.
		String[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	/**
	 * Sends the pairs as one JSON body through the base class's post helper.
	 */
	ResultActions call(String path, String... kv) throws Exception {
		return mvc.perform(post(path, j(kv)));
	}

	ResultActions get(String path) throws Exception {
		// Reads go out as GET with the base class's client Authorization header and ask for JSON.
		return mvc.perform(MockMvcRequestBuilders.get(path).header("Authorization", CLIENT).accept("application/json"));
	}

	protected static String read(ResultActions r, String path) throws Exception {
		// The cast makes the Object overload of String.valueOf apply, so a number or null from the
		// JSON becomes text ("9", "null") instead of being cast to char[].
		return String.valueOf((Object) JsonPath.read(r.andReturn().getResponse().getContentAsString(), path));
	}

	ResultActions code(ResultActions r, String resCd) throws Exception {
		return r.andExpect(jsonPath("$.resCd").value(resCd));
	}

	/** A new customer's card of a point program: {cardNo, cardKey}. */
	String[] card(String pointKey) throws Exception {
		// Each call uses a new random customer id, so the card is always new. Tests pass cardNo
		// (index 0) to POS, admin-use and stamp-cancel jobs, and cardKey (index 1) to the rest.
		ResultActions r = call("/fpt/points", "key", KEY, "pointKey", pointKey, "id", "pt-" + UUID.randomUUID());
		return new String[] {read(r, "$.result.cardNo"), read(r, "$.result.cardKey")};
	}

	/** Adds points for an amount at the demo store through the API; answers the transaction number. */
	String add(String cardKey, String amount) throws Exception {
		return read(call("/fpt/points/add", "cardKey", cardKey, "trxShopId", SHOP, "amount", amount), "$.result.trxNo");
	}

	/**
	 * Spends points from the card at the demo shop through the API and answers the transaction
	 * number that cancels refer to.
	 */
	String use(String cardKey, String point) throws Exception {
		return read(call("/fpt/points/usepoint", "cardKey", cardKey, "trxShopId", SHOP, "point", point), "$.result.trxNo");
	}

	/**
	 * Balances are compared as strings: "100" in PK, "3.0" in DEMOPOINT02.
	 */
	ResultActions points(String cardKey, String points) throws Exception {
		return get("/fpt/points/" + cardKey).andExpect(jsonPath("$.result.points").value(points));
	}

	/** A new shop's POS of the program, registered to the demo store by its stamp: {pointKey, shopId, posNo} pairs. */
	String[] pos(String pointKey) throws Exception {
		// The random shop id makes a new shop each time. The returned pairs leave out stampNo, so
		// with() can add job fields to them.
		String[] pos = {"key", KEY, "pointKey", pointKey, "shopId", "SH" + UUID.randomUUID().toString().substring(0, 8), "posNo", "POS1"};
		// ST0001 links the shop to the demo store, and any answer other than 0000 fails the test
		// here.
		code(call("/fpt/points/equip", with(pos, "stampNo", "ST0001")), "0000");
		return pos;
	}

	ResultActions stamp(String cardKey) throws Exception {
		// Sends the demo stamp for the card. withStamp treats any answer other than 0000 as "no
		// waiting request completed yet".
		return call("/fpt/points/stamp", with(STAMP, "key", KEY, "cardKey", cardKey));
	}

	/** Calls a POS job that waits for the customer's stamp, and stamps the card until the waiting request is taken. */
	ResultActions withStamp(String cardKey, String path, String... kv) throws Exception {
		// The POS call blocks until the card is stamped or the wait ends, so it runs on the common
		// pool while this thread stamps. A failure inside is wrapped and comes back from get() as
		// an ExecutionException.
		CompletableFuture<ResultActions> shop = CompletableFuture.supplyAsync(() -> {
			try {
				return call(path, kv);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// Stamps at most 50 times, 200 ms apart (about 10 s in all), and stops at the first 0000.
		// The bound is checked before stamping, so no extra stamp follows the one that succeeded.
		for (int i = 0; i < 50 && !"0000".equals(read(stamp(cardKey), "$.resCd")); i++) {
			Thread.sleep(200);
		}
		// Waits for the POS answer and returns it unchecked, even if no stamp succeeded.
		return shop.get();
	}

	String token() throws Exception {
		// Signs in as the demo manager's shop account, so requests made with this token belong to
		// the demo store.
		return read(call("/fpt/points/account/signin", "key", KEY, "id", "manager@demo.test", "pwd", "demo1234"), "$.result.sessionToken");
	}

	/** The demo store's request, made with its session token, that the customer's stamp or OTP completes. */
	String auth(String token, String trx, String point, String... more) throws Exception {
		// trx names the kind of request; DA, DU, CU and CA are used here. The request waits until
		// a stamp or OTP on a card completes it.
		return read(call("/fpt/points/auth", with(new String[] {"key", KEY, "token", token, "pointKey", PK, "trx", trx, "point", point}, more)),
				"$.result.authNo");
	}

	/******************** card ********************/

	@Test
	void checksDuplicateCard() throws Exception {
		String id = "pt-" + UUID.randomUUID();
		// Before a card exists, the check answers N; afterwards it answers Y with the card's
		// number.
		call("/fpt/points/duplication", "key", KEY, "pointKey", PK, "id", id).andExpect(jsonPath("$.result.dup").value("N"));
		String cardNo = read(call("/fpt/points", "key", KEY, "pointKey", PK, "id", id), "$.result.cardNo");
		call("/fpt/points/duplication", "key", KEY, "pointKey", PK, "id", id).andExpect(jsonPath("$.result.dup").value("Y"))
				.andExpect(jsonPath("$.result.cardNo").value(cardNo));
	}

	@Test
	void generatesAndReadsCard() throws Exception {
		// A new card reads back with its card number, 0 points and status 1.
		String[] card = card(PK);
		get("/fpt/points/" + card[1]).andExpect(jsonPath("$.result.cardNo").value(card[0])).andExpect(jsonPath("$.result.points").value("0"))
				.andExpect(jsonPath("$.result.status").value("1"));
	}

	@Test
	void discardsCard() throws Exception {
		String[] card = card(PK);
		add(card[1], "1000");
		// DELETE goes through the api() wrapper. A card that holds points can still be discarded,
		// and reading it afterwards answers PT17.
		code(mvc.perform(api(MockMvcRequestBuilders.delete("/fpt/points"), j("cardKey", card[1]))), "0000");
		code(get("/fpt/points/" + card[1]), "PT17");
	}

	/******************** add ********************/

	@Test
	void addsByApiAndListsAdds() throws Exception {
		String[] card = card(PK);
		// An amount of 1000 adds 100 points, and the add list shows the shop's store name.
		call("/fpt/points/add", "cardKey", card[1], "trxShopId", SHOP, "amount", "1000").andExpect(jsonPath("$.result.add").value("100"))
				.andExpect(jsonPath("$.result.points").value("100"));
		get("/fpt/points/add/" + card[1]).andExpect(jsonPath("$.result.list[0].point").value("100"))
				.andExpect(jsonPath("$.result.list[0].merchant").value("Demo Store"));
	}

	@Test
	void addsByPos() throws Exception {
		String[] card = card(PK);
		// The POS names the card by cardNo, not cardKey; an amount of 2000 adds 200.
		call("/fpt/points/add/pos", with(pos(PK), "cardNo", card[0], "amount", "2000", "posTrxNo", "T1"))
				.andExpect(jsonPath("$.result.add").value("200")).andExpect(jsonPath("$.result.points").value("200"));
	}

	@Test
	void addsByPosAfterCustomerStamp() throws Exception {
		String[] card = card(PK);
		// 1500 adds 150 once a stamp in withStamp completes the POS's waiting request.
		withStamp(card[1], "/fpt/points/add/posstamp", with(pos(PK), "posTrxNo", "T1", "amount", "1500"))
				.andExpect(jsonPath("$.result.add").value("150")).andExpect(jsonPath("$.result.points").value("150"));
	}

	@Test
	void addsByAdminAndPoint() throws Exception {
		String[] card = card(PK);
		// The admin add names a brand and store instead of a shop. add/point takes points, not an
		// amount, so 50 + 70 leaves 120.
		call("/fpt/points/add/admin", "cardKey", card[1], "brand", BRAND, "merchant", MCNT, "point", "50")
				.andExpect(jsonPath("$.result.add").value("50"));
		call("/fpt/points/add/point", "cardKey", card[1], "trxShopId", SHOP, "point", "70").andExpect(jsonPath("$.result.add").value("70"))
				.andExpect(jsonPath("$.result.points").value("120"));
	}

	/** The stamp-only jobs each complete the store's waiting request of their kind. */
	@Test
	void stampOnlyJobsCompleteRequests() throws Exception {
		String[] card = card(PK);
		String token = token();
		// Each store request is registered before the stamp job that completes it. The stamp jobs
		// carry only the stamp fields and the card.
		auth(token, "DA", "1000");
		// The DA request for 1000 adds 100.
		String addTrx = read(call("/fpt/points/add/stamp", with(STAMP, "key", KEY, "cardKey", card[1])).andExpect(jsonPath("$.result.add").value("100")),
				"$.result.trxNo");
		auth(token, "DU", "30");
		// The DU request for 30 leaves 100 - 30 = 70.
		String useTrx = read(call("/fpt/points/use/stamp", with(STAMP, "key", KEY, "cardKey", card[1])), "$.result.trxNo");
		points(card[1], "70");
		auth(token, "CU", "0", "reqTrxNo", useTrx);
		// CU names the use by reqTrxNo. This cancel finds the card by cardNo and the card's
		// function key, and returns the 30.
		code(call("/fpt/points/usecancel/stamp", with(STAMP, "key", KEY, "cardNo", card[0], "funcKey", "S0001FPT0001")), "0000");
		points(card[1], "100");
		auth(token, "CA", "0", "reqTrxNo", addTrx);
		// CA names the add, and cancelling it removes the 100, leaving 0.
		code(call("/fpt/points/addcancel/stamp", with(STAMP, "key", KEY, "cardKey", card[1])), "0000");
		points(card[1], "0");
	}

	/******************** add cancel ********************/

	@Test
	void cancelsAddByApiAndAdmin() throws Exception {
		String[] card = card(PK);
		// The cancel names the add by orgTrxNo with the same amount. The next add of 2000 leaves
		// 200, which shows the first add was fully reversed.
		code(call("/fpt/points/addcancel", "cardKey", card[1], "trxShopId", SHOP, "orgTrxNo", add(card[1], "1000"), "amount", "1000"), "0000");
		String trxNo = add(card[1], "2000");
		points(card[1], "200");
		// The admin cancel needs only the transaction and the store.
		call("/fpt/points/addcancel/admin", "orgTrxNo", trxNo, "merchant", MCNT).andExpect(jsonPath("$.result.points").value("0"));
	}

	@Test
	void cancelsAddByPos() throws Exception {
		String[] card = card(PK);
		String[] pos = pos(PK);
		call("/fpt/points/add/pos", with(pos, "cardNo", card[0], "amount", "2000", "posTrxNo", "A1"));
		// The cancel has its own POS transaction number, A2, and names the add by A1.
		code(call("/fpt/points/addcancel/pos", with(pos, "posTrxNo", "A2", "orgPosTrxNo", "A1", "amount", "2000")), "0000");
		points(card[1], "0");
	}

	@Test
	void cancelsAddByPoint() throws Exception {
		String[] card = card(PK);
		String trxNo = read(call("/fpt/points/add/point", "cardKey", card[1], "trxShopId", SHOP, "point", "70"), "$.result.trxNo");
		call("/fpt/points/addcancel/point", "cardKey", card[1], "trxShopId", SHOP, "orgTrxNo", trxNo, "point", "70")
				.andExpect(jsonPath("$.result.points").value("0"));
	}

	/******************** use ********************/

	@Test
	void usesByApiAndListsUses() throws Exception {
		String[] card = card(PK);
		add(card[1], "1000");
		// 100 points less the 30 used leaves 70.
		code(call("/fpt/points/usepoint", "cardKey", card[1], "trxShopId", SHOP, "point", "30"), "0000");
		points(card[1], "70");
		get("/fpt/points/use/" + card[1]).andExpect(jsonPath("$.result.list[0].point").value("30"))
				.andExpect(jsonPath("$.result.list[0].merchant").value("Demo Store"));
	}

	/** A POS's pre-use answers the points that its use then takes (DEMOPOINT02: half the amount), or the use's refusal. */
	@Test
	void usesByPosWhatPreUseAnswers() throws Exception {
		String[] card = card("DEMOPOINT02");
		String[] pos = pos("DEMOPOINT02");
		add(card[1], "5000");
		// An amount of 9 on DEMOPOINT02 answers 4.5 points to use and 4.5 off. trxAmt comes back
		// as a number, the rest as strings.
		call("/fpt/points/preuse/pos", with(pos, "cardNo", card[0], "amount", "9")).andExpect(jsonPath("$.result.trxAmt").value(9))
				.andExpect(jsonPath("$.result.usePoint").value("4.5")).andExpect(jsonPath("$.result.dcAmt").value("4.5"));
		code(call("/fpt/points/usepoint/pos", with(pos, "cardNo", card[0], "posTrxNo", "U1", "point", "4.5")), "0000");
		// The earlier 5000 must have added 7.5, since 7.5 - 4.5 leaves this 3.0. Now the same
		// pre-use and use, each needing 4.5, are refused with PT10.
		points(card[1], "3.0");
		code(call("/fpt/points/preuse/pos", with(pos, "cardNo", card[0], "amount", "9")), "PT10");
		code(call("/fpt/points/usepoint/pos", with(pos, "cardNo", card[0], "posTrxNo", "U2", "point", "4.5")), "PT10");
	}

	@Test
	void usesByPosAfterCustomerStamp() throws Exception {
		String[] card = card(PK);
		add(card[1], "1000");
		// Of 100 points, 40 are used at the POS after the stamp, leaving 60.
		withStamp(card[1], "/fpt/points/use/posstamp", with(pos(PK), "posTrxNo", "U1", "amount", "40"))
				.andExpect(jsonPath("$.result.usePoint").value("40")).andExpect(jsonPath("$.result.dcAmt").value("40"));
		points(card[1], "60");
	}

	@Test
	void usesByAdmin() throws Exception {
		String[] card = card(PK);
		add(card[1], "1000");
		// The admin use names the card by cardNo; 100 - 25 leaves 75.
		call("/fpt/points/use/admin", "cardNo", card[0], "brand", BRAND, "merchant", MCNT, "point", "25")
				.andExpect(jsonPath("$.result.points").value("75"));
	}

	/******************** use cancel ********************/

	@Test
	void cancelsUseByApiAndAdmin() throws Exception {
		String[] card = card(PK);
		add(card[1], "1000");
		// The use is made inside the call and cancelled by orgTrxNo with the same points, bringing
		// 70 back to 100.
		code(call("/fpt/points/usecancel", "cardKey", card[1], "trxShopId", SHOP, "orgTrxNo", use(card[1], "30"), "point", "30"), "0000");
		points(card[1], "100");
		// A second use of 40, cancelled by the admin, also leaves 100.
		call("/fpt/points/usecancel/admin", "orgTrxNo", use(card[1], "40"), "merchant", MCNT).andExpect(jsonPath("$.result.points").value("100"));
	}

	@Test
	void cancelsUseByPos() throws Exception {
		String[] card = card(PK);
		String[] pos = pos(PK);
		add(card[1], "1000");
		call("/fpt/points/usepoint/pos", with(pos, "cardNo", card[0], "posTrxNo", "U1", "point", "20"));
		// The cancel has its own POS number, U2, and names the use by U1.
		code(call("/fpt/points/usecancel/pos", with(pos, "posTrxNo", "U2", "orgPosTrxNo", "U1", "point", "20")), "0000");
		points(card[1], "100");
	}

	/******************** lists ********************/

	@Test
	void listsExpiringPoints() throws Exception {
		String[] card = card(PK);
		add(card[1], "1000");
		// The test expects the add to expire twelve months from today, in yyyyMMdd form.
		String expiry = DateFormatUtils.format(DateUtils.addMonths(new Date(), 12), "yyyyMMdd");
		get("/fpt/points/expiring/" + card[1]).andExpect(jsonPath("$.result.list[0].expiringPoint").value("100"))
				.andExpect(jsonPath("$.result.list[0].expiringDate").value(expiry));
	}

	/** Points past their expiry date are extinguished when the card is next read. */
	@Test
	void extinguishesExpiredPoints() throws Exception {
		String[] card = card(PK);
		// Moving the add's expiry to a past date makes the next read extinguish its 100 points.
		new JdbcTemplate(dataSource).update("UPDATE POINT_ACCU_TRX_HIS SET EXPIRE_DT = '20000101' WHERE TRX_NO = ?", add(card[1], "1000"));
		get("/fpt/points/extinguished/" + card[1]).andExpect(jsonPath("$.result.points").value("0"))
				.andExpect(jsonPath("$.result.extinctPoints").value("100")).andExpect(jsonPath("$.result.list[0].point").value("100"));
	}

	@Test
	void listsTransactions() throws Exception {
		String[] card = card(PK);
		add(card[1], "1000");
		use(card[1], "30");
		// Newest first: the use (DU, "-") comes before the add ("+").
		call("/fpt/points/list", "cardKey", card[1]).andExpect(jsonPath("$.result.list[0].type").value("DU"))
				.andExpect(jsonPath("$.result.list[0].sign").value("-")).andExpect(jsonPath("$.result.list[1].sign").value("+"));
	}

	/** Adds, uses and transactions at a store that the platform registered name the store. */
	@Test
	void listsNameStoreRegisteredOnPlatform() throws Exception {
		// A new store id under the demo brand, registered through CommonService with the FPT
		// client rather than through HTTP.
		String store = BRAND + unique().substring(0, 6);
		commonService.registMerchant(Map.of("key", KEY, "brand", BRAND, "merchant", store, "name", "Platform Store", "divide", "1"),
				commonService.getClientInfoByFunction("FPT"));
		String[] card = card(PK);
		call("/fpt/points/add/admin", "cardKey", card[1], "brand", BRAND, "merchant", store, "point", "50");
		call("/fpt/points/use/admin", "cardNo", card[0], "brand", BRAND, "merchant", store, "point", "20");
		get("/fpt/points/add/" + card[1]).andExpect(jsonPath("$.result.list[0].merchant").value("Platform Store"));
		get("/fpt/points/use/" + card[1]).andExpect(jsonPath("$.result.list[0].merchant").value("Platform Store"));
		// The add list, the use list and the transaction list all show the registered name.
		call("/fpt/points/list", "cardKey", card[1]).andExpect(jsonPath("$.result.list[0].merchant").value("Platform Store"));
	}

	/******************** shop requests, stamp and OTP ********************/

	/** A POS registers with a stamp that the store's manager registered on the manager screens. */
	@Test
	void equipsWithStampTheManagerRegistered() throws Exception {
		// The manager login body is built by j as well.
		String token = read(call("/mng/login/loginProcess", "id", "manager@demo.test", "pwd", "demo1234"), "$.result.sessionToken");
		String stampNo = "PS" + unique();
		// The stamp is registered on the manager screens with a new number, so the point side has
		// not seen it before.
		code(call("/mng/stamp/stamp_insert", "token", token, "stampno", stampNo, "eq", "EQ09", "version", "1", "s", "1", "p", "2", "c", "3"), "0000");
		// A new shop registers with that stamp and is accepted.
		code(call("/fpt/points/equip", "key", KEY, "pointKey", PK, "shopId", "SH" + unique(), "posNo", "POS1", "stampNo", stampNo), "0000");
	}

	@Test
	void registersAuthAndReadsResultAfterStamp() throws Exception {
		String[] card = card(PK);
		String authNo = auth(token(), "DA", "1000");
		// Before any stamp, the request is still open: authYn is N and the kind is DA.
		call("/fpt/points/auth/result", "authNo", authNo).andExpect(jsonPath("$.result.authYn").value("N"))
				.andExpect(jsonPath("$.result.trxDiv").value("DA"));
		// The stamp completes the DA request for 1000, adding 100 points, and names the store.
		stamp(card[1]).andExpect(jsonPath("$.result.p").value("100")).andExpect(jsonPath("$.result.points").value("100"))
				.andExpect(jsonPath("$.result.shopNm").value("Demo Store"));
		call("/fpt/points/auth/result", "authNo", authNo).andExpect(jsonPath("$.result.authYn").value("Y"));
	}

	/** A stamp completes the store's waiting request of each kind. */
	@Test
	void stampCompletesUseAndCancels() throws Exception {
		String[] card = card(PK);
		String token = token();
		// Each stamp below completes only the request registered just before it.
		String addTrx = add(card[1], "1000");
		auth(token, "DU", "30");
		// DU for 30 leaves 70.
		String useTrx = read(stamp(card[1]).andExpect(jsonPath("$.result.trxDiv").value("DU")).andExpect(jsonPath("$.result.points").value("70")),
				"$.result.trxNo");
		auth(token, "CU", "0", "reqTrxNo", useTrx);
		// CU returns the 30 (p 30), leaving 100.
		stamp(card[1]).andExpect(jsonPath("$.result.p").value("30")).andExpect(jsonPath("$.result.points").value("100"));
		auth(token, "CA", "0", "reqTrxNo", addTrx);
		// CA removes the 100 that was added, leaving 0.
		stamp(card[1]).andExpect(jsonPath("$.result.trxDiv").value("CA")).andExpect(jsonPath("$.result.points").value("0"));
	}

	@Test
	void otpCompletesRequestAndShowsIt() throws Exception {
		String[] card = card(PK);
		auth(token(), "DA", "500");
		// A PUT to /fpt/otp with aprvData made of the service key and cardKey, plus the store,
		// completes the waiting DA request for 500 and adds 50 points.
		code(mvc.perform(api(MockMvcRequestBuilders.put("/fpt/otp"), j("aprvData", KEY + "," + card[1], "merchant", MCNT))), "0000");
		get("/fpt/otp/" + card[1]).andExpect(jsonPath("$.result.trxDiv").value("DA")).andExpect(jsonPath("$.result.p").value("50"))
				.andExpect(jsonPath("$.result.shopNm").value("Demo Store")).andExpect(jsonPath("$.result.points").value("50"));
	}

	@Test
	void posConfirmsCustomerOtp() throws Exception {
		String[] card = card(PK);
		String[] pos = pos(PK);
		auth(token(), "DA", "300");
		// The OTP is issued through the manager main job, with aprvData naming the card.
		String otp = read(call("/mng/main/otp_issue", "key", KEY, "funcCd", "FPT", "aprvData", KEY + "," + card[1]), "$.result.otp");
		// The POS's confirmation completes the DA request for 300, adding 30 points.
		call("/fpt/otp/confirm/pos", with(pos, "otp", otp)).andExpect(jsonPath("$.result.trxDiv").value("DA"))
				.andExpect(jsonPath("$.result.p").value("30"));
		points(card[1], "30");
		// Once used, the same OTP is refused with MO01.
		code(call("/fpt/otp/confirm/pos", with(pos, "otp", otp)), "MO01");
	}

	/******************** shop accounts ********************/

	@Test
	void signsInAndAutoSignsIn() throws Exception {
		// auto yes adds an autoSigninToken to the answer, with the demo store as the shop.
		ResultActions r = call("/fpt/points/account/signin", "key", KEY, "id", "manager@demo.test", "pwd", "demo1234", "auto", "yes")
				.andExpect(jsonPath("$.result.shopId").value(MCNT)).andExpect(jsonPath("$.result.shopName").value("Demo Store"));
		// The auto token alone signs in again, giving the same shop and a session token.
		call("/fpt/points/account/autosignin", "key", KEY, "autoSigninToken", read(r, "$.result.autoSigninToken"))
				.andExpect(jsonPath("$.result.shopId").value(MCNT)).andExpect(jsonPath("$.result.sessionToken").isNotEmpty());
	}

	@Test
	void resetsPasswordByMail() throws Exception {
		code(call("/fpt/points/account/resetpwd/mail", "key", KEY, "id", "manager@demo.test"), "0000");
		// Reads every mail held by the mail service on port 8090 and keeps the unused ATN mails
		// sent to the demo manager.
		String mails = new String(new URL("http://127.0.0.1:8090/cms/mails").openStream().readAllBytes(), "UTF-8");
		List<String> seqs = JsonPath.read(mails, "$.result.mails[?(@.id == 'manager@demo.test' && @.type == 'ATN' && @.used == 'N')].sendSeq");
		String authNo = seqs.get(seqs.size() - 1);
		// Sets the password the other tests sign in with, so the demo account keeps working. The
		// same authNo is refused with MG06 the second time.
		code(call("/fpt/points/account/resetpwd/auth", "key", KEY, "authNo", authNo, "pwd", "demo1234"), "0000");
		code(call("/fpt/points/account/resetpwd/auth", "key", KEY, "authNo", authNo, "pwd", "demo1234"), "MG06");
	}

	/******************** rules and error paths ********************/

	@Test
	void refusesDuplicateCardAndMissingId() throws Exception {
		String id = "pt-" + UUID.randomUUID();
		call("/fpt/points", "key", KEY, "pointKey", PK, "id", id);
		// A second card for the same customer and program answers PT01, and a duplication check
		// without an id answers P005.
		code(call("/fpt/points", "key", KEY, "pointKey", PK, "id", id), "PT01");
		code(call("/fpt/points/duplication", "key", KEY, "pointKey", PK), "P005");
	}

	@Test
	void calculatesPointsByBrandRule() throws Exception {
		String[] card = card(PK);
		// 20000 adds 1000, and 1009 adds 100, so the 9 above 1000 earns nothing.
		call("/fpt/points/add", "cardKey", card[1], "trxShopId", SHOP, "amount", "20000").andExpect(jsonPath("$.result.add").value("1000"));
		call("/fpt/points/add", "cardKey", card[1], "trxShopId", SHOP, "amount", "1009").andExpect(jsonPath("$.result.add").value("100"));
		String[] fixed = card("DEMOPOINT02");
		// DEMOPOINT02 gives 3.0 for 2500, and using 1.5 leaves 1.5.
		call("/fpt/points/add", "cardKey", fixed[1], "trxShopId", SHOP, "amount", "2500").andExpect(jsonPath("$.result.add").value("3.0"));
		use(fixed[1], "1.5");
		points(fixed[1], "1.5");
	}

	@Test
	void limitsDailyAccumulations() throws Exception {
		String[] card = card(PK);
		// Five admin adds of 1 point each; their answers are not checked.
		for (int i = 0; i < 5; i++) {
			call("/fpt/points/add/admin", "cardKey", card[1], "brand", BRAND, "merchant", MCNT, "point", "1");
		}
		// The sixth add answers PT24. An unknown brand answers PT03 instead, even though the limit
		// has been reached.
		code(call("/fpt/points/add/admin", "cardKey", card[1], "brand", BRAND, "merchant", MCNT, "point", "1"), "PT24");
		code(call("/fpt/points/add/admin", "cardKey", card[1], "brand", "V9999999999", "merchant", MCNT, "point", "1"), "PT03");
	}

	@Test
	void refusesUseBeyondBalanceOrBelowMinimum() throws Exception {
		String[] card = card(PK);
		add(card[1], "1000");
		// The balance is 100: using 101 is refused with PT10, and using 5 with PT11 as below the
		// minimum.
		code(call("/fpt/points/usepoint", "cardKey", card[1], "trxShopId", SHOP, "point", "101"), "PT10");
		code(call("/fpt/points/usepoint", "cardKey", card[1], "trxShopId", SHOP, "point", "5"), "PT11");
	}

	/** Uses spend the oldest accumulation first; a used accumulation can't be cancelled until the use is. */
	@Test
	void usesOldestFirstAndGuardsCancels() throws Exception {
		// first adds 100 and second adds 50. The use of 30 takes from first, leaving 120.
		String[] card = card(PK);
		String first = add(card[1], "1000");
		String second = add(card[1], "500");
		String useTrx = use(card[1], "30");
		// Cancelling a use as an add, or an add as a use, answers PT12.
		code(call("/fpt/points/addcancel/admin", "orgTrxNo", useTrx, "merchant", MCNT), "PT12");
		code(call("/fpt/points/usecancel/admin", "orgTrxNo", first, "merchant", MCNT), "PT12");
		// second was not touched by the use, so it can be cancelled: 120 - 50 = 70.
		code(call("/fpt/points/addcancel/admin", "orgTrxNo", second, "merchant", MCNT), "0000");
		// first was partly spent, so it cannot be cancelled and answers PT14.
		code(call("/fpt/points/addcancel/admin", "orgTrxNo", first, "merchant", MCNT), "PT14");
		// Cancelling the use returns 30 (giving 100), and a second cancel of the same use answers
		// PT13.
		code(call("/fpt/points/usecancel/admin", "orgTrxNo", useTrx, "merchant", MCNT), "0000");
		code(call("/fpt/points/usecancel/admin", "orgTrxNo", useTrx, "merchant", MCNT), "PT13");
		// An amount other than the add's 1000 answers PT15. The balance stays 100, which is
		// first's points.
		code(call("/fpt/points/addcancel", "cardKey", card[1], "trxShopId", SHOP, "orgTrxNo", first, "amount", "999"), "PT15");
		points(card[1], "100");
	}

	@Test
	void failsWithoutShopOrCustomer() throws Exception {
		// An unknown session token answers MG01.
		code(call("/fpt/points/auth", "key", KEY, "token", "NOTOKEN", "pointKey", PK, "trx", "DA", "point", "1"), "MG01");
		// Without a key and with an unknown stamp, equip answers PT20.
		code(call("/fpt/points/equip", "pointKey", PK, "shopId", "X", "posNo", "1", "stampNo", "NOSTAMP"), "PT20");
		// card(PK) runs first and succeeds. Shop X was never equipped, so the add answers PT21.
		code(call("/fpt/points/add/pos", "pointKey", PK, "shopId", "X", "posNo", "1", "cardNo", card(PK)[0], "amount", "1"), "PT21");
		// An unknown card key answers PT02.
		code(get("/fpt/points/NOCARD"), "PT02");
	}

	/** A POS waits the program's AUTH_WAIT_SEC (2 s for DEMOPOINT02) for the customer's stamp. */
	@Test
	void posStopsWaitingForStamp() throws Exception {
		// Nobody stamps, so after the program's wait the POS gives up with PT22.
		code(call("/fpt/points/add/posstamp", with(pos("DEMOPOINT02"), "posTrxNo", "T1", "amount", "1000")), "PT22");
	}
}
