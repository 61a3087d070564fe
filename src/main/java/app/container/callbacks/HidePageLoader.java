/*
 * Hides the activity's page-loading indicator when run, so it can be posted with a delay once a
 * page load ends.
 */
package app.container.callbacks;

import android.view.View;

import com.gartelio.volunteer.AppContainerActivity;

public class HidePageLoader implements Runnable{

    public final AppContainerActivity activity;
    public HidePageLoader(AppContainerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.pageLoader.setVisibility(View.GONE);
    }
}
