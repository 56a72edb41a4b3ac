/*
 * Starts the Capacitor bridge activity with the VorPrint plugin added.
 */
package com.talnotec.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registered before bridge setup.
    registerPlugin(VorPrintPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
