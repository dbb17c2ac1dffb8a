/*
 * Shows a splash screen that either advances by itself or waits for buttons, depending on whether
 * the package checked through LemiKeyboard.isAppInstalled is present. If it is present, a Timer
 * posts message 50 to mHandler after three seconds. If it is not, onClick drives navigation from
 * the enter and more buttons. Both paths end in showUserGuide or enterGame, chosen by
 * isShowUserGuide, and both finish this activity. LemiInstallThread reports back to the same
 * handler with codes 1, 2 or 3 and shares downloadingDialog with it.
 */
package com.zalneren.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.garteza.EmulatorActivity;
import com.garteza.nes.input.LemiKeyboard;
import com.zalneren.game.nes.kdxf.R;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class WelcomeActivity extends Activity implements View.OnClickListener {
	
	private ImageView welcomeImg;
	private ImageButton enterBtn;
    private ImageButton moreBtn;
	
    private ProgressBar progressBar;
    private ProgressDialog downloadingDialog;	
	/**
	 * onCreate sets this to true when the stored switch is true or missing, since the default is
	 * true; leaving the splash then goes through the guide first.
	 */
	private boolean isShowUserGuide = false;
	private Timer timer;
	
	@SuppressLint("NewApi")
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 50) {		
				
				if (isShowUserGuide) {
					showUserGuide();
				} else {
					enterGame();
				}
			}
			else if(msg.what == 1)
			{
            	String reason = msg.getData().getString("reason");
            	Toast.makeText(WelcomeActivity.this, "下载失败: "+ reason, Toast.LENGTH_SHORT).show();
			}
			else if(msg.what == 2)
			{
            	Toast.makeText(WelcomeActivity.this, "下载成功, 开始安装乐米游戏厅", Toast.LENGTH_SHORT).show();  	
            	// This path must match the place where LemiInstallThread writes the file.
            	String apkPath = Environment.getExternalStorageDirectory() + "/LemiGameAssistance.apk";
				LemiKeyboard.installAPK(WelcomeActivity.this, apkPath);
			}
			else if(msg.what == 3)
			{
				Toast.makeText(WelcomeActivity.this, "下载取消", Toast.LENGTH_SHORT).show();
			}		
			
            // Runs after every code, including 50 when no dialog was ever created, which is why
            // the null check is needed.
            if( downloadingDialog != null && downloadingDialog.isShowing() )
            	downloadingDialog.dismiss();
		}
	};
	
	/**
	 * Runs once on the Timer's background thread and only posts code 50, so no views are touched
	 * from that thread.
	 */
	TimerTask mTimerTask = new TimerTask() {
		public void run() {
			Message message = mHandler.obtainMessage();
			message.what = 50;
			message.sendToTarget();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.welcome);

		welcomeImg = (ImageView) findViewById(R.id.startup);		
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		enterBtn = (ImageButton) findViewById(R.id.enterGameBtn);
        moreBtn = (ImageButton) findViewById(R.id.moreGameBtn);
        
		SharedPreferences userGuide = getSharedPreferences("user_guide", 
				Context.MODE_APPEND);	
		boolean userGuideSwitch = userGuide.getBoolean("user_guide_switch", true);

		final boolean isLemiInstalled = LemiKeyboard.isAppInstalled(this, "com.zalneren.controller.lemigameassistance");
		Log.d("Nesoid", "userGuideSwitch: " + userGuideSwitch + " isLemiInstalled: " + isLemiInstalled);
		if (userGuideSwitch)
		{		
			isShowUserGuide = true;
		}
		
        // With the package present, the buttons are hidden and never get listeners, so only the
        // 3000 ms timer leaves this screen. Without the package, nothing is scheduled and timer
        // stays null.
        if (isLemiInstalled) {
        	enterBtn.setVisibility(View.INVISIBLE);
            moreBtn.setVisibility(View.INVISIBLE);        	
        	timer = new Timer();
        	timer.schedule(mTimerTask, 3000);
        } else {
        	progressBar.setVisibility(View.INVISIBLE);
        	enterBtn.setOnClickListener(this);
            moreBtn.setOnClickListener(this);	
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops a pending task from opening the next screen after this activity is
		// destroyed.
		if (timer != null)
			timer.cancel();
	}

	public static String getDefaultROMsDIR(Context context) {
		return context.getApplicationInfo().dataDir;
	}
	
	private void showUserGuide() {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), UserGuideActivity.class);
		startActivity(intent);
        overridePendingTransition(R.anim.activity_close, R.anim.activity_open);
		finish();	
	}
	
	private void enterGame() {
		// The ROM path is the data directory plus the game_name string plus ".nes", for example
		// dataDir + "/name.nes".
		String RomFilePath = getDefaultROMsDIR(this) + "/" + getResources().getString(R.string.game_name) + ".nes";
		Uri uri = Uri.fromFile(new File(RomFilePath));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri, this, EmulatorActivity.class);
		startActivity(intent);        			
		// Finishing removes the splash from the back stack, so pressing Back does not return here.
		finish();		
	}

	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.enterGameBtn)
		{
			if (isShowUserGuide) {
				showUserGuide();
			} else {
				enterGame();
			}
		}
		else if(view.getId() == R.id.moreGameBtn)
		{
			// The check runs again on every click instead of reusing the result from onCreate,
			// because the package may have been installed since then.
			if (LemiKeyboard.isAppInstalled(this, "com.zalneren.controller.lemigameassistance")) 
            {
            	LemiKeyboard.startApp(this, "com.zalneren.controller.lemigameassistance");
            }
			else
			{		
				// Returning here when offline means no dialog is created and no download thread
				// starts.
				if(!LemiKeyboard.isNetworkConnected(this))
				{
					Toast.makeText(this, "网络连接异常，请确认网络状况后再试", Toast.LENGTH_LONG).show();
					return;
				}
				downloadingDialog = new ProgressDialog(this);
				downloadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				downloadingDialog.setMessage("正在下载乐米游戏厅......");
				downloadingDialog.setCancelable(true);
				downloadingDialog.show();				
				
				LemiInstallThread leThread = new LemiInstallThread(mHandler, downloadingDialog);
				leThread.start();
			}
		}		
	}


}
