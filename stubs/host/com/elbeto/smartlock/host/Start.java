/*
 * Starts the app under Robolectric, its host here, with the stand-in lock "Front door" (admin code
 * 123456) in range. The app scans, connects and asks for the code by itself; the code given as the
 * system property "code" is typed into its password dialog. The run prints what the main screen
 * shows and saves it as a PNG (system property "png", target/main-screen.png by default).
 */
package com.elbeto.smartlock.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbeto.smartlock.activity.CHYMainActivity;
import com.elbeto.smartlock.stub.StandInLock;
import com.elbeto.smartlock.until.LockSettings;
import com.yuwentong.smartlock.neutral.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @Test
        public void start() throws IOException {
            AppHost host = new AppHost();
            host.radio.put(new StandInLock("Front door", "123456"));
            CHYMainActivity main = host.startMain().get();
            System.out.println("Stand-in lock \"Front door\" in range; the app scans and connects.");
            if (!host.runUntil(() -> host.dialogWith(R.id.checkPassword_text) != null, 30000)) {
                throw new IllegalStateException("the app did not ask for the code");
            }
            Dialog dialog = host.dialogWith(R.id.checkPassword_text);
            String code = System.getProperty("code", "");
            System.out.println("The app asks for the code; typing " + code);
            ((TextView) dialog.findViewById(R.id.checkPassword_text)).setText(code);
            ((AlertDialog) dialog).getButton(Dialog.BUTTON_NEGATIVE).performClick();
            TextView state = main.findViewById(R.id.lockStateText);
            host.runUntil(() -> state.length() > 0 || host.dialogWith(R.id.checkPassword_text) != null, 20000);
            if (host.dialogWith(R.id.checkPassword_text) != null) {
                System.out.println("Refused: the lock did not take the code, and the app asks for it again.");
            }
            report(main);
            host.close();
        }

        private static void report(CHYMainActivity main) throws IOException {
            View battery = main.findViewById(R.id.battery_view);
            View bar = (View) battery.getParent();
            boolean connected = shadowOf(((ImageView) main.findViewById(R.id.connectedStateView)).getDrawable())
                    .getCreatedFromResId() == R.drawable.green1;
            System.out.println("Lock name:   " + ((TextView) main.findViewById(R.id.nameText)).getText());
            System.out.println("Connected:   " + (connected ? "yes" : "no"));
            System.out.println("Certified:   " + (LockSettings.getInstance().isPaired() ? "yes" : "no"));
            System.out.println("Lock state:  " + ((TextView) main.findViewById(R.id.lockStateText)).getText());
            System.out.println("Battery bar: " + battery.getWidth() + " of " + bar.getWidth() + " px");
            View root = main.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String png = System.getProperty("png", "target/main-screen.png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to " + png);
        }
    }
}
