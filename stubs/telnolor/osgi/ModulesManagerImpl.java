// Stand-in for the server's modules manager: the classes registered by bundles, found by name before the class path.
package telnolor.osgi;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.logging.Logger;

public class ModulesManagerImpl implements ModulesManager {

	private static final Logger log = Logger.getLogger(ModulesManagerImpl.class.getCanonicalName());
	private static final ModulesManagerImpl instance = new ModulesManagerImpl();

	private final Map<String, Class<?>> classes = new ConcurrentSkipListMap<>();

	public static ModulesManagerImpl getInstance() {
		return instance;
	}

	public Class<?> forName(String className) throws ClassNotFoundException {
		Class<?> cls = classes.get(className);
		return cls != null ? cls : Class.forName(className);
	}

	@Override
	public void registerClass(Class<?> cls) {
		classes.put(cls.getName(), cls);
	}

	@Override
	public void unregisterClass(Class<?> cls) {
		classes.remove(cls.getName(), cls);
	}

	@Override
	public void update() {
		log.info(toString());
	}

	@Override
	public String toString() {
		return "registered classes: " + classes.keySet();
	}
}
