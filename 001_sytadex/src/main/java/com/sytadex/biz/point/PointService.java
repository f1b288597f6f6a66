/*
 * Manages point cards and their ledger: issuing and closing cards, adding, using and cancelling
 * points, expiring points, registering merchant authorisation requests and registering POS
 * equipment. Adding points writes a transaction row, an accumulation row whose remaining value
 * later use and expiry draw down, the card balance, and day and month statistics. Using points
 * consumes accumulation rows in the configured order and records one use row per row drawn.
 * getPointCard and getPointCardByKey pass the card through getPointCardInner, which extinguishes
 * expired accumulation rows before returning, so even a lookup writes. The card map passed between
 * calls is changed in place so its POINT_REMAIN follows each balance update, and each DAO call is
 * wrapped so any exception is logged and rethrown as C999.
 */
package com.sytadex.biz.point;

import com.sytadex.biz.common.CommonService;
import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.DateUtil;
import com.sytadex.common.util.TAData;
import com.sytadex.common.util.UUIDUtils;

import java.util.Calendar;
import java.util.List;
import java.util.Properties;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.Model;

@Service("pointService")
public class PointService {

	private static final Logger logger = LoggerFactory.getLogger(PointService.class);
	
	@Resource(name="commonService")
	private CommonService commonService;

	/**
	 * Every read and write in this class goes through this DAO by a statement id in the point
	 * namespace. The parameter is either a single value or a TAData map of upper-case column keys.
	 */
	@Resource(name="commonDao")
	private CommonDao dao;
	
	@Resource(name="config")
	Properties prop;

	/**
	 * Tells the view whether the customer already holds a card for the point key. "dup" is "Y"
	 * with the card number and random key when a non-empty row comes back. Otherwise it is "N"
	 * with no card attributes, so the view must not read cardNo or cardKey in that case.
	 */
	public void checkDup(String pointKey, String id, Model model) {
		TAData pointCardInfo = getPointCardByCustId(pointKey, id);
		if(pointCardInfo != null && !pointCardInfo.isEmpty()) {
			model.addAttribute("dup", "Y");
			model.addAttribute("cardNo", pointCardInfo.getString("POINT_CARD_NO"));
			model.addAttribute("cardKey", pointCardInfo.getString("POINT_CARD_RKEY"));
		} else {
			model.addAttribute("dup", "N");
		}
	}
	
	/**
	 * Unlike most lookups here, this returns null or an empty map instead of throwing when nothing
	 * matches. That lets checkDup and generatePointCard treat absence as the normal case.
	 */
	private TAData getPointCardByCustId(String pointKey, String id) {
		TAData params = new TAData(false);
		params.set("POINT_UNQ_KEY", pointKey);
		params.set("CUST_ID", id);
		
		TAData pointCardInfo = null;
		try {
			pointCardInfo = dao.select("point.selectPointCardInfoByCustId", params);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return pointCardInfo;
	}

	/**
	 * A missing or empty configuration row fails with PT16. The returned map supplies the expiry,
	 * decimal-place, minimum-use, use-order and use-unit settings that adding and using points
	 * read.
	 */
	public TAData getPointInfo(String funcKey) {
		TAData pointInfo = null;
		try {
			pointInfo = dao.select("point.selectPointInfo", funcKey);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		if(pointInfo == null || pointInfo.isEmpty()) {
			logger.error("Invalid Point Info. [" + funcKey + "]");
			throw new ComBizException("PT16");
		}
		return pointInfo;
	}
	
	/**
	 * Same contract as getPointInfo but keyed by the point key. Card issue, authorisation
	 * registration and equipment registration use it because they hold that key rather than the
	 * function key.
	 */
	public TAData getPointInfoByKey(String pointKey) {
		TAData pointInfo = null;
		try {
			pointInfo = dao.select("point.selectPointInfoByKey", pointKey);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		if(pointInfo == null || pointInfo.isEmpty()) {
			logger.error("Invalid Point Info. [" + pointKey + "]");
			throw new ComBizException("PT16");
		}
		return pointInfo;
	}

	/**
	 * Issues a card in one transaction. The point configuration must exist (PT16) and the customer
	 * must not already hold a card for the key (PT01). A serial is then fetched for the service
	 * and the configured CARD_NO_PREFIX, and the card is inserted. The caller gets the card number
	 * and the random key; getPointCardByKey later accepts that key in place of the number.
	 */
	@Transactional(rollbackFor={Exception.class})
	public TAData generatePointCard(TAData service, TAData params) {
		TAData pointInfo = getPointInfoByKey(params.getString("pointKey"));
		
		TAData pointCardInfo = getPointCardByCustId(params.getString("pointKey"), params.getString("id"));
		if(pointCardInfo != null && !pointCardInfo.isEmpty()) {
			logger.error("Duplicate User ID. [" + service.getString("service") + "][" + params.getString("id") + "]");
			throw new ComBizException("PT01");
		}
		
		String pointCardSerialNo = null;
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", service.getString("service"));
			queryParams.set("CARD_NO_PREFIX", pointInfo.getString("CARD_NO_PREFIX"));
			
			pointCardSerialNo = dao.selectString("point.selectNewPointCardNo", queryParams);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// The four-character suffix comes from UUIDUtils.createRandomNumber and is not derived
		// from the serial. The card number is the serial followed by those four characters.
		String checkSum = UUIDUtils.createRandomNumber(4);
		String pointCardNo = pointCardSerialNo + checkSum;
		
		String pointCardRandomKey = UUIDUtils.generateSecret();
		
		try {
			TAData newPointCardInfo = new TAData(false);
			newPointCardInfo.set("POINT_CARD_NO", pointCardNo);
			newPointCardInfo.set("FUNC_KEY", pointInfo.getString("FUNC_KEY"));
			newPointCardInfo.set("SVC_CD", service.getString("service"));
			newPointCardInfo.set("CUST_ID", params.getString("id"));
			// A new card starts with a zero balance and status "1", the only status
			// getPointCardInner accepts. The balance is set as a float here, while every later
			// update works in doubles.
			newPointCardInfo.set("POINT_REMAIN", 0.0F);
			newPointCardInfo.set("STAT_CD", "1");
			newPointCardInfo.set("POINT_CARD_RKEY", pointCardRandomKey);
			
			dao.insert("point.insertPointCardInfo", newPointCardInfo);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		TAData results = new TAData(false);
		results.set("pointCardNo", pointCardNo);
		results.set("pointCardRandomKey", pointCardRandomKey);

		return results;
	}
	

	/**
	 * Transactional even though it reads like a lookup, because getPointCardInner inserts
	 * extinction rows and lowers the balance before returning. A missing card fails with PT02; a
	 * card whose status is not "1" fails with PT17.
	 */
	@Transactional(rollbackFor={Exception.class})
	public TAData getPointCard(String pointCardNo) {
		TAData pointCardInfo = null;
		try {
			pointCardInfo = dao.select("point.selectPointCardInfo", pointCardNo);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		if(pointCardInfo == null || pointCardInfo.isEmpty()) {
			logger.error("Not Found Point Card. [" + pointCardNo + "]");
			throw new ComBizException("PT02");
		}
		
		return getPointCardInner(pointCardInfo);
	}

	/**
	 * Same as getPointCard but finds the card by the random key issued at creation. It has the
	 * same expiry side effects and the same PT02 and PT17 rejections.
	 */
	@Transactional(rollbackFor={Exception.class})
	public TAData getPointCardByKey(String pointCardKey) {
		TAData pointCardInfo = null;
		try {
			pointCardInfo = dao.select("point.selectPointCardInfoByRkey", pointCardKey);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		if(pointCardInfo == null || pointCardInfo.isEmpty()) {
			logger.error("Not Found Point Card. [" + pointCardKey + "]");
			throw new ComBizException("PT02");
		}
		
		return getPointCardInner(pointCardInfo);
	}
	
	/**
	 * Validates the status, then extinguishes every row the expiry query returns for this card
	 * with division "DA". Each row's remaining points get an extinction record with reason "2",
	 * and the row itself goes to the accumulation update. The summed points are then applied to
	 * the card balance in one update. The map returned is the instance passed in, with
	 * POINT_REMAIN lowered to match.
	 */
	private TAData getPointCardInner(TAData pointCardInfo) {
		if(!StringUtils.equals(pointCardInfo.getString("STAT_CD"), "1")) {
			logger.error("Point Card status not normal. [" + pointCardInfo.getString("POINT_CARD_NO") + "][" + pointCardInfo.getString("STAT_CD") + "]");
			throw new ComBizException("PT17");
		}
		
		List<TAData> pointAddList = null;
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("POINT_CARD_NO", pointCardInfo.getString("POINT_CARD_NO"));
			queryParams.set("TRX_DIV_CD", "DA");
			
			pointAddList = dao.selectList("point.selectTrxAccuHisForExtinct", queryParams);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		double extinctPoints = 0;
		// The whole selected row, including its REMAIN_POINT, is handed to the update, so the
		// amount written is what the row held when read. The extinction insert and the row update
		// must both succeed or the transaction rolls back.
		for(TAData accuTrxHis : pointAddList) {
			extinctPoints += accuTrxHis.getDouble("REMAIN_POINT");
			
			try {
				TAData extinctTrxHis = new TAData(false);
				extinctTrxHis.set("TRX_NO", accuTrxHis.getString("TRX_NO"));
				extinctTrxHis.set("EXTINCT_POINT", accuTrxHis.getDouble("REMAIN_POINT"));
				extinctTrxHis.set("EXTINCT_REASON_CD", "2");	// 유효기간만료
				
				dao.insert("point.insertTrxExtinctHis", extinctTrxHis);
			} catch(Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
			
			try {
				dao.update("point.updateAccuTrxHisForUseOrAccuCancel", accuTrxHis);
			} catch(Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		}
		
		// When nothing expired, the card update is skipped, so a read with no expired rows makes
		// no balance write.
		if(extinctPoints > 0) {
			try {
				TAData queryParams = new TAData(false);
				queryParams.set("POINT_CARD_NO", pointCardInfo.getString("POINT_CARD_NO"));
				queryParams.set("POINT_REMAIN", extinctPoints);
				
				dao.update("point.updatePointCardInfoForUseOrAccuCancel", queryParams);
			} catch(Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
			
			// Keeps the in-memory card in step with the database. Example: a card at 100 with
			// expired rows holding 30 and 20 sends 50 to the update and returns POINT_REMAIN 50.
			pointCardInfo.set("POINT_REMAIN", pointCardInfo.getDouble("POINT_REMAIN") - extinctPoints);
		}
		
		return pointCardInfo;
	}
	
	/**
	 * Closes a card. It is marked status "9", and its whole remaining balance goes to the balance
	 * update. The in-memory balance is then zeroed, and every accumulation row of the card gets an
	 * extinction record with reason "2" and goes to the accumulation update. The argument must
	 * carry POINT_CARD_NO and the current POINT_REMAIN, as a map from getPointCard does.
	 */
	@Transactional(rollbackFor={Exception.class})
	public void discardPointCard(TAData pointCardInfo) {
		try {
			// STAT_CD is set on the caller's map before the close statement so that statement
			// receives the new status. The caller's map keeps status "9" even if a later step
			// throws and the transaction rolls back.
			pointCardInfo.set("STAT_CD", "9");
			dao.update("point.updatePointCardInfoForClose", pointCardInfo);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// 남은포인트 처리
		try {
			// The full card map is the parameter here, so the amount applied is the map's
			// POINT_REMAIN. That is why the balance is zeroed only after this update; zeroing
			// first would send 0.
			dao.update("point.updatePointCardInfoForUseOrAccuCancel", pointCardInfo);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		pointCardInfo.set("POINT_REMAIN", (double) 0);
		
		List<TAData> pointAddList = null;
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("POINT_CARD_NO", pointCardInfo.getString("POINT_CARD_NO"));
			queryParams.set("TRX_DIV_CD", "DA");
			
			// Unlike usePointInner, this query gets no ORDER entry. Every returned row is
			// extinguished independently, so row order does not change the outcome.
			pointAddList = dao.selectList("point.selectTrxAccuHis", queryParams);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		for(TAData accuTrxHis : pointAddList) {
			try {
				TAData extinctTrxHis = new TAData(false);
				extinctTrxHis.set("TRX_NO", accuTrxHis.getString("TRX_NO"));
				extinctTrxHis.set("EXTINCT_POINT", accuTrxHis.getDouble("REMAIN_POINT"));
				extinctTrxHis.set("EXTINCT_REASON_CD", "2");	// 유효기간만료
				
				dao.insert("point.insertTrxExtinctHis", extinctTrxHis);
			} catch(Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
			
			try {
				dao.update("point.updateAccuTrxHisForUseOrAccuCancel", accuTrxHis);
			} catch(Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		}
	}
	
	/**
	 * Form without an authorisation record. Types "2" and "4" cannot succeed through it: once the
	 * configuration, date and daily-limit checks pass, addPointInner fails them with PT18.
	 */
	@Transactional(rollbackFor={Exception.class})
	public TAData addPoint(TAData pointCardInfo, TAData params, String type) {
		return addPointInner(pointCardInfo, params, type, null);
	}
	
	@Transactional(rollbackFor={Exception.class})
	public TAData addPoint(TAData pointCardInfo, TAData params, String type, TAData trxAuthHis) {
		return addPointInner(pointCardInfo, params, type, trxAuthHis);
	}
	
	/**
	 * Runs the full accumulation. It checks the brand's validity window and daily limit, then
	 * resolves the request source and the points. It writes the transaction, its goods lines, the
	 * accumulation row, the card balance and the statistics, and for authorised types it updates
	 * the authorisation record. It returns the new transaction number and the points added, and
	 * raises pointCardInfo's POINT_REMAIN in place.
	 */
	private TAData addPointInner(TAData pointCardInfo, TAData params, String type, TAData trxAuthHis) {
		TAData pointInfo = getPointInfo(pointCardInfo.getString("FUNC_KEY"));
		TAData pointBrandInfo = getPointBrandInfo(pointCardInfo.getString("FUNC_KEY"), params.getString("brand"));

		// An empty start or end date means no bound on that side. An unparsable start gives PT04,
		// and a start not yet reached gives PT05; the end date mirrors this with PT06 and PT07.
		// Both checks run before any write.
		if(StringUtils.isNotEmpty(pointBrandInfo.getString("APPLY_ST_DT"))) {
			boolean notElapsedDate = false;
			try {
				notElapsedDate = DateUtil.isNotElapsedDate(pointBrandInfo.getString("APPLY_ST_DT"));
			} catch(Exception e) {
				logger.error("Start date is invalid format. [" + params.getString("brand") + "][" + pointBrandInfo.getString("APPLY_ST_DT") + "]");
				throw new ComBizException("PT04");
			}
			
			if(notElapsedDate) {
				logger.error("Start date has not elapsed. [" + params.getString("brand") + "][" + pointBrandInfo.getString("APPLY_ST_DT") + "]");
				throw new ComBizException("PT05");
			}
		}
		
		if(StringUtils.isNotEmpty(pointBrandInfo.getString("APPLY_EN_DT"))) {
			boolean elapsedDate = false;
			try {
				elapsedDate = DateUtil.isElapsedDate(pointBrandInfo.getString("APPLY_EN_DT"));
			} catch(Exception e) {
				logger.error("End date is invalid format. [" + params.getString("brand") + "][" + pointBrandInfo.getString("APPLY_EN_DT") + "]");
				throw new ComBizException("PT06");
			}
			
			if(elapsedDate) {
				logger.error("End time has elapsed. [" + params.getString("brand") + "][" + pointBrandInfo.getString("APPLY_EN_DT") + "]");
				throw new ComBizException("PT07");
			}
		}
		
		// 1일 적립가능횟수 확인
		if(StringUtils.equals(pointBrandInfo.getString("DAY_ACCU_LIMIT_YN"), "Y")) {
			int dailyAccuCount = 0;
			try {
				dailyAccuCount = dao.selectInt("point.selectDailyAccuCount", pointCardInfo);
			} catch(Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
			
			// The limit is checked before the new accumulation is counted. Example: with
			// DAY_ACCU_LIMIT_CNT 3, a count of 3 from selectDailyAccuCount is rejected with PT24,
			// while a count of 2 lets one more through.
			if(dailyAccuCount >= pointBrandInfo.getInt("DAY_ACCU_LIMIT_CNT")) {
				logger.error("Exceed a day accumulate limit count. dayAccuPsbCnt : [" + pointBrandInfo.getInt("DAY_ACCU_LIMIT_CNT") + "]");
				throw new ComBizException("PT24");
			}
		}		
		
		// orgType keeps the caller's type for every branch below. type may be rewritten, and it is
		// what gets stored as TRX_USE_CD. Testing type instead of orgType would change which
		// branches run after remapping.
		String orgType = type;
		String trxShopId = "";
		String trxEqNo = "";
		String trxSeqNo = "";
		String trxAddInfo = "";
		// Types "2" and "4" need an authorisation record with division "DA", or they fail with
		// PT18. The shop, equipment, request number and extra info then come from that record
		// rather than from params.
		if(StringUtils.equals(orgType, "2") || StringUtils.equals(orgType, "4")) {	// 2: 상점조회
			if(trxAuthHis == null || !StringUtils.equals(trxAuthHis.getString("TRX_DIV_CD"), "DA")) {
				logger.error("Invalid TRX_DIV_CD. [" + (trxAuthHis == null ? "" : trxAuthHis.getString("SVC_CD") + "][" + trxAuthHis.getString("MCNT_ID") + "][" + trxAuthHis.getString("TRX_DIV_CD")) + "]");
				throw new ComBizException("PT18");
			}

			// Only type "2" is remapped: use division "1" keeps "2", use division "2" becomes "5",
			// and any other use division leaves "2". Type "4" is stored unchanged.
			if(StringUtils.equals(orgType, "2")) {
				if(StringUtils.equals(trxAuthHis.getString("TRX_USE_DIV_CD"), "1")) {			// 1: 일반적립
					type = "2";
				} else if(StringUtils.equals(trxAuthHis.getString("TRX_USE_DIV_CD"), "2")) {	// 2: 제휴적립
					type = "5";
				}
			}
			
			trxShopId = trxAuthHis.getString("REQ_SHOP_ID");
			trxEqNo = trxAuthHis.getString("REQ_EQ_NO");
			trxSeqNo = trxAuthHis.getString("REQ_TRX_NO");
			trxAddInfo = trxAuthHis.getString("REQ_ADD_INFO");
			
			// The authorisation's TRX_POINT overwrites params "amount". For these types, the
			// registered value is therefore the amount that calculatePoint converts and that is
			// stored as TRX_AMT.
			params.set("amount", trxAuthHis.getDouble("TRX_POINT"));
		} else if(StringUtils.equals(orgType, "3") || StringUtils.equals(orgType, "6")) {	// 3: 비제휴 포인트만 요청
			params.set("amount", (double) 0);
			
			trxShopId = params.getString("trxShopId");
			trxEqNo = params.getString("trxEqNo");
			trxSeqNo = params.getString("trxSeqNo");
		} else {
			trxShopId = params.getString("trxShopId");
			trxEqNo = params.getString("trxEqNo");
			trxSeqNo = params.getString("trxSeqNo");
		}

		double addPoint = 0;
		if(StringUtils.equals(orgType, "3") || StringUtils.equals(orgType, "6")) {	// 3: 비제휴 포인트만 요청 6: 일반구매건 가맹점 OTP
			addPoint = params.getDouble("point");
			
			if(logger.isInfoEnabled()) logger.info("요청 포인트 :: " + addPoint);
		} else {
			// 포인트 계산
			addPoint = calculatePoint(params, pointInfo, pointBrandInfo);
		}
		
		// 포인트 거래내역
		String trxNo = generateTrxSeqNo();
		try {
			TAData trxHis = new TAData(false);
			trxHis.set("TRX_NO", trxNo);
			trxHis.set("POINT_CARD_NO", pointCardInfo.getString("POINT_CARD_NO"));
			trxHis.set("SVC_CD", pointCardInfo.getString("SVC_CD"));
			trxHis.set("CUST_ID", pointCardInfo.getString("CUST_ID"));
			trxHis.set("TRX_DIV_CD", "DA");	// DA: 적립
			trxHis.set("TRX_USE_CD", type);	// 1: 일반적립, 2: 제휴적립, 3: 비제휴 포인트만 요청 
			trxHis.set("TRX_SHOP_ID", trxShopId);
			trxHis.set("TRX_EQ_NO", trxEqNo);
			trxHis.set("TRX_SEQ_NO", trxSeqNo);
			trxHis.set("STAMP_NO", params.getString("stamp"));
			trxHis.set("TRX_AMT", params.getDouble("amount"));
			trxHis.set("TRX_POINT", addPoint);
			// TRX_AFT_POINT is computed from the in-memory balance, so the card map must be
			// current when passed in. Example: balance 500 plus 200 added stores 700.
			trxHis.set("TRX_AFT_POINT", pointCardInfo.getDouble("POINT_REMAIN") + addPoint);
			// ACCU_PER is copied from the brand even when the fixed-amount method computed the
			// points. It therefore records the brand setting, not necessarily the rate that was
			// applied.
			trxHis.set("ACCU_PER", pointBrandInfo.getDouble("ACCU_PER"));
			trxHis.set("CANCEL_YN", "N");
			trxHis.set("MCNT_ID", params.getString("merchant"));
			trxHis.set("ADD_INFO", trxAddInfo);
			
			dao.insert("point.insertTrxHis", trxHis);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		try {
			String goodsCd = params.getString("goodsCd");
			if(StringUtils.isNotBlank(goodsCd)) {
				String goodsNm = params.getString("goodsNm");
				String goodsPrice = params.getString("goodsPrice");
				
				// Codes, names and prices are parallel lists separated by '|'. They are split
				// keeping empty tokens so positions line up: "A||C" gives three codes with an
				// empty middle one. The loop runs over the codes, so a shorter or missing name or
				// price list raises an exception that is caught and reported as C999.
				String[] goodsCdList = StringUtils.splitPreserveAllTokens(goodsCd, '|');
				String[] goodsNmList = StringUtils.splitPreserveAllTokens(goodsNm, '|');
				String[] goodsPriceList = StringUtils.splitPreserveAllTokens(goodsPrice, '|');
				
				for(int idx = 0; idx <goodsCdList.length; idx++) {
					TAData trxProdHis = new TAData(false);
					trxProdHis.set("TRX_NO", trxNo);
					// Line numbers start at 1 in the order of the code list. An empty price token
					// is stored as null rather than as an empty string.
					trxProdHis.set("SEQ_NO", idx + 1);
					trxProdHis.set("PROD_CD", goodsCdList[idx]);
					trxProdHis.set("PROD_NM", goodsNmList[idx]);
					trxProdHis.set("PROD_AMT", StringUtils.defaultIfEmpty(goodsPriceList[idx], null));
					
					dao.insert("point.insertTrxProdHis", trxProdHis);
				}
			}
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// 포인트 만료일자 계산
		String expireDate = "";
		// Code "1" adds ACCU_EXPIRE_INFO months to now, and "2" adds that many days; both are
		// formatted as yyyyMMdd. Code "0" and any unknown code leave the date empty. Adding a
		// month from the 31st lands on the last day of a shorter month, because Calendar clamps
		// the day.
		String expCd = pointInfo.getString("ACCU_EXPIRE_CD");
		if(StringUtils.equals(expCd, "0")) {		// 무한대
			expireDate = "";
		} else if(StringUtils.equals(expCd, "1")) {	// 1: 개월
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			cal.add(Calendar.MONTH, pointInfo.getInt("ACCU_EXPIRE_INFO"));
			expireDate = DateFormatUtils.format(cal, "yyyyMMdd");
		} else if(StringUtils.equals(expCd, "2")) {	// 2: 일자
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			cal.add(Calendar.DAY_OF_YEAR, pointInfo.getInt("ACCU_EXPIRE_INFO"));
			expireDate = DateFormatUtils.format(cal, "yyyyMMdd");
		}
		
		if(logger.isInfoEnabled()) logger.info("포인트 만료일자 :: " + expireDate);
		
		// 포인트 적립거래내역
		try {
			TAData accuTrxHis = new TAData(false);
			accuTrxHis.set("TRX_NO", trxNo);
			// The accumulation row starts with REMAIN_POINT equal to the points granted. Use,
			// expiry and cancellation later pass amounts for this TRX_NO to the accumulation
			// update statements.
			accuTrxHis.set("EXPIRE_DT", expireDate);
			accuTrxHis.set("ACCU_POINT", addPoint);
			accuTrxHis.set("REMAIN_POINT", addPoint);
			
			dao.insert("point.insertAccuTrxHis", accuTrxHis);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// 잔여포인트 더해주기
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("POINT_CARD_NO", pointCardInfo.getString("POINT_CARD_NO"));
			// Only the points added are sent, not the new total. The in-memory balance is raised
			// by the same amount right after, so the map and the card row move together.
			queryParams.set("POINT_REMAIN", addPoint);
			
			dao.update("point.updatePointCardInfoForAccuOrUseCancel", queryParams);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		pointCardInfo.set("POINT_REMAIN", pointCardInfo.getDouble("POINT_REMAIN") + addPoint);
		
		// Recorded as division "DA" with sign type "1": a count of +1 and positive points.
		// Accumulation cancellation passes "2" with the same division to subtract them.
		insertStatistics(pointCardInfo.getString("SVC_CD"), params.getString("brand"), params.getString("merchant"), 
						pointCardInfo.getString("CUST_ID"), "DA", addPoint, "1");
		
		// 가맹점 조회 통해서 요청된 적립 후처리
		if(StringUtils.equals(orgType, "2") || StringUtils.equals(orgType, "4")) {	// 2: 상점조회
			// For authorised types, the record gets the stamp, the new transaction number, the
			// card and the points granted. This runs last, so it only records an accumulation
			// whose other writes succeeded.
			try {
				trxAuthHis.set("STAMP_NO", params.getString("stamp"));
				trxAuthHis.set("TRX_NO", trxNo);
				trxAuthHis.set("POINT_CARD_NO", pointCardInfo.getString("POINT_CARD_NO"));
				trxAuthHis.set("RSLT_POINT", addPoint);
				
				dao.update("point.updateTrxAuthHis", trxAuthHis);
			} catch(Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		}
		
		TAData results = new TAData(false);
		results.set("trxNo", trxNo);
		results.set("addPoint", addPoint);
		
		return results;
	}
	
	/**
	 * A missing or empty brand row fails with PT03. Adding points, using points and the use
	 * preview all call this first, so an unknown brand is rejected before any write.
	 */
	public TAData getPointBrandInfo(String funcKey, String brandId) {
		TAData pointBrandInfo = null;
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("FUNC_KEY", funcKey);
			queryParams.set("BRND_ID", brandId);
			
			pointBrandInfo = dao.select("point.selectPointBrndInfo", queryParams);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		if(pointBrandInfo == null || pointBrandInfo.isEmpty()) {
			logger.error("Invalid Brand Info. [" + funcKey + "][" + brandId + "]");
			throw new ComBizException("PT03");
		}
		
		return pointBrandInfo;
	}
	
	/**
	 * Converts params "amount" into points by the brand's method, rounds to ACCU_UNIT decimal
	 * places and applies the per-transaction cap. Method codes other than "1" and "2" fail with
	 * PT08, and rounding codes other than "1" to "3" fail with PT09.
	 */
	private double calculatePoint(TAData params, TAData pointInfo, TAData pointBrandInfo) {
		double points = 0;
		double trxAmt = params.getDouble("amount");
		
		double accuPer = 0;
		if(StringUtils.equals(pointBrandInfo.getString("ACCU_MTHD_CD"), "1")) {			// 1: 정액
			double payAmtUnit = pointBrandInfo.getDouble("PAY_AMT_UNIT");
			double accuPoint = pointBrandInfo.getDouble("ACCU_POINT");
			if(logger.isInfoEnabled()) logger.info("정액으로 포인트를 계산한다. " + trxAmt + "을 " + payAmtUnit + "마다 " + accuPoint + "씩 적립.");
			
			// Points are granted per whole unit of amount, and the int cast drops the fraction.
			// Example: amount 25,000, PAY_AMT_UNIT 10,000 and ACCU_POINT 100 give times 2 and 200
			// points.
			int times = (int) (trxAmt / payAmtUnit);
			points = accuPoint * times;
			
			if(logger.isInfoEnabled()) logger.info("정액으로 계산된 포인트 :: " + points);
		} else if(StringUtils.equals(pointBrandInfo.getString("ACCU_MTHD_CD"), "2")) {	// 2: 정률
			accuPer = pointBrandInfo.getDouble("ACCU_PER");
			if(logger.isInfoEnabled()) logger.info("정률로 포인트를 계산한다. " + trxAmt + "의 " + accuPer + "% 적립.");
			
			// ACCU_PER is a percentage. Example: amount 12,345 at 1.5 gives 185.175 before
			// rounding.
			points = trxAmt * (accuPer / 100); 
			
			if(logger.isInfoEnabled()) logger.info("정액으로 계산된 포인트 :: " + points);
		} else {
			logger.error("Invalid Accumulate method code. [" + pointBrandInfo.getString("ACCU_MTHD_CD") + "]");
			throw new ComBizException("PT08");
		}
		
		// m is 10 raised to ACCU_UNIT, the number of decimal places kept. An ACCU_UNIT of 0 or
		// below leaves m at 1, which keeps whole points only.
		double m = 1;
		int accuUnit = pointInfo.getInt("ACCU_UNIT");
		for(int i = 0; i < accuUnit; i++) {
			m *= 10;
		}
		
		// Scale, round, unscale. Example: 185.175 with ACCU_UNIT 1 (m 10) gives 185.1 for code
		// "1", 185.2 for "2" (1851.75 rounds to 1852) and 185.2 for "3". With ACCU_UNIT 0 the
		// results are 185, 185 and 186.
		if(StringUtils.equals(pointBrandInfo.getString("CALC_MTHD_CD"), "1")) {			// 1: 절사
			points = Math.floor(points * m) / m;
		} else if(StringUtils.equals(pointBrandInfo.getString("CALC_MTHD_CD"), "2")) {	// 2: 반올림
			points = Math.round(points * m) / m;
		} else if(StringUtils.equals(pointBrandInfo.getString("CALC_MTHD_CD"), "3")) {	// 3: 절상
			points = Math.ceil(points * m) / m;
		} else {
			logger.error("Invalid Calculate method code. [" + pointBrandInfo.getString("CALC_MTHD_CD") + "]");
			throw new ComBizException("PT09");
		}
		
		if(logger.isInfoEnabled()) logger.info("자릿수 조정 후 포인트 :: " + points);
		
		// A cap of 0 or less means no cap. Otherwise a larger result is cut to ACCU_LIMIT_POINT,
		// so 185.2 becomes 150 under a cap of 150. The cap applies after rounding, so a capped
		// value is exactly the configured limit.
		if(pointBrandInfo.getDouble("ACCU_LIMIT_POINT") > 0 && points > pointBrandInfo.getDouble("ACCU_LIMIT_POINT")) {
			points = pointBrandInfo.getDouble("ACCU_LIMIT_POINT");
			if(logger.isInfoEnabled()) logger.info("계산된 포인트가 적립 최대 포인트를 초과하기 때문에 적립 포인트를 조정한다. :: " + points);
		}
		
		if(logger.isInfoEnabled()) logger.info("최종 계산된 포인트 :: " + points);
		
		return points;
	}
	
	/**
	 * Form without a card map or authorisation; the card is then loaded from the original
	 * transaction. Types "2" and "4" read the authorisation record without a null check, so they
	 * need the four-argument form.
	 */
	@Transactional(rollbackFor={Exception.class})
	public TAData addCancelPoint(TAData params, String type) {
		return addCancelPointInner(null, params, type, null);
	}
	
	@Transactional(rollbackFor={Exception.class})
	public TAData addCancelPoint(TAData pointCardInfo, TAData params, String type, TAData trxAuthHis) {
		return addCancelPointInner(pointCardInfo, params, type, trxAuthHis);
	}
	
	/**
	 * Finds the original accumulation, then verifies several rules before writing. It must be
	 * uncancelled, belong to the merchant, match the amount or points for the type, be a "DA"
	 * transaction and not have been drawn on. It is then marked cancelled, and a cancellation
	 * record and a "CA" transaction are written. Its points are reversed on the accumulation row,
	 * the card balance and the statistics. Returns the card map with trxNo and cancelPoint added.
	 */
	private TAData addCancelPointInner(TAData pointCardInfo, TAData params, String type, TAData trxAuthHis) {
		TAData orgTrxHis = null;
		String orgTrxNo = null;
		String orgTrxSeqNo = null;
		String trxAddInfo = "";
		
		// For authorised types, a non-blank REQ_TRX_NO overrides any orgTrxNo the caller sent. The
		// cancellation then targets the transaction registered with the request.
		if(StringUtils.equals(type, "2") || StringUtils.equals(type, "4")) {	// 2: 상점조회
			if(StringUtils.isNotBlank(trxAuthHis.getString("REQ_TRX_NO"))) {
				params.set("orgTrxNo", trxAuthHis.getString("REQ_TRX_NO"));
			}
			if(StringUtils.isNotBlank(trxAuthHis.getString("REQ_ADD_INFO"))) {
				trxAddInfo = trxAuthHis.getString("REQ_ADD_INFO");
			}
		}
		
		// A non-blank orgTrxNo is looked up directly. Otherwise the original is found by params
		// "service" and the merchant-side sequence number, and orgTrxNo is taken from the row
		// found so the updates below can key on it.
		if(params.containsKey("orgTrxNo") && StringUtils.isNotBlank(params.getString("orgTrxNo"))) {
			orgTrxNo = params.getString("orgTrxNo");
			try {
				orgTrxHis = dao.select("point.selectTrxHis", orgTrxNo);
			} catch(Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		} else {
			orgTrxSeqNo = params.getString("orgTrxSeqNo");
			try {
				TAData queryParams = new TAData(false);
				queryParams.set("SVC_CD", params.get("service"));
				queryParams.set("TRX_SEQ_NO", orgTrxSeqNo);
				
				orgTrxHis = dao.select("point.selectTrxHisByTrxSeqNo", queryParams);
			} catch(Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
			if(orgTrxHis != null && !orgTrxHis.isEmpty()) {
				orgTrxNo = orgTrxHis.getString("TRX_NO");
			}
		}
		
		// The checks run in a fixed order, and the first failure is reported: missing (PT12),
		// already cancelled (PT13), merchant mismatch (PT15), amount or point mismatch (PT15),
		// wrong division (PT12), already used (PT14). No cancellation row is written until all of
		// them pass.
		if(orgTrxHis == null || orgTrxHis.isEmpty()) {
			logger.error("원거래내역 없음. [" + orgTrxNo + "]");
			throw new ComBizException("PT12");
		}
		
		if(StringUtils.equals(orgTrxHis.getString("CANCEL_YN"), "Y")) {
			logger.error("원거래내역 없음. [" + orgTrxNo + "]");
			throw new ComBizException("PT13");
		}
		
		if(!StringUtils.equals(orgTrxHis.getString("MCNT_ID"), params.getString("merchant"))) {
			logger.error("매장코드 불일치. [" + orgTrxHis.getString("MCNT_ID") + "][" + params.getString("merchant") + "]");
			throw new ComBizException("PT15");
		}
		
		if(StringUtils.equals(type, "1") || StringUtils.equals(type, "5")) {	// 1: 일반적립취소, 5: 제휴적립취소
			// Exact double equality is used, so types "1" and "5" must repeat the stored amount
			// exactly, and type "6" the stored points. Other types skip this comparison.
			if(orgTrxHis.getDouble("TRX_AMT") != params.getDouble("amount")) {
				logger.error("결제금액 불일치. [" + orgTrxHis.getDouble("TRX_AMT") + "][" + params.getDouble("amount") + "]");
				throw new ComBizException("PT15");
			}
		} else if(StringUtils.equals(type, "6")) {	// 6: 일반구매건 가맹점 OTP
			if(orgTrxHis.getDouble("TRX_POINT") != params.getDouble("point")) {
				logger.error("포인트 불일치. [" + orgTrxHis.getDouble("TRX_POINT") + "][" + params.getDouble("point") + "]");
				throw new ComBizException("PT15");
			}
		}
		
		if(!StringUtils.equals(orgTrxHis.getString("TRX_DIV_CD"), "DA")) {
			logger.error("Invalid TRX_DIV_CD. [" + orgTrxNo + "][" + orgTrxHis.getString("TRX_DIV_CD") + "]");
			throw new ComBizException("PT12");
		}
		
		// 포인트사용금액 조회 -> 존재하면 취소불가
		int useCount = 0;
		try {
			// Any use record against this accumulation blocks the cancellation with PT14, even one
			// that took only part of its points.
			useCount = dao.selectInt("point.selectTrxUseHisForAccuCancel", orgTrxNo);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		if(useCount > 0) {
			logger.error("이미 사용됨. [" + orgTrxNo + "]");
			throw new ComBizException("PT14");
		}
		
		// Loading the card here goes through getPointCardInner. Expired rows are therefore
		// extinguished, and a card whose status is not "1" is rejected with PT17, before the
		// reversal is written.
		if(pointCardInfo == null) {
			pointCardInfo = getPointCard(orgTrxHis.getString("POINT_CARD_NO"));
		}
		
		// The original's full points are reversed; there is no partial cancellation of an
		// accumulation.
		double cancelPoint = orgTrxHis.getDouble("TRX_POINT");
		
		// 원거래내역 update
		try {
			// The flag is set on the loaded original row, and the whole row goes to the update, so
			// the statement sees CANCEL_YN "Y".
			orgTrxHis.set("CANCEL_YN", "Y");	// Y: 원거래건 취소
			
			dao.update("point.updateTrxHisForCancel", orgTrxHis);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// 취소내역 insert
		try {
			TAData cancelTrxHis = new TAData(false);
			// The cancellation record is keyed by the original transaction number, not by the new
			// "CA" number generated below.
			cancelTrxHis.set("TRX_NO", orgTrxNo);
			
			dao.insert("point.insertTrxCancelHis", cancelTrxHis);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		String trxNo = generateTrxSeqNo();
		
		// 포인트 거래내역
		try {
			TAData trxHis = new TAData(false);
			trxHis.set("TRX_NO", trxNo);
			trxHis.set("POINT_CARD_NO", pointCardInfo.getString("POINT_CARD_NO"));
			trxHis.set("SVC_CD", pointCardInfo.getString("SVC_CD"));
			trxHis.set("CUST_ID", pointCardInfo.getString("CUST_ID"));
			trxHis.set("TRX_DIV_CD", "CA");	// CA: 취소
			trxHis.set("TRX_USE_CD", type);	// 1: 일반적립취소, 2: 제휴적립취소
			trxHis.set("TRX_SHOP_ID", params.getString("trxShopId"));
			trxHis.set("TRX_EQ_NO", params.getString("trxEqNo"));
			trxHis.set("TRX_SEQ_NO", params.getString("trxSeqNo"));
			trxHis.set("STAMP_NO", params.getString("stamp"));
			trxHis.set("TRX_AMT", orgTrxHis.getDouble("TRX_AMT"));
			trxHis.set("TRX_POINT", cancelPoint);
			// TRX_AFT_POINT is the in-memory balance minus the reversed points; for example, 500 -
			// 200 stores 300. ORG_TRX_NO below links the row back to the accumulation.
			trxHis.set("TRX_AFT_POINT", pointCardInfo.getDouble("POINT_REMAIN") - cancelPoint);
			trxHis.set("ACCU_PER", "");
			trxHis.set("CANCEL_YN", "N");
			trxHis.set("ORG_TRX_NO", orgTrxHis.getString("TRX_NO"));
			trxHis.set("MCNT_ID", params.getString("merchant"));
			trxHis.set("ADD_INFO", trxAddInfo);
			
			dao.insert("point.insertTrxHis", trxHis);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// 적립거래취소내역 update
		try {
			TAData accuTrxHis = new TAData(false);
			accuTrxHis.set("TRX_NO", orgTrxNo);
			// usePointInner also uses this statement, with the amount drawn from a row. Here the
			// whole original points are sent as the amount for the original accumulation row.
			accuTrxHis.set("REMAIN_POINT", cancelPoint);
			
			dao.update("point.updateAccuTrxHisForUseOrAccuCancel", accuTrxHis);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// 잔여포인트 빼주기
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("POINT_CARD_NO", pointCardInfo.getString("POINT_CARD_NO"));
			queryParams.set("POINT_REMAIN", cancelPoint);
			
			// The reversed points go to the same statement that use and expiry call with amounts
			// taken off the card. The map is lowered by the same figure right after.
			dao.update("point.updatePointCardInfoForUseOrAccuCancel", queryParams);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		pointCardInfo.set("POINT_REMAIN", pointCardInfo.getDouble("POINT_REMAIN") - cancelPoint);
		
		// Recorded under "DA" with sign type "2". The statistics therefore get a count of -1 and
		// negative points, netting out the original accumulation.
		insertStatistics(pointCardInfo.getString("SVC_CD"), params.getString("brand"), params.getString("merchant"), 
						pointCardInfo.getString("CUST_ID"), "DA", cancelPoint, "2");
		
		// 가맹점 조회 통해서 요청된 적립 후처리
		if(StringUtils.equals(type, "2") || StringUtils.equals(type, "4")) {	// 2: 상점조회
			try {
				trxAuthHis.set("STAMP_NO", params.getString("stamp"));
				trxAuthHis.set("TRX_NO", trxNo);
				trxAuthHis.set("POINT_CARD_NO", pointCardInfo.getString("POINT_CARD_NO"));
				trxAuthHis.set("RSLT_POINT", cancelPoint);
				
				dao.update("point.updateTrxAuthHis", trxAuthHis);
			} catch(Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		}
		
		// The returned object is the card map itself, with trxNo and cancelPoint added. Callers
		// read both the new balance and the cancellation result from it.
		pointCardInfo.set("trxNo", trxNo);
		pointCardInfo.set("cancelPoint", cancelPoint);
		
		return pointCardInfo;
	}
	
	/**
	 * Returns the card's "DA" rows from the display query as the DAO provides them; a DB failure
	 * becomes C999.
	 */
	public List<TAData> getAddList(String pointCardNo) {
		List<TAData> pointAddList = null;
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("POINT_CARD_NO", pointCardNo);
			queryParams.set("TRX_DIV_CD", "DA");
			
			pointAddList = dao.selectList("point.selectTrxAccuHisForDisplay", queryParams);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return pointAddList;
	}

	/**
	 * Previews a use without writing anything. It computes the points an amount would consume
	 * under the brand rules, runs the same balance and minimum checks as usePointInner (PT10,
	 * PT11), and returns the amount and the points.
	 */
	public TAData getUsePoint(TAData pointCardInfo, TAData params) {
		TAData pointInfo = getPointInfo(pointCardInfo.getString("FUNC_KEY"));
		TAData pointBrandInfo = getPointBrandInfo(pointCardInfo.getString("FUNC_KEY"), params.getString("brand"));
		
		double usePoint = calculateUsePoint(params.getDouble("amount"), pointInfo, pointBrandInfo);
		checkUsePoint(pointCardInfo, pointInfo, usePoint);
		
		TAData results = new TAData(false);
		results.set("trxAmt", params.getDouble("amount"));
		results.set("usePoint", usePoint);
		
		return results;
	}
	
	/**
	 * Form without an authorisation record. Types "2" and "4" cannot succeed through it: once the
	 * configuration and brand lookups pass, usePointInner fails them with PT18.
	 */
	@Transactional(rollbackFor={Exception.class})
	public String usePoint(TAData pointCardInfo, TAData params, String type) {
		return usePointInner(pointCardInfo, params, type, null);
	}
	
	@Transactional(rollbackFor={Exception.class})
	public String usePoint(TAData pointCardInfo, TAData params, String type, TAData trxAuthHis) {
		return usePointInner(pointCardInfo, params, type, trxAuthHis);
	}
	
	/**
	 * Resolves the points to use: from the authorisation for types "2" and "4", otherwise from
	 * params "point". It checks balance and minimum, writes a "DU" transaction and its goods
	 * lines, and draws the points from accumulation rows with one use record per row. It then
	 * lowers the card balance, writes statistics and updates the authorisation. Returns the new
	 * transaction number, or null when the resolved points are zero.
	 */
	private String usePointInner(TAData pointCardInfo, TAData params, String type, TAData trxAuthHis) {
		TAData pointInfo = getPointInfo(pointCardInfo.getString("FUNC_KEY"));
		TAData pointBrandInfo = getPointBrandInfo(pointCardInfo.getString("FUNC_KEY"), params.getString("brand"));
		
		double trxAmt = 0;
		
		String orgType = type;
		String trxShopId = "";
		String trxEqNo = "";
		String trxSeqNo = "";
		String trxAddInfo = "";
		// As in accumulation, orgType drives the branches while type may be remapped to "2" or "5"
		// for storage. Only the partner-use case (use division "2" under type "2") sets trxAmt;
		// every other use is stored with TRX_AMT 0.
		if(StringUtils.equals(orgType, "2") || StringUtils.equals(orgType, "4")) {	// 2: 상점조회
			if(trxAuthHis != null && StringUtils.equals(trxAuthHis.getString("TRX_DIV_CD"), "DU")) {	// DU: 사용
				if(StringUtils.equals(orgType, "2")) {
					if(StringUtils.equals(trxAuthHis.getString("TRX_USE_DIV_CD"), "1")) {			// 1: 일반사용
						type = "2";
					} else if(StringUtils.equals(trxAuthHis.getString("TRX_USE_DIV_CD"), "2")) {	// 2: 제휴사용
						type = "5";
						// 제휴 사용 시 거래금액 계산 필요
						trxAmt = trxAuthHis.getDouble("TRX_POINT");
					}
				}
				trxShopId = trxAuthHis.getString("REQ_SHOP_ID");
				trxEqNo = trxAuthHis.getString("REQ_EQ_NO");
				trxSeqNo = trxAuthHis.getString("REQ_TRX_NO");
				trxAddInfo = trxAuthHis.getString("REQ_ADD_INFO");
			} else {
				logger.error("Invalid TRX_DIV_CD. [" + (trxAuthHis == null ? "" : trxAuthHis.getString("SVC_CD") + "][" + trxAuthHis.getString("MCNT_ID") + "][" + trxAuthHis.getString("TRX_DIV_CD")) + "]");
				throw new ComBizException("PT18");
			}
		} else {
			trxShopId = params.getString("trxShopId");
			trxEqNo = params.getString("trxEqNo");
			trxSeqNo = params.getString("trxSeqNo");
		}
		
		// The authorisation is checked again here with the same PT18 outcome. For use division
		// "1", the registered TRX_POINT is the points to use. For use division "2", the registered
		// value is treated as an amount and converted through calculateUsePoint.
		double usePoint = 0;
		if(StringUtils.equals(orgType, "2") || StringUtils.equals(orgType, "4")) {	// 2: 상점조회
			if(trxAuthHis != null && StringUtils.equals(trxAuthHis.getString("TRX_DIV_CD"), "DU")) {	// DU: 사용
				if(StringUtils.equals(trxAuthHis.getString("TRX_USE_DIV_CD"), "1")) {			// 1: 일반사용
					usePoint = trxAuthHis.getDouble("TRX_POINT");
				} else if(StringUtils.equals(trxAuthHis.getString("TRX_USE_DIV_CD"), "2")) {	// 2: 제휴사용
					// 사용포인트 계산
					usePoint = calculateUsePoint(trxAmt, pointInfo, pointBrandInfo);
				}
			} else {
				logger.error("Invalid TRX_DIV_CD. [" + (trxAuthHis == null ? "" : trxAuthHis.getString("SVC_CD") + "][" + trxAuthHis.getString("MCNT_ID") + "][" + trxAuthHis.getString("TRX_DIV_CD")) + "]");
				throw new ComBizException("PT18");
			}
		} else {
			usePoint = params.getDouble("point");
		}

		// A zero result ends the call with no transaction or balance change and returns null, so
		// callers must accept a null transaction number. Authorised requests still get their
		// record updated with result 0 and an empty transaction number.
		if(usePoint == 0) {
			if(StringUtils.equals(orgType, "2") || StringUtils.equals(orgType, "4")) {	// 2: 상점조회
				try {
					trxAuthHis.set("STAMP_NO", params.getString("stamp"));
					trxAuthHis.set("TRX_NO", "");
					trxAuthHis.set("POINT_CARD_NO", pointCardInfo.getString("POINT_CARD_NO"));
					trxAuthHis.set("RSLT_POINT", usePoint);
					
					dao.update("point.updateTrxAuthHis", trxAuthHis);
				} catch(Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
			}
			
			return null;
		}
		
		// The balance and minimum checks come after the zero exit, so a zero-point request never
		// fails with PT11, even when a minimum is configured.
		checkUsePoint(pointCardInfo, pointInfo, usePoint);

		// 포인트 거래내역
		String trxNo = generateTrxSeqNo();
		try {
			TAData trxHis = new TAData(false);
			trxHis.set("TRX_NO", trxNo);
			trxHis.set("POINT_CARD_NO", pointCardInfo.getString("POINT_CARD_NO"));
			trxHis.set("SVC_CD", pointCardInfo.getString("SVC_CD"));
			trxHis.set("CUST_ID", pointCardInfo.getString("CUST_ID"));
			trxHis.set("TRX_DIV_CD", "DU");
			trxHis.set("TRX_USE_CD", type);	// 1: 일반사용, 2: 제휴사용
			trxHis.set("TRX_SHOP_ID", trxShopId);
			trxHis.set("TRX_EQ_NO", trxEqNo);
			trxHis.set("TRX_SEQ_NO", trxSeqNo);
			trxHis.set("STAMP_NO", params.getString("stamp"));
			trxHis.set("TRX_AMT", trxAmt);
			trxHis.set("TRX_POINT", usePoint);
			trxHis.set("TRX_AFT_POINT", pointCardInfo.getDouble("POINT_REMAIN") - usePoint);
			trxHis.set("ACCU_PER", "");
			trxHis.set("CANCEL_YN", "N");
			trxHis.set("MCNT_ID", params.getString("merchant"));
			trxHis.set("ADD_INFO", trxAddInfo);
			
			dao.insert("point.insertTrxHis", trxHis);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	
		try {
			String goodsCd = params.getString("goodsCd");
			if(StringUtils.isNotBlank(goodsCd)) {
				String goodsNm = params.getString("goodsNm");
				String goodsPrice = params.getString("goodsPrice");
				
				String[] goodsCdList = StringUtils.splitPreserveAllTokens(goodsCd, '|');
				String[] goodsNmList = StringUtils.splitPreserveAllTokens(goodsNm, '|');
				String[] goodsPriceList = StringUtils.splitPreserveAllTokens(goodsPrice, '|');
				
				for(int idx = 0; idx < goodsCdList.length; idx++) {
					TAData trxProdHis = new TAData(false);
					trxProdHis.set("TRX_NO", trxNo);
					trxProdHis.set("SEQ_NO", idx + 1);
					trxProdHis.set("PROD_CD", goodsCdList[idx]);
					trxProdHis.set("PROD_NM", goodsNmList[idx]);
					trxProdHis.set("PROD_AMT", StringUtils.defaultIfEmpty(goodsPriceList[idx], null));
					
					dao.insert("point.insertTrxProdHis", trxProdHis);
				}
			}
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// 적립거래내역 리스트
		List<TAData> pointAddList = null;
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("POINT_CARD_NO", pointCardInfo.getString("POINT_CARD_NO"));
			queryParams.set("TRX_DIV_CD", "DA");
			// USE_ORDER from the point configuration is passed as ORDER, so the query decides
			// which accumulation rows are consumed first.
			queryParams.set("ORDER", pointInfo.getString("USE_ORDER"));
			
			pointAddList = dao.selectList("point.selectTrxAccuHis", queryParams);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// Points are drawn row by row until the request is covered. Example: using 150 from rows
		// holding 100 and 80 applies 100 to the first, leaving 50, then 50 to the second. Use
		// records get USE_SEQ_NO 1 and 2, and the loop stops.
		double remainPoint = usePoint;
		double applyPoint = 0;
		int idx = 0;
		for(TAData addInfo : pointAddList) {
			if(addInfo.getDouble("REMAIN_POINT") >= remainPoint) {
				applyPoint = remainPoint;
			} else {
				applyPoint = addInfo.getDouble("REMAIN_POINT");
			}
			
			// 포인트사용거래내역
			try {
				TAData useTrxHis = new TAData(false);
				useTrxHis.set("TRX_NO", trxNo);
				idx++;
				useTrxHis.set("USE_SEQ_NO", idx);
				useTrxHis.set("ACCU_TRX_NO", addInfo.getString("TRX_NO"));
				useTrxHis.set("USE_POINT", applyPoint);
				
				dao.insert("point.insertUseTrxHis", useTrxHis);
			} catch(Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
			
			// 적립거래내역
			try {
				TAData accuTrxHis = new TAData(false);
				accuTrxHis.set("TRX_NO", addInfo.getString("TRX_NO"));
				accuTrxHis.set("REMAIN_POINT", applyPoint);
				
				dao.update("point.updateAccuTrxHisForUseOrAccuCancel", accuTrxHis);
			} catch(Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
			
			remainPoint -= applyPoint;
			// The loop stops as soon as the remainder is exactly zero, so later rows are neither
			// given a use record nor updated.
			if(remainPoint == 0) {
				break;
			}
		}
		
		// 포인트잔액
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("POINT_CARD_NO", pointCardInfo.getString("POINT_CARD_NO"));
			queryParams.set("POINT_REMAIN", usePoint);
			
			// The card is lowered by the full requested points in one update, whatever the number
			// of rows the loop touched. The map follows with the same subtraction.
			dao.update("point.updatePointCardInfoForUseOrAccuCancel", queryParams);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		pointCardInfo.set("POINT_REMAIN", pointCardInfo.getDouble("POINT_REMAIN") - usePoint);
		
		// Recorded as a use ("DU") with sign type "1": a count of +1 and positive points.
		insertStatistics(pointCardInfo.getString("SVC_CD"), params.getString("brand"), params.getString("merchant"), 
						pointCardInfo.getString("CUST_ID"), "DU", usePoint, "1");
		
		// 가맹점 조회 통해서 요청된 사용 후처리
		if(StringUtils.equals(orgType, "2") || StringUtils.equals(orgType, "4")) {	// 2: 상점조회
			// Authorised requests get the stamp, the new transaction number, the card and the
			// points used written back to their record.
			try {
				trxAuthHis.set("STAMP_NO", params.getString("stamp"));
				trxAuthHis.set("TRX_NO", trxNo);
				trxAuthHis.set("POINT_CARD_NO", pointCardInfo.getString("POINT_CARD_NO"));
				trxAuthHis.set("RSLT_POINT", usePoint);
				
				dao.update("point.updateTrxAuthHis", trxAuthHis);
			} catch(Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		}
		
		return trxNo;
	}
	
	/**
	 * A use above the current in-memory balance fails with PT10. When MIN_USE_POINT is positive, a
	 * use below it fails with PT11. Example: with balance 300 and minimum 100, a use of 350 fails
	 * PT10, 50 fails PT11, and both 100 and 300 pass.
	 */
	private void checkUsePoint(TAData pointCardInfo, TAData pointInfo, double usePoint) {
		// 잔여포인트 검증
		if(usePoint > pointCardInfo.getDouble("POINT_REMAIN")) {
			logger.error("잔여 포인트 부족. :: " + pointCardInfo.getDouble("POINT_REMAIN"));
			throw new ComBizException("PT10");
		}
		
		// 최소사용포인트 검증
		if(pointInfo.getDouble("MIN_USE_POINT") > 0 && usePoint < pointInfo.getDouble("MIN_USE_POINT")) {
			logger.error("Minimum Point :: " + pointInfo.getDouble("MIN_USE_POINT"));
			throw new ComBizException("PT11");
		}
	}
	
	/**
	 * Converts a transaction amount into the points it consumes. With USE_LIMIT_YN "Y", the amount
	 * is scaled by USE_LIMIT_RATE percent and USE_UNIT and floored to ACCU_UNIT decimal places.
	 * Otherwise it is amount times USE_UNIT with no rounding. A positive USE_LIMIT_POINT then caps
	 * the result, and a zero amount always yields zero.
	 */
	public double calculateUsePoint(double trxAmt, TAData pointInfo, TAData pointBrandInfo) {
		double usePoint = 0;
		if(StringUtils.equals(pointBrandInfo.getString("USE_LIMIT_YN"), "Y")) {
			// Example: amount 10,000, rate 30, USE_UNIT 1 and ACCU_UNIT 0 give 3,000; amount
			// 10,005 gives 3,001.5, floored to 3,001. The floor is applied whatever the brand's
			// CALC_MTHD_CD, unlike in calculatePoint.
			usePoint = trxAmt * (pointBrandInfo.getDouble("USE_LIMIT_RATE") / 100) * pointInfo.getDouble("USE_UNIT");
			
			if(logger.isInfoEnabled()) logger.info("계산된 사용 포인트 :: " + usePoint);
			
			// 소수점 조정
			double m = 1;
			int accuUnit = pointInfo.getInt("ACCU_UNIT");
			for(int i = 0; i < accuUnit; i++) {
				m *= 10;
			}
			
			usePoint = Math.floor(usePoint * m) / m;	// 각사 정책에 따라 반올림, 절하, 절상 가능하도록 추가 필요
			
			if(logger.isInfoEnabled()) logger.info("소수점 조정 후 사용 포인트 :: " + usePoint);
		} else {
			usePoint = trxAmt * pointInfo.getDouble("USE_UNIT");
			if(logger.isInfoEnabled()) logger.info("전체금액 비례 계산된 사용 포인트 :: " + usePoint);
		}
		
		// The cap needs the key to be present as well as positive. For example, USE_LIMIT_POINT
		// 2,000 cuts the 3,000 above to 2,000.
		if(pointBrandInfo.containsKey("USE_LIMIT_POINT") && pointBrandInfo.getDouble("USE_LIMIT_POINT") > 0 && usePoint > pointBrandInfo.getDouble("USE_LIMIT_POINT")) {
			usePoint = pointBrandInfo.getDouble("USE_LIMIT_POINT");
		}
		
		return usePoint;
	}

	/**
	 * Form without a card map or authorisation; the card is loaded from the original transaction.
	 * Types "2" and "4" read the authorisation record without a null check, so they need the
	 * four-argument form.
	 */
	@Transactional(rollbackFor={Exception.class})
	public TAData useCancelPoint(TAData params, String type) {
		return useCancelPointInner(null, params, type, null);
	}
	
	@Transactional(rollbackFor={Exception.class})
	public TAData useCancelPoint(TAData pointCardInfo, TAData params, String type, TAData trxAuthHis) {
		return useCancelPointInner(pointCardInfo, params, type, trxAuthHis);
	}

	/**
	 * Mirrors the accumulation cancel for uses. The original must exist, be uncancelled, belong to
	 * the merchant and be a "DU" transaction. It is then marked cancelled, and a cancellation
	 * record and a "CU" transaction are written. Each of its use records returns its points to the
	 * accumulation row it drew from, and the card balance and statistics are raised back. Returns
	 * the card map with trxNo added.
	 */
	private TAData useCancelPointInner(TAData pointCardInfo, TAData params, String type, TAData trxAuthHis) {
		TAData orgTrxHis = null;
		String orgTrxNo = "";
		String orgTrxSeqNo = "";
		
		String trxAddInfo = "";
		if(StringUtils.equals(type, "2") || StringUtils.equals(type, "4")) {	// 2: 상점조회
			if(StringUtils.isNotBlank(trxAuthHis.getString("REQ_TRX_NO"))) {
				params.set("orgTrxNo", trxAuthHis.getString("REQ_TRX_NO"));
			}
			if(StringUtils.isNotBlank(trxAuthHis.getString("REQ_ADD_INFO"))) {
				trxAddInfo = trxAuthHis.getString("REQ_ADD_INFO");
			}
		}
		
		if(params.containsKey("orgTrxNo") && StringUtils.isNotBlank(params.getString("orgTrxNo"))) {
			orgTrxNo = params.getString("orgTrxNo");
			try {
				orgTrxHis = dao.select("point.selectTrxHis", orgTrxNo);
			} catch(Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		} else {
			orgTrxSeqNo = params.getString("orgTrxSeqNo");
			try {
				TAData queryParams = new TAData(false);
				queryParams.set("SVC_CD", params.get("service"));
				queryParams.set("TRX_SEQ_NO", orgTrxSeqNo);
				
				orgTrxHis = dao.select("point.selectTrxHisByTrxSeqNo", queryParams);
			} catch(Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
			if(orgTrxHis != null && !orgTrxHis.isEmpty()) {
				orgTrxNo = orgTrxHis.getString("TRX_NO");
			}
		}
		
		if(orgTrxHis == null || orgTrxHis.isEmpty()) {
			logger.error("원거래내역 없음. [" + orgTrxNo + "]");
			throw new ComBizException("PT12");
		}
		
		if(StringUtils.equals(orgTrxHis.getString("CANCEL_YN"), "Y")) {
			logger.error("원거래내역 없음. [" + orgTrxNo + "]");
			throw new ComBizException("PT13");
		}
		
		if(!StringUtils.equals(orgTrxHis.getString("MCNT_ID"), params.getString("merchant"))) {
			logger.error("매장코드 불일치. [" + orgTrxHis.getString("MCNT_ID") + "][" + params.getString("merchant") + "]");
			throw new ComBizException("PT15");
		}
		
		// Only types "1" and "5" must repeat the used points, compared with exact double equality.
		// No amount is compared, since most uses are stored with TRX_AMT 0.
		if(StringUtils.equals(type, "1") || StringUtils.equals(type, "5")) {	// 1: 일반사용취소, 5: 제휴사용취소
			if(orgTrxHis.getDouble("TRX_POINT") != params.getDouble("point")) {
				logger.error("사용포인트 불일치. [" + orgTrxHis.getDouble("TRX_POINT") + "][" + params.getDouble("point") + "]");
				throw new ComBizException("PT15");
			}
		}
		
		// Non-"DU" originals are rejected with PT12, so accumulations can only be reversed through
		// addCancelPoint, which requires "DA".
		if(!StringUtils.equals(orgTrxHis.getString("TRX_DIV_CD"), "DU")) {
			logger.error("Invalid TRX_DIV_CD. [" + orgTrxNo + "][" + orgTrxHis.getString("TRX_DIV_CD") + "]");
			throw new ComBizException("PT12");
		}
		
		// Loading through getPointCard applies expiry first and rejects a card whose status is not
		// "1" with PT17.
		if(pointCardInfo == null) {
			pointCardInfo = getPointCard(orgTrxHis.getString("POINT_CARD_NO"));
		}
		
		double cancelPoint = orgTrxHis.getDouble("TRX_POINT");
		
		// 원거래내역 update
		try {
			orgTrxHis.set("CANCEL_YN", "Y");	// Y: 원거래건 취소
			
			dao.update("point.updateTrxHisForCancel", orgTrxHis);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		// 취소내역 insert
		try {
			TAData cancelTrxHis = new TAData(false);
			cancelTrxHis.set("TRX_NO", orgTrxNo);
			
			dao.insert("point.insertTrxCancelHis", cancelTrxHis);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		String trxNo = generateTrxSeqNo();
		
		// 포인트 거래내역
		try {
			TAData trxHis = new TAData(false);
			trxHis.set("TRX_NO", trxNo);
			trxHis.set("POINT_CARD_NO", pointCardInfo.getString("POINT_CARD_NO"));
			trxHis.set("SVC_CD", pointCardInfo.getString("SVC_CD"));
			trxHis.set("CUST_ID", pointCardInfo.getString("CUST_ID"));
			trxHis.set("TRX_DIV_CD", "CU");	// CU: 취소
			trxHis.set("TRX_USE_CD", type);
			trxHis.set("TRX_SHOP_ID", params.getString("trxShopId"));
			trxHis.set("TRX_EQ_NO", params.getString("trxEqNo"));
			trxHis.set("TRX_SEQ_NO", params.getString("trxSeqNo"));
			trxHis.set("STAMP_NO", params.getString("stamp"));
			// The "CU" row records a zero amount, and TRX_AFT_POINT is the in-memory balance plus
			// the restored points; for example, 300 + 150 stores 450.
			trxHis.set("TRX_AMT", (double) 0);
			trxHis.set("TRX_POINT", cancelPoint);
			trxHis.set("TRX_AFT_POINT", pointCardInfo.getDouble("POINT_REMAIN") + cancelPoint);
			trxHis.set("ACCU_PER", "");
			trxHis.set("CANCEL_YN", "N");
			trxHis.set("ORG_TRX_NO", orgTrxHis.getString("TRX_NO"));
			trxHis.set("MCNT_ID", params.getString("merchant"));
			trxHis.set("ADD_INFO", trxAddInfo);
			
			dao.insert("point.insertTrxHis", trxHis);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// 포인트사용거래내역 리스트
		List<TAData> pointUseList = null;
		try {
			// Each use record of the original names the accumulation row it drew from and the
			// points taken. The loop below therefore reverses the same split that usePointInner
			// made.
			pointUseList = dao.selectList("point.selectTrxUseHis", orgTrxNo);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// 포인트사용거래내역
		for(TAData useHis : pointUseList) {
			// 적립거래내역 remain 가산위해 update
			try {
				TAData accuTrxHis = new TAData(false);
				accuTrxHis.set("TRX_NO", useHis.getString("ACCU_TRX_NO"));
				accuTrxHis.set("REMAIN_POINT", useHis.getDouble("USE_POINT"));
				
				// A separate statement is used for this restoration, with the points the use took
				// from that row as the amount.
				dao.update("point.updateAccuTrxHisForUseCancel", accuTrxHis);
			} catch(Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		}
		
		// 잔여포인트 더해주기
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("POINT_CARD_NO", pointCardInfo.getString("POINT_CARD_NO"));
			queryParams.set("POINT_REMAIN", cancelPoint);
			
			// The card is restored with the same increment statement that accumulation uses, and
			// the map is raised by the same figure.
			dao.update("point.updatePointCardInfoForAccuOrUseCancel", queryParams);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		pointCardInfo.set("POINT_REMAIN", pointCardInfo.getDouble("POINT_REMAIN") + cancelPoint);
		
		// Recorded under "DU" with sign type "2", so the statistics count -1 and negative points
		// against the original use.
		insertStatistics(pointCardInfo.getString("SVC_CD"), params.getString("brand"), params.getString("merchant"), 
						pointCardInfo.getString("CUST_ID"), "DU", cancelPoint, "2");
		
		// 가맹점 조회 통해서 요청된 사용취소 후처리
		if(StringUtils.equals(type, "2") || StringUtils.equals(type, "4")) {	// 2: 상점조회
			try {
				trxAuthHis.set("STAMP_NO", params.getString("stamp"));
				trxAuthHis.set("TRX_NO", trxNo);
				trxAuthHis.set("POINT_CARD_NO", pointCardInfo.getString("POINT_CARD_NO"));
				trxAuthHis.set("RSLT_POINT", cancelPoint);
				
				dao.update("point.updateTrxAuthHis", trxAuthHis);
			} catch(Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		}
		
		pointCardInfo.set("trxNo", trxNo);
		
		return pointCardInfo;
	}
	
	/**
	 * Returns the card's "DU" rows from the display query; a DB failure becomes C999.
	 */
	public List<TAData> getUseList(String pointCardNo) {
		List<TAData> pointUseList = null;
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("POINT_CARD_NO", pointCardNo);
			queryParams.set("TRX_DIV_CD", "DU");
			
			pointUseList = dao.selectList("point.selectTrxUseHisForDisplay", queryParams);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return pointUseList;
	}
	
	/**
	 * Returns the rows of the expiring-history query for the card number; a DB failure becomes
	 * C999.
	 */
	public List<TAData> getExpiringList(String pointCardNo) {
		List<TAData> pointExpiringList = null;
		try {
			pointExpiringList = dao.selectList("point.selectTrxExpiringHis", pointCardNo);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return pointExpiringList;
	}
	
	/**
	 * Queries the card's extinction history, passing division "DU" along with the card number.
	 */
	public List<TAData> getExtinguishedList(String pointCardNo) {
		List<TAData> pointExtinguishedList = null;
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("POINT_CARD_NO", pointCardNo);
			queryParams.set("TRX_DIV_CD", "DU");
			
			pointExtinguishedList = dao.selectList("point.selectTrxExtinctHis", queryParams);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return pointExtinguishedList;
	}
	
	/**
	 * Dates arrive with dashes and are passed without them, so yyyy-MM-dd becomes yyyyMMdd. A
	 * missing date stays null, because StringUtils.replace returns null for null.
	 */
	public List<TAData> getTrxList(TAData params) {
		List<TAData> pointTrxList = null;
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("POINT_CARD_NO", params.getString("cardNo"));
			queryParams.set("START_DT", StringUtils.replace(params.getString("startDate"), "-", ""));
			queryParams.set("END_DT", StringUtils.replace(params.getString("endDate"), "-", ""));
			
			pointTrxList = dao.selectList("point.selectTrxHisForDisplay", queryParams);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return pointTrxList;
	}
	
	/**
	 * Registers a merchant authorisation request. The shop and division first go to
	 * updateTrxAuthHisForCancel, and the point configuration is resolved. Use requests are checked
	 * against the minimum, and a record with a fresh number is inserted. Its division, use
	 * division, TRX_POINT and REQ_ fields are the values the inner add, use and cancel methods
	 * read from trxAuthHis.
	 */
	@Transactional(rollbackFor={Exception.class})
	public String registTrxAuth(TAData params, TAData service, TAData shopInfo) {
		try {
			TAData trxAuthHis = new TAData(false);
			trxAuthHis.set("MCNT_ID", params.getString("shop"));
			trxAuthHis.set("TRX_DIV_CD", params.getString("trx"));
			
			// This update runs before validation. Because the method is transactional, a later
			// PT16 or PT11 rejection rolls it back as well.
			dao.update("point.updateTrxAuthHisForCancel", trxAuthHis);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		TAData pointInfo = null;
		// funcKey takes precedence whenever the key is present in params, even with a blank value.
		if(params.containsKey("funcKey")) {
			pointInfo = getPointInfo(params.getString("funcKey"));
		} else {
			pointInfo = getPointInfoByKey(params.getString("pointKey"));
		}
		
		// Only the minimum is checked for use requests, because no card is known yet. The balance
		// check happens in usePointInner through checkUsePoint.
		if(StringUtils.equals(params.getString("trx"), "DU")) {	// DU: 사용
			double usePoint = params.getDouble("point");
			
			// 최소사용포인트 검증
			if(pointInfo.getDouble("MIN_USE_POINT") > 0 && usePoint < pointInfo.getDouble("MIN_USE_POINT")) {
				logger.error("Minimum Point :: " + pointInfo.getDouble("MIN_USE_POINT"));
				throw new ComBizException("PT11");
			}
		}

		// Authorisation numbers come from the same generator as transaction numbers, so both draw
		// from one shared counter.
		String trxAuthNo = generateTrxSeqNo();
		
		try {
			TAData trxAuthHis = new TAData(false);
			trxAuthHis.set("TRX_AUTH_NO", trxAuthNo);
			trxAuthHis.set("FUNC_KEY", pointInfo.getString("FUNC_KEY"));
			trxAuthHis.set("SVC_CD", service.getString("service"));
			trxAuthHis.set("BRND_ID", shopInfo.getString("brand"));
			trxAuthHis.set("MCNT_ID", params.getString("shop"));
			trxAuthHis.set("MCNT_NM", shopInfo.getString("name"));
			trxAuthHis.set("TRX_DIV_CD", params.getString("trx"));		// 1(DA): 적립, 2(DU): 사용, 3(CA): 적립취소, 4(CU): 사용취소
			trxAuthHis.set("TRX_USE_DIV_CD", params.getString("trxUse"));	// 1: 가맹점전용, 2: 제휴포인트
			trxAuthHis.set("TRX_POINT", params.getDouble("point"));
			trxAuthHis.set("REQ_SHOP_ID", params.getString("reqShopId"));
			trxAuthHis.set("REQ_EQ_NO", params.getString("reqEqNo"));
			trxAuthHis.set("REQ_TRX_NO", params.getString("reqTrxNo"));
			trxAuthHis.set("REQ_ADD_INFO", params.getString("reqAddInfo"));
			
			dao.insert("point.insertTrxAuthHis", trxAuthHis);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return trxAuthNo;
	}
	
	/**
	 * A missing or empty record fails with PT18, the same code the inner methods give for an
	 * unusable authorisation.
	 */
	public TAData getTrxAuth(String trxAuthNo) {
		TAData trxAuthHis = null;
		try {
			trxAuthHis = dao.select("point.selectTrxAuthHis", trxAuthNo);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
			
		if(trxAuthHis == null || trxAuthHis.isEmpty()) {
			logger.error("Not Found Trx Auth No. [" + trxAuthNo + "]");
			throw new ComBizException("PT18");
		}
		
		return trxAuthHis;
	}
	
	/**
	 * Same lookup with no division filter.
	 */
	public TAData getTrxAuthRecent(String funcKey, String service, String merchant, int waitSec) {
		return getTrxAuthRecent(funcKey, service, merchant, null, waitSec);
	}
	
	/**
	 * waitSec is passed as INTV. TRX_DIV_CD is added only when trxDiv is non-null, so a null
	 * division places no filter on the query. Nothing found fails with PT18.
	 */
	public TAData getTrxAuthRecent(String funcKey, String service, String merchant, String trxDiv, int waitSec) {
		TAData trxAuthHis = null;
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("FUNC_KEY", funcKey);
			queryParams.set("SVC_CD", service);
			queryParams.set("MCNT_ID", merchant);
			if(trxDiv != null) {
				queryParams.set("TRX_DIV_CD", trxDiv);
			}
			queryParams.set("INTV", waitSec);

			trxAuthHis = dao.select("point.selectTrxAuthHisByMcnt", queryParams);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		if(trxAuthHis == null || trxAuthHis.isEmpty()) {
			logger.error("Not Found Trx Auth His. [" + service + "][" + merchant + "]");
			throw new ComBizException("PT18");
		}
		return trxAuthHis;
	}
	
	/**
	 * A missing or empty row from the recent-OTP query fails with PT18.
	 */
	public TAData getTrxRecentOTP(String pointCardNo) {
		TAData trxHis = null;
		try {
			trxHis = dao.select("point.selectTrxHisRecentOTP", pointCardNo);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		if(trxHis == null || trxHis.isEmpty()) {
			logger.error("Not Found Trx His. [" + pointCardNo + "]");
			throw new ComBizException("PT18");
		}
		
		return trxHis;
	}
	
	/**
	 * The counter and its lock are static, so every instance in the JVM shares one sequence. The
	 * synchronized block makes the read, the reset and the increment one step.
	 */
	private static int seqNo = 0;
	private static Object syncObj = new Object();
	
	// 타임스탬프(밀리초) + 3자리 순번
	private String generateTrxSeqNo() {
		// The counter yields 000 to 998 and then wraps, because the reset happens at 999 before
		// formatting. The result is the 17-character timestamp plus three digits, 20 characters in
		// all. Numbers issued in the same millisecond stay distinct only while fewer than 999 are
		// issued in it.
		synchronized(syncObj) {
			if(seqNo >= 999) {
				seqNo = 0;
			}
			
			return DateUtil.formatDateTime("yyyyMMddHHmmssSSS") + StringUtils.leftPad(String.valueOf(seqNo++), 3, "0");
		}
	}
	
	/**
	 * Writes one day row and one month row per call. Sign type "1" adds a count of 1 and the
	 * points; any other type writes a count of -1 and negated points. Only the day row carries the
	 * day of week and a time-of-day bucket.
	 */
	private void insertStatistics(String svcCd, String brndId, String mcntId, String custId, String trxDivCd, double point, String type) {
		String curDt = DateUtil.getCurrentDate();
		String curTm = DateUtil.getCurrentTime();
		
		String timezone = "";
		
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", svcCd);
			queryParams.set("BRND_ID", brndId);
			queryParams.set("MCNT_ID", mcntId);
			queryParams.set("CUST_ID", custId);
			queryParams.set("TRX_DIV_CD", trxDivCd);
			queryParams.set("DOW_DIV_CD", DateUtil.getDay(curDt));
			// The hour is the first two characters of the current time. Hours 06-11 map to "1",
			// 12-17 to "2", 18-23 to "3" and 00-05 to "4", so 05:59 goes to "4" and 06:00 to "1".
			// A time string that does not start with two digits fails parsing and is reported as
			// C999.
			int hour = Integer.parseInt(StringUtils.substring(curTm, 0, 2));
			if(hour >= 6 && hour < 12) {
				timezone = "1";		// 1: 오전
			} else if(hour >= 12 && hour < 18) {
				timezone = "2";		// 2: 오후
			} else if(hour >= 18) {
				timezone = "3";		// 3: 야간
			} else {
				timezone = "4";		// 4: 새벽
			}
			queryParams.set("TMZONE_DIV_CD", timezone);
			queryParams.set("TRX_CNT", StringUtils.equals(type, "1") ? 1 : -1);
			queryParams.set("TRX_POINT", StringUtils.equals(type, "1") ? point : point * -1);
			
			dao.insert("point.insertSumDayHis", queryParams);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", svcCd);
			queryParams.set("BRND_ID", brndId);
			queryParams.set("MCNT_ID", mcntId);
			queryParams.set("CUST_ID", custId);
			queryParams.set("TRX_DIV_CD", trxDivCd);
			queryParams.set("TRX_CNT", StringUtils.equals(type, "1") ? 1 : -1);
			queryParams.set("TRX_POINT", StringUtils.equals(type, "1") ? point : point * -1);
			
			dao.insert("point.insertSumMonthHis", queryParams);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}
	
	/**
	 * With exception true, a missing device fails with PT21. With false, null or an empty map is
	 * returned, so callers can test whether the device exists.
	 */
	public TAData getMcntEquipInfo(TAData params, boolean exception) {
		TAData mcntEquipInfo = null;
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("POINT_UNQ_KEY", params.getString("pointKey"));
			queryParams.set("STORE_ID", params.getString("shopId"));
			queryParams.set("EQUIP_NO", params.getString("posNo"));
			
			mcntEquipInfo = dao.select("point.selectMcntEquipInfo", queryParams);
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
			
		if(exception && (mcntEquipInfo == null || mcntEquipInfo.isEmpty())) {
			logger.error("Not Found Equipment info. [" + params.getString("shopId") + "][" + params.getString("posNo") + "]");
			throw new ComBizException("PT21");
		}
		
		return mcntEquipInfo;
	}
	
	/**
	 * Registers a POS device for the merchant found by stamp number. An unknown stamp fails with
	 * PT20, and an already registered device is logged and left as is. Otherwise the device is
	 * inserted under the function key resolved from the point key, which fails with PT16 if the
	 * key is unknown.
	 */
	@Transactional(rollbackFor={Exception.class})
	public void registEquip(TAData params) {
		TAData mcntInfo = null;
		try {
			mcntInfo = dao.select("point.selectMcntInfoByStamp", params.getString("stampNo"));
		} catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		if(mcntInfo != null && !mcntInfo.isEmpty()) {
			TAData mcntEquipInfo = getMcntEquipInfo(params, false);
			// Only a null lookup lets registration continue, so a non-null empty result is also
			// treated as already registered.
			if(mcntEquipInfo != null) {
				logger.warn("이미 등록된 기기임. [" + params.getString("shopId") + "][" + params.getString("posNo") + "][" + params.getString("stampNo") + "]");
				return;
			}
			
			TAData pointInfo = getPointInfoByKey(params.getString("pointKey"));
			
			try {
				TAData newMcntEquipInfo = new TAData(false);
				newMcntEquipInfo.set("FUNC_KEY", pointInfo.getString("FUNC_KEY"));
				newMcntEquipInfo.set("STORE_ID", params.getString("shopId"));
				newMcntEquipInfo.set("EQUIP_NO", params.getString("posNo"));
				newMcntEquipInfo.set("MCNT_ID", mcntInfo.getString("MCNT_ID"));
				
				dao.insert("point.insertMcntEquipInfo", newMcntEquipInfo);
			} catch(Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		} else {
			logger.error("Not Found Merchant info. [" + params.getString("stampNo") + "]");
			throw new ComBizException("PT20");
		}
	}
}
