/*
 * Lets the user pick videos from one MediaStore album, whose bucket name comes in the "albumName"
 * extra, and returns the chosen paths to the caller. A background task queries the album's videos,
 * newest first. It then fills the header with the name, the count and a round thumbnail of the
 * first video, and installs the grid adapter that the select, clear and return buttons act on.
 * When the "faceDown" preference is set, an accelerometer listener is registered in onCreate and
 * onResume and unregistered in onStop. When the device lies face down, that listener fires one
 * stored action. On each stop, a timer task runs one second later and may finish this and the
 * related vault activities, or reopen the calculator screen if the display is off.
 */
package mark.rob.test.multiVideo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import mark.rob.calculator.applock.Mark_Rob_Utils;
import mark.rob.interfaces.Mark_Rob_GalleryItemSelectListener;
import mark.rob.test.multiImage.Mark_Rob_ImagesImageModel;
import mark.robertsonvideoapps.calculatorvaultgallerylock.Mark_Rob_CalculatorActivity;
import mark.robertsonvideoapps.calculatorvaultgallerylock.Mark_Rob_ImportActivity;
import mark.robertsonvideoapps.calculatorvaultgallerylock.Mark_Rob_MainActivity;
import mark.robertsonvideoapps.calculatorvaultgallerylock.R;

@SuppressLint("NewApi")
public class Mark_Rob_NewVidePhotoActivity extends Activity implements OnClickListener, Mark_Rob_GalleryItemSelectListener {
	
	/**
	 * Created only when the load finds at least one video; until then it stays null and onClick
	 * ignores every button.
	 */
	Mark_Rob_MyGridVideoAdapter adapter;
	private GridView mGridView = null;
	TextView tvName, tvCount, tvSelected;
	ImageView ivThumb;
	/**
	 * Latch set on the first face-down reading, so the stored action fires once per activity
	 * instance; nothing here resets it.
	 */
	boolean isOpened;
	SensorManager sensorManager;
	Sensor accelerometerSensor;
	SharedPreferences prefs;
	TelephonyManager tmanager;
	PowerManager manager;
	/**
	 * Face-down action read from "selectedPos": 0 goes to the home screen, 1 launches the stored
	 * package, 2 opens the stored URL.
	 */
	public int newPosition;
	String URLInput;
	boolean isFiles;
	
	@Override
	public void onStart(){
		super.onStart();
	}
	
	@Override
	public void onStop(){
		super.onStop();
		try{
			if(sensorManager != null)
	    		sensorManager.unregisterListener(accelerometerListener);
	    } catch(Exception e){}
		
		if(tmanager != null){
			// The check runs one second after the stop on a Timer thread, not on the main thread.
			new Timer().schedule(new CallAndScreenCheckTask(), 1000);
		}
	}
	
	@Override
	protected void onPause(){
		overridePendingTransition(0, R.anim.exit);
		super.onPause();
	}
	
	@Override
	protected void onResume(){
		overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out); 
	    try{
			if(sensorManager != null)
	    		sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
	    } catch(Exception e){}
		super.onResume();
	}
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mark_rob_new_video_images);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Mark_Rob_Utils.setViewNightMode(findViewById(R.id.viewNightMode));
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		tmanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		
		mGridView = (GridView) findViewById(R.id.gridview);
		
		ivThumb = (ImageView)findViewById(R.id.iv_albumThumb);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int deviceWidth = dm.widthPixels;
		// Scales the thumbnail to 120 px per 480 px of screen width; for example, a 1080 px wide
		// screen gives 120*1080/480 = 270 px square.
		ivThumb.setLayoutParams(new RelativeLayout.LayoutParams(120 * (deviceWidth) / 480,120 * (deviceWidth) / 480));
		
		tvName = (TextView)findViewById(R.id.tv_albumName);
		
		
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/MONTSERRAT-REGULAR.TTF");
		tvName.setTypeface(tf);
		
		
		TextView tv = (TextView) findViewById(R.id.textView1);
		tv.setText("Video Gallery");
		tv.setTypeface(tf);
		
		tvCount = (TextView)findViewById(R.id.tv_count);
		tvSelected = (TextView)findViewById(R.id.tv_selected_count);
		
		tvCount.setTypeface(tf);
		tvSelected.setTypeface(tf);
		
		final String bucketName = getIntent().getStringExtra("albumName");
		
		// The query runs off the main thread; onPostExecute runs on the UI thread, and it is the
		// only place where the adapter is set.
		new AsyncTask<Void, Void, ArrayList<Mark_Rob_ImagesImageModel>>() {

			@Override
			protected void onPreExecute() {
				tvName.setText("Loading Videos");
				super.onPreExecute();
			}
			
			@Override
			protected ArrayList<Mark_Rob_ImagesImageModel> doInBackground(Void... params) {
				return videoListByAlbum(bucketName);
			}
			
			@Override
			protected void onPostExecute(final ArrayList<Mark_Rob_ImagesImageModel> result) {
				
				tvName.setText(bucketName);
				tvCount.setText(result.size()+" Video(s)");
				
				if(result.size() > 0){
					
					// The first item is the newest video because of the DATE_TAKEN DESC order;
					// Glide decodes and centre-crops a frame, the target wraps it in a circular
					// drawable, and a failed load shows error_video.
					Glide.with(getApplicationContext()).load(result.get(0).path).asBitmap().centerCrop().error(R.drawable.error_video).into(new BitmapImageViewTarget(ivThumb) {
		                     @Override
		                     protected void setResource(Bitmap resource) {
		                         RoundedBitmapDrawable circularBitmapDrawable =
		                             RoundedBitmapDrawableFactory.create(getResources(), resource);
		                         circularBitmapDrawable.setCircular(true);
	                        	 ivThumb.setImageDrawable(circularBitmapDrawable);
		                     }
		                 });
					
					adapter = new Mark_Rob_MyGridVideoAdapter(Mark_Rob_NewVidePhotoActivity.this, result,Mark_Rob_NewVidePhotoActivity.this);
					adapter.setVisible(0);
					mGridView.setAdapter(adapter);
				}
				
				
			}
			
		}.execute();
		
		
	// These three buttons do nothing until the background load has set the adapter.
	findViewById(R.id.rlGetSelected).setOnClickListener(this);
	findViewById(R.id.rlSelectAll).setOnClickListener(this);
	findViewById(R.id.rlDeselectAll).setOnClickListener(this);
		
		
		try{
			// Off by default; the try means a device with an empty accelerometer list, where
			// get(0) throws, still opens the screen without the feature.
			if(prefs.getBoolean("faceDown", false)){
	    		newPosition = prefs.getInt("selectedPos", 0);
	    		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	    		accelerometerSensor = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
	    		sensorManager.registerListener(accelerometerListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
	    	}
	    } catch(Exception e){}
	}
	
	private ArrayList<Mark_Rob_ImagesImageModel> videoListByAlbum(String bucketName){
		ArrayList<Mark_Rob_ImagesImageModel> list = new ArrayList<Mark_Rob_ImagesImageModel>();
		try{
			Cursor mVideoCursor;
			
			// Matches the bucket display name exactly and sorts by DATE_TAKEN descending.
			mVideoCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					null, MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME+" = ?", new String[]{bucketName}, MediaStore.Video.Media.DATE_TAKEN+ " DESC");	//order data by date	 
			
			// An empty cursor gives an empty list and rows without a path are skipped. On an
			// exception, the videos collected so far are returned.
			if(mVideoCursor.getCount()>0){
				String filePath = null;
				mVideoCursor.moveToFirst();
				do{
					filePath = mVideoCursor.getString(mVideoCursor.getColumnIndex(MediaStore.Video.Media.DATA));
					if(filePath != null)
						list.add(new Mark_Rob_ImagesImageModel(filePath,true,new File(filePath).getName(),true));		
				}while (mVideoCursor.moveToNext());
				mVideoCursor.close();
				
			}else {
				mVideoCursor.close();
			}
		}catch(Exception e){e.printStackTrace();}
		
		return list;
	}
	
	@Override
	protected void onDestroy() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		if(adapter == null) return;
		switch (v.getId()) {
		case R.id.rlGetSelected:
			// Paths of the items currently selected in the adapter.
			ArrayList<String> listPaths = adapter.getSelectedModel();
			// With nothing selected, the activity shows a toast and stays open, so the caller gets
			// no result.
			if(listPaths.isEmpty()){
				Toast.makeText(this, "must select atleast One Video", Toast.LENGTH_LONG).show();
				return;
			}
			Intent it=new Intent();
			// The ArrayList of Strings is stored as a Serializable extra under "paths".
			it.putExtra("paths", listPaths);
			setResult(RESULT_OK, it);
			finish();
			break;

		case R.id.rlSelectAll:
			adapter.setAllSelected();
			break;
			
		case R.id.rlDeselectAll:
			adapter.clearSelection();
			break;
			

		default:
			break;
		}
	}

	@Override
	public void onItemSelected(int count) {
		// Called by the adapter whenever the number of selected items changes.
		tvSelected.setText(count+" items(s) selected");
		
	}
	/**
	 * A single instance is used for every register and unregister call, so unregisterListener
	 * removes the same listener that was added.
	 */
	private SensorEventListener accelerometerListener = new AccelerometerListener();
	
	class AccelerometerListener implements SensorEventListener{
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			try{
				float z_value = event.values[2];
				// z near +9.8 means gravity along +z with the screen facing up, which triggers
				// nothing; a value between -10 and -9 means the device is lying face down.
				if(z_value > 9 && z_value < 10){
					
				}else if(z_value > -10 && z_value < -9){
					if(isOpened == false){
						isOpened = true;
						if(newPosition == 1)
			  				Mark_Rob_Utils.launchApp(getApplicationContext(), getPackageManager(), prefs.getString("Package_Name", null));
			  			if(newPosition == 2){
			  				URLInput = prefs.getString("URL_Name", null);
			  				// The URL comes from the "URL_Name" preference and is parsed as given.
			  				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URLInput)));
			  			}
			  			if(newPosition == 0){
			  				// A home intent sends the user to the launcher, moving this screen out
			  				// of view.
			  				Intent it_Home = new Intent(Intent.ACTION_MAIN);
			  			    it_Home.addCategory(Intent.CATEGORY_HOME);
			  			    it_Home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			  			    startActivity(it_Home);
			  			}
					}
				}
			}catch(Exception e){}	
		}
	}
	
	class CallAndScreenCheckTask extends TimerTask {
        @Override
        public void run() {
        	try{
        		// Fires when the phone is ringing or when the foreground process package is not
        		// this app; it finishes the main, album, import and current activities through
        		// their static references.
        		if(Mark_Rob_Utils.isRinging(tmanager) || !(Mark_Rob_Utils.getInActivityProcess(getApplicationContext()).equals(getPackageName()))){
        			Mark_Rob_MainActivity.main.finish();
        			Mark_Rob_NewVideoAlbumActivity.act.finish();
        			Mark_Rob_ImportActivity.act.finish();
        			Mark_Rob_NewVidePhotoActivity.this.finish();
        		}
        		
        		// When the screen is off, the calculator activity is started before the vault
        		// activities are finished, so it is what remains.
        		if(!Mark_Rob_Utils.isScreenOn(manager)){
        			startActivity(new Intent(getApplicationContext(), Mark_Rob_CalculatorActivity.class));
        			Mark_Rob_MainActivity.main.finish();
        			Mark_Rob_NewVideoAlbumActivity.act.finish();
        			Mark_Rob_ImportActivity.act.finish();
        			Mark_Rob_NewVidePhotoActivity.this.finish();
        		}
        	} catch(Exception e){}
        }
	}
}
