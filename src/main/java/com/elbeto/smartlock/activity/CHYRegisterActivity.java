/*
 * Lets the user enter a name, pick a user type and mark the lock as registered, storing the result
 * in the shared settings. saveEditAction validates the name and saves the register type, flags and
 * user type. It then broadcasts a refresh that makes the menu screen rebuild its list. The user
 * type is picked in CHYTypeActivity, which writes it straight to settings, and this screen reads
 * it back on return. Pressing Home sends the background and dismiss notifications before closing.
 */
package com.elbeto.smartlock.activity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatEditText;

import com.elbeto.smartlock.until.HomeKeyWatcher;
import com.elbeto.smartlock.until.LockSettings;
import com.yuwentong.smartlock.neutral.R;

import java.io.UnsupportedEncodingException;

public class CHYRegisterActivity extends Activity implements View.OnClickListener{

    private AppCompatEditText userNameEdit;
    private Button authorityButton;
    private LinearLayout contentView;
    private TextView registeredView;
    /**
     * Expected to hold 1 to 3, read from settings; showUserType indexes the label array with it.
     */
    private int userType;
    private LocalBroadcastManager localBroadcastManager;
    private LockSettings settings;
    private HomeKeyWatcher homeWatcher;

    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Rejects a name that is empty once spaces are removed, then one longer than 8 bytes in
     * GB2312. Chinese characters take two bytes there and ASCII one, so 4 Chinese characters (8
     * bytes) pass, while 5 (10 bytes) or 9 letters fail. If the encoding is unavailable, the byte
     * array stays empty and the length check passes.
     */
    private boolean validateUserName() {
        String name = userNameEdit.getText().toString();

        byte[] nameBytes = new byte[0];
        try {
            nameBytes = name.getBytes("GB2312");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String replaceName = name.replace(" ", "");

        if (replaceName.length() == 0) {
            showMessageDialog(getString(R.string.register_enterUserName));

            return false;
        }
        else if (nameBytes.length > 8) {
            showMessageDialog(getString(R.string.register_UserNameIsLong));

            return false;
        }

        return true;
    }

    /**
     * Maps type 1 to the first user_type label, 2 to the second and 3 to the third; other values
     * fall outside the array.
     */
    private void showUserType() {
        String[] userTypes = getResources().getStringArray(R.array.user_type);
        authorityButton.setText(userTypes[userType-1]);
    }

    private void showMessageDialog(String message) {

        AlertDialog alertDialog = new AlertDialog.Builder(CHYRegisterActivity.this)
                .setTitle(message)
                .setNegativeButton(getString(R.string.confirmButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();

        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    @Override
    public void onClick(View view) {

    }

    public void backAction(View view) {
        finish();
    }

    public void selectAuthority(View view) {
        // Request code 1; neither the code nor the result is checked on return.
        startActivityForResult(new Intent(this, CHYTypeActivity.class), 1);
    }

    /** CHYTypeActivity stores the picked type itself and returns no data, so it is read back. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        userType = settings.getUserType(null);
        showUserType();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);

        homeWatcher = new HomeKeyWatcher(this);
        homeWatcher.setOnHomePressedListener(homeListener);
        homeWatcher.startWatch();

        ToggleButton regButton = findViewById(R.id.btn_right);
        authorityButton = findViewById(R.id.authority_text);
        userNameEdit = findViewById(R.id.userName_text);
        contentView = findViewById(R.id.content_view);
        registeredView = findViewById(R.id.registered_view);
        settings = LockSettings.withContext(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Register type 0 shows the editable form with the toggle off. Type 1 shows the first
        // registered message with the toggle on. Type 2 hides the toggle and shows the second
        // message. Other values keep the layout's defaults.
        if (settings.getRegisterType(null) == 0) {
            regButton.setChecked(false);
            contentView.setVisibility(View.VISIBLE);
            registeredView.setVisibility(View.INVISIBLE);
        }
        else if (settings.getRegisterType(null) == 1) {

            regButton.setChecked(true);
            contentView.setVisibility(View.INVISIBLE);
            registeredView.setVisibility(View.VISIBLE);
            registeredView.setText(getString(R.string.register_registered1));
        }
        else if (settings.getRegisterType(null) == 2) {

            regButton.setVisibility(View.INVISIBLE);
            contentView.setVisibility(View.INVISIBLE);
            registeredView.setVisibility(View.VISIBLE);
            registeredView.setText(getString(R.string.register_registered2));
        }

        userType = settings.getUserType(null);
        showUserType();

        // Only the all-screens dismiss closes this screen. The single-screen dismiss that this
        // screen sends on Home is received by the menu screen's finishReceiver.
        IntentFilter intentFilter = new IntentFilter(getString(R.string.ALL_DISMISS_TO_HOME_NOTIFICATION));
        localBroadcastManager.registerReceiver(finishReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        homeWatcher.stopWatch();

        localBroadcastManager.unregisterReceiver(finishReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called with the toggle after its state flips. Switching on with a valid name saves register
     * type 1, the registered and changed flags and the current user type, then broadcasts
     * REFRESHMOREVIEW. An invalid name flips the toggle back off. Switching off only reopens the
     * form and leaves stored values unchanged.
     */
    public void saveEditAction(View view) {

        ToggleButton button = (ToggleButton) view;

        if (button.isChecked()) {
            if (validateUserName() == true) {
                settings.saveRegisterType(1, null);
                settings.setRegistered(true);
                settings.setRegisterChanged(true);

                contentView.setVisibility(View.INVISIBLE);
                registeredView.setVisibility(View.VISIBLE);

                settings.saveUserType(userType, null);

                registeredView.setText(getString(R.string.register_registered1));
                Intent intent = new Intent(getString(R.string.REFRESHMOREVIEW));
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
            else {
                button.setChecked(false);
            }
        }
        else {
            contentView.setVisibility(View.VISIBLE);
            registeredView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Unlike the menu screen, Home here also sends DISMISS_TO_HOME, which the menu screen's
     * finishReceiver handles, so both screens close.
     */
    HomeKeyWatcher.HomePressListener homeListener = new HomeKeyWatcher.HomePressListener() {
        @Override
        public void onHomePressed() {
            Intent intent = new Intent(getString(R.string.ENTERBACKGROUND));
            localBroadcastManager.sendBroadcast(intent);

            Intent dismissIntent = new Intent(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
            localBroadcastManager.sendBroadcast(dismissIntent);

            finish();
        }

        @Override
        public void onHomeLongPressed() {
            Intent intent = new Intent(getString(R.string.ENTERBACKGROUND));
            localBroadcastManager.sendBroadcast(intent);

            Intent dismissIntent = new Intent(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
            localBroadcastManager.sendBroadcast(dismissIntent);

            finish();
        }
    };
}
