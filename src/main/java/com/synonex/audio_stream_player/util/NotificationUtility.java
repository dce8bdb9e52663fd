/*
 * Builds the media notification for a MediaSessionCompat, and the low-importance channel it is
 * posted in. The title, text and large icon come from the session controller's metadata. Each
 * action button is a media-button pending intent that MediaButtonReceiver turns into a session
 * command. Actions are added in a fixed order: previous, then play or pause, then next. The
 * compact view lists indices 0 up to the count, so that order lines them up. On API 26 and above,
 * createNotificationChannel must have run for channelId before a built notification can be shown.
 */
package com.synonex.audio_stream_player.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

public final class NotificationUtility {

    /**
     * Static helpers only; no instance is ever made.
     */
    private NotificationUtility() {
    }

    public static void createNotificationChannel(Context context, String channelId, String name) {
        // Channels exist only from API 26; below it nothing is created, and the builder's channel
        // id has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * The media notification for the session: its metadata's title, artist and art, previous and
     * next only when enabled, and pause while playing or buffering, play otherwise.
     */
    public static Notification createNotification(Context context, MediaSessionCompat mediaSession, int playbackState,
                                                  String channelId, boolean playNextEnabled, boolean playPreviousEnabled) {
        MediaControllerCompat controller = mediaSession.getController();
        // The delete intent sends ACTION_STOP when the user dismisses the notification.
        // Only-alert-once keeps a rebuild on each state change from alerting again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(controller.getSessionActivity())
                .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(context, PlaybackStateCompat.ACTION_STOP))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true);

        MediaMetadataCompat metadata = controller.getMetadata();
        // Without metadata the notification has no title, text or large icon.
        if (metadata != null) {
            MediaDescriptionCompat description = metadata.getDescription();
            builder.setContentTitle(description.getTitle())
                    .setContentText(description.getSubtitle())
                    .setLargeIcon(description.getIconBitmap());
        }

        // Starts at 1 for the play or pause action, which is always added; with both optional
        // actions enabled the count reaches 3.
        int actionCount = 1;
        if (playPreviousEnabled) {
            actionCount++;
            addAction(context, builder, android.R.drawable.ic_media_previous, "Previous",
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
        }
        // Buffering and connecting count as playing, so a stream that is still loading offers
        // Pause.
        boolean playing = playbackState == PlaybackStateCompat.STATE_PLAYING
                || playbackState == PlaybackStateCompat.STATE_BUFFERING
                || playbackState == PlaybackStateCompat.STATE_CONNECTING;
        if (playing) {
            addAction(context, builder, android.R.drawable.ic_media_pause, "Pause", PlaybackStateCompat.ACTION_PAUSE);
        } else {
            addAction(context, builder, android.R.drawable.ic_media_play, "Play", PlaybackStateCompat.ACTION_PLAY);
        }
        if (playNextEnabled) {
            actionCount++;
            addAction(context, builder, android.R.drawable.ic_media_next, "Next", PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
        }

        // At most three actions, so the compact view shows them all.
        int[] compactView = new int[actionCount];
        // Indices follow add order: with only next enabled the actions are Play and Next, and the
        // array is {0, 1}.
        for (int i = 0; i < actionCount; i++) {
            compactView[i] = i;
        }
        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mediaSession.getSessionToken())
                .setShowActionsInCompactView(compactView));
        return builder.build();
    }

    /**
     * Each button's pending intent carries the media key for the given action, built by
     * MediaButtonReceiver.
     */
    private static void addAction(Context context, NotificationCompat.Builder builder, int icon, String title, long action) {
        builder.addAction(new NotificationCompat.Action(icon, title,
                MediaButtonReceiver.buildMediaButtonPendingIntent(context, action)));
    }
}
