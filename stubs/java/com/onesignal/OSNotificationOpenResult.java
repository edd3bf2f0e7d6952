// Stand-in for OneSignal 3.x's OSNotificationOpenResult: the notification the user opened.
package com.onesignal;

public final class OSNotificationOpenResult {
    public final OSNotification notification;

    OSNotificationOpenResult(OSNotification notification) {
        this.notification = notification;
    }
}
