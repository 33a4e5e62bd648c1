/*
 * Makes the presence collector cluster-aware by answering whether a JID is available locally from
 * the cluster strategy. setStrategy must be called before isAvailableLocally, which reads the
 * field without a check.
 */
package telnolor.pubsub.cluster.modules;

import telnolor.component2.PacketWriter;
import telnolor.pubsub.PubSubConfig;
import telnolor.pubsub.cluster.StrategyIfc;
import telnolor.pubsub.modules.CapsModule;
import telnolor.pubsub.modules.PresenceCollectorModule;
import telnolor.xmpp.JID;

/**
 * Cluster capable implementation of {@link PresenceCollectorModule}
 */
public class PresenceCollectorModuleClustered extends PresenceCollectorModule {
	
	/**
	 * Set only through setStrategy and read by isAvailableLocally.
	 */
	private StrategyIfc strategy;
	
	public PresenceCollectorModuleClustered(PubSubConfig config, PacketWriter packetWriter, CapsModule capsModule) {
		super(config, packetWriter, capsModule);
	}

	public void setStrategy(StrategyIfc strategy) {
		this.strategy = strategy;
	}

	
	/**
	 * Verify that jid is available locally
	 */
	@Override
	protected boolean isAvailableLocally(JID jid) {
		// The whole decision is delegated to the strategy's view of local sessions.
		return strategy.isOnlineLocally(jid);
	}	
}
