// Stand-in for the base component's presence collector: the resources available here, and caps queries for new ones.
package telnolor.pubsub.modules;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import telnolor.component2.PacketWriter;
import telnolor.pubsub.PubSubConfig;
import telnolor.server.Packet;
import telnolor.xml.Element;
import telnolor.xmpp.JID;
import telnolor.xmpp.StanzaType;

public class PresenceCollectorModule {

	private final Set<JID> availableResources = ConcurrentHashMap.newKeySet();
	private final CapsModule capsModule;

	public PresenceCollectorModule(PubSubConfig config, PacketWriter packetWriter, CapsModule capsModule) {
		this.capsModule = capsModule;
	}

	protected boolean isAvailableLocally(JID jid) {
		return true;
	}

	/**
	 * Keeps an available resource that isAvailableLocally accepts and drops an unavailable one. A
	 * newly kept resource whose caps are unknown gets a caps query.
	 */
	public void process(Packet packet) {
		JID jid = packet.getStanzaFrom();
		if (packet.getType() == StanzaType.unavailable) {
			availableResources.remove(jid);
		} else if (packet.getType() == null && isAvailableLocally(jid) && availableResources.add(jid)) {
			Element caps = packet.getElement().getChild("c", "http://jabber.org/protocol/caps");
			if (caps != null) {
				String capsNode = caps.getAttributeStaticStr("node") + "#" + caps.getAttributeStaticStr("ver");
				if (!capsModule.isKnown(capsNode)) {
					capsModule.query(packet.getStanzaTo(), jid, capsNode);
				}
			}
		}
	}
}
