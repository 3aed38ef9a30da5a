/*
 * Lazily creates one shared "analytics" event loop and one "Analytics" logger, exposed as
 * companion extensions.
 */
package com.torlatro.sdk.analytics

import com.torlatro.sdk.commons.thread.EventsLoop
import com.torlatro.sdk.commons.util.Log

internal val EventsLoop.Companion.analyticsLoop: EventsLoop by lazy { EventsLoop.create("analytics") }

internal val Log.Companion.analytics: Log by lazy { Log.get("Analytics") }
