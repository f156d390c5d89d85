/*
 * Base SAX handler that collects element text in one shared buffer for subclasses to read in
 * endElement. startDocument resets the buffer and calls createNewList. Each start tag empties the
 * buffer and calls createNewItem when its name equals getItemElementName, and characters appends
 * the text. Helpers parse ints, strip CDATA wrappers and fetch a JSON rating over HTTP.
 */
package com.fenravo.mozi24.xml.handler;

import com.fenravo.mozi24.xml.dto.BaseDto;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class AbstractHandler extends DefaultHandler {

	StringBuilder currentStringBuilder;

	@Override
	public void startDocument() throws SAXException {
		currentStringBuilder = new StringBuilder();
		createNewList();
	}

	abstract void createNewList();

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// The buffer is cleared only at start tags, so at an end tag it holds the text since the
		// last start tag: for <item><id>5</id></item> it still holds "5" at </item>.
		currentStringBuilder.setLength(0);
		String name = (qName.equals("")) ? localName : qName;
		if (name.equals(getItemElementName())) {
			createNewItem(attributes);
		}
	}

	abstract void createNewItem(Attributes attributes);

	abstract String getItemElementName();

	@Override
	public void characters(char[] ch, int start, int length) {
		currentStringBuilder.append(new String(ch, start, length));
	}

	/**
	 * Any parse failure, including null or "12a", returns -1.
	 */
	int getInt(String str) {
		try {
			return Integer.parseInt(str);
		} catch (Exception ex) {
			return -1;
		}
	}

	void setId(BaseDto currentItem, Attributes attributes) {
		if (attributes != null) {
			// A missing id attribute gives null, which getInt turns into -1; null attributes leave
			// the id unchanged.
			currentItem.id = getInt(attributes.getValue("id"));
		}
	}

	public String escapeString(String toEscape) {
		String result = toEscape;
		// Drops the first 8 and last 2 characters whenever "CDATA" appears anywhere; such a string
		// shorter than 10 characters makes substring throw.
		if (toEscape.contains("CDATA")) {
			result = toEscape.substring(8, toEscape.length() - 2);
		}
		return result;
	}

	protected String getResponseURL(String anURL) throws IOException {
		StringBuilder response = new StringBuilder();
		URL url = new URL(anURL);
		HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
		// Any status other than 200 yields an empty string; lines are joined without their line
		// breaks.
		if (urlc.getResponseCode() == 200) {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					urlc.getInputStream()), 8192);
			String strCurrentLine;
			try {
				while ((strCurrentLine = br.readLine()) != null) {
					response.append(strCurrentLine);
				}
			} finally {
				br.close();
			}
		}
		return response.toString();
	}

	/**
	 * Returns "N/A" when the service answers with Response false, and an empty string when
	 * fetching or JSON parsing fails, including the empty body from a non-200 reply.
	 */
	protected String getIMDBRate(String imdbID) {
		String rg = "";
		try {
			String response = getResponseURL("http://www.omdbapi.com/?i="
					+ imdbID);
			JSONObject jObj = new JSONObject(response);
			if (jObj.getBoolean("Response")) {
				rg = jObj.getString("imdbRating");
			} else {
				rg = "N/A";
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return rg;

	}

}
