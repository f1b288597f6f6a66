/*
 * Handles POST /fcm/stamp/auth. It resolves the caller's service from the key for "FCM",
 * authenticates the stamp through CommonService, and stops with a ComBizException unless the
 * result code is "1". On success it fills the Model with brand, merchant and stamp values, a
 * filtered list of functions, and the temporary number and accumulation count.
 */
package com.sytadex.biz.fcm;

import com.sytadex.biz.common.CommonService;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.resolver.RequestParams;
import com.sytadex.common.util.TAData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/fcm/stamp")
public class StampController {

	private static final Logger logger = LoggerFactory.getLogger(StampController.class);
			
    @Autowired
    CommonService commonService;
    

    /**
     * 가맹점 스탬프 카드 인증.
     * @param params
     * @param model
     */
    @RequestMapping(value = "/auth", method = RequestMethod.POST)
    public void auth(@RequestParams TAData params, Model model) {
    	String key = params.getString("key");
		
    	TAData service = commonService.checkService(key, "FCM");
    	
    	// The resolved service code is written into params before authenticationStamp, so that
    	// call receives it alongside the request fields.
    	params.set("service", service.getString("service"));
    	
    	TAData authentication = commonService.authenticationStamp(key, "FCM", "main", params);
    	
    	// Any resultCd other than "1", including a missing one, ends the request with the code and
    	// message returned by authentication.
    	if(! StringUtils.equals(authentication.getString("resultCd"), "1")) {
			logger.error("일치하는 도장이 없습니다. service : ["+service.getString("service")+"] resultCd : ["+authentication.getString("resultCd")+"]");
			throw new ComBizException(authentication.getString("resultCd"), authentication.getString("resultMsg"));
		}
    	
    	model.addAttribute("brand", authentication.getString("brand"));
    	model.addAttribute("merchant", authentication.getString("merchant"));
    	model.addAttribute("stamp", authentication.getString("stamp"));
    	
    	List<TAData> functions = (ArrayList)authentication.get("functions");
  		  
    	List<Map<String, Object> > resFunctions = new ArrayList<Map<String, Object> >();
    			 
    	if(functions!=null && functions.size() > 0) {
    		 
    		for (TAData info : functions)
        	{
        			// Only function codes starting with "F" are kept. StringUtils.startsWith
        			// returns false for null, so entries without a function code are dropped.
        			if(StringUtils.startsWith(info.getString("function"),"F")) { // F로 시작하는 기능만 전달
        				TAData row = new TAData();
        	     
        				row.set("function", info.getString("function"));
        				row.set("key", info.getString("key"));
        				row.set("name", info.getString("name"));
        	    
        				// Each kept entry is sent to the model as a plain Map holding only
        				// function, key and name.
        				resFunctions.add(row.toMap());
        			}
        	}
    		 
    	}
    	
    	// This attribute is always set, and holds an empty list when no function matched.
    	model.addAttribute("functions", resFunctions);
    	model.addAttribute("tempno", authentication.getString("tempno"));
    	model.addAttribute("tempAccuCnt", authentication.getString("tempAccuCnt"));
    	
    }
}
