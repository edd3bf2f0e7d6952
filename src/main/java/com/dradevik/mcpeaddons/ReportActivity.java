/*
 * Lets the user pick a report category, enter a contact and a message, and submit them on a
 * background thread. onCreate sets the layout, creates a handler on the main looper, locks phones
 * to portrait and calls setupViews. setupViews chooses the category list by whether a
 * REVIEWER_USERID extra is present and wires the back and send buttons. sendReport maps the chosen
 * label to a fixed type key and calls AddonClient according to which of the ADDON_ID,
 * REVIEWER_USERID and REQUEST_ID extras exist. Results are posted back to the handler so that
 * toasts and finish run on the main thread.
 */
package com.dradevik.mcpeaddons;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.modsforminecraft.mcpeaddons.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import utils.AnalyticsHelper;
import utils.LogUtils;

public class ReportActivity extends AppCompatActivity {

    /**
     * Both are assigned in onCreate before setupViews runs; the callbacks in sendReport depend on
     * them.
     */
    public Context context;
    public Handler handler;

    private Spinner typeSpinner;
    /**
     * Holds whichever category array setupViews chose. sendReport indexes this same array with
     * selectedType.
     */
    public String[] reportTypes;

    public EditText addressField;
    public EditText messageField;

    /**
     * An index into reportTypes, kept in sync by the spinner's selection listener.
     */
    public int selectedType;


    private void setupViews() {

        // Back
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String address = addressField.getText().toString();
                String msg = messageField.getText().toString();

                // Only the contact field is required; an empty message is still sent.
                if (address.length() == 0) {
                    Toast.makeText(context, getString(R.string.error_empty_feedback), Toast.LENGTH_SHORT).show();
                    return;
                }

                sendReport(address, msg);
            }
        });

        // Setup title
        ((TextView) findViewById(R.id.txt_title)).setText(getString(R.string.report));

        // Setup types
        if (getIntent().getStringExtra("REVIEWER_USERID") == null){
            // With no reviewer id the report targets an addon or request, so addon-level
            // categories are offered. With a reviewer id, user-behaviour categories are offered
            // instead.
            reportTypes = new String[] {
                    getString(R.string.report_copyright),
                    getString(R.string.report_not_working),
                    getString(R.string.report_inappropriate),
                    getString(R.string.report_others),
            };
        } else {
            reportTypes = new String[] {
                    getString(R.string.report_inappropriate),
                    getString(R.string.report_abusive_behavior),
                    getString(R.string.report_impersonation),
                    getString(R.string.report_spam_and_system_abuse),
                    getString(R.string.report_others),
            };
        }


        typeSpinner = findViewById(R.id.dd_type);
        typeSpinner.setAdapter(new ArrayAdapter<String>(context, R.layout.item_ddl_text_report, reportTypes) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Calls super.getView rather than the default drop-down view, so open rows reuse
                // the closed spinner's item layout and only get recoloured.
                View view = super.getView(position, convertView, parent);
                TextView tv = view.findViewById(android.R.id.text1);

                tv.setTextColor(getResources().getColor(R.color.dialog_sort_selected));

                return view;
            }

            public View getView(int position, View convertView,ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = view.findViewById(android.R.id.text1);
                tv.setTextColor(getResources().getColor(R.color.dialog_sort_selected));
                return view;
            }
        });

        typeSpinner.setSelection(0);


        // Matches setSelection(0) above, so a report sent without touching the spinner uses the
        // first category.
        selectedType = 0;
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedType = position;
                LogUtils.log(LogUtils.getTag(), "Selected... " + reportTypes[selectedType]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Setup field
        addressField = findViewById(R.id.etxt_address);
        messageField = findViewById(R.id.etxt_message);

    }


    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the exit slides right, mirroring the entry transition set
        // in onCreate.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    public void sendReport(String address, String msg){

        LogUtils.log(LogUtils.getTag(), "Type : " + reportTypes[selectedType] + ", " + address + ", " + msg);

        // Params
        final String addonId = getIntent().getStringExtra("ADDON_ID");
        final String requestId = getIntent().getStringExtra("REQUEST_ID");
        final String reviewerId = getIntent().getStringExtra("REVIEWER_USERID");
        final HashMap<String, String> params = new HashMap<>();
        params.put("contact", address);
        // getText().toString() never yields null, so "message" is always present, possibly as an
        // empty string.
        if (msg != null){
            params.put("message", msg);
        }
        // Type
        HashMap<String, String> types = new HashMap<>();
        // Keys are the localized labels, so the lookup below works for either array. If two labels
        // translate to the same text, the later put wins. A label with no entry would be sent as
        // the text "null" through String.valueOf.
        types.put(getString(R.string.report_copyright), "copyright");
        types.put(getString(R.string.report_not_working), "not working");
        types.put(getString(R.string.report_inappropriate), "inappropriate");
        types.put(getString(R.string.report_abusive_behavior), "abuse");
        types.put(getString(R.string.report_impersonation), "impersonation");
        types.put(getString(R.string.report_spam_and_system_abuse), "spam");
        types.put(getString(R.string.report_others), "other");
        params.put("type", String.valueOf(types.get(reportTypes[selectedType])));

        // The AddonClient calls are started off the main thread. Every UI effect goes back through
        // handler.post.
        new Thread() {

            @Override
            public void run() {
                // ADDON_ID takes precedence: with a reviewer id it reports the review, otherwise
                // the addon. REQUEST_ID is used only when ADDON_ID is absent. With neither extra,
                // nothing is sent and the activity stays open.
                if (addonId != null) {

                    if (reviewerId != null){
                        // Log analytics event
                        AnalyticsHelper analyticsHelper = AnalyticsHelper.getInstance();
                        // Gson parses the single-quoted text leniently into a one-entry map
                        // holding the type key for the analytics event.
                        Map<String, String> logJSON = new Gson().fromJson("{'type':'" + params.get("type") + "'}", Map.class);
                        analyticsHelper.logEvent("Report send", logJSON);

                        AddonClient.getInstance().reportReview(addonId, reviewerId, params, (success, cursor, data) -> {
                            // The result is handed to ReportResultRunnable together with a holder
                            // of this activity, and runs on the main thread.
                            handler.post(new ReportResultRunnable(new ReportActivityHandler(ReportActivity.this), success, data));
                        });
                    } else {
                        AddonClient.getInstance().reportAddon(addonId, params, (success, cursor, data) -> {
                            handler.post(() -> {
                                // On failure the error is shown and the activity stays open, so
                                // the user can try again.
                                if (!success) {
                                    MessageUtils.showError(context, (JSONObject) data);
                                    return;
                                }

                                Toast.makeText(context, getString(R.string.reported), Toast.LENGTH_SHORT).show();
                                finish();
                            });
                        });
                    }
                } else if (requestId != null) {
                    AddonClient.getInstance().reportAddonRequest(requestId, params, (success, cursor, data) -> {
                        handler.post(() -> {
                            if (!success) {
                                MessageUtils.showError(context, (JSONObject) data);
                                return;
                            }

                            Toast.makeText(context, getString(R.string.reported), Toast.LENGTH_SHORT).show();
                            finish();
                        });
                    });
                }

            }

        }.start();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Transition
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

        // Setup view
        setContentView(R.layout.activity_report);

        // Init context
        context = this;
        // Bound to the main looper, so runnables posted from the worker thread or the network
        // callbacks can touch views.
        handler = new Handler(this.getMainLooper());

        // Lock phones to portrait
        if (!MyApplication.isTablet(context)) {
            // Tablets keep free rotation; only phones are fixed to portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Must follow setContentView, because setupViews looks up views from the inflated layout.
        setupViews();
    }

    /**
     * Holds the activity that a posted ReportResultRunnable shows its result on.
     */
    static class ReportActivityHandler {
        /**
         * Set once in the constructor; posted runnables read it through getReportActivity.
         */
        private final ReportActivity reportActivity;

        ReportActivityHandler(ReportActivity reportActivity) {
            this.reportActivity = reportActivity;
        }

        ReportActivity getReportActivity() {
            return reportActivity;
        }
    }
}
