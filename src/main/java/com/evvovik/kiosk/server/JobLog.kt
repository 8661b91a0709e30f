/*
 * Bounded, newest-first history of print attempts; add and snapshot synchronize on the instance.
 */
package com.evvovik.kiosk.server

import kotlin.collections.ArrayDeque

class JobLog(private val capacity: Int = 50) {

    data class Entry(
        val atMillis: Long,
        val origin: String?,
        val reference: String?,
        val result: String,
        val detail: String? = null,
    )

    private val entries = ArrayDeque<Entry>()

    @Synchronized
    fun add(entry: Entry) {
        entries.addFirst(entry)
        /**
         * Drops the oldest entries from the tail, so with capacity 50 the 51st add evicts the
         * first entry.
         */
        while (entries.size > capacity) entries.removeLast()
    }

    @Synchronized
    fun snapshot(): List<Entry> = entries.toList()

    companion object {
        val shared: JobLog = JobLog()
    }
}
