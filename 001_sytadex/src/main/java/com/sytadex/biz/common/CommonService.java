/*
 * Spring service that combines database lookups through the shared DAO with requests sent to
 * several remote servers through Communicater's static helpers. It handles client authentication,
 * terms agreement, download-request history and notification history, and builds request maps for
 * the customer, brand/merchant/stamp, coupon and gateway endpoints. Each remote call attaches
 * client info resolved by function code through getClientInfo, which caches rows per code in an
 * instance map. Coupon methods that take a funckey first map it to a function code with
 * getFunctionCode. DAO failures are logged and rethrown as ComBizException("C999"), apart from the
 * e-mail notification methods, which never let an exception escape.
 */
package com.sytadex.biz.common;

import com.sytadex.common.communicate.Communicater;
import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.AuthenticationException;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.TAData;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.ParameterMapping;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("commonService")
public class CommonService {
	
	private final static Logger logger = LoggerFactory.getLogger(CommonService.class);

	/**
	 * Injected by bean name; every query and insert in this class goes through it using mapped
	 * statement ids such as "common.selectClientInfo".
	 */
	@Resource(name="commonDao")
    private CommonDao dao;
	
	public TAData checkClient(String id, String secret, String ip) {
		
		TAData clientInfo = null;
        
        try {
			// A DB failure is reported as a business error (C999) rather than an authentication
			// error, so callers can tell an outage apart from bad credentials.
			clientInfo = dao.select("common.selectClientInfo", id);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing. [" + id + "]", e);
			throw new ComBizException("C999");
		}
		
		// An unknown id and a wrong secret both throw the same "Invalid client id." message; only
		// the log line tells them apart.
		if (clientInfo == null){
			logger.warn("unregistered client id. [" + id + "]");
			throw new AuthenticationException("Invalid client id.");			
		}
		
		// StringUtils.equals is null-safe, so a null stored secret matches only a null supplied
		// secret.
		if (!StringUtils.equals(clientInfo.getString("SECRET"), secret)) {
			logger.warn("Client secret mismatch. [" + id + "]");
			throw new AuthenticationException("Invalid client id.");			
		}
		
		if ("S".equals(clientInfo.getString("CLIENT_DIV_CD"))
				&& !StringUtils.equals(ip, "127.0.0.1")) {
			
			TAData clientIpInfo = null;
			
			try {
				TAData params = new TAData(false);
				params.set("CLIENT_ID", id);
				params.set("IP", ip);
				clientIpInfo = dao.select("common.selectClientIpInfo", params);
			} catch (Exception e) {
				logger.error("An error occurred during DB processing. [" + id + "]", e);
				throw new ComBizException("C999");
			}
			
			if (clientIpInfo == null){
				logger.warn("unregistered client ip. [" + id + "][" + ip + "]");
				throw new AuthenticationException("Invalid client ip.");			
			}
		}
		
		// Returned only when every check above has passed.
		return clientInfo;
	}
	
	/**
	 * Looks up a client by link info; unlike checkClient, it returns null when there is no match
	 * instead of throwing.
	 */
	public TAData getClientByLinkInfo(String info) {
		TAData clientInfo = null;
        
        try {
			clientInfo = dao.select("common.selectClientInfoByLinkInfo", info);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing. [" + info + "]", e);
			throw new ComBizException("C999");
		}
		
		return clientInfo;
	}
	
	/**
	 * Sends the service key to the CSC server's services/check endpoint, using the client info
	 * cached for functionCode, and returns that server's response.
	 */
	public TAData checkService(String key, String functionCode) {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("key", key);
		
		return Communicater.communicateCSCServer("services/check", HttpMethod.POST, httpParams, getClientInfo(functionCode));
	}
	
	/**
	 * Same pattern as checkService, adding the customer id and targeting customers/check.
	 */
	public TAData checkCustomer(String key, String id, String functionCode) {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("key", key);
		httpParams.put("id", id);
		
		return Communicater.communicateCSCServer("customers/check", HttpMethod.POST, httpParams, getClientInfo(functionCode));
	}
	
	/**
	 * Returns only the "dup" field of the response; the meaning of its values is left to the
	 * caller.
	 */
	public String duplicateCheckCustomer(String key, String id, String functionCode) {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("key", key);
		httpParams.put("id", id);
		
		TAData result = Communicater.communicateCSCServer("customers/dupcheck", HttpMethod.POST, httpParams, getClientInfo(functionCode));
		
		return result.getString("dup");
	}
	
	/**
	 * Registers the customer on the CSC server and discards the response.
	 */
	public void registCustomer(String key, String id, String functionCode) {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("key", key);
		httpParams.put("id", id);
		
		Communicater.communicateCSCServer("customers", HttpMethod.POST, httpParams, getClientInfo(functionCode));
	}
	
	/**
	 * Brand and merchant lookups below all call the CMS server; each one differs only in the
	 * endpoint and in the single identifier it sends (id, stampNo or unique).
	 */
	public TAData getBrand(String key, String id, String functionCode) {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("key", key);
		httpParams.put("id", id);
		
		return Communicater.communicateCMSServer("brands/detail", HttpMethod.POST, httpParams, getClientInfo(functionCode));
	}
	
	public TAData getMerchant(String key, String id, String functionCode) {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("key", key);
		httpParams.put("id", id);
		
		return Communicater.communicateCMSServer("merchants/detail", HttpMethod.POST, httpParams, getClientInfo(functionCode));
	}
	
	public TAData getMerchantByStamp(String key, String stampNo, String functionCode) {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("key", key);
		httpParams.put("stampNo", stampNo);
		
		return Communicater.communicateCMSServer("merchants/detail/stamp", HttpMethod.POST, httpParams, getClientInfo(functionCode));
	}
	
	public TAData getMerchantByUnique(String key, String unique, String functionCode) {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("key", key);
		httpParams.put("unique", unique);
		
		return Communicater.communicateCMSServer("merchants/detail/unique", HttpMethod.POST, httpParams, getClientInfo(functionCode));
	}
	
	/**
	 * Coupon issue-list lookup for one funckey; the function code used to pick client info comes
	 * from the funckey itself, so a funckey with no known code yields "".
	 */
	public TAData getIssueCoupon(String key, String funckey, String id, String type,
			String order, List<Map<String, String>> nos) {
		
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("key", key);
		httpParams.put("funckey", funckey);
		httpParams.put("id", id);
		httpParams.put("type", type);
		httpParams.put("order", order);
		
		httpParams.put("nos", nos);
		
		String functionCode = getFunctionCode(funckey);
		
		return Communicater.communicateCCPServer("coupons/issuelist", HttpMethod.POST, httpParams, getClientInfo(functionCode));
	}
	
	/**
	 * Array variant: several funckeys go in one request, so the caller must supply the function
	 * code explicitly.
	 */
	public TAData getIssueCoupon(String key, String id, String type,
	        String order, List<Map<String, Object>> funckeys, String functionCode) {
	    
	    Map<String, Object> httpParams = new HashMap<String, Object>();
	    httpParams.put("key", key);
	    httpParams.put("id", id);
	    httpParams.put("type", type);
	    httpParams.put("order", order);
	    httpParams.put("funckeys", funckeys);
	    
	    return Communicater.communicateCCPServer("coupons/issuelistarray", HttpMethod.POST, httpParams, getClientInfo(functionCode));
	}
	
	/**
	 * Detail lookup by issue number; shares the coupons/issuedetail endpoint with the (no, seq)
	 * overload below, which identifies the coupon by a different pair of fields.
	 */
	public TAData getIssueCoupon(String key, String issueNo, String functionCode) {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("key", key);
		httpParams.put("issueNo", issueNo);
		
		return Communicater.communicateCCPServer("coupons/issuedetail", HttpMethod.POST, httpParams, getClientInfo(functionCode));
	}
	
	public TAData getIssueCoupon(String key, String no, int seq, String functionCode) {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("key", key);
		httpParams.put("no", no);
		httpParams.put("seq", seq);
		
		return Communicater.communicateCCPServer("coupons/issuedetail", HttpMethod.POST, httpParams, getClientInfo(functionCode));
	}
	
	/**
	 * Lists issued coupons for an explicit set of issue numbers, ordered by the given type and
	 * order.
	 */
	public TAData getIssueCoupon(String key, List<Map<String, String>> issueNos, String type,
		        String order, String functionCode){
		
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("key", key);
		httpParams.put("issueNos", issueNos);
		httpParams.put("type", type);
		httpParams.put("order", order);
		
		return Communicater.communicateCCPServer("coupons/issuelistarray/nos", HttpMethod.POST, httpParams, getClientInfo(functionCode));
	}
	
	/**
	 * Coupon list for a funckey, narrowed to the supplied coupons; the overload below omits
	 * "coupons" and sends only key and funckey.
	 */
	public TAData getCoupon(String key, String funckey, List<Map<String, String>> coupons){
		
        Map<String, Object> httpParams = new HashMap<String, Object>();
		
		httpParams.put("key", key);
		httpParams.put("funckey", funckey);
		
		httpParams.put("coupons", coupons);
				
		String functionCode = getFunctionCode(funckey);
		
		return Communicater.communicateCCPServer("coupons/list", HttpMethod.POST, httpParams, getClientInfo(functionCode));
	}
	
	public TAData getCoupon(String key, String funckey){
		
        Map<String, Object> httpParams = new HashMap<String, Object>();
		
		httpParams.put("key", key);
		httpParams.put("funckey", funckey);
				
		String functionCode = getFunctionCode(funckey);
		
		return Communicater.communicateCCPServer("coupons/list", HttpMethod.POST, httpParams, getClientInfo(functionCode));
	}
	
	/**
	 * The funckey only selects the client info and is not sent in the request body.
	 */
	public TAData getCouponDetail(String key, String issueNo, String funckey) {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("key", key);
		httpParams.put("issueNo", issueNo);
				
		String functionCode = getFunctionCode(funckey);
		
		return Communicater.communicateCCPServer("coupons/detail", HttpMethod.POST, httpParams, getClientInfo(functionCode));
	}
	
	/**
	 * Authenticates a stamp on the CMS server and turns any result code other than "1" into a
	 * ComBizException that carries the server's code and message. params must not be null.
	 */
	public TAData certificateStamp(String key, String functionCode, String funckey, 
			                       TAData params) {
		
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("key", key);	
        httpParams.put("function", functionCode);
		httpParams.put("funckey", funckey);
		
		// An explicit brand wins; otherwise a 17-character merchant id supplies its first 11
		// characters as the brand. Example: merchant "ABCDEFGHIJK123456" gives inputBrand
		// "ABCDEFGHIJK", while a 16-character merchant gives no inputBrand.
		if (StringUtils.isNotBlank(params.getString("brand"))){
		    httpParams.put("inputBrand", params.getString("brand"));
		} else if(StringUtils.isNotBlank(params.getString("merchant")) 
                && StringUtils.length(params.getString("merchant")) == 17){
            httpParams.put("inputBrand", params.getString("merchant").substring(0, 11));
        }
		// The merchant is sent whenever it is present, even when it has already been used to
		// derive the brand.
		if (StringUtils.isNotBlank(params.getString("merchant"))){
		    httpParams.put("inputMerchant", params.getString("merchant"));
		}
		// These fields are copied as they are, including nulls.
		httpParams.put("eq", params.getString("eq"));
		httpParams.put("s", params.getString("s"));
		httpParams.put("p", params.getString("p"));
		httpParams.put("c", params.getString("c"));
		httpParams.put("version", params.getString("version"));       
		httpParams.put("lang", params.getString("lang"));
		
		TAData result = Communicater.communicateCMSServer("stamps/auth", HttpMethod.POST, httpParams, getClientInfo(functionCode));
		
		// A missing resultCd is also treated as a failure, because null never equals "1".
		if (!StringUtils.equals(result.getString("resultCd"), "1")) {
			throw new ComBizException(result.getString("resultCd"), result.getString("resultMsg"));
		}
		
		return result;
	}
	
	/**
	 * Generates a coupon issue number that is unused in the stamp-card coupon issue history: a
	 * random UUID with its 4 hyphens removed and upper-cased, which gives 32 hex characters.
	 */
	public String createCouponIssueNo(){
		
	    String cpnIsuNo = "";
        String tempNo;
        TAData custStampCardCpnIsuHis;
		
        // Retries with a fresh UUID until no history row has that number; a DB failure ends the
        // loop with C999.
        do {
            UUID uuid  = UUID.randomUUID();
            tempNo = StringUtils.upperCase(StringUtils.remove (uuid.toString(), "-"));
            custStampCardCpnIsuHis = null;
            
            try {
                TAData queryParams = new TAData(false);
                queryParams.set("CPN_ISU_NO", tempNo);
                custStampCardCpnIsuHis = dao.select("card.selectCustStampCardCpnIsuHisByCpnIsuNo", queryParams);
            } catch (Exception e) {
                logger.error("An error occurred during DB processing.", e);
                throw new ComBizException("C999");
            }
        } while(custStampCardCpnIsuHis != null);
        
        cpnIsuNo = tempNo;
        return cpnIsuNo;
	}
	
	/**
	 * Issues a coupon through the CCP server's coupons endpoint; the client info is chosen by the
	 * function code derived from funckey.
	 */
	public TAData issueCoupon(String key, String funckey, String coupon, String id, String no) {
        
        Map<String, Object> httpParams = new HashMap<String, Object>();
	    
        httpParams.put("key", key);
        httpParams.put("funckey", funckey);
        httpParams.put("coupon", coupon);
        httpParams.put("id", id);
        httpParams.put("no", no);
        
        String functionCode = getFunctionCode(funckey);
		TAData response = Communicater.communicateCCPServer("coupons", HttpMethod.POST, httpParams, getClientInfo(functionCode));
		
		return response;
	}
	
	/**
	 * Both issueCouponSeq overloads forward to issueCouponBySequence, so the int form is sent as
	 * its decimal string, for example 3 becomes "3".
	 */
	public TAData issueCouponSeq(String key, String funckey, int seq, String id, String no) {
	    return issueCouponBySequence(key, funckey, String.valueOf(seq), id, no);
	}
	
	public TAData issueCouponSeq(String key, String funckey, String seq, String id, String no) {
	    return issueCouponBySequence(key, funckey, seq, id, no);
	}
	
	/**
	 * Shared body for sequence-based issuing; it posts to coupons/seq with the sequence as a
	 * string.
	 */
	private TAData issueCouponBySequence(String key, String funckey, String seq, String id, String no) {
        
        Map<String, Object> httpParams = new HashMap<String, Object>();
        
        httpParams.put("key", key);
        httpParams.put("funckey", funckey);
        httpParams.put("seq", seq);
        httpParams.put("id", id);
        httpParams.put("no", no);
        
        String functionCode = getFunctionCode(funckey);
        TAData response = Communicater.communicateCCPServer("coupons/seq", HttpMethod.POST, httpParams, getClientInfo(functionCode));
        return response;
    }
	
	/**
	 * Cancels one issued coupon, identified by no and seq, through a DELETE on coupons; the
	 * response is discarded.
	 */
	public void cancelCoupon(String key, String no, int seq, String functionCode) {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("key", key);
		httpParams.put("no", no);
		httpParams.put("seq", seq);
		
		Communicater.communicateCCPServer("coupons", HttpMethod.DELETE, httpParams, getClientInfo(functionCode));
	}
	
	/**
	 * Bulk cancel: the list of issue numbers goes in one DELETE to coupons/multiple, with the
	 * function code derived from funckey.
	 */
	public void cancelCoupon(String key, String funckey, List<Map<String, String>> issueNos) {
	    
	    Map<String, Object> httpParams = new HashMap<String, Object>();
	    httpParams.put("key", key);
	    httpParams.put("funckey", funckey);
	    httpParams.put("issueNos", issueNos);
	    
	    String functionCode = getFunctionCode(funckey);
	    Communicater.communicateCCPServer("coupons/multiple", HttpMethod.DELETE, httpParams, getClientInfo(functionCode));
	}
	
	/**
	 * Builds the coupon-use request from params, adding optional fields only when they are
	 * non-blank, and sends the function code both in the body (funcCd) and as the client-info
	 * selector.
	 */
	public TAData useCoupon(TAData params, String functionCode) {
		Map<String, Object> httpParams = new HashMap<String, Object>();
        
        httpParams.put("key",            params.getString("key"));
        httpParams.put("id",             params.getString("id"));
        httpParams.put("issueNo",        params.getString("issueNo"));
        httpParams.put("type",           params.getString("type"));
        httpParams.put("eq",             params.getString("eq"));
        httpParams.put("s",              params.getString("s"));
        httpParams.put("p",              params.getString("p"));
        httpParams.put("c",              params.getString("c"));
        httpParams.put("version",        params.getString("version"));
        
        // Same brand rule as certificateStamp: an explicit brand, otherwise the first 11
        // characters of a 17-character merchant id.
        if (StringUtils.isNotBlank(params.getString("brand"))){
            httpParams.put("brand", params.getString("brand"));
        } else if (StringUtils.isNotBlank(params.getString("merchant")) 
                && StringUtils.length(params.getString("merchant")) == 17){
            httpParams.put("brand", params.getString("merchant").substring(0, 11));
        }
        
        if (StringUtils.isNotBlank(params.getString("merchant"))){
            httpParams.put("merchant", params.getString("merchant"));
        }
        
        // The input key "stamp" is sent under the name "stampNo".
        if (StringUtils.isNotBlank(params.getString("stamp"))){
            httpParams.put("stampNo", params.getString("stamp"));
        }
        
        httpParams.put("lang", params.getString("lang"));
        
		// ht and h2 are left out entirely when blank, rather than sent as null.
		if (StringUtils.isNotBlank(params.getString("ht"))) {
			httpParams.put("ht", params.getString("ht"));
		}
		
		if (StringUtils.isNotBlank(params.getString("h2"))) {
			httpParams.put("h2", params.getString("h2"));
		}
		
		httpParams.put("funcCd", functionCode);
		
		return Communicater.communicateCCPServer("coupons/use", HttpMethod.POST, httpParams, getClientInfo(functionCode));
	}
	
	/**
	 * Reverses a coupon use with a DELETE on the same coupons/use endpoint, sending only key,
	 * issueNo and lang.
	 */
	public TAData useCouponCancel(TAData params, String functionCode) {
		Map<String, Object> httpParams = new HashMap<String, Object>();
        
        httpParams.put("key",            params.getString("key"));
        httpParams.put("issueNo",        params.getString("issueNo"));
        httpParams.put("lang", params.getString("lang"));
		
		return Communicater.communicateCCPServer("coupons/use", HttpMethod.DELETE, httpParams, getClientInfo(functionCode));
	}
	
	/**
	 * The function code is sent in the body as "function" and also selects the client info.
	 */
	public TAData getCouponStatistics(String service, String merchant, String type, String functionCode) {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("service", service);
		httpParams.put("merchant", merchant);
		httpParams.put("function", functionCode);
		httpParams.put("type", type);
		
		TAData result = Communicater.communicateCCPServer("coupons/status", HttpMethod.POST, httpParams, getClientInfo(functionCode));
		
		return result;
	}
	
	/**
	 * Cancels a temporary accumulation; the function code is fixed to "FSC" both in the body and
	 * for client-info lookup, whatever the funckey is.
	 */
	public void temporaryAccumulateCancel(String key, String id, String funckey, int sequence) {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("key", key);
		httpParams.put("id", id);       
		httpParams.put("function", "FSC");
		httpParams.put("funckey", funckey);
		httpParams.put("sequence", sequence);
		
		Communicater.communicateCMSServer("temporaryCancel", HttpMethod.POST, httpParams, getClientInfo("FSC"));
	}
	
	/**
	 * Converts line breaks for HTML display. Example: "a\r\nb" first becomes "a\r<br/>b", and
	 * removing "\r" then gives "a<br/>b". A null input returns "".
	 */
	public String convertSpecialCharacters(String source) {
		
        
        if (source == null){
            return "";
        }
        
        String contents = source;
        
        // "\n" is replaced before "\r" is removed, so a CRLF pair yields exactly one <br/>, while
        // a lone "\r" is simply dropped.
        contents = StringUtils.replace(contents, "\n", "<br/>");
        contents = StringUtils.replace(contents, "\r", "");
        
		return contents;
	}
	
	/**
	 * Records a notification-history row only when the service's hisNoti flag is exactly "Y";
	 * otherwise it returns without touching the DB.
	 */
	public void registNotiHis(TAData service, String divCd, String trxCd, String dataKey) {
		if (!StringUtils.equals(service.getString("hisNoti"), "Y")) {
			return;
		}
		
		try {
			// The sequence number joins the current milliseconds, the service code and the data
			// key's hash. Example: 1000 ms, service "A1" and hash -42 give "1000A1-42". A null
			// dataKey fails here and surfaces as C999.
			String trxSeqNo = System.currentTimeMillis() + service.getString("service") +  dataKey.hashCode();
			TAData notiHis = new TAData(false);
			notiHis.set("TRX_SEQ_NO", trxSeqNo);
			notiHis.set("TRX_DIV_CD", divCd);
			notiHis.set("TRX_CD", trxCd);
			notiHis.set("DATA_KEY", dataKey);
			notiHis.set("SVC_CD", service.getString("service"));
			
			dao.insert("common.insertNotiHis", notiHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}
	
	/**
	 * Writes an accumulation e-mail notification row once the customer's stamp-card accumulation
	 * count in the configured time window reaches the limit. No exception ever leaves this method.
	 */
	public void registAccuEmailNoti(TAData service, String mcntId, String funcCd, String custId, String funcKey, 
									int cardSeqNo, String accuSeqNo, String stampNo) {
		try {
			// The agent id is the first 7 characters of the merchant id; a shorter id is used
			// whole, and null stays null.
			String agtId = StringUtils.substring(mcntId, 0, 7);
			String svcCd = service.getString("service");
			
			TAData emailNotiInfo = null;
			try {
				TAData queryParams = new TAData(false);
				queryParams.set("AGT_ID", agtId);
				queryParams.set("SVC_CD", svcCd);
				queryParams.set("FUNC_CD", funcCd);
				emailNotiInfo = dao.select("common.selectEmailNotiInfoForAccu", queryParams);
			} catch (Exception e) {
				logger.error("An error occurred during DB processing. [" + mcntId + "][" + svcCd + "][" + funcCd + "]", e);
				throw new ComBizException("C999");
			}
			
			// With no notification settings for this agent, service and function, nothing is
			// recorded.
			if (emailNotiInfo == null || emailNotiInfo.isEmpty()) {
				return;
			}
			
			int count = 0;
			try {
				TAData queryParams = new TAData(false);
				queryParams.set("AGT_ID", agtId);
				queryParams.set("SVC_CD", svcCd);
				queryParams.set("CUST_ID", custId);
				queryParams.set("ACCU_MCNT_ID", mcntId);
				queryParams.set("ST_TM", emailNotiInfo.getString("ST_TM"));
				queryParams.set("EN_TM", emailNotiInfo.getString("EN_TM"));
				// LMT_TM is added to the query only when configured, so the count query can tell
				// whether it was set.
				if (StringUtils.isNotBlank(emailNotiInfo.getString("LMT_TM"))) {
					queryParams.set("LMT_TM", emailNotiInfo.getString("LMT_TM"));
				}
				
				// Only "FSC" runs a count; for other function codes count stays 0, so a row is
				// written only if LMT_CNT is 0 or less.
				if (StringUtils.equals(funcCd, "FSC")) {
					count = dao.selectInt("common.selectEmailStampCardAccuCount", queryParams);
				}
			} catch (Exception e) {
				logger.error("An error occurred during DB processing. [" + mcntId + "][" + svcCd + "][" + funcCd + "]", e);
				throw new ComBizException("C999");
			}
			
			// Example: LMT_CNT 5 with 4 accumulations returns early; 5 or more writes a row whose
			// TRX_TIMES is that count.
			if (count < emailNotiInfo.getInt("LMT_CNT")) {
				return;
			}
			
			try {
				// The sequence number is built like registNotiHis, from milliseconds, the service
				// code and the hash of service code + customer id + funckey.
				String dataKey = svcCd + custId + funcKey;
				String notiSeqNo = System.currentTimeMillis() + svcCd + dataKey.hashCode();
				TAData notiHis = new TAData(false);
				notiHis.set("NOTI_SEQ_NO", notiSeqNo);
				notiHis.set("AGT_ID", agtId);
				notiHis.set("SVC_CD", svcCd);
				notiHis.set("FUNC_CD", funcCd);
				notiHis.set("CUST_ID", custId);
				notiHis.set("FUNC_KEY", funcKey);
				notiHis.set("CARD_SEQ_NO", cardSeqNo);
				notiHis.set("ACCU_SEQ_NO", accuSeqNo);
				// Type "1" marks an accumulation notice; the OTP variant below writes "2" with the
				// caller's division code.
				notiHis.set("TRX_TYP_CD", "1");
				notiHis.set("TRX_DIV_CD", "1");
				notiHis.set("TRX_TIMES", count);
				notiHis.set("MCNT_ID", mcntId);
				notiHis.set("STAMP_NO", stampNo);
				
				dao.insert("common.insertEmailNotiHis", notiHis);
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		} catch (ComBizException e) {
			
		} catch (Exception e) {
			// Non-business exceptions are logged here; ComBizExceptions from the inner blocks were
			// already logged before being thrown and are dropped by the empty catch above, so a
			// notification failure never interrupts the caller.
			logger.error("An error occurred during processing.", e);
		}
	}
	
	/**
	 * OTP counterpart of registAccuEmailNoti: it writes a row whenever settings exist, with no
	 * count check, and swallows failures the same way.
	 */
	public void registOTPEmailNoti(TAData service, String mcntId, String funcCd, String custId, String funcKey,
								   String trxDivCd, String mngId, int times) {
	    try {
			String agtId = StringUtils.substring(mcntId, 0, 7);
			String svcCd = service.getString("service");
			
			TAData emailNotiInfo = null;
			try {
				TAData queryParams = new TAData(false);
				queryParams.set("AGT_ID", agtId);
				queryParams.set("SVC_CD", svcCd);
				queryParams.set("FUNC_CD", funcCd);
				emailNotiInfo = dao.select("common.selectEmailNotiInfoForOtp", queryParams);
			} catch (Exception e) {
				logger.error("An error occurred during DB processing. [" + mcntId + "][" + svcCd + "][" + funcCd + "]", e);
				throw new ComBizException("C999");
			}
			
			if (emailNotiInfo == null || emailNotiInfo.isEmpty()) {
				return;
			}
			
			try {
				String dataKey = svcCd + custId + funcKey;
				String notiSeqNo = System.currentTimeMillis() + svcCd + dataKey.hashCode();
				TAData notiHis = new TAData(false);
				notiHis.set("NOTI_SEQ_NO", notiSeqNo);
				notiHis.set("AGT_ID", agtId);
				notiHis.set("SVC_CD", svcCd);
				notiHis.set("FUNC_CD", funcCd);
				notiHis.set("CUST_ID", custId);
				notiHis.set("FUNC_KEY", funcKey);
				// OTP rows have no card or accumulation sequence, so zeros are stored, numeric for
				// the card and the string "0" for the accumulation.
				notiHis.set("CARD_SEQ_NO", 0);
				notiHis.set("ACCU_SEQ_NO", "0");
				notiHis.set("TRX_TYP_CD", "2");
				notiHis.set("TRX_DIV_CD", trxDivCd);
				notiHis.set("TRX_TIMES", times);
				notiHis.set("MCNT_ID", mcntId);
				notiHis.set("MNG_ID", mngId);
				
				dao.insert("common.insertEmailNotiHis", notiHis);
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		} catch (ComBizException e) {
			
		} catch (Exception e) {
			logger.error("An error occurred during processing.", e);
		}
	}
	
	/**
	 * Forwards the stamp authentication to the same stamps/auth endpoint as certificateStamp, but
	 * with temp-flag fields instead of brand/merchant inputs; the result code is not checked, so
	 * the caller must inspect it.
	 */
	public TAData authenticationStamp(String key, String functionCode, String funckey, 
            TAData params){
	    
	    Map<String, Object> httpParams = new HashMap<String, Object>();
	    httpParams.put("key", key);    
	    httpParams.put("function", functionCode);
	    httpParams.put("funckey", funckey);
	    httpParams.put("eq", params.getString("eq"));
	    httpParams.put("s", params.getString("s"));
	    httpParams.put("p", params.getString("p"));
	    httpParams.put("c", params.getString("c"));
	    httpParams.put("version", params.getString("version"));
	    httpParams.put("tempflag", params.getString("tempflag"));
	    httpParams.put("tempno", params.getString("tempno"));
	    httpParams.put("lang", params.getString("lang"));
	    
	    return Communicater.communicateCMSServer("stamps/auth", HttpMethod.POST, httpParams, getClientInfo(functionCode));
	}
	
	/**
	 * Dummy stamp authentication keyed by brand id; the function code is sent as funcCd and also
	 * selects the client info.
	 */
	public TAData authenticationStampDummy(String key, String functionCode, String brndId, 
            TAData params){
	    
	    Map<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("key", key); 
        httpParams.put("brndCd", brndId);
        httpParams.put("funcCd", functionCode);
        httpParams.put("eq", params.getString("eq"));
        httpParams.put("s", params.getString("s"));
        httpParams.put("p", params.getString("p"));
        httpParams.put("c", params.getString("c"));
        httpParams.put("version", params.getString("version"));
        httpParams.put("lang", params.getString("lang"));
        
        return Communicater.communicateCMSServer("stamps/auth/dummy", HttpMethod.POST, httpParams, getClientInfo(functionCode));
	}
	
	/**
	 * funcCd only selects the client info; it is not part of the request body.
	 */
	public TAData transferCoupon(String key, String funcCd, String fromId, String toId, 
			                     List<Map<String, String>> issueNos) {
		
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("key", key);
		httpParams.put("fromId", fromId);
		httpParams.put("toId", toId);
		httpParams.put("issueNos", issueNos);
		
	    return Communicater.communicateCCPServer("coupons/transfer", HttpMethod.POST, httpParams, getClientInfo(funcCd));
	}
	
	/**
	 * These CMM-server calls take a request map and client info already built by the caller,
	 * bypassing the function-code cache.
	 */
	public TAData registBrand(Map<String, Object> httpParams, TAData clientInfo) {
		return Communicater.communicateCMMServer("brands", HttpMethod.POST, httpParams, clientInfo);
	}
	
	public TAData registMerchant(Map<String, Object> httpParams, TAData clientInfo) {
		return Communicater.communicateCMMServer("merchants", HttpMethod.POST, httpParams, clientInfo);
	}
	
	public void registMerchantStamps(Map<String, Object> httpParams, TAData clientInfo) {
		Communicater.communicateCMMServer("merchants/stamps", HttpMethod.POST, httpParams, clientInfo);
	}
	
	public void removeMerchantStamps(Map<String, Object> httpParams, TAData clientInfo) {
		Communicater.communicateCMMServer("merchants/stamps/remove", HttpMethod.POST, httpParams, clientInfo);
	}
	
	public void manageMerchantStamps(Map<String, Object> httpParams, TAData clientInfo) {
		Communicater.communicateCMMServer("merchants/stamps/modify/admin", HttpMethod.POST, httpParams, clientInfo);
	}
	
	public void manageMerchantFunctionStamps(Map<String, Object> httpParams, TAData clientInfo) {
		Communicater.communicateCMMServer("merchants/functions/stamps/modify/admin", HttpMethod.POST, httpParams, clientInfo);
	}
	
	/**
	 * Gateway lookup on the FCM server, always using the "FSC" client info.
	 */
	public TAData getGatewayByUid(String uid) {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("uid", uid);
		 
		return Communicater.communicateFCMServer("gateway/link", HttpMethod.POST, httpParams, getClientInfo("FSC"));
	}
	
	/**
	 * Maps a funckey to the first function code it contains, checked in the order FSC, FSR, FRT,
	 * FCC, FPT, FCS. Example: "XFSRFSC" contains both, but yields "FSC" because FSC is tested
	 * first. A null or unmatched key yields "".
	 */
	public String getFunctionCode(String funcKey) {
		String functionCode = "";
		
		if (StringUtils.indexOf(funcKey, "FSC") > -1) {
			functionCode = "FSC";
		} else if (StringUtils.indexOf(funcKey, "FSR") > -1) {
			functionCode = "FSR";
		} else if (StringUtils.indexOf(funcKey, "FRT") > -1) {
			functionCode = "FRT";
		} else if (StringUtils.indexOf(funcKey, "FCC") > -1) {
			functionCode = "FCC";
		} else if (StringUtils.indexOf(funcKey, "FPT") > -1) {
			functionCode = "FPT";
		} else if (StringUtils.indexOf(funcKey, "FCS") > -1) {
			functionCode = "FCS";
		}
		
		return functionCode;
	}
	
	/**
	 * Public access to the cached per-function client info.
	 */
	public TAData getClientInfoByFunction(String functionCode) {
	    return getClientInfo(functionCode);
	}
	
	
	/**
	 * Lazily created cache of client rows keyed by function code; it is only accessed inside the
	 * synchronized getClientInfo and is never cleared.
	 */
	private Map<String, TAData> clientInfoMap = null;
	
	/**
	 * Synchronized so the lazy creation and the check-then-put below cannot interleave between
	 * request threads.
	 */
	private synchronized TAData getClientInfo(String functionCode) {
		if (clientInfoMap == null) {
			clientInfoMap = new HashMap<String, TAData>();
		}
		
		if (!clientInfoMap.containsKey(functionCode)) {
			TAData clientInfo = null;
			
			try {
				clientInfo = dao.select("common.selectClientInfoByFunction", functionCode);
			} catch (Exception e) {
				logger.error("An error occurred during DB processing. [" + functionCode + "]", e);
				throw new ComBizException("C999");
			}
			
			// Only non-empty rows are cached, so an unknown code returns null and is queried again
			// on every call.
			if (clientInfo != null && !clientInfo.isEmpty()) {
				clientInfoMap.put(functionCode, clientInfo);
			}
		}

		return clientInfoMap.get(functionCode);
	}
	
	/**
	 * Verifies that the agent is registered for the service, throwing ER92 when there is no row;
	 * it returns nothing on success.
	 */
	public void checkAgentServiceInfo(String agentId, String serviceCode) {
		TAData agtSvcInfo = null;
		
		try {
			TAData queryParams = new TAData(false);
			queryParams.set("AGT_ID", agentId);
			queryParams.set("SVC_CD", serviceCode);
			agtSvcInfo = dao.select("common.selectAgentServiceInfo", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing. [" + agentId + "][" + serviceCode + "]", e);
			throw new ComBizException("C999");
		}
		
		if (agtSvcInfo == null || agtSvcInfo.isEmpty()) {
			logger.error("Invalid service. [" + agentId + "][" + serviceCode + "]");
			throw new ComBizException("ER92");
		}
	}
	
	/**
	 * Records a download request by rendering the query that would produce the data, with
	 * parameter values inlined, and storing it with the request metadata; the transaction rolls
	 * back on any exception.
	 */
	@Transactional(rollbackFor={Exception.class})
	public void registDownloadRequest(String queryId, String downloadId, String langCd, TAData params) {
		BoundSql boundSql = null;
		
		try {
			// The DAO returns the bound SQL for queryId, meaning the SQL text with "?"
			// placeholders plus ordered parameter mappings.
			boundSql = dao.getQuery(queryId, params);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		String sql = boundSql.getSql();
		String queryString = sql;
		Object paramObj = boundSql.getParameterObject();
		
		// Inline the parameter values in place of the bound placeholders, in a single pass
		if (paramObj != null) {
			List<ParameterMapping> paramMapping = boundSql.getParameterMappings();
			StringBuilder query = new StringBuilder();
			int start = 0;
			for (ParameterMapping mapping : paramMapping) {
				// Each mapping consumes the next "?" in order; if there are fewer placeholders
				// than mappings, the remaining mappings are ignored.
				int pos = sql.indexOf('?', start);
				if (pos < 0) {
					break;
				}
				query.append(sql, start, pos);
				String propValue = mapping.getProperty();
				// Values present in params are quoted, with embedded single quotes doubled.
				// Example: "a = ? AND b = ?", with a = O'K and b absent, becomes "a = 'O''K' AND b
				// = #{b}".
				if (params.keySet().contains(propValue)) {
					String value = params.getString(propValue);
					query.append("'").append(StringUtils.replace(value, "'", "''")).append("'");
				} else {
					// Properties missing from params are written back as #{name} placeholders
					// instead of values.
					query.append("#{").append(propValue).append("}");
				}
				start = pos + 1;
			}
			// Appends whatever SQL follows the last substituted placeholder.
			query.append(sql.substring(start));
			queryString = query.toString();
		}
		
		if (logger.isInfoEnabled()) {
			logger.info("생성된 Query String = [" + queryString + "]");
		}
		
		// A blank file type defaults to "2".
		String fileType = params.getString("fileType");
		if (StringUtils.isBlank(fileType)) {
			fileType = "2";
		}
		
		try {
			TAData downloadHis = new TAData(false);
			downloadHis.set("DOWNLOAD_ID", downloadId);
			downloadHis.set("REG_ID", params.getString("regId"));
			downloadHis.set("SVC_CD", params.getString("service"));
			// The function code is stored as "FSC" for every download request.
			downloadHis.set("FUNC_CD", "FSC");
			downloadHis.set("FUNC_KEY", params.getString("funckey"));
			downloadHis.set("FILE_DIV_CD", fileType);
			downloadHis.set("QUERY_DATA", queryString);
			downloadHis.set("LANG_CD", langCd);
			// New requests start with status "1" and zero downloads.
			downloadHis.set("PROC_STAT_CD", "1");
			downloadHis.set("DOWNLOAD_CNT", 0);
			
			dao.insert("common.insertDownloadHis", downloadHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}
	
	/**
	 * Counts download-history rows that match params, using the same filter map as
	 * getDownloadList.
	 */
	public int getDownloadCount(TAData params) {
		int cnt = 0;
		
		try {
			cnt = dao.selectInt("common.selectDownloadHisCount", params);	
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		return cnt;
	}
	
	/**
	 * Fetches one page of download history, passing the zero-based start row as "si" and the page
	 * size as "pc"; params is modified in place.
	 */
	public List<TAData> getDownloadList(TAData params, int pageNo, int countPerPage, int totalCount) {
		List<TAData> userInfoList = null;
		
		try {
        	// Example: pageNo 3 with countPerPage 10 gives max 29 and min 20, so rows 20 to 29 are
        	// requested. Only min and countPerPage reach the query.
        	int max = (pageNo * countPerPage) - 1;
            int min = max - (countPerPage - 1);
            if (totalCount < max+1) {
                max = totalCount - 1;
            }
            
            params.set("si", min);
            params.set("pc", countPerPage);
        	
            userInfoList = dao.selectList("common.selectDownloadHisList", params);
        } catch (Exception e) {
        	logger.error("An error occurred during DB processing.", e);
        	throw new ComBizException("C999");
		}
        
        return userInfoList;
	}
	
	/**
	 * Static, so this cache is shared by all instances; it maps each agent id to its list of
	 * permission rows and is never cleared.
	 */
	private static Map<String, Object> agentPermMap = Collections.synchronizedMap(new HashMap<String, Object> ());
	
	/**
	 * Returns true when url exactly equals the PERM_URL of one of the agent's rows; the rows are
	 * loaded from the DB on the first call for an agent and served from agentPermMap afterwards.
	 */
	@SuppressWarnings("unchecked")
    public boolean isPermUrl(String agentId, String url) {
		List<TAData> agentPermUrlList = null;
		boolean first = false;
		
		if (agentPermMap != null && agentPermMap.containsKey(agentId)) {
			agentPermUrlList = (List<TAData>)agentPermMap.get(agentId);
		} else {
			try {
	        	agentPermUrlList = dao.selectList("common.selectClientInfo", agentId);
	        	first = true;
	        } catch (Exception e) {
	        	logger.error("An error occurred during DB processing. [" + agentId + "]", e);
	        	throw new ComBizException("C999");
			}
		}
		
		// Only a freshly queried list is stored, so cached lists are not re-put.
		if (first) {
			agentPermMap.put(agentId, agentPermUrlList);
		}
		
		boolean perm = false;
		// The comparison is exact and case-sensitive; a null url matches only a row whose PERM_URL
		// is null.
		for (TAData row : agentPermUrlList) {
			if (StringUtils.equals(url, row.getString("PERM_URL"))) {
				perm = true;
				break;
			}
		}
		
		return perm;
	}
	
	/**
	 * Lists the terms for a service and funckey, with the customer id passed to the query.
	 */
	public List<TAData> getTerms(String svcCd, String funcKey, String custId) {
		TAData queryParams = new TAData(false);
		queryParams.set("SVC_CD", svcCd);
		queryParams.set("FUNC_KEY", funcKey);
		queryParams.set("CUST_ID", custId);
		
		List<TAData> termsList = null;
		
		try {
			termsList = dao.selectList("common.selectFuncTermsList", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing. [" + svcCd + "][" + funcKey + "][" + custId + "]", e);
			throw new ComBizException("C999");
		}
		
		return termsList;
	}
	
	/**
	 * Stores the customer's agreement for each term in params "list" within one transaction, so
	 * one invalid term rolls back every row written before it.
	 */
	@Transactional(rollbackFor={Exception.class})
	public void agreeTerms(TAData params) {
		
		@SuppressWarnings("unchecked")
        List<TAData> termsList = (List<TAData>)params.getObject("list");
		
		try {
			// A missing "list" makes this loop throw, and that is reported as C999.
			for (TAData info : termsList) {
				int termsNo = info.getInt("termsNo");
				
				TAData funcTermsInfo = dao.select("common.selectFuncTermsInfo", termsNo);
				// An unknown terms number fails the whole call with T001.
				if (funcTermsInfo == null || funcTermsInfo.isEmpty()) {
					logger.error("약관 정보가 없습니다. [" + termsNo + "]");
					throw new ComBizException("T001");
				}
				
				String agreeYn = info.getString("agreeYn");
				// Terms of type "10" must be agreed with "Y"; otherwise the call fails with T002.
				// Other types accept any agreeYn value.
				if (StringUtils.equals(funcTermsInfo.getString("TERMS_TYP_CD"), "10") 
						&& !StringUtils.equals(agreeYn, "Y")) {
					logger.error("필수 약관은 동의해야 합니다. [" + funcTermsInfo.getString("TERMS_CD") + "]");
					throw new ComBizException("T002");
				}
				
				TAData termsAgreeHis = new TAData(false);
				termsAgreeHis.set("SVC_CD", params.getString("service"));
				termsAgreeHis.set("FUNC_KEY", params.getString("funcKey"));
				termsAgreeHis.set("CUST_ID", params.getString("id"));
				termsAgreeHis.set("TERMS_CD", funcTermsInfo.getString("TERMS_CD"));
				termsAgreeHis.set("TERMS_NO", termsNo);
				termsAgreeHis.set("AGREE_YN", agreeYn);
				
				// Each agreement is written both to the current-agreement table and to its
				// modification history.
				dao.insert("common.insertFuncTermsAgreeHis", termsAgreeHis);
				dao.insert("common.insertFuncTermsAgreeModHis", termsAgreeHis);
			}
		} catch (ComBizException e) {
			// Rethrown unchanged so that T001/T002 reach the caller instead of being replaced by
			// C999.
			throw e;
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}
	
	/**
	 * Returns the customer's current agreement row for one terms code, or whatever the DAO returns
	 * when there is none.
	 */
	public TAData getTermsAgreeHis(String svcCd, String funcKey, String custId, String termsCd) {
		TAData queryParams = new TAData(false);
		queryParams.set("SVC_CD", svcCd);
		queryParams.set("FUNC_KEY", funcKey);
		queryParams.set("CUST_ID", custId);
		queryParams.set("TERMS_CD", termsCd);
		
		TAData termsAgreeHis = null;
		
		try {
			termsAgreeHis = dao.select("common.selectFuncTermsAgreeHis", queryParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing. [" + svcCd + "][" + funcKey + "][" + custId + "]", e);
			throw new ComBizException("C999");
		}
		
		return termsAgreeHis;
	}
	
	/**
	 * Retracts an agreement inside one transaction: the current row is deleted, then the matching
	 * modification-history row is read and updated.
	 */
	@Transactional(rollbackFor={Exception.class})
	public void retractTerms(TAData termsAgreeHis) {
		
		try {
			dao.delete("common.deleteFuncTermsAgreeHis", termsAgreeHis);
			// The history row is selected with the same key map that was used for the delete, and
			// is then passed unchanged to the update.
			TAData termsAgreeModHis = dao.select("common.selectFuncTermsAgreeModHis", termsAgreeHis);
			dao.update("common.updateFuncTermsAgreeModHis", termsAgreeModHis);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}
	
}
