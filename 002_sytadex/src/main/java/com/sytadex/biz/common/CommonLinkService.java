/*
 * Looks up a channel's outbound link settings for a process code and, for a few process and
 * class-name pairs, forwards the request to an external server. getChLinkInfo writes CH_CD and
 * PROC_DIV_CD into the caller's params before querying, then stores the row's LINK_URL there as
 * "url", which mallUse, lineUseCancel and treepayCancel read when building their HTTP maps. The
 * caller's params object is therefore mutated and shared across these steps. getChLinkInfo returns
 * only the looked-up row, not the external server's reply.
 */
package com.sytadex.biz.common;

import com.sytadex.common.communicate.Communicater;
import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.TAData;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Resource;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Service("commonLinkService")
public class CommonLinkService {
	/** logger */
	private static final Logger logger = LoggerFactory.getLogger(CommonLinkService.class);

	@Resource(name = "commonDao")
	private CommonDao dao;

	/**
	 * Supplies treepay.secure.key for the payment-cancel hash.
	 */
	@Resource(name = "config")
	Properties prop;

	@Resource(name = "commonService")
	private CommonService commonService;
	
	// 프로세스 구분코드(1:조회, 2:결제취소, 3:발행취소, 4:사용, 5:사용취소, 6:인증)
	public TAData getChLinkInfo(TAData params, String procDivCd) {
		TAData chLinkInfo = null;
		try {
			// The query keys are taken from the request's "channel" value and the given process
			// code.
			params.set("CH_CD", params.getString("channel"));
			params.set("PROC_DIV_CD", procDivCd);
			chLinkInfo = dao.select("common.selectChLinkInfo", params);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			// Any DB failure is logged and rethrown as ComBizException C999, so callers never see
			// the raw exception.
			throw new ComBizException("C999");
		}
		
		// With no matching row, nothing is sent externally and null is returned.
		if (chLinkInfo != null) {
			params.set("url", chLinkInfo.getString("LINK_URL"));
			// 조회
			if ( StringUtils.equals(procDivCd, "1") ) {
			
			// 결제취소
			} else if ( StringUtils.equals(procDivCd, "2") ) {
				// Only rows whose CLS_NM is treepayService trigger a payment cancel; other class
				// names under code 2 do nothing.
				if ( StringUtils.equals(chLinkInfo.getString("CLS_NM"), "treepayService") ) {
					logger.debug("트리페이 결제 취소 시작");
					params.set("site_cd", params.getString("pay_cd"));
					params.set("tno", params.getString("pay_no"));
					// The amount is sent multiplied by 100, so a pay_amt of 150 goes out as 15000
					// and is also what gets hashed.
					params.set("trade_mony", params.getLong("pay_amt") * 100);	// 100 곱함..
					params.set("pay_type", params.get("pay_id"));
					params.set("secure_key", prop.getProperty("treepay.secure.key"));
					params.set("cancel_yn", "Y");
					params.set("part_cancel_yn", "N");
					params.set("comment", "System Cancel");
					params.set("currency", "764");
					
					treepayCancel(params);
				}
			// 발행취소
			} else if ( StringUtils.equals(procDivCd, "3") ) {

			// 사용
			} else if ( StringUtils.equals(procDivCd, "4") ) {
				if ( StringUtils.equals(chLinkInfo.getString("CLS_NM"), "mallService") ) {
					mallUse(params);
				}
			// 사용취소
			} else if ( StringUtils.equals(procDivCd, "5") ) {
				if ( StringUtils.equals(chLinkInfo.getString("CLS_NM"), "linegwService") ) {
					// The stored EXT_ISSUE_NO is decoded through commonService before being sent,
					// and the row's METH_NM is reused as the client key.
					params.set("ticket_no", commonService.getDecStr(params.getString("EXT_ISSUE_NO")));
					params.set("clientKey", chLinkInfo.getString("METH_NM"));
					lineUseCancel(params);
				}
			// 인증
			} else if ( StringUtils.equals(procDivCd, "6") ) {

			// 인증취소
			} else if ( StringUtils.equals(procDivCd, "7") ) {

			// 인증발행
			} else if ( StringUtils.equals(procDivCd, "8") ) {

			// 인증발행취소
			} else if ( StringUtils.equals(procDivCd, "9") ) {

			}
		}

		return chLinkInfo;
	}

	public TAData mallUse(TAData params) {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		
		httpParams.put("url", params.getString("url"));
		// When the list is null or empty, the "tickets" key is left out of the request instead of
		// being sent empty.
		List<TAData> tickets = (List<TAData>) params.get("tickets");
		List<JSONObject> ticketList = new ArrayList();
		if (tickets != null && tickets.size() > 0) {
			for (TAData ticketRow : tickets)  {
				JSONObject ticketMap = new JSONObject();
				ticketMap.put("ticket_no", ticketRow.getString("ticket_no"));
				ticketList.add(ticketMap);
			}
			httpParams.put("tickets", ticketList);
		}
		httpParams.put("brand_id", params.getString("brandId"));
		httpParams.put("brand_name", params.getString("brandNm"));
		httpParams.put("merchant_id", params.getString("merchant"));
		httpParams.put("merchant_name", params.getString("merchantNm"));
		httpParams.put("stamp", params.getString("stamp"));
		// The authorization division code is passed through as use_gbn.
		httpParams.put("use_gbn", params.getString("auth_div_cd"));

		TAData result = Communicater.communicateMallServer(HttpMethod.POST, httpParams);
		
		return result;
	}
	
	public TAData lineUseCancel(TAData params) {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("url", params.getString("url"));
		httpParams.put("channel", params.getString("channel"));
		httpParams.put("ticket_type", params.getString("ticket_type"));
		httpParams.put("ticket_no", params.getString("ticket_no"));
		httpParams.put("clientKey", params.getString("clientKey"));
		
		TAData result = Communicater.communicateExtServer(HttpMethod.PUT, httpParams);
		return result;
	}
	
	public TAData treepayCancel(TAData params) {
		String site_cd = params.getString("site_cd");
		String pay_type = params.getString("pay_type");
		String secure_key = params.getString("secure_key");
		String trade_mony = params.getString("trade_mony");
		String tno = params.getString("tno");
		String cancel_yn = params.getString("cancel_yn");
		String part_cancel_yn = params.getString("part_cancel_yn");
		String comment = params.getString("comment");
		String currency = params.getString("currency");
		String url = params.getString("url");
		
		MessageDigest md_sha2 = null;
		try {
			md_sha2 = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		String tp_hash_data  = "";
		String org_hash_data = "";

		// The hash input is these values joined with no separator in exactly this order;
		// reordering them changes the hash.
		String[] data = {
				pay_type,
				trade_mony,
				site_cd,
				secure_key,
				tno
		};

		for (int idx = 0; idx < data.length; idx++) {
			org_hash_data += data[idx];
		}
		
		try {
			md_sha2.update(org_hash_data.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		byte byteData[] = md_sha2.digest();
		for (int i = 0; i < byteData.length; i++) {
			// Adding 0x100 and dropping the first character pads each byte to two lowercase hex
			// digits, e.g. 0x0a becomes "10a" then "0a", giving 64 characters for SHA-256.
			tp_hash_data += Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1);
		}
		logger.debug("hash_data ::[" + tp_hash_data + "]");
		logger.debug("[" + tno + "]");
		logger.debug("[" + pay_type + "]");
		logger.debug("[" + trade_mony + "]");
		logger.debug("[" + site_cd + "]");
		logger.debug("[" + url + "]");

		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("site_cd", site_cd);
		httpParams.put("pay_type", pay_type);
		// The secure key itself is never sent; it only enters through this hash.
		httpParams.put("hash_data", tp_hash_data);
		httpParams.put("cancel_yn", cancel_yn);
		httpParams.put("part_cancel_yn", part_cancel_yn);
		httpParams.put("tno", tno);
		httpParams.put("comment", comment);
		httpParams.put("currency", currency);
		httpParams.put("trade_mony", trade_mony);
		// The target URL is the LINK_URL set by getChLinkInfo.
		TAData result = Communicater.communicateTreePayServer(url, HttpMethod.POST, httpParams);
		
		return result;
	}
}
