/*
 * Used for a failure found before anything is sent, so it has no response body and no cause.
 */
package com.dalsaza.lite.upload;

/**
 * The file to upload is empty or missing.
 */
public class EmptyFileUploadException extends UploadException {
  public EmptyFileUploadException(String message) {
    super(message, null, null);
  }
}
