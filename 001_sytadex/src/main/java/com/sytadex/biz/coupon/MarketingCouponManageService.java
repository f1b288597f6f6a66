/*
 * Validates incoming marketing-coupon requests, writes them to the database through the shared
 * CommonDao, and reads the stored records back. Callers run checkInputParameters first. Its
 * checkType picks which rules apply, and it rewrites a blank coupon validType to "2" before any
 * write method copies that field. One group of writers (registRequest, modifyRequest, modifyFunc,
 * manageMerchants) fills upper-case column keys and wraps each DAO failure in
 * ComBizException("C999"). The other group (registration, modification, brandAndStore) fills
 * camelCase keys and lets DAO exceptions propagate. Each writer is declared transactional with
 * rollback for any Exception, so a failure part way through undoes the rows already written in
 * that call.
 */
package com.sytadex.biz.coupon;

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
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("marketingCouponManageService")
public class MarketingCouponManageService {
	
	private static final Logger logger = LoggerFactory.getLogger(MarketingCouponManageService.class);

	/**
	 * Shared DAO bean injected by name. Every query here passes a statement id from the
	 * marketing-coupon-manage or card-manage namespace plus one parameter, either a TAData map or
	 * a plain key string.
	 */
	@Resource(name = "commonDao")
	private CommonDao dao;
	
	/**
	 * 파라메터 체크
	 * @param checkType 1, 2: brandId, tmplNo 필수 (2는 reqNo 필수), 3: 브랜드/상점 체크, 4: couponId 필수
	 * @param params
	 * @param serviceInfo
	 */
	public void checkInputParameters(int checkType, TAData params, TAData serviceInfo) {
		// brandId is required only for checkType 1 and 2, and reqNo only for 2. checkType 4
		// instead requires couponId, and 3 requires neither. Any other checkType value skips these
		// and runs only the shared checks below. The first failing rule throws, so its error code
		// is the one the caller sees.
		if(checkType == 1 || checkType == 2) {
			if(StringUtils.isBlank(params.getString("brandId"))) {
				logger.error("brandId is empty.");
				throw new ComBizException("WS00");
			}
			
			if(checkType == 2) {
				if(StringUtils.isBlank(params.getString("reqNo"))) {
					logger.error("reqNo is empty.");
					throw new BadRequestException("reqNo is empty.");
				}
			}
		} else if(checkType == 4) {
			if(StringUtils.isBlank(params.getString("couponId"))) {
				logger.error("couponId is empty.");
				throw new BadRequestException("couponId is empty.");
			}
		}
		// From here on every checkType is held to the same rules, starting with non-blank
		// funcName, startDate and endDate.
		if(StringUtils.isBlank(params.getString("funcName"))) {
			logger.error("funcName is empty.");
			throw new ComBizException("WC01");
		}
		
		if(StringUtils.isBlank(params.getString("startDate"))) {
			logger.error("startDate is empty.");
			throw new ComBizException("WC02");
		} else {
			// SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
			// failing. Only text the yyyyMMdd pattern cannot read raises ParseException, which
			// maps to WC03. Each call builds its own formatter because SimpleDateFormat instances
			// are not thread-safe.
			SimpleDateFormat sdfd = new SimpleDateFormat("yyyyMMdd");
			
			try {
				sdfd.parse(params.getString("startDate"));
			} catch (ParseException e) {
				logger.error("invalid startDate. [" + params.getString("startDate") + "]");
				throw new ComBizException("WC03");
			}
		}
		
		if(StringUtils.isBlank(params.getString("endDate"))) {
			logger.error("endDate is empty.");
			throw new ComBizException("WC04");
		} else {
			// Same check as startDate, reported as WC05. The two dates are checked independently
			// and never compared with each other.
			SimpleDateFormat sdfd = new SimpleDateFormat("yyyyMMdd");
			
			try {
				sdfd.parse(params.getString("endDate"));
			} catch (ParseException e) {
				logger.error("invalid endDate. [" + params.getString("endDate") + "]");
				throw new ComBizException("WC05");
			}
		}
		
		// StringUtils.equals is null-safe, so a missing issuLimitYn fails here with WC06 rather
		// than throwing NullPointerException. Only the exact upper-case strings Y and N pass.
		String issuLimitYn = params.getString("issuLimitYn");
		if(!(StringUtils.equals(issuLimitYn, "Y") || StringUtils.equals(issuLimitYn, "N"))) {
			logger.error("Invalid issuLimitYn. [" + issuLimitYn + "]");
			throw new ComBizException("WC06");
		}
		if(StringUtils.equals(issuLimitYn, "Y")) {
			if(StringUtils.isBlank(params.getString("issuLimitCnt"))) {
				logger.error("issuLimitCnt is empty.");
				throw new ComBizException("WC07");
			} else {
				// The blank check above must run first because commons-lang isNumeric returns true
				// for an empty string. After it, only digit characters pass: "10" is accepted,
				// while "-1", "1.5" and " 10" fail with WC08.
				if(!StringUtils.isNumeric(params.getString("issuLimitCnt"))) {
					logger.error("invalid issuLimitCnt. [" + params.getString("issuLimitCnt") + "]");
					throw new ComBizException("WC08");
				}
			}
		}
		
		// The daily limit follows the same Y/N pattern with its own codes: WC09 for the flag, WC10
		// when the count is blank and WC11 when it holds non-digits.
		String dayIssuLimitYn = params.getString("dayIssuLimitYn");
		if(!(StringUtils.equals(dayIssuLimitYn, "Y") || StringUtils.equals(dayIssuLimitYn, "N"))) {
			logger.error("Invalid dayIssuLimitYn. [" + dayIssuLimitYn + "]");
			throw new ComBizException("WC09");
		}
		if(StringUtils.equals(dayIssuLimitYn, "Y")) {
			if(StringUtils.isBlank(params.getString("dayIssuLimitCnt"))) {
				logger.error("dayIssuLimitCnt is empty.");
				throw new ComBizException("WC10");
			} else {
				if(!StringUtils.isNumeric(params.getString("dayIssuLimitCnt"))) {
					logger.error("invalid dayIssuLimitCnt. [" + params.getString("dayIssuLimitCnt") + "]");
					throw new ComBizException("WC11");
				}
			}
		}
		
		// Duplicate-issue settings are validated only for checkType 3 and 4. The registration and
		// modification writers store dupIsuYn and dupIsuCnt; the request writers do not.
		if(checkType == 3 || checkType == 4) {
			String dupIsuYn = params.getString("dupIsuYn");
			if(!(StringUtils.equals(dupIsuYn, "Y") || StringUtils.equals(dupIsuYn, "N"))) {
				logger.error("Invalid dupIsuYn. [" + dupIsuYn + "]");
				throw new ComBizException("WC31");
			}
			if(StringUtils.equals(dupIsuYn, "Y")) {
				if(StringUtils.isBlank(params.getString("dupIsuCnt"))) {
					logger.error("dupIsuCnt is empty.");
					throw new ComBizException("WC32");
				} else {
					if(!StringUtils.isNumeric(params.getString("dupIsuCnt"))) {
						logger.error("invalid dupIsuCnt. [" + params.getString("dupIsuCnt") + "]");
						throw new ComBizException("WC33");
					}
				}
			}			
		}
		
		String pinAuthYn = params.getString("pinAuthYn");
		if(!(StringUtils.equals(pinAuthYn, "Y") || StringUtils.equals(pinAuthYn, "N"))) {
			logger.error("Invalid pinAuthYn. [" + pinAuthYn + "]");
			throw new ComBizException("WC12");
		}
		
		String stampAuthYn = params.getString("stampAuthYn");
		if(!(StringUtils.equals(stampAuthYn, "Y") || StringUtils.equals(stampAuthYn, "N"))) {
			logger.error("Invalid stampAuthYn. [" + stampAuthYn + "]");
			throw new ComBizException("WC13");
		}
		
		// cpnDivCd must be one of the four single-character codes "0" to "3". A value such as "4"
		// or "01" fails with WC14.
		String cpnDivCd = params.getString("cpnDivCd");
		if(!(StringUtils.equals(cpnDivCd, "0") || StringUtils.equals(cpnDivCd, "1") ||
				StringUtils.equals(cpnDivCd, "2") || StringUtils.equals(cpnDivCd, "3"))) {
			logger.error("Invalid cpnDivCd. [" + cpnDivCd + "]");
			throw new ComBizException("WC14");
		}
		
		// tmplNo is checked after the shared rules, so a request missing both tmplNo and funcName
		// reports WC01 first.
		if(checkType == 1 || checkType == 2) {
			if(StringUtils.isBlank(params.getString("tmplNo"))) {
				logger.error("tmplNo is empty.");
				throw new ComBizException("WC15");
			}
		}
		
		// The coupons list may be absent; each entry goes through checkCouponParameters in order.
		List<TAData> coupons = (List<TAData>) params.get("coupons");
		
		for(int i = 0; coupons != null && i < coupons.size(); i++) {
			TAData coupon = coupons.get(i);
			
			checkCouponParameters(coupon);
		}
		
		// Brand and store lists are validated only for checkType 3.
		if(checkType == 3) {
			checkBrandsAndStoresParameters(params);
		}
	}
	
	/**
	 * Validates one coupon entry and may change it: a blank validType is replaced with "2" inside
	 * the coupon itself, so later writers that copy validType store "2". name, imageUrl and
	 * detailImageUrl are mandatory; any failure throws a WC code and stops the caller's loop at
	 * this coupon.
	 */
	private void checkCouponParameters(TAData coupon) {
		if(StringUtils.isBlank(coupon.getString("name"))) {
			logger.error("coupons-name is empty.");
			throw new ComBizException("WC16");
		}
		
		if(StringUtils.isBlank(coupon.getString("imageUrl"))) {
			logger.error("coupons-imageUrl is empty.");
			throw new ComBizException("WC17");
		}
		
		if(StringUtils.isBlank(coupon.getString("detailImageUrl"))) {
			logger.error("coupons-detailImageUrl is empty.");
			throw new ComBizException("WC18");
		}
		
		// Two formatters serve every field of this coupon: yyyyMMdd for dates and HHmmss for
		// times. Each issue field is checked only when present, so a start date sent without times
		// or an end date still passes here.
		SimpleDateFormat sdfd = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat sdft = new SimpleDateFormat("HHmmss");
		
		if(StringUtils.isNotBlank(coupon.getString("issueStartDate"))) {
			try {
				sdfd.parse(coupon.getString("issueStartDate"));
			} catch (ParseException e) {
				logger.error("invalid coupons-issueStartDate. [" + coupon.getString("issueStartDate") + "]");
				throw new ComBizException("WC19");
			}
		}
		
		if(StringUtils.isNotBlank(coupon.getString("issueStartTime"))) {
			try {
				sdft.parse(coupon.getString("issueStartTime"));
			} catch (ParseException e) {
				logger.error("invalid coupons-issueStartTime. [" + coupon.getString("issueStartTime") + "]");
				throw new ComBizException("WC20");
			}
		}
		
		if(StringUtils.isNotBlank(coupon.getString("issueEndDate"))) {
			try {
				sdfd.parse(coupon.getString("issueEndDate"));
			} catch (ParseException e) {
				logger.error("invalid coupons-issueEndDate. [" + coupon.getString("issueEndDate") + "]");
				throw new ComBizException("WC21");
			}
		}
		
		if(StringUtils.isNotBlank(coupon.getString("issueEndTime"))) {
			try {
				sdft.parse(coupon.getString("issueEndTime"));
			} catch (ParseException e) {
				logger.error("invalid coupons-issueEndTime. [" + coupon.getString("issueEndTime") + "]");
				throw new ComBizException("WC22");
			}
		}
		
		// trimToEmpty turns null and whitespace into "", so a missing or blank validType defaults
		// to "2" before the allowed-value check below.
		if(StringUtils.isEmpty(StringUtils.trimToEmpty(coupon.getString("validType")))) {
			coupon.set("validType", "2");
		}
		String validType = StringUtils.trimToEmpty(coupon.getString("validType"));
		if(!(StringUtils.equals(validType, "0") || StringUtils.equals(validType, "1")
				|| StringUtils.equals(validType, "2") || StringUtils.equals(validType, "3"))) {
			logger.error("Invalid coupons-validType. [" + validType + "]");
			throw new ComBizException("WC23");
		}
		// validType 1 needs a fixed expiry. validDate and validTime must both be present and
		// readable, and their concatenation read as yyyyMMddHHmmss must not be reported as elapsed
		// by DateUtil.isElapsedDateTime; otherwise the code is WC28.
		if(StringUtils.equals(validType, "1")) {
			if(StringUtils.isBlank(coupon.getString("validDate"))) {
				logger.error("coupons-validDate is empty.");
				throw new ComBizException("WC24");
			}
			
			try {
				sdfd.parse(coupon.getString("validDate"));
			} catch (ParseException e) {
				logger.error("invalid coupons-validDate. [" + coupon.getString("validDate") + "]");
				throw new ComBizException("WC25");
			}
			
			if(StringUtils.isBlank(coupon.getString("validTime"))) {
				logger.error("coupons-validTime is empty.");
				throw new ComBizException("WC26");
			}
			
			try {
				sdft.parse(coupon.getString("validTime"));
			} catch (ParseException e) {
				logger.error("invalid coupons-validTime. [" + coupon.getString("validTime") + "]");
				throw new ComBizException("WC27");
			}
			
			if(DateUtil.isElapsedDateTime(coupon.getString("validDate") + coupon.getString("validTime"), "yyyyMMddHHmmss")) {
				logger.error("invalid validDate or validTime. [" + coupon.getString("validDate") + coupon.getString("validTime") + "]");
				throw new ComBizException("WC28");
			}
		} else {
			// validType 0 needs no further field. Types 2 and 3 need a digits-only validDay, so
			// "30" passes and "-30" fails with WC30.
			if(!StringUtils.equals(validType, "0")) {
				if(StringUtils.isBlank(coupon.getString("validDay"))) {
					logger.error("coupons-validDay is empty.");
					throw new ComBizException("WC29");
				}
				if(!StringUtils.isNumeric(coupon.getString("validDay"))) {
					logger.error("invalid coupons-validDay. [" + coupon.getString("validDay") + "]");
					throw new ComBizException("WC30");
				}
			}
		}
	}
	
	/**
	 * Checks the nested brands list. Each brand needs an id and an mcntDivCd of "1" or "2", and
	 * each of its stores needs an id. An absent or empty brands list, or a brand with no stores,
	 * passes. Failures throw BadRequestException rather than a ComBizException code.
	 */
	public void checkBrandsAndStoresParameters(TAData params) {
		List<TAData> brands = (List<TAData>) params.get("brands");
		if(brands != null && brands.size() > 0) {
			for(TAData brand : brands) {
				if(StringUtils.isBlank(brand.getString("id"))) {
					logger.error("brands-id is empty.");
					throw new BadRequestException("brands-id is empty.");
				}
				String mcntDivCd = brand.getString("mcntDivCd");
				if(!(StringUtils.equals(mcntDivCd, "1")|| StringUtils.equals(mcntDivCd, "2"))) {
					logger.error("Invalid mcntDivCd. [" + mcntDivCd + "]");
					throw new BadRequestException("brands-mcntDivCd is invalid.");
				}
				List<TAData> stores = (List<TAData>) brand.get("stores");
				if(stores != null && stores.size() > 0) {
					for(TAData store : stores) {
						if(StringUtils.isBlank(store.getString("id"))) {
							logger.error("brands-stores-id is empty.");
							throw new BadRequestException("brands-stores-id is empty.");
						}
					}
				}
			}
		}
	}
	
	/**
	 * Creates a pending request from validated params. It confirms the brand exists, generates a
	 * request number, inserts the request row and then one row per coupon, and returns the request
	 * number. A brand lookup error becomes C999, while an unknown brand becomes "[brandId]".
	 */
	@Transactional(rollbackFor = Exception.class)
	public String registRequest(TAData params, TAData serviceInfo) {
		String brandId = params.getString("brandId");
		TAData brandInfo = null;
		try {
			brandInfo = dao.select("card-manage.selectBrandInfo", brandId);
		} catch (Exception e) {
			throw new ComBizException("C999");
		}
		
		if(brandInfo == null || brandInfo.isEmpty()) {
			logger.error("Invalid brandId. [" + brandId + "]");
			throw new ComBizException("[brandId]");			
		}
		
		// The request number is the generated UUID string with its hyphens removed. The same value
		// keys the request row and all of its coupon rows.
		String reqNo = StringUtils.replace(UUIDUtils.generateUUID(), "-", "");
		
		TAData funcReqInfo = new TAData(false);
		funcReqInfo.set("REQ_NO", reqNo);
		funcReqInfo.set("SVC_CD", serviceInfo.getString("service"));
		// New requests start with status code "1".
		funcReqInfo.set("STAT_CD", "1");
		funcReqInfo.set("FUNC_NM", params.getString("funcName"));
		funcReqInfo.set("ST_DT", params.getString("startDate"));
		funcReqInfo.set("EN_DT", params.getString("endDate"));
		funcReqInfo.set("BRND_ID", brandId);
		
		String issuLimitYn = StringUtils.trimToEmpty(params.getString("issuLimitYn"));
		funcReqInfo.set("ISU_LIMIT_YN", issuLimitYn);
		// The limit count is read only when the flag is Y. For N it is stored as 0, so an
		// issuLimitCnt sent together with N is ignored.
		if(StringUtils.equals(issuLimitYn, "Y")) {
			funcReqInfo.set("ISU_LIMIT_CNT", params.getInt("issuLimitCnt"));
		} else {
			funcReqInfo.set("ISU_LIMIT_CNT", 0);
		}
		
		String dayIssuLimitYn = StringUtils.trimToEmpty(params.getString("dayIssuLimitYn"));
		funcReqInfo.set("DAY_ISU_LIMIT_YN", dayIssuLimitYn);
		if(StringUtils.equals(dayIssuLimitYn, "Y")) {
			funcReqInfo.set("DAY_ISU_LIMIT_CNT", params.getInt("dayIssuLimitCnt"));
		} else {
			funcReqInfo.set("DAY_ISU_LIMIT_CNT", 0);
		}
		
		// SEND_DIV_CD is fixed to "000" rather than taken from params.
		funcReqInfo.set("SEND_DIV_CD", "000");
		funcReqInfo.set("PIN_AUTH_YN", params.getString("pinAuthYn"));
		funcReqInfo.set("STAMP_AUTH_YN", params.getString("stampAuthYn"));
		funcReqInfo.set("CPN_DIV_CD", params.getString("cpnDivCd"));
		funcReqInfo.set("CPN_VAL_INFO", params.getString("cpnValueInfo"));
		funcReqInfo.set("PAGE_LINK_URL", params.getString("pageLinkUrl"));
		funcReqInfo.set("REQ_EMAIL", params.getString("reqEmail"));
		funcReqInfo.set("REQ_TEL", params.getString("reqTel"));
		funcReqInfo.set("REQ_STAMP_CNT", params.getString("reqStampCnt"));
		funcReqInfo.set("REQ_ID", params.getString("reqId"));
		funcReqInfo.set("TMPL_NO", params.getString("tmplNo"));
		funcReqInfo.set("DELIV_POST_NO", params.getString("delivPostNo"));
		funcReqInfo.set("DELIV_ADDRESS", params.getString("delivAddress"));
		
		try {
			dao.insert("marketing-coupon-manage.insertFuncReqInfo", funcReqInfo);
		} catch (Exception e) {
			throw new ComBizException("C999");
		}
		
		// Coupon rows are inserted after the request row in the same transaction, so a failing
		// coupon insert also rolls back the request row.
		registNewCoupons(params, reqNo);
		
		return reqNo;
	}
	
	/**
	 * Inserts one coupon request row per params.coupons entry. SEQ_NO comes from list position
	 * starting at 1, so the third coupon gets 3. An absent coupons list inserts nothing. Any
	 * insert failure stops the loop and becomes C999.
	 */
	private void registNewCoupons(TAData params, String reqNo) {
		List<TAData> coupons = (List<TAData>) params.get("coupons");
		TAData coupon = null;
		TAData cpnInfo = null;
		
		for(int i = 0; coupons != null && i < coupons.size(); i++) {
			coupon = coupons.get(i);
			
			cpnInfo = new TAData(false);
			cpnInfo.set("REQ_NO", reqNo);
			cpnInfo.set("SEQ_NO", (i+1));
			cpnInfo.set("CPN_NM", coupon.getString("name"));
			cpnInfo.set("CPN_TYP_CD", "1");
			cpnInfo.set("CPN_DIV_CD", "");
			cpnInfo.set("CPN_USE_YN", "Y");
			cpnInfo.set("CPN_DESC", coupon.getString("cpnDesc"));
			cpnInfo.set("CPN_IMG_URL", coupon.getString("imageUrl"));	
			cpnInfo.set("CPN_IMG_DTL_URL", coupon.getString("detailImageUrl"));	
			// Without an issueStartDate, the issue window starts at the current date and time from
			// DateUtil and ends at fixed constants, ignoring any issue times or end date sent.
			// With one, all four issue fields are copied as given, even blank ones.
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
			// validType holds "2" here when it was blank, provided checkCouponParameters ran on
			// this coupon first.
			cpnInfo.set("EXP_DAY_CALC_DIV_CD", coupon.getString("validType"));	
			cpnInfo.set("DSN_EXP_DT", coupon.getString("validDate"));	
			cpnInfo.set("DSN_EXP_TM", coupon.getString("validTime"));	
			cpnInfo.set("EXP_DAY_CALC_VAL", coupon.getString("validDay"));
			
			try {
				dao.insert("marketing-coupon-manage.insertFuncCpnReqInfo", cpnInfo);
			} catch (Exception e) {
				throw new ComBizException("C999");
			}
		}
	}

	/**
	 * Updates an existing request by reqNo and replaces all its coupon rows. The request row is
	 * loaded, overwritten field by field from params and saved. Then every coupon row for reqNo is
	 * deleted, and registNewCoupons re-inserts the current list with SEQ_NO starting again at 1.
	 * Service, status and brand columns of the loaded row keep their stored values. An empty
	 * coupons list leaves the request with no coupons.
	 */
	@Transactional(rollbackFor = Exception.class)
	public void modifyRequest(TAData params, TAData serviceInfo) {
		String reqNo = params.getString("reqNo");
		
		TAData funcReqInfo = null;
		try {
			funcReqInfo = dao.select("marketing-coupon-manage.selectFuncReqInfo", reqNo);
		} catch (Exception e) {
			throw new ComBizException("C999");
		}
		
		funcReqInfo.set("FUNC_NM", params.getString("funcName"));
		funcReqInfo.set("ST_DT", params.getString("startDate"));
		funcReqInfo.set("EN_DT", params.getString("endDate"));
		
		String issuLimitYn = StringUtils.trimToEmpty(params.getString("issuLimitYn"));
		funcReqInfo.set("ISU_LIMIT_YN", issuLimitYn);
		if(StringUtils.equals(issuLimitYn, "Y")) {
			funcReqInfo.set("ISU_LIMIT_CNT", params.getInt("issuLimitCnt"));
		} else {
			funcReqInfo.set("ISU_LIMIT_CNT", 0);
		}
		
		String dayIssuLimitYn = StringUtils.trimToEmpty(params.getString("dayIssuLimitYn"));
		funcReqInfo.set("DAY_ISU_LIMIT_YN", dayIssuLimitYn);
		if(StringUtils.equals(dayIssuLimitYn, "Y")) {
			funcReqInfo.set("DAY_ISU_LIMIT_CNT", params.getInt("dayIssuLimitCnt"));
		} else {
			funcReqInfo.set("DAY_ISU_LIMIT_CNT", 0);
		}
		
		funcReqInfo.set("SEND_DIV_CD", "000");
		funcReqInfo.set("PIN_AUTH_YN", params.getString("pinAuthYn"));
		funcReqInfo.set("STAMP_AUTH_YN", params.getString("stampAuthYn"));
		funcReqInfo.set("CPN_DIV_CD", params.getString("cpnDivCd"));
		funcReqInfo.set("CPN_VAL_INFO", params.getString("cpnValueInfo"));
		funcReqInfo.set("PAGE_LINK_URL", params.getString("pageLinkUrl"));
		funcReqInfo.set("REQ_EMAIL", params.getString("reqEmail"));
		funcReqInfo.set("REQ_TEL", params.getString("reqTel"));
		funcReqInfo.set("REQ_STAMP_CNT", params.getString("reqStampCnt"));
		funcReqInfo.set("REQ_ID", params.getString("reqId"));
		funcReqInfo.set("TMPL_NO", params.getString("tmplNo"));
		funcReqInfo.set("DELIV_POST_NO", params.getString("delivPostNo"));
		funcReqInfo.set("DELIV_ADDRESS", params.getString("delivAddress"));
		
		try {
			dao.update("marketing-coupon-manage.updateFuncReqInfo", funcReqInfo);
		} catch (Exception e) {
			throw new ComBizException("C999");
		}
		
		try {
			TAData cpnInfo = new TAData(false);
			cpnInfo.set("REQ_NO", reqNo);
			dao.delete("marketing-coupon-manage.deleteFuncCpnReqInfo", cpnInfo);
		} catch (Exception e) {
			throw new ComBizException("C999");
		}

		registNewCoupons(params, reqNo);
	}
	
	/*
	 * 특정 멤버사 또는 등록자 별로 조회되는 쿠폰정보를 params, reqInfo, serviceInfo 를 모두 받아서 
	 * 쿠폰 정보를 변경한다기보다, params를 모두 받아 변경해야하는 정보들만 사용해서 쿠폰정보를 변경한다고 보면 된다.
	 */
	@Transactional(rollbackFor = Exception.class)
	public void modifyFunc(TAData params, TAData reqInfo, TAData serviceInfo) {
		/**참조정보에 해당하는 쿠폰정보를 가져옴*/
		TAData funcInfo = null;
		// Loads the stored record matched by the reqInfo row. The field updates below mirror
		// modifyRequest but stop at CPN_VAL_INFO, so link, contact, template and delivery fields
		// keep their stored values.
		try {
			funcInfo = dao.select("marketing-coupon-manage.selectFuncInfo", reqInfo);
		} catch (Exception e) {
			throw new ComBizException("C999");
		}
		
		/**params에서 변경할 필요가 있는 정보들만 업데이트한다*/
		funcInfo.set("FUNC_NM", params.getString("funcName"));
		funcInfo.set("ST_DT", params.getString("startDate"));
		funcInfo.set("EN_DT", params.getString("endDate"));
		
		String issuLimitYn = StringUtils.trimToEmpty(params.getString("issuLimitYn"));
		funcInfo.set("ISU_LIMIT_YN", issuLimitYn);
		if(StringUtils.equals(issuLimitYn, "Y")) {
			funcInfo.set("ISU_LIMIT_CNT", params.getInt("issuLimitCnt"));
		} else {
			funcInfo.set("ISU_LIMIT_CNT", 0);
		}
		
		String dayIssuLimitYn = StringUtils.trimToEmpty(params.getString("dayIssuLimitYn"));
		funcInfo.set("DAY_ISU_LIMIT_YN", dayIssuLimitYn);
		if(StringUtils.equals(dayIssuLimitYn, "Y")) {
			funcInfo.set("DAY_ISU_LIMIT_CNT", params.getInt("dayIssuLimitCnt"));
		} else {
			funcInfo.set("DAY_ISU_LIMIT_CNT", 0);
		}
		
		funcInfo.set("SEND_DIV_CD", "000");
		funcInfo.set("PIN_AUTH_YN", params.getString("pinAuthYn"));
		funcInfo.set("STAMP_AUTH_YN", params.getString("stampAuthYn"));
		funcInfo.set("CPN_DIV_CD", params.getString("cpnDivCd"));
		funcInfo.set("CPN_VAL_INFO", params.getString("cpnValueInfo"));
		
		
		
		/** 업데이트된 쿠폰정보를 저장한다*/
		try {
			dao.update("marketing-coupon-manage.updateFuncInfo", funcInfo);
		} catch (Exception e) {
			throw new ComBizException("C999");
		}
		
		
		/** 특정 멤버사별 쿠폰 정보리스트를 쿠폰기본정보의 키를 기준으로 가져온다*/

		String funcKey = reqInfo.getString("FUNC_KEY");
		// Stored coupons are listed by the FUNC_KEY taken from reqInfo and then matched against
		// the incoming coupons below.
		List<TAData> cpnList = null;
		try {
			cpnList = dao.selectList("marketing-coupon-manage.selectFuncCpnList", funcKey);
		} catch (Exception e) {
			throw new ComBizException("C999");
		}
		
		List<TAData> coupons = (List<TAData>) params.get("coupons");
		TAData coupon = null;
		TAData cpnInfo = null;
		
		// For each incoming coupon, the first stored row whose CPN_CD equals its code is updated
		// and the search stops. An incoming coupon with no match is skipped, and a stored coupon
		// not sent is left unchanged, so this method never adds or removes coupons. For example,
		// incoming codes A and C against stored A and B update only A.
		for(int i = 0; coupons != null && i < coupons.size(); i++) {
			coupon = coupons.get(i);
			
			for(TAData findCpnInfo : cpnList) {
				if(StringUtils.equals(coupon.getString("code"), findCpnInfo.getString("CPN_CD"))) {
					if(logger.isInfoEnabled()) logger.info("쿠폰정보를 변경합니다. [" + funcKey + "][" + findCpnInfo.getString("CPN_CD") + "]");
					
					// The row from cpnList is changed in place and written back, so columns not
					// set here keep the values read from the database.
					cpnInfo = findCpnInfo;
					
					cpnInfo.set("CPN_NM", coupon.getString("name"));
					cpnInfo.set("CPN_DESC", coupon.getString("cpnDesc"));
					cpnInfo.set("CPN_TYP_CD", "1");
					cpnInfo.set("CPN_DIV_CD", "");
					cpnInfo.set("CPN_USE_YN", "Y");
					cpnInfo.set("CPN_IMG_URL", coupon.getString("imageUrl"));
					cpnInfo.set("CPN_IMG_DTL_URL", coupon.getString("detailImageUrl"));
					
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
					
					/** 업데이트된 세부쿠폰 정보를 저장한다*/
					try {
						dao.update("marketing-coupon-manage.updateCpnInfo", cpnInfo);
					} catch (Exception e) {
						throw new ComBizException("C999");
					}
					
					break;
				}
			}
		}
	}

	/**
	 * Lists requests for the caller's service code and the brandId in params, wrapping DAO errors
	 * as C999.
	 */
	public List<TAData> getRequestList(TAData params, TAData serviceInfo) {
		List<TAData> reqList = null;
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", serviceInfo.getString("service"));
			queryParams.set("BRND_ID", params.getString("brandId"));
			
			reqList = dao.selectList("marketing-coupon-manage.selectFuncReqList", queryParams);
		} catch (Exception e) {
			throw new ComBizException("C999");
		}
		
		return reqList;
	}

	public TAData getRequestInfo(TAData params) {
		TAData reqInfo = null;
		try {
			reqInfo = dao.select("marketing-coupon-manage.selectFuncReqInfo", params.getString("reqNo"));
		} catch (Exception e) {
			throw new ComBizException("C999");
		}
		
		return reqInfo;
	}

	public TAData getFuncInfo(TAData reqInfo) {
		TAData funcInfo = null;
		try {
			funcInfo = dao.select("marketing-coupon-manage.selectFuncInfo", reqInfo);
		} catch (Exception e) {
			throw new ComBizException("C999");
		}
		
		return funcInfo;
	}
	
	/**
	 * Coupon rows of a request, keyed by request number. getCouponList instead reads the stored
	 * coupon rows by FUNC_KEY, using the same query modifyFunc matches against.
	 */
	public List<TAData> getCouponRequestList(String reqNo) {
		List<TAData> cpnList = null;
		try {
			cpnList = dao.selectList("marketing-coupon-manage.selectFuncCpnReqList", reqNo);
		} catch (Exception e) {
			throw new ComBizException("C999");
		}
		
		return cpnList;
	}

	public List<TAData> getCouponList(String funcKey) {
		List<TAData> cpnList = null;
		try {
			cpnList = dao.selectList("marketing-coupon-manage.selectFuncCpnList", funcKey);
		} catch (Exception e) {
			throw new ComBizException("C999");
		}
		
		return cpnList;
	}

	/**
	 * Adds or removes stores for the FUNC_KEY of marketingCouponInfo, depending on params.action A
	 * or D. All store ids are validated before any write, so one blank id rejects the whole call
	 * with nothing written.
	 */
	@Transactional(rollbackFor = Exception.class)
	public void manageMerchants(TAData reqInfo, TAData marketingCouponInfo, TAData params) {
		// 1. 입력값 체크
		if(!(StringUtils.equals(params.getString("action"), "A") || StringUtils.equals(params.getString("action"), "D"))) {
			logger.error("orders-action is incorrect. [" + params.getString("action") + "]");
			throw new BadRequestException("[orders-action]");
		}
		List<TAData> stores = (List<TAData>) params.get("stores");
		for(TAData store : stores) {
			if(StringUtils.isBlank(store.getString("id"))) {
				logger.error("orders-stores-id is empty.");
				throw new BadRequestException("[orders-stores-id]");
			}
		}

		// 2. 상점 등록/해지
		TAData storeInfo = null;
		for(TAData store : stores) {
			// The brand id is the first 11 characters of the store id, so store "ABCDEFGHIJK0001"
			// belongs to brand "ABCDEFGHIJK". A shorter id is returned whole by substring.
			String brandId = StringUtils.substring(store.getString("id"), 0, 11);
			
			storeInfo = new TAData(false);
			storeInfo.set("FUNC_KEY", marketingCouponInfo.getString("FUNC_KEY"));
			storeInfo.set("BRND_ID", brandId);
			
			TAData funcBrandInfo = null;
			try {
				funcBrandInfo = dao.select("marketing-coupon-manage.selectFuncBrndInfo", storeInfo);
			} catch (Exception e) {
				throw new ComBizException("C999");
			}
			// A brand row for this FUNC_KEY is inserted when none is found, for action D as well
			// as A, before the store row is touched.
			if(funcBrandInfo == null || funcBrandInfo.isEmpty()) {
				try {
					dao.insert("marketing-coupon-manage.insertFuncBrndInfo", storeInfo);
				} catch(Exception e) {
					throw new ComBizException("C999");
				}
			}
			
			// MCNT_ID is added only after the brand lookup and insert, so those two statements
			// receive just FUNC_KEY and BRND_ID. The same map then drives the store insert or
			// delete.
			storeInfo.set("MCNT_ID", store.getString("id"));
			
			if(StringUtils.equals(params.getString("action"), "A")) {
				try {
					dao.insert("marketing-coupon-manage.insertFuncMcntInfo", storeInfo);
				} catch(Exception e) {
					throw new ComBizException("C999");
				}
			} else {
				try {
					dao.delete("marketing-coupon-manage.deleteFuncMcntInfo", storeInfo);
				} catch(Exception e) {
					throw new ComBizException("C999");
				}
			}
		}
		
	}

	/**
	 * Lists stores for a FUNC_KEY and registrant id, wrapping DAO errors as C999.
	 */
	public List<TAData> getMerchantList(String funcKey, String regId) {
		List<TAData> mcntList = null;
		
		try {
			TAData params = new TAData(false);
			params.set("FUNC_KEY", funcKey);
			params.set("REG_ID", regId);
			
			mcntList = dao.selectList("marketing-coupon-manage.selectMerchantList", params);
		} catch(Exception e) {
			throw new ComBizException("C999");
		}
		
		return mcntList;
	}
	
	// 마케팅쿠폰 등록
	@Transactional(rollbackFor = Exception.class)
	public String registration(TAData params, TAData serviceInfo, TAData clientInfo) {
		
		// Registers a new marketing coupon with its coupons, brands and stores, links it to the
		// calling agent, and returns the new key. setNullToInitialize(true) is applied to params
		// before any value is read. Unlike the request writers, DAO exceptions here are not
		// wrapped; they propagate to the caller and trigger the rollback.
		params.setNullToInitialize(true);
		
		String funcCd = "FCS";
		
		String agtId = clientInfo.getString("CLIENT_LINK_INFO");
		// The key prefix joins the agent id, the service code and the function code: agent "AG1"
		// with service "S2" gives "AG1S2FCS". selectFuncKey turns that prefix into the key used
		// for every row below.
		String preFuncKey = agtId + serviceInfo.getString("service") + funcCd;
		
		String funcKey = dao.selectString("marketing-coupon-manage.selectFuncKey", preFuncKey);
		
		TAData mcouponInfo = new TAData(false);
		mcouponInfo.set("funcKey", funcKey);
		mcouponInfo.set("svcCd", serviceInfo.getString("service"));
		mcouponInfo.set("funcNm", params.getString("funcName"));
		mcouponInfo.set("statCd", "1");
		mcouponInfo.set("stDt", params.getString("startDate"));
		mcouponInfo.set("enDt", params.getString("endDate"));
		mcouponInfo.set("agtId", agtId);
		mcouponInfo.set("regId", clientInfo.getString("CLIENT_ID"));
		mcouponInfo.set("isuLimitYn", params.getString("issuLimitYn"));
		// Counts are copied with getInt whatever the Y/N flags say, unlike registRequest, which
		// stores 0 when a flag is N.
		mcouponInfo.set("isuLimitCnt", params.getInt("issuLimitCnt"));
		mcouponInfo.set("dayIsuLimitYn", params.getString("dayIssuLimitYn"));
		mcouponInfo.set("dayIsuLimitCnt", params.getInt("dayIssuLimitCnt"));
		mcouponInfo.set("sendDivCd", params.getString("sendDivCd"));
		mcouponInfo.set("pinAuthYn", params.getString("pinAuthYn"));
		mcouponInfo.set("stampAuthYn", params.getString("stampAuthYn"));
		mcouponInfo.set("cpnDivCd", params.getString("cpnDivCd"));
		mcouponInfo.set("cpnValInfo", params.getString("cpnValueInfo"));
		mcouponInfo.set("dupIsuYn", params.getString("dupIsuYn"));
		mcouponInfo.set("dupIsuCnt", params.getInt("dupIsuCnt"));
		
		dao.insert("marketing-coupon-manage.insertMarketingCpnInfo", mcouponInfo);
		
		// 마케팅쿠폰에 속한 쿠폰 등록
		List<TAData> coupons = (List<TAData>) params.get("coupons");
		
		if(coupons != null && coupons.size() > 0) {
			for(TAData coupon : coupons) {
				// A coupon code is fetched from selectCpnCd for each coupon just before its
				// inserts, so each lookup runs after the previous coupon's rows exist.
				String cpnCd = dao.selectString("marketing-coupon-manage.selectCpnCd", funcKey);
				
				TAData couponInfo = new TAData(false);
				couponInfo.set("cpnCd", cpnCd);
				couponInfo.set("cpnNm", coupon.getString("name"));
				couponInfo.set("funcCd", funcCd);
				couponInfo.set("funcKey", funcKey);
				couponInfo.set("isuSeq", 1);
				couponInfo.set("regId", clientInfo.getString("CLIENT_ID"));
				couponInfo.set("cpnTypCd", "1");
				couponInfo.set("cpnDivCd", params.getString("cpnDivCd"));
				couponInfo.set("cpnUseYn", "Y");
				couponInfo.set("cpnDesc", coupon.getString("cpnDesc"));
				couponInfo.set("cpnImgUrl", coupon.getString("imageUrl"));
				couponInfo.set("cpnImgDtlUrl", coupon.getString("detailImageUrl"));
				couponInfo.set("cpnOnImgUrl", "");
				couponInfo.set("cpnOffImgUrl", "");
				// Each coupon's issue window comes from the top-level startDate and endDate with
				// fixed start and end times. The coupon's own issueStartDate and related fields
				// are not used here.
				couponInfo.set("isuStDt", params.getString("startDate"));
				couponInfo.set("isuStTm", "000000");
				couponInfo.set("isuEnDt", params.getString("endDate"));
				couponInfo.set("isuEnTm", "235959");
				couponInfo.set("expDayCalcDivCd", coupon.getString("validType"));
				couponInfo.set("dsnExpDt", coupon.getString("validDate"));
				couponInfo.set("dsnExpTm", coupon.getString("validTime"));
				couponInfo.set("expDayCalcVal", coupon.getInt("validDay"));
				
				// The same couponInfo map feeds both inserts: the coupon row and its issue link to
				// funcKey.
				dao.insert("marketing-coupon-manage.insertCpnInfo", couponInfo);
				
				dao.insert("marketing-coupon-manage.insertMarketingCpnIsuInfo", couponInfo);
			}
		}
		
		// 마케팅쿠폰에 속한 상점 및 브랜드 등록
		List<TAData> brands = (List<TAData>) params.get("brands");
		
		if(brands != null && brands.size() > 0) {
			// Brands get seqNo from list position starting at 1 and status "1". Each listed store
			// is linked with both funcKey and its brand's id.
			for(int i = 0; i < brands.size(); i++) {
				TAData brand = brands.get(i);
				String brandId = brand.getString("id");
				String mcntDivCd = brand.getString("mcntDivCd");
				
				TAData funcBrandInfo = new TAData(false);
				funcBrandInfo.set("funcKey", funcKey);
				funcBrandInfo.set("brndId", brandId);
				funcBrandInfo.set("seqNo", (i+1));
				funcBrandInfo.set("brndStatCd", "1");
				funcBrandInfo.set("mcntDivCd", mcntDivCd);
				
				dao.insert("marketing-coupon-manage.insertMarketingCpnBrndInfo", funcBrandInfo);
				
				List<TAData> stores = (List<TAData>) brand.get("stores");
				
				if(stores != null && stores.size() > 0) {
					for(TAData store : stores) {
						String storeId = store.getString("id");
						
						TAData funcMerchantInfo = new TAData(false);
						funcMerchantInfo.set("funcKey", funcKey);
						funcMerchantInfo.set("brndId", brandId);
						funcMerchantInfo.set("mcntId", storeId);
						
						dao.insert("marketing-coupon-manage.insertMarketingCpnMcntInfo", funcMerchantInfo);
					}
				}
			}
		}
		
		// 연동에이전트와 마케팅쿠폰키를 연관시켜주는 설정
		TAData agtFuncInfo = new TAData(false);
		agtFuncInfo.set("agtId", agtId);
		agtFuncInfo.set("svcCd", serviceInfo.getString("service"));
		agtFuncInfo.set("funcCd", funcCd);
		agtFuncInfo.set("funcKey", funcKey);
		
		// The agent, service, function code and key are linked last, so a failure here also rolls
		// back every row inserted above.
		dao.insert("marketing-coupon-manage.insertAgtFuncInfo", agtFuncInfo);

		return funcKey;
	}
	
	// 마케팅쿠폰 수정
	@Transactional(rollbackFor = Exception.class)
	public void modification(TAData params, TAData serviceInfo, TAData clientInfo) {
		// Updates the marketing coupon named by params.couponId and reconciles its coupon list.
		// Listed coupons are inserted or updated, then stored coupons absent from the request are
		// unlinked. Brands and stores are left untouched; brandAndStore rewrites those.
		params.setNullToInitialize(true);
		
		String funcCd = "FCS";
		String funcKey = params.getString("couponId");
		
		TAData mcouponInfo = dao.select("marketing-coupon-manage.selectMarketingCpnInfo", funcKey);
		
		mcouponInfo.set("FUNC_NM", params.getString("funcName"));
		mcouponInfo.set("ST_DT", params.getString("startDate"));
		mcouponInfo.set("EN_DT", params.getString("endDate"));
		mcouponInfo.set("ISU_LIMIT_YN", params.getString("issuLimitYn"));
		mcouponInfo.set("ISU_LIMIT_CNT", params.getInt("issuLimitCnt"));
		mcouponInfo.set("DAY_ISU_LIMIT_YN", params.getString("dayIssuLimitYn"));
		mcouponInfo.set("DAY_ISU_LIMIT_CNT", params.getInt("dayIssuLimitCnt"));
		mcouponInfo.set("SEND_DIV_CD", params.getString("sendDivCd"));
		mcouponInfo.set("PIN_AUTH_YN", params.getString("pinAuthYn"));
		mcouponInfo.set("STAMP_AUTH_YN", params.getString("stampAuthYn"));
		mcouponInfo.set("CPN_DIV_CD", params.getString("cpnDivCd"));
		mcouponInfo.set("CPN_VAL_INFO", params.getString("cpnValueInfo"));
		mcouponInfo.set("DUP_ISU_YN", params.getString("dupIsuYn"));
		mcouponInfo.set("DUP_ISU_CNT", params.getInt("dupIsuCnt"));
		
		// The loaded row, now overwritten with the request values, is saved with the
		// updateMarketingCpnInfo statement through dao.insert.
		dao.insert("marketing-coupon-manage.updateMarketingCpnInfo", mcouponInfo);
		
		// 마케팅쿠폰에 속한 쿠폰 등록/수정
		List<TAData> coupons = (List<TAData>) params.get("coupons");
		
		if(coupons != null && coupons.size() > 0) {
			for(TAData coupon : coupons) {
				boolean regYn = false;
				String cpnCd = coupon.getString("cpnCd");
				
				// A coupon with no code, or with the marker "NEW", gets a fresh code and is
				// inserted. The code is written back into the request coupon so the removal pass
				// below sees it and keeps it. Any other code is treated as existing and updated
				// through updateCpnInfo2.
				if(StringUtils.isBlank(cpnCd) || StringUtils.equals(cpnCd, "NEW")) {
					cpnCd = dao.selectString("marketing-coupon-manage.selectCpnCd", funcKey);
					coupon.set("cpnCd", cpnCd);
					regYn = true;
				}
				
				TAData couponInfo = new TAData(false);
				couponInfo.set("cpnCd", cpnCd);
				couponInfo.set("cpnNm", coupon.getString("name"));
				couponInfo.set("funcCd", funcCd);
				couponInfo.set("funcKey", funcKey);
				couponInfo.set("isuSeq", 1);
				couponInfo.set("regId", clientInfo.getString("CLIENT_ID"));
				couponInfo.set("cpnTypCd", "1");
				couponInfo.set("cpnDivCd", params.getString("cpnDivCd"));
				couponInfo.set("cpnUseYn", "Y");
				couponInfo.set("cpnDesc", coupon.getString("cpnDesc"));
				couponInfo.set("cpnImgUrl", coupon.getString("imageUrl"));
				couponInfo.set("cpnImgDtlUrl", coupon.getString("detailImageUrl"));
				couponInfo.set("cpnOnImgUrl", "");
				couponInfo.set("cpnOffImgUrl", "");
				couponInfo.set("isuStDt", params.getString("startDate"));
				couponInfo.set("isuStTm", "000000");
				couponInfo.set("isuEnDt", params.getString("endDate"));
				couponInfo.set("isuEnTm", "235959");
				couponInfo.set("expDayCalcDivCd", coupon.getString("validType"));
				couponInfo.set("dsnExpDt", coupon.getString("validDate"));
				couponInfo.set("dsnExpTm", coupon.getString("validTime"));
				couponInfo.set("expDayCalcVal", coupon.getInt("validDay"));
				
				if(regYn) {
					dao.insert("marketing-coupon-manage.insertCpnInfo", couponInfo);
					dao.insert("marketing-coupon-manage.insertMarketingCpnIsuInfo", couponInfo);
				} else {
					dao.update("marketing-coupon-manage.updateCpnInfo2", couponInfo);
				}
			}
		}
		
		// 마케팅쿠폰에 등록된 쿠폰 목록 조회
		List<TAData> funcCpnIsuList = dao.selectList("marketing-coupon-manage.selectMarketingCpnIsuInfo", funcKey);
		
		// Removal pass: each stored coupon whose code matches no request coupon has its issue link
		// deleted for this funcKey. For example, stored A, B and C against a request of A and NEW
		// removes B and C and keeps A and the new code.
		if(funcCpnIsuList != null && funcCpnIsuList.size() > 0) {
			for(TAData beforeCpnIsuInfo : funcCpnIsuList) {
				boolean removeCpn = true;
				
				if(coupons != null && coupons.size() > 0) {
					for(TAData coupon : coupons) {
						// A stored coupon survives only if its CPN_CD equals a cpnCd of this request,
						// including the codes generated above for new coupons. With no coupons in the
						// request, every listed coupon is deleted.
						if(StringUtils.equals(beforeCpnIsuInfo.getString("CPN_CD"), coupon.getString("cpnCd"))) {
							removeCpn = false;
							break;
						}
					}
				}
				
				// 요청된 쿠폰정보에 없는 기존 쿠폰인 경우 삭제처리
				if(removeCpn) {
					TAData removeCpnInfo = new TAData(false);
					removeCpnInfo.set("funcKey", funcKey);
					removeCpnInfo.set("cpnCd", beforeCpnIsuInfo.getString("CPN_CD"));
					
					dao.delete("marketing-coupon-manage.deleteMarketingCpnIsuInfo", removeCpnInfo);
				}
			}
		}
	}
	
	// 마케팅쿠폰 기본정보
	public TAData getInformation(String funcKey) {
		// Reads the marketing coupon row by key, the same query modification loads before
		// updating.
		return dao.select("marketing-coupon-manage.selectMarketingCpnInfo", funcKey);
	}
	
	// 마케팅쿠폰과 연결된 쿠폰정보
	public List<TAData> getCoupons(String funcKey) {
		
		// Lists the coupon issue rows for a key, the same list modification reconciles against.
		return dao.selectList("marketing-coupon-manage.selectMarketingCpnIsuInfo", funcKey);
	}
	
	// 마케팅쿠폰과 연결된 브랜드&상점
	public List<TAData> getBrands(String funcKey) {
		// Loads the brands for the key, then runs one store query per brand with the brand row
		// itself as the parameter, so three brands cost four queries. Stores are attached under
		// "stores", the shape that brandAndStore and checkBrandsAndStoresParameters read.
		List<TAData> brandList = dao.selectList("marketing-coupon-manage.selectMarketingCpnBrandInfo", funcKey);
		
		if(brandList != null && brandList.size() > 0) {
			for(TAData brandInfo : brandList) {
				List<TAData> storeList = dao.selectList("marketing-coupon-manage.selectMarketingCpnStoreInfo", brandInfo);
				
				brandInfo.set("stores", storeList);
			}
		}
		
		return brandList;
	}
	
	// 마케팅쿠폰 브랜드 & 지점 등록
	@Transactional(rollbackFor = Exception.class)
	public void brandAndStore(TAData params) {
		/**마케팅쿠폰 키*/
		String funcKey = params.getString("couponId");

		/**기존 마케팅쿠폰 브랜드정보 및 상점정보 삭제*/
		TAData removeInfo = new TAData(false);
		// Replaces all brand and store links for couponId. Both tables are cleared first and then
		// rebuilt from params.brands, so seqNo starts again at 1. An absent or empty brands list
		// leaves the coupon with no brands or stores.
		removeInfo.set("funcKey", funcKey);
		dao.delete("marketing-coupon-manage.deleteMarketingCpnBrndInfo", removeInfo);
		dao.delete("marketing-coupon-manage.deleteMarketingCpnMcntInfo", removeInfo);
		
		/**마케팅쿠폰과 연결된 브랜드 및 상점등록*/
		List<TAData> brands = (List<TAData>) params.get("brands");
		
		if(brands != null && brands.size() > 0) {
			// Each brand gets seqNo from list position starting at 1 and status "1". Every store
			// is linked with funcKey and its brand's id, as in registration.
			for(int i = 0; i < brands.size(); i++) {
				TAData brand = brands.get(i);
				
				String brandId = brand.getString("id");
				String mcntDivCd = brand.getString("mcntDivCd");
				
				TAData funcBrandInfo = new TAData(false);
				funcBrandInfo.set("funcKey", funcKey);
				funcBrandInfo.set("brndId", brandId);
				funcBrandInfo.set("seqNo", (i+1));
				funcBrandInfo.set("brndStatCd", "1");
				funcBrandInfo.set("mcntDivCd", mcntDivCd);
				
				dao.insert("marketing-coupon-manage.insertMarketingCpnBrndInfo", funcBrandInfo);
				
				List<TAData> stores = (List<TAData>) brand.get("stores");
				
				if(stores != null && stores.size() > 0) {
					for(TAData store : stores) {
						String storeId = store.getString("id");
						
						TAData funcMerchantInfo = new TAData(false);
						funcMerchantInfo.set("funcKey", funcKey);
						funcMerchantInfo.set("brndId", brandId);
						funcMerchantInfo.set("mcntId", storeId);
						
						dao.insert("marketing-coupon-manage.insertMarketingCpnMcntInfo", funcMerchantInfo);
					}
				}
			}
		}
	}
}
