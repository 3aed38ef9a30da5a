package com.fenvevo.merchant.reader.identitylib.observability

/**
 * What the identity library's token refresh reports to; the implementation names its own calls.
 */
interface AuthObservabilityLogger
