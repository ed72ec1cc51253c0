/*
 * Stand-in for the device policy service's per-user keyguard answer: Robolectric shadows only
 * getKeyguardDisabledFeatures(admin), so the form with a user id answers what a run set with
 * setKeyguardDisabledFeatures instead of 0.
 */
package stubs;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

@Implements(DevicePolicyManager.class)
public class ShadowKeyguardPolicy extends ShadowDevicePolicyManager {
	@Implementation
	protected int getKeyguardDisabledFeatures(ComponentName admin, int userHandle) {
		return getKeyguardDisabledFeatures(admin);
	}
}
