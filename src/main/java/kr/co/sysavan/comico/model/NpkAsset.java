/*
 * A FileAsset for an npk file, filled by the inherited parseJson and labelled in toString.
 */
package kr.co.sysavan.comico.model;

import org.json.JSONException;
import org.json.JSONObject;

public class NpkAsset extends FileAsset {

	public NpkAsset(JSONObject json) throws JSONException {
		parseJson(json);
	}

	@Override
	public String toString() {
		return "[NPK] : " + super.toString();
	}
}
