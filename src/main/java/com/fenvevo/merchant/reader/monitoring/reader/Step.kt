/*
 * The firmware download steps that are passed to logFirmwareDownloadEvent along with an optional
 * start time.
 */
package com.fenvevo.merchant.reader.monitoring.reader

/**
 * The steps of a reader firmware download that are reported.
 */
enum class Step {
    STARTED,
    SUCCEEDED,
    FAILED,
}
