/*
 * Shows a titled in-app browser for a URL passed in the launching Intent and waits for the user to
 * follow a link to a Minecraft add-on package. When such a link is hit, its URL is put in the
 * Intent's DOWNLOAD_URL extra and returned with result -1 (RESULT_OK). Closing with the left
 * button or back returns result 0 with the original Intent. initViews, called from onCreate after
 * the layout is set, wires the navigation buttons to one shared listener and sets up the WebView.
 * The webView field stays null when no WEBVIEW_URL extra is given.
 */
package com.dradevik.mcpeaddons;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.modsforminecraft.mcpeaddons.R;

import java.util.regex.Pattern;
import utils.LogUtils;

public class AdflyActivity extends AppCompatActivity {

    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    Context context;
    ProgressBar progressBar;
    WebView webView;
    /**
     * Refresh, back, forward and the right header button all share this listener, and it does
     * nothing while webView is null. The btn_right check is a separate if rather than another else
     * branch, so that button also reloads.
     */
    private View.OnClickListener navigationClickListener = new View.OnClickListener() {

        public void onClick(View view) {
            if (AdflyActivity.this.webView != null) {
                int id = view.getId();
                if (id == R.id.web_refresh) {
                    AdflyActivity.this.webView.reload();
                } else if (id == R.id.web_to_pre) {
                    if (AdflyActivity.this.webView.canGoBack()) {
                        AdflyActivity.this.webView.goBack();
                    }
                } else if (id == R.id.web_to_post && AdflyActivity.this.webView.canGoForward()) {
                    AdflyActivity.this.webView.goForward();
                }
                if (id == R.id.btn_right) {
                    AdflyActivity.this.webView.reload();
                }
            }
        }
    };

    private void initViews() {
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The launching Intent is sent back unchanged.
                AdflyActivity.this.setResult(RESULT_CANCELED, AdflyActivity.this.getIntent());
                AdflyActivity.this.finish();
            }
        });
        findViewById(R.id.btn_right).setOnClickListener(this.navigationClickListener);
        this.progressBar = findViewById(R.id.progress);
        String title = getIntent().getStringExtra("WEBVIEW_TITLE");
        String url = getIntent().getStringExtra("WEBVIEW_URL");
        this.backButton = findViewById(R.id.web_to_pre);
        this.forwardButton = findViewById(R.id.web_to_post);
        this.refreshButton = findViewById(R.id.web_refresh);
        this.backButton.setOnClickListener(this.navigationClickListener);
        this.forwardButton.setOnClickListener(this.navigationClickListener);
        this.refreshButton.setOnClickListener(this.navigationClickListener);
        String regex = getIntent().getStringExtra("WEBVIEW_REGEX");
        // The regex is optional. When it is absent the pattern is null, and onLoadResource logs
        // nothing.
        final Pattern pattern = regex != null ? Pattern.compile(regex) : null;
        ((TextView) findViewById(R.id.txt_title)).setText(title == null ? "" : title);
        // Without a URL the WebView is never configured or loaded, so the field stays null and the
        // navigation listener ignores every click.
        if (url != null) {
            this.webView = findViewById(R.id.webview);
            WebSettings settings = this.webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setLoadsImagesAutomatically(true);
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
            settings.setDomStorageEnabled(true);
            this.webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            this.webView.setWebChromeClient(new WebChromeClient() {

                public void onProgressChanged(WebView webView, int newProgress) {
                    AdflyActivity.this.progressBar.setProgress(newProgress);
                    // Progress runs from 0 to 100. The bar hides once a page reaches 100 and
                    // reappears for any lower value, such as when a new page starts.
                    if (newProgress == 100) {
                        AdflyActivity.this.progressBar.setVisibility(View.GONE);
                    } else {
                        AdflyActivity.this.progressBar.setVisibility(View.VISIBLE);
                    }
                }
            });
            this.webView.setWebViewClient(new WebViewClient() {

                public void onLoadResource(WebView webView, String url) {
                    // matches() requires the whole resource URL to fit the pattern, not just part
                    // of it.
                    if (pattern != null && pattern.matcher(url).matches()) {
                        Log.d("ActivityWebview", "On Load Resource URL: " + url);
                    }
                }

                public void onPageFinished(WebView webView, String url) {
                    Log.d("ActivityWebview", "Finished loading URL: " + url);
                }

                public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                    Log.d("ActivityWebview", "Start loading URL: " + url);
                }

                public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                    Log.e("ActivityWebview", "Error: " + description);
                    // This uses the context field set in onCreate and shows the WebView's error
                    // description in the toast.
                    Toast.makeText(AdflyActivity.this.context, "Failed : " + description, Toast.LENGTH_SHORT).show();
                }

                // Returning false lets the WebView load http and https links itself. Any other
                // scheme goes to the system as an ACTION_VIEW intent, and true is returned whether
                // or not an app handled it.
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    LogUtils.error(LogUtils.getTag(), "adfly Test.." + url);
                    // Add-on package links are handed back to the caller as the download URL
                    if (url.toLowerCase().endsWith(".mcpack") || url.toLowerCase().endsWith(".mcworld") || url.toLowerCase().endsWith(".mcaddon")) {
                        Intent intent = AdflyActivity.this.getIntent();
                        intent.putExtra("DOWNLOAD_URL", url);
                        // The caller receives RESULT_OK together with the DOWNLOAD_URL extra.
                        AdflyActivity.this.setResult(RESULT_OK, intent);
                        AdflyActivity.this.finish();
                    }
                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        return false;
                    }
                    try {
                        // If no installed app can open the URL, the exception is only printed and
                        // the link is still treated as handled.
                        AdflyActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        return true;
                    }
                }
            });
            this.webView.loadUrl(url);
        }
    }

    public void finish() {
        super.finish();
    }

    public void onBackPressed() {
        // Back works like the left button, returning result 0 with the unchanged Intent, instead
        // of moving back in the WebView history.
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_adfly);
        MyApplication myApplication = (MyApplication) getApplicationContext();
        this.context = this;

        // Phones are locked to portrait, while tablets keep the default orientation.
        if (!MyApplication.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        }
        // This must follow setContentView, since initViews looks up views in the inflated layout.
        initViews();
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }
}
