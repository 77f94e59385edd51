package com.beltemex.superbunnyworld;

import com.ideateca.core.framework.NativeApplication;
import com.selvinex.facebook.BridgeTest;

import org.junit.Test;

/**
 * The README's example, not a test: starts the app under Robolectric and does the engine's part
 * for the Facebook bridge, printing what the engine receives.
 */
public class Example extends BridgeTest {

    @Test
    public void run() throws Exception {
        System.out.println("activity resumed: " + activity.isResumed()
                + ", known to the engine: " + (NativeApplication.getInstance().getActivity() == activity));
        initWithAppId();
        System.out.println("session: " + service.getFacebookSession());
        System.out.println("engine received: " + NativeApplication.getInstance().events);
    }
}
