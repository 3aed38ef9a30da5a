/*
 * Lets fragments take part in transitions through optional hooks and a set of shared element tags,
 * all no-ops or empty by default. beginSharedElementTransaction builds the transaction from origin
 * to destination. An origin controller sets up its exit and contributes tagged shared elements,
 * and a destination controller sets up its enter once the transaction commits. onGetTransition
 * picks the standard animation from the two classes, and with no origin the close transition is
 * used.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers

import androidx.fragment.app.Fragment
import android.content.Context
import android.view.View
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

interface TransitionController {

    /**
     * Each hook receives the class of the fragment on the other side of the transition.
     */
    fun onSetupExitTransition(
        destination: Class<out Fragment>,
    ): Unit = Unit

    fun onSetupEnterTransition(
        origin: Class<out Fragment>,
    ): Unit = Unit

    val sharedElementTags: Set<String> get() = emptySet()
}

fun FragmentManager.beginSharedElementTransaction(context: Context, origin: Fragment?, destination: Fragment, onGetTransition: (Class<out Fragment>, Class<out Fragment>) -> Int) =
    beginTransaction().apply {
        if(origin != null) {
            if(origin is TransitionController) {
                origin.onSetupExitTransition(destination::class.java)
                origin.sharedElementTags.forEach {
                    // A placeholder View named with the tag stands in for the origin's element,
                    // mapping the tag to the same name in the destination.
                    addSharedElement(View(context).also { view -> ViewCompat.setTransitionName(view, it) }, it)
                }
            }

            if(destination is TransitionController) {
                // runOnCommit defers the hook until the transaction commits, not when it is built.
                runOnCommit {
                    destination.onSetupEnterTransition(origin::class.java)
                }
            }

            // A TRANSIT_NONE result sets no standard animation, leaving only the shared elements.
            onGetTransition(origin::class.java, destination::class.java).takeIf { it != FragmentTransaction.TRANSIT_NONE }?.let {
                setTransition(it)
            }
        } else {
            // With no origin fragment the close animation is applied.
            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
        }

        //prevents overlapping in transition
        destination.allowEnterTransitionOverlap = false
        destination.allowReturnTransitionOverlap = false

        //optimize strategy
        setReorderingAllowed(true)
    }
