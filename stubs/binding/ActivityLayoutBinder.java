package binding;

import android.app.Activity;

import java.lang.reflect.Method;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

import registration.ListenerRegistration;

/**
 * Stands in for androidx.window's ConsumerAdapter (window 1.1, not on Maven Central): registers a
 * Kotlin function as a java.util.function.Consumer with a window layout component's
 * addWindowLayoutInfoListener(Activity, Consumer), found by reflection, and returns what removal
 * takes.
 */
public final class ActivityLayoutBinder {

    public ListenerRegistration bind(Object component, KClass clazz, Activity activity, Function1 consumer) {
        Class valueClass = JvmClassMappingKt.getJavaClass(clazz);
        java.util.function.Consumer listener = value -> consumer.invoke(valueClass.cast(value));
        try {
            component.getClass()
                    .getMethod("addWindowLayoutInfoListener", Activity.class, java.util.function.Consumer.class)
                    .invoke(component, activity, listener);
            Method removeMethod = component.getClass()
                    .getMethod("removeWindowLayoutInfoListener", java.util.function.Consumer.class);
            return new ListenerRegistration(removeMethod, component, listener);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
