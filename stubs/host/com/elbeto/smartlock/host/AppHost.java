/*
 * Stand-in for Android as the app's host under Robolectric: it does the host's part and no more.
 * It starts the app from its manifest's launcher, builds HYBluetoothManager and hands its binder
 * to every bindService, gives window focus, builds the next screen from the intent a screen starts,
 * destroys a screen that finished, runs the main looper in real time while the app's
 * HandlerThreads and Timers run on their own, and ends the app's process state when closed. Its LockRadio holds the stand-in locks in range.
 */
package com.elbeto.smartlock.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elbeto.smartlock.activity.CHYMainActivity;
import com.elbeto.smartlock.stub.LockRadio;
import com.elbeto.smartlock.until.AppHandlers;
import com.elbeto.smartlock.until.HYBluetoothManager;
import com.elbeto.smartlock.until.LockSettings;
import com.elbeto.smartlock.until.PacketUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final LockRadio radio;
    public final ServiceController<HYBluetoothManager> service;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    public AppHost() {
        freshProcess();
        radio = new LockRadio(app.getSystemService(BluetoothManager.class).getAdapter());
        // Location permissions are granted and GPS is turned on before the app starts, where
        // Android leaves both to the user and the device settings.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        service = Robolectric.buildService(HYBluetoothManager.class).create();
        // onBind is called once, with null, and that one binder answers every bindService for
        // HYBluetoothManager, unlike Android, which passes the binding Intent to onBind.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, HYBluetoothManager.class), service.get().onBind(null));
    }

    /** Starts the launcher activity the manifest names, as Android does when the app is opened. */
    @SuppressWarnings("unchecked")
    public ActivityController<CHYMainActivity> startMain() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return (ActivityController<CHYMainActivity>) start(launch);
    }

    /** Builds the screen the activity asked Android to start, from the intent it gave. */
    public ActivityController<? extends Activity> next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    public ActivityController<? extends Activity> start(Intent intent) {
        try {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            screens.add(controller);
            controller.windowFocusChanged(true);
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper in real time until the condition holds; false when the time ran out. */
    public boolean runUntil(BooleanSupplier condition, long millis) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + millis;
        long last = System.currentTimeMillis();
        while (true) {
            long now = System.currentTimeMillis();
            // The main looper moves on only inside runUntil, by the wall time that passed since
            // the last turn; between calls posted messages wait, unlike Android, whose main thread
            // runs all the time.
            main.idleFor(Duration.ofMillis(now - last));
            last = now;
            destroyFinished();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (now > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    public void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** A screen that finished is destroyed, as Android does once it is off the screen. */
    private void destroyFinished() {
        for (ActivityController<?> screen : screens) {
            if (screen.get().isFinishing() && !screen.get().isDestroyed()) {
                // Finished screens are destroyed only at these polls inside runUntil, not as soon
                // as Android would.
                screen.pause().stop().destroy();
            }
        }
    }

    /** The showing dialog that holds the view, or null. */
    public Dialog dialogWith(int viewId) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) {
                return dialog;
            }
        }
        return null;
    }

    /** Ends the app's process: its screens and service go, and their threads and timers stop. */
    public void close() {
        // Only Timers and HandlerThread loopers held in fields of the screens and the service are
        // stopped; Android ends every thread when the process dies.
        for (ActivityController<?> screen : screens) {
            end(screen.get());
        }
        end(service.get());
    }

    private static void end(Object part) {
        for (Class<?> type = part.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                try {
                    field.setAccessible(true);
                    Object value = field.get(part);
                    if (value instanceof Timer) {
                        ((Timer) value).cancel();
                    } else if (value instanceof Handler
                            && ((Handler) value).getLooper().getThread() instanceof HandlerThread) {
                        ((Handler) value).getLooper().quit();
                    }
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // a field the platform keeps to itself holds nothing of the app's
                }
            }
        }
    }

    /** A new process starts with the app's static state as its classes are loaded anew. */
    private static void freshProcess() {
        // Only these static fields are reset, and PacketUtils and AppHandlers fields become null
        // rather than their initial values, unlike a new process, where every class runs its
        // static initializers again.
        try {
            Field instance = LockSettings.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, new LockSettings());
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
            for (Class<?> type : new Class<?>[]{PacketUtils.class, AppHandlers.class}) {
                for (Field field : type.getDeclaredFields()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
