package com.google.firebase.remoteconfig;

/** The test hook on the Remote Config stand-in's console: what a console user would set. */
public class RemoteConfigConsole {

    /** Sets a console value and returns the one it replaces (null when there was none). */
    public static String put(String key, String value) {
        synchronized (FirebaseRemoteConfig.console) {
            return value == null ? FirebaseRemoteConfig.console.remove(key) : FirebaseRemoteConfig.console.put(key, value);
        }
    }
}
