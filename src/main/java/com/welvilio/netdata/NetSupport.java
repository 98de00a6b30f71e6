package com.welvilio.netdata;

import com.welvilio.buffer.ByteUtils;

import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Content-type helpers of the network collector. */
final class NetSupport {

    /** MIME type per file extension, filled on use. */
    private static final Map<String, String> MIME_CACHE = new ConcurrentHashMap<String, String>();

    private NetSupport() {
    }

    static void reset() {
        MIME_CACHE.clear();
    }

    /** Content-Type of a raw header block without parameters, or fallback when absent. */
    static String contentType(String rawHeader, String fallback) {
        String type = ByteUtils.getHeaderValue("Content-Type", rawHeader);
        int semi = type.indexOf(';');
        if (semi >= 0) {
            type = type.substring(0, semi);
        }
        type = type.trim();
        return type.isEmpty() ? fallback : type;
    }

    /** MIME type guessed from the extension of the URL's path; null when unknown. */
    static String mimeTypeOf(String url) {
        if (url == null) {
            return null;
        }
        String path = url;
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        int dot = path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return null;
        }
        String ext = path.substring(dot + 1).toLowerCase();
        if (ext.isEmpty()) {
            return null;
        }
        String cached = MIME_CACHE.get(ext);
        if (cached != null) {
            return cached.isEmpty() ? null : cached;
        }
        FileNameMap map = URLConnection.getFileNameMap();
        String type = map.getContentTypeFor("f." + ext);
        MIME_CACHE.put(ext, type == null ? "" : type);
        return type;
    }
}
