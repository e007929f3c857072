/*
 * Provides one OkHttpClient for the whole process through the static client(), and builds the
 * User-Agent text from the app's package name and the Android release.
 */
package com.vk.core.network;

import android.os.Build;

import com.vk.core.util.AppContextHolder;

import okhttp3.OkHttpClient;

/**
 * The app's shared HTTP client and its user agent.
 */
public final class Network {
  public static final Network instance = new Network();

  /**
   * Built with no options, so its timeouts are OkHttp's defaults.
   */
  private static final OkHttpClient client = new OkHttpClient();

  public static OkHttpClient client() {
    return client;
  }

  /**
   * The user agent: the app's package name and the Android version.
   */
  public UserAgentProvider userAgentProvider() {
    // The context is read on each call, so AppContextHolder.context must be set first; under
    // Robolectric this starts with org.robolectric.default (Android.
    return () -> AppContextHolder.context.getPackageName() + " (Android "
        + Build.VERSION.RELEASE + ")";
  }

  /**
   * Gives the User-Agent header's value.
   */
  public interface UserAgentProvider {
    String userAgent();
  }
}
