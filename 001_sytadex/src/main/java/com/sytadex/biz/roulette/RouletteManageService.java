/*
 * Validates, stores and reads stamp roulette requests and their coupon lists through the shared
 * DAO, using named statements under "roulette-manage". Validation lives only in
 * checkStampRouletteRequest; the register and modify methods copy request fields as given and
 * convert counts with getInt. Registration writes one request row plus numbered coupon rows under
 * a fresh request number. Request modification rewrites that row and replaces all its coupon rows,
 * while roulette modification updates the live roulette row and only the coupon rows it can match.
 * setStampRouletteParameters is the single mapping from request keys to column keys for both
 * paths, and every DAO failure surfaces as ComBizException "C999".
 */
package com.sytadex.biz.roulette;

import com.sytadex.biz.common.CommonService;
import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.BadRequestException;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.DateUtil;
import com.sytadex.common.util.TAData;
import com.sytadex.common.util.UUIDUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <pre>
 * 프로그램명 	: 스탬프 룰렛 관리 업무 처리 클래스
 * 설명		: 스탬프 룰렛 등록, 변경, 조회 업무 처리 클래스
 * </pre>
 */
@Service("rouletteManageService")
public class RouletteManageService {
	private static final Logger logger = LoggerFactory.getLogger(RouletteManageService.class);

	@Autowired
	CommonService commonService;
	
	/**
	 * Statement-id keyed DAO; every read and write in this class goes through it, so the statement
	 * names below must exist under the "roulette-manage" namespace.
	 */
	@Resource(name = "commonDao")
	private CommonDao dao;

	/**
	 * 스탬프 룰렛 요청 Check.
	 * @param checkType			1:등록요청, 2:변경요청
	 * @param params			TAData Class Request Parameters
	 * @param serviceInfo		TAData Class Service Information
	 */
	public void checkStampRouletteRequest(int checkType, TAData params, TAData serviceInfo) {
		// Checks run in a fixed order and the first failure wins. Missing business fields raise
		// ComBizException with a code, while reqNo and pageLinkUrl raise BadRequestException
		// naming the field.
		if(StringUtils.isBlank(params.getString("brandId"))) {
			logger.error("brandId is empty.");
			throw new ComBizException("WS00");
		}
		// Only modification (checkType 2) targets an existing request, so only it needs reqNo.
		if(checkType == 2) {
			if(StringUtils.isBlank(params.getString("reqNo"))) {
				logger.error("reqNo is empty.");
				throw(new BadRequestException("[reqNo]"));
			}
		}
		if(StringUtils.isBlank(params.getString("roulName"))) {
			logger.error("roulName is empty.");
			throw new ComBizException("WT01");
		}
		// trimToEmpty turns null into "", which fails the whitelist below, so an absent
		// roulValidType ends in WT02 rather than a null error.
		String roulValidType = StringUtils.trimToEmpty(params.getString("roulValidType"));
		if(! (StringUtils.equals(roulValidType, "0") || StringUtils.equals(roulValidType, "1") 
				|| StringUtils.equals(roulValidType, "2") || StringUtils.equals(roulValidType, "3") 
				|| StringUtils.equals(roulValidType, "4") || StringUtils.equals(roulValidType, "5")) ) {
			logger.error("Invalid roulValidType. [" + roulValidType + "]");
			throw new ComBizException("WT02");
		}
		// Type "1" needs a fixed expiry date and time, types "2" to "5" need a day count, and "0"
		// needs neither.
		if(StringUtils.equals(roulValidType, "1")) {
			if(StringUtils.isBlank(params.getString("roulValidDate"))) {
				logger.error("roulValidDate is empty.");
				throw new ComBizException("WT03");
			}
			// SimpleDateFormat is lenient by default and parse(String) stops at the first unused
			// character. This checks that the value begins with readable digits for the pattern,
			// not that it is a strict calendar date.
			SimpleDateFormat sdfd = new SimpleDateFormat("yyyyMMdd");
			try {
				sdfd.parse(params.getString("roulValidDate"));
			} catch(ParseException e) {
				logger.error("invalid roulValidDate. [" + params.getString("roulValidDate") + "]");
				throw new ComBizException("WT04");
			}
			if(StringUtils.isBlank(params.getString("roulValidTime"))) {
				logger.error("roulValidTime is empty.");
				throw new ComBizException("WT05");
			}
			SimpleDateFormat sdft = new SimpleDateFormat("HHmm");
			try {
				sdft.parse(params.getString("roulValidTime"));
			} catch(ParseException e) {
				logger.error("invalid roulValidTime. [" + params.getString("roulValidTime") + "]");
				throw new ComBizException("WT06");
			}
			// Date and time are joined into one yyyyMMddHHmm value, and the request is refused
			// when DateUtil reports that moment as already elapsed.
			if(DateUtil.isElapsedDateTime(params.getString("roulValidDate")+params.getString("roulValidTime"), "yyyyMMddHHmm")) {
				logger.error("invalid roulValidDate or roulValidTime. [" + params.getString("roulValidDate")+params.getString("roulValidTime") + "]");
				throw new ComBizException("WT07");
			}
		} else if(!StringUtils.equals(roulValidType, "0")) {
			if(StringUtils.isBlank(params.getString("roulValidDay"))) {
				logger.error("roulValidDay is empty.");
				throw new ComBizException("WT08");
			}
			// isNumeric accepts only digits, so "-1" and "1.5" both fail with WT09; the blank case
			// was already caught above.
			if(! StringUtils.isNumeric(params.getString("roulValidDay"))) {
				logger.error("invalid roulValidDay. [" + params.getString("roulValidDay") + "]");
				throw new ComBizException("WT09");
			}
		}
		// pageLinkUrl is required only at registration; a modification may leave it out.
		if(checkType == 1) {
			if(StringUtils.isBlank(params.getString("pageLinkUrl"))) {
				logger.error("pageLinkUrl is empty.");
				throw(new BadRequestException("[pageLinkUrl]"));
			}
		}
		if(StringUtils.isBlank(params.getString("tmplNo"))) {
			logger.error("tmplNo is empty.");
			throw new ComBizException("WT10");
		}
		if(StringUtils.isBlank(params.getString("prizeDivCd"))) {
			logger.error("prizeDivCd is empty.");
			throw new ComBizException("WT11");
		}
		if(StringUtils.isBlank(params.getString("duplDivCd"))) {
			logger.error("duplDivCd is empty.");
			throw new ComBizException("WT12");
		}
		// "9" is the one duplicate code that needs no count. setStampRouletteParameters mirrors
		// this by writing DUPL_DIV_CNT only when the code is not "9".
		if(!StringUtils.equals(params.getString("duplDivCd"), "9")) {
			if(StringUtils.isBlank(params.getString("duplDivCnt"))) {
				logger.error("duplDivCnt is empty.");
				throw new ComBizException("WT13");
			}
		}
		
		// The coupon list is read straight from the parameters and each entry is checked in list
		// order; the first bad coupon stops the whole request.
		List<TAData> coupons = (List<TAData>)params.get("coupons");
		for(TAData coupon : coupons) {
			if(StringUtils.isBlank(coupon.getString("name"))) {
				logger.error("coupons-name is empty.");
				throw new ComBizException("WT14");
			}
			if(StringUtils.isBlank(coupon.getString("imageUrl"))) {
				logger.error("coupons-imageUrl is empty.");
				throw new ComBizException("WT15");
			}
			if(StringUtils.isBlank(coupon.getString("detailImageUrl"))) {
				logger.error("coupons-detailImageUrl is empty.");
				throw new ComBizException("WT16");
			}
			// Coupon times use HHmmss (six digits), unlike the four-digit HHmm of the roulette
			// expiry time.
			SimpleDateFormat sdfd = new SimpleDateFormat("yyyyMMdd");
			SimpleDateFormat sdft = new SimpleDateFormat("HHmmss");
			// Each issue-window field is optional and only its format is checked when present.
			// registNewCoupons decides on issueStartDate alone whether to use the given window.
			if(StringUtils.isNotBlank(coupon.getString("issueStartDate"))) {
				try {
					sdfd.parse(coupon.getString("issueStartDate"));
				} catch(ParseException e) {
					logger.error("invalid coupons-issueStartDate. [" + coupon.getString("issueStartDate") + "]");
					throw new ComBizException("WT17");
				}
			}
			if(StringUtils.isNotBlank(coupon.getString("issueStartTime"))) {
				try {
					sdft.parse(coupon.getString("issueStartTime"));
				} catch(ParseException e) {
					logger.error("invalid coupons-issueStartTime. [" + coupon.getString("issueStartTime") + "]");
					throw new ComBizException("WT18");
				}
			}
			if(StringUtils.isNotBlank(coupon.getString("issueEndDate"))) {
				try {
					sdfd.parse(coupon.getString("issueEndDate"));
				} catch(ParseException e) {
					logger.error("invalid coupons-issueEndDate. [" + coupon.getString("issueEndDate") + "]");
					throw new ComBizException("WT19");
				}
			}
			if(StringUtils.isNotBlank(coupon.getString("issueEndTime"))) {
				try {
					sdft.parse(coupon.getString("issueEndTime"));
				} catch(ParseException e) {
					logger.error("invalid coupons-issueEndTime. [" + coupon.getString("issueEndTime") + "]");
					throw new ComBizException("WT20");
				}
			}
			// A blank validType is written back into the coupon as "2", so the later copy stores
			// "2". Because "2" needs validDay, a coupon with no validType must still carry
			// validDay.
			if(StringUtils.isEmpty(StringUtils.trimToEmpty(coupon.getString("validType")))) {
				coupon.set("validType", "2");
			}
			String validType = StringUtils.trimToEmpty(coupon.getString("validType"));
			if(! (StringUtils.equals(validType, "0") || StringUtils.equals(validType, "1") 
					|| StringUtils.equals(validType, "2") || StringUtils.equals(validType, "3")) ) {
				logger.error("Invalid coupons-validType. [" + validType + "]");
				throw new ComBizException("WT21");
			}
			// Same branching as the roulette expiry: "1" needs date and time, "2" and "3" need a
			// day count, "0" needs neither.
			if(StringUtils.equals(validType, "1")) {
				if(StringUtils.isBlank(coupon.getString("validDate"))) {
					logger.error("coupons-validDate is empty.");
					throw new ComBizException("WT22");
				}
				try {
					sdfd.parse(coupon.getString("validDate"));
				} catch(ParseException e) {
					logger.error("invalid coupons-validDate. [" + coupon.getString("validDate") + "]");
					throw new ComBizException("WT23");
				}
				if(StringUtils.isBlank(coupon.getString("validTime"))) {
					logger.error("coupons-validTime is empty.");
					throw new ComBizException("WT24");
				}
				try {
					sdft.parse(coupon.getString("validTime"));
				} catch(ParseException e) {
					logger.error("invalid coupons-validTime. [" + coupon.getString("validTime") + "]");
					throw new ComBizException("WT25");
				}
				// Here the joined value is 14 digits (yyyyMMddHHmmss) and must not already be in
				// the past.
				if(DateUtil.isElapsedDateTime(coupon.getString("validDate")+coupon.getString("validTime"), "yyyyMMddHHmmss")) {
					logger.error("invalid coupons-validDate or coupons-validTime. [" + coupon.getString("validDate")+coupon.getString("validTime") + "]");
					throw new ComBizException("WT26");
				}
			} else if(!StringUtils.equals(validType, "0")) {
				if(StringUtils.isBlank(coupon.getString("validDay"))) {
					logger.error("coupons-validDay is empty.");
					throw new ComBizException("WT27");
				}
				if(! StringUtils.isNumeric(coupon.getString("validDay"))) {
					logger.error("invalid coupons-validDay. [" + coupon.getString("validDay") + "]");
					throw new ComBizException("WT28");
				}
			}
            if(StringUtils.isBlank(coupon.getString("prizeRate"))) {
            	logger.error("coupons-prizeRate is empty.");
				throw new ComBizException("WT29");
            }
			if(StringUtils.isBlank(coupon.getString("allIssueLimitYn"))) {
				logger.error("coupons-allIssueLimitYn is empty.");
				throw new ComBizException("WT30");
			}
			// The total and daily limit counts are required only when their flag is exactly "Y";
			// any other non-blank flag skips the count.
			if(StringUtils.equals(coupon.getString("allIssueLimitYn"), "Y")) {
				if(StringUtils.isBlank(coupon.getString("allIssueLimitCnt"))) {
					logger.error("coupons-allIssueLimitCnt is empty.");
					throw new ComBizException("WT31");
				}
			}
			if(StringUtils.isBlank(coupon.getString("dayIssueLimitYn"))) {
				logger.error("coupons-dayIssueLimitYn is empty.");
				throw new ComBizException("WT32");
			}
			if(StringUtils.equals(coupon.getString("dayIssueLimitYn"), "Y")) {
				if(StringUtils.isBlank(coupon.getString("dayIssueLimitCnt"))) {
					logger.error("coupons-dayIssueLimitCnt is empty.");
					throw new ComBizException("WT33");
				}
			}
            if(StringUtils.isBlank(coupon.getString("issueDivCd"))) {
            	logger.error("coupons-issueDivCd is empty.");
				throw new ComBizException("WT34");
            }
		}
	}
	
	/**
	 * 스탬프 룰렛 정보 및 쿠폰 정보 등록 요청 저장.
	 * @param params		TAData Class Request Parameters
	 * @param serviceInfo	TAData Class Service Information
	 * @return	String		Request Number
	 */
	@Transactional(rollbackFor = Exception.class)
	public String registStampRouletteRequest(TAData params, TAData serviceInfo) {
		String brandId = params.getString("brandId");
		TAData brandInfo = null;
		try {
			// The brand must exist before anything is written; a DAO error becomes C999 instead of
			// surfacing as a database exception.
			brandInfo = dao.select("roulette-manage.selectBrandInfo", brandId);
		} catch(Exception e) {
			throw new ComBizException("C999");
		}
		// A null or empty row means the brand is unknown, and nothing has been inserted yet at
		// this point.
		if(brandInfo == null || brandInfo.isEmpty()) {
			logger.error("Invalid brandId. ["+brandId+"]");
			throw new ComBizException("[brandId]");
		}
		
		// The generated UUID with hyphens removed serves as the request number; a standard
		// 36-character UUID string becomes 32 characters.
		String reqNo = StringUtils.replace(UUIDUtils.generateUUID(), "-", ""); /* 스탬프 룰렛 등록 Request Number */

		TAData stampRoulReqInfo = new TAData(false);
		// Request number, service code and brand id travel packed as one "|" string, for example
		// "r1|S|B" splits back into [r1, S, B] inside setStampRouletteParameters.
		setStampRouletteParameters("R", params, stampRoulReqInfo, reqNo + "|" + serviceInfo.getString("service") + "|" + brandId);
		try {
			dao.insert("roulette-manage.insertStampRoulReqInfo", stampRoulReqInfo);
		} catch(Exception e) {
			throw new ComBizException("C999");
		}
		
		// Coupon rows are inserted after the request row in the same transaction, so a failing
		// coupon insert rolls back the request row too.
		registNewCoupons(params, reqNo);
		return reqNo;
	}

	/**
	 * 스탬프 쿠폰 등록 요청 정보 저장.
	 * @param params		TAData Class Request Parameters
	 * @param reqNo			스탬프 룰렛 등록 요청 번호 
	 */
	private void registNewCoupons(TAData params, String reqNo) {
		// SEQ_NO counts from 1 in list order, so three coupons become rows 1, 2 and 3 under the
		// same REQ_NO.
		List<TAData> coupons = (List<TAData>)params.get("coupons");
		int seqNo = 0;
		for(TAData coupon : coupons) {
			TAData cpnInfo = new TAData(false);
			cpnInfo.set("REQ_NO", reqNo);
			seqNo++;
			cpnInfo.set("SEQ_NO", seqNo);
			cpnInfo.set("CPN_NM", coupon.getString("name"));
			cpnInfo.set("CPN_DESC", coupon.getString("cpnDesc"));
			cpnInfo.set("CPN_IMG_URL", coupon.getString("imageUrl"));
			cpnInfo.set("CPN_IMG_DTL_URL", coupon.getString("detailImageUrl"));
			// With no start date the coupon is issuable from the current date and time until
			// 99991231 235959. Otherwise all four window fields are copied as given, blanks
			// included.
			if(StringUtils.isBlank(coupon.getString("issueStartDate"))) {
				cpnInfo.set("ISU_ST_DT", DateUtil.getCurrentDate());
				cpnInfo.set("ISU_ST_TM", DateUtil.getCurrentTime());
				cpnInfo.set("ISU_EN_DT", "99991231");
				cpnInfo.set("ISU_EN_TM", "235959");
			} else {
				cpnInfo.set("ISU_ST_DT", coupon.getString("issueStartDate"));
				cpnInfo.set("ISU_ST_TM", coupon.getString("issueStartTime"));
				cpnInfo.set("ISU_EN_DT", coupon.getString("issueEndDate"));
				cpnInfo.set("ISU_EN_TM", coupon.getString("issueEndTime"));
			}
			cpnInfo.set("EXP_DAY_CALC_DIV_CD", coupon.getString("validType"));
			cpnInfo.set("DSN_EXP_DT", coupon.getString("validDate"));
			cpnInfo.set("DSN_EXP_TM", coupon.getString("validTime"));
			cpnInfo.set("EXP_DAY_CALC_VAL", coupon.getString("validDay"));
			// Prize rate and limit counts are stored as numbers via getInt, while the expiry
			// fields stay strings.
			cpnInfo.set("PRIZE_RATE", coupon.getInt("prizeRate"));
			cpnInfo.set("ALL_ISU_LMT_YN", coupon.getString("allIssueLimitYn"));
			cpnInfo.set("ALL_ISU_LMT_CNT", coupon.getInt("allIssueLimitCnt"));
			cpnInfo.set("DAY_ISU_LMT_YN", coupon.getString("dayIssueLimitYn"));
			cpnInfo.set("DAY_ISU_LMT_CNT", coupon.getInt("dayIssueLimitCnt"));
			cpnInfo.set("DIV_CD", coupon.getString("issueDivCd"));
			
			try {
				dao.insert("roulette-manage.insertStampRoulCpnReqInfo", cpnInfo);
			} catch(Exception e) {
				throw new ComBizException("C999");
			}
		}
	}
	
	/**
	 * 스탬프 룰렛 정보 및 쿠폰 정보 변경 요청 저장.
	 * @param params		TAData Class Request Parameters
	 * @param serviceInfo	TAData Class Service Information
	 */
	@Transactional(rollbackFor = Exception.class)
	public void modifyStampRouletteRequest(TAData params, TAData serviceInfo) {
		String reqNo = params.getString("reqNo");
		TAData stampRoulReqInfo = null;
		try {
			// Loading the stored row first keeps REQ_NO, SVC_CD, STAT_CD and BRND_ID, which the
			// "M" mapping does not set, at their stored values for the update.
			stampRoulReqInfo = dao.select("roulette-manage.selectStampRoulReqInfo", reqNo);
		} catch(Exception e) {
			throw new ComBizException("C999");
		}
		// Passing "M" with a null addition skips the key block, so only the editable fields are
		// overwritten.
		setStampRouletteParameters("M", params, stampRoulReqInfo, null);
		try {
			dao.update("roulette-manage.updateStampRoulReqInfo", stampRoulReqInfo);
		} catch(Exception e) {
			throw new ComBizException("C999");
		}
		
		// Coupon rows are replaced wholesale. All rows under REQ_NO are deleted and the new list
		// is reinserted numbered from 1, so a shorter list drops the extra rows.
		try {
			TAData cpnInfo = new TAData(false);
			cpnInfo.set("REQ_NO", reqNo);
			dao.delete("roulette-manage.deleteStampRoulCpnReqInfo", cpnInfo);
		} catch(Exception e) {
			throw new ComBizException("C999");
		}
		registNewCoupons(params, reqNo);
	}

	/**
	 * 스탬프 룰렛 정보 변경.
	 * @param params			TAData Class Request Parameters
	 * @param reqInfo			스탬프 룰렛 등록 요청정보 (조건정보)
	 * @param serviceInfo		TAData Class Service Information
	 */
	@Transactional(rollbackFor = Exception.class)
	public void modifyStampRoulette(TAData params, TAData reqInfo, TAData serviceInfo) {
		TAData stampRoulInfo = null;
		try {
			// The live roulette row is found using the request info as the condition, then edited
			// in place like the request row.
			stampRoulInfo = dao.select("roulette-manage.selectStampRoulInfo", reqInfo); /* 스탬프 룰렛 기본정보 */
		} catch(Exception e) {
			throw new ComBizException("C999");
		}
		
		setStampRouletteParameters("M", params, stampRoulInfo, null);
		try {
			dao.update("roulette-manage.updateStampRoulInfo", stampRoulInfo);
		} catch(Exception e) {
			throw new ComBizException("C999");
		}
		
		// FUNC_KEY from the request info links the request to its live coupon rows.
		String funcKey = reqInfo.getString("FUNC_KEY");
		List<TAData> cpnList = null;
		try {
			cpnList = dao.selectList("roulette-manage.selectStampRoulCpnList", funcKey); /* 스탬프 룰렛 쿠폰 현황 */
		} catch(Exception e) {
			throw new ComBizException("C999");
		}
		List<TAData> coupons = (List<TAData>)params.get("coupons");
		// Each incoming coupon is matched to a stored one by isuCount equal to ISU_SEQ. Unmatched
		// incoming coupons are ignored and unmatched stored ones are kept, so no coupon rows are
		// added or removed. Prize rate and issue limits are left untouched here.
		for(int i=0; i<coupons.size(); i++) {
			TAData coupon = coupons.get(i);
			for(TAData cpnInfo : cpnList) {
				if(coupon.getInt("isuCount") != cpnInfo.getInt("ISU_SEQ")) { /* 쿠폰 발행회차 비교 */
					continue;
				}
				
				if(logger.isInfoEnabled()) {
					logger.info("쿠폰정보를 변경합니다. ["+funcKey+"]["+coupon.getString("isuCount")+"]");
				}
				cpnInfo.set("CPN_NM", coupon.getString("name"));
				cpnInfo.set("CPN_DESC", coupon.getString("cpnDesc"));
				// The coupon type code is always set to "1", whatever the request holds.
				cpnInfo.set("CPN_TYP_CD", "1");
				cpnInfo.set("CPN_IMG_URL", coupon.getString("imageUrl"));
				cpnInfo.set("CPN_IMG_DTL_URL", coupon.getString("detailImageUrl"));
				cpnInfo.set("CPN_ON_IMG_URL", coupon.getString("onImageUrl"));
				cpnInfo.set("CPN_OFF_IMG_URL", coupon.getString("offImageUrl"));
				if(StringUtils.isBlank(coupon.getString("issueStartDate"))) {
					cpnInfo.set("ISU_ST_DT", DateUtil.getCurrentDate());
					cpnInfo.set("ISU_ST_TM", DateUtil.getCurrentTime());
					cpnInfo.set("ISU_EN_DT", "99991231");
					cpnInfo.set("ISU_EN_TM", "235959");
				} else {
					cpnInfo.set("ISU_ST_DT", coupon.getString("issueStartDate"));
					cpnInfo.set("ISU_ST_TM", coupon.getString("issueStartTime"));
					cpnInfo.set("ISU_EN_DT", coupon.getString("issueEndDate"));
					cpnInfo.set("ISU_EN_TM", coupon.getString("issueEndTime"));
				}
				cpnInfo.set("EXP_DAY_CALC_DIV_CD", coupon.getString("validType"));
				cpnInfo.set("DSN_EXP_DT", coupon.getString("validDate"));
				cpnInfo.set("DSN_EXP_TM", coupon.getString("validTime"));
				cpnInfo.set("EXP_DAY_CALC_VAL", coupon.getString("validDay"));
				
				try {
					dao.update("roulette-manage.updateCpnInfo", cpnInfo);
				} catch(Exception e) {
					throw new ComBizException("C999");
				}
				// Only the first stored coupon with a matching ISU_SEQ is updated for each
				// incoming coupon.
				break;
			}
		}
	}
	
	/**
	 * 스탬프 룰렛 정보에 신청정보 Set.
	 * @param type				"R" : 등록, "M" : 변경
	 * @param reqParams			스탬프 룰렛 등록/변경 요청 Parameters
	 * @param resParams			Setting 대상 스탬프 룰렛 정보
	 * @param addition			추가 정보 (요청번호|서비스코드|브랜드 아이디)
	 */
	private void setStampRouletteParameters(String type, TAData reqParams, TAData resParams, String addition) {
		// additions stays null when addition is blank. It is read only in the "R" branch, so
		// registration must always pass the packed string.
		String[] additions = null;
		if(StringUtils.isNotBlank(addition)) {
			additions = StringUtils.splitPreserveAllTokens(addition, "|");
		}
		
		// Only registration sets the identifying keys and the initial status code "1".
		if(StringUtils.equals(type, "R")) {
			resParams.set("REQ_NO", additions[0]);
			resParams.set("SVC_CD", additions[1]);
			resParams.set("STAT_CD", "1");
			resParams.set("BRND_ID", additions[2]);
		}
		resParams.set("ROUL_NM", reqParams.getString("roulName"));
		resParams.set("ROUL_DESC", reqParams.getString("roulDesc"));
		String roulValidType = StringUtils.trimToEmpty(reqParams.getString("roulValidType"));
		// Type "0" blanks all expiry fields so that, on modification, stale values in the loaded
		// row are overwritten.
		if(StringUtils.equals(roulValidType, "0")) {
			resParams.set("EXP_DIV_CD", "0");
			resParams.set("EXP_DIV_VAL", "");
			resParams.set("DSN_EXP_DT", "");
			resParams.set("DSN_EXP_TM", "");
		} else {
			// All three expiry values are written whichever type applies; unused ones become ""
			// through trimToEmpty.
			resParams.set("EXP_DIV_CD", roulValidType);
			resParams.set("EXP_DIV_VAL", StringUtils.trimToEmpty(reqParams.getString("roulValidDay")));
			resParams.set("DSN_EXP_DT", StringUtils.trimToEmpty(reqParams.getString("roulValidDate")));
			resParams.set("DSN_EXP_TM", StringUtils.trimToEmpty(reqParams.getString("roulValidTime")));
		}
		resParams.set("ROUL_IMG_URL", reqParams.getString("imageUrl"));
		resParams.set("ROUL_BG_IMG_URL", reqParams.getString("bgImageUrl"));
		resParams.set("ROUL_BG_IMG_FILTER", reqParams.getString("bgImageFilter"));
		resParams.set("BENEFIT_INFO", reqParams.getString("benefit"));
		resParams.set("CPN_DISP_TYP_CD", reqParams.getString("cpnDispTypCd"));
		resParams.set("PAGE_LINK_URL", reqParams.getString("pageLinkUrl"));
		resParams.set("REQ_EMAIL", reqParams.getString("reqEmail"));
		resParams.set("REQ_TEL", reqParams.getString("reqTel"));
		resParams.set("REQ_ID", reqParams.getString("reqId"));
		// REQ_STAMP_CNT defaults to 0 when the key is absent, instead of calling getInt on a
		// missing key.
		int reqStampCnt = 0;
		if(reqParams.containsKey("reqStampCnt")){
			reqStampCnt = reqParams.getInt("reqStampCnt");
		}
		resParams.set("REQ_STAMP_CNT", reqStampCnt);
		resParams.set("TMPL_NO", reqParams.getString("tmplNo"));
		resParams.set("DELIV_POST_NO", reqParams.getString("delivPostNo"));
		resParams.set("DELIV_ADDRESS", reqParams.getString("delivAddress"));
		resParams.set("PRIZE_DIV_CD", reqParams.getString("prizeDivCd"));
		resParams.set("DUPL_DIV_CD", reqParams.getString("duplDivCd"));
		// For code "9" DUPL_DIV_CNT is left as it was: absent on a new row, the stored value on a
		// modified one.
		if(!StringUtils.equals(reqParams.getString("duplDivCd"), "9")) {
			resParams.set("DUPL_DIV_CNT", reqParams.getString("duplDivCnt"));
		}
	}
	
	/**
	 * 스탬프 룰렛 등록 요청 목록 조회.
	 * @param params			스탬프 룰렛 등록 요청 Parameters (브랜드 아이디)
	 * @param serviceInfo		TAData Class Service Information
	 * @return List<TAData>
	 */
	public List<TAData> getStampRouletteRequestList(TAData params, TAData serviceInfo) {
		List<TAData> reqList = null;
		
		try {
			TAData queryParams = new TAData(false);
			// Requests are listed per service code and brand, so one brand's list never includes
			// another service's requests.
			queryParams.set("SVC_CD", serviceInfo.getString("service"));
			queryParams.set("BRND_ID", params.getString("brandId"));
			reqList = dao.selectList("roulette-manage.selectStampRoulReqList", queryParams);
		} catch(Exception e) {
			throw new ComBizException("C999");
		}
		return reqList;
	}
	
	/**
	 * 스탬프 룰렛 등록 요청 정보 조회.
	 * @param params			스탬프 룰렛 등록 요청 Parameters (등록요청번호)
	 * @return TAData
	 */
	public TAData getStampRouletteRequestInfo(TAData params) {
		TAData reqInfo = null;
		
		try {
			// Uses the same statement that modifyStampRouletteRequest loads before updating.
			reqInfo = dao.select("roulette-manage.selectStampRoulReqInfo", params.getString("reqNo"));
		} catch(Exception e) {
			throw new ComBizException("C999");
		}
		return reqInfo;
	}
	
	/**
	 * 스탬프 룰렛 등록 요청 정보 조회 (처리 결과값 기준).
	 * @param svcCd				서비스 코드
	 * @param funcKey			처리 결과값
	 * @return TAData
	 */
	public TAData getStampRouletteRequestInfoByFuncKey(String svcCd, String funcKey) {
		TAData reqInfo = null;
		
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", svcCd);
			queryParams.set("FUNC_KEY", funcKey);
			// Looks a request up by service code and FUNC_KEY rather than by request number.
			reqInfo = dao.select("roulette-manage.selectStampRoulReqInfoByFuncKey", queryParams);
		} catch(Exception e) {
			throw new ComBizException("C999");
		}
		return reqInfo;
	}
	
	/**
	 * 스탬프 룰렛 정보 조회.
	 * @param reqInfo			스탬프 룰렛 등록 요청정보 (조건정보)
	 * @return TAData
	 */
	public TAData getStampRouletteInfo(TAData reqInfo) {
		TAData cardInfo = null;
		
		try {
			// Same lookup modifyStampRoulette performs before editing the live row.
			cardInfo = dao.select("roulette-manage.selectStampRoulInfo", reqInfo);
		} catch(Exception e) {
			throw new ComBizException("C999");
		}
		return cardInfo;
	}
	
	/**
	 * 스탬프 룰렛 정보 조회 (룰렛 고유키 기준).
	 * @param svcCd				서비스 코드
	 * @param roulUniqueKey		룰렛 고유키
	 * @return TAData
	 */
	public TAData getStampRouletteInfoByUniqueKey(String svcCd, String roulUniqueKey) {
		TAData cardInfo = null;
		
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", svcCd);
			queryParams.set("ROUL_UNQ_KEY", roulUniqueKey);
			// Looks the live roulette up by service code and its unique key.
			cardInfo = dao.select("roulette-manage.selectStampRoulInfoByUniqueKey", queryParams);
		} catch(Exception e) {
			throw new ComBizException("C999");
		}
		return cardInfo;
	}
	
	/**
	 * 스탬프 쿠폰 등록 요청 목록 조회.
	 * @param reqNo				스탬프 룰렛 등록요청번호
	 * @return List<TAData>
	 */
	public List<TAData> getStampRouletteCouponRequestList(String reqNo) {
		List<TAData> cpnList = null;
		
		try {
			// Returns the coupon request rows that registNewCoupons wrote under reqNo.
			cpnList = dao.selectList("roulette-manage.selectStampRoulCpnReqList", reqNo);
		} catch(Exception e) {
			throw new ComBizException("C999");
		}
		return cpnList;
	}
	
	/**
	 * 스탬프 쿠폰 정보 조회.
	 * @param funcKey			처리 결과값
	 * @return List<TAData>
	 */
	public List<TAData> getStampRouletteCouponList(String funcKey) {
		List<TAData> cpnList = null;
		
		try {
			// Same list modifyStampRoulette matches incoming coupons against by ISU_SEQ.
			cpnList = dao.selectList("roulette-manage.selectStampRoulCpnList", funcKey);
		} catch(Exception e) {
			throw new ComBizException("C999");
		}
		return cpnList;
	}
	
	/**
	 * 스탬프 룰렛 가맹점 등록/삭제.
	 * @param reqInfo			룰렛 등록 요청정보 (조건정보)
	 * @param rouletteInfo			스탬프 룰렛 정보 (조건정보)
	 * @param params			제휴처/사업자 가맹점 정보 Parameters
	 */
	@Transactional(rollbackFor = Exception.class)
	public void manageMerchants(TAData reqInfo, TAData rouletteInfo, TAData params) {
		// Only "A" (attach) and "D" (detach) are accepted, and the check runs before any write.
		if(! (StringUtils.equals(params.getString("action"), "A") || StringUtils.equals(params.getString("action"), "D")) ) {
			logger.error("orders-action is incorrect. ["+params.getString("action")+"]");
			throw new BadRequestException("[orders-action]");
		}
		
		List<TAData> stores = (List<TAData>)params.get("stores");
        // Every store id is checked in a first pass, so one blank id rejects the whole call before
        // any row changes; "D" also requires ids though it does not store them.
        for(TAData store : stores) {
			if(StringUtils.isBlank(store.getString("id"))) {
				logger.error("orders-stores-id is empty.");
				throw new BadRequestException("[orders-stores-id]");
			}
        }

		for(TAData store : stores) {
			TAData storeInfo = new TAData(false);
			storeInfo.set("SVC_CD", rouletteInfo.getString("SVC_CD"));
			storeInfo.set("FUNC_KEY", rouletteInfo.getString("FUNC_KEY"));
			storeInfo.set("BRND_ID", rouletteInfo.getString("BRND_ID"));
			// For "D" the merchant id is blanked, which skips the FRT insert and makes the update
			// clear the merchant on the roulette row. That same clearing update runs once per
			// listed store.
			if (StringUtils.equals(params.getString("action"), "A")) {
				storeInfo.set("MCNT_ID", store.getString("id"));
			} else {
				//가맹점 해제.
				storeInfo.set("MCNT_ID", "");
			}
			
			try {
				//가맹점 존재 시, FRT 등록 처리.
				if(StringUtils.isNotBlank(storeInfo.getString("MCNT_ID"))) {
					// Registers the merchant under function code FRT with the requester id as
					// REG_ID, then the roulette row is pointed at that merchant.
					storeInfo.set("FUNC_CD", "FRT");
					storeInfo.set("REG_ID", reqInfo.getString("REQ_ID"));
					dao.update("roulette-manage.insertMcntFuncInfo", storeInfo);
				}
				//스탬프 룰렛 기본 정보에 가맹점 적용.
				dao.update("roulette-manage.updateStampRoulInfoByMcntId", storeInfo);
			} catch(Exception e) {
				throw new ComBizException("C999");
			}
		}
	}
	
	/**
	 * 스탬프 룰렛 가맹점 목록 조회.
	 * @param svcCd				서비스코드
	 * @param funcKey			처리 결과값
	 * @param regId				등록자 아이디
	 * @return List<TAData>
	 */
	public List<TAData> getStampRouletteMerchantList(String svcCd, String funcKey, String regId) {
		List<TAData> mcntList  = null;
		
		try {
			TAData params = new TAData(false);
			params.set("SVC_CD", svcCd);
			params.set("FUNC_KEY", funcKey);
			params.set("REG_ID", regId);
			// Merchants are filtered by service code, FUNC_KEY and the registering user id
			// together.
			mcntList = dao.selectList("roulette-manage.selectStampRoulMerchantList", params);
		} catch(Exception e) {
			throw new ComBizException("C999");
		}
		return mcntList;
	}
}
