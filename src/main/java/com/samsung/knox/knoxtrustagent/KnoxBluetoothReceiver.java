/*
 * Decides from system and internal broadcasts when trust held by KnoxTrustAgentService must be
 * revoked, and posts a pairing notification. A shutdown broadcast is handled before any other
 * check: it sets the grant-reset preference and removes the service's not-available notice. Every
 * other action is handled only when the UI, MDM and support checks on the service all pass. Three
 * cases start the service with the revoke lock request: a manual lock for this user, Bluetooth
 * turning off, and a disconnect of the stored trusted device. A bonded-state event posts a
 * notification whose tap opens KnoxTrustAgentCheckLockTypeActivity with the device info.
 */
package com.samsung.knox.knoxtrustagent;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class KnoxBluetoothReceiver extends BroadcastReceiver {	
	private static final String TAG = "KnoxTrustAgent";
	private static final String ACTION_SHUTDOWN = "android.intent.action.ACTION_SHUTDOWN";
	/**
	 * Set to true on every shutdown broadcast, whatever the state of the enable checks below.
	 */
	private static final String TRUST_AGENT_GRANT_RESET_KEY = "preference.trust_agent_grant_reset";
	private static final String CONTAINER_MANUAL_LOCK_INTERNAL = "samsung.knox.trust.action.CONTAINER_MANUAL_LOCK_INTERNAL";
	private static final String KNOX_CONTAINER_ID = "personaId";
	private static final String EXTRA_LOCK_REQUEST = "extra.lock_request";
	private static final String EXTRA_LOCK_REVOKE = "revoke";
	private static final String ACTION_GEAR_BT_STATE_CHANGE = "samsung.knox.trust.action.BT_STATE_CHANGE_INTERNAL";
	private static final String ACTION_GEAR_DISCONNECTED = "samsung.knox.trust.action.DEVICE_DISCONNECTED_INTERNAL";
	private static final String ACTION_GEAR_BONDED_STATE = "samsung.knox.trust.action.DEVICE_BONDED_STATE_INTERNAL";
	private static final String EXTRA_PAIRED_DEVICE_INFO = "extra.paired_device_info";
	private static final String EXPRESS_TRUST_DEVICE_INFO = "preference.express_trust_device_info";
	private static final String TAB = "\t";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "KnoxBluetoothReceiver onReceive");
		
		String action = intent.getAction();				
		Log.d(TAG, "action: " + action);
		// Shutdown is tested before the enable checks, so the reset flag is written even while the
		// feature is turned off.
		if(action.equals(ACTION_SHUTDOWN)) {
			Log.d(TAG, "ACTION_SHUTDOWN event, set reset to true");			
			SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			// apply() queues the write and returns at once, rather than blocking the receiver as
			// commit() would.
			mSharedPreferences.edit().putBoolean(TRUST_AGENT_GRANT_RESET_KEY, true).apply();
            KnoxTrustAgentService.RemoveNotAvailableNote(context);
		}else if(KnoxTrustAgentService.isTrustAgentUIEnabled(context) && KnoxTrustAgentService.isMDMEnabled(context) && KnoxTrustAgentService.isTrustAgentSupported(context)){
			if (action.equals(CONTAINER_MANUAL_LOCK_INTERNAL)) {
				Log.d(TAG, "KnoxBluetoothReceiver CONTAINER_MANUAL_LOCK_INTERNAL");
				// A missing extra reads as 0, so it only matches when getUserID() also returns 0.
				int personaId = intent.getIntExtra(KNOX_CONTAINER_ID, 0);
				Log.d(TAG, "KnoxBluetoothReceiver onReceive personaId: " + personaId);
				if (personaId == KnoxTrustAgentService.getUserID()) {
					Log.d(TAG, "KnoxBluetoothReceiver receive lock action for my persona");
					// When trust is not granted at lock time, the service is told the ungranted
					// state came from a manual lock. The revoke request below is sent in either
					// case.
					if(!KnoxTrustAgentService.isGrant(context)) {
						Log.d(TAG,"KnoxBluetoothReceiver receive lock action. trust is not granted.");
						Log.d(TAG, "KnoxBluetoothReceiver set manual lock");
						KnoxTrustAgentService.setNotGrantDueToManualLock(true);
					}
					Intent service = new Intent(context, KnoxTrustAgentService.class);
					// Every revoke path in this receiver sends this same request key and value to
					// the service.
					service.putExtra(EXTRA_LOCK_REQUEST, EXTRA_LOCK_REVOKE);
					context.startService(service);
				}
			} else if(ACTION_GEAR_BT_STATE_CHANGE.equals(action)) {
				Log.d(TAG,"KnoxBluetoothReceiver ACTION_GEAR_BT_STATE_CHANGE");
				// The default of -1 is not a BluetoothAdapter state, so a missing extra changes
				// nothing.
				int bt_state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				// Only STATE_OFF is acted on, and only while trust is granted. Turning on and the
				// in-between states are ignored.
				if(bt_state == BluetoothAdapter.STATE_OFF) {
					if(KnoxTrustAgentService.isGrant(context)) {
						Log.d(TAG,"KnoxBluetoothReceiver receive trust is granted. BT is Off. Revoke Trust and return");
						Intent service = new Intent(context, KnoxTrustAgentService.class);
						service.putExtra(EXTRA_LOCK_REQUEST, EXTRA_LOCK_REVOKE);
						context.startService(service);
					}
				}
			}else {
				// Any other action must carry a device that isGearBTDevice accepts. Otherwise it
				// returns early without logging the action further.
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if(device == null) {
					Log.d(TAG,"KnoxBluetoothReceiver device is null. return.");
					return;
				}
				
				if(!KnoxTrustAgentService.isGearBTDevice(device)) {
					Log.d(TAG,"KnoxBluetoothReceiver device is not gear. return.");
					return;
				}			
				
				// Actions other than these two are dropped here, after the device checks.
				if (ACTION_GEAR_DISCONNECTED.equals(action) || ACTION_GEAR_BONDED_STATE.equals(action)) {
					String device_address = device.getAddress();
					String device_name = device.getName();
					Log.d(TAG,"KnoxBluetoothReceiver device name: "+device_name);
					Log.d(TAG,"KnoxBluetoothReceiver deviceaddress: "+device_address);
					Log.d(TAG,"KnoxBluetoothReceiver device connect: "+device.isConnected());				
				
					// A bonded event needs a non-null name, because the name fills the
					// notification text and the extra. With a null name, neither branch matches
					// for a bonded action, so nothing happens.
					if(device_name != null && ACTION_GEAR_BONDED_STATE.equals(action)) {
						NotificationManager mNotificationManager = null;
						Log.d(TAG,"KnoxBluetoothReceiver BroadcastReceiver handle ACTION_GEAR_BONDED_STATE");
						Intent mIntent = new Intent(context, KnoxTrustAgentCheckLockTypeActivity.class);
						
						mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
							      Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						// The format is the address, one tab, then the name.
						// KnoxTrustAgentCheckLockTypeActivity passes this string on unchanged.
						String device_info = device_address + TAB + device_name;
						mIntent.putExtra(EXTRA_PAIRED_DEVICE_INFO, device_info);
						
						// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
						// replaces its extras, so the tap always carries the most recently bonded
						// device.
						PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					    Notification.Builder mBuilder =
		        		        new Notification.Builder(context);
		        		mBuilder.setContentTitle(context.getResources().getString(R.string.notify_title));
		        		mBuilder.setContentText(String.format(context.getResources().getString(R.string.notify_content), device_name));
		        		mBuilder.setSmallIcon(R.drawable.knox_noti_ic_new);
		        		mBuilder.setContentIntent(resultPendingIntent);
		        		mBuilder.setAutoCancel(true);	
		        		
		        		Notification.BigTextStyle notificationBigTextStyle = new Notification.BigTextStyle();
		        		notificationBigTextStyle.setBigContentTitle(context.getResources().getString(R.string.notify_title));
		        		notificationBigTextStyle.bigText(String.format(context.getResources().getString(R.string.notify_content), device_name));
		        		mBuilder.setStyle(notificationBigTextStyle);
		        		
		        		mNotificationManager =  (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		        		// Fixed id 0, so a later bonded event replaces the earlier notification
		        		// instead of adding another.
		        		mNotificationManager.notify(0, mBuilder.build());	
		        		Log.d(TAG,"KnoxBluetoothReceiver send the ACTION_GEAR_BONDED_STATE NOTICE out");
					}else if(ACTION_GEAR_DISCONNECTED.equals(action)) {//We only care gear disconnect event
						Log.d(TAG,"KnoxBluetoothReceiver ACTION_GEAR_DISCONNECTED");
						SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
						// Read as address, tab, name, the same layout built for the bonded
						// notification. A missing key gives the empty default, which goes to the
						// else branch.
						String trustedDeviceInfo = mSharedPreferences.getString(EXPRESS_TRUST_DEVICE_INFO, "");
						Log.d(TAG,"KnoxBluetoothReceiver trustedDeviceInfo: "+trustedDeviceInfo);
						if (trustedDeviceInfo != null && !trustedDeviceInfo.equals("")) {
							// The address is the text before the first tab. For example, "A\tB"
							// gives index 1 and address "A". With no tab, or a tab at index 0, the
							// address stays "".
							int tempindex = trustedDeviceInfo.indexOf(TAB);
							String trustedDeviceAddress = "";
							if (tempindex > 0) {
								trustedDeviceAddress = trustedDeviceInfo.substring(0, tempindex);
							}
							Log.d(TAG,"KnoxBluetoothReceiver trustedDeviceAddress: "+trustedDeviceAddress);
							
							// compareTo returns 0 only for an exact, case-sensitive match with the
							// stored address. A different accepted device disconnecting leaves
							// trust alone.
							int compareRes = device_address.compareTo(trustedDeviceAddress);
						
							if (compareRes == 0) {						
								//The trusted device is disconnected, start service to revoke trust
								Intent service = new Intent(context,KnoxTrustAgentService.class );							
								service.putExtra(EXTRA_LOCK_REQUEST,EXTRA_LOCK_REVOKE);
								context.startService(service);
							}
						}else {
							Log.d(TAG,"KnoxBluetoothReceiver receiver trust device is empty");
							//if there is no trust device info, revoke trust
							if (KnoxTrustAgentService.isGrant(context)) {
								Log.d(TAG,"KnoxBluetoothReceiver receive trust is granted. It should not happen. Revoke Trust");
								Intent service = new Intent(context,KnoxTrustAgentService.class );							
								service.putExtra(EXTRA_LOCK_REQUEST,EXTRA_LOCK_REVOKE);
								context.startService(service);
							}
						}
					}			
				}
			}
		}else {
			Log.d(TAG, "no need notification");
		}
	};

}
