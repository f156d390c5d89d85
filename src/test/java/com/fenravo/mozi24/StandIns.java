package com.fenravo.mozi24;

import stubs.StubServer;

/**
 * Starts the loopback stand-ins and points the app's server settings at them.
 */
public final class StandIns {

    private StandIns() {
    }

    public static String use() {
        try {
            String base = StubServer.start();
            Mozi24.apiUrl = base + "/dbxml.php?";
            return base;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
