/*
 * Runs two network requests, an app status check and a list of apps, and reports each result
 * through a listener callback. Both first test connectivity. When offline, they call the listener
 * at once with a ServiceException carrying code -1009. Otherwise they hand a GET request to
 * ConnectionManager and parse its JsonElement response in the completion callback. On success the
 * listener gets parsed data and a null error; otherwise it gets null data.
 */
package com.rallatro.basicapp;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataManager {

    /**
     * Key of the JSON array that holds the app entries in the fetchApps response.
     */
    public static final String kEntries = "entries";
    
	public static void checkStatus(final Context context, final OnCheckStatusCompleteListener listener){
    	
    	if(!Utilities.checkInternetConnection(context)) {
			ServiceException error = new ServiceException("No internet connection", -1009);
			listener.OnCheckStatusComplete(null, error);
    	}else{
	    	ConnectionManager connManager = new ConnectionManager(context);
	    	
	    	// Dots and hyphens are removed before the name fills the URI template, so
	    	// com.rallatro.basicapp becomes comrallatrobasicapp.
	    	String packageName = context.getPackageName().replaceAll("[.-]", "");
	    	
	    	connManager.createGetConnection(null, String.format(context.getResources().getString(R.string.app_status_uri), packageName), new ConnectionManager.onConnectionCompleteListener() {
				@Override
				public void onConnectionComplete(JsonElement response, ServiceException error) {
					
					// A null response with no error still reaches the listener, with both
					// arguments null.
					if(error != null || response == null) {
						listener.OnCheckStatusComplete(null, error);
						return;
					}
					
					JsonObject result = response.getAsJsonObject();
					Config config = new Config(result);
					listener.OnCheckStatusComplete(config, null);
					
				}
			});
    	}
    }
	
    public static void fetchApps(final Context context, final OnAppsFetchCompleteListener listener){
    	
    	if(!Utilities.checkInternetConnection(context)) {
			ServiceException error = new ServiceException("No internet connection", -1009);
			listener.OnAppsFetchComplete(null, error);
    	}else{
	    	ConnectionManager connManager = new ConnectionManager(context);
	    	
	    	connManager.createGetConnection(null, context.getResources().getString(R.string.apps_uri), new ConnectionManager.onConnectionCompleteListener() {
				@Override
				public void onConnectionComplete(JsonElement response, ServiceException error) {
					
					if(error == null && response != null) {	
						ArrayList<AppModel> apps = new ArrayList<AppModel>();
						JsonArray jArray;
						JsonObject result = response.getAsJsonObject();
						
						// A missing or JSON-null entries field is treated as an empty array, so
						// the listener gets an empty list rather than an error.
						if(result.has(kEntries) && !result.get(kEntries).isJsonNull()) {
							jArray = result.get(kEntries).getAsJsonArray();
						}
						else {
							jArray = new JsonArray();
						}
						
						for (JsonElement el : jArray){
							JsonObject jobj = el.getAsJsonObject();
							AppModel app = new AppModel(jobj);
							// An app with a tag string is kept only when one of its
							// comma-separated tags, ignoring spaces around commas, equals the
							// app_tag resource; for example "quotes, daily" splits into quotes and
							// daily. Apps with no tags are always kept.
							if(app.appTags != null) {
								List<String> appTags = Arrays.asList(app.appTags.split("\\s*,\\s*"));
								if(appTags.indexOf(context.getResources().getString(R.string.app_tag)) != -1)
									apps.add(app);
							}
							else {
								apps.add(app);
							}
							
							
						}
						listener.OnAppsFetchComplete(apps, null);
					}
					else {
						listener.OnAppsFetchComplete(null, error);
					}
				}
			});
    	}
    	
     }
    
    public interface OnAppsFetchCompleteListener {
		void OnAppsFetchComplete(ArrayList<AppModel> apps, ServiceException error);
	}
    
    public interface OnCheckStatusCompleteListener {
		void OnCheckStatusComplete(Config config, ServiceException error);
	}


}
