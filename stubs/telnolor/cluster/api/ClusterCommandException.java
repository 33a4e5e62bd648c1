// Stand-in for the server's exception of a failed cluster command.
package telnolor.cluster.api;

public class ClusterCommandException extends Exception {

	public ClusterCommandException(String message) {
		super(message);
	}
}
