/*
 * Receives Firebase Cloud Messaging messages and turns each one into a local notification drawn
 * with a custom layout. onMessageReceived picks a title and body and hands them to
 * showNotification, which fills the custom view's two text fields and posts the notification.
 */
package com.fenveno.dpframes;

import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FFSNotifications extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Falls back to the app name when a lookup returns null, also for a data-only message
        // with no notification part, so neither line of the notification is ever blank.
        String title = remoteMessage.getNotification() != null && remoteMessage.getNotification().getTitle() != null
                ? remoteMessage.getNotification().getTitle()
                : getResources().getString(R.string.app_name);
        String body = remoteMessage.getNotification() != null && remoteMessage.getNotification().getBody() != null
                ? remoteMessage.getNotification().getBody()
                : getResources().getString(R.string.app_name);

        showNotification(title, body);
    }

    public void showNotification(String msgTitle, String msgBody) {
        RemoteViews remote_views = new RemoteViews(getPackageName(), R.layout.custom_notification);
        // Posts on the channel id "FFSNotifications"; on Android 8 and later the notification
        // appears only if a channel with that id exists.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "FFSNotifications");
        builder.setContent(remote_views);
        builder.setContentTitle(msgTitle);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setAutoCancel(true);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setContentText(msgBody);
        remote_views.setTextViewText(R.id.txtTitle, msgTitle);
        remote_views.setTextViewText(R.id.txtBody, msgBody);

        // The fixed id 0 makes each new message replace the notification left by the previous one
        // instead of stacking.
        NotificationManagerCompat.from(this).notify(0, builder.build());
    }
}
