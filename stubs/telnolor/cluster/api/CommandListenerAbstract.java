// Stand-in for the server's listener of one cluster command, known by the command's name.
package telnolor.cluster.api;

import java.util.Map;
import java.util.Queue;
import java.util.Set;

import telnolor.server.Priority;
import telnolor.xml.Element;
import telnolor.xmpp.JID;

public abstract class CommandListenerAbstract {

	private final String name;

	/**
	 * The in-process cluster runs each command at once, so the priority is not kept.
	 */
	public CommandListenerAbstract(String name, Priority priority) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public abstract void executeCommand(JID fromNode, Set<JID> visitedNodes, Map<String, String> data,
										Queue<Element> packets) throws ClusterCommandException;
}
