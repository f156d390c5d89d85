/*
 * One cinema's showtimes for a movie. Identity is by cinemaId alone, so two instances for the same
 * cinema are equal regardless of dates or show info.
 */
package com.fenravo.mozi24.xml.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class MovieTime implements Serializable {

	private static final long serialVersionUID = -4123066754103788365L;
	
	/**
	 * Key into the cinema map; it drives equality, hashing and grouping in Util.
	 */
	public int cinemaId;	

	/**
	 * Both this and city are filled from the cinema map by Util.getFutureMovieTimes before
	 * sorting.
	 */
	public String cinemaName = "";
	public String city = "";

	public List<DateTimes> dateTimes = new ArrayList<DateTimes>();

	private ArrayList<String> showInfo = new ArrayList<String>();

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + cinemaId;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MovieTime other = (MovieTime) obj;
		if (cinemaId != other.cinemaId)
			return false;
		return true;
	}

	public ArrayList<String> getShowInfo() {
		return showInfo;
	}

	public void setShowInfo(ArrayList<String> showInfo) {
		this.showInfo = showInfo;
	}

	/**
	 * Joins show-info tags other than "3D" as "(a, b)". If nothing is appended, only "(" remains
	 * and the substring throws, so the result is ""; a null list also yields "".
	 */
	public String getShowInfoString() {
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("(");
			for (String string : showInfo) {
				if (!"3D".equals(string)) {
					sb.append(string).append(", ");
				}
			}
			return sb.substring(0, sb.length() - 2) + ")";
		} catch (StringIndexOutOfBoundsException e) {
			return "";
		} catch (NullPointerException e) {
			return "";
		}
	}

	/**
	 * Showtimes for one date; equality and hash use the date only.
	 */
	public static class DateTimes implements Serializable {
		private static final long serialVersionUID = -2136270439830809537L;
		public String date = "";
		/**
		 * A TreeSet, so times stay sorted in natural string order and duplicates are dropped.
		 */
		public Set<String> times = new TreeSet<String>();

		public DateTimes(String date) {
			this.date = date;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((date == null) ? 0 : date.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			DateTimes other = (DateTimes) obj;
			if (date == null) {
				if (other.date != null)
					return false;
			} else if (!date.equals(other.date))
				return false;
			return true;
		}
	}
}
