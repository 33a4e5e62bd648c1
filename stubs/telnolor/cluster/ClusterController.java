// Stand-in for the server's cluster connection, in process: one per cluster node, known by the node's host name.
package telnolor.cluster;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.api.ClusterCommandException;
import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.cluster.api.CommandListenerAbstract;
import telnolor.xml.Element;
import telnolor.xmpp.JID;

public class ClusterController implements ClusterControllerIfc {

	private static final Logger log = Logger.getLogger(ClusterController.class.getCanonicalName());
	private static final Map<String, ClusterController> nodes = new ConcurrentHashMap<>();

	private final String host;
	private final Map<String, CommandListenerAbstract> listeners = new ConcurrentHashMap<>();

	public ClusterController(String host) {
		this.host = host;
		nodes.put(host, this);
	}

	/**
	 * This node leaves the cluster: commands no longer reach it.
	 */
	public void leave() {
		nodes.remove(host, this);
	}

	@Override
	public void setCommandListener(CommandListenerAbstract listener) {
		listeners.put(listener.getName(), listener);
	}

	@Override
	public void removeCommandListener(CommandListenerAbstract listener) {
		listeners.remove(listener.getName(), listener);
	}

	@Override
	public void sendToNodes(String command, Map<String, String> data, Element packet, JID fromNode,
							Set<JID> visitedNodes, JID... toNodes) {
		Queue<Element> packets = new ArrayDeque<>();
		packets.add(packet);
		sendToNodes(command, data, packets, fromNode, visitedNodes, toNodes);
	}

	/**
	 * Each target node's listener of the command gets its own deep copy of the elements and data,
	 * as over a network. A node that is not there, or has no such listener, is logged and skipped.
	 */
	@Override
	public void sendToNodes(String command, Map<String, String> data, Queue<Element> packets, JID fromNode,
							Set<JID> visitedNodes, JID... toNodes) {
		for (JID toNode : toNodes) {
			ClusterController target = nodes.get(toNode.getDomain());
			CommandListenerAbstract listener = target == null ? null : target.listeners.get(command);
			if (listener == null) {
				log.log(Level.WARNING, "no listener of {0} on node {1}, skipped", new Object[]{command, toNode});
				continue;
			}
			Queue<Element> copies = new ArrayDeque<>();
			for (Element packet : packets) {
				copies.add(packet.clone());
			}
			try {
				listener.executeCommand(fromNode, visitedNodes == null ? new HashSet<>() : new HashSet<>(visitedNodes),
										data == null ? null : new HashMap<>(data), copies);
			} catch (ClusterCommandException e) {
				log.log(Level.WARNING, "command " + command + " failed on node " + toNode, e);
			}
		}
	}
}
