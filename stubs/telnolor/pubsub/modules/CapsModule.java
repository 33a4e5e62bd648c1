// Stand-in for the base component's caps module: the features of each caps node#ver, and queries for unknown ones.
package telnolor.pubsub.modules;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import telnolor.component2.PacketWriter;
import telnolor.pubsub.PubSubConfig;
import telnolor.server.Packet;
import telnolor.xml.Element;
import telnolor.xmpp.JID;

public class CapsModule {

	public static final String DISCO_INFO_XMLNS = "http://jabber.org/protocol/disco#info";

	private final AtomicLong queryIds = new AtomicLong();
	private final Map<String, List<String>> features = new ConcurrentHashMap<>();
	private final PacketWriter writer;

	public CapsModule(PubSubConfig config, PacketWriter writer) {
		this.writer = writer;
	}

	public boolean isKnown(String capsNode) {
		return features.containsKey(capsNode);
	}

	/**
	 * Asks the resource for the features of its caps node#ver.
	 */
	public void query(JID from, JID to, String capsNode) {
		Element iq = new Element("iq", new String[] { "type", "id" }, new String[] { "get", "caps-" + queryIds.incrementAndGet() });
		iq.addChild(new Element("query", new String[] { "xmlns", "node" }, new String[] { DISCO_INFO_XMLNS, capsNode }));
		writer.write(Packet.packetInstance(iq, from, to));
	}

	/**
	 * Keeps the features of a disco#info result for a caps node.
	 */
	public void process(Packet packet) {
		Element query = packet.getElement().getChild("query", DISCO_INFO_XMLNS);
		String capsNode = query == null ? null : query.getAttributeStaticStr("node");
		if (capsNode != null) {
			List<String> vars = new ArrayList<>();
			for (Element feature : query.getChildren()) {
				if (feature.getName() == "feature") {
					vars.add(feature.getAttributeStaticStr("var"));
				}
			}
			features.put(capsNode, vars);
		}
	}
}
