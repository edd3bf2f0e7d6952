/*
 * A clickable text span that acts on a stored action and value when tapped. "open" hands the value
 * to the system as a URI, "url" opens it in WebviewActivity, "addon" fetches that addon on a
 * background thread and opens its detail screen, "copy" puts it on the clipboard, and "dialog"
 * shows it in a popup; any other action does nothing. A main-looper Handler and a progress dialog
 * made in the constructor serve the addon path. Several paths cast the context to Activity, so the
 * span needs an Activity context. The span draws in the accent color with no underline.
 */
package utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.AndroidRuntimeException;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.dradevik.mcpeaddons.AddonClient;
import com.dradevik.mcpeaddons.AddonDetailActivity;
import com.dradevik.mcpeaddons.AdManager;
import utils.LogUtils;
import com.dradevik.mcpeaddons.MessageUtils;
import com.modsforminecraft.mcpeaddons.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkSpan extends ClickableSpan {


    String action, value;
    Context context;

    public ProgressDialog progressDialog;

    public Handler handler;

    public LinkSpan(String action, String value, Context context){
        this.action = action;
        this.value = value;
        this.context = context;

        if(AdManager.getInstance().isGooglePlayServicesAvailable(this.context)){
            FirebaseRemoteConfig.getInstance();
        }

        // Bound to the main looper because dialogs and activity launches must run on the UI
        // thread, while the addon request runs on its own thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.progressDialog = new ProgressDialog(this.context, R.style.MyTheme);
        this.progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
        this.progressDialog.setCancelable(false);
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private void copyToClipboard(Context context, String text) {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk < Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText("Copied Text", text);
            clipboard.setPrimaryClip(clip);
        }
    }


    /**
     * Posted to the main looper so callers on any thread reach the dialog on the UI thread. The
     * isShowing check makes repeated calls show it only once.
     */
    private void showProgress(){
        this.handler.post(new Runnable() {
            public void run() {
                try {
                    if(progressDialog == null){
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        progressDialog.setCancelable(false);
                    }
                    if(context != null && !progressDialog.isShowing()){
                        progressDialog.show();
                    }

                }catch (IllegalArgumentException e){
                    e.printStackTrace();
                }
            }
        });
    }

    public void hideProgress(){
        this.handler.post(new Runnable() {
            public void run() {
                try {
                    if(progressDialog == null){
                        progressDialog = new ProgressDialog(context, R.style.MyTheme);
                        progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
                        progressDialog.setCancelable(false);
                    }
                    if(context != null && progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }

                }catch (IllegalArgumentException e){
                    e.printStackTrace();
                }
            }
        });
    }
    @Override
    public void onClick(View view) {
        view.playSoundEffect(SoundEffectConstants.CLICK);
        LogUtils.log(LogUtils.getTag(),"Clicked : "+this.value);
        // Matching is exact and case-sensitive, and action must not be null.
        if(action.contentEquals("open")){
            // The system picks the handling app, for example a browser for an https link.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.value));
            context.startActivity(intent);
        }else if(action.contentEquals("url")){
            try{
                String url = this.value;
                Intent webviewintent = new Intent(this.context, WebviewActivity.class);
                webviewintent.putExtra("WEBVIEW_TITLE", "");
                webviewintent.putExtra("WEBVIEW_URL", url);
                context.startActivity(webviewintent);
            } catch (AndroidRuntimeException e) {
                e.printStackTrace();
            }
        }else if (action.contentEquals("addon")){
            final HashMap<String, String> params = new HashMap<>();
            params.put("addonid", this.value);
            // Shown before the thread starts and hidden in the callback, so it stays up for the
            // whole request.
            showProgress();
            new Thread(){
                public void run() {
                    AddonClient.getInstance().getAddons(params, new AddonClient.ResponseCallback() {
                        @Override
                        public void onResult(final boolean success, final String message, final Object data) {
                            // Posted to the main looper so the UI calls below run there, whichever
                            // thread AddonClient answers on.
                            handler.post(new Runnable() {
                                public void run() {
                                    // hideProgress posts again, so the dismiss runs after this
                                    // runnable finishes.
                                    hideProgress();
                                    if(!success){
                                        // On failure, data is expected to be a JSONObject
                                        // describing the error.
                                        MessageUtils.showError(context, (JSONObject) data);
                                        return;
                                    }

                                    LogUtils.log(LogUtils.getTag(),"RESULT :: "+data);
                                    // A successful result that is not a JSONArray is only logged.
                                    if(data instanceof JSONArray){
                                        try{
                                            JSONArray results = (JSONArray) data;
                                            if(results.length() == 0){
                                                MessageUtils.showDialog(context, "Not found addons");
                                            }else{
                                                // Only the first match is opened; any further
                                                // results are ignored.
                                                JSONObject jsonAddon = results.getJSONObject(0);
                                                if(jsonAddon != null){
                                                    // Copied into a HashMap because putExtra needs a
                                                    // Serializable; nested values from toMap are
                                                    // HashMaps and ArrayLists too.
                                                    HashMap<String, Object> addon = new HashMap<String, Object>(JsonConverter.toMap(jsonAddon));
                                                    // The result returns to the host activity's
                                                    // onActivityResult with request code 500, which
                                                    // needs an Activity context.
                                                    Intent detailIntent = new Intent(context, AddonDetailActivity.class);
                                                    detailIntent.putExtra("EXTRA_INFO", addon);
                                                    ((Activity)context).startActivityForResult(detailIntent, 500);
                                                    // Gson's fromJson reads leniently, so the
                                                    // single-quoted text parses to a map with from =
                                                    // custom link. The event is logged as
                                                    // Open_Detail_Addon.
                                                    AnalyticsHelper.getInstance().logEventDetails("Open Detail Addon", new Gson().fromJson("{'from':'custom link'}", Map.class));
                                                }
                                            }
                                        }catch (JSONException e){
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            }.start();
        }else if (action.contentEquals("copy")){
            copyToClipboard(this.context, this.value);
            Toast.makeText(this.context, "Copied to clipboard", Toast.LENGTH_SHORT).show();
        }else if (action.contentEquals("dialog")){
            final Dialog dialog = new Dialog(this.context);
            // requestFeature must run before setContentView, or the window throws.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(((Activity) this.context).getLayoutInflater().inflate(R.layout.dialog_popup_text,null));

            TextView textView = dialog.findViewById(R.id.textView);
            textView.setText(this.value);

            View btn_ok = dialog.findViewById(R.id.dialog_popup_ok);
            btn_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Keeps link text in the accent color with no underline, so it differs from surrounding
        // text only by color.
        ds.setUnderlineText(false);
        ds.setColor(ContextCompat.getColor(this.context, R.color.colorAccent));
    }
}
