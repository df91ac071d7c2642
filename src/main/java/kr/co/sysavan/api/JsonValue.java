/*
 * Pairs JSON text with its parsed value. Text-based factories parse by embedding the text as the
 * value of key "k" in an object, so any single JSON value works. For example,
 * fromQuotedString("hi") stores the text "\"hi\"" and the Java String hi, and fromBoolean(true)
 * stores Boolean true. Text that does not parse leaves the value null, which getType reports as
 * Value.
 */
package kr.co.sysavan.api;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds a JSON text together with its parsed value
 */
public class JsonValue {
	private String json;
	private Object value;

	private static final String TAG = "sssapi";

	public static enum JsonType {
		JsonObject, JsonArray, Value
	}

	private JsonValue(String json) {
		this.json = json;
		value = parseValue(json);
	}

	private JsonValue(JSONArray array) {
		this.json = array.toString();
		this.value = array;
	}

	private JsonValue(JSONObject object) {
		this.json = object.toString();
		this.value = object;
	}

	/**
	 * Returns null rather than a JsonValue when numberToString throws.
	 */
	public static JsonValue fromNumber(Number num) {
		JsonValue ret = null;
		try {
			ret = new JsonValue(JSONObject.numberToString(num));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * s must already be JSON text; use fromQuotedString for a plain string.
	 */
	public static JsonValue fromString(String s) {
		return new JsonValue(s);
	}

	public static JsonValue fromArray(JSONArray array) {
		return new JsonValue(array);
	}

	public static JsonValue fromObject(JSONObject object) {
		return new JsonValue(object);
	}

	public static JsonValue fromBoolean(boolean b) {
		return new JsonValue(b ? "true" : "false");
	}

	public static JsonValue fromQuotedString(String s) {
		return new JsonValue(JSONObject.quote(s));
	}

	private static Object parseValue(String value) {
		try {
			String text = String.format("{ \"k\" : %s}", value);
			return new JSONObject(text).get("k");
		} catch (JSONException e) {
			Log.e(TAG, "", e);
			return null;
		}
	}

	public JsonType getType() {
		if (value instanceof JSONObject) {
			return JsonType.JsonObject;
		} else if (value instanceof JSONArray) {
			return JsonType.JsonArray;
		} else {
			return JsonType.Value;
		}
	}

	public boolean isArray() {
		return (value instanceof JSONArray);
	}

	public boolean isObject() {
		return (value instanceof JSONObject);
	}

	/**
	 * Casts without checking, so a value of the wrong type throws ClassCastException; test with
	 * isObject or isArray first.
	 */
	public JSONObject getObject() {
		return (JSONObject) value;
	}

	public JSONArray getArray() {
		return (JSONArray) value;
	}

	public Object getValue() {
		return value;
	}

	public String getJson() {
		return json;
	}

	public String toString() {
		return getJson();
	}
}
