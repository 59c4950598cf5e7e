/*
 * Queues analytics messages in a sorted set and sends them one per handler run on a dedicated
 * thread. reportReady trims the set, inserts the message and schedules the send task. The send
 * task polls the head and reschedules itself until the set is empty. While the connection flag is
 * false the task does nothing and messages wait; pushConnected sets the flag and restarts
 * draining.
 */
package net.fenrirel.android.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.zip.GZIPOutputStream;

import net.fenrirel.android.safemoveapi.SafeMoveApi;

/**
 * Buffers analytics messages ordered by priority and sends them
 * over push while a push connection is available.
 */
public class SafeMoveRealTimeAnalytics {
	public static final String SAFE_MOVE_ANALYTICS = "SafeMove-Analytics";

	private static final int MAX_BUFFER_SIZE = 1000;

	/**
	 * Lower priority numbers sort first. For equal priorities, each message's text starting at
	 * "\"timestamp\":\"" up to the next quote is compared; 13 is the length of that marker.
	 * Otherwise the messages are compared in reverse string order. Two messages with equal
	 * priority and identical text compare as 0, so the set keeps only the first.
	 */
	public static Comparator<SafeMoveMessage> mComparator = new Comparator<SafeMoveMessage>() {
		@Override public int compare(SafeMoveMessage first, SafeMoveMessage second) {
			
			if(first.getPriority() == second.getPriority()) {
				// If both priority does match, compare on timestamp
				int pos1 = first.getMessage().indexOf("\"timestamp\":\"");
				int pos1end = first.getMessage().indexOf("\"", pos1 + 13);
				if(pos1  != -1 && pos1end != -1) {
					String timeString = first.getMessage().substring(pos1, pos1end);
					int pos2 = second.getMessage().indexOf("\"timestamp\":\"");
					int pos2end = second.getMessage().indexOf("\"", pos2 + 13);
					if(pos2 != -1 && pos2end != -1) {
						String timeString2 = second.getMessage().substring(pos2, pos2end);
						if(timeString.length() > 0 && timeString2.length() > 0) {
							// Timestamps are formatted, so comparing them gives the sort order
							int result = timeString.compareTo(timeString2);
							if(result != 0)
								return result;
						}
					}
				}
				// Otherwise fall back to comparing the messages
				return second.getMessage().compareTo(first.getMessage());
			} else {
				return first.getPriority() - second.getPriority();
			}
		}
	};

	Context mContext = null;

	/**
	 * Sorted by mComparator, so pollFirst always takes the next message to send. Being concurrent,
	 * it needs no lock between callers adding and the handler thread polling.
	 */
	ConcurrentSkipListSet<SafeMoveMessage> mMessageBuffer = null;
	HandlerThread mHandlerThread = null;
	Handler mHandler = null;
	private BroadcastReceiver mReceiver = null;
	/**
	 * Starts false, so nothing is sent until pushConnected.
	 */
	Boolean mConnected = Boolean.valueOf(false);
	private final SafeMoveApi mSafeMoveApi;
	private RemoteConfigXmlParser mConfig = null;
	
	private boolean mOverflow = false;

	/**
	 * Sends one message per run. removeCallbacks before post keeps at most one pending run. A run
	 * while disconnected does not repost, so pushConnected must restart the chain.
	 */
	Runnable mSend = new Runnable() {
		@Override
		public void run() {
			if(mSafeMoveApi != null) {
				if(!mConnected) {
				} else if(!mMessageBuffer.isEmpty()) {
					SafeMoveMessage first = mMessageBuffer.pollFirst();
					mSafeMoveApi.sendPush(SAFE_MOVE_ANALYTICS, first.getMessage());
					if(!mMessageBuffer.isEmpty()) {
						mHandler.removeCallbacks(mSend);
						mHandler.post(mSend);
					}
				}
			}
		}
	};

	public SafeMoveRealTimeAnalytics(Context context,
			SafeMoveApi safeMoveApi, RemoteConfigXmlParser config) {
		super();
		mContext = context;
		mSafeMoveApi = safeMoveApi;
		mConfig = config;
		mMessageBuffer = new ConcurrentSkipListSet<SafeMoveMessage>(mComparator);
		mHandlerThread = new HandlerThread("SafeMoveRealTimeAnalytics");
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper());
	}

	public static String compress(String str) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(str.length());
        try {
			GZIPOutputStream gzip = new GZIPOutputStream(out);
	        gzip.write(str.getBytes());
	        gzip.close();
	        out.toString();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
        return str;
    }
	
	/**
	 * quitSafely ends the handler thread after messages already due are handled. Later posts to
	 * mHandler are not run.
	 */
	public void stop() {
		if(ESLog.on) Log.i("SafeMoveAnalytics", "Analytics stop");
		mHandler.removeCallbacks(mSend);
		if(mReceiver != null)
			mContext.unregisterReceiver(mReceiver);
		mHandlerThread.quitSafely();
	}

	/**
	 * Removes entries from the end of the sort order (highest priority number) while more than
	 * 1000 are held, so the set peaks at 1001 after the add. Example: 1001 held → one removed →
	 * 1000 → add → 1001. The overflow log appears once per run of trimming calls and re-arms after
	 * a call that trims nothing. Priority comes from the "<ev>_priority" config item, default 100.
	 */
	public void reportReady(String analyticsString, String ev) {
		boolean clear = false;
		while(mMessageBuffer.size() > MAX_BUFFER_SIZE) {
			if(!mOverflow) {
				if(ESLog.on) Log.i("SafeMoveAnalytics", "Analytics buffer overflow");
				mOverflow = true;
			}
			mMessageBuffer.remove(mMessageBuffer.last());
			clear = true;
		}
		if(!clear)
			mOverflow = false;
		
		int priority = mConfig.itemInt(ev + "_priority", 100);
		SafeMoveMessage message = new SafeMoveMessage(compress(analyticsString), priority);
		mMessageBuffer.add(message);
		mHandler.removeCallbacks(mSend);
		mHandler.post(mSend);
	}

	/**
	 * Sets the flag to disconnected only when there is no active network; otherwise it is left as
	 * is.
	 */
	public void noConnection() {
		ConnectivityManager cm =
		        (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		 
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if(activeNetwork == null)
			mConnected = false;
	}

	/**
	 * Restarts draining of messages buffered while disconnected.
	 */
	public void pushConnected() {
		mConnected = true;
		mHandler.removeCallbacks(mSend);
		mHandler.post(mSend);
	}

	public void pushDisconnected() {
		mConnected = false;
	}
	
	private class SafeMoveMessage {
		private String mMessage;
		private int mPriority;
		
		SafeMoveMessage(String message, int priority) {
			mMessage = message;
			mPriority = priority;
		}
		
		String getMessage() {
			return mMessage;
		}
		
		int getPriority() {
			return mPriority;
		}
	}
}
