// Stand-in for the base component's subscriptions of a node, by subscriber.
package telnolor.pubsub.repository;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import telnolor.pubsub.repository.stateless.UsersSubscription;
import telnolor.xmpp.BareJID;

public class NodeSubscriptions {

	protected final Map<BareJID, UsersSubscription> subscriptions = Collections.synchronizedMap(new LinkedHashMap<>());

	public NodeSubscriptions() {
	}

	public NodeSubscriptions(NodeSubscriptions nodeSubscriptions) {
		subscriptions.putAll(nodeSubscriptions.subscriptions);
	}

	public void addSubscription(BareJID jid, String subscription) {
		subscriptions.put(jid, new UsersSubscription(jid, subscription));
	}

	public void removeSubscription(BareJID jid) {
		subscriptions.remove(jid);
	}

	public boolean isSubscribed(BareJID jid) {
		return subscriptions.containsKey(jid);
	}

	/**
	 * Every subscriber that a published item goes to.
	 */
	public UsersSubscription[] getSubscriptionsForPublish() {
		return subscriptions.values().toArray(new UsersSubscription[0]);
	}

	@Override
	public String toString() {
		return subscriptions.values().toString();
	}
}
