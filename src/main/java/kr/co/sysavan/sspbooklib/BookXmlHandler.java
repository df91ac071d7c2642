/*
 * SAX handler that turns book XML into BookModel items. An image, imagebook or toc start tag opens
 * a new item labelled by its id attribute, and the matching end tag stores it in itemsById under
 * that label. The text of location, width, height and sourceId elements is gathered in textBuffer
 * and assigned on their end tags. Rect and point elements add regions to the open image, and item
 * elements add entries to the open toc. Local names are compared case-insensitively.
 */
package kr.co.sysavan.sspbooklib;

import android.graphics.Point;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class BookXmlHandler extends DefaultHandler {

	HashMap<String, BookModel.BookItem> itemsById = new HashMap<String, BookModel.BookItem>();
	BookModel.Chapter currentImage = null;
	BookModel.WordList currentImageBook = null;
	BookModel.TableOfContents currentToc = null;
	String textBuffer = null;
	BookModel.PageRegion currentRect = null;

	@Override
	public void characters(char[] buffer, int start, int length) {
		String s = new String(buffer, start, length);
		// SAX may deliver one element's text in several chunks, so chunks are appended; the buffer
		// is reset to "" when one of the four text elements starts.
		textBuffer += s;
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Text is trimmed before use: sourceId adds a word, width sets startPage, height sets
		// pageCount, and location sets title. A non-numeric width or height throws
		// NumberFormatException.
		if (localName.equalsIgnoreCase("sourceId") && currentImageBook != null){
			currentImageBook.words.add(textBuffer.trim());
		} else if (localName.equalsIgnoreCase("width") && currentImage != null) {
			currentImage.startPage = Integer.parseInt(textBuffer.trim()); 
		} else if (localName.equalsIgnoreCase("height") && currentImage != null) {
			currentImage.pageCount = Integer.parseInt(textBuffer.trim());
		} else if (localName.equalsIgnoreCase("location") && currentImage != null) {
			currentImage.title = textBuffer.trim();
		}
		
		if (localName.equalsIgnoreCase("image")) {
			// HashMap.put replaces any earlier item with the same id.
			itemsById.put(currentImage.label, currentImage);
			currentImage = null;
		} else if (localName.equalsIgnoreCase("imagebook")) {
			itemsById.put(currentImageBook.label, currentImageBook);
			currentImageBook = null;
		} else if (localName.equalsIgnoreCase("toc")) {
			itemsById.put(currentToc.label, currentToc);
			currentToc = null;
		} else if (localName.equalsIgnoreCase("rect")) {
			currentRect = null;
		}
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (localName.equalsIgnoreCase("image")) {
			currentImage = new BookModel.Chapter();
			currentImage.label = attributes.getValue("id");
		} else if (localName.equalsIgnoreCase("imagebook")) {
			currentImageBook = new BookModel.WordList();
			currentImageBook.label = attributes.getValue("id");
		} else if (localName.equalsIgnoreCase("toc")) {
			currentToc = new BookModel.TableOfContents();
			currentToc.label = attributes.getValue("id");
		}
		
		if (localName.equalsIgnoreCase("location")
		|| localName.equalsIgnoreCase("width")
		|| localName.equalsIgnoreCase("height")
		|| localName.equalsIgnoreCase("sourceId")) {
			textBuffer = "";
		}
		
		if (localName.equalsIgnoreCase("rect")) {
			currentRect = new BookModel.PageRegion();
			// Integer.parseInt throws NumberFormatException when an attribute is missing or not an
			// integer.
			currentRect.type = Integer.parseInt(attributes.getValue("no"));
			currentRect.bounds.left = Integer.parseInt(attributes.getValue("left"));
			currentRect.bounds.top = Integer.parseInt(attributes.getValue("top"));
			// Right and bottom are derived from the sizes; for example, left 10 with width 50
			// gives right 60.
			currentRect.bounds.right = currentRect.bounds.left + Integer.parseInt(attributes.getValue("width"));
			currentRect.bounds.bottom = currentRect.bounds.top + Integer.parseInt(attributes.getValue("height"));
			currentImage.regions.add(currentRect);
		} 
		// Points are recorded only between a rect's start and end tags, because the end tag clears
		// currentRect.
		if (currentRect != null && localName.equalsIgnoreCase("point")) {
			Point p = new Point();
			p.x = Integer.parseInt(attributes.getValue("x"));
			p.y = Integer.parseInt(attributes.getValue("y"));
			currentRect.points.add(p);
		} else if (localName.equalsIgnoreCase("item")) {
			BookModel.TableOfContents.TocEntry item = new BookModel.TableOfContents.TocEntry();
			// Attributes are mapped as the code shows: startId becomes title, endId becomes url,
			// and title becomes id.
			item.title = attributes.getValue("startId");
			item.url = attributes.getValue("endId");
			item.id = attributes.getValue("title");
			currentToc.entries.add(item);
		}
	}
	
}
