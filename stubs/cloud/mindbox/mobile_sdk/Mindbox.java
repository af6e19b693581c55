/*
 * Stand-in for the Mindbox SDK, which no registry here serves. It does the SDK's work on this
 * device: init keeps the configuration and makes the device UUID once, kept in the app's
 * preferences ("mindbox") with the last push token. Mindbox's server cannot be had, so what the SDK
 * would send is written to the Android log under the tag "Mindbox" instead, one line each:
 *   operation <name> endpoint=<endpointId> device=<uuid> body=<json>
 *   push received <uniqueKey> device=<uuid>
 *   push clicked <uniqueKey> button=<buttonUniqueKey> device=<uuid>
 * As the SDK does, it hands a subscriber the device UUID and the push token (null while there is
 * none) on its own thread once init has run, and each new token after that, until disposed.
 */
package cloud.mindbox.mobile_sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cloud.mindbox.mobile_sdk.pushes.MindboxPushService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class Mindbox {
    public static final Mindbox INSTANCE = new Mindbox();
    private static final String TAG = "Mindbox";

    private MindboxConfiguration configuration;
    private String deviceUuid;
    private String pushToken;
    private final Map<String, Function1<String, Unit>> uuidSubscriptions = new LinkedHashMap<>();
    private final Map<String, Function1<String, Unit>> tokenSubscriptions = new LinkedHashMap<>();
    private final ExecutorService callbacks = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Mindbox");
        thread.setDaemon(true);
        return thread;
    });

    private Mindbox() {}

    public synchronized void init(Context context, MindboxConfiguration configuration, List<MindboxPushService> pushServices) {
        this.configuration = configuration;
        SharedPreferences preferences = preferences(context);
        deviceUuid = preferences.getString("deviceUuid", null);
        if (deviceUuid == null) {
            deviceUuid = UUID.randomUUID().toString();
            preferences.edit().putString("deviceUuid", deviceUuid).apply();
        }
        pushToken = preferences.getString("pushToken", null);
        Log.i(TAG, "init endpoint=" + configuration.endpointId + " domain=" + configuration.domain
                + " createCustomer=" + configuration.shouldCreateCustomer + " subscribeIfCreated=" + configuration.subscribeCustomerIfCreated + " device=" + deviceUuid);
        notify(uuidSubscriptions, deviceUuid);
        notify(tokenSubscriptions, pushToken);
    }

    public synchronized void initPushServices(Context context, List<MindboxPushService> pushServices) {
        Log.i(TAG, "push services " + pushServices);
    }

    public synchronized String subscribeDeviceUuid(Function1<String, Unit> subscription) {
        return subscribe(uuidSubscriptions, subscription, deviceUuid);
    }

    public synchronized void disposeDeviceUuidSubscription(String subscriptionId) {
        uuidSubscriptions.remove(subscriptionId);
    }

    public synchronized String subscribePushToken(Function1<String, Unit> subscription) {
        return subscribe(tokenSubscriptions, subscription, pushToken);
    }

    public synchronized void disposePushTokenSubscription(String subscriptionId) {
        tokenSubscriptions.remove(subscriptionId);
    }

    public synchronized void updatePushToken(Context context, String token) {
        pushToken = token;
        preferences(context).edit().putString("pushToken", token).apply();
        notify(tokenSubscriptions, token);
    }

    public synchronized void executeAsyncOperation(Context context, String operationSystemName, String operationBody) {
        String endpointId = configuration == null ? null : configuration.endpointId;
        Log.i(TAG, "operation " + operationSystemName + " endpoint=" + endpointId + " device=" + deviceUuid + " body=" + operationBody);
    }

    public synchronized void onPushReceived(Context context, String uniqueKey) {
        Log.i(TAG, "push received " + uniqueKey + " device=" + deviceUuid);
    }

    public synchronized void onPushClicked(Context context, String uniqueKey, String buttonUniqueKey) {
        Log.i(TAG, "push clicked " + uniqueKey + " button=" + buttonUniqueKey + " device=" + deviceUuid);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("mindbox", Context.MODE_PRIVATE);
    }

    private String subscribe(Map<String, Function1<String, Unit>> subscriptions, Function1<String, Unit> subscription, String value) {
        String id = UUID.randomUUID().toString();
        subscriptions.put(id, subscription);
        if (configuration != null) {
            deliver(subscriptions, id, value);
        }
        return id;
    }

    private void notify(Map<String, Function1<String, Unit>> subscriptions, String value) {
        for (String id : subscriptions.keySet()) {
            deliver(subscriptions, id, value);
        }
    }

    /** Runs the subscriber on the SDK's thread, unless it is disposed by then. */
    private void deliver(Map<String, Function1<String, Unit>> subscriptions, String id, String value) {
        callbacks.execute(() -> {
            Function1<String, Unit> subscription;
            synchronized (this) {
                subscription = subscriptions.get(id);
            }
            if (subscription != null) {
                subscription.invoke(value);
            }
        });
    }
}
