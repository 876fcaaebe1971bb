/*
 * Reads an XML stream into a map from scheme name to Model.Scheme, in the order the schemes appear
 * in the file. A pull loop holds the attributes of the open scheme element in local variables and
 * adds a Model.Lang for each lang element inside it. The scheme is stored when its end tag
 * arrives. The stream is closed in every case, including when parsing throws.
 */
package com.telvero.me2;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads schemes.xml: {@code <scheme name="…" ver="…">} elements, each holding
 * {@code <lang locale="…" string="…" size="…" ver="…"/>} elements. The stream is closed.
 */
public class SchemesXmlParser {

	public static Map<String, Model.Scheme> parse(InputStream in) throws XmlPullParserException, IOException {
		// LinkedHashMap keeps file order; a repeated scheme name replaces the earlier value but
		// keeps the first position.
		Map<String, Model.Scheme> schemes = new LinkedHashMap<String, Model.Scheme>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			String name = null;
			int ver = 0;
			Map<String, Model.Lang> langs = null;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && parser.getName().equals("scheme")) {
					name = parser.getAttributeValue(null, "name");
					// A missing or non-numeric ver makes Integer.parseInt throw
					// NumberFormatException, which leaves parse after the finally has closed the
					// stream.
					ver = Integer.parseInt(parser.getAttributeValue(null, "ver"));
					// Each scheme gets a fresh map, so langs never carry over to the next scheme;
					// a repeated locale keeps only its last lang.
					langs = new HashMap<String, Model.Lang>();
				} else if (event == XmlPullParser.START_TAG && parser.getName().equals("lang")) {
					String locale = parser.getAttributeValue(null, "locale");
					langs.put(locale, new Model.Lang(locale, parser.getAttributeValue(null, "string"),
							Integer.parseInt(parser.getAttributeValue(null, "ver")),
							Integer.parseInt(parser.getAttributeValue(null, "size"))));
				} else if (event == XmlPullParser.END_TAG && parser.getName().equals("scheme")) {
					schemes.put(name, new Model.Scheme(name, ver, langs));
				}
			}
		} finally {
			in.close();
		}
		return schemes;
	}

}
