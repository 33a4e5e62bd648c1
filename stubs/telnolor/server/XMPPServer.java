// Stand-in for the server's main class: tells whether this code runs inside an OSGi framework.
package telnolor.server;

import org.osgi.framework.BundleReference;

public class XMPPServer {

	public static boolean isOSGi() {
		return XMPPServer.class.getClassLoader() instanceof BundleReference;
	}
}
