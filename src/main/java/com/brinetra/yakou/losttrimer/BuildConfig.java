package com.brinetra.yakou.losttrimer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
