// Stand-in for the server's XML element: names and attribute names are interned, so they compare with ==;
// attribute values are not.
package telnolor.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Element implements Cloneable {

	private final String name;
	private Map<String, String> attributes = new LinkedHashMap<>();
	private List<Element> children = new ArrayList<>();
	private String cdata;

	public Element(String name) {
		this.name = name.intern();
	}

	/**
	 * A null value leaves its attribute out.
	 */
	public Element(String name, String[] attNames, String[] attValues) {
		this(name);
		for (int i = 0; i < attNames.length; i++) {
			setAttribute(attNames[i], attValues[i]);
		}
	}

	public Element addChild(Element child) {
		children.add(child);
		return this;
	}

	public String getName() {
		return name;
	}

	public String getAttributeStaticStr(String attName) {
		return attributes.get(attName);
	}

	public void setAttribute(String attName, String value) {
		if (value != null) {
			attributes.put(attName.intern(), value);
		}
	}

	public String getCData() {
		return cdata;
	}

	public void setCData(String cdata) {
		this.cdata = cdata;
	}

	public Element getChild(String childName) {
		return getChild(childName, null);
	}

	/**
	 * A null xmlns matches any namespace.
	 */
	public Element getChild(String childName, String xmlns) {
		for (Element child : children) {
			if (child.name.equals(childName) && (xmlns == null || xmlns.equals(child.getAttributeStaticStr("xmlns")))) {
				return child;
			}
		}
		return null;
	}

	public List<Element> getChildren() {
		return children;
	}

	/**
	 * path[0] is this element's own name, each next name a child of the one before; null when a
	 * step is missing.
	 */
	public Element findChildStaticStr(String[] path) {
		Element elem = name.equals(path[0]) ? this : null;
		for (int i = 1; i < path.length && elem != null; i++) {
			elem = elem.getChild(path[i]);
		}
		return elem;
	}

	/**
	 * The children of the element at path, or null when there is none.
	 */
	public List<Element> getChildrenStaticStr(String[] path) {
		Element elem = findChildStaticStr(path);
		return elem == null ? null : elem.children;
	}

	/**
	 * Deep copy.
	 */
	@Override
	public Element clone() {
		try {
			Element copy = (Element) super.clone();
			copy.attributes = new LinkedHashMap<>(attributes);
			copy.children = new ArrayList<>();
			for (Element child : children) {
				copy.children.add(child.clone());
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<").append(name);
		attributes.forEach((key, value) -> sb.append(' ').append(key).append("=\"").append(escape(value)).append('"'));
		if (cdata == null && children.isEmpty()) {
			return sb.append("/>").toString();
		}
		sb.append('>').append(cdata == null ? "" : escape(cdata));
		children.forEach(sb::append);
		return sb.append("</").append(name).append('>').toString();
	}
}
