/*
 * Holds point and cash counts from JSON; both keys are required integers, and a missing one throws
 * JSONException.
 */
package kr.co.sysavan.comico.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PointBalance implements JsonParsable {

	public int point;
	public int cash;

	public PointBalance(JSONObject json) throws JSONException {
		parseJson(json);
	}

	@Override
	public void parseJson(JSONObject json) throws JSONException {
		point = json.getInt("point");
		cash = json.getInt("cash");
	}

}
