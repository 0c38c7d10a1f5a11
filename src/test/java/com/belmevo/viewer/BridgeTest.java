/*
 * Base class for Robolectric tests that start MainActivity and exchange Capacitor bridge messages
 * with it. launch runs before each test and fills activity and webView. send builds a message with
 * an increasing callback id and posts it to the androidBridge interface. reply then pumps the main
 * looper, parsing each new script the bridge evaluates into replies, until the call's final,
 * non-saved reply appears. JUnit makes a new instance per test, so replies and callbackId start
 * empty and at zero in every test.
 */
package com.belmevo.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Launches MainActivity and talks to its bridge the way the web layer does. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {
    protected MainActivity activity;
    protected WebView webView;
    /** Every message the bridge sent back to the web layer, in order. */
    protected final List<JSONObject> replies = new ArrayList<>();
    /**
     * Incremented before use, so the first call in a test gets id "1".
     */
    private int callbackId;

    @Before
    public void launch() {
        // Registered before the activity is built, so a WebView package is present during the
        // activity's setup.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() drives the activity through create, start and resume, so the bridge exists once
        // it returns.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        // Robolectric keeps this host setting from one test to the next; each test starts without the permission.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
    }

    /** Posts a call of ApkInstaller.method and returns its callback id without waiting. */
    protected String send(String method, String options) {
        String id = String.valueOf(++callbackId);
        // Posting to the bridge's MessageHandler, registered as androidBridge, is the same path a
        // script in the page uses.
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // Options are pasted in as raw text, so callers must pass JSON object text such as "{}".
        handler.postMessage("{\"callbackId\":\"" + id + "\",\"pluginId\":\"ApkInstaller\",\"methodName\":\""
            + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Runs the main looper until the call's final reply reaches the WebView, and returns it. */
    protected JSONObject reply(String id) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        String last = shadowOf(webView).getLastEvaluatedJavascript();
        // Waits up to 30 seconds of wall time, because work may reach the main looper from other
        // threads; an idle looper means sleeping briefly and checking again.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            if (main.isIdle()) {
                Thread.sleep(5);
                continue;
            }
            main.runOneTask();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // A task that did not replace the last evaluated script string is skipped.
            if (js == last) continue;
            last = js;
            // The evaluated script wraps the message in a call; the text between the first '(' and
            // the last ')' is the JSON.
            JSONObject message = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            // Every parsed message is kept, including events sent to listeners.
            replies.add(message);
            // Messages with save true are events for calls kept open, so a downloadProgress event
            // for listener id "1" does not end a wait on id "2".
            if (message.getString("callbackId").equals(id) && !message.getBoolean("save")) return message;
        }
        throw new AssertionError("no reply to call " + id);
    }

    /**
     * Sends and waits; use send alone for a call that stays open, such as addListener.
     */
    protected JSONObject call(String method, String options) throws Exception {
        return reply(send(method, options));
    }
}
