package com.bririrex.qinmi;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
