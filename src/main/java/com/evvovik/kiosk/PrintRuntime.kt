package com.evvovik.kiosk

import com.evvovik.kiosk.printer.Printer
import com.evvovik.kiosk.server.PrintApi
import com.evvovik.kiosk.server.PrintQueue

/**
 * The running [PrintService]'s printer, queue and api, for the settings screen and the page bridge.
 * All null while no service runs.
 */
object PrintRuntime {
    @Volatile var printer: Printer? = null
    @Volatile var queue: PrintQueue? = null
    @Volatile var api: PrintApi? = null
}
