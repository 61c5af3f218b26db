/*
 * Opens the app's store page. It tries the market URI from AnalyticsSetup first and falls back to
 * the web store URI when no activity handles the first. Only when both fail does it log the
 * exception to Crashlytics, show a long toast and return false.
 */
package com.beltenia.photobender.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.beltenia.photobender.application.AnalyticsSetup;
import com.crashlytics.android.Crashlytics;

public final class StoreLauncher {

  public static boolean launchStore(Activity context) {
    Intent storeIntent = new Intent(Intent.ACTION_VIEW);
    boolean success = true;

    storeIntent.setData(AnalyticsSetup.marketUri());
    StoreLauncher.applyIntentFlags(storeIntent);

    try {
      context.startActivity(storeIntent);
    } catch (android.content.ActivityNotFoundException anfe) {
      try {
        // The same intent is reused with only its data changed; reapplying the flags ORs in bits
        // that are already set.
        storeIntent.setData(AnalyticsSetup.webStoreUri());
        StoreLauncher.applyIntentFlags(storeIntent);

        context.startActivity(storeIntent);
      } catch (ActivityNotFoundException anfe2) {
        Crashlytics.logException(anfe2);
        Toast.makeText(context, "Please install Web browser or market place app", Toast.LENGTH_LONG)
            .show();
        success = false;
      }
    }
    return success;
  }

  /**
   * The launched store activity stays out of back history and runs in a separate task; below API
   * 21 it also clears on task reset, and from 21 on it uses document mode.
   */
  private static void applyIntentFlags(Intent storeIntent) {
    if (Build.VERSION.SDK_INT < 21) {
      storeIntent.addFlags(
          Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
              | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    } else {
      storeIntent.addFlags(
          Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
              | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
    }
  }
}
