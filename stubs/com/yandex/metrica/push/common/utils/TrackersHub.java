// Stand-in for the AppMetrica Push SDK (not served), with only the members that the app calls.
// Nothing is sent anywhere: reported events are kept in order.
package com.yandex.metrica.push.common.utils;

import java.util.ArrayList;
import java.util.List;

public final class TrackersHub {
    private static final TrackersHub INSTANCE = new TrackersHub();
    private final List<String> reportedEvents = new ArrayList<>();

    public static TrackersHub getInstance() {
        return INSTANCE;
    }

    public void reportEvent(String name) {
        reportedEvents.add(name);
    }

    public List<String> getReportedEvents() {
        return reportedEvents;
    }
}
