// Stand-in for the base component's subscription of one user (bare JID) to a node.
package telnolor.pubsub.repository.stateless;

import telnolor.xmpp.BareJID;

public class UsersSubscription {

	private final BareJID jid;
	private final String subscription;

	public UsersSubscription(BareJID jid, String subscription) {
		this.jid = jid;
		this.subscription = subscription;
	}

	public BareJID getJid() {
		return jid;
	}

	@Override
	public String toString() {
		return jid + ":" + subscription;
	}
}
