// Stand-in for the server's runtime: the session table (which full JID has a session on which cluster node) and the node it answers for.
package telnolor.sys;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;

public class TelnolorRuntime {

	private static final TelnolorRuntime runtime = new TelnolorRuntime();

	private final Map<JID, String> sessions = new ConcurrentHashMap<>();
	private volatile String localNode;

	public static TelnolorRuntime getTelnolorRuntime() {
		return runtime;
	}

	public void openSession(JID jid, String node) {
		sessions.put(jid, node);
	}

	public void closeSession(JID jid) {
		sessions.remove(jid);
	}

	public void setLocalNode(String node) {
		this.localNode = node;
	}

	/**
	 * A bare JID matches any of its resources.
	 */
	private static boolean matches(JID session, JID jid) {
		return jid.getResource() == null ? session.getBareJID().equals(jid.getBareJID()) : session.equals(jid);
	}

	public boolean isJidOnline(JID jid) {
		return sessions.keySet().stream().anyMatch(s -> matches(s, jid));
	}

	public boolean isJidOnlineLocally(JID jid) {
		return sessions.entrySet().stream().anyMatch(s -> s.getValue().equals(localNode) && matches(s.getKey(), jid));
	}

	public boolean isJidOnlineLocally(BareJID jid) {
		return isJidOnlineLocally(JID.jidInstance(jid));
	}
}
