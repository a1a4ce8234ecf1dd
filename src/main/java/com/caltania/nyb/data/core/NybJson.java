package com.caltania.nyb.data.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON as plain maps, over org.json: objects become maps in their key order, arrays lists,
 * whole numbers Long, other numbers Double, null null.
 */
public final class NybJson {

    private NybJson() {
    }

    /** Exactly one JSON object, or IllegalArgumentException. */
    public static Map parseObject(String text) {
        if (text == null) {
            throw new IllegalArgumentException("no JSON text");
        }
        try {
            JSONTokener tokener = new JSONTokener(text);
            Object value = tokener.nextValue();
            if (!(value instanceof JSONObject)) {
                throw new IllegalArgumentException("not a JSON object");
            }
            // Anything but white space after the object is refused.
            if (tokener.nextClean() != 0) {
                throw new IllegalArgumentException("text after the JSON object");
            }
            return (Map) plain(value);
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad JSON: " + e.getMessage());
        }
    }

    /** The fallback when the key is absent or not a whole number. */
    public static long getLong(Map map, String key, long fallback) {
        Object value = map.get(key);
        return value instanceof Long ? (Long) value : fallback;
    }

    /** The fallback when the key is absent or not a string. */
    public static String getString(Map map, String key, String fallback) {
        Object value = map.get(key);
        return value instanceof String ? (String) value : fallback;
    }

    /** Compact JSON of a map of strings, numbers, booleans, maps and lists. */
    public static String write(Map map) {
        return new JSONObject(map).toString();
    }

    private static Object plain(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(plain(array.get(i)));
            }
            return list;
        }
        if (value instanceof Integer) {
            return Long.valueOf((Integer) value);
        }
        return value == JSONObject.NULL ? null : value;
    }
}
