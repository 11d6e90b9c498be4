/*
 * Binds to RadioService once per process through the application context and keeps a thread-safe
 * listener list that it hands to the service on connection, so listeners registered before or
 * after binding share one list. Until the connection arrives, fgRadioService is null and the
 * start, stop and notification calls do nothing. stopService tears this down and clears the
 * singleton, so the next getInstance binds afresh.
 */
package com.zenrevio.playerService;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's one link to RadioService: it binds the service, keeps the listeners and passes the
 * play, stop and notification calls on.
 */
public class RadioManager {

    private static RadioManager instance;

    public RadioService fgRadioService;
    private final Context context;
    private final List<RadioListener> listeners = new CopyOnWriteArrayList<>();

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            fgRadioService = ((RadioService.LocalBinder) binder).getService();
            // The service receives this same list object, not a copy, and iterates it from its
            // metadata thread, which the copy-on-write list tolerates.
            fgRadioService.listeners = listeners;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            fgRadioService = null;
        }
    };

    private RadioManager(Context context) {
        this.context = context;
        context.bindService(new Intent(context, RadioService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public static synchronized RadioManager getInstance(Context context, RadioListener listener) {
        if (instance == null) instance = new RadioManager(context.getApplicationContext());
        // A listener is added on every call and the list keeps duplicates, so passing the same one
        // twice delivers each event to it twice.
        if (listener != null) instance.registerListener(listener);
        return instance;
    }

    public void registerListener(RadioListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(RadioListener listener) {
        listeners.remove(listener);
    }

    public void startRadio(String streamUrl) {
        if (fgRadioService == null) return;
        // Starting the service as well as binding it keeps it running after unbinding, until
        // stopService.
        context.startService(new Intent(context, RadioService.class));
        fgRadioService.play(streamUrl);
    }

    public void stopRadio() {
        if (fgRadioService != null) fgRadioService.stop();
    }

    public boolean isPlaying() {
        return fgRadioService != null && fgRadioService.isPlaying();
    }

    public void showNotification(String song, String artist, Bitmap art) {
        if (fgRadioService != null) fgRadioService.showNotification(song, artist, art);
    }

    public void stopService() {
        stopRadio();
        context.unbindService(connection);
        context.stopService(new Intent(context, RadioService.class));
        fgRadioService = null;
        instance = null;
    }
}
