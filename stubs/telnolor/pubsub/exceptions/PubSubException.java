// Stand-in for the base component's exception of a failed pubsub request.
package telnolor.pubsub.exceptions;

import telnolor.component2.exceptions.ComponentException;
import telnolor.xmpp.Authorization;

public class PubSubException extends ComponentException {

	public PubSubException(Authorization errorCondition) {
		super(errorCondition, null);
	}
}
