/*
 * Turns a numeric identifier into a Flutter PlatformView by looking the object up in the
 * InstanceManager. A PlatformView is returned as it is, a plain View is wrapped in ViewWrapper,
 * and anything else, including an identifier with no entry, raises IllegalStateException.
 */
package app.bridge;

import android.view.View;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;

public final class InstanceViewFactory {
    public final StandardMessageCodec platformViewStore;
    public final InstanceManager registry;

    public InstanceViewFactory(InstanceManager referenceCleaner) {
        this.platformViewStore = StandardMessageCodec.INSTANCE;
        this.registry = referenceCleaner;
    }

    public final PlatformView resolvePlatformView(Object obj) {
        Integer num = (Integer) obj;
        if (num == null) {
            throw new IllegalStateException("An identifier is required to retrieve a View instance.");
        }
        // The boxed Integer is widened to the long key that getInstance takes; a null argument has
        // already been rejected above.
        long identifier = num.intValue();
        Object instance = this.registry.getInstance(identifier);
        if (instance instanceof PlatformView) {
            return (PlatformView) instance;
        }
        if (instance instanceof View) {
            return new ViewWrapper((View) instance);
        }
        throw new IllegalStateException("Unable to find a PlatformView or View instance: " + obj + ", " + instance);
    }
}
