package com.sytadex.biz.card;

import com.sytadex.biz.common.CommonService;
import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.DateUtil;
import com.sytadex.common.util.TAData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Business logic for stamp card.
 */
@Service("cardService")
public class CardService {
	
	private static final Logger logger = LoggerFactory.getLogger(CardService.class);
	
	@Resource(name = "commonService")
	private CommonService commonService;
	
	@Resource(name = "commonDao")
	private CommonDao dao;
	
	
	
	/**
	 * Returns the stamp card list of the customer.
	 * 
	 * @param params		Default parameters.
	 * 			service		서비스코드
	 * 			key			기관키
	 * 			id			사용자 ID
	 * @return List<TAData>		List of stamp card.
	 */
	public List<TAData> getCustStampCardList(TAData params) {
		
		List<TAData> custStampCardList = new ArrayList<TAData>();
		
		//Stamp Card 목록
		try {
			
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));
			queryParams.set("EXPS_YN", "Y");
			
			custStampCardList = dao.selectList("card.selectCustStampCardList", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		//Stamp Card 정보
		if (custStampCardList.size() > 0) {

			Iterator<TAData> iterator = custStampCardList.iterator();
			TAData info = null;
			
			while ( iterator.hasNext() ) {
			    
				info = iterator.next();
				
				//Stamp Card 유효기간 체크
				if (!StringUtils.equals(info.getString("EXP_DIV_CD"), "0")) {
					
					// EXP_DIV_CD 0 means no expiry. Expired cards are only dropped from the
					// returned list; nothing is written. Types 4 and 5 are evaluated only when
					// LST_ACCU_DT is present.
					String compareDateTime = "";
					
					//Stamp Card 유효기간 지정 구분 코드, 1:고정일자형 - 만료일시,   2:고정기간형 - 생성시점 기준 경과기간 (월),  3:고정기간형 - 생성시점 기준 경과기간 (일), 4:계속만료형 - 최종적립일 기준 경과기간 (월), 5:계속만료형 - 최종적립일 기준 경과기간 (일)
			   		if (StringUtils.equals(info.getString("EXP_DIV_CD"), "1")) {
			   			compareDateTime = info.getString("DSN_EXP_DT") + info.getString("DSN_EXP_TM");
			   		} else if (StringUtils.equals(info.getString("EXP_DIV_CD"), "2")) {
			   			
			   			compareDateTime = DateUtil.addMonth(info.getString("CREAT_DT"), info.getInt("EXP_DIV_VAL")) + "2359";
			    	} else if (StringUtils.equals(info.getString("EXP_DIV_CD"), "3")) {
			    		compareDateTime = DateUtil.addDay(info.getString("CREAT_DT"), info.getInt("EXP_DIV_VAL")) + "2359";
			    	} else if (StringUtils.isNotBlank(info.getString("LST_ACCU_DT")) && StringUtils.equals(info.getString("EXP_DIV_CD"), "4")) {
			    		compareDateTime = DateUtil.addMonth(info.getString("LST_ACCU_DT"), info.getInt("EXP_DIV_VAL")) + "2359";
			    	} else if (StringUtils.isNotBlank(info.getString("LST_ACCU_DT")) && StringUtils.equals(info.getString("EXP_DIV_CD"), "5")) {
			    		compareDateTime = DateUtil.addDay(info.getString("LST_ACCU_DT"), info.getInt("EXP_DIV_VAL")) + "2359";
			    	}
					
					if(DateUtil.isElapsedDateTime(compareDateTime, "yyyyMMddHHmm")) {
						logger.error("invalid Period. expireCal : ["+ compareDateTime +"]");
						iterator.remove();
						continue;
					}
				}
				
				// The caller's params get each card's funckey in turn and keep the last one.
				params.set("funckey", info.getString("FUNC_KEY"));
				
				List<TAData> custCpnList = getCustCardCouponList(params);
				
				info.set("isuCpnCnt", custCpnList.size());
				info.set("isuCpnYn", "N");
				if(custCpnList.size() > 0) {
					info.set("isuCpnYn", "Y");
				}
				
				TAData merchantInfo = null;
				// 상점 정보
				if(StringUtils.equals(info.getString("INTEG_OP_YN"), "Y")) {
					// Integrated cards show the brand name, all others the merchant name.
					merchantInfo = commonService.getBrand(params.getString("key"), info.getString("BRND_ID"), "FSC");
				} else {
					merchantInfo = commonService.getMerchant(params.getString("key"), info.getString("MCNT_ID"), "FSC");
				}
				info.set("mcntName", merchantInfo.getString("name"));
			}
		}
		
		return custStampCardList;
	}
	
	
	/**
	 * Returns the coupon list issued by stamp card.
	 * 
	 * @param params		Default parameters.
	 * 			service		서비스코드
	 * 			key			기관키
	 * 			id			사용자 ID
	 * 			funckey		기능키
	 * 			type	 	선택구분('1':조건없음, '2':사용가능한 것만, '3':사용불가능한 것만, '4':사용만료에 걸린 것만)
	 * 			order 		쿠폰 정렬(‘1’:등록순, ‘2’:발행순, ‘3’:사용순, ‘4’:속성변경순, ‘5’:만료순)
	 * @return List<TAData>		List of coupon.
	 */
	public List<TAData> getCustCardCouponList(TAData params) {
		
		
		//사용자 Stamp 카드 쿠폰 발급 히스토리 조회
		List<TAData> custCpnList = null;
		try {
			
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));

			custCpnList = dao.selectList("card.selectCustStampCardCpnIsuHisList", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		//쿠폰 정보 조회
		if (custCpnList != null && custCpnList.size() > 0) {
			
			List<Map<String, String>> issueNos = new ArrayList<Map<String, String>>();
			
			for(TAData cpnInfo : custCpnList) {
				
				Map<String, String> issueNo = new HashMap<String, String>();
				issueNo.put("no", cpnInfo.getString("CPN_ISU_NO"));
				
				issueNos.add(issueNo);
			}
			
			// A missing or blank type means 2 (usable only), and a missing or blank order means 1.
			String type = "2";
			if(params.containsKey("type") && StringUtils.isNotBlank(params.getString("type"))) {
				type = params.getString("type");
			}
			
			String order = "1";
			if(params.containsKey("order") && StringUtils.isNotBlank(params.getString("order"))) {
				order = params.getString("order");
			}
			
			TAData result = commonService.getIssueCoupon(params.getString("key"), params.getString("funckey"), params.getString("id"), type, order, issueNos);
			@SuppressWarnings("unchecked")
			List<TAData> borrowedCouponList = ((ArrayList<TAData>)result.get("coupons"));

			// History rows are replaced by the coupon service's rows. Without history, the DAO
			// result itself is returned.
			custCpnList = borrowedCouponList;
		}
		
		return custCpnList;
	}
	

	/**
	 * Returns the coupon list issued by stamp card.
	 * 
	 * @param params		Default parameters.
	 * 			service		서비스코드
	 * 			key			기관키
	 * 			id			사용자 ID
	 * @return List<TAData>		List of coupon.
	 */
	public List<TAData> getCustCouponList(TAData params) {
		
		//사용자 Stamp 카드 쿠폰 발급 히스토리 조회
		List<TAData> custCpnList = null;
		try {
			
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));

			custCpnList = dao.selectList("card.selectCustStampCardCpnIsuHisList", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// Stays null when the customer has no issue history.
		List<TAData> issuedCouponList = null;
		
		//쿠폰 정보 조회
		if (custCpnList != null && custCpnList.size() > 0) {
			
			List<Map<String, Object>> funckeys = new ArrayList<Map<String, Object>>();
			Map<String, Object> funckey = null;
			List<Map<String, String>> nos = null;
			
			String funcKey = "";
			
			// The grouping expects rows already grouped by FUNC_KEY. Keys A, A, B give [A: n1, n2]
			// and [B: n3]; a key that reappears later starts a new group.
			for(int i = 0; i < custCpnList.size(); i++) {
				TAData info = custCpnList.get(i);
				
				if(StringUtils.equals(funcKey, info.getString("FUNC_KEY"))) {					
					Map<String, String> no = new HashMap<String, String>();
					no.put("no", info.getString("CPN_ISU_NO"));
					nos.add(no);
				} else {
					if(i != 0) {
						funckey.put("nos", nos);
						funckeys.add(funckey);
					}
					
					funckey = new HashMap<String, Object>();
					funckey.put("funckey", info.getString("FUNC_KEY"));
					
					nos = new ArrayList<Map<String, String>>();
					Map<String, String> no = new HashMap<String, String>();
					no.put("no", info.getString("CPN_ISU_NO"));
					nos.add(no);
				}
				
				// The last group is flushed here because no key change follows it.
				if(i == custCpnList.size() - 1) {
					funckey.put("nos", nos);
					funckeys.add(funckey);
				}

				funcKey = info.getString("FUNC_KEY");
			}
			
			String type = "2";
			if(StringUtils.isNotBlank(params.getString("type"))) {
				type = params.getString("type");
			}
			
			String order = "1";
			if(StringUtils.isNotBlank(params.getString("order"))) {
				order = params.getString("order");
			}
			
			TAData result = commonService.getIssueCoupon(params.getString("key"), params.getString("id"), type, order, funckeys, "FSC");
			issuedCouponList = ((ArrayList<TAData>)result.get("coupons"));
		}
		
		if(issuedCouponList != null && issuedCouponList.size() > 0) {
			
			// Each coupon takes its limit data from the first history row with the same coupon
			// code.
			for(TAData issuedCouponInfo : issuedCouponList) {
				
				for(TAData info : custCpnList) {
					
					if(StringUtils.equals(issuedCouponInfo.getString("code"), info.getString("CPN_CD"))) {
						
						//사용제한기능 관련 데이터 Set
						issuedCouponInfo.set("limitYn", info.getString("LIMIT_USE_YN"));
						issuedCouponInfo.set("limitCnt", info.getInt("LIMIT_CNT"));
						
						if(StringUtils.equals(info.getString("LIMIT_USE_YN"), "Y")) {
							
							//발행회수
							int isuCnt = info.getInt("ISU_CNT");
							// Counts are clamped for display. LIMIT_CNT 5 with ISU_CNT 7 gives
							// isuCnt 5, remCnt 0 and isuPsbYn N.
							if(isuCnt > info.getInt("LIMIT_CNT")) {
								isuCnt = info.getInt("LIMIT_CNT");
							}
							issuedCouponInfo.set("isuCnt", isuCnt);
							
							//발행남은 회수
							int remCnt = info.getInt("LIMIT_CNT") - info.getInt("ISU_CNT"); 
							if(remCnt < 0) {
								remCnt = 0;
							}
							issuedCouponInfo.set("remCnt", remCnt);
							
							if(remCnt > 0) {
								issuedCouponInfo.set("isuPsbYn", "Y");			
							} else {
								issuedCouponInfo.set("isuPsbYn", "N");
							}
						} else {
							// Without a limit the counts are 0 and issuing is always possible.
							issuedCouponInfo.set("isuCnt", 0);
							issuedCouponInfo.set("remCnt", 0);
							issuedCouponInfo.set("isuPsbYn", "Y");
						}
						issuedCouponInfo.set("soldoutImgUrl", info.getString("SOLDOUT_IMG_URL"));
						
						//상환제한기능 관련 데이터 Set
						issuedCouponInfo.set("redeemLimitYn", info.getString("REDEEM_LIMIT_USE_YN"));
						issuedCouponInfo.set("redeemLimitCnt", info.getInt("REDEEM_LIMIT_CNT"));
						
						if(StringUtils.equals(info.getString("REDEEM_LIMIT_USE_YN"), "Y")) {
							
							//상환회수
							int redeemCnt = info.getInt("REDEEM_CNT");
							if(redeemCnt > info.getInt("REDEEM_LIMIT_CNT")) {
								redeemCnt = info.getInt("REDEEM_LIMIT_CNT");
							}
							issuedCouponInfo.set("redeemCnt", redeemCnt);
							
							//상환남은 회수
							int redeemRemCnt = info.getInt("REDEEM_LIMIT_CNT") - info.getInt("REDEEM_CNT"); 
							if(redeemRemCnt < 0) {
								redeemRemCnt = 0;
							}
							issuedCouponInfo.set("redeemRemCnt", redeemRemCnt);
							
							if(redeemRemCnt > 0) {
								issuedCouponInfo.set("redeemPsbYn", "Y");				
							} else {
								issuedCouponInfo.set("redeemPsbYn", "N");
							}
						} else {
							issuedCouponInfo.set("redeemCnt", 0);
							issuedCouponInfo.set("redeemRemCnt", 0);
							issuedCouponInfo.set("redeemPsbYn", "Y");
						}
						issuedCouponInfo.set("redeemoutImgUrl", info.getString("REDEEMOUT_IMG_URL"));
						
						//1Row만 처리
						break;
					}
				}
			}
		}
		
		return issuedCouponList;
	}
	
	
	/**
	 * Returns the detail of the stamp card.
	 * 
	 * @param params		Default parameters.
	 * 			service		서비스코드
	 * 			key			기관키
	 * 			id			사용자 ID
	 * 			funckey		기능키
	 * @return TAData		Stamp card info of customer.
	 */
	public TAData getCustStampCardInfo(TAData params) {
		return getCustStampCardInfo(params, true);
	}
	
	/**
	 * Returns the detail of the stamp card.
	 * 
	 * @param params		   Default parameters.
	 * 			service		서비스코드
	 * 			key			기관키
	 * 			id			사용자 ID
	 * 			funckey		기능키
	 * @param hasException	   Whether to throw an exception when data is not found
	 * @return TAData		Stamp card info of customer.
	 */
	public TAData getCustStampCardInfo(TAData params, boolean hasException) {
		
		TAData custStampCardInfo = new TAData();
		
		try {
			
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
				
			custStampCardInfo = dao.select("card.selectCustStampCardInfo", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// With hasException false, a missing card returns null instead of throwing SC05.
		if(hasException && custStampCardInfo == null) {
			logger.error("Unregistered stamp card. funckey : ["+ params.getString("funckey") +"]");
			throw new ComBizException("SC05");
		}
		
		return custStampCardInfo;
	}
	
	
	/**
	 * Returns the stamp card accumulate history of the customer.
	 * 
	 * @param params		Default parameters.
	 * 			service		서비스코드
	 * 			key			기관키
	 * 			id			사용자 ID
	 * 			funckey		기능키
	 * 
	 * @param cardDivCd		카드구분코드
	 * @return List<TAData>	적립 내역
	 */
	public List<TAData> getCustStampCardAccuHist(TAData params, String cardDivCd) {

		List<TAData> custStampCardAccuHist = null;
		
		try {
			
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
			
			// Card type 2 reads the history in time order; all other types use the default order.
			if(StringUtils.equals(cardDivCd, "2")) {
				custStampCardAccuHist = dao.selectList("card.selectCustStampCardAccuHisTimeOrder", queryParams);
			} else {
				custStampCardAccuHist = dao.selectList("card.selectCustStampCardAccuHis", queryParams);
			}
			
			
			return custStampCardAccuHist;
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}
	
	
	
	/**
	 * Returns the stamp card accumulate history of the customer.
	 * 
	 * @param params		Default parameters.
	 * 			service		서비스코드
	 * 			key			기관키
	 * 			id			사용자 ID
	 * 			funckey		기능키
	 * 			sort		정렬코드(1:최신순, 2:과거순) 지정하지 않으면 기본값(1:최신순)
	 * 
	 * @return List<TAData>	적립 히스토리 리스트
	 */
	public List<TAData> getCustStampCardAccuAllHist(TAData params) {

		List<TAData> custStampCardAccuHist = null;
		
		try {
			
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
			
			if(StringUtils.isNotBlank(params.getString("sort"))) {
				queryParams.set("SORT", params.getString("sort"));
			} else {
				queryParams.set("SORT", "1");
			}
			
			custStampCardAccuHist = dao.selectList("card.selectCustStampCardAccuAllHis", queryParams);
			
			
			return custStampCardAccuHist;
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}
	
	
	/**
	 * Returns the stamp card cancel history of the customer.
	 * 
	 * @param params		Default parameters.
	 * 			service		서비스코드
	 * 			key			기관키
	 * 			id			사용자 ID
	 * 			funckey		기능키
	 * 			sort		정렬코드(1:최신순, 2:과거순) 지정하지 않으면 기본값(1:최신순)
	 * 
	 * @return List<TAData>	취소 히스토리 리스트
	 */
	public List<TAData> getCustStampCardCnclAllHist(TAData params) {

		List<TAData> custStampCardCnclHist = null;
		
		try {
			
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
			
			if(StringUtils.isNotBlank(params.getString("sort"))) {
				queryParams.set("SORT", params.getString("sort"));
			} else {
				queryParams.set("SORT", "1");
			}
			
			custStampCardCnclHist = dao.selectList("card.selectCustStampCardCnclAllHis", queryParams);
			
			return custStampCardCnclHist;
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}
	
	
	/**
	 * Returns the stamp card expire history of the customer.
	 * 
	 * @param params		Default parameters.
	 * 			service		서비스코드
	 * 			key			기관키
	 * 			id			사용자 ID
	 * 			funckey		기능키
	 * 			sort		정렬코드(1:최신순, 2:과거순) 지정하지 않으면 기본값(1:최신순)
	 * 
	 * @return List<TAData>	소실폐기 히스토리 리스트
	 */
	public List<TAData> getCustStampCardExpAllHist(TAData params) {

		List<TAData> custStampCardExpHist = null;
		
		try {
			
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
			
			if(StringUtils.isNotBlank(params.getString("sort"))) {
				queryParams.set("SORT", params.getString("sort"));
			} else {
				queryParams.set("SORT", "1");
			}
			
			custStampCardExpHist = dao.selectList("card.selectCustStampCardExpAllHis", queryParams);
			
			return custStampCardExpHist;
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}
	
	
	/**
	 * Returns the detail of the function of the merchant.
	 * 
	 * @param params		Default parameters.
	 * 			service		서비스코드
	 * 			key			기관키
	 * 			funckey		기능키
	 * @return TAData		Stamp card info of merchant.
	 */
	public TAData getStampCardInfo(TAData params) {
		
		TAData stampCardInfo = null;
		
		//Stamp Card 정보
		try {
			
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
			
			stampCardInfo = dao.select("card.selectStampCardInfo", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		if(stampCardInfo == null) {
			logger.error("Unregistered stamp card. funckey : ["+ params.getString("funckey") +"]");
			throw new ComBizException("SC03");
		}
		
		return stampCardInfo;
	}
	
	
	/**
	 * Returns the detail of the function of the merchant.
	 * 
	 * @param params		Default parameters.
	 * 			service		서비스코드
	 * 			key			기관키
	 * 			unique		유니크한 키
	 * @return TAData		Stamp card info of merchant.
	 */
	public TAData getStampCardInfoByUniqueKey(TAData params) {
		
		TAData stampCardInfo = null;
		
		//Stamp Card 정보
		try {
			
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CARD_UNQ_KEY", params.getString("unique"));
			
			stampCardInfo = dao.select("card.selectStampCardInfo", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		if(stampCardInfo == null) {
			logger.error("Unregistered stamp card. funckey : ["+ params.getString("unique") +"]");
			throw new ComBizException("SC03");
		}
		
		return stampCardInfo;
	}
	
	
	
	/**
	 * Returns the detail of the function of the merchant.
	 * 
	 * @param params		Default parameters.
	 * 			service		서비스코드
	 * 			funckey		기능키
	 * 			sno			섹션번호
	 * 
	 * @return TAData		Stamp card info of merchant.
	 */
	public TAData getStampCardSectionInfo(TAData params) {
		
		TAData stampCardSectionInfo = null;
		
		//Stamp Card 정보
		try {
			
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
			queryParams.set("SEC_SEQ_NO", params.getInt("sno"));
			
			stampCardSectionInfo = dao.select("card.selectStampCardSecInfo", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		if(stampCardSectionInfo == null) {
			logger.error("Unregistered stamp card section. funckey : ["+ params.getString("funckey") +"]");
			throw new ComBizException("SC03");
		}
		
		return stampCardSectionInfo;
	}

	public String getStampCardSampleUrl(TAData params) {
		
		// Resolves a sample URL key to its FUNC_KEY; an unknown key throws SC03.
		TAData stampCardInfo = null;
		
		//Stamp Card 정보
		try {
			
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("SAMPLE_URL", params.getString("urlkey"));
			
			stampCardInfo = dao.select("card.selectStampCardInfo", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		if(stampCardInfo == null) {
			logger.error("Unregistered stamp card. urlkey : ["+ params.getString("urlkey") +"]");
			throw new ComBizException("SC03");
		}
		
		return stampCardInfo.getString("FUNC_KEY");
	}
	
	
	/**
	 * Returns the coupon list issued by card.
	 * 
	 * @param params		Default parameters.
	 * 			service		서비스코드
	 * 			key			기관키
	 * 			funckey		기능키
	 * 
	 * @return List<TAData>		List of coupon.
	 */
	public List<TAData> getStampCardCouponList(TAData params) {
		
		// Stamp 카드 쿠폰발행 리스트 조회
		List<TAData> cardCpnList = null;
		try {
			
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));

			cardCpnList = dao.selectList("card.selectStampCardCpnIsuList", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		List<TAData> resCardCpnList = new ArrayList<TAData>();
		
		if (cardCpnList != null && cardCpnList.size() > 0) {
			
			List<Map<String, String>> coupons = new ArrayList<Map<String, String>>();
			
			for(TAData cpnInfo : cardCpnList) {
				
				Map<String, String> coupon = new HashMap<String, String>();
				coupon.put("code", cpnInfo.getString("CPN_CD"));
				
				coupons.add(coupon);
			}

			TAData result = commonService.getCoupon(params.getString("key"), params.getString("funckey"), coupons);
			
			resCardCpnList = (List<TAData>) result.get("coupons");
			
			for(TAData resCardCpnInfo : resCardCpnList) {
				for(TAData cardCpnInfo : cardCpnList) {
					
					if(StringUtils.equals(resCardCpnInfo.getString("code"), cardCpnInfo.getString("CPN_CD"))) {
						
						//사용제한 정보
						resCardCpnInfo.putAll(cardCpnInfo.toMap());
						
						break;
					}
				}
			}
		}

		return resCardCpnList;
	}

	
	/**
	 * Increases the stamp of your Stamp card.
	 * 
	 * @param service		Service info.
	 * @param params		Default parameters.
	 *
	 *			service		서비스코드
	 *			key			기관키
	 *			id			사용자 ID
	 *			merchant	적립 상점 ID
	 *			funckey		기능키
	 *			isuDivCd	발행구분코드4(:멤버십), 8(:전환데이터), 11(:임시적립)
	 *			accuDivCd	적립구분코드(1:스탬프적립, 2:회수권적립, 3:포인트적립, 5:보정적립, 6:타고객스탬프번호적립, -1:Stamp card 전환 시 보정적립금)
	 *			stamp		Https bar code no
	 *			accuCnt     적립 횟수(1회~20회까지 지정 가능, 지정하지 않으면 1회)
	 * @return int			초도적립추가카운트
	 */
	@Transactional(rollbackFor = Exception.class)
	public int accumulateStampCard(TAData service, TAData params) {
		
		TAData stampCardInfo = getStampCardInfo(params);
		
		return accumulateStampCardInner(service, params, stampCardInfo);
	}
	
	
	/**
	 * All checks run before any write: card in use, requested count, daily limit, then section
	 * capacity. A rejection therefore leaves nothing half-accumulated.
	 */
	private int accumulateStampCardInner(TAData service, TAData params, TAData stampCardInfo) {
			
		if(StringUtils.equals(stampCardInfo.getString("CARD_USE_YN"), "N")) {
			logger.error("Not Used stamp card. service : ["+ params.getString("service") +"] funckey : ["+ params.getString("funckey") +"]");
			throw new ComBizException("SC03");
		}
		
		//누적 개수 지정이 없으면 기본 1개
		int accuCnt = 1;
		// A blank accuCnt means 1, and values above 20 are rejected with MO03. A value of 0 or
		// below passes and makes the loop record nothing. The daily limit counts only accuCnt, not
		// the FRST_ADD_ACCU_CNT bonus stamps added below.
		if(StringUtils.isNotBlank(params.getString("accuCnt"))) {
			accuCnt = params.getInt("accuCnt");
			
			//일괄적립개수
			if(accuCnt > 20) {
				//한번에 Stamp Card 적립개수 초과
				logger.error("적립개수 20개 초과. service : ["+ params.getString("service") +"] funckey : ["+ params.getString("funckey") +"] id : [" + params.getString("id") + "] . 개수 : ["+ accuCnt +"]");
				throw new ComBizException("MO03");
			}
		}
		
		//하루 최대 적립회수 체크
		checkDailyLimit(params, stampCardInfo, accuCnt);
			
		//섹션카드 추가 정보 
		if (StringUtils.equals(stampCardInfo.getString("CARD_DIV_CD"), "2")) {
			this.precheckSectionCard(params, stampCardInfo, accuCnt);
		}
		
		int firstAddAccuCnt = 0;
		
		//적립한 개수만큼 반복
		for(int i = 0; i < accuCnt; i++) {
			
			//Stamp Card 적립(1회)
			accumulateStampCardNoTran(service, params, stampCardInfo);

			// accumulateStampCardNoTran reports the new stamp's ACCU_SEQ_NO through params. The
			// nested bonus calls below overwrite accuSeqNo and existCpn, so after a bonus they
			// describe the last bonus stamp.
			int accuSeqNo = params.getInt("accuSeqNo");
			
			//초도적립추가카운트 - 적립일련번호가 1일때
			if(accuSeqNo == 1) {
				
				// The first-accumulation bonus fires when the stamp just recorded got ACCU_SEQ_NO
				// 1. FRST_ADD_ACCU_CNT extra stamps are recorded as accuDivCd 5, and the caller's
				// accuDivCd is restored afterwards. The count is returned only in that case;
				// otherwise 0 is returned.
				if(stampCardInfo.containsKey("FRST_ADD_ACCU_CNT")) {
					firstAddAccuCnt = stampCardInfo.getInt("FRST_ADD_ACCU_CNT");
				}
				
				if(firstAddAccuCnt > 0) {
					
					String orgAccuDivCd = params.getString("accuDivCd");

					// 초도적립 처리
					params.set("accuDivCd", "5");
					
					//추가적립개수만큼 반복
					for(int x = 0; x < firstAddAccuCnt; x++) {
						//Stamp Card 적립(1회)
						accumulateStampCardNoTran(service, params, stampCardInfo);
					}
					
					params.set("accuDivCd", orgAccuDivCd);
				}
			}
		}
		
		return firstAddAccuCnt;
	}

	/**
	 * Confirms the requested section can take accuCnt more stamps on the current card issue. If it
	 * cannot, the other section is examined. Only sections 1 and 2 are handled.
	 */
	private void precheckSectionCard(TAData params, TAData stampCardInfo, int accuCnt) {
		//섹션카드 추가 정보 
		if (!params.containsKey("sno")) {
			//SC03	Unregistered stamp card. 해당 카드가 등록되지 않은 경우.
			logger.error("SECTION번호가 없음.");
			throw new ComBizException("SC03");
		}
		
		// sno must be present and all digits; otherwise SC03 is thrown.
		if (!StringUtils.isNumeric(params.getString("sno"))) {
			//SC03	Unregistered stamp card. 해당 카드가 등록되지 않은 경우.
			logger.error("SECTION번호가 숫자가 아님. ["+ params.getString("sno") +"]");
			throw new ComBizException("SC03");
		}
						
		TAData stampCardSectionInfo = this.getStampCardSectionInfo(params);
		
		TAData custStampCardInfo = null;
		try {
				
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
				
			custStampCardInfo = dao.select("card.selectCustStampCardInfo", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		// This uses the same position scale as accumulateStampCardNoTran: STAMP_ALL_CNT 10 and
		// ALL_CARD_ISU_CNT 3 give base 20. A customer without a card counts as issue 1, base 0.
		int stampAllCnt = stampCardInfo.getInt("STAMP_ALL_CNT");
		int cardIsuNo = 1;
		
		if(custStampCardInfo != null) {
			//Stamp Card 유효기간 체크
			this.checkExpireDate(custStampCardInfo);
			
			//카드발행번호
			cardIsuNo = custStampCardInfo.getInt("ALL_CARD_ISU_CNT");
		}
		
		//기본포지션(stampAllCnt * (cardIsuNo - 1))
		int basePosition = stampAllCnt * (cardIsuNo - 1);
	
		//	해당 섹션 스탬프 적립 건수
		TAData queryParams = new TAData(false);
		queryParams.set("SVC_CD", params.getString("service"));
		queryParams.set("CUST_ID", params.getString("id"));
		queryParams.set("FUNC_KEY", params.getString("funckey"));
		queryParams.set("SEC_ST_POS", basePosition + stampCardSectionInfo.getInt("SEC_ST_POS"));
		queryParams.set("SEC_EN_POS", basePosition + stampCardSectionInfo.getInt("SEC_EN_POS"));
		
		//해당 섹션이 꽉찼는지 확인
		int sectionStampTotalCnt = (stampCardSectionInfo.getInt("SEC_EN_POS") - stampCardSectionInfo.getInt("SEC_ST_POS") + 1);
		// The section size is inclusive of both ends. SEC_ST_POS 6 and SEC_EN_POS 10 give 5 slots.
		int sectionStampAccuCnt = dao.selectInt("card.selectCustStampCardAccuHisSectionCount", queryParams);
		
		if (logger.isDebugEnabled()) {
			logger.debug("SECTION CARD. ACCU COUNT ["+ sectionStampAccuCnt +"]");
		}
		
		// The request overflows when stored plus requested exceeds the size. With 5 slots, 4
		// stamped and 2 requested make 6 > 5.
		if ( sectionStampAccuCnt + accuCnt > sectionStampTotalCnt) {
			// 이미 꽉 찼다.
			logger.info("Section is full. [" + params.getString("funckey") + "][" + params.getInt("sno") +"]");
				
			//다른 섹션의 데이터 확인
			int sno = params.getInt("sno");
			
			// sno is temporarily switched to the other section so getStampCardSectionInfo reads
			// it. It is put back at the end; when an exception is thrown, it stays switched.
			if(sno == 1) {
				params.set("sno", 2);
			} else {
				params.set("sno", 1);
			}
			
			stampCardSectionInfo = this.getStampCardSectionInfo(params);
			
			//해당 다른 섹션의 스탬프 적립 건수
			queryParams.set("SEC_ST_POS", basePosition + stampCardSectionInfo.getInt("SEC_ST_POS"));
			queryParams.set("SEC_EN_POS", basePosition + stampCardSectionInfo.getInt("SEC_EN_POS"));
			
			//해당 섹션이 꽉찼는지 확인
			int otherSectionStampTotalCnt = (stampCardSectionInfo.getInt("SEC_EN_POS") - stampCardSectionInfo.getInt("SEC_ST_POS") + 1);
			int otherSectionStampAccuCnt = dao.selectInt("card.selectCustStampCardAccuHisSectionCount", queryParams);
				
			if (otherSectionStampAccuCnt < otherSectionStampTotalCnt) {
				//다음 적립 섹션이 없다. 더 이상 이 카드 사용 불가
				throw new ComBizException("SC10");
			}
					
			//다른섹션에 적립을 해야하는경우.... 다른 섹션의 카드도 꽉차면 안됨.
			if(sectionStampAccuCnt + accuCnt - sectionStampTotalCnt > sectionStampTotalCnt) {
				//다음 적립 섹션이 없다. 더 이상 이 카드 사용 불가
				throw new ComBizException("SC10");
			}
			
			// 원래 섹션으로 돌리자.
			params.set("sno", sno);
		}
	}

	
	/**
	 * Check for exceeding the limit of the number of daily accumulation.
	 * 
	 * @param params		Default parameters.
	 * 		service		서비스코드
	 * 		key			기관키
	 * 		id			사용자 ID
	 * 		funckey		기능키
	 */
	public void checkDailyLimit(TAData params, int accuCnt) {
		checkDailyLimit(params, getStampCardInfo(params), accuCnt);
	}
	
	/**
	 * Applies only when DAY_ACCU_LMT_YN is Y. Today's history rows plus the requested count must
	 * not exceed DAY_ACCU_PSB_CNT. With a limit of 3, 2 stamps today and 2 requested, 4 > 3 throws
	 * SC04. A null query result skips the check.
	 */
	public void checkDailyLimit(TAData params, TAData stampCardInfo, int accuCnt) {
		
		//하루적립제한이 "Y"인 경우
		if(StringUtils.equals(stampCardInfo.getString("DAY_ACCU_LMT_YN"), "Y")) {
			
			List<TAData> custStampCardAccuHist = null;
			
			try {
				
				TAData queryParams = new TAData(false);
				queryParams.set("SVC_CD", params.getString("service"));
				queryParams.set("CUST_ID", params.getString("id"));
				queryParams.set("FUNC_KEY", params.getString("funckey"));
				queryParams.set("ACCU_DT", DateUtil.getCurrentDate());
				
				custStampCardAccuHist = dao.selectList("card.selectTodayCustStampCardAccuHis", queryParams);
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
				
			//하루적립 최대횟수와 오늘 적립회수 비교
			if(custStampCardAccuHist != null && 
					custStampCardAccuHist.size() + accuCnt > stampCardInfo.getInt("DAY_ACCU_PSB_CNT")) {
				
				logger.error("Exceed a day accumulate limit count. dayAccuPsbCnt : ["+ stampCardInfo.getInt("DAY_ACCU_PSB_CNT") +"] todayAccuCnt : ["+ custStampCardAccuHist.size() +"]  reqAccuCnt : ["+ accuCnt +"]");
				throw new ComBizException("SC04");
			}
		}
	}
	
	
	/**
	 * Return stamp card accumulate result.
	 * 
	 * @param params		Default parameters.
	 * 		service		서비스코드
	 * 		key			기관키
	 * 		id			사용자 ID
	 * 		merchant	적립 상점 ID
	 * 		funckey		기능키
	 * 		isuDivCd	발행구분코드(11:임시적립)
	 * 		stamp		Https bar code no
	 */
	private void accumulateStampCardNoTran(TAData service, TAData params, TAData stampCardInfo) {
		
		TAData stampCardSectionInfo = null;
		if (StringUtils.equals(stampCardInfo.getString("CARD_DIV_CD"), "2")) {
			//섹션카드 추가 정보 
			stampCardSectionInfo = this.getStampCardSectionInfo(params);			
		}
		
		TAData custStampCardInfo = null;
		
		try {
			
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
			
			custStampCardInfo = dao.select("card.selectCustStampCardInfo", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
			
		int stampAllCnt = stampCardInfo.getInt("STAMP_ALL_CNT");
		int stampAccuCnt = 0;
		
		int cardIsuNo = 1;
		int cardSeqNo = 0;
		int allStampAccuCnt = 0;
		
		//고객Stamp 카드 정보가 없으면 신규
		if(custStampCardInfo == null) {
			
			// When no customer card exists, one is created here. For a first card (CARD_SEQ_NO 1),
			// generateNewStampCard has already recorded the NEW_ADD_ACCU_CNT bonus stamps by
			// calling this method recursively. The map it returns is not re-read, so the counters
			// below are set by hand to match what those nested calls wrote.
			custStampCardInfo = generateNewStampCard(service, params);
			
			cardSeqNo = custStampCardInfo.getInt("CARD_SEQ_NO");
			
			if(cardSeqNo == 1) {
				
				//신규추가적립개수
				int accuCnt = 0;
				if(stampCardInfo.containsKey("NEW_ADD_ACCU_CNT")) {
					accuCnt = stampCardInfo.getInt("NEW_ADD_ACCU_CNT");
				}
				
				// These counters mirror the bonus stamps generateNewStampCard has just recorded.
				// With NEW_ADD_ACCU_CNT 2, the stamp being recorded now is the third.
				// allStampAccuCnt is then 2, so FIRST_ACCU is not set for it. Cards with
				// CARD_SEQ_NO above 1 keep all counters at 0.
				allStampAccuCnt = accuCnt;
				stampAccuCnt = accuCnt;
				cardIsuNo = 1;
			}
		} else {
			//전체도장적립횟수
			allStampAccuCnt = custStampCardInfo.getInt("ALL_STAMP_ACCU_CNT");
			
			//Stamp Card 유효기간 체크
			this.checkExpireDate(custStampCardInfo);
			
			//도장적립카운트
			stampAccuCnt = custStampCardInfo.getInt("STAMP_ACCU_CNT");
			
			//카드발행번호
			cardIsuNo = custStampCardInfo.getInt("ALL_CARD_ISU_CNT");
			
			//Stamp 카드 일련번호
			cardSeqNo = custStampCardInfo.getInt("CARD_SEQ_NO");
		}
		
		//정해진 개수만큼 도장을 적립했을경우 초기화/
		if(stampAccuCnt >= stampAllCnt) {
			
			// A full card is reset before this stamp is recorded, so the stamp becomes the first
			// one of the next card. With STAMP_ALL_CNT 10, STAMP_ACCU_CNT 10 and ALL_CARD_ISU_CNT
			// 2, stampAccuCnt becomes 0 and cardIsuNo becomes 3.
			logger.info("Stamp card initialize. custId : ["+ params.getString("id") +"] funcKey : ["+ params.getString("funckey") +"]");
			
			try {
				
				//Stamp카드 초기화
				TAData queryParams = new  TAData(false);
				queryParams.set("SVC_CD", params.getString("service"));
				queryParams.set("CUST_ID", params.getString("id"));
				queryParams.set("FUNC_KEY", params.getString("funckey"));
				
				dao.update("card.updateCustStampCardInfoForInit", queryParams);
				
				//적립카운트 0개부터 다시 적립
				stampAccuCnt = 0;
				
				//Stamp 카드 발행번호 
				cardIsuNo = cardIsuNo + 1;
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		}
		
		try {
			
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
			// FIRST_ACCU is sent only while the card has no accumulation at all. Inside
			// generateNewStampCard's bonus loop, this is the first nested call.
			if(allStampAccuCnt == 0) {
				queryParams.set("FIRST_ACCU", "Y");
			}
			
			dao.update("card.updateCustStampCardInfoForAccu", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		//쿠폰 자동 발급 여부
		boolean couponAutoIssue = false;
		boolean existCpn = false;
		
		String cpnIsuNo = "";
		
		if(!StringUtils.equals(stampCardInfo.getString("CPN_AUTO_ISU_YN"), "N")) {
			couponAutoIssue = true;
		}
		
		//현재 스탬프 위치 기본위치를 기준으로 한다.
		int basePosition = stampAllCnt * (cardIsuNo - 1);
		
		// basePosition is the number of positions used by earlier issues of this card. With
		// STAMP_ALL_CNT 10 and cardIsuNo 3 it is 20, so this issue's stamps occupy positions 21 to
		// 30. Cancel and expire compute the same value from ALL_CARD_ISU_CNT, so history positions
		// must stay on this scale.
		int lastStampAccuPos = 0;	// 포지션 기준
		if (StringUtils.equals(stampCardInfo.getString("CARD_DIV_CD"), "2")) {
			
			// 해당 섹션에 적립된 건수를 가져온다.
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
			queryParams.set("SEC_ST_POS", basePosition + stampCardSectionInfo.getInt("SEC_ST_POS"));
			queryParams.set("SEC_EN_POS", basePosition + stampCardSectionInfo.getInt("SEC_EN_POS"));
			
			//해당 섹션이 꽉찼는지 확인
			int sectionStampAccuCnt = dao.selectInt("card.selectCustStampCardAccuHisSectionCount", queryParams);
			
			// This is the absolute position of the section's last stamp. With basePosition 20,
			// SEC_ST_POS 6 and 2 stamps already in the section, it is 20 + 6 + 2 - 1 = 27, and the
			// new stamp gets ACCU_SEQ_NO 28. An empty section gives 25, so the first stamp lands
			// on 26.
			lastStampAccuPos = (basePosition + stampCardSectionInfo.getInt("SEC_ST_POS")) + sectionStampAccuCnt -1 ;
			
			if (logger.isDebugEnabled()) {
				logger.debug("SECTION CARD. LAST ACCU POS ["+ lastStampAccuPos +"]");
			}
			
			if (lastStampAccuPos == basePosition + stampCardSectionInfo.getInt("SEC_EN_POS")) {
				logger.info("Section is full. [" + params.getString("funckey") + "][" + params.getInt("sno") +"]");
				throw new ComBizException("SC10");
			}
		} else {
			// For normal cards this value is only logged. Their ACCU_SEQ_NO comes from the history
			// insert below.
			lastStampAccuPos = stampAccuCnt;
			
			if (logger.isDebugEnabled()) {
				logger.debug("NORMAL CARD. LAST ACCU POS ["+ lastStampAccuPos +"]");
			}
		}
		
		List<TAData> stampCardCpnIsuList = null;
		
		int couponIssueSeq=0;
		// couponIssueSeq selects the coupons this stamp triggers, by matching STAMP_PUB_CNT.
		// Normal cards use the stamp's place on the current issue after any reset: the 5th stamp
		// on a 10-stamp card gives 5. Other card types count history rows instead.
		if(couponAutoIssue) {
			
			//쿠폰 자동 발급시 발행 쿠폰 리스트 조회를 위한 일련 번호
			if (StringUtils.equals(stampCardInfo.getString("CARD_DIV_CD"), "1")) {
				// 일반카드인경우 해당 적립 숫자로 발행구간 정의
				couponIssueSeq=stampAccuCnt+1;
				
				if (logger.isDebugEnabled()) {
					logger.debug("일반카드 : 적립 일련번호 :: "+couponIssueSeq);
				}
			} else {
				// This stamp's history row is not inserted yet. The row count plus one therefore
				// includes it: 7 earlier rows give 8.
				TAData queryParams = new TAData(false);
				queryParams.set("SVC_CD", params.getString("service"));
				queryParams.set("CUST_ID", params.getString("id"));
				queryParams.set("FUNC_KEY", params.getString("funckey"));
				
				List<TAData> custStampCardAccuHisList = null;
				
				// DB에서 등록되어진 건수
				try {
					custStampCardAccuHisList = dao.selectList("card.selectCustStampCardAccuHis", queryParams);
				} catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
				
				if (custStampCardAccuHisList!=null && custStampCardAccuHisList.size()>0) {
					// 해당 스탬프에 등록된 건수를 가져옴. 이 건수의 다음 값을 가져오기 위해 +1을 한다.
					couponIssueSeq=custStampCardAccuHisList.size()+1;
				} else {
					// 총 발행되어진 수가 없는 처음 등록인 경우 1번째 건수로 설정한다.
					couponIssueSeq=1;
				}
				
				if (logger.isDebugEnabled()) {
					logger.debug("총 적립한 건수(이번 적립 포함) :: "+couponIssueSeq);
				}
			}
			
			try {
				
				//Stamp 카드 쿠폰발행 리스트 조회
				TAData queryParams = new TAData(false);
				queryParams.set("SVC_CD", params.getString("service"));
				queryParams.set("FUNC_KEY", params.getString("funckey"));
				queryParams.set("STAMP_PUB_CNT", couponIssueSeq);

				stampCardCpnIsuList = dao.selectList("card.selectStampCardCpnIsuList", queryParams);
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
			
			if (stampCardCpnIsuList != null && stampCardCpnIsuList.size() > 0) {
				
				//사용제한설정된 쿠폰 체크
				Iterator<TAData> iterator = stampCardCpnIsuList.iterator();
				TAData info = null;
				
				while ( iterator.hasNext() ) {
				    
					info = iterator.next();
					
					// Coupons with an issue limit that is already reached are dropped. With
					// LIMIT_CNT 100 and ISU_CNT 100 the coupon is removed; at ISU_CNT 99 it stays.
					if(StringUtils.equals(info.getString("LIMIT_USE_YN"), "Y")) {
						
						//사용제한개수
						int limitCount = info.getInt("LIMIT_CNT");
						
						//발행된개수
						int issueCount = info.getInt("ISU_CNT");
						
						//발행된개수가 사용제한설정개수 이상일 경우
						if(issueCount >= limitCount) {
							iterator.remove();
						}
					}
				}

				//발급가능한 쿠폰이 있는 경우
				if (stampCardCpnIsuList != null && stampCardCpnIsuList.size() > 0) {
					//쿠폰발행번호 채번
					cpnIsuNo = commonService.createCouponIssueNo();
					// One issue number is created for all coupons triggered by this stamp. Every
					// coupon history row written below uses it.
					existCpn = true;
				}
			}
		}
		
		//사용자 Stamp 카드 적립 히스토리 등록
		String accuSeqNo = "";
		try {
			
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
			queryParams.set("CARD_SEQ_NO", cardSeqNo);
			queryParams.set("ACCU_MCNT_ID", params.getString("merchant"));
			// CPN_ISU_YN is written before the coupon service is called. It records that issuable
			// coupons existed, not that issuing succeeded.
			queryParams.set("CPN_ISU_YN", existCpn ? "Y" : "N");
			queryParams.set("CARD_ISU_NO", cardIsuNo);
			// Only isuDivCd 11 marks a temporary accumulation. Cancel and expire later call
			// temporaryAccumulateCancel for rows flagged Y.
			queryParams.set("TEMP_ACCU_YN", StringUtils.equals(params.getString("isuDivCd"), "11") ? "Y" : "N"); //임시적립여부
			queryParams.set("ACCU_DIV_CD", params.getString("accuDivCd"));
			queryParams.set("STAMP_NO", params.getString("stamp"));
			
			// 카드종류에 따라 처리가 다르다.
			if (StringUtils.equals(stampCardInfo.getString("CARD_DIV_CD"), "1"))	// 일반카드
			{
				// The insert is expected to fill ACCU_SEQ_NO in queryParams, which is then read
				// back from the map.
				dao.insert("card.insertCustStampCardAccuHis", queryParams);
				
				//적립일련번호채번
				accuSeqNo = queryParams.getString("ACCU_SEQ_NO");
				
			} else if (StringUtils.equals(stampCardInfo.getString("CARD_DIV_CD"), "2")) {
				
				// 섹션카드
				accuSeqNo = String.valueOf(lastStampAccuPos + 1);	// 다음 포지션
				// Section cards choose their own ACCU_SEQ_NO: the position right after the
				// section's last stamp.
				queryParams.set("ACCU_SEQ_NO", accuSeqNo);	
				dao.insert("card.insertCustStampCardAccuHisForSection", queryParams);
			}
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// 노티 통계처리
		commonService.registNotiHis(service, "10", "A", 
				params.getString("service") + "|" +
				params.getString("id") + "|" +
				params.getString("funckey") + "|" +
				cardSeqNo + "|" +
				accuSeqNo + "|" +
				params.getString("merchant") + "|" +
				params.getString("accuDivCd") + "|" +
				params.getString("stamp")
		);
		
		// 적립통계작업
		modifyStatistics(params.getString("service"), params.getString("merchant"),  params.getString("id"), "1");
		
		// The accumulation e-mail goes out only for plain stamp accumulation (1). It is not sent
		// for bonus (5) or transferred (6) stamps.
		if(StringUtils.equals(params.getString("accuDivCd"), "1")) {
			// 적립안내 이메일
			commonService.registAccuEmailNoti(service, params.getString("merchant"), "FSC", params.getString("id"), params.getString("funckey"), cardSeqNo, accuSeqNo, params.getString("stamp"));
		}

		//쿠폰발급
		if(couponAutoIssue && existCpn) {
			
			StringBuffer multiSeq = new StringBuffer();
			
			if (StringUtils.equals(stampCardInfo.getString("CARD_DIV_CD"), "1"))
			{
				//쿠폰발급 회차번호
				multiSeq.append(couponIssueSeq);
				
			} else {
				multiSeq.append(couponIssueSeq);				
			}
			
			//쿠폰 일괄 발급
			TAData results = commonService.issueCouponSeq(params.getString("key"), params.getString("funckey"), multiSeq.toString(), params.getString("id"), cpnIsuNo);
			
			// issueResult is a comma-separated list. In each entry the part after "-" is "Y" when
			// that issue succeeded, and each success writes one history row.
			String issueResultList[] = StringUtils.split(results.getString("issueResult"), ",");
			
			int issueCount = 0;
			List<String> issuedCouponList = new ArrayList<String>();
			
			for(String issueResult : issueResultList) {
				
				String resultList[] = StringUtils.split(issueResult, "-");
				
				if(StringUtils.equals(resultList[1], "Y")) {
					
					try {
						
						TAData queryParams = new TAData(false);
						queryParams.set("SVC_CD", params.getString("service"));
						queryParams.set("CUST_ID", params.getString("id"));
						queryParams.set("FUNC_KEY", params.getString("funckey"));
						queryParams.set("CARD_SEQ_NO", cardSeqNo);
						// The coupon history is keyed by absolute position. basePosition 20 with
						// couponIssueSeq 5 stores 25. cancelStampCardNoTran looks up the same
						// basePosition + couponCancelSeq.
						queryParams.set("ACCU_SEQ_NO", basePosition+couponIssueSeq);
						queryParams.set("CPN_ISU_NO", cpnIsuNo);
						queryParams.set("USE_CNT", 0);
						
						dao.insert("card.insertCustStampCardCpnIsuHis", queryParams);
						issueCount++;
					} catch (Exception e) {
						logger.error("An error occurred during DB processing.", e);
						throw new ComBizException("C999");
					}
					
					StringTokenizer tokens = new StringTokenizer(resultList[0], "+");
					
					int idx = 0;
					
					//리스트를 Column 으로 분리해낸다.
					while (tokens.hasMoreTokens()) {
						if(idx == 1) {
							//Row 단위로 분리
							String cl = tokens.nextToken();
							StringTokenizer coupons = new StringTokenizer(cl, "|");
							while (coupons.hasMoreTokens()) {
								String cc = coupons.nextToken();
								if(StringUtils.isNotBlank(cc)) {
									issuedCouponList.add(cc);
								}
							}
						} else {
							idx++;
						}
					}
					
						
				}
			}
			
			// If no entry reported success, the caller is told no coupon was issued, although the
			// accumulation history above still says Y.
			if(issueCount == 0) {
				//발급된 쿠폰이 없는경우
				existCpn = false;	
			}
		}
		
		// Results go back through params. accumulateStampCardInner reads accuSeqNo right after
		// each call.
		params.set("existCpn", existCpn? "Y" : "N");
		params.set("accuSeqNo", accuSeqNo);
	}
	
	
	/**
	 * A coupon is manually issued. (수기발급)
	 * 
	 * @param params		Default parameters.
	 * 
	 * 			service		서비스코드
	 * 			key			기관키
	 * 			id			사용자 ID
	 * 			funckey		기능키
	 * 			coupon		쿠폰코드
	 */
	@Transactional(rollbackFor = Exception.class)
	public void issueCoupon(TAData service, TAData params) {
		
		TAData stampCardInfo = getStampCardInfo(params);
		
		if(StringUtils.equals(stampCardInfo.getString("CARD_USE_YN"), "N")) {
			logger.error("Not Used stamp card. service : ["+ params.getString("service") +"] funckey : ["+ params.getString("funckey") +"]");
			throw new ComBizException("SC03");
		}
		
		//쿠폰 자동 발급 체크
		if(!StringUtils.equals(stampCardInfo.getString("CPN_AUTO_ISU_YN"), "N")) {
			// Manual issue is allowed only when CPN_AUTO_ISU_YN is exactly "N". A null or any
			// other value means coupons are issued automatically.
			logger.error("쿠폰이 자동으로 발생되는 스탬프카드임. 수기발급불가. ["+ params.getString("funckey") +"]");
			throw new ComBizException("CP01");	
		}
		
		TAData custStampCardInfo = null;
		
		try {
			
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
			
			custStampCardInfo = dao.select("card.selectCustStampCardInfo", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		//고객Stamp 카드 정보가 없으면 에러
		if(custStampCardInfo == null) {
			logger.error("Unregistered stamp card. funckey : ["+ params.getString("funckey") +"]");
			throw new ComBizException("SC05");		
		} else {
			//Stamp Card 유효기간 체크
			this.checkExpireDate(custStampCardInfo);
		}
		
		String couponCode = params.getString("coupon");
		String cpnIsuNo = "";
		
		List<TAData> stampCardCpnIsuList = null;
		try {
			
			//Stamp 카드 쿠폰발급 정보
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));

			stampCardCpnIsuList = dao.selectList("card.selectStampCardCpnIsuList", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
			
		if(stampCardCpnIsuList == null || stampCardCpnIsuList.size() == 0)  {
			logger.error("Stamp card에 발급 가능한 쿠폰이 없음. ["+ params.getString("funckey") +"]");
			throw new ComBizException("CP01");
		} else {
			
			//발급하려는 쿠폰이 해당 카드에 등록된 것인지 확인과 이 쿠폰을 발급하기 위한 스탬프 건수
			boolean found = false;
			int useAccuCount = 0;
			for(TAData info : stampCardCpnIsuList) {
				// The first configuration row with this coupon code decides how many stamps the
				// coupon costs.
				if(StringUtils.equals(info.getString("CPN_CD"), couponCode)) {
					found = true;
					useAccuCount = info.getInt("STAMP_PUB_CNT");
					break;
				}
			}
			if(!found) {
				logger.error("Stamp card에 등록된 쿠폰이 아님. [" + params.getString("funckey") + "]["+ couponCode + "]" );
				throw new ComBizException("CP02");
			}
			
			//쿠폰사용가능적립개수
			int usePossibleCount = custStampCardInfo.getInt("ALL_STAMP_ACCU_CNT")
									- custStampCardInfo.getInt("CPN_ISU_SUM_CNT");
			
			// Only stamps not yet spent on coupons can pay. ALL_STAMP_ACCU_CNT 12 with
			// CPN_ISU_SUM_CNT 10 leaves 2, so a coupon costing 5 throws CP03.
			if(usePossibleCount < useAccuCount) {
				logger.error("쿠폰을 발급할 수 있는 잔여적립수가 부족. 사용요청:["
							+ useAccuCount + "]. 사용가능:[" + usePossibleCount + "]");
				throw new ComBizException("CP03");
			}
			
			//쿠폰 발행번호 채번
			cpnIsuNo = commonService.createCouponIssueNo();
			
			List<TAData> custCpnList = null;
			try {
				
				//사용자 Stamp 카드 쿠폰 발급 히스토리 조회
				TAData queryParams = new TAData(false);
				queryParams.set("SVC_CD", params.getString("service"));
				queryParams.set("CUST_ID", params.getString("id"));
				queryParams.set("FUNC_KEY", params.getString("funckey"));
				queryParams.set("CARD_SEQ_NO", custStampCardInfo.getInt("CARD_SEQ_NO"));

				custCpnList = dao.selectList("card.selectCustStampCardCpnIsuHisList", queryParams);
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
				
			int maxAccuSeqNo = 0;
				
			// The last row is treated as the latest issue, and the new row takes its ACCU_SEQ_NO
			// plus one; with no rows it starts at 1.
			if(custCpnList != null && custCpnList.size() > 0) {
				//최종 쿠폰발행정보
				TAData custCpnIsuHis = custCpnList.get(custCpnList.size() -1);
				
				//적립일련번호
				maxAccuSeqNo = custCpnIsuHis.getInt("ACCU_SEQ_NO") + 1;
			} else {
				maxAccuSeqNo = 1;
			}
			
			try {
				
				//Stamp 카드 쿠폰발행 등록
				TAData queryParams = new TAData(false);
				queryParams.set("SVC_CD", params.getString("service"));
				queryParams.set("CUST_ID", params.getString("id"));
				queryParams.set("FUNC_KEY", params.getString("funckey"));
				queryParams.set("CARD_SEQ_NO", custStampCardInfo.getInt("CARD_SEQ_NO"));
				queryParams.set("ACCU_SEQ_NO", maxAccuSeqNo);
				queryParams.set("CPN_ISU_NO", cpnIsuNo);
				// USE_CNT records how many stamps this coupon consumed.
				queryParams.set("USE_CNT", useAccuCount);
				
				dao.insert("card.insertCustStampCardCpnIsuHis", queryParams);							
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
			
			//쿠폰 발급
			TAData issueResult = commonService.issueCoupon(params.getString("key"), params.getString("funckey"), couponCode, params.getString("id"), cpnIsuNo);
			
			// A refused issue throws CP01, which rolls back the history row inserted above.
			if(!StringUtils.equals(issueResult.getString("issueYn"), "Y")) {
				//발급된 쿠폰이 없는경우
				logger.error("발급 가능한 쿠폰이 아님. ["+ params.getString("funckey") +"]["+ couponCode + "]");
				throw new ComBizException("CP01");
			}
		}
	}
	
	
	/**
	 * Cancel the manually issued coupon.
	 * 
	 * @param params		Default parameters.
	 * 
	 * 			service		서비스코드
	 * 			key			기관키
	 * 			id			사용자 ID
	 * 			issueNo		쿠폰발행번호
	 */
	@Transactional(rollbackFor = Exception.class)
	public void cancelCoupon(TAData service, TAData params) {
		
		//쿠폰 정보 조회
		TAData isuCpnInfo = commonService.getIssueCoupon(params.getString("key"), params.getString("issueNo"), "FSC");
		@SuppressWarnings("unchecked")
		List<TAData> resIsuCpnList = (List<TAData>) isuCpnInfo.get("coupons");
		
		// The issue number must resolve to exactly one coupon, and only an unused coupon (status
		// 1) can be cancelled.
		if (resIsuCpnList != null && resIsuCpnList.size() == 1) {
			
			TAData cpnInfo = resIsuCpnList.get(0);
					
			//쿠폰 상태가 미사용이 아닐때
			if(!StringUtils.equals(cpnInfo.getString("status"), "1")) {
				logger.error("Cancel using coupons is not possible. issueNo : ["+ cpnInfo.getString("issueNo")+"] status : ["+ cpnInfo.getString("status") +"]" );
				throw new ComBizException("SC07");
			}
			
			List<TAData> stampCardCpnIsuList = null;
			try {
				
				//Stamp 카드 쿠폰발급 정보
				TAData queryParams = new TAData(false);
				queryParams.set("SVC_CD", params.getString("service"));
				queryParams.set("FUNC_KEY", params.getString("funckey"));
				
				stampCardCpnIsuList = dao.selectList("card.selectStampCardCpnIsuList", queryParams);
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
			
				
			if(stampCardCpnIsuList == null || stampCardCpnIsuList.size() == 0)  {
				logger.error("Stamp card에 발급 가능한 쿠폰이 없음. ["+ params.getString("funckey") +"]");
				throw new ComBizException("CP01");
			} else {
				
				//취소하려는 쿠폰이 해당 카드에 등록된 것인지 확인과 이 쿠폰을 발행하기 위한 스탬프 건수
				boolean found = false;
				// STAMP_PUB_CNT from the card's coupon configuration is passed to the coupon
				// service's cancel.
				int foundStampPubCnt = 0;
				for(TAData info : stampCardCpnIsuList) {
					if(StringUtils.equals(info.getString("CPN_CD"), cpnInfo.getString("code"))) {
						found = true;
						foundStampPubCnt = info.getInt("STAMP_PUB_CNT");
						break;
					}
				}
				
				if(!found) {

					logger.error("Stamp card에 등록된 쿠폰이 아님. ["+ params.getString("funckey") +"]["+ cpnInfo.getString("code") + "]" );
					throw new ComBizException("CP02");
				}
				
				TAData custStampCardCpnIsuHis = null;
				try {
					
					//쿠폰발행이력 정보
					TAData queryParams = new TAData(false);
					queryParams.set("CPN_ISU_NO", cpnInfo.getString("no"));

					custStampCardCpnIsuHis = dao.select("card.selectCustStampCardCpnIsuHisByCpnIsuNo", queryParams);
				} catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
				
				//발행된 쿠폰
				if(custStampCardCpnIsuHis != null && !custStampCardCpnIsuHis.isEmpty()) {

					// The local issue history is deleted before the coupon service cancels the
					// coupon. A failure thrown afterwards rolls the delete back.
					try {
						
						//Stamp 카드 쿠폰발행 정보 삭제
						dao.delete("card.deleteCustStampCardCpnIsuHis", custStampCardCpnIsuHis);
					} catch (Exception e) {
						logger.error("An error occurred during DB processing.", e);
						throw new ComBizException("C999");
					}
					
					//쿠폰발행정보삭제
					commonService.cancelCoupon(params.getString("key"), cpnInfo.getString("no"), foundStampPubCnt, "FSC");
					
				} else {
					//발행된 쿠폰이 없을 경우
					logger.error("unique no is incorrect. issueNo : ["+ params.getString("issueNo") +"]" );
					throw new ComBizException("CP02");
				}
			}
		} else {
			logger.error("issueNo is incorrect. issueNo : ["+ params.getString("issueNo") +"]" );
			throw new ComBizException("CP02");
		}
	}
	
	
	/**
	 * New stamp cards of the customer.
	 * 
	 * @param service		Service info.
	 * @param params		Default parameters.
	 * 			service		서비스코드
	 * 			key			기관키
	 * 			id			사용자 ID
	 * 			merchant	명함스캔상점 ID
	 * 			funckey		기능키
	 * 			accuDivCd	적립구분코드(1:스탬프적립, 2:회수권적립, 3:포인트적립, 5:보정적립, 6:타고객스탬프번호적립, -1:Stamp card 전환 시 보정적립금)
	 * @return TAData		New stamp card info of customer.
	 */
	private TAData generateNewStampCard(TAData service, TAData params) {
		
		if(logger.isInfoEnabled()) logger.info("Generate new card. custId : ["+ params.getString("id") +"] funcKey : ["+ params.getString("funckey") +"]");
			
		// New customer cards are rejected only for fixed-date designs (EXP_DIV_CD 1) that are past
		// their date. The other types count from creation or from the last accumulation.
		TAData stampCardInfo = getStampCardInfo(params);
		
		//Stamp Card 유효기간 체크(고정일자형 체크)
		if (StringUtils.equals(stampCardInfo.getString("EXP_DIV_CD"), "1")) {

			//Stamp Card 유효기간 지정 구분 코드(1:고정일자형 - 만료일시)
			String compareDateTime = stampCardInfo.getString("DSN_EXP_DT") + stampCardInfo.getString("DSN_EXP_TM");
					
			if(DateUtil.isElapsedDateTime(compareDateTime, "yyyyMMddHHmm")) {
				logger.info("invalid Period. expireCal : ["+ compareDateTime +"]");
				throw new ComBizException("SC02");
			}
		}
		
		
		//Stamp 카드 일련번호 채번
		int nextCardSeqNo = 0;
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));

			// This value becomes the new CARD_SEQ_NO. A value of 1 marks the customer's first card
			// for this funckey, and only that card gets a card number, welcome coupons and
			// NEW_ADD_ACCU_CNT stamps.
			nextCardSeqNo = dao.selectInt("card.selectCustStampCardInfoMaxSeq", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		
		TAData custStampCardInfo = new TAData(false);
		
		try {
			
			custStampCardInfo.set("SVC_CD", params.getString("service"));
			custStampCardInfo.set("CUST_ID", params.getString("id"));
			custStampCardInfo.set("FUNC_KEY", params.getString("funckey"));
			custStampCardInfo.set("CARD_SEQ_NO",nextCardSeqNo);
			// The card row must be inserted before the bonus accumulation at the end of this
			// method. The nested accumulateStampCardNoTran calls look it up and would otherwise
			// create another card.
			custStampCardInfo.set("CARD_STAT_CD", "1");
			
			//고객 Stamp 카드 정보 등록
			dao.insert("card.insertCustStampCardInfo", custStampCardInfo);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		//스탬프카드번호생성여부
		if(nextCardSeqNo == 1 && StringUtils.equals(stampCardInfo.getString("CARD_NO_GEN_YN"), "Y")) {
			
			String nextCardNo = "";
			
			//가장최대 카드번호 가져오기
			String maxCardNo = dao.selectString("card.selectCustStampCardNoInfoByMaxCardNo", params.getString("service"));
			
			if(StringUtils.isBlank(maxCardNo)) {
				nextCardNo = "000001";
			} else {
				// Card numbers are a six-digit running number followed by two random digits. A
				// maximum of 00004217 gives 000043 plus, for example, 07, which is 00004307. Past
				// 999999 the running part grows to seven digits, because leftPad does not shorten.
				long ncn = Long.parseLong(maxCardNo.substring(0,6)) + 1;
				nextCardNo = StringUtils.leftPad(String.valueOf(ncn), 6, '0');
			}
				
			Random rand = new Random();
			rand.setSeed(System.currentTimeMillis());
			
			String cardNo = nextCardNo + StringUtils.leftPad(String.valueOf(rand.nextInt(100)), 2, '0');
			
			TAData custStampCardNoInfo = new TAData(false);
			
			try {
				custStampCardNoInfo.set("SVC_CD", params.getString("service"));
				custStampCardNoInfo.set("CARD_NO", cardNo);
				custStampCardNoInfo.set("CUST_ID", params.getString("id"));
				custStampCardNoInfo.set("FUNC_KEY", params.getString("funckey"));
				
				//고객 Stamp카드번호 정보 등록
				dao.insert("card.insertCustStampCardNoInfo", custStampCardNoInfo);
			} catch (Exception e) {
				// A failed card-number insert is only logged, and card creation continues without
				// a card number.
				logger.error("An error occurred during DB processing.", e);
			}
		}
		
		//초도발행 쿠폰자동발급여부
		List<TAData> welcomeCpnIsuList = null;
		if(nextCardSeqNo == 1) {
			try {
				
				//Stamp 카드 쿠폰발행 리스트 조회
				TAData queryParams = new TAData(false);
				queryParams.set("SVC_CD", params.getString("service"));
				queryParams.set("FUNC_KEY", params.getString("funckey"));

				welcomeCpnIsuList = dao.selectList("card.selectStampCardWelcomCpnIsuList", queryParams);
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		}
		
		//초도발행 쿠폰 발생
		if(welcomeCpnIsuList != null && welcomeCpnIsuList.size() > 0) {
			for(TAData welcomCpnIsuInfo : welcomeCpnIsuList) {
				
				//최도발행 CPI 쿠폰을 제외한 쿠폰 발급
				if(!StringUtils.equals(welcomCpnIsuInfo.getString("CPN_DIV_CD"), "CPI")) {
					
					//쿠폰발행번호 채번
					String cpnIsuNo = commonService.createCouponIssueNo();
						
					// CPI coupons are skipped here; issueCpiCoupon and modifyCpiCorrectData issue
					// them. Each welcome coupon gets its own issue number.
					TAData issueResult = commonService.issueCoupon(params.getString("key"), params.getString("funckey"), welcomCpnIsuInfo.getString("CPN_CD"), params.getString("id"), cpnIsuNo );
					
					if(StringUtils.endsWith(issueResult.getString("issueYn"), "Y")) {
						try {
							
							TAData queryParams = new TAData(false);
							queryParams.set("SVC_CD", params.getString("service"));
							queryParams.set("CUST_ID", params.getString("id"));
							queryParams.set("FUNC_KEY", params.getString("funckey"));
							queryParams.set("CARD_SEQ_NO", nextCardSeqNo);
							// ACCU_SEQ_NO 0 marks a coupon not tied to a stamp position.
							queryParams.set("ACCU_SEQ_NO", 0);
							queryParams.set("CPN_ISU_NO", cpnIsuNo);
							queryParams.set("USE_CNT", 0);
							
							dao.insert("card.insertCustStampCardCpnIsuHis", queryParams);							
						} catch (Exception e) {
							logger.error("An error occurred during DB processing.", e);
							throw new ComBizException("C999");
						}
					}
					if(logger.isInfoEnabled()) logger.info("Issued welcome coupon. custId : ["+ params.getString("id") +"], funcKey : ["+ params.getString("funckey") +"], cpnIsuNo : ["+ cpnIsuNo +"]");
				}
			}
		}
		
		//최초생성시 추가적립
		if(nextCardSeqNo == 1) {	
			
			//신규추가적립개수
			int accuCnt = 0;
			if(stampCardInfo.containsKey("NEW_ADD_ACCU_CNT")) {
				accuCnt = stampCardInfo.getInt("NEW_ADD_ACCU_CNT");
			}
			
			if(accuCnt > 0) {
				
				String orgAccuDivCd = params.getString("accuDivCd");

				//적립구분코드
				params.set("accuDivCd", "5");
				// The bonus stamps are recorded against the card's merchant or brand. Only
				// accuDivCd is restored afterwards, so merchant keeps this value for the rest of
				// the caller's processing.
				if(StringUtils.equals(stampCardInfo.getString("INTEG_OP_YN"), "N")) {
					params.set("merchant", stampCardInfo.getString("MCNT_ID"));
				} else {
					params.set("merchant", stampCardInfo.getString("BRND_ID"));
				}
				
				for(int i = 0; i < accuCnt; i++) {
					
					//Stamp Card 적립(1회)
					accumulateStampCardNoTran(service, params, stampCardInfo);
				}
					
				params.set("accuDivCd", orgAccuDivCd);
			}
		}
		
		return custStampCardInfo;
	}
	
	
	/**
	 * Cancels the stamps of the Stamp Card.
	 * 
	 * @param service		Service info.
	 * @param params		Default parameters.
	 * 			service		서비스코드
	 * 			key			기관키
	 * 			id			사용자 ID
	 * 			merchant	적립 상점 ID
	 * 			funckey		기능키
	 * 			cnclDivCd	취소구분코드(1:스탬프취소,		//2:회수권취소,		//3:타고객스탬프번호취소,		//4:Stamp card 전환 시 보정적립금 소멸취소,		//5:임시적립취소 //자동으로 처리됨)
	 * 			stamp		Https bar code no
	 */
	@Transactional(rollbackFor = Exception.class)
	public void cancelStampCard(TAData service, TAData params, int cancelCnt) {
		
		TAData stampCardInfo = getStampCardInfo(params);
		
		cancelStampCardInner(service, params, stampCardInfo, cancelCnt);
	}
	
	
	private List<TAData> cancelStampCardInner(TAData service, TAData params, TAData stampCardInfo, int cancelCnt) {
		
		// Every cancelCnt stamp is validated in checkCancelStatus before the first one is removed.
		// A rejection therefore cancels nothing.
		TAData custStampCardInfo = getCustStampCardInfo(params);
		
		//Stamp Card 유효기간 체크
		this.checkExpireDate(custStampCardInfo);
		
		// 적립상태 체크
		List<TAData> custStampCardAccuHisList = this.checkCancelStatus(stampCardInfo, custStampCardInfo, cancelCnt, params, false);
				 
		//취소카운트 반복
		for(int i = 0; i < cancelCnt; i++) {
			
			//Stamp Card 적립취소(1회)
			cancelStampCardNoTran(service, params, stampCardInfo, custStampCardInfo);
			
			// cancelStampCardNoTran updates the card from the map it is given. The row is re-read
			// so the next round sees the counts after this cancellation.
			if (i < cancelCnt -1 ) {
				//고객 Stamp 카드 정보 조회
				custStampCardInfo = getCustStampCardInfo(params);
			}
		}
		
		return custStampCardAccuHisList;
	}

	/**
	 * Cancels the stamps of the Stamp Card.
	 * 		1회 취소
	 * @param service		Service info.
	 * @param params		Default parameters.
	 * 			service		서비스코드
	 * 			key			기관키
	 * 			id			사용자 ID
	 * 			merchant	적립 상점 ID
	 * 			funckey		기능키
	 * 			cnclDivCd	취소구분코드(1:스탬프취소,		//2:회수권취소,		//3:타고객스탬프번호취소,		//4:Stamp card 전환 시 보정적립금 소멸취소,		//5:임시적립취소 //자동으로 처리됨)
	 * 			stamp		Https bar code no
	 */
	@Transactional(rollbackFor = Exception.class)
	public void cancelStampCard(TAData service, TAData params) {

		TAData stampCardInfo = getStampCardInfo(params);
		
		TAData custStampCardInfo = getCustStampCardInfo(params);
	
		//Stamp Card 유효기간 체크
		this.checkExpireDate(custStampCardInfo);
			
		// 적립상태 체크
		this.checkCancelStatus(stampCardInfo, custStampCardInfo, 1, params, true);		
			
		//Stamp Card 적립취소(1회)
		cancelStampCardNoTran(service, params, stampCardInfo, custStampCardInfo);
	}
	
	
	
	/**
	 * Checks whether the last cancelCnt stamps can be taken back, and returns their history rows.
	 * Cards with automatic coupons limit the count to all stamps collected. Manual-coupon cards
	 * limit it to stamps not yet spent on coupons.
	 */
	private List<TAData> checkCancelStatus(TAData stampCardInfo, TAData custStampCardInfo, int cancelCnt, TAData params, boolean storeCheck) {
		
		if(StringUtils.equals(stampCardInfo.getString("CARD_USE_YN"), "N")) {
			logger.error("Not Used stamp card. service : ["+ params.getString("service") +"] funckey : ["+ params.getString("funckey") +"]");
			throw new ComBizException("SC03");	
		}
		
		//쿠폰 자동 발행 체크
		if(!StringUtils.equals(stampCardInfo.getString("CPN_AUTO_ISU_YN"), "N")) {
			int allStampAccuCnt = custStampCardInfo.getInt("ALL_STAMP_ACCU_CNT");
			if(allStampAccuCnt < cancelCnt) {
				logger.error("No stamp card accumulate history. id : ["+ params.getString("id") +"] funckey : ["+ params.getString("funckey") +"]["+ cancelCnt +"]["+ allStampAccuCnt +"]" );
				throw new ComBizException("SC06");
			}
		} else {
			//쿠폰사용가능적립개수
			int usePossibleCount = custStampCardInfo.getInt("ALL_STAMP_ACCU_CNT")
										- custStampCardInfo.getInt("CPN_ISU_SUM_CNT");
			
			// For manual-coupon cards only unspent stamps can be cancelled. ALL_STAMP_ACCU_CNT 12
			// with CPN_ISU_SUM_CNT 10 leaves 2, so cancelling 3 throws SC06.
			if(usePossibleCount < cancelCnt) {
				logger.error("취소가능 잔여적립수 부족. ["+ params.getString("id") +"] funckey : ["+ params.getString("funckey") +"]["+ cancelCnt +"]["+ usePossibleCount +"]" );
				throw new ComBizException("SC06");
			}
		}
		
		if(storeCheck) {
			//상점 정보 조회
			commonService.getMerchant(params.getString("key"), params.getString("merchant"), "FSC");					
		
			// A non-integrated card only accepts cancellation from its own merchant. Each history
			// row is also matched against the merchant below.
			if(StringUtils.equals(stampCardInfo.getString("INTEG_OP_YN"), "N") &&
					!StringUtils.equals(stampCardInfo.getString("MCNT_ID"), params.getString("merchant"))) {
				logger.error("Does not match merchant id. info:["+ stampCardInfo.getString("MCNT_ID") +"], login:["+ params.getString("merchant") +"]");
				throw new ComBizException("SC12");		
			}
		}
		
		//Stamp 카드 일련번호
		int cardSeqNo = custStampCardInfo.getInt("CARD_SEQ_NO");
		
		//카드발행번호
		int cardIsuNo = custStampCardInfo.getInt("ALL_CARD_ISU_CNT");
		
		//기본 포지션
		int basePosition = (cardIsuNo - 1) * stampCardInfo.getInt("STAMP_ALL_CNT");
		
		//마지막으로 적립된 Stamp Card 사용자 적립 히스토리 조회
		List<TAData> custStampCardAccuHisList = null;
		
		if (StringUtils.equals(stampCardInfo.getString("CARD_DIV_CD"), "1"))
		{
			try {

				TAData queryParams = new TAData(false);
				queryParams.set("SVC_CD", params.getString("service"));
				queryParams.set("CUST_ID", params.getString("id"));
				queryParams.set("FUNC_KEY", params.getString("funckey"));
				queryParams.set("LIST", "Y");
				queryParams.set("CNT", cancelCnt);
				
				custStampCardAccuHisList = dao.selectList("card.selectCustStampCardAccuHisLast", queryParams);
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		} else {
			try {

				TAData stampCardSectionInfo = this.getStampCardSectionInfo(params);
				
				TAData queryParams = new TAData(false);
				queryParams.set("SVC_CD", params.getString("service"));
				queryParams.set("CUST_ID", params.getString("id"));
				queryParams.set("FUNC_KEY", params.getString("funckey"));
				queryParams.set("SEC_ST_POS", basePosition + stampCardSectionInfo.getInt("SEC_ST_POS"));
				queryParams.set("SEC_EN_POS", basePosition + stampCardSectionInfo.getInt("SEC_EN_POS"));	
				queryParams.set("LIST", "Y");
				queryParams.set("CNT", cancelCnt);
				
				custStampCardAccuHisList = dao.selectList("card.selectCustStampCardAccuHisLastSection", queryParams);
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		}
		
		// Exactly cancelCnt rows must come back. Fewer means not enough history to cancel.
		if(custStampCardAccuHisList == null || custStampCardAccuHisList.size() != cancelCnt) {
			logger.error("No stamp card accumulate history. id : ["+ params.getString("id") +"] funckey : ["+ params.getString("funckey") +"]" );
			throw new ComBizException("SC06");	
		}
		
		for (TAData custStampCardAccuHis : custStampCardAccuHisList) {
			
			// Bonus (5) and transfer-in (6) stamps cannot be cancelled, except when cnclDivCd is
			// 3, which transferStamps uses.
			if(!StringUtils.equals(params.getString("cnclDivCd"), "3")) {
				
				//보정적립 및 타고객스탬프번호적립은 취소가 안됨.
				if(StringUtils.equals(custStampCardAccuHis.getString("ACCU_DIV_CD"), "5") 
						|| StringUtils.equals(custStampCardAccuHis.getString("ACCU_DIV_CD"), "6")) {
					
					logger.error("Incentive accumulation can not be canceled. id : ["+params.getString("id")+"] funckey : ["+ params.getString("funckey") +"]");
					throw new ComBizException("SC11");
				}
			}
			
			//통합카드에서 상점 취소 체크
			if(storeCheck && !StringUtils.equals(custStampCardAccuHis.getString("ACCU_MCNT_ID"), params.getString("merchant"))) {
				logger.error("Does not match merchant id. info:["+ custStampCardAccuHis.getString("ACCU_MCNT_ID") +"], login:["+ params.getString("merchant") +"]");
				throw new ComBizException("SC12");		
			}
				
			//적립일련번호(배열)
			int cancelAccuSeqNo = custStampCardAccuHis.getInt("ACCU_SEQ_NO");
			
			//Stamp 카드 사용자 쿠폰발행 히스토리 체크(쿠폰사용체크)
			TAData custStampCardCpnIsuHis = null;
			
			try {
				
				TAData queryParams = new TAData(false);
				queryParams.set("SVC_CD", params.getString("service"));
				queryParams.set("CUST_ID", params.getString("id"));
				queryParams.set("FUNC_KEY", params.getString("funckey"));
				queryParams.set("CARD_SEQ_NO", cardSeqNo);
				queryParams.set("ACCU_SEQ_NO", cancelAccuSeqNo);
				
				custStampCardCpnIsuHis = dao.select("card.selectCustStampCardCpnIsuHis", queryParams);
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
			
			//쿠폰이 발행됨
			if(custStampCardCpnIsuHis != null) {
				
				// Coupon services address a coupon by its place within the card issue. ACCU_SEQ_NO
				// 23 with basePosition 20 gives 3.
				int couponCancelSeq = cancelAccuSeqNo - basePosition;
				//쿠폰 정보 조회
				TAData isuCpnInfo = commonService.getIssueCoupon(params.getString("key"), custStampCardCpnIsuHis.getString("CPN_ISU_NO"), couponCancelSeq, "FSC");

				@SuppressWarnings("unchecked")
				List<TAData> resIsuCpnList = (List<TAData>) isuCpnInfo.get("coupons");
			
				for(TAData cpnInfo : resIsuCpnList) {

					//쿠폰 상태가 미사용이 아닐때
					if(!StringUtils.equals(cpnInfo.getString("status"), "1")) {
						logger.error("Cancel using coupons is not possible. issueNo : ["+ cpnInfo.getString("issueNo")+"] status : ["+ cpnInfo.getString("status") +"]" );
						throw new ComBizException("SC07");
					}
				}
			}
		}
		
		return custStampCardAccuHisList;
	}
	
	/**
	 * 취소 수행. 카드에 대한 검증을 통해서 취소를 결정하지않고,, 적립 히스토리에서 제일 마지막 건을 취소 처리한다.
	 * 1회만 취소함..
	 */
	private void cancelStampCardNoTran(TAData service, TAData params, TAData stampCardInfo, TAData custStampCardInfo) {
		
		TAData stampCardSectionInfo = null;
		if (StringUtils.equals(stampCardInfo.getString("CARD_DIV_CD"), "2")) {
			//섹션카드 추가 정보 
			stampCardSectionInfo = this.getStampCardSectionInfo(params);			
		}
		
		//카드발행번호
		int cardIsuNo = custStampCardInfo.getInt("ALL_CARD_ISU_CNT");
		
		//기본 포지션
		int basePosition = (cardIsuNo - 1) * stampCardInfo.getInt("STAMP_ALL_CNT");		
		
		//Stamp 카드 사용자 적립 히스토리 조회
		TAData custStampCardAccuHisLast = null;
		
		if (StringUtils.equals(stampCardInfo.getString("CARD_DIV_CD"), "1")) {
			
			// 일반카드인 경우는 선형적으로 처리. 단 포지션에 대한 체크가 필요
			try {

				TAData queryParams = new TAData(false);
				queryParams.set("SVC_CD", params.getString("service"));
				queryParams.set("CUST_ID", params.getString("id"));
				queryParams.set("FUNC_KEY", params.getString("funckey"));
				
				custStampCardAccuHisLast = dao.select("card.selectCustStampCardAccuHisLast", queryParams);
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		} else {

			try {
								
				TAData queryParams = new TAData(false);
				queryParams.set("SVC_CD", params.getString("service"));
				queryParams.set("CUST_ID", params.getString("id"));
				queryParams.set("FUNC_KEY", params.getString("funckey"));
				queryParams.set("SEC_ST_POS", basePosition + stampCardSectionInfo.getInt("SEC_ST_POS"));
				queryParams.set("SEC_EN_POS", basePosition + stampCardSectionInfo.getInt("SEC_EN_POS"));	
				
				custStampCardAccuHisLast = dao.select("card.selectCustStampCardAccuHisLastSection", queryParams);
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		
			
		}
		
		
		if(custStampCardAccuHisLast == null || custStampCardAccuHisLast.isEmpty()) {
			logger.error("No stamp card accumulate history. id : ["+ params.getString("id") +"] funckey : ["+ params.getString("funckey") +"]" );
			throw new ComBizException("SC06");	
		}
		
		
		//도장적립카운트
		int stampAccuCnt = custStampCardInfo.getInt("STAMP_ACCU_CNT");
		
		//Stamp 카드 일련번호
		int cardSeqNo = custStampCardAccuHisLast.getInt("CARD_SEQ_NO");
		
		//적립일련번호(배열)
		int cancelAccuSeqNo = custStampCardAccuHisLast.getInt("ACCU_SEQ_NO");
		
		
		//임시적립YN
		String tempAccuYn =	custStampCardAccuHisLast.getString("TEMP_ACCU_YN");
	
		
		//Stamp 카드 정보 취소 처리
		try {
			
			// The update uses the caller's custStampCardInfo map as its parameters. Callers
			// looping over several cancellations must refresh it between rounds.
			dao.update("card.updateCustStampCardInfoForCncl", custStampCardInfo);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// Cancelling the only stamp on a later card issue puts the customer back on a full
		// previous card. With STAMP_ALL_CNT 10 and ALL_CARD_ISU_CNT 2, STAMP_ACCU_CNT is set to
		// 10.
		if (stampAccuCnt == 1 && cardIsuNo > 1)  // 취소 전 적립이 1개이고 카드가 2이상이면
		{
			// 1개 스탬프는 찍혀있는 카드를 취소한 경우에는 무지건 해당 카드의 최대 수치로 변경한다.
			try {
				custStampCardInfo.set("STAMP_ACCU_CNT", stampCardInfo.getInt("STAMP_ALL_CNT"));
				//고객 Stamp 카드 정보 수정
				dao.update("card.updateCustStampCardInfoForMaxStamp", custStampCardInfo);				
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}	
		}
		
		
		//적립 취소 히스토리 등록
		String cnclSeqNo;
					
		try {
			//사용자 스탬프적립이력 삭제
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
			queryParams.set("CARD_SEQ_NO", cardSeqNo);
			queryParams.set("ACCU_SEQ_NO", cancelAccuSeqNo);
			
			dao.delete("card.deleteCustStampCardAccuHis", queryParams);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		

		//사용자 Stamp 카드 적립 취소 히스토리 등록
		try {
			
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
			queryParams.set("CARD_SEQ_NO", cardSeqNo);
			queryParams.set("CNCL_MCNT_ID", custStampCardAccuHisLast.getString("ACCU_MCNT_ID"));
			queryParams.set("CNCL_DIV_CD", params.getString("cnclDivCd"));
			queryParams.set("STAMP_NO", params.getString("stamp"));
			
			dao.insert("card.insertCustStampCardCnclHis", queryParams);
			
			cnclSeqNo = queryParams.getString("CNCL_SEQ_NO"); 
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// 노티 통계처리
		commonService.registNotiHis(service, "11", "C", 
				params.getString("service") + "|" +
				params.getString("id") + "|" +
				params.getString("funckey") + "|" +
				cardSeqNo + "|" +
				cnclSeqNo
		);		
		
		// 적립통계 집계 업데이트
		modifyStatistics(params.getString("service"), custStampCardAccuHisLast.getString("ACCU_MCNT_ID"),  params.getString("id"), "2");
		
		int couponCancelSeq = 0;
		
		if (StringUtils.equals(stampCardInfo.getString("CARD_DIV_CD"), "1"))
		{
			// 발행된 쿠폰이 있는경우 쿠폰 취소위함..
			couponCancelSeq = cancelAccuSeqNo - basePosition;
			
			if (logger.isDebugEnabled()) {
				logger.debug("일반카드 : 취소 일련 번호 :: "+couponCancelSeq);
			}
		} else {
			
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
			
			List<TAData> custStampCardAccuHisList = null;
			
			// DB에서 등록되어진 건수
			try {
				custStampCardAccuHisList = dao.selectList("card.selectCustStampCardAccuHis", queryParams);
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
			
			// The cancelled row was already deleted above. The remaining count plus one therefore
			// equals the count that included it, which matches the couponIssueSeq used when the
			// stamp was recorded.
			if (custStampCardAccuHisList!=null && custStampCardAccuHisList.size()>0) {
				// 해당 스탬프에 등록된 건수를 가져옴. 이 건수의 다음 값을 가져오기 위해 +1을 한다.
				couponCancelSeq=custStampCardAccuHisList.size()+1;
			} else {
				// 총 발행되어진 수가 없는 처음 등록인 경우 1번째 건수로 설정한다.
				couponCancelSeq=1;
			}
			
			if (logger.isDebugEnabled()) {
				logger.debug("총 적립한 건수(삭제하기전 적립 포함) :: "+couponCancelSeq);
			}
		}

		//Stamp 카드 사용자 쿠폰발행 히스토리 체크(쿠폰사용체크)
		TAData custStampCardCpnIsuHis = null;
		
		try {
			
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
			queryParams.set("CARD_SEQ_NO", cardSeqNo);
			queryParams.set("ACCU_SEQ_NO", basePosition + couponCancelSeq);
			
			custStampCardCpnIsuHis = dao.select("card.selectCustStampCardCpnIsuHis", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		
		// The coupon history is deleted before the status check. An unused-status failure throws
		// SC07, and the transaction rolls back every change made by this cancellation.
		if(custStampCardCpnIsuHis != null) {
		
			try {
				
				//사용자 쿠폰발행이력 삭제
				TAData queryParams = new TAData(false);
				queryParams.set("SVC_CD", params.getString("service"));
				queryParams.set("CUST_ID", params.getString("id"));
				queryParams.set("FUNC_KEY", params.getString("funckey"));
				queryParams.set("CARD_SEQ_NO", cardSeqNo);
				queryParams.set("ACCU_SEQ_NO", basePosition + couponCancelSeq);
				
				dao.delete("card.deleteCustStampCardCpnIsuHis", queryParams);
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
			
		
			//쿠폰 정보 조회
			TAData isuCpnInfo = commonService.getIssueCoupon(params.getString("key"), custStampCardCpnIsuHis.getString("CPN_ISU_NO"), couponCancelSeq, "FSC");

			@SuppressWarnings("unchecked")
			List<TAData> resIsuCpnList = (List<TAData>) isuCpnInfo.get("coupons");
			
			for(TAData cpnInfo : resIsuCpnList) {

				//쿠폰 상태가 미사용이 아닐때
				if(!StringUtils.equals(cpnInfo.getString("status"), "1")) {
					logger.error("Cancel using coupons is not possible. issueNo : ["+ cpnInfo.getString("issueNo")+"] status : ["+ cpnInfo.getString("status") +"]" );
					throw new ComBizException("SC07");
				}
			}
			
			//쿠폰발행정보삭제
			commonService.cancelCoupon(params.getString("key"), custStampCardCpnIsuHis.getString("CPN_ISU_NO"), couponCancelSeq, "FSC");
		}
		
		// Temporary accumulations are also cancelled in the coupon service, by their ACCU_SEQ_NO.
		if(StringUtils.equals(tempAccuYn, "Y")) {
			//임시적립취소
			commonService.temporaryAccumulateCancel(params.getString("key"), params.getString("id"), params.getString("funckey"), cancelAccuSeqNo);
		}
	}
	
	
	
	/**
	 * Expires the stamps of the Stamp Card.
	 * 
	 * @param service		Service info.
	 * @param params		Default parameters.
	 * 			service		서비스코드
	 * 			key			기관키
	 * 			id			사용자 ID
	 * 			funckey		기능키
	 * 			expiresId	부대사업자ID
	 * 			stamp		Https bar code no
	 */
	@Transactional(rollbackFor = Exception.class)
	public void expiresStampCard(TAData service, TAData params, int expiresCnt) {
		
		TAData stampCardInfo = getStampCardInfo(params);
		
		TAData custStampCardInfo = getCustStampCardInfo(params);
		
		//Stamp Card 유효기간 체크
		this.checkExpireDate(custStampCardInfo);
		
		//소실카운트 반복
		for(int i = 0; i < expiresCnt; i++) {
			//Stamp Card 소실폐기
			expiresStampCardNoTran(service, params, stampCardInfo, custStampCardInfo);
			
			if (i < expiresCnt -1 ) {
				//고객 Stamp 카드 정보 조회
				custStampCardInfo = getCustStampCardInfo(params);
			}
		}
		
		// The update runs once, after all stamps are expired, even when expiresCnt is 0. Unlike
		// cancellation, this path performs no per-stamp coupon-status check and no coupon
		// cancellation.
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));

			dao.update("card.updateCustStampCardInfoAddCardSeqNo", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}
	
	private void expiresStampCardNoTran(TAData service, TAData params, TAData stampCardInfo, TAData custStampCardInfo) {
		
		TAData stampCardSectionInfo = null;
		if (StringUtils.equals(stampCardInfo.getString("CARD_DIV_CD"), "2")) {
			//섹션카드 추가 정보 
			stampCardSectionInfo = this.getStampCardSectionInfo(params);			
		}
		
		//카드발행번호
		int cardIsuNo = custStampCardInfo.getInt("ALL_CARD_ISU_CNT");
		
		//기본 포지션
		int basePosition = (cardIsuNo - 1) * stampCardInfo.getInt("STAMP_ALL_CNT");		
		
		//Stamp 카드 사용자 적립 히스토리 조회
		TAData custStampCardAccuHisLast = null;
		
		if (StringUtils.equals(stampCardInfo.getString("CARD_DIV_CD"), "1")) {
			
			// 일반카드인 경우는 선형적으로 처리. 단 포지션에 대한 체크가 필요
			try {

				TAData queryParams = new TAData(false);
				queryParams.set("SVC_CD", params.getString("service"));
				queryParams.set("CUST_ID", params.getString("id"));
				queryParams.set("FUNC_KEY", params.getString("funckey"));
				
				custStampCardAccuHisLast = dao.select("card.selectCustStampCardAccuHisLast", queryParams);
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		} else {

			try {
								
				TAData queryParams = new TAData(false);
				queryParams.set("SVC_CD", params.getString("service"));
				queryParams.set("CUST_ID", params.getString("id"));
				queryParams.set("FUNC_KEY", params.getString("funckey"));
				queryParams.set("SEC_ST_POS", basePosition + stampCardSectionInfo.getInt("SEC_ST_POS"));
				queryParams.set("SEC_EN_POS", basePosition + stampCardSectionInfo.getInt("SEC_EN_POS"));	
				
				custStampCardAccuHisLast = dao.select("card.selectCustStampCardAccuHisLastSection", queryParams);
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		
			
		}
		
		
		if(custStampCardAccuHisLast == null || custStampCardAccuHisLast.isEmpty()) {
			logger.error("No stamp card accumulate history. id : ["+ params.getString("id") +"] funckey : ["+ params.getString("funckey") +"]" );
			throw new ComBizException("SC06");	
		}
		
		
		//도장적립카운트
		int stampAccuCnt = custStampCardInfo.getInt("STAMP_ACCU_CNT");
		
		//Stamp 카드 일련번호
		int cardSeqNo = custStampCardAccuHisLast.getInt("CARD_SEQ_NO");
		
		//적립일련번호(배열)
		int expiresAccuSeqNo = custStampCardAccuHisLast.getInt("ACCU_SEQ_NO");
		
		//임시적립YN
		String tempAccuYn =	custStampCardAccuHisLast.getString("TEMP_ACCU_YN");
	
		//Stamp 카드 정보 소실폐기 처리
		try {
			
			//고객 Stamp 카드 정보 수정
			dao.update("card.updateCustStampCardInfoForExp", custStampCardInfo);
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		if (stampAccuCnt == 1 && cardIsuNo > 1)  // 처리 전 적립이 1개이고 카드가 2이상이면
		{
			// 1개 스탬프는 찍혀있는 카드를 취소한 경우에는 무지건 해당 카드의 최대 수치로 변경한다.
			try {
				custStampCardInfo.set("STAMP_ACCU_CNT", stampCardInfo.getInt("STAMP_ALL_CNT"));
				//고객 Stamp 카드 정보 수정
				dao.update("card.updateCustStampCardInfoForMaxStamp", custStampCardInfo);				
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}	
		}
		
		//사용자 스탬프 적립 히스토리 삭제
		String expSeqNo;
		try {
			
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
			queryParams.set("CARD_SEQ_NO", cardSeqNo);
			queryParams.set("ACCU_SEQ_NO", expiresAccuSeqNo);
			
			dao.delete("card.deleteCustStampCardAccuHis", queryParams);
			expSeqNo = "";
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		try {
				
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
			queryParams.set("CARD_SEQ_NO", cardSeqNo);
			queryParams.set("EXP_MCNT_ID", custStampCardAccuHisLast.getString("ACCU_MCNT_ID"));
			queryParams.set("EXP_REQ_ID", params.getString("expiresId"));
			queryParams.set("STAMP_NO", params.getString("stamp"));
			
			dao.insert("card.insertCustStampCardExpHis", queryParams);
			
			expSeqNo = queryParams.getString("EXP_SEQ_NO"); 
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		// 노티 통계처리
		commonService.registNotiHis(service, "12", "E", 
		params.getString("service") + "|" +
		params.getString("id") + "|" +
		params.getString("funckey") + "|" +
		cardSeqNo + "|" +
		expSeqNo
		);
		
		// 적립통계 집계 업데이트
		modifyStatistics(params.getString("service"), custStampCardAccuHisLast.getString("ACCU_MCNT_ID"),  params.getString("id"), "3");

		if(StringUtils.equals(tempAccuYn, "Y")) {
			//임시적립취소
			commonService.temporaryAccumulateCancel(params.getString("key"), params.getString("id"), params.getString("funckey"), expiresAccuSeqNo);
		}
	}
	
	
	/**
	 * 사용
	 * @param params		Default parameters.
	 * 
	 * 			service		서비스코드
	 * 			key			기관키
	 * 			divide		쿠폰구분코드(CPR, CPH, CPQ, CPM)
	 * 			code		쿠폰코드
	 * 			no			쿠폰인증번호
	 * 			password	쿠폰비밀번호
	 * 			merchant	사용상점id
	 * 			amount		결제금액
	 * 			validation	유효성 검증 여부
	 * 			presents	기프트 카드 구매시( Y/N )
	 * 			custId		기프트 카드 구매자 ID
	 * 
	 * @return TAData	사용 결과 값
	 */
	@Transactional(rollbackFor = Exception.class)
	public TAData useCoupon(TAData params) {
		
		//쿠폰 정보 조회
		TAData isuCpnInfo = commonService.getIssueCoupon(params.getString("key"), params.getString("issueNo"), "FSC");
		@SuppressWarnings("unchecked")
		List<TAData> resIsuCpnList = (List<TAData>) isuCpnInfo.get("coupons");
		
		// Every coupon must be a stamp card coupon (FSC) in usable status 1 before anything is
		// used.
		for(TAData cpnInfo : resIsuCpnList) {
			
			//stamp 쿠폰이 아닌것 체크
			if(!StringUtils.equals(cpnInfo.getString("funcCd"), "FSC")) {
				logger.error("Not stamp card coupon : ["+ cpnInfo.getString("issueNo")+"] status : ["+ cpnInfo.getString("funcCd") +"]" );
				throw new ComBizException("SC14");
			}

			//사용가능 상태가 아닐때
			if(!StringUtils.equals(cpnInfo.getString("status"), "1")) {
				logger.error("Invalid coupon status. issueNo : ["+ cpnInfo.getString("issueNo")+"] status : ["+ cpnInfo.getString("status") +"]" );
				throw new ComBizException("SC14");
			}
			
			//CPI 쿠폰 아닐때 사용제한체크
			if(!StringUtils.equals(cpnInfo.getString("divide"), "CPI") ) {
				
				//Stamp card 쿠폰 사용제한 쿠폰 체크
				TAData stampCardCpnIsuInfo = null;
				// Non-CPI coupons must have a stamp card coupon configuration; without one, C999
				// is thrown.
				try {
				
					//Stamp 카드 쿠폰발급 정보
					TAData queryParams = new TAData(false);
					queryParams.set("SVC_CD", params.getString("service"));
					queryParams.set("FUNC_KEY", cpnInfo.getString("funcKey"));
					queryParams.set("CPN_CD", cpnInfo.getString("code"));

					stampCardCpnIsuInfo = dao.select("card.selectStampCardCpnIsuInfo", queryParams);
				} catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
				
				if(stampCardCpnIsuInfo != null && !stampCardCpnIsuInfo.isEmpty()) {
					
					//상환제한설정여부가 "Y"인 경우에 상환회수와 상환제한회수 체크
					if(StringUtils.equals(stampCardCpnIsuInfo.getString("REDEEM_LIMIT_USE_YN"), "Y")
							&& stampCardCpnIsuInfo.getInt("REDEEM_CNT") >= stampCardCpnIsuInfo.getInt("REDEEM_LIMIT_CNT")) {
						
						// With a redeem limit set, use is refused once REDEEM_CNT reaches
						// REDEEM_LIMIT_CNT. A limit of 3 with 3 redemptions throws SC13.
						logger.error("Exceeded redeem limit. ["+ stampCardCpnIsuInfo.getInt("REDEEM_CNT") +"]["+ stampCardCpnIsuInfo.getInt("REDEEM_LIMIT_CNT") +"]" );
						throw new ComBizException("SC13");
					}
				} else {
					logger.error("Not exist coupon. issueNo : ["+ cpnInfo.getString("issueNo")+"] code : ["+ cpnInfo.getString("code") +"]" );
					throw new ComBizException("C999");
				}
			}
		}
		
		//쿠폰 사용 처리
		TAData result = commonService.useCoupon(params, "FSC");
		
		//초기화 여부
		if(StringUtils.equals(result.getString("init"), "Y")) {
			
			// When the coupon service reports init Y, the card named by the result's funcKey is
			// reset with the same statement used when a card fills up.
			try {
				
				TAData queryParams = new TAData(false);
				queryParams.set("SVC_CD", params.getString("service"));
				queryParams.set("CUST_ID", params.getString("id"));
				queryParams.set("FUNC_KEY", result.getString("funcKey"));
				
				dao.update("card.updateCustStampCardInfoForInit", queryParams);							
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		}

		return result;
	}
	
	/**
	 * 취소
	 * @param params			Default parameters.
	 * 			service			서비스코드
	 * 			key				기관키
	 * 			issueNo			쿠폰발행번호
	 */
	public void useCouponCancel(TAData params) {
		
		//쿠폰 정보 조회
		TAData isuCpnInfo = commonService.getIssueCoupon(params.getString("key"), params.getString("issueNo"), "FSC");
		@SuppressWarnings("unchecked")
		List<TAData> resIsuCpnList = (List<TAData>) isuCpnInfo.get("coupons");
		
		// Only a used coupon (status 2) can have its use cancelled.
		for(TAData cpnInfo : resIsuCpnList) {
					
			//stamp 쿠폰이 아닌것 체크
			if(!StringUtils.equals(cpnInfo.getString("funcCd"), "FSC")) {
				logger.error("Not stamp card coupon : ["+ cpnInfo.getString("issueNo")+"] status : ["+ cpnInfo.getString("funcCd") +"]" );
				throw new ComBizException("SC07");
			}
			
			//사용취소 가능 상태가 아닐때
			if(!StringUtils.equals(cpnInfo.getString("status"), "2")) {
				logger.error("Cancel using coupons is not possible. issueNo : ["+ cpnInfo.getString("issueNo")+"] status : ["+ cpnInfo.getString("status") +"]" );
				throw new ComBizException("SC07");
			}
		}
		
		//쿠폰 사용취소 처리
		commonService.useCouponCancel(params, "FSC");			
	}


	
	/**
	 * Return stamp card coupon issue history for customer.
	 * 
	 * @param params	Default parameters.
	 * 			service			서비스코드
	 * 			key				기관키
	 * 			id				사용자 ID
	 * 			issueNo			쿠폰발행번호
	 * 
	 * @return TAData	쿠폰발행이력 데이터
	 */
	public TAData getCustStampCardCpnIsuHis(TAData params) {
		
		TAData custStampCardCpnIsuHis = new TAData();
		
		//쿠폰발행번호로 고객Stamp 카드 쿠폰발습 히스토리 조회(사용여부 확인)
		try {
			
			//Stamp 카드 쿠폰발행이력 정보
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));
			queryParams.set("CPN_ISU_NO", params.getString("issueNo"));

			custStampCardCpnIsuHis = dao.select("card.selectStampCardCpnIsuHis", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		
		if(custStampCardCpnIsuHis == null) {
			logger.error("Unregistered coupon no. issueNo : ["+ params.getString("issueNo") +"]" );
			throw new ComBizException("SC03");	
		}
		
		return custStampCardCpnIsuHis;
	}
	
	
	
	/**
	 * Add Stamp card service on the customer.
	 * 
	 * @param service		Service info.
	 * @param params		Default parameters.
	 * 			service		서비스코드
	 * 			key			기관키
	 * 			id			사용자 ID
	 * 			funckey		기능키
	 * 
	 * @return TAData		stamp card
	 */
	@Transactional(rollbackFor = Exception.class)
	public TAData addStampCardInfo(TAData service, TAData params) {
		
		//고객 스탬프 카드 정보 조회
		TAData custStampCardInfo = null;
		try {
			
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
			
			custStampCardInfo = dao.select("card.selectCustStampCardInfo", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		// A missing card, or one that has expired, leads to a new card. An expired card is first
		// marked status 8. A valid existing card is returned unchanged.
		boolean newCard = false;
		
		//고객의 Stamp카드 정보가 없을 때 = 신규카드 생성
		if(custStampCardInfo == null) {
			
			newCard = true;
		} else {
			
			//유효기간이 지난 경우 폐기 처리 후 재생성
			//Stamp Card 유효기간 체크
			if(isExpireDate(custStampCardInfo)) {

				//고객 Stamp 카드 정보 수정
				try {
					
					//삭제처리 : 9
					//폐기처리 : 8
					custStampCardInfo.set("CARD_STAT_CD", "8");
					dao.select("card.updateCustStampCardInfoForStatus", custStampCardInfo);

					newCard = true;
				} catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
			}
		}
		
		//신규카드 생성하기
		if(newCard) {
			custStampCardInfo = generateNewStampCard(service, params);
		}
		
		return custStampCardInfo;
	}
	
	
	/**
	 * Delete the stamp card service of the customer.
	 * 
	 * @param params		Default parameters.
	 * 			service		서비스코드
	 * 			key			기관키
	 * 			id			사용자 ID
	 * 			funckey		기능키
	 * 
	 */
	@Transactional(rollbackFor = Exception.class)
	public void removeStampCardInfo(TAData params) {
		
		// Called only so an unknown funckey throws SC03. The customer card is then marked status 9
		// if it exists.
		getStampCardInfo(params);
	
		//고객 스탬프 카드 정보 조회
		TAData custStampCardInfo = null;
		
		try {
			
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
			
			custStampCardInfo = dao.select("card.selectCustStampCardInfo", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		if(custStampCardInfo != null) {
		
			//고객 Stamp 카드 정보 수정
			try {
				
				//삭제처리 : 9
				//폐기처리 : 8
				custStampCardInfo.set("CARD_STAT_CD", "9");
				dao.select("card.updateCustStampCardInfoForStatus", custStampCardInfo);
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		}
	}
	
	
	/**
	 * Modify the customer's notification setting.
	 * 
	 * @param params		Default parameters.
	 * 			service		서비스코드
	 * 			key			기관키
	 * 			id			사용자 ID
	 * 			funckey		기능키
	 * 			notice	 	Stamp card Notification status
	 * 
	 */
	@Transactional(rollbackFor = Exception.class)
	public void modifyCustomerNotice(TAData params) {
		
		// Stamp 고객 정보 조회
		getCustStampCardInfo(params);
		
		//고객 Stamp 카드 정보 수정
		try {
			
			// The getCustStampCardInfo call above throws SC05 for a missing card before this
			// update runs.
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
			queryParams.set("NOTI_YN", params.getString("notice"));
			
			dao.update("card.updateCustStampCardInfoForNotice", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}
	
	
	/**
	 * Correct the customer's information.
	 * 
	 * @param params			Default parameters.
	 * 			service			서비스코드
	 * 			key				기관키
	 * 			id				사용자 ID
	 * 			funckey			기능키
	 * 			data	 		CPI data
	 * 
	 */
	@Transactional(rollbackFor = Exception.class)
	public void modifyCpiCorrectData(TAData service, TAData params) {
		
		//고객 스탬프 카드 정보 조회
		TAData custStampCardInfo = getCustStampCardInfo(params);
		
		// CPI보정 데이터 Set
		try {
			
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
			queryParams.set("CPI_YN", "Y");
			queryParams.set("CPI_DATA", params.getString("data"));

			// The CPI data is stored first; the benefit below applies only when INFO_CPI_YN is Y.
			dao.update("card.updateCustStampCardInfoForCpi", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		//기존 고객 정보가 있을 경우 혜택처리
		if(StringUtils.equals(custStampCardInfo.getString("INFO_CPI_YN"), "Y")) {
			
			//안내문구 노출 여부 : 쿠폰발급
			if(StringUtils.equals(custStampCardInfo.getString("INFO_CPI_BENEFIT_CD"), "1")) {
				//쿠폰 발급
				TAData queryParams = new TAData(false);
				queryParams.set("FUNC_KEY", params.getString("funckey"));
				queryParams.set("CPN_DIV_CD", "CPI");
				
				TAData cpnInfo = dao.select("card.selectCpnInfoByCpi", queryParams);
				
				if(cpnInfo != null && !cpnInfo.isEmpty()) {
					
					//쿠폰발행번호 채번
					String cpnIsuNo = commonService.createCouponIssueNo();
						
					TAData issueResult = commonService.issueCoupon(params.getString("key"), params.getString("funckey"), cpnInfo.getString("CPN_CD"), params.getString("id"), cpnIsuNo);
					
					if(StringUtils.equals(issueResult.getString("issueYn"), "Y")) {
						try {
							
							//Stamp 카드 쿠폰발행 등록
							TAData custStampCardCpnIsuHis = new TAData(false);
							custStampCardCpnIsuHis.set("SVC_CD", params.getString("service"));
							custStampCardCpnIsuHis.set("CUST_ID", params.getString("id"));
							custStampCardCpnIsuHis.set("FUNC_KEY", params.getString("funckey"));
							custStampCardCpnIsuHis.set("CARD_SEQ_NO", custStampCardInfo.getInt("CARD_SEQ_NO"));
							custStampCardCpnIsuHis.set("ACCU_SEQ_NO", 0);
							custStampCardCpnIsuHis.set("CPN_ISU_NO", cpnIsuNo);
							custStampCardCpnIsuHis.set("USE_CNT", 0);
							
							dao.insert("card.insertCustStampCardCpnIsuHis", custStampCardCpnIsuHis);							
						} catch (Exception e) {
							logger.error("An error occurred during DB processing.", e);
							throw new ComBizException("C999");
						}
					}
				}
			} else if(StringUtils.equals(custStampCardInfo.getString("INFO_CPI_BENEFIT_CD"), "2")) {
				//스탬프 추가 적립
				
				//추가적립개수
				int accuCnt = custStampCardInfo.getInt("INFO_CPI_ACCU_CNT");

				//적립구분코드
				params.set("accuDivCd", "5");
				
				// These bonus stamps go straight to accumulateStampCardNoTran. The 20-stamp cap,
				// the daily limit and the section precheck do not apply to them. accuDivCd and
				// merchant are left changed in params.
				if(StringUtils.equals(custStampCardInfo.getString("INTEG_OP_YN"), "N")) {
					params.set("merchant", custStampCardInfo.getString("MCNT_ID"));
				} else {
					params.set("merchant", custStampCardInfo.getString("BRND_ID"));
				}
				
				// Stamp 카드 정보 조회
				TAData stampCardInfo = getStampCardInfo(params);
				
				//발행하려는 카드가 사용가능한지 여부 확인
				if(StringUtils.equals(stampCardInfo.getString("CARD_USE_YN"), "N")) {
					logger.error("Not Used stamp card. service : ["+ params.getString("service") +"] funckey : ["+ params.getString("funckey") +"]");
					throw new ComBizException("SC03");
				}
				
				//추가적립개수만큼 반복
				for(int i = 0; i < accuCnt; i++) {
					//Stamp Card 적립(1회)
					accumulateStampCardNoTran(service, params, stampCardInfo);
				}
			}
		}
	}
	
	
	
	/**
	 * A coupon is manually issued. (CPI 쿠폰 수신)
	 * 
	 * @param params		Default parameters.
	 * 
	 * 			service		서비스코드
	 * 			key			기관키
	 * 			id			사용자 ID
	 * 			funckey		기능키
	 */
	@Transactional(rollbackFor = Exception.class)
	public void issueCpiCoupon(TAData params) {
		
		//고객 스탬프 카드 정보 조회
		TAData custStampCardInfo = getCustStampCardInfo(params);

		//CPI 쿠폰정보 조회
		TAData queryParams = new TAData(false);
		queryParams.set("FUNC_KEY", params.getString("funckey"));
		queryParams.set("CPN_DIV_CD", "CPI");
		
		TAData cpnInfo = dao.select("card.selectCpnInfoByCpi", queryParams);

		if(cpnInfo != null && !cpnInfo.isEmpty()) {
			
			//쿠폰이미발행되었는지 조회
			TAData tmp = null;
			try {
				
				// queryParams is reused, so CPN_DIV_CD from the lookup above is still set.
				queryParams.set("SVC_CD", params.getString("service"));
				queryParams.set("CUST_ID", params.getString("id"));
				queryParams.set("FUNC_KEY", params.getString("funckey"));
				queryParams.set("CARD_SEQ_NO", custStampCardInfo.getInt("CARD_SEQ_NO"));
				// CPI coupons sit at ACCU_SEQ_NO 0 on the current card; a row there blocks a
				// second issue with CP04. Welcome coupons from generateNewStampCard are also
				// stored at ACCU_SEQ_NO 0.
				queryParams.set("ACCU_SEQ_NO", 0);
				
				//고객 Stamp 카드 쿠폰 발급 이력 조회
				tmp = dao.select("card.selectCustStampCardCpnIsuHis", queryParams);
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
			
			if(tmp != null) {
				logger.error("이미 발급된 CPI 쿠폰임. ["+ params.getString("service") +"]["+ params.getString("id") +"]["+ params.getString("funckey") + "][" + 0 + "]");
				throw new ComBizException("CP04");
			}
			
			//쿠폰발행번호 채번
			String cpnIsuNo = commonService.createCouponIssueNo();
				
			TAData issueResult = commonService.issueCoupon(params.getString("key"), params.getString("funckey"), cpnInfo.getString("CPN_CD"), params.getString("id"), cpnIsuNo);
			
			if(StringUtils.endsWith(issueResult.getString("issueYn"), "Y")) {
				try {
					
					//Stamp 카드 쿠폰발행 등록
					TAData custStampCardCpnIsuHis = new TAData(false);
					custStampCardCpnIsuHis.set("SVC_CD", params.getString("service"));
					custStampCardCpnIsuHis.set("CUST_ID", params.getString("id"));
					custStampCardCpnIsuHis.set("FUNC_KEY", params.getString("funckey"));
					custStampCardCpnIsuHis.set("CARD_SEQ_NO", custStampCardInfo.getInt("CARD_SEQ_NO"));
					custStampCardCpnIsuHis.set("ACCU_SEQ_NO", 0);
					custStampCardCpnIsuHis.set("CPN_ISU_NO", cpnIsuNo);
					custStampCardCpnIsuHis.set("USE_CNT", 0);
					
					dao.insert("card.insertCustStampCardCpnIsuHis", custStampCardCpnIsuHis);							
				} catch (Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
			}
		}
	}
	
	
	/**
	 * Return temporary stamp accumulate history count.
	 * 
	 * @param params			Default parameters.
	 * 			service			서비스코드
	 * 			key				기관키
	 * 			id				사용자 ID
	 * 			funckey			기능키
	 * 			tempAccuNo		임시적립번호(임시 적립 발급번호)
	 * @return int				임시적립개수
	 */
	public int getTempAccuCount(TAData params) {
		
		int tempAccuCnt = 0;
		
		//임시적립개수 조회
		try {
			
			TAData queryParams = new TAData(false);
			queryParams.set("TEMP_ACCU_NO", params.getString("tempAccuNo"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
			
			tempAccuCnt = dao.selectInt("card.selectTempAccuHisCount", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		return tempAccuCnt;
	}	
	
	private void checkExpireDate(TAData custStampCardInfo) {
		
		// 유효기간이 지났으면 예외
		if(isExpireDate(custStampCardInfo)) throw new ComBizException("SC02");
	}
	
	private boolean isExpireDate(TAData custStampCardInfo) {

		//Stamp Card 유효기간 체크
		if (!StringUtils.equals(custStampCardInfo.getString("EXP_DIV_CD"), "0")) {
			
			String compareDateTime = "";
			
			//Stamp Card 유효기간 지정 구분 코드, 1:고정일자형 - 만료일시,   2:고정기간형 - 생성시점 기준 경과기간 (월),  3:고정기간형 - 생성시점 기준 경과기간 (일), 4:계속만료형 - 최종적립일 기준 경과기간 (월), 5:계속만료형 - 최종적립일 기준 경과기간 (일)
	   		if (StringUtils.equals(custStampCardInfo.getString("EXP_DIV_CD"), "1")) {
	   			// DSN_EXP_DT and DSN_EXP_TM are concatenated and read as yyyyMMddHHmm.
	   			compareDateTime = custStampCardInfo.getString("DSN_EXP_DT") + custStampCardInfo.getString("DSN_EXP_TM");
	   		} else if (StringUtils.equals(custStampCardInfo.getString("EXP_DIV_CD"), "2")) {
	   			
	   			// The computed day ends at 23:59, so the card stays valid through the whole last
	   			// day.
	   			compareDateTime = DateUtil.addMonth(custStampCardInfo.getString("CREAT_DT"), custStampCardInfo.getInt("EXP_DIV_VAL")) + "2359";
	    	} else if (StringUtils.equals(custStampCardInfo.getString("EXP_DIV_CD"), "3")) {
	    		compareDateTime = DateUtil.addDay(custStampCardInfo.getString("CREAT_DT"), custStampCardInfo.getInt("EXP_DIV_VAL")) + "2359";
	    	} else if (StringUtils.equals(custStampCardInfo.getString("EXP_DIV_CD"), "4")) {
	    		if(StringUtils.isNotBlank(custStampCardInfo.getString("LST_ACCU_DT"))) {
	    			compareDateTime = DateUtil.addMonth(custStampCardInfo.getString("LST_ACCU_DT"), custStampCardInfo.getInt("EXP_DIV_VAL")) + "2359";
	    		} else {
	    			// With no accumulation yet, the far-future value means continuing-expiry types
	    			// (4 and 5) never expire.
	    			compareDateTime = "299912312359";
	    		}
	    	} else if (StringUtils.equals(custStampCardInfo.getString("EXP_DIV_CD"), "5")) {
	    		if(StringUtils.isNotBlank(custStampCardInfo.getString("LST_ACCU_DT"))) {
	    			compareDateTime = DateUtil.addDay(custStampCardInfo.getString("LST_ACCU_DT"), custStampCardInfo.getInt("EXP_DIV_VAL")) + "2359";
	    		} else {
	    			compareDateTime = "299912312359";
	    		}
	    	}		
			
			if(DateUtil.isElapsedDateTime(compareDateTime, "yyyyMMddHHmm")) {
				logger.info("invalid Period. expireCal : ["+ compareDateTime +"]");
				return true;
			}
		}
		
		return false;
	}

	
	/**
	 * modifyStatistics.
	 * 
	 * @param svcCd		서비스코드
	 * @param mcntId 	가맹점코드
	 * @param custId 	고객ID
	 * @param type		누적타입 (1:누적 | 2:취소 | 3:폐기)
	 * */
	private void modifyStatistics(String svcCd, String mcntId, String custId, String type) {

		String curDt = DateUtil.getCurrentDate();
		String curTm = DateUtil.getCurrentTime();
		String timezone = "";
		
		// 일통계 등록.
		try {

			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", svcCd);
			queryParams.set("MCNT_ID", mcntId);
			queryParams.set("CUST_ID", custId);
			
			queryParams.set("ACCU_DT", curDt);
			queryParams.set("ACCU_TM", StringUtils.substring(curTm, 0, 2));
			queryParams.set("DOW_DIV_CD", DateUtil.getDay(curDt));
			
			// 1: 오전 6시 ~ 오후 12시
			// 2: 오후 12시 ~ 오후 6시
			// 3: 오후 6시 ~ 오전 12시
			// 4: 오전 12시 ~ 오전 6시
			
			int hour = Integer.parseInt(StringUtils.substring(curTm, 0, 2));
			// The hour maps to a time zone. 14 gives "2", 18 gives "3", and 3 gives "4".
			if(hour >= 6 && hour < 12) {
				timezone = "1";
			} else if(hour >= 12 && hour < 18) {
				timezone = "2";
			} else if(hour >= 18) {
				timezone = "3";
			} else {
				timezone = "4";
			}
			
			queryParams.set("TMZONE_DIV_CD", timezone);
			// Only type 1 adds; cancel (2) and expire (3) both subtract one.
			queryParams.set("ACCU_CNT", StringUtils.equals(type, "1") ? 1 : -1);

			dao.insert("card.updateDayAccuSttsHis", queryParams);
		
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}

		// 월 통계 등록
		try {
			TAData queryParams = new TAData(false);						
			queryParams.set("SVC_CD", svcCd);
			queryParams.set("MCNT_ID", mcntId);
			queryParams.set("CUST_ID", custId);
			queryParams.set("ACCU_MONTH", StringUtils.substring(curDt, 0, 6));
			queryParams.set("ACCU_CNT", StringUtils.equals(type, "1") ? 1 : -1);
			
			dao.insert("card.updateMonthAccuSttsHis", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}
	
	
	
	/**
	 * Returns a list of stamp card all list.
	 * 
	 * @param serviceCode		서비스코드
	 * @return List<TAData>		스탬프 카드 전체 리스트
	 */
	public List<TAData> getStampCardAllList(String serviceCode) {
		
		List<TAData> stampCardList = null;
		
		//전체리스트
		try {
			
			stampCardList = dao.selectList("card.selectStampCardAllList", serviceCode);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return stampCardList;
	}
	
	
	/**
	 * Returns a list of stamp card.
	 * 
	 * @param serviceCode		서비스코드
	 * @return List<TAData>		스탬프 카드 리스트
	 */
	public List<TAData> getStampCardList(String serviceCode) {
		
		List<TAData> stampCardList = null;
		
		//전체리스트
		try {
			TAData queryParams = new TAData(false);
			
			queryParams.set("SVC_CD", serviceCode);
			
			stampCardList = dao.selectList("card.selectStampCardList", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return stampCardList;
	}
	
	
	/**
	 * Returns a list of stamp card.
	 * 
	 * @param serviceCode		서비스코드
	 * @param display			노출여부
	 * @return List<TAData>		스탬프 카드 리스트
	 */
	public List<TAData> getStampCardListDisplay(String serviceCode, String display) {
		
		List<TAData> stampCardList = null;
		
		//전체리스트
		try {
			TAData queryParams = new TAData(false);
			
			queryParams.set("SVC_CD", serviceCode);
			queryParams.set("DISP_YN", display);
			
			stampCardList = dao.selectList("card.selectStampCardList", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return stampCardList;
	}
	

	/**
	 * Returns a list of merchants with stamp cards.
	 * 
	 * @param params				Default parameters.
	 * 			service				서비스 코드(FPC, FMG, FGC, FSC등)
	 * 			name				가맹점명
	 * 			sort				정렬코드(1:번호순, 2:거리순) 지정하지 않으면 기본값(1:번호순)
	 * 			key					기관키
	 * 			id					사용자 id
	 * @return List<TAData>			가맹점 리스트
	 */
	public List<TAData> getStampCardMerchantList(TAData params) {
		
		List<TAData> stampCardMerchantList = null;

		try {
			
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			
			//가맹점명
			if(params.containsKey("name")) {
				queryParams.set("MCNT_NM", params.getString("name"));	
			}
			
			//번호순, 거리순
			if(params.containsKey("sort")) {
				// Only sorts 1 and 3 go to the query. Sort 2 is done below in memory. Any other
				// given value sends no SORT.
				if(StringUtils.equals(params.getString("sort"), "1") 
					|| StringUtils.equals(params.getString("sort"), "3")) {
					queryParams.set("SORT", params.getString("sort"));					
				}
			} else {
				queryParams.set("SORT", "1");
			}
			
			//현재위치
			if(params.containsKey("lati") && params.containsKey("longi")) {
				queryParams.set("LATI", params.getString("lati"));
				queryParams.set("LONGI", params.getString("longi"));
			}
			
			stampCardMerchantList = dao.selectList("card.selectStampCardMerchantList", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// 거리정렬이면
		if(stampCardMerchantList != null && stampCardMerchantList.size() >= 2) {
			
			// Distance order is ascending DISTANCE. It is applied only when sort is 2, both
			// coordinates were given and at least two rows came back.
			if(params.containsKey("sort") 
					&& StringUtils.equals(params.getString("sort"), "2")
					&& params.containsKey("lati") && params.containsKey("longi")) {
				
				//거리로 정렬
				HashMap<Double, List<TAData>> hmap = new HashMap<Double, List<TAData>>(); 
				
				for (TAData row : stampCardMerchantList) {
					List<TAData> rows = hmap.get(row.getDouble("DISTANCE"));
					if (rows == null) {
						rows = new ArrayList<TAData>();
						hmap.put(row.getDouble("DISTANCE"), rows);
					}
					rows.add(row);
				}
				
				Map<Double, List<TAData>> map = new TreeMap<Double, List<TAData>>(hmap);
				List<TAData> newList = new ArrayList<TAData>();

				Set set2 = map.entrySet();
				Iterator iterator2 = set2.iterator();
				
				while(iterator2.hasNext()) {
					Map.Entry me2 = (Map.Entry)iterator2.next();
					newList.addAll((List<TAData>) me2.getValue());
				}
				
				return newList;
			} else {
				return stampCardMerchantList;
			}
		} else {
			return stampCardMerchantList;
		}
	}

	
	/**
	 * Returns a list of stamp card.
	 * 
	 * @param serviceCode		서비스코드
	 * @param merchantId		가맹점 ID
	 * @return List<TAData>		스탬프 카드 리스트
	 */
	public List<TAData> getStampCardListByMerchant(String serviceCode, String merchantId) {
		
		List<TAData> stampCardList = null;
		
		//전체리스트
		try {
			TAData queryParams = new TAData(false);
			
			queryParams.set("SVC_CD", serviceCode);
			queryParams.set("MCNT_ID", merchantId);
			
			stampCardList = dao.selectList("card.selectStampCardListByMerchant", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return stampCardList;
	}
	
	
	
	/**
	 * Returns the detail of the function ma merchant.
	 * 
	 * @param mcntId		상점코드
	 * @param serviceCode	서비스코드
	 * @param funcKey		기능키
	 * @param stampNo		식별값
	 * 
	 * @return TAData		상점 기능 스탬프 정보
	 */
	public TAData getMcntFuncStampInfo(String mcntId, String serviceCode, String funcKey, String stampNo) {
		
		TAData mcntFuncStampInfo = null;
		
		//상점기능 스탬프번 정보
		try {
			TAData queryParams = new TAData(false);
			
			queryParams.set("MCNT_ID", mcntId);
			queryParams.set("SVC_CD", serviceCode);
			queryParams.set("FUNC_KEY", funcKey);
			queryParams.set("STAMP_NO", stampNo);
			
			mcntFuncStampInfo = dao.select("card.selectMcntFuncStampInfo", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return mcntFuncStampInfo;
	}
	
	
	
	/**
	 * Returns the coupon list issued by customer stamp card.
	 * 
	 * @param params		Default parameters.
	 * 			service		서비스코드
	 * 			key			기관키
	 * 			id			사용자 ID
	 * @param laterMonth		기한 개월 수	
	 * @return List<TAData>		List of coupon.
	 */
	public List<TAData> getCustUnusableCouponList(TAData params, int laterMonth) {
		
		//사용자 Stamp 카드 쿠폰 발급 히스토리 조회
		List<TAData> custCpnList = null;
		try {
			
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));

			custCpnList = dao.selectList("card.selectCustStampCardCpnIsuHisList", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		List<TAData> issuedCouponList = null;
		
		//쿠폰 정보 조회
		if (custCpnList != null && custCpnList.size() > 0) {
			
			//기준일자 구하기
			String beforeDt = "";
			
			// The cutoff is today shifted by laterMonth months. -3 keeps issue history from the
			// last three months. 0 keeps everything.
			if(laterMonth != 0) {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(System.currentTimeMillis());
				cal.add(Calendar.MONTH, laterMonth);
				
				beforeDt = DateFormatUtils.format(cal, "yyyyMMdd");
			}
			
			List<Map<String, Object>> funckeys = new ArrayList<Map<String, Object>>();
			Map<String, Object> funckey = null;
			List<Map<String, String>> nos = null;
			
			String funcKey = "";
			
			for(int i = 0; i < custCpnList.size(); i++) {
				TAData info = custCpnList.get(i);
				
				// REG_DT must be all digits in yyyyMMdd form; other values make Long.parseLong
				// throw.
				if(laterMonth == 0 || Long.parseLong(info.getString("REG_DT")) >= Long.parseLong(beforeDt)) {

					// The grouping expects rows grouped by FUNC_KEY. Keys A, A, B give two groups,
					// while A, B, A gives three.
					if(StringUtils.equals(funcKey, info.getString("FUNC_KEY"))) {
						
						Map<String, String> no = new HashMap<String, String>();
						no.put("no", info.getString("CPN_ISU_NO"));
						nos.add(no);
					} else {
						
						if(funckey != null) {
							funckey.put("nos", nos);
							funckeys.add(funckey);
						}
						
						funckey = new HashMap<String, Object>();
						funckey.put("funckey", info.getString("FUNC_KEY"));
						
						nos = new ArrayList<Map<String, String>>();
						Map<String, String> no = new HashMap<String, String>();
						no.put("no", info.getString("CPN_ISU_NO"));
						nos.add(no);
					}				
					
					funcKey = info.getString("FUNC_KEY");
				}
			}
			
			//마지막 그룹 추가
			if(funckey != null) {
				funckey.put("nos", nos);
				funckeys.add(funckey);
			}
			
			// Type 3 asks the coupon service for coupons that can no longer be used.
			String type = "3";
			
			String order = "1";
			
			TAData result = commonService.getIssueCoupon(params.getString("key"), params.getString("id"), type, order, funckeys, "FSC");
			issuedCouponList = ((ArrayList<TAData>)result.get("coupons"));
		}
		
		return issuedCouponList;
	}
	
	
	/**
	 * Transfer the stamps from one customer to another customer.
	 * 
	 * @param service		서비스 정보
	 * @param params		Default parameters.
	 * 			service		서비스코드
	 * 			key			기관키
	 * 			fromId      양도 id
	 * 			toId        양수 id
	 * 			transferCnt 양도 개수
	 * 			funckey		기능키
	 */
	@Transactional(rollbackFor = Exception.class)
	public void transferStamps(TAData service, TAData params, TAData stampCardInfo) {

		String fromId = params.getString("fromId");
		String toId = params.getString("toId");
		int transferCnt = params.getInt("transferCnt");
		
		// 양도 고객 스탬프 제거
		params.set("id", fromId);
		// Cancel type 3 lets bonus and transfer-in stamps be taken from the giver.
		params.set("cnclDivCd", "3");	// 타고객스탬프번호취소
		List<TAData> custStampCardAccuHisList = cancelStampCardInner(service, params, stampCardInfo, transferCnt);
		
		StringBuffer sb = new StringBuffer();
		
		for(TAData custStampCardAccuHis : custStampCardAccuHisList) {
			// The giver's cancelled ACCU_SEQ_NO values are stored joined by "^".
			if(sb.length() > 0) sb.append("^");

			sb.append(custStampCardAccuHis.getString("ACCU_SEQ_NO"));
		}
		
		//Stamp 이관 이력 저장
		try {
			
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("FROM_CUST_ID", params.getString("fromId"));
			queryParams.set("TO_CUST_ID", params.getString("toId"));
			queryParams.set("TRSF_DIV_CD", "1");
			queryParams.set("TRSF_CNT", params.getInt("transferCnt"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
			queryParams.set("ACCU_INFO", sb.toString());
			queryParams.set("CPN_ISU_NO", "");
			
			dao.insert("card.insertCustStampCardTransferHis", queryParams);							
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		// 양수 고객 스탬프 추가
		params.set("id", toId);
		params.set("accuDivCd", "6");
		// The receiver's accumulation is subject to the 20-stamp cap and the receiver's daily
		// limit. A rejection rolls back the giver's cancellation as well.
		params.set("accuCnt", transferCnt);
		params.set("stamp", fromId);
		accumulateStampCardInner(service, params, stampCardInfo);
	}
	
	
	/**
	 * Transfer the coupons from one customer to another customer.
	 * 
	 * @param service		서비스 정보
	 * @param params		Default parameters.
	 * 			service		서비스코드
	 * 			key			기관키
	 * 			fromId      양도 id
	 * 			toId        양수 id
	 * 			transferCnt 양도 개수
	 * 			coupons     쿠폰 정보 리스트
	 */
	@Transactional(rollbackFor = Exception.class)
	public void transferCoupons(TAData service, TAData params) {

		List<TAData> coupons = (List<TAData>)params.get("coupons");
		
		List<Map<String, String>> issueNos = new ArrayList<Map<String, String>>();
		
		for(int i = 0; i < coupons.size(); i++) {
			TAData coupon = coupons.get(i);
			
			Map<String, String> issueNo = new HashMap<String, String>();
			// The coupon service is queried with the key "issueNo" here, not "no".
			issueNo.put("issueNo", coupon.getString("issueNo"));
			issueNos.add(issueNo);
		}
		
		//쿠폰 정보 조회
		TAData isuCpnInfo = commonService.getIssueCoupon(params.getString("key"), issueNos, "1", "", "FSC");
		@SuppressWarnings("unchecked")
		List<TAData> resIsuCpnList = (List<TAData>) isuCpnInfo.get("coupons");
		
		// Every coupon must be an unused stamp card coupon owned by fromId before anything is
		// written.
		for(TAData cpnInfo : resIsuCpnList) {
			
			//stamp 쿠폰이 아닌것 체크
			if(!StringUtils.equals(cpnInfo.getString("funcCd"), "FSC")) {
				logger.error("Not stamp card coupon : ["+ cpnInfo.getString("issueNo")+"] status : ["+ cpnInfo.getString("funcCd") +"]" );
				throw new ComBizException("SC07");
			}
			
			//쿠폰 상태가 미사용이 아닐때
			if(!StringUtils.equals(cpnInfo.getString("status"), "1")) {
				logger.error("Cancel using coupons is not possible. issueNo : ["+ cpnInfo.getString("issueNo")+"] status : ["+ cpnInfo.getString("status") +"]" );
				throw new ComBizException("SC07");
			}
			
			//양도하려는 회원이 맞는지
			if(!StringUtils.equals(cpnInfo.getString("custId"), params.getString("fromId"))) {
				logger.error("Not stamp card coupon : ["+ cpnInfo.getString("issueNo")+"] status : ["+ cpnInfo.getString("funcCd") +"]" );
				throw new ComBizException("SC07");
			}
		}
		
		//양도한 쿠폰발행번호 string에 저장
		StringBuffer sb = new StringBuffer();
		
		for(int i = 0; i < coupons.size(); i++) {
			TAData coupon = coupons.get(i);
			
			if(sb.length() > 0) sb.append("^");
			sb.append(coupon.getString("issueNo"));
		}
		
		
		//양도 이력 쌓기
		try {
			
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("FROM_CUST_ID", params.getString("fromId"));
			queryParams.set("TO_CUST_ID", params.getString("toId"));
			queryParams.set("TRSF_DIV_CD", "2");
			queryParams.set("TRSF_CNT", params.getInt("transferCnt"));
			queryParams.set("FUNC_KEY", "");
			queryParams.set("ACCU_INFO", "");
			queryParams.set("CPN_ISU_NO", sb.toString());
			
			dao.insert("card.insertCustStampCardTransferHis", queryParams);							
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		
		//양수 고객에게 양도 쿠폰의 발행이력 등록
		for(TAData cpnInfo : resIsuCpnList) {
			
			//양수하는 회원이 스탬프카드 없다면 만들어줌
			params.set("id", params.getString("toId"));
			// params id and funckey are overwritten for each coupon so the receiver's card can be
			// looked up and created.
			params.set("funckey", cpnInfo.getString("funcKey"));
			
			//고객 스탬프 카드 정보 조회
			TAData custStampCardInfo = getCustStampCardInfo(params, false);
			
			//고객 Stamp카드 정보가 없으면 신규 생성
			if(custStampCardInfo == null || custStampCardInfo.isEmpty()) {
				// A receiver without a card gets one through generateNewStampCard, including any
				// welcome coupons and bonus stamps of a first card.
				custStampCardInfo = generateNewStampCard(service, params);
			}
			
			int cardSeqNo = custStampCardInfo.getInt("CARD_SEQ_NO");
			
			// Stamp 카드 쿠폰발행 등록
			try {
				
				TAData queryParams = new TAData(false);
				queryParams.set("SVC_CD", params.getString("service"));
				queryParams.set("CUST_ID", params.getString("toId"));
				queryParams.set("FUNC_KEY", cpnInfo.getString("funcKey"));
				queryParams.set("CARD_SEQ_NO", cardSeqNo);
				// ACCU_SEQ_NO -1 and the "_TF" suffix mark a transferred coupon. Stamp-based
				// coupons use positive positions and CPI and welcome coupons use 0.
				queryParams.set("ACCU_SEQ_NO", -1);
				queryParams.set("CPN_ISU_NO", cpnInfo.getString("no") + "_TF");
				queryParams.set("USE_CNT", 0);
				
				dao.insert("card.insertCustStampCardCpnIsuHis", queryParams);							
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}	
		}
		

		//쿠폰 양도 정보 등록
		commonService.transferCoupon(params.getString("key"), "FSC", params.getString("fromId"), params.getString("toId"), issueNos);
	}
	
	
	/**
	 * Returns the transfer history of stamp card of Stamp Card service.
	 * 
	 * @param params		Default parameters.
	 * 			service			서비스코드
	 * 			key				기관키
	 * 			fromId          양도자 ID
	 * 			toId            양수자 ID
	 * 			divCd			이관구분(1:Stamp 이관, 2:쿠폰 이관)
	 * 			funckey			기능키
	 * 			searchStartDt  	검색시작일자
	 * 			searchEndDt	   	검색종료일자
	 * 			sort           	정렬
	 * 
	 * @return List<TAData>	이관히스토리 리스트
	 */
	public List<TAData> getCustStampCardTransferHist(TAData params) {
		
		List<TAData> transferHist = null;
		
		//스탬프 이관 히스토리 조회
		try {
			
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("FROM_CUST_ID", params.getString("fromId"));
			queryParams.set("TO_CUST_ID", params.getString("toId"));
			queryParams.set("TRSF_DIV_CD", params.getString("divCd"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
			queryParams.set("START_DT", params.getString("searchStartDt"));
			queryParams.set("END_DT", params.getString("searchEndDt"));
			queryParams.set("SORT", "1");		// default: 최신순
			
			if(StringUtils.isNotBlank(params.getString("sort"))) {
				queryParams.set("SORT", params.getString("sort"));
			}
			
			transferHist = dao.selectList("card.selectCustStampCardTransferHis", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return transferHist;
	}	
	
	
	/**
	 * Search available customer by customer card no.
	 * 
	 * @param params		Default parameters.
	 * 			service		서비스코드
	 * 			cardNo		카드번호
	 * 			funckey		기능키
	 * 
	 * @return String		사용자 id
	 */
	public String getCustStampCardNoInfoByCustId(TAData params) {
		
		String custId = null;
		
		//고객 Stamp카드 번호 정보 조회(카드번호로 고객 id 조회)
		try {
			
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CARD_NO", params.getString("cardNo"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
			
			custId = dao.selectString("card.selectCustStampCardNoInfoByCustId", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return custId;
	}	
	
	
	/**
	 * Returns the stamp card accumulate history of the customer.
	 * 	
	 * @param params		Default parameters.
	 * 			service		서비스코드
	 * 			key			기관키
	 * 			id			고객정보(j)
	 * 			funckey		기능키
	 * 			sort		정렬
	 * 
	 * @return List<TAData>		이관 적립 리스트
	 */
	public List<TAData> getCustStampCardAccuHisTrsfHis(TAData params) {

		List<TAData> CustStampCardAccuHisTrsfHis = null;
		
		try {
			
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));
			queryParams.set("FUNC_KEY", params.getString("funckey"));
			queryParams.set("SORT", "1");		// default: 최신순
			
			if(StringUtils.isNotBlank(params.getString("sort"))) {
				queryParams.set("SORT", params.getString("sort"));
			}

					
			CustStampCardAccuHisTrsfHis = dao.selectList("card.selectCustStampCardAccuHisTrsfHis", queryParams);
			
			return CustStampCardAccuHisTrsfHis;
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}
	
	
	
	/**
	 * Transfers exposures of stamp card the customer.
	 * 
	 * @param params		Default parameters.
	 * 			service		서비스코드
	 * 			key			기관키
	 * 			id			고객정보(j)
	 * 			seqNo		이력일련번호
	 */
	@Transactional(rollbackFor = Exception.class)
	public void modifyCustStampCardTrsfHisForOpenYn(TAData params) {
		//Stamp 이관 여부 수정
		try {
			
			TAData queryParams = new TAData(false);
			queryParams.set("SEQ_NO", params.getString("seqNo"));
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));
			
			dao.update("card.updateCustStampCardTrsfHisForOpenYn", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}
	
	/**
	 * Returns the stamp card accumulate merchant history of the customer.
	 * 
	 * @param params		Default parameters. 
	 * 			service		서비스코드
	 * 			key			기관키
	 * 			id			사용자 ID
	 * 			sort		정렬
	 * 
	 * @return List<TAData>		적립 히스토리 리스트
	 */
	public List<TAData> getCustStampCardAccuMcntHist(TAData params) {

		List<TAData> custStampCardAccuHist = null;
		
		try {
			
			TAData queryParams = new TAData(false);
			queryParams.set("SVC_CD", params.getString("service"));
			queryParams.set("CUST_ID", params.getString("id"));
			queryParams.set("SORT", "1");		// default: 최신순
			
			if(StringUtils.isNotBlank(params.getString("sort"))) {
				queryParams.set("SORT", params.getString("sort"));
			}
			
			custStampCardAccuHist = dao.selectList("card.selectCustStampCardAccuMcntHis", queryParams);
			
			return custStampCardAccuHist;
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}
	
}
