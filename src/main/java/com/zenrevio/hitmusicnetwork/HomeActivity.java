/*
 * Hosts the app's single screen: it swaps fragments in R.id.container, relays radio player events
 * and stream metadata, and keeps the player notification current. RadioManager calls arrive here
 * as RadioListener callbacks. They are moved to the UI thread and rebroadcast as
 * K_PLAYER_NOTIFICATION local broadcasts, which mMessageReceiver passes to a visible
 * ListenNowFragment and to the service notification. A StreamTitle value flows through getinfo
 * into SharedPreferences, then getartistinfo fetches an image URL and ArtistImageTask loads the
 * bitmap and redraws the notification. The radio manager, this activity and the volume seekbar are
 * held in public static fields, and onCreate's registrations are undone in onDestroy.
 */
package com.zenrevio.hitmusicnetwork;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zenrevio.hitmusicnetwork.fragments.ContactFragment;
import com.zenrevio.hitmusicnetwork.fragments.HomeFragment;
import com.zenrevio.hitmusicnetwork.fragments.ListenNowFragment;
import com.zenrevio.hitmusicnetwork.fragments.WebviewFragment;
import com.zenrevio.playerService.RadioListener;
import com.zenrevio.playerService.RadioManager;

import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity implements RadioListener {

    /**
     * Static, so one manager survives activity recreation. It is set to null when the user
     * confirms exit, which makes the next onCreate call RadioManager.getInstance again.
     */
    public static RadioManager mRadioManager;

    private static final int NOTIFICATION_ID = 1;
    private final String[] RADIO_URL = new String[]{"https://apps.radiohost.example/apps/streams/DemoStation/DemoStation_aac.pls" };

    AudioManager audioManager;
    SharedPreferences pref;
    public static HomeActivity homeActivity;
    /**
     * Never assigned in this class; onKeyDown updates it only when it is non-null.
     */
    public static SeekBar volumeSeekbar;


    /**
     * With CLEAR_TOP, an existing HomeActivity in the task is brought forward and the activities
     * above it are finished, instead of a second copy being stacked. Crashlytics collection is
     * switched on after the start request.
     */
    public static void startHomeActivity(Context cont) {
        Intent homeIntent = new Intent(cont, HomeActivity.class);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        cont.startActivity(homeIntent);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
    }

    /**
     * The builder also serves as a "dialog showing" flag. While it is non-null, further calls do
     * nothing, so repeated failures produce one dialog. Closing the dialog resets it.
     */
    static AlertDialog.Builder builderNoInternet;
    public static void NoInternetMessage(Activity activ) {
        if (builderNoInternet == null) {
            builderNoInternet = new AlertDialog.Builder(activ);
            builderNoInternet.setTitle(Konstants.K_APP_NAME);
            builderNoInternet.setIcon(R.drawable.ic_signal_cellular_connected_no_internet_4_bar_black_24dp);
            builderNoInternet.setMessage(Konstants.K_MSG_NO_INTERNET);
            builderNoInternet.setPositiveButton("OK", (dialog, which) -> builderNoInternet = null);
            builderNoInternet.setOnDismissListener(dialog -> builderNoInternet = null);
            builderNoInternet.show();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // The receiver gets K_PLAYER_NOTIFICATION local broadcasts. It is unregistered in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(Konstants.K_PLAYER_NOTIFICATION));


        RelativeLayout activityBackground = findViewById(R.id.activity_background);
        try {
            // parseColor throws on a null or unrecognised color string; the layout then keeps its
            // default background.
            activityBackground.setBackgroundColor(Color.parseColor(DataManager.APP_BACKGROUND_COLOR));
        } catch (Exception ignored) {
        }

        // From API 23, while the app is not exempt from battery optimization, the system exemption
        // prompt opens on every create.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = getPackageName();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                startActivity(intent);
            }
        }

        registerForFCM();

        // create notification channel when API level is 26 or greater
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            // A low-importance channel shows its notifications without sound.
            // MyFirebaseMessagingService posts to this same channel id, and creating an existing
            // channel again on later creates keeps it.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, channelName, importance);
            notificationManager.createNotificationChannel(mChannel);
        }

        homeActivity = this;

        // getinfo and getartistinfo write "artistname", "songname" and "image_url" here, and
        // ArtistImageTask reads them back.
        pref = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);

        // An existing manager is reused across recreations. The listener is added on every create
        // and removed in every onDestroy.
        if (mRadioManager == null) mRadioManager = RadioManager.getInstance(HomeActivity.this.getApplicationContext(), null);
        mRadioManager.registerListener(this);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Home is shown first on every create. The tags passed to replace here and below are what
        // onBackPressed compares against.
        currentFrag = new HomeFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFrag, "HomeFragment").commit();

        forceLoadStreams();

        // check for a notification messages
        Bundle bundle = getIntent().getExtras();
        // These extras come from tapping a push notification built by MyFirebaseMessagingService;
        // a dialog appears only when both title and message are present.
        if (bundle != null) {
            String message = bundle.getString("n_message");
            String title = bundle.getString("n_title");
            if ((message != null) && (title != null)) {
                new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("Ok", null).show();
            }
        }
    }

    /**
     * Requests the stream list only when connected. It then shows the no-internet dialog once more
     * than two responses have failed; for example, ResponseFailed 3 shows it even when offline.
     */
    private void forceLoadStreams() {
        if (InternetConnection.checkConnection(this)) {
            GetDatFileForStreaming();
        }
        if (DataManager.ResponseFailed > 2) HomeActivity.NoInternetMessage(this);
    }

    private void initControls() {
    }

    /**
     * Radio callbacks are moved to the UI thread and sent as a K_PLAYER_NOTIFICATION local
     * broadcast. The extra's key (loading/start/stop) carries the state; its value is always empty.
     */
    @Override
    public void onRadioLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Konstants.K_PLAYER_NOTIFICATION);
                intent.putExtra("loading", "");
                LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(intent);
            }
        });
    }

    @Override
    public void onRadioStarted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Konstants.K_PLAYER_NOTIFICATION);
                intent.putExtra("start", "");
                LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(intent);
            }
        });
    }

    @Override
    public void onRadioStopped() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Konstants.K_PLAYER_NOTIFICATION);
                intent.putExtra("stop", "");
                LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(intent);
            }
        });
    }

    /**
     * Only the StreamTitle key is handled, and other metadata keys are ignored. getinfo runs on
     * the UI thread because it starts an AsyncTask.
     */
    @Override
    public void onMetaDataReceived(String s, final String streamtitle) {
        if (s != null && s.equals("StreamTitle")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getinfo(streamtitle);
                }
            });
        }
    }

    @Override
    public void onError() {
    }

    @Override
    public void onRadioConnected() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Webservice.getInstance().activity = "listen";
    }

    /**
     * Splits a title such as "Artist - Song", stores the parts and starts the image lookup. When
     * offline it only shows a message and leaves the stored values as they were.
     */
    public void getinfo(String streamtitle) {

        if (!InternetConnection.checkConnection(this)) {
            Webservice.getInstance().showmessage(this, R.string.internet_connection);
        } else {
            Konstants.DevLog("strartistname", streamtitle);
            String artistname, songname;

            // A title without a dash is replaced by a placeholder that has one, so index 1 below
            // always exists.
            if (!streamtitle.contains("-")) {
                streamtitle = "More music - Coming soon...";
            }

            // Limit -1 keeps trailing empty parts. "Artist - Song" gives "Artist " and " Song"
            // with their spaces, "A-B-C" gives song "B" and drops "C", and "Artist -" gives song
            // "".
            String[] valueFromSplit = streamtitle.split("-", -1);
            artistname = valueFromSplit[0];
            songname = valueFromSplit[1];

            SharedPreferences.Editor editor = pref.edit();
            // The "artistname" key stores the whole title, not the artist part; ArtistImageTask
            // passes it to showNotification after the song name.
            editor.putString("artistname", streamtitle);
            editor.putString("songname", songname);
            editor.commit();

            Webservice.getInstance().artistname = streamtitle;
            getartistinfo(artistname, songname);
            // This first run draws the notification with the new title and the image URL still
            // stored from the previous track. getartistinfo's response runs the task again with
            // the new image.
            new ArtistImageTask().execute();
        }
    }

    /**
     * Asks Webservice for artist info and stores the URL of the third image entry. Request errors
     * are ignored, so the previous image stays in place.
     */
    private void getartistinfo(String artistname, String songname) {
        Webservice.getInstance().GET_ARTISTINFO(this, artistname, songname,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        String str_url = null;

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // The body reads the same "artist" key on every pass, so it repeats
                            // once per top-level key with the same result. A missing artist, an
                            // image array with fewer than three entries or a missing "#text"
                            // throws a JSONException, which is printed and leaves pref unchanged.
                            for (int i = 0; i < jsonObject.length(); i++) {

                                JSONObject artist = jsonObject.getJSONObject("artist");
                                JSONArray imageJsonArray = artist.getJSONArray("image");
                                JSONObject img = imageJsonArray.getJSONObject(2);

                                str_url = img.getString("#text");
                                // Logs only in dev builds, for any URL other than the default
                                // image.
                                if (!str_url.equals(Konstants.K_DEFAULT_IMG_URL)) Konstants.DevLog("Bad image", str_url);

                                // An empty URL or the old generic radio image falls back to the
                                // default station image.
                                if (str_url.length() == 0 || str_url.equalsIgnoreCase(Konstants.K_IMG_RADIO_URL_OLD)) {
                                    str_url = Konstants.K_DEFAULT_IMG_URL;
                                }
                                Webservice.getInstance().pic = str_url;
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putString("image_url", str_url);
                                editor.commit();
                                new ArtistImageTask().execute();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Konstants.DevLog("response", response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void StartRadio() {
    }

    /**
     * The receiver and the listener go on every destroy; the service and the notifications only
     * when finishing. cancelAll clears every notification of the app.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        if (mRadioManager != null) mRadioManager.unregisterListener(this);
        if (this.isFinishing()) {
            NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Konstants.DevLog("HomeActivity", "NotificationManager cancelAll");
            nMgr.cancelAll();

            if (mRadioManager != null) {
                mRadioManager.stopService();
            }
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys change the music stream directly, with no sound or vibration and, since
        // FLAG_SHOW_UI is not passed, no system volume panel. They then resync the seekbar's range
        // and position, and returning true consumes the key.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                if(volumeSeekbar != null) {
                    volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                    volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                if(volumeSeekbar != null) {
                    volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                    volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                }
                return true;
            // Back is routed to onBackPressed, which shows the exit dialog or returns to Home.
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                return true;
            default:
                return false;
        }
    }

    /* Fragment management */
    Fragment currentFrag;

    /**
     * Opens Listen Now only once valid streams are loaded; otherwise it retries the stream load
     * and stays on the current screen.
     */
    public void FireListennow() {
        if (DataManager.hasValidStreams()) {
            currentFrag = new ListenNowFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFrag, "ListenNowActivity").commit();
        } else
        {
            forceLoadStreams(); // force load if listen clicked before having valid streams
        }
    }

    public void FireHomeFragment() {
        currentFrag = new HomeFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFrag, "HomeFragment").commit();
    }

    /**
     * The three web methods differ only in the type and url arguments given to WebviewFragment,
     * and all use the "WebviewActivity" tag.
     */
    public void FireWebSite() {
        currentFrag = new WebviewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", "web");
        bundle.putString("url", Konstants.K_LINK_WEBSITE);
        currentFrag.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFrag, "WebviewActivity").commit();
    }

    public void FireWebSite_Facebook() {
        currentFrag = new WebviewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", "facebook");
        bundle.putString("url", Konstants.K_LINK_FACEBOOK);
        currentFrag.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFrag, "WebviewActivity").commit();
    }

    public void FireWebSite_Twitter() {
        currentFrag = new WebviewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("type", "twitter");
        bundle.putString("url", Konstants.K_LINK_TWITTER);
        currentFrag.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFrag, "WebviewActivity").commit();
    }

    public void FireContact() {
        currentFrag = new ContactFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFrag, "ContactActivity").commit();
    }
    /* End */

    @Override
    public void onBackPressed() {
        // f is null when the container holds no fragment, and Back then does nothing. getTag works
        // because every replace in this class passes a tag.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);

        // Home fragment shown: launch our exit dialog, otherwise go back to home
        if (null != f) {
            if (f.getTag().equals("HomeFragment")) {
                final Dialog dialog = new Dialog(HomeActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.exit_app_dialog);
                Button btnyes = dialog.findViewById(R.id.btnyes);
                Button btnno = dialog.findViewById(R.id.btnno);

                btnyes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Stopping the service and clearing the static manager makes the next
                        // onCreate obtain a new RadioManager; onDestroy's null checks allow for
                        // the null left here.
                        mRadioManager.stopService();
                        mRadioManager = null;
                        HomeActivity.this.finish();
                    }
                });

                btnno.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            } else {
                currentFrag = new HomeFragment();
                getSupportFragmentManager().beginTransaction().replace(R.id.container, currentFrag, "HomeFragment").commit();
            }
        }
    }

    /**
     * Starts DataManager's stream list update. When an update fails while ResponseFailed is at
     * least 2, the no-internet dialog shows and the counter resets; for example, 2 with ok false
     * shows it and sets 0.
     */
    public void GetDatFileForStreaming() {
        Konstants.DevLog("HomeActivity", "GetDatFileForStreaming");

        DataManager dataManager = new DataManager(getApplicationContext(), new DataManager.TaskListener() {
            @Override
            public void onFinishUpdate(boolean ok) {
                if((!ok) && (DataManager.ResponseFailed >= 2)) {
                    NoInternetMessage(HomeActivity.this);
                    DataManager.ResponseFailed = 0;

                }
            }
        });
        dataManager.UpdateStreamData();
    }

    /**
     * Loads the stored image URL into a 300x300 bitmap off the UI thread, redraws the player
     * notification with it, then broadcasts "update" so that receivers refresh.
     */
    class ArtistImageTask extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Void... voids) {
            Konstants.DevLog("ArtistImageTask", "doInBackground");

            Bitmap result = null;
            String img_url = pref.getString("image_url", "");
            try {
                if ((img_url != null) && (img_url.length() > 0)) {
                    // Glide's get blocks until the bitmap is ready, which is allowed here because
                    // doInBackground runs on a worker thread.
                    result = Glide.with(HomeActivity.this).
                            asBitmap().
                            load(img_url).
                            into(300, 300).
                            get();
                }
                final Bitmap finalResult = result;
                // The notification is drawn here as soon as the bitmap is ready, and again in
                // onPostExecute. If Glide throws, this post is skipped and only onPostExecute
                // draws it, with a null bitmap.
                HomeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mRadioManager != null) mRadioManager.showNotification(pref.getString("songname", ""), pref.getString("artistname", ""), finalResult);
                    }
                });
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            // result is null when no URL was stored or loading failed; the notification is still
            // shown with the stored texts.
            if (mRadioManager != null) mRadioManager.showNotification(pref.getString("songname", ""), pref.getString("artistname", ""), result);

            // The "update" key reaches mMessageReceiver, which forwards it to Listen Now and
            // refreshes the service notification.
            Intent intent = new Intent(Konstants.K_PLAYER_NOTIFICATION);
            intent.putExtra("update", "");
            LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(intent);
        }
    }

    /**
     * Subscribes this device to the K_USERNAME topic so that topic pushes reach
     * MyFirebaseMessagingService. Both outcomes are logged at warning level, and a failure is not
     * retried.
     */
    private void registerForFCM() {
        FirebaseMessaging.getInstance().subscribeToTopic(Konstants.K_USERNAME).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                        } else {
                            Log.w(TAG, "subscribeToTopic success");
                        }
                    }
                });
    }

    private static final String TAG = "HomeActivity";

    /**
     * Receives every K_PLAYER_NOTIFICATION local broadcast while registered. The extras bundle
     * goes to ListenNowFragment only when that fragment is current, and the service notification
     * is refreshed on each broadcast whenever the service exists.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Konstants.DevLog("Listen", "" + intent.toString());
            Bundle extras = intent.getExtras();
            // for metadata in Listen Now screen
            if (currentFrag != null) {
                if (currentFrag instanceof ListenNowFragment) {
                    ((ListenNowFragment) currentFrag).updateViewStatus(extras);
                }
            }
            if (mRadioManager!=null && mRadioManager.fgRadioService!=null)
            mRadioManager.fgRadioService.updateNotification();
        }
    };
}
