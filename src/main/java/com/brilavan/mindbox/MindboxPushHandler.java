/*
 * Posts a notification for a Firebase push from its data map. The title and message come from the
 * data, and the uniqueKey becomes both the tag and the source of the id. Each entry of the JSON
 * button list becomes one action. Every PendingIntent made here carries the whole data map plus
 * the id, the tag and a button key, and each gets a request code of its own. Only the context
 * passed to the constructor is kept; no other state lives between calls.
 */
package com.brilavan.mindbox;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.belsanor.twa.R;

/**
 * Shows Mindbox pushes. A tap, or one of the push's buttons, opens the app's launch activity with
 * the push's data as string extras plus the notification's id and tag (and the button's uniqueKey),
 * which MindboxPlugin.handleOnNewIntent reads.
 */
public class MindboxPushHandler {
    /**
     * This key names the push's own id in the data map and also each button's id in its JSON
     * entry.
     */
    public static final String EXTRA_UNIQUE_KEY = "uniqueKey";
    // Mindbox sends the buttons as a JSON list of {"text","uniqueKey"}.
    public static final String EXTRA_BUTTON_LIST_KEY = "buttons";
    /**
     * This extra is put for a tap on the body too, with a null value there.
     */
    public static final String EXTRA_UNIQUE_PUSH_BUTTON_KEY = "uniquePushButtonKey";
    /**
     * An int extra; together with the tag in EXTRA_TAG_KEY it names the notification exactly as
     * notify posted it.
     */
    public static final String EXTRA_ID_KEY = "notificationId";
    public static final String EXTRA_TAG_KEY = "notificationTag";

    // Only kept: a service hands itself in before it has a base context.
    private final Context context;

    public MindboxPushHandler(Context context) {
        this.context = context;
    }

    /**
     * This is false until MindboxPlugin holds a bridge, and after that it is true only while that
     * bridge's app reports itself active.
     */
    public boolean isAppForeground() {
        return MindboxPlugin.staticBridge != null && MindboxPlugin.staticBridge.getApp().isActive();
    }

    public void sendRemoteMessage(RemoteMessage remoteMessage, NotificationManager notificationManager) {
        showPushNotification(notificationManager, remoteMessage);
    }

    public void showPushNotification(NotificationManager notificationManager, RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String tag = data.get(EXTRA_UNIQUE_KEY);
        // Objects.hashCode gives 0 for a null tag, so a push without uniqueKey, and any tag that
        // hashes to 0, gets id 1, and the id is never 0. For tag "p1" the id is 112*31+49 = 3521.
        int id = Objects.hashCode(tag) == 0 ? 1 : tag.hashCode();
        String channelId = context.getString(R.string.default_notification_channel_id);
        // The channel is created only on Android O and later, and only when no channel with this
        // id exists, so later pushes leave an existing channel as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(channelId) == null) {
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(context, R.color.defaultNotificationColor))
                .setContentTitle(data.get("title"))
                .setContentText(data.get("message"))
                .setAutoCancel(true)
                .setContentIntent(openApp(data, tag, id, null, 0));
        String buttons = data.get(EXTRA_BUTTON_LIST_KEY);
        try {
            // A missing list reads as an empty array, so the push shows with no actions. An entry
            // that is not an object, or lacks text or uniqueKey, throws and ends the loop.
            JSONArray buttonList = new JSONArray(buttons == null ? "[]" : buttons);
            for (int i = 0; i < buttonList.length(); i++) {
                JSONObject button = buttonList.getJSONObject(i);
                builder.addAction(0, button.getString("text"),
                        openApp(data, tag, id, button.getString(EXTRA_UNIQUE_KEY), i + 1));
            }
        } catch (JSONException ignored) {
            // A push whose button list cannot be read is shown with the buttons read so far.
        }
        // Tag and id both derive from uniqueKey, so a second push with the same key replaces the
        // first instead of adding another.
        notificationManager.notify(tag, id, builder.build());
    }

    private PendingIntent openApp(Map<String, String> data, String tag, int id, String buttonUniqueKey, int index) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Every data entry, including the raw buttons JSON, is copied as a string extra under its
        // own key.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        intent.putExtra(EXTRA_ID_KEY, id);
        intent.putExtra(EXTRA_TAG_KEY, tag);
        intent.putExtra(EXTRA_UNIQUE_PUSH_BUTTON_KEY, buttonUniqueKey);
        // Intent equality ignores extras, so with a shared request code FLAG_UPDATE_CURRENT would
        // give the body and every button the last extras written. With id 3521 and two buttons the
        // codes are 3521, 3522 and 3523.
        return PendingIntent.getActivity(context, id + index, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
