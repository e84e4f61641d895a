package com.dalvato.http;

import android.util.Log;

/**
 * Create a {@link BBasicTransportParams} for a given classname
 * By default it returns the {@link BBasicTransportParams}
 * You must create and then extends from {@link BBasicTransportParams}
 * and overriding the default methods to have your own implementation
 * When you want to use your own implementation you must call {@link BTransportParamsFactory#create(String aClassName)}
 * with the name of your class which extends from {@link BBasicTransportParams}
 * 
 */
public class BTransportParamsFactory {
    
    private final static String TAG = "BTransportParamsFactory - ";

    /**
     * Create a {@link BBasicTransportParams} instance
     * 
     * @param aClassName The name of class which extends from {@link BBasicTransportParams}
     * @return the new instance, or null if the class could not be instantiated
     */
    public static BBasicTransportParams create(String aClassName) {
        BBasicTransportParams instance = null;

        // A null or empty name falls back to the base class.
        if (aClassName != null && aClassName.length() > 0) {
            try {
                Class cls = Class.forName(aClassName);
                // The class needs an accessible no-argument constructor. A class that is not a
                // BBasicTransportParams throws ClassCastException, which is not caught here.
                instance = (BBasicTransportParams) cls.newInstance();
            } catch (IllegalAccessException e) {
                Log.e("CLONEPHONE" , TAG + "create() failed for " + aClassName, e);
            } catch (InstantiationException e) {
                Log.e("CLONEPHONE" , TAG + "create() failed for " + aClassName, e);
            } catch (ClassNotFoundException e) {
                Log.e("CLONEPHONE" , TAG + "create() failed for " + aClassName, e);
            }
        } else {
            instance = new BBasicTransportParams();
        }
        
        return instance;
    }

    /**
     * Create a {@link BBasicTransportParams} instance
     * @return the new instance
     */
    public static BBasicTransportParams create() {
        return create(null);
    }
}
