/*
 * AndroidNotifications.show: a local notification that opens its portal page, parked while the
 * notification permission is asked for.
 */
package ru.ralrolia.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.List;

import org.junit.Test;

public class NotificationsBridgeTest extends AppTestBase {
    /**
     * Every notification posted so far, read through Robolectric's NotificationManager shadow.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    /**
     * Calls the bridge with a fixed text and the relative path /orders/7; idle() runs the
     * main-thread work the call schedules.
     */
    private static void show(MainActivity activity, String title) {
        ((MainActivity.AndroidNotificationsBridge) web(activity).getJavascriptInterface("AndroidNotifications"))
                .show(title, "Готово к выдаче", "/orders/7");
        idle();
    }

    @Test
    public void parkedNotificationIsShownAfterGrantAndOpensItsPage() {
        MainActivity activity = launch();
        completeLoad(activity);
        // The launch-time requests are refused, so show has to ask for the notification permission
        // and keep the notification back; none is shown while the request is open.
        answerPermissions(activity, false);
        show(activity, "Заказ 7");
        assertEquals(0, notifications().size());
        // Granting shows the notification that was held back; its content intent carries the
        // absolute portal URL built from the relative path.
        answerPermissions(activity, true);
        Notification shown = notifications().get(0);
        assertEquals("Заказ 7", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(AppState.ORIGIN + "/orders/7", shadowOf(shown.contentIntent).getSavedIntent()
                .getStringExtra(MainActivity.EXTRA_NOTIFICATION_URL));
    }

    @Test
    public void refusedPermissionDropsTheNotification() {
        MainActivity activity = launch();
        completeLoad(activity);
        answerPermissions(activity, false);
        show(activity, "Заказ 8");
        // A second refusal drops the notification that was held back, so a later grant finds
        // nothing to show.
        answerPermissions(activity, false);
        answerPermissions(activity, true);
        assertEquals(0, notifications().size());
    }
}
