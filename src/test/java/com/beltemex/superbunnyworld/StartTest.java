/*
 * Checks app startup under Robolectric and the bridge's guard around init and end. The first test
 * reads /proc/self/maps to confirm that both native libraries were loaded into the test process.
 * The second shows that calls made before init with an appId, or after end, answer with a "Service
 * not initialized" error instead of a session.
 */
package com.beltemex.superbunnyworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ideateca.core.framework.NativeApplication;
import com.selvinex.facebook.BridgeTest;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends BridgeTest {

    @Test
    public void appStartsWithBothLibrariesAndTheEngineKnowsTheActivity() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Bunny_WorldApplication);
        // This relies on a Linux-style /proc; System.mapLibraryName adds the platform's library
        // prefix and suffix to each name.
        String maps = Files.readString(Path.of("/proc/self/maps"));
        assertTrue(maps.contains(System.mapLibraryName("OpenAL_android")));
        assertTrue(maps.contains(System.mapLibraryName("CocoonJSLib")));
        assertTrue(activity.isResumed());
        assertSame(activity, NativeApplication.getInstance().getActivity());
    }

    @Test
    public void bridgeAnswersOnlyBetweenInitAndEnd() throws Exception {
        // A map without appId is rejected with IllegalArgumentException and leaves no session
        // behind.
        assertThrows(IllegalArgumentException.class, () -> service.init(map("other", "1")));
        assertNull(service.getFacebookSession());
        service.api("me", "GET", null, 7L);
        assertEquals("{\"error\":{\"code\":0,\"message\":\"Service not initialized\"}}",
                await("nativeResponseCallback", 7L).data);

        initWithAppId();
        // A freshly created session with no token maps to state 2, the value
        // fromFBSessionStateToInt gives for every state that is neither open nor token-loaded.
        assertEquals(2, service.getFacebookSession().get("state"));

        service.end();
        assertNull(service.getFacebookSession());
        service.logout(8L);
        // After end, logout reports the error in the event's error field without the outer error
        // wrapper, unlike the api call above.
        assertEquals("{\"code\":0,\"message\":\"Service not initialized\"}", await("nativeSessionCallback", 8L).error);
    }
}
