/*
 * Contract for models that fill their own fields from a JSONObject.
 */
package kr.co.sysavan.comico.model;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonParsable {

	public void parseJson(JSONObject json) throws JSONException;
}
