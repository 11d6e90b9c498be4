/*
 * Builds the player screen, toggles playback through the shared RadioManager, and sets the music
 * volume from a seek bar. The host pushes player and metadata changes in through updateViewStatus,
 * and the screen reads the current title and image from the Webservice singleton; onCreateView
 * also calls updateViewStatus itself so a recreated view matches the player at once. The seek bar
 * is published as HomeActivity.volumeSeekbar for as long as the view exists.
 */
package com.zenrevio.hitmusicnetwork.fragments;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.zenrevio.hitmusicnetwork.DataManager;
import com.zenrevio.hitmusicnetwork.HomeActivity;
import com.zenrevio.hitmusicnetwork.R;
import com.zenrevio.hitmusicnetwork.Webservice;

/**
 * Listen Now: plays and stops the station, shows the player's status and the song playing now
 * with its artist's image, and holds the music volume bar.
 */
public class ListenNowFragment extends Fragment {

    private Button playButton;
    private TextView status;
    private TextView nowPlaying;
    private ImageView art;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_listen_now, container, false);
        status = view.findViewById(R.id.player_status);
        nowPlaying = view.findViewById(R.id.now_playing);
        art = view.findViewById(R.id.now_playing_art);
        playButton = view.findViewById(R.id.btn_play);
        playButton.setOnClickListener(v -> {
            // isPlaying is true as soon as a player exists, so a tap while loading stops rather
            // than restarting; starting requires DataManager to hold a stream.
            if (HomeActivity.mRadioManager.isPlaying()) HomeActivity.mRadioManager.stopRadio();
            else HomeActivity.mRadioManager.startRadio(DataManager.getStreamUrl());
        });

        AudioManager audioManager = (AudioManager) requireContext().getSystemService(Context.AUDIO_SERVICE);
        SeekBar volume = view.findViewById(R.id.volume);
        volume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags write the volume; progress set from code, such as through
                // volumeSeekbar, does not feed back into AudioManager.
                if (fromUser) audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        HomeActivity.volumeSeekbar = volume;

        Bundle current = new Bundle();
        // Example: while playing, the bundle holds start and update, so the status reads playing,
        // the button reads stop, and the current title is shown.
        current.putString(HomeActivity.mRadioManager.isPlaying() ? "start" : "stop", "");
        current.putString("update", "");
        updateViewStatus(current);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cleared so nothing keeps updating a bar whose view is gone.
        HomeActivity.volumeSeekbar = null;
        super.onDestroyView();
    }

    /**
     * The key of the extras says what changed: loading, start or stop for the player, update for
     * the song playing now.
     */
    public void updateViewStatus(Bundle extras) {
        // The playButton check turns calls before onCreateView into no-ops; the keys are tested
        // independently, so one bundle can set both the status and the title.
        if (extras == null || playButton == null) return;
        if (extras.containsKey("loading")) show(R.string.player_loading, R.string.stop);
        if (extras.containsKey("start")) show(R.string.player_playing, R.string.stop);
        if (extras.containsKey("stop")) show(R.string.player_stopped, R.string.play);
        if (extras.containsKey("update")) {
            Webservice webservice = Webservice.getInstance();
            nowPlaying.setText(webservice.artistname);
            // A null image URL leaves the previous picture in place.
            if (webservice.pic != null) Glide.with(this).load(webservice.pic).into(art);
        }
    }

    private void show(int statusText, int buttonText) {
        status.setText(statusText);
        playButton.setText(buttonText);
    }
}
