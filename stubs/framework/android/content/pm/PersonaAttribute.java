/*
 * Stand-in for the container framework's PersonaAttribute: the marks a container can carry.
 */
package android.content.pm;

public enum PersonaAttribute {
	QUICK_UNLOCK_NOT_AVAILABLE
}
