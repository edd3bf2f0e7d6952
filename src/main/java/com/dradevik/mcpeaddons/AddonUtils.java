package com.dradevik.mcpeaddons;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.gson.Gson;
import com.modsforminecraft.mcpeaddons.R;
import com.nex3z.flowlayout.FlowLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.JsonConverter;
import utils.LogUtils;

public class AddonUtils {

    /**
     * Abbreviated counts keep one decimal: 1234 gives "1.2K", 2000000 gives "2M".
     */
    public static String formatCount(long count, boolean abbreviate) {
        if (!abbreviate || count < 1000) {
            return String.valueOf(count);
        }
        double value = count;
        int exp = 0;
        // 999950 rounds to "1M", not "1000K".
        while (value >= 999.95 && exp < 3) {
            value /= 1000;
            exp++;
        }
        String text = String.format(Locale.US, "%.1f", value);
        if (text.endsWith(".0")) text = text.substring(0, text.length() - 2);
        return text + "KMB".charAt(exp - 1);
    }

    /**
     * The maximum of a counter, in the same form as the count it is shown against.
     */
    public static String formatLimit(long limit, boolean abbreviate) {
        return formatCount(limit, abbreviate);
    }

    /**
     * si counts in 1000s (kB, MB), otherwise in 1024s (KiB, MiB).
     */
    public static String formatFileSize(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    /**
     * Relative text ("3 days ago") within the given number of days, the date otherwise.
     */
    public static String formatDate(Context context, long millis, long days) {
        if (Math.abs(System.currentTimeMillis() - millis) < days * DateUtils.DAY_IN_MILLIS) {
            return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
        }
        return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    }

    public static String formatDate(long millis) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(millis));
    }

    public static String formatTime(Context context, long millis) {
        return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * The label of an add-on type: mcpack and mcworld use their strings, any other text is kept.
     */
    public static String toDisplayText(String type) {
        Context context = MyApplication.getAppContext();
        if ("mcpack".contentEquals(type)) {
            return context.getString(R.string.mcpack);
        } else if ("mcworld".contentEquals(type)) {
            return context.getString(R.string.mcworld);
        }
        return type;
    }

    /**
     * The label of a request category, as the request form's spinner names it.
     */
    public static String formatCategory(String category) {
        Context context = MyApplication.getAppContext();
        if ("mcpack".contentEquals(category)) {
            return context.getString(R.string.filter_request_addon_category_mcpack);
        } else if ("mcworld".contentEquals(category)) {
            return context.getString(R.string.filter_request_addon_category_mcworld);
        } else if ("other".contentEquals(category)) {
            return context.getString(R.string.filter_request_addon_category_other);
        }
        return category;
    }

    /**
     * A status label starting with a capital, as the default "Requesting".
     */
    public static String formatStatus(String status) {
        if (status.length() == 0) {
            return status;
        }
        return status.substring(0, 1).toUpperCase(Locale.US) + status.substring(1);
    }

    /**
     * A tag chip like the type chip: "title" as the text, "color" (hex without #) as the
     * background, grey when absent.
     */
    public static void addTag(Context context, HashMap tag, FlowLayout parent) {
        View cellView = LayoutInflater.from(context).inflate(R.layout.item_tag_type, null);
        TextView textView = cellView.findViewById(R.id.txt_type);
        String color = tag.containsKey("color") ? "#" + tag.get("color") : "#9b9b9b";
        textView.getBackground().setColorFilter(new PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP));
        textView.setText(String.valueOf(tag.get("title")));
        parent.addView(cellView);
    }

    /**
     * The MD5 of the url in hex; a null url gives the key of "null".
     */
    public static String urlToKey(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(url).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(url);
        }
    }

    /**
     * Adds the image to the photos as it is: a skin keeps its PNG bytes and transparency.
     */
    public static void saveToPhotos(Context context, String path) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, new File(path).getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (InputStream in = new FileInputStream(path);
             OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            LogUtils.error(LogUtils.getTag(), e.getMessage());
        }
    }

    /**
     * One prefs file of bundles, keyed by add-on id, each bundle as JSON. A later save of the
     * same add-on replaces the earlier one.
     */
    public static void saveDownloadBundle(Context context, DownloadBundle bundle) {
        context.getSharedPreferences("DOWNLOAD_BUNDLES", Context.MODE_PRIVATE).edit()
                .putString(bundle.getItemId(), new Gson().toJson(bundle))
                .apply();
    }

    /** The saved bundles, read back through DownloadBundle's map constructor. */
    public static List<DownloadBundle> getDownloadBundles(Context context) {
        List<DownloadBundle> bundles = new ArrayList<>();
        for (Object json : context.getSharedPreferences("DOWNLOAD_BUNDLES", Context.MODE_PRIVATE).getAll().values()) {
            try {
                bundles.add(new DownloadBundle(JsonConverter.toMap(new JSONObject((String) json))));
            } catch (JSONException e) {
                LogUtils.error(LogUtils.getTag(), e.getMessage());
            }
        }
        return bundles;
    }

    public static void removeDownloadBundle(Context context, String addonId) {
        context.getSharedPreferences("DOWNLOAD_BUNDLES", Context.MODE_PRIVATE).edit().remove(addonId).apply();
    }

    public static void recordAddonVisit(Context context, Map info) {
        context.getSharedPreferences("ADDON_VISITS", Context.MODE_PRIVATE).edit()
                .putLong(String.valueOf(info.get("id")), System.currentTimeMillis()).apply();
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
