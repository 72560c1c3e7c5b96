/*
 * Starts the Capacitor bridge activity, registering FinanceAppUpdatePlugin before super.onCreate
 * so that the bridge it builds includes that plugin.
 */
package kr.renvivan.finance;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(FinanceAppUpdatePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
