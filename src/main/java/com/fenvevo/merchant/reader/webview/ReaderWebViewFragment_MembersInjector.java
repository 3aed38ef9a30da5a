/*
 * Static-only holder that writes the observability adapter straight into the fragment's field, so
 * that field must be reachable from this package.
 */
package com.fenvevo.merchant.reader.webview;

import com.fenvevo.merchant.reader.monitoring.reader.ReaderObservabilityAdapterApi;

/**
 * Sets the injected fields of {@link ReaderWebViewFragment}, as the Dagger generator would.
 */
public final class ReaderWebViewFragment_MembersInjector {

    private ReaderWebViewFragment_MembersInjector() {
    }

    public static void injectObservabilityAdapter(ReaderWebViewFragment instance, ReaderObservabilityAdapterApi observabilityAdapter) {
        instance.observabilityAdapter = observabilityAdapter;
    }
}
