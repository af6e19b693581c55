/*
 * Receives Firebase messages for the Capacitor push plugin. Messages carrying the Mindbox unique
 * key go to MindboxPushHandler, and all others go to the parent MessagingService.
 * onMessageReceived hands keyed messages to sendRemoteMessage. handleIntent filters raw receive
 * intents and passes data-only keyed ones to notificationAction. That method reports receipt to
 * the SDK, then uses default handling when the app is in the foreground, or otherwise builds a
 * RemoteMessage and shows it through the handler. New tokens go to the parent first and then to
 * the SDK.
 */
package com.brilavan.mindbox;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import cloud.mindbox.mobile_sdk.Mindbox;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MindboxMessagingService extends MessagingService {

    /**
     * These are the only receive actions handleIntent keeps; any other action takes the default
     * path.
     */
    public static final String ACTION_DIRECT_BOOT_REMOTE_INTENT = "com.google.firebase.messaging.RECEIVE_DIRECT_BOOT";
    static final String ACTION_REMOTE_INTENT = "com.google.android.c2dm.intent.RECEIVE";
    /**
     * Built with this service passed in, at the moment the service object is constructed.
     */
    MindboxPushHandler pushHandler = new MindboxPushHandler(this);

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        String uniqueKey = remoteMessage.getData().get(MindboxPushHandler.EXTRA_UNIQUE_KEY);
        // Messages without the key reach the parent unchanged.
        if (uniqueKey == null) {
            super.onMessageReceived(remoteMessage);
            return;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        pushHandler.sendRemoteMessage(remoteMessage, notificationManager);
    }


    @Override
    public void onNewToken(@NonNull String token) {
        // The parent handles the token first, then the SDK receives the same token.
        super.onNewToken(token);

        Mindbox.INSTANCE.updatePushToken(this, token);
    }

    @Override
    public void handleIntent(Intent intent) {
        // Intents with a message_type, a notification title, some other action or no uniqueKey keep
        // the default path. Only data-only Mindbox receive broadcasts are handled here.
        if (intent.getStringExtra("message_type") != null) {
            super.handleIntent(intent);
            return;
        }


        if (intent.getStringExtra("gcm.notification.title") != null) {
            super.handleIntent(intent);
            return;
        }

        String action = intent.getAction();
        // && binds tighter than ||, so this branch is taken when the action is neither receive
        // action, or when the key is missing.
        if (!ACTION_REMOTE_INTENT.equals(action) && !ACTION_DIRECT_BOOT_REMOTE_INTENT.equals(action)
                || intent.getStringExtra(MindboxPushHandler.EXTRA_UNIQUE_KEY) == null) {
            super.handleIntent(intent);
            return;
        }

        notificationAction(intent);
    }

    private void onPushReceived(Intent intent) {
        String uniqueKey = intent.getStringExtra(MindboxPushHandler.EXTRA_UNIQUE_KEY);

        Mindbox.INSTANCE.onPushReceived(this, uniqueKey);
    }


    private void notificationAction(Intent intent) {
        // Receipt is reported before the foreground check, so it is recorded on both branches.
        onPushReceived(intent);

        boolean appForeground = pushHandler.isAppForeground();

        if (appForeground) {
            super.handleIntent(intent);
        } else {
            dispatchMessage(intent);
        }
    }


    private void dispatchMessage(Intent intent) {
        Bundle extras = intent.getExtras();

        // A null bundle becomes an empty one so that the RemoteMessage can still be built.
        if (extras == null) {
            extras = new Bundle();
        }

        // Removed so that this key is not carried into the RemoteMessage built from these extras.
        extras.remove("androidx.content.wakelockid");

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        RemoteMessage remoteMessage = new RemoteMessage(extras);
        pushHandler.showPushNotification(notificationManager, remoteMessage);
    }
}
