/*
 * Sets up the whole application before any screen opens. It starts Hawk storage and gives
 * WorkManager a default configuration through Configuration.Provider. It also records every
 * created activity in a static list until that activity is destroyed. Entries are added in
 * creation order, so getActivities() returns the oldest first, as a copy other code can walk and
 * finish.
 */
package ted.android.fartrustapplication;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.List;

/**
 * The manifest's application: starts Hawk, gives WorkManager its configuration (the reminders of
 * NotifyWorker) and keeps the live activities, oldest first.
 */
public class MyApplication extends Application implements Configuration.Provider {

    /**
     * Written only by the lifecycle callbacks below, which run on the main thread.
     */
    private static final List<Activity> activities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any other code reads or writes through Hawk.
        Hawk.init(this).build();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                activities.add(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }
        });
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // When WorkManager asks this provider for its configuration, it gets the builder's
        // defaults unchanged.
        return new Configuration.Builder().build();
    }

    /**
     * A copy, so callers may finish activities while they walk it.
     */
    static List<Activity> getActivities() {
        return new ArrayList<>(activities);
    }
}
