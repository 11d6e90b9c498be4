/*
 * Test helpers that serve the stream list from a StationServer, launch HomeActivity through
 * Robolectric with RadioService bound, and step the main looper until a condition holds. The
 * server and the radio manager live in static fields, so each launch replaces what the previous
 * one left.
 */
package com.zenrevio.hitmusicnetwork;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.zenrevio.playerService.RadioService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import station.StationServer;

/**
 * The host's part, played by Android and the device on a phone, with the stand-in station host.
 */
final class Host {

    static final Path STREAM_LIST = Paths.get("stubs/streaming.dat");
    static StationServer station;

    /** Serves streamList as the station's stream list; null leaves the host unreachable. */
    static void station(Path streamList) throws Exception {
        // Stopping the old server first keeps only one serving at a time.
        if (station != null) station.stop();
        station = streamList == null ? null : new StationServer(streamList);
    }

    static void stationWithStreamList(String list) throws Exception {
        station(Files.writeString(Files.createTempFile("streaming", ".dat"), list));
    }

    /** A launch as after the app's process was started anew. */
    static HomeActivity launch() throws Exception {
        // Stopping the service and clearing the static manager means the launch starts with no
        // radio manager, and the default list is served again.
        if (HomeActivity.mRadioManager != null) HomeActivity.mRadioManager.stopService();
        HomeActivity.mRadioManager = null;
        station(STREAM_LIST);
        return open(null);
    }

    /** Opens intent, or else the launcher's intent. */
    static HomeActivity open(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Android's runtime has a default handler, which Crashlytics passes uncaught exceptions on to
        if (Thread.getDefaultUncaughtExceptionHandler() == null) Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        FirebaseApp.initializeApp(app);
        RadioService service = Robolectric.setupService(RadioService.class);
        // Robolectric answers bindService only for registered components; this maps RadioService
        // to the binder of the instance set up here, so RadioManager's connection receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioService.class), service.onBind(null));
        if (intent == null) intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class is taken from the intent, and the cast below requires it to be
        // HomeActivity.
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (HomeActivity) Robolectric.buildActivity(activity, intent).setup().get();
    }

    static void streamPlays() {
        // Registers the current stream URL with ShadowMediaPlayer as an hour-long source that
        // prepares after 200 ms, so play can succeed; streams must be loaded first.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(DataManager.getStreamUrl()), new ShadowMediaPlayer.MediaInfo(3600000, 200));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Each round sleeps 25 ms of real time for network and metadata threads and advances the
        // main looper by 25 ms; after 300 rounds, about 7.5 s, the final assertion fails.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        assertTrue(done.getAsBoolean());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
