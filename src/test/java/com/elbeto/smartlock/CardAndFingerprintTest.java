package com.elbeto.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.elbeto.smartlock.activity.CHYIDCardActivity;
import com.elbeto.smartlock.activity.CHYMoreActivity;
import com.elbeto.smartlock.activity.CHYTouchActivity;
import com.elbeto.smartlock.c.KeyInfo;
import com.elbeto.smartlock.c.LockInfo;
import com.elbeto.smartlock.c.NamedItem;
import com.elbeto.smartlock.host.AppHost;
import com.elbeto.smartlock.until.LockSettings;
import com.yuwentong.smartlock.neutral.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CardAndFingerprintTest {
    private final Certified app = new Certified();
    private final AppHost host = app.host;
    /**
     * The More screen, opened once per test and reused by every openCards call.
     */
    private CHYMoreActivity more;

    @Before
    public void certify() {
        app.admin();
    }

    @After
    public void end() {
        app.close();
    }

    // ---- fingerprints ----

    @Test
    public void fingerprintsListTheLocksEntries() {
        CHYTouchActivity touch = openTouch().get();
        assertEquals(app.lock.fingerprintNames().size(), touch.adapter.getCount());
        View row = row(touch, 0);
        // A nameless fingerprint shows the empty-name placeholder.
        assertEquals(touch.getString(R.string.touch_touchlist_emptyname), text(row));
        assertTrue(((SwitchCompat) row.findViewById(R.id.stateButton)).isChecked());
    }

    @Test
    public void enrolShowsEachCaptureThenAddsTheFingerprint() {
        CHYTouchActivity touch = openTouch().get();
        touch.addAction(null);
        typeName("Ann");
        // Confirms the dialog that follows the name before enrolment begins.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        List<Integer> images = new ArrayList<>();
        // Each step records the capture image shown. Consecutive repeats are skipped, so images
        // holds one entry for each change of image.
        app.stepUntil(() -> touch.adapter.getCount() == 2, () -> {
            Dialog capture = host.dialogWith(R.id.imageView);
            if (capture != null) {
                int res = shadowOf(((ImageView) capture.findViewById(R.id.imageView)).getDrawable())
                        .getCreatedFromResId();
                // Image entry names are touch followed by the step number, so substring(5) leaves
                // only the number, as in touch17 giving 17.
                int step = Integer.parseInt(touch.getResources().getResourceEntryName(res).substring(5));
                if (images.isEmpty() || images.get(images.size() - 1) != step) {
                    images.add(step);
                }
            }
        });
        // user level 3: touch0 on 10, one of touch1..8, one of touch9..16, touch17 on 0D
        assertEquals(images.toString(), 4, images.size());
        assertEquals(0, (int) images.get(0));
        assertTrue(images.toString(), images.get(1) >= 1 && images.get(1) <= 8);
        assertTrue(images.toString(), images.get(2) >= 9 && images.get(2) <= 16);
        assertEquals(17, (int) images.get(3));
        assertEquals("Ann", text(row(touch, 1)));
        assertEquals(List.of("", "Ann"), app.lock.fingerprintNames());
        // Waits for the capture dialog to close, so the latest toast is the add result.
        app.runUntil(() -> host.dialogWith(R.id.imageView) == null);
        assertToast(touch, R.string.admin_add_success);
        // the service is not left waiting (16 s) for frames that never come
        longPress(touch, 1);
        confirm();
        // The delete must finish within 8 s.
        assertTrue(host.runUntil(() -> touch.adapter.getCount() == 1, 8000));
    }

    @Test
    public void renameGivesANamelessFingerprintItsName() {
        CHYTouchActivity touch = openTouch().get();
        longPress(touch, 0);
        // Item 0 of the long-press menu renames and item 1 deletes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        typeName("Bob");
        confirm();
        app.runUntil(() -> "Bob".equals(text(row(touch, 0))));
        assertEquals(List.of("Bob"), app.lock.fingerprintNames());
        assertToast(touch, R.string.success);
    }

    @Test
    public void deleteRemovesTheFingerprint() {
        CHYTouchActivity touch = openTouch().get();
        longPress(touch, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        confirm();
        app.runUntil(() -> touch.adapter.getCount() == 0);
        assertEquals(List.of(), app.lock.fingerprintNames());
        assertToast(touch, R.string.admin_remove_success);
    }

    @Test
    public void switchTurnsAFingerprintOffAndOn() {
        ActivityController<CHYTouchActivity> first = openTouch();
        toggle(first.get(), 0, false);
        // The first screen is destroyed and a new one opened, so the off state is read back from
        // the lock.
        first.pause().stop().destroy();
        CHYTouchActivity touch = openTouch().get();
        assertFalse(((KeyInfo) touch.adapter.getItem(0)).isActive());
        toggle(touch, 0, true);
        assertTrue(((SwitchCompat) row(touch, 0).findViewById(R.id.stateButton)).isChecked());
    }

    @Test
    public void fingerprintNamesAreCheckedBeforeSending() {
        ActivityController<CHYTouchActivity> first = openTouch();
        first.get().addAction(null);
        typeName("Ann");
        confirm();
        // Ann is added first, and a reopened screen must list her from the lock before the name
        // checks run.
        app.runUntil(() -> first.get().adapter.getCount() == 2);
        first.pause().stop().destroy();
        CHYTouchActivity touch = openTouch().get();
        app.runUntil(() -> touch.adapter.getCount() == 2);
        assertEquals("Ann", text(row(touch, 1)));
        touch.addAction(null);
        addNameErrors("Ann");
        longPress(touch, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // When renaming, an empty name gets its own title, different from the blank-name title
        // used for adding, and a listed name is refused as taken.
        nameErrors("", R.string.admin_enter_name_empty_title2, "Ann", R.string.admin_enter_name_existed_title);
        assertEquals(List.of("", "Ann"), app.lock.fingerprintNames());
        assertEquals(2, touch.adapter.getCount());
    }

    @Test
    public void lockRefusalsLeaveTheFingerprintsAsTheyWere() {
        CHYTouchActivity touch = openTouch().get();
        // The lock's parameters are changed so that it refuses the add with touch_add_fail1.
        app.lock.setParameters(3, 0, false, true, true);
        touch.addAction(null);
        typeName("Ann");
        confirm();
        assertToastSoon(touch, R.string.touch_add_fail1);
        // No progress dialog or capture dialog may be left showing.
        assertTrue("no dialog left up", progressMessage() == null && host.dialogWith(R.id.imageView) == null);
        // the listed entry is removed at the lock itself
        app.lock.keypadRemove("fingerprints", 1);
        refusals(touch);
        assertEquals(1, touch.adapter.getCount());
    }

    @Test
    public void enrolThatComesOutBlurryOrTimesOutClosesItsDialogs() {
        CHYTouchActivity touch = openTouch().get();
        // A blurry capture ends the add with its own toast and leaves the single nameless entry in
        // place.
        app.lock.setBlurryFinger(true);
        touch.addAction(null);
        typeName("Ann");
        confirm();
        assertToastSoon(touch, R.string.admin_add_failed_touchblurry);
        assertTrue("no dialog left up", progressMessage() == null && host.dialogWith(R.id.imageView) == null);
        assertEquals(List.of(""), app.lock.fingerprintNames());
        assertEquals(1, touch.adapter.getCount());

        app.lock.setBlurryFinger(false);
        // With the reader asleep, the add must end in a timeout toast within 25 s and leave no
        // progress dialog up.
        app.lock.setReaderAsleep(true);
        touch.addAction(null);
        typeName("Ann");
        confirm();
        assertTrue(host.runUntil(() -> touch.getString(R.string.App_Timeout).equals(ShadowToast.getTextOfLatestToast()), 25000));
        assertNull(progressMessage());
    }

    @Test
    public void switchSentOnALostLinkGoesBack() {
        CHYTouchActivity touch = openTouch().get();
        SwitchCompat state = row(touch, 0).findViewById(R.id.stateButton);
        // The switch is moved before the link drops, so its confirmation is sent only once the
        // lock is no longer paired.
        state.setChecked(false);
        host.radio.drop(app.lock);
        app.runUntil(() -> !LockSettings.getInstance().isPaired());
        confirm();
        app.runUntil(() -> touch.getString(R.string.touch_addTouch_fail).equals(Certified.alertTitle()));
        // The failure must put the switch back on and leave the item active.
        assertTrue(state.isChecked());
        assertTrue(((KeyInfo) touch.adapter.getItem(0)).isActive());
    }

    // ---- ID cards ----

    @Test
    public void idCardsListTheLocksCards() {
        CHYIDCardActivity cards = openCards().get();
        assertEquals(app.lock.cardNames().size(), count(cards));
        View row = row(cards, 0);
        assertEquals(cards.getString(R.string.admin_user_nameEmpty), text(row));
        assertTrue(((SwitchCompat) row.findViewById(R.id.stateButton)).isChecked());
    }

    @Test
    public void addWaitsForTheCardThenListsIt() {
        CHYIDCardActivity cards = openCards().get();
        cards.addAction(null);
        typeName("Key");
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        List<String> shown = new ArrayList<>();
        // Each distinct progress message is recorded once, in the order it first appears, until
        // the new card is listed.
        app.stepUntil(() -> count(cards) == 2, () -> {
            String message = progressMessage();
            if (message != null && !shown.contains(message)) {
                shown.add(message);
            }
        });
        // The messages are first the adding message, then the wait for the card; both must be gone
        // once the card is listed.
        assertEquals(List.of(cards.getString(R.string.admin_adding), cards.getString(R.string.idcard_add_idcardadding)), shown);
        assertNull(progressMessage());
        assertEquals("Key", text(row(cards, 1)));
        assertEquals(List.of("", "Key"), app.lock.cardNames());
        assertToast(cards, R.string.admin_add_success);
        longPress(cards, 1);
        confirm();
        assertTrue(host.runUntil(() -> count(cards) == 1, 8000));
    }

    @Test
    public void renameGivesANamelessCardItsName() {
        CHYIDCardActivity cards = openCards().get();
        longPress(cards, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        typeName("Ann");
        confirm();
        app.runUntil(() -> "Ann".equals(text(row(cards, 0))));
        assertEquals(List.of("Ann"), app.lock.cardNames());
        assertToast(cards, R.string.success);
    }

    @Test
    public void deleteRemovesTheCard() {
        CHYIDCardActivity cards = openCards().get();
        longPress(cards, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        confirm();
        app.runUntil(() -> count(cards) == 0);
        assertEquals(List.of(), app.lock.cardNames());
        assertToast(cards, R.string.admin_remove_success);
    }

    @Test
    public void switchTurnsACardOffAndOn() {
        ActivityController<CHYIDCardActivity> first = openCards();
        toggle(first.get(), 0, false);
        first.pause().stop().destroy();
        CHYIDCardActivity cards = openCards().get();
        assertFalse(((LockInfo) adapter(cards).getItem(0)).isActive());
        toggle(cards, 0, true);
        assertTrue(((SwitchCompat) row(cards, 0).findViewById(R.id.stateButton)).isChecked());
    }

    @Test
    public void cardNamesAreCheckedBeforeSending() {
        ActivityController<CHYIDCardActivity> first = openCards();
        first.get().addAction(null);
        typeName("Key");
        confirm();
        app.runUntil(() -> count(first.get()) == 2);
        first.pause().stop().destroy();
        CHYIDCardActivity cards = openCards().get();
        app.runUntil(() -> count(cards) == 2);
        assertEquals("Key", text(row(cards, 1)));
        cards.addAction(null);
        addNameErrors("Key");
        longPress(cards, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        nameErrors("", R.string.admin_enter_name_empty_title2, "Key", R.string.admin_enter_name_existed_title);
        assertEquals(List.of("", "Key"), app.lock.cardNames());
        assertEquals(2, count(cards));
    }

    @Test
    public void lockRefusalsLeaveTheCardsAsTheyWere() {
        CHYIDCardActivity cards = openCards().get();
        // These parameters make the lock refuse the card add with idcard_add_fail1.
        app.lock.setParameters(3, 0, true, true, false);
        cards.addAction(null);
        typeName("Key");
        confirm();
        assertToastSoon(cards, R.string.idcard_add_fail1);
        assertNull("no dialog left up", progressMessage());
        // the listed card is removed at the lock itself
        app.lock.keypadRemove("cards", 1);
        refusals(cards);
        assertEquals(1, count(cards));
    }

    // ---- helpers ----

    @SuppressWarnings("unchecked")
    private ActivityController<CHYTouchActivity> openTouch() {
        // button1 on the main screen opens the fingerprint screen. host.next returns its
        // controller, hence the unchecked cast, and the wait ends once a row is listed.
        app.main.buttonsAction(app.main.findViewById(R.id.button1));
        ActivityController<CHYTouchActivity> touch = (ActivityController<CHYTouchActivity>) host.next(app.main);
        app.runUntil(() -> touch.get().adapter.getCount() > 0);
        return touch;
    }

    @SuppressWarnings("unchecked")
    private ActivityController<CHYIDCardActivity> openCards() {
        // The More screen is opened only on the first call; later calls reuse it.
        if (more == null) {
            app.main.moreAction(app.main.findViewById(R.id.button1));
            more = app.next(app.main);
        }
        ListView list = more.findViewById(R.id.listView);
        ListAdapter items = list.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // The More screen's entry with id 6 opens the ID-card screen, and a real row view is
            // passed to the click.
            if (((NamedItem) items.getItem(i)).getId() == 6) {
                list.performItemClick(items.getView(i, null, list), i, i);
            }
        }
        ActivityController<CHYIDCardActivity> cards = (ActivityController<CHYIDCardActivity>) host.next(more);
        assertNotNull(cards);
        app.runUntil(() -> count(cards.get()) > 0);
        return cards;
    }

    /** Each name is refused with the error titled so; confirming the error reopens the input with it. */
    private void nameErrors(Object... nameAndTitle) {
        // The arguments alternate between a name and its error title's string id, so the length
        // must be even.
        for (int i = 0; i < nameAndTitle.length; i += 2) {
            String name = (String) nameAndTitle[i];
            typeName(name);
            assertEquals(name, app.main.getString((Integer) nameAndTitle[i + 1]), Certified.alertTitle());
            confirm();
            // The reopened input must still hold the refused name.
            assertEquals(name, ((TextView) host.dialogWith(R.id.enterName_text)
                    .findViewById(R.id.enterName_text)).getText().toString());
        }
        ((AlertDialog) host.dialogWith(R.id.enterName_text)).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The positive button backs out of the input, so nothing is sent.
        host.run(300);
    }

    /** Adding: blank, 9 letters, 5 Chinese characters (10 bytes) and a listed name are refused. */
    private void addNameErrors(String listed) {
        // A blank name of two spaces is refused as empty. 9 letters, and 5 Chinese characters at
        // 10 bytes, are both too long. The listed name is refused as taken.
        nameErrors("  ", R.string.admin_enter_name_empty_title1, "ABCDEFGHI", R.string.admin_enter_name_error_title,
                "一二三四五", R.string.admin_enter_name_error_title, listed, R.string.admin_enter_name_existed_title);
    }

    /** An entry the lock no longer holds (row 1): rename, delete and switch are refused with 02. */
    private void refusals(Activity screen) {
        // Each action is confirmed and must end in its failure toast. The name must stay
        // unchanged, and the switch must spring back on.
        longPress(screen, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        typeName("Old");
        confirm();
        assertToastSoon(screen, R.string.fail);
        assertFalse("Old".equals(text(row(screen, 0))));
        longPress(screen, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        confirm();
        assertToastSoon(screen, R.string.touch_remove_fail);
        SwitchCompat state = row(screen, 0).findViewById(R.id.stateButton);
        state.setChecked(false);
        confirm();
        assertToastSoon(screen, R.string.fail);
        assertTrue(state.isChecked());
    }

    private void toggle(Activity screen, int position, boolean on) {
        // The toast is cleared so that an earlier success toast cannot satisfy the wait.
        ShadowToast.reset();
        SwitchCompat state = row(screen, position).findViewById(R.id.stateButton);
        state.setChecked(on);
        confirm();
        assertToastSoon(screen, R.string.success);
    }

    private void typeName(String name) {
        Dialog dialog = host.dialogWith(R.id.enterName_text);
        // This fails early if no name dialog is up; otherwise the name is typed, confirmed with
        // the negative button, and followed by 300 ms of looper time.
        assertNotNull("name dialog", dialog);
        ((TextView) dialog.findViewById(R.id.enterName_text)).setText(name);
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        host.run(300);
    }

    /** Presses the confirm button (the negative one) of the newest showing alert. */
    private void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking isShowing stops a click from landing on an alert that was already dismissed.
        assertTrue(dialog.isShowing());
        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        host.run(300);
    }

    private void longPress(Activity screen, int position) {
        ListView list = screen.findViewById(R.id.listView);
        list.getOnItemLongClickListener().onItemLongClick(list, row(screen, position), position, position);
        // 200 ms of looper time lets the menu or confirm dialog that the press opens show.
        host.run(200);
    }

    /** The text of the progress dialog that is showing, or null. */
    private static String progressMessage() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only the first showing progress dialog is read.
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return String.valueOf(shadowOf((ProgressDialog) dialog).getMessage());
            }
        }
        return null;
    }

    private static ListAdapter adapter(Activity screen) {
        return ((ListView) screen.findViewById(R.id.listView)).getAdapter();
    }

    private static int count(Activity screen) {
        return adapter(screen).getCount();
    }

    private static View row(Activity screen, int position) {
        // No recycled view is passed, so the adapter binds a fresh row.
        return adapter(screen).getView(position, null, screen.findViewById(R.id.listView));
    }

    private static String text(View row) {
        return ((TextView) row.findViewById(R.id.nameText)).getText().toString();
    }

    private void assertToast(Activity screen, int text) {
        // Checks the latest toast at once, without waiting; callers use it only after the result
        // has already come in.
        assertEquals(screen.getString(text), ShadowToast.getTextOfLatestToast());
    }

    private void assertToastSoon(Activity screen, int text) {
        String expected = screen.getString(text);
        // Waits up to 20 s. The assert after it turns a timeout into a mismatch message, and the
        // reset keeps this toast from satisfying a later check.
        host.runUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }
}
