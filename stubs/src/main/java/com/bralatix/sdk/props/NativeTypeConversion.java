// Stand-in for the host server's SDK: conversions between strings, numbers, maps and JSON.
package com.bralatix.sdk.props;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONObject;

public final class NativeTypeConversion {

    public static final Function<String, Integer> STRING2INTEGER = s -> Integer.valueOf(s.trim());

    private NativeTypeConversion() {
    }

    public static int stringToInt(String s, int defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean string2boolean(String s, boolean defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        switch (s.trim().toLowerCase()) {
            case "true": case "yes": case "y": case "on": case "1":
                return true;
            case "false": case "no": case "n": case "off": case "0":
                return false;
            default:
                return defaultValue;
        }
    }

    /** Reads a JSON object as properties. */
    public static GetProperty json2properties(String json) {
        Map<String, String> map = new LinkedHashMap<>();
        string2map(json, map);
        return new MapPropertyStore("json", map);
    }

    public static String properties2json(Map<String, String> properties) {
        return new JSONObject(properties).toString();
    }

    /** Reads a serialized map (a JSON object) into the given map. */
    public static void string2map(String s, Map<String, String> map) {
        JSONObject json = new JSONObject(s);
        for (String key : json.keySet()) {
            map.put(key, String.valueOf(json.get(key)));
        }
    }
}
