/*
 * Tracks which XML elements are open, by name, in a map of flags, and passes list-item boundaries
 * to subclasses. The constructor builds the map and calls addElementFlags, where subclasses
 * register the names to track. startElement and endElement then set a registered name's flag to
 * true or false, while names accepted by isListItem call createListItem and addListItem instead.
 * isOpenedElement reports whether a name's flag is set.
 */
package com.fenravo.mozi24.xml.handler;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class AbstractDtoHandler extends DefaultHandler {

    protected static final String ID = "id";
    protected static final String ITEM = "item";

    protected Map<String, Boolean> elementFlags;

    /**
     * addElementFlags runs inside this constructor, before any subclass field initializers, so it
     * must not rely on subclass fields.
     */
    protected AbstractDtoHandler() {
        elementFlags = new HashMap<String, Boolean>();
        addElementFlags();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        String name = getName(qName, localName);

        if (isListItem(name)) {
            createListItem();
        } else if (elementFlags.get(name) != null) {
            elementFlags.put(name, true);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String name = getName(qName, localName);

        if (isListItem(name)) {
            addListItem();
        } else if (elementFlags.get(name) != null) {
            elementFlags.put(name, false);
        }
    }

    protected boolean isOpenedElement(String name) {
        Boolean value = elementFlags.get(name);
        return value != null && value;
    }

    protected String getName(String qName, String localName) {
        return qName.equals("") ? localName : qName;
    }

    protected String getString(String currentString, String stringToAppend) {
        // Joins text chunks: null and "ab" give "ab", while "ab" and "cd" give "abcd".
        return currentString != null ?
                currentString.concat(stringToAppend) : stringToAppend;
    }

    protected abstract boolean isListItem(String name);

    protected abstract void addElementFlags();

    protected abstract void createListItem();

    protected abstract void addListItem();
}
