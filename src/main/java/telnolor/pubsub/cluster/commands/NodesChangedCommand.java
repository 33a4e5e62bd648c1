/*
 * Applies changes announced by other cluster nodes to the local clustered pub-sub repository.
 * executeCommand empties the packet queue, and each element's name selects the action, with its
 * service-jid and node attributes as arguments. Root-node additions and removals edit the cached
 * root collection set for the service, configuration changes make the repository forget that
 * node's configuration, and user removal is passed to the repository. Subclasses supply the
 * repository through getPubSubRepositoryClustered.
 */
package telnolor.pubsub.cluster.commands;

import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.api.ClusterCommandException;
import telnolor.cluster.api.CommandListenerAbstract;
import telnolor.pubsub.cluster.CachedPubSubRepositoryClustered;
import telnolor.pubsub.repository.RepositoryException;
import telnolor.server.Priority;
import telnolor.xml.Element;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;

/**
 * Command for propagating information from node to node about changes done in
 * node root list or node configuration
 */
public abstract class NodesChangedCommand
		extends CommandListenerAbstract {

	private static final Logger logger = Logger.getLogger(NodesChangedCommand.class.getCanonicalName());
	/**
	 * Command identifier
	 */
	public static final String NODES_CHANGED_CMD = "nodes-changed-cmd";
	/**
	 * These action names are matched against each packet element's name in executeCommand.
	 */
	public static final String USER_REMOVED = "user-removed";
	public static final String ROOT_NODE_ADDED = "root-node-added";
	public static final String ROOT_NODE_REMOVED = "root-node-removed";
	public static final String NODE_CONFIG_CHANGED = "node-config-changed";

	public NodesChangedCommand() {
		super(NODES_CHANGED_CMD, Priority.HIGH);
	}

	@Override
	public void executeCommand(JID fromNode, Set<JID> visitedNodes, Map<String, String> data, Queue<Element> packets)
			throws ClusterCommandException {
		// Fetched once per command and reused for every queued element.
		CachedPubSubRepositoryClustered pubSubRepositoryClustered = getPubSubRepositoryClustered();
		Element elem;
		// Polling removes each element, so the queue is empty when the method returns.
		while ((elem = packets.poll()) != null) {
			try {
				// Both attributes are read before the switch, even for user-removed, which uses
				// only the service JID.
				BareJID serviceJid = BareJID.bareJIDInstanceNS(elem.getAttributeStaticStr("service-jid"));
				String node = elem.getAttributeStaticStr("node");
				switch (elem.getName()) {
					case ROOT_NODE_ADDED:
						pubSubRepositoryClustered.getRootCollectionSet(serviceJid).add(node);
						break;
					case ROOT_NODE_REMOVED:
						pubSubRepositoryClustered.getRootCollectionSet(serviceJid).remove(node);
						break;
					case NODE_CONFIG_CHANGED:
						pubSubRepositoryClustered.forgetConfiguration(serviceJid, node);
						break;
					case USER_REMOVED:
						pubSubRepositoryClustered.userRemoved(serviceJid);
						break;
					default:
						// Elements with unknown names are logged at FINER and skipped without
						// failing the command.
						logger.log(Level.FINER, "received unknown action: {0} as {1}", new Object[]{elem.getName(), elem});
						break;
				}
			} catch (RepositoryException ex) {
				// A failure on one element is logged, and the loop goes on with the remaining
				// elements.
				logger.log(Level.WARNING, "execution of command " + NODES_CHANGED_CMD + " for " + elem + " failed", ex);
			}
		}
	}

	/**
	 * Supplies the repository that all actions in executeCommand update.
	 */
	protected abstract CachedPubSubRepositoryClustered getPubSubRepositoryClustered();
}
