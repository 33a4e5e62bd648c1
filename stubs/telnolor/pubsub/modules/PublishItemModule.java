// Stand-in for the base component's publish module: pubsub publish and the publish-item ad-hoc command.
package telnolor.pubsub.modules;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import telnolor.component2.PacketWriter;
import telnolor.pubsub.AbstractNodeConfig;
import telnolor.pubsub.LeafNodeConfig;
import telnolor.pubsub.PubSubConfig;
import telnolor.pubsub.exceptions.PubSubException;
import telnolor.pubsub.repository.cached.CachedPubSubRepository;
import telnolor.pubsub.repository.stateless.UsersSubscription;
import telnolor.server.Packet;
import telnolor.xml.Element;
import telnolor.xmpp.Authorization;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;

public class PublishItemModule {

	private final PacketWriter writer;
	private final CachedPubSubRepository<?> repository;

	public PublishItemModule(PubSubConfig config, PacketWriter writer, CachedPubSubRepository<?> repository) {
		this.writer = writer;
		this.repository = repository;
	}

	/**
	 * The values of an x-data form by field var; an empty value gives null.
	 */
	public static Map<String, String> getFormFields(Element form) {
		Map<String, String> fields = new HashMap<>();
		for (Element field : form == null ? List.<Element>of() : form.getChildren()) {
			Element value = field.getChild("value");
			fields.put(field.getAttributeStaticStr("var"), value == null ? null : value.getCData());
		}
		return fields;
	}

	/**
	 * Creates the node of a user's service (PEP) when it is missing.
	 */
	public void ensurePepNode(BareJID serviceJid, String nodeName, BareJID owner) throws PubSubException {
		if (repository.getNodeConfig(serviceJid, nodeName) == null) {
			repository.createNode(serviceJid, nodeName, owner, new LeafNodeConfig());
		}
	}

	/**
	 * Items without an id get one; they are stored when the node persists items, and go in an
	 * event to every subscriber that the node's subscriptions give for publishing.
	 */
	public void process(Packet packet) throws PubSubException {
		Element command = packet.getElement().getChild("command");
		Element reply;
		String nodeName;
		List<Element> items;
		if (command != null) {
			if (!"publish-item".equals(command.getAttributeStaticStr("node"))) {
				throw new PubSubException(Authorization.FEATURE_NOT_IMPLEMENTED);
			}
			Map<String, String> fields = getFormFields(command.getChild("x"));
			nodeName = fields.get("node");
			Element entry = new Element("entry");
			entry.setCData(fields.get("entry"));
			items = List.of(new Element("item", new String[] { "id" }, new String[] { fields.get("item-id") }).addChild(entry));
			reply = new Element("command", new String[] { "xmlns", "node", "status" },
								new String[] { "http://jabber.org/protocol/commands", "publish-item", "completed" });
		} else {
			Element publish = packet.getElement().findChildStaticStr(new String[] { "iq", "pubsub", "publish" });
			nodeName = publish.getAttributeStaticStr("node");
			items = publish.getChildren();
			reply = new Element("pubsub", new String[] { "xmlns" }, new String[] { "http://jabber.org/protocol/pubsub" })
					.addChild(publish);
		}
		BareJID serviceJid = packet.getStanzaTo().getBareJID();
		if (nodeName == null) {
			throw new PubSubException(Authorization.BAD_REQUEST);
		}
		if (serviceJid.getLocalpart() != null) {
			ensurePepNode(serviceJid, nodeName, packet.getStanzaFrom().getBareJID());
		}
		AbstractNodeConfig nodeConfig = repository.getNodeConfig(serviceJid, nodeName);
		if (nodeConfig == null) {
			throw new PubSubException(Authorization.ITEM_NOT_FOUND);
		}
		Element event = new Element("items", new String[] { "node" }, new String[] { nodeName });
		for (Element item : items) {
			if (item.getAttributeStaticStr("id") == null) {
				item.setAttribute("id", UUID.randomUUID().toString());
			}
			if (Boolean.parseBoolean(nodeConfig.getValue("pubsub#persist_items"))) {
				repository.writeItem(serviceJid, nodeName, item);
			}
			event.addChild(item.clone());
		}
		for (UsersSubscription subscription : repository.getNodeSubscriptions(serviceJid, nodeName).getSubscriptionsForPublish()) {
			Element message = new Element("message").addChild(
					new Element("event", new String[] { "xmlns" }, new String[] { "http://jabber.org/protocol/pubsub#event" })
							.addChild(event.clone()));
			writer.write(Packet.packetInstance(message, JID.jidInstance(serviceJid), JID.jidInstance(subscription.getJid())));
		}
		writer.write(packet.okResult(reply));
	}
}
