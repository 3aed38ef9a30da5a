/*
 * Records, for each reader, the sequence of state types it passes through along with uptime
 * timestamps, and logs them as a table when a transaction completes. The manager keeps one
 * observer per tag under its lock. Each observer receives states on eventsLoop, appends them to
 * its own list, then prints and clears that list on Completed. While TRACE_ENABLED is false,
 * register returns before creating any observer, so nothing is traced.
 */
package com.torlatro.sdk.feature.cardreader.payment

import android.os.SystemClock
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.feature.cardreader.readers.core.Reader
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderModel
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.ReaderStateManager
import java.util.ArrayList

internal class ReaderTransactionTracesManager(
    private val eventsLoop: EventsLoop,
) : ReaderStateManager {

    private val observers = mutableMapOf<String, ReaderStateObserver>()

    override fun forget(tag: String) {
        val readerStateObserver = synchronized(this) { observers.remove(tag) }
        readerStateObserver?.unregister()
    }

    /**
     * Unlike the signature collector, this subscribes while still holding the lock. A duplicate
     * tag throws AssertionError.
     */
    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        if (!TRACE_ENABLED) return
        synchronized(this) {
            if (observers.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")
            ReaderStateObserver(reader).also {
                observers[tag] = it
                it.register(eventsLoop)
            }
        }
    }

    internal class ReaderStateObserver(
        private val reader: Reader,
    ) {

        data class TraceRecord(val title: String, val time: Long)

        private val traces = ArrayList<TraceRecord>()

        private val readerStateObserver = object : StateObserver<ReaderState> {
            override fun onNext(state: ReaderState) {
                trace(state)
            }
        }

        /**
         * Prints a header with the reader name padded to 65 columns, then one row per record: the
         * state name, its absolute uptime in ms, and the difference from the previous row. The
         * first row shows 0, so times of 1000, 1250 and 1400 give differences of 0, 250 and 150. A
         * null list prints nothing.
         */
        private fun printReport(name: String, traces: List<TraceRecord>?) {
            traces?.let {
                val padChar = ' '
                val header = name.padEnd(65, padChar)
                Log.transactionTrace.i("+-------------------------------------------------------------------+")
                Log.transactionTrace.i("| $header |")
                Log.transactionTrace.i("+------------------------------------+---------------+--------------+")

                var prev = 0L
                traces.forEach {
                    val difference = if (prev == 0L) 0L else it.time - prev
                    prev = it.time
                    Log.transactionTrace.i("| ${it.title.padEnd(34, padChar)} | ${it.time.toString().padEnd(13, padChar)} | ${difference.toString().padStart(12, padChar)} |")
                }
                Log.transactionTrace.i("+------------------------------------+---------------+--------------+")
            }
        }

        /**
         * Consecutive states of the same class collapse into the first one, so each timestamp
         * marks when that state type was entered. Completed is added before printing so it appears
         * as the last row. The list is then cleared for the next transaction.
         */
        private fun trace(state: ReaderState) {
            val classSimpleName = state.javaClass.simpleName
            if (traces.isEmpty() || traces.last().title != classSimpleName) {
                traces.add(TraceRecord(classSimpleName, SystemClock.uptimeMillis()))
                if (state is TransactionReaderStates.Completed) {
                    printReport(state.info.name, traces)
                    traces.clear()
                }
            }
        }

        fun register(eventsLoop: EventsLoop) {
            reader.state.addObserver(readerStateObserver, eventsLoop)
        }

        fun unregister() {
            reader.state.removeObserver(readerStateObserver)
        }

    }
}
