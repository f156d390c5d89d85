package com.fenravo.mozi24.xml.dto;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holds search hits split into movies, critics, DVD and article lists; the fields start as null
 * until assigned.
 */
public class SearchResult implements Serializable {

	private static final long		serialVersionUID	= 362627132541088691L;
	public ArrayList<Movie> movies;
	public ArrayList<Article> critics;
	public ArrayList<Article> dvds;
	public ArrayList<Article> articles;
}
