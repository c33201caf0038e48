package com.elbeto.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.elbeto.smartlock.activity.CHYAdminActivity;
import com.elbeto.smartlock.activity.CHYIDCardActivity;
import com.elbeto.smartlock.activity.CHYPasswordActivity;
import com.elbeto.smartlock.activity.CHYTouchActivity;
import com.elbeto.smartlock.activity.CHYUnlockrecordActivity;
import com.elbeto.smartlock.c.NamedItem;
import com.elbeto.smartlock.c.UserEntry;
import com.elbeto.smartlock.c.UserInfo;
import com.elbeto.smartlock.stub.StandInLock;
import com.elbeto.smartlock.until.HYBluetoothManager;
import com.yuwentong.smartlock.neutral.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Admin users (button2) and passwords (More id 5) against the stand-in lock. */
@RunWith(RobolectricTestRunner.class)
public class AdminAndPasswordTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own Certified and lock;
     * end() closes it after each test, including a failing one.
     */
    private final Certified app = new Certified();
    /**
     * The list screen under test, set by openAdmin, openPasswords or a direct host.start.
     */
    private Activity screen;
    /**
     * The list view of screen; loaded() sets it, and row, longPress and the item checks read it.
     */
    private ListView list;

    @After
    public void end() {
        app.close();
    }

    // ---- admin users ----

    @Test
    public void adminListsTheLocksUsers() {
        // The admin starts with two entries: the admin at row 0 and a nameless user at row 1.
        openAdmin();
        View adminRow = row(0);
        assertEquals("admin", text(adminRow, R.id.nameText));
        // The admin row hides its switch, so it cannot be turned off from the list.
        assertEquals(View.INVISIBLE, adminRow.findViewById(R.id.stateButton).getVisibility());
        View userRow = row(1);
        // An empty name is shown with the placeholder string, while the code is shown exactly as
        // the lock holds it.
        assertEquals(s(R.string.admin_user_nameEmpty), text(userRow, R.id.nameText));
        assertEquals(app.lock.codeOf("users", 1), text(userRow, R.id.passwordText));
        assertTrue(((SwitchCompat) userRow.findViewById(R.id.stateButton)).isChecked());
    }

    /**
     * Confirming first shows a title with the typed name formatted in; the new row then takes id
     * 2, the lock's next id after 0 and 1.
     */
    @Test
    public void adminAddsAUserUnderTheIdTheLockGave() {
        openAdmin();
        enter(R.id.enterName_text, "bob", R.id.enterPassword_text, "246810");
        confirm(String.format(s(R.string.admin_name_authority_title), "bob"));
        toast(s(R.string.admin_addUser_success));
        assertEquals(3, list.getCount());
        assertEquals("bob", text(row(2), R.id.nameText));
        assertEquals("246810", text(row(2), R.id.passwordText));
        assertEquals(2, ((UserInfo) list.getItemAtPosition(2)).getId());
        // The nameless user 1 appears here as an empty string between the admin and bob.
        assertEquals(Arrays.asList("admin", "", "bob"), app.lock.userNames());
        assertEquals("246810", app.lock.codeOf("users", 2));
    }

    @Test
    public void adminDeletesAUserByLongPressButNeverId0() {
        openAdmin();
        // A long press on row 0 must open no dialog at all, so the count of dialogs shown so far
        // has to stay the same.
        int shown = ShadowDialog.getShownDialogs().size();
        longPress(0);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        longPress(1);
        confirm(s(R.string.tips));
        toast(s(R.string.admin_remove_success));
        assertEquals(1, list.getCount());
        assertEquals(Arrays.asList("admin"), app.lock.userNames());
    }

    /**
     * The switch asks before sending. The positive (cancel) button puts it back on. Then off and
     * on are each confirmed in turn, and both the row's item and the lock have to follow.
     */
    @Test
    public void adminSwitchesAUserOffAndOnAndCancelPutsTheSwitchBack() {
        openAdmin();
        SwitchCompat toggle = (SwitchCompat) row(1).findViewById(R.id.stateButton);
        toggle.setChecked(false);
        button(Dialog.BUTTON_POSITIVE);
        assertTrue(toggle.isChecked());
        for (boolean on : new boolean[]{false, true}) {
            toggle.setChecked(on);
            confirm(null);
            toast(s(R.string.success));
            assertEquals(on, ((UserInfo) list.getItemAtPosition(1)).isChecked());
            assertEquals(on, app.lock.isEnabled("users", 1));
        }
    }

    @Test
    public void adminInputErrorsReopenTheInputAndSendNothing() {
        openAdmin();
        // Each case is name, code and expected error title: both fields empty; a 9-letter name; a
        // 5-digit code (6 digits are accepted above); and a name already listed.
        String[][] cases = {{"", "", s(R.string.admin_enter_content_empty_title)},
                {"ABCDEFGHI", "123123", s(R.string.admin_enter_name_error_title)},
                {"bob", "12345", s(R.string.admin_enter_password_error_title)},
                {"admin", "654321", s(R.string.admin_enter_name_existed_title)}};
        for (String[] c : cases) {
            enter(R.id.enterName_text, c[0], R.id.enterPassword_text, c[1]);
            assertEquals(c[2], Certified.alertTitle());
            // Confirming the error reopens the input with the typed name still in it; the positive
            // button then backs out, so the next enter opens a fresh add dialog.
            button(Dialog.BUTTON_NEGATIVE);
            assertEquals(c[0], text(app.host.dialogWith(R.id.enterName_text), R.id.enterName_text));
            button(Dialog.BUTTON_POSITIVE);
        }
        // No case may reach the lock: it still holds only the admin and the nameless user.
        assertEquals(Arrays.asList("admin", ""), app.lock.userNames());
    }

    @Test
    public void adminLockRefusalsLeaveTheListAsItWas() {
        openAdmin();
        // The lock answers asynchronously, so runUntil waits for its refusal alert instead of
        // checking straight away.
        enter(R.id.enterName_text, "bob", R.id.enterPassword_text, "123456");
        confirm(null);
        app.runUntil(() -> s(R.string.admin_addUser_passwordExisted).equals(Certified.alertTitle()));
        button(Dialog.BUTTON_NEGATIVE);
        // eve is added at the lock itself, so the app's list never learns of her. The app's local
        // name check therefore passes, and the refusal has to come from the lock.
        app.lock.keypadAdd("users", "eve", "777777");
        enter(R.id.enterName_text, "eve", R.id.enterPassword_text, "765432");
        confirm(null);
        app.runUntil(() -> s(R.string.admin_addUser_existed).equals(Certified.alertTitle()));
        button(Dialog.BUTTON_NEGATIVE);
        // Row 1 stays listed after the lock drops the user, so delete and switch both fail. The
        // switch must spring back, and the list must keep its two rows.
        app.lock.keypadRemove("users", 1);
        longPress(1);
        confirm(s(R.string.tips));
        toast(s(R.string.touch_remove_fail));
        SwitchCompat toggle = (SwitchCompat) row(1).findViewById(R.id.stateButton);
        toggle.setChecked(false);
        confirm(null);
        toast(s(R.string.fail));
        assertTrue(toggle.isChecked());
        assertTrue(((UserInfo) list.getItemAtPosition(1)).isChecked());
        assertEquals(2, list.getCount());
    }

    // ---- passwords ----

    @Test
    public void passwordListRestoresTheCodesLeadingZeros() {
        // The lock's first password is given a code with leading zeros, and a second, 8-digit code
        // is added. Both must show digit for digit.
        app.lock.keypadSet("passwords", 1, null, "0042");
        app.lock.keypadAdd("passwords", "big", "99999999");
        openPasswords(2);
        assertEquals(s(R.string.admin_user_nameEmpty), text(row(0), R.id.nameText));
        assertEquals("0042", text(row(0), R.id.passwordText));
        assertEquals("big", text(row(1), R.id.nameText));
        assertEquals("99999999", text(row(1), R.id.passwordText));
    }

    @Test
    public void passwordAddGivesARowWithTheLocksId() {
        // A 4-digit code is accepted, and the new entry takes id 2 from the lock.
        openPasswords(1);
        enter(R.id.enterName_text, "pin", R.id.enterPassword_text, "0123");
        confirm(String.format(s(R.string.admin_name_authority_title), "pin"));
        toast(s(R.string.admin_addUser_success));
        assertEquals("0123", text(row(1), R.id.passwordText));
        assertEquals(2, ((UserEntry) list.getItemAtPosition(1)).getId());
        assertEquals(Arrays.asList("", "pin"), app.lock.passwordNames());
        assertEquals("0123", app.lock.codeOf("passwords", 2));
    }

    @Test
    public void passwordRenameKeepsTheCode() {
        openPasswords(1);
        String code = text(row(0), R.id.passwordText);
        // Menu item1 renames. A zero code id makes enter leave the code field untouched, and the
        // code shown must not change.
        menu(0, s(R.string.touch_alert_item1));
        enter(R.id.enterName_text, "door", 0, null);
        confirm(null);
        toast(s(R.string.success));
        assertEquals("door", text(row(0), R.id.nameText));
        assertEquals(code, text(row(0), R.id.passwordText));
        assertEquals(Arrays.asList("door"), app.lock.passwordNames());
    }

    @Test
    public void passwordChangesItsCode() {
        openPasswords(1);
        // Menu item3 changes the code; an 8-digit code with a leading zero must come back
        // unchanged, both in the row and at the lock.
        menu(0, s(R.string.touch_alert_item3));
        enter(0, null, R.id.enterPassword_text, "07654321");
        confirm(null);
        toast(s(R.string.success));
        assertEquals("07654321", text(row(0), R.id.passwordText));
        assertEquals("07654321", app.lock.codeOf("passwords", 1));
    }

    @Test
    public void passwordDeletes() {
        openPasswords(1);
        // Menu item2 deletes, after a confirm titled with the tips string.
        menu(0, s(R.string.touch_alert_item2));
        confirm(s(R.string.tips));
        toast(s(R.string.admin_remove_success));
        assertEquals(0, list.getCount());
        assertTrue(app.lock.passwordNames().isEmpty());
    }

    /**
     * The same cancel-then-confirm switch check as for admin users, read through
     * UserEntry.isEnabled.
     */
    @Test
    public void passwordSwitchesOffAndOnAndCancelPutsTheSwitchBack() {
        openPasswords(1);
        SwitchCompat toggle = (SwitchCompat) row(0).findViewById(R.id.stateButton);
        toggle.setChecked(false);
        button(Dialog.BUTTON_POSITIVE);
        assertTrue(toggle.isChecked());
        for (boolean on : new boolean[]{false, true}) {
            toggle.setChecked(on);
            confirm(null);
            toast(s(R.string.success));
            assertEquals(on, ((UserEntry) list.getItemAtPosition(0)).isEnabled());
            assertEquals(on, app.lock.isEnabled("passwords", 1));
        }
    }

    @Test
    public void passwordInputErrorsReopenTheInputAndSendNothing() {
        // Entry 1 is renamed door at the lock with its code kept, and a nameless entry is added,
        // so both the name-taken and code-taken checks have something to match.
        app.lock.keypadSet("passwords", 1, "door", app.lock.codeOf("passwords", 1));
        app.lock.keypadAdd("passwords", null, "222222");
        openPasswords(2);
        // Password codes differ from admin codes: 4 digits pass the code check here, and a 9-digit
        // code fails it.
        String[][] cases = {{"", "", s(R.string.admin_enter_content_empty_title)},
                {"ABCDEFGHI", "1234", s(R.string.admin_enter_name_error_title)},
                {"pin", "123456789", s(R.string.admin_enter_password_error_title)},
                {"door", "1234", s(R.string.admin_enter_name_existed_title)}};
        for (String[] c : cases) {
            enter(R.id.enterName_text, c[0], R.id.enterPassword_text, c[1]);
            assertEquals(c[2], Certified.alertTitle());
            button(Dialog.BUTTON_NEGATIVE);
            assertEquals(c[0], text(app.host.dialogWith(R.id.enterName_text), R.id.enterName_text));
            button(Dialog.BUTTON_POSITIVE);
        }
        // Giving the nameless entry the code entry 1 already has is refused locally with its own
        // title, before anything is sent.
        menu(1, s(R.string.touch_alert_item3));
        enter(0, null, R.id.enterPassword_text, app.lock.codeOf("passwords", 1));
        assertEquals(s(R.string.password_enter_password_error_title1), Certified.alertTitle());
        assertEquals(Arrays.asList("door", ""), app.lock.passwordNames());
    }

    @Test
    public void passwordLockRefusalsLeaveTheListAsItWas() {
        openPasswords(1);
        String code = text(row(0), R.id.passwordText);
        // Adding with the code row 0 already holds makes the lock answer that the code exists.
        enter(R.id.enterName_text, "pin", R.id.enterPassword_text, code);
        confirm(null);
        app.runUntil(() -> s(R.string.admin_addUser_passwordExisted).equals(Certified.alertTitle()));
        button(Dialog.BUTTON_NEGATIVE);
        // The lock is filled to PASSWORD_CAPACITY behind the app's back, and id 5 is named ghost.
        // The next add is refused as memory full, and renaming to ghost fails at the lock, because
        // the app's list still holds only row 0.
        for (int id = 2; id <= StandInLock.PASSWORD_CAPACITY; id++) {
            app.lock.keypadAdd("passwords", id == 5 ? "ghost" : null, "55555" + id);
        }
        enter(R.id.enterName_text, "pin", R.id.enterPassword_text, "9876");
        confirm(null);
        app.runUntil(() -> s(R.string.admin_addUser_memory).equals(Certified.alertTitle()));
        button(Dialog.BUTTON_NEGATIVE);
        menu(0, s(R.string.touch_alert_item1));
        enter(R.id.enterName_text, "ghost", 0, null);
        confirm(null);
        toast(s(R.string.App_no_delete_admin));
        // Once entry 1 is removed at the lock, a code change, a switch and a delete of row 0 each
        // fail. The final checks show the row's item keeps its null name, its code and its enabled
        // state.
        app.lock.keypadRemove("passwords", 1);
        menu(0, s(R.string.touch_alert_item3));
        enter(0, null, R.id.enterPassword_text, "4321");
        confirm(null);
        toast(s(R.string.fail));
        SwitchCompat toggle = (SwitchCompat) row(0).findViewById(R.id.stateButton);
        toggle.setChecked(false);
        confirm(null);
        toast(s(R.string.fail));
        assertTrue(toggle.isChecked());
        menu(0, s(R.string.touch_alert_item2));
        confirm(s(R.string.tips));
        toast(s(R.string.touch_remove_fail));
        assertEquals(1, list.getCount());
        UserEntry entry = (UserEntry) list.getItemAtPosition(0);
        assertNull(entry.getName());
        assertEquals(code, entry.getCode());
        assertTrue(entry.isEnabled());
    }

    @Test
    public void deleteProgressOfUsersAndPasswordsShowsOnTheMainThread() {
        // The delete progress of both screens must be attached on the main looper. The password
        // screen is started directly, and loaded(1) waits for its single row.
        openAdmin();
        longPress(1);
        assertEquals(Looper.getMainLooper(), confirmedDeleteProgressLooper());
        screen = app.host.start(new Intent(app.main, CHYPasswordActivity.class)).get();
        loaded(1);
        menu(0, s(R.string.touch_alert_item2));
        assertEquals(Looper.getMainLooper(), confirmedDeleteProgressLooper());
    }

    /**
     * Confirms the delete, then runs the main looper a task at a time until the delete succeeded;
     * returns the looper the deleting progress dialog's window runs on, or null if it never showed.
     */
    private Looper confirmedDeleteProgressLooper() {
        // Any earlier success toast is cleared so it cannot end the wait before this delete's own
        // toast appears.
        ShadowToast.reset();
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // A one-element array lets the step lambda record the looper.
        Looper[] seen = {null};
        app.stepUntil(() -> ShadowToast.showedToast(s(R.string.admin_remove_success)), () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Only the first matching dialog counts. A decor view has a handler only while its
                // window is attached, and that handler's looper is the thread the window was
                // attached on.
                if (seen[0] == null && d instanceof ProgressDialog && d.isShowing()
                        && s(R.string.admin_deleteing).equals(String.valueOf(shadowOf((ProgressDialog) d).getMessage()))
                        && d.getWindow().getDecorView().getHandler() != null) {
                    seen[0] = d.getWindow().getDecorView().getHandler().getLooper();
                }
            }
        });
        return seen[0];
    }

    // ---- every list screen ----

    private static final List<Class<? extends Activity>> LIST_SCREENS = List.of(CHYAdminActivity.class,
            CHYPasswordActivity.class, CHYIDCardActivity.class, CHYTouchActivity.class,
            CHYUnlockrecordActivity.class);

    @Test
    public void listScreensAskForTheListWhenTheServiceBindsAfterFocus() {
        // The binder is handed over by hand to the newest connection, only after the screen is up,
        // and each screen must still load its list.
        app.admin();
        ComponentName service = new ComponentName(app.host.app, HYBluetoothManager.class);
        // The binding is slow: the screen gets focus first, the binder comes afterwards.
        shadowOf(app.host.app).declareComponentUnbindable(service);
        for (Class<? extends Activity> type : LIST_SCREENS) {
            screen = app.host.start(new Intent(app.main, type)).get();
            List<ServiceConnection> bound = shadowOf(app.host.app).getBoundServiceConnections();
            bound.get(bound.size() - 1).onServiceConnected(service, app.host.service.get().onBind(null));
            listedOrNoData(type.getSimpleName());
        }
    }

    @Test
    public void listScreensEndTheirWorkerThreadWhenClosed() {
        app.admin();
        String[] threads = {"AdminHandlerThread", "PasswordHandlerThread", "IDCardHandlerThread",
                "TouchHandlerThread", "RecordHandlerThread"};
        // LIST_SCREENS and threads are in the same order, so index i pairs each screen with its
        // worker's name.
        for (int i = 0; i < threads.length; i++) {
            // Threads with this name that are already alive are taken away afterwards, so exactly
            // one new worker must remain for the screen just opened.
            Set<Thread> before = threadsNamed(threads[i]);
            ActivityController<? extends Activity> controller =
                    app.host.start(new Intent(app.main, LIST_SCREENS.get(i)));
            screen = controller.get();
            listedOrNoData(threads[i]);
            Set<Thread> worker = threadsNamed(threads[i]);
            worker.removeAll(before);
            assertEquals(threads[i], 1, worker.size());
            controller.pause().stop().destroy();
            Thread thread = worker.iterator().next();
            // After destroy, the worker has up to 2000 ms to end.
            app.host.runUntil(() -> !thread.isAlive(), 2000);
            assertFalse(threads[i] + " still running", thread.isAlive());
        }
    }

    /** Waits until the screen lists the lock's entries or, for the records, says there are none. */
    private void listedOrNoData(String what) {
        ListView shown = screen.findViewById(R.id.listView);
        // The record screen may have nothing to list, so a no-data toast also counts. Waiting for
        // the progress dialog to close keeps a half-loaded list from passing, within a 20 s limit.
        assertTrue(what, app.host.runUntil(() -> (shown.getCount() > 0
                || ShadowToast.showedToast(s(R.string.admin_noData))) && !progressShowing(), 20000));
        // The toast is cleared so the next screen has to show its own no-data toast.
        ShadowToast.reset();
    }

    private static Set<Thread> threadsNamed(String name) {
        Set<Thread> found = new HashSet<>();
        // getAllStackTraces returns a snapshot of the threads alive at the time of the call.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (name.equals(thread.getName()) && thread.isAlive()) {
                found.add(thread);
            }
        }
        return found;
    }

    // ---- helpers ----

    private void openAdmin() {
        app.admin();
        // button2 opens the admin screen, and loaded(2) waits for the admin row and the nameless
        // user row.
        app.main.buttonsAction(app.main.findViewById(R.id.button2));
        screen = app.<CHYAdminActivity>next(app.main);
        loaded(2);
    }

    private void openPasswords(int rows) {
        app.admin();
        app.main.moreAction(null);
        Activity more = app.next(app.main);
        ListView menu = more.findViewById(R.id.listView);
        // The More screen's entry with id 5 opens the passwords screen; its position is looked up
        // because the id, not the row, identifies it.
        for (int i = 0; i < menu.getCount(); i++) {
            if (((NamedItem) menu.getItemAtPosition(i)).getId() == 5) {
                menu.performItemClick(null, i, menu.getItemIdAtPosition(i));
            }
        }
        screen = app.<CHYPasswordActivity>next(more);
        loaded(rows);
    }

    private void loaded(int rows) {
        list = screen.findViewById(R.id.listView);
        // Both conditions are needed: the count alone could match while a refresh is still running
        // behind the progress dialog.
        app.runUntil(() -> list.getCount() == rows && !progressShowing());
    }

    private static boolean progressShowing() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog && d.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private View row(int position) {
        // Passing no recycled view makes the adapter bind a fresh row, so checks see what it binds
        // now.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(Object holder, int id) {
        // A holder may be a dialog or a row view; both are searched by id the same way.
        View v = holder instanceof Dialog ? ((Dialog) holder).findViewById(id) : ((View) holder).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private String s(int id) {
        return app.main.getString(id);
    }

    private void longPress(int position) {
        // The listener is called directly, passing the position as the item id.
        list.getOnItemLongClickListener().onItemLongClick(list, row(position), position, position);
    }

    /** Long-presses a password row and picks the labelled choice. */
    private void menu(int position, String choice) {
        // A long press opens an alert whose list items are the choice labels, matched here by
        // text.
        longPress(position);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (choice.equals(items.getItemAtPosition(i))) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no choice " + choice);
    }

    /** Opens the add dialog when no input dialog shows, types the values and confirms. */
    private void enter(int nameId, String name, int codeId, String code) {
        // A zero id means leave that field alone, so whichever field is given is used to find the
        // input dialog.
        int anyId = nameId != 0 ? nameId : codeId;
        // An input dialog is already up after a menu choice or a reopened error; the add dialog is
        // opened only when none shows.
        if (app.host.dialogWith(anyId) == null) {
            if (screen instanceof CHYAdminActivity) {
                ((CHYAdminActivity) screen).addAction(null);
            } else {
                ((CHYPasswordActivity) screen).addAction(null);
            }
        }
        Dialog input = app.host.dialogWith(anyId);
        if (nameId != 0) {
            ((TextView) input.findViewById(nameId)).setText(name);
        }
        if (codeId != 0) {
            ((TextView) input.findViewById(codeId)).setText(code);
        }
        ((AlertDialog) input).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // The negative button above confirms the input, and 50 ms of looper time lets the app
        // react.
        app.host.run(50);
    }

    /** Confirms the newest dialog, checking its title when one is given. */
    private void confirm(String title) {
        // A null title confirms whatever alert is newest without checking what it says.
        if (title != null) {
            assertEquals(title, Certified.alertTitle());
        }
        button(Dialog.BUTTON_NEGATIVE);
    }

    private void button(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking isShowing stops a click from landing on an alert that was already dismissed.
        assertTrue(dialog.isShowing());
        dialog.getButton(which).performClick();
        app.host.run(50);
    }

    private void toast(String text) {
        // After the toast, the toasts are cleared and the progress dialog must close, so the next
        // step starts from a settled screen.
        app.runUntil(() -> ShadowToast.showedToast(text));
        ShadowToast.reset();
        app.runUntil(() -> !progressShowing());
    }
}
