/*
 * Runs a two-step first setup: a new password typed twice in the llOp1 panel, then a security
 * question and answer in the llOp2 panel. When the two passwords match, the create button fades
 * llOp1 out and llOp2 in. The save button checks the question and answer, writes "seq_question",
 * "seq_answer" and "mpass" to the default preferences, and returns the password in the "pass"
 * extra with RESULT_OK. The newP field carries the password from the first listener to the second,
 * and the shared Mark_Rob_Utils.tf typeface is set here when it is still null.
 */
package mark.robertsonvideoapps.calculatorvaultgallerylock;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import mark.rob.calculator.applock.Mark_Rob_Utils;

public class Mark_Rob_StartSetPasswordActivity extends Activity {
	LinearLayout llOp1,llOp2;
	/**
	 * These are fields rather than locals because the save listener writes newP as the create
	 * listener last set it.
	 */
	String newP,rptP;
	InterstitialAd entryInterstitialAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mark_rob_start);

		// The interstitial is requested at creation. The create button shows it only if it has
		// finished loading, and the password checks run either way.
		entryInterstitialAd = new InterstitialAd(this);
		entryInterstitialAd.setAdUnitId(getString(R.string.interstitial));
		AdRequest adRequest = new AdRequest.Builder().build();
		entryInterstitialAd.loadAd(adRequest);
		

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
		final EditText newPwd=(EditText) findViewById(R.id.new_pwd);
		final EditText rptPwd=(EditText) findViewById(R.id.repeat_pwd);
		final EditText et_que=(EditText) findViewById(R.id.et_que);
		final EditText et_ans=(EditText) findViewById(R.id.et_ans);
		llOp1=(LinearLayout) findViewById(R.id.llOp1);
		llOp2=(LinearLayout) findViewById(R.id.llOp2);
		Button btnCreate=(Button) findViewById(R.id.create_btn);
		// The typeface is loaded once into the shared static, so other screens, such as the email
		// screen, can reuse it.
		if(Mark_Rob_Utils.tf==null){
			Mark_Rob_Utils.tf=Typeface.createFromAsset(getAssets(), "tf.ttf");
		}

		btnCreate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (entryInterstitialAd.isLoaded()) {
					entryInterstitialAd.show();
				} 
				newP=newPwd.getText().toString();
				rptP=rptPwd.getText().toString();
				// The checks run in order: empty new password, empty repeat, then equality. For
				// "12" and "13" the last toast is shown and the first panel stays.
				if(newP.length()<1){
					showToast("Please Enter New Password");
				}else  if(rptP.length()<1){
					showToast("Please reEnter Password");
				}else  if(rptP.equals(newP)){
					// switch from the password step to the security question step
					Animation fadeOut=AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
					final Animation fadeIn=AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
					llOp1.startAnimation(fadeOut);
					fadeOut.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {}
						@Override
						public void onAnimationRepeat(Animation animation) {}
						@Override
						public void onAnimationEnd(Animation animation) {
							// Visibility is swapped only when the fade-out ends, so llOp1 stays
							// visible through its animation before llOp2 replaces it.
							llOp1.setVisibility(View.GONE);
							llOp2.setVisibility(View.VISIBLE);
							llOp2.startAnimation(fadeIn);
						}
					});
				}else{
					showToast("Please reEnter Correct Password");
				}
			}
		});
		Button save=(Button) findViewById(R.id.save_btn);
		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String que=et_que.getText().toString();
				String ans=et_ans.getText().toString();
				// Trimming is used only for the emptiness check; the question and answer are
				// stored as typed.
				if(que.trim().length()<1){
					showToast("Please Enter Question");
					return;
				}else if(ans.trim().length()<1){
					showToast("Please Enter Answer");
					return;
				}else{
					edit.putString("seq_question",que);
					edit.putString("seq_answer",ans);
					edit.putString("mpass",newP);
					edit.commit();
					Intent it=new Intent();
					it.putExtra("pass", newP);
					setResult(RESULT_OK,it);
					finish();
				}
			}
		});
	}
	private void showToast(String msg){
		Toast.makeText(this, msg, 2000).show();
	}
	@Override
	protected void onResume() {
		// The entry transition is set on resume and the exit transition on pause.
		overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
		super.onResume();
	}
	@Override
	protected void onPause() {
		overridePendingTransition(0, R.anim.exit);
		super.onPause();
	}
}
