package ru.belsanor.twa;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app under Robolectric with the device's part done (a WebView package, the content
 * providers that Android creates), and calls its plugins the way Capacitor's JavaScript does.
 */
public final class AppHost {
    private static int callbackId;

    private AppHost() {}

    public static ActivityController<MainActivity> start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "ru.belsanor.twa.firebaseinitprovider");
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Posts the call to the web view's androidBridge and returns the script that answers it. */
    public static String call(MainActivity activity, String pluginId, String methodName, String options) {
        String id = String.valueOf(++callbackId);
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\"" + id
                + "\",\"pluginId\":\"" + pluginId + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
        return awaitScript(activity, "\"callbackId\":\"" + id + "\"");
    }

    /** Waits until the bridge has evaluated a script that holds the given text, and returns it. */
    public static String awaitScript(MainActivity activity, String text) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
            if (script != null && script.contains(text)) {
                return script;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no script with " + text);
    }
}
