/*
 * Gives the manager screens their authentication and account operations: client credentials and
 * token sessions are checked against the local database through named queries, while account,
 * mail, password and stamp operations are forwarded to the CMS server. The token methods share one
 * token-history store. generateToken replaces the rows for a user with a fresh token, getToken
 * looks a token up and refreshes its row, and checkToken looks it up without refreshing. Database
 * failures in the checks are logged and raised as ComBizException("C999"), and rejected
 * credentials as AuthenticationException. Each CMS call builds a parameter map and sends it with
 * the client info that CommonService returns for "MNG".
 */
package com.sytadex.biz.manager;

import com.sytadex.biz.common.CommonService;
import com.sytadex.common.communicate.Communicater;
import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.AuthenticationException;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.TAData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("managerService")
public class ManagerService {
	
	private static final Logger logger = LoggerFactory.getLogger(ManagerService.class);
	
	/**
	 * Supplies the client info for function "MNG" that goes with every CMS request in this class.
	 */
	@Autowired
	CommonService commonService;
		
	/**
	 * Runs the manager.* named queries for clients, client IPs, tokens, brands and users.
	 */
	@Resource(name ="commonDao")
	private CommonDao dao;
	
	@Resource(name ="config")
	Properties prop;
	
	/**
	 * 클라이언트 정보를 확인한다.
	 * @param id
	 * @param secret
	 * @param ip
	 */
	public TAData checkClient(String id, String secret, String ip){
		TAData clientInfo = null; 
		try{
			// Looks the client up by id; any database error becomes C999, so callers see one
			// business error rather than the driver's exception.
			clientInfo = this.dao.select("manager.selectClientInfo", id);			
		} catch(Exception e){
			logger.error("An error occurred during DB processing. ["+id+"]", e);
			throw new ComBizException("C999");
		}
		
		// An unknown id and a wrong secret raise the same "Invalid client id." message, so the
		// caller cannot tell which check failed.
		if(clientInfo == null) {
			logger.warn("unregistered client id. ["+id+"]");
			throw new AuthenticationException("Invalid client id.");
		}
		// StringUtils.equals is null-safe: a null stored SECRET matches only a null secret
		// argument, and the comparison never throws.
		if(!StringUtils.equals(clientInfo.getString("SECRET"), secret)) {
			logger.warn("Client secret mismatch. ["+id+"]");
			throw new AuthenticationException("Invalid client id.");
		}
		
		// Only clients whose CLIENT_TYP_CD is "S" must also have a registered row for the pair
		// CLIENT_ID and IP; other types skip the IP check.
		if(StringUtils.equals(clientInfo.getString("CLIENT_TYP_CD"), "S")) {
			TAData clientIpInfo = null; 
			try{
				TAData params = new TAData(false);
				params.set("CLIENT_ID", id);
				params.set("IP", ip);
				clientIpInfo = this.dao.select("manager.selectClientIpInfo", params);			
			} catch(Exception e){
				logger.error("An error occurred during DB processing. ["+id+"]", e);
				throw new ComBizException("C999");
			}
			
			if(clientIpInfo == null) {
				logger.warn("unregistered client ip. ["+id+"]");
				throw new AuthenticationException("Invalid client ip.");
			}
		}
		return clientInfo;		
	}
	
	/**
	 * 사용자 정보를 얻는다.(타임아웃 체크)
	 * @param token
	 * @return
	 */
	public TAData checkToken(String token){
		// Read-only lookup: unlike getToken(String), it does not update the token row and runs
		// without a transaction of its own.
		return getToken(token, false);
	}
	
	/**
	 * 사용자 정보를 얻는다.(타임아웃 조회 시점으로 변경) 
	 * @param token
	 * @return 
	 */
	@Transactional(rollbackFor=Exception.class)
	public TAData getToken(String token){
		// Looks up and refreshes the token row inside one transaction, so a failing update is
		// rolled back.
		return getToken(token, true);
	}
	
	/**
	 * Shared by both public variants; it returns null when no row matches, so callers must test
	 * for null (the controllers also treat an empty row as expired).
	 */
	private TAData getToken(String token, boolean update){
		TAData tokenInfo = null; 
		try{
			TAData params = new TAData(false);
			params.set("TOKEN_ID", token);
			// INTV is passed to manager.selectTokenHis with the fixed value 30; how it limits the
			// match is decided by that query.
			params.set("INTV", 30);
			tokenInfo = this.dao.select("manager.selectTokenHis", params);			
		} catch(Exception e){
			logger.error("An error occurred during DB processing. ["+token+"]", e);
			throw new ComBizException("C999");
		}
		
		if(tokenInfo != null) {
			if(update){
				// The selected row itself is the update parameter, so manager.updateTokenHis can
				// use any column the select returned.
				this.dao.update("manager.updateTokenHis", tokenInfo);
			}
		} else {
			logger.warn("unregistered token. ["+token+"]");
		}
		return tokenInfo;		
	}
	
	/**
	 * 사용자 정보를 이용해서 token을 생성한다.     
	 * @param id		사용자아이디
	 * @param mcntId	가맹점아이디
	 * @param divCd		구분코드
	 * @return
	 */
	@Transactional(rollbackFor=Exception.class)
	public String generateToken(String id, String mcntId, String divCd){
		try{
			TAData params = new TAData(false);
			params.set("ID", id);
			// Earlier token rows for this ID are cleared before the new token is stored.
			this.dao.delete("manager.deleteTokenHis", params); 			
		} catch(Exception e){
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		UUID uuid = UUID.randomUUID(); 
		// A UUID such as 123e4567-e89b-12d3-a456-426614174000 becomes the 32-character token
		// 123E4567E89B12D3A456426614174000: the four hyphens are removed and the hex letters are
		// upper-cased.
		String token = StringUtils.upperCase(StringUtils.remove(uuid.toString(), "-"));
		
		try{
			TAData tokenInfo = new TAData(false);
			tokenInfo.set("TOKEN_ID", token);
			tokenInfo.set("ID", id);
			tokenInfo.set("MCNT_ID", mcntId);
			tokenInfo.set("DIV_CD", divCd);
			// ComBizException is unchecked and the method rolls back for any Exception, so a
			// failed insert also undoes the delete above.
			this.dao.insert("manager.insertTokenHis", tokenInfo);
			return token;
		} catch(Exception e){
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}
	
	/**
	 * 사용자 정보를 확인한다.
	 * @param id
	 * @param pwd
	 */
	public TAData checkAccount(String id, String pwd, String auto){
		// Delegates with a null language, so no lang key is sent.
		return checkAccount(id, pwd, auto, null);
	}
	public TAData checkAccount(String id, String pwd, String auto, String lang){
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("id", id);
		httpParams.put("pwd", pwd);
		httpParams.put("auto", auto);
		
		// lang is sent only when it holds non-whitespace text; null, "" and " " all leave it out.
		if(StringUtils.isNotBlank(lang)){
			httpParams.put("lang", lang);
		}
		// The CMS server checks the login at accounts/login, and its TAData reply is returned
		// unchanged.
		return Communicater.communicateCMSServer("accounts/login", HttpMethod.POST, httpParams, commonService.getClientInfoByFunction("MNG"));
	}
	
	
	/**
	 * 사용자 정보를 확인한다(자동로그인)
	 * @param token
	 */
	public TAData checkAccountForAutoLogin(String token){
		return checkAccountForAutoLogin(token, null);
	}
	
	public TAData checkAccountForAutoLogin(String token, String lang){
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("token", token);
		if(StringUtils.isNotBlank(lang)){
			httpParams.put("lang", lang);
		}
		
		// Auto-login sends only the token, plus the optional lang, to accounts/login/auto instead
		// of an id and password.
		return Communicater.communicateCMSServer("accounts/login/auto", HttpMethod.POST, httpParams, commonService.getClientInfoByFunction("MNG"));
	}
	/**
	 * 인증링크 메일을 발송한다. 
	 * @param id
	 */
	public void sendAuthMail(String id){
		// Defaults the mail type to "LNK".
		sendAuthMail(id, "LNK");
	}
	public void sendAuthMail(String id, String emailType){
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("id", id);
		httpParams.put("type", emailType);
		
        // The CMS reply is discarded.
        Communicater.communicateCMSServer("accounts/mail", HttpMethod.POST, httpParams, commonService.getClientInfoByFunction("MNG"));
	}
	
	/**
	 * 비밀번호를 변경한다.
	 * @param pwd
	 * @param sendSeq
	 * @return
	 */
	public TAData changePassword(String pwd, String sendSeq){
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("pwd", pwd);
		httpParams.put("sendSeq", sendSeq);
        
        // Uses PUT and identifies the request by sendSeq rather than by an account id.
        return Communicater.communicateCMSServer("accounts/pwd", HttpMethod.PUT, httpParams, commonService.getClientInfoByFunction("MNG"));
	}
	
	/**
	 * 계정 상세 정보를 얻는다.
	 * @param id
	 * @return
	 */
	public TAData getAccount(String id){			
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("id", id);
        return Communicater.communicateCMSServer("accounts/detail", HttpMethod.POST, httpParams, commonService.getClientInfoByFunction("MNG"));
	}
	
	/**
	 * 계정을 등록한다.
	 * @param brand
	 * @param merchant
	 * @param id
	 */
	public TAData registAccount(String brand, String merchant, String id){		
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("brand", brand);
		httpParams.put("merchant", merchant);
		httpParams.put("id", id);
        // Registration and removal share the accounts path and differ only by HTTP method: POST
        // here and DELETE in removeAccount.
        return Communicater.communicateCMSServer("accounts", HttpMethod.POST, httpParams, commonService.getClientInfoByFunction("MNG"));
	}
	
	/**
	 * 계정 등록을 삭제한다. 
	 * @param ids
	 */
	public void removeAccount(List<Map<String, Object>> ids){
		Map<String, Object> httpParams = new HashMap<String, Object>();
		// The whole list of id maps goes in one request under the key ids.
		httpParams.put("ids", ids);
		Communicater.communicateCMSServer("accounts", HttpMethod.DELETE, httpParams, commonService.getClientInfoByFunction("MNG"));
	}
	
	/**
	 * 해당 아이디로 등록된 스탬프 정보 리스트를 얻는다. 
	 * @param id
	 * @return
	 */
	public TAData getStampList(String id){
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("id", id);
        return Communicater.communicateCMSServer("stamps/list", HttpMethod.POST, httpParams, commonService.getClientInfoByFunction("MNG"));
	}
	
	/**
	 * 스탬프 정보를 얻는다.
	 * @param id
	 * @param stampno
	 * @return
	 */
	public TAData getStamp(String id, String stampno){
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("id", id);
		httpParams.put("stampno", stampno);
        return Communicater.communicateCMSServer("stamps/detail", HttpMethod.POST, httpParams, commonService.getClientInfoByFunction("MNG"));
	}
	
	/**
	 * 스탬프에 등록한다.
	 * @param stampno
	 * @param id
	 */
	public void registStamp(String id, String version, String eq, List<Map<String, Object>> authdata, String stampno){		
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("id", id);
		httpParams.put("version", version);
		httpParams.put("eq", eq);
		// authdata is the list of s/p/c maps that StampManageController.stamp_insert builds from
		// the posted fields.
		httpParams.put("authdata", authdata);
		httpParams.put("stampno", stampno);
		Communicater.communicateCMSServer("stamps", HttpMethod.POST, httpParams, commonService.getClientInfoByFunction("MNG"));
	}
	
	/**
	 * 스탬프 등록을 삭제한다. 
	 * @param id
	 * @param stampno
	 */
	public void removeStamp(String id, String stampno){
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("id", id);
		httpParams.put("stampno", stampno);
        Communicater.communicateCMSServer("stamps", HttpMethod.DELETE, httpParams, commonService.getClientInfoByFunction("MNG"));
	}
	
	/**
	 * 브랜드 정보를 관리 고유키로 조회한다.
	 * @param mngUnqKey
	 * @return
	 */
	public TAData getBrndInfoByMngUnqKey(String mngUnqKey){
		// Plain lookups with no error wrapping, so database exceptions propagate unchanged, unlike
		// the C999 handling above.
		return this.dao.select("manager.selectBrndInfoByMngUnqKey", mngUnqKey);
	}

	/**
	 * 고객 정보를 연결 정보로 조회한다.
	 * @param linkInfo
	 * @return
	 */
	public TAData getUserInfoByLinkInfo(String linkInfo){
		return this.dao.select("manager.selectUserInfoByLinkInfo", linkInfo);
	}
}
