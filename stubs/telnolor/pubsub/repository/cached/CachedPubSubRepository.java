// Stand-in for the base component's repository: an LRU cache of nodes and root collections over the store, writing through.
package telnolor.pubsub.repository.cached;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import telnolor.pubsub.AbstractNodeConfig;
import telnolor.pubsub.repository.INodeMeta;
import telnolor.pubsub.repository.PubSubDAO;
import telnolor.pubsub.repository.RepositoryException;
import telnolor.xml.Element;
import telnolor.xmpp.BareJID;

public class CachedPubSubRepository<T> {

	protected final PubSubDAO dao;
	private final Map<String, Node> nodes;
	private final Map<BareJID, RootCollectionSet> rootCollections = new ConcurrentHashMap<>();

	public CachedPubSubRepository(final PubSubDAO dao, final Integer maxCacheSize) {
		this.dao = dao;
		this.nodes = Collections.synchronizedMap(new LinkedHashMap<String, Node>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Node> eldest) {
				return size() > maxCacheSize;
			}
		});
	}

	protected String createKey(BareJID serviceJid, String nodeName) {
		return serviceJid + "/" + nodeName;
	}

	public void addToRootCollection(BareJID serviceJid, String nodeName) throws RepositoryException {
		getRootCollectionSet(serviceJid).add(nodeName);
	}

	public void removeFromRootCollection(BareJID serviceJid, String nodeName) throws RepositoryException {
		getRootCollectionSet(serviceJid).remove(nodeName);
	}

	/**
	 * Loaded from the store when first asked for, then kept.
	 */
	public RootCollectionSet getRootCollectionSet(BareJID serviceJid) throws RepositoryException {
		return rootCollections.computeIfAbsent(serviceJid, RootCollectionSet::new);
	}

	/**
	 * Drops the cached node, so it is loaded again from the store.
	 */
	public void forgetConfiguration(BareJID serviceJid, String nodeName) throws RepositoryException {
		nodes.remove(createKey(serviceJid, nodeName));
	}

	public void update(BareJID serviceJid, String nodeName, AbstractNodeConfig nodeConfig) throws RepositoryException {
		Node node = getNode(serviceJid, nodeName);
		dao.updateNodeConfig(serviceJid, node.getNodeId(), nodeConfig);
		node.setNodeConfig(nodeConfig.clone());
	}

	protected Node getNode(BareJID serviceJid, String nodeName) throws RepositoryException {
		String key = createKey(serviceJid, nodeName);
		Node node = nodes.get(key);
		if (node == null) {
			INodeMeta nodeMeta = dao.getNodeMeta(serviceJid, nodeName);
			if (nodeMeta == null) {
				return null;
			}
			node = new Node(nodeMeta.getNodeId(), serviceJid, nodeMeta.getNodeConfig(),
							new NodeAffiliations(dao.getNodeAffiliations(serviceJid, nodeMeta.getNodeId())),
							wrapNodeSubscriptions(dao.getNodeSubscriptions(serviceJid, nodeMeta.getNodeId())),
							nodeMeta.getCreator(), nodeMeta.getCreationTime());
			nodes.put(key, node);
		}
		return node;
	}

	protected NodeSubscriptions wrapNodeSubscriptions(telnolor.pubsub.repository.NodeSubscriptions nodeSubscriptions) {
		return new NodeSubscriptions(nodeSubscriptions);
	}

	/**
	 * A copy, or null when there is no such node.
	 */
	public AbstractNodeConfig getNodeConfig(BareJID serviceJid, String nodeName) throws RepositoryException {
		Node node = getNode(serviceJid, nodeName);
		return node == null ? null : node.getNodeConfig().clone();
	}

	public NodeSubscriptions getNodeSubscriptions(BareJID serviceJid, String nodeName) throws RepositoryException {
		return getNode(serviceJid, nodeName).getNodeSubscriptions();
	}

	public void createNode(BareJID serviceJid, String nodeName, BareJID owner, AbstractNodeConfig nodeConfig)
			throws RepositoryException {
		dao.createNode(serviceJid, nodeName, owner, nodeConfig);
		addToRootCollection(serviceJid, nodeName);
	}

	public void deleteNode(BareJID serviceJid, String nodeName) throws RepositoryException {
		dao.deleteNode(serviceJid, getNode(serviceJid, nodeName).getNodeId());
		removeFromRootCollection(serviceJid, nodeName);
	}

	public void addSubscription(BareJID serviceJid, String nodeName, BareJID jid) throws RepositoryException {
		Node node = getNode(serviceJid, nodeName);
		node.getNodeSubscriptions().addSubscription(jid, "subscribed");
		dao.addSubscription(serviceJid, node.getNodeId(), jid);
	}

	public void writeItem(BareJID serviceJid, String nodeName, Element item) throws RepositoryException {
		dao.writeItem(serviceJid, getNode(serviceJid, nodeName).getNodeId(), item);
	}

	public List<Element> getItems(BareJID serviceJid, String nodeName) throws RepositoryException {
		return dao.getItems(serviceJid, getNode(serviceJid, nodeName).getNodeId());
	}

	/**
	 * Deletes the user's subscriptions, affiliations and own nodes, then what the cache holds of
	 * the user.
	 */
	public void onUserRemoved(BareJID userJid) throws RepositoryException {
		dao.removeUser(userJid);
		userRemoved(userJid);
	}

	/**
	 * Drops the user's own service and every cached node the user is subscribed to.
	 */
	public void userRemoved(BareJID userJid) {
		rootCollections.remove(userJid);
		nodes.values().removeIf(n -> n.getServiceJid().equals(userJid) || n.getNodeSubscriptions().isSubscribed(userJid));
	}

	/**
	 * The names of the nodes in a service's root collection; removing one also drops it from the
	 * cache.
	 */
	public class RootCollectionSet extends TreeSet<String> {

		private final BareJID serviceJid;

		private RootCollectionSet(BareJID serviceJid) {
			super(dao.getNodeNames(serviceJid));
			this.serviceJid = serviceJid;
		}

		@Override
		public boolean remove(Object nodeName) {
			nodes.remove(createKey(serviceJid, (String) nodeName));
			return super.remove(nodeName);
		}
	}
}
