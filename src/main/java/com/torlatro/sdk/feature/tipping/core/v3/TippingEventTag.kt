package com.torlatro.sdk.feature.tipping.core.v3

/**
 * A tag that a reader's tipping event carries: the style, screen, method, error or option.
 */
interface TippingEventTag
