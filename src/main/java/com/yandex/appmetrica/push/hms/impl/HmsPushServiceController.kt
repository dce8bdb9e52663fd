package com.yandex.appmetrica.push.hms.impl

import android.content.Context
import com.huawei.hms.api.ConnectionResult
import com.huawei.hms.api.HuaweiApiAvailability
import com.yandex.metrica.push.common.core.PushServiceController
import com.yandex.metrica.push.common.utils.PublicLogger
import com.yandex.metrica.push.common.utils.TrackersHub

open class HmsPushServiceController(
    private val context: Context,
    extractor: IdentifierExtractor,
) : PushServiceController {

    /**
     * Reads the app id from the application's meta-data.
     */
    constructor(context: Context) : this(context, MetaDataIdentifierExtractor(context))

    /**
     * Lazy so the extractor is only queried on first use, not at construction.
     */
    private val identifier by lazy { extractor.extractIdentifier() }
    /**
     * Lazy like the identifier.
     */
    private val exceptionMessage: String by lazy { extractor.exceptionMessage }

    override fun getTitle() = "hms"

    override fun getToken(): String? {
        // The identifier is extracted on the first call and reused afterwards.
        return HmsPushClient.getInstance().getToken(identifier())
    }

    override fun register(): Boolean {
        // When unavailable, registration logs, reports an event and returns false instead of
        // throwing.
        return if (isHmsAvailable()) {
            // Registration only stores the context; tokens are asked for later through getToken.
            HmsPushClient.getInstance().register(context)
            true
        } else {
            PublicLogger.w("HMS services not available")
            TrackersHub.getInstance().reportEvent("HMS services not available")
            false
        }
    }

    // Checks whether Huawei Mobile Services are available on this device
    private fun isHmsAvailable(): Boolean {
        return try {
            // Availability is accepted only when the status code is SUCCESS; any other code means
            // unavailable.
            HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == ConnectionResult.SUCCESS
        } catch (e: Throwable) {
            // Throwable, not just Exception, so a linkage error from missing HMS classes also
            // counts as unavailable.
            false
        }
    }

    // Exception message taken from the extractor
    public fun exceptionMessage(): String {
        return exceptionMessage
    }

    // Identifier taken from the extractor
    public fun identifier(): HmsIdentifier {
        return identifier
    }
}
