/*
 * Exercises the agent service directly: onStartCommand with start, stop and lock requests, the
 * trust callbacks, and its reactions to container changes reported through PersonaManager. A
 * SystemSide callback, installed through onBind, records in order what the agent tells the system,
 * so tests compare exact call sequences. Preferences and the container attribute show the rest.
 * startedService and unlockContainer prepare the state-change tests, whose requests are read back
 * as started-service intents.
 */
package com.samsung.knox.knoxtrustagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PersonaAttribute;
import android.content.pm.PersonaState;
import android.os.RemoteException;
import android.service.trust.ITrustAgentService;
import android.service.trust.ITrustAgentServiceCallback;
import android.service.trust.TrustAgentService;

import com.android.internal.infra.AndroidFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class KnoxTrustAgentServiceTest extends AgentTestBase {
	private String trustedWatch() {
		return prefs.getString("preference.express_trust_device_info", null);
	}

	private void armAgent() {
		// Restores the on state that each round of the policy test tears down: switch on, one
		// saved watch, agent enabled.
		uiOn();
		save(WATCH + "\tGear");
		enableAgent();
	}

	/** The system's side of the trust agent binding: what the agent tells it. */
	private static class SystemSide extends ITrustAgentServiceCallback.Default {
		/**
		 * Each entry holds the call and its argument, such as "grant 7200000", so one list
		 * comparison checks both order and duration.
		 */
		final List<String> calls = new ArrayList<String>();

		@Override
		public void grantTrust(CharSequence message, long durationMs, int flags, AndroidFuture result) {
			// Only the duration is recorded. The message, flags and result future are ignored.
			calls.add("grant " + durationMs);
		}

		@Override
		public void revokeTrust() {
			calls.add("revoke");
		}

		@Override
		public void setManagingTrust(boolean managingTrust) {
			calls.add("managing " + managingTrust);
		}
	}

	private SystemSide bind(KnoxTrustAgentService service) throws RemoteException {
		SystemSide system = new SystemSide();
		ITrustAgentService.Stub.asInterface(service.onBind(new Intent(TrustAgentService.SERVICE_INTERFACE))).setCallback(system);
		return system;
	}

	@Test
	public void startRequestEnablesTheAgentAndStopRequestUndoesIt() throws Exception {
		// The attribute is set first so the start request is seen to clear it.
		persona.getStateManager(0).setAttribute(PersonaAttribute.QUICK_UNLOCK_NOT_AVAILABLE, true);
		KnoxTrustAgentService service = createdService();
		// Binding before the start request lets the callback record the "managing true" that start
		// sends.
		SystemSide system = bind(service);
		service.onStartCommand(request(START, ""), 0, 1);
		assertEquals(Arrays.asList("managing true"), system.calls);
		assertTrue(agentEnabled());
		assertFalse(notAvailable());

		grant(WATCH + "\tGear");
		persona.getStateManager(0).setAttribute(PersonaAttribute.QUICK_UNLOCK_NOT_AVAILABLE, true);
		assertEquals(Service.START_NOT_STICKY, service.onStartCommand(request(STOP, ""), 0, 2));
		// The agent revokes before it stops managing trust, and returns START_NOT_STICKY after
		// stopping itself.
		assertEquals(Arrays.asList("managing true", "revoke", "managing false"), system.calls);
		assertFalse(granted());
		assertFalse(agentEnabled());
		assertFalse(notAvailable());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void lockRequestGrantsTwoHoursForAConnectedSavedWatchAndRevokesWithoutOne() throws Exception {
		uiOn();
		save(WATCH + "\tGear");
		// Connected and saved: the case that earns a grant.
		BluetoothDevice watch = watch(WATCH, "Gear", true);
		KnoxTrustAgentService service = startedService();
		SystemSide system = bind(service);

		service.onStartCommand(request(LOCK, "lock"), 0, 2);
		// 7200000 ms is 2 × 60 × 60 × 1000, the two hours in the test name.
		assertEquals(Arrays.asList("managing true", "grant 7200000"), system.calls);
		assertTrue(granted());
		assertEquals(WATCH + "\tGear", trustedWatch());
		// The default is true, so this passes only if false was actually stored.
		assertFalse(prefs.getBoolean("preference.trust_agent_grant_reset", true));

		// The same saved watch disconnects, so the next lock finds no connected saved watch and
		// revokes.
		shadowOf(watch).setConnected(false);
		service.onStartCommand(request(LOCK, "lock"), 0, 3);
		assertEquals(Arrays.asList("managing true", "grant 7200000", "revoke"), system.calls);
		assertFalse(granted());
	}

	@Test
	public void revokeRequestRevokesAndClearsTheTrustedWatch() {
		grant(WATCH + "\tGear");
		// Revoke works on a service that was neither started nor bound.
		createdService().onStartCommand(request(LOCK, "revoke"), 0, 1);
		assertFalse(granted());
		// The trusted entry becomes "", not null, so the key stays present.
		assertEquals("", trustedWatch());
	}

	@Test
	public void containerLockAsksForTrustAndAdminLockForItsRevocation() {
		uiOn();
		startedService();
		unlockContainer();
		// unlockContainer's lock and unlock leave the reset flag set.
		assertTrue(prefs.getBoolean("preference.trust_agent_grant_reset", false));
		persona.setState(0, PersonaState.LOCKED);
		assertRequest(LOCK, "lock");
		// LOCKED to ADMIN_LOCKED asks for a revoke instead of trust.
		persona.setState(0, PersonaState.ADMIN_LOCKED);
		assertRequest(LOCK, "revoke");
	}

	@Test
	public void otherContainersAreIgnoredAndTheManualLockMarkLastsOneChange() {
		uiOn();
		startedService();
		unlockContainer();
		// Container 5's change produces no request.
		persona.setState(5, PersonaState.LOCKED);
		assertNull(nextService());

		broadcast(new Intent(MANUAL_LOCK).putExtra("personaId", 0));
		// Drops the revoke that the manual-lock broadcast sends, so only the lock's own effect is
		// checked.
		shadowOf(app).clearStartedServices();
		persona.setState(0, PersonaState.LOCKED);
		assertNull(nextService());
		// The mark was used up by the previous lock, so a fresh ACTIVE to LOCKED asks for trust
		// again.
		persona.setState(0, PersonaState.ACTIVE);
		persona.setState(0, PersonaState.LOCKED);
		assertRequest(LOCK, "lock");
	}

	@Test
	public void trustTimeoutClearsTheGrantAndMarksQuickUnlockNotAvailable() {
		uiOn();
		KnoxTrustAgentService service = startedService();
		grant(WATCH + "\tGear");
		service.onTrustTimeout();
		assertFalse(granted());
		assertTrue(notAvailable());
	}

	@Test
	public void systemDroppingTrustLeadsToTheRevokeRequest() {
		KnoxTrustAgentService service = createdService();
		grant(WATCH + "\tGear");
		// Losing trust does not revoke in place. The service sends a revoke request to itself, and
		// the test feeds that intent back into onStartCommand to finish it.
		service.onTrustChanged(false, false, 0, 0, Collections.<String>emptyList());
		service.onStartCommand(assertRequest(LOCK, "revoke"), 0, 1);
		assertFalse(granted());
	}

	@Test
	public void policyAgainstTrustAgentsTurnsTheAgentOffFromEachCallback() {
		// The policy is set first, so every round below runs with trust agents forbidden.
		policyForbidsTrustAgents();
		armAgent();
		KnoxTrustAgentService service = startedService();
		// Round one: the trust-managed callback turns everything off and the service stops itself.
		service.onTrustManagedChanged(true, 0);
		assertFalse(persona.getIsQuickAccessUIEnabled());
		assertNull(saved());
		assertFalse(agentEnabled());
		assertTrue(shadowOf(service).isStoppedBySelf());

		armAgent();
		// Round two: a container launch turns things off and asks the service to stop.
		persona.launchPersona(0);
		assertFalse(persona.getIsQuickAccessUIEnabled());
		assertNull(saved());
		assertRequest(STOP, "");

		armAgent();
		ActivityController<KnoxTrustAgentSettingActivity> screen = Robolectric.buildActivity(KnoxTrustAgentSettingActivity.class).setup();
		shadowOf(app).clearStartedServices();
		// Round three: closing the settings screen does the same.
		screen.pause().stop().destroy();
		assertFalse(persona.getIsQuickAccessUIEnabled());
		assertRequest(STOP, "");
	}
}
