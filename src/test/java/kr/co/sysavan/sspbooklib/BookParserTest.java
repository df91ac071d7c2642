/*
 * Checks that BookParser turns one book XML into its items map, keyed by each element's id
 * attribute. The test covers an imagebook's sourceId list, an image with its size and rects, and a
 * toc item.
 */
package kr.co.sysavan.sspbooklib;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class BookParserTest {

	@Test
	public void parsesPagesCutsAndTableOfContents() throws Exception {
		// The padded " img.1 " shows that sourceId text is trimmed.
		String xml = "<book><imagebook id=\"imgbook.0\"><sourceId> img.1 </sourceId><sourceId>img.2</sourceId></imagebook>"
				+ "<image id=\"img.1\"><location>0001_.jpg</location><width>800</width><height>1200</height>"
				+ "<rect no=\"0\" left=\"0\" top=\"0\" width=\"800\" height=\"600\"/>"
				+ "<rect no=\"1\" left=\"10\" top=\"600\" width=\"790\" height=\"600\"><point x=\"10\" y=\"600\"/><point x=\"800\" y=\"650\"/></rect>"
				+ "</image><image id=\"img.2\"><location>0002_.jpg</location><width>800</width><height>1200</height></image>"
				+ "<toc id=\"toc.0\"><item startId=\"img.1\" endId=\"img.2\" title=\"Chapter 1\"/></toc></book>";
		BookParser parser = new BookParser();
		parser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

		BookModel.WordList book = (BookModel.WordList) parser.items.get("imgbook.0");
		assertEquals(java.util.Arrays.asList("img.1", "img.2"), book.words);
		BookModel.Chapter page = (BookModel.Chapter) parser.items.get("img.1");
		// As asserted here, the parser stores location in title, width in startPage and height in
		// pageCount.
		assertEquals("0001_.jpg", page.title);
		assertEquals(800, page.startPage);
		assertEquals(1200, page.pageCount);
		assertEquals(2, page.regions.size());
		// The second rect's right edge is left plus width: 10 + 790 = 800.
		assertEquals(800, page.regions.get(1).bounds.right);
		assertEquals(2, page.regions.get(1).points.size());
		// An image with no rect elements gets an empty region list rather than null.
		assertEquals(0, ((BookModel.Chapter) parser.items.get("img.2")).regions.size());
		BookModel.TableOfContents.TocEntry entry = ((BookModel.TableOfContents) parser.items.get("toc.0")).entries.get(0);
		// The toc item's startId is stored in title, its endId in url, and its title attribute in
		// id.
		assertEquals("img.1", entry.title);
		assertEquals("img.2", entry.url);
		assertEquals("Chapter 1", entry.id);
	}
}
