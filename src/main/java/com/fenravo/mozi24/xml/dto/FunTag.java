/*
 * Holds a category's id, inherited from BaseDto, its name, icon name and movie count, with plain
 * getters and setters. With the no-argument constructor, name and iconName start as empty strings,
 * and toString returns the name, so a list of these shows the names.
 */
package com.fenravo.mozi24.xml.dto;

/**
 * A movie category (fun tag). toString returns the name, which the filter dialogs show.
 */
public class FunTag extends BaseDto {

	private static final long serialVersionUID = 1L;
	private String name = "";
	private String iconName = "";
	private int movieCount;

	public FunTag() {
	}

	public FunTag(int id, String name, String iconName, int movieCount) {
		this.id = id;
		this.name = name;
		this.iconName = iconName;
		this.movieCount = movieCount;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIconName() {
		return iconName;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	public int getMovieCount() {
		return movieCount;
	}

	public void setMovieCount(int movieCount) {
		this.movieCount = movieCount;
	}

	@Override
	public String toString() {
		// Null if a null name was passed to the constructor or setter.
		return name;
	}
}
