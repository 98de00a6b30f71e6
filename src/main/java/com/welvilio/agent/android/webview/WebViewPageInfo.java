/*
 * Fills every PerformanceLog field from the bridge's arguments and moves the record across a
 * Parcel as one long array followed by one string array. The public constructor follows logView's
 * argument order, while the Parcel path follows field groups. The two orders are independent: only
 * writeToParcel and the private Parcel constructor must agree with each other.
 */
package com.welvilio.agent.android.webview;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The page record the bridge's logView builds, in logView's argument order (the only caller,
 * WebviewCollector.addPageTiming, fixes what each position holds; the parameters are named by that).
 */
public class WebViewPageInfo extends PerformanceLog implements Parcelable {

    /**
     * Positions do not match field order: unloadEventEnd comes before unloadEventStart, and
     * domainLookupStart and domainLookupEnd come before fetchStart. Since all of these are long, a
     * swapped argument here compiles without complaint and silently mislabels a timing point.
     */
    public WebViewPageInfo(long navigationStart, long loadEventEnd, String requestUrl, String firstPaintTime,
                           String unloadEventTime, String redirectTime, String cacheTime, String dnsTime,
                           String connectTime, String requestTime, String responseTime, String domLoadingTime,
                           String pageRenderingTime, long domComplete, long domContentLoadedEventEnd,
                           String maxAge, String etag, String webviewName,
                           long unloadEventEnd, long unloadEventStart, long redirectStart, long redirectEnd,
                           long domainLookupStart, long domainLookupEnd, long fetchStart, long requestStart,
                           long connectStart, long connectEnd, long responseStart, long responseEnd,
                           long domLoading, long secureConnectionStart, long domInteractive, long loadEventStart,
                           long domContentLoadedEventStart) {
        this.navigationStart = navigationStart;
        this.loadEventEnd = loadEventEnd;
        this.requestUrl = requestUrl;
        this.firstPaintTime = firstPaintTime;
        this.unloadEventTime = unloadEventTime;
        this.redirectTime = redirectTime;
        this.cacheTime = cacheTime;
        this.dnsTime = dnsTime;
        this.connectTime = connectTime;
        this.requestTime = requestTime;
        this.responseTime = responseTime;
        this.domLoadingTime = domLoadingTime;
        this.pageRenderingTime = pageRenderingTime;
        this.domComplete = domComplete;
        this.domContentLoadedEventEnd = domContentLoadedEventEnd;
        this.webviewName = webviewName;
        this.unloadEventEnd = unloadEventEnd;
        this.unloadEventStart = unloadEventStart;
        this.redirectStart = redirectStart;
        this.redirectEnd = redirectEnd;
        this.domainLookupStart = domainLookupStart;
        this.domainLookupEnd = domainLookupEnd;
        this.fetchStart = fetchStart;
        this.requestStart = requestStart;
        this.connectStart = connectStart;
        this.connectEnd = connectEnd;
        this.responseStart = responseStart;
        this.responseEnd = responseEnd;
        this.domLoading = domLoading;
        this.secureConnectionStart = secureConnectionStart;
        this.domInteractive = domInteractive;
        this.loadEventStart = loadEventStart;
        // domContentLoadedEventStart is the last argument, although it sits in the first group of
        // long fields.
        this.domContentLoadedEventStart = domContentLoadedEventStart;
    }

    private WebViewPageInfo(Parcel in) {
        // The longs are read first because writeToParcel writes them first; reading the strings
        // first would misread the Parcel.
        long[] l = in.createLongArray();
        String[] s = in.createStringArray();
        // Indices 0 to 20 follow the long array in writeToParcel entry for entry, so a new long
        // field needs the same index in both places.
        navigationStart = l[0]; loadEventEnd = l[1]; domComplete = l[2]; domContentLoadedEventStart = l[3];
        domContentLoadedEventEnd = l[4]; unloadEventStart = l[5]; unloadEventEnd = l[6]; redirectStart = l[7];
        redirectEnd = l[8]; fetchStart = l[9]; domainLookupStart = l[10]; domainLookupEnd = l[11]; connectStart = l[12];
        connectEnd = l[13]; secureConnectionStart = l[14]; requestStart = l[15]; responseStart = l[16];
        responseEnd = l[17]; domLoading = l[18]; domInteractive = l[19]; loadEventStart = l[20];
        // Indices 0 to 11 follow the string array in writeToParcel, with webviewName last at 11.
        requestUrl = s[0]; firstPaintTime = s[1]; unloadEventTime = s[2]; redirectTime = s[3]; cacheTime = s[4];
        dnsTime = s[5]; connectTime = s[6]; requestTime = s[7]; responseTime = s[8]; domLoadingTime = s[9];
        pageRenderingTime = s[10]; webviewName = s[11];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // 21 values; this order is the layout the private constructor reads back.
        dest.writeLongArray(new long[]{navigationStart, loadEventEnd, domComplete, domContentLoadedEventStart,
                domContentLoadedEventEnd, unloadEventStart, unloadEventEnd, redirectStart, redirectEnd, fetchStart,
                domainLookupStart, domainLookupEnd, connectStart, connectEnd, secureConnectionStart, requestStart,
                responseStart, responseEnd, domLoading, domInteractive, loadEventStart});
        // 12 values; null entries travel as null inside a string array.
        dest.writeStringArray(new String[]{requestUrl, firstPaintTime, unloadEventTime, redirectTime, cacheTime,
                dnsTime, connectTime, requestTime, responseTime, domLoadingTime, pageRenderingTime, webviewName});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WebViewPageInfo> CREATOR = new Creator<WebViewPageInfo>() {
        @Override
        public WebViewPageInfo createFromParcel(Parcel in) {
            // Delegates to the private constructor, the only other place that knows the Parcel
            // layout.
            return new WebViewPageInfo(in);
        }

        @Override
        public WebViewPageInfo[] newArray(int size) {
            return new WebViewPageInfo[size];
        }
    };
}
