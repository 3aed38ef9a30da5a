/*
 * Holds the views that the card reader UI works with: an animation layout, reader, USB cable and
 * approval images, a pairing progress indicator and status text, a message component and a help
 * button.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.zalsavel.ui.components.message.OttoMessageComponent

/**
 * A plain holder with no logic of its own, so the views are passed around as one object instead of
 * eight separate references.
 */
class ViewsContainer(
    val animationContainerConstraintLayout: ConstraintLayout,
    val readerImageView: ImageView,
    val usbCableImageView: ImageView,
    val approvedAnimImageView: ImageView,
    val pairingProgressIndicator: CircularProgressIndicator,
    val pairingStatusTextView: TextView,
    val infoMessageComponent: OttoMessageComponent,
    val needMoreHelpButton: Button,
)
