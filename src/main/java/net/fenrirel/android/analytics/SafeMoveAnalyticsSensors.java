/*
 * Gathers readings from several device sensors into analytics reports, and raises events from the
 * linear acceleration stream. start() looks up each sensor type and registers one listener for
 * every sensor the device has. Most sensors are dropped after their first reading. Proximity stays
 * registered when the config asks for per-change events, and linear acceleration always stays
 * registered. intervalReport() copies the stored readings into the caller's report and clears only
 * the peak acceleration. A power receiver stops listening during doze or power-save mode and
 * restarts it afterwards when the "analytics_on" preference is set, acting on the shared
 * getInstance() object.
 */
package net.fenrirel.android.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SafeMoveAnalyticsSensors implements SafeMoveAnalyticsReport {
	private static final String TAG = "AnalyticsSensors";
	private static final String ACCELERATOR_X = "acceleratorX";
	private static final String ACCELERATOR_Y = "acceleratorY";
	private static final String ACCELERATOR_Z = "acceleratorZ";

	private static SafeMoveAnalyticsSensors mInstance = null;
	/**
	 * The first call creates the shared instance. Later calls only swap in the new context,
	 * callback and config, so registered listeners and stored readings carry over. PowerReceiver
	 * always acts on this shared object, not on instances built directly with the constructor.
	 */
	public static final SafeMoveAnalyticsSensors getInstance(Context context, SafeMoveAnalyticsCallback callBack,
			RemoteConfigXmlParser config) {
		if(mInstance == null) {
			mInstance = new SafeMoveAnalyticsSensors(context, callBack, config);
		} else {
			mInstance.mContext = context;
			mInstance.mCallBack = callBack;
			mInstance.mConfig = config;
		}
		return mInstance;
	}

	private Context mContext = null;
	private SafeMoveAnalyticsCallback mCallBack = null;
	private RemoteConfigXmlParser mConfig = null;
	private PowerReceiver mPowerReceiver;

	/**
	 * Magnitude at or above which every linear acceleration sample triggers mCallBack.moving().
	 * Linear acceleration is in m/s², so this is 1 m/s².
	 */
	private double mMovingTrigger = 1.0;
	/**
	 * Reloaded from the "acceleration_trigger" config item on each start(). The default 0 lets
	 * every sample pass the magnitude test, so only the one-second gap in reportAcceleration
	 * limits events.
	 */
	private int mAccelerationTrigger = 0;
	/**
	 * Elapsed-realtime milliseconds of the last Acceleration event. Starting at 0 lets the first
	 * qualifying sample fire once the device has been up for more than a second.
	 */
	private long mAccelerationEventTimeStamp = 0;

	/**
	 * Each holds the latest reading of its sensor and stays null until one arrives. intervalReport
	 * does not clear them, so a reading repeats in every later report.
	 */
	private JSONObject mMagnetic= null;
	private JSONObject mTemperature = null;
	private JSONObject mHumidity = null;
	/**
	 * Peak acceleration sample since the last intervalReport. Its empty state counts as magnitude
	 * 0 in accJsonSum, so the first sample always replaces it.
	 */
	private JSONObject mAccelerator = new JSONObject();
	private JSONObject mProximity = null;
	private JSONObject mPressure = null;
	private JSONObject mLight = null;

	private Sensor mTempSensor = null;
	private Sensor mHumidSensor = null;
	private Sensor mAccSensor = null;
	private Sensor mProxSensor = null;
	private Sensor mPressSensor = null;
	private Sensor mLightSensor = null;
	private Sensor mMagnSensor = null;
	private SensorListener mListener = null;
	private SensorManager mSensorManager = null;

	/**
	 * The power receiver is registered here, before start() is ever called. On Android 13
	 * (TIRAMISU) and later, registerReceiver needs the export flag to be passed explicitly.
	 */
	public SafeMoveAnalyticsSensors(Context context, SafeMoveAnalyticsCallback callBack, RemoteConfigXmlParser config) {
		mContext = context;
		mCallBack = callBack;
		mConfig = config;
		mPowerReceiver = new PowerReceiver();
		IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        intentFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        	mContext.registerReceiver(mPowerReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
        	mContext.registerReceiver(mPowerReceiver, intentFilter);
        }
	}
	
	/**
	 * Overwrites x/y/z only when the new magnitude is strictly larger. The old magnitude is always
	 * read from mAccelerator, which is what the only caller passes. Example: stored (1,2,2) has
	 * magnitude 3, so (0,0,3.5) replaces it, while (3,0,0) at exactly 3 does not.
	 */
	private void setIfMoreAcc(JSONObject old, SensorEvent event) throws JSONException {
		double oldVector = accJsonSum(mAccelerator);
		double newVector = accSensorEventSum(event);
		if(newVector > oldVector) {
			old.put(ACCELERATOR_X, event.values[0]);
			old.put(ACCELERATOR_Y, event.values[1]);
			old.put(ACCELERATOR_Z, event.values[2]);
		}
	}

	/**
	 * Euclidean length of the three axes, e.g. (3,4,0) gives 5.
	 */
	private double accSensorEventSum(SensorEvent event) {
		double sum = 0;
		sum = (sum + (event.values[0] * event.values[0]) + (event.values[1] * event.values[1]) + (event.values[2] * event.values[2]));
		return Math.sqrt(sum);
	}

	/**
	 * Returns 0 for an empty object. If any axis key is missing, getDouble throws before sum is
	 * reassigned, so the result is also 0.
	 */
	private double accJsonSum(JSONObject sensor) {
		double sum = 0;
		if(sensor.length() > 0) {
			try {
				sum = ((sensor.getDouble(ACCELERATOR_X) * sensor.getDouble(ACCELERATOR_X)) + 
						(sensor.getDouble(ACCELERATOR_Y) * sensor.getDouble(ACCELERATOR_Y)) + 
						(sensor.getDouble(ACCELERATOR_Z) * sensor.getDouble(ACCELERATOR_Z)));
					sum = Math.sqrt(sum);
			} catch (JSONException e) {
				Log.e(TAG, "JSONException at accJsonSum(): ", e);
			}
		}
		return sum;
	}

	/**
	 * Resetting after the copy makes each report carry the peak of its own interval only.
	 */
	@Override
	public void intervalReport(JSONObject report) {
		getSensorData(report);
		mAccelerator = new JSONObject();
	}

	@Override
	public void moving() {
	}

	@Override
	public void start() {
		if(ESLog.on) Log.d(TAG, "SafeMoveAnalyticsSensors.start()");
		// Register only if not already listening
		if(mListener == null) {
			mListener = new SensorListener();

            // getDefaultSensor gives null for sensor types the device lacks. registerSensors and
            // stop skip those nulls.
            mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
			mTempSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
			mHumidSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
			mAccSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
			mProxSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			mPressSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
			mLightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
			mMagnSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			
			registerSensors();

			mAccelerationTrigger = mConfig.itemInt("acceleration_trigger", 0);
        }
	}

	@Override
	public void stop() {
		if(ESLog.on) Log.d(TAG, "SafeMoveAnalyticsSensors.stop()");
        // Clearing mListener lets the next start() build a new listener and re-register every
        // sensor, so the one-shot readings are taken again after each restart.
        if(mListener != null) {
        	mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);

        	if(mLightSensor != null)
        		mSensorManager.unregisterListener(mListener, mLightSensor);
        	if(mProxSensor != null)
        		mSensorManager.unregisterListener(mListener, mProxSensor);
        	if(mAccSensor != null)
        		mSensorManager.unregisterListener(mListener, mAccSensor);
        	if(mHumidSensor != null)
        		mSensorManager.unregisterListener(mListener, mHumidSensor);
        	if(mMagnSensor != null)
        		mSensorManager.unregisterListener(mListener, mMagnSensor);
        	if(mPressSensor != null)
        		mSensorManager.unregisterListener(mListener, mPressSensor);
        	if(mTempSensor != null)
        		mSensorManager.unregisterListener(mListener, mTempSensor);

        	mListener = null;
        }
	}

	/**
	 * Depends on start() having set mListener and mSensorManager first.
	 */
	private void registerSensors() {
		if(mTempSensor != null) {
			mSensorManager.registerListener(mListener, mTempSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		if(mHumidSensor != null) {
			mSensorManager.registerListener(mListener, mHumidSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		if(mAccSensor != null) {
			mSensorManager.registerListener(mListener, mAccSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		if(mProxSensor != null) {
			mSensorManager.registerListener(mListener, mProxSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		if(mPressSensor != null) {
			mSensorManager.registerListener(mListener, mPressSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		if(mLightSensor != null) {
			mSensorManager.registerListener(mListener, mLightSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		if(mMagnSensor != null) {
			mSensorManager.registerListener(mListener, mMagnSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	/**
	 * Later sources overwrite earlier ones and any existing report entries with the same key.
	 */
	private void getSensorData(JSONObject report) {
		if(mMagnetic != null) {
			copyJson(mMagnetic, report);
		}
		if(mTemperature != null) {
			copyJson(mTemperature, report);
		}
		if(mHumidity != null) {
			copyJson(mHumidity, report);
		}
		if(mAccelerator != null) {
			copyJson(mAccelerator, report);
		}
		if(mProximity != null) {
			copyJson(mProximity, report);
		}
		if(mPressure != null) {
			copyJson(mPressure, report);
		}
		if(mLight != null) {
			copyJson(mLight, report);
		}
	}

	private static void copyJson(JSONObject source, JSONObject dest) {
		Iterator<String> keys = source.keys();
		while( keys.hasNext() ) {
		    String key = keys.next();
		    if(!key.contentEquals("@timestamp")) {
				try {
					dest.put(key, source.get(key));
				} catch (JSONException e) {
					Log.e(TAG, "JSONException at copyJson(): ", e);
				}
		    }
		}
	}

	class SensorListener implements SensorEventListener {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			try {
				switch(event.sensor.getType()) {
				// One-shot pattern: store a fresh object, then unregister only the sensor that
				// delivered this event.
				case Sensor.TYPE_MAGNETIC_FIELD: {
					mMagnetic = new JSONObject();
					mMagnetic.put("magneticX", event.values[0]);
					mMagnetic.put("magneticY", event.values[1]);
					mMagnetic.put("magneticZ", event.values[2]);
					
					mSensorManager.unregisterListener(mListener, event.sensor);
					break;
				}
				case Sensor.TYPE_AMBIENT_TEMPERATURE: {
					mTemperature = new JSONObject();
					mTemperature.put("temperature", event.values[0]);
					
					mSensorManager.unregisterListener(mListener, event.sensor);
					break;
				}
				case Sensor.TYPE_RELATIVE_HUMIDITY: {
					mHumidity = new JSONObject();
					mHumidity.put("humidity", event.values[0]);
					
					mSensorManager.unregisterListener(mListener, event.sensor);
					break;
				}
				// Stays registered, so every sample can raise the peak and may fire events.
				case Sensor.TYPE_LINEAR_ACCELERATION: {
					setIfMoreAcc(mAccelerator, event);

					reportAcceleration(event);
					break;
				}
				case Sensor.TYPE_PROXIMITY: {
					mProximity = new JSONObject();
					mProximity.put("proximity", event.values[0]);

					// The config is read on every event. While "report_event_proximity" is
					// positive, each change is sent as an event and the sensor stays registered.
					// Otherwise it behaves like the other one-shot sensors.
					if(mConfig.itemInt("report_event_proximity") > 0) {
						mCallBack.event("proximity", mProximity, "report_event_proximity");
					} else {
						mSensorManager.unregisterListener(mListener, event.sensor);
					}
					break;
				}
				case Sensor.TYPE_PRESSURE: {
					mPressure = new JSONObject();
					mPressure.put("pressure", event.values[0]);
					
					mSensorManager.unregisterListener(mListener, event.sensor);
					break;
				}
				case Sensor.TYPE_LIGHT: {
					mLight = new JSONObject();
					mLight.put("light", event.values[0]);
					
					mSensorManager.unregisterListener(mListener, event.sensor);
					break;
				}
				}
			} catch (JSONException e) {
				Log.e(TAG, "JSONException at SensorListener.onSensorChanged: ", e);
			}
		}
	}

	/**
	 * The two checks are independent. An Acceleration event needs magnitude >=
	 * mAccelerationTrigger and more than 1000 ms since the last one. With trigger 5, samples of 6
	 * at 10000 ms and 7 at 10500 ms give one event, and 6.5 at 11200 ms gives another. moving()
	 * has no rate limit and fires for every sample at or above mMovingTrigger.
	 */
	private void reportAcceleration(SensorEvent event) {
		double amount = accSensorEventSum(event);
		if((amount >= mAccelerationTrigger) && (TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos()) - mAccelerationEventTimeStamp) > 1000) {
			mAccelerationEventTimeStamp = TimeUnit.NANOSECONDS.toMillis(SystemClock.elapsedRealtimeNanos());
			if(ESLog.on) Log.i(TAG, "accelerator_amount [" + amount + "]");

			JSONObject accelerator = new JSONObject();
			try {
				accelerator.put(ACCELERATOR_X, event.values[0]);
				accelerator.put(ACCELERATOR_Y, event.values[1]);
				accelerator.put(ACCELERATOR_Z, event.values[2]);
			} catch (JSONException e) {
				Log.e(TAG, "JSONException at reportAcceleration(): ", e);
			}
			mCallBack.event("Acceleration", accelerator, "report_acceleration_high");
		}
		if(amount >= mMovingTrigger) {
			mCallBack.moving();
		}
	}

	private class PowerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Both states are queried from PowerManager rather than read from the intent, so
			// either broadcast action re-evaluates both.
			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			final boolean powerSave = pm.isPowerSaveMode();
			final boolean dozing = pm.isDeviceIdleMode();

			if(ESLog.on) {
				Log.d(TAG, "Device idle mode or power safe mode changed, intent action = " + intent.getAction() + " isDeviceIdleMode = " + dozing + " isPowerSaveMode = " + powerSave);
			}
			if (dozing || powerSave) {
				if(mInstance != null) {
					if(ESLog.on) Log.d(TAG, "We are in idle or power saving mode, stop listening to sensors...");
					mInstance.stop();
				}
			} else {
				// start() only runs when "analytics_on" is true, which defaults to false. start()
				// does nothing if already listening.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				boolean analyticsOn = prefs.getBoolean("analytics_on", false);
				if(mInstance != null && analyticsOn) {
					if(ESLog.on) Log.d(TAG, "We are not in idle or power saving mode anymore, start listening to sensors...");
					mInstance.start();
				}
			}
		}
    }
}
