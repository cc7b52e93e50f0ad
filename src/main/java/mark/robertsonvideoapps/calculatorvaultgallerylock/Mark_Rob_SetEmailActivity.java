/*
 * Lets the user pick or type a recovery email address and saves it to the default shared
 * preferences under "regEmail". onCreate collects device account names that look like email
 * addresses and removes duplicates. It shows them in a list, where a tap copies the address into
 * the edit field, and prefills that field from either the first account or the stored address. The
 * done button checks the trimmed text against a stricter pattern, commits it and finishes with
 * RESULT_OK; the back button leaves without saving.
 */
package mark.robertsonvideoapps.calculatorvaultgallerylock;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Pattern;

import mark.rob.calculator.applock.Mark_Rob_Utils;

public class Mark_Rob_SetEmailActivity extends Activity {
	EditText etMail;
	ImageView done,back;
	/**
	 * Editor from the default preferences, created in onCreate and used by DoneClickListener to
	 * write the address.
	 */
	SharedPreferences.Editor edit;
	/**
	 * Read from the "fromReset" intent extra, default false; when true and accounts were found,
	 * the stored address is prefilled instead of the first account.
	 */
	boolean fromReset;
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(View parent,String name,Context context,AttributeSet attrs) {
		return super.onCreateView(parent, name, context, attrs);
	}
	
	@Override
	public View onCreateView(String name,Context context,AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		fromReset=getIntent().getBooleanExtra("fromReset", false);
		setContentView(R.layout.mark_rob_set_email);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,	  WindowManager.LayoutParams.FLAG_FULLSCREEN);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		edit = prefs.edit();
		Typeface typeface=Mark_Rob_Utils.tf;
		((TextView) findViewById(R.id.textView2)).setTypeface(typeface);
		((TextView) findViewById(R.id.textView3)).setTypeface(typeface);
		((TextView) findViewById(R.id.textView4)).setTypeface(typeface);
		 done=(ImageView) findViewById(R.id.item_done);
		 back=(ImageView) findViewById(R.id.i_back);
		
		etMail=((EditText) findViewById(R.id.editText1));
		final Pattern emailPattern = Patterns.EMAIL_ADDRESS; 
		Account[] accounts = AccountManager.get(getApplicationContext()).getAccounts();
		final ArrayList<String> listEmails=new ArrayList<String>();
		for (Account account : accounts) {
		    // Only account names that match Patterns.EMAIL_ADDRESS are offered, so account names
		    // that are not email addresses are dropped here.
		    if (emailPattern.matcher(account.name).matches()) {
		        String possibleEmail = account.name;
		        listEmails.add(possibleEmail);
		    }
		}
		// remove duplicate addresses
		HashSet hs=new HashSet<String>(listEmails) ;
		// HashSet iteration order is unspecified, so after this rebuild get(0) is not necessarily
		// the first account that AccountManager returned.
		listEmails.clear();
		listEmails.addAll(hs);
		ListView mListView=(ListView) findViewById(R.id.listView1);
		if(listEmails.isEmpty()){
			// The stored address is prefilled only when it is longer than two characters; the
			// empty default leaves the field blank.
			if(prefs.getString("regEmail", "").length()>2){
				etMail.setText(prefs.getString("regEmail", ""));
			}
			mListView.setVisibility(View.GONE);
			findViewById(R.id.textView4).setVisibility(View.GONE);
		}else{
			if(!fromReset){
				etMail.setText(listEmails.get(0));
			}else{
				if(prefs.getString("regEmail", "").length()>2){
					etMail.setText(prefs.getString("regEmail", ""));
				}
			}
			mListView.setAdapter(new ArrayAdapter(getApplicationContext(), R.layout.mark_rob_tv_email_raw_item,listEmails));
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			    @Override
			    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			    	// The list and the adapter share listEmails, so the clicked position indexes
			    	// the same address that is shown.
			    	etMail.setText(listEmails.get(position));
			    }
			});
		}
		done.setOnClickListener(new DoneClickListener());
		back.setOnClickListener(new BackClickListener());
	}
	private boolean isValidEmail(String email) {
	    Pattern EMAIL_PATTERN = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*" + "@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*" + "(\\.[A-Za-z]{2,})$");
	    return EMAIL_PATTERN.matcher(email).matches();
	  }
	class DoneClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			String gotMail=etMail.getText().toString().trim();
			
			// commit writes synchronously, so the caller can read "regEmail" as soon as it gets
			// RESULT_OK. On failure a toast is shown and the screen stays open.
			if(gotMail.length()>=1 && isValidEmail(gotMail)){
				edit.putString("regEmail",gotMail);
				edit.commit();
				setResult(RESULT_OK);
				finish();
			}else{
				Toast.makeText(getApplicationContext(), "Please enter valid mail address", 2000).show();
				return;
			}
			
		}
		
	}
	class BackClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// onBackPressed finishes without setResult, so the caller receives RESULT_CANCELED and
			// the stored address is left unchanged.
			onBackPressed();
		}
		
	}
}
