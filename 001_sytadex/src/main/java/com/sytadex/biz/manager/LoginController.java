/*
 * Spring MVC controller under /mng that serves the manager login pages and handles password login,
 * token auto-login, logout, password-reset mail and setup, and a stamp login reached through an
 * external link. The login-page handlers store a chosen locale in the HTTP session through
 * setLanguage. loginProcess and autoLogin later read that locale's language code and pass it to
 * ManagerService. Each successful login puts a token from generateToken into the model: type "L"
 * for password and auto login, "S" for stamp login. The stamp flow rejects bad input or a failed
 * stamp check by throwing ComBizException with a result code.
 */
package com.sytadex.biz.manager;

import com.sytadex.biz.common.CommonService;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.resolver.RequestParams;
import com.sytadex.common.util.TAData;

import java.util.Locale;
import java.util.Properties;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;

/**
 * @Class Name : LoginController.java
 * @Description : 사용자 로그인 컨트롤러
 */

@Controller
@RequestMapping(value="/mng")
public class LoginController {

	private static final Logger logger = LoggerFactory.getLogger(LoginController.class);
	
	@Autowired
	ManagerService managerService;	
	
	@Autowired
	CommonService commonService;	
	
	/**
	 * Configuration properties bean, read here only for "system.region" in verifyToken.
	 */
	@Resource(name = "config")
	Properties prop;
	
	 /**
	  * 로그인화면 호출
	  * @param params
	  * @param request
	  * @param model
	  * @return
	  */
	@RequestMapping(value="/login")
	public String login(@RequestParams TAData params, HttpServletRequest request, Model model) {
		
		// If lang is missing or not a recognised code, setLanguage leaves any locale already in
		// the session unchanged.
		setLanguage(request,params.getString("lang"));
	  
		return "/mng/login/login";
	}
	
	/**
	  * 로그인화면 호출
	  * @param params
	  * @param request
	  * @param model
	  * @return
	  */
	@RequestMapping(value="/login/login")
	public String login2(@RequestParams TAData params, HttpServletRequest request, Model model) {
	
		setLanguage(request,params.getString("lang"));
		
		return "/mng/login/login";
	}
	
	/**
	  * 로그인화면 호출
	  * @param lang
	  * @param request
	  * @param model
	  * @return
	  */
	@RequestMapping(value="/login/{lang}", method=RequestMethod.GET)
	public String login3(@PathVariable("lang") String lang, HttpServletRequest request, Model model) {
	
		setLanguage(request,lang);
		// Only this page handler also passes the language code to the view.
		model.addAttribute("lang", lang);
		return "/mng/login/login";
	}
	
	/**
	  * 로그인화면 호출(데모)
	  * @param params
	  * @param request
	  * @param model
	  */
	@RequestMapping(value="/login/login_demo")
	public void login_demo(@RequestParams TAData params, HttpServletRequest request, Model model) {
		// With a void return, Spring derives the view name from the request path.
		setLanguage(request,params.getString("lang"));
		
	}
	
	/**
	 * 사용자가 선택한 언어를 설정
	 * @param request
	 * @param paramLang
	 */
	private void setLanguage(HttpServletRequest request, String paramLang) {

		// getSession() creates a session when none exists, so every call opens a session, even
		// when no locale is stored.
		HttpSession session = request.getSession();

		if (StringUtils.isNotEmpty(paramLang)) {
			
			Locale locales = null;
			
			// Matching is exact and case-sensitive, so "KO" or "zh-CN" hit no branch. Both "cn"
			// and "zh_CN" map to simplified Chinese, and both "zh" and "zh_TW" map to traditional
			// Chinese.
			if (StringUtils.equals(paramLang, "ko")) {
				locales = Locale.KOREAN;
			} else if (StringUtils.equals(paramLang, "ja")) {
				locales = Locale.JAPAN;
			}  else if (StringUtils.equals(paramLang, "cn") || StringUtils.equals(paramLang, "zh_CN")) {
				locales = Locale.SIMPLIFIED_CHINESE;
			} else if (StringUtils.equals(paramLang, "zh") || StringUtils.equals(paramLang, "zh_TW")) {
				locales = Locale.TRADITIONAL_CHINESE;			
			} else if (StringUtils.equals(paramLang, "en") ) {		
				locales = Locale.ENGLISH;
			} else if (StringUtils.equals(paramLang, "in") ) {			
				// Built by hand with language "in" and country "IN", since no Locale constant is
				// used for this code.
				locales = new Locale("in","IN");
			}

			if(locales != null)
			{					
				// SessionLocaleResolver reads this attribute, so later requests in the same
				// session resolve to this locale.
				session.setAttribute(SessionLocaleResolver.LOCALE_SESSION_ATTRIBUTE_NAME, locales);
			}
		}
	}	
	
	/**
	 * 아이디/패스워드에 따른 로그인 처리
	 * @param params
	 * @param request
	 * @param model
	 */
	@RequestMapping(value="/login/loginProcess", method=RequestMethod.POST)
	public void loginProcess(@RequestParams TAData params, HttpServletRequest request, Model model) {
		
		HttpSession session = request.getSession();
	
		String lang = "";
		// Reads the locale stored by setLanguage. Example: after /mng/login/ja the stored
		// Locale.JAPAN gives "ja", and after "cn" the simplified Chinese locale gives "zh". With
		// no stored locale, lang stays "".
		Object obj = session.getAttribute(SessionLocaleResolver.LOCALE_SESSION_ATTRIBUTE_NAME);
	    
		if(obj != null) {
	    	Locale locales = (Locale)obj;
	    	lang = locales.getLanguage();
	    }
		
		// The auto flag is passed through to the service alongside the credentials. The returned
		// account is used without a null check.
		TAData account = managerService.checkAccount(params.getString("id"), params.getString("pwd"), params.getString("auto"), lang);
	
		// Sets "id" to the submitted id, so the debug log and token generation below use that
		// value.
		account.set("id", params.getString("id"));
		
		if(logger.isDebugEnabled())
		{
			// 계정 정보에는 자동로그인 토큰이 포함되므로 아이디만 기록
			logger.debug("login account : " + account.getString("id"));
		} 
		
		// The third argument "L" marks a token issued by the login flows, as opposed to "S" in
		// stampProcess.
		String sessionToken = managerService.generateToken(account.getString("id"), account.getString("merchant"), "L");

		model.addAttribute("sessionToken", sessionToken);
		
		// The auto-login token is exposed only when auto is exactly "yes"; any other value,
		// including "Yes", skips it.
		if(StringUtils.equals(params.getString("auto"), "yes"))
		{
			model.addAttribute("autoLoginToken", account.getString("token"));
		}
	}
	
	
	/**
	 * 자동로그인 처리
	 * @param params
	 * @param request
	 * @param model
	 */
	@RequestMapping(value="/login/autoLogin", method=RequestMethod.POST)
	public void autoLogin(@RequestParams TAData params, HttpServletRequest request, Model model) {
		
		HttpSession session = request.getSession();
		
		String lang = "";
		Object obj = session.getAttribute(SessionLocaleResolver.LOCALE_SESSION_ATTRIBUTE_NAME);
	    
		if(obj != null) {
	    	Locale locales = (Locale)obj;
	    	lang = locales.getLanguage();
	    }		
		
		// The account is resolved from the stored auto-login token rather than from credentials,
		// using the same session language lookup as loginProcess.
		TAData account = managerService.checkAccountForAutoLogin(params.getString("autoToken"), lang);
	
		if(logger.isDebugEnabled())
		{
			logger.debug("login account : " + account);
		} 
		
		String sessionToken = managerService.generateToken(account.getString("id"), account.getString("merchant"), "L");

		model.addAttribute("sessionToken", sessionToken);
	
	}
	
	/**
	 * 로그아웃 처리
	 * @param params
	 * @param model
	 * @param session
	 * @return
	 */
	@RequestMapping(value="/login/logout" )
	public String logout(@RequestParams TAData params, Model model, HttpSession session) {

		// Invalidating the session also drops the stored locale, so the next login page uses the
		// default unless a lang value is given.
		session.invalidate();
		
		return "/mng/login/login";
	}
	
	/**
	 * 비밀번호 재설정화면 호출
	 * @param params
	 * @param model
	 */
	@RequestMapping(value="/login/reset", method=RequestMethod.POST )
	public void reset(@RequestParams TAData params, Model model) {
		
	}
	
	/**
	 * 등록된 메일로 비밀번호 재설정 메일을 보냄
	 * @param params
	 * @param model
	 */
	@RequestMapping(value="/login/reset_sendMail", method=RequestMethod.POST )
	public void reset_sendMail(@RequestParams TAData params, Model model) {
		
		// Only the submitted id is passed; the service decides where the reset mail goes.
		managerService.sendAuthMail( params.getString("id"));

	}
	
	/**
	 * 비밀번호 재설정 확인(링크확인) 페이지 호출
	 * @param params
	 * @param model
	 */
	@RequestMapping(value="/login/reset_password", method=RequestMethod.GET )
	public void reset_password(@RequestParams TAData params, Model model) {
		
	}
	
	/**
	 * 메일발송을 확인하고 비밀번호를 재설정함
	 * @param params
	 * @param model
	 */
	@RequestMapping(value="/login/reset_passwordSetup", method=RequestMethod.POST )
	public void reset_passwordSetup(@RequestParams TAData params, Model model) {
		
		// Pairs the new password with the sendSeq request value so the service can tie the change
		// to a reset request.
		managerService.changePassword(params.getString("pwd"), params.getString("sendSeq") );

	}
	
	/**
	 * 외부링크일 경우 저장된 브랜드 정보를 확인하여 도장 화면 호출
	 * @param key
	 * @param request
	 * @param model
	 * @return
	 */
	@RequestMapping(value="/slogin/{key}", method=RequestMethod.GET)
	public String verifyToken(@PathVariable("key") String key
            , HttpServletRequest request, Model model
            ) {
		
		// The path key is the manager unique key used to look up brand data.
		TAData brandInfo = managerService.getBrndInfoByMngUnqKey(key);
		
		if(brandInfo == null || brandInfo.isEmpty())
		{
			logger.error("No brand information" );
			// The failure view lives under /mng/login, while the success view lives under
			// /mng/slogin.
			return "/mng/login/stamp";
		}
		else
		{
			model.addAttribute("service", brandInfo.getString("SVC_KEY"));
			model.addAttribute("brand", brandInfo.getString("BRND_ID"));			
			model.addAttribute("brandName", brandInfo.getString("BRND_NM"));
			// Region comes from configuration, not from the brand record.
			model.addAttribute("region", prop.getProperty("system.region"));
			
			return "/mng/slogin/stamp";
		}
	}


	/**
	 * 도장정보를 이용하여 세션정보 생성
	 * @param params
	 * @param request
	 * @param model
	 */
	@RequestMapping(value="/slogin/stampProcess", method=RequestMethod.POST)
	public void stampProcess(@RequestParams TAData params, HttpServletRequest request, Model model) {
		    

		String key = params.getString("key");
		
		// trimToEmpty before isEmpty makes null, "" and whitespace-only values all count as
		// missing.
		if (StringUtils.isEmpty(StringUtils.trimToEmpty(key))) {
			logger.error("key is empty");
			throw new ComBizException("ER92");
		}
		
		String brndId = params.getString("brndId");
		if (StringUtils.isEmpty(StringUtils.trimToEmpty(brndId))) {
			logger.error("brndId is empty");
			throw new ComBizException("ER92");
		}
		
		// All four of s, p, c and version are required. Each is trimmed, so a blank value is
		// rejected with ER92 below.
		String s = StringUtils.trimToEmpty(params.getString("s"));
		String p = StringUtils.trimToEmpty(params.getString("p"));
		String c = StringUtils.trimToEmpty(params.getString("c"));
		String v = StringUtils.trimToEmpty(params.getString("version"));

		if (StringUtils.isEmpty(s) 
				|| StringUtils.isEmpty(p) 
				|| StringUtils.isEmpty(c) 
				|| StringUtils.isEmpty(v)) {
			logger.error("s,p,c,version parameter is empty");
			throw new ComBizException("ER92");
		}
			
		// Passes "MNG" together with the full parameter set, so the service can read s, p, c and
		// version from params.
		TAData authentication = commonService.authenticationStampDummy(key, "MNG", brndId, params);
		
		// Only a resultCd of exactly "1" counts as success; any other code is rethrown together
		// with the service's result message.
		if (!StringUtils.equals( authentication.getString("resultCd"), "1")) {
			logger.error("일치하는 도장이 없습니다. service : [" + key + "]" 
							+ " resultCd : " + "[" +authentication.getString("resultCd") + "]");

			throw new ComBizException(authentication.getString("resultCd"), authentication.getString("resultMsg"));                              
		}
							
		// The merchant id from the stamp check drives both the account lookup and the merchant
		// part of the token.
		String mcntId = authentication.getString("merchant");
		
		TAData account = managerService.getUserInfoByLinkInfo(mcntId);
		
		if(account == null || account.isEmpty())
		{
			logger.error("account is empty");
			throw new ComBizException("MG08");
		}
		else
		{
			// Reads the upper-case "USER_ID" key from the account record, unlike the lower-case
			// "id" used in the password flow, and issues a token of type "S".
			String sessionToken = managerService.generateToken(account.getString("USER_ID"), mcntId, "S");
	
			model.addAttribute("sessionToken", sessionToken);
	    }
	}
}
