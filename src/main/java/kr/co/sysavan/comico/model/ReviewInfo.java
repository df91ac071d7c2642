/*
 * Holds a review prompt's url, message and two button labels; all four keys are required, so
 * Book's parse fails if any is missing.
 */
package kr.co.sysavan.comico.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ReviewInfo implements JsonParsable {

	private static final String KEY_NAME = "review_comic";

	public String url = null;
	public String message = null;
	public String yesButton = null;
	public String noButton = null;

	public ReviewInfo(JSONObject json) throws JSONException {
		parseJson(json);
	}

	@Override
	public void parseJson(JSONObject json) throws JSONException {
		url = json.getString("url");
		message = json.getString("msg");
		yesButton = json.getString("yes_btn");
		noButton = json.getString("no_btn");
	}

	@Override
	public String toString() {
		// super is Object here, so this appends the class name and hash code, not the fields.
		return "[ReviewComic] : " + super.toString();
	}
}
