/*
 * Holds one page script error as nine values and carries it across a Parcel. The getters shape
 * those values for the collector: an empty request URL becomes null, and the caused-by text comes
 * from the stack or from the script and place.
 */
package com.welvilio.agent.android.webview;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One JavaScript error as the bridge's javascriptError receives it; the 7th value is the device
 * time in ms.
 */
public class JsErrorInfo implements Parcelable {

    private final String errorName, errorMessage, scriptUri, localeStack, errorType, fullStack;
    private final long deviceTime;
    private final String requestUrl, webviewName;

    /**
     * Argument order differs from field order, because deviceTime comes between fullStack and
     * requestUrl; createFromParcel relies on exactly this order.
     */
    public JsErrorInfo(String errorName, String errorMessage, String scriptUri, String localeStack, String errorType,
                       String fullStack, long deviceTime, String requestUrl, String webviewName) {
        this.errorName = errorName;
        this.errorMessage = errorMessage;
        this.scriptUri = scriptUri;
        this.localeStack = localeStack;
        this.errorType = errorType;
        this.fullStack = fullStack;
        this.deviceTime = deviceTime;
        this.requestUrl = requestUrl;
        this.webviewName = webviewName;
    }

    /** The error text; its part before the first ':' is the error type. */
    public String getErrorDump() {
        return errorName;
    }

    public long getDeviceTime() {
        return deviceTime;
    }

    public String getWebviewName() {
        return webviewName;
    }

    public String getRequestUrl() {
        // An empty URL reads as null, which WebviewManager.isMonitored accepts only while no URL
        // filter is set.
        return requestUrl == null || requestUrl.isEmpty() ? null : requestUrl;
    }

    /** The stack when the page gave one, otherwise the script and place of the error. */
    public String getCausedBy() {
        if (fullStack != null && !fullStack.isEmpty()) {
            return fullStack;
        }
        if (scriptUri == null || scriptUri.isEmpty()) {
            return null;
        }
        // Example: with no stack, scriptUri "app.js" and localeStack "12:5" give "app.js:12:5"; an
        // empty localeStack gives "app.js".
        return localeStack == null || localeStack.isEmpty() ? scriptUri : scriptUri + ":" + localeStack;
    }

    /** No caller passes a user agent. */
    public String getUserAgent() {
        return null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorType() {
        return errorType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The eight strings go in one array and the time follows; createFromParcel reads them back
        // in this order, so the two must change together.
        dest.writeStringArray(new String[]{errorName, errorMessage, scriptUri, localeStack, errorType, fullStack,
                requestUrl, webviewName});
        dest.writeLong(deviceTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<JsErrorInfo> CREATOR = new Creator<JsErrorInfo>() {
        @Override
        public JsErrorInfo createFromParcel(Parcel in) {
            String[] s = in.createStringArray();
            long time = in.readLong();
            // s[6] and s[7] are requestUrl and webviewName, the last two strings written.
            return new JsErrorInfo(s[0], s[1], s[2], s[3], s[4], s[5], time, s[6], s[7]);
        }

        @Override
        public JsErrorInfo[] newArray(int size) {
            return new JsErrorInfo[size];
        }
    };
}
