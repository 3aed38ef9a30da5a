/*
 * Shows a pairing screen when a USB card reader is attached or a direct-pair candidate appears,
 * then either finishes or forwards the user. onCreate starts a coroutine that resolves a
 * ReaderConnection, builds the view model around it, and collects its directPairUriState. The view
 * model reaches SDK state only through callbacks into this activity for the active transaction,
 * the paired readers and whether a reader is busy. Failed finishes, AlreadyPaired plays the tick
 * animation, and Successful builds an https direct-pair link and routes it into the SDK or into
 * this app.
 */
package com.torlatro.sdk.feature.cardreader.ui.readers.usb

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.viewModelFactory

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import com.google.android.material.progressindicator.CircularProgressIndicator
import com.torlatro.sdk.TorlatroSDK
import com.torlatro.sdk.commons.state.StateObserver
import com.torlatro.sdk.commons.util.Log
import com.torlatro.sdk.extensions.enableEdgeToEdgeScreenInsets
import com.torlatro.sdk.feature.cardreader.payment.Transaction
import com.torlatro.sdk.feature.cardreader.readers.CardReaderState
import com.torlatro.sdk.feature.cardreader.readers.core.CardReaderInfo
import com.torlatro.sdk.feature.cardreader.readers.manager.ReadersManager
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.ConnectedReaderInfoProvider
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.createUnpairedConnectedReadersRepository
import com.torlatro.sdk.feature.cardreader.readers.vendors.datecs.transport.readerwriter.ReaderConnection
import com.torlatro.sdk.feature.cardreader.ui.CardReaderAction
import com.torlatro.sdk.feature.cardreader.ui.CardReaderFeature
import com.torlatro.sdk.feature.cardreader.ui.R
import com.torlatro.sdk.feature.cardreader.usb.UsbDeviceAttachedActivity
import com.torlatro.sdk.features.ActionUtils

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

internal open class ReaderUsbDeviceAttachedActivity : UsbDeviceAttachedActivity() {
    private val logger = Log.get("ReaderUsbDeviceAttachedActivity")

    /**
     * Lazy lookups must not run before setContentView in onCreate. NONE is used because these
     * views are only touched from main-thread code: click listeners, lifecycleScope coroutines and
     * the state collector.
     */
    private val pairingProgressIndicator: CircularProgressIndicator by lazy(LazyThreadSafetyMode.NONE) {
        findViewById(R.id.pairingProgressIndicator)
    }
    private val statusTextView: TextView by lazy(LazyThreadSafetyMode.NONE) {
        findViewById(R.id.statusTextView)
    }
    private val approvedAnimImageView: ImageView by lazy(LazyThreadSafetyMode.NONE) {
        findViewById(R.id.approvedAnimImageView)
    }
    private val crossImageView: ImageView by lazy(LazyThreadSafetyMode.NONE) {
        findViewById(R.id.crossImageView)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reader_usb_device_attached)

        findViewById<View>(R.id.usb_activity_container).enableEdgeToEdgeScreenInsets()

        lifecycleScope.launch {
            // Without a connection the view model is never built, so the screen closes before any
            // pairing state is shown.
            val connection = resolveReaderConnection() ?: run {
                logger.e("Cannot resolve reader with connection")
                finish()
                return@launch
            }
            // The factory is only consulted when the activity's ViewModelStore holds no instance
            // yet. After a configuration change the existing model keeps the connection it was
            // first built with.
            val viewModel: ReaderUsbDeviceAttachedViewModel by viewModels { getViewModelFactory(connection) }
            handleDirectPairUriState(viewModel)
        }

        // The cross button lets the user close the screen at any point, including while pairing is
        // still being fetched.
        crossImageView.setOnClickListener {
            finish()
        }
    }

    /**
     * Method references are passed instead of values, so the view model reads transaction and
     * reader state when it asks, not when it is created.
     */
    private fun getViewModelFactory(readerConnection: ReaderConnection): ViewModelProvider.Factory {
        return viewModelFactory {
            addInitializer(ReaderUsbDeviceAttachedViewModel::class) {
                ReaderUsbDeviceAttachedViewModel(
                    readerConnection = readerConnection,
                    getActiveTransaction = ::getActiveTransaction,
                    hasActiveReader = ::hasActiveReader,
                    getPairedReaders = ::getPairedReaders,
                )
            }
        }
    }

    private fun getActiveTransaction(): Transaction? =
        try {
            // Only the first active transaction is used. Any RuntimeException while reading the
            // configured manager is treated as having no transaction.
            CardReaderFeature.Configuration.transactionsManager.activeTransactions.value.firstOrNull()
        } catch (e: RuntimeException) {
            null
        }

    @SuppressWarnings("detekt:SwallowedException")
    private suspend fun getPairedReaders(): List<CardReaderInfo> =
        withTimeoutOrNull(3_000L) {
            try {
                val readersManagerState = CardReaderFeature.Configuration.readersManagerState

                suspendCancellableCoroutine { cont ->
                    val observer = object : StateObserver<ReadersManager.State> {
                        override fun onNext(state: ReadersManager.State) {
                            // Wait until the readers manager has finished loading
                            if (state is ReadersManager.State.Initial) return
                            if (state is ReadersManager.State.Loading) return

                            // Removing the observer before resuming makes sure the continuation is
                            // resumed only once, even if more states arrive later.
                            readersManagerState.removeObserver(this)
                            // Any settled state other than HasReaders counts as no readers. For
                            // example, HasReaders holding two reader states yields their two
                            // infos.
                            val readers = (state as? ReadersManager.State.HasReaders)?.readers?.map { it.info }.orEmpty()
                            cont.resume(readers)
                        }
                    }
                    readersManagerState.addObserver(observer)
                }
            } catch (e: RuntimeException) {
                emptyList()
            }
        } ?: emptyList()

    @SuppressWarnings("detekt:SwallowedException")
    private suspend fun hasActiveReader(): Boolean =
        try {
            val readersManagerState = CardReaderFeature.Configuration.readersManagerState

            suspendCancellableCoroutine { cont ->
                val observer = object : StateObserver<ReadersManager.State> {
                    override fun onNext(state: ReadersManager.State) {
                        // Unlike getPairedReaders, this answers from the first state it receives,
                        // even Initial or Loading, which then count as no readers. There is no
                        // timeout here.
                        readersManagerState.removeObserver(this)
                        val readers = (state as? ReadersManager.State.HasReaders)?.readers.orEmpty()
                        // True only if at least one reader is Connected and reports an active
                        // transaction. Disconnected readers never count.
                        val hasActiveTransactionReaders = readers.any { readerState ->
                            readerState is CardReaderState.Connected &&
                                readerState.hasActiveTransaction
                        }
                        cont.resume(hasActiveTransactionReaders)
                    }
                }
                readersManagerState.addObserver(observer)
            }
        } catch (e: RuntimeException) {
            false
        }

    private suspend fun resolveReaderConnection(): ReaderConnection? {
        val connectedReaderInfoProvider = ConnectedReaderInfoProvider.create(this)
        val usbDevice = attachedUsbDevice
        val unpairedConnectedReadersRepository = createUnpairedConnectedReadersRepository(this)

        // With no attached device, it waits up to 5 seconds for the first direct-pair candidate. A
        // missing repository or a timeout both give null.
        val connection = if (usbDevice == null) {
            withTimeoutOrNull(5_000L) {
                unpairedConnectedReadersRepository?.directPairCandidates?.first()
            }
        } else {
            connectedReaderInfoProvider.findReaderWithConnectionByDevice(usbDevice)
        }

        // The result is passed as it is, including null when nothing was resolved.
        unpairedConnectedReadersRepository?.markDirectPairAsHandled(connection)

        return connection
    }

    private fun handleDirectPairUriState(model: ReaderUsbDeviceAttachedViewModel) {
        // Collection is tied to lifecycleScope, so it stops when the activity is destroyed.
        // Fetching deliberately leaves the spinner showing.
        model.directPairUriState.onEach { uriResult ->
            when (uriResult) {
                is DirectPairUriState.Fetching -> Unit
                is DirectPairUriState.Failed -> {
                    finish()
                }
                is DirectPairUriState.AlreadyPaired -> {
                    showReaderConnected()
                }

                is DirectPairUriState.Successful -> {
                    handleDirectPairSuccess(uriResult)
                }
            }
        }.launchIn(lifecycleScope)
    }

    private fun handleDirectPairSuccess(state: DirectPairUriState.Successful) {
        val uriHost = getString(R.string.app_link_direct_pair_http_host)
        val baseUri = getString(R.string.app_link_direct_pair_http_path)
        // Every slash is stripped, not only the leading one. For example, "/pair" becomes "pair",
        // so appendPath adds it as a single segment.
        val baseParsedUri = if (baseUri.startsWith("/")) baseUri.replace("/", "") else baseUri
        val uriBuilder = Uri.Builder()
            .scheme("https")
            .authority(uriHost)
            .appendPath(baseParsedUri)

        // Query parameters are appended in list order, and repeated keys are kept as separate
        // parameters.
        state.queryParams.forEach { uriBuilder.appendQueryParameter(it.first, it.second) }
        val uri = uriBuilder.build()

        logger.d("Uri is $uri")

        // When the SDK is initialized, the link is handled inside the SDK and the screen closes at
        // once without the success animation.
        if (TorlatroSDK.isInitialized) {
            if (state.activeTransaction != null) {
                state.activeTransaction?.action(Transaction.Action.DirectPair(uri.toString()))
            } else {
                ActionUtils.show(
                    CardReaderAction.DirectPair(uri),
                    this,
                ).apply {
                    // Assigning flags replaces any flags set by ActionUtils.show, leaving only
                    // CLEAR_TOP.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                }.also {
                    startActivity(it)
                }
            }
            finish()
        } else {
            // setPackage limits resolution to activities in this app, so the link never opens in a
            // browser or another app.
            val intent = Intent(Intent.ACTION_VIEW, uri)
                .setPackage(packageName)
            // If no activity in this app handles the link, the screen simply finishes without
            // showing success.
            val activity = intent.resolveActivity(packageManager)
            if (activity != null) {
                showReaderConnected(intent)
            } else {
                finish()
            }
        }
    }

    private fun showReaderConnected(nextIntent: Intent? = null) {
        // The !! throws if the animated drawable cannot be inflated.
        val approvedAnim = AnimatedVectorDrawableCompat.create(this, R.drawable.payment_reader_tick_animated)!!

        pairingProgressIndicator.visibility = View.INVISIBLE

        approvedAnimImageView.setImageDrawable(approvedAnim)
        approvedAnimImageView.visibility = View.VISIBLE

        statusTextView.text = getString(R.string.pairing_bonding_success_title)

        // The success state stays up for 3 seconds before the next intent starts. If the scope is
        // cancelled first, nextIntent is never started, and the finally block still stops the
        // animation.
        lifecycleScope.launch {
            try {
                approvedAnim.start()
                delay(3_000L)
                nextIntent?.let { startActivity(it) }
                finish()
            } finally {
                approvedAnim.stop()
            }
        }
    }

    companion object {
        /**
         * Builds an explicit intent for this activity with no extras.
         */
        fun newIntent(context: Context): Intent =
            Intent(context, ReaderUsbDeviceAttachedActivity::class.java)
    }
}
