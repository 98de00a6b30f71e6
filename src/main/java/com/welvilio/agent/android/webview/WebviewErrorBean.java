package com.welvilio.agent.android.webview;

/** A URL that failed to load in a WebView, as the network results read it. */
public class WebviewErrorBean {
    public String url, requestHeader, responseHeader, mimeType;
    public int statusCode, requestDataSize, responseDataSize;
}
