// Stand-in for the base component's node configuration: values by field var.
package telnolor.pubsub;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractNodeConfig implements Cloneable {

	protected Map<String, String> values = new HashMap<>();

	public String getValue(String var) {
		return values.get(var);
	}

	@Override
	public AbstractNodeConfig clone() {
		try {
			AbstractNodeConfig copy = (AbstractNodeConfig) super.clone();
			copy.values = new HashMap<>(values);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
