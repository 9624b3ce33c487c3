/*
 * WorkManager worker with two jobs chosen by its input data. Given a token, it registers that
 * token with the site and stores the new binding the server returns. Given an event id, it fetches
 * that event's notification content from the site and posts it. Both jobs first check that the
 * input binding still equals the stored one and that pushes are enabled, so work queued before a
 * disable or rebind ends quietly.
 */
package ru.zalbelia.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONObject;

public final class PushWorker extends Worker {
    public PushWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        SharedPreferences prefs = PushSupport.prefs(context);
        String binding = getInputData().getString("binding");
        String eventId = getInputData().getString("eventId");
        String token = getInputData().getString("token");
        // Stale or disabled work reports success rather than failure, so WorkManager does not
        // retry work that can never apply.
        if (binding == null || !binding.equals(prefs.getString("binding", ""))
                || !prefs.getBoolean("enabled", false)) return Result.success();
        try {
            if (token != null) {
                JSONObject response = PushSupport.api(context, new JSONObject()
                        .put("action", "push_register").put("token", token).put("platform", "android")
                        .put("previousBinding", binding));
                // Compare-and-set under LOCK: the binding is only replaced if it is unchanged
                // since the check above, so a rebind or disable from the page during the request
                // is kept.
                synchronized (PushSupport.LOCK) {
                    if (response != null && binding.equals(prefs.getString("binding", "")))
                        prefs.edit().putString("binding", response.getString("binding")).commit();
                }
                return Result.success();
            }
            // The event id must be 64 lowercase hex characters.
            if (eventId == null || !eventId.matches("[a-f0-9]{64}") || !PushSupport.allowed(context))
                return Result.success();
            JSONObject response = PushSupport.api(context, new JSONObject().put("action", "push_resolve")
                    .put("eventId", eventId).put("binding", binding));
            JSONObject notification = response == null ? null : response.optJSONObject("notification");
            if (notification == null) return Result.success();
            // The category defaults to messages; any other unknown category is dropped rather than
            // posted.
            String channel = notification.optString("category", "messages");
            if (!channel.matches("messages|friends|announcements|reports|test")) return Result.success();
            // Ensures the target channel exists, since a notification posted to a missing channel
            // is not shown.
            PushSupport.channels(context);
            // Tapping opens MainActivity with the home URL plus push and binding query parameters;
            // SINGLE_TOP with CLEAR_TOP reuses an existing instance instead of stacking a new one.
            String url = Uri.parse("https://messenger.example/").buildUpon()
                    .appendQueryParameter("push", eventId).appendQueryParameter("binding", binding).build().toString();
            Intent open = new Intent(context, MainActivity.class).setData(Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Using eventId.hashCode() as the request code keeps different events' PendingIntents
            // apart, so FLAG_UPDATE_CURRENT does not rewrite another notification's data.
            PendingIntent tap = PendingIntent
                    .getActivity(context, eventId.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE);
            Notification built = new Notification.Builder(context, "pixel_" + channel)
                    .setSmallIcon(R.drawable.ic_notification).setContentTitle(notification.optString("title", "Pixel Night"))
                    .setContentText(notification.optString("body", "Новое уведомление"))
                    .setStyle(new Notification.BigTextStyle().bigText(notification.optString("body")))
                    .setContentIntent(tap).setAutoCancel(true).setOnlyAlertOnce(true)
                    .setVisibility(Notification.VISIBILITY_PRIVATE).build();
            // Final check under LOCK, so a disable between the fetch and the post shows nothing.
            // Tagging by eventId with id 0 makes a repeated event replace its own notification.
            synchronized (PushSupport.LOCK) {
                if (binding.equals(prefs.getString("binding", "")) && prefs.getBoolean("enabled", false)
                        && PushSupport.allowed(context))
                    context.getSystemService(NotificationManager.class).notify(eventId, 0, built);
            }
            return Result.success();
        } catch (Exception exception) {
            // getRunAttemptCount starts at 0, so runs 0 to 4 retry and the sixth run fails.
            return getRunAttemptCount() < 5 ? Result.retry() : Result.failure();
        }
    }
}
