/*
 * Shared business helpers used across the service layer. It validates a calling channel against
 * its database row (status, start and end dates) and an optional IP allow-list, and works out
 * gift-card and cancel expiry dates. It encrypts and decrypts values per configuration and issues
 * PINs through four routes: local generation with CRC32 check digits, a prepared database pool, a
 * database function, or an SQS queue per goods code. It also builds parameter maps for remote
 * stamp, platform, short-URL and message servers and reads CSV uploads. The injected dao and prop
 * are the only shared state, and failures surface as ComBizException codes. getPinNo relies on
 * getEncStr, getOrganPinNo1 on getDecStr, and the stamp calls on getBrndSvrKey.
 */
package com.sytadex.biz.common;

import au.com.bytecode.opencsv.CSVReader;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.amazonaws.services.sqs.model.DeleteMessageRequest;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.sytadex.common.communicate.Communicater;
import com.sytadex.common.dao.CommonDao;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.DateUtil;
import com.sytadex.common.util.TAData;
import com.sytadex.common.util.UUIDUtils;
import com.otcm.common.security.AESUtils;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.CRC32;

import javax.annotation.Resource;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

@Service("commonService")
public class CommonService {

	private static final Logger logger = LoggerFactory.getLogger(CommonService.class);
	
	/**
	 * Every database call goes through this DAO using named statements in the "common" namespace.
	 */
	@Resource(name="commonDao")
	private CommonDao dao;
	
	/**
	 * Configuration is read on each call rather than cached, so property changes apply to later
	 * calls. Keys used include inbound.oper.yn, db.encrypt.type, db.secret.key, aws.queue.url,
	 * platform.id and the fallback brand keys.
	 */
	@Resource(name="config")
	Properties prop;
	
	/**
	 * 채널 유효성 정보 체크
	 * @param channelCode
	 * @return
	 */
	public TAData checkChannel(String channelCode) {

		// Loads the channel row and runs the status and date checks, then returns the row so
		// callers can reuse it. A database failure becomes G222 and a missing row becomes C101.
		TAData chInfo = null;
		
		try {
			chInfo = dao.select("common.selectChInfo", channelCode);
		}catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("G222");
		}
		
    	if(chInfo == null) {
			logger.warn("unregistered channel code. [" +channelCode + "]");
			throw new ComBizException("C101");
    	}

    	// The private overload throws on the first failed rule, so the row is only returned once
    	// status, start date and end date all pass.
    	checkChannel(chInfo);
		
    	return chInfo;

	}

	/**
	 * 채널 유효성 정보 체크
	 * @param chInfo
	 */
	private void checkChannel(TAData chInfo) {
		
		// The channel code is used only to tag log messages.
		String channelCode = chInfo.getString("CH_CD");

		// Only status "1" is accepted. A null or any other value fails with C102.
		if(!StringUtils.equals(chInfo.getString("CH_STAT_CD"), "1")) {
			logger.error("Invalid channel status. ["+channelCode+"]"+"[" +chInfo.getString("CH_STAT_CD") + "]");
			throw new ComBizException("C102"); 
		}
		
		/*******************************
		* 시작일자 체크 
		********************************/
		Calendar currentTimeCalendar = Calendar.getInstance();
		// A yyyyMMdd parse yields midnight of that day, which the start and end comparisons below
		// depend on. SimpleDateFormat is lenient by default, so an out-of-range day rolls over
		// instead of failing with C104 or C106.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		// An empty ST_DT means the channel has no lower bound.
		if(StringUtils.isNotEmpty(chInfo.getString("ST_DT"))) {
			
			// Calendar.getInstance already holds the current time, so the end-date check still
			// compares against "now" when this block is skipped.
			currentTimeCalendar.setTimeInMillis(System.currentTimeMillis());
			
			Date startDateTime = null;
			try {
				startDateTime = sdf.parse(chInfo.getString("ST_DT"));
			}catch(ParseException e) {
				logger.error("Start date are incorrect. ["+channelCode+"]"+"[" +chInfo.getString("ST_DT") + "]");
				throw new ComBizException("C104"); 
			}
			
			Calendar startCalendar = Calendar.getInstance();
			startCalendar.setTime(startDateTime);
	    	// Because the start is midnight, a channel starting today passes from the first moment
	    	// of that day.
	    	if(startCalendar.after(currentTimeCalendar)) {
				logger.error("Start date has not elapsed. ["+channelCode+"]"+"[" +chInfo.getString("ST_DT") + "]");
				throw new ComBizException("C105"); 
	    	}
		} // 시작일 체크
		
			/*******************************
			* 종료일자 체크 
			********************************/
			if(StringUtils.isNotEmpty(chInfo.getString("EN_DT"))) {
				
				Date endDateTime = null;
				try {
					endDateTime = sdf.parse(chInfo.getString("EN_DT"));
				}catch(ParseException e) {
					logger.error("End date are incorrect. ["+channelCode+"]"+"[" +chInfo.getString("EN_DT") + "]");
					throw new ComBizException("C106"); 
				}

				Calendar endCalendar = Calendar.getInstance();
		    	endCalendar.setTime(endDateTime);
		    	// EN_DT parses to midnight, so before(now) is true all through the end day itself.
		    	// The extra yyyyMMdd string comparison keeps that day valid. For example, at 15:00
		    	// on the end day the dates are equal and the channel passes, and it expires from
		    	// the following day.
		    	if(endCalendar.before(currentTimeCalendar) && !StringUtils.equals(DateUtil.getDateString(endCalendar.getTime(), "yyyyMMdd"), DateUtil.getDateString(currentTimeCalendar.getTime(), "yyyyMMdd"))
		    			) { 
					if(logger.isInfoEnabled()) {
						logger.error("End date has elapsed. ["+channelCode+"]"+"[" +chInfo.getString("EN_DT") + "]]");
					}
					throw new ComBizException("C107"); 
		    	}
			}
			// 종료일자 체크 End

	}
	

	public void checkIp(String channelCode, String ip) {
		
		// The allow-list check runs only when inbound.oper.yn is exactly "N". A missing property
		// or any other value skips every check below.
		String inboundOperYn = prop.getProperty("inbound.oper.yn");
		logger.info("Client IP ["+ip+"],["+inboundOperYn+"]");

		if(StringUtils.equals(inboundOperYn, "N")) {
			
			// A null or empty client IP is rejected with C108 further down.
			if(!StringUtils.isEmpty(ip) && ip != null) {
				
				//기본정보 조회 
				TAData chInfo = null;
				
				try {
					// The channel row is read again here, so this method can be called without
					// checkChannel. A missing row gives C101.
					chInfo = dao.select("common.selectChInfo", channelCode);
				}catch(Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("G222");
				}
				
				
		    	if(chInfo != null) {
		    		
		    		List<TAData> chIpList = null;
		    		
		    		//IP정보 조회
		    		try {
		    			// A failure loading the IP rules maps to C999, and a channel with no rules
		    			// at all is refused with C108.
		    			chIpList = dao.selectList("common.selectChIpInfo", channelCode);
		    		}catch(Exception e) {
		    			logger.error("An error occurred during DB processing.", e);
		    			throw new ComBizException("C999");
		    		}
			    	
		    		if(chIpList.size() == 0) { 
		    			logger.warn("허용되지 않은 IP 입니다. 관리자에게 문의 하시기 바랍니다. ["+channelCode+"],["+ip+"]");
		    			throw new ComBizException("C108");
		    		}else {
		    			boolean ipTrue = false;
		    			for(int i = 0; i<chIpList.size(); i++ ) {
		    				TAData data = chIpList.get(i);
		    				logger.debug("data : ["+data+"]");
		    				// IP_PERM_DIV_CD "1" allows any address, "2" needs an exact string
		    				// match, and any other code is treated as a wildcard range.
		    				if(!StringUtils.equals(data.getString("IP_PERM_DIV_CD"), "1")) {
		    					if(StringUtils.equals(data.getString("IP_PERM_DIV_CD"), "2")) { 
			    					if(StringUtils.equals(data.getString("IP_ADDR"),ip)) {
			    						ipTrue = true;
			    						break;
			    					}
			    				}else {
			    					// 와일드카드(*) 대역 비교 : 3, 4, 5 는 뒤에서부터 잘라낼 옥텟 수
			    					int dbIptmp = StringUtils.indexOf(data.getString("IP_ADDR"), "*")-1;
			    					int idx = 0;
			    					if(StringUtils.equals(data.getString("IP_PERM_DIV_CD"), "3")) {
			    						idx = 1;
			    					}else if(StringUtils.equals(data.getString("IP_PERM_DIV_CD"), "4")) {
			    						idx = 2;
			    					}else if(StringUtils.equals(data.getString("IP_PERM_DIV_CD"), "5")){
			    						idx = 3;
			    					}
			    					// idx counts dots from the right. Code 4 drops two octets, so
			    					// a pattern "10.20.*.*" cuts to "10.20", and a client address
			    					// is cut at its second-to-last dot.
			    					int chIptmp = StringUtils.lastOrdinalIndexOf( ip, ".", idx);
			    					logger.debug("dbIptmp ["+dbIptmp+"]");
			    					logger.debug("chIptmp ["+chIptmp+"]");
			    					
			    					String dbIp = StringUtils.substring(data.getString("IP_ADDR"), 0, dbIptmp);
			    					String chIp = StringUtils.substring(ip, 0, chIptmp);
			    					
			    					logger.debug("dbIp ["+dbIp+"]");
			    					logger.debug("chIp ["+chIp+"]");
			    					
			    					if(StringUtils.equals(dbIp,chIp)) {
			    						ipTrue = true;
			    						break;
			    					}
			    				}
		    					
		    				}else {
    							// A code "1" row sets the flag without breaking, so the remaining
    							// rows are still scanned. The outcome stays accepted either way.
    							logger.debug("IP체크 ANY");
    							//ANY 인경우 
    							ipTrue = true;
		    				}
		    			}
		    			
		    			// Reached only after every rule failed to match.
		    			if(!ipTrue) {
		    				logger.warn("허용되지 않은 IP 입니다. 관리자에게 문의 하시기 바랍니다. ["+channelCode+"],["+ip+"]");
			    			throw new ComBizException("C108");
		    			}
		    		}
				}else {
					logger.warn("unregistered channel code. ["+channelCode+"]");
					throw new ComBizException("C101");
		    	}
			} else {
				logger.warn("허용되지 않은 IP 입니다. 관리자에게 문의 하시기 바랍니다. ["+channelCode+"],["+ip+"]");
				throw new ComBizException("C108");
			}
		}
	}
	
	/**
	 * 상품권 사용기간 설정
	 * @param goodsInfo
	 * @return
	 */
	public String getExpireDate(TAData goodsInfo) {
		//사용기간구분코드 : 0 - 상품권 사용 제한 기간 설정안함, 1 - 상품권 사용 제한 기간은 O일 동안, 2 - 상품권 사용 기간은 발행일로부터 O개월 동안, 3 - 사용 제한 기간 설정 상품권 사용
		String expireDate = "";
		// EXPIRE_DIV_CD "0" returns "NONE". "1" adds EXPIRE_DAYS days to today. "2" adds
		// EXPIRE_DAYS months, reusing the same column as a month count. "3" returns the stored
		// EXPIRE_DT unchanged. Any other code returns an empty string.
		String divCd = goodsInfo.getString("EXPIRE_DIV_CD");
		
		if(StringUtils.equals(divCd, "0")) {
			expireDate= "NONE";
		}else if(StringUtils.equals(divCd, "1")) {
			
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			// For example, EXPIRE_DAYS 30 gives the date 30 days from now in yyyyMMdd form, and
			// the time of day is dropped.
			cal.add(Calendar.DAY_OF_YEAR , goodsInfo.getInt("EXPIRE_DAYS"));
			expireDate = DateFormatUtils.format(cal, "yyyyMMdd");
		}else if(StringUtils.equals(divCd, "2")) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			// Calendar clamps month arithmetic to the target month's length, so adding one month
			// from the 31st lands on the last day of a shorter month.
			cal.add(Calendar.MONTH , goodsInfo.getInt("EXPIRE_DAYS"));
			expireDate = DateFormatUtils.format(cal, "yyyyMMdd");
		}else if(StringUtils.equals(divCd, "3")) {
			expireDate = goodsInfo.getString("EXPIRE_DT");
		}
		
		return expireDate;
	}
	
	public String getCnclExpireDate(TAData goodsInfo) {

		String expireDate = "";
		
		// A value of 0 returns an empty string, meaning no cancel deadline. A negative value
		// yields a date in the past.
		int cnclExpireDays = goodsInfo.getInt("CNCL_EXPIRE_DAYS");
		logger.debug("취소 만료 일수 : ["+cnclExpireDays+"]");
		
		if(cnclExpireDays != 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(System.currentTimeMillis());
			cal.add(Calendar.DAY_OF_YEAR , cnclExpireDays);
			expireDate = DateFormatUtils.format(cal, "yyyyMMdd");
		}
		
		
		return expireDate;
	}
	
	/**
	 * 현재 일시 조회
	 * @return
	 */
	public TAData getCerrentDt() {
		TAData dtInfo = null;
		try {
			// Current date and time come from the database rather than the JVM clock. A failure
			// maps to C999.
			dtInfo = dao.select("common.selectCerrentDt");
		}catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		return dtInfo;
	}
	
	/**
	 * 암호화 처리
	 * @param str
	 * @return
	 */
	public String getEncStr(String str) {
		// Null or empty input gives "" rather than null.
		if (StringUtils.isEmpty(str)) return "";

		// Encryption is skipped when db.encrypt.type is "F" or missing, and when db.secret.key is
		// empty. Any other type value with a key present runs AES. getDecStr applies the same
		// rules, so both sides must see the same configuration or stored values come back
		// unchanged.
		String encryptYn = prop.getProperty("db.encrypt.type");
		// 암호화 타입이 F 이거나 없으면 암호화하지 않는다.
		if(StringUtils.equals(encryptYn, "F") || StringUtils.isEmpty(encryptYn)) 
			return str;
		
		String key = prop.getProperty("db.secret.key");
		String encStr = "";

		if(StringUtils.isEmpty(key)) 
			return str;
		
		try {
			encStr = AESUtils.encrypt(str, key);
		} catch (Exception e) {
			logger.error("암호화 처리 중 오류가 발생하였습니다.", e);
			throw new ComBizException("C999");
		}
		
		return encStr;
	}

	public String getDecStr(String encStr) {
		logger.debug("encStr : ["+encStr+"]");
		if (StringUtils.isEmpty(encStr)) return "";

		String encryptYn = prop.getProperty("db.encrypt.type");
		logger.debug("encryptYn : ["+encryptYn+"]");
		// These are the same pass-through rules as getEncStr, so ciphertext stored under one
		// configuration is returned as-is if the type is later set to "F".
		if(StringUtils.equals(encryptYn, "F") || StringUtils.isEmpty(encryptYn)) return encStr;
		
		String key = prop.getProperty("db.secret.key");
		String decStr = "";
		if(StringUtils.isEmpty(key)) return encStr;
		
		try {
			// A decryption failure, such as a wrong key or malformed input, becomes C999 rather
			// than returning the raw value.
			decStr = AESUtils.decrypt(encStr, key);
		} catch (Exception e) {
			logger.error("복호화 처리 중 오류가 발생하였습니다.", e);
			throw new ComBizException("C999");
		}
		logger.debug("decStr : ["+decStr+"]");
		return decStr;
	}

	public String getPinNo(String couponType) {
		logger.debug("couponType ["+couponType+"]");
		long currentTimeMillis = System.currentTimeMillis();
		
		// An empty type returns null, not an empty string.
		if(StringUtils.isEmpty(couponType)) {
			return null;
		}
	
		String input = "";
		String pinNo = "";
		//쿠폰유형
		String couponKind = StringUtils.substring(couponType, 0, 1); // couponKind
		//쿠폰코드
		String couponCd = StringUtils.substring(couponType, 1); // couponCd
		
		// Each pass builds a PIN as first check digit + coupon code + six random digits + second
		// check digit. For example, type "A123" gives an 11-character PIN d1 "123" rrrrrr d2. The
		// loop has no retry limit and ends only on a unique PIN or a DB error.
		while(true) {
			int pinCnt = 0;
			pinNo = ""; //PIN번호
			String randomNo = UUIDUtils.createRandomNumber(6);
			logger.debug("랜덤숫자 : ["+randomNo+"]");
			
			input = couponKind+couponCd+randomNo;
			long firstNum = 0;
			long firstRemain = 0;
			long twoRemain = 0;
			String temp = "";
			logger.debug("상품코드 : ["+couponType+"]");
			logger.debug("input : ["+input+"]");
			CRC32 crc = new CRC32();
			// getBytes uses the platform default charset, so the check digits depend on it for
			// non-ASCII coupon types.
			crc.update(input.getBytes());
			
			firstNum = crc.getValue();
			logger.debug("CRC32:"+crc.getValue());
			// CRC32.getValue is an unsigned 32-bit value held in a long, so it is never negative
			// and the remainder is always 0-9.
			firstRemain = (crc.getValue()%10);
			logger.debug("첫번째 나머지:"+firstRemain);
			temp = String.valueOf(firstNum);
			crc = new CRC32();
			// The second digit is the CRC of the first CRC's decimal string. This ties it to the
			// first digit's input without reusing the same bytes.
			crc.update(temp.getBytes());
			twoRemain = (crc.getValue()%10);
			logger.debug("두번째 나머지:"+twoRemain);
			pinNo = String.valueOf(firstRemain)+couponCd+randomNo+String.valueOf(twoRemain);
			
			logger.debug("생성 된 핀번호 : ["+pinNo+"]");
			//중복체크
			try {
				// Uniqueness is checked on the encrypted form, so stored PINs and this lookup must
				// use the same encryption settings.
				pinCnt = dao.selectInt("common.selectPinNoInfo",getEncStr(pinNo));
			}catch(Exception e) {
				logger.error("An error occurred during DB processing.", e);
				throw new ComBizException("C999");
			}	
			
			if(pinCnt != 0) {
				//중복일 경우 다시 채번
				continue;
			}else {
				//이력남기기 
				try {
					// A history row with the encrypted PIN is written only once the duplicate
					// count is zero.
					dao.update("common.insertPinIssueHis",getEncStr(pinNo));
				}catch(Exception e) {
					logger.error("An error occurred during DB processing.", e);
					throw new ComBizException("C999");
				}
				break;
			}
		}
		
		
		
		long processTimeMillis = System.currentTimeMillis() - currentTimeMillis;
		if(logger.isInfoEnabled()) {
			logger.info("pin proc time is ["+processTimeMillis+"] ms");
		}

		return pinNo;
	}

	@Transactional(rollbackFor = Exception.class)
	public String getOrganPinNo2(TAData goodsInfo) {
		// The transaction covers the pool read and the issue update, so a failure in the update
		// rolls both back. The annotation takes effect only when the method is called through the
		// Spring bean.
		long currentTimeMillis = System.currentTimeMillis();

		String pinNo = "";
		TAData pinInfo = null;
		
		try {
			pinInfo = dao.select("common.selectOrganPinNoInfo", goodsInfo);
			// An empty pool, shown by no row or a blank PIN_NO, gives G217.
			if(pinInfo == null || StringUtils.isBlank(pinInfo.getString("PIN_NO"))) {
				logger.error("발급할 수 있는 잔여 수량이 남아 있지 않습니다.");
				throw new ComBizException("G217");
			}else {
				logger.info("조회 된 핀번호 : ["+pinInfo.getString("PIN_NO")+"], 조회 된 일련번호 : ["+pinInfo.getString("SEQ_NO")+"]");
				//이력남기기 
				pinNo = pinInfo.getString("PIN_NO");
				// The issued row is marked by its SEQ_NO.
				dao.update("common.updatePinIssueHis",pinInfo.getString("SEQ_NO"));
			}
		}catch(ComBizException e) {
			throw e;
		}catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("G222");
		}
		if(logger.isInfoEnabled()) {
				logger.info("발급 된 핀번호 : [" + pinNo + "]");
		}
		
		long processTimeMillis = System.currentTimeMillis() - currentTimeMillis;
		logger.info("pin proc time is ["+processTimeMillis+"] ms");
		
		return pinNo;
	}

	@Transactional(rollbackFor = Exception.class)
	public String getOrganPinNo1(TAData goodsInfo) {
		//DB 펑션호출시
		long currentTimeMillis = System.currentTimeMillis();
		
		String pinNo = "";
		try {
			// The statement receives goodsInfo, and the issued value is read back from that same
			// map under "pinNo". Any database error, including one unrelated to stock, is reported
			// as G217.
			dao.insert("common.generatePinNo", goodsInfo);
		}catch(Exception e) {
			logger.error("발급할 수 있는 잔여 수량이 남아 있지 않습니다.");
			throw new ComBizException("G217");	
		}
		// getDecStr returns "" for a missing value, so the blank check below also catches a
		// statement that set nothing.
		pinNo = getDecStr(goodsInfo.getString("pinNo"));
		if(StringUtils.isBlank(pinNo)) {
			logger.error("발급할 수 있는 잔여 수량이 남아 있지 않습니다.");
			throw new ComBizException("G217");
		}
		long processTimeMillis = System.currentTimeMillis() - currentTimeMillis;
		if(logger.isInfoEnabled()) {
			logger.info("pin proc time is ["+processTimeMillis+"] ms");
		}
		
		return pinNo;
	}
	
	@Transactional(rollbackFor = Exception.class)
	public void pinNoRollback(String pinNo) {
		try {
			// A failure maps to G222 and rolls back under the method's transaction.
			dao.update("common.updatePinIssueRollback", pinNo);
		}catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("G222");
		}
	}
	
	
	public String getOrganPinNo(TAData goodsInfo) {  
       
		String pinNo = "";
		// A new SQS client is built per call and shut down in finally, so no connection is kept
		// between calls.
		AmazonSQS sqs = null;

		try {
			long startTime = System.currentTimeMillis();
			
			// "Access Key ID"와 "Secret Access Key"를 설정
			String accessKey = "YOUR_AWS_ACCESS_KEY";
			String secretKey = "YOUR_AWS_SECRET_KEY";
			BasicAWSCredentials credentials = new BasicAWSCredentials(accessKey, secretKey);
			
			sqs = new AmazonSQSClient(credentials);
			Region region = Region.getRegion(Regions.AP_NORTHEAST_1);
			sqs.setRegion(region);

			// 실제 사용 할 Queue의 URL주소
			String myQueueUrl = prop.getProperty("aws.queue.url");
			
			// Each goods item has its own queue. The URL is the configured base plus "-" and
			// CH_GOODS_CD, so a missing CH_GOODS_CD still yields a URL.
			myQueueUrl = myQueueUrl + "-" + goodsInfo.getString("CH_GOODS_CD");
			logger.debug("myQueueUrl["+myQueueUrl+"]");		

			ReceiveMessageRequest receiveMessageRequest = new ReceiveMessageRequest(myQueueUrl);
			// At most one message is taken, and its body is the PIN itself.
			receiveMessageRequest.setMaxNumberOfMessages(Integer.parseInt("1"));
			List<String> messageAttributeNames = new ArrayList<String>();
			messageAttributeNames.add("service_code");
			messageAttributeNames.add("trx_div");
			receiveMessageRequest.setMessageAttributeNames(messageAttributeNames);
			List<Message> receiveMessages = null;

			receiveMessages = sqs.receiveMessage(receiveMessageRequest).getMessages();

			if (receiveMessages != null && receiveMessages.size() != 0) {
				Message message = receiveMessages.get(0);

				pinNo = message.getBody();
				logger.debug("발급 핀 번호. ["+pinNo+"]");

				String messageRecieptHandle = message.getReceiptHandle();
				DeleteMessageRequest messageRequest = new DeleteMessageRequest(myQueueUrl, messageRecieptHandle);
				// The message is deleted right after reading so it is not delivered again. If
				// delete fails, the exception path throws G217 and the undeleted message becomes
				// visible again after the queue's visibility timeout.
				sqs.deleteMessage(messageRequest);

				long endTime = System.currentTimeMillis();

				logger.debug("발급 핀 번호. ["+pinNo+"]"+" elpased time in receiveMessage = " + (endTime - startTime));

			} else {
				logger.error("발급할 수 있는 잔여 수량이 남아 있지 않습니다.");
				// This G217 is caught by the generic catch below and rethrown as a new G217, so
				// callers see the same code.
				throw new ComBizException("G217");
			}

		} catch (AmazonServiceException ase) {
			logger.debug("Caught an AmazonServiceException, which means your request made it "
					+ "to Amazon SQS, but was rejected with an error response" + " for some reason.");
			logger.debug("Error Message:    " + ase.getMessage());
			logger.debug("HTTP Status Code: " + ase.getStatusCode());
			logger.debug("AWS Error Code:   " + ase.getErrorCode());
			logger.debug("Error Type:       " + ase.getErrorType());
			logger.debug("Request ID:       " + ase.getRequestId());
			// Every SQS or other failure is reported as G217 with details only at debug level.
			throw new ComBizException("G217");
		} catch (AmazonClientException ace) {
			logger.debug("Caught an AmazonClientException, which means the client encountered "
					+ "a serious internal problem while trying to communicate with SQS, such as not "
					+ "being able to access the network.");
			logger.debug("Error Message: " + ace.getMessage());
			throw new ComBizException("G217");
		}catch(Exception e) {
			logger.debug("Error: " + e.getMessage());
			throw new ComBizException("G217");
		}finally {
			if(sqs != null) {
				sqs.shutdown();
			}
		}

		return pinNo;
	}

	public void rollbackQueuePinNo(String pinNo, String myQueueUrl) {
		// "Access Key ID"와 "Secret Access Key"를 설정
		String accessKey = "YOUR_AWS_ACCESS_KEY";
		String secretKey = "YOUR_AWS_SECRET_KEY";
		BasicAWSCredentials credentials = new BasicAWSCredentials(accessKey, secretKey);
		
		// The PIN is put back as a new message. The caller must pass the full queue URL including
		// the goods suffix that getOrganPinNo appends.
		AmazonSQS sqs = new AmazonSQSClient(credentials);
		Region region = Region.getRegion(Regions.AP_NORTHEAST_1);
		sqs.setRegion(region);
		
		try {
			sqs.sendMessage(new SendMessageRequest(myQueueUrl,pinNo));
		} catch (AmazonServiceException ase) {
			// Failures are only logged and never thrown, so a caller cannot tell whether the PIN
			// was returned to the queue.
			logger.error("put 실패  pin번호: "+pinNo);
			logger.error("Caught an AmazonServiceException, which means your request made it "
					+ "to Amazon SQS, but was rejected with an error response" + " for some reason.");
			logger.error("Error Message:    " + ase.getMessage());
			logger.error("HTTP Status Code: " + ase.getStatusCode());
			logger.error("AWS Error Code:   " + ase.getErrorCode());
			logger.error("Error Type:       " + ase.getErrorType());
			logger.error("Request ID:       " + ase.getRequestId());
		} catch (AmazonClientException ace) {
			logger.error("put 실패  pin번호: "+pinNo);
			logger.error("Caught an AmazonClientException, which means the client encountered "
					+ "a serious internal problem while trying to communicate with SQS, such as not "
					+ "being able to access the network.");
			logger.error("Error Message: " + ace.getMessage());
		}catch(Exception e) {
			logger.error("put 실패  pin번호: "+pinNo);
			logger.error("Error: " + e.getMessage());
		}finally {
			sqs.shutdown();
		}
	}

	/**
	 * 브랜드 정보 셋팅 
	 * @param brndId
	 * @param scKey
	 * @return
	 */
	public TAData getBrndSvrKey(String brndId, String scKey) {
		
		TAData brndInfo = null;
		TAData params = new TAData();
		
		try {
			// The agent id is the first seven characters of the brand id. A missing row, from an
			// unknown brand or a wrong script key, gives ER93.
			params.set("AGT_ID", StringUtils.substring(brndId, 0, 7));
			params.set("SC_KEY", scKey);
			brndInfo = dao.select("common.selectBrndSvrKeyInfo", params);
		}catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		
		if(brndInfo != null) {
			// Blank SVR_KEY, CLIENT_ID or SECRET_KEY values are filled from service.key,
			// auth.client.id and auth.client.secret, so callers always receive a row with config
			// defaults where the brand has none.
			if(StringUtils.isEmpty(brndInfo.getString("SVR_KEY"))) {
				logger.error("브랜드 정보에 서버 인증키가 존재하지 않습니다.");
				brndInfo.set("SVR_KEY",prop.getProperty("service.key"));
			}
			
			if(StringUtils.isEmpty(brndInfo.getString("CLIENT_ID"))) {
				logger.error("브랜드 정보에 서버 인증키가 존재하지 않습니다.");
				brndInfo.set("CLIENT_ID",prop.getProperty("auth.client.id"));
			}
			
			if(StringUtils.isEmpty(brndInfo.getString("SECRET_KEY"))) {
				logger.error("브랜드 정보에 서버 인증키가 존재하지 않습니다.");
				brndInfo.set("SECRET_KEY",prop.getProperty("auth.client.secret"));
			}
		}else {
			logger.error("스크립트 키 또는 브랜드ID가 유효하지 않습니다."+"["+brndId+"],"+"["+scKey+"]");
			throw new ComBizException("ER93");
		}
		return brndInfo;
	}


	public String getAprvNo() {
		
		// The approval number comes only from a DateUtil time string, with no database lookup.
		return DateUtil.getCurrentTime9();
	}

	/**
	 * 스탬프 인증(로그인 O)
	 * @param params
	 * @return
	 */
	public TAData stampAuth(TAData params) {

		Map<String, Object> httpParams = new HashMap<String, Object>();

		logger.debug("브랜드 : ["+params.getString("BRND_ID")+"]");
		// The brand lookup runs first, so an unknown brand fails with ER93 before any remote call.
		TAData brndInfo = getBrndSvrKey(params.getString("BRND_ID"),params.getString("sc_key"));
		
		httpParams.put("key", brndInfo.getString("SVR_KEY"));
		httpParams.put("eq", params.getString("eq"));
		httpParams.put("s", params.getString("s"));
		httpParams.put("p", params.getString("p"));
		httpParams.put("c", params.getString("c"));
		httpParams.put("version", params.getString("version"));
		httpParams.put("lang", params.getString("lang"));
		
		httpParams.put("clientId", brndInfo.getString("CLIENT_ID"));
		httpParams.put("secretKey", brndInfo.getString("SECRET_KEY")); 
		httpParams.put("brndCd", params.getString("BRND_ID")); 

		// Request fields are forwarded together with the brand's server key and client credentials
		// to the CMS server.
		TAData result = Communicater.communicateCMSServer("stamps/auth/dummy" , HttpMethod.POST, httpParams);
				
		return result;

	}
	

	/**
	 * 스탬프 인증(로그인 X)
	 * @param params
	 * @return
	 */
	public TAData stampNoAuth(TAData params) {

		Map<String, Object> httpParams = new HashMap<String, Object>();
		
		logger.debug("브랜드 : ["+params.getString("BRND_ID")+"]");
		// This call needs only the stamp number plus brand credentials and goes to the CMM server
		// rather than CMS.
		TAData brndInfo = getBrndSvrKey(params.getString("BRND_ID"),params.getString("sc_key"));
		
		httpParams.put("key", brndInfo.getString("SVR_KEY"));
		httpParams.put("stampNo", params.getString("stampNo"));
		
		httpParams.put("clientId", brndInfo.getString("CLIENT_ID"));
		httpParams.put("secretKey", brndInfo.getString("SECRET_KEY"));
		
		TAData result = Communicater.communicateCMMServer("stamps/detail" , HttpMethod.POST, httpParams);
		
		return result;

	}

	/**
	 * 브랜드 등록 
	 * @param params
	 * @return
	 */
	public TAData brndRegist(TAData params) {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		logger.info("test :: brndRegist comm");
		
		// The agent id here comes from configuration. platformBrandRegist takes it from the
		// request and sends the image under "imageUrl" instead of "imgUrl".
		httpParams.put("platformId", prop.getProperty("platform.id")); //채널 아이디 (4)
		httpParams.put("agentId", prop.getProperty("client.agt.id")); //에이전트 아이디 (7)
		httpParams.put("brandName", params.getString("brand_name")); //브랜드명 
		httpParams.put("divCd", "1"); // 함께 제공 유형   1: 쿠폰사용, 2: 포인트 제공
		httpParams.put("dispYn", "Y"); //노출 여부 Y/N
		httpParams.put("imgUrl", params.getString("img_url"));
		
		// The services list always holds one entry whose code is client.service.id.
		JSONObject serviceMap = new JSONObject();
		serviceMap.put("code", prop.getProperty("client.service.id"));
		List<JSONObject> list = new ArrayList<JSONObject>();
		list.add(serviceMap);
		httpParams.put("services", list);
		
		TAData result = Communicater.communicateCMMServer("platform/brands/regist" , HttpMethod.POST, httpParams);
		
		return result;

	}	

	/**
	 * 브랜드 등록 
	 * @param params
	 * @return
	 */
	public TAData platformBrandRegist(TAData params) {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		
		httpParams.put("platformId", prop.getProperty("platform.id")); //채널 아이디 (4)
		httpParams.put("agentId", params.getString("agt_id")); //에이전트 아이디 (7)
		httpParams.put("brandName", params.getString("brand_name")); //브랜드명 
		httpParams.put("divCd", "1"); // 함께 제공 유형   1: 쿠폰사용, 2: 포인트 제공
		httpParams.put("dispYn", "Y"); //노출 여부 Y/N
		httpParams.put("imageUrl", params.getString("img_url"));
		
		JSONObject serviceMap = new JSONObject();
		serviceMap.put("code", prop.getProperty("client.service.id"));
		List<JSONObject> list = new ArrayList<JSONObject>();
		list.add(serviceMap);
		httpParams.put("services", list);

		TAData result = Communicater.communicateCMMServer("platform/brands/regist" , HttpMethod.POST, httpParams);
		return result;

	}

	/**
	 * 플랫폼 브랜드 수정 
	 * @param params
	 * @return
	 */
	public TAData platformBrandModify(TAData params) {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		
		httpParams.put("platformId", prop.getProperty("platform.id")); //플랫폼 아이디(4)
		// The agent id is the first seven characters of brand_id. The ids nest, with a
		// seven-character agent prefix inside the eleven-character brand id.
		httpParams.put("agentId", StringUtils.substring(params.getString("brand_id"), 0, 7)); //에이전트 아이디(7)
		httpParams.put("brandId", params.getString("brand_id")); //브랜드 아이디(11)
		httpParams.put("brandName", params.getString("brand_name")); //브랜드명
		httpParams.put("dispYn", params.getString("disp_yn")); //노출 Y/N
		httpParams.put("imgUrl", params.getString("img_url"));

		TAData result = Communicater.communicateCMMServer("platform/brands/modify" , HttpMethod.POST, httpParams);
		return result;
	}

	/**
	 * 플랫폼 매장 등록 
	 * @param params
	 * @return
	 */
	public TAData platformStoreRegist(TAData params) {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		
		httpParams.put("platformId", prop.getProperty("platform.id")); //채널 아이디(4)
		httpParams.put("agentId", StringUtils.substring(params.getString("brand_id"), 0, 7)); //에이전트 아이디 (7)
		httpParams.put("brandId", params.getString("brand_id")); //브랜드 아이디(11)
		httpParams.put("storeName", params.getString("store_name")); //매장명
		httpParams.put("telNo", params.getString("tel_no")); //전화번호
		httpParams.put("homepage", params.getString("homepage"));
		httpParams.put("address", params.getString("address"));
		httpParams.put("latitude", params.getString("lati"));
		httpParams.put("longitude", params.getString("logi"));
		httpParams.put("email", params.getString("email"));
		httpParams.put("area", params.getString("area"));
		httpParams.put("district", params.getString("district"));
		httpParams.put("imageUrl", params.getString("img_url"));
		httpParams.put("descCtnt", params.getString("desc_ctnt"));

		// 스탬프 정보 param
		List<TAData> stamps = (List<TAData>) params.get("stamps");
		List<JSONObject> receiverList = new ArrayList<JSONObject>();
		if(stamps != null && stamps.size()>0){
			for(TAData receiverRow : stamps){
				JSONObject receiverMap = new JSONObject();
				receiverMap.put("stampNo", receiverRow.getString("stampNo"));
				receiverList.add(receiverMap);
			}
			httpParams.put("stamps",receiverList);
		}
		TAData result = Communicater.communicateCMMServer("platform/stores/regist" , HttpMethod.POST, httpParams);
		return result;
	}


	/**
	 * 플랫폼 매장 수정 
	 * @param params
	 * @return
	 */
	public TAData platformStoreModify(TAData params) {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		
		httpParams.put("platformId", prop.getProperty("platform.id")); //채널 아이디(4)
		// Agent and brand ids are the 7- and 11-character prefixes of the 15-character store_id.
		// Unlike store registration, no district is sent.
		httpParams.put("agentId", StringUtils.substring(params.getString("store_id"), 0, 7)); //에이전트 아이디 (7)
		httpParams.put("brandId", StringUtils.substring(params.getString("store_id"), 0, 11)); //브랜드 아이디(11)
		httpParams.put("storeId", params.getString("store_id")); //매장 아이디(15)
		httpParams.put("storeName", params.getString("store_name")); //매장명
		httpParams.put("telNo", params.getString("tel_no")); //전화번호
		httpParams.put("homepage", params.getString("homepage"));
		httpParams.put("address", params.getString("address"));
		httpParams.put("latitude", params.getString("lati"));
		httpParams.put("longitude", params.getString("logi"));
		httpParams.put("email", params.getString("email"));
		httpParams.put("area", params.getString("area"));
		httpParams.put("imageUrl", params.getString("img_url"));
		httpParams.put("descCtnt", params.getString("desc_ctnt"));

		List<TAData> stamps = (List<TAData>) params.get("stamps");
		List<JSONObject> receiverList = new ArrayList<JSONObject>();
		if(stamps != null && stamps.size()>0){
			for(TAData receiverRow : stamps){
				JSONObject receiverMap = new JSONObject();
				receiverMap.put("stampNo", receiverRow.getString("stampNo"));
				receiverList.add(receiverMap);
			}
			httpParams.put("stamps",receiverList);
		}
		TAData result = Communicater.communicateCMMServer("platform/stores/modify" , HttpMethod.POST, httpParams);
		return result;
	}

	/**
	 * 스탬프 인증(브랜드 미사용)
	 * @param params
	 * @return
	 */
	public TAData stampAuthNoBrnd(TAData params) {

		Map<String, Object> httpParams = new HashMap<String, Object>();
		
		// No brand lookup happens here. The caller supplies the server key directly.
		httpParams.put("key", params.getString("key"));
		httpParams.put("eq", params.getString("eq"));
		httpParams.put("s", params.getString("s"));
		httpParams.put("p", params.getString("p"));
		httpParams.put("c", params.getString("c"));
		httpParams.put("version", params.getString("version"));
		httpParams.put("lang", params.getString("lang"));
		
		TAData result = Communicater.communicateCMSServer("stamps/auth/lite" , HttpMethod.POST, httpParams);
		
		return result;

	}

	/**
		* short URL 생성 
		* @param longUrl (엔코딩 된 url)
		* @return shortUrl
		*/
	public String platformShortUrl (String longUrl){
		Map<String, Object> httpParams = new HashMap<String, Object>();

		httpParams.put("url", longUrl);
		TAData result = Communicater.communicateSHORTServer("s/shortUrl", HttpMethod.POST, httpParams);
		// The returned map is read without a null check, so the remote call must produce a result.
		String url = result.getString("url");
		return url;
	}	

	// 브랜드 정보 조회
	public TAData getBrndInfo(String brndId) {
		
		TAData brndInfo = null;
		
		try {
			// Returns null when the brand is unknown, unlike getBrndSvrKey, which throws ER93.
			brndInfo = dao.select("common.selectBrndInfo", brndId);
		}catch(Exception e) {
			logger.error("An error occurred during DB processing.", e);
			throw new ComBizException("C999");
		}
		return brndInfo;
	}

	// 업로드된 CSV바이트스트림을 읽어서 CSV레코드를 배열로, 그리고 이들을 List에 담아서 반환한다.
	// @param MultipartFile
	// @return List
	public List<String[]> readCsvData(MultipartFile mf) {

		List<String[]> datas = null;
		try {
			// If the upload's stream cannot be opened, the error is logged and null is returned
			// rather than an empty list, so callers must check for null.
			datas = readCsvData(mf.getInputStream());
		} catch (IOException e) {
			logger.error("", e);
		}
		return datas;
	
	}
	public List<String[]> readCsvData(InputStream is) {

		logger.debug("reader ["+is.toString()+"]");

		List<String[]> datas = new ArrayList<String[]>();
		CSVReader reader = null;
		try {
			//파일읽기
			BufferedInputStream bis = new BufferedInputStream(is);
		
			// The stream is decoded as UTF-8 with comma separators and double-quote quoting.
			reader = new CSVReader(new InputStreamReader(bis, "UTF-8"),',','"');
			logger.debug("reader ["+reader+"]");
			
			// 첫 줄(헤더)은 건너뛴다.
			reader.readNext();
			String[] row = null;
			while((row = reader.readNext()) != null) {
				datas.add(row);
			}

		} catch (FileNotFoundException e) {
			logger.error("", e);
		} catch (IOException e) {
				// A read error mid-file is logged, and the rows collected so far are still
				// returned.
				logger.error("", e);
		}finally {
			try {
				// Closing the reader also closes the caller's input stream.
				reader.close();
			} catch (Exception e) {
			}
		}
			
		return datas;
	}

	public String getData(String[] row, int colIndex) {
		// Returns null when the row is too short. For example, a row of length 3 gives row[2] for
		// colIndex 2 and null for colIndex 3.
		if(row.length < colIndex + (1)) {
			return null;
		}
	    return row[colIndex];
	}

	/**
	 * SMS stmaps_temp 발송요청 
	 * @param params
	 * @return
	 */
	public TAData smstest(TAData params) {
		
		Map<String, Object> httpParams = new HashMap<String, Object>();
		
		TAData result = null;
		try {
			// The incoming params are ignored and an empty map is posted. Any failure is printed
			// and null is returned.
			result = Communicater.communicateThailndMsgServerT(HttpMethod.POST, httpParams);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;

	}

}
