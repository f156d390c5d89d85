package com.fenravo.mozi24.xml.dto;

/**
 * A YouTube trailer and the id of its movie, both kept as the raw strings of the response.
 */
public class Trailer extends TitledDto {

	private static final long serialVersionUID = 1L;
	private String youtubeID = "";
	private String movieID = "";

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getYoutubeID() {
		return youtubeID;
	}

	public void setYoutubeID(String youtubeID) {
		this.youtubeID = youtubeID;
	}

	public String getMovieID() {
		return movieID;
	}

	public void setMovieID(String movieID) {
		this.movieID = movieID;
	}
}
