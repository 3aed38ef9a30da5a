package com.torlatro.sdk.core.auth

interface AuthAnalyticsReporter {
    fun reportAuthStarted()
    fun reportAuthSuccess()
    fun reportVerifyStarted()
    fun reportVerifySuccess()
}
