package net.fenrirel.android.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

/**
 * The id that names this device in every message and in the upload path. It is kept under
 * SP_DEVICE_SERIAL, so it stays the same once chosen.
 */
public class UserId {

    /**
     * Created eagerly. The id itself lives in preferences, not in this object.
     */
    private static final UserId mInstance = new UserId();

    public static UserId getInstance() {
        return mInstance;
    }

    /**
     * Takes the device id that Utils finds, or a random one when there is none, and keeps it.
     */
    public String getUser(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String user = sp.getString(GlobalDefinitions.SP_DEVICE_SERIAL, null);

        // A stored value shorter than MIN_DEVICE_ID_LENGTH counts as missing and gets replaced.
        if (user == null || user.length() < GlobalDefinitions.MIN_DEVICE_ID_LENGTH) {
            user = Utils.tryToAcquireDeviceId(context);
            if (user == null || user.length() < GlobalDefinitions.MIN_DEVICE_ID_LENGTH) {
                // A UUID with its dashes removed is 32 hex characters.
                user = UUID.randomUUID().toString().replaceAll("-", "");
            }
            // apply() updates the in-memory preferences at once and writes to disk later, so the
            // next call already sees this id.
            sp.edit().putString(GlobalDefinitions.SP_DEVICE_SERIAL, user).apply();
        }
        return user;
    }
}
