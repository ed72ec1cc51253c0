/*
 * Stand-in for the container framework's PersonaManager, the "persona" system service that the
 * device provides and that no registry serves. It keeps in memory what the framework keeps: the
 * quick access switch per container, each container's info, state and attributes, and the
 * registered observers, which it tells of every state change and launch, as the framework does.
 */
package android.os;

import android.content.pm.ISystemPersonaObserver;
import android.content.pm.PersonaAttribute;
import android.content.pm.PersonaInfo;
import android.content.pm.PersonaState;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PersonaManager {
	private final Map<Integer, Boolean> quickAccessUIEnabled = new HashMap<Integer, Boolean>();
	private final Map<Integer, PersonaInfo> personaInfos = new HashMap<Integer, PersonaInfo>();
	private final Map<Integer, PersonaState> states = new HashMap<Integer, PersonaState>();
	private final Map<Integer, StateManager> stateManagers = new HashMap<Integer, StateManager>();
	private final List<ISystemPersonaObserver> observers = new ArrayList<ISystemPersonaObserver>();

	/** The service lives in the calling process's container, so that container exists. */
	public PersonaManager() {
		personaInfos.put(UserHandle.myUserId(), new PersonaInfo());
	}

	/** The switch of the calling container. */
	public boolean getIsQuickAccessUIEnabled() {
		Boolean enabled = quickAccessUIEnabled.get(UserHandle.myUserId());
		return enabled != null && enabled;
	}

	public void setIsQuickAccessUIEnabled(int userId, boolean enabled) {
		quickAccessUIEnabled.put(userId, enabled);
	}

	/** Null for a container that does not exist. */
	public PersonaInfo getPersonaInfo(int personaId) {
		return personaInfos.get(personaId);
	}

	public StateManager getStateManager(int personaId) {
		StateManager stateManager = stateManagers.get(personaId);
		if (stateManager == null) {
			stateManager = new StateManager();
			stateManagers.put(personaId, stateManager);
		}
		return stateManager;
	}

	/** An observer already registered is kept once, as a binder callback list does. */
	public void registerSystemPersonaObserver(ISystemPersonaObserver observer) {
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	/** Moves a container (ACTIVE until first changed) to a new state and tells every observer. */
	public void setState(int personaId, PersonaState newState) {
		PersonaState oldState = states.containsKey(personaId) ? states.get(personaId) : PersonaState.ACTIVE;
		states.put(personaId, newState);
		for (ISystemPersonaObserver observer : observers) {
			observer.onStateChange(personaId, oldState, newState);
		}
	}

	/** Launches a container: every observer is told. */
	public void launchPersona(int personaId) {
		for (ISystemPersonaObserver observer : observers) {
			observer.onKnoxContainerLaunch(personaId);
		}
	}

	/** The attributes of one container. */
	public static class StateManager {
		private final Set<PersonaAttribute> attributes = EnumSet.noneOf(PersonaAttribute.class);

		public boolean isAttribute(PersonaAttribute attribute) {
			return attributes.contains(attribute);
		}

		public void setAttribute(PersonaAttribute attribute, boolean enabled) {
			if (enabled) {
				attributes.add(attribute);
			} else {
				attributes.remove(attribute);
			}
		}
	}
}
