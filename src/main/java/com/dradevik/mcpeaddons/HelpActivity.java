/*
 * Shows a web page in an embedded WebView, taking the URL, the title text and an optional
 * resource-matching regex from the launching Intent's extras. onCreate inflates the layout, locks
 * phones to portrait and then calls setupViews, which wires the back, forward and refresh buttons
 * to one shared listener and configures the WebView only when a URL was supplied. Web links stay
 * inside the WebView, while other schemes are handed to the system. Every way out of the screen
 * returns RESULT_CANCELED with the original Intent and plays a slide-out animation.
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

import utils.AnalyticsHelper;
import utils.LogUtils;

public class HelpActivity extends AppCompatActivity {

    WebView webView;
    ProgressBar progressBar;
    Context context;

    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;

    /**
     * One listener serves all three navigation buttons and picks the action from the clicked
     * view's id. The null check covers the case where no URL extra was given and webView was never
     * assigned.
     */
    private View.OnClickListener navClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (webView == null)
                return;

            final int id = v.getId();
            if (id == R.id.web_refresh) {
                webView.reload();
            } else if (id == R.id.web_to_pre) {
                // Back and forward are guarded, so a tap with no history in that direction does
                // nothing.
                if (webView.canGoBack())
                    webView.goBack();
            } else if (id == R.id.web_to_post) {
                if (webView.canGoForward())
                    webView.goForward();
            }
        }
    };

    private void setupViews() {
        findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns the launching Intent unchanged as the result, the same as onBackPressed
                // does.
                setResult(RESULT_CANCELED, getIntent());
                finish();
            }
        });
        progressBar = findViewById(R.id.progress);

        final String title = getIntent().getStringExtra("WEBVIEW_TITLE");
        final String url = getIntent().getStringExtra("WEBVIEW_URL");

        backButton = findViewById(R.id.web_to_pre);
        forwardButton = findViewById(R.id.web_to_post);
        refreshButton = findViewById(R.id.web_refresh);

        backButton.setOnClickListener(navClickListener);
        forwardButton.setOnClickListener(navClickListener);
        refreshButton.setOnClickListener(navClickListener);

        final String regex = getIntent().getStringExtra("WEBVIEW_REGEX");
        // Compiled once here and captured by the WebViewClient below. An invalid pattern in the
        // extra makes Pattern.compile throw during setup.
        final Pattern regexPattern = regex == null ? null : Pattern.compile(regex);

        ((TextView) findViewById(R.id.txt_title)).setText(title == null ? "" : title);

        // Without a URL the WebView is left unconfigured and webView stays null, which the
        // navigation listener checks for.
        if (url != null) {
            webView = findViewById(R.id.webview);
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setLoadsImagesAutomatically(true);
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
            settings.setDomStorageEnabled(true);
            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView webView, int progress) {
                    progressBar.setProgress(progress);
                    // The bar stays visible for any value below 100, for example 40 shows it at 40
                    // percent, and it hides once loading reaches 100.
                    progressBar.setVisibility(progress == 100 ? View.GONE : View.VISIBLE);
                }
            });

            webView.setWebViewClient(new WebViewClient() {
                public void onLoadResource(WebView view, String url) {
                    // matches() needs the whole URL to fit the regex, so only fully matching
                    // resource URLs are logged. With no regex, nothing is logged.
                    if (regexPattern == null || !regexPattern.matcher(url).matches())
                        return;

                    Log.d("ActivityWebview", "On Load Resource URL: " + url);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Log.e("ActivityWebview", "Error: " + description);
                    // Uses the context field set in onCreate before setupViews runs, so the toast
                    // always has the Activity as its context.
                    Toast.makeText(context, "Failed : " + description, Toast.LENGTH_SHORT).show();
                }

                public void onPageFinished(WebView view, String url) {
                    Log.d("ActivityWebview", "Finished loading URL: " + url);
                }

                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Log.d("ActivityWebview", "Start loading URL: " + url);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    LogUtils.log(LogUtils.getTag(), "Webview Test.." + url);
                    // Returning false lets the WebView load http and https links itself, so
                    // in-page navigation builds the history the back and forward buttons use.
                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        return false;
                    }
                    // Otherwise allow the OS to handle it
                    try {
                        // Other schemes, such as mailto, are sent to any app that handles
                        // ACTION_VIEW. If no app exists, the exception is only printed. True is
                        // returned either way, so the WebView never tries to load these links.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });
            webView.loadUrl(url);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish, so every exit, including the title-bar button and the back
        // key, slides out to the right.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        setContentView(R.layout.activity_help);

        MyApplication app = (MyApplication) getApplicationContext();
        // Must be assigned before setupViews, because the error callback reads it.
        context = this ;

        if (!MyApplication.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setupViews();


        // Reports an "Open Help" event through the shared AnalyticsHelper instance each time the
        // screen is created.
        AnalyticsHelper.getInstance().logEventDetails("Open Help", null);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
