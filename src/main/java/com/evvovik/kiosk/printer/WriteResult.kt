package com.evvovik.kiosk.printer

/**
 * Outcome of one write.
 */
sealed interface WriteResult {
    /** Every byte was handed over without error. */
    data object Ok : WriteResult
    /**
     * detail is readable text for logs or responses; failure carries the HTTP status and code.
     */
    data class Failed(val failure: PrintFailure, val detail: String) : WriteResult
}
