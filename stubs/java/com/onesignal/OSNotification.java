// Stand-in for OneSignal 3.x's OSNotification: a notification and its payload.
package com.onesignal;

public final class OSNotification {
    public final OSNotificationPayload payload;

    OSNotification(OSNotificationPayload payload) {
        this.payload = payload;
    }
}
