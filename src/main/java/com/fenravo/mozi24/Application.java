/*
 * On process start, stores the application context in a static field for getContext, then sets up,
 * in order, usage reporting from the raw tracker_codes resource, the image loader with its default
 * configuration, the Facebook SDK, the advert library with the site and app id from Mozi24, a
 * preferences manager under the name "Heisenberg", and the Heisenberg library pointed at
 * Mozi24.ratingUrl.
 */
package com.fenravo.mozi24;

import android.content.Context;

import com.facebook.FacebookSdk;
import com.fenravo.mozi24.util.UsageReporter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import hu.bririlio.mozi24.R;
import hu.dravatec.cmadvertisement.CMAdvertisement;
import hu.dravatec.heisenberg.Heisenberg;
import hu.dravatec.heisenberg.HeisenbergConfiguration;
import hu.dravatec.heisenberg.utils.SharedPreferencesManager;

/**
 * Sets up the helpers that the screens rely on: usage reporting, the image loader, the Facebook
 * SDK, the list adverts and the rating dialogs.
 */
public class Application extends android.app.Application {

	private static Context context;

	public static Context getContext() {
		return context;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// getContext returns null until this line has run.
		context = getApplicationContext();
		UsageReporter.initReporter(this, getResources().openRawResource(R.raw.tracker_codes));
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		FacebookSdk.sdkInitialize(this);
		CMAdvertisement.initialize(this, Mozi24.advertSite, Mozi24.advertAppId);
		SharedPreferencesManager.init(this, "Heisenberg");
		// Mozi24.ratingUrl is read here, once, so a new value must be set before onCreate to reach
		// this configuration.
		Heisenberg.getInstance().init(new HeisenbergConfiguration.Builder(this).setApiUrl(Mozi24.ratingUrl).build());
	}
}
