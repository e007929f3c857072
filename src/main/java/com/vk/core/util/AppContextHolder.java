/*
 * A plain static field with no synchronisation; readers get null until it is assigned.
 */
package com.vk.core.util;

import android.content.Context;

/**
 * The application's context, set by the application before use.
 */
public final class AppContextHolder {
  public static Context context;
}
