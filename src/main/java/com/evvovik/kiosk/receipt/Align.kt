package com.evvovik.kiosk.receipt

/** Horizontal placement of a text line on the paper. */
enum class Align { LEFT, CENTER, RIGHT }
