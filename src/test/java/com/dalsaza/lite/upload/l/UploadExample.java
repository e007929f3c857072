/*
 * Runs one real upload from JUnit, reading the API address, the file and the upload URL from the
 * system properties api.url, upload.file and upload.url. It prints the server's answer with the
 * final progress, or the exception with its response body.
 */
package com.dalsaza.lite.upload.l;

import android.os.Bundle;

import com.dalsaza.lite.upload.UploadException;
import com.vk.api.base.ApiConfig;
import com.vk.core.util.AppContextHolder;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example upload, as an application does it: see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadExample {
  @Test
  public void upload() {
    AppContextHolder.context = RuntimeEnvironment.getApplication();
    // Must be set before upload, because the task reports its outcome to stats through ApiConfig.
    ApiConfig.settings.apiUrl = System.getProperty("api.url");
    // A missing upload.file property makes new File throw NullPointerException before any upload
    // starts.
    String path = new File(System.getProperty("upload.file")).getAbsolutePath();
    String[] answer = new String[1];
    HTTPFileUploadTask<Bundle> task = new HTTPFileUploadTask<Bundle>(path, "doc") {
      @Override
      protected void parseResponse(String response) {
        answer[0] = response;
      }
    };
    try {
      task.upload(System.getProperty("upload.url"));
      System.out.println("Server: " + answer[0] + ", progress " + task.getProgress() + "%");
    } catch (Exception e) {
      System.out.println(e + (e instanceof UploadException
          ? ", response: " + ((UploadException) e).getResponse() : ""));
    }
  }
}
