package com.garremex.m2locker;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
