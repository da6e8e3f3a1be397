/*
 * Runs the process start-up sequence once in onCreate and then keeps a count of started
 * activities, so any code can reach the application instance, its context and whether a screen of
 * the app is visible. onCreate stores the instance before the other start-up calls and registers
 * the activity callbacks last, so the count begins at zero before any activity starts. getInstance
 * and getAppContext depend on onCreate having run; before that the instance is null. WorkManager
 * reads its configuration from getWorkManagerConfiguration.
 */
package com.selbelor.lucidpix;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.work.Configuration;

import com.google.firebase.FirebaseApp;
import com.selbelor.lucidpix.ads.AdManager;
import com.selbelor.lucidpix.data.preferences.MmkvStore;
import com.selbelor.lucidpix.rxutil.RxErrorHandler;
import com.selbelor.lucidpix.utils.analytics.AnalyticsHub;
import com.selbelor.lucidpix.utils.analytics.AppsFlyerTracker;
import com.selbelor.lucidpix.utils.analytics.FacebookTracker;
import com.selbelor.lucidpix.utils.analytics.FirebaseTracker;
import com.selbelor.lucidpix.utils.worker.WorkScheduler;
import com.selbelor.util.AppStorage;

import timber.log.Timber;

/**
 * The app's Application: hands out the application context, tells whether a screen of the app is in
 * the foreground, and does the start-up work the rest of the code expects to have run.
 */
public class LucidPixApplication extends Application implements Configuration.Provider {
    private static LucidPixApplication instance;
    private static int startedActivities;
    /** The channels the notifiers post to. */
    private static final String[] NOTIFICATION_CHANNELS = {
            "Feature Promo", "Follow-related", "Reward received", "Post-related", "3D Convert"};

    public static LucidPixApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        // Dereferences the static instance, so a call before onCreate throws NullPointerException.
        return instance.getApplicationContext();
    }

    public static Context getContext() {
        return getAppContext();
    }

    /**
     * Counts onStart calls minus onStop calls, so switching from screen A to screen B stays true:
     * B starts (2), then A stops (1).
     */
    public static boolean isAppForeground() {
        return startedActivities > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        startedActivities = 0;
        // Plants a debug tree only if no tree is planted yet, so log lines are not printed twice.
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
        RxErrorHandler.setErrorHandler();
        FirebaseApp.initializeApp(this);
        MmkvStore.ensureInitialized();
        AppStorage.getInstance().context = this;
        createNotificationChannels();
        AnalyticsHub.addDelegate(new FirebaseTracker(this));
        AnalyticsHub.addDelegate(new AppsFlyerTracker());
        AnalyticsHub.addDelegate(new FacebookTracker());
        WorkScheduler.scheduleMonitorWork();
        AdManager.initAdMob();
        // Android delivers these callbacks on the main thread, so the count is only changed from
        // there.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { startedActivities++; }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { startedActivities--; }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }

    /** WorkManager starts on first use with this configuration (no initializer provider is declared). */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    private void createNotificationChannels() {
        // Channels exist only from Android 8.0 (API 26); on older versions nothing is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        for (String channel : NOTIFICATION_CHANNELS) {
            // Each name is both the channel id and its visible name; creating a channel that
            // already exists is allowed, so this can run on every start.
            manager.createNotificationChannel(
                    new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_DEFAULT));
        }
    }
}
