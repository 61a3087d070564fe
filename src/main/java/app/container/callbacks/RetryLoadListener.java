/*
 * Handles a click on the info panel's action button. It reloads the URL given at construction in
 * the activity's WebView and hides the panel.
 */
package app.container.callbacks;

import android.view.View;

import com.gartelio.volunteer.AppContainerActivity;

public class RetryLoadListener implements View.OnClickListener {

    public final AppContainerActivity activity;
    public final String url;

    public RetryLoadListener(AppContainerActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void onClick(View v) {
        activity.webView.loadUrl(url);
        activity.infoContainer.setVisibility(View.GONE);
    }
}
