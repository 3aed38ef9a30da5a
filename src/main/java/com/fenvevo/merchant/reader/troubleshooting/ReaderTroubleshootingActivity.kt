/*
 * Hosts the reader troubleshooting flow. getIntent packs a step, a caller and an optional reader
 * into intent extras, and lazy properties read them back and hand them to the ViewModel when the
 * screen is created. The ViewModel posts a command lambda that names the step to show. The
 * activity observes it and runs it with itself as the Navigation receiver, and each Navigation
 * method shows the matching Fragment.
 */
package com.fenvevo.merchant.reader.troubleshooting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import com.fenvevo.base.common.ui.SumUpBaseActivity
import com.fenvevo.merchant.reader.databinding.SumupActivityReaderTroubleshootingBinding
import com.fenvevo.merchant.reader.di.dagger.DaggerHandler
import com.fenvevo.merchant.reader.troubleshooting.model.TroubleshootedReader
import com.fenvevo.merchant.reader.troubleshooting.model.TroubleshootingCaller
import com.fenvevo.merchant.reader.troubleshooting.model.TroubleshootingData
import com.fenvevo.merchant.reader.troubleshooting.model.TroubleshootingStep
import com.fenvevo.merchant.reader.troubleshooting.ui.BtConnectionFailureFragment
import com.fenvevo.merchant.reader.troubleshooting.ui.BtResetOptionFragment
import com.fenvevo.merchant.reader.troubleshooting.ui.ReaderNotFoundFragment
import com.fenvevo.merchant.reader.troubleshooting.ui.ReaderSelectionFragment

/**
 * Activity to host the Bluetooth troubleshooting Fragments that will
 * support navigation for every flow step
 */
class ReaderTroubleshootingActivity : SumUpBaseActivity(), Navigation {

    /**
     * Obtained from ViewModelProvider with this activity as owner, so the same instance, with its
     * pending navigation command, outlives configuration changes.
     */
    private val viewModel: ReaderTroubleshootingViewModel by lazy {
        ViewModelProvider(this).get(ReaderTroubleshootingViewModel::class.java)
    }

    private var binding: SumupActivityReaderTroubleshootingBinding? = null

    /**
     * Read on first access. A missing extra, or one of another type, throws
     * IllegalArgumentException, as does the caller extra below, so the activity must be started
     * with the intent from getIntent.
     */
    private val troubleshootingStep: TroubleshootingStep by lazy {
        (intent?.extras?.get(EXTRA_TROUBLESHOOTING_STEP) as? TroubleshootingStep)
            ?: throw IllegalArgumentException("Missing $EXTRA_TROUBLESHOOTING_STEP key")
    }

    private val troubleshootingCaller: TroubleshootingCaller by lazy {
        (intent?.extras?.get(EXTRA_TROUBLESHOOTING_CALLER) as? TroubleshootingCaller)
            ?: throw IllegalArgumentException("Missing $EXTRA_TROUBLESHOOTING_CALLER key")
    }

    /**
     * Optional: when it is absent or of another type this is null, and the ViewModel then starts
     * at reader selection whatever step was asked for.
     */
    private val troubleshootedReader: TroubleshootedReader? by lazy {
        intent?.extras?.get(EXTRA_TROUBLESHOOTED_READER) as? TroubleshootedReader
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate, so it is done before the framework restores any
        // saved fragments.
        DaggerHandler.getReaderComponent().inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onSafeCreate(savedInstanceState: Bundle?) {
        binding = SumupActivityReaderTroubleshootingBinding.inflate(layoutInflater)
        setContentView(binding?.root)

        // The observer is registered before the ViewModel is asked to post, so the first command
        // is picked up once the activity is started.
        initObserver()
        viewModel.initTroubleshooting(
            troubleshootingStep = troubleshootingStep,
            caller = troubleshootingCaller,
            troubleshootedReader = troubleshootedReader
        )
    }

    /**
     * Observe the ViewModel's navigation commands and optionally show the desired Fragment
     */
    private fun initObserver() {
        // Invoking the Navigation extension lambda with this activity lets the ViewModel choose
        // which show method runs; a null content leaves the screen unchanged.
        viewModel.navigationCommand.observe(this) { it.contentIfNotHandled?.invoke(this) }
    }

    /**
     * Every step, here and in the three methods below, is passed with addToBackStack = false.
     */
    override fun showBtConnectionFailureStep(troubleshootedReader: TroubleshootedReader) {
        showFragment(
            BtConnectionFailureFragment.newInstance(troubleshootedReader),
            addToBackStack = false
        )
    }

    override fun showBtResetOptionStep(troubleshootedReader: TroubleshootedReader) {
        showFragment(BtResetOptionFragment.newInstance(troubleshootedReader), addToBackStack = false)
    }

    override fun showReaderNotFoundStep(
        caller: TroubleshootingCaller,
        troubleshootedReader: TroubleshootedReader
    ) {
        showFragment(
            ReaderNotFoundFragment.newInstance(caller, troubleshootedReader),
            addToBackStack = false
        )
    }

    override fun showReaderSelectionStep(caller: TroubleshootingCaller) {
        showFragment(ReaderSelectionFragment.newInstance(caller), addToBackStack = false)
    }

    companion object {

        const val REQUEST_READER_TROUBLESHOOTING = 1005

        private const val EXTRA_TROUBLESHOOTING_STEP = "troubleshooting_step"
        private const val EXTRA_TROUBLESHOOTING_CALLER = "troubleshooting_caller"
        private const val EXTRA_TROUBLESHOOTED_READER = "troubleshooted_reader"

        /**
         * JvmStatic lets Java callers use this as a static method. The keys written here are the
         * ones the lazy properties read, and a null troubleshootedReader leads to the
         * reader-selection start.
         */
        @JvmStatic
        fun getIntent(context: Context, troubleshootingData: TroubleshootingData): Intent =
            Intent(context, ReaderTroubleshootingActivity::class.java).apply {
                putExtra(EXTRA_TROUBLESHOOTING_STEP, troubleshootingData.step)
                putExtra(EXTRA_TROUBLESHOOTING_CALLER, troubleshootingData.caller)
                putExtra(EXTRA_TROUBLESHOOTED_READER, troubleshootingData.troubleshootedReader)
            }
    }
}
