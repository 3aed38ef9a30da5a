/*
 * Starts the app's libraries in a fixed order and tracks activities through its own lifecycle
 * callbacks. currentActivity follows creation and resumption and is cleared when that activity is
 * destroyed; startedActivities counts starts against stops so foreground and background can be
 * told apart. All state is static, so the helpers work from anywhere once onCreate has run.
 */
package com.altavo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.fenvevo.merchant.reader.ReaderModuleCoreState;
import com.google.firebase.FirebaseApp;
import com.torlatro.sdk.AuthConfig;
import com.torlatro.sdk.Configuration;
import com.torlatro.sdk.LogConfig;
import com.torlatro.sdk.TorlatroSDK;
import com.zalsavel.android.auth.BackendEnvironment;
import com.zalsavel.android.auth.model.ServiceUrls;
import com.zalsavel.android.net.HttpUrl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The application: holds the app context, the activity in front and whether any of the app's
 * screens is started (foreground) at all.
 */
public class MyApp extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Set in onCreate; getAppContext throws NullPointerException until then.
     */
    private static MyApp instance;
    private static Activity currentActivity;
    /**
     * Started minus stopped activities, never below zero.
     */
    private static int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Static fields live as long as the process, so they are reset to a known start here.
        currentActivity = null;
        startedActivities = 0;
        // Registered before any activity exists, so the first activity's callbacks are counted.
        registerActivityLifecycleCallbacks(this);
        // What Firebase's init provider does in a merged manifest, from values/google_services.xml.
        FirebaseApp.initializeApp(this);
        // AppUtils.init must precede initPaymentsSdk, which reads a login value through AppUtils.
        AppUtils.init(this);
        ReaderModuleCoreState.Instance().init(this);
        initPaymentsSdk();
    }

    /**
     * The payments SDK, once, as its host example in the README: the app's client id and the redirect
     * to the manifest's OAuthActivity; its sign-in server at the login detail SIGNINURL, else
     * {@code @string/sign_in_url}.
     */
    private void initPaymentsSdk() {
        AuthConfig auth = new AuthConfig();
        auth.setClientId(getString(R.string.sdk_client_id));
        auth.setRedirectUrl(getString(R.string.sdk_redirect_url));
        String signIn = AppUtils.getLoginString("SIGNINURL");
        // An empty login value counts as unset and falls back to the resource.
        if (signIn.isEmpty()) signIn = getString(R.string.sign_in_url);
        Map<String, ServiceUrls> urls = new HashMap<>();
        // The suffixes are appended as they are, so the base must end with a slash for both paths
        // to land under it.
        urls.put("OAUTH2_SERVICE", ServiceUrls.Companion.create(Collections.singletonList(HttpUrl.Companion.parse(signIn + "oauth"))));
        urls.put("API", ServiceUrls.Companion.create(Collections.singletonList(HttpUrl.Companion.parse(signIn + "api/"))));
        Configuration sdk = Configuration.build(this, auth, new LogConfig());
        // The environment takes the same client id and the two service URL lists built above.
        sdk.setEnvironment(new BackendEnvironment(auth.getClientId(), urls));
        TorlatroSDK.init(sdk);
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /** The context to show dialogs in: the activity in front, else the app context. */
    public static Context getCurrentContext() {
        // Falls back whenever no activity is current, e.g. before the first is created or after
        // the current one is destroyed.
        return currentActivity != null ? currentActivity : getAppContext();
    }

    /** The activity that was last resumed, or null once it is destroyed. */
    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /** True when none of the app's activities is started. */
    public static boolean isAppInBackground() {
        return startedActivities == 0;
    }

    /**
     * Drops what can be rebuilt on demand: the parsed language labels. Level is one of
     * ComponentCallbacks2's TRIM_MEMORY_* values, as in onTrimMemory.
     */
    public static void releaseMemory(int level) {
        // Does nothing before onCreate has set the instance.
        if (instance != null) instance.onTrimMemory(level);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Both cache fields are cleared together so neither keeps a value the other has lost.
        AppUtils.settingsCache = null;
        AppUtils.cachedSettingsText = "";
        // Only a hint to the runtime; a collection is not guaranteed.
        System.gc();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Set on creation too, so a starting activity is current even before its onResume.
        currentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count at zero should a stop ever arrive without its start.
        if (startedActivities > 0) startedActivities--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Only the current activity clears the field, so destroying an older one leaves the front
        // activity in place.
        if (currentActivity == activity) currentActivity = null;
    }
}
