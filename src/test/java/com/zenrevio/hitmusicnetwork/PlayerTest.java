/*
 * Robolectric tests of the player path: the Listen Now status and button, the foreground
 * notification, volume keys and bar, stream-title metadata with the artist image, reloading when
 * no stream is valid, and listener cleanup after recreation. openListenNow loads the streams,
 * registers the stream URL with ShadowMediaPlayer and opens the screen, and most tests start from
 * it.
 */
package com.zenrevio.hitmusicnetwork;

import static com.zenrevio.hitmusicnetwork.Host.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.SeekBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenrevio.playerService.RadioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private HomeActivity openListenNow() throws Exception {
        HomeActivity home = Host.launch();
        Host.idleUntil(DataManager::hasValidStreams);
        // Registration must come before any tap on play, or the shadow player cannot prepare the
        // URL.
        Host.streamPlays();
        home.findViewById(R.id.btn_listen_now).performClick();
        Host.idle();
        return home;
    }

    @Test
    public void playShowsLoadingThenPlayingAndStopShowsStopped() throws Exception {
        HomeActivity home = openListenNow();
        home.findViewById(R.id.btn_play).performClick();
        Host.idle();
        // Right after the tap only the loading state has run; the 200 ms preparation delay must
        // pass before playing shows.
        assertEquals(home.getString(R.string.player_loading), text(home, R.id.player_status));
        Host.idleUntil(() -> text(home, R.id.player_status).equals(home.getString(R.string.player_playing)));
        ShadowService service = shadowOf(HomeActivity.mRadioManager.fgRadioService);
        // Playing must keep a foreground notification on the default channel, and stopping must
        // remove it.
        assertFalse(service.isForegroundStopped());
        assertEquals(home.getString(R.string.default_notification_channel_id), service.getLastForegroundNotification().getChannelId());

        home.findViewById(R.id.btn_play).performClick();
        Host.idle();
        assertEquals(home.getString(R.string.player_stopped), text(home, R.id.player_status));
        assertTrue(service.isForegroundStopped());
    }

    @Test
    public void listenNowWithoutValidStreamsStaysHomeAndReloads() throws Exception {
        // A list with no URL line leaves no valid stream, so the launch's download counts as a
        // failure.
        Host.stationWithStreamList("no stream here\n");
        DataManager.ResponseFailed = 0;
        HomeActivity home = Host.open(null);
        Host.idleUntil(() -> DataManager.ResponseFailed > 0);
        // The valid list is restored so the reload triggered by the tap can succeed, while the
        // menu stays on screen.
        Host.station(Host.STREAM_LIST);
        home.findViewById(R.id.btn_listen_now).performClick();
        Host.idleUntil(DataManager::hasValidStreams);
        assertTrue(home.findViewById(R.id.btn_listen_now).isShown());
    }

    @Test
    public void recreatedHomeDropsItsOldReceiverAndListener() throws Exception {
        // The check below expects exactly one loading broadcast after recreation, which holds only
        // if the old activity's radio listener no longer broadcasts.
        openListenNow().recreate();
        Host.idle();
        List<String> sent = new ArrayList<>();
        // Records every extras key sent on the player broadcast action.
        LocalBroadcastManager.getInstance(HomeActivity.homeActivity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.addAll(intent.getExtras().keySet());
            }
        }, new IntentFilter(Konstants.K_PLAYER_NOTIFICATION));
        HomeActivity.mRadioManager.startRadio(DataManager.getStreamUrl());
        // Waiting for two updates gives the stream time to start before loading broadcasts are
        // counted.
        Host.idleUntil(() -> Collections.frequency(sent, "update") > 1);
        assertEquals(1, Collections.frequency(sent, "loading"));
    }

    @Test
    public void volumeKeysMoveTheVolumeBar() throws Exception {
        HomeActivity home = openListenNow();
        AudioManager audio = home.getSystemService(AudioManager.class);
        SeekBar bar = home.findViewById(R.id.volume);
        // Example: from 3, one up gives 4 on the bar, and two downs give 2 on both the bar and the
        // stream.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        home.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
        assertEquals(4, bar.getProgress());
        home.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
        home.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, null);
        assertEquals(2, bar.getProgress());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void streamTitleShowsWithArtistImageOnScreenAndInNotification() throws Exception {
        HomeActivity home = openListenNow();
        home.findViewById(R.id.btn_play).performClick();
        RadioService radio = HomeActivity.mRadioManager.fgRadioService;
        // The title must reach both the screen and the notification text, and the notification
        // must carry a large icon.
        Host.idleUntil(() -> text(home, R.id.now_playing).equals("Adele - Hello")
                && shadowOf(radio).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT, "").equals("Adele - Hello")
                && shadowOf(radio).getLastForegroundNotification().extras.get(Notification.EXTRA_LARGE_ICON) != null);
        assertEquals("https://cdn.radiohost.example/images/Adele.png", Webservice.getInstance().pic);
    }

    @Test
    public void titleRulesPickArtistImageOrDefaults() throws Exception {
        HomeActivity home = Host.launch();
        // Clearing pic first lets the wait detect the default image URL chosen for an unknown
        // artist.
        Webservice.getInstance().pic = null;
        home.getinfo("Nobody Known - Some Song");
        Host.idleUntil(() -> Konstants.K_DEFAULT_IMG_URL.equals(Webservice.getInstance().pic));
        // A title with nothing after the dash is shown unchanged.
        home.getinfo("Adele -");
        assertEquals("Adele -", Webservice.getInstance().artistname);

        // A title without the dash separator shows the fallback text.
        home.getinfo("Station jingle");
        assertEquals("More music - Coming soon...", Webservice.getInstance().artistname);

        // With no active network, getinfo shows the connection toast and leaves the last text in
        // place.
        shadowOf(home.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        home.getinfo("Adele - Hello");
        assertEquals(home.getString(R.string.internet_connection), ShadowToast.getTextOfLatestToast());
        assertEquals("More music - Coming soon...", Webservice.getInstance().artistname);
    }
}
