package com.selvinex.facebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.facebook.Session;
import com.facebook.SessionState;

import java.util.HashMap;

import org.junit.Test;

/** The conversion rules that the bridge's jobs rest on. */
public class FacebookUtilsTest extends BridgeTest {

    @Test
    public void sessionStatesMapToOpenLoadedOrOther() {
        assertEquals(0, FacebookUtils.fromFBSessionStateToInt(SessionState.OPENED));
        assertEquals(0, FacebookUtils.fromFBSessionStateToInt(SessionState.OPENED_TOKEN_UPDATED));
        assertEquals(1, FacebookUtils.fromFBSessionStateToInt(SessionState.CREATED_TOKEN_LOADED));
        for (SessionState state : new SessionState[] {SessionState.CREATED, SessionState.OPENING,
                SessionState.CLOSED, SessionState.CLOSED_LOGIN_FAILED}) {
            assertEquals(2, FacebookUtils.fromFBSessionStateToInt(state));
        }
    }

    @Test
    public void sessionWithoutTokenGetsDefaults() {
        Session session = new Session.Builder(activity).setApplicationId("123456").build();
        HashMap<String, Object> dictionary = FacebookUtils.fromFBSessionToDictionary(session, session.getState(), null);
        assertEquals(2, dictionary.get("state"));
        assertEquals("", dictionary.get("accessToken"));
        assertArrayEquals(new Object[0], (Object[]) dictionary.get("permissions"));
        assertFalse(dictionary.containsKey("user"));
    }
}
