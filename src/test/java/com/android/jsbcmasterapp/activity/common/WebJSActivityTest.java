package com.android.jsbcmasterapp.activity.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.welvilio.agent.android.webview.WebviewCollector;
import com.welvilio.agent.android.webview.WebviewManager;
import com.welvilio.agent.android.webview.WelvilioJavaScriptBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebJSActivityTest {
    @Test
    public void thePageGetsTheBridgeAndTheScriptWhenItFinishes() {
        new WebviewCollector(null).start();
        String url = "http://127.1.0.1:18080/page.html";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebJSActivity.class).putExtra("url", url);
        WebJSActivity activity = Robolectric.buildActivity(WebJSActivity.class, intent).setup().get();
        WebView wv = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(wv).getLastLoadedUrl());
        assertSame(WelvilioJavaScriptBridge.getInstance(), shadowOf(wv).getJavascriptInterface(WebviewManager.JS_INTERFACE_NAME));
        shadowOf(wv).getWebViewClient().onPageStarted(wv, url, null);
        shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
        assertEquals(WebviewManager.PAGE_SCRIPT, shadowOf(wv).getLastEvaluatedJavascript());
        assertEquals(url, WelvilioJavaScriptBridge.getInstance().getProgressUrl());
    }
}
