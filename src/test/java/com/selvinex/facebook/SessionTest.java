/*
 * Covers the session side of the bridge: login through the login page, reuse of an open session,
 * opening from a token cached before init, logout, a request for more permissions, and a failed
 * login. Each test acts for the login page with completeLogin where one is needed and reads the
 * answer the engine gets on nativeSessionCallback, or on nativeSessionStateChange for pointer 42
 * from BridgeTest's init.
 */
package com.selvinex.facebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.ideateca.core.framework.NativeApplication;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.Test;

public class SessionTest extends BridgeTest {

    /**
     * Set by the login helpers so assertOpenWithUser can look for the user's id in the session's
     * user JSON.
     */
    private String userId;

    private NativeApplication.Event logInAnn() throws Exception {
        userId = facebook.addUser("Ann", "TOKEN", "email", "user_likes");
        return logIn("TOKEN", "email,user_likes");
    }

    private void assertOpenWithUser(Map<String, Object> session) {
        assertEquals(0, session.get("state"));
        assertEquals("TOKEN", session.get("accessToken"));
        // The user field is a JSON string, so the id is matched as its quoted "id" entry.
        assertTrue((String) session.get("user"), ((String) session.get("user")).contains("\"id\":\"" + userId + "\""));
    }

    @Test
    public void loginThroughTheLoginPageOpensTheSessionWithTheUser() throws Exception {
        Map<String, Object> session = session(logInAnn());
        assertOpenWithUser(session);
        assertArrayEquals(new Object[] {"email", "user_likes"}, (Object[]) session.get("permissions"));
        assertOpenWithUser(service.getFacebookSession());

        // A second login while the session is open answers with the same open session without
        // another login page.
        service.login(map(), 6L);
        assertOpenWithUser(session(await("nativeSessionCallback", 6L)));
    }

    @Test
    public void cachedTokenOpensAtInit() throws Exception {
        userId = facebook.addUser("Ann", "TOKEN", "email");
        Bundle cached = new Bundle();
        // The token is saved to the SDK's SharedPreferences cache before init, so init opens the
        // session from it and reports it to pointer 42 without a login page.
        TokenCachingStrategy.putToken(cached, "TOKEN");
        // An expiry one hour ahead, 3,600,000 ms, keeps the cached token valid.
        TokenCachingStrategy.putExpirationDate(cached, new Date(System.currentTimeMillis() + 3600_000));
        TokenCachingStrategy.putLastRefreshDate(cached, new Date());
        TokenCachingStrategy.putSource(cached, AccessTokenSource.WEB_VIEW);
        TokenCachingStrategy.putPermissions(cached, Arrays.asList("email"));
        new SharedPreferencesTokenCachingStrategy(activity).save(cached);

        initWithAppId();
        assertOpenWithUser(session(await("nativeSessionStateChange", 42L)));
    }

    @Test
    public void logoutClosesAndForgetsTheToken() throws Exception {
        logInAnn();
        service.logout(7L);
        // Logout answers with a closed session, state 2.
        assertEquals(2, session(await("nativeSessionCallback", 7L)).get("state"));

        // Clearing the active session makes the next init read the token cache, which logout
        // emptied, so the new session has no token.
        Session.setActiveSession(null);
        NativeApplication.getInstance().events.clear();
        initWithAppId();
        assertEquals(2, service.getFacebookSession().get("state"));
        assertEquals("", service.getFacebookSession().get("accessToken"));
    }

    @Test
    public void morePermissionsAskAgainOnlyWhenLoggedIn() throws Exception {
        initWithAppId();
        service.requestAdditionalPermissions("publish", "publish_actions", 8L);
        // Without a login the request fails at once, with an error that has no outer wrapper.
        assertEquals("{\"code\":0,\"message\":\"User is not logged in\"}", await("nativeSessionCallback", 8L).error);

        logInAnn();
        service.requestAdditionalPermissions("publish", "publish_actions", 9L);
        // The grant is made before the page completes, so the refreshed session lists
        // publish_actions among its permissions.
        facebook.grant("TOKEN", "publish_actions");
        completeLogin("fbconnect://success#access_token=TOKEN&expires_in=3600");
        NativeApplication.Event answer = await("nativeSessionCallback", 9L);
        assertEquals(null, answer.error);
        assertTrue(Arrays.asList((Object[]) session(answer).get("permissions")).contains("publish_actions"));
    }

    @Test
    public void failedLoginReportsTheErrorJson() throws Exception {
        initWithAppId();
        service.login(map("scope", "email"), 5L);
        // An error redirect ends the login: the session still comes back, closed, and the SDK's
        // error text becomes the message inside the error JSON.
        completeLogin("fbconnect://success?error=server_error&error_msg=Login%20broke");
        NativeApplication.Event answer = await("nativeSessionCallback", 5L);
        assertEquals(2, session(answer).get("state"));
        assertEquals("{\"code\":-1,\"message\":\"{HttpStatus: -1, errorCode: -1, errorType: server_error, "
                + "errorMessage: Login broke}\"}", answer.error);
    }
}
