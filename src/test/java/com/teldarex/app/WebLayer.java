package com.teldarex.app;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.CountDownLatch;

/** Starts MainActivity as the launcher does and talks to Capacitor's bridge as the web layer does. */
public final class WebLayer {

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;
    private int lastCallbackId;

    public WebLayer() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
    }

    /** Posts a plugin call through the androidBridge message, lets it run and returns its callback id. */
    public String post(String pluginId, String method, String options) throws Exception {
        String callbackId = String.valueOf(++lastCallbackId);
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage("{\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + pluginId
            + "\",\"methodName\":\"" + method + "\",\"options\":" + options + ",\"type\":\"message\"}");
        settle();
        return callbackId;
    }

    /** Adds a listener for a plugin's event, as the web layer's addListener does. */
    public String listen(String pluginId, String eventName) throws Exception {
        return post(pluginId, "addListener", "{\"eventName\":\"" + eventName + "\"}");
    }

    /** Posts a plugin call and returns the bridge's answer to it. */
    public JSONObject call(String pluginId, String method, String options) throws Exception {
        String callbackId = post(pluginId, method, options);
        JSONObject answer = lastAnswer();
        assertEquals(callbackId, answer.getString("callbackId"));
        return answer;
    }

    /** The data of a successful answer. */
    public JSONObject resolve(String pluginId, String method, String options) throws Exception {
        JSONObject answer = call(pluginId, method, options);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data");
    }

    /** Waits for the bridge's plugin thread, then runs what it handed to the main thread. */
    public void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        activity.getBridge().execute(done::countDown);
        assertTrue(done.await(10, SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last message that the bridge sent into the WebView. */
    public JSONObject lastAnswer() throws Exception {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("window.Capacitor.fromNative("));
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }
}
