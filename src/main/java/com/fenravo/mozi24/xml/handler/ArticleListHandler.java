/*
 * Collects Article objects from a list document. Each item start tag creates an Article, reads its
 * id attribute and appends it to the list. The id, title, lead and mainImage end tags then fill
 * that latest Article.
 */
package com.fenravo.mozi24.xml.handler;

import com.fenravo.mozi24.xml.dto.Article;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ArticleListHandler extends AbstractHandler {

	protected Article currentItem;
	protected ArrayList<Article> list;
	private String subitem = "";

	public ArrayList<Article> getList() {
		return list;
	}

	@Override
	void createNewItem(Attributes attributes) {
		currentItem = new Article();
		setId(currentItem, attributes);
		list.add(currentItem);
	}

	@Override
	void createNewList() {
		list = new ArrayList<Article>();
	}

	@Override
	String getItemElementName() {
		if (subitem.equals(""))
			return "item";
		else
			return "qwertyisdfgregaerg";
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String name = (qName.equals("")) ? localName : qName;

		// An id element overwrites the attribute id; a non-numeric one makes parseInt throw and
		// stops the parse.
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

}
