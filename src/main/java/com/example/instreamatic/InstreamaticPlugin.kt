/*
 * Bridges a Flutter method channel named "instreamatic" to one Adman ad player instance. Dart
 * calls arrive in onMethodCall, which turns numeric codes into Adman region, type and slot values,
 * updates the ad request, drives playback, or returns the current ad as a map. In the other
 * direction, Adman and player events are turned into integer state codes from the companion object
 * and sent back to Dart as "admanStateDidChange" on the main thread. Either onAttachedToEngine or
 * registerWith must run first, because both set up the lateinit channel and adman fields that
 * every other method uses.
 */
package com.example.instreamatic

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.instreamatic.adman.Adman
import com.instreamatic.adman.AdmanRequest
import com.instreamatic.adman.Region
import com.instreamatic.adman.Slot
import com.instreamatic.adman.Type
import com.instreamatic.adman.event.AdmanEvent
import com.instreamatic.adman.event.PlayerEvent
import com.instreamatic.adman.variable.AdmanVariable
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import kotlin.jvm.JvmStatic

/**
 * Acts as the channel's call handler and as a listener for both Adman events and PlayerEvent.TYPE
 * events on the Adman dispatcher.
 */
class InstreamaticPlugin : FlutterPlugin, MethodCallHandler, AdmanEvent.Listener,
    PlayerEvent.Listener {

    private lateinit var channel: MethodChannel
    private lateinit var adman: Adman
    /**
     * This field is only stored on attach, and registerWith leaves it null.
     */
    private var flutterPluginBinding: FlutterPlugin.FlutterPluginBinding? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        this.flutterPluginBinding = flutterPluginBinding
        channel = MethodChannel(
            flutterPluginBinding.flutterEngine.dartExecutor,
            "instreamatic"
        )
        channel.setMethodCallHandler(this)

        // The Adman instance starts with an empty request and is refined later through
        // updateRequest calls. Its parameters turn off the "adman.need_audio_focus" option.
        adman = Adman(flutterPluginBinding.applicationContext, AdmanRequest.Builder().build())
        val bundle = Bundle()
        bundle.putBoolean("adman.need_audio_focus", false)
        adman.parameters = bundle
        adman.addListener(this)
        adman.dispatcher.addListener(PlayerEvent.TYPE, this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when {
            call.method == "initAdman" -> {

                // A missing "region" argument makes the !! throw. Going through Number and then
                // toInt accepts both ints and doubles from Dart. For example, 2 selects
                // Region.GLOBAL, while an unlisted code such as 5 falls to Region.DEFAULT.
                val region = when (call.argument<Number>("region")!!.toInt()) {
                    0 -> {
                        Region.EUROPE
                    }
                    2 -> {
                        Region.GLOBAL
                    }
                    3 -> {
                        Region.DEMO
                    }
                    6 -> {
                        Region.INDIA
                    }
                    else -> {
                        Region.DEFAULT
                    }
                }


                adman.updateRequest(
                    AdmanRequest.Builder()
                        .setRegion(region)
                        .setSiteId(call.argument<Int>("siteId")),
                    false
                )
                result.success(true)
            }
            call.method == "prepareWithType" -> {

                // The codes work the same way as the region codes. For example, 12 selects
                // Type.VOICE, and any code other than 7, 6 or 12 requests Type.ANY.
                val type = when (call.argument<Number>("admanType")!!.toInt()) {
                    7 -> {
                        Type.AUDIO_ONLY
                    }
                    6 -> {
                        Type.AUDIO_PLUS
                    }
                    12 -> {
                        Type.VOICE
                    }
                    else -> {
                        Type.ANY
                    }
                }


                adman.updateRequest(AdmanRequest.Builder().setType(type), false)
                // The preload starts right after the type is set, so this call is the one that
                // fetches an ad. The resulting PREPARE, READY or FAILED events reach Dart through
                // onAdmanEvent.
                adman.preload()
                result.success(true)
            }
            call.method == "setAdSlot" -> {

                // The codes 0, 1 and 2 map to preroll, midroll and postroll. Any other value uses
                // Slot.DEFAULT.
                val slot = when (call.argument<Number>("slotName")!!.toInt()) {
                    1 -> {
                        Slot.MIDROLL
                    }
                    2 -> {
                        Slot.POSTROLL
                    }
                    0 -> {
                        Slot.PREROLL
                    }
                    else -> {
                        Slot.DEFAULT
                    }
                }

                adman.updateRequest(AdmanRequest.Builder().setSlot(slot), false)
                result.success(true)
            }
            call.method == "setPreview" -> {
                adman.updateRequest(AdmanRequest.Builder().setPreview(call.argument<Int>("admanDebugMode")!!), false)
                result.success(true)
            }
            call.method == "play" -> {
                adman.play()
                result.success(true)
            }
            call.method == "sendCanShow" -> {
                adman.sendCanShow()
                result.success(true)
            }
            call.method == "pause" -> {
                adman.pause()
                result.success(true)
            }
            call.method == "resume" -> {
                // Resume uses the same adman.play() call as "play".
                adman.play()
                result.success(true)
            }
            call.method == "stop" -> {
                // Playback is paused before reset is called.
                adman.pause()
                adman.reset()
                result.success(true)
            }
            call.method == "setSiteVariables" -> {
                // The whole argument map is cast without a check and wrapped as an AdmanVariable
                // module.
                adman.bindModule(AdmanVariable(call.arguments as MutableMap<String, Any>))
                result.success(true)
            }
            call.method == "getCurrentAd" -> {
                val ad = adman.currentAd
                if (ad != null) {
                    val retAd: HashMap<String, Any> = HashMap()
                    retAd["adId"] = ad.id
                    val isClickable = ad.extensions["isClickable"]?.value
                    // A null extension value gives false, because the nullable equals returns
                    // false for a null receiver. The check ignores case, so "TRUE" and "1" give
                    // true, but "yes" gives false.
                    retAd["isClickable"] = isClickable.equals("true", true) || isClickable == "1"
                    // Only the first click-tracking entry is sent. The key is left out when the
                    // list is empty.
                    ad.videoClicks.clickTracking.firstOrNull()?.let {
                        retAd["clickTracking"] = it
                    }
                    ad.videoClicks.clickThrough?.let {
                        retAd["urlToNavigateOnClick"] = it
                    }

                    val companions: HashMap<String, Any> = HashMap()
                    for (companion in ad.companions) {
                        // Companions are keyed by size, such as "300x250". Two companions with the
                        // same size overwrite each other, so the later one in the list wins. With
                        // no companions, an empty map is sent.
                        val resolution = "${companion.width}x${companion.height}"
                        companions[resolution] = hashMapOf(
                            "staticResource" to companion.url,
                            "urlToNavigateOnClick" to companion.clickThrough
                        )
                    }
                    retAd["companionAds"] = companions
                    result.success(retAd)
                } else {
                    // When no ad is loaded, Dart receives null instead of an error.
                    result.success(null)
                }
            }
            else -> result.notImplemented()
        }

    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The channel handler and the Adman listeners added on attach are detached here.
        channel.setMethodCallHandler(null)
        adman.removeListener(this)
        adman.dispatcher.removeListener(PlayerEvent.TYPE, this)
    }

    override fun onAdmanEvent(event: AdmanEvent?) {
        if (event == null) return

        // ALMOST_COMPLETE and STARTED events are dropped here, so Dart receives no state for them.
        if (event.type == AdmanEvent.Type.ALMOST_COMPLETE) {
            return
        }

        if (event.type == AdmanEvent.Type.STARTED) {
            return
        }



        // Flutter requires invokeMethod to run on the platform thread, so the call is posted to
        // the main looper in case the event comes from another thread.
        Handler(Looper.getMainLooper()).post {
            val state = when (event.type) {
                AdmanEvent.Type.COMPLETED -> {
                    AdmanStatePlaybackCompleted
                }
                AdmanEvent.Type.SKIPPED -> {
                    AdmanStateStopped
                }
                AdmanEvent.Type.PREPARE -> {
                    AdmanStatePreloading
                }
                AdmanEvent.Type.READY -> {
                    AdmanStateReadyForPlayback
                }
                AdmanEvent.Type.FAILED -> {
                    AdmanStateError
                }
                else -> {
                    // Every type not listed above is reported as AdmanStateAdNone (16). SKIPPED is
                    // reported as Stopped (7), not as a completion.
                    AdmanStateAdNone
                }
            }
            channel.invokeMethod("admanStateDidChange", hashMapOf("state" to state))
        }


    }

    override fun onPlayerEvent(event: PlayerEvent?) {
        if (event == null) return

        Handler(Looper.getMainLooper()).post {
            // Only PAUSE, PLAYING and PLAY are forwarded. PLAY and PLAYING both map to
            // AdmanStatePlaying (4), and all other player events are ignored.
            if (event.type == PlayerEvent.Type.PAUSE) {
                channel.invokeMethod(
                    "admanStateDidChange",
                    hashMapOf("state" to AdmanStatePaused)
                )
            } else if (event.type == PlayerEvent.Type.PLAYING || event.type == PlayerEvent.Type.PLAY) {
                channel.invokeMethod(
                    "admanStateDidChange",
                    hashMapOf("state" to AdmanStatePlaying)
                )
            }
        }
    }


    /**
     * These integer codes are the values sent under the "state" key. Of them, this class only
     * sends ReadyForPlayback, Playing, Paused, PlaybackCompleted, Stopped, Error, Preloading and
     * AdNone.
     */
    companion object {
        const val AdmanStateInitial = 0
        const val AdmanStateFetchingInfo = 1
        const val AdmanStateReadyForPlayback = 2
        const val AdmanStateAdChangedForPlayback = 3
        const val AdmanStatePlaying = 4
        const val AdmanStatePaused = 5
        const val AdmanStatePlaybackCompleted = 6
        const val AdmanStateStopped = 7
        const val AdmanStateVoiceResponsePlaying = 8
        const val AdmanStateVoiceInteractionStarted = 9
        const val AdmanStateVoiceInteractionEnded = 10
        const val AdmanStateError = 11
        const val AdmanStateTypeMismatch = 12
        const val AdmanStatePreloading = 13
        const val AdmanStateSpeechRecognizerStarted = 14
        const val AdmanStateSpeechRecognizerStopped = 15
        const val AdmanStateAdNone = 16


        @JvmStatic
        fun registerWith(registrar: PluginRegistry.Registrar) {
            // Registration for the older plugin registry repeats the setup in onAttachedToEngine,
            // but fills the lateinit fields directly from outside the instance.
            val channel = MethodChannel(registrar.messenger(), "instreamatic")
            val plugin = InstreamaticPlugin()
            plugin.channel = channel
            plugin.adman = Adman(registrar.context(), AdmanRequest.Builder().build())
            plugin.adman.parameters = Bundle().apply { putBoolean("adman.need_audio_focus", false) }
            plugin.adman.addListener(plugin)
            plugin.adman.dispatcher.addListener(PlayerEvent.TYPE, plugin)
            // The handler is attached last, after the adman field has been built and its listeners
            // added.
            channel.setMethodCallHandler(plugin)
        }
    }

}
