package com.evvovik.kiosk.receipt

/** The 1D barcode symbologies a receipt may ask for. */
enum class BarcodeFormat { UPCA, EAN8, EAN13, CODE39, ITF, CODE128 }
