/*
 * Collects Trailer objects: each createNewItem appends a new Trailer, and endElement sets its
 * title, YouTube id and movie id from the matching closing tags, at any nesting depth.
 */
package com.fenravo.mozi24.xml.handler;

import com.fenravo.mozi24.xml.dto.Trailer;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class TrailersHandler extends  AbstractHandler{

	protected ArrayList<Trailer> trailers;
	protected Trailer currentItem;
	private String subitem = "";

	public ArrayList<Trailer> getTrailers() {
		return trailers;
	}

	@Override
	void createNewItem(Attributes attributes) {
		currentItem = new Trailer();
		trailers.add(currentItem);
	}

	@Override
	void createNewList() {
		trailers = new ArrayList<Trailer>();
	}

	@Override
	String getItemElementName() {
		// While subitem is empty the item element is named "item".
		if (subitem.equals("")) {
			return "item";
		} else {
			return "qwertyisdfgregaerg";
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (!qName.equals("")) {
			localName = qName;
		}

		// Values go to currentItem, the most recently created trailer; only the title passes
		// through escapeString.
		if (localName.equals("title")) {
			currentItem.setTitle(escapeString(currentStringBuilder.toString()));
		} else if (localName.equals("ytid")) {
			currentItem.setYoutubeID(currentStringBuilder.toString());
		} else if (localName.equals("movieId")) {
			currentItem.setMovieID(currentStringBuilder.toString());
		}
	}
}
