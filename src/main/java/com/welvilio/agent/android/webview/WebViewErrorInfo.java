/*
 * Wraps one errorData JSON string so it can cross a Parcel; writeToParcel and CREATOR move that
 * single string, and a null one comes back as null.
 */
package com.welvilio.agent.android.webview;

import android.os.Parcel;
import android.os.Parcelable;

/** A page's JavaScript error as JSON text (the errorData form), carried to the handler thread. */
public class WebViewErrorInfo implements Parcelable {

    /**
     * Public and mutable; WebViewDataManager.handleWebViewError passes it on to handleErrorData
     * unchanged.
     */
    public String data;

    public WebViewErrorInfo(String data) {
        this.data = data;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WebViewErrorInfo> CREATOR = new Creator<WebViewErrorInfo>() {
        @Override
        public WebViewErrorInfo createFromParcel(Parcel in) {
            return new WebViewErrorInfo(in.readString());
        }

        @Override
        public WebViewErrorInfo[] newArray(int size) {
            return new WebViewErrorInfo[size];
        }
    };
}
