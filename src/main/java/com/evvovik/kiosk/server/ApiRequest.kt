/*
 * Carries one parsed HTTP request, with an oversize-body flag, into the router.
 */
package com.evvovik.kiosk.server

data class ApiRequest(
    val method: String,
    val path: String,
    val origin: String?,
    val body: ByteArray? = null,
    val bodyTooLarge: Boolean = false,
)
