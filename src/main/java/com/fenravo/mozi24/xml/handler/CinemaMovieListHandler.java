/*
 * Builds a list of CinemaMovie objects with their show times. Each item start tag appends a new
 * movie with an empty times list. A times start tag sets subitem, and while it is set every end
 * tag adds the buffered text to times unless it is already present. The times end tag clears
 * subitem again.
 */
package com.fenravo.mozi24.xml.handler;

import com.fenravo.mozi24.xml.dto.CinemaMovie;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CinemaMovieListHandler extends AbstractHandler {

	protected CinemaMovie currentItem;
	protected ArrayList<CinemaMovie> list;
	/**
	 * Same list object as currentItem.times, so adding here fills the movie.
	 */
	protected ArrayList<String> times;
	private String subitem = "";

	public ArrayList<CinemaMovie> getList() {
		return list;
	}

	@Override
	void createNewItem(Attributes attributes) {
		currentItem = new CinemaMovie();
		setId(currentItem, attributes);
		times = new ArrayList<String>();
		currentItem.times = times;
		list.add(currentItem);
	}

	@Override
	void createNewList() {
		list = new ArrayList<CinemaMovie>();
	}

	@Override
	String getItemElementName() {
		// While times is open another name is returned, so item start tags inside times do not
		// start a new movie.
		if (subitem.equals(""))
			return "item";
		else
			return "qwertyisdfgregaerg";
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		String name = (qName.equals("")) ? localName : qName;

		if (name.equals("times")) {
			subitem = name;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String name = (qName.equals("")) ? localName : qName;

		if (subitem.equals("")) {
			if (name.equals("id")) {
				currentItem.id = Integer
						.parseInt(currentStringBuilder.toString());
			} else if (name.equals("title")) {
				currentItem.title = escapeString(currentStringBuilder
						.toString());
			} else if (name.equals("originalTitle")) {
				currentItem.originalTitle = currentStringBuilder.toString();
			} else if (name.equals("style")) {
				currentItem.style = currentStringBuilder.toString();
			} else if (name.equals("makingDate")) {
				currentItem.makingDate = currentStringBuilder.toString();
			} else if (name.equals("dubbingInfo")) {
				currentItem.dubbingInfo = currentStringBuilder.toString();
			} else if (name.equals("ageRestriction")) {
				currentItem.ageRestriction = CinemaMovie.AgeRestriction
						.safeValueOf(currentStringBuilder.toString());
			} else if (name.equals("imageAddress")) {
				currentItem.imageAddress = currentStringBuilder.toString();
			} else if (name.equals("is3D")) {
				currentItem.is3D = currentStringBuilder.toString();
			}
		} else {
			// The times end tag also adds its buffer, which holds the text since the last start
			// tag: with no whitespace, after <t>10:00</t><t>12:00</t> that is 12:00 again and is
			// skipped, but an empty <times></times> adds an empty string.
			String t = currentStringBuilder.toString();
			if (!times.contains(t)) {
				times.add(t);
			}
			if (name.equals("times")) {
				subitem = "";
			}
		}
	}

}
