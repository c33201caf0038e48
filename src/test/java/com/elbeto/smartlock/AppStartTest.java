package com.elbeto.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.LayoutInflater;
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
        CHYMainActivity main = host.startMain().get();
        for (int id : new int[]{R.id.nameText, R.id.lockButton, R.id.lockStateText, R.id.battery_view,
                R.id.connectedStateView, R.id.button1, R.id.button2, R.id.button3, R.id.button4}) {
            assertNotNull(main.findViewById(id));
        }
        LayoutInflater inflater = LayoutInflater.from(main);
        String[] layouts = new File("src/main/res/layout").list();
        assertEquals(24, layouts.length);
        for (String layout : layouts) {
            String name = layout.replace(".xml", "");
            assertNotNull(name, inflater.inflate(main.getResources().getIdentifier(name, "layout", main.getPackageName()), null));
        }
    }

    @Test
    public void theRightCodeCertifiesAndShowsTheLock() {
        CHYMainActivity main = enterCode("123456");
        TextView state = main.findViewById(R.id.lockStateText);
        assertTrue(host.runUntil(() -> state.length() > 0, 15000));
        assertEquals("Front door", ((TextView) main.findViewById(R.id.nameText)).getText().toString());
        assertEquals(R.drawable.green1, shadowOf(((ImageView) main.findViewById(R.id.connectedStateView))
                .getDrawable()).getCreatedFromResId());
        assertTrue(LockSettings.getInstance().isPaired());
        assertEquals(main.getString(R.string.main_lockstate_close), state.getText().toString());
    }

    @Test
    public void aWrongCodeIsRefusedAndAskedForAgain() {
        enterCode("654321");
        assertTrue(host.runUntil(() -> host.dialogWith(R.id.checkPassword_text) != null, 15000));
        assertEquals(false, LockSettings.getInstance().isPaired());
        assertEquals(0, LockSettings.getInstance().getRegisterType(null));
    }

    private CHYMainActivity enterCode(String code) {
        return app.connect(code).main;
    }
}
