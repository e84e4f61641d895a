/*
 * Wraps an Intent whose action is set at construction and fills its extras through typed
 * setSyncParameter overloads. Each overload returns this, so calls can be chained. Code in this
 * package builds one, adds keys such as synccmd and databases, and passes it to
 * SyncCoreServices.startSync. Java picks the overload from the static type of the value, so an int
 * literal becomes an int extra and an int[] stays an int array.
 */
package com.dalvato.service.sync;

import android.content.Intent;

public class SyncIntent
{
    /**
     * Non-null after construction; the setters still check it and do nothing when it is null.
     */
    protected Intent mIntent;

    /**
     * Constructor
     *
     * @param a_SyncAction String
     */
    protected SyncIntent(String a_SyncAction)
    {
        // Being protected, only this package and subclasses can create one.
        mIntent = new Intent(a_SyncAction);
    }

    /** Methods for inserting parameters **/
    /**
     * Add a boolean parameter for the sync
     *
     * @param a_Key Key for the parameter
     * @param a_bValue Value in boolean
     */
    public SyncIntent setSyncParameter(String a_Key, boolean a_bValue)
    {
        if(mIntent!=null)
            mIntent.putExtra(a_Key, a_bValue);
        // Returning this enables chaining; writing an existing key again replaces its value,
        // because Intent extras are keyed by name.
        return this;
    }

    /**
     * Add a byte parameter for the sync
     *
     * @param a_Key Key for the parameter
     * @param a_bValue Value in byte
     */
    public SyncIntent setSyncParameter(String a_Key, byte a_bValue)
    {
        if(mIntent!=null)
            mIntent.putExtra(a_Key, a_bValue);
        return this;
    }

    /**
     * Add a char parameter for the sync
     *
     * @param a_Key Key for the parameter
     * @param a_bValue Value in char
     */
    public SyncIntent setSyncParameter(String a_Key, char a_bValue)
    {
        if(mIntent!=null)
            mIntent.putExtra(a_Key, a_bValue);
        return this;
    }

    /**
     * Add a short parameter for the sync
     *
     * @param a_Key Key for the parameter
     * @param a_bValue Value in short
     */
    public SyncIntent setSyncParameter(String a_Key, short a_bValue)
    {
        if(mIntent!=null)
            mIntent.putExtra(a_Key, a_bValue);
        return this;
    }

    /**
     * Add an integer parameter for the sync
     *
     * @param a_Key Key for the parameter
     * @param a_iValue Value in integer
     */
    public SyncIntent setSyncParameter(String a_Key, int a_iValue)
    {
        if(mIntent!=null)
            mIntent.putExtra(a_Key, a_iValue);
        return this;
    }

    /**
     * Add an integer array parameter for the sync
     *
     * @param a_Key Key for the parameter
     * @param a_iValue Value in integer
     */
    public SyncIntent setSyncParameter(String a_Key, int[] a_iValue)
    {
        // An int[] is not an Object[], so int arrays always land in this overload.
        if(mIntent!=null)
            mIntent.putExtra(a_Key, a_iValue);
        return this;
    }

    /**
     * Add a long parameter for the sync
     *
     * @param a_Key Key for the parameter
     * @param a_iValue Value in long
     */
    public SyncIntent setSyncParameter(String a_Key, long a_iValue)
    {
        if(mIntent!=null)
            mIntent.putExtra(a_Key, a_iValue);
        return this;
    }

    /**
     * Add an float parameter for the sync
     *
     * @param a_Key Key for the parameter
     * @param a_iValue Value in float
     */
    public SyncIntent setSyncParameter(String a_Key, float a_iValue)
    {
        if(mIntent!=null)
            mIntent.putExtra(a_Key, a_iValue);
        return this;
    }

    /**
     * Add a double parameter for the sync
     *
     * @param a_Key Key for the parameter
     * @param a_iValue Value in double
     */
    public SyncIntent setSyncParameter(String a_Key, double a_iValue)
    {
        if(mIntent!=null)
            mIntent.putExtra(a_Key, a_iValue);
        return this;
    }

    /**
     * Add a string parameter for the sync
     *
     * @param a_Key Key for the parameter
     * @param a_bValue Value in string
     */
    public SyncIntent setSyncParameter(String a_Key, String a_bValue)
    {
        if(mIntent!=null)
            mIntent.putExtra(a_Key, a_bValue);
        return this;
    }

    /**
     * Add an object array parameter for the sync
     *
     * @param a_Key Key for the parameter
     * @param a_bValue Value in object array
     */
    public SyncIntent setSyncParameter(String a_Key, Object[] a_bValue)
    {
        if (mIntent != null)
            mIntent.putExtra(a_Key, a_bValue);
        return this;
    }

    /**
     * Add a long array parameter for the sync
     *
     * @param a_Key Key for the parameter
     * @param a_Value Value in long
     */
    public SyncIntent setSyncParameter(String a_Key, long[] a_Value)
    {
        if(mIntent!=null)
            mIntent.putExtra(a_Key, a_Value);
        return this;
    }

    /**
     * Set action
     *
     * @param a_SyncAction String
     */
    public void setAction(String a_SyncAction)
    {
        // Unlike the setters it returns nothing, so it cannot be chained; extras already added are
        // kept.
        if (mIntent != null)
            mIntent.setAction(a_SyncAction);
    }


}
