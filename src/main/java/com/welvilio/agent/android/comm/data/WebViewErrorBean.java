package com.welvilio.agent.android.comm.data;

/** A JavaScript runtime error of a page (Gson target of errorData). */
public class WebViewErrorBean {
    public String pvid, url, msg, file, stack, name;
    public int line, col, num, flag;
    public long time;

    @Override
    public String toString() {
        return "WebViewErrorBean{url=" + url + ", msg=" + msg + ", file=" + file + ", line=" + line + ", col=" + col + "}";
    }
}
