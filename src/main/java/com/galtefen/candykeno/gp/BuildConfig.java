package com.galtefen.candykeno.gp;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
