package utils;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dradevik.mcpeaddons.MyApplication;

import java.util.Map;

public class AnalyticsHelper {
    private static AnalyticsHelper instance;

    /**
     * Obtains the FirebaseAnalytics instance for the application context; MyApplication must
     * already have its context when this first runs.
     */
    public AnalyticsHelper() {
        FirebaseAnalytics.getInstance(MyApplication.getAppContext());
    }

    /**
     * The class lock ensures only one instance is created when several threads call this at once.
     */
    public static AnalyticsHelper getInstance() {
        synchronized (AnalyticsHelper.class) {
            if (instance == null) {
                instance = new AnalyticsHelper();
            }
            return instance;
        }
    }

    public void init(Context context){

    }
    public void logEvent(String event, Map<String, String> params) {

    }

    public void logEventDetails(String event, Map<String, String> params){

    }
    public void logSimpleEvent(String category, String action, String label, String value){

    }
}
