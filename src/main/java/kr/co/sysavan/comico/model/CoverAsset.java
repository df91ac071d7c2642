/*
 * A FileAsset for a cover: the constructor fills url, localpath and md5 through the inherited
 * parseJson.
 */
package kr.co.sysavan.comico.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CoverAsset extends FileAsset {

	private static final String KEY_NAME = "cover";

	public CoverAsset(JSONObject json) throws JSONException {
		parseJson(json);
	}

	@Override
	public String toString() {
		return "[Cover] : " + super.toString();
	}
}
