/*
 * Starts an embedded Felix framework whose system bundle runs two activators in list order. The
 * first registers the ModulesManagerImpl singleton as the ModulesManager service; the second is
 * the clustered pubsub bundle's Activator. run() then unregisters that service, registers it again
 * and stops the framework. After each step it prints the manager's state and the class its forName
 * gives for the PartitionedStrategy name.
 */
package telnolor.pubsub.cluster.example;

import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;

import telnolor.osgi.ModulesManager;
import telnolor.osgi.ModulesManagerImpl;
import telnolor.pubsub.cluster.Activator;

/**
 * Runs the bundle's Activator in Felix: the server's part registers the modules manager service
 * first; then the service goes, comes back, and the framework stops.
 */
public class OsgiExample {

	/**
	 * The server's part: the modules manager as an OSGi service.
	 */
	private static class Server implements BundleActivator {

		/**
		 * Saved by start so that run can register again later without the framework calling start
		 * a second time.
		 */
		private BundleContext context;
		/**
		 * Read by run to unregister; each register() call replaces it.
		 */
		private ServiceRegistration<?> registration;

		void register() {
			registration = context.registerService(ModulesManager.class.getName(), ModulesManagerImpl.getInstance(), null);
		}

		@Override
		public void start(BundleContext context) {
			this.context = context;
			register();
		}

		@Override
		public void stop(BundleContext context) {
		}
	}

	public static void run(PrintStream out) throws Exception {
		Server server = new Server();
		// Storage goes in a fresh temporary directory, cleaned on first init. Server comes before
		// Activator in the list, so the service already exists when the Activator starts.
		Felix felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString(),
									   Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT,
									   "felix.systembundle.activators", List.of(server, new Activator())));
		felix.start();
		show(out, "started");
		// Only the service goes; the framework and both activators keep running.
		server.registration.unregister();
		show(out, "service unregistered");
		server.register();
		show(out, "service registered again");
		felix.stop();
		// Waits at most 10000 ms for the framework to finish stopping.
		felix.waitForStop(10000);
		show(out, "stopped");
	}

	private static void show(PrintStream out, String step) throws ClassNotFoundException {
		ModulesManagerImpl manager = ModulesManagerImpl.getInstance();
		// Throws if the manager cannot resolve the name. The test expects all four lines, so the
		// lookup works even when no classes are listed.
		out.println(step + ": " + manager + ", forName: "
							+ manager.forName("telnolor.pubsub.cluster.PartitionedStrategy").getName());
	}

	public static void main(String[] args) throws Exception {
		run(System.out);
	}
}
