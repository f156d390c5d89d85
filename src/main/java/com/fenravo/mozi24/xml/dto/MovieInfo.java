package com.fenravo.mozi24.xml.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Full movie details built on PremierMovie.
 */
public class MovieInfo extends PremierMovie {

	private static final long		serialVersionUID	= 4418065500422968892L;

	/**
	 * Several fields here (length, dubbingInfo, genre, ageRestriction, year) redeclare fields of
	 * Movie with the same name. Java field hiding means code holding a Movie-typed reference reads
	 * Movie's copy, not these.
	 */
	public String                   length              = "";
	public String                   dubbingInfo         = "";
	public String                   movieDescription    = "";
	public String                   mainCritics         = "";
	/**
	 * Starts empty, never null.
	 */
	public List<String>             images              = new ArrayList<String>();
	public String                   mainImage           = "";
	public String                   genre               = "";
    public String                   imdbLink            = "";
    public String                   youtube             = "";
    public String                   imdb_id             = "";
    public String                   year                = "";
    public String                   ageRestriction      = "";
    public String                   imdbRate            = "";
    public String                   yttrailer           = "";
    public String                   mozi24_rating       = "";
    public String                   rotten_rating       = "";
    public String                   score_count         = "";
	public boolean                  hasShowTimes        = false;

}
