/*
 * Runs a working calculator screen whose display also serves as a code entry. When the shown value
 * equals the stored code, the vault screen opens; when it equals that code reversed, the app-lock
 * list opens; and a fixed eight-digit value opens the reset screen. Digit, point and delete
 * handlers build the pending operand in sum, while the four operator handlers fold it into result,
 * result_mul and result_div and record the pending operator in press. onClickListenerEqual replays
 * that pending operator with a null view and then compares the display against the codes, and a
 * TextWatcher makes the same comparison on each display change unless the needEqual preference
 * asks for the equal key. onCreate also loads theme and paths, sends a first run to the
 * set-password screen and, when enabled, starts fingerprint authentication with a keystore-backed
 * cipher whose success also opens the vault.
 */
package mark.robertsonvideoapps.calculatorvaultgallerylock;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.text.DecimalFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import mark.rob.calculator.applock.Mark_Rob_ListApplicationActivity;
import mark.rob.calculator.applock.Mark_Rob_Utils;
import mark.rob.customAdapters.Mark_Rob_ColorAdapter;

/**
 * Activity That shows calculator
 */
public class Mark_Rob_CalculatorActivity extends Activity {

    //calculator components and variable
    EditText etResult;
    /**
     * Raw display text read by the minus, multiply and divide handlers, and its parsed value; a
     * parse failure sets the float to 0.
     */
    String EditTextMsg;
    float floatEditTextMsg;
    /**
     * Running total of the expression; each operator handler writes its outcome here and copies it
     * into result_mul and result_div so the next operator continues from the same value.
     */
    Float result = 0f,mPlusValue;
    /**
     * Digits of the operand currently being typed; the operator handlers set it back to the empty
     * literal once its value has been folded into the totals, which tells the next operator that
     * no new operand was entered.
     */
    String sum = "";
    /**
     * Multiplication accumulator, 1 after a reset so the first multiply leaves the typed factor
     * unchanged: with 4 typed, 1 × 4 = 4.
     */
    Float result_mul = 1f;
    /**
     * Division accumulator; the value 1 marks that no dividend has been taken yet, which the
     * divide handler checks together with divideCount.
     */
    Float result_div = 1f;
    char press;//track added/subtracted/multiplied/divided
    /**
     * Keypad views; the digit keys get their labels 0 to 9 in onCreate, and tvTemp shows the
     * stored value and pending operator above the display, for example "5 +".
     */
    TextView button1, button2, button3, button4, button5,
            button6, button7, button8, button9, button0,
            buttonPlus, buttonMinus, buttonMultiply,
            buttonDivide, buttonReset,point_btn,tvTemp;
    ImageView buttonDel,buttonEqual;
    /**
     * Last key text or tag read before it is appended to sum.
     */
    String one, two, three, four, five, six, seven,
            eight, nine, zero, plus, minus, multiply,
            divide, equal, reset, del;
    /**
     * Gives a 100 ms buzz when a fingerprint scan is rejected.
     */
    Vibrator vibrator;
    /**
     * Keystore, generator and cipher used to build the CryptoObject for fingerprint
     * authentication; generateKey must run before cipherInit so the key exists when it is looked
     * up.
     */
    private KeyStore keyStore;
    private KeyGenerator keyGenerator;
    private Cipher cipher;
    /**
     * Alias of the AES key created by generateKey and read back by cipherInit.
     */
    private static final String KEY_NAME = "sample_key";

    //settings
    boolean needEqual;
    /**
     * 0 until the first division seeds result_div from the typed number, then 1 until
     * onClickListenerReset clears it.
     */
    int divideCount;
    /**
     * Fingerprint objects, created in onCreate only when the isFinger preference is set and every
     * device check passes; onResume and onPause act only when helper is non-null.
     */
    private FingerprintManager.CryptoObject cryptoObject;
    private FingerprintManager fingerprintManager;
    private KeyguardManager keyguardManager;
    Mark_Rob_FingerprintHandler helper;
    /**
     * Default shared preferences holding the codes, theme color and first-run flags read in
     * onCreate.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor edit;
    /**
     * Vault code from the mpass preference ("0000" if none) and its reverse, which opens the
     * app-lock list instead; a code 1234 gives 4321.
     */
    String mPass;
    String mPassReverse;
    /**
     * Request code for the set-password screen, matched again in onActivityResult.
     */
    int REQ_SET_PASSWORD = 143;

    /** After creating app view visible to user this function will execute */
    @Override
    public void onStart() {
        super.onStart();
    }

    /** After going to background from foreground this function will execute */
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * @param savedInstanceState
     *            This a called when activity is first created.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        edit = prefs.edit();

        // ============= initialize settings
		setContentView(R.layout.mark_rob_calc);
        // Keeps the screen on and hides the status bar while the calculator is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // ================== set fonts =
        mark.rob.calculator.applock.Mark_Rob_Utils.tf = Typeface.createFromAsset(getAssets(), "tf.ttf");

        // ============ set paths used to store vault items
        tvTemp=(TextView)findViewById(R.id.tvTempText);
        // Shared static paths read by the gallery code: a private locker folder under the internal
        // files dir, and a folder named after the app on external storage.
        mark.rob.albumwisegallary.Mark_Rob_Utils.TMP_DIRECTORY = getFilesDir() + "/locker" + "1762";
        mark.rob.albumwisegallary.Mark_Rob_Utils.fileDirs = mark.rob.albumwisegallary.Mark_Rob_Utils.TMP_DIRECTORY;
        mark.rob.albumwisegallary.Mark_Rob_Utils.appDirPath = Environment.getExternalStorageDirectory()
        		+ "/"
        		+ getResources().getString(R.string.app_name);
        Mark_Rob_Utils.getStaticNightMode(getApplicationContext());
        RelativeLayout btnRipple = (RelativeLayout) this.findViewById(R.id.rlAnswer);

        // ============== set on click listener at buttons
        // ============ color
        int color = prefs.getInt("CalcColor", Color.parseColor("#022139"));

        // The color key opens a dialog with a grid of 15 palette colors; picking one saves it as
        // CalcColor, publishes it in Mark_Rob_Utils.colorCode and repaints the keypad at once, so
        // no restart is needed. The saved color read above defaults to the first palette entry.
        findViewById(R.id.btnColor).setOnClickListener(new View.OnClickListener()
		{

            @Override
            public void onClick(View view) {
                final Dialog d = new Dialog(Mark_Rob_CalculatorActivity.this, R.style.Theme_Dialog_noActionBar);
                View v = getLayoutInflater().inflate(R.layout.mark_rob_grid_dialog_color, null);
                ((TextView) v.findViewById(R.id.textView1)).setText("Calculator Theme");
                GridView gvColor = (GridView) v.findViewById(R.id.gvColorList);
                // The grid position chosen by the user indexes this array, so the adapter and the
                // click handler must see the same order.
                final int colors[] = { Color.parseColor("#022139"), // Navi
                        Color.parseColor("#2962FF"),// Sharla
                        Color.parseColor("#009688"),// Pahadi
                        Color.parseColor("#6A1B9A"),// Batabi
                        Color.parseColor("#3F51B5"),// Indigo
                        Color.parseColor("#FF9800"),// Naranza
                        Color.parseColor("#7E57C2"),// Jamni
                        Color.parseColor("#03A9F4"), Color.parseColor("#0072BC"), Color.parseColor("#AB47BC"),
                        Color.parseColor("#EF5350"), Color.parseColor("#7CB342"), Color.parseColor("#37474F"),
                        Color.parseColor("#8C6239"), Color.parseColor("#C2185B"), };
                gvColor.setAdapter(new Mark_Rob_ColorAdapter(Mark_Rob_CalculatorActivity.this, colors));
                gvColor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // The dialog closes first, and commit writes the choice synchronously
                        // before the keys are repainted.
                        d.dismiss();
                        edit.putInt("CalcColor", colors[position]);
                        edit.commit();
                        Mark_Rob_Utils.colorCode = colors[position];
                        int color = colors[position];
                        // Repaints the same 16 views that onCreate colors; the equal and reset
                        // keys are not colored here or there.
                        button0.setBackgroundColor(color);
                        button1.setBackgroundColor(color);
                        button2.setBackgroundColor(color);
                        button3.setBackgroundColor(color);
                        button4.setBackgroundColor(color);
                        button5.setBackgroundColor(color);
                        button6.setBackgroundColor(color);
                        button7.setBackgroundColor(color);
                        button8.setBackgroundColor(color);
                        button9.setBackgroundColor(color);
                        buttonPlus.setBackgroundColor(color);
                        buttonMinus.setBackgroundColor(color);
                        buttonMultiply.setBackgroundColor(color);
                        buttonDivide.setBackgroundColor(color);
                        buttonDel.setBackgroundColor(color);
                        point_btn.setBackgroundColor(color);
                    }
                });
                d.setContentView(v);
                d.show();

            }
        });

        //=========================
        mPass=prefs.getString("mpass", "0000");
        // Computed once here; onActivityResult recomputes both when a new code is set.
        mPassReverse=new StringBuffer(mPass).reverse().toString();

        // When the stored password is not four characters long and no lock background exists yet,
        // a wallpaper asset is decoded at screen size and written to lock_bg.jpg in the
        // background.
        if(prefs.getString("password", "000").length()!=4){
            File f=new File(getFilesDir() + "/lock_bg.jpg");
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            if (!f.exists()) {
                saveBg(this, Mark_Rob_Utils.decodeSampledBitmapFromAsset(this, "bg/wallpaper1.jpg", metrics.widthPixels, metrics.heightPixels));
            }
        }
        // =============== initialize variables
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // When true, a matching display opens nothing until the equal key is pressed, because the
        // text watcher skips its check.
        needEqual=prefs.getBoolean("needEqual", false);
		etResult = (EditText) findViewById(R.id.ans_edittext);

        etResult.setTypeface(Mark_Rob_Utils.tf);
		button0 = (TextView) findViewById(R.id.char0);
        point_btn = (TextView) findViewById(R.id.point_btn);
        button0.setBackgroundColor(color);
        buttonDel=(ImageView)findViewById(R.id.del_btn);
        buttonDel.setBackgroundColor(color);
        point_btn.setBackgroundColor(color);
		// The inline listeners installed here mirror the public onClickListener methods below, but
		// read each key's label instead of its tag and show no error toasts.
		button0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A digit typed after = starts a new expression, so the previous total and pending
				// operator are cleared first.
				if (press == '=') {
                    onClickListenerReset(buttonReset);
                }

				// if we have any digits, we're adding forth to them
				// otherwise we're starting with it
				if (sum != "") {
                    zero = (String) button0.getText();
                    sum += zero;
                    etResult.setText(sum);
                } else {
                    // With no digits yet a single 0 is stored, so later digits append to it.
                    sum = "0";
                    etResult.setText("0");

                }
			}
		});

		button1 = (TextView) findViewById(R.id.char1);
        button1.setBackgroundColor(color);
        button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (press == '=') {
                    onClickListenerReset(buttonReset);
                }

				one = (String) button1.getText();
				sum += one;
				etResult.setText(sum);
			}
		});

		button2 = (TextView) findViewById(R.id.char2);
        button2.setBackgroundColor(color);
        button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (press == '=') {
                    onClickListenerReset(buttonReset);
                }
				if (press == '=') {
                    onClickListenerEqual(buttonEqual);
                }

				two = (String) button2.getText();
				sum += two;
				etResult.setText(sum);
			}
		});

		button3 = (TextView) findViewById(R.id.char3);
        button3.setBackgroundColor(color);
        button3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (press == '=') {
                    onClickListenerReset(buttonReset);
                }

				three = (String) button3.getText();
				sum += three;
				etResult.setText(sum);
			}
		});

		button4 = (TextView) findViewById(R.id.char4);
        button4.setBackgroundColor(color);
        button4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (press == '=') {
                    onClickListenerReset(buttonReset);
                }

				four = (String) button4.getText();

				sum += four;
				etResult.setText(sum);
			}
		});

		button5 = (TextView) findViewById(R.id.char5);
        button5.setBackgroundColor(color);
        button5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (press == '=') {
                    onClickListenerReset(buttonReset);
                }
				five = (String) button5.getText();
				sum += five;
				etResult.setText(sum);
			}
		});

		button6 = (TextView) findViewById(R.id.char6);
        button6.setBackgroundColor(color);
        button6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (press == '=') {
                    onClickListenerReset(buttonReset);
                }

				six = (String) button6.getText();
				sum += six;
				etResult.setText(sum);
			}
		});

		button7 = (TextView) findViewById(R.id.char7);
        button7.setBackgroundColor(color);
        button7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (press == '=') {
                    onClickListenerReset(buttonReset);
                }

				seven = (String) button7.getText();

				sum += seven;
				etResult.setText(sum);
			}
		});

		button8 = (TextView) findViewById(R.id.char8);
        button8.setBackgroundColor(color);
        button8.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (press == '=') {
                    onClickListenerReset(buttonReset);
                }

				eight = (String) button8.getText();
				sum += eight;
				etResult.setText(sum);
			}
		});

		button9 = (TextView) findViewById(R.id.char9);
        button9.setBackgroundColor(color);
        button9.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (press == '=') {
                    onClickListenerReset(buttonReset);
                }

				nine = (String) button9.getText();
				sum += nine;
				etResult.setText(sum);
			}
		});
		// ============ add subtract multiply divide
		// initialize
		buttonPlus = (TextView) findViewById(R.id.plus_btn);
        buttonPlus.setBackgroundColor(color);
        buttonPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A different pending operator is completed first through onClickListenerEqual; a
				// repeated + skips this and folds the new operand in below.
				if (press == '-') {
                    onClickListenerEqual(buttonMinus);
                } else if (press == '*') {
                    onClickListenerEqual(buttonMultiply);
                } else if (press == '/') {
                    onClickListenerEqual(buttonDivide);
                }
				press = '+';
				if (sum != "") {
                    try {

                        // Plus reads the displayed text rather than sum; for 5 + 3 = this gives 0
                        // + 5 = 5 on the + press and 5 + 3 = 8 when equal replays it.
                        result = result + Float.parseFloat(etResult.getText().toString());
                    } catch (Exception e) {
                        result = 0f;
                    }
                    etResult.setText(new DecimalFormat("#.####").format(result));
                    // Keeps the multiply and divide accumulators in step with the new total.
                    result_mul = result;
                    result_div = result;
                    sum = "";

                } else {

                    // No new operand was typed, so the display just shows the current total again.
                    etResult.setText(new DecimalFormat("#.####").format(result));
                    result_mul = result;
                    result_div = result;
                    sum = "";
                }
                // Shows the stored value and operator above the display, then clears the display
                // to 0 for the next operand.
                tvTemp.setText(etResult.getText().toString()+" "+press);
                if (buttonPlus != null) {
                    etResult.setText("0");
                }
			}
		});

		buttonMinus = (TextView) findViewById(R.id.minus_btn);
        buttonMinus.setBackgroundColor(color);
        buttonMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (press == '+') {
                    onClickListenerEqual(buttonPlus);
                } else if (press == '*') {
                    onClickListenerEqual(buttonMultiply);
                } else if (press == '/') {
                    onClickListenerEqual(buttonDivide);
                }
				press = '-';
				EditTextMsg = etResult.getText().toString();
				try {
                    floatEditTextMsg = Float.parseFloat(EditTextMsg);
                } catch (Exception e) {
                    floatEditTextMsg = 0f;
                }
				// A minus before any number or total starts a negative operand: sum becomes "-"
				// and the next digits follow it.
				if (sum == "" && result == 0f) {
                    sum += '-';
                } else if (sum != "") {
					// With no total yet the typed number becomes the total (number − 0); otherwise
					// it is subtracted, so 9, -, 4, = gives 9 − 4 = 5.
					if (result == 0f) {
                        try {
                            result = Float.parseFloat(sum) - result;
                        } catch (Exception e) {
                            result = 0f;
                        }
                        etResult.setText(new DecimalFormat("#.####").format(result));
                        result_mul = result;
                        result_div = result;
                        sum = "";

                    } else {
                        try {
                            result = result - Float.parseFloat(sum);
                        } catch (Exception e) {
                            result = 0f;
                        }
                        etResult.setText(new DecimalFormat("#.####").format(result));
                        result_mul = result;
                        result_div = result;
                        sum = "";
                    }
				}
                tvTemp.setText(etResult.getText().toString()+" "+press);
                if (buttonMinus != null) {
                    etResult.setText("0");
                }
			}
		});

		buttonMultiply = (TextView) findViewById(R.id.multiply_btn);
        buttonMultiply.setBackgroundColor(color);
        buttonMultiply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (press == '/') {
                    onClickListenerEqual(buttonDivide);
                } else if (press == '+') {
                    onClickListenerEqual(buttonPlus);
                } else if (press == '-') {
                    onClickListenerEqual(buttonMinus);
                }
				press = '*';
				EditTextMsg = etResult.getText().toString();
				try {
                    floatEditTextMsg = Float.parseFloat(EditTextMsg);

                } catch (Exception e) {

                    floatEditTextMsg = 0f;
                }
				// A new operand is multiplied into result_mul, which holds the total after another
				// operator or 1 after a reset; with no new operand the display is left as it was.
				if (sum != "") {
                    result_mul = result_mul * floatEditTextMsg;
                    result = result_mul;
                    result_div = result_mul;

                    etResult.setText(new DecimalFormat("#.####").format(result_mul));
                    sum = "";

                } else {
                    etResult.setText(EditTextMsg);
                    sum = "";
                }
                tvTemp.setText(etResult.getText().toString()+" "+press);
                if (buttonMultiply != null) {
                    etResult.setText("0");
                }
			}
		});

		buttonDivide = (TextView) findViewById(R.id.divide_btn);
        buttonDivide.setBackgroundColor(color);
        buttonDivide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (press == '+') {
                    onClickListenerEqual(buttonPlus);
                } else if (press == '-') {
                    onClickListenerEqual(buttonMinus);
                } else if (press == '*') {
                    onClickListenerEqual(buttonMultiply);
                }
				press = '/';
				EditTextMsg = etResult.getText().toString();
				try {
                    tvTemp.setText(etResult.getText().toString()+" "+press);
                    floatEditTextMsg = Float.parseFloat(EditTextMsg);

                } catch (Exception e) {

                    floatEditTextMsg = 0f;
                }
				// The first division after a reset takes the typed number as the dividend (x / 1)
				// and counts it; later divisions divide the running value, so 8 / 2 = gives 8 / 1
				// = 8, then 8 / 2 = 4.
				if (sum != "" && result_div == 1.0f) {

                    if (divideCount == 0) {
                        result_div = floatEditTextMsg / result_div;
                        divideCount++;
                    } else {
                        result_div = result_div / floatEditTextMsg;
                    }
                    result = result_div;
                    result_mul = result_div;

                    etResult.setText(new DecimalFormat("#.####").format(result_div));
                    sum = "";
                } else if (sum != "" && result_div != 1f) {
                    try {
                        result_div = result_div / floatEditTextMsg;
                    } catch (Exception e) {
                    }

                    result = result_div;
                    result_mul = result_div;

                    etResult.setText(new DecimalFormat("#.####").format(result_div));
                    sum = "";
                } else {
                    etResult.setText(EditTextMsg);
                    sum = "";
                }

                tvTemp.setText(etResult.getText().toString()+" "+press);
                if (buttonDivide != null) {
                    etResult.setText("0");
                }
			}
		});
		buttonReset = (TextView) findViewById(R.id.reset_btn);

        buttonEqual = (ImageView) findViewById(R.id.equal_btn);


        // The initial 0 is shown before the text watcher is attached, so this first text skips the
        // code check.
        etResult.setText(new DecimalFormat("#.####").format(result));

        // From here on, each display change is compared against the vault code and its reverse.
        etResult.addTextChangedListener(new onTextChange());

        // ==================== initialize buttons
        button0.setText("0");
        button1.setText("1");
        button2.setText("2");
        button3.setText("3");
        button4.setText("4");
        button5.setText("5");
        button6.setText("6");
        button7.setText("7");
        button8.setText("8");
        button9.setText("9");

        Typeface tfCalc = Typeface.createFromAsset(getAssets(), "fonts/MONTSERRAT-REGULAR.TTF");
        button0.setTypeface(tfCalc);
        button1.setTypeface(tfCalc);
        button2.setTypeface(tfCalc);
        button3.setTypeface(tfCalc);
        button4.setTypeface(tfCalc);
        button5.setTypeface(tfCalc);
        button6.setTypeface(tfCalc);
        button7.setTypeface(tfCalc);
        button8.setTypeface(tfCalc);
        button9.setTypeface(tfCalc);
        buttonDivide.setTypeface(tfCalc);
        buttonMultiply.setTypeface(tfCalc);
        buttonMinus.setTypeface(tfCalc);
        buttonPlus.setTypeface(tfCalc);
        point_btn.setTypeface(tfCalc);

        // On first run the user must set a code before using the app; the outcome arrives in
        // onActivityResult.
        if(prefs.getBoolean("isFirstTime", true)){
            startActivityForResult(new Intent(getApplicationContext(), Mark_Rob_StartSetPasswordActivity.class), REQ_SET_PASSWORD);
        }

        // Fingerprint unlock runs only when enabled, the sensor exists, a secure lock with
        // enrolled prints is set up and the permission is granted; each failed check just shows a
        // toast.
        if(prefs.getBoolean("isFinger",false)){
            keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            if (!fingerprintManager.isHardwareDetected())
                Toast.makeText(getApplicationContext(), "FingerPrint Hardware not found", Toast.LENGTH_LONG).show();
            else if (!keyguardManager.isKeyguardSecure() || !fingerprintManager.hasEnrolledFingerprints())
                Toast.makeText(this, "Register at least one fingerprint in Settings", 2000).show();
            else if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
                Toast.makeText(this, "Fingerprint authentication permission not enabled",2000).show();
            else {
                // The key is generated before cipherInit loads it; if the cipher cannot be
                // initialised, no scan is started.
                generateKey();
                if (cipherInit()) {
                    cryptoObject = new FingerprintManager.CryptoObject(cipher);
                    helper = new Mark_Rob_FingerprintHandler(this);
                    helper.startAuth(fingerprintManager, cryptoObject, new AuthList());
                    // The hint toast appears once, guarded by the isFirstFinger flag.
                    if(prefs.getBoolean("isFirstFinger", true)){
                        edit.putBoolean("isFirstFinger", false);
                        edit.commit();
                        Toast.makeText(getApplicationContext(), "Hint: you can also use fingerprint", 1000).show();
                    }
                }
            }
        }
    }

    /**
     * Opens the app-lock list and finishes, so Back does not return to the calculator.
     */
    private void openAppLock() {
        startActivity(new Intent(this, Mark_Rob_ListApplicationActivity.class));
        overridePendingTransition(R.anim.grow_from_middle,
                R.anim.shrink_to_middle);
        finish();
    }

    /** Calculator functions */

    public void onClickListener0(View v)
    {
        // if we have any digits, we're adding forth to them
        // otherwise we're starting with it
        if (press == '=') {
            onClickListenerReset(buttonReset);
        }

        // Digits come from the view tags here, whereas the inline listeners in onCreate use the
        // labels.
        if (sum != "") {
            zero = (String) button0.getTag();
            sum += zero;
            etResult.setText(sum);
        } else {
            sum = "0";
            etResult.setText("0");

        }
    }
    /**
     * Opens the vault's main screen and finishes this activity, as openAppLock does for the
     * app-lock list.
     */
    private void openLocker() {
        startActivity(new Intent(this, Mark_Rob_MainActivity.class));
        overridePendingTransition(R.anim.grow_from_middle,
                R.anim.shrink_to_middle);
        finish();
    }

    public void onClickListener1(View v) {
        if (press == '=') {
            onClickListenerReset(buttonReset);
        }

        one = (String) button1.getTag();
        sum += one;
        etResult.setText(sum);
    }

    public void onClickListener2(View v) {
        if (press == '=') {
            onClickListenerReset(buttonReset);
        }
        if (press == '=') {
            onClickListenerEqual(buttonEqual);
        }
        two = (String) button2.getTag();
        sum += two;
        etResult.setText(sum);
    }

    public void onClickListener3(View v) {
        if (press == '=') {
            onClickListenerReset(buttonReset);
        }

        three = (String) button3.getTag();
        sum += three;
        etResult.setText(sum);
    }

    public void onClickListener4(View v) {
        if (press == '=') {
            onClickListenerReset(buttonReset);
        }

        four = (String) button4.getTag();

        sum += four;
        etResult.setText(sum);
    }

    public void onClickListener5(View v) {
        if (press == '=') {
            onClickListenerReset(buttonReset);
        }
        five = (String) button5.getTag();
        sum += five;
        etResult.setText(sum);
    }

    public void onClickListener6(View v) {
        if (press == '=') {
            onClickListenerReset(buttonReset);
        }

        six = (String) button6.getTag();
        sum += six;
        etResult.setText(sum);
    }

    public void onClickListener7(View v) {
        if (press == '=') {
            onClickListenerReset(buttonReset);
        }

        seven = (String) button7.getTag();

        sum += seven;
        etResult.setText(sum);
    }

    public void onClickListener8(View v) {
        if (press == '=') {
            onClickListenerReset(buttonReset);
        }

        eight = (String) button8.getTag();
        sum += eight;
        etResult.setText(sum);
    }

    public void onClickListener9(View v) {
        if (press == '=') {
            onClickListenerReset(buttonReset);
        }

        nine = (String) button9.getTag();
        sum += nine;
        etResult.setText(sum);
    }

    /**
     * Called with a key view, it clears the display to 0 for the next operand;
     * onClickListenerEqual calls it with null, so the computed total stays visible.
     */
    public void onClickListenerPlus(View v) {
        if (press == '-') {
            onClickListenerEqual(buttonMinus);
        } else if (press == '*') {
            onClickListenerEqual(buttonMultiply);
        } else if (press == '/') {
            onClickListenerEqual(buttonDivide);
        }
        press = '+';
        if (sum != "") {
            try {

                result = result + Float.parseFloat(etResult.getText().toString());
            } catch (Exception e) {
                // A parse failure, such as a display of only "-", resets the total to 0 after a
                // toast.
                Toast.makeText(this, "this calculation not possible", 1000).show();
                result = 0f;
            }
            etResult.setText(new DecimalFormat("#.####").format(result));
            result_mul = result;
            result_div = result;
            sum = "";

        } else {

            etResult.setText(new DecimalFormat("#.####").format(result));
            result_mul = result;
            result_div = result;
            sum = "";
        }

        tvTemp.setText(etResult.getText().toString() + " " + press);
        if (v != null) {
            etResult.setText("0");
        }
    }

    /**
     * Same flow as plus, but the operand comes from sum; the display is parsed only to fill
     * floatEditTextMsg.
     */
    public void onClickListenerMinus(View v) {
        if (press == '+') {
            onClickListenerEqual(buttonPlus);
        } else if (press == '*') {
            onClickListenerEqual(buttonMultiply);
        } else if (press == '/') {
            onClickListenerEqual(buttonDivide);
        }
        press = '-';
        EditTextMsg = etResult.getText().toString();
        try {

            floatEditTextMsg = Float.parseFloat(EditTextMsg);

        } catch (Exception e) {
            Toast.makeText(this, "this calculation not possible", 1000).show();
            floatEditTextMsg = 0f;
        }
        // Before any total exists, minus begins a negative number rather than subtracting.
        if (sum == "" && result == 0f) {
            sum += '-';
        } else if (sum != "") {
            if (result == 0f) {
                try {
                    result = Float.parseFloat(sum) - result;
                } catch (Exception e) {
                    Toast.makeText(this, "this calculation not possible", 1000).show();
                    result = 0f;
                }
                etResult.setText(new DecimalFormat("#.####").format(result));
                result_mul = result;
                result_div = result;
                sum = "";

            } else {
                try {

                    result = result - Float.parseFloat(sum);
                } catch (Exception e) {
                    Toast.makeText(this, "this calculation not possible", 1000).show();
                    result = 0f;
                }
                etResult.setText(new DecimalFormat("#.####").format(result));
                result_mul = result;
                result_div = result;
                sum = "";
            }
        }
        tvTemp.setText(etResult.getText().toString() + " " + press);
        if (v != null) {
            etResult.setText("0");
        }
    }

    /**
     * Multiplies the displayed value into result_mul, and result and result_div follow it, so a
     * later + or / continues from the product; 4 × 3 = gives 1 × 4 = 4, then 4 × 3 = 12.
     */
    public void onClickListenerMultiply(View v) {
        if (press == '/') {
            onClickListenerEqual(buttonDivide);
        } else if (press == '+') {
            onClickListenerEqual(buttonPlus);
        } else if (press == '-') {
            onClickListenerEqual(buttonMinus);
        }
        press = '*';
        EditTextMsg = etResult.getText().toString();
        try {
            floatEditTextMsg = Float.parseFloat(EditTextMsg);

        } catch (Exception e) {
            Toast.makeText(this, "this calculation not possible", Toast.LENGTH_LONG).show();
            floatEditTextMsg = 0f;
        }
        if (sum != "") {

            result_mul = result_mul * floatEditTextMsg;
            result = result_mul;
            result_div = result_mul;

            etResult.setText(new DecimalFormat("#.####").format(result_mul));
            sum = "";

        } else {
            etResult.setText(EditTextMsg);
            sum = "";
        }
        tvTemp.setText(etResult.getText().toString() + " " + press);
        if (v != null) {
            etResult.setText("0");
        }
    }

    /**
     * Division keeps its own accumulator: result_div stays 1 until the first dividend arrives, and
     * divideCount separates that first seeding from later divisions.
     */
    public void onClickListenerDivide(View v) {
        if (press == '+') {
            onClickListenerEqual(buttonPlus);
        } else if (press == '-') {
            onClickListenerEqual(buttonMinus);
        } else if (press == '*') {
            onClickListenerEqual(buttonMultiply);
        }
        press = '/';
        EditTextMsg = etResult.getText().toString();
        try {
            tvTemp.setText(etResult.getText().toString() + " " + press);
            floatEditTextMsg = Float.parseFloat(EditTextMsg);

        } catch (Exception e) {
            Toast.makeText(this, "this calculation not possible", Toast.LENGTH_LONG).show();
            floatEditTextMsg = 0f;
        }
        if (sum != "" && result_div == 1.0f) {

            if (divideCount == 0) {
                result_div = floatEditTextMsg / result_div;
                divideCount++;
            } else {
                result_div = result_div / floatEditTextMsg;
            }
            result = result_div;
            result_mul = result_div;

            etResult.setText(new DecimalFormat("#.####").format(result_div));
            sum = "";
        } else if (sum != "" && result_div != 1f) {
            try {
                result_div = result_div / floatEditTextMsg;
            } catch (Exception e) {
                Toast.makeText(this, "cant divide by zero", Toast.LENGTH_LONG).show();

            }

            result = result_div;
            result_mul = result_div;

            etResult.setText(new DecimalFormat("#.####").format(result_div));
            sum = "";
        } else {
            etResult.setText(EditTextMsg);
            sum = "";
        }
        tvTemp.setText(etResult.getText().toString() + " " + press);
        if (v != null) {
            etResult.setText("0");
        }
    }

    /**
     * Finishes the pending operator by calling its handler with null, which leaves the computed
     * total on the display, then checks that display against the vault code, its reverse and the
     * reset value. Operator handlers also call this to close the previous operation, and that path
     * sets press to '=' as well. For 5 + 3 then =, onClickListenerPlus(null) shows 8.
     */
    public void onClickListenerEqual(View v) {
        if (press == '+') {
            onClickListenerPlus(null);
        } else if (press == '-') {
            onClickListenerMinus(null);
        } else if (press == '*') {
            onClickListenerMultiply(null);
        } else if (press == '/') {
            onClickListenerDivide(null);
        }
        // a result equal to a code has already opened its screen through the text watcher
        if (isFinishing()) return;
        // The vault code is tested before its reverse, so a palindromic code such as the default
        // 0000 opens the vault.
        if(etResult.getText().toString().equals(mPass)){
            openLocker();
        } else if(etResult.getText().toString().equals(mPassReverse)){
            openAppLock();
        }
        // This value is checked separately from the codes and opens the reset screen.
        if(etResult.getText().toString().equals("11223344")){
            startActivity(new Intent(getApplicationContext(), Mark_Rob_ResetActivity.class));
            finish();
        }
        // With press set to '=', the next digit starts a new expression through
        // onClickListenerReset.
        press = '=';
        tvTemp.setText("");

    }

    /**
     * Returns all calculator state to its start: empty operand, total 0, both accumulators 1, no
     * pending operator and divideCount 0, with 0 displayed.
     */
    public void onClickListenerReset(View v) {
        sum = "";
        countOne = 0;
        tvTemp.setText("");
        result = 0f;
        result_mul = 1f;
        result_div = 1f;
        press = ' ';
        divideCount = 0;
        etResult.setText(new DecimalFormat("#.####").format(result));

    }
    /**
     * Removes the last character of the operand, so "12" becomes "1"; with no operand left it
     * clears the whole calculator instead.
     */
    public void onClickListener_del(View v) {
        if (sum != "") {
            StringBuilder sb = new StringBuilder(80);
            sb.append(sum);

            int len = sb.length();
            // interned: an emptied sum must be the "" that the checks on sum compare by reference
            sum = sb.deleteCharAt(len - 1).toString().intern();
            etResult.setText(sum);
        } else {

            onClickListenerReset(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On success the first-run flag is cleared, the returned code takes effect at once
        // together with its reverse, and the initial folders are created. Any other result closes
        // the activity, since the app cannot be used without a code.
        if(requestCode==REQ_SET_PASSWORD && resultCode==RESULT_OK){
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("isFirstTime", false);
            edit.commit();
            // The new code is taken from the pass extra of the returned intent.
            mPass = data.getStringExtra("pass");
            mPassReverse = new StringBuffer(mPass).reverse().toString();
            Toast.makeText(this, "Enter or Calculate password to open Locker", 2000).show();
            Mark_Rob_DialogUtils.createInitialFolders(this);
        } else if(requestCode==REQ_SET_PASSWORD && resultCode!=RESULT_OK){
            Toast.makeText(this, "You have to set password to start Application", 2000).show();
            finish();
        }
    }

    @Override
    protected void onResume()
    {
        // Scanning restarts on return only when a handler was created in onCreate and its
        // mListener is set; this scan reports to onFinger.
        if ((helper != null) && (helper.mListener != null)) {
            helper.resumeListening();
            helper.startAuth(fingerprintManager, cryptoObject, new onFinger());
        }
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // Stops scanning while the activity is in the background; onResume starts it again.
        if ((helper != null) && (helper.mListener != null)) {
            helper.stopListening();
        }
        super.onPause();
    }

    /** Appends a decimal point unless the current number already has one */
    public void onClickListenerPoint(View v)
    {
        // Scans the operand for an existing point, so "3.1" stays unchanged while "3" becomes "3."
        // and an empty operand becomes ".".
        boolean error=false;
        if(sum!=null){
            for (int i = 0; i < sum.length(); i++) {
                if(sum.charAt(i)=='.'){
                    error=true;
                    break;
                }
            }
        }
        if(!error){
            if(sum==null){
                sum+="0.";
            }else {
                sum += ".";
            }
        }
        etResult.setText(sum);
    }

    /**
     * countOne is set back to 0 by onClickListenerReset.
     */
    Integer countOne = 0;
    int dec_flag = 0;

	String sevenAgain = "";
	String eightAgain = "";
	String nineAgain = "";
    String fiveAgain = "";
    String sixAgain;
	String fourAgain = "";
	String oneAgain = "";
    String twoAgain = "";

    String threeAgain = "";

    int pressCount = 1;

    /**
     * Long-press callback that deletes one character, as the delete key does.
     */
    class onLongClick implements onLongTouchListener {
        @Override
        public void onLongTouched() {
            onClickListener_del(null);
        }

    }

    /**
     * Callback for a long press on a view.
     */
    public interface onLongTouchListener {
		public void onLongTouched();
	}
    /**
     * Opens the vault or app-lock list as soon as the display equals the code or its reverse,
     * unless needEqual is set. Because it fires on every setText, an intermediate value that
     * matches also opens it; with the default code, typing 0 four times does.
     */
    class onTextChange implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            if (text.toString().equalsIgnoreCase(mPass)) {
                    if(!needEqual)
                    openLocker();
            } else if (text.toString().equalsIgnoreCase(mPassReverse)) {
                if(!needEqual)
                openAppLock();
            }


        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
    /**
     * Writes the bitmap as a quality-100 JPEG to lock_bg.jpg in the internal files dir on a
     * background thread; an IO failure is only logged.
     */
    void saveBg(final Context c, final Bitmap bmp) {

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    FileOutputStream out = new FileOutputStream(new File(getFilesDir() + "/lock_bg.jpg"));
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }
    /**
     * Listener passed to the first scan in onCreate: a recognised finger opens the vault, a
     * rejected one vibrates for 100 ms.
     */
    class AuthList implements Mark_Rob_FingerprintHandler.onFingerScanListener{

        @Override
        public void onAuthSucceed() {
            openLocker();
        }

        @Override
        public void onAuthFailed() {
            vibrator.vibrate(100);
        }
    }

    /**
     * Creates an AES key in the Android keystore under KEY_NAME for CBC with PKCS7 padding, usable
     * only after user authentication, which is what ties the cipher to a fingerprint scan.
     * Generator lookup and key creation errors are rethrown as RuntimeException, while a keystore
     * lookup failure is only printed.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void generateKey() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        }
        try {
            // load(null) initialises the keystore before the generator creates the key in it.
            keyStore.load( null);
            keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
                KeyProperties.PURPOSE_ENCRYPT |
                    KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setUserAuthenticationRequired(true)
                .setEncryptionPaddings(
                    KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
            | CertificateException | IOException exc) {
            throw new RuntimeException();
        }
    }
    /**
     * Builds an AES/CBC/PKCS7 cipher and initialises it for encryption with the keystore key. It
     * returns false after a toast if the key cannot be loaded or used, and throws if the
     * transformation is unavailable.
     */
    public boolean cipherInit() {
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                + KeyProperties.BLOCK_MODE_CBC + "/"
                + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException |
            NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }

        try {
            keyStore.load( null);
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME,
                null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Faile to init cifer", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Listener used when scanning restarts in onResume; it has the same outcomes as AuthList.
     */
    class onFinger implements Mark_Rob_FingerprintHandler.onFingerScanListener{
        @Override
        public void onAuthSucceed() {
            openLocker();
        }

        @Override
        public void onAuthFailed() {
            vibrator.vibrate(100);
        }
    }
}
