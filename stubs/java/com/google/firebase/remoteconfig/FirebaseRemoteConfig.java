// Stand-in for Firebase Remote Config. The console is a local JSON file of key/values, named by the
// system property "firebase.remoteconfig.console" (default stubs/remote-config.json, relative to the
// working directory); it is read into `console` when this class loads, and code under src/test may
// change `console`. fetch() takes what the console holds now (every fetch reaches it: there is no
// fetch throttling), activate() makes the fetched values the active ones, and the getters read the
// active ones, converting them as the real one does; a key not there gives ""/0/false.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

public final class FirebaseRemoteConfig {
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);

    /** The console's key/values. */
    static final Map<String, String> console = new HashMap<>();
    private static Exception consoleError;
    private static FirebaseRemoteConfig instance;

    static {
        String path = System.getProperty("firebase.remoteconfig.console", "stubs/remote-config.json");
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                console.put(key, json.get(key).toString());
            }
        } catch (Exception e) {
            consoleError = e;
        }
    }

    private Map<String, String> fetched;
    private volatile Map<String, String> active = Collections.emptyMap();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** The fetch interval is of no use here, since every fetch reads the console. */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        if (consoleError != null) {
            return Tasks.forException(consoleError);
        }
        synchronized (console) {
            fetched = new HashMap<>(console);
        }
        return Tasks.forResult(null);
    }

    /** True when fetched values were made active; false when nothing was fetched since the last. */
    public synchronized Task<Boolean> activate() {
        if (fetched == null) {
            return Tasks.forResult(false);
        }
        active = Collections.unmodifiableMap(fetched);
        fetched = null;
        return Tasks.forResult(true);
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        return new FirebaseRemoteConfigValue(active.get(key));
    }

    public String getString(String key) {
        return getValue(key).asString();
    }

    /** A value that is not a number gives the default, 0. */
    public double getDouble(String key) {
        try {
            return getValue(key).asDouble();
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    /** "1", "true", "t", "yes", "y" and "on" (any case) are true; anything else gives false. */
    public boolean getBoolean(String key) {
        String value = active.get(key);
        return value != null && TRUE.matcher(value.trim()).matches();
    }
}
