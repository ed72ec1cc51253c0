/*
 * Drives the activity the bonded-watch notification opens. It starts the container agent's
 * lock-type check for a result, and on RESULT_OK it opens the guide with the same device info and
 * finishes. The tests also cover the finishes with nothing started: on a cancelled check, with no
 * device info, or when policy forbids trust agents.
 */
package com.samsung.knox.knoxtrustagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class KnoxTrustAgentCheckLockTypeActivityTest extends AgentTestBase {
	private KnoxTrustAgentCheckLockTypeActivity open(Intent intent) {
		// setup runs create through resume, so the check activity is already started when this
		// returns.
		return Robolectric.buildActivity(KnoxTrustAgentCheckLockTypeActivity.class, intent).setup().get();
	}

	private Intent fromNotification() {
		return new Intent(app, KnoxTrustAgentCheckLockTypeActivity.class).putExtra(INFO, WATCH + "\tGear");
	}

	@Test
	public void okFromTheLockTypeCheckOpensTheGuideWithTheDeviceInfo() {
		KnoxTrustAgentCheckLockTypeActivity activity = open(fromNotification());
		ShadowActivity shadow = shadowOf(activity);
		// The check runs in another package, so the test only matches its class name and hands the
		// result back itself.
		Intent check = shadow.getNextStartedActivityForResult().intent;
		assertEquals("com.sec.knox.containeragent2.ui.settings.KnoxSettingCheckLockTypeActivity", check.getComponent().getClassName());
		shadow.receiveResult(check, Activity.RESULT_OK, null);
		Intent guide = shadow.getNextStartedActivity();
		assertEquals(KnoxTrustAgentGuideActivity.class.getName(), guide.getComponent().getClassName());
		assertEquals(WATCH + "\tGear", guide.getStringExtra(INFO));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void otherResultNoDeviceInfoOrPolicyOffOnlyFinish() {
		KnoxTrustAgentCheckLockTypeActivity cancelled = open(fromNotification());
		ShadowActivity shadow = shadowOf(cancelled);
		Intent check = shadow.getNextStartedActivityForResult().intent;
		// Clears the queue so the assertNull below sees only what follows the cancel.
		shadowOf(app).clearNextStartedActivities();
		shadow.receiveResult(check, Activity.RESULT_CANCELED, null);
		assertNull(shadow.getNextStartedActivity());
		assertTrue(cancelled.isFinishing());

		KnoxTrustAgentCheckLockTypeActivity noInfo = open(new Intent(app, KnoxTrustAgentCheckLockTypeActivity.class));
		assertNull(shadowOf(noInfo).getNextStartedActivityForResult());
		assertTrue(noInfo.isFinishing());

		// The policy is set after the first two screens, so it affects only the third.
		policyForbidsTrustAgents();
		KnoxTrustAgentCheckLockTypeActivity forbidden = open(fromNotification());
		assertNull(shadowOf(forbidden).getNextStartedActivityForResult());
		assertTrue(forbidden.isFinishing());
	}
}
