package com.DalvaVo.HelpMeeBLE;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
