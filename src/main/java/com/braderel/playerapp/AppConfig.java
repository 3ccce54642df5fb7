/*
 * Holds fixed app settings as string pairs plus a list of product names, which the custom
 * Application copies into every activity's intent extras and into AppSettings.tagFilters. Boolean
 * settings are stored as the strings "true". The payTierId1 to payTierId10 keys map tier numbers
 * to store product ids.
 */
package com.braderel.playerapp;

import java.util.HashMap;
import java.util.Map;

public final class AppConfig {
  /**
   * final fixes only the reference; the double-brace map can still be changed with put at runtime.
   */
  public static final Map<String, String> CONFIG = new HashMap<String, String>() {{
    put("isStandalone", "true");
    put("withBackgroundAudio", "true");
    put("payTierId1", "fr.vogo.sport.inapp.dev.premium.tier1");
    put("payTierId2", "fr.vogo.sport.inapp.dev.premium.tier2");
    put("payTierId3", "fr.vogo.sport.inapp.dev.premium.tier3");
    put("payTierId4", "fr.vogo.sport.inapp.dev.premium.tier4");
    put("payTierId5", "fr.vogo.sport.inapp.dev.premium.tier5");
    put("payTierId6", "fr.vogo.sport.inapp.dev.premium.tier6");
    put("payTierId7", "fr.vogo.sport.inapp.dev.premium.tier7");
    put("payTierId8", "fr.vogo.sport.inapp.dev.premium.tier8");
    put("payTierId9", "fr.vogo.sport.inapp.dev.premium.tier9");
    put("payTierId10", "fr.vogo.sport.inapp.dev.premium.tier10");
  }};

  public static final String[] PRODUCT_NAMES = {
    "VOGOLIVE",
    "VOGOSPORT",
    "VOGOSCOPE"
  };

}
