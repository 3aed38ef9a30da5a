/*
 * Hosts the tipping flow by swapping a child fragment into the container to match the state of a
 * TippingViewModel scoped to the activity. The observer maps each state to one child fragment
 * class, and several states share a class. replaceIfNeeded skips the transaction when the class is
 * the same as the last one shown, so moving from EnteringTipAmount to NotValidTipAmount keeps the
 * same instance. States that are not listed are ignored. Observation starts in onCreate.
 */
package com.torlatro.sdk.feature.tipping.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel.State
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel.State.ChooseTipping
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel.State.EnteringCustomAmountOption
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel.State.EnteringCustomPercentOption
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel.State.EnteringTipAmount
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel.State.NotValidCustomAmountOption
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel.State.NotValidCustomPercentOption
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel.State.NotValidTipAmount
import com.torlatro.sdk.feature.tipping.ui.TippingViewModel.State.OfferTipping

internal class InAppTippingUiFragment : Fragment() {

    private val viewModel: TippingViewModel by activityViewModels()

    private val observer = Observer<State> { state ->
        when (state) {
            is OfferTipping -> replaceIfNeeded<TippingOfferFragment> { TippingOfferFragment.newInstance() }
            is ChooseTipping -> replaceIfNeeded<TippingOptionFragment> { TippingOptionFragment.newInstance() }
            is EnteringTipAmount -> replaceIfNeeded<TippingAmountFragment> { TippingAmountFragment.newInstance() }
            is NotValidTipAmount -> replaceIfNeeded<TippingAmountFragment> { TippingAmountFragment.newInstance() }
            is EnteringCustomPercentOption -> replaceIfNeeded<TippingCustomOptionFragment> { TippingCustomOptionFragment.newInstance() }
            is NotValidCustomPercentOption -> replaceIfNeeded<TippingCustomOptionFragment> { TippingCustomOptionFragment.newInstance() }
            is EnteringCustomAmountOption -> replaceIfNeeded<TippingCustomOptionFragment> { TippingCustomOptionFragment.newInstance() }
            is NotValidCustomAmountOption -> replaceIfNeeded<TippingCustomOptionFragment> { TippingCustomOptionFragment.newInstance() }
            else -> Unit
        }
    }

    /**
     * Class name of the last child committed. It starts as null, so the first state always
     * commits. As a plain field it is not restored after recreation, so the first state afterwards
     * replaces the child again.
     */
    private var lastFragmentTag: String? = null

    /**
     * The factory lambda runs only when a replacement happens, so no instance is built for a
     * repeated state.
     */
    private inline fun <reified T : Fragment> replaceIfNeeded(crossinline newFragment: () -> T) {
        val currentTag = T::class.java.name
        // For example, EnteringCustomPercentOption followed by NotValidCustomAmountOption both map
        // to TippingCustomOptionFragment, so the second state returns here.
        if (lastFragmentTag == currentTag) {
            return
        }

        childFragmentManager
            .beginTransaction()
            .replace(R.id.fragmentContainer, newFragment(), currentTag)
            .commit()
        // The tag is recorded right after commit(), before the transaction runs. A state that
        // arrives quickly afterwards is still compared against this new tag.
        lastFragmentTag = currentTag
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tipping, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment itself is the lifecycle owner, not its view, so the observer stays through
        // view recreation. LiveData delivers the current state once the fragment becomes active.
        viewModel.state.observe(this, observer)
    }

}
