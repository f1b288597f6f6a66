/*
 * Serves the clearing list page by wrapping all request parameters in a TAData, exposing it to the
 * view as iparam, and returning the view name for the resolver.
 */
package com.sytadex.biz.views;

import com.sytadex.common.util.TAData;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class PageController {
	
	@RequestMapping({"/biz/clearing/cpnClearingListView.do"})
	public String cpnClearingListView(@RequestParam Map<String, Object> reqParam, ModelMap model, HttpServletRequest request) throws Exception {
		// A Map annotated with @RequestParam receives every request parameter, and keeps only the
		// first value of any repeated name.
		TAData param = new TAData(reqParam);
		model.addAttribute("iparam", param);
		
		return "biz/clearing/cpnClearingListView";
	}
	
}
