/*
 * Collects Article objects from a list document whose entries are item elements. Each item start
 * tag appends a new Article with its id attribute, and later field end tags fill that most recent
 * entry.
 */
package com.fenravo.mozi24.xml.handler;

import com.fenravo.mozi24.xml.dto.Article;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ArticleListOtherHandler extends AbstractHandler {

	protected Article currentItem;
	protected ArrayList<Article> list;

	public ArrayList<Article> getList() {
		return list;
	}

	@Override
	void createNewItem(Attributes attributes) {
		currentItem = new Article();
		setId(currentItem, attributes);
		// Appending at the start tag keeps list order equal to document order, and the fields are
		// filled in afterwards through currentItem.
		list.add(currentItem);
	}

	@Override
	void createNewList() {
		list = new ArrayList<Article>();
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String name = (qName.equals("")) ? localName : qName;

		if (name.equals("id")) {
			currentItem.id = Integer.parseInt(currentStringBuilder.toString());
		} else if (name.equals("title")) {
			currentItem.title = escapeString(currentStringBuilder.toString());
		} else if (name.equals("lead")) {
			currentItem.lead = currentStringBuilder.toString();
		} else if (name.equals("mainImage")) {
			currentItem.mainImage = currentStringBuilder.toString();
		}
	}

	@Override
	String getItemElementName() {
		return "item";
	}

}
