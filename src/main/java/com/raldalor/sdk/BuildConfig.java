package com.raldalor.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
