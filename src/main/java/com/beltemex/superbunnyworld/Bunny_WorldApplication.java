package com.beltemex.superbunnyworld;

import com.ideateca.core.framework.IDTKApplication;

public class Bunny_WorldApplication extends IDTKApplication
{
    /**
     * Runs once when the class loads; a missing library throws UnsatisfiedLinkError here.
     */
    static
    {
    	/// Load the OpenAL library.
        System.loadLibrary("OpenAL_android");
        
        /// Load the CocoonJS Library
        System.loadLibrary("CocoonJSLib");
    }
}
