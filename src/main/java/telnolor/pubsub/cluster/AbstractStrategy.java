/*
 * Base class for cluster strategies. It holds the cluster controller, the config, the clustered
 * component and the local node JID, all set through setter calls. It gives default empty or
 * pass-through behaviour for node events, exception sending and config and subscription wrapping.
 * Node lookup maps a hash code onto the sorted list of connected nodes, local node included, so
 * callers holding the same list and hash pick the same node. setPubSubComponentClustered must run
 * before any node lookup, since it sets both the component and the local JID.
 */
package telnolor.pubsub.cluster;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.component2.exceptions.ComponentException;
import telnolor.pubsub.AbstractNodeConfig;
import telnolor.pubsub.PubSubConfig;
import telnolor.pubsub.repository.cached.NodeSubscriptions;
import telnolor.server.Packet;
import telnolor.xml.Element;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;

public abstract class AbstractStrategy implements StrategyIfc {

	private static final Logger log = Logger.getLogger(AbstractStrategy.class.getCanonicalName());


	protected static final String NODE_ATTR = "node";
	protected static final String NODE_CONFIG_REFRESH_CMD = "node-config-refresh-pubsub-cmd";
	protected static final String[] PUBSUB_PATH = new String[]{"iq", "pubsub"};
	/**
	 * Names of pubsub child elements that isNodeConfigure treats as node-configuration operations.
	 */
	protected final Set<String> nodeConfigureElemNames = new HashSet<String>();
	/**
	 * Gives fallback userId values when no node name is supplied; atomic increments give
	 * concurrent callers distinct values, starting at 1.
	 */
	private final AtomicInteger nodeIdCounter = new AtomicInteger();
	/**
	 * Per-thread queue of elements; each thread gets its own empty ArrayDeque on first access.
	 */
	protected final ThreadLocal<ArrayDeque<Element>> nodesModifications = ThreadLocal.withInitial(() -> new ArrayDeque<Element>());
	protected ClusterControllerIfc cl_controller;
	protected PubSubConfig config;
	protected JID localNodeJid;
	protected PubSubComponentClusteredIfc pubSubComponent;

	protected AbstractStrategy() {
		nodeConfigureElemNames.add("create");
		nodeConfigureElemNames.add("configure");
		nodeConfigureElemNames.add("default");
		nodeConfigureElemNames.add("delete");
	}

	@Override
	public List<JID> getNodesConnected() {
		return pubSubComponent.getNodesConnected();
	}

	@Override
	public List<JID> getNodesConnectedWithLocal() {
		List<JID> nodes = pubSubComponent.getNodesConnectedWithLocal();
		// Sorting in place gives the same order for the same set of JIDs, which getNodeForHashCode
		// relies on; the component must return a mutable list.
		sortJids(nodes);
		return nodes;
	}

	@Override
	public JID getLocalNodeJid() {
		return this.localNodeJid;
	}

	protected JID getNodeForHashCode(int hashCode) {
		List<JID> connectedNodes = getNodesConnectedWithLocal();
		// The remainder is taken before abs, so negative hashes stay in range: hash -7 with 3
		// nodes gives -7 % 3 = -1, abs 1, the second node. An empty list makes the modulo throw
		// ArithmeticException.
		return connectedNodes.get(Math.abs(hashCode % connectedNodes.size()));
	}

	public JID getNodeForServiceJid(JID serviceJid) {
		return getNodeForHashCode(serviceJid.hashCode());
	}

	@Override
	public void nodeConnected(JID nodeJid) {
	}

	@Override
	public void nodeDisconnected(JID nodeJid) {
	}

	@Override
	public void setClusterController(ClusterControllerIfc cl_controller) {
		this.cl_controller = cl_controller;
	}

	@Override
	public void setConfig(PubSubConfig config) {
		this.config = config;
	}

	protected void setLocalNodeJid(JID localNodeJid) {
		this.localNodeJid = localNodeJid;
	}

	@Override
	public void setPubSubComponentClustered(PubSubComponentClusteredIfc pubSubComponent) {
		this.pubSubComponent = pubSubComponent;
		// The local JID uses the component name as the local part and the default host's domain,
		// with no resource.
		setLocalNodeJid(JID.jidInstanceNS(pubSubComponent.getName(), pubSubComponent.getDefHostName().getDomain(), null));
	}

	@Override
	public void packetProcessed() {
	}

	@Override
	public boolean sendException(final Packet originalPacket, ComponentException ex) {
		// let default exception sending
		return true;
	}

	@Override
	public AbstractNodeConfig wrapNodeConfig(final BareJID serviceJid, final String nodeName, final AbstractNodeConfig config) {
		if (log.isLoggable(Level.FINEST)) {
			log.log(Level.FINEST, "Not wrapping nodeConfig");
		}
		return config;
	}

	@Override
	public NodeSubscriptions wrapNodeSubscriptions(final telnolor.pubsub.repository.NodeSubscriptions nodeSubscriptions) {
		return new NodeSubscriptions(nodeSubscriptions);
	}


	private void sortJids(List<JID> jids) {
		// Copying out to an array, sorting it and refilling the list keeps the caller's list
		// object; Arrays.sort uses JID's natural ordering.
		JID[] sorted = jids.toArray(new JID[jids.size()]);
		Arrays.sort(sorted);
		jids.clear();
		jids.addAll(Arrays.asList(sorted));
	}

	protected Map<String, String> prepareCommandData(final BareJID serviceJid, final String nodeName) {
		final Map<String, String> data = new HashMap<String, String>();
		if (serviceJid != null) {
			data.put("service-jid", serviceJid.toString());
		}
		if (nodeName != null) {
			data.put(NODE_ATTR, nodeName);
			data.put("userId", nodeName);
		} else {
			// Without a node name, no "node" entry is added and userId comes from the counter,
			// e.g. "1" on the first such call, then "2".
			data.put("userId", String.valueOf(this.nodeIdCounter.incrementAndGet()));
		}
		return data;
	}

	protected boolean isNodeConfigure(final Element pubsubElem) {
		// Matches on the element's name only, whatever its namespace.
		return this.nodeConfigureElemNames.contains(pubsubElem.getName());
	}

}
