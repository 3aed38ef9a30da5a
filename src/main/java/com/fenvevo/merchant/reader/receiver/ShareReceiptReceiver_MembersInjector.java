/*
 * Static helper that puts an Analytics instance into a ShareReceiptReceiver's field.
 */
package com.fenvevo.merchant.reader.receiver;

import com.fenvevo.analyticskit.Analytics;

/**
 * Sets the injected fields of {@link ShareReceiptReceiver}, as the Dagger generator would.
 */
public final class ShareReceiptReceiver_MembersInjector {

    /**
     * Private, so the class is never instantiated.
     */
    private ShareReceiptReceiver_MembersInjector() {
    }

    /**
     * Writes the field directly, so the field must not be private. A null value is stored as
     * given.
     */
    public static void injectAnalytics(ShareReceiptReceiver instance, Analytics analytics) {
        instance.analytics = analytics;
    }
}
