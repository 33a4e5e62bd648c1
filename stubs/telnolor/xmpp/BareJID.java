// Stand-in for the server's bare JID (localpart@domain), equal by its string form.
package telnolor.xmpp;

import telnolor.util.TelnolorStringprepException;

public class BareJID {

	private final String localpart;
	private final String domain;

	private BareJID(String localpart, String domain) {
		this.localpart = localpart;
		this.domain = domain;
	}

	/**
	 * Checks the form: an optional localpart and '@', then a domain, neither empty nor holding
	 * '@', '/' or white space.
	 */
	public static BareJID bareJIDInstance(String jid) throws TelnolorStringprepException {
		if (jid == null || !jid.matches("([^@/\\s]+@)?[^@/\\s]+")) {
			throw new TelnolorStringprepException("Malformed JID: " + jid);
		}
		return bareJIDInstanceNS(jid);
	}

	/**
	 * No form check.
	 */
	public static BareJID bareJIDInstanceNS(String jid) {
		int at = jid.indexOf('@');
		return new BareJID(at < 0 ? null : jid.substring(0, at), jid.substring(at + 1));
	}

	public String getLocalpart() {
		return localpart;
	}

	public String getDomain() {
		return domain;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BareJID && toString().equals(o.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return localpart == null ? domain : localpart + "@" + domain;
	}
}
