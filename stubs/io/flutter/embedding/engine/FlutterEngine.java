// Stand-in for the Flutter embedding's io.flutter.embedding.engine.FlutterEngine: no Dart VM, only the
// messenger and the plugin registry with its activity binding.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final Plugins plugins;

    public FlutterEngine(Context context) {
        plugins = new Plugins(new FlutterPlugin.FlutterPluginBinding(
                context.getApplicationContext(), this, dartExecutor));
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public Plugins getPlugins() {
        return plugins;
    }

    public void destroy() {
        plugins.detachFromActivity();
        plugins.removeAll();
    }

    /** The plugin registry; it also binds the plugins to the activity that hosts the engine. */
    public static final class Plugins implements PluginRegistry, ActivityPluginBinding {
        private final FlutterPlugin.FlutterPluginBinding pluginBinding;
        private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
        /**
         * These listener lists outlive detachFromActivity here, whereas the real engine keeps them
         * in a per-activity binding that detaching discards.
         */
        private final List<io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener>
                permissionListeners = new ArrayList<>();
        private final List<io.flutter.plugin.common.PluginRegistry.ActivityResultListener>
                activityResultListeners = new ArrayList<>();
        private Activity activity;

        Plugins(FlutterPlugin.FlutterPluginBinding pluginBinding) {
            this.pluginBinding = pluginBinding;
        }

        @Override
        public void add(FlutterPlugin plugin) {
            if (has(plugin.getClass())) {
                return;
            }
            plugins.put(plugin.getClass(), plugin);
            plugin.onAttachedToEngine(pluginBinding);
            if (activity != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(this);
            }
        }

        @Override
        public boolean has(Class<? extends FlutterPlugin> pluginClass) {
            return plugins.containsKey(pluginClass);
        }

        @Override
        public FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
            return plugins.get(pluginClass);
        }

        @Override
        public void remove(Class<? extends FlutterPlugin> pluginClass) {
            FlutterPlugin plugin = plugins.remove(pluginClass);
            if (plugin == null) {
                return;
            }
            if (activity != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
            plugin.onDetachedFromEngine(pluginBinding);
        }

        @Override
        public void removeAll() {
            for (Class<? extends FlutterPlugin> pluginClass : new ArrayList<>(plugins.keySet())) {
                remove(pluginClass);
            }
        }

        /**
         * A second call attaches again without first detaching the previous activity, which the
         * real registry does before attaching.
         */
        public void attachToActivity(Activity activity) {
            this.activity = activity;
            for (FlutterPlugin plugin : new ArrayList<>(plugins.values())) {
                if (plugin instanceof ActivityAware) {
                    ((ActivityAware) plugin).onAttachedToActivity(this);
                }
            }
        }

        public void detachFromActivity() {
            if (activity == null) {
                return;
            }
            for (FlutterPlugin plugin : new ArrayList<>(plugins.values())) {
                if (plugin instanceof ActivityAware) {
                    ((ActivityAware) plugin).onDetachedFromActivity();
                }
            }
            activity = null;
        }

        /**
         * Unlike the real registry, which returns false without calling listeners when no activity
         * is attached, this stub always calls them.
         */
        public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            boolean handled = false;
            for (io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener listener
                    : new ArrayList<>(permissionListeners)) {
                handled = listener.onRequestPermissionsResult(requestCode, permissions, grantResults) || handled;
            }
            return handled;
        }

        /**
         * Unlike the real registry, which returns false without calling listeners when no activity
         * is attached, this stub always calls them.
         */
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            boolean handled = false;
            for (io.flutter.plugin.common.PluginRegistry.ActivityResultListener listener
                    : new ArrayList<>(activityResultListeners)) {
                handled = listener.onActivityResult(requestCode, resultCode, data) || handled;
            }
            return handled;
        }

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public void addRequestPermissionsResultListener(
                io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener listener) {
            permissionListeners.add(listener);
        }

        @Override
        public void removeRequestPermissionsResultListener(
                io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener listener) {
            permissionListeners.remove(listener);
        }

        @Override
        public void addActivityResultListener(io.flutter.plugin.common.PluginRegistry.ActivityResultListener listener) {
            activityResultListeners.add(listener);
        }

        @Override
        public void removeActivityResultListener(
                io.flutter.plugin.common.PluginRegistry.ActivityResultListener listener) {
            activityResultListeners.remove(listener);
        }
    }
}
