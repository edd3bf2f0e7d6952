package com.dradevik.mcpeaddons;

import android.content.Context;

import com.dradevik.mcpeaddons.event.EventInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import utils.JsonConverter;
import utils.LogUtils;

public class AddonListParser {

    /**
     * Nested objects become HashMaps and arrays ArrayLists, as loadInfo casts them.
     */
    public static Map parseAddon(JSONObject json) throws JSONException {
        return JsonConverter.toMap(json);
    }

    public static EventInfo parseEvent(JSONObject json) throws JSONException {
        return new EventInfo(JsonConverter.toMap(json));
    }

    /**
     * Reads a file shipped in the app's assets. A file that cannot be read gives an empty list,
     * "[]".
     */
    public static String readFile(Context context, String fileName) {
        try {
            InputStream in = context.getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int size;
            while ((size = in.read(buffer)) > 0) {
                out.write(buffer, 0, size);
            }
            in.close();
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtils.error(LogUtils.getTag(), "Failed to read " + fileName + " : " + e.getMessage());
        }
        return "[]";
    }
}
