/*
 * Calls AppUpdatePlugin over its method channel, registered on ChannelTestBase's messenger before
 * each test, and checks which activity it starts. installStore makes a package answer VIEW intents
 * for one link scheme, so the plugin's intent resolves to that package. Each test reads the
 * channel reply from call and the next started activity from the activity's shadow.
 */
package com.fentelor.kunjing.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import app.update.AppUpdatePlugin;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodChannel;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest extends ChannelTestBase {
    static final String CHANNEL = "com.fentelor.kunjing.app/app_update";

    ShadowPackageManager packages;

    @Before
    public void register() {
        new MethodChannel(messenger, CHANNEL).setMethodCallHandler(new AppUpdatePlugin(activity));
        packages = shadowOf(activity.getPackageManager());
    }

    /** Installs a store app whose activity opens the given link scheme. */
    void installStore(String packageName, String scheme) {
        // Installs the package, adds a Details activity to it, and gives that activity a VIEW
        // filter with the default category for the scheme.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        packages.installPackage(info);
        ComponentName component = new ComponentName(packageName, packageName + ".Details");
        packages.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        packages.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void opensTheNamedStoreOnTheAppsPage() {
        installStore("com.xiaomi.market", "market");
        // The named target resolves to the package that handles market: links, and the reply is
        // true.
        assertEquals(true, call(CHANNEL, "openAndroidMarket", Map.of("target", "xiaomi")).value);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.xiaomi.market", opened.getPackage());
        // The app's own package, from its manifest.
        assertEquals(Uri.parse("market://details?id=com.fentelor.kunjing.app"), opened.getData());
    }

    @Test
    public void playInstallsOpenThePlayStoreFirst() {
        // The install source is set to the vending package, which getInstallerPackageName must
        // then report.
        packages.setInstallSourceInfo(activity.getPackageName(), "com.android.vending", "com.android.vending");
        installStore("com.android.vending", "https");
        assertEquals("com.android.vending", call(CHANNEL, "getInstallerPackageName", null).value);
        assertEquals(true, call(CHANNEL, "openAndroidMarket", Map.of("target", "google")).value);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.vending", opened.getPackage());
        // The link is an https details page for this app's own package, opened in the vending
        // package.
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getPackageName(), opened.getDataString());
    }

    @Test
    public void noStoreAndNoBrowserIsAnError() {
        // Nothing is installed for this target and no browser exists, so the reply is a
        // FlutterException with code OPEN_MARKET_FAILED and no activity is started.
        Reply reply = call(CHANNEL, "openAndroidMarket", Map.of("target", "huawei"));
        assertEquals("OPEN_MARKET_FAILED", ((FlutterException) reply.error).code);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
