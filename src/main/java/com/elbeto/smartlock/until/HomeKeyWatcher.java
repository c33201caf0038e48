/*
 * Relays home-key and recent-apps presses to one listener. startWatch registers a receiver for
 * close-system-dialogs broadcasts, the "reason" extra of each broadcast picks the callback, and
 * stopWatch unregisters the receiver. The receiver reads the listener field on every broadcast, so
 * the listener can be set or replaced before or after startWatch. stopWatch should follow a
 * matching startWatch, because Android throws when asked to unregister a receiver that is not
 * registered.
 */
package com.elbeto.smartlock.until;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener when the home key or the recent-apps key is pressed, from the system's
 * close-system-dialogs broadcast and the reason it carries.
 */
public class HomeKeyWatcher {

    public interface HomePressListener {
        void onHomePressed();

        void onHomeLongPressed();
    }

    private final Context context;
    private final IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    private HomePressListener listener;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra("reason");
            // A broadcast with no reason, or one that arrives before any listener is set, is
            // dropped. A reason other than the two below matches neither branch and is ignored.
            if (listener == null || reason == null) {
                return;
            }
            if (reason.equals("homekey")) {
                listener.onHomePressed();
            } else if (reason.equals("recentapps")) {
                listener.onHomeLongPressed();
            }
        }
    };

    public HomeKeyWatcher(Context context) {
        this.context = context;
    }

    public void setOnHomePressedListener(HomePressListener listener) {
        this.listener = listener;
    }

    public void startWatch() {
        context.registerReceiver(receiver, filter);
    }

    public void stopWatch() {
        context.unregisterReceiver(receiver);
    }
}
