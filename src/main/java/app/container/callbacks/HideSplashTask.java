/*
 * Hides the splash container when run and clears splashPending, which stops the activity from
 * scheduling any more hide tasks.
 */
package app.container.callbacks;

import android.view.View;

import com.gartelio.volunteer.AppContainerActivity;

public class HideSplashTask implements Runnable{

    public final AppContainerActivity activity;
    public HideSplashTask(AppContainerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.splashContainer.setVisibility(View.GONE);
        activity.splashPending = Boolean.FALSE;
    }
}
