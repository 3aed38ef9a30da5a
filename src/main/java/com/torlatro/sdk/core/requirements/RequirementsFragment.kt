/*
 * Walks the user through unmet prerequisites one at a time (runtime permissions, system features,
 * sign-in and scope elevation), then reports the outcome to the parent fragment. The Builder packs
 * prerequisites into arguments, onCreate sorts them by prio and hands them to
 * RequirementsViewModel, and the view observes the view model's requirements list, rendering only
 * its first entry. Every launcher result, keyguard callback or successful authentication calls
 * updatePrerequisites, after which the observed list is rendered again. An empty list posts
 * RESULT_CODE_GRANTED under RESULT_TAG, and toolbar navigation posts RESULT_CODE_CANCELLED. While
 * the app is screen-pinned, an unpin dialog replaces authentication and settings screens.
 */
package com.torlatro.sdk.core.requirements

import illustration.Illustration
import illustration.Palette

import android.app.ActivityManager
import android.app.KeyguardManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.CircularProgressDrawable

import com.zalsavel.ui.components.illustration.OttoIllustration
import com.zalsavel.ui.components.modal.OttoDialogComponent
import com.torlatro.sdk.R as SdkResources
import com.torlatro.sdk.TorlatroSDKImpl
import com.torlatro.sdk.commons.network.Scope
import com.torlatro.sdk.core.auth.AuthenticatorTrigger
import com.torlatro.sdk.core.log.debug
import com.torlatro.sdk.core.log.warn
import com.torlatro.sdk.core.log.Loggable
import com.torlatro.sdk.core.network.NetworkModule
import com.torlatro.sdk.core.permission.Permission
import com.torlatro.sdk.core.permission.Prerequisite
import com.torlatro.sdk.ui.TorlatroFragment

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RequirementsFragment :
    TorlatroFragment(),
    Loggable {

    /**
     * Collects prerequisites in call order and stores them as a parcelable array in the fragment
     * arguments; if requirement is never called the bundle gets no entry and
     * getOriginalRequirements yields an empty list.
     */
    class Builder {

        private var requirements: List<Prerequisite>? = null

        fun build(): RequirementsFragment {
            val bundle = Bundle()

            requirements?.let {
                bundle.putParcelableArray(EXTRA_REQUIREMENTS, it.toTypedArray())
            }

            return RequirementsFragment().apply {
                arguments = bundle
            }
        }

        fun requirement(requirement: Prerequisite) = apply {
            val localRequirements = requirements ?: emptyList()
            // Builds a new list on each call, so duplicates are kept; apply returns this Builder
            // for chaining.
            requirements = localRequirements + requirement
        }
    }

    companion object {
        private const val EXTRA_REQUIREMENTS = "RequirementsFragment:EXTRA_REQUIREMENTS"
        private const val NETWORK_ERROR_DIALOG_TAG = "NetworkError:TAG"
        /**
         * The parent listens for this key and reads RESULT_EXTRA_CODE, which is either
         * RESULT_CODE_CANCELLED (0) or RESULT_CODE_GRANTED (1).
         */
        const val RESULT_TAG = "RequirementsFragment:RESULT_TAG"
        const val RESULT_EXTRA_CODE = "RequirementsFragment:RESULT_EXTRA_CODE"

        const val RESULT_CODE_CANCELLED = 0
        const val RESULT_CODE_GRANTED = 1
        private const val UNPIN_DIALOG_REQUEST_KEY = "UnpinDialog:REQUEST_KEY"
        private const val UNPIN_DIALOG_TAG = "UnpinDialog:TAG"
    }

    /**
     * The factory runs on first access of viewModel, which is the initialize call in onCreate; a
     * null store or a missing module throws IllegalStateException through error().
     */
    private val viewModel: RequirementsViewModel by viewModels {
        val permissionStore = TorlatroSDKImpl.store ?: error("Register is not implemented correctly.")
        val permission = permissionStore.fetch(Permission::class.java) as? Permission
            ?: error("No module found for: ${Permission::class.java}")

        val networkStore = TorlatroSDKImpl.store ?: error("Register is not implemented correctly.")
        val networkModule = networkStore.fetch(NetworkModule::class.java) as? NetworkModule
            ?: error("No module found for: ${NetworkModule::class.java}")

        RequirementsViewModel.Factory(permission, networkModule)
    }

    private lateinit var title: TextView
    private lateinit var description: TextView
    private lateinit var image: OttoIllustration
    private lateinit var button: Button
    private lateinit var background: ImageView
    private lateinit var requirementsLayout: View
    private lateinit var loadingView: ImageView
    private var progressDrawable: CircularProgressDrawable? = null
    private lateinit var toolbar: Toolbar

    private lateinit var permissionLauncher: ActivityResultLauncher<Array<String>>
    private lateinit var systemFeatureLauncher: ActivityResultLauncher<Intent>
    /**
     * Lazy, so createAuthenticationTrigger runs only when an authentication requirement is first
     * requested.
     */
    private val authenticationTrigger: AuthenticatorTrigger by lazy { createAuthenticationTrigger() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Activity result launchers must be registered before the fragment is started, hence
        // onCreate; the permission result is saved before re-evaluation so isDeniedBefore can
        // later see the denial.
        permissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
                onRequestPermissionResult(it)
                viewModel.updatePrerequisites()
            }

        systemFeatureLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                viewModel.updatePrerequisites()
            }

        // Runs on every onCreate, including after recreation, and always starts from the arguments
        // bundle.
        viewModel.initialize(getOriginalRequirements())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Holds the enter transition for at most one second; the initial buildPrerequisitesUI pass
        // starts it right away.
        postponeEnterTransition(1, TimeUnit.SECONDS)
        return inflater.inflate(
            SdkResources.layout.requirements_fragment_rationale, container, false
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the spinner animation created in showLoadingViewWithDelay, since the drawable
        // outlives the destroyed view.
        progressDrawable?.stop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        title = view.findViewById(SdkResources.id.requirements_rationale_title)
        description = view.findViewById(SdkResources.id.requirements_rationale_sub_title)
        image = view.findViewById(SdkResources.id.requirements_rationale_reader_image)
        button = view.findViewById(SdkResources.id.requirements_rationale_button)
        background = view.findViewById(SdkResources.id.requirements_rationale_reader_background)
        toolbar = view.findViewById(SdkResources.id.toolbar)
        toolbar.setNavigationOnClickListener { setResult(RESULT_CODE_CANCELLED) }

        requirementsLayout = view.findViewById(SdkResources.id.requirements_layout)
        loadingView = view.findViewById(SdkResources.id.loading_icon)

        // The initial pass only hides the content and schedules the delayed spinner, before the
        // view model has emitted anything.
        buildPrerequisitesUI(emptyList(), initial = true)

        viewModel.requirements.observe(viewLifecycleOwner) { requirements ->
            buildPrerequisitesUI(requirements)
        }

        viewModel.updatePrerequisites()
    }

    /**
     * Renders just the first prerequisite; an empty list means everything is satisfied and ends
     * the flow with RESULT_CODE_GRANTED.
     */
    private fun buildPrerequisitesUI(requirements: List<Prerequisite>, initial: Boolean = false) {
        if (initial) {
            requirementsLayout.isGone = true
            showLoadingViewWithDelay()
            startPostponedEnterTransition()
            return
        }

        if (requirements.isEmpty()) {
            setResult(RESULT_CODE_GRANTED)
            return
        }

        // Only the first non-empty render swaps the loading view for the content; later renders
        // leave visibility as it is.
        if (requirementsLayout.isGone) {
            loadingView.isGone = true
            requirementsLayout.isVisible = true
        }

        val requirement = requirements.first()
        // Used as an expression without else, so adding a Prerequisite subtype fails compilation
        // until a branch is added here and in the description mapping.
        val titleResource = when (requirement) {
            is Prerequisite.SystemFeature.Network -> SdkResources.string.network_error_title

            is Prerequisite.Permission.Bluetooth -> SdkResources.string.permission_bluetooth_rationale_title

            is Prerequisite.SystemFeature.Bluetooth ->
                SdkResources.string.permission_bluetooth_rationale_turn_on_title

            is Prerequisite.Permission.Location,
            is Prerequisite.SystemFeature.Location,
            -> SdkResources.string.permission_location_rationale_title

            is Prerequisite.SystemFeature.NFC ->
                SdkResources.string.permission_nfc_rationale_title

            is Prerequisite.Authentication ->
                SdkResources.string.login_title
        }

        val descriptionResource = when (requirement) {
            is Prerequisite.SystemFeature.Network -> SdkResources.string.network_error_description
            is Prerequisite.Permission.Bluetooth -> SdkResources.string.permission_bluetooth_rationale_description
            is Prerequisite.SystemFeature.Location -> SdkResources.string.permission_location_rationale_description
            is Prerequisite.SystemFeature.NFC -> SdkResources.string.permission_nfc_rationale_description
            is Prerequisite.SystemFeature.Bluetooth ->
                SdkResources.string.permission_bluetooth_rationale_turn_on_description

            is Prerequisite.Permission.Location -> SdkResources.string.permission_location_rationale_description
            is Prerequisite.Authentication -> SdkResources.string.login_subtitle
        }

        // NFC and Authentication get no illustration and fall back to the drawable icon below.
        val imageResource = when (requirement) {
            is Prerequisite.SystemFeature.Network -> Illustration.GENERIC_ERROR
            is Prerequisite.Permission.Bluetooth,
            is Prerequisite.SystemFeature.Bluetooth,
            -> Illustration.PERMISSIONS_BLUETOOTH

            is Prerequisite.Permission.Location,
            is Prerequisite.SystemFeature.Location,
            -> Illustration.PERMISSIONS_LOCATION

            else -> null
        }

        val iconResource = when (requirement) {
            is Prerequisite.SystemFeature.NFC -> SdkResources.drawable.requirement_nfc_icon

            is Prerequisite.Authentication ->
                SdkResources.drawable.requirement_authentication_icon

            else -> null
        }

        val buttonResource = when (requirement) {
            is Prerequisite.SystemFeature.NFC ->
                SdkResources.string.permission_nfc_rationale_button

            is Prerequisite.Authentication ->
                SdkResources.string.login_button

            else -> android.R.string.ok
        }

        // An illustration takes precedence over the icon; if both are null the image keeps
        // whatever the previous render set.
        imageResource?.let {
            image.set(it, Palette.DEFAULT)
        } ?: run {
            iconResource?.let(image::setImageResource)
        }

        title.setText(titleResource)
        description.setText(descriptionResource)
        // Shown again on every render because a Granted authentication request hides it while
        // login runs.
        button.isVisible = true
        button.setText(buttonResource)

        button.setOnClickListener {
            request(requirement)
        }

        // Elevation is requested right away without waiting for a click
        if (requirement is Prerequisite.Authentication.Elevated) {
            // Fires on every render that has an Elevated requirement first, so the elevation flow
            // restarts each time the list is re-emitted with it on top.
            request(requirement)
        }
    }

    private fun getOriginalRequirements(): List<Prerequisite> {
        // sortedBy is stable, so prerequisites with equal prio keep their Builder order; lower
        // prio values come first, and a non-Prerequisite entry would throw ClassCastException.
        return arguments?.getParcelableArray(EXTRA_REQUIREMENTS)
            ?.map { it as Prerequisite }
            ?.sortedBy { it.prio }
            ?: emptyList()
    }

    private fun isDeviceSecure(): Boolean =
        (requireContext().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceSecure

    private fun requestKeyguardManager(): KeyguardManager? =
        requireContext().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager

    /**
     * The when covers each SystemFeature object without else; the launcher callback re-evaluates
     * the list when the user returns from the opened screen.
     */
    private fun onRequestSystemFeature(permission: Prerequisite.SystemFeature) {
        val intent = when (permission) {
            Prerequisite.SystemFeature.Network -> Intent(Settings.ACTION_WIRELESS_SETTINGS)
            Prerequisite.SystemFeature.Location -> Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            Prerequisite.SystemFeature.Bluetooth -> Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            Prerequisite.SystemFeature.NFC -> Intent(Settings.ACTION_NFC_SETTINGS)
        }

        // launch throws ActivityNotFoundException when no activity handles the intent; it is only
        // logged and the current requirement stays on screen.
        runCatching {
            systemFeatureLauncher.launch(intent)
        }.onFailure {
            warn("ActivityNotFoundException", it)
        }
    }

    private fun isAppPinned(): Boolean {
        val activityManager: ActivityManager? =
            requireContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return activityManager?.run {
            // LOCK_TASK_MODE_PINNED is user screen pinning; LOCK_TASK_MODE_LOCKED (managed lock
            // task) does not match and yields false.
            lockTaskModeState == ActivityManager.LOCK_TASK_MODE_PINNED
        } ?: false
    }

    /**
     * Bluetooth permission shares the location path but is gated at API S, location at API M;
     * below those levels nothing is launched and the list is not re-evaluated.
     */
    private fun request(
        requirement: Prerequisite,
    ) {
        when {
            requirement is Prerequisite.Permission.Location ->
                onRequestLocationPermission(requirement, Build.VERSION_CODES.M)

            requirement is Prerequisite.Permission.Bluetooth ->
                onRequestLocationPermission(requirement, Build.VERSION_CODES.S)

            requirement is Prerequisite.SystemFeature -> onRequestSystemFeature(requirement)
            requirement is Prerequisite.Authentication -> {
                // A pinned app gets the unpin dialog instead of authentication; the requirement is
                // retried only after the list is re-evaluated following keyguard dismissal.
                if (isAppPinned()) {
                    onRequestUnpin()
                } else when (requirement) {
                    is Prerequisite.Authentication.Granted -> {
                        // Hidden to stop repeated taps while login runs; loginFailed and
                        // networkErrorDialog make it visible again.
                        button.isGone = true
                        onRequestAuthentication(requirement.scope)
                    }

                    is Prerequisite.Authentication.Elevated ->
                        onRequestAuthenticationElevation(requirement.scope)
                }
            }
        }
    }

    private fun onRequestLocationPermission(permission: Prerequisite.Permission, fromApi: Int) {
        if (Build.VERSION.SDK_INT < fromApi) return

        // When isDeniedBefore is true the app's details settings page is opened instead of the
        // permission request, and the launcher callback re-evaluates on return.
        val isPermanentlyDenied = viewModel.isDeniedBefore(permission)

        if (!isPermanentlyDenied) {
            // identifier is the array of permission names handed to RequestMultiplePermissions;
            // the result map reaches onRequestPermissionResult.
            permissionLauncher.launch(permission.identifier)
        } else {
            if (isAppPinned()) {
                onRequestUnpin()
            } else {
                val myAppSettings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.fromParts("package", requireContext().packageName, null)
                }
                systemFeatureLauncher.launch(myAppSettings)
            }
        }
    }

    private fun onRequestUnpin() {
        // Registered before the dialog is shown so the dialog's result reaches this fragment.
        prepareFragmentResultListener()

        val dialog =
            OttoDialogComponent
                .Builder(requireContext())
                .icon(SdkResources.drawable.otto_icon_circles_warning_filled_m)
                .iconTint(ContextCompat.getColor(requireContext(), SdkResources.color.iconDefault))
                .title(SdkResources.string.permission_unpin_rationale_title)
                .footerText(if (isDeviceSecure()) SdkResources.string.permission_unpin_rationale_pin_set_desc else SdkResources.string.permission_unpin_rationale_pin_unset_desc)
                .primaryCTA(SdkResources.string.permission_unpin_rationale_button)
                .secondaryCTA(android.R.string.cancel)
                .requestKey(UNPIN_DIALOG_REQUEST_KEY)
                .build()
        dialog.show(childFragmentManager, UNPIN_DIALOG_TAG)
    }

    /**
     * The listener handles one result and then removes itself; any outcome other than the primary
     * CTA, such as cancel, just clears it without unpinning.
     */
    private fun prepareFragmentResultListener() {
        childFragmentManager.setFragmentResultListener(
            UNPIN_DIALOG_REQUEST_KEY,
            this
        ) { _, bundle ->
            val result = bundle.getString("BUNDLE_KEY_CTA_CLICKED")
            if (result == "BUNDLE_KEY_RESULT_PRIMARY_CTA_CLICKED") {
                onAppUnpinEvent()
            }
            childFragmentManager.clearFragmentResultListener(UNPIN_DIALOG_REQUEST_KEY)
        }
    }

    private fun onAppUnpinEvent() {
        // Ends pinning first, then asks to dismiss the keyguard; all three callback outcomes
        // re-evaluate, so the screen refreshes whether or not the user unlocked.
        requireActivity().stopLockTask()
        tryDismissKeyguard()
    }

    private fun tryDismissKeyguard() {
        requestKeyguardManager()?.requestDismissKeyguard(
            requireActivity(),
            object : KeyguardManager.KeyguardDismissCallback() {
                override fun onDismissCancelled() {
                    viewModel.updatePrerequisites()
                }

                override fun onDismissError() {
                    viewModel.updatePrerequisites()
                }

                override fun onDismissSucceeded() {
                    viewModel.updatePrerequisites()
                }
            }
        )
    }

    private fun onRequestPermissionResult(result: Map<String, Boolean>) {
        viewModel.saveRequestPermissionResult(result)
    }

    private fun elevateFailed() {
        debug("Auth elevation <- authenticationTrigger: failed")
    }

    private fun loginFailed() {
        debug("Auth login <- authenticationTrigger: failed")
        // Restores the button hidden when a Granted login started, so the user can retry.
        button.isVisible = true
    }

    /**
     * Shows the network error dialog only while a context is available and the state is not saved yet.
     */
    private fun networkErrorDialog() {
        when {
            // Showing a DialogFragment after state is saved throws IllegalStateException, hence
            // the isStateSaved check; without a context the call does nothing.
            context != null && !childFragmentManager.isStateSaved -> {
                val networkDialog = OttoDialogComponent.Builder(requireContext())
                    .title(SdkResources.string.network_error_title)
                    .footerText(SdkResources.string.network_error_description)
                    .primaryCTA(SdkResources.string.network_error_ok_button)
                    .outsideClickEnabled(true).build()
                networkDialog.show(childFragmentManager, NETWORK_ERROR_DIALOG_TAG)
                button.isVisible = true
            }
        }
    }

    /**
     * A true result re-evaluates the list, false or a non-IO failure counts as failed login, and
     * an IOException shows the network error dialog instead.
     */
    private fun onRequestAuthentication(scope: Scope?) {
        debug("Auth login -> authenticationTrigger")
        authenticationTrigger.login(requireActivity()) {
            debug("Auth login <- authenticationTrigger: ${it.getOrNull()}")
            it.onSuccess {
                if (it) viewModel.updatePrerequisites() else loginFailed()
            }.onFailure { error ->
                if (error is IOException) {
                    networkErrorDialog()
                } else {
                    loginFailed()
                }
            }
        }
    }

    /**
     * Same result handling as login, except that failure only logs, since the button was not
     * hidden for elevation.
     */
    private fun onRequestAuthenticationElevation(scope: Scope) {
        debug("Auth elevation -> authenticationTrigger")
        authenticationTrigger.elevate(requireActivity(), scope) {
            debug("Auth elevation <- authenticationTrigger: ${it.getOrNull()}")
            it.onSuccess {
                if (it) viewModel.updatePrerequisites() else elevateFailed()
            }.onFailure { error ->
                if (error is IOException) {
                    networkErrorDialog()
                } else {
                    elevateFailed()
                }
            }
        }
    }

    private fun setResult(code: Int) {
        val bundle = Bundle().apply { putInt(RESULT_EXTRA_CODE, code) }
        // When no parent fragment manager is available the result is dropped.
        parentFragmentManagerOrNull?.setFragmentResult(RESULT_TAG, bundle)
    }

    /**
     * Waits 400 ms so a fast first emission never flashes the spinner; the coroutine is tied to
     * the view lifecycle and is cancelled with the view.
     */
    private fun showLoadingViewWithDelay() {
        viewLifecycleOwner.lifecycleScope.launch {
            delay(400)
            // The spinner appears only if content has not been shown during the delay.
            if (!isDetached && requirementsLayout.isGone) {
                loadingView.isVisible = true

                // Kept in a field so onDestroyView can stop the animation.
                progressDrawable = CircularProgressDrawable(requireContext()).apply {
                    strokeWidth = resources.getDimension(SdkResources.dimen.loading_stroke_width)
                    setColorSchemeColors(
                        ResourcesCompat.getColor(
                            resources,
                            SdkResources.color.progressIndicator,
                            null,
                        )
                    )
                    start()
                }
                loadingView.setImageDrawable(progressDrawable)
            }
        }
    }
}
