/*
 * Plays a video full-screen from the path in the "videoPath" intent extra, and keeps the screen on
 * until the activity is destroyed. onSaveInstanceState stores the playback position and playing
 * state, and onCreate reads them back when the activity is recreated. When the "faceDown"
 * preference is on, onCreate registers an accelerometer listener and onResume registers it again.
 * On the first face-down reading, the listener opens the home screen, an app or a URL, chosen by
 * the "selectedPos" preference. onStop removes the listener and schedules a check one second later
 * that can close this activity and Mark_Rob_MainActivity.main.
 */
package mark.robertsonvideoapps.calculatorvaultgallerylock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import java.util.Timer;
import java.util.TimerTask;

import mark.rob.calculator.applock.Mark_Rob_Utils;

public class Mark_Rob_VideoViewNEWActivity extends Activity{
	VideoView videoView;
	private MediaController controller;
	public int newPosition;
	PowerManager manager;
	SharedPreferences prefs;
	String URLInput;
	SensorManager sensorManager;
	Sensor accelerometerSensor;
	TelephonyManager tmanager;
	/**
	 * Set on the first face-down reading and never cleared in this class, so at most one face-down
	 * action runs per activity instance.
	 */
	boolean isOpened;
	String videoUri;
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN); // hide status bar
		setContentView(R.layout.mark_rob_video_view_new);
		View vNightMode = findViewById(R.id.viewNightMode);
		manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		tmanager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		findViewById(R.id.btnBack).setOnClickListener(new BackClickListener());
		prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		Mark_Rob_Utils.setViewNightMode(vNightMode);
		videoView = (VideoView) findViewById(R.id.videoView1);
		videoUri = getIntent().getStringExtra("videoPath");
        // Back key events that reach the controller finish the activity. They are still passed to
        // super, so the controller handles them as usual.
        controller = new MediaController(this) {
        	@Override
        	public boolean dispatchKeyEvent(KeyEvent event) {
        	    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
        	    	finish();
        	    }
        	    return super.dispatchKeyEvent(event);
        	}
        };
        videoView.setVideoURI(Uri.parse(videoUri));
		videoView.setMediaController(controller);
        int videoPosition = 0;
        boolean isPlaying = false;
        // A fresh start plays from 0. After recreation it seeks to the saved position and resumes
        // only if it was playing: a saved 45000 ms with isPlaying false leaves the video paused at
        // 45 s.
        if(savedInstanceState != null){
        	videoPosition = savedInstanceState.getInt("videoPosition");
        	isPlaying = savedInstanceState.getBoolean("isPlaying");
        }else{
        	videoView.start();
        }
        videoView.seekTo(videoPosition);
        if(isPlaying)
        	videoView.start();
        // If the device has no accelerometer, get(0) throws and the catch hides it, so face-down
        // actions stay off. sensorManager is already assigned at that point, so onResume still
        // calls registerListener, inside its own try.
        try{
        if(prefs.getBoolean("faceDown", false)){
  		 // 0 opens the home screen, 1 launches the package in "Package_Name", 2 opens "URL_Name".
  		 // Any other value triggers nothing.
  		 newPosition = prefs.getInt("selectedPos",0);
 		 sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
 		 accelerometerSensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
 		 sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        }catch(Exception e){
        	
        }
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	    // Position is in milliseconds and is read back by the seekTo in onCreate.
	    outState.putInt("videoPosition",videoView.getCurrentPosition());
		outState.putBoolean("isPlaying", videoView.isPlaying());
	}
    @SuppressLint("InlinedApi")
	@Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }
	class BackClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	}
	/**
	 * Runs on the Timer's own thread, not the UI thread. Both checks are independent, so finish
	 * can be called twice. Any exception ends the run silently.
	 */
	class LockCheckTask extends TimerTask {
		@Override
			public void run() {
			try{
				if (Mark_Rob_Utils.isRinging(tmanager) || !Mark_Rob_Utils.getInActivityProcess(getApplicationContext()).equals(getPackageName())){
					Mark_Rob_MainActivity.main.finish();
					finish();
				}
				if (!Mark_Rob_Utils.isScreenOn(manager)) {
					// With the screen off, Mark_Rob_CalculatorActivity is started before the main
					// activity and this one are finished.
					startActivity(new Intent(getApplicationContext(),Mark_Rob_CalculatorActivity.class));
					Mark_Rob_MainActivity.main.finish();
					finish();
				}
			}catch(Exception e){
			}
		}
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop() {
		try{
		// Stops sensor events while the activity is not visible. onResume registers the same
		// listener again.
		if(sensorManager!=null)
			sensorManager.unregisterListener(accelerometerListener);
		}catch(Exception e){}
		if(tmanager!=null){
			// tmanager is always set in onCreate, so every onStop schedules a new one-shot check
			// 1000 ms later on a new Timer.
			new Timer().schedule(new LockCheckTask() , 1000);
		}
		super.onStop();
	}
	@SuppressLint("InlinedApi")
	@Override
	protected void onPause() {
		overridePendingTransition(android.R.anim.fade_in, R.anim.slidedown);
		super.onPause();
	}
	@Override
	protected void onResume() {
		try{
		if(sensorManager!=null)
		sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}catch(Exception e){}
		super.onResume();
	}
	class AccelerometerListener implements SensorEventListener{

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Empty Implementation
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		try{
	    // values[2] is the z acceleration in m/s², about +9.8 face up and -9.8 face down. For
	    // example, z = -9.6 triggers an action, while -8.5 (tilted) and 9.7 do nothing.
	    float z_value = event.values[2];
        // device facing up
        if((z_value > 9) && (z_value < 10)) {
        }
        else{
        	// device facing down
        	if(z_value > -10 && z_value < -9){
                if(!isOpened){
               	 isOpened = true;
               	 if(newPosition==1){
               	Mark_Rob_Utils.launchApp(getApplicationContext(), getPackageManager(),prefs.getString("Package_Name",null));
                 }
                 if(newPosition==2){
               	 URLInput = prefs.getString("URL_Name",null);
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(URLInput)); 
               		startActivity(i);
                 } 
                 if(newPosition==0){
             	   Intent it_Home = new Intent(Intent.ACTION_MAIN);
             	   it_Home.addCategory(Intent.CATEGORY_HOME);
             	   // NEW_TASK puts the home screen in its own task instead of stacking it on this
             	   // activity.
             	   it_Home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
             		startActivity(it_Home);
                  }
                }
               }
          }
		}catch(Exception e){}
		
		}
	}
	/**
	 * One shared instance, so unregisterListener in onStop removes the exact object that onCreate
	 * and onResume registered.
	 */
	private SensorEventListener accelerometerListener = new AccelerometerListener();
}
