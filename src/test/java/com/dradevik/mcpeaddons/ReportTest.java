/*
 * Drives ReportActivity through Robolectric and checks what reaches the server. Each test builds
 * the activity with an id extra, then send picks a spinner index, fills the contact and message
 * fields and taps the send button. The test then reads AddonServer's private reports array by
 * reflection. The assertions cover the recorded target path and type label, the toast shown, and
 * whether the activity finished. One path starts from a long press in ReviewActivity and builds
 * the report screen from the intent that press starts.
 */
package com.dradevik.mcpeaddons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.modsforminecraft.mcpeaddons.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Arrays;

import stub.server.AddonServer;

/** ReportActivity as the add-on page, the request page and a review hand it their ids. */
public class ReportTest extends AppTestBase {

    /**
     * The extras are read as key/value pairs, so the arguments must hold an even number of
     * strings; for example ("ADDON_ID", "1") adds one string extra. setup() takes the activity
     * through create, start and resume before it is returned.
     */
    private ReportActivity openReport(String... extras) {
        Intent intent = new Intent(app, ReportActivity.class);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
    }

    /** Picks the type at index type, fills the form and taps Send. */
    private static void send(ReportActivity report, int type, String contact, String message) {
        ((Spinner) report.findViewById(R.id.dd_type)).setSelection(type);
        // setSelection does not write selectedType itself; the value arrives through the spinner's
        // selection callback. Waiting for it keeps the form from being sent with the previous
        // type.
        waitFor(() -> report.selectedType == type);
        report.addressField.setText(contact);
        report.messageField.setText(message);
        report.findViewById(R.id.btn_right).performClick();
    }

    /** The reports the stand-in received. */
    private JsonArray reports() throws Exception {
        // reports is private in AddonServer, so reflection reads it from the running server
        // instance; the cast requires it to hold a Gson JsonArray.
        Field reports = AddonServer.class.getDeclaredField("reports");
        reports.setAccessible(true);
        return (JsonArray) reports.get(server);
    }

    private JsonObject lastReport() throws Exception {
        // The newest report is the last element. On an empty array, size() - 1 is -1 and get
        // fails, so call this only after a report was recorded.
        return reports().get(reports().size() - 1).getAsJsonObject();
    }

    private static String field(JsonObject report, String name) {
        return report.get(name).getAsString();
    }

    @Test
    public void reportsAnAddon() throws Exception {
        ReportActivity report = openReport("ADDON_ID", "1");
        // On an add-on report, index 1 is recorded as "not working", and the target is "addon/"
        // followed by the ADDON_ID extra.
        send(report, 1, "me@example.org", "It does not load.");
        // Waiting for isFinishing lets the send's answer arrive before the toast and the recorded
        // report are read.
        waitFor(report::isFinishing);
        assertEquals("Thank you. Your report was sent.", lastToast());
        JsonObject sent = lastReport();
        assertEquals(Arrays.asList("addon/1", "not working", "me@example.org", "It does not load."),
                Arrays.asList(field(sent, "target"), field(sent, "type"), field(sent, "contact"), field(sent, "message")));
    }

    @Test
    public void reportsARequestAndAReviewer() throws Exception {
        ReportActivity request = openReport("REQUEST_ID", "2");
        // An empty message is accepted, unlike an empty contact. On a request report, index 3 is
        // recorded as "other" with the target "request/2".
        send(request, 3, "me@example.org", "");
        waitFor(request::isFinishing);
        assertEquals(Arrays.asList("request/2", "other"), Arrays.asList(field(lastReport(), "target"), field(lastReport(), "type")));

        // A long press on a review in an add-on's reviews reports the reviewer, for behaviour,
        // and the answer's message is shown.
        ReviewActivity reviews = Robolectric.buildActivity(ReviewActivity.class,
                new Intent(app, ReviewActivity.class).putExtra("EXTRA_ADDON_ID", "1")).setup().get();
        RecyclerView list = reviews.findViewById(R.id.rv_review);
        // Position 5 may not be laid out yet, so the scroll is repeated inside the condition until
        // a view holder is bound for it.
        waitFor(() -> {
            list.scrollToPosition(5);
            return list.findViewHolderForAdapterPosition(5) != null;
        });
        list.findViewHolderForAdapterPosition(5).itemView.performLongClick();
        // The long press only starts an intent. Building ReportActivity from the intent
        // nextStarted returns runs the screen that press would open.
        ReportActivity reviewer = Robolectric.buildActivity(ReportActivity.class, nextStarted(reviews)).setup().get();
        // The reviewer form offers 5 types, and index 1 there is recorded as "abuse". The same
        // index therefore means a different type for each kind of target.
        assertEquals(5, ((Spinner) reviewer.findViewById(R.id.dd_type)).getCount());
        send(reviewer, 1, "me@example.org", "Insults in every review.");
        waitFor(reviewer::isFinishing);
        // This toast carries the report's number; it reads 2 because this is the second report
        // sent in this test.
        assertEquals("Reported. Thank you! (report 2)", lastToast());
        // The target joins the add-on id from the intent with the id of the user whose review sat
        // at position 5.
        assertEquals(Arrays.asList("addon/1/reviewer/u5", "abuse"), Arrays.asList(field(lastReport(), "target"), field(lastReport(), "type")));
    }

    @Test
    public void anEmptyContactIsRefused() throws Exception {
        ReportActivity report = openReport("ADDON_ID", "1");
        // No waitFor here: the refusal happens before anything is sent. The toast is already
        // shown, the activity stays open and the server holds no report.
        send(report, 0, "", "Copied from my add-on.");
        assertEquals("Please enter your contact address.", lastToast());
        assertFalse(report.isFinishing());
        assertEquals(0, reports().size());
    }
}
