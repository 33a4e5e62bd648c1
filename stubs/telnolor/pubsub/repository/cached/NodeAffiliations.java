// Stand-in for the base component's cached affiliations of a node: affiliation by bare JID.
package telnolor.pubsub.repository.cached;

import java.util.HashMap;
import java.util.Map;

import telnolor.xmpp.BareJID;

public class NodeAffiliations extends HashMap<BareJID, String> {

	public NodeAffiliations(Map<BareJID, String> affiliations) {
		super(affiliations);
	}
}
