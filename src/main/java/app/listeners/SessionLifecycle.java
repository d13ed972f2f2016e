/*
 * attach receives a Context, an Executor and a Consumer together; detach receives only the
 * Consumer.
 */
package app.listeners;

import android.content.Context;

import androidx.core.util.Consumer;

import java.util.concurrent.Executor;

public interface SessionLifecycle {
    void attach(Context context, Executor session, Consumer listener);

    void detach(Consumer listener);
}
