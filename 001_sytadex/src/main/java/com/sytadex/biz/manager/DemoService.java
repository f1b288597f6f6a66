/*
 * Sends a demo stamp request to the server of a function. processStamp looks up the merchant of a
 * stamp number, builds the request parameters and calls Communicater with PUT. The target URL
 * comes from getFunctionURL, which reads the function record for the given code.
 */
package com.sytadex.biz.manager;

import com.sytadex.biz.common.CommonService;
import com.sytadex.common.communicate.Communicater;
import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.TAData;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Service("demoService")
public class DemoService
{
	private static final Logger logger = LoggerFactory.getLogger(DemoService.class);

	@Autowired
	CommonService commonService;
	
	@Resource(name="commonDao")
	private CommonDao dao;

	@Resource(name = "config")
	Properties prop;

	public void processStamp(TAData params)
	{
		int accuCnt = 1;
		String funcCd = params.getString("funcCd");
		String aprvData = params.getString("aprvData");
		String stampNo = params.getString("stampNo");
		// The stamp number is appended after a comma, e.g. aprvData "A1" and stampNo "7" become
		// "A1,7".
		aprvData = aprvData+","+stampNo;
		
		try
		{
			// 혜택제공 요청
			Map<String,Object> httpParams = new HashMap<String,Object>();
			httpParams.put("merchant", dao.select("main.selectMcntStampInfo", stampNo).getString("MCNT_ID"));
			httpParams.put("aprvData", aprvData);
			// Each request accumulates a single count.
			httpParams.put("accuCnt", accuCnt);
			Communicater.communicateServer(getFunctionURL(funcCd), HttpMethod.PUT, httpParams, commonService.getClientInfoByFunction("MNG"));
			return;
		}
		catch(ComBizException e)
		{
			// ComBizException, including FC01 and C999 from getFunctionURL, passes through
			// unchanged; any other failure is logged and becomes C999.
			throw e;
		}
		catch(Exception e)
		{
			logger.error("", e);
			throw new ComBizException("C999");
		}
	}
	
	public String getFunctionURL(String funcCd)
	{
		TAData funcInfo = null;
		try
		{
			TAData queryParams = new TAData();
			queryParams.set("FUNC_CD", funcCd);
			// A DB failure becomes C999 and no row becomes FC01; otherwise the FUNC_OTP_URL column
			// of the record is returned.
			funcInfo = dao.select("main.selectFuncInfo", queryParams);
		}
		catch(Exception e)
		{
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999"); // DB 처리 오류 발생
		}
		
		// 조회된 function 정보가 없을 경우 Error
		if (funcInfo==null)
		{
			logger.error("The function Infomation is not existed");
    		throw new ComBizException("FC01"); // Record does not Exist
		}
		
		return funcInfo.getString("FUNC_OTP_URL");
	}
	
}
