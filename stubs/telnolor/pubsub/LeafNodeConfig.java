// Stand-in for the base component's leaf node configuration; items are persisted unless set otherwise.
package telnolor.pubsub;

public class LeafNodeConfig extends AbstractNodeConfig {

	public LeafNodeConfig() {
		values.put("pubsub#persist_items", "true");
	}

	public void setValue(String var, Object value) {
		values.put(var, String.valueOf(value));
	}
}
