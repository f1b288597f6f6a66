/*
 * Spring MVC controller for the shop-side and user-side view pages under /fpt. Every handler
 * returns void, so Spring picks the view name from the request path. Each handler calls setParams
 * to copy all request parameters into the model, so the views can read them. Only the two main
 * pages do more: they can set the session locale from "lang" and load point info by "funcKey". The
 * shop main page and shop info also look up the merchant through commonService, always with type
 * "FPT".
 */
package com.sytadex.biz.point;

import com.sytadex.biz.common.CommonService;
import com.sytadex.common.resolver.RequestParams;
import com.sytadex.common.util.TAData;

import java.util.Iterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;

@Controller
@RequestMapping("/fpt")
public class PointViewController {

	@Autowired
	PointService pointService;

	@Autowired
	CommonService commonService;

	@RequestMapping("/shop/main")
	public void shopMain(@RequestParams TAData params, HttpServletRequest request, Model model)  {

		// trimToEmpty turns a missing "lang" into "", so the session locale is only changed when
		// the parameter has text.
		String defaultLang = StringUtils.trimToEmpty(params.getString("lang"));
		if( StringUtils.isNotEmpty(defaultLang) ) {

			Locale locales = null;
			if(StringUtils.equals(defaultLang, "ko")) {
				locales = Locale.KOREAN;
			}else if(StringUtils.equals(defaultLang, "ja")) {
				locales = Locale.JAPAN;
			}else if(StringUtils.equals(defaultLang, "zh")) {
				// "zh" maps to Traditional Chinese and "cn" to Simplified Chinese; any other
				// non-empty code, such as "fr", falls through to Korean.
				locales = Locale.TRADITIONAL_CHINESE;
			}else if(StringUtils.equals(defaultLang, "cn")) {
				locales = Locale.SIMPLIFIED_CHINESE;
			}else if(StringUtils.equals(defaultLang, "en")) {
				locales = Locale.ENGLISH;
			}else {
				locales = Locale.KOREAN;
			}

			HttpSession session = request.getSession();
			// The locale is stored under SessionLocaleResolver's attribute name, so a
			// session-based resolver picks it up on later requests in the same session.
			session.setAttribute(SessionLocaleResolver.LOCALE_SESSION_ATTRIBUTE_NAME, locales);
		}

		// Parameters are copied before pointInfo is added, so a request parameter named
		// "pointInfo" is replaced by the service result.
		setParams(params, model);
		TAData pointInfo = pointService.getPointInfo(params.getString("funcKey"));
		model.addAttribute("pointInfo", pointInfo.toMap());

		//가맹점명 조회
		if (StringUtils.isNotBlank(params.getString("shop"))) {
			// The merchant is found by the "key" and "shop" parameters; if the lookup returns
			// null, shopName is simply left out of the model.
			TAData shopInfo = commonService.getMerchant(params.getString("key"), params.getString("shop"), "FPT");
			if (shopInfo != null) {
				model.addAttribute("shopName", shopInfo.getString("name"));
			}
		}
	}

	@RequestMapping(value="/shop/info", method= {RequestMethod.POST})
	public void registTrxAuth(@RequestParams TAData params, Model model) {
		// Unlike shopMain, this does not check for a blank shop before the lookup; a null result
		// adds neither shopId nor shopNm.
		TAData shopInfo = commonService.getMerchant(params.getString("key"), params.getString("shop"), "FPT");

		if (shopInfo != null) {
			model.addAttribute("shopId", shopInfo.getString("merchant"));
			model.addAttribute("shopNm", shopInfo.getString("name"));
		}
	}

	@RequestMapping("/shop/save_input")
	public void shopInputSave(@RequestParams TAData params, Model model) {
		// The save and use pages only pass the request parameters through to their views.
		setParams(params, model);
	}
	@RequestMapping("/shop/save_wait")
	public void shopWaitSave(@RequestParams TAData params, Model model) {
		setParams(params, model);
	}

	@RequestMapping("/shop/use_input")
	public void shopInputUse(@RequestParams TAData params, Model model) {
		setParams(params, model);
	}
	@RequestMapping("/shop/use_wait")
	public void shopWaitUse(@RequestParams TAData params, Model model) {
		setParams(params, model);
	}

	@RequestMapping("/user/main")
	public void userMain(@RequestParams TAData params, HttpServletRequest request, Model model)  {

		// Same language-to-locale mapping as shopMain, with the same fallback to Korean.
		String defaultLang = StringUtils.trimToEmpty(params.getString("lang"));
		if( StringUtils.isNotEmpty(defaultLang) ) {

			Locale locales = null;
			if(StringUtils.equals(defaultLang, "ko")) {
				locales = Locale.KOREAN;
			}else if(StringUtils.equals(defaultLang, "ja")) {
				locales = Locale.JAPAN;
			}else if(StringUtils.equals(defaultLang, "zh")) {
				locales = Locale.TRADITIONAL_CHINESE;
			}else if(StringUtils.equals(defaultLang, "cn")) {
				locales = Locale.SIMPLIFIED_CHINESE;
			}else if(StringUtils.equals(defaultLang, "en")) {
				locales = Locale.ENGLISH;
			}else {
				locales = Locale.KOREAN;
			}

			HttpSession session = request.getSession();
			session.setAttribute(SessionLocaleResolver.LOCALE_SESSION_ATTRIBUTE_NAME, locales);
		}

		setParams(params, model);
		TAData pointInfo = pointService.getPointInfo(params.getString("funcKey"));
		// The user main page gets point info but no merchant name.
		model.addAttribute("pointInfo", pointInfo.toMap());
	}
	@RequestMapping("/user/stamp_auth")
	public void userStampAuth(@RequestParams TAData params, Model model) {
		setParams(params, model);
	}
	@RequestMapping("/user/save_complete")
	public void userSaveComplete(@RequestParams TAData params, Model model) {
		setParams(params, model);
	}
	@RequestMapping("/user/use_complete")
	public void userUseComplete(@RequestParams TAData params, Model model) {
		setParams(params, model);
	}
	@RequestMapping("/user/point_list")
	public void userPointList(@RequestParams TAData params, Model model) {
		setParams(params, model);
	}

	/**
	 * Adds each parameter key to the model with its value read through getString, so values reach
	 * the view as strings; later addAttribute calls with the same name overwrite these entries.
	 */
	private void setParams(TAData params, Model model) {

		for (Iterator<String> iter = params.keySet().iterator(); iter.hasNext();) {
			String key = iter.next();
			String val = params.getString(key);
			model.addAttribute(key, val);
		}
	}

}
