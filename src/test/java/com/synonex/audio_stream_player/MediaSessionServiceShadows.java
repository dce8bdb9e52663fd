/*
 * MediaSession and MediaController are shadowed together through two static maps keyed by the
 * session token. Building a session registers it under its token, and setMetadata records the
 * value there in place of the framework behaviour. A controller on the same token reads that value
 * back in getMetadata. dispatchMediaButtonEvent finds the session by token and hands it the key
 * event as a media button intent. Nothing here clears the maps, so entries stay for as long as the
 * classes stay loaded.
 */
package com.synonex.audio_stream_player;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric has no system media session service: these shadows play its part between a
 * session and its controllers, handing on the session's metadata and the media buttons.
 */
public final class MediaSessionServiceShadows {
    /**
     * Sessions are looked up by token so that a controller, which only knows its session's token,
     * can reach the MediaSession object itself.
     */
    private static final Map<MediaSession.Token, MediaSession> sessions = new HashMap<>();
    /**
     * Holds the last metadata set per token; a token whose session never called setMetadata has no
     * entry.
     */
    private static final Map<MediaSession.Token, MediaMetadata> metadata = new HashMap<>();

    private MediaSessionServiceShadows() {
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        private MediaSession session;

        @Implementation
        protected void __constructor__(Context context, String tag, Bundle sessionInfo) {
            Shadow.invokeConstructor(MediaSession.class, session, ClassParameter.from(Context.class, context),
                    ClassParameter.from(String.class, tag), ClassParameter.from(Bundle.class, sessionInfo));
            // Registration comes after the real constructor has run, because the session token
            // exists only once that constructor has set the session up.
            sessions.put(session.getSessionToken(), session);
        }

        @Implementation
        protected void setMetadata(MediaMetadata value) {
            // Each call replaces the previous value for the token, and a null value is stored as
            // is, so the controller then also sees null.
            metadata.put(session.getSessionToken(), value);
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        private MediaController controller;

        @Implementation
        @Override
        protected MediaMetadata getMetadata() {
            // Gives null when the session of this token never set metadata or was not built under
            // this shadow.
            return metadata.get(controller.getSessionToken());
        }

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent keyEvent) {
            // The key event travels as EXTRA_KEY_EVENT of an ACTION_MEDIA_BUTTON intent, which is
            // where media button handlers read it from.
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
            // The caller is described as this test process, with the controller's package name and
            // the current pid and uid.
            MediaSessionManager.RemoteUserInfo caller = new MediaSessionManager.RemoteUserInfo(
                    controller.getPackageName(), Process.myPid(), Process.myUid());
            // dispatchMediaButton is not public on MediaSession, so it is called by reflection
            // with the parameter types spelled out for the lookup.
            ReflectionHelpers.callInstanceMethod(sessions.get(controller.getSessionToken()), "dispatchMediaButton",
                    ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, caller),
                    ClassParameter.from(Intent.class, intent));
            // Reports the event as dispatched whatever the session did with it.
            return true;
        }
    }
}
