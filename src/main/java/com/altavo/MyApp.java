package com.altavo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.fenvevo.merchant.reader.ReaderModuleCoreState;
import com.google.firebase.FirebaseApp;

/**
 * The application: holds the app context, the activity in front and whether any of the app's
 * screens is started (foreground) at all.
 */
public class MyApp extends Application implements Application.ActivityLifecycleCallbacks {

    private static MyApp instance;
    private static Activity currentActivity;
    private static int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        currentActivity = null;
        startedActivities = 0;
        registerActivityLifecycleCallbacks(this);
        // What Firebase's init provider does in a merged manifest, from values/google_services.xml.
        FirebaseApp.initializeApp(this);
        AppUtils.init(this);
        ReaderModuleCoreState.Instance().init(this);
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /** The context to show dialogs in: the activity in front, else the app context. */
    public static Context getCurrentContext() {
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
        if (instance != null) instance.onTrimMemory(level);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        AppUtils.settingsCache = null;
        AppUtils.cachedSettingsText = "";
        System.gc();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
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
        if (startedActivities > 0) startedActivities--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (currentActivity == activity) currentActivity = null;
    }
}
