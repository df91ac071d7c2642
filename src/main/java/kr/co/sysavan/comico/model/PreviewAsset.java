/*
 * A FileAsset for a preview, filled from url, localpath and md5 by the inherited parseJson.
 */
package kr.co.sysavan.comico.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PreviewAsset extends FileAsset {

	private static final String KEY_NAME = "preview";

	public PreviewAsset(JSONObject json) throws JSONException {
		parseJson(json);
	}

	@Override
	public String toString() {
		return "[Preview] : " + super.toString();
	}
}
