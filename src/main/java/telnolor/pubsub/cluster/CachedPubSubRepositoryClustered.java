/*
 * Cached pubsub repository that asks the strategy on every node lookup whether the node is local.
 * Local nodes go through the parent cache. Other nodes are loaded from the DAO into a per-thread
 * map and reused until clearRemoteNodes empties it. Root-collection and configuration changes are
 * passed to the strategy after the parent has applied them, and user removal is announced to the
 * strategy before the parent runs. Returned node configs pass through the strategy's wrapper.
 */
package telnolor.pubsub.cluster;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.pubsub.AbstractNodeConfig;
import telnolor.pubsub.repository.INodeMeta;
import telnolor.pubsub.repository.PubSubDAO;
import telnolor.pubsub.repository.RepositoryException;
import telnolor.pubsub.repository.cached.CachedPubSubRepository;
import telnolor.pubsub.repository.cached.Node;
import telnolor.pubsub.repository.cached.NodeAffiliations;
import telnolor.pubsub.repository.cached.NodeSubscriptions;
import telnolor.xmpp.BareJID;

public class CachedPubSubRepositoryClustered<T> extends CachedPubSubRepository<T> {

	private static final Logger log = Logger.getLogger(CachedPubSubRepositoryClustered.class.getCanonicalName());

	/**
	 * Cache of non-local nodes keyed by createKey, created lazily in getNode. A node loaded on one
	 * thread is not seen by other threads, and entries stay until clearRemoteNodes runs on that
	 * same thread.
	 */
	private ThreadLocal<Map<String, Node>> remoteNodes = new ThreadLocal<Map<String, Node>>();
	private StrategyIfc strategy;

	public CachedPubSubRepositoryClustered(final PubSubDAO dao, final Integer maxCacheSize, final StrategyIfc strategy) {
		super(dao, maxCacheSize);
		this.strategy = strategy;
	}

	@Override
	public void addToRootCollection(BareJID serviceJid, String nodeName) throws RepositoryException {
		super.addToRootCollection(serviceJid, nodeName);

		// The strategy is notified only after the parent succeeds; if super throws
		// RepositoryException it is not called.
		strategy.nodeAddedToRootCollection(serviceJid, nodeName);
	}

	@Override
	public void removeFromRootCollection(BareJID serviceJid, String nodeName) throws RepositoryException {
		super.removeFromRootCollection(serviceJid, nodeName);

		strategy.nodeRemovedFromRootCollection(serviceJid, nodeName);
	}

	@Override
	public RootCollectionSet getRootCollectionSet(BareJID serviceJid) throws RepositoryException {
		return super.getRootCollectionSet(serviceJid);
	}

	@Override
	public void forgetConfiguration(BareJID serviceJid, String nodeName) throws RepositoryException {
		super.forgetConfiguration(serviceJid, nodeName);
	}

	@Override
	public void update(BareJID serviceJid, String nodeName, AbstractNodeConfig nodeConfig) throws RepositoryException {
		super.update(serviceJid, nodeName, nodeConfig);

		strategy.nodeConfigurationChanged(serviceJid, nodeName);
	}

	@Override
	protected Node getNode(final BareJID serviceJid, final String nodeName) throws RepositoryException {
		final String key = createKey(serviceJid, nodeName);
		if (log.isLoggable(Level.FINEST)) {
			log.log(Level.FINEST, "Getting node, serviceJid: {0}, nodeName: {1}, key: {2}, isLocalNode(): {3}", new Object[]{serviceJid,
																															 nodeName, key, isLocalNode(serviceJid, nodeName)});
		}
		// Ownership is decided by the strategy each call, so a node can move between the local
		// cache and the per-thread map as the strategy's answer changes.
		if (isLocalNode(serviceJid, nodeName)) {
			return super.getNode(serviceJid, nodeName);
		} else {
			Map<String, Node> nodes = this.remoteNodes.get();
			if (nodes == null) {
				nodes = new HashMap<String, Node>();
				this.remoteNodes.set(nodes);
			}
			Node n = nodes.get(key);
			if (n == null) {
				// On a cache miss, metadata comes from the DAO. Missing metadata or config returns
				// null and caches nothing, so the next call queries the DAO again.
				final INodeMeta nodeMeta = dao.getNodeMeta(serviceJid, nodeName);
				if (nodeMeta == null) {
					if (log.isLoggable(Level.FINEST)) {
						log.log(Level.FINEST, "Getting node[1] -- nodeId null! serviceJid: {0}, nodeName: {1}, nodeId: {2}", new Object[]{
								serviceJid, nodeName, null});
					}
					return null;
				}

				final AbstractNodeConfig nodeConfig = nodeMeta.getNodeConfig();
				if (nodeConfig == null) {
					if (log.isLoggable(Level.FINEST)) {
						log.log(Level.FINEST, "Getting node[2] -- config null! serviceJid: {0}, nodeName: {1}, cfgData: {2}",
								new Object[]{serviceJid, nodeName, null});
					}
					return null;
				}

				final NodeAffiliations affiliations = new NodeAffiliations(dao.getNodeAffiliations(serviceJid, nodeMeta.getNodeId()));
				// Subscriptions are wrapped by the strategy; AbstractStrategy's default wraps them
				// in the cached NodeSubscriptions.
				final NodeSubscriptions subscriptions = wrapNodeSubscriptions(dao.getNodeSubscriptions(serviceJid, nodeMeta.getNodeId()));

				n = new Node(nodeMeta.getNodeId(), serviceJid, nodeConfig, affiliations, subscriptions, nodeMeta.getCreator(), nodeMeta.getCreationTime());
				if (log.isLoggable(Level.FINEST)) {
					log.log(Level.FINEST, "Getting node[2], serviceJid: {0}, nodeName: {1}, key: {2}, node: {3}, nodeAffiliations {4}, nodeSubscriptions: {5}",
							new Object[]{serviceJid, nodeName, key, n, affiliations, subscriptions});
				}

				// Stored so later lookups on this thread return the same Node instance without DAO
				// reads.
				nodes.put(key, n);
			}
			return n;
		}

	}

	@Override
	public AbstractNodeConfig getNodeConfig(BareJID serviceJid, String nodeName) throws RepositoryException {
		if (log.isLoggable(Level.FINEST)) {
			log.log(Level.FINEST, "Getting node config wrapNodeConfig, serviceJid: {0}, nodeName: {1}", new Object[]{serviceJid, nodeName});
		}
		final AbstractNodeConfig nodeConfig = super.getNodeConfig(serviceJid, nodeName);
		// A null config is returned as is; the strategy wrapper only ever receives a non-null
		// config.
		if (nodeConfig != null) {
			return strategy.wrapNodeConfig(serviceJid, nodeName, nodeConfig);
		}
		return nodeConfig;
	}

	public void clearRemoteNodes() {
		// Clears only the calling thread's map; other threads keep their entries.
		final Map<String, Node> nodes = this.remoteNodes.get();
		if (nodes != null) {
			nodes.clear();
		}
	}

	@Override
	public void onUserRemoved(BareJID userJid) throws RepositoryException {
		// The strategy is told before the parent removes the user's data.
		strategy.userRemoved(userJid);
		super.onUserRemoved(userJid);
	}

	protected boolean isLocalNode(BareJID serviceJid, String nodeName) {
		return strategy.isLocalNode(serviceJid, nodeName);
	}

	protected NodeSubscriptions wrapNodeSubscriptions(telnolor.pubsub.repository.NodeSubscriptions nodeSubscriptions) {
		return strategy.wrapNodeSubscriptions(nodeSubscriptions);
	}

	@Override
	public void userRemoved(BareJID userJid) {
		super.userRemoved(userJid);
	}
}
