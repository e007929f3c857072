/*
 * Reports connectivity by asking the system ConnectivityManager, reached through
 * AppContextHolder's context, for the active network and whether it is connected.
 */
package com.dalsaza.lite;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.vk.core.util.AppContextHolder;

/**
 * Tells whether the device has a connected network.
 */
public class NetworkStateReceiver {
  public static boolean isConnected() {
    // AppContextHolder.context must already be set, or this throws NullPointerException.
    ConnectivityManager manager = (ConnectivityManager) AppContextHolder.context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager.getActiveNetworkInfo();
    // No active network gives null, which counts as not connected.
    return info != null && info.isConnected();
  }
}
