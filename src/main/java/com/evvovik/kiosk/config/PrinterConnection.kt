package com.evvovik.kiosk.config

/**
 * How the kiosk reaches the printer: a USB printer, a network printer, or a
 * Bluetooth printer.
 */
enum class PrinterConnection { USB, NETWORK, BLUETOOTH }
