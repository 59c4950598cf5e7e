/*
 * Posts a persistent notification, as soon as it is constructed, that takes the user to battery
 * optimization settings; cancel removes it. The tap target is a back stack of SettingsActivity's
 * parent activities under the settings page, wrapped in an immutable PendingIntent. The manager
 * and id are kept in fields so cancel reaches the same notification.
 */
package net.fenrirel.android.analytics;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

public class BatterySettingsNotification {

    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    private int mId;
    private Context mContext;

    public BatterySettingsNotification(Context context, String prefChannelID) {
        mContext = context;
        // A fixed id, shared by notify, cancel and the PendingIntent request code, so a new
        // instance replaces the earlier notification.
        mId = GlobalDefinitions.NOTIFICATION_ID_BATTERY_SETTINGS;

        mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mBuilder = new NotificationCompat.Builder(mContext, prefChannelID);
        mBuilder.setContentTitle(mContext.getResources().getText(R.string.battery_settings_notification_title));
        mBuilder.setContentText(mContext.getResources().getText(R.string.battery_settings_notification_text));
        mBuilder.setSmallIcon(R.drawable.ic_safemove_analytics_icon_android_white);
        // Not auto-cancelled, so the notification stays after a tap until cancel is called.
        mBuilder.setAutoCancel(false);

        // Long text for the expanded notification.
        mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(mContext.getResources().getText(R.string.battery_settings_notification_text)));

        // Ask for this app's exemption directly only when the permission is granted, otherwise open the general settings list.
        Intent batterySettingsPage;
        if (PermissionUtil.isPermissionGranted(context, android.Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)) {
            batterySettingsPage = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            batterySettingsPage.setData(Uri.parse("package:" + context.getPackageName()));
        } else {
            batterySettingsPage = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        }
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        // Back from the settings page returns through the parent activities declared for
        // SettingsActivity.
        stackBuilder.addParentStack(SettingsActivity.class);
        stackBuilder.addNextIntent(batterySettingsPage);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(mId, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager.notify(mId, mBuilder.build());

    }

    /**
     * Cancelling a notification that is no longer shown does nothing.
     */
    public void cancel() {
        mNotificationManager.cancel(mId);
    }
}
