/*
 * Builds an AlertDialog from values stored in the fragment's arguments. Builder fills that Bundle,
 * resolving string resources at once, and build attaches it along with the cancelable flag.
 * onCreateDialog reads only the arguments, so a recreated fragment rebuilds the same dialog.
 * Button clicks go through report, which posts a fragment result only when a request key was
 * stored.
 */
package com.zalsavel.ui.components.modal

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

/**
 * A dialog with a title, a description and up to two buttons. A click on a button dismisses the
 * dialog and, when a request key is set, sends the fragment result [BUNDLE_KEY_CTA_CLICKED] with
 * [RESULT_PRIMARY_CTA_CLICKED] or [RESULT_SECONDARY_CTA_CLICKED] to the parent fragment manager.
 * Everything it shows lives in its arguments, so it survives recreation.
 */
class OttoDialogComponent : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws IllegalStateException if the fragment was created without arguments, for example
        // without going through Builder.
        val args = requireArguments()
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(args.getString(ARG_TITLE))
            .setMessage(args.getString(ARG_DESCRIPTION))
        // A button appears only when its text was set; with neither set, the dialog has no
        // buttons.
        args.getString(ARG_PRIMARY)?.let { builder.setPositiveButton(it) { _, _ -> report(RESULT_PRIMARY_CTA_CLICKED) } }
        args.getString(ARG_SECONDARY)?.let { builder.setNegativeButton(it) { _, _ -> report(RESULT_SECONDARY_CTA_CLICKED) } }
        // containsKey guards the icon and the tint, so an unset icon adds nothing and an unset
        // tint keeps the drawable's own colours.
        if (args.containsKey(ARG_ICON)) {
            // mutate gives this drawable its own state, so setTint does not change other users of
            // the same resource.
            builder.setIcon(ContextCompat.getDrawable(requireContext(), args.getInt(ARG_ICON))?.mutate()?.apply {
                if (args.containsKey(ARG_ICON_TINT)) setTint(args.getInt(ARG_ICON_TINT))
            })
        }
        return builder.create().apply {
            // getBoolean defaults to false, so a touch outside cancels only after
            // outsideClickEnabled(true).
            setCanceledOnTouchOutside(args.getBoolean(ARG_OUTSIDE_CLICK))
        }
    }

    private fun report(result: String) {
        // With no request key, a click only closes the dialog and nobody is told which button was
        // pressed.
        requireArguments().getString(ARG_REQUEST_KEY)?.let {
            parentFragmentManager.setFragmentResult(it, bundleOf(BUNDLE_KEY_CTA_CLICKED to result))
        }
    }

    class Builder(private val context: Context) {
        /**
         * Everything except cancelable goes into this Bundle, which build hands over as the
         * fragment's arguments.
         */
        private val args = Bundle()
        /**
         * Kept outside args because it is applied through DialogFragment.isCancelable rather than
         * read in onCreateDialog.
         */
        private var cancelable = true

        fun setRequestKey(requestKey: String) = apply { args.putString(ARG_REQUEST_KEY, requestKey) }

        /**
         * The text is resolved now with the builder's context, so the stored string is in that
         * context's language.
         */
        fun setTitle(@StringRes title: Int) = apply { args.putString(ARG_TITLE, context.getString(title)) }

        fun setDescription(@StringRes description: Int) = apply { args.putString(ARG_DESCRIPTION, context.getString(description)) }

        /**
         * The only setter taking raw text; primaryCTA resolves a resource id and then calls it.
         */
        fun setPrimaryButton(text: String) = apply { args.putString(ARG_PRIMARY, text) }

        fun setSecondaryButton(@StringRes text: Int) = apply { args.putString(ARG_SECONDARY, context.getString(text)) }

        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }

        /**
         * title, footerText, primaryCTA, secondaryCTA and requestKey are alternative names for the
         * setters above.
         */
        fun title(@StringRes title: Int) = setTitle(title)

        fun footerText(@StringRes text: Int) = setDescription(text)

        fun primaryCTA(@StringRes text: Int) = setPrimaryButton(context.getString(text))

        fun outsideClickEnabled(enabled: Boolean) = apply { args.putBoolean(ARG_OUTSIDE_CLICK, enabled) }

        fun secondaryCTA(@StringRes text: Int) = setSecondaryButton(text)

        fun requestKey(requestKey: String) = setRequestKey(requestKey)

        fun icon(@DrawableRes icon: Int) = apply { args.putInt(ARG_ICON, icon) }

        fun iconTint(@ColorInt tint: Int) = apply { args.putInt(ARG_ICON_TINT, tint) }

        /**
         * Each setter returns the same Builder through apply, so calls chain in any order before
         * build.
         */
        fun build() = OttoDialogComponent().also {
            it.arguments = args
            it.isCancelable = cancelable
        }
    }

    companion object {
        /**
         * Receivers read the clicked button from the result Bundle under this key, comparing it
         * with the two RESULT values below.
         */
        const val BUNDLE_KEY_CTA_CLICKED = "BUNDLE_KEY_CTA_CLICKED"
        const val RESULT_PRIMARY_CTA_CLICKED = "BUNDLE_KEY_RESULT_PRIMARY_CTA_CLICKED"
        const val RESULT_SECONDARY_CTA_CLICKED = "BUNDLE_KEY_RESULT_SECONDARY_CTA_CLICKED"
        /**
         * These argument keys are private; only Builder writes them and only onCreateDialog and
         * report read them.
         */
        private const val ARG_REQUEST_KEY = "requestKey"
        private const val ARG_TITLE = "title"
        private const val ARG_DESCRIPTION = "description"
        private const val ARG_PRIMARY = "primary"
        private const val ARG_SECONDARY = "secondary"
        private const val ARG_OUTSIDE_CLICK = "outsideClick"
        private const val ARG_ICON = "icon"
        private const val ARG_ICON_TINT = "iconTint"
    }
}
