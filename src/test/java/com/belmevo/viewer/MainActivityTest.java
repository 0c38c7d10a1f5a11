/*
 * Checks the activity's startup and the two permission calls of the ApkInstaller plugin through
 * the bridge harness. One test reads the start page back through the bridge's local server. The
 * others compare isInstallAllowed with the package manager's install permission and check the
 * intent openInstallSettings starts.
 */
package com.belmevo.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebResourceRequest;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.Map;

public class MainActivityTest extends BridgeTest {
    @Test
    public void startsTheBridgeWithThePluginAndLoadsTheWebApp() throws Exception {
        assertTrue(activity.getBridge().getPlugin("ApkInstaller").getInstance() instanceof ApkInstallerPlugin);
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        // The app's start page is served from the assets.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {WebResourceRequest.class},
            (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse("https://localhost/") : Map.of());
        // The local server resolves the root URL to an asset; its stream is read whole as the page
        // text.
        String page = new String(activity.getBridge().getLocalServer().shouldInterceptRequest(request).getData().readAllBytes());
        assertTrue(page.contains("<h1>Belmevo Viewer</h1>"));
    }

    @Test
    public void isInstallAllowedFollowsTheSystemPermission() throws Exception {
        // launch cleared the permission, so the first reply reports false.
        JSONObject reply = call("isInstallAllowed", "{}");
        assertFalse(reply.getJSONObject("data").getBoolean("allowed"));
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Changing only the package manager flag flips the answer, so the plugin asks each time
        // rather than once.
        assertTrue(call("isInstallAllowed", "{}").getJSONObject("data").getBoolean("allowed"));
    }

    @Test
    public void openInstallSettingsStartsTheUnknownSourcesScreen() throws Exception {
        assertTrue(call("openInstallSettings", "{}").getBoolean("success"));
        // getNextStartedActivity takes the intent out of the shadow application's queue.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
        assertEquals("package:com.belmevo.viewer", intent.getDataString());
        // Masked, since other flags may also be set.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
