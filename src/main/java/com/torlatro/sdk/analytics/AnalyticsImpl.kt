/*
 * Forwards each event to the manager as its tag and its JSON, converted at once, together with
 * this instance's scheduler.
 */
package com.torlatro.sdk.analytics

/**
 * Stores each event for the client of its tag and sends it as [scheduler] says.
 */
internal class AnalyticsImpl(
    private val manager: AnalyticsManager,
    private val scheduler: Scheduler = Scheduler.Immediate
) : Analytics {
    override fun dispatch(event: Analytics.Event) {
        manager.dispatch(event.tag, event.toJson(), scheduler)
    }
}
