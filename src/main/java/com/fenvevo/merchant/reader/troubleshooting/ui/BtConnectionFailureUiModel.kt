package com.fenvevo.merchant.reader.troubleshooting.ui

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * The connection-failure step: its title (takes the reader's name), its description (takes the
 * device type) and the reader's picture.
 */
data class BtConnectionFailureUiModel(
    @StringRes val title: Int,
    @StringRes val description: Int,
    @DrawableRes val readerImg: Int,
)
