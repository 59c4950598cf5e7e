package net.fenrirel.android.analytics;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

/**
* PhoneLocator - locates the phone
*
*/

public class PhoneLocator {
	private static final String TAG = "PhoneLocator";
	
	private static PhoneLocator mInstance;											// singleton instance for the locator
	private static Context mContext;												// used by the singleton
	
	private static final String TIMEOUT_INTENT = "net.fenrirel.android.analytics.intent.locationtimeout";
	private static final String FUSED_PROVIDER = "fused";
	
	HashMap<PhoneLocatorListener, Handler> mHandlerMap;								// the list of listeners wanting the current location
	private SMLocationListener mGpsLocationListener;								// GPS location listener
	private SMLocationListener mNetworkLocationListener;							// network location listener
	private SMLocationListener mPassiveLocationListener;							// passive location listener
	LocationManager			mLocationManager;										// holds the system LocationManager object
	private boolean			mNetworkProviderDisabled; 								// true while the network provider is disabled
	private boolean			mGpsProviderDisabled; 									// true while the gps provider is disabled
	Location				mGpsLocation = null; 									// holds the latest location received from the gps
	Location 				mNetworkLocation = null;								// holds the latest location received from the network
	Location 				mFusedLocation = null;
	private float 			mReportLocationChangeMeters = 50;						// the threshold of location changes before reporting location to listeners
	private int 			mLocationInterval = 30000;								// interval in ms between location requests
	private Location 		mLatestMockLocation = null;								// holds the latest location that was flagged as a mock location
	private boolean 		mUseNetwork = false; 									// true if we should use network locations
	private boolean 		mUseGps = false;										// true if we should use gps locations
	private boolean 		mUseFused = false;										// true if we should use fused locations
	private boolean 		mUseFirst = false;										// true if we should take the first location available
	private Location 		mLatestReportedLocation = null;							// the latest location we've reported to our listeners
	private long 			mLocationTimeout = 180 * 1000;							// Allowed 180 seconds per location request
	long 					mNotMoving = 0;											// Time (elapsed realtime nanos) the device stopped moving, 0 while moving
	private FusedLocationProviderClient mFusedLocationClient = null;				// Used when available
	private LocationRequest mLocationRequest = null;								// Needed if Fused provider has been enabled
	private int 			mDiscardLocationTime = SafeMoveAnalyticsLocation.DISCARD_LOCATION_TIMEOUT;								// Age difference in seconds after which the older location is not preferred

	public void useGps(boolean onOff) {
		mUseGps = onOff;
	}

	public void useNetwork(boolean onOff) {
		mUseNetwork = onOff;
	}

	public void useFused(boolean onOff) {
		mUseFused = onOff;
	}
	
	public void useFirst(boolean onOff) {
		mUseFirst = onOff;
	}

	public void setDiscardLocationTime(int discardTime) {
		mDiscardLocationTime = discardTime;
	}

	// Forwards location provider events to the locator
	class SMLocationListener implements LocationListener {
		private PhoneLocator mLocator;
		
		SMLocationListener(PhoneLocator l) {
			mLocator = l;
		}
		
		@Override
		public void onLocationChanged(Location location) {
			mLocator.onLocationChanged(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			mLocator.onStatusChanged(provider, status, extras);
		}

		@Override
		public void onProviderEnabled(String provider) {
			mLocator.onProviderEnabled(provider);
		}

		@Override
		public void onProviderDisabled(String provider) {
			mLocator.onProviderDisabled(provider);
		}
		
	} 
	
	// During construction of PhoneLocator we register the alarm receiver in order to receive the time out event
	private PhoneLocator(Context context) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
		mHandlerMap = new HashMap<PhoneLocatorListener, Handler>();
		
		HandlerThread thread = new HandlerThread("UpdaterService");
		thread.start();

		// All location callbacks, timeouts and request runs are serialized on this one background
		// looper.
		mHandler = new Handler(thread.getLooper());
		
		mAlarmReceiver = new AlarmReceiver();
		// Android 13 and later require an export flag for runtime receivers. The timeout broadcast
		// comes only from this app's own PendingIntent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(mAlarmReceiver,
					new IntentFilter(TIMEOUT_INTENT),
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(mAlarmReceiver, new IntentFilter(TIMEOUT_INTENT));
		}
		
		mLocationList = new ConcurrentLinkedQueue<Location>();

		mGpsLocationListener = new SMLocationListener(this);
		mNetworkLocationListener = new SMLocationListener(this);
		mPassiveLocationListener = new SMLocationListener(this);

		// Without Play services, mFusedLocationClient stays null. Every fused path checks for
		// this, removeUpdate too: a fused fix may still come through the passive listener.
		if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext)
				== ConnectionResult.SUCCESS) {
			Log.i(TAG, "Google Play service available");
			mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);
			mLocationRequest = new LocationRequest.Builder(mLocationInterval).build();
		}
		else {
			Log.i(TAG, "Google Play service not available");
		}
	}
	
	private ConcurrentLinkedQueue<Location> mLocationList;
	private AlarmReceiver mAlarmReceiver;
	/**
	 * Runs on the locator's HandlerThread. It always refreshes the cached last-known gps and
	 * network fixes. While the device is not moving (mNotMoving != 0) it stops there: it neither
	 * requests new fixes nor arms the timeout.
	 */
	Runnable mGetLocation = new Runnable() {
		@Override
		public void run()
		{
			if (PermissionUtil.isPermissionGranted(mContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
				mGpsLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if (PermissionUtil.isPermissionGranted(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)) {
				mNetworkLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			if (mNotMoving != 0) {
				return;
			}

			if (ESLog.on) {
				Log.i("SafeMoveAnalytics", "PhoneLocator mGetLocation getLastKnownLocation");
			}
			if (ESLog.on) {
				Log.i("SafeMoveAnalytics", "PhoneLocator mGetLocation requestLocationUpdates");
			}
			List<String> listProviders = mLocationManager.getAllProviders();
			for (String provider : listProviders) {
				if (provider.contentEquals(LocationManager.GPS_PROVIDER)) {
					// Gps and network use single updates, so each round needs a new post of
					// mGetLocation. Passive and fused updates stay registered until
					// removeAllUpdates.
					if (PermissionUtil.isPermissionGranted(mContext, Manifest.permission.ACCESS_FINE_LOCATION) && mUseGps) {
						mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER,
								mGpsLocationListener, mHandler.getLooper());
						if (ESLog.on) {
							Log.i(TAG, "Added GPS location updates");
						}
					}
				}
				else if (provider.contentEquals(LocationManager.NETWORK_PROVIDER)) {
					if (PermissionUtil.isPermissionGranted(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) && mUseNetwork) {
						mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER,
								mNetworkLocationListener, mHandler.getLooper());
						if (ESLog.on) {
							Log.i(TAG, "Added network location updates");
						}
					}
				}
				else if (provider.contentEquals(LocationManager.PASSIVE_PROVIDER)) {
					if (PermissionUtil.isPermissionGranted(mContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
						mLocationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
								mLocationInterval,
								mReportLocationChangeMeters, mPassiveLocationListener, mHandler.getLooper());
						if (ESLog.on) {
							Log.i(TAG, "Added passive location updates");
						}
					}
				}
			}

			// The request is rebuilt on every run so that changes made through reportInterval and
			// reportLocationChange take effect.
			if (mUseFused && mFusedLocationClient != null) {
				mLocationRequest = new LocationRequest.Builder(mLocationInterval)
					.setMinUpdateDistanceMeters(mReportLocationChangeMeters)
					.build();
				mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallBack,
						mHandler.getLooper()
				);
				if (ESLog.on) {
					Log.i(TAG, "Added fused location updates");
				}
			}
			// Every round arms the alarm, which posts mTimeout after mLocationTimeout ms of
			// wall-clock time. If the round finishes first, onLocationChanged cancels only the
			// mTimeout Runnable, so the alarm can still fire later.
			setTimeOutAlarm();
		}
	};

	/**
	* Stop waiting for the gps and network providers, report what has been
	* found so far and schedule the next request if analytics and location
	* are enabled.
	*/
	Runnable mTimeout = new Runnable() {
		@Override
		public void run() {
			if (ESLog.on) {
				Log.i(TAG, "PhoneLocator.mTimeout");
			}
			mLocationManager.removeUpdates(mGpsLocationListener);
			mLocationManager.removeUpdates(mNetworkLocationListener);
			mHandler.removeCallbacks(mUpdateHandledInfo);
			// removeCallbacks before post keeps at most one drain runnable pending. The same
			// pattern is used for mGetLocation and mTimeout elsewhere.
			mHandler.post(mUpdateHandledInfo);
			mHandler.removeCallbacks(mGetLocation);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			boolean analyticsOn = prefs.getBoolean("analytics_on", false);
			boolean useLocation = prefs.getBoolean("location_on", false);
			if (analyticsOn && useLocation) {
				mHandler.postDelayed(mGetLocation, mLocationInterval);
			}
		}
	};

	private LocationCallback mLocationCallBack = new LocationCallback() {
		@Override
		public void onLocationResult(LocationResult locationResult) {
			if (locationResult == null) {
				return;
			}
			for (Location location : locationResult.getLocations()) {
				onLocationChanged(location);
			}
		}
	};

	private Handler mHandler;
	/**
	 * Handles one queued location per run and reposts itself while entries remain. This spreads
	 * the work across Handler turns on the locator thread. updateHandledInfo also accepts the null
	 * that poll returns on an empty queue, and then just re-evaluates the stored fixes.
	 */
	private Runnable mUpdateHandledInfo = new Runnable() {
		@Override
		public void run() {
			updateHandledInfo(mLocationList.poll());
			if (!mLocationList.isEmpty()) {
				mHandler.post(mUpdateHandledInfo);
			}
		}
	};

	Location mPassiveLocation = null;
	/**
	 * mContext is overwritten on every call, so the latest caller's context is used by all later
	 * work. The constructor uses mContext for Play services, which means this assignment must
	 * happen before construction. This method is not synchronized.
	 */
	public static final PhoneLocator getInstance(Context context) {
		mContext = context;
		if (mInstance == null) {						// do we need to create the instance first?
			mInstance = new PhoneLocator(context);
			Log.i(TAG, "instance:" + mInstance);
		}								
				
		return mInstance;
	}
	
	/**
	* Define the minimum distance a change in position must be reported from the location provider to the application (in meters)
	*/
	public void reportLocationChange(float meters) {
		mReportLocationChangeMeters = meters;
	}
	
	/**
	* Define the minimum elapsed time between requesting position from GPS and network location providers (in ms)
	*/
	public void reportInterval(int milliseconds) {
		mLocationInterval = milliseconds;
	}

	/**
	* Sets the number of seconds when we give up waiting for a location from a location provider and stop listening for updates.
	*/
	public void setLocationTimeout(int seconds) {
		// The value is in seconds and is stored in ms. For example, 180 becomes 180000.
		mLocationTimeout = seconds * 1000;
	}

	/**
	* Get updates for the location. 
	*/
	public void requestUpdates(PhoneLocatorListener listener, Handler handler)
	{
		synchronized (this) {
			if (mHandlerMap.containsKey(listener))		// don't accept duplicates
				return;
			
			
			mHandlerMap.put(listener, handler);
		}
		
		if (ESLog.on) {
			Log.i("SafeMoveAnalytics", "PhoneLocator getLastKnownLocation");
		}

		if (PermissionUtil.isPermissionGranted(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)) {
			mNetworkLocation = mLocationManager.getLastKnownLocation(
					LocationManager.NETWORK_PROVIDER);
		}
		if (PermissionUtil.isPermissionGranted(mContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
			mGpsLocation = mLocationManager.getLastKnownLocation(
					LocationManager.GPS_PROVIDER);
		}

		Location latestLocation = getLocation();
		if (latestLocation != null)
			notifyCurrentLocation(latestLocation, listener);
		
	    mHandler.removeCallbacks(mGetLocation);
		mHandler.post(mGetLocation);							// trigger a location update			
	}
	
	/**
	* We no longer want updates on the location.
	*/
	public void removeUpdates(PhoneLocatorListener listener)
	{
		synchronized (this) {
			if (!mHandlerMap.containsKey(listener))				// we may already have removed this updater
				return;
			
			mHandlerMap.remove(listener);						// so remove him from our list
	
			if(mHandlerMap.size()==0) {							// no one interested now?
				if (ESLog.on) {
					Log.i("SafeMoveAnalytics", "PhoneLocator removeUpdates");
				}

				mHandler.removeCallbacks(mTimeout);
				mHandler.removeCallbacks(mGetLocation);
				removeAllUpdates();
				Log.i(TAG, "Removed location updates");
			}
		}
	}

	private void removeAllUpdates() {
			mLocationManager.removeUpdates(mGpsLocationListener);		
			mLocationManager.removeUpdates(mNetworkLocationListener);
			mLocationManager.removeUpdates(mPassiveLocationListener);

			if (mFusedLocationClient != null) {
				mFusedLocationClient.removeLocationUpdates(mLocationCallBack);
			}
	}
	
	/**
	* We have recieved a location from the request we made
	* Get the best location and notify the listeners of this being the new current location.
	*/
	public void onLocationChanged(Location location) {
		if (ESLog.on) {
			Log.i("SafeMoveAnalytics", "PhoneLocator onLocationChanged: " + location);
		}
		// The location is queued before allLocationsFound runs, so the new fix counts toward
		// completion. The queue is drained on mHandler's thread by mUpdateHandledInfo.
		mLocationList.add(location);

		removeUpdate(location);
		// With mUseFirst set, the first fix of any provider ends the round. The order below
		// matters: the pending timeout and request are cancelled first, then all listeners are
		// removed, then the next round is scheduled one interval later, and only then is the queue
		// reported.
		if (allLocationsFound() || mUseFirst) {
			mHandler.removeCallbacks(mTimeout);
			mHandler.removeCallbacks(mGetLocation);
			removeAllUpdates();
			mHandler.postDelayed(mGetLocation, mLocationInterval);
			mHandler.removeCallbacks(this.mUpdateHandledInfo);
			mHandler.post(this.mUpdateHandledInfo);
		}
	}

	private void removeUpdate(Location location) {
		if (location.getProvider().contentEquals(LocationManager.GPS_PROVIDER)) {
			mLocationManager.removeUpdates(mGpsLocationListener);
		}
		else if (location.getProvider().contentEquals(LocationManager.NETWORK_PROVIDER)) {
			mLocationManager.removeUpdates(mNetworkLocationListener);
		}
		else if (location.getProvider().contentEquals(FUSED_PROVIDER) && mFusedLocationClient != null) {
			Log.i(TAG, "removeUpdate:" + location.getProvider());
			mFusedLocationClient.removeLocationUpdates(mLocationCallBack);
		}
	}

	/**
	 * Decides whether the current request round is complete. Only locations still queued in
	 * mLocationList are counted, so it must run after the new location has been added and before
	 * the queue is drained. A disabled gps or network provider counts as found, so a disabled
	 * provider cannot hold the round open until the timeout. When fused is enabled and a client
	 * exists, the round is complete only once a fused fix is queued.
	 */
	private boolean allLocationsFound() {
		boolean gpsFound = false;
		boolean networkFound = false;
		boolean fusedFound = false;
		Iterator<Location> i = mLocationList.iterator();
		while(i.hasNext()) {
			Location location = i.next();
			if (location.getProvider().contentEquals(LocationManager.GPS_PROVIDER)) {
				gpsFound = true;
			}
			else if (location.getProvider().contentEquals(LocationManager.NETWORK_PROVIDER)) {
				networkFound = true;
			} else if (location.getProvider().contentEquals(FUSED_PROVIDER)) {
				fusedFound = true;
			}
		}

		boolean ret = false;
		if (mUseGps && (gpsFound || mGpsProviderDisabled)) {
			ret = true;
		}
		else if (mUseGps == false) {
			ret = true;
		}

		if (ret == false) {
			return ret;
		}

		if (mUseNetwork && (networkFound || mNetworkProviderDisabled)) {
			ret = true;
		}
		else if (mUseNetwork == false) {
			ret = true;
		}

		if (ret == false) {
			return ret;
		}

		if (mUseFused && mFusedLocationClient != null) {
			ret = fusedFound;
		}

		Log.i(TAG, "All locations found ret:" + ret);

		return ret;
	}

	/**
	* Check if received location is real or not
	*/
	private boolean checkIfRealLocation(Location location){
		if(location == null)
			return false;
		
		if (ESLog.on) {
			Log.i("SafeMoveAnalytics", "PhoneLocator checkIfRealLocation()");
		}
		
		if(!location.isFromMockProvider()){
			if (ESLog.on) Log.i("SafeMoveAnalytics", "Location is from a mock provider: " + location.isFromMockProvider() + " - trying to compare it...");
			if(mLatestMockLocation != null){
				if (ESLog.on) {
					Log.i("SafeMoveAnalytics", "Comparing with the latest mock location...");
				}
				
				float distance = location.distanceTo(mLatestMockLocation);
				if(distance < GlobalDefinitions.MOCK_LOCATION_DISTANCE_CRITERION){									//If the location is within 1 kilometer of the latest mock location - reject it
					if (ESLog.on) {
						Log.i("SafeMoveAnalytics", "Location is within 1000m of the latest mock location, rejecting it.");
					}
					return false;	
				}
				if (ESLog.on) {
					Log.i("SafeMoveAnalytics", "Location is more than 1000m of the latest mock location, accepting it.");
				}
			}
			else{
				if (ESLog.on) {
					Log.i("SafeMoveAnalytics", "No latest mock location to compare with, accepting this received location.");
				}
			}
		}
		else{
			if (ESLog.on) Log.i("SafeMoveAnalytics", "Location is from a mock provider: " + location.isFromMockProvider() + " - rejecting it.");
			mLatestMockLocation = location;
			return false;					
		}
						
		return true;
	}

	/**
	* Get the location of phone by comparing both the last
	* gps and network location (if they exists) and go with the one giving
	* the most accurate location making sure it is not a mock location.
	*/
	public Location getLocation() {
		if (PermissionUtil.isPermissionGranted(mContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
			mGpsLocation = mLocationManager.getLastKnownLocation(
					LocationManager.GPS_PROVIDER);
			mPassiveLocation = mLocationManager.getLastKnownLocation(
					LocationManager.PASSIVE_PROVIDER);
			if (mFusedLocationClient != null) {
				mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
					@Override
					public void onSuccess(Location location) {
						// Got last known location. In some rare situations this can be null.
						if (location != null) {
							mFusedLocation = location;
						}
					}
				});
			}
		}
		if (PermissionUtil.isPermissionGranted(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)) {
			mNetworkLocation = mLocationManager.getLastKnownLocation(
					LocationManager.NETWORK_PROVIDER);
		}
		Location location = getBestLocation(mGpsLocation, mNetworkLocation, mFusedLocation);
		if (location == null) {
			location = mPassiveLocation;
		}
		return location;
	}

	/**
	* Store the handled location and notify the listeners of the best location
	* when it has moved far enough from the latest reported one.
	*/
	private void updateHandledInfo(Location location) {
		if (location != null && location.getProvider() != null) {
			if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
				mGpsLocation = location;
			}
			else if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
				mNetworkLocation = location;
			}
			else if (location.getProvider().equals(FUSED_PROVIDER)) {
				mFusedLocation = location;
			}
		}
		Location bestLocation = getBestLocation(mGpsLocation, mNetworkLocation, mFusedLocation);
		if (bestLocation != null) {
			if (mLatestReportedLocation != null) {
				Log.i(TAG, "Location change in meters:" + bestLocation.distanceTo(mLatestReportedLocation));
			}
			if (mLatestReportedLocation == null
					|| bestLocation.distanceTo(mLatestReportedLocation)
					> mReportLocationChangeMeters) {
				mLatestReportedLocation = bestLocation;
				notifyCurrentLocation(bestLocation);
			}
		}
	}

	private void notifyCurrentLocation(Location location) {
		synchronized (this) {
			Log.i(TAG, "Notify location:" + location);
			Set<PhoneLocatorListener> listeners = mHandlerMap.keySet();
			Iterator<PhoneLocatorListener> iterator = listeners.iterator();
			while(iterator.hasNext()) {
				PhoneLocatorListener next = iterator.next();
				notifyCurrentLocation(location, next);
			}
		}
	}

	private void notifyCurrentLocation(final Location location,
									   final PhoneLocatorListener listener) {
		Handler handler = mHandlerMap.get(listener);
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					listener.currentLocation(location);
				}
			});
		}
	}

	/**
	 * Chooses among the three candidates in two stages. First, fused replaces network when network
	 * is null or when takeFirst prefers fused. Then gps competes with whatever is left. Whatever
	 * comes out must still pass checkIfRealLocation, so a mock winner makes the result null. It is
	 * not replaced by the other candidate.
	 */
	private Location getBestLocation(Location gps, Location network, Location fused) {
		Location ret = null;
		if (fused != null && (network == null || takeFirst(fused, network))) {
			network = fused;
		}
		if (gps != null && network != null) {
			// Gps wins only if it is both more accurate and preferred by takeFirst. If gps wins
			// but is a mock, network is kept. In the other branch a mock network is swapped for
			// gps, and the final check below may still reject that gps.
			if (gps.getAccuracy() < network.getAccuracy() && takeFirst(gps, network)) {
				if (checkIfRealLocation(gps))
					network = gps;
			}
			else {
				if (checkIfRealLocation(network) == false)
					network = gps;
			}							
		}
		else if (gps != null) {
			if (ESLog.on) {
				Log.i("SafeMoveAnalytics", "PhoneLocator gps location found");
			}
			network = gps;
		}
		else if (network != null) {
			if (ESLog.on) {
				Log.i("SafeMoveAnalytics", "PhoneLocator network location found");
			}
		}
		else
			network = null;
		
		if(checkIfRealLocation(network))
			ret = network;

		if (ESLog.on) {
			Log.i("SafeMoveAnalytics", "PhoneLocator ret:" + ret);
		}
		
		return ret;
	}

	/**
	 * Returns true when `one` is preferred over `two`. The rules are checked in order. First, if
	 * both fixes were taken after the device stopped moving, accuracy alone decides. Next, if
	 * their ages differ by more than mDiscardLocationTime seconds, the newer one wins. Otherwise
	 * the smaller accuracy radius wins. Equal accuracy always favours `two`.
	 */
	private boolean takeFirst(Location one, Location two) {
		boolean ret = true;
		long result = one.getElapsedRealtimeNanos() - two.getElapsedRealtimeNanos();
		if (mNotMoving != 0 && one.getElapsedRealtimeNanos() > mNotMoving
				&& two.getElapsedRealtimeNanos() > mNotMoving) {
			if (one.getAccuracy() < two.getAccuracy()) {
				ret = true;
			} else {
				ret = false;
			}
			Log.i(TAG, "takeFirst not moved loc:" + ret);
			return ret;
		} else if (Math.abs(result) > TimeUnit.SECONDS.toNanos(mDiscardLocationTime)) {
			if (result > 0) {
				ret = true;
			} else {
				ret = false;
			}
			Log.i(TAG, "takeFirst another is older than " + mDiscardLocationTime + " sec:" + ret);
			return ret;
		}
		if (one.getAccuracy() < two.getAccuracy()) {
			ret = true;
		} else {
			ret = false;
		}
		Log.i(TAG, "takeFirst accuracy:" + ret);
		return ret;
	}

	/**
	* Event listener for location providers being disabled.
	*/
	public void onProviderDisabled(String provider) {
		if (ESLog.on) {
			Log.i("SafeMoveAnalytics", "PhoneLocator onProviderDisabled:" + provider);
		}
		if(provider.contains(LocationManager.GPS_PROVIDER)) {
			mGpsLocation = null;
			mGpsProviderDisabled = true;
		}
		if(provider.contains(LocationManager.NETWORK_PROVIDER)) {
			mNetworkLocation = null;
			mNetworkProviderDisabled = true;
		}
	}

	/**
	* Event listener for location providers being enabled
	*/        
	public void onProviderEnabled(String provider) {
		if (ESLog.on) {
			Log.i("SafeMoveAnalytics", "PhoneLocator onProviderEnabled:" + provider);
		}
		if(provider.contains(LocationManager.GPS_PROVIDER)) {
			mGpsProviderDisabled = false;
		}
		if(provider.contains(LocationManager.NETWORK_PROVIDER)) {
			mNetworkProviderDisabled = false;
		}
	}

	/**
	* Event listener for location providers changing status
	*/
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (ESLog.on) {
			Log.i("SafeMoveAnalytics", "PhoneLocator onStatusChanged:" + provider + " status:" + status);
		}
	}       

	/**
	* Set and run updates on the listeners to get updates now.
	*/
	public void moving() {
		Log.i(TAG, "Moving, set listeners");
		mNotMoving = 0;
		mHandler.removeCallbacks(mGetLocation);
		mHandler.post(mGetLocation);
	}

	/**
	* Remove the gps and network listeners when the device is not moving
	*/
	public void notMoving() {
		Log.i(TAG, "Not moving, removing listeners");
		mNotMoving = SystemClock.elapsedRealtimeNanos();
		mLocationManager.removeUpdates(this.mGpsLocationListener);
		mLocationManager.removeUpdates(this.mNetworkLocationListener);
		mHandler.removeCallbacks(mGetLocation);
	}

	private void setTimeOutAlarm(){
		if (ESLog.on) {
			Log.d("SafeMoveAnalytics", "PhoneLocator.setTimeOutAlarm()");
		}

		// set alarm to signal timeout

		Intent intent = new Intent();
		intent.setAction(TIMEOUT_INTENT);
		// The package limits delivery to this app; an explicit component would reach only
		// manifest receivers, not the AlarmReceiver registered at runtime. FLAG_IMMUTABLE is
		// required for PendingIntents on Android 12 and later.
		intent.setPackage(mContext.getPackageName());
		PendingIntent locationTimeoutIntent =
				PendingIntent.getBroadcast(mContext, 0, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// The deadline is wall-clock ms. For example, with the 180 s default the deadline is now +
		// 180000.
		long timeAtTimeout = System.currentTimeMillis() + mLocationTimeout;


		Utils.setAlarm(mContext, timeAtTimeout, locationTimeoutIntent);

		if (ESLog.on) {
			Log.d("SafeMoveAnalytics", "Location request timeout set to "
					+ (mLocationTimeout / 1000) + "s");
		}
	}
	
	private class AlarmReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (ESLog.on) {
				Log.d("SafeMoveAnalytics", "PhoneLocator.AlarmReceiver.onReceive()");
			}

			mHandler.removeCallbacks(mTimeout);
			mHandler.post(mTimeout);
		}
	}
}
