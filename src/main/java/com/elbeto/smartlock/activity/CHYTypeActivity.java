/*
 * Offers three buttons that store user type 1, 2 or 3 in the shared settings and close; the
 * register screen reads that value back when this screen returns. Back and Home end the whole
 * process after a 500 ms delay without storing a type.
 */
package com.elbeto.smartlock.activity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.elbeto.smartlock.until.AppHandlers;
import com.elbeto.smartlock.until.HomeKeyWatcher;
import com.elbeto.smartlock.until.LockSettings;
import com.yuwentong.smartlock.neutral.R;

public class CHYTypeActivity extends Activity implements View.OnClickListener{
    private LockSettings settings;
    private HomeKeyWatcher homeWatcher;

    private void finishActivity() {

        finish();
    }

    /**
     * Posts to the shared app handler so that finish and System.exit(0) run 500 ms later and end
     * the process.
     */
    private void exitApp() {
        AppHandlers.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                System.exit(0);
            }
        }, 500);
    }

    HomeKeyWatcher.HomePressListener homeListener = new HomeKeyWatcher.HomePressListener() {
        @Override
        public void onHomePressed() {
            exitApp();
        }

        @Override
        public void onHomeLongPressed() {
            exitApp();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_type);

        homeWatcher = new HomeKeyWatcher(this);
        homeWatcher.setOnHomePressedListener(homeListener);
        homeWatcher.startWatch();

        settings = LockSettings.withContext(this);
        LocalBroadcastManager.getInstance(this);

        Button mainAdminBtn = findViewById(R.id.mainAdminButton);
        Button adminBtn = findViewById(R.id.adminButton);
        Button manBtn = findViewById(R.id.manButton);
        String[] userTypes = getResources().getStringArray(R.array.user_type);
        // Labels use the same user_type array the register screen shows, with index 0 standing for
        // type 1, index 1 for type 2 and index 2 for type 3.
        mainAdminBtn.setText(userTypes[0]);
        adminBtn.setText(userTypes[1]);
        manBtn.setText(userTypes[2]);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        homeWatcher.stopWatch();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The super call still runs afterwards, so the default back handling proceeds before the
        // delayed exit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            exitApp();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {

    }

    public void tapMainAdmin(View view) {
        settings.saveUserType(1, null);
        finishActivity();
    }

    public void tapAdmin(View view) {
        settings.saveUserType(2, null);
        finishActivity();
    }

    public void tapMan(View view) {
        settings.saveUserType(3, null);
        finishActivity();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
