/*
 * Stand-in for the container framework's PersonaInfo: the facts about one container that the
 * app reads.
 */
package android.content.pm;

public class PersonaInfo {
	/** Sensitive data protection is on for the container. */
	public boolean sdpEnabled;
	/** The container's sensitive data protection is the minor form. */
	public boolean isSdpMinor;
}
