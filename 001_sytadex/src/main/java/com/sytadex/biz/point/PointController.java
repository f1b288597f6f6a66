/*
 * Exposes the /fpt point-card HTTP endpoints: issuing, reading and discarding cards; adding,
 * cancelling and using points; listing history; registering and polling transaction
 * authorisations; running OTP transactions; and merchant account sign-in. Each handler receives
 * request values as a TAData built by @RequestParams, or a cardKey path variable. It resolves the
 * service, card and merchant through CommonService, MainService, ManagerService and PointService,
 * copies the resolved brand and merchant into params, and then calls a PointService operation with
 * a channel code: "1" from the API handlers, "2" stamp, "3" admin, "4" OTP, "5" POS and "6" the
 * point API. Results go back as Model attributes, with point values formatted by convertPoints.
 * The POS-with-stamp handlers register an authorisation and then block the request while polling
 * it until AUTH_YN becomes Y or the wait time runs out.
 */
package com.sytadex.biz.point;

import com.sytadex.biz.common.CommonService;
import com.sytadex.biz.manager.MainService;
import com.sytadex.biz.manager.ManagerService;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.resolver.RequestParams;
import com.sytadex.common.util.TAData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Every handler returns void, so callers see results only as the Model attributes it adds or as a
 * ComBizException carrying an error code.
 */
@Controller
@RequestMapping("/fpt")
public class PointController {
	
	private static final Logger logger = LoggerFactory.getLogger(PointController.class);
	
	/**
	 * Performs the card, point, equipment and trx-auth operations; most of its point methods take
	 * the card record, the enriched params and a channel code string.
	 */
	@Autowired
	PointService pointService;
	
	/**
	 * Used for service-key checks, customer registration, stamp certification and merchant
	 * lookups, each scoped to the "FPT" service type.
	 */
	@Autowired
	CommonService commonService;
	
	/**
	 * Used only for OTP issuance lookup and recording the merchant on an OTP issuance.
	 */
	@Autowired
	MainService mainService;
	
	/**
	 * Used for session tokens, account sign-in, password-reset mail and password change.
	 */
	@Autowired
	ManagerService managerService;
	
	/******************** Point Card *********************/
	
	/**
	 * POST /fpt/points/duplication
	 */
	@RequestMapping(value = "/points/duplication", method = RequestMethod.POST)
	public void checkDup(@RequestParams TAData params, Model model) throws Exception {
		// service check
		commonService.checkService(params.getString("key"), "FPT");
		
		// id check
		if (StringUtils.isBlank(params.getString("id"))) {
			// A blank id is rejected here, before PointService is reached; the service check on
			// the line above ignores its returned record.
			logger.error("id is required.");
			throw new ComBizException("P005");
		}
		// pointKey is passed through unchecked, and the service writes its answer straight into
		// the model.
		pointService.checkDup(params.getString("pointKey"), params.getString("id"), model);
	}
	
	/**
	 * POST /fpt/points
	 */
	@RequestMapping(value = "/points", method = RequestMethod.POST)
	public void generatePointCard(@RequestParams TAData params, Model model) {
		// The same key is used for the service check and for customer registration, so both refer
		// to one service.
		String key = params.getString("key");
		// service check
		TAData service = commonService.checkService(key, "FPT");
		
		// id check
		if (StringUtils.isBlank(params.getString("id"))) {
			logger.error("id is required.");
			throw new ComBizException("P005");
		}
		
		// customer check
		String custId = params.getString("id");
		// The customer is registered before the card is generated, so the card is never issued for
		// an unregistered customer id.
		String dup = commonService.duplicateCheckCustomer(key, custId, "FPT");
		// Registration happens only when the check returns exactly "N"; any other value, including
		// null, skips it.
		if (StringUtils.equals(dup, "N")) {
			commonService.registCustomer(key, custId, "FPT");
		}
		
		// generate point card
		TAData results = pointService.generatePointCard(service, params);
		
		// pointCardRandomKey is returned as cardKey, and the GET, DELETE and listing endpoints
		// later identify the card by it rather than by card number.
		String pointCardNo = results.getString("pointCardNo");
		String pointCardRandomKey = results.getString("pointCardRandomKey");
		model.addAttribute("cardNo", pointCardNo);
		model.addAttribute("cardKey", pointCardRandomKey);
	}
	
	/**
	 * GET /fpt/points/{cardKey}
	 */
	@RequestMapping(value = "/points/{cardKey}", method = RequestMethod.GET)
	public void getPointCardInfo(@PathVariable String cardKey, Model model) throws Exception {
		// This lookup uses the random card key, not the card number.
		TAData pointCardInfo = pointService.getPointCardByKey(cardKey);
		
		model.addAttribute("cardNo", pointCardInfo.getString("POINT_CARD_NO"));
		model.addAttribute("id", pointCardInfo.getString("CUST_ID"));
		model.addAttribute("date", pointCardInfo.getString("CR_DT"));
		model.addAttribute("time", pointCardInfo.getString("CR_TM"));
		// POINT_REMAIN is a double that convertPoints formats to ACCU_UNIT decimals, for example
		// 1250.0 with ACCU_UNIT 0 becomes "1250".
		model.addAttribute("points", convertPoints(pointCardInfo, pointCardInfo.getDouble("POINT_REMAIN")));
		model.addAttribute("status", pointCardInfo.getString("STAT_CD"));
	}
	
	/**
	 * DELETE /fpt/points
	 */
	@RequestMapping(value = "/points", method = RequestMethod.DELETE)
	public void discardPointCard(@RequestParams TAData params, Model model) {
		// No service key or merchant is checked here; the card record found by cardKey is handed
		// to discardPointCard as is.
		TAData pointCardInfo = pointService.getPointCardByKey(params.getString("cardKey"));
		
		pointService.discardPointCard(pointCardInfo);
	}
	
	/******************** Add Point *********************/
	
	/**
	 * POST /fpt/points/add/stamp
	 */
	@RequestMapping(value = "/points/add/stamp", method = RequestMethod.POST)
	public void addPointByStamp(@RequestParams TAData params, Model model) {
		// Stamp flow: check the service key, load the card, certify the stamp with the card's
		// FUNC_KEY, then add points against the most recent matching authorisation.
		String key = params.getString("key");
		
		// service check
		TAData service = commonService.checkService(key, "FPT");
		
		// The card must be loaded before certification because certificateStamp needs its
		// FUNC_KEY.
		TAData pointCardInfo = pointService.getPointCardByKey(params.getString("cardKey"));
		
		// certificate stamp
		TAData certInfo = commonService.certificateStamp(key, "FPT", pointCardInfo.getString("FUNC_KEY"), params);
		
		// The certified brand, merchant and stamp are copied into params so that addPoint records
		// them on the transaction.
		params.set("brand", certInfo.getString("brand"));
		params.set("merchant", certInfo.getString("merchant"));
		params.set("stamp", certInfo.getString("stamp"));
		
		// Channel "2". The authorisation is looked up by the card's FUNC_KEY, the checked service
		// code, the certified merchant and the card's AUTH_WAIT_SEC, and it is passed to the
		// four-argument addPoint overload.
		TAData results = pointService.addPoint(pointCardInfo, params, "2", pointService.getTrxAuthRecent(pointCardInfo.getString("FUNC_KEY"), service.getString("service"), certInfo.getString("merchant"), pointCardInfo.getInt("AUTH_WAIT_SEC")));
		
		model.addAttribute("trxNo", results.getString("trxNo"));
		model.addAttribute("cardNo", pointCardInfo.getString("POINT_CARD_NO"));
		model.addAttribute("add", convertPoints(pointCardInfo, results.getDouble("addPoint")));
		// The balance is read from pointCardInfo as held after addPoint returns; it is not re-read
		// from storage here.
		model.addAttribute("points", convertPoints(pointCardInfo, pointCardInfo.getDouble("POINT_REMAIN")));
	}
	
	/**
	 * POST /fpt/points/add
	 */
	@RequestMapping(value = "/points/add", method = RequestMethod.POST)
	public void addPointByAPI(@RequestParams TAData params, Model model) {
		// No service-key check: the card's own SVC_KEY scopes the merchant lookup for trxShopId.
		TAData pointCardInfo = pointService.getPointCardByKey(params.getString("cardKey"));
		
		// shop check
		TAData shopInfo = commonService.getMerchantByUnique(
				pointCardInfo.getString("SVC_KEY"), 
				params.getString("trxShopId"), 
				"FPT");
		params.set("brand", shopInfo.getString("brand"));
		params.set("merchant", shopInfo.getString("merchant"));
		
		// Channel "1" through the three-argument overload, with no authorisation record.
		TAData results = pointService.addPoint(pointCardInfo, params, "1");
		
		model.addAttribute("trxNo", results.getString("trxNo"));
		model.addAttribute("cardNo", pointCardInfo.getString("POINT_CARD_NO"));
		model.addAttribute("add", convertPoints(pointCardInfo, results.getDouble("addPoint")));
		model.addAttribute("points", convertPoints(pointCardInfo, pointCardInfo.getDouble("POINT_REMAIN")));
	}
	
	/**
	 * POST /fpt/points/add/pos
	 */
	@RequestMapping(value = "/points/add/pos", method = RequestMethod.POST)
	public void addPointByPOS(@RequestParams TAData params, Model model) {
		// POS requests identify the card by card number, not by random key.
		TAData pointCardInfo = pointService.getPointCard(params.getString("cardNo"));
		
		// The equipment record supplies BRND_ID and MCNT_ID, so brand and merchant come from the
		// registered equipment rather than from the request.
		TAData mcntInfo = pointService.getMcntEquipInfo(params, true);
		
		params.set("brand", mcntInfo.getString("BRND_ID"));
		params.set("merchant", mcntInfo.getString("MCNT_ID"));
		// The POS transaction number is stored as trxSeqNo for channel "5".
		params.set("trxSeqNo", params.getString("posTrxNo"));
		
		TAData results = pointService.addPoint(pointCardInfo, params, "5");
		
		model.addAttribute("trxNo", results.getString("trxNo"));
		model.addAttribute("add", convertPoints(pointCardInfo, results.getDouble("addPoint")));
		// Unlike the API add, the POS response carries no cardNo, since the caller already sent
		// it.
		model.addAttribute("points", convertPoints(pointCardInfo, pointCardInfo.getDouble("POINT_REMAIN")));
	}
	
	/**
	 * POST /fpt/points/add/posstamp
	 */
	@RequestMapping(value = "/points/add/posstamp", method = RequestMethod.POST)
	public void addPointByPOSAndStamp(@RequestParams TAData params, Model model) {
		String key = params.getString("key");
		
		// service check
		TAData service = commonService.checkService(key, "FPT");
		
		// get Equip 
		TAData mcntInfo = pointService.getMcntEquipInfo(params, true);
		// This flow sets "shop" rather than "merchant", the key registTrxAuth is given here and in
		// registTrxAuth below.
		params.set("brand", mcntInfo.getString("BRND_ID"));
		params.set("shop", mcntInfo.getString("MCNT_ID"));
		
		// shopInfo is built locally from the equipment record, holding only brand and name, in
		// place of a merchant lookup.
		TAData shopInfo = new TAData(false);
		shopInfo.set("brand", mcntInfo.getString("BRND_ID"));
		shopInfo.set("name", mcntInfo.getString("MCNT_NM"));
		
		// register trx auth
		params.set("trx", "DA");
		// trxUse is "2" for POS-initiated authorisations and "1" for the token-based /points/auth
		// endpoint.
		params.set("trxUse", "2");
		params.set("reqShopId", params.getString("shopId"));
		params.set("reqEqNo", params.getString("posNo"));
		params.set("reqTrxNo", params.getString("posTrxNo"));
		// The POS amount is registered as the requested point value, and the POS shop, device and
		// transaction numbers go in as req* fields.
		params.set("point", params.getString("amount"));
		
		String authNo = pointService.registTrxAuth(params, service, shopInfo);
		
		// wait for set AUTH_YN to Y
		TAData pointInfo = pointService.getPointInfoByKey(params.getString("pointKey"));
		// The wait defaults to 30 seconds unless the point settings hold a numeric AUTH_WAIT_SEC;
		// a value such as "-5" or "1.5" fails isNumeric and keeps 30.
		int waitSec = 30; // 디폴트 대기 시간 30초
		if (pointInfo.containsKey("AUTH_WAIT_SEC") && StringUtils.isNumeric(pointInfo.getString("AUTH_WAIT_SEC"))) {
			waitSec = pointInfo.getInt("AUTH_WAIT_SEC");
		}
		
		TAData trxAuthHis = null;
		// Polls first and then sleeps one second after each miss, so waitSec 30 gives up to 30
		// lookups, the first one immediate. waitSec 0 gives none and goes straight to PT22. An
		// interruption during the sleep is swallowed and polling continues.
		for (int i=0; i<waitSec; i++) {
			logger.info("########## waitSec : " + waitSec + " ["+i+"]");
			TAData searchTrxAuthHis = pointService.getTrxAuth(authNo);
			if (StringUtils.equals(searchTrxAuthHis.getString("AUTH_YN"), "Y")) {
				trxAuthHis = searchTrxAuthHis;
				break;
			}
			try { Thread.sleep(1000); } catch(Exception e) {}
		}
		
		// The authorisation was not confirmed within the wait, so PT22 is thrown and nothing is
		// added to the model.
		if (trxAuthHis == null) {
			logger.error("스탬프 인증 대기시간 초과. [" + waitSec + "]");
			throw new ComBizException("PT22");
		}
		
		// The request names no card, so the card is taken from the confirmed authorisation's
		// POINT_CARD_NO, and the added amount is its RSLT_POINT.
		TAData pointCardInfo = pointService.getPointCard(trxAuthHis.getString("POINT_CARD_NO"));
		
		model.addAttribute("trxNo", trxAuthHis.getString("TRX_NO"));
		model.addAttribute("add", convertPoints(pointCardInfo, trxAuthHis.getDouble("RSLT_POINT")));
		model.addAttribute("points", convertPoints(pointCardInfo, pointCardInfo.getDouble("POINT_REMAIN")));
	}
	
	/**
	 * POST /fpt/points/add/admin
	 */
	@RequestMapping(value = "/points/add/admin", method = RequestMethod.POST)
	public void addPointByAdmin(@RequestParams TAData params, Model model) {
		// The admin add skips the service, merchant and authorisation steps and passes params
		// straight through with channel "3".
		TAData pointCardInfo = pointService.getPointCardByKey(params.getString("cardKey"));
		
		TAData results = pointService.addPoint(pointCardInfo, params, "3");
		
		model.addAttribute("trxNo", results.getString("trxNo"));
		model.addAttribute("add", convertPoints(pointCardInfo, results.getDouble("addPoint")));
		model.addAttribute("points", convertPoints(pointCardInfo, pointCardInfo.getDouble("POINT_REMAIN")));
	}
	
	/**
	 * POST /fpt/points/add/point
	 */
	@RequestMapping(value = "/points/add/point", method = RequestMethod.POST)
	public void addPointByAPIPoint(@RequestParams TAData params, Model model) {
		TAData pointCardInfo = pointService.getPointCardByKey(params.getString("cardKey"));
		
		// shop check
		TAData shopInfo = commonService.getMerchantByUnique(
				pointCardInfo.getString("SVC_KEY"), 
				params.getString("trxShopId"), 
				"FPT");
		params.set("brand", shopInfo.getString("brand"));
		params.set("merchant", shopInfo.getString("merchant"));
		
		// Same shape as addPointByAPI but with channel "6".
		TAData results = pointService.addPoint(pointCardInfo, params, "6");
		
		model.addAttribute("trxNo", results.getString("trxNo"));
		model.addAttribute("cardNo", pointCardInfo.getString("POINT_CARD_NO"));
		model.addAttribute("add", convertPoints(pointCardInfo, results.getDouble("addPoint")));
		model.addAttribute("points", convertPoints(pointCardInfo, pointCardInfo.getDouble("POINT_REMAIN")));
	}
	
	/******************** Add Cancel Point *********************/
	
	/**
	 * POST /fpt/points/addcancel/stamp
	 */
	@RequestMapping(value = "/points/addcancel/stamp", method = RequestMethod.POST)
	public void addCancelPointByStamp(@RequestParams TAData params, Model model) {
		String key = params.getString("key");
		
		// service check
		TAData service = commonService.checkService(key, "FPT");
		
		TAData pointCardInfo = pointService.getPointCardByKey(params.getString("cardKey"));
		
		// certificate stamp
		TAData certInfo = commonService.certificateStamp(key, "FPT", pointCardInfo.getString("FUNC_KEY"), params);
		
		params.set("brand", certInfo.getString("brand"));
		params.set("merchant", certInfo.getString("merchant"));
		params.set("stamp", certInfo.getString("stamp"));
		
		// Its return value is unused, so the response reports only the card and its balance, not
		// the cancelled amount.
		pointService.addCancelPoint(pointCardInfo, params, "2", pointService.getTrxAuthRecent(pointCardInfo.getString("FUNC_KEY"), service.getString("service"), certInfo.getString("merchant"), pointCardInfo.getInt("AUTH_WAIT_SEC")));
		
		model.addAttribute("cardNo", pointCardInfo.getString("POINT_CARD_NO"));
		model.addAttribute("id", pointCardInfo.getString("CUST_ID"));
		model.addAttribute("points", convertPoints(pointCardInfo, pointCardInfo.getDouble("POINT_REMAIN")));
	}
	
	/**
	 * POST /fpt/points/addcancel
	 */
	@RequestMapping(value = "/points/addcancel", method = RequestMethod.POST)
	public void addCancelPointByAPI(@RequestParams TAData params, Model model) {
		TAData pointCardInfo = pointService.getPointCardByKey(params.getString("cardKey"));
		
		// Only this two-argument addCancelPoint overload is used here, so the card record is not
		// passed; the service code is put into params from the card's SVC_CD.
		params.set("service", pointCardInfo.getString("SVC_CD"));
		
		// shop check
		TAData shopInfo = commonService.getMerchantByUnique(
				pointCardInfo.getString("SVC_KEY"), 
				params.getString("trxShopId"), 
				"FPT");
		params.set("brand", shopInfo.getString("brand"));
		params.set("merchant", shopInfo.getString("merchant"));
		
		// Channel "1"; the result is discarded and the model stays empty.
		pointService.addCancelPoint(params, "1");
	}
	
	/**
	 * POST /fpt/points/addcancel/pos
	 */
	@RequestMapping(value = "/points/addcancel/pos", method = RequestMethod.POST)
	public void addCancelPointByPOS(@RequestParams TAData params, Model model) {
		String key = params.getString("key");
		
		// service check
		TAData service = commonService.checkService(key, "FPT");
		
		// The service code comes from the checked key rather than from a card, because this
		// request names no card.
		params.set("service", service.getString("service"));
		
		TAData mcntInfo = pointService.getMcntEquipInfo(params, true);
		params.set("brand", mcntInfo.getString("BRND_ID"));
		params.set("merchant", mcntInfo.getString("MCNT_ID"));
		params.set("trxShopId", params.getString("shopId"));
		params.set("trxEqNo", params.getString("posNo"));
		params.set("trxSeqNo", params.getString("posTrxNo"));
		// orgPosTrxNo is mapped to orgTrxSeqNo, which gives the cancel the original POS
		// transaction alongside the new trxSeqNo.
		params.set("orgTrxSeqNo", params.getString("orgPosTrxNo"));
		
		pointService.addCancelPoint(params, "5");
	}
	
	/**
	 * POST /fpt/points/addcancel/admin
	 */
	@RequestMapping(value = "/points/addcancel/admin", method = RequestMethod.POST)
	public void addCancelPointByAdmin(@RequestParams TAData params, Model model) {
		// The two-argument overload returns a card record, which supplies the balance shown.
		TAData pointCardInfo = pointService.addCancelPoint(params, "3");
		
		model.addAttribute("points", convertPoints(pointCardInfo, pointCardInfo.getDouble("POINT_REMAIN")));
	}
	
	/**
	 * POST /fpt/points/addcancel/point
	 */
	@RequestMapping(value = "/points/addcancel/point", method = RequestMethod.POST)
	public void addCancelPointByPoint(@RequestParams TAData params, Model model) {
		TAData pointCardInfo = pointService.getPointCardByKey(params.getString("cardKey"));
		
		// shop check
		TAData shopInfo = commonService.getMerchantByUnique(
				pointCardInfo.getString("SVC_KEY"), 
				params.getString("trxShopId"), 
				"FPT");
		params.set("brand", shopInfo.getString("brand"));
		params.set("merchant", shopInfo.getString("merchant"));
		
		// pointCardInfo is replaced by the cancel's returned record, so cardNo and points below
		// come from that record, not from the first lookup.
		pointCardInfo = pointService.addCancelPoint(params, "6");
		
		model.addAttribute("cardNo", pointCardInfo.getString("POINT_CARD_NO"));
		model.addAttribute("points", convertPoints(pointCardInfo, pointCardInfo.getDouble("POINT_REMAIN")));
	}
	
	/**
	 * GET /fpt/points/add/{cardKey}
	 */
	@RequestMapping(value = "/points/add/{cardKey}", method = RequestMethod.GET)
	public void getAddList(@PathVariable String cardKey, Model model) {
		// Card lookup by key yields POINT_CARD_NO, which is what the history query takes.
		TAData pointCardInfo = pointService.getPointCardByKey(cardKey);
		
		List<TAData> pointAddList = pointService.getAddList(pointCardInfo.getString("POINT_CARD_NO"));
		
		model.addAttribute("cardNo", pointCardInfo.getString("POINT_CARD_NO"));
		model.addAttribute("points", convertPoints(pointCardInfo, pointCardInfo.getDouble("POINT_REMAIN")));
		
		List<Map<String, Object>> outList = new ArrayList<Map<String, Object>>();
		// Each history row is mapped to fixed output keys, with TRX_POINT formatted like the
		// balance; toMap puts plain maps in the model.
		for (TAData his : pointAddList) {
			TAData row = new TAData();
			row.set("date", his.getString("TRX_DT"));
			row.set("time", his.getString("TRX_TM"));
			row.set("point", convertPoints(pointCardInfo, his.getDouble("TRX_POINT")));
			row.set("merchant", his.getString("MCNT_NM"));
			outList.add(row.toMap());
		}
		model.addAttribute("list", outList);
	}
	
	/******************** Use Point *********************/
	
	/**
	 * POST /fpt/points/use/stamp
	 */
	@RequestMapping(value = "/points/use/stamp", method = RequestMethod.POST)
	public void usePointByStamp(@RequestParams TAData params, Model model) {
		String key = params.getString("key");
		
		// service check
		TAData service = commonService.checkService(key, "FPT");
		
		TAData pointCardInfo = pointService.getPointCardByKey(params.getString("cardKey"));
		
		// certificate stamp
		TAData certInfo = commonService.certificateStamp(key, "FPT", pointCardInfo.getString("FUNC_KEY"), params);
		
		params.set("brand", certInfo.getString("brand"));
		params.set("merchant", certInfo.getString("merchant"));
		params.set("stamp", certInfo.getString("stamp"));
		
		String trxNo = pointService.usePoint(pointCardInfo, params, "2", pointService.getTrxAuthRecent(pointCardInfo.getString("FUNC_KEY"), service.getString("service"), certInfo.getString("merchant"), pointCardInfo.getInt("AUTH_WAIT_SEC")));
		
		model.addAttribute("trxNo", trxNo);
		model.addAttribute("cardNo", pointCardInfo.getString("POINT_CARD_NO"));
		model.addAttribute("points", convertPoints(pointCardInfo, pointCardInfo.getDouble("POINT_REMAIN")));
	}
	
	/**
	 * POST /fpt/points/usepoint
	 */
	@RequestMapping(value = "/points/usepoint", method = RequestMethod.POST)
	public void usePointByAPI(@RequestParams TAData params, Model model) {
		// Unlike the stamp use, this response omits the remaining points.
		TAData pointCardInfo = pointService.getPointCardByKey(params.getString("cardKey"));
		
		// shop check
		TAData shopInfo = commonService.getMerchantByUnique(
				pointCardInfo.getString("SVC_KEY"), 
				params.getString("trxShopId"), 
				"FPT");
		params.set("brand", shopInfo.getString("brand"));
		params.set("merchant", shopInfo.getString("merchant"));
		
		// In this usePoint overload the transaction number comes back as a String rather than
		// inside a TAData.
		String trxNo = pointService.usePoint(pointCardInfo, params, "1");
		
		model.addAttribute("trxNo", trxNo);
		model.addAttribute("cardNo", pointCardInfo.getString("POINT_CARD_NO"));
	}
	
	/**
	 * POST /fpt/points/usepoint/pos
	 */
	@RequestMapping(value = "/points/usepoint/pos", method = RequestMethod.POST)
	public void usePointByPOS(@RequestParams TAData params, Model model) {
		TAData pointCardInfo = pointService.getPointCard(params.getString("cardNo"));
		
		TAData mcntInfo = pointService.getMcntEquipInfo(params, true);
		
		params.set("brand", mcntInfo.getString("BRND_ID"));
		params.set("merchant", mcntInfo.getString("MCNT_ID"));
		params.set("trxShopId", params.getString("shopId"));
		params.set("trxEqNo", params.getString("posNo"));
		params.set("trxSeqNo", params.getString("posTrxNo"));
		
		// Channel "5"; only the transaction number is returned.
		String trxNo = pointService.usePoint(pointCardInfo, params, "5");
		
		model.addAttribute("trxNo", trxNo);
	}
	
	/**
	 * POST /fpt/points/preuse/pos
	 */
	@RequestMapping(value = "/points/preuse/pos", method = RequestMethod.POST)
	public void getUsePointByPOS(@RequestParams TAData params, Model model) {
		TAData pointCardInfo = pointService.getPointCard(params.getString("cardNo"));
		
		TAData mcntInfo = pointService.getMcntEquipInfo(params, true);
		
		params.set("brand", mcntInfo.getString("BRND_ID"));
		params.set("merchant", mcntInfo.getString("MCNT_ID"));
		
		// Only getUsePoint is called here, with no usePoint or authorisation, and the figures it
		// returns are reported.
		TAData results = pointService.getUsePoint(pointCardInfo, params);
		
		// trxAmt is put as a raw double, unlike the point fields that go through convertPoints.
		model.addAttribute("trxAmt", results.getDouble("trxAmt"));
		model.addAttribute("usePoint", convertPoints(pointCardInfo, results.getDouble("usePoint")));
		// dcAmt = usePoint / USE_UNIT, formatted to ACCU_UNIT decimals; for example 500 / 10 with
		// ACCU_UNIT 0 gives "50". A USE_UNIT of 0 yields Infinity (NaN when usePoint is 0), which
		// String.format prints as text.
		model.addAttribute("dcAmt", convertPoints(pointCardInfo, (results.getDouble("usePoint")/pointCardInfo.getDouble("USE_UNIT"))));
	}
	
	/**
	 * POST /fpt/points/use/posstamp
	 */
	@RequestMapping(value = "/points/use/posstamp", method = RequestMethod.POST)
	public void usePointByPOSAndStamp(@RequestParams TAData params, Model model) {
		String key = params.getString("key");
		
		// service check
		TAData service = commonService.checkService(key, "FPT");
		
		// get Equip 
		TAData mcntInfo = pointService.getMcntEquipInfo(params, true);
		params.set("brand", mcntInfo.getString("BRND_ID"));
		params.set("shop", mcntInfo.getString("MCNT_ID"));
		
		// 최소 포인트 check
		TAData pointInfo = pointService.getPointInfoByKey(params.getString("pointKey"));
		// The point settings are loaded first because both the minimum-point check and the wait
		// time use them; brand settings are found by FUNC_KEY and the equipment's brand.
		TAData pointBrandInfo = pointService.getPointBrandInfo(pointInfo.getString("FUNC_KEY"), mcntInfo.getString("BRND_ID"));
		double usePoint = pointService.calculateUsePoint(params.getDouble("amount"), pointInfo, pointBrandInfo);
		// The minimum applies only when MIN_USE_POINT is present and above 0. For example, a
		// minimum of 1000 with a computed use of 800 throws PT11 before any authorisation is
		// registered.
		if (pointInfo.containsKey("MIN_USE_POINT") && pointInfo.getDouble("MIN_USE_POINT") > 0) {
			// 설정된 사용개시 포인트가 있으면,
			if (usePoint < pointInfo.getDouble("MIN_USE_POINT")) {
				logger.error("Minimum Point :: " + pointInfo.getDouble("MIN_USE_POINT"));
				throw new ComBizException("PT11");
			}
		}
		
		TAData shopInfo = new TAData(false);
		shopInfo.set("brand", mcntInfo.getString("BRND_ID"));
		shopInfo.set("name", mcntInfo.getString("MCNT_NM"));
		
		// register trx auth
		params.set("trx", "DU");
		params.set("trxUse", "2");
		params.set("reqShopId", params.getString("shopId"));
		params.set("reqEqNo", params.getString("posNo"));
		params.set("reqTrxNo", params.getString("posTrxNo"));
		params.set("point", params.getString("amount"));
		
		String authNo = pointService.registTrxAuth(params, service, shopInfo);
		
		// wait for set AUTH_YN to Y
		int waitSec = 30; // 디폴트 대기 시간 30초
		// Same default rule as the add flow: 30 seconds unless AUTH_WAIT_SEC is numeric.
		if (pointInfo.containsKey("AUTH_WAIT_SEC") && StringUtils.isNumeric(pointInfo.getString("AUTH_WAIT_SEC"))) {
			waitSec = pointInfo.getInt("AUTH_WAIT_SEC");
		}
		if (logger.isInfoEnabled()) logger.info("인증 대기 시간 :: " + waitSec);
		
		TAData trxAuthHis = null;
		int elapsedTime = 0;
		int sleepSec = 2;
		// This loop sleeps before each poll in 2-second steps and counts slept seconds, unlike the
		// add loop. With waitSec 30 it polls 15 times, the first after 2 s. With waitSec 5 it
		// polls at elapsed 0, 2 and 4 and stops after about 6 s.
		while(elapsedTime < waitSec) {
			// sleep
			try { Thread.sleep(sleepSec*1000L); } catch(Exception e) {}
			
			TAData searchTrxAuthHis = pointService.getTrxAuth(authNo);
			if (StringUtils.equals(searchTrxAuthHis.getString("AUTH_YN"), "Y")) {
				trxAuthHis = searchTrxAuthHis;
				break;
			}
			
			elapsedTime += sleepSec;
		}
		
		// Same PT22 timeout as the add flow, thrown after the loop ends without an authorisation
		// whose AUTH_YN is Y.
		if (trxAuthHis == null) {
			logger.error("스탬프 인증 대기시간 초과. [" + waitSec + "]");
			throw new ComBizException("PT22");
		}
		
		TAData pointCardInfo = pointService.getPointCard(trxAuthHis.getString("POINT_CARD_NO"));
		
		model.addAttribute("trxNo", trxAuthHis.getString("TRX_NO"));
		model.addAttribute("usePoint", convertPoints(pointCardInfo, trxAuthHis.getDouble("RSLT_POINT")));
		// The amount used and the discount both come from the authorisation's RSLT_POINT, divided
		// by the card's USE_UNIT for dcAmt.
		model.addAttribute("dcAmt", convertPoints(pointCardInfo, (trxAuthHis.getDouble("RSLT_POINT")/pointCardInfo.getDouble("USE_UNIT"))));
	}
	
	/**
	 * POST /fpt/points/use/admin
	 */
	@RequestMapping(value = "/points/use/admin", method = RequestMethod.POST)
	public void usePointByAdmin(@RequestParams TAData params, Model model) {
		// The admin use identifies the card by cardNo, while the admin add uses cardKey.
		TAData pointCardInfo = pointService.getPointCard(params.getString("cardNo"));
		
		String trxNo = pointService.usePoint(pointCardInfo, params, "3");
		
		model.addAttribute("trxNo", trxNo);
		model.addAttribute("cardNo", pointCardInfo.getString("POINT_CARD_NO"));
		model.addAttribute("id", pointCardInfo.getString("CUST_ID"));
		model.addAttribute("points", convertPoints(pointCardInfo, pointCardInfo.getDouble("POINT_REMAIN")));
	}
	
	/******************** Use Cancel Point *********************/
	
	/**
	 * POST /fpt/points/usecancel/stamp
	 */
	@RequestMapping(value = "/points/usecancel/stamp", method = RequestMethod.POST)
	public void useCancelPointByStamp(@RequestParams TAData params, Model model) {
		String key = params.getString("key");
		
		// service check
		TAData service = commonService.checkService(key, "FPT");
		
		// This stamp handler finds the card by cardNo, while the other stamp handlers use cardKey.
		TAData pointCardInfo = pointService.getPointCard(params.getString("cardNo"));
		
		// certificate stamp
		TAData certInfo = commonService.certificateStamp(key, "FPT", pointCardInfo.getString("FUNC_KEY"), params);
		
		params.set("brand", certInfo.getString("brand"));
		params.set("merchant", certInfo.getString("merchant"));
		params.set("stamp", certInfo.getString("stamp"));
		
		pointService.useCancelPoint(pointCardInfo, params, "2", pointService.getTrxAuthRecent(pointCardInfo.getString("FUNC_KEY"), service.getString("service"), certInfo.getString("merchant"), pointCardInfo.getInt("AUTH_WAIT_SEC")));
		
		model.addAttribute("cardNo", pointCardInfo.getString("POINT_CARD_NO"));
		model.addAttribute("id", pointCardInfo.getString("CUST_ID"));
		model.addAttribute("points", convertPoints(pointCardInfo, pointCardInfo.getDouble("POINT_REMAIN")));
	}
	
	/**
	 * POST /fpt/points/usecancel
	 */
	@RequestMapping(value = "/points/usecancel", method = RequestMethod.POST)
	public void useCancelPointByAPI(@RequestParams TAData params, Model model) {
		TAData pointCardInfo = pointService.getPointCardByKey(params.getString("cardKey"));
		
		// The service code is taken from the card so that the cancel, which gets only params, can
		// be scoped.
		params.set("service", pointCardInfo.getString("SVC_CD"));
		
		// shop check
		TAData shopInfo = commonService.getMerchantByUnique(
				pointCardInfo.getString("SVC_KEY"), 
				params.getString("trxShopId"), 
				"FPT");
		params.set("brand", shopInfo.getString("brand"));
		params.set("merchant", shopInfo.getString("merchant"));
		
		pointService.useCancelPoint(params, "1");
	}
	
	/**
	 * POST /fpt/points/usecancel/pos
	 */
	@RequestMapping(value = "/points/usecancel/pos", method = RequestMethod.POST)
	public void useCancelPointByPOS(@RequestParams TAData params, Model model) {
		String key = params.getString("key");
		
		// service check
		TAData service = commonService.checkService(key, "FPT");
		
		params.set("service", service.getString("service"));
		
		TAData mcntInfo = pointService.getMcntEquipInfo(params, true);
		params.set("brand", mcntInfo.getString("BRND_ID"));
		params.set("merchant", mcntInfo.getString("MCNT_ID"));
		params.set("trxShopId", params.getString("shopId"));
		params.set("trxEqNo", params.getString("posNo"));
		params.set("trxSeqNo", params.getString("posTrxNo"));
		// As with the add cancel, orgPosTrxNo becomes orgTrxSeqNo to identify the use being
		// cancelled.
		params.set("orgTrxSeqNo", params.getString("orgPosTrxNo"));
		
		pointService.useCancelPoint(params, "5");
	}
	
	/**
	 * POST /fpt/points/usecancel/admin
	 */
	@RequestMapping(value = "/points/usecancel/admin", method = RequestMethod.POST)
	public void useCancelPointByAdmin(@RequestParams TAData params, Model model) {
		// The returned card record supplies the cardNo, id and balance in the response.
		TAData pointCardInfo = pointService.useCancelPoint(params, "3");
		
		model.addAttribute("cardNo", pointCardInfo.getString("POINT_CARD_NO"));
		model.addAttribute("id", pointCardInfo.getString("CUST_ID"));
		model.addAttribute("points", convertPoints(pointCardInfo, pointCardInfo.getDouble("POINT_REMAIN")));
	}
	
	/******************** Inquiry History *********************/
	
	/**
	 * GET /fpt/points/use/{cardKey}
	 */
	@RequestMapping(value = "/points/use/{cardKey}", method = RequestMethod.GET)
	public void getUseList(@PathVariable String cardKey, Model model) {
		TAData pointCardInfo = pointService.getPointCardByKey(cardKey);
		
		List<TAData> pointUseList = pointService.getUseList(pointCardInfo.getString("POINT_CARD_NO"));
		
		model.addAttribute("cardNo", pointCardInfo.getString("POINT_CARD_NO"));
		model.addAttribute("points", convertPoints(pointCardInfo, pointCardInfo.getDouble("POINT_REMAIN")));
		
		List<Map<String, Object>> outList = new ArrayList<Map<String, Object>>();
		for (TAData his : pointUseList) {
			TAData row = new TAData();
			row.set("date", his.getString("TRX_DT"));
			row.set("time", his.getString("TRX_TM"));
			row.set("point", convertPoints(pointCardInfo, his.getDouble("TRX_POINT")));
			row.set("merchant", his.getString("MCNT_NM"));
			outList.add(row.toMap());
		}
		model.addAttribute("list", outList);
	}
	
	/**
	 * GET /fpt/points/expiring/{cardKey}
	 */
	@RequestMapping(value = "/points/expiring/{cardKey}", method = RequestMethod.GET)
	public void getExpiringList(@PathVariable String cardKey, Model model) {
		// Lists point accumulations with their expiry, one row per returned record.
		TAData pointCardInfo = pointService.getPointCardByKey(cardKey);
		
		List<TAData> pointExpiringList = pointService.getExpiringList(pointCardInfo.getString("POINT_CARD_NO"));
		
		model.addAttribute("cardNo", pointCardInfo.getString("POINT_CARD_NO"));
		model.addAttribute("points", convertPoints(pointCardInfo, pointCardInfo.getDouble("POINT_REMAIN")));
		
		List<Map<String, Object>> outList = new ArrayList<Map<String, Object>>();
		for (TAData his : pointExpiringList) {
			TAData row = new TAData();
			row.set("createdDate", his.getString("ACCU_DT"));
			row.set("createdTime", his.getString("ACCU_TM"));
			// Each row carries the accumulation date and time, the expiring amount formatted to
			// ACCU_UNIT decimals and EXPIRE_DT as given.
			row.set("expiringPoint", convertPoints(pointCardInfo, his.getDouble("EXPIRING_POINT")));
			row.set("expiringDate", his.getString("EXPIRE_DT"));
			outList.add(row.toMap());
		}
		model.addAttribute("list", outList);
	}
	
	/**
	 * GET /fpt/points/extinguished/{cardKey}
	 */
	@RequestMapping(value = "/points/extinguished/{cardKey}", method = RequestMethod.GET)
	public void getExtinguishedList(@PathVariable String cardKey, Model model) {
		TAData pointCardInfo = pointService.getPointCardByKey(cardKey);
		
		List<TAData> pointExtinguishedList = pointService.getExtinguishedList(pointCardInfo.getString("POINT_CARD_NO"));
		
		model.addAttribute("cardNo", pointCardInfo.getString("POINT_CARD_NO"));
		model.addAttribute("points", convertPoints(pointCardInfo, pointCardInfo.getDouble("POINT_REMAIN")));
		
		List<Map<String, Object>> outList = new ArrayList<Map<String, Object>>();
		// The total is summed from raw doubles and formatted once. For example, two rows of 0.4
		// with ACCU_UNIT 0 each show "0" while the total shows "1".
		double extinctPoints = 0;
		for (TAData his : pointExtinguishedList) {
			TAData row = new TAData();
			row.set("date", his.getString("EXTINCT_DT"));
			row.set("time", his.getString("EXTINCT_TM"));
			row.set("point", convertPoints(pointCardInfo, his.getDouble("EXTINCT_POINT")));
			outList.add(row.toMap());
			extinctPoints += his.getDouble("EXTINCT_POINT");
		}
		model.addAttribute("extinctPoints", convertPoints(pointCardInfo, extinctPoints));
		model.addAttribute("list", outList);
	}
	
	/**
	 * POST /fpt/points/list
	 */
	@RequestMapping(value = "/points/list", method = RequestMethod.POST)
	public void getTrxList(@RequestParams TAData params, Model model) {
		TAData pointCardInfo = pointService.getPointCardByKey(params.getString("cardKey"));
		
		// The card number resolved from cardKey is written into params, so the query is scoped to
		// this card whatever else params holds.
		params.set("cardNo", pointCardInfo.getString("POINT_CARD_NO"));
		
		List<TAData> pointTrxList = pointService.getTrxList(params);
		
		model.addAttribute("cardNo", pointCardInfo.getString("POINT_CARD_NO"));
		model.addAttribute("points", convertPoints(pointCardInfo, pointCardInfo.getDouble("POINT_REMAIN")));
		
		List<Map<String, Object>> outList = new ArrayList<Map<String, Object>>();
		for (TAData his : pointTrxList) {
			TAData row = new TAData();
			row.set("date", his.getString("TRX_DT"));
			row.set("time", his.getString("TRX_TM"));
			row.set("point", convertPoints(pointCardInfo, his.getDouble("TRX_POINT")));
			row.set("merchant", his.getString("MCNT_NM"));
			// SIGN and TRX_DIV_CD are passed through raw so the client can tell the direction and
			// kind of each transaction.
			row.set("sign", his.getString("SIGN"));
			row.set("type", his.getString("TRX_DIV_CD"));
			row.set("trxNo", his.getString("TRX_NO"));
			outList.add(row.toMap());
		}
		model.addAttribute("list", outList);
	}
	
	/************************** OTP ************************/
	
	/**
	 * POST /fpt/points/auth
	 */
	@RequestMapping(value = "/points/auth", method = RequestMethod.POST)
	public void registTrxAuth(@RequestParams TAData params, Model model) {
		String key = params.getString("key");
		
		// service check
		TAData service = commonService.checkService(key, "FPT");
		
		// token
		TAData tokenInfo = managerService.getToken(params.getString("token"));
		// A missing or empty token record means no valid session, so MG01 is thrown before any
		// merchant lookup.
		if (tokenInfo == null || tokenInfo.isEmpty()) {
			logger.error("Session has either failed or expired.");
			throw new ComBizException("MG01");
		}
		
		if (logger.isInfoEnabled()) logger.info("tokenInfo : ["+tokenInfo+"]");
		
		// shop check
		TAData shopInfo = commonService.getMerchant(
				params.getString("key"), 
				tokenInfo.getString("MCNT_ID"), 
				"FPT");
		// The merchant comes from the session token's MCNT_ID, not from the request, and is stored
		// under "shop".
		params.set("brand", shopInfo.getString("brand"));
		params.set("shop", shopInfo.getString("merchant"));
		
		// The trx type is not set here; it must already be in the request params given to
		// registTrxAuth.
		params.set("trxUse", "1");
		
		String authNo = pointService.registTrxAuth(params, service, shopInfo);
		
		// The client gets authNo and can poll /points/auth/result with it until AUTH_YN is Y.
		model.addAttribute("authNo", authNo);
	}
	
	/**
	 * POST /fpt/points/auth/result
	 */
	@RequestMapping(value = "/points/auth/result", method = RequestMethod.POST)
	public void getTrxAuth(@RequestParams TAData params, Model model) {
		String authNo = params.getString("authNo");
		
		TAData trxAuthHis = pointService.getTrxAuth(authNo);
		
		// No service-key check is made; anyone holding an authNo can read its state and type.
		model.addAttribute("authYn", trxAuthHis.getString("AUTH_YN"));
		model.addAttribute("trxDiv", trxAuthHis.getString("TRX_DIV_CD"));
	}
	
	/**
	 * POST /fpt/points/stamp
	 */
	@RequestMapping(value = "/points/stamp", method = RequestMethod.POST)
	public void pointByStamp(@RequestParams TAData params, Model model) {
		String key = params.getString("key");
		
		// service check
		TAData service = commonService.checkService(key, "FPT");
		params.set("service", service.getString("service"));
		
		TAData pointCardInfo = pointService.getPointCardByKey(params.getString("cardKey"));
		
		// certificate stamp
		TAData certInfo = commonService.certificateStamp(key, "FPT", pointCardInfo.getString("FUNC_KEY"), params);
		
		params.set("brand", certInfo.getString("brand"));
		params.set("merchant", certInfo.getString("merchant"));
		params.set("stamp", certInfo.getString("stamp"));
		
		// trxAuthHis
		TAData trxAuthHis = pointService.getTrxAuthRecent(pointCardInfo.getString("FUNC_KEY"), service.getString("service"), certInfo.getString("merchant"), pointCardInfo.getInt("AUTH_WAIT_SEC"));
		
		// results stays null and trxNo stays "" when TRX_DIV_CD matches none of DA, CA, DU or CU;
		// no point operation runs, and the response then carries an empty trxNo and no "p".
		TAData results = null;
		String trxNo = "";
		// Dispatches on the type of the most recent authorisation for this card's FUNC_KEY,
		// service and certified merchant: DA adds, CA cancels an add, DU uses and CU cancels a
		// use, all on channel "2".
		if (StringUtils.equals(trxAuthHis.getString("TRX_DIV_CD"), "DA")) {
			// add point
			results = pointService.addPoint(pointCardInfo, params, "2", trxAuthHis);
			trxNo = results.getString("trxNo");
		} else if (StringUtils.equals(trxAuthHis.getString("TRX_DIV_CD"), "CA")) {
			// cancel point
			results = pointService.addCancelPoint(pointCardInfo, params, "2", trxAuthHis);
			trxNo = results.getString("trxNo");
		} else if (StringUtils.equals(trxAuthHis.getString("TRX_DIV_CD"), "DU")) {
			// use point
			trxNo = pointService.usePoint(pointCardInfo, params, "2", trxAuthHis);
			// A null transaction number from usePoint is treated as zero points used and ends with
			// PT23.
			if (trxNo == null) {
				logger.error("Use point is zero");
				throw new ComBizException("PT23");
			}
		} else if (StringUtils.equals(trxAuthHis.getString("TRX_DIV_CD"), "CU")) {
			// use cancel point
			results = pointService.useCancelPoint(pointCardInfo, params, "2", trxAuthHis);
			// results must not be null here; a null trxNo inside it gives PT23 in the same way.
			trxNo = results.getString("trxNo");
			if (trxNo == null) {
				logger.error("Cancel Use point is zero");
				throw new ComBizException("PT23");
			}
		}
		
		model.addAttribute("trxNo", trxNo);
		model.addAttribute("cardNo", pointCardInfo.getString("POINT_CARD_NO"));
		model.addAttribute("points", convertPoints(pointCardInfo, pointCardInfo.getDouble("POINT_REMAIN")));
		model.addAttribute("authNo", trxAuthHis.getString("TRX_AUTH_NO"));
		model.addAttribute("trxDiv", trxAuthHis.getString("TRX_DIV_CD"));
		model.addAttribute("shopId", trxAuthHis.getString("MCNT_ID"));
		model.addAttribute("shopNm", trxAuthHis.getString("MCNT_NM"));
		// A second dispatch is needed because the amount source differs: add and add cancel read
		// it from results, while use and use cancel read the authorisation's RSLT_POINT.
		if (StringUtils.equals(trxAuthHis.getString("TRX_DIV_CD"), "DA")) {
			model.addAttribute("p", convertPoints(pointCardInfo, results.getDouble("addPoint")));
		} else if (StringUtils.equals(trxAuthHis.getString("TRX_DIV_CD"), "CA")) {
			model.addAttribute("p", convertPoints(pointCardInfo, results.getDouble("cancelPoint")));
		} else if (StringUtils.equals(trxAuthHis.getString("TRX_DIV_CD"), "DU")) {
			// use point
			model.addAttribute("p", convertPoints(pointCardInfo, trxAuthHis.getDouble("RSLT_POINT")));
		} else if (StringUtils.equals(trxAuthHis.getString("TRX_DIV_CD"), "CU")) {
			model.addAttribute("p", convertPoints(pointCardInfo, trxAuthHis.getDouble("RSLT_POINT")));
		}
	}
	
	/**
	 * PUT /fpt/otp
	 */	
	@RequestMapping(value = "/otp", method = RequestMethod.PUT)
	public void otp(@RequestParams TAData params, Model model) {
		// aprvData holds the service key then the card key, comma-separated. StringUtils.split
		// drops empty tokens, so "a,,b" gives two elements, and fewer than two elements throw
		// ArrayIndexOutOfBoundsException.
		String[] aprvData = StringUtils.split(params.getString("aprvData"), ",");
		String key = aprvData[0];
		String cardKey = aprvData[1];
		
		TAData service = commonService.checkService(key, "FPT");
		
		TAData pointCardInfo = pointService.getPointCardByKey(cardKey);
		
		// Unlike confirmOtpByPOS, the merchant comes straight from the request params, and nothing
		// is written to the model.
		otpInner(pointCardInfo, service.getString("service"), params.getString("merchant"), params);
	}
	
	/**
	 * Shared by otp and confirmOtpByPOS. It finds the most recent authorisation for the card, sets
	 * brand from it and merchant from the argument, and runs the matching operation on channel
	 * "4". The record returned is the authorisation as read before the operation, and the callers
	 * take their result fields from it.
	 */
	private TAData otpInner(TAData pointCardInfo, String serviceCode, String merchant, TAData params) {
		TAData trxAuthHis = pointService.getTrxAuthRecent(pointCardInfo.getString("FUNC_KEY"), serviceCode, merchant, pointCardInfo.getInt("AUTH_WAIT_SEC"));
		
		params.set("brand", trxAuthHis.getString("BRND_ID"));
		params.set("merchant", merchant);
		
		// An unmatched TRX_DIV_CD runs no operation, but the authorisation is still returned.
		if (StringUtils.equals(trxAuthHis.getString("TRX_DIV_CD"), "DA")) {
			// add point
			pointService.addPoint(pointCardInfo, params, "4", trxAuthHis);
		} else if (StringUtils.equals(trxAuthHis.getString("TRX_DIV_CD"), "CA")) {
			// cancel point
			pointService.addCancelPoint(pointCardInfo, params, "4", trxAuthHis);
		} else if (StringUtils.equals(trxAuthHis.getString("TRX_DIV_CD"), "DU")) {
			// use point
			pointService.usePoint(pointCardInfo, params, "4", trxAuthHis);
		} else if (StringUtils.equals(trxAuthHis.getString("TRX_DIV_CD"), "CU")) {
			// use cancel point
			pointService.useCancelPoint(pointCardInfo, params, "4", trxAuthHis);
		}
		
		return trxAuthHis;
	}
	
	/**
	 * POST /fpt/otp/confirm/pos
	 */
	@RequestMapping(value = "/otp/confirm/pos", method = RequestMethod.POST)
	public void confirmOtpByPOS(@RequestParams TAData params, Model model) {
		String key = params.getString("key");
		
		// service check
		TAData service = commonService.checkService(key, "FPT");
		
		// get Equip 
		TAData mcntInfo = pointService.getMcntEquipInfo(params, true);
		params.set("brand", mcntInfo.getString("BRND_ID"));
		params.set("shop", mcntInfo.getString("MCNT_ID"));
		
		// check otp
		String otp = params.getString("otp");
		// The OTP issuance record supplies ISU_SEQ_NO, its status and the approval data that
		// identifies the card.
		TAData otpIsuInfo = mainService.checkOTPIsuInfo(otp);
		String isuSeqNo = otpIsuInfo.getString("ISU_SEQ_NO");
		// Only STAT_CD "0" may proceed; any other status, including a missing one, throws MO02.
		if (!StringUtils.equals(otpIsuInfo.getString("STAT_CD"), "0")) {
			logger.info("이미 완료된 OTP입니다. OTP : [" + isuSeqNo + "]");
			throw new ComBizException("MO02");
		}
		
		// get point card
		String[] aprvData = StringUtils.split(otpIsuInfo.getString("APRV_DATA"), ",");
		// APRV_DATA has the same layout as otp's aprvData, with the card key second; the service
		// key in it is not used, since the service comes from the request key.
		String cardKey = aprvData[1];
		TAData pointCardInfo = pointService.getPointCardByKey(cardKey);
		
		// The merchant from the equipment record is stored on the OTP issuance before the
		// transaction runs, so it is recorded even if otpInner then fails.
		mainService.updateOTPIsuMerchantLite(isuSeqNo, mcntInfo.getString("MCNT_ID"));
		
		// The equipment's MCNT_ID is the merchant both for the authorisation lookup and for the
		// transaction.
		TAData trxAuthHis = otpInner(pointCardInfo, service.getString("service"), mcntInfo.getString("MCNT_ID"), params);
		
		model.addAttribute("trxDiv", trxAuthHis.getString("TRX_DIV_CD"));
		model.addAttribute("trxNo", trxAuthHis.getString("TRX_NO"));
		// The amount comes from the authorisation's RSLT_POINT as returned by otpInner.
		model.addAttribute("p", convertPoints(pointCardInfo, trxAuthHis.getDouble("RSLT_POINT")));
	}
	
	/**
	 * GET /fpt/otp/{cardKey}
	 */
	@RequestMapping(value = "/otp/{cardKey}", method = RequestMethod.GET)
	public void getOtpTrx(@PathVariable String cardKey, Model model) throws Exception {
		// Reports the most recent OTP transaction found for the card, looked up by its card
		// number, together with its current balance.
		TAData pointCardInfo = pointService.getPointCardByKey(cardKey);
		
		// TrxHis
		TAData trxHis = pointService.getTrxRecentOTP(pointCardInfo.getString("POINT_CARD_NO"));
		
		model.addAttribute("cardNo", pointCardInfo.getString("POINT_CARD_NO"));
		model.addAttribute("trxDiv", trxHis.getString("TRX_DIV_CD"));
		model.addAttribute("shopNm", trxHis.getString("MCNT_NM"));
		model.addAttribute("p", convertPoints(pointCardInfo, trxHis.getDouble("TRX_POINT")));
		model.addAttribute("points", convertPoints(pointCardInfo, pointCardInfo.getDouble("POINT_REMAIN")));
	}
	
	// formats points with ACCU_UNIT decimal places
	private String convertPoints(TAData pointCardInfo, double points) {
		// ACCU_UNIT is the number of decimal places. With ACCU_UNIT 2, the value 3 gives "3.00";
		// with ACCU_UNIT 0, 12.5 gives "13". String.format uses the default locale, so the decimal
		// separator follows it, and a negative ACCU_UNIT makes an invalid format that throws.
		int accuUnit = pointCardInfo.getInt("ACCU_UNIT");
		String format = "%." + accuUnit + "f";
		String stringPoints = String.format(format, points);
		return stringPoints;
	}
	
	/**
	 * POST /fpt/points/equip
	 */
	@RequestMapping(value = "/points/equip", method = RequestMethod.POST)
	public void registEquipment(@RequestParams TAData params, Model model) {
		// No service-key check; params are passed straight to registEquip and nothing is returned.
		pointService.registEquip(params);
	}
	
	/************************** Account ************************/
	
	/**
	 * POST /fpt/points/account/signin
	 */
	@RequestMapping(value = "/points/account/signin", method = RequestMethod.POST)
	public void signin(@RequestParams TAData params, Model model) {
		// service check
		commonService.checkService(params.getString("key"), "FPT");
		
		// account check
		TAData account = managerService.checkAccount(params.getString("id"), params.getString("pwd"), params.getString("auto"));
		// The request id is copied into the account record because the token is generated from
		// account.getString("id").
		account.set("id", params.getString("id"));
		
		if (logger.isDebugEnabled()) logger.debug("login account : " + account);
		
		// token generate & merchant check
		String sessionToken = managerService.generateToken(account.getString("id"), account.getString("merchant"), "P");
		// The session token is issued with type "P" for the account's merchant before the shop
		// lookup, so it exists even if that lookup fails.
		model.addAttribute("sessionToken", sessionToken); // session token
		// The auto sign-in token is returned only when auto is exactly "yes".
		if (StringUtils.equals(params.getString("auto"), "yes")) {
			model.addAttribute("autoSigninToken", account.getString("token")); // auto login token
		}
		// The shop name and id come from the account's merchant, scoped to the request's service
		// key.
		TAData shopInfo = commonService.getMerchant(params.getString("key"), account.getString("merchant"), "FPT");
		model.addAttribute("shopId", shopInfo.getString("merchant"));
		model.addAttribute("shopName", shopInfo.getString("name"));
	}
	
	/**
	 * POST /fpt/points/account/autosignin
	 */
	@RequestMapping(value = "/points/account/autosignin", method = RequestMethod.POST)
	public void autoSignin(@RequestParams TAData params, Model model) {
		// service check
		commonService.checkService(params.getString("key"), "FPT");
		
		// autoSignin check
		TAData account = managerService.checkAccountForAutoLogin(params.getString("autoSigninToken"));
		
		// Here the id is taken from the auto sign-in lookup result, since the request carries no
		// id.
		if (logger.isDebugEnabled()) logger.debug("login account : " + account);
		
		// token generate & merchant check
		String sessionToken = managerService.generateToken(account.getString("id"), account.getString("merchant"), "P");
		// Same token type "P" and shop lookup as signin, but no auto sign-in token is returned.
		model.addAttribute("sessionToken", sessionToken); // session token
		TAData shopInfo = commonService.getMerchant(params.getString("key"), account.getString("merchant"), "FPT");
		model.addAttribute("shopId", shopInfo.getString("merchant"));
		model.addAttribute("shopName", shopInfo.getString("name"));
	}
	
	/**
	 * POST /fpt/points/account/resetpwd/mail
	 */
	@RequestMapping(value = "/points/account/resetpwd/mail", method = RequestMethod.POST)
	public void sendResetMail(@RequestParams TAData params, Model model) {
		// service check
		commonService.checkService(params.getString("key"), "FPT");
		
		// auth mail
		managerService.sendAuthMail(params.getString("id"), "ATN");
	}
	
	/**
	 * POST /fpt/points/account/resetpwd/auth
	 */
	@RequestMapping(value = "/points/account/resetpwd/auth", method = RequestMethod.POST)
	public void resetPassword(@RequestParams TAData params, Model model) {
		// service check
		commonService.checkService(params.getString("key"), "FPT");
		
		// authNo check & password change
		try {
			// The auth number from the reset mail gates the password change.
			managerService.changePassword(params.getString("pwd"), params.getString("authNo"));
		} catch(ComBizException e) {
			// C006 and C007 both map to MG06, C008 maps to MG07, and any other ComBizException is
			// rethrown unchanged.
			if (StringUtils.equals(e.getErrorCode(), "C006")) {
				throw new ComBizException("MG06");
			} else if (StringUtils.equals(e.getErrorCode(), "C007")) {
				throw new ComBizException("MG06");
			} else if (StringUtils.equals(e.getErrorCode(), "C008")) {
				throw new ComBizException("MG07");
			} else {
				throw e;
			}
		}
	}
	
}
