/*
 * Checks service addresses against one fixed origin before they are used. The constructor parses
 * and validates the origin once. requireAllowed compares each candidate's scheme, host and port
 * with that origin, refuses encoded or non-canonical paths, and then matches the path and query
 * against the rule for the given Purpose. It throws IllegalArgumentException at the first failed
 * check and otherwise returns the input string unchanged.
 */
package ru.norvator.app.core

import java.net.URI

// Accepts only addresses on the configured origin whose path fits the requested purpose.
internal class NorvaTorEndpointPolicy(origin: String) {
    /**
     * The origin must be a bare https scheme and host, with an optional port; any path (even a
     * lone '/'), user info, query or fragment makes construction fail.
     */
    private val configured = URI(origin).also {
        require(
            it.scheme == "https" &&
                it.host != null &&
                it.rawUserInfo == null &&
                it.rawPath.orEmpty().isEmpty() &&
                it.rawQuery == null &&
                it.rawFragment == null,
        )
    }

    fun requireAllowed(value: String, purpose: Purpose): String {
        // Surrounding whitespace and backslashes are refused before parsing, and URI syntax errors
        // are rethrown as IllegalArgumentException.
        require(value == value.trim() && !value.contains('\\')) { "Untrusted service address" }
        val uri = try { URI(value) } catch (e: Exception) { throw IllegalArgumentException("Invalid service address") }
        val expectedScheme = if (purpose == Purpose.Gateway) "wss" else "https"
        val expectedPort = if (configured.port == -1) 443 else configured.port
        val actualPort = if (uri.port == -1) 443 else uri.port
        require(
            uri.scheme.equals(expectedScheme, ignoreCase = true) &&
                uri.host.equals(configured.host, ignoreCase = true) &&
                actualPort == expectedPort &&
                uri.rawUserInfo == null &&
                uri.rawFragment == null,
        ) { "Untrusted service origin" }
        val path = uri.rawPath.orEmpty()
        // Percent-encoded dot, slash, backslash or NUL, empty segments, and any path that
        // normalize() would change are refused; /api/v1/../x (normalized to /api/x) fails here
        // rather than matching a prefix below.
        require(
            !Regex("%(?:2e|2f|5c|00)", RegexOption.IGNORE_CASE).containsMatchIn(path) &&
                !path.contains("//") &&
                uri.normalize().rawPath == path,
        ) { "Invalid service path" }
        val allowed = when (purpose) {
            Purpose.Bootstrap -> path == "/bootstrap" && uri.rawQuery == null
            Purpose.ApiBase -> path.trimEnd('/') == "/api" && uri.rawQuery == null
            // Only ApiRequest accepts any query, and /api/v10 is rejected because the prefix must
            // end at a slash.
            Purpose.ApiRequest -> path == "/api/v1" || path.startsWith("/api/v1/")
            Purpose.Media -> path.trimEnd('/') == "/media" && uri.rawQuery == null
            // Each '&'-separated piece must be one of the listed parameters or empty, so
            // ?v=1&encoding=json& passes and ?v=2 does not.
            Purpose.Gateway -> path == "/gateway" && (uri.rawQuery == null || uri.rawQuery.split('&').all { it in setOf("", "v=1", "encoding=json", "compress=none") })
            Purpose.WebApp -> path in setOf("", "/") && uri.rawQuery == null
            Purpose.GifCatalog -> path == "/web/gif-library/catalog.json" && uri.rawQuery == null
        }
        require(allowed) { "Unexpected service path" }
        return value
    }

    enum class Purpose { Bootstrap, ApiBase, ApiRequest, Media, Gateway, WebApp, GifCatalog }
}
