/*
 * Prepares the marketing page. It validates the session token and confirms the account on the CMS
 * server. It then asks the service at marketing.url for a link for that account and puts the
 * account id and the link in the model.
 */
package com.sytadex.biz.manager;

import com.sytadex.biz.common.CommonService;
import com.sytadex.common.communicate.Communicater;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.resolver.RequestParams;
import com.sytadex.common.util.TAData;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller 
@RequestMapping(value="/mng/marketing")
public class MarketingController {

	private static final Logger logger = LoggerFactory.getLogger(MarketingController.class);
	
	@Autowired
	ManagerService managerService; 
	
	@Autowired
	CommonService commonService; 
	
	@Resource(name ="config")
	Properties properties; 
	
	
    @RequestMapping(value = "/marketing")
    public void marketing(@RequestParams TAData params, Model model) {
    	
		// getToken also refreshes the token row; a missing or empty result stops the request with
		// business error MG01.
		TAData tokenInfo = managerService.getToken(params.getString("token"));		
		if( tokenInfo == null || tokenInfo.isEmpty()) {
			logger.info("Session has either failed or expired.");
			throw new ComBizException("MG01");
		}		
		if(logger.isInfoEnabled()) logger.info("tokenInfo : [ID="+tokenInfo.getString("ID")+"]");
		
		TAData account = managerService.getAccount(tokenInfo.getString("ID"));
		// When no account is returned, the page renders without id or url.
		if(account == null ){
			return;
		}
		
		String linkUrl = properties.getProperty("marketing.url");
		
		TAData result = null; 
		try {
			Map<String, Object> httpParams = new HashMap<>();
			httpParams.put("acntId", tokenInfo.getString("ID"));
			
			// communicateServer takes the full URL from config rather than a CMS path, and the
			// account is sent as acntId.
			result = Communicater.communicateServer(linkUrl, HttpMethod.POST, httpParams, commonService.getClientInfoByFunction("MNG"));
			
		} catch (Exception e) {
			logger.error("", e);
			// Any failure reaching the marketing service is logged, and the view renders without
			// model attributes.
			return; 
		}
		
		model.addAttribute("id", tokenInfo.getString("ID"));
		model.addAttribute("url", result.getString("url"));
    }
}
