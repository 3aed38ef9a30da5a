/*
 * Caches one connectivity answer taken from ConnectivityManager so repeated checks don't query the
 * system each time.
 */
package com.altavo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/**
 * The device's network state, as the login and the server replies ask for it. The answer is kept
 * until reset() after a failed server reply asks the system again.
 */
public class DeviceStateHelper {
    private final Context context;
    /**
     * Null means not asked yet; the boxed Boolean gives the cache a third state besides true and
     * false.
     */
    private Boolean networkAvailable;

    public DeviceStateHelper(Context context) {
        // The application context is kept so the helper holds no activity alive.
        this.context = context.getApplicationContext();
    }

    /** True when the active network reaches the internet. */
    public boolean isNetworkAvailable() {
        if (networkAvailable == null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // No manager or no active network leaves capabilities null, which counts as no
            // network.
            NetworkCapabilities capabilities = manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
            networkAvailable = capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        // Auto-unboxing here always sees a value, as the block above fills a null cache.
        return networkAvailable;
    }

    /** Forgets the kept answer, so the next question asks the system again. */
    public void reset() {
        networkAvailable = null;
    }
}
