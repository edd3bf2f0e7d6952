/*
 * Sends app analytics events to Firebase Analytics through one shared instance. Every logging
 * method except logSearch ends in logEvent, which copies the string parameters into a Bundle and
 * rewrites the event name and each key with toFirebaseName before sending. logSearch builds its
 * own Bundle under Firebase's predefined search event and parameter. The Firebase handle is
 * fetched once from the application context in the constructor, so callers pass no Context, and
 * init does nothing.
 */
package utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dradevik.mcpeaddons.MyApplication;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsHelper {
    private static AnalyticsHelper instance;

    private FirebaseAnalytics firebaseAnalytics;

    public AnalyticsHelper() {
        firebaseAnalytics = FirebaseAnalytics.getInstance(MyApplication.getAppContext());
    }

    /**
     * The check and creation run under the class lock, so two threads calling at once get the same
     * instance.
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
    /**
     * Only keys are rewritten, not values. A null map still sends the event, with an empty Bundle.
     */
    public void logEvent(String event, Map<String, String> params) {
        Bundle bundle = new Bundle();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                bundle.putString(toFirebaseName(param.getKey()), param.getValue());
            }
        }
        firebaseAnalytics.logEvent(toFirebaseName(event), bundle);
    }

    public void logEventDetails(String event, Map<String, String> params){
        logEvent(event, params);
    }
    /**
     * Turns a category/action/label/value tuple into an event named after the category. For
     * example ("Addon","open","x","1") becomes event "Addon" with three string parameters. Null
     * arguments are still put in the map and reach the Bundle as null strings.
     */
    public void logSimpleEvent(String category, String action, String label, String value){
        Map<String, String> params = new HashMap<>();
        params.put("action", action);
        params.put("label", label);
        params.put("value", value);
        logEvent(category, params);
    }

    public void logOpen(String event, Map<String, String> params) {
        logEvent(event, params);
    }

    /**
     * Logs Firebase's search event with the term; the other values are added when given.
     */
    public void logSearch(String query, String category, String action, String label) {
        Bundle bundle = new Bundle();
        // The search term is always put, even when query is null, while the three optional values
        // are skipped when null.
        bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, query);
        if (category != null) {
            bundle.putString("category", category);
        }
        if (action != null) {
            bundle.putString("action", action);
        }
        if (label != null) {
            bundle.putString("label", label);
        }
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SEARCH, bundle);
    }

    /**
     * Firebase takes names of letters, digits and underscores, at most 40 long: "Open Detail Addon"
     * is logged as "Open_Detail_Addon".
     */
    private static String toFirebaseName(String name) {
        String safeName = name.replaceAll("[^A-Za-z0-9_]", "_");
        return safeName.length() > 40 ? safeName.substring(0, 40) : safeName;
    }
}
