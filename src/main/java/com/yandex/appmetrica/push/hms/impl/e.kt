package com.yandex.appmetrica.push.hms.impl

/** Gives the identifier that HMS push tokens are asked for. */
interface e {
    fun extractIdentifier(): d

    /** Why no identifier could be had. */
    val exceptionMessage: String
}
