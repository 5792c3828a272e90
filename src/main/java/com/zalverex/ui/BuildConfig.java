package com.zalverex.ui;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
