package com.zalneren.game.nes.kdxf;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
