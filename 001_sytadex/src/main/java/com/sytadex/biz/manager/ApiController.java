/*
 * Merchant-facing OTP endpoints under /mng/api that delegate to MainService and do no token
 * lookup. The two check endpoints look up the issue record for an OTP, attach the posted merchant
 * to it and return its sequence number, count flag and issue division code. The lite variant uses
 * a separate update and also returns the approval data. The process endpoint hands all parameters
 * to processOTPIsuInfo and reports failure only by exception.
 */
package com.sytadex.biz.manager;

import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.resolver.RequestParams;
import com.sytadex.common.util.TAData;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/mng/api")
public class ApiController
{
	@Autowired
	MainService mainService;

	//-----------------------------------------------------------------------------------------------------------
	// 	API 요청 - Merchant OTP Check
	//-----------------------------------------------------------------------------------------------------------

    @RequestMapping(value = {"/otp/check"}, method = {RequestMethod.POST})
	public void otpCheckNoSession(@RequestParams TAData params, Model model)
	{
		TAData otpIsuInfo = mainService.checkOTPIsuInfo(params.getString("otp"));
		
		// The third argument is an empty string; the lite endpoint instead calls
		// updateOTPIsuMerchantLite with only the sequence number and merchant.
		mainService.updateOTPIsuMerchant(otpIsuInfo.getString("ISU_SEQ_NO"), params.getString("merchant"), "");
		
		model.addAttribute("isuSeqNo", otpIsuInfo.getString("ISU_SEQ_NO"));
		model.addAttribute("cntYn", otpIsuInfo.getString("CNT_YN"));
		model.addAttribute("isuDivCd", otpIsuInfo.getString("ISU_DIV_CD"));
		
		return;
    }

    @RequestMapping(value = {"/otp/process"}, method = {RequestMethod.POST})
	public void otpProcessNoSession(@RequestParams TAData params, Model model)
	{
    	// Any result code other than 0000 becomes a ComBizException carrying resCd and resMsg;
    	// success adds nothing to the model.
    	TAData results = mainService.processOTPIsuInfo(params);
    	
    	// 별도 응답이 없음
    	if (!StringUtils.equals(results.getString("resCd"), "0000"))
    		throw new ComBizException(results.getString("resCd"), results.getString("resMsg"));
		
		return;
    }

    @RequestMapping(value = {"/otp/check_lite"}, method = {RequestMethod.POST})
	public void otpCheckNoSession2(@RequestParams TAData params, Model model)
	{
		TAData otpIsuInfo = mainService.checkOTPIsuInfo(params.getString("otp"));
		
		mainService.updateOTPIsuMerchantLite(otpIsuInfo.getString("ISU_SEQ_NO"), params.getString("merchant"));
		
		model.addAttribute("isuSeqNo", otpIsuInfo.getString("ISU_SEQ_NO"));
		model.addAttribute("cntYn", otpIsuInfo.getString("CNT_YN"));
		model.addAttribute("isuDivCd", otpIsuInfo.getString("ISU_DIV_CD"));
		model.addAttribute("aprvData", otpIsuInfo.getString("APRV_DATA"));
		
		return;
    }
	
	//-----------------------------------------------------------------------------------------------------------
	// << API 요청 - Merchant OTP Check & Process
	//-----------------------------------------------------------------------------------------------------------
	
}
