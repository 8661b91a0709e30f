package com.evvovik.kiosk.printer

/** Why a write failed, with the HTTP status and code that go with it. */
enum class PrintFailure(val httpStatus: Int, val code: String) {
    /** Couldn't connect / no endpoint / printer absent. -> 503 */
    NO_PRINTER(503, "no-printer"),

    /** USB permission not granted yet. -> 409 */
    NO_PERMISSION(409, "no-permission"),

    /** Connected but the write failed. -> 502 */
    WRITE_FAILED(502, "write-failed"),
}
