package com.yandex.appmetrica.push.hms.impl

/** The app's HMS identity: its HMS app id, null when the app has none. */
class HmsIdentifier(val appId: String?)
