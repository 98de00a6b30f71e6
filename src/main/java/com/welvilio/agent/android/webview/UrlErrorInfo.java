/*
 * Builds a WebviewErrorBean from a failing URL and its status, plus either one message or a header
 * and body pair; the extra name appears only in toString.
 */
package com.welvilio.agent.android.webview;

/**
 * A WebView load failure reported through WebviewCollector.reportError; the same record as
 * WebviewErrorBean, built from the forms the report methods have.
 */
public class UrlErrorInfo extends WebviewErrorBean {

    public String name;

    public UrlErrorInfo(String url, int statusCode) {
        this.url = url;
        this.statusCode = statusCode;
    }

    public UrlErrorInfo(String url, int statusCode, String message, int messageLength) {
        this(url, statusCode);
        // The message takes the response header's place, and its given length becomes the data
        // size.
        this.responseHeader = message;
        this.responseDataSize = messageLength;
    }

    public UrlErrorInfo(String url, int statusCode, String responseHeader, int responseHeaderLength,
                        String responseBody, int responseBodyLength, String name) {
        this(url, statusCode);
        this.responseHeader = responseHeader;
        // The sizes add up: a 120-character header and an 880-byte body give 1000.
        this.responseDataSize = responseHeaderLength + responseBodyLength;
        this.name = name;
    }

    @Override
    public String toString() {
        return "UrlErrorInfo{url=" + url + ", statusCode=" + statusCode + ", name=" + name
                + ", responseDataSize=" + responseDataSize + "}";
    }
}
