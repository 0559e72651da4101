package com.norvilor.killervoicerecorder;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
