/*
 * PlatformBuilders holds static single-call wrappers over Android framework builders for
 * WindowInsets and for Wi-Fi network specifiers and suggestions. Each wrapper forwards its
 * arguments to one platform constructor or method. These framework APIs exist from API level 29,
 * so callers must check the SDK level before using them.
 */
package app.bridge;

import android.graphics.Insets;
import android.net.MacAddress;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.net.wifi.WifiNetworkSuggestion;
import android.view.WindowInsets;

import java.util.ArrayList;

public abstract class PlatformBuilders {
   /**
    * Mandatory gesture insets mark areas where system gestures take priority over the app.
    */
   public static void applyMandatorySystemGestureInsets(WindowInsets.Builder builder, Insets insets) {
      builder.setMandatorySystemGestureInsets(insets);
   }

   /**
    * System gesture insets mark areas where the system can claim gestures.
    */
   public static void applySystemGestureInsets(WindowInsets.Builder builder, Insets insets) {
      builder.setSystemGestureInsets(insets);
   }

   public static void applySystemWindowInsets(WindowInsets.Builder builder, Insets insets) {
      builder.setSystemWindowInsets(insets);
   }

   public static void applyStableInsets(WindowInsets.Builder builder, Insets insets) {
      builder.setStableInsets(insets);
   }

   /**
    * Tappable element insets mark areas covered by system UI that takes taps.
    */
   public static void applyTappableElementInsets(WindowInsets.Builder builder, Insets insets) {
      builder.setTappableElementInsets(insets);
   }

   public static WifiNetworkSpecifier.Builder newWifiNetworkSpecifierBuilder() {
      return new WifiNetworkSpecifier.Builder();
   }

   public static WifiNetworkSuggestion.Builder newWifiNetworkSuggestionBuilder() {
      return new WifiNetworkSuggestion.Builder();
   }

   public static WindowInsets.Builder newWindowInsetsBuilder() {
      return new WindowInsets.Builder();
   }

   /**
    * The copying builder starts from existing insets, so types that are not set again keep their
    * current values.
    */
   public static WindowInsets.Builder newWindowInsetsBuilderFrom(WindowInsets insets) {
      return new WindowInsets.Builder(insets);
   }

   /**
    * Takes suggestions that were added earlier; the status code from the manager is not returned.
    */
   public static void removeNetworkSuggestions(WifiManager manager, ArrayList suggestions) {
      manager.removeNetworkSuggestions(suggestions);
   }

   public static void setSpecifierBssid(WifiNetworkSpecifier.Builder builder, MacAddress address) {
      builder.setBssid(address);
   }

   /**
    * A hidden SSID cannot be found by a plain scan, so the system has to probe for it.
    */
   public static void setSpecifierHiddenSsid(WifiNetworkSpecifier.Builder builder, boolean hidden) {
      builder.setIsHiddenSsid(hidden);
   }

   public static void setSpecifierWpa2Passphrase(WifiNetworkSpecifier.Builder builder, String passphrase) {
      builder.setWpa2Passphrase(passphrase);
   }

   /**
    * The MacAddress pins the suggestion to one access point, not to every access point with the
    * same SSID.
    */
   public static void setSuggestionBssid(WifiNetworkSuggestion.Builder builder, MacAddress address) {
      builder.setBssid(address);
   }

   public static void setSuggestionHiddenSsid(WifiNetworkSuggestion.Builder builder, boolean hidden) {
      builder.setIsHiddenSsid(hidden);
   }

   /**
    * Each suggestion setter only changes the builder; nothing reaches the system until the built
    * suggestion is added through WifiManager.
    */
   public static void setSuggestionSsid(WifiNetworkSuggestion.Builder builder, String ssid) {
      builder.setSsid(ssid);
   }

   public static void setSuggestionWpa2Passphrase(WifiNetworkSuggestion.Builder builder, String passphrase) {
      builder.setWpa2Passphrase(passphrase);
   }
}
