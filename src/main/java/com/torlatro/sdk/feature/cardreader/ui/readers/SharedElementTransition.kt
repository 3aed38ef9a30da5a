/*
 * Starts a fragment transaction from the fragment now in the container to the destination. If that
 * fragment is a SharedElementTransition with tags, each tag becomes a shared element; otherwise
 * the standard open transition is used.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

/**
 * The transaction is returned uncommitted, and the caller must commit it.
 */
@SuppressLint("CommitTransaction")
fun FragmentManager.beginSharedElementTransaction(context: Context, containerId: Int, destination: Fragment): FragmentTransaction {
    return beginTransaction().also {
        val origin = findFragmentById(containerId)
        if (origin != null && origin is SharedElementTransition && origin.sharedElementTags.isNotEmpty()) {
            // Each tag gets a fresh, unattached View whose transition name is the tag, so the tag
            // maps to the same name in the destination without the real origin view.
            origin.sharedElementTags.forEach { tag ->
                val view = View(context)
                ViewCompat.setTransitionName(view, tag)
                it.addSharedElement(view, tag)
            }
        } else {
            it.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        }
        // The destination's enter and return transitions wait for the other side instead of
        // overlapping with it.
        destination.allowEnterTransitionOverlap = false
        destination.allowReturnTransitionOverlap = false

        // mandatory for shared element transition
        it.setReorderingAllowed(true)
    }
}
