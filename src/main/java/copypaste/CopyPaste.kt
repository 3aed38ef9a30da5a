/*
 * Turns the clipboard menu of an EditText off or back on. It disables long press and installs an
 * action mode callback that refuses to start. allowCopyPaste resets both to the platform defaults.
 */
package copypaste

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText

/**
 * An action mode callback that refuses to start, so no cut, copy or paste menu opens.
 */
private object NoActionModeCallback : ActionMode.Callback {
    /**
     * Returning false from onCreateActionMode cancels the action mode before any menu appears.
     */
    override fun onCreateActionMode(mode: ActionMode?, menu: Menu?) = false
    override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?) = false
    override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?) = false
    override fun onDestroyActionMode(mode: ActionMode?) {}
}

/**
 * Keeps sensitive text from leaving or entering the field through the clipboard.
 */
fun blockCopyPaste(editText: EditText) {
    // Long press is what starts text selection, so it is turned off as well.
    editText.isLongClickable = false
    editText.customSelectionActionModeCallback = NoActionModeCallback
    editText.customInsertionActionModeCallback = NoActionModeCallback
}

fun allowCopyPaste(editText: EditText) {
    editText.isLongClickable = true
    // null puts back the platform's standard selection and insertion menus.
    editText.customSelectionActionModeCallback = null
    editText.customInsertionActionModeCallback = null
}
