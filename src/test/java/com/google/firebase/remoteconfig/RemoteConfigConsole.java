package com.google.firebase.remoteconfig;

/** Lets tests change the Remote Config stand-in's console, as someone would on the Firebase console. */
public class RemoteConfigConsole {

    /** Sets a console value (null removes it) and returns the value it had. */
    public static String put(String key, String value) {
        synchronized (FirebaseRemoteConfig.console) {
            return value == null ? FirebaseRemoteConfig.console.remove(key) : FirebaseRemoteConfig.console.put(key, value);
        }
    }
}
