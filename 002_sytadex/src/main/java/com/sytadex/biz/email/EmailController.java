/*
 * Exposes two POST endpoints under /voucher that pass request values to EmailService: one fills a
 * stored template with the whole parameter set, the other sends a caller-given subject and body
 * using the stored sender details.
 */
package com.sytadex.biz.email;

import com.sytadex.common.resolver.RequestParams;
import com.sytadex.common.util.TAData;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/voucher")
public class EmailController {

	@Autowired
	EmailService myService;

	/**
	 * 이메일 전송.
	 */
	@RequestMapping(value = "/send/email", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void sendEmail(@RequestParams TAData params, Model model) throws Exception {
		
		// An empty toAddress falls back to the template's recipient, and any address is rejected
		// for the inquiry send id.
		myService.sendEmail(params.getString("toAddress"), params,  params.getString("sendId"));

	}
	
	@RequestMapping(value = "/send/email/contents", method = RequestMethod.POST, produces = "application/json;charset=UTF-8")
	public void sendEmailContents(@RequestParams TAData params, Model model) throws Exception {
		// Subject and contents are sent as given, without placeholder substitution.
		myService.sendEmail(params.getString("toAddress"), params.getString("subject"), params.getString("contents"), params.getString("sendId") );
	}
}
