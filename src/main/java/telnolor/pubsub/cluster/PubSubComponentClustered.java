/*
 * Routes pub-sub packets across a cluster. A pluggable strategy picks the nodes that should handle
 * each packet; the packet is forwarded to the remote ones through the cluster controller, and it
 * is processed here when the local node is among them. Packets forwarded from other nodes arrive
 * in the inner listener and are queued into this component. The strategy is created in
 * setProperties, so that call must come before init, setClusterController, repository creation and
 * packet handling, which all use it. Running totals of forwarded and locally processed packets
 * feed per-hour, per-minute and per-second statistics.
 */
package telnolor.pubsub.cluster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.cluster.api.ClusterCommandException;
import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.cluster.api.ClusteredComponentIfc;
import telnolor.cluster.api.CommandListenerAbstract;
import telnolor.component2.exceptions.ComponentException;
import telnolor.conf.ConfigurationException;
import telnolor.licence.LicenceChecker;
import telnolor.osgi.ModulesManagerImpl;
import telnolor.pubsub.PubSubComponent;
import telnolor.pubsub.PubSubConfig;
import telnolor.pubsub.cluster.modules.PresenceCollectorModuleClustered;
import telnolor.pubsub.exceptions.PubSubException;
import telnolor.pubsub.modules.CapsModule;
import telnolor.pubsub.modules.PresenceCollectorModule;
import telnolor.pubsub.modules.PublishItemModule;
import telnolor.pubsub.repository.PubSubDAO;
import telnolor.pubsub.repository.cached.CachedPubSubRepository;
import telnolor.server.ComponentInfo;
import telnolor.server.Packet;
import telnolor.server.Permissions;
import telnolor.server.Priority;
import telnolor.server.XMPPServer;
import telnolor.stats.StatisticsList;
import telnolor.util.TelnolorStringprepException;
import telnolor.xml.Element;
import telnolor.xmpp.JID;

public class PubSubComponentClustered
		extends PubSubComponent
		implements ClusteredComponentIfc, PubSubComponentClusteredIfc {

	private static final Logger log = Logger.getLogger(PubSubComponentClustered.class.getCanonicalName());
	/**
	 * Command id used both when sending with sendToNodes and when registering
	 * ForwardedPacketsListener, so the two sides must agree on it.
	 */
	private static final String PACKET_FORWARD_CMD = "packet-forward-pubsub-cmd";
	/**
	 * Key in the command data map that carries the packet's Permissions enum name, which the
	 * receiving node restores with valueOf.
	 */
	private static final String PERM_KEY = "perm";
	/**
	 * Offered by getDefaults under STRATEGY_CLASS_PROP and read back in setProperties to
	 * instantiate the strategy.
	 */
	private static final String DEFAULT_STRATEGY_CLASS = PartitionedStrategy.class.getCanonicalName();
	private static final String STRATEGY_CLASS_PROP = "pubsub-strategy-class";

	private ForwardedPacketsListener commandListener = new ForwardedPacketsListener();
	private ClusterControllerIfc clusterController;
	/**
	 * Stays null until setProperties receives more than one property.
	 */
	private StrategyIfc strategy;
	private ComponentInfo componentInfo = null;

	private LicenceChecker licenceChecker = LicenceChecker.getLicenceChecker("acs");

	/**
	 * Each *Start field holds the running total at the start of the current window, and each *Last
	 * field holds the count for the previous full window.
	 */
	private long forwardedHourStart = 0;
	private long forwardedMinuteStart = 0;
	private long forwardedSecondStart = 0;

	private long forwardedLastHour = 0;
	private long forwardedLastMinute = 0;
	private long forwardedLastSecond = 0;

	private long localHourStart = 0;
	private long localMinuteStart = 0;
	private long localSecondStart = 0;

	private long localLastHour = 0;
	private long localLastMinute = 0;
	private long localLastSecond = 0;

	private long forwardedTotal = 0;
	private long processedTotal = 0;

	/**
	 * Ends the JVM unless the cluster-mode system property parses as true and
	 * sm-cluster-strategy-class names exactly the online-users caching strategy.
	 */
	public PubSubComponentClustered() {
		super();

		String clusterMode = System.getProperty("cluster-mode");

		if (clusterMode == null || !Boolean.parseBoolean(clusterMode)) {
			log.severe("You've tried using Clustered version of the component but cluster-mode is disabled");
			log.severe("Shutting down system!");
			System.exit(1);

		}

		String strategyClass = System.getProperty("sm-cluster-strategy-class");

		if (strategyClass == null || !"telnolor.server.cluster.strategy.OnlineUsersCachingStrategy".equals(strategyClass)) {
			log.severe("You've tried using Clustered version of the component but ACS is disabled");
			log.severe("Shutting down system!");
			System.exit(1);
		}
	}

	@Override
	protected boolean addOutPacket(Packet packet) {
		// The strategy may suppress an outgoing packet, in which case it is not queued and false
		// is returned.
		if (!strategy.filterOutPacket(packet)) {
			return super.addOutPacket(packet);
		} else {
			return false;
		}
	}

	@Override
	public synchronized void everyHour() {
		super.everyHour();

		// Example: processedTotal was 1000 at the previous tick and is 1450 now, so localLastHour
		// becomes 450 and the next hour is counted from 1450.
		this.localLastHour = this.processedTotal - this.localHourStart;
		this.localHourStart = this.processedTotal;
		this.forwardedLastHour = this.forwardedTotal - this.forwardedHourStart;
		this.forwardedHourStart = this.forwardedTotal;
	}

	@Override
	public synchronized void everyMinute() {
		super.everyMinute();
		this.localLastMinute = this.processedTotal - this.localMinuteStart;
		this.localMinuteStart = this.processedTotal;
		this.forwardedLastMinute = this.forwardedTotal - this.forwardedMinuteStart;
		this.forwardedMinuteStart = this.forwardedTotal;
	}

	@Override
	public synchronized void everySecond() {
		super.everySecond();
		this.localLastSecond = this.processedTotal - this.localSecondStart;
		this.localSecondStart = this.processedTotal;
		this.forwardedLastSecond = this.forwardedTotal - this.forwardedSecondStart;
		this.forwardedSecondStart = this.forwardedTotal;
	}

	public PublishItemModule getPublishItemModule() {
		return publishNodeModule;
	}

	@Override
	public void getStatistics(StatisticsList list) {
		super.getStatistics(list);
		list.add(getName(), "Locally processed packets last hour", this.localLastHour, Level.FINE);
		list.add(getName(), "Locally processed packets last minute", this.localLastMinute, Level.FINE);
		list.add(getName(), "Locally processed packets last second", this.localLastSecond, Level.FINE);
		list.add(getName(), "Forwarded packets last hour", this.forwardedLastHour, Level.FINE);
		list.add(getName(), "Forwarded packets last minute", this.forwardedLastMinute, Level.FINE);
		list.add(getName(), "Forwarded packets last second", this.forwardedLastSecond, Level.FINE);
	}

	@Override
	protected void onNodeConnected(JID jid) {
		super.onNodeConnected(jid);
		this.strategy.nodeConnected(jid);
	}

	@Override
	protected void onNodeDisconnected(JID jid) {
		super.onNodeDisconnected(jid);
		this.strategy.nodeDisconnected(jid);
	}

	@Override
	public void processPacket(Packet packet) {
		if (log.isLoggable(Level.FINEST)) {
			log.log(Level.FINEST, "Received packet: {0}", packet);
		}
		try {
			// Example with local node A: [A] processes here only; [A, B] forwards to B with A as
			// sender and also processes here; [B] forwards to B with the original sender kept.
			List<JID> nodes = strategy.getNodesForPacket(packet);
			boolean processLocally = nodes.contains(strategy.getLocalNodeJid());

			if (log.isLoggable(Level.FINEST)) {
				StringBuilder sb = new StringBuilder();
				for (JID node : nodes) {
					if (sb.length() > 0) {
						sb.append(", ");
					}
					sb.append(node.toString());
				}
				log.log(Level.FINEST, "packet, processLocally: {0}, will be processed " + "by nodes: [{1}]",
						new Object[]{processLocally, sb.toString()});
			}
			if (processLocally) {
				if (nodes.size() == 1) {
					nodes = null;
				} else {
					// Works on a copy so that removing the local node does not change the list the
					// strategy returned.
					nodes = new ArrayList<JID>(nodes);
					nodes.remove(strategy.getLocalNodeJid());
				}
			}
			if (nodes != null) {
				Map<String, String> data = new HashMap<>();

				if (packet.getPermissions() != null) {
					data.put(PERM_KEY, packet.getPermissions().name());
				}

				// When the local node also handles the packet, the local node JID is sent as the
				// sender instead of the original packet sender.
				this.clusterController.sendToNodes(PACKET_FORWARD_CMD, // CmdId
						data, // Data
						packet.getElement(), // Packet to forward
						processLocally ? strategy.getLocalNodeJid() : packet.getPacketFrom(), // From
						null, // VisitedNodes
						nodes.toArray(new JID[nodes.size()]) // Next hop nodes
				);
				this.forwardedTotal++;
			}
			if (processLocally) {
				super.processPacket(packet);
				// The clustered repository's remote-node state is reset after each locally
				// processed packet.
				getPubSubRepository().clearRemoteNodes();
				strategy.packetProcessed();
				processedTotal++;
			}
		} catch (PubSubException e) {
			sendException(packet, e);
		} finally {
			// Runs on the exception path too, so the strategy is notified even when routing or
			// processing fails.
			strategy.packetProcessed();
		}
	}

	public ComponentInfo getComponentInfo() {
		// The strategy class is added to the component data; it is null while setProperties has
		// not created a strategy yet.
		this.componentInfo = super.getComponentInfo();
		this.componentInfo.getComponentData()
						.put("PubSubClusteringStrategy", (strategy != null) ? strategy.getClass() : null);

		return this.componentInfo;
	}

	@Override
	public Map<String, Object> getDefaults(Map<String, Object> params) {
		Map<String, Object> defaults = super.getDefaults(params);

		defaults.put(STRATEGY_CLASS_PROP, DEFAULT_STRATEGY_CLASS);

		return defaults;
	}

	public String getDiscoDescription() {
		return super.getDiscoDescription() + " acs-clustered";
	}

	public CachedPubSubRepositoryClustered getPubSubRepository() {
		return (CachedPubSubRepositoryClustered) pubsubRepository;
	}

	@Override
	protected void init() {
		// The caps module is registered first because the clustered presence collector is built
		// with it.
		if (!isRegistered(CapsModule.class)) {
			this.capsModule = registerModule(new CapsModule(componentConfig, getWriter()));
		}
		if (!isRegistered(PresenceCollectorModule.class)) {
			this.presenceCollectorModule = modulesManager.register(PresenceCollectorModule.class,
					new PresenceCollectorModuleClustered(componentConfig, getWriter(), this.capsModule),
					false);
		}
		((PresenceCollectorModuleClustered) this.presenceCollectorModule).setStrategy(this.strategy);
		super.init();
	}

	@Override
	protected void sendException(Packet packet, ComponentException e) {
		if (this.strategy.sendException(packet, e)) {
			super.sendException(packet, e);
		}
	}

	@Override
	public void setClusterController(ClusterControllerIfc cl_controller) {
		// The listener is removed from any previous controller before being added to the new one,
		// so forwarded-packet commands are received through one controller only.
		super.setClusterController(cl_controller);
		if (clusterController != null) {
			this.clusterController.removeCommandListener(this.commandListener);
		}
		this.clusterController = cl_controller;
		this.clusterController.setCommandListener(this.commandListener);
		// Requires the strategy from setProperties; setProperties covers the opposite order by
		// handing over an already known controller.
		this.strategy.setClusterController(cl_controller);
	}

	@Override
	public void setProperties(Map<String, Object> props) throws ConfigurationException {
		// A call with one property or none creates no strategy, and super.setProperties then runs
		// only if an earlier call already created one.
		if (props.size() > 1) {
			String strategyClass = (String) props.get(STRATEGY_CLASS_PROP);

			try {
				// Any failure here, such as a missing class, a class that does not implement
				// StrategyIfc or a null class name, becomes a ConfigurationException; the cause is
				// logged only outside OSGi.
				this.strategy = (StrategyIfc) ModulesManagerImpl.getInstance().forName(strategyClass).newInstance();
				this.strategy.setProperties(props);
				this.strategy.setConfig(componentConfig);
				this.strategy.setPubSubComponentClustered(this);
				if (this.clusterController != null) {
					this.strategy.setClusterController(clusterController);
				}
			} catch (Exception e) {
				if (!XMPPServer.isOSGi()) {
					log.log(Level.SEVERE, "Cannot instance clustering strategy class: " + strategyClass, e);
				}
				throw new ConfigurationException("Cannot instance clustering strategy " + "class: " + strategyClass);
			}
		}
		if (this.strategy != null) {
			super.setProperties(props);
		}
	}

	@Override
	protected CachedPubSubRepository createPubSubRepository(PubSubDAO directRepository) {
		// The repository gets the strategy, so it must be created after setProperties has built
		// it.
		return new CachedPubSubRepositoryClustered(directRepository, maxRepositoryCacheSize, strategy);
	}

	/**
	 * Handles PACKET_FORWARD_CMD at high priority and puts each forwarded packet into this
	 * component's own processing queue.
	 */
	private class ForwardedPacketsListener
			extends CommandListenerAbstract {

		public ForwardedPacketsListener() {
			super(PubSubComponentClustered.PACKET_FORWARD_CMD, Priority.HIGH);
		}

		@Override
		public void executeCommand(JID fromNode, Set<JID> visitedNodes, Map<String, String> data,
								   Queue<Element> packets)
				throws ClusterCommandException {
			// Each element is handled in its own try block, so one malformed element does not stop
			// the rest of the batch.
			for (Element elem : packets) {
				try {
					if (log.isLoggable(Level.FINEST)) {
						log.log(Level.FINEST, "processing forwarded packet = {0}", elem.toString());
					}

					Packet pack = Packet.packetInstance(elem);

					// The sender becomes the forwarding node value chosen in processPacket: the
					// sending node's JID or the original sender.
					pack.setPacketFrom(fromNode);
					if ((data != null) && (data.get(PERM_KEY) != null)) {
						pack.setPermissions(Permissions.valueOf(data.get(PERM_KEY)));
					}

					// lets add packet to component processing queue
					if (PubSubComponentClustered.super.addPacketNB(pack)) {
						if (log.isLoggable(Level.FINEST)) {
							log.log(Level.FINEST, "forwarded packet added to processing queue of " + "component = {0}",
									elem.toString());
						}
					} else {
						log.log(Level.FINE, "forwarded packet dropped due to component queue overflow " + "= {0}",
								elem.toString());
					}
				} catch (TelnolorStringprepException ex) {
					log.log(Level.FINEST, "Addressing problem, stringprep failed for packet: {0}", elem);
				} catch (Throwable e) {
					log.log(Level.SEVERE, "Exception processing forwarded packet = " + elem.toString(), e);
				}
			}
		}
	}
}
