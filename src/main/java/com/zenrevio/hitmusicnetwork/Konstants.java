/*
 * Holds app-wide constants: the station name, server URLs for config, the stream list, images,
 * links and voting, the local broadcast action, and a logging switch. DevLog writes at info level
 * only when K_DEV_APP is true, so while it is false every DevLog call prints nothing.
 */
package com.zenrevio.hitmusicnetwork;

import android.util.Log;

public final class Konstants {

    public static final boolean K_DEV_APP = false;

    public static final String K_APP_NAME = "Demo Station";
    public static final String K_APP_TYPE = "android";

    public static final String K_APP_CONFIG_URL = "https://apps.radiohost.example/apps/public/DemoStation/config/android_config.json";
    public static final String K_APP_LINK = "https://apps.radiohost.example/apps/public/xxxxx/links/website.html";
    /**
     * #0# and #1# are placeholders in the station and vote query parameters.
     */
    public static final String K_VOTE_URL = "https://apps.radiohost.example/apps/common/voting/listen.php?platform=Android&station=#0#&vote=#1#";
    public static final String K_VOTE_MSG = "Thanks for voting!";

    public static final String K_RADIO_STREAM_LIST_URL = "https://apps.radiohost.example/apps/public/DemoStation/streams/streaming.dat";
    public static final String K_DEFAULT_IMG_URL = "https://apps.radiohost.example/apps/public/DemoStation/logos/512x512.png";
    /**
     * HomeActivity replaces this image URL, and an empty one, with K_DEFAULT_IMG_URL.
     */
    public static final String K_IMG_RADIO_URL_OLD = "https://cdn.radiohost.example/images/radio.png";

    public static final String K_RADIO_URL = "https://apps.radiohost.example/apps/streams/DemoStation/DemoStation_aac.pls";
    public static final String K_USERNAME = "LiteFMGospel";

    public static final String K_MSG_NO_INTERNET = "Unable to communicate with server, please check your internet connection and reload the app.";

    /**
     * Action of HomeActivity's local player broadcasts; the key of the extra names the event, such
     * as start, stop or update.
     */
    public static final String K_PLAYER_NOTIFICATION = "player-update-notification";

    public static final String K_EMAIL_URL = "https://apps.radiohost.example/apps/public/DemoStation/email.php";

    public static final String K_LINK_WEBSITE = "https://apps.radiohost.example/apps/public/DemoStation/links/website.html";
    public static final String K_LINK_FACEBOOK = "https://apps.radiohost.example/apps/public/DemoStation/links/facebook.html";
    public static final String K_LINK_TWITTER = "https://apps.radiohost.example/apps/public/DemoStation/links/twitter.html";

    /**
     * Ends with an open artist query parameter.
     */
    public static final String K_ARTIST_INFO_URL = "https://cdn.radiohost.example/api?artist=";

    public static void DevLog(String category, String logMsg) {
        if (K_DEV_APP) Log.i(category, logMsg);
    }
}
