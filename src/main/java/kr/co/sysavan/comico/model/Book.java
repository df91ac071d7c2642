/*
 * Turns one book's JSON object into public fields: the constructor runs parseJson, which builds
 * the optional assets, reads the scalar values, then the review info and the ad, and last the
 * previous and next links through parseBookLinks. A missing required key throws JSONException,
 * while a missing optional key falls back to a default.
 */
package kr.co.sysavan.comico.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Book implements JsonParsable {

	/**
	 * Stays null unless the JSON has an npk key, and cover and preview below follow the same rule.
	 */
	public NpkAsset npk = null;
	public String title;
	public int bookNo;
	public CoverAsset cover = null;
	public PreviewAsset preview = null;
	public int packageId;
	public int booksetId;
	public int projectId;
	public int id;
	public boolean purchased;
	public boolean showAd;
	public String booksetName;
	public boolean dailyComic;
	public boolean freeComic;
	public boolean pushComic;
	public boolean pushComicOpened;
	public String openDate;
	public boolean reviewComic;
	public ReviewInfo reviewInfo;

	public AdInfo ad;
	public BookLink prevBook;
	public BookLink nextBook;
	public String readDirection;

	public Book(JSONObject json) throws JSONException {
		parseJson(json);
	}

	@Override
	public void parseJson(JSONObject json) throws JSONException {
		if (json.has("npk")) {
			npk = new NpkAsset(json.getJSONObject("npk"));
		}
		// title, book_no, id and purchased are required: getString, getInt and getBoolean throw
		// JSONException when the key is absent, so the constructor fails.
		title = json.getString("title");
		bookNo = json.getInt("book_no");
		if (json.has("cover")) {
			cover = new CoverAsset(json.getJSONObject("cover"));
		}
		if (json.has("preview")) {
			preview = new PreviewAsset(json.getJSONObject("preview"));
		}
		// -1 marks an id that the JSON does not carry.
		packageId = json.optInt("package_id", -1);
		booksetId = json.optInt("bookset_id", -1);
		projectId = json.optInt("project_id", -1);
		id = json.getInt("id");
		purchased = json.getBoolean("purchased");
		showAd = json.optBoolean("show_ad", true);
		dailyComic = json.optBoolean("dailycomic", false);
		freeComic = json.optBoolean("freecomic", false);
		booksetName = json.optString("bookset_name", "");
		pushComic = json.optBoolean("pushcomic", false);
		pushComicOpened = json.optBoolean("pushcomic_opened", false);
		reviewComic = json.optBoolean("reviewcomic", false);
		// A review comic must also carry a reviewcomic_info object, or getJSONObject throws;
		// otherwise reviewInfo stays null.
		if (this.reviewComic) {
			this.reviewInfo = new ReviewInfo(json.getJSONObject("reviewcomic_info"));
		}
		String openDate = json.optString("openDate", "");
		json.optString("closeDate", "");
		this.openDate = openDate;
		// An ad object with missing keys still yields an AdInfo whose absent fields are empty
		// strings, and having no ad object leaves ad null.
		JSONObject obj = json.optJSONObject("ad");
		if (obj != null) {
			this.ad = new AdInfo(obj.optString("image", ""), obj.optString("link", ""), obj.optString("message", ""));
		}
		readDirection = json.optString("read_direction", "right");
		parseBookLinks(json);
	}

	/**
	 * Null-safe: a link is set only when its object is present, and otherwise the field keeps its
	 * earlier value.
	 */
	public void parseBookLinks(JSONObject json) {
		if (json != null) {
			JSONObject obj = json.optJSONObject("prevbook");
			if (obj != null) {
				this.prevBook = new BookLink(obj);
			}
			obj = json.optJSONObject("nextbook");
			if (obj != null) {
				this.nextBook = new BookLink(obj);
			}
		}
	}

	public class AdInfo {
		public String imageUrl;
		public String link;
		public String message;

		public AdInfo(String imageUrl, String link, String message) {
			this.imageUrl = imageUrl;
			this.link = link;
			this.message = message;
		}
	}

	/**
	 * A non-static inner class, so each instance needs an enclosing Book; parseBookLinks creates
	 * them on the current book.
	 */
	public class BookLink {
		public String type;
		public String id;
		public String name;
		public String url;

		public BookLink(String type, String id, String name, String url) {
			this.type = type;
			this.id = id;
			this.name = name;
			this.url = url;
		}

		public BookLink(JSONObject json) {
			if (json != null) {
				this.type = json.optString("type", "");
				this. id = json.optString("id", "");
				this. name = json.optString("name", "");
				this. url = json.optString("url", "");
			}
		}
	}
}
