/*
 * Stand-in for Firebase Analytics, which no registry here serves, with only what the npm
 * analytics plugin calls. Google's analytics server cannot be had, so while collection is enabled
 * each event, user id and user property is written to the Android log under the tag
 * "FirebaseAnalytics" instead of being sent:
 *   event <name> <params>
 *   user id <id>
 *   user property <name>=<value>
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private String appInstanceId = UUID.randomUUID().toString();
    private boolean collectionEnabled = true;

    public static final class Event {
        public static final String SCREEN_VIEW = "screen_view";
    }

    public static final class Param {
        public static final String SCREEN_CLASS = "screen_class";
        public static final String SCREEN_NAME = "screen_name";
    }

    private FirebaseAnalytics() {}

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        collect("event " + name + " " + params);
    }

    public void setUserId(String id) {
        collect("user id " + id);
    }

    public void setUserProperty(String name, String value) {
        collect("user property " + name + "=" + value);
    }

    public Task<String> getAppInstanceId() {
        return Tasks.forResult(appInstanceId);
    }

    public void resetAnalyticsData() {
        appInstanceId = UUID.randomUUID().toString();
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void setSessionTimeoutDuration(long milliseconds) {
        // No sessions are kept here: events go to the log as they come.
    }

    private void collect(String entry) {
        if (collectionEnabled) {
            Log.i(TAG, entry);
        }
    }
}
