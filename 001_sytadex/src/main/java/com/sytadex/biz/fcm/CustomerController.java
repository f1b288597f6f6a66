/*
 * Exposes three POST endpoints under /fcm/cust that check the caller's key against the FCM
 * service, delegate to CustomerService, and reshape each returned row into a plain map for the
 * model. Every handler first calls commonService.checkService and writes the resolved service code
 * back into params under "service", because the service methods read it from there. The function
 * and coupon handlers also run checkCustomer on the given id before querying. Each handler adds a
 * "count" attribute equal to its list size, so a null or empty result gives count 0 and an empty
 * list.
 */
package com.sytadex.biz.fcm;

import com.sytadex.biz.common.CommonService;
import com.sytadex.common.resolver.RequestParams;
import com.sytadex.common.util.TAData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * CustomerController
 * 고객 조회용 Controller
 *
 */
@Controller
@RequestMapping("/fcm/cust")
public class CustomerController {

	@Autowired
	CustomerService customerService;
	@Autowired
	CommonService commonService;
	
	/**
	 * Method Name : functionList
	 *
	 * FUNCTION List 리턴
	 * @param params
	 * @param model
	 */
	@RequestMapping(value="/function/list", method=RequestMethod.POST)
	public void functionList(@RequestParams TAData params, Model model) {
		
		String key = params.getString("key");
		String custId = params.getString("id");

		// The "service" value from checkService overwrites anything the request sent under that
		// name, and CustomerService forwards it to the card, rally and roulette lookups.
		TAData authServ = commonService.checkService(key, "FCM");
		params.set("service", authServ.getString("service"));
		// Its return value is not used; the customer check simply runs before the function lookup.
		commonService.checkCustomer(key, custId, "FCM");
		
		List<TAData> custFunctionList = customerService.getCustomerFunctionList(params);
		
		List<Map<String,Object>> resCustFunctionList = new ArrayList<>();
		
		// A null or empty result skips the loop, leaving an empty list and count 0.
		if(custFunctionList != null && custFunctionList.size() > 0) {
			for(TAData info : custFunctionList) {
				// Copying named keys into a fresh TAData fixes the response field set. Keys a
				// service row lacks, such as integYn on rally or roulette rows, take whatever
				// getString gives for a missing key.
				TAData row = new TAData();
				row.set("function", info.getString("function"));
				row.set("key", info.getString("key"));
				row.set("mcntName", info.getString("mcntName"));
				row.set("name", info.getString("name"));
				row.set("imgUrl", info.getString("imgUrl"));
				row.set("integYn", info.getString("integYn"));
				row.set("allCount", info.getString("allCount"));
				row.set("accuCount", info.getString("accuCount"));
				row.set("couponYn", info.getString("couponYn"));
				row.set("couponCount", info.getString("couponCount"));
				row.set("lastAccuDate", info.getString("lastAccuDate"));
				row.set("lastAccuTime", info.getString("lastAccuTime"));
				// Roulette rows carry no accuCount or lastAccu fields, so prizeCount and
				// lastRoulDate/Time are placed under those keys to give every function one
				// response shape; a roulette with prizeCount 3 is reported with accuCount 3.
				if(StringUtils.equals(info.getString("function"), "FRT")) {
					row.set("accuCount", info.getString("prizeCount"));
					row.set("lastAccuDate", info.getString("lastRoulDate"));
					row.set("lastAccuTime", info.getString("lastRoulTime"));
				}
				
				resCustFunctionList.add(row.toMap());
			}
		}
		
		model.addAttribute("count", resCustFunctionList.size());
		model.addAttribute("custFunctionList", resCustFunctionList);
	}
	
	
	/**
	 * Method Name : couponList
	 *
	 * COUPON List 리턴
	 * @param params
	 * @param model
	 */
	@RequestMapping(value="/coupon/list", method=RequestMethod.POST)
	public void couponList(@RequestParams TAData params, Model model) {
		
		String key = params.getString("key");
		String custId = params.getString("id");

		TAData authServ = commonService.checkService(key, "FCM");
		params.set("service", authServ.getString("service"));
		commonService.checkCustomer(key, custId, "FCM");
		
		// Besides key, id and service, the service also forwards the request's "type" to each
		// per-function coupon lookup.
		List<TAData> custCouponList = customerService.getCustomerCouponList(params);
		
		List<Map<String,Object>> resCustCouponList = new ArrayList<>();
		
		if(custCouponList != null && custCouponList.size() > 0) {
			for(TAData info : custCouponList) {
				TAData row = new TAData();
				row.set("function", info.getString("function"));
				row.set("issueNo", info.getString("issueNo"));
				row.set("code", info.getString("code"));
				row.set("name", info.getString("name"));
				row.set("divide", info.getString("divide"));
				row.set("description", info.getString("description"));
				row.set("imgUrl", info.getString("imgUrl"));
				row.set("imgDetailUrl", info.getString("imgDetailUrl"));
				row.set("no", info.getString("no"));
				row.set("issueDate", info.getString("issueDate"));
				row.set("issueTime", info.getString("issueTime"));
				row.set("expDate", info.getString("expDate"));
				row.set("expTime", info.getString("expTime"));
				row.set("status", info.getString("status"));
				row.set("cancelDate", info.getString("cancelDate"));
				row.set("cancelTime", info.getString("cancelTime"));
				row.set("useDate", info.getString("useDate"));
				row.set("useTime", info.getString("useTime"));
				// The lowercase key "funckey" is read exactly as named, so the row must carry that
				// key.
				row.set("funckey", info.getString("funckey"));
				row.set("issueMerchantName", info.getString("issueMerchantName"));
				row.set("issueBrandName", info.getString("issueBrandName"));
				
				resCustCouponList.add(row.toMap());
			}
		}
		
		model.addAttribute("count", resCustCouponList.size());
		model.addAttribute("custCouponList", resCustCouponList);
	}
	
	/**
	 * Method Name : condition
	 *
	 * 고객 정보 조건 검증 (조건 검증 통과한 고객 리스트 리턴)
	 * @param params
	 * @param model
	 */
	@RequestMapping(value="/condition", method=RequestMethod.POST)
	public void condition(@RequestParams TAData params, Model model) {
		
		String key = params.getString("key");

		// No checkCustomer call here, because the request names its customers through custIds
		// instead of a single id.
		TAData authServ = commonService.checkService(key, "FCM");
		params.set("service", authServ.getString("service"));
		
		List<TAData> custList = customerService.validateCustomerCondition(params);
		
		List<Map<String,Object>> resCustList = new ArrayList<>();
		
		if(custList != null && custList.size() > 0) {
			for(TAData info : custList) {
				TAData row = new TAData();
				// Unlike the other handlers, this reads the raw column name CUST_ID from the query
				// row, and only the id is returned per customer.
				row.set("id", info.getString("CUST_ID"));
				resCustList.add(row.toMap());
			}
		}
		
		model.addAttribute("count", resCustList.size());
		model.addAttribute("custList", resCustList);
	}
	
}
