/*
 * Shows a pattern grid and runs one of three flows chosen by the intent action: create (draw,
 * record an encoded pattern, redraw to confirm, return it), compare (check the drawing against a
 * given or stored pattern, then unlock a package or re-enable Wi‑Fi or Bluetooth) or captcha
 * verify. When locking another app it can also start fingerprint authentication through an Android
 * keystore key, hide behind a fake crash dialog, and photograph whoever fails the pattern a set
 * number of times. Between draws the pending encoded pattern is kept as an extra on the activity's
 * own intent, and the retry count lives in a field. Every outcome leaves through
 * finishWithResultOk or finishWithNegativeResult, which call setResult and can also notify an
 * optional ResultReceiver and optional PendingIntents. onPause finishes the screen unless the
 * background picker is open, so leaving the screen means unlocking again.
 */
package mark.rob.applock.lockpattern;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewAnimationUtils;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import mark.rob.applock.lockpattern.Mark_Rob_LockPatternView.Cell;
import mark.rob.applock.lockpattern.Mark_Rob_LockPatternView.DisplayMode;
import mark.rob.applock.lockpattern.Mark_Rob_LockPatternView.OnPatternListener;
import mark.rob.calculator.applock.Mark_Rob_BackGroundsActivity;
import mark.rob.calculator.applock.Mark_Rob_MyAppLockService;
import mark.rob.calculator.applock.Mark_Rob_Utils;
import mark.rob.calculator.applock.Mark_Rob_WindowChangeDetectingService;
import mark.rob.lockpattern.utils.Mark_Rob_AlpSettings;
import mark.rob.lockpattern.utils.Mark_Rob_Encrypter;
import mark.rob.lockpattern.utils.Mark_Rob_LoadingView;
import mark.rob.lockpattern.utils.Mark_Rob_UI;
import mark.robertsonvideoapps.calculatorvaultgallerylock.Mark_Rob_DbIntruderData;
import mark.robertsonvideoapps.calculatorvaultgallerylock.Mark_Rob_FingerprintHandler;
import mark.robertsonvideoapps.calculatorvaultgallerylock.R;

/**
 * TargetApi only silences lint for the fingerprint and keystore calls below; it adds no runtime
 * version check.
 */
@TargetApi(23)
public class Mark_Rob_LockPatternActivity extends Activity {

	/**
	 * Used as a prefix so every action and extra key below is unique to this class's fully
	 * qualified name.
	 */
	private static final String CLASSNAME = Mark_Rob_LockPatternActivity.class.getName();

	/**
	 * These actions select the flow in initContentView, PatternListener and both finish methods;
	 * any other action gets none of the flow-specific setup.
	 */
	public static final String ACTION_COMPARE_PATTERN = CLASSNAME + ".COMPARE_PATTERN";
	public static final String ACTION_CREATE_PATTERN = CLASSNAME + ".CREATE_PATTERN";
	public static final String ACTION_VERIFY_CAPTCHA = CLASSNAME + ".VERIFY_CAPTCHA";

	public static final String EXTRA_THEME = CLASSNAME + ".THEME";

	/**
	 * Optional PendingIntents: the forgot one is sent by the confirm button in compare mode, OK by
	 * finishWithResultOk, and CANCELLED by finishWithNegativeResult with the same result code.
	 */
	public static final String EXTRA_PENDING_INTENT_FORGOT_PATTERN = CLASSNAME + ".PENDING_INTENT_FORGOT_PATTERN";
	public static final String EXTRA_PENDING_INTENT_OK = CLASSNAME + ".PENDING_INTENT_OK";
	public static final String EXTRA_PENDING_INTENT_CANCELLED = CLASSNAME + ".PENDING_INTENT_CANCELLED";
	/**
	 * Optional ResultReceiver that gets the result code plus a bundle holding the pattern or the
	 * retry count.
	 */
	public static final String EXTRA_RESULT_RECEIVER = CLASSNAME + ".RESULT_RECEIVER";

	/**
	 * On failure this holds mRetryCount; on success it holds mRetryCount + 1, which counts the
	 * successful attempt, so two wrong draws and then a right one report 3.
	 */
	public static final String EXTRA_RETRY_COUNT = CLASSNAME + ".RETRY_COUNT";


	/**
	 * The pattern to compare or to check
	 */
	public static final String EXTRA_PATTERN = CLASSNAME + ".PATTERN";

	/**
	 * Custom result codes besides RESULT_OK and RESULT_CANCELED, passed through setResult, the
	 * receiver and the cancelled PendingIntent.
	 */
	public static final int RESULT_FAILED = 2;
	public static final int RESULT_FORGOT_PATTERN = 3;

	/**
	 * An explicit component plus the action; there is no data URI.
	 */
	public static Intent newIntentToCreatePattern(Context context) {
		return new Intent(ACTION_CREATE_PATTERN, null, context, Mark_Rob_LockPatternActivity.class);
	}

	public static void startToCreatePattern(Object caller, Context context, int requestCode) {
		call_startActivityForResult(caller, newIntentToCreatePattern(context), requestCode);
	}

	/**
	 * Reflection lets the caller be any object with a public startActivityForResult(Intent, int),
	 * such as an Activity or a Fragment, because getMethod also finds inherited public methods.
	 * Any failure, such as a caller without that method, is only logged, so this returns normally
	 * and the caller is not told.
	 */
	public static void call_startActivityForResult(Object caller, Intent intent, int requestCode) {
		try {
			Method startActivityForResult = caller.getClass().getMethod("startActivityForResult", Intent.class, int.class);
			startActivityForResult.setAccessible(true);
			startActivityForResult.invoke(caller, intent, requestCode);
		} catch (Throwable t) {
			Log.e(CLASSNAME, t.getMessage(), t);
			new RuntimeException(t);
		}
	}

	/**
	 * The pattern extra is optional; when it is absent, doComparePattern falls back to the pattern
	 * stored in settings.
	 */
	public static Intent newIntentToComparePattern(Context context, char[] pattern) {
		Intent result = new Intent(ACTION_COMPARE_PATTERN, null, context, Mark_Rob_LockPatternActivity.class);
		if (pattern != null) {
			result.putExtra(EXTRA_PATTERN, pattern);
		}
		return result;
	}

	public static void startToComparePattern(Object caller, Context context, int requestCode, char[] pattern) {
		call_startActivityForResult(caller, newIntentToComparePattern(context, pattern), requestCode);
	}

	public static Intent newIntentToVerifyCaptcha(Context context) {
		return new Intent(ACTION_VERIFY_CAPTCHA, null, context, Mark_Rob_LockPatternActivity.class);
	}

	public static void startToVerifyCaptcha(Object caller, Context context, int requestCode) {
		call_startActivityForResult(caller, newIntentToVerifyCaptcha(context), requestCode);
	}

	/**
	 * Swipe distance needed to dismiss the fake cover, set after layout to 45% of the button
	 * width.
	 */
	private int maxWidth;

	/**
	 * Rotation in degrees applied to the captured photo, computed in captureSelfie.
	 */
	int orientaion;
	/**
	 * Number of wrong attempts in this instance after which one photo is taken; read from
	 * preferences with a default of 1.
	 */
	int tryCount;
	/**
	 * Directory for intruder photos under the app's private files; the trailing slash lets a file
	 * name be appended directly.
	 */
	String path;

	/**
	 * Shared editor used for the isFirstFake, wifiDisabled, btDisabled and isNew flags; each write
	 * is committed at once.
	 */
	SharedPreferences.Editor mEditor;
	/**
	 * True when launched as a lock over another app; it gates fingerprint auth, the fake cover and
	 * photos, and makes back go to the home screen.
	 */
	boolean isFromLock;
	/**
	 * Read from the "isMute" preference, default true; when false, the system stream is muted
	 * while a photo is taken.
	 */
	boolean isSound;
	private int width;
	private int height;
	/**
	 * Bluetooth lock: on success the adapter is enabled and btDisabled is cleared.
	 */
	boolean btLock;
	/**
	 * Request code for the background picker, matched in onActivityResult.
	 */
	protected static final int REQ_THEME_CHANGED = 999;
	/** True while the background picker is open over this screen: its pause must not finish the lock. */
	boolean themeOpen;
	/**
	 * Wi‑Fi lock: on success Wi‑Fi is enabled and wifiDisabled is cleared.
	 */
	boolean wifiLock;
	/**
	 * Only changes which prompt text compare mode shows.
	 */
	boolean fromReset;
	/**
	 * Chooses which service's static locked_list is updated when an app is unlocked.
	 */
	boolean fromAccess;
	SharedPreferences mSharedPreference;



	/**
	 * Wrong attempts in this activity instance, compared with tryCount in captureSelfie.
	 */
	private int wrongCount;


	/**
	 * Locked package taken from the intent in initContentView; it is used for the label, the icon
	 * and for removing the package from the locked lists.
	 */
	private String packName;

	/**
	 * Order matters here: loadSettings must run before initContentView, which reads mStealthMode
	 * and mCaptchaWiredDots. mIntentResult must exist before any finish method runs. The
	 * findViewById calls need the layout that initContentView sets.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Stored before loadSettings reads it back, so the confirmed pattern is saved unless
		// manifest meta-data sets autoSavePattern.
		Mark_Rob_AlpSettings.Security.setAutoSavePattern(this, true);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


		// Written to settings before loadSettings reads it, so the intent's value wins unless the
		// manifest meta-data has stealthMode.
		boolean stealthMode = getIntent().getBooleanExtra("isStealthMode",false);
		isFromLock = getIntent().getBooleanExtra("isFromLock",false);
		fromReset = getIntent().getBooleanExtra("fromReset", false);
		fromAccess = getIntent().getBooleanExtra("fromAccess", false);

		Mark_Rob_AlpSettings.Display.setStealthMode(this, stealthMode);

		loadSettings();

		mIntentResult = new Intent();
		// Default result, so leaving by any route that skips the finish methods reports a cancel.
		setResult(RESULT_CANCELED, mIntentResult);


		initContentView();


		mSharedPreference = PreferenceManager.getDefaultSharedPreferences(Mark_Rob_LockPatternActivity.this);
		isSound = mSharedPreference.getBoolean("isMute",true);
		mEditor = mSharedPreference.edit();
		wifiLock = getIntent().getBooleanExtra("wifiLock",false);
		btLock = getIntent().getBooleanExtra("btLock", false);

		path = getFilesDir()+"/selfieVault/";
		// The default 1 means the first wrong attempt triggers a photo.
		tryCount = mSharedPreference.getInt("tryCount", 1);

		// Overlay that the circular reveal shrinks away after a fingerprint succeeds.
		rlMain = findViewById(R.id.rll_main);


		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Screen size used as the downsampling target for saved photos.
		width = dm.widthPixels;
		height = dm.heightPixels;

		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		Boolean clrEnabled = sharedPref.getBoolean("clr1",false);
		int bgColor = sharedPref.getInt("clr", 0);

		// When a solid colour is chosen, the image is cleared and the colour is used as the view's
		// background.
		if(clrEnabled){
			ImageView bgImage = findViewById(R.id.imageView1);
			bgImage.setImageBitmap(null);
			bgImage.setBackgroundColor(bgColor);
		}


		// Fingerprint auth is offered only when the preference is on and this screen locks another
		// app.
		if(mSharedPreference.getBoolean("isFinger",false) && isFromLock) {

			keyguardManager =
					(KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			fingerprintManager =
					(FingerprintManager) getSystemService(FINGERPRINT_SERVICE);

			if (!fingerprintManager.isHardwareDetected()) {
				/**
				 * An error message will be displayed if the device does not contain the fingerprint hardware.
				 */
				Toast.makeText(getApplicationContext(),
						"FingerPrint Hardware not found",
						2000).show();
			} else {
				// Needs both a secure keyguard and an enrolled fingerprint. The return ends
				// onCreate here, so the fake cover and the theme icon listener below are not set
				// up in this case.
				if (!keyguardManager.isKeyguardSecure() || !fingerprintManager.hasEnrolledFingerprints()) {
					// Show a message that the user hasn't set up a fingerprint or lock screen.
					Toast.makeText(this,
							"Register at least one fingerprint in Settings",

							2000).show();
					return;
				}

				// The key is regenerated under the fixed alias on each launch before cipherInit
				// loads it. If cipherInit fails, no scan starts and the pattern remains the only
				// way in.
				generateKey();

				if (cipherInit()) {
					cryptoObject =
							new FingerprintManager.CryptoObject(cipher);
					helper = new Mark_Rob_FingerprintHandler(this);
					// A successful scan reaches exitFromFinger through FingerScanCreateListener.
					helper.startAuth(fingerprintManager, cryptoObject,new FingerScanCreateListener());
				}
			}

		}

		// The fake cover is a crash-style dialog inflated over the lock, and it is dismissed by a
		// swipe on its button.
		if(mSharedPreference.getBoolean("isFakeCover",false) && isFromLock) {

			View fakeCover = ((ViewStub) findViewById(R.id.stub1)).inflate();


			// The label stays "App" if the package lookup fails.
			String appName = "App";

			if (wifiLock) {
				appName = "Wifi";
			} else if (btLock) {
				appName = "Bluetooth";
			} else {
				try {
					appName = (String) getPackageManager().getApplicationInfo(packName, 0).loadLabel(getPackageManager());
				} catch (NameNotFoundException e) {

				}
			}




			((TextView) fakeCover.findViewById(R.id.textView1)).setText("Unfortunately, "+appName+" has stopped");



			final FrameLayout okButton = (FrameLayout) fakeCover.findViewById(R.id.fra);


			// Posted so it runs after layout; before that getWidth returns 0.
			okButton.post(new Runnable() {
				@Override
				public void run() {
					// For example, a 400 px button gives a threshold of 180 px.
					maxWidth = okButton.getWidth() * 45 / 100;
				}
			});


			okButton.setOnClickListener(new FakeCoverClickListener());

			okButton.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View vi, MotionEvent event) {
					switch (event.getAction()) {

						case MotionEvent.ACTION_DOWN: {
							firstX = (int) event.getX();
							// Covers a touch that arrives before the post above has run, or a very
							// narrow button: 200 px is used instead.
							if (maxWidth < 50) {
								maxWidth = 200;
							}
							break;
						}
						case MotionEvent.ACTION_UP:
							lastX = (int) event.getX();

							// a swipe to the right far enough hides the fake cover
							if (lastX - firstX >= maxWidth) {
								fakeCover.setVisibility(View.GONE);
								return true;
							}

							else if (lastX - firstX >= 50) {
								return true;
							}
							break;
					}
					return false;
				}

			});


		}

		findViewById(R.id.rlThemeIcon).setOnClickListener(new ThemeIconClickListener());

	}

	class FakeCoverClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {

			// The first tap only shows the swipe hint and stores isFirstFake false; later taps act
			// as back, which goes home when locking.
			if(mSharedPreference.getBoolean("isFirstFake",true)) {
				Toast.makeText(getApplicationContext(),"Swipe from left to right on button.",Toast.LENGTH_SHORT).show();
				mEditor.putBoolean("isFirstFake",false);mEditor.commit();
			} else {
				onBackPressed();
			}

		}

	}

	protected int firstX;

	protected int lastX;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared for any result, so the next onPause finishes the lock again.
		themeOpen = false;
		// The picker leaves the new background in lock_bg.jpg. If the file is missing, the
		// previous bitmap value, possibly null, is set instead.
		if (requestCode == REQ_THEME_CHANGED && resultCode == RESULT_OK) {
			File file = new File(getFilesDir() + "/lock_bg.jpg");
			ImageView bgImage = (ImageView) findViewById(R.id.imageView1);
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			try {
				bitmap = BitmapFactory.decodeStream(new FileInputStream(file), null, options);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			bgImage.setImageBitmap(bitmap);


		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	class ThemeIconClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// themeOpen is set before starting the picker because starting it pauses this
			// activity, and onPause would otherwise finish it.
			Intent itTheme = new Intent(getApplicationContext(),
					Mark_Rob_BackGroundsActivity.class);
			itTheme.putExtra("fromLock", true);
			themeOpen = true;
			startActivityForResult(itTheme, REQ_THEME_CHANGED);
		}

	}

	Bitmap bitmap;

	/**
	 * Rebuilds the layout; initContentView keeps the prompt text, the button state and the view
	 * mode across the rebuild.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		initContentView();
	}

	/**
	 * Back is handled only in compare mode: any pending check is cancelled, a lock goes home, and
	 * the result is a cancel. Other actions use the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
				if (mLoadingView != null) {
					mLoadingView.cancel(true);
				}
				if (isFromLock) {
					onBackPressed();
				}
				finishWithNegativeResult(RESULT_CANCELED);
				consumed = true;
			}
		}

		return consumed ? consumed : super.onKeyDown(keyCode, event);
	}

	/**
	 * Only before Honeycomb: a touch outside the decor view by more than the slop cancels. With a
	 * 16 px slop, x = -20 counts as outside.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
				&&
				event.getAction() == MotionEvent.ACTION_DOWN
				&& getWindow().peekDecorView() != null) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			int slop = ViewConfiguration.get(this).getScaledWindowTouchSlop();
			View decorView = getWindow().getDecorView();
			boolean isOutsideView = x < -slop || y < -slop
					|| x > decorView.getWidth() + slop || y > decorView.getHeight() + slop;
			if (isOutsideView) {
				finishWithNegativeResult(RESULT_CANCELED);
				return true;
			}
		}

		return super.onTouchEvent(event);
	}

	@Override
	protected void onDestroy() {
		// Cancelling the running check stops its onPostExecute from touching a finished activity.
		if (mLoadingView != null) {
			mLoadingView.cancel(true);
		}

        // Releases the camera opened for the photo; errors here are ignored so destruction
        // completes.
        try{
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (Exception e){}
		super.onDestroy();
	}

	/**
	 * For each key, a value in this activity's manifest meta-data overrides the stored setting;
	 * numeric values pass through the validate methods.
	 */
	private void loadSettings() {
		Bundle metaData = null;
		try {
			metaData = getPackageManager()
					.getActivityInfo(getComponentName(), PackageManager.GET_META_DATA)
					.metaData;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		if (metaData != null && metaData.containsKey("minWiredDots")) {
			mMinWiredDots =
					Mark_Rob_AlpSettings.Display.validateMinWiredDots(this,
							metaData.getInt("minWiredDots"));
		} else {
			mMinWiredDots = Mark_Rob_AlpSettings.Display.getMinWiredDots(this);
		}

		if (metaData != null && metaData.containsKey("maxRetries")) {
			mMaxRetries =
					Mark_Rob_AlpSettings.Display.validateMaxRetries(this,
							metaData.getInt("maxRetries"));
		} else {
			mMaxRetries = Mark_Rob_AlpSettings.Display.getMaxRetries(this);
		}

		if (metaData != null && metaData.containsKey("autoSavePattern")) {
			mAutoSave = metaData.getBoolean("autoSavePattern");
		} else {
			mAutoSave = Mark_Rob_AlpSettings.Security.isAutoSavePattern(this);
		}

		if (metaData != null && metaData.containsKey("captchaWiredDots")) {
			mCaptchaWiredDots =
					Mark_Rob_AlpSettings.Display.validateCaptchaWiredDots(this,
							metaData.getInt("captchaWiredDots"));
		} else {
			mCaptchaWiredDots = Mark_Rob_AlpSettings.Display.getCaptchaWiredDots(this);
		}

		if (metaData != null && metaData.containsKey("stealthMode")) {
			mStealthMode = metaData.getBoolean("stealthMode");
		} else {
			mStealthMode = Mark_Rob_AlpSettings.Display.isStealthMode(this);
		}

		// The encrypter is named by a class name and built reflectively with its no-argument
		// constructor. On any failure mEncrypter stays null and patterns are stored and compared
		// as SHA-1 strings.
		char[] encrypterClass = null;
		if (metaData != null && metaData.containsKey("encrypterClass")) {
			encrypterClass = metaData.getString("encrypterClass").toCharArray();
		} else {
			encrypterClass = Mark_Rob_AlpSettings.Security.getEncrypterClass(this);
		}

		if (encrypterClass != null) {
			try {
				Class<?> clazz = Class.forName(new String(encrypterClass), false, getClassLoader());
				mEncrypter = (Mark_Rob_Encrypter) clazz.newInstance();
			} catch (Throwable t) {
				InvalidAlgorithmParameterException exception = new InvalidAlgorithmParameterException();
			}
		}

	}

	@TargetApi(21)
	private void initContentView() {
		// UI state is read from the old views before setContentView replaces them, so a rebuild
		// can restore it.
		CharSequence textInfoText = null;
		if (mTextInfo != null) {
			textInfoText = mTextInfo.getText();
		}
		Boolean btnOkEnabled = null;
		if (mBtnConfirm != null) {
			btnOkEnabled = mBtnConfirm.isEnabled();
		}

		DisplayMode lastMode = null;
		if (mLockPatternView != null) {
			lastMode = mLockPatternView.getDisplayMode();
		}

		List<Cell> lastPattern = null;
		if (mLockPatternView != null) {
			lastPattern = mLockPatternView.getPattern();
		}

		// The runtime check guards setStatusBarColor, which needs Lollipop.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();

// let the window draw the status bar background:
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

// finally change the color
			window.setStatusBarColor(Color.BLACK);
		}


		setContentView(R.layout.mark_rob_lock_pattern_activity);


		// Read here rather than in onCreate, but initContentView runs before the fake cover setup,
		// so packName is set by the time that code needs it.
		packName = getIntent().getStringExtra("packName");



		// Icon and label load off the main thread. Without a package, including Wi‑Fi and
		// Bluetooth locks launched without one, the info row is hidden.
		if (packName != null) {
			new loadAppIcon(packName).execute();
		} else {
			findViewById(R.id.llAppInfo).setVisibility(View.GONE);
		}


		Mark_Rob_UI.adjustDialogSizeForLargeScreens(getWindow());

		// The signature comes from the file's modification time, so a newly saved background
		// bypasses Glide's cache. A missing file shows the bundled lock_bg.
		File file = new File(getFilesDir() + "/lock_bg.jpg");
		Glide.with(getApplicationContext())

				// passing in the image path
				.load(file)

				// centercrop effect
				.centerCrop()
				.dontAnimate()
				.error(R.drawable.lock_bg)
				// signature key
				.signature(new StringSignature(String.valueOf(file.lastModified())))
				// placeholder for glide
				.placeholder(new ColorDrawable(Color.DKGRAY))
				.into((ImageView) findViewById(R.id.imageView1));

		mTextInfo = (TextView) findViewById(R.id.alp_textview_info);


		mLockPatternView = (Mark_Rob_LockPatternView) findViewById(R.id.alp_view_lock_pattern);
		mFooter = findViewById(R.id.alp_viewgroup_footer);
		mBtnCancel = (Button) findViewById(R.id.alp_button_cancel);
		mBtnConfirm = (Button) findViewById(R.id.alp_button_confirm);
		mViewGroupProgressBar = findViewById(R.id.alp_view_group_progress_bar);
		mViewGroupProgressBar.setOnClickListener(mViewGroupProgressBarOnClickListener);

		// Programatically set the size of LockPatternView for large screens
		switch (this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				int size = getResources().getDimensionPixelSize(R.dimen.alp_lockpatternview_size);
				ViewGroup.LayoutParams lp = mLockPatternView.getLayoutParams();
				lp.width = size;
				lp.height = size;
				mLockPatternView.setLayoutParams(lp);
				break;
		}

		// Input tactile feedback setting from system
		boolean inputFeedbackEnabled = false;

		// Follows the system haptic setting; any failure leaves feedback off.
		try {
			inputFeedbackEnabled =
					Settings.System.getInt(getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) != 0;
		} catch (Throwable t) {
			t.printStackTrace();
		}

		mLockPatternView.setTactileFeedbackEnabled(inputFeedbackEnabled);

		// In stealth mode, except for captcha, the drawn path is hidden while the flow-specific
		// setup follows.
		if (mStealthMode && !ACTION_VERIFY_CAPTCHA.equals(getIntent().getAction())) {
			mLockPatternView.setInStealthMode(true);

			mLockPatternView.setOnPatternListener(mLockPatternViewListener);
			if (lastPattern != null && lastMode != null) {
				ACTION_VERIFY_CAPTCHA.equals(getIntent().getAction());
			}

			if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
				mBtnCancel.setOnClickListener(mBtnCancelOnClickListener);
				mBtnConfirm.setOnClickListener(mBtnConfirmOnClickListener);

				mBtnCancel.setVisibility(View.VISIBLE);
				findViewById(R.id.dev).setVisibility(View.VISIBLE);

				mFooter.setVisibility(View.VISIBLE);

				if (textInfoText == null) {
					mTextInfo.setText(textInfoText);
				} else {
					mTextInfo.setText(R.string.alp_msg_draw_an_unlock_pattern);
				}
			// A new create flow starts at CONTINUE. The field survives rebuilds, so the button
			// image matches the current step.
			if (mBtnOkCmd == null) {
				mBtnOkCmd = ButtonOkCommand.CONTINUE;
			}
			switch (mBtnOkCmd) {
				case CONTINUE:
					mBtnConfirm.setBackgroundResource(R.drawable.continue_xml);
					break;
				case DONE:
					mBtnConfirm.setBackgroundResource(R.drawable.confirm_xml);
					break;
				default:
					break;
			}
			if (btnOkEnabled != null) {
				mBtnConfirm.setEnabled(btnOkEnabled);
			}
		} else if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {

			mLockPatternView.setInStealthMode(true);
			if (TextUtils.isEmpty(textInfoText)) {
				mTextInfo.setText(textInfoText);
			} else {
				if (fromReset) {
					mTextInfo.setText(R.string.alp_msg_draw_pattern_to_unlock);
				} else {
					mTextInfo.setText(R.string.alp_msg_draw_an_old_pattern);
				}
			}

			if (getIntent().hasExtra(EXTRA_PENDING_INTENT_FORGOT_PATTERN)) {
				mBtnConfirm.setOnClickListener(mBtnConfirmOnClickListener);
				mBtnConfirm.setBackgroundResource(R.drawable.forget_xml);
				mBtnConfirm.setEnabled(true);

					mFooter.setVisibility(View.VISIBLE);

			}

		} else if (ACTION_VERIFY_CAPTCHA.equals(getIntent().getAction())) {
			mTextInfo.setText(R.string.alp_msg_redraw_pattern_to_confirm);
			if (getIntent().hasExtra(EXTRA_PATTERN)) {
				getIntent().putParcelableArrayListExtra(EXTRA_PATTERN,
						Mark_Rob_LockPatternUtils.genCaptchaPattern(mCaptchaWiredDots));
			} else {
				getIntent().getParcelableArrayListExtra(EXTRA_PATTERN);
			}
		}

	}

	// Stealth mode hides the drawn line so the pattern cannot be watched.
	if(mStealthMode){
		mLockPatternView.setInStealthMode(true);
	}else{
		mLockPatternView.setInStealthMode(false);

	}

		mLockPatternView.setOnPatternListener(mLockPatternViewListener);


		// Create flow: the cancel and confirm buttons and the footer are shown and wired.
		if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
		mBtnCancel.setOnClickListener(mBtnCancelOnClickListener);
		mBtnConfirm.setOnClickListener(mBtnConfirmOnClickListener);

		mBtnCancel.setVisibility(View.VISIBLE);
		mFooter.setVisibility(View.VISIBLE);
		findViewById(R.id.dev).setVisibility(View.VISIBLE);

		// Keeps the prompt that was shown before a rebuild, if any.
		if (textInfoText == null) {
			mTextInfo.setText(R.string.alp_msg_draw_an_unlock_pattern);
		} else {
			mTextInfo.setText(textInfoText);
		}
		if (mBtnOkCmd == null) {
			mBtnOkCmd = ButtonOkCommand.CONTINUE;
		}
		switch (mBtnOkCmd) {
			case CONTINUE:
				mBtnConfirm.setBackgroundResource(R.drawable.continue_xml);
				break;
			case DONE:
				mBtnConfirm.setBackgroundResource(R.drawable.confirm_xml);
				break;
			default:
				break;
		}
		if (btnOkEnabled != null) {
			mBtnConfirm.setEnabled(btnOkEnabled);
		}
	} else if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {

		// With no earlier text, compare mode picks its prompt from fromReset.
		if (!TextUtils.isEmpty(textInfoText)) {
			mTextInfo.setText(textInfoText);
		} else {
			if (fromReset) {
				mTextInfo.setText(R.string.alp_msg_draw_an_old_pattern);
			} else {
				mTextInfo.setText(R.string.alp_msg_draw_pattern_to_unlock);
			}
		}

		// A forgot-pattern PendingIntent turns the confirm button into an enabled forgot button.
		if (getIntent().hasExtra(EXTRA_PENDING_INTENT_FORGOT_PATTERN)) {
			mBtnConfirm.setOnClickListener(mBtnConfirmOnClickListener);
			mBtnConfirm.setBackgroundResource(R.drawable.forget_xml);
			mBtnConfirm.setEnabled(true);

				mFooter.setVisibility(View.VISIBLE);

		}

	} else if (ACTION_VERIFY_CAPTCHA.equals(getIntent().getAction())) {
		mTextInfo.setText(R.string.alp_msg_redraw_pattern_to_confirm);
		// The captcha pattern is generated once and kept in the intent, so a rebuild keeps the
		// same captcha.
		if (!getIntent().hasExtra(EXTRA_PATTERN)) {
			getIntent().putParcelableArrayListExtra(EXTRA_PATTERN,
					Mark_Rob_LockPatternUtils.genCaptchaPattern(mCaptchaWiredDots));
		} else {
			getIntent().getParcelableArrayListExtra(EXTRA_PATTERN);
		}
	}



	}


	/**
	 * The check runs in the background and returns a Boolean; a null pattern does nothing.
	 */
	private void doComparePattern(final List<Cell> pattern) {
		if (pattern != null) {
			mLoadingView = new Mark_Rob_LoadingView<Void, Void, Object>(this, mViewGroupProgressBar) {
				@Override
				protected Object doInBackground(Void... params) {
					// The source is the intent's pattern if present, otherwise the stored one. An
					// encrypter decrypts it to cells for a list comparison; otherwise the SHA-1
					// string of the drawing is compared char by char. With neither source it
					// returns false.
					if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
						char[] pat = getIntent().getCharArrayExtra(EXTRA_PATTERN);
						if (pat == null) {
							pat = Mark_Rob_AlpSettings.Security.getPattern(Mark_Rob_LockPatternActivity.this);
						}
						if (pat != null) {
							if (mEncrypter != null) {
								return pattern.equals(mEncrypter.decrypt(Mark_Rob_LockPatternActivity.this, pat));
							} else {
								return Arrays.equals(pat, Mark_Rob_LockPatternUtils.patternToSha1(pattern).toCharArray());
							}
						}
					} else if (ACTION_VERIFY_CAPTCHA.equals(getIntent().getAction())) {
						return pattern.equals(getIntent().getParcelableArrayListExtra(EXTRA_PATTERN));
					}
					return false;
				}

				@Override
				protected void onPostExecute(Object result) {
					super.onPostExecute(result);
					// On success, Wi‑Fi and Bluetooth locks clear their disabled flag and turn the
					// radio back on. A failure there only shows a toast before the OK result.
					if ((Boolean) result) {

						try {
							if (wifiLock) {
								mEditor.putBoolean("wifiDisabled", false);
								mEditor.commit();
								WifiManager wifimanager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
								wifimanager.setWifiEnabled(true);
							} else if (btLock) {
								mEditor.putBoolean("btDisabled", false);
								mEditor.commit();
								final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

								bluetoothAdapter.enable();
							}
						} catch (Exception e) {
							Toast.makeText(getApplicationContext(), "not able to start " + (wifiLock ? "WiFi" : "Bluetooth"), Toast.LENGTH_SHORT).show();
						}
						finishWithResultOk(null);
					} else {
						// Example with mMaxRetries 5: the fifth failure makes mRetryCount 5 >= 5,
						// so the screen goes home and reports RESULT_FAILED. Earlier failures may
						// take a photo, show the wrong state, and clear the grid after the reload
						// delay.
						mRetryCount++;
						mIntentResult.putExtra(EXTRA_RETRY_COUNT, mRetryCount);
						if (mRetryCount >= mMaxRetries) {
							Toast.makeText(getApplicationContext(), "Maximum Try Over", Toast.LENGTH_LONG).show();
							onBackPressed();
							finishWithNegativeResult(RESULT_FAILED);
						} else {
							captureSelfie();
							mLockPatternView.setDisplayMode(DisplayMode.Wrong);
							mTextInfo.setText(R.string.alp_msg_try_again);
							mLockPatternView.postDelayed(mLockPatternViewReloader, DELAY_TIME_TO_RELOAD_LOCK_PATTERN_VIEW);
						}
					}
				}
			};
			mLoadingView.execute();
		}
	}

	/**
	 * Too short a pattern is rejected: with mMinWiredDots 4, a 3-dot drawing shows the
	 * connect-4-dots message.
	 */
	private void doCheckAndCreatePattern(final List<Cell> pattern) {
		if (pattern.size() < mMinWiredDots) {
			mLockPatternView.setDisplayMode(DisplayMode.Wrong);
			mTextInfo.setText(getResources().getQuantityString(R.plurals.alp_pmsg_connect_x_dots, mMinWiredDots, mMinWiredDots));
			mLockPatternView.postDelayed(mLockPatternViewReloader, DELAY_TIME_TO_RELOAD_LOCK_PATTERN_VIEW);
		} else {
			// An existing extra means CONTINUE was pressed, because onPatternStart removes it
			// while still in CONTINUE. This drawing is therefore the confirmation and is compared
			// with the first one.
			if (getIntent().hasExtra(EXTRA_PATTERN)) {
				mLoadingView = new Mark_Rob_LoadingView<Void, Void, Object>(this, mViewGroupProgressBar) {
					@Override
					protected Object doInBackground(Void... params) {
						if (mEncrypter != null) {
							return pattern.equals(mEncrypter.decrypt(Mark_Rob_LockPatternActivity.this, getIntent().getCharArrayExtra(EXTRA_PATTERN)));
						} else {
							return Arrays.equals(getIntent().getCharArrayExtra(EXTRA_PATTERN), Mark_Rob_LockPatternUtils.patternToSha1(pattern).toCharArray());
						}
					}

					@Override
					protected void onPostExecute(Object result) {
						super.onPostExecute(result);
						// A match enables DONE. A mismatch disables it and clears the grid after
						// the delay.
						if ((Boolean) result) {
							mTextInfo.setText(R.string.alp_msg_your_new_unlock_pattern);
							mBtnConfirm.setEnabled(true);
						} else {
							mTextInfo.setText(R.string.alp_msg_redraw_pattern_to_confirm);
							mBtnConfirm.setEnabled(false);
							mLockPatternView.setDisplayMode(DisplayMode.Wrong);
							mLockPatternView.postDelayed(mLockPatternViewReloader, DELAY_TIME_TO_RELOAD_LOCK_PATTERN_VIEW);
						}
					}
				};
				mLoadingView.execute();
			} else {
				// First drawing: it is encoded with the encrypter or as SHA-1 and kept in the
				// intent until confirmation.
				mLoadingView = new Mark_Rob_LoadingView<Void, Void, Object>(this, mViewGroupProgressBar) {
					@Override
					protected Object doInBackground(Void... params) {
						if (mEncrypter != null) {
							return mEncrypter.encrypt(Mark_Rob_LockPatternActivity.this, pattern);
						} else {
							return Mark_Rob_LockPatternUtils.patternToSha1(pattern).toCharArray();
						}
					}

					@Override
					protected void onPostExecute(Object result) {
						super.onPostExecute(result);
						getIntent().putExtra(EXTRA_PATTERN, (char[]) result);
						mTextInfo.setText(R.string.alp_msg_pattern_recorded);
						mBtnConfirm.setEnabled(true);
					}
				};
				mLoadingView.execute();
			}
		}
	}

	//Loading the app's icon and name
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private class loadAppIcon extends AsyncTask<Void, Void, Drawable> {
		String packName;

		public loadAppIcon(String packName) {
			this.packName = packName;
		}

		@Override
		protected Drawable doInBackground(Void... params) {
			if (wifiLock) {
				return getResources().getDrawable(R.drawable.wifi);
			} else if (btLock) {
				return getResources().getDrawable(R.drawable.bluetooth);
			} else {
				try {
					ApplicationInfo appInfo = getPackageManager().getApplicationInfo(packName, 0);
					runOnUiThread(new ShowAppLabelRunnable(appInfo));
					return appInfo.loadIcon(getPackageManager());
				} catch (NameNotFoundException e) {
					return null;
				}

			}
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(Drawable result) {
			// The app icon is set as the background; for Wi‑Fi and Bluetooth the name and image
			// source are set here too.
			if (result != null) {
				((ImageView) findViewById(R.id.ivAppIcon)).setBackgroundDrawable(result);
			}

			if (wifiLock) {
				((TextView) findViewById(R.id.tvAppName)).setText("Wifi");
				((ImageView) findViewById(R.id.ivAppIcon)).setImageDrawable(getResources().getDrawable(R.drawable.wifi));
			} else if (btLock) {
				((TextView) findViewById(R.id.tvAppName)).setText("Bluetooth");
				((ImageView) findViewById(R.id.ivAppIcon)).setImageDrawable(getResources().getDrawable(R.drawable.bluetooth));
			}

			super.onPostExecute(result);
		}

		/**
		 * Sets the app name label; it is posted to the UI thread by loadAppIcon.
		 */
		class ShowAppLabelRunnable implements Runnable {

			private final ApplicationInfo info;

			ShowAppLabelRunnable(ApplicationInfo info) {
				this.info = info;
			}

			@Override
			public void run() {
				String name;
				if (wifiLock) {
					name = "Wifi";
				} else if (btLock) {
					name = "Bluetooth";
				} else {
					name = (String) info.loadLabel(getPackageManager());
				}

				((TextView) findViewById(R.id.tvAppName)).setText(name);
			}

		}
	}

	/**
	 * Create mode returns the pattern. Otherwise the package is unlocked, either directly in the
	 * accessibility service's list (fromAccess) or through an ACTION_REMOVE_APP broadcast.
	 */
	private void finishWithResultOk(char[] pattern) {
		if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
			mIntentResult.putExtra(EXTRA_PATTERN, pattern);
		} else {
			mIntentResult.putExtra(EXTRA_RETRY_COUNT, mRetryCount + 1);
			if (packName != null) {
				if (fromAccess) {
					Mark_Rob_WindowChangeDetectingService.locked_list.remove(packName);
				} else {
					Intent itRemoveApp = new Intent(Mark_Rob_Utils.ACTION_REMOVE_APP);
					itRemoveApp.putExtra("packName", packName);
					sendBroadcast(itRemoveApp);
				}
			}
		}

		setResult(RESULT_OK, mIntentResult);


		// The receiver's bundle mirrors the extras put on the result intent.
		ResultReceiver receiver = getIntent().getParcelableExtra(EXTRA_RESULT_RECEIVER);
		if (receiver != null) {
			Bundle resultData = new Bundle();
			if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
				resultData.putCharArray(EXTRA_PATTERN, pattern);
			} else {
				resultData.putInt(EXTRA_RETRY_COUNT, mRetryCount + 1);
			}
			receiver.send(RESULT_OK, resultData);
		}

		PendingIntent pi = getIntent().getParcelableExtra(EXTRA_PENDING_INTENT_OK);
		if (pi != null) {
			try {
				pi.send(this, RESULT_OK, mIntentResult);
			} catch (Throwable t) {
				Log.e(CLASSNAME, "Error sending PendingIntent: " + pi, t);
			}
		}
		// Also drops the service's current package from its locked list; any exception here is
		// ignored so finish still runs.
		try {
			Mark_Rob_MyAppLockService.locked_list.remove(Mark_Rob_MyAppLockService.pack);
		} catch (Exception e) {
		}
		finish();
	}


	/**
	 * Only compare mode adds the retry count; in other modes the receiver is sent a null bundle.
	 */
	private void finishWithNegativeResult(int resultCode) {
		if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
			mIntentResult.putExtra(EXTRA_RETRY_COUNT, mRetryCount);
		}
		setResult(resultCode, mIntentResult);

		ResultReceiver receiver = getIntent().getParcelableExtra(EXTRA_RESULT_RECEIVER);
		if (receiver != null) {
			Bundle resultData = null;
			if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
				resultData = new Bundle();
				resultData.putInt(EXTRA_RETRY_COUNT, mRetryCount);
			}
			receiver.send(resultCode, resultData);
		}

		PendingIntent pi = getIntent().getParcelableExtra(EXTRA_PENDING_INTENT_CANCELLED);
		if (pi != null) {
			try {
				pi.send(this, resultCode, mIntentResult);
			} catch (Throwable t) {
				Log.e(CLASSNAME, "Error sending PendingIntent: " + pi, t);
			}
		}

		finish();
	}

	/**
	 * Fixed keystore alias, so each generateKey call replaces the key under it.
	 */
	private static final String KEY_NAME = "example_key";

	private KeyStore keyStore;
	private KeyGenerator keyGenerator;
	private FingerprintManager fingerprintManager;
	private KeyguardManager keyguardManager;
	private Cipher cipher;
	private FingerprintManager.CryptoObject cryptoObject;
	Mark_Rob_FingerprintHandler helper;

	/**
	 * Opened on demand in captureSelfie and released in onDestroy.
	 */
	Camera camera;

	mark.rob.calculator.applock.Mark_Rob_Preview preview;
	RelativeLayout rlMain;

	/**
	 * When locking, the home screen is launched first so the locked app is not shown after this
	 * activity closes.
	 */
	@Override
	public void onBackPressed() {

		if (isFromLock) {
			Intent it_Home = new Intent(Intent.ACTION_MAIN);
			it_Home.addCategory(Intent.CATEGORY_HOME);
			it_Home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			startActivity(it_Home);
		}
		super.onBackPressed();
	}

	/**
	 * How long a wrong or too-short pattern stays shown before the grid resets.
	 */
	private static final long DELAY_TIME_TO_RELOAD_LOCK_PATTERN_VIEW = 1000;

	/**
	 * Posted on the view after a bad draw. Starting or clearing a pattern removes it, so a stale
	 * reset cannot wipe a new drawing.
	 */
	private final Runnable mLockPatternViewReloader = new LockPatternViewReloader();
	private final OnPatternListener mLockPatternViewListener = new PatternListener();
	private final OnClickListener mBtnCancelOnClickListener = new CancelButtonClickListener();
	private final OnClickListener mBtnConfirmOnClickListener = new ConfirmButtonClickListener();
	/**
	 * Setting a listener makes the progress overlay clickable, so taps on it don't reach the views
	 * beneath while a check runs.
	 */
	private final OnClickListener mViewGroupProgressBarOnClickListener = new EmptyClickListener();

	private int mMinWiredDots;
	private int mMaxRetries;
	private int mCaptchaWiredDots;
	private boolean mAutoSave;
	private boolean mStealthMode;
	private Mark_Rob_Encrypter mEncrypter;

	private Mark_Rob_LockPatternView mLockPatternView;
	private TextView mTextInfo;
	private View mFooter;
	private Button mBtnCancel;
	private Button mBtnConfirm;
	private View mViewGroupProgressBar;
	private Mark_Rob_LoadingView<Void, Void, Object> mLoadingView;

	/**
	 * Null until the create flow sets it; it tracks whether confirm means continue or done.
	 */
	private ButtonOkCommand mBtnOkCmd;



	/**
	 * One result intent reused by every setResult call, collecting extras across attempts.
	 */
	private Intent mIntentResult;


	private enum ButtonOkCommand {
		CONTINUE, FORGOT_PATTERN, DONE
	}

	class EmptyClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
		}

	}

	class CancelButtonClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			finishWithNegativeResult(RESULT_CANCELED);
		}

	}

	/**
	 * In create mode, the first press moves from CONTINUE to DONE and asks for a redraw. The
	 * second press takes the encoded pattern from the intent, saves it if auto-save is on, and
	 * returns it. In compare mode the button is the forgot button.
	 */
	class ConfirmButtonClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
				if (mBtnOkCmd == ButtonOkCommand.CONTINUE) {
					mBtnOkCmd = ButtonOkCommand.DONE;
					mLockPatternView.clearPattern();
					mTextInfo.setText(R.string.alp_msg_redraw_pattern_to_confirm);
					mBtnConfirm.setBackgroundResource(R.drawable.confirm_xml);
					mBtnConfirm.setEnabled(false);
				} else {
					char[] pattern = getIntent().getCharArrayExtra(EXTRA_PATTERN);
					if (mAutoSave) {
						Mark_Rob_AlpSettings.Security.setPattern(Mark_Rob_LockPatternActivity.this, pattern);
					}
					finishWithResultOk(pattern);
				}
			} else if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
				try {
					PendingIntent pi = getIntent().getParcelableExtra(EXTRA_PENDING_INTENT_FORGOT_PATTERN);
					if (pi != null) {
						pi.send();
					}
				} catch (Throwable t) {
					Log.e(CLASSNAME, "Error sending pending intent: null", t);
				}

				finishWithNegativeResult(RESULT_FORGOT_PATTERN);
			}

		}

	}

	/**
	 * Calls onPatternCleared itself so the prompt text and button state reset along with the grid.
	 */
	class LockPatternViewReloader implements Runnable {

		@Override
		public void run() {
			mLockPatternView.clearPattern();
			mLockPatternViewListener.onPatternCleared();
		}

	}

	class PatternListener implements OnPatternListener {

		@Override
		public void onPatternStart() {
			// Removing a pending reset stops it from clearing the drawing in progress.
			mLockPatternView.removeCallbacks(mLockPatternViewReloader);
			mLockPatternView.setDisplayMode(DisplayMode.Correct);
			if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
				mTextInfo.setText(R.string.alp_msg_release_finger_when_done);
				mBtnConfirm.setEnabled(false);
				// Drawing again before pressing CONTINUE throws away the earlier first drawing.
				if (mBtnOkCmd == ButtonOkCommand.CONTINUE) {
					getIntent().removeExtra(EXTRA_PATTERN);
				}
			} else if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
				if (fromReset) {
					mTextInfo.setText(R.string.alp_msg_draw_an_old_pattern);
				} else {
					mTextInfo.setText(R.string.alp_msg_draw_pattern_to_unlock);
				}
			} else if (ACTION_VERIFY_CAPTCHA.equals(getIntent().getAction())) {
				mTextInfo.setText(R.string.alp_msg_redraw_pattern_to_confirm);
			}
		}

		@Override
		public void onPatternDetected(List<Cell> pattern) {
			if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
				doCheckAndCreatePattern(pattern);
			} else if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
				doComparePattern(pattern);
			} else if (ACTION_VERIFY_CAPTCHA.equals(getIntent().getAction())) {

				// In captcha mode, a detection while the view is animating is ignored.
				if (!DisplayMode.Animate.equals(mLockPatternView.getDisplayMode())) {
					doComparePattern(pattern);
				}
			}
		}

		@Override
		public void onPatternCleared() {
			mLockPatternView.removeCallbacks(mLockPatternViewReloader);
			if (ACTION_CREATE_PATTERN.equals(getIntent().getAction())) {
				mLockPatternView.setDisplayMode(DisplayMode.Correct);
				mBtnConfirm.setEnabled(false);
				if (mBtnOkCmd == ButtonOkCommand.CONTINUE) {
					getIntent().removeExtra(EXTRA_PATTERN);
					mTextInfo.setText(R.string.alp_msg_draw_an_unlock_pattern);
				} else {
					mTextInfo.setText(R.string.alp_msg_redraw_pattern_to_confirm);
				}
			} else if (ACTION_COMPARE_PATTERN.equals(getIntent().getAction())) {
				mLockPatternView.setDisplayMode(DisplayMode.Correct);
				if (fromReset) {
					mTextInfo.setText(R.string.alp_msg_draw_an_old_pattern);
				} else {
					mTextInfo.setText(R.string.alp_msg_draw_pattern_to_unlock);
				}
			} else if (ACTION_VERIFY_CAPTCHA.equals(getIntent().getAction())) {
				mTextInfo.setText(R.string.alp_msg_redraw_pattern_to_confirm);
			}

		}

		@Override
		public void onPatternCellAdded(List<Cell> pattern) {
		}

	}

	/**
	 * Failed compare attempts in this instance; it is reported to callers and checked against
	 * mMaxRetries.
	 */
	private int mRetryCount = 0;


	/**
	 * Listener for the scan started in onCreate; FingerScanResumeListener does the same for scans
	 * restarted in onResume. A failed scan does nothing, so the pattern stays available.
	 */
	class FingerScanCreateListener implements Mark_Rob_FingerprintHandler.onFingerScanListener{


		@Override
		public void onAuthSucceed() {
			exitFromFinger();
		}

		@Override
		public void onAuthFailed() {

		}
	}

	class FingerScanResumeListener implements Mark_Rob_FingerprintHandler.onFingerScanListener{


		@Override
		public void onAuthSucceed() {
			exitFromFinger();
		}

		@Override
		public void onAuthFailed() {

		}
	}

	/**
	 * Stops the fingerprint scan. Unless the picker is open, the lock finishes, so returning to it
	 * needs a fresh launch.
	 */
	@Override
	protected void onPause() {
		if (helper != null) {
			if (helper.mListener != null) {
				helper.stopListening();
			}
		}
        if (!themeOpen) {
            finish();
        }
        overridePendingTransition(0, R.anim.lock_fade_out);
        super.onPause();

	}

	/**
	 * Restores Wi‑Fi or Bluetooth, then posts the exit so the reveal starts from the UI queue.
	 */
	private void exitFromFinger() {

		try {
			if (wifiLock) {
				mEditor.putBoolean("wifiDisabled", false);
				mEditor.commit();
				WifiManager wifimanager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				wifimanager.setWifiEnabled(true);
			} else if (btLock) {
				mEditor.putBoolean("btDisabled", false);
				mEditor.commit();

				final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

				bluetoothAdapter.enable();
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "not able to start " + (wifiLock ? "WiFi" : "Bluetooth"), 2000).show();
		}

		rlMain.post(new ExitFromFingerRunnable());
	}

	/**
	 * If starting the reveal throws, the package is unlocked and the activity finishes at once
	 * without animation.
	 */
	class ExitFromFingerRunnable implements Runnable{
@Override
		public void run() {

			try {
				circularRevealActivity(rlMain);
			} catch (Exception e) {
				if (!wifiLock && !btLock) {
					if (fromAccess) {
						Mark_Rob_WindowChangeDetectingService.locked_list.remove(packName);
					} else if (Mark_Rob_MyAppLockService.class != null) {
						if (Mark_Rob_MyAppLockService.pack != null) {
							if (Mark_Rob_MyAppLockService.locked_list != null) {
								Mark_Rob_MyAppLockService.locked_list.remove(packName);
							}
						}
					}
				}
				finish();
			}

		}
	}

	/**
	 * Creates an AES/CBC/PKCS7 key that needs user authentication, as the fingerprint CryptoObject
	 * requires. If getInstance fails, keyStore stays null, the load throws, and this becomes a
	 * RuntimeException out of onCreate.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	protected void generateKey() {
		try {
			// Obtain a reference to the Keystore using the standard Android keystore container identifier (“AndroidKeystore”)
			keyStore = KeyStore.getInstance("AndroidKeyStore");
		} catch (Exception e) {
			e.printStackTrace();
		}

		//Generate the key
		try {
			keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
			//Initialize an empty KeyStore
			keyStore.load(null);

			//Initialize the KeyGenerator
			keyGenerator.init(new
					// Specify the operation(s) this key can be used for
					KeyGenParameterSpec.Builder(KEY_NAME,
					KeyProperties.PURPOSE_ENCRYPT |
							KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_CBC)

					//Configure this key so that the user has to confirm their identity with a fingerprint each time they want to use it
					.setUserAuthenticationRequired(true)
					.setEncryptionPaddings(
							KeyProperties.ENCRYPTION_PADDING_PKCS7)
					.build());

			//Generate the key
			keyGenerator.generateKey();


		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	//Create a new method that we’ll use to initialize our cipher
	@TargetApi(Build.VERSION_CODES.M)
	public boolean cipherInit() {
		try {
			cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
					+ KeyProperties.BLOCK_MODE_CBC + "/"
					+ KeyProperties.ENCRYPTION_PADDING_PKCS7);
		} catch (GeneralSecurityException e) {
			throw new RuntimeException("Failed to get Cipher", e);
		}

		try {
			keyStore.load(null);
			SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			//Return true if the cipher has been initialized successfully
			return true;
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Failed to init Cipher", 2000).show();
			return false;
		}
	}

	/**
	 * The circle is centred at the bottom middle and shrinks from the larger side to 0. For a
	 * 1080x1920 view it is centred at (540, 1920) and goes from radius 1920 to 0 over 500 ms with
	 * overshoot. The listener is added after start, but it still receives the end.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void circularRevealActivity(View rllMain) throws Exception {

			final Animator circularReveal = ViewAnimationUtils.createCircularReveal(
					rllMain,
					rllMain.getWidth() / 2,
					rllMain.getHeight(),
					Math.max(rllMain.getWidth(), rllMain.getHeight()),
					0);

			circularReveal.setInterpolator(new OvershootInterpolator());
			circularReveal.setDuration(500);
			rllMain.setVisibility(View.VISIBLE);
			circularReveal.start();
			circularReveal.addListener(new CircularRevealAnimatorListener());

	}

	/**
	 * On end or cancel, the overlay is hidden, the app is unlocked for app locks, and the activity
	 * finishes with no exit animation.
	 */
	class CircularRevealAnimatorListener implements Animator.AnimatorListener{

		@Override
		public void onAnimationStart(Animator animation) {

		}

		@Override
		public void onAnimationEnd(Animator animation) {
			rlMain.setVisibility(View.GONE);
			if (!wifiLock && !btLock) {
				if (fromAccess) {
					Mark_Rob_WindowChangeDetectingService.locked_list.remove(packName);
				} else if (Mark_Rob_MyAppLockService.class != null) {
					if (Mark_Rob_MyAppLockService.pack != null) {
						if (Mark_Rob_MyAppLockService.locked_list != null) {
							Mark_Rob_MyAppLockService.locked_list.remove(packName);
						}
					}
				}
			}
			finish();
			overridePendingTransition(0,0);
		}

		@Override
		public void onAnimationCancel(Animator animation) {
			rlMain.setVisibility(View.GONE);
			if (fromAccess) {
				Mark_Rob_WindowChangeDetectingService.locked_list.remove(packName);
			} else if (Mark_Rob_MyAppLockService.class != null)    {
				if (Mark_Rob_MyAppLockService.pack != null) {
					if (Mark_Rob_MyAppLockService.locked_list != null) {
						if (!wifiLock && !btLock) {
							Mark_Rob_MyAppLockService.locked_list.remove(packName);
						}
					}
				}
			}
			finish();
			overridePendingTransition(0,0);

		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}
	}

	/**
	 * Restarts fingerprint listening after a pause, using the resume listener.
	 */
	@Override
	protected void onResume() {

        overridePendingTransition(0,0);
		if (helper != null) {
			if (helper.mListener != null) {
				helper.resumeListening();
				helper.startAuth(fingerprintManager, cryptoObject, new FingerScanResumeListener());
			}
		}

		super.onResume();
	}




	/**
	 * The photo fires only when wrongCount equals tryCount exactly, so at most once per instance.
	 * This also means the ViewStub is inflated only once. With tryCount 2, the second wrong draw
	 * takes it.
	 */
	public void captureSelfie(){

		wrongCount++;

		if (wrongCount==tryCount){

			if(mSharedPreference.getBoolean("isSelfie",true) && isFromLock) {
				try {

					FrameLayout flMain = (FrameLayout) findViewById(R.id.flMain);



					SurfaceView sv = (SurfaceView) ((ViewStub) findViewById(R.id.viewStub1)).inflate().findViewById(R.id.KutCameraFragment);

					preview = new mark.rob.calculator.applock.Mark_Rob_Preview(this, sv);
					flMain.addView(preview);
					preview.setKeepScreenOn(true);

					// Uses camera id 1 when there are at least two cameras, otherwise id 0.
					if (camera == null) {
						// front facing camera when the device has more than one
						int id = 1;
						if (Camera.getNumberOfCameras() < 2) {
							id = 0;
						}

						camera = Camera.open(id);

						Camera.CameraInfo info=new android.hardware.Camera.CameraInfo();
						android.hardware.Camera.getCameraInfo(id, info);

						// CameraInfo orientation is in degrees, while the configuration
						// orientation is 1 for portrait and 2 for landscape. For a 270 camera in
						// portrait: (270 - 1 + 360) % 360 = 269, then the increment gives 270.
						orientaion=(info.orientation - getResources().getConfiguration().orientation+360) % 360;
						orientaion++;

						camera.startPreview();
						final int finalId = id;
						// On a camera error, the same camera id is released and reopened.
						camera.setErrorCallback(new Camera.ErrorCallback() {
							@Override
							public void onError(int error, Camera mcamera) {
								camera.release();
								camera = Camera.open(finalId);
							}
						});
					}


					if (camera != null) {
						preview.setCamera(camera);
					}


				} catch (Exception e) {
				}

				// The one-second delay gives the preview time to run before autofocus and capture.
				Handler handler = new Handler();

				handler.postDelayed(new PostCaptureRunnable(), 1000);
			}
			}
	}

	/**
	 * Mutes the system stream when the preference asks for it, then starts the capture.
	 * SavePictureTask unmutes once saving ends.
	 */
	class PostCaptureRunnable implements Runnable{

		@Override
		public void run() {
			try {
				if (!isSound) {
					AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
					audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
				}
			} catch (Exception e) {
			}
			try {
				takeFocusedPicture();
			} catch (Exception e) {
				// no picture will be saved, so nothing else unmutes the stream muted above
				if (!isSound) {
					((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, false);
				}
			}
		}

	}

	/**
	 * The picture is taken inside the autofocus callback, whether or not focus succeeded.
	 */
	public void takeFocusedPicture() {
		camera.autoFocus(mAutoFocusCallback);
	}

	Camera.AutoFocusCallback mAutoFocusCallback = new TakePictureOnFocus();
	Camera.ShutterCallback mShutterCallback = new EmptyShutterCallback();
	Camera.PictureCallback jpegCallback = new IntruderPictureCallback();

	class TakePictureOnFocus implements Camera.AutoFocusCallback {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			try {
				camera.takePicture(mShutterCallback, null, jpegCallback);
			} catch (Exception e) {
			}
		}
	}

	class EmptyShutterCallback implements Camera.ShutterCallback {
		@Override
		public void onShutter() {

		}
	}


	class IntruderPictureCallback implements Camera.PictureCallback {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			new SavePictureTask(data).execute();
		}

		/**
		 * Saves the JPEG under a timestamp name using the pattern yyyy-MM-dd HH_mm_ss, records it
		 * in the intruder database and sets isNew.
		 */
		class SavePictureTask extends AsyncTask<Void, Void, Void> {
			private final byte[] data;

			SavePictureTask(byte[] data) {
				this.data = data;
			}

			@Override
			protected Void doInBackground(Void... params) {

				File selfieDirectory = new File(path);
				if (!selfieDirectory.exists()) {
					selfieDirectory.mkdirs();
				}

				OutputStream fileOutputStream = null;
				String appName = null;
				String date_time = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss").format(Calendar.getInstance().getTime());
				String opPath = path + date_time + ".jpg";
				try {
					// the raw picture is written first and later replaced by the scaled, rotated one
					fileOutputStream = new FileOutputStream(opPath);
					fileOutputStream.write(data);
					fileOutputStream.close();
					fileOutputStream.flush();

				} catch (FileNotFoundException e) {
					e.printStackTrace();
					final BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(data, 0, data.length, options);

					options.inSampleSize = Mark_Rob_Utils.calculateInSampleSize(options, width, height-100);

					options.inJustDecodeBounds = false;
					options.inPurgeable = true;
					options.inInputShareable = true;

					Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, options);

					Bitmap realImage = bm;
					try {
						realImage = (rotate(bm,orientaion));
					} catch (Exception e1){}

					try {
						fileOutputStream = new FileOutputStream(opPath);
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					}
					try {
						realImage.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
					} catch (Exception e2){
					}

					try {
						fileOutputStream.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}

					try {
						fileOutputStream.flush();
					} catch (IOException e1) {
						e1.printStackTrace();
					}

					Mark_Rob_DbIntruderData db = new Mark_Rob_DbIntruderData(
							getApplicationContext());
					if(wifiLock){
						appName = "Wifi";
					} else if(btLock){
						appName = "Bluetooth";
					} else {
						try {
							appName = (String) getPackageManager().getApplicationInfo(packName, 0).loadLabel(getPackageManager());
						} catch (NameNotFoundException e1) {
							e1.printStackTrace();
						}
					}
					db.insertPath(opPath, date_time, appName);

					mEditor.putBoolean("isNew", true);
					mEditor.commit();

					realImage.recycle();

					return null;
				} catch (IOException e) {
					e.printStackTrace();
				}


				// Two-pass decode: first only the bounds, then a sample size chosen for the screen
				// width and height less 100 px, which limits memory.
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, options);



				options.inSampleSize = Mark_Rob_Utils.calculateInSampleSize(options, width, height-100);

				options.inJustDecodeBounds = false;
				options.inPurgeable = true;
				options.inInputShareable = true;

				Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, options);

				Bitmap realImage = bm;
				// If rotation fails, the unrotated bitmap is saved.
				try {
					realImage = (rotate(bm,orientaion));
				} catch (Exception e){}

				// Overwrites the raw file at the same path with the scaled, rotated JPEG at
				// quality 90.
				try {
					fileOutputStream = new FileOutputStream(opPath);
					realImage.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
					fileOutputStream.close();
					fileOutputStream.flush();
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}

				Mark_Rob_DbIntruderData db = new Mark_Rob_DbIntruderData(
						getApplicationContext());
				if(wifiLock){
					appName = "Wifi";
				} else if(btLock){
					appName = "Bluetooth";
				} else {
					try {
						appName = (String) getPackageManager().getApplicationInfo(packName, 0).loadLabel(getPackageManager());
					} catch (NameNotFoundException e) {
						e.printStackTrace();
					}
				}

				// Stores the path, the time string and the app label, which is "Wifi",
				// "Bluetooth", the package label, or null if the lookup failed.
				db.insertPath(opPath, date_time, appName);

				mEditor.putBoolean("isNew", true);
				mEditor.commit();

				realImage.recycle();

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Undoes the mute set before capture.
				if (!isSound) {
					try {
						AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
						audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
					} catch (Exception e) {
					}
				}
			}
		}
	}


	/**
	 * Returns a new bitmap rotated about the origin; createBitmap sizes it to fit, so 90 degrees
	 * turns 640x480 into 480x640.
	 */
	public static Bitmap rotate(Bitmap source, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

}
