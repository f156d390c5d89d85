/*
 * Collects Movie objects from a movie list document. createNewList starts the list, each
 * createNewItem appends a new Movie, and endElement fills that latest Movie from the id, title,
 * score and premierDate tags as they close.
 */
package com.fenravo.mozi24.xml.handler;

import com.fenravo.mozi24.xml.dto.Movie;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The handler parses the movie list
 */
public class MovieListHandler extends AbstractHandler {

	protected Movie currentItem;
	protected ArrayList<Movie> movies;
	private String subitem = "";


	public ArrayList<Movie> getMovieList() {
		return movies;
	}

	@Override
	void createNewItem(Attributes attributes) {

		currentItem = new Movie();
		movies.add(currentItem);
	}

	@Override
	void createNewList() {
		movies = new ArrayList<Movie>();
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

	public void startElement(String uri, String localName, String qName,
							 Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (!qName.equals("")) {
			localName = qName;
		}

	}

	@Override
	public void endElement (String uri, String localName, String qName)
			throws SAXException {

		if (!qName.equals("")) {
			localName = qName;
		}

		if (subitem.equals("")) {
			if (localName.equals("id")) {

				currentItem.id = Integer
						.parseInt(currentStringBuilder.toString());

			} else if (localName.equals("title")) {

				currentItem.title = escapeString(currentStringBuilder.toString());
				// A one-character title is padded with a space, so "X" becomes "X ".
				if(currentItem.title.length() == 1){
					currentItem.title +=" ";
				}

			} else if (localName.equals("score")) {
				currentItem.score = escapeString(currentStringBuilder.toString());
				// The emptiness check is on the raw text, so an empty score is stored as "0".
				if(currentStringBuilder.toString().equals(""))
					currentItem.score = "0";
			} else if (localName.equals("premierDate")) {
				// Dates must be yyyy-MM-dd; a parse failure is swallowed and date keeps whatever
				// value it had.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				try {
						currentItem.date = format.parse(currentStringBuilder.toString());
				}catch (Exception e){
				}

			}


		}
	}
}
