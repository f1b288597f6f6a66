/*
 * Wraps outbound HTTP calls to several backend and external servers behind static methods. Each
 * method resolves a target URL from the injected config properties, a caller-supplied string or
 * the map's url entry, then hands off to a private sender. The JSON senders write the whole
 * parameter map as the Jackson request body, exchange it through a new RestTemplate, and parse the
 * reply with json-lib. They differ in the Authorization header they send and in which response
 * keys they read. A send failure inside them becomes ComBizException("ER98"), and a reply code
 * other than "0000" becomes ComBizException carrying the server's code and message. Two further
 * methods post an XML transaction built from local values instead of the map.
 */
package com.sytadex.common.communicate;

import com.amazonaws.util.Base64;
import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.DateUtil;
import com.sytadex.common.util.TAData;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Resource;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * <pre>
 * 서버 통신 유틸리티 클래스
 * </pre>
 */

@Component
public class Communicater {

	private static final Logger logger = LoggerFactory.getLogger(Communicater.class);
	/**
	 * Static so the static methods can read it. It stays null until Spring calls
	 * setPrivateProperties, and any getProperty lookup before then throws NullPointerException.
	 */
	private static Properties properties;

	
    public static final String smsurl = "http://tunnel.911itwist.com:8080/servlet/sendSMS.do";
    /**
     * Joined with password as username:password, Base64-encoded and set as the Authorization
     * header of communicateTHServer, without a Basic prefix.
     */
    public static final String username = "YOUR_USERNAME";
    public static final String password = "YOUR_PASSWORD";
	
    
	/**
	 * 설정파일 읽기
	 * @param privateProperties
	 */
	@Resource(name = "config")
	public void setPrivateProperties(Properties privateProperties) {
		// Spring calls this instance setter when it builds the bean, and from then on every static
		// sender shares this one Properties object.
		properties = privateProperties;
	}
	/**
	 * <pre>
	 * 인증이 필요하지 않으며, Link 장비와 통신
	 * </pre>
	 * @param serverUrl
	 * @param method
	 * @param httpParams
	 * @return
	 */
	public static TAData communicateLinkNotAuthServer(String serverUrl, HttpMethod method, Map<String, Object> httpParams) {
		// No URL prefix is applied, so serverUrl must already be absolute. The call goes out
		// without an Authorization header.
		return communicateNotAuthServer(serverUrl, method, httpParams);
	}
	
	
	/**
	 * CSC(콜센터)와 통신
	 * @param uri
	 * @param method
	 * @param httpParams
	 * @return
	 */
	public static TAData communicateCSCServer(String uri, HttpMethod method, Map<String, Object> httpParams) {
		// The configured base is joined by plain concatenation, so uri needs its own leading slash
		// if the base ends without one. A missing server.csc.url key gives the text null followed
		// by uri.
		String serverUrl = properties.getProperty("server.csc.url") + uri;
		return communicateServer(serverUrl, method, httpParams);
	}
	
	/**
	 * CMS(카드) Server와 통신
	 * @param trxCd
	 * @param method
	 * @param httpParams
	 * @return
	 */
	public static TAData communicateCMSServer(String trxCd, HttpMethod method, Map<String, Object> httpParams) {
		// Same concatenation as the CSC call, keyed by server.cms.url, and sent through the
		// authenticated sender.
		String serverUrl = properties.getProperty("server.cms.url") + trxCd;
		return communicateServer(serverUrl, method, httpParams);
	}
	
	/**
	 * CMM(회원) Server와 통신
	 * @param trxCd
	 * @param method
	 * @param httpParams
	 * @return
	 */
	public static TAData communicateCMMServer(String trxCd, HttpMethod method, Map<String, Object> httpParams) {
		// Same pattern as the CMS call, keyed by server.cmm.url.
		String serverUrl = properties.getProperty("server.cmm.url") + trxCd;
		return communicateServer(serverUrl, method, httpParams);
	}
	
	/**
	 * CCP(결제) Server와 통신
	 * @param trxCd
	 * @param method
	 * @param httpParams
	 * @return
	 */
	public static TAData communicateCCPServer(String trxCd, HttpMethod method, Map<String, Object> httpParams) {
		// Same pattern as the CMS call, keyed by server.ccp.url.
		String serverUrl = properties.getProperty("server.ccp.url") + trxCd;
		return communicateServer(serverUrl, method, httpParams);
	}
	
	/**
	 * 단축URL Server와 통신
	 * @param trxCd
	 * @param method
	 * @param httpParams
	 * @return
	 */
	public static TAData communicateSHORTServer(String trxCd, HttpMethod method, Map<String, Object> httpParams) {
		// Reads server.com.url but, unlike the other configured servers, uses the sender that adds
		// no Authorization header.
		String serverUrl = properties.getProperty("server.com.url") + trxCd;
		return communicateNotAuthServer(serverUrl, method, httpParams);
	}
	
	/**
	 * treepay 서버와 통신
	 * @param serverUrl
	 * @param method
	 * @param httpParams
	 * @return
	 */
	public static TAData communicateTreePayServer(String serverUrl, HttpMethod method, Map<String, Object> httpParams) {
		// Passes straight through to communicateTreepayServer, whose result holds only resCd and
		// resMsg.
		return communicateTreepayServer(serverUrl, method, httpParams);
	}
	
	/**
	 * 로그 출력용으로 지정된 키의 값을 가린 파라미터 문자열을 만든다.
	 * @param params
	 * @param key
	 * @return
	 */
	private static String maskedParams(Map<String, Object> params, String key) {
		// The copy means the caller's map keeps the real value, and that map is still serialized
		// as the request body. Iteration order follows the source map.
		Map<String, Object> masked = new LinkedHashMap<String, Object>(params);
		if (masked.containsKey(key)) {
			// containsKey is true even when the value is null, so a present but null key also
			// prints as ****. For example, {clientId=a, secretKey=s} logs as {clientId=a,
			// secretKey=****}.
			masked.put(key, "****");
		}
		return masked.toString();
	}
	
	/**
	 * 지정된 서버와 통신작업을 한다.
	 * @param serverUrl
	 * @param method
	 * @param httpParams
	 * @return
	 */
	private static TAData communicateServer(String serverUrl, HttpMethod method, Map<String, Object> httpParams) {

		logger.debug("통신처리 시작");

		TAData result			= null;
		
		JSONObject json = null;	
		JSONObject jsonResult = null;		
		String jsonMessage = "";
		
		//@formatter:off
		try {
			logger.info("메시지를 송신합니다. " + serverUrl );
			// Only secretKey is masked, and clientId is logged as given.
			logger.info(maskedParams(httpParams, "secretKey"));
			
			// HTTP Header 정보 생성
			HttpHeaders headers = new HttpHeaders();
			List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
			acceptableMediaTypes.add(MediaType.APPLICATION_JSON);
			
			// 사용자 인증 정보
			String clientId = (String)httpParams.get("clientId");
			// A caller may override the credentials per call. Missing or empty values fall back to
			// the config's auth.client.id and auth.client.secret.
			if(StringUtils.isEmpty(clientId)) {
				// 기본 인증정보
				clientId = properties.getProperty("auth.client.id");
			}
			// A non-String value here fails the cast inside the try, so it also ends as ER98.
			String secretKey = (String)httpParams.get("secretKey");
			if(StringUtils.isEmpty(secretKey)) {
				// 기본 인증정보
				secretKey = properties.getProperty("auth.client.secret");
			}
			
			headers.setAccept(acceptableMediaTypes);
			// String.valueOf turns a null clientId into the text null, and StringBuilder appends a
			// null secretKey the same way. The id:secret pair is encoded with getBytes in the
			// platform default charset before Base64.
			headers.set("Authorization", "Basic " + Base64.encodeAsString(new StringBuilder(String.valueOf(clientId)).append(":").append(secretKey).toString().getBytes()));
			headers.setContentType(new MediaType("application", "json", Charset.forName("UTF-8")));
			// The whole map is written as the JSON body, including clientId and secretKey when the
			// caller supplied them. A value Jackson cannot serialize throws here and ends as ER98.
			HttpEntity<String> httpEntity = new HttpEntity<String>(new ObjectMapper().writeValueAsString(httpParams), headers);
			
			RestTemplate restTemplate = new RestTemplate();
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			
			// HTTP 요청
			ResponseEntity<String> responseEntity = restTemplate.exchange(serverUrl, method, httpEntity, String.class);
			
			// A reply with no body leaves jsonMessage null, so the toString on the next line
			// throws inside the try and also surfaces as ER98.
			jsonMessage	= responseEntity.getBody();
			logger.info("메시지를 수신합니다. " + jsonMessage.toString() );
		}	catch (Exception e) {
			logger.error("서버와 연동 중 오류가 발생하였습니다.", e);
			// The cause is only logged. Callers see the fixed code ER98 for a connection error, an
			// HTTP error status raised by RestTemplate, or a serialization error alike.
			throw new ComBizException("ER98");
		}
		//@formatter:on
		
		// JSON 파라미터 생성
		json = JSONObject.fromObject(jsonMessage);
		// Parsing happens outside the try, so a non-JSON body throws json-lib's exception rather
		// than ComBizException. A non-String resCd would fail the cast the same way.
		String resCd = (String) json.get("resCd");
		String resMsg = (String) json.get("resMsg");
		
		// Success is exactly the string 0000. A missing resCd is null, which also fails, and the
		// thrown ComBizException then carries a null code.
		if(!StringUtils.equals(resCd, "0000")) {
			logger.error("서버와 통신결과 오류응답을 받았습니다. [" + resCd + "][" + resMsg + "]");
			throw new ComBizException(resCd, resMsg);
		}
		
		jsonResult = json.getJSONObject("result");
		// A JSON null result means success with no payload and yields new TAData(false) rather
		// than null. Otherwise the result object is converted through TAData.jsonToTAData.
		if(jsonResult.isNullObject()) return new TAData(false);
		result = TAData.jsonToTAData(jsonResult);		
		
		return result;
	}	
	
	
	/**
	 * 편의점 POS 와의 통신
	 * @param trxCd
	 * @param method
	 * @param httpParams
	 * @return
	 */
	public static TAData communicatePosServer(String trxCd, HttpMethod method, Map<String, Object> httpParams) {
		// For example, trxCd T100 gives the pos.gw.url value, then /T100.json.
		String serverUrl = properties.getProperty("pos.gw.url") + "/" + trxCd + ".json";
		return communicateNotAuthServer(serverUrl, method, httpParams);
	}
	
	/**
	 * 제휴사 쇼핑몰과 통신
	 * @param method
	 * @param httpParams
	 * @return
	 */
	public static TAData communicateMallServer(HttpMethod method, Map<String, Object> httpParams) {		
		// The target comes from the map's url entry, and that entry is still serialized into the
		// body along with every other entry.
		String serverUrl = (String)httpParams.get("url");
		return communicateNotAuthServer(serverUrl, method, httpParams);
	}
	
	/**
	 * 외부시스템 단순통신
	 * @param method
	 * @param httpParams
	 * @return
	 */
	public static TAData communicateExtServer(HttpMethod method, Map<String, Object> httpParams) {		
		// Same url lookup as the mall call, but sent through communicateEtcServer, which
		// authenticates with the map's clientKey.
		String serverUrl = (String)httpParams.get("url");
		return communicateEtcServer(serverUrl, method, httpParams);
	}
	
	/**
	 * 게이트웨이와 통신작업을 한다. (ID.pwd 정보 필요없음.)
	 * @param serverUrl
	 * @param method
	 * @param httpParams
	 * @return
	 */
	private static TAData communicateNotAuthServer(String serverUrl, HttpMethod method, Map<String, Object> httpParams) {

		logger.debug("GW 통신처리 시작");

        TAData result			= null;
		
		JSONObject json = null;	
		JSONObject jsonResult = null;		
		String jsonMessage = "";
		
		//@formatter:off
		try {
			logger.info("메시지를 송신합니다. " + serverUrl );
			// Parameters are logged as they are, with no masking.
			logger.info(httpParams.toString());
			
			// HTTP Header 정보 생성
			HttpHeaders headers = new HttpHeaders();
			List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
			acceptableMediaTypes.add(MediaType.APPLICATION_JSON);
			
			// Same headers as communicateServer without Authorization. The reply check and result
			// conversion below match it step for step.
			headers.setAccept(acceptableMediaTypes);
			headers.setContentType(new MediaType("application", "json", Charset.forName("UTF-8")));
			HttpEntity<String> httpEntity = new HttpEntity<String>(new ObjectMapper().writeValueAsString(httpParams), headers);
			
			RestTemplate restTemplate = new RestTemplate();
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			
			// HTTP 요청
			ResponseEntity<String> responseEntity = restTemplate.exchange(serverUrl, method, httpEntity, String.class);
			
			jsonMessage	= responseEntity.getBody();
			logger.info("메시지를 수신합니다. " + jsonMessage.toString() );
		}	catch (Exception e) {
			logger.error("서버와 연동 중 오류가 발생하였습니다.", e);
			throw new ComBizException("ER98");
		}
		//@formatter:on
		
		// JSON 파라미터 생성
		json = JSONObject.fromObject(jsonMessage);
		String resCd = (String) json.get("resCd");
		String resMsg = (String) json.get("resMsg");
		
		if(!StringUtils.equals(resCd, "0000")) {
			logger.error("서버와 통신결과 오류응답을 받았습니다. [" + resCd + "][" + resMsg + "]");
			throw new ComBizException(resCd, resMsg);
		}
		
		jsonResult = json.getJSONObject("result");
		if(jsonResult.isNullObject()) return new TAData(false);
		result = TAData.jsonToTAData(jsonResult);		
		
		return result;
	}
	
	/**
	 * treepay 서버와 통신작업을 한다. (ID.pwd 정보 필요없음.)
	 * @param serverUrl
	 * @param method
	 * @param httpParams
	 * @return
	 */
	
	private static TAData communicateTreepayServer(String serverUrl, HttpMethod method, Map<String, Object> httpParams) {
		logger.debug("treepay 통신처리 시작");

        TAData result			= null;
		
		JSONObject json = null;	
		JSONObject jsonResult = null;		
		String jsonMessage = "";
		
		//@formatter:off
		try {
			logger.info("메시지를 송신합니다. " + serverUrl );
			logger.info(httpParams.toString());
			
			// HTTP Header 정보 생성
			HttpHeaders headers = new HttpHeaders();
			List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
			acceptableMediaTypes.add(MediaType.APPLICATION_JSON);
			
			headers.setAccept(acceptableMediaTypes);
			headers.setContentType(new MediaType("application", "json", Charset.forName("UTF-8")));
			HttpEntity<String> httpEntity = new HttpEntity<String>(new ObjectMapper().writeValueAsString(httpParams), headers);
			
			RestTemplate restTemplate = new RestTemplate();
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			
			// HTTP 요청
			ResponseEntity<String> responseEntity = restTemplate.exchange(serverUrl, method, httpEntity, String.class);
			
			jsonMessage	= responseEntity.getBody();
			logger.info("메시지를 수신합니다. " + jsonMessage.toString() );
		}	catch (Exception e) {
			logger.error("서버와 연동 중 오류가 발생하였습니다.", e);
			throw new ComBizException("ER98");
		}
		//@formatter:on
		
		// JSON 파라미터 생성
		json = JSONObject.fromObject(jsonMessage);
		// This sender reads the snake-case keys res_cd and res_msg rather than resCd and resMsg.
		String resCd = (String) json.get("res_cd");
		String resMsg = (String) json.get("res_msg");
		
		if(!StringUtils.equals(resCd, "0000")) {
			logger.error("서버와 통신결과 오류응답을 받았습니다. [" + resCd + "][" + resMsg + "]");
			throw new ComBizException(resCd, resMsg);
		}
		
		// On success only the code and message are returned, and no other field of the reply is
		// copied.
		result = new TAData();
		result.set("resCd",			resCd);
		result.set("resMsg",		resMsg);
		
		return result;
	}
	
	/**
	 * Thailand Message 서버와 통신작업을 한다.
	 * @param method
	 * @param httpParams
	 * @return
	 * @throws Exception
	 */
	
	public static TAData communicateThailndMsgServerT(HttpMethod method, Map<String, Object> httpParams) throws Exception {
		String serverUrl = properties.getProperty("server.thai.url");

		return communicateTHServerT(serverUrl, method, httpParams);
	}
	
	/**
	 * Thailand Message 서버와 RestTemplate 으로 XML 통신작업을 한다.
	 * @param serverUrl
	 * @param method
	 * @param httpParams
	 * @return
	 */
	private static TAData communicateTHServer(String serverUrl, HttpMethod method, Map<String, Object> httpParams) {
		
		
		logger.debug("treepay 통신처리 시작");

        TAData result			= null;
		
		JSONObject json = null;	
		JSONObject jsonResult = null;		
		String jsonMessage = "";
		
		// trxNo from DateUtil.getCurrentDateTime17 fills the id element. The other elements come
		// from the fixed local values, and httpParams is not read.
		String trxNo = DateUtil.getCurrentDateTime17();
    	String msisdn = "66000000000";
    	String message = "ของแถมขนมปัง+ความสะอาดภายในร้าน+นอกร้านค่ะ";
    	String msgType = "T";
    	String sender = "SampleSender";
		//@formatter:off
		try {
			String strReqData = "";
			
			strReqData = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
								"<transaction>\n" +
									"\t<id>"+trxNo+"</id>\n" +
									"\t<msisdn>"+msisdn+"</msisdn>\n" +
									"\t<msgtype>"+msgType+"</msgtype>\n" +
									"\t<msdata>"+message+"</msdata>\n" +
									"\t<concat>true</concat>\n" +
									"\t<sender>"+sender+"</sender>\n" +
								"</transaction>";
			
			logger.info("메시지를 송신합니다. " + serverUrl );
			logger.info(strReqData.toString());
			
			// HTTP Header 정보 생성
			HttpHeaders headers = new HttpHeaders();
			List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
			acceptableMediaTypes.add(MediaType.APPLICATION_XML);
			
			headers.setAccept(acceptableMediaTypes);
			headers.setContentType(new MediaType("text", "xml", Charset.forName("UTF-8")));
			
			String plainCredentials = username + ":" + password;
			// The username:password constants are Base64-encoded and set with no Basic prefix.
			headers.set("Authorization",  Base64.encodeAsString(plainCredentials.getBytes()));
			
			// HttpHeaders matches names case-insensitively, so this replaces the Content-Type set
			// a few lines above.
			headers.set("Content-type", "text/xml; charset=utf-8");
			
			// 인증정보를 제외하고 로그 출력
			HttpHeaders logHeaders = new HttpHeaders();
			// A copy is logged so that removing Authorization leaves the header in the request
			// actually sent.
			logHeaders.putAll(headers);
			logHeaders.remove("Authorization");
			logger.debug("header [" + logHeaders + "]");
			HttpEntity<String> httpEntity = new HttpEntity<String>(new ObjectMapper().writeValueAsString(strReqData), headers);

			RestTemplate restTemplate = new RestTemplate();
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			
			// HTTP 요청
			ResponseEntity<String> responseEntity = restTemplate.exchange(serverUrl, method, httpEntity, String.class);
			
			jsonMessage	= responseEntity.getBody();
			logger.info("메시지를 수신합니다. " + jsonMessage.toString() );
		}	catch (Exception e) {
			logger.error("서버와 연동 중 오류가 발생하였습니다.", e);
			throw new ComBizException("ER98");
		}
		//@formatter:on
		
		// JSON 파라미터 생성
		json = JSONObject.fromObject(jsonMessage);
		// The reply must be JSON with res_cd and res_msg, the same contract as
		// communicateTreepayServer.
		String resCd = (String) json.get("res_cd");
		String resMsg = (String) json.get("res_msg");

		if(!StringUtils.equals(resCd, "0000")) {
			logger.error("서버와 통신결과 오류응답을 받았습니다. [" + resCd + "][" + resMsg + "]");
			throw new ComBizException(resCd, resMsg);
		}
		
		result = new TAData();
		result.set("resCd",			resCd);
		result.set("resMsg",		resMsg);
		
		return result;
	}
	
	/**
	 * Posts the XML transaction over a raw HttpURLConnection, always with POST whatever method is
	 * passed, and reads neither method nor httpParams. It returns an empty TAData, and errors are
	 * rethrown as they are rather than wrapped in ComBizException.
	 */
	public static TAData communicateTHServerT(String serverUrl, HttpMethod method, Map<String, Object> httpParams) throws Exception {
		TAData result			= new TAData();
		HttpURLConnection huc = null;
		InputStream in = null;
		DataOutputStream out = null;
		
		
		String trxNo = DateUtil.getCurrentDateTime17();
    	String msisdn = "66000000000";
    	String message = "ของแถมขนมปัง+ความสะอาดภายในร้าน+นอกร้านค่ะ";
    	String msgType = "T";
    	String sender = "SampleSender";
		String strReqData = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
				"<transaction>\n" +
					"\t<id>"+trxNo+"</id>\n" +
					"\t<msisdn>"+msisdn+"</msisdn>\n" +
					"\t<msgtype>"+msgType+"</msgtype>\n" +
					"\t<msdata>"+message+"</msdata>\n" +
					"\t<concat>true</concat>\n" +
					"\t<sender>"+sender+"</sender>\n" +
				"</transaction>";

		try{
			strReqData = new String(strReqData.getBytes("UTF-8"));
			logger.info("new string strReqData :[" + strReqData + "]");
			System.out.println("Request: "+strReqData);
			
			URL url = new URL(serverUrl);
			StringBuffer sbData = new StringBuffer();
			int iCh;
			huc = (HttpURLConnection)url.openConnection();
			huc.setDoInput(true);
			huc.setDoOutput(true);
			huc.setRequestMethod("POST");
			huc.setRequestProperty("Content-type", "text/xml; charset=UTF-8");
			// Sets the same username:password pair as the class constants, Base64-encoded, with no
			// Basic prefix.
			huc.setRequestProperty("Authorization",  Base64.encodeAsString("YOUR_USERNAME:YOUR_PASSWORD".getBytes()));
			
			logger.debug("set data [" + huc + "]");
			out = new DataOutputStream( huc.getOutputStream() );
			//전송
			out.write(strReqData.getBytes("UTF-8"));
			out.flush();
			//응답 받기
			in = huc.getInputStream();
			// The reply is decoded as UTF-8 and collected one char at a time until read returns -1
			// at end of stream. HttpURLConnection's getInputStream throws IOException for an error
			// status, so that case reaches the catch blocks.
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			while( ( iCh = reader.read() ) != -1 )
				sbData.append( (char)iCh );
	
			System.out.println("Response package:");
			System.out.println(sbData.toString());

			huc.getResponseCode();
			
			
		}catch(MalformedURLException e){
			
			e.printStackTrace();
			throw e;
		}catch(IOException e){
			
			e.printStackTrace();
			throw e;
		}catch(Exception e){
			
			e.printStackTrace();
			throw e;
		}finally{
			// Closes the input, then the output, then disconnects. An IOException from any close
			// is swallowed and skips the steps after it.
			try{
				if (in != null)	in.close();
				if (out != null) out.close();
				if (huc != null) huc.disconnect();
			}catch(IOException e){
			}
		}
		return result;
	}
	/**
	 * 외부시스템과 통신작업을 한다. (clientKey 로 인증)
	 * @param serverUrl
	 * @param method
	 * @param httpParams
	 * @return
	 */
	private static TAData communicateEtcServer(String serverUrl, HttpMethod method, Map<String, Object> httpParams) {

		logger.debug("통신처리 시작");
		
		JSONObject json = null;	
		JSONObject jsonResult = null;		
		String jsonMessage = "";
		
		//@formatter:off
		try {
			logger.info("메시지를 송신합니다. " + serverUrl );
			// Only clientKey is masked in the log, and it still travels in the body because the
			// full map is serialized.
			logger.info(maskedParams(httpParams, "clientKey"));
			
			// HTTP Header 정보 생성
			HttpHeaders headers = new HttpHeaders();
			List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
			acceptableMediaTypes.add(MediaType.APPLICATION_JSON);
			
			// The header gets Basic followed by clientKey exactly as given, so the caller must
			// pass it already encoded. A missing key sends Basic null.
			String clientKey = (String)httpParams.get("clientKey");
			headers.setAccept(acceptableMediaTypes);
			headers.set("Authorization", "Basic " + clientKey);
			headers.setContentType(new MediaType("application", "json", Charset.forName("UTF-8")));
			HttpEntity<String> httpEntity = new HttpEntity<String>(new ObjectMapper().writeValueAsString(httpParams), headers);
			
			RestTemplate restTemplate = new RestTemplate();
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			
			// HTTP 요청
			ResponseEntity<String> responseEntity = restTemplate.exchange(serverUrl, method, httpEntity, String.class);
			
			jsonMessage	= responseEntity.getBody();
			logger.info("메시지를 수신합니다. " + jsonMessage.toString() );
		}	catch (Exception e) {
			logger.error("서버와 연동 중 오류가 발생하였습니다.", e);
			throw new ComBizException("ER98");
		}
		//@formatter:on
		
		// JSON 파라미터 생성
		json = JSONObject.fromObject(jsonMessage);
		String resCd = (String) json.get("resCd");
		String resMsg = (String) json.get("resMsg");
		
		if(!StringUtils.equals(resCd, "0000")) {
			logger.error("서버와 통신결과 오류응답을 받았습니다. [" + resCd + "][" + resMsg + "]");
			throw new ComBizException(resCd, resMsg);
		}
		
		// A substring test on the whole serialized reply. null is returned only when the text
		// result appears nowhere, so a key or value merely containing it, such as a resMsg
		// mentioning result, counts as present.
		if (!StringUtils.contains(String.valueOf(json), "result")) {
			return null;
 		} 
				
		jsonResult = json.getJSONObject("result");
		return TAData.jsonToTAData(jsonResult);
	}	
}
