// Stand-in for OneSignal 3.x: no push service is reached. init() keeps the handlers given to the
// builder, and the host side (a test) delivers a notification that arrives or is opened with
// handleNotificationReceived / handleNotificationOpen, which pass it to the kept handler.
package com.onesignal;

import android.content.Context;

import org.json.JSONObject;

public final class OneSignal {
    private static NotificationOpenedHandler openedHandler;
    private static NotificationReceivedHandler receivedHandler;

    private OneSignal() {
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    /** A notification carrying additionalData arrives. */
    public static void handleNotificationReceived(JSONObject additionalData) {
        NotificationReceivedHandler handler = receivedHandler;
        if (handler != null) {
            handler.notificationReceived(new OSNotification(new OSNotificationPayload(additionalData)));
        }
    }

    /** The user opens a notification carrying additionalData. */
    public static void handleNotificationOpen(JSONObject additionalData) {
        NotificationOpenedHandler handler = openedHandler;
        if (handler != null) {
            handler.notificationOpened(new OSNotificationOpenResult(new OSNotification(new OSNotificationPayload(additionalData))));
        }
    }

    public enum OSInFocusDisplayOption {
        Notification
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public static final class Builder {
        private NotificationOpenedHandler openedHandler;
        private NotificationReceivedHandler receivedHandler;

        private Builder() {
        }

        /** How a notification shows while the app is in front is the device's part, not done here. */
        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            receivedHandler = handler;
            return this;
        }

        /** There is no subscription here to drop. */
        public Builder unsubscribeWhenNotificationsAreDisabled(boolean unsubscribe) {
            return this;
        }

        public void init() {
            OneSignal.openedHandler = openedHandler;
            OneSignal.receivedHandler = receivedHandler;
        }
    }
}
