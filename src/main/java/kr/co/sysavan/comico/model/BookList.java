/*
 * Parses a JSON array of book objects into a list of Book in array order; any bad element throws,
 * and no list is returned.
 */
package kr.co.sysavan.comico.model;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public class BookList extends ArrayList<Book> {

	public BookList(JSONArray jsonArray) throws JSONException {
		for( int i=0, n=jsonArray.length(); i<n; i++ ){
			this.add(new Book(jsonArray.getJSONObject(i)));
		}
	}

	@Override
	public String toString() {
		String str = "[Books] : ";
		Iterator<Book> it = iterator();
		while (it.hasNext()) {
			str = str + "\n  - " + it.next().toString();
		}

		return str;
	}

}
