/*
 * Installs MultiDex when the base context attaches and registers a lifecycle listener in onCreate.
 * On each activity creation the listener dumps logcat when file logging is on. It then merges
 * AppConfig.CONFIG into the activity's intent extras and points AppSettings.tagFilters at
 * AppConfig.PRODUCT_NAMES. The other lifecycle callbacks do nothing.
 */
package com.braderel.playerapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.braderel.playerlib.AppSettings;
import com.braderel.playerlib.ExtrasParser;
import com.braderel.playerlib.PlayerUtils;

import androidx.multidex.MultiDex;

/**
 * Custom Application.
 */
public class VOGOApplication extends Application {

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // MultiDex.install belongs in attachBaseContext so secondary dex files are loaded before other
    // app code runs.
    MultiDex.install(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    registerActivityLifecycleCallbacks(new ActivityLifecycleListener());
  }

  private static final class ActivityLifecycleListener
      implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
      if (AppSettings.loggingToFile) {
        PlayerUtils.dumpLogcat(activity, AppSettings.logcatArgs);
      }

      // Append config settings to the intent.
      activity.getIntent().putExtras(ExtrasParser.toBundle(AppConfig.CONFIG));
      // putExtras overwrites any existing extras with the same keys; tagFilters is reassigned on
      // every activity creation.
      AppSettings.tagFilters = AppConfig.PRODUCT_NAMES;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }
  }
}
