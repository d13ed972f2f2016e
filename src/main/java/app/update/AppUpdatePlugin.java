/*
 * Handles Flutter method-channel calls that report the app's installer, report the device maker,
 * and open a store page for this app. onMethodCall dispatches by method name. The store path
 * builds an ordered chain of URIs and store packages and tries each one through openUri, which
 * checks that the package is installed and that an activity resolves before launching. Every chain
 * ends at tryOpenTencentMarket, so OPEN_MARKET_FAILED is reported only after that last fallback
 * also fails. Launches go through startActivityOnMainThread, so a call from a background thread
 * still starts the activity on the main looper.
 */
package app.update;

import app.bridge.CallbackRunnable;
import compat.PackageManagerApi;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 应用更新插件
 * 支持从不同应用商店更新
 */
public final class AppUpdatePlugin implements MethodChannel.MethodCallHandler {
    /**
     * Serves as the Context for every package query and as the launcher of every intent; every
     * store URI is built from its package name.
     */
    public final Activity activity;

    /**
     * Behaves like the one-argument constructor; the boolean is not stored.
     */
    public AppUpdatePlugin(Activity activity, boolean marker) {
        this.activity = activity;
    }

    /**
     * 构造函数
     * @param activity 当前的Activity对象
     */
    public AppUpdatePlugin(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // A null method name, like any name not matched below, falls through to notImplemented.
        String str = call.method;
        if (str != null) {
            switch (str) {
                case "getInstallerPackageName":
                    result.success(getInstallerPackageName2());
                    return;
                case "openAndroidMarket":
                    // A missing target becomes "yingyongbao", which matches no case in the inner
                    // switch and so runs the default branch.
                    String str2 = (String) call.argument("target");
                    if (str2 == null) {
                        str2 = "yingyongbao";
                    }
                    // Records whether any candidate launched, and decides between success and
                    // OPEN_MARKET_FAILED.
                    boolean flag = false;
                    Context context = this.activity;
                    Log.d("AppUpdatePlugin",
                            "openAndroidMarket target=" + str2 + " package=" + context.getPackageName());
                    switch (str2) {
                        case "google":
                            String googlePlayInstaller = getInstallerPackageName2();
                            // Installs not coming from a store open the web page first
                            boolean preferBrowser = googlePlayInstaller == null
                                    || (Intrinsics.areEqual(googlePlayInstaller, "com.android.packageinstaller")) || Intrinsics.areEqual(googlePlayInstaller, "com.google.android.packageinstaller") || Intrinsics.areEqual(googlePlayInstaller, "com.android.shell");
                            Log.d("AppUpdatePlugin",
                                    "openGooglePlay isInstalled=" + isPackageInstalled("com.android.vending") + " installer=" + googlePlayInstaller + " preferBrowser=" + preferBrowser);
                            // For example, an installer of "com.android.shell" makes preferBrowser
                            // true, so the browser runs first. Because || short-circuits, a later
                            // option runs only when every earlier one returned false.
                            if (preferBrowser) {
                                flag = openWebInBrowser() || tryOpenPlayStore() || tryOpenTencentMarket();
                            } else {
                                flag = tryOpenPlayStore() || openWebInBrowser() || tryOpenTencentMarket();
                            }
                            break;
                        case "xiaomi":
                            flag = tryOpenMarkets("com.xiaomi.market");
                            break;
                        case "huawei":
                            flag = tryOpenMarkets("com.huawei.appmarket");
                            break;
                        case "oppo":
                            String packageName = context.getPackageName();
                            String[] strArr = {"com.heytap.market", "com.oppo.market"};
                            int k = 0;
                            // Try each store package with its known deep links, then fall back
                            while (!flag && k < 2) {
                                String str3 = strArr[k++];
                                // Each store package gets up to three URI schemes in this order;
                                // the first that launches sets flag and ends the loop.
                                Uri parse = Uri.parse("oaps://mk/developer/comment?pkg=" + packageName);
                                if (!openUri(parse, str3)) {
                                    Uri parse2 = Uri.parse("oppomarket://details?packagename=" + packageName);
                                    if (!openUri(parse2, str3)) {
                                        Uri parse3 = Uri.parse("market://details?id=" + packageName);
                                        if (!openUri(parse3, str3)) {
                                            // Reached only when all three URIs failed for this
                                            // package, so flag stays false and the next package is
                                            // tried.
                                            continue;
                                        }
                                    }
                                }
                                flag = true;
                            }
                            // Runs only after both store packages failed with all their schemes.
                            if (!flag) {
                                flag = tryOpenTencentMarket();
                            }
                            break;
                        case "vivo":
                            flag = tryOpenMarkets("com.bbk.appstore");
                            break;
                        case "honor":
                            flag = tryOpenMarkets("com.hihonor.appmarket");
                            break;
                        default:
                            // Unknown targets, including the "yingyongbao" default, go straight to
                            // the final fallback.
                            flag = tryOpenTencentMarket();
                            break;
                    }
                    if (flag) {
                        result.success(Boolean.TRUE);
                    } else {
                        result.error("OPEN_MARKET_FAILED", "Failed to open app market", null);
                    }
                    return;
                case "getManufacturer":
                    // A null manufacturer is sent to Dart as an empty string, so the result is
                    // never null.
                    String str4 = Build.MANUFACTURER;
                    result.success(str4 == null ? "" : str4);
                    return;
            }
        }
        result.notImplemented();
    }

    /**
     * API 30 and later read the installing package from the install source info, and earlier
     * levels use the older getInstallerPackageName. Any exception is logged and turned into null.
     * The "google" branch treats null like a sideloaded install and tries the browser first.
     */
    public String getInstallerPackageName2() {
        Context context = this.activity;
        try {
            String str = Build.VERSION.SDK_INT >= 30
                    ? context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getInstallingPackageName()
                    : context.getPackageManager().getInstallerPackageName(context.getPackageName());
            Log.d("AppUpdatePlugin", "installerPackageName=" + str);
            return str;
        } catch (Exception e) {
            Log.w("AppUpdatePlugin", "getInstallerPackageName failed", e);
            return null;
        }
    }

    /**
     * Tests presence by asking for the package info and seeing whether it throws.
     * NameNotFoundException means absent, and any other exception is logged and also counts as
     * absent. API 33 and later go through the PackageManagerApi flag helpers.
     */
    public boolean isPackageInstalled(String str) {
        Context context = this.activity;
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                PackageManagerApi.getPackageInfo(context.getPackageManager(), str, PackageManagerApi.packageInfoFlags());
            } else {
                context.getPackageManager().getPackageInfo(str, 0);
            }
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Exception e2) {
            Log.w("AppUpdatePlugin", "Failed to inspect package=" + str, e2);
            return false;
        }
    }

    public boolean tryOpenPlayStore() {
        Context context = this.activity;
        Uri parse = Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName());
        if (!openUri(parse, "com.android.vending")) {
            Uri parse2 = Uri.parse("market://details?id=" + context.getPackageName());
            if (!openUri(parse2, "com.android.vending")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the store web page in a browser rather than in the Play Store app. It lists the
     * handlers of a BROWSABLE view intent and picks the first one that is neither this app nor the
     * Play Store. If none qualifies or the query throws, the URI opens with no package set, so the
     * system may choose any handler.
     */
    public boolean openWebInBrowser() {
        String str;
        Context context = this.activity;
        Uri parse = Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName());
        Intent intent = new Intent("android.intent.action.VIEW", parse);
        intent.addCategory("android.intent.category.BROWSABLE");
        try {
            List<ResolveInfo> queryIntentActivities = Build.VERSION.SDK_INT >= 33
                    ? context.getPackageManager().queryIntentActivities(intent, PackageManagerApi.resolveInfoFlags())
                    : context.getPackageManager().queryIntentActivities(intent, 65536);
            Intrinsics.checkNotNull(queryIntentActivities);
            ArrayList arrayList = new ArrayList();
            for (ResolveInfo resolveInfo : queryIntentActivities) {
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                // Entries without activity info give no package name and are left out of the
                // candidates.
                String str2 = activityInfo != null ? activityInfo.packageName : null;
                if (str2 != null) {
                    arrayList.add(str2);
                }
            }
            ArrayList arrayList2 = arrayList;
            Iterator it = arrayList2.iterator();
            // First handler that is neither this app nor the Play Store
            while (true) {
                if (!it.hasNext()) {
                    str = null;
                    break;
                }
                Object next = it.next();
                String str3 = (String) next;
                if (!Intrinsics.areEqual(str3, context.getPackageName()) && !Intrinsics.areEqual(str3, "com.android.vending")) {
                    str = (String) next;
                    break;
                }
            }
        } catch (Exception e) {
            Log.w("AppUpdatePlugin", "Failed to find browser for uri=" + parse, e);
            str = null;
        }
        // str is null here both when no suitable browser was found and when the query threw.
        Log.d("AppUpdatePlugin", "openWebInBrowser uri=" + parse + " browserPackage=" + str);
        if (str != null) {
            return openUri(parse, str);
        }
        return openUri(parse, null);
    }

    public boolean tryOpenMarkets(String... strArr) {
        for (String str : strArr) {
            Uri parse = Uri.parse("market://details?id=" + this.activity.getPackageName());
            if (openUri(parse, str)) {
                return true;
            }
        }
        return tryOpenTencentMarket();
    }

    /**
     * Every store attempt launches through this method. A non-null package must be installed and
     * is pinned on the intent, so only that app may handle it; a null package leaves the choice to
     * the system. Every failure returns false rather than throwing: package not installed, nothing
     * resolves, resolution throws, or the start throws.
     */
    public boolean openUri(Uri uri, String str) {
        boolean z = false;
        if (str != null && !isPackageInstalled(str)) {
            Log.d("AppUpdatePlugin", "Skip uri=" + uri + " package=" + str + " because package is not installed");
            return false;
        }
        Intent intent = new Intent("android.intent.action.VIEW", uri);
        intent.addFlags(268435456);
        if (str != null) {
            intent.setPackage(str);
        }
        try {
            // Resolving first keeps startActivity from being called when no handler exists, so the
            // caller can move on to its next candidate.
            if (intent.resolveActivity(this.activity.getPackageManager()) == null) {
                Log.d("AppUpdatePlugin", "Skip uri=" + uri + " package=" + str + " because no activity can resolve it");
                return false;
            }
        } catch (Exception e) {
            Log.w("AppUpdatePlugin", "Failed to resolve intent=" + intent, e);
            Log.d("AppUpdatePlugin", "Skip uri=" + uri + " package=" + str + " because no activity can resolve it");
            return false;
        }
        try {
            startActivityOnMainThread(intent);
            Log.d("AppUpdatePlugin", "Started uri=" + uri + " package=" + str);
            return true;
        } catch (ActivityNotFoundException e2) {
            Log.w("AppUpdatePlugin", "No activity found for uri=" + uri + " package=" + str);
            return z;
        } catch (Exception e3) {
            Log.w("AppUpdatePlugin", "Failed to open uri=" + uri + " package=" + str, e3);
            return z;
        }
    }

    public boolean tryOpenTencentMarket() {
        Context context = this.activity;
        Uri parse = Uri.parse("market://details?id=" + context.getPackageName());
        if (!openUri(parse, "com.tencent.android.qqdownloader")) {
            Uri parse2 = Uri.parse("https://a.app.qq.com/o/simple.jsp?pkgname=" + context.getPackageName());
            if (!openUri(parse2, null)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts the intent directly when already on the main looper. Otherwise the intent goes to the
     * main looper wrapped in a CallbackRunnable, which is given this plugin, the intent,
     * errorHolder and the latch.
     */
    public void startActivityOnMainThread(Intent it) throws Exception {
        if (Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            this.activity.startActivity(it);
            return;
        }
        // Start on the main thread and wait up to 2 seconds for any error it reports
        Ref.ObjectRef errorHolder = new Ref.ObjectRef();
        CountDownLatch countDownLatch = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(new CallbackRunnable(this, it, errorHolder, countDownLatch, 7));
        // If the two seconds pass before the latch is counted down, execution continues, and a
        // launch counts as failed only if errorHolder already holds an exception.
        countDownLatch.await(2L, TimeUnit.SECONDS);
        Exception error = (Exception) errorHolder.element;
        if (error != null) {
            // Rethrowing on the calling thread lets openUri's catch blocks turn a main-thread
            // failure into false.
            throw error;
        }
    }
}
