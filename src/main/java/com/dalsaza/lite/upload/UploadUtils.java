/*
 * Looks up a content URI's display name through the app context's content resolver.
 */
package com.dalsaza.lite.upload;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.vk.core.util.AppContextHolder;

/**
 * Helpers for uploads.
 */
public final class UploadUtils {
  /**
   * The display name that the content provider reports for the URI, or null.
   */
  public static String getContentFileName(Uri uri) {
    // Only DISPLAY_NAME is requested, so it is column 0; try-with-resources closes the cursor and
    // skips the close when the query gives null.
    try (Cursor cursor = AppContextHolder.context.getContentResolver()
        .query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      // A null cursor or one with no rows gives null.
      return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
    }
  }
}
