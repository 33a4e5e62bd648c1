/*
 * OSGi bundle activator that registers the clustered pubsub component class and the partitioned
 * strategy class with a ModulesManager service. It unregisters them when that service goes away or
 * the bundle stops. start records the context and installs a listener filtered on the
 * ModulesManager object class. It also looks up a manager that is already registered, because the
 * listener only reports later events. serviceChanged tracks a single manager reference at a time.
 */
package telnolor.pubsub.cluster;

import java.util.logging.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

import telnolor.osgi.ModulesManager;

public class Activator implements BundleActivator, ServiceListener {


	private static final Logger log = Logger.getLogger(Activator.class.getCanonicalName());
	private BundleContext bundleContext = null;
	private Class<PubSubComponentClustered> pubSubComponentClass = null;
	private Class[] partitionedStrategyClasses = null;
	private ModulesManager modulesManager = null;
	private ServiceReference modulesManagerRef = null;

	private void registerModules() {
		if (modulesManager != null) {
			modulesManager.registerClass(pubSubComponentClass);
			for (Class clazz : partitionedStrategyClasses) {
				modulesManager.registerClass(clazz);
			}
			// update is called once, after the whole batch of register calls.
			modulesManager.update();
		}
	}

	@Override
	public void serviceChanged(ServiceEvent event) {
		if (event.getType() == ServiceEvent.REGISTERED) {
			// Only the first manager is taken; further registrations are ignored while a reference
			// is held.
			if (modulesManagerRef == null) {
				modulesManagerRef = event.getServiceReference();
				modulesManager = (ModulesManager) bundleContext.getService(modulesManagerRef);
				registerModules();
			}
		} else if (event.getType() == ServiceEvent.UNREGISTERING) {
			// Compares references by identity, so only the manager currently held is released and
			// cleared.
			if (modulesManagerRef == event.getServiceReference()) {
				unregisterModules();
				bundleContext.ungetService(modulesManagerRef);
				modulesManager = null;
				modulesManagerRef = null;
			}
		}
	}

	@Override
	public void start(final BundleContext bc) throws Exception {
		// start and stop synchronize on this; serviceChanged does not.
		synchronized (this) {
			bundleContext = bc;

			pubSubComponentClass = PubSubComponentClustered.class;
			partitionedStrategyClasses = new Class[]{PartitionedStrategy.class};

			bc.addServiceListener(this, "(&(objectClass=" + ModulesManager.class.getName() + "))");
			// Catches a manager registered before the listener was added.
			modulesManagerRef = bc.getServiceReference(ModulesManager.class.getName());
			if (modulesManagerRef != null) {
				modulesManager = (ModulesManager) bc.getService(modulesManagerRef);
				registerModules();
			}
		}
	}

	@Override
	public void stop(BundleContext bc) throws Exception {
		synchronized (this) {
			if (modulesManager != null) {
				unregisterModules();
				bundleContext.ungetService(modulesManagerRef);
				modulesManager = null;
				modulesManagerRef = null;
			}

			// The class fields are cleared only after unregisterModules, which reads them.
			pubSubComponentClass = null;
			partitionedStrategyClasses = null;
		}
	}

	private void unregisterModules() {
		if (modulesManager != null) {
			modulesManager.unregisterClass(pubSubComponentClass);
			for (Class clazz : partitionedStrategyClasses) {
				modulesManager.unregisterClass(clazz);
			}
			modulesManager.update();
		}
	}

}
