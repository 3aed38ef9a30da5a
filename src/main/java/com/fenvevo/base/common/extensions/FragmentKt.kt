package com.fenvevo.base.common.extensions

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.viewbinding.ViewBinding

/**
 * Tied to the view lifecycle, so coroutines are cancelled when the view is destroyed, even if the
 * fragment lives on.
 */
val Fragment.viewScope: LifecycleCoroutineScope
    get() = viewLifecycleOwner.lifecycleScope

/**
 * Navigates up, or finishes the activity when there is nothing to navigate up to.
 * Returns false if the fragment is not added, else true.
 */
fun Fragment.navigateUpOrFinish() =
    if (isAdded) {
        // When there is no destination to go up to, the activity is finished instead.
        if (findNavController().navigateUp().not()) {
            requireActivity().finish()
        }
        true
    } else {
        false
    }

fun <T : ViewBinding> Fragment.viewBinding(
    viewBindingFactory: (View) -> T,
): FragmentViewBindingDelegate<T> = FragmentViewBindingDelegate(viewBindingFactory)
