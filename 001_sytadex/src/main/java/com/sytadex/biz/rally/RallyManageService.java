/*
 * Validates and stores stamp rally data in two forms. The first is request records keyed by a
 * generated reqNo, with their orders and coupons. The second is registered rallies keyed by a
 * funcKey, with per-order merchants, order coupons and stamp-count coupons. The check methods take
 * the same request map as the write methods and write a default validType of "2" back into its
 * coupons, so running a check first changes what the write stores. Writes run in Spring
 * transactions that roll back on any exception, most DAO failures are rethrown as ComBizException
 * "C999", and merchant stamp links are handed to CommonService.
 */
package com.sytadex.biz.rally;

import com.sytadex.biz.common.CommonService;
import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.BadRequestException;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.DateUtil;
import com.sytadex.common.util.TAData;
import com.sytadex.common.util.UUIDUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("rallyManageService")
public class RallyManageService {
	private static final Logger logger = LoggerFactory.getLogger(RallyManageService.class);
	
	/**
	 * Used only by manageStampRallyOrderStores, which passes it merchant-level and rally-level
	 * stamp lists built from the request.
	 */
	@Autowired
	CommonService commonService;
	
	/**
	 * Every read and write in this class goes through this DAO by a statement id in the
	 * rally-manage namespace, with either a TAData or a single String key as the parameter.
	 */
	@Resource(name = "commonDao")	
	private CommonDao dao;

	// 스탬프 랠리 요청 데이터 검증
	public void checkStampRallyRequest(int checkType, TAData params, TAData serviceInfo) {
	    // brandId 검증
	    if (StringUtils.isBlank(params.getString("brandId"))) {
	        // brandId is empty.
	        logger.error("brandId is empty.");
	        // Validation runs top to bottom and stops at the first failure, so a request with
	        // several bad fields reports only the earliest one's code. Blank means null, empty or
	        // whitespace only, and a blank brandId fails with WS00 before any other field is
	        // examined. checkType adds extra rules: 2 also requires reqNo, 1 also requires
	        // pageLinkUrl, and any other value applies neither.
	        throw new ComBizException("WS00");
	    }
	    
	    // reqNo 검증 (수정 요청일 경우)
	    if (checkType == 2) {
	        if (StringUtils.isBlank(params.getString("reqNo"))) {
	            // reqNo is empty.
	            logger.error("reqNo is empty.");
	            // reqNo is required only for checkType 2, and it fails as BadRequestException with
	            // the field name instead of a WR code like most fields below.
	            throw new BadRequestException("[reqNo]");
	        }
	    }
	    
	    // rallyName 검증
	    if (StringUtils.isBlank(params.getString("rallyName"))) {
	    	// rallyName is empty.
	    	logger.error("rallyName is empty.");
			throw new ComBizException("WR01");    	
	    }
	    
	    // rallyValidType 검증
	    String rallyValidType = StringUtils.trimToEmpty(params.getString("rallyValidType"));
	    // The type is trimmed before comparison, so " 3 " passes as "3". Anything outside "0" to
	    // "5", including an empty or absent value, fails with WR02. The write methods also trim
	    // before storing the type.
	    if (!StringUtils.equals(rallyValidType, "0")
	    		&& !StringUtils.equals(rallyValidType, "1")
	    		&& !StringUtils.equals(rallyValidType, "2")
	    		&& !StringUtils.equals(rallyValidType, "3")
	    		&& !StringUtils.equals(rallyValidType, "4")
	    		&& !StringUtils.equals(rallyValidType, "5")) {
	    	// Invalid rallyValidType.
	    	logger.error("Invalid rallyValidType. [" + rallyValidType + "]");
			throw new ComBizException("WR02");    	
	    } else {
	    	// Type "1" needs an explicit date and time, types "2" to "5" need a numeric day value,
	    	// and type "0" needs neither. The request write methods blank all three expiry columns
	    	// only for type "0".
	    	if (StringUtils.equals(rallyValidType, "1")) {
	    		// 1: 일자(시간) 지정 (rallyValidDate + rallyValidTime)
	    		if (StringUtils.isBlank(params.getString("rallyValidDate"))) {
	    	    	// rallyValidDate is empty.
	    	    	logger.error("rallyValidDate is empty.");
	    			throw new ComBizException("WR03");    	
	    		}
	    		
	    		// A new formatter is built for each check. The parsed Date is thrown away, so this
	    		// only tests that the text can be read with yyyyMMdd and maps a ParseException to
	    		// WR04.
	    		SimpleDateFormat sdfd = new SimpleDateFormat("yyyyMMdd");
				try {
					sdfd.parse(params.getString("rallyValidDate"));
				} catch (ParseException e) {
	    	    	// invalid rallyValidDate.
	    	    	logger.error("invalid rallyValidDate. [" + params.getString("rallyValidDate") + "]");
	    			throw new ComBizException("WR04");    	
				}
				
	    		if (StringUtils.isBlank(params.getString("rallyValidTime"))) {
	    	    	// rallyValidTime is empty.
	    	    	logger.error("rallyValidTime is empty.");
	    			throw new ComBizException("WR05");    	
	    		}
	    		
	    		// Rally times use the four-digit HHmm pattern, unlike coupon times below, which
	    		// use HHmmss. For example "2359" is read here, while a coupon validTime is read as
	    		// six digits such as "235959".
	    		SimpleDateFormat sdft = new SimpleDateFormat("HHmm");
				try {
					sdft.parse(params.getString("rallyValidTime"));
				} catch (ParseException e) {
	    	    	// invalid rallyValidTime.
	    	    	logger.error("invalid rallyValidTime. [" + params.getString("rallyValidTime") + "]");
	    			throw new ComBizException("WR06");    	
				}
				
				// 만료(일시) 체크
				if (DateUtil.isElapsedDateTime(params.getString("rallyValidDate") + params.getString("rallyValidTime"), "yyyyMMddHHmm")) {
					// The date and time are joined and read with yyyyMMddHHmm, so rallyValidDate
					// "20301231" with rallyValidTime "2359" is checked as "203012312359". When
					// DateUtil.isElapsedDateTime reports that moment as elapsed, the request fails
					// with WR07.
					logger.error("invalid rallyValidDate or rallyValidTime. [" + params.getString("rallyValidDate") + params.getString("rallyValidTime") + "]");
	    			throw new ComBizException("WR07");    				
				}
	    	} else if (!StringUtils.equals(rallyValidType, "0")) {
	    		// 0 이외의 유효구분은 rallyValidDay 필요
	    		if (StringUtils.isBlank(params.getString("rallyValidDay"))) {
	    	    	// rallyValidDay is empty.
	    	    	logger.error("rallyValidDay is empty.");
	    			throw new ComBizException("WR08");    
	    		} 
	    		
	    		// isNumeric accepts only digit characters, so "30" passes while "-1", "1.5" or "30
	    		// " fail with WR09. The blank check just above must come first because isNumeric
	    		// treats an empty string as numeric.
	    		if (!StringUtils.isNumeric(params.getString("rallyValidDay"))) {
	    			// invalid rallyValidDay.
	    	    	logger.error("invalid rallyValidDay. [" + params.getString("rallyValidDay") + "]");
	    			throw new ComBizException("WR09");    	
	    		}
	    	}
	    }

	    // count 검증
	    if (StringUtils.isBlank(params.getString("count"))) {
	    	// count is empty.
	    	logger.error("count is empty.");
			throw new ComBizException("WR10");    	
	    }
	    
	    // count gets the same empty-then-digits pair as the other counters. The write methods
	    // store it under STAMP_ALL_CNT as the raw string, without conversion.
	    if (!StringUtils.isNumeric(params.getString("count"))) {
	    	// invalid count.
	    	logger.error("invalid count. [" + params.getString("count") + "]");
			throw new ComBizException("WR11");    	
	    }
	    
	    // allJoinYn 검증
	    String allJoinYn = params.getString("allJoinYn");
	    
	    // The flag is compared without trimming, so only exact "Y" or "N" pass, and null, "y" or "
	    // Y" fail with WR12. allJoinCnt is checked only under "Y". With "N", any value, even a
	    // non-number, is accepted and later ignored, because the write methods then store 0.
	    if (!StringUtils.equals(allJoinYn, "Y")
	    		&& !StringUtils.equals(allJoinYn, "N")) {
	    	// Invalid allJoinYn.
	    	logger.error("Invalid allJoinYn. [" + allJoinYn + "]");
			throw new ComBizException("WR12");    	
	    } else {
	    	// allJoinCnt (Y일 경우만)
	    	if (StringUtils.equals(allJoinYn, "Y")) {
	    		if (StringUtils.isBlank(params.getString("allJoinCnt"))) {
	    	    	// allJoinCnt is empty.
	    	    	logger.error("allJoinCnt is empty.");
	    			throw new ComBizException("WR13");    				
	    		}
	    		
	    		if (!StringUtils.isNumeric(params.getString("allJoinCnt"))) {
	    			// invalid allJoinCnt.
	    			logger.error("invalid allJoinCnt. [" + params.getString("allJoinCnt") + "]");
	    			throw new ComBizException("WR14");    				    			
	    		}
	    	}
	    }
	    
	    // dayJoinYn 검증
	    String dayJoinYn = params.getString("dayJoinYn");
	    
	    // dayJoinYn follows the same Y/N rule with its own codes WR15 to WR17. The count is read
	    // later through getInt only when the flag is "Y", which is why it has to be numeric only
	    // in that case.
	    if (!StringUtils.equals(dayJoinYn, "Y")
	    		&& !StringUtils.equals(dayJoinYn, "N")) {
	    	// Invalid dayJoinYn.
	    	logger.error("Invalid dayJoinYn. [" + dayJoinYn + "]");
			throw new ComBizException("WR15");    	
	    } else {
	    	// dayJoinCnt (Y일 경우만)
	    	if (StringUtils.equals(dayJoinYn, "Y")) {
	    		if (StringUtils.isBlank(params.getString("dayJoinCnt"))) {
	    			// dayJoinCnt is empty.
	    			logger.error("dayJoinCnt is empty.");
	    			throw new ComBizException("WR16");    				
	    		}
	    		
	    		if (!StringUtils.isNumeric(params.getString("dayJoinCnt"))) {
	    			// invalid dayJoinCnt.
	    			logger.error("invalid dayJoinCnt. [" + params.getString("dayJoinCnt") + "]");
	    			throw new ComBizException("WR17");    				    			
	    		}
	    	}
	    }
	    
	    // dayAccuYn 검증
	    String dayAccuYn = params.getString("dayAccuYn");
	    
	    // dayAccuYn repeats the pattern with codes WR18 to WR20. Its count ends up in the DAY_ACCU
	    // columns on the request row and in dayAccuPsbCnt on a registered rally.
	    if (!StringUtils.equals(dayAccuYn, "Y")
	    		&& !StringUtils.equals(dayAccuYn, "N")) {
	    	// Invalid dayAccuYn.
	    	logger.error("Invalid dayAccuYn. [" + dayAccuYn + "]");
			throw new ComBizException("WR18");    	
	    } else {
	    	// dayAccuCnt (Y일 경우만)
	    	if (StringUtils.equals(dayAccuYn, "Y")) {
	    		if (StringUtils.isBlank(params.getString("dayAccuCnt"))) {
	    	    	// dayAccuCnt is empty.
	    	    	logger.error("dayAccuCnt is empty.");
	    			throw new ComBizException("WR19");    				
	    		}
	    		
	    		if (!StringUtils.isNumeric(params.getString("dayAccuCnt"))) {
	    			// invalid dayAccuCnt.
	    			logger.error("invalid dayAccuCnt. [" + params.getString("dayAccuCnt") + "]");
	    			throw new ComBizException("WR20");    				    			
	    		}
	    	}
	    }
	    
	    // cmpsYn 검증
	    String cmpsYn = params.getString("cmpsYn");
	    
	    // cmpsYn has no companion count. It must be exactly "Y" or "N" and is stored unchanged as
	    // ACCU_ODR_CMPS_YN or accuOdrCmpsYn.
	    if (!StringUtils.equals(cmpsYn, "Y")
	    		&& !StringUtils.equals(cmpsYn, "N")) {
	    	// Invalid cmpsYn.
	    	logger.error("Invalid cmpsYn. [" + cmpsYn + "]");
			throw new ComBizException("WR21");    	
	    }
	    
	    // storeDayAccuYn 검증
	    String storeDayAccuYn = params.getString("storeDayAccuYn");
	    
	    // storeDayAccuYn maps to the MCNT_DAY_ACCU columns in the write methods. Like the other
	    // limit pairs, its count is validated only under "Y".
	    if (!StringUtils.equals(storeDayAccuYn, "Y")
	    		&& !StringUtils.equals(storeDayAccuYn, "N")) {
	    	// Invalid storeDayAccuYn.
	    	logger.error("Invalid storeDayAccuYn. [" + storeDayAccuYn + "]");
			throw new ComBizException("WR22");    	
	    } else {
	    	// storeDayAccuCnt (Y일 경우만)
	    	if (StringUtils.equals(storeDayAccuYn, "Y")) {
	    		if (StringUtils.isBlank(params.getString("storeDayAccuCnt"))) {
	    	    	// storeDayAccuCnt is empty.
	    	    	logger.error("storeDayAccuCnt is empty.");
	    			throw new ComBizException("WR23");    				
	    		}
	    		
	    		if (!StringUtils.isNumeric(params.getString("storeDayAccuCnt"))) {
	    			// invalid storeDayAccuCnt.
	    			logger.error("invalid storeDayAccuCnt. [" + params.getString("storeDayAccuCnt") + "]");
	    			throw new ComBizException("WR24");    				    			
	    		}
	    	}
	    }
	    
	    // pageLinkUrl (등록 요청일 경우)
	    if (checkType == 1) {
	    	// pageLinkUrl is required only for checkType 1. modifyStampRallyRequest never
	    	// overwrites PAGE_LINK_URL, so the value given at registration stays on the stored
	    	// request.
	    	if (StringUtils.isBlank(params.getString("pageLinkUrl"))) {
		    	// pageLinkUrl is empty.
		    	logger.error("pageLinkUrl is empty.");
				throw new BadRequestException("[pageLinkUrl]");    				
	    	}
	    }
	    
        // 스탬프 작업요청 필요수량
	    if (params.containsKey("reqStampCnt")) {	    
		    // reqStampCnt is optional. When the key is absent nothing is checked and the write
		    // methods store 0. A key that is present with a blank value fails with WR25 instead of
		    // being treated as absent.
		    if (StringUtils.isBlank(params.getString("reqStampCnt"))) {
		    	// reqStampCnt is empty.
		    	logger.error("reqStampCnt is empty.");
				throw new ComBizException("WR25");    				
		    }
		    
		    if (!StringUtils.isNumeric(params.getString("reqStampCnt"))) {
		    	// invalid reqStampCnt.
		    	logger.error("invalid reqStampCnt. [" + params.getString("reqStampCnt") + "]");
				throw new ComBizException("WR26");    				    			
		    }
	    }
	    
	    // tmplNo
	    if (StringUtils.isBlank(params.getString("tmplNo"))) {
	    	// tmplNo is empty.
	    	logger.error("tmplNo is empty.");
			// tmplNo only has to be non-blank. It is stored as given under TMPL_NO by both request
			// write methods.
			throw new ComBizException("WR27");    				
	    }
	    
	    // 차수 리스트 정보 검증 (orders)
	    List<TAData> orders = (List<TAData>) params.get("orders");
	    // orders is cast straight from the map and iterated, so this check expects a list under
	    // that key. An empty list passes and leads to no order rows. Each order needs a non-blank
	    // no, which registNewOrders later reads with getInt as RALLY_ODR_NO.
	    for (TAData order : orders) {
		    if (StringUtils.isBlank(order.getString("no"))) {
		    	// orders-no is empty.
		    	logger.error("orders-no is empty.");
				throw new ComBizException("WR28");    	
		    }
		    
		    // 쿠폰정보 검증 (coupons)
		    List<TAData> coupons = (List<TAData>) order.get("coupons");
		    // Each order's coupons are read the same way, so every order is expected to carry a
		    // coupons list, possibly empty. For each coupon, name and both image URLs are
		    // mandatory, while the issue window fields are optional.
		    for (TAData coupon : coupons) {
		    	if (StringUtils.isBlank(coupon.getString("name"))) {
		    		// orders-coupons-name is empty.
		    		logger.error("orders-coupons-name is empty.");
		    		throw new ComBizException("WR29");    	
		    	}
		    	
		    	if (StringUtils.isBlank(coupon.getString("imageUrl"))) {
		    		// orders-coupons-imageUrl is empty.
		    		logger.error("orders-coupons-imageUrl is empty.");
		    		throw new ComBizException("WR30");    	
		    	}
		    	
		    	if (StringUtils.isBlank(coupon.getString("detailImageUrl"))) {
		    		// orders-coupons-detailImageUrl is empty.
		    		logger.error("orders-coupons-detailImageUrl is empty.");
		    		throw new ComBizException("WR31");    	
		    	}
		    	
		    	// issueStart, EndDate, Time 검증 
		    	SimpleDateFormat sdfd = new SimpleDateFormat("yyyyMMdd");
				// Issue and validity times on coupons use HHmmss. Each of the four issue fields is
				// checked only when it is non-blank, so a coupon may carry a start date without an
				// end date and still pass.
				SimpleDateFormat sdft = new SimpleDateFormat("HHmmss");
				
				if (StringUtils.isNotBlank(coupon.getString("issueStartDate"))) {
		    		try {
						sdfd.parse(coupon.getString("issueStartDate"));
					} catch (ParseException e) {
		    	    	// orders-coupons-issueStartDate.
		    	    	logger.error("invalid coupons-issueStartDate. [" + coupon.getString("issueStartDate") + "]");
		    			throw new ComBizException("WR32");    	
					}
		    	}
				
				if (StringUtils.isNotBlank(coupon.getString("issueStartTime"))) {
		    		try {
						sdft.parse(coupon.getString("issueStartTime"));
					} catch (ParseException e) {
		    	    	// orders-coupons-issueStartTime
		    	    	logger.error("invalid coupons-issueStartTime. [" + coupon.getString("issueStartTime") + "]");
		    			throw new ComBizException("WR33");    	
					}
		    	}
		    	
				if (StringUtils.isNotBlank(coupon.getString("issueEndDate"))) {
		    		try {
						sdfd.parse(coupon.getString("issueEndDate"));
					} catch (ParseException e) {
		    	    	// orders-coupons-issueEndDate
		    	    	logger.error("invalid coupons-issueEndDate. [" + coupon.getString("issueEndDate") + "]");
		    			throw new ComBizException("WR34");    	
					}
		    	}
				
				if (StringUtils.isNotBlank(coupon.getString("issueEndTime"))) {
		    		try {
						sdft.parse(coupon.getString("issueEndTime"));
					} catch (ParseException e) {
		    	    	// orders-coupons-issueEndTime
		    	    	logger.error("invalid coupons-issueEndTime. [" + coupon.getString("issueEndTime") + "]");
		    			throw new ComBizException("WR35");    	
					}
		    	}
				
		    	// validType 검증
				if (StringUtils.isEmpty(StringUtils.trimToEmpty(coupon.getString("validType")))) {
					// A blank or absent validType is written back into the coupon map as "2". A
					// later registNewOrders call on the same params therefore stores "2" as
					// EXP_DAY_CALC_DIV_CD. A write method called without this check stores the
					// field as sent.
					coupon.set("validType", "2");	// 기본값 2 설정
				}
		    	String validType = StringUtils.trimToEmpty(coupon.getString("validType"));
		    	// Coupon validity types are limited to "0" to "3", a narrower set than the rally's
		    	// "0" to "5", and an invalid one fails with WR36.
		    	if (!StringUtils.equals(validType, "0")
		    			&& !StringUtils.equals(validType, "1")
		    			&& !StringUtils.equals(validType, "2")
		    			&& !StringUtils.equals(validType, "3")) {
		    		// Invalid orders-coupons-validType.
		    		logger.error("Invalid coupons-validType. [" + validType + "]");
		    		throw new ComBizException("WR36");    		    		
		    	} else {
		    		if (StringUtils.equals(validType, "1")) {
		    			// 1: 일자(시간) 지정 (validDate + validTime)
		    			if (StringUtils.isBlank(coupon.getString("validDate"))) {
		    				// orders-coupons-validDate is empty.
		    				logger.error("orders-coupons-validDate is empty.");
		    				throw new ComBizException("WR37");    				    				
		    			}
		    			
		    			try {
							sdfd.parse(coupon.getString("validDate"));
						} catch (ParseException e) {
			    			// orders-coupons-validDate is invalid.
			    			logger.error("invalid coupons-validDate. [" + coupon.getString("validDate") + "]");
			    			throw new ComBizException("WR38");    				    			
						}
		    			
		    			if (StringUtils.isBlank(coupon.getString("validTime"))) {
		    				// orders-coupons-validTime is empty.
		    				logger.error("orders-coupons-validTime is empty.");
		    				throw new ComBizException("WR39");    				    				
		    			}
		    			
		    			try {
							sdft.parse(coupon.getString("validTime"));
						} catch (ParseException e) {
							// orders-coupons-validTime is invalid.
		    				logger.error("invalid coupons-validTime. [" + coupon.getString("validTime") + "]");
			    			throw new ComBizException("WR40");    				    			
						}
		    			
		    			// 만료(일시) 체크
		    			if (DateUtil.isElapsedDateTime(coupon.getString("validDate") + coupon.getString("validTime"), "yyyyMMddHHmmss")) {
		    				// Coupon expiry joins validDate and validTime under yyyyMMddHHmmss;
		    				// for example "20301231" plus "235959" becomes "20301231235959". A
		    				// moment reported as elapsed fails with WR41.
		    				logger.error("invalid orders-coupons-validDate or orders-coupons-validTime. [" + coupon.getString("validDate") + coupon.getString("validTime") + "]");
		    				throw new ComBizException("WR41");    				
		    			}
		    			
		    		} else if (!StringUtils.equals(validType, "0")) {
		    			// 0 일 경우만 validDay 생략
		    			if (StringUtils.isBlank(coupon.getString("validDay"))) {
		    				// orders-coupons-validDay is empty.
		    				logger.error("orders-coupons-validDay is empty.");
		    				throw new ComBizException("WR42");    				    				
		    			}
		    			
		    			// Types "2" and "3" need a digits-only validDay. Type "0" skips every
		    			// validity field, so its validDate, validTime and validDay are stored
		    			// exactly as sent.
		    			if (!StringUtils.isNumeric(coupon.getString("validDay"))) {
		    				// orders-coupons-validDay is invalid.
		    				logger.error("invalid coupons-validDay. [" + coupon.getString("validDay") + "]");
		    				throw new ComBizException("WR43");    				    			
		    			}
		    		}
		    	}
		    }
	    }
	    
	    // 쿠폰 정보 검증 (coupons)
	    List<TAData> coupons = (List<TAData>) params.get("coupons");
	    // Stamp-count coupons come from the top-level coupons list and are checked with their own
	    // codes, WR44 to WR60. Unlike order coupons, they also need isuCount. registNewCoupons
	    // stores isuCount as ISU_SEQ, and the rally modify methods use it to match stored coupons.
	    for (TAData coupon : coupons) {
	    	if (StringUtils.isBlank(coupon.getString("name"))) {
	    		// coupons-name is empty.
	    		logger.error("coupons-name is empty.");
	    		throw new ComBizException("WR44");    	
	    	}
	    	
	    	if (StringUtils.isBlank(coupon.getString("isuCount"))) {
	    		// coupons-isuCount is empty.
	    		logger.error("coupons-isuCount is empty.");
	    		throw new ComBizException("WR45");    	
	    	}
	    	
	    	// isuCount must be all digits, because the modify methods compare it with ISU_SEQ
	    	// through getInt; "5", for instance, is later matched against a stored ISU_SEQ of 5.
	    	if (!StringUtils.isNumeric(coupon.getString("isuCount"))) {
	    		// invalid coupons-isuCount.
	    		logger.error("invalid coupons-isuCount. [" + coupon.getString("isuCount") + "]");
	    		throw new ComBizException("WR46");    				    			
	    	}

	    	if (StringUtils.isBlank(coupon.getString("imageUrl"))) {
	    		// coupons-imageUrl is empty.
	    		logger.error("coupons-imageUrl is empty.");
	    		throw new ComBizException("WR47");    	
	    	}
	    	
	    	if (StringUtils.isBlank(coupon.getString("detailImageUrl"))) {
	    		// coupons-detailImageUrl is empty.
	    		logger.error("coupons-detailImageUrl is empty.");
	    		throw new ComBizException("WR48");    	
	    	}
	    	
	    	// issueStart, EndDate, Time 검증 
	    	SimpleDateFormat sdfd = new SimpleDateFormat("yyyyMMdd");
			SimpleDateFormat sdft = new SimpleDateFormat("HHmmss");
			
			if (StringUtils.isNotBlank(coupon.getString("issueStartDate"))) {
	    		try {
					sdfd.parse(coupon.getString("issueStartDate"));
				} catch (ParseException e) {
	    	    	// coupons-issueStartDate.
	    	    	logger.error("invalid coupons-issueStartDate. [" + coupon.getString("issueStartDate") + "]");
	    			throw new ComBizException("WR49");    	
				}
	    	}
			
			if (StringUtils.isNotBlank(coupon.getString("issueStartTime"))) {
	    		try {
					sdft.parse(coupon.getString("issueStartTime"));
				} catch (ParseException e) {
	    	    	// coupons-issueStartTime
	    	    	logger.error("invalid coupons-issueStartTime. [" + coupon.getString("issueStartTime") + "]");
	    			throw new ComBizException("WR50");    	
				}
	    	}
	    	
			if (StringUtils.isNotBlank(coupon.getString("issueEndDate"))) {
	    		try {
					sdfd.parse(coupon.getString("issueEndDate"));
				} catch (ParseException e) {
	    	    	// coupons-issueEndDate
	    	    	logger.error("invalid coupons-issueEndDate. [" + coupon.getString("issueEndDate") + "]");
	    			throw new ComBizException("WR51");    	
				}
	    	}
			
			if (StringUtils.isNotBlank(coupon.getString("issueEndTime"))) {
	    		try {
					sdft.parse(coupon.getString("issueEndTime"));
				} catch (ParseException e) {
	    	    	// coupons-issueEndTime
	    	    	logger.error("invalid coupons-issueEndTime. [" + coupon.getString("issueEndTime") + "]");
	    			throw new ComBizException("WR52");    	
				}
	    	}
			
	    	// validType 검증
			if (StringUtils.isEmpty(StringUtils.trimToEmpty(coupon.getString("validType")))) {
				// The same default as for order coupons applies here: a blank validType becomes
				// "2" in the request map itself, so registNewCoupons copies "2" into
				// EXP_DAY_CALC_DIV_CD.
				coupon.set("validType", "2");	// 기본값 2 설정
			}
	    	String validType = StringUtils.trimToEmpty(coupon.getString("validType"));
	    	if (!StringUtils.equals(validType, "0")
	    			&& !StringUtils.equals(validType, "1")
	    			&& !StringUtils.equals(validType, "2")
	    			&& !StringUtils.equals(validType, "3")) {
	    		// Invalid coupons-validType.
	    		logger.error("Invalid coupons-validType. [" + validType + "]");
	    		throw new ComBizException("WR53");    		    		
	    	} else {
	    		if (StringUtils.equals(validType, "1")) {
	    			// 1: 일자(시간) 지정 (validDate + validTime)
	    			if (StringUtils.isBlank(coupon.getString("validDate"))) {
	    				// coupons-validDate is empty.
	    				logger.error("coupons-validDate is empty.");
	    				throw new ComBizException("WR54");    				    				
	    			}
	    			
	    			try {
						sdfd.parse(coupon.getString("validDate"));
					} catch (ParseException e) {
		    			// coupons-validDate is invalid.
		    			logger.error("invalid coupons-validDate. [" + coupon.getString("validDate") + "]");
		    			throw new ComBizException("WR55");    				    			
					}
	    			
	    			if (StringUtils.isBlank(coupon.getString("validTime"))) {
	    				// coupons-validTime is empty.
	    				logger.error("coupons-validTime is empty.");
	    				throw new ComBizException("WR56");    				    				
	    			}
	    			
	    			try {
						sdft.parse(coupon.getString("validTime"));
					} catch (ParseException e) {
						// coupons-validTime is invalid.
	    				logger.error("invalid coupons-validTime. [" + coupon.getString("validTime") + "]");
		    			throw new ComBizException("WR57");    				    			
					}
	    			
	    			// 만료(일시) 체크
	    			if (DateUtil.isElapsedDateTime(coupon.getString("validDate") + coupon.getString("validTime"), "yyyyMMddHHmmss")) {
	    				logger.error("invalid coupons-validDate or coupons-validTime. [" + coupon.getString("validDate") + coupon.getString("validTime") + "]");
	    				throw new ComBizException("WR58");    				
	    			}
	    			
	    		} else if (!StringUtils.equals(validType, "0")) {
	    			// 0 일 경우만 validDay 생략
	    			if (StringUtils.isBlank(coupon.getString("validDay"))) {
	    				// coupons-validDay is empty.
	    				logger.error("coupons-validDay is empty.");
	    				throw new ComBizException("WR59");    				    				
	    			}
	    			
	    			if (!StringUtils.isNumeric(coupon.getString("validDay"))) {
	    				// coupons-validDay is invalid.
	    				logger.error("invalid coupons-validDay. [" + coupon.getString("validDay") + "]");
	    				throw new ComBizException("WR60");    				    			
	    			}
	    		}
	    	}
	    }
	}
	
	
	// 스탬프 랠리 요청
	@Transactional(rollbackFor = Exception.class)
	public String registStampRallyRequest(TAData params, TAData serviceInfo) {
	    // brandId 존재여부 확인
	    String brandId = params.getString("brandId");
	    
	    // brandId was already required by checkStampRallyRequest, and here it must also match a
	    // brand row. A null or empty result takes the else branch and fails before anything is
	    // inserted.
	    TAData brandInfo = null;
	    try {
	    	// Any exception from the lookup is replaced by ComBizException with code C999. Every
	    	// wrapped DAO call in this class uses the same translation.
	    	brandInfo = dao.select("rally-manage.selectBrandInfo", brandId);
	    } catch (Exception e) {
			throw new ComBizException("C999");
	    }
	    
	    if (brandInfo != null && !brandInfo.isEmpty()) {
	        // 스탬프랠리 요청 등록
	    	String reqNo = StringUtils.replace(UUIDUtils.generateUUID(), "-", "");
	    	
	    	// reqNo is the generated id with its dashes removed. It keys the request row and every
	    	// order and coupon row written below, and it is the value returned to the caller.
	    	TAData stampRallyReqInfo = new TAData(false);
	    	stampRallyReqInfo.set("REQ_NO", reqNo);
	    	stampRallyReqInfo.set("SVC_CD", serviceInfo.getString("service"));
	    	// New requests always start with STAT_CD "1". modifyStampRallyRequest keeps whatever
	    	// status the stored row already has.
	    	stampRallyReqInfo.set("STAT_CD", "1");		// STAT_CD (요청상태코드)
	    	stampRallyReqInfo.set("RALLY_NM", params.getString("rallyName"));
	    	stampRallyReqInfo.set("RALLY_IMG_URL", params.getString("imageUrl"));
	    	stampRallyReqInfo.set("RALLY_DESC", params.getString("rallyDesc"));
	    	stampRallyReqInfo.set("BRND_ID", brandId);
	    	
	        // rallyValidType
		    String rallyValidType = StringUtils.trimToEmpty(params.getString("rallyValidType"));
		    // Type "0" blanks all three expiry columns. Any other type copies all three trimmed,
		    // so a type "2" request with rallyValidDay "30" stores EXP_DIV_VAL "30", and
		    // DSN_EXP_DT and DSN_EXP_TM are empty when no date or time was sent.
		    if (StringUtils.equals(rallyValidType, "0")) {
		    	stampRallyReqInfo.set("EXP_DIV_CD", "0");		// 0: 제한없음
		    	stampRallyReqInfo.set("EXP_DIV_VAL", "");
		    	stampRallyReqInfo.set("DSN_EXP_DT", "");		// DSN_EXP_DT (제한없음일 경우 공백처리)
		    	stampRallyReqInfo.set("DSN_EXP_TM", "");		// DSN_EXP_TM (제한없음일 경우 공백처리)
		    } else {
		    	stampRallyReqInfo.set("EXP_DIV_CD", rallyValidType);		// EXP_DIV_CD
		    	stampRallyReqInfo.set("EXP_DIV_VAL", StringUtils.trimToEmpty(params.getString("rallyValidDay")));	// EXP_DIV_VAL
		    	stampRallyReqInfo.set("DSN_EXP_DT", StringUtils.trimToEmpty(params.getString("rallyValidDate")));	// DSN_EXP_DT
		    	stampRallyReqInfo.set("DSN_EXP_TM", StringUtils.trimToEmpty(params.getString("rallyValidTime")));	// DSN_EXP_TM
		    }
		    
	    	stampRallyReqInfo.set("STAMP_ALL_CNT", params.getString("count"));	    	
	    	stampRallyReqInfo.set("BENEFIT_INFO", params.getString("benefit"));
	    	
	    	stampRallyReqInfo.set("STAMP_BG_IMG_URL", params.getString("bgImageUrl"));
	    	stampRallyReqInfo.set("STAMP_BG_IMG_FILTER", params.getString("bgImageFilter"));
	    	stampRallyReqInfo.set("STAMP_BG_DIM_YN", params.getString("bgDimYn"));
	    	stampRallyReqInfo.set("STAMP_BG_HEAD_YN", params.getString("bgHeadYn"));	    	
	    	stampRallyReqInfo.set("STAMP_ACCU_ON_IMG_URL", params.getString("onImageUrl"));
	    	stampRallyReqInfo.set("STAMP_ACCU_OFF_IMG_URL", params.getString("offImageUrl"));
	    	
	        // allJoinYn / allJoinCnt
		    String allJoinYn = StringUtils.trimToEmpty(params.getString("allJoinYn"));
		    // Each limit count defaults to 0 and is read with getInt only when its flag is "Y".
		    // With allJoinYn "N" and allJoinCnt "5", the row gets ALL_JOIN_LMT_YN "N" and
		    // ALL_JOIN_PSB_CNT 0. The flag is trimmed here, although the validator lets through
		    // only exact "Y" or "N".
		    int allJoinCnt = 0;
		    if (StringUtils.equals(allJoinYn, "Y")) {
		    	allJoinCnt = params.getInt("allJoinCnt");
		    }
	    	stampRallyReqInfo.set("ALL_JOIN_LMT_YN", allJoinYn);
	    	stampRallyReqInfo.set("ALL_JOIN_PSB_CNT", allJoinCnt);
	    	
	        // dayJoinYn / dayJoinCnt
		    String dayJoinYn = StringUtils.trimToEmpty(params.getString("dayJoinYn"));
		    int dayJoinCnt = 0;
		    if (StringUtils.equals(dayJoinYn, "Y")) {
		    	dayJoinCnt = params.getInt("dayJoinCnt");
		    } 
	    	stampRallyReqInfo.set("DAY_JOIN_LMT_YN", dayJoinYn);
	    	stampRallyReqInfo.set("DAY_JOIN_PSB_CNT", dayJoinCnt);	    	
	    	
	        // dayAccuYn / dayAccuCnt
		    String dayAccuYn = StringUtils.trimToEmpty(params.getString("dayAccuYn"));
		    int dayAccuCnt = 0;
		    if (StringUtils.equals(dayAccuYn, "Y")) {
		    	dayAccuCnt = params.getInt("dayAccuCnt");
		    }
	    	stampRallyReqInfo.set("DAY_ACCU_LMT_YN", dayAccuYn);
	    	stampRallyReqInfo.set("DAY_ACCU_PSB_CNT", dayAccuCnt);	    	
	    	
	        // cmpsYn
	    	stampRallyReqInfo.set("ACCU_ODR_CMPS_YN", params.getString("cmpsYn"));	    	
	    	
	        // storeDayAccuYn / storeDayAccuCnt
		    String storeDayAccuYn = StringUtils.trimToEmpty(params.getString("storeDayAccuYn"));
		    int storeDayAccuCnt = 0;
		    if (StringUtils.equals(storeDayAccuYn, "Y")) {
		    	storeDayAccuCnt = params.getInt("storeDayAccuCnt");
		    }
	    	stampRallyReqInfo.set("MCNT_DAY_ACCU_LMT_YN", storeDayAccuYn);
	    	stampRallyReqInfo.set("MCNT_DAY_ACCU_PSB_CNT", storeDayAccuCnt);	    	
	    	
	        // 쿠폰표시구분 cpnDispTypCd
	    	stampRallyReqInfo.set("CPN_DISP_TYP_CD", params.getString("cpnDispTypCd"));	    			    				    	
	    	
	        // pageLinkUrl
	    	stampRallyReqInfo.set("PAGE_LINK_URL", params.getString("pageLinkUrl"));
	    	
	        // reqEmail
	    	stampRallyReqInfo.set("REQ_EMAIL", params.getString("reqEmail"));
	    	
	        // reqTel
	    	stampRallyReqInfo.set("REQ_TEL", params.getString("reqTel"));
	    	
	        // reqId
	    	stampRallyReqInfo.set("REQ_ID", params.getString("reqId"));

	        // 스탬프 작업요청 필요수량
	    	int reqStampCnt = 0;
	    	// reqStampCnt is read only when the key exists, matching the validator's presence
	    	// rule. Without the key, REQ_STAMP_CNT is 0.
	    	if (params.containsKey("reqStampCnt")) {
	    		reqStampCnt = params.getInt("reqStampCnt");
	    	}
	    	stampRallyReqInfo.set("REQ_STAMP_CNT", reqStampCnt);
	    	
	    	// tmplNo
	    	stampRallyReqInfo.set("TMPL_NO", params.getString("tmplNo"));
	    	
	        // 배송 (delivPostNo / delivAddress)
	    	stampRallyReqInfo.set("DELIV_POST_NO", params.getString("delivPostNo"));
	    	stampRallyReqInfo.set("DELIV_ADDRESS", params.getString("delivAddress"));
	    	
	        // The request row is inserted before its children, and the order and coupon rows
	        // written next reuse its reqNo. If any later insert fails, rollbackFor = Exception
	        // undoes this row as well.
	        try {
	        	dao.insert("rally-manage.insertStampRallyReqInfo", stampRallyReqInfo);	        	
	        } catch (Exception e) {
	    		throw new ComBizException("C999");
	        }	    	
	        
	        // 차수별 정보 등록
	        registNewOrders(params, reqNo);
	        
	        // 쿠폰 정보 등록
	        registNewCoupons(params, reqNo);
	        
	        // The returned reqNo is the key that modifyStampRallyRequest and
	        // getStampRallyRequestInfo read back from the request body.
	        return reqNo;
	    } else {
	    	logger.error("Invalid brandId. [" + brandId + "]");
			// Unlike the coded failures in the check method, the argument here is the literal
			// "[brandId]", and it is logged with the rejected value first.
			throw new ComBizException("[brandId]");
	    }
	}
	

	// 신규 차수 정보 등록
	private void registNewOrders(TAData params, String reqNo) {
	    // 차수 리스트 정보 등록 (orders) 및 쿠폰 정보 등록 (orders-coupons)
	    List<TAData> orders = (List<TAData>) params.get("orders");
	    for (TAData order : orders) {
	    	TAData orderInfo = new TAData(false);
	    	orderInfo.set("REQ_NO", reqNo);
	    	// order.getInt("no") becomes RALLY_ODR_NO on both the order row and each of its coupon
	    	// rows. The validator only ensures that the value is non-blank.
	    	orderInfo.set("RALLY_ODR_NO", order.getInt("no"));
	    	orderInfo.set("RALLY_ORR_NO_DESC", order.getString("desc"));
	    	
	        try {
	        	dao.insert("rally-manage.insertStampRallyOrderReqInfo", orderInfo);
	        } catch (Exception e) {
	    		throw new ComBizException("C999");
	        }
	        
	        // 쿠폰정보
	        List<TAData> coupons = (List<TAData>) order.get("coupons");
	        // seqNo restarts at 0 for each order and is incremented before use. An order with two
	        // coupons gets SEQ_NO 1 and 2, and the next order starts again at 1.
	        int seqNo = 0;
	        for (TAData coupon : coupons) {
	        	TAData orderCouponInfo  = new TAData(false);
	        	orderCouponInfo.set("REQ_NO", reqNo);
	        	orderCouponInfo.set("RALLY_ODR_NO", order.getInt("no"));
	        	seqNo++;
	        	orderCouponInfo.set("SEQ_NO", seqNo);
	        	orderCouponInfo.set("CPN_NM", coupon.getString("name"));
	        	orderCouponInfo.set("CPN_DESC", coupon.getString("cpnDesc"));
	        	// Order coupons are always stored with CPN_TYP_CD "1", an empty CPN_DIV_CD and
	        	// CPN_USE_YN "Y", whatever the request holds.
	        	orderCouponInfo.set("CPN_TYP_CD", "1");		// CPN_TYP_CD (1: 일반쿠폰, ...)
	        	orderCouponInfo.set("CPN_DIV_CD", "");
	        	orderCouponInfo.set("CPN_USE_YN", "Y");
	        	orderCouponInfo.set("CPN_IMG_URL", coupon.getString("imageUrl"));
	        	orderCouponInfo.set("CPN_IMG_DTL_URL", coupon.getString("detailImageUrl"));
	        	orderCouponInfo.set("CPN_ON_IMG_URL", coupon.getString("onImageUrl"));
	        	orderCouponInfo.set("CPN_OFF_IMG_URL", coupon.getString("offImageUrl"));
	        	
	        	// Only issueStartDate decides the branch. When it is blank, the window opens at
	        	// the current date and time from DateUtil and ends at 99991231 235959. Otherwise
	        	// all four issue fields are copied exactly as sent, including any that are blank.
	        	if (StringUtils.isBlank(coupon.getString("issueStartDate"))) {
		        	orderCouponInfo.set("ISU_ST_DT", DateUtil.getCurrentDate());
		        	orderCouponInfo.set("ISU_ST_TM", DateUtil.getCurrentTime());
		        	orderCouponInfo.set("ISU_EN_DT", "99991231");
		        	orderCouponInfo.set("ISU_EN_TM", "235959");	        		
	        	} else {
		        	orderCouponInfo.set("ISU_ST_DT", coupon.getString("issueStartDate"));
		        	orderCouponInfo.set("ISU_ST_TM", coupon.getString("issueStartTime"));
		        	orderCouponInfo.set("ISU_EN_DT", coupon.getString("issueEndDate"));
		        	orderCouponInfo.set("ISU_EN_TM", coupon.getString("issueEndTime"));
	        	}
	        	
	        	// Validity fields are copied whatever the type, so the stored row reflects what
	        	// the request held, including the default "2" written by the check method.
	        	orderCouponInfo.set("EXP_DAY_CALC_DIV_CD", coupon.getString("validType"));
	        	orderCouponInfo.set("DSN_EXP_DT", coupon.getString("validDate"));
	        	orderCouponInfo.set("DSN_EXP_TM", coupon.getString("validTime"));
	        	orderCouponInfo.set("EXP_DAY_CALC_VAL", coupon.getString("validDay"));
	        	
		        try {
		        	dao.insert("rally-manage.insertStampRallyOrderCpnReqInfo", orderCouponInfo);
		        } catch (Exception e) {
		    		throw new ComBizException("C999");
		        }	        	
	        }
	    }
	}


	// 신규 쿠폰 정보 등록
	private void registNewCoupons(TAData params, String reqNo) {
	    // 쿠폰 정보 등록 (coupons)
	    List<TAData> coupons = (List<TAData>) params.get("coupons");
	    // seqNo counts across the whole top-level list, so three coupons get SEQ_NO 1, 2 and 3
	    // whatever their isuCount values are.
	    int seqNo = 0;
	    for (TAData coupon : coupons) {
	    	TAData cpnInfo  = new TAData(false);
	    	cpnInfo.set("REQ_NO", reqNo);
	    	// ISU_SEQ is the coupon's stamp count, isuCount.
	    	cpnInfo.set("ISU_SEQ", coupon.getString("isuCount"));
	    	seqNo++;
	    	cpnInfo.set("SEQ_NO", seqNo);
	    	cpnInfo.set("CPN_NM", coupon.getString("name"));
	    	cpnInfo.set("CPN_DESC", coupon.getString("cpnDesc"));
	    	// Unlike order coupons, the type code here comes from the request's typCd, trimmed,
	    	// and becomes an empty string when that key is absent.
	    	cpnInfo.set("CPN_TYP_CD", StringUtils.trimToEmpty(coupon.getString("typCd")));
	    	cpnInfo.set("CPN_DIV_CD", "");
	    	cpnInfo.set("CPN_USE_YN", "Y");
	    	cpnInfo.set("CPN_IMG_URL", coupon.getString("imageUrl"));
	    	cpnInfo.set("CPN_IMG_DTL_URL", coupon.getString("detailImageUrl"));
	    	cpnInfo.set("CPN_ON_IMG_URL", coupon.getString("onImageUrl"));
	    	cpnInfo.set("CPN_OFF_IMG_URL", coupon.getString("offImageUrl"));
	    	
	    	// The same issue-window rule as in registNewOrders applies: a blank start date yields
	    	// the current date and time through 99991231 235959, and otherwise the four fields are
	    	// copied as sent.
	    	if (StringUtils.isBlank(coupon.getString("issueStartDate"))) {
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
	        	dao.insert("rally-manage.insertStampRallyCpnReqInfo", cpnInfo);
	        } catch (Exception e) {
	    		throw new ComBizException("C999");
	        }
	    }
	    
	}

	// 스탬프 랠리 요청 수정
	@Transactional(rollbackFor = Exception.class)
	public void modifyStampRallyRequest(TAData params, TAData serviceInfo) {
	    // reqNo was required by checkStampRallyRequest with checkType 2. This method loads that
	    // stored request, overwrites its editable columns, and replaces all of its order and
	    // coupon rows.
	    String reqNo = params.getString("reqNo");
	    
	    // 요청정보 조회
	    TAData stampRallyReqInfo = null;
	    try {
	    	// The loaded row is reused as the update parameter. Columns not set below, such as
	    	// REQ_NO, SVC_CD, STAT_CD, BRND_ID and PAGE_LINK_URL, are therefore written back with
	    	// their stored values.
	    	stampRallyReqInfo = dao.select("rally-manage.selectStampRallyReqInfo", reqNo);
	    } catch (Exception e) {
			throw new ComBizException("C999");
	    }
	    
        // 스탬프랠리 요청 정보 수정
    	stampRallyReqInfo.set("RALLY_NM", params.getString("rallyName"));
    	stampRallyReqInfo.set("RALLY_IMG_URL", params.getString("imageUrl"));
    	stampRallyReqInfo.set("RALLY_DESC", params.getString("rallyDesc"));
    	
        // rallyValidType
	    String rallyValidType = StringUtils.trimToEmpty(params.getString("rallyValidType"));
	    // Expiry columns follow the same split as on registration: type "0" clears them, and any
	    // other type copies the trimmed day, date and time.
	    if (StringUtils.equals(rallyValidType, "0")) {
	    	stampRallyReqInfo.set("EXP_DIV_CD", "0");		// 0: 제한없음
	    	stampRallyReqInfo.set("EXP_DIV_VAL", "");
	    	stampRallyReqInfo.set("DSN_EXP_DT", "");		// DSN_EXP_DT (제한없음일 경우 공백처리)
	    	stampRallyReqInfo.set("DSN_EXP_TM", "");		// DSN_EXP_TM (제한없음일 경우 공백처리)
	    } else {
	    	stampRallyReqInfo.set("EXP_DIV_CD", rallyValidType);		// EXP_DIV_CD
	    	stampRallyReqInfo.set("EXP_DIV_VAL", StringUtils.trimToEmpty(params.getString("rallyValidDay")));	// EXP_DIV_VAL
	    	stampRallyReqInfo.set("DSN_EXP_DT", StringUtils.trimToEmpty(params.getString("rallyValidDate")));	// DSN_EXP_DT
	    	stampRallyReqInfo.set("DSN_EXP_TM", StringUtils.trimToEmpty(params.getString("rallyValidTime")));	// DSN_EXP_TM
	    }
	    
    	stampRallyReqInfo.set("STAMP_ALL_CNT", params.getString("count"));	    	
    	stampRallyReqInfo.set("BENEFIT_INFO", params.getString("benefit"));
    	
    	stampRallyReqInfo.set("STAMP_BG_IMG_URL", params.getString("bgImageUrl"));
    	stampRallyReqInfo.set("STAMP_BG_IMG_FILTER", params.getString("bgImageFilter"));
    	stampRallyReqInfo.set("STAMP_BG_DIM_YN", params.getString("bgDimYn"));
    	stampRallyReqInfo.set("STAMP_BG_HEAD_YN", params.getString("bgHeadYn"));
    	stampRallyReqInfo.set("STAMP_ACCU_ON_IMG_URL", params.getString("onImageUrl"));
    	stampRallyReqInfo.set("STAMP_ACCU_OFF_IMG_URL", params.getString("offImageUrl"));
    	
        // allJoinYn / allJoinCnt
	    String allJoinYn = StringUtils.trimToEmpty(params.getString("allJoinYn"));
	    int allJoinCnt = 0;
	    if (StringUtils.equals(allJoinYn, "Y")) {
	    	allJoinCnt = params.getInt("allJoinCnt");
	    }
    	stampRallyReqInfo.set("ALL_JOIN_LMT_YN", allJoinYn);
    	stampRallyReqInfo.set("ALL_JOIN_PSB_CNT", allJoinCnt);
    	
        // dayJoinYn / dayJoinCnt
	    String dayJoinYn = StringUtils.trimToEmpty(params.getString("dayJoinYn"));
	    int dayJoinCnt = 0;
	    if (StringUtils.equals(dayJoinYn, "Y")) {
	    	dayJoinCnt = params.getInt("dayJoinCnt");
	    } 
    	stampRallyReqInfo.set("DAY_JOIN_LMT_YN", dayJoinYn);
    	stampRallyReqInfo.set("DAY_JOIN_PSB_CNT", dayJoinCnt);	    	
    	
        // dayAccuYn / dayAccuCnt
	    String dayAccuYn = StringUtils.trimToEmpty(params.getString("dayAccuYn"));
	    int dayAccuCnt = 0;
	    if (StringUtils.equals(dayAccuYn, "Y")) {
	    	dayAccuCnt = params.getInt("dayAccuCnt");
	    }
    	stampRallyReqInfo.set("DAY_ACCU_LMT_YN", dayAccuYn);
    	stampRallyReqInfo.set("DAY_ACCU_PSB_CNT", dayAccuCnt);	    	
    	
        // cmpsYn
    	stampRallyReqInfo.set("ACCU_ODR_CMPS_YN", params.getString("cmpsYn"));	    	
    	
        // storeDayAccuYn / storeDayAccuCnt
	    String storeDayAccuYn = StringUtils.trimToEmpty(params.getString("storeDayAccuYn"));
	    int storeDayAccuCnt = 0;
	    if (StringUtils.equals(storeDayAccuYn, "Y")) {
	    	storeDayAccuCnt = params.getInt("storeDayAccuCnt");
	    }
    	stampRallyReqInfo.set("MCNT_DAY_ACCU_LMT_YN", storeDayAccuYn);
    	stampRallyReqInfo.set("MCNT_DAY_ACCU_PSB_CNT", storeDayAccuCnt);	    	
    	
        // 쿠폰표시구분 cpnDispTypCd
    	stampRallyReqInfo.set("CPN_DISP_TYP_CD", params.getString("cpnDispTypCd"));	    			    				    	
    	
        // reqEmail
    	stampRallyReqInfo.set("REQ_EMAIL", params.getString("reqEmail"));
    	
        // reqTel
    	stampRallyReqInfo.set("REQ_TEL", params.getString("reqTel"));
    	
        // reqId
    	stampRallyReqInfo.set("REQ_ID", params.getString("reqId"));

        // 스탬프 작업요청 필요수량
    	int reqStampCnt = 0;
    	if (params.containsKey("reqStampCnt")) {
    		reqStampCnt = params.getInt("reqStampCnt");
    	}
    	stampRallyReqInfo.set("REQ_STAMP_CNT", reqStampCnt);
    	
    	// tmplNo
    	stampRallyReqInfo.set("TMPL_NO", params.getString("tmplNo"));

        // 배송 (delivPostNo / delivAddress)
    	stampRallyReqInfo.set("DELIV_POST_NO", params.getString("delivPostNo"));
    	stampRallyReqInfo.set("DELIV_ADDRESS", params.getString("delivAddress"));
    	
        try {
        	// The parent row is updated first, then the child rows are deleted and rebuilt. The
        	// transaction undoes the whole sequence if any step throws.
        	dao.update("rally-manage.updateStampRallyReqInfo", stampRallyReqInfo);	        	
        } catch (Exception e) {
    		throw new ComBizException("C999");
        }	    	
        
        // 기존정보 삭제 (order, order-coupon, coupon)
        try {
        	// All three deletes use only REQ_NO, which removes every order, order coupon and
        	// top-level coupon of the request. One parameter object serves all three.
        	TAData cpnInfo = new TAData(false);
        	cpnInfo.set("REQ_NO", reqNo);
        	
        	dao.delete("rally-manage.deleteStampRallyOrderReqInfo", cpnInfo);
        	dao.delete("rally-manage.deleteStampRallyOrderCpnReqInfo", cpnInfo);
        	// Rebuilding from the request renumbers SEQ_NO from 1, so sequence numbers after a
        	// modify depend only on the order of the new lists.
        	dao.delete("rally-manage.deleteStampRallyCpnReqInfo", cpnInfo);
        } catch (Exception e) {
    		throw new ComBizException("C999");
        }
        
        
        // 차수별 정보 등록
        registNewOrders(params, reqNo);
        
        // 쿠폰 정보 등록
        registNewCoupons(params, reqNo);
	}


	// 스탬프 랠리 관리 수정
	@Transactional(rollbackFor = Exception.class)
	public void modifyStampRally(TAData params, TAData reqInfo, TAData serviceInfo) {
	    // 스탬프 정보 조회
	    TAData stampRallyInfo = null;
	    try {
		    // Loads the registered rally that reqInfo identifies; reqInfo also supplies FUNC_KEY
		    // for the coupon lookup below. The loaded row is updated in place, so columns not set
		    // here, including RALLY_IMG_URL, STAMP_BG_DIM_YN and STAMP_BG_HEAD_YN, keep their
		    // stored values.
		    stampRallyInfo = dao.select("rally-manage.selectStampRallyInfo", reqInfo);
		} catch (Exception e) {
			throw new ComBizException("C999");
	    }
	    
        // 스탬프랠리 정보 수정
	    stampRallyInfo.set("RALLY_NM", params.getString("rallyName"));
	    // rallyValidType
	    String rallyValidType = StringUtils.trimToEmpty(params.getString("rallyValidType"));
	    if (StringUtils.equals(rallyValidType, "0")) {
	    	stampRallyInfo.set("EXP_DIV_CD", "0");		// 0: 제한없음
	    	stampRallyInfo.set("EXP_DIV_VAL", "");
	    	stampRallyInfo.set("DSN_EXP_DT", "");		// DSN_EXP_DT (제한없음일 경우 공백처리)
	    	stampRallyInfo.set("DSN_EXP_TM", "");		// DSN_EXP_TM (제한없음일 경우 공백처리)
	    } else {
	    	stampRallyInfo.set("EXP_DIV_CD", rallyValidType);		// EXP_DIV_CD
	    	stampRallyInfo.set("EXP_DIV_VAL", StringUtils.trimToEmpty(params.getString("rallyValidDay")));	// EXP_DIV_VAL
	    	stampRallyInfo.set("DSN_EXP_DT", StringUtils.trimToEmpty(params.getString("rallyValidDate")));	// DSN_EXP_DT
	    	stampRallyInfo.set("DSN_EXP_TM", StringUtils.trimToEmpty(params.getString("rallyValidTime")));	// DSN_EXP_TM
	    }
    	// Unlike modifyStampRallyInfo, this method also rewrites STAMP_ALL_CNT from count, as the
    	// raw string.
    	stampRallyInfo.set("STAMP_ALL_CNT", params.getString("count"));	    	
    	stampRallyInfo.set("BENEFIT_INFO", params.getString("benefit"));   
    	
    	stampRallyInfo.set("STAMP_BG_IMG_URL", params.getString("bgImageUrl"));
    	stampRallyInfo.set("STAMP_BG_IMG_FILTER", params.getString("bgImageFilter"));
    	stampRallyInfo.set("STAMP_ACCU_ON_IMG_URL", params.getString("onImageUrl"));
    	stampRallyInfo.set("STAMP_ACCU_OFF_IMG_URL", params.getString("offImageUrl"));
    	
        // allJoinYn / allJoinCnt
	    String allJoinYn = StringUtils.trimToEmpty(params.getString("allJoinYn"));
	    int allJoinCnt = 0;
	    if (StringUtils.equals(allJoinYn, "Y")) {
	    	allJoinCnt = params.getInt("allJoinCnt");
	    }
	    stampRallyInfo.set("ALL_JOIN_LMT_YN", allJoinYn);
	    stampRallyInfo.set("ALL_JOIN_PSB_CNT", allJoinCnt);
    	
        // dayJoinYn / dayJoinCnt
	    String dayJoinYn = StringUtils.trimToEmpty(params.getString("dayJoinYn"));
	    int dayJoinCnt = 0;
	    if (StringUtils.equals(dayJoinYn, "Y")) {
	    	dayJoinCnt = params.getInt("dayJoinCnt");
	    } 
	    stampRallyInfo.set("DAY_JOIN_LMT_YN", dayJoinYn);
	    stampRallyInfo.set("DAY_JOIN_PSB_CNT", dayJoinCnt);	    	
    	
        // dayAccuYn / dayAccuCnt
	    String dayAccuYn = StringUtils.trimToEmpty(params.getString("dayAccuYn"));
	    int dayAccuCnt = 0;
	    if (StringUtils.equals(dayAccuYn, "Y")) {
	    	dayAccuCnt = params.getInt("dayAccuCnt");
	    }
	    stampRallyInfo.set("DAY_ACCU_LMT_YN", dayAccuYn);
	    stampRallyInfo.set("DAY_ACCU_PSB_CNT", dayAccuCnt);	    	
    	
        // cmpsYn
	    stampRallyInfo.set("ACCU_ODR_CMPS_YN", params.getString("cmpsYn"));	    	
    	
        // storeDayAccuYn / storeDayAccuCnt
	    String storeDayAccuYn = StringUtils.trimToEmpty(params.getString("storeDayAccuYn"));
	    int storeDayAccuCnt = 0;
	    if (StringUtils.equals(storeDayAccuYn, "Y")) {
	    	storeDayAccuCnt = params.getInt("storeDayAccuCnt");
	    }
	    stampRallyInfo.set("MCNT_DAY_ACCU_LMT_YN", storeDayAccuYn);
	    stampRallyInfo.set("MCNT_DAY_ACCU_PSB_CNT", storeDayAccuCnt);

        try {
        	dao.update("rally-manage.updateStampRallyInfo", stampRallyInfo);	        	
        } catch (Exception e) {
    		throw new ComBizException("C999");
        }	    	
        
    	// FUNC_KEY comes from reqInfo, not from the request body, so the coupon rows changed are
    	// those of the rally that reqInfo identifies.
    	String funcKey = reqInfo.getString("FUNC_KEY");
    	
        // 쿠폰정보 조회 (쿠폰 정보)
	    List<TAData> cpnList = null;
	    try {
	    	// Only stored coupons are updated. Request coupons with no matching ISU_SEQ are
	    	// skipped, and stored coupons absent from the request are left in place.
	    	// modifyStampRallyInfo is the variant that also inserts and deletes.
	    	cpnList = dao.selectList("rally-manage.selectStampRallyCpnList", funcKey);
		} catch (Exception e) {
			throw new ComBizException("C999");
	    }
	    
	    List<TAData> coupons = (List<TAData>) params.get("coupons");
	    for (int i = 0; i < coupons.size(); i++) {
	    	TAData coupon = coupons.get(i);

	    	for (TAData cpnInfo : cpnList) {
	    		// A request coupon matches a stored coupon when its isuCount equals ISU_SEQ; for
	    		// example, isuCount "5" updates the row with ISU_SEQ 5. The break stops at the
	    		// first match, so if two stored rows share an ISU_SEQ, only the earlier one in the
	    		// list changes.
	    		if (coupon.getInt("isuCount") == cpnInfo.getInt("ISU_SEQ")) {
	    	    	if (logger.isInfoEnabled()) {
	    	    		logger.info("쿠폰정보를 변경합니다. [" + funcKey + "][" + coupon.getString("isuCount") + "]");
	    	    	}
	    	    	
		    		cpnInfo.set("CPN_NM", coupon.getString("name"));
		    		cpnInfo.set("CPN_DESC", coupon.getString("cpnDesc"));
		    		// Every updated coupon has CPN_TYP_CD set to "1", whatever it held before.
		    		cpnInfo.set("CPN_TYP_CD", "1");
		    		cpnInfo.set("CPN_IMG_URL", coupon.getString("imageUrl"));
		    		cpnInfo.set("CPN_IMG_DTL_URL", coupon.getString("detailImageUrl"));
		    		cpnInfo.set("CPN_ON_IMG_URL", coupon.getString("onImageUrl"));
		    		cpnInfo.set("CPN_OFF_IMG_URL", coupon.getString("offImageUrl"));
		    		
		    		// A blank issueStartDate resets the window to run from the current date and
		    		// time until 99991231 235959, replacing any stored window. A non-blank one
		    		// copies all four fields as sent.
		    		if (StringUtils.isBlank(coupon.getString("issueStartDate"))) {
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
				    	// The stored row, which still carries the key columns from the select, is
				    	// passed back as the update parameter.
				    	dao.update("rally-manage.updateCpnInfo", cpnInfo);	        	
				    } catch (Exception e) {
				    	throw new ComBizException("C999");
				    }
				    
				    break;
	    		}
	    	}
	    }
	}

	// 스탬프 랠리 요청 조회
	public List<TAData> getStampRallyRequestList(TAData params, TAData serviceInfo) {
	    List<TAData> reqList = null;
	    
	    try {
	        // Requests are listed by the caller's service code and the brandId from the body. The
	        // select's result is returned unchanged.
	        TAData queryParams = new TAData(false);
	        queryParams.set("SVC_CD", serviceInfo.getString("service"));
	        queryParams.set("BRND_ID", params.getString("brandId"));
	        
	        reqList = dao.selectList("rally-manage.selectStampRallyReqList", queryParams);
	    } catch (Exception e) {
			throw new ComBizException("C999");
	    }
	    
	    return reqList;
	}
	

	// 스탬프 랠리 요청 상세 조회
	public TAData getStampRallyRequestInfo(TAData params) {
	    TAData reqInfo = null;
	    
	    try {
	        // Looks up one request by reqNo alone and returns the DAO result unchanged.
	        // modifyStampRallyRequest uses the same statement to load the row it updates.
	        reqInfo = dao.select("rally-manage.selectStampRallyReqInfo", params.getString("reqNo"));
	    } catch (Exception e) {
			throw new ComBizException("C999");
	    }
	    
	    return reqInfo;
	}


	// 스탬프 랠리 요청 상세 조회 (FUNC_KEY)
	public TAData getStampRallyRequestInfoByFuncKey(String svcCd, String funcKey) {
	    TAData reqInfo = null;
	    
	    try {
	        TAData queryParams = new TAData(false);
	        queryParams.set("SVC_CD", svcCd);
	        queryParams.set("FUNC_KEY", funcKey);	        
	        
	        // Selects a request by the service code and funcKey together. funcKey has the form of
	        // the keys that registStampRallyInfo generates.
	        reqInfo = dao.select("rally-manage.selectStampRallyReqInfoByFuncKey", queryParams);
	    } catch (Exception e) {
			throw new ComBizException("C999");
	    }
	    
	    return reqInfo;
	}
	

	// 스탬프 랠리 정보 조회
	public TAData getStampRallyInfo(TAData reqInfo) {
		TAData cardInfo = null;
		
		try {
			// reqInfo is passed whole as the query parameter. modifyStampRally and
			// modifyStampRallyInfo load the row they update through the same statement and
			// parameter.
			cardInfo = dao.select("rally-manage.selectStampRallyInfo", reqInfo);	        		
		} catch (Exception e) {
			throw new ComBizException("C999");
		}
		
		return cardInfo;
	}
	
	
	// 고유 키를 통한 스탬프 랠리 정보 조회
	public TAData getStampRallyInfoByUniqueKey(String svcCd, String rallyUniqueKey) {
		TAData cardInfo = null;
		
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", svcCd);
			queryParams.set("RALLY_UNQ_KEY", rallyUniqueKey);
			
			// RALLY_UNQ_KEY is the "r"-prefixed key that registStampRallyInfo creates for each
			// rally, and it is paired here with the service code.
			cardInfo = dao.select("rally-manage.selectStampRallyInfoByUniqueKey", queryParams);	        		
		} catch (Exception e) {
			throw new ComBizException("C999");
		}
		
		return cardInfo;
	}

	// 스탬프 랠리 차수 정보 조회 (요청용)
	public List<TAData> getStampRallyOrderRequestList(String reqNo) {
		List<TAData> orderList = null;
		
		try {
    		// Request-side orders are keyed by reqNo alone, as registNewOrders writes them.
    		orderList = dao.selectList("rally-manage.selectStampRallyOrderReqList", reqNo);	        		
		} catch (Exception e) {
			throw new ComBizException("C999");
		}
		
		return orderList;
	}
	

	// 스탬프 랠리 차수 정보 조회
	public List<TAData> getStampRallyOrderList(String svcCd, String funcKey) {
		List<TAData> orderList = null;
		
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", svcCd);
			queryParams.set("FUNC_KEY", funcKey);	        
			
    		// Registered orders are keyed by service and funcKey. modifyStampRallyInfo compares
    		// the size of this list with the request's orders, and manageStampRallyOrderStores
    		// checks order numbers against it.
    		orderList = dao.selectList("rally-manage.selectStampRallyOrderList", queryParams);	        		
		} catch (Exception e) {
			throw new ComBizException("C999");
		}
		
		return orderList;
	}
	

	// 스탬프 랠리 차수 쿠폰 정보 조회 (요청용)
	public List<TAData> getStampRallyOrderCouponRequestList(String reqNo, int orderNo) {
		List<TAData> orderList = null;
		
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("REQ_NO", reqNo);
			queryParams.set("RALLY_ODR_NO", orderNo);	        
			
    		// Request-side order coupons are keyed by reqNo and RALLY_ODR_NO, the same pair that
    		// registNewOrders stores.
    		orderList = dao.selectList("rally-manage.selectStampRallyOrderCpnReqList", queryParams);	        		
		} catch (Exception e) {
			throw new ComBizException("C999");
		}
		
		return orderList;
	}
	

	// 스탬프 랠리 차수 쿠폰 정보 조회
	public List<TAData> getStampRallyOrderCouponList(String svcCd, String funcKey, int orderNo) {
		List<TAData> orderList = null;
		
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", svcCd);
			queryParams.set("FUNC_KEY", funcKey);
			queryParams.set("RALLY_ODR_NO", orderNo);	        
			
    		// modifyStampRallyInfo branches on the size of this list for each order: exactly one
    		// row means update or delete, and any other count means insert.
    		orderList = dao.selectList("rally-manage.selectStampRallyOrderCpnList", queryParams);	        		
		} catch (Exception e) {
			throw new ComBizException("C999");
		}
		
		return orderList;
	}
	
	
	// 스탬프 랠리 쿠폰 정보 조회 (요청용)
	public List<TAData> getStampRallyCouponRequestList(String reqNo) {
		List<TAData> cpnList = null;
		
		try {
    		// Request-side stamp-count coupons are keyed by reqNo alone, as registNewCoupons
    		// writes them with their SEQ_NO.
    		cpnList = dao.selectList("rally-manage.selectStampRallyCpnReqList", reqNo);	        		
		} catch (Exception e) {
			throw new ComBizException("C999");
		}
		
		return cpnList;
	}


	// 스탬프 랠리 쿠폰 정보 조회
	public List<TAData> getStampRallyCouponList(String funcKey) {
		List<TAData> cpnList = null;
		
		try {
    		// Uses the same statement and key as the coupon lookups in modifyStampRally and
    		// modifyStampRallyInfo. The rows therefore carry the ISU_SEQ and CPN_CD values that
    		// those methods match on and delete by.
    		cpnList = dao.selectList("rally-manage.selectStampRallyCpnList", funcKey);	        		
		} catch (Exception e) {
			throw new ComBizException("C999");
		}
		
		return cpnList;
	}

	// 스탬프 랠리 차수별 가맹점 리스트 조회
	public List<TAData> getStampRallyOrderMerchantList(String svcCd, String funcKey, int orderNo) {
		List<TAData> orderList = null;
		
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", svcCd);
			queryParams.set("FUNC_KEY", funcKey);
			queryParams.set("RALLY_ODR_NO", orderNo);	        
			
    		// Lists the merchants attached to one order of a registered rally, keyed by service,
    		// funcKey and RALLY_ODR_NO.
    		orderList = dao.selectList("rally-manage.selectStampRallyOrderMerchantList", queryParams);	        		
		} catch (Exception e) {
			throw new ComBizException("C999");
		}
		
		return orderList;
	}
	

	// 스탬프 랠리 차수별 가맹점 관리
	@Transactional(rollbackFor = Exception.class)
	public void manageOrderMerchants(TAData reqInfo, TAData rallyInfo, TAData params) {
	    // 변경 요청 데이터 검증
	    List<TAData> orders = (List<TAData>) params.get("orders");
	    // This first pass validates every order and store before the second pass writes anything.
	    // A bad entry anywhere in the list fails with BadRequestException, and no rows are
	    // touched.
	    for (TAData order : orders) {
		    if (StringUtils.isBlank(order.getString("no"))) {
		    	// orders-no is empty.
		    	logger.error("orders-no is empty.");
				throw new BadRequestException("[orders-no]");    	
		    }
		    
		    // action is compared untrimmed and must be exactly "A" or "D". It applies to every
		    // store listed under that order.
		    if (!StringUtils.equals(order.getString("action"), "A")
		    		&& !StringUtils.equals(order.getString("action"), "D")) {
		    	// orders-action is incorrect.
		    	logger.error("orders-action is incorrect. [" + order.getString("action") + "]");
				throw new BadRequestException("[orders-action]");    			    	
		    }
		    
	    	// 가맹점 리스트 검증
	    	List<TAData> stores = (List<TAData>) order.get("stores");
	    	// Each order's stores list is iterated directly, and the only requirement per store is
	    	// a non-blank id.
	    	for (TAData store : stores) {
	    		if (StringUtils.isBlank(store.getString("id"))) {
	    			// orders-stores-id is empty.
	    			logger.error("orders-stores-id is empty.");
	    			throw new BadRequestException("[orders-stores-id]");    			    	
	    		}
	    	}
	    }
	    
	    // 가맹점별로 차수 관리
	    for (TAData order : orders) {
	    	// 가맹점 리스트
	    	List<TAData> stores = (List<TAData>) order.get("stores");
	    	for (TAData store : stores) {
	    		TAData orderStoreInfo = new TAData(false);
	    		// SVC_CD and FUNC_KEY come from rallyInfo, not from the request, so the rows
	    		// written belong to the rally passed in. The request supplies only the order
	    		// numbers and store ids.
	    		orderStoreInfo.set("SVC_CD", rallyInfo.getString("SVC_CD"));
	    		orderStoreInfo.set("FUNC_KEY", rallyInfo.getString("FUNC_KEY"));
	    		orderStoreInfo.set("RALLY_ODR_NO", order.getInt("no"));
	    		orderStoreInfo.set("MCNT_ID", store.getString("id"));
	    		
	    		// Action "A" inserts one order-merchant row per store, with its onImgUrl. Action
	    		// "D" deletes by service, funcKey, order number and merchant id, so no image URL
	    		// is set in that case.
	    		if (StringUtils.equals(order.getString("action"), "A")) {
	    			orderStoreInfo.set("STAMP_ACCU_ON_IMG_URL", store.getString("onImgUrl"));
	    			
	    	        try {
	    	        	dao.insert("rally-manage.insertStampRallyOrderMerchantInfo", orderStoreInfo);
	    	        } catch (Exception e) {
	    	    		throw new ComBizException("C999");
	    	        }
	    			
	    		} else if (StringUtils.equals(order.getString("action"), "D")) {
	    	        try {
	    	        	dao.delete("rally-manage.deleteStampRallyOrderMerchantInfo", orderStoreInfo);
	    	        } catch (Exception e) {
	    	    		throw new ComBizException("C999");
	    	        }
	    		}
	    	}
	    }
	}


	// 스탬프 랠리 가맹점 리스트 조회
	public List<TAData> getStampRallyMerchantList(String svcCd, String funcKey, String regId) {
	    List<TAData> mcntList = null;
	    
	    try {
	    	// The three arguments are set as the query keys SVC_CD, FUNC_KEY and REG_ID, and the
	    	// list is returned unchanged.
	    	TAData params = new TAData(false);
	    	params.set("SVC_CD", svcCd);
	    	params.set("FUNC_KEY", funcKey);
	    	params.set("REG_ID", regId);
	        
	        mcntList = dao.selectList("rally-manage.selectStampRallyMerchantList", params);
	    } catch (Exception e) {
			throw new ComBizException("C999");
	    }
	    
	    return mcntList;
	}


	// 가맹점 스탬프 랠리 조회
	public List<TAData> getMerchantStampRallyList(String svcCd, String mcntId) {
	    List<TAData> mcntList = null;
	    
	    try {
	    	// Lists rallies for one merchant by service code and MCNT_ID. This is the reverse
	    	// direction of getStampRallyOrderMerchantList.
	    	TAData params = new TAData(false);
	    	params.set("SVC_CD", svcCd);
	    	params.set("MCNT_ID", mcntId);
	        
	        mcntList = dao.selectList("rally-manage.selectMerchantStampRallyList", params);
	    } catch (Exception e) {
			throw new ComBizException("C999");
	    }
	    
	    return mcntList;
	}
	

	// 스탬프 랠리 등록 데이터 검증
	public void checkStampRallyRegist(int checkType, TAData params) {
	    // funcKey 검증 (수정일 경우)
	    if (checkType == 2) {
	        // Checks the body for a registered rally: checkType 2 additionally requires funcKey.
	        // Compared with checkStampRallyRequest, it skips brandId, pageLinkUrl, reqStampCnt and
	        // tmplNo, and it treats absent or empty orders and coupons lists as nothing to check.
	        if (StringUtils.isBlank(params.getString("funcKey"))) {
	            // funcKey is empty.
	            logger.error("funcKey is empty.");
	            throw new BadRequestException("[funcKey]");
	        }
	    }
	    
	    // rallyName 검증
	    if (StringUtils.isBlank(params.getString("rallyName"))) {
	    	// rallyName is empty.
	    	logger.error("rallyName is empty.");
			// Field codes are shared with checkStampRallyRequest, so a client sees the same WR
			// code for the same field in both flows.
			throw new ComBizException("WR01");    	
	    }
	    
	    // rallyValidType 검증
	    String rallyValidType = StringUtils.trimToEmpty(params.getString("rallyValidType"));
	    if (!StringUtils.equals(rallyValidType, "0")
	    		&& !StringUtils.equals(rallyValidType, "1")
	    		&& !StringUtils.equals(rallyValidType, "2")
	    		&& !StringUtils.equals(rallyValidType, "3")
	    		&& !StringUtils.equals(rallyValidType, "4")
	    		&& !StringUtils.equals(rallyValidType, "5")) {
	    	// Invalid rallyValidType.
	    	logger.error("Invalid rallyValidType. [" + rallyValidType + "]");
			throw new ComBizException("WR02");    	
	    } else {
	    	if (StringUtils.equals(rallyValidType, "1")) {
	    		// 1: 일자(시간) 지정 (rallyValidDate + rallyValidTime)
	    		if (StringUtils.isBlank(params.getString("rallyValidDate"))) {
	    	    	// rallyValidDate is empty.
	    	    	logger.error("rallyValidDate is empty.");
	    			throw new ComBizException("WR03");    	
	    		}
	    		
	    		SimpleDateFormat sdfd = new SimpleDateFormat("yyyyMMdd");
				try {
					sdfd.parse(params.getString("rallyValidDate"));
				} catch (ParseException e) {
	    	    	// invalid rallyValidDate.
	    	    	logger.error("invalid rallyValidDate. [" + params.getString("rallyValidDate") + "]");
	    			throw new ComBizException("WR04");    	
				}
				
	    		if (StringUtils.isBlank(params.getString("rallyValidTime"))) {
	    	    	// rallyValidTime is empty.
	    	    	logger.error("rallyValidTime is empty.");
	    			throw new ComBizException("WR05");    	
	    		}
	    		
	    		SimpleDateFormat sdft = new SimpleDateFormat("HHmm");
				try {
					sdft.parse(params.getString("rallyValidTime"));
				} catch (ParseException e) {
	    	    	// invalid rallyValidTime.
	    	    	logger.error("invalid rallyValidTime. [" + params.getString("rallyValidTime") + "]");
	    			throw new ComBizException("WR06");    	
				}
				
				// 만료(일시) 체크
				if (DateUtil.isElapsedDateTime(params.getString("rallyValidDate") + params.getString("rallyValidTime"), "yyyyMMddHHmm")) {
					// The same elapsed-moment check as for requests applies: for example
					// "20301231" and "0930" are joined into "203012310930" and read with
					// yyyyMMddHHmm before the elapsed test.
					logger.error("invalid rallyValidDate or rallyValidTime. [" + params.getString("rallyValidDate") + params.getString("rallyValidTime") + "]");
	    			throw new ComBizException("WR07");    				
				}
	    	} else if (!StringUtils.equals(rallyValidType, "0")) {
	    		// 0 이외의 유효구분은 rallyValidDay 필요
	    		if (StringUtils.isBlank(params.getString("rallyValidDay"))) {
	    	    	// rallyValidDay is empty.
	    	    	logger.error("rallyValidDay is empty.");
	    			throw new ComBizException("WR08");    
	    		} 
	    		
	    		// rallyValidDay must be non-blank digits for types "2" to "5".
	    		// registStampRallyInfo stores it as given under expDivVal.
	    		if (!StringUtils.isNumeric(params.getString("rallyValidDay"))) {
	    			// invalid rallyValidDay.
	    	    	logger.error("invalid rallyValidDay. [" + params.getString("rallyValidDay") + "]");
	    			throw new ComBizException("WR09");    	
	    		}
	    	}
	    }

	    // count 검증
	    if (StringUtils.isBlank(params.getString("count"))) {
	    	// count is empty.
	    	logger.error("count is empty.");
			throw new ComBizException("WR10");    	
	    }
	    
	    if (!StringUtils.isNumeric(params.getString("count"))) {
	    	// invalid count.
	    	logger.error("invalid count. [" + params.getString("count") + "]");
			throw new ComBizException("WR11");    	
	    }
	    
	    // allJoinYn 검증
	    String allJoinYn = params.getString("allJoinYn");
	    
	    // Exact "Y" or "N" is required here too. registStampRallyInfo trims the flag and stores
	    // allJoinPsbCnt as 0 unless it is "Y".
	    if (!StringUtils.equals(allJoinYn, "Y")
	    		&& !StringUtils.equals(allJoinYn, "N")) {
	    	// Invalid allJoinYn.
	    	logger.error("Invalid allJoinYn. [" + allJoinYn + "]");
			throw new ComBizException("WR12");    	
	    } else {
	    	// allJoinCnt (Y일 경우만)
	    	if (StringUtils.equals(allJoinYn, "Y")) {
	    		if (StringUtils.isBlank(params.getString("allJoinCnt"))) {
	    	    	// allJoinCnt is empty.
	    	    	logger.error("allJoinCnt is empty.");
	    			throw new ComBizException("WR13");    				
	    		}
	    		
	    		if (!StringUtils.isNumeric(params.getString("allJoinCnt"))) {
	    			// invalid allJoinCnt.
	    			logger.error("invalid allJoinCnt. [" + params.getString("allJoinCnt") + "]");
	    			throw new ComBizException("WR14");    				    			
	    		}
	    	}
	    }
	    
	    // dayJoinYn 검증
	    String dayJoinYn = params.getString("dayJoinYn");
	    
	    if (!StringUtils.equals(dayJoinYn, "Y")
	    		&& !StringUtils.equals(dayJoinYn, "N")) {
	    	// Invalid dayJoinYn.
	    	logger.error("Invalid dayJoinYn. [" + dayJoinYn + "]");
			throw new ComBizException("WR15");    	
	    } else {
	    	// dayJoinCnt (Y일 경우만)
	    	if (StringUtils.equals(dayJoinYn, "Y")) {
	    		if (StringUtils.isBlank(params.getString("dayJoinCnt"))) {
	    			// dayJoinCnt is empty.
	    			logger.error("dayJoinCnt is empty.");
	    			throw new ComBizException("WR16");    				
	    		}
	    		
	    		if (!StringUtils.isNumeric(params.getString("dayJoinCnt"))) {
	    			// invalid dayJoinCnt.
	    			logger.error("invalid dayJoinCnt. [" + params.getString("dayJoinCnt") + "]");
	    			throw new ComBizException("WR17");    				    			
	    		}
	    	}
	    }
	    
	    // dayAccuYn 검증
	    String dayAccuYn = params.getString("dayAccuYn");
	    
	    if (!StringUtils.equals(dayAccuYn, "Y")
	    		&& !StringUtils.equals(dayAccuYn, "N")) {
	    	// Invalid dayAccuYn.
	    	logger.error("Invalid dayAccuYn. [" + dayAccuYn + "]");
			throw new ComBizException("WR18");    	
	    } else {
	    	// dayAccuCnt (Y일 경우만)
	    	if (StringUtils.equals(dayAccuYn, "Y")) {
	    		if (StringUtils.isBlank(params.getString("dayAccuCnt"))) {
	    	    	// dayAccuCnt is empty.
	    	    	logger.error("dayAccuCnt is empty.");
	    			throw new ComBizException("WR19");    				
	    		}
	    		
	    		if (!StringUtils.isNumeric(params.getString("dayAccuCnt"))) {
	    			// invalid dayAccuCnt.
	    			logger.error("invalid dayAccuCnt. [" + params.getString("dayAccuCnt") + "]");
	    			throw new ComBizException("WR20");    				    			
	    		}
	    	}
	    }
	    
	    // cmpsYn 검증
	    String cmpsYn = params.getString("cmpsYn");
	    
	    if (!StringUtils.equals(cmpsYn, "Y")
	    		&& !StringUtils.equals(cmpsYn, "N")) {
	    	// Invalid cmpsYn.
	    	logger.error("Invalid cmpsYn. [" + cmpsYn + "]");
			throw new ComBizException("WR21");    	
	    }
	    
	    // storeDayAccuYn 검증
	    String storeDayAccuYn = params.getString("storeDayAccuYn");
	    
	    if (!StringUtils.equals(storeDayAccuYn, "Y")
	    		&& !StringUtils.equals(storeDayAccuYn, "N")) {
	    	// Invalid storeDayAccuYn.
	    	logger.error("Invalid storeDayAccuYn. [" + storeDayAccuYn + "]");
			throw new ComBizException("WR22");    	
	    } else {
	    	// storeDayAccuCnt (Y일 경우만)
	    	if (StringUtils.equals(storeDayAccuYn, "Y")) {
	    		if (StringUtils.isBlank(params.getString("storeDayAccuCnt"))) {
	    	    	// storeDayAccuCnt is empty.
	    	    	logger.error("storeDayAccuCnt is empty.");
	    			throw new ComBizException("WR23");    				
	    		}
	    		
	    		if (!StringUtils.isNumeric(params.getString("storeDayAccuCnt"))) {
	    			// invalid storeDayAccuCnt.
	    			logger.error("invalid storeDayAccuCnt. [" + params.getString("storeDayAccuCnt") + "]");
	    			throw new ComBizException("WR24");    				    			
	    		}
	    	}
	    }
	    
	    // 차수 리스트 정보 검증 (orders)
	    List<TAData> orders = (List<TAData>) params.get("orders");
	    // A null or empty orders list is allowed here. registStampRallyInfo applies the same guard
	    // and then writes no order rows.
	    if (orders != null && orders.size() > 0) {
	    	for (TAData order : orders) {
	    		if (StringUtils.isBlank(order.getString("no"))) {
	    			// orders-no is empty.
	    			logger.error("orders-no is empty.");
	    			throw new ComBizException("WR28");    	
	    		}
	    		
			    // 쿠폰정보 검증 (coupons)
			    List<TAData> coupons = (List<TAData>) order.get("coupons");
			    // Coupons of an order are optional as well, and insertOrder skips the coupon rows
			    // when the list is absent or empty.
			    if (coupons != null && coupons.size() > 0) {
			    	for (TAData coupon : coupons) {
				    	if (StringUtils.isBlank(coupon.getString("name"))) {
				    		// orders-coupons-name is empty.
				    		logger.error("orders-coupons-name is empty.");
				    		throw new ComBizException("WR29");    	
				    	}
				    	
				    	if (StringUtils.isBlank(coupon.getString("imageUrl"))) {
				    		// orders-coupons-imageUrl is empty.
				    		logger.error("orders-coupons-imageUrl is empty.");
				    		throw new ComBizException("WR30");    	
				    	}
				    	
				    	if (StringUtils.isBlank(coupon.getString("detailImageUrl"))) {
				    		// orders-coupons-detailImageUrl is empty.
				    		logger.error("orders-coupons-detailImageUrl is empty.");
				    		throw new ComBizException("WR31");    	
				    	}
				    	
				    	// issueStart, EndDate, Time 검증 
				    	SimpleDateFormat sdfd = new SimpleDateFormat("yyyyMMdd");
						SimpleDateFormat sdft = new SimpleDateFormat("HHmmss");
						
						if (StringUtils.isNotBlank(coupon.getString("issueStartDate"))) {
				    		try {
								sdfd.parse(coupon.getString("issueStartDate"));
							} catch (ParseException e) {
				    	    	// orders-coupons-issueStartDate.
				    	    	logger.error("invalid coupons-issueStartDate. [" + coupon.getString("issueStartDate") + "]");
				    			throw new ComBizException("WR32");    	
							}
				    	}
						
						if (StringUtils.isNotBlank(coupon.getString("issueStartTime"))) {
				    		try {
								sdft.parse(coupon.getString("issueStartTime"));
							} catch (ParseException e) {
				    	    	// orders-coupons-issueStartTime
				    	    	logger.error("invalid coupons-issueStartTime. [" + coupon.getString("issueStartTime") + "]");
				    			throw new ComBizException("WR33");    	
							}
				    	}
				    	
						if (StringUtils.isNotBlank(coupon.getString("issueEndDate"))) {
				    		try {
								sdfd.parse(coupon.getString("issueEndDate"));
							} catch (ParseException e) {
				    	    	// orders-coupons-issueEndDate
				    	    	logger.error("invalid coupons-issueEndDate. [" + coupon.getString("issueEndDate") + "]");
				    			throw new ComBizException("WR34");    	
							}
				    	}
						
						if (StringUtils.isNotBlank(coupon.getString("issueEndTime"))) {
				    		try {
								sdft.parse(coupon.getString("issueEndTime"));
							} catch (ParseException e) {
				    	    	// orders-coupons-issueEndTime
				    	    	logger.error("invalid coupons-issueEndTime. [" + coupon.getString("issueEndTime") + "]");
				    			throw new ComBizException("WR35");    	
							}
				    	}
						
				    	// validType 검증
						if (StringUtils.isEmpty(StringUtils.trimToEmpty(coupon.getString("validType")))) {
							// The "2" default is written into the request map, and
							// registStampRallyInfo and insertOrder copy validType from that map
							// into expDayCalcDivCd.
							coupon.set("validType", "2");	// 기본값 2 설정
						}
				    	String validType = StringUtils.trimToEmpty(coupon.getString("validType"));
				    	if (!StringUtils.equals(validType, "0")
				    			&& !StringUtils.equals(validType, "1")
				    			&& !StringUtils.equals(validType, "2")
				    			&& !StringUtils.equals(validType, "3")) {
				    		// Invalid orders-coupons-validType.
				    		logger.error("Invalid coupons-validType. [" + validType + "]");
				    		throw new ComBizException("WR36");    		    		
				    	} else {
				    		if (StringUtils.equals(validType, "1")) {
				    			// 1: 일자(시간) 지정 (validDate + validTime)
				    			if (StringUtils.isBlank(coupon.getString("validDate"))) {
				    				// orders-coupons-validDate is empty.
				    				logger.error("orders-coupons-validDate is empty.");
				    				throw new ComBizException("WR37");    				    				
				    			}
				    			
				    			try {
									sdfd.parse(coupon.getString("validDate"));
								} catch (ParseException e) {
					    			// orders-coupons-validDate is invalid.
					    			logger.error("invalid coupons-validDate. [" + coupon.getString("validDate") + "]");
					    			throw new ComBizException("WR38");    				    			
								}
				    			
				    			if (StringUtils.isBlank(coupon.getString("validTime"))) {
				    				// orders-coupons-validTime is empty.
				    				logger.error("orders-coupons-validTime is empty.");
				    				throw new ComBizException("WR39");    				    				
				    			}
				    			
				    			try {
									sdft.parse(coupon.getString("validTime"));
								} catch (ParseException e) {
									// orders-coupons-validTime is invalid.
				    				logger.error("invalid coupons-validTime. [" + coupon.getString("validTime") + "]");
					    			throw new ComBizException("WR40");    				    			
								}
				    			
				    			// 만료(일시) 체크
				    			if (DateUtil.isElapsedDateTime(coupon.getString("validDate") + coupon.getString("validTime"), "yyyyMMddHHmmss")) {
				    				logger.error("invalid orders-coupons-validDate or orders-coupons-validTime. [" + coupon.getString("validDate") + coupon.getString("validTime") + "]");
				    				throw new ComBizException("WR41");    				
				    			}
				    			
				    		} else if (!StringUtils.equals(validType, "0")) {
				    			// 0 일 경우만 validDay 생략
				    			if (StringUtils.isBlank(coupon.getString("validDay"))) {
				    				// orders-coupons-validDay is empty.
				    				logger.error("orders-coupons-validDay is empty.");
				    				throw new ComBizException("WR42");    				    				
				    			}
				    			
				    			if (!StringUtils.isNumeric(coupon.getString("validDay"))) {
				    				// orders-coupons-validDay is invalid.
				    				logger.error("invalid coupons-validDay. [" + coupon.getString("validDay") + "]");
				    				throw new ComBizException("WR43");    				    			
				    			}
				    		}
				    	}
				    }
			    }
	    	}
	    }
	    
	    // 쿠폰 정보 검증 (coupons)
	    List<TAData> coupons = (List<TAData>) params.get("coupons");
	    // Top-level coupons are optional. When present, each needs a digits-only isuCount, which
	    // registStampRallyInfo reads with getInt as both stampPubCnt and isuSeq.
	    if (coupons != null && coupons.size() > 0) {
	    	for (TAData coupon : coupons) {
		    	if (StringUtils.isBlank(coupon.getString("name"))) {
		    		// coupons-name is empty.
		    		logger.error("coupons-name is empty.");
		    		throw new ComBizException("WR44");    	
		    	}
		    	
		    	if (StringUtils.isBlank(coupon.getString("isuCount"))) {
		    		// coupons-isuCount is empty.
		    		logger.error("coupons-isuCount is empty.");
		    		throw new ComBizException("WR45");    	
		    	}
		    	
		    	if (!StringUtils.isNumeric(coupon.getString("isuCount"))) {
		    		// invalid coupons-isuCount.
		    		logger.error("invalid coupons-isuCount. [" + coupon.getString("isuCount") + "]");
		    		throw new ComBizException("WR46");    				    			
		    	}
	
		    	if (StringUtils.isBlank(coupon.getString("imageUrl"))) {
		    		// coupons-imageUrl is empty.
		    		logger.error("coupons-imageUrl is empty.");
		    		throw new ComBizException("WR47");    	
		    	}
		    	
		    	if (StringUtils.isBlank(coupon.getString("detailImageUrl"))) {
		    		// coupons-detailImageUrl is empty.
		    		logger.error("coupons-detailImageUrl is empty.");
		    		throw new ComBizException("WR48");    	
		    	}
		    	
		    	// issueStart, EndDate, Time 검증 
		    	SimpleDateFormat sdfd = new SimpleDateFormat("yyyyMMdd");
				SimpleDateFormat sdft = new SimpleDateFormat("HHmmss");
				
				if (StringUtils.isNotBlank(coupon.getString("issueStartDate"))) {
		    		try {
						sdfd.parse(coupon.getString("issueStartDate"));
					} catch (ParseException e) {
		    	    	// coupons-issueStartDate.
		    	    	logger.error("invalid coupons-issueStartDate. [" + coupon.getString("issueStartDate") + "]");
		    			throw new ComBizException("WR49");    	
					}
		    	}
				
				if (StringUtils.isNotBlank(coupon.getString("issueStartTime"))) {
		    		try {
						sdft.parse(coupon.getString("issueStartTime"));
					} catch (ParseException e) {
		    	    	// coupons-issueStartTime
		    	    	logger.error("invalid coupons-issueStartTime. [" + coupon.getString("issueStartTime") + "]");
		    			throw new ComBizException("WR50");    	
					}
		    	}
		    	
				if (StringUtils.isNotBlank(coupon.getString("issueEndDate"))) {
		    		try {
						sdfd.parse(coupon.getString("issueEndDate"));
					} catch (ParseException e) {
		    	    	// coupons-issueEndDate
		    	    	logger.error("invalid coupons-issueEndDate. [" + coupon.getString("issueEndDate") + "]");
		    			throw new ComBizException("WR51");    	
					}
		    	}
				
				if (StringUtils.isNotBlank(coupon.getString("issueEndTime"))) {
		    		try {
						sdft.parse(coupon.getString("issueEndTime"));
					} catch (ParseException e) {
		    	    	// coupons-issueEndTime
		    	    	logger.error("invalid coupons-issueEndTime. [" + coupon.getString("issueEndTime") + "]");
		    			throw new ComBizException("WR52");    	
					}
		    	}
				
		    	// validType 검증
				if (StringUtils.isEmpty(StringUtils.trimToEmpty(coupon.getString("validType")))) {
					coupon.set("validType", "2");	// 기본값 2 설정
				}
		    	String validType = StringUtils.trimToEmpty(coupon.getString("validType"));
		    	if (!StringUtils.equals(validType, "0")
		    			&& !StringUtils.equals(validType, "1")
		    			&& !StringUtils.equals(validType, "2")
		    			&& !StringUtils.equals(validType, "3")) {
		    		// Invalid coupons-validType.
		    		logger.error("Invalid coupons-validType. [" + validType + "]");
		    		throw new ComBizException("WR53");    		    		
		    	} else {
		    		if (StringUtils.equals(validType, "1")) {
		    			// 1: 일자(시간) 지정 (validDate + validTime)
		    			if (StringUtils.isBlank(coupon.getString("validDate"))) {
		    				// coupons-validDate is empty.
		    				logger.error("coupons-validDate is empty.");
		    				throw new ComBizException("WR54");    				    				
		    			}
		    			
		    			try {
							sdfd.parse(coupon.getString("validDate"));
						} catch (ParseException e) {
			    			// coupons-validDate is invalid.
			    			logger.error("invalid coupons-validDate. [" + coupon.getString("validDate") + "]");
			    			throw new ComBizException("WR55");    				    			
						}
		    			
		    			if (StringUtils.isBlank(coupon.getString("validTime"))) {
		    				// coupons-validTime is empty.
		    				logger.error("coupons-validTime is empty.");
		    				throw new ComBizException("WR56");    				    				
		    			}
		    			
		    			try {
							sdft.parse(coupon.getString("validTime"));
						} catch (ParseException e) {
							// coupons-validTime is invalid.
		    				logger.error("invalid coupons-validTime. [" + coupon.getString("validTime") + "]");
			    			throw new ComBizException("WR57");    				    			
						}
		    			
		    			// 만료(일시) 체크
		    			if (DateUtil.isElapsedDateTime(coupon.getString("validDate") + coupon.getString("validTime"), "yyyyMMddHHmmss")) {
		    				logger.error("invalid coupons-validDate or coupons-validTime. [" + coupon.getString("validDate") + coupon.getString("validTime") + "]");
		    				throw new ComBizException("WR58");    				
		    			}
		    			
		    		} else if (!StringUtils.equals(validType, "0")) {
		    			// 0 일 경우만 validDay 생략
		    			if (StringUtils.isBlank(coupon.getString("validDay"))) {
		    				// coupons-validDay is empty.
		    				logger.error("coupons-validDay is empty.");
		    				throw new ComBizException("WR59");    				    				
		    			}
		    			
		    			if (!StringUtils.isNumeric(coupon.getString("validDay"))) {
		    				// coupons-validDay is invalid.
		    				logger.error("invalid coupons-validDay. [" + coupon.getString("validDay") + "]");
		    				throw new ComBizException("WR60");    				    			
		    			}
		    		}
		    	}
		    }	    	
	    }
	    
	}


	// 스탬프 랠리 등록
	@Transactional(rollbackFor = Exception.class)
	public String registStampRallyInfo(TAData params, TAData serviceInfo, TAData clientInfo) {
	    // 신규 funcKey 생성
	    TAData genKeyParams = new TAData(false);
	    // The key prefix is the first seven characters of CLIENT_LINK_INFO, then the service code,
	    // then the literal "FSR". With CLIENT_LINK_INFO "ABCDEFGHIJ" and service "S01", the prefix
	    // is "ABCDEFGS01FSR". substring returns the whole value when it is shorter than seven
	    // characters.
	    genKeyParams.set("preFuncKey", StringUtils.substring(clientInfo.getString("CLIENT_LINK_INFO"), 0, 7) + serviceInfo.getString("service") + "FSR");
	    // The query returns the new funcKey built from that prefix. Every row written below uses
	    // it, and it is the method's return value.
	    String funcKey = dao.selectString("rally-manage.selectRallyNewFuncKey", genKeyParams);
	    
	    // 스탬프 랠리 정보 등록
	    TAData rallyInfo = new TAData(false);
		rallyInfo.set("svcCd", serviceInfo.getString("service"));
		rallyInfo.set("funcKey", funcKey);
		rallyInfo.set("rallyNm", params.getString("rallyName"));
		rallyInfo.set("rallyImgUrl", params.getString("imageUrl"));
		rallyInfo.set("rallyUseYn", "Y");			// 사용 여부
		// The rally expiry fields are copied as sent, without the type "0" blanking that the
		// modify methods apply; only the type itself is trimmed.
		rallyInfo.set("expDivCd", StringUtils.trimToEmpty(params.getString("rallyValidType")));		// 유효구분코드 (0: 제한없음)
		rallyInfo.set("expDivVal", params.getString("rallyValidDay"));
		rallyInfo.set("dsnExpDt", params.getString("rallyValidDate"));
		rallyInfo.set("dsnExpTm", params.getString("rallyValidTime"));
		rallyInfo.set("expsYn", "Y");
		rallyInfo.set("stampAllCnt", params.getString("count"));
		rallyInfo.set("benefitInfo", params.getString("benefit"));		// 혜택정보
		
		rallyInfo.set("stampBgImgUrl", params.getString("bgImageUrl"));	// 배경이미지
		rallyInfo.set("stampAccuOnImgUrl", params.getString("onImageUrl"));
		rallyInfo.set("stampAccuOffImgUrl", params.getString("offImageUrl"));
		
        // allJoinYn / allJoinCnt
	    String allJoinYn = StringUtils.trimToEmpty(params.getString("allJoinYn"));
	    int allJoinCnt = 0;
	    if (StringUtils.equals(allJoinYn, "Y")) {
	    	allJoinCnt = params.getInt("allJoinCnt");
	    }
		rallyInfo.set("allJoinLmtYn", allJoinYn);				// 전체 1회 고객별 적립가능 여부
		rallyInfo.set("allJoinPsbCnt", allJoinCnt);
    	
        // dayJoinYn / dayJoinCnt
	    String dayJoinYn = StringUtils.trimToEmpty(params.getString("dayJoinYn"));
	    int dayJoinCnt = 0;
	    if (StringUtils.equals(dayJoinYn, "Y")) {
	    	dayJoinCnt = params.getInt("dayJoinCnt");
	    } 
		rallyInfo.set("dayJoinLmtYn", dayJoinYn);				// 1일 고객별 적립가능수 제한
		rallyInfo.set("dayJoinPsbCnt", dayJoinCnt);
    	
        // dayAccuYn / dayAccuCnt
	    String dayAccuYn = StringUtils.trimToEmpty(params.getString("dayAccuYn"));
	    int dayAccuCnt = 0;
	    if (StringUtils.equals(dayAccuYn, "Y")) {
	    	dayAccuCnt = params.getInt("dayAccuCnt");
	    }
		rallyInfo.set("dayAccuLmtYn", dayAccuYn);				// 1일 적립 가능수
		rallyInfo.set("dayAccuPsbCnt", dayAccuCnt);
    	
        // cmpsYn
		rallyInfo.set("accuOdrCmpsYn", params.getString("cmpsYn"));				// 적립 순서 준수
    	
        // storeDayAccuYn / storeDayAccuCnt
	    String storeDayAccuYn = StringUtils.trimToEmpty(params.getString("storeDayAccuYn"));
	    int storeDayAccuCnt = 0;
	    if (StringUtils.equals(storeDayAccuYn, "Y")) {
	    	storeDayAccuCnt = params.getInt("storeDayAccuCnt");
	    }
		rallyInfo.set("mcntDayAccuLmtYn", storeDayAccuYn);				// 가맹점 1일 적립 가능수
		rallyInfo.set("mcntDayAccuPsbCnt", storeDayAccuCnt);
    	
		// CLIENT_ID is recorded as regId on the rally row, on each order's coupon rows through
		// insertOrder, and on the top-level coupon rows.
		rallyInfo.set("regId", clientInfo.getString("CLIENT_ID"));
		
		// 스탬프 랠리 고유값 설정
		String rallyUniqueKey = "r" + StringUtils.replace(UUID.randomUUID().toString(), "-", ""); 
		// The unique key is "r" followed by a random UUID with its four dashes removed, 33
		// characters in all. getStampRallyInfoByUniqueKey looks rallies up by this key.
		rallyInfo.set("rallyUnqKey", rallyUniqueKey);
		
		// The DAO calls in this method are not wrapped, so their exceptions reach the caller
		// unchanged. rollbackFor = Exception still rolls back every row inserted so far.
		dao.insert("rally-manage.insertRallyInfo", rallyInfo);
		
	    // 에이전트 기능 정보 등록
		TAData agtFuncInfo = new TAData(false);
		// agtId reuses the same seven-character prefix as the funcKey seed, and it links the
		// client's agent entry to this rally under funcCd "FSR".
		agtFuncInfo.set("agtId", StringUtils.substring(clientInfo.getString("CLIENT_LINK_INFO"), 0, 7));
		agtFuncInfo.set("svcCd", serviceInfo.getString("service"));
		agtFuncInfo.set("funcCd", "FSR");
		agtFuncInfo.set("funcKey", funcKey);
		dao.insert("rally-manage.insertAgtFuncInfo", agtFuncInfo);
		
	    // Each order is written through insertOrder, which also adds that order's merchants and
	    // coupons.
	    List<TAData> orders = (List<TAData>) params.get("orders");
	    if (orders != null && orders.size() > 0) {
	    	for (TAData order : orders) {
	    		insertOrder(serviceInfo, order, funcKey, clientInfo.getString("CLIENT_ID"));
	    	}
	    }
		
		
	    // 쿠폰 정보 등록 (coupons)
	    List<TAData> coupons = (List<TAData>) params.get("coupons");
	    if (coupons != null && coupons.size() > 0) {
	    	for (TAData coupon : coupons) {
			    // A fresh coupon code is fetched inside the loop, once per coupon, before the two
			    // inserts that use it.
			    String cpnCd = dao.selectString("rally-manage.selectNewCouponCode", funcKey);
			    
	    		// rally_cpn_info 등록
			    TAData couponInfo  = new TAData(false);
			    couponInfo.set("svcCd", serviceInfo.getString("service"));
			    couponInfo.set("funcKey", funcKey);
			    couponInfo.set("stampPubCnt", coupon.getInt("isuCount"));
			    couponInfo.set("cpnCd", cpnCd);
			    // The rally-coupon link row is written first, with only service, funcKey, stamp
			    // count and code. The same map then gains the coupon fields and is reused for the
			    // coupon row, so both rows share svcCd, funcKey and cpnCd.
			    dao.insert("rally-manage.insertRallyCpnInfo", couponInfo);
			    
			    // cpn_info 등록
				couponInfo.set("cpnNm", coupon.getString("name"));
				couponInfo.set("funcCd", "FSR");
				couponInfo.set("isuSeq", coupon.getInt("isuCount"));
				couponInfo.set("regId", clientInfo.getString("CLIENT_ID"));
				couponInfo.set("cpnTypCd", "1");
				couponInfo.set("cpnDivCd", "");
				couponInfo.set("cpnUseYn", "Y");
				// The description is read from the key desc here, while the request-side write
				// methods read cpnDesc.
				couponInfo.set("cpnDesc", coupon.getString("desc"));
				couponInfo.set("cpnImgUrl", coupon.getString("imageUrl"));
				couponInfo.set("cpnImgDtlUrl", coupon.getString("detailImageUrl"));
				couponInfo.set("cpnOnImgUrl", coupon.getString("onImageUrl"));
				couponInfo.set("cpnOffImgUrl", coupon.getString("offImageUrl"));
				// Issue fields are stored as sent. There is no default window here, unlike
				// registNewCoupons, where a blank start date becomes the current time through
				// 99991231 235959.
				couponInfo.set("isuStDt", coupon.getString("issueStartDate"));
				couponInfo.set("isuStTm", coupon.getString("issueStartTime"));
				couponInfo.set("isuEnDt", coupon.getString("issueEndDate"));
				couponInfo.set("isuEnTm", coupon.getString("issueEndTime"));
				couponInfo.set("expDayCalcDivCd", coupon.getString("validType"));
				couponInfo.set("dsnExpDt", coupon.getString("validDate"));
				couponInfo.set("dsnExpTm", coupon.getString("validTime"));
				couponInfo.set("expDayCalcVal", coupon.getString("validDay"));
				
				dao.insert("rally-manage.insertCouponInfo", couponInfo);
	    	}
	    }
		
		return funcKey;
	}
	
	
	// 차수 정보 등록 (차수별 가맹점 및 쿠폰 포함)
	private void insertOrder(TAData serviceInfo, TAData order, String funcKey, String regId) {
		// Writes one order row, then one merchant row per store, then a link row and a coupon row
		// for each coupon. All of them are keyed by the service code, funcKey and the order's no.
		TAData orderInfo = new TAData(false);
		orderInfo.set("svcCd", serviceInfo.getString("service"));
		orderInfo.set("funcKey", funcKey);
		orderInfo.set("rallyOdrNo", order.getInt("no"));
		orderInfo.set("rallyOdrNoDesc", order.getString("desc"));
		dao.insert("rally-manage.insertRallyAccuOdrInfo", orderInfo);
		
		// 차수별 가맹점 등록
		List<TAData> stores = (List<TAData>) order.get("stores");
		if (stores != null && stores.size() > 0) {
			for (TAData store : stores) {
				TAData orderMerchantInfo = new TAData(false);
				orderMerchantInfo.set("SVC_CD", serviceInfo.getString("service"));
				orderMerchantInfo.set("FUNC_KEY", funcKey);
				orderMerchantInfo.set("RALLY_ODR_NO", order.getInt("no"));
				orderMerchantInfo.set("MCNT_ID", store.getString("id"));
				orderMerchantInfo.set("STAMP_ACCU_ON_IMG_URL", store.getString("onImgUrl"));
				// Merchant rows use the same statement that manageOrderMerchants and
				// manageStampRallyOrderStores use for action "A", with the same upper-case keys.
				dao.insert("rally-manage.insertStampRallyOrderMerchantInfo", orderMerchantInfo);
			}
		}
		
		// 차수별 쿠폰 등록
		List<TAData> coupons = (List<TAData>) order.get("coupons");
		if (coupons != null && coupons.size() > 0) {
			for (TAData coupon : coupons) {
				String cpnCd = dao.selectString("rally-manage.selectNewCouponCode", funcKey);
				
				// rally_accu_odr_cpn_info 등록
				TAData couponInfo = new TAData(false);
				couponInfo.set("svcCd", serviceInfo.getString("service"));
				couponInfo.set("funcKey", funcKey);
				couponInfo.set("rallyOdrNo", order.getInt("no"));
				couponInfo.set("cpnCd", cpnCd);
				dao.insert("rally-manage.insertRallyAccuOdrCpnInfo", couponInfo);
				
				// cpn_info 등록
				couponInfo.set("cpnNm", coupon.getString("name"));
				couponInfo.set("funcCd", "FSR");
				// For order coupons, isuSeq is the order number rather than a stamp count; for
				// order 2, the coupon row gets isuSeq 2.
				couponInfo.set("isuSeq", order.getInt("no"));
				couponInfo.set("regId", regId);
				couponInfo.set("cpnTypCd", "1");
				couponInfo.set("cpnDivCd", "");
				couponInfo.set("cpnUseYn", "Y");
				couponInfo.set("cpnDesc", coupon.getString("desc"));
				couponInfo.set("cpnImgUrl", coupon.getString("imageUrl"));
				couponInfo.set("cpnImgDtlUrl", coupon.getString("detailImageUrl"));
				couponInfo.set("cpnOnImgUrl", coupon.getString("onImageUrl"));
				couponInfo.set("cpnOffImgUrl", coupon.getString("offImageUrl"));
				couponInfo.set("isuStDt", coupon.getString("issueStartDate"));
				couponInfo.set("isuStTm", coupon.getString("issueStartTime"));
				couponInfo.set("isuEnDt", coupon.getString("issueEndDate"));
				couponInfo.set("isuEnTm", coupon.getString("issueEndTime"));
				couponInfo.set("expDayCalcDivCd", coupon.getString("validType"));
				couponInfo.set("dsnExpDt", coupon.getString("validDate"));
				couponInfo.set("dsnExpTm", coupon.getString("validTime"));
				couponInfo.set("expDayCalcVal", coupon.getString("validDay"));
				
				dao.insert("rally-manage.insertCouponInfo", couponInfo);
			}
		}
	}
	
	
	// 스탬프 랠리 수정
	@Transactional(rollbackFor = Exception.class)
	public void modifyStampRallyInfo(TAData params, TAData reqInfo, TAData serviceInfo, TAData clientInfo) {
    	// funcKey comes from reqInfo and selects the rally whose row, order coupons and
    	// stamp-count coupons change. The funcKey field in the request body is not read here.
    	String funcKey = reqInfo.getString("FUNC_KEY");
    	
	    // 스탬프 정보 조회
	    TAData stampRallyInfo = null;
	    try {
		    // As in modifyStampRally, the loaded row is the update parameter. Columns left unset,
		    // such as STAMP_ALL_CNT, RALLY_IMG_URL, STAMP_BG_DIM_YN and STAMP_BG_HEAD_YN, keep
		    // their stored values.
		    stampRallyInfo = dao.select("rally-manage.selectStampRallyInfo", reqInfo);
		} catch (Exception e) {
			throw new ComBizException("C999");
	    }
	    
        // 스탬프랠리 정보 수정
	    stampRallyInfo.set("RALLY_NM", params.getString("rallyName"));
	    // rallyValidType
	    String rallyValidType = StringUtils.trimToEmpty(params.getString("rallyValidType"));
	    if (StringUtils.equals(rallyValidType, "0")) {
	    	stampRallyInfo.set("EXP_DIV_CD", "0");		// 0: 제한없음
	    	stampRallyInfo.set("EXP_DIV_VAL", "");
	    	stampRallyInfo.set("DSN_EXP_DT", "");		// DSN_EXP_DT (제한없음일 경우 공백처리)
	    	stampRallyInfo.set("DSN_EXP_TM", "");		// DSN_EXP_TM (제한없음일 경우 공백처리)
	    } else {
	    	stampRallyInfo.set("EXP_DIV_CD", rallyValidType);		// EXP_DIV_CD
	    	stampRallyInfo.set("EXP_DIV_VAL", StringUtils.trimToEmpty(params.getString("rallyValidDay")));	// EXP_DIV_VAL
	    	stampRallyInfo.set("DSN_EXP_DT", StringUtils.trimToEmpty(params.getString("rallyValidDate")));	// DSN_EXP_DT
	    	stampRallyInfo.set("DSN_EXP_TM", StringUtils.trimToEmpty(params.getString("rallyValidTime")));	// DSN_EXP_TM
	    }
    	stampRallyInfo.set("BENEFIT_INFO", params.getString("benefit"));   
    	
    	stampRallyInfo.set("STAMP_BG_IMG_URL", params.getString("bgImageUrl"));
    	stampRallyInfo.set("STAMP_BG_IMG_FILTER", params.getString("bgImageFilter"));
    	stampRallyInfo.set("STAMP_ACCU_ON_IMG_URL", params.getString("onImageUrl"));
    	stampRallyInfo.set("STAMP_ACCU_OFF_IMG_URL", params.getString("offImageUrl"));
    	
        // allJoinYn / allJoinCnt
	    String allJoinYn = StringUtils.trimToEmpty(params.getString("allJoinYn"));
	    int allJoinCnt = 0;
	    if (StringUtils.equals(allJoinYn, "Y")) {
	    	allJoinCnt = params.getInt("allJoinCnt");
	    }
	    stampRallyInfo.set("ALL_JOIN_LMT_YN", allJoinYn);
	    stampRallyInfo.set("ALL_JOIN_PSB_CNT", allJoinCnt);
    	
        // dayJoinYn / dayJoinCnt
	    String dayJoinYn = StringUtils.trimToEmpty(params.getString("dayJoinYn"));
	    int dayJoinCnt = 0;
	    if (StringUtils.equals(dayJoinYn, "Y")) {
	    	dayJoinCnt = params.getInt("dayJoinCnt");
	    } 
	    stampRallyInfo.set("DAY_JOIN_LMT_YN", dayJoinYn);
	    stampRallyInfo.set("DAY_JOIN_PSB_CNT", dayJoinCnt);	    	
    	
        // dayAccuYn / dayAccuCnt
	    String dayAccuYn = StringUtils.trimToEmpty(params.getString("dayAccuYn"));
	    int dayAccuCnt = 0;
	    if (StringUtils.equals(dayAccuYn, "Y")) {
	    	dayAccuCnt = params.getInt("dayAccuCnt");
	    }
	    stampRallyInfo.set("DAY_ACCU_LMT_YN", dayAccuYn);
	    stampRallyInfo.set("DAY_ACCU_PSB_CNT", dayAccuCnt);	    	
    	
        // cmpsYn
	    stampRallyInfo.set("ACCU_ODR_CMPS_YN", params.getString("cmpsYn"));	    	
    	
        // storeDayAccuYn / storeDayAccuCnt
	    String storeDayAccuYn = StringUtils.trimToEmpty(params.getString("storeDayAccuYn"));
	    int storeDayAccuCnt = 0;
	    if (StringUtils.equals(storeDayAccuYn, "Y")) {
	    	storeDayAccuCnt = params.getInt("storeDayAccuCnt");
	    }
	    stampRallyInfo.set("MCNT_DAY_ACCU_LMT_YN", storeDayAccuYn);
	    stampRallyInfo.set("MCNT_DAY_ACCU_PSB_CNT", storeDayAccuCnt);	

	    try {
        	// This update runs before the order count check below. If that check throws, the
        	// transaction rolls the update back.
        	dao.update("rally-manage.updateStampRallyInfo", stampRallyInfo);	        	
        } catch (Exception e) {
    		throw new ComBizException("C999");
        }	    	
        
	    // Orders are never added or removed here. The request must list exactly as many orders as
	    // are stored, or BadRequestException "invalid orders count" is thrown. An absent orders
	    // list fails the same way.
	    List<TAData> orderList = getStampRallyOrderList(reqInfo.getString("SVC_CD"), reqInfo.getString("FUNC_KEY"));
	    
	    List<TAData> orders = (List<TAData>) params.get("orders");
	    if (orders != null && orders.size() == orderList.size()) {
	    	for (TAData order : orders) {
			    // Stored coupons are looked up by each request order's no, so the request's order
			    // numbers decide which stored orders are edited.
			    List<TAData> orderCouponList = getStampRallyOrderCouponList(serviceInfo.getString("service"), funcKey, order.getInt("no"));
	    	
			    List<TAData> coupons = (List<TAData>) order.get("coupons");
			    
			    // Only the first request coupon of each order is used. One stored coupon plus a
			    // request coupon updates it by CPN_CD. One stored and none requested deletes the
			    // link and coupon rows. Zero or several stored with a coupon requested inserts a
			    // new one with a fresh code. For example, stored 1 and requested 0 deletes; stored
			    // 0 and requested 1 inserts.
			    if (orderCouponList != null && orderCouponList.size() == 1) {
			    	TAData orderCoupon = orderCouponList.get(0);
			    	
			    	if (coupons != null && coupons.size() > 0) {
			    		TAData coupon = coupons.get(0);
			    		
				    	if (logger.isInfoEnabled()) {
				    		logger.info("쿠폰정보를 변경합니다. [" + funcKey + "]");
				    	}
				    	
			    		TAData couponInfo  = new TAData(false);
			    		couponInfo.set("CPN_CD", orderCoupon.getString("CPN_CD"));
				    	couponInfo.set("CPN_NM", coupon.getString("name"));
				    	couponInfo.set("CPN_DESC", coupon.getString("cpnDesc"));
				    	couponInfo.set("CPN_TYP_CD", "1");
				    	couponInfo.set("CPN_IMG_URL", coupon.getString("imageUrl"));
				    	couponInfo.set("CPN_IMG_DTL_URL", coupon.getString("detailImageUrl"));
				    	couponInfo.set("CPN_ON_IMG_URL", coupon.getString("onImageUrl"));
				    	couponInfo.set("CPN_OFF_IMG_URL", coupon.getString("offImageUrl"));
				    	
				    	if (StringUtils.isBlank(coupon.getString("issueStartDate"))) {
				        	couponInfo.set("ISU_ST_DT", DateUtil.getCurrentDate());
				        	couponInfo.set("ISU_ST_TM", DateUtil.getCurrentTime());
				        	couponInfo.set("ISU_EN_DT", "99991231");
				        	couponInfo.set("ISU_EN_TM", "235959");	        		
				    	} else {
				    		couponInfo.set("ISU_ST_DT", coupon.getString("issueStartDate"));
				    		couponInfo.set("ISU_ST_TM", coupon.getString("issueStartTime"));
				    		couponInfo.set("ISU_EN_DT", coupon.getString("issueEndDate"));
				    		couponInfo.set("ISU_EN_TM", coupon.getString("issueEndTime"));
				    	}

				    	couponInfo.set("EXP_DAY_CALC_DIV_CD", coupon.getString("validType"));
				    	couponInfo.set("DSN_EXP_DT", coupon.getString("validDate"));
				    	couponInfo.set("DSN_EXP_TM", coupon.getString("validTime"));
				    	couponInfo.set("EXP_DAY_CALC_VAL", coupon.getString("validDay"));
				    	
				        try {
				        	dao.update("rally-manage.updateCpnInfo", couponInfo);	        	
				        } catch (Exception e) {
				    		throw new ComBizException("C999");
				        }			    		
			    	} else {
			    		try {
			    			// The stored coupon row from the list is passed whole to both deletes,
			    			// the link row first and the coupon row second.
			    			dao.delete("rally-manage.deleteRallyOrderCpnInfo", orderCoupon);
			    			dao.delete("rally-manage.deleteCouponInfo", orderCoupon);
			    		} catch (Exception e) {
				    		throw new ComBizException("C999");
				        }			    		
			    	}
			    	
			    } else {
			    	if (coupons != null && coupons.size() > 0) {
			    		TAData coupon = coupons.get(0);
			    		
				        String cpnCd = "";
				        try {
						    // Inserting an order coupon needs its own code, fetched for this
						    // funcKey before the link row that uses it.
						    cpnCd = dao.selectString("rally-manage.selectNewCouponCode", funcKey);
				        } catch (Exception e) {
				    		throw new ComBizException("C999");
				        }
						
				    	TAData couponInfo = new TAData(false);
				    	couponInfo.set("svcCd", serviceInfo.getString("service"));
				    	couponInfo.set("funcKey", funcKey);
				    	couponInfo.set("rallyOdrNo", order.getInt("no"));
				    	couponInfo.set("cpnCd", cpnCd);
				    	
				        try {
				        	dao.insert("rally-manage.insertRallyAccuOdrCpnInfo", couponInfo);
				        } catch (Exception e) {
				    		throw new ComBizException("C999");
				        }			    		
				        
				    	couponInfo.set("cpnNm", coupon.getString("name"));
				    	couponInfo.set("funcCd", "FSR");
				    	// As in insertOrder, isuSeq for an order coupon is the order number, and
				    	// the issue fields are stored without a default window.
				    	couponInfo.set("isuSeq", order.getInt("no"));
				    	couponInfo.set("regId", clientInfo.getString("CLIENT_ID"));
				    	couponInfo.set("cpnTypCd", "1");
				    	couponInfo.set("cpnDivCd", "");
				    	couponInfo.set("cpnUseYn", "Y");
				    	couponInfo.set("cpnDesc", coupon.getString("desc"));
				    	couponInfo.set("cpnImgUrl", coupon.getString("imageUrl"));
				    	couponInfo.set("cpnImgDtlUrl", coupon.getString("detailImageUrl"));
				    	couponInfo.set("cpnOnImgUrl", coupon.getString("onImageUrl"));
				    	couponInfo.set("cpnOffImgUrl", coupon.getString("offImageUrl"));
				    	
				    	couponInfo.set("isuStDt", coupon.getString("issueStartDate"));
				    	couponInfo.set("isuStTm", coupon.getString("issueStartTime"));
				    	couponInfo.set("isuEnDt", coupon.getString("issueEndDate"));
				    	couponInfo.set("isuEnTm", coupon.getString("issueEndTime"));
				    	couponInfo.set("expDayCalcDivCd", coupon.getString("validType"));
				    	couponInfo.set("dsnExpDt", coupon.getString("validDate"));
				    	couponInfo.set("dsnExpTm", coupon.getString("validTime"));
				    	couponInfo.set("expDayCalcVal", coupon.getString("validDay"));

				        try {
				        	dao.insert("rally-manage.insertCouponInfo", couponInfo);
				        } catch (Exception e) {
				    		throw new ComBizException("C999");
				        }
			    	}
			    }
	    	}
	    	
	    	
	        // 쿠폰정보 조회 (쿠폰 정보)
		    List<TAData> cpnList = null;
		    try {
		    	// The stored stamp-count coupons are read once, before any insert below. Coupons
		    	// added in this pass are therefore not in cpnList and cannot be removed by the
		    	// deletion loop at the end.
		    	cpnList = dao.selectList("rally-manage.selectStampRallyCpnList", funcKey);
			} catch (Exception e) {
				throw new ComBizException("C999");
		    }
		    
		    List<TAData> coupons = (List<TAData>) params.get("coupons");
		    if (coupons != null) {
			    for (TAData coupon : coupons) {
			    	boolean existCoupon = false;
			    	
			    	for (TAData cpnInfo : cpnList) {
			    		// Matching compares isuCount with ISU_SEQ. With stored ISU_SEQ 3 and 5 and
			    		// request isuCount 5 and 7, row 5 is updated, 7 is inserted as new, and 3
			    		// is deleted by the loop further down.
			    		if (coupon.getInt("isuCount") == cpnInfo.getInt("ISU_SEQ")) {
			    			existCoupon = true;
			    			
			    	    	if (logger.isInfoEnabled()) {
			    	    		logger.info("쿠폰정보를 변경합니다. [" + funcKey + "][" + coupon.getString("isuCount") + "]");
			    	    	}
			    	    	
				    		cpnInfo.set("CPN_NM", coupon.getString("name"));
				    		cpnInfo.set("CPN_DESC", coupon.getString("cpnDesc"));
				    		cpnInfo.set("CPN_TYP_CD", "1");
				    		cpnInfo.set("CPN_IMG_URL", coupon.getString("imageUrl"));
				    		cpnInfo.set("CPN_IMG_DTL_URL", coupon.getString("detailImageUrl"));
				    		cpnInfo.set("CPN_ON_IMG_URL", coupon.getString("onImageUrl"));
				    		cpnInfo.set("CPN_OFF_IMG_URL", coupon.getString("offImageUrl"));
				    		
				    		if (StringUtils.isBlank(coupon.getString("issueStartDate"))) {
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
						    	dao.update("rally-manage.updateCpnInfo", cpnInfo);	        	
						    } catch (Exception e) {
						    	throw new ComBizException("C999");
						    }
						    
						    // The break limits each request coupon to one stored row. Two request
						    // coupons with the same isuCount both update that row, and the later
						    // one is written last.
						    break;
			    		}
			    	}
			    	
			    	// No stored row has this stamp count, so a new code, rally-coupon link and
			    	// coupon row are created as in registStampRallyInfo, with the issue fields
			    	// stored as sent.
			    	if (!existCoupon) {
			    		// 신규발행
					    String cpnCd = dao.selectString("rally-manage.selectNewCouponCode", funcKey);
					    
			    		// rally_cpn_info 등록
					    TAData couponInfo  = new TAData(false);
					    couponInfo.set("svcCd", serviceInfo.getString("service"));
					    couponInfo.set("funcKey", funcKey);
					    couponInfo.set("stampPubCnt", coupon.getInt("isuCount"));
					    couponInfo.set("cpnCd", cpnCd);
					    
					    try {
					    	dao.insert("rally-manage.insertRallyCpnInfo", couponInfo);
					    } catch (Exception e) {
				    		throw new ComBizException("C999");
				        }
					    
					    // cpn_info 등록
						couponInfo.set("cpnNm", coupon.getString("name"));
						couponInfo.set("funcCd", "FSR");
						couponInfo.set("isuSeq", coupon.getInt("isuCount"));
						couponInfo.set("regId", clientInfo.getString("CLIENT_ID"));
				    	couponInfo.set("cpnTypCd", "1");
				    	couponInfo.set("cpnDivCd", "");
				    	couponInfo.set("cpnUseYn", "Y");
				    	couponInfo.set("cpnDesc", coupon.getString("desc"));
				    	couponInfo.set("cpnImgUrl", coupon.getString("imageUrl"));
				    	couponInfo.set("cpnImgDtlUrl", coupon.getString("detailImageUrl"));
				    	couponInfo.set("cpnOnImgUrl", coupon.getString("onImageUrl"));
				    	couponInfo.set("cpnOffImgUrl", coupon.getString("offImageUrl"));
				    	
				    	couponInfo.set("isuStDt", coupon.getString("issueStartDate"));
				    	couponInfo.set("isuStTm", coupon.getString("issueStartTime"));
				    	couponInfo.set("isuEnDt", coupon.getString("issueEndDate"));
				    	couponInfo.set("isuEnTm", coupon.getString("issueEndTime"));
				    	couponInfo.set("expDayCalcDivCd", coupon.getString("validType"));
				    	couponInfo.set("dsnExpDt", coupon.getString("validDate"));
				    	couponInfo.set("dsnExpTm", coupon.getString("validTime"));
				    	couponInfo.set("expDayCalcVal", coupon.getString("validDay"));
						
				        try {
				        	dao.insert("rally-manage.insertCouponInfo", couponInfo);
				        } catch (Exception e) {
				    		throw new ComBizException("C999");
				        }
			    	}
			    }
		    }
		    
		    
		    // 기존 쿠폰 중 더이상 존재하지 않는 쿠폰에 대한 삭제 처리
		    for (TAData cpnInfo : cpnList) {
		    	// A stored coupon survives only if some request coupon has the same stamp count.
		    	// When the request has no coupons list at all, every stored stamp-count coupon is
		    	// deleted.
		    	boolean deleteCoupon = true;
		    	if (coupons != null) {
					for (TAData coupon : coupons) {
			    		if (cpnInfo.getInt("ISU_SEQ") == coupon.getInt("isuCount")) {
			    			deleteCoupon = false;
			    			break;
			    		}
			    	}	    		
		    	}
		    	
		    	if (deleteCoupon) {
		    		try {
		    			TAData deleteCouponInfo = new TAData(false);
		    			deleteCouponInfo.set("SVC_CD", serviceInfo.getString("service"));
		    			deleteCouponInfo.set("FUNC_KEY", funcKey);
		    			// Deletion keys are built fresh from the stored row's ISU_SEQ and CPN_CD
		    			// together with the caller's service code and funcKey.
		    			deleteCouponInfo.set("STAMP_PUB_CNT", cpnInfo.getInt("ISU_SEQ"));
		    			deleteCouponInfo.set("CPN_CD", cpnInfo.getString("CPN_CD"));
		    			
		    			dao.delete("rally-manage.deleteRallyCpnInfo", deleteCouponInfo);
		    			dao.delete("rally-manage.deleteCouponInfo", deleteCouponInfo);
		    		} catch (Exception e) {
			    		throw new ComBizException("C999");
			        }
		    	}
		    }
	    } else {
	    	logger.error("invalid orders count");
			// The exception carries the plain message "invalid orders count" and no field code, so
			// the caller sees the same text for an absent list and a size mismatch.
			throw new BadRequestException("invalid orders count");
	    }
	}
	
	
	// 스탬프 랠리 가맹점 리스트 검증
	public void checkStampRallyOrderStores(TAData params) {
	    // funcKey 검증
        if (StringUtils.isBlank(params.getString("funcKey"))) {
            // funcKey is empty.
            logger.error("funcKey is empty.");
            // Validates a single-store change for one order. funcKey, the order no, storeTrxDiv
            // and storeId are required, and stamps, when present, each need trxDiv, stampNo and
            // divCd.
            throw new BadRequestException("[funcKey]");
        }
	    	    
	    if (StringUtils.isBlank(params.getString("no"))) {
	    	// no is empty.
	    	logger.error("no is empty.");
			throw new ComBizException("WR28");    				
	    }
	    
	    // storeTrxDiv 검증 (A: 추가, U: 수정, D: 삭제)
	    if (StringUtils.isBlank(params.getString("storeTrxDiv"))) {
	    	// storeTrxDiv is empty.
	    	logger.error("storeTrxDiv is empty.");
			throw new ComBizException("WR61");    				
	    }
	    
	    String storeTrxDiv = params.getString("storeTrxDiv");
	    // storeTrxDiv must be exactly "A", "U" or "D". A blank value, an invalid value and a blank
	    // storeId all share code WR61.
	    if (!StringUtils.equals(storeTrxDiv, "A")
	    		&& !StringUtils.equals(storeTrxDiv, "U")
	    		&& !StringUtils.equals(storeTrxDiv, "D")) {
	    	// storeTrxDiv is invalid.
	    	logger.error("storeTrxDiv is empty.");
			throw new ComBizException("WR61");    				
	    }
	    
	    // 가맹점 정보 검증
	    if (StringUtils.isBlank(params.getString("storeId"))) {
	    	// stores-id is empty.
	    	logger.error("stores-id is empty.");
			throw new ComBizException("WR61");    				
	    }
	    
	    // 가맹점 스탬프 리스트
	    List<TAData> stamps = (List<TAData>) params.get("stamps");
	    if (stamps != null && stamps.size() > 0) {
	    	for(TAData stamp : stamps) {
	    	    if (StringUtils.isBlank(stamp.getString("trxDiv"))) {
	    	    	// stamps-trxDiv is empty.
	    	    	logger.error("stamps-trxDiv is empty.");
	    			throw new ComBizException("WR62");    				
	    	    }

	    	    String trxDiv = stamp.getString("trxDiv");
	    	    // Each stamp's trxDiv is checked against A, U and D even when storeTrxDiv is "A"
	    	    // or "D", where manageStampRallyOrderStores does not read it. divCd is required
	    	    // for every stamp, including deletions.
	    	    if (!StringUtils.equals(trxDiv, "A")
	    		    		&& !StringUtils.equals(trxDiv, "U")
	    		    		&& !StringUtils.equals(trxDiv, "D")) {
	    	    	// stamps-trxDiv is invalid.
	    	    	logger.error("stamps-trxDiv is invalid.");
		    		throw new ComBizException("WR62");    				
	    	    }
	    	    
	    	    if (StringUtils.isBlank(stamp.getString("stampNo"))) {
	    	    	// stores-stamps-stampNo
	    	    	logger.error("stores-stamps-stampNo is empty.");
	    			throw new ComBizException("WR62");    				
	    	    }
	    	    
	    	    if (StringUtils.isBlank(stamp.getString("divCd"))) {
	    	    	// stores-stamps-divCd
	    	    	logger.error("stores-stamps-divCd is empty.");
	    			// A blank divCd has its own code, WR63; the other stamp problems share WR62.
	    			throw new ComBizException("WR63");    				
	    	    }
	    	}
	    }
	}


	// 스탬프 랠리 가맹점 리스트 관리
	@Transactional(rollbackFor = Exception.class)
	public void manageStampRallyOrderStores(TAData params, TAData serviceInfo, TAData clientInfo) {
	    String funcKey = params.getString("funcKey");
	    // no must name an order already stored for this funcKey. The loop below compares it with
	    // RALLY_ODR_NO of each stored order and throws BadRequestException when none matches.
	    int orderNo = params.getInt("no");
	    
	    List<TAData> orderList = getStampRallyOrderList(serviceInfo.getString("service"), funcKey);
	    
	    boolean existOrder = false;
	    for (TAData dbOrder : orderList) {
	    	if (dbOrder.getInt("RALLY_ODR_NO") == orderNo) {
	    		existOrder = true;
	    		break;
	    	}
	    }
	    
	    if (!existOrder) {
	    	logger.error("invalid order number - " + orderNo);
			throw new BadRequestException("invalid order number - " + orderNo);
	    }
	    
	    String storeId = params.getString("storeId");
	    String storeTrxDiv = params.getString("storeTrxDiv");
	    
		// 차수별 가맹점 정보 처리
		TAData orderStoreInfo = new TAData(false);
		// These four keys identify the order-merchant row for the insert, the delete and the stamp
		// lookup in the D branch.
		orderStoreInfo.set("SVC_CD", serviceInfo.getString("service"));
		orderStoreInfo.set("FUNC_KEY", funcKey);
		orderStoreInfo.set("RALLY_ODR_NO", orderNo);
		orderStoreInfo.set("MCNT_ID", storeId);
		
	    // storeTrxDiv picks one of three paths. A adds the store to the order and registers its
	    // stamps, D removes the store and all its stamps for this rally, and any other value is
	    // handled as U.
	    if (StringUtils.equals(storeTrxDiv, "A")) {   
			// 차수별 가맹점 추가 등록 + 가맹점 스탬프 등록 + 가맹점-차수 스탬프 등록
			orderStoreInfo.set("STAMP_ACCU_ON_IMG_URL", params.getString("onImgUrl"));
		
	        try {
	        	dao.insert("rally-manage.insertStampRallyOrderMerchantInfo", orderStoreInfo);
	        } catch (Exception e) {
	    		throw new ComBizException("C999");
	        }
		    
		    // 가맹점 스탬프 등록
		    List<TAData> stamps = (List<TAData>) params.get("stamps");
		    if (stamps != null && stamps.size() > 0) {
		    	
			    // In the A path every listed stamp is registered whatever its own trxDiv, and
			    // removeStamps stays empty.
			    List<Map<String, Object>> registStamps = new ArrayList<Map<String, Object>>();
			    List<Map<String, Object>> removeStamps = new ArrayList<Map<String, Object>>();
				
			    for(TAData stamp : stamps) {
					TAData stpParam = new TAData(false);
					stpParam.set("stampNo", stamp.getString("stampNo"));	// stampNo
					stpParam.set("stampDivCd", stamp.getString("divCd"));
					
					// Stamps are passed to CommonService as plain maps with the keys stampNo and
					// stampDivCd.
					registStamps.add(stpParam.toMap());
			    }
			    
	    		Map<String, Object> storeStampParams = new HashMap<String, Object>();
	    		storeStampParams.put("service", serviceInfo.getString("service"));
	    		storeStampParams.put("merchantId", storeId);
	    		storeStampParams.put("funcCd", "CCP");
	    		storeStampParams.put("userId", clientInfo.getString("CLIENT_ID"));
	    		
	    		storeStampParams.put("registStamps", registStamps);
	    		storeStampParams.put("removeStamps", removeStamps);
	    		
	    		// Stamps are first registered for the merchant under funcCd "CCP", then attached
	    		// to this rally under funcCd "FSR" with its funcKey. The same registStamps list
	    		// object goes into both parameter maps.
	    		commonService.manageMerchantStamps(storeStampParams, clientInfo);	    			    	
	    		
			    // 가맹점-차수 스탬프 등록
	    		Map<String, Object> storeFunctionStampsParams = new HashMap<String, Object>();
	    		storeFunctionStampsParams.put("service", serviceInfo.getString("service"));
	    		storeFunctionStampsParams.put("merchantId", storeId);
	    		storeFunctionStampsParams.put("funcCd", "FSR");
	    		storeFunctionStampsParams.put("funcKey", funcKey);
	    		storeFunctionStampsParams.put("userId", clientInfo.getString("CLIENT_ID"));
			    
	    		storeFunctionStampsParams.put("registStamps", registStamps);
	    		storeFunctionStampsParams.put("removeStamps", removeStamps);
			    
	    		commonService.manageMerchantFunctionStamps(storeFunctionStampsParams, clientInfo);
		    }
			    
	    } else if (StringUtils.equals(storeTrxDiv, "D")) {
			// 차수별 가맹점 삭제 + 관련 스탬프 삭제
	        try {
	        	// The order-merchant row is deleted before the stamp lookup, and the lookup uses
	        	// the same key map.
	        	dao.delete("rally-manage.deleteStampRallyOrderMerchantInfo", orderStoreInfo);
	        } catch (Exception e) {
	    		throw new ComBizException("C999");
	        }
			    
	        // 가맹점 스탬프 리스트 조회
	        List<TAData> registedStampList = null;
	        try {
	    		// The stamps to remove come from the stored merchant-rally stamps, not from the
	    		// request, so any stamps in the body are ignored on delete.
	    		registedStampList = dao.selectList("rally-manage.selectMerchantRallyStampList", orderStoreInfo);
	        } catch (Exception e) {
	    		throw new ComBizException("C999");
	        }
	        

	        if (registedStampList != null && registedStampList.size() > 0) {
				    List<Map<String, Object>> registStamps = new ArrayList<Map<String, Object>>();
				    List<Map<String, Object>> removeStamps = new ArrayList<Map<String, Object>>();
			    	
				    for(TAData registedStamp : registedStampList) {
				    	TAData stpParam = new TAData(false);
				    	stpParam.set("stampNo", registedStamp.getString("STAMP_NO"));
				    	
				    	// Removal maps carry only stampNo; no divCd is needed to remove a stamp.
				    	removeStamps.add(stpParam.toMap());
				    }
				    
		    		Map<String, Object> storeFunctionStampsParams = new HashMap<String, Object>();
		    		storeFunctionStampsParams.put("service", serviceInfo.getString("service"));
		    		storeFunctionStampsParams.put("merchantId", storeId);
		    		storeFunctionStampsParams.put("funcCd", "FSR");
		    		storeFunctionStampsParams.put("funcKey", funcKey);
		    		storeFunctionStampsParams.put("userId", clientInfo.getString("CLIENT_ID"));
				    
		    		storeFunctionStampsParams.put("registStamps", registStamps);
		    		storeFunctionStampsParams.put("removeStamps", removeStamps);
				    
		    		// Removal runs in the reverse order of registration: first the rally-level
		    		// link under "FSR", then the merchant-level stamps under "CCP".
		    		commonService.manageMerchantFunctionStamps(storeFunctionStampsParams, clientInfo);
				    
		    		// 스탬프 정보 정리
		    		Map<String, Object> storeStampParams = new HashMap<String, Object>();
		    		storeStampParams.put("service", serviceInfo.getString("service"));
		    		storeStampParams.put("merchantId", storeId);
		    		storeStampParams.put("funcCd", "CCP");
		    		storeStampParams.put("userId", clientInfo.getString("CLIENT_ID"));
			    		
		    		storeStampParams.put("registStamps", registStamps);
		    		storeStampParams.put("removeStamps", removeStamps);
			    		
		    		commonService.manageMerchantStamps(storeStampParams, clientInfo);
	        }		    
	    	
	    } else {		// storeTrxDiv 가 U (가맹점 스탬프, 차수 스탬프 관리)
		    // 가맹점 스탬프 다중 관리
		    List<TAData> stamps = (List<TAData>) params.get("stamps");
			// Stamps are split by their own trxDiv. "A" goes to registStamps, "D" goes to
			// removeStamps, and any other value, which after validation can only be U, goes to
			// modifyStamps.
			List<Map<String, Object>> registStamps = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> removeStamps = new ArrayList<Map<String, Object>>();
			// 수정 스탬프들에 대한 list
			List<TAData> modifyStamps = new ArrayList<TAData>();
			
		    if (stamps != null && stamps.size() > 0) {
		    	
			    for(TAData stamp : stamps) {
			    	if (StringUtils.equals(stamp.getString("trxDiv"), "A")) {
			    	    // 등록된 스탬프에 신규 추가
						TAData stpParam = new TAData(false);
						stpParam.set("stampNo", stamp.getString("stampNo"));	// stampNo
						stpParam.set("stampDivCd", stamp.getString("divCd"));
						
						registStamps.add(stpParam.toMap());
					    
			    	} else if (StringUtils.equals(stamp.getString("trxDiv"), "D")) {
			        		// 스탬프 삭제
							TAData stpParam = new TAData(false);
							stpParam.set("stampNo", stamp.getString("stampNo"));
							
							removeStamps.add(stpParam.toMap());
							
			    	} else {
			    		TAData stpParam = new TAData(false);
			    		stpParam.set("stampNo", stamp.getString("stampNo"));
			    		stpParam.set("stampDivCd", stamp.getString("divCd"));
			    		
			    		modifyStamps.add(stpParam);
			    	}
			    }
			}
		    
		    // Registration runs only when at least one stamp was added, in the same
		    // merchant-then-rally order as the A path. removeStamps is placed in the same maps, so
		    // a request with both additions and removals sends both lists to these calls.
		    if (registStamps.size() > 0) {
				// 가맹점 스탬프 등록
	    		Map<String, Object> storeStampParams = new HashMap<String, Object>();
	    		storeStampParams.put("service", serviceInfo.getString("service"));
	    		storeStampParams.put("merchantId", storeId);
	    		storeStampParams.put("funcCd", "CCP");
	    		storeStampParams.put("userId", clientInfo.getString("CLIENT_ID"));
	    		
	    		storeStampParams.put("registStamps", registStamps);
	    		storeStampParams.put("removeStamps", removeStamps);
	    		
	    		commonService.manageMerchantStamps(storeStampParams, clientInfo);	    			    	
	    		
			    // 가맹점-차수 스탬프 등록
	    		Map<String, Object> storeFunctionStampsParams = new HashMap<String, Object>();
	    		storeFunctionStampsParams.put("service", serviceInfo.getString("service"));
	    		storeFunctionStampsParams.put("merchantId", storeId);
	    		storeFunctionStampsParams.put("funcCd", "FSR");
	    		storeFunctionStampsParams.put("funcKey", funcKey);
	    		storeFunctionStampsParams.put("userId", clientInfo.getString("CLIENT_ID"));
			    
	    		storeFunctionStampsParams.put("registStamps", registStamps);
	    		storeFunctionStampsParams.put("removeStamps", removeStamps);
			    
	    		commonService.manageMerchantFunctionStamps(storeFunctionStampsParams, clientInfo);
	    		
		    }
		    
		    // Removals follow the rally-then-merchant order of the D path, and this call also
		    // carries registStamps.
		    if (removeStamps.size() > 0) {
			    // 차수-가맹점 스탬프 삭제
	    		Map<String, Object> storeFunctionStampsParams = new HashMap<String, Object>();
	    		storeFunctionStampsParams.put("service", serviceInfo.getString("service"));
	    		storeFunctionStampsParams.put("merchantId", storeId);
	    		storeFunctionStampsParams.put("funcCd", "FSR");
	    		storeFunctionStampsParams.put("funcKey", funcKey);
	    		storeFunctionStampsParams.put("userId", clientInfo.getString("CLIENT_ID"));
			    
	    		storeFunctionStampsParams.put("registStamps", registStamps);
	    		storeFunctionStampsParams.put("removeStamps", removeStamps);
			    
	    		commonService.manageMerchantFunctionStamps(storeFunctionStampsParams, clientInfo);

	    		// 스탬프 정보 정리
	    		Map<String, Object> storeStampParams = new HashMap<String, Object>();
	    		storeStampParams.put("service", serviceInfo.getString("service"));
	    		storeStampParams.put("merchantId", storeId);
	    		storeStampParams.put("funcCd", "CCP");
	    		storeStampParams.put("userId", clientInfo.getString("CLIENT_ID"));
		    		
	    		storeStampParams.put("registStamps", registStamps);
	    		storeStampParams.put("removeStamps", removeStamps);
		    		
	    		commonService.manageMerchantStamps(storeStampParams, clientInfo);
		    }
		    
		    // Modified stamps are updated one at a time through a single parameter object. Its
		    // STAMP and STAMP_DIV_CD values are overwritten on each pass before the update runs.
		    if (modifyStamps.size() > 0) {
		    	// 차수-가맹점 스탬프 수정 처리
		    	TAData storeFunctionStampInfo = new TAData(false);
		    	storeFunctionStampInfo.set("MCNT_ID", storeId);
		    	storeFunctionStampInfo.set("SVC_CD", serviceInfo.getString("service"));
		    	storeFunctionStampInfo.set("FUNC_KEY", funcKey);
		    	
		    	for (TAData modifyStamp : modifyStamps) {
		    		storeFunctionStampInfo.set("STAMP", modifyStamp.getString("stampNo"));
		    		storeFunctionStampInfo.set("STAMP_DIV_CD", modifyStamp.getString("stampDivCd"));
				    try {
				    	// Each modified stamp is a separate update. A DAO failure on any of them
				    	// becomes C999, and the transaction rolls back this method's earlier
				    	// writes.
				    	dao.update("rally-manage.updateMerchantRallyStampInfo", storeFunctionStampInfo);	        	
				    } catch (Exception e) {
				    	throw new ComBizException("C999");
				    }
		    	}
		    }
	    }
	}

	
}
