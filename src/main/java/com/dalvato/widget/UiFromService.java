/*
 * Posts toast requests from any thread onto the main looper of the context given at construction,
 * so a service thread can show feedback without touching the UI itself.
 */
package com.dalvato.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows UI feedback asked by a service thread on the main thread.
 */
public class UiFromService {
    private final Handler mHandler;

    public UiFromService(Context a_Context) {
        mHandler = new Handler(a_Context.getMainLooper());
    }

    /**
     * Shows a toast from any thread.
     */
    public void makeText(final Context a_Context, final String a_Text, final int a_Duration) {
        // Posting defers the toast, so makeText returns before it shows and the captured arguments
        // are read later on the main thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(a_Context, a_Text, a_Duration).show();
            }
        });
    }
}
