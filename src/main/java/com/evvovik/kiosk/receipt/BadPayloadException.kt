package com.evvovik.kiosk.receipt

/** A receipt payload that is out of spec; the message says what is wrong. */
class BadPayloadException(message: String) : Exception(message)
