/*
 * Keeps a voice call alive as a foreground service. On start it posts an ongoing call
 * notification, switches audio to communication mode and holds a partial wake lock; onDestroy
 * undoes all three. The static instance is set only after that setup succeeds, and active and
 * speaker read it so other classes can test for a call or route its audio. Ends and failures the
 * page must learn about are reported through CallSupport.ended.
 */
package ru.zalbelia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

public final class CallService extends Service {
    static final String START = "ru.zalbelia.app.CALL_START";
    static final String END = "ru.zalbelia.app.CALL_END";
    /**
     * Volatile so the value written on the main thread is seen by any thread calling active() or
     * speaker().
     */
    private static volatile CallService instance;
    private final Handler renewHandler = new Handler(Looper.getMainLooper());

    static boolean active() { return instance != null; }

    private PowerManager.WakeLock wake;
    private AudioManager audio;
    private int previousMode;
    /**
     * Runs hourly and re-acquires with a two-hour timeout, so the lock is refreshed an hour before
     * it would lapse; it stops rescheduling once this service is no longer the live instance.
     */
    private final Runnable renewWake = new Runnable() {
        @Override public void run() {
            if (instance == CallService.this && wake != null) {
                if (wake.isHeld()) wake.release();
                wake.acquire(2L * 60L * 60L * 1000L);
                renewHandler.postDelayed(this, 60L * 60L * 1000L);
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification's end button lands here; the page is told the call ended normally, and
        // stopSelf leads to onDestroy, which releases everything.
        if (intent != null && END.equals(intent.getAction())) {
            CallSupport.ended(false);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Any other intent, including a null one, counts as a start; a repeat start for a running
        // call is ignored.
        if (instance == this) return START_NOT_STICKY;
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            NotificationChannel channel = new NotificationChannel("pixel_voice_call", "Активный звонок", NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            nm.createNotificationChannel(channel);
            PendingIntent open = PendingIntent.getActivity(this, 910, new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent end = PendingIntent.getService(this, 911, new Intent(this, CallService.class).setAction(END),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification.Builder(this, "pixel_voice_call")
                    .setSmallIcon(R.drawable.ic_notification).setContentTitle("Pixel Night")
                    .setContentText("Идёт звонок")
                    .setContentIntent(open).setCategory(Notification.CATEGORY_CALL).setOngoing(true)
                    .setOnlyAlertOnce(true).setVisibility(Notification.VISIBILITY_PRIVATE)
                    .addAction(new Notification.Action.Builder(null, "Завершить", end).build()).build();
            // startForeground comes first because a service started with startForegroundService
            // must enter the foreground promptly; API 30 and later also declare microphone use.
            if (Build.VERSION.SDK_INT >= 30) startForeground(910, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            else startForeground(910, notification);
            audio = getSystemService(AudioManager.class);
            // Saved so onDestroy can restore the mode that was active before the call.
            previousMode = audio.getMode();
            audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
            wake = getSystemService(PowerManager.class).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "ZalbeLia:VoiceCall");
            // Not reference counted, so the repeated acquire calls from renewal never stack and
            // one release frees the lock.
            wake.setReferenceCounted(false);
            // The wake lock is timed; it is renewed every hour while this call stays active.
            wake.acquire(2L * 60L * 60L * 1000L);
            // Set last so active() and speaker() only ever see a call whose setup completed.
            instance = this;
            renewHandler.postDelayed(renewWake, 60L * 60L * 1000L);
        } catch (Exception ignored) { CallSupport.ended(true); stopSelf(); }
        return START_NOT_STICKY;
    }

    static void speaker(boolean enabled) {
        CallService active = instance;
        if (active == null || active.audio == null) throw new IllegalStateException("Call is not active");
        if (Build.VERSION.SDK_INT >= 31) {
            if (!enabled) active.audio.clearCommunicationDevice();
            else {
                // Enabling picks the first built-in speaker the system accepts; if none is listed
                // or accepted, the thrown exception reaches the page as a failed reply from
                // CallSupport.
                for (AudioDeviceInfo device : active.audio.getAvailableCommunicationDevices()) {
                    if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                            && active.audio.setCommunicationDevice(device)) return;
                }
                throw new IllegalStateException("Speaker unavailable");
            }
        } else active.audio.setSpeakerphoneOn(enabled);
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // The null checks cover a start that failed partway, before the wake lock or audio were
        // set.
        if (instance == this) instance = null;
        renewHandler.removeCallbacks(renewWake);
        if (wake != null && wake.isHeld()) wake.release();
        if (audio != null) {
            if (Build.VERSION.SDK_INT >= 31) audio.clearCommunicationDevice();
            else audio.setSpeakerphoneOn(false);
            audio.setMode(previousMode);
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
