/*
 * Pairs a printer's connected flag with transport-specific details, such as host and port or USB
 * IDs.
 */
package com.evvovik.kiosk.printer

/**
 * Network printers set connected when a probe connect succeeds; USB printers set it when
 * permission is granted.
 */
data class PrinterStatus(val connected: Boolean, val info: Map<String, Any?>)
