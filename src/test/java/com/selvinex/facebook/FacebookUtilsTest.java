/*
 * Pins the conversions in FacebookUtils that the bridge relies on between SDK objects, engine
 * maps, Bundles and JSON strings: session states to 0, 1 or 2, a session to its dictionary, maps
 * to Bundles and back, and errors or exceptions to error JSON with or without an outer error
 * object. Extending BridgeTest gives it the activity needed to build a session and the map helper.
 */
package com.selvinex.facebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.facebook.FacebookRequestError;
import com.facebook.Session;
import com.facebook.SessionState;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;

import org.json.JSONObject;

import org.junit.Test;

/** The conversion rules that the bridge rests on. */
public class FacebookUtilsTest extends BridgeTest {

    @Test
    public void sessionStatesMapToOpenLoadedOrOther() {
        assertEquals(0, FacebookUtils.fromFBSessionStateToInt(SessionState.OPENED));
        assertEquals(0, FacebookUtils.fromFBSessionStateToInt(SessionState.OPENED_TOKEN_UPDATED));
        assertEquals(1, FacebookUtils.fromFBSessionStateToInt(SessionState.CREATED_TOKEN_LOADED));
        // The listed states cover created, opening and both closed states, and each must map to 2.
        for (SessionState state : new SessionState[] {SessionState.CREATED, SessionState.OPENING,
                SessionState.CLOSED, SessionState.CLOSED_LOGIN_FAILED}) {
            assertEquals(2, FacebookUtils.fromFBSessionStateToInt(state));
        }
    }

    @Test
    public void sessionWithoutTokenGetsDefaults() {
        Session session = new Session.Builder(activity).setApplicationId("123456").build();
        // With no token the dictionary still holds an empty accessToken string and an empty
        // Object[] of permissions, and with the last argument null it has no user key.
        HashMap<String, Object> dictionary = FacebookUtils.fromFBSessionToDictionary(session, session.getState(), null);
        assertEquals(2, dictionary.get("state"));
        assertEquals("", dictionary.get("accessToken"));
        assertArrayEquals(new Object[0], (Object[]) dictionary.get("permissions"));
        assertFalse(dictionary.containsKey("user"));
    }

    @Test
    public void mapToBundleKeepsKnownTypesJoinsArraysAndLogsTheRest() {
        // System.out is swapped for a buffer to capture the line printed for an unsupported value,
        // and restored in finally even if the call throws.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log));
        Bundle bundle;
        try {
            // Each boxed type goes to the matching Bundle put, while Object[] and int[] become
            // comma-joined strings, so {"p", 7} turns into "p,7".
            bundle = FacebookUtils.fromHashmapToBundle(map("s", "x", "d", 1.5, "f", 2.5f, "i", 3, "b", (byte) 4,
                    "z", true, "l", 5L, "h", (short) 6, "a", new Object[] {"p", 7},
                    "n", new int[] {8, 9}, "skip", new Object()));
        } finally {
            System.setOut(out);
        }
        assertEquals("x 1.5 2.5 3 4 true 5 6 p,7 8,9", bundle.getString("s") + " " + bundle.getDouble("d") + " "
                + bundle.getFloat("f") + " " + bundle.getInt("i") + " " + bundle.getByte("b") + " "
                + bundle.getBoolean("z") + " " + bundle.getLong("l") + " " + bundle.getShort("h") + " "
                + bundle.getString("a") + " " + bundle.getString("n"));
        assertFalse(bundle.containsKey("skip"));
        // Unsupported values are dropped from the Bundle, and only a printed line naming their
        // class records them.
        assertTrue(log.toString().contains("Could not parse facebook parameter of typejava.lang.Object"));
        // A null map gives a null Bundle rather than an empty one.
        assertNull(FacebookUtils.fromHashmapToBundle(null));
    }

    @Test
    public void bundleToMapAndToJson() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("post_id", "1_2");
        bundle.putInt("count", 3);
        // bundleToHashmap keeps the int as an Integer, while fromBundleToJSON writes it as the
        // string "3".
        assertEquals(map("post_id", "1_2", "count", 3), FacebookUtils.bundleToHashmap(bundle));
        JSONObject json = new JSONObject(FacebookUtils.fromBundleToJSON(bundle));
        assertEquals("1_2", json.get("post_id"));
        assertEquals("3", json.get("count"));
        // Quotes, a backslash and a bracketed key must survive the JSON round trip, and a null
        // string value comes back as JSON null, which prints as null.
        bundle.putString("to[0]", "say \"hi\"\\");
        bundle.putString("none", null);
        json = new JSONObject(FacebookUtils.fromBundleToJSON(bundle));
        assertEquals("say \"hi\"\\ null", json.get("to[0]") + " " + json.get("none"));
    }

    @Test
    public void errorJson() throws Exception {
        // The boolean chooses whether code and message are wrapped in an outer error object.
        assertEquals("{\"code\":3,\"message\":\"m\"}", FacebookUtils.makeJSONError(3, "m", false));
        assertEquals("{\"error\":{\"code\":3,\"message\":\"m\"}}", FacebookUtils.makeJSONError(3, "m", true));
        // A message with quotes, a backslash and a newline must parse back unchanged from each
        // error builder, so each one has to escape it.
        String message = "a \"quoted\"\\ word\n";
        assertEquals(message, message(FacebookUtils.makeJSONError(3, message, false)));
        assertEquals(message, message(FacebookUtils.fromExceptionToJSON(new Exception(message), false)));
        assertEquals(message, message(FacebookUtils.fromFacebookRequestErrorToJSON(
                new FacebookRequestError(1, "OAuthException", message), false)));
        // Invalid JSON gives null from verifyJSONString, and a null exception gives null rather
        // than error JSON.
        assertNull(FacebookUtils.verifyJSONString("{not json"));
        assertNull(FacebookUtils.fromExceptionToJSON(null, true));
    }

    private static String message(String json) throws Exception {
        return new JSONObject(json).getString("message");
    }
}
