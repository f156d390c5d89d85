/*
 * Builds an ordered map of cinemas keyed by id. Each item start tag creates a Cinema, the field
 * end tags copy the buffered text into it, and the item end tag stores it under the id read from
 * its id element. Only name and description pass through escapeString; other fields keep the raw
 * text.
 */
package com.fenravo.mozi24.xml.handler;

import android.util.Log;

import com.fenravo.mozi24.xml.dto.Cinema;

import java.util.LinkedHashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CinemaListHandler extends AbstractHandler {

	protected Cinema currentItem;
	/**
	 * Iteration order follows the first appearance of each id.
	 */
	protected LinkedHashMap<Integer, Cinema> cinemas;

	public LinkedHashMap<Integer, Cinema> getCinemas() {
		return cinemas;
	}

	@Override
	void createNewItem(Attributes attributes) {
		// Attributes are ignored here, so a cinema's id comes only from its id element; a cinema
		// without one is stored under whatever id a new Cinema starts with.
		currentItem = new Cinema();
		Log.d("TAG", currentItem.name);
	}

	@Override
	void createNewList() {
		cinemas = new LinkedHashMap<Integer, Cinema>();
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String name = (qName.equals("")) ? localName : qName;

		// A non-numeric id makes parseInt throw NumberFormatException and ends the parse.
		if (name.equals("id")) {
			currentItem.id = Integer.parseInt(currentStringBuilder.toString());
		} else if (name.equals("name")) {
			currentItem.name = escapeString(currentStringBuilder.toString());
		} else if (name.equals("address")) {
			currentItem.address = currentStringBuilder.toString();
		} else if (name.equals("city")) {
			currentItem.city = currentStringBuilder.toString();
		} else if (name.equals("telNumber")) {
			currentItem.telNumber = currentStringBuilder.toString();
		} else if (name.equals("postalCode")) {
			currentItem.postalCode = currentStringBuilder.toString();
		} else if (name.equals("latitude")) {
			currentItem.latitude = currentStringBuilder.toString();
		} else if (name.equals("longitude")) {
			currentItem.longitude = currentStringBuilder.toString();
		} else if (name.equals("type")) {
			currentItem.type = currentStringBuilder.toString();
		} else if (name.equals("email")) {
			currentItem.email = currentStringBuilder.toString();
		} else if (name.equals("contact")) {
			currentItem.contact = currentStringBuilder.toString();
		} else if (name.equals("telNumber2")) {
			currentItem.telNumber2 = currentStringBuilder.toString();
		} else if (name.equals("description")) {
			currentItem.description = escapeString(currentStringBuilder
					.toString());
		} else if (name.equals("opening")) {
			currentItem.opening = currentStringBuilder.toString();
		}
		// The cinema is stored at its item's end, once its id has been read. A later cinema with
		// the same id replaces the earlier one and keeps its position in the LinkedHashMap.
		if (name.equals(getItemElementName()))
			cinemas.put(currentItem.id, currentItem);
	}

	@Override
	String getItemElementName() {
		// The same name marks both where a cinema is created and where it is stored.
		return "item";
	}

}
