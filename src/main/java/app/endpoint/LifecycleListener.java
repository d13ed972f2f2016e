package app.endpoint;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Asks the SDK to refresh its access token whenever an activity of the app comes to the
 * foreground. The SDK merges overlapping requests and refreshes only when the token needs it.
 */
final class LifecycleListener implements Application.ActivityLifecycleCallbacks {
    private final ObtuneSdk sdk;

    LifecycleListener(ObtuneSdk sdk) {
        this.sdk = sdk;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        sdk.scheduleAuthRefresh();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
