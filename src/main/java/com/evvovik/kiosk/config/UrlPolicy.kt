package com.evvovik.kiosk.config

import java.net.URI

/**
 * Pure URL-origin policy with no Android types.
 *
 * The allowlist is matched by exact *origin* (scheme + host + non-default port), so a subdomain or
 * lookalike host does not match.
 */
object UrlPolicy {

    /** Reduce [url] to its normalised origin, or null if it isn't a navigable http(s) URL. */
    fun originOf(url: String): String? {
        val uri = try {
            URI(url.trim())
        } catch (e: Exception) {
            return null
        }
        val scheme = uri.scheme?.lowercase() ?: return null
        if (scheme != "http" && scheme != "https") return null

        // Null for URLs with no parseable host, such as "https:foo" or opaque URIs.
        val host = uri.host?.lowercase() ?: return null
        if (host.isEmpty()) return null

        val port = uri.port // -1 when absent
        val defaultPort = if (scheme == "https") 443 else 80
        val portPart = if (port != -1 && port != defaultPort) ":$port" else ""

        return "$scheme://$host$portPart"
    }

    /** True if [url] belongs to one of the [allowedOrigins] (matched by origin). */
    fun isAllowed(url: String, allowedOrigins: Set<String>): Boolean =
        originOf(url)?.let { it in allowedOrigins } ?: false

    /** True if [origin] is HTTPS or points at localhost. */
    fun isSecureEnough(origin: String): Boolean {
        // Throws if [origin] is not a valid URI; callers pass output of originOf.
        val uri = URI(origin)
        return uri.scheme == "https" || uri.host == "localhost" || uri.host == "127.0.0.1"
    }
}
