package com.elbeto.smartlock.activity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.elbeto.smartlock.until.HomeKeyWatcher;
import com.yuwentong.smartlock.neutral.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CHYAboutActivity extends Activity {
	private LocalBroadcastManager broadcaster;
	private HomeKeyWatcher homePressMonitor;  //home按钮事件的监听器
	
	/**
	 * Closes this screen whenever the dismiss-all action arrives over the local broadcaster; it is
	 * registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	/**
	 * The public (View) signature matches the form a layout's onClick attribute calls.
	 */
	public void backAction(View view) {
		this.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);

		AppCompatTextView versionText = findViewById(R.id.appVersionText);
		AppCompatTextView rightText = findViewById(R.id.appRightText);
		// Retrieve application version
		try {
			// Flag 0 asks only for basic package data, which is enough for versionName.
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			versionText.setText(info.versionName);
		} catch (Exception e) {
			e.printStackTrace();
			// If the package lookup throws, the screen shows "1.0" instead of failing.
			versionText.setText("1.0");
		}

		// The "yyyy" pattern yields the four-digit current year in the default locale, which fills
		// the placeholder in the about_right string.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy");
		Date date = new Date(System.currentTimeMillis());
		String yearFormat = formatter.format(date);

		rightText.setText(String.format(getString(R.string.about_right),
				yearFormat));
		
		homePressMonitor = new HomeKeyWatcher(this);  //初始化 HomeKeyWatcher对象
		homePressMonitor.setOnHomePressedListener(homePressListener); //设置监听器
		homePressMonitor.startWatch();  //开始监听
		
	    broadcaster = LocalBroadcastManager.getInstance(this);
        IntentFilter dismissFilter = new IntentFilter(getString(R.string.ALL_DISMISS_TO_HOME_NOTIFICATION)); 
        broadcaster.registerReceiver(finishReceiver,dismissFilter);
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // Stopping the watcher and unregistering the receiver here keeps a destroyed screen from
	    // getting further callbacks.
	    homePressMonitor.stopWatch();
	    broadcaster.unregisterReceiver(finishReceiver);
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
	 * Both callbacks run the same sequence: tell local listeners the app is going to the
	 * background, ask other screens to dismiss to home, then close this one.
	 */
	HomeKeyWatcher.HomePressListener homePressListener = new HomeKeyWatcher.HomePressListener() {
	    @Override
	    public void onHomePressed() {
	    	Intent enterBackgorundIntent = new Intent(getString(R.string.ENTERBACKGROUND));
	    	broadcaster.sendBroadcast(enterBackgorundIntent);
	    	
        	Intent intent = new Intent(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
        	broadcaster.sendBroadcast(intent);
        	
        	finish();
	    }
	
	    @Override
	    public void onHomeLongPressed() {
	    	Intent enterBackgorundIntent = new Intent(getString(R.string.ENTERBACKGROUND));
	    	broadcaster.sendBroadcast(enterBackgorundIntent);
	    	
        	Intent intent = new Intent(getString(R.string.DISMISS_TO_HOME_NOTIFICATION));
        	broadcaster.sendBroadcast(intent);
        	
        	finish();
	    }
	};
}
