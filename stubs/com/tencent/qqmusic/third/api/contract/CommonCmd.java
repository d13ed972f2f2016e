/*
 * Each command except bindQQMusicApiService starts an activity aimed at PACKAGE with
 * FLAG_ACTIVITY_NEW_TASK, so a context that is not an activity can send it; init only stores the
 * string that platform() returns.
 */
package com.tencent.qqmusic.third.api.contract;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;

/**
 * Stands in for the QQ Music contract API's commands: each one sends the intent the other app
 * answers (start its process, verify the caller, log in, bind its API service).
 */
public final class CommonCmd {
  public static final String PACKAGE = "com.tencent.qqmusic";
  public static final String SERVICE_ACTION = "com.tencent.qqmusic.third.api.QQMusicApiService";
  private static String platform;

  private CommonCmd() {}

  public static void init(String bindPlatform) {
    platform = bindPlatform;
  }

  public static String platform() {
    return platform;
  }

  public static boolean startQQMusicProcess(Context context, String callerPackage, String appId, String openApiAppId) {
    Intent intent = new Intent("com.tencent.qqmusic.third.api.START")
        .setPackage(PACKAGE)
        .putExtra("callerPackageName", callerPackage)
        .putExtra("appId", appId)
        .putExtra("openApiAppId", openApiAppId)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
    return true;
  }

  public static void verifyCallerIdentity(Context context, String appId, String callerPackage,
      String encryptString, String callerId, String callbackUrl) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("qqmusic://verify"))
        .setPackage(PACKAGE)
        .putExtra("appId", appId)
        .putExtra("callerPackageName", callerPackage)
        .putExtra("encryptString", encryptString)
        .putExtra("callerId", callerId)
        .putExtra("callbackUrl", callbackUrl)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  public static void loginQQMusic(Context context, String callerPackage, String appId, String callbackUrl) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("qqmusic://login"))
        .setPackage(PACKAGE)
        .putExtra("appId", appId)
        .putExtra("callerPackageName", callerPackage)
        .putExtra("callbackUrl", callbackUrl)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  public static boolean bindQQMusicApiService(Context context, String callerPackage, ServiceConnection connection) {
    Intent intent = new Intent(SERVICE_ACTION).setPackage(PACKAGE).putExtra("callerPackageName", callerPackage);
    return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
  }
}
