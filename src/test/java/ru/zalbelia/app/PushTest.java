package ru.zalbelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.webkit.CookieManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import ru.zalbelia.app.stubs.PlayServices;
import ru.zalbelia.app.stubs.SiteServer;

public class PushTest extends AppRun {
    private SiteServer site;
    private SharedPreferences prefs;

    @Before
    public void site() throws Exception {
        site = SiteServer.start();
        // start returns the one server already running in this JVM, so this reset undoes a
        // previous test's site.down(true).
        site.down(false);
        // Each test gets a new session, which PushSupport.api has to send to get past the server's
        // 401 check.
        CookieManager.getInstance().setCookie(HOME, site.login());
        prefs = PushSupport.prefs(app);
        launch();
    }

    @Test
    public void theBridgeAnswersEachActionInJson() throws Exception {
        // With the permission already granted, enable answers at once instead of asking the user.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        String token = PlayServices.token();
        // The site registers the token as the page would before it hands its binding to the
        // bridge.
        String binding = site.register(token, null);
        assertEquals("{'id':'1','allowed':true}", push("{'id':'1','action':'permissions'}"));
        // Before enable, status answers with an empty token.
        assertEquals("{'id':'2','allowed':true,'token':''}", push("{'id':'2','action':'status'}"));
        assertEquals("{'id':'3','allowed':true,'token':'" + token + "'}", push("{'id':'3','action':'enable'}"));
        // A binding that differs from the site's lowercase hex only in case is refused with an
        // error and leaves the stored binding empty.
        assertEquals("{'id':'4','allowed':true,'error':'Уведомления не разрешены.'}",
                push("{'id':'4','action':'bind','binding':'" + binding.toUpperCase() + "'}"));
        assertEquals("", prefs.getString("binding", ""));
        // The exact binding is accepted and stored with the page's origin and enabled set to true.
        assertEquals("{'id':'5','allowed':true}", push("{'id':'5','action':'bind','binding':'" + binding + "'}"));
        assertEquals(binding + " https://messenger.example true", prefs.getString("binding", "") + " "
                + prefs.getString("origin", "") + " " + prefs.getBoolean("enabled", false));
        assertEquals("{'id':'6','allowed':true,'token':'" + token + "'}", push("{'id':'6','action':'status'}"));
        assertEquals("{'id':'7','allowed':true,'token':'" + token + "'}", push("{'id':'7','action':'restore'}"));
        // settings replies at once and starts the system's notification settings screen for this
        // package.
        assertEquals("{'id':'8','allowed':true}", push("{'id':'8','action':'settings'}"));
        android.content.Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS + " ru.zalbelia.app",
                settings.getAction() + " " + settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertEquals("{'id':'9','allowed':true,'error':'Неизвестное действие.'}", push("{'id':'9','action':'wipe'}"));
        // A notification posted beforehand shows that disable also clears what is on screen.
        app.getSystemService(NotificationManager.class).notify("x", 0, new Notification.Builder(app, "pixel_messages")
                .setSmallIcon(R.drawable.ic_notification).build());
        assertEquals("{'id':'10','allowed':true}", push("{'id':'10','action':'disable'}"));
        // Disable leaves the binding as an empty string rather than removing it; a missing one
        // would read "null false" here.
        assertEquals(" false", prefs.getString("binding", null) + " " + prefs.getBoolean("enabled", true));
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void enableAsksForTheNotificationPermissionOnceAndItsResultFinishesTheRequest() {
        // No permission is granted in this test, so enable leaves this first reply list empty and
        // asks the system instead.
        List<String> replies = post("ZalbeLiaPush", SITE, "{'id':'1','action':'enable'}");
        assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS),
                List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // A second enable while the request is open is answered at once with allowed false instead
        // of a second prompt.
        assertEquals("{'id':'2','allowed':false,'error':'Подтвердите запрос разрешения.'}",
                push("{'id':'2','action':'enable'}"));
        assertEquals("", quoted(replies));
        // The grant comes before the result callback so that the app's own permission check also
        // sees it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        permissionResult(PushSupport.PERMISSION, PackageManager.PERMISSION_GRANTED, Manifest.permission.POST_NOTIFICATIONS);
        idle();
        // The result finishes the first request, whose list now holds its token reply under id 1.
        assertEquals("{'id':'1','allowed':true,'token':'" + PlayServices.token() + "'}", quoted(replies));
    }

    @Test
    public void disableDropsATokenThatArrivesAfterIt() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // post does not idle, so the token for id 1 is still pending when disable runs.
        List<String> enable = post("ZalbeLiaPush", SITE, "{'id':'1','action':'enable'}");
        assertEquals("{'id':'2','allowed':true}", push("{'id':'2','action':'disable'}"));
        // The token that arrives after disable is dropped, and id 1 never gets a reply.
        assertEquals("", quoted(enable));
    }

    @Test
    public void messagesFromElsewhereOrWithoutAnIdGetNoReplyAndBrokenOnesAGenericError() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // An origin outside the listener's rules has no bridge object at all, hence null rather
        // than an empty list.
        assertNull(post("ZalbeLiaPush", "https://other.example", "{'id':'1','action':'permissions'}"));
        // An id that is not all digits, or an action 1024 characters long, is ignored without any
        // reply.
        assertEquals("", push("{'id':'42a','action':'permissions'}"));
        assertEquals("", push("{'id':'1','action':'" + "x".repeat(1024) + "'}"));
        // Unparseable JSON still gets the generic error, with an empty id since none could be
        // read.
        assertEquals("{'id':'','allowed':true,'error':'Не удалось настроить уведомления.'}", push("[1"));
        // Once the WebView shows another site, even messages from the site's origin go unanswered.
        web().loadUrl("https://other.example/");
        assertEquals("", push("{'id':'1','action':'permissions'}"));
    }

    @Test
    public void aPushForTheStoredBindingIsQueuedAndOthersAreDropped() throws Exception {
        // commit writes the values before the deliveries below read them.
        prefs.edit().putString("binding", BINDING).putBoolean("enabled", true).commit();
        PlayServices.deliver(app, Map.of("eventId", KEY, "binding", BINDING));
        // Of the next two pushes, one has another event id and binding, and the other has the
        // stored binding with an event id one character short; neither gets work.
        PlayServices.deliver(app, Map.of("eventId", KEY.replace('a', 'b'), "binding", BINDING.replace('f', 'e')));
        PlayServices.deliver(app, Map.of("eventId", KEY.substring(1), "binding", BINDING));
        // An accepted push becomes unique work named "pixel-push-" plus its event id, waiting for
        // its constraint.
        assertEquals(WorkInfo.State.ENQUEUED, work("pixel-push-" + KEY).get(0).getState());
        assertEquals(0, work("pixel-push-" + KEY.replace('a', 'b')).size() + work("pixel-push-" + KEY.substring(1)).size());
        // A new token while pushes are enabled queues the single "pixel-token-refresh" work.
        PlayServices.replaceToken();
        assertEquals(1, work("pixel-token-refresh").size());
    }

    @Test
    public void aNewTokenIsNotQueuedWhilePushesAreOff() throws Exception {
        // The same binding with enabled false gets no refresh work for a new token.
        prefs.edit().putString("binding", BINDING).putBoolean("enabled", false).commit();
        PlayServices.replaceToken();
        assertEquals(0, work("pixel-token-refresh").size());
    }

    @Test
    public void theWorkerResolvesAPushWithTheSiteAndPostsItOnItsChannelAndItsTapOpensThePushLink() throws Exception {
        String binding = bound();
        String event = site.event(binding, "friends", "Заявка в друзья", "Аня хочет дружить");
        assertEquals(WorkInfo.State.SUCCEEDED, pushed(event, binding).getState());
        // The category "friends" chose the channel "pixel_friends", and the notification is tagged
        // with the event id and numbered 0.
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(event, 0);
        assertEquals("pixel_friends Заявка в друзья Аня хочет дружить", shown.getChannelId() + " "
                + shown.extras.getString(Notification.EXTRA_TITLE) + " " + shown.extras.getString(Notification.EXTRA_TEXT));
        // The tap reopens HOME with the event id and binding as the push and binding query
        // parameters.
        String link = HOME + "?push=" + event + "&binding=" + binding;
        assertEquals(link, shadowOf(shown.contentIntent).getSavedIntent().getDataString());
        launch(shadowOf(shown.contentIntent).getSavedIntent());
        assertEquals(link, loaded());
    }

    @Test
    public void staleOrUnknownEventsEndQuietlyAndASiteFailureRetries() throws Exception {
        String binding = bound();
        // The site answers an event created for another binding as unknown, and the work still
        // ends in success.
        String unknown = site.event(BINDING, "messages", "Чужое", "Не для этой привязки");
        assertEquals(WorkInfo.State.SUCCEEDED, pushed(unknown, binding).getState());
        // A category with no channel also ends quietly; neither event posts a notification.
        String event = site.event(binding, "spam", "Реклама", "Неизвестная категория");
        assertEquals(WorkInfo.State.SUCCEEDED, pushed(event, binding).getState());
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        site.down(true);
        WorkInfo retried = pushed(event, binding);
        // With the site answering 500, the work is retried: queued again after one run attempt.
        assertEquals(WorkInfo.State.ENQUEUED + " 1", retried.getState() + " " + retried.getRunAttemptCount());
        prefs.edit().putString("binding", BINDING).commit();
        site.down(false);
        // The retry waits out a backoff delay, which the test driver skips here.
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(retried.getId());
        assertEquals(WorkInfo.State.SUCCEEDED, run("pixel-push-" + event).getState());
    }

    @Test
    public void aTokenRefreshRegistersWithTheSiteAndStoresTheNewBinding() throws Exception {
        String binding = bound();
        String token = PlayServices.replaceToken();
        assertEquals(WorkInfo.State.SUCCEEDED, run("pixel-token-refresh").getState());
        String renewed = prefs.getString("binding", "");
        // 48 lowercase hex characters are the 24 random bytes that the site issues per binding.
        assertTrue(renewed.matches("[a-f0-9]{48}") && !renewed.equals(binding));
        assertEquals(token, site.tokenOf(renewed));
        // The old binding no longer maps to a token, so the refresh sent it as previousBinding for
        // the site to drop.
        assertNull(site.tokenOf(binding));
    }

    @Test
    public void theSiteApiPostsWithTheWebViewsCookiesToTheSavedHost() throws Exception {
        // With a valid session cookie and the saved origin, the call returns the site's JSON
        // answer.
        JSONObject answer = PushSupport.api(app, new JSONObject().put("action", "push_register").put("token", "t1"));
        assertEquals("t1", site.tokenOf(answer.getString("binding")));
        // An answer with ok false, here for an unknown event, comes back as null.
        assertNull(PushSupport.api(app, new JSONObject().put("action", "push_resolve").put("eventId", KEY)));
        // Replacing the session cookie makes the site answer 401, which also yields null.
        CookieManager.getInstance().setCookie(HOME, "session=expired");
        assertNull(PushSupport.api(app, new JSONObject().put("action", "push_register").put("token", "t2")));
        CookieManager.getInstance().removeAllCookies(null);
        assertNull(PushSupport.api(app, new JSONObject().put("action", "push_register").put("token", "t3")));
        // With the saved origin changed to another host, the call returns null as well.
        prefs.edit().putString("origin", "https://other.example").commit();
        assertNull(PushSupport.api(app, new JSONObject().put("action", "push_register").put("token", "t4")));
    }

    /** Enables pushes and binds this install as the page does after the site registered its token. */
    private String bound() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The token comes from enable's reply, so permission must be granted first.
        String token = new JSONObject(push("{'id':'1','action':'enable'}")).getString("token");
        String binding = site.register(token, null);
        push("{'id':'2','action':'bind','binding':'" + binding + "'}");
        return binding;
    }

    /** Google delivers the push, and its queued work runs. */
    private WorkInfo pushed(String event, String binding) throws Exception {
        PlayServices.deliver(app, Map.of("eventId", event, "binding", binding));
        return run("pixel-push-" + event);
    }

    private List<WorkInfo> work(String name) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
    }

    /** Runs the queued work once its network constraint is met, as the host does. */
    private WorkInfo run(String name) throws Exception {
        // Meeting all constraints lets the queued work run; the info is read again because the
        // earlier list is a snapshot taken before the run.
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(work(name).get(0).getId());
        return work(name).get(0);
    }

    private String push(String message) {
        List<String> replies = post("ZalbeLiaPush", SITE, message);
        // idle lets replies that the bridge sends after post returns reach the list before it is
        // read.
        idle();
        return quoted(replies);
    }
}
