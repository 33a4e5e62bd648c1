/*
 * Routes pubsub traffic in a cluster where each pubsub node belongs to one cluster node, chosen by
 * hashing the service JID and node name. getNodesForPacket sends each pubsub request to its owner
 * alone. Presence not sent by the component, and capabilities disco#info results, reach all nodes.
 * Node and user changes collect in the per-thread nodesModifications and are sent as one
 * NodesChangedCommand from packetProcessed. isLocalNode applies the same hash function that
 * routing uses.
 */
package telnolor.pubsub.cluster;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.pubsub.cluster.commands.NodesChangedCommand;
import telnolor.server.Packet;
import telnolor.xml.Element;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;
import telnolor.xmpp.StanzaType;

/**
 * Class implements strategy for cluster mode with partitioning on nodes level.
 */
public class PartitionedStrategy extends AbstractStrategy implements StrategyIfc {
    private static final Logger logger = Logger.getLogger(PartitionedStrategy.class.getCanonicalName());
    /**
     * Gives the command that applies changes from other nodes access to the component's clustered
     * repository; it is registered in setClusterController.
     */
    private NodesChangedCommand nodesChangedCommand = new NodesChangedCommand() {
        @Override
        protected CachedPubSubRepositoryClustered getPubSubRepositoryClustered() {
            return pubSubComponent.getPubSubRepository();
        }
    };

    @Override
    public boolean filterOutPacket(final Packet packet) {
        // No responses are suppressed, since each pubsub request goes to a single node.
        return false;
    }

    /**
     * Selects the cluster node responsible for the given service JID and node
     * name based on their hash codes.
     */
    public JID getNodeForServiceNode(JID serviceJid, String node) {
        // Combines the hashes as (17*23 + serviceHash)*23 + nodeHash in int arithmetic, which
        // wraps on overflow, then takes the absolute value. For example, hashes 1 and 2 give
        // (391+1)*23+2 = 9018, which getNodeForHashCode maps to a cluster node.
        return getNodeForHashCode(Math.abs((17 * 23 + serviceJid.hashCode()) * 23 + node.hashCode()));

    }

    @Override
    public List<JID> getNodesForPacket(final Packet packet) {
        // Presence from the component stays here, and other presence goes to all nodes from
        // getNodesConnectedWithLocal; messages always stay local.
        if (packet.getElemName() == "presence") {
            if (pubSubComponent != null && pubSubComponent.getName().equals(packet.getPacketFrom().getLocalpart())) {
                return Collections.singletonList(getLocalNodeJid());
            } else {
                return getNodesConnectedWithLocal();
            }
        } else if (packet.getElemName() == "message") {
            return Collections.singletonList(this.getLocalNodeJid());
        } else if (packet.getElemName() == "iq") {
            JID serviceJID = packet.getStanzaTo();
            List<Element> items = packet.getElemChildrenStaticStr(PUBSUB_PATH);
            Element pubsub = (items != null && !items.isEmpty()) ? items.get(0) : null;

            // IQs without a pubsub element stay local. The exception is a capabilities disco#info
            // result with a node attribute, which goes to all nodes unless the component forwarded
            // it.
            if (pubsub == null) {
                if (packet.getType() == StanzaType.result) {
                    Element elem = packet.getElement().getChild("query", "http://jabber.org/protocol/disco#info");
                    if (elem != null && elem.getAttributeStaticStr("node") != null) {
                        if (pubSubComponent != null && packet.getPacketFrom() != null &&
                                pubSubComponent.getName().equals(packet.getPacketFrom().getLocalpart())) {
                            if (logger.isLoggable(Level.FINEST)) {
                                logger.log(Level.FINEST, "IQ packet, forwarded disco#info for CAPS, returning local node, packet: {0}",
                                           new Object[] { packet });
                            }
                            return Collections.singletonList(this.getLocalNodeJid());
                        } else {
                            if (logger.isLoggable(Level.FINEST)) {
                                logger.log(Level.FINEST, "IQ packet, disco#info for CAPS, returning all nodes, packet: {0}",
                                           new Object[] { packet });
                            }
                            return this.getNodesConnectedWithLocal();
                        }
                    }
                }
                return Collections.singletonList(this.getLocalNodeJid());
            } else {
                String node = pubsub.getAttributeStaticStr("node");
                // Requests without a node attribute, or with a configure action, go to the
                // service's owner; all others go to the owner of the service and node pair.
                if (node == null || isNodeConfigure(pubsub)) {
                    return Collections.singletonList(getNodeForServiceJid(serviceJID));
                } else {
                    return Collections.singletonList(getNodeForServiceNode(serviceJID, node));
                }
            }

        } else {
            logger.log(Level.SEVERE, "received unknown packet = {0}", packet);
            return null;
        }
    }

    @Override
    public boolean isLocalNode(BareJID serviceJid, String name) {
        // The BareJID is turned into a JID so that the hash used for routing decides ownership.
        return getLocalNodeJid().equals(getNodeForServiceNode(JID.jidInstance(serviceJid), name));
    }

    @Override
    public boolean isOnlineLocally(JID jid) {
        return true;
    }

    @Override
    public void setClusterController(ClusterControllerIfc cl_controller) {
        // Removes the listener from the previous controller first, so only the current controller
        // delivers node-change commands.
        if (this.cl_controller != null) {
            this.cl_controller.removeCommandListener(nodesChangedCommand);
        }
        super.setClusterController(cl_controller);
        this.cl_controller.setCommandListener(nodesChangedCommand);
    }

    @Override
    public void setProperties(Map<String, Object> props) {
    }

    @Override
    public void nodeAddedToRootCollection(BareJID serviceJid, String nodeName) {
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
        // A null node name means a service-level change, owned via getNodeForServiceJid. Changes
        // owned by this node are not queued, so only changes owned by other nodes are broadcast.
        JID nodeJid = nodeName == null ? getNodeForServiceJid(JID.jidInstance(serviceJid))
                                       : getNodeForServiceNode(JID.jidInstance(serviceJid), nodeName);

        if (getLocalNodeJid().equals(nodeJid)) {
            return;
        }

        this.nodesModifications.get()
                .offer(new Element("node-config-changed", new String[] { "service-jid", "node" },
                                   new String[] { serviceJid.toString(), nodeName }));
    }

    public void notifyNodeConfigurationChanges() {
        List<JID> allNodes = getNodesConnected();
        Queue<Element> data = nodesModifications.get();

        // Detaches the queue from this thread before it is sent to the nodes from
        // getNodesConnected.
        this.nodesModifications.remove();
        Map<String, String> params = prepareCommandData(null, null);

        cl_controller.sendToNodes(NodesChangedCommand.NODES_CHANGED_CMD, params, data, getLocalNodeJid(), null,
                                  allNodes.toArray(new JID[allNodes.size()]));
    }

    @Override
    public void packetProcessed() {
        // Sends this thread's queued changes after each packet, but only when there are any,
        // before the base packetProcessed runs.
        if (!nodesModifications.get().isEmpty()) {
            notifyNodeConfigurationChanges();
        }
        super.packetProcessed();
    }

    @Override
    public void userRemoved(BareJID serviceJid) {
        // Queued, then broadcast with the other changes once the packet is done.
        this.nodesModifications.get()
                .offer(new Element("user-removed", new String[] { "service-jid" },
                                   new String[] { serviceJid.toString() }));
    }

}
