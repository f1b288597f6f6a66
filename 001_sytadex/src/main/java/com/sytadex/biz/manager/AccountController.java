/*
 * Handles manager account pages under /mng/account. Each handler first resolves the token request
 * parameter through ManagerService.getToken and stops when no token record is found. The page
 * handler then falls back to the login view, while the others throw ComBizException MG01. The
 * token's ID selects the account whose details and sub-accounts fill the model. The insert and
 * delete handlers hand their input to registAccount and removeAccount.
 */
package com.sytadex.biz.manager;

import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.resolver.RequestParams;
import com.sytadex.common.util.TAData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/mng/account")
public class AccountController
{
	private static final Logger logger = LoggerFactory.getLogger(AccountController.class);
	
	@Autowired
	ManagerService managerService;

    //-----------------------------------------------------------------------------------------------------------
    // 계정관리 >
    //-----------------------------------------------------------------------------------------------------------

    @RequestMapping("/account")
	public String account(@RequestParams TAData params, Model model)
	{
        // A missing or empty token record sends the user to the login view; a found one supplies
        // the ID of the account shown.
        TAData tokenInfo = managerService.getToken(params.getString("token"));
        if (tokenInfo==null || tokenInfo.isEmpty())
        {
            logger.info("Session has either failed or expired.");
            return "mng/login/login";
        }
        if (logger.isInfoEnabled())
            logger.info("tokenInfo : ["+tokenInfo+"]");

        // @@ SubAccount 처리
        TAData account = managerService.getAccount(tokenInfo.getString("ID"));
        model.addAttribute("id", tokenInfo.getString("ID"));
		model.addAttribute("type", account.getString("type"));
		model.addAttribute("regDate", account.getString("regDate"));
		model.addAttribute("brand", account.getString("brand"));
		model.addAttribute("merchant", account.getString("merchant"));
		model.addAttribute("name", account.getString("name"));
		// The account keeps subAccounts as a list of TAData; each entry is reduced to an id and
		// regDate map for the view, and an empty list is still added when there are none.
		List<TAData> subAccounts = (ArrayList<TAData>)account.get("subAccounts");
		List<Map<String, Object>> resSubAccounts = new ArrayList<Map<String, Object>>();
		if (subAccounts!=null && subAccounts.size()>0)
		{
			for (TAData info : subAccounts)
			{
				TAData row = new TAData();
				row.set("id", info.getString("id"));
				row.set("regDate", info.getString("regDate"));
				resSubAccounts.add(row.toMap());
			}
		}
		model.addAttribute("subAccounts", resSubAccounts);

        return "mng/account/account";
	}
	
    @RequestMapping(value = {"/account_insert"}, method = {RequestMethod.POST})
	public void account_insert(@RequestParams TAData params, Model model, HttpSession session)
	{
        TAData tokenInfo = managerService.getToken(params.getString("token"));
        if (tokenInfo==null || tokenInfo.isEmpty())
        {
            logger.info("Session has either failed or expired.");
    		throw new ComBizException("MG01");
        }
        if (logger.isInfoEnabled())
            logger.info("tokenInfo : ["+tokenInfo+"]");
		
		// Registers the new account from the brand, merchant and id request parameters; the
		// token's ID is not passed along, so the request values alone make up the record.
		managerService.registAccount(params.getString("brand"), params.getString("merchant"), params.getString("id"));
		
		return;
	}

    @RequestMapping("/account_remove")
    public void account_remove(@RequestParams TAData params, Model model)
	{
        TAData tokenInfo = managerService.getToken(params.getString("token"));
        if (tokenInfo==null || tokenInfo.isEmpty())
        {
            logger.info("Session has either failed or expired.");
    		throw new ComBizException("MG01");
        }
        if (logger.isInfoEnabled())
            logger.info("tokenInfo : ["+tokenInfo+"]");
		
        // @@ SubAccount 처리
        TAData account = managerService.getAccount(tokenInfo.getString("ID"));
        // Fills the model the same way account does, including the flattened sub-account list.
        model.addAttribute("id", tokenInfo.getString("ID"));
		model.addAttribute("type", account.getString("type"));
		model.addAttribute("regDate", account.getString("regDate"));
		model.addAttribute("brand", account.getString("brand"));
		model.addAttribute("merchant", account.getString("merchant"));
		model.addAttribute("name", account.getString("name"));
		List<TAData> subAccounts = (ArrayList<TAData>)account.get("subAccounts");
		List<Map<String, Object>> resSubAccounts = new ArrayList<Map<String, Object>>();
		if (subAccounts!=null)
		for (TAData info : subAccounts)
		{
			TAData row = new TAData();
			row.set("id", info.getString("id"));
			row.set("regDate", info.getString("regDate"));
			resSubAccounts.add(row.toMap());
		}
		model.addAttribute("subAccounts", resSubAccounts);

        return;
	}

    @RequestMapping(value = {"/account_delete"}, method = {RequestMethod.POST})
	public void account_delete(@RequestParams TAData params, Model model, HttpSession session,
			@RequestParam(value="checkYn", required=false) List<String> checkYnList,
			@RequestParam(value="subId", required=false) List<String> subIdList)
	{
        TAData tokenInfo = managerService.getToken(params.getString("token"));
        if (tokenInfo==null || tokenInfo.isEmpty())
        {
            logger.info("Session has either failed or expired.");
    		throw new ComBizException("MG01");
        }
        if (logger.isInfoEnabled())
            logger.info("tokenInfo : ["+tokenInfo+"]");

		// Collects the logged-in account's own sub-account ids so that only those can be removed.
		TAData account = managerService.getAccount(tokenInfo.getString("ID"));
		List<TAData> subAccounts = (ArrayList<TAData>)account.get("subAccounts");
		List<String> ownSubIds = new ArrayList<String>();
		if (subAccounts!=null)
		{
			for (TAData info : subAccounts)
				ownSubIds.add(info.getString("id"));
		}
		List<Map<String, Object>> accountList = new ArrayList<Map<String, Object>>();
		// checkYn and subId are read as parallel lists by index; an entry is removed only when its
		// checkYn is Y and its subId belongs to the account, e.g. checkYn [Y,N,Y], subId [a,b,c]
		// and own ids [a,b] remove only a.
		if (checkYnList!=null && checkYnList.size()>0)
		{
			for (int i = 0 ; i < checkYnList.size(); i++)
			{
				String checkYn = checkYnList.get(i);
				if (StringUtils.equals(checkYn, "Y") && ownSubIds.contains(subIdList.get(i)))
				{
					TAData row = new TAData();
					row.set("id", subIdList.get(i));
					accountList.add(row.toMap());
				}
			}
		}
		
		// removeAccount is called even when no entry qualifies, in that case with an empty list.
		managerService.removeAccount(accountList);
		
		return;
	}
	
	//-----------------------------------------------------------------------------------------------------------
	// << 계정관리
	//-----------------------------------------------------------------------------------------------------------
	
}
