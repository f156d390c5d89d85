// Stand-in for the Gemius SDK's AudienceEvent (analytics service, no registry serves it):
// sendEvent sends nothing and keeps the script identifier in SENT.
package com.gemius.sdk.audience;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AudienceEvent extends BaseEvent {

    public static final List<String> SENT = new ArrayList<String>();
    private String scriptIdentifier;

    public AudienceEvent(Context context) {
    }

    public void setScriptIdentifier(String identifier) {
        scriptIdentifier = identifier;
    }

    public void sendEvent() {
        SENT.add(scriptIdentifier);
    }
}
