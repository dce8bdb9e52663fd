/*
 * Reads the value under APP_ID_KEY from the app's meta-data and drops a leading "appid=".
 * "appid=123" and "123" both give "123". "appid=", an empty value or a missing value gives a null
 * app id.
 */
package com.yandex.appmetrica.push.hms.impl

import android.content.Context
import android.content.pm.PackageManager

/** Takes the app's HMS app id from the application's meta-data, given as "appid=<id>" or "<id>". */
class MetaDataIdentifierExtractor(private val context: Context) : IdentifierExtractor {

    override fun extractIdentifier(): HmsIdentifier {
        val applicationInfo = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        @Suppress("DEPRECATION")
        val value = applicationInfo.metaData?.get(APP_ID_KEY)?.toString()
        return HmsIdentifier(value?.removePrefix("appid=")?.takeIf { it.isNotEmpty() })
    }

    override val exceptionMessage: String
        get() = "HMS app id not found: add the meta-data $APP_ID_KEY to the application"

    companion object {
        const val APP_ID_KEY = "com.huawei.hms.client.appid"
    }
}
