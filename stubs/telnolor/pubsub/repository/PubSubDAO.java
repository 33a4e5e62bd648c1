// Stand-in for the pubsub database that all cluster nodes share: an in-memory store, one per name, that hands out copies.
package telnolor.pubsub.repository;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import telnolor.pubsub.AbstractNodeConfig;
import telnolor.xml.Element;
import telnolor.xmpp.BareJID;

public class PubSubDAO {

	private static final Map<String, PubSubDAO> stores = new ConcurrentHashMap<>();

	private final AtomicLong nodeIds = new AtomicLong();
	private final Map<Long, StoredNode> nodes = new ConcurrentHashMap<>();

	/**
	 * The store of that name, e.g. memory:pubsub, created when first asked for.
	 */
	public static PubSubDAO getInstance(String name) {
		return stores.computeIfAbsent(name, n -> new PubSubDAO());
	}

	public synchronized INodeMeta getNodeMeta(BareJID serviceJid, String nodeName) {
		return nodes.values().stream()
				.filter(n -> n.serviceJid.equals(serviceJid) && n.name.equals(nodeName))
				.findFirst()
				.orElse(null);
	}

	public synchronized void createNode(BareJID serviceJid, String nodeName, BareJID owner, AbstractNodeConfig nodeConfig) {
		StoredNode node = new StoredNode(nodeIds.incrementAndGet(), serviceJid, nodeName, owner, nodeConfig.clone());
		node.affiliations.put(owner, "owner");
		nodes.put(node.id, node);
	}

	public synchronized void updateNodeConfig(BareJID serviceJid, long nodeId, AbstractNodeConfig nodeConfig) {
		nodes.get(nodeId).config = nodeConfig.clone();
	}

	public synchronized void deleteNode(BareJID serviceJid, long nodeId) {
		nodes.remove(nodeId);
	}

	/**
	 * Every node of the service: all nodes are leaves of its root collection.
	 */
	public synchronized Set<String> getNodeNames(BareJID serviceJid) {
		Set<String> names = new TreeSet<>();
		nodes.values().stream().filter(n -> n.serviceJid.equals(serviceJid)).forEach(n -> names.add(n.name));
		return names;
	}

	public synchronized Map<BareJID, String> getNodeAffiliations(BareJID serviceJid, long nodeId) {
		return new HashMap<>(nodes.get(nodeId).affiliations);
	}

	public synchronized NodeSubscriptions getNodeSubscriptions(BareJID serviceJid, long nodeId) {
		return new NodeSubscriptions(nodes.get(nodeId).subscriptions);
	}

	public synchronized void addSubscription(BareJID serviceJid, long nodeId, BareJID jid) {
		nodes.get(nodeId).subscriptions.addSubscription(jid, "subscribed");
	}

	/**
	 * Stored under the item's id, replacing an item of the same id.
	 */
	public synchronized void writeItem(BareJID serviceJid, long nodeId, Element item) {
		nodes.get(nodeId).items.put(item.getAttributeStaticStr("id"), item.clone());
	}

	public synchronized List<Element> getItems(BareJID serviceJid, long nodeId) {
		List<Element> items = new ArrayList<>();
		nodes.get(nodeId).items.values().forEach(item -> items.add(item.clone()));
		return items;
	}

	/**
	 * Deletes the user's subscriptions and affiliations, and the nodes of the user's own service.
	 */
	public synchronized void removeUser(BareJID userJid) {
		nodes.values().removeIf(n -> n.serviceJid.equals(userJid));
		for (StoredNode node : nodes.values()) {
			node.subscriptions.removeSubscription(userJid);
			node.affiliations.remove(userJid);
		}
	}

	private static class StoredNode implements INodeMeta {

		private final long id;
		private final BareJID serviceJid;
		private final String name;
		private final BareJID creator;
		private final Date creationTime = new Date();
		private final Map<BareJID, String> affiliations = new HashMap<>();
		private final NodeSubscriptions subscriptions = new NodeSubscriptions();
		private final Map<String, Element> items = new LinkedHashMap<>();
		private AbstractNodeConfig config;

		private StoredNode(long id, BareJID serviceJid, String name, BareJID creator, AbstractNodeConfig config) {
			this.id = id;
			this.serviceJid = serviceJid;
			this.name = name;
			this.creator = creator;
			this.config = config;
		}

		@Override
		public long getNodeId() {
			return id;
		}

		/**
		 * A copy, so the caller's changes stay out of the store.
		 */
		@Override
		public AbstractNodeConfig getNodeConfig() {
			return config.clone();
		}

		@Override
		public BareJID getCreator() {
			return creator;
		}

		@Override
		public Date getCreationTime() {
			return creationTime;
		}
	}
}
