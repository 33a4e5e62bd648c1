/*
 * Calls strategy methods directly on strategies tied to the components of a two-host partitioned
 * example. Packets are built from Stanzas lines with a chosen sender: the local session manager
 * for client stanzas, or another host's pubsub component for forwarded ones. A further test runs
 * the nodes-changed command against node2's repository.
 */
package telnolor.pubsub.cluster.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telnolor.pubsub.cluster.example.Stanzas.*;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;

import org.junit.jupiter.api.Test;

import telnolor.pubsub.LeafNodeConfig;
import telnolor.pubsub.PubSubConfig;
import telnolor.pubsub.cluster.AbstractStrategy;
import telnolor.pubsub.cluster.CachedPubSubRepositoryClustered;
import telnolor.pubsub.cluster.ClusteredNodeStrategy;
import telnolor.pubsub.cluster.PartitionedStrategy;
import telnolor.pubsub.cluster.PubSubComponentClustered;
import telnolor.pubsub.cluster.commands.NodesChangedCommand;
import telnolor.pubsub.exceptions.PubSubException;
import telnolor.server.Packet;
import telnolor.xml.Element;
import telnolor.xml.ElementParser;
import telnolor.xmpp.Authorization;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;

/**
 * The routing rules of both strategies and the changes command, on the components of a
 * two-node cluster example (pubsub.example.com owned by node1, its node "b" by node2).
 */
class StrategyRulesTest {

	/**
	 * The cluster addresses of the two components, local part "pubsub" at each host, which is also
	 * the sender used for forwarded packets.
	 */
	private static final JID NODE1 = JID.jidInstanceNS("pubsub", "node1", null);
	private static final JID NODE2 = JID.jidInstanceNS("pubsub", "node2", null);
	private static final BareJID SERVICE = BareJID.bareJIDInstanceNS("pubsub.example.com");

	/**
	 * JUnit makes a new instance per test method by default, so each test gets its own example.
	 */
	private final Stanzas cluster = new Stanzas(PARTITIONED, "node1", "node2");

	StrategyRulesTest() throws Exception {
	}

	/**
	 * The config carries only the PEP persistence flag. Binding to a host's component gives the
	 * strategy that host's view of the cluster.
	 */
	private <S extends AbstractStrategy> S bind(S strategy, String host, boolean pepPersistent) {
		PubSubConfig config = new PubSubConfig();
		config.setPepPersistent(pepPersistent);
		strategy.setConfig(config);
		strategy.setPubSubComponentClustered(cluster.example.nodes.get(host));
		return strategy;
	}

	/**
	 * An input line's stanza as the session manager of node1 (or another sender) hands it in.
	 */
	private static Packet packet(String line, String packetFrom) throws Exception {
		// Drops the "HOST " prefix, keeping everything after the first space as the stanza.
		Packet packet = Packet.packetInstance(ElementParser.parse(line.substring(line.indexOf(' ') + 1)));
		packet.setPacketFrom(JID.jidInstance(packetFrom));
		return packet;
	}

	private static String capsResult(String id) {
		return iq("node1", "result", id, "bob@example.com", "pubsub.example.com",
				  "<query xmlns=\"http://jabber.org/protocol/disco#info\" node=\"http://client#v1\"/>");
	}

	@Test
	void partitionedRoutesToServiceOrNodeOwner() throws Exception {
		PartitionedStrategy strategy = bind(new PartitionedStrategy(), "node1", false);
		List<JID> all = List.of(NODE1, NODE2);
		assertEquals(List.of(NODE1), strategy.getNodesForPacket(packet(title("node1", "t", "b", "T"), "sess-man@node1")));
		assertEquals(List.of(NODE1), strategy.getNodesForPacket(packet(pubsub("node1", "n", "bob@example.com", PUBSUB, "<subscriptions/>"), "sess-man@node1")));
		// The same rules apply to a packet from the session manager and to one from node2's
		// component, as long as it targets the service.
		assertEquals(List.of(NODE1), strategy.getNodesForPacket(packet(presence("node1", "bob@example.com"), "pubsub@node2")));
		// A caps result from the local session manager goes to both hosts. One forwarded by
		// node2's component is handled only locally, so nothing is sent round twice.
		assertEquals(all, strategy.getNodesForPacket(packet(capsResult("r"), "sess-man@node1")));
		assertEquals(List.of(NODE1), strategy.getNodesForPacket(packet(capsResult("r"), "pubsub@node2")));
		assertEquals(List.of(NODE1), strategy.getNodesForPacket(packet(discoItems("node1", "d"), "sess-man@node1")));
		// An element that is not a stanza the strategy routes yields null.
		assertNull(strategy.getNodesForPacket(packet("node1 <foo from=\"bob@example.com\"/>", "sess-man@node1")));
	}

	@Test
	void ownersAgreeAcrossNodes() throws Exception {
		PartitionedStrategy first = bind(new PartitionedStrategy(), "node1", false);
		PartitionedStrategy second = bind(new PartitionedStrategy(), "node2", false);
		for (String node : List.of("a", "b", "c", "d")) {
			// Both hosts compute the same owner for every node name and for the service, so a
			// packet reaches the same owner wherever it arrives.
			assertEquals(first.getNodeForServiceNode(JID.jidInstance(SERVICE), node), second.getNodeForServiceNode(JID.jidInstance(SERVICE), node));
		}
		assertEquals(first.getNodeForServiceJid(JID.jidInstance(SERVICE)), second.getNodeForServiceJid(JID.jidInstance(SERVICE)));
	}

	@Test
	void clusteredNodeForwardsOnlyNodeOperations() throws Exception {
		ClusteredNodeStrategy strategy = bind(new ClusteredNodeStrategy(), "node1", false);
		List<JID> all = List.of(NODE1, NODE2);
		// A node subscription goes to every host, while a create and an items read stay local.
		assertEquals(all, strategy.getNodesForPacket(packet(subscribe("node1", "s", "bob@example.com", "b"), "sess-man@node1")));
		assertEquals(List.of(NODE1), strategy.getNodesForPacket(packet(create("node1", "c", "b"), "sess-man@node1")));
		assertEquals(List.of(NODE1), strategy.getNodesForPacket(packet(pubsub("node1", "n", "bob@example.com", PUBSUB, "<items node=\"b\"/>"), "sess-man@node1")));
		assertEquals(List.of(NODE1), strategy.getNodesForPacket(packet(subscribe("node1", "s", "bob@example.com", "b"), "pubsub@node2")));
		assertEquals(all, strategy.getNodesForPacket(packet(capsResult("r"), "sess-man@node1")));
		assertEquals(List.of(NODE1), strategy.getNodesForPacket(packet(capsResult("r"), "pubsub@node2")));
	}

	@Test
	void clusteredNodeFillsMissingItemIdsOnly() throws Exception {
		ClusteredNodeStrategy strategy = bind(new ClusteredNodeStrategy(), "node1", false);
		Packet publish = packet(publish("node1", "p", "b", "<item id=\"kept\"/><item/>"), "sess-man@node1");
		// Routing also edits the packet in place. An item that has an id keeps it; an item without
		// one gets a new id.
		strategy.getNodesForPacket(publish);
		List<Element> items = publish.getElemChildrenStaticStr(new String[] { "iq", "pubsub", "publish" });
		assertEquals("kept", items.get(0).getAttributeStaticStr("id"));
		assertNotNull(items.get(1).getAttributeStaticStr("id"));
		Packet command = packet(iq("node1", "set", "a", "alice@example.com", "pubsub.example.com",
								   "<command xmlns=\"http://jabber.org/protocol/commands\" node=\"publish-item\"><x xmlns=\"jabber:x:data\">"
										   + "<field var=\"item-id\"><value/></field><field var=\"entry\"><value/></field></x></command>"), "sess-man@node1");
		strategy.getNodesForPacket(command);
		List<Element> fields = command.getElement().getChild("command").getChild("x").getChildren();
		// In the ad hoc publish-item command only the empty item-id field is filled; the empty
		// entry field stays null.
		assertNotNull(fields.get(0).getChild("value").getCData());
		assertNull(fields.get(1).getChild("value").getCData());
	}

	@Test
	void clusteredNodeMutesTheNodesThatRepeatARequest() throws Exception {
		ClusteredNodeStrategy strategy = bind(new ClusteredNodeStrategy(), "node2", false);
		Packet repeated = packet(publish("node2", "f1", "b", "<item id=\"i\"/>"), "pubsub@node1");
		// node2 runs a publish forwarded by node1 only locally. Until packetProcessed, its results
		// and errors carrying that id are filtered out, so only node1 answers.
		assertEquals(List.of(NODE2), strategy.getNodesForPacket(repeated));
		assertTrue(strategy.filterOutPacket(repeated.okResult(null)));
		assertTrue(strategy.filterOutPacket(repeated.errorResult(Authorization.ITEM_NOT_FOUND, null)));
		// Output with another id, or a message that reuses the id, still passes.
		assertFalse(strategy.filterOutPacket(packet(iq("node2", "result", "other", "bob@example.com", "pubsub.example.com", ""), "pubsub@node1")));
		assertFalse(strategy.filterOutPacket(packet("node2 <message id=\"f1\" from=\"bob@example.com\"/>", "pubsub@node1")));
		assertFalse(strategy.sendException(repeated, new PubSubException(Authorization.ITEM_NOT_FOUND)));
		// While the forwarded request runs, the node config reports items as not persisted; after
		// packetProcessed it reports them as persisted again.
		assertEquals("false", strategy.wrapNodeConfig(SERVICE, "b", new LeafNodeConfig()).getValue("pubsub#persist_items"));
		strategy.packetProcessed();
		assertFalse(strategy.filterOutPacket(repeated.okResult(null)));
		assertEquals("true", strategy.wrapNodeConfig(SERVICE, "b", new LeafNodeConfig()).getValue("pubsub#persist_items"));
		// An error for node2's own request is sent again.
		assertTrue(strategy.sendException(packet(publish("node2", "f2", "b", ""), "sess-man@node2"), new PubSubException(Authorization.ITEM_NOT_FOUND)));
	}

	@Test
	void clusteredNodeEnsuresPersistentPepNodeBeforeForwarding() throws Exception {
		ClusteredNodeStrategy strategy = bind(new ClusteredNodeStrategy(), "node1", true);
		BareJID alice = BareJID.bareJIDInstance("alice@example.com");
		// With PEP persistence on, routing a publish to alice's own JID creates the "tune" node
		// config in node1's repository.
		strategy.getNodesForPacket(packet(iq("node1", "set", "p", "alice@example.com", "alice@example.com",
											 "<pubsub xmlns=\"" + PUBSUB + "\"><publish node=\"tune\"><item/></publish></pubsub>"), "sess-man@node1"));
		assertNotNull(cluster.example.nodes.get("node1").getPubSubRepository().getNodeConfig(alice, "tune"));
	}

	@Test
	void nodesChangedCommandAppliesEachChangeAndSkipsUnknownOnes() throws Exception {
		PubSubComponentClustered node2 = cluster.example.nodes.get("node2");
		cluster.feed(create("node1", "c1", "a"), create("node1", "c2", "b"));
		// Both nodes exist in the repository but are no longer listed in node2's root set, so only
		// the command can bring them back.
		node2.getPubSubRepository().getRootCollectionSet(SERVICE).remove("a");
		node2.getPubSubRepository().getRootCollectionSet(SERVICE).remove("b");
		Queue<Element> changes = new ArrayDeque<>();
		// Add a, an unknown change for b, add b, remove a. Only b should remain, and the unknown
		// entry is consumed without effect.
		for (String[] change : new String[][] { { "root-node-added", "a" }, { "unknown", "b" }, { "root-node-added", "b" }, { "root-node-removed", "a" } }) {
			changes.add(new Element(change[0], new String[] { "service-jid", "node" }, new String[] { SERVICE.toString(), change[1] }));
		}
		new NodesChangedCommand() {
			@Override
			protected CachedPubSubRepositoryClustered getPubSubRepositoryClustered() {
				return node2.getPubSubRepository();
			}
		}.executeCommand(NODE1, null, null, changes);
		// Every change, the unknown one included, is taken from the queue.
		assertTrue(changes.isEmpty());
		assertEquals(List.of("b"), List.copyOf(node2.getPubSubRepository().getRootCollectionSet(SERVICE)));
	}
}
