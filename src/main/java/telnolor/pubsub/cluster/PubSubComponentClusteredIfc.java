/*
 * Operations the clustering strategy calls back on the clustered pub-sub component, which hands
 * itself over through StrategyIfc.setPubSubComponentClustered.
 */
package telnolor.pubsub.cluster;

import java.util.List;

import telnolor.pubsub.modules.PublishItemModule;
import telnolor.util.TimerTask;
import telnolor.xmpp.BareJID;
import telnolor.xmpp.JID;

public interface PubSubComponentClusteredIfc {

	String getName();

	boolean isLocalDomain(String domain);

	BareJID getDefHostName();

	List<JID> getNodesConnected();

	List<JID> getNodesConnectedWithLocal();

	CachedPubSubRepositoryClustered getPubSubRepository();

	void addTimerTask(TimerTask task, long delay);

	PublishItemModule getPublishItemModule();
}
