/*
 * Starts the StubServer and rewrites the static server URLs of the app and of the advert libraries
 * to paths under its base address, returning that base. It has to run before those URLs are read,
 * which is why TestApplication calls it first in onCreate.
 */
package com.fenravo.mozi24;

import hu.dravatec.cmadvertisement.CMAConfigManager;
import hu.dravatec.cmadvertisement.CMAdverticumHelper;
import hu.dravatec.cmadvertisement.adverts.webview.WebAdvertView;
import hu.dravatec.om.ctsadvertismentview.view.CtsAdView;

import stubs.StubServer;

/**
 * Starts the loopback stand-ins and points the server settings of the app and its libraries at
 * them.
 */
public final class StandIns {

    private StandIns() {
    }

    public static String use() {
        try {
            String base = StubServer.start();
            Mozi24.apiUrl = base + "/dbxml.php?";
            Mozi24.ratingUrl = base + "/rating/rules.json";
            CMAConfigManager.URL = base + "/advert/config/%s.json";
            CMAdverticumHelper.BASE_URL = base + "/advert";
            CtsAdView.adPageBase = base + "/ctsad/";
            WebAdvertView.SCRIPT_URL = base + "/advert/g3.js";
            return base;
        } catch (java.io.IOException e) {
            // A start failure becomes an unchecked exception, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
