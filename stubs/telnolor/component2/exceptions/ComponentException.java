// Stand-in for the server's exception that becomes an XMPP error reply.
package telnolor.component2.exceptions;

import telnolor.xmpp.Authorization;

public class ComponentException extends Exception {

	private final Authorization errorCondition;
	private final String text;

	public ComponentException(Authorization errorCondition, String text) {
		super(errorCondition.getCondition() + (text == null ? "" : ": " + text));
		this.errorCondition = errorCondition;
		this.text = text;
	}

	public Authorization getErrorCondition() {
		return errorCondition;
	}

	public String getText() {
		return text;
	}
}
