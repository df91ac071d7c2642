/*
 * Parses one bookset in which every key is required, so a missing title, count, number, cover,
 * age, books array or id throws JSONException.
 */
package kr.co.sysavan.comico.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Bookset implements JsonParsable {

	public String title = null;
	public int totalCount;
	public int booksetNo;
	public CoverAsset cover = null;
	public int minAge;
	public BookList books;
	public int id;
	public int purchasedCount = 0;
	/**
	 * parseJson never sets timestamp, so it starts at 0.
	 */
	public long timestamp = 0L;

	public Bookset(JSONObject json) throws JSONException {
		parseJson(json);
	}

	// Returns the id as a String
	public String getIdString() {
		return "" + id;
	}

	@Override
	public void parseJson(JSONObject json) throws JSONException {
		title = json.getString("title");
		totalCount = json.getInt("total_count");
		booksetNo = json.getInt("bookset_no");
		cover = new CoverAsset(json.getJSONObject("cover"));
		minAge = json.getInt("min_age");
		books = new BookList(json.getJSONArray("books"));
		id = json.getInt("id");
		// Reset first, then counted from the parsed books; for example, three books with two
		// purchased gives 2.
		purchasedCount = 0;
		for (Book b : books) {
			if (b.purchased) {
				purchasedCount++;
			}
		}
	}

}
