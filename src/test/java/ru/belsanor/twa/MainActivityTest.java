/*
 * Starts MainActivity and checks what it sets up: the page the web view loads and the plugins
 * registered on the bridge. It also checks that the rate-app plugin opens the store listing, with
 * and without an app that takes market links. A further test calls several third-party plugins
 * through the bridge and checks their answers.
 */
package ru.belsanor.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Also the app's start (README): prints the page the web view loads and the plugins. */
    @Test
    public void startsWithThePageAndEachPlugin() throws Exception {
        Bridge bridge = AppHost.start().get().getBridge();
        // Bridge keeps its registered plugins in a private map, so reflection reads the registered
        // ids for printing.
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        String page = shadowOf(bridge.getWebView()).getLastLoadedUrl();
        System.out.println("Page: " + page);
        System.out.println("Plugins: " + ((Map<?, ?>) plugins.get(bridge)).keySet());

        assertEquals("http://localhost", page);
        // Each of the seven ids must resolve through getPlugin, so a plugin missing from the
        // bridge fails with its id as the message.
        for (String plugin : new String[] {"FCM", "BarcodeScanner", "CapacitorRateApp", "FirebaseAnalytics",
                "MindboxPlugin", "NativeBiometric", "PushNotifications"}) {
            assertNotNull(plugin, bridge.getPlugin(plugin));
        }
    }

    @Test
    public void rateAppOpensTheStoreListing() {
        MainActivity activity = AppHost.start().get();
        String page = "https://play.google.com/store/apps/details?id=ru.belsanor.twa";
        assertTrue(AppHost.call(activity, "CapacitorRateApp", "requestReview", "{}").contains("\"success\":true"));
        // With nothing registered to take market links, the web page of the listing is opened.
        assertEquals(page, shadowOf(activity).getNextStartedActivity().getDataString());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.belsanor.twa"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Listing";
        // Registering an activity for the market intent makes resolveActivity find one, so the
        // second call opens the market link instead.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, store);
        assertTrue(AppHost.call(activity, "CapacitorRateApp", "requestReview", "{}").contains("\"success\":true"));
        // getNextStartedActivity consumes each start it returns, so this reads the second call's
        // start and not the first call's.
        assertEquals(market.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void thirdPartyPluginsAnswerTheWebLayer() {
        MainActivity activity = AppHost.start().get();
        assertTrue(AppHost.call(activity, "FCM", "isAutoInitEnabled", "{}").contains("\"data\":{\"enabled\":true}"));
        assertTrue(AppHost.call(activity, "BarcodeScanner", "checkPermission", "{}").contains("\"data\":{\"neverAsked\":true}"));
        assertTrue(AppHost.call(activity, "NativeBiometric", "isAvailable", "{}").contains("\"data\":{\"isAvailable\":true"));
        assertTrue(AppHost.call(activity, "FirebaseAnalytics", "logEvent", "{'name':'purchase','params':{'value':5}}")
                .contains("\"success\":true"));
        // The first line logged under FirebaseAnalytics shows the event name, with the params
        // turned into a Bundle.
        assertEquals("event purchase Bundle[{value=5}]", ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg);
    }
}
