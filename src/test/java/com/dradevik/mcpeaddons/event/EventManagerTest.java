package com.dradevik.mcpeaddons.event;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dradevik.mcpeaddons.AddonListParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The event read from remote config is active only while enabled and inside its window. */
@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {

    private static boolean active(String json) throws Exception {
        EventManager.getInstance().setEvent(AddonListParser.parseEvent(new JSONObject(json)));
        return EventManager.getInstance().isEventActive();
    }

    private static String window(long from, long to) {
        return ",\"from\":" + from + ",\"to\":" + to + "}";
    }

    @Test
    public void activeOnlyWhenEnabledAndNowIsInsideTheWindow() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        assertTrue(active("{\"enabled\":true" + window(now - 60, now + 60)));
        assertTrue(active("{\"enabled\":true,\"from\":\"5\",\"to\":" + (now + 60) + ".0}"));
        assertFalse(active("{\"enabled\":false" + window(now - 60, now + 60)));
        assertFalse(active("{\"enabled\":true" + window(now - 120, now - 60)));
        assertFalse(active("{\"enabled\":true" + window(now + 60, now + 120)));
        // A config without a window (as the console's disabled event) parses and is inactive.
        assertFalse(active("{\"enabled\":true}"));
    }
}
