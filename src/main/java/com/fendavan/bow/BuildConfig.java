package com.fendavan.bow;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
