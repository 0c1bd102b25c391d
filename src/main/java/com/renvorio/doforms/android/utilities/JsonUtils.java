/*
 * Converts between a flat Hashtable of strings and the text of a JSON object. Writing puts each
 * entry in as a string member. Reading turns each member's value into a string. Both methods catch
 * a JSONException, print its stack trace and return what was built before it.
 */
package com.renvorio.doforms.android.utilities;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/** Flat string maps to and from JSON objects. */
public class JsonUtils {

    /**
     * A null table gives the text of an empty object, "{}". Member order follows the Hashtable's
     * iteration, not insertion order.
     */
    public static String hashtableToJsonString(Hashtable<String, String> table) {
        JSONObject json = new JSONObject();
        if (table != null) {
            try {
                for (Map.Entry<String, String> e : table.entrySet()) {
                    json.put(e.getKey(), e.getValue());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json.toString();
    }

    /** The object's members as strings; empty when the text is not a JSON object. */
    public static Hashtable<String, String> jsonStringToHashtable(String jsonStr) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        try {
            JSONObject json = new JSONObject(jsonStr);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString turns numbers, booleans and nested objects or arrays into their text,
                // so nothing is skipped.
                table.put(key, json.optString(key, ""));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return table;
    }
}
