package com.fenravo.mozi24;

import android.content.Context;

import com.fenravo.mozi24.util.UsageReporter;

import hu.bririlio.mozi24.R;

/**
 * Sets up the helpers that the screens rely on.
 */
public class Application extends android.app.Application {

	private static Context context;

	public static Context getContext() {
		return context;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		UsageReporter.initReporter(this, getResources().openRawResource(R.raw.tracker_codes));
	}
}
