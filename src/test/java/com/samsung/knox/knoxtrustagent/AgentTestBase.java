/*
 * Shared fixture for the component tests. It gives each test the Robolectric application, the
 * PersonaManager from ShadowPersonaContextImpl, the default shared preferences and the Bluetooth
 * adapter, plus helpers that set device state or read back what the app stored and started.
 * Preference keys and container id 0 are fixed here, so tests compare against the same values the
 * helpers write. Requests to the agent are seen as started-service intents, so several helpers
 * clear that queue before a test asserts on the next one.
 */
package com.samsung.knox.knoxtrustagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PersonaAttribute;
import android.content.pm.PersonaState;
import android.os.Looper;
import android.os.PersonaManager;
import android.preference.PreferenceManager;

import com.android.internal.widget.LockPatternUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ShadowPersonaContextImpl;

/** Device state and the app's requests, as the tests of every component set and read them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AgentTestBase {
	/**
	 * Extra names and actions the app reads. A saved watch entry is the address, a tab, then the
	 * name, as in WATCH + "\tGear".
	 */
	static final String INFO = "extra.paired_device_info";
	static final String WATCH = "AA:BB:CC:DD:EE:01";
	static final String OTHER_WATCH = "AA:BB:CC:DD:EE:02";
	static final String LOCK = "extra.lock_request";
	static final String START = "extra.trustagent_start_request";
	static final String STOP = "extra.trustagent_stop_request";
	static final String MANUAL_LOCK = "samsung.knox.trust.action.CONTAINER_MANUAL_LOCK_INTERNAL";

	/**
	 * JUnit builds a new instance for each test method, so each test gets fresh references to
	 * these objects.
	 */
	final Application app = RuntimeEnvironment.getApplication();
	final PersonaManager persona = ShadowPersonaContextImpl.getPersonaManager();
	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	final ComponentName agent = new ComponentName(app, KnoxTrustAgentService.class);

	/**
	 * The name, class and connection are set on the device's shadow. The device is returned so a
	 * test can later change its connection through shadowOf.
	 */
	BluetoothDevice device(String address, String name, int deviceClass, boolean connected) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
		shadowOf(device).setConnected(connected);
		return device;
	}

	/**
	 * Fixes the class at 0x704. The receiver tests contrast it with 0x20C, whose broadcasts are
	 * dropped.
	 */
	BluetoothDevice watch(String address, String name, boolean connected) {
		return device(address, name, 0x704, connected);
	}

	/**
	 * Replaces the whole bonded set, so a second call keeps only that call's devices.
	 */
	void bond(BluetoothDevice... devices) {
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(devices)));
	}

	/**
	 * commit writes at once, so code run right after sees the set. With no arguments it stores an
	 * empty set, not nothing.
	 */
	void save(String... entries) {
		prefs.edit().putStringSet("preference.express_authenticator", new HashSet<String>(Arrays.asList(entries))).commit();
	}

	/**
	 * A null result means the key was removed, not just emptied. Tests use this to see that
	 * turning off or removing the last watch deletes it.
	 */
	Set<String> saved() {
		return prefs.getStringSet("preference.express_authenticator", null);
	}

	/**
	 * Sets the grant flag and the trusted entry in one commit. Passing "" gives a grant with no
	 * trusted watch stored.
	 */
	void grant(String trustedWatch) {
		prefs.edit().putBoolean("preference.trust_agent_grant", true)
				.putString("preference.express_trust_device_info", trustedWatch).commit();
	}

	boolean granted() {
		return prefs.getBoolean("preference.trust_agent_grant", false);
	}

	/**
	 * Turns the quick access switch on for container 0, the id every other helper uses.
	 */
	void uiOn() {
		persona.setIsQuickAccessUIEnabled(0, true);
	}

	boolean notAvailable() {
		return persona.getStateManager(0).isAttribute(PersonaAttribute.QUICK_UNLOCK_NOT_AVAILABLE);
	}

	/**
	 * Replaces the enabled trust-agent list for user 0 with this app's agent alone.
	 */
	void enableAgent() {
		new LockPatternUtils(app).setEnabledTrustAgents(Collections.singleton(agent), 0);
	}

	boolean agentEnabled() {
		return new LockPatternUtils(app).getEnabledTrustAgents(0).contains(agent);
	}

	/** An admin sets KEYGUARD_DISABLE_TRUST_AGENTS. */
	void policyForbidsTrustAgents() {
		DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
		ComponentName admin = new ComponentName(app, "Admin");
		shadowOf(dpm).setActiveAdmin(admin);
		dpm.setKeyguardDisabledFeatures(admin, DevicePolicyManager.KEYGUARD_DISABLE_TRUST_AGENTS);
	}

	void broadcast(Intent intent) {
		// sendBroadcast only queues delivery. Idling the main looper runs the receivers before the
		// test asserts.
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	Intent nextService() {
		// Each call pops one intent and returns null once the queue is empty, which tests use to
		// assert that no further request was sent.
		return shadowOf(app).getNextStartedService();
	}

	/** The next service the app started is the agent, asked with extra = value. */
	Intent assertRequest(String extra, String value) {
		Intent request = nextService();
		assertEquals(agent, request.getComponent());
		assertTrue(request.hasExtra(extra));
		assertEquals(value, request.getStringExtra(extra));
		return request;
	}

	Intent request(String extra, String value) {
		return new Intent(app, KnoxTrustAgentService.class).putExtra(extra, value);
	}

	KnoxTrustAgentService createdService() {
		// Runs only onCreate, so the service is neither started nor bound.
		return Robolectric.buildService(KnoxTrustAgentService.class).create().get();
	}

	/** The agent after its start request, with the requests sent so far dropped. */
	KnoxTrustAgentService startedService() {
		KnoxTrustAgentService service = createdService();
		service.onStartCommand(request(START, ""), 0, 1);
		shadowOf(app).clearStartedServices();
		return service;
	}

	/** The locks and unlocks the user makes, ending with the container unlocked. */
	void unlockContainer() {
		// Each setState reports the old state, which is ACTIVE before any change, so observers see
		// ACTIVE to LOCKED, then LOCKED to ACTIVE.
		persona.setState(0, PersonaState.LOCKED);
		persona.setState(0, PersonaState.ACTIVE);
		// Drops the "lock" request that the LOCKED step triggers, so a test's next assertion sees
		// only what it caused.
		shadowOf(app).clearStartedServices();
	}
}
