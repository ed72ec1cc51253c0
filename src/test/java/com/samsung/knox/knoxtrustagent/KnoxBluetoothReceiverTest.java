/*
 * Sends the receiver's broadcasts through broadcast() and checks the effects in preferences, the
 * container attribute, started agent requests and posted notifications. Each test first arranges
 * the switch, grant and devices, because those decide whether a broadcast does anything. Only the
 * shutdown broadcast acts with the switch off, sensitive data protection on, or trust agents
 * forbidden by policy. Device broadcasts need a device of the watch class in the extra.
 */
package com.samsung.knox.knoxtrustagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PersonaAttribute;
import android.content.pm.PersonaState;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class KnoxBluetoothReceiverTest extends AgentTestBase {
	private static final String BT_STATE = "samsung.knox.trust.action.BT_STATE_CHANGE_INTERNAL";
	private static final String DISCONNECTED = "samsung.knox.trust.action.DEVICE_DISCONNECTED_INTERNAL";
	private static final String BONDED = "samsung.knox.trust.action.DEVICE_BONDED_STATE_INTERNAL";

	/**
	 * The shadow lets tests read posted notifications by id and count them.
	 */
	private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

	private Intent withDevice(String action, BluetoothDevice device) {
		return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
	}

	private Intent bluetoothOff() {
		return new Intent(BT_STATE).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
	}

	@Test
	public void shutdownSetsResetAndClearsNotAvailableEvenWhenOff() {
		// The attribute is set first so the test can see shutdown clear it. No uiOn here, so
		// shutdown is shown to act with the switch off.
		persona.getStateManager(0).setAttribute(PersonaAttribute.QUICK_UNLOCK_NOT_AVAILABLE, true);
		broadcast(new Intent("android.intent.action.ACTION_SHUTDOWN"));
		assertTrue(prefs.getBoolean("preference.trust_agent_grant_reset", false));
		assertFalse(notAvailable());
	}

	@Test
	public void manualLockAsksToRevokeAndTheNextLockRequestsNoGrant() {
		uiOn();
		// The agent must be started and the container unlocked first, so the lock below is the
		// first change after the mark.
		startedService();
		unlockContainer();

		broadcast(new Intent(MANUAL_LOCK).putExtra("personaId", 0));
		assertRequest(LOCK, "revoke");
		// A lock that would otherwise ask for trust sends nothing, because the manual-lock mark
		// covers this change.
		persona.setState(0, PersonaState.LOCKED);
		assertNull(nextService());
	}

	@Test
	public void bluetoothOffAsksToRevokeWhileGranted() {
		uiOn();
		// Revoking needs the grant flag. Without it the same broadcast asks for nothing.
		grant(WATCH + "\tGear");
		broadcast(bluetoothOff());
		assertRequest(LOCK, "revoke");
	}

	@Test
	public void bondedWatchPostsNotificationThatOpensTheLockTypeCheck() {
		uiOn();
		// The watch is not connected, which shows that bonding alone posts the notification.
		broadcast(withDevice(BONDED, watch(WATCH, "Gear", false)));
		Notification notification = notifications.getNotification(0);
		assertEquals(app.getString(R.string.notify_title), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(app.getString(R.string.notify_content, "Gear"), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// getSavedIntent returns the intent inside the PendingIntent, so the test can check its
		// target and device info.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(KnoxTrustAgentCheckLockTypeActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(WATCH + "\tGear", open.getStringExtra(INFO));
	}

	@Test
	public void disconnectOfTheTrustedWatchOrWithNoneStoredWhileGrantedAsksToRevoke() {
		uiOn();
		BluetoothDevice watch = watch(WATCH, "Gear", false);
		// First case: the trusted entry matches but no grant flag is set, and revoke is still
		// asked.
		prefs.edit().putString("preference.express_trust_device_info", WATCH + "\tGear").commit();
		broadcast(withDevice(DISCONNECTED, watch));
		assertRequest(LOCK, "revoke");

		// Second case: a grant with an empty trusted entry, so a disconnect of any saved-class
		// watch asks to revoke.
		grant("");
		broadcast(withDevice(DISCONNECTED, watch));
		assertRequest(LOCK, "revoke");
	}

	@Test
	public void onlyShutdownActsWhileOffUnsupportedOrForbiddenByPolicy() {
		// The switch is still off here, so this broadcast does nothing.
		grant(WATCH + "\tGear");
		broadcast(bluetoothOff());
		uiOn();
		// Container 0's info exists because the manager creates an entry for its own container
		// when built. Turning protection on blocks the next broadcast.
		persona.getPersonaInfo(0).sdpEnabled = true;
		broadcast(bluetoothOff());
		// Protection goes back off so that only the policy blocks the third broadcast.
		persona.getPersonaInfo(0).sdpEnabled = false;
		policyForbidsTrustAgents();
		broadcast(bluetoothOff());
		assertNull(nextService());
	}

	@Test
	public void dropsBroadcastsWithoutAWatch() {
		uiOn();
		grant("");
		// Same address as WATCH but with class 0x20C, so only the class differs from a watch.
		BluetoothDevice phone = device(WATCH, "Phone", 0x20C, false);
		// No device extra at all.
		broadcast(new Intent(DISCONNECTED));
		broadcast(withDevice(DISCONNECTED, phone));
		broadcast(withDevice(BONDED, phone));
		assertNull(nextService());
		assertEquals(0, notifications.size());
	}

	@Test
	public void anotherContainersManualLockAndAnotherWatchsDisconnectDoNothing() {
		uiOn();
		grant(WATCH + "\tGear");
		// Id 5 is not container 0, and OTHER_WATCH is not the trusted entry, so neither broadcast
		// matches.
		broadcast(new Intent(MANUAL_LOCK).putExtra("personaId", 5));
		broadcast(withDevice(DISCONNECTED, watch(OTHER_WATCH, "Other", false)));
		assertNull(nextService());
	}
}
