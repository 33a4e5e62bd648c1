// Stand-in for the server's OSGi service that takes the classes a bundle offers.
package telnolor.osgi;

public interface ModulesManager {

	void registerClass(Class<?> cls);

	void unregisterClass(Class<?> cls);

	void update();
}
