/*
 * Robolectric tests that drive HomeActivity through Host and its StationServer, covering launch,
 * stream loading, offline handling, the web pages, the contact form, push notifications, the exit
 * dialog and the restart helper. Host.launch resets the radio and serves the default stream list
 * again, but static fields such as DataManager.ResponseFailed and HomeActivity.builderNoInternet
 * keep their values between tests, so they are reset where a count matters.
 */
package com.zenrevio.hitmusicnetwork;

import static com.zenrevio.hitmusicnetwork.Host.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.RemoteMessage;
import com.zenrevio.playerService.RadioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launchShowsHomeMenuOnStationColourAndLoadsStreams() throws Exception {
        HomeActivity home = Host.launch();
        assertTrue(home.findViewById(R.id.btn_listen_now).isShown());
        assertEquals(Color.parseColor(DataManager.APP_BACKGROUND_COLOR), ((ColorDrawable) home.findViewById(R.id.activity_background).getBackground()).getColor());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(app.getString(R.string.default_notification_channel_id)));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(home).getNextStartedActivity().getAction());
        Host.idleUntil(DataManager::hasValidStreams);
    }

    @Test
    public void unreachableHostShowsNoInternetDialogOnce() throws Exception {
        Host.launch();
        // With the server stopped and none started, every stream-list request fails.
        Host.station(null);
        DataManager.ResponseFailed = 0;
        HomeActivity.builderNoInternet = null;
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Four relaunches, each waiting until its own download has failed, must add exactly one
        // dialog in total.
        for (int launch = 0; launch < 4; launch++) {
            int failed = DataManager.ResponseFailed;
            Host.open(null);
            Host.idleUntil(() -> DataManager.ResponseFailed != failed);
        }
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void streamListKeepsHttpLinesAndCountsFailures() throws Exception {
        HomeActivity home = Host.launch();
        // Waiting for the launch's own download first keeps it from overwriting the list requested
        // below.
        Host.idleUntil(DataManager::hasValidStreams);
        // Only the https line passes the filter, and it is stored without its surrounding spaces.
        Host.stationWithStreamList("# streams\nftp://radio.example/live\nnot a url\n  https://radio.example/live  \n");
        home.GetDatFileForStreaming();
        Host.idleUntil(() -> DataManager.getStreamUrl().equals("https://radio.example/live"));

        DataManager.ResponseFailed = 0;
        Host.stationWithStreamList("ftp://radio.example/live\n");
        home.GetDatFileForStreaming();
        // A list with no http(s) line counts as one failure and empties the stream list.
        Host.idleUntil(() -> DataManager.ResponseFailed == 1);
        assertFalse(DataManager.hasValidStreams());
    }

    @Test
    public void menuOpensEachPageAndBackReturnsHome() throws Exception {
        HomeActivity home = Host.launch();
        int[] buttons = {R.id.btn_website, R.id.btn_facebook, R.id.btn_twitter};
        String[] names = {"Website", "Facebook", "Twitter"};
        String[] urls = {Konstants.K_LINK_WEBSITE, Konstants.K_LINK_FACEBOOK, Konstants.K_LINK_TWITTER};
        // Each menu button must open its link under the matching title with JavaScript on, and
        // back must return to the menu.
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            Host.idle();
            WebView page = home.findViewById(R.id.webview);
            assertEquals(names[i], text(home, R.id.webview_title));
            assertEquals(urls[i], shadowOf(page).getLastLoadedUrl());
            assertTrue(page.getSettings().getJavaScriptEnabled());
            home.onBackPressed();
            Host.idle();
            assertTrue(home.findViewById(R.id.btn_listen_now).isShown());
        }
    }

    /**
     * Fills the contact form and taps Send without waiting, leaving each test to wait for its own
     * outcome.
     */
    private HomeActivity sendContactForm(String email) throws Exception {
        HomeActivity home = Host.launch();
        home.findViewById(R.id.btn_contact).performClick();
        Host.idle();
        ((TextView) home.findViewById(R.id.contact_name)).setText("Ann Listener");
        ((TextView) home.findViewById(R.id.contact_email)).setText(email);
        ((TextView) home.findViewById(R.id.contact_message)).setText("More jazz, please");
        home.findViewById(R.id.btn_send).performClick();
        return home;
    }

    @Test
    public void contactFormReachesStationAndThanks() throws Exception {
        HomeActivity home = sendContactForm("ann@example.org");
        Host.idleUntil(() -> app.getString(R.string.contact_thanks).equals(ShadowToast.getTextOfLatestToast()));
        // The message field is empty only after the success handler has run.
        assertEquals("", text(home, R.id.contact_message));
    }

    @Test
    public void contactWithEmptyFieldSendsNothing() throws Exception {
        HomeActivity home = sendContactForm(" ");
        // The real-time pause gives a request, had one been sent, time to come back before idling;
        // the untouched message shows none succeeded.
        Thread.sleep(500);
        Host.idle();
        assertEquals(app.getString(R.string.contact_fill_all), ShadowToast.getTextOfLatestToast());
        assertEquals("More jazz, please", text(home, R.id.contact_message));
    }

    /**
     * Builds a message from alternating keys and values, delivers it to a new
     * MyFirebaseMessagingService, and returns the notification manager's shadow for checking what
     * was posted.
     */
    private ShadowNotificationManager receive(String... keysAndValues) {
        Bundle extras = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) extras.putString(keysAndValues[i], keysAndValues[i + 1]);
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(extras));
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    @Test
    public void pushMessagesBecomeNotificationsWhoseTapShowsThemInHome() throws Exception {
        // A topic message without the gcm.n keys posts nothing; one with only a body is titled
        // with the app name.
        assertEquals(0, receive("from", "/topics/" + Konstants.K_USERNAME, "score", "5").size());
        assertEquals(Konstants.K_APP_NAME, receive("gcm.n.e", "1", "gcm.n.body", "News").getNotification(0).extras.getString(Notification.EXTRA_TITLE));

        // A given title is used and the default channel applies, and opening the tap's intent on a
        // new launch shows the body in a dialog.
        Notification posted = receive("gcm.n.e", "1", "gcm.n.title", "Tonight", "gcm.n.body", "Live at eight").getNotification(0);
        assertEquals("Tonight", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.default_notification_channel_id), posted.getChannelId());
        Host.launch();
        Host.open(shadowOf(posted.contentIntent).getSavedIntent());
        assertEquals("Live at eight", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void backOnHomeAsksBeforeExitAndYesStopsTheRadio() throws Exception {
        // Back on the menu asks before leaving: no dismisses and stays, while yes finishes, drops
        // the radio manager and stops RadioService.
        HomeActivity home = Host.launch();
        home.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnno).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(home.isFinishing());

        home.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnyes).performClick();
        assertTrue(home.isFinishing());
        assertNull(HomeActivity.mRadioManager);
        assertEquals(RadioService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void startHomeActivityClearsTopAndEnablesCrashlytics() throws Exception {
        HomeActivity home = Host.launch();
        // Turning collection off first makes the last assertion prove that startHomeActivity
        // enables it.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
        // Clearing earlier starts makes the next started activity the one from startHomeActivity.
        shadowOf(app).clearNextStartedActivities();
        HomeActivity.startHomeActivity(home);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
    }
}
