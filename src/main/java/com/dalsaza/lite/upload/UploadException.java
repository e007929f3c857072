/*
 * Base upload failure that holds the server's response body, which may be null, beside the usual
 * message and cause.
 */
package com.dalsaza.lite.upload;

/**
 * An upload failure, with the server's response body when there was one.
 */
public class UploadException extends Exception {
  private final String response;

  public UploadException(String message, String response, Throwable cause) {
    super(message, cause);
    this.response = response;
  }

  public String getResponse() {
    return response;
  }

  /**
   * Whether the failure is reported to the upload server's stats.
   */
  public boolean shouldTrack() {
    // Always true here; a subclass that returns false keeps its failure out of the stats report,
    // as the test's untracked error shows.
    return true;
  }
}
