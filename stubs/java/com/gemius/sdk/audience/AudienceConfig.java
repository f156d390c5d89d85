// Stand-in for the Gemius SDK's AudienceConfig (analytics service, no registry serves it): keeps
// the hit collector host it is given.
package com.gemius.sdk.audience;

public final class AudienceConfig {

    private static final AudienceConfig SINGLETON = new AudienceConfig();
    private String hitCollectorHost;

    public static AudienceConfig getSingleton() {
        return SINGLETON;
    }

    public void setHitCollectorHost(String host) {
        hitCollectorHost = host;
    }
}
