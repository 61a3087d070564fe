/*
 * Starts the activity once and sends page-start, resource and finish events for whatever URL it
 * loaded. It then lets 1500 ms of main-looper time pass and prints the loaded URL, the visibility
 * of the splash, loader and info panel, and the info text.
 */
package com.gartelio.volunteer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start: does the Android host's part under Robolectric (starts the launcher activity and
 * runs its main looper past the splash delay), then prints what the screen holds. Robolectric's
 * WebView fetches nothing, so the login page's load events are delivered as the WebView would
 * deliver them.
 * Run with: mvn -B test -Dtest=AppContainerLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class AppContainerLauncher {

    @Test
    public void launch() {
        AppContainerActivity activity = Robolectric.buildActivity(AppContainerActivity.class).setup().get();
        String url = shadowOf(activity.webView).getLastLoadedUrl();
        // When nothing was loaded, as on an offline start, no load events are sent and the
        // printout shows the state that start-up left.
        if (url != null) {
            WebViewClient client = shadowOf(activity.webView).getWebViewClient();
            client.onPageStarted(activity.webView, url, null);
            client.onLoadResource(activity.webView, url);
            client.onPageFinished(activity.webView, url);
        }
        // 1500 ms passes both the 1000 ms splash delay and the 500 ms loader delay, since both
        // start from the events above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        System.out.println("WebView loaded: " + url);
        System.out.println("Splash visible: " + (activity.splashContainer.getVisibility() == View.VISIBLE));
        System.out.println("Page loader visible: " + (activity.pageLoader.getVisibility() == View.VISIBLE));
        System.out.println("Info panel visible: " + (activity.infoContainer.getVisibility() == View.VISIBLE));
        System.out.println("Info text: " + activity.infoSummary.getText());
    }
}
