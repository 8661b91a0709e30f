/*
 * Holds the status, optional body and headers that the router returns for each request.
 */
package com.evvovik.kiosk.server

data class ApiResponse(
    val status: Int,
    val body: String?,
    val headers: Map<String, String>,
)
