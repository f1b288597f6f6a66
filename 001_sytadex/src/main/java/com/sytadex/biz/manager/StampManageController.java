/*
 * Serves the stamp management screens. Each handler with a body first resolves the posted token
 * through ManagerService.getToken, which also refreshes it, and stops with MG01 when the token is
 * missing or empty. The token's ID then scopes the list, detail, registration and removal calls
 * that ManagerService forwards to the CMS server. The handlers return void, so Spring picks the
 * view from the request path, and the page reads whatever is put in the model.
 */
package com.sytadex.biz.manager;

import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.resolver.RequestParams;
import com.sytadex.common.util.TAData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller 
@RequestMapping(value="/mng/stamp")
public class StampManageController {

	private static final Logger logger = LoggerFactory.getLogger(StampManageController.class);
	
	@Autowired
	ManagerService managerService; 
	
	@Resource(name ="config")
	Properties properties; 
	
	/**
	 * 사용자의 스탬프 정보를 조회한다.
	 * 
	 */
    @RequestMapping(value = "/stamp", method=RequestMethod.POST)
    public void stamp(@RequestParams TAData params, Model model) {
    	
		TAData tokenInfo = managerService.getToken(params.getString("token"));		
		if( tokenInfo == null || tokenInfo.isEmpty()) {
			logger.info("Session has either failed or expired.");
			throw new ComBizException("MG01");
		}		
		if(logger.isInfoEnabled()) logger.info("tokenInfo : [ID="+tokenInfo.getString("ID")+"]");
		
		// The reply must carry a stamps entry holding a list of TAData rows, because the cast
		// below assumes that type.
		TAData stamp = managerService.getStampList(tokenInfo.getString("ID"));
		
		@SuppressWarnings("unchecked")
		List<TAData> stamps = (ArrayList<TAData>)stamp.get("stamps");
		
		List<Map<String,Object>> resStamps = new ArrayList<Map<String,Object>>();
		for(TAData info : stamps){
			// Stamps with status "9" are left out; the rest are reduced to stampno and regDate.
			if(StringUtils.equals(info.getString("status"), "9")) continue;
			TAData row = new TAData(); 
			row.set("stampno", info.getString("stampno"));
			row.set("regDate", info.getString("regDate"));
			// toMap turns each row into a plain map for the view.
			resStamps.add(row.toMap());
		}
		
		model.addAttribute("stamps", resStamps);
		
		return;
    }
    
    /**
     * 스탬프를 확인한다. 
     * 
     */
    @RequestMapping(value = "/stamp_check", method=RequestMethod.POST)
	public void stamp_check(@RequestParams TAData params, Model model) {
    	
    }
    
    /**
     * 스탬프 상세 정보를 조회한다. 
     */
    @RequestMapping(value = "/stamp_select", method=RequestMethod.POST)
	public void stamp_select(@RequestParams TAData params, Model model) {
		TAData tokenInfo = managerService.getToken(params.getString("token"));		
		if( tokenInfo == null || tokenInfo.isEmpty()) {
			logger.info("Session has either failed or expired.");
			throw new ComBizException("MG01");
		}		
		if(logger.isInfoEnabled()) logger.info("tokenInfo : [ID="+tokenInfo.getString("ID")+"]");
    	
		// stampno comes from the request, but the lookup is also scoped to the token's ID.
		TAData stamp = managerService.getStamp(tokenInfo.getString("ID"), params.getString("stampno"));

		model.addAttribute("stampno", stamp.getString("stampno"));
		model.addAttribute("regDate", stamp.getString("regDate"));
		model.addAttribute("status", stamp.getString("status"));
		
		return;
    }
    
    /**
     * 스탬프 등록 화면 정보를 설정한다.
     */
    @RequestMapping(value = "/stamp_regist", method=RequestMethod.POST)
    public void stamp_regist(@RequestParams TAData params, Model model) {
    	
		TAData tokenInfo = managerService.getToken(params.getString("token"));		
		if( tokenInfo == null || tokenInfo.isEmpty()) {
			logger.info("Session has either failed or expired.");
			throw new ComBizException("MG01");
		}		
		if(logger.isInfoEnabled()) logger.info("tokenInfo : [ID="+tokenInfo.getString("ID")+"]");  
    
		// For system.type "R" the prefix is "p:", otherwise "d:"; for example ID "user1" and
		// stampno "S01" give "mid:p:user1:S01".
		String apikey = "mid:"+ (StringUtils.equals(properties.getProperty("system.type"), "R")?"p:":"d:") + tokenInfo.getString("ID") +":"+params.getString("stampno");
		
		model.addAttribute("apikey", apikey);
		model.addAttribute("stampno", params.getString("stampno"));
		
		return;
    }
    
    /**
     * 스탬프를 등록한다.
     * 
     * @param params
     * @param model
     */
    @RequestMapping(value = "/stamp_insert", method=RequestMethod.POST)
    public void stamp_insert(@RequestParams TAData params, Model model) {
		TAData tokenInfo = managerService.getToken(params.getString("token"));		
		if( tokenInfo == null || tokenInfo.isEmpty()) {
			logger.info("Session has either failed or expired.");
			throw new ComBizException("MG01");
		}		
		if(logger.isInfoEnabled()) logger.info("tokenInfo : [ID="+tokenInfo.getString("ID")+"]");  
    
		// s, p and c must split on "&" into the same number of pieces, because entries are paired
		// by position; StringUtils.split treats adjacent separators as one.
		String[] s_arr = StringUtils.split(params.getString("s"), "&");
		String[] p_arr = StringUtils.split(params.getString("p"), "&");
		String[] c_arr = StringUtils.split(params.getString("c"), "&");
		
		List<Map<String, Object>> authdata = new ArrayList<>(); 
		// For example, s="a&b", p="1&2" and c="x&y" give two rows, {s:a, p:1, c:x} and {s:b, p:2,
		// c:y}.
		for(int i=0; i<s_arr.length; i++){
			TAData row = new TAData(); 
			row.set("s", s_arr[i]);
			row.set("p", p_arr[i]);
			row.set("c", c_arr[i]);
			authdata.add(row.toMap());
		}
		
		// version, eq and stampno pass straight from the request, and nothing is put in the model.
		managerService.registStamp(tokenInfo.getString("ID"), params.getString("version"), params.getString("eq"), authdata, params.getString("stampno"));
		
    }
    
    /**
     * 삭제할 스탬프 목록을 조회한다.
     * @param params
     * @param model
     */
    @RequestMapping(value = "/stamp_remove", method=RequestMethod.POST)
    public void stamp_remove(@RequestParams TAData params, Model model) {
		TAData tokenInfo = managerService.getToken(params.getString("token"));		
		if( tokenInfo == null || tokenInfo.isEmpty()) {
			logger.info("Session has either failed or expired.");
			throw new ComBizException("MG01");
		}		
		if(logger.isInfoEnabled()) logger.info("tokenInfo : [ID="+tokenInfo.getString("ID")+"]");
		
		// Uses the same filtering as stamp, so the removal screen lists the same stamps as the
		// main screen.
		TAData stamp = managerService.getStampList(tokenInfo.getString("ID"));
		
		@SuppressWarnings("unchecked")
		List<TAData> stamps = (ArrayList<TAData>)stamp.get("stamps");
		
		List<Map<String,Object>> resStamps = new ArrayList<Map<String,Object>>();
		for(TAData info : stamps){
			if(StringUtils.equals(info.getString("status"), "9")) continue;
			TAData row = new TAData(); 
			row.set("stampno", info.getString("stampno"));
			row.set("regDate", info.getString("regDate"));
			resStamps.add(row.toMap());
		}
		
		model.addAttribute("stamps", resStamps);
		
		return;
    }
    
    /**
     * 스탬프 등록을 삭제한다.
     */
    @RequestMapping(value = "/stamp_delete", method=RequestMethod.POST)
    public void stamp_delete(@RequestParams TAData params, Model model) {
		TAData tokenInfo = managerService.getToken(params.getString("token"));		
		if( tokenInfo == null || tokenInfo.isEmpty()) {
			logger.info("Session has either failed or expired.");
			throw new ComBizException("MG01");
		}		
		if(logger.isInfoEnabled()) logger.info("tokenInfo : [ID="+tokenInfo.getString("ID")+"]");
		
		// Removal is scoped to the token's ID together with the posted stampno.
		managerService.removeStamp(tokenInfo.getString("ID"), params.getString("stampno"));
    }
}
