package com.daltenix.eyeEar.helpers.qmusic;

/** Stands in for the QQ Music SDK sample's Config: the platform the binding reports. */
public final class Config {
  public static final String BIND_PLATFORM = "android";

  private Config() {}
}
