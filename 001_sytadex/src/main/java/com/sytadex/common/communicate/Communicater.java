/*
 * Sends JSON requests over HTTP to backend servers and turns their JSON replies into TAData. Each
 * named server method reads a base URL from the injected config properties, appends its argument,
 * and hands off to communicateServer. That method adds Basic authentication from the caller's
 * CLIENT_ID and SECRET, checks the reply's resCd and throws ComBizException on any failure.
 * communicateExternalServer sends a similar request without credentials and returns the whole
 * reply without checking a result code. The properties field is static but is filled through an
 * instance setter, so the static methods depend on Spring having created this component first.
 */
package com.sytadex.common.communicate;

import com.sytadex.common.exception.ComBizException;
import com.sytadex.common.util.TAData;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Resource;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;

@Component
public class Communicater {
	private static final Logger logger = LoggerFactory.getLogger(Communicater.class);
	/**
	 * Shared by every static method below and null until the container calls the setter.
	 */
	private static Properties properties;
	@Resource(name = "config")
	public void setPrivateProperties(Properties privateProperties){
		properties = privateProperties;
	}

	/**
	 * CSC Server와 통신
	 */
	public static TAData communicateCSCServer(String uri, HttpMethod method, Map<String, Object> httpParams, TAData clientInfo){
		// The URL is plain concatenation with no separator added, so the property or the argument
		// must supply any slash; each method below follows the same pattern with its own property
		// key.
		String serverUrl = properties.getProperty("server.csc.url") + uri;
		return communicateServer(serverUrl, method, httpParams, clientInfo);
	}
	
	/**
	 * CMS Server와 통신
	 */
	public static TAData communicateCMSServer(String trxCd, HttpMethod method, Map<String, Object> httpParams, TAData clientInfo){
		String serverUrl = properties.getProperty("server.cms.url") + trxCd;
		return communicateServer(serverUrl, method, httpParams, clientInfo);
	}
	
	/**
	 * CMM Server와 통신
	 */
	public static TAData communicateCMMServer(String trxCd, HttpMethod method, Map<String, Object> httpParams, TAData clientInfo){
		String serverUrl = properties.getProperty("server.cmm.url") + trxCd;
		return communicateServer(serverUrl, method, httpParams, clientInfo);
	}
	
	/**
	 * CCP Server와 통신
	 */
	public static TAData communicateCCPServer(String trxCd, HttpMethod method, Map<String, Object> httpParams, TAData clientInfo){
		String serverUrl = properties.getProperty("server.ccp.url") + trxCd;
		return communicateServer(serverUrl, method, httpParams, clientInfo);
	}
	
	/**
	 * FCM Server와 통신
	 */
	public static TAData communicateFCMServer(String trxCd, HttpMethod method, Map<String, Object> httpParams, TAData clientInfo){
		String serverUrl = properties.getProperty("server.fcm.url") + trxCd;
		return communicateServer(serverUrl, method, httpParams, clientInfo);
	}
	
	/**
	 * FSC Server와 통신
	 */
	public static TAData communicateFSCServer(String trxCd, HttpMethod method, Map<String, Object> httpParams, TAData clientInfo){
		String serverUrl = properties.getProperty("server.fsc.url") + trxCd;
		return communicateServer(serverUrl, method, httpParams, clientInfo);
	}
	
	/**
	 * FSR Server와 통신
	 */
	public static TAData communicateFSRServer(String trxCd, HttpMethod method, Map<String, Object> httpParams, TAData clientInfo){
		String serverUrl = properties.getProperty("server.fsr.url") + trxCd;
		return communicateServer(serverUrl, method, httpParams, clientInfo);
	}
	
	/**
	 * FRT Server와 통신
	 */
	public static TAData communicateFRTServer(String trxCd, HttpMethod method, Map<String, Object> httpParams, TAData clientInfo){
		String serverUrl = properties.getProperty("server.frt.url") + trxCd;
		return communicateServer(serverUrl, method, httpParams, clientInfo);
	}
	
	/**
	 * FCC Server와 통신
	 */
	public static TAData communicateFCCServer(String trxCd, HttpMethod method, Map<String, Object> httpParams, TAData clientInfo){
		String serverUrl = properties.getProperty("server.fcc.url") + trxCd;
		return communicateServer(serverUrl, method, httpParams, clientInfo);
	}
	
	/**
	 * 서버와 통신
	 */
	public static TAData communicateServer(String serverUrl, HttpMethod method, Map<String, Object> parameters, TAData clientInfo){
		String jsonMessage = "";
		try{
			if (logger.isInfoEnabled()) {
				// Builds a TAData from the request map only to log it, and only when info logging
				// is on.
				logger.info("Send a request message. ["+serverUrl + "][" + method + "]["+new TAData(parameters).toString()+"]");
			}

			long currentTimeMillis = System.currentTimeMillis(); 
			
			HttpHeaders headers = new HttpHeaders(); 
			List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>(); 
			acceptableMediaTypes.add(MediaType.APPLICATION_JSON); 
			headers.setAccept(acceptableMediaTypes);
			// The credentials string is encoded with the platform default charset; a null
			// clientInfo fails here and is reported as ER98 by the generic catch.
			headers.set("Authorization", "Basic " + Base64.encodeBase64String((clientInfo.getString("CLIENT_ID") + ":" + clientInfo.getString("SECRET")).getBytes()));
			MediaType mediaType = new MediaType("application", "json", Charset.forName("UTF-8"));
			headers.setContentType(mediaType);
			HttpEntity<String> httpEntity = new HttpEntity<String>(new ObjectMapper().writeValueAsString(parameters), headers); 
			// A new RestTemplate is built for each call, so no client state carries over between
			// requests.
			RestTemplate restTemplate = new RestTemplate();
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			// The body is read as a raw String so the error path and the success path both end up
			// parsing the same kind of text below.
			ResponseEntity<String> responseEntity = restTemplate.exchange(serverUrl, method, httpEntity, String.class);
			jsonMessage = responseEntity.getBody();
				
			long processTimeMillis = System.currentTimeMillis() - currentTimeMillis;
			if (logger.isInfoEnabled()) {
				logger.info("Message was received.("+processTimeMillis+") : [" + jsonMessage.toString() + "]");
			}
		}catch(HttpServerErrorException hcee){
			logger.error("Server communication error. http error : ["+hcee.getMessage()+"]", hcee);
			// Only a 500 response keeps its body for parsing. Other 5xx statuses are reported as
			// ER98. 4xx errors fall through to the generic catch and become ER98.
			if(hcee.getStatusCode() == HttpStatus.INTERNAL_SERVER_ERROR) jsonMessage = hcee.getResponseBodyAsString();
			else throw new ComBizException("ER98");
		}catch(Exception e){
			logger.error("서버와 연동 중 오류가 발생하였습니다.", e);
			// Also catches connection failures and request serialization errors, so callers see
			// only ComBizException from this block.
			throw new ComBizException("ER98");
		}

		// Turns JSON null values into empty strings after parsing.
		JSONObject json = (JSONObject) nullsToEmpty(JSONObject.fromObject(jsonMessage));
		String resCd = (String) json.get("resCd");
		String resMsg = (String) json.get("resMsg");
		JSONObject jsonResult = null;
		// Only an object-valued result is kept; an array, string or missing result leaves
		// jsonResult null.
		if(json.containsKey("result") && json.get("result") instanceof JSONObject) jsonResult = json.getJSONObject("result");
		
		// For example, {"resCd":"0000","result":{"a":1}} passes this check and returns a TAData
		// built from {"a":1}, while a missing resCd is null and fails it.
		if(!(StringUtils.equals(resCd, "0000"))) {
			String reason = "";
			// A reason is taken only when it is a string inside an object result.
			if(jsonResult != null && jsonResult.containsKey("reason")) {
				Object obj = jsonResult.get("reason");
				if(obj != null && obj instanceof String) {
					reason = (String) obj;
				}
			}
			logger.error("서버와 통신결과 오류응답을 받았습니다. ["+resCd+"]["+resMsg+"]["+reason+"]");
			// A reason that arrived as JSON null was already turned into an empty string, so it
			// fails isNotBlank and the two-argument exception is thrown.
			if(StringUtils.isNotBlank(reason)) throw new ComBizException(resCd, resMsg, reason);
			throw new ComBizException(resCd, resMsg);
		}
		
		if(jsonResult != null) {
			return TAData.jsonToTAData(jsonResult);
		}

		// A successful reply with no object result still yields a TAData rather than null.
		return new TAData(false);
	}

	/**
	 * Replaces null member values with empty strings, including in nested objects and arrays.
	 */
	private static Object nullsToEmpty(Object value) {
		// json-lib can represent null as a JSONObject whose isNullObject is true; such an object
		// is skipped, so its members are not touched.
		if(value instanceof JSONObject && !((JSONObject) value).isNullObject()) {
			JSONObject obj = (JSONObject) value;
			// Iterates over a copy of the keys so that replacing values with put does not disturb
			// the loop over the live key set.
			for(Object key : new ArrayList<Object>(obj.keySet())) {
				if(obj.get(key) instanceof JSONNull) obj.put(key, "");
				else nullsToEmpty(obj.get(key));
			}
		} else if(value instanceof JSONArray) {
			// Array elements are only recursed into: a null directly inside an array stays null,
			// while objects inside arrays are cleaned in place.
			for(Object item : (JSONArray) value) nullsToEmpty(item);
		}
		return value;
	}

	/**
	 * 외부서버와 통신
	 */
	public static TAData communicateExternalServer(String serverUrl, HttpMethod method, Map<String, Object> parameters){
		String jsonMessage = "";
		try{
			if (logger.isInfoEnabled()) {
				logger.info("Send a request message. "+serverUrl);
				// A null parameters map fails on this call and is reported as ER98.
				logger.info(parameters.toString());
			}

			long currentTimeMillis = System.currentTimeMillis(); 
			
			HttpHeaders headers = new HttpHeaders(); 
			List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>(); 
			acceptableMediaTypes.add(MediaType.APPLICATION_JSON); 
			headers.setAccept(acceptableMediaTypes);
			// Unlike communicateServer, no Authorization header is sent and the content type has
			// no charset parameter.
			headers.setContentType(MediaType.APPLICATION_JSON); 
			
			HttpEntity<String> httpEntity = new HttpEntity<String>(new ObjectMapper().writeValueAsString(parameters), headers); 
			RestTemplate restTemplate = new RestTemplate();
			restTemplate.getMessageConverters().add(new MappingJackson2HttpMessageConverter());
			ResponseEntity<String> responseEntity = restTemplate.exchange(serverUrl, method, httpEntity, String.class);
			jsonMessage = responseEntity.getBody();
			
			long processTimeMillis = System.currentTimeMillis() - currentTimeMillis;
			if (logger.isInfoEnabled()) {
				logger.info("Message was received.("+processTimeMillis+") : [" + jsonMessage.toString() + "]");
			}
		}catch(HttpServerErrorException hcee){
			logger.error("Server communication error. http error : ["+hcee.getMessage()+"]", hcee);
			// For any non-500 server error jsonMessage stays empty and processing continues rather
			// than throwing ER98.
			if(hcee.getStatusCode() == HttpStatus.INTERNAL_SERVER_ERROR) jsonMessage = hcee.getResponseBodyAsString();
		}catch(Exception e){
			logger.error("서버와 연동 중 오류가 발생하였습니다.", e);
			throw new ComBizException("ER98");
		}

		// Null handling is a text replace, so {"a":null} becomes {"a":""}, but {"a": null} with a
		// space is left unchanged, and the sequence :null inside a string value is replaced too.
		jsonMessage = StringUtils.replace(jsonMessage, ":null", ":\"\"");
		
		JSONObject json = JSONObject.fromObject(jsonMessage);
		// The whole reply is returned, resCd included, and the caller must check it.
		return TAData.jsonToTAData(json);
	}
}
