// Stand-in for the Instreamatic Adman SDK (not served), with only the members that the plugin calls.
package com.instreamatic.adman.event;

public class PlayerEvent {
    public static final EventType<PlayerEvent, Listener> TYPE = new EventType<PlayerEvent, Listener>() {
        @Override
        protected void deliver(Listener listener, PlayerEvent event) {
            listener.onPlayerEvent(event);
        }
    };

    private final Type type;

    public PlayerEvent(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public enum Type {
        PLAY, PLAYING, PAUSE
    }

    public interface Listener {
        void onPlayerEvent(PlayerEvent event);
    }
}
