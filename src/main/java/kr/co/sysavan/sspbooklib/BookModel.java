/*
 * Plain data holders for book content: a labelled item, chapters with a start page, page count,
 * title, link and page regions, regions with a type, bounding rect and point list, a table of
 * contents of titled entries, and a word list. Every list and rect field starts empty, not null.
 */
package kr.co.sysavan.sspbooklib;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;

public class BookModel {
	public static class BookItem {
		public String label;
	}

	public static class Chapter extends BookItem {
		public int startPage;
		public int pageCount;
		public String title;
		public ArrayList<PageRegion> regions = new ArrayList<BookModel.PageRegion>();
		public String href;
	}

	public static class PageRegion {
		public int type;
		public Rect bounds = new Rect();
		public ArrayList<Point> points = new ArrayList<Point>();
	}

	public static class TableOfContents extends BookItem {
		public ArrayList<TocEntry> entries = new ArrayList<BookModel.TableOfContents.TocEntry>();

		public static class TocEntry {
			public String title;
			public String url;
			public String id;
		}
	}

	public static class WordList extends BookItem {
		public ArrayList<String> words = new ArrayList<String>();
	}
}
