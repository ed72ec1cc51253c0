/*
 * Settings screen that turns the trust agent on or off and manages the list of registered
 * Bluetooth devices, each kept by KnoxTrustAgentService as an address and name pair, joined as
 * "address\tname" when stored. onCreate binds the views and may pick up one new device from the
 * launching intent; onResume then syncs the switch with the stored flag and rebuilds the list,
 * merging that pending device once. Switch changes go through switchTriggered, which persists the
 * flag, restyles the screen and sends start or stop requests to the service. The add row opens a
 * picker of bonded devices that are not yet saved, and tapping a listed device offers to
 * deregister it. The activity finishes itself on every pause, so each visit runs onCreate and
 * onResume again.
 */
package com.samsung.knox.knoxtrustagent;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.UserInfo;
import android.os.Bundle;
import android.os.SystemProperties;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class KnoxTrustAgentSettingActivity extends ListActivity implements
		View.OnClickListener, View.OnKeyListener {

	/**
	 * Both views are read by GearArrayAdapter, which greys out rows and disables clicks while the
	 * switch is unchecked.
	 */
	private Switch onOffSwitch;
	private TextView onOffText;
	/**
	 * Null until the first displayList call, which replaces it with a new adapter on each call;
	 * enableOnOffButton checks for null before using it.
	 */
	private GearArrayAdapter arrayAdapter;
	private Context mContext;
	private ImageView addImage;

	private TextView addText;

	private LinearLayout addDevice;

	/**
	 * Address and name of a device passed in the launching intent; verifySettingSelection uses
	 * them once and then sets them back to null, so a later resume does not add the device again.
	 */
	private String mDeviceAddress;
	private String mDeviceName;
	/**
	 * Set to true only while enableOnOffButton calls setChecked, and read by the switch's change
	 * listener.
	 */
	private boolean mIsSettingSwitch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.knox_trust_agent_setting);
		Log.d("KnoxTrustAgent", "KnoxTrustAgentSettingActivity onCreate");
		mContext = this;
		mDeviceAddress = null;
		mDeviceName = null;

		// The stored enabled flag is checked before any view exists, so the service gets a start
		// request on every visit while the feature is on.
		if (KnoxTrustAgentService.isTrustAgentUIEnabled(this)) {
			Log.d("KnoxTrustAgent",
					"KnoxTrustAgentSettingActivity onCreate start trustagentservice");
			Intent trustServiceIntent = new Intent(
					this, KnoxTrustAgentService.class);
			trustServiceIntent
					.putExtra(
							"extra.trustagent_start_request",
							"");
			startService(trustServiceIntent);
		}

		Intent notificationIntent = getIntent();
		// Both branches end in connectViewResource: onResume calls enableOnOffButton and
		// displayList, which dereference the bound views.
		if (notificationIntent == null) {
			Log.d("KnoxTrustAgent",
					"KnoxTrustAgentSettingActivity onCreate getIntent is null");
			connectViewResource();
		} else {
			int flags = notificationIntent.getFlags();
			// An intent relaunched from recents would still carry its old extras; this branch
			// skips them so a device registered before is not merged again.
			if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
				Log.d("KnoxTrustAgent",
						"KnoxTrustAgentSettingActivity onCreate launched from history");
			} else if (notificationIntent
					.hasExtra("extra.paired_device_info")) {
				Log.d("KnoxTrustAgent",
						"KnoxTrustAgentSettingActivity onCreate has EXTRA_PAIRED_DEVICE_INFO");
				String deviceInfo = notificationIntent.getExtras().getString(
						"extra.paired_device_info");
				Log.d("KnoxTrustAgent",
						"KnoxTrustAgentSettingActivity onCreate deviceInfo: "
								+ deviceInfo);

				// The extra is expected as "address\tname". For "ADDR\tMy Watch" the tab is at
				// index 4, so the address is "ADDR" and the name is "My Watch". A missing tab (-1)
				// or a leading tab (0) fails the check and leaves both fields null.
				if (deviceInfo != null && deviceInfo.length() > 0) {
					int tempindex = deviceInfo
							.indexOf("\t");
					if (tempindex > 0) {
						mDeviceAddress = deviceInfo.substring(0, tempindex);
						mDeviceName = deviceInfo.substring(tempindex + 1);
						Log.d("KnoxTrustAgent",
								"KnoxTrustAgentSettingActivity onCreate mDeviceAddress: "
										+ mDeviceAddress);
						Log.d("KnoxTrustAgent",
								"KnoxTrustAgentSettingActivity onCreate mDeviceName: "
										+ mDeviceName);
					}
				}
			}
			connectViewResource();
		}
	}

	/**
	 * Binds views and listeners. This must run before verifySettingSelection, since
	 * enableOnOffButton and the adapter use these fields without null checks.
	 */
	private void connectViewResource() {
		Log.d("KnoxTrustAgent",
				"KnoxTrustAgentSettingActivity connectViewResource");
		onOffText = (TextView) findViewById(R.id.onoff);
		onOffSwitch = (Switch) findViewById(R.id.onoffswitch);
		onOffSwitch.setShowText(false);
		// onClick only acts on the add_device id, so a click on the switch is only logged there;
		// real state changes arrive through the change listener below.
		onOffSwitch.setOnClickListener(this);

		// setChecked in enableOnOffButton also fires this listener. Only the user's own change is
		// acted on, so bringing the switch in line with the stored setting triggers nothing.
		onOffSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						Log.d(
										"KnoxTrustAgent",
										"KnoxTrustAgentSettingActivity connectViewResource onOffSwitch.onCheckedChanged isChecked: "
												+ isChecked);
						if (!mIsSettingSwitch) {
							switchTriggered(isChecked);
						}
					}
				});

		addDevice = (LinearLayout) findViewById(R.id.add_device);
		addImage = (ImageView) findViewById(R.id.add_image);
		addText = (TextView) findViewById(R.id.add_text);
		// Hardware Enter on the add row is handled in onKey, which opens the same picker as a
		// click.
		addDevice.setOnKeyListener(this);

		// The up arrow is handled under android.R.id.home in onOptionsItemSelected.
		getActionBar().setDisplayHomeAsUpEnabled(true);

	}

	/**
	 * Asks for the opposite of the switch's current checked state and takes the same path as a
	 * user change.
	 */
	public void onTrigger(View view) {
		boolean isTriggered = !onOffSwitch.isChecked();
		switchTriggered(isTriggered);
	}

	/**
	 * Called from every onResume. It reads the persisted flag rather than the switch, so changes
	 * made while the screen was away are shown, then merges any pending intent device into the
	 * list.
	 */
	private void verifySettingSelection() {
		Log.d("KnoxTrustAgent",
				"KnoxTrustAgentSettingActivity verifySettingSelection");
		boolean isOn = KnoxTrustAgentService
				.isTrustAgentUIEnabled(this);
		enableOnOffButton(isOn);
		populateList(isOn, mDeviceName, mDeviceAddress);

		mDeviceName = null;
		mDeviceAddress = null;
	}

	/**
	 * Restyles the switch, its label and the add row for the given state without persisting
	 * anything. On the off path it also writes false to "preference.trust_agent_grant_reset".
	 */
	private void enableOnOffButton(boolean isEnable) {
		Log.d("KnoxTrustAgent",
				"KnoxTrustAgentSettingActivity enableOnOffButton isEnable: "
						+ isEnable);
		if (isEnable) {
			onOffText.setText(getResources().getString(R.string.on));
			if (onOffSwitch.isChecked() == false) {
				// The flag is raised only around setChecked, so the listener does not loop back
				// into switchTriggered.
				mIsSettingSwitch = true;
				onOffSwitch.setChecked(true);
				mIsSettingSwitch = false;
			}
			addDevice.setEnabled(true);
			addDevice.setClickable(true);
			addDevice.setFocusable(true);
			addText.setTextColor(getResources().getColor(R.color.text_color));
			// The add row is fully opaque when on and drawn at 0.35 alpha when off; the adapter's
			// icons use the same 0.35.
			addImage.setAlpha(1f);
		} else {
			onOffText.setText(getResources().getString(R.string.off));
			if (onOffSwitch.isChecked() == true) {
				mIsSettingSwitch = true;
				onOffSwitch.setChecked(false);
				mIsSettingSwitch = false;
			}
			addDevice.setEnabled(false);
			addDevice.setClickable(false);
			addDevice.setFocusable(false);
			addText.setTextColor(getResources().getColor(R.color.disable_color));
			addImage.setAlpha(0.35f);

			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			sharedPreferences.edit()
					.putBoolean("preference.trust_agent_grant_reset", false)
					.apply();
		}

		// Rows read onOffSwitch.isChecked() in getView and isEnabled, so they must be redrawn to
		// pick up the new state.
		if (arrayAdapter != null) {
			Log.d(
					"KnoxTrustAgent",
					"KnoxTrustAgentSettingActivity enableOnOffButton arrayAdapter is not null");
			arrayAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * itemArray holds names and addressArray holds addresses at the same indexes. A new adapter is
	 * built on each call, and each address is checked for a live connection so connected rows keep
	 * their sublabel.
	 */
	private void displayList(Context tempContext, String[] itemArray,
			String[] addressArray) {
		if (itemArray == null) {
			Log.d("KnoxTrustAgent",
					"KnoxTrustAgentSettingActivity displayList itemArray is null. return");
			return;
		}

		Log.d("KnoxTrustAgent",
				"KnoxTrustAgentSettingActivity displayList list size: "
						+ itemArray.length);

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Without addresses or a Bluetooth adapter, no connection flags are passed, and getView
		// then removes every sublabel.
		if (addressArray == null || addressArray.length == 0 || adapter == null) {
			arrayAdapter = new GearArrayAdapter(tempContext, itemArray);
		} else {
			// Entries stay false by default, so null addresses and unconnected devices show no
			// sublabel. If the two arrays differ in length, getView's bounds check hides the
			// sublabel for rows beyond the flags.
			boolean[] isConnectedArray = new boolean[addressArray.length];

			for (int i = 0; i < addressArray.length; i++) {
				if (addressArray[i] != null) {
					BluetoothDevice tempDevice = adapter
							.getRemoteDevice(addressArray[i]);
					if (tempDevice != null) {
						if (tempDevice.isConnected()) {
							isConnectedArray[i] = true;
						}
					}
				}
			}
			arrayAdapter = new GearArrayAdapter(tempContext, itemArray,
					isConnectedArray);
		}
		setListAdapter(arrayAdapter);

		arrayAdapter.notifyDataSetChanged();
		// Resizing runs after the adapter is set, because it measures rows through
		// listView.getAdapter().
		setListViewHeightBasedOnChildren(getListView());
		// An empty list also calls KnoxTrustAgentService.RemoveNotAvailableNote.
		if (itemArray.length == 0) {
			KnoxTrustAgentService.RemoveNotAvailableNote(this);
		}
	}

	/**
	 * Decides what to show, and what to store, from the feature state, the saved pairs and an
	 * optional new device (newDevice as the name, newDeviceAddress as the address). It shows the
	 * saved list unchanged, renames a saved entry with the same address, or appends the new
	 * device.
	 */
	private void populateList(boolean isAvailable, String newDevice,
			String newDeviceAddress) {
		Log.d("KnoxTrustAgent",
				"KnoxTrustAgentSettingActivity populateList isAvailable = "
						+ isAvailable);

		final String[] emptyArray = new String[0];

		// clean the preference
		if (isAvailable == false) {
			Log.d("KnoxTrustAgent",
					"KnoxTrustAgentSettingActivity populateList clean the store preference");
			KnoxTrustAgentService.storeSavedExpressAuthenticatorSet(
					this, null, null);
			displayList(this, emptyArray, emptyArray);
			return;
		}

		String[] savedAddress = KnoxTrustAgentService
				.getSavedDeviceAddressFromExpressAuthenticatorSet(this);
		String[] savedDeviceName = KnoxTrustAgentService
				.getSavedDeviceNameFromExpressAuthenticatorSet(this);

		// Saved data counts as unusable when either array is null or empty, or when their lengths
		// differ. With no complete new device as well, only an empty list is shown.
		if (((savedAddress == null || savedAddress.length == 0) || (savedDeviceName == null || savedDeviceName.length == 0) || savedAddress.length != savedDeviceName.length)
				&& (newDevice == null || newDeviceAddress == null)) {
			Log.d("KnoxTrustAgent",
					"KnoxTrustAgentSettingActivity populateList array is empty. show empty list");
			displayList(this, emptyArray, emptyArray);
			return;
		} else if (newDevice == null || newDeviceAddress == null) {
			if (savedAddress == null || savedDeviceName == null) {
				return;
			}

			Log.d("KnoxTrustAgent",
					"KnoxTrustAgentSettingActivity populateList display the list");
			displayList(this, savedDeviceName, savedAddress);
			return;
		}

		// With a new device and saved arrays, a matching address renames every matching entry in
		// place and rewrites the stored set. Otherwise the device is appended: saved [A, B] plus
		// new C displays [A, B, C].
		if (savedAddress != null && savedDeviceName != null) {
			boolean isExistingDevice = false;

			for (int i = 0; i < savedAddress.length; i++) {
				if (savedAddress[i].equals(newDeviceAddress)) {
					isExistingDevice = true;
					savedDeviceName[i] = newDevice;
				}
			}

			if (isExistingDevice == true) {
				KnoxTrustAgentService.storeSavedExpressAuthenticatorSet(
						this, savedAddress, savedDeviceName);

				Log.d("KnoxTrustAgent",
						"KnoxTrustAgentSettingActivity populateList display the list");
				displayList(this, savedDeviceName, savedAddress);
			} else {
				String deviceInfo = newDeviceAddress
						+ "\t"
						+ newDevice;
				KnoxTrustAgentService.addStoreSavedExpressAuthenticatorSet(
						this, deviceInfo);

				String[] tempDeviceName = new String[savedDeviceName.length + 1];
				System.arraycopy(savedDeviceName, 0, tempDeviceName, 0,
						savedDeviceName.length);
				tempDeviceName[tempDeviceName.length - 1] = newDevice;
				String[] tempDeviceAddress = new String[savedAddress.length + 1];
				System.arraycopy(savedAddress, 0, tempDeviceAddress, 0,
						savedAddress.length);
				tempDeviceAddress[tempDeviceAddress.length - 1] = newDeviceAddress;

				Log.d("KnoxTrustAgent",
						"KnoxTrustAgentSettingActivity populateList display the list");
				displayList(this, tempDeviceName, tempDeviceAddress);
			}
		} else {
			String deviceInfo = newDeviceAddress
					+ "\t"
					+ newDevice;
			KnoxTrustAgentService.addStoreSavedExpressAuthenticatorSet(
					this, deviceInfo);

			String[] tempDeviceName = new String[1];
			tempDeviceName[0] = newDevice;
			String[] tempDeviceAddress = new String[1];
			tempDeviceAddress[0] = newDeviceAddress;

			Log.d("KnoxTrustAgent",
					"KnoxTrustAgentSettingActivity populateList display the list");
			displayList(this, tempDeviceName, tempDeviceAddress);

		}

	}

	/**
	 * Up navigation looks up the current user via KnoxTrustAgentService.getUserID() and opens one
	 * of two settings activities, chosen by whether the user's name equals "KNOX". Without user
	 * info it only finishes this screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d("KnoxTrustAgent", "KnoxTrustAgentSettingActivity onOptionsItemSelected");
		switch (item.getItemId()) {
		case android.R.id.home:
			Log.d("KnoxTrustAgent", "KnoxTrustAgentSettingActivity onOptionsItemSelected home id");
			UserManager um = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
			UserInfo ui = um.getUserInfo(KnoxTrustAgentService.getUserID());
			if (ui != null) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				if (ui.name.equals("KNOX")) {
					intent.setClassName(
							"com.sec.knox.containeragent2",
							"com.sec.knox.containeragent2.ui.settings.KnoxSettingsActivity");
				} else {
					intent.setClassName(
							"com.sec.knox.containeragent2",
							"com.sec.knox.containeragent2.ui.settings.KnoxSettingsActivity2");
				}
				startActivity(intent);
			}
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * While the feature is on, a tap asks to confirm deregistering the tapped device. The device
	 * is found by its display name, not its address, so with duplicate names the first saved match
	 * is removed.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Log.d("KnoxTrustAgent",
				"KnoxTrustAgentSettingActivity onListItemClick");

		boolean isOn = KnoxTrustAgentService
				.isTrustAgentUIEnabled(this);
		if (isOn == false) {
			Log.d("KnoxTrustAgent",
					"KnoxTrustAgentSettingActivity onListItemClick it is Off. return");
			return;
		}

		final String friendlyName = (String) l.getItemAtPosition(position);

		AlertDialog.Builder deregister_builder = new AlertDialog.Builder(this);
		deregister_builder		
				.setMessage(isVZWPhone(mContext) ? R.string.deregister_content_vzw
						: R.string.deregister_content)
				.setPositiveButton(
						mContext.getString(
								R.string.deregister).toUpperCase(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// The handler re-reads the saved arrays at confirm time instead of
								// using the list contents, so it works on the stored data as it is
								// then.
								if (mContext == null) {
									dialog.dismiss();
									return;
								}

								String[] savedDeviceAddress = KnoxTrustAgentService
										.getSavedDeviceAddressFromExpressAuthenticatorSet(mContext);
								String[] savedDeviceName = KnoxTrustAgentService
										.getSavedDeviceNameFromExpressAuthenticatorSet(mContext);
								final String[] emptyArray = new String[0];

								if ((savedDeviceAddress == null || savedDeviceName == null)
										|| (savedDeviceAddress.length == 0 || savedDeviceName.length == 0)) {
									Log.d("KnoxTrustAgent",
											"onListItemClick No device at all");
									displayList(mContext, emptyArray, emptyArray);
									dialog.dismiss();
									return;
								}

								// i is kept outside the loop because, after the break, it indexes
								// the removed entry for both the copy below and the revoke check.
								int i = 0;
								boolean isExist = false;

								for (i = 0; i < savedDeviceName.length; i++) {
									if (savedDeviceName[i]
											.equals(friendlyName)) {
										isExist = true;
										break;
									}
								}

								// Double check
								if (isExist == false) {
									Log.d("KnoxTrustAgent",
											"BTDevicesListActivity onListItemClick No device with this name");
									dialog.dismiss();
									return;
								}

								SharedPreferences sharedPreferences = PreferenceManager
										.getDefaultSharedPreferences(mContext);
								Log.d("KnoxTrustAgent",
										"KnoxTrustAgentSettingActivity onListItemClick updated stored preference data");

								// Removing the last device shows an empty list, writes a null set
								// to "preference.express_authenticator" and opens
								// KnoxTrustAgentGuideActivity.
								if (savedDeviceName.length == 1) {
									displayList(mContext, emptyArray, emptyArray);
									sharedPreferences
											.edit()
											.putStringSet(
													"preference.express_authenticator",
													null).apply();
									Log.d("KnoxTrustAgent", "onListItemClick go to KnoxTrustAgentGuideActivity");
									Intent intent1 = new Intent(mContext, KnoxTrustAgentGuideActivity.class);
									startActivity(intent1);
								} else {
									// Copies every entry except index i. For names [A, B, C] with
									// B tapped, i is 1 and the result is [A, C], with the
									// addresses trimmed the same way.
									String[] updatedDeviceAddress = new String[savedDeviceAddress.length - 1];
									String[] updatedDeviceName = new String[savedDeviceName.length - 1];

									int updateIndex = 0;
									for (int j = 0; j < savedDeviceAddress.length; j++) {
										if (j != i) {
											updatedDeviceAddress[updateIndex] = savedDeviceAddress[j];
											updatedDeviceName[updateIndex] = savedDeviceName[j];
											updateIndex++;
										}
									}

									displayList(mContext,
											updatedDeviceName, updatedDeviceAddress);
									KnoxTrustAgentService.storeSavedExpressAuthenticatorSet(mContext,
											updatedDeviceAddress, updatedDeviceName);
								}

								String trustedDeviceInfo = sharedPreferences
										.getString(
												"preference.express_trust_device_info",
												"");
								Log.d("KnoxTrustAgent",
										"BluetoothDeviceAgent onListItemClick trustedDeviceInfo: "
												+ trustedDeviceInfo);

								// If the removed entry's "address\tname" equals
								// "preference.express_trust_device_info", the service gets a
								// "revoke" lock request. An empty stored value only dismisses the
								// dialog.
								if (trustedDeviceInfo != null
										&& trustedDeviceInfo.length() != 0) {
									String droppedDeviceInfo = savedDeviceAddress[i]
											+ "\t"
											+ savedDeviceName[i];

									if (droppedDeviceInfo
											.equals(trustedDeviceInfo)) {
										Log.d("KnoxTrustAgent",
												"KnoxTrustAgentSettingActivity onListItemClick revoke");
										Intent intent = new Intent(
												mContext,
												KnoxTrustAgentService.class);
										intent.putExtra(
												"extra.lock_request",
												"revoke");
										startService(intent);

										dialog.dismiss();
										return;
									}
								} else {
									dialog.dismiss();
									return;
								}
							}
						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		AlertDialog deregisterDialog = deregister_builder.create();
		deregisterDialog.show();
		// getButton is read after show() because the buttons are only created then. The second
		// setTextColor keeps the disable color at alpha 89 of 255, about 35%, matching the 0.35
		// used for disabled images.
		Button negativeButton = deregisterDialog
				.getButton(AlertDialog.BUTTON_NEGATIVE);
		Log.d(
						"KnoxTrustAgent",
						"KnoxTrustAgentSettingActivity deregisterDialog onShow");
		if (negativeButton != null) {
			Log.d(
							"KnoxTrustAgent",
							"KnoxTrustAgentSettingActivity negativeButton is not null");
			negativeButton.setTextColor(getResources().getColor(
					R.color.disable_color));
			negativeButton.setTextColor(negativeButton.getTextColors()
					.withAlpha(89));
		}

	}

	/**
	 * Persists the new flag before anything else, so code that checks isTrustAgentUIEnabled, such
	 * as processSelectedItem after a pick from the popup, sees the new state. Turning on starts
	 * the service and opens the picker if any qualifying bonded device exists. Turning off stores
	 * null arrays through populateList(false), then sends a stop request.
	 */
	private void switchTriggered(boolean isChecked) {
		Log.d("KnoxTrustAgent",
				"KnoxTrustAgentSettingActivity switchTriggered onoffswitch isChecked: "
						+ isChecked);
		KnoxTrustAgentService.setTrustAgentUIEnabled(this,
				isChecked);
		enableOnOffButton(isChecked);

		if (isChecked) {
			Intent trustServiceIntent = new Intent(
					this, KnoxTrustAgentService.class);
			trustServiceIntent
					.putExtra(
							"extra.trustagent_start_request",
							"");
			startService(trustServiceIntent);

			Set<BluetoothDevice> set = getBondedGearBTDevices();
			if (set != null && set.size() > 0) {
				Log.d("KnoxTrustAgent",
						"KnoxTrustAgentSettingActivity switchTriggered no empty deviec. popup");
				popUpBTDeviceList();
			}
		} else {
			populateList(false, null, null);
			Intent trustServiceIntent = new Intent(
					this, KnoxTrustAgentService.class);
			trustServiceIntent
					.putExtra(
							"extra.trustagent_stop_request",
							"");
			startService(trustServiceIntent);
		}
	}

	@Override
	public void onClick(View v) {
		Log.d("KnoxTrustAgent", "KnoxTrustAgentSettingActivity onClick");
		if (v.getId() == R.id.add_device) {
			Log.d("KnoxTrustAgent",
					"KnoxTrustAgentSettingActivity onClick add_device");
			popUpBTDeviceList();
		} 
	}

	/**
	 * Opens the picker on Enter key release only, so a single key press does not open it twice.
	 * Returning false lets the event continue to default handling.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		Log.d("KnoxTrustAgent", "KnoxTrustAgentSettingActivity onKey");

		if (v.getId() == R.id.add_device) {
			if ((keyCode == KeyEvent.KEYCODE_ENTER)
					&& (event.getAction() == KeyEvent.ACTION_UP)) {
				Log.d("KnoxTrustAgent",
						"KnoxTrustAgentSettingActivity onKey add_device");
				popUpBTDeviceList();
			}
		}

		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v("KnoxTrustAgent",
				"KnoxTrustAgentSettingActivity onResume");
		verifySettingSelection();
	}

	/**
	 * Finishing on every pause means the screen never stays in the back stack, and the picker or
	 * dialogs close with it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Log.v("KnoxTrustAgent",
				"KnoxTrustAgentSettingActivity onPause call finish()");
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.v("KnoxTrustAgent",
				"KnoxTrustAgentSettingActivity onStop");
	}

	/**
	 * checkStopWholeApp is called on every destroy. A stop request is sent only when no device
	 * address is saved and the service reports itself active.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.v("KnoxTrustAgent",
				"KnoxTrustAgentSettingActivity onDestroy");
		String[] savedAddress = KnoxTrustAgentService
				.getSavedDeviceAddressFromExpressAuthenticatorSet(this);
		KnoxTrustAgentService.checkStopWholeApp(this);
		if (savedAddress != null && savedAddress.length > 0) {
			Log.v("KnoxTrustAgent",
					"KnoxTrustAgentSettingActivity onDestroy has registered device");
		} else if (KnoxTrustAgentService.isTrustAgentServiceActive(this)) {
			Log.d("KnoxTrustAgent",
					"KnoxTrustAgentSettingActivity onDestroy stop trustagentservice");
			Intent trustServiceIntent = new Intent(
					this, KnoxTrustAgentService.class);
			trustServiceIntent
					.putExtra(
							"extra.trustagent_stop_request",
							"");
			startService(trustServiceIntent);
		}
	}

	/**
	 * Returns the first qualifying bonded device whose name equals friendlyName. The set is a
	 * HashSet, so when several devices share a name, which one is returned is not defined.
	 */
	private BluetoothDevice getBTDevice(String friendlyName) {
		Log.d("KnoxTrustAgent", "BTDevicesListActivity getBTDevice");
		if (friendlyName == null) {
			return null;
		}

		Set<BluetoothDevice> set = getBondedGearBTDevices();
		if (set == null) {
			return null;
		}

		for (BluetoothDevice device : set) {
			if (device != null) {
				String name = device.getName();
				Log.d("KnoxTrustAgent", "BTDevicesListActivity getBTDevice name: " + name);
				if ((name != null) && (name.equals(friendlyName))) {
					return device;
				}
			}
		}

		return null;
	}

	/**
	 * Lists the names of qualifying bonded devices, leaving out those already saved. The
	 * comparison uses names only, so a different device with a saved name is hidden. A null device
	 * set gives an empty list.
	 */
	private List<String> getPopUpList() {
		Log.d("KnoxTrustAgent", "KnoxTrustAgentSettingActivity getPopUpList");
		List<String> values = new ArrayList<String>();

		Set<BluetoothDevice> set = getBondedGearBTDevices();
		if (set == null) {
			Log.d(
							"KnoxTrustAgent",
							"KnoxTrustAgentSettingActivity getPopUpList set is null. return empty list");
			return values;
		} else {
			Log.d("KnoxTrustAgent",
					"KnoxTrustAgentSettingActivity getPopUpList set size = "
							+ set.size());
		}

		String[] savedDeviceName = KnoxTrustAgentService
				.getSavedDeviceNameFromExpressAuthenticatorSet(this);
		if (savedDeviceName == null) {
			for (BluetoothDevice device : set) {
				if (device != null) {
					String friendlyName = device.getName();
					Log.d("KnoxTrustAgent", "KnoxTrustAgentSettingActivity getPopUpList friendlyName:"
							+ friendlyName + "=");
					if (friendlyName != null) {
						Log.d(
										"KnoxTrustAgent",
										"KnoxTrustAgentSettingActivity getPopUpList add to values list friendlyName is:"
												+ friendlyName);
						values.add(friendlyName);
					}
				}
			}
		} else {
			Set<String> savedDeviceNameSet = new HashSet<String>(Arrays.asList(savedDeviceName));
			for (BluetoothDevice device : set) {
				if (device != null) {
					String friendlyName = device.getName();
					Log.d(
									"KnoxTrustAgent",
									"KnoxTrustAgentSettingActivity getPopUpList friendlyName:"
											+ friendlyName + "=");
					if ((friendlyName != null)
							&& !savedDeviceNameSet.contains(friendlyName)) {
						Log.d("KnoxTrustAgent", "KnoxTrustAgentSettingActivity getPopUpList add to values list");
						values.add(friendlyName);
					}
				}
			}
		}

		Log.d("KnoxTrustAgent", "KnoxTrustAgentSettingActivity getPopUpList values size: " + values.size());
		return values;
	}

	/**
	 * Checks again that the feature is on, resolves the chosen name to a bonded device and stores
	 * "address\tname" before populateList shows it.
	 */
	private void processSelectedItem(String friendlyName) {
		Log.d("KnoxTrustAgent", "KnoxTrustAgentSettingActivity processSelectedItem");
		boolean isOn = KnoxTrustAgentService
				.isTrustAgentUIEnabled(this);
		if (isOn == false) {
			Log.d("KnoxTrustAgent", "processSelectedItem it is Off. return");
			return;
		}

		if (friendlyName == null) {
			Log.d("KnoxTrustAgent", "processSelectedItem friendlyName is null");
			return;
		}

		BluetoothDevice device = getBTDevice(friendlyName);
		if (device == null) {
			Log.d("KnoxTrustAgent", "processSelectedItem No device with that name");
			return;
		}
		

		// Update the saved information
		if (device.getAddress() != null && friendlyName != null) {
			Log.d("KnoxTrustAgent", "BluetoothDeviceAgent init update BTAddress");
			String deviceInfo = device.getAddress()
					+ "\t"
					+ friendlyName;
			Log.d("KnoxTrustAgent",
					"processSelectedItem deviceInfo:"
							+ deviceInfo);
			KnoxTrustAgentService.addStoreSavedExpressAuthenticatorSet(
					mContext, deviceInfo);
		}

		Log.d("KnoxTrustAgent",
				"processSelectedItem call populateList");
		populateList(true, friendlyName, device.getAddress());
				
	}

	/**
	 * An empty candidate list becomes a toast: nothing happens without an adapter, a not-found
	 * message appears when Bluetooth is enabled (the text depends on isVZWPhone), and a turn-on
	 * note appears when it is disabled.
	 */
	private void popUpBTDeviceList() {
		Log.d("KnoxTrustAgent", "KnoxTrustAgentSettingActivity popUpBTDeviceList");
		final List<String> values = getPopUpList();
		if (values.isEmpty()) {
			Log.d("KnoxTrustAgent", "popUpBTDeviceList it is empty");
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter == null) {
				Log.d("KnoxTrustAgent", "popUpBTDeviceList it is empty. adapter==null. return");
			} else if (adapter.isEnabled() == true) {
				Log.d("KnoxTrustAgent",
						"popUpBTDeviceList it is empty. show no paired device");
				Toast.makeText(
						this,
						getResources().getString(isVZWPhone(mContext)?R.string.bt_not_found_vzw:R.string.bt_not_found),
						Toast.LENGTH_LONG).show();
			} else {
				Log.d("KnoxTrustAgent",
						"popUpBTDeviceList it is empty. show turn on BT");
				Toast.makeText(this,
						getResources().getString(R.string.turn_on_bt_note),
						Toast.LENGTH_LONG).show();
			}
		} else {
			Log.d("KnoxTrustAgent", "popUpBTDeviceList values size = " + values.size());
			// This local adapter shadows the field, so the main list's adapter is not replaced by
			// the picker's.
			GearArrayAdapter arrayAdapter = new GearArrayAdapter(this, values.toArray(new String[values.size()]));

			Log.d("KnoxTrustAgent", "popUpBTDeviceList builder");
			AlertDialog.Builder devicePopUpBuilder = new AlertDialog.Builder(this);
			devicePopUpBuilder.setTitle(R.string.add_trusted_device);
							
			devicePopUpBuilder.setAdapter(arrayAdapter,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							Log.d("KnoxTrustAgent", "popUpBTDeviceList builder onClick item: " + item);

							if (values != null) {
								// The index is checked against values, the same list that backs
								// the picker rows.
								if (item < values.size()) {
									processSelectedItem(values.get(item));	
								}
							}
							dialog.dismiss();
						}
					});

			AlertDialog mDialog = devicePopUpBuilder.create();
			if (mDialog.getListView() != null) {

			}
			// builder.show() creates and shows its own dialog from the builder.
			devicePopUpBuilder.show();

		}
	}

	@Override
	public void finish() {
		super.finish();
		// Passing 0 and 0 removes the exit animation each time the activity finishes, including
		// the finish called from onPause.
		overridePendingTransition(0, 0);
	}
	
	/**
	 * Keeps only bonded devices accepted by KnoxTrustAgentService.isGearBTDevice. It returns null,
	 * never an empty set, when there is no adapter, no bonded set or no match, so callers only
	 * need a null check.
	 */
	private Set<BluetoothDevice> getBondedGearBTDevices() {
		Log.d("KnoxTrustAgent", "getBondedGearBTDevices");
		Set<BluetoothDevice> gearSet = null;

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			return null;
		}

		Set<BluetoothDevice> set = adapter.getBondedDevices();
		Log.d("KnoxTrustAgent", "search set");
		if(set == null) {
			return null;
		} else {
			gearSet = new HashSet<BluetoothDevice>();
			for (BluetoothDevice device : set) {
				if (device != null) {
					Log.d("KnoxTrustAgent", "check if it is a gear");
					if(KnoxTrustAgentService.isGearBTDevice(device)) {
						Log.d("KnoxTrustAgent", "storeGearDevice");
						gearSet.add(device);		
					}
				}
			}
			if(gearSet.size() == 0) {
				return null;
			} else {
				Log.d("KnoxTrustAgent", "gearSet.size(): " + gearSet.size() );
			}
		}

		return gearSet;
	}
	
	
	/**
	 * Sets the list's height to the sum of its rows so all of them show without scrolling inside
	 * the layout. measure(0, 0) passes unspecified specs, so each row takes its natural height.
	 */
	private void setListViewHeightBasedOnChildren(ListView listView) {
		Log.d("KnoxTrustAgent", "setListViewHeightBasedOnChildren");
		if(listView == null) {
			Log.d("KnoxTrustAgent", "setListViewHeightBasedOnChildren listView is null. return");
			return;
		} 
		
		ListAdapter listAdapter = listView.getAdapter();
		if(listAdapter == null) {
			Log.d("KnoxTrustAgent", "listAdapter is null return");
			return;
		} 
	

        View listItem;
        int itemheight;
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0);
            itemheight = listItem.getMeasuredHeight();
            Log.d("KnoxTrustAgent", "itemheight: " + itemheight);
            totalHeight += itemheight;
        }
        Log.d("KnoxTrustAgent", "totalHeight: " + totalHeight);

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        if(params == null) {
			Log.d("KnoxTrustAgent", "params is null return");
			return;
        }

        // Three rows of 100px with a 2px divider give 300 + 2 * 2 = 304. No rows gives a total of
        // 0, and the height is set to 0. A non-positive sum otherwise leaves the old height
        // unchanged.
        if(totalHeight == 0) {
        	params.height = 0;
        } else {
        	int viewHeight = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        	if(viewHeight > 0) {
        		params.height = viewHeight;
        	}
        }
        
        Log.d("KnoxTrustAgent", "params.height: " + params.height);
        listView.setLayoutParams(params);
        listView.requestLayout(); 
    }
	

	/**
	 * Row adapter for both the main list and the picker. getView inflates a new row on every call
	 * and ignores convertView, and it reads the outer onOffSwitch to grey out rows.
	 */
	private class GearArrayAdapter extends ArrayAdapter<String> {
		private final Context context;
		private String[] values;
		private boolean[] isConnected;

		public GearArrayAdapter(Context context, String[] values) {
			super(context, R.layout.gear_list, values);
			this.context = context;
			this.values = values;
			this.isConnected = null;
		}

		public GearArrayAdapter(Context context, String[] values, boolean[] isConnectedArray) {
			super(context, R.layout.gear_list, values);
			this.context = context;
			this.values = values;
			this.isConnected = isConnectedArray;
		}
		
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			Log.d(
					"KnoxTrustAgent",
					"GearArrayAdapter getView position: "
							+ position);
			View rowView = inflater.inflate(R.layout.gear_list, parent, false);
			if (values == null || values.length <= position) {
				Log.d(
								"KnoxTrustAgent",
								"GearArrayAdapter getView values and position does not match");
				return rowView;
			}

			Log.d(
					"KnoxTrustAgent",
					"GearArrayAdapter getView values["
							+ position + "]: " + values[position]);
			
			TextView textView = (TextView) rowView.findViewById(R.id.label);			
			textView.setText(values[position]);

			if (onOffSwitch.isChecked() == false) {
				Log.d(
								"KnoxTrustAgent",
								"GearArrayAdapter getView onOffSwitched is uncheck. grey out on text");
				textView.setTextColor(getResources().getColor(
						R.color.disable_color));
			}

			// The sublabel stays only for rows flagged as connected. Rows without flags, including
			// every picker row, lose it.
			if(isConnected == null || isConnected.length <= position || isConnected[position] != true) {
				LinearLayout linearLayout = (LinearLayout) rowView.findViewById(R.id.layoutInfo);
				TextView subTextView = (TextView) rowView.findViewById(R.id.sublabel);
				if(linearLayout != null && subTextView != null) {
					Log.d("KnoxTrustAgent", "GearArrayAdapter getView remove sublabel");
					linearLayout.removeView(subTextView);
				}
			}

			if (values[position] != null) {
				ImageView imageView = (ImageView) rowView
						.findViewById(R.id.logo);
				imageView.setImageResource(R.drawable.list_ic_gear); // Gear
																		// image

				if (onOffSwitch.isChecked() == false) {
					Log.d(
									"KnoxTrustAgent",
									"GearArrayAdapter getView onOffSwitched is uncheck. grey out on image");
					imageView.setAlpha(0.35f);
				}
			}

			return rowView;

		}

		/**
		 * Both overrides follow the switch. While it is off, the list treats rows as disabled,
		 * which is why onListItemClick is not reached by a tap.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			if (onOffSwitch != null) {
				Log.d(
								"KnoxTrustAgent",
								"GearArrayAdapter areAllItemsEnabled onOffSwitch is not null.");
				return onOffSwitch.isChecked();
			}
			return true;
		}

		@Override
		public boolean isEnabled(int position) {

			if (onOffSwitch != null) {
				Log.d(
								"KnoxTrustAgent",
								"GearArrayAdapter isEnabled onOffSwitch is not null.");
				return onOffSwitch.isChecked();
			}
			return true;
		}

	}
	
	/**
	 * True only when the sales code equals "VZW" and the default locale string is exactly "en_US".
	 * For example, "en_GB" gives false even with that code.
	 */
	public static boolean isVZWPhone(Context context) {
		boolean isVZW = false;
        String salesCode = readOMCSalesCode();
        if (salesCode != null) {
        	if("VZW".equals(salesCode)) {
        		isVZW = Locale.getDefault().toString().equals("en_US");	
        	}
        }
        return isVZW;
    }
	
	/**
	 * Reads three system properties in turn, moving to the next while the result is empty. Any
	 * exception is swallowed, and the result is never null, so callers can compare it directly.
	 */
	public static String readOMCSalesCode() { 
	    String sales_code = ""; 
	    try { 
	        sales_code = SystemProperties.get("persist.omc.sales_code");
	        if("".equals(sales_code) || sales_code == null) {
	    	    sales_code = SystemProperties.get("ro.csc.sales_code");
	    	    if("".equals(sales_code) || sales_code == null) {
	    	    	sales_code = SystemProperties.get("ril.sales_code");
	    	    }
	    	}
	    } catch (Exception e) { 
	    } 
	    return sales_code == null ? "" : sales_code; 
	}
}
