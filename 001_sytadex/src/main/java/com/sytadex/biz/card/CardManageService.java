/*
 * Validates stamp-card registration and edit requests, stores them as request rows with their
 * coupon and stamp rows, edits request rows and issued cards, and reads card, coupon, merchant and
 * user data through one shared CommonDao. A caller runs checkStampCardRequest first, with type 1
 * for a new request and type 2 for an edit. It then calls registStampCardRequest or
 * modifyStampCardRequest, or modifyStampCard for an issued card. These write methods rely on
 * fields the check has vetted, such as dayAccuCount being numeric before it is read as an int.
 * Both request paths pass coupons to registNewCoupons, which also adds a CPI coupon at sequence 0
 * when collection is on with instant benefit. Outside the check method, every DAO failure becomes
 * ComBizException("C999"), and the three write methods are declared to roll back on any exception.
 */
package com.sytadex.biz.card;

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

/**
 * CardManageSVC 영역의 Service 클래스이다.
 */
@Service("cardManageService")
public class CardManageService {

	/** logger */
	private static final Logger logger = LoggerFactory.getLogger(CardManageService.class);
	
	/** DB Access Object */
	@Resource(name="commonDao")
	private CommonDao dao;
	
	
	/**
	 * 카드 등록(업데이트) 요청에 포함된 내용들을 체크한다.<br>
	 * @param checkType 등록과 수정 시 체크는 다르다. 카드 등록은 1, 카드 수정은 2
	 * @param serviceInfo 서비스 정보
	 */
	public void checkStampCardRequest(int checkType, TAData params, TAData serviceInfo, TAData reqInfo) {
		
		/**************************************************/
		// 카드유형
		/**************************************************/
		String cardType = params.getString("cardType");
		// Only "1" and "2" are accepted. Type 1 is later stored as INTEG_OP_YN "Y" and type 2 as
		// "N", and only type 2 needs a merchant. A null or missing cardType fails here, because
		// StringUtils.equals(null, "1") is false.
		if(!StringUtils.equals(cardType, "1")
				&& !StringUtils.equals(cardType, "2")) {
			logger.error("Invalid cardType. [" + cardType + "]");
			// Structural fields fail with BadRequestException carrying the bracketed field name,
			// while content fields fail with ComBizException codes WS00 to WS52, numbered in the
			// order of the checks.
			throw new BadRequestException("[cardType]");
		}
		
		/**************************************************/
		// 브랜드ID
		/**************************************************/
		if(StringUtils.isBlank(params.getString("brandId"))) {
			logger.error("brandId is empty.");
			throw new ComBizException("WS00");
		}
		
		/**************************************************/
		// 매장ID
		/**************************************************/
		if(checkType == 1) {
			// merchantId is required only when registering a type 2 card. On an edit the stored
			// request already holds the merchant, so only the request number is needed to find it.
			if(StringUtils.equals(cardType, "2")
					&& StringUtils.isBlank(params.getString("merchantId"))) {
				logger.error("merchantId is empty.");
				throw new BadRequestException("[merchantId]");
			}
		} else {
			// For any checkType other than 1, reqNo must be present, because
			// modifyStampCardRequest loads and rewrites the stored request by this key.
			if(StringUtils.isBlank(params.getString("reqNo"))) {
				logger.error("reqNo is empty.");
				throw new BadRequestException("[reqNo]");
			}
		}
		
		/**************************************************/
		// 카드명
		/**************************************************/
		if(StringUtils.isBlank(params.getString("cardName"))) {
			logger.error("cardName is empty.");
			throw new ComBizException("WS01");
		}
		
		
		/**************************************************/
		// 카드유효기간유형
		/**************************************************/
		String cardValidType = StringUtils.trimToEmpty(params.getString("cardValidType"));
		// The value is trimmed, so " 1 " passes, and a null value becomes "" and fails. The
		// register and modify methods trim the same way before storing EXP_DIV_CD.
		if(!StringUtils.equals(cardValidType, "0")
				&& !StringUtils.equals(cardValidType, "1")
				&& !StringUtils.equals(cardValidType, "2")
				&& !StringUtils.equals(cardValidType, "3")
				&& !StringUtils.equals(cardValidType, "4")
				&& !StringUtils.equals(cardValidType, "5")) {
			logger.error("Invalid cardValidType. [" + cardValidType + "]");
			throw new ComBizException("WS02");
		}
		
		// Type 1 is a fixed expiry date and time, types 2 to 5 need a day count in cardValidDay,
		// and type 0 needs nothing further.
		if(StringUtils.equals(cardValidType, "1")) {
			// 카드만료일자
			if(StringUtils.isBlank(params.getString("cardValidDate"))) {
				logger.error("cardValidDate is empty.");
				throw new ComBizException("WS03");
			}
			// Only a ParseException marks the value invalid. The parsed Date is discarded, so this
			// is a format check only; the elapsed check below parses the joined string again.
			SimpleDateFormat sdfd = new SimpleDateFormat("yyyyMMdd");
			try{
				sdfd.parse(params.getString("cardValidDate"));
			}catch(ParseException e){
				logger.error("invalid cardValidDate. [" + params.getString("cardValidDate") + "]");
				throw new ComBizException("WS04");
			}
			
			// 카드만료시간
			if(StringUtils.isBlank(params.getString("cardValidTime"))) {
				logger.error("cardValidTime is empty.");
				throw new ComBizException("WS05");
			}
			// Card expiry time uses the four-digit HHmm pattern, while every coupon time in this
			// method uses the six-digit HHmmss pattern.
			SimpleDateFormat sdft = new SimpleDateFormat("HHmm");
			try{
				sdft.parse(params.getString("cardValidTime"));
			}catch(ParseException e){
				logger.error("invalid cardValidTime. [" + params.getString("cardValidTime") + "]");
				throw new ComBizException("WS06");
			}
			
			// The 8-digit date and 4-digit time are joined into one 12-character value read as
			// yyyyMMddHHmm. A value that DateUtil reports as already elapsed is rejected, so a new
			// fixed expiry must lie in the future.
			if(DateUtil.isElapsedDateTime(params.getString("cardValidDate") + params.getString("cardValidTime"), "yyyyMMddHHmm")) {
				logger.error("invalid cardValidDate or cardValidTime. [" + params.getString("cardValidDate") + params.getString("cardValidTime") + "]");
				throw new ComBizException("WS07");
			}
		} else if(!StringUtils.equals(cardValidType, "0")) {
			// 카드만료기간(일)
			if(StringUtils.isBlank(params.getString("cardValidDay"))) {
				logger.error("cardValidDay is empty.");
				throw new ComBizException("WS08");
			}
			// isNumeric accepts digits only, so "-1", "1.5" and " 7" fail. The blank check above
			// matters because commons-lang isNumeric treats an empty string as numeric.
			if(!StringUtils.isNumeric(params.getString("cardValidDay"))) {
				logger.error("invalid cardValidDay. [" + params.getString("cardValidDay") + "]");
				throw new ComBizException("WS09");
			}
		}
		
		/**************************************************/
		// 스탬프총개수
		/**************************************************/
		if(StringUtils.isBlank(params.getString("count"))) {
			logger.error("count is empty.");
			throw new ComBizException("WS10");
		}
		// "0" passes both checks. registStampCardRequest stores the count as the raw string in
		// STAMP_ALL_CNT.
		if(!StringUtils.isNumeric(params.getString("count"))) {
			logger.error("invalid count. [" + params.getString("count") + "]");
			throw new ComBizException("WS11");
		}
		
		/**************************************************/
		// 일일적립제한여부
		/**************************************************/
		String dayAccuLimitYn = params.getString("dayAccuLimitYn");
		// This flag is not trimmed here, so " Y" fails, even though the write methods trim it
		// before comparing.
		if(!StringUtils.equals(dayAccuLimitYn, "Y")
				&& !StringUtils.equals(dayAccuLimitYn, "N")) {
			logger.error("Invalid dayAccuLimitYn. [" + dayAccuLimitYn + "]");
			throw new ComBizException("WS12");
		}
		
		// dayAccuCount is checked only when the limit is on. This is what makes
		// params.getInt("dayAccuCount") in the write methods safe, since they read it only in the
		// same "Y" case.
		if(StringUtils.equals(dayAccuLimitYn, "Y")) {
			if(StringUtils.isBlank(params.getString("dayAccuCount"))) {
				logger.error("dayAccuCount is empty.");
				throw new ComBizException("WS13");
			}
			if(!StringUtils.isNumeric(params.getString("dayAccuCount"))) {
				logger.error("invalid dayAccuCount. [" + params.getString("dayAccuCount") + "]");
				throw new ComBizException("WS14");
			}
		}
		
		/**************************************************/
		// 개인정보수집여부
		/**************************************************/
		String cpiYn = params.getString("cpiYn");
		// cpiYn must be exactly "Y" or "N". Everything in the block below applies only when
		// collection is on.
		if(!StringUtils.equals(cpiYn, "Y")
				&& !StringUtils.equals(cpiYn, "N")) {
			logger.error("Invalid cpiYn. [" + cpiYn + "]");
			throw new ComBizException("WS15");
		}
		
		if(StringUtils.equals(cpiYn, "Y")) {
			
			/**************************************************/
			// 수집항목
			/**************************************************/
			String cpiCd = params.getString("cpiCd");
			// The collected item code must be 1 to 4. It is copied unchanged into CPI_CD by every
			// write method.
			if(!StringUtils.equals(cpiCd, "1")
					&& !StringUtils.equals(cpiCd, "2")
					&& !StringUtils.equals(cpiCd, "3")
					&& !StringUtils.equals(cpiCd, "4")) {
				logger.error("Invalid cpiCd. [" + cpiCd + "]");
				throw new BadRequestException("[cpiCd]");
			}
			
			/**************************************************/
			// 개인정보혜택
			/**************************************************/
			// 0:Empty 1:Instant 2:Timed
			String cpiBenefitCd = params.getString("cpiBenefitCd");
			// Benefit 1 requires the coupon fields checked below. Benefit 2 requires only
			// cpiAccuCnt, and benefit 0 requires nothing more.
			if(!StringUtils.equals(cpiBenefitCd, "0")
					&& !StringUtils.equals(cpiBenefitCd, "1")
					&& !StringUtils.equals(cpiBenefitCd, "2")) {
				logger.error("Invalid cpiBenefitCd. [" + cpiBenefitCd + "]");
				throw new ComBizException("WS16");
			}
			
			if(StringUtils.equals(cpiBenefitCd, "1")) {
				
				if(StringUtils.isBlank(params.getString("cpiCpnNm"))) {
					logger.error("cpiCpnNm is empty.");
					throw new ComBizException("WS17");
				}
				if(StringUtils.isBlank(params.getString("cpiCpnImgUrl"))) {
					logger.error("cpiCpnImgUrl is empty.");
					throw new ComBizException("WS18");
				}
				if(StringUtils.isBlank(params.getString("cpiCpnImgDtlUrl"))) {
					logger.error("cpiCpnImgDtlUrl is empty.");
					throw new ComBizException("WS19");
				}
				// These two formats are reused for every CPI coupon date and time check in this
				// branch, including the limit date and time further down.
				SimpleDateFormat sdfd = new SimpleDateFormat("yyyyMMdd");
				SimpleDateFormat sdft = new SimpleDateFormat("HHmmss");
				// Each issue-window field is optional and checked only when present.
				// registNewCoupons substitutes a default window only when the start date is blank.
				if(StringUtils.isNotBlank(params.getString("cpiCpnIssueStartDate"))) {
					try{
						sdfd.parse(params.getString("cpiCpnIssueStartDate"));
					}catch(ParseException e){
						logger.error("invalid cpiCpnIssueStartDate. [" + params.getString("cpiCpnIssueStartDate") + "]");
						throw new ComBizException("WS20");
					}
				}
				if(StringUtils.isNotBlank(params.getString("cpiCpnIssueStartTime"))) {
					try{
						sdft.parse(params.getString("cpiCpnIssueStartTime"));
					}catch(ParseException e){
						logger.error("invalid cpiCpnIssueStartTime. [" + params.getString("cpiCpnIssueStartTime") + "]");
						throw new ComBizException("WS21");
					}
				}
				if(StringUtils.isNotBlank(params.getString("cpiCpnIssueEndDate"))) {
					try{
						sdfd.parse(params.getString("cpiCpnIssueEndDate"));
					}catch(ParseException e){
						logger.error("invalid cpiCpnIssueEndDate. [" + params.getString("cpiCpnIssueEndDate") + "]");
						throw new ComBizException("WS22");
					}
				}
				if(StringUtils.isNotBlank(params.getString("cpiCpnIssueEndTime"))) {
					try{
						sdft.parse(params.getString("cpiCpnIssueEndTime"));
					}catch(ParseException e){
						logger.error("invalid cpiCpnIssueEndTime. [" + params.getString("cpiCpnIssueEndTime") + "]");
						throw new ComBizException("WS23");
					}
				}
				
				/**************************************************/
				// 개인정보쿠폰유효기간유형
				/**************************************************/
				String cpiCpnValidType = StringUtils.trimToEmpty(params.getString("cpiCpnValidType"));
				// The CPI coupon accepts expiry types 0 to 3 only; types 4 and 5 are allowed for
				// the card itself but not here.
				if(!StringUtils.equals(cpiCpnValidType, "0")
						&& !StringUtils.equals(cpiCpnValidType, "1")
						&& !StringUtils.equals(cpiCpnValidType, "2")
						&& !StringUtils.equals(cpiCpnValidType, "3")) {
					logger.error("Invalid cpiCpnValidType. [" + cpiCpnValidType + "]");
					throw new ComBizException("WS24");
				}
				
				// Type 1 needs a fixed limit date and a six-digit time, types 2 and 3 need a day
				// count in cpiCpnLimitDays, and type 0 needs nothing.
				if(StringUtils.equals(cpiCpnValidType, "1")) {
					// 쿠폰만료일자
					if(StringUtils.isBlank(params.getString("cpiCpnLimitDate"))) {
						logger.error("cpiCpnLimitDate is empty.");
						throw new ComBizException("WS25");
					}
					try{
						sdfd.parse(params.getString("cpiCpnLimitDate"));
					}catch(ParseException e){
						logger.error("invalid cpiCpnLimitDate. [" + params.getString("cpiCpnLimitDate") + "]");
						throw new ComBizException("WS26");
					}
					
					// 쿠폰만료시간
					if(StringUtils.isBlank(params.getString("cpiCpnLimitTime"))) {
						logger.error("cpiCpnLimitTime is empty.");
						throw new ComBizException("WS27");
					}
					try{
						sdft.parse(params.getString("cpiCpnLimitTime"));
					}catch(ParseException e){
						logger.error("invalid cpiCpnLimitTime. [" + params.getString("cpiCpnLimitTime") + "]");
						throw new ComBizException("WS28");
					}
					
					// 수정 요청이고 기존 요청정보에 개인정보혜택 쿠폰이 있는 경우,
					// 쿠폰만료일시가 변경되지 않았으면 지난 일시라도 에러처리하지 않는다.
					boolean limitDateCheck = true;
					// On an edit whose stored request already had a CPI instant coupon, the stored
					// coupon is fetched for comparison. STAT_CD "1" means the request is still
					// pending, so the coupon is read from the request coupon rows by reqNo;
					// otherwise the coupon of the issued card is read by FUNC_KEY. For checkType 1
					// the condition short-circuits, so reqInfo may be null then.
					if(checkType == 2 && StringUtils.equals(reqInfo.getString("CPI_YN"), "Y") && StringUtils.equals(reqInfo.getString("CPI_BENEFIT_CD"), "1")) {
						TAData cpiCpnInfo = null;
						
						if(StringUtils.equals(reqInfo.getString("STAT_CD"), "1")) {
							// 등록요청 쿠폰상세 조회
							cpiCpnInfo = dao.select("card-manage.selectStampCardCpnReqListByCPI", params.getString("reqNo"));
						} else {
							// 카드 쿠폰상세 조회
							cpiCpnInfo = dao.select("card-manage.selectStampCardCpnListByCPI", reqInfo.getString("FUNC_KEY"));
						}
						
						// Date and time are compared as strings. Only when both match the stored
						// DSN_EXP_DT and DSN_EXP_TM is the elapsed check skipped, so an edit that
						// keeps a past expiry still passes.
						if(StringUtils.equals(cpiCpnInfo.getString("DSN_EXP_DT"), params.getString("cpiCpnLimitDate"))
								&& StringUtils.equals(cpiCpnInfo.getString("DSN_EXP_TM"), params.getString("cpiCpnLimitTime"))) {
							limitDateCheck = false;
						}
					}
					
					// A new or changed limit is joined into a 14-character yyyyMMddHHmmss value
					// and rejected with WS29 when DateUtil reports it as elapsed.
					if(limitDateCheck
							&& DateUtil.isElapsedDateTime(params.getString("cpiCpnLimitDate") + params.getString("cpiCpnLimitTime"), "yyyyMMddHHmmss")) {
						logger.error("invalid cpiCpnLimitDate or cpiCpnLimitTime. [" + params.getString("cpiCpnLimitDate") + params.getString("cpiCpnLimitTime") + "]");
						throw new ComBizException("WS29");
					}
					
				} else if(!StringUtils.equals(cpiCpnValidType, "0")) {
					// 쿠폰만료기간(일)
					if(StringUtils.isBlank(params.getString("cpiCpnLimitDays"))) {
						logger.error("cpiCpnLimitDays is empty.");
						throw new ComBizException("WS30");
					}
					if(!StringUtils.isNumeric(params.getString("cpiCpnLimitDays"))) {
						logger.error("invalid cpiCpnLimitDays. [" + params.getString("cpiCpnLimitDays") + "]");
						throw new ComBizException("WS31");
					}
				}
				
			} else if(StringUtils.equals(cpiBenefitCd, "2")) {
				
				// The timed benefit needs a non-negative digit string, stored unchanged in
				// CPI_ACCU_CNT.
				if(StringUtils.isBlank(params.getString("cpiAccuCnt"))) {
					logger.error("cpiAccuCnt is empty.");
					throw new ComBizException("WS32");
				}
				if(!StringUtils.isNumeric(params.getString("cpiAccuCnt"))) {
					logger.error("invalid cpiAccuCnt. [" + params.getString("cpiAccuCnt") + "]");
					throw new ComBizException("WS33");
				}
			}
		}
		
		/**************************************************/
		// 요청ID
		/**************************************************/
		if(StringUtils.isBlank(params.getString("reqId"))) {
			// reqId is required for both check types and is written to REQ_ID by both request
			// writers.
			logger.error("reqId is empty.");
			throw new BadRequestException("[reqId]");
		}
		
		/**************************************************/
		// 템플릿번호
		/**************************************************/
		if(StringUtils.isBlank(params.getString("tmplNo"))) {
			logger.error("tmplNo is empty.");
			throw new ComBizException("WS34");
		}
		
		/**************************************************/
		// 커스텀 쿠폰 List
		/**************************************************/
		List<TAData> coupons = null;
		
		// coupons is optional. When present, it is cast unchecked to a list of TAData, so an
		// element of another type fails with ClassCastException when it is read below.
		Object obj = params.get("coupons");
		if(obj != null)
			coupons = (List<TAData>) params.get("coupons");
		
		// A null or empty list skips all coupon checks, and registNewCoupons then inserts no
		// custom coupons.
		if(coupons != null && coupons.size() > 0) {
			for (int i = 0; i < coupons.size(); i++) {
				
				TAData coupon = coupons.get(i);
				
				/**************************************************/
				// 쿠폰명
				/**************************************************/
				if(StringUtils.isBlank(coupon.getString("name"))) {
					logger.error("coupons-name is empty.");
					throw new ComBizException("WS35");
				}
				
				/**************************************************/
				// 쿠폰순번
				/**************************************************/
				if(StringUtils.isBlank(coupon.getString("position"))) {
					logger.error("coupons-position is empty.");
					throw new ComBizException("WS36");
				}
				// The position must be digits because modifyStampCard matches coupons with
				// getInt("position") against ISU_SEQ.
				if(!StringUtils.isNumeric(coupon.getString("position"))) {
					logger.error("invalid coupons-position. [" + coupon.getString("position") + "]");
					throw new ComBizException("WS37");
				}
				
				/**************************************************/
				// 쿠폰타입코드
				/**************************************************/
				String typCd = coupon.getString("typCd");
				// The coupon type must be 1 to 4. It is trimmed before it is stored as CPN_TYP_CD.
				if(!StringUtils.equals(typCd, "1")
						&& !StringUtils.equals(typCd, "2")
						&& !StringUtils.equals(typCd, "3")
						&& !StringUtils.equals(typCd, "4")) {
					logger.error("Invalid coupons-typCd. [" + typCd + "]");
					throw new ComBizException("WS38");
				}
				
				/**************************************************/
				// 쿠폰목록이미지URL
				if(StringUtils.isBlank(coupon.getString("imageUrl"))) {
					logger.error("coupons-imageUrl is empty.");
					throw new ComBizException("WS39");
				}
				
				/**************************************************/
				// 쿠폰상세이미지URL
				/**************************************************/
				if(StringUtils.isBlank(coupon.getString("detailImageUrl"))) {
					logger.error("coupons-detailImageUrl is empty.");
					throw new ComBizException("WS40");
				}
				
				// The formats are created for each coupon. Dates use yyyyMMdd and times use the
				// six-digit HHmmss.
				SimpleDateFormat sdfd = new SimpleDateFormat("yyyyMMdd");
				SimpleDateFormat sdft = new SimpleDateFormat("HHmmss");
				/**************************************************/
				// 쿠폰발급시작일시
				/**************************************************/
				
				if(StringUtils.isNotBlank(coupon.getString("issueStartDate"))) {
					try{
						sdfd.parse(coupon.getString("issueStartDate"));
					}catch(ParseException e){
						logger.error("invalid coupons-issueStartDate. [" + coupon.getString("issueStartDate") + "]");
						throw new ComBizException("WS41");
					}
				}
				
				if(StringUtils.isNotBlank(coupon.getString("issueStartTime"))) {
					try{
						sdft.parse(coupon.getString("issueStartTime"));
					}catch(ParseException e){
						logger.error("invalid coupons-issueStartTime. [" + coupon.getString("issueStartTime") + "]");
						throw new ComBizException("WS42");
					}
				}
				
				/**************************************************/
				// 쿠폰발급종료일시
				/**************************************************/
				if(StringUtils.isNotBlank(coupon.getString("issueEndDate"))) {
					try{
						sdfd.parse(coupon.getString("issueEndDate"));
					}catch(ParseException e){
						logger.error("invalid coupons-issueEndDate. [" + coupon.getString("issueEndDate") + "]");
						throw new ComBizException("WS43");
					}
				}
				
				if(StringUtils.isNotBlank(coupon.getString("issueEndTime"))) {
					try{
						sdft.parse(coupon.getString("issueEndTime"));
					}catch(ParseException e){
						logger.error("invalid coupons-issueEndTime. [" + coupon.getString("issueEndTime") + "]");
						throw new ComBizException("WS44");
					}
				}
				
				/**************************************************/
				// 쿠폰유효기간유형
				/**************************************************/
				if(StringUtils.isEmpty(StringUtils.trimToEmpty(coupon.getString("validType")))) {
					// A blank validType is written back into the caller's coupon as "2". This
					// changes the data that registNewCoupons and modifyStampCard later store, and
					// it means such a coupon must then supply validDay.
					coupon.set("validType", "2");
				}
				String validType = StringUtils.trimToEmpty(coupon.getString("validType"));
				if(!StringUtils.equals(validType, "0")
						&& !StringUtils.equals(validType, "1")
						&& !StringUtils.equals(validType, "2")
						&& !StringUtils.equals(validType, "3")) {
					logger.error("Invalid coupons-validType. [" + validType + "]");
					throw new ComBizException("WS45");
				}
				
				// This follows the same split as the card expiry. Type 1 needs a date, a time and
				// a future combined value; types 2 and 3 need validDay; type 0 needs nothing.
				if(StringUtils.equals(validType, "1")) {
					// 쿠폰만료일자
					if(StringUtils.isBlank(coupon.getString("validDate"))) {
						logger.error("coupons-validDate is empty.");
						throw new ComBizException("WS46");
					}
					try{
						sdfd.parse(coupon.getString("validDate"));
					}catch(ParseException e){
						logger.error("invalid coupons-validDate. [" + coupon.getString("validDate") + "]");
						throw new ComBizException("WS47");
					}
					
					// 쿠폰만료시간
					if(StringUtils.isBlank(coupon.getString("validTime"))) {
						logger.error("coupons-validTime is empty.");
						throw new ComBizException("WS48");
					}
					try{
						sdft.parse(coupon.getString("validTime"));
					}catch(ParseException e){
						logger.error("invalid coupons-validTime. [" + coupon.getString("validTime") + "]");
						throw new ComBizException("WS49");
					}
					
					// Unlike the CPI coupon, custom coupons have no edit exception: a fixed expiry
					// that has already elapsed is rejected even if it is unchanged.
					if(DateUtil.isElapsedDateTime(coupon.getString("validDate") + coupon.getString("validTime"), "yyyyMMddHHmmss")) {
						logger.error("invalid validDate or validTime. [" + coupon.getString("validDate") + coupon.getString("validTime") + "]");
						throw new ComBizException("WS50");
					}
					
				} else if(!StringUtils.equals(validType, "0")) {
					// 쿠폰만료기간(일)
					if(StringUtils.isBlank(coupon.getString("validDay"))) {
						logger.error("coupons-validDay is empty.");
						throw new ComBizException("WS51");
					}
					if(!StringUtils.isNumeric(coupon.getString("validDay"))) {
						logger.error("invalid coupons-validDay. [" + coupon.getString("validDay") + "]");
						throw new ComBizException("WS52");
					}
				}
				
			}
		}
		
		
		/**************************************************/
		// 페이지링크URL
		/**************************************************/
		if(checkType == 1) {
			// The page link URL is required only for registration. modifyStampCardRequest never
			// rewrites PAGE_LINK_URL.
			if(StringUtils.isBlank(params.getString("pageLinkUrl"))) {
				logger.error("pageLinkUrl is empty.");
				throw new BadRequestException("[pageLinkUrl]");
			}
		}
		
		
		/**************************************************/
		// 스탬프관리유형
		// 카드유형이 2이고 스탬프관리유형이 1일 경우에만 스탬프정보를 체크한다.
		/**************************************************/
		String stampManageType = params.getString("stampManageType");
		// stampManageType must be "0" or "1" for every request, even though stamp rows matter only
		// for type 2 cards.
		if(!StringUtils.equals(stampManageType, "0")
				&& !StringUtils.equals(stampManageType, "1")) {
			logger.error("Invalid stampManageType. [" + stampManageType + "]");
			throw new BadRequestException("[stampManageType]");
		}
		
		// This mirrors the condition under which registStampCardRequest inserts stamp rows.
		if(StringUtils.equals(cardType, "2")
				&& StringUtils.equals(stampManageType, "1")) {
			List<TAData> stamps = (List<TAData>) params.get("stamps");
			// A missing or empty stamps list passes without any check.
			if(stamps != null && stamps.size() > 0) {
				for (TAData row : stamps) {
					
					/**************************************************/
					// 스탬프번호
					/**************************************************/
					if(StringUtils.isBlank(row.getString("stampNo"))) {
						logger.error("stamps-stampNo is empty.");
						throw new BadRequestException("[stamps-stampNo]");
					}
					
					/**************************************************/
					// 스탬프구분코드
					/**************************************************/
					String stampDivCd = checkType == 1 ? params.getString("stampDivCd") : row.getString("stampDivCd");
					// On registration the single top-level stampDivCd is checked once for each
					// stamp, matching registStampCardRequest, which stores that value on every
					// stamp row. On edit each row carries its own code, as modifyStampCardRequest
					// stores it.
					if(!StringUtils.equals(stampDivCd, "1")
							&& !StringUtils.equals(stampDivCd, "2")
							&& !StringUtils.equals(stampDivCd, "3")) {
						logger.error("Invalid stamps-stampDivCd. [" + stampDivCd + "]");
						throw new BadRequestException("[stamps-stampDivCd]");
					}
				}
			}
		}
	}
	
	
	/**
	 * 쿠폰/스탬프 발행 요청을 등록한다.<br>
	 * @param params 요청 파라미터
	 * @param serviceInfo 서비스 정보
	 * @return String
	 */
	@Transactional(rollbackFor={Exception.class})
	public String registStampCardRequest(TAData params, TAData serviceInfo) {
		
		// cardType decides below whether a merchant is looked up and what INTEG_OP_YN becomes.
		String cardType = params.getString("cardType");
		
		/**************************************************/
		// 브랜드 존재 여부 체크
		/**************************************************/
		String brandId = params.getString("brandId");
		
		TAData brandInfo = null;
		// Any DAO failure during the brand lookup is reported as C999, and a missing brand is
		// reported separately below.
		try{
			// 브랜드 정보 조회
			brandInfo = dao.select("card-manage.selectBrandInfo", brandId);
		}catch(Exception e){
			throw new ComBizException("C999");
		}
		
		// Both a null result and an empty row count as an unknown brand. The exception carries the
		// bracketed field name instead of a WS code.
		if(brandInfo == null || brandInfo.isEmpty()) {
			logger.error("Invalid brandId. [" + brandId + "]");
			throw new ComBizException("[brandId]");
		}
		/**************************************************/
		// 브랜드 존재 여부 체크
		/**************************************************/
		
		
		/**************************************************/
		// 매장 존재 여부 체크
		/**************************************************/
		String merchantId = null;
		
		TAData merchantInfo = null;
		// Only type 2 cards look up the merchant. For type 1, merchantId stays null and MCNT_ID is
		// stored as null.
		if(StringUtils.equals(cardType, "2")) {
			merchantId = params.getString("merchantId");
			try {
				// 매장 정보 조회
				merchantInfo = dao.select("card-manage.selectMerchantInfo", merchantId);
			} catch (Exception e) {
				throw new ComBizException("C999");
			}
			
			if(merchantInfo == null || merchantInfo.isEmpty()) {
				logger.error("Invalid merchantId. [" + merchantId + "]");
				throw new ComBizException("[merchantId]");
			}
		}
		/**************************************************/
		// 매장 존재 여부 체크
		/**************************************************/
		
		
		/**************************************************/
		// 요청번호 생성
		// - 하이픈을 제거해서 요청번호를 생성한다.
		/**************************************************/
		String reqNo = UUIDUtils.generateUUID();
		// Every hyphen is stripped from the generated UUID. The result keys the header row and
		// every coupon and stamp row inserted below, and it is the method's return value.
		reqNo = StringUtils.replace(reqNo, "-", "");
		
		/**************************************************/
		// 카드 요청 등록
		/**************************************************/
		TAData stampCardReqInfo = new TAData(false);
		stampCardReqInfo.set("REQ_NO", reqNo);
		// The service code comes from serviceInfo's "service" entry. modifyStampCardRequest later
		// scopes its stamp lookup with the same key.
		stampCardReqInfo.set("SVC_CD", serviceInfo.getString("service"));
		// 카드등록요청
		stampCardReqInfo.set("STAT_CD", "1");
		
		stampCardReqInfo.set("CARD_NM", params.getString("cardName"));
		stampCardReqInfo.set("CARD_IMG_URL", params.getString("imageUrl"));
		
		// INTEG_OP_YN is derived from cardType. modifyStampCardRequest later reads the stored flag
		// and skips stamp handling when it is "Y".
		if(StringUtils.equals(cardType, "1")) {
			// 통합운영여부
			stampCardReqInfo.set("INTEG_OP_YN", "Y");
		} else {
			// 통합운영여부
			stampCardReqInfo.set("INTEG_OP_YN", "N");
		}
		
		// 브랜드ID
		stampCardReqInfo.set("BRND_ID", brandId);
		// 매장ID
		stampCardReqInfo.set("MCNT_ID", merchantId);
		
		// 카드유효기간유형 0:UnLimit
		String cardValidType = StringUtils.trimToEmpty(params.getString("cardValidType"));
		// Unlimited expiry clears all three columns. Any other type copies all three fields, with
		// null turned into "" by trimToEmpty, so type 1 stores a date and time with an empty day
		// value, and types 2 to 5 store the day count.
		if(StringUtils.equals(cardValidType, "0")) {
			// 만료구분
			stampCardReqInfo.set("EXP_DIV_CD", "0");
			// 만료값
			stampCardReqInfo.set("EXP_DIV_VAL", "");
			// 고정만료일자
			stampCardReqInfo.set("DSN_EXP_DT", "");
			// 고정만료시간
			stampCardReqInfo.set("DSN_EXP_TM", "");
		} else {
			// 만료구분
			stampCardReqInfo.set("EXP_DIV_CD", cardValidType);
			// 만료값
			stampCardReqInfo.set("EXP_DIV_VAL", StringUtils.trimToEmpty(params.getString("cardValidDay")));
			// 고정만료일자
			stampCardReqInfo.set("DSN_EXP_DT", StringUtils.trimToEmpty(params.getString("cardValidDate")));
			// 고정만료시간
			stampCardReqInfo.set("DSN_EXP_TM", StringUtils.trimToEmpty(params.getString("cardValidTime")));
		}
		
		// 스탬프총개수
		stampCardReqInfo.set("STAMP_ALL_CNT", params.getString("count"));
		
		// 혜택정보
		stampCardReqInfo.set("BENEFIT_INFO", params.getString("benefit"));
		
		// 스탬프배경이미지URL
		stampCardReqInfo.set("STAMP_BG_IMG_URL", params.getString("bgImageUrl"));
		
		// 스탬프배경이미지필터
		stampCardReqInfo.set("STAMP_BG_IMG_FILTER", params.getString("bgImageFilter"));
		
		// 스탬프적립ON이미지URL
		stampCardReqInfo.set("STAMP_ACCU_ON_IMG_URL", params.getString("onImageUrl"));

		// 스탬프적립OFF이미지URL
		stampCardReqInfo.set("STAMP_ACCU_OFF_IMG_URL", params.getString("offImageUrl"));

		// 일일적립제한여부
		String dayAccuLimitYn = StringUtils.trimToEmpty(params.getString("dayAccuLimitYn"));
		
		// 일일적립가능횟수
		int dayAccuCount = 0;
		// The count stays 0 unless the limit is "Y"; in that case the check method has already
		// ensured the value is numeric for getInt.
		if(StringUtils.equals(dayAccuLimitYn, "Y"))
			dayAccuCount = params.getInt("dayAccuCount");
		
		stampCardReqInfo.set("DAY_ACCU_LMT_YN", dayAccuLimitYn);
		// 일일적립가능횟수
		stampCardReqInfo.set("DAY_ACCU_PSB_CNT", dayAccuCount);
		
		// 스탬프최대적립자동초기화여부
		stampCardReqInfo.set("MAX_STAMP_INIT_YN", "N");
		
		// 매장제외내용
		stampCardReqInfo.set("EXCPT_MCNT_CTNT", "");
		
		// 개인정보수집여부
		stampCardReqInfo.set("CPI_YN", params.getString("cpiYn"));
		
		// 수집항목
		stampCardReqInfo.set("CPI_CD", params.getString("cpiCd"));
		
		// 개인정보혜택
		stampCardReqInfo.set("CPI_BENEFIT_CD", params.getString("cpiBenefitCd"));
		
		// This is stored raw, so it is null unless the caller sent it, which the check requires
		// only for benefit 2.
		stampCardReqInfo.set("CPI_ACCU_CNT", params.getString("cpiAccuCnt"));
		
		// 개인정보부가데이터
		stampCardReqInfo.set("CPI_DATA", params.getString("cpiData"));
		
		// 등록요청페이지링크URL
		stampCardReqInfo.set("PAGE_LINK_URL", params.getString("pageLinkUrl"));
		
		// 요청자 이메일
		stampCardReqInfo.set("REQ_EMAIL", params.getString("reqEmail"));
		
		// 요청자 전화번호
		stampCardReqInfo.set("REQ_TEL", params.getString("reqTel"));
		
		// 요청매장수
		stampCardReqInfo.set("REQ_STORE_CNT", params.getString("reqStoreCnt"));
		
		// 요청ID
		stampCardReqInfo.set("REQ_ID", params.getString("reqId"));
		
		// 템플릿번호
		stampCardReqInfo.set("TMPL_NO", params.getString("tmplNo"));
		
		// 배송우편번호
		stampCardReqInfo.set("DELIV_POST_NO", params.getString("delivPostNo"));
		
		// 배송주소
		stampCardReqInfo.set("DELIV_ADDRESS", params.getString("delivAddress"));
		
		// 매체구분코드
		stampCardReqInfo.set("MD_DIV_CD", params.getString("mediaDivCd"));
		
		// 매체정보
		stampCardReqInfo.set("MD_INFO", params.getString("mediaInfo"));
		
		// 적립금만료구분코드
		stampCardReqInfo.set("ACCU_EXP_DIV_CD", "0");
		// 적립금만료값
		stampCardReqInfo.set("ACCU_EXP_DIV_VAL", "");
		// 적립금만료일자
		stampCardReqInfo.set("ACCU_DSN_EXP_DT", "");
		
		// The accumulation expiry is not validated by the check method. The defaults set just
		// above ("0", "", "") remain unless a non-blank, non-"0" type is sent, in which case the
		// type, day value and date are copied after trimming.
		if(params.containsKey("accuValidType") && StringUtils.isNotBlank(params.getString("accuValidType"))) {
			// 적립금유효기간유형 0:UnLimit
			String accuValidType = StringUtils.trimToEmpty(params.getString("accuValidType"));
			
			if(!StringUtils.equals(accuValidType, "0")) {
				// 적립금만료구분코드
				stampCardReqInfo.set("ACCU_EXP_DIV_CD", accuValidType);
				// 적립금만료값
				stampCardReqInfo.set("ACCU_EXP_DIV_VAL", StringUtils.trimToEmpty(params.getString("accuValidDay")));
				// 적립금만료일자
				stampCardReqInfo.set("ACCU_DSN_EXP_DT", StringUtils.trimToEmpty(params.getString("accuValidDate")));
			}
		}
		
		// The header row is inserted before the coupon and stamp rows that share its REQ_NO. A
		// failure here or later rolls back the whole registration.
		try{
			// 카드 요청 정보 등록
			dao.insert("card-manage.insertStampCardReqInfo", stampCardReqInfo);
		}catch(Exception e){
			throw new ComBizException("C999");
		}
		
		/**************************************************/
		// 카드 요청 등록
		/**************************************************/
		
		
		/**************************************************/
		// 카드 요청 쿠폰정보 등록 start
		/**************************************************/
		registNewCoupons(params, reqNo);
		/**************************************************/
		// 카드 요청 쿠폰정보 등록 end
		/**************************************************/
		
		
		/**************************************************/
		// 카드 요청 스탬프정보 등록 start
		/**************************************************/
		String stampManageType = params.getString("stampManageType");
		// Stamp rows are written only for merchant cards with managed stamps, the same case the
		// check validated.
		if(StringUtils.equals(cardType, "2")
				&& StringUtils.equals(stampManageType, "1")) {
			
			List<TAData> stamps = (List<TAData>) params.get("stamps");
			if(stamps != null && stamps.size() > 0) {
				for (TAData row : stamps) {
					TAData requestStampInfo = new TAData(false);
					requestStampInfo.set("REQ_NO", reqNo);
					requestStampInfo.set("STAMP_NO", row.getString("stampNo"));
					// Every stamp row gets the one top-level stampDivCd, not a value from the row.
					requestStampInfo.set("STAMP_DIV_CD", params.getString("stampDivCd"));
					
					// Each failed stamp insert aborts the method with C999, and the transaction
					// undoes the header and coupon rows already inserted.
					try{
						// 카드 요청 스탬프정보 등록
						dao.insert("card-manage.insertStampCardStampReqInfo", requestStampInfo);
					}catch(Exception e){
						throw new ComBizException("C999");
					}
				}
			}
		}
		/**************************************************/
		// 카드 요청 스탬프정보 등록 end
		/**************************************************/
		
		return reqNo;
	}
	
	
	/**
	 * 카드 등록(업데이트) 요청에 포함된 쿠폰 정보를 등록한다.<br>
	 * 
	 * @param params 요청 파라미터
	 * @param reqNo 요청번호
	 */
	private void registNewCoupons(TAData params, String reqNo) {
		
		// A missing coupons entry makes the list null, so the loop below does nothing, but the CPI
		// coupon block after it still runs.
		List<TAData> coupons = (List<TAData>) params.get("coupons");
		for (int i = 0; coupons != null && i < coupons.size(); i++) {
			
			TAData coupon = coupons.get(i);
			
			TAData cpnInfo = new TAData(false);
			cpnInfo.set("REQ_NO", reqNo);
			// 쿠폰명
			cpnInfo.set("CPN_NM", coupon.getString("name"));
			// 쿠폰식별순번
			cpnInfo.set("ISU_SEQ", coupon.getString("position"));
			// REG_ID is taken from params regId, which the check method does not validate.
			cpnInfo.set("REG_ID", params.getString("regId"));
			cpnInfo.set("CPN_TYP_CD", StringUtils.trimToEmpty(coupon.getString("typCd")));
			// Custom coupons get an empty division code. The CPI coupon below gets "CPI", which is
			// how modifyStampCard later tells them apart.
			cpnInfo.set("CPN_DIV_CD", "");
			cpnInfo.set("CPN_USE_YN", "Y");
			// 쿠폰설명
			cpnInfo.set("CPN_DESC", coupon.getString("cpnDesc"));
			// 쿠폰이미지URL
			cpnInfo.set("CPN_IMG_URL", coupon.getString("imageUrl"));
			// 쿠폰상세이미지URL
			cpnInfo.set("CPN_IMG_DTL_URL", coupon.getString("detailImageUrl"));
			// 쿠폰ON이미지URL
			cpnInfo.set("CPN_ON_IMG_URL", coupon.getString("onImageUrl"));
			// 쿠폰OFF이미지URL
			cpnInfo.set("CPN_OFF_IMG_URL", coupon.getString("offImageUrl"));
			
			// 쿠폰발급시작일시가 없을경우 현재일시로 세팅한다.
			// 이 경우 쿠폰발급종료일시는 99991231 235959 로 세팅한다.
			if(StringUtils.isBlank(coupon.getString("issueStartDate"))){
				// With no start date, the issue window runs from the current DateUtil date and
				// time to the sentinel end 99991231 235959, and any end values sent are ignored.
				// With a start date, all four fields are copied as given, so a missing start time
				// is stored as null.
				cpnInfo.set("ISU_ST_DT", DateUtil.getCurrentDate());
				cpnInfo.set("ISU_ST_TM", DateUtil.getCurrentTime());
				cpnInfo.set("ISU_EN_DT", "99991231");
				cpnInfo.set("ISU_EN_TM", "235959");
			}else{
				// 쿠폰발급시작일
				cpnInfo.set("ISU_ST_DT", coupon.getString("issueStartDate"));
				// 쿠폰발급시작시간
				cpnInfo.set("ISU_ST_TM", coupon.getString("issueStartTime"));
				// 쿠폰발급종료일
				cpnInfo.set("ISU_EN_DT", coupon.getString("issueEndDate"));
				// 쿠폰발급종료시간
				cpnInfo.set("ISU_EN_TM", coupon.getString("issueEndTime"));
			}
			
			// 쿠폰유효기간유형
			cpnInfo.set("EXP_DAY_CALC_DIV_CD", coupon.getString("validType"));
			// 쿠폰만료일자
			cpnInfo.set("DSN_EXP_DT", coupon.getString("validDate"));
			// 쿠폰만료시간
			cpnInfo.set("DSN_EXP_TM", coupon.getString("validTime"));
			// 쿠폰유효기간
			cpnInfo.set("EXP_DAY_CALC_VAL", coupon.getString("validDay"));
			
			// Coupons are inserted one at a time in list order. The first failure stops the loop
			// with C999.
			try {
				dao.insert("card-manage.insertStampCardCpnReqInfo", cpnInfo);
			} catch (Exception e) {
				throw new ComBizException("C999");
			}
		}
		
		/**************************************************/
		// 개인정보제공 쿠폰관련 별도 등록 start
		// 카드정보 등록시 특정 쿠폰(쿠폰 순번 0)을 별도 등록한다.
		// - 개인정보 제공여부가 Y 이고
		// - 개인정보혜택이 instant 일 경우에만 실행한다.
		/**************************************************/
		if(StringUtils.equals(params.getString("cpiYn"), "Y")
				&& StringUtils.equals(params.getString("cpiBenefitCd"), "1")) {
			// The CPI coupon is always issue sequence 0 with type "1" and division "CPI". Custom
			// coupons sharing position 0 would share that sequence.
			TAData cpnInfo = new TAData(false);
			cpnInfo.set("REQ_NO", reqNo);
			// 쿠폰명
			cpnInfo.set("CPN_NM", params.getString("cpiCpnNm"));
			// 쿠폰식별순번 0
			cpnInfo.set("ISU_SEQ", "0");
			cpnInfo.set("REG_ID", params.getString("regId"));
			// 쿠폰타입코드 1:발행형쿠폰
			cpnInfo.set("CPN_TYP_CD", "1");
			// 쿠폰구분코드 CPI
			cpnInfo.set("CPN_DIV_CD", "CPI");
			// Like custom coupons, the CPI coupon is stored as in use. modifyStampCard looks for
			// it by division "CPI" together with use flag "Y".
			cpnInfo.set("CPN_USE_YN", "Y");
			// 쿠폰설명
			cpnInfo.set("CPN_DESC", params.getString("cpiCpnDesc"));
			// 쿠폰이미지URL
			cpnInfo.set("CPN_IMG_URL", params.getString("cpiCpnImgUrl"));
			// 쿠폰상세이미지URL
			cpnInfo.set("CPN_IMG_DTL_URL", params.getString("cpiCpnImgDtlUrl"));

			// 개인정보제공쿠폰의 경우 ON, OFF 이미지 URL은 공백으로 한다.
			// 쿠폰ON이미지URL
			cpnInfo.set("CPN_ON_IMG_URL", "");
			// 쿠폰OFF이미지URL
			cpnInfo.set("CPN_OFF_IMG_URL", "");
			
			// 쿠폰발급시작일시가 없을경우 현재일시로 세팅한다.
			// 이 경우 쿠폰발급종료일시는 99991231 235959 로 세팅한다.
			if(StringUtils.isBlank(params.getString("cpiCpnIssueStartDate"))){
				// This uses the same default-window rule as custom coupons, driven by the cpiCpn
				// issue fields.
				cpnInfo.set("ISU_ST_DT", DateUtil.getCurrentDate());
				cpnInfo.set("ISU_ST_TM", DateUtil.getCurrentTime());
				cpnInfo.set("ISU_EN_DT", "99991231");
				cpnInfo.set("ISU_EN_TM", "235959");
			}else{
				// 쿠폰발급시작일
				cpnInfo.set("ISU_ST_DT", params.getString("cpiCpnIssueStartDate"));
				// 쿠폰발급시작시간
				cpnInfo.set("ISU_ST_TM", params.getString("cpiCpnIssueStartTime"));
				// 쿠폰발급종료일
				cpnInfo.set("ISU_EN_DT", params.getString("cpiCpnIssueEndDate"));
				// 쿠폰발급종료시간
				cpnInfo.set("ISU_EN_TM", params.getString("cpiCpnIssueEndTime"));
			}
			
			// 쿠폰유효기간유형
			cpnInfo.set("EXP_DAY_CALC_DIV_CD", params.getString("cpiCpnValidType"));
			// 쿠폰만료일자
			cpnInfo.set("DSN_EXP_DT", params.getString("cpiCpnLimitDate"));
			// 쿠폰만료시간
			cpnInfo.set("DSN_EXP_TM", params.getString("cpiCpnLimitTime"));
			// 쿠폰유효기간
			cpnInfo.set("EXP_DAY_CALC_VAL", params.getString("cpiCpnLimitDays"));
			
			// This uses the same insert statement as custom coupons, so both kinds land in the
			// request coupon rows under this reqNo.
			try {
				dao.insert("card-manage.insertStampCardCpnReqInfo", cpnInfo);
			} catch (Exception e) {
				throw new ComBizException("C999");
			}
		}
		/**************************************************/
		// 개인정보제공 쿠폰관련 별도 등록 end
		/**************************************************/
	}
	
	
	/**
	 * 쿠폰/스탬프 발행 요청을 수정 등록한다.<br>
	 * @param params 요청 파라미터
	 * @param serviceInfo 서비스 정보
	 */
	@Transactional(rollbackFor={Exception.class})
	public void modifyStampCardRequest(TAData params, TAData serviceInfo) {
		
		// The check method has already required reqNo for edits.
		String reqNo = params.getString("reqNo");
		
		/**************************************************/
		// 카드 요청 수정 start
		/**************************************************/
		TAData stampCardReqInfo = null;
		// The stored request row is loaded and then overwritten field by field. Columns not set
		// below, such as BRND_ID, MCNT_ID, STAT_CD, INTEG_OP_YN, PAGE_LINK_URL and the media
		// fields, keep their loaded values in the map passed to the update.
		try{
			// 카드 요청 정보 조회
			stampCardReqInfo = dao.select("card-manage.selectStampCardReqInfo", reqNo);
		}catch(Exception e){
			throw new ComBizException("C999");
		}
		
		// The card name is replaced. The same field assignments as in registration follow, except
		// for the fields listed above.
		stampCardReqInfo.set("CARD_NM", params.getString("cardName"));
		
		// 카드유효기간유형 0:UnLimit
		String cardValidType = StringUtils.trimToEmpty(params.getString("cardValidType"));
		// The expiry columns are rebuilt by the same rule as in registration, so changing from a
		// fixed date to unlimited clears the old date and time.
		if(StringUtils.equals(cardValidType, "0")) {
			// 만료구분
			stampCardReqInfo.set("EXP_DIV_CD", "0");
			// 만료값
			stampCardReqInfo.set("EXP_DIV_VAL", "");
			// 고정만료일자
			stampCardReqInfo.set("DSN_EXP_DT", "");
			// 고정만료시간
			stampCardReqInfo.set("DSN_EXP_TM", "");
		} else {
			// 만료구분
			stampCardReqInfo.set("EXP_DIV_CD", cardValidType);
			// 만료값
			stampCardReqInfo.set("EXP_DIV_VAL", StringUtils.trimToEmpty(params.getString("cardValidDay")));
			// 고정만료일자
			stampCardReqInfo.set("DSN_EXP_DT", StringUtils.trimToEmpty(params.getString("cardValidDate")));
			// 고정만료시간
			stampCardReqInfo.set("DSN_EXP_TM", StringUtils.trimToEmpty(params.getString("cardValidTime")));
		}
		
		// EXPS_YN is set to "Y" on every edit; registration does not set it.
		stampCardReqInfo.set("EXPS_YN", "Y");
		
		// 스탬프총개수
		stampCardReqInfo.set("STAMP_ALL_CNT", params.getString("count"));
		
		// 혜택정보
		stampCardReqInfo.set("BENEFIT_INFO", params.getString("benefit"));
		
		// 스탬프배경이미지URL
		stampCardReqInfo.set("STAMP_BG_IMG_URL", params.getString("bgImageUrl"));
		
		// 스탬프배경이미지필터
		stampCardReqInfo.set("STAMP_BG_IMG_FILTER", params.getString("bgImageFilter"));
		
		// 스탬프적립ON이미지URL
		stampCardReqInfo.set("STAMP_ACCU_ON_IMG_URL", params.getString("onImageUrl"));

		// 스탬프적립OFF이미지URL
		stampCardReqInfo.set("STAMP_ACCU_OFF_IMG_URL", params.getString("offImageUrl"));

		// 일일적립제한여부
		String dayAccuLimitYn = StringUtils.trimToEmpty(params.getString("dayAccuLimitYn"));
		
		// 일일적립가능횟수
		int dayAccuCount = 0;
		// The count is 0 unless the limit flag is "Y", which mirrors registration.
		if(StringUtils.equals(dayAccuLimitYn, "Y"))
			dayAccuCount = params.getInt("dayAccuCount");
		
		stampCardReqInfo.set("DAY_ACCU_LMT_YN", dayAccuLimitYn);
		// 일일적립가능횟수
		stampCardReqInfo.set("DAY_ACCU_PSB_CNT", dayAccuCount);
		
		// 스탬프최대적립자동초기화여부
		stampCardReqInfo.set("MAX_STAMP_INIT_YN", "N");
		
		// 매장제외내용
		stampCardReqInfo.set("EXCPT_MCNT_CTNT", "");
		
		// 개인정보수집여부
		stampCardReqInfo.set("CPI_YN", params.getString("cpiYn"));
		// The CPI code, benefit and accumulation count are copied raw. Turning collection off
		// therefore stores whatever the caller sent, often null.
		stampCardReqInfo.set("CPI_CD", params.getString("cpiCd"));
		stampCardReqInfo.set("CPI_BENEFIT_CD", params.getString("cpiBenefitCd"));
		stampCardReqInfo.set("CPI_ACCU_CNT", params.getString("cpiAccuCnt"));
		
		// 개인정보부가데이터
		stampCardReqInfo.set("CPI_DATA", params.getString("cpiData"));
		
		// 요청자 이메일
		stampCardReqInfo.set("REQ_EMAIL", params.getString("reqEmail"));
		
		// 요청자 전화번호
		stampCardReqInfo.set("REQ_TEL", params.getString("reqTel"));
		
		// 요청매장수
		stampCardReqInfo.set("REQ_STORE_CNT", params.getString("reqStoreCnt"));
		
		// 요청ID
		stampCardReqInfo.set("REQ_ID", params.getString("reqId"));
		
		// 템플릿번호
		stampCardReqInfo.set("TMPL_NO", params.getString("tmplNo"));
		
		// 배송우편번호
		stampCardReqInfo.set("DELIV_POST_NO", params.getString("delivPostNo"));
		
		// 배송주소
		stampCardReqInfo.set("DELIV_ADDRESS", params.getString("delivAddress"));
		
		// Unlike registration, there is no reset to defaults here. When accuValidType is absent,
		// blank or "0", the accumulation expiry columns keep their loaded values.
		if(params.containsKey("accuValidType") && StringUtils.isNotBlank(params.getString("accuValidType"))) {
			// 적립금유효기간유형 0:UnLimit
			String accuValidType = StringUtils.trimToEmpty(params.getString("accuValidType"));
			
			if(!StringUtils.equals(accuValidType, "0")) {
				// 적립금만료구분코드
				stampCardReqInfo.set("ACCU_EXP_DIV_CD", accuValidType);
				// 적립금만료값
				stampCardReqInfo.set("ACCU_EXP_DIV_VAL", StringUtils.trimToEmpty(params.getString("accuValidDay")));
				// 적립금만료일자
				stampCardReqInfo.set("ACCU_DSN_EXP_DT", StringUtils.trimToEmpty(params.getString("accuValidDate")));
			}
		}
		
		// The header update runs before the coupon rows are replaced. A later failure rolls it
		// back through the transaction.
		try{
			// 카드 요청 정보 수정
			dao.update("card-manage.updateStampCardReqInfo", stampCardReqInfo);
		}catch(Exception e){
			throw new ComBizException("C999");
		}
		/**************************************************/
		// 카드 요청 수정 end
		/**************************************************/
		
		
		/**************************************************/
		// 카드 요청 쿠폰정보 등록 start
		/**************************************************/
		// 일단 삭제
		try {
			// Coupons are replaced wholesale. All request coupon rows for this reqNo are deleted
			// first, so coupons dropped from the request disappear and re-sent ones are not
			// duplicated when they are re-registered.
			TAData cpnInfo = new TAData(false);
			cpnInfo.set("REQ_NO", reqNo);
			// The delete must come before registNewCoupons. Reversing the order would delete the
			// coupons just inserted.
			dao.delete("card-manage.deleteStampCardCpnReqInfo", cpnInfo);
		} catch (Exception e) {
			throw new ComBizException("C999");
		}
		
		// 다시 등록
		registNewCoupons(params, reqNo);
		/**************************************************/
		// 카드 요청 쿠폰정보 등록 end
		/**************************************************/
		
		
		/**************************************************/
		// 카드 요청 스탬프정보 등록 start
		/**************************************************/
		String stampManageType = params.getString("stampManageType");
		
		// 통합운영이 아니면서 스탬프관리유형이 1일 경우에만 스탬프번호를 관리한다.
		if(StringUtils.equals(stampCardReqInfo.getString("INTEG_OP_YN"), "Y")
				|| !StringUtils.equals(stampManageType, "1")) {
			// The decision uses the stored INTEG_OP_YN, not the request's cardType. Integrated
			// cards, or requests not managing stamps, leave stamp rows untouched, although their
			// coupons have already been replaced.
			return;
		}
		
		// The stored stamp requests are looked up by merchant and service, not by reqNo.
		TAData queryStampParams = new TAData(false);
		queryStampParams.set("MCNT_ID", stampCardReqInfo.getString("MCNT_ID"));
		queryStampParams.set("SVC_CD", serviceInfo.getString("service"));
		
		// 등록된 요청 스탬프 리스트 조회
		List<TAData> stampReqList = null;
		try {
			// This list is read once and used both to delete stale rows and to skip inserting
			// stamps that already exist.
			stampReqList = dao.selectList("card-manage.selectStampCardStampReqList", queryStampParams);
		} catch (Exception e) {
			throw new ComBizException("C999");
		}
		
		// A null or empty stamps list here means every stored stamp found above is deleted and
		// none is inserted.
		List<TAData> stamps = (List<TAData>) params.get("stamps");
		// 이미 등록된 스탬프번호 중 요청된 카드의 스탬프번호에 없는 것은 삭제한다.
		for (TAData reqStampInfo : stampReqList) {
			// Each stored stamp is kept only if some requested row has the same stampNo. For
			// example, stored {A, B} and requested {B, C} deletes A, keeps B and inserts C in the
			// loop below.
			boolean stampFound = false;
			if(stamps != null && stamps.size() > 0) {
				for (TAData row : stamps) {
					String inputStampNo = row.getString("stampNo");
					if(StringUtils.equals(reqStampInfo.getString("STAMP_NO"), inputStampNo)) {
						stampFound = true;
						break;
					}
				}
			}
			
			if(!stampFound) {
				try {
					// The whole stored row map is passed as the parameter of the delete.
					dao.delete("card-manage.deleteStampCardStampReqInfo", reqStampInfo);
				} catch (Exception e) {
					throw new ComBizException("C999");
				}
			}
		}
		
		// 이미 등록된 데이터를 삭제처리하고 나면
		// 요청된 카드의 스탬프번호도 함께 등록한다.
		if(stamps != null && stamps.size() > 0) {
			for (TAData row : stamps) {
				
				// 스탬프번호
				String inputStampNo = row.getString("stampNo");
				
				// stampReqList still holds the rows deleted above. That does not matter, because
				// deleted numbers are by definition absent from the request.
				boolean alreadyRegist = false;
				for (TAData reqStampInfo : stampReqList) {
					if(StringUtils.equals(inputStampNo, reqStampInfo.getString("STAMP_NO"))) {
						alreadyRegist = true;
						break;
					}
				}
				
				// Only numbers not already stored are inserted. If the request lists the same new
				// number twice, both entries are inserted.
				if(!alreadyRegist) {
					TAData newReqStampInfo = new TAData(false);
					newReqStampInfo.set("REQ_NO", reqNo);
					newReqStampInfo.set("STAMP_NO", row.getString("stampNo"));
					// On edit, each stamp keeps its own division code, which the check validated
					// row by row for type 2.
					newReqStampInfo.set("STAMP_DIV_CD", row.getString("stampDivCd"));
					
					try{
						// 카드등록요청스탬프 리스트 등록
						dao.insert("card-manage.insertStampCardStampReqInfo", newReqStampInfo);
					}catch(Exception e){
						throw new ComBizException("C999");
					}
				}
			}
		}
		
		/**************************************************/
		// 카드 요청 스탬프정보 등록 end
		/**************************************************/
	}
	
	
	/**
	 * 스탬프 카드 정보를 수정한다.<br>
	 * 
	 * @param params 요청 파라미터
	 * @param reqInfo 요청정보
	 * @param serviceInfo 서비스 정보
	 */
	@Transactional(rollbackFor={Exception.class})
	public void modifyStampCard(TAData params, TAData reqInfo, TAData serviceInfo) {
		
		
		// The issued card is loaded with the whole request map as the query parameter, and then
		// rewritten in place like the request row.
		TAData stampCard = null;
		try{
			// 스탬프 카드 정보 조회
			stampCard = dao.select("card-manage.selectStampCardInfo", reqInfo);
		}catch(Exception e){
			throw new ComBizException("C999");
		}
		
		// The same field rules as the request edit follow. STAMP_BG_IMG_FILTER, REQ_ID and the
		// delivery fields are not set here, so their loaded values pass through unchanged.
		stampCard.set("CARD_NM", params.getString("cardName"));
		
		// 카드유효기간유형 0:UnLimit
		String cardValidType = StringUtils.trimToEmpty(params.getString("cardValidType"));
		if(StringUtils.equals(cardValidType, "0")) {
			// 만료구분
			stampCard.set("EXP_DIV_CD", "0");
			// 만료값
			stampCard.set("EXP_DIV_VAL", "");
			// 고정만료일자
			stampCard.set("DSN_EXP_DT", "");
			// 고정만료시간
			stampCard.set("DSN_EXP_TM", "");
		} else {
			// 만료구분
			stampCard.set("EXP_DIV_CD", cardValidType);
			// 만료값
			stampCard.set("EXP_DIV_VAL", StringUtils.trimToEmpty(params.getString("cardValidDay")));
			// 고정만료일자
			stampCard.set("DSN_EXP_DT", StringUtils.trimToEmpty(params.getString("cardValidDate")));
			// 고정만료시간
			stampCard.set("DSN_EXP_TM", StringUtils.trimToEmpty(params.getString("cardValidTime")));
		}
		
		// Like the request edit, saving an issued card always sets EXPS_YN to "Y".
		stampCard.set("EXPS_YN", "Y");
		
		// 스탬프총개수
		stampCard.set("STAMP_ALL_CNT", params.getString("count"));
		
		// 혜택정보
		stampCard.set("BENEFIT_INFO", params.getString("benefit"));
		
		// 스탬프배경이미지URL
		stampCard.set("STAMP_BG_IMG_URL", params.getString("bgImageUrl"));
		
		// 스탬프적립ON이미지URL
		stampCard.set("STAMP_ACCU_ON_IMG_URL", params.getString("onImageUrl"));

		// 스탬프적립OFF이미지URL
		stampCard.set("STAMP_ACCU_OFF_IMG_URL", params.getString("offImageUrl"));

		// 일일적립제한여부
		String dayAccuLimitYn = StringUtils.trimToEmpty(params.getString("dayAccuLimitYn"));
		
		// 일일적립가능횟수
		int dayAccuCount = 0;
		// dayAccuCount is read only when the flag is "Y", relying on the check method's numeric
		// guarantee.
		if(StringUtils.equals(dayAccuLimitYn, "Y"))
			dayAccuCount = params.getInt("dayAccuCount");
		
		stampCard.set("DAY_ACCU_LMT_YN", dayAccuLimitYn);
		// 일일적립가능횟수
		stampCard.set("DAY_ACCU_PSB_CNT", dayAccuCount);
		
		// 스탬프최대적립자동초기화여부
		stampCard.set("MAX_STAMP_INIT_YN", "N");
		
		// 매장제외내용
		stampCard.set("EXCPT_MCNT_CTNT", "");
		
		// 개인정보수집여부
		stampCard.set("CPI_YN", params.getString("cpiYn"));
		stampCard.set("CPI_CD", params.getString("cpiCd"));
		stampCard.set("CPI_BENEFIT_CD", params.getString("cpiBenefitCd"));
		stampCard.set("CPI_ACCU_CNT", params.getString("cpiAccuCnt"));
		
		// 개인정보부가데이터
		stampCard.set("CPI_DATA", params.getString("cpiData"));
		
		// 요청자 이메일
		stampCard.set("REQ_EMAIL", params.getString("reqEmail"));
		
		// 요청자 전화번호
		stampCard.set("REQ_TEL", params.getString("reqTel"));
		
		// 요청매장수
		stampCard.set("REQ_STORE_CNT", params.getString("reqStoreCnt"));
		
		// 템플릿번호
		stampCard.set("TMPL_NO", params.getString("tmplNo"));
		        
		// As in the request edit, an absent or "0" accumulation type leaves the loaded columns as
		// they were.
		if(params.containsKey("accuValidType") && StringUtils.isNotBlank(params.getString("accuValidType"))) {
			// 적립금유효기간유형 0:UnLimit
			String accuValidType = StringUtils.trimToEmpty(params.getString("accuValidType"));
			
			if(!StringUtils.equals(accuValidType, "0")) {
				// 적립금만료구분코드
				stampCard.set("ACCU_EXP_DIV_CD", accuValidType);
				// 적립금만료값
				stampCard.set("ACCU_EXP_DIV_VAL", StringUtils.trimToEmpty(params.getString("accuValidDay")));
				// 적립금만료일자
				stampCard.set("ACCU_DSN_EXP_DT", StringUtils.trimToEmpty(params.getString("accuValidDate")));
			}
		}
		
		// The card row is updated before any coupon changes, all inside one transaction.
		try{
			// 스탬프 카드 정보 수정
			dao.update("card-manage.updateStampCardInfo", stampCard);
		}catch(Exception e){
			throw new ComBizException("C999");
		}
		
		
		// FUNC_KEY from the request info links the card to its coupon rows. It is used both to
		// list them and to number a new CPI coupon.
		String funcKey = reqInfo.getString("FUNC_KEY");
		/**************************************************/
		// 카드 요청 쿠폰정보 수정 start
		/**************************************************/
		
		List<TAData> cpnList = null;
		// All coupons of the card are loaded once. The CPI search and the custom coupon matching
		// below both work on this one list, mutating its rows in place before updating them.
		try{
			// DB 쿠폰 정보 조회
			cpnList = dao.selectList("card-manage.selectStampCardCpnList", funcKey);
		}catch(Exception e){
			throw new ComBizException("C999");
		}
		
		/**************************************************/
		// 개인정보제공 쿠폰정보 수정 start
		/**************************************************/
		if(StringUtils.equals(params.getString("cpiYn"), "Y")
				&& StringUtils.equals(params.getString("cpiBenefitCd"), "1")) {
			
			// 개인정보제공 쿠폰을 DB에서 조회
			boolean exist = false;
			TAData cpnInfo = null;
			// Only the first active row with division "CPI" is taken. Rows already deactivated are
			// ignored, so re-enabling collection creates a fresh coupon rather than reviving an
			// old one.
			for (TAData row : cpnList) {
				if(StringUtils.equals(row.getString("CPN_DIV_CD"), "CPI") && StringUtils.equals(row.getString("CPN_USE_YN"), "Y")) {
					exist = true;
					cpnInfo = row;
					break;
				}
			}
			
			// 있으면 업데이트
			if(exist) {
				
				// The coupon code is logged only when info logging is enabled, so string building
				// is skipped otherwise.
				if(logger.isInfoEnabled())
					logger.info("개인정보 수집에 따른 혜택 쿠폰정보를 변경합니다. [" + cpnInfo.getString("CPN_CD") + "]");
				
				// 조건 해당하는 쿠폰 정보 업데이트
				cpnInfo.set("CPN_NM", params.getString("cpiCpnNm"));
				// 쿠폰설명
				cpnInfo.set("CPN_DESC", params.getString("cpiCpnDesc"));
				// 쿠폰이미지URL
				cpnInfo.set("CPN_IMG_URL", params.getString("cpiCpnImgUrl"));
				// 쿠폰상세이미지URL
				cpnInfo.set("CPN_IMG_DTL_URL", params.getString("cpiCpnImgDtlUrl"));

				// 개인정보혜택의 쿠폰 이미지는 ON, OFF 이미지는 없다.
				// 쿠폰ON이미지URL
				cpnInfo.set("CPN_ON_IMG_URL", "");
				// 쿠폰OFF이미지URL
				cpnInfo.set("CPN_OFF_IMG_URL", "");
				
				// 쿠폰발급시작일시가 없을경우 현재일시로 세팅한다.
				// 이 경우 쿠폰발급종료일시는 99991231 235959 로 세팅한다.
				if(StringUtils.isBlank(params.getString("cpiCpnIssueStartDate"))){
					// The same default-window rule as registNewCoupons is applied to the existing
					// CPI coupon.
					cpnInfo.set("ISU_ST_DT", DateUtil.getCurrentDate());
					cpnInfo.set("ISU_ST_TM", DateUtil.getCurrentTime());
					cpnInfo.set("ISU_EN_DT", "99991231");
					cpnInfo.set("ISU_EN_TM", "235959");
				}else{
					// 쿠폰발급시작일
					cpnInfo.set("ISU_ST_DT", params.getString("cpiCpnIssueStartDate"));
					// 쿠폰발급시작시간
					cpnInfo.set("ISU_ST_TM", params.getString("cpiCpnIssueStartTime"));
					// 쿠폰발급종료일
					cpnInfo.set("ISU_EN_DT", params.getString("cpiCpnIssueEndDate"));
					// 쿠폰발급종료시간
					cpnInfo.set("ISU_EN_TM", params.getString("cpiCpnIssueEndTime"));
				}
				
				// 쿠폰유효기간유형
				cpnInfo.set("EXP_DAY_CALC_DIV_CD", params.getString("cpiCpnValidType"));
				// 쿠폰만료일자
				cpnInfo.set("DSN_EXP_DT", params.getString("cpiCpnLimitDate"));
				// 쿠폰만료시간
				cpnInfo.set("DSN_EXP_TM", params.getString("cpiCpnLimitTime"));
				// 쿠폰유효기간
				cpnInfo.set("EXP_DAY_CALC_VAL", params.getString("cpiCpnLimitDays"));
				
				// The existing CPI coupon keeps its code, sequence and division; only its content,
				// issue window and expiry are rewritten.
				try {
					// 쿠폰 정보 업데이트
					dao.update("card-manage.updateCpnInfo", cpnInfo);
				} catch (Exception e) {
					throw new ComBizException("C999");
				}
			}
			// 없으면 신규 생성한다.
			else {
				// When no active CPI coupon exists, a new coupon code is obtained from the DAO
				// using funcKey before the row is built.
				String cpnCd = "";
				try{
					// 쿠폰코드 채번
					cpnCd = dao.selectString("card-manage.selectCpnCd", funcKey);
				}catch(Exception e){
					throw new ComBizException("C999");
				}
				// The new coupon carries function code "FSC" and the fixed CPI identity: sequence
				// 0, type "1" and division "CPI".
				cpnInfo = new TAData(false);
				cpnInfo.set("CPN_CD", cpnCd);
				// 쿠폰명
				cpnInfo.set("CPN_NM", params.getString("cpiCpnNm"));
				// 기능코드
				cpnInfo.set("FUNC_CD", "FSC");
				// 쿠폰식별순번 0
				cpnInfo.set("ISU_SEQ", "0");
				cpnInfo.set("REG_ID", params.getString("regId"));
				// 쿠폰타입코드 1:발행형쿠폰
				cpnInfo.set("CPN_TYP_CD", "1");
				// 쿠폰구분코드 CPI
				cpnInfo.set("CPN_DIV_CD", "CPI");
				cpnInfo.set("CPN_USE_YN", "Y");
				// 쿠폰설명
				cpnInfo.set("CPN_DESC", params.getString("cpiCpnDesc"));
				// 쿠폰이미지URL
				cpnInfo.set("CPN_IMG_URL", params.getString("cpiCpnImgUrl"));
				// 쿠폰상세이미지URL
				cpnInfo.set("CPN_IMG_DTL_URL", params.getString("cpiCpnImgDtlUrl"));

				// 개인정보혜택의 쿠폰 이미지는 ON, OFF 이미지는 없다.
				// 쿠폰ON이미지URL
				cpnInfo.set("CPN_ON_IMG_URL", "");
				// 쿠폰OFF이미지URL
				cpnInfo.set("CPN_OFF_IMG_URL", "");
				
				// 쿠폰발급시작일시가 없을경우 현재일시로 세팅한다.
				// 이 경우 쿠폰발급종료일시는 99991231 235959 로 세팅한다.
				if(StringUtils.isBlank(params.getString("cpiCpnIssueStartDate"))){
					// The default-window rule applies here too: a blank start means the window
					// runs from now to the sentinel end.
					cpnInfo.set("ISU_ST_DT", DateUtil.getCurrentDate());
					cpnInfo.set("ISU_ST_TM", DateUtil.getCurrentTime());
					cpnInfo.set("ISU_EN_DT", "99991231");
					cpnInfo.set("ISU_EN_TM", "235959");
				}else{
					// 쿠폰발급시작일
					cpnInfo.set("ISU_ST_DT", params.getString("cpiCpnIssueStartDate"));
					// 쿠폰발급시작시간
					cpnInfo.set("ISU_ST_TM", params.getString("cpiCpnIssueStartTime"));
					// 쿠폰발급종료일
					cpnInfo.set("ISU_EN_DT", params.getString("cpiCpnIssueEndDate"));
					// 쿠폰발급종료시간
					cpnInfo.set("ISU_EN_TM", params.getString("cpiCpnIssueEndTime"));
				}
				
				// 쿠폰유효기간유형
				cpnInfo.set("EXP_DAY_CALC_DIV_CD", params.getString("cpiCpnValidType"));
				// 쿠폰만료일자
				cpnInfo.set("DSN_EXP_DT", params.getString("cpiCpnLimitDate"));
				// 쿠폰만료시간
				cpnInfo.set("DSN_EXP_TM", params.getString("cpiCpnLimitTime"));
				// 쿠폰유효기간
				cpnInfo.set("EXP_DAY_CALC_VAL", params.getString("cpiCpnLimitDays"));
				
				// The coupon row must exist before its issue row below, which refers to the same
				// cpnCd.
				try {
					dao.insert("card-manage.insertCpnInfo", cpnInfo);
				} catch (Exception e) {
					throw new ComBizException("C999");
				}
				
				// 쿠폰발행정보등록
				TAData stampCardCpnIsuInfo = new TAData(false);
				stampCardCpnIsuInfo.set("svcCd", cpnCd);
				stampCardCpnIsuInfo.set("funcKey", stampCard.getString("FUNC_KEY"));
				// The issue row links the card's FUNC_KEY to the new coupon with a stamp count of
				// 0, no issue limit and no redeem limit, each count set to "0" and each image URL
				// empty.
				stampCardCpnIsuInfo.set("stampPubCnt", "0");
				stampCardCpnIsuInfo.set("cpnCd", cpnCd);
				stampCardCpnIsuInfo.set("cpnLimitYn", "N");
				stampCardCpnIsuInfo.set("cpnLimitCnt", "0");
				stampCardCpnIsuInfo.set("cpnSoldoutImgUrl", "");
				stampCardCpnIsuInfo.set("cpnRedeemLimitYn", "N");
				stampCardCpnIsuInfo.set("cpnRedeemLimitCnt", "0");
				stampCardCpnIsuInfo.set("cpnRedeemoutImgUrl", "");
				
				try {
					// A failed issue insert rolls back the coupon insert and the card update
					// through the transaction.
					dao.insert("card-manage.insertStampCpnIsuInfo", stampCardCpnIsuInfo);
				} catch (Exception e) {
					throw new ComBizException("C999");
				}
			}
			
		} else {
			// 개인정보제공 쿠폰을 DB에서 조회
			boolean exist = false;
			// When collection is off or the benefit is not instant, an active CPI coupon is
			// retired instead of being rewritten.
			TAData cpnInfo = null;
			for (TAData row : cpnList) {
				if(StringUtils.equals(row.getString("CPN_DIV_CD"), "CPI") && StringUtils.equals(row.getString("CPN_USE_YN"), "Y")) {
					exist = true;
					cpnInfo = row;
					break;
				}
			}
			
			// 개인정보제공 쿠폰 삭제
			if(exist) {
				
				if(logger.isInfoEnabled())
					logger.info("개인정보 수집에 따른 혜택 쿠폰정보를 삭제합니다. [" + cpnInfo.getString("CPN_CD") + "]");
				
				// The coupon row is kept but marked unused, which also keeps the search above from
				// finding it again; its issue information is then deleted.
				cpnInfo.set("CPN_USE_YN", "N");
				// 조건 해당하는 쿠폰 정보 업데이트
				try {
					// 쿠폰 정보 업데이트
					dao.insert("card-manage.updateCpnInfoForUseYn", cpnInfo);
				} catch (Exception e) {
					throw new ComBizException("C999");
				}
				
				try {
					// The issue row is removed only after the use flag is stored, and both use the
					// same row map as the parameter.
					dao.delete("card-manage.deleteStampCpnIsuInfo", cpnInfo);
				} catch (Exception e) {
					throw new ComBizException("C999");
				}
			}
		}
		/**************************************************/
		// 개인정보제공 쿠폰정보 수정 end
		/**************************************************/
		
		
		List<TAData> coupons = (List<TAData>) params.get("coupons");
		// Only coupons already on the card are updated. A request coupon must match both ISU_SEQ
		// by position and CPN_CD by code; unmatched request coupons are ignored, and stored
		// coupons missing from the request are left as they are.
		for (int i = 0; coupons != null && i < coupons.size(); i++) {
			
			TAData coupon = coupons.get(i);
			
			// DB 쿠폰 정보 조회, 조회된 결과에서 한건씩 찾아서 비교한다.
			for (TAData cpnInfo : cpnList) {
				// 쿠폰 식별 순번, 쿠폰 코드 -> 등록/수정 쿠폰의 식별순번 및 조회된 쿠폰코드
				if(coupon.getInt("position") == cpnInfo.getInt("ISU_SEQ") && StringUtils.equals(coupon.getString("code"), cpnInfo.getString("CPN_CD"))) {
					
					if(logger.isInfoEnabled())
						logger.info("쿠폰정보를 변경합니다. [" + funcKey + "][" + coupon.getString("position") + "][" + cpnInfo.getString("CPN_CD") + "]");
					
					// 조건 해당하는 쿠폰 정보 업데이트
					cpnInfo.set("CPN_NM", coupon.getString("name"));
					// 쿠폰설명
					cpnInfo.set("CPN_DESC", coupon.getString("cpnDesc"));
					// 쿠폰타입코드
					cpnInfo.set("CPN_TYP_CD", StringUtils.trimToEmpty(coupon.getString("typCd")));
					// 쿠폰이미지URL
					cpnInfo.set("CPN_IMG_URL", coupon.getString("imageUrl"));
					// 쿠폰상세이미지URL
					cpnInfo.set("CPN_IMG_DTL_URL", coupon.getString("detailImageUrl"));
					// 쿠폰ON이미지URL
					cpnInfo.set("CPN_ON_IMG_URL", coupon.getString("onImageUrl"));
					// 쿠폰OFF이미지URL
					cpnInfo.set("CPN_OFF_IMG_URL", coupon.getString("offImageUrl"));
					
					// 쿠폰발급시작일시가 없을경우 현재일시로 세팅한다.
					// 이 경우 쿠폰발급종료일시는 99991231 235959 로 세팅한다.
					if(StringUtils.isBlank(coupon.getString("issueStartDate"))){
						cpnInfo.set("ISU_ST_DT", DateUtil.getCurrentDate());
						cpnInfo.set("ISU_ST_TM", DateUtil.getCurrentTime());
						cpnInfo.set("ISU_EN_DT", "99991231");
						cpnInfo.set("ISU_EN_TM", "235959");
					}else{
						// 쿠폰발급시작일
						cpnInfo.set("ISU_ST_DT", coupon.getString("issueStartDate"));
						// 쿠폰발급시작시간
						cpnInfo.set("ISU_ST_TM", coupon.getString("issueStartTime"));
						// 쿠폰발급종료일
						cpnInfo.set("ISU_EN_DT", coupon.getString("issueEndDate"));
						// 쿠폰발급종료시간
						cpnInfo.set("ISU_EN_TM", coupon.getString("issueEndTime"));
					}
					
					// 쿠폰유효기간유형
					cpnInfo.set("EXP_DAY_CALC_DIV_CD", coupon.getString("validType"));
					// 쿠폰만료일자
					cpnInfo.set("DSN_EXP_DT", coupon.getString("validDate"));
					// 쿠폰만료시간
					cpnInfo.set("DSN_EXP_TM", coupon.getString("validTime"));
					// 쿠폰유효기간
					cpnInfo.set("EXP_DAY_CALC_VAL", coupon.getString("validDay"));
					
					try {
						// 쿠폰 정보 업데이트
						dao.update("card-manage.updateCpnInfo", cpnInfo);
					} catch (Exception e) {
						throw new ComBizException("C999");
					}
					// After the first match this coupon stops searching, so at most one stored row
					// is updated per request coupon.
					break;
				}
			}
		}
		
		/**************************************************/
		// 카드 요청 쿠폰정보 수정 end
		/**************************************************/
	}
	
	
	/**
	 * 카드등록요청 리스트를 조회한다.<br>
	 * @param params 요청 파라미터
	 * @param serviceInfo 서비스 정보
	 * @return List<TAData>
	 */
	public List<TAData> getStampCardRequestList(TAData params, TAData serviceInfo) {
		
		// The list is filtered by the caller's service code and brand. A DAO failure becomes C999
		// instead of an empty list.
		List<TAData> reqList = null;
		
		try{
			TAData queryParams = new TAData(false);
			// The service code always comes from serviceInfo, so a caller cannot list requests of
			// another service by changing params.
			queryParams.set("SVC_CD", serviceInfo.getString("service"));
			queryParams.set("BRND_ID", params.getString("brandId"));
			
			// 카드등록요청 리스트 조회
			reqList = dao.selectList("card-manage.selectStampCardReqList", queryParams);
		}catch(Exception e){
			throw new ComBizException("C999");
		}
		
		return reqList;
	}
	
	
	/**
	 * 카드등록요청 정보를 조회한다.<br>
	 * @param params 요청 파라미터
	 * @return TAData
	 */
	public TAData getStampCardRequestInfo(TAData params) {
		
		TAData reqInfo = null;
		
		// The lookup uses only reqNo from params. It is the same query modifyStampCardRequest uses
		// to load the row it edits.
		try{
			// 카드등록요청 정보 조회
			reqInfo = dao.select("card-manage.selectStampCardReqInfo", params.getString("reqNo"));
		}catch(Exception e){
			throw new ComBizException("C999");
		}
		
		return reqInfo;
	}
	
	
	/**
	 * 카드등록요청 정보를 조회한다.<br>
	 * @param svcCd 서비스코드
	 * @param funcKey FUNC_KEY
	 * @return TAData
	 */
	public TAData getStampCardRequestInfoByFuncKey(String svcCd, String funcKey) {
		
		TAData reqInfo = null;
		
		try{
			// The request is found by service code and card FUNC_KEY together, the route used once
			// a card has been issued.
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", svcCd);
			queryParams.set("FUNC_KEY", funcKey);
			
			// 카드등록요청 정보 조회
			reqInfo = dao.select("card-manage.selectStampCardReqInfoByFuncKey", queryParams);
		}catch(Exception e){
			throw new ComBizException("C999");
		}
		
		return reqInfo;
	}
	
	
	/**
	 * 스탬프카드 정보를 조회한다.<br>
	 * @param reqInfo 카드등록요청정보
	 * @return TAData
	 */
	public TAData getStampCardInfo(TAData reqInfo) {
		
		TAData cardInfo = null;
		
		// The whole request map is passed as the query parameter, as in modifyStampCard, so the
		// query can use any of its columns.
		try{
			// 스탬프 카드 정보 조회
			cardInfo = dao.select("card-manage.selectStampCardInfo", reqInfo);
		}catch(Exception e){
			throw new ComBizException("C999");
		}
		
		return cardInfo;
	}
	
	
	/**
	 * 스탬프카드 정보를 조회한다.<br>
	 * @param svcCd 서비스코드
	 * @param cardUniqueKey 카드식별키
	 * @return TAData
	 */
	public TAData getStampCardInfoByUniqueKey(String svcCd, String cardUniqueKey) {
		
		TAData cardInfo = null;
		
		try{
			
			// The card is found by service code and its unique card key.
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", svcCd);
			queryParams.set("CARD_UNQ_KEY", cardUniqueKey);
			
			// 스탬프 카드 정보 조회
			cardInfo = dao.select("card-manage.selectStampCardInfoByUniqueKey", queryParams);
		}catch(Exception e){
			throw new ComBizException("C999");
		}
		
		return cardInfo;
	}
	
	
	/**
	 * 스탬프 카드의 등록요청 쿠폰리스트를 조회한다.<br>
	 * @param reqNo 요청번호
	 * @return List<TAData>
	 */
	public List<TAData> getStampCardCouponRequestList(String reqNo) {
		
		List<TAData> cpnList = null;
		
		// These are the pending request coupon rows keyed by reqNo, the same rows registNewCoupons
		// writes and modifyStampCardRequest replaces.
		try{
			// 카드등록요청 쿠폰 리스트 조회
			cpnList = dao.selectList("card-manage.selectStampCardCpnReqList", reqNo);
		}catch(Exception e){
			throw new ComBizException("C999");
		}
		
		return cpnList;
	}
	
	
	/**
	 * 스탬프 카드의 쿠폰리스트를 조회한다.<br>
	 * @param funcKey 스탬프 카드 식별 키
	 * @return List<TAData>
	 */
	public List<TAData> getStampCardCouponList(String funcKey) {
		
		List<TAData> cpnList = null;
		
		// These are the coupon rows of an issued card keyed by FUNC_KEY, the list modifyStampCard
		// matches request coupons against.
		try{
			// 카드 쿠폰 리스트 조회
			cpnList = dao.selectList("card-manage.selectStampCardCpnList", funcKey);
		}catch(Exception e){
			throw new ComBizException("C999");
		}
		
		return cpnList;
	}
	
	
	/**
	 * 스탬프 카드의 매장 정보를 조회한다.<br>
	 * @param svcCd 서비스코드
	 * @param funcKey 카드키
	 * @param regId 등록ID
	 * @return List<TAData>
	 */
	public List<TAData> getStampCardMerchantList(String svcCd, String funcKey, String regId) {
		
		List<TAData> mcntList = null;
		
		try{
			// Service, card key and registering ID together scope the merchant list.
			TAData params = new TAData(false);
			params.set("SVC_CD", svcCd);
			params.set("FUNC_KEY", funcKey);
			params.set("REG_ID", regId);
			
			// 카드 매장정보 리스트 조회
			mcntList = dao.selectList("card-manage.selectStampCardMerchantList", params);
		}catch(Exception e){
			throw new ComBizException("C999");
		}
		
		return mcntList;
	}
	
	
	/**
	 * 매장의 스탬프 카드 리스트를 조회한다.<br>
	 * @param svcCd 서비스코드
	 * @param mcntId 매장ID
	 * @return List<TAData>
	 */
	public List<TAData> getMerchantStampCardList(String svcCd, String mcntId) {
		
		List<TAData> mcntList = null;
		
		try{
			// This is the reverse lookup: the cards of one merchant within one service.
			TAData params = new TAData(false);
			params.set("SVC_CD", svcCd);
			params.set("MCNT_ID", mcntId);
			
			// 매장 카드 리스트 조회
			mcntList = dao.selectList("card-manage.selectMerchantStampCardList", params);
		}catch(Exception e){
			throw new ComBizException("C999");
		}
		
		return mcntList;
	}
	
	
	/**
	 * 개인정보 수집가능 전체 유저수를 조회한다. <br>
	 * 
	 * @param params 요청 파라미터
	 * @return int
	 */
	public int getUserInfoCount(TAData params) {
		// The count defaults to 0, but any DAO failure is logged with its stack trace and rethrown
		// as C999 rather than returned as 0.
		int cnt = 0;
		try {
			cnt = dao.selectInt("card.selectUserInfoCount", params);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return cnt;
	}
	
	
	/**
	 * 개인정보 수집가능 유저정보리스트를 조회한다. <br>
	 * 
	 * @param params 요청 파라미터
	 * @param pageNo 페이지번호
	 * @param countPerPage 페이지당로우수
	 * @param totalCount 전체레코드수
	 * @return List<TAData>
	 */
	public List<TAData> getUserInfoList(TAData params, int pageNo, int countPerPage, int totalCount) {
		List<TAData> userInfoList = null;
		
		// Paging is 1-based. For pageNo 3 and countPerPage 10, max is 29 and min is 20, so the
		// query receives si 20 and pc 10; pageNo must be at least 1, since 0 would make si
		// negative.
		try {
			// 테이블의 시작 레코드 번호는 0부터 시작한다.
			int max = pageNo * countPerPage - 1;
			int min = max - (countPerPage - 1);
			
			if(totalCount < max + 1)
				max = totalCount - 1;
			
			int limitStart = min;
			int queryCount = countPerPage;
			
			// Only the start index and the page size are passed to the query, as "si" and "pc"
			// added to the caller's params map, which is modified in place.
			params.set("si", limitStart);
			params.set("pc", queryCount);
			
			userInfoList = dao.selectList("card.selectUserInfoList", params);
			
		} catch (Exception e) {
			// As in the count method, the failure is logged with its cause before being rethrown
			// as C999.
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return userInfoList;
	}
}
