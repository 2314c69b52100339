package com.prirolor.calltimer;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
