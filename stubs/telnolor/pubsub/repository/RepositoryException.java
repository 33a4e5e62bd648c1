// Stand-in for the base component's exception of a failed store operation.
package telnolor.pubsub.repository;

import telnolor.pubsub.exceptions.PubSubException;
import telnolor.xmpp.Authorization;

public class RepositoryException extends PubSubException {

	public RepositoryException() {
		super(Authorization.INTERNAL_SERVER_ERROR);
	}
}
