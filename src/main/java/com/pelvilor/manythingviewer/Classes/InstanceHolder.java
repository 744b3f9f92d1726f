/*
 * Holds a private static instance slot that clearInstance resets to null.
 */
package com.pelvilor.manythingviewer.Classes;

public class InstanceHolder
{
    private static InstanceHolder instance = null;
    private static final String TAG = InstanceHolder.class.getSimpleName();

    public static void clearInstance()
    {
        if(instance != null)
        {
            instance = null;
        }
    }
}
