package jp.drarino.DrarinoCamera;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
