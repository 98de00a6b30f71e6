/*
 * Connects WebViews to one running collector. setupWebView enables JavaScript, adds the bridge and
 * wraps the app's client in HookClient; its callbacks record page starts and finishes, inject
 * PAGE_SCRIPT into monitored pages and report load failures before forwarding. What the script
 * sends reaches the bridge, passes through WebViewDataManager and returns to the dispatch
 * overloads, which check the URL filters and hand it to the collector. The volatile collector and
 * the sets of filters, excluded URLs and finished pages are written from WebView callbacks and
 * read on other threads. setCollector must run before anything is taken; release clears everything
 * except the handler thread.
 */
package com.welvilio.agent.android.webview;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Gives a WebView the bridge and the page script, and hands what arrives from pages to the
 * collector that is running. URL filters: when any is set, only pages whose URL contains one are
 * taken; pages whose URL contains an excluded URL are never taken.
 */
public class WebviewManager {

    /** The name under which pages find the bridge (window.welvilioBridge). */
    public static final String JS_INTERFACE_NAME = "welvilioBridge";

    /**
     * The page script: it sends the page's navigation and resource timing and the errors seen so
     * far through pageData, each XHR through xhrData and each later script error through errorData.
     */
    public static final String PAGE_SCRIPT = "(function(){"
            + "var b=window." + JS_INTERFACE_NAME + ";if(!b||window.__wvMon)return;window.__wvMon=1;"
            + "var p=window.performance,t=p&&p.timing,ns=t?t.navigationStart:Date.now(),errs=[],jen=0,"
            + "pvid=ns+'-'+Math.floor(Math.random()*1e6);"
            + "function o(v){return v&&t?Math.max(0,v-ns):0}"
            + "function r(v){return Math.round((v||0)*1000)/1000}"
            + "window.addEventListener('error',function(e){if(!e||e.target!==window&&e.target&&e.target.tagName)return;jen++;"
            + "var now=Date.now(),s=e.error&&e.error.stack?e.error.stack:'',n=e.error&&e.error.name?e.error.name:'Error';"
            + "errs.push([''+e.message,''+(e.lineno||0),''+(e.colno||0),''+(e.filename||''),'1',s,'','0',n,''+now]);"
            + "b.errorData(JSON.stringify({pvid:pvid,url:location.href,msg:''+e.message,line:e.lineno||0,col:e.colno||0,"
            + "file:e.filename||'',num:1,stack:s,flag:0,name:n,time:now}));},true);"
            + "var X=window.XMLHttpRequest;if(X&&b.xhrData){var op=X.prototype.open,sd=X.prototype.send;"
            + "X.prototype.open=function(m,u){this.__wv={url:u?new URL(u,location.href).href:''};return op.apply(this,arguments)};"
            + "X.prototype.send=function(body){var x=this,w=x.__wv;if(w){w.st=p.now();w.rl=body&&body.length?body.length:0;"
            + "x.addEventListener('readystatechange',function(){if(x.readyState===2)w.fb=p.now();if(x.readyState===4){var e=p.now();"
            + "b.xhrData(JSON.stringify({url:w.url,pageUrl:location.href,statusCode:x.status,startTime:r(w.st),"
            + "firstByteEndTime:r(w.fb||e),endTime:r(e),duration:r(e-w.st),requestLength:w.rl,"
            + "responseHeader:x.getAllResponseHeaders()||'',responseLength:(x.responseText||'').length}));}});}"
            + "return sd.apply(this,arguments)};}"
            + "function send(){var rd=[];var es=p&&p.getEntriesByType?p.getEntriesByType('resource'):[];"
            + "for(var i=0;i<es.length;i++){var e=es[i];rd.push({name:e.name,rt:e.initiatorType,st:r(e.startTime),dr:r(e.duration),"
            + "fs:r(e.fetchStart),dls:r(e.domainLookupStart),dle:r(e.domainLookupEnd),cs:r(e.connectStart),ce:r(e.connectEnd),"
            + "scs:r(e.secureConnectionStart),reqs:r(e.requestStart),rsps:r(e.responseStart),rspe:r(e.responseEnd),"
            + "ts:Math.round(e.transferSize||0),ens:Math.round(e.encodedBodySize||0),des:Math.round(e.decodedBodySize||0)})}"
            + "var pd={url:location.href,pvid:pvid,ns:ns};"
            + "if(t){pd.fs=o(t.fetchStart);pd.reqs=o(t.requestStart);pd.rsps=o(t.responseStart);pd.rspe=o(t.responseEnd);"
            + "pd.dl=o(t.domLoading);pd.di=o(t.domInteractive);pd.dcles=o(t.domContentLoadedEventStart);"
            + "pd.dclee=o(t.domContentLoadedEventEnd);pd.dc=o(t.domComplete);pd.les=o(t.loadEventStart);pd.lee=o(t.loadEventEnd);"
            + "pd.ues=o(t.unloadEventStart);pd.uee=o(t.unloadEventEnd);pd.rds=o(t.redirectStart);pd.rde=o(t.redirectEnd);"
            + "pd.dls=o(t.domainLookupStart);pd.dle=o(t.domainLookupEnd);pd.cs=o(t.connectStart);pd.ce=o(t.connectEnd);"
            + "pd.scs=o(t.secureConnectionStart)}"
            + "pd.jen=jen;pd.pfl=document.documentElement?document.documentElement.outerHTML.length:0;"
            + "b.pageData(JSON.stringify({PD:pd,RD:rd,ED:errs}))}"
            + "if(document.readyState==='complete'&&(!t||t.loadEventEnd>0))setTimeout(send,0);"
            + "else window.addEventListener('load',function(){setTimeout(send,0)});"
            + "})();";

    /**
     * The JVM's class initialization creates this instance once, on the first getInstance call,
     * even when first calls run concurrently.
     */
    private static class InstanceHolder {
        private static final WebviewManager instance = new WebviewManager();
    }

    public static WebviewManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Volatile so a collector set or cleared on one thread is seen by the handler thread without
     * locking; readers copy it to a local first.
     */
    private volatile WebviewCollector collector;
    /**
     * Copy-on-write sets let isMonitored iterate while filters are added or removed on another
     * thread, at the cost of a copy on each write.
     */
    private final Set<String> urlFilters = new CopyOnWriteArraySet<>();
    private final Set<String> excludedUrls = new CopyOnWriteArraySet<>();
    /**
     * Exact URLs whose onPageFinished has run and whose next onPageStarted has not;
     * WebViewDataManager.handlePageData marks data of any other URL as deferred.
     */
    private final Set<String> finishedPages = new CopyOnWriteArraySet<>();

    private WebviewManager() {
    }

    /** Starts the handler thread that moves bridge calls to the collector (once). */
    public synchronized void setCollector(WebviewCollector collector) {
        // Both checks are needed: release sets collector back to null, and handlerStarted keeps a
        // later setCollector from initializing the handler a second time.
        if (this.collector == null && !handlerStarted) {
            WebViewMessageHandler.getInstance().initialize(WebViewDataManager.getInstance());
            handlerStarted = true;
        }
        this.collector = collector;
    }

    /**
     * Written only under setCollector's lock and never reset, not even by release.
     */
    private boolean handlerStarted;

    public WebviewCollector getCollector() {
        return collector;
    }

    /** Drops the collector and the filters; the handler thread stays for a later start. */
    public synchronized void release() {
        collector = null;
        urlFilters.clear();
        excludedUrls.clear();
        // Clearing finishedPages means data arriving after a new setCollector is deferred until
        // its page finishes again.
        finishedPages.clear();
    }

    public void addUrlFilter(String url) {
        // Null and empty are ignored; an empty filter would match every URL through contains.
        if (url != null && !url.isEmpty()) {
            urlFilters.add(url);
        }
    }

    public void removeUrlFilter(String url) {
        if (url != null) {
            urlFilters.remove(url);
        }
    }

    public void addExcludedUrl(String url) {
        if (url != null && !url.isEmpty()) {
            excludedUrls.add(url);
        }
    }

    /** Whether data of the page at this URL is taken, by the filters. */
    public boolean isMonitored(String url) {
        // A page without a URL is taken only while no filter is set, because excluded URLs cannot
        // be checked against it.
        if (url == null) {
            return urlFilters.isEmpty();
        }
        // Exclusions win over filters. With filter "shop" and excluded "shop/admin":
        // ".../shop/admin/x" is refused here, ".../shop/cart" passes at the filter loop, and
        // ".../home" fails there.
        for (String excluded : excludedUrls) {
            if (url.contains(excluded)) {
                return false;
            }
        }
        if (urlFilters.isEmpty()) {
            return true;
        }
        for (String filter : urlFilters) {
            if (url.contains(filter)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Exact string match; null is never finished.
     */
    boolean isPageFinished(String url) {
        return url != null && finishedPages.contains(url);
    }

    public void dispatch(JsErrorInfo info) {
        // Reading collector once keeps the check and the call on the same object, even if release
        // runs in between.
        WebviewCollector c = collector;
        if (c != null && info != null && isMonitored(info.getRequestUrl())) {
            c.handleJsError(info);
        }
    }

    public void dispatch(PerformanceLog log) {
        WebviewCollector c = collector;
        if (c != null && log != null && isMonitored(log.getRequestUrl())) {
            c.handlePerformance(log);
        }
    }

    public void dispatch(PageData pageData) {
        WebviewCollector c = collector;
        if (c != null && pageData != null && isMonitored(pageData.url)) {
            c.collectPage(pageData);
        }
    }

    /**
     * Load failures are filtered by the failing URL held in the bean.
     */
    public void dispatch(UrlErrorInfo error) {
        WebviewCollector c = collector;
        if (c != null && error != null && isMonitored(error.url)) {
            c.addJsError(error);
        }
    }

    /**
     * Gives the WebView the bridge and a client that tells the bridge which page loads, injects the
     * page script when a page starts and when it finishes and reports load failures. The WebView's
     * own client, if any, is passed as the one the hook forwards to.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void setupWebView(WebView webView, WebViewClient client) {
        // A null WebView is ignored without error.
        if (webView == null) {
            return;
        }
        // Without JavaScript, neither the page script nor the bridge calls can run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(WelvilioJavaScriptBridge.getInstance(), JS_INTERFACE_NAME);
        // Replaces whatever client the WebView had; only the client passed in keeps receiving
        // callbacks.
        webView.setWebViewClient(new HookClient(client));
    }

    public void setupWebView(WebView webView) {
        setupWebView(webView, null);
    }

    void onPageStarted(WebView view, String url) {
        WelvilioJavaScriptBridge bridge = WelvilioJavaScriptBridge.getInstance();
        // Removing first makes data for a reloaded URL count as unfinished again until
        // onPageFinished.
        finishedPages.remove(url);
        bridge.setProgressUrl(url);
        bridge.setWebViewName(url);
        // Injected at start as well as at finish; the script itself waits for the load event when
        // the page is not yet complete.
        injectScript(view, url);
    }

    void onPageFinished(WebView view, String url) {
        if (url != null) {
            // Added before the bridge is told, so page data handled after this point is no longer
            // deferred.
            finishedPages.add(url);
        }
        WelvilioJavaScriptBridge.getInstance().clearPageDataBeforePageFinished(url);
        injectScript(view, url);
    }

    /** The page script guards itself, so a page given it at start and at finish runs it once. */
    private void injectScript(WebView view, String url) {
        // Nothing is injected while no collector is set or the URL is filtered out, so such pages
        // never send data.
        if (collector == null || !isMonitored(url)) {
            return;
        }
        // evaluateJavascript needs API 19; older versions run the script through a javascript:
        // URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.evaluateJavascript(PAGE_SCRIPT, null);
        } else {
            view.loadUrl("javascript:" + PAGE_SCRIPT);
        }
    }

    void onLoadError(String url, int code, String description) {
        // Reports the failure first, then the bridge drops page data already gathered for that
        // URL.
        WebviewCollector.reportError(url, code, description);
        WelvilioJavaScriptBridge.getInstance().removeExceptionPageData(url);
    }

    /**
     * Runs its own step before each forwarded callback. With no wrapped client, page start and
     * finish go to WebViewClient's defaults and the other callbacks do nothing further.
     */
    private class HookClient extends WebViewClient {
        private final WebViewClient target;

        HookClient(WebViewClient target) {
            this.target = target;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            WebviewManager.this.onPageStarted(view, url);
            if (target != null) {
                target.onPageStarted(view, url, favicon);
            } else {
                super.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            WebviewManager.this.onPageFinished(view, url);
            // The manager's step runs before the wrapped client's, so the page already counts as
            // finished when app code sees the callback.
            if (target != null) {
                target.onPageFinished(view, url);
            } else {
                super.onPageFinished(view, url);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // With no wrapped client this returns false, so the WebView loads the URL itself.
            return target != null && target.shouldOverrideUrlLoading(view, url);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            onLoadError(failingUrl, errorCode, description);
            if (target != null) {
                target.onReceivedError(view, errorCode, description, failingUrl);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            // Only main-frame failures count; a failing image or script inside the page is not
            // reported here.
            if (request != null && response != null && request.isForMainFrame()) {
                StringBuilder headers = new StringBuilder();
                Map<String, String> map = response.getResponseHeaders();
                if (map != null) {
                    for (Map.Entry<String, String> e : map.entrySet()) {
                        // Example: headers Content-Type text/html and Cache-Control no-cache
                        // become "Content-Type: text/html\r\nCache-Control: no-cache\r\n", in the
                        // map's iteration order.
                        headers.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
                    }
                }
                String url = request.getUrl().toString();
                // The body is passed as empty text, and the reason phrase goes in as the last
                // argument.
                WebviewCollector.reportError(url, response.getStatusCode(), headers.toString(), "", response.getReasonPhrase());
                WelvilioJavaScriptBridge.getInstance().removeExceptionPageData(url);
            }
            if (target != null) {
                target.onReceivedHttpError(view, request, response);
            }
        }
    }

    /** A page's data as the page sent it; deferred data waits in the collector until a flush. */
    public static class PageData {
        /**
         * The page URL that dispatch checks against the filters.
         */
        public String url;
        public String data;
        public String webviewName;
        public boolean deferred;

        /**
         * WebViewDataManager.handlePageData sets deferred from isPageFinished at the moment it
         * handles the data.
         */
        public PageData(String url, String data, String webviewName, boolean deferred) {
            this.url = url;
            this.data = data;
            this.webviewName = webviewName;
            this.deferred = deferred;
        }
    }
}
