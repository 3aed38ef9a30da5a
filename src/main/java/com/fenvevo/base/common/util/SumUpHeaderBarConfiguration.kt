package com.fenvevo.base.common.util

import com.fenvevo.designlib.circuitui.components.SumUpHeaderBar

/**
 * Configuration to provide a header bar and the state of navigation.
 *
 * @property headerBar header bar
 * @property managesOwnNavigation indicates that the screen manages its own navigation state
 */
data class SumUpHeaderBarConfiguration(
    val headerBar: SumUpHeaderBar,
    val managesOwnNavigation: Boolean,
)
