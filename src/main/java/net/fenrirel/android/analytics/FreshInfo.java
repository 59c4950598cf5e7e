/*
 * Filters repeated JSON objects within a time window. freshInfo() keeps the latest object for each
 * value of mKey, and it returns false when an identical object for that key is already held. The
 * whole cache is dropped once mCacheTimeSeconds have passed since the window opened, so a repeat
 * counts as fresh again after that.
 */
package net.fenrirel.android.analytics;

import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FreshInfo {
    JSONArray mArray = null;
    long mCacheTimeStamp = 0;
    long mCacheTimeSeconds;
    String mKey;

    FreshInfo(String key, long cacheTimeSeconds) {
        mCacheTimeSeconds = cacheTimeSeconds;
        mKey = key;
        mArray = new JSONArray();
    }

    boolean freshInfo(JSONObject obj) throws JSONException {

        // With mCacheTimeStamp starting at 0, the first call normally opens a new window.
        if ((mArray == null) || (TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos()) > (mCacheTimeStamp + mCacheTimeSeconds * 1000))) {
            mCacheTimeStamp = TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos());
            mArray = new JSONArray();
        }

        boolean isFresh = true;
        int index = -1;
        for (int i = 0; i < mArray.length(); i++) {
            if (mArray.getJSONObject(i).getString(mKey).equals(obj.getString(mKey))) {
                if (mArray.getJSONObject(i).toString().equals(obj.toString())) {
                    isFresh = false;
                } else {
                    index = i;
                }
            }
        }

        if (isFresh) {
            if (index >= 0) {
                // Replaces the older object stored for the same key; if several match, only the
                // last matching index is removed.
                mArray.remove(index);
            }
            mArray.put(obj);
        }
        return isFresh;
    }
}
