/*
 * Exercises the More menu and the screens it and the main screen's buttons open, each test
 * starting from a Certified app, usually as admin. Screens are reached in two ways. openMore and
 * app.next build whatever activity the previous one started. start builds one straight from an
 * intent and skips the menu. More rows are addressed by item id, and position maps that id to a
 * list position, so tests hold when some rows are hidden. assertAlert demands a new AlertDialog
 * with the expected title and dismisses it, so the next check starts clean.
 */
package com.elbeto.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.SwitchCompat;

import com.elbeto.smartlock.activity.CHYAboutActivity;
import com.elbeto.smartlock.activity.CHYChangeNameActivity;
import com.elbeto.smartlock.activity.CHYChangePasswordActivity;
import com.elbeto.smartlock.activity.CHYDynamicPasswordActivity;
import com.elbeto.smartlock.activity.CHYIDCardActivity;
import com.elbeto.smartlock.activity.CHYMainActivity;
import com.elbeto.smartlock.activity.CHYMoreActivity;
import com.elbeto.smartlock.activity.CHYPasswordActivity;
import com.elbeto.smartlock.activity.CHYRegisterActivity;
import com.elbeto.smartlock.activity.CHYTypeActivity;
import com.elbeto.smartlock.activity.CHYUnlockrecordActivity;
import com.elbeto.smartlock.c.NamedItem;
import com.elbeto.smartlock.until.AppHandlers;
import com.elbeto.smartlock.until.HYBluetoothManager;
import com.elbeto.smartlock.until.LockSettings;
import com.yuwentong.smartlock.neutral.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;


/** The More menu and the screens it and the main screen's buttons open, against the stand-in lock. */
@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {
    private final Certified app = new Certified();
    /**
     * This is the singleton the app writes to, read directly to see what each screen stored.
     */
    private final LockSettings settings = LockSettings.getInstance();

    @After
    public void end() {
        app.close();
    }

    // 1. The More list and its rows

    @Test
    public void moreListsTheAdminItemsAndEachRowOpensItsScreen() {
        app.admin();
        CHYMoreActivity more = openMore();
        String[] all = more.getResources().getStringArray(R.array.more_list);
        // An admin sees only items 2, 5, 6, 10 and 12 of the array, in that order.
        assertEquals(List.of(all[2], all[5], all[6], all[10], all[12]), rowTitles(more));

        // Items 2, 5 and 6 start their screens; item 10 only asks for confirmation with an alert
        // and starts nothing.
        tap(more, 2);
        assertStarted(more, CHYChangePasswordActivity.class);
        tap(more, 5);
        assertStarted(more, CHYPasswordActivity.class);
        tap(more, 6);
        assertStarted(more, CHYIDCardActivity.class);
        tap(more, 10);
        assertEquals(more.getString(R.string.more_reset_lock_alert_title), Certified.alertTitle());
        assertNull(shadowOf(more).getNextStartedActivity());
    }

    @Test
    public void passwordAndIdCardRowsAlertWhenTheLockHasNone() {
        // With these lock parameters, rows 5 and 6 answer with alerts instead of starting screens.
        app.lock.setParameters(3, 0, true, false, false);
        app.admin();
        CHYMoreActivity more = openMore();

        tap(more, 5);
        assertEquals(more.getString(R.string.more_no_password), Certified.alertTitle());
        tap(more, 6);
        assertEquals(more.getString(R.string.more_no_idcard), Certified.alertTitle());
        assertNull(shadowOf(more).getNextStartedActivity());
    }

    @Test
    public void moreAndTheAdminCodeAndRenameScreensEndTheirWorkerThreadsWhenClosed() {
        app.admin();
        CHYMoreActivity more = openMore();
        tap(more, 2);
        CHYChangePasswordActivity code = app.next(more);
        // The rename screen is started directly, so all three worker threads are alive at once,
        // each found by its thread name.
        CHYChangeNameActivity rename = start(CHYChangeNameActivity.class);
        String[] workers = {"MoreHandlerThread", "ChangePasswordHandlerThread", "ChangeNameHandlerThread"};
        for (String worker : workers) {
            assertTrue(worker, threadAlive(worker));
        }

        // Screens close in the reverse order of opening. Once all three are destroyed, each worker
        // thread must end within five seconds.
        rename.backAction(null);
        code.backAction(null);
        more.backAction(null);
        app.runUntil(() -> more.isDestroyed() && code.isDestroyed() && rename.isDestroyed());
        for (String worker : workers) {
            assertTrue(worker + " ended", app.host.runUntil(() -> !threadAlive(worker), 5000));
        }
    }

    // 2. Change admin code

    @Test
    public void changeAdminCodeSendsItAndSavesTheNewIdKey() {
        app.admin();
        // The old key is kept to show the ID key changes once the new code is accepted.
        byte[] oldKey = settings.getIdKey(null);
        CHYMoreActivity more = openMore();
        tap(more, 2);
        CHYChangePasswordActivity screen = app.next(more);
        EditText code = screen.findViewById(R.id.newPassword_text);
        EditText confirm = screen.findViewById(R.id.confirmPassword_text);
        Runnable save = () -> screen.saveAction(null);

        // Each bad entry must raise its own alert and leave the lock's code unchanged: empty
        // fields, then a mismatch, then five digits where six are needed.
        assertAlert(screen, R.string.changePassword_newPasswordAndConfirmPassword_empty, save);
        code.setText("654321");
        confirm.setText("654320");
        assertAlert(screen, R.string.changePassword_newPassword_not_equal_confirmPassword, save);
        code.setText("65432");
        confirm.setText("65432");
        assertAlert(screen, R.string.changePassword_newPassword_must_be_6, save);
        assertEquals("123456", app.lock.getAdminCode());

        code.setText("654321");
        confirm.setText("654321");
        // With matching six-digit codes, the screen finishes with a toast, the lock holds the new
        // code and LockSettings a different ID key.
        screen.saveAction(null);
        app.runUntil(screen::isFinishing);
        assertEquals(screen.getString(R.string.changePassword_changePassword_success), ShadowToast.getTextOfLatestToast());
        assertEquals("654321", app.lock.getAdminCode());
        assertFalse(Arrays.equals(oldKey, settings.getIdKey(null)));
        // The saved key is the one the lock issued for the new code: a new connection certifies with it.
        app.host.radio.drop(app.lock);
        app.runUntil(() -> !settings.isPaired());
        app.main.lockAction(app.main.findViewById(R.id.lockButton));
        app.runUntil(settings::isPaired);
        // No password dialog means the reconnection certified with the saved key alone.
        assertNull(app.host.dialogWith(R.id.checkPassword_text));
    }

    @Test
    public void changeAdminCodeBeforeTheServiceBindsSaysNotConnected() {
        app.admin();
        // declareComponentUnbindable makes binding to HYBluetoothManager fail, so the screen never
        // gets the service. Save must then report not connected and leave the lock's code as it
        // was.
        shadowOf(app.host.app).declareComponentUnbindable(new ComponentName(app.host.app, HYBluetoothManager.class));
        CHYChangePasswordActivity screen = start(CHYChangePasswordActivity.class);
        ((EditText) screen.findViewById(R.id.newPassword_text)).setText("654321");
        ((EditText) screen.findViewById(R.id.confirmPassword_text)).setText("654321");
        assertAlert(screen, R.string.more_noConnected, () -> screen.saveAction(null));
        assertEquals("123456", app.lock.getAdminCode());
    }

    // 3. Rename the lock

    @Test
    public void renameShowsTheNameSendsTheNewOneAndTheMainScreenShowsIt() {
        app.admin();
        CHYChangeNameActivity screen = start(CHYChangeNameActivity.class);
        EditText name = screen.findViewById(R.id.bluetoothName_text);
        // The screen fills in the current name once it is read, so the test waits for it before
        // editing.
        app.runUntil(() -> "Front door".equals(name.getText().toString()));
        Runnable save = () -> screen.saveAction(null);

        // A name of a single space is rejected as empty.
        name.setText(" ");
        assertAlert(screen, R.string.changeName_nameText_empty, save);
        // Front door 12 has 13 characters and is rejected as too long. Front door has ten, passes
        // the length check and fails only as unchanged.
        name.setText("Front door 12");
        assertAlert(screen, R.string.changeName_nameText_isLong, save);
        name.setText("Front door");
        assertAlert(screen, R.string.changeName_oldPassword_equal_newPassword, save);

        name.setText("Back door");
        screen.saveAction(null);
        // A valid new name makes save ask for confirmation, with the name formatted into the
        // message; the negative button confirms.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.format(screen.getString(R.string.changeName_confirmPassword_alert_title), "Back door"),
                String.valueOf(shadowOf(ask).getMessage()));
        ask.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        app.runUntil(screen::isFinishing);
        assertEquals(screen.getString(R.string.changeName_changeName_success), ShadowToast.getTextOfLatestToast());
        assertEquals("Back door", app.lock.getName());
        // The main screen picks up the new name too.
        TextView shown = app.main.findViewById(R.id.nameText);
        app.runUntil(() -> "Back door".equals(shown.getText().toString()));
    }

    @Test
    public void renameAfterTheLinkIsLostSaysSoInsteadOfSending() {
        app.admin();
        CHYChangeNameActivity screen = start(CHYChangeNameActivity.class);
        EditText name = screen.findViewById(R.id.bluetoothName_text);
        app.runUntil(() -> "Front door".equals(name.getText().toString()));
        HYBluetoothManager.LocalBinder binder = (HYBluetoothManager.LocalBinder) app.host.service.get().onBind(null);
        app.host.radio.drop(app.lock);
        // The test waits until the service has let go of the link, so save meets a missing GATT
        // rather than a link still closing.
        app.runUntil(() -> binder.getGatt() == null);

        name.setText("Back door");
        assertAlert(screen, R.string.more_noConnected, () -> screen.saveAction(null));
        // The refused save must leave the name on the lock as it was.
        assertEquals("Front door", app.lock.getName());
    }

    // 4. Factory reset

    @Test
    public void factoryResetThenReconnectClearsTheSettingsAndTheAppScansAgain() {
        // After the reset, the negative button on the result dialog takes the path that closes
        // More and reconnects.
        CHYMoreActivity more = resetTheLock();
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        done.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        app.runUntil(more::isFinishing);

        // The reset clears pairing, register type, ID key and the stored passwords.
        assertFalse(settings.isPaired());
        assertEquals(0, settings.getRegisterType(null));
        assertNull(settings.getIdKey(null));
        assertTrue(settings.getPasswordList().isEmpty());
        HYBluetoothManager.LocalBinder binder = (HYBluetoothManager.LocalBinder) app.host.service.get().onBind(null);
        ImageView linkView = app.main.findViewById(R.id.connectedStateView);
        app.runUntil(() -> binder.getGatt() == null
                && shadowOf(linkView.getDrawable()).getCreatedFromResId() == R.drawable.red1);

        // Back on the main screen: it scans, finds the lock and asks for the code again.
        app.mainController.windowFocusChanged(true);
        // Thirty seconds covers the new scan and link. User type reads 1 afterwards.
        assertTrue(app.host.runUntil(() -> app.host.dialogWith(R.id.checkPassword_text) != null, 30000));
        assertEquals(1, settings.getUserType(null));
    }

    @Test
    public void factoryResetThenExitReturns25AndTheMainScreenShowsItsExitDialog() {
        CHYMoreActivity more = resetTheLock();
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button on the result dialog takes the exit path instead.
        done.getButton(Dialog.BUTTON_POSITIVE).performClick();
        app.runUntil(more::isFinishing);
        // This is captured so the exit dialog can be shown to be a new one, not More's own
        // progress dialog.
        Dialog moreProgress = ShadowDialog.getLatestDialog();

        // 25 is the result code More finishes with on this path.
        assertEquals(25, shadowOf(more).getResultCode());
        assertEquals(0, settings.getRegisterType(null));
        // Android hands More's result to the main screen, which shows its exit dialog and posts
        // the exit; the posted System.exit is taken off the queue before the looper runs again.
        shadowOf(app.main).receiveResult(new Intent(app.main, CHYMoreActivity.class),
                shadowOf(more).getResultCode(), null);
        AppHandlers.getHandler().removeCallbacksAndMessages(null);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertNotSame(moreProgress, exit);
        // The exit dialog must be a showing ProgressDialog whose message is app_onExit.
        assertTrue(exit instanceof ProgressDialog && exit.isShowing());
        assertEquals(app.main.getString(R.string.app_onExit), String.valueOf(shadowOf((ProgressDialog) exit).getMessage()));
    }

    // 5. Alarm switch

    @Test
    public void alarmSwitchShowsAndStoresTheAntiLostFlag() {
        app.admin();
        CHYMoreActivity more = openMore();
        // Item 12's row carries a visible switch; other rows, such as item 2, keep theirs
        // invisible.
        SwitchCompat alarm = switchOf(more, 12);
        assertEquals(View.VISIBLE, alarm.getVisibility());
        assertEquals(View.INVISIBLE, switchOf(more, 2).getVisibility());
        assertFalse(alarm.isChecked());

        // Each click flips LockSettings.isAntiLost. A freshly built row view shows the new value,
        // so the row reads the flag each time a view is made.
        alarm.performClick();
        assertTrue(settings.isAntiLost());
        assertTrue(switchOf(more, 12).isChecked());
        switchOf(more, 12).performClick();
        assertFalse(settings.isAntiLost());
        assertFalse(switchOf(more, 12).isChecked());
    }

    // 6. Unlock records

    @Test
    public void unlockRecordsShowWhatTheLockLoggedOrNoData() {
        app.admin();
        CHYMainActivity main = app.main;
        TextView state = main.findViewById(R.id.lockStateText);
        // Waiting for the closed state makes sure the lock has been polled before records are
        // asked for.
        app.runUntil(() -> main.getString(R.string.main_lockstate_close).equals(state.getText().toString()));

        main.buttonsAction(main.findViewById(R.id.button4));
        // With no unlock yet, the records screen opens but gets nothing from the lock, so the
        // no-data toast shows.
        ActivityController<? extends Activity> none = app.host.next(main);
        assertTrue(none.get() instanceof CHYUnlockrecordActivity);
        app.runUntil(() -> main.getString(R.string.admin_noData).equals(ShadowToast.getTextOfLatestToast()));
        ((CHYUnlockrecordActivity) none.get()).backAction(null);
        // Focus is handed back to the main screen, as Android would after the records screen
        // closes.
        app.mainController.windowFocusChanged(true);

        main.lockAction(main.findViewById(R.id.lockButton));
        app.runUntil(() -> main.getString(R.string.main_lockstate_open).equals(state.getText().toString()));
        // One unlock from the app leaves exactly one record on the lock.
        assertEquals(1, app.lock.recordCount());
        main.buttonsAction(main.findViewById(R.id.button4));
        CHYUnlockrecordActivity records = app.next(main);
        ListView list = records.findViewById(R.id.listView);
        app.runUntil(() -> list.getAdapter().getCount() == 1);

        // The first row's view is built straight from the adapter to read its text fields.
        View row = list.getAdapter().getView(0, null, list);
        // Flag bit 6, which the lock sets on the admin's records, shows the empty-name label, as on
        // every list screen.
        assertEquals(main.getString(R.string.admin_user_nameEmpty), text(row, R.id.nameText));
        assertEquals(main.getString(R.string.touch_touchlist_bluetoothunlock), text(row, R.id.typeText));
        String time = text(row, R.id.timeText);
        // The time is shown as yyyy-MM-dd HH:mm:ss and, read as GMT+8, must lie within ten minutes
        // (600000 ms) of now.
        assertTrue(time, time.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(time, Math.abs(gmt8(time) - System.currentTimeMillis()) < 10 * 60 * 1000);
    }

    // 7. Dynamic passwords

    @Test
    public void dynamicPasswordsShowTheFiveReadAtCertificationOrAlert() {
        app.admin();
        CHYMainActivity main = app.main;
        main.buttonsAction(main.findViewById(R.id.button3));
        CHYDynamicPasswordActivity screen = app.next(main);
        List<String> shown = new ArrayList<>();
        // The five text views must show, in order, the five passwords the lock gave at
        // certification.
        for (int id : new int[]{R.id.textview1, R.id.textview2, R.id.textview3, R.id.textview4, R.id.textview5}) {
            shown.add(((TextView) screen.findViewById(id)).getText().toString());
        }
        assertEquals(app.lock.dynamicPasswords(), shown);

        // With no stored list, button3 alerts and starts nothing.
        settings.savePasswordList(null);
        assertAlert(main, R.string.more_dynamic_nopassword,
                () -> main.buttonsAction(main.findViewById(R.id.button3)));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void dynamicPasswordsShowAShorterStoredListAndKeepTheRestAsLaidOut() {
        app.admin();
        CHYMainActivity main = app.main;
        // Only three of the five are stored, so text views 4 and 5 must show none of the lock's
        // passwords, keeping whatever the layout put there.
        List<String> stored = new ArrayList<>(app.lock.dynamicPasswords().subList(0, 3));
        settings.savePasswordList(new ArrayList<>(stored));
        main.buttonsAction(main.findViewById(R.id.button3));
        CHYDynamicPasswordActivity screen = app.next(main);
        int[] views = {R.id.textview1, R.id.textview2, R.id.textview3, R.id.textview4, R.id.textview5};
        for (int i = 0; i < views.length; i++) {
            String shown = ((TextView) screen.findViewById(views[i])).getText().toString();
            if (i < stored.size()) {
                assertEquals(stored.get(i), shown);
            } else {
                assertFalse(app.lock.dynamicPasswords().contains(shown));
            }
        }
    }

    // 8. Register and user type

    @Test
    public void registerPicksTheTypeChecksTheNameSavesAndRefreshesMore() {
        app.admin();
        CHYMoreActivity more = openMore();
        // The adapter is kept to detect, by reference, that More builds a new one after register
        // saves.
        ListAdapter before = ((ListView) more.findViewById(R.id.listView)).getAdapter();
        CHYRegisterActivity register = start(CHYRegisterActivity.class);
        TextView registered = register.findViewById(R.id.registered_view);
        ToggleButton save = register.findViewById(R.id.btn_right);
        Button authority = register.findViewById(R.id.authority_text);
        String[] types = register.getResources().getStringArray(R.array.user_type);
        // Before saving, the screen shows registered2, hides the save toggle and shows types[0].
        assertEquals(register.getString(R.string.register_registered2), registered.getText().toString());
        assertEquals(View.INVISIBLE, save.getVisibility());
        assertEquals(types[0], authority.getText().toString());

        // Each pick is stored at once as a user type: types[2] gives 3, types[1] gives 2 and
        // types[0] gives 1.
        assertEquals(types[2], pickType(register, authority, CHYTypeActivity::tapMan));
        assertEquals(3, settings.getUserType(null));
        assertEquals(types[1], pickType(register, authority, CHYTypeActivity::tapAdmin));
        assertEquals(2, settings.getUserType(null));
        assertEquals(types[0], pickType(register, authority, CHYTypeActivity::tapMainAdmin));
        assertEquals(1, settings.getUserType(null));

        EditText name = register.findViewById(R.id.userName_text);
        // Blank and five-character names are refused. The toggle stays unchecked and register type
        // stays 2.
        name.setText("  ");
        assertAlert(register, R.string.register_enterUserName, save::performClick);
        assertFalse(save.isChecked());
        name.setText("一二三四五");
        assertAlert(register, R.string.register_UserNameIsLong, save::performClick);
        assertFalse(save.isChecked());
        assertEquals(2, settings.getRegisterType(null));

        // A four-character name saves. The toggle checks, register type becomes 1, user type stays
        // 1 and the label switches to registered1.
        name.setText("一二三四");
        save.performClick();
        assertTrue(save.isChecked());
        assertEquals(1, settings.getRegisterType(null));
        assertEquals(1, settings.getUserType(null));
        assertEquals(register.getString(R.string.register_registered1), registered.getText().toString());
        ListView moreList = more.findViewById(R.id.listView);
        // More rebuilds its adapter, still with the five admin rows.
        app.runUntil(() -> moreList.getAdapter() != before);
        assertEquals(5, rowTitles(more).size());
    }

    // 9. About

    @Test
    public void aboutShowsTheVersionAndThisYearsCopyright() {
        app.admin();
        CHYAboutActivity about = start(CHYAboutActivity.class);
        View shown = about.getWindow().getDecorView();
        assertEquals("1.0", text(shown, R.id.appVersionText));
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        assertEquals(String.format(about.getString(R.string.about_right), year), text(shown, R.id.appRightText));
    }

    // ---- helpers ----

    private CHYMoreActivity openMore() {
        app.main.moreAction(null);
        // Builds the More screen that moreAction started, failing if none was started.
        return app.next(app.main);
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T start(Class<T> screen) {
        // Builds the screen from an intent made on the main screen, without going through any
        // menu.
        return (T) app.host.start(new Intent(app.main, screen)).get();
    }

    /** Taps the More row whose item id (its index in R.array.more_list) is given. */
    private static void tap(CHYMoreActivity more, int itemId) {
        ListView list = more.findViewById(R.id.listView);
        int position = position(list, itemId);
        // The click passes a freshly built row view along with the position and an id equal to it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Maps an item id to its list position by the NamedItem id of each adapter item, failing the
     * test if that id is not listed.
     */
    private static int position(ListView list, int itemId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((NamedItem) list.getAdapter().getItem(i)).getId() == itemId) {
                return i;
            }
        }
        throw new AssertionError("no row " + itemId);
    }

    private static SwitchCompat switchOf(CHYMoreActivity more, int itemId) {
        ListView list = more.findViewById(R.id.listView);
        // A new view is built on every call, so it shows the current state rather than one held by
        // the list.
        return list.getAdapter().getView(position(list, itemId), null, list).findViewById(R.id.stateButton);
    }

    private static List<String> rowTitles(CHYMoreActivity more) {
        ListView list = more.findViewById(R.id.listView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(text(list.getAdapter().getView(i, null, list), R.id.textView));
        }
        return titles;
    }

    private static void assertStarted(Activity from, Class<? extends Activity> screen) {
        // getNextStartedActivity takes the intent off the queue, so consecutive calls check starts
        // in order.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }

    /** Runs the action and checks that it shows a new alert with that title, then closes it. */
    private static void assertAlert(Activity screen, int title, Runnable action) {
        // Comparing with the alert that was latest before the action proves the action showed a
        // new one, rather than passing on a stale title.
        AlertDialog earlier = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(earlier, alert);
        assertEquals(screen.getString(title), Certified.alertTitle());
        // Dismissing leaves no alert showing, so a later alertTitle cannot read this one.
        alert.dismiss();
    }

    /**
     * Opens the type screen for a result, taps one choice on it and checks it finishes. It then
     * hands the register screen a cancelled result with no data, so the returned authority text
     * must come from what the type screen stored.
     */
    private String pickType(CHYRegisterActivity register, Button authority,
                            java.util.function.BiConsumer<CHYTypeActivity, View> tap) {
        register.selectAuthority(authority);
        Intent asked = shadowOf(register).peekNextStartedActivityForResult().intent;
        CHYTypeActivity type = app.next(register);
        tap.accept(type, null);
        assertTrue(type.isFinishing());
        shadowOf(register).receiveResult(asked, Activity.RESULT_CANCELED, null);
        return authority.getText().toString();
    }

    private static boolean threadAlive(String name) {
        // Checks every live thread in the JVM; names must match exactly.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && name.equals(thread.getName())) {
                return true;
            }
        }
        return false;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Admin certified, More opened, reset confirmed; waits for the success toast and result dialog. */
    private CHYMoreActivity resetTheLock() {
        app.admin();
        CHYMoreActivity more = openMore();
        tap(more, 10);
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // Success shows both a toast and the title1 dialog whose buttons choose between
        // reconnecting and exiting.
        app.runUntil(() -> more.getString(R.string.more_reset_lock_alert_title1).equals(Certified.alertTitle()));
        assertEquals(more.getString(R.string.more_reset_lock_success), ShadowToast.getTextOfLatestToast());
        return more;
    }

    private static long gmt8(String time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Parsing in the fixed GMT+8 zone makes the result the same whatever zone the test machine
        // uses.
        format.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        try {
            return format.parse(time).getTime();
        } catch (java.text.ParseException e) {
            throw new AssertionError(e);
        }
    }
}
