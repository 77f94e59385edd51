package com.beltemex.superbunnyworld;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
