/*
 * Writes messages to the Android log under one tag, but only when the application is debuggable.
 */
package com.belverex.app.helpers;

import android.util.Log;

import com.belverex.app.BelverexApplication;

public class Logger {

  public static final String NULL_MESSAGE = "(null)";
  public static final String LOG_TAG = "Belverex";

  public static void log(String string){

    // A null message is logged as a placeholder so Log never receives null.
    if (string == null){
      string = NULL_MESSAGE;
    }

    // Checked on every call, so release builds drop all messages.
    if (EnvironmentUtils.isDebuggable(BelverexApplication.getContext())) {
      Log.v(LOG_TAG,string);
    }
  }

  public static void logI(String string){

    if (string == null){
      string = NULL_MESSAGE;
    }

    if (EnvironmentUtils.isDebuggable(BelverexApplication.getContext())) {
      Log.i(LOG_TAG,string);
    }
  }
}
