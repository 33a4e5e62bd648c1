// Stand-in for the server's component description: name, class and further data.
package telnolor.server;

import java.util.LinkedHashMap;
import java.util.Map;

public class ComponentInfo {

	private final String name;
	private final Class<?> componentClass;
	private final Map<String, Object> componentData = new LinkedHashMap<>();

	public ComponentInfo(String name, Class<?> componentClass) {
		this.name = name;
		this.componentClass = componentClass;
	}

	public Map<String, Object> getComponentData() {
		return componentData;
	}

	@Override
	public String toString() {
		return name + ": " + componentClass.getName() + " " + componentData;
	}
}
