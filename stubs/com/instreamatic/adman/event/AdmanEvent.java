// Stand-in for the Instreamatic Adman SDK (not served), with only the members that the plugin calls.
package com.instreamatic.adman.event;

public class AdmanEvent {
    public static final EventType<AdmanEvent, Listener> TYPE = new EventType<AdmanEvent, Listener>() {
        @Override
        protected void deliver(Listener listener, AdmanEvent event) {
            listener.onAdmanEvent(event);
        }
    };

    private final Type type;

    public AdmanEvent(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public enum Type {
        PREPARE, NONE, READY, STARTED, ALMOST_COMPLETE, COMPLETED, SKIPPED, FAILED
    }

    public interface Listener {
        void onAdmanEvent(AdmanEvent event);
    }
}
