/*
 * Stand-in registration of the container framework with the Android host (Robolectric), which
 * serves no "persona" service: every context (the application's, an activity's, the service's,
 * a receiver's) answers getSystemService("persona") with one PersonaManager, new for each test.
 */
package stubs;

import android.app.Application;
import android.os.PersonaManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowPersonaContextImpl extends ShadowContextImpl {
	private static Application owner;
	private static PersonaManager personaManager;

	@Implementation
	@Override
	protected Object getSystemService(String name) {
		if ("persona".equals(name)) {
			return getPersonaManager();
		}
		return super.getSystemService(name);
	}

	/** Each test has its own application, and so its own PersonaManager. */
	public static synchronized PersonaManager getPersonaManager() {
		if (owner != RuntimeEnvironment.getApplication()) {
			owner = RuntimeEnvironment.getApplication();
			personaManager = new PersonaManager();
		}
		return personaManager;
	}
}
