/*
 * Lazily creates one Handler bound to the main looper; the synchronized getter stops two threads'
 * first calls from each creating their own.
 */
package com.elbeto.smartlock.until;

import android.os.Handler;
import android.os.Looper;

/**
 * The one handler on the main looper that code off the main thread posts to.
 */
public class AppHandlers {
    private static Handler handler;

    public static synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
