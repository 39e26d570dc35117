/*
 * Notification pieces that exist only from API 26: the app's one channel ("zip_sklad_general",
 * shared by NotificationPollReceiver and MainActivity) and a builder bound to it. Callers check
 * the API level before calling here.
 */
package ru.ralrolia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;

final class Api26Notifications {
    static final String CHANNEL_ID = "zip_sklad_general";

    private Api26Notifications() {
    }

    public static Notification.Builder createBuilder(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }

    public static NotificationChannel createChannel() {
        return new NotificationChannel(CHANNEL_ID, "ZIP Склад", NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * Configures the channel before NotificationManager creates it: description, the app's indigo
     * light and vibration.
     */
    public static void applyChannel(NotificationChannel channel) {
        channel.setDescription("Уведомления ZIP Склад");
        channel.enableLights(true);
        channel.setLightColor(Color.rgb(79, 70, 229));
        channel.enableVibration(true);
    }
}
