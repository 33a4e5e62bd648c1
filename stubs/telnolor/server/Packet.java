// Stand-in for the server's packet: a stanza element with its addresses, the session's sender and permissions.
package telnolor.server;

import java.util.List;

import telnolor.util.TelnolorStringprepException;
import telnolor.xml.Element;
import telnolor.xmpp.Authorization;
import telnolor.xmpp.JID;
import telnolor.xmpp.StanzaType;

public class Packet {

	private final Element element;
	private final JID stanzaFrom;
	private final JID stanzaTo;
	private final StanzaType type;
	private JID packetFrom;
	private Permissions permissions = Permissions.NONE;

	private Packet(Element element, JID stanzaFrom, JID stanzaTo) {
		this.element = element;
		this.stanzaFrom = stanzaFrom;
		this.stanzaTo = stanzaTo;
		String typeName = element.getAttributeStaticStr("type");
		StanzaType stanzaType = null;
		for (StanzaType t : StanzaType.values()) {
			if (t.name().equals(typeName)) {
				stanzaType = t;
			}
		}
		this.type = stanzaType;
	}

	/**
	 * Checks the from and to addresses of the element.
	 */
	public static Packet packetInstance(Element element) throws TelnolorStringprepException {
		String from = element.getAttributeStaticStr("from");
		String to = element.getAttributeStaticStr("to");
		return new Packet(element, from == null ? null : JID.jidInstance(from), to == null ? null : JID.jidInstance(to));
	}

	/**
	 * Sets the from and to attributes of the element to the given addresses.
	 */
	public static Packet packetInstance(Element element, JID from, JID to) {
		element.setAttribute("from", from.toString());
		element.setAttribute("to", to.toString());
		return new Packet(element, from, to);
	}

	public Element getElement() {
		return element;
	}

	public String getElemName() {
		return element.getName();
	}

	public StanzaType getType() {
		return type;
	}

	public String getAttributeStaticStr(String name) {
		return element.getAttributeStaticStr(name);
	}

	public List<Element> getElemChildrenStaticStr(String[] path) {
		return element.getChildrenStaticStr(path);
	}

	public JID getStanzaFrom() {
		return stanzaFrom;
	}

	public JID getStanzaTo() {
		return stanzaTo;
	}

	public JID getPacketFrom() {
		return packetFrom;
	}

	public void setPacketFrom(JID packetFrom) {
		this.packetFrom = packetFrom;
	}

	public Permissions getPermissions() {
		return permissions;
	}

	public void setPermissions(Permissions permissions) {
		this.permissions = permissions;
	}

	/**
	 * The result of this request, from its recipient back to its sender, with the given child (or
	 * none).
	 */
	public Packet okResult(Element child) {
		Element result = new Element(element.getName(), new String[] { "type", "id" },
									 new String[] { "result", getAttributeStaticStr("id") });
		if (child != null) {
			result.addChild(child);
		}
		return packetInstance(result, stanzaTo, stanzaFrom);
	}

	/**
	 * This stanza returned to its sender as an error of the given condition.
	 */
	public Packet errorResult(Authorization condition, String text) {
		Element error = new Element("error", new String[] { "type" }, new String[] { condition.getErrorType() });
		error.addChild(new Element(condition.getCondition(), new String[] { "xmlns" },
								   new String[] { "urn:ietf:params:xml:ns:xmpp-stanzas" }));
		if (text != null) {
			Element textElem = new Element("text", new String[] { "xmlns" }, new String[] { "urn:ietf:params:xml:ns:xmpp-stanzas" });
			textElem.setCData(text);
			error.addChild(textElem);
		}
		Element copy = element.clone();
		copy.setAttribute("type", "error");
		return packetInstance(copy.addChild(error), stanzaTo, stanzaFrom);
	}

	@Override
	public String toString() {
		return element + ", packetFrom: " + packetFrom + ", permissions: " + permissions;
	}
}
