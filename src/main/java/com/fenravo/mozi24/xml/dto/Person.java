/*
 * Staff member record. Util treats type_id "1" as an actor and groups other type ids as crew.
 */
package com.fenravo.mozi24.xml.dto;

public class Person extends BaseDto {

	private static final long serialVersionUID = 7725666191618657014L;
	public static final String PERSON_TYPE_DIRECTOR = "director";
	public static final String PERSON_TYPE_ACTOR = "actor";

	public String name = "";
	public String type = "";
	public String type_id = "";
	public String character_name = "";

}
