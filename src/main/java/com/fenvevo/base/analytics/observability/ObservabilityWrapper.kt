/*
 * Setup entry point for the observability library; init is its only call.
 */
package com.fenvevo.base.analytics.observability

/**
 * Sets up the observability library: its modifiers and exporters.
 */
interface ObservabilityWrapper {
    fun init()
}
