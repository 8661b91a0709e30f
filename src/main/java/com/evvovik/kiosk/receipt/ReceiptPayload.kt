package com.evvovik.kiosk.receipt

/**
 * Parsed, validated receipt data.
 */
data class ReceiptPayload(
    val type: String,
    val version: Int,
    val reference: String,
    val lines: List<ReceiptLine>,
)
