package com.yandex.appmetrica.push.hms.impl

import android.content.Context
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.common.ApiException

/** The app's link to HMS push: registered once it has a context, then gives push tokens. */
class f private constructor() {
    private var context: Context? = null

    fun a(context: Context) {
        this.context = context.applicationContext
    }

    fun a(identifier: d): String? {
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
        private val instance = f()

        @JvmStatic
        fun a(): f = instance
    }
}
