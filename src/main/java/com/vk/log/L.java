/*
 * Forwards to android.util.Log: a and d log at debug level, e at error level, and each throwable
 * goes with an empty message.
 */
package com.vk.log;

import android.util.Log;

/**
 * Logging over android.util.Log.
 */
public final class L {
  public static void d(Throwable t) {
    Log.d("L", "", t);
  }

  public static void a(String tag, String message) {
    Log.d(tag, message);
  }

  public static void e(String tag, Throwable t) {
    Log.e(tag, "", t);
  }
}
