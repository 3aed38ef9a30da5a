package com.torlatro.sdk.core

/**
 * Where features look up the SDK's modules, see [require].
 */
interface Register
