// Stand-in for the Instreamatic Adman SDK (not served), with only the members that the plugin calls.
package com.instreamatic.adman.event;

/** A kind of event and how it is delivered to its listeners. */
public abstract class EventType<E, L> {
    protected abstract void deliver(L listener, E event);
}
