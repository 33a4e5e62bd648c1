/*
 * Clustering strategy used by the clustered pub-sub component: it chooses which cluster nodes
 * handle each packet, tracks nodes joining and leaving, and can veto outgoing packets and error
 * replies. The component instantiates it reflectively and then calls setProperties, setConfig,
 * setPubSubComponentClustered and, when a controller is known, setClusterController.
 */
package telnolor.pubsub.cluster;

import java.util.List;
import java.util.Map;

import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.component2.exceptions.ComponentException;
import telnolor.pubsub.AbstractNodeConfig;
import telnolor.pubsub.PubSubConfig;
import telnolor.pubsub.exceptions.PubSubException;
import telnolor.pubsub.repository.cached.NodeSubscriptions;
import telnolor.server.Packet;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;

public interface StrategyIfc {

	/**
	 * Returning true makes the component drop the outgoing packet instead of queuing it.
	 */
	boolean filterOutPacket(Packet packet);

	/**
	 * The component processes the packet locally when the list contains getLocalNodeJid() and
	 * forwards it to every other listed node.
	 */
	List<JID> getNodesForPacket(Packet packet) throws PubSubException;
	
	List<JID> getNodesConnected();

	List<JID> getNodesConnectedWithLocal();

	JID getLocalNodeJid();

	boolean isLocalNode(BareJID jid, String nodeName);

	boolean isOnlineLocally(final JID jid);

	void nodeAddedToRootCollection(BareJID serviceJid, String nodeName);

	void nodeConfigurationChanged(BareJID serviceJid, String nodeName);

	void nodeConnected(JID nodeJid);

	void nodeDisconnected(JID nodeJid);

	void nodeRemovedFromRootCollection(BareJID serviceJid, String nodeName);

	void packetProcessed();

	void setClusterController(ClusterControllerIfc cl_controller);

	void setConfig(PubSubConfig config);

	void setProperties(Map<String, Object> props);

	void setPubSubComponentClustered(PubSubComponentClusteredIfc component);

	/**
	 * Returning false suppresses the error reply the component would otherwise send.
	 */
	boolean sendException(Packet packet, ComponentException e);

	/**
	 * Used by clustering strategy to wrap node configuration with custom proxy.
	 */
	AbstractNodeConfig wrapNodeConfig(BareJID serviceJid, String nodeName, AbstractNodeConfig config);

	/**
	 * Used by clustering strategy to wrap node subscriptions with custom proxy.
	 */
	NodeSubscriptions wrapNodeSubscriptions(final telnolor.pubsub.repository.NodeSubscriptions nodeSubscription);
	
	void userRemoved(BareJID user);
}
