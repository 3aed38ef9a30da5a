/*
 * Shows a web page in a WebView with a toolbar, pull-to-refresh and back and forward menu items.
 * newInstance puts the URI string in the arguments. onViewCreated sets up the app bar, the WebView
 * settings and the refresh listener, then loads that URI. The swipe-refresh indicator also serves
 * as the loading spinner: it is turned on before each load or reload and off when a page finishes
 * or fails. When a finished page has history, the options menu is invalidated so
 * onPrepareOptionsMenu shows only the navigation items the WebView can use.
 */
package com.fenvevo.merchant.reader.webview

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.fenvevo.merchant.reader.R as ReaderResourceIds
import com.fenvevo.merchant.reader.databinding.SumupFragmentReaderWebViewBinding
import com.fenvevo.merchant.reader.monitoring.reader.ReaderObservabilityAdapterApi
import javax.inject.Inject
import kotlin.jvm.JvmStatic
import com.fenvevo.merchant.reader.R.drawable as Drawables

class ReaderWebViewFragment : Hilt_ReaderWebViewFragment() {

    /**
     * This is non-null only between onCreateView and onDestroyView; reading binding outside that
     * window throws.
     */
    private var _binding: SumupFragmentReaderWebViewBinding? = null
    private val binding get() = _binding!!

    @Inject
    lateinit var observabilityAdapter: ReaderObservabilityAdapterApi

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): LinearLayout {
        return SumupFragmentReaderWebViewBinding.inflate(inflater, container, false)
            .also { _binding = it }
            .root
    }

    private fun initAppBar() {
        // requireActivity throws IllegalStateException when the fragment is detached, and that
        // case is logged instead of crashing. setHasOptionsMenu is needed for the menu callbacks
        // below to run.
        try {
            (requireActivity() as AppCompatActivity).apply {
                setSupportActionBar(binding.toolbar)
                supportActionBar?.apply {
                    setDisplayHomeAsUpEnabled(true)
                    setDisplayShowHomeEnabled(true)
                    setHomeAsUpIndicator(Drawables.sumup_ic_arrow_back_black_24dp)
                }
                setHasOptionsMenu(true)
            }
        } catch (exception: IllegalStateException) {
            observabilityAdapter.logException("initAppBar() called: Fragment $this not attached to an activity!")
        }
    }

    private fun initListeners() {
        // Pull-to-refresh reloads the current page rather than the URI passed in.
        binding.swipeRefreshLayout.setOnRefreshListener { reloadWebView() }
    }

    private fun initUI() {
        initAppBar()
        initWebView()
        initListeners()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() = with(binding) {
        // enable JavaScript
        webViewCustom.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            cacheMode = WebSettings.LOAD_DEFAULT
            // This replaces the whole default user agent string rather than adding to it.
            userAgentString = "AndroidWebView"
        }

        webViewCustom.webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView?, url: String?) {
                // view may be null; the title and menu updates are then skipped, but the spinner
                // is still stopped.
                view?.also {
                    binding.toolbar.title = it.title
                    updateBackForwardNavigation(it)
                }
                showProgress(false)
                super.onPageFinished(view, url)
            }

            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                // The dialog's retry button calls reloadWebView, which restarts the spinner.
                showErrorMessageDialog(ReaderResourceIds.string.sumup_error_io)
                showProgress(false)
            }
        }
    }

    private fun loadWebPage(uri: String) {
        // The spinner is set before loadUrl so it shows until onPageFinished or onReceivedError
        // clears it.
        showProgress(true)
        binding.webViewCustom.loadUrl(uri)
    }

    private fun reloadWebView() {
        showProgress(true)
        binding.webViewCustom.reload()
    }

    private fun showErrorMessageDialog(messageId: Int) {
        AlertDialog.Builder(requireContext()).apply {
            setPositiveButton(ReaderResourceIds.string.sumup_btn_retry) { _, _ -> reloadWebView() }
            setTitle(ReaderResourceIds.string.sumup_error)
            setMessage(messageId)
            setCancelable(true)
            show()
        }
    }

    private fun showProgress(show: Boolean) {
        binding.swipeRefreshLayout.isRefreshing = show
    }

    private fun updateBackForwardNavigation(view: WebView) {
        // The menu is invalidated only when some history exists; invalidating makes
        // onPrepareOptionsMenu recompute which items are visible.
        if (view.canGoForward() || view.canGoBack()) {
            try {
                requireActivity().invalidateOptionsMenu()
            } catch (exception: IllegalStateException) {
                observabilityAdapter.logException("updateBackForwardNavigation: Fragment $this not attached to an activity!")
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(ReaderResourceIds.menu.menu_webview_options, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onDestroyView() {
        // The WebView is destroyed while binding can still reach it; once _binding is nulled it
        // could not be.
        binding.webViewCustom.destroy()
        _binding = null
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            ReaderResourceIds.id.menu_refresh -> reloadWebView()
            ReaderResourceIds.id.menu_back_nav -> {
                // The can-go checks turn goBack and goForward into no-ops when there is no history
                // in that direction.
                if (binding.webViewCustom.canGoBack()) {
                    binding.webViewCustom.goBack()
                }
            }
            ReaderResourceIds.id.menu_forward_nav ->
                if (binding.webViewCustom.canGoForward()) {
                    binding.webViewCustom.goForward()
                }
        }
        // The result comes from the superclass, so handled items are not reported as consumed
        // here.
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val backNavItem = menu.findItem(ReaderResourceIds.id.menu_back_nav)
        val forwardNavItem = menu.findItem(ReaderResourceIds.id.menu_forward_nav)
        // For example, on the first page with no history both items are hidden; after following
        // one link, only back is shown.
        backNavItem.isVisible = binding.webViewCustom.canGoBack()
        forwardNavItem.isVisible = binding.webViewCustom.canGoForward()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
        // The cast assumes the fragment was built by newInstance, which always stores the string
        // under this key.
        loadWebPage(arguments?.get(KEY_WEB_VIEW_URI) as String)
    }

    companion object {

        const val KEY_WEB_VIEW_URI = "key_web_view_uri"

        @JvmStatic
        fun newInstance(uri: Uri): ReaderWebViewFragment {
            return ReaderWebViewFragment().apply {
                val args = Bundle()
                args.putString(KEY_WEB_VIEW_URI, uri.toString())
                arguments = args
            }
        }
    }
}
