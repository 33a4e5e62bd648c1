// Stand-in for the base component's stored node data.
package telnolor.pubsub.repository;

import java.util.Date;

import telnolor.pubsub.AbstractNodeConfig;
import telnolor.xmpp.BareJID;

public interface INodeMeta {

	long getNodeId();

	AbstractNodeConfig getNodeConfig();

	BareJID getCreator();

	Date getCreationTime();
}
