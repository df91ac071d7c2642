/*
 * A list of Bookset built from a JSON array in order, or left empty through the no-argument
 * constructor.
 */
package kr.co.sysavan.comico.model;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public class BooksetList extends ArrayList<Bookset> {

	public BooksetList() {}

	public BooksetList(JSONArray jsonArray) throws JSONException {
		for( int i=0, n=jsonArray.length(); i<n; i++ ){
			add(new Bookset(jsonArray.getJSONObject(i)));
		}
	}

	@Override
	public String toString() {
		String ret = "[Booksets] : ";
		Iterator<Bookset> it = iterator();
		while (it.hasNext()) {
			// Each title is followed by ", ", so two sets give "[Booksets] : A, B, ".
			ret += it.next().title + ", ";
		}

		return ret;
	}

}
