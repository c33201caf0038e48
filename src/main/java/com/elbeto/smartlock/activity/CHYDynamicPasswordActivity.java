/*
 * Shows up to five stored dynamic passwords from LockSettings in fixed text views. The list is
 * read once in onCreate, and auto-connect is switched off whenever the window gains focus.
 */
package com.elbeto.smartlock.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elbeto.smartlock.until.LockSettings;
import com.yuwentong.smartlock.neutral.R;

import java.util.ArrayList;

public class CHYDynamicPasswordActivity extends Activity implements View.OnClickListener{

    private LockSettings lockSettings;
    public void backAction(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamicpassword);
        lockSettings = LockSettings.getInstance();
        // The list is read only here, so later changes to it show only after the activity is
        // recreated.
        ArrayList<String> dynamicPasswordList = lockSettings.getPasswordList();
        // The views keep their layout text when the list is null or empty. Otherwise entries 0 to
        // 4 are read by position, as far as the list holds them.
        if (dynamicPasswordList != null && dynamicPasswordList.size() != 0)
        {
            TextView textView1 = findViewById(R.id.textview1);
            TextView textView2 = findViewById(R.id.textview2);
            TextView textView3 = findViewById(R.id.textview3);
            TextView textView4 = findViewById(R.id.textview4);
            TextView textView5 = findViewById(R.id.textview5);
            textView1.setText(dynamicPasswordList.get(0));
            if (dynamicPasswordList.size() > 1) textView2.setText(dynamicPasswordList.get(1));
            if (dynamicPasswordList.size() > 2) textView3.setText(dynamicPasswordList.get(2));
            if (dynamicPasswordList.size() > 3) textView4.setText(dynamicPasswordList.get(3));
            if (dynamicPasswordList.size() > 4) textView5.setText(dynamicPasswordList.get(4));
        }

    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            lockSettings.setAutoConnect(false);
        }
    }
}
