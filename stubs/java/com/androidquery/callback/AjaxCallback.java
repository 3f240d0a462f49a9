// Stand-in for AQuery's AjaxCallback: a small working replacement of the members this app calls.
package com.androidquery.callback;

import java.util.HashMap;
import java.util.Map;

public class AjaxCallback<T> {
    String url;
    Class<T> type;
    int method = -1; // -1: POST when params exist, GET otherwise
    final Map<String, String> headers = new HashMap<>();
    Map<String, ?> params;

    public AjaxCallback<T> url(String url) { this.url = url; return this; }

    public AjaxCallback<T> type(Class<T> type) { this.type = type; return this; }

    public AjaxCallback<T> method(int method) { this.method = method; return this; }

    public AjaxCallback<T> headers(Map<String, String> headers) {
        if (headers != null) this.headers.putAll(headers);
        return this;
    }

    public AjaxCallback<T> params(Map<String, ?> params) { this.params = params; return this; }

    public String getUrl() { return url; }

    public Class<T> getType() { return type; }

    public int getMethod() { return method; }

    public Map<String, String> getHeaders() { return headers; }

    public Map<String, ?> getParams() { return params; }

    /** Called on the main thread when the request finishes; the app overrides this. */
    public void callback(String url, T object, AjaxStatus status) {
    }
}
