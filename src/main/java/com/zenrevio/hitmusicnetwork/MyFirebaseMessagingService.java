/*
 * Turns incoming push messages into local notifications. Only a message with a notification
 * payload produces one, and a data payload is only logged in dev builds. The title falls back to
 * the app name. Tapping the notification starts HomeActivity in a fresh task, where onCreate shows
 * the title and body in a dialog.
 */
package com.zenrevio.hitmusicnetwork;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Konstants.DevLog(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Konstants.DevLog(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            String msgBody = notification.getBody();
            Konstants.DevLog(TAG, "Message Notification Body: " + msgBody);
            String msgTitle = notification.getTitle();
            if (msgTitle == null) msgTitle = Konstants.K_APP_NAME;
            sendNotification(msgTitle, msgBody);
        }
    }

    private void handleNow() {
        Konstants.DevLog(TAG, "Short lived task is done.");
    }

    // Create a notification and display it
    private void sendNotification(String title, String messageBody) {
        Intent intent = new Intent(this, HomeActivity.class);
        // NEW_TASK is needed to start an activity from a service. CLEAR_TASK removes any existing
        // task, so HomeActivity is created anew and reads the extras in onCreate.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("n_message", messageBody);
        intent.putExtra("n_title", title);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every message reuse one PendingIntent,
        // whose extras are replaced by the newest title and body. FLAG_IMMUTABLE is required from
        // API 31.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Matches the channel HomeActivity.onCreate creates with low importance; from API 26 the
        // channel, not setSound, decides whether a sound plays.
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The id is fixed at 0, so a new message replaces a previous one still showing.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
