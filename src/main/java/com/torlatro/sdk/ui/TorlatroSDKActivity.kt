/*
 * Hosts an SDK action on one screen: onCreate checks the action, sets the orientation and asks the
 * view model for the requirements step, and a granted fragment result starts the feature. The view
 * model drives the screen through two LiveData values: views, whose fragment replaces the content,
 * and done, which turns the prepared result into the activity result and finishes. The view model
 * outlives rotation, so the start-up steps run only on a fresh creation.
 */
package com.torlatro.sdk.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.torlatro.sdk.TorlatroSDK
import com.torlatro.sdk.core.error.TorlatroSDKError
import com.torlatro.sdk.core.error.TorlatroSDKFailureReason
import com.torlatro.sdk.core.requirements.RequirementsFragment

/**
 * The SDK's screen. It shows the requirements of the action in [EXTRA_ACTION], then the screen of
 * the feature that handles it, and returns the action's [TorlatroResult] in [EXTRA_RESULT]: with
 * RESULT_OK when completed, RESULT_CANCELED otherwise.
 */
class TorlatroSDKActivity : AppCompatActivity() {

    /**
     * Scoped to this activity, so it survives configuration changes; the factory reads the
     * launching intent.
     */
    private val viewModel: TorlatroViewModel by viewModels { TorlatroViewModel.Factory(intent) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Any code other than granted closes the screen with no result, which later becomes
        // Cancelled.
        supportFragmentManager.setFragmentResultListener(RequirementsFragment.RESULT_TAG, this) { _, bundle ->
            when (bundle.getInt(RequirementsFragment.RESULT_EXTRA_CODE)) {
                RequirementsFragment.RESULT_CODE_GRANTED -> viewModel.start()
                else -> viewModel.finish()
            }
        }

        viewModel.views.observe(this) { view ->
            view ?: return@observe
            // Taken once: a recreated screen keeps the fragment that the fragment manager restores.
            viewModel.views.value = null
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, view.fragment)
                .commit()
        }

        viewModel.done.observe(this) { done ->
            if (done) {
                // No prepared result means Cancelled; Failed results also return RESULT_CANCELED.
                val result = viewModel.result.value ?: TorlatroResult.Cancelled
                val code = if (result is TorlatroResult.Completed<*>) Activity.RESULT_OK else Activity.RESULT_CANCELED
                setResult(code, Intent().putExtra(EXTRA_RESULT, result))
                finish()
            }
        }

        // Skipped after a rotation: the kept view model has already checked the action and shown
        // the requirements.
        if (!viewModel.isConfigurationChanged) {
            // An exception thrown by the check counts as an invalid action.
            val valid = TorlatroSDK.isInitialized && runCatching { viewModel.isActionValid() }.getOrDefault(false)
            if (valid) {
                // The view model gets whether the smallest screen width is under 600dp.
                requestedOrientation = if (viewModel.shouldLockToPortrait(resources.configuration.smallestScreenWidthDp < 600)) {
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                } else {
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
                viewModel.requirements()
            } else {
                viewModel.reportUnexpectedActivityFinish(TorlatroSDKFailureReason.ActionNotFound)
                viewModel.finish(TorlatroSDKError(TorlatroSDKFailureReason.ActionNotFound))
            }
        }
    }

    /**
     * A new screen of the same feature replaces this one; other actions wait for this one to end.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // When the view model takes the new intent, this screen closes and a new one starts with
        // it.
        if (viewModel.shouldHandleNewIntent(intent)) {
            finish()
            startActivity(intent)
        }
    }

    override fun onDestroy() {
        // Stored before destruction so the next onCreate can tell a rotation from a fresh start.
        viewModel.isConfigurationChanged = isChangingConfigurations
        super.onDestroy()
    }

    companion object {
        const val EXTRA_ACTION = "TorlatroSDKActivity::Action"
        const val EXTRA_RESULT = "TorlatroSDKActivity::Result"
    }
}
