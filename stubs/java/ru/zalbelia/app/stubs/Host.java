/*
 * Stand-in for what Android itself does before the app runs and Robolectric leaves out: the
 * content providers that initialize Firebase and WorkManager from the app's settings.
 */
package ru.zalbelia.app.stubs;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import ru.zalbelia.app.R;

public final class Host {
    private Host() {
    }

    public static void start(Context context) {
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                .setApiKey(context.getString(R.string.google_api_key))
                .setApplicationId(context.getString(R.string.google_app_id))
                .setGcmSenderId(context.getString(R.string.gcm_defaultSenderId))
                .setProjectId(context.getString(R.string.project_id)).build());
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }
}
