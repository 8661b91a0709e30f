package com.evvovik.kiosk.bridge

import com.evvovik.kiosk.server.ApiRequest
import com.evvovik.kiosk.server.PrintApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Translates a `KioskBridge` message from the page into a [PrintApi] call and shapes
 * the reply.
 *
 * The page posts `{ id, action: "print", payload }` or `{ id, action: "health" }`, and
 * gets back `{ id, status, body }`: the same status/body the API itself returns.
 * Pure (no Android APIs), so it can be tested apart from the WebView that hosts it.
 *
 * The bridge has no origin check of its own; `sourceOrigin` is passed on to [PrintApi],
 * which decides what the caller may do.
 */
object PrintBridge {
    /** Name under which the bridge is exposed to the page (window.KioskBridge). */
    const val JS_OBJECT_NAME = "KioskBridge"

    private val json = Json { isLenient = false }

    /**
     * Handles one inbound bridge message. Answers `503` with `service-not-running` when
     * [api] is null.
     *
     * A malformed message (not valid JSON, or not a JSON object) has no `id` to echo, so
     * `null` is echoed back.
     */
    fun handle(message: String, sourceOrigin: String, api: PrintApi?): String {
        // Anything that fails to parse or parses to a non-object (array, string, number) lands
        // here; no id can be read yet, so the reply carries a null id.
        val request =
            runCatching { json.parseToJsonElement(message) }
                .getOrNull() as? JsonObject
                ?: return reply(JsonNull, 400, """{"ok":false,"reason":"bad-message"}""")
        // A missing id is echoed as JSON null, so the page still receives a well-formed reply.
        val id = request["id"] ?: JsonNull

        // The message is parsed first so that even a 503 echoes the caller's id.
        if (api == null) {
            return reply(id, 503, """{"ok":false,"reason":"service-not-running"}""")
        }

        // A non-primitive action (object or array) yields null content and falls through to
        // unknown-action.
        val response =
            when ((request["action"] as? JsonPrimitive)?.content) {
                "health" -> api.handle(ApiRequest("GET", "/health", sourceOrigin))
                "print" -> {
                    // Only absence is rejected here; a present payload of any shape, including
                    // JSON null, is forwarded for the API to validate.
                    val payload =
                        request["payload"]
                            ?: return reply(id, 400, """{"ok":false,"reason":"bad-payload"}""")
                    api.handle(
                        ApiRequest(
                            method = "POST",
                            path = "/print",
                            body = payload.toString().toByteArray(),
                            origin = sourceOrigin,
                        )
                    )
                }
                else -> return reply(id, 400, """{"ok":false,"reason":"unknown-action"}""")
            }
        // A null API body becomes the JSON literal null, because reply must parse whatever body it
        // gets.
        return reply(id, response.status, response.body ?: "null")
    }

    private fun reply(id: JsonElement, status: Int, body: String): String =
        JsonObject(
                buildMap {
                    put("id", id)
                    put("status", JsonPrimitive(status))
                    // The body must be valid JSON text; it is embedded as a JSON value, not as an
                    // escaped string, and parse errors here are not caught.
                    put("body", json.parseToJsonElement(body))
                }
            )
            .toString()
}
