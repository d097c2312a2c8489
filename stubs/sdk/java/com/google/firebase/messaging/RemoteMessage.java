// Stand-in for Firebase Cloud Messaging's message (com.google.firebase:firebase-messaging). There is
// no messaging server behind it: a message exists only when a caller (a test) builds one.
package com.google.firebase.messaging;

public final class RemoteMessage {
    private final Notification notification;

    /**
     * A message carrying a notification with this title and body (either may be null).
     */
    public RemoteMessage(String title, String body) {
        this.notification = new Notification(title, body);
    }

    /**
     * A data-only message: it carries no notification.
     */
    public RemoteMessage() {
        this.notification = null;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
