/*
 * Movie shown in a cinema listing, with making date, dubbing info, parsed age restriction and
 * times.
 */
package com.fenravo.mozi24.xml.dto;

import java.util.List;

public class CinemaMovie extends Movie {

	private static final long			serialVersionUID	= 9139974304500762045L;

	public String						makingDate			= "";
    public String                       dubbingInfo         = "";
	public AgeRestriction				ageRestriction;
	public List<String>	times;

	/**
	 * Maps a source key to an age value. safeValueOf returns NULL for null or unknown keys and
	 * UNDER_CLASSIFICATION for "0" or "7"; e.g. "3" gives UNDER_SIXTEEN, whose value is "16". NULL
	 * has a null key, so the loop can never match it.
	 */
	public enum AgeRestriction {
		NULL(null, "BA"), UNDER_TWELVE("8", "12"), UNDER_SIXTEEN("3", "16"), UNDER_EIGHTEEN("4", "18"), UNDER_CLASSIFICATION("7", "BA");
		private final String	key;
		private final String	value;

		private AgeRestriction(String key, String value) {
			this.key = key;
			this.value = value;
		}

		public String getKey() {
			return key;
		}

		public String getValue() {
			return value;
		}

		public static AgeRestriction safeValueOf(String s) {
			if (s == null) {
				return NULL;
			}
			if (s.equals("0")) {
				return UNDER_CLASSIFICATION;
			}
			for (AgeRestriction value : values()) {
				if (s.equals(value.getKey())) {
					return value;
				}
			}
			return NULL;
		}
	}

}
