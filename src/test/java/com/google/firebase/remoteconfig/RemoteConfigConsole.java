package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Test access to the Remote Config stand-in's console: a test sets a value as one would in the
 * console, and restore() puts back what the console held before.
 */
public final class RemoteConfigConsole {
    private static final Map<String, String> changed = new HashMap<>();

    public static void put(String key, String value) {
        synchronized (FirebaseRemoteConfig.console) {
            if (!changed.containsKey(key)) {
                changed.put(key, FirebaseRemoteConfig.console.get(key));
            }
            if (value == null) {
                FirebaseRemoteConfig.console.remove(key);
            } else {
                FirebaseRemoteConfig.console.put(key, value);
            }
        }
    }

    public static void restore() {
        for (Map.Entry<String, String> entry : changed.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
        changed.clear();
    }
}
