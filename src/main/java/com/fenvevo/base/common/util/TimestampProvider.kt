package com.fenvevo.base.common.util

import javax.inject.Inject

/**
 * Gives the time to classes that take it injected.
 */
class TimestampProvider @Inject constructor()
