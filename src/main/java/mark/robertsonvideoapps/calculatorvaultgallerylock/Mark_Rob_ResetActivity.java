/*
 * Recovers access through a stored security question kept in default SharedPreferences. A correct
 * answer either shows the new-password panel or, when started with isFromReset, opens pattern or
 * password setup according to isPattern. A new password is saved under "mpass" and the user is
 * sent to the home screen. After three or more wrong answers, when isFromReset is false and a
 * registered email longer than three characters exists, a mail panel appears whose button hands
 * the email and stored password to a dialog. An interstitial ad is loaded at creation and shown on
 * any save tap once it has loaded.
 */
package mark.robertsonvideoapps.calculatorvaultgallerylock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import mark.rob.applock.lockpattern.Mark_Rob_LockPatternActivity;
import mark.rob.calculator.applock.Mark_Rob_SetAppPwdActivity;
import mark.rob.calculator.applock.Mark_Rob_Utils;

public class Mark_Rob_ResetActivity extends Activity {

	LinearLayout llPwd;
	/**
	 * Wrong answers given on this screen instance; it is never reset.
	 */
	int wrongCount;
LinearLayout llMail;
	/**
	 * Static handle to the latest instance, set in onCreate.
	 */
	public static Mark_Rob_ResetActivity act;
	InterstitialAd entryInterstitialAd;


	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.status_bar_color));
		}
		setContentView(R.layout.mark_rob_reset_password_new);

		// Interstitial
		entryInterstitialAd=new InterstitialAd(this);
		entryInterstitialAd.setAdUnitId(getString(R.string.interstitial));

		AdRequest adRequest = new AdRequest.Builder().build();
		entryInterstitialAd.loadAd(adRequest);
		// End of Interstitial
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		act = this;
		final boolean isFromReset = getIntent().getBooleanExtra("isFromReset",
				false);
		llPwd = (LinearLayout) findViewById(R.id.llNewPwd);
		llMail = (LinearLayout) findViewById(R.id.llMail);
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor edit = prefs.edit();
		// Null when no answer was saved; equalsIgnoreCase(null) is false, so every answer is then
		// rejected.
		final String realAns = prefs.getString("seq_answer", null);
		final EditText newPwd = (EditText) findViewById(R.id.new_pwd);
		final EditText rptPwd = (EditText) findViewById(R.id.repeat_pwd);
		final TextView tvQue = (TextView) findViewById(R.id.tv_que);
		final EditText et_ans = (EditText) findViewById(R.id.et_ans);
		tvQue.setText(prefs
				.getString("seq_question", "Doesn't save any question yet."));
		tvQue.setTypeface(Mark_Rob_Utils.tf);
		((TextView) findViewById(R.id.textView1))
				.setTypeface(Mark_Rob_Utils.tf);
		findViewById(R.id.save_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (entryInterstitialAd.isLoaded())
						{
							entryInterstitialAd.show();
						}
						final String newP = newPwd.getText().toString();
						String rptP = rptPwd.getText().toString();
						String ans = et_ans.getText().toString();
						// The visible panel picks the mode: setting a new password, or answering
						// the question.
						if (llPwd.getVisibility() == View.VISIBLE) {
							if (newP.length() < 1)
								showToast("Please Enter New Password");
							else if (rptP.length() < 1)
								showToast("Please reEnter Password");
							else if (rptP.equals(newP)) {
								// commit writes synchronously before the screen leaves.
								edit.putString("mpass", newP);
								edit.commit();
								Toast.makeText(getApplicationContext(),
										"Password has been reset.", 2000).show();
								// Sends the user to the launcher, then this screen finishes.
								Intent it_Home = new Intent(Intent.ACTION_MAIN);
								it_Home.addCategory(Intent.CATEGORY_HOME);
								it_Home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(it_Home);
								finish();
							} else
								showToast("Both passwords did not match.");
						} else {
							// Blank answers are rejected without counting toward wrongCount.
							if (ans.toString().trim().length() < 1)
								showToast("Please Enter Answer First");
							else if (ans.equalsIgnoreCase(realAns)) {
								if (!isFromReset) {
									llPwd.setVisibility(View.VISIBLE);
									llPwd.startAnimation(AnimationUtils
											.loadAnimation(
													getApplicationContext(),
													R.anim.fade_in));
									llMail.setVisibility(View.GONE);
								} else {
									if (prefs.getBoolean("isPattern", false)) {
										Intent intent = new Intent(
												Mark_Rob_LockPatternActivity.ACTION_CREATE_PATTERN, null,
												Mark_Rob_ResetActivity.this,
												Mark_Rob_LockPatternActivity.class);
										intent.putExtra("isFromReset", true);
										startActivity(intent);
									}else{
										startActivity(new Intent(getApplicationContext(), Mark_Rob_SetAppPwdActivity.class));
									}
								}
							} else
							{
								wrongCount++;
								showToast("Incorrect Answer!!!");
								// With >= 3, every further wrong answer shows the mail panel
								// again.
								if(wrongCount >=3){
									if( prefs.getString("regEmail", "").length()>3){
										if(!isFromReset) {
											llMail.setVisibility(View.VISIBLE);
											llMail.startAnimation(AnimationUtils
													.loadAnimation(
															getApplicationContext(),
															R.anim.fade_in));
										}
									}
								}
							}
						}
					}
				});

		findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Falls back to empty strings when no email or password is
										// stored.
										Mark_Rob_DialogUtils.showSendMailDialog(Mark_Rob_ResetActivity.this,prefs.getString("regEmail",""), prefs.getString("mpass",""));
									}
								});
	}

	@Override
	protected void onPause() {
		overridePendingTransition(0, R.anim.exit);
		super.onPause();
	}

	private void showToast(String msg) {
		Toast.makeText(Mark_Rob_ResetActivity.this, msg, 2000).show();
	}

	@Override
	protected void onResume() {
		overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Back also goes to the launcher before the default handling finishes this screen.
		Intent it_Home = new Intent(Intent.ACTION_MAIN);
		it_Home.addCategory(Intent.CATEGORY_HOME);
		it_Home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(it_Home);
		super.onBackPressed();
	}

}
