/*
 * Cinema record whose text fields default to empty strings, plus a favourite flag.
 * Util.getFutureMovieTimes copies name and city from here into each MovieTime.
 */
package com.fenravo.mozi24.xml.dto;

public class Cinema extends BaseDto {

	private static final long	serialVersionUID	= -65234253491025052L;
	public String type = "";
	public String name = "";
	public String address = "";
	public String city = "";
	public String telNumber = "";
	public String postalCode = "";
	public String latitude = "";
	public String longitude = "";
	public String email = "";
	public String contact = "";
	public String telNumber2 = "";
	public String description = "";
	public String opening = "";

	public boolean isFavorite;
}
