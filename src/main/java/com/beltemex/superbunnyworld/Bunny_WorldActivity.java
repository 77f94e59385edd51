/*
 * Game entry activity that adds nothing to the inherited NativeApplicationActivity behavior.
 */
package com.beltemex.superbunnyworld;

import com.ideateca.core.framework.NativeApplicationActivity;

public class Bunny_WorldActivity extends NativeApplicationActivity
{
}
