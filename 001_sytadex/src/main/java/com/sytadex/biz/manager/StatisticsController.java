/*
 * Builds the statistics page for a logged-in account. After the token check, it loads the account
 * from the CMS server, copies its fields into the model and chooses the statistics URL from
 * funcCd. Four fixed codes map to configured URLs; any other code falls back to the external
 * service registered for the account's brand.
 */
package com.sytadex.biz.manager;

import com.sytadex.common.resolver.RequestParams;
import com.sytadex.common.util.TAData;

import java.util.Properties;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller 
@RequestMapping(value="/mng/statistics")
public class StatisticsController {

	private static final Logger logger = LoggerFactory.getLogger(StatisticsController.class);
	
	@Autowired
	ManagerService managerService; 
	
	@Autowired
	MainService mainService;
	
	@Resource(name ="config")
	Properties properties; 
	
    @RequestMapping(value = "/statistics")
    public String statistics(@RequestParams TAData params, Model model) {
    	
		TAData tokenInfo = managerService.getToken(params.getString("token"));		
		// Unlike the stamp and marketing handlers, an invalid token returns the login view instead
		// of throwing MG01.
		if( tokenInfo == null || tokenInfo.isEmpty()) {
			logger.info("Session has either failed or expired.");
			return "mng/login/login";
		}		
		if(logger.isInfoEnabled()) logger.info("tokenInfo : [ID="+tokenInfo.getString("ID")+"]");
		
		TAData account = managerService.getAccount(tokenInfo.getString("ID"));

		model.addAttribute("id", tokenInfo.getString("ID"));
		model.addAttribute("type", account.getString("type"));
		model.addAttribute("regDate", account.getString("regDate"));
		model.addAttribute("brand", account.getString("brand"));
		model.addAttribute("merchant", account.getString("merchant"));
		model.addAttribute("name", account.getString("name"));
		
		String url="";
		// For example, funcCd "FSR" uses statistics.fsr.url, while a code such as "ABC", or none
		// at all, goes to the brand lookup below.
		if(StringUtils.equals(params.getString("funcCd"), "FSC")){
			url = properties.getProperty("statistics.fsc.url");
		}else if(StringUtils.equals(params.getString("funcCd"), "FSR")){
			url = properties.getProperty("statistics.fsr.url");
		}else if(StringUtils.equals(params.getString("funcCd"), "FRT")){
			url = properties.getProperty("statistics.frt.url");
		}else if(StringUtils.equals(params.getString("funcCd"), "FCC")){
			url = properties.getProperty("statistics.fcc.url");
		}else{ //외부서비스 통계
			TAData extSvcInfo = mainService.getExternalServiceInfoByBrand(account.getString("brand")); 
			// When the brand has no external service, or the lookup returns an empty row, url
			// stays "".
			if(extSvcInfo != null && !extSvcInfo.isEmpty()) {
				url = extSvcInfo.getString("STATISTIC_URL");
			}
		}
		model.addAttribute("url", url);
		// service is passed through from the request unchanged, and integration comes from the
		// account.
		model.addAttribute("service", params.getString("service"));
		model.addAttribute("integration", account.getString("integration"));
		
		return "mng/statistics/statistics";
    }
}
