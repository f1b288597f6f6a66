package com.sytadex.biz;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.springframework.test.web.servlet.ResultActions;

import com.sytadex.WebTestSupport;

/** Calls of a /voucher handler on the demo channel DEMOCH, the fields given as JSON. */
public abstract class ChannelTestSupport extends WebTestSupport {

	protected ResultActions call(String path, String fields) throws Exception {
		return mvc.perform(post("/voucher" + path, "{\"channel\":\"DEMOCH\"," + fields + "}"));
	}

	protected ResultActions ok(String path, String fields) throws Exception {
		return call(path, fields).andExpect(status().isOk()).andExpect(jsonPath("$.resCd").value("0000"));
	}

	protected void fails(String path, String fields, String code) throws Exception {
		call(path, fields).andExpect(status().isInternalServerError()).andExpect(jsonPath("$.resCd").value(code));
	}
}
