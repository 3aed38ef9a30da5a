/*
 * Keeps one process-wide instance that, after init, owns the module's injected services and a USB
 * broadcast receiver. init takes the application context, sets up utilities and the SDK dependency
 * graph, injects this object's fields, and then registers the receiver for attach and detach
 * broadcasts. Attached devices that isSolo accepts start a USB connection, and detached ones are
 * handled as disconnections. logout and the injected fields need init to have run first, and
 * SumUpAPI checks isInitialized before using them.
 */
package com.fenvevo.merchant.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import androidx.core.content.ContextCompat;

import com.fenvevo.base.common.config.ConfigProvider;
import com.fenvevo.base.common.environment.EnvironmentHandler;
import com.fenvevo.merchant.reader.cardreader.ReaderCoreManager;
import com.fenvevo.merchant.reader.di.dagger.DaggerHandler;
import com.fenvevo.merchant.reader.plugandplay.UsbPlugAndPlay;
import com.fenvevo.merchant.reader.util.LogoutReaderUtils;
import com.fenvevo.merchant.reader.util.Utils;

import javax.inject.Inject;

/**
 * The state of the reader module in the host app: started once ({@link #init}) with its own
 * (SDK flavour) component, it connects a Solo reader plugged in over USB and ends the reader's
 * session on logout.
 */
public class ReaderModuleCoreState {

    /**
     * Created lazily by Instance and never cleared.
     */
    private static ReaderModuleCoreState sInstance;

    @Inject
    ConfigProvider mConfigProvider;

    @Inject
    ReaderCoreManager mReaderCoreManager;

    @Inject
    LogoutReaderUtils mLogoutReaderUtilsProvider;

    @Inject
    EnvironmentHandler mEnvironmentHandler;

    @Inject
    UsbPlugAndPlay mUsbPlugAndPlay;

    /**
     * The application context of the last completed init, and null means the module is not
     * started. It is set only at the end of init, so isInitialized turns true only once injection
     * and registration are done.
     */
    private Context mAppContext;

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The device extra names the USB device that came or went. Broadcasts without it are
            // ignored, as are broadcasts that arrive while mUsbPlugAndPlay is still unset before
            // injection.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null || mUsbPlugAndPlay == null || !mUsbPlugAndPlay.isSolo(device)) {
                return;
            }
            // Only attach and detach are registered, so any other action that reaches this branch
            // is a detach.
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                mUsbPlugAndPlay.startSoloUsbConnection(device);
            } else {
                mUsbPlugAndPlay.handleSoloUsbDisconnection(device);
            }
        }
    };

    /**
     * Synchronized so that two threads asking at once still get the same instance.
     */
    public static synchronized ReaderModuleCoreState Instance() {
        if (sInstance == null) {
            sInstance = new ReaderModuleCoreState();
        }
        return sInstance;
    }

    /** No debugging proxy is set up in this program. */
    public static boolean isProxyMode() {
        return false;
    }

    /** Starts the module for the application of {@code context}; later calls do nothing. */
    public synchronized void init(Context context) {
        // Every context of one app shares the same application context object, so repeat calls
        // from different activities return early here.
        Context appContext = context.getApplicationContext();
        if (appContext == mAppContext) {
            return;
        }
        Utils.init(appContext);
        // The component must exist before inject on the next line reads it.
        DaggerHandler.INSTANCE.createDaggerForSDK(appContext);
        DaggerHandler.INSTANCE.getReaderComponent().inject(this);
        IntentFilter usbFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The receiver is registered after injection, so a broadcast does not find the services
        // unset once init is under way.
        ContextCompat.registerReceiver(appContext, mUsbReceiver, usbFilter, ContextCompat.RECEIVER_EXPORTED);
        mAppContext = appContext;
    }

    public synchronized boolean isInitialized() {
        return mAppContext != null;
    }

    /**
     * False before init, while the config provider is still null.
     */
    public boolean isSDK() {
        return mConfigProvider != null && mConfigProvider.isSdk();
    }

    /** Ends the merchant's session in the module and clears the reader and order state. */
    public void logout() {
        mLogoutReaderUtilsProvider.logout();
        mLogoutReaderUtilsProvider.clearState();
    }
}
