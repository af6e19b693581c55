/*
 * Drives MindboxPlugin through the same bridge messages the web layer posts, with a freshly
 * started MainActivity for each test. Operations are checked through the lines logged under the
 * tag Mindbox, each of which names the operation, the endpoint, the device UUID and the JSON body.
 * Helpers post a call, wait for the answering script and assert that it succeeded. Restarts tear
 * the activity down and start the app again, which shows what survives in preferences and what
 * stays per activity.
 */
package com.brilavan.mindbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

import ru.belsanor.twa.AppHost;
import ru.belsanor.twa.MainActivity;

/** MindboxPlugin's calls from the web layer, in the app as MainActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class MindboxPluginTest {
    /**
     * Both fields are replaced by restart, so tests read them again after it.
     */
    private ActivityController<MainActivity> app;
    private MainActivity activity;

    @Before
    public void startApp() {
        app = AppHost.start();
        activity = app.get();
    }

    /**
     * Fails the test unless the answer reports success; the whole answer script is returned for
     * further checks.
     */
    private String call(String method, String options) {
        String script = AppHost.call(activity, "MindboxPlugin", method, options);
        assertTrue(script, script.contains("\"success\":true"));
        return script;
    }

    private String deviceUuid() {
        // Pulls the UUID value out of the JSON in the answer to getDeviceUUID.
        Matcher uuid = Pattern.compile("\"uuid\":\"([^\"]+)\"").matcher(call("getDeviceUUID", "{}"));
        assertTrue(uuid.find());
        return uuid.group(1);
    }

    /** Asserts that Mindbox received these operations, in this order, for the device's UUID. */
    private void assertSent(String... operations) {
        String device = deviceUuid();
        // Only lines starting with "operation " count, so init and push lines in the same log do
        // not disturb the comparison.
        String sent = ShadowLog.getLogsForTag("Mindbox").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("operation ")).collect(Collectors.joining("\n"));
        StringBuilder expected = new StringBuilder();
        // The arguments come in name, body pairs, and the body's single quotes become double
        // quotes. For example, ("Mobile.ClearCart", "{}") gives the line "operation
        // Mobile.ClearCart endpoint=YOUR_ENDPOINT_ID device=<uuid> body={}".
        for (int i = 0; i < operations.length; i += 2) {
            expected.append(i == 0 ? "" : "\n").append("operation ").append(operations[i]).append(" endpoint=YOUR_ENDPOINT_ID device=")
                    .append(device).append(" body=").append(operations[i + 1].replace('\'', '"'));
        }
        // Comparing the whole text pins the order and the count, so an extra or a missing
        // operation fails the test as well.
        assertEquals(expected.toString(), sent);
    }

    @Test
    public void customerOperationsReachMindbox() {
        call("authorizeCustomer", "{'contactId':'42'}");
        call("addedReview", "{'contactId':'42'}");
        call("setSubscribe", "{'email':'a@example.com'}");
        // contactId is sent as a string under customer.ids, and the email goes next to a single
        // subscription whose pointOfContact is Email.
        assertSent("Mobile.AuthorizeCustomer", "{'customer':{'ids':{'contactId':'42'}}}",
                "Mobile.FeedbackGiven", "{'customer':{'ids':{'contactId':'42'}}}",
                "Mobile.SubscriptionAdd", "{'customer':{'subscriptions':[{'pointOfContact':'Email'}],'email':'a@example.com'}}");
    }

    @Test
    public void viewsReachMindbox() {
        call("viewProduct", "{'productId':5,'price':100}");
        call("viewCategory", "{'categoryId':7}");
        // The operation names are pinned exactly as sent, including the lower-case v in
        // Mobile.viewProduct.
        assertSent("Mobile.viewProduct", "{'viewProduct':{'product':{'ids':{'website':5}},'price':100}}",
                "Mobile.ViewCategory", "{'viewProductCategory':{'productCategory':{'ids':{'website':7}}}}");
    }

    @Test
    public void cartOperationsReachMindbox() {
        call("setCart", "{'productList':[{'productId':5,'pricePerItem':9.5,'count':2},{'productId':6,'pricePerItem':3,'count':1}]}");
        call("addToCart", "{'productId':5,'price':9.5}");
        call("clearCart", "{}");
        // productId is mapped to product.ids.website in each entry, and clearCart sends an empty
        // body.
        assertSent("Mobile.SetCart", "{'productList':[{'product':{'ids':{'website':5}},'pricePerItem':9.5,'count':2},"
                        + "{'product':{'ids':{'website':6}},'pricePerItem':3,'count':1}]}",
                "Mobile.CartAddProduct", "{'addProductToList':{'pricePerItem':9.5,'product':{'ids':{'website':5}}}}",
                "Mobile.ClearCart", "{}");
    }

    @Test
    public void wishlistOperationsReachMindbox() {
        call("setWishlist", "{'productList':[{'productId':5,'pricePerItem':9.5,'count':1},{'productId':6,'pricePerItem':3,'count':2}]}");
        call("addToWishlist", "{'productId':5,'price':9.5}");
        call("removeFromWishlist", "{'productId':5,'price':9.5}");
        assertSent("Mobile.SetWishList", "{'productList':[{'product':{'ids':{'website':5}},'pricePerItem':9.5,'count':1},"
                        + "{'product':{'ids':{'website':6}},'pricePerItem':3,'count':2}]}",
                "Mobile.AddToWishList", "{'addProductToList':{'pricePerItem':9.5,'product':{'ids':{'website':5}}}}",
                "Mobile.RemoveFromWishList", "{'removeProductFromList':{'pricePerItem':9.5,'product':{'ids':{'website':5}}}}");
    }

    @Test
    public void productListEntriesThatAreNotObjectsAreSkippedAndOneLackingAFieldStopsTheList() {
        // The bare number 5 is skipped, and the object after it is still sent.
        call("setCart", "{'productList':[5,{'productId':7,'pricePerItem':2,'count':1}]}");
        // The first entry lacks pricePerItem, and the call still answers success, yet no
        // Mobile.SetWishList operation is logged at all.
        call("setWishlist", "{'productList':[{'productId':6,'count':1},{'productId':7,'pricePerItem':2,'count':1}]}");
        assertSent("Mobile.SetCart", "{'productList':[{'product':{'ids':{'website':7}},'pricePerItem':2,'count':1}]}");
    }

    @Test
    public void aMissingContactIdOrANonNumericPriceIsLeftOutOfTheBody() {
        call("authorizeCustomer", "{}");
        // A price that is not numeric is dropped, while productId is kept.
        call("viewProduct", "{'productId':5,'price':'cheap'}");
        call("addToCart", "{'productId':5,'price':'cheap'}");
        // An empty options object yields an empty ids object rather than a missing one.
        assertSent("Mobile.AuthorizeCustomer", "{'customer':{'ids':{}}}",
                "Mobile.viewProduct", "{'viewProduct':{'product':{'ids':{'website':5}}}}",
                "Mobile.CartAddProduct", "{'addProductToList':{'product':{'ids':{'website':5}}}}");
    }

    @Test
    public void deviceUuidIsTheSameOnEachCallAndAfterARestart() {
        String uuid = deviceUuid();
        assertEquals(uuid, deviceUuid());
        // The UUID survives the activity being destroyed and the app being started again, so it
        // comes from stored state and not from the activity.
        restart();
        assertEquals(uuid, deviceUuid());
    }

    private void restart() {
        app.pause().stop().destroy();
        startApp();
    }

    @Test
    public void tokenIsTheOneFirebaseLastHandedIn() {
        // Before Firebase hands in any token, the answer carries no token key at all.
        assertFalse(call("getToken", "{}").contains("token"));
        MindboxMessagingService service = Robolectric.setupService(MindboxMessagingService.class);
        service.onNewToken("first-token");
        service.onNewToken("second-token");
        // Only the last token given to onNewToken is reported.
        assertTrue(call("getToken", "{}").contains("\"data\":{\"token\":\"second-token\"}"));
    }

    @Test
    public void registerForRemoteNotificationsAsksForTheGrantAndResolvesTheAnswer() {
        // registerHandler is called first; the prompt tests rely on it having run.
        call("registerHandler", "{}");
        assertEquals("{\"receive\":\"denied\"}", answerPrompt(PackageManager.PERMISSION_DENIED));
        // Android takes one prompt per activity here: the user is asked again after a restart.
        restart();
        assertEquals("{\"receive\":\"granted\"}", answerPrompt(PackageManager.PERMISSION_GRANTED));
        // Once granted it resolves at once, without asking.
        assertTrue(call("registerForRemoteNotifications", "{}").contains("\"data\":{\"receive\":\"granted\"}"));
    }

    private String answerPrompt(int result) {
        String id = AppHost.post(activity, "MindboxPlugin", "registerForRemoteNotifications", "{}");
        // Waits for the permission request, because the call is posted without waiting for its
        // answer.
        PermissionsRequest request = AppHost.await(() -> shadowOf(activity).getLastRequestedPermission());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The grant is recorded on the application as well, so later permission checks see it.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
        String script = AppHost.awaitScript(activity, id);
        // The cut runs from just after "data": (7 characters) to the last brace, which closes the
        // surrounding answer, so only the data object remains, for example {"receive":"denied"}.
        return script.substring(script.indexOf("\"data\":") + 7, script.lastIndexOf('}'));
    }
}
