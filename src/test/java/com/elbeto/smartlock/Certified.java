/*
 * Provides a test fixture: an AppHost whose radio carries one StandInLock, plus helpers that start
 * the main screen, answer its password dialog and pump the main looper until a condition holds.
 * connect starts the activity and types a code, and admin builds on connect with the admin code.
 * admin then waits until LockSettings reports pairing and five stored dynamic passwords. Tests
 * keep the main activity and controller set here, and must call close when done so the host is
 * released.
 */
package com.elbeto.smartlock;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.elbeto.smartlock.activity.CHYMainActivity;
import com.elbeto.smartlock.host.AppHost;
import com.elbeto.smartlock.stub.StandInLock;
import com.elbeto.smartlock.until.LockSettings;
import com.yuwentong.smartlock.neutral.R;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The app started against the stand-in lock "Front door", admin code 123456, and certified. */
public class Certified {
    public final AppHost host = new AppHost();
    /**
     * admin() types 123456; a test that changes the code on the lock must pass the new one to
     * connect instead.
     */
    public final StandInLock lock = new StandInLock("Front door", "123456");
    public ActivityController<CHYMainActivity> mainController;
    public CHYMainActivity main;

    public Certified() {
        // The lock goes on the radio in the constructor, before any startMain, so the first scan
        // can find it.
        host.radio.put(lock);
    }

    /** Starts the app and types the code into its password dialog. */
    public Certified connect(String code) {
        mainController = host.startMain();
        main = mainController.get();
        // Thirty seconds covers the scan and link setup before the dialog shows; failing here
        // stops the test before it types into nothing.
        assertTrue("asks for the code", host.runUntil(() -> host.dialogWith(R.id.checkPassword_text) != null, 30000));
        type(code);
        return this;
    }

    /** Types the code into the password dialog that is showing and confirms it. */
    public void type(String code) {
        Dialog dialog = host.dialogWith(R.id.checkPassword_text);
        ((TextView) dialog.findViewById(R.id.checkPassword_text)).setText(code);
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // The wait of up to two seconds is not asserted, so callers check pairing or a new dialog
        // themselves to learn whether the code was accepted.
        host.runUntil(() -> !dialog.isShowing(), 2000);
    }

    /** Connects with the admin code and waits until the parameters and dynamic passwords are read. */
    public Certified admin() {
        connect("123456");
        // Both must hold, so tests begin only once pairing and the full list of five passwords are
        // in LockSettings.
        assertTrue("certified", host.runUntil(() -> LockSettings.getInstance().isPaired()
                && LockSettings.getInstance().getPasswordList().size() == 5, 20000));
        return this;
    }

    /** Builds the screen the activity started, as Android would. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T next(Activity from) {
        ActivityController<? extends Activity> next = host.next(from);
        assertTrue("a screen was started", next != null);
        return (T) next.get();
    }

    public void runUntil(BooleanSupplier condition) {
        // This is a fixed 20-second budget with no message, so a timeout shows as a bare assertion
        // failure.
        assertTrue(host.runUntil(condition, 20000));
    }

    /** Runs the main looper one message at a time, in real time, calling each after every one. */
    public void stepUntil(BooleanSupplier done, Runnable each) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The deadline is 20 seconds of wall-clock time, checked before every step.
        long end = System.currentTimeMillis() + 20000;
        long last = System.currentTimeMillis();
        while (!done.getAsBoolean()) {
            assertTrue("in time", System.currentTimeMillis() < end);
            // When nothing is queued, the shadow clock moves forward by the real time since the
            // last idle step, so delayed messages come due at a real clock's pace. With work
            // queued, exactly one task runs.
            if (looper.isIdle()) {
                long now = System.currentTimeMillis();
                ShadowSystemClock.advanceBy(Duration.ofMillis(now - last));
                last = now;
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            } else {
                looper.runOneTask();
            }
            // each runs after every step, idle or not, so it can observe states that last only one
            // message.
            each.run();
        }
    }

    /** The title of the newest alert dialog that is showing, or null. */
    public static String alertTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // This is null when no alert was ever shown or the latest one is no longer showing;
        // String.valueOf turns a null title into the text "null".
        return dialog != null && dialog.isShowing()
                ? String.valueOf(shadowOf(dialog).getTitle()) : null;
    }

    public void close() {
        host.close();
    }
}
