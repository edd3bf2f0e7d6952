/*
 * A single shared client for the add-on web API: each public method builds an endpoint URL from
 * the base URL in the "NETWORK_PREF" preferences and hands it to fetchData for plain GETs or to
 * sendData for signed requests with any method. Both run the request on the calling thread and
 * report through ResponseCallback as (success, cursor, data), where data is the response's "data"
 * value on success and an error JSONObject or null on failure. The user id, device token and
 * User-Agent are static fields loaded lazily from the same preferences file and then cached. The
 * context they use comes from setContext or else from MyApplication.getAppContext(). getInstance
 * also relaxes the calling thread's StrictMode policy so that this blocking network I/O is allowed
 * there.
 */
package com.dradevik.mcpeaddons;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.taldarel.mcpeaddons.Native;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;
import utils.LogUtils;

public class AddonClient {

    /**
     * Package and device details for the User-Agent string, filled together by initPackageInfo
     * when any of them is still null.
     */
    public static String packageName;
    public static String versionName;
    public static String deviceModel;
    public static String osName;
    public static String osVersion;
    /**
     * Cached User-Agent, backed by the "PREF_USER_AGENT" preference; getUserAgent and
     * loadUserAgent both fill it.
     */
    private static String userAgent;
    /**
     * Cached device token, backed by "PREF_DEVICE_TOKEN"; saveDeviceToken sets it to the device's
     * ANDROID_ID.
     */
    private static String deviceToken;
    /**
     * Cached "PREF_USERID" value; once it is non-null, nothing in this class reads the preference
     * again or clears it.
     */
    private static String userId;
    private static AddonClient instance;

    /**
     * Context shared by every static and instance method; each getter falls back to
     * MyApplication.getAppContext() while it is null, and setContext replaces it.
     */
    public static Context appContext;

    /**
     * Private so that the only way to get an instance is getInstance.
     */
    private AddonClient() {
        if (appContext == null) {
            appContext = MyApplication.getAppContext();
        }
        LogUtils.error(LogUtils.getTag(), "MyApplication Context " + appContext);
    }

    /**
     * Builds the error object that callers get on local validation failures, e.g. (400, "Failed to
     * report") gives {"message":"Failed to report","code":400}; it returns null when the
     * concatenated text does not parse as JSON.
     */
    public JSONObject errorJson(int errorCode, String errorMsg) {
        try {
            return new JSONObject("{\"message\":\"" + errorMsg + "\", \"code\":" + errorCode + "}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Turns a parameter map into a URL-encoded query without the leading "?", skipping keys that
     * are not Strings and pairs whose name or encoded value is empty; e.g. {lan=en, addonid=42}
     * gives "lan=en&addonid=42" or the reverse, following HashMap iteration order. An empty map
     * gives "".
     */
    private String buildQuery(java.util.HashMap params) {
        String query = "";
        try {
            String pairs = "";
            for (Object key : params.keySet()) {
                try {
                    if (!(key instanceof String)) {
                        continue;
                    }
                    String value = params.get(key) instanceof String ? params.get(key).toString() : String.valueOf(params.get(key));
                    String name = key == null ? "" : key.toString();
                    name = URLEncoder.encode(name, "UTF-8");
                    String encodedValue = URLEncoder.encode(value == null ? "" : value, "UTF-8");
                    // pairs with an empty name or value are skipped
                    if (name.length() > 0 && encodedValue.length() > 0) {
                        pairs += "&" + name + "=" + encodedValue;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            query = pairs;
        } catch (Exception e) {
            // fall back to an empty query
        }

        // Each pair was added with a leading "&", so only the first one is stripped here.
        return query.startsWith("&") ? query.substring(1) : query;
    }

    /**
     * Plain GET with the params as the query string. The userid header is set as in sendData; no
     * token or User-Agent header is set on this path. Only a 200 or 301 response is parsed. The
     * callback then gets "success", the optional "cursor", and either "data" or the "error" object;
     * any other status gets the failure callback.
     */
    private void fetchData(String urlString, java.util.HashMap params, ResponseCallback callback) {
        // A null map is treated as empty, so the URL gets no "?" at all.
        if (params == null) {
            params = new java.util.HashMap();
        }
        String query = buildQuery(params);
        if (query != null && query.length() > 0) {
            urlString = urlString + "?" + query;
        }
        LogUtils.getTag();
        try {
            URL url = new URL(urlString);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Only the connect phase is limited to 10 seconds; no read timeout is set.
            urlConnection.setConnectTimeout(10_000);
            urlConnection.setRequestMethod("GET");
            if (getUserId() != null) {
                urlConnection.setRequestProperty("userid", getUserId());
            }
            // getResponseCode sends the request and blocks until the status line arrives.
            int status = urlConnection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_MOVED_PERM) {
                ByteArrayOutputStream tmp = new ByteArrayOutputStream();
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                byte[] buff = new byte[1024];
                int size = 0;
                // Reads until the stream signals end with -1; the whole body is kept in memory
                // before parsing.
                while ((size = in.read(buff)) > 0) {
                    tmp.write(buff, 0, size);
                }

                // The bytes are decoded with the platform default charset, not a charset taken
                // from the response.
                String responseString = new String(tmp.toByteArray());
                JSONObject jsonData = new JSONObject(responseString);
                LogUtils.log(LogUtils.getTag(), "Response : " + jsonData);
                // "cursor" is passed through for paging and is null when the response has none.
                String cursor = jsonData.optString("cursor", null);
                // A missing or non-boolean "success" reads as false, so such a response takes the
                // failure branch with whatever "error" object is present, possibly null.
                boolean success = jsonData.optBoolean("success");
                if (success) {
                    callback.onResult(true, cursor, jsonData.opt("data"));
                } else {
                    callback.onResult(false, cursor, jsonData.optJSONObject("error"));
                }
                return;
            }
            // Any other status: the error stream (null when there is no body) is drained, and the
            // failure callback below follows.
            try {
                // getErrorStream returns null when there is no error body, which makes the
                // InputStreamReader constructor throw the NullPointerException caught below.
                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream(), StandardCharsets.UTF_8), 1024);
                while (reader.readLine() != null) {
                }
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NegativeArraySizeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after a status other than 200 or 301, or when an exception escaped above.
        // Callers then get (false, null, null) with no error object.
        callback.onResult(false, null, null);
    }

    /**
     * The package looked up is this fixed name, not the context's own package. If it is not
     * installed, the exception leaves versionName, deviceModel, osName and osVersion unset (null
     * on first use), and the User-Agent then contains "null" in those places.
     */
    private static void initPackageInfo(Context context) {
        try {
            packageName = "com.modsforminecraft.mcpeaddons";
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
            deviceModel = buildDeviceName();
            osName = "Android";
            osVersion = Build.VERSION.RELEASE;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Upper-cases only the first character, e.g. "samsung" gives "Samsung"; null or empty input
     * gives "".
     */
    private static String capitalize(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    /**
     * Only the "facebook" provider is checked: with a current token it starts an async refresh and
     * returns true at once without waiting for the result; without a token it logs the user out
     * and returns false. Any other non-null provider counts as valid, and a null provider does
     * not.
     */
    private boolean checkFacebookSession(String provider) {
        if (provider == null) {
            return false;
        }
        if (provider.equalsIgnoreCase("facebook")) {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null) {
                AccessToken.refreshCurrentAccessTokenAsync();
                LogUtils.error(LogUtils.getTag(), "Refresh Access Token " + provider);
            } else {
                LogUtils.error(LogUtils.getTag(), "Not valid " + provider + "  Logout!!!!");
                LoginManager.getInstance().logOut();
                return false;
            }
        }
        return true;
    }

    /**
     * Avoids repeating the maker name, e.g. MANUFACTURER "Google" with MODEL "Pixel 5" gives
     * "Google Pixel 5", while MODEL "Samsung SM-X" with MANUFACTURER "Samsung" gives "Samsung
     * SM-X". The prefix test is case-sensitive.
     */
    private static String buildDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Looks in memory first, then in "PREF_DEVICE_TOKEN", and only then creates and stores a token
     * through saveDeviceToken.
     */
    public static String getDeviceToken() {
        if (appContext == null) {
            appContext = MyApplication.getAppContext();
        }
        if (deviceToken == null) {
            deviceToken = appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE).getString("PREF_DEVICE_TOKEN", null);
            if (deviceToken == null) {
                saveDeviceToken();
            }
        }
        return deviceToken;
    }

    public static void saveDeviceToken() {
        if (appContext == null) {
            appContext = MyApplication.getAppContext();
        }

        // The ANDROID_ID becomes the token; commit writes it synchronously before the field is
        // updated.
        String androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE).edit()
                .putString("PREF_DEVICE_TOKEN", androidId)
                .commit();
        deviceToken = androidId;
    }


    /**
     * The instance is created on the first call and reused after that.
     */
    public static AddonClient getInstance() {
        if (instance == null) {
            instance = new AddonClient();
        }
        // This runs on every call, not just the first: the calling thread's policy becomes
        // permitAll, so the synchronous network calls in fetchData and sendData do not raise
        // StrictMode violations on that thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        return instance;
    }

    /**
     * Resolution order is memory, then "PREF_USER_AGENT", then a freshly built
     * "packageName/versionName (deviceModel; osName osVersion)". Whichever value is found is
     * written back to the preferences asynchronously with apply.
     */
    public String getUserAgent() {
        if (userAgent == null || userAgent.length() == 0) {
            if (appContext == null) {
                appContext = MyApplication.getAppContext();
            }
            SharedPreferences networkSettings = appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
            userAgent = networkSettings.getString("PREF_USER_AGENT", null);
            if (userAgent == null) {
                if (packageName == null || versionName == null || deviceModel == null || osName == null || osVersion == null) {
                    initPackageInfo(appContext);
                }
                userAgent = packageName + "/" + versionName + " (" + deviceModel + "; " + osName + " " + osVersion + ")";
            }
            networkSettings.edit().putString("PREF_USER_AGENT", userAgent).apply();
        }
        return userAgent;
    }

    /**
     * Base URL that can be overridden in preferences. Every endpoint uses it, through getApiBaseUrl.
     */
    private String getBaseUrlFromPrefs() {
        // The stored "PREF_BASE_URL" wins; the default applies only when none is stored.
        SharedPreferences sharedPreferences = appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
        return sharedPreferences.getString("PREF_BASE_URL", "https://api.example");
    }

    public String getApiBaseUrl() {
        return getBaseUrlFromPrefs();
    }

    /**
     * Replaces the context for all users of this class, including the static getters.
     */
    public void setContext(Context context) {
        appContext = context;
    }

    /**
     * Checks connectivity first and reports errorJson(0, ...) without making a request when there
     * is no network. URLs under the API base URL are signed, a body is written only for POST or
     * PUT, and a 200 or 301 response is parsed exactly as in fetchData. Exceptions other than the
     * three caught at the end propagate to the caller.
     */
    public void sendData(final JSONObject body, final String httpMethod, String urlStr, final ResponseCallback callback) {
        if (isNetworkAvailable(appContext) == false) {
            callback.onResult(false, null, errorJson(0, "Not reachable connection.."));
            return;
        }
        try {
            URL url = new URL(urlStr);
            String postData = null;
            if (body != null) {
                postData = body.toString();
                LogUtils.getTag();
            }

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(10_000);
            urlConnection.setRequestMethod(httpMethod);
            LogUtils.getTag();

            if (getUserId() != null) {
                urlConnection.setRequestProperty("userid", getUserId());
            }

            String accessToken = null;
            // Only requests aimed at the API base URL carry the timestamp and token headers; any
            // other URL is sent unsigned.
            if (urlStr.startsWith(getApiBaseUrl())) {
                Calendar now = Calendar.getInstance();
                // Seconds since the epoch, e.g. 12345678 ms gives "12345".
                String timestamp = Long.toString(now.getTimeInMillis() / 1000);
                // The token is computed over the path relative to the base, e.g. base +
                // "/addon/7/report" gives "/addon/7/report"; urlStr is no longer used to open the
                // connection, which was created above.
                urlStr = urlStr.replaceFirst(getApiBaseUrl(), "");
                if (getUserId() != null) {
                    // When a user id is known it becomes the fourth input to the token, after
                    // path, timestamp and method.
                    accessToken = Native.getInstance().createToken(new String[]{urlStr, timestamp, httpMethod, getUserId()});
                } else {
                    accessToken = Native.getInstance().createToken(new String[]{urlStr, timestamp, httpMethod});
                }
                urlConnection.setRequestProperty("timestamp", timestamp);
                urlConnection.setRequestProperty("token", accessToken);
            }
            urlConnection.setRequestProperty("android_id", getAndroidId());

            // DELETE sends only a form Content-Type and never a body; GET gets no extra headers.
            if (httpMethod.equalsIgnoreCase("DELETE")) {
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            } else if (httpMethod.equalsIgnoreCase("POST") || httpMethod.equalsIgnoreCase("PUT")) {
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                // On this path the User-Agent is set only for POST and PUT.
                urlConnection.setRequestProperty("User-Agent", getUserAgent());
                if (postData != null) {
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    // Content-Length is the UTF-8 byte count, which can differ from the character
                    // count for non-ASCII text.
                    urlConnection.setRequestProperty("Content-Length", Integer.toString(postData.getBytes("UTF-8").length));
                    OutputStream os = urlConnection.getOutputStream();
                    os.write(postData.getBytes("UTF-8"));
                    os.flush();
                }
            }
            int status = urlConnection.getResponseCode();

            if (status == HttpURLConnection.HTTP_OK || status == HttpURLConnection.HTTP_MOVED_PERM) {
                ByteArrayOutputStream buff = new ByteArrayOutputStream();
                byte[] tmp = new byte[1024];
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                int size = 0;

                try {
                    while ((size = in.read(tmp)) > 0) {
                        buff.write(tmp, 0, size);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onResult(false, null, null);
                    return;
                }

                JSONObject jsonData = new JSONObject(new String(buff.toByteArray()));
                LogUtils.getTag();
                String cursor = jsonData.optString("cursor", null);
                boolean success = jsonData.optBoolean("success");
                if (success) {
                    callback.onResult(true, cursor, jsonData.opt("data"));
                } else {
                    callback.onResult(false, cursor, jsonData.optJSONObject("error"));
                }

                return;
            } else {
                try {
                    Log.d("_111", "SendData: request failed");
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream(), StandardCharsets.UTF_8), 1024);
                    while (reader.readLine() != null) {
                    }
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                    callback.onResult(false, null, null);
                    return;
                }
                LogUtils.getTag();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached after an unreadable non-200/301 response or one of the caught exceptions.
        callback.onResult(false, null, null);
    }

    /**
     * Static twin of getUserAgent that uses the given context rather than the shared one, then
     * logs the resolved value.
     */
    public static String loadUserAgent(Context context) {
        if (userAgent == null || userAgent.length() == 0) {
            SharedPreferences networkSettings = context.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
            userAgent = networkSettings.getString("PREF_USER_AGENT", null);
            if (userAgent == null) {
                if (packageName == null || versionName == null || deviceModel == null || osName == null || osVersion == null) {
                    initPackageInfo(context);
                }
                userAgent = packageName + "/" + versionName + " (" + deviceModel + "; " + osName + " " + osVersion + ")";
            }
            networkSettings.edit().putString("PREF_USER_AGENT", userAgent).apply();
        }

        LogUtils.error(LogUtils.getTag(), "USER AGENT>> " + userAgent);
        return userAgent;
    }

    /**
     * A missing "PREF_USERID" leaves the field null, so the preference is read again on the next
     * call until a value appears.
     */
    public String getUserId() {
        if (appContext == null) {
            appContext = MyApplication.getAppContext();
        }
        if (userId == null) {
            SharedPreferences accountSettings = appContext.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
            userId = accountSettings.getString("PREF_USERID", null);
        }
        LogUtils.error(LogUtils.getTag(), "GET USER ID :: " + userId);
        return userId;
    }

    public boolean isSessionValid() {
        String provider = getLoginProvider();
        LogUtils.error(LogUtils.getTag(), "Valid Session " + provider);
        return checkFacebookSession(provider);
    }

    /**
     * Uses MyApplication's context directly, not appContext, and reads the value fresh on every
     * call instead of using the cached device token.
     */
    public static String getAndroidId() {
        return Settings.Secure.getString(MyApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The provider comes from the separate "PREF_MCPE_ADDONS" preferences file, not from
     * "NETWORK_PREF".
     */
    public String getLoginProvider() {
        return MyApplication.getAppContext().getSharedPreferences("PREF_MCPE_ADDONS", Context.MODE_PRIVATE).getString("LOGIN_PROVIDER", null);
    }

    public void getAddons(java.util.HashMap options, ResponseCallback callback) {
        fetchData(getApiBaseUrl() + "/addons", options, callback);
    }

    /**
     * Unlike getAddons, a null parameter map is refused with a 400 error instead of being sent as
     * an empty query.
     */
    public void getAddonReviews(String id, java.util.HashMap data, ResponseCallback callback) {
        if (data == null) {
            callback.onResult(false, null, errorJson(400, "Not found addons"));
            return;
        }
        String url = getApiBaseUrl() + "/addon/" + id + "/reviews";
        fetchData(url, data, callback);
    }

    /**
     * A network that is still connecting already counts as available.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * A null requestData sends no body. Of the two methods, only PUT writes one.
     */
    public void updateOrDeleteRequest(String id, java.util.HashMap requestData, boolean isDeleted, ResponseCallback callback) {
        // The error message names the action that was requested, e.g. "Failed to delete".
        if (id == null) {
            callback.onResult(false, null, errorJson(400, "Failed to " + (isDeleted ? "delete" : "update")));
            return;
        }
        String url = getApiBaseUrl() + "/addon/request/" + id;
        String method = isDeleted ? "DELETE" : "PUT";
        JSONObject data = requestData == null ? null : new JSONObject(requestData);
        sendData(data, method, url, callback);
    }

    public void getMessages(ResponseCallback callback) {
        // Without a user id this reports failure with no error object and sends nothing.
        if (getUserId() == null) {
            callback.onResult(false, null, null);
            return;
        }
        String url = getApiBaseUrl() + "/user/message";
        fetchData(url, null, callback);
    }

    public void markMessageRead(String msgId, ResponseCallback callback) {
        if (msgId == null || getUserId() == null) {
            callback.onResult(false, null, null);
            return;
        }

        String url = getApiBaseUrl() + "/user/message/read/" + msgId;
        sendData(null, "DELETE", url, callback);
    }

    /**
     * Reports each add-on's download at most once successfully: the "DOWNLOADED" preferences keep
     * a flag per add-on id. The POST runs on a new thread because sendData blocks. The callback
     * stores the request's success, so a failed attempt is retried on a later call. The caller
     * gets no result.
     */
    public void sendDownloadStat(Context context, final String addonId) {
        if (addonId == null) {
            return;
        }
        final SharedPreferences downloadedPrefs = context.getSharedPreferences("DOWNLOADED", Context.MODE_PRIVATE);
        boolean sent = downloadedPrefs.getBoolean(addonId, false);
        LogUtils.error(LogUtils.getTag(), "Send download " + addonId + " : " + sent);
        if (sent) {
            return;
        }
        new Thread() {
            public void run() {

                String url = getApiBaseUrl() + "/addon/" + addonId + "/downloaded";
                sendData(null, "POST", url, new ResponseCallback() {
                    @Override
                    public void onResult(boolean success, String cursor, Object data) {
                        downloadedPrefs.edit()
                                .putBoolean(addonId, success)
                                .commit();
                    }
                });
            }
        }.start();
    }

    public void getAddonStats(ResponseCallback callback) {
        String url = getApiBaseUrl() + "/addons/stat";
        fetchData(url, null, callback);
    }

    public void searchAddonStats(ResponseCallback callback) {
        String url = getApiBaseUrl() + "/addons/stat/search";
        fetchData(url, null, callback);
    }

    /**
     * A null map is refused with "Login failed."; otherwise the map is sent as a JSON body with
     * PUT.
     */
    public void updateUser(java.util.HashMap userData, ResponseCallback callback) {
        if (userData == null) {
            callback.onResult(false, null, errorJson(400, "Login failed."));
            return;
        }
        String url = getApiBaseUrl() + "/user";
        sendData(new JSONObject(userData), "PUT", url, callback);
    }

    /**
     * Sends the new Facebook token to the server (PUT /user) after a re-login. A null token sends
     * nothing and reports the failure.
     */
    public void reauthenticate(AccessToken accessToken, ResponseCallback callback) {
        java.util.HashMap userData = null;
        if (accessToken != null) {
            userData = new java.util.HashMap();
            userData.put("facebook_token", accessToken.getToken());
        }
        updateUser(userData, callback);
    }

    public void getAddonRequests(java.util.HashMap options, ResponseCallback callback) {
        fetchData(getApiBaseUrl() + "/addon/requests", options, callback);
    }


    /**
     * All three arguments are required; the options map becomes the JSON body of the POST.
     */
    public void reportReview(String addonId, String reviewerId, java.util.HashMap options, ResponseCallback callback) {
        if (addonId == null || reviewerId == null || options == null) {
            callback.onResult(false, null, errorJson(400, "Failed to report"));
            return;
        }
        String url = getApiBaseUrl() + "/addon/" + addonId + "/reviewer/" + reviewerId + "/report";
        sendData(new JSONObject(options), "POST", url, callback);
    }

    public void reportAddon(String addonId, java.util.HashMap options, ResponseCallback callback) {
        if (addonId == null || options == null) {
            callback.onResult(false, null, errorJson(400, "Failed to report"));
            return;
        }
        String url = getApiBaseUrl() + "/addon/" + addonId + "/report";
        sendData(new JSONObject(options), "POST", url, callback);
    }

    public void reportAddonRequest(String rqId, java.util.HashMap options, ResponseCallback callback) {
        if (rqId == null || options == null) {
            callback.onResult(false, null, errorJson(400, "Failed to report"));
            return;
        }
        String url = getApiBaseUrl() + "/addon/request/" + rqId + "/report";
        sendData(new JSONObject(options), "POST", url, callback);
    }

    /**
     * Liking and unliking use the same URL; only the method differs, POST to like and DELETE to
     * unlike.
     */
    public void likeRequest(String rqId, boolean like, ResponseCallback callback) {
        String url = getApiBaseUrl() + "/addon/request/" + rqId + "/like";
        sendData(null, like ? "POST" : "DELETE", url, callback);
    }

    public void submitAddonRequest(java.util.HashMap data, ResponseCallback callback) {
        String url = getApiBaseUrl() + "/addon/request";
        sendData(new JSONObject(data), "POST", url, callback);
    }

    /**
     * The add-on id is checked before the review id, so only the first missing one is reported;
     * both are refused when null or empty.
     */
    public void replyToReview(String addonId, String reviewId, String reply, ResponseCallback callback) {
        if (addonId == null || addonId.length() == 0) {
            callback.onResult(false, null, errorJson(400, "Not found addon"));
        } else if (reviewId == null || reviewId.length() == 0) {
            callback.onResult(false, null, errorJson(400, "Not found review"));
        } else {
            String url = getApiBaseUrl() + "/addon/" + addonId + "/reviewer/" + reviewId + "/reply";
            java.util.HashMap data = new java.util.HashMap();
            data.put("reply", reply);
            sendData(new JSONObject(data), "POST", url, callback);
        }
    }

    /**
     * POST /addon/{id}/review {rate, text}: writes the user's review; the answer holds the add-on's
     * new rating, {rate: {count, sum, avg}}.
     */
    public void postReview(String addonId, int rate, String text, ResponseCallback callback) {
        String url = getApiBaseUrl() + "/addon/" + addonId + "/review";
        java.util.HashMap data = new java.util.HashMap();
        data.put("rate", rate);
        data.put("text", text);
        sendData(new JSONObject(data), "POST", url, callback);
    }

    /**
     * Sent as a GET whose query carries the target language and the add-on id.
     */
    public void translateAddon(String addonId, String lan, ResponseCallback callback) {
        String url = getBaseUrlFromPrefs() + "/translate";
        java.util.HashMap params = new java.util.HashMap();
        params.put("lan", lan);
        params.put("addonid", addonId);
        fetchData(url, params, callback);
    }

    public void placeholderRequest(Object obj, ResponseCallback callback) {
    }

    public void setGoogleApiClient(GoogleApiClient googleApiClient) {
    }

    /**
     * success and data follow the server's "success" flag: data is the response's "data" value of
     * any JSON type on success, and otherwise an error JSONObject or null. cursor is the
     * response's paging value or null.
     */
    public interface ResponseCallback {
        void onResult(boolean success, String cursor, Object data);
    }
}
