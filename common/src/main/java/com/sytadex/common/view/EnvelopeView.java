/*
 * Writes a JSON envelope of a code, a message and a result object with Jackson. A result map given
 * to the constructor is sent as given; otherwise the model's entries fill the result. This lets
 * one view serve both fixed answers and handler models.
 */
package com.sytadex.common.view;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.validation.BindingResult;
import org.springframework.web.servlet.view.AbstractView;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Renders a response in the envelope the platform's servers answer with:
 * {"resCd": code, "resMsg": message, "result": {...}}. The success envelope carries the model.
 */
public class EnvelopeView extends AbstractView {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final String resCd;
	private final String resMsg;
	/**
	 * When this is null, render builds the result from the model instead.
	 */
	private final Map<String, Object> result;

	public EnvelopeView(String resCd, String resMsg, Map<String, Object> result) {
		this.resCd = resCd;
		this.resMsg = resMsg;
		this.result = result;
		setContentType("application/json;charset=UTF-8");
	}

	@Override
	protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// The LinkedHashMap keeps the output keys in the order resCd, resMsg, result.
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("resCd", resCd);
		body.put("resMsg", resMsg);
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		if (result != null) {
			data.putAll(result);
		} else {
			for (Map.Entry<String, Object> entry : model.entrySet()) {
				// Spring adds a BindingResult under this prefix for each bound model attribute.
				// Skipping them keeps validation objects out of the JSON.
				if (!entry.getKey().startsWith(BindingResult.MODEL_KEY_PREFIX)) data.put(entry.getKey(), entry.getValue());
			}
		}
		// result is always an object, and it is {} when both the given map and the model are
		// empty.
		body.put("result", data);
		response.setContentType(getContentType());
		MAPPER.writeValue(response.getOutputStream(), body);
	}
}
