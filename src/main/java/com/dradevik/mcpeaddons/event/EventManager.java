package com.dradevik.mcpeaddons.event;

import android.content.Context;
import android.content.Intent;

import com.dradevik.mcpeaddons.AddonClient;
import com.dradevik.mcpeaddons.HelpActivity;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Holds the current event (read from remote config) and the user id of the host whose link
 * opened the app, and reports the user's event actions to the API.
 */
public class EventManager {

    private static EventManager instance;

    private EventInfo event;
    private String hostUserId;

    public static EventManager getInstance() {
        if (instance == null) {
            instance = new EventManager();
        }
        return instance;
    }

    public void setEvent(EventInfo event) {
        this.event = event;
    }

    public void setHostUserId(String hostUserId) {
        this.hostUserId = hostUserId;
    }

    /**
     * An event is active when it is enabled and now lies within [from, to], in epoch seconds.
     */
    public boolean isEventActive() {
        long now = System.currentTimeMillis() / 1000;
        return event != null && event.enabled && now >= event.from && now <= event.to;
    }

    public String getEventTitle() {
        return event == null ? null : event.title;
    }

    /**
     * Without an event (none read from remote config yet) there is no link to open.
     */
    public void openEvent(Context context) {
        if (event == null) {
            return;
        }
        Intent intent = new Intent(context, HelpActivity.class);
        intent.putExtra("WEBVIEW_TITLE", event.title);
        intent.putExtra("WEBVIEW_URL", event.link);
        context.startActivity(intent);
    }

    /**
     * POSTs the action with host_userid to /event/{event_code}/action. Without an active event
     * nothing is sent and the callback gets a local error.
     */
    public void sendAction(HashMap<String, Object> action, AddonClient.ResponseCallback callback) {
        if (!isEventActive()) {
            callback.onResult(false, null, AddonClient.getInstance().errorJson(400, "No active event"));
            return;
        }
        HashMap<String, Object> body = new HashMap<>(action);
        body.put("host_userid", hostUserId);
        String url = AddonClient.getInstance().getApiBaseUrl() + "/event/" + event.eventCode + "/action";
        AddonClient.getInstance().sendData(new JSONObject(body), "POST", url, callback);
    }
}
