/*
 * Base screen that lists selectable dev mode outcomes. Subclasses implement showCases and call
 * addCaseView once per case, which appends a tappable list row labelled from the case's string
 * resource, followed by a divider. The container is assigned in onViewCreated just before
 * showCases runs. Calling addCaseView before that would throw, because the lateinit field is still
 * unset.
 */
package com.torlatro.sdk.core.devmode

import listitem.ListItemType

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

import com.zalsavel.ui.components.listitem.OttoListItemComponent
import com.torlatro.sdk.R

internal abstract class DevModeSelectionFragment : Fragment() {

    private lateinit var container: ViewGroup

    fun addCaseView(case: DevModeCase, onClicked: () -> Unit) {
        // Returns without adding anything when the fragment has no context, for example after it
        // is detached.
        val ctx = context ?: return

        OttoListItemComponent(ctx).apply {
            setTrailingIconDrawable(R.drawable.otto_icon_simpleandarrows_simple_arrow_right_m)
            setTrailingPrimaryTexAppearance(R.style.TextAppearance_Otto_RegularSecondary)
            setListItemType(ListItemType.INTERACTIVE)
            setLeadingPrimaryText(ctx.getString(case.nameResId))
            contentDescription = ctx.getString(case.nameResId)
            setOnClickListener { onClicked() }
        }.also { container.addView(it) }

        // The divider spans the full width with a height taken from a dimension resource, and one
        // follows every row, including the last.
        View(ctx).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                resources.getDimensionPixelSize(R.dimen.default_divider_height)
            )
            setBackgroundResource(R.drawable.list_item_divider_inset_left_long)
        }.also { container.addView(it) }
    }

    /**
     * Called from onViewCreated once the container exists; implementations add their rows there.
     */
    abstract fun showCases()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.dev_mode_selection_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        container = view.findViewById(R.id.dev_mode_selection_container)
        showCases()
    }
}
