/*
 * Plays one stream at a time: play replaces any running player, prepares the new one
 * asynchronously and starts a metadata thread on the same URL, while stop releases the player,
 * retires the thread and leaves the foreground. A non-null player is the whole playing state, so
 * loading already counts as playing. Events go to the list RadioManager installs on binding, and
 * metadata events arrive on the background thread. The foreground notification shows the song and
 * artist last given to showNotification.
 */
package com.zenrevio.playerService;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.zenrevio.hitmusicnetwork.Konstants;
import com.zenrevio.hitmusicnetwork.R;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Foreground service that plays the station's stream with MediaPlayer and, on a thread of its
 * own, reads the stream's ICY metadata for the song titles.
 */
public class RadioService extends Service {

    private static final int NOTIFICATION_ID = 1;
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

    /**
     * Replaced by RadioManager's shared list on binding; until then events reach no one.
     */
    List<RadioListener> listeners = new ArrayList<>();
    private MediaPlayer player;
    private volatile Thread metaThread;
    private String song = Konstants.K_APP_NAME;
    private String artist = "";
    private Bitmap art;

    public class LocalBinder extends Binder {
        public RadioService getService() {
            return RadioService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    void play(String streamUrl) {
        // Stopping first releases any previous player and retires its metadata thread, so
        // listeners hear stopped before the new loading event.
        stop();
        player = new MediaPlayer();
        player.setOnPreparedListener(mp -> {
            mp.start();
            for (RadioListener l : listeners) l.onRadioConnected();
            for (RadioListener l : listeners) l.onRadioStarted();
        });
        // Returning true from fail() tells MediaPlayer the error has been handled.
        player.setOnErrorListener((mp, what, extra) -> fail());
        for (RadioListener l : listeners) l.onRadioLoading();
        // Runs after player is set, so the foreground notification is posted while loading.
        updateNotification();
        try {
            player.setDataSource(streamUrl);
            player.prepareAsync();
        } catch (IOException e) {
            fail();
            return;
        }
        metaThread = new Thread(() -> readMetadata(streamUrl));
        metaThread.start();
    }

    void stop() {
        if (player == null) return;
        player.release();
        player = null;
        // Nulling metaThread is the thread's stop signal; because its reads block, it exits at its
        // next check rather than at once.
        metaThread = null;
        stopForeground(true);
        for (RadioListener l : listeners) l.onRadioStopped();
    }

    private boolean fail() {
        stop();
        for (RadioListener l : listeners) l.onError();
        return true;
    }

    boolean isPlaying() {
        return player != null;
    }

    /**
     * Reads the metadata block that follows every icy-metaint bytes of audio, and reports each new
     * StreamTitle, until stop() or play() replaces this thread.
     */
    private void readMetadata(String streamUrl) {
        try {
            URLConnection connection = new URL(streamUrl).openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");
            int metaint = connection.getHeaderFieldInt("icy-metaint", 0);
            // Without an icy-metaint header the stream carries no inline metadata, so the thread
            // ends immediately.
            if (metaint <= 0) return;
            DataInputStream in = new DataInputStream(connection.getInputStream());
            byte[] audio = new byte[metaint];
            String lastTitle = null;
            while (metaThread == Thread.currentThread()) {
                in.readFully(audio);
                // The length byte counts 16-byte units: a byte of 2 means 32 bytes of metadata
                // follow, and 0 means none this round.
                byte[] meta = new byte[in.readUnsignedByte() * 16];
                in.readFully(meta);
                Matcher m = STREAM_TITLE.matcher(new String(meta, StandardCharsets.UTF_8));
                // Checking the thread again after the blocking reads keeps a replaced thread from
                // reporting; an unchanged title is not reported twice.
                if (m.find() && !m.group(1).equals(lastTitle) && metaThread == Thread.currentThread()) {
                    lastTitle = m.group(1);
                    for (RadioListener l : listeners) l.onMetaDataReceived("StreamTitle", lastTitle);
                }
            }
            in.close();
        } catch (IOException e) {
            Konstants.DevLog("RadioService", "metadata: " + e);
        }
    }

    void showNotification(String song, String artist, Bitmap art) {
        this.song = song;
        this.artist = artist;
        this.art = art;
        updateNotification();
    }

    public void updateNotification() {
        // With no player nothing is posted, so showNotification while stopped only stores the text
        // for the next play.
        if (player == null) return;
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(song)
                .setContentText(artist)
                .setLargeIcon(art)
                .build());
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }
}
