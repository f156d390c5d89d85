/*
 * Collects FunTag objects: each item start tag appends a new tag, and the id, name, icon and
 * movieCount end tags fill the latest one through its setters.
 */
package com.fenravo.mozi24.xml.handler;

import com.fenravo.mozi24.xml.dto.FunTag;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FunTagHandler extends AbstractHandler {

    protected FunTag currentItem;
    protected ArrayList<FunTag> funTags;
    private String subitem = "";

    public ArrayList<FunTag> getFunTags() {
        return funTags;
    }

    @Override
    void createNewItem(Attributes attributes) {
        currentItem = new FunTag();
        funTags.add(currentItem);
    }

    @Override
    void createNewList() {
        funTags = new ArrayList<FunTag>();
    }

    @Override
    String getItemElementName() {
        return subitem.equals("") ? "item" : "qwertyisdfgregaerg";
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String name = (qName.equals("")) ? localName : qName;

        if (name.equals("id")) {
            currentItem.setId(Integer.parseInt(currentStringBuilder.toString()));
        } else if (name.equals("name")) {
            currentItem.setName(escapeString(currentStringBuilder.toString()));
        } else if (name.equals("icon")) {
            // Keeps the text after the last slash minus its last four characters:
            // /img/tags/comedy.png gives comedy. Without a slash it starts at 0, and fewer than
            // four characters after the slash make substring throw.
            currentItem.setIconName(
                    currentStringBuilder.toString().substring(
                            currentStringBuilder.toString().lastIndexOf("/") + 1,
                            currentStringBuilder.toString().length() - 4));
        } else if (name.equals("movieCount")) {
            // movieCount must be numeric, or parseInt throws and stops the parse.
            currentItem.setMovieCount(Integer.parseInt(currentStringBuilder.toString()));
        }
    }
}
