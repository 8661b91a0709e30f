package com.evvovik.kiosk.server

import com.evvovik.kiosk.printer.Printer
import com.evvovik.kiosk.printer.WriteResult
import java.io.File
import java.util.Base64
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Persists receipts that haven't reached a printer yet and prints them when one comes back.
 * Pure file I/O (text JSON + base64 data), no Android types, with an injectable clock.
 *
 * [autoRetryMs] bounds the automatic retries: once an automatic receipt has been waiting that long
 * it is demoted to a manual hold. Held receipts print only when staff asks.
 */
class PrintQueue(
    private val dir: File,
    private val clock: () -> Long = { System.currentTimeMillis() },
    val maxAgeMs: Long = DEFAULT_MAX_AGE_MS,
    val autoRetryMs: Long = DEFAULT_AUTO_RETRY_MS,
) {
    class Job(
        val id: String,
        val createdAt: Long,
        val reference: String?,
        val origin: String?,
        val attempts: Int,
        val lastError: String?,
        /** true = retry on every flush; false = held until staff brings it back from settings. */
        val auto: Boolean,
        val data: ByteArray,
    ) {
        fun copy(attempts: Int = this.attempts, lastError: String? = this.lastError, auto: Boolean = this.auto): Job =
            Job(id, createdAt, reference, origin, attempts, lastError, auto, data)
    }

    data class PrintResult(
        val printed: Int,
        val expired: Int,
        val remaining: Int,
        val failure: String? = null,
    )

    private val printing = AtomicBoolean(false)

    init {
        // Creates the queue directory up front; an existing directory is left as it is.
        dir.mkdirs()
    }

    /** Saves a receipt as a new automatic job. */
    @Synchronized
    fun enqueue(data: ByteArray, reference: String?, origin: String?, error: String): Job {
        val now = clock()
        // The zero-padded 13-digit millisecond prefix makes file-name order match enqueue order,
        // which jobs() relies on for oldest-first; the 8-character suffix keeps two jobs in the
        // same millisecond apart, e.g. "1700000000000-1a2b3c4d".
        val id = "%013d-%s".format(now, UUID.randomUUID().toString().take(8))
        // A job is only enqueued after a failed print, so it starts with one attempt and that
        // error recorded.
        val job = Job(id, now, reference, origin, 1, error, true, data)
        write(job)
        return job
    }

    /** Oldest first. Unreadable files are deleted. */
    @Synchronized
    fun jobs(): List<Job> =
        (dir.listFiles { f -> f.name.endsWith(SUFFIX) } ?: emptyArray())
            .sortedBy { it.name }
            .mapNotNull { file ->
                read(file) ?: run {
                    file.delete()
                    null
                }
            }

    @Synchronized
    fun size(): Int = (dir.listFiles { f -> f.name.endsWith(SUFFIX) } ?: emptyArray()).size

    @Synchronized
    fun heldCount(): Int = jobs().count { !it.auto }

    /** Oldest job's enqueue time (ms); null when empty. */
    @Synchronized
    fun oldestAt(): Long? = jobs().firstOrNull()?.createdAt

    /**
     * Demote every automatic job to a manual hold — it is still reachable from settings.
     */
    @Synchronized
    fun holdAll(log: JobLog? = null): Int {
        var held = 0
        jobs().forEach { job ->
            if (job.auto) {
                write(job.copy(auto = false))
                held++
                log?.add(
                    JobLog.Entry(
                        clock(),
                        job.origin,
                        job.reference,
                        "held",
                        "a newer order came in: print it from settings if still needed",
                    ),
                )
            }
        }
        return held
    }

    @Synchronized
    fun remove(id: String) {
        File(dir, "$id$SUFFIX").delete()
    }

    @Synchronized
    fun clear(): Int {
        val all = dir.listFiles { f -> f.name.endsWith(SUFFIX) } ?: emptyArray()
        all.forEach(File::delete)
        return all.size
    }

    @Synchronized
    private fun current(id: String): Job? = File(dir, "$id$SUFFIX").let { if (it.exists()) read(it) else null }

    /** Counts a failed attempt and stores its error with the job. */
    @Synchronized
    private fun recordFailure(id: String, error: String) {
        val job = current(id) ?: return
        write(job.copy(attempts = job.attempts + 1, lastError = error))
    }

    /**
     * Stop retrying this job on its own; it stays in the queue for staff to deliver by hand.
     * Checked against the CURRENT file, not a snapshot.
     */
    @Synchronized
    private fun hold(id: String) {
        val current = current(id) ?: return
        if (current.auto) write(current.copy(auto = false))
    }

    /**
     * The automatic pass: held receipts are never attempted here, and auto jobs past
     * [autoRetryMs] are demoted to held before the pass starts.
     */
    fun printAutomatic(printer: Printer, log: JobLog): PrintResult {
        // Waited too long: hand it to staff instead of retrying.
        jobs().forEach { job ->
            if (job.auto && clock() - job.createdAt > autoRetryMs) {
                // hold() re-reads the file, so a job removed or already held since the listing is
                // left as it is.
                hold(job.id)
                log.add(JobLog.Entry(
                    clock(), job.origin, job.reference, "held",
                    "printer still down after ${autoRetryMs / 60_000} min: print it from settings if still needed",
                ))
            }
        }
        return printJobs(printer, log, select = { it.auto }, how = "automatically")
    }

    /** A staff-initiated print may include held jobs; null [ids] means every job. */
    fun print(printer: Printer, log: JobLog, ids: Set<String>? = null): PrintResult =
        printJobs(printer, log, select = { ids == null || it.id in ids }, how = "by staff")

    private fun printJobs(
        printer: Printer,
        log: JobLog,
        select: (Job) -> Boolean,
        how: String,
    ): PrintResult {
        // Serialized: overlapping flushes would print the same receipt twice.
        if (!printing.compareAndSet(false, true)) return PrintResult(0, 0, size(), failure = "busy")
        try {
            var printed = 0
            var expired = 0
            for (job in jobs()) {
                // Expiry runs before the selection check, so even a held job is deleted once older
                // than maxAgeMs, in the automatic pass as well as a staff pass.
                if (clock() - job.createdAt > maxAgeMs) {
                    remove(job.id)
                    expired++
                    log.add(JobLog.Entry(
                        clock(), job.origin, job.reference, "expired",
                        "waiting receipt older than ${maxAgeMs / 3_600_000} h, not printed",
                    ))
                    continue
                }
                // Re-read from disk: the job may have changed or gone since the listing.
                val target = current(job.id) ?: continue
                if (!select(target)) continue
                when (val result = printer.write(target.data)) {
                    WriteResult.Ok -> {
                        remove(job.id)
                        printed++
                        log.add(JobLog.Entry(
                            clock(), target.origin, target.reference, "ok",
                            "printed $how after ${target.attempts} failed attempt(s)",
                        ))
                    }
                    is WriteResult.Failed -> {
                        // The first failure ends the whole pass: later jobs are not tried against
                        // a printer that just failed, and only this job's attempt count goes up.
                        recordFailure(job.id, result.failure.code)
                        return PrintResult(printed, expired, size(), failure = result.failure.code)
                    }
                }
            }
            return PrintResult(printed, expired, size())
        } finally {
            // Released in finally so an exception from the printer or a failed save cannot leave
            // the queue locked for good.
            printing.set(false)
        }
    }

    private fun write(job: Job) {
        val json = buildJsonObject {
            put("id", job.id)
            put("createdAt", job.createdAt)
            put("reference", job.reference)
            put("origin", job.origin)
            put("attempts", job.attempts)
            put("lastError", job.lastError)
            put("auto", job.auto)
            put("data", Base64.getEncoder().encodeToString(job.data))
        }.toString()
        val tmp = File(dir, "${job.id}.tmp")
        tmp.writeText(json)
        // A rename that silently fails must not look saved.
        if (!tmp.renameTo(File(dir, "${job.id}$SUFFIX"))) {
            tmp.delete()
            throw IllegalStateException("could not save print job ${job.id}")
        }
    }

    private fun read(f: File): Job? = try {
        // Any parse failure, missing id, createdAt or data, or bad base64 makes this return null,
        // and jobs() then deletes the file.
        val o = Json.parseToJsonElement(f.readText()) as JsonObject
        Job(
            id = o.str("id")!!,
            createdAt = (o["createdAt"] as JsonPrimitive).longOrNull!!,
            reference = o.str("reference"),
            origin = o.str("origin"),
            attempts = (o["attempts"] as? JsonPrimitive)?.intOrNull ?: 1,
            lastError = o.str("lastError"),
            auto = (o["auto"] as? JsonPrimitive)?.booleanOrNull ?: false,
            data = Base64.getDecoder().decode(o.str("data")!!),
        )
    } catch (e: Exception) {
        null
    }

    // Only JSON strings count; a number or null under the key gives null.
    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content

    companion object {
        // How long a waiting receipt is kept before it expires unprinted.
        const val DEFAULT_MAX_AGE_MS = 24 * 60 * 60 * 1000L

        // How long an automatic job is retried before it is held for staff.
        const val DEFAULT_AUTO_RETRY_MS = 10 * 60 * 1000L
        private const val SUFFIX = ".job"
    }
}
