/*
 * Demo endpoint under /mng/main that passes the posted parameters straight to
 * DemoService.processStamp, so any failure reaches the caller as that service's ComBizException.
 */
package com.sytadex.biz.manager;

import com.sytadex.common.resolver.RequestParams;
import com.sytadex.common.util.TAData;

import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/mng/main")
public class DemoController
{
	@Autowired
	DemoService demoService;

    //-----------------------------------------------------------------------------------------------------------
    // 	[Manage] Demo Stamp Process
    //-----------------------------------------------------------------------------------------------------------

    @RequestMapping(value = {"/demo/stamp_process"}, method = {RequestMethod.POST})
	public void demo_stamp_process(@RequestParams TAData params, Model model, HttpSession session)
	{
        // The service reads funcCd, aprvData and stampNo from these parameters and returns
        // nothing.
        demoService.processStamp(params);
		return;
    }
    
	//-----------------------------------------------------------------------------------------------------------
	// 	<< [Manage] Demo Stamp Process
	//-----------------------------------------------------------------------------------------------------------
}
