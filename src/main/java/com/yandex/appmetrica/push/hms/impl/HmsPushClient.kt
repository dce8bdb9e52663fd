/*
 * A process-wide singleton reached through getInstance. register stores the application context;
 * getToken then asks HmsInstanceId for a push token in the HCM scope. getToken returns null when
 * register has not run, when the identifier has no app id, or when HMS throws ApiException.
 */
package com.yandex.appmetrica.push.hms.impl

import android.content.Context
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.common.ApiException

/** The app's link to HMS push: registered once it has a context, then gives push tokens. */
class HmsPushClient private constructor() {
    private var context: Context? = null

    fun register(context: Context) {
        // The application context is kept rather than the caller's, so no activity is held.
        this.context = context.applicationContext
    }

    fun getToken(identifier: HmsIdentifier): String? {
        val context = context ?: return null
        val appId = identifier.appId ?: return null
        return try {
            HmsInstanceId.getInstance(context).getToken(appId, TOKEN_SCOPE)
        } catch (e: ApiException) {
            null
        }
    }

    companion object {
        private const val TOKEN_SCOPE = "HCM"
        private val instance = HmsPushClient()

        @JvmStatic
        fun getInstance(): HmsPushClient = instance
    }
}
