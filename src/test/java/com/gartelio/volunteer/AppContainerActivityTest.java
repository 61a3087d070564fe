/*
 * Robolectric tests of AppContainerActivity that call its WebView client's callbacks by hand and
 * advance the main looper's clock to check timed UI changes. They cover the splash, the page
 * loader that waits for both a finish and a resource, the info panel on offline starts and load
 * errors with its retry button, back-key history and downloads. Field initialisers give each test
 * a freshly started activity.
 */
package com.gartelio.volunteer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppContainerActivityTest {

    private static final String LOGIN_URL = "https://web.portal.example/volunteer/login";

    /**
     * JUnit creates a new test instance for each test method, so every test gets its own fully
     * started activity, WebView shadow and client.
     */
    private final AppContainerActivity activity = Robolectric.buildActivity(AppContainerActivity.class).setup().get();
    private final ShadowWebView web = shadowOf(activity.webView);
    private final WebViewClient client = web.getWebViewClient();

    /**
     * Moves the paused main looper's clock forward and runs only the tasks that fall due, so tests
     * can check one millisecond before a delay ends and again at its end.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String info() {
        return activity.infoSummary.getText().toString();
    }

    @Test
    public void splashShowsImageAndHidesOneSecondAfterFirstLoadEvent() throws InterruptedException {
        // Polls with real sleeps, at most 200 times 10 ms, until the splash drawable is set,
        // running queued main-looper work after each sleep.
        for (int i = 0; i < 200 && activity.splashImage.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(activity.splashImage.getDrawable());
        client.onPageStarted(activity.webView, LOGIN_URL, null);
        // Still shown at 999 ms after the first load event and hidden after one more millisecond,
        // which pins the delay at exactly 1000 ms.
        idleFor(999);
        assertEquals(View.VISIBLE, activity.splashContainer.getVisibility());
        idleFor(1);
        assertEquals(View.GONE, activity.splashContainer.getVisibility());
        assertFalse(activity.splashPending);
    }

    @Test
    public void onlineStartLoadsLoginPage() {
        assertEquals(LOGIN_URL, web.getLastLoadedUrl());
        assertEquals(View.GONE, activity.infoContainer.getVisibility());
    }

    @Test
    public void offlineStartShowsInfoPanelAndRetryLoadsLoginPage() {
        ActivityController<AppContainerActivity> controller = Robolectric.buildActivity(AppContainerActivity.class);
        // The active network is cleared before setup, so the activity's start-up sees no
        // connection and loads nothing.
        shadowOf((ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppContainerActivity offline = controller.setup().get();
        assertEquals(View.VISIBLE, offline.infoContainer.getVisibility());
        assertEquals(offline.getString(R.string.info_summary_message_no_network), offline.infoSummary.getText().toString());
        assertNull(shadowOf(offline.webView).getLastLoadedUrl());

        offline.ctaButton.performClick();
        assertEquals(LOGIN_URL, shadowOf(offline.webView).getLastLoadedUrl());
        assertEquals(View.GONE, offline.infoContainer.getVisibility());
    }

    @Test
    public void loaderHidesHalfASecondAfterFinishAndResourceInEitherOrder() {
        client.onPageStarted(activity.webView, LOGIN_URL, null);
        assertEquals(View.VISIBLE, activity.pageLoader.getVisibility());
        // Here the finish comes before the resource, and the loader stays up 499 ms after the
        // later of the two and is gone at 500 ms.
        client.onPageFinished(activity.webView, LOGIN_URL);
        client.onLoadResource(activity.webView, LOGIN_URL);
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        idleFor(499);
        assertEquals(View.VISIBLE, activity.pageLoader.getVisibility());
        idleFor(1);
        assertEquals(View.GONE, activity.pageLoader.getVisibility());

        // A navigation clears a half-seen load: the finish after it waits for a resource again.
        client.onPageStarted(activity.webView, LOGIN_URL, null);
        client.onLoadResource(activity.webView, LOGIN_URL);
        // False leaves the navigation to the WebView, and the resource seen just before it no
        // longer counts, so 500 ms after the finish the loader is still up.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, LOGIN_URL));
        client.onPageFinished(activity.webView, LOGIN_URL);
        idleFor(500);
        assertEquals(View.VISIBLE, activity.pageLoader.getVisibility());
        client.onLoadResource(activity.webView, LOGIN_URL);
        idleFor(500);
        assertEquals(View.GONE, activity.pageLoader.getVisibility());
    }

    @Test
    public void loadErrorShowsMessageAndRetryReloadsFailingUrl() {
        String failingUrl = "https://web.portal.example/volunteer/tasks";
        client.onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup failed", failingUrl);
        assertEquals(View.VISIBLE, activity.infoContainer.getVisibility());
        assertEquals("Internet Disconnected: Please check your internet connection!", info());

        activity.ctaButton.performClick();
        assertEquals(failingUrl, web.getLastLoadedUrl());
        assertEquals(View.GONE, activity.infoContainer.getVisibility());

        // Load events for the retried URL leave the WebView invisible and the info panel shown,
        // and the retry button still targets the failing URL rather than the login page.
        client.onPageFinished(activity.webView, failingUrl);
        client.onLoadResource(activity.webView, "https://web.portal.example/volunteer/app.css");
        assertEquals(View.INVISIBLE, activity.webView.getVisibility());
        assertEquals(View.VISIBLE, activity.infoContainer.getVisibility());
        activity.ctaButton.performClick();
        assertEquals(failingUrl, web.getLastLoadedUrl());
    }

    @Test
    public void errorCodesMapToHeadAndMessage() {
        // Calls showLoadError directly and checks that each error code produces its own head and
        // message, joined by a colon and a space.
        activity.showLoadError(WebViewClient.ERROR_CONNECT, LOGIN_URL);
        assertEquals("Connection: Failed to connect to the server", info());
        activity.showLoadError(WebViewClient.ERROR_TOO_MANY_REQUESTS, LOGIN_URL);
        assertEquals("Too Many Requests: Too many requests during this load", info());
        activity.showLoadError(WebViewClient.ERROR_UNSAFE_RESOURCE, LOGIN_URL);
        assertEquals("Something went wrong!: Did not find issues in registry", info());
    }

    @Test
    public void backGoesBackInWebViewHistoryElseLeaves() {
        web.pushEntryToHistory(LOGIN_URL);
        web.pushEntryToHistory(LOGIN_URL + "?page=2");
        // With two history entries the key press goes back once. After another push, onBackPressed
        // goes back a second time. The last press leaves the count at 2 and finishes the activity
        // instead.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        web.pushEntryToHistory(LOGIN_URL + "?page=2");
        activity.onBackPressed();
        assertEquals(2, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertEquals(2, web.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadGoesToDownloadManagerWithSession() {
        String url = "https://web.portal.example/volunteer/files/42";
        // Calls the listener registered on the WebView, as a download link would, with a
        // Content-Disposition name that the title and destination should use.
        web.getDownloadListener().onDownloadStart(url, "PortalAgent/1.0", "attachment; filename=\"schedule.pdf\"", "application/pdf", 1024);

        ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(url, request.getUri().toString());
        assertEquals("schedule.pdf", request.getTitle().toString());
        // The destination is the public Downloads directory plus the guessed name, so only its
        // ending is checked.
        assertTrue(request.getDestination().toString().endsWith("/Download/schedule.pdf"));
        assertTrue(request.getRequestHeaders().contains(new Pair<>("User-Agent", "PortalAgent/1.0")));
    }
}
