/*
 * Builds one ArticleContent from an article document. The article start tag creates the object and
 * its gallery list. A gallery or contentImages start tag sets subitem, so each item end tag inside
 * them appends its text to the gallery, while outside them end tags fill the scalar fields.
 * YouTube links are reduced to their 11-character video id.
 */
package com.fenravo.mozi24.xml.handler;

import com.fenravo.mozi24.xml.dto.ArticleContent;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ArticleContentHandler extends AbstractHandler {

	protected ArticleContent currentItem;
	protected ArrayList<String> gallery;
	/**
	 * Name of the open gallery or contentImages element, or empty when neither is open.
	 */
	private String subitem = "";

	public ArticleContent getArticleContent() {
		return currentItem;
	}

	@Override
	void createNewItem(Attributes attributes) {
		currentItem = new ArticleContent();
		// The gallery field and currentItem.gallery are the same list.
		gallery = new ArrayList<String>();
		currentItem.gallery = gallery;
		setId(currentItem, attributes);
	}

	@Override
	void createNewList() {
		gallery = new ArrayList<String>();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		String name = (qName.equals("")) ? localName : qName;

		if (name.equals("gallery") || name.equals("contentImages")) {
			subitem = name;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String name = (qName.equals("")) ? localName : qName;

		// Clearing subitem before the check sends the closing gallery tag itself through the field
		// branch, where no field name matches it.
		if (name.equals("gallery") || name.equals("contentImages")) {
			subitem = "";
		}
		if (subitem.equals("gallery") || subitem.equals("contentImages")) {
			// Items from gallery and from contentImages all end up in the same gallery list.
			if (name.equals("item"))
				currentItem.gallery.add(currentStringBuilder.toString());
		} else if (subitem.equals("")) {
			if (name.equals("id"))
				currentItem.id = Integer
						.parseInt(currentStringBuilder.toString());
			else if (name.equals("title"))
				currentItem.title = escapeString(currentStringBuilder
						.toString());
			else if (name.equals("lead") && currentStringBuilder.length() > 0)
				currentItem.lead = currentStringBuilder.toString();
			else if (name.equals("mainImage"))
				currentItem.mainImage = currentStringBuilder.toString();
			else if (name.equals("content"))
				currentItem.content = currentStringBuilder.toString();
			else if (name.equals("publicated"))
				currentItem.publicated = currentStringBuilder.toString();
			else if (name.equals("author"))
				currentItem.author = currentStringBuilder.toString();
			else if (name.equals("youtube"))
				currentItem.youtubeID = getYoutubeVideoId(currentStringBuilder
						.toString());
			else if (name.equals("url"))
				currentItem.url = "https://mozi.24.hu"
						+ currentStringBuilder.toString();
		}
	}

	public static String getYoutubeVideoId(String url) {
		String new_id = "";
		if (url != null) {
			if (url.trim().length() > 0 && url.startsWith("http")) {
				String expression = "^.*((youtu.be\\/)|(v\\/)|(\\/u\\/w\\/)|(embed\\/)|(watch\\?))\\??v?=?([^#\\&\\?]*).*";
				CharSequence input = url;
				Pattern pattern = Pattern.compile(expression,
						Pattern.CASE_INSENSITIVE);
				Matcher matcher = pattern.matcher(input);
				if (matcher.matches()) {
					String groupIndex1 = matcher.group(7);
					if (groupIndex1 != null && groupIndex1.length() == 11)
						new_id = groupIndex1;
				}
			}
		}
		return new_id;
	}

	@Override
	String getItemElementName() {
		// Only the article start tag creates the item, so getArticleContent returns null until one
		// is seen.
		return "article";
	}

}
