/*
 * Runs a trust agent that keeps a device unlocked for a limited time when a saved Bluetooth device
 * is connected at the moment the current user's persona locks, and drops that trust otherwise. A
 * persona state observer detects the ACTIVE to LOCKED change and sends a "lock" intent back to
 * this service; onStartCommand then looks for a connected saved device, grants trust for two hours
 * and records the grant. Trust changes, timeouts and admin-type locks lead to revoking trust and
 * clearing the record. State is shared through default SharedPreferences (grant flag, reset flag,
 * granted device info, saved device set) and through static fields that the static observer reads.
 * start() must run before grants can happen, because it registers the listeners and adds this
 * component to the enabled trust agents list; stop() reverses this, and checkStopWholeApp calls
 * stop() when device policy or the UI setting turns the feature off.
 */
package com.samsung.knox.knoxtrustagent;

import android.app.admin.DevicePolicyManager;
import android.app.trust.TrustManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ISystemPersonaObserver;
import android.content.pm.PersonaAttribute;
import android.content.pm.PersonaInfo;
import android.content.pm.PersonaState;
import android.os.PersistableBundle;
import android.os.PersonaManager;
import android.os.UserHandle;
import android.preference.PreferenceManager;
import android.service.trust.TrustAgentService;
import android.util.ArraySet;
import android.util.Log;

import com.android.internal.widget.LockPatternUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Listens to system trust events as well as acting as a trust agent, so it can spot when the
 * system drops trust while the stored grant flag is still set.
 */
public class KnoxTrustAgentService extends TrustAgentService implements TrustManager.TrustListener {
	/**
	 * Assigned only in start(), so it is null until start() runs; stop() and onDestroy() check for
	 * null before unregistering.
	 */
	private TrustManager mtrustManager;
	/**
	 * Created once per service instance and registered with the persona manager on every start()
	 * call.
	 */
	private SystemPersonaObserver mPersonaObr = new SystemPersonaObserver();

	/**
	 * Static so the static SystemPersonaObserver can reach a context; set in onCreate before
	 * start() can register the observer.
	 */
	private static Context mContext;
	private PersonaManager mPersonaMgr;
	/**
	 * Makes sure the trust listener registration, setManagingTrust(true) and grant reset in
	 * start() run only once until stop() or onDestroy() clears the flag.
	 */
	private boolean isRegistered = false;
	/**
	 * While true, the ACTIVE to LOCKED transition sends no lock request; onStateChange clears it
	 * after handling each state change for this user.
	 */
	private static boolean isNotGrantDueToManualLock = false;
	/**
	 * Set on the first ACTIVE to LOCKED notification, so a repeated LOCKED notification does not
	 * send a second lock request; cleared by every other state change handled for this user.
	 */
	private static boolean isLockBefore = false;

	@Override
	public void onTrustChanged(boolean enabled, boolean newlyUnlocked, int userId, int flags, List<String> trustGrantedMessages) {
		Log.d("KnoxTrustAgent", "KnoxTrustAgentService onTrustChanged grant: " + enabled);
		Log.d("KnoxTrustAgent", "KnoxTrustAgentService onTrustChanged userId: " + userId);

		// The policy check runs first, so a disabled feature stops the service even when the event
		// is for another user.
		checkStopWholeApp();

		// The listener gets trust events for every user, but only this process's user is handled.
		if (getUserID() == userId) {
			if (isGrant(this)) {
				// The stored flag says granted but the system reports trust off, so a revoke
				// request goes through onStartCommand, which clears the stored flag and device
				// info.
				if (!enabled) {// it is grant, but now revoke
					Log.d("KnoxTrustAgent", "KnoxTrustAgentService onTrustChanged send revoke and disable service");
					Intent trustServiceIntent = new Intent(this, KnoxTrustAgentService.class);
					trustServiceIntent.putExtra("extra.lock_request", "revoke");
					startService(trustServiceIntent);
				}
			}
		}
	}

	@Override
	public void onTrustManagedChanged(boolean enabled, int userId) {
		Log.d("KnoxTrustAgent", "KnoxTrustAgentService onTrustManagedChanged enabled " + enabled + ", userId " + userId);

		// A change in whether trust is managed is used only as a chance to recheck policy and the
		// UI setting.
		checkStopWholeApp();
	}

	@Override
	public void onTrustError(CharSequence message) {
		Log.d("KnoxTrustAgent", "KnoxTrustAgentService onTrustError message: " + message);
	}

	@Override
	public void onEnabledTrustAgentsChanged(int userId) {
		Log.d("KnoxTrustAgent", "KnoxTrustAgentService onEnabledTrustAgentsChanged userId: " + userId);
	}

	@Override
	public void onIsActiveUnlockRunningChanged(boolean isRunning, int userId) {
		Log.d("KnoxTrustAgent", "KnoxTrustAgentService onIsActiveUnlockRunningChanged isRunning " + isRunning + ", userId " + userId);
	}

	private void logTime() {
		String currenttime;
		// Used only by onTrustTimeout to log when the timeout arrived.
		currenttime = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss", Locale.getDefault()).format(new Date());
		Log.d("KnoxTrustAgent", "Current Time: " + currenttime);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("KnoxTrustAgent", "KnoxTrustAgentService onCreate");
		// Assigned before start() so observer callbacks registered there see a non-null context.
		mContext = this;

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// The created flag persists across service restarts, so this block runs only on the first
		// creation; setting reset to true arms the first lock to try a grant.
		boolean isNotFirstTimeCreated = settings.getBoolean("preference.trust_agent_grant_created", false);
		if (!isNotFirstTimeCreated) {
			Log.d("KnoxTrustAgent", "KnoxTrustAgentService onCreate set CREATED & RESET to true");
			settings.edit().putBoolean("preference.trust_agent_grant_created", true).apply();
			settings.edit().putBoolean("preference.trust_agent_grant_reset", true).apply();
		}
		// Registers immediately only when all three hold: policy allows trust agents, the quick
		// access UI is on and this component is in the enabled trust agents list. Otherwise an
		// intent with the start extra is needed.
		if (isMDMEnabled(this) && isTrustAgentUIEnabled(this) && isTrustAgentServiceActive(this)) {
			Log.d("KnoxTrustAgent", "KnoxTrustAgentService onCreate fully enabled, start is called to register listener");
			start();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		Log.d("KnoxTrustAgent", "onStartCommand");

		// START_STICKY lets the system recreate the service after it is killed and deliver a null
		// intent, which is handled below by a policy recheck only.
		int ret = START_STICKY;
		if (intent == null) {
			Log.d("KnoxTrustAgent", "onStartCommand - intent is null!");

			checkStopWholeApp();
		} else {
			// The extras are checked in order stop, start, lock request, and only the first one
			// present is acted on.
			if (intent.hasExtra("extra.trustagent_stop_request")) {
				Log.d("KnoxTrustAgent", "onStartCommand stop service request");

				stop();

				// Not sticky, so the system does not recreate a service that was stopped on
				// purpose.
				ret = START_NOT_STICKY;
			} else if (intent.hasExtra("extra.trustagent_start_request")) {
				Log.d("KnoxTrustAgent", "onStartCommand start service request");
				start();
			} else if (intent.hasExtra("extra.lock_request")) {
				String actionStr = intent.getExtras().getString("extra.lock_request");
				Log.d("KnoxTrustAgent", "onStartCommand lock_request: " + actionStr);
				// The "lock" action grants trust when a saved device is connected and revokes any
				// existing grant when none is.
				if (actionStr.equals("lock")) {
					Log.d("KnoxTrustAgent", "onStartCommand lock_request lock");
					// Holds "address\tname" of the first connected saved device, or null when none
					// is connected or none is saved.
					String deviceinfo = getConnectedDeviceInfo();
					if (deviceinfo != null) {
						Log.d("KnoxTrustAgent", "onStartCommand lock_request right bluetooth is connected");

						boolean isUIEnabled = isTrustAgentUIEnabled(this);
						boolean isAgentActive = isTrustAgentServiceActive(this);

						// An existing grant is left as it is; a new one also requires the UI
						// setting and this agent to still be enabled.
						if (!isGrant(this) && isUIEnabled && isAgentActive) {// it is not granted
							Log.d("KnoxTrustAgent", "onStartCommand lock_request it is not granted. grant it.");
							sendGrantTrust("KnoxTrustAgent", false, deviceinfo);
						}
					} else {
						Log.d("KnoxTrustAgent", "onStartCommand lock_request right bluetooth is not available");
						if (isGrant(this)) {// it is granted already, need to revoke
							Log.d("KnoxTrustAgent", "onStartCommand lock_request it is granted. reset it and revoke.");
							sendRevokeTrust();
						}
					}
				} else if (actionStr.equals("revoke")) {
					Log.d("KnoxTrustAgent", "onStartCommand lock_request revoke");
					if (isGrant(this)) {// it is granted already
						Log.d("KnoxTrustAgent", "onStartCommand lock_request revoke it is granted. reset it and revoke.");
						sendRevokeTrust();
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Safe to call again: the guarded block runs once, while observer registration, clearing the
	 * not-available attribute and enabling the agent repeat on every call.
	 */
	private void start() {
		Log.d("KnoxTrustAgent", "KnoxTrustAgentService start isRegistered: " + isRegistered);

		if (isRegistered == false) {
			mtrustManager = (TrustManager) getSystemService("trust");
			mtrustManager.registerTrustListener(this);
			// it is managed by me
			setManagingTrust(true);
			// Clears any grant flag and device info left from an earlier run, so the stored state
			// matches a freshly managed agent with no trust granted.
			resetGrant(this);
			
			isRegistered = true;
		}

		Log.d("KnoxTrustAgent", "KnoxTrustAgentService start registerSystemPersonaObserver");

		mPersonaMgr = (PersonaManager) getSystemService("persona");
		// Runs on every call to start(), including when the listener is already registered.
		mPersonaMgr.registerSystemPersonaObserver(mPersonaObr);

		// remove it every time it start
		RemoveNotAvailableNote(this);

		// Adds this component to the user's enabled trust agents if it is missing, so
		// isTrustAgentServiceActive returns true afterwards.
		setTrustAgentServiceActive(this, true);
	}

	/**
	 * Revokes first, while the agent still manages trust, then unregisters, gives up managing
	 * trust, removes itself from the enabled list and stops the service.
	 */
	private void stop() {
		Log.d("KnoxTrustAgent", "KnoxTrustAgentService stop");

		if (isGrant(this)) {// it is granted already, need to revoke
			Log.d("KnoxTrustAgent", "onStartCommand lock_request it is granted. reset it and revoke.");
			sendRevokeTrust();
		}

		if (mtrustManager != null) {
			mtrustManager.unregisterTrustListener(this);
		}
		isRegistered = false;

		// it is managed by other trust agent.
		setManagingTrust(false);

		// remove it every time it stop
		RemoveNotAvailableNote(this);

		// Removing the component makes isTrustAgentServiceActive false, so later checkStopWholeApp
		// calls do not stop the service again.
		setTrustAgentServiceActive(this, false);

		stopSelf();
	}

	/**
	 * Pairs names and addresses by index, both parsed from the stored set, and returns the first
	 * pair whose Bluetooth device reports a connection.
	 */
	private String getConnectedDeviceInfo() {

		String returnInfo = null;
		Log.d("KnoxTrustAgent", "KnoxTrustAgentService getConnectedDeviceName");

		if (mContext != null) {
			String[] deviceNames = getSavedDeviceNameFromExpressAuthenticatorSet(mContext);
			String[] deviceAddresses = getSavedDeviceAddressFromExpressAuthenticatorSet(mContext);
			// Returns null when nothing is saved, either parse failed, or the two arrays differ in
			// length.
			if (deviceNames != null && deviceAddresses != null && deviceNames.length != 0 && deviceAddresses.length != 0 && deviceNames.length == deviceAddresses.length) {

				BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
				if (adapter == null) {
					Log.d("KnoxTrustAgent", "getConnectedDeviceName adapter is null");
				} else {
					// find the first saved device that is currently connected
					for (int i = 0; i < deviceAddresses.length; i++) {
						// Builds a device object from the saved address; only its connection state
						// decides the result.
						BluetoothDevice pairedDevice = adapter.getRemoteDevice(deviceAddresses[i]);
						if (pairedDevice == null) {
							Log.d("KnoxTrustAgent", "getConnectedDeviceName device is null");
						} else {
							if (pairedDevice.isConnected()) {
								// For a saved entry with address A and name N that is connected,
								// the result is "A\tN", the same form as the stored entries.
								returnInfo = deviceAddresses[i] + "\t" + deviceNames[i];
								Log.d("KnoxTrustAgent", "getConnectedDeviceName returnInfo: " + returnInfo);
								break;
							}
						}
					}
				}
			}
		}
		return returnInfo;
	}

	@Override
	public void onTrustTimeout() {
		Log.d("KnoxTrustAgent", "onTrustTimeout");

		int currentUserId = getUserID();
		logTime();

		checkStopWholeApp();

		if (isGrant(this)) { // it is granted already
			Log.d("KnoxTrustAgent", "onTrustTimeout it is granted. reset it");
			resetGrant(this);

			// mPersonaMgr is set only in start(), so the attribute is set only if start() ran in
			// this service instance.
			if (mPersonaMgr != null) {
				Log.d("KnoxTrustAgent", "onTrustTimeout set QUICK_UNLOCK_NOT_AVAILABLE true");
				mPersonaMgr.getStateManager(currentUserId).setAttribute(PersonaAttribute.QUICK_UNLOCK_NOT_AVAILABLE, true);
			}
		}
	}

	@Override
	public boolean onConfigure(List<PersistableBundle> options) {
		Log.d("KnoxTrustAgent", "onConfigure Policy options received: " + options);
		// Accepts every option list without reading it.
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d("KnoxTrustAgent", "KnoxTrustAgentService onDestroy");

		// Only unregisters the trust listener; the stored grant flag and the enabled trust agents
		// list are left unchanged.
		if (isRegistered == true) {
			if (mtrustManager != null) {
				mtrustManager.unregisterTrustListener(this);
			}

			isRegistered = false;
		}
	}

	private void sendGrantTrust(String message, boolean initiatedByUser, String deviceInfo) {
		Log.d("KnoxTrustAgent", "sendGrantTrust");

		// if the device info is null, it should not grant because it does not know which bluetooth has been connected
		if (deviceInfo == null) {
			return;
		}
		message = message == null ? "" : message;
		// 60 * 60 * 1000 * 2 = 7,200,000 ms, computed in int and well within range before widening
		// to long.
		long durationMs = (60 * 60 * 1000) * (2);// 2 hours
		Log.d("KnoxTrustAgent", "sendGrantTrust message: " + message);
		Log.d("KnoxTrustAgent", "sendGrantTrust durationMs: " + durationMs);
		Log.d("KnoxTrustAgent", "sendGrantTrust initiatedByUser: " + initiatedByUser);
		Log.d("KnoxTrustAgent", "sendGrantTrust deviceInfo: " + deviceInfo);
		boolean isGrantSuccess = false;
		try {
			// Trust is granted with the given message and duration; an IllegalStateException is
			// caught so a failed grant leaves no stored record.
			grantTrust(message, durationMs, initiatedByUser);
			isGrantSuccess = true;
		} catch (IllegalStateException e) {
			isGrantSuccess = false;
			Log.d("KnoxTrustAgent", "sendGrantTrust grant trust error: " + e.toString());
		} finally {
			Log.d("KnoxTrustAgent", "sendGrantTrust grant trust finally isGrantSuccess: " + isGrantSuccess);
			// Records are written only after a successful grant: the grant flag, the device that
			// caused it, and reset set to false so the next lock does not grant again until an
			// unlock re-arms it.
			if (isGrantSuccess) {
				setGrant();
				// store the connected bluetooth info into it
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
				settings.edit().putString("preference.express_trust_device_info", deviceInfo).apply();
				settings.edit().putBoolean("preference.trust_agent_grant_reset", false).apply();

			}
		}
	}

	/**
	 * resetGrant is in finally, so the stored flag and device info are cleared even when
	 * revokeTrust throws.
	 */
	private void sendRevokeTrust() {
		Log.d("KnoxTrustAgent", "sendRevokeTrust");
		try {
			revokeTrust();
		} catch (IllegalStateException e) {
			Log.d("KnoxTrustAgent", "sendRevokeTrust revoke error: " + e.toString());
		} finally {
			Log.d("KnoxTrustAgent", "sendRevokeTrust revoke finally resetGrant");
			resetGrant(this);
		}
	}

	/**
	 * Derives the user from the process uid; for example uid 1010123 divided by the per-user range
	 * of 100000 gives user 10.
	 */
	static int getUserID() {
		int current_uid = android.os.Process.myUid();
		int userid = UserHandle.getUserId(current_uid);
		Log.d("KnoxTrustAgent", "getUserID current userid: " + userid);

		return userid;
	}

	/**
	 * Records only in preferences that a grant succeeded; system trust state is not touched.
	 */
	private void setGrant() {
		Log.d("KnoxTrustAgent", "setGrant");
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		settings.edit().putBoolean("preference.trust_agent_grant", true).apply();
	}

	/**
	 * Reports the stored flag, not the system's trust state; a null context gives false.
	 */
	static boolean isGrant(Context context) {
		boolean isGrant = false;
		Log.d("KnoxTrustAgent", "isGrant");
		if (context != null) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			isGrant = settings.getBoolean("preference.trust_agent_grant", false);
			Log.d("KnoxTrustAgent", "isGrant: " + isGrant);
		}
		return isGrant;
	}

	/**
	 * Clears the flag and sets the granted device info to an empty string instead of removing the
	 * key.
	 */
	private static void resetGrant(Context context) {
		Log.d("KnoxTrustAgent", "resetGrantMark");
		if (context == null) {
			Log.d("KnoxTrustAgent", "resetGrantMark context is null");
		} else {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			settings.edit().putBoolean("preference.trust_agent_grant", false).apply();
			settings.edit().putString("preference.express_trust_device_info", "").apply();
		}
	}

	private static boolean isNotGrantDueToManualLock() {
		Log.d("KnoxTrustAgent", "isNotGrantDueToManualLock: " + isNotGrantDueToManualLock);
		return isNotGrantDueToManualLock;
	}

	/**
	 * Lets other code suppress the grant on the next lock; onStateChange clears it again.
	 */
	static void setNotGrantDueToManualLock(boolean input) {
		Log.d("KnoxTrustAgent", "setNotGrantDueToManualLock: " + input);
		isNotGrantDueToManualLock = input;
	}

	// ---------------------------------------------------------------------------------------
	private static String[] getSavedArrayFromExpressAuthenticatorSet(Context context, boolean address) {
		Log.d("KnoxTrustAgent", "TrustAgentService getSavedArrayFromExpressAuthenticatorSet");
		String[] returnArray = null;
		if (context == null) {
			Log.d("KnoxTrustAgent", "getSavedArrayFromExpressAuthenticatorSet context is null.");
		} else {
			String[] saveDeviceArray = getSavedExpressAuthenticatorSet(context);
			if (saveDeviceArray != null) {
				String[] returnaddresses = new String[saveDeviceArray.length];
				String[] returnNames = new String[saveDeviceArray.length];
				for (int i = 0; i < saveDeviceArray.length; i++) {

					int tempindex = saveDeviceArray[i].indexOf("\t");

					if (tempindex <= 0) {// clean all !!
						Log.d("KnoxTrustAgent", "getSavedArrayFromExpressAuthenticatorSet index is wrong. clean store and return");
						// One malformed entry erases the whole stored set; passing null arrays
						// stores a null set, which SharedPreferences treats as removing the key.
						storeSavedExpressAuthenticatorSet(context, null, null);
						return null;
					}

					returnaddresses[i] = saveDeviceArray[i].substring(0, tempindex);
					// The name is everything after the first tab, so a name may itself contain
					// tabs.
					returnNames[i] = saveDeviceArray[i].substring(tempindex + 1);
				}

				if (address) {
					returnArray = returnaddresses;
				} else {
					returnArray = returnNames;
				}
			}
		}

		return returnArray;
	}

	/**
	 * Each call reads and parses the stored set on its own, so names and addresses come from
	 * separate reads.
	 */
	static String[] getSavedDeviceNameFromExpressAuthenticatorSet(Context context) {
		Log.d("KnoxTrustAgent", "TrustAgentService getSavedDeviceNameFromExpressAuthenticatorSet");
		return getSavedArrayFromExpressAuthenticatorSet(context, false);
	}

	static String[] getSavedDeviceAddressFromExpressAuthenticatorSet(Context context) {
		Log.d("KnoxTrustAgent", "TrustAgentService getSavedExpressAuthenticatorSet");
		return getSavedArrayFromExpressAuthenticatorSet(context, true);
	}

	/**
	 * Returns a new array copied from the stored set, or null when the key is absent or the
	 * context is null.
	 */
	static String[] getSavedExpressAuthenticatorSet(Context context) {
		String[] returnArray = null;
		Log.d("KnoxTrustAgent", "TrustAgentService getSavedExpressAuthenticatorSet");
		if (context == null) {
			Log.d("KnoxTrustAgent", "getSavedExpressAuthenticatorSet context is null.");
		} else {

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			Set<String> saveDeviceSet = settings.getStringSet("preference.express_authenticator", null);
			if (saveDeviceSet != null) {
				returnArray = saveDeviceSet.toArray(new String[saveDeviceSet.size()]);
			}
		}

		return returnArray;
	}

	/**
	 * Accepts only non-null entries containing a tab; an entry already in the set causes no write.
	 */
	static void addStoreSavedExpressAuthenticatorSet(Context context, String deviceInfo) {

		Log.d("KnoxTrustAgent", "TrustAgentService storeSavedExpressAuthenticatorSet deviceInfo: " + deviceInfo);

		if (context != null && deviceInfo != null && deviceInfo.contains("\t")) {

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			Set<String> saveDeviceSet = settings.getStringSet("preference.express_authenticator", null);
			if (saveDeviceSet == null) {
				saveDeviceSet = new HashSet<String>();
			} else {
				// the stored set must not be modified in place, work on a copy
				saveDeviceSet = new HashSet<String>(saveDeviceSet);
			}
			if (!saveDeviceSet.contains(deviceInfo)) {
				saveDeviceSet.add(deviceInfo);
				settings.edit().putStringSet("preference.express_authenticator", saveDeviceSet).apply();
			}
		}
	}

	/**
	 * Replaces the whole stored set. Addresses {"A","B"} with names {"N","M"} are stored as
	 * {"A\tN","B\tM"}; null arrays or arrays of different lengths store null and clear the key.
	 */
	static void storeSavedExpressAuthenticatorSet(Context context, String[] addresses, String[] names) {
		Log.d("KnoxTrustAgent", "TrustAgentService storeSavedExpressAuthenticatorSet");
		if (context == null) {
			Log.d("KnoxTrustAgent", "storeSavedExpressAuthenticatorSet context is null.");
		} else {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			Set<String> saveDeviceSet = null;

			if (addresses != null && names != null && addresses.length == names.length) {
				String[] savedauthenticators = new String[addresses.length];
				for (int i = 0; i < addresses.length; i++) {
					savedauthenticators[i] = addresses[i] + "\t" + names[i];
				}
				saveDeviceSet = new HashSet<String>(Arrays.asList(savedauthenticators));
			}
			settings.edit().putStringSet("preference.express_authenticator", saveDeviceSet).apply();
		}
	}

	/**
	 * Clears the quick unlock not available attribute for this user if it is set; synchronized on
	 * the class so concurrent callers do not interleave the check and the write.
	 */
	static synchronized void RemoveNotAvailableNote(Context context) {
		PersonaManager mPersonaMgr = (PersonaManager) context.getSystemService("persona");
		if (mPersonaMgr != null) {
			if (mPersonaMgr.getStateManager(getUserID()).isAttribute(PersonaAttribute.QUICK_UNLOCK_NOT_AVAILABLE)) {
				Log.d("KnoxTrustAgent", "setIsTrustManaged reset QUICK_UNLOCK_NOT_AVAILABLE to false");
				mPersonaMgr.getStateManager(getUserID()).setAttribute(PersonaAttribute.QUICK_UNLOCK_NOT_AVAILABLE, false);
			}
		}
	}

	/**
	 * Static version for the observer, which has no service instance; it asks the service to stop
	 * itself through an intent with the stop extra instead of calling stop().
	 */
	static void checkStopWholeApp(Context context) {
		Log.d("KnoxTrustAgent", "checkStopWholeApp");
		if (context == null) {
			Log.d("KnoxTrustAgent", "checkStopWholeApp context is null.");
		} else {
			if (isMDMEnabled(context)) {
				// With policy allowing trust agents, the service is stopped only when the UI
				// setting is off and this agent is still enabled.
				if (!isTrustAgentUIEnabled(context) && isTrustAgentServiceActive(context)) {
					Log.d("KnoxTrustAgent", "checkStopWholeApp MDM is enabled, trustagent UI is disable, trustagent service is on. stop service");
					Intent trustServiceIntent = new Intent(context, KnoxTrustAgentService.class);
					trustServiceIntent.putExtra("extra.trustagent_stop_request", "");
					context.startService(trustServiceIntent);
				}
			} else {

				// When policy blocks trust agents, the UI setting is switched off as well, which
				// also erases the saved devices.
				if (isTrustAgentUIEnabled(context)) {
					setTrustAgentUIEnabled(context, false);
				}

				if (isTrustAgentServiceActive(context)) {
					Log.d("KnoxTrustAgent", "checkStopWholeApp MDM is disable, trustagent service is active. stop service");
					Intent trustServiceIntent = new Intent(context, KnoxTrustAgentService.class);
					trustServiceIntent.putExtra("extra.trustagent_stop_request", "");
					context.startService(trustServiceIntent);
				}
			}
		}
	}

	/**
	 * Instance version of the same checks, calling stop() directly instead of sending an intent.
	 */
	private void checkStopWholeApp() {
		Log.d("KnoxTrustAgent", "checkStopWholeApp");
		if (isMDMEnabled(this)) {
			if (!isTrustAgentUIEnabled(this) && isTrustAgentServiceActive(this)) {
				Log.d("KnoxTrustAgent", "checkStopWholeApp MDM is enabled, trustagent UI is disable, trustagent service is on. stop service");
				stop();
			}
		} else {

			if (isTrustAgentUIEnabled(this)) {
				setTrustAgentUIEnabled(this, false);
			}

			if (isTrustAgentServiceActive(this)) {
				Log.d("KnoxTrustAgent", "checkStopWholeApp MDM is disable, trustagent service is active. stop service");
				stop();
			}
		}
	}

	/**
	 * Returns true unless the aggregate keyguard disabled features for this user include the trust
	 * agents bit; a null context, or no device policy service, gives false.
	 */
	public static boolean isMDMEnabled(Context context) {
		boolean isEnabled = false;
		if (context != null) {
			boolean isFeatureDisabled = true;
			DevicePolicyManager mDevicePolicyMgr = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
			if (mDevicePolicyMgr != null) {
				// A null admin component asks for the features combined across all active admins.
				isFeatureDisabled = (mDevicePolicyMgr.getKeyguardDisabledFeatures(null, getUserID()) & DevicePolicyManager.KEYGUARD_DISABLE_TRUST_AGENTS) != 0;
				Log.i("KnoxTrustAgent", "isMDMEnabled is " + !isFeatureDisabled);
			}
			Log.d("KnoxTrustAgent", "isMDMEnabled: " + !isFeatureDisabled);

			isEnabled = !isFeatureDisabled;
		}
		return isEnabled;
	}

	/**
	 * True only when persona info exists for this user and either sdpEnabled is false or
	 * isSdpMinor is true; false when the context, service or info is null.
	 */
	public static boolean isTrustAgentSupported(Context context) {
		boolean ret = false;
		if (context != null) {
			PersonaManager mPersonaMgr = (PersonaManager) context.getSystemService("persona");
			if (mPersonaMgr != null) {
				PersonaInfo pInfo;
				int containerID = UserHandle.myUserId();
				pInfo = mPersonaMgr.getPersonaInfo(containerID);
				if(pInfo!=null)
				{
					if(!pInfo.sdpEnabled || pInfo.isSdpMinor)
					{
						ret = true;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Reads the quick access UI flag from the persona manager; false when that service is
	 * unavailable.
	 */
	static boolean isTrustAgentUIEnabled(Context context) {
		Log.d("KnoxTrustAgent", "isTrustAgentUIEnabled");
		boolean retvalue = false;
		PersonaManager mPersonaMgr = (PersonaManager) context.getSystemService("persona");
		if (mPersonaMgr != null) {
			retvalue = mPersonaMgr.getIsQuickAccessUIEnabled();
			Log.d("KnoxTrustAgent", "isTrustAgentUIEnabled isEnabled: " + retvalue);
		}
		return retvalue;
	}

	/**
	 * Turning the UI off also clears the saved device set, so turning it on again starts with no
	 * devices saved.
	 */
	static void setTrustAgentUIEnabled(Context context, boolean enable) {
		Log.d("KnoxTrustAgent", "setTrustAgentUIEnabled");
		PersonaManager mPersonaMgr = (PersonaManager) context.getSystemService("persona");
		if (mPersonaMgr != null) {
			Log.d("KnoxTrustAgent", "setTrustAgentUIEnabled isEnabled: " + enable);
			mPersonaMgr.setIsQuickAccessUIEnabled(getUserID(), enable);
			// if it is disable, remove all the device info
			if (!enable) {
				storeSavedExpressAuthenticatorSet(context, null, null);
			}
		}
	}

	/**
	 * True only when this component is in the user's enabled trust agents; a null or empty list
	 * gives false.
	 */
	static boolean isTrustAgentServiceActive(Context context) {
		if (context != null) {
			LockPatternUtils lockPatternUtil = new LockPatternUtils(context);
			List<ComponentName> enabledTrustAgents = lockPatternUtil.getEnabledTrustAgents(getUserID());
			if (enabledTrustAgents == null) {
				Log.d("KnoxTrustAgent", "isTrustAgentServiceActive enabledTrustAgents == null");
			}
			if (enabledTrustAgents != null && enabledTrustAgents.isEmpty()) {
				Log.d("KnoxTrustAgent", "isTrustAgentServiceActive enabledTrustAgents.isEmpty()");
			}
			if (enabledTrustAgents != null && !enabledTrustAgents.isEmpty()) {
				if (enabledTrustAgents.contains(new ComponentName(context, KnoxTrustAgentService.class))) {
					Log.d("KnoxTrustAgent", "isTrustAgentServiceActive true");
					return true;
				} else {
					Log.d("KnoxTrustAgent", "isTrustAgentServiceActive does not container KnoxTrustAgentService class");
				}
			}
			Log.d("KnoxTrustAgent", "isTrustAgentServiceActive false");
		}
		return false;
	}

	/**
	 * Copies the current enabled list, adds or removes this component only when its state differs
	 * from the request, then writes the list back; the write happens even when nothing changed.
	 */
	private void setTrustAgentServiceActive(Context context, boolean enable) {
		Log.d("KnoxTrustAgent", "setTrustAgentServiceActive " + enable);
		if (context == null) {
			Log.d("KnoxTrustAgent", "setTrustAgentServiceActive context is null.");
		} else {
			LockPatternUtils lockPatternUtil = new LockPatternUtils(context);
			ArraySet<ComponentName> discoveredAgents = new ArraySet<ComponentName>();
			List<ComponentName> previouslyEnabledAgents = lockPatternUtil.getEnabledTrustAgents(getUserID());
			if (previouslyEnabledAgents != null) {
				discoveredAgents.addAll(previouslyEnabledAgents);
			}
			boolean isEnabled = isTrustAgentServiceActive(context);
			if (!enable && isEnabled) {
				Log.d("KnoxTrustAgent", "setTrustAgentServiceActive is Off");
				discoveredAgents.remove(new ComponentName(context, KnoxTrustAgentService.class));
			} else if (enable && !isEnabled) {
				Log.d("KnoxTrustAgent", "setTrustAgentServiceActive is On");
				discoveredAgents.add(new ComponentName(context, KnoxTrustAgentService.class));
			}
			lockPatternUtil.setEnabledTrustAgents(discoveredAgents, getUserID());
		}
	}

	/**
	 * True only when the Bluetooth device class equals WEARABLE_WRIST_WATCH; a null device or
	 * class gives false.
	 */
	static boolean isGearBTDevice(BluetoothDevice device) {
		boolean ret = false;
		Log.i("KnoxTrustAgent", "isGearBTDevice");
		int btclassvalue;
		if (device != null) {
			BluetoothClass btclass = device.getBluetoothClass();
			if (btclass != null) {
				btclassvalue = btclass.getDeviceClass();
				Log.i("KnoxTrustAgent", "btclassvalue = " + btclassvalue);
				if (btclassvalue == BluetoothClass.Device.WEARABLE_WRIST_WATCH) {// Gear 0x704 = 1796
					Log.i("KnoxTrustAgent", "it is GearDevice");
					ret = true;
				} else {
					Log.i("KnoxTrustAgent", "isGearBTDevice return false");
				}
			}
		}
		return ret;
	}
	// ---------------------------------------------------------------------------------------

	private static class SystemPersonaObserver extends ISystemPersonaObserver.Stub {
		/**
		 * Binder callback stub; being static it holds no service reference and reaches the service
		 * only through mContext and startService intents.
		 */
		public SystemPersonaObserver() {

		}

		@Override
		public void onKnoxContainerLaunch(final int personaId) {
			Log.d("KnoxTrustAgent", "onKnoxContainerLaunch personaId: " + personaId);

			// Any container launch, for any persona id, triggers a policy recheck through the
			// static helper.
			checkStopWholeApp(mContext);
		}

		@Override
		public void onStateChange(final int personaId, final PersonaState oldstate, final PersonaState newstate) {
			Log.d("KnoxTrustAgent", "onStateChange personaId: " + personaId);
			if (getUserID() != personaId) {
				Log.d("KnoxTrustAgent", "onStateChange Other container");
			} else {
				Log.d("KnoxTrustAgent", "onStateChange oldState: " + oldstate.toString());
				Log.d("KnoxTrustAgent", "onStateChange newState: " + newstate.toString());
				if (mContext == null) {
					Log.d("KnoxTrustAgent", "onStateChange mContext is null. problem.");
				} else {
					// With the UI off no grant logic runs; the manual lock flag is still cleared
					// before returning.
					boolean isOn = isTrustAgentUIEnabled(mContext);
					if (!isOn) {
						Log.d("KnoxTrustAgent", "onStateChange it is Off. return");
						Log.d("KnoxTrustAgent", "onStateChange reset manual lock");
						setNotGrantDueToManualLock(false);
						return;
					}
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
					boolean isreset = settings.getBoolean("preference.trust_agent_grant_reset", false);
					boolean isgrant = isGrant(mContext);

					Log.d("KnoxTrustAgent", "onStateChange isreset = " + isreset);
					Log.d("KnoxTrustAgent", "onStateChange isgrant = " + isgrant);
					Log.d("KnoxTrustAgent", "onStateChange isLockBefore = " + isLockBefore);

					if (oldstate.equals(PersonaState.ACTIVE) && newstate.equals(PersonaState.LOCKED)) {
						Log.d("KnoxTrustAgent", "onStateChange it is lock. isLockBefore: " + isLockBefore);
						// Only the first LOCKED after an unlock counts; the request is sent only
						// when reset is armed and no manual lock suppresses it.
						if (!isLockBefore) {
							isLockBefore = true;

							if (isreset) {
								if (!isNotGrantDueToManualLock()) {
									Log.d("KnoxTrustAgent", "onStateChange send intent lock_request");
									Intent trustServiceIntent = new Intent(mContext, KnoxTrustAgentService.class);
									trustServiceIntent.putExtra("extra.lock_request", "lock");
									mContext.startService(trustServiceIntent);
								}
							}
						}
					} else if ((oldstate.equals(PersonaState.LOCKED) || oldstate.equals(PersonaState.ADMIN_LOCKED) || oldstate.equals(PersonaState.SUPER_LOCKED) || oldstate.equals(PersonaState.LICENSE_LOCKED)) && newstate.equals(PersonaState.ACTIVE)) {
						// Any lock type returning to ACTIVE counts as an unlock. Reset is re-armed
						// only when nothing is granted, for example after a timeout or revoke
						// cleared the flag.
						Log.d("KnoxTrustAgent", "onStateChange it is unlock");
						isLockBefore = false;
						if (!isgrant) {
							Log.d("KnoxTrustAgent", "onStateChange set grant reset = true");
							settings.edit().putBoolean("preference.trust_agent_grant_reset", true).apply();
						}
					} else if (newstate.equals(PersonaState.ADMIN_LOCKED) || newstate.equals(PersonaState.SUPER_LOCKED) || newstate.equals(PersonaState.LICENSE_LOCKED)) {
						// Admin, super and license locks revoke any grant through the service's
						// revoke path and end the current lock tracking.
						Log.d("KnoxTrustAgent", "onStateChange it is admin lock");
						Log.d("KnoxTrustAgent", "onStateChange send intent lock_request to revoke");
						isLockBefore = false;
						Intent trustServiceIntent = new Intent(mContext, KnoxTrustAgentService.class);
						trustServiceIntent.putExtra("extra.lock_request", "revoke");
						mContext.startService(trustServiceIntent);
					} else {
						// Any other transition just ends lock tracking so the next ACTIVE to
						// LOCKED change counts as a first lock.
						isLockBefore = false;
					}
					Log.d("KnoxTrustAgent", "onStateChange reset manual lock");
					// Every handled state change for this user clears the manual lock suppression,
					// so it affects at most one transition.
					setNotGrantDueToManualLock(false);
				}
			}
		}

		/**
		 * Removal, activation and reset of a persona are ignored by this observer.
		 */
		@Override
		public void onRemovePersona(final int personaId) {
		}

		@Override
		public void onPersonaActive(final int personaId) {
		}

		@Override
		public void onResetPersona(final int personaId) {
		}
	}

}
