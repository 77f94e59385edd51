/*
 * Stand-in for the script engine's Application class, which cannot be had here; it adds nothing.
 */
package com.ideateca.core.framework;

import android.app.Application;

public class IDTKApplication extends Application {
}
