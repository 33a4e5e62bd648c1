/*
 * Wraps an example whose output goes to an in-memory buffer, so feed() can return exactly the
 * lines printed for its input. The static builders write input lines "HOST <stanza/>" for users of
 * example.com with resource r and for service pubsub.example.com. result() and count() help match
 * output lines.
 */
package telnolor.pubsub.cluster.example;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

/**
 * Runs a cluster example and builds its input lines; service pubsub.example.com, users of
 * example.com with resource r.
 */
class Stanzas {

	static final String PUBSUB = "http://jabber.org/protocol/pubsub";
	/**
	 * null leaves the component's default strategy, PartitionedStrategy, in place.
	 */
	static final String PARTITIONED = null;
	static final String CLUSTERED_NODE = "telnolor.pubsub.cluster.ClusteredNodeStrategy";

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	final ClusterExample example;

	Stanzas(String strategyClass, String... hosts) throws Exception {
		example = new ClusterExample(strategyClass, List.of(hosts), new PrintStream(bytes, true));
	}

	/**
	 * The printed lines for these input lines.
	 */
	String feed(String... lines) throws Exception {
		// Clearing first makes the returned text hold only the output of these lines. Each line is
		// fully drained before the next starts.
		bytes.reset();
		for (String line : lines) {
			example.line(line);
		}
		return bytes.toString();
	}

	static String iq(String host, String type, String id, String user, String to, String body) {
		return host + " <iq type=\"" + type + "\" id=\"" + id + "\" from=\"" + user + "/r\" to=\"" + to + "\">" + body + "</iq>";
	}

	static String pubsub(String host, String id, String user, String xmlns, String action) {
		return iq(host, "set", id, user, "pubsub.example.com", "<pubsub xmlns=\"" + xmlns + "\">" + action + "</pubsub>");
	}

	static String create(String host, String id, String node) {
		// Nodes are always created by alice, who then owns them.
		return pubsub(host, id, "alice@example.com", PUBSUB, "<create node=\"" + node + "\"/>");
	}

	static String subscribe(String host, String id, String user, String node) {
		return pubsub(host, id, user, PUBSUB, "<subscribe node=\"" + node + "\"/>");
	}

	static String publish(String host, String id, String node, String item) {
		return pubsub(host, id, "alice@example.com", PUBSUB, "<publish node=\"" + node + "\">" + item + "</publish>");
	}

	static String title(String host, String id, String node, String title) {
		// An owner request that submits a data form changing only pubsub#title.
		return pubsub(host, id, "alice@example.com", PUBSUB + "#owner", "<configure node=\"" + node
				+ "\"><x xmlns=\"jabber:x:data\" type=\"submit\"><field var=\"pubsub#title\"><value>" + title
				+ "</value></field></x></configure>");
	}

	static String discoItems(String host, String id) {
		return iq(host, "get", id, "bob@example.com", "pubsub.example.com", "<query xmlns=\"http://jabber.org/protocol/disco#items\"/>");
	}

	static String presence(String host, String user) {
		return host + " <presence from=\"" + user + "/r\" to=\"pubsub.example.com\"><c xmlns=\"http://jabber.org/protocol/caps\" node=\"http://client\" ver=\"v1\"/></presence>";
	}

	static String result(String host, String id) {
		// Only a prefix, so any attributes after the id still match.
		return host + " >> <iq type=\"result\" id=\"" + id + "\"";
	}

	static int count(String out, String part) {
		// Counts literal, non-overlapping matches. With limit -1 the trailing empty piece is kept,
		// so a match at the end counts: "a>>b>>" split on ">>" gives three pieces, so 2.
		return out.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}
}
