/*
 * Stand-in for the container framework's PersonaState: the states a container moves through.
 */
package android.content.pm;

public enum PersonaState {
	ACTIVE, LOCKED, ADMIN_LOCKED, SUPER_LOCKED, LICENSE_LOCKED
}
