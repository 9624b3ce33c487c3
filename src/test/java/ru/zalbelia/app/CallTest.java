/*
 * Drives the page's call bridge, ZalbeLiaCall, through post, and checks the CallService it starts.
 * Under Robolectric a start message only queues the service intent, so startService builds the
 * service from that queued intent and runs its start command by hand. While running, the service
 * holds a foreground notification, communication audio mode and a wake lock. A stop message, the
 * notification's end action or a failing foreground start each end it. Every test begins in
 * device(), which offers an earpiece and a speaker as communication devices and then launches the
 * activity.
 */
package ru.zalbelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.PowerManager;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowPowerManager;


public class CallTest extends AppRun {
    /**
     * The single refusal reply, in quoted form with ' for "; missing microphone permission, a
     * stopped activity, speaker without a call and unknown actions all receive it.
     */
    private static final String FAILED = "{'id':'1','ok':false,'message':'Не удалось включить режим звонка. Проверь разрешение микрофона.'}";
    /**
     * Set by startService or built by hand; end() destroys it if the test has not already done so.
     */
    private ServiceController<CallService> service;
    private AudioManager audio;

    @Before
    public void device() {
        audio = app.getSystemService(AudioManager.class);
        // Both device types are offered so that the speaker action has a speaker to select.
        shadowOf(audio).setAvailableCommunicationDevices(List.of(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(),
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
        launch();
    }

    @After
    public void end() {
        // The first test destroys the service itself and sets the field to null, so this runs only
        // for tests that leave it running.
        if (service != null) service.destroy();
    }

    @Test
    public void aCallRunsInTheForegroundWithCommunicationAudioAndAWakeLockUntilStopped() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A successful reply echoes the message id with ok true.
        assertEquals("{'id':'1','ok':true}", call("{'id':'1','action':'start'}"));
        startService();
        // The foreground type is read from the declared service info, not from the running
        // service.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, app.getPackageManager()
                .getServiceInfo(new ComponentName(app, CallService.class), 0).getForegroundServiceType());
        web().loadUrl(SITE + "/chats/room7");
        // After rotating, assertSame proves the activity was not recreated. The page loaded before
        // the rotation is still the last loaded URL, and no service stop was queued.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertSame(activity, controller.get());
        assertEquals(SITE + "/chats/room7", loaded());
        assertNull(shadowOf(app).getNextStoppedService());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("pixel_voice_call Идёт звонок Завершить", notification.getChannelId() + " "
                + notification.extras.getString(Notification.EXTRA_TEXT) + " " + notification.actions[0].title);
        // The call notification must be ongoing, so it cannot be swiped away.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // Speaker on selects the built-in speaker; speaker off clears the communication device
        // back to null.
        assertEquals("{'id':'2','ok':true}", call("{'id':'2','action':'speaker','enabled':true}"));
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
        assertEquals("{'id':'3','ok':true}", call("{'id':'3','action':'speaker','enabled':false}"));
        assertNull(audio.getCommunicationDevice());
        // Pausing during a call leaves the WebView running, unlike the plain pause in PageTest.
        controller.pause();
        assertFalse(shadowOf(web()).wasOnPauseCalled());
        // Stop only queues a stop of CallService; audio mode, wake lock and active() are restored
        // once the service is destroyed.
        assertEquals("{'id':'4','ok':true}", call("{'id':'4','action':'stop'}"));
        assertEquals(CallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        service = null;
        // The three values are joined into one string, so a single assertion checks MODE_NORMAL, a
        // released lock and an inactive call together.
        assertEquals(AudioManager.MODE_NORMAL + " false false", audio.getMode() + " " + lock.isHeld() + " " + CallService.active());
    }

    @Test
    public void theNotificationsEndButtonTellsThePageTheCallEnded() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        call("{'id':'1','action':'start'}");
        startService();
        // Takes the intent saved in the notification action's PendingIntent and delivers it as a
        // second start command (startId 2).
        Intent end = shadowOf(shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent).getSavedIntent();
        service.withIntent(end).startCommand(0, 2);
        idle();
        // The page is told by a pixel-call-interrupted CustomEvent with failed false, and the
        // service stops itself.
        assertEquals("window.dispatchEvent(new CustomEvent('pixel-call-interrupted',{detail:{failed:false}}));",
                shadowOf(web()).getLastEvaluatedJavascript());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aStartThatFailsTellsThePageToo() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        call("{'id':'1','action':'start'}");
        // The service is created from the queued intent, but startForeground is set to throw
        // before the command runs.
        service = Robolectric.buildService(CallService.class, shadowOf(app).getNextStartedService()).create();
        shadowOf(service.get()).setThrowInStartForeground(new IllegalStateException("not allowed"));
        service.startCommand(0, 1);
        idle();
        // A failed start reaches the page as failed true and leaves no active call.
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("{failed:true}"));
        assertFalse(CallService.active());
    }

    @Test
    public void aCallNeedsTheMicrophoneAndAVisibleTrustedPage() {
        // Without RECORD_AUDIO the start is refused. With it granted but the activity stopped, the
        // start is still refused.
        assertEquals(FAILED, call("{'id':'1','action':'start'}"));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller.pause().stop();
        assertEquals(FAILED, call("{'id':'1','action':'start'}"));
        controller.start().resume();
        // Once the WebView's page is on another host, the message gets no reply at all, and no
        // service start is queued.
        web().loadUrl("https://other.example/");
        assertNull(call("{'id':'1','action':'start'}"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void speakerWithoutACallAndUnknownActionsFail() {
        // Speaker with no call and an unknown action both receive the refusal reply.
        assertEquals(FAILED, call("{'id':'1','action':'speaker','enabled':true}"));
        assertEquals(FAILED, call("{'id':'1','action':'hold'}"));
    }

    private void startService() {
        Intent start = shadowOf(app).getNextStartedService();
        // Only an intent whose action is CallService.START is accepted here.
        assertEquals(CallService.START, start.getAction());
        service = Robolectric.buildService(CallService.class, start).create().startCommand(0, 1);
    }

    private String call(String message) {
        List<String> replies = post("ZalbeLiaCall", SITE, message);
        // An empty reply list becomes null, which keeps "no answer" apart from a refusal.
        return replies.isEmpty() ? null : quoted(replies);
    }
}
