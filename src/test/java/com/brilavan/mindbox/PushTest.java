/*
 * Feeds pushes and tokens to MindboxMessagingService the way Firebase would, then checks the shown
 * notifications, the scripts the bridge evaluates and the lines logged under the tag Mindbox.
 * Pushes carrying a uniqueKey are treated as Mindbox pushes: they are shown with their buttons and
 * reported as received. Other pushes and tokens reach the PushNotifications plugin's listeners.
 * Taps are replayed by delivering a notification's saved intent to the running activity, which
 * then reports the click to Mindbox and to the pushClicked listener.
 */
package com.brilavan.mindbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.google.firebase.messaging.RemoteMessage;

import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import ru.belsanor.twa.AppHost;
import ru.belsanor.twa.MainActivity;
import ru.belsanor.twa.R;

/** Pushes handed to MindboxMessagingService as Firebase would, with MainActivity running. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Written with single quotes, which data() turns into double quotes.
     */
    private static final String BUTTONS = "[{'text':'Open','uniqueKey':'b1'},{'text':'Later','uniqueKey':'b2'}]";
    private ActivityController<MainActivity> app;
    private MainActivity activity;
    private MindboxMessagingService service;
    private NotificationManager notifications;

    @Before
    public void startApp() {
        app = AppHost.start();
        activity = app.get();
        service = Robolectric.setupService(MindboxMessagingService.class);
        notifications = activity.getSystemService(NotificationManager.class);
    }

    /** Push data from key, value pairs (' for " in values). */
    private static Bundle data(String... keysAndValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1].replace('\'', '"'));
        }
        return data;
    }

    /**
     * Asserts that exactly one notification is active, under this tag and with a nonzero id, and
     * returns it.
     */
    private Notification onlyNotification(String tag) {
        StatusBarNotification[] shown = notifications.getActiveNotifications();
        assertEquals(1, shown.length);
        assertEquals(tag, shown[0].getTag());
        assertNotEquals(0, shown[0].getId());
        return shown[0].getNotification();
    }

    private static String mindboxLog() {
        return ShadowLog.getLogsForTag("Mindbox").stream().map(log -> log.msg).collect(Collectors.joining("\n"));
    }

    /**
     * Hands the intent saved in the PendingIntent straight to the running activity as a new
     * intent, as a tap would, without sending the PendingIntent.
     */
    private void open(PendingIntent pendingIntent) {
        app.newIntent(shadowOf(pendingIntent).getSavedIntent());
    }

    @Test
    public void aMindboxPushShowsInTheAppsChannelWithItsButtons() {
        service.onMessageReceived(new RemoteMessage(data("uniqueKey", "p1", "title", "Sale", "message", "Today", "buttons", BUTTONS)));
        Notification shown = onlyNotification("p1");
        assertEquals(activity.getString(R.string.default_notification_channel_id), shown.getChannelId());
        assertEquals("Sale", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Today", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_notification, shown.getSmallIcon().getResId());
        assertEquals(activity.getColor(R.color.defaultNotificationColor), shown.color);
        assertEquals(2, shown.actions.length);
        // The actions keep the order of the button list.
        assertEquals("Later", shown.actions[1].title);
    }

    @Test
    public void aPushWithoutUniqueKeyGoesToThePushPlugin() {
        String listener = AppHost.post(activity, "PushNotifications", "addListener", "{'eventName':'pushNotificationReceived'}");
        // Without a uniqueKey the push is handed to PushNotifications' pushNotificationReceived
        // listener.
        service.onMessageReceived(new RemoteMessage(data("title", "Hello")));
        assertTrue(AppHost.awaitScript(activity, listener).contains("\"title\":\"Hello\""));
        // A raw data-only broadcast too, with the app in the background.
        app.pause().stop();
        service.handleIntent(new Intent(MindboxMessagingService.ACTION_REMOTE_INTENT).putExtras(data("title", "Later")));
        assertTrue(AppHost.awaitScript(activity, listener).contains("\"title\":\"Later\""));
        // Neither path shows a notification or logs a received push, because Mindbox only takes
        // pushes that carry a uniqueKey.
        assertEquals(0, notifications.getActiveNotifications().length);
        assertFalse(mindboxLog().contains("push received"));
    }

    @Test
    public void aNewTokenReachesThePushPluginAndMindbox() {
        String listener = AppHost.post(activity, "PushNotifications", "addListener", "{'eventName':'registration'}");
        service.onNewToken("token-1");
        // The same token reaches the registration listener and is also what MindboxPlugin's
        // getToken answers.
        assertTrue(AppHost.awaitScript(activity, listener).contains("\"value\":\"token-1\""));
        assertTrue(AppHost.call(activity, "MindboxPlugin", "getToken", "{}").contains("\"token\":\"token-1\""));
    }

    @Test
    public void aRawBroadcastIsReportedThenShownInTheForegroundAndTheBackground() {
        service.handleIntent(new Intent(MindboxMessagingService.ACTION_REMOTE_INTENT).putExtras(data("uniqueKey", "p1", "title", "Sale", "message", "Today")));
        assertEquals("Sale", onlyNotification("p1").extras.getString(Notification.EXTRA_TITLE));
        // Clears the first notification so that onlyNotification sees only the one shown from the
        // background.
        notifications.cancelAll();
        app.pause().stop();
        service.handleIntent(new Intent(MindboxMessagingService.ACTION_REMOTE_INTENT).putExtras(data("uniqueKey", "p2", "title", "Sale", "message", "Today")));
        assertEquals("Sale", onlyNotification("p2").extras.getString(Notification.EXTRA_TITLE));
        assertTrue(mindboxLog().contains("push received p1 device="));
        // Each broadcast is reported as received with its own key.
        assertTrue(mindboxLog().contains("push received p2 device="));
    }

    @Test
    public void otherIntentsKeepFirebasesPath() {
        // A deleted_messages notice and a push with a gcm.notification key both carry a uniqueKey,
        // yet neither is taken as a Mindbox push.
        service.handleIntent(new Intent(MindboxMessagingService.ACTION_REMOTE_INTENT).putExtras(data("uniqueKey", "p1", "message_type", "deleted_messages")));
        service.handleIntent(new Intent(MindboxMessagingService.ACTION_REMOTE_INTENT).putExtras(data("uniqueKey", "p2", "gcm.notification.title", "Hi")));
        // A new-token intent still reaches MindboxPlugin, as the token check below shows.
        service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-2"));
        assertFalse(mindboxLog().contains("push received"));
        assertTrue(AppHost.call(activity, "MindboxPlugin", "getToken", "{}").contains("\"token\":\"token-2\""));
    }

    @Test
    public void tappingThePushOrAButtonReachesMindboxAndTheWebLayer() {
        String listener = AppHost.post(activity, "MindboxPlugin", "addListener", "{'eventName':'pushClicked'}");
        Bundle push = data("uniqueKey", "p1", "title", "Sale", "message", "Today", "buttons", BUTTONS);
        service.onMessageReceived(new RemoteMessage(push));
        open(onlyNotification("p1").contentIntent);
        // A tap on the body is reported with actionId "tap"; the event carries the push data, with
        // the buttons parsed into a JSON array rather than left as a string.
        String event = AppHost.awaitScript(activity, "\"actionId\":\"tap\"");
        assertTrue(event, event.contains(listener) && event.contains("\"uniqueKey\":\"p1\"") && event.contains("\"title\":\"Sale\"")
                && event.contains("\"buttons\":[{\"text\":\"Open\",\"uniqueKey\":\"b1\"},{\"text\":\"Later\",\"uniqueKey\":\"b2\"}]"));
        // The notification is gone after the tap.
        assertEquals(0, notifications.getActiveNotifications().length);

        // The same push is posted again so that a button can be tapped, since the body tap removed
        // the first one.
        service.onMessageReceived(new RemoteMessage(push));
        open(onlyNotification("p1").actions[1].actionIntent);
        AppHost.awaitScript(activity, "\"actionId\":\"b2\"");
        assertEquals(0, notifications.getActiveNotifications().length);
        // The body tap is logged with a null button key, and the button tap with the button's
        // uniqueKey.
        assertTrue(mindboxLog().contains("push clicked p1 button=null device="));
        assertTrue(mindboxLog().contains("push clicked p1 button=b2 device="));
    }

    @Test
    public void anIntentWithoutTheMindboxKeyIsLeftToTheOtherPlugins() {
        String listener = AppHost.post(activity, "MindboxPlugin", "addListener", "{'eventName':'pushClicked'}");
        AppHost.call(activity, "MindboxPlugin", "registerHandler", "{}");
        app.newIntent(activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()));
        // Runs any work the new intent posted on the main thread before the checks look for its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
        // Neither a pushClicked event nor a click log follows from a launch intent that has no
        // Mindbox key.
        assertFalse(shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript().contains(listener));
        assertFalse(mindboxLog().contains("push clicked"));
    }

    @Test
    public void pushesWithoutOrWithMalformedButtonsAndANotificationIdOfZero() {
        service.onMessageReceived(new RemoteMessage(data("uniqueKey", "p1", "title", "Sale")));
        // A push without a button list has no actions at all, not an empty array.
        assertNull(onlyNotification("p1").actions);
        Intent tap = shadowOf(onlyNotification("p1").contentIntent).getSavedIntent();
        // closePushNotification cancels nothing for id 0, getIntExtra's default.
        app.newIntent(new Intent(tap).putExtra(MindboxPushHandler.EXTRA_ID_KEY, 0));
        onlyNotification("p1");
        // A button list that is not JSON fails the click when it reaches the web layer.
        assertThrows(RuntimeException.class, () -> app.newIntent(new Intent(tap).putExtra("buttons", "[{")));
    }
}
