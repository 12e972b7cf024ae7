/*
 * Decides whether a URL may carry session credentials: the URL must have the configured HTTPS
 * origin, no user info, and an attachment path.
 */
package ru.norvator.app.core

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Authorization отправляется только на доверенный HTTPS origin и только для путей вложений. */
class NorvaTorMediaAccessPolicy(origin: String) {
    /**
     * Construction fails with IllegalArgumentException if the origin does not parse.
     */
    private val trusted: HttpUrl = requireNotNull(origin.toHttpUrlOrNull())

    fun requiresSession(raw: String): Boolean {
        val target = raw.toHttpUrlOrNull() ?: return false
        return requiresSession(target)
    }

    /**
     * Example: /media/attachments/42/a.png passes, but /media/attachments/042/a.png fails because
     * the id cannot start with 0.
     */
    fun requiresSession(url: HttpUrl): Boolean =
        url.scheme == "https" &&
            url.scheme == trusted.scheme &&
            url.host == trusted.host &&
            url.port == trusted.port &&
            url.username.isEmpty() &&
            url.password.isEmpty() &&
            Regex("^/media/attachments/[1-9][0-9]{0,19}/.+").matches(url.encodedPath)
}
