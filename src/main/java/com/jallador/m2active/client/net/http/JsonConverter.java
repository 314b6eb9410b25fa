/*
 * Converts a parsed org.json value, recursively, into h tables and plain Java values.
 */
package com.jallador.m2active.client.net.http;

import a.a.a.b.h;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns JSON into script values: objects into tables, arrays into tables keyed 1..n, numbers into
 * Double, null into nil.
 */
public class JsonConverter {
   public static Object fromJson(Object json) throws JSONException {
      if(json instanceof JSONObject) {
         h table = new h();
         for(Iterator<String> keys = ((JSONObject)json).keys(); keys.hasNext();) {
            String key = keys.next();
            table.a(key, fromJson(((JSONObject)json).get(key)));
         }
         return table;
      } else if(json instanceof JSONArray) {
         h table = new h();
         for(int i = 0; i < ((JSONArray)json).length(); ++i) {
            // Keys are Doubles from 1: ["a", "b"] gives 1.0 for "a" and 2.0 for "b".
            table.a(Double.valueOf(i + 1), fromJson(((JSONArray)json).get(i)));
         }
         return table;
      } else if(json instanceof Number) {
         // Integer and Long values become Double too, so 5 arrives as 5.0.
         return Double.valueOf(((Number)json).doubleValue());
      }
      // Strings and Booleans pass through unchanged. JSONObject.NULL becomes null, also when it is
      // a table value.
      return json == JSONObject.NULL ? null : json;
   }
}
