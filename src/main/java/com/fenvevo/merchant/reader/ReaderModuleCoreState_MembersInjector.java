/*
 * Static setters, one per @Inject field of ReaderModuleCoreState, that a component's inject method
 * can call to fill those fields. They write the fields directly, which works only because the
 * fields are package-private and this class is in the same package. Making one of those fields
 * private would stop this class compiling.
 */
package com.fenvevo.merchant.reader;

import com.fenvevo.base.common.config.ConfigProvider;
import com.fenvevo.base.common.environment.EnvironmentHandler;
import com.fenvevo.merchant.reader.cardreader.ReaderCoreManager;
import com.fenvevo.merchant.reader.plugandplay.UsbPlugAndPlay;
import com.fenvevo.merchant.reader.util.LogoutReaderUtils;

/**
 * Sets the injected fields of {@link ReaderModuleCoreState}, as the Dagger generator would.
 */
public final class ReaderModuleCoreState_MembersInjector {

    /**
     * Private so that the class only holds static methods and is never instantiated.
     */
    private ReaderModuleCoreState_MembersInjector() {
    }

    /**
     * Each setter stores the value as given, with no null check.
     */
    public static void injectMConfigProvider(ReaderModuleCoreState instance, ConfigProvider configProvider) {
        instance.mConfigProvider = configProvider;
    }

    public static void injectMReaderCoreManager(ReaderModuleCoreState instance, ReaderCoreManager readerCoreManager) {
        instance.mReaderCoreManager = readerCoreManager;
    }

    public static void injectMLogoutReaderUtilsProvider(ReaderModuleCoreState instance, LogoutReaderUtils logoutReaderUtils) {
        instance.mLogoutReaderUtilsProvider = logoutReaderUtils;
    }

    public static void injectMEnvironmentHandler(ReaderModuleCoreState instance, EnvironmentHandler environmentHandler) {
        instance.mEnvironmentHandler = environmentHandler;
    }

    public static void injectMUsbPlugAndPlay(ReaderModuleCoreState instance, UsbPlugAndPlay usbPlugAndPlay) {
        instance.mUsbPlugAndPlay = usbPlugAndPlay;
    }
}
