/*
 * An insertion-ordered map with typed getters that convert whatever is stored: numbers are
 * narrowed, and anything else is parsed from its string form. jsonToTAData and fromJson call each
 * other to turn a json-lib tree into nested TAData and lists. The nullToInitialize flag changes
 * only what getString returns for a missing value.
 */
package com.sytadex.common.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

/**
 * Key/value data passed between the layers: request parameters, query parameters and DB rows
 * (MyBatis' row type, so column labels are its keys) and server responses.
 * With nullToInitialize set, a missing value reads as "" instead of null.
 */
public class TAData extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * The numeric getters give 0 for a missing key whether this flag is set or not, because
	 * numberText trims a null to "".
	 */
	private boolean nullToInitialize;

	public TAData() {
		this(false);
	}

	public TAData(boolean nullToInitialize) {
		super();
		this.nullToInitialize = nullToInitialize;
	}

	/**
	 * Copies the entries of the given map; a null map gives an empty TAData.
	 */
	public TAData(Map<String, Object> map) {
		this(false);
		if (map != null) putAll(map);
	}

	/**
	 * Nested objects become TAData and arrays become lists, all the way down, and JSON nulls
	 * become Java null. The result's flag is off.
	 */
	public static TAData jsonToTAData(JSONObject json) {
		TAData data = new TAData(false);
		for (Iterator<?> it = json.keys(); it.hasNext();) {
			String key = (String) it.next();
			data.put(key, fromJson(json.get(key)));
		}
		return data;
	}

	private static Object fromJson(Object value) {
		if (value instanceof JSONObject) {
			// json-lib models a JSON null object as a JSONObject whose isNullObject is true, so
			// that case maps to null rather than to an empty TAData.
			return ((JSONObject) value).isNullObject() ? null : jsonToTAData((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			List<Object> list = new ArrayList<Object>();
			for (Object item : (JSONArray) value) list.add(fromJson(item));
			return list;
		}
		return value instanceof JSONNull ? null : value;
	}

	public void setNullToInitialize(boolean nullToInitialize) {
		this.nullToInitialize = nullToInitialize;
	}

	public void set(String key, Object value) {
		put(key, value);
	}

	public Object getObject(String key) {
		return get(key);
	}

	public String getString(String key) {
		Object value = get(key);
		// Non-null values go through String.valueOf, so a stored Integer 3 gives "3" and a nested
		// list gives its toString.
		if (value == null) return nullToInitialize ? "" : null;
		return String.valueOf(value);
	}

	private String numberText(String key) {
		String text = StringUtils.trimToEmpty(getString(key));
		// Missing, null or blank values count as zero, so a value of "  " gives 0 and "  12 "
		// gives 12.
		return text.isEmpty() ? "0" : text;
	}

	public int getInt(String key) {
		Object value = get(key);
		// A stored Number is cut short without rounding, e.g. a Double 4.9 gives 4. The string
		// "4.9" goes to Integer.parseInt instead and throws NumberFormatException.
		return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(numberText(key));
	}

	public long getLong(String key) {
		Object value = get(key);
		return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(numberText(key));
	}

	public double getDouble(String key) {
		Object value = get(key);
		return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(numberText(key));
	}

	public float getFloat(String key) {
		Object value = get(key);
		return value instanceof Number ? ((Number) value).floatValue() : Float.parseFloat(numberText(key));
	}

	@SuppressWarnings("unchecked")
	public List<TAData> getList(String key) {
		// A value that is not a List throws ClassCastException here. The elements are not checked
		// until they are read as TAData.
		return (List<TAData>) get(key);
	}

	public JSONObject toJson() {
		return JSONObject.fromObject(this);
	}

	public Map<String, Object> toMap() {
		// Returns this same map, so changes made through the result change this TAData.
		return this;
	}
}
