/*
 * Drives the WebView pipeline end to end without a browser. WebviewManager attaches the
 * WelvilioJavaScriptBridge and has PAGE_SCRIPT evaluated on page load. The test then calls the
 * bridge's pageData, xhrData and errorData directly with JSON shaped as the script would send it.
 * Bridge work lands on a looper whose thread is named webviewHandler, so drain must run before
 * WebviewCollector is read. prepareUpload then ties xhrs, errors and crashes to their page and
 * builds the WebviewResultBean timings. The second test covers a page with no load end and an
 * error without a url on API 23.
 */
package com.welvilio.agent.android.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;
import android.webkit.WebView;

import com.welvilio.agent.android.comm.data.WebViewInfoBean;
import com.welvilio.agent.android.comm.data.WebviewResultBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, manifest = Config.NONE)
public class WebviewPipelineTest {

    private static void drain() throws Exception {
        Looper l = null;
        // If several loopers carry that name, the last one found is used; assertNotNull fails the
        // test when none exists.
        for (Looper x : ShadowLooper.getAllLoopers()) if ("webviewHandler".equals(x.getThread().getName())) l = x;
        assertNotNull(l);
        for (int i = 0; i < 5; i++) { shadowOf(l).idle(); Thread.sleep(50); }
    }

    @Test
    public void pageSendsTimingResourcesXhrAndError() throws Exception {
        // start comes before any bridge call; drain later expects a looper named webviewHandler to
        // exist.
        WebviewCollector c = new WebviewCollector(null);
        c.start();
        WebView wv = new WebView(RuntimeEnvironment.getApplication());
        WebviewManager.getInstance().setupWebView(wv);
        WelvilioJavaScriptBridge bridge = WelvilioJavaScriptBridge.getInstance();
        assertSame(bridge, shadowOf(wv).getJavascriptInterface(WebviewManager.JS_INTERFACE_NAME));
        // This makes later loadUrl calls run the client's page callbacks, where the script is
        // evaluated; idling the main looper lets them run.
        shadowOf(wv).performSuccessfulPageLoadClientCallbacks();
        wv.loadUrl("https://127.0.0.1/a.html");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WebviewManager.PAGE_SCRIPT, shadowOf(wv).getLastEvaluatedJavascript());
        // The shadow clock is moved ahead before now is read. The same now is sent as the page's
        // ns and the error's time, and later assertions check it comes back unchanged.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(5));
        long now = System.currentTimeMillis();
        // PD holds one page's timing fields, RD one script resource, and ED one error as a
        // positional string array.
        bridge.pageData("{\"PD\":{\"url\":\"https://127.0.0.1/a.html\",\"pvid\":\"p1\",\"ns\":" + now + ",\"fs\":5,\"reqs\":20,\"rsps\":60,\"rspe\":80,\"dl\":85,\"di\":300,\"dcles\":310,\"dclee\":320,\"dc\":500,\"les\":505,\"lee\":510,\"ues\":0,\"uee\":0,\"rds\":0,\"rde\":0,\"dls\":6,\"dle\":9,\"cs\":10,\"ce\":18,\"scs\":12,\"jen\":1,\"pfl\":2048},\"RD\":[{\"name\":\"https://127.0.0.1/app.js\",\"rt\":\"script\",\"st\":100.5,\"dr\":40.2,\"fs\":100.5,\"dls\":101,\"dle\":105,\"cs\":105,\"ce\":120,\"scs\":110,\"reqs\":121,\"rsps\":130,\"rspe\":140.7,\"ts\":5000,\"ens\":4800,\"des\":12000}],\"ED\":[[\"Uncaught TypeError: x\",\"12\",\"5\",\"https://127.0.0.1/app.js\",\"1\",\"TypeError: x\",\"\",\"0\",\"TypeError\",\"" + now + "\"]]}");
        // The xhr carries only its page url; after prepareUpload, its timingNavigationStart is
        // expected to equal the ns of the page with that url.
        bridge.xhrData("{\"url\":\"https://127.0.0.1/api\",\"pageUrl\":\"https://127.0.0.1/a.html\",\"statusCode\":200,\"startTime\":120.5,\"endTime\":80.2,\"duration\":20.1,\"responseLength\":512}");
        bridge.errorData("{\"url\":\"https://127.0.0.1/a.html\",\"msg\":\"ReferenceError: y\",\"line\":3,\"col\":1,\"num\":1,\"stack\":\"s\",\"time\":" + now + "}");
        drain();
        List<WebViewInfoBean> infos = c.getWebViewInfos();
        assertEquals(1, infos.size());
        assertEquals(now, infos.get(0).webviewPerformanceTiming.ns);
        assertEquals(1, c.getResources().size());
        // The xhr, error and crash lists are checked only after prepareUpload has run; the infos
        // and resources are checked before it.
        c.prepareUpload();
        assertEquals(now, c.getXhrs().get(0).timingNavigationStart);
        assertEquals(1, c.getWebViewErrors().size());
        assertEquals(1, c.getWebviewCrashs().size());
        List<WebviewResultBean> results = c.getWebviewResult();
        assertEquals(1, results.size());
        WebviewResultBean r = results.get(0);
        // Each expected microsecond value equals a difference of PD millisecond fields times 1000.
        // DNS 3000 is dle 9 minus dls 6, connect 8000 is ce 18 minus cs 10, and request 40000 is
        // rsps 60 minus reqs 20. Response 20000 is rspe 80 minus rsps 60, SSL 6000 is ce 18 minus
        // scs 12, and cache 1000 is dls 6 minus fs 5.
        assertEquals(310000, r.mFirstPaintTimeUs);
        assertEquals(3000, r.mDnsTimeUs);
        assertEquals(8000, r.mConnectTimeUs);
        assertEquals(40000, r.mRequestTimeUs);
        assertEquals(20000, r.mResponseTimeUs);
        assertEquals(235000, r.mDomLoadingTimeUs);
        assertEquals(190000, r.mPageRenderingTimeUs);
        assertEquals(1000, r.mCacheTimeUs);
        assertEquals(6000, r.mSsltimeUs);
        assertEquals(1, r.mWebViewElements.size());
        // The raw timing fields are kept in milliseconds as sent: dls 6, di 300 and scs 12.
        assertEquals(6, r.mWebviewPerformanceTiming.mDomainLookupStartMs);
        assertEquals(300, r.mWebviewPerformanceTiming.mDomInteractiveMs);
        assertEquals(12, r.mWebviewPerformanceTiming.mSecureConnectionStartMs);
        // reportError is static; a new WebviewDataCenter over the same collector reads the 404
        // back as its first error.
        WebviewCollector.reportError("https://127.0.0.1/b.html", 404, "hdr", "body", "Not Found");
        assertEquals(404, new WebviewDataCenter(c).getErrors().get(0).statusCode);
    }

    /** A page without load end (timing since navigationStart) and, on Android 6.0, an error without url. */
    @Test
    public void pageWithoutLoadEndAndErrorWithoutUrlOnAndroid6() throws Exception {
        WebviewCollector c = new WebviewCollector(null);
        c.start();
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(5));
        // ns lies 2 s before now, and dc and lee are 0, so the page has no load end. A load time
        // measured from navigationStart to the upload therefore falls in the asserted 2 to 10 s
        // range.
        long ns = System.currentTimeMillis() - 2000;
        WelvilioJavaScriptBridge.getInstance().pageData("{\"PD\":{\"url\":\"https://127.0.0.1/c.html\",\"pvid\":\"p3\",\"ns\":" + ns
                + ",\"fs\":5,\"reqs\":20,\"dcles\":40,\"dclee\":60,\"dc\":0,\"lee\":0},\"RD\":[],\"ED\":[]}");
        WebviewCollector.reportError(null, 500);
        drain();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is patched through reflection only around prepareUpload and restored in finally,
        // so no later code in the JVM sees 23.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            c.prepareUpload();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Draining again before reading results lets work posted during prepareUpload finish.
        drain();
        WebviewResultBean r = c.getWebviewResult().get(0);
        long loadUs = r.mEndTimeUs - r.mStartTimeUs;
        assertTrue("load " + loadUs, loadUs >= 2000000 && loadUs < 10000000);
    }
}
