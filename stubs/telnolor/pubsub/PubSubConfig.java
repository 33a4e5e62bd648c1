// Stand-in for the base component's configuration.
package telnolor.pubsub;

public class PubSubConfig {

	private boolean pepPersistent;

	public boolean isPepPeristent() {
		return pepPersistent;
	}

	public void setPepPersistent(boolean pepPersistent) {
		this.pepPersistent = pepPersistent;
	}
}
