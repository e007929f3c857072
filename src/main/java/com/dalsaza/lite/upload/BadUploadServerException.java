/*
 * Carries the body of the non-200 answer as the exception's response, with no cause.
 */
package com.dalsaza.lite.upload;

/**
 * The upload server answered with an HTTP status other than 200.
 */
public class BadUploadServerException extends UploadException {
  public BadUploadServerException(String message, String response) {
    super(message, response, null);
  }
}
