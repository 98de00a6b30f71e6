package com.welvilio.net;

import com.welvilio.url.UrlResolver;

import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Remembers the URLs the app itself requested (the network collector reports them as
 * non-webview requests and names connections with them).
 */
public final class NetAddressResolver {

    /** At most this many URLs are kept; the oldest go first. */
    static final int MAX_URLS = 200;

    private static final NetAddressResolver INSTANCE = new NetAddressResolver();

    private List<String> urlList = Collections.synchronizedList(new ArrayList<String>());

    private volatile boolean shutdown = false;

    private NetAddressResolver() {
    }

    public static NetAddressResolver getInstance() {
        return INSTANCE;
    }

    /** Records url requested offsetMs after session start; returns its decoded text. */
    public String resolveUrl(URL url, long offsetMs) {
        return url == null ? "" : record(url.toString(), offsetMs);
    }

    public String resolveUri(URI uri, long offsetMs) {
        return uri == null ? "" : record(uri.toString(), offsetMs);
    }

    private String record(String text, long offsetMs) {
        String address = decode(text);
        if (!shutdown && !address.isEmpty()) {
            synchronized (urlList) {
                if (urlList.size() >= MAX_URLS) {
                    urlList.remove(0);
                }
                urlList.add(address);
            }
            UrlResolver.getInstance().record(address, offsetMs * 1000L);
        }
        return address;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8").trim();
        } catch (Exception e) {
            return text.trim();
        }
    }

    public List<String> getUrlList() {
        return urlList;
    }

    public void setUrlList(List<String> urls) {
        List<String> list = Collections.synchronizedList(new ArrayList<String>());
        if (urls != null) {
            list.addAll(urls);
        }
        urlList = list;
    }

    /** Stops recording; reset() starts again. */
    public void shutdown() {
        shutdown = true;
    }

    public void reset() {
        urlList.clear();
        shutdown = false;
    }
}
