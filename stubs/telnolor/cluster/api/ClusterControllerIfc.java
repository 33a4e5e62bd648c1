// Stand-in for the server's cluster connection: command listeners and commands sent to other nodes.
package telnolor.cluster.api;

import java.util.Map;
import java.util.Queue;
import java.util.Set;

import telnolor.xml.Element;
import telnolor.xmpp.JID;

public interface ClusterControllerIfc {

	void setCommandListener(CommandListenerAbstract listener);

	void removeCommandListener(CommandListenerAbstract listener);

	void sendToNodes(String command, Map<String, String> data, Element packet, JID fromNode, Set<JID> visitedNodes,
					 JID... toNodes);

	void sendToNodes(String command, Map<String, String> data, Queue<Element> packets, JID fromNode,
					 Set<JID> visitedNodes, JID... toNodes);
}
