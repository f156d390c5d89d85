/*
 * Base DTO type that adds a title field defaulting to an empty string.
 */
package com.fenravo.mozi24.xml.dto;

public abstract class TitledDto extends BaseDto {

	private static final long serialVersionUID = 3745596623717762399L;
	public String title = "";
}
