// Stand-in for the Instreamatic Adman SDK (not served), with only the members that the plugin calls.
// There is no ad server here: Adman has no ad until one is handed to receiveAd, as a server would.
package com.instreamatic.adman;

import android.content.Context;
import android.os.Bundle;

import com.instreamatic.adman.ad.Ad;
import com.instreamatic.adman.event.AdmanEvent;
import com.instreamatic.adman.event.EventDispatcher;
import com.instreamatic.adman.event.PlayerEvent;
import com.instreamatic.adman.variable.AdmanVariable;

public class Adman {
    private final EventDispatcher dispatcher = new EventDispatcher();
    private AdmanRequest request;
    private Bundle parameters;
    private AdmanVariable variables;
    private Ad ad;

    public Adman(Context context, AdmanRequest request) {
        this.request = request;
    }

    public AdmanRequest getRequest() {
        return request;
    }

    public void updateRequest(AdmanRequest.Builder builder, boolean reset) {
        request = builder.buildOver(request);
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public EventDispatcher getDispatcher() {
        return dispatcher;
    }

    public void addListener(AdmanEvent.Listener listener) {
        dispatcher.addListener(AdmanEvent.TYPE, listener);
    }

    public void removeListener(AdmanEvent.Listener listener) {
        dispatcher.removeListener(AdmanEvent.TYPE, listener);
    }

    public void bindModule(AdmanVariable module) {
        variables = module;
    }

    public AdmanVariable getVariables() {
        return variables;
    }

    /** The ad server's answer to the next preload. */
    public void receiveAd(Ad ad) {
        this.ad = ad;
    }

    public Ad getCurrentAd() {
        return ad;
    }

    public void preload() {
        dispatcher.dispatch(AdmanEvent.TYPE, new AdmanEvent(AdmanEvent.Type.PREPARE));
        dispatcher.dispatch(AdmanEvent.TYPE, new AdmanEvent(ad != null ? AdmanEvent.Type.READY : AdmanEvent.Type.NONE));
    }

    public void play() {
        if (ad != null) {
            dispatcher.dispatch(AdmanEvent.TYPE, new AdmanEvent(AdmanEvent.Type.STARTED));
            dispatcher.dispatch(PlayerEvent.TYPE, new PlayerEvent(PlayerEvent.Type.PLAYING));
        }
    }

    /** The app tells the SDK that it may show the ad now; nothing is shown here. */
    public void sendCanShow() {
    }

    public void pause() {
        dispatcher.dispatch(PlayerEvent.TYPE, new PlayerEvent(PlayerEvent.Type.PAUSE));
    }

    public void reset() {
        ad = null;
        dispatcher.dispatch(AdmanEvent.TYPE, new AdmanEvent(AdmanEvent.Type.SKIPPED));
    }
}
