/*
 * Parses a book description from an XML stream with a namespace-aware SAX parser and hands every
 * element to a BookXmlHandler. When parsing finishes, it keeps that handler's map of items keyed
 * by id in items. External general and parameter entities are switched off when the parser
 * supports those features.
 */
package kr.co.sysavan.sspbooklib;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class BookParser {

	HashMap<String, BookModel.BookItem> items = null;

	public void parse(InputStream is) throws IOException, ParserConfigurationException, SAXException {
		BookXmlHandler handler = new BookXmlHandler();
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		// BookXmlHandler matches on localName, and SAX only fills localName reliably when
		// namespace awareness is on.
		saxParserFactory.setNamespaceAware(true);
		SAXParser saxParser = saxParserFactory.newSAXParser();
		XMLReader xmlReader = saxParser.getXMLReader();
		try {
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// parser does not support switching these features
		}
		xmlReader.setContentHandler(handler);		
		xmlReader.parse(new InputSource(is));
		
		// Each call builds a new handler, so items holds only the last parsed stream, and it stays
		// unchanged if parsing throws.
		items = handler.itemsById;
	}

}
