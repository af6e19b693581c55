package ru.belsanor.twa;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.function.Supplier;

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
        return awaitScript(activity, post(activity, pluginId, methodName, options));
    }

    /** Posts the call (options in JSON, ' for ") and returns the callbackId text its answers carry. */
    public static String post(MainActivity activity, String pluginId, String methodName, String options) {
        String id = "\"callbackId\":\"" + ++callbackId + "\"";
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage("{" + id
                + ",\"pluginId\":\"" + pluginId + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options.replace('\'', '"') + "}");
        return id;
    }

    /** Waits until the bridge has evaluated a script that holds the given text, and returns it. */
    public static String awaitScript(MainActivity activity, String text) {
        return await(() -> {
            String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
            return script != null && script.contains(text) ? script : null;
        });
    }

    /** Runs the main looper while the plugins' thread works, until the value is there. */
    public static <T> T await(Supplier<T> value) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) {
                return result;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
