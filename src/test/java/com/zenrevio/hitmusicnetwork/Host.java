package com.zenrevio.hitmusicnetwork;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;


import com.google.firebase.FirebaseApp;
import com.zenrevio.playerService.RadioService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import station.StationServer;

/**
 * The host's part, which Android and the device play on a phone: the stand-in station host,
 * FirebaseInitProvider, the service binding, the stream's media info and the launcher's intent.
 */
final class Host {

    static StationServer station;

    /** Serves dir's files as the station's web host; null stops it, so that the host is unreachable. */
    static void station(Path dir) throws Exception {
        if (station != null) station.stop();
        station = dir == null ? null : new StationServer(dir);
    }

    static HomeActivity launch() throws Exception {
        if (station == null) station(Paths.get("stubs"));
        return launchWithoutStation();
    }

    static HomeActivity launchWithoutStation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(app);
        RadioService service = Robolectric.setupService(RadioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioService.class), service.onBind(null));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activity = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return (HomeActivity) Robolectric.buildActivity(activity, launcher).setup().get();
    }

    /** The device plays the stream that the station's list names. */
    static void streamPlays() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(DataManager.getStreamUrl()), new ShadowMediaPlayer.MediaInfo(3600000, 200));
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        assertTrue(done.getAsBoolean());
    }
}
