/*
 * Lets a Fragment share or view PDFs through the system app chooser. A File is first turned into a
 * content URI by FileProvider and then passed to the Uri overload, which builds an ACTION_SEND
 * intent with read permission. openAppChooser shows the chooser only when some activity can handle
 * the intent.
 */
package com.fenvevo.base.common.util

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.fenvevo.base.common.R
import java.io.File

/**
 * Request code for the broadcast PendingIntent whose IntentSender is handed to the chooser.
 */
const val SHARE_PDF_FILE_REQUEST_CODE = 99

@JvmOverloads
fun Fragment.sharePdfFile(
    uri: Uri?,
    notificationReceiver: BroadcastReceiver? = null
) {
    // A null uri shares nothing.
    uri ?: return
    Intent(Intent.ACTION_SEND).apply {
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        type = "application/pdf"
        putExtra(Intent.EXTRA_STREAM, uri)
    }.also { intent ->
        val pendingIntent = notificationReceiver?.let {
            // This is an explicit broadcast aimed at the receiver's class, and the chooser fires
            // it through the IntentSender once a target is picked.
            val notificationIntent = Intent(requireContext(), it::class.java)
            return@let PendingIntent.getBroadcast(
                requireContext(),
                SHARE_PDF_FILE_REQUEST_CODE,
                notificationIntent,
                PendingIntent.FLAG_IMMUTABLE
            )
        }
        openAppChooser(intent, pendingIntent?.intentSender)
    }
}

@JvmOverloads
fun Fragment.sharePdfFile(
    file: File?,
    notificationReceiver: BroadcastReceiver? = null
) {
    file ?: return
    // The file must lie under a path that the FileProvider for this authority shares, otherwise
    // getUriForFile throws.
    val authority = requireContext().getString(R.string.sumup_picture_provider_authority)
    FileProvider.getUriForFile(requireContext(), authority, file)
        .also { contentUri -> sharePdfFile(contentUri, notificationReceiver) }
}

fun Fragment.openAppChooser(
    intent: Intent,
    intentSender: IntentSender? = null
) {
    // When no activity resolves the intent, nothing is started and no error is raised.
    intent.resolveActivity(requireActivity().packageManager)?.also {
        val chooserIntent = Intent.createChooser(intent, null, intentSender)
        startActivity(chooserIntent)
    }
}

fun Fragment.viewPdf(uri: Uri) {
    val intent = Intent()
    intent.action = Intent.ACTION_VIEW
    intent.setDataAndType(uri, "application/pdf")
    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    openAppChooser(intent)
}
