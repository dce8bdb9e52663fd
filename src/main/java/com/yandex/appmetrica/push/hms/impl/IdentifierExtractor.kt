package com.yandex.appmetrica.push.hms.impl

/** Gives the identifier that HMS push tokens are asked for. */
interface IdentifierExtractor {
    /**
     * The app id may be null; getToken then gives null.
     */
    fun extractIdentifier(): HmsIdentifier

    /** Why no identifier could be had. */
    val exceptionMessage: String
}
