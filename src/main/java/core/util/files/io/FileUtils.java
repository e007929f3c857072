/*
 * Lets callers close streams without handling IOException, for example in finally blocks.
 */
package core.util.files.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * File helpers.
 */
public final class FileUtils {
  /**
   * Stream helpers.
   */
  public static final class Streams {
    /**
     * Closes the closeable, ignoring null and IOException.
     */
    public static void closeQuietly(Closeable closeable) {
      if (closeable == null) {
        return;
      }
      try {
        // Only IOException is swallowed; any other exception thrown by close still reaches the
        // caller.
        closeable.close();
      } catch (IOException ignored) {
      }
    }
  }
}
