/*
 * Starts the app's Capacitor bridge activity after registering six native plugin classes with it,
 * so web code can reach push messaging, barcode scanning, app rating, analytics and biometrics.
 */
package ru.belsanor.twa;

import android.os.Bundle;

import com.brilavan.mindbox.MindboxPlugin;
import com.brilavan.rateApp.CapacitorRateAppPlugin;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.community.barcodescanner.BarcodeScanner;
import com.getcapacitor.community.fcm.FCMPlugin;
import com.getcapacitor.community.firebaseanalytics.FirebaseAnalytics;

import ee.forgr.biometric.NativeBiometric;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(FCMPlugin.class);
        registerPlugin(BarcodeScanner.class);
        registerPlugin(CapacitorRateAppPlugin.class);
        registerPlugin(FirebaseAnalytics.class);
        registerPlugin(MindboxPlugin.class);
        registerPlugin(NativeBiometric.class);
        // Registration must come first because the bridge is built during the superclass onCreate,
        // and it only picks up plugins registered before that call.
        super.onCreate(savedInstanceState);
    }
}
