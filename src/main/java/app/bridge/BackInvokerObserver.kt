package app.bridge

import android.os.Build
import androidx.activity.OnBackPressedDispatcher
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Hands the activity's back-invoked dispatcher to its OnBackPressedDispatcher once the activity
 * is created (Android 13 and later have one).
 */
class BackInvokerObserver(
    private val dispatcher: OnBackPressedDispatcher,
    private val activity: FragmentActivity
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_CREATE && Build.VERSION.SDK_INT >= 33) {
            dispatcher.setOnBackInvokedDispatcher(activity.onBackInvokedDispatcher)
        }
    }
}
