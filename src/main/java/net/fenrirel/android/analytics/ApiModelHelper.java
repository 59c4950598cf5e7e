/*
 * Wraps construction of a NotificationChannel and the printing of a refused foreground-start
 * exception; Utils.startService calls the latter when Android 12+ blocks a foreground service
 * start.
 */
package net.fenrirel.android.analytics;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.NotificationChannel;

public final class ApiModelHelper {
    public static NotificationChannel createNotificationChannel(String channelId, CharSequence channelName, int importance) {
        return new NotificationChannel(channelId, channelName, importance);
    }

    public static void logForegroundStartFailure(ForegroundServiceStartNotAllowedException exception) {
        exception.printStackTrace();
    }
}
