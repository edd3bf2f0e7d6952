/*
 * Converts between org.json trees and plain Java collections in both directions, recursing through
 * nesting. toMap and toList turn JSONObject into HashMap and JSONArray into ArrayList, with
 * JSONObject.NULL becoming null. toJsonValue walks Maps and Iterables back into JSONObject and
 * JSONArray and leaves other values as they are.
 */
package utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonConverter {

    /**
     * Numbers, strings and booleans pass through as org.json produced them. Only nested objects
     * and arrays are rebuilt.
     */
    private static Object toJavaValue(Object object) throws JSONException {
        if(object == JSONObject.NULL){
            return null;
        }

        if(object instanceof JSONObject){
            return toMap((JSONObject) object);
        }

        if(object instanceof JSONArray){
            return toList((JSONArray) object);
        }

        return object;
    }

    public static Object toJsonValue(Object value) throws JSONException {
        Object newObject = null;
        if(value instanceof Map<?,?>){
            JSONObject jsonObject = new JSONObject();
            // Keys are turned into strings with toString, so a null key throws. org.json's put
            // removes the key for a null value, so null map values are dropped.
            Map<Object,Object> map = (Map<Object, Object>) value;
            for (Object key : map.keySet()) {
                jsonObject.put(key.toString(), toJsonValue(map.get(key)));
            }
            newObject = jsonObject;
        }else if(value instanceof Iterable<?>){
            JSONArray jsonArray = new JSONArray();
            for (Object item : ((Iterable<?>) value)) {
                jsonArray.put(toJsonValue(item));
            }
            newObject = jsonArray;
        }else{
            // Arrays such as Object[] are not Iterable, so they are returned unchanged.
            newObject = value;
        }

        return newObject;
    }

    public static List toList(JSONArray jsonArray) throws JSONException {
        List<Object> list = new ArrayList<>();
        for(int i = 0, count = jsonArray.length(); i < count; i++){
            list.add(toJavaValue(jsonArray.get(i)));
        }
        return list;
    }

    public static Map<String, Object> toMap(JSONObject jsonObject) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        // Keys are read in the object's iteration order, but the HashMap keeps no order.
        Iterator keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            map.put(key, toJavaValue(jsonObject.get(key)));
        }
        return map;
    }
}
