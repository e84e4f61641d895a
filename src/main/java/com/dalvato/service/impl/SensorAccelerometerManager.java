/*
 * Listens to the device accelerometer and reports sudden changes along the x axis to a single
 * listener as low or high level events. open registers this object with the sensor service and
 * starts both event clocks; close unregisters it and drops the listener. setEventListener resets
 * the stored previous reading. Each sensor update compares the drop in x since the previous update
 * with the two limits, and each level is throttled separately so that it fires at most once per
 * its delay. getIntent builds a broadcast intent carrying a level value and reads no sensor state.
 */
package com.dalvato.service.impl;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * Accelerometer sensor support
 */
public class SensorAccelerometerManager implements SensorEventListener {
    /**
     * Debug property
     */
    private static final String TAG = "SensorAccelerometerManager - ";

    /**
     * Event properties
     */
    private static final int EVENT_DELAY = 2000;
    /**
     * Limits are in the accelerometer's units (m/s²) and are compared against the floored drop in
     * x between two updates.
     */
    private static final double ACCELERATION_LOW_LIMIT = 1.1;
    private static final double ACCELERATION_HIGH_LIMIT = 2.5;

    /**
     * Reference to application context
     */
    private final Context mContext;

    private SensorAccelerometerEventListener mSensorAccelerometerEventListener = null;

    /**
     * Acceleration level values
     */
    public static final int ACCELERATION_LEVEL_LOW = 0;
    /**
     * Level codes for the Level extra built by getIntent: 0 for low, 1 for high.
     */
    public static final int ACCELERATION_LEVEL_HIGH = ACCELERATION_LEVEL_LOW + 1;

    /**
     * Acceleration event definition
     */
    public static final String ACTION_ACCELEROMETER_LEVEL = "uk.co.ee.clonephone.service.impl.sensoraccelerometer.level";

    /**
     * Intent extra
     */
    public static final String INTENT_EXTRA_LEVEL = "Level";

    /**
     * Manager instance and limit value
     */
    private SensorManager mSensorManager = null;
    private double miLowLimit = ACCELERATION_LOW_LIMIT;
    private double miHighLimit = ACCELERATION_HIGH_LIMIT;
    /**
     * Minimum time in milliseconds between two events of the same level; the low and high levels
     * are timed independently.
     */
    private int miEventLowDelay = EVENT_DELAY;
    private int miEventHighDelay = EVENT_DELAY;

    /**
     * Previous acceleration values
     */
    private float mxValue = 0.0f;
    private float myValue = 0.0f;
    private float mzValue = 0.0f;

    /**
     * Measure diff between to event sent
     */
    private long mEventLowSentTime = 0;
    private long mEventHighSentTime = 0;

    /**
     * Sets the low acceleration limit; only positive values are accepted
     */
    public void setLimitLow(int a_iLimitLow) {
        if (AppConfig.VERBOSE) {
            Log.d("CLONEPHONE_SRV", TAG + "setLimitLow");
        }
        if (a_iLimitLow > 0) {
            // Only whole numbers can be set here. Nothing keeps the low limit below the high one.
            miLowLimit = a_iLimitLow;
        } else {
            if (AppConfig.VERBOSE) {
                Log.e("CLONEPHONE_SRV", TAG + "setLimitLow bad value");
            }
        }
    }

    /**
     * Sets the high acceleration limit; only positive values are accepted
     */
    public void setLimitHigh(int a_iLimitHigh) {
        if (AppConfig.VERBOSE) {
            Log.d("CLONEPHONE_SRV", TAG + "setLimitHigh");
        }

        if (a_iLimitHigh > 0) {
            miHighLimit = a_iLimitHigh;
        } else {
            if (AppConfig.VERBOSE) {
                Log.e("CLONEPHONE_SRV", TAG + "setLimitHigh bad value");
            }
        }
    }

    /**
     * Constructor
     * 
     * @param a_Context
     */
    public SensorAccelerometerManager(Context a_Context) {
        if (AppConfig.VERBOSE) {
            Log.d("CLONEPHONE_SRV", TAG + "constructor");
        }

        mContext = a_Context;
    }

    /**
     * Register sensor
     */
    public void open() {
        if (AppConfig.DEBUG) {
            Log.d("CLONEPHONE_SRV", TAG + "open");
        }
        // Both clocks start at open, so neither level can fire during the first EVENT_DELAY
        // milliseconds (2000 by default) after registering.
        mEventLowSentTime = System.currentTimeMillis();
        mEventHighSentTime = System.currentTimeMillis();

        if (mContext != null) {
            mSensorManager = (SensorManager) mContext
                    .getSystemService(Context.SENSOR_SERVICE);
            // Updates then arrive through onSensorChanged at the SENSOR_DELAY_UI rate.
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_UI);
        } else {
            Log.e("CLONEPHONE_SRV", TAG + "open mContext null");
        }
    }

    /**
     * Unregister sensor
     */
    public void close() {
        if (AppConfig.DEBUG) {
            Log.v("CLONEPHONE_SRV", TAG + "close");
        }
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        } else {
            Log.e("CLONEPHONE_SRV", TAG + "close mContext null");
        }
        // Clearing the listener here means a later open delivers nothing until setEventListener is
        // called again.
        setEventListener(null);
        mSensorManager = null;
    }

    /**
     * Only reported by manager
     */
    @Override
    public void onAccuracyChanged(Sensor a_Sensor, int a_iAccuracy) {
        // nothing to do
    }

    /**
     * Sensor event listener interface
     */
    public interface SensorAccelerometerEventListener {
        void sensorAccelerometerLevelLow();

        void sensorAccelerometerLevelHigh();
    }

    /**
     * Set sensor event listener
     * 
     * @param a_SensorAccelerometerEventListener
     */
    public void setEventListener(SensorAccelerometerEventListener a_SensorAccelerometerEventListener) {
        mSensorAccelerometerEventListener = a_SensorAccelerometerEventListener;
        if (a_SensorAccelerometerEventListener != null) {
            // A new listener starts from a zero baseline. The first update compares against x = 0,
            // so a reading of x = -3 gives a drop of 3 and can fire both levels at once if their
            // delays have passed.
            resetFlag();
        }
    }

    /**
     * Init value
     */
    public void resetFlag() {
        mxValue = 0.0f;
        myValue = 0.0f;
        mzValue = 0.0f;

    }

    /**
     * It is called when TYPE_ACCELEROMETER sensor values changes
     */
    @Override
    public void onSensorChanged(SensorEvent a_SensorEvent) {
        if (a_SensorEvent != null) {
            // Positive when x decreased since the last update. Because the value is floored, with
            // the default 1.1 the drop must reach 2 or more: a drop of 1.9 floors to 1 and is
            // ignored, while 2.4 floors to 2 and counts.
            float iDiff = mxValue - a_SensorEvent.values[0];
            // x variation above the low limit
            if (((Math.floor(iDiff) > miLowLimit))) {
                if (mSensorAccelerometerEventListener != null) {
                    if (AppConfig.DEBUG) {
                        Log.w("CLONEPHONE_SRV", TAG
                                + "onSensorChanged send sensorAccelerometerLevelLow");
                    }
                    // Elapsed milliseconds since the last low event. floor leaves this whole
                    // number unchanged and only turns it into a double.
                    double iDiffl = Math.floor(System.currentTimeMillis()
                            - mEventLowSentTime);
                    if (iDiffl > miEventLowDelay) {
                        if (AppConfig.DEBUG) {
                            Log.w("CLONEPHONE_SRV", TAG
                                    + "onSensorChanged send sensorAccelerometerLevelLow iDiff " + iDiffl);
                        }
                        // The clock is reset only when the event is sent, so sustained motion
                        // yields at most one low event per delay window.
                        mEventLowSentTime = System.currentTimeMillis();
                        mSensorAccelerometerEventListener.sensorAccelerometerLevelLow();
                    }
                }

            }

            // x variation above the high limit
            if (((Math.floor(iDiff) > miHighLimit))) {
                // The same drop can pass both limits; the low event is then sent before the high
                // one in this update. With the default 2.5, the floored drop must be 3 or more.
                if (mSensorAccelerometerEventListener != null) {
                    if (AppConfig.DEBUG) {
                        Log.w("CLONEPHONE_SRV", TAG
                                + "onSensorChanged send sensorAccelerometerLevelHigh");
                    }
                    double iDiffl = Math.floor(System.currentTimeMillis()
                            - mEventHighSentTime);
                    if (iDiffl > miEventHighDelay) {
                        if (AppConfig.DEBUG) {
                            Log.w("CLONEPHONE_SRV", TAG
                                    + "onSensorChanged send sensorAccelerometerLevelHigh iDiff "
                                    + iDiffl);
                        }
                        mEventHighSentTime = System.currentTimeMillis();
                        mSensorAccelerometerEventListener.sensorAccelerometerLevelHigh();
                    }
                }

            }

            // The new reading becomes the baseline for the next update whether or not an event
            // fired, so only the change between consecutive updates counts, not a slow accumulated
            // drift.
            mxValue = a_SensorEvent.values[0];
            myValue = a_SensorEvent.values[1];
            mzValue = a_SensorEvent.values[2];

        }

    }

    /**
     * Builds an ACTION_ACCELEROMETER_LEVEL intent whose Level extra carries the given value, such
     * as ACCELERATION_LEVEL_HIGH; it does not send it.
     */
    public Intent getIntent(int a_iLevel) {
        Intent oIntent = new Intent(ACTION_ACCELEROMETER_LEVEL);
        oIntent.putExtra(INTENT_EXTRA_LEVEL, a_iLevel);
        return oIntent;
    }

}
