package com.sytadex;

import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.junit.jupiter.web.SpringJUnitWebConfig;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

import com.jayway.jsonpath.JsonPath;
import com.sytadex.stubs.StubServer;

/**
 * A part's real XML configuration (classpath:spring/context.xml) under MockMvc, against MariaDB, with the stubs server in this JVM.
 */
@SpringJUnitWebConfig(locations = "classpath:spring/context.xml")
public abstract class WebTestSupport {

	protected static final String CLIENT = "Basic " + Base64.getEncoder().encodeToString("demo-client:demo-secret".getBytes(StandardCharsets.UTF_8));

	protected MockMvc mvc;

	protected JdbcTemplate jdbc;

	/** Starts the stubs server in this JVM, or uses the one already running on this machine. */
	@BeforeAll
	static void startStubs() throws Exception {
		try {
			StubServer.start(8090);
		} catch (BindException e) {
			// the README's stubs server is running
		}
	}

	@BeforeEach
	void setUpMvc(WebApplicationContext context) {
		mvc = MockMvcBuilders.webAppContextSetup(context).build();
		jdbc = new JdbcTemplate(context.getBean(DataSource.class));
	}

	/** The value at the path under the response's result. */
	protected static String read(ResultActions r, String path) throws Exception {
		return JsonPath.read(r.andReturn().getResponse().getContentAsString(), "$.result." + path).toString();
	}

	/** A 12-character id that no other test uses. */
	protected static String unique() {
		return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
	}

	/** An API call as Communicater sends it: JSON body, JSON accepted, the demo client's credentials (001 checks them). */
	protected static MockHttpServletRequestBuilder api(MockHttpServletRequestBuilder request, String json) {
		return request.header("Authorization", CLIENT).accept(MediaType.APPLICATION_JSON)
				.contentType(MediaType.APPLICATION_JSON).content(json);
	}

	protected static MockHttpServletRequestBuilder post(String path, String json) {
		return api(MockMvcRequestBuilders.post(path), json);
	}
}
