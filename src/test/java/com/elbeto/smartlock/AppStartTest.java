package com.elbeto.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbeto.smartlock.activity.CHYMainActivity;
import com.elbeto.smartlock.host.AppHost;
import com.elbeto.smartlock.until.LockSettings;
import com.yuwentong.smartlock.neutral.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Certified app = new Certified();
    private final AppHost host = app.host;

    @After
    public void end() {
        app.close();
    }

    @Test
    public void mainScreenStartsWithItsViewsAndEveryLayoutInflates() {
        // Every layout file must inflate against a real activity, besides the main screen's own
        // views being present.
        CHYMainActivity main = host.startMain().get();
        for (int id : new int[]{R.id.nameText, R.id.lockButton, R.id.lockStateText, R.id.battery_view,
                R.id.connectedStateView, R.id.button1, R.id.button2, R.id.button3, R.id.button4}) {
            assertNotNull(main.findViewById(id));
        }
        LayoutInflater inflater = LayoutInflater.from(main);
        // The path is relative to the working directory, so the count of 24 holds only when tests
        // run from the module directory.
        String[] layouts = new File("src/main/res/layout").list();
        assertEquals(24, layouts.length);
        for (String layout : layouts) {
            String name = layout.replace(".xml", "");
            // Each file name without .xml is turned back into its layout id.
            assertNotNull(name, inflater.inflate(main.getResources().getIdentifier(name, "layout", main.getPackageName()), null));
        }
    }

    @Test
    public void theRightCodeCertifiesShowsTheLockAndReadsItsParametersAndPasswords() {
        CHYMainActivity main = enterCode("123456");
        TextView state = main.findViewById(R.id.lockStateText);
        // Waits up to 15 s until the lock-state text is filled in and all 5 passwords have been
        // read.
        assertTrue(host.runUntil(() -> state.length() > 0
                && LockSettings.getInstance().getPasswordList().size() == 5, 15000));
        assertEquals("Front door", ((TextView) main.findViewById(R.id.nameText)).getText().toString());
        assertEquals(R.drawable.green1, shadowOf(((ImageView) main.findViewById(R.id.connectedStateView))
                .getDrawable()).getCreatedFromResId());
        assertEquals(main.getString(R.string.main_lockstate_close), state.getText().toString());
        View battery = main.findViewById(R.id.battery_view);
        // The battery bar's width is 80 percent of its parent's width with integer division; for
        // example, a 203-pixel parent gives 162.
        assertEquals(((View) battery.getParent()).getWidth() * 80 / 100, battery.getLayoutParams().width);
        assertEquals(main.getString(R.string.certification_success), ShadowToast.getTextOfLatestToast());
        LockSettings settings = LockSettings.getInstance();
        // LockSettings is a shared instance, so these flags show what certification stored from
        // the lock's answers.
        assertTrue(settings.isPaired() && settings.isBusy() && settings.isOpen() && settings.isReservedFlag());
        assertEquals(app.lock.dynamicPasswords(), settings.getPasswordList());
    }

    @Test
    public void aCodeOfAnotherLengthOrAWrongCodeIsAskedForAgain() {
        // A 5-digit code fails the check before anything is sent; confirming the alert brings the
        // code dialog back.
        CHYMainActivity main = enterCode("12345");
        AlertDialog checkFail = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.bluetoothManager_alert_enter_password_check_fail),
                shadowOf(checkFail).getTitle().toString());
        checkFail.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        assertTrue(host.runUntil(() -> host.dialogWith(R.id.checkPassword_text) != null, 5000));
        app.type("654321");
        // A wrong code of the right length is sent; the code dialog must come back within 15 s,
        // and nothing may be left paired or registered.
        assertTrue(host.runUntil(() -> host.dialogWith(R.id.checkPassword_text) != null, 15000));
        assertFalse(LockSettings.getInstance().isPaired());
        assertEquals(0, LockSettings.getInstance().getRegisterType(null));
    }

    private CHYMainActivity enterCode(String code) {
        return app.connect(code).main;
    }
}
