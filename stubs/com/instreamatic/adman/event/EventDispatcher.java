// Stand-in for the Instreamatic Adman SDK (not served), with only the members that the plugin calls.
package com.instreamatic.adman.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Hands each event to the listeners added for its type. */
public class EventDispatcher {
    private final Map<EventType<?, ?>, List<Object>> listeners = new HashMap<>();

    public <E, L> void addListener(EventType<E, L> type, L listener) {
        List<Object> typeListeners = listeners.get(type);
        if (typeListeners == null) {
            typeListeners = new ArrayList<>();
            listeners.put(type, typeListeners);
        }
        typeListeners.add(listener);
    }

    public <E, L> void removeListener(EventType<E, L> type, L listener) {
        List<Object> typeListeners = listeners.get(type);
        if (typeListeners != null) {
            typeListeners.remove(listener);
        }
    }

    @SuppressWarnings("unchecked")
    public <E, L> void dispatch(EventType<E, L> type, E event) {
        List<Object> typeListeners = listeners.get(type);
        if (typeListeners != null) {
            for (Object listener : new ArrayList<>(typeListeners)) {
                type.deliver((L) listener, event);
            }
        }
    }
}
