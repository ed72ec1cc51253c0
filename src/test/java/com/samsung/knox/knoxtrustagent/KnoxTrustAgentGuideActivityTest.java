/*
 * Checks the guide screen: the note it builds from the stored keyguard password quality, the add
 * button that opens the settings screen with or without device info, the main launch that skips to
 * settings, and the up button. ShadowLockSettings supplies the quality for user 0. UserManager's
 * name for user 0 decides which container settings screen up opens.
 */
package com.samsung.knox.knoxtrustagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.UserManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.ShadowLockSettings;

public class KnoxTrustAgentGuideActivityTest extends AgentTestBase {
	private KnoxTrustAgentGuideActivity open(Intent intent) {
		return Robolectric.buildActivity(KnoxTrustAgentGuideActivity.class, intent).setup().get();
	}

	private Intent guide() {
		return new Intent(app, KnoxTrustAgentGuideActivity.class);
	}

	private String note(KnoxTrustAgentGuideActivity activity) {
		return ((TextView) activity.findViewById(R.id.info_note_details)).getText().toString();
	}

	private Intent nextSettings(Activity activity) {
		// The next started activity must be the settings screen. The intent is returned so tests
		// can check its extras.
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(KnoxTrustAgentSettingActivity.class.getName(), settings.getComponent().getClassName());
		return settings;
	}

	@Test
	public void showsTheNoteAndAddHandsTheDeviceInfoOnOnce() {
		// Numeric quality gives the literal "PIN". The note is formatted with 2 and that word.
		ShadowLockSettings.setKeyguardStoredPasswordQuality(0, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
		KnoxTrustAgentGuideActivity activity = open(guide().putExtra(INFO, WATCH + "\tGear"));
		assertEquals(app.getString(R.string.info_note_details, 2, "PIN"), note(activity));

		View add = activity.findViewById(R.id.addDeviceGuide);
		add.performClick();
		assertEquals(WATCH + "\tGear", nextSettings(activity).getStringExtra(INFO));
		// A second press, through an Enter key-up, opens settings again but without the extra, so
		// the device info is handed on once only.
		add.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertFalse(nextSettings(activity).hasExtra(INFO));
	}

	@Test
	public void noteNamesTheStoredUnlockMethod() {
		// The four qualities map in order to the four method words. 397312 maps to fingerprint,
		// and the last quality maps to an empty word.
		int[] qualities = { DevicePolicyManager.PASSWORD_QUALITY_SOMETHING, DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC,
				397312, DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK };
		String[] methods = { app.getString(R.string.pattern), app.getString(R.string.password),
				app.getString(R.string.fingerprint), "" };
		for (int i = 0; i < qualities.length; i++) {
			// The quality is set before each open because the note is read from the newly opened
			// screen.
			ShadowLockSettings.setKeyguardStoredPasswordQuality(0, qualities[i]);
			assertEquals(app.getString(R.string.info_note_details, 2, methods[i]), note(open(guide())));
		}
	}

	@Test
	public void mainLaunchWithRegisteredWatchesGoesToSettings() {
		// With a saved entry, a MAIN launch goes straight to settings. nextSettings does the
		// assertion.
		save(WATCH + "\tGear");
		nextSettings(open(new Intent(Intent.ACTION_MAIN)));
	}

	@Test
	public void upOpensTheContainerSettingsFromEitherScreen() {
		// User 0 named "KNOX" leads to KnoxSettingsActivity.
		shadowOf(app.getSystemService(UserManager.class)).addUser(0, "KNOX", 0);
		KnoxTrustAgentGuideActivity guide = open(guide());
		shadowOf(guide).clickMenuItem(android.R.id.home);
		assertEquals("com.sec.knox.containeragent2.ui.settings.KnoxSettingsActivity",
				shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());

		// User 0 is re-added as "Work", and the settings screen's up then opens
		// KnoxSettingsActivity2, so the name picks the target.
		shadowOf(app.getSystemService(UserManager.class)).addUser(0, "Work", 0);
		KnoxTrustAgentSettingActivity settings = Robolectric.buildActivity(KnoxTrustAgentSettingActivity.class).setup().get();
		shadowOf(settings).clickMenuItem(android.R.id.home);
		assertEquals("com.sec.knox.containeragent2.ui.settings.KnoxSettingsActivity2",
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void relaunchFromHistoryOrEmptyDeviceInfoHandsNothingOn() {
		// Launched from history, the screen ignores the device info it carries.
		KnoxTrustAgentGuideActivity fromHistory = open(guide().putExtra(INFO, WATCH + "\tGear")
				.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
		fromHistory.findViewById(R.id.addDeviceGuide).performClick();
		assertFalse(nextSettings(fromHistory).hasExtra(INFO));

		// An empty device info is treated as none.
		KnoxTrustAgentGuideActivity empty = open(guide().putExtra(INFO, ""));
		empty.findViewById(R.id.addDeviceGuide).performClick();
		assertFalse(nextSettings(empty).hasExtra(INFO));
	}
}
