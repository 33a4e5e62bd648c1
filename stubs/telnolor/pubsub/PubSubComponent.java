// Stand-in for the server's base pubsub component: configuration, repository, modules, queues and the pubsub requests it answers.
package telnolor.pubsub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import telnolor.cluster.api.ClusterControllerIfc;
import telnolor.component2.PacketWriter;
import telnolor.component2.exceptions.ComponentException;
import telnolor.conf.ConfigurationException;
import telnolor.pubsub.exceptions.PubSubException;
import telnolor.pubsub.modules.CapsModule;
import telnolor.pubsub.modules.PresenceCollectorModule;
import telnolor.pubsub.modules.PublishItemModule;
import telnolor.pubsub.repository.PubSubDAO;
import telnolor.pubsub.repository.cached.CachedPubSubRepository;
import telnolor.server.ComponentInfo;
import telnolor.server.Packet;
import telnolor.stats.StatisticsList;
import telnolor.util.TimerTask;
import telnolor.xml.Element;
import telnolor.xmpp.Authorization;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;
import telnolor.xmpp.StanzaType;

public class PubSubComponent {

	private static final String PUBSUB_XMLNS = "http://jabber.org/protocol/pubsub";
	private static final String REPO_URL_PROP = "pubsub-repo-url";
	private static final String CACHE_SIZE_PROP = "pubsub-repository-cache-size";
	private static final String PEP_PERSISTENT_PROP = "persistent-pep";
	private static final String LOCAL_DOMAINS_PROP = "local-domains";

	protected final PubSubConfig componentConfig = new PubSubConfig();
	protected final Modules modulesManager = new Modules();
	protected CachedPubSubRepository<?> pubsubRepository;
	protected Integer maxRepositoryCacheSize;
	protected CapsModule capsModule;
	protected PresenceCollectorModule presenceCollectorModule;
	protected PublishItemModule publishNodeModule;

	private final Queue<Packet> inQueue = new ArrayBlockingQueue<>(10000);
	private final Queue<Packet> outQueue = new ConcurrentLinkedQueue<>();
	private final List<JID> nodesConnected = new CopyOnWriteArrayList<>();
	private final PacketWriter writer = this::addOutPacket;
	private final Timer timer = new Timer(true);
	private String name;
	private BareJID defHostName;
	private Set<String> localDomains = Set.of();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public BareJID getDefHostName() {
		return defHostName;
	}

	public void setDefHostName(BareJID defHostName) {
		this.defHostName = defHostName;
	}

	public boolean isLocalDomain(String domain) {
		return localDomains.contains(domain);
	}

	private JID getNodeJid(String host) {
		return JID.jidInstanceNS(name, host, null);
	}

	/**
	 * The other cluster nodes, in joining order.
	 */
	public List<JID> getNodesConnected() {
		return new ArrayList<>(nodesConnected);
	}

	/**
	 * This node first, then the others in joining order.
	 */
	public List<JID> getNodesConnectedWithLocal() {
		List<JID> nodes = new ArrayList<>();
		nodes.add(getNodeJid(defHostName.getDomain()));
		nodes.addAll(nodesConnected);
		return nodes;
	}

	public void nodeConnected(String host) {
		onNodeConnected(getNodeJid(host));
	}

	public void nodeDisconnected(String host) {
		onNodeDisconnected(getNodeJid(host));
	}

	protected void onNodeConnected(JID jid) {
		nodesConnected.add(jid);
	}

	protected void onNodeDisconnected(JID jid) {
		nodesConnected.remove(jid);
	}

	public void setClusterController(ClusterControllerIfc cl_controller) {
		// The base component sends no cluster commands of its own.
	}

	public void addTimerTask(TimerTask task, long delay) {
		timer.schedule(task, delay);
	}

	public void everySecond() {
	}

	public void everyMinute() {
	}

	public void everyHour() {
	}

	public void getStatistics(StatisticsList list) {
		list.add(name, "In queue", inQueue.size(), Level.FINE);
	}

	public ComponentInfo getComponentInfo() {
		return new ComponentInfo(name, getClass());
	}

	public String getDiscoDescription() {
		return "Publish-Subscribe";
	}

	public Map<String, Object> getDefaults(Map<String, Object> params) {
		Map<String, Object> defaults = new HashMap<>();
		defaults.put(REPO_URL_PROP, "memory:" + name);
		defaults.put(CACHE_SIZE_PROP, 2000);
		defaults.put(PEP_PERSISTENT_PROP, true);
		defaults.put(LOCAL_DOMAINS_PROP, "example.com");
		return defaults;
	}

	/**
	 * Reads the settings, builds the store and the repository over it, then the modules.
	 */
	public void setProperties(Map<String, Object> props) throws ConfigurationException {
		componentConfig.setPepPersistent(Boolean.parseBoolean(String.valueOf(props.get(PEP_PERSISTENT_PROP))));
		localDomains = Set.of(String.valueOf(props.get(LOCAL_DOMAINS_PROP)).split(","));
		maxRepositoryCacheSize = Integer.valueOf(String.valueOf(props.get(CACHE_SIZE_PROP)));
		pubsubRepository = createPubSubRepository(PubSubDAO.getInstance(String.valueOf(props.get(REPO_URL_PROP))));
		init();
	}

	protected CachedPubSubRepository createPubSubRepository(PubSubDAO directRepository) {
		return new CachedPubSubRepository(directRepository, maxRepositoryCacheSize);
	}

	/**
	 * The caps and presence modules unless registered already, then the publish module.
	 */
	protected void init() {
		if (!isRegistered(CapsModule.class)) {
			capsModule = registerModule(new CapsModule(componentConfig, getWriter()));
		}
		if (!isRegistered(PresenceCollectorModule.class)) {
			presenceCollectorModule = registerModule(new PresenceCollectorModule(componentConfig, getWriter(), capsModule));
		}
		publishNodeModule = registerModule(new PublishItemModule(componentConfig, getWriter(), pubsubRepository));
	}

	protected boolean isRegistered(Class<?> moduleClass) {
		return modulesManager.modules.containsKey(moduleClass);
	}

	@SuppressWarnings("unchecked")
	protected <T> T registerModule(T module) {
		return modulesManager.register((Class<T>) module.getClass(), module, true);
	}

	protected PacketWriter getWriter() {
		return writer;
	}

	protected boolean addOutPacket(Packet packet) {
		return outQueue.offer(packet);
	}

	/**
	 * For the host: the next outgoing packet, or null.
	 */
	public Packet pollOutPacket() {
		return outQueue.poll();
	}

	/**
	 * False when the queue is full.
	 */
	public boolean addPacketNB(Packet packet) {
		return inQueue.offer(packet);
	}

	/**
	 * For the host: processes the queued packets; false when there were none.
	 */
	public boolean processQueue() {
		boolean processed = false;
		for (Packet packet; (packet = inQueue.poll()) != null; processed = true) {
			processPacket(packet);
		}
		return processed;
	}

	protected void sendException(Packet packet, ComponentException e) {
		addOutPacket(packet.errorResult(e.getErrorCondition(), e.getText()));
	}

	public void processPacket(Packet packet) {
		Element stanza = packet.getElement();
		Element query = stanza.getChild("query");
		String xmlns = query == null ? null : query.getAttributeStaticStr("xmlns");
		try {
			if (packet.getElemName() == "presence") {
				presenceCollectorModule.process(packet);
			} else if (packet.getElemName() != "iq" || packet.getType() == StanzaType.error) {
				// Messages and errors are dropped.
			} else if (packet.getType() == StanzaType.result) {
				if (CapsModule.DISCO_INFO_XMLNS.equals(xmlns)) {
					capsModule.process(packet);
				}
			} else if (CapsModule.DISCO_INFO_XMLNS.equals(xmlns)) {
				Element info = new Element("query", new String[] { "xmlns" }, new String[] { xmlns });
				info.addChild(new Element("identity", new String[] { "category", "type", "name" },
										  new String[] { "pubsub", "service", getDiscoDescription() }));
				info.addChild(new Element("feature", new String[] { "var" }, new String[] { PUBSUB_XMLNS }));
				addOutPacket(packet.okResult(info));
			} else if ("http://jabber.org/protocol/disco#items".equals(xmlns)) {
				BareJID serviceJid = packet.getStanzaTo().getBareJID();
				Element items = new Element("query", new String[] { "xmlns" }, new String[] { xmlns });
				for (String nodeName : pubsubRepository.getRootCollectionSet(serviceJid)) {
					AbstractNodeConfig nodeConfig = pubsubRepository.getNodeConfig(serviceJid, nodeName);
					items.addChild(new Element("item", new String[] { "jid", "node", "name" },
											   new String[] { serviceJid.toString(), nodeName,
															  nodeConfig == null ? null : nodeConfig.getValue("pubsub#title") }));
				}
				addOutPacket(packet.okResult(items));
			} else if ("jabber:iq:register".equals(xmlns) && query.getChild("remove") != null) {
				pubsubRepository.onUserRemoved(packet.getStanzaFrom().getBareJID());
				addOutPacket(packet.okResult(null));
			} else if (stanza.getChild("command") != null || stanza.findChildStaticStr(new String[] { "iq", "pubsub", "publish" }) != null) {
				publishNodeModule.process(packet);
			} else if (stanza.getChild("pubsub") != null && !stanza.getChild("pubsub").getChildren().isEmpty()) {
				processPubSub(packet, stanza.getChild("pubsub"));
			} else {
				throw new PubSubException(Authorization.FEATURE_NOT_IMPLEMENTED);
			}
		} catch (PubSubException e) {
			sendException(packet, e);
		}
	}

	/**
	 * create (with an optional configure form), owner configure and delete, subscribe and items.
	 */
	private void processPubSub(Packet packet, Element pubsub) throws PubSubException {
		BareJID serviceJid = packet.getStanzaTo().getBareJID();
		Element action = pubsub.getChildren().get(0);
		String nodeName = action.getAttributeStaticStr("node");
		AbstractNodeConfig nodeConfig = nodeName == null ? null : pubsubRepository.getNodeConfig(serviceJid, nodeName);
		Element result = null;
		if (nodeName == null) {
			throw new PubSubException(Authorization.BAD_REQUEST);
		} else if (action.getName() == "create") {
			if (nodeConfig != null) {
				throw new PubSubException(Authorization.CONFLICT);
			}
			LeafNodeConfig newConfig = new LeafNodeConfig();
			Element configure = pubsub.getChild("configure");
			PublishItemModule.getFormFields(configure == null ? null : configure.getChild("x")).forEach(newConfig::setValue);
			pubsubRepository.createNode(serviceJid, nodeName, packet.getStanzaFrom().getBareJID(), newConfig);
		} else if (nodeConfig == null) {
			throw new PubSubException(Authorization.ITEM_NOT_FOUND);
		} else if (action.getName() == "configure") {
			PublishItemModule.getFormFields(action.getChild("x")).forEach(((LeafNodeConfig) nodeConfig)::setValue);
			pubsubRepository.update(serviceJid, nodeName, nodeConfig);
		} else if (action.getName() == "delete") {
			pubsubRepository.deleteNode(serviceJid, nodeName);
		} else if (action.getName() == "subscribe") {
			String jid = action.getAttributeStaticStr("jid");
			pubsubRepository.addSubscription(serviceJid, nodeName,
											 jid == null ? packet.getStanzaFrom().getBareJID() : BareJID.bareJIDInstanceNS(jid.split("/")[0]));
		} else if (action.getName() == "items") {
			Element items = new Element("items", new String[] { "node" }, new String[] { nodeName });
			pubsubRepository.getItems(serviceJid, nodeName).forEach(item -> items.addChild(item));
			result = new Element("pubsub", new String[] { "xmlns" }, new String[] { PUBSUB_XMLNS }).addChild(items);
		} else {
			throw new PubSubException(Authorization.FEATURE_NOT_IMPLEMENTED);
		}
		addOutPacket(packet.okResult(result));
	}

	/**
	 * The registered modules by class.
	 */
	protected static class Modules {

		private final Map<Class<?>, Object> modules = new HashMap<>();

		/**
		 * Keeps a module registered before unless replace is set.
		 */
		@SuppressWarnings("unchecked")
		public <T> T register(Class<T> moduleClass, T module, boolean replace) {
			if (replace || !modules.containsKey(moduleClass)) {
				modules.put(moduleClass, module);
			}
			return (T) modules.get(moduleClass);
		}
	}
}
