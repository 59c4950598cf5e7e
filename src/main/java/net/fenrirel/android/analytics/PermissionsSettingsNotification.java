/*
 * Posts a persistent notification that opens this app's system details screen, where the user can
 * change its permissions. The constructor builds and shows it at once, so creating an instance is
 * what displays it. cancel() removes it through the same ID and the stored context. A tap goes
 * through a TaskStackBuilder that puts SettingsActivity's parent stack beneath the settings
 * screen.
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
import androidx.core.content.res.ResourcesCompat;

public class PermissionsSettingsNotification {
    private Context mContext;

    public PermissionsSettingsNotification(Context context, String channelId) {
        mContext = context;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, channelId);
        builder.setContentTitle(context.getResources().getText(R.string.permissions_settings_notification_title));
        builder.setContentText(mContext.getResources().getText(R.string.permissions_settings_notification_text));
        builder.setColor(ResourcesCompat.getColor(mContext.getResources(), R.color.BittiumIceBlue, null));
        builder.setSmallIcon(R.drawable.ic_safemove_analytics_icon_android_white);
        // Ongoing and not auto-cancelled, so tapping it leaves it in place; it goes away through
        // cancel().
        builder.setAutoCancel(false);
        builder.setOngoing(true);
        builder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(mContext.getResources().getText(R.string.permissions_settings_notification_text)));


        final Intent startPermissionSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package URI with this app's name selects the app's own details page.
        startPermissionSettingsIntent.setData(Uri.fromParts("package", mContext.getPackageName(), null));

        // FLAG_IMMUTABLE is required when targeting Android 12 or later; FLAG_UPDATE_CURRENT makes
        // a rebuilt notification reuse and refresh the existing PendingIntent.
        int pendingFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        // Adds SettingsActivity's declared parent activities beneath the settings screen, so going
        // back from it leads into the app.
        stackBuilder.addParentStack(SettingsActivity.class);
        stackBuilder.addNextIntent(startPermissionSettingsIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(GlobalDefinitions.NOTIFICATION_ID_PERMISSION_SETTINGS, pendingFlag);
        builder.setContentIntent(resultPendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed ID lets cancel() remove the notification later on.
        notificationManager.notify(GlobalDefinitions.NOTIFICATION_ID_PERMISSION_SETTINGS, builder.build());

    }

    public void cancel() {
        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(GlobalDefinitions.NOTIFICATION_ID_PERMISSION_SETTINGS);
    }


}
