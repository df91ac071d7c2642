/*
 * Base for files described by url, localpath and md5; subclasses use the no-argument constructor
 * and then call parseJson.
 */
package kr.co.sysavan.comico.model;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FileAsset implements JsonParsable {

	public String url = null;
	public String localPath = null;
	public String md5 = null;

	protected FileAsset() {}

	protected FileAsset(JSONObject json) throws JSONException {
		parseJson(json);
	}

	@Override
	public void parseJson(JSONObject json) throws JSONException {
		// All three keys are required, and a missing one throws JSONException.
		url = json.getString("url");
		localPath = json.getString("localpath");
		md5 = json.getString("md5");
	}

	@Override
	public String toString() {
		return String.format("url: %s , path: %s , md5: %s", url, localPath, md5);
	}
}
