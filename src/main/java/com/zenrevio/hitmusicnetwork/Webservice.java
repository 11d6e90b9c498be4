/*
 * Lazily creates one shared instance and, inside it, one Volley request queue built from the
 * application context, so queued requests hold no activity. It also offers a short toast helper
 * and the artist lookup, whose response and error go straight to the caller's listeners.
 */
package com.zenrevio.hitmusicnetwork;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's one Volley queue and what is playing now: the stream title in artistname and
 * the artist's image URL in pic.
 */
public class Webservice {

    private static Webservice instance;
    private RequestQueue requestQueue;

    public String activity;
    public String artistname;
    public String pic;

    public static synchronized Webservice getInstance() {
        if (instance == null) instance = new Webservice();
        return instance;
    }

    public synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        return requestQueue;
    }

    public void showmessage(Activity activ, int resId) {
        Toast.makeText(activ, resId, Toast.LENGTH_SHORT).show();
    }

    public void GET_ARTISTINFO(Context context, String artist, String song,
                               Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The artist is trimmed and percent-encoded before being appended, so " Nobody Known "
        // becomes Nobody%20Known.
        String url = Konstants.K_ARTIST_INFO_URL + Uri.encode(artist.trim());
        getRequestQueue(context).add(new StringRequest(url, listener, errorListener));
    }
}
