/*
 * Application start-up: initializes the LitePal database and the toast library, then registers
 * itself for activity lifecycle callbacks. Each created activity is added to mActivities and
 * removed when destroyed, so isExist tells whether an instance of a class is alive.
 */
package com.valnera.crash;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.hjq.toast.ToastUtils;

import org.litepal.LitePal;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: sets up the database and the toasts, and keeps the live activities so that
 * isExist can tell whether a screen is open.
 */
public class CrashApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private final List<Activity> mActivities = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity is created, so screens can use the database from their own
        // onCreate.
        LitePal.initialize(this);
        ToastUtils.init(this);
        registerActivityLifecycleCallbacks(this);
    }

    public boolean isExist(Class<?> cls) {
        for (Activity activity : mActivities) {
            // Exact class match: a subclass instance does not count for its parent class.
            if (activity.getClass() == cls) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mActivities.add(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        mActivities.remove(activity);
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
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
