/*
 * Opens the URL from the "WEBVIEW_URL" extra in a WebView and shows the "WEBVIEW_TITLE" extra in a
 * toolbar text view. onCreate inflates the layout and calls setupViews, which wires the back,
 * forward and refresh buttons to one shared listener. Only when a URL is given does it configure
 * the WebView, with JavaScript and DOM storage on, a progress bar, and a client that keeps http
 * and https pages inside while passing other schemes to external apps. Leaving through Up or the
 * back key finishes the activity with RESULT_CANCELED.
 */
package utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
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
import androidx.appcompat.widget.Toolbar;

import com.modsforminecraft.mcpeaddons.R;

public class WebviewActivity extends AppCompatActivity {

    /**
     * Set to the activity in onCreate; the WebViewClient uses it for error toasts.
     */
    Context context;
    ProgressBar progressBar;
    /**
     * Stays null when no URL extra is given, which the button listener checks for.
     */
    WebView webView;

    private ImageButton backButton;

    private ImageButton forwardButton;

    private ImageButton refreshButton;

    /**
     * One listener serves all three buttons, told apart by view id. Back and forward act only when
     * the WebView has history in that direction.
     */
    private View.OnClickListener navigationListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (webView!=null){
                switch (view.getId()) {
                    case R.id.web_refresh:
                        webView.reload();
                        break;
                    case R.id.web_to_pre:
                        if (webView.canGoBack()){
                            webView.goBack();
                        }
                        break;
                    case R.id.web_to_post:
                        if (webView.canGoForward()) {
                            webView.goForward();
                        }
                        break;
                }
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up-navigation and the back key both finish with RESULT_CANCELED
                // and the launching intent. The back key never walks WebView history; the
                // on-screen buttons do that.
                setResult(RESULT_CANCELED, this.getIntent());
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, this.getIntent());
        this.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        // Set before setupViews, because the client callbacks created there read it.
        this.context = this;
        setupViews();
    }

    private void setupViews() {

        // Setting the content of the WebView
        String title = getIntent().getStringExtra("WEBVIEW_TITLE");
        String path = getIntent().getStringExtra("WEBVIEW_URL");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        progressBar = findViewById(R.id.progress);
        backButton = findViewById(R.id.web_to_pre);
        forwardButton = findViewById(R.id.web_to_post);
        refreshButton = findViewById(R.id.web_refresh);

        backButton.setOnClickListener(navigationListener);
        forwardButton.setOnClickListener(navigationListener);
        refreshButton.setOnClickListener(navigationListener);

        // A missing title extra is shown as an empty title.
        if (title == null) {
            title = "";
        }

        // The action bar's own title is blanked, so only the custom title view shows text.
        getSupportActionBar().setTitle("");
        ((TextView) findViewById(R.id.txt_actionbar_title)).setText(title);

        LogUtils.log(LogUtils.getTag(), "LOAD URL " + path);
        // Without a URL the WebView is never configured and nothing is loaded.
        if (path != null) {
            webView = findViewById(R.id.webview);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setLoadsImagesAutomatically(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setDomStorageEnabled(true);
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setWebChromeClient(new WebChromeClient() {

                @Override
                public void onProgressChanged(WebView view, int progress) {
                    progressBar.setProgress(progress);
                    // The bar stays visible below 100 and hides once progress reports 100.
                    if (progress == 100) {
                        progressBar.setVisibility(View.GONE);
                    } else {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            });
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onLoadResource(WebView view, String url) {
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    Log.d("WebviewActivity", "Finished loading URL: " + url);

                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    Log.d("WebviewActivity", "Start loading URL: " + url);

                }

                @Override
                public void onReceivedError(WebView view, int errorCode,
                                            String description, String failingUrl) {

                    Log.e("WebviewActivity", "Error: " + description);
                    // Each failed load shows a short toast with the WebView's error description.
                    Toast.makeText(context, "Failed : " + description, Toast.LENGTH_SHORT).show();
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    LogUtils.log(LogUtils.getTag(), "Webview Test.." + url);
                    // Returning false lets the WebView load http and https links itself.
                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        return false;
                    }
                    try {
                        // Any other scheme, such as mailto:, is sent to an external app. If no app
                        // can handle it, the stack trace is printed.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Returns true in both cases, so the WebView itself never loads a non-web
                    // scheme.
                    return true;
                }
            });
            webView.loadUrl(path);
        }
    }
}
