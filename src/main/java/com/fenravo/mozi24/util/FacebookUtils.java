/*
 * Static wrappers that pass app activation and deactivation to the Facebook AppEventsLogger; the
 * class cannot be instantiated.
 */
package com.fenravo.mozi24.util;

import android.content.Context;

import com.facebook.appevents.AppEventsLogger;

public final class FacebookUtils {
	
	private FacebookUtils() {
	}

	public static void activeApp(Context context) {
		AppEventsLogger.activateApp(context);
	}

	public static void deactiveApp(Context context) {
		AppEventsLogger.deactivateApp(context);
	}
}
