/*
 * Sits between the pairing notification and the guide screen. onCreate stores the paired-device
 * string from its intent and opens an external lock-type check activity for a result.
 * onActivityResult forwards that string to KnoxTrustAgentGuideActivity only on RESULT_OK, then
 * finishes. The MDM check runs at both steps.
 */
package com.samsung.knox.knoxtrustagent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class KnoxTrustAgentCheckLockTypeActivity extends Activity{
	private static final String TAG = "KnoxTrustAgent";
	private static final String EXTRA_PAIRED_DEVICE_INFO = "extra.paired_device_info";
	private static final String STR_PACKAGE_CONTAINERAGENT = "com.sec.knox.containeragent2";
	private static final String STR_CLASS_CHECK_LOCK_TYPE = "com.sec.knox.containeragent2.ui.settings.KnoxSettingCheckLockTypeActivity";

	/**
	 * Filled in onCreate, read in onActivityResult, then cleared. The result step relies on
	 * onCreate having set it first.
	 */
	private String device_info=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG,"KnoxTrustAgentCheckLockTypeActivity onCreate");
		
		if (!KnoxTrustAgentService.isMDMEnabled(this)) {
			Log.d(TAG,"KnoxTrustAgentCheckLockTypeActivity onCreate disabled by MDM. Do nothing.");
			finish();
			return;
		}		
		
		Intent mIntent = getIntent();
		
		/* If there is no device info, return directly*/
		device_info = null;
		// The extra must be present or the activity finishes. If it is present but not a string,
		// device_info stays null and the flow continues without it.
		if(mIntent!=null&&mIntent.hasExtra(EXTRA_PAIRED_DEVICE_INFO)) {
			device_info = mIntent.getStringExtra(EXTRA_PAIRED_DEVICE_INFO);
			Log.d(TAG,"KnoxTrustAgentCheckLockTypeActivity onCreate has device_info: "+device_info);
		}else {
			Log.d(TAG,"KnoxTrustAgentCheckLockTypeActivity onCreate no device_info. finish.");
			this.finish();
			return;
		}
		
		Intent settingIntent = new Intent();
		settingIntent.setClassName(
				STR_PACKAGE_CONTAINERAGENT,
				STR_CLASS_CHECK_LOCK_TYPE);
		
		try {
			// Any exception from the launch is swallowed. onActivityResult ignores the request
			// code.
			startActivityForResult(settingIntent,0);
		} catch (Exception e) {
			
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG,"KnoxTrustAgentCheckLockTypeActivity onActivityResult " + "Result code : "+ resultCode+", Request code : "+requestCode);
		// Checked again because the MDM state may have changed while the external activity was in
		// front.
		if(!KnoxTrustAgentService.isMDMEnabled(this)) {
			Log.d(TAG,"KnoxTrustAgentCheckLockTypeActivity onActivityResult disabled by MDM. Do nothing.");
			finish();
			return;
		}
		// Any other result, including a cancel, skips the guide and just finishes.
		if(resultCode == Activity.RESULT_OK) {
			Intent guide_intent = new Intent(this, KnoxTrustAgentGuideActivity.class);
			if (device_info!=null) {
				Log.d(TAG,"KnoxTrustAgentCheckLockTypeActivity onActivityResult put extra device info: "+device_info);
				guide_intent.putExtra(EXTRA_PAIRED_DEVICE_INFO, device_info);
			}
			startActivity(guide_intent);
		}

		device_info = null;
		finish();		
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG,"KnoxTrustAgentCheckLockTypeActivity onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v(TAG,"KnoxTrustAgentCheckLockTypeActivity onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.v(TAG,"KnoxTrustAgentCheckLockTypeActivity onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v(TAG,"KnoxTrustAgentCheckLockTypeActivity onDestroy");
	}

}
