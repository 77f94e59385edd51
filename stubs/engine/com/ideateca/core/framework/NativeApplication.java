/*
 * Stand-in for the script engine's NativeApplication, which cannot be had here. It knows the
 * running activity, runs engine events at once on the calling thread, and keeps and logs each
 * callback that reached the engine through the native stand-in (stubs/native/CocoonJSLib.c).
 */
package com.ideateca.core.framework;

import android.app.Activity;

import com.ideateca.core.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NativeApplication {

    /** One call that reached the engine: the native method's name and its arguments. */
    public static final class Event {
        public final String name;
        public final long pointer;
        public final Object data;
        public final String error;

        Event(String name, long pointer, Object data, String error) {
            this.name = name;
            this.pointer = pointer;
            this.data = data;
            this.error = error;
        }

        @Override
        public String toString() {
            return name + "(" + pointer + ", " + data + ", " + error + ")";
        }
    }

    private static final NativeApplication instance = new NativeApplication();

    public final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());

    Activity activity;

    public static NativeApplication getInstance() {
        return instance;
    }

    public Activity getActivity() {
        return activity;
    }

    public void processEvent(Runnable event) {
        event.run();
    }

    /** Called by the native stand-in for each of AndroidFacebookService's native callbacks. */
    static void received(String name, long pointer, Object data, String error) {
        Event event = new Event(name, pointer, data, error);
        Log.log(Log.LogLevel.IDTK_LOG_INFO, "engine received " + event);
        instance.events.add(event);
    }
}
