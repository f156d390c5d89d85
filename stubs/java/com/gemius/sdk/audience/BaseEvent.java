// Stand-in for the Gemius SDK's BaseEvent (analytics service, no registry serves it): an event
// with its type.
package com.gemius.sdk.audience;

public abstract class BaseEvent {

    public enum EventType { FULL_PAGEVIEW }

    EventType eventType;

    public void setEventType(EventType type) {
        eventType = type;
    }
}
