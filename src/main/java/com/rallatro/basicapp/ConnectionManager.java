/*
 * Each call starts a new thread that builds the URL, sends a GET, and either records an error
 * status or parses the body as JSON. The outcome is then posted to a Handler on the main looper,
 * so the listener runs on the UI thread whichever thread made the call. On success the listener
 * gets the parsed element and a null error. A failed call gets a null response and a
 * ServiceException carrying the best status known.
 */
package com.rallatro.basicapp;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HTTP calls to the app's servers. Each runs off the main thread, and its listener is called back
 * on the main thread with the parsed JSON body or a ServiceException.
 */
public class ConnectionManager {

    /**
     * Bound to the main looper taken from the context, so every callback is delivered on the UI
     * thread.
     */
    private final Handler mHandler;

    public ConnectionManager(Context context) {
        mHandler = new Handler(context.getMainLooper());
    }

    /**
     * GETs the uri with the params, if any, added as query parameters. The error's code is the
     * HTTP status, or -1 when the server gave none.
     */
    public void createGetConnection(final Map<String, String> params, final String uri, final onConnectionCompleteListener listener) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                JsonElement response = null;
                ServiceException error = null;
                // Stays -1 when the request fails before any status line is read, for example when
                // the host cannot be reached, and that -1 becomes the error code.
                int status = -1;
                try {
                    Uri.Builder builder = Uri.parse(uri).buildUpon();
                    if (params != null) {
                        for (Map.Entry<String, String> param : params.entrySet()) {
                            builder.appendQueryParameter(param.getKey(), param.getValue());
                        }
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(builder.build().toString()).openConnection();
                    try {
                        status = connection.getResponseCode();
                        // A status of 400 or above becomes an error without the body being read;
                        // any lower status has its body parsed as JSON.
                        if (status >= 400) {
                            error = new ServiceException("Server error " + status + ": " + connection.getResponseMessage(), status);
                        } else {
                            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
                            // A malformed body throws JsonParseException, which is caught below
                            // with the status already set, so a 200 with bad JSON reports code
                            // 200.
                            response = JsonParser.parseReader(reader);
                            reader.close();
                        }
                    } finally {
                        // Disconnecting in finally releases the connection even when reading or
                        // parsing the body throws.
                        connection.disconnect();
                    }
                } catch (IOException | JsonParseException e) {
                    error = new ServiceException(e.toString(), status);
                }
                // Copied into final locals so the main-thread Runnable can capture them.
                final JsonElement result = response;
                final ServiceException failure = error;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConnectionComplete(result, failure);
                    }
                });
            }
        })).start();
    }

    public interface onConnectionCompleteListener {
        void onConnectionComplete(JsonElement response, ServiceException error);
    }
}
