/*
 * Parses a list of premiere movies into PremierMovie objects. Each createNewItem appends a
 * PremierMovie and gives it fresh fun-tag, director and actor lists, kept as handler fields so
 * later persons go into the current movie. startElement records the open section in subitem and
 * creates a Person for each item inside directors. endElement fills that person's id and name, and
 * at top level fills the movie's own fields, creating a movie first if none exists yet.
 */
package com.fenravo.mozi24.xml.handler;

import com.fenravo.mozi24.xml.dto.FunTag;
import com.fenravo.mozi24.xml.dto.Person;
import com.fenravo.mozi24.xml.dto.PremierMovie;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class PremierMoviesHandler extends  AbstractHandler {
    protected ArrayList<PremierMovie> premierMovies;
    protected PremierMovie currentItem;
    protected ArrayList<Person> actors;
    protected ArrayList<Person> directors;
    protected ArrayList<FunTag> funtags;
    protected Person currentPerson;

    /**
     * Section being parsed, or empty at top level; one string, so nested sections overwrite it.
     */
    private String subitem = "";

    public ArrayList<PremierMovie> getPremierMovies() {
        return premierMovies;
    }

    @Override
    void createNewItem(Attributes attributes) {
        currentItem = new PremierMovie();
        premierMovies.add(currentItem);
        // New lists for every movie keep persons and tags from being shared between movies.
        this.funtags = new ArrayList<FunTag>();
        currentItem.funtags = funtags;
        addEmptyDirectorList();
        addEmptyActorList();
    }

    private void addEmptyActorList() {
        this.actors = new ArrayList<Person>();
        currentItem.actors = actors;
    }

    private void addEmptyDirectorList() {
        this.directors = new ArrayList<Person>();
        currentItem.directors = directors;
    }

    @Override
    void createNewList() {
        premierMovies = new ArrayList<PremierMovie>();
        funtags = new ArrayList<FunTag>();
    }

    @Override
    String getItemElementName() {
        // Only at top level is the item name "item", so nested item tags inside sections do not
        // match it.
        if (subitem.equals("")) {
            return "item";
        } else {
            return "qwertyisdfgregaerg";
        }
    }

    void createNewActor(Attributes attributes) {
        currentPerson = new Person();
        actors.add(currentPerson);
    }

    void createNewDirector(Attributes attributes) {
        currentPerson = new Person();
        directors.add(currentPerson);
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        if (!qName.equals("")) {
            localName = qName;
        }

        // These six tags mark sections whose contents are kept out of the movie's top-level
        // fields.
        if (localName.equals("actors") || localName.equals("directors")
                || localName.equals("trivias")
                || localName.equals("funTags")
                || localName.equals("extraTags") || localName.equals("staff")) {
            subitem = localName;
        }

        if (!subitem.equals("actors")) {

            if (subitem.equals("directors")) {

                if (localName.equals("item")) {
                    createNewDirector(attributes);
                }
            }
        }

    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        // Gives closing tags a movie to write into even if no item start has created one yet.
        if (currentItem == null) {
            createNewItem(null);
        }

        if (!qName.equals("")) {
            localName = qName;

        }

        // Resetting before dispatch lets the section's own end tag fall to the top-level branch,
        // where no field name matches it.
        if (localName.equals("actors") || localName.equals("directors")
                || localName.equals("trivias")
                || localName.equals("funTags") || localName.equals("extraTags")
                || localName.equals("staff")) {
            subitem = "";
        }

        if (subitem.equals("directors")) {

            // the director was already added to the list in createNewDirector
            if (localName.equals("id")) {
                // Integer.parseInt throws NumberFormatException on empty or non-numeric id text.
                currentPerson.id = Integer
                        .parseInt(currentStringBuilder.toString());
            }
            if (localName.equals("name")) {
                currentPerson.name = escapeString(currentStringBuilder.toString());
            }

        } else if (subitem.equals("actors")) {

        } else if (subitem.equals("funTags")) {
        }

        else if (subitem.equals("")) {

            if (localName.equals("id")) {
                // Same parse rule as for director ids.
                currentItem.id = Integer
                        .parseInt(currentStringBuilder.toString());
            } else if (localName.equals("title")) {
                currentItem.title = escapeString(currentStringBuilder.toString());
            } else if (localName.equals("originalTitle")) {
                currentItem.originalTitle = escapeString(currentStringBuilder
                        .toString());
            } else if (localName.equals("url")) {

            } else

                if (localName.equals("style")) {
                    currentItem.style = currentStringBuilder.toString();

                } else if (localName.equals("imageAddress")) {

                    currentItem.imageAddress = currentStringBuilder.toString();
                } else if (localName.equals("score")) {
                    currentItem.score = currentStringBuilder.toString();
                } else if (localName.equals("premierDate")) {
                    // Dates must be yyyy-MM-dd; a parse failure is swallowed and date keeps its
                    // earlier value.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    try {
                        Date date = format.parse(currentStringBuilder.toString());
                        currentItem.date = date;
                    }catch (Exception e){

                    }
                } else if (localName.equals("length")) {
                    currentItem.length = currentStringBuilder.toString();
                }

                else if (localName.equals("nationality")) {
                    currentItem.nationality = currentStringBuilder.toString();
                }
                else if (localName.equals("item")) {


                }

        }

    }

}
