/*
 * Stand-in for Android's native Expat parser, which Robolectric (the Android host here) lacks:
 * android.util.Xml's SAX parse runs on the JDK's own SAX parser.
 */
package com.drasalix.romanblack.TablePlugin;

import android.util.Xml;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler)
            throws Exception {
        // newDefaultInstance takes the JDK's built-in parser, whatever the system factory setting
        // says.
        SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(contentHandler);
        InputSource source = new InputSource(in);
        // This turns enum names into charset names, e.g. UTF_8 into "UTF-8" and ISO_8859_1 into
        // "ISO-8859-1".
        source.setEncoding(encoding.name().replace('_', '-'));
        // Malformed input surfaces here as a SAXException to the caller.
        reader.parse(source);
    }
}
