package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Test side of the Remote Config console: sets values the way someone would on the console;
 * AppTestBase puts them back after each test.
 */
public final class RemoteConfigConsole {
    private static final Map<String, String> saved = new HashMap<>();

    public static void set(String key, String value) {
        synchronized (FirebaseRemoteConfig.console) {
            if (!saved.containsKey(key)) {
                saved.put(key, FirebaseRemoteConfig.console.get(key));
            }
            FirebaseRemoteConfig.console.put(key, value);
        }
    }

    public static void restore() {
        synchronized (FirebaseRemoteConfig.console) {
            for (Map.Entry<String, String> entry : saved.entrySet()) {
                if (entry.getValue() == null) {
                    FirebaseRemoteConfig.console.remove(entry.getKey());
                } else {
                    FirebaseRemoteConfig.console.put(entry.getKey(), entry.getValue());
                }
            }
            saved.clear();
        }
    }
}
