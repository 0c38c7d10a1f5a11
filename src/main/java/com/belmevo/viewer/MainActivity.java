/*
 * Launches the Capacitor bridge activity with the installer plugin registered before
 * super.onCreate builds the bridge.
 */
package com.belmevo.viewer;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(ApkInstallerPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
