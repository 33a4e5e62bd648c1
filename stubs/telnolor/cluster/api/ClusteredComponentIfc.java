// Stand-in for the server's interface of a component that takes part in the cluster.
package telnolor.cluster.api;

public interface ClusteredComponentIfc {

	void setClusterController(ClusterControllerIfc cl_controller);
}
