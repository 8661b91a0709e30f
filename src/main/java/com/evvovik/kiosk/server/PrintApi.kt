/*
 * Routes bridge requests to a health report or a print job, and turns every outcome into a JSON
 * response with CORS headers. handle checks the origin against a normalized allowlist, rejects
 * unknown paths and answers preflights before it dispatches by path and method. A print request is
 * parsed, rendered and written to the printer, and each outcome is recorded in the injected log.
 * With a queue, pending jobs are held before each write and failed receipts are enqueued.
 */
package com.evvovik.kiosk.server

import com.evvovik.kiosk.printer.Printer
import com.evvovik.kiosk.printer.WriteResult
import com.evvovik.kiosk.receipt.BadPayloadException
import com.evvovik.kiosk.receipt.EscPosRenderer
import com.evvovik.kiosk.receipt.ReceiptParser

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Router for the bridge HTTP API. No sockets here; callers adapt their
 * request I/O to [handle].
 */
class PrintApi(
    private val version: String,
    allowedOrigins: Set<String>,
    private val printer: Printer,
    private val renderer: EscPosRenderer,
    private val log: JobLog,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val queue: PrintQueue? = null,
) {
    // Stored in normalized form, so comparison ignores case, surrounding spaces and trailing
    // slashes.
    private val allowed = allowedOrigins.map(::normalizeOrigin).toSet()

    fun handle(req: ApiRequest): ApiResponse {
        val origin = req.origin
        // Requests with no Origin header skip this check and get no CORS header; an origin not in
        // the allowlist is refused before routing.
        if (origin != null && normalizeOrigin(origin) !in allowed) {
            return respond(403, fail("forbidden-origin"), emptyMap())
        }
        // Echoes the caller's origin as it was sent, not its normalized form.
        val cors = if (origin != null) mapOf("Access-Control-Allow-Origin" to origin) else emptyMap()

        // Checked before the OPTIONS branch, so a preflight to an unknown path gets 404 rather
        // than 204.
        if (req.path != "/print" && req.path != "/health") {
            return respond(404, fail("not-found"), cors)
        }
        if (req.method == "OPTIONS") {
            return respond(
                204,
                null,
                cors + mapOf(
                    "Access-Control-Allow-Methods" to "POST, GET, OPTIONS",
                    "Access-Control-Allow-Headers" to "Content-Type",
                    // Chrome's Private Network Access preflight.
                    "Access-Control-Allow-Private-Network" to "true",
                    "Access-Control-Max-Age" to "86400",
                ),
            )
        }

        // Only GET /health and POST /print do work; any other method on these paths gets 405.
        return when (req.path) {
            "/health" -> if (req.method == "GET") health(cors) else respond(405, fail("method-not-allowed"), cors)
            else -> if (req.method == "POST") print(req, cors) else respond(405, fail("method-not-allowed"), cors)
        }
    }

    private fun health(cors: Map<String, String>): ApiResponse {
        val status = printer.status()
        val body = buildJsonObject {
            put("ok", true)
            put("version", version)
            // Queue counters are reported only when a queue is wired in.
            queue?.let {
                put("queued", it.size())
                put("held", it.heldCount())
            }
            put(
                "printer",
                buildJsonObject {
                    put("connected", status.connected)
                    // Printer info values keep their JSON type when Boolean or numeric; null
                    // becomes JSON null, and anything else becomes its string form.
                    status.info.forEach { (k, v) ->
                        put(
                            k,
                            when (v) {
                                null -> JsonNull
                                is Boolean -> JsonPrimitive(v)
                                is Number -> JsonPrimitive(v)
                                else -> JsonPrimitive(v.toString())
                            },
                        )
                    }
                },
            )
        }
        return respond(200, body.toString(), cors)
    }

    private fun print(req: ApiRequest, cors: Map<String, String>): ApiResponse {
        // Oversize bodies are rejected from the flag alone, before the body is read.
        if (req.bodyTooLarge) {
            record(req, null, "payload-too-large")
            return respond(413, fail("payload-too-large"), cors)
        }
        val body = req.body
        if (body == null) {
            record(req, null, "bad-payload", "no body")
            return respond(400, fail("bad-payload"), cors)
        }

        val payload = try {
            ReceiptParser.parse(body.toString(Charsets.UTF_8))
        } catch (e: BadPayloadException) {
            record(req, null, "bad-payload", e.message)
            return respond(400, fail("bad-payload"), cors)
        }

        // Any render exception is reported as bad-payload, and its message is logged with a
        // render: prefix.
        val bytes = try {
            renderer.render(payload.lines)
        } catch (e: Exception) {
            record(req, payload.reference, "bad-payload", "render: ${e.message}")
            return respond(400, fail("bad-payload"), cors)
        }

        // With a queue wired in, hold its pending jobs before printing and
        // queue this receipt if the write fails. Without one, failures go
        // straight back to the caller.
        queue?.holdAll(log)

        return when (val result = printer.write(bytes)) {
            WriteResult.Ok -> {
                record(req, payload.reference, "ok", "${bytes.size} bytes")
                // Tiny success envelope.
                respond(200, """{"ok":true}""", cors)
            }
            is WriteResult.Failed -> {
                // The failure supplies both the reason code sent to the client and the HTTP status
                // used below.
                val reason = result.failure.code
                // Enqueue errors are swallowed so the caller still gets the printer failure;
                // enqueued is false when there is no queue.
                val enqueued = queue?.let {
                    try {
                        it.enqueue(bytes, payload.reference, req.origin, reason)
                        true
                    } catch (e: Exception) {
                        false
                    }
                } ?: false
                // The log detail gains a suffix when the receipt is queued, so a detail of timeout
                // becomes timeout (queued).
                record(req, payload.reference, reason, result.detail + if (enqueued) " (queued)" else "")
                val responseBody = if (enqueued) {
                    // `queued` tells the client the receipt is kept for retry.
                    """{"ok":false,"reason":"$reason","queued":true}"""
                } else {
                    fail(reason)
                }
                respond(result.failure.httpStatus, responseBody, cors)
            }
        }
    }

    // Stamps the entry with the injected clock and the request's raw origin.
    private fun record(req: ApiRequest, reference: String?, result: String, detail: String? = null) {
        log.add(JobLog.Entry(clock(), req.origin, reference, result, detail))
    }

    // Adds Vary: Origin to every response, including 403s without CORS headers, because the
    // allow-origin header differs per caller.
    private fun respond(status: Int, body: String?, cors: Map<String, String>): ApiResponse =
        ApiResponse(status, body, cors + ("Vary" to "Origin"))

    private fun fail(reason: String): String = """{"ok":false,"reason":"$reason"}"""

    companion object {
        /**
         * For example, an allowlist entry of " Foo/ " and a request origin of "foo" both normalize
         * to "foo".
         */
        fun normalizeOrigin(origin: String): String = origin.trim().trimEnd('/').lowercase()
    }
}
