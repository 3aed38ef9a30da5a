/*
 * Checks that child logs made with the get operator take their tags from the chain of names and
 * follow the root LogConfig until they are given their own enabled flag. The Strategy collects the
 * lines, and tearDown applies a default LogConfig again.
 */
package com.torlatro.sdk.commons

import com.torlatro.sdk.LogConfig
import com.torlatro.sdk.commons.util.Log
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class LogTest {
    private val lines = mutableListOf<String>()

    @After
    fun tearDown() = LogConfig().apply()

    @Test
    fun logsFollowTheRootConfigurationUntilTheyGetTheirOwn() {
        // Each get adds a name to the tag, giving "Torlatro:Reader:Transport".
        val log = Log["Reader"]["Transport"]

        log.d("dropped while logging is off")
        LogConfig().apply {
            enabled = true
            strategy = Log.Strategy { priority, tag, message, throwable -> lines += "$priority $tag $message ${throwable?.message}" }
        }.apply()
        log.w("no link", IllegalStateException("down"))
        // A null message adds no line, as the assertion shows.
        log.i(null)
        // This turns off this log only, and its parent "Reader" still logs.
        log.enabled = false
        log.e("dropped: this log is off")
        Log["Reader"].v("on")

        assertEquals(
            listOf("WARN Torlatro:Reader:Transport no link down", "VERBOSE Torlatro:Reader on null"),
            lines
        )
    }
}
