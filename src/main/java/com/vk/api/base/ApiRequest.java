/*
 * Collects params in insertion order, builds a form body from them in prepare, and posts it in
 * send to ApiConfig's apiUrl followed by the method name, using the shared Network client. prepare
 * must run before send, and send reads apiUrl only when it runs.
 */
package com.vk.api.base;

import com.vk.core.network.Network;
import com.vk.log.L;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;

/**
 * A call of an API method: a form POST of its params to the API address.
 */
public class ApiRequest {
  private final String method;
  private final Map<String, String> params = new LinkedHashMap<>();
  /**
   * Null until prepare runs; send on an unprepared request throws NullPointerException inside its
   * try, so that is only logged too.
   */
  private Request.Builder request;

  public ApiRequest(String method) {
    this.method = method;
  }

  /**
   * Adds a param; a null value is left out.
   */
  protected void param(String key, Object value) {
    if (value != null) {
      // A repeated key replaces the earlier value but keeps its first position in the form.
      params.put(key, String.valueOf(value));
    }
  }

  /**
   * Builds the form POST of the params.
   */
  public void prepare() {
    FormBody.Builder form = new FormBody.Builder();
    for (Map.Entry<String, String> param : params.entrySet()) {
      form.add(param.getKey(), param.getValue());
    }
    request = new Request.Builder().post(form.build());
  }

  /**
   * Sends the request on the calling thread to the API address; a failure is only logged.
   */
  public void send() {
    try {
      Request post = request.url(ApiConfig.settings.apiUrl + method).build();
      // Closing the response frees its connection; its body and status are never looked at.
      Network.client().newCall(post).execute().close();
    } catch (Exception e) {
      L.e("vk", e);
    }
  }
}
