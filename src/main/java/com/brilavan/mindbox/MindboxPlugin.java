/*
 * Exposes MindboxHandler to the Capacitor web layer: each plugin method reads its arguments from
 * the call, passes them to the handler and resolves. load must run first, because it creates the
 * handler, the notification manager and a MindboxMessagingService, stores the bridge in a static
 * field and initialises the SDK. Push clicks arrive as new intents carrying the unique key.
 * handleOnNewIntent reports each click to the SDK, cancels the shown notification and emits a
 * pushClicked event with the notification's data. The notification permission is requested through
 * the receive alias on Android 13 and later.
 */
package com.brilavan.mindbox;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import cloud.mindbox.mobile_sdk.Mindbox;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import org.json.JSONArray;
import org.json.JSONException;

@CapacitorPlugin(
        name = "MindboxPlugin",
        permissions = {
                @Permission(
                        strings = {Manifest.permission.POST_NOTIFICATIONS},
                        alias = "receive"
                )
        }
)
public class MindboxPlugin extends Plugin {

    // Must match the alias in the @Permission annotation, because permission state and requests
    // are looked up by this name.
    static final String PUSH_NOTIFICATIONS = "receive";
    // Static, so it holds the bridge of whichever instance ran load last.
    public static Bridge staticBridge = null;
    public MindboxMessagingService firebaseMessagingService;
    private MindboxHandler implementation;
    // Used by closePushNotification to cancel the notification that was clicked.
    public NotificationManager notificationManager;

    @Override
    public void load() {
        implementation = new MindboxHandler(getActivity());
        notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        firebaseMessagingService = new MindboxMessagingService();
        staticBridge = this.bridge;

        Context context = getContext();
        implementation.initialization(context);
    }

    @PluginMethod
    public void registerHandler(PluginCall call){
        // Resolves with no data and does no other work.
        call.resolve();
    }

    @PluginMethod
    public void registerForRemoteNotifications(PluginCall call){
        // Below Android 13 there is no runtime notification permission to request, so the call
        // resolves as granted. On 13 and later it resolves that way only if the permission is
        // already granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState(MindboxPlugin.PUSH_NOTIFICATIONS) != PermissionState.GRANTED) {
            // The named callback runs with this same call once the user answers.
            requestPermissionForAlias(MindboxPlugin.PUSH_NOTIFICATIONS, call, "permissionsCallback");
        } else {
            JSObject permissionsResult = new JSObject();
            permissionsResult.put(MindboxPlugin.PUSH_NOTIFICATIONS, "granted");
            call.resolve(permissionsResult);
        }
    }

    @PermissionCallback
    private void permissionsCallback(PluginCall call){
        // Resolves the call with the current state of each declared alias, which here is only
        // receive.
        checkPermissions(call);
    }


    // Waits for the SDK to hand over the UUID; see MindboxHandler.getDeviceUUID.
    @PluginMethod
    public void getDeviceUUID(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("uuid", implementation.getDeviceUUID());

        call.resolve(ret);
    }

    @PluginMethod
    public void getToken(PluginCall call) {
        JSObject ret = new JSObject();
        // Blocks the same way getDeviceUUID does, then resolves {"token": value}.
        ret.put("token", implementation.getToken());

        call.resolve(ret);
    }

    @Override
    protected void handleOnNewIntent(Intent data) {
        // Only intents carrying the unique key are handled as push clicks here; all others go to
        // the parent.
        String actionUniqueId = data.getStringExtra(MindboxPushHandler.EXTRA_UNIQUE_KEY);
        if(actionUniqueId == null) {
            // Mindbox не обрабатываем событие
            super.handleOnNewIntent(data);
            return;
        }
        // May be null; getActionJSONInfo then reports the actionId as tap.
        String pushButtonUniqueId = data.getStringExtra(MindboxPushHandler.EXTRA_UNIQUE_PUSH_BUTTON_KEY);

        Mindbox.INSTANCE.onPushClicked(getContext(), actionUniqueId, pushButtonUniqueId);

        closePushNotification(data);

        // The last argument keeps the event until a listener consumes it, so listeners added later
        // can still receive it.
        notifyListeners("pushClicked", getActionJSONInfo(data), true);
    }

    private void closePushNotification(Intent data) {
        // When the id extra is missing the default is 0, so a missing id or a missing tag leaves
        // the notification in place.
        int id = data.getIntExtra(MindboxPushHandler.EXTRA_ID_KEY, 0);
        String tag = data.getStringExtra(MindboxPushHandler.EXTRA_TAG_KEY);

        if (tag == null || id == 0) return;

        notificationManager.cancel(tag, id);
    }

    // For a button id "b1" the result is {"actionId":"b1","notification":{"data":{...}}}. data
    // holds every extra read as a string, so non-string extras come out null, and the button list
    // is parsed back into a JSON array. Returns null when there are no extras or no unique key.
    private JSObject getActionJSONInfo(Intent data){
        try {
            Bundle extras = data.getExtras();
            if(extras == null || !extras.containsKey(MindboxPushHandler.EXTRA_UNIQUE_KEY)){
                return null;
            } else {

                String actionId = data.getStringExtra(MindboxPushHandler.EXTRA_UNIQUE_PUSH_BUTTON_KEY);
                JSObject actionInfo = new JSObject();
                if (actionId == null) {
                    actionInfo.put("actionId", "tap");
                } else {
                    actionInfo.put("actionId", actionId);
                }
                JSObject notificationInfo = new JSObject();
                JSObject notificationData = new JSObject();
                for (String key : extras.keySet()) {
                    notificationData.put(key, extras.getString(key));
                }
                String buttons = data.getStringExtra(MindboxPushHandler.EXTRA_BUTTON_LIST_KEY);
                if(buttons != null){
                    // Malformed button JSON throws here and surfaces as a RuntimeException.
                    JSONArray buttonsArray = new JSONArray(buttons);
                    notificationData.put(MindboxPushHandler.EXTRA_BUTTON_LIST_KEY, buttonsArray);
                }
                notificationInfo.put("data", notificationData);
                actionInfo.put("notification", notificationInfo);

                return actionInfo;
            }
        } catch (JSONException e){
            throw new RuntimeException(e);
        }
    }

    @PluginMethod
    public void authorizeCustomer(PluginCall call) {
        String contactId = call.getString("contactId");

        Context context = getContext();
        implementation.authorizeCustomer(context, contactId);
        // Resolves right after delegating, even if the handler dropped the event because of a JSON
        // error; the call reports no outcome.
        call.resolve();
    }

    @PluginMethod
    public void addedReview(PluginCall call) {
        String contactId = call.getString("contactId");

        Context context = getContext();
        implementation.addedReview(context, contactId);
        call.resolve();
    }

    @PluginMethod
    public void viewProduct(PluginCall call) {
        // Missing arguments come through as null and are passed on unchanged.
        Integer productId = call.getInt("productId");
        Double price = call.getDouble("price");

        Context context = getContext();
        implementation.viewProduct(context, productId, price);
        call.resolve();
    }

    @PluginMethod
    public void viewCategory(PluginCall call) {
        Integer categoryId = call.getInt("categoryId");

        Context context = getContext();
        implementation.viewCategory(context, categoryId);
        call.resolve();
    }

    @PluginMethod
    public void setCart(PluginCall call) {
        // Passed on as received. Its elements need productId, pricePerItem and count, as
        // productItem reads them.
        JSArray productList = call.getArray("productList");

        Context context = getContext();
        implementation.setCart(context, productList);
        call.resolve();
    }

    @PluginMethod
    public void addToCart(PluginCall call) {
        Integer productId = call.getInt("productId");
        Double price = call.getDouble("price");

        Context context = getContext();
        implementation.addToCart(context, productId, price);
        call.resolve();
    }

    @PluginMethod
    public void addToWishlist(PluginCall call) {
        Integer productId = call.getInt("productId");
        Double price = call.getDouble("price");

        Context context = getContext();
        implementation.addToWishlist(context, productId, price);
        call.resolve();
    }

    @PluginMethod
    public void removeFromWishlist(PluginCall call) {
        Integer productId = call.getInt("productId");
        Double price = call.getDouble("price");

        Context context = getContext();
        implementation.removeFromWishlist(context, productId, price);
        call.resolve();
    }

    @PluginMethod
    public void setWishlist(PluginCall call) {
        JSArray productList = call.getArray("productList");

        Context context = getContext();
        implementation.setWishlist(context, productList);
        call.resolve();
    }

    @PluginMethod
    public void clearCart(PluginCall call) {
        Context context = getContext();
        implementation.clearCart(context);
        call.resolve();
    }

    @PluginMethod
    public void setSubscribe(PluginCall call) {
        String email = call.getString("email");

        Context context = getContext();
        implementation.setSubscribe(context, email);
        // Resolves without waiting for the SDK operation.
        call.resolve();
    }
}
