package online.renmera.bakvault;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register the dApp WebView bridge before the Capacitor bridge is
        // constructed. It opens only https pages inside a native WebView.
        registerPlugin(DappBrowserPlugin.class);

        super.onCreate(savedInstanceState);
    }
}
