package ru.belsanor.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Also the app's start (README): prints the page the web view loads and the plugins. */
    @Test
    public void startsWithThePageAndEachPlugin() throws Exception {
        Bridge bridge = AppHost.start().get().getBridge();
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        String page = shadowOf(bridge.getWebView()).getLastLoadedUrl();
        System.out.println("Page: " + page);
        System.out.println("Plugins: " + ((Map<?, ?>) plugins.get(bridge)).keySet());

        assertEquals("http://localhost", page);
        for (String plugin : new String[] {"FCM", "BarcodeScanner", "CapacitorRateApp", "FirebaseAnalytics",
                "MindboxPlugin", "NativeBiometric", "PushNotifications"}) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
    }
}
