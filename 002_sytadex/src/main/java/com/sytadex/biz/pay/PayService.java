/*
 * Builds the SHA-256 request hash for Treepay payments and does the database side of a payment:
 * reading the payment record and its status, checking for used tickets before a cancel, recording
 * an external channel link, and marking an order cancelled. The trx_div_cd parameter picks between
 * "goods" and "books" mapped statements in procCpnLink and getPayCancelCheck: "1" selects goods,
 * and any other value, including a missing one, selects books. Database failures are logged and
 * rethrown as ComBizException codes. The two write paths run in a transaction that rolls back on
 * any exception.
 */
package com.sytadex.biz.pay;

import com.sytadex.biz.common.CommonLinkService;
import com.sytadex.biz.common.CommonService;
import com.sytadex.biz.goods.GoodsService;
import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.TAData;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import javax.annotation.Resource;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("payService")
public class PayService {

	private static final Logger	logger = LoggerFactory.getLogger(PayService.class);
	
	@Resource(name="commonService")
	private CommonService commonService;
	@Resource(name="commonLinkService")
	private CommonLinkService commonLinkService;
	@Resource(name="goodsService")
	private GoodsService goodsService;
	@Resource(name="commonDao")
	private CommonDao dao;
	@Resource(name="config")
	Properties prop;
	
	/**
	 * Static, but filled by the setter below when the container injects the "config" bean. That
	 * injection must have run before getTreepayHashCreate reads the secure key from it.
	 */
	private static Properties properties;
	
	@Resource(name="config")
	public void setPrivateProperties(Properties privateProperties) {
	    properties = privateProperties;
	}

	/**
	 * 
	 * <pre>
	 * 트리페이 hash 값 생성
	 * </pre>
	 *
	 * @param params
	 * @return
	 */
	public String getTreepayHashCreate(TAData params) {
		
		String pay_type = params.getString("pay_type");
		String order_no = params.getString("order_no");
		String trade_mony = params.getString("trade_mony");
		String site_cd = params.getString("site_cd");
		// The secure key comes from configuration, never from the request, so callers cannot
		// supply it.
		String secure_key = properties.getProperty("treepay.secure.key");
		String user_id = params.getString("user_id");
		String bill_end = params.getString("bill_end_ymd");
		String bill_freq = params.getString("bill_frequency");
		String hash_data = "";
		String hash_string = "";
		
		// "PACA" hashes six values; any other pay_type also appends the billing end date and
		// frequency. Values are joined with no separator: pay_type "PACA", order "A1", amount
		// "1000", site "S1", key K and user "u" give "PACAA11000S1Ku". Changing the order of the
		// values changes the digest.
		if(StringUtils.equals(pay_type, "PACA")) {
			
			hash_string = new StringBuilder().append(pay_type).append(order_no).append(trade_mony).append(site_cd).append(secure_key).append(user_id).toString();
		} else {
			hash_string = new StringBuilder().append(pay_type).append(order_no).append(trade_mony).append(site_cd).append(secure_key).append(user_id).append(bill_end).append(bill_freq).toString();
		}
		
		// The secure key is left out of the debug output, while the other inputs are logged one by
		// one.
		logger.debug(new StringBuilder().append("[").append(pay_type).append("]").toString());
		logger.debug(new StringBuilder().append("[").append(order_no).append("]").toString());
		logger.debug(new StringBuilder().append("[").append(trade_mony).append("]").toString());
		logger.debug(new StringBuilder().append("[").append(site_cd).append("]").toString());
		logger.debug(new StringBuilder().append("[").append(user_id).append("]").toString());
		
		MessageDigest md_sha2 = null;
		try {
		        // Either failure here or in the encoding step below is logged and surfaces to the
		        // caller as ER99.
		        md_sha2 = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			logger.error("hash \uac12\uc744 \uc0dd\uc131 \uc911 \uc624\ub958\uac00 \ubc1c\uc0dd \ud558\uc600\uc2b5\ub2c8\ub2e4.");
			throw new ComBizException("ER99");
		}
		
		try {
			md_sha2.update(hash_string.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			logger.error("hash \uac12\uc744 \uc0dd\uc131 \uc911 \uc624\ub958\uac00 \ubc1c\uc0dd \ud558\uc600\uc2b5\ub2c8\ub2e4.");
			throw new ComBizException("ER99");
		}

		byte[] byteData = md_sha2.digest();
		
		// Each byte becomes two lowercase hex digits, giving 64 characters in all. Adding 0x100
		// forces three digits and substring(1) drops the leading "1": byte 0x0A gives 266, then
		// "10a", then "0a"; byte -1 masks to 255, giving "1ff", then "ff".
		for (int i = 0; i < byteData.length; i++) {
		      hash_data += Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1);
		}
		logger.debug(new StringBuilder().append("hsah data[").append(hash_data).append("]").toString());
		
		return hash_data;
	}
	
	/**
	 * 
	 * <pre>
	 * 외부채널 연동 update
	 * </pre>
	 *
	 * @param params
	 */
	@Transactional(rollbackFor=Exception.class)
	public void procCpnLink(TAData params) {
		
		String trx_div_cd = params.getString("trx_div_cd");
		
		// Both branches write the same three columns: the order number, the external id and
		// EXT_STG_YN "Y". Only the mapped statement differs, and a failure in either becomes C999
		// and rolls back.
		if(StringUtils.equals(trx_div_cd, "1")) {
			try {
				TAData trxParams = new TAData();
				trxParams.set("TRX_NO", params.getString("order_no"));
				trxParams.set("EXT_ID", params.getString("ext_id"));
				trxParams.set("EXT_STG_YN", "Y");
					
				dao.update("goods.updateExtChConnInfo", trxParams);
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		} else {
			try {
				TAData trxParams = new TAData();
				trxParams.set("TRX_NO", params.getString("order_no"));
				trxParams.set("EXT_ID", params.getString("ext_id"));
				trxParams.set("EXT_STG_YN", "Y");
					
				dao.update("books.updateExtChConnInfo", trxParams);
			} catch (Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}
		}
	}

	/**
	 * 
	 * <pre>
	 * 결제 정보 조회
	 * </pre>
	 *
	 * @param params
	 * @return
	 */
	public TAData getPayTrxHis(TAData params) {
		
		TAData payInfo = null;
		
		try {
			// The lookup key is only the order_no string, not the whole params map.
			payInfo = dao.select("pay.selectPayList", params.getString("order_no"));
			
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		// A missing payment row is an error (G226) here, whereas getPayStatInfo returns null for
		// the same case.
		if(payInfo == null) {
			logger.error("\uacb0\uc81c \uc815\ubcf4\ub97c \ud655\uc778\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
			throw new ComBizException("G226");
		}
		
		return payInfo;
	}

	/**
	 * 
	 * <pre>
	 * 환불 가능여부 확인
	 * </pre>
	 *
	 * @param params
	 */
	public void getPayCancelCheck(TAData params) {
		
		// Adds CH_CD and TRX_NO to the caller's own params so that the count queries can read
		// them; the caller sees these keys afterwards.
		params.set("CH_CD", params.getString("channel"));
		params.set("TRX_NO", params.getString("order_no"));
		
		if(StringUtils.equals(params.getString("trx_div_cd"), "1")) {
			
			int ticketUseCnt = dao.selectInt("goods.selectTicketUseCount", params);
			logger.debug(new StringBuilder().append("\ud2f0\ucf13 \uc0ac\uc6a9 \uac74\uc218 : [").append(ticketUseCnt).append("]").toString());
			// Any count above zero blocks the cancel with G206; a zero count lets the method
			// return without effect.
			if(ticketUseCnt > 0) {
				logger.error("\uc774\ubbf8 \uc0ac\uc6a9\ub41c \ud2f0\ucf13\uc774 \uc874\uc7ac \ud558\uc5ec \ucde8\uc18c\uac00 \ubd88\uac00\ub2a5 \ud569\ub2c8\ub2e4.");
				throw new ComBizException("G206");
			}
			
		} else {
			int bookTicketUseCnt = dao.selectInt("books.selectTicketUseCount", params);
			logger.debug(new StringBuilder().append("\ubd81\ud2f0\ucf13 \uc0ac\uc6a9 \uac74\uc218 : [").append(bookTicketUseCnt).append("]").toString());
			if(bookTicketUseCnt > 0) {
				logger.error("\uc774\ubbf8 \uc0ac\uc6a9\ub41c \ud2f0\ucf13\uc774 \uc874\uc7ac \ud558\uc5ec \ucde8\uc18c\uac00 \ubd88\uac00\ub2a5 \ud569\ub2c8\ub2e4.");
				throw new ComBizException("G206");
			}
		}
	}

	/**
	 * 
	 * <pre>
	 * 결제, 발급 취소 처리
	 * </pre>
	 *
	 * @param params
	 * @param trxHis 
	 */
	@Transactional(rollbackFor=Exception.class)
	public void treePayCancel(TAData params, TAData trxHis) {
		
		logger.debug("\uacb0\uc81c \ubc0f \ubc1c\uae09 \ucde8\uc18c \ucc98\ub9ac \uc2dc\uc791");
		// The goods order cancel runs only when a transaction history is given. The channel link
		// call with "2" and the PAY_STAT "3" update always run, all inside this method's
		// transaction.
		if(trxHis != null) goodsService.orderCancel(params, trxHis);
		commonLinkService.getChLinkInfo(params, "2");
		
		try {
			TAData trxParams = new TAData();
			trxParams.set("TRX_NO", params.getString("order_no"));
			trxParams.set("PAY_STAT", "3");
			
			// A failure here becomes C999, and the rollback undoes writes already made in this
			// transaction.
			dao.update("goods.updateTrxPayStatHis", trxParams);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}

	/**
	 * 
	 * <pre>
	 * 결제 요청 성공 여부 조회
	 * </pre>
	 *
	 * @param params
	 * @return
	 */
	public TAData getPayStatInfo(TAData params) {
		
		TAData statInfo = null;
		
		try {
			statInfo = dao.select("pay.selectPayStatInfo", params.getString("order_no"));
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		// May return null when no status row exists; callers must check it.
		return statInfo;
	}

	public void test(TAData params) {
 
		// Writes STAT_CD "2" and TRX_NO into the caller's own map and passes the whole map to
		// goods.updateTrxHis, so its other keys reach the statement too.
		params.set("STAT_CD", "2");
		params.set("TRX_NO", params.getString("order_no"));
		
		try {
			dao.update("goods.updateTrxHis", params);
		} catch (Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
	}

}
