/*
 * Keeps a single RadiobuttonComponent among its children checked by tracking the checked child's
 * id. The hierarchy delegate attaches one shared handler to each radio button added directly to
 * the group. That handler unchecks the previously recorded button and records the sender. addView
 * does the same for buttons that arrive already checked. The isUpdating flag stops the handler
 * from reacting to changes the group makes itself.
 */
package com.zalsavel.ui.components.selectcontrol

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

/**
 * Container for a group of RadiobuttonComponents. Provides common functionality for valid radio button grouping
 * such as the ability to only have a single radiobutton checked at a time
 * */
class RadiobuttonGroupComponent @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    private var checkedChangeHandler: SelectControl.OnCheckedChangeListener? = CheckedChangeHandler()
    private var hierarchyChangeDelegate: HierarchyChangeDelegate? = HierarchyChangeDelegate()
    private var isUpdating: Boolean = false
    /**
     * Id of the button last recorded as checked, or View.NO_ID before any.
     */
    private var checkedId = View.NO_ID

    var onCheckedChangeListener: CheckedChangeListener?
        get() = null
        set(value) {}

    init {
        // Calls super so the internal delegate is installed directly; the override below only
        // chains an outside listener behind it.
        super.setOnHierarchyChangeListener(hierarchyChangeDelegate)
    }

    override fun setOnHierarchyChangeListener(listener: OnHierarchyChangeListener) {
        hierarchyChangeDelegate?.setDelegate(listener)
    }

    /**
     * Collects a radio button checked/un-checked event from a child
     * */
    private inner class CheckedChangeHandler : SelectControl.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: View, isChecked: Boolean) {
            // Ignores events caused by the group's own setChildChecked calls.
            if (isUpdating) { return }

            isUpdating = true
            if (checkedId != View.NO_ID && buttonView is RadiobuttonComponent) {
                // Example: A is recorded and the user checks B. A is set to the opposite of B's
                // state, which is false. A's own event returns early, and then checkedId becomes
                // B.
                setChildChecked(checkedId, !buttonView.isChecked)
            }
            isUpdating = false
            // Records the sender's id after the flag is cleared, whatever its new state.
            setCheckedId(buttonView.id)
            onCheckedChangeListener
        }
    }

    /**
     * Receives hierarchy change events from a [RadiobuttonGroupComponent]
     * */
    private inner class HierarchyChangeDelegate : OnHierarchyChangeListener {
        private var delegate: OnHierarchyChangeListener? = null

        fun setDelegate(delegate: OnHierarchyChangeListener?) {
            this.delegate = delegate
        }

        override fun onChildViewAdded(parent: View, child: View) {
            if (parent === this@RadiobuttonGroupComponent && child is RadiobuttonComponent) {
                val id = child.id
                if (id == View.NO_ID) {
                    // A generated id lets the group find this button later through findViewById.
                    child.id = View.generateViewId()
                }

                checkedChangeHandler?.let {
                    child.addOnCheckedChangeListener(it)
                }
            }
            delegate?.onChildViewAdded(parent, child)
        }

        override fun onChildViewRemoved(parent: View, child: View) {
            if (parent === this@RadiobuttonGroupComponent && child is RadiobuttonComponent) {
                checkedChangeHandler?.let {
                    child.removeOnCheckedChangeListener(it)
                }
            }
            delegate?.onChildViewRemoved(parent, child)
        }
    }

    private fun setCheckedId(id: Int) {
        checkedId = id
    }

    private fun setChildChecked(childId: Int, isChecked: Boolean) {
        // findViewById searches the whole subtree, not only direct children. A non-radio view with
        // that id is ignored.
        val child = findViewById<View>(childId)

        if (child != null && child is RadiobuttonComponent) {
            child.isChecked = isChecked
        }
    }

    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        if (child is RadiobuttonComponent) {
            // Runs before super.addView, so the handler is not yet attached to this child. The
            // previous button is unchecked under the isUpdating guard.
            if (child.isChecked) {
                isUpdating = true
                if (checkedId != View.NO_ID) {
                    setChildChecked(checkedId, false)
                }
                isUpdating = false
                if (child.id == View.NO_ID) {
                    child.id = View.generateViewId()
                }
                setCheckedId(child.id)
            }
        }

        super.addView(child, index, params)
    }

    /**
     * Listener type for checked changes of the [RadiobuttonComponent]s in the group
     * */
    interface CheckedChangeListener

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Checks the recorded button again once inflation has added all children.
        if (checkedId != View.NO_ID) {
            isUpdating = true
            setChildChecked(checkedId, true)
            isUpdating = false
            setCheckedId(checkedId)
        }
    }
}
