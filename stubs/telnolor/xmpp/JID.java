// Stand-in for the server's full JID (bare JID and resource), equal and ordered by its string form.
package telnolor.xmpp;

import telnolor.util.TelnolorStringprepException;

public class JID implements Comparable<JID> {

	private final BareJID bareJid;
	private final String resource;

	private JID(BareJID bareJid, String resource) {
		this.bareJid = bareJid;
		this.resource = resource;
	}

	/**
	 * Checks the form of the bare part; a resource after '/' must not be empty.
	 */
	public static JID jidInstance(String jid) throws TelnolorStringprepException {
		if (jid == null || jid.endsWith("/")) {
			throw new TelnolorStringprepException("Malformed JID: " + jid);
		}
		int slash = jid.indexOf('/');
		return slash < 0 ? jidInstance(BareJID.bareJIDInstance(jid))
						 : new JID(BareJID.bareJIDInstance(jid.substring(0, slash)), jid.substring(slash + 1));
	}

	public static JID jidInstance(BareJID bareJid) {
		return new JID(bareJid, null);
	}

	public static JID jidInstanceNS(String localpart, String domain, String resource) {
		return new JID(BareJID.bareJIDInstanceNS(localpart == null ? domain : localpart + "@" + domain), resource);
	}

	public BareJID getBareJID() {
		return bareJid;
	}

	public String getLocalpart() {
		return bareJid.getLocalpart();
	}

	public String getDomain() {
		return bareJid.getDomain();
	}

	public String getResource() {
		return resource;
	}

	@Override
	public int compareTo(JID o) {
		return toString().compareTo(o.toString());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof JID && toString().equals(o.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return resource == null ? bareJid.toString() : bareJid + "/" + resource;
	}
}
