/*
 * Starts the app's main activity and then runs one session through the bridge: it adds a user,
 * initialises with an app id, logs in through the login page and logs out, printing the session
 * map after each step. The final loop prints every event that NativeApplication recorded, in the
 * order it was recorded.
 */
package com.beltemex.superbunnyworld;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ideateca.core.framework.NativeApplication;
import com.selvinex.facebook.BridgeTest;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/**
 * The README's example, not a test: starts the app under Robolectric, fills the Facebook
 * stand-in with one user, and does the engine's part for the Facebook bridge, printing what the
 * engine receives.
 */
public class Example extends BridgeTest {

    @Test
    public void run() throws Exception {
        System.out.println("activity resumed: " + activity.isResumed()
                + ", known to the engine: " + (NativeApplication.getInstance().getActivity() == activity));
        facebook.addUser("Ann Example", "EXAMPLE_TOKEN", "email", "user_likes");
        initWithAppId();
        System.out.println("session after init: " + show(service.getFacebookSession()));

        logIn("EXAMPLE_TOKEN", "email,user_likes");
        System.out.println("session after login: " + show(service.getFacebookSession()));

        // Pointer 2 is arbitrary; await looks for the session callback with the same value.
        service.logout(2L);
        await("nativeSessionCallback", 2L);
        // Idling once more lets any main-thread work still queued add its events before the dump.
        shadowOf(Looper.getMainLooper()).idle();
        for (NativeApplication.Event event : NativeApplication.getInstance().events) {
            System.out.println("engine received " + event.name + "(" + event.pointer + ", "
                    + show(event.data) + ", " + event.error + ")");
        }
    }

    private static String show(Object data) {
        // Anything but a map, null included, prints through String.valueOf, so a missing session
        // shows as "null".
        if (!(data instanceof Map)) {
            return String.valueOf(data);
        }
        StringBuilder text = new StringBuilder("{");
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
            Object value = entry.getValue();
            // The separator is added only once the text holds more than the opening brace, and
            // Object[] values such as permissions print element by element rather than as an array
            // reference.
            text.append(text.length() > 1 ? ", " : "").append(entry.getKey()).append('=')
                    .append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        return text.append('}').toString();
    }
}
