/*
 * Builds JSON request bodies for customer, product, category, cart, wishlist and subscription
 * events, and sends each one through the shared Mindbox SDK singleton under an operation name.
 * initialization must run before the other calls, because it configures the SDK and registers the
 * Firebase push service; MindboxPlugin calls it from load. Each event method nests its arguments
 * into a fixed JSON shape, using productIdItem for product ids and productItem for list entries.
 * If building the JSON throws, the event is dropped without being sent. getDeviceUUID and getToken
 * turn the SDK's callback subscriptions into blocking calls that return one value.
 */
package com.brilavan.mindbox;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import cloud.mindbox.mindbox_firebase.MindboxFirebase;
import cloud.mindbox.mobile_sdk.Mindbox;
import cloud.mindbox.mobile_sdk.MindboxConfiguration;
import cloud.mindbox.mobile_sdk.pushes.MindboxPushService;

import com.getcapacitor.JSArray;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MindboxHandler {
    /**
     * The SDK's single instance; every operation and subscription in this class goes through it.
     */
    Mindbox MindboxInstance = Mindbox.INSTANCE;
    /**
     * Only its class is read, by getAppActivity.
     */
    private final AppCompatActivity activity;

    public MindboxHandler(AppCompatActivity activity) {this.activity = activity;}

    public Class<? extends Activity> getAppActivity() {
        return this.activity.getClass();
    }

    public Boolean initialization(Context context) {

        // The builder flags ask the SDK to create a customer and to subscribe that customer if one
        // was created. The constructor takes the context, the endpoint domain and the endpoint id.
        MindboxConfiguration configuration = new MindboxConfiguration.Builder(
                context, // Application Context
                "api.mindbox.ru", // Endpoint Domain
                "YOUR_ENDPOINT_ID"
        ).shouldCreateCustomer(true).subscribeCustomerIfCreated(true).build();

        // Firebase is the only push provider. The same list is passed to both init and
        // initPushServices.
        List<MindboxPushService> services = Arrays.asList(MindboxFirebase.INSTANCE);

        MindboxInstance.init(context, configuration, services);
        MindboxInstance.initPushServices(context, services);

        // Logs the UUID whenever the SDK delivers it. Unlike the subscription in getDeviceUUID,
        // this one is never disposed.
        MindboxInstance.subscribeDeviceUuid(uuid -> {
            Log.i("Mindbox", "Device UUID " + uuid);
            return null;
        });

        // Always returns true; no step here reports failure.
        return true;
    }

    /**
     * Waits for the SDK to hand the UUID to the callback, on its own thread, then disposes the
     * subscription. The one-element array lets the lambda write to a local; the latch makes that
     * write visible here.
     */
    public String getDeviceUUID() {
        final String[] deviceUUID = new String[1];
        final CountDownLatch delivered = new CountDownLatch(1);

        String deviceUuidSubscription = MindboxInstance.subscribeDeviceUuid(uuid -> {
            Log.i("Mindbox", "Device UUID " + uuid);

            deviceUUID[0] = uuid;
            delivered.countDown();

            return null;
        });

        try {
            // Blocks with no timeout until the callback counts the latch down.
            delivered.await();
        } catch (InterruptedException e) {
            // On interrupt the flag is restored and the method goes on to dispose and return
            // whatever was stored, which is null if the callback has not run yet.
            Thread.currentThread().interrupt();
        }
        // Disposing by the id that subscribeDeviceUuid returned removes this one-shot listener, so
        // each call leaves no listener behind.
        MindboxInstance.disposeDeviceUuidSubscription(deviceUuidSubscription);

        return deviceUUID[0];
    }

    /**
     * Works like getDeviceUUID. The SDK hands over null while it has no token.
     */
    public String getToken() {
        final String[] token = new String[1];
        final CountDownLatch delivered = new CountDownLatch(1);

        String pushTokenSubscription = MindboxInstance.subscribePushToken(mindboxToken -> {
            Log.i("Mindbox", " Push Token " + mindboxToken);

            token[0] = mindboxToken;
            delivered.countDown();

            return null;
        });

        try {
            delivered.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        MindboxInstance.disposePushTokenSubscription(pushTokenSubscription);

        return token[0];
    }

    /**
     * For contactId "42" the body is {"customer":{"ids":{"contactId":"42"}}}, sent as
     * Mobile.AuthorizeCustomer.
     */
    public void authorizeCustomer(Context context, String contactId) {
        try {
            JSONObject contact = new JSONObject();
            contact.put("contactId", contactId);
            
            JSONObject ids = new JSONObject();
            ids.put("ids", contact);

            JSONObject customer = new JSONObject();
            customer.put("customer", ids);

            MindboxInstance.executeAsyncOperation(context, "Mobile.AuthorizeCustomer", customer.toString());
        } catch (JSONException ignored) {
        }
    }

    /**
     * Same body shape as authorizeCustomer, sent as Mobile.FeedbackGiven.
     */
    public void addedReview(Context context, String contactId) {
        try {
            JSONObject contact = new JSONObject();
            contact.put("contactId", contactId);

            JSONObject ids = new JSONObject();
            ids.put("ids", contact);

            JSONObject customer = new JSONObject();
            customer.put("customer", ids);


            MindboxInstance.executeAsyncOperation(context, "Mobile.FeedbackGiven", customer.toString());
        } catch (JSONException ignored) {
        }
    }

    /**
     * For productId 5 and price 9.5 the body is
     * {"viewProduct":{"product":{"ids":{"website":5}},"price":9.5}}. The key here is price, not
     * the pricePerItem used by the list operations.
     */
    public void viewProduct(Context context, Integer productId, Double price) {
        try {
            JSONObject product = new JSONObject();
            product.put("product", productIdItem(productId));
            product.put("price", price);

            JSONObject viewProduct = new JSONObject();
            viewProduct.put("viewProduct", product);

            MindboxInstance.executeAsyncOperation(context, "Mobile.viewProduct", viewProduct.toString());
        } catch (JSONException ignored) {
        }
    }

    /**
     * For categoryId 3 the body is
     * {"viewProductCategory":{"productCategory":{"ids":{"website":3}}}}.
     */
    public void viewCategory(Context context, Integer categoryId) {
        try {
            JSONObject website = new JSONObject();
            website.put("website", categoryId);

            JSONObject ids = new JSONObject();
            ids.put("ids", website);

            JSONObject productCategory = new JSONObject();
            productCategory.put("productCategory", ids);

            JSONObject viewProductCategory = new JSONObject();
            viewProductCategory.put("viewProductCategory", productCategory);


            MindboxInstance.executeAsyncOperation(context, "Mobile.ViewCategory", viewProductCategory.toString());
        } catch (JSONException ignored) {
        }
    }

    /**
     * Each JSONObject element becomes a productItem entry, and other elements are skipped. If one
     * entry lacks a field, productItem throws outside the loop, so the whole cart is not sent. An
     * empty list sends {"productList":[]}.
     */
    public void setCart(Context context, JSArray productList) {
        try {
            List<Object> list = productList.toList();
            JSONArray  products = new JSONArray();
            for(Object product : list){
                if(product instanceof JSONObject){
                    products.put(productItem((JSONObject) product));
                }
            }

            JSONObject productListObject = new JSONObject();
            productListObject.put("productList", products);

            MindboxInstance.executeAsyncOperation(context, "Mobile.SetCart", productListObject.toString());
        } catch (JSONException ignored) {
        }
    }
    /**
     * Same conversion as setCart, sent as Mobile.SetWishList.
     */
    public void setWishlist(Context context, JSArray productList) {
        try {
            List<Object> list = productList.toList();
            JSONArray  products = new JSONArray();
            for(Object product : list){
                if(product instanceof JSONObject){
                    products.put(productItem((JSONObject) product));
                }
            }

            JSONObject productListObject = new JSONObject();
            productListObject.put("productList", products);

            MindboxInstance.executeAsyncOperation(context, "Mobile.SetWishList", productListObject.toString());
        } catch (JSONException ignored) {
        }
    }

    /**
     * For productId 5 and price 9.5 the body is
     * {"addProductToList":{"pricePerItem":9.5,"product":{"ids":{"website":5}}}}.
     */
    public void addToCart(Context context, Integer productId, Double price) {
        try {
            JSONObject product = new JSONObject();
            product.put("pricePerItem", price);
            product.put("product", productIdItem(productId));

            JSONObject addProductToList = new JSONObject();
            addProductToList.put("addProductToList", product);

            MindboxInstance.executeAsyncOperation(context, "Mobile.CartAddProduct", addProductToList.toString());
        } catch (JSONException ignored) {
        }
    }
    /**
     * Same body as addToCart, sent as Mobile.AddToWishList.
     */
    public void addToWishlist(Context context, Integer productId, Double price) {
        try {
            JSONObject product = new JSONObject();
            product.put("pricePerItem", price);
            product.put("product", productIdItem(productId));

            JSONObject addProductToList = new JSONObject();
            addProductToList.put("addProductToList", product);

            MindboxInstance.executeAsyncOperation(context, "Mobile.AddToWishList", addProductToList.toString());
        } catch (JSONException ignored) {
        }
    }
    /**
     * Same product entry as addToWishlist, wrapped under removeProductFromList instead.
     */
    public void removeFromWishlist(Context context, Integer productId, Double price) {
        try {
            JSONObject product = new JSONObject();
            product.put("pricePerItem", price);
            product.put("product", productIdItem(productId));

            JSONObject removeProductFromList = new JSONObject();
            removeProductFromList.put("removeProductFromList", product);

            MindboxInstance.executeAsyncOperation(context, "Mobile.RemoveFromWishList", removeProductFromList.toString());
        } catch (JSONException ignored) {
        }
    }
    /**
     * The body is an empty JSON object; nothing is built, so no JSONException can arise.
     */
    public void clearCart(Context context){
        MindboxInstance.executeAsyncOperation(context, "Mobile.ClearCart", "{}");
    }

    /**
     * A missing or non-numeric field throws, so the caller sends nothing. For example,
     * {"productId":5,"pricePerItem":9.5,"count":2} becomes
     * {"product":{"ids":{"website":5}},"pricePerItem":9.5,"count":2}.
     */
    private JSONObject productItem(JSONObject product) throws JSONException {
        JSONObject productItem = new JSONObject();

        Integer productId = product.getInt("productId");
        Double pricePerItem = product.getDouble("pricePerItem");
        Double count = product.getDouble("count");

        productItem.put("product", productIdItem(productId));
        productItem.put("pricePerItem", pricePerItem);
        productItem.put("count", count);

        return productItem;
    }

    /**
     * Wraps a product id as {"ids":{"website":id}}. On a JSONException it returns the ids object
     * as built so far instead of throwing.
     */
    public JSONObject productIdItem(Integer productId) {
        JSONObject ids = new JSONObject();

        try {
            JSONObject website = new JSONObject();
            website.put("website",  productId);
            ids.put("ids", website);
        } catch (JSONException ignored) {}

        return ids;
    }

    /**
     * For a given email the body is
     * {"customer":{"subscriptions":[{"pointOfContact":"Email"}],"email":<email>}}, sent as
     * Mobile.SubscriptionAdd.
     */
    public void setSubscribe(Context context, String email) {
        try {
            JSONObject subscription = new JSONObject();
            subscription.put("pointOfContact", "Email");
            JSONArray subscriptions = new JSONArray();
            subscriptions.put(subscription);
            JSONObject customerData = new JSONObject();
            customerData.put("subscriptions", subscriptions);
            customerData.put("email", email);
            JSONObject customer = new JSONObject();
            customer.put("customer", customerData);

            MindboxInstance.executeAsyncOperation(context, "Mobile.SubscriptionAdd", customer.toString());
        } catch (JSONException ignored) {}
    }
}
