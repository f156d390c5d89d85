/*
 * Downloads XML from an address built by the subclass's UrlBuilder and turns it into a T through a
 * SAX handler. load gets the URL from getUrlBuilder and streams the response into a reader whose
 * content handler is the object from getHandler. Once parsing ends, it passes that same handler to
 * getFromHandler.
 */
package com.fenravo.mozi24.xml.provider;

import com.fenravo.mozi24.xml.handler.DtoHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public abstract class AbstractDtoProvider<T> {

    protected abstract DtoHandler getHandler();
    protected abstract UrlBuilder getUrlBuilder();
    protected abstract T getFromHandler(DtoHandler handler);


    /**
     * params go unchanged to buildUrl. A malformed URL, a parser setup failure, or a read or parse
     * failure prints the stack trace and returns null; nothing is rethrown.
     */
    public T load(Object... params) {
        try {
            URL url = new URL(getUrlBuilder().buildUrl(params));
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            XMLReader reader = parser.getXMLReader();
            // External entities in the downloaded XML are never resolved
            reader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            DtoHandler handler = getHandler();
            // The handler must also implement ContentHandler, otherwise this cast throws a
            // ClassCastException that none of the catch blocks handles.
            reader.setContentHandler((ContentHandler) handler);
            try (InputStream in = url.openStream()) {
                reader.parse(new InputSource(in));
            }
            return getFromHandler(handler);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
