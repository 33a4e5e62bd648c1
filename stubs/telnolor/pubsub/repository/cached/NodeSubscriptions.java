// Stand-in for the base component's cached subscriptions of a node, a copy of the stored ones.
package telnolor.pubsub.repository.cached;

import java.util.logging.Logger;

public class NodeSubscriptions extends telnolor.pubsub.repository.NodeSubscriptions {

	protected static final Logger log = Logger.getLogger(NodeSubscriptions.class.getCanonicalName());

	public NodeSubscriptions(telnolor.pubsub.repository.NodeSubscriptions nodeSubscriptions) {
		super(nodeSubscriptions);
	}
}
