/*
 * Sends page views to the Gemius audience SDK. initialize turns off SDK logging and sets the hit
 * collector host. send builds and sends a full-page-view event for a script identifier, using the
 * application context.
 */
package com.fenravo.mozi24.util;

import android.text.TextUtils;

import com.gemius.sdk.Config;
import com.gemius.sdk.audience.AudienceConfig;
import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;
import com.fenravo.mozi24.Application;

public class Gemius {
	private static final String HIT_COLLECTOR_HOST = "http://gahu.hit.gemius.pl";

	/**
	 * Sends a full page view event to Gemius
	 * @param scriptIdentifier
	 */
	public static void send(String scriptIdentifier) {
		// A null or empty identifier sends nothing.
		if (TextUtils.isEmpty(scriptIdentifier)) {
			return;
		}
		AudienceEvent event = new AudienceEvent(Application.getContext());
		event.setScriptIdentifier(scriptIdentifier);
		event.setEventType(BaseEvent.EventType.FULL_PAGEVIEW);
		event.sendEvent();
	}

    public static void initialize() {
		Config.setLoggingEnabled(false);
        // The host is set on the shared AudienceConfig singleton, so it applies to every event
        // sent afterwards.
        AudienceConfig.getSingleton().setHitCollectorHost(HIT_COLLECTOR_HOST);
    }
}
