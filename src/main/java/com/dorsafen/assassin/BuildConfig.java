package com.dorsafen.assassin;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
