/*
 * Holds one troubleshooting instruction: a title string resource and an optional description
 * resource.
 */
package com.fenvevo.merchant.reader.troubleshooting.model

import androidx.annotation.StringRes

public data class Instruction(@StringRes val title: Int, @StringRes val description: Int? = null)
