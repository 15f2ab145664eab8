/*
 * Reads each status key through Value, which stores one JSON element in three forms at once:
 * boolean, string and long. Callers then pick whichever form fits the setting. A key that is
 * missing, null, an object or an array leaves all three forms at their defaults.
 */
package com.rallatro.basicapp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * The app status from the status server; each field is read from the JSON key of its own name.
 */
public class Config {

    public final Value appMoved, movedUri, movedAlertTitle, movedAlertMessage;
    public final Value appMinVer, appCurrVer;
    public final Value compulsoryUpdateAlertTitle, compulsoryUpdateAlertMessage;
    public final Value optionalUpdateAlertTitle, optionalUpdateAlertMessage;
    public final Value showBannerAd;

    public Config(JsonObject json) {
        appMoved = new Value(json.get("appMoved"));
        movedUri = new Value(json.get("movedUri"));
        movedAlertTitle = new Value(json.get("movedAlertTitle"));
        movedAlertMessage = new Value(json.get("movedAlertMessage"));
        appMinVer = new Value(json.get("appMinVer"));
        appCurrVer = new Value(json.get("appCurrVer"));
        compulsoryUpdateAlertTitle = new Value(json.get("compulsoryUpdateAlertTitle"));
        compulsoryUpdateAlertMessage = new Value(json.get("compulsoryUpdateAlertMessage"));
        optionalUpdateAlertTitle = new Value(json.get("optionalUpdateAlertTitle"));
        optionalUpdateAlertMessage = new Value(json.get("optionalUpdateAlertMessage"));
        showBannerAd = new Value(json.get("showBannerAd"));
    }

    /**
     * One setting read as each type; a missing or null key reads as false, null and 0.
     */
    public static class Value {
        public boolean boolValue;
        public String stringValue;
        public long longValue;

        Value(JsonElement element) {
            // Any element that is not a primitive, such as an object or an array, is treated like
            // a missing key and keeps false, null and 0.
            if (element != null && element.isJsonPrimitive()) {
                JsonPrimitive primitive = element.getAsJsonPrimitive();
                // For a primitive that is not a boolean, Gson parses its string form, so "true" in
                // any case gives true, while the number 1 or the string "yes" gives false.
                boolValue = primitive.getAsBoolean();
                // Numbers and booleans keep their text form here, so 12 becomes "12" and true
                // becomes "true".
                stringValue = primitive.getAsString();
                // Only a JSON number yields a long; the string "12" leaves longValue at 0.
                longValue = primitive.isNumber() ? primitive.getAsLong() : 0;
            }
        }
    }
}
