/*
 * Stand-in for the script engine's activity, which cannot be had here: it only makes itself known
 * to the NativeApplication stand-in.
 */
package com.ideateca.core.framework;

import android.app.Activity;
import android.os.Bundle;

public class NativeApplicationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NativeApplication.getInstance().activity = this;
    }
}
