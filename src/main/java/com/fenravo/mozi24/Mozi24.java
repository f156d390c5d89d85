package com.fenravo.mozi24;

/**
 * Application-wide settings.
 */
public class Mozi24 {

	// Verbose logging of the downloads and the activity life cycle.
	public static boolean log = false;

	// Base address of the movie XML API; the start and the tests point it at the loopback stand-in.
	public static String apiUrl = "https://movies.example/dbxml.php?";

	// Site and application id of the list adverts.
	public static String advertSite = "mozi24";
	public static long advertAppId = 24;

	// Address of the rating rules; the start and the tests point it at the loopback stand-in.
	public static String ratingUrl = "https://rating.example/mozi24/rules.json";
}
