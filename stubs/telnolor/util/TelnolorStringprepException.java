// Stand-in for the server's exception of a JID that fails its form check.
package telnolor.util;

public class TelnolorStringprepException extends Exception {

	public TelnolorStringprepException(String message) {
		super(message);
	}
}
