/*
 * Stand-in for the container framework's ISystemPersonaObserver: the callbacks that the
 * framework makes on a registered observer, and the Stub that an observer extends.
 */
package android.content.pm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface ISystemPersonaObserver extends IInterface {
	void onKnoxContainerLaunch(int personaId);

	void onStateChange(int personaId, PersonaState oldState, PersonaState newState);

	void onRemovePersona(int personaId);

	void onPersonaActive(int personaId);

	void onResetPersona(int personaId);

	abstract class Stub extends Binder implements ISystemPersonaObserver {
		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
