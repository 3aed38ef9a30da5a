/*
 * Declares an empty, deprecated class with no members or behaviour.
 */
package com.torlatro.sdk.feature.cardreader.ui

@Deprecated("")
class SdkLifecycle
