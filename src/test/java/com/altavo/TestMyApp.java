/*
 * Prepares the test application before MyApp's own start: a fallback handler for uncaught
 * exceptions, a fresh payments test backend, and a sign-in URL that points at it.
 */
package com.altavo;

import com.torlatro.sdk.TestBackend;

/**
 * The application under Robolectric (found by its name, Test + MyApp): MyApp, on a JVM that, unlike Android's
 * runtime, has no default handler of uncaught exceptions. Crashlytics ends the process when it finds none; here
 * the exception is printed, as Android's handler logs it. Robolectric's bindService hands Firebase Sessions no
 * binder, and its messenger then fails on a background thread. Each test's application starts the payments SDK
 * anew, as a process would, signing in at the sign-in server's stand-in of the tests' backend.
 */
public class TestMyApp extends MyApp {
    @Override
    public void onCreate() {
        // Set only when no handler exists, so one installed earlier is kept.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> error.printStackTrace());
        }
        TestBackend.INSTANCE.reset();
        // Comes first because the next line writes a login string through AppUtils.
        AppUtils.init(this);
        AppUtils.setLoginString("SIGNINURL", TestBackend.INSTANCE.getBase() + "/");
        super.onCreate();
    }
}
