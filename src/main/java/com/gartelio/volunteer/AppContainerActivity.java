/*
 * Hosts one WebView that opens a login page, with three overlays above it: a splash screen, a
 * page-loading indicator and an info panel with a retry button. The inner PageWebViewClient turns
 * WebView events into boolean flags and calls updateLoadState. That method shows the loader when a
 * page starts. Once the page has finished and a resource has loaded, it either reveals the WebView
 * or shows the stored error, and hides the loader 500 ms later. While the splash is pending, each
 * of its calls schedules the splash to hide a second later. onCreate binds every view field the
 * callbacks use, so it must run before them. The back button steps through WebView history before
 * leaving the activity.
 */
package com.gartelio.volunteer;

import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.container.callbacks.FileDownloadListener;
import app.container.callbacks.HidePageLoader;
import app.container.callbacks.HideSplashTask;
import app.container.callbacks.RetryLoadListener;

import com.bumptech.glide.Glide;

public class AppContainerActivity extends AppCompatActivity {

    /**
     * Last code and failing URL from onReceivedError, kept so updateLoadState can show the same
     * error again when loading ends.
     */
    public int errorCode = 0;
    public String errorUrl;
    /**
     * Stays true until a HideSplashTask runs. Until then, every updateLoadState call posts another
     * hide task.
     */
    public Boolean splashPending = true;
    /**
     * Progress flags written by PageWebViewClient and read by updateLoadState. pageStarted and the
     * pageFinished/resourceLoaded pair are cleared when acted on, so each load toggles the loader
     * once.
     */
    public Boolean pageStarted = false, pageFinished = false, resourceLoaded = false, hasError = false;
    /**
     * The view fields are public so the callback classes can change them directly. They are null
     * until onCreate binds them.
     */
    public WebView webView;
    public Button ctaButton;
    public TextView infoSummary;
    public ImageView splashImage;
    public ConstraintLayout infoContainer;
    public FrameLayout pageLoader;
    public ConstraintLayout splashContainer;
    /**
     * An inner class, so its callbacks write the activity's flags and call updateLoadState and
     * showLoadError without any extra reference.
     */
    public class PageWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Resets the progress flags so a new navigation starts clean. Returning false lets the
            // WebView load the URL itself.
            pageStarted = false;
            pageFinished = false;
            resourceLoaded = false;
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageFinished = true;
            updateLoadState(WEB_LOAD_END, url);
            Log.d("onPageFinished", "WEB_LOAD_END");
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            pageStarted = true;
            updateLoadState(WEB_LOAD_START, url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            resourceLoaded = true;
            // Resource loads also report an end event. The end step therefore runs on whichever
            // arrives last. For example, if the page finishes first, that call does nothing, and
            // the next resource load finds both flags true.
            updateLoadState(WEB_LOAD_END, url);
            Log.d("onLoadResource", "WEB_LOAD_END");
            super.onLoadResource(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d("onReceivedError", description + "::" + errorCode);
            // Stores the code, URL and flag for the end-of-load step, and also shows the error
            // panel at once.
            AppContainerActivity.this.errorCode = errorCode;
            errorUrl = failingUrl;
            hasError = true;
            showLoadError(errorCode, failingUrl);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * Event codes passed to updateLoadState. Any other value skips both branches but can still
     * schedule the splash hide.
     */
    private static final int WEB_LOAD_START = 0;
    private static final int WEB_LOAD_END = 1;

    /**
     * Maps load events onto the overlays. The flags act as a gate, so repeated callbacks change
     * the views only once per load.
     */
    public void updateLoadState(int event, String url) {
        if (event == WEB_LOAD_START) {
            if (pageStarted) {
                // Clearing the flag makes later start events for the same load do nothing until
                // onPageStarted sets it again.
                pageStarted = false;
                pageLoader.setVisibility(View.VISIBLE);
            }
        } else if (event == WEB_LOAD_END) {
            // Both flags are required. With pageFinished true and resourceLoaded false, the call
            // waits for a resource load.
            if (pageFinished && resourceLoaded) {
                pageFinished = false;
                resourceLoaded = false;
                if (hasError) {
                    // INVISIBLE keeps the WebView's layout space while the error panel is shown
                    // over it.
                    webView.setVisibility(View.INVISIBLE);
                    showLoadError(errorCode, errorUrl);
                    // Cleared after being shown so the next load doesn't repeat an old error.
                    hasError = false;
                } else {
                    webView.setVisibility(View.VISIBLE);
                }
                // The loader is hidden 500 ms after the WebView is shown or hidden, through a
                // Handler on the calling thread's looper.
                new Handler().postDelayed(new HidePageLoader(this), 500);
            }
        }
        // Runs for every event, not just the end of a load, so the splash can go away one second
        // after the first page starts.
        if (splashPending) {
            new Handler().postDelayed(new HideSplashTask(this), 1000);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call, or every view field would be null.
        setContentView(R.layout.activity_app_container);
        this.webView = this.findViewById(R.id.app_web_container);
        this.pageLoader = this.findViewById(R.id.app_page_loader);
        this.splashContainer = this.findViewById(R.id.app_splash_container);
        this.splashImage = this.findViewById(R.id.splash_image);
        // Glide loads the splash drawable into the image asynchronously, so onCreate doesn't wait
        // for it.
        Glide.with(this).load(R.drawable.img_splash_sreen).into(splashImage);
        this.infoContainer = this.findViewById(R.id.app_info_container);
        this.infoSummary = this.findViewById(R.id.info_summary);
        this.ctaButton = this.findViewById(R.id.cta_action);
        // Cookie handling is set up before the first load so the page can keep session cookies.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webView.setDownloadListener(new FileDownloadListener(this));
        // The client is installed before any loadUrl call so that the first page's events reach
        // updateLoadState.
        this.webView.setWebViewClient(new PageWebViewClient());

        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network counts as offline; a network that is still connecting counts as
        // online.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        if (!isConnected) {
            this.infoSummary.setText(R.string.info_summary_message_no_network);
            // When offline, no load starts. The retry button later loads the same page and hides
            // the panel.
            this.ctaButton.setOnClickListener(new RetryLoadListener(this, "https://web.portal.example/volunteer/login"));
            this.infoContainer.setVisibility(View.VISIBLE);
        } else {
            this.webView.loadUrl("https://web.portal.example/volunteer/login");
            this.infoContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Walks WebView history first and leaves the activity only when there is nothing to go
        // back to.
        if (this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Turns a WebViewClient error code into a heading and a message, shows them in the info panel,
     * and makes the button retry the failing URL.
     */
    public final void showLoadError(int errorCode, String failingUrl) {

        // These defaults stay for any code the chain below doesn't match.
        String message = "Did not find issues in registry";
        String head = "Something went wrong!";

        if (errorCode == WebViewClient.ERROR_UNKNOWN) {
            head = "Unknown Error";
            message = "Generic error";
        } else if (errorCode == WebViewClient.ERROR_CONNECT) {
            head = "Connection";
            message = "Failed to connect to the server";
        } else if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
            head = "Internet Disconnected";
            message = "Please check your internet connection!";
        } else if (errorCode == WebViewClient.ERROR_TIMEOUT) {
            head = "Connection Timeout";
            message = "The server is taking too much time to communicate. Try again later.";
        } else if (errorCode == WebViewClient.ERROR_IO) {
            head = "IO Error";
            message = "The server failed to communicate. Try again later.";
        } else if (errorCode == WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME) {
            head = "Auth Scheme Error";
            message = "Unsupported authentication scheme (not basic or digest)";
        } else if (errorCode == WebViewClient.ERROR_AUTHENTICATION) {
            head = "Auth Error";
            message = "User authentication failed on server";
        } else if (errorCode == WebViewClient.ERROR_PROXY_AUTHENTICATION) {
            head = "Proxy Auth Error";
            message = "User authentication failed on proxy";
        } else if (errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) {
            head = "SSL Handshake Failed";
            message = "Failed to perform SSL handshake";
        } else if (errorCode == WebViewClient.ERROR_REDIRECT_LOOP) {
            head = "Redirect Loop Error";
            message = "Too many redirects";
        } else if (errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
            head = "URI Scheme Error";
            message = "Unsupported URI scheme";
        } else if (errorCode == WebViewClient.ERROR_BAD_URL) {
            head = "Malformed URL";
            message = "Check entered URL..";
        } else if (errorCode == WebViewClient.ERROR_FILE) {
            head = "File";
            message = "Generic file error";
        } else if (errorCode == WebViewClient.ERROR_FILE_NOT_FOUND) {
            head = "File";
            message = "File not found";
        } else if (errorCode == WebViewClient.ERROR_TOO_MANY_REQUESTS) {
            head = "Too Many Requests";
            message = "Too many requests during this load";
        }

        // For ERROR_TIMEOUT, for example, the text becomes "Connection Timeout: The server is
        // taking too much time to communicate. Try again later."
        this.infoSummary.setText(TextUtils.concat(head, ": ", message));

        // Replaces any earlier listener, including the no-network RetryLoadListener, so the button
        // always retries the most recent failing URL.
        this.ctaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.loadUrl(failingUrl);
                infoContainer.setVisibility(View.GONE);
            }
        });
        // Shown last, after its text and button are ready.
        this.infoContainer.setVisibility(View.VISIBLE);
    }
}
