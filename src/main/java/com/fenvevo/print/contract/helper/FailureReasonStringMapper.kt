/*
 * Maps a FailureReason to string resource ids for its message and optional title or, given a
 * Context, straight to the full text.
 */
package com.fenvevo.print.contract.helper

import android.content.Context
import androidx.annotation.StringRes
import com.fenvevo.print.contract.model.FailureReason

/**
 * The texts that tell the user why printing failed.
 */
interface FailureReasonStringMapper {
    fun getFullMessage(context: Context, failureReason: FailureReason): String

    @StringRes
    fun getMessageForFailureReason(failureReason: FailureReason): Int

    /** Null when the reason has no title of its own. */
    @StringRes
    fun getTitleForFailureReason(failureReason: FailureReason): Int?
}
