/*
 * Gathers a customer's stamp-card, stamp-rally and roulette data by sending each requested
 * function code to the matching service, and filters customers by condition through one mapped
 * query. The two list methods read a "functions" list from the input and build a fresh parameter
 * set per entry from key, service and id. They append results in the order of that list and skip
 * codes other than FSC, FSR and FRT. The "service" value must already be set, which the controller
 * does from its service check. validateCustomerCondition maps request names to query column names
 * and wraps any failure in ComBizException "C999".
 */
package com.sytadex.biz.fcm;

import com.sytadex.biz.card.CardService;
import com.sytadex.biz.common.CommonService;
import com.sytadex.biz.rally.RallyService;
import com.sytadex.biz.roulette.RouletteService;
import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.TAData;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * CustomerService
 * 고객 조회용 Service
 *
 */
@Service("customerService")
public class CustomerService {

	private static final Logger logger = LoggerFactory.getLogger(CustomerService.class);

	@Autowired
	CommonService commonService;
	@Autowired
	CardService cardService;
	@Autowired
	RallyService rallyService;
	@Autowired
	RouletteService rouletteService;
	
	@Resource(name = "commonDao")
	private CommonDao dao;

	@Resource(name="config")
	Properties prop;

	/**
	 * Method Name : getCustomerFunctionList
	 *
	 * 고객별 FUNCTION LIST 리턴
	 * @param inputParams
	 * @return List<TAData>
	 */
	public List<TAData> getCustomerFunctionList(TAData inputParams){

		// Unchecked cast: "functions" must be a list of TAData, each with a "function" code; a
		// null or empty list returns an empty list without calling any other service.
		List<TAData> functions = (List<TAData>) inputParams.get("functions");
		
		if(functions == null || functions.size() < 1) {
			return new ArrayList<>();
		}

		String key = inputParams.getString("key");
		String custId = inputParams.getString("id");
		String serviceCode = inputParams.getString("service");

		List<TAData> custFuncList = new ArrayList<>();

		for(TAData function : functions) {
			// A new parameter set per entry limits each lookup to key, service and id.
			TAData params = new TAData(false);
			params.set("key", key);
			params.set("service", serviceCode);
			params.set("id", custId);
			if(StringUtils.equals(function.getString("function"), "FSC")) {	// STAMP

				List<TAData> custStampCardList = cardService.getCustStampCardList(params);

				for(TAData info : custStampCardList) {
					// Database column names are renamed to response keys, and the "function" tag
					// lets the controller choose per-type handling. For example, functions [FSC,
					// FRT] with two cards and one roulette give three rows, cards first.
					TAData row = new TAData();
					row.set("key", info.getString("FUNC_KEY"));
					row.set("mcntName", info.getString("mcntName"));
					row.set("name", info.getString("CARD_NM"));
					row.set("imgUrl", info.getString("CARD_IMG_URL"));
					row.set("integYn", info.getString("INTEG_OP_YN"));
					row.set("allCount", info.getString("STAMP_ALL_CNT"));
					row.set("accuCount", info.getString("STAMP_ACCU_CNT"));
					row.set("couponYn", info.getString("isuCpnYn"));
					row.set("couponCount", info.getString("isuCpnCnt"));
					row.set("lastAccuDate", info.getString("LST_ACCU_DT"));
					row.set("lastAccuTime", info.getString("LST_ACCU_TM"));
					row.set("function", "FSC");
					
					custFuncList.add(row);
				}
			} else if(StringUtils.equals(function.getString("function"), "FSR")) {	// STAMP_RALLY

				List<TAData> custStampRallyList = rallyService.getCustStampRallyList(params);

				for(TAData info : custStampRallyList) {
					TAData row = new TAData();
					row.set("key", info.getString("FUNC_KEY"));
					row.set("mcntName", info.getString("mcntName"));
					row.set("name", info.getString("RALLY_NM"));
					row.set("imgUrl", info.getString("RALLY_IMG_URL"));
					row.set("allCount", info.getString("STAMP_ALL_CNT"));
					row.set("accuCount", info.getString("STAMP_ACCU_CNT"));
					row.set("couponYn", info.getString("isuCpnYn"));
					row.set("couponCount", info.getString("isuCpnCnt"));
					row.set("lastAccuDate", info.getString("LST_ACCU_DT"));
					row.set("lastAccuTime", info.getString("LST_ACCU_TM"));
					row.set("function", "FSR");
					
					custFuncList.add(row);
				}
			} else if(StringUtils.equals(function.getString("function"), "FRT")) {	// ROULETTE

				List<TAData> custStampRouletteList = rouletteService.getCustStampRouletteList(params);

				for(TAData info : custStampRouletteList) {
					// Roulette rows get prizeCount and lastRoulDate/Time instead of accuCount and
					// lastAccu fields, and no mcntName; the controller's FRT branch maps them
					// back.
					TAData row = new TAData();
					row.set("key", info.getString("FUNC_KEY"));
					row.set("name", info.getString("ROUL_NM"));
					row.set("imgUrl", info.getString("ROUL_IMG_URL"));
					row.set("allCount", info.getString("ALL_ROUL_CNT"));
					row.set("prizeCount", info.getString("ALL_PRIZE_CNT"));
					row.set("couponYn", info.getString("isuCpnYn"));
					row.set("lastRoulDate", info.getString("LST_ROUL_DT"));
					row.set("lastRoulTime", info.getString("LST_ROUL_TM"));
					row.set("function", "FRT");
					
					custFuncList.add(row);
				}
			}
		}

		return custFuncList;
	}
	
	
	/**
	 * Method Name : getCustomerCouponList
	 *
	 * 고객별 쿠폰 LIST 리턴
	 * @param inputParams
	 * @return List<TAData>
	 */
	public List<TAData> getCustomerCouponList(TAData inputParams){

		// Same guard as the function list: no functions means an empty list and no service calls.
		List<TAData> functions = (List<TAData>) inputParams.get("functions");
		
		if(functions == null || functions.size() < 1) {
			return new ArrayList<>();
		}

		String key = inputParams.getString("key");
		String custId = inputParams.getString("id");
		String serviceCode = inputParams.getString("service");
		// "type" is passed unchanged to every per-function coupon lookup.
		String type = inputParams.getString("type");

		List<TAData> custCpnList = new ArrayList<>();

		for(TAData function : functions) {
			TAData params = new TAData(false);
			params.set("key", key);
			params.set("service", serviceCode);
			params.set("id", custId);
			params.set("type", type);
			if(StringUtils.equals(function.getString("function"), "FSC")) {	// STAMP

				List<TAData> custCouponList = cardService.getCustCouponList(params);

				if(custCouponList != null) {
					for(TAData info : custCouponList) {
						// Rows from the called services are tagged in place rather than copied, so
						// the returned objects are the same instances those services built, with a
						// "function" key added.
						info.set("function", "FSC");
						custCpnList.add(info);
					}
				}
			} else if(StringUtils.equals(function.getString("function"), "FSR")) {	// STAMP_RALLY

				List<TAData> custCouponList = rallyService.getCustCouponList(params);

				if(custCouponList != null) {
					for(TAData info : custCouponList) {
						info.set("function", "FSR");
						custCpnList.add(info);
					}
				}
			} else if(StringUtils.equals(function.getString("function"), "FRT")) {	// ROULETTE

				List<TAData> custCouponList = rouletteService.getCustCouponList(params);

				if(custCouponList != null) {
					for(TAData info : custCouponList) {
						info.set("function", "FRT");
						custCpnList.add(info);
					}
				}
			}
		}

		return custCpnList;
	}
	
	
	/**
	 * Method Name : validateCustomerCondition
	 *
	 * 고객 정보 조건 검증 (조건 검증 통과한 고객 리스트 리턴)
	 * @param params
	 * @return List<TAData>
	 */
	public List<TAData> validateCustomerCondition(TAData params){

		List<TAData> custList = new ArrayList<>();
		
		try {
			
			TAData queryParams = new TAData();
	
			queryParams.set("SVC_CD", params.getString("service"));
			
			List<String> custIds = new ArrayList<>();
			
			// custIds is colon-separated; StringUtils.split treats adjacent separators as one, so
			// "C1:C2::C3" gives [C1, C2, C3]. A blank value still sets CUST_LIST to an empty list.
			if(StringUtils.isNotBlank(params.getString("custIds"))) {
				String[] custIdsArr = StringUtils.split(params.getString("custIds"), ":");
				
				for(int i = 0; i < custIdsArr.length; i++) {
					custIds.add(custIdsArr[i]);
				}
			}
			
			queryParams.set("CUST_LIST", custIds);
			// All remaining filters go to the query as raw strings; ages, counts and dates are not
			// parsed or checked here.
			queryParams.set("BRND_ID", params.getString("brand"));
			queryParams.set("MCNT_ID", params.getString("merchant"));
			queryParams.set("CUST_COND_TYP_CD", params.getString("type"));
			queryParams.set("CUST_COND_DTL_TYP_CD", params.getString("detailType"));
			queryParams.set("CUST_COND_ST_DT", params.getString("startDate"));
			queryParams.set("CUST_COND_EN_DT", params.getString("endDate"));
			queryParams.set("CUST_TGT_TYP_CD", params.getString("target"));
			queryParams.set("CUST_GEN_TYP_CD", params.getString("gen"));
			queryParams.set("CUST_MIN_AGE", params.getString("minAge"));
			queryParams.set("CUST_MAX_AGE", params.getString("maxAge"));
			queryParams.set("STAMP_ACCU_MIN_CNT", params.getString("minAccuCnt"));
			queryParams.set("STAMP_ACCU_MAX_CNT", params.getString("maxAccuCnt"));
			
			// The controller reads CUST_ID from each row this query returns.
			custList = dao.selectList("customer.selectCustInfoByCondition", queryParams);
	
		} catch(Exception e) {
			// Any exception, including one from the DAO, is logged with its cause and replaced by
			// ComBizException "C999", so callers see only that code.
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		return custList;
	}
}
