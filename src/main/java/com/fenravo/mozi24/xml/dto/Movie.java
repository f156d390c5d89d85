/*
 * Core movie fields, with text defaulting to empty strings, the date to construction time and is3D
 * to "0". toString returns the title, so any display that uses toString shows the title.
 */
package com.fenravo.mozi24.xml.dto;

import java.util.Date;

public class Movie extends TitledDto {

	private static final long	serialVersionUID	= -2450046712558039630L;

	public String				style				= "";
	public String				imageAddress		= "";
	public Date					date				= new Date();
	public String				nationality			= "";
	public String				score				= "";
	public String				length				= "";
	public String				genre				= "";
    public String               ageRestriction      = "";
    public String               year                = "";
    public String               dubbingInfo         = "";
	public String  				originalTitle		= "";

	public String				is3D				= "0";

	@Override
	public String toString() {
		return title;
	}
}
