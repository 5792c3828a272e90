/*
 * Wraps one JSONObject that every read and write goes through. parse fills it from object text or
 * "key:value" pairs, jarr and parse_jarr wrap array elements, and set and copy write back. Reads
 * map JSON null to a missing value, so str gives "" rather than "null".
 */
package com.zalverex.common;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A record of named values on org.json. It reads JSON object text and "key:value" pairs, and its
 * reads never give null: a missing key gives "", -1 (a default where one is given) or false.
 */
public class Json {

	private JSONObject json_obj = new JSONObject();

	public Json() {
	}

	private Json(JSONObject obj) {
		json_obj = obj;
	}

	/**
	 * JSON object text, or one "key:value" pair split at its first ':'. Anything else gives an
	 * empty Json.
	 */
	public static Json parse(String text) {
		Json json = new Json();
		if (text == null) {
			return json;
		}
		// Malformed object text leaves the empty record, with no error.
		if (text.trim().startsWith("{")) {
			try {
				json.json_obj = new JSONObject(text.trim());
			} catch (JSONException e) {
			}
		} else {
			json.set_pair(text);
		}
		return json;
	}

	public static Json parse(String... pairs) {
		Json json = new Json();
		for (String pair : pairs) {
			json.set_pair(pair);
		}
		return json;
	}

	public static Json[] parse_jarr(String text) {
		try {
			// Null or malformed text throws inside JSONArray and gives the empty array.
			return to_jsons(new JSONArray(text));
		} catch (Exception e) {
			return new Json[0];
		}
	}

	private static Json[] to_jsons(JSONArray arr) {
		ArrayList<Json> list = new ArrayList<Json>();
		for (int i = 0; i < arr.length(); i++) {
			// Elements that are not objects are skipped, so indexes may shift.
			JSONObject obj = arr.optJSONObject(i);
			if (obj != null) {
				list.add(new Json(obj));
			}
		}
		return list.toArray(new Json[list.size()]);
	}

	private void set_pair(String pair) {
		// pos > 0 refuses an empty key; the split is at the first colon, so "s:a:b" sets s to
		// "a:b".
		int pos = pair == null ? -1 : pair.indexOf(':');
		if (pos > 0) {
			set(pair.substring(0, pos), pair.substring(pos + 1));
		}
	}

	private Object value(String key) {
		Object value = json_obj.opt(key);
		return value == JSONObject.NULL ? null : value;
	}

	public String str(String key) {
		Object value = value(key);
		return value == null ? "" : value.toString();
	}

	public String str(String key, String def) {
		String value = str(key);
		// An empty string value also gives def.
		return value.length() == 0 ? def : value;
	}

	public int num(String key) {
		return num(key, -1);
	}

	public int num(String key, int def) {
		Object value = value(key);
		if (value instanceof Number) {
			// intValue truncates, so 12.7 gives 12; strings are parsed the same way, so " 12.7 "
			// also gives 12.
			return ((Number) value).intValue();
		}
		if (value instanceof String) {
			try {
				return (int) Double.parseDouble(((String) value).trim());
			} catch (NumberFormatException e) {
			}
		}
		return def;
	}

	public boolean boo(String key) {
		Object value = value(key);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		}
		// Covers text values, as pairs from parse are always strings.
		return "true".equalsIgnoreCase(str(key)) || "1".equals(str(key));
	}

	public Json[] jarr(String key) {
		JSONArray arr = json_obj.optJSONArray(key);
		return arr == null ? new Json[0] : to_jsons(arr);
	}

	@SuppressWarnings("unchecked")
	public Iterator<String> keys() {
		return json_obj.keys();
	}

	public String[] key_names() {
		ArrayList<String> names = new ArrayList<String>();
		Iterator<String> keys = keys();
		while (keys.hasNext()) {
			names.add(keys.next());
		}
		return names.toArray(new String[names.size()]);
	}

	public void set(String key, Object value) {
		try {
			// A nested Json is stored as its JSONObject so it prints as JSON, not as quoted text;
			// errors such as a null key are dropped.
			json_obj.put(key, value instanceof Json ? ((Json) value).json_obj : value);
		} catch (JSONException e) {
		}
	}

	/**
	 * Merges the named keys of src into this one, or all of them when none is named.
	 */
	public void copy(Json src, String... fields) {
		if (fields.length == 0) {
			// Raw values are copied, so numbers stay numbers; keys missing from src are skipped,
			// and keys already here are overwritten.
			fields = src.key_names();
		}
		for (String field : fields) {
			if (src.json_obj.has(field)) {
				set(field, src.json_obj.opt(field));
			}
		}
	}

	public void clear() {
		json_obj = new JSONObject();
	}

	public void intent_export(Intent intent) {
		for (String key : key_names()) {
			// Every value goes as a string extra.
			intent.putExtra(key, str(key));
		}
	}

	@Override
	public String toString() {
		return json_obj.toString();
	}
}
