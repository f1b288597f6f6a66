package com.sytadex.common.util;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Calls to outside web servers: the external short-URL solution at setting "short.external.url",
 * which takes {"url": long URL} and answers {"result": {"url": short URL}}.
 */
@Component
public class HttpUtil {

	private static Properties properties;

	@Resource(name = "config")
	public void setPrivateProperties(Properties privateProperties) {
		properties = privateProperties;
	}

	@SuppressWarnings("unchecked")
	public static String getShortUrl(String longUrl) {
		Map<String, Object> response = new RestTemplate().postForObject(properties.getProperty("short.external.url"),
				Collections.singletonMap("url", longUrl), Map.class);
		return (String) ((Map<String, Object>) response.get("result")).get("url");
	}
}
