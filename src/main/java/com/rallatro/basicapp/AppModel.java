package com.rallatro.basicapp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * One promoted app, from an element of the apps server's "entries". appUri is its store page,
 * whose "id" parameter is the app's package name.
 */
public class AppModel {

    public String appName;
    public String appUri;
    // Comma-separated app tags, or null when the app is meant for every app.
    public String appTags;
    public boolean installed;

    public AppModel(JsonObject json) {
        appName = string(json, "appName");
        appUri = string(json, "appUri");
        appTags = string(json, "appTags");
    }

    private static String string(JsonObject json, String key) {
        JsonElement element = json.get(key);
        return (element == null || element.isJsonNull()) ? null : element.getAsString();
    }
}
