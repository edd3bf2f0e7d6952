// Stand-in for OneSignal 3.x's OSNotificationPayload: the custom data the notification carries.
package com.onesignal;

import org.json.JSONObject;

public final class OSNotificationPayload {
    public final JSONObject additionalData;

    OSNotificationPayload(JSONObject additionalData) {
        this.additionalData = additionalData;
    }
}
