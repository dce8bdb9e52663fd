/*
 * Implements Flutter's SplashScreen so that removing the splash waits for a signal from Dart.
 * Flutter calls createSplashView, then transitionToFlutter with a completion callback. That
 * callback runs at once if reveal has already come; otherwise it is kept until reveal fades the
 * view and then runs it. The companion holds the most recently created instance, so that the
 * static reveal can reach it.
 */
package com.synonex.flutterplugin.splashscreen.splash_screen

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import io.flutter.embedding.android.SplashScreen

/**
 * A splash of a background drawable with an overlay drawable centred on it. It stays over Flutter
 * until Dart calls "reveal", then fades out.
 */
class CustomSplashScreen private constructor(
    private val background: Drawable,
    private val overlay: Drawable
) : SplashScreen {
    private var splashView: View? = null
    private var onTransitionComplete: Runnable? = null
    /**
     * Set by reveal even when no transition is pending, so a later transitionToFlutter completes
     * at once without a fade.
     */
    private var revealed = false

    override fun createSplashView(context: Context, savedInstanceState: Bundle?): View {
        val view = FrameLayout(context)
        view.background = background
        val overlayView = ImageView(context)
        overlayView.setImageDrawable(overlay)
        view.addView(
            overlayView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
        )
        splashView = view
        return view
    }

    override fun transitionToFlutter(onTransitionComplete: Runnable) {
        if (revealed) {
            onTransitionComplete.run()
        } else {
            this.onTransitionComplete = onTransitionComplete
        }
    }

    private fun onReveal() {
        revealed = true
        // Cleared before use, so a second reveal cannot run the same callback twice.
        val onComplete = onTransitionComplete ?: return
        onTransitionComplete = null
        val view = splashView
        if (view == null) {
            onComplete.run()
        } else {
            // The callback runs when the 300 ms fade ends.
            view.animate().alpha(0f).setDuration(FADE_DURATION_MS).withEndAction(onComplete)
        }
    }

    companion object {
        const val FADE_DURATION_MS = 300L

        /**
         * Holds only the last instance from create; a reveal before any create does nothing.
         */
        private var current: CustomSplashScreen? = null

        @JvmStatic
        fun create(background: Drawable, overlay: Drawable): SplashScreen {
            val splashScreen = CustomSplashScreen(background, overlay)
            current = splashScreen
            return splashScreen
        }

        @JvmStatic
        fun reveal() {
            current?.onReveal()
        }
    }
}
