/*
 * Runs several clustered pubsub components in one process, one per host, and drives them from text
 * lines. The constructor configures every host's component with the same repository URL and its
 * own cluster controller, and connects it pairwise with the hosts created before it. line() turns
 * one input line into a statistics printout, a host leaving, or a packet queued at one host. It
 * then runs every queue and prints what each host emits, round after round, until no host reports
 * work. main feeds stdin to line() while one timer thread calls the periodic hooks; both paths
 * lock the example, so the hooks never run in the middle of a line.
 */
package telnolor.pubsub.cluster.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import telnolor.cluster.ClusterController;
import telnolor.pubsub.cluster.PubSubComponentClustered;
import telnolor.server.Packet;
import telnolor.server.Permissions;
import telnolor.stats.StatisticsList;
import telnolor.sys.TelnolorRuntime;
import telnolor.xml.ElementParser;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;
import telnolor.xmpp.StanzaType;

/**
 * The host's part for a cluster in one JVM: a component and a cluster connection per host, all on
 * one shared store, fed with stanza lines.
 * <p>
 * Arguments: {@code [--strategy CLASS] HOST...}. Input lines: {@code HOST <stanza/>} (a client
 * stanza arriving at HOST), {@code stats}, {@code leave HOST}. Outgoing packets are printed as
 * {@code HOST >> <xml/>}.
 */
public class ClusterExample {

	/**
	 * Package-visible so the tests can reach each host's component. The LinkedHashMap keeps the
	 * hosts in argument order, which is the order the constructor connects them in and the order
	 * line() drains them in.
	 */
	final Map<String, PubSubComponentClustered> nodes = new LinkedHashMap<>();
	/**
	 * Kept per host so that "leave HOST" can find the controller and take it out of the cluster.
	 */
	private final Map<String, ClusterController> controllers = new LinkedHashMap<>();
	private final PrintStream out;

	public ClusterExample(String strategyClass, List<String> hosts, PrintStream out) throws Exception {
		this.out = out;
		// Every host of this example gets this same URL. The host list and nanoTime make it differ
		// between examples created in one JVM, such as one per test.
		String store = "memory:" + hosts + "@" + System.nanoTime();
		for (String host : hosts) {
			PubSubComponentClustered component = new PubSubComponentClustered();
			component.setName("pubsub");
			component.setDefHostName(BareJID.bareJIDInstance(host));
			// Starts from the component's own defaults. The strategy entry is replaced only when a
			// class was given, so null keeps the default strategy.
			Map<String, Object> props = component.getDefaults(new LinkedHashMap<>());
			if (strategyClass != null) {
				props.put("pubsub-strategy-class", strategyClass);
			}
			props.put("pubsub-repo-url", store);
			component.setProperties(props);
			controllers.put(host, new ClusterController(host));
			component.setClusterController(controllers.get(host));
			// The new host is announced to every earlier host and each earlier host to it, before
			// it is put in the map, so it never connects to itself. For node1, node2, node3, node3
			// gets node1 and node2, and each of those gets node3.
			for (Map.Entry<String, PubSubComponentClustered> other : nodes.entrySet()) {
				other.getValue().nodeConnected(host);
				component.nodeConnected(other.getKey());
			}
			nodes.put(host, component);
		}
	}

	/**
	 * Shares the example's lock with line(), so timer callbacks wait for a line to finish; line()
	 * calls this too, which works because the lock is reentrant.
	 */
	public synchronized void forEachNode(Consumer<PubSubComponentClustered> action) {
		nodes.values().forEach(action);
	}

	/**
	 * Takes one input line, then runs every node's queue until all are empty.
	 */
	public synchronized void line(String line) throws Exception {
		// At most two parts: the first word is a command or a host, and the rest is the stanza,
		// which may contain spaces. "node1 <iq .../>" gives ["node1", "<iq .../>"]; "stats" gives
		// ["stats"].
		String[] words = line.trim().split("\\s+", 2);
		if (words[0].equals("stats")) {
			for (Map.Entry<String, PubSubComponentClustered> node : nodes.entrySet()) {
				out.println(node.getKey() + " " + node.getValue().getComponentInfo());
				StatisticsList list = new StatisticsList();
				node.getValue().getStatistics(list);
				list.forEach(stat -> out.println(node.getKey() + " " + stat));
			}
		} else if (words[0].equals("leave")) {
			// words[1] must name a current host. For an unknown host, remove returns null and the
			// call throws, which main prints as an error line. The hosts that stay are told about
			// the departure only after it is out of the map, so it is not told about itself.
			controllers.remove(words[1]).leave();
			nodes.remove(words[1]);
			forEachNode(node -> node.nodeDisconnected(words[1]));
		} else {
			// The packet appears to come from the host's session manager with AUTH permissions,
			// like an authenticated client stanza arriving at that node.
			Packet packet = Packet.packetInstance(ElementParser.parse(words[1]));
			packet.setPacketFrom(JID.jidInstance("sess-man@" + words[0]));
			packet.setPermissions(Permissions.AUTH);
			// An unavailable presence ends the sender's session in the runtime. Any other stanza
			// opens it with this host, so the runtime knows on which node each user's session
			// lives.
			if (packet.getElemName() == "presence" && packet.getType() == StanzaType.unavailable) {
				TelnolorRuntime.getTelnolorRuntime().closeSession(packet.getStanzaFrom());
			} else {
				TelnolorRuntime.getTelnolorRuntime().openSession(packet.getStanzaFrom(), words[0]);
			}
			nodes.get(words[0]).addPacketNB(packet);
		}
		// Forwarding can put work into the queue of a host this round has already passed. Rounds
		// therefore repeat until one full round in which no processQueue call returns true. Before
		// each host is processed, setLocalNode marks it as the local node, and its output is
		// printed at once with the host as prefix.
		for (boolean busy = true; busy; ) {
			busy = false;
			for (Map.Entry<String, PubSubComponentClustered> node : nodes.entrySet()) {
				TelnolorRuntime.getTelnolorRuntime().setLocalNode(node.getKey());
				busy |= node.getValue().processQueue();
				for (Packet packet; (packet = node.getValue().pollOutPacket()) != null; ) {
					out.println(node.getKey() + " >> " + packet.getElement());
				}
			}
		}
	}

	public static void main(String[] args) throws Exception {
		// "--strategy X node1 node2" gives first = 2, strategy X and hosts node1, node2.
		// "--strategy" alone is only one argument, so it counts as a host name.
		int first = args.length > 1 && args[0].equals("--strategy") ? 2 : 0;
		ClusterExample example = new ClusterExample(first == 2 ? args[1] : null,
													Arrays.asList(args).subList(first, args.length), System.out);
		// One thread serves all three periods, each first run one unit after start.
		ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor();
		timers.scheduleAtFixedRate(() -> example.forEachNode(PubSubComponentClustered::everySecond), 1, 1, TimeUnit.SECONDS);
		timers.scheduleAtFixedRate(() -> example.forEachNode(PubSubComponentClustered::everyMinute), 1, 1, TimeUnit.MINUTES);
		timers.scheduleAtFixedRate(() -> example.forEachNode(PubSubComponentClustered::everyHour), 1, 1, TimeUnit.HOURS);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// Reads until end of input. Blank lines are skipped, and a failing line prints "error:
		// ..." without ending the loop.
		for (String line; (line = in.readLine()) != null; ) {
			try {
				if (!line.isBlank()) {
					example.line(line);
				}
			} catch (Exception e) {
				System.out.println("error: " + e);
			}
		}
		// The executor's thread is not a daemon, so the JVM could not exit on end of input without
		// this.
		timers.shutdownNow();
	}
}
