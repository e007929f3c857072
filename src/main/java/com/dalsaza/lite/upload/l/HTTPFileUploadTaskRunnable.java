/*
 * Holds one HTTPFileUploadTask and does nothing on run but call its cancelUpload, so the cancel
 * can be handed to an executor.
 */
package com.dalsaza.lite.upload.l;

/**
 * Aborts a task's upload, off the thread that ended its job.
 */
public class HTTPFileUploadTaskRunnable implements Runnable {
  private final HTTPFileUploadTask<?> task;

  public HTTPFileUploadTaskRunnable(HTTPFileUploadTask<?> task) {
    this.task = task;
  }

  @Override
  public void run() {
    task.cancelUpload();
  }
}
