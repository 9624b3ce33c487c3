/*
 * Receives push data and token refreshes and hands each one to PushWorker as a one-time job that
 * waits for a network connection. The service itself does no network work.
 */
package ru.zalbelia.app;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class PixelMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        String eventId = message.getData().get("eventId");
        String binding = message.getData().get("binding");
        // A push is dropped unless eventId is 64 hex characters and binding is 48 hex characters
        // equal to the stored binding.
        if (eventId == null || !eventId.matches("[a-f0-9]{64}") || binding == null
                || !binding.matches("[a-f0-9]{48}")
                || !binding.equals(PushSupport.prefs(this).getString("binding", ""))) return;
        Data data = new Data.Builder().putString("eventId", eventId).putString("binding", binding).build();
        // Keyed by eventId with REPLACE, so a repeated delivery of one event leaves a single
        // pending job.
        enqueue("pixel-push-" + eventId, data);
    }

    @Override
    public void onNewToken(String token) {
        String binding = PushSupport.prefs(this).getString("binding", "");
        if (!PushSupport.prefs(this).getBoolean("enabled", false) || binding.isEmpty()) return;
        // One shared work name means a newer token replaces any refresh still waiting to run.
        enqueue("pixel-token-refresh", new Data.Builder()
                .putString("token", token).putString("binding", binding).build());
    }

    private void enqueue(String unique, Data data) {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(PushWorker.class)
                .setInputData(data)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        WorkManager.getInstance(this).enqueueUniqueWork(unique, ExistingWorkPolicy.REPLACE, work);
    }
}
