/*
 * Shows the guide for adding a trusted device, with a note built from a fixed hour count and the
 * current unlock method's name. When opened by a non-MAIN intent, it keeps any paired-device
 * string in mDeviceInfo. That string is passed to KnoxTrustAgentSettingActivity when the
 * add-device text is clicked or Enter is released on it. When opened by MAIN with a saved
 * authenticator set, it goes straight to the setting activity. Home opens one of two external
 * settings activities. The screen finishes itself on every pause, and finish() suppresses the
 * transition animation.
 */
package com.samsung.knox.knoxtrustagent;

import android.app.ActionBar;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.UserInfo;
import android.os.Bundle;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.widget.LockPatternUtils;

public class KnoxTrustAgentGuideActivity extends Activity implements View.OnClickListener,View.OnKeyListener {
	private static final String TAG = "KnoxTrustAgent";
	private static final String EXTRA_PAIRED_DEVICE_INFO = "extra.paired_device_info";

	/**
	 * Holds the forwarded string until startSettingActivity sends it. It is cleared there and in
	 * onStop, so it is sent at most once.
	 */
	private String mDeviceInfo = null;
	private TextView addDeviceText;
	private TextView infoNoteText;
	private Context mContext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.knox_trust_agent_guide);
		Log.d(TAG,"KnoxTrustAgentGuideActivity onCreate");	
		
		mContext = this;
		mDeviceInfo = null;
		addDeviceText = (TextView) findViewById(R.id.addDeviceGuide);
		addDeviceText.setOnClickListener(this);
		addDeviceText.setOnKeyListener(this);
		
		infoNoteText = (TextView) findViewById(R.id.info_note_details);
		// Fixed value used as the first format argument of the note.
		int hours = 2;
		String tempUnlockMethod = getUnlockMethod();
		// getUnlockMethod returns null for unmapped qualities. The format then gets an empty
		// string, so "null" never appears in the note.
		if(tempUnlockMethod==null) {
			tempUnlockMethod="";
		}
		String tempNote = String.format(getResources().getString(R.string.info_note_details), hours, tempUnlockMethod);
		Log.d(TAG,"KnoxTrustAgentGuideActivity verifySettingSelection tempNote: "+tempNote);
		infoNoteText.setText(tempNote);
		
		ActionBar mActionBar = this.getActionBar();	
		mActionBar.setDisplayHomeAsUpEnabled(true);
	
        Intent mIntent = getIntent();
        Log.d(TAG,"KnoxTrustAgentGuideActivity onCreate notificationIntent:"+mIntent);
        // True for non-MAIN intents, including one with no action, such as the explicit intent
        // from the check activity. MAIN or a null intent takes the else branch.
        if(mIntent != null && (mIntent.getAction() == null || !mIntent.getAction().equals(Intent.ACTION_MAIN))) {        	
        	int flags = mIntent.getFlags();
        	Log.d(TAG,"KnoxTrustAgentGuideActivity onCreate flags: "+flags);
            // A relaunch from recents ignores the extra, so an old pairing string is not reused.
            if((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            	Log.d(TAG,"KnoxTrustAgentGuideActivity onCreate launched from history");
            }else if(mIntent.hasExtra(EXTRA_PAIRED_DEVICE_INFO)) {
            	Log.d(TAG,"KnoxTrustAgentGuideActivity onCreate has EXTRA_PAIRED_DEVICE_INFO");
	        	Bundle extras = mIntent.getExtras();	        	
	        	String deviceInfo = extras.getString(EXTRA_PAIRED_DEVICE_INFO);
	    		Log.d(TAG,"KnoxTrustAgentGuideActivity onCreate deviceInfo: "+deviceInfo);
	            // An empty string is treated the same as no device info.
	            if(deviceInfo!=null&&deviceInfo.length()>0) {
	            	mDeviceInfo = deviceInfo;
	            }	            	            	            
			}
                        
	        Log.d(TAG,"KnoxTrustAgentGuideActivity onCreate end");
        }else {
        	Log.d(TAG,"KnoxTrustAgentGuideActivity onCreate getIntent is null or it is from MAIN_ACTION intent");        	
        	// On a MAIN launch with a saved set, the setting screen opens at once. This guide is
        	// then paused and so finished.
        	if(KnoxTrustAgentService.getSavedExpressAuthenticatorSet(this)!=null) {
        		Log.d(TAG,"KnoxTrustAgentGuideActivity onCreate has registered device");
            	Intent goIntent = new Intent(this, KnoxTrustAgentSettingActivity.class);
        		startActivity(goIntent);
            }
        }
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG,"KnoxTrustAgentGuideActivity onOptionsItemSelected");
		boolean ret = false;
		switch(item.getItemId()) {
		case android.R.id.home:
			Log.d(TAG,"KnoxTrustAgentGuideActivity onOptionsItemSelected home id");
			UserManager mUserManager = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
			// If no user info is found, the activity only finishes.
			UserInfo mUserInfo = mUserManager.getUserInfo(KnoxTrustAgentService.getUserID());
			if(mUserInfo != null) {
				Intent mIntent = new Intent(Intent.ACTION_MAIN);
				// A user name exactly equal to "KNOX" picks the first settings activity, and any
				// other name the second. A failed launch is ignored.
				if(mUserInfo.name.equals("KNOX"))
					mIntent.setClassName("com.sec.knox.containeragent2", "com.sec.knox.containeragent2.ui.settings.KnoxSettingsActivity");
				else
					mIntent.setClassName("com.sec.knox.containeragent2", "com.sec.knox.containeragent2.ui.settings.KnoxSettingsActivity2");
				try{
			        startActivity(mIntent);
				}catch(Exception e) {					
				}
			}
			this.finish();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
	
	private String getUnlockMethod(){
		Log.d(TAG,"KnoxTrustAgentGuideActivity getUnlockMethod");
		LockPatternUtils mLockPatternUtils = new LockPatternUtils(this);
		String retStr = null;
			// Maps the calling user's stored password quality to a label: the pattern, PIN or
			// password string. Unmapped qualities leave retStr null.
			switch(mLockPatternUtils.getKeyguardStoredPasswordQuality(UserHandle.myUserId())){
			case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
				retStr = getResources().getString(R.string.pattern);
				break;
			case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
			case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX:
				retStr = getResources().getString(R.string.pin);
				break;
			case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
			case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
			case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:
				retStr = getResources().getString(R.string.password);
				break;
			case 397312: // fingerprint quality
				retStr = getResources().getString(R.string.fingerprint);
				break;
				//We don't have general sense on these auth method
			case DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK:
			case DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED:
			default :
				break;
		}
		Log.d(TAG,"KnoxTrustAgentGuideActivity getUnlockMethod: "+retStr);
		return retStr;
	}
	
	private void startSettingActivity(){		
		Intent mIntent = new Intent(this, KnoxTrustAgentSettingActivity.class);
		
		if(mDeviceInfo!=null) {
			Log.d(TAG,"KnoxTrustAgentGuideActivity start SettingsActivity mDeviceInfo: "+mDeviceInfo);
			mIntent.putExtra(EXTRA_PAIRED_DEVICE_INFO, mDeviceInfo);
			// Cleared after forwarding, so a second tap opens the setting screen without device
			// info.
			mDeviceInfo = null;
		}
		
		startActivity(mIntent);
	}

	@Override
	public void onClick(View v) {
		Log.d(TAG,"KnoxTrustAgentGuideActivity onClick");
		if(v.getId() == R.id.addDeviceGuide) {
			Log.d(TAG,"KnoxTrustAgentGuideActivity onClick addDeviceButton");
			startSettingActivity();
		}		
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		Log.d(TAG,"KnoxTrustAgentGuideActivity onKey");
		boolean res = false;
		// Reacts only to Enter on key-up, so one press fires once. Returning true consumes that
		// event.
		if(v.getId() == R.id.addDeviceGuide && keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
			Log.d(TAG,"KnoxTrustAgentGuideActivity onKey addDeviceButton");
			startSettingActivity();
			res = true;					
		}
		return res;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG,"KnoxTrustAgentGuideActivity onResume");
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v(TAG,"KnoxTrustAgentGuideActivity onPause call finish()");
		// Finishing on every pause closes the guide however it is left, including after it starts
		// the setting screen.
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.v(TAG,"KnoxTrustAgentGuideActivity onStop");
		mDeviceInfo = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v(TAG,"KnoxTrustAgentGuideActivity onDestroy");
	}
	
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(0,0);
	}
}
