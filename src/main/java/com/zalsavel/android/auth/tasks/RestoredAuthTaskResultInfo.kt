package com.zalsavel.android.auth.tasks

import com.zalsavel.android.auth.model.AuthData
import com.zalsavel.android.core.data.result.Result

/**
 * The result of browser task [taskId] whose caller is gone, e.g. because the process was restarted
 * while the browser was open.
 */
data class RestoredAuthTaskResultInfo(
    val taskId: String,
    val result: Result<AuthData, Throwable>
)
