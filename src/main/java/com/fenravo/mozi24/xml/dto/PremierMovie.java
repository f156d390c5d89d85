package com.fenravo.mozi24.xml.dto;

import com.fenravo.mozi24.util.StringUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Movie with people lists, fun tags and a URL; the constructor makes every list non-null.
 */
public class PremierMovie extends Movie {

	private static final long			serialVersionUID			= -8350657608944069690L;

	/**
	 * Orders movies with a null date first, then by date newest first, with ties broken by natural
	 * title order. For example, dates D1 before D2 place the D2 movie ahead.
	 */
	public static final Comparator<Movie> premierMovieComparator = new Comparator<Movie>() {
		@Override
		public int compare(Movie lhs, Movie rhs) {
			if (lhs.date == null && rhs.date == null) {
				return 0;
			}
			if (lhs.date != null && rhs.date == null) {
				return 1;
			}
			if (lhs.date == null && rhs.date != null) {
				return -1;
			}
			int ret = rhs.date.compareTo(lhs.date);
			if (ret == 0) {
				ret = StringUtils.compareNatural(lhs.title, rhs.title);
			}
			return ret;
		}
	};

	public List<Person> directors; // rendezők
	public List<Person> actors; // szereplők
	public List<FunTag> funtags;
	public List<Person> staff; //whole staff
	public String url = "";

	/**
	 * Creates empty lists so callers such as Util's staff formatting can iterate without null
	 * checks.
	 */
	public PremierMovie() {
		super();
		directors = new ArrayList<Person>();
		actors = new ArrayList<Person>();
		funtags = new ArrayList<FunTag>();
		staff = new ArrayList<Person>();
	}

	@Override
	public String toString() {
		return title;
	}

}
