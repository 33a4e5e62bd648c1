// Stand-in for the base component's cached node.
package telnolor.pubsub.repository.cached;

import java.util.Date;

import telnolor.pubsub.AbstractNodeConfig;
import telnolor.xmpp.BareJID;

public class Node {

	private final long nodeId;
	private final BareJID serviceJid;
	private final NodeAffiliations nodeAffiliations;
	private final NodeSubscriptions nodeSubscriptions;
	private final BareJID creator;
	private final Date creationTime;
	private AbstractNodeConfig nodeConfig;

	public Node(long nodeId, BareJID serviceJid, AbstractNodeConfig nodeConfig, NodeAffiliations nodeAffiliations,
				NodeSubscriptions nodeSubscriptions, BareJID creator, Date creationTime) {
		this.nodeId = nodeId;
		this.serviceJid = serviceJid;
		this.nodeConfig = nodeConfig;
		this.nodeAffiliations = nodeAffiliations;
		this.nodeSubscriptions = nodeSubscriptions;
		this.creator = creator;
		this.creationTime = creationTime;
	}

	public long getNodeId() {
		return nodeId;
	}

	public BareJID getServiceJid() {
		return serviceJid;
	}

	public AbstractNodeConfig getNodeConfig() {
		return nodeConfig;
	}

	public void setNodeConfig(AbstractNodeConfig nodeConfig) {
		this.nodeConfig = nodeConfig;
	}

	public NodeSubscriptions getNodeSubscriptions() {
		return nodeSubscriptions;
	}

	@Override
	public String toString() {
		return serviceJid + " #" + nodeId + " by " + creator + " at " + creationTime + " " + nodeConfig + " "
				+ nodeAffiliations;
	}
}
