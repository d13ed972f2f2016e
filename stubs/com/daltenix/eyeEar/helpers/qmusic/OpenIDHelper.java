package com.daltenix.eyeEar.helpers.qmusic;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the QQ Music SDK sample's OpenIDHelper: signs the caller's timestamp and scheme
 * with the private key from the server config (HMAC-SHA256, Base64).
 */
public final class OpenIDHelper {
  private final String privateKey;

  public OpenIDHelper(String privateKey) {
    this.privateKey = privateKey;
  }

  public String getEncryptString(String timestamp, String scheme) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(privateKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      return Base64.getEncoder().encodeToString(mac.doFinal((timestamp + scheme).getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
