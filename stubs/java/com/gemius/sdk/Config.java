// Stand-in for the Gemius SDK's Config (analytics service, no registry serves it): keeps the
// logging switch.
package com.gemius.sdk;

public final class Config {

    private static boolean loggingEnabled;

    private Config() {
    }

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }
}
