/*
 * Shows a full-screen, landscape guide to the controller buttons and then starts the emulator on
 * the bundled game. On first run, or when the ROM file is missing, a worker thread copies the raw
 * game resource into the ROMs directory. Meanwhile a Timer posts one tick per second to the
 * main-thread handler, which updates the hint. Skipping is switched on only once both the
 * countdown has ended and the game is ready. That happens either at tick 3 or through message 100
 * from the worker. After that, any key or touch launches EmulatorActivity with the ROM's file URI.
 * In in-game mode there is no countdown, and any input simply closes the screen.
 */
package com.zalneren.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garteza.EmulatorActivity;
import com.zalneren.game.nes.kdxf.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class UserGuideActivity extends Activity{

    private final String LOG_TAG="UserGuideActivity";
	private String GamePath;
	private String PspPath;
	private String curActivity;
    private Animation anim;
	private Timer mtimer;
	private CountDownTimerTask mTimerTask;
	/**
	 * Slot numbers 0 to 15 walked by showUserGuideImage; slots 2 and 6 have no constant and are
	 * matched by bare number in the switches below.
	 */
	private final int BUTTON_DPAD_UP_VIEW_ID=0;
	private final int BUTTON_DPAD_RIGHT_VIEW_ID=1;
	private final int BUTTON_DPAD_LEFT_VIEW_ID=3;
	private final int BUTTON_BACK_VIEW_ID=4;
	private final int BUTTON_START_VIEW_ID=5;
	private final int BUTTON_X_VIEW_ID=7;
	private final int BUTTON_Y_VIEW_ID=8;
	private final int BUTTON_B_VIEW_ID=9;
	private final int BUTTON_A_VIEW_ID=10;
	private final int BUTTON_LB_VIEW_ID=11;
	private final int BUTTON_RB_VIEW_ID=12;
	private final int BUTTON_LT_VIEW_ID=13;
	private final int BUTTON_RT_VIEW_ID=14;
	private final int AXIS_L_VIEW_ID=15;
	/**
	 * Chosen in onCreate from the IN_GAME_DISPLAY_MODE intent extra; in-game mode skips the
	 * countdown and closes on any input.
	 */
	private final int NORMAL_DISPLAY_MODE=0;
	private final int IN_GAME_DISPLAY_MODE=1;
	private int display_mode=NORMAL_DISPLAY_MODE;
	// Updates the hint text on each countdown tick (0..3) and once extraction finishes (100);
	// a failed extraction (101) is shown and closes the screen
	Handler mHandler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==0)
				hint.setText("进入游戏(3)");
			else if(msg.what==1)
				hint.setText("进入游戏(2)");
			else if(msg.what==2)
				hint.setText("进入游戏(1)");
			else if(msg.what==3&&!gameReady)
				hint.setText("正在解压游戏文件..");
			else if(msg.what==3&&gameReady) {
				hint.setText("按任意键进入游戏");
				isActivityCanBeSkip=true;
				playAnimation(hint);
			}
			else if(msg.what==100) {
				hint.setText("按任意键进入游戏");
				isActivityCanBeSkip=true;
				playAnimation(hint);
			}
			else if(msg.what==101) {
				// Posted by the extraction thread when copyGame returns false, so the screen never
				// offers a launch of a missing ROM.
				Toast.makeText(UserGuideActivity.this, "复制单个文件操作出错", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	};
	TextView hint;
	private StringBuilder dpadString=new StringBuilder();
    public final static  String SHORTCUT_EXTRA_KEY="org.ppsspp.ppsspp.Shortcuts";
    /**
     * Ranges 0 to 4; the timer task clamps it at 4, which is the value the extraction thread tests
     * for.
     */
    private volatile int count=0;
    /**
     * Written only on the main thread, by the handler or by onCreate in in-game mode; key and
     * touch handlers ignore input until it is true.
     */
    private boolean isActivityCanBeSkip=false;
    private volatile boolean gameReady=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.userguide);
        hint=(TextView) findViewById(R.id.hint);

        SharedPreferences settings = getSharedPreferences( "user_guide",MODE_APPEND);
        boolean firstRun = settings.getBoolean("first_run", true);

        // The intent has not been read yet, so display_mode still holds its initial NORMAL value
        // here and the first test reduces to firstRun; a missing ROM forces a copy regardless.
        if(firstRun&&display_mode==NORMAL_DISPLAY_MODE|| !isRomExist())
        {
            Thread extractThread = new Thread() {

                @Override
                public void run() {
                    if(!copyGame()) {
                        mHandler.sendEmptyMessage(101);
                        return;
                    }
                    // Set on the worker thread and read on the main thread; both fields are volatile.
                    gameReady=true;
                    // first_run is cleared only after a successful copy, so a failed copy is
                    // retried on the next launch.
                    SharedPreferences.Editor editor = getSharedPreferences( "user_guide",MODE_APPEND).edit();
                    editor.putBoolean("first_run", false);
                    editor.commit();
                    // If the countdown has already finished, the tick 3 message may have seen
                    // gameReady false, so message 100 is what enables skipping.
                    if(count>=4)
                       mHandler.sendEmptyMessage(100);
                }
            };
            extractThread.start();
        }
        else {
                // Nothing to copy, so tick 3 of the countdown will enable skipping directly.
                gameReady=true;
        }

        Intent intent=this.getIntent();
        if(intent!=null&&intent.getBooleanExtra("IN_GAME_DISPLAY_MODE",false))
            display_mode=IN_GAME_DISPLAY_MODE;
        // Normal mode starts the countdown; in-game mode makes the screen skippable at once.
        if(display_mode==NORMAL_DISPLAY_MODE)
            init();
        else{
            hint.setText("按任意键进入游戏");
            playAnimation(hint);
            isActivityCanBeSkip=true;
        }
        curActivity="kof97";
        showUserGuideImage(curActivity);
    }
    /**
     * The task first runs immediately and then every 1000 ms, so ticks 0, 1, 2 and 3 arrive at
     * about 0 s, 1 s, 2 s and 3 s.
     */
    private void init() {
		mtimer = new Timer();
		mTimerTask=new CountDownTimerTask();
		mtimer.schedule(mTimerTask,0,1000);
	}
	
	 /**
	  * For each slot 0 to 15 it writes the slot's text into its label and makes the matching image
	  * visible only when that text is non-empty. For example, slots 1 to 3 get "" and so leave the
	  * shared dpad image as the layout set it, while slot 0 turns it on.
	  */
	 private void showUserGuideImage(String curActivity)
    {  	
		TextView mTextView;
    	String text;
    	for(int i=0;i<16;i++)
    	{
    		mTextView=findViewByIdWrapper(i);
    		text=findTextByIdWrapper(i);
    		mTextView.setText(text);
    		if(!text.equals(""))
    		{
    			findImageViewByIdWrapper(i).setVisibility(View.VISIBLE);
    		}
    	}
    }

    private void playAnimation(TextView text){
        Animation anim=AnimationUtils.loadAnimation(this, R.anim.flash);
        text.startAnimation(anim);
    }
	/**
	 * Maps a slot to its label view; slots 2, 6 and any number without a case all resolve to the
	 * dpad-down label.
	 */
	private TextView findViewByIdWrapper(int viewId)
    {
		TextView mTextView=null;
		
		switch(viewId)
		{
			case BUTTON_DPAD_UP_VIEW_ID:
				mTextView=(TextView)findViewById(R.id.textview_button_dpad_up);
				break;
			case BUTTON_DPAD_RIGHT_VIEW_ID:
				mTextView=(TextView)findViewById(R.id.textview_button_dpad_right);
				break;
			case 2:
				mTextView=(TextView)findViewById(R.id.textview_button_dpad_down);
				break;
			case BUTTON_DPAD_LEFT_VIEW_ID:
				mTextView=(TextView)findViewById(R.id.textview_button_dpad_left);
				break;
			case BUTTON_BACK_VIEW_ID:
				mTextView=(TextView)findViewById(R.id.textview_button_back);
				break;
			case BUTTON_START_VIEW_ID:
				mTextView=(TextView)findViewById(R.id.textview_button_start);
				break;
			case 6:
				mTextView=(TextView)findViewById(R.id.textview_button_dpad_down);
				break;
			case BUTTON_X_VIEW_ID:
				mTextView=(TextView)findViewById(R.id.textview_button_x);
				break;
			case BUTTON_Y_VIEW_ID:
				mTextView=(TextView)findViewById(R.id.textview_button_y);
				break;
			case BUTTON_B_VIEW_ID:
				mTextView=(TextView)findViewById(R.id.textview_button_b);
				break;
			case BUTTON_A_VIEW_ID:
				mTextView=(TextView)findViewById(R.id.textview_button_a);
				break;
			case BUTTON_LB_VIEW_ID:
				mTextView=(TextView)findViewById(R.id.textview_button_lb);
				break;
			case BUTTON_RB_VIEW_ID:
				mTextView=(TextView)findViewById(R.id.textview_button_rb);
				break;
			case BUTTON_LT_VIEW_ID:
				mTextView=(TextView)findViewById(R.id.textview_button_lt);
				break;
			case BUTTON_RT_VIEW_ID:
				mTextView=(TextView)findViewById(R.id.textview_button_rt);
				break;
			case AXIS_L_VIEW_ID:
				mTextView=(TextView)findViewById(R.id.textview_axis_l);
				break;
			default:
				mTextView=(TextView)findViewById(R.id.textview_button_dpad_down);
				break;
		}
		return mTextView;
	}
    /**
     * All four dpad slots, slot 6 and the default resolve to the same dpad image, so any one of
     * them with text shows it.
     */
    private ImageView findImageViewByIdWrapper(int viewId)
    {
		ImageView mImageView=null;
		
		switch(viewId)
		{
			case BUTTON_DPAD_UP_VIEW_ID:
				mImageView=(ImageView)findViewById(R.id.dpad);
				break;
			case 2:
				mImageView=(ImageView)findViewById(R.id.dpad);
				break;
			case BUTTON_DPAD_RIGHT_VIEW_ID:
				mImageView=(ImageView)findViewById(R.id.dpad);
				break;
			case BUTTON_DPAD_LEFT_VIEW_ID:
				mImageView=(ImageView)findViewById(R.id.dpad);
				break;
			case BUTTON_BACK_VIEW_ID:
				mImageView=(ImageView)findViewById(R.id.back);
				break;
			case BUTTON_START_VIEW_ID:
				mImageView=(ImageView)findViewById(R.id.start);
				break;
			case 6:
				mImageView=(ImageView)findViewById(R.id.dpad);
				break;
			case BUTTON_X_VIEW_ID:
				mImageView=(ImageView)findViewById(R.id.x);
				break;
			case BUTTON_Y_VIEW_ID:
				mImageView=(ImageView)findViewById(R.id.y);
				break;
			case BUTTON_B_VIEW_ID:
				mImageView=(ImageView)findViewById(R.id.b);
				break;
			case BUTTON_A_VIEW_ID:
				mImageView=(ImageView)findViewById(R.id.a);
				break;
			case BUTTON_LB_VIEW_ID:
				mImageView=(ImageView)findViewById(R.id.lb);
				break;
			case BUTTON_RB_VIEW_ID:
				mImageView=(ImageView)findViewById(R.id.rb);
				break;
			case BUTTON_LT_VIEW_ID:
				mImageView=(ImageView)findViewById(R.id.lt);
				break;
			case BUTTON_RT_VIEW_ID:
				mImageView=(ImageView)findViewById(R.id.rt);
				break;
			case AXIS_L_VIEW_ID:
				mImageView=(ImageView)findViewById(R.id.l);
				break;
			default:
				mImageView=(ImageView)findViewById(R.id.dpad);
				break;
		}
		return mImageView;
	}
    
	/**
	 * Slots without a case, namely 1, 2, 3 and any number above 15, keep the initial "", which
	 * tells showUserGuideImage to leave their image alone.
	 */
	private String findTextByIdWrapper(int viewId)
    {
		String mText="";
		
		switch(viewId)
		{
			case BUTTON_DPAD_UP_VIEW_ID:
				mText=getResources().getString(R.string.button_dpad);
				break;
			case BUTTON_BACK_VIEW_ID:
				mText=getResources().getString(R.string.button_back);
				break;
			case BUTTON_START_VIEW_ID:
				mText=getResources().getString(R.string.button_start);
				break;
			case 6:
				mText="";
				break;
			case BUTTON_X_VIEW_ID:
				mText=getResources().getString(R.string.button_x);
				break;
			case BUTTON_Y_VIEW_ID:
				mText=getResources().getString(R.string.button_y);
				break;
			case BUTTON_B_VIEW_ID:
				mText=getResources().getString(R.string.button_b);
				break;
			case BUTTON_A_VIEW_ID:
				mText=getResources().getString(R.string.button_a);
				break;
			case BUTTON_LB_VIEW_ID:
				mText=getResources().getString(R.string.button_lb);
				break;
			case BUTTON_RB_VIEW_ID:
				mText=getResources().getString(R.string.button_rb);
				break;
			case BUTTON_LT_VIEW_ID:
				mText=getResources().getString(R.string.button_lt);
				break;
			case BUTTON_RT_VIEW_ID:
				mText=getResources().getString(R.string.button_rt);
				break;
			case AXIS_L_VIEW_ID:
				mText=getResources().getString(R.string.axis_l);
				break;
		}
		return mText;
	}
    /**
     * Runs on the Timer's own thread; the message carries count as it was before the increment, so
     * the handler receives 0, 1, 2, then 3.
     */
    private class CountDownTimerTask extends TimerTask
    {
         @Override    
        public void run() 
         { 
             Message ms = mHandler.obtainMessage();  
             ms.what=count;  
             Log.d(LOG_TAG, count+"");
             // count is shared with the extraction thread, which reads it to decide whether to
             // send message 100; it is advanced before the tick is sent, so that thread sees 4
             // once tick 3 can be handled.
             count++;
             if(count>=4)
             {
            	 // Count already equals 4 when this is reached, coming from 3. Cancelling stops
            	 // later runs, but this run still sends tick 3.
            	 count=4;
            	 mtimer.cancel();
             }
             ms.sendToTarget();
          } 
    }
   /**
    * Always returns true, so every key, including back, is consumed. In normal mode, keys pressed
    * before skipping is allowed do nothing.
    */
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
       if(display_mode==IN_GAME_DISPLAY_MODE)
         finish();
       else if(event!=null&&isActivityCanBeSkip) {
           // Same path as in isRomExist and copyGame: the ROMs directory plus the game_name string
           // plus ".nes".
           String RomFilePath=WelcomeActivity.getDefaultROMsDIR(this)+"/"+this.getResources().getString(R.string.game_name)+".nes";
           Uri uri=Uri.fromFile(new File(RomFilePath));
           Intent intent=new Intent(Intent.ACTION_VIEW, uri, this, EmulatorActivity.class);
           startActivity(intent);
       }
       return true;
   }

    /**
     * Mirrors onKeyDown for touch input: it closes in in-game mode, launches the emulator once
     * skipping is allowed, and consumes every event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(display_mode==IN_GAME_DISPLAY_MODE)
            finish();
        else if(event!=null&&isActivityCanBeSkip) {
            String RomFilePath=WelcomeActivity.getDefaultROMsDIR(this)+"/"+this.getResources().getString(R.string.game_name)+".nes";
            Uri uri=Uri.fromFile(new File(RomFilePath));
            Intent intent=new Intent(Intent.ACTION_VIEW, uri, this, EmulatorActivity.class);
            startActivity(intent);
        }
        return true;
    }

    @Override
    public void onPause()
    {
       super.onPause();
       // Any pause, including the one caused by starting EmulatorActivity, ends this screen, so it
       // is not left on the back stack.
       finish();
    }
    public boolean isRomExist(){
        File fg = new File(WelcomeActivity.getDefaultROMsDIR(this)+"/"+this.getResources().getString(R.string.game_name)+".nes");
        return fg.exists();
    }
    /**
     * Called from the extraction thread. It returns true when the ROM already exists or the copy
     * and rename both succeed. It returns false when the rename fails or any exception is thrown.
     */
    public boolean copyGame()
    {
        Log.d("dir","copy game");
        try {

            File dir=new File(WelcomeActivity.getDefaultROMsDIR(this));
            if(!dir.exists())
                dir.mkdir();
            File fg = new File(WelcomeActivity.getDefaultROMsDIR(this)+"/"+this.getResources().getString(R.string.game_name)+".nes");
            // An existing file is never overwritten; the copy is written to a temporary file and
            // takes the ROM's name only once it is whole, so a partial copy never stands as the ROM.
            if(!fg.exists()) {
                Log.d("dir","start to copy game");
                int bytesum = 0;
                int byteread = 0;

                // The temporary file sits next to the target, with ".tmp" appended to its path.
                File tmp = new File(fg.getPath()+".tmp");
                try (InputStream inStream = this.getResources().openRawResource(R.raw.game); //读入原文件
                     FileOutputStream fs = new FileOutputStream(tmp)) {
                    // Bytes are copied 1444 at a time until read returns -1. Bytesum is a running
                    // total printed after each chunk.
                    byte[] buffer = new byte[1444];
                    while ((byteread = inStream.read(buffer)) != -1) {
                        bytesum += byteread; //字节数 文件大小
                        System.out.println(bytesum);
                        fs.write(buffer, 0, byteread);
                    }
                }
                // A failed rename leaves the temporary file in place and reports failure, which
                // leads to message 101.
                if(!tmp.renameTo(fg))
                    return false;
                Log.d("dir","copy game success");
            }
            else
                Log.d("dir","game exist"+fg.toString());
            return true;
        }
        catch (Exception e) {
            System.out.println("复制单个文件操作出错");
            e.printStackTrace();
            return false;
        }

    }
}
