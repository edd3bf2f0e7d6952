package utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.dradevik.mcpeaddons.MyApplication;

/**
 * The app's persisted settings (IS_REMOVED_ADS, LAST_TIME_SHOW_ADS), kept in the "APP_CONFIG"
 * preferences. A key never written reads as false, 0 or null, by the type asked for.
 */
public class ConfigHelper {
    private static ConfigHelper instance;

    private SharedPreferences preferences;

    public static ConfigHelper getInstance() {
        synchronized (ConfigHelper.class) {
            if (instance == null) {
                instance = new ConfigHelper();
            }
            return instance;
        }
    }

    public void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("APP_CONFIG", Context.MODE_PRIVATE);
    }

    /**
     * BillingManager reads and writes the store before MyApplication calls init, so the
     * application context stands in until then.
     */
    private SharedPreferences getPreferences() {
        if (preferences == null) {
            init(MyApplication.getAppContext());
        }
        return preferences;
    }

    /**
     * Boolean and Long values never come back null (callers unbox them); any other type is read
     * as the stored string.
     */
    public <T> T get(String key, Class<T> type) {
        SharedPreferences prefs = getPreferences();
        if (type == Boolean.class) {
            return type.cast(prefs.getBoolean(key, false));
        }
        if (type == Long.class) {
            return type.cast(prefs.getLong(key, 0L));
        }
        return type.cast(prefs.getString(key, null));
    }

    public void put(String key, Object value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }
}
