/*
 * Stand-in for Google Play services and Google's push servers, which Robolectric lacks; the
 * firebase-messaging library itself stays. It hands this install a messaging token, made once and
 * kept until it is replaced, tells the app's messaging service of a new token, and delivers a
 * push's data to that service as Google's servers would.
 */
package ru.zalbelia.app.stubs;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import ru.zalbelia.app.PixelMessagingService;
import ru.zalbelia.app.R;

@Implements(FirebaseMessaging.class)
public class PlayServices {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static String token;

    @Implementation
    protected Task<String> getToken() {
        return Tasks.forResult(token());
    }

    public static synchronized String token() {
        if (token == null) token = newToken();
        return token;
    }

    /** Replaces the token, as Google's servers do when one expires, and tells the app. */
    public static String replaceToken() {
        String value = newToken();
        synchronized (PlayServices.class) {
            token = value;
        }
        service().onNewToken(value);
        return value;
    }

    public static void deliver(Context context, Map<String, String> data) {
        service().onMessageReceived(new RemoteMessage.Builder(
                context.getString(R.string.gcm_defaultSenderId) + "@fcm.googleapis.com").setData(data).build());
    }

    private static PixelMessagingService service() {
        return Robolectric.buildService(PixelMessagingService.class).create().get();
    }

    private static String newToken() {
        byte[] id = new byte[16];
        byte[] secret = new byte[105];
        RANDOM.nextBytes(id);
        RANDOM.nextBytes(secret);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString(id) + ":APA91b" + encoder.encodeToString(secret);
    }
}
