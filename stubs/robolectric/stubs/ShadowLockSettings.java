/*
 * Stand-in for the system's lock settings service, which Robolectric does not serve: the stored
 * password quality and the enabled trust agents per user that LockPatternUtils reads and writes,
 * kept in memory and new for each test.
 */
package stubs;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import com.android.internal.widget.LockPatternUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = LockPatternUtils.class, isInAndroidSdk = false)
public class ShadowLockSettings {
	private static Application owner;
	private static Map<Integer, Integer> passwordQuality;
	private static Map<Integer, List<ComponentName>> enabledTrustAgents;

	private static synchronized void forThisTest() {
		if (owner != RuntimeEnvironment.getApplication()) {
			owner = RuntimeEnvironment.getApplication();
			passwordQuality = new HashMap<Integer, Integer>();
			enabledTrustAgents = new HashMap<Integer, List<ComponentName>>();
		}
	}

	/** What the user set up to unlock with, as the system stores it. */
	public static void setKeyguardStoredPasswordQuality(int userId, int quality) {
		forThisTest();
		passwordQuality.put(userId, quality);
	}

	@Implementation
	protected int getKeyguardStoredPasswordQuality(int userId) {
		forThisTest();
		Integer quality = passwordQuality.get(userId);
		return quality == null ? DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED : quality;
	}

	@Implementation
	protected List<ComponentName> getEnabledTrustAgents(int userId) {
		forThisTest();
		List<ComponentName> agents = enabledTrustAgents.get(userId);
		return agents == null ? new ArrayList<ComponentName>() : new ArrayList<ComponentName>(agents);
	}

	@Implementation
	protected void setEnabledTrustAgents(Collection<ComponentName> agents, int userId) {
		forThisTest();
		enabledTrustAgents.put(userId, new ArrayList<ComponentName>(agents));
	}
}
