/*
 * Routes pubsub traffic in a cluster where every node holds every pubsub node. getNodesForPacket
 * picks the target cluster nodes for each stanza: state-changing requests go to all connected
 * nodes, while reads and traffic sent by the component stay local. When a non-get IQ is handled
 * only locally, its id is stored in the per-thread filterResponse; filterOutPacket uses it to drop
 * the matching result or error, and wrapNodeConfig uses it to switch off item persistence. Node
 * and user changes are queued in the per-thread nodesModifications and sent as one
 * NodesChangedCommand when packetProcessed runs after the packet. Subscriptions are narrowed so a
 * subscriber is served by the node holding its session or, failing that, the node its bare JID
 * hashes to.
 */
package telnolor.pubsub.cluster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.component2.exceptions.ComponentException;
import telnolor.pubsub.AbstractNodeConfig;
import telnolor.pubsub.LeafNodeConfig;
import telnolor.pubsub.cluster.commands.NodesChangedCommand;
import telnolor.pubsub.exceptions.PubSubException;
import telnolor.pubsub.modules.PublishItemModule;
import telnolor.pubsub.repository.cached.NodeSubscriptions;
import telnolor.pubsub.repository.stateless.UsersSubscription;
import telnolor.server.Packet;
import telnolor.sys.TelnolorRuntime;
import telnolor.xml.Element;
import telnolor.xmpp.Authorization;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;
import telnolor.xmpp.StanzaType;

/**
 * Class implements strategy for cluster mode with no partitioning on nodes
 * level.
 */
public class ClusteredNodeStrategy
		extends AbstractStrategy
		implements StrategyIfc {

	private static final Logger logger = Logger.getLogger(ClusteredNodeStrategy.class.getCanonicalName());

	/**
	 * Path to the publish element; requests containing it are broadcast, and sendException checks
	 * it to withhold errors for publishes the component sent on.
	 */
	private static final String[] PUBLISH_PATH = { "iq", "pubsub", "publish" };

	/**
	 * Names of elements of {@code PUBSUB_PATH} which cause a packet to be
	 * forwarded to all cluster nodes
	 */
	public static final String[] FORWARD_ELEMENTS = { "publish", "retract", "subscribe", "unsubscribe", "options",
													  "default" };

	/**
	 * Set of names from {@link #FORWARD_ELEMENTS}
	 */
	private final Set<String> forwardElements = new HashSet<String>(Arrays.asList(FORWARD_ELEMENTS));

	/**
	 * Gives the command that applies node changes received from other cluster nodes access to the
	 * component's clustered repository; setClusterController registers it as a listener.
	 */
	private NodesChangedCommand nodesChangedCommand = new NodesChangedCommand() {
		@Override
		protected CachedPubSubRepositoryClustered getPubSubRepositoryClustered() {
			return pubSubComponent.getPubSubRepository();
		}
	};

	/**
	 * Contains packet ID which response have to be removed from queue
	 */
	private final ThreadLocal<String> filterResponse = new ThreadLocal<String>();

	@Override
	public boolean filterOutPacket(Packet packet) {
		// Only IQ result or error stanzas are candidates, and only while this thread holds an id
		// stored by getNodesForPacket. For example, a result with id "a1" is dropped only if this
		// thread routed request "a1" locally and packetProcessed has not yet cleared it.
		if (packet.getElemName() == "iq" &&
				(packet.getType() == StanzaType.result || packet.getType() == StanzaType.error)) {
			String idToFilter = filterResponse.get();
			if (idToFilter != null) {
				String id = packet.getAttributeStaticStr("id");
				boolean filter = (id != null && id.equals(idToFilter));

				if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST, "filtering result: {0}, idToFilter: {1}, for packet: {2}",
							   new Object[] { filter, idToFilter, packet });
				}

				return filter;
			}
		}
		return false;
	}

	@Override
	public List<JID> getNodesForPacket(final Packet packet) throws PubSubException {
		// Presence from the pubsub component itself stays on this node; any other presence goes to
		// all nodes from getNodesConnectedWithLocal.
		if (packet.getElemName() == "presence") {
			if (pubSubComponent != null && pubSubComponent.getName().equals(packet.getPacketFrom().getLocalpart())) {
				if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST, "Presence packet from pubsub component, returning local node, packet: {0}",
							   new Object[] { packet });
				}
				return Collections.singletonList(this.getLocalNodeJid());

			} else {
				if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST, "Presence packet - other, returning all nodes, packet: {0}",
							   new Object[] { packet });
				}
				return this.getNodesConnectedWithLocal();
			}
		} else if (packet.getElemName() == "message") {
			if (logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "Message packet, returning current node, packet: {0}",
						   new Object[] { packet });
			}
			return Collections.singletonList(this.getLocalNodeJid());
		} else if (packet.getElemName() == "iq") {
			JID serviceJID = packet.getStanzaTo();

			// Only the first element under PUBSUB_PATH supplies the node attribute that decides
			// the route; the whole list is scanned later for forwardable actions.
			List<Element> items = packet.getElemChildrenStaticStr(PUBSUB_PATH);
			Element pubsub = (items != null && !items.isEmpty()) ? items.get(0) : null;
			Element commandElem = packet.getElement().findChildStaticStr(new String[] { "iq", "command" });
			if (pubsub == null) {
				// Ad-hoc commands not sent by the component are broadcast. An empty item-id field
				// value is first filled with a random UUID, so every node receiving this packet
				// sees the same id.
				if (commandElem != null && (pubSubComponent == null ||
						!pubSubComponent.getName().equals(packet.getPacketFrom().getLocalpart()))) {
					if (logger.isLoggable(Level.FINEST)) {
						logger.log(Level.FINEST, "IQ packet, ad-hoc command, returning all nodes, packet: {0}",
								   new Object[] { packet });
					}

					List<Element> fields = commandElem.getChildrenStaticStr(new String[] { "command", "x" });
					if (fields != null && !fields.isEmpty()) {
						for (Element field : fields) {
							if (field.getAttributeStaticStr("var") != null &&
									field.getAttributeStaticStr("var").equals("item-id")) {
								if (field.getChild("value") != null && field.getChild("value").getCData() == null) {
									field.getChild("value").setCData(UUID.randomUUID().toString());
								}
							}
						}
					}

					return this.getNodesConnectedWithLocal();

				} else if (packet.getType() == StanzaType.result) {
					Element elem = packet.getElement().getChild("query", "http://jabber.org/protocol/disco#info");
					if (elem != null && elem.getAttributeStaticStr("node") != null) {
						if (pubSubComponent != null && packet.getPacketFrom() != null &&
								pubSubComponent.getName().equals(packet.getPacketFrom().getLocalpart())) {
							if (logger.isLoggable(Level.FINEST)) {
								logger.log(Level.FINEST,
										   "IQ packet, forwarded disco#info for CAPS, returning local node, packet: {0}",
										   new Object[] { packet });
							}
							return Collections.singletonList(this.getLocalNodeJid());
						} else {
							if (logger.isLoggable(Level.FINEST)) {
								logger.log(Level.FINEST,
										   "IQ packet, disco#info for CAPS, returning all nodes, packet: {0}",
										   new Object[] { packet });
							}

							return this.getNodesConnectedWithLocal();
						}
					}
				}
				// Non-get IQs without a pubsub element run only here. Their id is stored so that
				// filterOutPacket can drop the reply and wrapNodeConfig can disable persistence
				// while this packet is processed; get requests are not recorded, so their replies
				// pass through.
				if (packet.getType() != StanzaType.get) {
					if (logger.isLoggable(Level.FINEST)) {
						logger.log(Level.FINEST, "adding packet to filterResponse, id: {0}, filterResponse: {1}",
								   new Object[] { packet.getAttributeStaticStr("id"), filterResponse });
					}

					filterResponse.set(packet.getAttributeStaticStr("id"));
				}
				if (logger.isLoggable(Level.FINEST)) {
					logger.log(Level.FINEST, "IQ packet, other, returning current node, packet: {0}",
							   new Object[] { packet });
				}

				return Collections.singletonList(this.getLocalNodeJid());

			} else {
				String node = pubsub.getAttributeStaticStr("node");
				// Requests with no node attribute, or with a configure action, go to the single
				// node that getNodeForServiceJid picks for the addressed service.
				if (node == null || isNodeConfigure(pubsub)) {
					JID nodeJid = this.getNodeForServiceJid(serviceJID);
					if (logger.isLoggable(Level.FINEST)) {
						logger.log(Level.FINEST,
								   "IQ packet, configuration or related to nodes, returning dedicated node, nodeJid: {0}, packet: {1}",
								   new Object[] { nodeJid, packet });
					}

					return Collections.singletonList(nodeJid);

				} else {
					// canForward becomes true if any element under PUBSUB_PATH is named in
					// forwardElements; for example, a subscribe child makes it true even without a
					// publish element.
					boolean canForward = false;
					if (items != null) {
						for (Element e : items) {
							canForward |= forwardElements.contains(e.getName());
						}
					}

					Element publish = packet.getElement().findChildStaticStr(PUBLISH_PATH);

					// The request stays local when the pubsub component sent it, or when it has
					// neither a publish element nor a forwardable action. In that case a non-get
					// request records its id for response filtering.
					if ((pubSubComponent != null && pubSubComponent.getName().equals(packet.getPacketFrom()
							.getLocalpart())) ||
							(publish == null && !canForward)) {
						if (packet.getType() != StanzaType.get) {
							if (logger.isLoggable(Level.FINEST)) {
								logger.log(Level.FINEST, "adding packet to filterResponse, id: {0}, filterResponse: {1}",
										   new Object[] { packet.getAttributeStaticStr("id"), filterResponse });
							}

							filterResponse.set(packet.getAttributeStaticStr("id"));
						}
						if (logger.isLoggable(Level.FINEST)) {
							logger.log(Level.ALL, "IQ other packet, local node, packet: {0}", packet);
						}

						return Collections.singletonList(this.getLocalNodeJid());
					} else {
						// Publish items lacking an id get a random UUID here, before the packet is
						// returned for broadcast, so all nodes store the item under one id.
						List<Element> children = publish != null ? publish.getChildren() : null;
						if (children != null) {
							for (Element item : children) {
								if (item.getAttributeStaticStr("id") == null) {
									item.setAttribute("id", UUID.randomUUID().toString());
								}
							}
						}
					}

					// For a stanza addressed to a JID with a localpart while persistent PEP is
					// enabled, the PEP node is ensured before broadcasting. A missing publish
					// module aborts with internal-server-error.
					if (packet.getStanzaTo().getLocalpart() != null && config.isPepPeristent()) {
						PublishItemModule itemsModule = pubSubComponent.getPublishItemModule();
						if (itemsModule == null) {
							throw new PubSubException(Authorization.INTERNAL_SERVER_ERROR);
						}
						itemsModule.ensurePepNode(packet.getStanzaTo().getBareJID(), node,
												  packet.getStanzaFrom().getBareJID());
					}

					if (logger.isLoggable(Level.FINEST)) {
						logger.log(Level.FINEST,
								   "IQ packet, forwarding to all nodes, forwardElementsMatch: {0}, packet: {1}",
								   new Object[] { canForward, packet });
					}

					return this.getNodesConnectedWithLocal();

				}

			}

		} else {
			// Stanzas other than presence, message and iq are logged, and the method returns null
			// instead of a node list.
			logger.log(Level.SEVERE, "received unknown packet = {0}", packet);
			return null;
		}
	}

	@Override
	public boolean isLocalNode(BareJID serviceJid, String name) {
		// Every node holds all pubsub nodes under this strategy, so any node name counts as local.
		return true;
	}

	@Override
	public void nodeAddedToRootCollection(BareJID serviceJid, String nodeName) {
		// Added to this thread's modification queue; packetProcessed sends the batch to the other
		// nodes once the current packet is done.
		this.nodesModifications.get()
				.offer(new Element("root-node-added", new String[] { "service-jid", "node" },
								   new String[] { serviceJid.toString(), nodeName }));
	}

	@Override
	public void nodeRemovedFromRootCollection(BareJID serviceJid, String nodeName) {
		this.nodesModifications.get()
				.offer(new Element("root-node-removed", new String[] { "service-jid", "node" },
								   new String[] { serviceJid.toString(), nodeName }));
	}

	@Override
	public void nodeConfigurationChanged(BareJID serviceJid, String nodeName) {
		this.nodesModifications.get()
				.offer(new Element("node-config-changed", new String[] { "service-jid", "node" },
								   new String[] { serviceJid.toString(), nodeName }));
	}

	/**
	 * Method sends queued node modifications to other cluster nodes
	 */
	public void notifyNodeConfigurationChanges() {
		// Takes this thread's queue and detaches it from the thread-local before sending it, with
		// this node as sender, to the nodes from getNodesConnected.
		List<JID> allNodes = getNodesConnected();
		Queue<Element> data = nodesModifications.get();
		nodesModifications.remove();
		Map<String, String> params = prepareCommandData(null, null);

		cl_controller.sendToNodes(NodesChangedCommand.NODES_CHANGED_CMD, params, data, getLocalNodeJid(), null,
								  allNodes.toArray(new JID[allNodes.size()]));
	}

	/**
	 * We should return whether we success to send exception or no. Without this
	 * in cluster we could send more than one error to the same client. When
	 * node doesn't handle packet (has not all data) we should not report error
	 * to client.
	 *
	 * @param packet
	 * @param e
	 * @return {@code false} for publish requests coming from pubsub component
	 */
	@Override
	public boolean sendException(Packet packet, ComponentException e) {
		if (pubSubComponent.getName().equals(packet.getPacketFrom().getLocalpart()) &&
				packet.getElement().findChildStaticStr(PUBLISH_PATH) != null) {
			return false;
		}
		return super.sendException(packet, e);
	}

	@Override
	public void setClusterController(ClusterControllerIfc cl_controller) {
		// Unregisters the listener from any previous controller before the new one is stored, so
		// command callbacks arrive only through the current controller.
		if (this.cl_controller != null) {
			this.cl_controller.removeCommandListener(nodesChangedCommand);
		}
		super.setClusterController(cl_controller);
		this.cl_controller.setCommandListener(nodesChangedCommand);
	}

	@Override
	public void setProperties(Map<String, Object> props) {

	}

	private boolean handleLocally(BareJID jid) {
		// Picks the owning node from the bare JID's hash code; returns true only when that owner
		// is this node.
		JID nodeJid = getNodeForHashCode(jid.hashCode());
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "NodeJIDhandleLocally, jid: {0}, nodeJid: {1}", new Object[] { jid, nodeJid });
		}
		return localNodeJid.equals(nodeJid);
	}

	@Override
	public boolean isOnlineLocally(JID jid) {
		TelnolorRuntime telnolorRuntime = TelnolorRuntime.getTelnolorRuntime();
		// A local-domain JID that is online somewhere in the cluster counts as local only if its
		// session is on this node. Every other JID falls back to hash ownership in handleLocally.
		if (pubSubComponent.isLocalDomain(jid.getDomain()) && telnolorRuntime.isJidOnline(jid)) {
			return telnolorRuntime.isJidOnlineLocally(jid);
		} else {
			return handleLocally(jid.getBareJID());
		}
	}

	@Override
	public AbstractNodeConfig wrapNodeConfig(BareJID serviceJid, String nodeName, final AbstractNodeConfig config) {
		// Persistence is switched off only while this thread holds a filtered response id, that
		// is, during a non-get IQ that getNodesForPacket kept local. The config object is changed
		// in place and returned.
		if ((config instanceof LeafNodeConfig) && filterResponse.get() != null) {
			// item will be persisted by another cluster node
			((LeafNodeConfig) config).setValue("pubsub#persist_items", false);
			if (logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST,
						   "forcing item to ignore persistence setting for node {0} on request {1} as item it will be saved by other cluster node",
						   new Object[] { nodeName, filterResponse.get() });
			}
		} else {
			if (logger.isLoggable(Level.FINEST)) {
				logger.log(Level.FINEST, "Not wrapping nodeConfig, filterResponse: {0}", filterResponse.get());
			}
		}
		return config;
	}

	@Override
	public NodeSubscriptions wrapNodeSubscriptions(final telnolor.pubsub.repository.NodeSubscriptions nodeSubscriptions) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "wrapNodeSubscriptions[1], nodeSubscriptions: {0}", nodeSubscriptions);
		}
		return new NodeSubscriptions(nodeSubscriptions) {

			@Override
			public UsersSubscription[] getSubscriptionsForPublish() {
				// Filters the base subscriber list by the same rule as isOnlineLocally. For
				// example, a local-domain user online on another node is dropped and one online
				// here is kept, while an offline or remote-domain user is kept only if its bare
				// JID hashes to this node.
				UsersSubscription[] allSubs = super.getSubscriptionsForPublish();
				if (log.isLoggable(Level.FINEST)) {
					log.log(Level.FINEST, "wrapNodeSubscriptions[2], nodeSubscriptions(this): {0}, allSubs: {1}",
							new Object[] { this, Arrays.asList(allSubs) });
				}
				if (allSubs == null || allSubs.length == 0) {
					// if there are no subscriptions then return before making
					// any request
					return allSubs;
				}
				TelnolorRuntime telnolorRuntime = TelnolorRuntime.getTelnolorRuntime();
				List<UsersSubscription> subs = new ArrayList<UsersSubscription>();

				for (int i = 0; i < allSubs.length; i++) {
					UsersSubscription sub = allSubs[i];
					if (log.isLoggable(Level.FINEST)) {
						log.log(Level.FINEST,
								"procesing sub: {0}, isLocalDomain: {1}, jidOnline: {2}, onlineLocally: {3}, handleLocally: {4} ",
								new Object[] { sub,
											   pubSubComponent.isLocalDomain(sub.getJid().getDomain()),
											   telnolorRuntime.isJidOnline(JID.jidInstance(sub.getJid())),
											   telnolorRuntime.isJidOnlineLocally(sub.getJid()),
											   handleLocally(sub.getJid()) });
					}
					if (pubSubComponent.isLocalDomain(sub.getJid().getDomain()) &&
							telnolorRuntime.isJidOnline(JID.jidInstance(sub.getJid()))) {
						if (telnolorRuntime.isJidOnlineLocally(sub.getJid())) {
							subs.add(sub);
						}
					} else if (handleLocally(sub.getJid())) {
						subs.add(sub);
					}
				}
				if (log.isLoggable(Level.FINEST)) {
					log.log(Level.FINEST, "wrapNodeSubscriptions[3], subs: {0}", subs);
				}
				return subs.toArray(new UsersSubscription[subs.size()]);
			}

		};
	}

	@Override
	public void packetProcessed() {
		// The stored id is cleared first, so the next packet on this thread starts without a
		// filter. Queued node changes are then sent, but only if any were recorded.
		filterResponse.remove();
		if (!nodesModifications.get().isEmpty()) {
			notifyNodeConfigurationChanges();
		}
		super.packetProcessed();
	}

	@Override
	public void userRemoved(BareJID serviceJid) {
		// Queued like the node events and broadcast once the packet is done.
		this.nodesModifications.get()
				.offer(new Element("user-removed", new String[] { "service-jid" }, new String[] { serviceJid.toString() }));
	}

}
