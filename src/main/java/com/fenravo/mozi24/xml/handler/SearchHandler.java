/*
 * Parses a search response into one SearchResult holding movie, article, critic and dvd lists.
 * createNewList allocates the lists and createNewItem gives those same objects to a new
 * SearchResult, so the lists must exist first and anything added later shows up in the result.
 * startElement records whether movies, articles or critics is open and turns each item there into
 * a new Movie or typed Article, appended at once. endElement then fills the object in progress
 * from its id, title and other tags.
 */
package com.fenravo.mozi24.xml.handler;

import com.fenravo.mozi24.xml.dto.Article;
import com.fenravo.mozi24.xml.dto.ArticleType;
import com.fenravo.mozi24.xml.dto.Movie;
import com.fenravo.mozi24.xml.dto.SearchResult;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SearchHandler extends AbstractHandler {
    protected SearchResult currentItem;
    protected ArrayList<Movie> movies;
    protected ArrayList<Article> articles;
    protected ArrayList<Article> critics;
    protected ArrayList<Article> dvds;

    protected Movie currentMovie;
    protected Article currentArticle;

    /**
     * Holds the last of movies, articles or critics opened; endElement never clears it, so it
     * stays set until another of those section tags starts.
     */
    private String subitem = "";

    private SearchResultElementType currentElementType;

    public SearchResult getSearchResult() {
        return currentItem;
    }

    @Override
    protected void createNewItem(Attributes attributes) {

        currentItem = new SearchResult();
        currentItem.movies = movies;
        currentItem.articles = articles;
        currentItem.critics = critics;
        currentItem.dvds = dvds;

    }

    @Override
    void createNewList() {
        movies = new ArrayList<Movie>();
        articles = new ArrayList<Article>();
        critics = new ArrayList<Article>();
        dvds = new ArrayList<Article>();
    }

    @Override
    String getItemElementName() {
        // The item name follows the section: articles or critics while in those, and movies
        // otherwise, including before any section is open.
        if (subitem.equals("articles")) {
            return "articles";
        } else if (subitem.equals("critics")) {
            return "critics";
        } else {
            return "movies";
        }
    }

    protected void createNewMovie(Attributes attributes) {
        currentMovie = new Movie();
        movies.add(currentMovie);
    }

    protected void createNewArticle(Attributes attributes) {
        // Each create method sets the type and appends right away, so the end-tag code fills an
        // object already in its list.
        this.currentArticle = createArticle(attributes);
        currentArticle.type = ArticleType.ARTICLE;
        articles.add(currentArticle);
    }

    protected void createNewCritic(Attributes attributes) {
        this.currentArticle = createArticle(attributes);
        currentArticle.type = ArticleType.CRITIC;
        critics.add(currentArticle);
    }

    protected void createNewDvd(Attributes attributes) {
        this.currentArticle = createArticle(attributes);
        currentArticle.type = ArticleType.DVD;
        dvds.add(currentArticle);
    }

    private Article createArticle(Attributes attributes) {
        // Attributes are ignored; a blank Article is returned for the caller to type.
        return new Article();
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if (!qName.equals("")) {
            localName = qName;
        }

        // Only these three tags change the section; other tags keep the current one.
        if (localName.equals("movies") || localName.equals("articles")
                || localName.equals("critics")) {
            subitem = localName;
        }
        if (subitem.equals("movies")) {
            if (localName.equals("item")) {
                createNewMovie(attributes);
                currentElementType = SearchResultElementType.MOVIE;
            }
        } else if (subitem.equals("articles")) {
            if (localName.equals("item")) {
                createNewArticle(attributes);
                currentElementType = SearchResultElementType.ARTICLE;
            }
        } else if (subitem.equals("critics")) {
            if (localName.equals("item")) {
                createNewCritic(attributes);
                currentElementType = SearchResultElementType.CRITIC;
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        if (!qName.equals("")) {
            localName = qName;
        }

        // Movie fields are read only in the movies section; articles and critics share one branch
        // because both write to currentArticle.
        if (subitem.equals("movies")) {
            if (localName.equals("id")) {
                // Integer.parseInt throws NumberFormatException when the id text is empty or not a
                // decimal int.
                currentMovie.id = Integer
                        .parseInt(currentStringBuilder.toString());
            }
            if (localName.equals("title")) {
                currentMovie.title = escapeString(currentStringBuilder.toString());
            }
            if (localName.equals("genre")) {
                currentMovie.genre = currentStringBuilder
                        .toString();
            }
            if (localName.equals("ageRestriction")) {
                currentMovie.ageRestriction = currentStringBuilder
                        .toString();
            }
            if (localName.equals("year")) {
                currentMovie.year = currentStringBuilder
                        .toString();
            }
            if (localName.equals("dubbingInfo")) {
                currentMovie.dubbingInfo = currentStringBuilder
                        .toString();
            }
        } else if (subitem.equals("articles") || subitem.equals("critics")) {

            if (localName.equals("id")) {
                currentArticle.id = Integer
                        .parseInt(currentStringBuilder.toString());
            }
            if (localName.equals("title")) {
                currentArticle.title = escapeString(currentStringBuilder.toString());
            }
            if (localName.equals("date")) {
                // The date text is stored unparsed in publicated.
                currentArticle.publicated = currentStringBuilder
                        .toString();
            }
        }

    }

    /**
     * Kinds of search entry; startElement records the kind of the last item opened.
     */
    private enum SearchResultElementType {
        MOVIE,
        ARTICLE,
        CRITIC,
        DVD
    }
}
