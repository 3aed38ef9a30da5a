/*
 * Base fragment that inflates a shared layout and fills it from the subclass's abstract getters
 * during onCreateView. A click on the primary button sends an empty result under PRIMARY_ACTION
 * through the parent fragment manager, so the host must register a listener there for that key.
 * The subclass sets the button texts in initButtonsText, which runs once the view exists.
 */
package com.fenvevo.merchant.reader.ui.fragments

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.fenvevo.merchant.reader.R

/**
 * A step of a reader's connection: a status picture (an icon on its background), a text, and a
 * primary button. The hosting screen hears the button as the fragment result [PRIMARY_ACTION].
 */
abstract class PinPlusGenericConnectFragment : Fragment() {

    /**
     * Null whenever no view exists, that is, before onCreateView and after onDestroyView.
     */
    private var primaryButton: Button? = null

    abstract fun getStatusImageBackground(): Drawable

    abstract fun getStatusImageIcon(): Drawable?

    abstract fun getStatusText(): String

    /** Sets the texts of the step's buttons. */
    abstract fun initButtonsText()

    fun setPrimaryButtonText(@StringRes textRes: Int) {
        // Does nothing while no view exists, so the text has to be set again after the view is
        // recreated.
        primaryButton?.setText(textRes)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.sumup_pin_plus_generic_connect, container, false)
        root.findViewById<ImageView>(R.id.status_image).apply {
            background = getStatusImageBackground()
            // A null icon clears the image and leaves only the background showing.
            setImageDrawable(getStatusImageIcon())
        }
        root.findViewById<TextView>(R.id.status_text).text = getStatusText()
        primaryButton = root.findViewById<Button>(R.id.primary_button).apply {
            // Each click sends a new empty bundle under the same key.
            setOnClickListener { parentFragmentManager.setFragmentResult(PRIMARY_ACTION, Bundle()) }
        }
        // Called after primaryButton has been set, so setPrimaryButtonText works from inside it.
        initButtonsText()
        return root
    }

    override fun onDestroyView() {
        // Cleared so the fragment doesn't keep holding the destroyed view's button.
        primaryButton = null
        super.onDestroyView()
    }

    companion object {
        /**
         * The key the host must use when listening on the parent fragment manager.
         */
        const val PRIMARY_ACTION = "pin_plus_generic_connect_primary_action"
    }
}
