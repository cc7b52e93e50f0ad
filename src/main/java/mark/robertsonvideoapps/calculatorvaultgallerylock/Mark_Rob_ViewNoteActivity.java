/*
 * Edits a text note stored at the path in the "filePath" intent extra. If the file exists, its
 * lines are loaded into the editor, and when "faceDown" is on a one-shot face-down accelerometer
 * action is set up. If the file does not exist, an empty file is created and no sensor is used.
 * Save writes the editor text and renames the file. Cancel or back deletes the file when the
 * "isnew" extra was true. onStop removes the listener and schedules a check one second later that
 * can close this, the main and the import activities.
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
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import mark.rob.calculator.applock.Mark_Rob_ToastUtils;
import mark.rob.calculator.applock.Mark_Rob_Utils;

public class Mark_Rob_ViewNoteActivity extends Activity implements View.OnClickListener{
	EditText etNote;
	String filePath;
	File file;
	/**
	 * isNew comes from the "isnew" extra and decides whether cancel or back deletes the file.
	 * isOpened makes the face-down action run only once.
	 */
	boolean isNew,isOpened;
	String text_note = "";
	PowerManager manager;
	SharedPreferences prefs;
	String URLInput;
	public int newPosition;
	SensorManager sensorManager;
	Sensor accelerometerSensor;
	TelephonyManager tmanager;
	InterstitialAd entryInterstitialAd;
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.mark_rob_view_note);
		// The ad is requested at creation, but it is shown only when an empty note is refused in
		// onClick.
		entryInterstitialAd = new InterstitialAd(this);
		entryInterstitialAd.setAdUnitId(getString(R.string.interstitial));
		AdRequest adRequest = new AdRequest.Builder().build();
		entryInterstitialAd.loadAd(adRequest);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN); // hide status bar
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Mark_Rob_Utils.setViewNightMode(findViewById(R.id.viewNightMode));
		manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		tmanager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		TextView tv =(TextView) findViewById(R.id.tv_for_Date);
		tv.setTypeface(Mark_Rob_Utils.tf);
		TextView tvNoteTitle =(TextView) findViewById(R.id.note_title);
		tvNoteTitle.setTypeface(Mark_Rob_Utils.tf);
		etNote = (EditText) findViewById(R.id.etText);
		findViewById(R.id.rlBtnSave).setOnClickListener(this);
		findViewById(R.id.rlBtnCancel).setOnClickListener(this);
		Intent it = getIntent();
		filePath = it.getStringExtra("filePath");
		isNew = it.getBooleanExtra("isnew", false);
		file = new File(filePath);
		// Only an existing file gets the face-down listener. For a newly created file,
		// sensorManager stays null, so the onResume and onStop sensor calls are skipped.
		if(file.exists()){
			StringBuilder text = new StringBuilder();
	        try {
	            BufferedReader br = new BufferedReader(new FileReader(file));
	            String line;
	            // readLine drops line endings and '\n' is appended to each line. A file containing
	            // "a\r\nb" loads as "a\nb\n", and that trailing newline is written back on save.
	            while ((line = br.readLine()) != null) {
	                text.append(line);
	                text.append('\n');
	            }
        		etNote.setText(text);
	            br.close();
	        }
	        catch (IOException e) {}
	        // selectedPos has the same meaning here: 0 opens home, 1 launches "Package_Name", 2
	        // opens "URL_Name".
	        try{
		        if(prefs.getBoolean("faceDown", false)){
		  		 newPosition = prefs.getInt("selectedPos",0);
		 		 sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		 		 accelerometerSensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
		 		 sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
		        }
	        }catch(Exception e){}
		}else{
			 try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        // Shows the current time when the screen opens, not the file's modification time.
        tv.setText(new SimpleDateFormat("MMM,d hh:mm:a").format(Calendar.getInstance().getTime()));
        etNote.setTypeface(Mark_Rob_Utils.tf);
	}
	/**
	 * Overwrites the whole file with the editor text, then renames it after the first 8
	 * characters: "Shopping list" becomes "Shopping.txt". If another file has that name, the note
	 * keeps its own. The renameTo result is not checked, and filePath keeps the old path. Returns
	 * false, with a toast, when the file cannot be written.
	 */
	private boolean saveNote(){
		try {
			OutputStreamWriter  writer = new OutputStreamWriter(new FileOutputStream(new File(filePath)));
			writer.write(etNote.getText().toString());
			writer.close();
			String newName = etNote.getText().toString();
			if(newName.length()>8){
				newName = newName.substring(0,8);
			}
			File newFile = new File(file.getParent()+"/"+newName+".txt");
			if(!newFile.exists())
				file.renameTo(newFile);
			setResult(RESULT_OK);
			finish();
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		Mark_Rob_ToastUtils.show(this, "Note could not be saved");
		return false;
	}
	@Override
	protected void onPause() {
		overridePendingTransition(0, R.anim.exit);
		super.onPause();
	}
	@Override
	public void onBackPressed() {
		// Back discards any unsaved edits. A new note's file is deleted so an abandoned note
		// leaves no empty file, while an existing file is kept unchanged.
		setResult(RESULT_CANCELED);
		if(isNew)
			file.delete();
		super.onBackPressed();
	}
    @SuppressLint("InlinedApi")
	@Override
    protected void onDestroy() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlBtnSave:
			// Only a length of zero is refused. Whitespace such as "   " is saved and the file is
			// renamed to "   .txt".
			if(etNote.getText().toString().length()<1){
				Mark_Rob_ToastUtils.show(this, "Can not create empty notes");
				if (entryInterstitialAd.isLoaded()) {
					entryInterstitialAd.show();
				}
			}
			else if(saveNote()){
				// saveNote has already set RESULT_OK and called finish, so these calls repeat it.
				setResult(RESULT_OK);
				finish();
			}
			break;
		// Same cleanup as onBackPressed: a new note's file is removed and the caller gets
		// RESULT_CANCELED.
		case R.id.rlBtnCancel:
			if(isNew)
				file.delete();
			setResult(RESULT_CANCELED);
			finish();
			break;
		default:
			break;
		}
	}
	/**
	 * Also finishes Mark_Rob_ImportActivity.act. Any exception thrown on the way ends the run
	 * silently, skipping the steps that remain.
	 */
	class LockCheckTask extends TimerTask {
		@Override
			public void run() {
			try{
				if (Mark_Rob_Utils.isRinging(tmanager)|| !Mark_Rob_Utils.getInActivityProcess(getApplicationContext()).equals(getPackageName())){
					Mark_Rob_MainActivity.main.finish();
					Mark_Rob_ImportActivity.act.finish();
					finish();
				}
				if (!Mark_Rob_Utils.isScreenOn(manager)) {
					startActivity(new Intent(getApplicationContext(),Mark_Rob_CalculatorActivity.class));
					Mark_Rob_MainActivity.main.finish();
					Mark_Rob_ImportActivity.act.finish();
					finish();
				}
			}catch(Exception e){}
		}
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop() {
		try{
		if(sensorManager!=null)
			sensorManager.unregisterListener(accelerometerListener);
		}catch(Exception e){}
		// Each onStop schedules a one-shot check 1000 ms later on a new Timer thread.
		if(tmanager!=null){
			new Timer().schedule(new LockCheckTask() , 1000);
		}
		super.onStop();
	}
	/**
	 * Registers the listener again after onStop removed it. This only happens when onCreate
	 * created sensorManager.
	 */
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
	    // z near -9.8 m/s² means face down. For example, -9.5 triggers an action and -8.0 does
	    // not.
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
             	   it_Home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
             		startActivity(it_Home);
                  }
                }
               }
          }
		}catch(Exception e){}
		
		}
	}
	private SensorEventListener accelerometerListener = new AccelerometerListener();
}
