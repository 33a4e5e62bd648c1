/*
 * Integration tests that each set up a fresh two- or three-host example through Stanzas, feed it
 * input lines and check the printed output. They cover routing to owners, forwarded packets,
 * notifications, statistics, disco answers and hosts leaving. One test starts the example in a
 * child JVM to check its exit codes; another runs the OSGi example.
 */
package telnolor.pubsub.cluster.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telnolor.pubsub.cluster.example.Stanzas.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.junit.jupiter.api.Test;

import telnolor.cluster.ClusterController;
import telnolor.cluster.api.CommandListenerAbstract;
import telnolor.conf.ConfigurationException;
import telnolor.server.Priority;
import telnolor.xml.Element;
import telnolor.xmpp.JID;

/**
 * One test per job, through the starts. With two nodes, pubsub.example.com is owned by node1,
 * its node "b" by node2; with three, by node2 and node3.
 */
class ClusterJobsTest {

	@Test
	void osgiBundleRegistersClassesWhileModulesManagerIsThere() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		OsgiExample.run(new PrintStream(bytes, true));
		// The forName part is removed from each line, so only the class list is compared. It must
		// hold both classes while the service is registered and be empty after it is unregistered
		// and after the stop.
		String both = ": registered classes: [telnolor.pubsub.cluster.PartitionedStrategy, telnolor.pubsub.cluster.PubSubComponentClustered]";
		String none = ": registered classes: []";
		assertEquals(List.of("started" + both, "service unregistered" + none, "service registered again" + both, "stopped" + none),
					 bytes.toString().lines().map(line -> line.replace(", forName: telnolor.pubsub.cluster.PartitionedStrategy", "")).toList());
	}

	/**
	 * Starts a JVM from the same java.home and class path, with the given -D options before -cp,
	 * and runs the example with the single host node1. Its output is discarded, and the exit code
	 * is returned.
	 */
	private static int startWith(String... properties) throws Exception {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
		command.addAll(List.of(properties));
		command.addAll(List.of("-cp", System.getProperty("java.class.path"), ClusterExample.class.getName(), "node1"));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Closing stdin makes the child read end of input at once, so it ends right after
		// start-up.
		process.getOutputStream().close();
		return process.waitFor();
	}

	@Test
	void startUpGuardExitsWithoutClusterSettings() throws Exception {
		// With no settings, and with cluster-mode alone, the child exits with 1. It exits with 0
		// only when the session manager strategy is also set.
		assertEquals(1, startWith());
		assertEquals(1, startWith("-Dcluster-mode=true"));
		assertEquals(0, startWith("-Dcluster-mode=true", "-Dsm-cluster-strategy-class=telnolor.server.cluster.strategy.OnlineUsersCachingStrategy"));
	}

	@Test
	void configurationBuildsTheNamedStrategy() throws Exception {
		Stanzas cluster = new Stanzas(PARTITIONED, "node1");
		assertEquals("telnolor.pubsub.cluster.PartitionedStrategy",
					 cluster.example.nodes.get("node1").getDefaults(new HashMap<>()).get("pubsub-strategy-class"));
		assertTrue(cluster.feed("stats").contains("PubSubClusteringStrategy=class telnolor.pubsub.cluster.PartitionedStrategy"));
		// An unknown strategy class fails while the example is being built.
		assertThrows(ConfigurationException.class, () -> new Stanzas("telnolor.pubsub.cluster.NoSuchStrategy", "node1"));
	}

	@Test
	void clusterControllerChangeMovesBothListeners() throws Exception {
		Stanzas cluster = new Stanzas(PARTITIONED, "node1", "node2");
		// A new controller for node2 takes that host's place in the controllers' shared registry,
		// so node2's commands reach only listeners registered on it. The results printed by node2
		// afterwards show that the component moved its listeners there.
		cluster.example.nodes.get("node2").setClusterController(new ClusterController("node2"));
		cluster.feed(discoItems("node2", "d1"));
		String out = cluster.feed(create("node1", "c1", "b"), subscribe("node1", "s1", "bob@example.com", "b"), discoItems("node2", "d2"));
		assertTrue(out.contains(result("node2", "s1")), out);
		assertTrue(out.contains("node2 >> <iq type=\"result\" id=\"d2\" from=\"pubsub.example.com\" to=\"bob@example.com/r\"><query xmlns=\"http://jabber.org/protocol/disco#items\"><item jid=\"pubsub.example.com\" node=\"b\"/>"), out);
	}

	@Test
	void forwardedPacketsKeepPermissionsAndReachTheOwner() throws Exception {
		Stanzas cluster = new Stanzas(PARTITIONED, "node1", "node2");
		String out = cluster.feed(create("node1", "c1", "b"), subscribe("node1", "s1", "bob@example.com", "b"));
		// s1 arrives at node1 but must be answered exactly once, by node2, the owner of node "b".
		assertEquals(1, count(out, "id=\"s1\""), out);
		assertTrue(out.contains(result("node2", "s1")), out);
		List<String> forwarded = new ArrayList<>();
		// This controller replaces node2 in the registry, so the next forwarded packet reaches
		// this listener instead of the component. It records the sender, the data and the packet
		// id.
		new ClusterController("node2").setCommandListener(new CommandListenerAbstract("packet-forward-pubsub-cmd", Priority.HIGH) {
			@Override
			public void executeCommand(JID fromNode, Set<JID> visitedNodes, Map<String, String> data, Queue<Element> packets) {
				forwarded.add(fromNode + " " + data + " " + packets.peek().getAttributeStaticStr("id"));
			}
		});
		cluster.feed(subscribe("node1", "s2", "bob@example.com", "b"));
		// The forward carries the session manager of node1 as the sender, the AUTH permission as
		// data, and the request s2.
		assertEquals(List.of("sess-man@node1 {perm=AUTH} s2"), forwarded);
	}

	@Test
	void partitionedRoutingByOwner() throws Exception {
		Stanzas cluster = new Stanzas(PARTITIONED, "node1", "node2");
		String out = cluster.feed(create("node2", "c1", "a"), create("node2", "c2", "b"), subscribe("node1", "s1", "bob@example.com", "b"),
								  subscribe("node2", "s2", "bob@example.com", "a"), presence("node1", "bob@example.com"),
								  "node2 <message from=\"bob@example.com/r\" to=\"pubsub.example.com\"><body>hi</body></message>");
		// Creates sent to node2 are answered by node1, and subscribes go to the node's owner: s1
		// for "b" is answered by node2, s2 for "a" by node1.
		assertTrue(out.contains(result("node1", "c1")) && out.contains(result("node1", "c2")), out);
		assertTrue(out.contains(result("node2", "s1")) && out.contains(result("node1", "s2")), out);
		assertEquals(1, count(out, "node1 >> <iq type=\"get\" id=\"caps-1\""), out);
		assertEquals(1, count(out, "node2 >> <iq type=\"get\" id=\"caps-1\""), out);
		// Six lines: two create results, two subscribe results and one caps query from each host;
		// the message yields nothing.
		assertEquals(6, out.lines().count(), out);
	}

	@Test
	void clusteredNodeRequestsRunEverywhereAndAnswerOnce() throws Exception {
		Stanzas cluster = new Stanzas(CLUSTERED_NODE, "node1", "node2");
		cluster.feed(create("node1", "c1", "news"), subscribe("node1", "s1", "bob@example.com", "news"));
		String out = cluster.feed(publish("node2", "p1", "news", "<item><entry>one</entry></item>"),
								  iq("node2", "set", "a1", "alice@example.com", "pubsub.example.com",
									 "<command xmlns=\"http://jabber.org/protocol/commands\" node=\"publish-item\"><x xmlns=\"jabber:x:data\" type=\"submit\">"
											 + "<field var=\"node\"><value>news</value></field><field var=\"item-id\"><value/></field>"
											 + "<field var=\"entry\"><value>two</value></field></x></command>"),
								  iq("node1", "get", "g1", "bob@example.com", "pubsub.example.com", "<pubsub xmlns=\"" + PUBSUB + "\"><items node=\"news\"/></pubsub>"));
		// p1 and a1 arrive at node2 and are answered there exactly once. The three ids appear once
		// each in total, so the copies run on node1 stay silent.
		assertEquals(1, count(out, result("node2", "p1")), out);
		assertEquals(1, count(out, result("node2", "a1")), out);
		assertEquals(3, count(out, "id=\"p1\"") + count(out, "id=\"a1\"") + count(out, "id=\"g1\""), out);
		List<String> ids = new ArrayList<>();
		// Takes the item id from each notification node1 sends to bob; the regex keeps only the id
		// attribute.
		out.lines().filter(line -> line.startsWith("node1 >> <message")).forEach(line -> ids.add(line.replaceAll(".*<item id=\"([^\"]+)\".*", "$1")));
		assertEquals(2, ids.size(), out);
		// The items query lists both entries under the same ids the notifications carried, in
		// publish order, so every node used the same generated ids.
		assertTrue(out.contains("<items node=\"news\"><item id=\"" + ids.get(0) + "\"><entry>one</entry></item><item id=\"" + ids.get(1)
										+ "\"><entry>two</entry></item></items>"), out);
	}

	@Test
	void oneNotificationPerSubscriber() throws Exception {
		Stanzas cluster = new Stanzas(CLUSTERED_NODE, "node1", "node2");
		String out = cluster.feed(create("node1", "c1", "news"), subscribe("node2", "s1", "bob@example.com", "news"),
								  pubsub("node1", "s2", "alice@example.com", PUBSUB, "<subscribe node=\"news\" jid=\"dave@remote.org\"/>"),
								  publish("node1", "p1", "news", "<item id=\"i1\"/>"));
		assertEquals(2, count(out, "<message"), out);
		assertEquals(1, count(out, "node2 >> <message from=\"pubsub.example.com\" to=\"bob@example.com\">"), out);
		assertEquals(1, count(out, "node1 >> <message from=\"pubsub.example.com\" to=\"dave@remote.org\">"), out);
	}

	@Test
	void remoteNodesAreReadOncePerPacket() throws Exception {
		Stanzas cluster = new Stanzas(PARTITIONED, "node1", "node2", "node3");
		String out = cluster.feed(create("node2", "c1", "b"), discoItems("node1", "d1"), title("node2", "t1", "b", "Old"),
								  discoItems("node1", "d2"), title("node2", "t2", "b", "New"), discoItems("node1", "d3"));
		// With three hosts, node "b" is owned elsewhere than node1. Each disco listing at node1
		// after a title change shows the new name, so node1 does not keep a stale copy between
		// packets.
		assertTrue(out.contains(result("node2", "t1")) && out.contains(result("node2", "t2")), out);
		assertTrue(out.contains("<item jid=\"pubsub.example.com\" node=\"b\" name=\"Old\"/>"), out);
		assertTrue(out.contains("<item jid=\"pubsub.example.com\" node=\"b\" name=\"New\"/>"), out);
	}

	@Test
	void changesReachTheOtherNodes() throws Exception {
		Stanzas cluster = new Stanzas(PARTITIONED, "node1", "node2");
		cluster.feed(create("node1", "c1", "a"), create("node1", "c2", "b"), subscribe("node1", "s1", "bob@example.com", "a"), discoItems("node2", "d1"));
		String out = cluster.feed(title("node1", "t1", "b", "Title"), discoItems("node2", "d2"));
		assertTrue(out.contains("<item jid=\"pubsub.example.com\" node=\"b\" name=\"Title\"/>"), out);
		out = cluster.feed(pubsub("node1", "x1", "alice@example.com", PUBSUB + "#owner", "<delete node=\"b\"/>"), discoItems("node2", "d3"));
		// After the delete at node1, node2's listing no longer contains "b".
		assertTrue(out.contains(result("node1", "x1")) && !out.contains("node=\"b\""), out);
		out = cluster.feed(iq("node2", "set", "r1", "bob@example.com", "pubsub.example.com", "<query xmlns=\"jabber:iq:register\"><remove/></query>"),
						   publish("node1", "p1", "a", "<item id=\"i1\"/>"));
		// Bob's unregister at node2 drops his subscription to "a", so the publish at node1 sends
		// no message.
		assertTrue(out.contains(result("node2", "r1")) && out.contains(result("node1", "p1")) && !out.contains("<message"), out);
	}

	@Test
	void presenceCollectedOnlyWhereTheSessionIs() throws Exception {
		Stanzas cluster = new Stanzas(CLUSTERED_NODE, "node1", "node2");
		String out = cluster.feed(presence("node1", "bob@example.com"));
		// The session is on node1, so only node1 asks for caps; node2 prints nothing.
		assertEquals(1, count(out, "node1 >> <iq type=\"get\" id=\"caps-1\" from=\"pubsub.example.com\" to=\"bob@example.com/r\">"), out);
		assertEquals(1, out.lines().count(), out);
	}

	@Test
	void statisticsCountLocalAndForwardedPackets() throws Exception {
		Stanzas cluster = new Stanzas(CLUSTERED_NODE, "node1", "node2");
		cluster.feed(create("node1", "c1", "news"), subscribe("node1", "s1", "bob@example.com", "news"));
		// One call of each hook brings the counts into every "last period" statistic.
		cluster.example.forEachNode(node -> {
			node.everySecond();
			node.everyMinute();
			node.everyHour();
		});
		String out = cluster.feed("stats");
		for (String period : List.of("hour", "minute", "second")) {
			// Two packets arrived at node1 and both were processed there; one of them, s1, was
			// also forwarded, and node2 processed that one.
			assertTrue(out.contains("node1 pubsub/Locally processed packets last " + period + " = 2"), out);
			assertTrue(out.contains("node1 pubsub/Forwarded packets last " + period + " = 1"), out);
			assertTrue(out.contains("node2 pubsub/Locally processed packets last " + period + " = 1"), out);
		}
		// Another everySecond call alone resets the last-second count to 0 while the last-minute
		// count stays at 2.
		cluster.example.forEachNode(node -> node.everySecond());
		out = cluster.feed("stats");
		assertTrue(out.contains("node1 pubsub/Locally processed packets last second = 0"), out);
		assertTrue(out.contains("node1 pubsub/Locally processed packets last minute = 2"), out);
	}

	@Test
	void componentInfoAndDiscoNameTheClustering() throws Exception {
		Stanzas cluster = new Stanzas(CLUSTERED_NODE, "node1");
		String out = cluster.feed("stats", iq("node1", "get", "i1", "bob@example.com", "pubsub.example.com", "<query xmlns=\"http://jabber.org/protocol/disco#info\"/>"));
		// The component info line names the clustering strategy class.
		assertTrue(out.contains("node1 pubsub: telnolor.pubsub.cluster.PubSubComponentClustered {PubSubClusteringStrategy=class " + CLUSTERED_NODE + "}"), out);
		assertTrue(out.contains("<identity category=\"pubsub\" type=\"service\" name=\"Publish-Subscribe acs-clustered\"/>"), out);
	}

	@Test
	void leavingNodeChangesOwners() throws Exception {
		Stanzas cluster = new Stanzas(PARTITIONED, "node1", "node2", "node3");
		String out = cluster.feed(create("node1", "c1", "b"), subscribe("node1", "s1", "bob@example.com", "b"));
		// With three hosts, node "b" is owned by node3; after node3 leaves, node2 owns it and
		// answers s2.
		assertTrue(out.contains(result("node3", "s1")), out);
		out = cluster.feed("leave node3", subscribe("node1", "s2", "bob@example.com", "b"));
		assertTrue(out.contains(result("node2", "s2")), out);
	}
}
