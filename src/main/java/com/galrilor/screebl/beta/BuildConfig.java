package com.galrilor.screebl.beta;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
