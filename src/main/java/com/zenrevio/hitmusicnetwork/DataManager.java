/*
 * Downloads the stream list over the shared Volley queue, keeps only lines that are whole http or
 * https URLs, and tells the listener given at construction whether any were found. The list and
 * the failure counter are static, so every instance and caller sees the latest download.
 */
package com.zenrevio.hitmusicnetwork;

import android.content.Context;

import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the station's stream list, one stream URL a line, and keeps its http(s) URLs.
 */
public class DataManager {

    public static String APP_BACKGROUND_COLOR = "#FFE0B2";
    /**
     * Counts both network errors and lists with no usable line; callers may reset it to measure
     * new failures.
     */
    public static int ResponseFailed = 0;
    private static List<String> streams = new ArrayList<>();

    public interface TaskListener {
        void onFinishUpdate(boolean ok);
    }

    private final Context context;
    private final TaskListener listener;

    public DataManager(Context context, TaskListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void UpdateStreamData() {
        Webservice.getInstance().getRequestQueue(context).add(new StringRequest(Konstants.K_RADIO_STREAM_LIST_URL,
                response -> {
                    List<String> found = new ArrayList<>();
                    for (String line : response.split("\n")) {
                        // Trimming first removes surrounding spaces and a trailing carriage
                        // return, so an https line padded with spaces is kept without them, while
                        // ftp or plain-text lines fail the whole-string match.
                        if (line.trim().matches("https?://\\S+")) found.add(line.trim());
                    }
                    // A list with no usable line also replaces the old one, emptying it, while a
                    // network error leaves the previous list in place.
                    streams = found;
                    finish(!found.isEmpty());
                },
                error -> finish(false)));
    }

    private void finish(boolean ok) {
        if (!ok) ResponseFailed++;
        listener.onFinishUpdate(ok);
    }

    public static boolean hasValidStreams() {
        return !streams.isEmpty();
    }

    public static String getStreamUrl() {
        // Precondition: hasValidStreams() is true; get(0) throws on an empty list.
        return streams.get(0);
    }
}
